/*
 * Uploads a recorded video as a multipart POST to the server's upload_video_multi_content
 * endpoint. sendFileToServer runs on the background thread and leaves its results in the
 * server_code_response and server_video_url fields. onPostExecute then reads those fields on the
 * UI thread: with a code, it stores a new Multicontent for the permalink in the database and shows
 * the code in a toast; without one, it shows an error toast.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.models.Multicontent;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AsynkTaskConnectServer extends AsyncTask<Integer, Integer, Integer> {

	public String permalink, fileName, userEmail, filePath;
	public String tag = "com.cb.emotions";
	Activity activity;
	String serverResponse;
	DbHandler dbHandler;
	String Tag = "EMOTIONSAPP";
	String secCode = "YOUR_SECURITY_TOKEN"; // Security code verification on server's side
	/**
	 * Replaced in the constructor, so this default value is not used for requests.
	 */
	String urlServer = "https://uploads.example/upload_video_multi_content";
	/**
	 * Stays null unless the server reports error 0, which is what onPostExecute tests.
	 */
	String server_code_response; // Response from server, a secure code
	String separator = "--";
	String server_video_url = ""; // Response from server, a video server path

	public AsynkTaskConnectServer(Activity activity, String filePath, String permalink, String userEmail) {
		this.activity = activity;
		this.filePath = filePath;
		this.permalink = permalink;
		this.userEmail = userEmail;
		// The activity must be an EmotionsARCamera or this cast throws ClassCastException. The
		// endpoint name is appended with no separator, so server_url needs a trailing slash.
		this.urlServer = ((EmotionsARCamera) activity).server_url + "upload_video_multi_content";
		dbHandler = new DbHandler(activity);
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		// The String returned by sendFileToServer is always null and is ignored; the results
		// travel through the fields instead.
		sendFileToServer();
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// A null or empty code means failure: an exception was thrown, the server sent a non-zero
		// error, or the reply had no secure_code.
		if (server_code_response == null || server_code_response.isEmpty()) {
			EmotionsARCamera.showCustomToast("Something went wrong uploading video", activity);
		}
		else {
			Multicontent multicontent = new Multicontent(permalink, server_code_response);
			multicontent.setVid_path_server(server_video_url);
			ELog.d(tag, "Multicontent added to DB");
			dbHandler.addMulticontent(multicontent);
			EmotionsARCamera.showCustomToast("Your code is: " + server_code_response, activity);
		}
		super.onPostExecute(result);
	}

	// Uploads the video file with its metadata and reads the secure code from the reply
	public String sendFileToServer() {
		HttpClient httpclient = new DefaultHttpClient();
		// A number from 0 to 99999, sent as the fileName part and used as the uploaded part's
		// name, for example 4821 becomes 4821.mp4.
		String fileNameForServer = String.valueOf(new Random().nextInt(100000));
		Log.e(Tag, "file location: " + this.filePath);

		try {
			Log.e(Tag, "Starting Http File Sending to URL");
			Log.e(Tag, "permalink: " + permalink);
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			reqEntity.addPart("fileName", new StringBody(fileNameForServer));
			reqEntity.addPart("securityToken", new StringBody(secCode));
			reqEntity.addPart("userEmail", new StringBody(userEmail));
			reqEntity.addPart("permalink", new StringBody(permalink));

			File file = new File(filePath);
			ELog.d(tag, "File to upload length: " + file.length());

			// The file is streamed from disk while the request is sent.
			FileBody bab = new FileBody(file, ContentType.DEFAULT_BINARY, fileNameForServer + ".mp4");
			reqEntity.addPart("uploadedFile", bab);
			HttpPost httppost = new HttpPost(urlServer);
			httppost.setEntity(reqEntity);

			HttpResponse response = httpclient.execute(httppost);
			if (response != null) {
				response.getStatusLine();
				serverResponse = EntityUtils.toString(response.getEntity());
				try {
					JSONObject jobject = new JSONObject(serverResponse);
					// optString returns "" rather than null for a missing key, so parseInt("")
					// throws NumberFormatException, the inner catch handles it and the code stays
					// null. With {"error":"0","secure_code":"AB12"} the code becomes AB12, while
					// error "3" leaves both result fields unset.
					String errorStr = jobject.optString("error");
					if (errorStr != null) {
						int error = Integer.parseInt(errorStr);
						if (error == 0) {
							// A reply without secure_code yields "", which onPostExecute also
							// treats as failure.
							server_code_response = jobject.optString("secure_code");
							server_video_url = jobject.optString("vid_url");
							ELog.d(Tag, "Server code response is:" + server_code_response);
						}
					}

				} catch (Exception e) {
					Log.e(tag, "Error parsing response from server");
				}
			}

		} catch (MalformedURLException e) {
			Log.e(Tag, "URL error: " + e.getMessage(), e);

		} catch (IOException e) {
			Log.e(Tag, "IO error: " + e.getMessage(), e);
		}
		return null;
	}


}
