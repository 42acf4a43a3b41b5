package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Flurry analytics (no served version has onStartSession(Context, String)): it only records the calls. */
public class FlurryAgent {
	public static final List<String> calls = new ArrayList<>();

	public static void onStartSession(Context context, String apiKey) {
		calls.add("onStartSession " + context.getClass().getSimpleName() + " " + apiKey);
	}

	public static void onEndSession(Context context) {
		calls.add("onEndSession " + context.getClass().getSimpleName());
	}
}
