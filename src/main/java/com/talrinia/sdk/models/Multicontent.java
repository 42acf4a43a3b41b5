/*
 * Models one multicontent item, a specialised ImageEmotion that carries a permalink, a code, and
 * server and local paths for a video and an image, plus viewed, visible and time-left state.
 * Several fields have two accessor pairs with different spellings that read and write the same
 * field. saveRecognition stamps the inherited last-seen value and marks the item viewed.
 * downloadImage starts a background AsynkTaskDownloadFile with action 3, which later writes the
 * downloaded image's local path back through setImageLocalUrl and updates the database row.
 */
package com.talrinia.sdk.models;

import android.app.Activity;
import android.os.AsyncTask;

import com.talrinia.sdk.utils.AsynkTaskDownloadFile;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Multicontent extends ImageEmotion{
	private int _id;
	private String permalink = "";
	private String vid_path_local = "";
	private String vid_path_server = ""; // Video path in the server
	private int videoDownloaded = 0;
	private String code = "";
	private String configuration_code = "";
	private String image_server_url = "";
	private String image_local_url = "";
	private String vid_permalink = "";
	/**
	 * Starts at 0 and is set to 1 by saveRecognition.
	 */
	private int viewed = 0;
	private String print_order_id = "";
	/**
	 * Defaults to true, so new items are visible until setVisible(false) is called; it overrides
	 * the inherited isVisible.
	 */
	private boolean visible = true;
	private int timeLeft = 0;

	public Multicontent() { }
	/**
	 * The upload task uses this constructor with the server's secure code as the code, then sets
	 * the video server path separately.
	 */
	public Multicontent(String permalink, String code) {
		this.permalink = permalink;
		this.code = code;
	}

	public String getPrint_order_id() {
		return print_order_id;
	}

	public void setPrint_order_id(String print_order_id) {
		this.print_order_id = print_order_id;
	}

	public int getViewed() {
		return viewed;
	}

	public void setViewed(int viewed) {
		this.viewed = viewed;
	}


	@Override
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}


	/**
	 * getVid_permalink and getVidPermalink, and their setters, share the vid_permalink field, so a
	 * write through either name is seen by both.
	 */
	public String getVid_permalink() {
		return vid_permalink;
	}

	public void setVid_permalink(String vid_permalink) {
		this.vid_permalink = vid_permalink;
	}

	public int getTimeLeft() {
		return timeLeft;
	}

	public void setTimeLeft(int timeLeft) {
		this.timeLeft = timeLeft;
	}

	/**
	 * The image_local_url, image_server_url and configuration_code accessors further down are the
	 * same kind of alias pairs over one field each.
	 */
	public String getImage_local_url() {
		return image_local_url;
	}

	public void setImage_local_url(String image_local_url) {
		this.image_local_url = image_local_url;
	}

	public String getImage_server_url() {
		return image_server_url;
	}

	public void setImage_server_url(String image_server_url) {
		this.image_server_url = image_server_url;
	}

	public String getConfiguration_code() {
		return configuration_code;
	}

	public void setConfiguration_code(String configuration_code) {
		this.configuration_code = configuration_code;
	}

	public String getVidPermalink() {
		return vid_permalink;
	}

	public void setVidPermalink(String vid_permalink) {
		this.vid_permalink = vid_permalink;
	}

	public String getImageLocalUrl() {
		return image_local_url;
	}

	public void setImageLocalUrl(String image_local_url) {
		this.image_local_url = image_local_url;
	}

	public String getImageServerUrl() {
		return image_server_url;
	}

	public void setImageServerUrl(String image_server_url) {
		this.image_server_url = image_server_url;
	}

	public String getConfigurationCode() {
		return configuration_code;
	}

	public void setConfigurationCode(String configuration_code) {
		this.configuration_code = configuration_code;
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
	public int getVideoDownloaded() {
		return videoDownloaded;
	}
	public void setVideoDownloaded(int videoDownloaded) {
		this.videoDownloaded = videoDownloaded;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Builds a one-line debug string; created_at is inherited, and the last two parts go through
	 * the alias getters, which return the same fields.
	 */
	public String to_s(){
		return "ID: " + _id + " ||" +
			   "Permalink: " + permalink + "||" +
			   "VidServer: " + vid_path_server + "||" +
			   "Created: " + created_at + "||" +
			   "videoDownloaded: " + videoDownloaded + "||" +
			   "Code: " + code + " || " +
			   "Picpath: " + getImageServerUrl() + " || " +
			   "MultiPerma: " + getVidPermalink();
	}

	/**
	 * Uses the device's default time zone and a 24-hour pattern, giving 19 characters such as
	 * year-month-day then hour:minute:second. It only changes this object, so the caller must save
	 * the item for it to persist.
	 */
	public void saveRecognition(){
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date dateObj = new Date();
		String currentDate = dateFormatter.format(dateObj);
		setLast_seen_at(currentDate);
		setViewed(1);
	}

	/**
	 * The image server URL must be set first, because the task's constructor splits it on dots to
	 * get the extension and would throw NullPointerException on null. THREAD_POOL_EXECUTOR lets
	 * several downloads run in parallel instead of queuing on the serial default executor.
	 */
	public void downloadImage(Activity activity) {
		new AsynkTaskDownloadFile(activity, 3, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
