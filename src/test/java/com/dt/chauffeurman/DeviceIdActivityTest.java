/*
 * Drives DeviceIdActivity's save action. A padded id is trimmed and stored, the validated and
 * initial-startup flags are cleared, and LoginActivity opens showing the new id. A blank id shakes
 * the field and keeps the screen open.
 */
package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdActivityTest {

    @After
    public void tearDown() throws Exception {
        StandIns.stopAll();
    }

    @Test
    public void savedIdOpensLoginWithIt() throws Exception {
        // Validated is set true first, so the later assertion shows that saving a new id resets
        // it.
        DispatchApp.setDeviceValidated(true);
        DeviceIdActivity activity = Robolectric.buildActivity(DeviceIdActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etDeviceId)).setText(" DEV002 ");
        StandIns.clickLabelled(activity.findViewById(R.id.etDeviceId), "Save");

        assertEquals("DEV002", DispatchApp.getDeviceID());
        assertFalse(DispatchApp.isDeviceValidated());
        assertFalse(DispatchApp.isInitialStartup());
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // LoginActivity is built from the intent that was actually sent, so the id it shows comes
        // from what the save stored.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertTrue(((TextView) login.findViewById(R.id.imei)).getText().toString().startsWith("Device ID:DEV002"));
    }

    @Test
    public void blankIdShakesTheField() {
        DeviceIdActivity activity = Robolectric.buildActivity(DeviceIdActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etDeviceId)).setText("   ");
        StandIns.clickLabelled(activity.findViewById(R.id.etDeviceId), "Save");
        assertNotNull(activity.findViewById(R.id.etDeviceId).getAnimation());
        assertFalse(activity.isFinishing());
    }
}
