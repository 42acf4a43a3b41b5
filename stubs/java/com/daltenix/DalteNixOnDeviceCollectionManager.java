/*
 * Runs synchronously on the caller's thread: only the first collection.json entry is parsed,
 * progress is reported once as 1 before collectionAdded, a repeated token replaces the older
 * collection, and any exception goes to addCollectionFailed.
 */
package com.daltenix;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the DalteNix AR engine (no registry serves it): adds collections from a zip in the app's assets (its collection.json) and keeps them by
 * token.
 */
public class DalteNixOnDeviceCollectionManager {

	public interface AddCollectionListener {
		void collectionAdded(DalteNixOnDeviceCollection collection);

		void addCollectionFailed(DalteNixError error);

		void addCollectionProgress(float progress);
	}

	private static DalteNixOnDeviceCollectionManager instance;
	private final HashMap<String, DalteNixOnDeviceCollection> collections = new HashMap<>();

	public static synchronized DalteNixOnDeviceCollectionManager Instance() {
		if (instance == null) instance = new DalteNixOnDeviceCollectionManager();
		return instance;
	}

	public DalteNixOnDeviceCollection get(String token) {
		return collections.get(token);
	}

	public void addCollection(String assetZip, AddCollectionListener listener) {
		try (ZipInputStream zip = new ZipInputStream(CraftARSDK.Instance().activity.getAssets().open(assetZip))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
				if (!entry.getName().equals("collection.json")) continue;
				ByteArrayOutputStream json = new ByteArrayOutputStream();
				zip.transferTo(json);
				DalteNixOnDeviceCollection collection = new DalteNixOnDeviceCollection(new JSONObject(json.toString("UTF-8")));
				collections.put(collection.token, collection);
				listener.addCollectionProgress(1f);
				listener.collectionAdded(collection);
				return;
			}
			listener.addCollectionFailed(new DalteNixError(assetZip + " holds no collection.json"));
		} catch (Exception e) {
			listener.addCollectionFailed(new DalteNixError(String.valueOf(e.getMessage())));
		}
	}
}
