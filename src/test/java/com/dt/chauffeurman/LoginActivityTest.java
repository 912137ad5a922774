package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // Cleared so a flag left by an earlier test in the same JVM does not change how the login
        // screen starts services.
        TCPClientService.isServiceRunning = false;
        DispatchApp.setDeviceID("DEV001");
        DispatchApp.setDeviceValidated(true);
        StandIns.start(8085, "web_services.py");
    }

    @After
    public void tearDown() throws Exception {
        StandIns.stopAll();
    }

    /**
     * Fills user, password and vehicle, then clicks the first child of the button layout, which
     * these tests treat as the login button.
     */
    private void login(String user, String pass, String vehicle) {
        ((EditText) activity.findViewById(R.id.etUser)).setText(user);
        ((EditText) activity.findViewById(R.id.etPass)).setText(pass);
        ((EditText) activity.findViewById(R.id.attvVehicleId)).setText(vehicle);
        ((ViewGroup) activity.findViewById(R.id.loginbtnLayout)).getChildAt(0).performClick();
    }

    @Test
    public void knownDriverOpensTheDashboardAndTheVehicleIsKept() throws Exception {
        // One vehicle is stored before the screen is built, so the suggestion adapter starts with
        // exactly one row.
        DispatchApp.getmDbhelper().insertVehicle("TX-7");
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AutoCompleteTextView vehicles = (AutoCompleteTextView) activity.findViewById(R.id.attvVehicleId);
        assertEquals(1, vehicles.getAdapter().getCount());
        boolean[] filtered = {false};
        ((Filterable) vehicles.getAdapter()).getFilter().filter("ZZ", count -> filtered[0] = true);
        StandIns.await("no match", 5000, () -> filtered[0]);
        // Even after a filter that matched nothing, row 0 still renders the stored vehicle.
        View row = vehicles.getAdapter().getView(0, null, (ViewGroup) vehicles.getParent());
        assertEquals("TX-7", ((TextView) row.findViewById(R.id.txtSpinner)).getText().toString());

        // TX-42 is not stored yet, so a successful login leaves two vehicles, TX-7 and TX-42.
        login("101", "1234", "TX-42");
        StandIns.await("login", 15000, activity::isFinishing);
        assertEquals("Sam Driver", DispatchApp.getDriverName());
        assertTrue(DispatchApp.isLoggedIn());
        assertTrue(DispatchApp.shouldSentLocation());
        assertEquals("TX-42", DispatchApp.getLastVehicleId());
        assertEquals(2, DispatchApp.getmDbhelper().getAllVehicles().size());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashBoardActivity.class.getName(), next.getComponent().getClassName());

        // Creating the dashboard from the forwarded intent is enough to raise its welcome toast.
        Robolectric.buildActivity(DashBoardActivity.class, next).create();
        assertEquals("Welcome Sam Driver", ShadowToast.getTextOfLatestToast());

        // A second login screen comes prefilled with the last user and vehicle. Its logo is
        // fetched in the background and must end as a bitmap 48 pixels wide.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertEquals("101", ((EditText) again.findViewById(R.id.etUser)).getText().toString());
        assertEquals("TX-42", ((EditText) again.findViewById(R.id.attvVehicleId)).getText().toString());
        ImageView logo = (ImageView) again.findViewById(R.id.company_logo);
        StandIns.await("the company logo", 15000, () -> logo.getDrawable() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void exitEndsTheApp() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The Exit view is found among the user field's siblings by its label, and clicking it
        // must kill this process.
        StandIns.clickLabelled(activity.findViewById(R.id.etUser), "Exit");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login("101", "9999", "TX-42");
        StandIns.await("refusal", 15000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(DispatchApp.isLoggedIn());
    }

    @Test
    public void formIsCheckedBeforeAnythingIsSent() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Each empty field in turn must get an animation and raise no toast, so validation happens
        // before any request.
        login("", "1234", "TX-42");
        assertNotNull(activity.findViewById(R.id.etUser).getAnimation());
        login("101", "", "TX-42");
        assertNotNull(activity.findViewById(R.id.etPass).getAnimation());
        login("101", "1234", "");
        assertNotNull(activity.findViewById(R.id.attvVehicleId).getAnimation());
        assertNull(ShadowToast.getLatestToast());

        // With all fields filled but the device not validated, the refusal is local: a toast
        // appears and the activity stays open.
        DispatchApp.setDeviceValidated(false);
        login("101", "1234", "TX-42");
        assertEquals("Device Not Validated", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
