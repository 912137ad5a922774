/*
 * Copies position, raw position, provider, speed and direction from location-update broadcasts
 * into the shared DispatchApp state. Any missing extra falls back to the default given here, and
 * broadcasts with any other action are ignored.
 */
package com.dt.chauffeurman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceListener extends BroadcastReceiver {
	private static String TAG = ServiceListener.class.getSimpleName();

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent != null) {
			if (intent.getAction().contentEquals(
					"com.dt.cabmandispatch.LOCATION_UPDATE")) {


				DispatchApp.setLatitude(intent.getDoubleExtra("lati", 0.0));
				DispatchApp.setRawLatitude(intent.getDoubleExtra("rawlati", 0.0));

				DispatchApp.setRawLongitude(intent.getDoubleExtra("rawlong", 0.0));
				DispatchApp.setLongitude(intent.getDoubleExtra("long", 0.0));

				// Unlike the other fields, a missing provider extra defaults to 1, not 0.
				DispatchApp.setGpsprovider(intent.getIntExtra("provider", 1));
				DispatchApp.setSpeed(intent.getDoubleExtra("speed", 0.0));
				DispatchApp.setAngle_direction(intent.getFloatExtra("direction", 0));
			}
		}
	}
}
