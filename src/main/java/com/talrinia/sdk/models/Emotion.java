/*
 * Reads an emotion's image, local-save, wrap-mode, multivideo and multicontent fields from a JSON
 * object, using defaults for keys that are missing.
 */
package com.talrinia.sdk.models;

import org.json.JSONObject;

/**
 * A recognised emotion, read from the product data the recognition server answers with.
 */
public class Emotion {
	private String mImageUrl;
	private String saveLocal;
	private String wrapMode;
	private int multivideo;
	private boolean multicontent;

	public Emotion(JSONObject json) {
		// isNull is true for a missing key or a JSON null, so both give "" here instead of the
		// text that optString would return for a null.
		mImageUrl = json.isNull("image") ? "" : json.optString("image");
		saveLocal = json.isNull("local_save") ? "" : json.optString("local_save");
		wrapMode = json.optString("video_wrap_mode", "");
		multivideo = json.optInt("multivideo", 0);
		// Only the value 1 counts as true; 0, 2 or a missing key all give false.
		multicontent = json.optInt("multicontent", 0) == 1;
	}

	public String getmImageUrl() {
		return mImageUrl;
	}

	public String isSaveLocal() {
		return saveLocal;
	}

	public String getWrapMode() {
		return wrapMode;
	}

	public int getMultivideo() {
		return multivideo;
	}

	public boolean isMulticontent() {
		return multicontent;
	}

	public void setMulticontent(boolean multicontent) {
		this.multicontent = multicontent;
	}

	public interface Listener {
		void onStateChange(boolean stateChanged);
	}
}
