/*
 * Friends list screen: a ListView whose header row holds three tab buttons, plus a title-bar
 * button that opens AddFriendsActivity. The list is filled with eight fixed entries, each an image
 * URL with a label. Tapping a tab only changes which button looks selected; the list contents stay
 * the same. initUI must run before setListener, because setListener uses the buttons that initUI
 * looks up.
 */
package com.lorvalio.poin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lorvalio.poin.adapter.MyFriendListAdapter;
import com.lorvalio.poin.model.GalleryData;
import com.lorvalio.poin.model.ZYFile;

import java.util.ArrayList;

public class MyFriendsActivity extends BaseActivity implements View.OnClickListener{

	Handler handler =new Handler();
	private ListView myFriendLV;
	private MyFriendListAdapter adapter;
	/**
	 * The same list object is handed to the adapter, and adapter.refresh(pics) is called after the
	 * items are added.
	 */
	private ArrayList<GalleryData> pics;
	private View headerView;
	private Button followingBtn;
	private Button allBtn;
	private Button followMeBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context and rightBtn, used in initUI, are not declared here and so come from
		// BaseActivity.
		setContentView(R.layout.my_friends_layout);
		super.onCreate(savedInstanceState);
		
		initUI();
		setListener();
		
		pics =new ArrayList<GalleryData>();
		adapter = new MyFriendListAdapter(context, pics);
		myFriendLV.setAdapter(adapter);
		// onCreate already runs on the UI thread, so runOnUiThread runs this Runnable immediately
		// rather than posting it. The items are added after setAdapter, and refresh then updates
		// the adapter.
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Eight entries; the last two share the label "penguin", and they remain separate
				// rows.
				pics.add(new GalleryData(new ZYFile("http://image.zcool.com.cn/2012/12/64/98/b_1354761756727.jpg"), "rocket"));
				pics.add(new GalleryData(new ZYFile("http://g.hiphotos.baidu.com/image/pic/item/f31fbe096b63f624fdbda3038544ebf81b4ca3ca.jpg"), "terror"));
				pics.add(new GalleryData(new ZYFile("http://e.hiphotos.baidu.com/image/pic/item/a08b87d6277f9e2fbb8e71c81d30e924b999f3b3.jpg"), "beauty"));
				pics.add(new GalleryData(new ZYFile("http://e.hiphotos.baidu.com/image/pic/item/241f95cad1c8a786ddeadb0f6509c93d71cf50ea.jpg"), "donkey"));
				pics.add(new GalleryData(new ZYFile("http://e.hiphotos.baidu.com/image/pic/item/aa18972bd40735fada30dfb89c510fb30e2408ea.jpg"), "lion"));
				pics.add(new GalleryData(new ZYFile("http://g.hiphotos.baidu.com/image/pic/item/4b90f603738da9779f02ec2ab251f8198618e386.jpg"), "tiger"));
				pics.add(new GalleryData(new ZYFile("http://a.hiphotos.baidu.com/image/pic/item/c2fdfc039245d688c4f13bada6c27d1ed31b24c3.jpg"), "penguin"));
				pics.add(new GalleryData(new ZYFile("http://c.hiphotos.baidu.com/image/pic/item/d788d43f8794a4c20fab8f2a0cf41bd5ad6e3922.jpg"), "penguin"));
				adapter.refresh(pics);
			}
		});
		
	}
	private void setListener() {
		allBtn.setOnClickListener(this);
		followingBtn.setOnClickListener(this);
		followMeBtn.setOnClickListener(this);
	}
	private void initUI() {
		myFriendLV=(ListView)findViewById(R.id.myFriendLV);
		// Inflated with a null parent, so the header root's XML layout params are not applied.
		// addHeaderView happens before setAdapter in onCreate, as older ListView versions require.
		headerView=LayoutInflater.from(context).inflate(R.layout.my_friends_hander_view_layout, null);
		myFriendLV.addHeaderView(headerView);
		// The tab buttons live in the header view, so they are looked up there and not in the
		// activity layout.
		allBtn= (Button) headerView.findViewById(R.id.allBtn);
		followingBtn=(Button) headerView.findViewById(R.id.followingBtn);
		followMeBtn=(Button) headerView.findViewById(R.id.followingMeBtn);
		
		setTitle("我的好友");
		// rightBtn shares this activity's onClick and is matched there as R.id.right_button.
		rightBtn.setOnClickListener(this);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setBackgroundResource(R.color.transparent);
		rightBtn.setText("添加");
	}
	@Override
	public void onClick(View v) {
		// Each tab case first resets all three tabs, so exactly one looks selected. Example:
		// tapping followingBtn turns all three gray on the normal background, then gives
		// followingBtn the selected background and white text.
		switch (v.getId()) {
		case R.id.allBtn:
			clearSelection();
			allBtn.setBackgroundResource(R.drawable.tab_selected_radius);
			allBtn.setTextColor(getResources().getColor(R.color.white));
			break;
		case R.id.followingBtn:
			clearSelection();
			followingBtn.setBackgroundResource(R.drawable.tab_selected_radius);
			followingBtn.setTextColor(getResources().getColor(R.color.white));
			break;
		case R.id.followingMeBtn:
			clearSelection();
			followMeBtn.setBackgroundResource(R.drawable.tab_selected_radius);
			followMeBtn.setTextColor(getResources().getColor(R.color.white));
			break;
		case R.id.right_button:
			startActivity(new Intent(context, AddFriendsActivity.class));
			break;
		default:
			break;
		}
	}
	/**
	 * clear all selection
	 */
	private void clearSelection() {
		// Resets every tab to the unselected background and gray text.
		allBtn.setBackgroundResource(R.drawable.tab_normal_radius);
		followingBtn.setBackgroundResource(R.drawable.tab_normal_radius);
		followMeBtn.setBackgroundResource(R.drawable.tab_normal_radius);
		
		allBtn.setTextColor(getResources().getColor(R.color.gray_text));
		followingBtn.setTextColor(getResources().getColor(R.color.gray_text));
		followMeBtn.setTextColor(getResources().getColor(R.color.gray_text));
	}
}
