/*
 * Gives page scripts read and write access to AppDataManager: saveData and loadData use the
 * persistent preferences, getData the in-memory map. The constructor keeps neither argument.
 */
package com.weldabex.glst.id.web;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.onetwocm.echoss.service.sdk.StampBaseWebView;
import com.weldabex.glst.id.manager.AppDataManager;

// what the pages reach as window.Android
public class EchossJSInterface {
	public EchossJSInterface(Context context, StampBaseWebView webView) {
	}

	@JavascriptInterface
	public void saveData(String key, String value) {
		AppDataManager.getInstance().saveData(key, value);
	}

	@JavascriptInterface
	public String loadData(String key) {
		return AppDataManager.getInstance().loadData(key);
	}

	@JavascriptInterface
	public String getData(String key) {
		return AppDataManager.getInstance().getData(key);
	}
}
