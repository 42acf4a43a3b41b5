package com.talrinia.sdk.utils.file_download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.talrinia.sdk.utils.ELog;
import com.talrinia.sdk.utils.ShareHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFile extends AsyncTask<Integer, Integer, Integer> {

    public static final String FOLDER_APP_DESTINATION = "emotionsAPP"; // Folder name to store the app data.

    public static final String pathToDir = Environment.getExternalStorageDirectory() + "/" + FOLDER_APP_DESTINATION + "/"; // File path to main Dir

    String tag = "com.cb.emotions";
    String extension = "";

    String result = "";
    String fileLocationUrl;
    String localPath = "";
    String filename = "";

    Activity activity;

    ProgressDialog barProgressDialog;

    private final int TIMEOUT_CONNECTION = 5000;//5sec
    private final int TIMEOUT_SOCKET = 10000;//10sec

    public DownloadFile(Activity activity, String fileLocationUrl) {
        this.activity = activity;
        this.fileLocationUrl = fileLocationUrl;

        // Get the extension part from the fileLocationUrl
        String fileDetailsArray[] = fileLocationUrl.split("\\/");
        String fileAndExtension = fileDetailsArray[fileDetailsArray.length - 1];
        String fileAndExtensionArray[] = fileAndExtension.split("\\.");
        extension = fileAndExtensionArray[fileAndExtensionArray.length - 1];
        // The last dot-separated part of the URL's final segment is the extension and the part
        // before it is the name, so "a/photo.v2.jpg" gives "v2" and "jpg". A final segment without
        // a dot has no name.
        filename = fileAndExtensionArray.length > 1 ? fileAndExtensionArray[fileAndExtensionArray.length - 2] : "";

        ELog.d(tag, "File extension is: " + extension);

        // An empty name comes from a final segment such as ".png" or one without a dot, so a
        // timestamped name is used instead.
        if (filename.length() == 0) {
            filename = "emotion" + "-" + String.valueOf(System.currentTimeMillis());
        }

        barProgressDialog = new ProgressDialog(activity);
        barProgressDialog.setIndeterminate(true);
        barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        barProgressDialog.setCancelable(true);
        // The spinner is shown as soon as the task is built and is dismissed only in
        // onPostExecute.
        barProgressDialog.show();
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (barProgressDialog != null && barProgressDialog.isShowing()) {
            barProgressDialog.dismiss(); // dismiss ProgressDialog when download completed.
        }

        // Only code 0 (success) shares the file; 2 (failed download) and 100 do not.
        if (result == 0) {
            ShareHandler.share_image(activity, localPath);
        }

        super.onPostExecute(result);
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // A URL ending in ".null" is refused with code 100 and never downloaded.
        if (extension == null || extension.equals("null")) {
            return 100;
        }

        try {
            URL url = new URL(fileLocationUrl);

            long startTime = System.currentTimeMillis();
            Log.i(tag, "Download beginning: " + fileLocationUrl);

            URLConnection ucon = url.openConnection();
            ucon.setReadTimeout(TIMEOUT_SOCKET);
            ucon.setConnectTimeout(TIMEOUT_CONNECTION);

            File applicationDirectory = new File(pathToDir);

            if (!applicationDirectory.exists()) {
                applicationDirectory.mkdir();
            }

            // Creating the path for the file in your local device
            localPath = applicationDirectory + "/" + filename + "."
                    + this.extension;

            ELog.d(tag, "File location in local folder is: " + localPath);

            // to store the file in your device
            File filePath = new File(localPath);
            // The download is written beside it, so a failed one leaves an earlier file as it was.
            File partFile = new File(localPath + ".part");

            // create a new file, to save the downloaded file
            partFile.createNewFile();

			/*
             * Define InputStreams to read from the URLConnection.
			 */
            InputStream is = ucon.getInputStream();

            try (BufferedInputStream bis = new BufferedInputStream(is, 1024 * 2);
                 FileOutputStream fos = new FileOutputStream(partFile)) {

                byte[] buffer = new byte[1024 * 2];

                Log.i(tag, "Buffers ready");

                int n = 0;

				/*
                 * Read bytes to the Buffer until there is nothing more to read(-1).
				 */
                while ((n = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, n);
                }
                fos.flush();
            }
            // An earlier file with the same name is removed, so each download replaces it.
            if (filePath.exists()) {
                filePath.delete();
            }
            partFile.renameTo(filePath);

            long finishTime = System.currentTimeMillis();
            // Integer division truncates, so 1999 ms is logged as 1 sec.
            long timeSpentInSeconds = (finishTime - startTime) / 1000;
            Log.i(tag, "Download completed in " + timeSpentInSeconds
                    + " sec");
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            // This field keeps the failure message; onPostExecute only receives the code.
            result = e.getMessage();
            return 2; // Error in downloading.
        }
    }

}
