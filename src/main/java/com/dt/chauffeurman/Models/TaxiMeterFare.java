/*
 * Carries one tariff's values for a metered trip, together with trip readings: start and end
 * odometer values and start and end timestamps. These readings are all zero until other code sets
 * them. getDuration and getDistanceTravelledInKm derive the trip's minutes and kilometres from
 * those readings.
 */
package com.dt.chauffeurman.Models;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class TaxiMeterFare {

    public String StartTime, EndTime;
    public int InitialWaitingTime;
    public double InitialWaitingFare;
    public double IncrementWaitingFare;
    public int IncrementWaitingTime;
    public double MinimumAmount;
    public int InitialDistance;
    public double FlagDownFare;
    public double SlabIncrementFare;
    public int SlabIncrementDistance;
    public int CompanyUno;
    public int TariffId;
    public String Description;
    public int VehicleGroupUno;
    public int PulseForWaitingFare;
    public double startOdometer = 0;
    public double endOdometer = 0;
    /**
     * Epoch milliseconds, unlike the StartTime and EndTime strings, which hold the tariff window
     * text passed in by the constructor.
     */
    public long startTime = 0;
    public long endTime = 0;
    public double totalAmount = 0;


    public TaxiMeterFare(String startTime, String endTime, int initialWaitingTime, double initialWaitingFare, double incrementWaitingFare, int incrementWaitingTime, double minimumAmount, int initialDistance, double flagDownFare, double slabIncrementFare, int slabIncrementDistance, int companyUno, int tariffId, String description, int vehicleGroupUno, int pulseForWaitingFare) {
        StartTime = startTime;
        EndTime = endTime;
        InitialWaitingTime = initialWaitingTime;
        InitialWaitingFare = initialWaitingFare;
        IncrementWaitingFare = incrementWaitingFare;
        IncrementWaitingTime = incrementWaitingTime;
        MinimumAmount = minimumAmount;
        InitialDistance = initialDistance;
        FlagDownFare = flagDownFare;
        SlabIncrementFare = slabIncrementFare;
        SlabIncrementDistance = slabIncrementDistance;
        CompanyUno = companyUno;
        TariffId = tariffId;
        Description = description;
        VehicleGroupUno = vehicleGroupUno;
        PulseForWaitingFare = pulseForWaitingFare;
    }

    public int getDuration() {
        // Joda counts whole minutes and drops any remainder, so startTime 0 and endTime 150000
        // give 2. If endTime precedes startTime, the result is negative.
        return Minutes.minutesBetween(new DateTime(startTime), new DateTime(endTime)).getMinutes();
    }

    public double getDistanceTravelledInKm() {
        // Dividing by 1000 treats the odometer readings as metres, so readings of 2500 and 12500
        // give 10.0 km.
        return (endOdometer - startOdometer) / 1000;
    }
}
