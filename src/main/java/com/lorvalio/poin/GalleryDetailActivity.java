/*
 * Shows one album: its cover, title, counts and creator in a header, and its photos in a grid
 * filled page by page from the server. onCreate reads the album from the intent, builds the views
 * and adapter, then starts two requests: getAlbumDetail for the header and getAlbumPhtots for the
 * photos. Both requests feed the photos list, the adapter, the offset field and the
 * pull-to-refresh view. Pulling down reloads from offset 0, and pulling up asks for the page after
 * the current list. The handler shows and removes the progress dialog. onResume and
 * onActivityResult reload data when other screens report changes.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.adapter.MyGalleryPicListAdapter;
import com.lorvalio.poin.model.AlbumData;
import com.lorvalio.poin.model.PhotoData;
import com.lorvalio.poin.model.ResponseInfo;
import com.lorvalio.poin.model.ThumbBean;
import com.lorvalio.poin.model.UserInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorvalio.poin.sharesdk.SharePopWin;
import com.lorvalio.poin.utils.ImageLoadUtils;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.utils.WebAPI;
import com.lorvalio.poin.view.CircleImageView;
import com.lorvalio.poin.view.MyGridView;
import com.lorvalio.poin.view.OperateAlbumPopWin;
import com.lorvalio.poin.view.floatbutton.ShowHideOnScroll;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshBase;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshScrollView;
import com.lorvalio.poin.view.roundimgview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.impl.cookie.BasicClientCookie;

public class GalleryDetailActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Request code for the upload screen; onActivityResult adds the photo it returns to the grid.
	 */
	public static final int REQUESTCODE = 124;
	/**
	 * Request code under which a RESULT_OK reloads the photo page at the current offset.
	 */
	public static final int EDITREQUESTCODE = 125;
	private TextView gNameTv, headerTv;
	private TextView classNameTv, replyCountTv;
	private TextView albumTitleTv;
	private TextView picCountTv;
	private Button shareBtn;
	private Button opeartFollowBtn;
	private TextView beFollowCountTv;
	private TextView createUserName, togetherEditCountTv;
	private CircleImageView createUserAvatar;

	private ImageButton operateImgbtn;
	private View takePhotoBtn;
	private RoundedImageView albumImg;
	private MyGalleryPicListAdapter adapter;
	/**
	 * Kept as a field so the anonymous listeners and callbacks below can pass the activity as a
	 * Context.
	 */
	public Context context = this;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	/*
	 * 回到顶部
	 */
	private ScrollView mScrollView;

	private PullToRefreshScrollView mPullRefreshScrollView;
	private MyGridView myGalleryGV;
	/**
	 * Backing list shared with the adapter and passed whole to PhotoDetailActivity; when paging
	 * up, offset is taken from its size.
	 */
	private LinkedList<PhotoData> photos;
	private AlbumData albumData;
	/**
	 * 分享
	 */
	private SharePopWin sharePopWin;
	private ThumbBean thumBean;
	private AnimationSet setReduce, setLargen;
	private OperateAlbumPopWin popWin;

	public ProgressDialog progressDialog = null;
	/**
	 * Page size of each photo request; offset is the index of the first photo asked for, and an
	 * offset of 0 makes the next successful load replace the list rather than extend it.
	 */
	private int limit = 10;
	private int offset = 0;

	/**
	 * handler 常量
	 */
	public static final int REMOVEPRODIALOG = 11110;
	public static final int SHOWPRODIALOG = 11111;
	/**
	 * Created on the thread that builds the activity, so dialog work runs on the UI thread even
	 * when the messages come from network callbacks.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REMOVEPRODIALOG:
				try {
					// If no dialog was ever shown, progressDialog is null; the resulting exception
					// is caught and only logged.
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

				break;
			case SHOWPRODIALOG:
				// An earlier dialog is dismissed first, so each show message leaves just one
				// dialog from this handler on screen.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(context, null,
						"加载中，请稍候...", false, true);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.gallery_detail_layout);
		// Needs an "album" extra; an intent with no extras makes getExtras() return null and this
		// line throw.
		albumData = (AlbumData) getIntent().getExtras().get("album");
		initUI();
		setListener();
		popWin = new OperateAlbumPopWin(operateImgbtn, this);
		photos = new LinkedList<>();
		adapter = new MyGalleryPicListAdapter(context, photos);
		myGalleryGV.setAdapter(adapter);
		sharePopWin = new SharePopWin(context, shareBtn);
		// super.onCreate runs only after the views, popups and adapter exist, and the two requests
		// start after it.
		super.onCreate(savedInstanceState);
		getAlbumDetail(albumData);
		getAlbumPhtots();
	}

	// 获取主题 color
	private SharedPreferences getPrefs() {
		return getSharedPreferences("example", MODE_PRIVATE);
	}

	// 获取主题 color
	private int getSavedTheme() {
		// The "theme" flag defaults to false, so the light style is returned unless the flag was
		// stored as true.
		return getPrefs().getBoolean("theme", false) ? R.style.AppTheme_Dark
				: R.style.AppTheme_Light;
	}

	@Override
	protected void onResume() {
		// Flags in MyApplication are set by other screens; offset is reset so the reload replaces
		// the grid instead of appending.
		if (MyApplication.isPhotoChanged) {
			MyApplication.isPhotoChanged = false;
			offset = 0;
			getAlbumPhtots();
		}
		if (MyApplication.isAlbumChanged) {
			MyApplication.isPhotoChanged = false;
			getAlbumDetail(albumData);
		}
		super.onResume();
	}

	// 添加监听事件
	private void setListener() {
		// 进行刷新
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {

						// Pull from start: offset becomes 0 and both header and photos reload.
						// Pull from end with 10 photos loaded: offset becomes 10, so the request
						// asks for photos 10 to 19.
						if (PullToRefreshBase.Mode.PULL_FROM_START == mPullRefreshScrollView
								.getCurrentMode()) {
							offset = 0;
							getAlbumDetail(albumData);
							getAlbumPhtots();
						} else if (PullToRefreshBase.Mode.PULL_FROM_END == mPullRefreshScrollView
								.getCurrentMode()) {
							if (!photos.isEmpty()) {
								offset = photos.size();
								getAlbumPhtots();
							} else {
								// With no photos there is nothing to page past, so the indicator
								// is stopped without a request.
								mPullRefreshScrollView.onRefreshComplete();
							}
						}
					}
				});

		// 回到顶部
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		// The take-photo button is handed to the scroll view's touch listener, which reacts to
		// scrolling.
		mScrollView.setOnTouchListener(new ShowHideOnScroll(takePhotoBtn));
		// Posted so the scroll to the top runs on a later pass of the message loop, after the
		// current setup has finished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mScrollView.scrollTo(0, 0);
			}
		});

		myGalleryGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The position indexes photos directly because the adapter was built over that
				// same list.
				PhotoData photoData = photos.get(arg2);
				// The photo is marked read on the server before the detail screen opens with the
				// full list and the tapped index.
				read(photoData);
				startActivity(new Intent(context, PhotoDetailActivity.class)
						.putExtra("photos", photos).putExtra("index", arg2)
						.putExtra("photo", photoData));
			}
		});

	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);

		myGalleryGV = (MyGridView) findViewById(R.id.myGalleryGV);
		takePhotoBtn = findViewById(R.id.takePhotoBtn);
		operateImgbtn = (ImageButton) findViewById(R.id.moreImageBtn);
		operateImgbtn.setOnClickListener(this);
		takePhotoBtn.setOnClickListener(this);
		albumImg = (RoundedImageView) findViewById(R.id.albumImg);
		classNameTv = (TextView) findViewById(R.id.classNameTv);
		gNameTv = (TextView) findViewById(R.id.gNameTv);
		albumTitleTv = (TextView) findViewById(R.id.albumTitleTv);
		picCountTv = (TextView) findViewById(R.id.picCountTv);
		replyCountTv = (TextView) findViewById(R.id.replyCountTv);
		beFollowCountTv = (TextView) findViewById(R.id.beFollowCountTv);
		opeartFollowBtn = (Button) findViewById(R.id.opeartFollowBtn);
		opeartFollowBtn.setOnClickListener(this);
		headerTv = (TextView) findViewById(R.id.header_name);
		headerTv.setText("个人相册");

		shareBtn = (Button) findViewById(R.id.right_button);
		shareBtn.setVisibility(View.VISIBLE);
		shareBtn.setText("分享");
		shareBtn.setOnClickListener(this);
		createUserAvatar = (CircleImageView) findViewById(R.id.createUserAvatar);
		createUserName = (TextView) findViewById(R.id.createUserName);
		togetherEditCountTv = (TextView) findViewById(R.id.togetherEditCountTv);

	}

	/**
	 * 设置数据
	 */
	private void setData(final AlbumData albumData) {
		// Called from network callbacks, so all view updates are moved onto the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (albumData != null) {
					if (albumData.getCover() != null) {
						// If either cover dimension is 0, the fixed Setting album size is used;
						// otherwise half the stored size, so a 1200x800 cover is requested at
						// 600x400.
						int width = 0, height = 0;
						if (albumData.getCover().getWidth() == 0
								|| albumData.getCover().getHeight() == 0) {
							width = Setting.albumWidth;
							height = Setting.albumHeight;
						} else {
							width = albumData.getCover().getWidth() / 2;
							height = albumData.getCover().getHeight() / 2;
						}
						String photoUri = Utils.convertFileUrlById(albumData
								.getCover().get_id(), width, height);

						ImageLoadUtils.getInstance(context).loadBitmaps(
								albumImg, photoUri);
					}
					gNameTv.setText(albumData.getName());
					classNameTv.setText(albumData.getName());
					albumTitleTv.setText(albumData.getText());
					// Without a count object the four counters keep whatever text they showed
					// before.
					if (albumData.getCount() != null) {
						picCountTv.setText(""
								+ albumData.getCount().getPhotos() + " 页照片");
						replyCountTv.setText(""
								+ albumData.getCount().getComments() + " 个回复");
						beFollowCountTv.setText(""
								+ albumData.getCount().getLikes() + " 个赞");
						togetherEditCountTv.setText(""
								+ albumData.getCount().getMembers() + " 人");
					}

					if (albumData.getUser() != null) {
						// A creator without an avatar gets the bundled default image, so an avatar
						// from an earlier load is not left showing.
						if (albumData.getUser().getAvatar() != null) {
							String Uri = Utils.convertFileUrlById(albumData
									.getUser().getAvatar().get_id(),
									Setting.avatarWidth, Setting.avatarHeight);
							imageLoader.displayImage(Uri, createUserAvatar,
									MyApplication.options);
						} else {
							createUserAvatar
									.setImageResource(R.drawable.avatar_default_img);
						}
						createUserName.setText(albumData.getUser().getName());
					}

				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.takePhotoBtn:
			startActivityForResult(new Intent(context,
					UploadPhotoActivity.class).putExtra("album", albumData),
					REQUESTCODE);
			break;

		case R.id.moreImageBtn:
			// Both popups open only when not already showing, so repeated taps do not stack them.
			if (!popWin.isShowing()) {
				popWin.showAtBottom(albumData);
			}
			break;
		case R.id.right_button:
			if (!sharePopWin.isShowing()) {
				sharePopWin.showAtBottom(albumData, null);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUESTCODE:
			if (RESULT_OK == resultCode) {
				try {
					// A result with no extras or no "data" entry throws here; the exception is
					// logged and no photo is added.
					final PhotoData photoData = (PhotoData) data.getExtras()
							.get("data");
					// The adapter update is posted to the handler so it runs on the UI thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							adapter.refresh(photoData);
						}
					});
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
			break;
		case EDITREQUESTCODE:
			if (RESULT_OK == resultCode) {
				getAlbumPhtots();
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 相册获取照片
	 */
	private void getAlbumPhtots() {
		// With offset 10 and limit 10 the query ends in "?offset=10&limit=10".
		String url = WebAPI.DOMAIN + "/photo/album/" + albumData.get_id()
				+ "?offset=" + offset + "&limit=" + limit;

		// Each request method repeats this: it gives the inherited httpClient a new persistent
		// cookie store and adds a fixed cookie scoped to WebAPI.DOMAIN and path "/".
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie(
				"cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		httpClient.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				ResponseInfo<ArrayList<PhotoData>> response = JsonTools.gson
						.fromJson(content,
								new TypeToken<ResponseInfo<ArrayList<PhotoData>>>() {
								}.getType());

				// The list is cleared only on a successful first-page load, so a failed refresh
				// keeps the old photos and later pages append.
				if (!photos.isEmpty() && offset == 0 && response.getCode() == 0) {
					photos.clear();
				}
				if (response.getCode() == 0) {

					photos.addAll(response.getData());
					adapter.refresh(photos);

				} else {
					Toast.makeText(context, response.getText(),
							Toast.LENGTH_LONG).show();
				}

				// The refresh indicator is stopped on success, on a server error code and in
				// onFailure, so a pull never stays open.
				mPullRefreshScrollView.onRefreshComplete();

				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				mPullRefreshScrollView.onRefreshComplete();

				super.onFailure(error, content);
			}
		});
	}

	/**
	 * 相册信息详情
	 * 
	 * @param data
	 */
	private void getAlbumDetail(AlbumData data) {
		// The id comes from the albumData field, which a successful response below replaces.
		String url = WebAPI.DOMAIN + "/album/" + albumData.get_id();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie(
				"cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		// The dialog is shown before the request and removed in both onSuccess and onFailure.
		handler.sendEmptyMessage(SHOWPRODIALOG);
		httpClient.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				ResponseInfo<AlbumData> response = JsonTools.gson
						.fromJson(content,
								new TypeToken<ResponseInfo<AlbumData>>() {
								}.getType());
				if (response.getCode() == 0) {
					// The server copy replaces the field, so later uploads, shares, popups and
					// page requests use it.
					albumData = response.getData();
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// The more button is visible only when the stored device user's id
								// equals the album creator's id. A null album, creator or user
								// hides it, and any exception is logged.
								UserInfo user = dataUtils.getDeviceData();
								// 设备中有用户信息，可以存在修改权限，如果没有用户信息则无修改权限
								if (albumData != null
										&& albumData.getUser() != null
										&& user != null
										&& user.get_id().equals(
												albumData.getUser().get_id())) {
									operateImgbtn.setVisibility(View.VISIBLE);
								} else {
									operateImgbtn.setVisibility(View.GONE);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					// setData receives the new albumData and applies it on the UI thread itself.
					setData(albumData);
				} else {
					Toast.makeText(context, response.getText(),
							Toast.LENGTH_LONG).show();
				}
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				mPullRefreshScrollView.onRefreshComplete();

				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				mPullRefreshScrollView.onRefreshComplete();

				super.onFailure(error, content);
			}
		});
	}

	/**
	 * 标记照片已读
	 * 
	 * @param photoData
	 */
	private void read(PhotoData photoData) {
		String url = WebAPI.DOMAIN + "/read";
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie(
				"cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		RequestParams params = new RequestParams();
		// The server is sent only the photo's id, as the "photo" form field.
		params.put("photo", photoData.get_id());
		httpClient.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				ResponseInfo info = JsonTools.fromJson(content,
						ResponseInfo.class);
				super.onSuccess(content);
			}
		});
	}

	/**
	 * 删除相册
	 * 
	 * @param album
	 */
	public void delAlbum(AlbumData album) {
		// The DELETE goes to the album path built from the given album's id, not from the field.
		String url = WebAPI.DOMAIN + "/album/" + album.get_id();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie(
				"cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		httpClient.delete(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				ResponseInfo res = JsonTools.fromJson(content,
						ResponseInfo.class);
				// On code 0 the shared album-changed flag is set and the screen closes, with the
				// server's text shown as a toast; other codes leave the screen as it is.
				if (res.getCode() == 0) {
					MyApplication.isAlbumChanged = true;
					finish();
					Toast.makeText(context, res.getText(), Toast.LENGTH_SHORT).show();
				}
				super.onSuccess(content);
			}
		});
	}

	@Override
	protected void onPause() {
		// The image loader's cache is flushed whenever the screen leaves the foreground.
		ImageLoadUtils.getInstance(context).fluchCache();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pending image loads are cancelled so they do not finish after the activity is gone.
		ImageLoadUtils.getInstance(context).cancelAllTasks();
		super.onDestroy();
	}

}
