/*
 * Renders message entries with a date, a title, an unread dot, a sender icon and a badge for the
 * message type. Rows are recycled through a ListItemView kept in each row's tag. The icon URL is
 * built from the icon id at the Setting avatar size and loaded through the shared ImageLoader with
 * MyApplication.options. The type string chooses the badge image, or hides the badge for system
 * messages.
 */
package com.lorvalio.poin.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvalio.poin.MyApplication;
import com.lorvalio.poin.R;
import com.lorvalio.poin.model.MessageInfo;
import com.lorvalio.poin.utils.DateUtils;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
	private List<MessageInfo> datas;
	private LayoutInflater listContainer;
	public DisplayImageOptions options;
    private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * ListView Item中的控件
	 */
	public final class ListItemView {
		public CircleImageView headerIv;
		public TextView dateTv;
		public TextView titleTv;
		public TextView textTv;
		public ImageView tag_iv;
		public ImageView unread_iv;
	}

	/**
	 * Takes a raw List: elements are read as MessageInfo in getView, so any other element type
	 * fails there with a ClassCastException.
	 */
	public MessageListAdapter(Context context, List datas) {
		this.listContainer = LayoutInflater.from(context);
		this.datas = datas;
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.avatar_default_img) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.avatar_default_img) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.avatar_default_img) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED) //设置图片以如何的编码方式显示
		.considerExifParams(true) //是否考虑JPEG图像EXIF参数（旋转，翻转）
		.bitmapConfig(Bitmap.Config.RGB_565)//设置图片的解码类型
		.displayer(new RoundedBitmapDisplayer(10))//是否设置为圆角，弧度为多少
		.build(); //创建DisplayImageOptions
	}
	 /**
	  * Raw-List overload; a call with an ArrayList<MessageInfo> binds to the more specific refresh
	  * overload further down, which does the same thing.
	  */
	 public void refresh(List datas) {
	        this.datas = datas;
	        notifyDataSetChanged();
	    }

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		// Unlike the sibling adapters, this returns the message itself, not its position.
		return datas.get(position);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}


	
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		ListItemView listItemView;
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.messagelist_item, null);
			listItemView.dateTv = (TextView) convertView
					.findViewById(R.id.time_tv);
			listItemView.titleTv = (TextView) convertView
					.findViewById(R.id.title_tv);
			listItemView.headerIv = (CircleImageView) convertView
					.findViewById(R.id.header_iv);
			listItemView.tag_iv = (ImageView) convertView
					.findViewById(R.id.tag_iv);
			listItemView.unread_iv = (ImageView) convertView
					.findViewById(R.id.unread_iv);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		MessageInfo message = datas.get(index);
		// 设置列表项中各个控件要显示的信息
		listItemView.dateTv.setText(DateUtils.getDateString(
				message.getCreated(), "MM月dd日 HH:mm"));
		listItemView.titleTv.setText(message.getTitle());
		// A readed value of 0 marks the message unread and shows the dot; any other value hides
		// it.
		listItemView.unread_iv
				.setVisibility(message.getReaded() == 0 ? View.VISIBLE
						: View.GONE);
		// The icon URL is built at the fixed Setting avatar size; with no icon, null is still
		// passed so the loader's empty-URI handling replaces a recycled row's image.
		if (message.getIcon() != null) {
			String uri = Utils.convertFileUrlById(
					message.getIcon().get_id(), Setting.avatarWidth,
					Setting.avatarHeight);
			imageLoader.displayImage(uri, listItemView.headerIv, MyApplication.options);  
		} else {
			imageLoader.displayImage(null, listItemView.headerIv, MyApplication.options);
		}
		// getType() must be non-null here. A type that matches none of these branches leaves
		// tag_iv's visibility and image as they were on the reused row.
		if (message.getType().equals("photo")) {
			listItemView.tag_iv.setVisibility(View.VISIBLE);
			listItemView.tag_iv.setImageResource(R.drawable.msg_state_pause);
		} else if (message.getType().equals("affiche")) {
			listItemView.tag_iv.setVisibility(View.VISIBLE);
			listItemView.tag_iv
					.setImageResource(R.drawable.msg_state_notification);
		} else if (message.getType().equals("comment")) {
			listItemView.tag_iv.setVisibility(View.VISIBLE);
			listItemView.tag_iv.setImageResource(R.drawable.msg_state_msg);
		} else if (message.getType().equals("member")) {
			listItemView.tag_iv.setVisibility(View.VISIBLE);
			listItemView.tag_iv.setImageResource(R.drawable.msg_state_like);
		} else if (message.getType().equals("system")) {
			listItemView.tag_iv.setVisibility(View.GONE);
			// A system message hides the badge and shows a fixed sender icon in the header.
			listItemView.headerIv.setImageResource(R.drawable.msg_state_sys);
		}
		return convertView;
	}
	
	public void refresh(ArrayList<MessageInfo> pics) {
		this.datas = pics;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

}
