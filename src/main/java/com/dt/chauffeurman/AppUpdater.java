/*
 * Gets the activity's DashBoardActivity.checkUpdateThread task and starts it, so checkforUpdates
 * works only when the activity passed in is a DashBoardActivity; any other activity throws
 * ClassCastException.
 */
package com.dt.chauffeurman;

import android.app.Activity;

/**
 * Asks the web service whether a newer version exists; DashBoardActivity.checkUpdateThread does
 * the request and offers the update.
 */
public class AppUpdater {
	private final Activity activity;

	public AppUpdater(Activity activity) {
		this.activity = activity;
	}

	public void checkforUpdates() {
		((DashBoardActivity) activity).new checkUpdateThread(activity).execute();
	}
}
