/*
 * Shows one announcement and lets the user step through a list of announcements passed in the
 * intent. onCreate takes the list from the "affiches" extra, shows the first entry at once, and
 * then getAffiche fetches the full record from the server. Each fetch shows a progress dialog
 * through handler messages, and a successful reply replaces afficheData, which initData then
 * redraws. The previous and next buttons move index within the list and fetch the entry at the new
 * position.
 */
package com.lorvalio.poin;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.lorvalio.poin.model.AfficheData;
import com.lorvalio.poin.model.ResponseInfo;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.lorvalio.poin.utils.DateUtils;
import com.lorvalio.poin.utils.JsonTools;
import com.lorvalio.poin.utils.WebAPI;

import java.util.ArrayList;

import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 公告详情
 */
public class AnnouncementDetailActivity extends BaseActivity {

	private AfficheData afficheData;
	private TextView title_tv;
	private TextView content_tv;
	private TextView time_tv;
	private Button lastBtn;
	private Button nextBtn;
	private ArrayList<AfficheData> affiches = null;
	/**
	 * This is the position in affiches of the entry on screen; the button handlers keep it between
	 * 0 and size - 1.
	 */
	private int index = 0;
	/**
	 * These are message codes for handler: one dismisses the progress dialog and the other shows
	 * it.
	 */
	public static final int REMOVEPRODIALOG = 11110;
	public static final int SHOWPRODIALOG = 11111;
	public ProgressDialog progressDialog = null;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case REMOVEPRODIALOG:
				// A dismiss message can arrive before any dialog was shown, so an exception from a
				// null dialog is caught here.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SHOWPRODIALOG:
				progressDialog = ProgressDialog.show(context, null, "加载中，请稍候...", false, true);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate runs before setContentView here, so BaseActivity finds no header views;
		// for that reason the back button is wired in setListener instead.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.announcement_detail_layout);
		affiches = new ArrayList<AfficheData>();
		// Any failure while reading the extra leaves afficheData null, and initData and getAffiche
		// then do nothing.
		try {
			affiches = (ArrayList<AfficheData>) getIntent().getExtras().get("affiches");
			afficheData = affiches.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		initUI();
		initData(afficheData);
		setListener();
		// 获取完整的affiche
		getAffiche(afficheData);
	}

	private void initUI() {
		((TextView) findViewById(R.id.header_name)).setText("公告");
		time_tv = (TextView) findViewById(R.id.time_tv);
		title_tv = (TextView) findViewById(R.id.title_tv);
		content_tv = (TextView) findViewById(R.id.content_tv);
		lastBtn = (Button) findViewById(R.id.lastBtn);
		nextBtn = (Button) findViewById(R.id.nextBtn);
	}

	private void initData(final AfficheData afficheData) {
		// Posting to handler makes the view updates run on the main thread, including when
		// initData is called from a network callback.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (afficheData != null) {
					title_tv.setText(afficheData.getTitle());
					content_tv.setText(afficheData.getContent());
					time_tv.setText(DateUtils.getDateString(afficheData.getCreated(), "MM月dd日 HH:mm"));
				}
			}
		});
	}

	private void setListener() {
		lastBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Example with three entries at index 0: index becomes -1, is reset to 0, and the
				// "none left" toast shows; inside the range, the entry at the new index is fetched
				// instead.
				index--;
				if (index < 0 || index > affiches.size() - 1) {
					index = 0;
					Toast.makeText(context, "没有了~", 1000).show();
				} else {
					AfficheData afficheData = affiches.get(index);
					getAffiche(afficheData);
				}
			}
		});
		nextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Example with three entries at index 2: index becomes 3, is clamped back to 2,
				// and the toast shows.
				index++;
				if (index <= affiches.size() - 1 && index >= 0) {
					AfficheData afficheData = affiches.get(index);
					getAffiche(afficheData);
				} else {
					index = affiches.size() - 1;
					Toast.makeText(context, "没有了~", 1000).show();
				}
			}
		});
		findViewById(R.id.left_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void getAffiche(final AfficheData afficheData) {
		if (null != afficheData) {
			String url = WebAPI.DOMAIN + "/affiche/" + afficheData.get_id();
			// The cookie store persists cookies on the device, and a fixed cookie for the API
			// domain is added before each request.
			PersistentCookieStore myCookieStore = new PersistentCookieStore(
					context);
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
					handler.sendEmptyMessage(REMOVEPRODIALOG);
					ResponseInfo<AfficheData> res = JsonTools.gson.fromJson(content,
							new TypeToken<ResponseInfo<AfficheData>>() {
							}.getType());
					// Only code 0 counts as success; any other code leaves the current
					// announcement on screen.
					if (res.getCode() == 0) {
						AnnouncementDetailActivity.this.afficheData = res.getData();
						initData(AnnouncementDetailActivity.this.afficheData);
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
	}
}
