/*
 * Takes a fixed fare from the driver and starts ExecutionActivity with it. The start button shakes
 * the fare field if it is empty; otherwise it puts the FixedOrder job type and the fare text into
 * the intent as extras, clears the field and starts the activity.
 */
package com.dt.chauffeurman;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;

public class FixedTripFragment extends SherlockFragment {
	
	EditText fixedfare;
	View startButton;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActivity().setTitle(getString(R.string.fixed_trip_label));
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View v= inflater.inflate(R.layout.fixedtrip_fragment, container,false);
		
		startButton=v.findViewById(R.id.fixedStartbtnLayout);
		
		fixedfare=(EditText)v.findViewById(R.id.fareEt);
		
		startButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(getActivity(),ExecutionActivity.class);
				// Only emptiness is checked. The fare goes into the intent as the raw text and is
				// not parsed here.
				if(fixedfare.getText().toString().isEmpty())
					shakeEditText(fixedfare);
				else{
				intent.putExtra("jobType",OrderType.FixedOrder.getValue());
				intent.putExtra("fixedFare",fixedfare.getText().toString());
				// Cleared before the activity starts, so the field is blank if this fragment is
				// shown again.
				fixedfare.setText("");
				startActivity(intent);
				}
			}
		});
		return v;
	}
	
	private void shakeEditText(EditText et)
	{
		Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
		et.startAnimation(shake);
	}

}
