/*
 * Shows one photo with its album name, caption, date, uploader and comment count, plus a grid of
 * face members, and lets the user like or unlike it, open comments, share it, or (for the
 * uploader) open an operations popup. The photo comes from the launching intent, either alone
 * under "photo" or as a "photos" list plus "index"; with a list, pulling down or up closes this
 * screen and restarts it at the neighbouring index. Online, onCreate shows a progress dialog
 * through the handler and requests the photo detail and face members, and the detail response
 * replaces photoData, re-renders through setData and dismisses the dialog. Offline, setData
 * renders the intent's photo directly. Every request first installs a fresh persistent cookie
 * store holding one fixed cookie on the shared httpClient.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.adapter.AvatarListAdapter;
import com.lorvalio.poin.model.FaceMemberData;
import com.lorvalio.poin.model.PhotoData;
import com.lorvalio.poin.model.ResponseInfo;
import com.lorvalio.poin.model.UserInfo;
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
import com.lorvalio.poin.view.CircleImageView;
import com.lorvalio.poin.view.MyGridView;
import com.lorvalio.poin.view.OperatePhotoPopWin;
import com.lorvalio.poin.view.photoview.PhotoView;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshBase;
import com.lorvalio.poin.view.pulltorefresh.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 
 * @功能描述： 照片详细页面 
 */
 
