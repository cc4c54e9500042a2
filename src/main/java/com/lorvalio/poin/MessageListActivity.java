/*
 * Shows the message list handed over by the home screen, reloads or pages it from the server with
 * pull gestures, and opens whatever a message refers to. onCreate starts from the "msgs" intent
 * extra, so the first screen needs no request. Pull-down reloads from offset 0 and replaces datas;
 * pull-up requests from datas.size() and appends. Tapping an unread message only marks it read
 * through readMsg, which puts the updated item back at the same index. Tapping a read message
 * opens a detail screen chosen by its type. The handler opens and closes the loading dialog around
 * each loadMessageData request.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.adapter.MessageListAdapter;
import com.lorvalio.poin.model.AfficheData;
import com.lorvalio.poin.model.AlbumData;
import com.lorvalio.poin.model.ClassData;
import com.lorvalio.poin.model.MessageInfo;
import com.lorvalio.poin.model.PhotoData;
import com.lorvalio.poin.model.ResponseInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.WebAPI;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshBase;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 我的消息
 */
public class MessageListActivity extends BaseActivity {
	
	/**
	 * The list shown by the adapter. It is replaced in place by the refresh callbacks and by
	 * readMsg.
	 */
	private ArrayList<MessageInfo>datas;
	private MessageListAdapter adapter;
	private PhotoData photoData;
	private TextView tip_tv = null;
	private ListView msgListView;

	private PullToRefreshListView mPullRefreshListView = null;
	private ProgressDialog dialog = null;

