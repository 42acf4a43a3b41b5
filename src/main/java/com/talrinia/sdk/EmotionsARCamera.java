/*
 * Runs the camera screen of an augmented-reality viewer. It reads its configuration from launch
 * extras and shared preferences, starts cloud or on-device image recognition, and reacts to each
 * match. On a match it stores the matched record in a local database and attaches actions to the
 * matched item's contents before tracking it on screen. searchResults is the core path: it takes
 * the first result, pairs it with the JSON record cached under "last_p_data", chooses between
 * on-camera tracking, a full-screen video or a browser link, and then releases the
 * processing_recognition flag. clearTracking and scan are the two resets that lifecycle callbacks,
 * buttons and result handlers combine to stop the current overlay and restart the finder. Server
 * work such as code entry, selling and folder loading is handed to AsynkTasksManager task numbers,
 * using a server base cut from the recognition URL.
 */
package com.talrinia.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daltenix.CLog;
import com.daltenix.DalteNixActivity;
import com.daltenix.DalteNixCamera;
import com.daltenix.DalteNixCameraView;
import com.daltenix.DalteNixCloudRecognition;
import com.daltenix.DalteNixContent;
import com.daltenix.DalteNixContentBase;
import com.daltenix.DalteNixContentVideo;
import com.daltenix.DalteNixError;
import com.daltenix.DalteNixItem;
import com.daltenix.DalteNixItemAR;
import com.daltenix.DalteNixOnDeviceCollection;
import com.daltenix.DalteNixOnDeviceCollectionManager;
import com.daltenix.DalteNixResult;
import com.daltenix.CraftARSDK;
import com.daltenix.DalteNixSearchResponseHandler;
import com.daltenix.DalteNixTouchEventInterface;
import com.daltenix.DalteNixTracking;
import com.daltenix.MyCRSConnect;
import com.daltenix.SetCloudCollectionListener;
import com.talrinia.sdk.api.EmotionsAPI;
import com.talrinia.sdk.models.Emotion;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.AsynkTasksManager;
import com.talrinia.sdk.utils.CustomDialogs;
import com.talrinia.sdk.utils.DbHandler;
import com.talrinia.sdk.utils.ELog;
import com.talrinia.sdk.utils.ShareHandler;
import com.talrinia.sdk.utils.UtilMethods;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmotionsARCamera extends DalteNixActivity implements
		DalteNixSearchResponseHandler, SetCloudCollectionListener,
		View.OnClickListener, Emotion.Listener,
		DalteNixOnDeviceCollectionManager.AddCollectionListener {
	
	/**
	 * Incremented on every onResume; nothing else in this class reads it.
	 */
	int count = 0;
	public static final boolean GOD_MODE = true;
	public static final String TAG = "com.cb.emotions";
	public static final String RECOGNITION_URL = "com.talrinia.sdk.URL";
	public static final String SECURITY_TOKEN = "com.talrinia.sdk.SECURITY_TOKEN";
	public static final String TUTORIAL_CLASS = "com.talrinia.sdk.TUTORIAL_CLASS";
	public static final String COLLECTION_ID = "com.talrinia.sdk.COLLECTION_ID";
	public static final String APP_ID = "com.talrinia.sdk.APP_ID";
	public static final String ONDEVICE_COLLECTION = "com.talrinia.sdk.ONDEVICE_COLLECTION";
	public static final String SHOW_TUTORIAL_BUTTON = "com.talrinia.sdk.SHOW_TUTORIAL_BUTTON";
	public static final String SHOW_MENU_BUTTON = "com.talrinia.sdk.SHOW_MENU_BUTTON";
	public static final String SHOW_SELL_BUTTON = "com.talrinia.sdk.SHOW_SELL_BUTTON";
	public static final String SHOW_TARGET_TOAST = "com.talrinia.sdk.SHOW_TARGET_TOAST";
	/**
	 * Used when the extras pass validation but carry no RECOGNITION_URL. The recognitionURL field
	 * starts with the same value, so it also applies when validation fails.
	 */
	static final String DEFAULT_RECOGNITION_URL = "https://recognition.example/apiMobile/v0/recognizeImage";
	public static final String tag = "com.cb.emotions";
	
	DalteNixTracking.TrackingEventsHandler tracking_handler ;
	DalteNixCloudRecognition mCloudRecognition;
	DalteNixTracking mCatchoomTracking ;
	DalteNixOnDeviceCollection ondeviceCollection;
	DalteNixCameraView cameraView;
	CraftARSDK mCraftARSDK;
	/**
	 * Video content of the item most recently recognized. searchResults pauses and stops it before
	 * replacing it, and clearTracking releases it, so only one overlay video is kept at a time.
	 */
	DalteNixContentVideo last_video_ref;
	DalteNixCamera mCamera;
	Activity activity;
	
	/**
	 * Request codes matched in onActivityResult. REQUEST_SELECT_VIDEO and ADD_CUSTOM_VIDEO share
	 * the value 1, so both land in the same branch and are passed on unchanged to
	 * UtilMethods.recordVideoRequest.
	 */
	public static int REQUEST_FULL_SCREEN = 10;
	public static int REQUEST_SELECT_VIDEO = 1;
	public static int REQUEST_SELECT_VIDEO_OLD_API = 2;
	public static int ADD_CUSTOM_VIDEO = 1;
	public static int VIDEO_CAPTURE_REQUEST_CODE = 1059; //parameter for recording new video
	/**
	 * Set by recordNewVideo to the path returned when recording starts, and handed to
	 * recordVideoRequest when a video result arrives.
	 */
	public String pathToVideoFile;
	
	boolean fullscreen_boolean = false;
	/**
	 * Last VIDEO= hyperlink target, after known remote URLs have been swapped for bundled
	 * resources.
	 */
	String link_video = "";
	/**
	 * Time in milliseconds of the last trackingStarted callback.
	 */
	public long last_recognition = 0;
	public static final int MAX_UPLOAD_VID_SIZE = 50;
	public static final int MAX_UPLOAD_PIC_SIZE = 4;
	/**
	 * Cap on locally stored records. When searchResults finds more than this many (101 or more)
	 * before inserting a new one, it asks the database to delete an old record first, once per
	 * insert.
	 */
	public static final int MAX_EMOTIONS_LOCAL = 100;
	/**
	 * Token used to look up, or decide to add, the on-device collection; read from the APP_ID
	 * extra.
	 */
	public String MY_COLLECTION_TOKEN="";
	public static final int VIDEO_PICK_REQUEST_CODE = 1052;
	/**
	 * Set at the first accepted result while it is zero, and reset to zero when full-screen or
	 * browser-link mode launches; it is only used to log the elapsed time.
	 */
	long app_start_time = 0;
	public boolean ondevice_collection=false;
	
	//Emotions button state
	private static final int STATE_START = 0;
	private static final int STATE_SCANNING = 1;
	private static final int STATE_DONE = 2;

	/**
	 * Moves from START to SCANNING in scan and back to START in cancel and restart; nothing in
	 * this class branches on it.
	 */
	private int mButtonState = STATE_START;
	
	private LinkedList<Emotion> emotions = new LinkedList<Emotion>();
	
	private boolean trackingEnabled = false;

	public static final int IMAGE_PICK_REQUEST_CODE = 1051;
	public static final int IMAGE_PICK_RECOGNIZE_REQUEST_CODE = 1053;
	public static final int IMAGE_PICK_UPLOADSAFE_REQUEST_CODE = 1054;
	public static final int IMAGE_CAPTURE_REQUEST_CODE = 1055;
	public static final int IMAGE_PICK_MULTIPLE = 1062;

	private boolean trackingLock = true;
	
	boolean full_screen_launched = false;
	
	private boolean addMediaToMultiContent = false;

	private String multiEmotionPerma = "";
	  
	public static final boolean SAVE_LOCAL = false;

	/**
	 * True after scan only when the SDK instance exists; cancel clears it. onBackPressed,
	 * onDestroy, onPause and onStop call cancel only while it is set.
	 */
	public boolean scanning = false;

	/**
	 * Local database record for the last recognized emotion. shareImage and notify_button_click
	 * need it set, while the owner toast checks it for null.
	 */
	public EmotionLocal currentEmotion;
	
	boolean destroyActivity = false;

	//Database handler
	public DbHandler dbHandler = null;
	//Last emotion received locally
	private JSONObject currentData = null;
	
	/**
	 * AR item currently added to tracking. searchResults compares it by reference, so a repeat
	 * match of the same object is not added again; clearTracking resets it.
	 */
	public DalteNixItemAR last_ar_item = null;

	//Views
	private ImageView tutorialButton;
	private ImageView viewedButton;

	/**
	 * Replaced in onPostCreate from the extras. The server base for tasks is everything before
	 * "apiMobile" in this URL.
	 */
	private String recognitionURL = "https://recognition.example/apiMobile/v0/recognizeImage";
	
	private String securityToken = "";
	private String tutorialClassName = "";
	/**
	 * Default server base, overwritten in onPostCreate only when the extras pass validation.
	 */
	public String server_url = "http://192.168.2.102:3000/";
	/**
	 * Set when tracking is lost and cleared when tracking starts again. The three-second timer
	 * posted in trackingLost reads it to decide whether to clear tracking.
	 */
	private boolean restartTracking = true;
	/**
	 * Counts trackingLost calls since the timer was posted; zero means no timer is pending.
	 */
	private int restartingCount = 0;

	/**
	 * Emotion id handled by the last accepted result; a later result with the same id is dropped.
	 * Refresh and the code toast set it to null, and clearTracking may set it to empty, so the
	 * same emotion gets through again.
	 */
	public String last_permalink = "";
	/**
	 * Code last typed in the code toast, mirrored in preferences under "last_code" for the sell
	 * button.
	 */
	String last_code = "";

	// Variables to show code
    private LinearLayout toastCode;
	private LinearLayout toastSendCode;
	/**
	 * True between trackingStarted and trackingLost; refresh, onResume and onActivityResult also
	 * reset it.
	 */
	boolean appIsTracking = false;
	private RelativeLayout toast;
	private EditText toastEditText;
	private LinearLayout toastChangeVideo;
	private LinearLayout toastOwner;
	private LinearLayout toastAnotherCode;

    private TextView toastAnotherCodeText;
	private TextView toastChangeVideoText;
	private ImageView hideToast;
	
	/**
	 * App preferences, assigned in onPostCreate, or lazily in onPreviewStarted if still null.
	 */
	SharedPreferences sp;

	public void setCurrentEmotion(EmotionLocal currentEmotion){
		this.currentEmotion=currentEmotion;
	}
	
	/**
	 * Shows the code through the custom toast, just like showLastCode.
	 */
	public void setCurrentCode(String code){
		showCode(code);
	}
	
	//animations
	Animation animationFadeIn = null;
	Animation animationFadeOut = null;
	Animation animationPadding = null;
	/**
	 * Guards showInputDialog so a second call while the dialog is open does nothing; it is reset
	 * on dismiss.
	 */
	boolean showing_show_input_dialog = false;
	Typeface typeface = null;

	/**
	 * Sets up the whole screen in one pass: window flags and log levels, the open counters and
	 * device id, the layout, the launch configuration from the extras, button wiring, and then
	 * recognition. The extras must be read before initializeCloudRecog so that the connection gets
	 * the right URL and token. The final showToast or hideToast call needs the toast views looked
	 * up earlier in this method.
	 */
	@Override
	public void onPostCreate() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Library warning and error logs follow the build type; info logs stay off.
		Boolean debug=false;
		if(BuildConfig.DEBUG){
			debug=true;
		}
		CLog.showInfoLogs = false;
		CLog.showWarningLogs = debug;
		CLog.showErrorLogs = debug; 

		activity = this;
		sp = getSharedPreferences(this);

		// The first launch only sets "appOpened". Each later launch adds one to "timesOpened",
		// whose default is 1, so the second launch stores 2 and the third stores 3.
		boolean appOpened = sp.getBoolean("appOpened", false);
		if (!appOpened) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("appOpened", true).commit();
		} else {
			SharedPreferences.Editor editor = sp.edit();
			int timesOpened = sp.getInt("timesOpened", 1);
			timesOpened = timesOpened + 1;
			editor.putInt("timesOpened", timesOpened).commit();
		}
		dbHandler = new DbHandler(this);
		typeface = Typeface.createFromAsset(this.getAssets(), "proxima.otf");
		// Makes sure a device id exists in preferences before anything reads it.
		registerNewUser(sp,activity );
		UtilMethods.checkAppDirExists();
		
		clearDefaults();
		initializeAnimations();

		LayoutInflater factory = getLayoutInflater();
		View v = factory.inflate(R.layout.camera, null);
		setContentView(v);
		v.setKeepScreenOn(true);
		
		try {
			String appVersion = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Bundle extras = null;
		
		mButtonState = STATE_START;

		// Clears any target code left from an earlier session so the target panel starts empty.
		sp.edit().putString("target_code", "").commit();
		
		extras = getIntent().getExtras();
	    // Both COLLECTION_ID and SECURITY_TOKEN are required. If either is missing, or there are
	    // no extras at all, only an error is logged. The URL, token, on-device flag and app id
	    // then keep their field defaults, and preferences keep whatever an earlier launch stored.
	    if ( extras != null ) {
	        if(extras.getString(EmotionsARCamera.COLLECTION_ID) == null){
	        	Log.e("EmotionsARCamera", "There is no collection_id configured, please add it as extra when starting EmotionsARCamera");
	        }else if(extras.getString(EmotionsARCamera.SECURITY_TOKEN) == null){
	        	Log.e("EmotionsARCamera", "There is no security_token configured, please add it as extra when starting EmotionsARCamera");
	        }else{
	        	// A valid launch locks the collection, which makes image picks use task 11 in
	        	// onActivityResult, and resets any unfinished multi-upload state.
	        	sp.edit().putString("point_collection", extras.getString(COLLECTION_ID)).commit();
	        	sp.edit().putBoolean("locked_collection", true).commit();
	        	sp.edit().putString("currentCreationPerma","").commit();
	        	sp.edit().putBoolean("multi_upload",false).commit();
	        	sp.edit().putBoolean("imageUploaded",false).commit();
	        	if(extras.getString(RECOGNITION_URL,null) != null){
	        		this.recognitionURL = extras.getString(RECOGNITION_URL);
	        	}else{
	        		this.recognitionURL = DEFAULT_RECOGNITION_URL;
	        	}
	        	String server_fullURL = recognitionURL ;
				// The server base is the recognition URL up to, but not including, "apiMobile". A
				// URL of the form base + "apiMobile/v0/recognizeImage" yields base, and a URL
				// without that word is used whole. The same cut is repeated wherever a task needs
				// a server URL.
				int index = server_fullURL.indexOf("apiMobile");
				server_url = index < 0 ? server_fullURL : server_fullURL.substring(0,index);
				EmotionsAPI.setBaseUrl(server_url);
				this.securityToken = extras.getString(SECURITY_TOKEN);
				this.tutorialClassName = extras.getString(TUTORIAL_CLASS,"");
				// Kept in preferences because onPostCreate and searchResults read it back from
				// there to choose between showToast and hideToast.
				sp.edit().putBoolean("SHOW_TARGET_TOAST", extras.getBoolean(SHOW_TARGET_TOAST, false)).commit();
				this.ondevice_collection = extras.getBoolean(ONDEVICE_COLLECTION, false);
				this.MY_COLLECTION_TOKEN = extras.getString(APP_ID, "");
				Log.d("com.cb.emotions", "show target is: " + sp.getBoolean("SHOW_TARGET_TOAST", false));
	        }
	    } else {
			Log.e("EmotionsARCamera", "There are no extras configured, please add them when starting EmotionsARCamera");
	    }

		
		final RelativeLayout target_layout = (RelativeLayout)findViewById(R.id.layout_target);
		target_layout.setVisibility(View.GONE);

		// Target-code panel, shown only when SHOW_TARGET_TOAST is set. It starts collapsed to a
		// label; tapping it reveals the field, the OK button and the close icon.
		if(sp.getBoolean("SHOW_TARGET_TOAST", false)){
			final ImageView view_close_toast = (ImageView)findViewById(R.id.button_close_toast);
			view_close_toast.setVisibility(View.GONE);
			Log.d("com.cb.emotions","he entrado en show target toast "+sp.getBoolean("SHOW_TARGET_TOAST", false));
			final TextView text_target = (TextView)findViewById(R.id.set_target);
			text_target.setVisibility(View.VISIBLE);
			target_layout.setVisibility(View.VISIBLE);
			final EditText set_code =(EditText)findViewById(R.id.set_code);
			set_code.setVisibility(View.GONE);
			final Button button_ok = (Button)findViewById(R.id.button_target);
			button_ok.setVisibility(View.GONE);
			target_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					set_code.setVisibility(View.VISIBLE);
					button_ok.setVisibility(View.VISIBLE);
					text_target.setVisibility(View.GONE);
					view_close_toast.setVisibility(View.VISIBLE);

					// The OK listener is set again on every tap of the panel, replacing the
					// previous one. Non-empty input runs task 31 with the code; empty input clears
					// "target_code" and collapses the panel.
					button_ok.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View view) {
							if(set_code.getText().toString().length()>0){
								AsynkTasksManager task = new AsynkTasksManager(activity, 31);
								task.setTarget_code(set_code.getText().toString());
								task.setShowProgressDialog(true);
								task.setSecurityToken(securityToken);
								String server_fullURL = recognitionURL ;
								int index = server_fullURL.indexOf("apiMobile");
								String server_url = index < 0 ? server_fullURL : server_fullURL.substring(0,index);
								task.setServerURL(server_url);
								task.execute();
							}
							else{
								sp.edit().putString("target_code","").commit();
								hide_target_toast();
							}
						}
					});
				}
			});
			// Closing discards the typed code as well as the stored one.
			view_close_toast.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sp.edit().putString("target_code","").commit();
					set_code.setText("");
					hide_target_toast();
				}
			});
		}

		// Starts the finder early; if the SDK does not exist yet, scan creates it through
		// initializeCloudRecog.
		scan();
		
