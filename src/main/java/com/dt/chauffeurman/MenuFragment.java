/*
 * Builds the dashboard's slide-out menu and routes taps on it. Eight entries (label, icon,
 * background color) go into menuList, and MenuAdapter draws the rows from that list. onItemClick
 * maps each tapped position to a screen through DashBoardActivity.switchFragment, so the order in
 * which entries are added must match the switch cases. Position 0 starts the taximeter flow
 * instead. That flow checks the network, GPS and tariff settings, tests the meter link on a
 * background thread, then picks the only tariff or asks the user to choose one before starting
 * TaximeterActivity.
 */
package com.dt.chauffeurman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dt.chauffeurman.Models.TaxiParameterSetting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	ListView menuListView;
	
	View view;
	
	/**
	 * Single source for the adapter's count, items and row content. Its index order is the
	 * position numbering that onItemClick relies on.
	 */
	public List<CabmanMenu> menuList = new ArrayList<MenuFragment.CabmanMenu>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.menu_fragment,
				container, false);
		
		menuListView = (ListView)view.findViewById(R.id.menuListView);
		menuListView.setOnItemClickListener(this);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		
		// Order here fixes the positions: taximeter 0, orders 1, fixed trip 2, chauffeur 3, NRM 4,
		// message 5, fuel/odometer 6, expense 7. Each hex string is turned into a color int inside
		// the CabmanMenu constructor.
		menuList.add(new CabmanMenu(getString(R.string.taximeter_label), R.drawable.taxi_icon1, "#BE1E41"));
		menuList.add(new CabmanMenu(getString(R.string.orders_label), R.drawable.orders, "#8C0095"));
		menuList.add(new CabmanMenu(getString(R.string.fixed_trip_label), R.drawable.fixed_order, "#B11B41"));
		menuList.add(new CabmanMenu(getString(R.string.chuaffeur_label), R.drawable.chaffeur, "#00A9EC"));
		menuList.add(new CabmanMenu(getString(R.string.nrm_label), R.drawable.nrm, "#00A200"));
		menuList.add(new CabmanMenu(getString(R.string.message_label), R.drawable.message, "#5D3AB8"));
		menuList.add(new CabmanMenu(getString(R.string.fuel_odometer_label), R.drawable.odometer, "#D34826"));
		menuList.add(new CabmanMenu(getString(R.string.expense_label), R.drawable.expense, "#BE1E41"));
		
		// Resource id 0 is enough because getView inflates its own row layout. getCount and
		// getItem are overridden to read menuList, so the ArrayAdapter's own list stays empty.
		menuListView.setAdapter(new MenuAdapter(getActivity(), 0));
		
		// Single choice lets the selector drawable keep the last tapped row highlighted.
		menuListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		menuListView.setSelector(R.drawable.menu_button_selector);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
		
		menuListView.setSelected(true);
		
		// Positions outside 0 to 7 fall to default and do nothing.
		switch (index) {
		case 0:
			taximeter();
			break;
		case 1:
			((DashBoardActivity)getActivity()).switchFragment(new OrdersFragment());
			break;
		case 2:
			((DashBoardActivity)getActivity()).switchFragment(new FixedTripFragment());
			break;
		case 3:
			// The chauffeur screen opens only when chauffeur settings are loaded. Otherwise a
			// toast is shown, the list moves to its first row, and the current screen stays.
			if(DispatchApp.getChauffeur_settings() == null){
			DispatchApp.Toast(getActivity(), getString(R.string.no_ch_settings_label));
				menuListView.setSelection(0);
			}
			else
				((DashBoardActivity)getActivity()).switchFragment(new ChauffeurFragment());
			break;
		case 4:
			((DashBoardActivity)getActivity()).switchFragment(new NRMFragment());
			break;
		case 5:
			((DashBoardActivity)getActivity()).switchFragment(new MessageFragment());
			break;
		case 6:
			((DashBoardActivity)getActivity()).switchFragment(new FuelOdometerFragment());
			break;
		case 7:
			((DashBoardActivity)getActivity()).switchFragment(new ExpenseFragment());
			break;
		default:
			break;
		}
	}
	
	private void taximeter() {
		// Both checks must be true to go on. Because && short-circuits, the GPS prompt helper is
		// only called when the device is online.
		if (DispatchApp.isOnline(getActivity()) && DispatchApp.buildAlertMessageNoGpsIfRequired(getActivity())) {
			// A null list and an empty list give the same toast. The null test must come first,
			// because isEmpty on null would throw.
			if (DispatchApp.getTaxiParameterSettings() == null)
				DispatchApp.Toast(getActivity(), "No Taxi Parameter!");
			else if (DispatchApp.getTaxiParameterSettings().isEmpty()) {
				DispatchApp.Toast(getActivity(), "No Taxi Parameter!");
			} else
				new AsyncTask<Void, Void, Void>() {

					// Set in doInBackground on the worker thread and read in onPostExecute.
					// AsyncTask runs those two in order, so the UI thread sees the final value.
					boolean status = false;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// Paired with the call passing 0 in onPostExecute, which runs whether the
						// check succeeded or not.
						DispatchApp.showProgressDialog(getActivity(), 1);
					}

					@Override
					protected Void doInBackground(Void... params) {

						// In GPS taximeter mode no reachability test is made. Otherwise the
						// blocking ping runs here, off the UI thread.
						if(DispatchApp.isGPSTaximeter())
							status = true;
						else
							status = checkBlackBoxConnectivity();

						
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						DispatchApp.showProgressDialog(getActivity(), 0);

						if (!status)
							DispatchApp.Toast(getActivity(), "No Connectivity to BlackBox");
						else {
							// The settings list is read again here, after the background step.
							// With exactly one tariff it is selected without asking.
							if (DispatchApp.getTaxiParameterSettings().size() == 1) {
								DispatchApp.setSelTaxiParameterSetting(DispatchApp.getTaxiParameterSettings().get(0));
								startActivity(new Intent(getActivity(), TaximeterActivity.class));
								((DashBoardActivity) getActivity()).getSlidingMenu().toggle();
							} else {

								// Builds labels such as "TARIFF-3" for TariffId 3. Label order
								// equals settings order, so a clicked index picks the matching
								// setting.
								List<String> listItems = new ArrayList<String>();
								for (TaxiParameterSetting taxiParameterSetting : DispatchApp.getTaxiParameterSettings()) {
									listItems.add("TARIFF-" + taxiParameterSetting.TariffId);
								}

								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("Choose a Tariff");
								// -1 means no item starts checked. Tapping an item acts at once,
								// with no confirm button.
								builder.setSingleChoiceItems(listItems.toArray(new CharSequence[listItems.size()]), -1, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int item) {
										DispatchApp.setSelTaxiParameterSetting(DispatchApp.getTaxiParameterSettings().get(item));
										startActivity(new Intent(getActivity(), TaximeterActivity.class));
										dialog.cancel();
										((DashBoardActivity) getActivity()).getSlidingMenu().toggle();
									}
								});
								builder.show();
							}
						}
					}
				}.execute();
		
		}

	}

	/**
	 * Checks that the server is reachable by running the system ping once against the address held
	 * in resources. waitFor blocks until ping exits, which is why this runs in doInBackground.
	 * Exit code 0 (a reply came back) gives true; a non-zero exit, an interruption or an
	 * IOException leaves false.
	 */
	private boolean checkBlackBoxConnectivity() {
		
		Runtime runtime = Runtime.getRuntime();
		Process mIpAddrProcess = null;
		int mExitValue=0;
		boolean status = false;
		try {
			mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + getString(R.string.taximeter_server_ip));
			mExitValue = mIpAddrProcess.waitFor();
			System.out.println(" mExitValue "+ mExitValue);
			if (mExitValue == 0) {
				status = true;
			}
		} catch (InterruptedException ignore) {
			ignore.printStackTrace();
			System.out.println(" Exception:" + ignore);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(" Exception:" + e);
		}
		return status;
	}
	
	/**
	 * Serves rows from the enclosing fragment's menuList rather than from its own storage.
	 */
	class MenuAdapter extends ArrayAdapter<CabmanMenu> {
		LayoutInflater inflator ;

		public MenuAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			// If the fragment is not attached, getActivity is null and inflator stays unset.
			if(getActivity() != null){
				inflator = getActivity().getLayoutInflater();
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			TextHolder holder = null;

			// View-holder pattern: a new row is inflated once and its child views are cached in
			// the tag. A recycled row reuses that holder and only gets new data.
			if (row == null) {

				if (inflator != null)
					row = inflator.inflate(R.layout.menu_item_layout, parent, false);

				holder = new TextHolder();
				
				holder.menuTitle = (TextView) row.findViewById(R.id.menuTitle);
				holder.icon = (ImageView) row.findViewById(R.id.menuIcon);
				holder.view = row.findViewById(R.id.bgView);

				row.setTag(holder);
			} else
				holder = (TextHolder) row.getTag();

			holder.menuTitle.setText(menuList.get(position).menuName);
			holder.icon.setBackgroundDrawable(getActivity().getResources().getDrawable(menuList.get(position).menuIcon));
			// backgroundColor is already an int, parsed when the entry was built.
			holder.view.setBackgroundColor(menuList.get(position).backgroundColor);

			return row;
		}

		@Override
		public int getCount() {
			return menuList.size();
		}

		@Override
		public CabmanMenu getItem(int position) {
			return menuList.get(position);
		}

	}

	class TextHolder {
		TextView menuTitle;
		ImageView icon;
		View view;
	}

	/**
	 * One menu row: display label, drawable resource id and parsed background color.
	 */
	class CabmanMenu{

		public CabmanMenu() {
			
		}
		public CabmanMenu(String name, int icon,String backgroundColor){
			this.menuName = name;
			this.menuIcon = icon;
			// Color.parseColor turns "#RRGGBB" into an opaque ARGB int, for example "#00A200"
			// becomes 0xFF00A200. A string in an unknown format makes it throw
			// IllegalArgumentException.
			this.backgroundColor = Color.parseColor(backgroundColor);
		}
		
		public String menuName;
		public int menuIcon;
		public int backgroundColor;

	}

}
