/*
 * Runs one call to the mobile API per instance, off the UI thread, with the integer taskToDo fixed
 * at construction choosing both the endpoint and what happens after the reply. Callers set fields
 * through the setters and then call execute(). onPreExecute shows a spinner. doInBackground builds
 * a multipart POST that always carries email, securityToken and photo_collection plus
 * task-specific parts, sends it to urlServer + urlPost, and turns the JSON "error" field into a
 * status code. onPostExecute uses that status to update the local DbHandler records,
 * SharedPreferences and the host activity, or to show the server message. Some tasks start
 * follow-up instances, and many tasks pass values to each other through shared preference keys
 * such as currentCreationPerma, current_video_code and current_order_id.
 */
package com.talrinia.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrinia.sdk.EmotionsARCamera;
import com.talrinia.sdk.R;
import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Random;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to manage asyncronous transactions with the server
 *  Codes:
 *  
 *  -1: Change user password
 *  1 : Login / register new user
 *  2 : Create blank emotion 
 *  3 : Upload image
 *  4 : Upload Video
 *  5 : Recognize image
 *  6 : Convert to multicontent
 *  7 : Delete/Ignore image
 *  8 : Change correction status
 *  9 : Get image status
 *  10 : Finalize annotations
 *  11 : Upload image secured
 *  12 : Get user emotions/multimedia
 *  13 : Rotate video
 *  14: Check video code
 *  15: Upload secured video
 *  16: Upload secured image
 *  17: Change video code
 *  18: Change media/change content from emotion
 *  19: Reset password
 *  20 : Load printers
 *  21 : Print a file
 *  23 : Create an order
 *  24 : Add file to order
 *  25 : Get user data
 *  26 : Delete a coded material
 *  27 : Get print orders
 *  31 : Check identifier code
 *  40 : Sell picture
 *  
 */
public class AsynkTasksManager extends AsyncTask<Integer, Integer, Integer> {
	String tag = "com.cb.emotions";
	Activity activity;
	/**
	 * permalink starts as the "currentCreationPerma" preference. Task 14 overwrites it with the
	 * emotion permalink returned by the server, and the success handling in onPostExecute then
	 * uses that new value.
	 */
	String email,permalink;
	ProgressDialog barProgressDialog;
	Dialog dialog;
	SharedPreferences sp;
	/**
	 * Read once from the "point_collection" preference and sent as photo_collection with every
	 * request, whatever the task.
	 */
	String photoCollection = "";
	/**
	 * Selects the endpoint branch in doInBackground and the follow-up branch in onPostExecute; the
	 * class comment lists the codes.
	 */
	int taskToDo = 0;
	String password,newPassword;
	/**
	 * Base address that urlPost is appended to. The constructor replaces it when the host is the
	 * camera activity, and setServerURL can replace it later.
	 */
	String urlServer = "http://192.168.2.102:3000/";
	String urlPost = "";
	String fileUrl;
	/**
	 * Starts as the raw response body. On error 0 it becomes the "message" field, and after an
	 * early abort it holds a local error text. onPostExecute uses it as the stored list for task
	 * 12, as the video code for tasks 11/16, and as toast text on failure.
	 */
	String serverResponse;
	String target_code;
	String received_permalink = "";
	/**
	 * Starts true on each new instance. Any size check can clear it, and once it is false
	 * doInBackground returns before sending anything.
	 */
	boolean fileSizeCorrect = true;
	/**
	 * Includes the leading dot, for example ".jpg". It is appended to generated upload part names.
	 */
	String extension = "";
	boolean registeringUser = false;
	boolean showAdminMenu = true;
	int intentRequest = 0;
	boolean finalizeImage = false;
	public int maxVideoSize = 10;
	public int maxImageSize = 2;
	String videoCode = "";
	String textDialog;
	String media_path = "";
	String received_url = "";
	String config_code = "";
	String content_permalink = "";
	String S3url= "";
	String S3urlthumb= "";
	DbHandler dbHandler  = null;
	float payment_amount = 0f;
	String payment_location = "";
	int payment_done = 0;
	int print_file_num = 0;
	/**
	 * Used only by the case 2/3 branch of onPostExecute, which finds or creates this record.
	 */
	EmotionLocal emotion;
	JSONArray allowed_formats;
	private boolean isChangingVideo;
	private boolean gotoListEmotions = true;
	private boolean showProgressDialog = true;
	ListView listView;
	private int view_id = 0;
	TextView textViewCode = null;
	/**
	 * Sent with every request. It stays empty unless the host is the camera activity or
	 * setSecurityToken is called.
	 */
	String securityToken = "";
	String received_order_id;
	/**
	 * Constructor
	 * @param activity
	 * @param taskToDo
	 */
	public AsynkTasksManager(Activity activity, int taskToDo){
		ELog.d("AsyncTasksManager","taskToDo: " + taskToDo);
		this.activity = activity;
		this.taskToDo = taskToDo;
		// permalink and photoCollection are read from preferences only here. A value written to
		// those keys later is not seen unless setParams re-reads permalink.
		sp = UtilMethods.getSharedPreferences(activity);
		email = "";
		permalink = sp.getString("currentCreationPerma", "");
		photoCollection = sp.getString("point_collection","");
		// The class name is checked before the cast, because only the camera activity provides a
		// token and a server URL. Any other host keeps an empty token and the default server.
		if(activity.getLocalClassName().contains("EmotionsARCamera")){
			securityToken = ((EmotionsARCamera)activity).getCurrentSecurityToken();
			urlServer = ((EmotionsARCamera)activity).server_url;
		}
		// Created eagerly because several onPostExecute branches use it directly. Others replace
		// it with a fresh handler first.
		dbHandler = new DbHandler(activity);
	}
	public void setTextDialog(String texto){
		textDialog = texto;
	}



	/**
	 * Set the params of the asynck task
	 * @param email
	 * @param password
	 * @param dialog
	 * @param sp
	 */
	public void setParams(String email,String password,Dialog dialog,SharedPreferences sp){
		// This also swaps in the given preferences and re-reads currentCreationPerma from them.
		// Chained tasks pass null for the password and dialog because those tasks never send a
		// password.
		this.email = email;
		this.password = password;
		this.dialog = dialog;
		this.sp = sp;
		permalink = sp.getString("currentCreationPerma", "");
	}

	public void setPassword(String password){
		this.password = password;
	}

	public void setNewPassword(String newPassword){
		this.newPassword = newPassword;
	}

	public void setDialog(Dialog dialog){
		this.dialog = dialog;
	}

	public void setEmail(String email){
		this.email = email;
	}

	public void setVideoCode(String videoCode){
		this.videoCode = videoCode;
	}

	public void setShowAdminMenu(boolean show){
		this.showAdminMenu = show;
	}

	public void setIntentRequest(int intent){
		this.intentRequest  = intent;
	}

	public void setRegisterUser(boolean registerUser){
		registeringUser = registerUser;
	}

