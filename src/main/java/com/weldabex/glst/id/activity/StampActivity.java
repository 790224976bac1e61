/*
 * Shows one web page per activity. onCreate builds a StampView, hands it this activity, and loads
 * the loadUrl extra with its params and animationType extras. Back presses and returning results
 * go to the view. The public methods act on this activity on the view's behalf, as its
 * location-permission and exit commands show.
 */
package com.weldabex.glst.id.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;

import com.weldabex.glst.id.ui.StampView;

public class StampActivity extends Activity {
	public StampView stampView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stampView = new StampView(this);
		stampView.setActivity(this);
		setContentView(stampView);

		Intent intent = getIntent();
		String loadUrl = intent.getStringExtra("loadUrl");
		// Without a loadUrl extra the view is created but nothing loads.
		if (loadUrl != null) {
			stampView.setParams(intent.getStringExtra("params"));
			stampView.setAnimation(intent.getStringExtra("animationType"));
			stampView.loadUrl(loadUrl);
		}
	}

	// slides the page in from the right edge, the reverse of StampView.dismissPage
	public void pageLoadWithAnimation() {
		if ("fromRight".equals(getIntent().getStringExtra("animationType"))) {
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			// The web view starts one screen width to the right and moves to 0 over 600 ms, e.g.
			// from 1080 px on a display 1080 px wide.
			ObjectAnimator sliderAnim = ObjectAnimator.ofFloat(stampView._webView, "translationX", size.x, 0);
			sliderAnim.setDuration(600);
			sliderAnim.start();
		}
	}

	public void requestLocationPermission() {
		requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
	}

	/**
	 * Finishing every activity of the affinity and then killing the process also drops all
	 * in-memory AppDataManager state.
	 */
	public void terminateApplication() {
		moveTaskToBack(true);
		finishAffinity();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public void onBackPressed() {
		// Back never finishes the activity here; the page decides through StampView.onPrev.
		stampView.onPrev();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result, whatever its request code, refreshes the page.
		stampView.refresh();
	}
}
