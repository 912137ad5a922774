/*
 * Keeps one TCP connection to a dispatch server open from a foreground service and exchanges text
 * messages over it: each message starts at '^', ends with '!', and separates its fields with '|'.
 * onStartCommand hands each intent to a HandlerThread. START_SERVICE there posts the notification
 * and starts a separate reading thread whose startService loop connects, reads, resends stored
 * transactions and sends telemetry about once a second until needExit is set. Incoming bytes pass
 * through Read, then filterCommand, then processCommand, which updates DispatchApp and the
 * database, broadcasts results and sends replies. Both threads write through sendData, and they
 * coordinate through the isReadingSocket and isWritingSocket flags.
 */
package com.dt.chauffeurman;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dt.chauffeurman.Models.Transaction;
import com.dt.chauffeurman.utils.DbHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

public class TCPClientServicePre extends Service {

    public static final String START_SERVICE = "com.dt.cabmandispatch.START_SERVICE";
    public static final String STOP_SERVICE = "com.dt.cabmandispatch.STOP_SERVICE";
    public static final String SEND_DATA = "com.dt.cabmandispatch.SEND_DATA";
    public static final String SEND_LOGOUT_COMMAND = "com.dt.cabmandispatch.SEND_LOGOUT_COMMAND";

    public static final String TAG = TCPClientServicePre.class.getSimpleName();
    public static final String ACTION_PREFIX = "com.dt.cabmandispatch.";
    public static final String TCP_ALIVE_RECEIVER = ACTION_PREFIX + "SERVICE.ALIVE.STATUS";
    public static final String TCP_ERROR_RECEIVER = ACTION_PREFIX + "SERVICE.ERROR";
    public static final String TCP_FLASH_RECEIVER = ACTION_PREFIX + "SERVICE.FLASH";
    public static final String TCP_ORDER_RECEIVER = ACTION_PREFIX + "SERVICE.ORDERS";
    public static final String TCP_SETTINGS_RECEIVER = ACTION_PREFIX + "SERVICE.SETTINGS";
    public static final String TCP_LOGIN_RECEIVER = ACTION_PREFIX + "SERVICE.LOGIN";

    public static final String TCP_ALIVE_RECEIVER_EXTRA = ACTION_PREFIX + "isServiceRunning";
    public static final String TCP_LOGGED_IN_EXTRA = ACTION_PREFIX + "SERVICE.LOGIN_STATUS";
    public static final String TCP_ERROR_RECEIVER_EXTRA = ACTION_PREFIX + "error_status";

    public static final String DATA_EXTRA = "com.dt.cabmandispatch.DATA_EXTRA";
    /**
     * Size of buf; one read returns at most this many bytes, so a message can be split across
     * reads, which is why pending exists.
     */
    private static final int MAX_BYTES_TO_READ = 1024;
    /**
     * Holds the start id of the intent handled most recently, so stopService passes that id to
     * stopSelfResult.
     */
    private static int startId;
    /**
     * Set when the ServiceHandler is built in onCreate, so getInstance returns null until the
     * service has been created.
     */
    public static TCPClientServicePre mClient;
    NotificationManager notificationManager;
    Thread socketReadingThread;
    int uid;
    /**
     * True while the reading thread is inside a socket read; it is volatile because the handler
     * thread spins on it before writing.
     */
    volatile boolean isReadingSocket = false;
    /**
     * Set during sendData, and startService skips Read on a pass where it is true.
     */
    boolean isWritingSocket = false;
    boolean isConnected = false;
    Socket _skt;
    byte[] buf;
    // Text after the last '!' of the reads so far, the start of a message still arriving
    String pending = "";
    public static String SERVICE_INTENT_COMMAND = "serviceCommand";
    /**
     * Countdown in loop passes, not milliseconds; when it reaches zero, telemetry is sent and the
     * count is reloaded from DispatchApp.
     */
    public static int gpsTelemetryTimer = DispatchApp.getGpsTelemetryUpdateInterval();
    /**
     * Armed by SEND_DATA and cleared by a login reply or by the login timeout; only while it is
     * set do read timeouts count down login_timer.
     */
    private boolean waitfordata = false;
    /**
     * Loop passes left until the next resend of a stored transaction.
     */
    private int transactionTimer = 5;
    /**
     * Read timeouts left before a login is reported as failed; it is reset to 5 only when it
     * reaches zero.
     */
    private static int login_timer = 5;
    private DbHelper mDbhelper;
    public HandlerThread thread;
    private ServiceHandler serviceHandler;
    private Looper serviceLooper;

