/*
 * Chat list adapter that lays out each CommentData as a right-side bubble for the current user or
 * a left-side bubble for anyone else. The current user is read once from SharedObjectUtils when
 * the adapter is built, and getView compares that user's id with each comment's author to choose
 * the side. Every row shows the send time and loads a round avatar through the shared ImageLoader.
 * refreshData replaces the list and invalidates the whole view.
 */
package com.lorvalio.poin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvalio.poin.MyApplication;
import com.lorvalio.poin.R;
import com.lorvalio.poin.model.CommentData;
import com.lorvalio.poin.model.UserInfo;
import com.lorvalio.poin.utils.DateUtils;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.SharedObjectUtils;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChatMsgViewAdapter extends BaseAdapter {
	private Context context;
	private Bitmap rightBt;
	private Bitmap leftBt = null;

	public SharedObjectUtils dataUtils = null;
	private UserInfo userInfo = null;
	private List<CommentData> msgDatas;// 信息集合
	private LayoutInflater mInflater;
	private ImageLoader imageLoader=ImageLoader.getInstance();
	private DisplayImageOptions options;

	public ChatMsgViewAdapter(Context context, List<CommentData> msgDatas) {
		this.context = context;
		this.msgDatas = msgDatas;
		mInflater = LayoutInflater.from(context);
		dataUtils = new SharedObjectUtils(context);
		try {
			// If reading the stored user fails, userInfo stays null, and every message is then
			// drawn on the right as the user's own.
			userInfo = dataUtils.getDeviceData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getCount() {
		return msgDatas.size();
	}

	public Object getItem(int position) {

		return msgDatas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	ViewHolder holder = null;

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.chat_msg_item_layout,
					null);
			holder.rightLayout = (RelativeLayout) convertView
					.findViewById(R.id.chat_right_layout);
			holder.leftLayout = (RelativeLayout) convertView
					.findViewById(R.id.chat_left_layout);
			holder.tvSendTime = (TextView) convertView
					.findViewById(R.id.tv_sendtime);
			holder.tvRightContent = (TextView) convertView
					.findViewById(R.id.tv_right_chatcontent);
			holder.tvLeftContent = (TextView) convertView
					.findViewById(R.id.tv_left_chatcontent);
			holder.rightUserImage = (CircleImageView) convertView
					.findViewById(R.id.iv_right_userhead);
			holder.leftUserImage = (CircleImageView) convertView
					.findViewById(R.id.iv_left_userhead);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		CommentData entity = msgDatas.get(position);

		// Starts as "own message", so a comment with no author is also drawn on the right.
		boolean isComMsg = false;// 是否收到信息
		if (entity.getUser() != null && userInfo != null) {
			// Only a matching id marks the message as the user's own; any other known author goes
			// to the left.
			if (entity.getUser().get_id().equals(userInfo.get_id())) {
				isComMsg = false;
			} else {
				isComMsg = true;
			}
		}
		// The pattern gives the short weekday name plus the 24-hour time, for example "Mon 14:05".
		holder.tvSendTime.setText(DateUtils.getDateString(entity.getCreated(),
				"E HH:mm"));
		if (!isComMsg)// 显示自己头像
		{
			holder.rightLayout.setVisibility(View.VISIBLE);
			holder.leftLayout.setVisibility(View.GONE);
			holder.tvRightContent.setText(entity.getContent());
			String uri ="";

			// Without a stored avatar nothing is loaded, so a recycled row keeps the image it
			// showed before.
			if (userInfo != null && userInfo.getAvatar() != null) {
				uri = Utils.convertFileUrlById(userInfo.getAvatar().get_id(),
						Setting.avatarWidth, Setting.avatarHeight);
				imageLoader.displayImage(uri, holder.rightUserImage,
						MyApplication.options);
			}

		} else {// 显示别人头像
			holder.rightLayout.setVisibility(View.GONE);
			holder.leftLayout.setVisibility(View.VISIBLE);
			holder.tvLeftContent.setText(entity.getContent());
			// Unlike the right side, the left avatar is always loaded; an author without an avatar
			// passes an empty address, which clears any recycled image.
			String uri = "";
			if (entity.getUser() != null && entity.getUser().getAvatar() != null) {
				uri = Utils.convertFileUrlById(entity.getUser().getAvatar()
						.get_id(), Setting.avatarWidth, Setting.avatarHeight);
			}
			imageLoader.displayImage(uri, holder.leftUserImage,MyApplication.options);
		}

		return convertView;
	}

	static class ViewHolder {
		public TextView tvSendTime;
		public TextView tvLeftContent;
		public TextView tvRightContent;
		public CircleImageView leftUserImage;
		public CircleImageView rightUserImage;
		public RelativeLayout rightLayout;
		public RelativeLayout leftLayout;
	}

	/**
	 * Invalidates instead of notifying a change, so the list rebuilds its rows from scratch for
	 * the new data.
	 */
	public void refreshData(Context ctx, ArrayList<CommentData> msgDatas) {
		this.msgDatas = msgDatas;
		this.context = ctx;
		notifyDataSetInvalidated();
	}
}
