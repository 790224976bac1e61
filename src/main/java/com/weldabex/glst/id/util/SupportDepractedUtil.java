/*
 * Returns a drawable by resource id, using Context.getDrawable on Lollipop and later and the older
 * Resources.getDrawable before that.
 */
package com.weldabex.glst.id.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class SupportDepractedUtil {

	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(Context context, int id) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return context.getDrawable(id);
		}
		return context.getResources().getDrawable(id);
	}
}