	public void setPermalink(String permalink){
		this.permalink = permalink;
	}
	public void setS3url(String perma){
		this.S3url= perma;
	}
	public void setS3urlthumb(String perma){
		this.S3urlthumb = perma;
	}
	public void setFileUrl(String fileUrl){
		this.fileUrl = fileUrl;
		// The extension is taken from the last dot of the whole path, so "/sdcard/pics/photo.jpg"
		// gives ".jpg". This needs taskToDo from the constructor for the ".mp4" default, and a
		// null path throws NullPointerException here.
		int extensionIndex  = fileUrl.lastIndexOf(".");
		if(extensionIndex != -1){
			extension = fileUrl.substring(extensionIndex);
		}else{
			if(taskToDo == 4){
				extension = ".mp4";
			}else{
				extension = "";
			}
		}
	}

	public void setFinalizeImage(boolean finalize){
		this.finalizeImage = finalize;
	}
	@Override
	protected void onPreExecute() {
		// The spinner is always built but only shown when showProgressDialog is set. Later code
		// checks isShowing() before touching it, so a hidden spinner is harmless.
		barProgressDialog = new ProgressDialog(this.activity);
		barProgressDialog.setMessage("");
		barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		barProgressDialog.setCancelable(false);
		if(showProgressDialog)
			barProgressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		
		// Updates happen only while the spinner is visible. Value 35 forces the default
		// please_wait text. The values this class publishes (10, 20, 50, 70, 80, 100) show
		// textDialog instead when it has been set.
		if (barProgressDialog != null && barProgressDialog.isShowing()) {
			if(values[0] == 35){
				barProgressDialog.setMessage(activity.getResources().getString(R.string.please_wait));
				barProgressDialog.setProgress(values[0]);
			}else{
				String message = activity.getResources().getString(R.string.please_wait);
				if(textDialog != null){
					message = textDialog;
				}
				barProgressDialog.setMessage(message);
				barProgressDialog.setProgress(values[0]);
			}
		}
		super.onProgressUpdate(values);
	}

