/*
 * Home screen that shows the user's albums in a grid, loads them in pages, marks unread messages
 * with a red dot, and leads to album creation, album details, the message list and a
 * more-operations popup. getAlbums fetches albums using the shared offset and limit fields.
 * Pull-down sets offset to 0 and replaces the list; pull-up sets offset to the current album count
 * and appends. loadMessageData runs on every resume, keeps the server's message list in msgs for
 * the message button, and posts the unread flag to the main thread to toggle the red dot. Albums
 * also reload after a create result, after an edit or delete result, and when the global
 * album-changed flag is set.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.adapter.MyFollowGalleryListAdapter;
import com.lorvalio.poin.adapter.MyGalleryListAdapter;
import com.lorvalio.poin.model.AlbumData;
import com.lorvalio.poin.model.MessageInfo;
import com.lorvalio.poin.model.ResponseInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.lorvalio.poin.utils.ImageLoadUtils;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.WebAPI;
import com.lorvalio.poin.view.MoreOperatePopWin;
import com.lorvalio.poin.view.MyGridView;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshBase;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshScrollView;

import java.util.ArrayList;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 首页
 */
public class MainActivity extends BaseActivity implements View.OnClickListener{

	private MyGridView myGalleryGV;//我的相册
	private MyGridView myFollowGV;//我的关注
	private Button allBtn;
	private Button unReadMsgBtn;
	public RelativeLayout nav_rl;
	public View rootview_ll;
	
	/**
	 * getAlbums clears and refills this same list in place, then hands it to adapter.refresh, so
	 * the grid always shows its contents.
	 */
	private ArrayList<AlbumData>albums;//相册data
	/**
	 * loadMessageData replaces this list with the server's list on success, and the message button
	 * passes it to MessageListActivity as the "msgs" extra.
	 */
	private ArrayList<MessageInfo>msgs;//消息data
	private ArrayList<AlbumData>followAlbums;//关注data
	public Button megBtn;
	/**
	 * 红色点
	 */
	public ImageView msgRedDotImg;

	public Button rightBtn;
	public ProgressDialog progressDialog = null;
	/**
	 * Message codes for the handler below: SHOWPRODIALOG opens the loading dialog and
	 * REMOVEPRODIALOG closes it.
	 */
	public static final int REMOVEPRODIALOG = 11110;
	public static final int SHOWPRODIALOG = 11111;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;

	/**
	 * Time of the last back press that showed the exit toast. It starts at 0, so the first press
	 * always shows the toast.
	 */
	private long mExitTime;
	/**
	 * Page size for album requests. offset is the index of the first album asked for, so pages are
	 * 0-19, 20-39 and so on.
	 */
	private int limit = 20;
	private int offset = 0;

	private MoreOperatePopWin popWin;
	/**
	 * Request codes checked in onActivityResult to decide how the albums reload.
	 */
	public static final int REQUESTCODE=145;//创建相册
	public static final int EDIT_OR_DEL_REQUESTCODE = 146;// 编辑或删除相册