public class PictureDetailActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Request code that onActivityResult matches, though that case takes no action.
	 */
	public static final int EDITREQUESTCODE = 125; 
	private ScrollView mScrollView;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private MyGridView myGalleryGV;
	private TextView headerTv,picDesTv,createTimeTv,addressTv,replyCountTv,uNameTv;
	private CircleImageView uAvatar;
	
	private LinearLayout likeLin,replyLin,likeLightLin,replyLightLin,isNoneLikeOrReplyLayout,hasLikeOrReplyLayout;
	private ImageButton operateImgbtn;
	private Button shareBtn;
	private PhotoView lagePicImg;
	/**
	 * Kept so anonymous handlers and runnables can reach the activity for toasts, dialogs and
	 * intents.
	 */
	public Context context = this;
	private PhotoData photoData;
	private OperatePhotoPopWin photoPopWin;
	/**
	 * Ends up null when the intent has no "photos" extra, because the assignment in onCreate
	 * replaces the empty list with the missing extra.
	 */
	private ArrayList<PhotoData> photos;
	/**
	 * Decides whether a like tap sends a like or an unlike; set from photoData in setData and
	 * flipped by successful like and unlike responses.
	 */
	private boolean isLike=false;
	
	/**
	 * Paging for the face member request; neither value changes in this class, so only the first
	 * page of up to 20 members is fetched.
	 */
	private int limit=20,offset=0;//请求参数FaceMemberData
	private ArrayList<FaceMemberData> memberDatas;
	private AvatarListAdapter adapter;
	/**
	 * Position of photoData within photos; pulling moves it by one, and it stays 0 when no "index"
	 * extra is given.
	 */
	private int index=0;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private SharePopWin popWin;
	/**
	 * Message codes that the handler maps to showing or dismissing progressDialog.
	 */
	public static final int REMOVEPRODIALOG = 11110;
	public static final int SHOWPRODIALOG = 11111;
	/**
	 * Stays null until a SHOWPRODIALOG message arrives, which is why the dismiss in the handler is
	 * wrapped in a try.
	 */
	public ProgressDialog progressDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.picture_detail_layout);
		// Single-photo case; the list lookup below overrides it when a "photos" extra is present.
		photoData=(PhotoData) getIntent().getExtras().get("photo");
		photos=new ArrayList<PhotoData>();
		
		// A missing "photos" extra makes photos null and photos.get throw, and an out-of-range
		// index throws too; either way the exception is caught and photoData keeps the "photo"
		// extra, which may itself be null.
		try {
			photos=(ArrayList<PhotoData>) getIntent().getExtras().get("photos");
			index=getIntent().getExtras().getInt("index");
			photoData=photos.get(index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// initUI must come first, since setListener, the adapter and both popups use the views it
		// looks up.
		initUI();
		setListener();
		
		memberDatas=new ArrayList<FaceMemberData>();
		adapter=new AvatarListAdapter(context, memberDatas);
		myGalleryGV.setAdapter(adapter);
		popWin=new SharePopWin(context,shareBtn);
		photoPopWin = new OperatePhotoPopWin(operateImgbtn, this);
		
		
		super.onCreate(savedInstanceState);
		// Posted to the main looper, so it runs after onCreate returns; the more button shows only
		// when the device user's id equals the uploader's id, and if a null id makes equals throw,
		// the exception is caught and the button keeps its layout default.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
				UserInfo user=dataUtils.getDeviceData();
				if (photoData!=null&&photoData.getUser()!=null&&user!=null&&user.get_id().equals(photoData.getUser().get_id())) {
					operateImgbtn.setVisibility(View.VISIBLE);
				} else {
					operateImgbtn.setVisibility(View.GONE);
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		// The dialog is shown before both requests, but only the detail request dismisses it.
		if (online.online()) {
			handler.sendEmptyMessage(SHOWPRODIALOG);
			getPhotoDetail(photoData);
			getPhotoFaceMember(photoData);
		}else {
			setData();
		}
	}
	
	@Override
	protected void onResume() {
		// The flag is set by a successful delPhoto and left as is here; because onResume also
		// follows onCreate, a set flag causes a second detail request on first display.
		if (MyApplication.isPhotoChanged) {
			getPhotoDetail(photoData);
		}
		super.onResume();
	}
	
	@SuppressWarnings("deprecation")
	private void setData() {
		// Wraps every view update in runOnUiThread, so setData can be called from the network
		// callbacks as well as from onCreate.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (photoData!=null) {
					isLike=photoData.isLike();
					if (photoData.getFile()!=null) {
						// Full image URL from the file id with width and height 0, unlike the
						// avatar below, which passes the configured avatar size.
						String photoUri=Utils.convertFileUrlById(photoData.getFile().get_id(),0,0);
						ImageLoadUtils.getInstance(context).loadBitmaps(lagePicImg, photoUri);
					}
					if (photoData.getAlbum()!=null) {
						headerTv.setText(photoData.getAlbum().getName());
					}else {
						headerTv.setText("");
					}
					picDesTv.setText(photoData.getText());
					// Display date: getDate when it is non-zero, otherwise getCreated at the end
					// of this method; for example, a date of 0 shows the creation time instead.
					if (photoData.getDate()!=0) {
						createTimeTv.setText(DateUtils.getDateString(photoData.getDate(),"MM月dd日 HH:mm"));
					}
					
					//设置头像昵称
					if (photoData.getUser()!=null) {
						uNameTv.setText(photoData.getUser().getName());
						if (photoData.getUser().getAvatar()!=null) {
							String uri =Utils.convertFileUrlById(photoData.getUser().getAvatar().get_id(), Setting.avatarWidth, Setting.avatarHeight);
							imageLoader.displayImage(uri,uAvatar, MyApplication.options);
						}
						
					}
					// Reply count and like layout change only when a count object is present; a
					// liked photo shows hasLikeOrReplyLayout, an unliked one
					// isNoneLikeOrReplyLayout.
					if (photoData.getCount()!=null) {
						replyCountTv.setText(photoData.getCount().getComments()+"");
						if (isLike) {
							isNoneLikeOrReplyLayout.setVisibility(View.GONE);
							hasLikeOrReplyLayout.setVisibility(View.VISIBLE);
						}else {
							isNoneLikeOrReplyLayout.setVisibility(View.VISIBLE);
							hasLikeOrReplyLayout.setVisibility(View.GONE);
						}
					}
					if (photoData.getDate()==0) {
						createTimeTv.setText(DateUtils.getDateString(photoData.getCreated(),"MM月dd日 HH:mm"));
					}
				}
			}
		});
	}

	private void setListener() {
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {


				// Pulling from the top goes to the previous photo: at index 3 this screen finishes
				// and restarts at index 2 with the same list, and at index 0 only a toast appears.
				if (PullToRefreshBase.Mode.PULL_FROM_START==mPullRefreshScrollView.getCurrentMode()) {
					if(index!=0){
						finish();
						overridePendingTransition(R.anim.activity_down_open, 0);
						startActivity(new Intent(context, PictureDetailActivity.class).putExtra("photos", photos).putExtra("index", index-1));
						overridePendingTransition(R.anim.activity_down_open, 0);
					}else{
						Toast.makeText(context, "都没了 还拉~", Toast.LENGTH_LONG).show();
					}

				} else if (PullToRefreshBase.Mode.PULL_FROM_END==mPullRefreshScrollView.getCurrentMode()) {

					// Pulling from the bottom goes to the next photo: with 5 photos, index 3 moves
					// to 4, while index 4, a null list or an empty list only toasts.
					if(photos!=null&&!photos.isEmpty()&&index<photos.size()-1){
						finish();
						overridePendingTransition(R.anim.activity_up_open, 0);
						startActivity(new Intent(context, PictureDetailActivity.class).putExtra("photos", photos).putExtra("index", index+1));
						overridePendingTransition(R.anim.activity_up_open, 0);
					}else{
						Toast.makeText(context, "都没了 还拉~", Toast.LENGTH_LONG).show();
					}
				}
				// Resets the pull indicator in every branch, including the toast-only ones.
				mPullRefreshScrollView.onRefreshComplete();

			}
		});
		// The inner ScrollView is available only after initUI has looked up the pull view; the
		// scroll to the top is posted so it runs after layout.
		mScrollView=mPullRefreshScrollView.getRefreshableView();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				mScrollView.scrollTo(0, 0);
			}
		});
		
	}

	private void initUI() {
		mPullRefreshScrollView=(PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		myGalleryGV=(MyGridView) findViewById(R.id.babyAvatarGV);
		headerTv=(TextView) findViewById(R.id.header_name);
		picDesTv=(TextView) findViewById(R.id.picDesTv);
		createTimeTv=(TextView) findViewById(R.id.createTimeTv);
		addressTv=(TextView) findViewById(R.id.addressTv);
		replyCountTv=(TextView) findViewById(R.id.replyCountTv);
		likeLin=(LinearLayout) findViewById(R.id.likeLin);
		replyLin=(LinearLayout) findViewById(R.id.replyLin);
		likeLin.setOnClickListener(this);
		replyLin.setOnClickListener(this);
		operateImgbtn=(ImageButton) findViewById(R.id.moreImageBtn);
		operateImgbtn.setOnClickListener(this);
		
		likeLightLin=(LinearLayout) findViewById(R.id.likeLightLin);
		replyLightLin=(LinearLayout) findViewById(R.id.replyLightLin);
		likeLightLin.setOnClickListener(this);
		replyLightLin.setOnClickListener(this);
		
		isNoneLikeOrReplyLayout=(LinearLayout) findViewById(R.id.isNoneLikeOrReplyLayout);
		hasLikeOrReplyLayout=(LinearLayout) findViewById(R.id.hasLikeOrReplyLayout);
		uNameTv=(TextView) findViewById(R.id.uNameTv);
		uAvatar=(CircleImageView) findViewById(R.id.uAvatar);
		
		shareBtn=(Button) findViewById(R.id.right_button);
		// The shared header's right button is reused as the share button.
		shareBtn.setVisibility(View.VISIBLE);
		shareBtn.setText("分享");
		shareBtn.setOnClickListener(this);
		
		lagePicImg=(PhotoView) findViewById(R.id.picImg);
		
		
	}

	@Override
	public void onClick(View v) {
		// Both like layouts toggle the like state, and both reply layouts open comments with the
		// current photo.
		switch (v.getId()) {
		case R.id.moreImageBtn:
			// The isShowing check keeps a second tap from reopening a popup that is already
			// visible.
			if (!photoPopWin.isShowing()) {
				photoPopWin.showAtBottom(photoData);
			}
			break;
		case R.id.right_button:
			if (!popWin.isShowing()) {
				popWin.showAtBottom(null, photoData);
			}
			break;
		case R.id.likeLin:
			if(!isLike){
				likes(photoData);
			}else{
				cancelLikes(photoData);
			}

			break;
		case R.id.replyLin:
			startActivity(new Intent(context,IMCommentActivity.class).putExtra("photo", photoData));
			break;
		case R.id.likeLightLin:
			if(!isLike){
				likes(photoData);
			}else{
				cancelLikes(photoData);
			}

			break;
		case R.id.replyLightLin:
			startActivity(new Intent(context,IMCommentActivity.class).putExtra("photo", photoData));
			break;
		default:
			break;
		}

	}

	private void getPhotoDetail(PhotoData photo){
		if (photo!=null) {
			// GET /photo/{id}; a null photo sends nothing, so the dialog opened in onCreate is
			// then never dismissed by this method.
			String url = WebAPI.DOMAIN + "/photo/"+photo.get_id();
			// A new PersistentCookieStore replaces the client's store on each call, and one fixed
			// cookie scoped to WebAPI.DOMAIN with path "/" is added to it.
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
					// A code of 0 means success: the returned photo replaces photoData and the
					// screen is re-rendered; any other code shows the server text.
					ResponseInfo<PhotoData> res=JsonTools.gson.fromJson(content, new TypeToken<ResponseInfo<PhotoData>>() {
					}.getType());
					if (res.getCode()==0) {
						photoData=res.getData();
						setData();
					}else {
						Toast.makeText(context, res.getText(), Toast.LENGTH_LONG).show();
					}
					// Dismisses the dialog whatever the response code, and also on failure below.
					handler.sendEmptyMessage(REMOVEPRODIALOG);
					super.onSuccess(content);
				}
				@Override
				public void onFailure(Throwable error, String content) {
					handler.sendEmptyMessage(REMOVEPRODIALOG);
					super.onFailure(error, content);
				}
			});
		}
	}

	//获取用户宝贝头像列表
	private void getPhotoFaceMember(PhotoData photoData) {
		if (photoData!=null) {
			// For example, /face/photo/{id}?limit=20&offset=0.
			String url = WebAPI.DOMAIN + "/face/photo/"+photoData.get_id()+"?limit="+limit+"&offset="+offset;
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
					final ResponseInfo<ArrayList<FaceMemberData>> res=JsonTools.gson.fromJson(content, new TypeToken<ResponseInfo<ArrayList<FaceMemberData>>>() {
					}.getType());
					if (res.getCode()==0) {
						// Posted to the main thread; the adapter receives the new list in place of
						// the old one instead of appending to it.
						handler.post(new Runnable() {

							@Override
							public void run() {
								memberDatas=res.getData();
								adapter.refresh(memberDatas);
							}
						});

					}else {
						Toast.makeText(context, res.getText(), Toast.LENGTH_LONG).show();
					}
					super.onSuccess(content);
				}
				@Override
				public void onFailure(Throwable error, String content) {
					// A failure is only printed, since this request never owned the progress
					// dialog.
					System.out.println("launch_>"+content);
					super.onFailure(error, content);
				}
			}
			);
		}
	}

	/**
	 * POST /like with the photo id as a form parameter; a non-zero code leaves isLike and the
	 * layouts unchanged without telling the user.
	 */
	private void likes(PhotoData photoData){
		String url = WebAPI.DOMAIN + "/like";
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		RequestParams params=new RequestParams();
		params.put("photo", photoData.get_id());
		httpClient.post(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				// Parsed as a raw ResponseInfo, since only the code and text are read.
				ResponseInfo res=JsonTools.fromJson(content, ResponseInfo.class);
				if (res.getCode()==0) {
					isLike=true;
					isNoneLikeOrReplyLayout.setVisibility(View.GONE);
					hasLikeOrReplyLayout.setVisibility(View.VISIBLE);
					Toast.makeText(context, res.getText(), 1000).show();
				}
				super.onSuccess(content);
			}});
	}

	private void cancelLikes(PhotoData photoData){
		// DELETE /like, with the photo id carried in the query string.
		String url = WebAPI.DOMAIN + "/like?photo="+photoData.get_id();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		RequestParams params=new RequestParams();
		params.put("photo", photoData.get_id());
		httpClient.delete(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				ResponseInfo res=JsonTools.fromJson(content, ResponseInfo.class);
				if (res.getCode()==0) {
					isLike=false;
					isNoneLikeOrReplyLayout.setVisibility(View.VISIBLE);
					hasLikeOrReplyLayout.setVisibility(View.GONE);
					Toast.makeText(context, res.getText(), 1000).show();
				}
				super.onSuccess(content);
			}});
	}

	/**
	 * DELETE /photo/{id}; on success it raises the shared change flag, closes this screen and
	 * shows the server text, and on any other code it only shows the text.
	 */
	public void delPhoto(PhotoData phtot){
		String url = WebAPI.DOMAIN + "/photo/"+phtot.get_id();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		httpClient.delete(url, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				ResponseInfo res=JsonTools.fromJson(content, ResponseInfo.class);
				if (res.getCode()==0) {
					MyApplication.isPhotoChanged=true;
					finish();
					Toast.makeText(context, res.getText(), 1000).show();
				}else {
					Toast.makeText(context, res.getText(), 1000).show();
					
				}
				super.onSuccess(content);
			}});
	}

	 
	
	 /**
	  * Created during activity construction, so it is bound to the main thread's looper and
	  * touches progressDialog only there.
	  */
	 Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SHOWPRODIALOG:
					// The dialog is cancelable, so the back key can close it before the detail
					// response arrives.
					progressDialog = ProgressDialog.show(context, null, "加载中，请稍候...", false, true);
					break;
				case REMOVEPRODIALOG:
					// Catches the null dialog when REMOVEPRODIALOG arrives without a prior
					// SHOWPRODIALOG, as after the detail request that onResume triggers.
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
			};
		};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case EDITREQUESTCODE:
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
