/*
 * Provides an ArrayAdapter for Vehicle objects that shows each vehicle's vID in a row layout and
 * filters the rows by that vID. The adapter keeps a copy of the full list taken at construction.
 * The filter builds a matching subset from that copy, and publishResults swaps the subset into
 * items. The isFiltered flag decides whether getCount and getItem read the subset or the full
 * copy. VehicleAdapter is an inner class, so it can only be created through an AdapterUtils
 * instance.
 */
package com.dt.chauffeurman;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.dt.chauffeurman.Models.Vehicle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a context and an inflater; getInstance returns a new instance on each call, not a shared
 * one.
 */
public class AdapterUtils {

	Context ctx;
	LayoutInflater inflater;

	public AdapterUtils(Context context, LayoutInflater inflater) {
		this.ctx = context;
		this.inflater = inflater;
	}

	public static AdapterUtils getInstance(Context context, LayoutInflater inflater) {
		return new AdapterUtils(context, inflater);
	}

	public class VehicleAdapter extends ArrayAdapter<Vehicle> {

		private List<Vehicle> items;
		private int viewResourceId;

		private final String MY_DEBUG_TAG = "VehicleAdapter";
		private List<Vehicle> storeditemsAll; // original data creates once does
												// not clear.
		boolean isFiltered = false;

		public class ViewHolder {
			TypeFacedTextView vName;
		}

		/**
		 * storeditemsAll is a separate copy of the passed list, so filtering never changes it;
		 * items still points at the caller's list until the first publishResults.
		 */
		public VehicleAdapter(Context context, int viewResourceId, List<Vehicle> items) {
			super(context, viewResourceId, items);
			this.items = items;
			this.storeditemsAll = new ArrayList<Vehicle>(items);
			this.viewResourceId = viewResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View lineItemView = convertView;
			// Only a freshly inflated row gets a ViewHolder tag; a recycled row keeps the tag set
			// when it was first inflated.
			if (lineItemView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

				// With a null root, the layout params on the row's root element are not applied.
				lineItemView = layoutInflater.inflate(viewResourceId, null);

				ViewHolder holder = new ViewHolder();
				holder.vName = (TypeFacedTextView) lineItemView.findViewById(R.id.txtSpinner);

				lineItemView.setTag(holder);
			}

			// Reads the same list as getCount.
			Vehicle customer = getItem(position);

			if (customer != null) {

				TextView customerNameLabel = (TextView) lineItemView.findViewById(R.id.txtSpinner);

				if (customerNameLabel != null) {
					customerNameLabel.setText(customer.vID);
				}
			}
			return lineItemView;
		}

		@Override
		public int getCount() {
			// While isFiltered is false the full copy is used, whatever items currently holds.
			return isFiltered ? items.size() : storeditemsAll.size();
		}

		@Override
		public Vehicle getItem(int position) {
			return isFiltered ? items.get(position) : storeditemsAll.get(position);
		}

		Filter nameFilter = new Filter() {

			// The text put back for a chosen entry is the vehicle's vID.
			public String convertResultToString(Object resultValue) {
				String str = ((Vehicle) (resultValue)).vID;
				return str;
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// Matching is a case-insensitive substring test on vID, so "ab" keeps "CAB12". A
				// null or empty constraint returns the full copy.
				if (constraint != null && constraint.length() != 0) {

					List<Vehicle> filvehicles = new ArrayList<Vehicle>();
					for (Vehicle veh : storeditemsAll) {
						if (veh.vID.toLowerCase().contains((constraint.toString()).toLowerCase())) {
							filvehicles.add(veh);
						}
					}
					filterResults.values = filvehicles;
					filterResults.count = filvehicles.size();
				} else {
					filterResults.values = storeditemsAll;
					filterResults.count = storeditemsAll.size();
				}

				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				items = (List<Vehicle>) filterResults.values;
				// Zero matches clear isFiltered, so getCount falls back to the full list: a text
				// that matches nothing shows every vehicle, not an empty list.
				if (filterResults != null && filterResults.count != 0) {
					isFiltered = true;
					notifyDataSetChanged();
				} else {
					isFiltered = false;
					notifyDataSetInvalidated();
				}
			}
		};

		@Override
		public Filter getFilter() {
			return nameFilter;
		}

	}

}
