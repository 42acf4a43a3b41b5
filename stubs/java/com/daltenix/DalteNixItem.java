package com.daltenix;

import org.json.JSONObject;

/** Stand-in for the DalteNix AR engine (no registry serves it): a recognisable item, as its collection's JSON describes it. */
public class DalteNixItem {
	private final JSONObject json;

	DalteNixItem(JSONObject json) {
		this.json = json;
	}

	/** An item with AR content is an AR item. */
	static DalteNixItem parse(JSONObject json) {
		return json.has("content") ? new DalteNixItemAR(json) : new DalteNixItem(json);
	}

	public String getJson() {
		return json.toString();
	}

	public boolean isAR() {
		return false;
	}
}
