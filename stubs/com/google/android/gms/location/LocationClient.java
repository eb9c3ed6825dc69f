// Stand-in for Google Play services' LocationClient, a device service that no registry serves.
// It hands on to android.location.LocationManager's network provider: connect() succeeds while
// that provider is enabled and reports a failed connection otherwise.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private static final String PROVIDER = LocationManager.NETWORK_PROVIDER;

	private final LocationManager manager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private android.location.LocationListener forwarder;
	private boolean connected;

	public LocationClient(Context context,
			GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	/**
	 * Google Play services returns from connect at once and calls back later; this stub calls
	 * onConnected, with a null Bundle, or onConnectionFailed before returning.
	 */
	public void connect() {
		connected = manager.isProviderEnabled(PROVIDER);
		if (connected) {
			callbacks.onConnected(null);
		} else {
			failedListener.onConnectionFailed(new ConnectionResult());
		}
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public void requestLocationUpdates(LocationRequest request,
			LocationListener listener) {
		forwarder = listener::onLocationChanged;
		manager.requestLocationUpdates(PROVIDER, request.interval, 0, forwarder);
	}

	/**
	 * The listener argument is ignored; the forwarder from the last requestLocationUpdates call is
	 * removed.
	 */
	public void removeLocationUpdates(LocationListener listener) {
		manager.removeUpdates(forwarder);
	}

	public Location getLastLocation() {
		return manager.getLastKnownLocation(PROVIDER);
	}
}