    /**
     * Runs onHandleIntent on the worker thread's looper. The service is held through a
     * WeakReference, so a message that arrives after the service has been collected is dropped.
     */
    private static final class ServiceHandler extends Handler {
        private final WeakReference<TCPClientServicePre> mService;

        ServiceHandler(final Looper looper, final TCPClientServicePre service) {
            super(looper);
            mService = new WeakReference<TCPClientServicePre>(service);
            mClient = service;
        }

        @Override
        public void handleMessage(final Message msg) {
            startId = msg.arg1;
            final TCPClientServicePre service = mService.get();
            if (service != null) {
                service.onHandleIntent((Intent) msg.obj);
            }
        }
    }

    /**
     * Does no work on the main thread; it only wraps the intent and its start id in a Message for
     * serviceHandler.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        final Message message = serviceHandler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        serviceHandler.sendMessage(message);
        // START_STICKY lets the system restart the service with a null intent, which
        // onHandleIntent ignores.
        return START_STICKY;
    }

    DbHelper dbHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        buf = new byte[MAX_BYTES_TO_READ];
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        thread = new HandlerThread("TCPClientService:WorkerThread");
        thread.start();
        dbHelper = new DbHelper(getApplicationContext());
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper, this);
        mDbhelper = new DbHelper(getApplicationContext());
    }

    @Override
    public IBinder onBind(final Intent intent){
        return null;
    }

    /**
     * Dispatches on the intent action. Any other action, or a null intent, does nothing.
     */
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String serviceCommand = intent.getAction();
            Log("Service Action-->" + serviceCommand);
            if (serviceCommand.contentEquals(START_SERVICE)) {
                NotificationCompat.Builder notbuilder = new NotificationCompat.Builder(
                        getApplicationContext());
                Intent mintent = new Intent(getApplicationContext(),
                        DashBoardActivity.class);
                mintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent mypendingIntent = PendingIntent.getActivity(
                        getApplicationContext(), 0, mintent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notbuilder
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(getString(R.string.app_name))
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setLights(Color.BLUE, 100, 3000)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentText("Dispatch Service is Running")
                        .setContentIntent(mypendingIntent)
                        .setTicker("CabMan Dispatch")
                        .setSmallIcon(R.drawable.ic_launcher);

                Notification mNotification = notbuilder.build();
                // Makes the service foreground with notification id 1; stopService removes it
                // again with stopForeground(true).
                startForeground(1, mNotification);

                // The endless read loop runs on its own thread so that this handler thread stays
                // free to process later SEND_DATA and STOP_SERVICE intents.
                socketReadingThread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        startReadingSocket();
                    }
                });
                socketReadingThread.start();
            } else if (serviceCommand.contentEquals(STOP_SERVICE)) {
                Log.d(TAG, "stop");
                stopService();
            } else if (serviceCommand.contentEquals(SEND_DATA)) {
                // Data is dropped when no connection is open. Otherwise the handler thread
                // busy-waits until the reader is not inside a read, then writes.
                if (isConnected) {
                    // Starts the login timeout, which Read counts down on each socket timeout.
                    waitfordata = true;
                    boolean didsendData = false;
                    // wait until the reading thread is not blocked on the socket
                    while (!didsendData) {
                        if (!isReadingSocket) {
                            sendData(intent.getStringExtra(DATA_EXTRA));
                            didsendData = true;
                        }
                    }
                }
            } else if (serviceCommand.contentEquals(SEND_LOGOUT_COMMAND)) {
                // Same send path as SEND_DATA, but it does not arm waitfordata, so no login
                // timeout follows.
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
        }
    }

    private void startReadingSocket() {
        // Clears needExit before looping, because an earlier stopService or Close may have left it
        // true, which would end the loop at once.
        needExit = false;
        startService();
    }

    /**
     * Ordering: needExit is set before the socket is closed so the read loop exits instead of
     * reconnecting, and the reader and handler exception paths skip their reconnect branch.
     */
    private void stopService() {
        serviceAliveBroadcast(false);
        needExit = true;
        if (isConnected)
            Close();
        if (socketReadingThread != null)
            socketReadingThread.interrupt();
        socketReadingThread = null;
        stopForeground(true);
        stopSelfResult(startId);
    }

    public static TCPClientServicePre getInstance() {
        return mClient;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A needExit that is still false means the service is being destroyed without
        // STOP_SERVICE, so the same teardown runs here before the looper is quit.
        if (!needExit) {
            stopService();
        }
        thread.quit();
        if (socketReadingThread != null) {
            socketReadingThread.interrupt();
            socketReadingThread = null;
        }
    }

    /**
     * Opens the socket to the host and port in the string resources. On failure it only logs, and
     * the loop retries on its next pass because isConnected stays false.
     */
    private void ConnectToServer() {
        try {
            Log.d(TAG, "Connecting........");
            _skt = new Socket(getString(R.string.server_ip), GConvert.ToInt(getString(R.string.server_port)));
            _skt.setTcpNoDelay(true);
            // The 2000 ms read timeout keeps a read from blocking forever, so the loop keeps
            // turning and the login timeout can count down.
            _skt.setSoTimeout(2000);
            isConnected = true;
            Log.i(TAG, "Connected to Server...");
            // The first message after connecting carries the command id and device id; the
            // server's answer is handled as command 2 in processCommand.
            String data = "^0001|" + DispatchApp.getCommandID() + "|0|813|1|"
                    +DispatchApp.getDeviceID()+ "|!";
            sendData(data);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }

    }

    /**
     * Does one blocking read of up to 1024 bytes. Only complete '!'-terminated text is passed on,
     * and the unfinished tail stays in pending.
     */
    private void Read() {
        Log.d(TAG, "Reading Socket");
        try {
            isReadingSocket = true;
            int length = _skt.getInputStream().read(buf, 0, MAX_BYTES_TO_READ);
            if (length > 0) {
                Log.i(TAG, "Data Received ==>"
                        + new String(buf, 0, length));
                isReadingSocket = false;
                // Example: if pending is "^1123|7" and the read returns "|1|!^11", received is
                // "^1123|7|1|!^11". pending becomes "^11", and "^1123|7|1|!" goes to
                // filterCommand. With no '!', lastIndexOf gives -1, the whole text stays pending,
                // and an empty string is filtered.
                String received = pending + new String(buf, 0, length);
                pending = received.substring(received.lastIndexOf('!') + 1);
                filterCommand(received.substring(0, received.length() - pending.length()));
            } else {
                isReadingSocket = false;
                Log.d(TAG, "No Data");
                if (length < 0) {
                    // A read of -1 means end of stream; it is turned into an IOException so the
                    // general handler below closes the socket and the loop reconnects.
                    throw new IOException("Server closed the connection");
                }
            }
        } catch (SocketTimeoutException ste) {
            Log.d(TAG, "TimeOut-- No Data");
            isReadingSocket = false;
            // Counts read timeouts only while a login is pending. The fifth timeout broadcasts a
            // failed login with "Login Timeout" and disarms the wait.
            if (waitfordata) {
                login_timer--;
                if (login_timer == 0) {
                    Intent intent = new Intent(TCP_LOGIN_RECEIVER);
                    intent.putExtra(TCP_LOGGED_IN_EXTRA, false);
                    intent.putExtra("failedStatus", "Login Timeout");
                    sendBroadcast(intent);
                    waitfordata = false;
                    login_timer = 5;
                }
            }
        } catch (Exception ex) {
            isReadingSocket = false;
            Log.d(TAG, "Socket Read-- Exception--" + ex.toString());
            // Close sets needExit to true, so it is cleared again after the disconnected
            // broadcast. The loop then keeps running and reconnects because isConnected is now
            // false.
            if (!needExit) {
                Close();
                Intent intent = new Intent(TCP_ALIVE_RECEIVER);
                intent.putExtra(TCP_ALIVE_RECEIVER_EXTRA, true);
                intent.putExtra("onConnected", false);
                sendBroadcast(intent);
                Log.d(TAG, "ReOpening Socket on Read Exception");
                needExit = false;
            }

        }
    }


    /**
     * Static and volatile because it is written by the handler thread and the read loop and read
     * by the read loop on every pass.
     */
    public static volatile boolean needExit = false;

    /**
     * Called once per connected loop pass. On every fifth call it resends only the first stored
     * transaction. Rows leave the table when the server answers with command 23.
     */
    public void checkTransactionAndWrite(){
        transactionTimer--;
        if (transactionTimer <= 0) {
            transactionTimer = 5;
            List<Transaction> trans = mDbhelper.getAllTrans();
            if (trans.isEmpty()) {
                Log.d(TAG, "No Data to sent from Transaction Tbl");
            } else {
                for(int i=0;i<1;i++){
                    sendData(trans.get(i).TransText);
                }
            }
        }
    }

    /**
     * Main loop of the reading thread. Each pass connects if needed, or else reports alive, reads
     * unless a write is in progress, handles transactions and counts down telemetry, then sleeps
     * 1000 ms.
     */
    public void startService() {
        Log.d(TAG, "Reading Thread Started");
        while (true) {
            if (needExit) {
                break;
            }
            if (!isConnected) {
                ConnectToServer();
            } else {
                serviceAliveBroadcast(true);
                if(!isWritingSocket)
                    Read();
                checkTransactionAndWrite();
                // The check is == 0, so the countdown must land exactly on zero to trigger a send.
                gpsTelemetryTimer--;
                if (gpsTelemetryTimer == 0) {
                    sendTelemetryData();
                }
            }
            SystemClock.sleep(1000);
        }
    }

    /**
     * Sends a telemetry record only when logged in and location sending is enabled. The timer is
     * reloaded in every case, so the next attempt is a full interval away.
     */
    private void sendTelemetryData() {
        if (DispatchApp.isLoggedIn()) {
            if (DispatchApp.shouldSentLocation()) {
                int ignition = 1;
                sendData("^1109|"
                        + DispatchApp.getCommandID()
                        + "|"
                        + DispatchApp.getLatitude()
                        + "|"
                        + DispatchApp.getLongitude()
                        + "|"
                        + DispatchApp.getSpeed()
                        + "|"
                        + DispatchApp.getAngle_direction()
                        + "|"
                        + DispatchApp.getDateFormatted()
                        + "|"
                        + "0"
                        + "|"
                        +DispatchApp.getMeterStatus().getValue()
                        + "|"
                        + DispatchApp.getGPSSyncStatus()
                        + "|"
                        + ignition
                        + "|"
                        + DispatchApp.getOrder_type() + "|"
                        + DispatchApp.getOrder_id() + "|"
                        + "0"
                        + "|"
                        + DispatchApp.getDeviceID() + "|!");
            }
        }
        gpsTelemetryTimer = DispatchApp.getGpsTelemetryUpdateInterval();
    }

    /**
     * Takes one message with the '^' and '!' already removed. The command number is the third and
     * fourth characters of the first field. Every case checks the field count with hasFields
     * before it indexes fields.
     */
    public void processCommand(String command) {
        final String[] fields = Parsing.split(command, '|');
        if (!hasFields(fields, 1) || fields[0].length() < 4) {
            return;
        }
        Log(fields[0]);
        // Example: a first field of "1102" gives substring(2, 4) = "02", which converts to 2, so
        // that message goes to case 2.
        final int commandID = GConvert.ToInt(fields[0].substring(2, 4));
        switch (commandID) {
            // Answer to the connect message. A third field of 1 marks the device validated and
            // sends telemetry at once; any other value broadcasts an error and shuts the service
            // down.
            case 2:
                if (!hasFields(fields, 3))
                    break;
                if (GConvert.ToInt(fields[2]) == 1) {
                    Log.i(TAG, "Device Validated!");
                    DispatchApp.setSocketOpened(true);
                    Intent intent = new Intent(TCP_ALIVE_RECEIVER);
                    intent.putExtra(TCP_ALIVE_RECEIVER_EXTRA, true);
                    intent.putExtra("onConnected", true);
                    DispatchApp.setDeviceValidated(true);
                    sendBroadcast(intent);
                    sendTelemetryData();
                } else {
                    Intent intent = new Intent(TCP_ERROR_RECEIVER);
                    intent.putExtra(TCP_ERROR_RECEIVER_EXTRA,
                            "Device Invalid");
                    sendBroadcast(intent);
                    DispatchApp.setSocketOpened(false);
                    stopService();
                }
                break;
            case 22:
                Log.i(TAG, "Location Sent Success");
                break;
            // The server confirms a transaction, so the row whose id is in fields[1] is removed
            // and stops being resent.
            case 23:
                Log.i(TAG, "Device Command Response");
                if (!hasFields(fields, 2))
                    break;
                mDbhelper.removeTrans(GConvert.ToInt(fields[1]));
                break;
            // Login result. Statuses 0 and 4 need a failure text in fields[3], and statuses 1 and
            // 3 need fields[3] and fields[4]. Any other status still broadcasts, but without
            // TCP_LOGGED_IN_EXTRA.
            case 27:
                if (!hasFields(fields, 3))
                    break;
                final int loginStatus = GConvert.ToInt(fields[2]);
                if ((loginStatus == 0 || loginStatus == 4) && !hasFields(fields, 4))
                    break;
                if ((loginStatus == 1 || loginStatus == 3) && !hasFields(fields, 5))
                    break;
                waitfordata = false;
                Intent intent = new Intent(TCP_LOGIN_RECEIVER);
                switch (loginStatus) {
                    case 0:
                    case 4:
                        intent.putExtra(TCP_LOGGED_IN_EXTRA, false);
                        intent.putExtra("failedStatus", fields[3]);
                        DispatchApp.setIsLoggedIn(false);
                        break;
                    // setShouldSentLocation(false) runs before sendTelemetryData, so this call
                    // sends nothing and only reloads the telemetry timer.
                    case 1:
                        Log.i(TAG, "Login Success|Location Disabled");
                        gpsTelemetryTimer = DispatchApp.getGpsTelemetryUpdateInterval();
                        DispatchApp.setShouldSentLocation(false);
                        intent.putExtra(TCP_LOGGED_IN_EXTRA, true);
                        intent.putExtra("driverName", fields[3]);
                        intent.putExtra("loggedDate", fields[4]);
                        DispatchApp.setIsLoggedIn(true);
                        sendTelemetryData();
                        break;
                    case 3:
                        Log.i(TAG, "Login Success|Location Enabled");
                        gpsTelemetryTimer = DispatchApp.getGpsTelemetryUpdateInterval();
                        DispatchApp.setShouldSentLocation(true);
                        intent.putExtra(TCP_LOGGED_IN_EXTRA, true);
                        intent.putExtra("driverName", fields[3]);
                        intent.putExtra("loggedDate", fields[4]);
                        DispatchApp.setIsLoggedIn(true);
                        break;
                }
                sendBroadcast(intent);
                break;
            // Stores the message under the id in fields[2], tells the UI, and then replies with
            // "^1124|" plus fields[1], the same reply the later cases send.
            case 30:
                if (!hasFields(fields, 4))
                    break;
                mDbhelper.insertMessage(GConvert.ToInt(fields[2]), fields[3]);
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER).putExtra("data", "A new Message '" + fields[3] + "' received!"));
                sendData("^1124|" + fields[1]
                        + "|!");
                break;
            case 32:
                Log.i(TAG, "Flash Message Received");
                if (!hasFields(fields, 2))
                    break;
                sendData("^1124|" + fields[1]
                        + "|!");
                Intent hintent = new Intent(TCP_FLASH_RECEIVER);
                hintent.putExtra("command", command);
                sendBroadcast(hintent);
                break;
            case 40:
                Log.i(TAG, "Order Received");
                if (!hasFields(fields, 2))
                    break;
                DispatchApp.setTempJob(command);
                Intent mintent = new Intent(TCP_ORDER_RECEIVER);
                sendBroadcast(mintent);
                sendData("^1124|" + fields[1]
                        + "|!");
                break;
            case 41:
                Log.i(TAG, "Revoke Command");
                if (!hasFields(fields, 3))
                    break;
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER).putExtra("data", "Revoke Command from Server!"));
                sendData("^1124|" + fields[1]
                        + "|!");
                // A job whose stored status equals JobStatus.Commenced is left unchanged; any
                // other status is revoked.
                if (mDbhelper.getJob(GConvert.ToInt(fields[2])).status != JobStatus.Commenced.getValue())
                    mDbhelper.revokeJob(GConvert.ToInt(fields[2]));
                break;
            case 88:
                Log.i(TAG, "NRM Message Received");
                if (!hasFields(fields, 4))
                    break;
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER).putExtra("data", "A new NRM '" + fields[3] + "' received!"));
                mDbhelper.insertNRM(GConvert.ToInt(fields[2]), fields[3]);
                sendData("^1124|" + fields[1]
                        + "|!");
                break;
            case 34:
                if (!hasFields(fields, 2))
                    break;
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER).putExtra("data", "Chuaffer Settings received!"));
                DispatchApp.setChauffeur_settings(command);
                sendData("^1124|" + fields[1]
                        + "|!");
                break;
            case 89:
                if (!hasFields(fields, 4))
                    break;
                sendBroadcast(new Intent(TCP_SETTINGS_RECEIVER).putExtra("data", "A new Expense '" + fields[3] + "' received!"));
                mDbhelper.insertExpense(GConvert.ToInt(fields[2]), fields[3]);
                sendData("^1124|" + fields[1]
                        + "|!");
                break;
        }
    }

    /**
     * Null-safe check that the split message has at least count fields, so that index count - 1
     * exists.
     */
    private static boolean hasFields(String[] parts, int count) {
        return parts != null && parts.length >= count;
    }

    /**
     * Splits the text on '!' and drops everything up to and including the first '^' in each piece.
     * A piece with no '^' is kept whole, because indexOf returns -1 and start becomes 0. Example:
     * "^1102|5|1|" becomes "1102|5|1|".
     */
    public void filterCommand(String rawcmd) {
        String[] commands = Parsing.split(rawcmd, '!');
        for (int i = 0; i < commands.length; i++) {
            final int start = commands[i].indexOf("^") + 1;
            if (!commands[i].isEmpty() && start <= commands[i].length()) {
                final String filterStr = commands[i].substring(start);
                processCommand(filterStr);
            }
        }
    }
    /**
     * Runs the same splitting as filterCommand but only logs the pieces and never calls
     * processCommand.
     */
    public void filterTestCommand(String rawcmd) {
        String[] commands = Parsing.split(rawcmd, '!');
        for (String s : commands) {
            Log.e(TAG, s);
        }
        for (int i = 0; i < commands.length; i++) {
            final int start = commands[i].indexOf("^") + 1;
            if (!commands[i].isEmpty() && start <= commands[i].length()) {
                final String filterStr = commands[i].substring(start);
                Log.e(TAG, filterStr);
            }
        }
    }
    /**
     * Also clears pending, so a partial message from the old connection is not joined to data from
     * the next one. It sets needExit, which callers that want to reconnect must clear again.
     */
    public void Close() {
        try {
            _skt.getOutputStream().flush();
            needExit = true;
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
     * Shared write path for both threads. isWritingSocket stays set during the write so the loop
     * skips Read. An IOException closes the socket and broadcasts disconnected, then clears
     * needExit so the loop reconnects.
     */
    public void sendData(final String mdata) {
        try {
            // Any outgoing text containing "^0025" first tells the login UI that a login is in
            // progress.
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
            if (!needExit) {
                Close();
                Intent intent = new Intent(TCP_ALIVE_RECEIVER);
                intent.putExtra(TCP_ALIVE_RECEIVER_EXTRA, true);
                intent.putExtra("onConnected", false);
                sendBroadcast(intent);
                Log.d(TAG, "ReOpening Socket on Write Exception");
                needExit = false;
            }
        }
        // Cleared here as well as in the catch, so the flag is false after both a successful and a
        // failed write.
        isWritingSocket = false;
    }

    private void sendLogginginBroadcast() {
        Intent intent = new Intent(TCP_LOGIN_RECEIVER);
        intent.putExtra("isLoggingIn", true);
        sendBroadcast(intent);
    }

    /**
     * Sent on every connected loop pass and once with false from stopService, so receivers see
     * both the running state and the current socket state.
     */
    public void serviceAliveBroadcast(boolean status) {
        Intent intent = new Intent(TCP_ALIVE_RECEIVER);
        intent.putExtra(TCP_ALIVE_RECEIVER_EXTRA, status);
        intent.putExtra("onConnected", DispatchApp.isSocketOpened());
        sendBroadcast(intent);
    }
}
