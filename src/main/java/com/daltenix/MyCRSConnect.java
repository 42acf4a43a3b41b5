/*
 * Connects an Android app to a recognition server over HTTP. The constructor loads the user data
 * from shared preferences and builds a pooled Apache HTTP client. connect posts the stored
 * collection token to the connect url, and search posts a multipart request with a query image,
 * per-item codes from the local database and user fields to the search url. Both pass the HTTP
 * status and the raw response text to the callback. Both urls must be set first, and search also
 * saves product data from the first result back into the preferences.
 */
package com.daltenix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;

import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.DbHandler;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Control the communication with the CRS server for specific implementations
 * that require additional functionality
 * 
 */
public class MyCRSConnect extends CRSConnect {

	/**
	 * Empty until setSearchUrl is called, and search posts to whatever value is held here.
	 */
	private String searchUrl = "";
	private String connectUrl = "";
	/**
	 * Sent as the securityToken field on each search, so it is an empty value until
	 * setSecurityToken runs.
	 */
	private String security = "";
	/**
	 * Read once in the constructor, so connect sends the token as it was then, while search
	 * rereads the preference on every call and sees later changes.
	 */
	private String token = "";
	private String userId = "";
	private String userEmail = "";
	private String defaultEmail = "";
	private String lang = "";
	private String device = "";

	private SharedPreferences preferences;

	private String packageName;

	/**
	 * Builds the HTTP client and loads the stored user data
	 */
	public MyCRSConnect(Activity activity) {
		// The package name is later sent with each search as app_id_catch.
		this.packageName = activity.getApplicationContext().getPackageName();
		Log.d("MyCSRConnect", "Package name: " + packageName);

		HttpParams params = new BasicHttpParams();
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		final SSLSocketFactory sslSocketFactory = SSLSocketFactory
				.getSocketFactory();
		schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
		// A thread-safe manager lets the one client built here serve searches started from more
		// than one thread.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);
		mHttpClient = new DefaultHttpClient(cm, params);
		dbHandler = new DbHandler(activity);
		preferences = activity.getSharedPreferences("EmotionAndroid",
				Context.MODE_PRIVATE);
		// Each value falls back to an empty string when its key was never stored, and the fields
		// are not refreshed after construction.
		this.token = preferences.getString("point_collection", "");
		this.userId = preferences.getString("userId", "");
		this.userEmail = preferences.getString("email", "");
		this.lang = preferences.getString("lang", "");
		this.device = preferences.getString("", "");
		// Resolved once here, this address is used as userEmail in search whenever the loggedIn
		// flag is false.
		this.defaultEmail = getDefEmail(activity);

	}

	/**
	 * Returns the name of the first device account that matches the platform's email pattern, or
	 * an empty string if no account matches or the lookup throws.
	 */
	private String getDefEmail(Activity activity) {
		try {
			Account[] accounts = AccountManager.get(activity).getAccounts();
			for (Account account : accounts) {
				String possibleEmail = account.name;
				if (Patterns.EMAIL_ADDRESS.matcher(possibleEmail).matches()) {
					return possibleEmail;
				}
			}
		} catch (Exception e) {
			return "";
		}
		return "";
	}

	/**
	 * Save the search url for future usage (see
	 * {@link com.daltenix.MyCRSConnect#search(SearchParams, NetworkCallback)
	 * search})
	 * 
	 * @param surl
	 *            Search url
	 */
	@Override
	public void setSearchUrl(String surl) {
		searchUrl = surl;
	}

	/**
	 * Save the connect url for future usage (see
	 * {@link com.daltenix.MyCRSConnect#connect(ConnectParams, NetworkCallback)
	 * connect})
	 * 
	 * @param surl
	 *            Connect url
	 */
	@Override
	public void setConnectUrl(String surl) {
		connectUrl = surl;
	}

	/**
	 * Sets the security token sent with search requests
	 * 
	 * @param crm_token
	 *            Security token
	 */
	public void setSecurityToken(String crm_token) {
		security = crm_token;
	}

	/**
	 * Posts the stored collection token to the connect url
	 * 
	 * @param session
	 *            Connect parameters
	 * @param callback
	 *            Handler of the response data
	 */
	@Override
	public void connect(ConnectParams session, NetworkCallback callback)
			throws IOException {
		Log.d("CONNECTION", "Connect performed");
		// A connect url that was never set stays empty, and new URL then throws
		// MalformedURLException.
		URL uri = new URL(connectUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) uri
				.openConnection();
		urlConnection.setRequestMethod("POST");
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);

		ArrayList<Pair<String, String>> postData = new ArrayList<Pair<String, String>>();
		postData.add(new Pair<String, String>("token", token));

		// Joins the pairs as name=value separated by "&", so the single token pair "abc" becomes
		// just "token=abc" with no trailing separator.
		String urlParameters = "";
		for (int i = 0; i < postData.size(); i++) {
			Pair<String, String> pair = postData.get(i);
			urlParameters += pair.first + "=" + pair.second;
			if (i < postData.size() - 1) {
				urlParameters += "&";
			}
		}

		OutputStream os = urlConnection.getOutputStream();
		os.write(urlParameters.getBytes());
		os.close();
		urlConnection.connect();

