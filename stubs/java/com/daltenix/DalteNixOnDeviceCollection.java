package com.daltenix;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/** Stand-in for the DalteNix AR engine (no registry serves it): a collection held on the device, read from its collection.json. */
public class DalteNixOnDeviceCollection {
	final String token;
	private final String name;
	private final LinkedHashMap<String, DalteNixItem> items = new LinkedHashMap<>();

	DalteNixOnDeviceCollection(JSONObject json) {
		token = json.optString("token", "");
		name = json.optString("name", "");
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.optJSONObject(i);
			items.put(item.optString("name", "item" + i), DalteNixItem.parse(item));
		}
	}

	public String getName() {
		return name;
	}

	public ArrayList<String> listItems() {
		return new ArrayList<>(items.keySet());
	}

	public DalteNixItem getItem(String name) {
		return items.get(name);
	}
}
