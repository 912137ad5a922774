/*
 * Checks the rules the dispatch jobs rest on: splitting fields, converting numbers leniently,
 * framing commands with an id that keeps rising and is saved, how replies passed to
 * TCPClientService change the shared DispatchApp flags and the queued transactions, and how
 * DbHelper keys its rows. The tests call the static DispatchApp state and its DbHelper directly,
 * with no activity in between. Each test inserts the rows it needs before it asserts.
 */
package com.dt.chauffeurman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.dt.chauffeurman.Models.Transaction;
import com.dt.chauffeurman.utils.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules under the dispatch jobs: parsing, conversions, commands, the service's replies, storage. */
@RunWith(RobolectricTestRunner.class)
public class DispatchRulesTest {

    @Test
    public void splitKeepsEmptyFieldsAndConversionsAreLenient() {
        // Empty fields between separators are kept, and so is the one after a trailing separator:
        // "0002||1|" gives four fields, the last one empty, where String.split would drop trailing
        // empties.
        assertArrayEquals(new String[] {"0002", "", "1", ""}, Parsing.split("0002||1|", '|'));
        // A null input gives an empty array rather than an exception, so callers can index-check
        // instead of null-checking.
        assertEquals(0, Parsing.split(null, '|').length);
        assertEquals(7, Parsing.getInt("x", 7));
        // Text that is only partly numeric gives 0 rather than its numeric prefix.
        assertEquals(0, GConvert.ToInt("12a"));
        // 2147483648 is one past Integer.MAX_VALUE, so ToInt falls back to 0 while ToInt64 keeps
        // the full value.
        assertEquals(0, GConvert.ToInt("2147483648"));
        assertEquals(2147483648L, GConvert.ToInt64("2147483648"));
        assertEquals(0, GConvert.ToInt(null));
        assertEquals(2.5, GConvert.ToDouble("2.5"), 0);
    }

    @Test
    public void commandsAreFramedAndTheirIdsNeverRepeat() {
        // The fields are joined by '|' between '^' and '|!', so an empty field becomes "||" and a
        // '|' always comes before the closing '!'.
        assertEquals("^0031|5||x|!", DispatchApp.createCommand(new String[] {"0031", "5", "", "x"}));
        // Each call hands out the next id, and the two calls must differ by exactly one.
        int first = DispatchApp.getCommandID();
        int second = DispatchApp.getCommandID();
        assertEquals(first + 1, second);
        // The last id handed out is also saved under "CommandID" in this preferences file, so the
        // count can carry on from it.
        SharedPreferences kept = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.dt.cabman_preferences", 0);
        assertEquals(second, kept.getInt("CommandID", 0));
        // Both activities must format the same instant to the same twelve-digit string.
        java.util.Date halfPastMidnight = new java.util.Date(1773621015000L);
        assertEquals("160326003015", TaximeterActivity.getDateFormatted(halfPastMidnight));
        assertEquals("160326003015", ExecutionActivity.getDateFormatted(halfPastMidnight));
    }

    @Test
    public void serviceRepliesChangeTheAppState() {
        // Robolectric runs onCreate, so the command methods can be called directly without any
        // socket traffic.
        TCPClientService service = Robolectric.buildService(TCPClientService.class).create().get();
        DbHelper db = DispatchApp.getmDbhelper();
        db.insertTran(7, "^0031|7|!");
        db.insertTran(8, "^0031|8|!");
        db.insertTran(9, "^0031|9|!");
        // One buffer holds two framed 0023 replies; each removes the queued transaction with its
        // id, so only 9 is left, which shows that filterCommand splits joined frames.
        service.filterCommand("^0023|7|!^0023|8|!");
        List<Transaction> left = db.getAllTrans();
        assertEquals(1, left.size());
        assertEquals(9, left.get(0).id);

        // processCommand takes an unframed command; a 0002 with result 1 marks the device
        // validated and the socket open.
        service.processCommand("0002|3|1|");
        assertTrue(DispatchApp.isDeviceValidated());
        assertTrue(DispatchApp.isSocketOpened());

        service.processCommand("0027|4|1|Sam Driver|01-Jan-2026 10:00|");
        assertTrue(DispatchApp.isLoggedIn());
        assertFalse(DispatchApp.shouldSentLocation());
        // The login reply's broadcast is the second one sent in this test, after the one from the
        // 0002 reply.
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(1);
        assertEquals("Sam Driver", login.getStringExtra("driverName"));
        // A 0027 with result 0 leaves the driver logged out.
        service.processCommand("0027|5|0|Wrong password|");
        assertFalse(DispatchApp.isLoggedIn());

        // A 0002 with result 0 closes the socket and makes the service stop itself.
        service.processCommand("0002|6|0|");
        assertFalse(DispatchApp.isSocketOpened());
        assertTrue(shadowOf(service).isStoppedBySelf());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // One more broadcast follows the error, so the error text is read from the second-to-last
        // intent.
        assertEquals("Device Invalid", sent.get(sent.size() - 2).getStringExtra(TCPClientService.TCP_ERROR_RECEIVER_EXTRA));
    }

    @Test
    public void storeKeepsOneRowPerIdAndNamesJobsByType() {
        // Messages, NRMs and expenses are keyed by id, so inserting the same id again replaces the
        // text instead of adding a row.
        DbHelper db = DispatchApp.getmDbhelper();
        db.insertMessage(1, "first");
        db.insertMessage(1, "changed");
        db.insertNRM(2, "nrm");
        db.insertNRM(2, "nrm again");
        db.insertExpense(3, "toll");
        db.insertExpense(3, "parking");
        // An identical vehicle name collapses to one row, but "tx-1" differs only in case and is
        // kept, which leaves two rows.
        db.insertVehicle("TX-1");
        db.insertVehicle("TX-1");
        db.insertVehicle("tx-1");
        assertEquals(1, db.getAllMessages().size());
        assertEquals("changed", db.getAllMessages().get(0).msg);
        assertEquals("nrm again", db.getNRMS().get(0).msg);
        assertEquals("parking", db.getAllExpenses().get(0).msg);
        assertEquals(2, db.getAllVehicles().size());

        // The job type is the fourth field. Type 4 gives a "TXM" prefix, 9 gives a plain number as
        // a GeneralOrder and 3 gives "NRM", and the counter runs 1, 2, 3 across the jobs.
        db.insertJob(501, "0040|1|501|4|x|details|");
        db.insertJob(502, "0040|1|502|9|x|details|");
        db.insertJob(503, "0040|1|503|3|x|details|");
        assertEquals("TXM1", db.getJob(501).localOrderId);
        assertEquals("2", db.getJob(502).localOrderId);
        assertEquals(OrderType.GeneralOrder, db.getJobType(502));
        assertEquals("NRM3", db.getJob(503).localOrderId);
        // A job read through the list comes back without the prefix that getJob adds: "3" instead
        // of "NRM3".
        assertEquals("3", db.getAllJobs().get(2).localOrderId);
        // An id that was never inserted gives null.
        assertNull(db.getJob(504));
    }
}
