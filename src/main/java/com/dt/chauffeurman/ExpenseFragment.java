/*
 * Shows the stored expense types in a list and lets the driver log an expense against one of them.
 * onStart loads every expense from DbHelper into ExpensesList and registers ExpenseUpdateReceiver
 * for the EXPENSE_UPDATE_RECEIVER action, which reloads the list on each broadcast until onStop
 * unregisters it. populateExpenseList refills that one list in place and then, depending on
 * firstFetch, either builds and attaches the adapter or notifies it. Tapping a row opens a dialog
 * asking for a docket number and an amount; once both are filled it builds a command string
 * through DispatchApp and queues it with insertTran.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dt.chauffeurman.Models.Expense;
import com.dt.chauffeurman.utils.DbHelper;

import java.util.ArrayList;
import java.util.List;

public class ExpenseFragment extends SherlockFragment implements AdapterView.OnItemClickListener{

	/**
	 * Action string the receiver is registered for; any broadcast carrying it makes the fragment
	 * reload its expenses from the database.
	 */
	public static String EXPENSE_UPDATE_RECEIVER = "com.dt.cabmandispatch.Expense_RECEIVED";
	
	ListView ExpenseLv;
	
	/**
	 * Backing list shared with the adapter by reference. It is cleared and refilled rather than
	 * replaced, so the adapter sees each reload once notifyDataSetChanged runs.
	 */
	List<Expense>ExpensesList=new ArrayList<Expense>();
	
	ExpenseAdapter mAdapter;
	
	BroadcastReceiver ExpenseReceiver=new ExpenseUpdateReceiver();
	
	/**
	 * Static, so shared by every instance. The first populate after a reset builds the adapter and
	 * later ones only notify it. Each new view and onDestroy set it back to true.
	 */
	private static boolean firstFetch = true;
	
	TypeFacedTextView noExpenseTv;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActivity().setTitle(getString(R.string.expense_label));
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View v= inflater.inflate(R.layout.nrm_fragment, container,false);
		
		ExpenseLv=(ListView)v.findViewById(R.id.ordersList);
		ExpenseLv.setOnItemClickListener(this);
		// A freshly inflated ListView has no adapter yet, so the next populate must build and
		// attach one instead of only notifying.
		firstFetch = true;
		
		noExpenseTv=((TypeFacedTextView)v.findViewById(R.id.noOrderInfo));
		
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
	 * Every menu item leads home, because the item is never inspected. The host activity must be a
	 * DashBoardActivity, or the cast throws.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		((DashBoardActivity)getActivity()).goToHome();
		return true;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(getActivity()!=null){
			// Loading happens before registering, so the list is already current when the receiver
			// starts delivering updates.
			populateExpenseList(new DbHelper(getActivity()).getAllExpenses());
			getActivity().registerReceiver(ExpenseReceiver, new IntentFilter(EXPENSE_UPDATE_RECEIVER));
		}
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		// Paired with the registration in onStart; both check getActivity(), so a detached
		// fragment neither registers nor unregisters.
		if(getActivity()!=null)
			getActivity().unregisterReceiver(ExpenseReceiver);
	}
	
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		firstFetch = true;
	}
	
	class TextHolder
	{
		TypeFacedTextView ExpenseMessage;
	}
	
	/**
	 * Rows come from its own list reference rather than ArrayAdapter's internal storage, since the
	 * super constructor gets no list; getCount and getItem are overridden to read that reference
	 * instead.
	 */
	class ExpenseAdapter extends ArrayAdapter<Expense>
	{
		LayoutInflater inflator;
		List<Expense>ExpenseList;
		public ExpenseAdapter(Context context, int textViewResourceId,List<Expense>_Expenses) 
		{
			super(context, textViewResourceId);
			if(getActivity()!=null)
				inflator=getActivity().getLayoutInflater();
			ExpenseList=_Expenses;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View row=convertView;
			TextHolder holder;
			// Only a new row is inflated and tagged with a TextHolder; a recycled row reuses its
			// tag, so findViewById runs once per row view.
			if(row==null)
			{
				if(inflator!=null)
					row=inflator.inflate(R.layout.nrm_item_layout, parent,false);
				holder=new TextHolder();
				holder.ExpenseMessage=(TypeFacedTextView)row.findViewById(R.id.orderDet);
				row.setTag(holder);
			}
			else
			{
				holder=(TextHolder)row.getTag();
			}
			holder.ExpenseMessage.setText(ExpenseList.get(position).msg);
			return row;
		}

		public int getCount() {
			return ExpenseList.size();
		}
		
		@Override
		public Expense getItem(int position) {
			return ExpenseList.get(position);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {
		
		if(getActivity()!=null){
			// getItemAtPosition goes through the adapter's getItem, so this is the Expense at that
			// index of ExpensesList.
			final Expense mExpense=(Expense) adapter.getItemAtPosition(position);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  
	        View dialogueView = getActivity().getLayoutInflater().inflate(R.layout.expense_dialog, null);
	        
	        builder.setMessage(getString(R.string.expense_query_label)+mExpense.msg+" ?");	
	        final EditText docketText=(EditText)dialogueView.findViewById(R.id.docketno);
	        final EditText expenseAmt=(EditText)dialogueView.findViewById(R.id.expenseAmt);
	        builder.setView(dialogueView);
	        builder.setTitle(getString(R.string.expense_label));
			builder.setIcon(R.drawable.ic_launcher);
			builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{	
				}
			});
			builder.setNegativeButton(getString(R.string.cancel_label),null);
			final AlertDialog alertDialog = builder.create();
			
			alertDialog.show();
	        // Replace the positive button's handler so the dialog stays open while input is missing
	        Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
	        
	        theButton.setOnClickListener(new View.OnClickListener() 
	        {
				@Override
				public void onClick(View v) 
				{
					// Checks run docket first, then amount; only the first empty field shakes, and
					// the dialog stays open.
					if(docketText.getText().toString().isEmpty())
					{
						shakeEditText(docketText);
					}
					else if(expenseAmt.getText().toString().isEmpty())
					{
						shakeEditText(expenseAmt);
					}
					else
					{
						String id=""+DispatchApp.getCommandID();
						// Elements go in a fixed order: command code, command ID, latitude,
						// longitude, speed, formatted date, GPS sync status, expense ID, amount,
						// docket number, an empty field, device ID. The same id string becomes the
						// insertTran key through GConvert.ToInt.
						String cmd=DispatchApp.createCommand(
								new String[]{
								"0082",
								id,""+DispatchApp.getLatitude(),""+DispatchApp.getLongitude(),
								""+DispatchApp.getSpeed(),DispatchApp.getDateFormatted(),
								DispatchApp.getGPSSyncStatus(),""+mExpense.id,
								expenseAmt.getText().toString(),
								docketText.getText().toString(),"",
								DispatchApp.getDeviceID()});
						DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id), cmd);
						alertDialog.dismiss();
						DispatchApp.Toast(getActivity(), getString(R.string.expenses_added_label));
					}
				}
			});
		}
	}
	
	private void shakeEditText(EditText et)
	{
		Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
		et.startAnimation(shake);
	}
	
	private void populateExpenseList(List<Expense>tempExpenses)
	{
		// Clearing and refilling keeps the same list object that the adapter holds.
		ExpensesList.clear();
		ExpensesList.addAll(tempExpenses);
		// An empty result hides the list and shows the no-expenses text; a non-empty one does the
		// reverse.
		if(ExpensesList.isEmpty()){
			ExpenseLv.setVisibility(View.INVISIBLE);
			noExpenseTv.setVisibility(View.VISIBLE);
			noExpenseTv.setText(getString(R.string.no_expenses_label));
		} else{
			ExpenseLv.setVisibility(View.VISIBLE);
			noExpenseTv.setVisibility(View.INVISIBLE);
		}
		if(firstFetch)
		{
			firstFetch=false;
			if(getActivity()!=null){
				mAdapter=new ExpenseAdapter(getActivity(),0, ExpensesList);
				ExpenseLv.setAdapter(mAdapter);
			}
		}
		else
		{
			if(mAdapter!=null)
				mAdapter.notifyDataSetChanged();
		}
	}
	
	class ExpenseUpdateReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Reads through DispatchApp's shared DbHelper, whereas onStart builds a new DbHelper
			// from the activity.
			populateExpenseList(DispatchApp.getmDbhelper().getAllExpenses());
		}
		
	}
}
