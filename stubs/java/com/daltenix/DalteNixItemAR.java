package com.daltenix;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/** Stand-in for the DalteNix AR engine (no registry serves it): an item with AR contents (content.contents in its JSON). */
public class DalteNixItemAR extends DalteNixItem {
	private final ArrayList<DalteNixContentBase> contents = new ArrayList<>();

	DalteNixItemAR(JSONObject json) {
		super(json);
		JSONArray array = json.optJSONObject("content").optJSONArray("contents");
		for (int i = 0; array != null && i < array.length(); i++) {
			contents.add(DalteNixContent.parse(array.optJSONObject(i)));
		}
	}

	@Override
	public boolean isAR() {
		return true;
	}

	public ArrayList<DalteNixContentBase> getContents() {
		return contents;
	}
}