	/**
	 * Page size for message requests: after 50 loaded items a pull-up asks for offset=50.
	 */
	private int limit = 50;
	private int offset=0;
	public ProgressDialog progressDialog = null;
	public static final int REMOVEPRODIALOG = 11110;
	public static final int SHOWPRODIALOG = 11111;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.messagelist_layout);
		initUI();
		super.onCreate(savedInstanceState);
		setTitle("我的消息");
		datas = new ArrayList<MessageInfo>();
		// If the intent has no extras, the exception is logged and the empty list created above is
		// kept.
		try {
			datas = (ArrayList<MessageInfo>)getIntent().getExtras().get("msgs");
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter = new MessageListAdapter(context, datas);
		msgListView.setAdapter(adapter);
	}
	
	private void initUI() {
		tip_tv = (TextView) findViewById(R.id.tip_tv);
		mPullRefreshListView=(PullToRefreshListView)findViewById(R.id.lv_mymessage);
		// BOTH enables pulling from both ends, which the PULL_FROM_END paging branch below depends
		// on.
		mPullRefreshListView.setMode(com.lorvalio.poin.view.pulltorefresh.PullToRefreshBase.Mode.BOTH);
		msgListView=mPullRefreshListView.getRefreshableView();
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				
				if (PullToRefreshBase.Mode.PULL_FROM_START == mPullRefreshListView.getCurrentMode()) {
					offset=0;
					loadMessageData();
				} else if (PullToRefreshBase.Mode.PULL_FROM_END == mPullRefreshListView.getCurrentMode() && !datas.isEmpty()) {
					offset = datas.size();
					loadMessageData();
				} else {
					mPullRefreshListView.onRefreshComplete();
				}
				

			}
		});
		msgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// List positions are one ahead of datas, so position 1 maps to datas.get(0), and
				// the same index is passed to readMsg.
				MessageInfo msg = datas.get(arg2 -1);
				if(msg != null){
					// The first tap on an unread message only marks it read. Only a tap on an
					// already read message navigates.
					if(msg.getReaded() == 0){
						readMsg(msg, arg2 -1);
					}else{
						if(msg.getRelate() != null){
							if(msg.getType().equals("photo")){
								// For photo messages, an album carrying only the related album id
								// is built. It gets a class when the message has one, which also
								// picks the class detail screen.
								AlbumData data = new AlbumData();
								if(msg.getRelate().getBanji() != null){
									data.set_id(msg.getRelate().getAlbum());
									data.setBanji(new ClassData(msg.getRelate().getBanji()));
									startActivity(new Intent(context, GalleryClassDetailActivity.class).putExtra("album", data));
								}else{
									data.set_id(msg.getRelate().getAlbum());
									startActivity(new Intent(context, GalleryDetailActivity.class).putExtra("album", data));
								}
							}
							else if(msg.getType().equals("affiche")){
								// Announcement detail receives a one-item list built from the
								// related announcement.
								if(msg.getRelate().getAffiche() != null){
									ArrayList<AfficheData>affiches = new ArrayList<AfficheData>();
									AfficheData data = new AfficheData(msg.getRelate().getAffiche());
									affiches.add(data);
									startActivity(new Intent(context, AnnouncementDetailActivity.class).putExtra("affiches", affiches));
								}
							}
							else if(msg.getType().equals("comment")){
								// Comment messages open the photo viewer on a one-photo list at
								// index 0, plus the message's own photo extra.
								if(msg.getRelate().getPhoto() != null){
									ArrayList<PhotoData>photos = new ArrayList<PhotoData>();
									PhotoData photo = new PhotoData(msg.getRelate().getPhoto());
									photos.add(photo);
									startActivity(new Intent(context, PhotoDetailActivity.class)
									.putExtra("photos", photos)
									.putExtra("index", 0)
									.putExtra("photo", msg.getPhoto()));
								}
							}
							else if(msg.getType().equals("member")){
								
							}
						}
					}
				}
			}
		});
		tip_tv.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("serial")
	public void loadMessageData() {
		// The loading dialog opens before each request and is closed in both the success and
		// failure callbacks.
		handler.sendEmptyMessage(SHOWPRODIALOG);
		//刷新消息
		String url =WebAPI.DOMAIN + "/message" +"?offset=" + offset+ "&limit=" + limit;
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare","awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		httpClient.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(final String content) {
				final ResponseInfo<ArrayList<MessageInfo>> res = JsonTools.gson.fromJson(content,new TypeToken<ResponseInfo<ArrayList<MessageInfo>>>() {}.getType());
				
				// Existing items are cleared only when a first-page request succeeds, so a failed
				// reload keeps the current list.
				if (!datas.isEmpty()&&offset==0&&res.getCode() == 0) {
					datas.clear();
				}
				if (res.getCode() == 0) {
					datas .addAll(res.getData());
					adapter.refresh(datas);
				} else {
					Toast.makeText(context, res.getText(), Toast.LENGTH_LONG).show();
				}
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				mPullRefreshListView.onRefreshComplete();
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				mPullRefreshListView.onRefreshComplete();
				super.onFailure(error, content);
			}
		});

	}
	
	public void readMsg(final MessageInfo msg, final int index){
		
		// For example, an id of abc posts to DOMAIN/message/abc/read, with the id also sent as the
		// "params" field.
		String url =WebAPI.DOMAIN + "/message" +"/" +msg.get_id() +"/read";
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare","awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		RequestParams params=new RequestParams();
		params.put("params", msg.get_id());
		httpClient.post(url, params,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) 
			{
				ResponseInfo res = JsonTools.gson.fromJson(content,new TypeToken<ResponseInfo>() {}.getType());
				if (res.getCode() == 0) {
					// On success the item at its original index is removed and put back after its
					// read value is set. That value is nonzero, so the click handler stops
					// treating it as unread.
					datas.remove(index);
					msg.setReaded(123465L);
					datas.add(index, msg);
					adapter.refresh(datas);
				}
				super.onSuccess(content);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
		});
	}
	/**
	 * Codes 0 to 2 close the dialog field; 1 and 2 also show a network-error or data-error toast.
	 * SHOWPRODIALOG and REMOVEPRODIALOG drive the separate loading dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				dialog.dismiss();
				break;
			case 1:
				dialog.dismiss();
				Toast.makeText(context, "网络连接错误", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				dialog.dismiss();
				Toast.makeText(context, "数据错误", Toast.LENGTH_SHORT).show();
				break;
			case SHOWPRODIALOG:
				progressDialog = ProgressDialog.show(context, null,"加载中，请稍候...", false, true);
				break;
			case REMOVEPRODIALOG:
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			super.handleMessage(msg);
		};
	};
}
