/*
 * Shows the user's profile page, using the user record stored on the device. When online the
 * record is refreshed from the server, and when offline it is drawn as stored; either way, two
 * more requests fetch up to two child profiles and the user's albums for the grid. Each request
 * attaches a persistent cookie store to the shared httpClient and parses a ResponseInfo envelope
 * with Gson. On code 0 it updates views through the UI-thread handler; on any other code it shows
 * the server text in a toast. onResume re-fetches the profile when the application-wide change
 * flag is set.
 */
package com.lorvalio.poin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.lorvalio.poin.model.AlbumData;
import com.lorvalio.poin.model.ResponseInfo;
import com.lorvalio.poin.model.UserInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.lorvalio.poin.utils.ImageLoadUtils;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.utils.WebAPI;
import com.lorvalio.poin.view.CircleImageView;
import com.lorvalio.poin.view.MoreOperatePopWin;
import com.lorvalio.poin.view.MyGridView;

import java.util.ArrayList;

import org.apache.http.impl.cookie.BasicClientCookie;

public class PersonalHomePageActivity extends BaseActivity implements View.OnClickListener{
	private MyGridView myGalleryGV;
	private MyGridView myFollowGV;
	private MyFollowGalleryListAdapter followAdapter;
	private MyFollowGalleryListAdapter adapter;
	private ArrayList<AlbumData> followPics;
	private ArrayList<AlbumData> albumDatas;
	private MoreOperatePopWin popWin;
	private ImageView profileBgImg;
	private CircleImageView avatarImg,childAvtarImg1,childAvtarImg2;
	private TextView picCountTv,replyCountTv,uNameTv,likeCountTv,childNameTv1,childNameTv2;
	private Button changeProfileBtn;
	public TextView headerTv;
	public Button leftBtn, rightBtn;
	private UserInfo user = null;
	/**
	 * Page size and start index for the album request; offset stays 0 here, so only the first 50
	 * albums are asked for.
	 */
	private int limit = 50;
	private int offset = 0;
	private RelativeLayout rel_childAvatar1,rel_childAvatar2;
	private ArrayList<UserInfo> childs;
	private ScrollView myScrollView;
	/**
	 * Created during field initialisation on the main thread, so runnables posted to it run on the
	 * UI thread; the network callbacks rely on this to touch views.
	 */
	Handler handler = new Handler();
	private RelativeLayout headerRel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The content view must be set before initUI, because findViewById only finds views in the
		// layout already set.
		super.setContentView(R.layout.personal_homepage_layout);
		initUI();
		super.onCreate(savedInstanceState);		
		try {
			// If getDeviceData throws, user stays null and onCreate returns right after giving the
			// gallery grid its empty adapter.
			user = dataUtils.getDeviceData();
			if (user != null && user.getBackground() != null) {
	    		// The background is requested at the fixed home-page size from Setting, not at the
	    		// image's own size.
	    		String uri = Utils.convertFileUrlById(user.getBackground().get_id(), Setting.hopageWidth, Setting.hopageHeight);
				ImageLoadUtils.getInstance(context).loadBitmaps(profileBgImg, uri);
	    	} else {
	    		// Used both when no user is stored and when the user has no background.
	    		profileBgImg.setImageResource(R.drawable.temo_user_bg);
	    	}
		} catch (Exception e) {
			e.printStackTrace();
		}
		childs = new ArrayList<UserInfo>();
		albumDatas = new ArrayList<AlbumData>();
		// The adapter is bound to the empty list before the early return, so the grid always has
		// one; getAlbums later hands it the fetched list through refresh.
		adapter = new MyFollowGalleryListAdapter(context, myGalleryGV, albumDatas);
		myGalleryGV.setAdapter(adapter);
		// Every request URL needs the user id, so nothing more can be loaded without a stored
		// user.
		if(user == null){
			return;
		}
		// Online, the server copy is drawn by setData from getUserInfo's callback; offline, the
		// stored copy is drawn at once. The child and album requests are sent in both cases.
		if(online.online()){
			getUserInfo(user);
		}else {
			setData(user);
		}
		getChidInfo(user);
		getAlbums(user);
	}
	@Override
	protected void onResume() {
		// Clearing the flag before re-fetching means later resumes skip the request until another
		// change sets it again.
		if(MyApplication.isBgOrAvatarChanged && user != null){
			MyApplication.isBgOrAvatarChanged = false;
			// re refresh user info
			getUserInfo(user);
		}
		super.onResume();
	}
	
	/**
	 * A null user leaves every view unchanged, and a missing count object leaves the three
	 * counters as they were.
	 */
	private void setData(UserInfo user){
		if(user!=null){
			// background
			if(user.getBackground()!=null){
				String uri = Utils.convertFileUrlById(user.getBackground().get_id(), Setting.hopageWidth, Setting.hopageHeight);
				ImageLoadUtils.getInstance(context).loadBitmaps(profileBgImg, uri);
			}else {
				profileBgImg.setImageResource(R.drawable.temo_user_bg);
			}
			
			uNameTv.setText(user.getName());
			if(user.getAvatar() != null) {
				int avatarWidth;
		    	int avatarHeight;
		    	// Half the stored avatar size is requested when both sides are known, e.g. 400x300
		    	// gives 200x150; if either side is 0 the default avatar size from Setting is used.
		    	if(user.getAvatar().getWidth() != 0&& user.getAvatar().getHeight() != 0) {
		        	avatarWidth = user.getAvatar().getWidth()/2 ;
		        	avatarHeight = user.getAvatar().getHeight()/2 ;
		        } else {
		        	avatarWidth = Setting.avatarWidth;
		        	avatarHeight = Setting.avatarHeight;
		        }
		    	String uri = Utils.convertFileUrlById(user.getAvatar().get_id(), avatarWidth, avatarHeight);
				imageLoader.displayImage(uri, avatarImg,MyApplication.options);
			}
			if(user.getCount()!=null){
				// Each count is shown with its unit text appended after a space.
				picCountTv.setText(String.valueOf(user.getCount().getPhotos())+" 页照片");
				replyCountTv.setText(String.valueOf(user.getCount().getComments())+" 个回复");
				likeCountTv.setText(String.valueOf(user.getCount().getLikes())+" 个赞");
			}
		}
	}
	private void initUI(){
		myGalleryGV = (MyGridView) findViewById(R.id.myGalleryGV);
		myFollowGV = (MyGridView) findViewById(R.id.followGalleryGV);
		headerTv = (TextView) findViewById(R.id.header_name);
		headerTv.setText("个人主页");
		uNameTv = (TextView) findViewById(R.id.uNameTv);
		childNameTv1 = (TextView) findViewById(R.id.childNameTv1);
		childNameTv2 = (TextView) findViewById(R.id.childNameTv2);
		avatarImg = (CircleImageView) findViewById(R.id.userAvatar);
		childAvtarImg1 = (CircleImageView) findViewById(R.id.childAvatar1);
		childAvtarImg2 = (CircleImageView) findViewById(R.id.childAvatar2);
		rel_childAvatar1 = (RelativeLayout) findViewById(R.id.rel_childAvatar1);
		rel_childAvatar2 = (RelativeLayout) findViewById(R.id.rel_childAvatar2);
		profileBgImg = (ImageView) findViewById(R.id.profileBgImg);
		
		changeProfileBtn = (Button) findViewById(R.id.changeProfileBtn);
		changeProfileBtn.setOnClickListener(this);
		picCountTv = (TextView) findViewById(R.id.picCountTv);
		replyCountTv = (TextView) findViewById(R.id.replyCountTv);
		likeCountTv = (TextView) findViewById(R.id.likeCountTv);
		headerRel = (RelativeLayout) findViewById(R.id.headerRel);
		myScrollView = (ScrollView) findViewById(R.id.myScrollView);
		// Posting defers the scroll to the top until a later turn of the main loop, after onCreate
		// has returned, instead of while the views are still being set up.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				 myScrollView.scrollTo(0, 0);  
			}
		});
		
		
		
		myGalleryGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes albumDatas, which is the same list that getAlbums passes to
				// adapter.refresh.
				AlbumData data = albumDatas.get(position);
				// An album with a user opens the personal detail screen, otherwise one with a
				// class opens the class screen; with neither, the tap does nothing.
				if(data.getUser()!=null){
					startActivity(new Intent(context, GalleryDetailActivity.class).putExtra("album", data));
				}else if(data.getBanji()!=null){
					startActivity(new Intent(context, GalleryClassDetailActivity.class).putExtra("album", data));
				}
				
			}
		});
		
		
		
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.changeProfileBtn:
			startActivity(new Intent(context, ChangeUserProfileActivity.class));
			break;
		default:
			break;
		}
	}
	/**
	 * Requests /user/<id>. On success it draws the record and replaces the stored device data, so
	 * the next onCreate starts from the fresh copy.
	 */
	private void getUserInfo(UserInfo user){
		String url = WebAPI.DOMAIN + "/user/"+ user.get_id();
		// A new cookie store is built from this activity and set on the shared client before each
		// request; getChidInfo and getAlbums repeat the same setup.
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
            	// The anonymous TypeToken subclass keeps the generic type, so Gson builds a
            	// ResponseInfo whose payload is a UserInfo.
            	final ResponseInfo<UserInfo> res = JsonTools.gson.fromJson(content, new TypeToken<ResponseInfo<UserInfo>>(){}.getType());
                if(res.getCode()==0){
                	// The view update is posted to handler so it runs on the UI thread. Meanwhile
                	// this worker thread clears the stored preferences and then saves the new
                	// record; a failure there is only printed.
                	new Thread(new Runnable() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									setData(res.getData());
								}
							});
							
							try {
								dataUtils.clearSharePre();
								dataUtils.saveDeviceData(res.getData());
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					}).start();
                 }else {
                	// A nonzero code shows the server's own message text and changes no views.
                	Toast.makeText(context, res.getText(), Toast.LENGTH_LONG).show();
                }
                super.onSuccess(content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Failures are only printed, so the page keeps whatever it already shows.
                System.out.println("launch_>" + content);
                super.onFailure(error, content);
            }
        });
	}
	/**
	 * Fetches /user/<id>/child and fills at most two child slots; any entries after the second are
	 * ignored.
	 */
	private void getChidInfo(UserInfo user){
		String url = WebAPI.DOMAIN + "/user/"+ user.get_id() +"/child";
		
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
            	final ResponseInfo<ArrayList<UserInfo>> res = JsonTools.gson.fromJson(content, new TypeToken<ResponseInfo<ArrayList<UserInfo>>>(){}.getType());
                if(res.getCode()==0){
                	// The field is replaced before the post, and the posted runnable reads the
                	// field rather than a local copy.
                	childs = res.getData();
                	handler.post(new Runnable() {
            			@Override
            			public void run() {
            				UserInfo u ;
            				// An empty list leaves both slots as they were; slot one becomes
            				// visible only when entry 0 is not null.
            				if(!childs.isEmpty()){
            					u= childs.get(0);
            					String uri ;
            					if(u!=null){
            						rel_childAvatar1.setVisibility(View.VISIBLE);
            						childNameTv1.setText(u.getName());
                            		if(u.getAvatar()!=null){
                            			int width ;
                                		int height;
                                		// Same half-size rule as the user's own avatar, with
                                		// Setting's defaults when either side is 0.
                                		if(u.getAvatar().getWidth() != 0 &&u.getAvatar().getHeight() != 0 ){
                                			width = u.getAvatar().getWidth()/2 ;
                                			height = u.getAvatar().getHeight()/2 ;
                                		}else {
                                			width = Setting.avatarWidth;
                                			height = Setting.avatarHeight;
                                		}
                                		uri = Utils.convertFileUrlById(u.getAvatar().get_id(), width,height);
                                		imageLoader.displayImage(uri, childAvtarImg1,MyApplication.options);
                            		}
                                    
            					}
            					
                            	
            				}
            				// The second slot needs at least two entries; e.g. a list of three
            				// fills the slots from entries 0 and 1 only.
            				if(childs.size()>1){
            					u= childs.get(1);
            					String uri ;
            					if(u!=null){
            						rel_childAvatar2.setVisibility(View.VISIBLE);
            						childNameTv2.setText(u.getName());
                            		if(u.getAvatar()!=null){
                            			int width ;
                                		int height;
                                		if(u.getAvatar().getWidth() != 0 &&u.getAvatar().getHeight() != 0 ){
                                			width = u.getAvatar().getWidth()/2 ;
                                			height = u.getAvatar().getHeight()/2 ;
                                		}else {
                                			width = Setting.avatarWidth;
                                			height = Setting.avatarHeight;
                                		}
                                		uri = Utils.convertFileUrlById(u.getAvatar().get_id(), width,height);
                                		rel_childAvatar2.setVisibility(View.VISIBLE);
                                		imageLoader.displayImage(uri, childAvtarImg2,MyApplication.options);
                            		}
                                    
            					}
            				}
            			}
            		});
                 }else {
                	Toast.makeText(context, res.getText(), Toast.LENGTH_LONG).show();
                	
                }
                super.onSuccess(content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                System.out.println("launch_>" + content);
                super.onFailure(error, content);
            }
        });
	}
	private void getAlbums(UserInfo user){
		// With the defaults this asks for /user/<id>/album?offset=0&limit=50.
		String url = WebAPI.DOMAIN + "/user/"+ user.get_id() + "/album?offset="+offset+"&limit="+limit;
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
            	final ResponseInfo<ArrayList<AlbumData>> response = JsonTools.gson.fromJson(content, new TypeToken<ResponseInfo<ArrayList<AlbumData>>>(){}.getType());
                if(response.getCode()==0){
                	// The field is replaced instead of filled in place, so the item click listener
                	// indexes the same list the adapter was given.
                	albumDatas = response.getData();
            		adapter.refresh(albumDatas);
                 }else {
                	Toast.makeText(context, response.getText(), Toast.LENGTH_LONG).show();
                }
                super.onSuccess(content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                System.out.println("launch_>" + content);
                super.onFailure(error, content);
            }
        });
	}
	@Override
	protected void onPause() {
		// Flushes the shared image loader's cache when leaving the screen; onDestroy cancels its
		// pending loads.
		ImageLoadUtils.getInstance(context).fluchCache();
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		ImageLoadUtils.getInstance(context).cancelAllTasks();
		super.onDestroy();
	}
}
