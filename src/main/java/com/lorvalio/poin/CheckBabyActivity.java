/*
 * Lists the MemberData entries passed in the launching intent, using ChoiceBabyListAdapter, with
 * every row starting unchecked. onCreate reads the data, builds the adapter, gives it a
 * position-to-checked map and attaches it to the ListView. The handler and its two message codes
 * show or dismiss a loading dialog the same way the profile screen does.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.lorvalio.poin.adapter.ChoiceBabyListAdapter;
import com.lorvalio.poin.model.MemberData;
import com.loopj.android.http.AsyncHttpClient;
import com.lorvalio.poin.utils.CheckNetwork;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class CheckBabyActivity extends BaseActivity{

	private ListView babyLV;
	private ChoiceBabyListAdapter adapter;
	
	// 数据相关
	public CheckNetwork online = null;
	public AsyncHttpClient httpClient = null;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private int limit = 100, offset = 0;
	private ArrayList<MemberData> datas;
	
	
	
	public ProgressDialog progressDialog = null;
	/**
	 * Dismiss is wrapped in try because progressDialog stays null if REMOVEPRODIALOG comes before
	 * any SHOWPRODIALOG.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REMOVEPRODIALOG:
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOWPRODIALOG:
				progressDialog = ProgressDialog.show(context, null, "加载中，请稍候...", false, true);
				break;
			}
			super.handleMessage(msg);
		};
	};
	public static final int REMOVEPRODIALOG = 11110;
	public static final int SHOWPRODIALOG = 11111;
	public ArrayList<String> fases;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.setContentView(R.layout.choice_baby_layout);
		
		// Requires the launching intent to carry a "datas" list; the cast is unchecked, so a value
		// of another type fails only when used.
		datas = (ArrayList<MemberData>) getIntent().getExtras().get("datas");
		
		online = new CheckNetwork(this);
		httpClient = new AsyncHttpClient();
		
		initViews();
		adapter = new ChoiceBabyListAdapter(context, datas);
		// Key is the row position, value whether it is checked; three members give {0=false,
		// 1=false, 2=false}.
		HashMap<Integer, Boolean> states = new HashMap<>();
		for (int i = 0; i <datas.size(); i++) {
			states.put(i, false);
		}
		// Gives the adapter the list again along with the initial all-unchecked map, before the
		// adapter is attached to the ListView.
		adapter.refresh(datas, states);
		babyLV.setAdapter(adapter);
		
		super.onCreate(arg0);
	}
	
	private void initViews() {
		babyLV = (ListView) findViewById(R.id.babyLV);
	}
}
