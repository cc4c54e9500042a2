/*
 * Shows one class photo album: its cover and counts, the class teachers, the latest class notice
 * and a paged grid of photos that switches between all photos and the user's own. onCreate reads
 * the album from the "album" intent extra, wires the views and listeners, then starts asynchronous
 * requests for the album detail, both photo lists and, when the album has a class, its teachers
 * and notice. Each response callback fills the shared lists and fields and then updates the views.
 * Both tabs share one adapter, and the isAllPhtot flag decides which list it shows. Pulling down
 * resets both offsets and reloads everything, while pulling up continues each non-empty list from
 * its current size.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.adapter.MyGalleryPicListAdapter;
import com.lorvalio.poin.model.AfficheData;
import com.lorvalio.poin.model.AlbumData;
import com.lorvalio.poin.model.MemberData;
import com.lorvalio.poin.model.PhotoData;
import com.lorvalio.poin.model.ResponseInfo;
import com.lorvalio.poin.model.ThumbBean;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorvalio.poin.sharesdk.SharePopWin;
import com.lorvalio.poin.utils.DateUtils;
import com.lorvalio.poin.utils.ImageLoadUtils;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.utils.WebAPI;
import com.lorvalio.poin.view.MyGridView;
import com.lorvalio.poin.view.floatbutton.ShowHideOnScroll;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshBase;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshScrollView;
import com.lorvalio.poin.view.roundimgview.RoundedImageView;

import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Acts as its own click listener for the two tab buttons, the notice row, the upload button and
 * the share button, all dispatched by view id in onClick.
 */
public class GalleryClassDetailActivity extends BaseActivity implements View.OnClickListener {

	
	private TextView gNameTv, classNameTv, albumTitleTv, picCountTv;
	private TextView replyCountTv, beFollowCountTv, afficheTitleTv, afficheTimeTv,teacherTv;
	private RoundedImageView albumImg;
	private Button shareBtn, allBtn, myBtn;
	private View takePhotoBtn;
	private RelativeLayout affiche_rl;
	private LinearLayout teacher_lin;
	private AnimationSet setReduce, setLargen;
	/**
	 * True while the "all" tab is selected. It decides which list the adapter is given, which list
	 * a grid click indexes into, and whether a finished photo request may refresh the grid.
	 */
	private boolean isAllPhtot = true;
	private AlbumData albumData;
	private ArrayList<MemberData> memberDatas;
	private ArrayList<AfficheData> afficheDatas;
	private SharePopWin sharePopWin;
	private MyGridView myGalleryGV;
	private MyGalleryPicListAdapter adapter;
	private ThumbBean thumBean;
	/**
	 * Photos of the whole album, in server page order; later pages are appended and a reload from
	 * offset 0 replaces the contents.
	 */
	private LinkedList<PhotoData> pics;
	/**
	 * The user's own photos in this album, paged and replaced the same way as pics but with its
	 * own offset.
	 */
	private LinkedList<PhotoData> myPhotos;
	public static final int REQUESTCODE = 123;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;

	/**
	 * Page size sent as the limit parameter on both photo requests.
	 */
	private int limit = 10;
	/**
	 * Start index of the next all-photos request. For example, after 20 photos have loaded,
	 * pulling up sets it to 20 and requests offset=20&limit=10.
	 */
	private int offset = 0;
	private int myOffset = 0;

