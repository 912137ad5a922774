/*
 * Lists stored text messages and lets the driver send one. onStart loads every message from the
 * database and registers a receiver for MESSAGE_UPDATE_RECEIVER; onStop unregisters it, so
 * broadcast refreshes only happen while the fragment is started. populateMessageList refills
 * MessagesList, switches between the list and the empty label, and either creates the adapter or
 * notifies it, depending on the static firstFetch flag. A tap asks for confirmation, then builds a
 * command string and stores it through insertTran under a new command id.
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
import com.dt.chauffeurman.Models.Message;
import com.dt.chauffeurman.utils.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	/**
	 * Broadcasts with this action make MessageUpdateReceiver reload all messages from the
	 * database.
	 */
	public static String MESSAGE_UPDATE_RECEIVER = "com.dt.cabmandispatch.Message_RECEIVED";

	/**
	 * Static, so it is shared by all instances. The first populate after a new view or onDestroy
	 * creates the adapter, and later ones only notify it.
	 */
	private static boolean firstFetch = true;

	ListView MessageLv;

	MessageAdapter mAdapter;

	TypeFacedTextView noMessageTv;

	/**
	 * The adapter keeps a reference to this same list. That is why clear plus addAll, followed by
	 * notifyDataSetChanged, updates the rows without a new adapter.
	 */
	List<Message> MessagesList = new ArrayList<Message>();
	
	BroadcastReceiver MessageReceiver = new MessageUpdateReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getActivity is non-null here because a fragment is attached before onCreate runs.
		getActivity().setTitle(getString(R.string.message_label));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Uses the NRM screen's layouts and view ids; the message list appears in those same
		// widgets.
		View v = inflater.inflate(
				R.layout.nrm_fragment,
				container, false);
		
		MessageLv = (ListView) v.findViewById(R.id.ordersList);
		MessageLv.setOnItemClickListener(this);
		// Reset so that the first populate for this new ListView builds and sets an adapter.
		// Without it, only the adapter of an earlier view would be notified.
		firstFetch = true;
		noMessageTv = (TypeFacedTextView)v.findViewById(R.id.noOrderInfo);
		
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
	 * Any options item, whatever its id, returns to the home screen and the event is consumed.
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
			// Makes a new DbHelper for the first load, while later reloads through the receiver
			// use the app-wide helper.
			populateMessageList(new DbHelper(getActivity()).getAllMessages());
			// Registered here and unregistered in onStop, so each start/stop pair registers the
			// receiver once.
			getActivity().registerReceiver(MessageReceiver, new IntentFilter(MESSAGE_UPDATE_RECEIVER));
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (getActivity() != null)
			getActivity().unregisterReceiver(MessageReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		firstFetch = true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {

		// Returns the adapter's getItem result, which is the MessagesList entry shown at that row.
		final Message mMessage = (Message)adapter.getItemAtPosition(position);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setTitle(mMessage.msg);
		alertDialog.setMessage("Do you want to send "+ mMessage.msg+" message?");
		alertDialog.setIcon(com.dt.chauffeurman.R.drawable.ic_launcher);

		alertDialog.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Command
				String id = DispatchApp.getCommandID()+"";
				String messageCmd = DispatchApp.createCommand(new String[] { 
						// command id
						"0031",
						// Command Sequence First
						id,
						// text Id
						mMessage.id+"",
						// login id
						DispatchApp.getLoginID()+"",
						// Latitude
						DispatchApp.getLatitude()+"",
						// Longitude
						DispatchApp.getLongitude()+"",
						// Speed
						DispatchApp.getSpeed()+"",
						// datetime
						DispatchApp.getDateFormatted(),
						// GPS status
						DispatchApp.getGPSSyncStatus(),
						// Device id
						DispatchApp.getDeviceID() });

				// The same id string is the command's sequence field and, converted back to an
				// int, the key passed to insertTran. The toast appears as soon as insertTran
				// returns.
				DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id),messageCmd);
				DispatchApp.Toast(getActivity(), "Message Sent Successfully!");
			}
		});
		
		alertDialog.setNegativeButton("Back", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});

		AlertDialog mAlert = alertDialog.create();
		// Not cancelable, so the dialog closes only through Send or Back; Back does nothing else.
		mAlert.setCancelable(false);
		// Showing Alert Message
		mAlert.show();

	
	}

	/**
	 * Replaces the list contents in place so the existing adapter still points to them. Example:
	 * onCreateView sets firstFetch, the onStart load then creates the adapter, and a later
	 * broadcast only calls notifyDataSetChanged.
	 */
	private void populateMessageList(List<Message> tempMessages) {
		
		MessagesList.clear();		
		MessagesList.addAll(tempMessages);
		
		if(MessagesList.isEmpty()){
			// INVISIBLE, unlike GONE, keeps the list's layout space while the label is shown.
			MessageLv.setVisibility(View.INVISIBLE);
			noMessageTv.setVisibility(View.VISIBLE);
			noMessageTv.setText("NO MESSAGES");
		}
		else {
			MessageLv.setVisibility(View.VISIBLE);
			noMessageTv.setVisibility(View.INVISIBLE);
		}
		
		if (firstFetch) {
			firstFetch = false;
			if(getActivity() != null){
				mAdapter = new MessageAdapter(getActivity(), 0, MessagesList);
				MessageLv.setAdapter(mAdapter);
			}
		}else{
			if(mAdapter != null){
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * A receiver registered this way runs onReceive on the main thread, so it can update the views
	 * directly.
	 */
	class MessageUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			populateMessageList(DispatchApp.getmDbhelper().getAllMessages());
		}

	}

	class TextHolder {
		TypeFacedTextView MessageMessage;
	}
	
	/**
	 * Reads the list given to its constructor, the fragment's MessagesList. Nothing is passed to
	 * the ArrayAdapter superclass, which is why getCount and getItem are overridden.
	 */
	class MessageAdapter extends ArrayAdapter<Message> {

		LayoutInflater inflator;
		List<Message> MessageList;

		public MessageAdapter(Context context, int textViewResourceId,
				List<Message> _Messages) {
			super(context, textViewResourceId);
			if (getActivity() != null) {
				inflator = getActivity().getLayoutInflater();
			}

			MessageList = _Messages;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			TextHolder holder = null;

			// Inflates and caches the text view only for a new row; a recycled row reuses the
			// holder stored in its tag.
			if (row == null) {

				if (inflator != null)
					row = inflator.inflate(
							R.layout.nrm_item_layout,
							parent, false);

				holder = new TextHolder();
				holder.MessageMessage = (TypeFacedTextView) row
						.findViewById(R.id.orderDet);

				row.setTag(holder);

			} else {

				holder = (TextHolder) row.getTag();
			}

			holder.MessageMessage.setText(MessageList.get(position).msg);

			return row;
		}

		@Override
		public int getCount() {
			return MessageList.size();
		}

		@Override
		public Message getItem(int position) {
			return MessageList.get(position);
		}

	}

}
