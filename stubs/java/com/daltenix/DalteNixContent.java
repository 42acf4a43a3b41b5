package com.daltenix;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Stand-in for the DalteNix AR engine (no registry serves it): an AR content (type 1 video, 3 hyperlink). While tracked it is a plain view over the
 * camera screen; a click on it calls its listener.
 */
public class DalteNixContent extends DalteNixContentBase {
	public int mType;
	public String mId;
	public String mHyperlinkUrl;
	int wrapMode;
	private DalteNixTouchEventInterface.OnContentClickListener clickListener;
	private View view;

	DalteNixContent(int type, JSONObject json) {
		mType = type;
		mId = json.optString("id", "");
		mHyperlinkUrl = json.optString("url", "");
	}

	static DalteNixContent parse(JSONObject json) {
		String type = json.optString("type", "");
		if (type.contains("video")) return new DalteNixContentVideo(json);
		return new DalteNixContent(type.equals("hyperlink") ? 3 : 0, json);
	}

	public void setContentClickListener(DalteNixTouchEventInterface.OnContentClickListener listener) {
		clickListener = listener;
	}

	/** 1 scales the content to fill the item, 2 keeps its size. */
	public void setWrapMode(int wrapMode) {
		this.wrapMode = wrapMode;
	}

	@Override
	void show(DalteNixActivity activity) {
		TextView label = new TextView(activity);
		label.setText(mType == 1 ? "video" : mHyperlinkUrl);
		label.setTextColor(Color.WHITE);
		label.setBackgroundColor(mType == 1 ? 0xCC1565C0 : 0xCC2E7D32);
		label.setPadding(24, 24, 24, 24);
		label.setTag(this);
		label.setOnClickListener(v -> {
			if (clickListener != null) clickListener.onClick(this);
		});
		view = label;
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(label,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	void hide() {
		if (view != null && view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
		view = null;
	}
}
