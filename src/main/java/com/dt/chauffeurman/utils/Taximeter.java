/*
 * Computes a running taxi fare from the C4Max device's odometer and speed readings and publishes
 * it once a second. initializeTaximeter loads the selected tariff, records the start odometer and
 * time, and adds the flag-down fare. The thread then calls processTaximeter each second, which
 * refreshes readings, adds distance slabs and waiting charges to totalAmount, and posts a
 * TaximeterData summary. endTaximeter applies a last round of charges and the minimum amount,
 * copies the results into the tariff object and returns it. Odometer values are kept in metres,
 * converted from the device's km readings.
 */
package com.dt.chauffeurman.utils;

import android.os.SystemClock;

import com.dt.chauffeurman.C4MaxData;
import com.dt.chauffeurman.DispatchApp;
import com.dt.chauffeurman.Models.TaxiMeterFare;
import com.dt.chauffeurman.TaximeterData;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.Seconds;

public class Taximeter extends BaseThread {
	static Taximeter _instance = new Taximeter();

	public TaxiMeterFare taxiMeterFare;

	/**
	 * In metres, copied from c4MaxData.km * 1000 on each fetch.
	 */
	public double currentOdometer = 0;
	public double previousOdometer = 0;

	public double speed = 0;
	public boolean isTaximeterInitialized = false;

	public DateTime incrementWaitingTimeAccounted;
	/**
	 * Millisecond timestamps of the last two ticks. Their gap drives the waiting-time count.
	 */
	public long currentTick = 0;
	public long prevTick = 0;

	public long startTime = 0;
	public double startOdometer = 0;

	public double endOdometer = 0;
	public long endTime = 0;
	public double totalAmount = 0;

	
	public C4MaxData c4MaxData = DispatchApp.getC4MaxData();
	/*Record Keeping*/
	public double incrementedDistanceAccounted = 0;
	/**
	 * Seconds spent at or below the waiting-speed threshold since the last waiting charge.
	 */
	public long incrementWaitingSecondsAccounted = 0;

	/**
	 * Whether the one-time initial waiting fare has been charged. Later waiting uses the increment
	 * rate.
	 */
	boolean isInitialWaitingTimeSet = false;

	public static Taximeter getInstance() {
		if (_instance == null) {
			_instance = new Taximeter();
		}
		return _instance;
	}

	public boolean initializeTaximeter() 
	{
		boolean isOk = false;
		fetchC4MaxData();
		// Returns false and leaves the meter unstarted when no tariff settings or fare are
		// available.
		if(DispatchApp.getTaxiParameterSettings() != null) 
		{			
			taxiMeterFare = DispatchApp.getSelTaxiParameterSetting().loadFare();
			if(taxiMeterFare != null) {
				GenUtils.Log("Taximeter Initialized!");
				this.isInitialWaitingTimeSet = false;
				this.isTaximeterInitialized = true;
				// Each chained assignment resets both the field and its copy in taxiMeterFare.
				// totalAmount is copied back to the fare only in endTaximeter.
				this.taxiMeterFare.startOdometer =  this.startOdometer = 0; 
				this.taxiMeterFare.endOdometer =  this.endOdometer = 0;
				this.taxiMeterFare.endTime =  this.endTime = 0;
				this.taxiMeterFare.totalAmount =  this.totalAmount = 0;
				this.incrementedDistanceAccounted = 0;
				this.incrementWaitingSecondsAccounted = 0;

				
				this.taxiMeterFare.startTime =  this.startTime = System.currentTimeMillis();
				// The start odometer comes from the reading just fetched, so all trip distances
				// are measured from this point.
				this.taxiMeterFare.startOdometer  = this.startOdometer = c4MaxData.km * 1000;
				totalAmount += this.taxiMeterFare.FlagDownFare;
				GenUtils.Log("Start Odo:" + this.startOdometer);
				GenUtils.Log("Start Time:" + DispatchApp.getDateTimeFmt24Hours().print(this.startTime));
				isOk =true;
				// Clears the exit flag so that the loop in run proceeds.
				shouldExitThread = false;
			}
		}
		return isOk;
	}