	@Override
	protected Integer doInBackground(Integer... arg0) {
		// Stays -1 when an IOException aborts the request. The early abort paths return null
		// instead. onPostExecute treats both null and any non-zero value as failure.
		int statusCode = -1;
		try{
			// On a run that reaches the end, these fixed sleeps add 200+150+200+124+100+100 = 874
			// ms. They only pace the progress updates and do not affect the request.
			Thread.sleep(200);
		}catch(Exception ex){}
		publishProgress(10);
		try{
			Thread.sleep(150);
		}catch(Exception ex){}
		try {
			// These three parts go into every request. The switch below only adds task-specific
			// parts and sets urlPost.
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			entity.addPart("email", new StringBody(email));
			entity.addPart("securityToken", new StringBody(securityToken));
			entity.addPart("photo_collection", new StringBody(photoCollection));
			HttpClient httpClient;
			HttpResponse response = null;
			HttpPost postRequest;
			//File attached to the request, if any
			File uploadFile = null;
			publishProgress(20);
			try{
				Thread.sleep(200);
			}catch(Exception ex){}
			//Set post url
			switch(taskToDo){
			// Tasks 11 and 16 share one path. When an S3 URL is set, the URL (and the thumbnail
			// URL, if any) is sent instead of file bytes, and the case ends early with uploadFile
			// still null and fileSizeCorrect untouched.
			case 11:
			case 16:
				urlPost = "api_mobilev1/uploadSecureImage";
				entity.addPart("hardware_identifier", new StringBody("App emotions multi"));
				if(S3url != null && !S3url.equals("")){
					entity.addPart("image_s3_url", new StringBody(S3url));
					if(S3urlthumb != null && !S3urlthumb.equals("")){
						entity.addPart("image_s3_url_thumb", new StringBody(S3urlthumb));
					}
					break;
				}
				File secureImageFile = new File(fileUrl);
				ELog.d(tag,"File to upload length: " + secureImageFile.length());
				// Converts bytes to MiB before comparing with the camera's limit. For example,
				// 3,145,728 bytes gives 3,145,728 / 1024 / 1024 = 3.0.
				float secureImageSize = ((float)secureImageFile.length() / 1024f/1024f);
				if(secureImageSize > EmotionsARCamera.MAX_UPLOAD_PIC_SIZE){
					fileSizeCorrect = false;
				}
				//Try to reduce the file size
				if(!fileSizeCorrect){
					// getLowerImage is expected to return a smaller copy's path. When it returns
					// null, fileSizeCorrect stays false and the run aborts with "File size too
					// high." When it succeeds, fileUrl now points to the copy, and that copy's
					// path is later stored locally.
					String sizedSecureImage = UtilMethods.getLowerImage(fileUrl);
					if(sizedSecureImage != null){
						fileUrl = sizedSecureImage;
						secureImageFile = new File(fileUrl);
						fileSizeCorrect = true;
					}
				}
				if(fileSizeCorrect){
					// The whole file is loaded into a byte array sized from length(). The part
					// name is the first 10 UUID characters, then a random integer, then the
					// extension, so every upload gets a new name.
					byte[] data = new byte[(int)secureImageFile.length()];
					InputStream inputStream = new FileInputStream(secureImageFile);
					inputStream.read(data);
					inputStream.close();
					ByteArrayBody bab = new ByteArrayBody(data,
							UUID.randomUUID().toString().substring(0,10) + new Random().nextInt(515235) + extension);
					entity.addPart("uploadedFile", bab);
				}
				uploadFile = secureImageFile;
				break;
			// Image upload for the current creation. The file part is named permalink + extension,
			// which ties it to that emotion on the server.
			case 3:
				//image upload
				urlPost = "api_mobilev1/uploadImage";
				entity.addPart("permalink", new StringBody(permalink));
				File imageFile = new File(fileUrl);
				ELog.d(tag,"File to upload length: " + imageFile.length());
				float imageSize = ((float)imageFile.length() / 1024f/1024f);
				// Same MiB check and shrink attempt as tasks 11/16. On success the resized path
				// replaces fileUrl.
				if(imageSize > EmotionsARCamera.MAX_UPLOAD_PIC_SIZE){
					fileSizeCorrect = false;
				}
				//Try to reduce the file size
				if(!fileSizeCorrect){
					//Lets try to resize the image
					String sizedImage = UtilMethods.getLowerImage(fileUrl);
					if(sizedImage != null){
						fileUrl = sizedImage;
						imageFile = new File(fileUrl);
						fileSizeCorrect = true;
					}
				}
				if(fileSizeCorrect){
					byte[] data = new byte[(int)imageFile.length()];
					InputStream inputStream = new FileInputStream(imageFile);
					inputStream.read(data);
					inputStream.close();
					ByteArrayBody bab = new ByteArrayBody(data,
							permalink + extension);
					entity.addPart("uploadedFile", bab);
				}
				uploadFile = imageFile;
				break;
			case 12:
				urlPost = "api_mobilev1/getUserEmotions";
				break;
			case 20:
				urlPost = "api_mobilev1/getPrinters";
				break;
			case 21:
				urlPost = "api_mobilev1/print_picture";
				// The printer comes from the "selected_printer" preference. A null fileUrl returns
				// null, which sends onPostExecute into the failure branch showing "No file url
				// detected".
				String printer_id = sp.getString("selected_printer", "");
				entity.addPart("printer_id", new StringBody(printer_id));
				if(fileUrl == null){
					serverResponse = "No file url detected";
					return null;
				}
				File imagePrint = new File(fileUrl);
				//Check the size of the file
				float imageSizePrint = ((float)imagePrint.length() / 1024f/1024f);
				// Printing does not try to shrink the image, so an oversized file aborts the run
				// with "File size too high."
				if(imageSizePrint > EmotionsARCamera.MAX_UPLOAD_PIC_SIZE){
					fileSizeCorrect = false;
				}
				if(fileSizeCorrect){
					byte[] data = new byte[(int)imagePrint.length()];
					InputStream inputStream = new FileInputStream(imagePrint);
					inputStream.read(data);
					inputStream.close();
					ByteArrayBody bab = new ByteArrayBody(data,
							UUID.randomUUID().toString().substring(0,10) + new Random().nextInt(515235) + extension);
					entity.addPart("uploadedFile", bab);
				}
				uploadFile = imagePrint;
				break;
			// Tasks 4, 15 and 18 share the video path and all send the permalink. Tasks 15 and 18
			// take the video code from the "current_video_code" preference, which overrides any
			// value passed to setVideoCode.
			case 4:
				//Video
			case 15:
			case 18:
				entity.addPart("permalink", new StringBody(permalink));
				if(taskToDo == 18){
					ELog.d("AsyncTasksManager","changeSecuredContent");
					urlPost = "api_mobilev1/changeSecuredContent";
					videoCode = sp.getString("current_video_code","");
					entity.addPart("vid_permalink", new StringBody(videoCode));
					ELog.d("AsyncTasksManager","Vid permalink sent: "  + videoCode);
				}else if(taskToDo == 15){
					urlPost = "api_mobilev1/uploadSecureVideo";
					videoCode = sp.getString("current_video_code","");
					entity.addPart("video_code", new StringBody(videoCode));
					config_code = sp.getString("current_config_code","");
					entity.addPart("config_code", new StringBody(config_code));
				}
				else{
					urlPost = "api_mobilev1/uploadVideo";
				}
				// With an S3 URL set, only that URL is sent and the file checks below are skipped.
				if(S3url != null && !S3url.equals("")){
					entity.addPart("media_s3_url", new StringBody(S3url));
					break;
				}
				// A null or empty path aborts before any File is made. onPostExecute then shows
				// "File not found."
				if(fileUrl == null || fileUrl.equals("")){
					serverResponse = "File not found.";
					return null;
				}
				File videoFile = new File(fileUrl);
				ELog.d(tag,"File to upload length: " + videoFile.length());
				//Check the size of the file
				if(videoFile.length() == 0){
					fileSizeCorrect = false;
				}
				float videoSize = ((float)videoFile.length() / 1024f/1024f);
				if(fileSizeCorrect && videoSize > EmotionsARCamera.MAX_UPLOAD_VID_SIZE){
					//Keep the path of the video that is too big to upload
					sp.edit().putString("lastVideoUrl", fileUrl).commit();
					videoFile = new File(fileUrl);
					if(videoFile.exists()){
						ELog.d(tag,"New file url is: " + videoFile.length());
					}
					fileSizeCorrect = false;
				}
				// FileBody reads the video from disk while the request is written, so large videos
				// are not loaded into memory. The part name is 8 random characters plus ".mp4".
				if(fileSizeCorrect && fileUrl != null && videoFile.length() > 0){
					// The video is streamed from disk while the request is sent
					FileBody bab = new FileBody(videoFile, ContentType.DEFAULT_BINARY,
							UtilMethods.getRandomString(8) + ".mp4");
					entity.addPart("uploadedFile", bab);
				}
				uploadFile = videoFile;
				break;
			case 1:
				urlPost = "api_mobilev1/checkUserPassword";
				// The same password part goes to login or to registration, depending on
				// setRegisterUser.
				if(registeringUser){
					urlPost = "api_mobilev1/registerNewUser";
				}
				entity.addPart("password", new StringBody(password));
				break;
			case 24:
				//Add file to order
				if(fileSizeCorrect){
					urlPost = "api_mobilev1/addFileToOrder";
					File imageFilePrint = new File(fileUrl);
					extension = UtilMethods.getFileExtension(imageFilePrint.getAbsolutePath());
					byte[] data = new byte[(int)imageFilePrint.length()];
					InputStream inputStream = new FileInputStream(imageFilePrint);
					inputStream.read(data);
					inputStream.close();
					ByteArrayBody bab = new ByteArrayBody(data,
							UUID.randomUUID().toString().substring(0,10) + new Random().nextInt(515235) + extension);
					entity.addPart("uploadedFile", bab);
					entity.addPart("print_order_id", new StringBody(sp.getString("current_order_id", "")));
				}
				break;
			case 10:
				urlPost = "api_mobilev1/finalizeImage";
				entity.addPart("permalink", new StringBody(permalink));
				break;
			case 6:
				urlPost = "api_mobilev1/convertToMulticontent";
				entity.addPart("permalink", new StringBody(permalink));
				break;
			case 17:
				//Change video code
				urlPost = "api_mobilev1/changeVideoCode";
				// The permalink field is sent as the video permalink here. onPostExecute looks up
				// the local record with the same value.
				entity.addPart("vid_permalink", new StringBody(permalink));
				entity.addPart("new_code", new StringBody(videoCode));
				break;
			case 7:
				urlPost = "api_mobilev1/deleteImage";
				entity.addPart("permalink", new StringBody(permalink));
				break;
			case 8:
				urlPost = "api_mobilev1/changeImageStatus";
				entity.addPart("permalink", new StringBody(permalink));
				entity.addPart("status", new StringBody("0"));
				break;
			case 9:
				urlPost = "api_mobilev1/getImageStatus";
				entity.addPart("permalink", new StringBody(permalink));
				break;
			case -1:
				// Both setPassword and setNewPassword must be called before execute for this task.
				urlPost = "api_mobilev1/changeUserPassword";
				entity.addPart("old_password", new StringBody(password));
				entity.addPart("new_password", new StringBody(newPassword));
				break;
			case 19:
				urlPost = "api_mobilev1/forgotPassword";
				break;
			case 14:
				//Check video code
				urlPost = "api_mobilev1/checkVideoCode";
				entity.addPart("permalink", new StringBody(permalink));
				entity.addPart("video_code", new StringBody(videoCode));
				break;
			case 2:
				//Create empty emotion
				urlPost = "api_mobilev1/createBlankEmotion";
				entity.addPart("hardware_identifier",new StringBody("App emotions"));
				break;
			case 13:
				//rotate the video
				urlPost = "api_mobilev1/rotateVideo";
				entity.addPart("permalink", new StringBody(permalink));
				// For rotation, the videoCode field is sent as config_code, and only when it is
				// not null.
				if(videoCode != null){
					entity.addPart("config_code", new StringBody(videoCode));
				}
				break;
			case 5:
				//Recognize image
				urlPost = "api_mobilev1/recognizeImage";
				// Recognition checks the size but never shrinks, so an oversized image aborts the
				// run.
				File imageFile2 = new File(fileUrl);
				ELog.d(tag,"File to upload length: " + imageFile2.length());
				float imageSize2 = ((float)imageFile2.length() / 1024f/1024f);
				if(imageSize2 > EmotionsARCamera.MAX_UPLOAD_PIC_SIZE){
					fileSizeCorrect = false;
				}
				if(fileSizeCorrect){
					byte[] data = new byte[(int)imageFile2.length()];
					InputStream inputStream = new FileInputStream(imageFile2);
					inputStream.read(data);
					inputStream.close();
					ByteArrayBody bab = new ByteArrayBody(data,
							permalink + extension);
					entity.addPart("uploadedFile", bab);
				}
				uploadFile = imageFile2;
				break;
			case 25:
				// The folder comes from the "curr_folder" preference.
				String folder_id = sp.getString("curr_folder", "");
				entity.addPart("folder_id", new StringBody(folder_id));
				urlPost = "api_mobilev1/getUserData";
				break;
			case 23:
				urlPost = "api_mobilev1/createNewPrintOrder";
				break;
			case 40:
				//Sell the picture of the last code
				urlPost = "api_mobilev1/sell_picture";
				// The code is read from the "last_code" preference and kept in target_code.
				target_code = sp.getString("last_code", "");
				entity.addPart("target_code", new StringBody(String.valueOf(target_code)));
				break;
			case 26:
				//Delete a coded material
				urlPost = "api_mobilev1/deleteEmotion";
				// The videoCode field carries the permalink of the material to delete.
				// onPostExecute finds the local copy by that same value.
				entity.addPart("permalink",new StringBody(String.valueOf(videoCode)));
				break;
			case 31:
				//Check identifier
				urlPost = "api_mobilev1/checkIdentifierCode";
				// target_code must be given through setTarget_code first. On success onPostExecute
				// stores it as the "target_code" preference.
				entity.addPart("target_code", new StringBody(String.valueOf(target_code)));
				break;
			case 27:
				//Get print orders
				urlPost = "api_mobilev1/getUserPrintOrders";
				break;
			// A code with no case here leaves urlPost empty, so the POST goes to urlServer itself
			// with only the three common parts.
			default:
				break;
			}
			publishProgress(50);
			// The message depends on why the check failed: a zero-length file means it was not
			// found, and anything else means it was too large. The null return skips the request.
			if(!fileSizeCorrect){
				if(uploadFile.length() <= 0){
					serverResponse = "File not found. Please choose other way to upload the video.";
				}else{
					serverResponse = "File size too high.";
				}
				return null;
			}
			//Execute the task
			ELog.d(tag,"Server to post is: " + urlServer + urlPost);
			// A new DefaultHttpClient is made for every run, and the endpoint is a plain
			// concatenation. urlServer must therefore end with "/".
			postRequest = new HttpPost(urlServer + urlPost);
			postRequest.setEntity(entity);
			httpClient = new DefaultHttpClient();
			response = httpClient.execute(postRequest);
			publishProgress(70);
			try{
				Thread.sleep(124);
			}catch(Exception ex){}
			
			//Evaluate returned code
			if(response != null){
				// The HTTP status line is not examined. Only the JSON body decides the result.
				response.getStatusLine();
				serverResponse = EntityUtils.toString(response.getEntity());
				try{
					ELog.d(tag,"Raw server response: " + serverResponse);
					// Tasks 25 and 27 count as success as soon as the body parses as a JSON
					// object, and no "error" field is read. Task 25 also rebuilds the local
					// database from the reply while still on this background thread.
					if(taskToDo == 25 || taskToDo == 27){
						statusCode = 0;
						JSONObject jsonGetUserEmotionsResponse = new JSONObject(serverResponse);
						if(taskToDo == 25){
							addEmotionsToLocal(jsonGetUserEmotionsResponse);
						}
					}
					else{
						JSONObject jsonResponseString = new JSONObject(serverResponse);
						// A missing "error" field throws, and so does a non-numeric value at
						// parseInt. Both land in the catch below and give status -1.
						String serverErrorMessage = jsonResponseString.getString("error");
						// The labeled block lets the success code and code 31 skip the error-toast
						// code that follows the inner switch.
						evaluateResponse : {

							if(serverErrorMessage != null){
								statusCode = Integer.parseInt(serverErrorMessage);
								switch(statusCode){
								// On error 0, serverResponse becomes the "message" field. For
								// tasks 11/16, onPostExecute stores this message as the material's
								// code and as "current_video_code".
								case 0:
									ELog.d(tag,"Server task executed successfully");
									if(jsonResponseString.has("message")){
										serverResponse = jsonResponseString.getString("message");
									}
									else{
										serverResponse = "Received response";
									}
									// Each task reads the reply fields it needs in onPostExecute.
									// The values are kept in fields because onPostExecute runs
									// later on the UI thread.
									switch(taskToDo){
									case 11:
									case 16:
										received_permalink = jsonResponseString.getString("permalink");
										config_code = jsonResponseString.getString("config_code");
										received_url = jsonResponseString.getString("image_url");
										content_permalink = jsonResponseString.getString("content_permalink");
										break;
									case 3:
										received_url = jsonResponseString.getString("image_url");
										break;
									case 4:
										received_url = jsonResponseString.getString("video_url");
										break;
									case 23:
				    					// The new order id is saved at once so that a later task
				    					// 24 can attach files to it.
				    					received_order_id = jsonResponseString.getString("order_id");
				    					sp.edit().putString("current_order_id", received_order_id).commit();
										break;
									case 15:
										received_url = jsonResponseString.getString("media_url");
										break;
									case 18:
										received_url = jsonResponseString.getString("media_url");
										break;
									case 20:
									case 22:
										//Printers received successfully
										String sizePrinters = "Size of printers: " + jsonResponseString.getJSONArray("printers").length();
										ELog.d(tag,sizePrinters);
										break;
									case 14:
										//Image find a target
										content_permalink = jsonResponseString.getString("vid_permalink");
										received_url = jsonResponseString.getString("image_path");
										media_path = jsonResponseString.getString("video_path");
										permalink = jsonResponseString.getString("emotion_permalink");
										break;
									}
									break evaluateResponse;
								// Error 31 leaves status 31 and skips the toast. Task 31 then
								// shows its own not_found message in onPostExecute.
								case 31:
									break evaluateResponse;
								}
								try{
									//The description of the error is into a message field
									serverResponse = jsonResponseString.getString("message");
									ELog.d(tag,"Error received is: " + serverResponse);
									activity.runOnUiThread(new Runnable(){
										@Override
										public void run(){
											Toast.makeText(activity, serverResponse, Toast.LENGTH_SHORT).show();
										}
									});
								}catch(Exception ex){
									Log.e(tag,"Error parsing response from server");
								}
							}
						}
					}

				}catch(Exception ex){
					//A missing field or a broken reply is a failure, even after error 0
					statusCode = -1;
					Log.e(tag,"Error parsing response from server");
				}
			}
		} catch (MalformedURLException e) {
			// After either exception statusCode is still -1, and serverResponse may still be null.
			// The failure branch shows nothing when it is null.
			Log.e(tag,"URL error: " + e.getMessage(),e);
		} catch (IOException e) {
			Log.e(tag,"IO error: " + e.getMessage(),e);
		}
		publishProgress(80);
		try{
			Thread.sleep(100);
		}catch(Exception ex){}
		publishProgress(100);
		try{
			Thread.sleep(100);
		}catch(Exception ex){}
		// Every path that reaches this line returns a number. The early aborts above return null
		// instead.
		return statusCode;
	}

