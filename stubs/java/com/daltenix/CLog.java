package com.daltenix;

import android.util.Log;

/** Stand-in for the DalteNix AR engine (no registry serves it): the engine's log switches. */
public class CLog {
	public static boolean showInfoLogs = true;
	public static boolean showWarningLogs = true;
	public static boolean showErrorLogs = true;
	private static final String TAG = "DalteNix";

	public static void i(String message) {
		if (showInfoLogs) Log.i(TAG, message);
	}

	public static void d(String message) {
		if (showInfoLogs) Log.d(TAG, message);
	}

	public static void e(String message) {
		if (showErrorLogs) Log.e(TAG, message);
	}
}
