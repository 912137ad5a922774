/*
 * Keeps a long-lived TCP connection from the device to a dispatch server, and turns the server's
 * '!'-terminated text messages into database writes, broadcasts and replies. Start requests reach
 * onStartCommand, are queued to a ServiceHandler on a worker HandlerThread, and onHandleIntent
 * acts on each request's action. START_SERVICE spawns a reading thread whose startService loop
 * connects, reads, resends stored transactions and sends keepalive and location messages on every
 * pass. Incoming bytes flow Read → filterCommand → processCommand. Both threads share the socket
 * channel and the flags isConnected, isReadingSocket, isWritingSocket and needExit, and
 * stopService tears all of it down.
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
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;

/**
 * Returns null from onBind, so clients drive it only through start intents, the static fields and
 * the broadcasts it sends.
 */
public class TCPClientServiceNIO extends Service {
    /**
     * Every action and broadcast name below is this prefix plus a suffix, so senders and receivers
     * must build names from these constants to match.
     */
    public static final String ACTION_PREFIX = "com.dt.cabmandispatch.";
    public static final String START_SERVICE = ACTION_PREFIX + "START_SERVICE";
    public static final String STOP_SERVICE = ACTION_PREFIX + "STOP_SERVICE";

    public static final String SEND_DATA = ACTION_PREFIX + "SEND_DATA";
    public static final String SEND_LOGOUT_COMMAND = ACTION_PREFIX + "SEND_LOGOUT_COMMAND";
    public static final String START_TAXIMETER = ACTION_PREFIX + "START_TAXIMETER";
    public static final String STOP_TAXIMETER = ACTION_PREFIX + "STOP_TAXIMETER";
    /**
     * Seconds without a keepalive after which sendKeepAlive writes one; it is compared with the
     * elapsed seconds in dummyDataTimer.
     */
    public static final int DummyDataInterval = 180;
    public static final String TAG = TCPClientServiceNIO.class.getSimpleName();
    public static String SERVICE_INTENT_COMMAND = "serviceCommand";
    public static final String DATA_EXTRA = ACTION_PREFIX + "DATA_EXTRA";
    /**
     * Set true on every pass of the reading loop, even while disconnected, and false in onDestroy.
     */
    public static boolean isServiceRunning = false;
    //the TCPClient service's main receivers
    public static final String TCP_ALIVE_RECEIVER = ACTION_PREFIX + "SERVICE.ALIVE.STATUS";
    public static final String TCP_ALIVE_RECEIVER_EXTRA = ACTION_PREFIX + "isServiceRunning";
    public static final String TCP_LOGIN_RECEIVER = ACTION_PREFIX + "SERVICE.LOGIN";
    public static final String TCP_ORDER_RECEIVER = ACTION_PREFIX + "SERVICE.ORDERS";
    public static final String TCP_FLASH_RECEIVER = ACTION_PREFIX + "SERVICE.FLASH";
    public static final String TCP_ERROR_RECEIVER = ACTION_PREFIX + "SERVICE.ERROR";
    public static final String TCP_ERROR_RECEIVER_EXTRA = ACTION_PREFIX + "error_status";
    public static final String TCP_LOGGED_IN_EXTRA = ACTION_PREFIX + "SERVICE.LOGIN_STATUS";
    public static final String TCP_SETTINGS_RECEIVER = ACTION_PREFIX + "SERVICE.SETTINGS";
    //the single instance of the TCPClientService
    public static TCPClientServiceNIO mClient;
    /**
     * Counts reading-loop passes, not seconds: startService subtracts one per pass and
     * sendTelemetryData reloads it. With an interval of 10, a report goes out after about ten
     * passes, each lasting at least 500 ms.
     */
    public static int gpsTelemetryTimer = DispatchApp.getGpsTelemetryUpdateInterval();
    private static int login_timer = 5;
    /**
     * Latest start id, stored by ServiceHandler before each intent is handled; stopSelfResult
     * stops the service only if no newer start request has arrived since.
     */
    private static int startId;
    DbHelper dbHelper;
    private DbHelper mDbhelper;
    public HandlerThread thread;
    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;
    NotificationManager notificationManager;
    WifiManager wifiManager;
    WifiManager.WifiLock wifiLock;
    /**
     * Whole seconds since the last keepalive, recomputed by sendKeepAlive from lastTick.
     */
    public long dummyDataTimer = 0;
    /**
     * Ends the startService loop; volatile because stopService may set it from a thread other than
     * the one running the loop.
     */
    public volatile boolean needExit = false;
    TMClient tmClient;