	@Override
	protected void onPostExecute(Integer result) {

		// A null result (early abort) and any non-zero code both go to the failure switch at the
		// end.
		if(result != null && result == 0){
			switch(taskToDo){
			case -1:
				//Change password
				UtilMethods.showCustomToast(activity.getResources().getString(R.string.password_changed_succesfully),
						activity);
				break;
			case 7:
				//delete emotion
				break;
			case 40:
				EmotionsARCamera.showCustomToast("SUCCESSFULLY SOLD",activity);
				break;
			case 26:
				// The material is found by its video permalink. If there is no local record, only
				// the row hiding below still runs.
				Multicontent multicontentToDelete = dbHandler.findMulticontentbyPermaVid(videoCode);

				//A material with no local record has nothing to remove here
				if(multicontentToDelete != null){
					EmotionLocal emotionLocal = dbHandler.findEmotion(multicontentToDelete.getPermalink());
					//try to remove the link from de emotion
					if(emotionLocal != null){
						// The emotion's link is cleared only when it still points to this
						// material, so a link already moved to another material stays.
						if(emotionLocal.getMulticontentCode().equals(multicontentToDelete.getVidPermalink())){
							emotionLocal.setMulticontentCode("");
							dbHandler.updateEmotion(emotionLocal);
						}
					}

					dbHandler.deleteMulticontent(multicontentToDelete);
				}
				// Only list activities hide the row. view_id must be set through setView_id, and a
				// failed lookup is only logged.
				if(activity.getLocalClassName().contains("List")){
					try{
						UtilMethods.hideRow(activity.findViewById(view_id));
					}catch(Exception ex){
						ELog.d(tag,"Could not set view GONE - AsynkTaskManager");
					}
				}
				break;
			case 31:
				// The code confirmed by the server becomes the active target, and the camera, if
				// it is the host, drops its last permalink so the next scan starts fresh.
				sp.edit().putString("target_code", target_code).commit();
				EmotionsARCamera.showCustomToast(activity.getResources().getString(R.string.target_set),activity);
				if(activity.getLocalClassName().contains("EmotionsARCamera")){
					EmotionsARCamera emoAR =  ((EmotionsARCamera)activity);
					emoAR.hide_target_toast();
					emoAR.last_permalink = "";
				}
				break;
			case 27:
				//View orders
				break;
			case 12:
			case 25:
				// Only task 12 stores the raw reply here. For task 25, addEmotionsToLocal has
				// already stored the joined permalink list under the same key.
				if(taskToDo == 12){
					sp.edit().putString(UtilMethods.KEY_USER_EMOTIONS, serverResponse).commit();
				}
				//Download all media not local
				UtilMethods.downloadNonLocalFiles(activity);
				break;
			case 14:
				((EmotionsARCamera)activity).cancel();
				dbHandler.removeAllEmotions(activity);
				dbHandler = new DbHandler(activity);
				sp.edit().putString("target_code", videoCode).commit();
				((EmotionsARCamera)activity).last_permalink = "";
				((EmotionsARCamera)activity).last_ar_item = null;
				((EmotionsARCamera)activity).clearTracking();
				// The emotion uses the permalink the server returned. It is created if missing, or
				// updated with the material link, the viewed flag and the video path otherwise.
				EmotionLocal currentEmotion = dbHandler.findEmotion(permalink);
				if(currentEmotion == null){
					//the item was not downloaded locally yet
					currentEmotion = new EmotionLocal();
					currentEmotion.setPermalink(permalink);
					currentEmotion.setImg_path_server(received_url);
					currentEmotion.setMulticontentCode(content_permalink);
					if(media_path != null && !media_path.equals("")){
						currentEmotion.setVid_path_server(media_path);
					}
					currentEmotion.setIsMulticontent(1);
					currentEmotion.setViewed(1);
					currentEmotion.saveRecognition();
					dbHandler.addEmotion(currentEmotion);
				}
				else{
					currentEmotion.setMulticontentCode(content_permalink);
					currentEmotion.setViewed(1);
					currentEmotion.saveRecognition();
					if(media_path != null && !media_path.equals("")){
						currentEmotion.setVid_path_server(media_path);
						// Only an already-known emotion records the video path under "last_video".
						sp.edit().putString("last_video", media_path).commit();
					}
					currentEmotion.setIsMulticontent(1);
					dbHandler.updateEmotion(currentEmotion);
				}

				// The material is keyed by the entered code plus the emotion permalink. After an
				// insert it is read back so the stored copy is used below.
				Multicontent multicontentFound = dbHandler.findMulticontent(videoCode, permalink); 
				//Multicontent item object
				if(multicontentFound == null){
					Multicontent multicontent2 = new Multicontent();
					multicontent2.setPermalink(permalink);
					multicontent2.setCode(videoCode);
					multicontent2.setVidPermalink(content_permalink);
					multicontent2.setViewed(1);
					multicontent2.saveRecognition();
					if(media_path != null && !media_path.equals("")){
						multicontent2.setVid_path_server(media_path);
					}
					dbHandler.addMulticontent(multicontent2);
					multicontentFound = dbHandler.findMulticontent(videoCode, permalink);
				}
				else{//update
					multicontentFound.setPermalink(permalink);
					multicontentFound.setCode(videoCode);
					multicontentFound.setVidPermalink(content_permalink);
					multicontentFound.setViewed(1);
					multicontentFound.saveRecognition();
					if(media_path != null && !media_path.equals("")){
						multicontentFound.setVid_path_server(media_path);
					}
					dbHandler.updateMulticontent(multicontentFound);
				}
				
				// For an emotion that is not multivideo, the material also gets the recognized
				// image URL.
				if(currentEmotion.getIsMultivideo() == 0){
					if(multicontentFound != null){
						multicontentFound.setImageServerUrl(received_url);
						dbHandler.updateMulticontent(multicontentFound);
					}
				}
				//Tell the camera my emotion has new information
				((EmotionsARCamera)activity).showCode(videoCode);
				((EmotionsARCamera)activity).dbHandler = dbHandler;
				((EmotionsARCamera)activity).currentEmotion = currentEmotion;

				((EmotionsARCamera)activity).stopFinder();
				((EmotionsARCamera)activity).scan();
				dismissDialog();
				break;
			case 23:
				//Created a new order
				break;
			case 24:
				break;
			case 11:
			case 16:
				//Added a secured multicontent image
				//Save the permalink of the current operation
				sp.edit().putString("currentCreationPerma", received_permalink).commit();
				ELog.d(tag,"Received permalink is: " + received_permalink);
				dbHandler = new DbHandler(activity);
				EmotionLocal current = dbHandler.findEmotion(received_permalink);
				if(current == null){
					current = new EmotionLocal();
					current.setPermalink(received_permalink);
					current.setImageDownloaded(1);
					// fileUrl may now point to the reduced copy made during upload, and that path
					// is what gets stored.
					current.setImg_path_local(fileUrl);
					current.setImg_path_server(received_url);
					current.setIsMulticontent(1);
					current.setMulticontentCode(content_permalink);
					dbHandler.addEmotion(current);
				}else{//Update the current emotion on the database
					current.setImg_path_server(received_url);
					current.setIsMulticontent(1);
					current.setMulticontentCode(content_permalink);
					dbHandler.updateEmotion(current);
				}
				// The lookup uses config_code with the permalink field, not received_permalink.
				// Any match is deleted and replaced by a new record built from this reply, and its
				// image is downloaded.
				Multicontent multicontent = dbHandler.findMulticontent(config_code, permalink); 
				//Multicontent item object
				if(multicontent != null){
					dbHandler.deleteMulticontent(multicontent);
					multicontent = null;
				}
				if(multicontent == null){
					multicontent = new Multicontent();
					multicontent.setCode(serverResponse);
					multicontent.setVidPermalink(content_permalink);
					multicontent.setPermalink(received_permalink);
					multicontent.setConfigurationCode(config_code);
					multicontent.setImageLocalUrl(fileUrl);
					multicontent.setImageServerUrl(received_url);
					multicontent.downloadImage(activity);
					dbHandler.addMulticontent(multicontent);
				}
				
				// These keys feed later steps. Task 15 reads "current_video_code" and
				// "current_config_code" when it uploads the video for this image.
				sp.edit().putString("last_vid_perma", content_permalink).commit();
				sp.edit().putString("edit_code_vid_perma", content_permalink).commit();
				sp.edit().putString("current_config_code", config_code).commit();
				sp.edit().putString("current_video_code",serverResponse).commit();
				// The multi_upload and change_media flags are cleared for task 16, or for task 11
				// when multi_upload was set.
				if(taskToDo != 11 || sp.getBoolean("multi_upload", false)){
					boolean createVideo = sp.getBoolean("multi_upload", false);
					sp.edit().putBoolean("multi_upload", false).commit();
					sp.edit().putBoolean("change_media", false).commit();
					String video_url_frames = sp.getString("url_vid_frames", "");
					String video_url = "";
					if(createVideo){
						video_url = sp.getString("lastVideoUrl", "");
					}
				}
				sp.edit().putBoolean("imageUploaded", true).commit();
				dismissDialog();
				break;
			case 20:
				dismissDialog();
				break;
			case 21:
				dismissDialog();
				break;
			case 13:
				EmotionsARCamera.showCustomToast(activity.getResources().getString(R.string.rotate_finished),activity);
				break;
			case 19:
				//Reset password email sent
				EmotionsARCamera.showCustomToast(activity.getResources().getString(R.string.reset_password_email_sent),activity);
				dismissDialog();
				break;
			case 5:
				//Recognize image
				break;
			case 18:
				// Task 18 clears the change_media flag and then continues into the task 15
				// handling.
				sp.edit().putBoolean("change_media", false).commit();
			case 15:
				//Uploaded a video anyway
				dbHandler = new DbHandler(activity);
				Multicontent multicontentToUpdate = null;
				if(taskToDo == 18){
					// A content change finds the material by video permalink. A secured upload
					// first tries code plus permalink, then falls back to the video permalink.
					multicontentToUpdate  = dbHandler.findMulticontentbyPermaVid(permalink);
				}else{
					multicontentToUpdate = dbHandler.findMulticontent(videoCode, permalink);//Multicontent item object
					if(multicontentToUpdate == null){
						//Try to get by permalink
						multicontentToUpdate = dbHandler.findMulticontentbyPermaVid(permalink);
					}
				}

				//Case the video is null (happens when editing)
				if(fileUrl == null || fileUrl.equals("")){
					// When no path was set, for example after an S3 upload, the path saved under
					// "lastVideoUrl" by an oversized upload is used.
					fileUrl = sp.getString("lastVideoUrl","");
				}
				if(multicontentToUpdate != null){
					ELog.d("com.cb.emotions","Updating coded emotion. " + multicontentToUpdate.getVidPermalink());
					multicontentToUpdate.setVid_path_local(fileUrl);
					multicontentToUpdate.setVid_path_server(received_url);
					multicontentToUpdate.setVideoDownloaded(1);
					dbHandler.updateMulticontent(multicontentToUpdate);
				}
				else{
					multicontentToUpdate = new Multicontent();
					multicontentToUpdate.setPermalink(permalink);
					multicontentToUpdate.setCode(videoCode);
					multicontentToUpdate.setVid_path_local(fileUrl);
					multicontentToUpdate.setVid_path_server(received_url);
					multicontentToUpdate.setVideoDownloaded(1);
					dbHandler.addMulticontent(multicontentToUpdate);
				}

				//Also update the emotion stuff
				EmotionLocal emotionToUpdate = dbHandler.findEmotion(permalink);
				if(emotionToUpdate != null){
					emotionToUpdate.setVid_path_server(received_url);
					emotionToUpdate.setVideoDownloaded(1);
					emotionToUpdate.setDownloadingVideo(0);
					dbHandler.updateEmotion(emotionToUpdate);
				}
				// The upload toast appears for task 18 always, and for task 15 only in an activity
				// whose name contains "Camera".
				if(taskToDo != 15 || activity.getLocalClassName().contains("Camera")){
					EmotionsARCamera.showCustomToast(activity.getResources().getString(R.string.video_uploaded),activity);
				}
				dismissDialog();
				// Clears currentCreationPerma and imageUploaded, which ends this creation.
				resetCreationPermalink(sp);
				break;
			case 17:
				//Video code changed on server
				Multicontent multicontentToUpdate2 = null;
				// The material is found by the permalink field, which task 17 sent as
				// vid_permalink, and then gets the new code.
				multicontentToUpdate2 = dbHandler.findMulticontentbyPermaVid(permalink);
				if(multicontentToUpdate2 != null){
					ELog.d("com.cb.emotions","Updating coded emotion. " + multicontentToUpdate2.getVidPermalink());
					multicontentToUpdate2.setCode(videoCode);
					dbHandler.updateMulticontent(multicontentToUpdate2);
				}
				// Activities whose name contains "Process" drop the pending edit key once the
				// change is done.
				if(activity.getLocalClassName().contains("Process")){
					sp.edit().putString("edit_code_vid_perma", "").commit();
				}

				EmotionsARCamera.showCustomToast(activity.getResources().getString(R.string.code_changed), activity);
				// Shows the new code only if a TextView was given through setTextViewCode.
				if(textViewCode != null){
					ELog.d("com.cb.emotions","We updated the videoCode");
					textViewCode.setText(videoCode);
					textViewCode.postInvalidate();
				}
				dismissDialog();
				break;
			case 6:
				//Emotion saved on server
				break;
			case 10:
				break;
			case 4:
				//Video saved on server
				EmotionLocal videoEmotion = dbHandler.findEmotion(permalink);
				if(videoEmotion != null){
					videoEmotion.setVid_path_server(received_url);
					videoEmotion.setVid_path_local(fileUrl);
					videoEmotion.setVideoDownloaded(1);
				}
				dbHandler.updateEmotion(videoEmotion);
				// The chained finalize task reads currentCreationPerma inside setParams before the
				// reset below clears it, so it still sends the right permalink. That order must
				// stay.
				if(finalizeImage){
					AsynkTasksManager asynkTaskManager = new AsynkTasksManager(activity, 10);
					asynkTaskManager.setParams(sp.getString("accountEmail", ""), null, null, sp);
					asynkTaskManager.execute();
					resetCreationPermalink(sp);
				}
				break;
			case 2:
				//Blank emotion created
				sp.edit().putString("currentCreationPerma", this.serverResponse).commit();
				if(showAdminMenu){
					break;
				}
			case 3:
				//Create the emotion if it does not exist yet
				dbHandler = new DbHandler(activity);
				// The uploaded image becomes a local emotion, unless one already exists for this
				// permalink.
				emotion = dbHandler.findEmotion(permalink);
				if(emotion == null){
					emotion = new EmotionLocal();
					emotion.setPermalink(permalink);
					emotion.setImg_path_server(this.received_url);
					emotion.setImg_path_local(fileUrl);
					emotion.setImageDownloaded(1);
					ELog.d(tag,"Received url id: " + this.received_url);
					dbHandler.addEmotion(emotion);
				}
				// Choose what to do with the emotion
				if(intentRequest != 0){
					CustomDialogs.createDialogChooseAction(activity, sp,5);
				}
				//Mark that we have a newly uploaded image
				sp.edit().putBoolean("imageUploaded", true).commit();
				break;
			case 1:
				// User Logged successfully - need to obtain user information to show to the user
				sp.edit().putBoolean("loggedIn", true).commit();
				if(dialog != null)
					dialog.dismiss();
				AsynkTasksManager getUserEmotions = new AsynkTasksManager(activity,25);
				getUserEmotions.setParams(sp.getString("accountEmail", ""), null, null, sp);
				getUserEmotions.setGotoListEmotions(false);
				getUserEmotions.setShowProgressDialog(false);
				getUserEmotions.setServerURL(urlServer);
				getUserEmotions.execute();
				if(activity.getLocalClassName().contains("Account")){
				}
				break;
			}
		}else{
			switch(taskToDo){
			// These tasks show nothing more here. Their server message, if any, was already shown
			// by doInBackground.
			case -1:
			case 14:
			case 17:
			case 21:
				break;
			case 1:
				//Login failed
				sp.edit().putBoolean("loggedIn", false).commit();
				if(registeringUser){
				}
				break;
			case 31:
				//Indentifier code not found
				//Show error message
				EmotionsARCamera.showCustomToast(activity.getResources().getString(R.string.not_found), activity);
				break;
			default:
				// Empty texts and bodies starting with "<html>" are not shown.
				if(serverResponse != null && !serverResponse.equals("") && !serverResponse.startsWith("<html>")){
					EmotionsARCamera.showCustomToast(serverResponse, activity);
				}
				break;
			}
		}
		// The spinner is dismissed last, whatever the result. The try guards against the activity
		// no longer being able to show dialogs.
		try{
			if (barProgressDialog != null && barProgressDialog.isShowing()) {
				barProgressDialog.dismiss();
			}
		}catch(Exception ex){
			ELog.d(tag,"Error showing dialog. AsynkTaskManager");
		}
		super.onPostExecute(result);

	}
	public void setListView(ListView listView) {
		this.listView = listView;
	}
	public void dismissDialog(){
		// Closes the caller's dialog from setParams or setDialog. The progress spinner is handled
		// separately.
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}

