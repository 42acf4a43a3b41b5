/*
 * Builds one list row per ImageEmotion, which is either an EmotionLocal or a Multicontent, and
 * reads image, video and code fields from whichever subtype the item is. getView inflates a fresh
 * row, loads the preview image (a local file first), and attaches three click handlers. The
 * preview opens FullScreenVideo, share starts a DownloadFile of the server image, and remove
 * deletes the item through DbHandler and hides the row. Each handler looks its item up again by
 * position in the shared list, and the isVisible flag set on removal keeps that row hidden when
 * getView rebuilds it.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrinia.sdk.FullScreenVideo;
import com.talrinia.sdk.R;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.ImageEmotion;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.file_download.DownloadFile;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class CustomAdapterViewed extends ArrayAdapter<ImageEmotion> {

	public String tag = "com.cb.emotions";
	private final Activity activity;
	/**
	 * Same list reference passed to super, so a position here matches the adapter's own item
	 * order.
	 */
	private ArrayList<ImageEmotion> imageEmotions= new ArrayList<ImageEmotion>();
	CustomAdapterViewed adapter = null;
	ImageLoader imageLoader;
	DbHandler dbHandler;
	
	
	public CustomAdapterViewed(Activity activity,
			ArrayList<ImageEmotion> imageEmotions) {
		super(activity, R.layout.list_emotions_custom, imageEmotions);
		this.activity = activity;
		this.dbHandler = new DbHandler(activity);
		this.imageEmotions = imageEmotions;
		this.imageLoader = UtilMethods.getImageLoader(activity);
		this.adapter = this;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		// A new row is inflated on every call; the recycled view argument is not reused.
		View rowView = inflater.inflate(R.layout.list_emotions_custom, null);
		// A random id between 0 and 9,999,999; the remove handler captures it and later finds this
		// row through the activity's view tree.
		rowView.setId(new Random().nextInt(10000000));
		
		Multicontent multicontent = null; 
		EmotionLocal emotionLocal = null;
		
		ImageEmotion emotion = imageEmotions.get(position);

		String imgPathLocal = "";
		String imgpathServer = "";
		
		// The subtype is chosen by class name; any item whose class name lacks "EmotionLocal" is
		// cast to Multicontent.
		if (emotion.getClass().toString().contains("EmotionLocal")) {
			emotionLocal = (EmotionLocal) emotion;
			imgPathLocal = emotionLocal.getImg_path_local();
			imgpathServer = emotionLocal.getImg_path_server();
			
		} else {
			multicontent = (Multicontent) emotion;
			imgPathLocal = multicontent.getImage_local_url();
			imgpathServer = multicontent.getImageServerUrl();
			
		}
		
		ImageView preview_image = (ImageView) rowView.findViewById(R.id.listImgPreview);
		try {
			// A non-empty local path wins and becomes a file URI. With no local path and no
			// connection the URL is blanked, so no image is requested and the layout's default
			// stays.
			if (imgPathLocal != null && !imgPathLocal.equals("")) {
				imgpathServer = "file:///" + imgPathLocal;
			} else if (!UtilMethods.checkInternetConnection(activity)) {
				imgpathServer = "";
			}
			Log.d("CustomAdapterViewed", "Image url: " + imgpathServer);
			// If the server URL is null, equals throws here and the catch shows the fallback
			// drawable instead.
			if (!imgpathServer.equals("")) {
				imageLoader.displayImage(imgpathServer, preview_image);
			}
		} catch (Exception e) {
			preview_image.setImageDrawable(activity.getResources().getDrawable(R.drawable.info_button_new));
			Log.d(tag, "Error getting uri from item. " + e.getMessage());
		}
		
		// click on image preview
		preview_image.setOnClickListener(new View.OnClickListener() {

			// Captures the row's position so the click reads the item at that index when it
			// happens, not at bind time.
			final int pos = position;

			@Override
			public void onClick(View v) {
				String vidPathLocal = "";
				String vidPathServer = "";
				String permalink="";
								
				ImageEmotion emotion = imageEmotions.get(pos);
				if (emotion.getClass().toString().contains("EmotionLocal")) {
					EmotionLocal emotionLocal = (EmotionLocal) emotion;
					vidPathLocal = emotionLocal.getVid_path_local();
					vidPathServer = emotionLocal.getVid_path_server();
					permalink = emotionLocal.getPermalink();
				} else {
					Multicontent multicontent = (Multicontent) emotion;
					vidPathLocal = multicontent.getVid_path_local();
					vidPathServer = multicontent.getVid_path_server();
					permalink = multicontent.getPermalink();
				}

				// prefer the local video when it exists and can be played
				String uri = vidPathServer;
				// The local video is used only when its path is non-empty and checkVideoPlayable
				// accepts the file; otherwise the server path is used.
				if (vidPathLocal != null && !vidPathLocal.equals("") && 
					UtilMethods.checkVideoPlayable(new File(vidPathLocal), activity)) {
					uri = vidPathLocal;
				}

				Log.d(tag, "Clicked: " + pos);

				// Without a playable local file and with a null server path, nothing is launched.
				if (uri != null) {
					Intent fullScreenVideo = new Intent(activity, FullScreenVideo.class);
					fullScreenVideo.putExtra("vidUrl", uri);
					fullScreenVideo.putExtra("permalink", permalink);
					activity.startActivityForResult(fullScreenVideo, 1);
				}
			}
		});
		
		
		ImageView listRotateVideo = (ImageView) rowView.findViewById(R.id.listRotateVideo);
		ImageView listChangeCode = (ImageView) rowView.findViewById(R.id.listChangeCode);
		ImageView listPrint = (ImageView) rowView.findViewById(R.id.listPrint);
		ImageView imageViewChangeVid = (ImageView) rowView.findViewById(R.id.imageViewChangeVid);

		// The code area is configured only for Multicontent rows; EmotionLocal rows keep whatever
		// visibility the layout sets.
		if (multicontent != null) {	
			LinearLayout layoutCode = (LinearLayout) rowView.findViewById(R.id.layout_code);
			TextView textCode = (TextView) rowView.findViewById(R.id.text_code);
			
			String code = multicontent.getCode();
			if (!code.equals("")) {
				layoutCode.setVisibility(View.VISIBLE);
				textCode.setText(code);
				textCode.setVisibility(View.VISIBLE);
				textCode.setTextColor(Color.WHITE);
				listChangeCode.setVisibility(View.VISIBLE);
			} else {
				layoutCode.setVisibility(View.GONE);
			}
		}
		
		// These three controls are hidden on every row, whatever the item type.
		listRotateVideo.setVisibility(View.GONE);
		listPrint.setVisibility(View.GONE);
		imageViewChangeVid.setVisibility(View.GONE);
		
		// Share image
		ImageView listShare = (ImageView) rowView.findViewById(R.id.listShare);
		listShare.setOnClickListener(new View.OnClickListener() {

			final int pos = position;

			@Override
			public void onClick(View v) {
				ImageEmotion emotion = imageEmotions.get(pos);
				String url = emotion instanceof EmotionLocal ? ((EmotionLocal) emotion).getImg_path_server()
						: ((Multicontent) emotion).getImageServerUrl();

				DownloadFile downloadFile = new DownloadFile(activity, url);
				downloadFile.execute();

			}
		});

		// Delete item
		ImageView listRemoveItem = (ImageView) rowView.findViewById(R.id.listRemoveItem);
		listRemoveItem.setOnClickListener(new View.OnClickListener() {

			final int pos = position;
			// Row id captured at bind time so the handler hides the row that was actually built
			// for this item.
			final int view_delete_id = rowView.getId();

			@Override
			public void onClick(View v) {
				View rowToHide = activity.findViewById(view_delete_id);
				ImageEmotion emotion = imageEmotions.get(pos);

				if (emotion.getClass().toString().contains("EmotionLocal")) {
					EmotionLocal emotionLocal = (EmotionLocal) emotion;
					dbHandler.deleteEmotionLocal(emotionLocal);
				} else {
					Multicontent multicontent = (Multicontent) emotion;
					dbHandler.deleteMulticontent(multicontent);
				}

				// The flag lives on the item, so any later getView for this position hides the
				// rebuilt row.
				emotion.setIsVisible(false);
				UtilMethods.hideRow(rowToHide);
			}
		});

		// If this element is not visible, hide row
		if (!emotion.isVisible()) {
			UtilMethods.hideRow(rowView);
		}

		return rowView;
	}
	
	
}