    /**
     * True while Read is inside the socket read; SEND_DATA and SEND_LOGOUT_COMMAND spin on the
     * worker thread until it clears before writing.
     */
    volatile boolean isReadingSocket = false;
    /**
     * startService skips Read while isWritingSocket is set; isConnected decides whether a loop
     * pass reads or tries to reconnect.
     */
    boolean isWritingSocket = false, isConnected = false;
    SocketChannel crunchifyClient;

    Thread socketReadingThread;
    int uid;
    byte[] buf = new byte[1024];
    // Text after the last '!' of the reads so far, the start of a message still arriving
    String pending = "";
    private ServiceHandler serviceHandler;
    private Looper serviceLooper;
    /**
     * Wall-clock milliseconds of the last keepalive, 0 until the first sendKeepAlive call.
     */
    long lastTick = 0;
    /**
     * Counts down once per loop pass; at zero the stored transactions are checked and it is reset
     * to 2, so the check runs every second pass.
     */
    private int transactionTimer = 2;
    /**
     * While false, closeAndReOpenSocket restarts the reading loop itself; START_SERVICE and
     * STOP_SERVICE both set it true.
     */
    private boolean isServiceExitRequested = false;

    /**
     * Null until onCreate has built the ServiceHandler.
     */
    public static TCPClientServiceNIO getInstance() {
        return mClient;
    }

