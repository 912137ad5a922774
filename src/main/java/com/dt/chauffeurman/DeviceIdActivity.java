/*
 * Lets the user enter a device ID, shows the phone's IMEI and can show license information.
 * onCreate pre-fills the field with DispatchApp's stored device ID, with every "**" removed.
 * Submitting a non-empty ID stores it, clears the validated and initial-startup flags, opens
 * LoginActivity and finishes this screen. Submitting an empty entry only plays a shake animation.
 */
package com.dt.chauffeurman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;

public class DeviceIdActivity extends SherlockActivity {

	SharedPreferences mPrefs;
	EditText deviceIdEt;
	TypeFacedTextView imeiTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deviceid);
		getSupportActionBar().hide();
		mPrefs = getSharedPreferences("com.dt.cabman_preferences",
				MODE_PRIVATE);
		deviceIdEt = (EditText) findViewById(R.id.etDeviceId);
		imeiTv = (TypeFacedTextView) findViewById(R.id.imei);
		deviceIdEt.setHint("Device ID");
		imeiTv.setText("IMEI:" + getDeviceIMEI(this));
		if(!DispatchApp.getDeviceID().isEmpty()){
			deviceIdEt.setText(DispatchApp.getDeviceID().replace("**", ""));
		}
	}

	/**
	 * Returns "" when the telephony lookup throws, for example a SecurityException without the
	 * phone-state permission; a null from getDeviceId is passed through unchanged.
	 */
	public String getDeviceIMEI(Context context) {
		String IMEI = "";

		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);

			IMEI = telephonyManager.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return IMEI;

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * The message shows the MAC-based device ID in upper case, and adds the license key only when
	 * it is not 0. Html.fromHtml turns the font tags into colored text and treats the "\n" as
	 * plain whitespace, so the <br> tags are what break the lines.
	 */
	public void onLicenseInfo(View view) {
		String msg = "Device ID : <font color='#E41B17'>" + DispatchApp.getMacAddress(this).toUpperCase() + "</font><br>";
		if (DispatchApp.getLicense_key() != 0) {
			msg += "\nLicense : <font color='#E41B17'>" + DispatchApp.getLicense_key() + "</font><br>";
		}

		AlertDialog.Builder builder = DispatchApp.createAlertDialogBuilderSpanned(this,
				getLayoutInflater().inflate(R.layout.spinner_row, null), android.R.drawable.ic_menu_info_details,
				"License Info",
				Html.fromHtml(msg));
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	public void onDeviceID(View view) {
		// Only surrounding spaces are trimmed; an ID made only of spaces counts as empty and
		// shakes the field.
		String deviceID = deviceIdEt.getText().toString().trim();
		if (deviceID.isEmpty()) {
			shakeEditText(deviceIdEt);
		} else {
			// The flags are set before LoginActivity starts, so it sees the new ID as not yet
			// validated; finish keeps this screen off the back stack.
			DispatchApp.setDeviceValidated(false);
			DispatchApp.setDeviceID(deviceID);
			DispatchApp.setInitialStartup(false);
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		}
	}

	private void shakeEditText(View et) {
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		et.startAnimation(shake);
	}

}
