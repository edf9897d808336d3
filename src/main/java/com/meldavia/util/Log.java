package com.meldavia.util;

/** The app's log: hands on to android.util.Log, and takes a null message as "null". */
public final class Log {

	public static int d(String tag, String msg) {
		// Returns what android.util.Log returns, the number of bytes written.
		return android.util.Log.d(tag, String.valueOf(msg));
	}

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, String.valueOf(msg));
	}

	public static int e(String tag, String msg, Throwable tr) {
		return android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
