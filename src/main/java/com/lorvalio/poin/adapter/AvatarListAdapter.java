/*
 * List adapter that shows each FaceMemberData as a round avatar with the member's name underneath.
 * getView reuses rows through a ViewHolder and picks the member's own avatar first, then the
 * avatar of the linked user, and otherwise hands the loader no address. Callers swap the list with
 * refresh(list), or call refresh() after changing the current list in place.
 */
package com.lorvalio.poin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvalio.poin.MyApplication;
import com.lorvalio.poin.R;
import com.lorvalio.poin.model.FaceMemberData;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AvatarListAdapter extends BaseAdapter {

	protected LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
	private Context context;
	private ArrayList<FaceMemberData> pics;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Kept as a field but only used inside getView; it is reassigned for every row.
	 */
	ViewHolder holder = null;

	public AvatarListAdapter(Context context,
			ArrayList<FaceMemberData> pics) {
		super();
		this.context = context;
		this.pics = pics;
		mInflater = LayoutInflater.from(context);// 关联当前窗体
	}

	@Override
	public int getCount() {
		return pics.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the FaceMemberData, so callers must index their own
		// list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.avatar_item_layout, null);
			holder.pic_img = (CircleImageView) convertView
					.findViewById(R.id.uAvatar);
			holder.uNameTv = (TextView) convertView.findViewById(R.id.uName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FaceMemberData file=pics.get(position);
		// A null item leaves a recycled row showing the previous row's avatar and name.
		if(file!=null){
				if (file.getMember()!=null && file.getMember().getAvatar() != null) {
					int width;
					int height;
					// A stored size of zero in either dimension falls back to the default avatar
					// size; otherwise half the stored size is requested, so a 400x300 avatar is
					// fetched at 200x150.
					if (file.getMember().getAvatar().getWidth()==0 || file.getMember().getAvatar().getHeight()==0) {
						width = Setting.avatarWidth;
						height = Setting.avatarHeight;
					}else{
						width=file.getMember().getAvatar().getWidth()/2;
						height=file.getMember().getAvatar().getHeight()/2;
					}
					// 头像
					String photoUri = Utils.convertFileUrlById(file.getMember()
							.getAvatar().get_id(), width, height);
					imageLoader.displayImage(photoUri, holder.pic_img,
							MyApplication.options);
				}else if (file.getMember()!=null && file.getMember().getUser()!=null && file.getMember().getUser().getAvatar() != null) {
					int width;
					int height;
					if (file.getMember().getUser().getAvatar().getWidth()==0 || file.getMember().getUser().getAvatar().getHeight()==0) {
						width = Setting.avatarWidth;
						height = Setting.avatarHeight;
					}else{
						width=file.getMember().getUser().getAvatar().getWidth()/2;
						height=file.getMember().getUser().getAvatar().getHeight()/2;
					}
					// 头像
					String photoUri = Utils.convertFileUrlById(file.getMember()
							.getUser().getAvatar().get_id(), width, height);
					imageLoader.displayImage(photoUri, holder.pic_img,
							MyApplication.options);
				}else {
					// No address is given, so the loader shows whatever its display options use
					// for an empty address, clearing any image left in a recycled view.
					imageLoader.displayImage(null, holder.pic_img, MyApplication.options);
				}
			if(file.getMember()!=null){
				holder.uNameTv.setText(file.getMember().getName());
			}else {
				holder.uNameTv.setText("");
			}
		}
		return convertView;
	}

	public void refresh(ArrayList<FaceMemberData> pics) {
		this.pics = pics;
		notifyDataSetChanged();
	}

	/**
	 * For use after the current list has been changed in place.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}

	// 用来优化listView
	private static class ViewHolder {
		public CircleImageView pic_img;
		public TextView uNameTv;
	} 

}
