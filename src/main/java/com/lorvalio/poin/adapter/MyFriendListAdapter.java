/*
 * Shows friends as rows with a circular avatar and a name, recycling rows through a ViewHolder
 * kept in the tag. The avatar is loaded from the photo URL through the shared ImageLoader with
 * MyApplication.options. refresh swaps the list, and the two listener classes only store a row
 * index.
 */
package com.lorvalio.poin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorvalio.poin.MyApplication;
import com.lorvalio.poin.R;
import com.lorvalio.poin.model.GalleryData;
import com.lorvalio.poin.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MyFriendListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<GalleryData> pics;
	protected LayoutInflater mInflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public MyFriendListAdapter(Context context,
			ArrayList<GalleryData> pics) {
		this.context = context;
		this.pics = pics;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return pics.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Holder of the row being bound, overwritten on each getView call.
	 */
	ViewHolder holder = null;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.friend_item_layout, null);
			holder.pic_img = (CircleImageView) convertView.findViewById(R.id.uAvatar);
			holder.uNameTv=(TextView) convertView.findViewById(R.id.uName);
			holder.checkBox=(CheckBox) convertView.findViewById(R.id.followCheckbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GalleryData file = pics.get(position);
		if (file != null) {
			// The image loader is called only when a photo exists; otherwise a recycled row's
			// avatar view is left untouched.
			if(file.getPhoto()!=null){
				String photoUri = file.getPhoto().getUrl();
				imageLoader.displayImage(photoUri, holder.pic_img, MyApplication.options);  
			}
			holder.uNameTv.setText(file.getgName());
		}
		return convertView;
	}

	/**
	 * Replaces the list reference and redraws all visible rows.
	 */
	public void refresh(ArrayList<GalleryData> pics) {
		this.pics = pics;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}
	
	private static class ViewHolder {
		public CheckBox checkBox;
		public TextView uNameTv;
		public CircleImageView pic_img;
		}
	
	/**
	 * Each listener keeps the adapter position it was created for in index.
	 */
	class FollowedOnClickListener implements View.OnClickListener {
		int index;

		public FollowedOnClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View view) {
		}

	}

	class FollowOnClickListener implements View.OnClickListener {
		int index;

		public FollowOnClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View view) {
		}

	}

}
