/*
 * Screen for adding a photo to an album: the user picks an image through a bottom popup, types a
 * name and a required description, and may tick classmates from a list before pressing the title
 * bar button to post everything to the server. onCreate reads the album from the launching intent,
 * wires the views and starts getMember, which fills the classmate list with a "whole class" row in
 * front. The image arrives later through doGetThumb, which stores the ThumbBean that uploadPhoto
 * needs. uploadPhoto then reads the adapter's tick states to build the face list and finishes the
 * screen with the created photo on success.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.adapter.ChoiceBabyListAdapter;
import com.lorvalio.poin.model.AlbumData;
import com.lorvalio.poin.model.MemberData;
import com.lorvalio.poin.model.PhotoData;
import com.lorvalio.poin.model.ResponseInfo;
import com.lorvalio.poin.model.ThumbBean;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorvalio.poin.utils.CheckNetwork;
import com.lorvalio.poin.utils.JsonTools;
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

public class UploadPhotoActivity extends OpeartCropperPhotoActivity
		implements View.OnClickListener {

	private TextView choiceBaby;

	private ListView babyLV;

	/**
	 * Queried before each upload so that an offline user gets the network hint instead of a
	 * request.
	 */
	public CheckNetwork online = null;

	/**
	 * One client shared by the member lookup and the upload; each request installs a fresh
	 * persistent cookie store on it first.
	 */
	public AsyncHttpClient httpClient = null;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Reused buffer of user ids sent as "faces"; cleared at the start of each upload so repeated
	 * presses do not pile up ids.
	 */
	public ArrayList<String> fases;
	private ChoiceBabyListAdapter adapter;
	/**
	 * Classmate rows shown by the adapter; after getMember succeeds, index 0 is the "whole class"
	 * row and the ticked-state keys in the adapter are indexes into this list.
	 */
	private ArrayList<MemberData> datas;
	private EditText photoTextET;
	private EditText photoNameET;
	private View headerView;
	private ImageView photoImg;
	/**
	 * Set by doGetThumb; while it is null or has an empty path, uploadPhoto refuses to send.
	 */
	private ThumbBean thumBean;
	private PhotoPopWin popWin;
	private View choiceBabyLin;
	private int requestCode = 0;
	private AlbumData albumData;
	private int limit = 100;// 某页个数
	private int offset = 0; // 页码

	public static final int REMOVEPRODIALOG = 11110; // 去除加载框
	public static final int SHOWPRODIALOG = 11111; // 显示加载框
	public ProgressDialog progressDialog = null; // 加载框

	/**
	 * Shows and hides the blocking progress dialog on the main thread; the upload callbacks send
	 * it messages instead of touching the dialog directly.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REMOVEPRODIALOG:
				// If no dialog has been shown yet, progressDialog is null and the resulting
				// exception is caught and printed, so a stray REMOVEPRODIALOG is harmless.
				try {
					progressDialog.dismiss(); // 消去加载框
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case SHOWPRODIALOG:
				// The dialog can be cancelled with the back key (the last argument), which hides
				// it without stopping the request.
				progressDialog = ProgressDialog.show(context, null, "上传中，请稍候...",
						false, true);
				break;
			}

			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and views are set up before super.onCreate, and the popup is built only after
		// initViews because it is anchored to photoImg.
		setContentView(R.layout.upload_photo_layout);
		online = new CheckNetwork(this);
		httpClient = new AsyncHttpClient();// 初始化异步网络请求类
		initViews();
		fases = new ArrayList<String>();
		datas = new ArrayList<MemberData>();
		adapter = new ChoiceBabyListAdapter(context, datas);
		babyLV.setAdapter(adapter);
        // The caller must supply an "album" extra; without any extras getExtras() returns null and
        // this line throws.
        albumData=(AlbumData) getIntent().getExtras().get("album");
		popWin = new PhotoPopWin(photoImg, this);
		super.onCreate(savedInstanceState);
		this.setTitle("添加照片");
		getMember(albumData);
		// Opens the photo picker popup automatically 300 ms after creation; any exception while
		// showing it is printed and ignored.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (!popWin.isShowing()) {
						popWin.showAtBottom();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 300);
        
		
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void initViews() {
		// The header is inflated without a parent and added as a list header, so the list's first
		// row position belongs to the header, not to datas.
		headerView = LayoutInflater.from(context).inflate(
				R.layout.upload_photo_header_layout, null);
		choiceBabyLin = headerView.findViewById(R.id.choiceBabyLin);
		photoTextET = (EditText) headerView.findViewById(R.id.photoTextET);
		photoNameET = (EditText) headerView.findViewById(R.id.photoNameET);
		photoImg = (ImageView) headerView.findViewById(R.id.photoImg);
		choiceBaby = (TextView) findViewById(R.id.choiceBaby);
		babyLV = (ListView) findViewById(R.id.babyLV);
		babyLV.addHeaderView(headerView);
		choiceBaby.setOnClickListener(this);
		photoImg.setOnClickListener(this);
		Button uploadBtn = (Button) findViewById(R.id.right_button);
		uploadBtn.setOnClickListener(this);
		uploadBtn.setVisibility(View.VISIBLE);
		uploadBtn.setText("完成");

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/**
		 * 上传照片和选择的宝宝信息到服务
		 */
		case R.id.right_button:
			if (online.online()) {
				uploadPhoto();
			} else {
				Toast.makeText(context,
						getResources().getString(R.string.network_hint_str),
						1000).show();
			}
			break;
		/**
		 * 选择照片
		 */
		case R.id.photoImg:
			if (!popWin.isShowing()) {
				popWin.showAtBottom();
			}
			break;

		/**
		 * 选择宝宝
		 */
		case R.id.choiceBaby:
			// Passes the current classmate list to the picker screen with request code 12.
			startActivityForResult(new Intent(context, CheckBabyActivity.class).putExtra("datas", datas),12);
			break;
		}
	}

	/**
	 * 上传照片
	 */
	@SuppressWarnings("unused")
	private void uploadPhoto() {
		// The description is trimmed, so text made only of spaces counts as empty and blocks the
		// upload.
		String photoText = photoTextET.getText().toString().trim();
		String uri = WebAPI.DOMAIN + "/photo";
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare",
				"awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		File picFile = null;
		RequestParams params = new RequestParams();
		// The upload runs only when an image with a non-empty path has been chosen; otherwise the
		// else branch asks the user to pick a photo.
		if (null != thumBean && !thumBean.getImage_path().toString().equals("")) {
			picFile = new File(thumBean.getImage_path());
			try {
				// If the file no longer exists, the exception is printed and the request goes on
				// without a "file" part.
				params.put("file", picFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}

			if (TextUtils.isEmpty(photoText)) {

				Toast.makeText(context, "照片描述不能为空！", Toast.LENGTH_LONG).show();
			} else {
				params.put("album", albumData.get_id());
				params.put("name", photoNameET.getText().toString().trim());
				params.put("text", photoText);
				params.put("date", "");
				// Only ticked rows become faces. For example, with datas [whole class, A, B] and
				// states {0:true, 1:false, 2:true}, only B's user id is added; A is skipped, and
				// so is any member with no user. The ids follow the HashMap's iteration order, not
				// the row order.
				if (adapter != null && !adapter.states.isEmpty()) {
					fases.clear();
					Iterator<Map.Entry<Integer, Boolean>> iter = adapter.states
							.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<Integer, Boolean> entry = iter.next();
						int key = entry.getKey();
						// Key 0 is the "whole class" row that getMember inserts, which has no user
						// to send.
						if (key == 0) {
							continue;
						}
						boolean val = entry.getValue();
						if (val && datas.get(key).getUser() != null) {
							fases.add(datas.get(key).getUser().get_id());
						}
					}
					params.put("faces", fases);
				}

				// The dialog is shown before the post so that it covers the whole request; both
				// callbacks dismiss it.
				handler.sendEmptyMessage(SHOWPRODIALOG);
				httpClient.post(uri, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						handler.sendEmptyMessage(REMOVEPRODIALOG);
						ResponseInfo<PhotoData> response = JsonTools.gson.fromJson(content,
								  new TypeToken<ResponseInfo<PhotoData>>() {
								  }.getType());
						// A code of 0 means success: the parsed PhotoData is returned to the
						// caller under "data" with RESULT_OK and the screen closes. Any other code
						// shows the server's text and keeps the screen open for another try.
						if(response.getCode()==0)
						{
							Toast.makeText(context, "照片上传成功", Toast.LENGTH_LONG).show();
							Intent data=new Intent();
							data.putExtra("data", response.getData());
							setResult(RESULT_OK,data);
							finish();
						}
						else
						{
							Toast.makeText(context,response.getText(), Toast.LENGTH_LONG).show();
						}
						super.onSuccess(content);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// On a transport failure, the dialog is only dismissed and nothing is
						// shown to the user.
						handler.sendEmptyMessage(REMOVEPRODIALOG);
						super.onFailure(error, content);
					}
				});
			}
		} else {
			Toast.makeText(context, "请选照片！", Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * 得到班级成员
	 */
	private void getMember(AlbumData albumData) {
		// Without an album or its class, no lookup is made and the classmate section stays as the
		// layout declares it.
		if(albumData==null || albumData.getBanji()==null){
			return;
		}
		// Asks for one page only. For example, a class id of 7 gives
		// /member/banji/7/student?limit=100&offset=0, so at most 100 students are loaded.
		String url = WebAPI.DOMAIN + "/member/banji/"+albumData.getBanji().get_id()+"/student" + "?limit="
				+ limit + "&offset=" + offset;
		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare",
				"awesome");
		newCookie.setVersion(1);
		newCookie.setDomain(WebAPI.DOMAIN);
		newCookie.setPath("/");
		myCookieStore.addCookie(newCookie);
		httpClient.get(url, new AsyncHttpResponseHandler() {
			@SuppressWarnings("serial")
			@Override
			public void onSuccess(String content) {
				ResponseInfo<ArrayList<MemberData>> res = JsonTools.gson
						.fromJson(
								content,
								new TypeToken<ResponseInfo<ArrayList<MemberData>>>() {
								}.getType());
				if (res.getCode() == 0) {
					datas = res.getData();
					// An empty result leaves the list and its states untouched; no "whole class"
					// row is added.
					if(!datas.isEmpty()){
						datas.add(0, new MemberData("全班同学", "全班同学"));
						handler.post(new Runnable() {
							public void run() {
								if(!datas.isEmpty()){
									choiceBabyLin.setVisibility(View.VISIBLE);
								}else{
									choiceBabyLin.setVisibility(View.GONE);
								}
								// Builds one unticked entry per row, including index 0, so the
								// states keys line up with datas indexes when uploadPhoto reads
								// them.
								HashMap<Integer, Boolean> states = new HashMap<>();
								for (int i = 0; i <datas.size(); i++) {
									states.put(i, false);
								}
								adapter.refresh(datas, states);
							}
						});
					}
				} else {
					// A non-zero code shows the server's text, and the previous list stays as it
					// was.
					Toast.makeText(context, res.getText(), Toast.LENGTH_LONG).show();
				}
				super.onSuccess(content);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
		});
	}

	@Override
	public void doGetThumb(ThumbBean thumBean) {
		this.thumBean = thumBean;
		final Bitmap bitmap = thumBean.getBitmap();
		runOnUiThread(new Runnable() {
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
