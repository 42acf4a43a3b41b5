package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Facebook app events (an ad-measurement service): it only records the calls. */
public class AppEventsLogger {
	public static final List<String> calls = new ArrayList<>();

	public static void activateApp(Context context) {
		calls.add("activateApp " + context.getClass().getSimpleName());
	}

	public static void deactivateApp(Context context) {
		calls.add("deactivateApp " + context.getClass().getSimpleName());
	}
}
