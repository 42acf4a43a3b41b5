/*
 * Holds one stored emotion's server and local image and video paths, with int flags that the code
 * sets to 0 or 1 for downloaded, downloading and viewed. saveFileInLocal marks each missing file
 * as downloading, writes the row through DbHandler, and then starts one AsynkTaskDownloadFile per
 * file. stopDownload cancels the tasks kept in imageTask and videoTask. removeFiles deletes the
 * local copies and clears their flags, so the files can be downloaded again.
 */
package com.talrinia.sdk.models;

import android.app.Activity;
import android.os.AsyncTask;

import com.talrinia.sdk.utils.AsynkTaskDownloadFile;
import com.talrinia.sdk.utils.DbHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the emotions table: a recognised picture with its server and local files.
 */
public class EmotionLocal extends ImageEmotion {
	private int _id;
	private String permalink = "";
	private String vid_path_local = "";
	private String vid_path_server = "";
	private String local_recognition_file_path = "";
	private int videoDownloaded = 0;
	private int numRecognitions = 0;
	private int isMulticontent = 0;
	private String multicontentCode = "";
	private String img_path_server = "";
	private String img_path_local = "";
	private int imageDownloaded = 0;
	private int downloadingImg = 0;
	private int downloadingVideo = 0;
	private int isMultivideo = 0;
	private int timeLeft = 0;
	private int viewed = 0;
	private String print_order_id = "";
	/**
	 * Kept so that stopDownload can reach them; each one stays null until saveFileInLocal starts
	 * the download of that file.
	 */
	private AsynkTaskDownloadFile imageTask, videoTask;

	public EmotionLocal() { }

	public EmotionLocal(String permalink) {
		this.permalink = permalink;
	}