	public void resetCreationPermalink(SharedPreferences sp){
		// Clears the creation permalink and the uploaded flag, so the next creation starts with no
		// image.
		sp.edit().putString("currentCreationPerma", "").commit();
		sp.edit().putBoolean("imageUploaded", false).commit();
	}

	public void setPaymentAmount(float amount){
		this.payment_amount = amount;
	}

	public void setPaymentLocation(String location){
		this.payment_location = location;
	}

	public void setPaymentDone(int paymentDone){
		this.payment_done = paymentDone;
	}

	public void setPrintFile(int file_num){
		print_file_num = file_num;
	}

	public void addEmotionsToLocal(JSONObject jsonResponse){
		// Called on the background thread for task 25. It also builds a list of permalinks, each
		// followed by "--". For example, items "a1" and "b2" give "a1--b2--".
		String userEmotions = "";
		if(jsonResponse != null){
			JSONArray jsonArray = null;
			try{
				jsonArray = jsonResponse.getJSONArray("user_emotions");
			}
			catch(Exception ex){
				ELog.d(tag,ex.getMessage());
			}
			// When "user_emotions" is missing, nothing local changes. Otherwise every local
			// emotion is removed first and rebuilt from the reply.
			if(jsonArray != null){
				dbHandler.getAllEmotions();
				try{
					dbHandler.removeAllEmotions(activity);
				}catch(Exception ex){}
				for(int i = 0; i < jsonArray.length(); i++){
					EmotionLocal emotion = null;
					Multicontent multicontentToUpdate;
					String emotionPermaContentLink = "";
					try{
						JSONObject jsonEmotion = jsonArray.getJSONObject(i);
						String permaContentLink = "";
						String emotionType = "";
						if(jsonEmotion.has("emotion_type")){
							ELog.d(tag,"Emotion type is: " + jsonEmotion.get("emotion_type"));
							emotionType = jsonEmotion.getString("emotion_type");
						}
						// "permalink" is used first and "vid_permalink" is the fallback. The value
						// is added to the list before the image checks, so skipped items still
						// appear in it.
						if(jsonEmotion.has("permalink")){
							permaContentLink = jsonEmotion.getString("permalink");
							userEmotions += jsonEmotion.getString("permalink")+ "--";
						}
						else{
							if(jsonEmotion.has("vid_permalink")){
								userEmotions += jsonEmotion.getString("vid_permalink")+ "--";
								permaContentLink = jsonEmotion.getString("vid_permalink");
							}
						}
						// Items without image_url, or whose image_url is the text "null", are not
						// stored.
						if(!jsonEmotion.has("image_url")){
							continue;
						}
						if(jsonEmotion.get("image_url").equals("null")){ 
							continue;
						}
						if(emotionType.equals("emotion")){

							// Plain emotions are found or created. They then require video_url,
							// created_at and timeleft. If any is missing the item throws and is
							// skipped.
							emotion = dbHandler.findEmotion(permaContentLink);
							if(emotion == null){
								if(jsonEmotion.has("image_url")){
								emotion = new EmotionLocal();
								emotion.setPermalink(permaContentLink);
								emotion.setIsMulticontent(1);
								dbHandler.addEmotion(emotion);
								emotion = dbHandler.findEmotion(permaContentLink);
								}
							}
							//save the changes
							if(jsonEmotion.has("image_url")){
								emotion.setVid_path_server(jsonEmotion.getString("video_url"));
								emotion.setImg_path_server(jsonEmotion.getString("image_url"));
								emotion.setCreated_at(jsonEmotion.getString("created_at"));
								emotion.setTimeLeft(jsonEmotion.getInt("timeleft"));
								dbHandler.updateEmotion(emotion);
							}
						}
						else{
							if(emotionType.equals("multicontent") && jsonEmotion.has("image_url")){ 
								//Check if this emotion exist
								emotion = dbHandler.findEmotion(permaContentLink);
							}
						}

						// Coded items are matched by video permalink, then created or updated.
						// emotion_permalink, secure_code and created_at are required, and the
						// other fields are optional.
						if(emotionType.equals("coded_emotion")){
							//Search for an item of the list
							ELog.d(tag,"Item is coded. Multi perma:" + permaContentLink);
							multicontentToUpdate = dbHandler.findMulticontentbyPermaVid(permaContentLink);
							if(jsonEmotion.has("emotion_permalink")){
								emotionPermaContentLink = jsonEmotion.getString("emotion_permalink");
							}
							//If it does not exist create a new one
							if(multicontentToUpdate == null){
								ELog.d(tag,"multi is null");
								multicontentToUpdate = new Multicontent();
								multicontentToUpdate.setVidPermalink(permaContentLink);
								if(jsonEmotion.has("video_url")){
									multicontentToUpdate.setVid_path_server(jsonEmotion.getString("video_url"));
								}
								if(jsonEmotion.has("image_url")){
									multicontentToUpdate.setImage_server_url(jsonEmotion.getString("image_url"));
								}
								multicontentToUpdate.setVidPermalink(permaContentLink);
								multicontentToUpdate.setPermalink(jsonEmotion.getString("emotion_permalink"));
								multicontentToUpdate.setCode(jsonEmotion.getString("secure_code"));
								multicontentToUpdate.setCreated_at(jsonEmotion.getString("created_at"));
								if(jsonEmotion.has("configuration_code")){
									multicontentToUpdate.setConfigurationCode(jsonEmotion.getString("configuration_code"));
								}
								if(jsonEmotion.has("timeleft")){
									multicontentToUpdate.setTimeLeft(jsonEmotion.getInt("timeleft"));
								}
								if(jsonEmotion.has("print_order_id")){
									multicontentToUpdate.setPrint_order_id(jsonEmotion.getString("print_order_id"));
								}
								dbHandler.addMulticontent(multicontentToUpdate);
							}
							else{//update
								//Update the mult content item Already found.
								//when we are updating this information, we have 2 cases, the related emotion is local
								//Or the related emotion is not local.
								// If the related emotions is not local we have an internal model just for the multicontent item
								// Else we have a related emotion as well
								multicontentToUpdate.setVidPermalink(permaContentLink);
								if(jsonEmotion.has("video_url")){
									multicontentToUpdate.setVid_path_server(jsonEmotion.getString("video_url"));
								}
								if(jsonEmotion.has("image_url")){
									multicontentToUpdate.setImage_server_url(jsonEmotion.getString("image_url"));
								}
								multicontentToUpdate.setVidPermalink(permaContentLink);
								multicontentToUpdate.setPermalink(jsonEmotion.getString("emotion_permalink"));
								multicontentToUpdate.setCode(jsonEmotion.getString("secure_code"));
								multicontentToUpdate.setCreated_at(jsonEmotion.getString("created_at"));
								if(jsonEmotion.has("configuration_code")){
									multicontentToUpdate.setConfigurationCode(jsonEmotion.getString("configuration_code"));
								}
								if(jsonEmotion.has("timeleft")){
									multicontentToUpdate.setTimeLeft(jsonEmotion.getInt("timeleft"));
								}
								if(jsonEmotion.has("print_order_id")){
									multicontentToUpdate.setPrint_order_id(jsonEmotion.getString("print_order_id"));
								}
								dbHandler.updateMulticontent(multicontentToUpdate);
							}
							// The owning emotion is linked only when it has no material code yet.
							// If it does not exist, it is created pointing to this material.
							if(!emotionPermaContentLink.equals("")){
								//Update related image as well
								emotion = dbHandler.findEmotion(emotionPermaContentLink);
								if(emotion != null){
									if(emotion.getMulticontentCode() == null || emotion.getMulticontentCode() != null && emotion.getMulticontentCode().equals("")){
										emotion.setIsMulticontent(1);
										emotion.setMulticontentCode(permaContentLink);
										emotion.setVid_path_server(multicontentToUpdate.getVid_path_server());
										dbHandler.updateEmotion(emotion);
									}
								}
								else{
									emotion = new EmotionLocal();
									emotion.setPermalink(emotionPermaContentLink);
									emotion.setIsMulticontent(1);
									emotion.setMulticontentCode(permaContentLink);
									emotion.setVid_path_server(multicontentToUpdate.getVid_path_server());
									dbHandler.addEmotion(emotion);
								}
							}
						}
					}
					catch(Exception ex){
						ELog.d("com.cb.emotions","Error parsing json:" + ex.getMessage());
					}
				}
			}
		}
		// The stored list is replaced only when at least one permalink was collected.
		if(!userEmotions.equals("")){
			sp.edit().putString(UtilMethods.KEY_USER_EMOTIONS, userEmotions).commit();
		}


	}

	/**
	 * The row with this id is hidden after a successful task 26 in a list activity.
	 */
	public void setView_id(int view_id) {
		this.view_id = view_id;
	}
	public void setGotoListEmotions(boolean gotoListEmotions) {
		this.gotoListEmotions = gotoListEmotions;
	}
	public boolean isShowProgressDialog() {
		return showProgressDialog;
	}
	public void setShowProgressDialog(boolean showProgressDialog) {
		this.showProgressDialog = showProgressDialog;
	}
	/**
	 * Task 17 writes the new code into this view on success.
	 */
	public void setTextViewCode(TextView textViewCode) {
		this.textViewCode = textViewCode;
	}
	public String getTarget_code() {
		return target_code;
	}
	/**
	 * Must be set before running task 31. Task 40 sets it from preferences itself.
	 */
	public void setTarget_code(String target_code) {
		this.target_code = target_code;
	}
	public String getSecurityToken() {
		return securityToken;
	}
	public void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}
	
	public void setServerURL(String URL){
		this.urlServer = URL;
	}

}
