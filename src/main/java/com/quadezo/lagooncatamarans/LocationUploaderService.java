/*
 * Each start runs retryUpload on the IntentService worker thread. That run shares the stored
 * queue, the JSON built by AppUtils and the HTTP session with the activity. While offline it only
 * logs a line.
 */
package com.quadezo.lagooncatamarans;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Sends the whole stored queue in one request. The sent entries are removed only when the reply
 * contains "Success"; entries queued meanwhile stay.
 */
public class LocationUploaderService extends IntentService {

	public LocationUploaderService() {
		super("LocationUploaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		retryUpload();
	}

	public void retryUpload() {
		if (AppUtils.isOnline(this)) {
			try {
				// The size is taken from this list before sending, so
				// removeFromQueue(queue.size()) counts only what was posted. When nothing is
				// stored, getUploadQueue returns null, this call throws, and the catch below logs
				// a failed retry.
				List<UploadDTO> queue = AppPreference.get(this).getUploadQueue()
						.getUploadQueue();
				String json = AppUtils.generateUploadJson(this, queue);
				if (upload(json)) {
					AppPreference.get(this).removeFromQueue(queue.size());
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(getClass().getName(), "Retry failed");
			}

		} else {
			Log.e(getClass().getName(), "Retry failed");
		}
	}

	private boolean upload(String data) {
		try {
			Log.e(getClass().getName(), data + "");
			BasicNameValuePair pair = new BasicNameValuePair("data", data);
			List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
			form.add(pair);
			HttpResponse res = HttpClient.get(this).post(
					AppUtils.UPLOAD_URL, new UrlEncodedFormEntity(form));
			String response = EntityUtils.toString(res.getEntity());
			Log.i(getClass().getName(), "Res:" + response);
			// Success is judged only by the text "Success" anywhere in the body; the HTTP status
			// is not checked. Network and encoding errors fall through to false.
			if (response.contains("Success")) {
				Log.i(getClass().getName(), "location uploaded");
				return true;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
