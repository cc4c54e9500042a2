/*
 * Shows a user-search screen: a list whose header is a search bar, filled with a fixed set of
 * eight image entries. onCreate builds the header and title, then attaches a friend-list adapter
 * over a shared list. It then adds the entries and tells the adapter to refresh. The search field,
 * listener setup and click handler have no behaviour yet.
 */
package com.lorvalio.poin;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvalio.poin.adapter.MyFriendListAdapter;
import com.lorvalio.poin.model.GalleryData;
import com.lorvalio.poin.model.ZYFile;

import java.util.ArrayList;

public class SearchUserActivity extends BaseActivity implements View.OnClickListener {
	private ListView searchLV;
	private View searchView;
	private EditText searchET;
	/**
	 * Shared with the adapter, which is given this same list at creation and again on refresh.
	 */
	private ArrayList<GalleryData> pics;
	private MyFriendListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.search_user_layout);
		super.onCreate(savedInstanceState);
		initUI();
		setListener();
		pics = new ArrayList<GalleryData>();
		adapter = new MyFriendListAdapter(context, pics);
		searchLV.setAdapter(adapter);
		// Called from onCreate on the UI thread, so this runnable executes immediately instead of
		// being posted.
		runOnUiThread(new Runnable() {
			public void run() {
				pics.add(new GalleryData(new ZYFile("http://image.zcool.com.cn/2012/12/64/98/b_1354761756727.jpg"), "rocket"));
				pics.add(new GalleryData(new ZYFile("http://g.hiphotos.baidu.com/image/pic/item/f31fbe096b63f624fdbda3038544ebf81b4ca3ca.jpg"), "terror"));
				pics.add(new GalleryData(new ZYFile("http://e.hiphotos.baidu.com/image/pic/item/a08b87d6277f9e2fbb8e71c81d30e924b999f3b3.jpg"), "beauty"));
				pics.add(new GalleryData(new ZYFile("http://e.hiphotos.baidu.com/image/pic/item/241f95cad1c8a786ddeadb0f6509c93d71cf50ea.jpg"), "donkey"));
				pics.add(new GalleryData(new ZYFile("http://e.hiphotos.baidu.com/image/pic/item/aa18972bd40735fada30dfb89c510fb30e2408ea.jpg"), "lion"));
				pics.add(new GalleryData(new ZYFile("http://g.hiphotos.baidu.com/image/pic/item/4b90f603738da9779f02ec2ab251f8198618e386.jpg"), "tiger"));
				pics.add(new GalleryData(new ZYFile("http://a.hiphotos.baidu.com/image/pic/item/c2fdfc039245d688c4f13bada6c27d1ed31b24c3.jpg"), "penguin"));
				pics.add(new GalleryData(new ZYFile("http://c.hiphotos.baidu.com/image/pic/item/d788d43f8794a4c20fab8f2a0cf41bd5ad6e3922.jpg"), "penguin"));
				// Refresh runs after all eight entries are added, so the list redraws once with
				// the full set.
				adapter.refresh(pics);
			}
		});
	}

	private void setListener() {

	}

	private void initUI() {
		searchLV = (ListView) findViewById(R.id.searchLV);
		searchView = LayoutInflater.from(context).inflate(R.layout.search_bar_layout, null);
		// The header is added before setAdapter runs in onCreate, which older ListView versions
		// require.
		searchLV.addHeaderView(searchView);
		searchET = (EditText) searchView.findViewById(R.id.searchEdit);
		setTitle("搜索用户");
		// The base class's right button is hidden on this screen.
		rightBtn.setVisibility(View.GONE);
	}

	Handler handler = new Handler();

	@Override
	public void onClick(View v) {
	}

}
