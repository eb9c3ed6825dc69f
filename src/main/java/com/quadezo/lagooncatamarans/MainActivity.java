/*
 * Lets a signed-in user tag the device's current location with a name and a note and send it to
 * the server. A LocationClient, connected in onStart and released in onStop, keeps the latest fix
 * in location. The upload button turns that fix into an UploadDTO with date, time, offset and a
 * hash of the time. Online, UploadAsync sends that single entry and queues it on failure; offline,
 * it goes straight to the AppPreference queue. retryUpload sends the whole queue through the same
 * task, and a failed reply containing "200" ends the session and returns to LoginActivity.
 */
package com.quadezo.lagooncatamarans;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements LocationListener,
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	private LocationClient locationClient;
	private ProgressBar pb;
	private TextView tvLatLong;
	private EditText etLocationName;
	private EditText etText;
	private Button btnUpload;
	/**
	 * Latest fix from onConnected or onLocationChanged; it stays null until the first one arrives,
	 * and uploads do nothing until then.
	 */
	private Location location;
	private CheckBox cbAutoRetry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		locationClient = new LocationClient(this, this, this);
		pb = findViewById(R.id.pb);
		tvLatLong = findViewById(R.id.tv_lat_long);
		etLocationName = findViewById(R.id.et_place);
		etText = findViewById(R.id.et_text);
		btnUpload = findViewById(R.id.btn_upload);
		cbAutoRetry = findViewById(R.id.cb_retry_auto);
		// The checkbox shows and writes the persisted auto-upload flag; this activity only stores
		// the flag.
		cbAutoRetry
				.setChecked(AppPreference.get(MainActivity.this).isAutoUpload());
		cbAutoRetry
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						AppPreference.get(MainActivity.this).setAutoUpload(
								isChecked);
					}
				});
		btnUpload.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onClick(View v) {
				hideKeyBoard();
				String locationName = etLocationName.getText().toString();
				String locationText = etText.getText().toString();
				// Without a fix, a click does nothing and the fields keep what was typed.
				if (location != null) {
					etLocationName.setText(null);
					etText.setText(null);
					// Both strings come from the same Date, so the date and time always match.
					// They use the device's default time zone, whose offset timeZone() supplies.
					Date date = new Date(System.currentTimeMillis());
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					String dateString = sdf.format(date);

					SimpleDateFormat stf = new SimpleDateFormat("HH:mm:ss");
					String timeString = stf.format(date);

					// The hash input is only the HH:mm:ss string, so entries made within the same
					// second on any day share a hash.
					UploadDTO dto = new UploadDTO(location.getLatitude() + "",
							location.getLongitude() + "", locationName,
							dateString, timeString, timeZone(), locationText,
							sha1(timeString));
					// Offline entries are added to the stored queue. Online entries are sent on
					// their own right away and are queued if that send fails.
					if (AppUtils.isOnline(MainActivity.this)) {
						List<UploadDTO> list = new ArrayList<UploadDTO>();
						list.add(dto);
						try {
							String json = AppUtils.generateUploadJson(
									MainActivity.this, list);
							UploadAsync uploadExecutor = new UploadAsync();
							// Setting entry marks this as a single send, so a failure re-queues it
							// and a success leaves the stored queue alone.
							uploadExecutor.entry = dto;
							uploadExecutor.execute(new String[] { json });
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						try {
							AppPreference.get(MainActivity.this)
									.addUploadToQueue(dto);
							Toast.makeText(getApplicationContext(),
									"Added to queue", Toast.LENGTH_LONG).show();
							updateQueueInfo();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		updateQueueInfo();
		hideKeyBoard();
	}

	/**
	 * Formats the device's default offset, not GMT, because only the Calendar's Date reaches the
	 * formatter. Example: "+0530" becomes "+05" + ":" + "30" = "+05:30".
	 */
	@SuppressLint("SimpleDateFormat")
	public static String timeZone() {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"),
				Locale.getDefault());
		SimpleDateFormat sdf = new SimpleDateFormat("Z");
		String timeZone = sdf.format(cal.getTime());
		timeZone = timeZone.substring(0, 3) + ":" + timeZone.substring(3, 5);
		return timeZone;
	}

	/**
	 * Hex-encodes the 20-byte SHA-1 digest as two digits per byte, giving 40 characters, then
	 * lowercases them.
	 */
	public static String sha1(String toHash) {
		String hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] bytes = toHash.getBytes("ASCII");
			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02X", b));
			}
			hash = sb.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hash.toLowerCase(Locale.ENGLISH);

	}

	/**
	 * A missing queue makes getUploadQueue return null; the resulting exception is caught and the
	 * count shows 0.
	 */
	public void updateQueueInfo() {
		int size = 0;
		try {
			UploadQueue queue = AppPreference.get(this).getUploadQueue();
			size = queue.getUploadQueue().size();
		} catch (Exception e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.tv_queue_info)).setText(String.format(
				getString(R.string.queue_info), size));
	}

	/**
	 * Sends the stored queue, which is cleared only once the upload succeeds.
	 */
	public void retryUpload(View v) {
		if (AppUtils.isOnline(this)) {
			try {
				// A missing queue throws here and is reported as "Retry failed" instead of sending
				// an empty upload.
				String json = AppUtils.generateUploadJson(this, AppPreference
						.get(this).getUploadQueue().getUploadQueue());
				UploadAsync uploadExecutor = new UploadAsync();
				// entry stays null, so a success clears the whole stored queue and a failure
				// queues nothing extra.
				uploadExecutor.execute(new String[] { json });
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), "Retry failed",
						Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(getApplicationContext(), "Retry failed",
					Toast.LENGTH_LONG).show();
		}
	}

	private void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// hideSoftInputFromWindow needs a window token, and any view attached to this window
		// supplies it.
		imm.hideSoftInputFromWindow(etText.getWindowToken(), 0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		locationClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// removeLocationUpdates needs a connected client, so it is skipped when the connection
		// never completed.
		if (locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
		}
		locationClient.disconnect();
	}

	@Override
	public void onLocationChanged(Location loc) {
		location = loc;
		tvLatLong.setText(loc.getLatitude() + "  " + loc.getLongitude());
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Toast.makeText(getApplicationContext(), "Connection failed",
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Updates are requested every 2000 ms at balanced power. The last known fix is shown at
		// once, so the upload button works before the first update arrives.
		LocationRequest lr = new LocationRequest();
		lr.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		lr.setInterval(2000);
		locationClient.requestLocationUpdates(lr, this);
		Location loc = locationClient.getLastLocation();
		if (loc != null) {
			location = loc;
			tvLatLong.setText(loc.getLatitude() + "  " + loc.getLongitude());
		}
	}

	@Override
	public void onDisconnected() {
	}

	class UploadAsync extends AsyncTask<String, Void, Boolean> {

		private String response;
		private ResponseDTO responsedto;
		// the single entry sent, queued when its upload fails; null when the stored queue is sent
		private UploadDTO entry;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both buttons stay disabled while the request runs, so no other upload or retry can
			// start until onPostExecute re-enables them.
			btnUpload.setEnabled(false);
			findViewById(R.id.btn_retry).setEnabled(false);
			pb.setVisibility(View.VISIBLE);
			etLocationName.setText(null);
			etText.setText(null);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				Log.e(getClass().getName(), params[0] + "");
				BasicNameValuePair pair = new BasicNameValuePair("data",
						params[0]);
				List<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
				form.add(pair);
				HttpResponse res = HttpClient.get(MainActivity.this).post(
						AppUtils.UPLOAD_URL, new UrlEncodedFormEntity(form));
				// Kept in a field so onPostExecute can test it for "200"; it stays null when the
				// post throws.
				response = EntityUtils.toString(res.getEntity());
				try {
					JSONObject json = new JSONObject(response);
					// responsedto only supplies the failure message; success is decided from the
					// raw text below.
					responsedto = new Gson().fromJson(json.getJSONObject(
							"response").toString(), ResponseDTO.class);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i(getClass().getName(), "Res:" + response);
				if (response.contains("Success")) {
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

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pb.setVisibility(View.GONE);
			btnUpload.setEnabled(true);
			findViewById(R.id.btn_retry).setEnabled(true);
			if (result) {
				Toast.makeText(getApplicationContext(), "Location Uploaded",
						Toast.LENGTH_LONG).show();
				// A successful single send leaves the queue as it is, since that entry was never
				// stored.
				if (entry == null) {
					AppPreference.get(MainActivity.this).clearQueue();
					updateQueueInfo();
				}
			} else {
				if (responsedto != null) {
					Toast.makeText(getApplicationContext(),
							"" + responsedto.getReason(), Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(getApplicationContext(), "Upload Failed",
							Toast.LENGTH_LONG).show();
				}
				// The failed single entry goes to the front of the queue for a later retry.
				if (entry != null) {
					try {
						AppPreference.get(MainActivity.this).addUploadToQueue(entry);
						updateQueueInfo();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Any failed body containing "200" clears the session and sends the user back to
				// sign in. A null response, from a post that threw, never does.
				if (response != null && response.contains("200")) {
					AppPreference.get(MainActivity.this).setSession(null);
					startActivity(new Intent(MainActivity.this,
							LoginActivity.class));
					finish();
				}
			}
		}
	}
}
