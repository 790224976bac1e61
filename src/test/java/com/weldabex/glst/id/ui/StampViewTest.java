package com.weldabex.glst.id.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.provider.Settings;

import com.weldabex.glst.id.AppTest;
import com.weldabex.glst.id.R;
import com.weldabex.glst.id.activity.StampActivity;
import com.weldabex.glst.id.manager.AppDataManager;
import com.weldabex.glst.id.web.EchossJSInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class StampViewTest extends AppTest {

	private static boolean command(StampActivity page, String url) {
		// Calls the web client as the web view would for a navigation; true means the URL was
		// handled and the web view must not load it.
		return page.stampView._stampWebClient.shouldOverrideUrlLoading(page.stampView._webView, url);
	}

	@Test
	public void pageTalksToItsWebViewAndOpensAndClosesPages() throws Exception {
		StampActivity page = firstPage();
		AppDataManager adm = AppDataManager.getInstance();
		command(page, "getstamp://initjscontext");
		assertEquals("javascript:callbackInitJavaScriptContext();", loaded(page));
		command(page, "getstamp://getparams?cb");
		// With no params set, the callback receives "none".
		assertEquals("javascript:cb(\"none\")", loaded(page));
		page.stampView.setParams("it's \"50%\"");
		command(page, "getstamp://getparams?cb");
		// Quotes are backslash-escaped and % becomes %25, so the value survives javascript: URL
		// decoding and reaches cb as set.
		assertEquals("javascript:cb(\"it's \\\"50%25\\\"\")", loaded(page));
		assertFalse(page.stampView._webView.getSettings().getAllowUniversalAccessFromFileURLs());
		page.onBackPressed();
		// Back runs the page's onPrev script rather than closing the activity.
		assertEquals("javascript:onPrev();", loaded(page));

		// The bridge is registered under the name Android.
		EchossJSInterface bridge = (EchossJSInterface) shadowOf(page.stampView._webView).getJavascriptInterface("Android");
		bridge.saveData("custId", "c1");
		assertEquals("c1", bridge.loadData("custId"));
		// updateLogin Y was left in the in-memory map by start-up.
		assertEquals("Y", bridge.getData("updateLogin"));

		// showpage opens a new StampActivity for the relative URL. The stacks then hold two pages,
		// and the previous view is the first page's.
		assertTrue(command(page, "getstamp://showpage?STAMP/main.html"));
		StampActivity next = open(nextStarted(page));
		assertEquals("file://" + page.getFilesDir() + "/webApp/STAMP/main.html", loaded(next));
		assertEquals(2, adm.getPageLength());
		assertSame(page.stampView, adm.getPrevView());
		// dismisspage finishes the top page and pops its page info.
		command(next, "getstamp://dismisspage");
		assertTrue(next.isFinishing());
		assertEquals(1, adm.getPageLength());
		// Any result, here with request code 2000, makes the page below run onResetPage.
		page.onActivityResult(2000, Activity.RESULT_OK, null);
		assertEquals("javascript:onResetPage();", loaded(page));
	}

	@Test
	public void commandsStartTheirIntents() throws Exception {
		StampActivity page = firstPage();
		ShadowActivity shadow = shadowOf(page);
		command(page, "getstamp://callphone?0123");
		Intent intent = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, intent.getAction());
		assertEquals("tel:0123", intent.getDataString());
		// Everything after the first ? is the target, including its own ? and &.
		command(page, "getstamp://showouterbrowser?http://a.b/c?d=1&e=2");
		assertEquals("http://a.b/c?d=1&e=2", shadow.getNextStartedActivity().getDataString());
		command(page, "getstamp://showlocationsetting");
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());
		// Arguments are split at & and percent-decoded. The shop name is quoted in the text, the
		// message follows a newline, and the smsto: or mailto: target is empty.
		command(page, "getstamp://callsms?My%20Shop&see%20you");
		intent = shadow.getNextStartedActivity();
		assertEquals("smsto:", intent.getDataString());
		assertTrue(intent.getStringExtra("sms_body").endsWith("\"My Shop\"!\nsee you"));
		command(page, "getstamp://callemail?My%20Shop&see%20you");
		intent = shadow.getNextStartedActivity();
		assertEquals("mailto:", intent.getDataString());
		assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("\"My Shop\"!\nsee you"));
		assertTrue(command(page, "intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
		intent = shadow.getNextStartedActivity();
		assertEquals("zxing://scan/", intent.getDataString());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertFalse(command(page, "http://a.b/"));
	}

	@Test
	public void callFacebookSharesThroughItsAppElseOpensItsStorePage() throws Exception {
		StampActivity page = firstPage();
		// Without the Facebook app, its store page opens; once the app is installed, the decoded
		// link is shared through it.
		command(page, "getstamp://callfacebook?x&http%3A%2F%2Fa.b%2Fc");
		assertEquals("market://details?id=com.facebook.katana", shadowOf(page).getNextStartedActivity().getDataString());
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(page.getPackageManager()).installPackage(facebook);
		command(page, "getstamp://callfacebook?x&http%3A%2F%2Fa.b%2Fc");
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals("com.facebook.katana", share.getPackage());
		assertEquals("http://a.b/c", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playSoundUnlessMutedAndSwitchPush() throws Exception {
		StampActivity page = firstPage();
		// Registering the sound's media info lets the shadow player prepare and play it; the
		// create listener collects each player made.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.weldabex.glst.id/" + R.raw.stamp_sound), new ShadowMediaPlayer.MediaInfo(200, 0));
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		command(page, "getstamp://playsound");
		assertTrue(players.get(0).isPlaying());
		AppDataManager adm = AppDataManager.getInstance();
		// With setMute Y, playsound creates no player.
		adm.saveData("setMute", "Y");
		command(page, "getstamp://playsound");
		assertEquals(1, players.size());
		// offpush and onpush write the pushYn value that the messaging service checks.
		command(page, "getstamp://offpush");
		assertEquals("N", adm.loadData("pushYn"));
		command(page, "getstamp://onpush");
		assertEquals("Y", adm.loadData("pushYn"));
	}

	@Test
	public void locationPermissionIsAskedAndExitEndsTheApp() throws Exception {
		StampActivity page = firstPage();
		command(page, "getstamp://requestlocationpermission");
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, shadowOf(page).getLastRequestedPermission().requestedPermissions);
		// Both commands must finish the activity and kill the process; the kill record and the
		// finishing flag are reset each round.
		for (String command : new String[] { "exit", "terminateapp" }) {
			ShadowProcess.clearKilledProcesses();
			shadowOf(page).resetIsFinishing();
			command(page, "getstamp://" + command);
			assertTrue(page.isFinishing());
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		}
	}
}
