// Stand-in for the stamp SDK's web view, which no registry serves: a plain WebView that keeps what StampView gives it.
package com.onetwocm.echoss.service.sdk;

import android.content.Context;
import android.util.DisplayMetrics;
import android.webkit.WebView;

public class StampBaseWebView extends WebView {
	protected DisplayMetrics metrics;
	protected String clientId;
	protected String clientSecret;
	protected int allowingTouchPointCount;

	public StampBaseWebView(Context context) {
		super(context);
	}

	public void init(DisplayMetrics metrics) {
		this.metrics = metrics;
	}

	public void setClientID(String clientId) {
		this.clientId = clientId;
	}

	public void setclientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public void setAllowingTouchPointCount(int count) {
		this.allowingTouchPointCount = count;
	}
}
