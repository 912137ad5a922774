/*
 * Shows the stored driver name, login date and last vehicle id, read from DispatchApp when the
 * view is created, so they refresh only when the view is rebuilt; the layout must hold
 * TypeFacedTextViews with ids driverName and logDetails.
 */
package com.dt.chauffeurman;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Dashboard's home: the driver and the login details.
 */
public class HomeScreenFragment extends SherlockFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().setTitle(getString(R.string.app_name));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.homescreen_fragment, container, false);
		((TypeFacedTextView) view.findViewById(R.id.driverName))
				.setText(getString(R.string.driver_label) + DispatchApp.getDriverName());
		((TypeFacedTextView) view.findViewById(R.id.logDetails))
				.setText("Logged in: " + DispatchApp.getLoggedDate() + "\n" + getString(R.string.vehicle_id_label)
						+ ": " + DispatchApp.getLastVehicleId());
		return view;
	}
}
