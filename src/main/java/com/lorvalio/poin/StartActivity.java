/*
 * Splash screen: it animates the title text, reports the device to the server's launch endpoint,
 * and after one second routes to the main screen when a device user is stored or to the intro
 * screen when not. The launch request is fire-and-forget, so routing never waits for it. The
 * activity finishes after routing.
 */
package com.lorvalio.poin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.lorvalio.poin.model.UserInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lorvalio.poin.utils.DeviceUtil;
import com.lorvalio.poin.utils.WebAPI;
import com.lorvalio.poin.view.Titanic;
import com.lorvalio.poin.view.TitanicTextView;

import org.apache.http.impl.cookie.BasicClientCookie;

public class StartActivity extends BaseActivity{
	Handler handler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
        TitanicTextView tv = (TitanicTextView) findViewById(R.id.my_text_view);
        Titanic t = new Titanic();
        // Starts the wave animation on the title view.
        t.start(tv);
		launchApp();
		
		// Fixed 1000 ms delay before choosing the next screen.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				UserInfo userInfo = null;
				try {
					userInfo = dataUtils.getDeviceData();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Any stored user, even from a failed read that left it null, decides the route;
				// null goes to the intro.
				if(userInfo!=null){
					startActivity(new Intent(StartActivity.this, MainActivity.class));
				}else{
					startActivity(new Intent(StartActivity.this, IntroducetionActivity.class));
				}
				// Finishing removes the splash from the back stack.
				StartActivity.this.finish();
			}
		}, 1000);
	}
	/**
	 * Sends brand, device id, OS, version and model; the response is only printed.
	 */
	private void launchApp() {
		String url = WebAPI.DOMAIN + "/launch";

		AsyncHttpClient httpClient = new AsyncHttpClient();

		PersistentCookieStore myCookieStore = new PersistentCookieStore(this);
		httpClient.setCookieStore(myCookieStore);
		BasicClientCookie newCookie = new BasicClientCookie("cookiesare", "awesome");  
        newCookie.setVersion(1);  
        newCookie.setDomain(WebAPI.DOMAIN);  
        newCookie.setPath("/");  
        myCookieStore.addCookie(newCookie); 
		
		RequestParams params = new RequestParams();
		params.put("name", DeviceUtil.getBrand());
		params.put("uuid", DeviceUtil.getDeviceId(context));
		params.put("os", "android");
		params.put("version", DeviceUtil.getVersion());
		params.put("brand", DeviceUtil.getBrand());
		params.put("model", DeviceUtil.getModel());
		
		httpClient.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				
				System.out.println("launch_>"+content);
				
				super.onSuccess(content);
			}
			@Override
			public void onFailure(Throwable error, String content) {
				System.out.println("launch_>"+content);
				super.onFailure(error, content);
			}
		});
	}
	

}
