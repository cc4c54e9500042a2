/*
 * Binds photo entries to grid cells showing a thumbnail, a description, an unread dot and like and
 * comment markers. The adapter holds the caller's LinkedList by reference: refresh(list) replaces
 * it and refresh(photo) prepends one entry to it. getView requests each thumbnail through
 * ImageLoadUtils at a size worked out from the photo's stored dimensions, showing a default image
 * until it arrives.
 */
package com.lorvalio.poin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvalio.poin.R;
import com.lorvalio.poin.model.PhotoData;
import com.lorvalio.poin.utils.ImageLoadUtils;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.view.SquareLayout1;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;

public class MyGalleryPicListAdapter extends BaseAdapter {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadUtils loadUtils = null;
	private Context context;

	protected LayoutInflater mInflater;
	ViewHolder holder = null;
	private LinkedList<PhotoData> pics = null;

	/**
	 * Keeps the caller's list itself, so changes the caller makes appear after the next notify.
	 */
	public MyGalleryPicListAdapter(Context context, LinkedList<PhotoData> pics) {
		this.context = context;
		this.pics = pics;

		this.loadUtils = ImageLoadUtils.getInstance(context);

		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return pics.size();
	}

	/**
	 * Returns the position itself, boxed, not the photo.
	 */
	public Object getItem(int pos) {
		return pos;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.gallery_pic_item_layout, null);

			holder.pic_img = (ImageView) convertView.findViewById(R.id.pic_img);

			holder.dotImg = (ImageView) convertView.findViewById(R.id.dotImg);
			holder.likeImg = (ImageView) convertView.findViewById(R.id.likeImg);
			holder.replyImg = (ImageView) convertView.findViewById(R.id.replyImg);

			holder.picDesTv = (TextView) convertView.findViewById(R.id.picDesTv);
			holder.squareLayout = (SquareLayout1) convertView.findViewById(R.id.squareLayout);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		PhotoData pic = pics.get(position);

		ImageView imageView = (ImageView) convertView.findViewById(R.id.pic_img);
		if (pic != null && pic.getFile() != null) {
			int largeWidth = Setting.picWidth;
			int largeHeight = Setting.picHeight;
			// Requests a third of the stored size, so 900x600 asks for 300x200; if either
			// dimension is 0, the Setting pic defaults are used.
			if (pic.getFile().getWidth() != 0 && pic.getFile().getHeight() != 0) {
				largeWidth = pic.getFile().getWidth() / 3;
				largeHeight = pic.getFile().getHeight() / 3;
			}
			String imgStr = Utils.convertFileUrlById(pic.getFile().get_id(), largeWidth, largeHeight);

			imageView.setTag(imgStr);
			// The default image covers the cell while loading, so a recycled view never shows the
			// previous photo.
			imageView.setImageResource(R.drawable.ic_photo_default);
			loadUtils.loadBitmaps(imageView, imgStr);
		} else {
			// With no file there is nothing to load: cancel any pending ImageLoader task and clear
			// the drawable so the old thumbnail disappears.
			imageLoader.cancelDisplayTask(imageView);
			imageView.setImageDrawable(null);
		}

		holder.picDesTv.setText(pic.getText());

		// The dot marks unread photos and hides once isRead is true.
		holder.dotImg.setVisibility(pic.isRead() ? View.GONE : View.VISIBLE);

		if (pic.getCount() != null) {
			// Each marker shows only for a nonzero count. When count is null, both are hidden.
			holder.likeImg.setVisibility(pic.getCount().getLikes() == 0 ? View.GONE : View.VISIBLE);
			holder.replyImg.setVisibility(pic.getCount().getComments() == 0 ? View.GONE : View.VISIBLE);
		} else {
			holder.likeImg.setVisibility(View.GONE);
			holder.replyImg.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void refresh(LinkedList<PhotoData> pics) {
		this.pics = pics;
		notifyDataSetChanged();
	}

	/**
	 * Inserts into the same list the caller may hold, then invalidates rather than just notifying
	 * a change, so the grid rebuilds its views.
	 */
	public void refresh(PhotoData pic) {
		this.pics.addFirst(pic);
		notifyDataSetInvalidated();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		public ImageView pic_img;

		public TextView picDesTv;

		public ImageView dotImg;
		public ImageView likeImg;
		public ImageView replyImg;

		public SquareLayout1 squareLayout;
	}
}
