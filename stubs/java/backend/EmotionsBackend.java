/*
 * Answers HTTP calls on a local port from a JSON tree read once from data.json, saves uploaded
 * files into the same folder and serves them back under /files/ only when they sit directly in it.
 * handle shares its lock with data(), so requests run one at a time against that tree. An
 * /apiMobile path ending in recognizeImage checks the token against collections and matches a
 * frame by exact bytes; every other path is dispatched on its last segment in api. Codes live in
 * each picture's codes array, and findCode writes emotion_permalink into the code it returns.
 * Changes stay in memory, and data.json is never rewritten.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the backend servers the app and the SDK talk to (recognition, api_mobilev1, video
 * uploads, action notifications), which can't be had here. A small HTTP server on 127.0.0.1 that
 * starts from a folder holding data.json (collections, users, pictures with their product data,
 * AR item and codes) and the files it names, keeps what it is given there and answers from it.
 * A frame is recognised when it has the same bytes as a picture.
 */
public class EmotionsBackend {
	private final HttpServer server;
	private final File folder;
	private final JSONObject data;
	public final String base;
	/** The notify_action_button calls, as "emotion_id action". */
	public final List<String> actions = new ArrayList<>();

	public EmotionsBackend(File folder) throws IOException, JSONException {
		this.folder = folder;
		data = new JSONObject(new String(Files.readAllBytes(new File(folder, "data.json").toPath()), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", this::handle);
		server.start();
	}

	public String recognitionUrl() {
		return base + "apiMobile/v0/recognizeImage";
	}

	public synchronized JSONObject data() {
		return data;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		int status = 200;
		byte[] answer;
		try {
			if (path.startsWith("/files/")) {
				File file = new File(folder, path.substring("/files/".length()));
				if (!file.getParentFile().equals(folder) || !file.isFile()) {
					status = 404;
					answer = new byte[0];
				} else {
					answer = Files.readAllBytes(file.toPath());
				}
			} else {
				Map<String, String> fields = new HashMap<>();
				Map<String, byte[]> files = new HashMap<>();
				parse(exchange.getRequestHeaders().getFirst("Content-Type"), body, fields, files);
				JSONObject reply;
				if (path.endsWith("/recognizeImage") && path.startsWith("/apiMobile")) {
					boolean known = contains(data.getJSONArray("collections"), fields.get("token"));
					status = known ? 200 : 403;
					reply = !known ? new JSONObject().put("status", "unknown collection")
							: files.containsKey("image") ? search(files.get("image"), fields) : new JSONObject().put("status", "ready");
				} else {
					String name = path.substring(path.lastIndexOf('/') + 1);
					reply = api(name, fields, files.get("uploadedFile"));
				}
				answer = reply.toString().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
			}
		} catch (JSONException e) {
			status = 500;
			answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private JSONObject search(byte[] frame, Map<String, String> fields) throws JSONException, IOException {
		JSONArray results = new JSONArray();
		JSONObject picture = findPicture(frame);
		if (picture != null) {
			String video = picture.optString("video", "");
			JSONObject productData = new JSONObject()
					.put("eMotionId", picture.getString("eMotionId"))
					.put("image", url(picture.getString("image")))
					.put("video_wrap_mode", picture.optString("video_wrap_mode", "scale_fill"))
					.put("local_save", picture.optString("local_save", "1"))
					.put("extrainfo", picture.optString("extrainfo", ""))
					.put("browser_link_url", picture.optString("browser_link_url", ""))
					.put("last_code", picture.optString("last_code", ""))
					.put("owner", picture.optString("owner", "-").equals(fields.get("userEmail")) ? 1 : 0)
					.put("multicontent", picture.has("codes") ? "1" : "0")
					.put("secure_code", "")
					.put("multi_permalink", picture.getString("eMotionId"));
			// The picture's own content is named by its eMotionId; a code the app holds for it unlocks that code's content
			JSONObject code = findCode("code", fields.get(picture.getString("eMotionId")));
			if (code != null && code.getString("emotion_permalink").equals(picture.getString("eMotionId"))) {
				productData.put("secure_code", code.getString("code")).put("multi_permalink", code.getString("vid_permalink"));
				video = code.optString("video", "");
			}
			productData.put("video", video.isEmpty() ? "" : url(video));
			JSONObject item = new JSONObject(picture.optJSONObject("item") == null ? "{\"content\":{\"contents\":[]}}" : picture.getJSONObject("item").toString());
			JSONArray contents = item.has("content") ? item.getJSONObject("content").optJSONArray("contents") : null;
			for (int i = 0; contents != null && i < contents.length(); i++) {
				JSONObject content = contents.getJSONObject(i);
				if (content.optString("type").contains("video") && !content.has("video_url")) {
					content.put("video_url", productData.getString("video"));
				}
			}
			results.put(new JSONObject().put("item", item).put("product_data", productData));
		}
		return new JSONObject().put("results", results);
	}

	private JSONObject api(String name, Map<String, String> fields, byte[] file) throws JSONException, IOException {
		String email = fields.getOrDefault("email", "");
		JSONObject picture;
		JSONObject code;
		switch (name) {
			case "checkUserPassword":
				if (fields.getOrDefault("password", "").equals(data.getJSONObject("users").optString(email, null))) {
					return ok().put("message", "Welcome " + email);
				}
				return refused("1", "Wrong e-mail or password");
			case "getUserData":
				return new JSONObject().put("user_emotions", userEmotions(email));
			case "checkVideoCode":
				code = findCode("code", fields.get("video_code"));
				if (code == null) return refused("1", "Wrong code");
				picture = findPicture("eMotionId", code.getString("emotion_permalink"));
				return ok().put("vid_permalink", code.getString("vid_permalink"))
						.put("image_path", url(code.optString("image", picture.getString("image"))))
						.put("video_path", code.has("video") ? url(code.getString("video")) : "")
						.put("emotion_permalink", code.getString("emotion_permalink"));
			case "checkIdentifierCode":
				return findPicture("last_code", fields.get("target_code")) == null ? refused("31", "Not found") : ok();
			case "sell_picture":
				picture = findPicture("last_code", fields.get("target_code"));
				if (picture == null) return refused("1", "Unknown code");
				picture.put("sold", true);
				return ok().put("message", "Sold");
			case "uploadImage":
			case "uploadSecureImage":
			case "recognizeImage":
				if (file == null) return refused("1", "No file received");
				if (name.equals("recognizeImage")) {
					picture = findPicture(file);
					return picture == null ? refused("1", "Not recognised") : ok().put("message", picture.getString("eMotionId"));
				}
				String permalink = fields.getOrDefault("permalink", "");
				picture = findPicture("eMotionId", permalink);
				if (picture == null) {
					picture = new JSONObject().put("eMotionId", permalink.isEmpty() ? newId() : permalink)
							.put("owner", email).put("created_at", now());
					data.getJSONArray("pictures").put(picture);
				}
				picture.put("image", save(file, ".jpg"));
				if (name.equals("uploadImage")) return ok().put("image_url", url(picture.getString("image")));
				code = newCode(picture, email).put("configuration_code", newId());
				return ok().put("message", code.getString("code")).put("permalink", picture.getString("eMotionId"))
						.put("config_code", code.getString("configuration_code")).put("image_url", url(picture.getString("image")))
						.put("content_permalink", code.getString("vid_permalink"));
			case "changeSecuredContent":
				code = findCode("vid_permalink", fields.get("vid_permalink"));
				if (code == null || file == null) return refused("1", "Unknown content");
				code.put("video", save(file, ".mp4"));
				return ok().put("media_url", url(code.getString("video")));
			case "changeVideoCode":
				code = findCode("vid_permalink", fields.get("vid_permalink"));
				if (code == null) return refused("1", "Unknown content");
				if (findCode("code", fields.get("new_code")) != null) return refused("1", "Code already in use");
				code.put("code", fields.get("new_code"));
				return ok();
			case "upload_video_multi_content":
				picture = findPicture("eMotionId", fields.get("permalink"));
				if (picture == null || file == null) return refused("1", "Unknown picture");
				code = newCode(picture, fields.getOrDefault("userEmail", "")).put("video", save(file, ".mp4"));
				return ok().put("secure_code", code.getString("code")).put("vid_url", url(code.getString("video")));
			case "notify_action_button":
				actions.add(fields.get("emotion_id") + " " + fields.get("perform_action"));
				return ok();
			default:
				return refused("404", "Unknown call " + name);
		}
	}

	private JSONArray userEmotions(String email) throws JSONException {
		JSONArray emotions = new JSONArray();
		JSONArray pictures = data.getJSONArray("pictures");
		for (int i = 0; i < pictures.length(); i++) {
			JSONObject picture = pictures.getJSONObject(i);
			if (email.equals(picture.optString("owner"))) {
				emotions.put(new JSONObject().put("emotion_type", "emotion").put("permalink", picture.getString("eMotionId"))
						.put("image_url", url(picture.getString("image")))
						.put("video_url", picture.has("video") ? url(picture.getString("video")) : "")
						.put("created_at", picture.optString("created_at", now())).put("timeleft", 0));
			}
			JSONArray codes = picture.optJSONArray("codes");
			for (int j = 0; codes != null && j < codes.length(); j++) {
				JSONObject code = codes.getJSONObject(j);
				if (!email.equals(code.optString("owner"))) continue;
				emotions.put(new JSONObject().put("emotion_type", "coded_emotion")
						.put("vid_permalink", code.getString("vid_permalink")).put("emotion_permalink", picture.getString("eMotionId"))
						.put("image_url", url(code.optString("image", picture.getString("image"))))
						.put("video_url", code.has("video") ? url(code.getString("video")) : "")
						.put("secure_code", code.getString("code")).put("created_at", code.optString("created_at", now()))
						.put("configuration_code", code.optString("configuration_code", "")));
			}
		}
		return emotions;
	}

	private JSONObject newCode(JSONObject picture, String owner) throws JSONException {
		JSONObject code = new JSONObject().put("code", newId().substring(0, 6)).put("vid_permalink", newId())
				.put("owner", owner).put("created_at", now());
		if (!picture.has("codes")) picture.put("codes", new JSONArray());
		picture.getJSONArray("codes").put(code);
		return code;
	}

	private JSONObject findPicture(byte[] image) throws JSONException, IOException {
		JSONArray pictures = data.getJSONArray("pictures");
		for (int i = 0; i < pictures.length(); i++) {
			File file = new File(folder, pictures.getJSONObject(i).getString("image"));
			if (file.isFile() && Arrays.equals(image, Files.readAllBytes(file.toPath()))) return pictures.getJSONObject(i);
		}
		return null;
	}

	private JSONObject findPicture(String key, String value) throws JSONException {
		JSONArray pictures = data.getJSONArray("pictures");
		for (int i = 0; value != null && !value.isEmpty() && i < pictures.length(); i++) {
			if (value.equals(pictures.getJSONObject(i).optString(key))) return pictures.getJSONObject(i);
		}
		return null;
	}

	/** Codes are kept on their picture; emotion_permalink names it. */
	private JSONObject findCode(String key, String value) throws JSONException {
		JSONArray pictures = data.getJSONArray("pictures");
		for (int i = 0; value != null && !value.isEmpty() && i < pictures.length(); i++) {
			JSONArray codes = pictures.getJSONObject(i).optJSONArray("codes");
			for (int j = 0; codes != null && j < codes.length(); j++) {
				if (value.equals(codes.getJSONObject(j).optString(key))) {
					return codes.getJSONObject(j).put("emotion_permalink", pictures.getJSONObject(i).getString("eMotionId"));
				}
			}
		}
		return null;
	}

	private String save(byte[] file, String extension) throws IOException {
		String name = newId() + extension;
		Files.write(new File(folder, name).toPath(), file);
		return name;
	}

	private String url(String file) {
		return base + "files/" + file;
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (array.optString(i).equals(value)) return true;
		}
		return false;
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("error", "0");
	}

	private static JSONObject refused(String error, String message) throws JSONException {
		return new JSONObject().put("error", error).put("message", message);
	}

	/** Reads a url-encoded or multipart form into its text fields and its files. */
	private static void parse(String type, byte[] body, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
		if (type == null) return;
		if (!type.startsWith("multipart/")) {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			return;
		}
		byte[] boundary = ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, boundary, 0);
		while (start >= 0) {
			int headersStart = start + boundary.length + 2;
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(body, boundary, headersStart);
			if (headersEnd < 0 || next < 0) break;
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			String name = headers.replaceAll("(?s).*; name=\"([^\"]*)\".*", "$1");
			byte[] value = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			if (headers.contains("filename=")) files.put(name, value);
			else fields.put(name, new String(value, StandardCharsets.UTF_8));
			start = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
