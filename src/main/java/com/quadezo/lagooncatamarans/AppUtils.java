/*
 * Holds the two server endpoints, plus helpers that turn uploads into JSON and check for a
 * network.
 */
package com.quadezo.lagooncatamarans;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

	public static final String LOGIN_URL = "https://boats.example/authenticate.php";
	public static final String UPLOAD_URL = "https://boats.example/mylocations_upload.php";

	/**
	 * Each entry becomes a Gson-serialised object under a 1-based string key, next to "app":
	 * "android". Two entries give keys "1" and "2", and an empty list yields only the "app" key.
	 */
	public static String generateUploadJson(Context context,
			List<UploadDTO> uploadlist) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("app", "android");
		Gson gson = new Gson();
		for (int i = 0; i < uploadlist.size(); i++) {
			UploadDTO dto = uploadlist.get(i);
			JSONObject data = new JSONObject(gson.toJson(dto));
			json.put((i + 1) + "", data);
		}
		Log.i("Uploads: ", json.toString());
		return json.toString();
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Online means an active network exists and reports itself connected; having no active
		// network counts as offline.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
}
