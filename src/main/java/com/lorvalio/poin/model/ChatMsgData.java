/*
 * Holds one chat message with its two user endpoints, its text and its display flags, as a
 * Serializable bean with no logic beyond getters and setters. Three constructors fill different
 * subsets of fields. Anything not passed keeps its field default, so the three boolean flags start
 * true and key, send and the ints start null or zero.
 */
package com.lorvalio.poin.model;

import java.io.Serializable;

public class ChatMsgData implements Serializable {
	private UserInfo to, from; // 接收方、发送方
	private String time;// 时间
	private String msg;// 消息内容
	/**
	 * Kept apart from msg and filled only through setSend; no constructor touches it, so it stays
	 * null until set.
	 */
	private String send;//解密后的消息内容
	/**
	 * The three flags default to true, so an object built without them counts as received, sent
	 * and still in progress until a setter or the third constructor changes it.
	 */
	private boolean isComMeg = true;// 是否为收到的消息
	private boolean isSucceed = true;// 是否发送成功
	private boolean proIng = true;//是否正在发送（显示progress)
	private Long id;
	private int cid;//聊天列表id
	private int leftUserId;//左边聊天对象ID
	private String key;
	private int type;


	public int getLeftUserId() {
		return leftUserId;
	}

	public void setLeftUserId(int leftUserId) {
		this.leftUserId = leftUserId;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public boolean isProIng() {
		return proIng;
	}

	public void setProIng(boolean proIng) {
		this.proIng = proIng;
	}

	public boolean isSucceed() {
		return isSucceed;
	}

	public void setSucceed(boolean isSucceed) {
		this.isSucceed = isSucceed;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ChatMsgData(){}

	/**
	 * Leaves key null, type 0 and the status flags at their true defaults.
	 */
	public ChatMsgData(String time, String msg, Long id, UserInfo to, UserInfo from,
			boolean isComMsg) {
		this.time = time;
		this.msg = msg;
		this.id=id;
		this.to = to;
		this.from = from;
		this.isComMeg = isComMsg;
	}

	public ChatMsgData(String time, String msg, Long id, String key,UserInfo to, UserInfo from,
					   boolean isComMsg, int type) {
		this.time = time;
		this.msg = msg;
		this.id=id;
		this.key=key;
		this.to = to;
		this.from = from;
		this.isComMeg = isComMsg;
		this.type=type;
	}

	/**
	 * Unlike the type-taking constructor, this one sets the sending flags but leaves type at 0.
	 */
	public ChatMsgData(String time, String msg, Long id, String key,UserInfo to, UserInfo from,
					   boolean isComMsg, boolean isSucceed, boolean proIng) {
		this.time = time;
		this.msg = msg;
		this.id=id;
		this.key=key;
		this.to = to;
		this.from = from;
		this.isComMeg = isComMsg;
		this.isSucceed=isSucceed;
		this.proIng=proIng;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSend() {
		return send;
	}

	public void setSend(String send) {
		this.send = send;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public UserInfo getTo() {
		return to;
	}

	public void setTo(UserInfo to) {
		this.to = to;
	}

	public UserInfo getFrom() {
		return from;
	}

	public void setFrom(UserInfo from) {
		this.from = from;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public boolean isComMeg() {
		return isComMeg;
	}

	public void setComMeg(boolean isComMeg) {
		this.isComMeg = isComMeg;
	}
}
