/*
 * Holds a tariff's waiting-fare settings in day and night variants and picks between them by the
 * current time. Each getter calls isDay again, so two getters called on either side of the
 * boundary hour can return values from different variants.
 */
package com.dt.chauffeurman;

import android.util.Log;

import java.util.Calendar;
import java.util.Date;

public class ChauffeurSettings {

	public int tariffId;
	public String tariffDesc;

	public Date dayStartTime;
	public Date dayEndTime;
	public float nightInitialWaitingFare;
	public int nightInitialWaitingTime;
	public float nightIncrementingWaitingFare;
	public int nightIncrementingWaitingTime;
	public float dayInitialWaitingFare;
	public int dayInitialWaitingTime;
	public float dayIncrementingWaitingFare;
	public int dayIncrementingWaitingTime;

	public int getInitialWaitingTime() {
		return isDay() ? dayInitialWaitingTime : nightInitialWaitingTime;
	}

	public float getInitialWaitingFare() {
		return isDay() ? dayInitialWaitingFare : nightInitialWaitingFare;
	}

	public float getIncrementingWaitingFare() {
		return isDay() ? dayIncrementingWaitingFare
				: nightIncrementingWaitingFare;
	}

	public int getIncrementingWaitingTime() {
		return isDay() ? dayIncrementingWaitingTime
				: nightIncrementingWaitingTime;
	}

	/**
	 * Compares whole hours only, inclusive at both ends: with start 6 and end 22, 06:00 through
	 * 22:59 count as day and the minutes of both Dates are ignored. dayStartTime and dayEndTime
	 * must be set first. A start hour later than the end hour, such as 22 and 6, matches no hour,
	 * so night is always chosen.
	 */
	public boolean isDay() {
		Calendar now = Calendar.getInstance();
		Calendar dayStart = Calendar.getInstance();
		Calendar dayEnd = Calendar.getInstance();

		dayStart.setTime(dayStartTime);
		dayEnd.setTime(dayEndTime);

		int hour = now.get(Calendar.HOUR_OF_DAY);
		int min = now.get(Calendar.MINUTE);

		Log.d("time", "hour:" + hour + "min:" + min + "dayStart:"
				+ dayStart.get(Calendar.HOUR_OF_DAY) + "dayEnd:"
				+ dayEnd.get(Calendar.HOUR_OF_DAY));

		if (hour >= dayStart.get(Calendar.HOUR_OF_DAY)
				&& hour <= dayEnd.get(Calendar.HOUR_OF_DAY)) {
			return true;
		} else {
			return false;
		}

	}
}
