/*
 * Runs as a background loop that, once a second, reads the app's current location from
 * DispatchApp, adds the distance moved since the previous sample to a running kilometre total, and
 * posts the total and current speed as C4MaxData JSON on the default EventBus. Samples with
 * accuracy worse than 30 and speed under 1 are skipped. One shared instance is reached through
 * getInstance; close stops the loop and invalidate drops the instance so the next getInstance
 * builds a new one.
 */
package com.dt.chauffeurman.utils;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.dt.chauffeurman.C4MaxData;
import com.dt.chauffeurman.DispatchApp;
import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

public class LocalTMClient extends BaseThread {
    private static final String TAG = LocalTMClient.class.getName();
    public double km;
    public double prevKm;
    public double speed;
    public Location prevLocation;
    public Location currentLocation;
    /**
     * Shared instance created at class load; getInstance recreates it only after invalidate has
     * set it to null.
     */
    public static LocalTMClient _instance = new LocalTMClient();

    public static LocalTMClient getInstance() {
        if(_instance == null) {
            _instance = new LocalTMClient();
        }
        return _instance;
    }

    /**
     * Running distance in kilometres sent with each event; initialize does not reset it, so it
     * keeps growing for the life of the instance.
     */
    float totalKm;

    public void initialize(Context context) {

        km = 0;
        prevKm = 0;
        speed = 0;
    }

    /**
     * Sets the inherited exit flag; run notices it only at the top of its next pass, after the
     * current one-second sleep.
     */
    void close() {
        this.shouldExitThread = true;
    }

    @Override
    public void run() {
        // Exceptions from one sample are printed and the loop goes on, so a single bad location
        // does not stop the thread.
        while(!this.shouldExitThread) {

            try{
                processGPSData();
            } catch (Exception  e) {
                e.printStackTrace();
            }
            SystemClock.sleep(1000);
        }
    }

    private void processGPSData() {
        if (DispatchApp.getCurrentLocation() == null) {
            Log.e(TAG, "No Location Data");
            return;
        }
        // A fix is dropped only when both tests hold; for example accuracy 50 with speed 5 is
        // still used, while accuracy 50 with speed 0.5 is skipped.
        if (DispatchApp.getCurrentLocation().getAccuracy() > 30 && DispatchApp.getCurrentLocation().getSpeed() < 1) {
            Log.e(TAG, "No Accuracy/Speed. Skipping..");
            return;
        }

        if (currentLocation != null) {
            prevLocation = currentLocation;
        }
        currentLocation = DispatchApp.getCurrentLocation();
        // On the first usable sample previous and current are the same location, so the distance
        // is zero and nothing is added.
        if (prevLocation == null) {
            prevLocation = currentLocation;
        }
        float results[] = new float[4];
        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(), prevLocation.getLatitude(), prevLocation.getLongitude(), results);
        if(results!= null && results.length > 1 && results[0] > 0 ) {
            // distanceBetween returns metres in results[0]; a 250 m step adds 0.25 to totalKm.
            totalKm= totalKm+ results[0]/1000;
        }

        C4MaxData c4MaxData = new C4MaxData();
        c4MaxData.km = totalKm;
        c4MaxData.speed = currentLocation.getSpeed();
        EventBus.getDefault().post(new MessageEvent(MessageType.C4MaxData, new Gson().toJson(c4MaxData, C4MaxData.class)));

    }

    public boolean isConnected () {
        // Always reports a connection, since this client reads local GPS and has no link to lose.
        return true;
    }

    @Override
    public void invalidate() {
        _instance = null;
    }


}
