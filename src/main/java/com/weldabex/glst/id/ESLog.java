/*
 * Wraps android.util.Log so callers can log under the app-wide tag or their own. Verbose, debug,
 * info and warn calls are gated by RELEASE, which comes from AppConst.LOG_FLAG, and return 0
 * without logging when it is set, while error calls always reach the log. The Throwable overloads
 * append a stack trace from getStackTraceString after a newline, except the error ones, which pass
 * the throwable straight to Log.e.
 */
package com.weldabex.glst.id;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ESLog {
	private static final String TAG = AppConst.LOG_TAG;

	public static final int VERBOSE = Log.VERBOSE;
	public static final int DEBUG = Log.DEBUG;
	public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
	public static final int ASSERT = Log.ASSERT;

    /**
     * True only when AppConst.LOG_FLAG is false, so with the flag set to true every level logs.
     */
    private static final boolean RELEASE = !AppConst.LOG_FLAG;

	private ESLog() {}

    public static int v(String msg) {
        // Returning 0 matches the byte count Log.println would report if nothing were written.
        if (RELEASE) return 0;
        return println(VERBOSE, TAG, msg);
    }
	public static int v(String tag, String msg) {
        if (RELEASE) return 0;
		return println(VERBOSE, tag, msg);
	}
	public static int v(String tag, String msg, Throwable tr) {
        if (RELEASE) return 0;
        return println(VERBOSE, tag, msg + '\n' + getStackTraceString(tr));
    }

    public static int d(String msg) {
        if (RELEASE) return 0;
        return println(DEBUG, TAG, msg);
    }

	public static int d(String tag, String msg) {
        if (RELEASE) return 0;
        return println(DEBUG, tag, msg);
	}
	public static int d(String tag, String msg, Throwable tr) {
        if (RELEASE) return 0;
        return println(DEBUG, tag, msg + '\n' +
				getStackTraceString(tr));
	}

    public static int i(String msg) {
        if (RELEASE) return 0;
        return println(INFO, TAG, msg);
    }
	public static int i(String tag, String msg) {
        if (RELEASE) return 0;
		return println(INFO, tag, msg);
	}
	public static int i(String tag, String msg, Throwable tr) {
        if (RELEASE) return 0;
		return println(INFO, tag, msg + '\n' +
				getStackTraceString(tr));
	}

	public static int w(String msg) {
        if (RELEASE) return 0;
        return println(WARN, TAG, msg);
    }
	public static int w(String tag, String msg) {
        if (RELEASE) return 0;
        return println(WARN, tag, msg);
	}
	public static int w(String tag, String msg, Throwable tr) {
        if (RELEASE) return 0;
		return println(WARN, tag, msg + '\n' +
				getStackTraceString(tr));
	}
	public static int w(String tag, Throwable tr) {
        if (RELEASE) return 0;
		return println(WARN, tag, getStackTraceString(tr));
	}

	public static int e(String msg) {
        // Error messages skip the RELEASE check, so they are logged in every build.
        return println(ERROR, TAG, msg);
    }
	public static int e(String tag, String msg) {
        return println(ERROR, tag, msg);
	}
	public static int e(String msg, Throwable tr) {
		return Log.e(TAG, msg, tr);
	}
	public static int e(String tag, String msg, Throwable tr) {
		return Log.e(tag, msg, tr);
	}


	public static String getStackTraceString(Throwable tr) {
		// A null throwable yields an empty string, so the overloads above log just the message
		// followed by a newline.
		if (tr == null) {
			return "";
		}

		final StringWriter sw = new StringWriter();
		tr.printStackTrace(new PrintWriter(sw));

		return sw.toString();
	}

	public static int println(int priority, String tag, String msg) {
		// Every overload except the Throwable error ones funnels through here, and the priority
		// constant selects the logcat level.
		return Log.println(priority, tag, msg);
	}

}
