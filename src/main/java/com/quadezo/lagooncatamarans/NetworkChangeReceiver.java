package com.quadezo.lagooncatamarans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * When the network comes back and automatic retry is on, LocationUploaderService sends the queue.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (AppPreference.get(context).isAutoUpload() && AppUtils.isOnline(context)) {
			context.startService(new Intent(context, LocationUploaderService.class));
		}
	}
}