		BufferedReader reader;
		StringBuilder sb = new StringBuilder("");
		InputStream is;
		// When getInputStream throws FileNotFoundException, the body is read from the error stream
		// instead, so the callback still gets the server's reply.
		try {
			is = urlConnection.getInputStream();
		} catch (FileNotFoundException ex) {
			// On an error status, read the error body instead
			is = urlConnection.getErrorStream();
		}
		reader = new BufferedReader(new InputStreamReader(is));
		String line;
		// readLine drops line breaks, so a reply spread over several lines reaches the callback
		// joined with no separators.
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		reader.close();

		String answer = sb.toString();
		Log.d("com.cb.emotions", "CALLED CONNECT");
		// The callback gets the numeric HTTP status together with the body, whether that body came
		// from the normal stream or the error stream.
		callback.onResult(urlConnection.getResponseCode(), answer);
	}

	/**
	 * Created in the constructor, and search reads emotions and multicontent records from it.
	 */
	public DbHandler dbHandler;

	private DefaultHttpClient mHttpClient = null;

	/**
	 * Send an image and other data to the cloud and get back detection
	 * results
	 * 
	 * @param session
	 *            Data to be sent to the cloud (image frame, api key ...)
	 * @param callback
	 *            Handler of the response data
	 */
	@Override
	public void search(SearchParams session, NetworkCallback callback)
			throws ClientProtocolException, IOException, ParseException {

		CLog.i("Sending cloud Image Recognition request");

		// The image bytes become a multipart file part named query.img, sent under the field name
		// "image".
		ByteArrayBody bab = new ByteArrayBody(session.image, "query.img");

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		// DalteNix parameters
		builder.addTextBody("token", preferences.getString("point_collection", ""));
		if (session.requestBoundingBoxes) {
			builder.addTextBody("bboxes", "true");
		}
		builder.addPart("image", bab);
		builder.addTextBody("app_id", session.appID);
		builder.addTextBody("version", session.sdkVersion);

		// Content
		if (dbHandler.getAllEmotions() != null) {
			// For each stored emotion with a non-empty multicontent code, the matching
			// multicontent record is looked up by code and permalink. A non-empty code is added as
			// a field named after the permalink, and items failing any check add no field.
			for (EmotionLocal item : dbHandler.getAllEmotions()) {
				String group = item.getMulticontentCode();
				if (group != null && !(group.equals(""))) {
					String permalink = item.getPermalink();
					Multicontent cont = dbHandler.findMulticontent(group,
							permalink);
					if (cont != null) {
					if (cont.getCode() != null) {
						if (!"".equals(cont.getCode())) {
							builder.addTextBody(permalink, cont.getCode());
						}
					}
				}
				}
			}
		}

		// CRM parameters
		builder.addTextBody("collectionToken",
				preferences.getString("point_collection", ""));
		builder.addTextBody("securityToken", security);
		builder.addTextBody("userId", userId);
		builder.addTextBody("app_id_catch", packageName);
		// The loggedIn flag picks the address sent: the stored user email when true, otherwise the
		// device account email found at construction.
		if (preferences.getBoolean("loggedIn", false)) {
			builder.addTextBody("userEmail", userEmail);
		} else {
			builder.addTextBody("userEmail", defaultEmail);
		}
		builder.addTextBody("lang", lang);
		builder.addTextBody("device", device);
		String targetCode = preferences.getString("target_code", "");
		// target_code is sent only when the stored value is non-empty, and the other user fields
		// are always sent, empty or not.
		if (targetCode.length() > 0) {
			builder.addTextBody("target_code", targetCode);
		}

		HttpEntity entity = builder.build();
		HttpPost httpPost = new HttpPost(searchUrl);
		httpPost.setEntity(entity);

		// The request goes to searchUrl through the pooled client built in the constructor.
		HttpResponse response = mHttpClient.execute(httpPost);

		if (response != null) {
			int status = response.getStatusLine().getStatusCode();
			String answer = EntityUtils.toString(response.getEntity());
			try {

				JSONObject result = new JSONObject(answer);
				JSONArray resultArray = result.getJSONArray("results");

				// Only the first result is examined, and its product_data is saved whole as
				// last_p_data. Its last_code, when present, is saved separately.
				if (resultArray.length() > 0) {
					JSONObject item0 = resultArray.getJSONObject(0);
					if (item0.has("product_data")) {
						JSONObject productData = item0
								.getJSONObject("product_data");
						preferences.edit()
								.putString("last_p_data",
										productData.toString()).commit();
						if (productData.has("last_code")) {
							preferences
									.edit()
									.putString("last_code",
											productData.getString("last_code"))
									.commit();

						}

					}
				}

			} catch (Exception e) {
				// Any failure while parsing or saving, such as a body that is not JSON or lacks a
				// results array, is only logged and does not stop the callback.
				Log.d("PRODUCT_DATA", "ERROR IN SEARCH: " + e.getMessage());
			}

			// The callback gets the status and the raw body even when parsing failed, and a null
			// response skips it altogether.
			callback.onResult(status, answer);
		}
	}


}
