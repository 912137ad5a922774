/*
 * Runs one trip on the driver's device, from the opening job screen through a running meter to a
 * completed order record. The job type passed in the intent picks the path. A dispatched job (case
 * 1) waits for the call and start buttons. Other types build a local Job and start timing at once.
 * Each status change goes into the local transaction table through DispatchApp.createCommand, and
 * the DispatchApp meter state and order id follow the trip. A one-minute Handler tick advances
 * duration and chauffeur waiting fares, location broadcasts add distance, and service broadcasts
 * raise offer or message dialogs on top of the trip.
 */
package com.dt.chauffeurman;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dt.chauffeurman.Models.Job;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * Is also the click listener for flash-message dialogs, so every flash button reaches onClick,
 * which reads the shared cmd and messageID fields.
 */
public class ExecutionActivity extends SherlockFragmentActivity implements
		DialogInterface.OnClickListener {

	/**
	 * For case 1 this is loaded from the database in getIntentExtras. For cases 2, 3, 5 and 6
	 * setupUIBasedOnJob creates it, so it stays null until onCreate ends.
	 */
	Job thisJob;
	Calendar cal;
	SimpleDateFormat sdf;
	Date orderStartTime;
	boolean isConnected = false;

	/**
	 * Filled by showFlashMessage and read later by onClick, so a newer flash message replaces the
	 * fields that an older open dialog will reply with.
	 */
	String messageID, cmd[];
	String location_provider = "";

	// ======================= UI Declaration =========================
	ImageView connStatusImg;
	Button okButton, startButton, stopButton, callButton;
	ImageButton navigateButton, detailsButton;

	TypeFacedTextView distanceTvld, durationTvld, startTime, orderStatus,
			passengerName, orderDetails, localOrderId, orderAmount, welcomeText,
			isDayorNight;
	ToggleButton wifiToggle;

	// =======================================================================================

	LatLng prevLoc, currentLoc;
	/**
	 * Both receivers are registered in onCreate and unregistered in onDestroy.
	 */
	BroadcastReceiver serviceListener = new ServiceListener();
	BroadcastReceiver locationReceiver = new LocationUpdateReceiver();
	Animation shrinkToMiddle;

	/**
	 * The default instance is only replaced for case 5, the only case whose duration tick reads
	 * it.
	 */
	ChauffeurSettings cSettings = new ChauffeurSettings();
	/**
	 * Kilometres, grown only by LocationUpdateReceiver while isTripStarted is true.
	 */
	double travelledDistance = 0.00;
	/**
	 * totalDuration counts whole minutes shown so far: DurationRunnable displays it, then
	 * increments it once per tick.
	 */
	int totalDuration = 0,nrmId,jobId;
	/**
	 * Blocks the back button and lets distance accumulate. It is set when timing starts (and by
	 * onCall for general orders) and cleared on stop or docket acceptance.
	 */
	boolean isTripStarted = false;
	/**
	 * One builder is shared by showOrderAlert and showFlashMessage, which is why each one resets
	 * the buttons it does not use.
	 */
	AlertDialog.Builder alertDialog;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_execution);

		initializUI();
		
		alertDialog = new AlertDialog.Builder(this);
		cal = Calendar.getInstance();
		sdf = new SimpleDateFormat("h:mmaa");
		// The remap must come before getIntentExtras and setupUIBasedOnJob, because both switch on
		// jobType.
		jobType = getIntent().getIntExtra("jobType", 0);
		if(jobType == 8)
			jobType = OrderType.GeneralOrder.getValue();
		
		// Runs after initializUI because case 1 writes into the orderDetails view.
		getIntentExtras();

		shrinkToMiddle = AnimationUtils.loadAnimation(this,
				R.anim.shrink_to_middle);

		// ServiceListener only acts on FLASH, ORDERS and ALIVE.STATUS. ERROR and LOGIN broadcasts
		// are received but fall through every branch.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dt.cabmandispatch.SERVICE.ALIVE.STATUS");
		filter.addAction("com.dt.cabmandispatch.SERVICE.ERROR");
		filter.addAction("com.dt.cabmandispatch.SERVICE.LOGIN");
		filter.addAction("com.dt.cabmandispatch.SERVICE.ORDERS");
		filter.addAction("com.dt.cabmandispatch.SERVICE.FLASH");
		registerReceiver(serviceListener, filter);
		registerReceiver(locationReceiver, new IntentFilter(
				"com.dt.cabmandispatch.LOCATION_UPDATE"));
		getSupportActionBar().hide();
		
		// Must follow getIntentExtras, since it reads thisJob, nrmId, cSettings and totalFare as
		// they were set there.
		setupUIBasedOnJob();
	}

	/**
	 * Pulls the inputs each job type needs. Case 1 loads the Job by its string jobId. Case 2
	 * parses nrmId from a string, while case 3 reads it as an int. Case 5 takes the app-wide
	 * chauffeur settings. Case 6 parses the fixed fare into totalFare.
	 */
	private void getIntentExtras() {
		switch (jobType) {
		case 1:
			thisJob = DispatchApp.getmDbhelper().getJob(GConvert.ToInt(getIntent().getStringExtra("jobId")));
			orderDetails.setText(thisJob.orderDetails.replace("~", "\n"));
			break;
		case 2:
			nrmId = GConvert.ToInt(getIntent().getStringExtra("nrmId"));
			break;
		case 3:
			nrmId = getIntent().getIntExtra("nrmId", 0);
			break;
		case 5:
			cSettings = DispatchApp.getChauffeur_settings();
			break;
		case 6:
			// Falls through into default, which only breaks, so no other step runs.
			totalFare = GConvert.ToFloat(getIntent().getStringExtra("fixedFare"));
		default:
			break;
		}
	}
	
	/**
	 * Only case 1 waits for the driver. It copies the basic amount into totalFare and marks the
	 * meter OnCall. Every other case builds a Job whose orderId is a prefix plus the DispatchApp
	 * order counter (or the bare nrmId), then calls startExecution at once.
	 */
	private void setupUIBasedOnJob()
	{
		switch (jobType) {
		case 1:
			if (thisJob.fareDiplayable == 0)
				orderAmount.setVisibility(View.INVISIBLE);
			totalFare = thisJob.basicAmount;
			changeOrderStatus(getString(R.string.oncall_label));
			localOrderId.setText(thisJob.localOrderId);
			DispatchApp.setMeterStatus(MeterStatus.OnCall);
			DispatchApp.setOrder_id(thisJob.orderId);
			DispatchApp.setOrder_type(""+thisJob.orderType);
			break;
		case 2:
		case 3:
			thisJob = new Job();
			if(jobType == OrderType.NRMFromDevice.getValue())
				thisJob.orderId = "NRM"+DispatchApp.getOrderCounter();
			else
				thisJob.orderId = ""+nrmId;
			startExecution();
			break;
		case 5:
			thisJob = new Job();
			if(jobType == OrderType.Chauffeur.getValue())
				thisJob.orderId = "CHF"+DispatchApp.getOrderCounter();
			// A chauffeur trip's fare starts at the initial waiting fare. DurationRunnable then
			// raises chauffeurAmt and keeps totalFare equal to it.
			chauffeurAmt = cSettings.getInitialWaitingFare();
			totalFare = chauffeurAmt;
			orderAmount.setText(""+chauffeurAmt);
			if(cSettings.isDay())
				isDayorNight.setText("Day");
			else
				isDayorNight.setText("Night");
			startExecution();
			break;
		case 6:
			thisJob = new Job();
			thisJob.orderId = "FIX"+DispatchApp.getOrderCounter();
			orderAmount.setText(String.valueOf(totalFare));
			if (jobType == OrderType.FixedOrder.getValue())
				startExecution();
			break;
		default:
			break;
		}
	}

	/**
	 * Navigates to the drop-off once the job is commenced or the guest is informed, and to the
	 * pick-up before that. If either coordinate parses to 0, for example a latDrop of "0", it
	 * shows "No Data" instead of launching.
	 */
	public void onNavigate(View v) {
		if (thisJob != null) {
			float lat, lon;
			if (thisJob.status == JobStatus.Commenced.getValue() || thisJob.status == JobStatus.InformedGuest.getValue()) {
				lat = GConvert.ToFloat(thisJob.latDrop);
				lon = GConvert.ToFloat(thisJob.lonDrop);
			} else {
				lat = GConvert.ToFloat(thisJob.latPickUp);
				lon = GConvert.ToFloat(thisJob.lonPickUp);
			}
			if (lat != 0 && lon != 0) {
				navigateMap(this, lat, lon);
			} else {
				DispatchApp.Toast(this, "No Data");
			}
		}
	}

	/**
	 * Builds a google.navigation URI such as q=1.5,103.8 from the two floats. Any failure to start
	 * it, including no app to handle the intent, is caught and reported with a toast.
	 */
	public void navigateMap(Context context, float dropOffLatitude,
			float dropOffLongitude) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("google.navigation:q=" + dropOffLatitude + ","
							+ dropOffLongitude));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			DispatchApp.Toast(this, "An Error Occurred");
		}
	}

	/**
	 * Marks the trip Hired, queues a Commenced status, records the start time and starts the
	 * minute timer. Afterwards only the stop button remains as the next action.
	 */
	private void startExecution() {
		callButton.setVisibility(View.INVISIBLE);
		stopButton.setVisibility(View.VISIBLE);
		changeOrderStatus(getString(R.string.hired_label));
		thisJob.orderType = jobType;
		sendOrderStatus("1142",thisJob,JobStatus.Commenced.getValue());
		welcomeText.setText(getString(R.string.executing_label));
		passengerName.setText(thisJob.orderId);
		// cal was created in onCreate and Calendar.getInstance fixes its time at creation, so this
		// is the moment the activity was created.
		orderStartTime = cal.getTime();
		
		DispatchApp.setOrder_id(thisJob.orderId);
		DispatchApp.setOrder_type(""+thisJob.orderType);
		DispatchApp.setMeterStatus(MeterStatus.Hired);
		startTime.setText(getString(R.string.start_time_label)
				+ sdf.format(orderStartTime));
		startUpdatingDuration();
		isTripStarted = true;
		setButtonVisibilty(startButton, View.INVISIBLE);
		setButtonVisibilty(stopButton, View.VISIBLE);
		localOrderId.setText(thisJob.orderId);
	}
	
	/**
	 * Clears the temp job, then queues a status command keyed by a fresh command id. The extra
	 * field carries nrmId only for NRMFromDevice jobs. For general orders it also writes the new
	 * status into thisJob and the local job table, which onNavigate later reads.
	 */
	private void sendOrderStatus(String mcmd,Job mJob, int status)
	{
		DispatchApp.setTempJob("");
		String id = "" + DispatchApp.getCommandID();
		if(mJob != null)
		{
			String deco="";
			if(jobType == OrderType.NRMFromDevice.getValue())
				deco = ""+nrmId;
			String cmd = DispatchApp.createCommand(new String[] { mcmd, id,
					mJob.orderId, "" + status,""+mJob.orderType, deco, DispatchApp.getDriver_username(),
					"" + DispatchApp.getLoginID(), "" + DispatchApp.getLatitude(),
					"" + DispatchApp.getLongitude(), "" + DispatchApp.getSpeed(),
					DispatchApp.getDateFormatted(), DispatchApp.getGPSSyncStatus(),""+totalFare, DispatchApp.getDeviceID() });
			DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id), cmd);
			if(jobType == OrderType.GeneralOrder.getValue())
			{
				mJob.status = status;
				DispatchApp.getmDbhelper().updateJobStatus(GConvert.ToInt(mJob.orderId), status);
			}
		}
	}

	public void onCall(View v) {
		// The order status here is reported as InformedGuest, after which the driver gets the
		// start button.
		sendOrderStatus("1142",thisJob,JobStatus.InformedGuest.getValue());
		changeOrderStatus("REACHED");
		if(jobType == OrderType.GeneralOrder.getValue())
			isTripStarted = true;
		setButtonVisibilty(callButton, View.INVISIBLE);
		setButtonVisibilty(startButton, View.VISIBLE);
	}

	/**
	 * Only case 1 starts here. The other types were started by setupUIBasedOnJob, so this is a
	 * no-op for them.
	 */
	public void onStart(View v) {
		switch (jobType) {
		case 1:
			sendOrderStatus("1142",thisJob,JobStatus.Commenced.getValue());
			changeOrderStatus(getString(R.string.hired_label));
			DispatchApp.setOrder_id(thisJob.orderId);
			DispatchApp.setOrder_type(""+thisJob.orderType);
			DispatchApp.setMeterStatus(MeterStatus.Hired);
			passengerName.setText(thisJob.passengerName);
			orderAmount.setText(""+thisJob.basicAmount);

			// Takes a fresh Calendar so the start time is the moment start is pressed, not when
			// the activity was created.
			Calendar cal = Calendar.getInstance();
			orderStartTime = cal.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("h:mmaa");
			startTime.setText(getString(R.string.start_time_label)
					+ sdf.format(orderStartTime));
			startUpdatingDuration();
			isTripStarted = true;
			setButtonVisibilty(startButton, View.INVISIBLE);
			setButtonVisibilty(stopButton, View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * Every branch does the same thing: stop the minute timer, clear isTripStarted and swap the
	 * stop button for OK.
	 */
	public void onStop(View v) {
		switch (jobType) {
		case 1:
			changeOrderStatus(getString(R.string.stopped_label));
			stopUpdatingDuration();
			setButtonVisibilty(stopButton, View.INVISIBLE);
			setButtonVisibilty(okButton, View.VISIBLE);
			isTripStarted = false;
			break;
		case 2:
		case 3:
			changeOrderStatus(getString(R.string.stopped_label));
			stopUpdatingDuration();
			isTripStarted = false;
			setButtonVisibilty(stopButton, View.INVISIBLE);
			setButtonVisibilty(okButton, View.VISIBLE);
			break;
		case 5:
		case 6:
			changeOrderStatus(getString(R.string.stopped_label));
			stopUpdatingDuration();
			isTripStarted = false;
			setButtonVisibilty(stopButton, View.INVISIBLE);
			setButtonVisibilty(okButton, View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	public void onOK(View v) {
		// Runs on every call, including calls made again through onBackPressed.
		DispatchApp.setTripCount();
		switch (jobType) {
		case 1:
			// customer signature is only collected in one app variant
			if(BuildConfig.APPLICATION_ID.contentEquals("com.dt.chauffeurmanpartner"))
				getSignatureFromCustomer();
			else
				showDocketDialogue();
			break;
		case 2:
		case 3:
			// NRM trips complete with an empty docket and close at once. A revoke is applied only
			// to jobs that came from the application.
			processOrderCommand("");
			if(jobType == OrderType.NRMFromApplication.getValue())
				DispatchApp.getmDbhelper().revokeJob(nrmId);
			finish();
			break;
		case 5:
		case 6:
			showDocketDialogue();
			break;
		default:
			break;
		}
	}
	
	private void getSignatureFromCustomer() {
		Intent intent = new Intent(this, SignatureActivity.class);
		intent.putExtra("OrderId", thisJob.orderId);
		intent.putExtra("OrderDetails", thisJob.orderDetails != null ? thisJob.orderDetails.replace("~", "\n") : "");
		intent.putExtra("IsSupervisorApproval", false);
		// Request code 222 must match the check in onActivityResult.
		startActivityForResult(intent, 222);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled signature does nothing. The OK button stays visible, so back or OK leads
		// through onOK again.
		if (requestCode == 222 && resultCode == RESULT_OK) {
			showDocketDialogue();
		}
	}
	
	/**
	 * Asks for a docket number before completion. Cancel re-opens the dialog, so the docket cannot
	 * be skipped.
	 */
	private void showDocketDialogue()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogueView = getLayoutInflater().inflate(R.layout.docket_dialog, null);
		final EditText docketText = (EditText) dialogueView.findViewById(R.id.docketno);
		builder.setView(dialogueView);
		builder.setTitle(getString(R.string.order_docket_label));
		builder.setIcon(R.drawable.ic_launcher);
		builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
			}
		});
		builder.setNegativeButton(getString(R.string.cancel_label),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DispatchApp.Toast(ExecutionActivity.this, getString(R.string.enter_docket_label));
				showDocketDialogue();
			}
		});
		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// getButton only returns the button after show(). Replacing its listener stops the dialog
		// from closing by itself, so an invalid entry keeps it open.
		Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		theButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			 						
			// Accepts values from 1 to 999999, so "123" passes while "0" and "1000000" shake the
			// field.
			if (GConvert.ToInt(docketText.getText().toString()) > 0 && GConvert.ToInt(docketText.getText().toString()) <= 999999) {
				processOrderCommand(docketText.getText().toString());
				alertDialog.dismiss();
				isTripStarted = false;
				finish();
			} else {
				shakeEditText(docketText);
				DispatchApp.Toast(ExecutionActivity.this, "Enter Valid 5 digit Docket Number!");
			}
		  }
		 });
	}
	
	/**
	 * Queues the completion command. It carries the start time in GMT, the distance in km,
	 * duration minutes, totalFare, the docket and jobType. It then adds the trip's fare to the
	 * driver's running total and sets the meter back to ForHire. General orders credit basicAmount
	 * rather than totalFare and are revoked from the job table.
	 */
	private void processOrderCommand(String docketText) {
		String id = "" + DispatchApp.getCommandID();
		String cmd = DispatchApp.createCommand(new String[] { "0045", id, "0",
				thisJob.orderId, DispatchApp.getDriver_username(),
				getDateFormatted(orderStartTime), "" + travelledDistance,
				"" + totalDuration, "", "", "",
				"", ""+totalFare,"", "", docketText, "" + DispatchApp.getLoginID(),
				"" + DispatchApp.getLatitude(), "" + DispatchApp.getLongitude(),
				"" + DispatchApp.getSpeed(), DispatchApp.getDateFormatted(),
				DispatchApp.getGPSSyncStatus(), ""+jobType, DispatchApp.getDeviceID() });
		if(jobType == OrderType.GeneralOrder.getValue())
			DispatchApp.setTotalDriverFare(thisJob.basicAmount+DispatchApp.getTotalDriverFare());
		else
			DispatchApp.setTotalDriverFare(totalFare+DispatchApp.getTotalDriverFare());
		DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id), cmd);
		DispatchApp.setOrder_id("");
		DispatchApp.setOrder_type("");
		DispatchApp.setMeterStatus(MeterStatus.ForHire);
		if(jobType == OrderType.GeneralOrder.getValue())
			DispatchApp.getmDbhelper().revokeJob(GConvert.ToInt(thisJob.orderId));
	}

	private void shakeEditText(EditText et) {
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		et.startAnimation(shake);
	}

	/**
	 * The back button cannot leave a running trip. After stop it routes to onOK, so completion
	 * cannot be bypassed. It only finishes plainly before any trip has started.
	 */
	@Override
	public void onBackPressed() {
		if (isTripStarted)
			DispatchApp.Toast(this, getString(R.string.sorry_trip_label));
		else if (okButton.getVisibility() == View.VISIBLE)
			onOK(okButton);
		else {
			finish();
			stopUpdatingDuration();
		}
	}

	/**
	 * Only case 1 carries order details. Every other type shows "No data".
	 */
	public void onDetails(View v) {
		String msg = "No data";
		switch (jobType) {
		case 1:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.app_name));
			alertDialog.setMessage(thisJob.orderDetails.replace("~", "\n"));
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.setPositiveButton(getString(R.string.ok_label), null);
			alertDialog.show();
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			DispatchApp.Toast(this, msg);
			break;
		}
	}

	/**
	 * Shrinks the label, then on the animation's end swaps in the text and grows it back. The
	 * listener on the shared animation is replaced on each call, so if calls overlap only the last
	 * status is shown.
	 */
	public void changeOrderStatus(final String status) {
		shrinkToMiddle.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				orderStatus.setText(status);
				orderStatus.setVisibility(View.VISIBLE);
				orderStatus.startAnimation(AnimationUtils.loadAnimation(
						ExecutionActivity.this, R.anim.grow_from_middle));
			}
		});
		orderStatus.setVisibility(View.INVISIBLE);
		orderStatus.startAnimation(shrinkToMiddle);
	}

	/**
	 * Only VISIBLE and INVISIBLE are handled. Any other value, such as GONE, leaves the button
	 * unchanged.
	 */
	public void setButtonVisibilty(Button btn, int vStatus) {
		switch (vStatus) {
		case View.VISIBLE:
			btn.setVisibility(View.VISIBLE);
			btn.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.slide_in_left));
			break;
		case View.INVISIBLE:
			btn.setVisibility(View.INVISIBLE);
			btn.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.slide_out_right));
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DispatchApp.buildAlertMessageNoGpsIfRequired(this);
		DispatchApp.checkAutoDateTimeEnabled(this);
	}

	/**
	 * Removing the pending tick stops DurationRunnable from writing to views after destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(locationReceiver);
		unregisterReceiver(serviceListener);
		handler.removeCallbacks(DurationRunnable);
	}

	private int jobType;
	private float totalFare = 0;
	/**
	 * Created while the activity object is built on the main thread, so posted ticks run on the UI
	 * thread.
	 */
	Handler handler = new Handler();
	/**
	 * Each tick shows the current minute and then increments it, so the first display is 0. For
	 * chauffeur jobs, waiting times in seconds are divided by 60 to compare with minutes. With an
	 * initial time of 600 and an incrementing time of 300, the fare rises at the ticks for minutes
	 * 10, 15, 20 and so on. The counter is 1 after minute 10, reaches 5 at minute 15, adds the
	 * fare, resets to 0, then increments to 1.
	 */
	Runnable DurationRunnable = new Runnable() {
		@Override
		public void run() {
				if(jobType == OrderType.Chauffeur.getValue())
				{
					if (!isInitialWaitingTimeLapsed) { 
						if (totalDuration == (cSettings.getInitialWaitingTime() / 60)) { // set time InitialWaitingTime to get charged
							// The increment added when the initial waiting time lapses is the
							// incrementing waiting fare.
							chauffeurAmt = chauffeurAmt + cSettings.getIncrementingWaitingFare();
							orderAmount.setText("" + chauffeurAmt);
							isInitialWaitingTimeLapsed = true;
						}
					} else {
						if (chauffeurIncrementCounter == (cSettings.getIncrementingWaitingTime() / 60)) {  // set time IncrementingWaitingTime to get charged
							chauffeurAmt = chauffeurAmt + cSettings.getIncrementingWaitingFare();
							orderAmount.setText("" + chauffeurAmt);
							chauffeurIncrementCounter = 0;
						}
					}

					// Keeps totalFare equal to the chauffeur amount, so status and completion
					// commands send the current value.
					totalFare = chauffeurAmt;

					if (isInitialWaitingTimeLapsed) {
						chauffeurIncrementCounter++;
					}
				}
				
				durationTvld.setText(getString(R.string.duration_label) + (totalDuration++));
				// Reposts itself every 60000 ms until stopUpdatingDuration or onDestroy removes
				// the pending post.
				handler.postDelayed(DurationRunnable, 60000);
		}
	};

	private void startUpdatingDuration() {
		// The first tick runs synchronously. Each call starts its own repost chain, and one
		// removeCallbacks clears every pending post of this runnable.
		DurationRunnable.run();
	}

	private void stopUpdatingDuration() {
		handler.removeCallbacks(DurationRunnable);
	}

	// ================================================USER Interface Initialization
	// ===================================================================
	private void initializUI() {

		passengerName = (TypeFacedTextView) findViewById(R.id.passengerName);
		orderDetails = (TypeFacedTextView) findViewById(R.id.orderDetails);
		detailsButton = (ImageButton) findViewById(R.id.orderdetails);
		navigateButton = (ImageButton) findViewById(R.id.navigate);
		wifiToggle = (ToggleButton) findViewById(R.id.wifiToggle);
		callButton = (Button) findViewById(R.id.call);
		startButton = (Button) findViewById(R.id.start);
		orderStatus = (TypeFacedTextView) findViewById(R.id.orderStatus);
		orderAmount = (TypeFacedTextView) findViewById(R.id.amt);
		stopButton = (Button) findViewById(R.id.stop);
		okButton = (Button) findViewById(R.id.ok);
		distanceTvld = (TypeFacedTextView) findViewById(R.id.distanceTvld);
		durationTvld = (TypeFacedTextView) findViewById(R.id.durationTvld);
		startTime = (TypeFacedTextView) findViewById(R.id.startTime);
		localOrderId = (TypeFacedTextView) findViewById(R.id.execId);
		connStatusImg = (ImageView) findViewById(R.id.connImg);
		welcomeText = (TypeFacedTextView) findViewById(R.id.welcometext);
		isDayorNight = (TypeFacedTextView) findViewById(R.id.dayNight);
		// The listener is attached before the toggle is hidden, so it still fires whenever the
		// checked state changes.
		wifiToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					toggleAndPass();
				} else
					switchOffWifi();

			}
		});
		wifiToggle.setVisibility(View.GONE);
	}

	// ===================================================Wifi
	// Hotspot=============================================================
	private void switchOffWifi() {				
		// Disables Wi-Fi, then finds the hidden setWifiApEnabled method by reflection and calls it
		// with a null config and false. Every failure is only printed.
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		if(wifi.isWifiEnabled())
			wifi.setWifiEnabled(false);
		Method[] wmMethods = wifi.getClass().getDeclaredMethods();
		for (Method method : wmMethods) {
			if (method.getName().equals("setWifiApEnabled")) {
				try {
					method.invoke(wifi, null, false);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Disables Wi-Fi, requests mobile data, then starts a hotspot through the hidden
	 * setWifiApEnabled method. The config uses WPA-PSK with CCMP and TKIP ciphers. The key is the
	 * fixed prefix plus a five-digit number, and the toggle's on-text shows the SSID and that key.
	 */
	private void toggleAndPass() {
		String SSID = "ChauffeurMan-WiFi";
		String pass = "cab";
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		if(wifi.isWifiEnabled())
			wifi.setWifiEnabled(false);
		Method[] wmMethods = wifi.getClass().getDeclaredMethods();
		for (Method method : wmMethods) {
			if (method.getName().equals("setWifiApEnabled")) {
				try {
					setMobileDataEnabled(this, true);
					WifiConfiguration netConfig = new WifiConfiguration();

					netConfig.SSID = SSID;

					netConfig.allowedAuthAlgorithms
							.set(WifiConfiguration.AuthAlgorithm.OPEN);
					netConfig.allowedProtocols
							.set(WifiConfiguration.Protocol.RSN);
					netConfig.allowedProtocols
							.set(WifiConfiguration.Protocol.WPA);
					netConfig.allowedKeyManagement
							.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					netConfig.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.CCMP);
					netConfig.allowedPairwiseCiphers
							.set(WifiConfiguration.PairwiseCipher.TKIP);
					netConfig.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.CCMP);
					netConfig.allowedGroupCiphers
							.set(WifiConfiguration.GroupCipher.TKIP);

					String password = pass + randInt(10000, 99999);
					netConfig.preSharedKey = password;
					method.invoke(wifi, netConfig, true);
					wifiToggle.setTextOn(SSID + "\nPass:" + password);

				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void setMobileDataEnabled(Context context, boolean enabled) {
		try {
			// Reads the private mService field of ConnectivityManager and calls its
			// setMobileDataEnabled(boolean) by reflection. If either member is absent, the
			// exception is printed and nothing changes.
			final ConnectivityManager conman = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			final Class conmanClass = Class.forName(conman.getClass().getName());
			final Field connectivityManagerField = conmanClass
					.getDeclaredField("mService");
			connectivityManagerField.setAccessible(true);
			final Object connectivityManager = connectivityManagerField
					.get(conman);
			final Class connectivityManagerClass = Class
					.forName(connectivityManager.getClass().getName());
			final Method setMobileDataEnabledMethod = connectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			setMobileDataEnabledMethod.invoke(connectivityManager, enabled);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For the hotspot call, min 10000 and max 99999 give nextInt(90000), whose 0 to 89999 shifts
	 * to 10000 to 99999.
	 */
	public static int randInt(int min, int max) {

		// used for the hotspot password, so a secure generator is used
		Random rand = new SecureRandom();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		int randomNum = rand.nextInt((max - min) + 1) + min;

		return randomNum;
	}

	/**
	 * method to calculate distance
	 * 
	 * @param fLat
	 *            first latitude point
	 * @param fLong
	 *            first longitude point
	 * @param sLat
	 *            second latitude point
	 * @param sLong
	 *            second longitude point
	 * @return distance in kilometers
	 */
	public static double distanceKm(double fLat, double fLong, double sLat,
			double sLong) {
		// Uses the spherical law of cosines. Two points one degree of latitude apart on the same
		// meridian reduce to acos(cos 1°) = 0.017453 rad, times 6371 gives about 111.19 km.
		int EARTH_RADIUS_KM = 6371;
		double lat1 = Math.toRadians(fLat);
		double lat2 = Math.toRadians(sLat);
		double lon1 = fLong;
		double lon2 = sLong;
		double dLon = Math.toRadians(lon2 - lon1);

		// rounding can push the cosine slightly above 1 for identical points
		return Math.acos(Math.min(1.0, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1)
				* Math.cos(lat2) * Math.cos(dLon)))
				* EARTH_RADIUS_KM;
	}

	/**
	 * Adds straight-line distance between location fixes while a trip runs, and keeps the GPS
	 * status label and its colour current.
	 */
	class LocationUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, final Intent intent) {
			if (intent != null) {

				String loc = "";
				currentLoc = new LatLng(intent.getDoubleExtra("corelat",
						0.0), intent
						.getDoubleExtra("corelon", 0.0));
				// When the provider extra is missing it defaults to 1, so only fixes from other
				// providers move the distance anchor prevLoc.
				if (intent.getIntExtra("provider", 1) != 1) {
					if (prevLoc != null) {	
						double distKM = distanceKm(prevLoc.latitude,
								prevLoc.longitude, currentLoc.latitude,
								currentLoc.longitude);
						double deltaMeters = distKM * 1000;
						// Moves under 500 m leave the anchor in place, so small steps count once
						// their net distance from it reaches 500 m. If A is the anchor, a fix 300
						// m away adds nothing, and a later fix 600 m from A adds 0.6 km and
						// becomes the anchor.
						if (deltaMeters >= 500.0 && isTripStarted) {
							travelledDistance += distKM;
							handler.post(new Runnable() {
								@Override
								public void run() {
									distanceTvld.setText("Distance (KM): "+new DecimalFormat("##.##").format(travelledDistance));
								}
							});
							prevLoc = currentLoc;
						} else if (!isTripStarted)
							prevLoc = currentLoc;
					} else {
						prevLoc = currentLoc;
					}
				}
				if (intent.getIntExtra("provider", 0) == 2)
					loc = "PROVIDER:GPS";
				else if (intent.getIntExtra("provider", 0) == 1)
					loc = "PROVIDER:NETWORK";

				new Handler().post(new Runnable() {
					@Override
					public void run() {
						TypeFacedTextView gpsStatus = (TypeFacedTextView) findViewById(R.id.gpsStatus);
						gpsStatus.setText(getString(R.string.gps_status_label)
								+ intent.getStringExtra("accuracy"));
					}
				});

				// The colour is only set when the provider label changes: green for GPS, red for
				// anything else, including an empty label.
				if (!loc.contentEquals(location_provider)) {
					if (loc.contentEquals("PROVIDER:GPS")) {
						TypeFacedTextView gpsStatus = (TypeFacedTextView) findViewById(R.id.gpsStatus);
						gpsStatus.setTextColor(Color.parseColor("#00b200"));
					} else {
						TypeFacedTextView gpsStatus = (TypeFacedTextView) findViewById(R.id.gpsStatus);
						gpsStatus.setTextColor(Color.RED);
					}
					location_provider = loc;
				}

			}
		}
	}

	/**
	 * Chauffeur fare state, read and updated only by DurationRunnable.
	 */
	int chauffeurIncrementCounter = 0;
	float chauffeurAmt = 0.00f;
	boolean isInitialWaitingTimeLapsed = false;

	/**
	 * Shows a new order offer on top of the trip. Accept queues OrderReceived, stores the job,
	 * then queues Pending and stores that status. Reject queues Rejected. The dialog cannot be
	 * cancelled by the user. If it is still open after mJob.duration seconds (30 gives 30000 ms),
	 * it queues timeOut and closes itself.
	 */
	public void showOrderAlert(final String cmd) {
		notifySound();
		final Job mJob = new Job(cmd);
		alertDialog.setTitle(getString(R.string.new_order_label));
		alertDialog.setMessage(mJob.orderDetails.replace("~", "\n"));
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setPositiveButton(getString(R.string.accept_label),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						sendOrderStatus(mJob, JobStatus.OrderReceived.getValue());
						DispatchApp.getmDbhelper().insertJob(GConvert.ToInt(mJob.orderId), cmd);
						sendOrderStatus(mJob, JobStatus.Pending.getValue());
						DispatchApp.getmDbhelper().updateJobStatus(GConvert.ToInt(mJob.orderId),JobStatus.Pending.getValue());
					}
				});
		alertDialog.setNegativeButton(getString(R.string.reject_label),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						sendOrderStatus( mJob, JobStatus.Rejected.getValue());
					}
				});
		// The builder is shared with showFlashMessage, which may have set a neutral button
		// earlier.
		alertDialog.setNeutralButton(null, null);
		final AlertDialog mAlert = alertDialog.create();
		mAlert.setCancelable(false);
		mAlert.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mAlert.isShowing()) {
					sendOrderStatus(mJob, JobStatus.timeOut.getValue());
					mAlert.cancel();
				}
			}
		}, mJob.duration*1000);

	}
	
	/**
	 * Splits a pipe-delimited message. Index 2 is the reply id, 3 the title, 4 the body, 5 to 7
	 * the button labels (an empty label means no button) and 9 the auto-close seconds. The command
	 * needs at least ten fields. With "15" at index 9 the dialog closes after 15000 ms, and "0"
	 * leaves it open until a button is pressed.
	 */
	public void showFlashMessage(String command)
	{
		notifySound();
		cmd = Parsing.split(command, '|');
		messageID = cmd[2];
		alertDialog.setTitle(cmd[3]);
		alertDialog.setMessage(cmd[4]);
		alertDialog.setIcon(R.drawable.ic_launcher);
		if (!cmd[5].isEmpty())
			alertDialog.setPositiveButton(cmd[5], this);
		else
			alertDialog.setPositiveButton(null, null);
		if (!cmd[6].isEmpty())
			alertDialog.setNegativeButton(cmd[6], this);
		else
			alertDialog.setNegativeButton(null, null);
		if (!cmd[7].isEmpty())
			alertDialog.setNeutralButton(cmd[7], this);
		else
			alertDialog.setNeutralButton(null, null);
		final AlertDialog mAlert = alertDialog.create();
		mAlert.setCancelable(false);
		mAlert.show();
		if (!cmd[9].contentEquals("0")) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mAlert.isShowing()) {
						mAlert.cancel();
					}
				}
			}, GConvert.ToInt64(cmd[9]) * 1000L);
		}
		
	}

	/**
	 * The dialog button constants are -1, -2 and -3 for positive, negative and neutral, so abs
	 * maps them to the labels at cmd[5], cmd[6] and cmd[7]. The pressed label goes back as a 0033
	 * reply with the stored messageID.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		String messageToReply = "";
		switch (Math.abs(which)) {
		case 1:
			messageToReply = cmd[5];
			break;
		case 2:
			messageToReply = cmd[6];
			break;
		case 3:
			messageToReply = cmd[7];
			break;
		}
		String id = "" + DispatchApp.getCommandID();
		// This local cmd takes effect from here on, so the earlier reads still use the field.
		String cmd = DispatchApp.createCommand(new String[] {
				"0033", id, messageID, messageToReply,
				"" + DispatchApp.getLoginID(), "" + DispatchApp.getLatitude(),
				"" + DispatchApp.getLongitude(), "" + DispatchApp.getSpeed(),
				DispatchApp.getDateFormatted(), DispatchApp.getGPSSyncStatus(), DispatchApp.getDeviceID() });
		DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id), cmd);	
	}
	
	/**
	 * Queues a status for an incoming offer with an empty extra field and a fare of "0". It never
	 * updates the job table, so callers do that themselves.
	 */
	private void sendOrderStatus(Job mJob, int status) {
		DispatchApp.setTempJob("");
		String id = "" + DispatchApp.getCommandID();
		String cmd = DispatchApp.createCommand(new String[] {
				"1142", id, mJob.orderId, "" + status,
				"" + mJob.orderType, "", DispatchApp.getDriver_username(),
				"" + DispatchApp.getLoginID(), "" + DispatchApp.getLatitude(),
				"" + DispatchApp.getLongitude(), "" + DispatchApp.getSpeed(),
				DispatchApp.getDateFormatted(), DispatchApp.getGPSSyncStatus(),"0", DispatchApp.getDeviceID() });
		DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id), cmd);
	}
	

	
	// ===============================
	class ServiceListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (intent != null) {
				if (intent.getAction().contentEquals(
						"com.dt.cabmandispatch.SERVICE.FLASH")) {
					showFlashMessage(intent.getStringExtra("command"));
				} else if (intent.getAction().contentEquals(
						"com.dt.cabmandispatch.SERVICE.ORDERS")) {
					if	(DispatchApp.getTempJob() != null)
						showOrderAlert(DispatchApp.getTempJob());
				} else if (intent.getAction().contentEquals(
						"com.dt.cabmandispatch.SERVICE.ALIVE.STATUS")) {
					boolean status = intent.getBooleanExtra(
							"com.dt.cabmandispatch.isServiceRunning", false);
					DispatchApp.setServiceRunning(status);
					if (!status) {
						TypeFacedTextView cs = (TypeFacedTextView) findViewById(R.id.connectivityStatus);
						cs.setText(getString(R.string.offline_label));
						connStatusImg.setImageDrawable(ctx.getResources()
								.getDrawable(R.drawable.error));
					} else {
						// Reaching this branch means the status extra was true, so getExtras is
						// non-null. The connection flag changes only when onConnected is present.
						if (intent.getExtras().containsKey("onConnected")) {
							isConnected = intent.getBooleanExtra("onConnected",
									false);
							if (isConnected) {
								// show hide online offline
								TypeFacedTextView cs = (TypeFacedTextView) findViewById(R.id.connectivityStatus);
								cs.setText(getString(R.string.online_label));
		
								connStatusImg.clearAnimation();
								connStatusImg.setImageDrawable(ctx.getResources()
										.getDrawable(R.drawable.save));
								
							} else {
								// show hide online offline
								
								TypeFacedTextView cs = (TypeFacedTextView) findViewById(R.id.connectivityStatus);
								cs.setText(getString(R.string.offline_label));
								
								connStatusImg.setImageDrawable(ctx.getResources()
										.getDrawable(R.drawable.error));
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Wakes the screen, plays the beep and releases the player when it completes. The wake lock is
	 * released right after playback starts. ON_AFTER_RELEASE resets the activity timer on release,
	 * so the screen stays on a little longer.
	 */
	public void notifySound() {
		PowerManager.WakeLock wl = null;
		try {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyLock");
			wl.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.beep);
		mediaPlayer.setVolume(1.0f, 1.0f);
		mediaPlayer.setOnCompletionListener(MediaPlayer::release);
		mediaPlayer.start();
		if (wl != null) {
			try {
				wl.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appends the text to log.txt in a ChauffeurMan folder of public external storage, creating
	 * the folder and file if needed. No newline is added, so callers supply their own separators.
	 */
	public void generateNoteOnSD(String sBody) {
		try {
			File root = Environment.getExternalStoragePublicDirectory("ChauffeurMan");
			if (!root.exists()) {
				root.mkdirs();
			}
			File logFile = new File(root, "log.txt");
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			FileWriter writer = new FileWriter(logFile, true);				
			writer.append(sBody);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Formats as twelve digits in GMT: day, month, two-digit year, hour, minute, second.
	 * processOrderCommand uses this for the trip start time.
	 */
	public static String getDateFormatted(Date date) {

		String DATE_FORMAT_NOW = "ddMMyyHHmmss";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(date);

	}
}
