/*
 * Exercises MainActivity under Robolectric with the network location provider enabled. The active
 * network is saved so it can be switched off and on. Locations reach the activity through
 * simulateLocation on the shadow LocationManager. When the app is online and logged in, entries go
 * to BoatsServer; otherwise they go into the queue that AppPreference keeps as JSON under
 * UPLOADQUEUE. Retry sends the whole queue in one request, and with the auto-retry checkbox on, a
 * connectivity broadcast starts LocationUploaderService, which the tests run by hand.
 */
package com.quadezo.lagooncatamarans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import example.boats.BoatsServer;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {

	private ShadowLocationManager locations;
	private ConnectivityManager connectivity;
	private NetworkInfo network;

	@Before
	public void enableTheNetworkProvider() {
		locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The default active network is kept so setOnline(true) can restore the same object after
		// going offline.
		network = connectivity.getActiveNetworkInfo();
	}

	private static Location fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private void setOnline(boolean online) {
		// A null active network is what the app reads as offline.
		shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
	}

	/**
	 * Gives the activity a location before any upload, since uploadOnlineSendsTheEntry shows that
	 * an upload without one sends nothing.
	 */
	private MainActivity start() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		locations.simulateLocation(fix(16.25, -61.5));
		idle();
		return activity;
	}

	private static void upload(MainActivity activity, String place, String text) {
		((EditText) activity.findViewById(R.id.et_place)).setText(place);
		((EditText) activity.findViewById(R.id.et_text)).setText(text);
		activity.findViewById(R.id.btn_upload).performClick();
		idle();
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String place(int index) {
		// Entries are indexed in the order BoatsServer stored them.
		return BoatsServer.entries.get(index).get("locationName").getAsString();
	}

	/**
	 * Restores the network and sends the connectivity broadcast that NetworkChangeReceiver
	 * handles. Returns the intent of the service it started, or null if none was started.
	 */
	private Intent reconnect() {
		setOnline(true);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		return shadowOf(app).getNextStartedService();
	}

	/**
	 * Queues Anchorage and then Beach. The tests expect Beach to reach the server first, so
	 * addUploadToQueue puts new entries in front.
	 */
	private void queueTwo() throws Exception {
		AppPreference.get(app).addUploadToQueue(new UploadDTO("1", "2", "Anchorage", "", "", "", "", ""));
		AppPreference.get(app).addUploadToQueue(new UploadDTO("1", "2", "Beach", "", "", "", "", ""));
	}

	@Test
	public void tracksTheLocationWhileStarted() {
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(1.5, 2.5));
		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The last known location shows as soon as setup ends, as latitude and longitude with two
		// spaces between them.
		assertEquals("1.5  2.5", text(activity, R.id.tv_lat_long));
		locations.simulateLocation(fix(16.25, -61.5));
		idle();
		assertEquals("16.25  -61.5", text(activity, R.id.tv_lat_long));
		// After pause, stop and three seconds of looper time, a new location leaves the text
		// alone, so updates stop once the activity stops.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		locations.simulateLocation(fix(3, 4));
		idle();
		assertEquals("16.25  -61.5", text(activity, R.id.tv_lat_long));
	}

	@Test
	public void aDisabledProviderToastsConnectionFailed() {
		// With the provider off, LocationClient.connect reports failure, which the activity shows
		// as the "Connection failed" toast.
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Robolectric.setupActivity(MainActivity.class);
		assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadOnlineSendsTheEntry() {
		logIn();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// No location has arrived yet, so the click uploads nothing and the place field stays
		// filled.
		upload(activity, "Marina", "Moored");
		assertEquals("Marina", text(activity, R.id.et_place));
		assertTrue(BoatsServer.entries.isEmpty());
		locations.simulateLocation(fix(16.25, -61.5));
		idle();
		// Once a location has arrived, the same click uploads it, and the latitude is sent as the
		// string 16.25.
		upload(activity, "Marina", "Moored");
		assertEquals("Location Uploaded", ShadowToast.getTextOfLatestToast());
		assertEquals(1, BoatsServer.entries.size());
		assertEquals("Marina", place(0));
		assertEquals("Moored", BoatsServer.entries.get(0).get("text").getAsString());
		assertEquals("16.25", BoatsServer.entries.get(0).get("latitude").getAsString());
	}

	@Test
	public void uploadWithAnExpiredSessionReturnsToTheLoginScreen() {
		// BoatsServer does not know this session, so it answers with a failure carrying code 200,
		// which the app handles as an expired session.
		AppPreference.get(app).setSession("forgotten");
		MainActivity activity = start();
		upload(activity, "Marina", "");
		assertEquals("Session expired, log in again", ShadowToast.getTextOfLatestToast());
		assertNull(AppPreference.get(app).getSession());
		// The entry that failed to send is kept in the queue.
		assertEquals(1, AppPreference.get(app).getUploadQueue().getUploadQueue().size());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uploadOfflineQueuesNewestFirst() {
		setOnline(false);
		MainActivity activity = start();
		upload(activity, "Anchorage", "");
		upload(activity, "Beach", "");
		assertEquals("Added to queue", ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.queue_info, 2), text(activity, R.id.tv_queue_info));
		// Reads the raw stored JSON: Beach, queued second, comes before Anchorage.
		String queue = android.preference.PreferenceManager.getDefaultSharedPreferences(app)
				.getString("UPLOADQUEUE", "");
		assertTrue(queue.indexOf("Beach") < queue.indexOf("Anchorage"));
		assertTrue(BoatsServer.entries.isEmpty());
	}

	@Test
	public void retrySendsTheWholeQueueInOneRequest() throws Exception {
		logIn();
		queueTwo();
		MainActivity activity = start();
		// One click sends both queued entries. The server stores them in key order 1, 2, so Beach
		// came first in the request.
		activity.findViewById(R.id.btn_retry).performClick();
		idle();
		assertEquals("Location Uploaded", ShadowToast.getTextOfLatestToast());
		assertEquals("Beach", place(0));
		assertEquals("Anchorage", place(1));
		// After success the stored queue reads back as null, not as an empty list.
		assertNull(AppPreference.get(app).getUploadQueue());
		assertEquals(app.getString(R.string.queue_info, 0), text(activity, R.id.tv_queue_info));

		// With the queue empty, the retry fails at once, before any idle.
		activity.findViewById(R.id.btn_retry).performClick();
		assertEquals("Retry failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedRetryKeepsTheQueue() throws Exception {
		AppPreference.get(app).setSession("forgotten");
		queueTwo();
		start().findViewById(R.id.btn_retry).performClick();
		idle();
		// The failed send leaves both entries queued.
		assertEquals(2, AppPreference.get(app).getUploadQueue().getUploadQueue().size());
	}

	@Test
	public void retryOfflineFails() {
		setOnline(false);
		MainActivity activity = start();
		upload(activity, "Anchorage", "");
		// Offline, retry fails at once without any idle, and the queued entry stays.
		activity.findViewById(R.id.btn_retry).performClick();
		assertEquals("Retry failed", ShadowToast.getTextOfLatestToast());
		assertEquals(1, AppPreference.get(app).getUploadQueue().getUploadQueue().size());
	}

	@Test
	public void theCheckboxRetriesTheQueueWhenTheNetworkComesBack() throws Exception {
		logIn();
		queueTwo();
		setOnline(false);
		// The checkbox turns on automatic retry, which NetworkChangeReceiver reads together with
		// the online check.
		Robolectric.setupActivity(MainActivity.class).findViewById(R.id.cb_retry_auto).performClick();
		Intent service = reconnect();
		assertEquals(LocationUploaderService.class.getName(), service.getComponent().getClassName());
		// an entry queued while the upload is on its way
		Object client = ReflectionHelpers.getField(HttpClient.get(app), "client");
		// Wraps the inner Apache client in a proxy that queues Harbour on every call before
		// passing the call on, so a new entry lands while the upload is under way.
		ReflectionHelpers.setField(HttpClient.get(app), "client", Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { org.apache.http.client.HttpClient.class },
				(proxy, method, args) -> {
					AppPreference.get(app).addUploadToQueue(new UploadDTO("1", "2", "Harbour", "", "", "", "", ""));
					return method.invoke(client, args);
				}));
		// Robolectric only records started services, so the service is built and its intent is
		// handled here.
		Robolectric.buildIntentService(LocationUploaderService.class, service).create().handleIntent();
		assertEquals("Beach", place(0));
		assertEquals("Anchorage", place(1));
		// Only the two sent entries are removed; Harbour, queued during the upload, is the one
		// entry left.
		assertEquals(1, AppPreference.get(app).getUploadQueue().getUploadQueue().size());
		assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app)
				.getString("UPLOADQUEUE", "").contains("Harbour"));
	}

	@Test
	public void noAutomaticRetryWhileTheCheckboxIsOff() throws Exception {
		queueTwo();
		// With automatic retry never turned on, the broadcast starts no service.
		assertNull(reconnect());
	}

	@Test
	public void automaticRetryKeepsTheQueueWithoutSuccess() throws Exception {
		AppPreference.get(app).setSession("forgotten");
		AppPreference.get(app).setAutoUpload(true);
		queueTwo();
		// The session is unknown to the server, so the service's upload fails: nothing is stored
		// and both entries stay queued.
		Robolectric.buildIntentService(LocationUploaderService.class, reconnect()).create().handleIntent();
		assertEquals(2, AppPreference.get(app).getUploadQueue().getUploadQueue().size());
		assertTrue(BoatsServer.entries.isEmpty());
	}
}
