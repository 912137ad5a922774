/*
 * Records a fuel purchase together with an odometer reading. onCreateView finds the three fields
 * and the update button, and onActivityCreated, which runs after it, attaches the click handler. A
 * click checks quantity, amount and odometer in that order and shakes the first empty one. When
 * all three are filled, it builds a command through DispatchApp, queues it with insertTran, clears
 * the fields and shows a confirmation toast.
 */
package com.dt.chauffeurman;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;

public class FuelOdometerFragment extends SherlockFragment 
{
	View updateButton;
	EditText odometer;
	EditText fuelAmt;
	EditText fuelQty;
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActivity().setTitle(getString(R.string.fuel_odometer_label));
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fuelodometer_fragment, container, false);
		updateButton = v.findViewById(R.id.updatebtnLayout);
		odometer = (EditText) v.findViewById(R.id.odometer);
		fuelAmt = (EditText) v.findViewById(R.id.fuelAmt);
		fuelQty = (EditText) v.findViewById(R.id.fuelQty);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		// The listener is attached here rather than in onCreateView, and it relies on updateButton
		// having been found there first.
		updateButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if (fuelQty.getText().toString().isEmpty())
				{
					shakeEditText(fuelQty);
				}
				else if (fuelAmt.getText().toString().isEmpty())
				{
					shakeEditText(fuelAmt);
				}
				else if (odometer.getText().toString().isEmpty())
				{
					shakeEditText(odometer);
				}
				else{
					String id = "" + DispatchApp.getCommandID();
					// Elements go in this order: command code, command ID, latitude, longitude,
					// speed, formatted date, GPS sync status, odometer, quantity, amount, device
					// ID. The entries are passed as typed text, unparsed.
					String cmd = DispatchApp.createCommand(
									new String[] {
									"0080",
									id,
									"" + DispatchApp.getLatitude(),
									"" + DispatchApp.getLongitude(),
									"" + DispatchApp.getSpeed(),
									DispatchApp.getDateFormatted(),
									DispatchApp.getGPSSyncStatus(),
									odometer.getText().toString(),
									fuelQty.getText().toString(),
									fuelAmt.getText().toString(),
									DispatchApp.getDeviceID()});
					// The command ID string is converted with GConvert.ToInt, so text that is not
					// a plain int is stored under 0.
					DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id), cmd);
					// Fields are cleared only after the command is queued, so the next entry
					// starts blank.
					odometer.setText("");
					fuelAmt.setText("");
					fuelQty.setText("");
					DispatchApp.Toast(getActivity(), getString(R.string.fuel_odometer_added_label));
				}
			}
		});
	}
	private void shakeEditText(EditText et)
	{
		Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
		et.startAnimation(shake);
	}
}
