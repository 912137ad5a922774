/*
 * Keeps a long-lived TCP link to the dispatch server and turns its '!'-terminated, '|'-separated
 * messages into local database changes and app broadcasts. Commands arrive as Intents in
 * onStartCommand and are passed to a HandlerThread, where ServiceHandler runs onHandleIntent.
 * START_SERVICE starts a separate reading thread that loops in startService. Each pass of that
 * loop connects or reads, resends one stored transaction, sends keep-alives and sends GPS
 * telemetry. Both threads write through the synchronized sendData and share isConnected,
 * isReadingSocket and _skt. needExit, set by stopService, ends the loop, and the wake and Wi-Fi
 * locks are held only between START_SERVICE and stopService.
 */
package com.dt.chauffeurman;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dt.chauffeurman.Models.Transaction;
import com.dt.chauffeurman.utils.DbHelper;
import com.dt.chauffeurman.utils.TMClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

public class TCPClientService extends Service {

    public static final String ACTION_PREFIX = "com.dt.cabmandispatch.";
    public static final String START_SERVICE = ACTION_PREFIX + "START_SERVICE";
    public static final String STOP_SERVICE = ACTION_PREFIX + "STOP_SERVICE";
    public static final String SEND_DATA = ACTION_PREFIX + "SEND_DATA";
    public static final String DATA_EXTRA = ACTION_PREFIX + "DATA_EXTRA";
    public static final String SEND_LOGOUT_COMMAND = "com.dt.cabmandispatch.SEND_LOGOUT_COMMAND";
    /**
     * Compared in sendKeepAlive with the whole seconds elapsed since the last keep-alive.
     */
    public static final int DummyDataInterval = 180; // 3 Minutes
    public static final String TAG = TCPClientService.class.getSimpleName();
    /**
     * Broadcast actions sent to the UI; the alive broadcast also carries an "onConnected" boolean
     * next to TCP_ALIVE_RECEIVER_EXTRA.
     */
    public static final String TCP_ALIVE_RECEIVER = "com.dt.cabmandispatch" + ".SERVICE.ALIVE.STATUS";
    public static final String TCP_ALIVE_RECEIVER_EXTRA = "com.dt.cabmandispatch" + ".isServiceRunning";
    public static final String TCP_LOGGED_IN_EXTRA = "com.dt.cabmandispatch" + ".SERVICE.LOGIN_STATUS";
    public static final String TCP_LOGIN_RECEIVER = "com.dt.cabmandispatch" + ".SERVICE.LOGIN";
    public static final String TCP_SETTINGS_RECEIVER = "com.dt.cabmandispatch" + ".SERVICE.SETTINGS";
    public static final String TCP_ORDER_RECEIVER = "com.dt.cabmandispatch" + ".SERVICE.ORDERS";
    public static final String TCP_FLASH_RECEIVER = "com.dt.cabmandispatch" + ".SERVICE.FLASH";
    public static final String TCP_ERROR_RECEIVER = "com.dt.cabmandispatch" + ".SERVICE.ERROR";
    public static final String TCP_ERROR_RECEIVER_EXTRA = "com.dt.cabmandispatch" + ".error_status";
    public final static String START_TAXIMETER = "com.dt.cabmandispatch" + ".START_TAXIMETER";
    public final static String STOP_TAXIMETER = "com.dt.cabmandispatch" + ".STOP_TAXIMETER";
    /**
     * Set true on every pass of the reading loop and false in onDestroy, so other classes can poll
     * it.
     */
    public static boolean isServiceRunning = false;
    public static String SERVICE_INTENT_COMMAND = "serviceCommand";
    /**
     * Assigned when ServiceHandler is built in onCreate and returned by getInstance.
     */
    public static TCPClientService mClient;
    /**
     * startId of the last command the handler took; stopService passes it to stopSelfResult.
     */
    private static int startId;
    /**
     * Counts loop passes, not seconds: startService decrements it once per pass, and
     * sendTelemetryData resets it from DispatchApp.
     */
    public static int gpsTelemetryTimer = DispatchApp.getGpsTelemetryUpdateInterval();
    private static int login_timer = 5;
    public long dummyDataTimer = 0;
    /**
     * Volatile because stopService may run on the handler thread while the reading thread polls it
     * in startService.
     */
    public volatile boolean needExit = false;
    public HandlerThread thread;
    DbHelper dbHelper;
    NotificationManager notificationManager;
    WifiManager.WifiLock wifiLock;
    PowerManager powerManager;
    WifiManager wifiManager;
    PowerManager.WakeLock wakeLock;
    //Socket Related Variables
    int uid;
    TMClient tmClient;
    /**
     * Volatile so the SEND_DATA busy-wait on the handler thread sees the reading thread clear it.
     */
    volatile boolean isReadingSocket = false;
    boolean isWritingSocket = false;
    boolean isConnected = false;
    //Buffer for Reading Data From Server
    byte[] buf = new byte[1024];
    // Text after the last '!' of the reads so far, the start of a message still arriving
    String pending = "";
    /**
     * Time in milliseconds of the last keep-alive, or of the first check; 0 means not yet set.
     */
    long lastTick = 0;
    Socket _skt;
    Thread socketReadingThread;
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;
    private DbHelper mDbhelper;
    private int transactionTimer = 2;
    /**
     * Once true, closeAndReOpenSocket does not start a nested read loop, so a reconnect is left to
     * the outer loop in startService.
     */
    private boolean isServiceExitRequested = false;

