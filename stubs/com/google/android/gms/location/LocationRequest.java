// Stand-in for Google Play services' LocationRequest: no registry serves it. LocationClient reads
// the interval; the priority is ignored, as every request uses the network provider.
package com.google.android.gms.location;

public class LocationRequest {

	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 1;

	long interval;

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setInterval(long interval) {
		this.interval = interval;
		return this;
	}
}
