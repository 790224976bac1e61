/*
 * Runs the app from its launcher intent under Robolectric and follows each activity it starts. It
 * stops once a StampActivity is in front or 1000 rounds pass. It then prints that activity, its
 * web view's last URL and the alert messages showing over it.
 */
package com.weldabex.glst.id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.weldabex.glst.id.activity.StampActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

// Not a test: starts the app as Android would, with Robolectric as its host (README, "Start"), against the
// contents-server stand-in serving stubs/server/sample, and prints what is on the screen once the first page is open.
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		HttpServer server = AppTest.serve(new File("stubs/server/sample"));
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent names the app's launcher activity.
		ActivityController<Activity> controller = AppTest.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Activity front = controller.setup().get();
		// start each activity that the app starts until a page is open, pausing the one that it covers
		for (int i = 0; i < 1000 && front.getClass() != StampActivity.class; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(front).getNextStartedActivity();
			// An intent without a component, such as one for an outside app, is not followed.
			if (next != null && next.getComponent() != null) {
				// Pausing the front activity before creating the next one, and stopping it
				// afterwards, follows the order Android uses when one activity covers another.
				controller.pause();
				ActivityController<Activity> covered = controller;
				controller = AppTest.launch(next);
				front = controller.setup().get();
				covered.stop();
			}
			Thread.sleep(20);
		}
		// Stopped before printing, since the results are already held in the activities and
		// dialogs.
		server.stop(0);
		System.out.println("Activity in front: " + front.getClass().getName());
		if (front instanceof StampActivity) {
			WebView webView = ((StampActivity) front).stampView._webView;
			System.out.println("Its web view loaded: " + shadowOf(webView).getLastLoadedUrl());
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			Context context = dialog.getContext();
			// Dialogs hold wrapped contexts, so the wrappers are peeled off until the owning
			// activity appears.
			while (context instanceof ContextWrapper && !(context instanceof Activity)) {
				context = ((ContextWrapper) context).getBaseContext();
			}
			// Only alert dialogs that are still showing and owned by the front activity are
			// printed.
			if (dialog.isShowing() && dialog instanceof AlertDialog && context == front) {
				System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
	}
}
