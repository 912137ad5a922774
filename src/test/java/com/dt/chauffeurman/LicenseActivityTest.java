/*
 * Exercises licence-key entry on LicenseActivity and the dashboard's licence recheck against a
 * server that StandIns starts on port 8085, which refuses the key. The replies arrive off the main
 * thread, so the tests poll with StandIns.await until the toast shows. The other tests cover the
 * empty-key check and the Info dialog's device id, and the server is stopped after every test.
 */
package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {
    LicenseActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started before the activity is built, so any request made during setup can
        // reach it.
        StandIns.start(8085, "web_services.py");
        activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        StandIns.stopAll();
    }

    @Test
    public void keyIsRefusedByTheLicenceServerAndTheScreenStays() throws Exception {
        ((EditText) activity.findViewById(R.id.etCompID)).setText("4711");
        // clickLabelled presses the control labelled "Login" reached from the key field.
        StandIns.clickLabelled(activity.findViewById(R.id.etCompID), "Login");
        StandIns.await("the refusal", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Licence refused: no licence is issued for this device", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // After a refusal, the stored licence key stays 0.
        assertEquals(0, DispatchApp.getLicense_key());
    }

    @Test
    public void dashboardRecheckClosesItWhenTheLicenceIsRefused() throws Exception {
        DispatchApp.setisLicenseCheckRequired(true);
        DispatchApp.setLicense_key(4711);
        DispatchApp.setDriverName("Sam Driver");
        // Only create() runs. With a recheck required and a key stored, that is enough to send the
        // check.
        DashBoardActivity dashboard = Robolectric.buildActivity(DashBoardActivity.class).create().get();
        StandIns.await("the refusal", 10000, () -> ShadowToast.getTextOfLatestToast().startsWith("Licence refused"));
        // After the refusal, the finish is run by idling three seconds, and by then the key and
        // driver name are cleared.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(dashboard.isFinishing());
        assertEquals(0, DispatchApp.getLicense_key());
        assertEquals("", DispatchApp.getDriverName());
    }

    @Test
    public void emptyKeyShakesTheField() {
        // With an empty field the key is shaken and no toast is shown, so no refusal message is
        // involved.
        StandIns.clickLabelled(activity.findViewById(R.id.etCompID), "Login");
        assertNotNull(activity.findViewById(R.id.etCompID).getAnimation());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void infoShowsTheMacAddress() {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The address is set in lower case and must be shown in upper case after "Device ID : ".
        shadowOf(wifi).setMacAddress("02:1a:2b:3c:4d:5e");
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        StandIns.clickLabelled(activity.findViewById(R.id.etCompID), "Info");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = ((TextView) dialog.findViewById(R.id.txtSpinner)).getText().toString();
        assertTrue(text, text.startsWith("Device ID : 02:1A:2B:3C:4D:5E"));
        // With no key stored, the dialog has no licence line.
        assertFalse(text.contains("License"));
    }
}
