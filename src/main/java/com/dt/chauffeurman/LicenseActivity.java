/*
 * Asks for a license key and hands it to LicenseValidation as a first-time login. onLogin shakes
 * the field when it is empty and does nothing when the device is offline. Otherwise it starts
 * validation with isValidation set to false, and on success LicenseValidation itself opens the
 * next screen and finishes this activity.
 */
package com.dt.chauffeurman;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * A screen that asks for a license key and validates it.
 */

public class LicenseActivity extends SherlockActivity 
{
	String licenseKey;
	EditText compIDEt;
	View progressBar;
	SharedPreferences mPrefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_license);
		getSupportActionBar().hide();
		mPrefs=this.getSharedPreferences("com.dt.cabman_preferences",MODE_PRIVATE);
		compIDEt=(EditText)findViewById(R.id.etCompID);
		compIDEt.setHint("License Key");
		progressBar=findViewById(R.id.progress);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}

	/**
	 * While true, onLogin shows a wait toast and starts no new validation.
	 */
	boolean isLoggingIn=false;
	
	public void onLicenseInfo(View v)
	{		
		// Builds HTML for Html.fromHtml. The device ID is upper-cased, and the license line is
		// added only when the stored key is not 0.
		String license ="Device ID : <font color='#E41B17'>" + DispatchApp.getMacAddress(this).toUpperCase() + "</font><br>";
		if(DispatchApp.getLicense_key() != 0)
			license +="\nLicense : <font color='#E41B17'>"+DispatchApp.getLicense_key()+"</font><br>";
		AlertDialog.Builder builder = DispatchApp.createAlertDialogBuilderSpanned(this, getLayoutInflater().inflate(R.layout.spinner_row,null),android.R.drawable.ic_menu_info_details, "License Info",Html.fromHtml(license));
		builder.setPositiveButton("OK", null);
		builder.show();
	}

	
	public void onLogin(View v) 
	{
		if(isLoggingIn)
			DispatchApp.Toast(this, "Please Wait..");
		else
		{
			licenseKey=compIDEt.getText().toString();
			if(licenseKey.isEmpty())
				shakeEditText(compIDEt);
			else 
			{
				if(DispatchApp.isOnline(this))
				{
					// This activity must be the context passed here, because on success
					// LicenseValidation casts it to LicenseActivity in order to finish it.
					new LicenseValidation(this).validate(DispatchApp.license_url, licenseKey,false); 
				}
			}
		}
	}

	
	private void shakeEditText(View et)
	{
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		et.startAnimation(shake);
	}
	
}
