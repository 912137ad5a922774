/*
 * Runs the in-cab taximeter screen. One button starts the meter through the Taximeter singleton
 * once the GPS-based or external meter client reports a connection. A second press stops it on a
 * background task, and the button then reads OK, so the next press or a back press opens a docket
 * dialog that queues the finished fare and closes the screen. Live readings arrive through
 * EventBus and are copied onto the text views, while dispatch broadcasts raise flash-message and
 * new-order dialogs whose replies are queued as commands with insertTran. The button label and
 * isTaximeterStarted together decide what a click or a back press does, and the shared alertDialog
 * builder and the cmd array carry state from a dialog to its reply.
 */
package com.dt.chauffeurman;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.fenvilia.config.editor.BXLConfigLoader;
import com.dt.chauffeurman.Models.Job;
import com.dt.chauffeurman.Models.TaxiMeterFare;
import com.dt.chauffeurman.utils.BaseThread;
import com.dt.chauffeurman.utils.LocalTMClient;
import com.dt.chauffeurman.utils.MessageEvent;
import com.dt.chauffeurman.utils.MessageType;
import com.dt.chauffeurman.utils.TMClient;
import com.dt.chauffeurman.utils.Taximeter;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import jpos.POSPrinter;
import jpos.config.JposEntry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;

public class TaximeterActivity extends SherlockFragmentActivity implements View.OnClickListener, DialogInterface.OnClickListener{

    /**
     * Order type used for a new meter run. onCreate sets it to OrderType.TaxiMeter and the
     * DeviceOrderTypeUno intent extra may replace it. It decides how the order id is chosen and
     * whether the job is revoked when the meter stops.
     */
    public int DeviceOrderTypeUno = 0;
    /**
     * Set when a TaxiMeterFromApplication run stops, so the start branch refuses a second run on
     * the same application order.
     */
    public boolean isJobClosed = false;

    /**
     * True from a successful start until the stop task's background step finishes. While it is
     * true, back presses are ignored and a click stops the meter.
     */
    boolean isTaximeterStarted = false;
    Button startStopButton;

    /**
     * One builder shared by showOrderAlert and showFlashMessage. Each call overwrites the title,
     * the message and all three buttons, so buttons set by the other dialog don't carry over.
     */
    AlertDialog.Builder alertDialog;

    ImageView company_logo;
    TypeFacedTextView km, tariffId, time, hiredStatus, startTime, fare;
    ImageView hiredStatusImage;
    String messageID;
    Button printButton;
    Job thisJob;

    /**
     * Order id from the OrderID extra, used only for TaxiMeterFromApplication runs; it stays empty
     * otherwise.
     */
    String orderId = "";
    /**
     * Reset to 0 at each start and sent as a field of the status command.
     */
    private float trtf = 0;
    private int jobType = 0;
    private int nrmId = 0;
    BroadcastReceiver serviceListener = new ServiceListener();

    private POSPrinter posPrinter;
    private BXLConfigLoader bxlConfigLoader;
    private String logicalName = "";
    /**
     * Filled by getBondedDevices. The picker list is built in the same order, so the index the
     * driver taps selects the matching entry here.
     */
    private List<BTDevice> bondedDevices = new ArrayList<>();

    /**
     * Result of endTaximeter from the stop task. If ending fails, this keeps its earlier value,
     * which is null before any run; the fare then adds 0 to the total and the docket step queues
     * nothing.
     */
    TaxiMeterFare taxiMeterFare;

