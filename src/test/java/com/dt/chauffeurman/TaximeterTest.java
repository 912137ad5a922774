package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dt.chauffeurman.utils.TMClient;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The fare meter from the dashboard's menu, on GPS or on the black-box stand-in, and its receipt. */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {
    DashBoardActivity dashboard;
    /**
     * Controllers of the meters built by meter(), destroyed in tearDown so their work does not
     * outlive the test.
     */
    final List<ActivityController<TaximeterActivity>> meters = new ArrayList<>();

    @Before
    public void setUp() {
        StandIns.loggedIn();
        dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<TaximeterActivity> meter : meters)
            meter.destroy();
        dashboard.goToHome();
        shadowOf(Looper.getMainLooper()).idle();
        StandIns.stopAll();
        // Returns Joda-Time to the system clock in case a test fixed the time.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private TaximeterActivity meter(Intent intent) {
        ActivityController<TaximeterActivity> meter = Robolectric.buildActivity(TaximeterActivity.class, intent).setup();
        meters.add(meter);
        return meter.get();
    }

    /**
     * Sets the current location straight on DispatchApp, bypassing the location manager, with 5 m
     * accuracy and speed 10.
     */
    private static void at(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setSpeed(10);
        DispatchApp.setCurrentLocation(location);
    }

    /**
     * Installs count tariffs, each valid all day, so the menu finds none, one or a choice.
     */
    private static void useTariffs(int count) {
        List<com.dt.chauffeurman.Models.TaxiParameterSetting> tariffs = new ArrayList<>();
        for (int i = 0; i < count; i++)
            tariffs.add(FareRulesTest.tariff("00:00", "23:59"));
        DispatchApp.setTaxiParameterSettings(tariffs);
    }

    private void fromMenu(String expected) throws InterruptedException {
        // Clears earlier toasts and dialogs so a leftover one cannot satisfy the wait.
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        ListView rows = (ListView) dashboard.findViewById(R.id.menuListView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // && binds before ||, so this waits for any of three outcomes: the expected toast, a list
        // dialog when expected is "dialog", or a started activity when it is "meter".
        StandIns.await(expected, 5000, () -> expected.equals(ShadowToast.getTextOfLatestToast())
                || expected.equals("dialog") && ShadowAlertDialog.getLatestAlertDialog() != null
                        && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                || expected.equals("meter") && shadowOf(dashboard).peekNextStartedActivity() != null);
    }

    private static void press(TaximeterActivity meter) {
        meter.findViewById(R.id.startStopButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String[] completeWithDocket(TaximeterActivity meter) throws InterruptedException {
        // The button shows OK once the meter has stopped, and pressing it then opens the docket
        // dialog.
        StandIns.await("stop", 10000, () -> "OK".contentEquals(((Button) meter.findViewById(R.id.startStopButton)).getText()));
        press(meter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.docketno)).setText("4444");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(meter.isFinishing());
        // The completion record is the newest queued transaction, split into its fields.
        return StandIns.lastQueued();
    }

    @Test
    public void gpsMeterRunsFromTheMenuAndCompletesTheTrip() throws Exception {
        // No tariffs give a toast, two give a choice dialog, and one opens the meter directly.
        useTariffs(0);
        fromMenu("No Taxi Parameter!");
        useTariffs(2);
        fromMenu("dialog");
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, choose.getListView().getAdapter().getCount());
        assertEquals("TARIFF-11", choose.getListView().getAdapter().getItem(1).toString());
        useTariffs(1);
        at(25.2048, 55.2708);
        // The driver's running total starts at 9, so the completion's fare of 5 must raise it to
        // 14.
        DispatchApp.setTotalDriverFare(9f);
        fromMenu("meter");
        TaximeterActivity meter = meter(shadowOf(dashboard).getNextStartedActivity());
        assertEquals("TARIFF-11", ((TextView) meter.findViewById(R.id.tariffId)).getText().toString());
        // Waits until the meter has published its first data through DispatchApp.
        StandIns.await("GPS data", 5000, () -> DispatchApp.getC4MaxData() != null);

        press(meter);
        assertEquals("STOP", ((Button) meter.findViewById(R.id.startStopButton)).getText().toString());
        assertEquals("HIRED", ((TextView) meter.findViewById(R.id.hiredStatus)).getText().toString());
        // Moving 0.01 degrees north covers about 1.11 km, since one degree of latitude is about
        // 111.2 km.
        at(25.2148, 55.2708);
        StandIns.await("distance", 10000, () -> ((TextView) meter.findViewById(R.id.km)).getText().toString().equals("1.11 km"));
        assertEquals("3.50", ((TextView) meter.findViewById(R.id.fare)).getText().toString());
        press(meter);
        String[] completion = completeWithDocket(meter);
        // Field 3 starts with TXM when no order is linked. Field 6 holds the distance, 12 the fare
        // and 15 the docket.
        assertEquals("^0045", completion[0]);
        assertTrue(completion[3].startsWith("TXM"));
        assertEquals(1.11, Double.parseDouble(completion[6]), 0.01);
        assertEquals(5.0, Double.parseDouble(completion[12]), 0);
        assertEquals("4444", completion[15]);
        assertEquals("4", completion[22]);
        assertEquals(14.0, DispatchApp.getTotalDriverFare(), 1e-6);
    }

    @Test
    public void blackBoxReconnectsFromItsOwnReadLoop() throws Exception {
        // Port 0 takes any free port, and the 10 s accept timeout stops the test from hanging if
        // the client never connects.
        try (ServerSocket silent = new ServerSocket(0)) {
            silent.setSoTimeout(10000);
            TMClient client = new TMClient();
            client.iPAddress = "127.0.0.1";
            client.portNo = silent.getLocalPort();
            client.start();
            // The server never sends anything, so a second connection shows the client gave up on
            // the first and reconnected.
            Socket first = silent.accept();
            Socket again = silent.accept();
            Thread.sleep(300);
            // Exactly one startReadingSocket frame on the client's stack means reconnecting reused
            // the read loop instead of nesting a new one inside it.
            long loops = Arrays.stream(client.getStackTrace())
                    .filter(frame -> frame.getMethodName().equals("startReadingSocket")).count();
            client.stopClient();
            first.close();
            again.close();
            assertEquals(1, loops);
        }
    }

    @Test
    public void blackBoxMeterReadsTheStandIn() throws Exception {
        DispatchApp.setIsGPSTaximeter(false);
        useTariffs(1);
        // With the GPS meter off and no black box running, the menu refuses with a toast.
        fromMenu("No Connectivity to BlackBox");

        DispatchApp.setSelTaxiParameterSetting(DispatchApp.getTaxiParameterSettings().get(0));
        // A meter built without an intent uses the selected tariff, and with no box its start
        // fails.
        ActivityController<TaximeterActivity> noBox = Robolectric.buildActivity(TaximeterActivity.class).setup();
        press(noBox.get());
        assertEquals("Taximeter Start Failed", ShadowToast.getTextOfLatestToast());
        noBox.destroy();

        // Cleared so the wait below needs fresh data from the box.
        DispatchApp.setC4MaxData(null);
        StandIns.start(5130, "blackbox.py", "--port", "5130", "360");
        TaximeterActivity meter = meter(null);
        StandIns.await("black box data", 10000, () -> DispatchApp.getC4MaxData() != null);
        press(meter);
        assertEquals("STOP", ((Button) meter.findViewById(R.id.startStopButton)).getText().toString());
        // The fare must move past both 0.00 and 3.50, showing that the box's readings advance it.
        StandIns.await("a slab", 15000, () -> !((TextView) meter.findViewById(R.id.fare)).getText().toString().equals("3.50")
                && !((TextView) meter.findViewById(R.id.fare)).getText().toString().equals("0.00"));
        press(meter);
        String[] completion = completeWithDocket(meter);
        assertTrue(Double.parseDouble(completion[6]) > 1.0);
        assertTrue(Double.parseDouble(completion[12]) >= 5.0);
    }

    @Test
    public void orderFromTheApplicationOpensTheMeterAndIsRemovedWhenStopped() throws Exception {
        useTariffs(1);
        at(25.2048, 55.2708);
        // The order is inserted directly with 7 in its type field. Opening it from the orders list
        // must start the meter with its id.
        DispatchApp.getmDbhelper().insertJob(8001, "0040|900|8001|7|0|Meter trip~Time : soon|");
        ListView orders = StandIns.openRow(dashboard, 1);
        orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);
        StandIns.await("the meter", 5000, () -> shadowOf(dashboard).peekNextStartedActivity() != null);
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("8001", next.getStringExtra("OrderID"));
        TaximeterActivity meter = meter(next);
        StandIns.await("GPS data", 5000, () -> DispatchApp.getC4MaxData() != null);
        // Start, then stop. Stopping an order's meter removes the job, and the completion carries
        // 8001 where a free trip has TXM.
        press(meter);
        press(meter);
        StandIns.await("removal", 10000, () -> DispatchApp.getmDbhelper().getAllJobs().isEmpty());
        assertEquals("8001", completeWithDocket(meter)[3]);
    }

    @Test
    public void leavingTheOrdersWhileTheMeterIsCheckedOpensNothing() throws Exception {
        useTariffs(1);
        DispatchApp.getmDbhelper().insertJob(8001, "0040|900|8001|7|0|Meter trip~Time : soon|");
        ListView orders = StandIns.openRow(dashboard, 1);
        // Leaves the orders screen while the check started by the click is still running. Once its
        // dialog has closed, no meter may have been started.
        orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);
        dashboard.switchFragment(new HomeScreenFragment());
        dashboard.getSupportFragmentManager().executePendingTransactions();
        StandIns.await("the check", 5000, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(dashboard).peekNextStartedActivity());
    }

    @Test
    public void receiptIsPrintedOnTheChosenPairedPrinter() throws Exception {
        // A single bonded printer with a known name, so the choice list has exactly one row, shown
        // as name(address).
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("SPP-R200II");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        useTariffs(1);
        DispatchApp.setSelTaxiParameterSetting(DispatchApp.getTaxiParameterSettings().get(0));
        TaximeterActivity meter = meter(null);

        meter.findViewById(R.id.printButton).performClick();
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SPP-R200II(00:11:22:33:44:55)", choose.getListView().getAdapter().getItem(0).toString());
        // Picks the printer, then presses print again. Exactly two POSPrinter log entries must
        // show that printer printing the test receipt text.
        shadowOf(choose).clickOnItem(0);
        meter.findViewById(R.id.printButton).performClick();
        long printed = ShadowLog.getLogsForTag("POSPrinter").stream()
                .filter(log -> log.msg.startsWith("SPP-R200II (00:11:22:33:44:55) printed:") && log.msg.contains("HELLO TAXIMETER"))
                .count();
        assertEquals(2, printed);
    }
}
