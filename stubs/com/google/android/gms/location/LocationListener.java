// Stand-in for Google Play services' LocationListener: no registry serves it.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
