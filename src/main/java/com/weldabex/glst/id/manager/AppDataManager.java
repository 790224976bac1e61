/*
 * Holds process-wide app state as a lazy singleton: persistent values in the "AppData" preferences
 * and transient ones in a map. It also reads device and network facts, recursively copies the
 * bundled assets into files/webApp, and keeps separate stacks that track the open pages. The
 * preferences need setContext first; everything else lives only as long as the process.
 */
package com.weldabex.glst.id.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.weldabex.glst.id.ESLog;
import com.weldabex.glst.id.activity.StampActivity;
import com.weldabex.glst.id.ui.StampView;
import com.weldabex.glst.id.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class AppDataManager {
	/**
	 * Created on the first getInstance call; getInstance never replaces it after that.
	 */
	private static AppDataManager instance = null;

	/**
	 * Must be set before saveData or loadData, which read the preferences through it.
	 */
	private Context _context;
	private String _prefix;
	private final Map<String, String> _data = new HashMap<String, String>();
	/**
	 * The four stacks are pushed and popped separately, so callers must keep them in step as pages
	 * open and close.
	 */
	private final Stack<StampView> _views = new Stack<StampView>();
	private final Stack<StampActivity> _activities = new Stack<StampActivity>();
	private final Stack<String[]> _pageInfos = new Stack<String[]>();
	private final Stack<String> _animations = new Stack<String>();

	public static synchronized AppDataManager getInstance() {
		if (instance == null) {
			instance = new AppDataManager();
		}
		return instance;
	}

	public void setContext(Context context) {
		_context = context;
	}

	public void setPrefix(String prefix) {
		_prefix = prefix;
	}

	public String getPrefix() {
		return _prefix;
	}

	private SharedPreferences getPreferences() {
		return _context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
	}

	public void saveData(String key, String value) {
		// commit writes synchronously, so the value is stored by the time this returns.
		getPreferences().edit().putString(key, value).commit();
	}

	public String loadData(String key) {
		// A missing key reads as "", never null, so callers can compare with equals directly.
		return getPreferences().getString(key, "");
	}

	public void putData(String key, String value) {
		_data.put(key, value);
	}

	/**
	 * Unlike loadData, a missing key gives null.
	 */
	public String getData(String key) {
		return _data.get(key);
	}

	public String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	private String getNetworkOperator(Context context) {
		String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
		return operator == null ? "" : operator;
	}

	public String getMcc(Context context) {
		String operator = getNetworkOperator(context);
		// The first three digits are the country code and the rest the network code, so "310260"
		// gives "310" and "260". A string of three characters or fewer gives "" for both.
		return operator.length() > 3 ? operator.substring(0, 3) : "";
	}

	public String getMnc(Context context) {
		String operator = getNetworkOperator(context);
		return operator.length() > 3 ? operator.substring(3) : "";
	}

	public String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public boolean copyAllAssetFiles(Context context) {
		return copyAssets(context.getAssets(), "", new File(context.getFilesDir(), "webApp"));
	}

	// copies the asset file or folder at path to target, leaving out the folders that Android puts among the assets
	private boolean copyAssets(AssetManager assets, String path, File target) {
		try {
			String[] names = assets.list(path);
			// An asset path that lists no children is copied as a single file.
			if (names.length == 0) {
				CommonUtil.saveToFile(assets.open(path), target);
				return true;
			}
			boolean copied = true;
			for (String name : names) {
				// The images and webkit folders are skipped only at the root.
				if (path.equals("") && (name.equals("images") || name.equals("webkit"))) {
					continue;
				}
				// A failed entry makes the result false, but the remaining entries are still
				// copied.
				copied &= copyAssets(assets, path.equals("") ? name : path + "/" + name, new File(target, name));
			}
			return copied;
		} catch (IOException e) {
			ESLog.e("copy asset failed : " + path, e);
			return false;
		}
	}

	public void pushView(StampView view) {
		_views.push(view);
	}

	public void popView() {
		if (!_views.isEmpty()) _views.pop();
	}

	public StampView getPrevView() {
		// Returns the view just under the top, e.g. index 1 of three; with fewer than two views it
		// returns null.
		return _views.size() < 2 ? null : _views.get(_views.size() - 2);
	}

	public void pushActivity(StampActivity activity) {
		_activities.push(activity);
	}

	public void popActivity() {
		if (!_activities.isEmpty()) _activities.pop();
	}

	public void pushPageInfo(String url, String params) {
		_pageInfos.push(new String[] { url, params });
	}

	public void popPageInfo() {
		if (!_pageInfos.isEmpty()) _pageInfos.pop();
	}

	public int getPageLength() {
		return _pageInfos.size();
	}

	public void pushAnimation(String type) {
		_animations.push(type);
	}

	public String popAnimation() {
		// Returns null on an empty stack instead of throwing.
		return _animations.isEmpty() ? null : _animations.pop();
	}
}
