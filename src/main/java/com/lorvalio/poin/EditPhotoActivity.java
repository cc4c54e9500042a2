/*
 * Edits an existing photo's description, name, image and tagged class members, then posts the
 * changes to the server. onCreate reads the PhotoData extra, shows its text and image, and starts
 * a chain of requests: album, then the album's class members, then the faces already tagged in the
 * photo. The states map shared between those callbacks marks each list position as checked;
 * position 0 is a "whole class" pseudo-entry. On confirm, editPhoto posts name, text, an optional
 * new image file and the checked member ids, and returns the updated PhotoData as the activity
 * result.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.adapter.ChoiceBabyListAdapter;
import com.lorvalio.poin.model.AlbumData;
import com.lorvalio.poin.model.FaceMemberData;
import com.lorvalio.poin.model.MemberData;
import com.lorvalio.poin.model.PhotoData;
import com.lorvalio.poin.model.ResponseInfo;
import com.lorvalio.poin.model.ThumbBean;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorvalio.poin.utils.CheckNetwork;
import com.lorvalio.poin.utils.ImageLoadUtils;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.Setting;
import com.lorvalio.poin.utils.Utils;
import com.lorvalio.poin.utils.WebAPI;
import com.lorvalio.poin.view.PhotoPopWin;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 *
 *编辑照片
 *
 */