    /**
     * Returns null until onCreate has built the ServiceHandler.
     */
    public static TCPClientService getInstance() {
        return mClient;
    }

    @Override
    public void onDestroy() {
        isServiceRunning = false;
        // stopService sets needExit, so this does a full teardown only when the service is
        // destroyed without a STOP_SERVICE or a failed validation.
        if (!needExit) {
            stopService();
        }
        // Ends the handler thread, so commands still queued there are not run.
        thread.quit();
        if (socketReadingThread != null) {
            socketReadingThread.interrupt();
            socketReadingThread = null;
        }
        interruptTaximeterThread();
        super.onDestroy();

    }

    /**
     * Runs on the HandlerThread for each Intent passed by onStartCommand; a null intent, as a
     * sticky restart can deliver, is ignored.
     */
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String serviceCommand = intent.getAction();
            Log("Service Action-->" + serviceCommand);

            if (serviceCommand.contentEquals(START_SERVICE)) {
                // Keeps a failed read from starting a second startService loop inside the first;
                // reconnection happens in the existing loop.
                isServiceExitRequested = true;

                NotificationCompat.Builder notbuilder = new NotificationCompat.Builder(getApplicationContext());
                Intent mintent = new Intent(getApplicationContext(), DashBoardActivity.class);
                mintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent mypendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mintent, PendingIntent.FLAG_UPDATE_CURRENT);

                notbuilder.setWhen(System.currentTimeMillis())
                        .setContentTitle(getString(R.string.app_name)).setAutoCancel(false)
                        .setOngoing(true)
                        .setLights(Color.BLUE, 100, 3000)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentText("Dispatch Service is Running")
                        .setContentIntent(mypendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher);
                Notification mNotification = notbuilder.build();

