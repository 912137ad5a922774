/*
 * Robolectric tests that build DashBoardActivity with a logged-in state and web_services.py
 * started. They check the home screen, the tariffs and update offer that arrive in the background,
 * the sliding menu rows and action bar items, and a logout that is refused while a transaction is
 * queued and completes once the queue is empty.
 */
package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    DashBoardActivity dashboard;

    @Before
    public void setUp() throws Exception {
        StandIns.start(8085, "web_services.py");
        StandIns.loggedIn();
        // DispatchApp's statics outlive a test, so the tariffs are cleared first to make the later
        // await see only what this dashboard loads.
        DispatchApp.setTaxiParameterSettings(null);
        dashboard = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        StandIns.stopAll();
    }

    private Fragment content() {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void homeShowsTheDriverAndTheServerSettingsArrive() throws Exception {
        assertTrue(content() instanceof HomeScreenFragment);
        assertEquals("Driver: Sam Driver", ((TextView) dashboard.findViewById(R.id.driverName)).getText().toString());
        assertTrue(((TextView) dashboard.findViewById(R.id.logDetails)).getText().toString().contains("16-Dec-2026 08:00"));

        // Tariffs arrive in the background, so the test polls for up to 15 seconds instead of
        // asserting at once.
        StandIns.await("tariffs", 15000, () -> DispatchApp.getTaxiParameterSettings() != null);
        assertEquals(2, DispatchApp.getTaxiParameterSettings().size());
        assertEquals(11, DispatchApp.getTaxiParameterSettings().get(0).TariffId);

        // The update dialog comes from the checkUpdateThread that AppUpdater starts; pressing its
        // positive button starts an activity whose data string is checked.
        StandIns.await("update offer", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Update Available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper so the started activity is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.dt.chauffeurman",
                shadowOf(dashboard).getNextStartedActivity().getDataString());
    }

    @Test
    public void slidingMenuRowsAndActionBarOpenTheirScreens() {
        View menu = dashboard.findViewById(R.id.menu_frame);
        assertEquals(View.GONE, menu.getVisibility());
        // android.R.id.home toggles the menu, unlike the app's own R.id.home used further down,
        // which returns to the home screen.
        dashboard.onOptionsItemSelected(StandIns.item(android.R.id.home));
        assertEquals(View.VISIBLE, menu.getVisibility());

        ListView rows = (ListView) dashboard.findViewById(R.id.menuListView);
        assertEquals(8, rows.getAdapter().getCount());
        // Rows 0 and 3 have no screen class: the loop starts at row 1, and row 3 is clicked
        // without a class check because it opens no fragment while no usable chauffeur settings
        // are stored.
        Class<?>[] screens = {null, OrdersFragment.class, FixedTripFragment.class, null, NRMFragment.class,
                MessageFragment.class, FuelOdometerFragment.class, ExpenseFragment.class};
        for (int row = 1; row < 8; row++) {
            rows.performItemClick(rows.getChildAt(row), row, row);
            shadowOf(Looper.getMainLooper()).idle();
            if (screens[row] != null)
                assertEquals(screens[row], content().getClass());
        }
        // With no usable 0034 command stored, getChauffeur_settings gives null, so row 3 only
        // toasts, and the click still closes the menu.
        rows.performItemClick(rows.getChildAt(3), 3, 3);
        assertEquals("No chauffeur settings received", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, menu.getVisibility());

        dashboard.onOptionsItemSelected(StandIns.item(R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof HomeScreenFragment);

        dashboard.onOptionsItemSelected(StandIns.item(R.id.info));
        String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertEquals("Device ID: DEV001\nVersion: 3.2.1", info);
    }

    @Test
    public void logoutWaitsForQueuedCommandsThenEnds() throws Exception {
        int loginId = DispatchApp.getLoginID();
        // A queued transaction with id 77, in the same form createCommand builds, must make logout
        // refuse with a toast and keep the activity open.
        DispatchApp.getmDbhelper().insertTran(77, "^0031|77|!");
        dashboard.onOptionsItemSelected(StandIns.item(R.id.logout));
        assertEquals("Kindly wait for 30 seconds", ShadowToast.getTextOfLatestToast());
        assertFalse(dashboard.isFinishing());

        DispatchApp.getmDbhelper().removeTrans(77);
        dashboard.onOptionsItemSelected(StandIns.item(R.id.logout));
        // Logout finishes in the background, so the test waits before checking the raised LoginID,
        // the cleared login flag and the STOP_SERVICE intent sent to TCPClientService.
        StandIns.await("logout", 15000, dashboard::isFinishing);
        assertEquals(loginId + 1, DispatchApp.getLoginID());
        assertFalse(DispatchApp.isLoggedIn());
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TCPClientService.STOP_SERVICE, stop.getAction());
    }
}
