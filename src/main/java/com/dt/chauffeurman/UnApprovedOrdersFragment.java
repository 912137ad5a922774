/*
 * Shows orders awaiting supervisor approval, fetched from the server on every resume and on any
 * options menu selection. A successful response replaces the contents of jobsList, which
 * OrderAdapter reads directly, and toggles between the list and a "NO UNAPPROVED ORDERS" label.
 * Tapping a row opens a dialog with the order details, with tildes turned into line breaks.
 * Approve starts SignatureActivity with the order id, the details and a supervisor-approval flag.
 */
package com.dt.chauffeurman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dt.chauffeurman.Models.Job;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UnApprovedOrdersFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * A single list instance shared with the adapter; it is refilled in place rather than
	 * replaced, so the adapter keeps seeing current data.
	 */
	List<Job> jobsList = new ArrayList<Job>();
	OrderAdapter mAdapter;
	private static boolean firstFetch = true;
	private static final String TAG = UnApprovedOrdersFragment.class .getSimpleName();
	public static final String ACTION_PREFIX = "com.dt.cabmandispatch.";

	public UnApprovedOrdersFragment() {
	}

	TypeFacedTextView noOrderTv;
	ListView orderLv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		getActivity().setTitle("UNAPPROVED ORDERS");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.orders_fragment, container, false);
		orderLv = (ListView) v.findViewById(R.id.ordersList);
		orderLv.setOnItemClickListener(this);
		noOrderTv = (TypeFacedTextView) v.findViewById(R.id.noOrderInfo);
		noOrderTv.setText("NO UNAPPROVED ORDERS");
		

		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		pullUnApprovedOrders();
		
	}
	
	private void pullUnApprovedOrders() {
		DispatchApp.showProgressDialog(getActivity(), 1);

		// Ion.with(this) ties the request to the fragment, but the callback may still run after
		// the fragment has left its activity, hence the getActivity check before any UI work. The
		// progress dialog shown before the request is hidden only inside that check.
		Ion.with(this)
				.load(DispatchApp.baseUrl + "GetResBookingByID/1?orderId=&companyUno="
						+ DispatchApp.getCompanyUno() + "&LanguageUno=1033&condition=1")
				.as(new TypeToken<List<Job>>() {
				}).setCallback(new FutureCallback<List<Job>>() {

					@Override
					public void onCompleted(Exception e,
							final List<Job> result) {
						if (getActivity() != null) {
							DispatchApp.showProgressDialog(getActivity(), 0);
							if (e == null && result != null) {
								populateOrderList(result);
								 
							}

							else
								DispatchApp.Toast(getActivity(),
										getString(R.string.error_conn_label));
						}
					}

				});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.unapproved, menu);
	}

	/**
	 * Any menu item triggers a refresh.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		pullUnApprovedOrders();	
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// The item comes from the adapter's getItem, which reads the shared jobsList.
		final Job mJob = (Job) parent.getItemAtPosition(position);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle("Approve Job: " + mJob.orderId);
		alertDialog.setMessage(mJob.orderDetails.replace("~", "\n"));
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setPositiveButton("Approve",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(getActivity(), SignatureActivity.class);
						intent.putExtra("OrderId", String.valueOf(mJob.orderId));
						
						try {
							// Unlike the dialog message, this extra falls back to an empty string
							// when the details are null.
							intent.putExtra("OrderDetails", mJob.orderDetails !=null ? mJob.orderDetails.replace("~", "\n"):"" );
						} catch (Exception e) {
							e.printStackTrace();
						}
						intent.putExtra("IsSupervisorApproval", true);
						startActivity(intent);
						
					}
				});
		alertDialog.setNegativeButton(getString(R.string.cancel_label),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		AlertDialog mAlert = alertDialog.create();
		mAlert.setCancelable(true);
		mAlert.show();
	}

	/**
	 * Builds a "1142" status command with an empty Deco field and "0" as TRTF, and stores it
	 * through insertTran under a new command id. It then updates the stored job status, keyed by
	 * the order id converted to an int.
	 */
	private void sendOrderStatus(Job mJob, int status) {
		DispatchApp.setTempJob("");
		String id = "" + DispatchApp.getCommandID();
		// Command, CommandId, OrderId, Status, ...
		String cmd = DispatchApp.createCommand(new String[] { "1142", id,
				mJob.orderId, "" + status, "" + mJob.orderType, "",
				DispatchApp.getDriver_username(),
				"" + DispatchApp.getLoginID(), "" + DispatchApp.getLatitude(),
				"" + DispatchApp.getLongitude(), "" + DispatchApp.getSpeed(),
				DispatchApp.getDateFormatted(), DispatchApp.getGPSSyncStatus(),
				"0", DispatchApp.getDeviceID() });

		DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id), cmd);
		DispatchApp.getmDbhelper().updateJobStatus(GConvert.ToInt(mJob.orderId),
				status);
	}
	
	/**
	 * On an empty result the list is hidden with INVISIBLE, which keeps its layout space, and the
	 * label is shown; otherwise the reverse. The adapter is created on the first call, and later
	 * calls only notify it.
	 */
	private void populateOrderList(List<Job> tempJobs) {
		jobsList.clear();
		jobsList.addAll(tempJobs);
		
		if(jobsList.isEmpty()){
			orderLv.setVisibility(View.INVISIBLE);
			noOrderTv.setVisibility(View.VISIBLE);
		}
		else{
			orderLv.setVisibility(View.VISIBLE);
			noOrderTv.setVisibility(View.INVISIBLE);
		}
		
		if(getActivity() != null) {
		if (orderLv.getAdapter() == null) {
			mAdapter = new OrderAdapter(getActivity(), 0, jobsList);
			orderLv.setAdapter(mAdapter);
		} else
			mAdapter.notifyDataSetChanged();
		}
	}

	// ListView item controls
	class TextHolder {
		TypeFacedTextView orderDet, passengerName, pickupTime;
	}

	/**
	 * The list is not passed to the ArrayAdapter superclass; getCount and getItem are overridden
	 * to read jobList instead. This field must therefore point at the fragment's jobsList for
	 * clicks and counts to match. The resource id is not used, because getView inflates its own
	 * layout.
	 */
	class OrderAdapter extends ArrayAdapter<Job> {
		LayoutInflater inflator;
		List<Job> jobList;

		public OrderAdapter(Context context, int textViewResourceId,
				List<Job> _jobs) {
			super(context, textViewResourceId);
			if(getActivity() !=null)
			inflator = getActivity().getLayoutInflater();
			jobList = _jobs;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextHolder holder = null;
			// A recycled row already carries its TextHolder in its tag, so findViewById runs only
			// when a new row is inflated.
			View row = convertView;
			if (row == null) {
				if(inflator != null)
				row = inflator.inflate(R.layout.order_item_layout, parent,
						false);

				holder = new TextHolder();
				holder.orderDet = (TypeFacedTextView) row
						.findViewById(R.id.orderDet);
				holder.passengerName = (TypeFacedTextView) row
						.findViewById(R.id.passengerName);
				holder.pickupTime = (TypeFacedTextView) row
						.findViewById(R.id.pickupTime);
				row.setTag(holder);

			} else
				holder = (TextHolder) row.getTag();

			// Index 0 of the pieces is shown as the order details and index 1 as the pick-up time,
			// so orderDetails must yield at least two pieces.
			String[] parse = Parsing.split(jobList.get(position).orderDetails,
					'~');

			String dateString = parse[1].replace("Time : ", "");
			// Expects a three-letter month, two-digit day, four-digit year, hour without a leading
			// zero, minutes and AM/PM with no space, in English whatever the device's locale.
			// On failure the raw part 1 is shown, "Time : " prefix included.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"MMM dd yyyy h:mmaa", Locale.ENGLISH);

			// The current-time value here is only a starting value; a successful parse replaces
			// it.
			Date convertedDate = new Date();
			try {
				convertedDate = dateFormat.parse(dateString);
				// toLocaleString formats the parsed time in the device's locale and time zone.
				holder.pickupTime.setText("Pick-up Time:"
						+ convertedDate.toLocaleString());
			} catch (ParseException e) {
				e.printStackTrace();
				holder.pickupTime.setText(parse[1]);
			}
			holder.orderDet.setText(parse[0]);

			holder.passengerName.setText(jobList.get(position).passengerName);
			return row;

		}

		@Override
		public int getCount() {
			return jobList.size();
		}

		@Override
		public Job getItem(int position) {
			return jobList.get(position);
		}

	}

}
