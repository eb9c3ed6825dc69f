/*
 * Persists the session cookie, the username, the auto-upload flag and a queue of pending location
 * uploads in the app's default SharedPreferences, all behind one shared instance. The queue is
 * kept as one JSON string under one key and read back through Gson. Each change rewrites the whole
 * string with commit(), so the write is finished before the method returns. New entries go to the
 * front, so index 0 is the newest and the last index the oldest.
 */
package com.quadezo.lagooncatamarans;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPreference {

	private static AppPreference INSTANCE;
	private SharedPreferences sp;

	private AppPreference(Context context) {
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Created lazily on the first call; the Context given then backs every later call, and later
	 * arguments are ignored.
	 */
	public static AppPreference get(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new AppPreference(context);
		}
		return INSTANCE;
	}

	public void setSession(String session) {
		sp.edit().putString("SESSION", session).commit();
	}

	public String getSession() {
		return sp.getString("SESSION", null);
	}

	public void setUsername(String username) {
		sp.edit().putString("USERNAME", username).commit();
	}

	public String getUsername() {
		return sp.getString("USERNAME", null);
	}

	/**
	 * Rebuilds the array with the new entry first, then the stored entries in their stored order.
	 * Example: stored [B, A] plus C gives [C, B, A].
	 */
	public synchronized void addUploadToQueue(UploadDTO dto) throws JSONException {
		UploadQueue queue = getUploadQueue();
		JSONObject jo = new JSONObject();
		JSONArray ja = new JSONArray();
		Gson gson = new Gson();
		JSONObject newEntry = new JSONObject(gson.toJson(dto));
		ja.put(newEntry);
		if (queue != null && queue.getUploadQueue() != null
				&& queue.getUploadQueue().size() > 0)
			for (UploadDTO upload : queue.getUploadQueue()) {
				JSONObject obj = new JSONObject(gson.toJson(upload));
				ja.put(obj);
			}
		jo.put("uploadQueue", ja);
		Log.e(getClass().getName(), jo.toString() + "");
		sp.edit().putString("UPLOADQUEUE", jo.toString()).commit();
	}

	public void clearQueue() {
		// Passing null to putString removes the key, so getUploadQueue then returns null rather
		// than an empty queue.
		sp.edit().putString("UPLOADQUEUE", null).commit();
	}

	/**
	 * Removes the given number of oldest entries, the ones an upload has sent. Entries queued
	 * meanwhile stand first and stay.
	 */
	public synchronized void removeFromQueue(int sent) throws JSONException {
		List<UploadDTO> queue = getUploadQueue().getUploadQueue();
		clearQueue();
		// Re-adding from index size-sent-1 down to 0 through a prepending add keeps the original
		// order. Example: [C, B, A] with sent 2 re-adds only C. If sent is at least the size, the
		// loop never runs and the queue stays cleared.
		for (int i = queue.size() - sent - 1; i >= 0; i--) {
			addUploadToQueue(queue.get(i));
		}
	}

	public UploadQueue getUploadQueue() {
		String json = sp.getString("UPLOADQUEUE", null);
		return json != null ? new Gson().fromJson(json, UploadQueue.class)
				: null;
	}

	public void setAutoUpload(boolean auto) {
		sp.edit().putBoolean("AUTOUPLOAD", auto).commit();
	}

	public boolean isAutoUpload() {
		return sp.getBoolean("AUTOUPLOAD", false);
	}
}
