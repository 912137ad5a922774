/*
 * Tests the parsing behind the dispatch commands without any server. A Job is built from a
 * pipe-separated order record read by field position. Chauffeur settings are parsed when the kept
 * command is set on DispatchApp, and ChauffeurSettings picks the day or night waiting fare by the
 * current hour.
 */
package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dt.chauffeurman.Models.Job;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

/** The rules under the dispatch commands: orders by position, order types, chauffeur settings. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    @Test
    public void ordersAreReadByPositionAndShortRecordsKeepTheDefaults() {
        // The shared order string starts with ^, which substring(1) drops so the Job sees the bare
        // record.
        Job full = new Job(ServerCommandsTest.order("6001", 30).substring(1));
        assertEquals("6001", full.orderId);
        assertEquals(30, full.duration);
        assertEquals(25.0f, full.basicAmount, 0);
        assertEquals("Ms Green", full.passengerName);
        assertEquals("55.36", full.lonDrop);
        assertEquals("0509876543", full.driverPhone);
        assertEquals("General Order", full.getOrderType());

        // Index 2 is the order id, 3 the type and 5 the details. The empty type field yields type
        // 1, and fields past the end of the record keep their defaults: 0 for duration and null
        // for the passenger.
        Job shortRecord = new Job("0040|900|6002||0|details");
        assertEquals("6002", shortRecord.orderId);
        assertEquals(1, shortRecord.orderType);
        assertEquals("details", shortRecord.orderDetails);
        assertEquals(0, shortRecord.duration);
        assertNull(shortRecord.passengerName);

        // Type 4 reads as Taximeter, and type 0 gives an empty label.
        shortRecord.orderType = 4;
        assertEquals("Taximeter", shortRecord.getOrderType());
        shortRecord.orderType = 0;
        assertEquals("", shortRecord.getOrderType());
    }

    @Test
    public void chauffeurSettingsAreReadFromTheKeptCommand() {
        // Both an empty command and one with only ten fields leave the settings null.
        DispatchApp.setChauffeur_settings("");
        assertNull(DispatchApp.getChauffeur_settings());
        DispatchApp.setChauffeur_settings("0034|907|3|Hourly|06:00|21:59|40|60|15|30|");
        assertNull(DispatchApp.getChauffeur_settings());

        // With fourteen fields, index 2 is the tariff id, 3 the description and 4 the day start.
        // Indexes 6 to 9 hold the night fares and times, and 10 to 13 the day ones.
        DispatchApp.setChauffeur_settings("0034|907|3|Hourly|06:00|21:59|40|60|15|30|30|45|10|20|");
        ChauffeurSettings settings = DispatchApp.getChauffeur_settings();
        assertEquals(3, settings.tariffId);
        assertEquals("Hourly", settings.tariffDesc);
        assertEquals(40f, settings.nightInitialWaitingFare, 0);
        assertEquals(60, settings.nightInitialWaitingTime);
        assertEquals(15f, settings.nightIncrementingWaitingFare, 0);
        assertEquals(30, settings.nightIncrementingWaitingTime);
        assertEquals(30f, settings.dayInitialWaitingFare, 0);
        assertEquals(45, settings.dayInitialWaitingTime);
        assertEquals(10f, settings.dayIncrementingWaitingFare, 0);
        assertEquals(20, settings.dayIncrementingWaitingTime);
        Calendar start = Calendar.getInstance();
        start.setTime(settings.dayStartTime);
        assertEquals(6, start.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Today's date at the given hour and minute 59; seconds and milliseconds stay those of now.
     */
    private static Date at(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 59);
        return c.getTime();
    }

    @Test
    public void dayRunsFromTheStartHourThroughTheEndHour() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        ChauffeurSettings settings = new ChauffeurSettings();
        // Start and end both sit at the current hour. Minute 59 usually puts the start after now,
        // so isDay being true shows that the hour is what is compared.
        settings.dayStartTime = at(hour);
        settings.dayEndTime = at(hour);
        settings.dayInitialWaitingFare = 30;
        settings.nightInitialWaitingFare = 40;
        assertTrue(settings.isDay());
        assertEquals(30f, settings.getInitialWaitingFare(), 0);
        // Moving the start past now makes it night. At hour 23 there is no next hour, so the end
        // is moved back instead.
        if (hour < 23)
            settings.dayStartTime = at(hour + 1);
        else
            settings.dayEndTime = at(hour - 1);
        assertFalse(settings.isDay());
        assertEquals(40f, settings.getInitialWaitingFare(), 0);
    }
}
