package com.talrinia.sdk.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.R;
import com.talrinia.sdk.models.EmotionLocal;

import java.io.File;
import java.io.FileOutputStream;

public class ShareHandler {

    public static void share_image(Activity main, String path) {
        // A null path shows the error_sharing message instead of opening the chooser.
        if (path != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            main.startActivity(Intent.createChooser(shareIntent, "EmotionsAPP"));
        } else
            Toast.makeText(main, main.getResources().getString(R.string.error_sharing), Toast.LENGTH_LONG).show();

    }
    // Share text, photo or vid
    public static void share(int type, String path, Activity main) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        // The type codes are 1 video, 2 audio, 3 image and 4 text. Any other value leaves the MIME
        // type unset but still attaches the path as a stream.
        switch (type) {
            case 1:
                sendIntent.setType("video/mp4");
                break;
            case 2:
                sendIntent.setType("audio/mp3");
                break;
            case 3:
                sendIntent.setType("image/jpg");
                break;
            case 4:
                sendIntent.setType("text/plain");
            default:
        }
        // Only type 4 sends path itself as text: share(4, "hello", a) offers "hello" to text apps.
        if (type == 4) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, path);
        } else {
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
        }
        main.startActivity(Intent.createChooser(sendIntent, "EmotionsAPP"));
    }

    // To get the image local url from a imageview
    public static Uri getLocalBitmapUri(ImageView imageView) {
        Uri bmpUri = null;
        // Only a BitmapDrawable can be saved. Any other drawable, or a failure while writing,
        // leaves the result null.
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bmp = bmpDrawable.getBitmap();
            try {
                // The timestamp in the name makes each call write a new file in the public
                // Downloads folder.
                File file = new File(Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "share_image_" + System.currentTimeMillis() + ".png");
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument of 90 has no effect on the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                }
                bmpUri = Uri.fromFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bmpUri;
    }

    public static class DownloadVidAndShare extends AsyncTask<Void, Integer, Boolean> {
        EmotionLocal emotion;
        DbHandler dbHandler;
        Activity activity;
        ProgressDialog barProgressDialog;

        public DownloadVidAndShare(EmotionLocal em, DbHandler d, Activity a){
            emotion =  em;
            dbHandler = d;
            activity = a;
            // The dialog is shown from the constructor, so the task has to be created on the UI
            // thread.
            barProgressDialog = new ProgressDialog(activity);
            barProgressDialog.setTitle("Downloading video...");
            barProgressDialog.setMessage("Download in progress...");
            barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            barProgressDialog.setCancelable(true);
            barProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Both download flags are cleared and stored before the new save starts, so the poll
            // below begins from a not-downloaded record.
            emotion.stopDownload();
            emotion.setDownloadingVideo(0);
            emotion.setVideoDownloaded(0);
            dbHandler.updateEmotion(emotion);
            // download the emotions by permalink
            emotion.saveFileInLocal(activity);
            String permalink = emotion.getPermalink();
            boolean done = false;
            int counter = 0;
            // The loop polls every 500 ms, and the counter is checked after each reload. That
            // allows at most 41 polls, about 20.5 s, and a video found on the 41st poll still
            // returns true.
            while (!done) {
                // While we don't have the result quit only if not waited long enough (20s)
                try {
                    Thread.sleep(500L);
                    counter++;
                } catch (Exception e) {
                }
                // A fresh handler and record are loaded on each round. The reloaded emotion
                // replaces the field, so onPostExecute reads its updated local path.
                dbHandler = new DbHandler(activity);
                emotion = dbHandler.findEmotion(permalink);
                if (emotion.getVideoDownloaded() == 1) {
                    done = true;
                }
                if(counter > 40) {
                    break;
                }
            }
            return done;
        }

        @Override
        protected void onPostExecute(Boolean success){
            // This runs on the UI thread. The result of doInBackground decides between sharing the
            // file as video/mp4 and showing a toast.
            if(success) share(1, emotion.getVid_path_local(), activity);
            else EmotionsARCamera.showCustomToast("Video was not downloaded.", activity);
            // The spinner is dismissed whether or not the share started.
            barProgressDialog.dismiss();
            super.onPostExecute(success);
        }
    }
}