	public TextView headerTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_layout);
		
		initUI();
		setListener();
		msgs=new ArrayList<MessageInfo>();
		albums=new ArrayList<AlbumData>();
		
		followAlbums=new ArrayList<AlbumData>();
		pics=new ArrayList<AlbumData>();
		// The adapter is built over the empty albums list before the first fetch, so the results
		// appear once getAlbums refreshes it.
		adapter = new MyGalleryListAdapter(context, myGalleryGV, albums);
		myGalleryGV.setAdapter(adapter);
		popWin = new MoreOperatePopWin(this, rightBtn);
		// The first load starts at offset 0.
		getAlbums();
	}
	private MyGalleryListAdapter adapter;
	private ArrayList<AlbumData>pics;
	
	private MyFollowGalleryListAdapter followAdapter;
	
	@Override
	protected void onResume() {
		// Runs on every return to this screen, so reads made in MessageListActivity update the red
		// dot.
		loadMessageData();
		
		// The flag is reset before reloading so that one change causes only one reload, and offset
		// 0 makes the reload replace the list.
		if(MyApplication.isAlbumChanged){
			MyApplication.isAlbumChanged = false;
			offset = 0;
			getAlbums();
		}
		super.onResume();
	}
	
	public void isHasMSG(boolean isHasMsg){
		msgRedDotImg.setVisibility(isHasMsg?View.VISIBLE:View.GONE);
	}
	
	private void initUI(){
		rootview_ll = findViewById(R.id.rootview_ll); 
		myGalleryGV=(MyGridView)findViewById(R.id.myGalleryGV);
		myFollowGV=(MyGridView)findViewById(R.id.followGalleryGV);
		allBtn=(Button)findViewById(R.id.allBtn);
		unReadMsgBtn=(Button)findViewById(R.id.unReadMsgBtn);
		nav_rl=(RelativeLayout)findViewById(R.id.nav_rl);
		megBtn=(Button)findViewById(R.id.megBtn);
		msgRedDotImg=(ImageView)findViewById(R.id.msgRedDotImg);
		rightBtn = (Button) findViewById(R.id.right_button);
		Button leftBtn=(Button)findViewById(R.id.left_button);
		leftBtn.setVisibility(View.GONE);
		
		headerTv=(TextView)findViewById(R.id.header_name);
		
		allBtn.setOnClickListener(this);
		unReadMsgBtn.setOnClickListener(this);
		megBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);

		rightBtn.setVisibility(View.VISIBLE);
		megBtn.setVisibility(View.VISIBLE);
		rightBtn.setBackgroundResource(R.drawable.ic_more);
		headerTv.setText("微时代");
		mPullRefreshScrollView=(PullToRefreshScrollView)findViewById(R.id.pull_refresh_scrollview);
		mScrollView = mPullRefreshScrollView.getRefreshableView();
	}

	/**
	 * 	隐藏导航
	 */
	public void hiddenNavBar(boolean hiddenNavBar){
		nav_rl.setVisibility(hiddenNavBar?View.GONE:View.VISIBLE);
	}
	private void setListener(){
		
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				
				// Pull-down reloads the first page. Pull-up loads the next page from the number
				// already shown: with 20 albums it requests offset=20.
				if (PullToRefreshBase.Mode.PULL_FROM_START == mPullRefreshScrollView.getCurrentMode()) {
					offset=0;
					getAlbums();
				} else if (PullToRefreshBase.Mode.PULL_FROM_END == mPullRefreshScrollView.getCurrentMode() && !albums.isEmpty()) {
					offset = albums.size();
					getAlbums();
				} else {
					mPullRefreshScrollView.onRefreshComplete();
				}


			}
		});
		myGalleryGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Grid position 0 is the create-album cell, so every other position is shifted by
				// one into albums: position 3 shows albums.get(2).
				if(arg2==0){
					startActivityForResult(new Intent(context, CreateGelleryActivity.class),REQUESTCODE);
				}else{
					AlbumData data = albums.get(arg2 - 1);
					// An album with a user opens the personal detail screen, one with a class
					// opens the class detail screen, and one with neither opens nothing.
					if (data.getUser() != null) {
						startActivity(new Intent(context, GalleryDetailActivity.class).putExtra("album", data));
					} else if(data.getBanji() != null) {
						startActivity(new Intent(context, GalleryClassDetailActivity.class).putExtra("album", data));
					}
					
				}
			}
		});
		myFollowGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				startActivity(new Intent(context, GalleryDetailActivity.class));
			}
		});
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The two tab buttons only swap their background and text colours; neither loads data.
		case R.id.allBtn:
			allBtn.setBackgroundResource(R.drawable.tab_selected_radius);
			unReadMsgBtn.setBackgroundResource(R.drawable.tab_normal_radius);
			allBtn.setTextColor(getResources().getColor(R.color.white));
			unReadMsgBtn.setTextColor(getResources().getColor(R.color.gray_text));
			break;
		case R.id.unReadMsgBtn:
			unReadMsgBtn.setBackgroundResource(R.drawable.tab_selected_radius);
			allBtn.setBackgroundResource(R.drawable.tab_normal_radius);
			unReadMsgBtn.setTextColor(getResources().getColor(R.color.white));
			allBtn.setTextColor(getResources().getColor(R.color.gray_text));
			break;
		case R.id.megBtn:
			startActivity(new Intent(context, MessageListActivity.class).putExtra("msgs", msgs));
			break;
		case R.id.right_button:
			// The popup is shown only when it is not already open, so repeated taps do not stack
			// it.
			if (!popWin.isShowing()) {
				popWin.showAtRight();
			}
			break;
		default:
			break;
		}
	}
	
	@SuppressWarnings("serial")
	private void getAlbums(){
		// For example, offset 40 and limit 20 give DOMAIN/album?offset=40&limit=20.
		String url = WebAPI.DOMAIN + "/album" + "?offset=" + offset+ "&limit=" + limit;
		// Each call installs a new persistent cookie store on the shared client and adds a fixed
		// cookie for WebAPI.DOMAIN at path "/" before the request.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		
		httpClient.get(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				ResponseInfo<ArrayList<AlbumData>>response = JsonTools.gson.fromJson(content, new TypeToken<ResponseInfo<ArrayList<AlbumData>>>() {}.getType());
				// 移除之前的数据
				if (!albums.isEmpty()&&offset==0&&response.getCode() == 0) {
					albums.clear();
				}
				if (response.getCode() == 0) {
					albums.addAll(response.getData());
					adapter.refresh(albums, null);
				}else{
					Toast.makeText(context, response.getText(), Toast.LENGTH_LONG).show();
				}
				// The refresh indicator is stopped on both a success code and an error code.
				mPullRefreshScrollView.onRefreshComplete();
				super.onSuccess(content);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				System.out.println("launch_>"+content);
				// On failure the list is left unchanged and only the pull indicator is stopped.
				mPullRefreshScrollView.onRefreshComplete();
				super.onFailure(error, content);
			}
		});
	}
	
	/**
	 * 根据登陆用户获得相关消息列表
	 */
	@SuppressWarnings("serial")
	public void loadMessageData() {

			//刷新消息
			String url =WebAPI.DOMAIN + "/message" +"?offset=0&limit=" + limit;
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
					// isHas is recalculated only on code 0. It becomes true as soon as one message
					// has readed equal to 0; otherwise the previous value is posted again.
					if (res.getCode() == 0) {
						msgs = res.getData();
						isHas=false;
						for(MessageInfo msg : msgs){
							if(msg.getReaded()==0){
								isHas=true;
								break;
							}
						}
					}
					// The dot is updated through handler.post, so the view change runs on the
					// thread the handler belongs to.
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							isHasMSG(isHas);
						}
					});
					super.onSuccess(content);
				}
	
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
				}
			});
	
	}
		/**
		 * Unread flag shared between the response callback and the Runnable posted to the handler.
		 */
		boolean isHas = false;
		Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOWPRODIALOG:
					progressDialog = ProgressDialog.show(context, null,"加载中，请稍候...", false, true);
					break;
				case REMOVEPRODIALOG:
					// Dismiss is wrapped so that an exception, such as no dialog having been
					// created yet, is only logged.
					try {
						progressDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			boolean flag = false;
			
			int keyCode = event.getKeyCode();
			// Only the first ACTION_DOWN of the back key counts. Auto-repeat events pass through
			// to the superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				// Two presses within 2000 ms exit. A press at t=5000 ms shows the toast; a second
				// press at t=6500 ms finishes the activity.
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					finish();
					System.gc();
				}
				// The back press is consumed in both branches, so the default back behaviour never
				// runs here.
				flag =  true;
			}else{
				flag = super.dispatchKeyEvent(event);
			}
			
			return flag;
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode) {
			case REQUESTCODE:
				// A new album reloads from offset 0 only when creation returned RESULT_OK.
				if (resultCode == RESULT_OK) {
					try {
						offset = 0;
						getAlbums();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case EDIT_OR_DEL_REQUESTCODE:
				try {
					// Edit or delete reloads whatever the result code is and keeps the current
					// offset.
					getAlbums();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		protected void onPause() {
			//清除内存图片
			ImageLoadUtils.getInstance(context).fluchCache();
			super.onPause();
		}
		@Override
		protected void onDestroy() {
			//清除所有图片任务
			ImageLoadUtils.getInstance(context).cancelAllTasks();
			super.onDestroy();
		}
}
