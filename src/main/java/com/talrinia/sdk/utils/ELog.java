package com.talrinia.sdk.utils;

import android.util.Log;

import com.talrinia.sdk.BuildConfig;

// use ELog instead of Log calls. this will display the Log calls upon DEBUG variable: false no logs, true logs

public class ELog {

	/**
	 * Every method here logs only when BuildConfig.DEBUG is true, so release builds print nothing
	 * through this class.
	 */
	public static void i(String tag, String message){
		if(BuildConfig.DEBUG){ Log.i(tag, message);
		}
	}
	public static void e(String tag, String message){
		if(BuildConfig.DEBUG){ Log.e(tag, message);
		}
	}
	public static void d(String tag, String message){
		if(BuildConfig.DEBUG){ Log.d(tag, message);
		}
	}
	public static void v(String tag, String message){
		if(BuildConfig.DEBUG){ Log.v(tag, message);
		}
	}
	public static void w(String tag, String message){
		if(BuildConfig.DEBUG){ Log.w(tag, message);
		}
	}
}
