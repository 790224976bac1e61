/*
 * Tests IntroActivity's start-up path against the local contents server. It covers the device
 * facts saved to preferences, the store prompt for newer versions, request errors shown as alerts,
 * and NetworkManager's error paths. It also covers the one-time copy of bundled pages, content
 * downloads, and which first page opens.
 */
package com.weldabex.glst.id.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.weldabex.glst.id.AppConst;
import com.weldabex.glst.id.AppTest;
import com.weldabex.glst.id.R;
import com.weldabex.glst.id.manager.AppDataManager;
import com.weldabex.glst.id.manager.NetworkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;

public class IntroActivityTest extends AppTest {

	/**
	 * Waits until the latest alert dialog's message contains text, then returns that dialog.
	 */
	private static AlertDialog alert(final String text) throws Exception {
		return waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && String.valueOf(shadowOf(dialog).getMessage()).contains(text) ? dialog : null;
		});
	}

	@Test
	public void launchShowsIntroAndLoadingAndSavesDeviceInfo() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// "310260" should come back as mcc 310 and mnc 260, and device1 as eqNo.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		IntroActivity intro = startApp();
		assertTrue(intro.stampView.getChildAt(1) instanceof ImageView);
		assertTrue(ShadowDialog.getShownDialogs().contains(intro.loadingDlg)); // start-up may already have hidden it
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no Play services here: their error dialog
		AppDataManager adm = AppDataManager.getInstance();
		assertEquals(Build.VERSION.RELEASE, adm.loadData("osver"));
		assertEquals(Build.MODEL, adm.loadData("eqMdlNm"));
		assertEquals("A", adm.loadData("equipTyp"));
		assertEquals("1.0", adm.loadData("appVer"));
		assertEquals("310", adm.loadData("mcc"));
		assertEquals("260", adm.loadData("mnc"));
		assertEquals("device1", adm.loadData("eqNo"));
		assertEquals("0", adm.loadData("cntsVer"));
		// Start-up must still reach its first page after the checks.
		nextStarted(intro);
	}

	@Test
	public void newerVersionAsksForTheStore() throws Exception {
		// A newer version with forceUpdateYn Y shows the go-to-store message; its positive button
		// opens the store URL and finishes the intro.
		write("settings.properties", "version=1.0.1\nappStoreUrl=market://details?id=x\nforceUpdateYn=Y\n");
		IntroActivity intro = startApp();
		alert(intro.getString(R.string.msg_go_to_appstore)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=x", shadowOf(intro).getNextStartedActivity().getDataString());
		assertTrue(intro.isFinishing());

		// With forceUpdateYn N the prompt is a question, and declining it continues to the intro
		// page.
		write("settings.properties", "version=2.0\nappStoreUrl=market://details?id=x\nforceUpdateYn=N\n");
		intro = startApp();
		alert(intro.getString(R.string.msg_query_going_to_appstore)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("STAMP/intro.html", nextStarted(intro).getStringExtra("loadUrl"));
	}

	@Test
	public void requestErrorsShowTheirMessage() throws Exception {
		// With the server down the request fails and its exception message is shown; a server with
		// nothing to serve gives a 404.
		server.stop(0);
		startApp();
		alert("Connection refused");
		server = serve(new File(contents.getRoot(), "empty"));
		startApp();
		alert("HTTP 404");
	}

	@Test
	public void badBodiesAndFailingListenersEndInOnError() throws Exception {
		// An HTML body makes JSON parsing fail, so onError carries a JSONException.
		write("1/STAMP/main.html", "<html></html>");
		final String[] error = new String[1];
		NetworkManager.OnDataListener listener = new NetworkManager.OnDataListener() {
			@Override
			public void onSuccess(JSONObject result) throws Exception {
				throw new Exception("listener failed");
			}

			@Override
			public void onError(String code, String msg) {
				error[0] = msg;
			}
		};
		NetworkManager.getInstance().requestData(RuntimeEnvironment.getApplication(), AppConst.CONTENTS_SERVER_REAL + "files/1/STAMP/main.html", new HashMap<String, String>(), listener);
		assertTrue(waitFor(() -> error[0]).contains("JSONException"));
		error[0] = null;
		// The version request answers with JSON, so onSuccess runs, and its exception must come
		// back through onError.
		NetworkManager.getInstance().requestData(RuntimeEnvironment.getApplication(), AppConst.CONTENTS_SERVER_REAL + "cmm/app/version", new HashMap<String, String>(), listener);
		assertTrue(waitFor(() -> error[0]).contains("listener failed"));
	}

	@Test
	public void bundledPagesAreCopiedOncePerAppVersion() throws Exception {
		IntroActivity intro = startApp();
		nextStarted(intro);
		File page = new File(intro.getFilesDir(), "webApp/STAMP/intro.html");
		assertTrue(page.isFile());
		// The copy is marked per app version, so after a copied page is deleted a second start
		// leaves it missing.
		assertEquals("Y", AppDataManager.getInstance().loadData("copyCntVer_1.0"));
		page.delete();
		nextStarted(startApp());
		assertFalse(page.exists());
	}

	private static JSONObject entry(String name, String url) throws Exception {
		return new JSONObject().put("name", name).put("url", AppConst.CONTENTS_SERVER_REAL + "files/" + url);
	}

	@Test
	public void updateDownloadsTheListAndAdvancesOnlyWhenAllCame() throws Exception {
		// Folders 1 and 2 are content versions on the server. After start-up main.html holds
		// version 2's text, a.html from version 1 is kept, and cntsVer is 2.
		write("1/STAMP/main.html", "v1");
		write("1/STAMP/a.html", "a");
		write("2/STAMP/main.html", "v2");
		IntroActivity intro = startApp();
		nextStarted(intro);
		File webApp = new File(intro.getFilesDir(), "webApp");
		assertEquals("v2", new String(Files.readAllBytes(new File(webApp, "STAMP/main.html").toPath()), "UTF-8"));
		assertTrue(new File(webApp, "STAMP/a.html").isFile());
		assertEquals("2", AppDataManager.getInstance().loadData("cntsVer"));

		// downloadContentList is private, so it is called by reflection with a list of name and
		// url entries and a version number.
		Method download = IntroActivity.class.getDeclaredMethod("downloadContentList", JSONArray.class, int.class);
		download.setAccessible(true);
		// A name that climbs out of webApp must not write anything outside it.
		download.invoke(intro, new JSONArray().put(entry("/../x", "1/STAMP/a.html")), 3);
		nextStarted(intro);
		assertFalse(new File(intro.getFilesDir(), "x").exists());
		// The second entry points at a file the server lacks, so b.html is written but cntsVer
		// stays 2 instead of becoming 3.
		download.invoke(intro, new JSONArray().put(entry("/STAMP/b.html", "1/STAMP/a.html")).put(entry("/STAMP/c.html", "9/c.html")), 3);
		nextStarted(intro);
		assertTrue(new File(webApp, "STAMP/b.html").isFile());
		assertEquals("2", AppDataManager.getInstance().loadData("cntsVer"));
	}

	/**
	 * Without a saved custId the first page is STAMP/intro.html, loaded from files/webApp, and the
	 * loading dialog is hidden once the page opens; with a custId the first page is
	 * STAMP/main.html.
	 */
	@Test
	public void firstPageIsIntroWithoutCustIdElseMain() throws Exception {
		IntroActivity intro = startApp();
		StampActivity page = open(nextStarted(intro));
		assertEquals("file://" + intro.getFilesDir() + "/webApp/STAMP/intro.html", loaded(page));
		assertFalse(intro.loadingDlg.isShowing());
		AppDataManager.getInstance().saveData("custId", "c1");
		assertEquals("STAMP/main.html", nextStarted(startApp()).getStringExtra("loadUrl"));
	}
}