    /**
     * Formats in GMT whatever the device zone, as two digits each of day, month, year, hour,
     * minute and second, 12 characters in all. processOrderCommand sends this as the trip start.
     */
    public static String getDateFormatted(Date date){
        String format = "ddMMyyHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(date);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_taximeter_new);
        // Without a selected tariff setting the screen closes before EventBus or the receiver are
        // registered; onDestroy tolerates the missing receiver.
        if(DispatchApp.getSelTaxiParameterSetting()==null){
            finish();
        }else{
            DeviceOrderTypeUno = OrderType.TaxiMeter.getValue();
            alertDialog = new AlertDialog.Builder(this);

            // Extras are optional. With none, the run is a plain TaxiMeter order with an empty
            // orderId.
            if(this.getIntent().getExtras()!=null){
                if(getIntent().getExtras().containsKey("DeviceOrderTypeUno")){
                    DeviceOrderTypeUno = this.getIntent().getExtras().getInt("DeviceOrderTypeUno");
                }
                if(getIntent().getExtras().containsKey("OrderID")){
                    orderId = this.getIntent().getExtras().getString("OrderID");
                }
            }


            company_logo = (ImageView)findViewById(R.id.company_logo);
            // The logo is loaded only when a non-empty location is configured.
            if(!DispatchApp.getCompanyLogo().isEmpty()){
                Picasso.with(this).load(DispatchApp.getCompanyLogo()).into(company_logo);
            }

            hiredStatusImage = (ImageView)findViewById(R.id.hiredStatusImage);
            km = (TypeFacedTextView)findViewById(R.id.km);
            startTime = (TypeFacedTextView)findViewById(R.id.startTime);
            tariffId = (TypeFacedTextView)findViewById(R.id.tariffId);
            printButton = (Button)findViewById(R.id.printButton);
            time = (TypeFacedTextView)findViewById(R.id.time);
            hiredStatus = (TypeFacedTextView)findViewById(R.id.hiredStatus);
            fare = (TypeFacedTextView)findViewById(R.id.fare);
            startStopButton = (Button)findViewById(R.id.startStopButton);
            tariffId.setText("TARIFF-" + DispatchApp.getSelTaxiParameterSetting().TariffId);

            startStopButton.setTypeface(TypefaceCache.get(getAssets(), getString(R.string.arial_bold)));
            startStopButton.setOnClickListener(this);
            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    print();
                }
            });

            EventBus.getDefault().register(this);

            // onClick and onDestroy make the same isGPSTaximeter choice, so the client started
            // here is the one checked for a connection and later stopped.
            if(DispatchApp.isGPSTaximeter()){
                LocalTMClient.getInstance().initialize(this);
                LocalTMClient.getInstance().start();
            }else {
                TMClient.getInstance().initialize(this);
                TMClient.getInstance().start();
            }



            // ServiceListener acts only on FLASH, ORDERS and ALIVE.STATUS. The other two actions
            // reach it but fall through every branch.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dt.cabmandispatch.SERVICE.ALIVE.STATUS");
            filter.addAction("com.dt.cabmandispatch.SERVICE.ERROR");
            filter.addAction("com.dt.cabmandispatch.SERVICE.LOGIN");
            filter.addAction("com.dt.cabmandispatch.SERVICE.ORDERS");
            filter.addAction("com.dt.cabmandispatch.SERVICE.FLASH");
            registerReceiver(serviceListener, filter);
        }
    }


    /**
     * Loads the saved printer configuration, or creates a new file when opening fails, and builds
     * the POSPrinter. It then lists bonded devices by name and address. Choosing one stores it
     * through setBluetoothDevice and calls print again, which now finds logicalName set and
     * prints.
     */
    private void bluetoothDialog() throws Exception
    {
        // Refreshed on every call, so newly paired printers show up.
        getBondedDevices();

        try {
            this.bxlConfigLoader = new BXLConfigLoader(this);

            try {
                this.bxlConfigLoader.openFile();
            }catch(Exception e) {
                e.printStackTrace();

                this.bxlConfigLoader.newFile();
            }

            this.posPrinter = new POSPrinter(this);
        }catch(Exception e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose a Device");

        List<String> s = new ArrayList<>();
        for(BTDevice bt : bondedDevices)
            s.add(bt.getDeviceName());
        // -1 preselects nothing. The dialog closes as soon as an item is tapped.
        builder.setSingleChoiceItems(s.toArray(new CharSequence[s.size()]), -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setBluetoothDevice(bondedDevices.get(which));
                dialog.cancel();
                print();
            }
        });
        builder.show();
    }

    /**
     * Leaves exactly one entry in the config: it removes every existing logical name, adds the
     * chosen device and saves the file.
     */
    private void setBluetoothDevice(BTDevice btDevice)
    {
        try {
            for (Object entry : bxlConfigLoader.getEntries()) {
                JposEntry jposEntry = (JposEntry) entry;
                bxlConfigLoader.removeEntry(jposEntry.getLogicalName());
            }
            // Must be set before addEntry, because getProductName reads this field and not its
            // argument. For example, a device whose name contains SPP-R310 gets an entry with
            // product SPP-R310.
            logicalName = btDevice.name;
            bxlConfigLoader.addEntry(btDevice.name, 2, getProductName(btDevice.name), 0, btDevice.address);
            bxlConfigLoader.saveFile();
        }catch(Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        // Stops whichever meter client onCreate started, then drops the EventBus and broadcast
        // registrations.
        super.onDestroy();

        if(DispatchApp.isGPSTaximeter()){
            interruptTaximeterThread(LocalTMClient.getInstance());
        }else {
            interruptTaximeterThread(TMClient.getInstance());
        }

        EventBus.getDefault().unregister(this);
        try {
            unregisterReceiver(serviceListener);
        } catch (IllegalArgumentException e) {
            // Receiver is only registered when onCreate got past the settings check
        }
    }


    /**
     * Builds a status command with the given code and queues it under a fresh command id. For
     * GeneralOrder runs it also writes the status into the local job table. With a null job only
     * the temp job is cleared and nothing is queued.
     */
    private void sendOrderStatus(String mcmd, Job mJob, int status)
    {
        DispatchApp.setTempJob("");
        String id = ""+DispatchApp.getCommandID();
        String deco = "";
        if(mJob!=null){
            // The deco field carries nrmId only for NRMFromDevice jobs and is empty for every
            // other type.
            if(jobType ==  OrderType.NRMFromDevice.getValue())
                deco = nrmId+"";
            String cmd = DispatchApp.createCommand(new String[]{mcmd, id, mJob.orderId,
                    status+ "", mJob.orderType + "", deco, DispatchApp.getDriver_username(), DispatchApp.getLoginID() + "",
                    DispatchApp.getLatitude() + "", DispatchApp.getLongitude() + "", DispatchApp.getSpeed() + "",
                    DispatchApp.getDateFormatted(), DispatchApp.getGPSSyncStatus(), trtf + "", DispatchApp.getDeviceID()});

            DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id), cmd);
            if(jobType== OrderType.GeneralOrder.getValue()){
                DispatchApp.getmDbhelper().updateJobStatus(GConvert.ToInt(mJob.orderId), status);
            }
        }
    }

    /**
     * Works like the four-argument form, but always sends code 1142 with an empty deco field and 0
     * in the trtf slot, and never touches the local job table. The new-order dialog uses this
     * form.
     */
    private void sendOrderStatus(Job mJob, int status)
    {
        DispatchApp.setTempJob("");
        String id = ""+DispatchApp.getCommandID();
        String cmd = DispatchApp.createCommand(new String[]{"1142", id, mJob.orderId, status+"", mJob.orderType+"",
                "", DispatchApp.getDriver_username(), DispatchApp.getLoginID()+"",
                DispatchApp.getLatitude()+"",DispatchApp.getLongitude()+"",DispatchApp.getSpeed()+"",
                DispatchApp.getDateFormatted(), DispatchApp.getGPSSyncStatus(), "0", DispatchApp.getDeviceID()});

        DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id), cmd);
    }



    /**
     * Queues the completed fare: the job id, the driver, the start time from getDateFormatted,
     * distance, duration, total amount and the docket text the driver typed, followed by login,
     * position and jobType. thisJob must already be set by a start.
     */
    private void processOrderCommand(String docketText, TaxiMeterFare taxiMeterFare){

        String id = ""+DispatchApp.getCommandID();
        String cmd = DispatchApp.createCommand(new String[]{"0045", id, "0", thisJob.orderId,
                DispatchApp.getDriver_username(), getDateFormatted(new Date(taxiMeterFare.startTime)),
                taxiMeterFare.getDistanceTravelledInKm() +"", taxiMeterFare.getDuration() +"", "", "", "", "",
                taxiMeterFare.totalAmount +"", "", "", docketText, DispatchApp.getLoginID()+"",
                DispatchApp.getLatitude()+"",DispatchApp.getLongitude()+"",DispatchApp.getSpeed()+"",
                DispatchApp.getDateFormatted() , DispatchApp.getGPSSyncStatus(), jobType +"", DispatchApp.getDeviceID()});



        DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id), cmd);

    }

    //EventBus

    @Subscribe
    public void onEventMainThread(final MessageEvent messageEvent)
    {
        // With EventBus's default posting thread mode, this handler runs on the sender's thread,
        // so it switches to the UI thread before touching views. Events of other types, and events
        // without data, are ignored.
        if(messageEvent.messageType == MessageType.TaximeterData){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(messageEvent.taximeterData != null) {
                        km.setText("" + messageEvent.taximeterData.km);
                        tariffId.setText( messageEvent.taximeterData.tariffId);
                        time.setText("" + messageEvent.taximeterData.elapsedTime);
                        fare.setText("" +messageEvent.taximeterData.totalAmount);
                    }



                }
            });
        }
    }

    @Override
    public void onBackPressed() {

        // Back is ignored while the meter runs. Before a run (START) it leaves the screen; after a
        // stop (OK) it opens the docket dialog instead.
        if(isTaximeterStarted){

        }else{
            if(startStopButton.getText().toString().contentEquals("START")){
                super.onBackPressed();
            }else if(startStopButton.getText().toString().contentEquals("OK")){
                showDocketDialogue();
            }
        }


    }

    /**
     * Shuts a client thread down in order: stopClient, then interrupt to break any blocking wait,
     * then join(0), which waits without a time limit until the thread ends, and only then
     * invalidate.
     */
    private void interruptTaximeterThread(BaseThread thread) {

        if (thread != null) {
            thread.stopClient();
            thread.interrupt();

            try {
                thread.join(0);
            } catch (InterruptedException e) {

            }
            thread.invalidate();
        }
    }


    @Override
    public void onClick(View v) {

        // The button label is the state. OK means a stopped fare is waiting for its docket; START
        // or STOP fall through to isTaximeterStarted.
        if(startStopButton.getText().toString().contentEquals("OK")){
            showDocketDialogue();
        }else{
            if(!isTaximeterStarted){
                //Start Taximeter
                try {
                    if(isJobClosed){
                        DispatchApp.Toast(this, "Job Already completed!");
                    }else {
                        // Each start builds a fresh Job. jobType copies the order type so that
                        // sendOrderStatus and processOrderCommand use it.
                        thisJob = new Job();
                        jobType = DeviceOrderTypeUno;
                        trtf = 0;
                        thisJob.orderType = DeviceOrderTypeUno;
                        // TaxiMeter runs get a local id of TXM followed by the order counter, e.g.
                        // TXM17 for counter 17. Application runs reuse the id from the intent.
                        if (DeviceOrderTypeUno == OrderType.TaxiMeter.getValue()) {
                            thisJob.orderId = "TXM" + DispatchApp.getOrderCounter();
                        } else if (DeviceOrderTypeUno == OrderType.TaxiMeterFromApplication.getValue()) {
                            thisJob.orderId = orderId;
                        }

                        boolean isConnected = false;

                        if(DispatchApp.isGPSTaximeter()){
                            isConnected = LocalTMClient.getInstance().isConnected();
                        }else {
                            isConnected = TMClient.getInstance().isConnected();
                        }



                        // Initialization is attempted only with a connected client. A failure in
                        // either check leaves the button on START, so the driver can try again.
                        if (isConnected) {
                            fare.setAnimation(null);
                            fare.setVisibility(View.VISIBLE);
                            boolean status = Taximeter.getInstance().initializeTaximeter();

                            if (!status) {
                                DispatchApp.Toast(this, "Taximeter Start Failed!");
                            } else {
                                Taximeter.getInstance().start();
                                isTaximeterStarted = true;
                                startStopButton.setText("STOP");

                                int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                                View decorView = getWindow().getDecorView();
                                decorView.setSystemUiVisibility(uiOptions);

                                // Reports the run as commenced through the four-argument
                                // sendOrderStatus, so GeneralOrder runs also update the local job
                                // row.
                                sendOrderStatus("1142", thisJob, JobStatus.Commenced.getValue());
                                hiredStatus.setText("HIRED");
                                hiredStatusImage.setImageResource(R.drawable.hired);

                                startTime.setText(DispatchApp.getTimeFormat().print(new DateTime()));
                            }
                        } else {
                            DispatchApp.Toast(this, "Taximeter Start Failed");


                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    DispatchApp.Toast(this, "Error Starting Taximeter!");
                }
            }else {

                //Stop Taximeter
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        DispatchApp.showProgressDialog(TaximeterActivity.this, 1);
                    }

                    @Override
                    protected Void doInBackground(Void... params) {

                        try {
                            // Ending the meter and joining its thread can block, so both run off
                            // the UI thread while the progress dialog from onPreExecute is shown.
                            taxiMeterFare = Taximeter.getInstance().endTaximeter();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs even when endTaximeter throws, so the meter thread is always shut
                        // down.
                        interruptTaximeterThread(Taximeter.getInstance());
                        isTaximeterStarted = false;
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        startStopButton.setText("OK");
                        DispatchApp.showProgressDialog(TaximeterActivity.this, 0);
                        fare.startAnimation(AnimationUtils.loadAnimation(TaximeterActivity.this, R.anim.fadein_out_repeat));
                        // Adds this fare to the driver's running total. For example, a 12.50 fare
                        // on a stored 40.00 gives 52.50. Without a fare, the stored total is
                        // written back unchanged.
                        float totalFare = (float)((taxiMeterFare!=null? taxiMeterFare.totalAmount:0) + DispatchApp.getTotalDriverFare());
                        DispatchApp.setTotalDriverFare(totalFare);
                        DispatchApp.setTripCount();

                        // Application orders are revoked locally and marked closed, so the start
                        // branch won't reuse them.
                        if(DeviceOrderTypeUno==OrderType.TaxiMeterFromApplication.getValue()){
                            DispatchApp.getmDbhelper().revokeJob(GConvert.ToInt(thisJob.orderId));
                            isJobClosed = true;
                        }
                        hiredStatusImage.setImageResource(R.drawable.stopped);
                    }
                }.execute();

            }

        }

    }

    /**
     * Asks for a docket number. Cancel shows a reminder toast and opens the dialog again; OK
     * queues the fare, if there is one, and then finishes the activity.
     */
    private void showDocketDialogue(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // Pass null as the parent view because it goes in the dialog layout
        View dialogueView = inflater.inflate(R.layout.docket_dialog, null);
        final EditText docketText = (EditText) dialogueView
                .findViewById(R.id.docketno);
        builder.setView(dialogueView);

        builder.setTitle(getString(R.string.order_docket_label));
        builder.setIcon(R.drawable.ic_launcher);
        builder.setPositiveButton(getString(R.string.ok_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.setNegativeButton(getString(R.string.cancel_label),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface,
                                        int paramInt) {
                        DispatchApp.Toast(TaximeterActivity.this,
                                getString(R.string.enter_docket_label));
                        showDocketDialogue();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

        // Replace the positive button's listener after show() so the click can be handled here
        Button theButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        // A View listener on the button bypasses the dialog's automatic dismissal, which is why
        // dismiss and finish are called here.
        theButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a fare nothing is queued, but the screen still closes.
                if (taxiMeterFare != null)
                    processOrderCommand(docketText.getText().toString(),taxiMeterFare);
                alert.dismiss();
                finish();
            }
        });
    }

    /**
     * Rebuilds bondedDevices from the default adapter's paired list. On hardware without Bluetooth
     * the adapter is null; the exception is caught and the list stays empty.
     */
    public void getBondedDevices()
    {
        try {
            this.bondedDevices.clear();
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = defaultAdapter.getBondedDevices();
            for (BluetoothDevice device : pairedDevices) {
                BTDevice btDevice = new BTDevice();
                btDevice.address = device.getAddress();
                btDevice.name = device.getName();
                this.bondedDevices.add(btDevice);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call, with no logicalName, only opens the device picker. Once a device is chosen,
     * this method runs again and prints.
     */
    private void print()
    {
        String data = "HELLO TAXIMETER";
        if(logicalName.isEmpty()) {
            try {
                bluetoothDialog();
            }catch(Exception e) {
                e.printStackTrace();
            }

        }else{
            try {
                // open, claim and enable happen in this order before printNormal. The finally
                // block closes the printer after both success and failure.
                posPrinter.open(logicalName);
                posPrinter.claim(0);
                posPrinter.setDeviceEnabled(true);
                posPrinter.setCharacterSet(437);

                String ESCAPE_CHARACTERS = new String(new byte[]{0x1b, 0x7c});
                String ESCAPE_ALIGN_RIGHT = ESCAPE_CHARACTERS + "rA";
                String ESCAPE_BOLD = ESCAPE_CHARACTERS + "bC";

                // The two escape prefixes go before the text and two line breaks after it.
                posPrinter.printNormal(2,    ESCAPE_ALIGN_RIGHT + ESCAPE_BOLD + data + "\n\n");
            } catch (Exception e) {
                e.printStackTrace();
                // Errors are shown to the driver as a toast with the exception message.
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            } finally {
                try {
                    posPrinter.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Maps the logicalName field, not the argument, to a product string by substring search. A
     * name containing SPP-R200II becomes SPP-R200III only when it is longer than 11 characters, so
     * a name of exactly SPP-R200II (10 characters) stays SPP-R200II. A name that matches none of
     * the models returns null.
     */
    private String getProductName(String name)
    {
        String str = null;
        if(this.logicalName.indexOf("SPP-R200II") >= 0) {
            str = "SPP-R200II";
            if(this.logicalName.length() > 11) {
                str = "SPP-R200III";
            }
        } else if(this.logicalName.indexOf("SPP-R210") >= 0) {
            str = "SPP-R210";
        } else if(this.logicalName.indexOf("SPP-R310") >= 0) {
            str = "SPP-R310";
        } else if(this.logicalName.indexOf("SPP-R300") >= 0) {
            str = "SPP-R300";
        } else if(this.logicalName.indexOf("SPP-R400") >= 0) {
            str = "SPP-R400";
        }
        return str;
    }


    /**
     * Shows a non-cancelable new-order dialog for the raw order command, with its tilde-separated
     * details on separate lines.
     */
    public void showOrderAlert(final String cmd) {

        notifySound();

        final Job mJob = new Job( cmd);

        alertDialog.setTitle(getString(R.string.new_order_label));
        alertDialog.setMessage(mJob.orderDetails.replace("~", "\n"));
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setPositiveButton(getString(R.string.accept_label),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {


                        // Accept reports OrderReceived, stores the job from the raw command, then
                        // reports Pending and stores that status, in that order.
                        sendOrderStatus(mJob, JobStatus.OrderReceived.getValue());

                        DispatchApp.getmDbhelper().insertJob(GConvert.ToInt(mJob.orderId), cmd);

                        sendOrderStatus(mJob, JobStatus.Pending.getValue());
                        DispatchApp.getmDbhelper().updateJobStatus(GConvert.ToInt(mJob.orderId), JobStatus.Pending.getValue());

                    }
                });
        alertDialog.setNegativeButton(getString(R.string.reject_label),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        sendOrderStatus(mJob, JobStatus.Rejected.getValue());
                    }
                });
        // Clears any neutral button a flash message left on the shared builder.
        alertDialog.setNeutralButton(null, null);

        final AlertDialog mAlert = alertDialog.create();
        mAlert.setCancelable(false);

        mAlert.show();

        final Handler mHandler = new Handler();
        // order duration is given in seconds
        final long delayInMilliseconds = mJob.duration * 1000;

        // If the driver hasn't answered when the order's duration runs out (e.g. 30 seconds,
        // posted as 30000 ms), the alert is cancelled and a timeOut status is reported. An alert
        // that was already answered is no longer showing and is left alone.
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mAlert.isShowing()) {
                    sendOrderStatus(mJob, JobStatus.timeOut.getValue());
                    mAlert.cancel();
                }
            }
        };
        mHandler.postDelayed(mRunnable, delayInMilliseconds);
    }



    /**
     * Fields of the last flash message, kept for the dialog click handler; a newer flash message
     * replaces them.
     */
    String[] cmd;
    /**
     * Splits the command on '|' and reads fixed positions: 2 is the message id, 3 the title, 4 the
     * text, 5 to 7 the positive, negative and neutral labels, and 9 the display time. An empty
     * label removes that button, and a time of 0 keeps the dialog open until it is answered.
     */
    public void showFlashMessage(String command) {
        notifySound();
        cmd = Parsing.split(command, '|');
        messageID = cmd[2];
        alertDialog.setTitle(cmd[3]);
        alertDialog.setMessage(cmd[4]);
        alertDialog.setIcon(R.drawable.ic_launcher);
        if (!cmd[5].isEmpty())
            alertDialog.setPositiveButton(cmd[5], this);
        else
            alertDialog.setPositiveButton(null, null);
        if (!cmd[6].isEmpty())
            alertDialog.setNegativeButton(cmd[6], this);
        else
            alertDialog.setNegativeButton(null, null);
        if (!cmd[7].isEmpty())
            alertDialog.setNeutralButton(cmd[7], this);
        else
            alertDialog.setNeutralButton(null, null);
        final AlertDialog mAlert = alertDialog.create();
        mAlert.setCancelable(false);


        mAlert.show();

        if (!cmd[9].contentEquals("0")) {

            final Handler mHandler = new Handler();
            // display time is given in seconds
            final long delayInMilliseconds = GConvert.ToInt64(cmd[9]) * 1000;

            Runnable mRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mAlert.isShowing()) {
                        mAlert.cancel();
                    }
                }
            };
            mHandler.postDelayed(mRunnable, delayInMilliseconds);

        }
    }

    /**
     * Receivers registered with registerReceiver run on the main thread, so the dialogs can be
     * shown directly from here.
     */
    class ServiceListener extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent != null) {
                if (intent.getAction().contentEquals(
                        "com.dt.cabmandispatch.SERVICE.FLASH")) {

                    showFlashMessage(intent.getStringExtra("command"));

                } else if (intent.getAction().contentEquals(
                        "com.dt.cabmandispatch.SERVICE.ORDERS")) {

                    // The order is read from DispatchApp's temp job, not from the intent;
                    // sendOrderStatus clears it later.
                    if(DispatchApp.getTempJob()!=null){
                        showOrderAlert(DispatchApp.getTempJob());
                    }

                } else if (intent.getAction().contentEquals(
                        "com.dt.cabmandispatch.SERVICE.ALIVE.STATUS")) {
                    // A missing extra counts as not running.
                    boolean status = intent.getBooleanExtra("com.dt.cabmandispatch.isServiceRunning", false);

                    DispatchApp.setServiceRunning(status);

                    if (status) {
                        if (intent.getExtras()
                                .containsKey("onConnected")) {

                        }
                    }

                }
            }

        }


    }

    @Override
    protected void onResume() {
        // Rechecks GPS and automatic time every time the screen comes back.
        super.onResume();

        DispatchApp.buildAlertMessageNoGpsIfRequired(this);
        DispatchApp.checkAutoDateTimeEnabled(this);
    }

    /**
     * Handles the flash-message buttons. Android's positive, negative and neutral ids are -1, -2
     * and -3, so Math.abs picks the labels cmd[5], cmd[6] and cmd[7]; any other id replies with an
     * empty string.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        String messageToReply = "";
        // The switch reads the cmd field holding the last flash message; the local cmd declared
        // below shadows it only after the switch.
        switch (Math.abs(which)) {
            case 1:
                messageToReply = cmd[5];
                break;
            case 2:
                messageToReply = cmd[6];
                break;
            case 3:
                messageToReply = cmd[7];
                break;
        }
        String id = ""+DispatchApp.getCommandID();
        String cmd = DispatchApp.createCommand(new String[]{"0033",id, messageID,
                messageToReply,DispatchApp.getLoginID()+"",
                DispatchApp.getLatitude()+"",DispatchApp.getLongitude()+"",
                DispatchApp.getSpeed()+"",DispatchApp.getDateFormatted(),
                DispatchApp.getGPSSyncStatus(), DispatchApp.getDeviceID()});

        DispatchApp.getmDbhelper().insertTran(GConvert.ToInt(id), cmd);
    }

    /**
     * Wakes the screen with a full wake lock, starts the beep and releases the lock right away.
     * Playback goes on, ON_AFTER_RELEASE keeps the screen lit briefly, and the player releases
     * itself when playback completes.
     */
    public void notifySound() {
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "MyLock");
            wl.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MediaPlayer mp = MediaPlayer.create(TaximeterActivity.this, R.raw.beep);

        mp.setVolume(1.0f, 1.0f);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
        if (wl != null)
            try {
                wl.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
    
    
    /**
     * Holds a paired device's address and name for the picker.
     */
    class BTDevice
    {
    	String address;
    	String name;
    	
    	BTDevice()
    	{
    		
    	}
    	
    	/**
    	 * Label shown in the picker: the name followed by the address in parentheses.
    	 */
    	String getDeviceName()
    	{
    		return this.name+"("+this.address+")";
    	}
    	
    }
}
