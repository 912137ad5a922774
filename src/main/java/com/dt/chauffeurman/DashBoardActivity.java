/*
 * Runs the driver dashboard: a sliding side menu, a swappable content fragment, a blinking
 * connection icon and a GPS status label. Broadcasts from TCPClientService and location updates
 * drive the screen. New orders and flash messages open dialogs that cannot be cancelled, and the
 * driver's answers become command strings from DispatchApp.createCommand, saved through DbHelper's
 * transaction table. Logout and order lookups use Ion HTTP calls; a successful logout stops the
 * TCP service and finishes the activity, and onDestroy then kills the process. The static
 * isActivityRunning flag decides whether broadcasts may open dialogs.
 */
package com.dt.chauffeurman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.crashlytics.android.Crashlytics;
import com.dt.chauffeurman.Models.Job;
import com.dt.chauffeurman.Models.Response;
import com.dt.chauffeurman.Models.TaxiParameterSetting;
import com.dt.chauffeurman.Models.Transaction;
import com.dt.chauffeurman.utils.DbHelper;
import com.dt.chauffeurman.utils.MessageEvent;
import com.dt.chauffeurman.utils.MessageType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements DialogInterface.OnClickListener so that every flash-message button comes back to
 * onClick, which matches the button to the label stored in cmd.
 */
public class DashBoardActivity extends SlidingFragmentActivity implements DialogInterface.OnClickListener {

	private static final String TAG = DashBoardActivity.class.getName();
	/**
	 * Fragment currently in content_frame; switchFragment, goToHome and setupSlidingWindow keep it
	 * updated.
	 */
	private Fragment  mContent;
	DbHelper mDbHelper;
	
	/**
	 * Builder shared by every order alert; each alert sets title, message, icon and both buttons
	 * again before create. showDownloadDialog replaces it with a new builder.
	 */
	AlertDialog.Builder alertDialog;
    ImageView connStatusImg;
    
    /**
     * Last provider label shown. It starts empty, so the first location update always sets the
     * label colour.
     */
    String location_provider = "";
    
    BroadcastReceiver serviceListener = new ServiceListener();
    BroadcastReceiver locationReceiver = new LocationUpdateReceiver();
    
    /**
     * cmd and messageID hold the most recent flash message. onClick reads them later, so a newer
     * flash overwrites the values an older, still-open one would reply with.
     */
    String[] cmd;
    String messageID;
    
	/**
	 * Static flag, set true at the end of onCreate and false in onDestroy; it gates the flash,
	 * order and update dialogs.
	 */
	public static boolean isActivityRunning = false;
	boolean isConnected = false;
	boolean isLoggingout = false;
	/**
	 * Twelve-hour clock with an AM/PM marker; used for the logout command's cmdDateTime.
	 */
	public static final DateTimeFormatter dateFmt = DateTimeFormat.forPattern("dd-MMM-yyyy hh:mm aa");
	/**
	 * Zero means no logout has been held back yet. The first held attempt sets it, and nothing
	 * resets it.
	 */
	long logoutRequestedMillis = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Crashlytics
		Crashlytics.setUserName(DispatchApp.getCompanyName());
		// Crash reports are tagged with the company name, driver name and device ID taken from
		// DispatchApp.
		Crashlytics.setUserIdentifier(DispatchApp.getDriverName());
		Crashlytics.setUserEmail(DispatchApp.getDeviceID());
		
		setContentView(R.layout.dashboard_layout);
		
		alertDialog = new AlertDialog.Builder(this);
		mDbHelper = new DbHelper(this);
		
		DispatchApp.Toast(this,getString(R.string.welcome_label)+" "+DispatchApp.getDriverName());
		
		IntentFilter filter = new IntentFilter();
		
		// Copies the configured telemetry interval into TCPClientService's static timer field.
		TCPClientService.gpsTelemetryTimer = DispatchApp.getGpsTelemetryUpdateInterval();
		
		connStatusImg = (ImageView) findViewById(R.id.connImg);
		// The icon blinks until a connected ALIVE.STATUS broadcast clears the animation.
		fadeinfadeout(connStatusImg);
		
