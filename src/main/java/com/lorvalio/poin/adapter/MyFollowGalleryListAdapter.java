/*
 * Binds a grid of albums showing the cover, name and photo count, plus a "班级" label when the album
 * has banji data. Cells are recycled through a ViewHolder kept in the tag. The cover is requested
 * through ImageLoadUtils at half its stored size, or at the Setting album size. The constructor
 * builds the two scale animations that OnTouchAnimation plays on a touched cell, which it finds in
 * the grid given at construction by offsetting its adapter position.
 */
package com.lorvalio.poin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvalio.poin.R;
import com.lorvalio.poin.model.AlbumData;
import com.lorvalio.poin.utils.ImageLoadUtils;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.view.MyGridView;
import com.lorvalio.poin.view.roundimgview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MyFollowGalleryListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<AlbumData> pics;
	protected LayoutInflater mInflater;
	// 缩小和变大的动画效果
	private AnimationSet setReduce, setLargen;
	private MyGridView myGalleryGV;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	ViewHolder holder = null;
	private ImageLoadUtils loadUtils=null;

	public MyFollowGalleryListAdapter(Context context,MyGridView myGalleryGV, ArrayList<AlbumData> pics) {
		this.context = context;
		this.myGalleryGV=myGalleryGV;
		this.pics = pics;
		loadUtils = ImageLoadUtils.getInstance(context);
		mInflater = LayoutInflater.from(context);
		//缩小的动画效果
        setReduce = new AnimationSet(true);
        // Shrinks to 80% around the centre over 100 ms and holds that size because fillAfter is
        // set.
        ScaleAnimation scaleReduce = new ScaleAnimation(
                1.0f, 0.8f, 1.0f, 0.8f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleReduce.setDuration(100);
        setReduce.setStartOffset(0);
        setReduce.setFillAfter(true);
        setReduce.addAnimation(scaleReduce);
        //变大的动画效果
        setLargen = new AnimationSet(true);
        // Scales from 1.0 to 1.0, so starting it on a shrunken cell replaces the held 0.8 state
        // and puts the cell back at full size.
        ScaleAnimation scaleLargen = new ScaleAnimation(
                1.0f, 1.0f, 1.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleLargen.setDuration(100);
        setLargen.setStartOffset(0);
        setLargen.setFillAfter(true);
        setLargen.addAnimation(scaleLargen);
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
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.gallery_item_layout, null);
			holder.pic_img = (RoundedImageView) convertView.findViewById(R.id.pic_img);
			holder.gPicCountTv=(TextView) convertView.findViewById(R.id.gPicCountTv);
			holder.gNameTv=(TextView) convertView.findViewById(R.id.gNameTv);
			holder.albumTypeTv=(TextView) convertView.findViewById(R.id.albumTypeTv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AlbumData file = pics.get(position);
		// The same view as holder.pic_img, looked up again from the row as a plain ImageView.
		ImageView imageView=(ImageView)convertView.findViewById(R.id.pic_img);
		if (file != null) {
			if(file.getBanji()!=null){
				holder.albumTypeTv.setVisibility(View.VISIBLE);
				holder.albumTypeTv.setText("班级");
			}else{
				holder.albumTypeTv.setVisibility(View.GONE);
			}
			String photoUri="";
			if(file.getCover()!=null){
				int width=0;
				int height=0;
				// Both stored sides must be non-zero to halve them, e.g. 800x600 requests 400x300;
				// otherwise the Setting album size is used.
				if((file.getCover().getWidth()!=0)&&(file.getCover().getHeight()!=0)){
					width=file.getCover().getWidth()/2;
                    height=file.getCover().getHeight()/2;
				}else{
					width = Setting.albumWidth;
					height = Setting.albumHeight;
				}
				photoUri = Utils.convertFileUrlById(file.getCover().get_id(),width,height);
                // The default cover shows on a reused cell until the new bitmap is loaded.
                imageView.setImageResource(R.drawable.ic_album_default);
	            loadUtils.loadBitmaps(imageView, photoUri);
			}else{
				// With no cover, any pending ImageLoader task for this view is cancelled and the
				// image cleared, so a reused cell shows no earlier cover.
				imageLoader.cancelDisplayTask(imageView);
				imageView.setImageDrawable(null);
			}
		}
		
		// file is dereferenced here, outside the null check above, so each list element must be
		// non-null.
		holder.gNameTv.setText(file.getName());
		if(file.getCount()!=null){
			// Shows e.g. "12 张照片". Without count data, the text is cleared below.
			holder.gPicCountTv.setText(file.getCount().getPhotos()+" "+"张照片");
		}else{
			holder.gPicCountTv.setText("");
		}
		
		return convertView;
	}

	public void refresh(ArrayList<AlbumData> pics) {
		this.pics = pics;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	private static class ViewHolder {
		public TextView gNameTv;
		public TextView albumTypeTv;
		private TextView gPicCountTv;
		public RoundedImageView pic_img;
	}
	/**
	 * Turns an adapter position into a child index of the grid, e.g. position 7 with first visible
	 * 4 gives child 3. Returning true consumes every touch event, so the view's own click handling
	 * does not receive them.
	 */
	class OnTouchAnimation implements View.OnTouchListener {
		int index;
		View item;
		int visiblePosition = 0;
		int itemPosition = 0;

		public OnTouchAnimation(int index) {
			this.index = index;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			visiblePosition = myGalleryGV.getFirstVisiblePosition();
            itemPosition = index - visiblePosition;
            // The touched cell is on screen, so the offset child index points at it.
            item = myGalleryGV.getChildAt(itemPosition);
            
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					item.startAnimation(setReduce);
					break;
				case MotionEvent.ACTION_UP:
					item.startAnimation(setLargen);
					break;
				default:
					break;
			}
			return true;
		}

	}

}
