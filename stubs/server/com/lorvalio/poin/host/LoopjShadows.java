/*
 * Part of the host (Robolectric), registered in src/test/resources/robolectric.properties: two faults of loopj
 * android-async-http 1.4.4 that the host turns from rare into frequent, mended for the host only.
 * - Its Handler holds the app's response handler only weakly. On a device the main looper takes the answer at once;
 *   under Robolectric it waits until the test idles the looper, and a garbage collection in between lost the answer
 *   (neither onSuccess nor onFailure ran). KeepResponder holds the response handler as long as its Handler lives.
 * - All requests of one client share one HttpContext, where httpclient 4.5 keeps each request's connection: a request
 *   running beside another could read the other's connection after it was released ("Connection has been shut down").
 *   OwnContext gives each request its own context on top of the shared one (the cookie store stays shared).
 */
package com.lorvalio.poin.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public class LoopjShadows {

	static final String RESPONDER_HANDLER = "com.loopj.android.http.AsyncHttpResponseHandler$ResponderHandler";

	@Implements(className = RESPONDER_HANDLER, isInAndroidSdk = false)
	public static class KeepResponder {
		@RealObject
		private Object realHandler;

		@SuppressWarnings("unused")
		private AsyncHttpResponseHandler responder;

		@Implementation
		protected void __constructor__(AsyncHttpResponseHandler service) {
			responder = service;
			try {
				Shadow.invokeConstructor(Class.forName(RESPONDER_HANDLER, false, realHandler.getClass().getClassLoader()),
						realHandler, ClassParameter.from(AsyncHttpResponseHandler.class, service));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Implements(value = AsyncHttpClient.class, isInAndroidSdk = false)
	public static class OwnContext {
		@RealObject
		private AsyncHttpClient realClient;

		@Implementation
		protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, ResponseHandlerInterface responseHandler, Context context) {
			return reflector(ClientReflector.class, realClient).sendRequest(client, new BasicHttpContext(httpContext),
					uriRequest, contentType, responseHandler, context);
		}
	}

	@ForType(AsyncHttpClient.class)
	interface ClientReflector {
		@Direct
		RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
				String contentType, ResponseHandlerInterface responseHandler, Context context);
	}
}
