/*
 * Covers the dashboard's fuel-and-odometer row, the expense list and the supervisor approval of
 * unapproved orders. Each form shakes the first field still missing and queues nothing until all
 * are filled. Then StandIns.lastQueued shows the queued command and its field positions. The
 * approval flow fetches orders from a server StandIns starts, opens SignatureActivity, and uploads
 * a drawn signature. Polling with StandIns.await covers the replies that arrive off the main
 * thread.
 */
package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Fuel and odometer, expenses, and unapproved orders with the supervisor's signature. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    DashBoardActivity dashboard;

    @Before
    public void setUp() {
        StandIns.loggedIn();
        dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        dashboard.goToHome();
        // The looper is idled so the dashboard's posted work ends, and stopAll shuts down any
        // server a test started.
        shadowOf(Looper.getMainLooper()).idle();
        StandIns.stopAll();
    }

    private EditText field(View root, int id) {
        return (EditText) root.findViewById(id);
    }

    @Test
    public void fuelAndOdometerNeedAllThreeFields() {
        StandIns.openRow(dashboard, 6);
        View update = dashboard.findViewById(R.id.updatebtnLayout);
        int[] order = {R.id.fuelQty, R.id.fuelAmt, R.id.odometer};
        String[] values = {"40", "95.5", "120345"};
        // Fields are checked in order (quantity, amount, odometer), so each press shakes the next
        // empty one and nothing is queued until all three are set.
        for (int i = 0; i < 3; i++) {
            update.performClick();
            assertNotNull(dashboard.findViewById(order[i]).getAnimation());
            assertTrue(DispatchApp.getmDbhelper().getAllTrans().isEmpty());
            field(dashboard.getWindow().getDecorView(), order[i]).setText(values[i]);
        }
        update.performClick();
        // The 0080 command carries the odometer in field 7, the quantity in field 8 and the amount
        // in field 9; afterwards the form is cleared and a toast confirms.
        String[] fuel = StandIns.lastQueued();
        assertEquals("^0080", fuel[0]);
        assertEquals("120345", fuel[7]);
        assertEquals("40", fuel[8]);
        assertEquals("95.5", fuel[9]);
        assertEquals("", field(dashboard.getWindow().getDecorView(), R.id.fuelQty).getText().toString());
        assertEquals("Fuel and odometer added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expenseDialogStaysOpenUntilDocketAndAmountAreGiven() {
        StandIns.openRow(dashboard, 7);
        assertEquals("NO EXPENSES", ((TextView) dashboard.findViewById(R.id.noOrderInfo)).getText().toString());
        DispatchApp.getmDbhelper().insertExpense(20, "Car wash");
        DispatchApp.getmDbhelper().insertExpense(21, "Toll");
        shadowOf(Looper.getMainLooper()).idle();
        ListView expenses = StandIns.rebuilt(dashboard);
        assertEquals(2, expenses.getAdapter().getCount());
        expenses.performItemClick(expenses.getAdapter().getView(0, null, expenses), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The dialog checks the docket before the amount and stays showing after either refusal,
        // so one press validates only one field.
        ok.performClick();
        assertNotNull(dialog.findViewById(R.id.docketno).getAnimation());
        field(dialog.getWindow().getDecorView(), R.id.docketno).setText("881");
        ok.performClick();
        assertNotNull(dialog.findViewById(R.id.expenseAmt).getAnimation());
        assertTrue(dialog.isShowing());
        field(dialog.getWindow().getDecorView(), R.id.expenseAmt).setText("12.5");
        ok.performClick();
        assertFalse(dialog.isShowing());
        // The 0082 command carries the expense id in field 7, the amount in field 8 and the docket
        // in field 9; a three-digit docket is accepted here.
        String[] expense = StandIns.lastQueued();
        assertEquals("^0082", expense[0]);
        assertEquals("20", expense[7]);
        assertEquals("12.5", expense[8]);
        assertEquals("881", expense[9]);
    }

    private static void draw(View pad, float... points) {
        // The points are x,y pairs: one down at the first pair, a move for each later pair, and an
        // up at the last pair, all with the same timestamp.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        for (int i = 2; i < points.length; i += 2)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, points[i], points[i + 1], 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, points[points.length - 2],
                points[points.length - 1], 0));
    }

    @Test
    public void unapprovedOrderIsSignedBySupervisor() throws Exception {
        StandIns.start(8085, "web_services.py");
        File kept = new File("stubs/servers/signatures/5001.png");
        // The file is deleted first, so a non-empty file at the end shows that this run's upload
        // wrote it.
        kept.delete();
        dashboard.onOptionsItemSelected(StandIns.item(R.id.unapprovedOrder));
        shadowOf(Looper.getMainLooper()).idle();
        ListView orders = (ListView) dashboard.findViewById(R.id.ordersList);
        // The list fills asynchronously from the server, so the test waits until both unapproved
        // orders are in.
        StandIns.await("unapproved orders", 15000, () -> orders.getAdapter() != null && orders.getAdapter().getCount() == 2);
        View row = orders.getAdapter().getView(1, null, orders);
        assertEquals("Mr Brown", ((TextView) row.findViewById(R.id.passengerName)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.pickupTime)).getText().toString().startsWith("Pick-up Time:Mar 6, 2026"));
        orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);
        AlertDialog approve = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Approve Job: 5001", shadowOf(approve).getTitle().toString());
        // Approving job 5001 opens SignatureActivity with IsSupervisorApproval set.
        approve.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("IsSupervisorApproval", false));
        SignatureActivity signature = Robolectric.buildActivity(SignatureActivity.class, next).setup().get();

        // Save checks the supervisor name first and the reference ID next, one toast per missing
        // field.
        signature.onOptionsItemSelected(StandIns.item(R.id.save));
        assertEquals("Kindly Enter Supervisor Name", ShadowToast.getTextOfLatestToast());
        field(signature.getWindow().getDecorView(), R.id.supervisorName).setText("Ms Black");
        signature.onOptionsItemSelected(StandIns.item(R.id.save));
        assertEquals("Kindly Enter Reference ID", ShadowToast.getTextOfLatestToast());
        field(signature.getWindow().getDecorView(), R.id.supervisorReference).setText("REF-9");

        // The signature pad is the second child of the frame container.
        SignatureView pad = (SignatureView) ((ViewGroup) signature.findViewById(R.id.framecontainer)).getChildAt(1);
        draw(pad, 10, 10, 60, 40);
        assertTrue(pad.isdrawn);
        // Clearing resets isdrawn, so a fresh stroke is drawn before the save.
        signature.onOptionsItemSelected(StandIns.item(R.id.clear));
        assertFalse(pad.isdrawn);
        draw(pad, 10, 10, 80, 30, 120, 60);
        signature.onOptionsItemSelected(StandIns.item(R.id.save));
        // The upload runs asynchronously, and the activity finishes only once it succeeds.
        StandIns.await("upload", 15000, signature::isFinishing);
        assertEquals("Uploaded Signature!", ShadowToast.getTextOfLatestToast());
        assertTrue(kept.length() > 0);
    }
}
