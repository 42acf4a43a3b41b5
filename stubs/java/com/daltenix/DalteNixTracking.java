/*
 * Tracking here uses no image input: startTracking shows and reports each untracked item at once,
 * untracking hides contents without calling trackingLost, and trackingTimeoutOver is never called.
 */
package com.daltenix;

import java.util.ArrayList;

/**
 * Stand-in for the DalteNix AR engine (no registry serves it): the tracker. startTracking reports every item it holds as tracked and shows its contents;
 * stopTracking hides them again.
 */
public class DalteNixTracking {

	public interface TrackingEventsHandler {
		void trackingStarted(DalteNixItemAR item);

		void trackingLost(DalteNixItemAR item);

		void trackingTimeoutOver();
	}

	private static DalteNixTracking instance;
	private final ArrayList<DalteNixItemAR> items = new ArrayList<>();
	private final ArrayList<DalteNixItemAR> tracked = new ArrayList<>();
	private TrackingEventsHandler handler;

	public static synchronized DalteNixTracking Instance() {
		if (instance == null) instance = new DalteNixTracking();
		return instance;
	}

	public void setTrackingEventsHandler(TrackingEventsHandler handler) {
		this.handler = handler;
	}

	public DalteNixError addItem(DalteNixItemAR item) {
		if (items.contains(item)) return new DalteNixError("Item already added");
		items.add(item);
		return null;
	}

	public void removeItem(DalteNixItemAR item) {
		untrack(item);
		items.remove(item);
	}

	public void removeAllItems() {
		for (DalteNixItemAR item : new ArrayList<>(items)) removeItem(item);
	}

	public void startTracking() {
		DalteNixActivity activity = CraftARSDK.Instance().activity;
		for (DalteNixItemAR item : new ArrayList<>(items)) {
			if (tracked.contains(item)) continue;
			tracked.add(item);
			for (DalteNixContentBase content : item.getContents()) content.show(activity);
			if (handler != null) handler.trackingStarted(item);
		}
	}

	public void stopTracking() {
		for (DalteNixItemAR item : new ArrayList<>(tracked)) untrack(item);
	}

	private void untrack(DalteNixItemAR item) {
		if (tracked.remove(item)) {
			for (DalteNixContentBase content : item.getContents()) content.hide();
		}
	}
}