	/**
	 * Downloads the image and the video into the app folder when they are not there yet and are
	 * not already on their way.
	 */
	public void saveFileInLocal(Activity activity) {
		boolean starting = false;
		// A file is fetched only when it is not downloaded, not already downloading, and has a
		// non-empty server path.
		if (imageDownloaded == 0 && downloadingImg == 0 && img_path_server != null && !img_path_server.isEmpty()) {
			// The flag is set before the row is written, so the stored row and any later call see
			// the download as in progress and do not start it a second time.
			downloadingImg = 1;
			imageTask = new AsynkTaskDownloadFile(activity, this, 1);
			starting = true;
		}
		if (videoDownloaded == 0 && downloadingVideo == 0 && vid_path_server != null && !vid_path_server.isEmpty()) {
			downloadingVideo = 1;
			videoTask = new AsynkTaskDownloadFile(activity, this, 2);
			starting = true;
		}
		// When there is nothing new to start, the row is not rewritten.
		if (!starting) return;
		new DbHandler(activity).updateEmotion(this);
		for (AsynkTaskDownloadFile task : new AsynkTaskDownloadFile[]{imageTask, videoTask}) {
			// Only tasks that are still PENDING are executed. A task started by an earlier call is
			// running or finished, and executing an AsyncTask a second time throws. For example,
			// if the image was started earlier and only the video is new, only videoTask runs
			// here.
			if (task != null && task.getStatus() == AsyncTask.Status.PENDING) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}

	/**
	 * Either task may be null when its download was never started by this object.
	 */
	public void stopDownload() {
		if (imageTask != null) imageTask.cancel();
		if (videoTask != null) videoTask.cancel();
	}

	/**
	 * Deletes the files this emotion downloaded into the app folder.
	 */
	public void removeFiles(Activity activity) {
		for (String path : new String[]{img_path_local, vid_path_local}) {
			// Only files inside the app folder are deleted; a path outside it stays on disk, but
			// its field is still cleared below.
			if (path != null && path.startsWith(AsynkTaskDownloadFile.pathToDir)) {
				new File(path).delete();
			}
		}
		// Clearing the paths and the downloaded flags lets saveFileInLocal fetch the files again,
		// as long as both downloading flags are 0.
		img_path_local = "";
		vid_path_local = "";
		imageDownloaded = 0;
		videoDownloaded = 0;
		new DbHandler(activity).updateEmotion(this);
	}

	/**
	 * The lookup matches both the multicontent code and the permalink.
	 */
	public Multicontent getCurrentMulticontent(Activity activity) {
		return new DbHandler(activity).findMulticontent(multicontentCode, permalink);
	}

	public void saveRecognition() {
		// Uses the same "yyyy-MM-dd HH:mm:ss" text as the other dates, so last_seen_at sorts in
		// time order.
		setLast_seen_at(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		numRecognitions++;
		// Nothing here is written to the database; the caller must save the row itself.
		viewed = 1;
	}

	/**
	 * Gives a one-line summary of the key fields. Its separators vary between "||" and " || ", so
	 * it does not suit parsing.
	 */
	public String to_s() {
		return "ID: " + _id + " ||" +
			   "Permalink: " + permalink + "||" +
			   "ImgServer: " + img_path_server + "||" +
			   "VidServer: " + vid_path_server + "||" +
			   "Created: " + created_at + "||" +
			   "videoDownloaded: " + videoDownloaded + "||" +
			   "Multicontent: " + isMulticontent + " || " +
			   "MultiCode: " + multicontentCode;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getPermalink() {
		return permalink;
	}

	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}

	public String getVid_path_local() {
		return vid_path_local;
	}

	public void setVid_path_local(String vid_path_local) {
		this.vid_path_local = vid_path_local;
	}

	public String getVid_path_server() {
		return vid_path_server;
	}

	public void setVid_path_server(String vid_path_server) {
		this.vid_path_server = vid_path_server;
	}

	public String getLocal_recognition_file_path() {
		return local_recognition_file_path;
	}

	public void setLocal_recognition_file_path(String local_recognition_file_path) {
		this.local_recognition_file_path = local_recognition_file_path;
	}

	public int getVideoDownloaded() {
		return videoDownloaded;
	}

	public void setVideoDownloaded(int videoDownloaded) {
		this.videoDownloaded = videoDownloaded;
	}

	public int getNumRecognitions() {
		return numRecognitions;
	}

	public void setNumRecognitions(int numRecognitions) {
		this.numRecognitions = numRecognitions;
	}

	public int getIsMulticontent() {
		return isMulticontent;
	}

	public void setIsMulticontent(int isMulticontent) {
		this.isMulticontent = isMulticontent;
	}

	public String getMulticontentCode() {
		return multicontentCode;
	}

	public void setMulticontentCode(String multicontentCode) {
		this.multicontentCode = multicontentCode;
	}

	public String getImg_path_server() {
		return img_path_server;
	}

	public void setImg_path_server(String img_path_server) {
		this.img_path_server = img_path_server;
	}

	public String getImg_path_local() {
		return img_path_local;
	}

	public void setImg_path_local(String img_path_local) {
		this.img_path_local = img_path_local;
	}

	public int getImageDownloaded() {
		return imageDownloaded;
	}

	public void setImageDownloaded(int imageDownloaded) {
		this.imageDownloaded = imageDownloaded;
	}

	public int getDownloadingImg() {
		return downloadingImg;
	}

	public void setDownloadingImg(int downloadingImg) {
		this.downloadingImg = downloadingImg;
	}

	public int getDownloadingVideo() {
		return downloadingVideo;
	}

	public void setDownloadingVideo(int downloadingVideo) {
		this.downloadingVideo = downloadingVideo;
	}

	public int getIsMultivideo() {
		return isMultivideo;
	}

	public void setIsMultivideo(int isMultivideo) {
		this.isMultivideo = isMultivideo;
	}

	public int getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(int timeLeft) {
		this.timeLeft = timeLeft;
	}

	public int getViewed() {
		return viewed;
	}

	public void setViewed(int viewed) {
		this.viewed = viewed;
	}

	public String getPrint_order_id() {
		return print_order_id;
	}

	public void setPrint_order_id(String print_order_id) {
		this.print_order_id = print_order_id;
	}
}
