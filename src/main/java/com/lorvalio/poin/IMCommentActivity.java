/*
 * Shows the comment thread for the photo passed in the launching Intent, loads it from the server
 * one page at a time and posts new comments. onCreate builds the views and listeners, binds the
 * shared commentDatas list to the adapter and fetches the first page. After that, the
 * pull-to-refresh listener drives getComments and the send button drives comment. Both add to
 * commentDatas and then refresh the adapter. The refresh listener sets offset before each
 * getComments call, and the handler shows or dismisses the progress dialog when the network code
 * sends it message codes.
 */
package com.lorvalio.poin;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.adapter.ChatMsgViewAdapter;
import com.lorvalio.poin.model.CommentData;
import com.lorvalio.poin.model.PhotoData;
import com.lorvalio.poin.model.ResponseInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorvalio.poin.utils.CheckNetwork;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.WebAPI;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshBase;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 聊天评论界面
 * 
 */
public class IMCommentActivity extends ListActivity {
	static final int MENU_MANUAL_REFRESH = 0;
	static final int MENU_DISABLE_SCROLL = 1;
	static final int MENU_SET_MODE = 2;
	static final int MENU_DEMO = 3;
	/**
	 * Holds the activity itself, so it can be used as the Context for toasts, the progress dialog
	 * and the adapter inside anonymous callbacks.
	 */
	public Context context = this;
	public CheckNetwork online = null;
	public AsyncHttpClient httpClient = null;
	public Button backBtn, rightBtn;
	public TextView headerTv;
	private EditText reply_et;
	private ArrayList<CommentData> commentDatas;
	private ListView commentLV;
	private PullToRefreshListView mPullRefreshListView;
	private Button replyBtn;
	private PhotoData photoData;
	// 显示消息LV的adapter
	private ChatMsgViewAdapter adapter;
	/**
	 * limit is the page size sent as the limit query parameter, and offset is the index of the
	 * first comment requested; the refresh listener resets or advances offset before each fetch.
	 */
	private int limit = 20; // 评论显示数量
	private int offset = 0; // 评论起始
	// 显示以及删除进度条
	public static final int SHOWPRODIALOG = 11111;
	public static final int REMOVEPRODIALOG = 11110;
	// 进度栏
	public ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.im_comment_layout);
		// 创建网络检测实例
		online = new CheckNetwork(this);
		// 创建http连接实例
		httpClient = new AsyncHttpClient();
		// The launching Intent must carry a PhotoData under "photo"; its _id identifies the photo
		// in both the fetch URL and the post parameters.
		photoData = (PhotoData) getIntent().getExtras().get("photo");

		// The list is created before the adapter and is the same instance that later callbacks add
		// to, so calling refreshData with it shows their changes.
		commentDatas = new ArrayList<CommentData>();
		initViews();
		addListeners();
		adapter = new ChatMsgViewAdapter(context, commentDatas);
		commentLV.setAdapter(adapter);
		// The first load runs with offset still 0, so it requests comments 0 to 19.
		getComments(photoData);
		super.onCreate(savedInstanceState);
	}

	private void initViews() {
		reply_et = (EditText) findViewById(R.id.et_sendmessage);
		replyBtn = (Button) findViewById(R.id.btn_send);
		backBtn = (Button) findViewById(R.id.left_button);

		rightBtn = (Button) findViewById(R.id.right_button);
		headerTv = (TextView) findViewById(R.id.header_name);
		headerTv.setText("评论");
		// 设置PullRefreshListView上下两端均可刷新
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.commentsLV);
		// BOTH mode lets a pull from the top reload from the start and a pull from the bottom
		// fetch the next page.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

		commentLV = mPullRefreshListView.getRefreshableView();
	}

	private void addListeners() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns RESULT_OK with an empty Intent, exactly as the back key does in
				// dispatchKeyEvent.
				Intent i = new Intent();
				setResult(RESULT_OK, i);
				finish();
			}
		});
		replyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				comment(photoData);
			}
		});
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						// A pull from the top sets offset to 0, so the success callback clears the
						// old list and replaces it with the first page.
						if (PullToRefreshBase.Mode.PULL_FROM_START == mPullRefreshListView.getCurrentMode()) {
							offset = 0;
							getComments(photoData);
						} else if (PullToRefreshBase.Mode.PULL_FROM_END == mPullRefreshListView.getCurrentMode()){
							// Do work to refresh the list here.
							if (!commentDatas.isEmpty()) {
								// Pages on from what is already loaded: with 20 comments shown,
								// offset becomes 20 and the request asks for items 20 to 39, which
								// are appended.
								offset = commentDatas.size();
								getComments(photoData);
							} else {
								// With nothing loaded there is no page to continue from, so only
								// the refresh indicator is stopped.
								mPullRefreshListView.onRefreshComplete();
							}
						}
					}
				});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean b = false;
		// Only the first key-down of the back key is handled, and returning true consumes it;
		// repeats and all other keys go to the normal dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getRepeatCount() == 0) {
			Intent i = new Intent();
			setResult(RESULT_OK, i);
			finish();
			b = true;
		} else {
			b = super.dispatchKeyEvent(event);
		}

		return b;
	}

	/**
	 * 回复评论
	 * 
	 * @param photoData
	 */
	private void comment(PhotoData photoData) {
		// Trimming makes input that is only whitespace count as empty.
		String commentText = reply_et.getText().toString().trim();
		// 校验评论内容
		if (commentText == null || commentText.length() == 0) {
			Toast.makeText(context, "内容不能为空", Toast.LENGTH_LONG).show();
			reply_et.requestFocus();
			return;
		}
		String url = WebAPI.DOMAIN + "/comment";
		// 创建一个cookie保存
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		// 创建一个cookie
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare",
				"awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);

		RequestParams params = new RequestParams();
		// Sends the photo id, an empty related-comment value and the text.
		params.put("photo", photoData.get_id());
		// 该评论是否关联其它评论，此处为空
		params.put("comment", "");
		params.put("content", commentText);

		httpClient.post(url, params, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				ResponseInfo<CommentData> response = null;
				response = JsonTools.gson.fromJson(
						content, new TypeToken<ResponseInfo<CommentData>>() {
						}.getType());
				// On code 0 the returned comment is appended at the end of the list and the shared
				// flag MyApplication.isPhotoChanged is set.
				if (response.getCode() == 0) { // 响应成功
					MyApplication.isPhotoChanged = true;
					CommentData commentData = response.getData();
					commentDatas.add(commentDatas.size(), commentData);
					// The adapter refresh and the clearing of the input field are posted to the
					// handler's thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							adapter.refreshData(context, commentDatas);
							reply_et.setText("");
						}
					});
				} else { // 响应错误
					Toast.makeText(context, response.getText(),
							Toast.LENGTH_LONG).show();
				}
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				super.onSuccess(content);
			};

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
		});
	}

	private void getComments(PhotoData photoData) {
		handler.sendEmptyMessage(SHOWPRODIALOG);
		// For example, offset 20 and limit 20 give ".../comment/photo/<id>?offset=20&limit=20".
		String url = WebAPI.DOMAIN + "/comment/photo/" + photoData.get_id()
				+ "?offset=" + offset + "&limit=" + limit;
		// 创建一个cookie保存
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		// 创建一个cookie
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare",
				"awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		httpClient.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				ResponseInfo<ArrayList<CommentData>> res = JsonTools.gson
						.fromJson(
								content,
								new TypeToken<ResponseInfo<ArrayList<CommentData>>>() {
								}.getType());
				// The list is cleared only for a successful reload from offset 0, so a failed
				// reload leaves the comments already shown.
				if (!commentDatas.isEmpty() && offset == 0 && res.getCode() == 0) {
					commentDatas.clear();
				}
				if (res.getCode() == 0) { // 响应成功
					commentDatas.addAll(res.getData());
					adapter.refreshData(context, commentDatas);
				}else { // 响应错误
					Toast.makeText(context, res.getText(),
							Toast.LENGTH_LONG).show();
				}
				// Both success and failure dismiss the dialog and end the refresh, so the pull
				// header never stays spinning.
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

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOWPRODIALOG:
				progressDialog = ProgressDialog.show(context, null, "加载中，请稍候...",
						false, true);
				break;
			case REMOVEPRODIALOG:
				// The catch also covers the case where progressDialog is still null or its window
				// is gone.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
}
