package com.printer.sdk.utils;

import android.util.Log;

/**
 * Logging through android.util.Log, as the SDK's classes call it.
 */
public class XLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
}
