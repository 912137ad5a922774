/*
 * Shows the driver name and a chauffeur trip label, then asks in a dialog that cannot be cancelled
 * whether to start a chauffeur trip. Start opens ExecutionActivity with the Chauffeur job type.
 * Back hands off to the host activity's back handling, which needs the host to be a
 * DashBoardActivity. If neither button is pressed within ten seconds, a delayed task closes the
 * dialog and the screen stays open.
 */
package com.dt.chauffeurman;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

public class ChauffeurFragment extends SherlockFragment {
	View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().setTitle(getString(R.string.chuaffeur_label));
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		// The view is kept in a field; false leaves attaching it to the container to the
		// framework.
		view = inflater.inflate(R.layout.homescreen_fragment, container, false);
		TypeFacedTextView driverNameTv = ((TypeFacedTextView) view
				.findViewById(R.id.driverName));
		driverNameTv.setText(getString(R.string.driver_label)
				+ DispatchApp.getDriverName());
		TypeFacedTextView logDetailsTv = ((TypeFacedTextView) view
				.findViewById(R.id.logDetails));
		logDetailsTv.setText(getString(R.string.chauffer_trip_label));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					getActivity());
			alertDialog.setTitle(getString(R.string.app_name));
			alertDialog.setMessage(getString(R.string.chauffeur_trip_query));
			alertDialog.setIcon(R.drawable.ic_launcher);

			alertDialog.setPositiveButton(getString(R.string.start_label),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							Intent i = new Intent(getActivity(),
									ExecutionActivity.class);
							// The trip kind is passed under the jobType key as
							// OrderType.Chauffeur's value.
							i.putExtra("jobType",
									OrderType.Chauffeur.getValue());
							getActivity().startActivity(i);
							getActivity().overridePendingTransition(
									R.anim.grow_from_middle,
									R.anim.shrink_to_middle);
						}
					});

			alertDialog.setNegativeButton(getString(R.string.back_label),
					new DialogInterface.OnClickListener() {
						// The cast fails with a ClassCastException if this fragment is hosted by
						// any other activity type.
						public void onClick(DialogInterface arg0, int arg1) {
							(((DashBoardActivity) getActivity()))
									.onBackPressed();
						}
					});

			final AlertDialog mAlert = alertDialog.create();
			// With cancelable off, neither the back key nor a touch outside closes the dialog;
			// only the two buttons or the timer below can.
			mAlert.setCancelable(false);
			mAlert.show();
			// The Handler posts to the looper of the calling thread, the main thread here, and 10
			// * 1000 ms is ten seconds. A button press closes the dialog first, so the isShowing
			// check then skips cancel.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mAlert.isShowing()) {
						mAlert.cancel();
					}
				}
			}, 10 * 1000);

		}
	}

}
