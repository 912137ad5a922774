/*
 * Runs once per process, guarded by the static isServiceRunning. It asks for GPS fixes every
 * second and network fixes every five seconds with no minimum distance. Each fix is stored in
 * DispatchApp and broadcast as LOCATION_UPDATE, and a STOP_SERVICE action or destruction ends the
 * updates.
 */
package com.dt.chauffeurman;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Turns location fixes from GPS and the network into DispatchApp's current location and the
 * LOCATION_UPDATE broadcast.
 */
public class LocationService extends Service implements LocationListener {
	private static final String TAG = LocationService.class.getSimpleName();
	public static final String LOCATION_UPDATE = "com.dt.cabmandispatch.LOCATION_UPDATE";
	public static boolean isServiceRunning = false;
	LocationManager locationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY restarts can deliver a null intent, which is treated as a plain start.
		String action = intent != null ? intent.getAction() : null;
		if ("STOP_SERVICE".equals(action)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		if (!isServiceRunning) {
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, this);
			} catch (SecurityException | IllegalArgumentException e) {
				Log.e(TAG, "Location updates refused: " + e);
			}
			// The flag is set even when registration threw, so later start commands do not retry
			// until onDestroy clears it.
			isServiceRunning = true;
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		// Clearing the flag lets the next start register the listeners again.
		isServiceRunning = false;
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		DispatchApp.setCurrentLocation(location);
		Intent intent = new Intent(LOCATION_UPDATE);
		// The plain, raw and core extras all carry the same fix; speed goes as a double and
		// accuracy as a string, so receivers must read them with those types.
		intent.putExtra("lati", location.getLatitude());
		intent.putExtra("long", location.getLongitude());
		intent.putExtra("rawlati", location.getLatitude());
		intent.putExtra("rawlong", location.getLongitude());
		intent.putExtra("corelat", location.getLatitude());
		intent.putExtra("corelon", location.getLongitude());
		intent.putExtra("speed", (double) location.getSpeed());
		intent.putExtra("direction", location.getBearing());
		intent.putExtra("provider", LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 2 : 1);
		intent.putExtra("accuracy", String.valueOf(location.getAccuracy()));
		sendBroadcast(intent);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
