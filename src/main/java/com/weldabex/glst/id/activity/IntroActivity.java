/*
 * Startup screen that prepares the app before handing off to the web content. onCreate stores
 * device details in AppDataManager, shows a loading dialog over an intro image, then asks the
 * server for the latest app version. A newer version leads to an update prompt. Otherwise, or when
 * the user declines an optional update, bundled assets are copied once per app version, the
 * content list is fetched and its files are downloaded into the webApp folder. Every path that
 * continues ends in initPage, which opens the main or intro page and hides the dialog.
 */
package com.weldabex.glst.id.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.weldabex.glst.id.AppConst;
import com.weldabex.glst.id.ESLog;
import com.weldabex.glst.id.R;
import com.weldabex.glst.id.manager.AppDataManager;
import com.weldabex.glst.id.manager.NetworkManager;
import com.weldabex.glst.id.push.FireBaseMessagingService;
import com.weldabex.glst.id.ui.ProgressDlg;
import com.weldabex.glst.id.util.CommonUtil;
import com.onetwocm.echoss.service.sdk.util.AES;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntroActivity extends StampActivity {
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * A result with this request code makes onActivityResult finish the intro screen.
	 */
	public static final int CALLBACK_FROM_MAIN_ACTIVITY = 1000;

	ImageView _introView = null;
	Dialog loadingDlg = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		ESLog.d("IntroActivity onCreate(); " + ((savedInstanceState == null) ? "null" : "not null"));
		super.onCreate(savedInstanceState);

		// Set first because every later step reads or writes AppDataManager, and the application
		// context is stored rather than the activity.
		AppDataManager.getInstance().setContext(getApplicationContext());


		AppDataManager.getInstance().setPrefix(AppConst.PREFIX);

		// Only a true result starts FireBaseMessagingService; on failure checkPlayServices has
		// already shown a dialog or called finish.
		if (checkPlayServices()) {
			Intent gcmIntent = new Intent(IntroActivity.this, FireBaseMessagingService.class);
			startService(gcmIntent);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

		// The dialog stays up until initPage hides it or onPause dismisses it.
		getLoadingDlg().show();

		initDeviceInfo();
		requestAppInfo();

		showIntroView();

		try{
			String packageId = Base64.encodeToString(getPackageName().getBytes("UTF-8"), Base64.NO_WRAP);
			String secretKey = AES.encrypt(getPackageName(), packageId);
			System.out.println("키해시"+secretKey);
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
	}

	public void showIntroView(){


		_introView = new ImageView(this);

		_introView.setImageResource(R.drawable.intro);

		_introView.setScaleType(ImageView.ScaleType.FIT_XY);


		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		if(stampView != null){
			stampView.addView(_introView, params);
		}
	}

	private void initDeviceInfo(){

		AppDataManager adm = AppDataManager.getInstance();
		adm.saveData("osver", Build.VERSION.RELEASE);
		adm.saveData("eqMdlNm", Build.MODEL);

		// The same "A" code is sent as the os parameter in both server requests.
		adm.saveData("equipTyp", "A");
		adm.saveData("appVer", adm.getAppVersion(this));
		adm.saveData("mnc",adm.getMnc(this));
		adm.saveData("mcc",adm.getMcc(this));
		adm.saveData("eqNo", adm.getDeviceId(getApplicationContext()));

		// Seeds cntsVer only when nothing is stored, so a version advanced by downloadContentList
		// survives later launches and is sent back as currver.
		if (adm.loadData("cntsVer").equals("")) {
			adm.saveData("cntsVer", AppConst.CONTENT_VERSION);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// This request code closes the intro screen whatever the result code, and every result is
		// still passed to super.
		if(requestCode == CALLBACK_FROM_MAIN_ACTIVITY){
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
		super.onNewIntent(intent);
	}


	@Override
	protected void onPause() {
		// The dialog is dismissed whenever the activity leaves the foreground, even during a
		// download, and initPage later calls hide on the same instance.
		getLoadingDlg().dismiss();
		super.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	private Dialog getLoadingDlg() {
		if(null == loadingDlg){
			loadingDlg = ProgressDlg.progressDlgImage(IntroActivity.this);
		}
		return loadingDlg;
	}

	private void requestAppInfo(){

		final AppDataManager adm = AppDataManager.getInstance();
		final String cntAppVer = adm.getAppVersion(this);

		Map<String,String> param = new HashMap<String,String>();
		param.put("appid", "com.weldabex.glst.id");
		param.put("os", "A");

		NetworkManager.getInstance().requestData(this, AppConst.CONTENTS_SERVER_REAL+"cmm/app/version", param, new NetworkManager.OnDataListener(){

			@Override
			public void onSuccess(JSONObject result) throws Exception {

				ESLog.d("App Info success : "+result.toString());

				// getString throws JSONException when version or appStoreUrl is missing, and the
				// exception leaves onSuccess, whose signature allows it.
				String appVer = result.getString("version");
				String appStoreUrl = result.getString("appStoreUrl");

				adm.saveData("appVer", cntAppVer);
				adm.saveData("lstAppVer", appVer);
				adm.saveData("appStoreUrl", appStoreUrl);

				// Updates are offered only when the server version is strictly newer; an equal or
				// older version goes straight to content loading.
				if (compareVersion(appVer, cntAppVer) > 0) {
					String forceYn = result.getString("forceUpdateYn");
					boolean forceUpdate = forceYn.equals("Y");
					checkUpdate(forceUpdate, appStoreUrl);
				} else {
					initContentData();
				}
			}

			@Override
			public void onError(String code, String msg) {
				// Any failure of the version request shows the message. On confirm the task is
				// moved back, all activities in the affinity finish and the process is killed, so
				// startup does not continue.
				AlertDialog.Builder ab = new AlertDialog.Builder(IntroActivity.this);
				ab.setPositiveButton(getString(R.string.txt_wrd_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						moveTaskToBack (true);
						finishAffinity();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				});
				ab.setMessage(msg);
				ab.show();
				ESLog.d("onError() : " + code + " " + msg);

			}

		});
	}

	// compares dotted versions number by number, so that 1.10 is newer than 1.9
	private static int compareVersion(String a, String b) {
		// Parts are split on literal dots and a missing trailing part counts as 0, so 1.2 equals
		// 1.2.0; a non-numeric part makes Integer.parseInt throw NumberFormatException.
		String[] as = a.split("\\."), bs = b.split("\\.");
		for (int i = 0; i < Math.max(as.length, bs.length); i++) {
			// Example: 2.0.1 against 2.1 ties at index 0 with 2, then compares 0 with 1 at index 1
			// and returns a negative value, so 2.1 is newer.
			int diff = Integer.compare(i < as.length ? Integer.parseInt(as[i]) : 0, i < bs.length ? Integer.parseInt(bs[i]) : 0);
			if (diff != 0) return diff;
		}
		return 0;
	}

	private void checkUpdate(boolean force, final String appUpdateUrl) {

		if (force) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.msg_go_to_appstore));
			// A null listener here only makes the dialog create the button; the real handler is
			// attached after show(), because getButton returns null before the dialog is shown.
			builder.setPositiveButton(getString(R.string.txt_wrd_confirm), null);
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();

			Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			positiveButton.setTextColor(getResources().getColor(R.color.colorEfs));
			// Setting a View.OnClickListener on the button replaces the dialog's automatic
			// dismiss, so the handler dismisses it explicitly. In the forced case the store link
			// is the only way out, and the activity finishes even if no app could open the URL.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(appUpdateUrl));
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						alertDialog.dismiss();
						finish();
					}
				}
			});
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.msg_query_going_to_appstore));
			builder.setPositiveButton("YES", null);
			builder.setNegativeButton("NO", null);
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();

			Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			positiveButton.setTextColor(getResources().getColor(R.color.colorEfs));
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(appUpdateUrl));
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						alertDialog.dismiss();
						finish();
					}
				}
			});

			Button NegativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			NegativeButton.setTextColor(getResources().getColor(R.color.colorEfs));
			NegativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alertDialog.dismiss();
					initContentData();
				}
			});
		}
	}

	private void initContentData() {

		final AppDataManager adm = AppDataManager.getInstance();
		// Keyed by app version, e.g. copyCntVer_1.2 for version 1.2, so assets are copied once per
		// installed version.
		final String cntVerKey = "copyCntVer_" + adm.getAppVersion(this);

		if (adm.loadData(cntVerKey).equals("")) {

			CommonUtil.timer_once(new Runnable() {

				@Override
				public void run() {

					boolean copy = adm.copyAllAssetFiles(IntroActivity.this);
					// The flag is saved only on success, so a failed copy is tried again on the
					// next launch.
					if(copy){
						adm.saveData(cntVerKey, "Y");
					}

					// Both branches end in requestContentList; after the copy it is scheduled
					// through timer_once_uithread rather than called directly from this Runnable.
					CommonUtil.timer_once_uithread(IntroActivity.this, new Runnable() {

						@Override
						public void run() {
							requestContentList();
						}
					}, 0);
				}
			}, 0);

		} else {
			requestContentList();
		}
	}

	private void requestContentList(){

		ESLog.d("requestContentList()");
		AppDataManager adm = AppDataManager.getInstance();

		Map<String, String> param = new HashMap<String, String>();
		param.put("appid", "com.weldabex.glst.id");
		param.put("os", "A");
		param.put("currver", adm.loadData("cntsVer"));
		param.put("mode", "R");

		NetworkManager.getInstance().requestData(this, AppConst.CONTENTS_SERVER_REAL+"cmm/contents", param, new NetworkManager.OnDataListener() {

			@Override
			public void onSuccess(JSONObject result) throws Exception {

				ESLog.d("contents success : " + result.toString());
				ESLog.d("contents success : " + result.toString());

				JSONArray contentList = result.getJSONArray("list");
				int lastVer = result.getInt("lastver");

				downloadContentList(contentList, lastVer);

			}

			@Override
			public void onError(String code, String msg) {
				ESLog.d("onError() : " + code + " " + msg);

				// A failed content request still opens a page, using whatever content is already
				// in the files directory.
				initPage();
			}

		});

	}

	private void downloadContentList(final JSONArray contentList, final int lastVer){

		CommonUtil.timer_once(new Runnable() {

			@Override
			public void run() {
				final int cntCnt = contentList.length();

				int downCnt = 0;
				for (int i = 0; i < contentList.length(); i++) {
					try {
						JSONObject obj = contentList.getJSONObject(i);
						// The name is appended directly after /webApp, so it needs a leading
						// slash: /a.html gives filesDir/webApp/a.html, while a.html gives
						// filesDir/webAppa.html, which the check below skips.
						String path = getFilesDir() + "/webApp" + obj.getString("name");
						String url = obj.getString("url");

						// An entry whose resolved path leaves the webApp folder is skipped and not
						// counted, so it holds back the version update just as a failed download
						// does.
						if (!isInsideFolder(new File(getFilesDir(), "webApp"), new File(path))) {
							ESLog.w("Skip File : " + url + " => " + path);
							continue;
						}

						boolean result = CommonUtil.downloadFromUrl(IntroActivity.this, url, path);
						if(result) downCnt++;

						ESLog.i("Downlad File : " + url + " => " + path + " : " + (result ? "SUCCESS" : "FAILED"));

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// only advance the content version when every file was downloaded
				if(downCnt >= cntCnt ){
					AppDataManager.getInstance().saveData("cntsVer", String.valueOf(lastVer));
				}

				// Whether or not the version advanced, initPage is posted through
				// timer_once_uithread, since it updates stampView and the dialog.
				CommonUtil.timer_once_uithread(IntroActivity.this, new Runnable() {

					@Override
					public void run() {
						initPage();
					}
				}, 0);
			}
		}, 0);
	}

	private boolean isInsideFolder(File base, File target) throws IOException {
		// Canonical paths resolve .. segments and symbolic links, so the name /../x resolves to
		// filesDir/x and fails. Appending the separator also rejects the base itself and sibling
		// folders such as webAppX.
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath + File.separator);
	}

	private void initPage(){

		AppDataManager.getInstance().putData("updateLogin", "Y");

		String loadPage = "STAMP/main.html";
		// A missing or empty custId selects the intro page; a stored one goes to main.html.
		if(AppDataManager.getInstance().loadData("custId") == null 
				|| AppDataManager.getInstance().loadData("custId").equals("")){
			loadPage = "STAMP/intro.html";
		}

		ESLog.d("Load Url : "+loadPage);
		if(stampView != null){
			stampView.showPage(loadPage, "none", "none");
		}
		getLoadingDlg().hide();
	}

	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS returns false. A resolvable error shows the Play services
		// dialog; otherwise the activity finishes.
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				ESLog.i("This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}


}
