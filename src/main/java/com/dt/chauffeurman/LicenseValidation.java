/*
 * Sends the device's details and a license key to a license server through Volley and acts on the
 * JSON reply. validate serves two cases, chosen by isValidation. A login from LicenseActivity
 * shows progress and toasts, and on success stores the company's settings and moves on to
 * DeviceIdActivity. A silent periodic check reacts only to a false Result, by toasting the message
 * and closing the app through exitApp. In both cases isWifiTetheringReq is stored from every reply
 * that parses.
 */
package com.dt.chauffeurman;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseValidation {

	Context ctx;
	
	/**
	 * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
	 * creates this object; exitApp's delayed task runs on that thread.
	 */
	Handler handler = new Handler();
	
	public LicenseValidation(Context _ctx) {
		ctx = _ctx;
	}
	
	public String getAppVersion() {

		String version = "";
		try {
			// An empty string is returned when the package lookup fails.
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}
	
	public void validate(String url, final String licenseKey, final boolean isValidation)
	{
		if(DispatchApp.isOnline(ctx))
		{    
			
			JSONObject obj = new JSONObject();
			  try {
				String mac_id =DispatchApp.getMacAddress(ctx);
				// Without a device ID nothing is sent, so neither callback runs.
				if(mac_id == null || mac_id.isEmpty())
					return;
				  obj.put("deviceuid", mac_id);
				  obj.put("devicemodel", DispatchApp.getDeviceName());
				  obj.put("osver", DispatchApp.getDeviceVer());
				  obj.put("osname", "Android");
				  obj.put("company", licenseKey);
				  obj.put("appversion", getAppVersion());
				 if(isValidation) {
					 obj.put("isValidation", 1);
				 } else {
					 obj.put("isValidation", 0);
				 }
			} catch (Exception e) {
				e.printStackTrace();
			}
		    JsonObjectRequest jRequest = new JsonObjectRequest(
		    		url,obj,
		    		new Response.Listener<JSONObject>()
		    		{
						@Override
						public void onResponse(JSONObject jobj) {
							// Called with 0 on every reply and on every error, matching the call
							// with 1 that comes before a login request.
							DispatchApp.showProgressDialog(ctx,0);
							if(jobj == null)
							{
								if(!isValidation)
									DispatchApp.Toast(ctx, "Error in Connection!");         
							} else {
								try 
								{
									Log.i("License", jobj.toString());
									DispatchApp.setisWifiTetheringReq(jobj.getBoolean("isWifiTetheringReq"));
									if(!isValidation) {
										DispatchApp.Toast(ctx, jobj.getString("Message"));
									}
									// A missing key such as Result throws JSONException, which is
									// caught and logged, so the rest of the handling is skipped.
									if(jobj.getBoolean("Result")) {
										if(!isValidation)
										{
											DispatchApp.Toast(ctx,"Welcome back "+jobj.getString("CompanyName"));
											DispatchApp.setisLicenseCheckRequired(jobj.getBoolean("IsLicenseCheckReq"));
											DispatchApp.setCompanyName(jobj.getString("CompanyName"));
											// A key that is not a plain int is stored as 0, which
											// LicenseActivity's info dialog treats as having no
											// license.
											DispatchApp.setLicense_key(GConvert.ToInt(licenseKey));
											
											if(jobj.getBoolean("IsDemoLicense"))
											{
											}
											if(ctx!=null){
												// ctx must be the LicenseActivity that started the
												// login, since it is cast in order to finish it.
												ctx.startActivity(new Intent(ctx,DeviceIdActivity.class));
												((LicenseActivity)ctx).finish();
											}
										}
									} else {
										// A failed periodic check shuts the app down
										if(isValidation) {
												if(ctx!=null)
												{
													DispatchApp.Toast(ctx, jobj.getString("Message"));
													exitApp(ctx);
												}
										}
									}
		    				
								} catch (JSONException e) {
									e.printStackTrace();
								}
								catch(Exception e) {
									e.printStackTrace();
								}
	    	    	}
	    		}
			},
		new Response.ErrorListener()
		{
	    	@Override
	    	public void onErrorResponse(VolleyError error) {
	    		DispatchApp.showProgressDialog(ctx,0);
	    		if(!isValidation)
	    			DispatchApp.Toast(ctx, "Error in Connection!");
	    		}
	    	});
			if(!isValidation)
				DispatchApp.showProgressDialog(ctx,1);
			// A new request queue is created on each call.
			Volley.newRequestQueue(ctx).add(jRequest);
		}
	}
	
	/**
	 * Reads the Wi-Fi MAC address; if Wi-Fi is off, it is switched on for the read and off again
	 * afterwards. Any exception shows a toast asking to turn Wi-Fi on and returns an empty string.
	 */
	public String getWifiMacAddress() {
		String address = "";
		try {
			WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
				if (wifiManager.isWifiEnabled()) {
				    final WifiInfo info = wifiManager.getConnectionInfo();
				    address = info.getMacAddress();
				} else {
			  		wifiManager.setWifiEnabled(true);
				    final WifiInfo info = wifiManager.getConnectionInfo();
				    address = info.getMacAddress();
				    wifiManager.setWifiEnabled(false);
				}
		}
		catch (Exception e) {
				DispatchApp.Toast(ctx,"Kindly Turn On the Wifi & Try Again");
			}
			return address;
	}

	/**
	 * Waits 3000 ms, then clears application data and finishes the activity. ctx must be a
	 * DashBoardActivity, or the cast throws when the task runs.
	 */
	public void exitApp(final Context ctx) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DispatchApp.clearApplicationData();
				((DashBoardActivity)ctx).finish();
			}
		}, 3000);
	}
}