		// Every action added here is handled in ServiceListener; both receivers stay registered
		// until onDestroy unregisters them.
		filter.addAction("com.dt.cabmandispatch.SERVICE.ALIVE.STATUS");
		filter.addAction("com.dt.cabmandispatch.SERVICE.ERROR");
		filter.addAction("com.dt.cabmandispatch.SERVICE.LOGIN");
		filter.addAction("com.dt.cabmandispatch.SERVICE.ORDERS");
		filter.addAction("com.dt.cabmandispatch.SERVICE.FLASH");
		filter.addAction("com.dt.cabmandispatch.SERVICE.SETTINGS");
		
		registerReceiver(serviceListener, filter);
		registerReceiver(locationReceiver, new IntentFilter("com.dt.cabmandispatch.LOCATION_UPDATE"));

		// Must run after setContentView, because it checks the inflated layout for menu_frame.
		setupSlidingWindow(savedInstanceState);
		
		// Paired with the unregister in onDestroy.
		EventBus.getDefault().register(this);
		
		getTaxiParameterSettings();
		
		if (DispatchApp.isLicenseCheckRequired())
			new LicenseValidation(this).validate(DispatchApp.license_url, "" + DispatchApp.getLicense_key(), true);
		
		// Broadcasts that arrive before this line skip the flash and order dialogs, since those
		// branches check this flag.
		isActivityRunning = true;
	}   
	  @Override  
	    protected void onResume() {  
	        super.onResume();
	        // Runs on every resume, so the GPS and automatic date/time checks repeat when the
	        // driver comes back from system settings.
	        DispatchApp.buildAlertMessageNoGpsIfRequired(this);
	        DispatchApp.checkAutoDateTimeEnabled(this);
	        new AppUpdater(this).checkforUpdates();
	    } 
	
	  @Subscribe
	  public void onEventMainThread(MessageEvent messageEvent) {
		 // The string is parsed into C4MaxData with Gson. Malformed JSON only prints a stack trace
		 // and leaves the stored data unchanged.
		 if (messageEvent.messageType == MessageType.C4MaxData) {
			 C4MaxData c4MaxData;
			 try 
			 {
				 c4MaxData = new Gson().fromJson(messageEvent.stringValue.toString(),C4MaxData.class);
				 DispatchApp.setC4MaxData(c4MaxData);
			 } catch (JsonSyntaxException e) 
			 {
				 e.printStackTrace();
			 }
		 }else if(messageEvent.messageType == MessageType.Toast) {
			 DispatchApp.Toast(this,messageEvent.stringValue);
		 }
	  }
	
	/**
	 * Posts company, meter order type, tariff 0 and vehicle group to the settings endpoint and
	 * stores the returned list in DispatchApp. When offline it does nothing.
	 */
	void getTaxiParameterSettings()
	{
		if(DispatchApp.isOnline(this))
		{
			JsonObject mJson = new JsonObject();
			mJson.addProperty("CompanyUno",DispatchApp.getCompanyUno());
			mJson.addProperty("DeviceOrderTypeUno",OrderType.TaxiMeter.getValue());
			mJson.addProperty("TariffId",0);
			mJson.addProperty("VehicleGroupUno",DispatchApp.getVehicleGroupUno());
			
			Log.d(TAG,mJson.toString());
			
			Ion.with(this).load(DispatchApp.serverUrl + "ETAssetAudit/Master/GetTaxiParameterSettings").setJsonObjectBody(mJson).as(new TypeToken<List<TaxiParameterSetting>>(){}).setCallback(new FutureCallback<List<TaxiParameterSetting>>() {

				@Override
				public void onCompleted(Exception e, List<TaxiParameterSetting> result) {
					// Called with 0, as every request callback in this class does, even though
					// this request opens no dialog with 1.
					DispatchApp.showProgressDialog(DashBoardActivity.this, 0);
					// On an error or an empty response the driver sees a toast and any settings
					// already stored stay in place.
					if(e!= null || result == null)
					{
						DispatchApp.Toast(DashBoardActivity.this,"Error in Connection!");
					}
					else
					{
						DispatchApp.setTaxiParameterSettings(result);
					}

				}
			});
		}
	}
	  @Override
	    protected void onStart() {
	        super.onStart();
	    }
	    
	    @Override
	    protected void onStop() {
	        super.onStop();
	    }
	  @Override  
		public boolean onCreateOptionsMenu(Menu menu) { 
		   getSupportMenuInflater().inflate(R.menu.main, menu);
			return true;

		}

	  /*
	   * Switch Modules
	   */
	  public void switchFragment(SherlockFragment fragment) 
	  {
		  // Updated before the commit, which Android applies asynchronously.
		  mContent = fragment;
		  
		  getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.content_frame, fragment)
			.commit();
	
		  // Closes the side menu so the new fragment is visible.
		  getSlidingMenu().showContent();
	  }
	  
	  public void goToHome()
		{
		  Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		  // Replaces the content only when home is not already showing, so pressing home again
		  // does not rebuild it.
		  if(!(f instanceof HomeScreenFragment)){
			  
			mContent = new HomeScreenFragment();
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(
			        android.R.anim.slide_in_left, android.R.anim.slide_out_right, 
			        android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			fragmentTransaction.replace(R.id.content_frame, mContent).commit();
		  }		
		}
	/**
	 * Fills both frames and sets up the menu. With no menu_frame in the main layout, the menu
	 * lives behind the content and opens by full-screen swipe or the home icon. Otherwise a blank
	 * view is placed behind and sliding is turned off.
	 */
	private void setupSlidingWindow(Bundle savedInstanceState)
	{
		// check if the content frame contains the menu frame

		if (findViewById(R.id.menu_frame) == null) 
		{
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
			getSlidingMenu().setTouchModeAbove(
					SlidingMenu.TOUCHMODE_FULLSCREEN);
			// show home as up so we can toggle
			getSupportActionBar()
					.setDisplayHomeAsUpEnabled(true);
		} 
		else 
		{
			// add a dummy view
			View v = new View(this);
			setBehindContentView(v);
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu()
					.setTouchModeAbove(
							SlidingMenu.TOUCHMODE_NONE);
		}

		// set the Above View Fragment
		if (savedInstanceState != null)
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		// On a fresh start, or when nothing was saved under "mContent", the home screen is shown.
		if (mContent == null)
			mContent = new HomeScreenFragment();

		// set the Above View
		
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, mContent).commit();

		// set the Behind View Fragment
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.menu_frame,
						new MenuFragment()).commit();

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		// Offset, shadow and scroll/fade factors of 0.25 only change how the menu looks while it
		// slides.
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindScrollScale(0.25f);
		sm.setFadeDegree(0.25f);
	}
	
	 @Override
		public boolean onOptionsItemSelected(MenuItem item) {

			// The action-bar home icon opens or closes the side menu through toggle().
			if (item.getItemId() == android.R.id.home)
			{
				toggle();
				return true;
			}
			
			else if(item.getItemId() == R.id.unapprovedOrder)
			{
				// Offline taps are consumed with no message.
				if (!DispatchApp.isOnline(this)) 
				{
					return true;
				}		
				// Does not return here; no later id check matches, so control reaches
				// super.onOptionsItemSelected.
				switchFragment(new UnApprovedOrdersFragment() );
			}
			
			if (item.getItemId() == R.id.info) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(getString(R.string.app_name));
				String Message = "";
				try {
					// Any literal "**" is removed from the device ID. If the package lookup
					// throws, the dialog shows an empty message.
					Message = "Device ID: "+ DispatchApp.getDeviceID().replace("**", "") + "\n"
							+ getString(R.string.version_label) + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;			
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} 

				builder.setMessage(Message);
				builder.setPositiveButton(getString(R.string.ok_label), null);

				builder.show();
				return true;
			}
			// LogOut Implementation
			else if (item.getItemId() == R.id.logout) 
			{
				// Offline, logout is consumed silently and nothing is sent.
				if (!DispatchApp.isOnline(this)) 
				{
					return true;
				}

				try 
				{
					List<Transaction> mTransList = mDbHelper.getAllTrans();
					// While transactions are still stored, logout is held back for 30 seconds from
					// the first attempt. For example, a first tap at t stores t; a tap at t+12 s
					// gives elapsedSec 12 and shows the toast again; a tap at t+31 s goes on. An
					// empty table skips the wait.
					if (!(mTransList.isEmpty())) 
					{
						if (logoutRequestedMillis == 0) 
						{
							logoutRequestedMillis = System.currentTimeMillis();
							DispatchApp.Toast(this,"Kindly wait for 30 seconds");
							return true;
						} 
						else 
						{
							long elapsedSec = (System.currentTimeMillis() - logoutRequestedMillis) / 1000;
							// Wait For 30 seconds
							if (elapsedSec < 30) 
							{
								DispatchApp.Toast(this,"Kindly wait for 30 seconds");
								return true;
							}
						}
					}
				} 
				catch (Exception e) 
				{
					// A database error skips the wait and logout continues.
					e.printStackTrace();
				}

				JsonObject logoutCmd = new JsonObject();
				logoutCmd.addProperty("DeviceId", DispatchApp.getDeviceID());
				logoutCmd.addProperty("DriverId", DispatchApp.getDriver_username());
				logoutCmd.addProperty("TotalTrips", DispatchApp.getTripCount());
				logoutCmd.addProperty("cmdUniqueId", DispatchApp.getCommandID());
				logoutCmd.addProperty("LoginId", DispatchApp.getLoginID());
				// Raw coordinates are narrowed to float before being added.
				logoutCmd.addProperty("Latitude", (float) DispatchApp.getRawLatitude());
				logoutCmd.addProperty("Longitude", (float) DispatchApp.getRawLongitude());
				logoutCmd.addProperty("Speed", DispatchApp.getSpeed());
				logoutCmd.addProperty("cmdDateTime", dateFmt.print(new DateTime()));
				logoutCmd.addProperty("GPSSyn", DispatchApp.getGPSSyncStatus());

				Log.d(TAG,logoutCmd.toString());
				
				// Shows the progress dialog; the callback below closes it with 0 whatever the
				// outcome.
				DispatchApp.showProgressDialog(DashBoardActivity.this, 1);
				
				Ion.with(this)
				.load(DispatchApp.baseUrl+"DriverLogout")
				.setJsonObjectBody(logoutCmd)
				.as(Response.class)
				.setCallback(new FutureCallback<Response>() {   
					@Override
					public void onCompleted(Exception e, Response result) {
						DispatchApp.showProgressDialog(DashBoardActivity.this, 0);
						if(e== null && result!= null)
						{
							if(result.status)
							{
								// The login ID is increased only after the server reports status
								// true; a failed logout leaves it and the logged-in flag
								// unchanged.
								DispatchApp.setLoginId(DispatchApp.getLoginID() + 1);
								DispatchApp.Toast(DashBoardActivity.this, "Logged out successfully");
								DispatchApp.setIsLoggedIn(false);
								isLoggingout = true;
								DispatchApp.setTotalDriverFare(0f);
								// Stops the TCP service and finishes the activity after a short
								// delay.
								killServiceAndExit();
							}
							else
							{
								DispatchApp.Toast(DashBoardActivity.this, "Error while logging out..");
							}
						}
						else
						{
							DispatchApp.Toast(DashBoardActivity.this,getString(R.string.error_conn_label));
						}
					}
				});
				return true;
			}
			
			else if (item.getItemId() == R.id.home) 
			{
				goToHome();
			}
			
			return super.onOptionsItemSelected(item);
		}
		 
	 private void pullOrderByOrderId(String orderId) 
	 {
		// A value that GConvert.ToInt64 turns into 0 is treated as no order ID entered.
		if (GConvert.ToInt64(orderId) == 0)
			DispatchApp.Toast(this,"Enter Order Id");
		else 
		{
			DispatchApp.showProgressDialog(this, 1);
			// The path segment "1" and LanguageUno 1033 are fixed; only orderId and the company
			// number vary.
			String url = DispatchApp.baseUrl + "GetResBookingByID/" + "1"+"?orderId="+orderId+"&companyUno="+DispatchApp.getCompanyUno()+"&LanguageUno=1033";
			
			Ion.with(this)
			.load(url)
			.asJsonObject()
			.setCallback(new FutureCallback<JsonObject>() {

				@Override
				public void onCompleted(Exception e, JsonObject result) {
					DispatchApp.showProgressDialog(DashBoardActivity.this, 0);
					if(e != null || result == null)
					{
						DispatchApp.Toast(DashBoardActivity.this,getString(R.string.error_conn_label));
					}
					else
					{	
						Log.d(TAG,result.toString());
						Intent mIntent = new Intent(DashBoardActivity.this, SignatureActivity.class);
						mIntent.putExtra("OrderId",String.valueOf(result.get("OrderUno").getAsLong()));
						try {
							// Each '~' in the details becomes a line break. Any failure here only
							// leaves out the OrderDetails extra; the activity still starts.
							mIntent.putExtra("OrderDetails", (result.get("OrderDispDetails").getAsString() != null) ? 
									result.get("OrderDispDetails").getAsString().replace("~", "\n") : "");
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						mIntent.putExtra("IsSupervisorApproval",true);
						startActivity(mIntent);
					}
				}
			});
		}

	}
	  
	  @Override
		public void onBackPressed() 
		{
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
			// super is never called, so back on the home screen does nothing and on any other
			// screen it returns home.
			if(!(f instanceof HomeScreenFragment))
			{	
				switchFragment(new HomeScreenFragment());
			}
		}

	void killServiceAndExit()
	{
		// Sends STOP_SERVICE with no extra to TCPClientService.
		invokeService("com.dt.cabmandispatch.STOP_SERVICE", null, null);
		DispatchApp.showProgressDialog(this, 1);
		
		// Keeps the progress dialog up for 500 ms, then closes it and finishes the activity.
		new Handler().postDelayed(new Runnable()
		{
		    @Override
		    public void run()
		    {
				DispatchApp.showProgressDialog(DashBoardActivity.this,0);
				DashBoardActivity.this.finish();
		    }
		}, 500);
	}
	/**
	 * Both branches request the given orientation, whatever the current one.
	 */
	private void setOrientation(int orientationType){
		 if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		 {
		  setRequestedOrientation(orientationType);
		 }
		 else{
		  setRequestedOrientation(orientationType);
		 }
		}

	  @Override
	  protected void onDestroy() 
	  {
	      // Pairs with the registrations in onCreate.
	      unregisterReceiver(locationReceiver);
	      unregisterReceiver(serviceListener);
	      EventBus.getDefault().unregister(this);
		  
		  // LocationService is asked to stop only if its static flag says it is running.
		  if(LocationService.isServiceRunning){
			  startService(new Intent(getApplicationContext(),LocationService.class)
				.setAction("STOP_SERVICE"));
		  }
		  
		  DispatchApp.setServiceRunning(false);
		  TCPClientService.isServiceRunning = false;
		  // Ends the app's own process, so every in-process service and static state goes with it.
		  android.os.Process.killProcess(android.os.Process.myPid());
		  isActivityRunning = false; 
		  super.onDestroy();
	  }
	  
	
	  
	  /**
	   * The extra is added only when extra_name is non-null; extra_data may still be null.
	   */
	  public void invokeService(String action,String extra_name, String extra_data){
			Intent intent = new Intent(this,TCPClientService.class);
			intent.setAction(action);
			
			if(extra_name!=null){
				intent.putExtra(extra_name,extra_data);
			}
			startService(intent);
		}

	    /**
	     * Beeps and shows a non-cancellable accept/reject dialog for the order string. If neither
	     * button is pressed within the job's duration, a timeout status is stored and the dialog
	     * is cancelled.
	     */
	    public void showOrderAlert(final String command)
		{
			notifySound();
			// Job parses orderId, orderType, orderDetails and duration from the raw command.
			final Job mJob = new Job(command);

			alertDialog.setTitle(getString(R.string.new_order_label));
			
	        if(mJob.orderDetails!= null)
	        {
	        	alertDialog.setMessage(mJob.orderDetails.replace("~", "\n"));
	        }
	        else
	        {
	        	alertDialog.setMessage(null);
	        }
	        
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.setPositiveButton(getString(R.string.accept_label), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface arg0, int arg1) 
				{
					// Accept stores OrderReceived, saves the job, stores Pending and marks the
					// saved job Pending, in that order. It then opens OrdersFragment unless that
					// fragment is already showing.
					sendOrderStatus(mJob,JobStatus.OrderReceived.getValue());
					mDbHelper.insertJob(GConvert.ToInt(mJob.orderId), command);
					sendOrderStatus(mJob, JobStatus.Pending.getValue());
					mDbHelper.updateJobStatus(GConvert.ToInt(mJob.orderId), JobStatus.Pending.getValue());
				    Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
					if(!(f instanceof OrdersFragment))
					{	
						switchFragment(new OrdersFragment());
					}
				}
			});

			alertDialog.setNegativeButton(getString(R.string.reject_label) , new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface arg0, int arg1) 
				{
					sendOrderStatus(mJob, JobStatus.Rejected.getValue());
				}
			});
			 
			final AlertDialog mAlert = alertDialog.create();
			mAlert.setCancelable(false);
			mAlert.show();
			
			// The timer fires even after a button press, but then isShowing is false and nothing
			// is stored. For example, a duration of 30 gives 30000 ms.
			new Handler().postDelayed(new Runnable()
			{
			    @Override
			    public void run() {
			    	if(mAlert.isShowing()){
			    		sendOrderStatus(mJob, JobStatus.timeOut.getValue());
			    		mAlert.cancel();
			    	}
			    }
			}, mJob.duration * 1000);
		}
	    
	    public void showFlashMessage(String command)
		{
			notifySound();
			AlertDialog.Builder flashDialog = new AlertDialog.Builder(this);
			
			// Expected '|' fields: 2 message id, 3 title, 4 body, 5 to 7 button labels, 9
			// auto-close seconds. Fewer than ten fields throws here.
			cmd = Parsing.split(command, '|');
			messageID = cmd[2];
			
			flashDialog.setTitle(cmd[3]);
			flashDialog.setMessage(cmd[4]);
			flashDialog.setIcon(R.drawable.ic_launcher);
	
			// An empty label leaves that button out.
			if(!cmd[5].isEmpty())flashDialog.setPositiveButton(cmd[5], this);
			if(!cmd[6].isEmpty())flashDialog.setNegativeButton(cmd[6], this);
			if(!cmd[7].isEmpty())flashDialog.setNeutralButton(cmd[7], this);
				 
			final AlertDialog mAlert = flashDialog.create();
			mAlert.setCancelable(false);
			mAlert.show();
			
			// "0" keeps the dialog open until a button is pressed. For example, "15" cancels it
			// after 15000 ms, and a cancel stores no reply.
			if(!cmd[9].contentEquals("0")){
				new Handler().postDelayed(new Runnable()
				{
				    @Override
				    public void run() {
				    	if(mAlert.isShowing()){
				    		mAlert.cancel();
				    	}
				    }
				}, Long.parseLong(cmd[9])*1000);
			}
			
		}
	    
	    @Override
		public void onClick(DialogInterface dialog, int which) {
			
			String messageToReply = "";
	
			// Dialog button constants are -1 positive, -2 negative and -3 neutral. Taking the
			// absolute value maps them to 1, 2 and 3, that is cmd[5], cmd[6] and cmd[7]; any other
			// value replies with an empty string.
			switch(Math.abs(which))
			{
			case 1:
				messageToReply = cmd[5];
				break;
			case 2:
				messageToReply = cmd[6];
				break;
			case 3:
				messageToReply = cmd[7];
				break;
			default :
				break;
			}
			
			String id = "" + DispatchApp.getCommandID();
			// This local cmd hides the field from here on; the switch above read the flash field.
			String cmd = DispatchApp.createCommand(new String[] { "0033",
					id,/*About which notification message */messageID,
					/*Response value (which button selected?)*/messageToReply,/*Login ID*/
					"" + DispatchApp.getLoginID(),"" + DispatchApp.getLatitude(),"" + DispatchApp.getLongitude(),
					"" + DispatchApp.getSpeed(),DispatchApp.getDateFormatted(),DispatchApp.getGPSSyncStatus(),
					DispatchApp.getDeviceID() });
	
			// The reply is stored under the same command ID that was put into the command string.
			mDbHelper.insertTran(GConvert.ToInt(id), cmd);
		}
	    
		/**
		 * Builds a status command for the job with a fresh command ID and stores it in the
		 * transaction table. The temp job is cleared first, so later ORDERS broadcasts do not
		 * re-show this order.
		 */
		private void sendOrderStatus(Job mJob, int status) {
			DispatchApp.setTempJob("");
			String id = ""+DispatchApp.getCommandID();
			// Positions follow the command layout: code, id, order, status, order type, an empty
			// field, driver, login, position, speed, time, GPS sync, "0", device.
			String cmd = DispatchApp.createCommand(new String[]{
	    			"1142",
	    			id,
	    			mJob.orderId,
	    			""+status,
	    			""+mJob.orderType,
	    			"",
	    			DispatchApp.getDriver_username(),
	    			""+DispatchApp.getLoginID(),
	    			""+DispatchApp.getLatitude(),
	    			""+DispatchApp.getLongitude(),
	    			""+DispatchApp.getSpeed(),
	    			DispatchApp.getDateFormatted(),
	    			DispatchApp.getGPSSyncStatus(),
	    			"0",
	    			DispatchApp.getDeviceID()
	    	});
	    
	        mDbHelper.insertTran(GConvert.ToInt(id), cmd);
		}
		
		/**
		 * Starts the repeating fade animation; connectivity changes call this again or clear it.
		 */
		public void fadeinfadeout(ImageView img){
			Animation connImgAnim = AnimationUtils.loadAnimation(this,R.anim.fadein_out_repeat);
			img.startAnimation(connImgAnim);
		}
		
	    public void notifySound()
		{
			PowerManager.WakeLock wl = null;
			try{
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// These flags turn the screen on for the alert. The wake lock is released right
				// after start returns, while playback carries on.
				wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
				wl.acquire();
			}catch (Exception e) {
				e.printStackTrace();
			}
			MediaPlayer mp  = MediaPlayer.create(this,R.raw.beep);
			mp.setVolume(1.0f,1.0f);
			// The player frees itself when the beep finishes.
			mp.setOnCompletionListener(MediaPlayer::release);
			mp.start();
			try{
				if(wl!= null)
					wl.release();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
	    
		/**
		 * Background update check: sends this build's versionCode to the server and, if the reply
		 * says an update exists, shows a toast and the download dialog.
		 */
		public class checkUpdateThread extends AsyncTask<Void, Void, JSONObject> {
			Activity activity;
			public checkUpdateThread(Activity _activity){
				this.activity = _activity;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected JSONObject doInBackground(Void... params) {
				StringBuilder builder = new StringBuilder();
				int ver;
				try {
					// Without a version code there is nothing to compare, so the task returns
					// null.
					ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
	
					e.printStackTrace();
					return null;
				}
		        HttpGet httpGet = new HttpGet(DispatchApp.baseUrl + "checkUpdate/" + ver);
		        JSONObject object = null;
		        try {
		        	HttpParams httpParameters = new BasicHttpParams();
		        	// Connecting and reading each time out after 8 seconds.
		        	int timeoutConnection = 8000;
		        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		        	int timeoutSocket = 8000;
		        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		             HttpClient client = new DefaultHttpClient(httpParameters);
					HttpResponse response = client.execute(httpGet);
					
					   HttpEntity entity = response.getEntity();
				        InputStream content = entity.getContent();
				        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				        String line;
				        while ((line = reader.readLine()) != null) {
				            builder.append(line).append("\n");
				        }
					object = new JSONObject(builder.toString());
				} catch (Exception e) {
				}
				// Any network, read or JSON failure leaves this null, and onPostExecute then does
				// nothing.
				return object;
			}
			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				if (result != null){
					try {
						// A missing "isUpdateAvailable" or "url" key throws JSONException, which
						// is only printed.
						if(!result.getBoolean("isUpdateAvailable")){
							Log.d("checkUpdate", "No Update Available");
						}
						else{
							Log.i("checkUpdate", "Update Available");
							Toast.makeText(activity, "ChauffeurMan Update Available", Toast.LENGTH_SHORT).show();
							showDownloadDialog(result.getString("url"));
						}			
					} catch (JSONException e) {
						e.printStackTrace();
					}catch(Exception e){
						e.printStackTrace();
					}
				}	
			}
			@Override
			protected void onProgressUpdate(Void... values) {
				super.onProgressUpdate(values);
			}
			@Override
			protected void onCancelled() {
				super.onCancelled();
			}	
		}
	
	/**
	 * Runs checkUpdateThread on this activity; onResume uses AppUpdater instead.
	 */
	private void checkforUpdates()
	{
		new checkUpdateThread(this).execute();
	}
	
	/**
	 * Offers the URL in an ACTION_VIEW intent. Cancel only closes the dialog. Nothing appears once
	 * the activity is no longer marked running.
	 */
	public void showDownloadDialog(final String url){
		alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Update Available");
		alertDialog.setMessage("Choose Update from Playstore");
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setPositiveButton("Update", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface arg0, int arg1) 
			{
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});

		alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface arg0, int arg1) 
			{
	
			}
		});
		 
		// Replacing alertDialog above does not affect order alerts, because they rebuild every
		// field on the builder.
		if(isActivityRunning){
			alertDialog.show();
		}
	}
	
    /**
     * Shows the accuracy extra in the GPS label and colours it by provider; the colour changes
     * only when the provider label differs from the last one.
     */
    class LocationUpdateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context arg0, final Intent intent) {
			if(intent!=null){
				
				// A missing extra defaults to 0 and is treated as network.
				int provider = intent.getIntExtra("provider", 0);
				String loc = "";
				
				// provider value 2 marks a GPS fix
				if(provider == 2){
					loc = "PROVIDER:GPS";
				}else{
					loc = "PROVIDER:NETWORK";
				}
				
				// The text update is posted to a Handler on the receiving thread rather than run
				// inline.
				new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						((TypeFacedTextView) findViewById(R.id.gpsStatus)).setText(getString(R.string.gps_status_label)+intent.getStringExtra("accuracy"));
					}
				});
				
				
				// For example, a GPS update followed by another GPS update recolours nothing; a
				// switch to network turns the label red.
				if(!loc.contentEquals(location_provider)){
					if(loc.contentEquals("PROVIDER:GPS"))
						((TypeFacedTextView) findViewById(R.id.gpsStatus)).setTextColor(Color.parseColor("#00b200"));
					else
						((TypeFacedTextView) findViewById(R.id.gpsStatus)).setTextColor(Color.RED);

						location_provider = loc;
				}
			}
		}
    	
    }
    
	/**
	 * Handles the TCPClientService broadcasts registered in onCreate and routes each action to a
	 * sound, a dialog or a connectivity display change.
	 */
	class ServiceListener extends BroadcastReceiver{

		@Override
		public void onReceive(Context ctx, Intent intent) {
			if(intent!=null){
				
				// The SETTINGS action beeps and shows the service's data text in a long toast.
				if (intent.getAction().contentEquals("com.dt.cabmandispatch.SERVICE.SETTINGS")){
					notifySound();
				    Toast.makeText(ctx, intent.getStringExtra("data"), Toast.LENGTH_LONG).show();					
				}
				else if (intent.getAction().contentEquals("com.dt.cabmandispatch.SERVICE.FLASH")) {
					// Flash and order dialogs open only while the activity is marked running;
					// otherwise the broadcast is dropped.
					if (isActivityRunning) showFlashMessage(intent.getStringExtra("command"));
				}
				else if (intent.getAction().contentEquals("com.dt.cabmandispatch.SERVICE.ORDERS")) {
					// The order itself comes from DispatchApp's temp job, not from the intent.
					if(isActivityRunning && DispatchApp.getTempJob()!= null){
			    		showOrderAlert(DispatchApp.getTempJob());
					}
				}
				else if(intent.getAction().contentEquals("com.dt.cabmandispatch.SERVICE.ALIVE.STATUS")){
					// A missing flag counts as not running and shows offline.
					boolean status = intent.getBooleanExtra("com.dt.cabmandispatch.isServiceRunning",false);
					DispatchApp.setServiceRunning(status);
					
					// Service stopped: offline label and a blinking error icon.
					if(!status){
						Log.d("Receiver", "Service Stopped");
						((TypeFacedTextView) findViewById(R.id.connectivityStatus)).setText(getString(R.string.offline_label));
						connStatusImg.setImageDrawable(ctx.getResources().getDrawable(R.drawable.error));
						fadeinfadeout(connStatusImg);
					}
					else{
						
						// With the service running, the display changes only when the broadcast
						// carries "onConnected"; otherwise the current state stays as it is.
						if(intent.getExtras().containsKey("onConnected"))
						{
							isConnected = intent.getBooleanExtra("onConnected", false);
							
							if(isConnected)
							{
								((TypeFacedTextView) findViewById(R.id.connectivityStatus)).setText(getString(R.string.online_label));
								// Stops the blinking before showing the connected icon.
								connStatusImg.clearAnimation();
								connStatusImg.setImageDrawable(ctx.getResources().getDrawable(R.drawable.save));
							}
							else
							{
								Log.d("Receiver", "Socket Closed");
								((TypeFacedTextView) findViewById(R.id.connectivityStatus)).setText(getString(R.string.offline_label));
								connStatusImg.setImageDrawable(ctx.getResources().getDrawable(R.drawable.error));
								fadeinfadeout(connStatusImg);
							}
						}
					}
				}
			}		
		}
		
	}

}
