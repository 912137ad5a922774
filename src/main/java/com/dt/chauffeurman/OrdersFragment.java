/*
 * Shows the driver's stored jobs in a list and lets the driver act on one. On start, every job is
 * loaded through DbHelper into jobsList, and OrderAdapter shares that same list object. A receiver
 * for the order-update action is registered at the same time, so each broadcast reloads the list,
 * and onStop unregisters it. Tapping a taximeter order checks connectivity in the background and
 * opens TaximeterActivity. Any other order shows a confirm dialog whose Move button records a
 * Moving status command and a job status update, then opens ExecutionActivity.
 */
package com.dt.chauffeurman;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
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
import com.dt.chauffeurman.utils.DbHelper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrdersFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

    public static final String ACTION_PREFIX = "com.dt.cabmandispatch.";
    /**
     * Full action name that OrderUpdateReceiver is registered for in onStart. A broadcast must use
     * exactly this string to trigger a reload.
     */
    public static String ORDER_UPDATE_RECEIVER = ACTION_PREFIX
            + "ORDER_RECEIVED";
    OrderAdapter mAdapter;
    ListView orderLv;
    TypeFacedTextView noOrderTv;

    /**
     * Shared with OrderAdapter by reference, so populateOrderList refills it in place instead of
     * replacing it. Assigning a new list here would leave the adapter showing the old one.
     */
    List<Job> jobsList = new ArrayList<Job>();

    BroadcastReceiver orderReceiver = new OrderUpdateReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(getString(R.string.orders_label));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.orders_fragment, container, false);
        orderLv = (ListView) v.findViewById(R.id.ordersList);
        // The fragment itself handles row taps, through onItemClick.
        orderLv.setOnItemClickListener(this);
        noOrderTv = (TypeFacedTextView) v.findViewById(R.id.noOrderInfo);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the home item has an action, and it needs the host to be a DashBoardActivity. The
        // method returns true for every item, so no menu selection is passed on as unhandled.
        switch (item.getItemId()) {

            case R.id.home:
                ((DashBoardActivity) getActivity()).goToHome();
                break;

        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() != null) {
            // The list is filled before the receiver is registered, so the first screen shows the
            // database contents even if no broadcast ever arrives.
            populateOrderList(new DbHelper(getActivity())
                    .getAllJobs());
            getActivity().registerReceiver(orderReceiver,
                    new IntentFilter(OrdersFragment.ORDER_UPDATE_RECEIVER));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() != null) {
            // Paired with the registration in onStart, so the receiver only runs while the
            // fragment is started and orderLv exists.
            getActivity().unregisterReceiver(orderReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps its own reference to the job list and overrides getCount and getItem to read from it,
     * so the list passed to the ArrayAdapter superclass stays empty and unused.
     */
    class OrderAdapter extends ArrayAdapter<Job> {
        LayoutInflater inflator;
        List<Job> jobList;

        public OrderAdapter(Context context, int textViewResourceId,
                            List<Job> _jobs) {
            super(context, textViewResourceId);
            jobList = _jobs;
            // The inflater is taken only while the fragment is attached to an activity.
            if (getActivity() != null) {
                inflator = getActivity().getLayoutInflater();
            }

        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            View row = convertView;
            TextHolder holder;
            // Row views are recycled: a new row is inflated and its three text views are cached in
            // a TextHolder tag only when no convertView is offered. Reused rows just fetch the
            // holder back.
            if (row == null) {
                if (inflator != null) {
                    row = inflator.inflate(R.layout.order_item_layout, parent,
                            false);
                }
                holder = new TextHolder();
                holder.orderDet = (TypeFacedTextView) row
                        .findViewById(R.id.orderDet);
                holder.passengerName = (TypeFacedTextView) row
                        .findViewById(R.id.passengerName);
                holder.pickupTime = (TypeFacedTextView) row
                        .findViewById(R.id.pickupTime);

                row.setTag(holder);
            } else {
                holder = (TextHolder) row.getTag();
            }

            // orderDetails is '~'-separated, with the order text in part 0 and the pickup time in
            // part 1.
            String[] parse = Parsing.split(jobList.get(position).orderDetails, '~');

            String dateString = parse[1];

            // Part 1 starts with the "Time : " label, which has to be removed before the remainder
            // can match the date pattern below.
            dateString = dateString.replace("Time : ", "");

            // The pattern reads an English month abbreviation, day, four-digit year, then hour,
            // minutes and AM/PM, for example "MMM dd yyyy h:mmaa" text such as Jan 05 … 3:30PM.
            // Locale.ENGLISH keeps month names and AM/PM parsing independent of the device
            // language.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd yyyy h:mmaa", Locale.ENGLISH);
            Date convertedDate = new Date();
            try {
                convertedDate = sdf.parse(dateString);
                // On success the time is shown again through Date.toLocaleString, which formats in
                // the device's default locale.
                holder.pickupTime.setText("Pick-up Time:" + convertedDate.toLocaleString());

            } catch (ParseException e) {
                e.printStackTrace();
                // If parsing fails, the untouched part 1 is shown, still including its "Time : "
                // label.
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

    class TextHolder {
        TypeFacedTextView orderDet, passengerName, pickupTime;

    }

    /**
     * Ignores the intent's contents and re-reads every job from the database on each broadcast.
     */
    class OrderUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            populateOrderList(new DbHelper(context).getAllJobs());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, final int position,
                            long id) {
        final Job mJob = (Job) adapter.getItemAtPosition(position);
        // Taximeter orders skip the dialog and go straight to the connectivity check in
        // taximeter().
        if (mJob.orderType == OrderType.TaxiMeterFromApplication.getValue()) {
            taximeter(mJob);
        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(getString(R.string.execute_order_label));
            // Each '~' separator is turned into a line break, so every detail field shows on its
            // own line.
            alertDialog.setMessage(mJob.orderDetails.replace("~", "\n"));
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.setPositiveButton(getString(R.string.move_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // The Moving status is recorded before the activity starts, even if
                            // the fragment has detached and no activity is opened.
                            sendOrderStatus(mJob, JobStatus.Moving.getValue());

                            if (getActivity() != null) {
                                Intent intent = new Intent(getActivity(),
                                        ExecutionActivity.class);
                                // ExecutionActivity gets the order id under nrmId for NRM orders
                                // and under jobId for the two other listed types. jobType is
                                // always added, so the receiver can tell which key to read.
                                if (mJob.orderType == OrderType.NRMFromApplication.getValue()) {
                                    intent.putExtra("nrmId", mJob.orderId);
                                } else if (mJob.orderType == OrderType.GeneralOrder.getValue() ||
                                        mJob.orderType == OrderType.TaxiMeterFromApplication.getValue()) {
                                    intent.putExtra("jobId", mJob.orderId);
                                }

                                intent.putExtra("jobType", mJob.orderType);
                                getActivity().startActivity(intent);
                                getActivity().overridePendingTransition(
                                        R.anim.grow_from_middle,
                                        R.anim.shrink_to_middle);
                            }
                        }
                    });
            alertDialog.setNegativeButton(getString(R.string.cancel_label),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            AlertDialog mAlert = alertDialog.create();
            // Not cancelable, so the dialog can only be closed with Move or Cancel. Cancel changes
            // nothing.
            mAlert.setCancelable(false);
            mAlert.show();
        }
    }

    /**
     * Builds a status command with a fresh command id, the order, the status and the current
     * driver, position, speed, time, GPS sync state and device id. The command is stored with
     * insertTran under that id, and the local job row is then given the same status.
     */
    private void sendOrderStatus(Job mJob, int status) {
        DispatchApp.setTempJob("");
        String id = DispatchApp.getCommandID() + "";
        String cmd = DispatchApp.createCommand(new String[]{
                "1142", id, mJob.orderId, status + "", mJob.orderType + "", "",
                DispatchApp.getDriver_username(), DispatchApp.getLoginID() + "",
                DispatchApp.getLatitude() + "",
                DispatchApp.getLongitude() + "", DispatchApp.getSpeed() + "",
                DispatchApp.getDateFormatted(),
                DispatchApp.getGPSSyncStatus(), "0", DispatchApp.getDeviceID()});
        DispatchApp
                .getmDbhelper()
                .insertTran(GConvert.ToInt(id), cmd);
        DispatchApp.getmDbhelper().updateJobStatus(GConvert.ToInt(mJob.orderId), status);

    }

    /**
     * Refills jobsList in place and shows either the list or the empty-state text. On the first
     * call the adapter is created over jobsList. Later calls only notify it, which is enough
     * because the adapter reads the same list object.
     */
    private void populateOrderList(List<Job> tempJobs) {
        jobsList.clear();
        jobsList.addAll(tempJobs);
        if (jobsList.isEmpty()) {
            orderLv.setVisibility(View.INVISIBLE);
            noOrderTv.setVisibility(View.VISIBLE);
        } else {
            orderLv.setVisibility(View.VISIBLE);
            noOrderTv.setVisibility(View.INVISIBLE);
        }
        if (getActivity() != null) {
            // The adapter is created only once per list view. Replacing it on every refresh would
            // reset the list's scroll state for no gain.
            if (orderLv.getAdapter() == null) {
                mAdapter = new OrderAdapter(getActivity(), 0, jobsList);
                orderLv.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    private void taximeter(final Job mJob) {
        // Needs network, a job, and at least one taxi parameter setting; each missing one ends in
        // a toast and nothing else. The null and empty checks are separate so that isEmpty is
        // never called on null.
        if (DispatchApp.isOnline(getActivity())) {
            if (mJob == null) {
                DispatchApp.Toast(getActivity(), "Error Occurred!");
            } else {
                if (DispatchApp.getTaxiParameterSettings() == null) {
                    DispatchApp.Toast(getActivity(), "No Taxi Parameter!");
                } else if (DispatchApp.getTaxiParameterSettings().isEmpty()) {
                    DispatchApp.Toast(getActivity(), "No Taxi Parameter!");
                } else {

                    new AsyncTask<Void, Void, Void>() {
                        boolean status = false;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            // Flag 1 here and flag 0 in onPostExecute bracket the background check
                            // with the progress dialog.
                            DispatchApp.showProgressDialog(getActivity(), 1);
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // In GPS taximeter mode no device check is needed. Otherwise the
                            // result of the ping in checkBlackBoxConnectivity decides.
                            if (DispatchApp.isGPSTaximeter()) {
                                status = true;
                            } else {
                                status = checkBlackBoxConnectivity();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            DispatchApp.showProgressDialog(getActivity(), 0);
                            // The task can finish after the fragment has detached. In that case it
                            // stops here, because the toast and intent need an activity.
                            if (getActivity() == null) {
                                return;
                            }
                            if (!status) {
                                DispatchApp.Toast(getActivity(), "No Connectivity to BlackBox");
                            } else {
                                // The first taxi parameter setting is always the one selected
                                // before the taximeter opens.
                                DispatchApp.setSelTaxiParameterSetting(DispatchApp.getTaxiParameterSettings().get(0));
                                Intent intent = new Intent(getActivity(), TaximeterActivity.class);
                                intent.putExtra("DeviceOrderTypeUno", mJob.orderType);
                                intent.putExtra("OrderID", mJob.orderId);
                                startActivity(intent);
                            }


                        }

                    }.execute();
                }
            }
        }

    }


    /**
     * Runs one ping to the address in the taximeter_server_ip string resource and blocks until it
     * exits, which is why it is only called from doInBackground. Exit code 0 means a reply came
     * back. Any other code, an IOException or an interruption gives false, and the process is
     * always destroyed afterwards.
     */
    private boolean checkBlackBoxConnectivity() {
        boolean connected = false;
        Runtime runtime = Runtime.getRuntime();
        Process mIpAddrProcess = null;
        try {
            mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + getString(R.string.taximeter_server_ip));
            int mExitValue = mIpAddrProcess.waitFor();
            System.out.println(" mExitValue " + mExitValue);

            if (mExitValue == 0) {
                connected = true;
            } else {
                connected = false;
            }
        } catch (InterruptedException ignore) {
            ignore.printStackTrace();
            System.out.println(" Exception:" + ignore);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(" Exception:" + e);
        } finally {
            if (mIpAddrProcess != null) {
                mIpAddrProcess.destroy();
            }
        }

        return connected;
    }
}