	public static final int REMOVEPRODIALOG = 11110;
	public static final int SHOWPRODIALOG = 11111;
	public ProgressDialog progressDialog = null;
	/**
	 * Opens and closes the loading dialog from messages, so network callbacks can request either
	 * step through sendEmptyMessage.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// If no dialog has been shown, dismiss throws on the null field; the catch swallows
			// that.
			case REMOVEPRODIALOG:
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			
			// Dismisses any dialog still open before showing a new one, so a second album-detail
			// request does not leave an orphan dialog; the new dialog is cancelable.
			case SHOWPRODIALOG:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(context, null, "加载中，请稍候...", false, true);
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The views must exist before the adapter, share popup and listeners are attached to them,
		// so initUI and setListener run right after setContentView.
		setContentView(R.layout.gallery_class_detail_layout);
		// Throws if the activity was started without extras; the album extra is required.
		albumData = (AlbumData) getIntent().getExtras().get("album");
		initUI();
		setListener();
		afficheDatas = new ArrayList<>();
		memberDatas = new ArrayList<>();
		pics = new LinkedList<>();
		myPhotos = new LinkedList<>();
		adapter = new MyGalleryPicListAdapter(context, pics);
		myGalleryGV.setAdapter(adapter);
		sharePopWin=new SharePopWin(context, shareBtn);
		super.onCreate(savedInstanceState);
		setTitle("班级相册");
		getAlbumDetail(albumData);
		getAlbumPhtots();
		getMyAlbumPhtots();

		// The teacher row and notice row start out in whatever state the layout sets and are only
		// made visible and filled for albums tied to a class.
		if (albumData.getBanji() != null) {
			affiche_rl.setVisibility(View.VISIBLE);
			teacher_lin.setVisibility(View.VISIBLE);
			getClassTeacher(albumData);
			getAffiche(albumData);

		}
	}

	@Override
	protected void onResume() {
		// The flag is cleared before the reload, so each change triggers one refresh. Only the
		// all-photos list restarts from offset 0.
		if (MyApplication.isPhotoChanged) {
			MyApplication.isPhotoChanged = false;
			offset = 0;
			getAlbumPhtots();
		}
		if (MyApplication.isAlbumChanged) {
			MyApplication.isAlbumChanged = false;
			getAlbumDetail(albumData);
		}

		super.onResume();
	}

	private void setListener() {
		affiche_rl.setOnClickListener(this);
		allBtn.setOnClickListener(this);
		myBtn.setOnClickListener(this);
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Pull from the top restarts both lists at offset 0, so their success handlers
				// clear the old contents before adding the new page.
				if (PullToRefreshBase.Mode.PULL_FROM_START == mPullRefreshScrollView.getCurrentMode()) {
					offset = 0;
					myOffset = 0;
					getAlbumDetail(albumData);
					getAffiche(albumData);
					getAlbumPhtots();
					getMyAlbumPhtots();
				} else if (PullToRefreshBase.Mode.PULL_FROM_END == mPullRefreshScrollView.getCurrentMode()) {
					// Each list asks for its next page starting at the number of photos it already
					// holds.
					if (!pics.isEmpty()) {
						offset = pics.size();
						getAlbumPhtots();
					}
					if (!myPhotos.isEmpty()) {
						myOffset = myPhotos.size();
						getMyAlbumPhtots();
					}
					// With both lists empty no request is sent, so nothing else would end the
					// refresh animation; it is ended here.
					if (pics.isEmpty() && myPhotos.isEmpty()) {
						mPullRefreshScrollView.onRefreshComplete();
					}

				}
			}
		});
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		// The upload button is passed to a touch listener on the inner scroll view.
		mScrollView.setOnTouchListener(new ShowHideOnScroll(takePhotoBtn));
		// 300 ms after setup the scroll view is moved back to its top.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				mScrollView.scrollTo(0, 0);
			}
		}, 300);
		myGalleryGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				PhotoData photoData;
				// The tab flag picks the list whose index matches the clicked grid cell. The whole
				// list, the index and the photo are passed to the detail screen, and the photo is
				// then reported as read.
				if (isAllPhtot) {
					photoData=pics.get(arg2);
					startActivity(new Intent(context, PhotoDetailActivity.class)
							.putExtra("photos", pics).putExtra("index", arg2).putExtra("photo", photoData));
				} else {
					photoData=myPhotos.get(arg2);
					startActivity(new Intent(context, PhotoDetailActivity.class)
							.putExtra("photos", myPhotos).putExtra("index", arg2).putExtra("photo", photoData));
				}
				read(photoData);
			}
		});

	}

	private void initUI() {
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		myGalleryGV = (MyGridView) findViewById(R.id.myGalleryGV);
		takePhotoBtn = findViewById(R.id.takePhotoBtn);
		takePhotoBtn.setOnClickListener(this);
		gNameTv = (TextView) findViewById(R.id.gNameTv);
		albumImg = (RoundedImageView) findViewById(R.id.albumImg);
		classNameTv = (TextView) findViewById(R.id.classNameTv);
		albumTitleTv = (TextView) findViewById(R.id.albumTitleTv);
		picCountTv = (TextView) findViewById(R.id.picCountTv);
		replyCountTv = (TextView) findViewById(R.id.replyCountTv);
		beFollowCountTv = (TextView) findViewById(R.id.beFollowCountTv);
		teacherTv = (TextView) findViewById(R.id.teacherTv);
		afficheTitleTv = (TextView) findViewById(R.id.afficheTitleTv);
		afficheTimeTv = (TextView) findViewById(R.id.afficheTimeTv);
		affiche_rl = (RelativeLayout) findViewById(R.id.affiche_rl);
		teacher_lin = (LinearLayout) findViewById(R.id.teacher_lin);
		allBtn = (Button) findViewById(R.id.allBtn);
		myBtn = (Button) findViewById(R.id.myBtn);
		headerTv = (TextView) findViewById(R.id.header_name);
		shareBtn = (Button) findViewById(R.id.right_button);
		shareBtn.setVisibility(View.VISIBLE);
		shareBtn.setText("分享");
		shareBtn.setOnClickListener(this);

		// setReduce scales from full size to 80% around the view's centre over 200 ms and does not
		// keep its end state; setLargen runs 100 ms and keeps its end state.
		setReduce = new AnimationSet(true);
		ScaleAnimation scaleReduce = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleReduce.setDuration(200);
		setReduce.setStartOffset(0);
		setReduce.setFillAfter(false);
		setReduce.addAnimation(scaleReduce);

		setLargen = new AnimationSet(true);
		ScaleAnimation scaleLargen = new ScaleAnimation(1.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleLargen.setDuration(100);
		setLargen.setStartOffset(0);
		setLargen.setFillAfter(true);
		setLargen.addAnimation(scaleLargen);
	}

	/**
	 * Fills the header views from the album on the UI thread, because it is called from a network
	 * callback. Counts are written only when the count object is present.
	 */
	private void setData(final AlbumData albumData) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (albumData != null) {
					if (albumData.getCover() != null) {
						int width;
						int height;
						// Half the cover's own size, or the default album size when unknown
						if (albumData.getCover().getWidth() != 0 && albumData.getCover().getHeight() != 0) {
							 width = albumData.getCover().getWidth() / 2;
							 height = albumData.getCover().getHeight() / 2;
						} else {
							 width = Setting.albumWidth;
							 height = Setting.albumHeight;
						}
						// Integer halving: an 800x600 cover requests a 400x300 image, and an
						// 801-pixel width gives 400.
						String photoUri = Utils.convertFileUrlById(albumData.getCover().get_id(), width, height);
						ImageLoadUtils.getInstance(context).loadBitmaps(albumImg, photoUri);
					}
					gNameTv.setText(albumData.getName());
					classNameTv.setText(albumData.getName());
					albumTitleTv.setText(albumData.getText());
					if (albumData.getCount() != null) {
						picCountTv.setText(albumData.getCount().getPhotos() + " 页照片");
						replyCountTv.setText(albumData.getCount().getComments() + " 个回复");
						beFollowCountTv.setText(albumData.getCount().getChilds() + " 个宝宝");
					}

				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.allBtn:
			allBtn.setBackgroundResource(R.drawable.tab_selected_radius);
			myBtn.setBackgroundResource(R.drawable.tab_normal_radius);
			allBtn.setTextColor(getResources().getColor(R.color.white));
			myBtn.setTextColor(getResources().getColor(R.color.gray_text));
			isAllPhtot = true;
			// The adapter is switched to the other list in place; no request is made, so each tab
			// shows what it has loaded so far.
			adapter.refresh(pics);
			break;
		case R.id.affiche_rl:
			// The notice screen opens only after getAffiche has stored a non-empty list.
			if (!afficheDatas.isEmpty()) {
				startActivity(new Intent(context, AnnouncementDetailActivity.class).putExtra("affiches", afficheDatas));
			}
			break;
		case R.id.myBtn:
			myBtn.setBackgroundResource(R.drawable.tab_selected_radius);
			allBtn.setBackgroundResource(R.drawable.tab_normal_radius);
			myBtn.setTextColor(getResources().getColor(R.color.white));
			allBtn.setTextColor(getResources().getColor(R.color.gray_text));
			isAllPhtot = false;
			adapter.refresh(myPhotos);
			break;
		case R.id.takePhotoBtn:
			// The upload screen receives the current album; its result comes back in
			// onActivityResult under REQUESTCODE.
			startActivityForResult(new Intent(context, UploadPhotoActivity.class).putExtra("album", albumData),
					REQUESTCODE);
			break;
			
		case R.id.right_button:
			if(!sharePopWin.isShowing()){
				sharePopWin.showAtBottom(albumData, null);
			}
			break;
			
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUESTCODE:
			// A successful upload returns the new photo in the "data" extra, which is handed to
			// the adapter. A missing intent or extra ends in the catch, and the grid is left
			// unchanged.
			if (RESULT_OK == resultCode) {
				try {
					final PhotoData photoData = (PhotoData) data.getExtras().get("data");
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

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Requests one page of the album's photos using offset and limit. Each request first installs
	 * a persistent cookie store on the shared client and adds a fixed cookie with version 1, the
	 * API domain and path "/".
	 */
	private void getAlbumPhtots() {
		String url = WebAPI.DOMAIN + "/photo/album/" + albumData.get_id() + "?offset="
				+ offset + "&limit=" + limit;
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		httpClient.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				ResponseInfo<ArrayList<PhotoData>> response = JsonTools.gson.fromJson(content,
						new TypeToken<ResponseInfo<ArrayList<PhotoData>>>() {
						}.getType());
				// The old list is cleared only for a first-page reload that succeeded, so a failed
				// pull-down keeps the photos already shown.
				if (!pics.isEmpty() && offset == 0 && response.getCode() == 0) {
					pics.clear();
				}
				if (response.getCode() == 0) {
					pics.addAll(response.getData());
					// The list is always updated, but the grid is refreshed only if this tab is
					// the one on screen.
					if (isAllPhtot) {
						adapter.refresh(pics);
					}

				} else {
					Toast.makeText(context, response.getText(), Toast.LENGTH_LONG).show();
				}
				// Ends the pull animation on success and failure alike, so it never stays
				// spinning.
				mPullRefreshScrollView.onRefreshComplete();
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				System.out.println("launch_>" + content);
				mPullRefreshScrollView.onRefreshComplete();
				super.onFailure(error, content);
			}

		});
	}

