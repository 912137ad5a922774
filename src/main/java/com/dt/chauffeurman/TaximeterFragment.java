/*
 * Runs a taximeter screen whose single button toggles between starting and stopping a metered
 * trip. START creates a local job, starts the TMClient thread, queues a Commenced status command
 * and then waits. A TaximeterStatus event posted on the EventBus either starts the Taximeter
 * thread and switches the button to STOP, or stops TMClient and shows a failure toast. While the
 * meter runs, TaximeterData events replace the displayed text. STOP ends the meter, stops both
 * threads and queues a fare command built from the returned fare; both commands are stored through
 * insertTran under a fresh command id.
 */
package com.dt.chauffeurman;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dt.chauffeurman.Models.Job;
import com.dt.chauffeurman.Models.TaxiMeterFare;
import com.dt.chauffeurman.Models.TaxiParameterSetting;
import com.dt.chauffeurman.utils.BaseThread;
import com.dt.chauffeurman.utils.MessageEvent;
import com.dt.chauffeurman.utils.MessageType;
import com.dt.chauffeurman.utils.TMClient;
import com.dt.chauffeurman.utils.Taximeter;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TaximeterFragment extends SherlockFragment {
	
	TypeFacedTextView taximeterData;
	Button taximeterBtn;
	
	/**
	 * True only between a successful status event and the next STOP click; it decides which branch
	 * the button runs.
	 */
	boolean isTaximeterStarted = false;
	/**
	 * Set on START so that a TaximeterStatus event is acted on only when this fragment asked for
	 * one; it is cleared once the meter has started.
	 */
	boolean isWaitingForTaximeterStatus = false;
	
	Job thisJob;
	/**
	 * Sent as the TRTF field of the status command; it is reset to 0 on each START, which the
	 * string concatenation renders as "0.0".
	 */
	private float trtf = 0;
	private int jobType = 0;
    /**
     * Used as the Deco field only when the job type equals the NRMFromDevice value.
     */
    private int nrmId = 0;

	/**
	 * Twelve digits: day, month, two-digit year, hour (00-23), minute, second, always in GMT.
	 */
	public static String getDateFormatted(Date date) {
		final String dateFormat = "ddMMyyHHmmss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		// Fixing the zone to GMT makes the string independent of the device's zone; a new
		// formatter is built on each call because SimpleDateFormat instances are not thread-safe.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		return sdf.format(date);
	}

	public TaximeterFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().setTitle("TaxiMeter");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.taximeter_fragment, container,
				false);
		
		taximeterData = (TypeFacedTextView) v.findViewById(R.id.taxiMeterData);
		taximeterBtn = (Button) v.findViewById(R.id.taximeterBtn);
		taximeterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isTaximeterStarted) {
					thisJob = new Job();
					jobType = OrderType.TaxiMeter.getValue();
					trtf = 0;
					// The order id is "TXM" followed by the app's order counter. STOP reuses this
					// same job object for the fare command, so STOP relies on this assignment
					// having run.
					thisJob.orderId = "TXM" + DispatchApp.getOrderCounter();
					thisJob.orderType = OrderType.TaxiMeter.getValue();
					DispatchApp.showProgressDialog(getActivity(), 1);
					TMClient.getInstance().initialize(getActivity());
					TMClient.getInstance().start();
					
					// Set before the status command is queued, because the start outcome arrives
					// later as an event handled in onEventMainThread.
					isWaitingForTaximeterStatus = true;
					// Job order status: Commenced
					sendOrderStatus("1142", thisJob,
							JobStatus.Commenced.getValue());
					
				} else {
					
					DispatchApp.showProgressDialog(getActivity(), 1);
					TaxiMeterFare taxiMeterFare = null;
					try {
						// If ending the meter throws, the fare stays null: the threads are still
						// stopped and the button reset, but no fare command is stored.
						taxiMeterFare = Taximeter.getInstance().endTaximeter();
					} catch (Exception e) {
						
						e.printStackTrace();
					}
					// Both threads are stopped on STOP whether or not a fare was obtained.
					interruptTaximeterThread(Taximeter.getInstance());
					interruptTaximeterThread(TMClient.getInstance());
					
					isTaximeterStarted = false;
					taximeterBtn.setText("START");
					if(taxiMeterFare != null)
						processOrderCommand("", taxiMeterFare);
					DispatchApp.showProgressDialog(getActivity(), 0);
				}
			}
		});
		return v;
	}
	
	/**
	 * Builds a fifteen-field status command and stores it with its command id through insertTran.
	 * For general orders only, it also updates the stored job status, keyed by the order id
	 * converted to an int. A null job stores nothing.
	 */
	private void sendOrderStatus(String mcmd, Job mJob, int status) {
		DispatchApp.setTempJob("");
		String id = "" + DispatchApp.getCommandID();
		String deco = "";
		if (mJob != null) {
			if (jobType == OrderType.NRMFromDevice.getValue())
				deco = "" + nrmId;
			// Command, CommandId, OrderId, Status, OrderType, Deco,
			// Driver Username, LoginId, Latitude, Longitude,
			// Speed, DateTime, GPSStatus, TRTF, DeviceId
			String cmd = DispatchApp.createCommand(new String[] { mcmd, id,
					mJob.orderId, "" + status, "" + mJob.orderType, deco,
					DispatchApp.getDriver_username(),
					"" + DispatchApp.getLoginID(),
					"" + DispatchApp.getLatitude(),
					"" + DispatchApp.getLongitude(),
					"" + DispatchApp.getSpeed(),
					DispatchApp.getDateFormatted(),
					DispatchApp.getGPSSyncStatus(), "" + trtf, DispatchApp.getDeviceID() });

			DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id), cmd);
			if (jobType == OrderType.GeneralOrder.getValue())
				DispatchApp.getmDbhelper().updateJobStatus(
						GConvert.ToInt(mJob.orderId), status);
		}
		
	}
	
	/**
	 * Builds the "0045" fare command for thisJob and stores it the same way as the status command;
	 * thisJob must already have been set by START. The start time is read as epoch milliseconds by
	 * new Date and formatted in GMT by getDateFormatted.
	 */
	private void processOrderCommand(String docketText, TaxiMeterFare taxiMeterFare) {
		String id = "" + DispatchApp.getCommandID();
		// Command, CommandId, "0", OrderId, Driver Username, StartTime,
		// Distance(km), Duration, four empty fields, TotalAmount, two empty fields,
		// DocketInfo, LoginId, Latitude, Longitude, Speed, DateTime, GpsStat, JobType, DeviceId
		String cmd = DispatchApp
				.createCommand(new String[] {
						"0045",
						id,
						"0",
						thisJob.orderId,
						DispatchApp.getDriver_username(),	
						getDateFormatted(new Date(taxiMeterFare.startTime)),
						""+taxiMeterFare.getDistanceTravelledInKm(), ""+taxiMeterFare.getDuration(),
						"", "", "", "",
						"" + taxiMeterFare.totalAmount, "", "", docketText, "" + DispatchApp.getLoginID(),
						"" + DispatchApp.getLatitude(),
						"" + DispatchApp.getLongitude(),
						"" + DispatchApp.getSpeed(),
						DispatchApp.getDateFormatted(),
						DispatchApp.getGPSSyncStatus(), "" + jobType,
						DispatchApp.getDeviceID() });

		DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id), cmd);
		
	}
	
	/**
	 * With no thread mode given, EventBus by default delivers on the posting thread, so each
	 * branch hops to the UI thread before touching views.
	 */
	@Subscribe
	public void onEventMainThread(final MessageEvent messageEvent) {		  
		if (messageEvent.messageType == MessageType.TaximeterData){
			((DashBoardActivity)getActivity()).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					taximeterData.setText(messageEvent.stringValue);
					
				}
			});	
		}
		else if (messageEvent.messageType == MessageType.TaximeterStatus) {
			((DashBoardActivity) getActivity()).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Status events that arrive when no start is pending are ignored, so a stray
					// or repeated event cannot restart the meter.
					if (isWaitingForTaximeterStatus) {
						DispatchApp.showProgressDialog(getActivity(), 0);
						if (messageEvent.boolValue) {
							Taximeter.getInstance().initializeTaximeter();
							Taximeter.getInstance().start();
							isTaximeterStarted = true;
							isWaitingForTaximeterStatus = false;
							taximeterBtn.setText("STOP");
						}

						else {
							// On a failed start only TMClient is stopped, since the Taximeter
							// thread was never started.
							interruptTaximeterThread(TMClient.getInstance());
							DispatchApp.Toast(getActivity(),
									"Taximeter Start Failed!");
						}

					}
				}
			});
		}
	}
	
    /**
     * Stops a thread in four steps: stopClient, interrupt, an unbounded join, then invalidate.
     * join(0) waits with no time limit, so the caller blocks until the thread exits; an interrupt
     * during the wait is swallowed and invalidate still runs. A null thread does nothing.
     */
    private void interruptTaximeterThread(BaseThread thread){
	  
	    if(thread!=null){
	      
			thread.stopClient();
			thread.interrupt();
			try {
				thread.join(0);
			} catch (InterruptedException e) {}	
			thread.invalidate();
	    }
    }
	
	/**
	 * Runs only when the device is online. Success needs only no exception and a non-null list,
	 * after which TCPClientService is started with the START_TAXIMETER action. Any failure hides
	 * the progress dialog and shows a connection error toast.
	 */
	void getTaxiParameterSettings(){
		if (DispatchApp.isOnline(getActivity())) {
			DispatchApp.showProgressDialog(getActivity(), 1);
			JsonObject jsonObject = new JsonObject();
			jsonObject.addProperty("CompanyUno", 13);
			jsonObject.addProperty("DeviceOrderTypeUno", OrderType.TaxiMeter.getValue());
			jsonObject.addProperty("TariffId", 1);
			jsonObject.addProperty("VehicleGroupUno", 65);
			Ion.with(getActivity()).load(DispatchApp.serverUrl + "ETAssetAudit/Master/GetTaxiParameterSettings")
			.setJsonObjectBody(jsonObject)
			.as(new TypeToken<List<TaxiParameterSetting>>() {})				
			.setCallback(new FutureCallback<List<TaxiParameterSetting>>() {

				@Override
				public void onCompleted(Exception e,
						List<TaxiParameterSetting> result) {
					DispatchApp.showProgressDialog(getActivity(), 0);
					if (e == null && result!= null) { 
						
						Intent intent = new Intent(getActivity(), TCPClientService.class);
						intent.setAction("com.dt.cabmandispatch.START_TAXIMETER");
						getActivity().startService(intent);						
					}

					else {
						DispatchApp.Toast(getActivity(), "Error in Connection!");
					}

				}

			
		});
	 } 
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registration lasts from onResume to onPause, so events posted while the fragment is
		// paused do not reach it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.fragment_menu, menu);
	   
	}

	/**
	 * Every menu item, whatever its id, returns to the home screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		((DashBoardActivity) getActivity()).goToHome();
		
			
		return true;
	}
	 
}
