/*
 * Runs the Taximeter singleton against a tariff that Gson parses from JSON. The Joda clock is
 * fixed at noon so the choice between day and night stays deterministic. Odometer and speed
 * readings reach the meter through DispatchApp.setC4MaxData, and each processTaximeter call comes
 * after a real sleep so time-based waiting can build up. tearDown gives the Joda clock back to the
 * system.
 */
package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.dt.chauffeurman.Models.TaxiMeterFare;
import com.dt.chauffeurman.Models.TaxiParameterSetting;
import com.dt.chauffeurman.utils.Taximeter;
import com.google.gson.Gson;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The meter's fare rules: flag-down, distance slabs, waiting charges, minimum; day and night tariffs. */
@RunWith(RobolectricTestRunner.class)
public class FareRulesTest {

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** A tariff, with the clock at noon today: a 00:00 to 23:59 day's strict bounds leave out its last minute. */
    static TaxiParameterSetting tariff(String dayStart, String dayEnd) {
        // Fixing the clock at noon today makes every day or night decision in the test depend only
        // on the bounds passed in.
        DateTimeUtils.setCurrentMillisFixed(new DateTime().withTime(12, 0, 0, 0).getMillis());
        return new Gson().fromJson("{TariffId:11, DayStartTime:'" + dayStart + "', DayEndTime:'" + dayEnd + "',"
                + "PulseForWaitingFare:5, DayFlagDownFare:3.5, DayInitialDistance:1000, DaySlab1IncrementFare:0.5,"
                + "DaySlab1IncrementDistance:200, DayInitialWaitingTime:2, DayInitialWaitingFare:0.5,"
                + "DayIncrementWaitingTime:1, DayIncrementWaitingFare:0.25, DayMinimumAmount:5.0,"
                + "NightFlagDownFare:4.5, NightMinimumAmount:7.0, NightInitialDistance:1000}", TaxiParameterSetting.class);
    }

    private static void at(double km, double speed) {
        // km is the odometer reading in kilometres; a speed of 0 is what the waiting steps below
        // use.
        C4MaxData data = new C4MaxData();
        data.km = km;
        data.speed = speed;
        DispatchApp.setC4MaxData(data);
    }

    private static void drive(double km, double speed, int seconds) throws InterruptedException {
        at(km, speed);
        // A real sleep, not a looper idle, separates readings so time spent standing still is
        // measured.
        Thread.sleep(seconds * 1000L);
        Taximeter.getInstance().processTaximeter();
    }

    @Test
    public void fareGrowsBySlabsAndWaitingAndEndsAtLeastTheMinimum() throws Exception {
        TaxiParameterSetting day = tariff("00:00", "23:59");
        DispatchApp.setTaxiParameterSettings(Collections.singletonList(day));
        DispatchApp.setSelTaxiParameterSetting(day);
        at(10.0, 30);
        Taximeter meter = Taximeter.getInstance();
        meter.initializeTaximeter();
        // The meter starts at the day flag-down fare of 3.5.
        assertEquals(3.5, meter.totalAmount, 1e-9);
        // 0.9 km is still inside the 1000 m initial distance, so nothing is added.
        drive(10.9, 30, 1);
        assertEquals(3.5, meter.totalAmount, 1e-9);
        drive(11.0, 30, 1);
        // 11.45 km is 450 m past the initial distance: two whole 200 m slabs at 0.5 give 3.5 + 1.0
        // = 4.5.
        drive(11.45, 30, 1);
        assertEquals(4.5, meter.totalAmount, 1e-9);
        // Standing still at 11.5 km is 500 m past, still two slabs. The first stationary reading
        // adds nothing, the second adds the 0.5 initial waiting fare, and the third adds the 0.25
        // increment.
        drive(11.5, 0, 1);
        assertEquals(4.5, meter.totalAmount, 1e-9);
        drive(11.5, 0, 1);
        assertEquals(5.0, meter.totalAmount, 1e-9);
        drive(11.5, 0, 1);
        assertEquals(5.25, meter.totalAmount, 1e-9);
        drive(11.5, 30, 0);
        TaxiMeterFare fare = meter.endTaximeter();
        assertEquals(5.25, fare.totalAmount, 1e-9);
        // The distance comes from odometer readings: 11.5 − 10.0 = 1.5 km.
        assertEquals(1.5, fare.getDistanceTravelledInKm(), 1e-9);
        meter.invalidate();

        DispatchApp.setSelTaxiParameterSetting(day);
        at(20.0, 30);
        meter = Taximeter.getInstance();
        meter.initializeTaximeter();
        // A trip that never moves ends at 3.5, which is raised to the 5.0 day minimum.
        assertEquals(5.0, meter.endTaximeter().totalAmount, 1e-9);
        meter.invalidate();
    }

    @Test
    public void dayFareOnlyStrictlyInsideTheDayHours() {
        assertEquals(3.5, tariff("00:00", "23:59").loadFare().FlagDownFare, 0);
        // With a day from 23:59 to 00:00, noon falls outside it, so the night flag-down of 4.5
        // applies.
        assertEquals(4.5, tariff("23:59", "00:00").loadFare().FlagDownFare, 0);
        // With both bounds at 12:00 and the clock at exactly noon, the strict comparison leaves
        // noon out of the day, so the night minimum of 7.0 applies.
        assertEquals(7.0, tariff("12:00", "12:00").loadFare().MinimumAmount, 0);
        // An empty start time gives no fare at all.
        assertNull(tariff("", "22:00").loadFare());
    }

    @Test
    public void fareRecordsWholeMinutesAndKilometres() {
        TaxiMeterFare fare = tariff("00:00", "23:59").loadFare();
        fare.startTime = 1_000_000;
        fare.endTime = 1_150_000;
        fare.startOdometer = 500;
        fare.endOdometer = 3000;
        // 150,000 ms is 2.5 minutes, and only the 2 whole minutes are reported.
        assertEquals(2, fare.getDuration());
        // The odometer values are in metres: 2500 m gives 2.5 km.
        assertEquals(2.5, fare.getDistanceTravelledInKm(), 0);
    }
}
