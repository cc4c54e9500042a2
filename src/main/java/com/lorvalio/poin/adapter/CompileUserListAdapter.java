/*
 * Shows gallery entries as rows with a circular picture and a name. Rows are recycled through a
 * ViewHolder kept in each row view's tag. Pictures go through the shared ImageLoader with
 * MyApplication.options, and refresh swaps in a new list and redraws.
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

public class CompileUserListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<GalleryData> pics;
	protected LayoutInflater mInflater;
    private ImageLoader imageLoader=ImageLoader.getInstance();
	/**
	 * Holder of the row currently being bound; getView overwrites it on every call, so it means
	 * nothing outside one call.
	 */
	ViewHolder holder = null;

	public CompileUserListAdapter(Context context,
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Child views are looked up only when a row is first inflated; a recycled row gets them
		// back from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.compile_user_item_layout, null);
			holder.pic_img = (CircleImageView) convertView.findViewById(R.id.uAvatar);
			holder.uNameTv=(TextView) convertView.findViewById(R.id.uName);
			holder.checkedBtn=(CheckBox) convertView.findViewById(R.id.followCheckbox);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GalleryData file = pics.get(position);
		if (file != null) {
			if(file.getPhoto()!=null){
				String photoUri = file.getPhoto().getUrl();
				imageLoader.displayImage(photoUri, holder.pic_img, MyApplication.options);
			} else {
				// A null URI still goes through displayImage, so a recycled row's earlier picture
				// request is replaced by whatever the options show for an empty URI.
				imageLoader.displayImage(null, holder.pic_img, MyApplication.options);
			}
			holder.uNameTv.setText(file.getgName());
		}
		
		return convertView;
	}

	/**
	 * Replaces the list reference; later edits to the passed list show after the next notify.
	 */
	public void refresh(ArrayList<GalleryData> pics) {
		this.pics = pics;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		public CheckBox checkedBtn;
		public TextView uNameTv;
		public CircleImageView pic_img;
		}

}
