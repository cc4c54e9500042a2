/*
 * Backs a checklist of members in which row 0 is an "all" row: its checkbox sets every row, and it
 * is itself recomputed whenever another row changes. Each getView call inflates a fresh row, picks
 * an avatar, and binds the checkbox to the shared states map keyed by position. The avatar is the
 * member's own, or else its user's, requested at half its stored size or at the Setting defaults.
 * Every position needs an entry in states before it is drawn, because the Boolean read is unboxed;
 * refresh(datas, states) replaces the list and the map together.
 */
package com.lorvalio.poin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorvalio.poin.R;
import com.lorvalio.poin.model.MemberData;
import com.lorvalio.poin.utils.ImageLoadUtils;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.view.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChoiceBabyListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Position-to-checked map shared by every row's listener; key 0 is the "all" row and keys 1..n
	 * are members, and refresh can replace the whole map.
	 */
	public HashMap<Integer, Boolean> states=null;
	private ArrayList<MemberData> datas;
	protected LayoutInflater mInflater;
	private ImageLoadUtils loadUtils = null;

	public ChoiceBabyListAdapter() {
	}

	public ChoiceBabyListAdapter(Context context,
			ArrayList<MemberData> datas) {
		this.context = context;
		this.datas = datas;
		loadUtils = ImageLoadUtils.getInstance(context);
		states = new HashMap<Integer, Boolean>();
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return datas.size();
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
		// A new row is inflated on every call, so each CheckBox starts with no listener attached.
		convertView = mInflater.inflate(R.layout.baby_item_layout, null);
		TextView uNameTv=(TextView)convertView.findViewById(R.id.uName);
		CheckBox checkBox=(CheckBox) convertView.findViewById(R.id.followCheckbox);
		CircleImageView imageView=(CircleImageView) convertView.findViewById(R.id.uAvatar);
		MemberData file = datas.get(position);
		if (file != null) {
			if(position!=0){
                if(file.getAvatar()!=null){
					String photoUri="";
					int width=0;
					int height=0;
					// Halves the stored size only when both sides are non-zero, e.g. 400x300 gives
					// a 200x150 request; a zero on either side uses the Setting avatar size
					// instead.
					if((file.getAvatar().getWidth()!=0)&&(file.getAvatar().getHeight()!=0)){
						width=file.getAvatar().getWidth()/2;
						height=file.getAvatar().getHeight()/2;
					}else{
						width = Setting.avatarWidth;
						height = Setting.avatarHeight;
					}
					photoUri = Utils.convertFileUrlById(file.getAvatar().get_id(),width,height);
					imageView.setTag(photoUri);
					// The default avatar is shown until loadBitmaps supplies the image for the URI
					// set as the tag.
					imageView.setImageResource(R.drawable.avatar_default_img);
					loadUtils.loadBitmaps(imageView, photoUri);
				}else{
					// Falls back to the linked user's avatar; with neither avatar present the
					// image stays as the layout inflated it.
					if(file.getUser()!=null){
						if(file.getUser().getAvatar()!=null){
							String photoUri="";
							int width=0;
							int height=0;
							if((file.getUser().getAvatar().getWidth()!=0)&&(file.getUser().getAvatar().getHeight()!=0)){
	                            width=file.getUser().getAvatar().getWidth()/2;
	                            height=file.getUser().getAvatar().getHeight()/2;
							}else{
								width = Setting.avatarWidth;
								height = Setting.avatarHeight;
							}
							photoUri = Utils.convertFileUrlById(file.getUser().getAvatar().get_id(),width,height);
							imageView.setTag(photoUri);
							imageView.setImageResource(R.drawable.avatar_default_img);
							loadUtils.loadBitmaps(imageView, photoUri);
						}
					}
				}
			}else{
				// Row 0 is the "all" row, so it shows a fixed icon instead of an avatar.
				imageView.setImageResource(R.drawable.ic_all_class);
			}
			uNameTv.setText(file.getName());
			boolean checked=states.get(position);
			// The state is applied before the listener is attached, so binding the row never
			// writes back into states.
			checkBox.setChecked(checked);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// the first row toggles every row
					if(position==0){
						// Writes every position, including 0 itself, then redraws so each visible
						// row picks up the new value.
						for (int i = 0; i < datas.size(); i++) {  
							states.put(i, isChecked);
						}
						notifyDataSetChanged();
					}else{
						states.put(position, isChecked);
						// Recomputes row 0 from every other entry in the map: one false makes it
						// false, e.g. rows 1..3 as true, true, false leaves row 0 unchecked; only
						// keys present in the map are checked.
						Iterator<Map.Entry<Integer, Boolean>> iter = states.entrySet().iterator();
                        boolean Allchecked=true;
						while (iter.hasNext()) {
							Map.Entry<Integer, Boolean> entry = iter.next();
							int key = entry.getKey();
							if(key==0)continue;
							boolean val = entry.getValue();
							if(!val){
								Allchecked=false;
								break;
							}
						}
						states.put(0, Allchecked);
						notifyDataSetChanged();
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * The caller must pass a states map whose keys cover every position of the new list, including
	 * 0.
	 */
	public void refresh(ArrayList<MemberData> datas,HashMap<Integer, Boolean> states) {
		this.datas = datas;
		this.states= states;
		notifyDataSetChanged();
	}

	public void refresh() {
		notifyDataSetChanged();
	}

}
