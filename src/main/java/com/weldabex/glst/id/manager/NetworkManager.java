/*
 * Sends each call as a form POST on its own new thread and delivers the outcome on the main
 * thread. A 200 response parsed as JSON goes to onSuccess; anything else goes to onError with a
 * code and a message. Calls are independent, and the singleton keeps no state.
 */
package com.weldabex.glst.id.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.weldabex.glst.id.ESLog;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

public class NetworkManager {
	private static NetworkManager instance = null;

	public interface OnDataListener {
		void onSuccess(JSONObject result) throws Exception;
		void onError(String code, String msg);
	}

	public static synchronized NetworkManager getInstance() {
		if (instance == null) {
			instance = new NetworkManager();
		}
		return instance;
	}

	// posts params as a form to url off the main thread; the listener hears on the main thread
	public void requestData(Context context, final String url, final Map<String, String> params, final OnDataListener listener) {
		// Bound to the main looper, so listener calls always run on the main thread, whatever
		// thread calls requestData.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays "-1" for any exception thrown before a status is read, e.g. a refused
				// connection or a null params map.
				String code = "-1";
				String msg;
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> param : params.entrySet()) {
						if (body.length() > 0) body.append('&');
						// Keys and values are URL-encoded and joined as a=1&b=2.
						body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					int status = conn.getResponseCode();
					if (status == HttpURLConnection.HTTP_OK) {
						// The \A delimiter makes next() return the whole body. A body that is not
						// a JSON object throws JSONException into the outer catch, so it reaches
						// onError with code -1.
						final JSONObject result = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									listener.onSuccess(result);
								} catch (Exception e) {
									// An exception from onSuccess is turned into onError with code
									// -1, so a failing listener still hears onError.
									ESLog.e("request failed : " + url, e);
									listener.onError("-1", e.toString());
								}
							}
						});
						return;
					}
					// E.g. a 404 gives code "404" and a message starting "HTTP 404".
					code = String.valueOf(status);
					msg = "HTTP " + status + " " + conn.getResponseMessage() + " : " + url;
				} catch (Exception e) {
					msg = e.toString();
				}
				final String errorCode = code;
				final String errorMsg = msg;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onError(errorCode, errorMsg);
					}
				});
			}
		}).start();
	}
}
