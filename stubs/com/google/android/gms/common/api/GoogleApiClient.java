// Stand-in for Google Play services' GoogleApiClient: no registry serves it.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public interface GoogleApiClient {

	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
