// Stand-in for the Facebook SDK's ShareDialog (see README): hands the link to the Facebook app.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	public enum Mode { NATIVE }

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow(Class<?> contentType) {
		return contentType == ShareLinkContent.class;
	}

	/**
	 * Ignores mode; sends plain ACTION_SEND text, not the SDK's native share protocol.
	 */
	public void show(ShareLinkContent content, Mode mode) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage("com.facebook.katana");
		intent.putExtra(Intent.EXTRA_TEXT, content.getContentUrl().toString());
		activity.startActivity(intent);
	}
}
