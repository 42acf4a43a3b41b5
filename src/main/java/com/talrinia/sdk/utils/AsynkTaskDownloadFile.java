/*
 * Downloads one remote file into a folder on external storage and records where it landed. The
 * action code picks source and target: 1 is an EmotionLocal's image, 2 its video, 3 a
 * Multicontent's image. doInBackground streams into a ".part" file and renames it on completion.
 * It returns 0 on success, 1 on cancel, 2 on an exception and 100 when the extension is "null".
 * onPostExecute turns that code into database updates and, for action 3, removes the permalink
 * from the "downloading" shared preference. The volatile finished flag is shared between the UI
 * thread, which sets it on cancel, and the copy loop.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public class AsynkTaskDownloadFile extends AsyncTask<Integer, Integer, Integer> {

	String tag = "com.cb.emotions";
	Activity activity;
	EmotionLocal emotionLocal;
	Multicontent multi;
	String fileLocationUrl;
	String extension = "";
	String randomFilename = UUID.randomUUID().toString().substring(0, 18);
	public final static String FOLDER_APP_DESTINATION = "emotionsAPP";
	/**
	 * Computed once when the class loads, and shared by every task.
	 */
	public static final String pathToDir = Environment.getExternalStorageDirectory() + "/" + FOLDER_APP_DESTINATION + "/";
	String result = "";
	String localPath = "";
	/**
	 * Volatile because cancel() writes it on the UI thread while the copy loop reads it on the
	 * worker thread.
	 */
	volatile boolean finished = false;
	DbHandler dbHandler;
	int action = 0;
	/**
	 * Both timeouts are in milliseconds.
	 */
	private final int TIMEOUT_CONNECTION = 5000;
	private final int TIMEOUT_SOCKET = 30000;
	/**
	 * Any action other than 1 or 2 leaves fileLocationUrl null, and the split then throws. The
	 * extension is the text after the last dot; for example, clip.mp4 gives mp4, and a URL with no
	 * dot gives the whole URL.
	 */
	public AsynkTaskDownloadFile(Activity activity, EmotionLocal emotionLocal, int action) {
		this.activity = activity;
		this.action = action;
		if (action == 1) fileLocationUrl = emotionLocal.getImg_path_server();
		else if (action == 2) fileLocationUrl = emotionLocal.getVid_path_server();
		String[] splitArray = fileLocationUrl.split("\\.");
		extension = splitArray[splitArray.length - 1];
		ELog.d(tag, "File extension is: " + extension);
		this.emotionLocal = emotionLocal;
		this.dbHandler = new DbHandler(activity);
	}
	/**
	 * Only action 3 sets a URL here; other actions hit the same null split.
	 */
	public AsynkTaskDownloadFile(Activity activity, int action, Multicontent multi) {
		this.activity = activity;
		this.action = action;
		this.multi = multi;

		if (action == 3) fileLocationUrl = multi.getImageServerUrl();

		String[] splitArray = fileLocationUrl.split("\\.");
		extension = splitArray[splitArray.length - 1];
		ELog.d(tag, "File extension is: " + extension);
		this.dbHandler = new DbHandler(activity);
	}


	@Override
	protected void onPostExecute(Integer result) {

		if(action == 1 || action == 2) {

			if(result == 0){
				// Action 2 fetched the video, action 1 the image.
				if(action == 2) {
					emotionLocal.setVid_path_local(localPath);
					emotionLocal.setDownloadingVideo(0);
					emotionLocal.setVideoDownloaded(1);
					dbHandler.updateEmotion(emotionLocal);
					ELog.d(tag, "Video has been downloaded.");
					// Item is multicontent
					if(emotionLocal.getIsMulticontent() == 1){
						Multicontent multi = emotionLocal.getCurrentMulticontent(activity);
						if(multi != null) {
							multi.setVid_path_local(localPath);
							dbHandler.updateMulticontent(multi);
						}
					}
				}
				else {
					emotionLocal.setImg_path_local(localPath);
					emotionLocal.setImageDownloaded(1);
					emotionLocal.setDownloadingImg(0);
					dbHandler.updateEmotion(emotionLocal);
				}
				finished = true;
				ELog.d("com.cb.emotions", "File was saved in this path: " + localPath);
			}
			else{
				// On failure the flag of the file that failed is cleared, and the emotion is saved.
				if(action == 2)
					emotionLocal.setDownloadingVideo(0);
				else
					emotionLocal.setDownloadingImg(0);

				dbHandler.updateEmotion(emotionLocal);
				// Holds the exception message after code 2; it stays "" after codes 1 and 100, and
				// can be null when the exception has no message.
				if(this.result != null) ELog.d(tag, this.result);
				ELog.d(tag, "Something went wrong downloading file to local folder");
			}
		}
		else if(action == 3){
			if(result == 0){
				multi.setImageLocalUrl(localPath);
				dbHandler.updateMulticontent(multi);
				ELog.d(tag, "Database updated successfully. Multicontent updated.");
			}
			else{
				ELog.d(tag, "Error downloading multicontent image file.");
			}
			// Runs on success and failure alike. String.replace removes every occurrence of the
			// permalink from the stored string, and commit writes synchronously on the UI thread.
			SharedPreferences prefs = EmotionsARCamera.getSharedPreferences(activity);
			String currentDownloadings = prefs.getString("downloading", "");
			if(currentDownloadings.contains(multi.getVidPermalink()))
				currentDownloadings = currentDownloadings.replace(multi.getVidPermalink(), "");
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("downloading", currentDownloadings).commit();
		}


		super.onPostExecute(result);
	}

	@Override
	protected Integer doInBackground(Integer... params) {

		// A URL that is the text null, or ends in .null, gives the extension "null". Code 100 then
		// skips the network and goes to the failure path.
		if(extension == null || (extension != null && extension.equals("null"))){
			return 100;
		}
		else {
			try {
				URL url = new URL(fileLocationUrl);

				long startTime = System.currentTimeMillis();

				Log.i(tag, "Download beginning: " + fileLocationUrl);
				URLConnection ucon = url.openConnection();
				// The connect timeout is 5 s and the read timeout is 30 s.
				ucon.setReadTimeout(TIMEOUT_SOCKET);
				ucon.setConnectTimeout(TIMEOUT_CONNECTION);

				File destinationFolder = new File(pathToDir);
				// mkdir creates only the last level and its result is ignored; if the folder is
				// missing, opening the output stream throws and the task returns 2.
				if(!destinationFolder.exists())
					destinationFolder.mkdir();

				// The UUID string is 36 characters, so substring(10) keeps the last 26 and adds
				// randomness before the permalink. Other actions reuse the emotion's permalink, so
				// a repeat download targets the same file.
				if(action == 3) // multicontent
					localPath = destinationFolder + "/" + UUID.randomUUID().toString().substring(10) + multi.getVidPermalink() + "." + extension;
				else
					localPath = destinationFolder + "/" + emotionLocal.getPermalink() + "." + extension;

				ELog.d("com.cb.emotions", "File location in local folder is: " + localPath);

				File file = new File(localPath);
				// Compares canonical paths, so a permalink containing ../ that resolves outside
				// the folder raises IOException and code 2.
				if(!isInsideFolder(destinationFolder, file)){
					throw new IOException("File location is outside the destination folder: " + localPath);
				}
				// The download is written beside the file, so a failed or cancelled one leaves an
				// earlier copy as it was.
				File partFile = new File(localPath + ".part");

				// This call opens the connection, so the timeouts set above apply to it.
				InputStream inputStream = ucon.getInputStream();
				int bufLen = 4 * 1024;
				try (InputStream is = new BufferedInputStream(inputStream, bufLen);
					 OutputStream os = new FileOutputStream(partFile)) {

					byte[] bytes = new byte[bufLen];
					int read;

					Log.i("com.cb.emotions", "Buffers ready");
					while ((read = is.read(bytes)) != -1) {
						os.write(bytes, 0, read);

						// finished is set by cancel(). It is checked after each 4 KB chunk.
						if(finished){ // If Task has been cancelled
							break;
						}
					}

					os.flush();
				}
				// A cancelled download is dropped and counts as failed.
				if(finished){
					partFile.delete();
					return 1;
				}
				// Any earlier copy is replaced by the complete new one.
				if(file.exists()){
					file.delete();
				}
				partFile.renameTo(file);
					Log.i(tag, "Download completed in "
						+ ((System.currentTimeMillis() - startTime) / 1000)
						+ " sec");

			} catch (Exception e) {
				this.result = e.getMessage();
				return 2; // Codes 2 stands to error or exception
			}
			return 0;
		}
	}

	/**
	 * The trailing separator stops a sibling such as emotionsAPP2 from matching emotionsAPP by
	 * prefix alone.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * True after a successful download or a cancel, false after an error.
	 */
	public boolean hasFinished(){
		return finished;
	}

	/**
	 * This is separate from AsyncTask.cancel(boolean). It stops the copy loop, and the download
	 * then counts as failed. It is ignored for action 3.
	 */
	public void cancel(){
		if(action != 3) {
			this.finished = true;
			ELog.d(tag, "Task download file aborted");
		}
	}

	@Override
	protected void onCancelled(){
		ELog.d(tag, "Asynktask download file onCancelled() called");
		// AsyncTask skips onPostExecute when cancelled, so this is the only cleanup. It clears the
		// video flag for actions 1 and 2, and action 3 gets no cleanup here.
		if(action == 1 || action == 2) {
			emotionLocal.setDownloadingVideo(0);
			dbHandler.updateEmotion(emotionLocal);
			this.finished = true;
		}
		super.onCancelled();
	}


}
