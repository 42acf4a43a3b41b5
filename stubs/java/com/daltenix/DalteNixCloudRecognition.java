package com.daltenix;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Stand-in for the DalteNix AR engine (no registry serves it): the cloud recognition client. It sets the collection through the CRSConnect's connect and
 * searches a frame through its search, turning the server's JSON answer into results.
 */
public class DalteNixCloudRecognition {

	/** Searches one frame; the returned delivery hands the outcome to the response handler. */
	public interface SearchController {
		Runnable search(byte[] frame);
	}

	private static DalteNixCloudRecognition instance;
	private CRSConnect connect;
	private DalteNixSearchResponseHandler responseHandler;
	private boolean embedCustom;
	private String collectionToken = "";
	private int queryId;

	public static synchronized DalteNixCloudRecognition Instance() {
		if (instance == null) instance = new DalteNixCloudRecognition();
		return instance;
	}

	public void setCRSConnect(CRSConnect connect) {
		this.connect = connect;
	}

	public void setDalteNixSearchResponseHandler(DalteNixSearchResponseHandler handler) {
		this.responseHandler = handler;
	}

	/** On-device items are then tracked from their own collection as well. */
	public void setEmbedCustom(boolean embedCustom) {
		this.embedCustom = embedCustom;
	}

	public SearchController getSearchController() {
		return this::search;
	}

	public void setCollection(final String token, final SetCloudCollectionListener listener) {
		collectionToken = token;
		final CRSConnect crs = connect;
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try {
				crs.connect(new ConnectParams(), (status, answer) -> main.post(() -> {
					if (status == 200) listener.collectionReady();
					else listener.setCollectionFailed(new DalteNixError("Collection refused (" + status + "): " + answer));
				}));
			} catch (IOException e) {
				main.post(() -> listener.setCollectionFailed(new DalteNixError(String.valueOf(e.getMessage()))));
			}
		}, "daltenix-connect").start();
	}

	private Runnable search(byte[] frame) {
		final int id = ++queryId;
		final long start = System.currentTimeMillis();
		final DalteNixSearchResponseHandler handler = responseHandler;
		final int[] status = {0};
		final String[] answer = {null};
		try {
			connect.search(new SearchParams(frame, collectionToken), (s, a) -> {
				status[0] = s;
				answer[0] = a;
			});
			if (status[0] != 200) throw new IOException("Search answered " + status[0] + ": " + answer[0]);
			final ArrayList<DalteNixResult> results = new ArrayList<>();
			JSONArray array = new JSONObject(answer[0]).getJSONArray("results");
			for (int i = 0; i < array.length(); i++) {
				results.add(new DalteNixResult(DalteNixItem.parse(array.getJSONObject(i).getJSONObject("item"))));
			}
			final long duration = System.currentTimeMillis() - start;
			return () -> handler.searchResults(results, duration, id);
		} catch (Exception e) {
			final DalteNixError error = new DalteNixError(String.valueOf(e.getMessage()));
			return () -> handler.searchFailed(error, id);
		}
	}
}
