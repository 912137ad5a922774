/*
 * Holds a company's day and night taximeter parameters and picks one set for the current moment.
 * loadFare builds today's day window from the DayStartTime and DayEndTime strings and compares the
 * current time against it. It then copies either the Day or the Night values into a new
 * TaxiMeterFare.
 */
package com.dt.chauffeurman.Models;

import android.util.Log;

import com.dt.chauffeurman.DispatchApp;
import com.dt.chauffeurman.utils.GenUtils;

import org.joda.time.DateTime;

public class TaxiParameterSetting {
    private static final String TAG = TaxiParameterSetting.class.getName();
    public String DayStartTime;
    public String DayEndTime;

    public double DayInitialWaitingFare;
    public int DayInitialWaitingTime;
    public double DayIncrementWaitingFare;
    public int DayIncrementWaitingTime;

    public double DayMinimumAmount;
    public int DayInitialDistance;
    public double DayFlagDownFare;

    public int DaySlab1Distance;
    public double DaySlab1IncrementFare;
    public int DaySlab1IncrementDistance;

    public double NightInitialWaitingFare;
    public int NightInitialWaitingTime;
    public double NightIncrementWaitingFare;
    public int NightIncrementWaitingTime;

    public double NightMinimumAmount;
    public int NightInitialDistance;
    public double NightFlagDownFare;

    public int NightSlab1Distance;
    public double NightSlab1IncrementFare;
    public int NightSlab1IncrementDistance;

    public int CompanyUno;
    public int DeviceOrderTypeUno;
    public String Description;
    public int VehicleGroupUno;
    public int PulseForWaitingFare;
    public int TariffId;
    public int TaxiMeterParameterUno;

    /**
     * isEmpty is called on DayStartTime and DayEndTime, so both must be non-null. If either is
     * empty, no window can be built and the result is null.
     */
    public TaxiMeterFare loadFare() {
        if (!DayStartTime.isEmpty() && !DayEndTime.isEmpty()) {
            DateTime nowTime = new DateTime();
            // Each window edge is built on today's date by printing now with the date format and
            // appending the time string, so the window always lies within one calendar day.
            DateTime dayStartTime = DispatchApp.getDateTimeFmt24Hours().parseDateTime(DispatchApp.getDateFmt().print(nowTime) + " " + DayStartTime);
            DateTime dayEndTime = DispatchApp.getDateTimeFmt24Hours().parseDateTime(DispatchApp.getDateFmt().print(nowTime) + " " + DayEndTime);
            Log.d(TAG, DispatchApp.getDateTimeFmt24Hours().print(dayStartTime));
            Log.d(TAG, DispatchApp.getDateTimeFmt24Hours().print(dayEndTime));
            // Both bounds are exclusive, so at exactly the start or end instant the night fare is
            // chosen. If the start time is later than the end time, the test never passes and the
            // night fare is always returned.
            if (nowTime.isAfter(dayStartTime) && nowTime.isBefore(dayEndTime)) {
                GenUtils.Log("Day Fare Loaded!");
                return new TaxiMeterFare(DayStartTime, DayEndTime, DayInitialWaitingTime, DayInitialWaitingFare, DayIncrementWaitingFare, DayIncrementWaitingTime, DayMinimumAmount, DayInitialDistance, DayFlagDownFare, DaySlab1IncrementFare, DaySlab1IncrementDistance, CompanyUno, TariffId, Description, VehicleGroupUno, PulseForWaitingFare);
            } else {
                GenUtils.Log("Night Fare Loaded!");
                // The night fare still receives the day window strings as its StartTime and
                // EndTime.
                return new TaxiMeterFare(DayStartTime, DayEndTime, NightInitialWaitingTime, NightInitialWaitingFare, NightIncrementWaitingFare, NightIncrementWaitingTime, NightMinimumAmount,
                        NightInitialDistance, NightFlagDownFare, NightSlab1IncrementFare, NightSlab1IncrementDistance,
                        CompanyUno, TariffId, Description, VehicleGroupUno, PulseForWaitingFare);
            }
        }
        return null;
    }
}
