/*
 * Collects static helpers for the SDK screens and the app: the shared preferences file,
 * connectivity and file checks, intents to pick or capture pictures and videos, video upload,
 * image downscaling, small string helpers and a bulk download of missing files. The capture
 * helpers create a UUID-named file in AsynkTaskDownloadFile.pathToDir and save its path as
 * "lastVideoUrl". When the result comes back, recordVideoRequest prefers the path in the result
 * intent, falls back to the path it is given, and passes the result to uploadVideoToServer, which
 * chooses the kind of upload from the same preferences.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.UUID;

/**
 * Helpers shared by the SDK screens and the app.
 */
public class UtilMethods {

	public static final String KEY_USER_EMOTIONS = "user_emotions";

	/**
	 * Every caller shares one private file named SessionManagement.PREF_NAME, so keys such as
	 * "loggedIn" and "accountEmail" are common to the app and the SDK.
	 */
	public static SharedPreferences getSharedPreferences(Activity activity) {
		return activity.getSharedPreferences(SessionManagement.PREF_NAME, Context.MODE_PRIVATE);
	}

	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and having no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void checkAppDirExists() {
		new File(AsynkTaskDownloadFile.pathToDir).mkdirs();
	}

	public static boolean checkVideoPlayable(File file, Activity activity) {
		return file.isFile() && file.length() > 0;
	}

	/**
	 * IMAGE_PICK_REQUEST_CODE picks a picture from the gallery; IMAGE_CAPTURE_REQUEST_CODE takes a
	 * new one with the camera, into a file whose path is kept as lastVideoUrl.
	 */
	public static void createIntentForResult(Activity activity, int requestCode) {
		Intent intent;
		if (requestCode == EmotionsARCamera.IMAGE_CAPTURE_REQUEST_CODE) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the picture into this file, and newAppFile also stores the file's
			// path as lastVideoUrl.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(newAppFile(activity, ".jpg"))));
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	public static void startIntentPickFile(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, EmotionsARCamera.VIDEO_PICK_REQUEST_CODE);
	}

	public static String startRecordNewVideo(Activity activity) {
		// The path is returned so the caller can hand it to recordVideoRequest, which uses it when
		// the capture result carries no data URI.
		String path = newAppFile(activity, ".mp4");
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		activity.startActivityForResult(intent, EmotionsARCamera.VIDEO_CAPTURE_REQUEST_CODE);
		return path;
	}

	private static String newAppFile(Activity activity, String extension) {
		checkAppDirExists();
		// Each call creates a fresh UUID-named file and overwrites lastVideoUrl, so only the path
		// of the latest capture is kept.
		String path = AsynkTaskDownloadFile.pathToDir + UUID.randomUUID() + extension;
		getSharedPreferences(activity).edit().putString("lastVideoUrl", path).commit();
		return path;
	}

	/**
	 * Hands the picked or recorded video (from the intent, else the given path) to the upload.
	 */
	public static void recordVideoRequest(Activity activity, int requestCode, String path, Intent intent) {
		String videoPath = getUrlFromData(intent, activity);
		if (videoPath == null || videoPath.isEmpty()) {
			videoPath = path;
		}
		if (videoPath != null && !videoPath.isEmpty()) {
			uploadVideoToServer(activity, videoPath);
		}
	}

	/**
	 * While change_media is set the video replaces the content of current_video_code; otherwise
	 * it is uploaded as new content of the recognised emotion.
	 */
	public static void uploadVideoToServer(Activity activity, String path) {
		SharedPreferences sp = getSharedPreferences(activity);
		// Missing preferences become "", so an upload without a saved e-mail or code still runs,
		// using empty values.
		if (sp.getBoolean("change_media", false)) {
			AsynkTasksManager task = new AsynkTasksManager(activity, 18);
			task.setParams(sp.getString("accountEmail", ""), null, null, sp);
			task.setPermalink(sp.getString("current_video_code", ""));
			task.setFileUrl(path);
			task.execute();
		} else {
			new AsynkTaskConnectServer(activity, path, sp.getString("current_emotion_id", ""),
					sp.getString("accountEmail", "")).execute();
		}
	}

	public static String getUrlFromData(Intent intent, Activity activity) {
		if (intent == null || intent.getData() == null) {
			return null;
		}
		Uri uri = intent.getData();
		// A content URI is resolved to a file path through the media DATA column. If the query
		// returns no cursor or no row, the URI's own path is used, as it is for file URIs.
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) return cursor.getString(0);
				} finally {
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}

	/**
	 * Writes a half-size JPEG copy of the picture into the app folder; null when it can't.
	 */
	public static String getLowerImage(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 2 decodes every second pixel in each direction, so a 4000x3000 photo
		// becomes 2000x1500, using a quarter of the memory.
		options.inSampleSize = 2;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		checkAppDirExists();
		String lowerPath = AsynkTaskDownloadFile.pathToDir + UUID.randomUUID() + ".jpg";
		try (FileOutputStream out = new FileOutputStream(lowerPath)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			return lowerPath;
		} catch (Exception e) {
			return null;
		}
	}

	public static String getFileExtension(String path) {
		int index = path.lastIndexOf(".");
		// The extension keeps its dot: "clip.v2.mp4" gives ".mp4", and a name without any dot
		// gives "".
		return index == -1 ? "" : path.substring(index);
	}

	public static String getRandomString(int length) {
		String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
		Random random = new Random();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from 26 letters and 10 digits; a length of 0 gives
			// "".
			builder.append(chars.charAt(random.nextInt(chars.length())));
		}
		return builder.toString();
	}

	public static ImageLoader getImageLoader(Activity activity) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton; it is initialised only once, with default
		// settings and the application context.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(activity.getApplicationContext()));
		}
		return imageLoader;
	}

	public static Typeface getTypeface(Activity activity) {
		return Typeface.createFromAsset(activity.getAssets(), "proxima.otf");
	}

	public static void hideRow(View row) {
		row.setVisibility(View.GONE);
	}

	public static boolean isAlphaNumeric(String text) {
		// matches requires the whole text to match, so "" and "ab-1" give false and "ab1" gives
		// true.
		return text.matches("[a-zA-Z0-9]+");
	}

	public static void showCustomToast(String message, Activity activity) {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Downloads every stored emotion's missing image and video, and every multicontent's missing
	 * image; the video permalinks on their way are kept in the "downloading" preference.
	 */
	public static void downloadNonLocalFiles(Activity activity) {
		DbHandler dbHandler = new DbHandler(activity);
		// saveFileInLocal skips files that are already downloaded or downloading, so repeated
		// calls do not restart them.
		for (EmotionLocal emotionLocal : dbHandler.getAllEmotions()) {
			emotionLocal.saveFileInLocal(activity);
		}
		SharedPreferences sp = getSharedPreferences(activity);
		// "downloading" is one string made of concatenated video permalinks, checked with contains
		// before each multicontent image download.
		String downloading = sp.getString("downloading", "");
		for (Multicontent multicontent : dbHandler.getAllMulticontents()) {
			String imageLocal = multicontent.getImageLocalUrl();
			String imageServer = multicontent.getImageServerUrl();
			if ((imageLocal == null || imageLocal.isEmpty()) && imageServer != null && !imageServer.isEmpty()
					&& !downloading.contains(multicontent.getVidPermalink())) {
				downloading += multicontent.getVidPermalink();
				// The list is committed before the task starts, so a second call sees the
				// permalink and skips it.
				sp.edit().putString("downloading", downloading).commit();
				new AsynkTaskDownloadFile(activity, 3, multicontent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
}
