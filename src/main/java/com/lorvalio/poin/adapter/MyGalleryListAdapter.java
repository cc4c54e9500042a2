/*
 * Binds album entries to grid cells, each showing a cover image, a name, a photo count and an
 * optional type label. refresh(list, album) rebuilds the adapter's own list: a placeholder entry
 * goes at index 0, the optional album at index 1, then the supplied albums. getView draws index 0
 * as the create-album cell and loads covers for every other index through ImageLoadUtils, at a
 * size worked out from the cover's stored dimensions. The inner touch listener maps an adapter
 * index to the grid's visible child and plays an animation on press and on release.
 */
package com.lorvalio.poin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvalio.poin.R;
import com.lorvalio.poin.model.AlbumData;
import com.lorvalio.poin.model.ZYFile;
import com.lorvalio.poin.utils.ImageLoadUtils;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.view.MyGridView;
import com.lorvalio.poin.view.roundimgview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MyGalleryListAdapter extends BaseAdapter {
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadUtils loadUtils = null;
	private Context context;

	private AnimationSet setLargen;
	private AnimationSet setReduce;

	protected LayoutInflater mInflater;
	ViewHolder holder = null;
	/**
	 * The adapter's own list; it is filled only by refresh(list, album), so getCount stays 0 until
	 * that is called.
	 */
	private ArrayList<AlbumData> pics;
	private MyGridView myGalleryGV;

	public MyGalleryListAdapter(Context context, MyGridView grid, ArrayList<AlbumData> pics) {
		this.context = context;
		this.myGalleryGV = grid;
		// The list starts empty and the grid argument is kept only for the touch listener's child
		// lookups.
		this.pics = new ArrayList<AlbumData>();
		this.loadUtils = ImageLoadUtils.getInstance(context);

		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return pics.size();
	}

	/**
	 * Returns the position itself, boxed, not the album, so callers must index into their own
	 * data.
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
			convertView = mInflater.inflate(R.layout.gallery_item_layout, null);

			holder.pic_img = (RoundedImageView) convertView.findViewById(R.id.pic_img);

			holder.gPicCountTv = (TextView) convertView.findViewById(R.id.gPicCountTv);

			holder.gNameTv = (TextView) convertView.findViewById(R.id.gNameTv);

			holder.albumTypeTv = (TextView) convertView.findViewById(R.id.albumTypeTv);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();

		}

		RoundedImageView imageView = (RoundedImageView) convertView.findViewById(R.id.pic_img);
		AlbumData pic = pics.get(position);
		if (pic != null) {

			// The type label shows a fixed text only when the album has a non-null getBanji value;
			// otherwise it is removed from layout with GONE.
			if (pic.getBanji() != null) {
				holder.albumTypeTv.setVisibility(View.VISIBLE);
				holder.albumTypeTv.setText("班级");
			} else {
				holder.albumTypeTv.setVisibility(View.GONE);
			}

			String imgStrs = "";

			if (pic.getCover() != null) {
				int largeWidth = Setting.albumWidth;
				int largeHeight = Setting.albumHeight;

				// Requests half the stored cover size, so a 1200x800 cover asks for 600x400; if
				// either dimension is 0, the Setting album defaults are used instead.
				if (pic.getCover().getWidth() != 0 && pic.getCover().getHeight() != 0) {
					largeWidth = pic.getCover().getWidth() / 2;
					largeHeight = pic.getCover().getHeight() / 2;
				}

				imgStrs = Utils.convertFileUrlById(pic.getCover().get_id(), largeWidth, largeHeight);
			}

			// position 0 is the "create album" entry
			if (position != 0) {
				// Resetting to the default image before loading keeps a recycled cell from showing
				// the previous album's cover while the new one arrives.
				imageView.setTag(imgStrs);
				imageView.setBackgroundResource(0);
				imageView.setImageResource(R.drawable.ic_album_default);
				loadUtils.loadBitmaps(imageView, imgStrs);
			} else {
				// Cancels any ImageLoader display task on this view and clears its drawable, so
				// only the create-gallery background shows in the first cell.
				imageLoader.cancelDisplayTask(imageView);
				imageView.setImageDrawable(null);
				holder.pic_img.setBackgroundResource(R.drawable.ic_create_gallery);
			}
		}

		holder.gNameTv.setText(pic.getName());
		// Setting blank text when there is no count keeps a recycled cell from keeping the
		// previous album's number.
		if (pic.getCount() != null) {
			holder.gPicCountTv.setText(pic.getCount().getPhotos() + " 张照片");
		} else {
			holder.gPicCountTv.setText("");
		}

		return convertView;
	}

	public void refresh(ArrayList<AlbumData> pics, AlbumData album) {
		// The caller's list is copied, not kept. Example: albums [A, B] with album X give
		// [placeholder, X, A, B]; with a null album, [placeholder, A, B].
		if (!this.pics.isEmpty()) {
			this.pics.clear();
		}
		this.pics.addAll(pics);
		// The placeholder has an empty file id and empty name and exists only to occupy index 0
		// for the create-album cell.
		this.pics.add(0, new AlbumData(new ZYFile(""), ""));
		if (album != null) {
			this.pics.add(1, album);
		}
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		public RoundedImageView pic_img;
		private TextView gPicCountTv;
		public TextView gNameTv;
		public TextView albumTypeTv;
	}

	/**
	 * index is an adapter position; subtracting the grid's first visible position gives the child
	 * index, e.g. index 7 with first visible 4 gives child 3.
	 */
	class OnTouchAnimation implements View.OnTouchListener {
		View item;
		int visiblePosition = 0;

		int index;
		int itemPosition = 0;

		public OnTouchAnimation(int index) {
			this.index = index;
		}

		public boolean onTouch(View v, MotionEvent event) {
			visiblePosition = myGalleryGV.getFirstVisiblePosition();
			itemPosition = index - visiblePosition;
			item = myGalleryGV.getChildAt(itemPosition);
			switch (event.getAction()) {
			// Shrinks on press and enlarges on release; other actions start no animation, and
			// returning true consumes every event.
			case MotionEvent.ACTION_DOWN:
				item.startAnimation(setReduce);
				break;
			case MotionEvent.ACTION_UP:
				item.startAnimation(setLargen);
				break;
			}
			return true;
		}
	}
}