	/**
	 * Same flow as getAlbumPhtots, but for the "/mine" path, with myOffset and the myPhotos list.
	 */
	private void getMyAlbumPhtots() {
		String url = WebAPI.DOMAIN + "/photo/album/" + albumData.get_id() + "/mine?offset="
				+ myOffset + "&limit=" + limit;
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		httpClient.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				ResponseInfo<ArrayList<PhotoData>> response = JsonTools.gson.fromJson(content,
						new TypeToken<ResponseInfo<ArrayList<PhotoData>>>() {
						}.getType());
				if (!myPhotos.isEmpty() && myOffset == 0 && response.getCode() == 0) {
					myPhotos.clear();
				}
				if (response.getCode() == 0) {
					myPhotos.addAll(response.getData());
					// Refreshes the grid only while the "mine" tab is active.
					if (!isAllPhtot) {
						adapter.refresh(myPhotos);
					}

				} else {
					Toast.makeText(context, response.getText(), Toast.LENGTH_LONG).show();
				}
				mPullRefreshScrollView.onRefreshComplete();
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				System.out.println("launch_>" + content);
				mPullRefreshScrollView.onRefreshComplete();
				super.onFailure(error, content);
			}

		});
	}

	/**
	 * Posts the photo id to the read endpoint. The parsed response is not used, so the UI does not
	 * depend on this call.
	 */
	private void read(PhotoData photoData) {
		String url = WebAPI.DOMAIN + "/read";
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);

		RequestParams params = new RequestParams();
		params.put("photo", photoData.get_id());

		httpClient.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				ResponseInfo info = JsonTools.fromJson(content, ResponseInfo.class);

				super.onSuccess(content);
			}
		});

	}

	/**
	 * Fetches the class teachers and shows their names as one comma-separated line. It does
	 * nothing if the album has no class.
	 */
	private void getClassTeacher(AlbumData albumData) {
		if (albumData.getBanji() != null) {
			String url = WebAPI.DOMAIN + "/member/banji/" + albumData.getBanji().get_id()
					+ "/teacher";
			PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
			httpClient.setCookieStore(myCookieStore);
			BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
			newCookie.setVersion(1);
			newCookie.setDomain(WebAPI.DOMAIN);
			newCookie.setPath("/");
			myCookieStore.addCookie(newCookie);
			httpClient.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					ResponseInfo<ArrayList<MemberData>> res = JsonTools.gson.fromJson(content,
							new TypeToken<ResponseInfo<ArrayList<MemberData>>>() {
							}.getType());
					if (res.getCode() == 0) {
						memberDatas = res.getData();
						handler.post(new Runnable() {

							@Override
							public void run() {
								// A member's own name is used when present, otherwise the linked
								// user's name, and a comma follows every entry. For names A and B
								// this gives "A,B,", and the substring drops the last comma to
								// show "A,B". For an empty list the text is left as it was.
								StringBuilder sb=new StringBuilder();
								for(MemberData m:memberDatas){
									if (!TextUtils.isEmpty(m.getName())) {
										sb.append(m.getName());
									} else {
										if (m.getUser() != null){
											sb.append(m.getUser().getName());
										}
									}
									sb.append(",");
								}
								if(!TextUtils.isEmpty(sb)&&sb.length()>0)
								teacherTv.setText(sb.toString().substring(0, sb.length()-1));
							}
						});
					}
					super.onSuccess(content);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					System.out.println("content");
					super.onFailure(error, content);
				}

			});
		}
	}

	/**
	 * Fetches the class notices and shows the title and creation time of the first one. The list
	 * is kept for the notice screen opened from the notice row.
	 */
	private void getAffiche(AlbumData albumData) {
		if (albumData.getBanji() != null) {
			String url = WebAPI.DOMAIN + "/affiche/banji/" + albumData.getBanji().get_id();
			PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
			httpClient.setCookieStore(myCookieStore);
			BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
			newCookie.setVersion(1);
			newCookie.setDomain(WebAPI.DOMAIN);
			newCookie.setPath("/");
			myCookieStore.addCookie(newCookie);
			httpClient.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					final ResponseInfo<ArrayList<AfficheData>> res = JsonTools.gson.fromJson(content,
							new TypeToken<ResponseInfo<ArrayList<AfficheData>>>() {
							}.getType());
					// An empty list keeps the previous notices and text, so get(0) below always
					// has an element.
					if (res.getCode() == 0 && !res.getData().isEmpty()) {
						afficheDatas = res.getData();
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (res.getData() != null) {
									afficheTitleTv.setText(res.getData().get(0).getTitle());
									// The time is formatted as month, day, hour and minute, for
									// example 03月05日 14:30.
									afficheTimeTv.setText(DateUtils.getDateString(res.getData().get(0).getCreated(),
											"MM月dd日 HH:mm"));
								}
							}
						});
					}
					super.onSuccess(content);
				}

				@Override
				public void onFailure(Throwable error, String content) {
					System.out.println("content");
					super.onFailure(error, content);
				}

			});
		}

	}

	/**
	 * Loads the full album record with the loading dialog shown. The URL uses the field albumData,
	 * not the parameter. On success the field is replaced by the server's copy, which later
	 * requests and the share popup then use.
	 */
	private void getAlbumDetail(AlbumData data) {
		String url = WebAPI.DOMAIN + "/album/" + albumData.get_id();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		handler.sendEmptyMessage(SHOWPRODIALOG);
		httpClient.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				ResponseInfo<AlbumData> response = JsonTools.gson.fromJson(content,
						new TypeToken<ResponseInfo<AlbumData>>() {
						}.getType());
				if (response.getCode() == 0) {
					albumData = response.getData();
					setData(albumData);
				} else {
					Toast.makeText(context, response.getText(), Toast.LENGTH_LONG).show();
				}
				// The dialog is removed and the pull animation ended on both the success and
				// failure paths.
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				mPullRefreshScrollView.onRefreshComplete();
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				System.out.println("launch_>" + content);
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				mPullRefreshScrollView.onRefreshComplete();
				super.onFailure(error, content);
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
		// Pending image loads are cancelled before the activity is destroyed.
		ImageLoadUtils.getInstance(context).cancelAllTasks();
		super.onDestroy();
	}

}
