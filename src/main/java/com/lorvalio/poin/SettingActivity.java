/*
 * Drives the settings screen: it shows the device's current user (name, avatar, background photo),
 * lets the user replace the background, toggle push notifications, open the profile, password,
 * agreement and about screens, and log out. onCreate binds the views and listeners, and onResume
 * rebuilds the baby list and reloads user data each time the screen comes back. doGetThumb
 * receives a cropped image, previews it and starts the background upload. A progress dialog is
 * opened and closed by messages to the handler, so dialog work runs on the main thread. Each
 * network call attaches a persistent cookie store to its client before sending.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.model.PhotoData;
import com.lorvalio.poin.model.ResponseInfo;
import com.lorvalio.poin.model.ThumbBean;
import com.lorvalio.poin.model.UserInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorvalio.poin.utils.ExitUtil;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.SharedPreUtils;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.utils.WebAPI;
import com.lorvalio.poin.view.CircleImageView;
import com.lorvalio.poin.view.PhotoPopWin;
import com.lorvalio.poin.view.SlipButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.impl.cookie.BasicClientCookie;

public class SettingActivity extends OpeartCropperPhotoActivity {
	private CircleImageView header_iv;
	private TextView uNameTv;
	private ImageView profileBgImg;
	private RelativeLayout add_baby_rl,rl_userinfo,rl_update_bg,rl_update_pwd,rl_userdeal,rl_aboutus;
	private LinearLayout baby_items_ll,logout_ll;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Request code passed to startActivityForResult when the add-baby row is tapped.
	 */
	private final int ADD_BABY=10000;
	private PhotoPopWin popWin;
	private LayoutInflater inflater;
	private ThumbBean thumBean;
	private UserInfo userInfo=null;//当前设备的主要用户
	/**
	 * Push preference, read from shared preferences in onCreate and rewritten by the switch
	 * listener on every toggle.
	 */
	private boolean isPush = true;
	private SlipButton swichSlipBtn;
	
	/**
	 * Message codes for handler: one dismisses the upload dialog, the other shows it.
	 */
	public static final int REMOVEPRODIALOG = 11110;
	public static final int SHOWPRODIALOG = 11111;
	public ProgressDialog progressDialog = null;
	
	/**
	 * Runs on the thread that created the activity, so background network callbacks can post here
	 * to touch the dialog.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REMOVEPRODIALOG:
				try {
					// A dismiss that arrives before any show hits a null dialog; the catch absorbs
					// that exception.
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOWPRODIALOG:
				// Cancelable dialog; each show replaces the field, so a later dismiss reaches only
				// the most recent dialog.
				progressDialog = ProgressDialog.show(context, null, "上传中，请稍候...", false, true);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.setting_layout);
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// Restores the saved push setting before setListener uses it to set the switch's initial
		// state.
		isPush = SharedPreUtils.getBooleanSharePre(context, "pointFile", "isPush");
		
		initUI();
		setListener();
		// Created after initUI so the anchor row already exists; the popup offers the photo
		// choices for a new background.
		popWin = new PhotoPopWin(rl_update_bg,this);
		
	}
	
	
	@Override
	protected void onResume() {
		
		// The last child is kept as the add-baby row; everything before it is rebuilt, so repeated
		// resumes do not stack duplicate items.
		View addView = baby_items_ll.getChildAt(baby_items_ll.getChildCount()-1);
		baby_items_ll.removeAllViews();
		baby_items_ll.addView(addView);
		// Each inflated item is inserted at index 0, so after two passes the children are [item,
		// item, add row].
		for (int i = 0; i < 2; i++) {
			View layout = inflater.inflate(R.layout.baby_item, null);
			baby_items_ll.addView(layout, 0);
			layout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,ChangeBabyProfileActivity.class);
					// Each generated item opens the profile editor with a fresh, empty UserInfo
					// rather than an existing record.
					intent.putExtra("Baby", new UserInfo());
					startActivity(intent);
				}
			});
		}
		// Reloads the user on every resume, so edits made in child screens show up on return.
		setData();
		super.onResume();
	}
	
	/**
	 * 
	 *描述：添加事件监听
	  void
	 */
	private void setListener() {
		rl_userinfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,ChangeBabyProfileActivity.class);
				// Passes the current user; when there is none setData hides this row, so it cannot
				// be tapped.
				intent.putExtra("Baby", userInfo);
				startActivity(intent);
			}
		});
		add_baby_rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(context,ChangeBabyProfileActivity.class), ADD_BABY);
			}
		});
		rl_update_bg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					// Guards against opening the popup a second time while it is already visible.
					if(!popWin.isShowing()){
						popWin.showAtBottom();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		rl_update_pwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,ChangePwdActivity.class);
				intent.putExtra("type", "changepwd");
				startActivity(intent);
			}
		});
		rl_userdeal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,ProtocalActivity.class);
				startActivity(intent);
			}
		});
		rl_aboutus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,AboutActivity.class);
				startActivity(intent);
			}
		});
		logout_ll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loginout();
			}
		});
		swichSlipBtn.setCheck(isPush);
		swichSlipBtn.SetOnChangedListener(new SlipButton.OnChangedListener() {
			
			@Override
			public void OnChanged(boolean CheckState) {
				isPush = CheckState;
				SharedPreUtils.setBooleanSharePre(context, "pointFile", "isPush", isPush);
				// Enabled sends the stored device token; disabled sends the literal "123" in its
				// place, and either value is posted to the server.
				String token  ="";
				if(isPush){
					token = SharedPreUtils.getStrSharePre(context, "pointFile", "tokeKey");
				}else{
					token = "123";
				}
				updateToken(token);
			}
		});
	}

	/**
	 * 
	 *描述：初始化各视图控件
	  void
	 */
	private void initUI() {
		headerTv = (TextView) findViewById(R.id.header_name);
		headerTv.setText("设置");
		uNameTv = (TextView) findViewById(R.id.uNameTv);
		header_iv = (CircleImageView) findViewById(R.id.header_iv);
		profileBgImg = (ImageView) findViewById(R.id.profileBgImg);
		add_baby_rl = (RelativeLayout) findViewById(R.id.add_baby_rl);
		baby_items_ll = (LinearLayout) findViewById(R.id.baby_items_ll);
		rl_userinfo = (RelativeLayout) findViewById(R.id.rl_userinfo);
		rl_update_bg = (RelativeLayout) findViewById(R.id.rl_update_bg);
		rl_update_pwd = (RelativeLayout) findViewById(R.id.rl_update_pwd);
		rl_userdeal = (RelativeLayout) findViewById(R.id.rl_userdeal);
		rl_aboutus = (RelativeLayout) findViewById(R.id.rl_aboutus);
		swichSlipBtn = (SlipButton) findViewById(R.id.swichSlipBtn);
		logout_ll = (LinearLayout) findViewById(R.id.logout_ll);
	}

	/**
	 * 
	 *描述：设置数据
	  void
	 */
	private void setData() {
		try {
			// If loading throws, userInfo keeps whatever it held before (null on first run) and
			// the UI follows that value.
			userInfo = dataUtils.getDeviceData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (userInfo != null) {
			
			if(userInfo.getBackground()!=null){
				// Both background and avatar are requested at the avatar dimensions from Setting.
				String uri = Utils.convertFileUrlById(userInfo.getBackground().get_id(), Setting.avatarWidth, Setting.avatarHeight);
				imageLoader.displayImage(uri, profileBgImg, MyApplication.options);
			}
			rl_userinfo.setVisibility(View.VISIBLE);
			uNameTv.setText(userInfo.getName());
			if(userInfo.getAvatar()!=null){
				String uri = Utils.convertFileUrlById(userInfo.getAvatar().get_id(), Setting.avatarWidth, Setting.avatarHeight);
				imageLoader.displayImage(uri, header_iv, MyApplication.options);
			}
			rl_update_pwd.setVisibility(View.VISIBLE);
			logout_ll.setVisibility(View.VISIBLE);
		}else{
			rl_userinfo.setVisibility(View.GONE);
			logout_ll.setVisibility(View.GONE);
			rl_update_pwd.setVisibility(View.GONE);
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	/**
	 * 退出登陆
	 */
	private void loginout(){
		AsyncHttpClient httpClient = new AsyncHttpClient();
		String url = WebAPI.LOGOUT_URL;

		// The cookie store persists cookies through the context, so session cookies from earlier
		// requests go out with this one.
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);  
        httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");  
        newCookie.setVersion(1);  
        newCookie.setDomain(WebAPI.DOMAIN);  
        newCookie.setPath("/");  
        myCookieStore.addCookie(newCookie); 

		httpClient.get(url, new AsyncHttpResponseHandler(){
			
			@Override
			public void onSuccess(String content) {
				ResponseInfo response = JsonTools.fromJson(content, ResponseInfo.class);
				// Code 0 means success; any other code shows the server's text message instead.
				if(response.getCode()==0){
					// Clears WebView cookies first, then local preferences, opens the intro screen
					// and closes the stacked activities through ExitUtil, and finally empties both
					// image caches.
					removeCookie(context);
					try {
						Toast.makeText(context, "退出成功！", Toast.LENGTH_LONG).show();
						dataUtils.clearSharePre();
						startActivity(new Intent(context, IntroducetionActivity.class));
						ExitUtil.getInstance().exit();
						imageLoader.clearDiscCache();
						imageLoader.clearMemoryCache();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					Toast.makeText(context, response.getText(), Toast.LENGTH_LONG).show();
				}
				super.onSuccess(content);
			}
		});
	
	}

	/**
	 * 清除cookie
	 * @param context
	 */
	private void removeCookie(Context context) {
		// createInstance must run before getInstance; sync then pushes the cleared cookie state to
		// storage.
		CookieSyncManager.createInstance(context);  
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();  
	}
	
	@Override
	public void doGetThumb(final ThumbBean thumBean) {
		this.thumBean = thumBean;
		final Bitmap bitmap =thumBean.getBitmap(); 
		// The upload starts before the local preview is set.
		changeUserBackground();
		// Posted to the UI thread so the preview is safe to set whichever thread delivers the
		// thumbnail.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					profileBgImg.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	
	/**
	 * 
	 * 描述:更换背景
	 * 
	 * void
	 */
	private void changeUserBackground() {
		String url = WebAPI.DOMAIN + "/user/background";

		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);  
        httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");  
        newCookie.setVersion(1);  
        newCookie.setDomain(WebAPI.DOMAIN);  
        newCookie.setPath("/");  
        myCookieStore.addCookie(newCookie); 

		RequestParams params = new RequestParams();

		// Returns without posting when there is no thumbnail or its path is empty.
		if(thumBean==null||thumBean.getImage_path().equals("")) return;
		File picFile = new File(thumBean.getImage_path());
		try {
			params.put("background", picFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Shown before the post and dismissed in both onSuccess and onFailure, so the dialog never
		// outlives the request.
		handler.sendEmptyMessage(SHOWPRODIALOG);
		httpClient.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				
				ResponseInfo<PhotoData> response = JsonTools.gson.fromJson(content,
						new TypeToken<ResponseInfo<PhotoData>>() {
						}.getType());

				// Server code 0 means the background was saved; otherwise its message is shown.
				if (response.getCode() != 0) {
					Toast.makeText(context, response.getText(), Toast.LENGTH_LONG).show();
				}
				super.onSuccess(content);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				handler.sendEmptyMessage(REMOVEPRODIALOG);
				super.onFailure(error, content);
			}
		});
	}
	/**
	 * Posts the given push token to the server's token endpoint; the response is only printed.
	 */
	private void updateToken(String token){
		String url = WebAPI.DOMAIN + "/token";

		AsyncHttpClient httpClient = new AsyncHttpClient();
		PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
		httpClient.setCookieStore(myCookieStore);  
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");  
        newCookie.setVersion(1);  
        newCookie.setDomain(WebAPI.DOMAIN);  
        newCookie.setPath("/");  
        myCookieStore.addCookie(newCookie); 

		RequestParams params = new RequestParams();

		params.put("token", token);
		
		httpClient.post(url, params, new AsyncHttpResponseHandler() {


			@Override
			public void onSuccess(String content) {
				
				System.out.println(content);
				super.onSuccess(content);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				System.out.println(content);
				super.onFailure(error, content);
			}
		});
	}
}
