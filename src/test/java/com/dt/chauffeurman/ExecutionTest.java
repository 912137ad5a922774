/*
 * Drives whole job flows through the screens. StandIns.loggedIn prepares a session, a dashboard
 * menu row is opened, the confirmation dialog is accepted, and ExecutionActivity is built from the
 * intent the dashboard started. After that, location broadcasts and advancing the main looper's
 * clock move the trip along, and stop plus the docket dialog queue a 0045 completion. The helpers
 * idle the paused main looper so posted work and timers run, and tearDown sends the dashboard home
 * between tests.
 */
package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Orders, fixed trips, chauffeur trips and NRMs, from the dashboard's menu through ExecutionActivity. */
@RunWith(RobolectricTestRunner.class)
public class ExecutionTest {
    DashBoardActivity dashboard;

    @Before
    public void setUp() {
        StandIns.loggedIn();
        dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Idling after goToHome lets the work it posts finish before the next test sets up.
        dashboard.goToHome();
        idle(0);
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock, running every posted task and timer that falls
        // due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(0);
    }

    private ExecutionActivity opened() {
        // getNextStartedActivity consumes the intent; building the activity from that same intent
        // hands the job extras to ExecutionActivity.
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ExecutionActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ExecutionActivity.class, next).setup().get();
    }

    private static void click(ExecutionActivity execution, int id) {
        execution.findViewById(id).performClick();
        // One second of looper time lets the per-second work triggered by the click run before the
        // caller checks the screen.
        idle(1);
    }

    private static String text(ExecutionActivity execution, int id) {
        return ((TextView) execution.findViewById(id)).getText().toString();
    }

    /** Enters each docket in turn; the last is accepted, and the queued 0045 completion is returned. */
    private static String[] docket(ExecutionActivity execution, String... dockets) {
        // Every docket is submitted through the same positive button. A refused one keeps the
        // dialog open, shakes the field and shows the toast. The animation is cleared so the next
        // refusal must start a fresh one. In these tests "0" and "1000000" are refused, while
        // "12345", "222" and "333" are accepted.
        click(execution, R.id.ok);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) dialog.findViewById(R.id.docketno);
        for (String docket : dockets) {
            field.setText(docket);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The accepted docket finishes the activity, which ends the refusal checks.
            if (!execution.isFinishing()) {
                assertNotNull(field.getAnimation());
                assertEquals("Enter Valid 5 digit Docket Number!", ShadowToast.getTextOfLatestToast());
                field.clearAnimation();
            }
        }
        assertTrue(execution.isFinishing());
        // lastQueued returns the fields of the newest queued transaction, and field 0 keeps its
        // '^' frame start.
        String[] completion = StandIns.lastQueued();
        assertEquals("^0045", completion[0]);
        return completion;
    }

    private static void moveTo(ExecutionActivity execution, double lat, double lon) {
        // Imitates the location receiver's broadcast: coordinates in corelat and corelon, and
        // accuracy passed as a string.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.dt.cabmandispatch.LOCATION_UPDATE")
                .putExtra("corelat", lat).putExtra("corelon", lon).putExtra("provider", 2).putExtra("accuracy", "5.0"));
        idle(0);
    }

    @Test
    public void generalOrderIsCalledStartedStoppedAndCompleted() {
        // insertJob stores unframed text, so substring(1) drops the leading '^'; the Pending
        // status is what makes the order show in the list.
        DispatchApp.getmDbhelper().insertJob(6001, ServerCommandsTest.order("6001", 30).substring(1));
        DispatchApp.getmDbhelper().updateJobStatus(6001, JobStatus.Pending.getValue());
        StandIns.openRow(dashboard, 1);
        // The list is rebuilt after openRow because the order was stored before the row was
        // opened.
        ListView orders = StandIns.rebuilt(dashboard);
        View row = orders.getAdapter().getView(0, null, orders);
        assertEquals("Ms Green", ((TextView) row.findViewById(R.id.passengerName)).getText().toString());
        assertEquals("Airport to Central Station", ((TextView) row.findViewById(R.id.orderDet)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.pickupTime)).getText().toString().startsWith("Pick-up Time:Mar 5, 2026"));
        orders.performItemClick(row, 0, 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ExecutionActivity execution = opened();
        assertEquals("GO1", text(execution, R.id.execId));
        assertEquals(MeterStatus.OnCall, DispatchApp.getMeterStatus());
        // The driver starts 0.026 degrees south of the pickup, about 2.9 km away, so the first
        // navigate goes to the pickup rather than the drop.
        moveTo(execution, 25.1788, 55.2708);

        click(execution, R.id.navigate);
        assertEquals("google.navigation:q=25.2048,55.2708", shadowOf(execution).getNextStartedActivity().getDataString());
        moveTo(execution, 25.2048, 55.2708);
        // Pressing call once at the pickup's coordinates marks the order REACHED, and start then
        // hires it and stores it as Commenced.
        click(execution, R.id.call);
        assertEquals("REACHED", text(execution, R.id.orderStatus));
        click(execution, R.id.start);
        assertEquals("HIRED", text(execution, R.id.orderStatus));
        assertEquals(JobStatus.Commenced.getValue(), DispatchApp.getmDbhelper().getJob(6001).status);
        click(execution, R.id.navigate);
        // Once the trip has started, navigate points to the drop-off instead of the pickup.
        assertEquals("google.navigation:q=25.25,55.36", shadowOf(execution).getNextStartedActivity().getDataString());
        execution.onBackPressed();
        assertEquals("Sorry, a trip is running", ShadowToast.getTextOfLatestToast());

        // The two moves go 0.001 and 0.009 degrees north, about 0.111 km and 1.0 km, which adds up
        // to the 1.11 km shown.
        moveTo(execution, 25.2058, 55.2708);
        moveTo(execution, 25.2148, 55.2708);
        assertEquals("Distance (KM): 1.11", text(execution, R.id.distanceTvld));
        // 120 seconds of looper time show as 2 whole minutes.
        idle(120);
        assertEquals("Duration (min): 2", text(execution, R.id.durationTvld));
        click(execution, R.id.stop);
        String[] completion = docket(execution, "0", "1000000", "12345");
        // In the completion, field 3 holds the order id, field 6 the distance, field 12 the amount
        // and field 15 the docket.
        assertEquals("6001", completion[3]);
        assertEquals(1.11, Double.parseDouble(completion[6]), 0.01);
        assertEquals("3", completion[7]);
        assertEquals("25.0", completion[12]);
        assertEquals("12345", completion[15]);
        // Completing the job deletes it from the store and puts the meter back to ForHire, so the
        // orders row shows empty again.
        assertTrue(DispatchApp.getmDbhelper().getAllJobs().isEmpty());
        assertEquals(MeterStatus.ForHire, DispatchApp.getMeterStatus());
        StandIns.openRow(dashboard, 1);
        assertEquals("NO ORDERS", ((TextView) dashboard.findViewById(R.id.noOrderInfo)).getText().toString());
    }

    @Test
    public void orderWithoutCoordinatesHasNothingToNavigateTo() {
        // The details are split at '~': the pickup-time line shows the text after it, and the
        // details dialog shows it as a line break.
        DispatchApp.getmDbhelper().insertJob(6005, "0040|900|6005|1|0|Pick up at the depot~Time : soon|");
        ListView orders = StandIns.openRow(dashboard, 1);
        View row = orders.getAdapter().getView(0, null, orders);
        assertEquals("Time : soon", ((TextView) row.findViewById(R.id.pickupTime)).getText().toString());
        orders.performItemClick(row, 0, 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ExecutionActivity execution = opened();
        click(execution, R.id.navigate);
        assertEquals("No Data", ShadowToast.getTextOfLatestToast());
        click(execution, R.id.orderdetails);
        assertEquals("Pick up at the depot\nTime : soon",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void fixedTripNeedsAFareAndCompletesWithIt() {
        StandIns.openRow(dashboard, 2);
        View start = dashboard.findViewById(R.id.fixedStartbtnLayout);
        // Starting with an empty fare shakes the fare field and starts no activity; the fare typed
        // next is carried to the amount and the completion.
        start.performClick();
        assertNotNull(dashboard.findViewById(R.id.fareEt).getAnimation());
        assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
        ((EditText) dashboard.findViewById(R.id.fareEt)).setText("45.5");
        start.performClick();
        ExecutionActivity execution = opened();
        assertTrue(text(execution, R.id.execId).startsWith("FIX"));
        assertEquals("45.5", text(execution, R.id.amt));
        click(execution, R.id.stop);
        String[] completion = docket(execution, "222");
        assertTrue(completion[3].startsWith("FIX"));
        assertEquals("45.5", completion[12]);
        // Field 22 holds the job type code, which is 6 for a fixed trip here and 3 for an NRM
        // below.
        assertEquals("6", completion[22]);
    }

    @Test
    public void chauffeurTripFareRisesAfterTheInitialThenEachIncrementingTime() {
        // With these settings the amount starts at 30.0, reaches 40.0 after the first minute, and
        // then rises by 10 every two minutes: 50.0 at three minutes and 60.0 at five.
        DispatchApp.setChauffeur_settings("0034|907|3|Hourly|00:00|23:59|40|60|15|120|30|60|10|120|");
        StandIns.openRow(dashboard, 3);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ExecutionActivity execution = opened();
        assertTrue(text(execution, R.id.execId).startsWith("CHF"));
        assertEquals("Day", text(execution, R.id.dayNight));
        assertEquals("30.0", text(execution, R.id.amt));
        String[] expected = {"40.0", "40.0", "50.0", "50.0", "60.0"};
        for (String amount : expected) {
            // Each step advances the clock by one minute before the amount is read.
            idle(60);
            assertEquals(amount, text(execution, R.id.amt));
        }
        click(execution, R.id.stop);
        assertEquals("60.0", docket(execution, "333")[12]);
    }

    @Test
    public void nrmIsExecutedAndCompleted() {
        StandIns.openRow(dashboard, 4);
        assertEquals("NO NRM", ((TextView) dashboard.findViewById(R.id.noOrderInfo)).getText().toString());
        DispatchApp.getmDbhelper().insertNRM(19, "Fetch the spare tyre");
        ListView nrms = StandIns.rebuilt(dashboard);
        assertEquals(1, nrms.getAdapter().getCount());
        nrms.performItemClick(nrms.getAdapter().getView(0, null, nrms), 0, 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ExecutionActivity execution = opened();
        assertTrue(text(execution, R.id.execId).startsWith("NRM"));
        // Accepting the NRM queues a commenced transaction whose field 5 holds the NRM id 19.
        String[] commenced = Parsing.split(DispatchApp.getmDbhelper().getAllTrans().get(0).TransText, '|');
        assertEquals("19", commenced[5]);
        DispatchApp.setTempJob(ServerCommandsTest.order("6009", 30));
        // An order arrival and a flash come in while the NRM runs; the flash dialog must show with
        // its negative button hidden.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TCPClientService.TCP_ORDER_RECEIVER));
        idle(0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TCPClientService.TCP_FLASH_RECEIVER)
                .putExtra("command", "^0032|904|19|Notice|Shift ends soon|OK|||0|0|!"));
        idle(0);
        AlertDialog flash = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, flash.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        click(execution, R.id.stop);
        // An NRM needs no docket, so pressing ok after stop finishes it straight away.
        click(execution, R.id.ok);
        assertTrue(execution.isFinishing());
        String[] completion = StandIns.lastQueued();
        assertEquals("^0045", completion[0]);
        assertEquals("3", completion[22]);
    }

    @Test
    public void distanceIsTheGreatCircleInKilometres() {
        assertEquals(0.0, ExecutionActivity.distanceKm(25.2048, 55.2708, 25.2048, 55.2708), 0);
        // One degree of latitude is about 111.19 km on the great circle.
        assertEquals(111.19, ExecutionActivity.distanceKm(25, 55, 26, 55), 0.01);
        // A long distance between hemispheres must still come out as a number, not NaN.
        assertFalse(Double.isNaN(ExecutionActivity.distanceKm(-33.9, 151.2, 51.5, -0.1)));
    }
}
