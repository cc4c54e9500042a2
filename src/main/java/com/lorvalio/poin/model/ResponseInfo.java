package com.lorvalio.poin.model;

import java.io.Serializable;

/**
 * The envelope of every backend answer: code 0 means success, text is the message to show
 * otherwise, data is the payload.
 */
public class ResponseInfo<T> implements Serializable {
	private int code;
	private String text;
	private T data;

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}

	public T getData() {
		return data;
	}
}