    @Override
    public void onDestroy() {
        isServiceRunning = false;
        // stopService sets needExit, so this runs it only when no earlier stop already closed the
        // socket and released the locks.
        if (!needExit) {
            stopService();
        }
        // Quitting the looper drops intents still queued and ends the worker HandlerThread.
        thread.quit();
        if (socketReadingThread != null) {
            // Interrupting a thread blocked in a SocketChannel read closes the channel and ends
            // that read with an exception.
            socketReadingThread.interrupt();
            socketReadingThread = null;
        }
        interruptTaximeterThread();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order, so a branch that waits
     * delays every later command.
     */
    protected void onHandleIntent(Intent intent) {
        // We need to protect against not being tied to the intent
        // that causes the service to start
        if (intent != null) {
            // Get the action from the intent and the extras
            String serviceCommand = intent.getAction();

            Log("Service Action-->" + serviceCommand);

            // Startup the service normally. Prepare the app and give it a
            // notification.
            if (serviceCommand.contentEquals(START_SERVICE)) {
                // Set here so that, once a read fails, closeAndReOpenSocket leaves reconnection to
                // the outer startService loop.
                isServiceExitRequested = true;
                // prepare the notification
                NotificationCompat.Builder notbuilder = new NotificationCompat.Builder(
                        getApplicationContext());
                // Tapping the ongoing notification opens DashBoardActivity; SINGLE_TOP reuses it
                // if it is already on top.
                Intent mintent = new Intent(getApplicationContext(), DashBoardActivity.class);
                mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(
                        getApplicationContext(), 0, mintent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                notbuilder.setWhen(System.currentTimeMillis())
                        .setContentTitle(
                                getString(R.string.app_name))
                        .setAutoCancel(false).setOngoing(true)
                        .setLights(Color.BLUE, 100, 3000)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentText("Dispatch Service is Running")
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_launcher);

                Notification mNotification = notbuilder.build();

                // The loop blocks in socket reads and sleeps until needExit, so it needs its own
                // thread; the worker thread has to stay free for later intents.
                socketReadingThread = new Thread(new Runnable() {
                    public void run() {
                        startReadingSocket();
                    }

                });
                socketReadingThread.start();

                // Acquire a wakelock so that the service continues to run even
                // if the device sleeps
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        getString(R.string.app_name));
                wakeLock.acquire();

                // Acquire a wifi lock so that the connection to the server is
                // kept while the device sleeps
                wifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL,
                        getString(R.string.app_name));
                wifiLock.acquire();

                // Foreground status with notification id 1 pairs with stopForeground in
                // stopService.
                startForeground(1, mNotification);
            }

            // stop the service and release its resources
            else if (serviceCommand.contentEquals(STOP_SERVICE)) {
                Log.d(TAG, "stop");
                // Set before stopService closes the socket, so the read that then fails on the
                // reading thread does not start a new loop.
                isServiceExitRequested = true;
                stopService();
            }

            // get the data to be sent to the server
            else if (serviceCommand.contentEquals(SEND_DATA)) {
                // Data sent while disconnected is dropped without notice.
                if (isConnected) {
                    boolean didsendData = false;
                    // Busy-waits until the reading thread is outside Read; since that read blocks
                    // until bytes arrive, the write can wait for the server's next message.
                    while (!didsendData) {
                        if (!isReadingSocket) {
                            sendData(intent.getStringExtra(DATA_EXTRA));
                            didsendData = true;
                        }
                    }
                }
            }
            // send the logout command to the server
            else if (serviceCommand.contentEquals(SEND_LOGOUT_COMMAND)) {
                // Same path as SEND_DATA; the logout text arrives ready-made in DATA_EXTRA.
                if (isConnected) {
                    boolean didsendData = false;
                    while (!didsendData) {
                        if (!isReadingSocket) {
                            sendData(intent.getStringExtra(DATA_EXTRA));
                            didsendData = true;
                        }
                    }
                }
            }
            // start the taximeter thread
            else if (serviceCommand.contentEquals(START_TAXIMETER)) {
                if (TMClient.getInstance() != null) {
                    TMClient.getInstance().initialize(getApplicationContext());
                    TMClient.getInstance().start();
                }
            }
            // stop the taximeter thread
            else if (serviceCommand.contentEquals(STOP_TAXIMETER)) {
                interruptTaximeterThread();
            }
        }
    }

    private void interruptTaximeterThread() {
        // Does nothing when TMClient has no instance; stopService and onDestroy call it too, so
        // every shutdown path also stops the taximeter.
        if (TMClient.getInstance() != null) {
            TMClient.getInstance().shouldExitThread = true;
            TMClient.getInstance().interrupt();
            TMClient.getInstance().invalidate();
        }
    }

    private void startReadingSocket() {
        // Reset so a loop started after an earlier stop runs again; the call then blocks in
        // startService until needExit is set.
        needExit = false;
        startService();
    }

    private void stopService() {

        // Receivers hear the service is stopping before the socket closes.
        serviceAliveBroadcast(false);

        // Set before Close so sendData's error path treats the failure as shutdown and skips its
        // disconnect broadcast.
        needExit = true;
        Close();

        if (socketReadingThread != null) {
            socketReadingThread.interrupt();
            socketReadingThread = null;
        }
        interruptTaximeterThread();

        // The locks exist only after START_SERVICE, so the null checks let a stop run before any
        // start; nulling them keeps a second stop from releasing them again.
        if (wifiLock != null) {
            wifiLock.release();
        }

        wifiLock = null;
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = null;
        stopForeground(true);
        // Uses the start id stored by ServiceHandler for the request being handled.
        stopSelfResult(startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // For each start request, send a message to start a job and deliver the
        // start ID so we know which request we're stopping when we finish the
        // job
        Message message = serviceHandler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        serviceHandler.sendMessage(message);

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dummyDataTimer = 0;

        notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);

        // Intents are handled on this HandlerThread rather than the main thread, so onStartCommand
        // returns at once.
        thread = new HandlerThread("TCPClientService:WorkerThread");
        thread.start();
        dbHelper = new DbHelper(getApplicationContext());
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper, this);
        // mDbhelper is the helper used by processCommand and checkTransactionAndWrite.
        mDbhelper = new DbHelper(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Opens a blocking channel that is connected when open returns. Any failure is only logged,
     * isConnected stays false, and startService retries after its 500 ms sleep.
     */
    private void ConnectToServer() {

        try {

            Log.d(TAG, "Connecting........");
            InetSocketAddress crunchifyAddr = new InetSocketAddress(
                    getString(R.string.server_ip),
                    GConvert.ToInt(getString(R.string.server_port)));


            crunchifyClient = SocketChannel.open(crunchifyAddr);
            isConnected = true;
            Log.i(TAG, "Connected to Server...");
            dummyDataTimer = 0;
            // First message on every new connection, carrying the command and device IDs; like
            // every outgoing message it is '^', a code, '|'-separated fields and a closing '!'.
            String data = "^0001" + "|" + DispatchApp.getCommandID() + "|0|813|1|" + DispatchApp.getDeviceID() + "|!";
            sendData(data);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, String.valueOf(ex.getMessage()));
        }
    }

    private void Read() {

        try {
            // Set before the blocking read so SEND_DATA waits; every exit path below clears it.
            isReadingSocket = true;
            if (!crunchifyClient.isConnected()) {
                throw new IOException("Not Connected");
            }

            // A fresh 1024-byte buffer on each call; a message longer than one read is joined
            // through pending.
            ByteBuffer buf = ByteBuffer.allocate(1024);
            int length = crunchifyClient.read(buf);
            buf.flip();
            if (length > 0) {
                Log.i(TAG, "Data Received ==>" + new String(buf.array(), 0, length, "UTF-8"));
                isReadingSocket = false;
                // Example: with pending empty, a read of "^1023|5|!^1030|" leaves pending "^1030|"
                // and passes "^1023|5|!" on; the next read "7|hi|!" completes "^1030|7|hi|!". With
                // no '!' at all, lastIndexOf gives -1, everything goes to pending, and
                // filterCommand gets "".
                String received = pending + new String(buf.array(), 0, length, "UTF-8");
                pending = received.substring(received.lastIndexOf('!') + 1);
                filterCommand(received.substring(0, received.length() - pending.length()));
            } else {
                isReadingSocket = false;
                // end of stream: the server closed the connection
                closeAndReOpenSocket();
            }
        } catch (Exception ex) {
            // Any failure, including a read on a closed channel, ends in closeAndReOpenSocket.
            ex.printStackTrace();
            isReadingSocket = false;
            Log.d(TAG, "Socket Read-- Exception--" + ex.toString());
            closeAndReOpenSocket();
        }

    }

    /**
     * The broadcast reports the service alive but disconnected. When isServiceExitRequested is
     * false, a nested reading loop starts on the current thread; otherwise the outer startService
     * loop sees isConnected false and calls ConnectToServer on its next pass.
     */
    void closeAndReOpenSocket() {
        isConnected = false;
        Close();
        Intent intent = new Intent(TCP_ALIVE_RECEIVER);
        intent.putExtra(TCP_ALIVE_RECEIVER_EXTRA, true);
        intent.putExtra("onConnected", false);
        sendBroadcast(intent);
        Log.d(TAG, "Reopening Socket on Read Exception");
        if (!isServiceExitRequested)
            startReadingSocket();
    }

    /**
     * Every second pass it loads all stored transactions and writes only the first. processCommand
     * deletes a row when code 23 carries its id, so until then the same first row is rewritten
     * every second pass.
     */
    public void checkTransactionAndWrite() {
        transactionTimer--;
        if (transactionTimer <= 0) {
            transactionTimer = 2;
            List<Transaction> trans = mDbhelper.getAllTrans();
            if (trans.isEmpty()) {
                Log.d(TAG, "No Data to sent from Transaction Tbl");
            } else {
                for (int i = 0; i < 1; i++) {
                    sendData(trans.get(i).TransText);
                }
            }
        }
    }

    /**
     * Each pass, when connected, broadcasts alive, reads (blocking), resends transactions, counts
     * down telemetry and checks the keepalive; otherwise it tries to connect. The 500 ms sleep
     * paces reconnect attempts.
     */
    public void startService() {
        Log.d(TAG, "Reading Thread Started");
        Log.d(TAG, "isConnected" + isConnected);
        while (!needExit) {
            isServiceRunning = true;
            if (isConnected && crunchifyClient != null) {
                serviceAliveBroadcast(true);
                // The read is skipped while sendData is writing, but the timers below still
                // advance.
                if (!isWritingSocket) {
                    Read();
                }

                checkTransactionAndWrite();
                gpsTelemetryTimer -= 1;
                sendKeepAlive();
                //If telemetry data is to be sent to the server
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
     * Example: lastTick 1,000,000 ms and tick 1,180,500 ms give 180 s after integer division,
     * which reaches DummyDataInterval, so "^1115||!" is sent and lastTick moves to tick. It runs
     * only once per loop pass, so the real gap can pass 180 s by up to one pass.
     */
    private void sendKeepAlive() {
        long tick = System.currentTimeMillis();
        if (lastTick == 0) {
            lastTick = tick;
        }
        dummyDataTimer = ((tick - lastTick) / 1000);
        if (dummyDataTimer >= DummyDataInterval) {
            sendData("^1115||!");
            dummyDataTimer = 0;
            lastTick = tick;
        }
    }

    /**
     * Sends only while logged in with location sending on, but reloads the countdown either way,
     * so a skipped report waits a full interval.
     */
    private void sendTelemetryData() {
        int ignition = 1; // if device is switched on
        if (DispatchApp.isLoggedIn() && DispatchApp.shouldSentLocation()) {
            String tdata = ("^1109" + "|" + DispatchApp.getCommandID()
                    + "|" + DispatchApp.getLatitude() + "|" + DispatchApp.getLongitude()
                    + "|" + DispatchApp.getSpeed() + "|" + DispatchApp.getAngle_direction() + "|"
                    + DispatchApp.getDateFormatted() + "|0" + "|" + DispatchApp.getMeterStatus().getValue() + "|"
                    + DispatchApp.getGPSSyncStatus() + "|" + ignition + "|" + DispatchApp.getOrder_type() + "|"
                    + DispatchApp.getOrder_id() + "|0|" + DispatchApp.getDeviceID() + "|!");
            sendData(tdata);
        }
        gpsTelemetryTimer = DispatchApp.getGpsTelemetryUpdateInterval();

    }

    /**
     * Takes one message with its '^' and final '!' already removed. The code is characters 2–3 of
     * the first field: a first field of 1023 gives 23. A shorter first field or a missing field
     * throws, which filterCommand catches per message; unknown codes have no effect.
     */
    public void processCommand(String command) {
        Log(Parsing.split(command, '|')[0]);

        String[] fields = Parsing.split(command, '|');
        int commandID = GConvert.ToInt(fields[0].substring(2, 4));

        switch (commandID) {
            // device command response
            case 23:

                Log.i(TAG, "Device Command Response");
                // A nonzero id in field 1 deletes that stored transaction, which stops
                // checkTransactionAndWrite from resending it.
                if (GConvert.ToInt(fields[1]) != 0) {
                    mDbhelper.removeTrans(GConvert.ToInt(fields[1]));
                }
                break;
            // device validation response
            case 2:
                // After success, serviceAliveBroadcast reports onConnected true on every pass, and
                // one location report goes out at once if login allows it.
                if (GConvert.ToInt(fields[2]) == 1) { // 1 Success; 0 Fail
                    Log.i(TAG, "Device Validated!");
                    DispatchApp.setSocketOpened(true);
                    Intent intent = new Intent(TCP_ALIVE_RECEIVER);
                    intent.putExtra(TCP_ALIVE_RECEIVER_EXTRA, true);
                    intent.putExtra("onConnected", true);
                    DispatchApp.setDeviceValidated(true);
                    sendBroadcast(intent);
                    sendTelemetryData();
                } else { // NON-existent device
                    Intent intent = new Intent(TCP_ERROR_RECEIVER);
                    intent.putExtra(TCP_ERROR_RECEIVER_EXTRA, "Device Invalid");
                    sendBroadcast(intent);
                    DispatchApp.setSocketOpened(false);
                    // Runs on the reading thread itself: needExit ends this loop after its current
                    // pass, and writes that fail meanwhile are only printed.
                    stopService();
                }
                break;
            // after login status response.
            case 27:
                // update login status
                Intent intent = new Intent(TCP_LOGIN_RECEIVER);
                // Statuses 3 and 1 both log in and differ only in whether location reports are
                // sent; 0 and 4 carry a failure reason in field 3. Any other value broadcasts the
                // intent with no login extras.
                int loginStatus = GConvert.ToInt(fields[2]);
                switch (loginStatus) {
                    case 3:
                        Log.i(TAG, "Login Success|Location Enabled");
                        gpsTelemetryTimer = DispatchApp.getGpsTelemetryUpdateInterval();
                        DispatchApp.setShouldSentLocation(true);
                        intent.putExtra(TCP_LOGGED_IN_EXTRA, true);
                        intent.putExtra("driverName", fields[3]);
                        intent.putExtra("loggedDate", fields[4]);
                        DispatchApp.setIsLoggedIn(true);
                        break;
                    case 1:
                        Log.i(TAG, "Login Success|Location Disabled");
                        gpsTelemetryTimer = DispatchApp.getGpsTelemetryUpdateInterval();
                        DispatchApp.setShouldSentLocation(false);
                        intent.putExtra(TCP_LOGGED_IN_EXTRA, true);
                        intent.putExtra("driverName", fields[3]);
                        intent.putExtra("loggedDate", fields[4]);
                        DispatchApp.setIsLoggedIn(true);
                        // Location sending was just turned off, so this sends nothing and only
                        // reloads gpsTelemetryTimer.
                        sendTelemetryData();
                        break;

                    case 0:
                    case 4:
                        intent.putExtra(TCP_LOGGED_IN_EXTRA, false);
                        intent.putExtra("failedStatus", fields[3]);
                        DispatchApp.setIsLoggedIn(false);
                        break;
                }
                sendBroadcast(intent);
                break;
            // message from server
            case 30:

                // Field 2 is the stored id and field 3 the text. Field 1 is echoed in the ^1124
                // acknowledgement, sent only when logged in, as in the acknowledging cases below.
                mDbhelper.insertMessage(GConvert.ToInt(fields[2]), fields[3]);
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER)
                        .putExtra("data", "A new Message '" + fields[3] + "' received!"));
                // send message received response
                if (DispatchApp.isLoggedIn()) {
                    String mData = "^1124|" + fields[1] + "|!";
                    sendData(mData);
                }
                break;
            case 32:
                // data flash
                Log.i(TAG, "Flash Message Received");
                if (DispatchApp.isLoggedIn()) {
                    String mData = "^1124|" + fields[1] + "|!";
                    sendData(mData);
                }
                // The whole message, without '^' and '!', goes to the receiver to parse.
                Intent hintent = new Intent(TCP_FLASH_RECEIVER);
                hintent.putExtra("command", command);
                sendBroadcast(hintent);
                break;
            // chauffeur settings from server
            case 34:
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER)
                        .putExtra("data", "Chuaffer Settings received!"));
                // Settings are kept as the raw message text.
                DispatchApp.setChauffeur_settings(command);
                if (DispatchApp.isLoggedIn()) {
                    String mData = "^1124|" + fields[1] + "|!";
                    sendData(mData);
                }
                break;
            case 40:
                // new order from server
                Log.i(TAG, "Order Received");
                // The order is kept as raw message text; receivers of TCP_ORDER_RECEIVER read it
                // from DispatchApp.
                DispatchApp.setTempJob(command);
                Intent mintent = new Intent(TCP_ORDER_RECEIVER);
                sendBroadcast(mintent);
                if (DispatchApp.isLoggedIn()) {
                    String mData = "^1124|" + fields[1] + "|!";
                    sendData(mData);
                }
                break;
            case 41:
                Log.i(TAG, "Revoke Command");
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER)
                        .putExtra("data", "Revoke Command from Server!"));
                if (DispatchApp.isLoggedIn()) {
                    String mData = "^1124|" + fields[1] + "|!";
                    sendData(mData);
                }
                // A job already Commenced is kept; a job in any other status, found by the id in
                // field 2, is revoked.
                if (mDbhelper.getJob(GConvert.ToInt(fields[2])).status != JobStatus.Commenced.getValue())
                    mDbhelper.revokeJob(GConvert.ToInt(fields[2]));
                break;
            // NRM-Message From Server
            case 88:
                Log.i(TAG, "NRM Message Received");
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER)
                        .putExtra("data", "A new NRM '" + fields[3] + "' received!"));
                mDbhelper.insertNRM(GConvert.ToInt(fields[2]), fields[3]);
                if (DispatchApp.isLoggedIn()) {
                    String mData = "^1124|" + fields[1] + "|!";
                    sendData(mData);
                }
                break;
            //Expense from server
            case 89:
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER)
                        .putExtra("data", "A new Expense '" + fields[3] + "' received!"));
                mDbhelper.insertExpense(GConvert.ToInt(fields[2]), fields[3]);
                if (DispatchApp.isLoggedIn()) {
                    String mData = "^1124|" + fields[1] + "|!";
                    sendData(mData);
                }
                break;
            case 22:
                // Acknowledgement of a location report; nothing is stored or answered.
                Log.i(TAG, "Location Sent Success");
                break;
        }
    }


    /**
     * From Read the input is complete messages ending in '!', or empty. Each piece is cut after
     * its first '^', dropping bytes before it; a piece with no '^' passes whole, since -1 + 1 is
     * 0. The inner catch keeps one bad message from stopping the rest.
     */
    public void filterCommand(String rawcmd) {
        try {
            String[] commands = Parsing.split(rawcmd, '!');
            for (int i = 0; i < commands.length; i++) {
                if (!commands[i].isEmpty()) {
                    try {
                        processCommand(commands[i].substring(commands[i].indexOf("^") +
                                1));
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
     * Splits like filterCommand but only logs each raw piece and its text after '^', processing
     * nothing.
     */
    public void filterTestCommand(String rawcmd) {
        String[] commands = Parsing.split(rawcmd, '!');


        for (String str : commands) {
            Log.e(TAG, str);
        }

        for (int i = 0; i < commands.length; i++) {
            if (!commands[i].isEmpty()) {
                String filterStr = commands[i].substring(commands[i].indexOf("^") +
                        1);

                Log.e(TAG, filterStr);
            }
        }


    }


    /**
     * pending is cleared so a partial message from the old connection is not joined to the next
     * connection's first bytes. The DispatchApp socket flag drops, so alive broadcasts report
     * disconnected until a new validation response.
     */
    public void Close() {
        try {
            if (crunchifyClient != null) {
                crunchifyClient.close();
            }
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
     * Called from both the worker and reading threads. A message containing ^0025 first broadcasts
     * isLoggingIn; bytes use the platform default charset.
     */
    public void sendData(String mdata) {
        try {
            if (mdata.contains("^0025"))
                sendLogginginBroadcast();
            isWritingSocket = true;
            byte[] message = new String(mdata).getBytes();
            ByteBuffer buffer = ByteBuffer.wrap(message);
            crunchifyClient.write(buffer);
            Log.d(TAG, "Sending Data--- >" + mdata);
            buffer.clear();
        } catch (Exception e) {
            e.printStackTrace();
            isWritingSocket = false;
            if (!needExit) {
                Close();
                Intent intent = new Intent(TCP_ALIVE_RECEIVER);
                intent.putExtra(TCP_ALIVE_RECEIVER_EXTRA, true);
                intent.putExtra("onConnected", false);
                sendBroadcast(intent);
                Log.d(TAG, "ReOpening Socket on Write Exception");
            }
        }
        // Cleared on both paths so startService resumes reading.
        isWritingSocket = false;
    }

    private void sendLogginginBroadcast() {
        Intent intent = new Intent(TCP_LOGIN_RECEIVER);
        intent.putExtra("isLoggingIn", true);
        sendBroadcast(intent);
    }

    /**
     * status says whether the service is running; onConnected comes from DispatchApp's socket
     * flag, set true here by a successful validation (code 2) and false by Close.
     */
    public void serviceAliveBroadcast(boolean status) {
        Intent intent = new Intent(TCP_ALIVE_RECEIVER);
        intent.putExtra(TCP_ALIVE_RECEIVER_EXTRA, status);
        intent.putExtra("onConnected", DispatchApp.isSocketOpened());
        sendBroadcast(intent);
    }

    /**
     * Holding the service through a WeakReference means a message handled after the service is
     * collected is dropped instead of dispatched.
     */
    private static final class ServiceHandler extends Handler {
        private final WeakReference<TCPClientServiceNIO> mService;

        ServiceHandler(Looper looper, TCPClientServiceNIO service) {
            super(looper);
            mService = new WeakReference<TCPClientServiceNIO>(service);
            // Also publishes the service for getInstance.
            mClient = service;
        }

        @Override
        public void handleMessage(Message msg) {
            // callback for service
            startId = msg.arg1;
            TCPClientServiceNIO service = mService.get();
            if (service != null) {
                service.onHandleIntent((Intent) msg.obj);
            }
        }
    }
}
