/*
 * Lists NRM entries stored in the local database and lets the driver start one. onStart loads them
 * and registers a receiver for NRM_UPDATE_RECEIVER, and onStop unregisters it. While started, each
 * broadcast reloads the list through populateNRMList. That method refills nrmsList, switches
 * between the list and the empty label, and either creates the adapter or notifies it, depending
 * on the static firstFetch flag. A tap asks for confirmation and then opens ExecutionActivity with
 * the NRM job type and the entry's id.
 */
package com.dt.chauffeurman;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.dt.chauffeurman.Models.NRM;
import com.dt.chauffeurman.utils.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class NRMFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	/**
	 * Broadcasts with this action trigger a full reload of NRM entries from the database.
	 */
	public static String NRM_UPDATE_RECEIVER = "com.dt.cabmandispatch.NRM_RECEIVED";

	/**
	 * Static and shared by all instances. It is reset for each new view and in onDestroy so the
	 * next view gets its adapter on first populate.
	 */
	private static boolean firstFetch = true;

	ListView nrmLv;

	NRMAdapter mAdapter;

	TypeFacedTextView noNRMTv;

	/**
	 * Shared by reference with NRMAdapter, so changes made in populateNRMList show up after
	 * notifyDataSetChanged.
	 */
	List<NRM> nrmsList = new ArrayList<NRM>();
	
	BroadcastReceiver nrmReceiver = new NRMUpdateReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getActivity is non-null here because a fragment is attached before onCreate.
		getActivity().setTitle(getString(R.string.nrm_label));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(
				R.layout.nrm_fragment,
				container, false);
		
		nrmLv = (ListView) v.findViewById(R.id.ordersList);
		nrmLv.setOnItemClickListener(this);
		// Makes the first populate after this view is built attach a new adapter to this new
		// ListView.
		firstFetch = true;
		noNRMTv = (TypeFacedTextView)v.findViewById(R.id.noOrderInfo);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.fragment_menu, menu);
		
	}
	
	/**
	 * Every options item leads home, whatever its id, and the event is consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		((DashBoardActivity)getActivity()).goToHome();
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		if (getActivity() != null) {
			// Loads through a new DbHelper, while the receiver later reloads through the app-wide
			// helper.
			populateNRMList(new DbHelper(getActivity()).getNRMS());
			getActivity().registerReceiver(nrmReceiver, new IntentFilter(NRM_UPDATE_RECEIVER));
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (getActivity() != null)
			getActivity().unregisterReceiver(nrmReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		firstFetch = true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {

		// Gets the NRM shown at the tapped row through the adapter's getItem.
		final NRM mNRM = (NRM)adapter.getItemAtPosition(position);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(getString(R.string.execute_order_label));
		alertDialog.setMessage(getString(R.string.start_order_label)+" "+ mNRM.msg+"?");
		alertDialog.setIcon(com.dt.chauffeurman.R.drawable.ic_launcher);

		alertDialog.setPositiveButton(getString(R.string.move_label), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The button may be pressed after the fragment has been detached; in that case
				// nothing is started.
				if(getActivity() != null){
					// The job type and the tapped entry's id are the only data passed to the
					// execution screen.
					Intent intent = new Intent(getActivity(),ExecutionActivity.class);
					intent.putExtra("jobType", OrderType.NRMFromDevice.getValue());
					intent.putExtra("nrmId", mNRM.id);
					getActivity().startActivity(intent);
					// Must follow startActivity directly so the grow/shrink animations apply to
					// that transition.
					getActivity().overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
				}
			}
		});
		
		alertDialog.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});

		AlertDialog mAlert = alertDialog.create();
		// Not cancelable, so only the move or cancel button closes it; cancel does nothing else.
		mAlert.setCancelable(false);
		// Showing Alert Message
		mAlert.show();

	
	}

	/**
	 * Refills the list in place so the current adapter still sees it, then sets visibility and the
	 * adapter.
	 */
	private void populateNRMList(List<NRM> tempNRMs) {
		
		nrmsList.clear();		
		nrmsList.addAll(tempNRMs);
		
		// Unlike the message screen, the empty label keeps whatever text the layout gives it.
		if(nrmsList.isEmpty()){
			nrmLv.setVisibility(View.INVISIBLE);
			noNRMTv.setVisibility(View.VISIBLE);
		}
		else {
			nrmLv.setVisibility(View.VISIBLE);
			noNRMTv.setVisibility(View.INVISIBLE);
		}
		
		// The first call after onCreateView or onDestroy creates and sets the adapter; later
		// calls, such as those from broadcasts, only notify it.
		if (firstFetch) {
			firstFetch = false;
			if(getActivity() != null){
				mAdapter = new NRMAdapter(getActivity(), 0, nrmsList);
				nrmLv.setAdapter(mAdapter);
			}
		}else{
			if(mAdapter != null){
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs on the main thread when registered this way, so it updates the list views directly.
	 */
	class NRMUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			populateNRMList(DispatchApp.getmDbhelper().getNRMS());
		}

	}

	class TextHolder {
		TypeFacedTextView nrmMessage;
	}
	
	/**
	 * Draws rows from the list given to its constructor; nothing is handed to the superclass, so
	 * getCount and getItem read nrmList.
	 */
	class NRMAdapter extends ArrayAdapter<NRM> {

		LayoutInflater inflator;
		List<NRM> nrmList;

		public NRMAdapter(Context context, int textViewResourceId,
				List<NRM> _NRMs) {
			super(context, textViewResourceId);
			if (getActivity() != null) {
				inflator = getActivity().getLayoutInflater();
			}

			nrmList = _NRMs;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			TextHolder holder = null;

			// A new row is inflated and its text view cached in the tag; a recycled row reuses
			// that holder.
			if (row == null) {

				if (inflator != null)
					row = inflator.inflate(
							R.layout.nrm_item_layout,
							parent, false);

				holder = new TextHolder();
				holder.nrmMessage = (TypeFacedTextView) row
						.findViewById(R.id.orderDet);

				row.setTag(holder);

			} else {

				holder = (TextHolder) row.getTag();
			}

			holder.nrmMessage.setText(nrmList.get(position).msg);

			return row;
		}

		@Override
		public int getCount() {
			return nrmList.size();
		}

		@Override
		public NRM getItem(int position) {
			return nrmList.get(position);
		}

	}

}