public class EditPhotoActivity extends OpeartCropperPhotoActivity implements View.OnClickListener {
	private Context context = this;
	private EditText photoTextET;
	private EditText photoNameET;
	private ImageView photoImg;
	/**
	 * User ids of the checked members, rebuilt on each submit and sent as the "faces" parameter.
	 */
	public ArrayList<String> fases;
	/**
	 * Member list behind the adapter; after loading, index 0 holds the inserted "whole class"
	 * entry, so member positions start at 1.
	 */
	private  ArrayList<MemberData> datas;
	private ArrayList<FaceMemberData> faceMembers;
	public CheckNetwork online = null;
	/**
	 * Set by doGetThumb when a new picture is chosen; while null, editPhoto sends no file.
	 */
	private ThumbBean thumBean;
	private PhotoPopWin popWin;
	public AsyncHttpClient  httpClient = null;
	private ListView babyLV;
	private ChoiceBabyListAdapter adapter;
	private View headerView;
	private View choiceBabyLin;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	private int requestCode= 0;
	/**
	 * Members and faces are requested as one page of at most limit=100 entries starting at
	 * offset=0; nothing here changes either value.
	 */
	private int limit = 100;
	private int offset = 0;
	private PhotoData photo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.upload_photo_layout);
		online = new CheckNetwork(this);
		httpClient =  new AsyncHttpClient();
		initViews();
		fases = new ArrayList<String>();
		datas = new ArrayList<MemberData>();
		adapter = new ChoiceBabyListAdapter(context, datas);
		babyLV.setAdapter(adapter);
		popWin = new PhotoPopWin(photoImg, this);
		Bundle extra = getIntent().getExtras();
		// The photo extra is read without a null check, and getAlbum dereferences its album right
		// away.
		photo = (PhotoData) extra.get("photo");
		// Starts the album → members → faces request chain that fills the selection list.
		getAlbum(photo.getAlbum());
		// Posted to the handler so the fields are filled on the main thread after onCreate
		// returns; a placeholder is shown until the loader delivers the bitmap.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				if(photo != null){
					photoTextET.setText(photo.getText());
					if(photo.getFile() != null){
						String photoUri = Utils.convertFileUrlById(photo.getFile().get_id(), Setting.picWidth, Setting.picHeight);
						photoImg.setImageResource(R.drawable.ic_photo_default);
						ImageLoadUtils.getInstance(context).loadBitmaps(photoImg, photoUri);
					}
				}
			}
		});
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Checked flag per list position, shared by getMember and getPhotoFaceMember and passed to the
	 * adapter on each refresh; key 0 is the whole-class row.
	 */
	HashMap<Integer, Boolean> states= new HashMap<Integer, Boolean>();
	private void initViews() {
		headerView = LayoutInflater.from(context).inflate(R.layout.upload_photo_header_layout, null);
		choiceBabyLin = headerView.findViewById(R.id.choiceBabyLin);
		photoTextET = (EditText) headerView.findViewById(R.id.photoTextET);
		photoNameET = (EditText) headerView.findViewById(R.id.photoNameET);
		photoImg = (ImageView) headerView.findViewById(R.id.photoImg);
		babyLV  = (ListView) findViewById(R.id.babyLV);
		// The header holds the photo, text fields and member-choice area, so it scrolls together
		// with the member rows.
		babyLV.addHeaderView(headerView);
		photoImg.setOnClickListener(this);
		Button uploadBtn = (Button) findViewById(R.id.right_button);
		uploadBtn.setOnClickListener(this);
		uploadBtn.setVisibility(View.VISIBLE);
		uploadBtn.setText("确认");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_button:
			// Submits only when CheckNetwork reports a connection; otherwise a toast is shown and
			// nothing is sent.
			if(online.online()) {
				editPhoto();
			}else {
				Toast.makeText(context, getResources().getString(R.string.network_hint_str), 1000).show();
			}
			break;
		case R.id.photoImg:
			// Opens the picture-choice popup once; a second tap while it is showing does nothing.
			if (!popWin.isShowing()) {
				popWin.showAtBottom();
			}
			break;
		default:
			break;
		}
	}
	
	
	
	private void editPhoto(){
		String text = photoTextET.getText().toString().trim();
		
		// An empty or whitespace-only description blocks the submit; the name may be empty.
		if(TextUtils.isEmpty(text)){
			Toast.makeText(context, "照片描述不能为空！", Toast.LENGTH_LONG).show();
		}else {
			handler.sendEmptyMessage(SHOWPRODIALOG);
			String url = WebAPI.DOMAIN + "/photo/"+photo.get_id();
			// Each request installs a fresh persistent cookie store on the client and adds a fixed
			// cookie scoped to WebAPI.DOMAIN with path "/".
			PersistentCookieStore myCookieStore = new PersistentCookieStore(this);  
			httpClient.setCookieStore(myCookieStore);  
			BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");  
			newCookie.setVersion(1);  
			newCookie.setDomain(WebAPI.DOMAIN);  
			newCookie.setPath("/");  
			myCookieStore.addCookie(newCookie);
			RequestParams params = new RequestParams();
			params.put("name", photoNameET.getText().toString().trim());
			params.put("text", text);
			// Attaches the image only for a non-empty path; if the file is missing, the exception
			// is printed and the edit is sent without it.
			if (thumBean != null && !thumBean.getImage_path().equals("")) {
				File picFile = new File(thumBean.getImage_path());
				try {
					params.put("file", picFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Skips key 0 and sends the user id of each other checked position. Example: states
			// {0:true, 1:true, 2:false} gives faces = [id of datas[1]]. Entries without a user add
			// nothing.
			if(adapter != null && !adapter.states.isEmpty()){
				fases.clear();
				Iterator<Map.Entry<Integer, Boolean>> iter = adapter.states.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Integer, Boolean> entry = iter.next();
					int key = entry.getKey();
					if(key==0){
						continue;
					}
					boolean val = entry.getValue();
					if(val){
						if(datas.get(key).getUser() != null){
							fases.add(datas.get(key).getUser().get_id());
						}
					}
				}
				params.put("faces", fases);
			}
			
			httpClient.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					handler.sendEmptyMessage(REMOVEPRODIALOG);
					// Code 0 marks success: the app-wide changed flag is set, the returned
					// PhotoData goes back as RESULT_OK data, and the activity closes.
					ResponseInfo<PhotoData> response = JsonTools.gson.fromJson(content, new TypeToken<ResponseInfo<PhotoData>>() {}.getType());
					if(response.getCode()== 0){
						MyApplication.isPhotoChanged = true;
						Toast.makeText(context, "编辑成功", Toast.LENGTH_LONG).show();
						Intent data = new Intent();
						data.putExtra("data", response.getData());
						setResult(RESULT_OK, data); 
						finish();
					}else {
						Toast.makeText(context, response.getText(), Toast.LENGTH_LONG).show();
					}
					super.onSuccess(content);
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					// A failed request only removes the progress dialog; no message is shown.
					handler.sendEmptyMessage(REMOVEPRODIALOG);
					super.onFailure(error, content);
				}
			});
		}
	}
	public static final int REMOVEPRODIALOG = 11110;
	public static final int SHOWPRODIALOG = 11111;
	public ProgressDialog progressDialog = null;
	/**
	 * Shows and dismisses the cancelable progress dialog on the main thread; a dismiss before any
	 * show throws on the null dialog, and that exception is caught and printed.
	 */
	Handler handler = new Handler() {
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
				progressDialog = ProgressDialog.show(context, null, "上传中，请稍候...", false, true);
				break;
			}

			super.handleMessage(msg);
		}
	};
	
	private void getAlbum(AlbumData data){
		
		String url = WebAPI.DOMAIN + "/album/"+data.get_id();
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
        		// Only a code-0 response continues the chain; other codes and failures stop it
        		// silently.
        		ResponseInfo<AlbumData> response = JsonTools.gson.fromJson(content, new TypeToken<ResponseInfo<AlbumData>>() {}.getType());
        		if(response.getCode() == 0){
					getMember(response.getData());
        		}
        		super.onSuccess(content);
        	}
        	
        });
    }
	
	private void getMember(AlbumData albumData){
		// Needs the album's class (banji); without it, no member list is loaded.
		if(albumData != null && albumData.getBanji()!= null){
			String url = WebAPI.DOMAIN + "/member/banji/"+albumData.getBanji().get_id()+"/student?limit="+limit+"&offset="+offset;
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
	        		ResponseInfo<ArrayList<MemberData>> res = JsonTools.gson.fromJson(content, new TypeToken<ResponseInfo<ArrayList<MemberData>>>(){}.getType());
					if(res.getCode()!=0){
						Toast.makeText(context, res.getText(), Toast.LENGTH_LONG).show();
					}else{
						
						datas = res.getData();
						if(!datas.isEmpty()){
							// The face request is sent before the whole-class entry is inserted at
							// index 0, but its result is applied later on the main thread, where
							// positions already include that entry.
							getPhotoFaceMember(photo);
							datas.add(0, new MemberData("全班同学", "全班同学"));
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									// Resets every position to unchecked, then shows the list; the
									// face result may later overwrite these flags.
									if(!datas.isEmpty()){
										choiceBabyLin.setVisibility(View.VISIBLE);
									}else {
										choiceBabyLin.setVisibility(View.GONE);
									}
									for(int i=0; i<datas.size(); i++){
										states.put(i, false);
									}
									adapter.refresh(datas, states);
								}
							});
							
						}
					}
	        		super.onSuccess(content);
	        	}
	        	
	        	@Override
	        	public void onFailure(Throwable error, String content) {
	        		super.onFailure(error, content);
	        	}
	        });
        }
	}
	
	private void getPhotoFaceMember(PhotoData photoData){
		
		if(photoData != null){
			String url = WebAPI.DOMAIN + "/face/photo/"+photoData.get_id()+"?limit="+limit+"&offset="+offset;
			PersistentCookieStore myCookieStore = new PersistentCookieStore(context);  
			// This request uses the static httpClient of PhotoDetailActivity rather than this
			// activity's client.
			PhotoDetailActivity.httpClient.setCookieStore(myCookieStore);  
			BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");  
			newCookie.setVersion(1);  
			newCookie.setDomain(WebAPI.DOMAIN);  
			newCookie.setPath("/");  
			myCookieStore.addCookie(newCookie);
			PhotoDetailActivity.httpClient.get(url, new AsyncHttpResponseHandler(){
	        	
	        	@Override
	        	public void onSuccess(String content) {
	        		final ResponseInfo<ArrayList<FaceMemberData>> res = JsonTools.gson.fromJson(content, new TypeToken<ResponseInfo<ArrayList<FaceMemberData>>>(){}.getType());
					if(res.getCode()==0){
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								
								final ArrayList<FaceMemberData> members = new ArrayList<FaceMemberData>(); 
								members.addAll(res.getData());
								if(!members.isEmpty()){
									
									// mark every member that appears among the photo's faces
									for(int i=0; i<datas.size(); i++){
										states.put(i, false);
										for (FaceMemberData facem : members) {
											if(datas.get(i).getUser() !=null && facem.getUser() != null && 
													datas.get(i).getUser().get_id().equals(facem.getUser().get_id())){
												states.put(i, true);
											}
										}
									}
									// Position 0 ends up true only when every other position is
									// checked. Example: flags {1:true, 2:false, 3:true} give key 0
									// false; with all three true, key 0 becomes true.
									Iterator<Map.Entry<Integer, Boolean>> iter = states.entrySet().iterator();
									boolean isAllChecked = true;
									while (iter.hasNext()) {
										Map.Entry<Integer, Boolean> entry = iter.next();
										int key = entry.getKey();
										if(key==0){
											continue;
										}
										boolean val = entry.getValue();
										if(!val){
											isAllChecked = false;
											break;
										}
									}
									states.put(0, isAllChecked);
									
									
									
									// The refresh is posted again, so the adapter updates on a
									// later pass of the main thread after the map is complete.
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											adapter.refresh(datas, states);
										}
									});
									
								}
							}
						});
								
					}
	        		super.onSuccess(content);
	        	}
	        	
	        	@Override
	        	public void onFailure(Throwable error, String content) {
	        		super.onFailure(error, content);
	        	}
	        });
		}
    }

	@Override
	public void doGetThumb(ThumbBean thumBean) {
		this.thumBean = thumBean;
		final Bitmap bitmap = thumBean.getBitmap();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					photoImg.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}
}
