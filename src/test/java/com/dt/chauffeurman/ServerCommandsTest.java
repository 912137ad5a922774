package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dt.chauffeurman.utils.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Commands typed at the dispatch stand-in's console, shown on the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandsTest {
    Process dispatch;
    ServiceController<TCPClientService> service;
    DashBoardActivity dashboard;
    /**
     * The app's shared database, which the tests seed directly and read after each command.
     */
    final DbHelper db = DispatchApp.getmDbhelper();

    @Before
    public void setUp() throws Exception {
        TCPClientService.isServiceRunning = false;
        dispatch = StandIns.start(5120, "dispatch_server.py");
        StandIns.loggedIn();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a driver already logged in, the login screen starts the service and the dashboard.
        // The first started service is taken as the TCP client's intent.
        service = Robolectric.buildService(TCPClientService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        dashboard = Robolectric.buildActivity(DashBoardActivity.class, shadowOf(login).getNextStartedActivity())
                .setup().get();
        StandIns.await("connection", 10000, DispatchApp::isSocketOpened);
    }

    @After
    public void tearDown() throws Exception {
        service.get().onStartCommand(new Intent(TCPClientService.STOP_SERVICE), 0, 9);
        StandIns.await("the service to stop", 5000, () -> !DispatchApp.isSocketOpened());
        StandIns.stopAll();
    }

    /**
     * Builds a full order command, framed by ^ and !, for the given id. seconds fills the field
     * the Job reads as duration; a short value lets the offer time out, as order 6003 shows.
     */
    static String order(String id, int seconds) {
        return "^0040|900|" + id + "|1|0|Airport to Central Station~Time : Mar 05 2026 9:30AM|0501234567|0|" + seconds
                + "|25.0|1|0|25.2048|55.2708|Ms Green|0|0|0|0|0|0|25.25|55.36||0|0|0|1|0509876543|!";
    }

    /**
     * Polls until the latest alert dialog is showing and has this title.
     */
    private AlertDialog offered(String title) throws InterruptedException {
        StandIns.await(title, 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles after the click so the handler's follow-up work on the main thread runs before the
     * next check.
     */
    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitSent(String part) throws InterruptedException {
        StandIns.await(part, 15000, () -> {
            try {
                return new String(Files.readAllBytes(Paths.get("target", "dispatch_server.py.log"))).contains(part);
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    @Test
    public void ordersAreAcceptedRejectedOrTimedOut() throws Exception {
        // Sends the first 40 characters, pauses, then sends the rest, so the app must join a
        // command split across reads.
        StandIns.type(dispatch, order("6001", 30).substring(0, 40));
        Thread.sleep(1500);
        StandIns.type(dispatch, order("6001", 30).substring(40));
        AlertDialog first = offered("New Order");
        assertEquals("Airport to Central Station\nTime : Mar 05 2026 9:30AM", shadowOf(first).getMessage().toString());
        click(first, AlertDialog.BUTTON_POSITIVE);
        // Accepting makes the app send two replies for 6001, one with 12 and one with 2 in that
        // field.
        awaitSent("|6001|12|1|");
        awaitSent("|6001|2|1|");
        assertEquals(JobStatus.Pending.getValue(), db.getJob(6001).status);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OrdersFragment);
        assertEquals(1, ((ListView) dashboard.findViewById(R.id.ordersList)).getAdapter().getCount());

        StandIns.type(dispatch, order("6002", 30));
        // Rejecting is logged with 1 in that field. Order 6003's two seconds then run out
        // unanswered, which is logged with 0 and closes its offer, so only the accepted job
        // remains stored.
        click(offered("New Order"), AlertDialog.BUTTON_NEGATIVE);
        awaitSent("|6002|1|1|");

        StandIns.type(dispatch, order("6003", 2));
        AlertDialog offer = offered("New Order");
        awaitSent("|6003|0|1|");
        assertFalse(offer.isShowing());
        assertEquals(1, db.getAllJobs().size());
    }

    @Test
    public void flashMessagesAndStoredCommands() throws Exception {
        // A flash message with OK and Call me buttons. The negative button sends a 0033 reply
        // carrying message id 18 and the chosen text.
        StandIns.type(dispatch, "^0032|903|18|Traffic|Road closed at exit 4|OK|Call me||0|0|!");
        AlertDialog flash = offered("Traffic");
        assertEquals("Road closed at exit 4", shadowOf(flash).getMessage().toString());
        click(flash, AlertDialog.BUTTON_NEGATIVE);
        awaitSent("0033|");
        awaitSent("|18|Call me|");

        // The same command with its last field set to 1 must close its dialog on its own.
        StandIns.type(dispatch, "^0032|904|19|Notice|Shift ends soon|OK|||0|1|!");
        AlertDialog timed = offered("Notice");
        StandIns.await("auto close", 5000, () -> !timed.isShowing());

        StandIns.type(dispatch, "^0030|902|17|Please call the office|!");
        StandIns.await("message", 10000, () -> db.getAllMessages().size() == 1);
        StandIns.await("toast", 5000, () -> "A new Message 'Please call the office' received!"
                .equals(ShadowToast.getTextOfLatestToast()));
        // A stray character sits before the first ^, and two commands share one line; both must be
        // parsed.
        StandIns.type(dispatch, "x^0088|905|19|Fetch the spare tyre|!^0089|906|20|Car wash|!");
        StandIns.await("NRM and expense", 10000, () -> db.getNRMS().size() == 1 && db.getAllExpenses().size() == 1);
        StandIns.type(dispatch, "^0034|907|3|Hourly|06:00|21:59|40|60|15|30|30|60|10|30|!");
        StandIns.await("settings", 10000, () -> DispatchApp.getChauffeur_settings() != null);
        // Storing the settings is answered with a reply that carries the command's 907 field.
        awaitSent("1124|907");
    }

    @Test
    public void messageFromTheServerIsAnsweredFromTheMessagesScreen() throws Exception {
        ListView rows = (ListView) dashboard.findViewById(R.id.menuListView);
        // Row 5 of the sliding menu opens the messages screen, which starts empty.
        rows.performItemClick(rows.getChildAt(5), 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NO MESSAGES", ((android.widget.TextView) dashboard.findViewById(R.id.noOrderInfo)).getText().toString());
        StandIns.type(dispatch, "^0030|902|17|Please call the office|!^0030|903|18|Running late|!");
        ListView messages = (ListView) dashboard.findViewById(R.id.ordersList);
        StandIns.await("messages", 10000, () -> messages.getAdapter().getCount() == 2);
        // Opens the second message, id 18, and answers it from its dialog.
        messages.performItemClick(messages.getAdapter().getView(1, null, messages), 1, 1);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Message Sent Successfully!", ShadowToast.getTextOfLatestToast());
        awaitSent("|18|");
        StandIns.await("ack", 10000, () -> db.getAllTrans().isEmpty());
        // Leaves the messages screen before teardown.
        dashboard.goToHome();
    }

    @Test
    public void revokeRemovesOnlyJobsNotCommenced() throws Exception {
        // Both orders are inserted directly and only 7002 is commenced, so revoking both must
        // leave just 7002.
        db.insertJob(7001, order("7001", 30).substring(1));
        db.insertJob(7002, order("7002", 30).substring(1));
        db.updateJobStatus(7002, JobStatus.Commenced.getValue());
        StandIns.type(dispatch, "^0041|901|7001|!^0041|902|7002|!");
        StandIns.await("revoke", 10000, () -> db.getAllJobs().size() == 1);
        assertEquals("7002", db.getAllJobs().get(0).orderId);
    }
}