                // The socket loop gets its own thread, because Read blocks for up to the 1 s
                // socket timeout and would stall later commands on the handler thread.
                socketReadingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startReadingSocket();
                    }
                });
                socketReadingThread.start();
                // The partial wake lock and the full Wi-Fi lock keep the CPU and radio up while
                // the loop runs; stopService releases both and nulls the fields.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getString(R.string.app_name));
                wakeLock.acquire();
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, getString(R.string.app_name));
                wifiLock.acquire();
                // Foreground notification id 1 is removed by stopForeground(true) in stopService.
                startForeground(1, mNotification);

            } else if (serviceCommand.contentEquals(STOP_SERVICE)) {
                Log.d(TAG, "stop");
                isServiceExitRequested = true;
                stopService();
            } else if (serviceCommand.contentEquals(SEND_DATA)) {
                // While not connected the data is dropped, not queued.
                if (isConnected) {
                    boolean didsendData = false;
                    // Spins on the handler thread until the reading thread is between reads, so
                    // the write does not start while Read is in progress; sendData is synchronized
                    // as well.
                    while (!didsendData) {
                        if (!isReadingSocket) {
                            sendData(intent.getStringExtra(DATA_EXTRA));
                            didsendData = true;
                        }
                    }
                }
            } else if (serviceCommand.contentEquals(SEND_LOGOUT_COMMAND)) {
                if (isConnected) {
                    boolean didsendData = false;
                    while (!didsendData) {
                        if (!isReadingSocket) {
                            sendData(intent.getStringExtra(DATA_EXTRA));
                            didsendData = true;
                        }
                    }
                }
            } else if (serviceCommand.contentEquals(START_TAXIMETER)) {
                // Both taximeter commands do nothing when TMClient has no instance.
                if (TMClient.getInstance() != null) {
                    TMClient.getInstance().initialize(getApplicationContext());
                    TMClient.getInstance().start();
                }
            } else if (serviceCommand.contentEquals(STOP_TAXIMETER)) {
                interruptTaximeterThread();
            }
        }
    }

    private void interruptTaximeterThread() {
        if (TMClient.getInstance() != null) {
            // Sets the exit flag before interrupt, so a thread woken from a wait by the interrupt
            // can see it must stop.
            TMClient.getInstance().shouldExitThread = true;

            TMClient.getInstance().interrupt();
            TMClient.getInstance().invalidate();
        }
    }

    private void startReadingSocket() {
        // Cleared first, because a previous stopService may have left it true and startService
        // would then return at once.
        needExit = false;
        startService();
    }

    /**
     * Order matters: needExit goes up before Close, so a write error during the close does not
     * broadcast a reconnect, and the loop ends on its next check.
     */
    private void stopService() {
        serviceAliveBroadcast(false);
        needExit = true;
        Close();
        if (socketReadingThread != null) {
            socketReadingThread.interrupt();
            socketReadingThread = null;
        }
        interruptTaximeterThread();
        if (wifiLock != null) {
            wifiLock.release();
        }
        wifiLock = null;

        if (wakeLock != null) {
            wakeLock.release();

        }
        wakeLock = null;
        TCPClientService.this.stopForeground(true);
        // Stops the service only if startId is still the latest start request, so a command that
        // arrived later keeps it alive.
        stopSelfResult(startId);
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The Intent and startId travel in a Message to the worker looper; START_STICKY asks the
        // system to recreate the service if it is killed.
        Message message = serviceHandler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        serviceHandler.sendMessage(message);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        dummyDataTimer = 0;
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        thread = new HandlerThread("TCPClientService:WorkerThread");
        thread.start();
        // Two DbHelper instances are created; the socket code uses mDbhelper.
        dbHelper = new DbHelper(getApplicationContext());
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper, this);
        mDbhelper = new DbHelper(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On any failure isConnected stays false, so the next loop pass, 500 ms later, tries again.
     */
    private void ConnectToServer() {
        try {
            Log.d(TAG, "Connecting........");

            _skt = new Socket(getString(R.string.server_ip), GConvert.ToInt(getString(R.string.server_port)));

            _skt.setTcpNoDelay(true);
            // The 1 s read timeout bounds each Read, so the loop keeps sending keep-alives,
            // telemetry and stored transactions even when the server is silent.
            _skt.setSoTimeout(1000);
            _skt.setKeepAlive(true);
            isConnected = true;
            Log.i(TAG, "Connected to Server...");

            // Resetting these counters before the first message goes out keeps the keep-alive
            // count starting from the new connection.
            dummyDataTimer = 0;

            // device registration message
            String data = "^0001|" + DispatchApp.getCommandID() + "|0|813|1|" + DispatchApp.getDeviceID() + "|!";
            // The server answers with command 2, whose flag in fields[2] decides whether the
            // device is validated or the service stops.
            sendData(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Reads at most 1024 bytes per call and passes on only complete messages. Example: pending ""
     * and data "^0002|5|1|!^0040|7": the last '!' is at index 10, so pending becomes "^0040|7" and
     * filterCommand gets "^0002|5|1|!".
     */
    private void Read() {
        try {
            isReadingSocket = true;
            int length = _skt.getInputStream().read(buf, 0, 1024);

            if (length > 0) {
                Log.i(TAG, "Data Received ==>" + new String(buf, 0, length));
                isReadingSocket = false;
                String received = pending + new String(buf, 0, length);
                // With no '!' in the data, lastIndexOf gives -1, so pending keeps the whole text
                // and filterCommand gets an empty string.
                pending = received.substring(received.lastIndexOf('!') + 1);
                filterCommand(received.substring(0, received.length() - pending.length()));
            } else {
                isReadingSocket = false;
                // end of stream: the server closed the connection
                closeAndReOpenSocket();
            }
        } catch (SocketTimeoutException ex) {
            Log.d(TAG, "TimeOut-- No Data");
            isReadingSocket = false;
            // A timeout alone is normal; the link is dropped only if DispatchApp reports no
            // network.
            if (!DispatchApp.isOnline(null)) {
                closeAndReOpenSocket();
                ex.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            isReadingSocket = false;
            Log.d(TAG, "Socket Read-- Exception--" + ex.toString());
            closeAndReOpenSocket();
        } catch (Exception ex) {
            ex.printStackTrace();
            isReadingSocket = false;
            Log.d(TAG, "Socket Read-- Exception--" + ex.toString());
            closeAndReOpenSocket();
        }
    }

    /**
     * Close clears isConnected and pending, so the next pass of startService reconnects; the
     * broadcast tells receivers the service is alive but not connected.
     */
    void closeAndReOpenSocket() {
        isConnected = false;
        Close();
        Intent intent = new Intent(TCP_ALIVE_RECEIVER);
        intent.putExtra(TCP_ALIVE_RECEIVER_EXTRA, true);
        intent.putExtra("onConnected", false);
        sendBroadcast(intent);
        Log.d(TAG, "Reopening Socket on Read Exception");
        if (!isServiceExitRequested) {
            startReadingSocket();
        }
    }

    /**
     * Every second call sends the first stored transaction. It stays in the table and is resent
     * every other pass until a command 23 reply removes it.
     */
    public void checkTransactionAndWrite() {
        transactionTimer--;
        if (transactionTimer <= 0) {
            transactionTimer = 2;
            List<Transaction> trans = mDbhelper.getAllTrans();
            if (!trans.isEmpty()) {
                // The loop bound of 1 sends only the first entry per turn.
                for (int i = 0; i < 1; i++) {
                    sendData(trans.get(i).TransText);
                }
            } else {
                Log.d(TAG, "No Data to sent from Transaction Tbl");
            }
        }
    }

    /**
     * Runs on socketReadingThread until needExit. Each pass takes about 500 ms plus up to 1 s of
     * blocking read, and the counters are measured in these passes.
     */
    public void startService() {
        Log.d(TAG, "Reading Thread Started");
        Log.d(TAG, "isConnected" + isConnected);
        while (!needExit) {
            isServiceRunning = true;
            if (isConnected && _skt != null) {
                serviceAliveBroadcast(true);
                // Reading is skipped while a write is marked in progress; the other periodic work
                // still runs.
                if (!isWritingSocket) {
                    Read();
                }
                checkTransactionAndWrite();
                gpsTelemetryTimer--;
                sendKeepAlive();
                if (gpsTelemetryTimer <= 0) {
                    sendTelemetryData();
                }
            } else {
                ConnectToServer();
            }
            SystemClock.sleep(500);
        }
    }

    /**
     * Example: lastTick set at 0 ms; a call at 180,500 ms computes 180 s, which meets
     * DummyDataInterval, so "^1115||!" is sent and lastTick moves to that call.
     */
    private void sendKeepAlive() {
        long tick = System.currentTimeMillis();
        if (lastTick == 0)
            lastTick = tick;
        dummyDataTimer = (tick - lastTick) / 1000;

        if (dummyDataTimer >= DummyDataInterval) {
            sendData("^1115||!");
            dummyDataTimer = 0;
            lastTick = tick;
        }
    }

    /**
     * Sends only when logged in and location sending is on, but always restarts gpsTelemetryTimer,
     * so a skipped send also waits a full interval.
     */
    private void sendTelemetryData() {
        if (DispatchApp.isLoggedIn() && DispatchApp.shouldSentLocation()) {
            int ignition = 1;
            sendData("^1109" + "|" + DispatchApp.getCommandID() + "|" + DispatchApp.getLatitude() + "|"
                    + DispatchApp.getLongitude() + "|" + DispatchApp.getSpeed() + "|"
                    + DispatchApp.getAngle_direction() + "|" + DispatchApp.getDateFormatted() + "|0|"
                    + DispatchApp.getMeterStatus().getValue() + "|" + DispatchApp.getGPSSyncStatus() + "|"
                    + ignition + "|" + DispatchApp.getOrder_type() + "|" + DispatchApp.getOrder_id() + "|0|"
                    + DispatchApp.getDeviceID() + "|!");
        }
        gpsTelemetryTimer = DispatchApp.getGpsTelemetryUpdateInterval();
    }

    /**
     * Takes one message with '^' and '!' removed and switches on its command code; fields[1] is
     * echoed back in the "^1124" acknowledgements.
     */
    public void processCommand(String command) {
        Log(Parsing.split(command, '|')[0]);
        int commandID;
        String[] fields = Parsing.split(command, '|');

        // Uses the third and fourth characters of the first field, so "0002|5|1|" gives code 2 and
        // "0040|..." gives code 40.
        commandID = GConvert.ToInt(fields[0].substring(2, 4));
        switch (commandID) {
            case 2: // device validation reply
            {
                int validateFlag = GConvert.ToInt(fields[2]);
                if (validateFlag == 1) {
                    Log.i(TAG, "Device Validated!");
                    DispatchApp.setSocketOpened(true);
                    Intent intent = new Intent(TCP_ALIVE_RECEIVER);
                    intent.putExtra(TCP_ALIVE_RECEIVER_EXTRA, true);
                    intent.putExtra("onConnected", true);
                    DispatchApp.setDeviceValidated(true);
                    sendBroadcast(intent);
                    sendTelemetryData();

                }
                else {
                    Intent intent = new Intent(TCP_ERROR_RECEIVER);
                    intent.putExtra(TCP_ERROR_RECEIVER_EXTRA, "Device Invalid");
                    sendBroadcast(intent);
                    DispatchApp.setSocketOpened(false);
                    // An invalid device ends the session: the loop stops and no reconnect is
                    // tried.
                    stopService();
                }
                break;
            }

            case 23: {
                Log.i(TAG, "Device Command Response");
                // A fields[1] of 0 deletes nothing.
                if (GConvert.ToInt(fields[1]) != 0) {
                    mDbhelper.removeTrans(GConvert.ToInt(fields[1]));
                }
                break;
            }

            case 27: // login reply
            {
                Intent intent = new Intent(TCP_LOGIN_RECEIVER);
                // The login broadcast is sent for every value; an unknown value sends it with no
                // login extras.
                switch (GConvert.ToInt(fields[2])) {
                    case 1: {
                        Log.i(TAG, "Login Success|Location Disabled");
                        gpsTelemetryTimer = DispatchApp.getGpsTelemetryUpdateInterval();
                        DispatchApp.setShouldSentLocation(false);
                        intent.putExtra(TCP_LOGGED_IN_EXTRA, true);
                        intent.putExtra("driverName", fields[3]);
                        intent.putExtra("loggedDate", fields[4]);
                        DispatchApp.setIsLoggedIn(true);
                        sendTelemetryData();
                        break;
                    }
                    case 3: {
                        Log.i(TAG, "Login Success|Location Enabled");
                        gpsTelemetryTimer = DispatchApp.getGpsTelemetryUpdateInterval();
                        DispatchApp.setShouldSentLocation(true);
                        intent.putExtra(TCP_LOGGED_IN_EXTRA, true);
                        intent.putExtra("driverName", fields[3]);
                        intent.putExtra("loggedDate", fields[4]);
                        DispatchApp.setIsLoggedIn(true);
                        break;
                    }
                    // Values 0 and 4 are both failures; the reason text in fields[3] is forwarded.
                    case 0:
                    case 4: {
                        intent.putExtra(TCP_LOGGED_IN_EXTRA, false);
                        intent.putExtra("failedStatus", fields[3]);
                        DispatchApp.setIsLoggedIn(false);
                        break;
                    }
                    default:
                        break;
                }
                sendBroadcast(intent);
                break;
            }

            case 30: //Message received
            {
                mDbhelper.insertMessage(GConvert.ToInt(fields[2]), fields[3]);
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER).putExtra("data", ("A new Message '" + fields[3] + "' received!")));

                // Received data is acknowledged only while logged in; when not logged in it is
                // still stored and broadcast.
                if (DispatchApp.isLoggedIn())
                    sendData("^1124|" + fields[1] + "|!");
                break;
            }

            case 40: {
                Log.i(TAG, "Order Received");

                // The whole message, with fields still '|'-joined, is kept for the UI to parse.
                DispatchApp.setTempJob(command);

                Intent mintent = new Intent(TCP_ORDER_RECEIVER);
                sendBroadcast(mintent);

                if (DispatchApp.isLoggedIn())
                    sendData("^1124|" + fields[1] + "|!");

                break;
            }

            case 22: {
                Log.i(TAG, "Location Sent Success");
                break;
            }

            case 34: {
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER).putExtra("data", ("Chuaffer Settings received!")));
                DispatchApp.setChauffeur_settings(command);
                if (DispatchApp.isLoggedIn())
                    sendData("^1124|" + fields[1] + "|!");
                break;
            }

            case 89: {

                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER).putExtra("data", ("A new Expense '" + fields[3] + "' received!")));
                mDbhelper.insertExpense(GConvert.ToInt(fields[2]), fields[3]);

                if (DispatchApp.isLoggedIn())
                    sendData("^1124|" + fields[1] + "|!");
                break;
            }

            case 32: {
                Log.i(TAG, "Flash Message Received");
                if (DispatchApp.isLoggedIn())
                    sendData("^1124|" + fields[1] + "|!");
                Intent hintent = new Intent(TCP_FLASH_RECEIVER);
                hintent.putExtra("command", command);
                sendBroadcast(hintent);
                break;
            }
            case 41: {
                Log.i(TAG, "Revoke Command");
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER).putExtra("data", ("Revoke Command from Server!")));
                if (DispatchApp.isLoggedIn())
                    sendData("^1124|" + fields[1] + "|!");
                // a commenced job is not revoked
                if (mDbhelper.getJob(GConvert.ToInt(fields[2])).status != JobStatus.Commenced.getValue()) {
                    mDbhelper.revokeJob(GConvert.ToInt(fields[2]));
                }
                break;
            }
            case 88: {
                Log.i(TAG, "NRM Message Received");
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER).putExtra("data", ("A new NRM '" + fields[3] + "' received!")));
                mDbhelper.insertNRM(GConvert.ToInt(fields[2]), fields[3]);
                if (DispatchApp.isLoggedIn())
                    sendData("^1124|" + fields[1] + "|!");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Splits on '!' and drops text up to the first '^'; indexOf gives -1 when there is no '^', so
     * the whole piece is kept. A failing message is caught on its own, so later messages in the
     * same read still run.
     */
    public void filterCommand(String rawcmd) {
        try {
            String[] commands = Parsing.split(rawcmd, '!');
            for (int i = 0; i < commands.length; i++) {
                if (!commands[i].isEmpty()) {
                    String filterStr = commands[i].substring(commands[i].indexOf("^") + 1);
                    try {
                        processCommand(filterStr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
/**
 * Splits and strips like filterCommand but only logs each piece; nothing is processed.
 */
public void filterTestCommand(String rawcmd) {
    String[] commands = Parsing.split(rawcmd, '!');
    for (String str : commands)
        Log.e(TAG,str);

    for (int i = 0; i < commands.length; i++) {
        if (!commands[i].isEmpty()) {
            String filterStr = commands[i].substring(commands[i].indexOf("^") + 1);
            Log.e(TAG, filterStr);
        }
    }
}
    /**
     * Clearing pending here keeps a partial message from the old connection from being joined to
     * data on the next one.
     */
    public void Close() {
        try {
            if (_skt != null) {
                _skt.getOutputStream().flush();
            }
            if (_skt != null)
                _skt.close();

            isConnected = false;
            pending = "";
            DispatchApp.setSocketOpened(false);
            Log("Socket Closed!");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void Log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Synchronized because both the handler thread and the reading thread write to the same socket
     * stream.
     */
    public synchronized void sendData(String mdata) {
        try {
            // A message containing "^0025" first broadcasts that a login is under way.
            if (mdata.contains("^0025")) {
                sendLogginginBroadcast();
            }
            isWritingSocket = true;

            Log.d(TAG, "Sending Data--- >" + mdata);

            _skt.getOutputStream().write(mdata.getBytes());
            _skt.getOutputStream().flush();

        } catch (IOException e) {
            e.printStackTrace();
            isWritingSocket = false;

            // After stopService has set needExit, a failed write is only logged; otherwise the
            // socket is closed so the loop reconnects on its next pass.
            if (!needExit) {
                Close();
                Intent intent = new Intent(TCP_ALIVE_RECEIVER);
                intent.putExtra(TCP_ALIVE_RECEIVER_EXTRA, true);
                intent.putExtra("onConnected", false);
                sendBroadcast(intent);
                Log.d(TAG, "ReOpening Socket on Write Exception");
            }
        }
        isWritingSocket = false;
    }

    private void sendLogginginBroadcast() {
        Intent intent = new Intent(TCPClientService.TCP_LOGIN_RECEIVER);
        intent.putExtra("isLoggingIn", true);
        sendBroadcast(intent);
    }

    public void serviceAliveBroadcast(boolean status) {
        Intent intent = new Intent(TCP_ALIVE_RECEIVER);
        intent.putExtra(TCP_ALIVE_RECEIVER_EXTRA, status);
        // "onConnected" comes from DispatchApp's socket flag, which Close clears and a validated
        // device reply sets.
        intent.putExtra("onConnected", DispatchApp.isSocketOpened());
        sendBroadcast(intent);
    }

    /**
     * Static with a WeakReference, so queued messages do not keep a destroyed service alive; a
     * message whose service is gone is dropped.
     */
    private static final class ServiceHandler extends Handler {
        private final WeakReference<TCPClientService> mService;

        ServiceHandler(Looper looper, TCPClientService service) {
            super(looper);
            mService = new WeakReference<TCPClientService>(service);
            // Publishes the service for getInstance as soon as onCreate builds the handler.
            mClient = service;

        }

        @Override
        public void handleMessage(Message msg) {
            // Recorded before the command runs, so a stopService it triggers uses this request's
            // startId.
            startId = msg.arg1;
            TCPClientService service = mService.get();
            if (service != null) {
                service.onHandleIntent((Intent) msg.obj);
            }
        }
    }
}
