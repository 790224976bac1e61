/*
 * Opens from a push notification and copies the alert title, body and custom link from the
 * PUSH_DATA JSON into AppDataManager. With no pages open it starts IntroActivity; otherwise it
 * calls getPushMessages in the previous view's web page. Both paths then call dismissPushActivity.
 */
package com.weldabex.glst.id.activity;

import android.content.Intent;
import android.os.Bundle;

import com.weldabex.glst.id.manager.AppDataManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PushActivity extends StampActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = getIntent();
		String pushData = data.getStringExtra("PUSH_DATA");
		try {
			int pageLength = AppDataManager.getInstance().getPageLength();
			JSONObject jsonData = new JSONObject(pushData);
			AppDataManager.getInstance().putData("alertTitle", jsonData.getString("alertTitle"));
			AppDataManager.getInstance().putData("alertBody", jsonData.getString("alertBody"));
			AppDataManager.getInstance().putData("customLink", jsonData.getString("customLink"));
			if(pageLength==0){
				startActivity(new Intent(this, IntroActivity.class));
				stampView.dismissPushActivity();
			}else{
				AppDataManager.getInstance().getPrevView()._webView.loadUrl("javascript:getPushMessages();");
				stampView.dismissPushActivity();	
			}
			
		} catch (JSONException e) {
			// Malformed JSON or a missing field closes the activity, and any fields read before
			// the failing one stay stored.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		stampView.onFinish();
		super.onDestroy();
	}
}