//		Starting recording the video request if is needed to continue recording video
		if(sp.getBoolean("uploadVideo", false)){
			UtilMethods.recordVideoRequest(activity,0,"",null);
		}
		
//		Showing the last known code
		if(!sp.getString("lastCodeToShow","").isEmpty()){
			showCode(sp.getString("lastCodeToShow", ""));
			sp.edit().putString("lastCodeToShow","").commit();
		}
		
		// These lookups must run before the showToast or hideToast call at the end of this method,
		// which uses these fields.
		toast = (RelativeLayout) findViewById(R.id.toast);
		toastEditText = (EditText) findViewById(R.id.toastEditText);
		toastCode = (LinearLayout) findViewById(R.id.toastCode);
		toastSendCode = (LinearLayout) findViewById(R.id.toastSendCode);
		toastOwner = (LinearLayout) findViewById(R.id.toastOwner);
		toastChangeVideo = (LinearLayout) findViewById(R.id.toastChangeVideo);
		toastChangeVideoText = (TextView) findViewById(R.id.toastChangeVideoText);
		toastAnotherCode = (LinearLayout) findViewById(R.id.toastAnotherCode);
		toastAnotherCodeText = (TextView) findViewById(R.id.toastAnotherCodeText);

		hideToast = (ImageView) findViewById(R.id.hideToast);
		hideToast.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideToast();
			}
		});

		
		viewedButton = (ImageView)findViewById(R.id.viewedButton);
		viewedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the viewed list only if the database holds at least one viewed record;
				// otherwise a toast says the table is empty.
				DbHandler dbHandler2 = new DbHandler(EmotionsARCamera.this);
				if(dbHandler2.getAllViewed(EmotionsARCamera.this).size()==0){
					Toast.makeText(EmotionsARCamera.this, getString(R.string.table_empty_viewed), Toast.LENGTH_LONG).show();
					return;
				}
	        	Intent viewed;
	        	viewed = new Intent(EmotionsARCamera.this, EmotionsViewed.class);
				startActivity(viewed);
	        }
		});
		
		// Optional buttons stay hidden when there are no extras.
		boolean show_menu_button = extras != null ? extras.getBoolean(SHOW_MENU_BUTTON, false) : false;
		if(show_menu_button){
			viewedButton.setVisibility(View.VISIBLE);
		}else{
			viewedButton.setVisibility(View.GONE);
		}
		
		
		tutorialButton = (ImageView)findViewById(R.id.tutorialButton);
		// The tutorial screen class is named by the TUTORIAL_CLASS extra and loaded by reflection;
		// a bad name only prints a stack trace. The button is visible only with
		// SHOW_TUTORIAL_BUTTON set and a non-empty class name.
		tutorialButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Class<?> cls = Class.forName(tutorialClassName);
					Intent tutorial = new Intent(EmotionsARCamera.this,cls);
					startActivity(tutorial);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

	        }
		});
		
		ImageView refresh_button = (ImageView)findViewById(R.id.refresh_button);
		// Forgets the last id and item so the emotion under the camera is recognized and processed
		// again. Both the clear and the finder restart ignore exceptions.
		refresh_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				last_permalink=null;
				currentEmotion = null;
				appIsTracking = false;
				try{
					clearTracking();
				}catch(Exception e){
					
				}
				scan();
				try{
					mCraftARSDK.startFinder();
				}catch(Exception e){
					
				}
				Toast.makeText(activity,"Refreshing searcher", Toast.LENGTH_LONG).show();
	        }
		});
		boolean show_tutorial_button = extras != null ? extras.getBoolean(SHOW_TUTORIAL_BUTTON, false) : false;
		if(show_tutorial_button && !tutorialClassName.isEmpty()){
			tutorialButton.setVisibility(View.VISIBLE);
		}else{
			tutorialButton.setVisibility(View.GONE);
		}
		
		ImageView load_folder_button = (ImageView)findViewById(R.id.load_folder);
		// Asks for a folder id, stores it as "curr_folder" and runs task 25 with the stored
		// account email. The button is hidden right after it is wired.
		load_folder_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle("Specify folder ID");

				final EditText input = new EditText(activity);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				builder.setView(input);

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        String folderID = input.getText().toString();
						sp.edit().putString("curr_folder", folderID).commit(); 
						AsynkTasksManager task = new AsynkTasksManager(activity,  25); 
						task.setParams( sp.getString("accountEmail", "account@mail.example"), null, null, sp );
						task.setShowProgressDialog(true);
						task.setGotoListEmotions(false);
						task.setServerURL(server_url);
						task.execute();
				    }
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.cancel();
				    }
				});

				builder.show();
	        }
		});
		load_folder_button.setVisibility(View.GONE);
			
		// Button to sell the last scanned picture
		boolean show_sell_button = extras != null ? extras.getBoolean(SHOW_SELL_BUTTON, false) : false;
		ImageView sell_button = (ImageView)findViewById(R.id.sell_button);
		if(show_sell_button) {
			sell_button.setVisibility(View.VISIBLE);

			sell_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The code comes from preferences, where the code toast stores it; without one
					// the user is told to scan first. Confirming runs task 40.
					last_code = sp.getString("last_code", "");
					if (!last_code.isEmpty() && last_code.length() > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("Are you sure you want to sell this picture?");

						final TextView input = new TextView(activity);
						input.setText(last_code);
						input.setGravity(Gravity.CENTER);
						input.setTextSize(29f);
						builder.setView(input);
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AsynkTasksManager task = new AsynkTasksManager(activity, 40);
								task.setParams(sp.getString("accountEmail", "account@mail.example"), null, null, sp);
								task.setShowProgressDialog(true);
								task.setGotoListEmotions(false);
								task.setServerURL(server_url);
								task.execute();
							}
						});
						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});

						builder.show();
					} else {
						showCustomToast("Please scan an image first", activity);
					}
				}
			});
		}
		else{
			sell_button.setVisibility(View.GONE);
		}

		// Runs the setup again after scan. The SDK instance is reused, while the connection,
		// capture start and tracking handler are set up anew.
		initializeCloudRecog();

		// The initial toast state follows the flag; showToast needs the toast fields bound above.
		if (sp.getBoolean("SHOW_TARGET_TOAST", false)) {
			showToast();
		} else {
			hideToast();
		}
	}

	/**
	 * Builds the pulse on the camera frame. Each step sets all four margins to -25 times the
	 * interpolated time, truncated toward zero, so at time 0.5 the margins are -12. It runs 500 ms
	 * each way and reverses until trackingStarted calls clearAnimation.
	 */
	public void initializeAnimations(){
		Animation padding = new Animation() {
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t) {
		    	ImageView camera_rec = (ImageView)findViewById(R.id.cameraEncuadre);
		    	RelativeLayout.LayoutParams cameraParams = (RelativeLayout.LayoutParams)camera_rec.getLayoutParams();
			    int paddingPixels = -25;
			    int margin = (int) (paddingPixels*interpolatedTime);
			    cameraParams.setMargins(margin, margin,margin,margin);
			    camera_rec.setLayoutParams(cameraParams);
		    }
		};
		
		padding.setDuration(500);
		padding.setRepeatCount(Animation.INFINITE);
		padding.setRepeatMode(Animation.REVERSE);
		animationPadding = padding;
		
		animationFadeIn = initializeAnimationFadeIn();
		animationFadeOut = initializeAnimationFadeOut();
	}
	
	/**
	 * Loaded from resources with a fixed 500 ms duration; it keeps its end state after finishing,
	 * as does the fade-out below.
	 */
	public Animation initializeAnimationFadeIn(){
		Animation animationFadeIn = AnimationUtils.loadAnimation(EmotionsARCamera.this, R.anim.fade_in);
		animationFadeIn.setDuration(500);
		animationFadeIn.setFillAfter(true);
		
		return animationFadeIn;
	}
	
	public Animation initializeAnimationFadeOut(){
		Animation animationFadeOut = AnimationUtils.loadAnimation(EmotionsARCamera.this, R.anim.fade_out);
		animationFadeOut.setDuration(500);
		animationFadeOut.setFillAfter(true);
		
		return animationFadeOut;
	}
	
	/**
	 * Puts the screen into searching mode: restarts the frame pulse, creates the SDK if needed,
	 * and starts the finder. Errors in each part are swallowed separately, so scanning ends up
	 * true whenever the SDK instance exists, even if starting the finder failed.
	 */
	public void scan() {
		// Allows the next full-screen or browser-link result to launch again.
		full_screen_launched = false;
		try {
			setAnimation();
			if (mCraftARSDK == null)
				initializeCloudRecog();
		} catch (Exception e) {
			ELog.d(TAG, "Exception raised on scan()");
		}
		try{
			mCraftARSDK.startFinder();
		}catch(Exception e){
			
		}
		if (mCraftARSDK != null) {
			scanning = true;
		} else {
			scanning = false;
		}
		mButtonState = STATE_SCANNING;
		
	}
	
	public void stopFinder(){
		if(mCraftARSDK != null){
			try {
				mCraftARSDK.stopFinder();
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Leaves searching mode without stopping the finder itself, and makes sure a recognition
	 * object exists for the next scan.
	 */
	public void cancel(){
		scanning = false;
		if (mCloudRecognition == null)
			initializeCloudRecog();

		mButtonState = STATE_START;

	}
	
	/**
	 * Restores the neutral frame image, which trackingStarted replaces with a green one, and
	 * restarts the pulse.
	 */
	public void setAnimation(){
		try {
			ImageView camera_rec = (ImageView) findViewById(R.id.cameraEncuadre);
			if (animationPadding == null) {
				initializeAnimations();
			}
			camera_rec.startAnimation(animationPadding);
			camera_rec.setImageResource(R.drawable.camera_recuadro);
		} catch (Exception e) {
			ELog.d(TAG, "Error starting animation on setAnimation");
		}
	}

	/**
	 * Tracking is cleared first so the overlay video stops before the recorder opens; the returned
	 * path is kept for the result handler.
	 */
	public void recordNewVideo(){
		clearTracking();
		pathToVideoFile = UtilMethods.startRecordNewVideo(activity);
		
	}
	public void chooseDeviceFile(){
		clearTracking();
		UtilMethods.startIntentPickFile(activity);
	}
	
	@Override
	public void onStateChange(boolean stateChanged) {
		ELog.d("RECOGNITION", "ONSTATE CHANGE CALLED State: " + stateChanged);
	}

	  /**
	   * Handles results from the pickers and recorders launched from this screen. Afterwards,
	   * whatever the result code, it reinitializes recognition, clears tracking and scans again,
	   * so the screen returns to searching after any launched activity.
	   */
	  @Override
	  protected void onActivityResult(int requestCode, 
	      int resultCode, Intent intent) {
		  ELog.d("EMOTIONSAPP", "We receive the intent");
		activity = this;    
	    SharedPreferences sp = getSharedPreferences(this);

	    if(resultCode == RESULT_OK){  

	    	// For a recording, the path comes from preferences ("lastVideoUrl"), not from the
	    	// intent.
	    	if(requestCode == VIDEO_CAPTURE_REQUEST_CODE){
	    		String videoPath = sp.getString("lastVideoUrl","");
	    		UtilMethods.uploadVideoToServer(this, videoPath);
	    	}else if(requestCode == IMAGE_PICK_REQUEST_CODE){
	    		String pathToFile = UtilMethods.getUrlFromData(intent, this);
	    		int typeTask = 0;
	    		// Task 11 when the collection is locked, as after any validated launch, and task 3
	    		// otherwise; camera captures below make the same choice.
	    		if(sp.getBoolean("locked_collection", false)){
    				typeTask = 11;
    			}else{
    				typeTask = 3;
    			}
	    		AsynkTasksManager task = new AsynkTasksManager(activity, typeTask);
				task.setParams(sp.getString(
						"accountEmail", ""), null, null, sp);
				task.setFileUrl(pathToFile);
				task.setIntentRequest(requestCode);
				task.execute();
	    	}else if(requestCode == REQUEST_SELECT_VIDEO_OLD_API || requestCode == REQUEST_SELECT_VIDEO  || requestCode == VIDEO_PICK_REQUEST_CODE || requestCode == ADD_CUSTOM_VIDEO){
	    		UtilMethods.recordVideoRequest(activity, requestCode, pathToVideoFile, intent);
	    	}else if(requestCode == IMAGE_PICK_RECOGNIZE_REQUEST_CODE){
	    		//We want to scan it to know what image they added.
	    		String pathToFile = UtilMethods.getUrlFromData(intent, this);
	    		AsynkTasksManager task = new AsynkTasksManager(activity, 5);
				task.setParams(sp.getString(
						"accountEmail", ""), null, null, sp);
				task.setFileUrl(pathToFile);
				task.execute();
	    	}else if(requestCode == IMAGE_PICK_UPLOADSAFE_REQUEST_CODE){
	    		String pathToFile = UtilMethods.getUrlFromData(intent, this);
	    		AsynkTasksManager task = new AsynkTasksManager(activity, 11);
				task.setParams(sp.getString(
						"accountEmail", ""), null, null, sp);
				task.setFileUrl(pathToFile);
				task.execute();
	    	}else if(requestCode == IMAGE_CAPTURE_REQUEST_CODE){
				// When the intent gives no path, the path stored in preferences under
				// "lastVideoUrl" is used instead.
				String pathToNewImage =  UtilMethods.getUrlFromData(intent, this);
				if(pathToNewImage==null || pathToNewImage.isEmpty()){
					pathToNewImage = sp.getString("lastVideoUrl","");
				}
				int typeTask = 0;
	    		if(sp.getBoolean("locked_collection", false)){
    				typeTask = 11;
    			}else{
    				typeTask = 3;
    			}
				
				AsynkTasksManager task = new AsynkTasksManager(activity, typeTask);
				task.setParams(sp.getString(
						"accountEmail", ""), null, null, sp);
				task.setFileUrl(pathToNewImage);
				task.setIntentRequest(requestCode);
				task.execute();
	    	}	    	
	    	
	    }
	    try{
			full_screen_launched = false;
			initializeCloudRecog();
			clearTracking();
	    	
	    }catch (Exception e) {
			ELog.d(TAG, "Error initializing when coming back from full screen");

		}
		try {
			scan();
		} catch (Exception e) {
			ELog.d(TAG, "Error scanning when coming back from full screen");

		}
		appIsTracking = false;
	    
	  }
	
	/**
	 * Time of the last processed AR item; it is only written in this class.
	 */
	long last_added = 0;
	/**
	 * Re-entrancy guard for searchResults. It is set when a non-empty result is accepted and
	 * cleared at each return of that processing and by clearTracking. Results that arrive in
	 * between only restart the finder if it has stopped.
	 */
	boolean processing_recognition = false;
	
	
	/**
	 * Handles a recognition hit. Only the first result's item is used, while the emotion data is
	 * read from the JSON cached in preferences under "last_p_data", not from the result. It stores
	 * or updates the local record, binds click actions to the item's video and hyperlink contents,
	 * and adds the item to tracking unless full-screen or browser-link mode applies. It updates
	 * the multicontent row when flagged, and finally launches full-screen video or the browser if
	 * that mode applies.
	 */
	@Override
	public void searchResults(ArrayList<DalteNixResult> results,
			long queryDuration, int queryId) {
		ELog.d(TAG, "Search results called!");
		// Empty results, and results arriving while one is being processed, are dropped; the
		// finder is restarted if it has stopped, so search keeps going.
		if (results.size() <= 0 || processing_recognition == true) {
			try {
				if (!mCraftARSDK.isFinding()) {
					mCraftARSDK.startFinder();
				}
			} catch (Exception e) {
				
			}
			return;
		}else{
			processing_recognition = true;
			if(app_start_time==0)
			app_start_time = System.currentTimeMillis();
		}

		dbHandler = new DbHandler(this);
		SharedPreferences sp = getSharedPreferences(this);

		// The finder is stopped while this result is handled. It is started again later by scan,
		// for example from trackingLost, or by the duplicate check below.
		mCraftARSDK.stopFinder();
		cancel();

		Emotion emotion = null;
		String extrainfo = "";
		String imgUrl = "";
		String videoUrl = "";
		String permalink = "";
		// These defaults stand when parsing stops early. With no "video_wrap_mode" in the data,
		// local_save stays "1", secure_code stays "no-code", multicontent stays 0 and
		// multi_permalink stays empty, so such a record is still saved to the database.
		String local_save = "1";
		String multi_permalink = "";
		String secure_code = "no-code";
		int multicontent = 0;

		// Getting extra info to see if we must open an url directly
		boolean browser_link = false;
		boolean hide_screen_mode = false;
		String browser_link_url = "";

		JSONObject json = null;
		try {
			ELog.d(tag, "Results size is: " + results.size());

			try {
				String result = sp.getString("last_p_data", "{}");
				json = new JSONObject(result);
				emotion = new Emotion(json);
				// currentData keeps the record for the owner and secure-code checks in showToast,
				// even if parsing stops part-way.
				currentData = json;
				if (!json.isNull("eMotionId")) {
					permalink = json.getString("eMotionId");
				} else {
					permalink = "";
				}
				// The same emotion was already handled: scanning goes on for the next one
				if (last_permalink != null && last_permalink.equals(permalink)) {
					processing_recognition = false;
					mCraftARSDK.startFinder();
					return;
				}
				// Remembered before the remaining fields are parsed, so a later parsing failure
				// still blocks a repeat of this id.
				last_permalink = permalink;
				if (!json.isNull("image")) {
					imgUrl = json.getString("image");
				} else {
					imgUrl = "";
				}
				if (!json.isNull("video")) {
					videoUrl = json.getString("video");
				} else {
					videoUrl = "";
				}

				ELog.d(tag, "Get local save ");

				// Throws when no wrap mode is set, which skips the remaining fields
				json.getString("video_wrap_mode");
				if (!json.isNull("local_save")) {
					local_save = json.getString("local_save");
				} else {
					local_save = "";
				}
				ELog.d(tag, "Image will be saved in local: "
						+ local_save);
				if (!json.isNull("secure_code")) {
					secure_code = json.getString("secure_code");
				} else {
					secure_code = "";
				}
				if (!json.isNull("multicontent")) {
					// A non-numeric value makes parseInt throw, which also skips the remaining
					// fields and leaves multicontent at 0.
					multicontent = Integer.parseInt(json.getString("multicontent"));
				}
				emotion.setMulticontent(false);
				if (multicontent == 1) {
					emotion.setMulticontent(true);
				}
				if (!json.isNull("multi_permalink")) {
					multi_permalink = json.getString("multi_permalink");
				} else {
					multi_permalink = "";
				}
				ELog.d("RECOGNITION", "Emotion recognized info: Perma: " + permalink
						+ " ||imgurl: " + imgUrl + " || vidurl: " + videoUrl
						+ "|| Secure_code: " + secure_code);

			} catch (Exception e) {
			}

			if (json != null) {

				try {
					if (!json.isNull("extrainfo")) {
						extrainfo = json.getString("extrainfo");
					} else {
						extrainfo = "";
					}

					// For gift card and enterprise records, when online and logged in with an
					// account email, task 25 refreshes the account's list without a progress
					// dialog.
					if (("giftcard").equals(extrainfo)
							|| ("enterprise").equals(extrainfo)) {
						if (UtilMethods.checkInternetConnection(this)) {
							if (!sp.getString("accountEmail", "")
									.isEmpty()
									&& sp.getBoolean("loggedIn", false)) {
								AsynkTasksManager task = new AsynkTasksManager(
										this.activity, 25);
								task.setParams(sp.getString(
										"accountEmail", ""), null,
										null, sp);
								task.setShowProgressDialog(false);
								task.execute();
								task.setGotoListEmotions(false);
							}
						}

					}

					// "fullscreen" suppresses tracking and launches the video player at the end.
					// "browserlink" suppresses tracking and opens browser_link_url. A failure
					// while reading these fields turns browser mode back off.
					if (extrainfo.equals("fullscreen")) {
						hide_screen_mode = true;
					} else if (extrainfo.equals("browserlink")) {
						ELog.d(TAG, "It is browserlink type");
						browser_link = true;
						if (json.isNull("browser_link_url")) {
							browser_link_url = "";
						} else {
							browser_link_url = json
									.getString("browser_link_url");
						}
					}

				} catch (Exception e) {
					browser_link = false;
					browser_link_url = "";
				}

			}

		} catch (Exception e) {
			ELog.d("RECOGNITION", "Error parsing json. " + e.getMessage());
		}
		// emotion is null only when "last_p_data" was not valid JSON or the Emotion constructor
		// threw. In that case nothing is stored and the flag is released.
		if (emotion == null) {
			processing_recognition = false;
			return;
		}

		// Removes that exception text from the URL wherever it appears.
		if (videoUrl.contains("java.lang.IllegalStateException")) {
			videoUrl = videoUrl.replace("java.lang.IllegalStateException", "");
		}

		ELog.d("RECOGNITION", "Emotion is not null. ");
		// Emotion was recognized.
		EmotionLocal emo = dbHandler.findEmotion(permalink);
		ELog.d(tag, "emotion permalink: " + permalink);
		sp.edit().putString("current_emotion_id", permalink).commit();
		final ArrayList<String> vidPaths = new ArrayList<String>();
		boolean isVideo_server = true;

		if (videoUrl != null) {
			if (videoUrl.isEmpty()) {
				isVideo_server = false;

			}
		} else {
			isVideo_server = false;
		}
		ELog.d("RECOGNITION", "Step 1 ");
		// A record seen for the first time is built from the server URLs. Only if local_save is
		// "1" is it inserted and then read back from the database into emo.
		if (emo == null) {
			if (dbHandler.getAllEmotions().size() > MAX_EMOTIONS_LOCAL) {
				dbHandler.deleteOldEmotion(activity);
			}
			emo = new EmotionLocal(permalink);
			emo.setImg_path_server(imgUrl);
			emo.setVid_path_server(videoUrl);
			ELog.d(tag, "Multicontent is: " + multicontent);
			if (multicontent == 1) {
				emo.setIsMulticontent(1);
			}

			if (local_save.equals("1")) {
				dbHandler.addEmotion(emo);
				emo = dbHandler.findEmotion(permalink);
				Log.e(tag, "ADDED EMOTION TO DATABASE");
			}

		}
		ELog.d("RECOGNITION", "Step 2 ");
		

		setCurrentEmotion(emo);
		ELog.d("RECOGNITION", "Step 3 ");
		if (emotion.getMultivideo() == 1) {
			emo.setIsMultivideo(1);
			dbHandler.updateEmotion(emo);
		}
		// For records kept locally, a changed server image or video URL resets the matching
		// downloaded flag so the file is fetched again; saveFileInLocal is then asked to store the
		// files.
		if (emotion.isSaveLocal().equals("1")) {
			// Check if url of the server image is different from the one
			// saved.
			if (emo.getImg_path_server() == null
					|| !imgUrl.equals(emo.getImg_path_server())) {
				// Download image again
				emo.setImg_path_server(emotion.getmImageUrl());
				emo.setImageDownloaded(0);
				dbHandler.updateEmotion(emo);
				ELog.d(tag, "New server image path saved");
			}
			if (emo.getVid_path_server() == null
					|| !videoUrl.equals(emo.getVid_path_server())) {
				// Download video again
				emo.setVid_path_server(videoUrl);

				emo.setVideoDownloaded(0);

				dbHandler.updateEmotion(emo);

				ELog.d(tag, "New server video path saved");
			}
			emo.saveFileInLocal(this);
		}
		ELog.d("RECOGNITION", "Step 4 ");
		emo.setViewed(1);
		dbHandler.updateEmotion(emo);

		// vidPaths gets its single entry only when the stored data has a non-empty video URL. The
		// full-screen launch below needs it.
		if (isVideo_server) {
			if (vidPaths.size() == 0) {
				vidPaths.add(emo.getVid_path_server());
			}
			ELog.e(tag, "Checking if we have permalink added.");

			ELog.e("com.cb.emotions", "Emotion info: " + emo.to_s());
		    ELog.e("com.cb.emotions", "Video location: " + vidPaths.get(0));
		}
		ELog.d("RECOGNITION", "Step 5 ");
		
		// Only the first result is used, and its item is cast to the AR item type without a check.
		DalteNixItem item = results.get(0).getItem();
		if (item != null) {
			ELog.e("RECOGNITION", "Json is:" + item.getJson());
			ELog.d("RECOGNITION", "TRYING TO ADD ITEM");
			final DalteNixItemAR myARItem = (DalteNixItemAR) item;
			
			for (DalteNixContentBase co : myARItem.getContents()) {
				try {
					DalteNixContent content = (DalteNixContent) co;
					// Type 1 is a video content
					if (content.mType == 1) {
						ELog.d("RECOGNITION", "Setting item onclick listener");
						// Only one overlay video is kept: the previous one is paused and stopped
						// before this content becomes last_video_ref. Its URI is then set to the
						// server video URL from the cached data.
						if (last_video_ref != null) {
							last_video_ref.pause();
							last_video_ref.stop();
						}
						last_video_ref = (DalteNixContentVideo) content;
						last_video_ref.mVideoUri = videoUrl;
						final String finalPermalink = permalink;
						
						// Tapping the overlay video clears tracking and opens the full-screen
						// player with the stored server path. It relies on vidPaths holding the
						// entry added above.
						content.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {

							@Override
							public void onClick(
									DalteNixContent content) {
								clearTracking();
								
								Context context = getBaseContext();
								Intent intent = new Intent(context, FullScreenVideo.class);
								intent.putExtra("vidUrl", vidPaths.get(0));
								intent.putExtra("permalink", finalPermalink);
								startActivity(intent);
							}

						});
							// 1 scales the video to fill, 2 keeps its size
							if(emotion.getWrapMode().contains("scale_fill")){
								content.setWrapMode(1);
							}else{
								content.setWrapMode(2);
							}	
							ELog.d("RECOGNITION", "Wrap mode changed");
							
													
					// Type 3 is a hyperlink content
					}else if (content.mType == 3) {
						ELog.d("RECOGNITION","Hyperlink: " + content.mHyperlinkUrl);
						ELog.d("RECOGNITION","Mtype: " + content.mType);
						ELog.d("RECOGNITION","MID: " + content.mId);
								// Hyperlink contents carry an action prefix, and the matching
								// prefix decides the click action. replace removes every
								// occurrence of the prefix, so "CALL=" followed by a number leaves
								// just the number. A URL with no known prefix gets no listener.
								final String str = content.mHyperlinkUrl;
								
								if(str.startsWith("POST=")){
									content.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {

										@Override
										public void onClick(
												DalteNixContent content) {
											notify_button_click(  str.replace("POST=", ""));
										}

									});
									// continue skips the remaining prefix checks for this content.
									continue;
								}
									
								if(str.startsWith("EMAIL=")){
									content.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {

										@Override
										public void onClick(
												DalteNixContent content) {
											action_send_email(  str.replace("EMAIL=", ""));
										}

									});
									continue;
								}
								
								if(str.startsWith("CALL=")){
									content.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {

										@Override
										public void onClick(
												DalteNixContent content) {
											action_perform_call(  str.replace("CALL=", ""));
										}

									});
									continue;
								}
								
								if(str.startsWith("WEBINFO=")){
									content.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {

										@Override
										public void onClick(
												DalteNixContent content) {
											action_open_url(  str.replace("WEBINFO=", ""));
										}

									});
									continue;
								}
								
								if(str.startsWith("VIDEO=")){
									content.setContentClickListener(new DalteNixTouchEventInterface.OnContentClickListener() {

										@Override
										public void onClick(
												DalteNixContent content) {
										    // Tracking is cleared before the player starts and
										    // again after startActivity returns, so no overlay
										    // keeps playing behind it.
										    clearTracking();
										    Context context = getBaseContext();
										    Intent intent = new Intent(context, FullScreenVideo.class);
										    link_video = str.replace("VIDEO=", "");
										    Log.d("com.cb.emotions", link_video);
										    // Known remote videos are played from the bundled resources
										    switch(link_video){
											    case "https://media.example/downloads/fullscreen_vids/Audi+Q7+VR+Cinema-SD.mp4":
													    link_video = "android.resource://"
													    + getPackageName() + "/"
													    + R.raw.audi_q7;
											    	break;
											    case "https://media.example/downloads/fullscreen_vids/Road+to+Victory-SD.mp4":
													    link_video = "android.resource://"
													    + getPackageName() + "/"
													    + R.raw.road_to_victory;
											    	break;
											    case "https://media.example/downloads/fullscreen_vids/SWAN+LAKE-Mvil.mp4":
													    link_video = "android.resource://"
													    + getPackageName() + "/"
													    + R.raw.swan_lake;
												    break;
											    case "https://media.example/downloads/fullscreen_vids/sila_sveta_vid.mp4":
													    link_video = "android.resource://"
													    + getPackageName() + "/"
													    + R.raw.sila_sveta_vid;
										    }
										    // URLs not listed above are passed to the player
										    // unchanged.
										    intent.putExtra("vidUrl", link_video);
										    fullscreen_boolean = true;
										    startActivity(intent);
										    clearTracking();
										}

									});
									continue;
								}
								
									
							}
							
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
			}

			// Tracking is swapped only for a different item object. The old item is cleared first,
			// then the new one is added and tracking started, unless full-screen or browser-link
			// mode applies. If addItem reports an error, the item is not remembered and the error
			// is logged.
			last_added = System.currentTimeMillis();
			try{
			if (last_ar_item != null && last_ar_item != myARItem) {
				clearTracking();
			}
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
			if (last_ar_item == null || myARItem != last_ar_item) {
					if (hide_screen_mode == false && browser_link == false) {
					DalteNixError error = mCatchoomTracking
							.addItem(myARItem);
					if (error == null) {
						ELog.d("RECOGNITION", "STARTING TRACKING");
						last_ar_item = myARItem;
						mCatchoomTracking.startTracking();
					}else{
						Log.e("RECOGNITION",error.getErrorMessage());
					}
				}
			
			}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		ELog.d("RECOGNITION", "Step 6 ");
		// Multicontent lookup goes from the most specific key to the least: by the video
		// permalink, then by the record's code and permalink. Only if both miss is a new row
		// inserted with the secure code and read back by video permalink.
		if (emotion.isMulticontent()) {
			emo.setIsMulticontent(1);
			dbHandler.updateEmotion(emo);
			Multicontent multicontentTemp = dbHandler
					.findMulticontentbyPermaVid(multi_permalink);
			if (multicontentTemp == null) {
				multicontentTemp = dbHandler.findMulticontent(
						emo.getMulticontentCode(), emo.getPermalink());
			}
			if (multicontentTemp == null) {
				multicontentTemp = new Multicontent();
			
				multicontentTemp.setCode(secure_code);
				multicontentTemp.setPermalink(permalink);
				multicontentTemp.setVid_permalink(multi_permalink);
				dbHandler.addMulticontent(multicontentTemp);
				multicontentTemp = dbHandler
						.findMulticontentbyPermaVid(multi_permalink);
			}
			// The row is refreshed with this result's URLs and marked viewed on every match,
			// whether it was found or just created.
			multicontentTemp.setVidPermalink(multi_permalink);

			multicontentTemp.setImageServerUrl(imgUrl);
			multicontentTemp.setViewed(1);
			multicontentTemp.saveRecognition();

			multicontentTemp.setVid_path_server(videoUrl);
			dbHandler.updateMulticontent(multicontentTemp);
			// The code toast is refreshed here only for multicontent results.
			if (sp.getBoolean("SHOW_TARGET_TOAST", false)) {
				showToast();
			} else {
				hideToast();
			}
		}
		ELog.d(tag, "Saving recognition");
		
		emo.saveRecognition();
		emo.setViewed(1);
		dbHandler.updateEmotion(emo);
		
		// Used only for logging.
		long time_elapsed = Math.abs(app_start_time-System.currentTimeMillis());
		
		// Full-screen mode needs a video path; without one, such a result ends in neither tracking
		// nor playback. app_start_time is reset so the next accepted result restarts the clock.
		if ((hide_screen_mode == true)
				&& full_screen_launched == false && !vidPaths.isEmpty()) {
			full_screen_launched = true;
			
			clearTracking();
			app_start_time = 0;
			
			Context context = getBaseContext();
			Intent intent = new Intent(context, FullScreenVideo.class);
			intent.putExtra("vidUrl", vidPaths.get(0));
			intent.putExtra("permalink", permalink);
			startActivity(intent);
			ELog.d(tag, "Launched full screen mode");
		}
		ELog.d(tag, "Time elapsed is: " + time_elapsed);
		ELog.d(tag, "Browser_link is: " + browser_link);
		ELog.d(tag, "full_screen_launched is: " + full_screen_launched);
		if (browser_link == true && full_screen_launched == false) {
			ELog.d(tag, "We are in browser-link mode");
			full_screen_launched = true;
			app_start_time = 0;
			if(!browser_link_url.startsWith("https://") && !browser_link_url.startsWith("http://")){
				browser_link_url = "http://" + browser_link_url;
			}
			ELog.d(tag, "Browser-link url is: " + browser_link_url);
			Uri uri = Uri.parse(browser_link_url);
			Intent intentBrowser = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intentBrowser);
			ELog.d(tag, "Launched browser-link mode");
			clearTracking();
		}
		ELog.d("RECOGNITION", "Step 7 ");
		
		processing_recognition = false;

	}

	/**
	 * Stops the overlay. It releases the last video content and, when the on-device flag is off,
	 * stops tracking and removes every item. It also clears processing_recognition, so it also
	 * unblocks searchResults. last_permalink is reset to empty only if last_ar_item is still set
	 * after that block, which happens with the on-device flag on or when the block threw.
	 * Otherwise the same emotion stays filtered until refresh or the code toast.
	 */
	public void clearTracking() {
		processing_recognition = false;
		try {
			// Try to pause previous video reference
			if (last_video_ref != null) {
				ELog.d("RECOGNITION", "Pausing previous video");
				last_video_ref.pause();
				last_video_ref.stop();
				last_video_ref.onDestroyedForOrientationChange();
				last_video_ref = null;
				ELog.d("RECOGNITION", "Paused previous video");
			}
		} catch (Exception e) {
			ELog.d("RECOGNITION", "Error pausing previous video");
		}
		
		try{
			if(!ondevice_collection){
				if(mCatchoomTracking != null){
					mCatchoomTracking.stopTracking();
					if (last_ar_item != null){
						mCatchoomTracking.removeItem(last_ar_item);
						last_ar_item = null;
					}
					mCatchoomTracking.removeAllItems();
					}else
						last_ar_item = null;
			}
		}catch(Exception e){
			
		}
		
		
		if (last_ar_item != null) {
			
			last_ar_item = null;
			last_permalink = "";
		}
	}

	/**
	 * Points the first video chapter of a recognition JSON at the locally stored file. The path
	 * comes from the multicontent row when the record is multicontent (empty if no row is found),
	 * or otherwise from the record itself. It walks item, then content, then contents, writes
	 * "video_url" into the first chapter whose type contains "video", and stops; the JSON is
	 * changed in place. A missing key is logged.
	 */
	public void changeVideoToLocalUrl(JSONObject json, EmotionLocal emotionLocal) {
		String videoPathRef  = "";
		if(emotionLocal.getIsMulticontent()==1){
			String multicontentCode = emotionLocal.getMulticontentCode();
			Multicontent multicontent = dbHandler.findMulticontent(multicontentCode, emotionLocal.getPermalink());
			if(multicontent!=null){
				videoPathRef = multicontent.getVid_path_local();
			}
		}else{
			videoPathRef = emotionLocal.getVid_path_local();
		}
		try {

			JSONObject item = (JSONObject) json.get("item");

			JSONObject content = (JSONObject) item.get("content");
			JSONArray chapters = (JSONArray) content.get("contents");

			boolean video_changed = false;
			for(int i=0;i<chapters.length()&&!video_changed;i++){
				JSONObject chapter = (JSONObject)chapters.get(i);
				String type = chapter.getString("type");
				boolean contains = type.contains("video");
				if(contains){
					ELog.d(tag, "Video path changed");
					chapter.put("video_url",videoPathRef);
					chapters.put(i,chapter);
					content.put("contents",chapters);
					item.put("content",content);
					json.put("item",item);
					video_changed = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ELog.d(tag, "Error changing video url to local");
		}

	}

	/**
	 * Code-entry dialog, with only one open at a time. Scanning is left through cancel while it is
	 * open and resumed on dismiss. OK runs task 14 with the typed code, the permalink of the
	 * creation in progress from preferences, and the dialog itself.
	 */
	public void showInputDialog() {
		if (!showing_show_input_dialog) {
			cancel();
			showing_show_input_dialog = true;
			final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
			dialog.setContentView(R.layout.custom_dialog_addcode);
			dialog.setCanceledOnTouchOutside(true);
			
			LinearLayout linearButtons = (LinearLayout) findViewById(R.id.linearButtons);

			// Creating alert Dialog with two Buttons

			//editText input to get value by user
			final EditText editTextValue = (EditText) dialog.findViewById(R.id.editTextCode);
			editTextValue.setOnFocusChangeListener(new MyFocusChangeListener());

			//btn to cancel dialog
			Button btnCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);

			//btn to perform action in dialog
			Button btnDone = (Button) dialog.findViewById(R.id.dialogButtonOK);
			btnDone.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//action to be performed in dialog and current activity
					String value = editTextValue.getText().toString();

					AsynkTasksManager task = new AsynkTasksManager(activity, 14);
					task.setPermalink(
							sp.getString("currentCreationPerma", ""));
					task.setDialog(dialog);
					String server_fullURL = recognitionURL ;
					int index = server_fullURL.indexOf("apiMobile");
					String server_url = index < 0 ? server_fullURL : server_fullURL.substring(0,index);
					task.setServerURL(server_url);
					task.setSecurityToken(securityToken);
					task.setVideoCode(value);
					task.execute();
				}
			});

			btnCancel.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//dismiss dialog
					dialog.dismiss();
				}
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
	    		public void onDismiss(DialogInterface dialog) {
					scan();
					showing_show_input_dialog = false;
	    		 }
	    		});
			//show dialog
			dialog.show();
		}
	}


	
	public static void showCustomToast(String message, Activity activity){
		UtilMethods.showCustomToast(message, activity);
	}

	private void restart() {
		mButtonState = STATE_START;
	}
	
	/**
	 * Creates the SDK singleton once, then on every call rebuilds the cloud connection with the
	 * current URL and token. It also starts capture, hands the search controller to the SDK and
	 * installs a fresh tracking handler. With the on-device flag it looks up the collection by
	 * MY_COLLECTION_TOKEN and, if absent, starts adding the bundled zip with this activity as the
	 * listener for collectionAdded, addCollectionFailed and addCollectionProgress.
	 */
	public void initializeCloudRecog(){

		if(mCraftARSDK == null) {
			mCraftARSDK = CraftARSDK.Instance();
			mCraftARSDK.init(this);
		}

		mCloudRecognition = DalteNixCloudRecognition.Instance();
		
		MyCRSConnect connect = new MyCRSConnect(this);
		
			connect.setSearchUrl(recognitionURL);
			connect.setConnectUrl(recognitionURL);
			connect.setSecurityToken(securityToken);

			mCloudRecognition.setCRSConnect(connect);
			mCloudRecognition.setDalteNixSearchResponseHandler(this);
			// Embedded custom mode follows the on-device flag.
			if(this.ondevice_collection) {
				this.mCloudRecognition.setEmbedCustom(true);
			} else{
				this.mCloudRecognition.setEmbedCustom(false);
			}
			mCraftARSDK.startCapture(this);
			mCraftARSDK.setSearchController(mCloudRecognition.getSearchController());
			mCatchoomTracking = DalteNixTracking.Instance();

			// activity must be set before this runs; onPostCreate assigns it before the first
			// call.
			final ImageView mCameraRec = (ImageView) activity.findViewById(R.id.cameraEncuadre);
			tracking_handler = new DalteNixTracking.TrackingEventsHandler()
			{
				// When tracking starts, the frame turns green, the pulse stops and restartTracking
				// is set to false, which cancels any pending clear. Nothing happens if the frame
				// view is missing.
				@Override
				public void trackingStarted(DalteNixItemAR arItem)
				{
					if (mCameraRec != null)
					{
						ELog.d(tag,"Called tracking started");
						mCameraRec.clearAnimation();
						mCameraRec.setImageDrawable(getResources().getDrawable(R.drawable.camera_recuadro_green));
						appIsTracking = true;
						last_recognition = System.currentTimeMillis();
						restartTracking = false;
						Log.d("com.cb.emotions", "STARTED: restartTracking → " + restartTracking);
						Log.d("com.cb.emotions", "STARTED: restartingCount → " + restartingCount);
					}
				}
				
				// On loss the screen goes back to searching and a clear is scheduled. The first
				// loss posts a three-second timer on the main looper; later losses only raise
				// restartingCount. When the timer fires it clears tracking unless trackingStarted
				// ran after the last loss, and resets the count so the next loss posts a new
				// timer. Example: lost at 0 s, found at 1 s, lost at 2 s leaves restartTracking
				// true at 3 s, so the timer clears tracking.
				@Override
			    public void trackingLost(DalteNixItemAR t) {
					ELog.d(tag,"CALLED TRACKINGLOST");
					try{
						setAnimation();						
					}catch(Exception e){
						
					}
					scan();
					appIsTracking = false;
					restartTracking = true;
					Log.d("com.cb.emotions", "LOST: restartTracking → " + restartTracking);
					Log.d("com.cb.emotions", "LOST: restartingCount → " + restartingCount);

					// Clear the tracking if it is not recovered within 3 seconds
					if(restartingCount == 0) {
						Runnable timerTask = new Runnable() {
							// This runs on the UI thread.
							@Override
							public void run() {
								if (restartTracking == true) {
									clearTracking();
									restartTracking = false;
									Log.d("com.cb.emotions", "Tracking cleaned!");
								}
								restartingCount = 0;
								Log.d("com.cb.emotions", "LOST: restartTracking → " + restartTracking);
								Log.d("com.cb.emotions", "LOST: restartingCount → " + restartingCount);
							}
						};
						new Handler(Looper.getMainLooper()).postDelayed(timerTask, 3000);
					}
					restartingCount++;
					Log.d("com.cb.emotions", "LOST: restartingCount(2) → " + restartingCount);
			    }
				
				@Override
				public void trackingTimeoutOver() {
				}
			};

			mCatchoomTracking.setTrackingEventsHandler(tracking_handler);
		
		if(this.ondevice_collection){
			// Checks if current collection token exists
			DalteNixOnDeviceCollectionManager cm = DalteNixOnDeviceCollectionManager.Instance();
			ondeviceCollection = cm.get(MY_COLLECTION_TOKEN);

			if (ondeviceCollection != null) {
				Log.d(this.getClass().getSimpleName(),"Collection already added, starting launchers activity!");
			}
			else
			{

				Log.d(this.getClass().getSimpleName(),"Collection NOT added, adding collection");
				// Collection does not exist. Adding a new collection, provide path to the zip file as first argument
				cm.addCollection("bundletest.zip",this);
			}
		}
		
	
	}
	
	/**
	 * Stores the collection and starts tracking; items reach tracking only through loadCollection,
	 * which onPreviewStarted calls.
	 */
	@Override
	public void collectionAdded(
			DalteNixOnDeviceCollection onDeviceCollection) {
		ondeviceCollection = onDeviceCollection;
		Log.d(TAG,"Collection ready for use. "+onDeviceCollection.getName());
		if (mCatchoomTracking != null)
			mCatchoomTracking.startTracking();

	}
	
	@Override
	public void addCollectionFailed(DalteNixError error) {
		Toast.makeText(getApplicationContext(), "AddCollection failed: " +error.getErrorMessage(), Toast.LENGTH_SHORT).show();
		Log.d(TAG, "Error adding local collection: " +error.getErrorMessage());	
	}
	
	@Override
	public void addCollectionProgress(float progress) {
		Log.d(TAG,"addCollectionProgress "+progress);
	}
	
	/**
	 * Adds every AR item of the on-device collection to tracking, logging and skipping any item
	 * that fails. It then starts tracking even when the collection is null.
	 */
	private void loadCollection() {
		if(ondeviceCollection != null)
		{
			for (String itemName : ondeviceCollection.listItems())
			{
				DalteNixItem item = ondeviceCollection.getItem(itemName);
				if (item.isAR())
				{
					DalteNixItemAR arItem = (DalteNixItemAR) item;
					/*
					 * Add item into the tracking system using the addItem method.
					 * Tracking can be triggered using startTracking method.
					 * A successful tracking will call the trackingStarted method of the TrackingEventsHandler.
					 */ 
					DalteNixError error = mCatchoomTracking.addItem(arItem);

					if(error != null)
					{
						Log.d(TAG, error.getErrorMessage());
					}
				}
			}
		}
		else {
			Log.d(TAG, "ONDEVICE_COLLECTION IS NULL");
		}
		mCatchoomTracking.startTracking();
	}
	
	@Override
	public void searchFailed(DalteNixError error, int queryId) {
		ELog.d(TAG, "search failed! " + error.getErrorMessage());
	}

	/**
	 * Starts the finder once the cloud collection is set.
	 */
	@Override
	public void collectionReady() {
		mCraftARSDK.startFinder();

	}
	
	@Override
	public void setCollectionFailed(DalteNixError error) {
		ELog.d(TAG, "search failed! " + error.getErrorMessage());
	}

	@Override
	public void onCameraOpenFailed() {
		
	}

	/**
	 * Hides the soft keyboard when the code field of the input dialog loses focus.
	 */
	public class MyFocusChangeListener implements View.OnFocusChangeListener{

		@Override
		public void onFocusChange(View v, boolean hasFocus){

			if (v.getId() == R.id.editTextCode && !hasFocus) {
				// code to execute when EditText loses focus
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}
	
	
	@Override
	public void onClick(View src) {
	}

	/**
	 * Only multiEmotionPerma survives recreation, under the key "permalink";
	 * onRestoreInstanceState reads it back with an empty default.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("permalink", multiEmotionPerma);

	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    // Restore UI state from the savedInstanceState.
	    try {
	    	multiEmotionPerma = savedInstanceState.getString("permalink", "");
		} catch (Exception e) {
			ELog.d(TAG, "Exception on restoreInstanceState");
		}
	     
	}

	public void showCode(String lastCode){
		showCustomToast("Your code is: " + lastCode, this);
	}
	

	/**
	 * Runs when the camera preview starts. It makes sure preferences and recognition exist, then
	 * selects the cloud collection stored as "point_collection" by onPostCreate, which is empty if
	 * the launch was not validated. With the on-device flag it also looks up the collection if
	 * needed and loads its items into tracking.
	 */
	@Override
	public void onPreviewStarted(int width, int height) {

		if(sp == null)
			sp = UtilMethods.getSharedPreferences(this);

		if (mCloudRecognition == null) {
			initializeCloudRecog();
		}
		//Set the searching collection.
		String point_collection = sp.getString("point_collection", "");
		mCloudRecognition.setCollection(point_collection,this);

		if( this.ondevice_collection == true){
			if(ondeviceCollection == null) {
				DalteNixOnDeviceCollectionManager cm = DalteNixOnDeviceCollectionManager.Instance();
				ondeviceCollection = cm.get(MY_COLLECTION_TOKEN);
			}
			loadCollection();
		}
	}

	/**
	 * Leaving the screen stops searching, resets "picFromVid" and discards an unfinished
	 * multi-upload before finishing the activity.
	 */
	@Override
	public void onBackPressed() {
		Log.d("com.cb.emotions","onBackPressed AR Camera");
		try{
			super.onBackPressed();
			Log.d("com.cb.emotions", "super.onBackPressed");

		}catch(Exception e){
			Log.d("com.cb.emotions",e+"activity.onBackPressed Excepction");
		}

		if(scanning == true){
			cancel();
		
		}
		SharedPreferences sp = getSharedPreferences(this);
		sp.edit().putBoolean("picFromVid",false ).commit();
		//When the user leaves an unfinished multi-upload, its progress is discarded.
		if(	sp.getBoolean("multi_upload", false)==true){
			sp.edit().putString("currentCreationPerma","").commit();
			sp.edit().putBoolean("multi_upload", false).commit();
			sp.edit().putBoolean("imageUploaded", false).commit();
			
		}
		
		try{
			activity.finish();
			Log.d("com.cb.emotions","onBackPressed - Activity Finish");
		}catch(Exception e){
			Log.d("com.cb.emotions",e+"activity.finish - Excepction");
		}
		
		finish();

	}
	
	/**
	 * If the base finish throws, the process is ended instead.
	 */
	@Override
	   public void finish() {
		try {
	      super.finish();
		}catch(Exception e){
			System.exit(0);
		}
	   }
	
	@Override
	protected void onDestroy() {
		Log.d("com.cb.emotions", "MARTA: estoy en el onDestroy() de EmotionsARCamera");
		if(scanning == true){
			cancel();
		}
		super.onDestroy();


		if(activity != null && activity.getBaseContext() != null && destroyActivity ){
			System.exit(0);
		}
	}
	
	/**
	 * Shares the local image once it has been downloaded, and otherwise its server URL;
	 * currentEmotion must be set.
	 */
	public void shareImage() {
		if (currentEmotion.getImageDownloaded() == 1) {
			ShareHandler.share(3, currentEmotion.getImg_path_local(), activity);
		} else {
			ShareHandler.share(4, currentEmotion.getImg_path_server(), activity);
		}
	}
	
	public static SharedPreferences getSharedPreferences(Activity activity){
		return UtilMethods.getSharedPreferences(activity);
	}
	
	public static Typeface getTypeface(Activity activity){
		return UtilMethods.getTypeface(activity);
	}
	
	public static void downloadNonLocalFiles(Activity activity){
		UtilMethods.downloadNonLocalFiles(activity);
	}
	
	/**
	 * Creates a device id once: the first ten characters of a random UUID's text form, that is
	 * eight hex digits, a hyphen and one more hex digit. The second block stores a device
	 * description (maker, model and OS release) if none is stored yet.
	 */
	public static void registerNewUser(SharedPreferences sp, Activity activity){
		if (sp.getString("udid", "").isEmpty()){
		// Generate UDID
			UUID myUDID = UUID.randomUUID();
			String UDID = myUDID.toString().substring(0,10);
			sp.edit().putString("udid", UDID).commit();
		}
		if (sp.getString("", "").isEmpty()) {
			String deviceID = Build.MANUFACTURER + " "
			+ Build.MODEL + " - "
			+ Build.VERSION.RELEASE;
			sp.edit().putString("", deviceID).commit();
		}
	}
	
	/**
	 * Resets the media-change flag that the owner toast's change-video action sets.
	 */
	public void clearDefaults(){
		sp.edit().putBoolean("change_media", false).commit();
	}

	
	public void showLastCode(String lastCode){
		showCode(lastCode);
	}
	
	/**
	 * Each step runs only while mCloudRecognition is null, which it is not after a successful
	 * initializeCloudRecog. A normal resume therefore only resets the tracking and launch flags.
	 * scan and clearTracking run only when an earlier setup failed before the recognition object
	 * was assigned.
	 */
	@Override
	public void onResume() {
		count++;
		super.onResume();
	    try {
			  if (mCloudRecognition == null)
			    initializeCloudRecog();
			  } catch ( Exception e) {
			  }
		try{
			if (mCloudRecognition == null) {
				scan();
			}
		 } catch (Exception e){
		  }
    	try {
			if (mCloudRecognition == null) {
				clearTracking();
			}
		} catch (Exception e) {

		}
    	appIsTracking = false;
    	full_screen_launched = false;
	}

	/**
	 * Returning from the stopped state rebuilds the activity from scratch instead of resuming the
	 * old views.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		recreate();
	}

	/**
	 * Stops the overlay and searching whenever the screen is paused; errors are only logged.
	 */
	@Override
	public void onPause() { // Called every on App Pause we clear tracking 
		try{	
			super.onPause();
			clearTracking();
			if(scanning == true){
				cancel();
			}
			super.onRestart();
		}catch(Exception e){
			ELog.d(tag, "Exception at onPause." + e.getMessage());
		}

	}
	
	/**
	 * Searching and tracking are stopped before the base class stops the activity; errors while
	 * clearing are ignored.
	 */
	@Override
	protected void onStop() {
		if(scanning == true){
			cancel();
		}
		try {
			clearTracking();
		} catch (Exception e) {

		}
		super.onStop();
	}


	public EmotionLocal getCurrentEmotion(){
		return currentEmotion;
	}

	/**
	 * Shows the code toast in one of two forms. Logged-in owners of the current data (its "owner"
	 * is 1) get change-video and enter-another-code actions. Everyone else gets the code field,
	 * with the hint "enter another code" when the data has a real secure code and "have a code"
	 * otherwise; org.json returns the text "null" for a JSON null, hence that comparison. If
	 * currentData lacks "owner", or in the second form "secure_code", the JSONException skips
	 * binding the send listener.
	 */
	public void showToast(){
		toast.setVisibility(View.VISIBLE);
		try {
			if (currentData != null && currentData.getInt("owner") == 1 && !sp.getString("accountEmail", "").isEmpty() && sp.getBoolean("loggedIn", false)) {
				ELog.d("EmotionsARCamera", "Is owner");
				toastCode.setVisibility(View.GONE);
				toastOwner.setVisibility(View.VISIBLE);

				toastChangeVideoText.setText(activity.getString(R.string.change_video));
				toastAnotherCodeText.setText(activity.getString(R.string.enter_another_code));

				// Change video stores the active multicontent's video permalink, sets
				// change_media, opens action dialog 3 and clears tracking on the UI thread. It
				// does nothing without a current emotion and multicontent.
				toastChangeVideo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (currentEmotion != null) {
							Multicontent currentMulticontent = currentEmotion.getCurrentMulticontent(activity);
							if (currentMulticontent != null) {
								sp.edit().putString("current_video_code", currentMulticontent.getVidPermalink()).commit();
								sp.edit().putBoolean("change_media", true).commit();
								CustomDialogs.createDialogChooseAction( activity, sp, 3);
								hideToast();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											clearTracking();
										} catch (Exception e) {
											ELog.d("EmotionsARCamera", "Error clearing tracking: " + e.getLocalizedMessage());
										}
									}
								});
							}
						}
					}
				});

				toastAnotherCode.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toastOwner.setVisibility(View.GONE);
						toastCode.setVisibility(View.VISIBLE);
						toastEditText.setText("");
						toastEditText.setHint(activity.getString(R.string.enter_another_code));
					}
				});
			} else{
				toastOwner.setVisibility(View.GONE);
				toastCode.setVisibility(View.VISIBLE);
				String secure_code = "";
				if(currentData!=null){
					secure_code = currentData.getString("secure_code");
				}
				ELog.d("EmotionsARCamera", "Secure code: "+secure_code);
				if(secure_code!=null && !secure_code.isEmpty() &&  !secure_code.equals("null")){
					toastEditText.setText("");
					toastEditText.setHint(activity.getString(R.string.enter_another_code));
				}else{
					toastEditText.setText("");
					toastEditText.setHint(activity.getString(R.string.have_a_code));
				}
			}
			// Sending a code forgets last_permalink so the same emotion is processed again, and
			// stores the code as "last_code" for the sell button. It then runs task 14 with the
			// code and the permalink "no_perma".
			toastSendCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					last_permalink = null;

					hideToast();
					String code = toastEditText.getText().toString();
					last_code = code;
					sp.edit().putString("last_code", last_code).commit();
					String emotionID = "no_perma";
					try {
						if (currentData != null) {
							currentData.getString("eMotionId");
						}

						AsynkTasksManager task = new AsynkTasksManager(activity, 14);
						task.setPermalink(emotionID);
						task.setVideoCode(code);
						String server_fullURL = recognitionURL;
						int index = server_fullURL.indexOf("apiMobile");
						String server_url = index < 0 ? server_fullURL : server_fullURL.substring(0, index);
						task.setServerURL(server_url);
						task.setSecurityToken(securityToken);
						task.execute();
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(toastEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void hideToast(){
		toast.setVisibility(View.GONE);
		hideKeyboard();
	}
	public void hideKeyboard() {
		toastEditText.clearFocus();

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(toastEditText.getWindowToken(), 0);
	}
	/**
	 * Reports a POST= button press to the "notify_action_button" endpoint with the current
	 * emotion's permalink. The user sees a toast only on success; failures show nothing.
	 */
	public void notify_button_click(String action){
	   	
	   	RequestParams params = new RequestParams();
	   	params.put("email", "");
	   	params.put("emotion_id", currentEmotion.getPermalink());
	   	params.put("perform_action", action);
		
	   	EmotionsAPI.post("notify_action_button", params, new JsonHttpResponseHandler(){
			@Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		    	Toast.makeText(activity, getResources().getString(R.string.button_pressed),
						Toast.LENGTH_LONG).show();
		    }
		});
	}
	/**
	 * Opens a mail chooser addressed to the given address, with a fixed subject.
	 */
	public void action_send_email(final String emailAddress){
	    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	                "mailto",emailAddress, null));
	        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "emotionsAR");
	        startActivity(Intent.createChooser(emailIntent, "Send Email")); 
	    
	}
	/**
	 * Opens the dialer with the number filled in; ACTION_DIAL does not place the call itself.
	 */
	public void action_perform_call(final String phone){
	        Uri uri = Uri.parse("tel:" + phone);
			Intent intent = new Intent(Intent.ACTION_DIAL, uri);
			startActivity(intent);
	}
	public void action_open_url(final String link){
	        Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
	        launchBrowser.setData(Uri.parse(link));
	        startActivity(launchBrowser);
	}

	/**
	 * Collapses the target panel back to its label and hides the keyboard, leaving the typed text
	 * in the field.
	 */
	public void hide_target_toast(){
		final EditText set_code =(EditText)findViewById(R.id.set_code);
		set_code.setVisibility(View.GONE);
		Log.d("com.cb.emotions","he entrado en hide target toast");
		final Button button_ok = (Button)findViewById(R.id.button_target);
		button_ok.setVisibility(View.GONE);
		final TextView text_target = (TextView)findViewById(R.id.set_target);
		text_target.setVisibility(View.VISIBLE);
		final ImageView view_close_toast = (ImageView)findViewById(R.id.button_close_toast);

		view_close_toast.setVisibility(View.GONE);
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(set_code.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {

		}

	}

	public String getCurrentSecurityToken(){
		return this.securityToken;
	}



}