	@Override
	public void run() {
		super.run();
		while(!shouldExitThread) 
		{
			try {
				processTaximeter();
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			
			SystemClock.sleep(1000);
		}
	}
	public void processTaximeter() 
	{
		fetchC4MaxData();
		DateTime now = new DateTime();
		
		prevTick = currentTick;
		currentTick = System.currentTimeMillis();
		// On the first tick both timestamps are equal, so no waiting seconds are counted for it.
		if(prevTick  == 0) {prevTick = currentTick;}
		/***Check Distance Crossed And Its Time for fare increment*/
		calculateFareForDistance();
		calculateFareForWaitingTime();
    
		GenUtils.Log("COdo:" + (currentOdometer/1000) + "|SOdo:" + (startOdometer/1000)
				+ "\n|Amt:" + totalAmount
				+ "\n|diff:" + String.format("%.3f", ((currentOdometer/1000) - (startOdometer/1000)) )
				+ "|TimeDiff:" + Seconds.secondsBetween(new DateTime(startTime), now).getSeconds() 
				+ "\n|Waiting Seconds:" + this.incrementWaitingSecondsAccounted + "|Speed" + this.getVehicleSpeed());


	/** Posted on the EventBus */	
		TaximeterData taximeterData = new TaximeterData();
		// Shows the distance since trip start. For example, a current odometer of 12300 m and a
		// start of 10000 m give "2.30 km".
		taximeterData.km = String.format("%.2f",(currentOdometer/1000) - (startOdometer/1000)) + " km";
		taximeterData.elapsedTime =""+ getElapsedTime(now);
		taximeterData.totalAmount =String.format("%.2f",totalAmount) ;
		taximeterData.tariffId = "TARIFF-"+this.taxiMeterFare.TariffId;
	
		EventBus.getDefault().post(new MessageEvent(MessageType.TaximeterData,taximeterData));
	}
	
	/**
	 * Shows HH:MM:SS once an hour has passed and MM:SS before that. For example, 3725 s gives
	 * 01:02:05 and 125 s gives 02:05.
	 */
	private String getElapsedTime(DateTime now) {
		Period period = new Period(new DateTime(startTime), now);
		return period.getHours() > 0
				? String.format("%02d:%02d:%02d", period.getHours(),period.getMinutes(), period.getSeconds())
				:  String.format("%02d:%02d", period.getMinutes(), period.getSeconds());
	}
		

	/**
	 * Slabs are charged only after InitialDistance metres past the start odometer. On the first
	 * pass after that, the current odometer becomes the slab baseline. Each full
	 * SlabIncrementDistance beyond the baseline adds SlabIncrementFare, and the baseline moves by
	 * whole slabs so the remainder carries over. For example, with 100 m slabs and 250 m
	 * unaccounted, multiplier is 2, two slab fares are added, the baseline rises by 200, and 50 m
	 * is kept.
	 */
	private void calculateFareForDistance()
	{
		/** Initial Distance Crossed */
		if(isInitialDistanceCrossed()) 
		{
			if(incrementedDistanceAccounted == 0) {
				incrementedDistanceAccounted = currentOdometer;
			}
			double distanceUnAccounted = currentOdometer - incrementedDistanceAccounted;
			if(distanceUnAccounted > 0 && distanceUnAccounted >= taxiMeterFare.SlabIncrementDistance) {
				GenUtils.Log("****Distance Increment*****");
				// The cast and integer division truncate the distance to whole slabs.
				int multiplier = (int)distanceUnAccounted / taxiMeterFare.SlabIncrementDistance;
				this.totalAmount += multiplier * taxiMeterFare.SlabIncrementFare;
				this.incrementedDistanceAccounted += taxiMeterFare.SlabIncrementDistance * multiplier;
			}
		}
	}
	
	/**
	 * Counts time only while speed is at or below PulseForWaitingFare. The first
	 * InitialWaitingTime seconds earn InitialWaitingFare once, and after that each
	 * IncrementWaitingTime seconds earns IncrementWaitingFare. The counter resets to zero on each
	 * charge, so seconds beyond the threshold are dropped.
	 */
	private void calculateFareForWaitingTime()
	{
		if(this.getVehicleSpeed() <= taxiMeterFare.PulseForWaitingFare) 
		{
			// Integer division drops the sub-second part of each gap. For example, a 1999 ms tick
			// counts as 1 s.
			this.incrementWaitingSecondsAccounted += (currentTick - prevTick) / 1000;
			if(!isInitialWaitingTimeSet) {
				if(incrementWaitingSecondsAccounted >= taxiMeterFare.InitialWaitingTime) 
				{
					totalAmount += taxiMeterFare.InitialWaitingFare;
					isInitialWaitingTimeSet  = true;
					incrementWaitingSecondsAccounted = 0;
					GenUtils.Log("****Waiting Increment*****");
				}
			}else {
				if(incrementWaitingSecondsAccounted >= taxiMeterFare.IncrementWaitingTime) 
				{
					totalAmount += taxiMeterFare.IncrementWaitingFare;
					incrementWaitingSecondsAccounted = 0;
					GenUtils.Log("****Waiting Increment*****");
				}
			}
		}
	}
	
	

	private double getVehicleSpeed() {
		return c4MaxData.speed;
	}

	private boolean isInitialDistanceCrossed() 
	{
		return currentOdometer - startOdometer >= taxiMeterFare.InitialDistance;
	}

	/**
	 * Needs a prior successful initializeTaximeter, since taxiMeterFare is read throughout. It
	 * resets the tick and accounted counters so a following trip starts clean. For example, a fare
	 * of 30 against a MinimumAmount of 50 becomes 50.
	 */
	public TaxiMeterFare endTaximeter() throws Exception
	{
		GenUtils.Log("Taximeter Done!");

		calculateFareForDistance();
		calculateFareForWaitingTime();
		
		if(totalAmount < taxiMeterFare.MinimumAmount) 
		{
			totalAmount = taxiMeterFare.MinimumAmount;
		}
		
		this.taxiMeterFare.endTime =  this.endTime = System.currentTimeMillis();
		incrementWaitingSecondsAccounted = 0;
		incrementedDistanceAccounted = 0;
		currentTick = 0;
		prevTick = 0;
		this.taxiMeterFare.endOdometer = this.endOdometer = currentOdometer;
		this.taxiMeterFare.totalAmount = this.totalAmount;
		
		TaximeterData taximeterData = new TaximeterData();
		taximeterData.km = String.format("%.2f",(currentOdometer/1000) - (startOdometer/1000)) + " km";
		// Elapsed time is measured up to endTime rather than the current clock.
		taximeterData.elapsedTime =""+ getElapsedTime(new DateTime(this.endTime));
		taximeterData.totalAmount =String.format("%.2f",totalAmount) ;
		taximeterData.tariffId = "TARIFF-"+this.taxiMeterFare.TariffId;
   
		EventBus.getDefault().post(new MessageEvent(MessageType.TaximeterData,taximeterData));
 
		return this.taxiMeterFare;
	}
	
	private void fetchC4MaxData() 
	{
		// Keeps the previous snapshot when the app has none, so readings stay at their last values
		// instead of going null.
		if(DispatchApp.getC4MaxData() != null) {
			c4MaxData = DispatchApp.getC4MaxData();
		}
		if(c4MaxData != null) {
			previousOdometer = currentOdometer;
			currentOdometer = c4MaxData.km * 1000;
			speed = c4MaxData.speed;
		}
	}
	
	@Override
	public void invalidate() {
		_instance = null;
	}
	

}
