/*
 * Shows a screen for picking co-editing users: a ListView with an inflated header that holds three
 * filter tabs, backed by a CompileUserListAdapter over eight fixed GalleryData sample entries.
 * initUI must run before setListener, because setListener attaches click handlers to the buttons
 * that initUI finds in the header. Tapping a tab only restyles the three tabs through
 * clearSelection, and the list contents stay the same. The inherited right header button opens
 * SearchUserActivity.
 */
package com.lorvalio.poin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.lorvalio.poin.adapter.CompileUserListAdapter;
import com.lorvalio.poin.model.GalleryData;
import com.lorvalio.poin.model.ZYFile;

import java.util.ArrayList;

public class CompileUserActivity extends BaseActivity implements
		View.OnClickListener {

	private ListView myFriendLV;
	private CompileUserListAdapter adapter;
	/**
	 * Backing list shared with the adapter: the adapter is built over it, the runnable appends to
	 * it, and then it is passed back through refresh.
	 */
	private ArrayList<GalleryData> pics;
	private View headerView;
	private Button allBtn, followingBtn, followMeBtn;

	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.compile_user_layout);
		super.onCreate(savedInstanceState);
		initUI();
		setListener();
		pics = new ArrayList<GalleryData>();
		adapter = new CompileUserListAdapter(context, pics);
		myFriendLV.setAdapter(adapter);
		// runOnUiThread runs the Runnable at once when it is called on the UI thread, as onCreate
		// is, so the entries are in place before onCreate returns.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pics.add(new GalleryData(
						new ZYFile(
								"http://image.zcool.com.cn/2012/12/64/98/b_1354761756727.jpg"),
						"rocket"));
				pics.add(new GalleryData(
						new ZYFile(
								"http://g.hiphotos.baidu.com/image/pic/item/f31fbe096b63f624fdbda3038544ebf81b4ca3ca.jpg"),
						"terror"));
				pics.add(new GalleryData(
						new ZYFile(
								"http://e.hiphotos.baidu.com/image/pic/item/a08b87d6277f9e2fbb8e71c81d30e924b999f3b3.jpg"),
						"beauty"));
				pics.add(new GalleryData(
						new ZYFile(
								"http://e.hiphotos.baidu.com/image/pic/item/241f95cad1c8a786ddeadb0f6509c93d71cf50ea.jpg"),
						"donkey"));
				pics.add(new GalleryData(
						new ZYFile(
								"http://e.hiphotos.baidu.com/image/pic/item/aa18972bd40735fada30dfb89c510fb30e2408ea.jpg"),
						"lion"));
				pics.add(new GalleryData(
						new ZYFile(
								"http://g.hiphotos.baidu.com/image/pic/item/4b90f603738da9779f02ec2ab251f8198618e386.jpg"),
						"tiger"));
				pics.add(new GalleryData(
						new ZYFile(
								"http://a.hiphotos.baidu.com/image/pic/item/c2fdfc039245d688c4f13bada6c27d1ed31b24c3.jpg"),
						"penguin"));
				pics.add(new GalleryData(
						new ZYFile(
								"http://c.hiphotos.baidu.com/image/pic/item/d788d43f8794a4c20fab8f2a0cf41bd5ad6e3922.jpg"),
						"penguin"));
				// Passes the filled list back to the adapter so the ListView redraws with the
				// eight entries.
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
		myFriendLV = (ListView) findViewById(R.id.myFriendLV);
		// Inflated with a null parent and attached only by addHeaderView, so its buttons are
		// looked up through headerView rather than the activity.
		headerView = LayoutInflater.from(context).inflate(
				R.layout.compile_header_view_layout, null);
		myFriendLV.addHeaderView(headerView);
		allBtn = (Button) headerView.findViewById(R.id.allBtn);
		followingBtn = (Button) headerView.findViewById(R.id.followingBtn);
		followMeBtn = (Button) headerView.findViewById(R.id.followingMeBtn);

		setTitle("添加共同编辑用户");
		// rightBtn is inherited from the base class; registering it here is what makes the
		// right_button case in onClick reachable.
		rightBtn.setOnClickListener(this);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setBackgroundResource(R.color.transparent);
		rightBtn.setText("搜索");
	}

	@Override
	public void onClick(View v) {
		// Each tab case resets all three tabs before styling the tapped one, so after any tap
		// exactly one tab looks selected.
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
			startActivity(new Intent(context, SearchUserActivity.class));
			break;
		}
	}

	/**
	 * Puts all three tabs back to the normal background and gray text; the onClick cases apply the
	 * selected style afterwards.
	 */
	private void clearSelection() {
		allBtn.setBackgroundResource(R.drawable.tab_normal_radius);
		followingBtn.setBackgroundResource(R.drawable.tab_normal_radius);
		followMeBtn.setBackgroundResource(R.drawable.tab_normal_radius);

		allBtn.setTextColor(getResources().getColor(R.color.gray_text));
		followingBtn.setTextColor(getResources().getColor(R.color.gray_text));
		followMeBtn.setTextColor(getResources().getColor(R.color.gray_text));
	}
}
