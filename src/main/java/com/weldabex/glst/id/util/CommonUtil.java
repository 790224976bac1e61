/*
 * Static helpers for delayed runs on a timer thread or the main thread, and for stream-to-file
 * copying shared by the asset copy and downloads. They also convert dp to pixels and resolve page
 * URLs against the copied web app.
 */
package com.weldabex.glst.id.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;

import com.weldabex.glst.id.ESLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Timer;
import java.util.TimerTask;

public class CommonUtil {

	public static void timer_once(final Runnable runnable, long delay) {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Cancelling first ends the timer's thread after this single run; the runnable
				// runs off the main thread.
				timer.cancel();
				runnable.run();
			}
		}, delay);
	}

	public static void timer_once_uithread(Activity activity, Runnable runnable, long delay) {
		new Handler(activity.getMainLooper()).postDelayed(runnable, delay);
	}

	// writes in to file, its parent folders made, and closes in
	public static void saveToFile(InputStream in, File file) throws IOException {
		// getParentFile is null for a bare file name, so file must include a folder.
		file.getParentFile().mkdirs();
		try (InputStream source = in) {
			// try-with-resources closes in even when the copy fails; an existing file is
			// overwritten.
			Files.copy(source, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static boolean downloadFromUrl(Context context, String url, String path) {
		try {
			// Any IOException is logged and reported as false.
			saveToFile(new URL(url).openStream(), new File(path));
			return true;
		} catch (IOException e) {
			ESLog.e("download failed : " + url, e);
			return false;
		}
	}

	public static int PixelFromDP(Context context, int dp) {
		// E.g. density 1.5 and 15 dp give 22.5, which rounds to 23 px.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	// a URL with a scheme loads as it is; a relative one from the pages in files/webApp
	public static void loadUrlToWebView(Context context, WebView webView, String url) {
		if (Uri.parse(url).getScheme() != null) {
			webView.loadUrl(url);
		} else {
			webView.loadUrl("file://" + context.getFilesDir() + "/webApp/" + url);
		}
	}
}
