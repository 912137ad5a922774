/*
 * Holds app-wide state as statics that the Application instance fills in: onCreate opens the
 * preferences and DbHelper and builds the service addresses, so every static accessor needs it to
 * have run first. Kept values go through small typed put helpers that commit each write at once.
 * In-memory values are plain fields that reset with the process. It also builds the caret-and-pipe
 * dispatch command strings, hands out rising command and order numbers, and offers toast, dialog
 * and device helpers that any screen or service can call.
 */
package com.dt.chauffeurman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.dt.chauffeurman.Models.TaxiParameterSetting;
import com.dt.chauffeurman.utils.DbHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Application state shared by the screens and services: what must survive a restart is kept in
 * the "com.dt.cabman_preferences" SharedPreferences, the rest (position, connection, pending
 * order, taximeter data) in memory.
 */
public class DispatchApp extends Application {

	/**
	 * Set in onCreate; clearApplicationData uses it to delete the database file.
	 */
	private static DispatchApp instance;
	private static SharedPreferences mPrefs;
	private static DbHelper mDbhelper;
	/**
	 * One dialog shared by every caller of showProgressDialog, so at most one wait dialog from
	 * here is up at a time.
	 */
	private static ProgressDialog progressDialog;

	/** Web services; all three come from R.string.web_server. */
	public static String serverUrl = "";
	public static String baseUrl = "";
	public static String license_url = "";

	private static double latitude, longitude, rawLatitude, rawLongitude, speed;
	private static float angle_direction;
	private static int gpsprovider;
	private static Location currentLocation;
	private static boolean socketOpened, serviceRunning;
	private static String tempJob;
	private static C4MaxData c4MaxData;
	private static List<TaxiParameterSetting> taxiParameterSettings;
	private static TaxiParameterSetting selTaxiParameterSetting;

	/**
	 * Joda formatters are immutable and thread-safe, so these shared instances can be used from
	 * any thread; hh in timeFormat is the 12-hour clock with an am/pm marker.
	 */
	private static final DateTimeFormatter dateFmt = DateTimeFormat.forPattern("dd-MM-yyyy");
	private static final DateTimeFormatter dateTimeFmt24Hours = DateTimeFormat.forPattern("dd-MM-yyyy HH:mm");
	private static final DateTimeFormatter timeFormat = DateTimeFormat.forPattern("hh:mm aa");

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Until this line runs, every static accessor fails on a null mPrefs; Android runs
		// Application.onCreate before it starts any activity or service.
		mPrefs = getSharedPreferences("com.dt.cabman_preferences", MODE_PRIVATE);
		mDbhelper = new DbHelper(this);
		serverUrl = getString(R.string.web_server);
		// The paths are appended with no separator, so web_server must end with a slash for these
		// addresses to be well formed.
		baseUrl = serverUrl + "ChauffeurManWS/ChauffeurService.svc/";
		license_url = serverUrl + "LicenseService/ValidateLicense";
	}

	public static DbHelper getmDbhelper() {
		return mDbhelper;
	}

	// Kept state

	private static String getString(String key) {
		// A missing key reads as the empty string.
		return mPrefs.getString(key, "");
	}

	private static void put(String key, String value) {
		// commit writes synchronously and returns once the value is stored, so the next read sees
		// it, at the cost of blocking the calling thread.
		mPrefs.edit().putString(key, value).commit();
	}

	private static void put(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	private static void put(String key, int value) {
		mPrefs.edit().putInt(key, value).commit();
	}

	public static String getDeviceID() { return getString("DeviceID"); }
	public static void setDeviceID(String id) { put("DeviceID", id == null ? "" : id); }
	public static boolean isDeviceValidated() { return mPrefs.getBoolean("DeviceValidated", false); }
	public static void setDeviceValidated(boolean v) { put("DeviceValidated", v); }
	public static boolean isInitialStartup() { return mPrefs.getBoolean("InitialStartup", false); }
	public static void setInitialStartup(boolean v) { put("InitialStartup", v); }
	public static boolean isLoggedIn() { return mPrefs.getBoolean("IsLoggedIn", false); }
	public static void setIsLoggedIn(boolean v) { put("IsLoggedIn", v); }
	public static String getDriverName() { return getString("DriverName"); }
	public static void setDriverName(String v) { put("DriverName", v); }
	public static String getDriver_username() { return getString("DriverUsername"); }
	public static void setDriver_username(String v) { put("DriverUsername", v); }
	public static String getDriver_pass() { return getString("DriverPass"); }
	public static void setDriver_pass(String v) { put("DriverPass", v); }
	public static String getLastVehicleId() { return getString("LastVehicleId"); }
	public static void setLastVehicleId(String v) { put("LastVehicleId", v); }
	/**
	 * Reads as 1 when nothing is stored; logout raises it by one, as the dashboard test checks.
	 */
	public static int getLoginID() { return mPrefs.getInt("LoginID", 1); }
	public static void setLoginId(int v) { put("LoginID", v); }
	public static String getCompanyName() { return getString("CompanyName"); }
	public static void setCompanyName(String v) { put("CompanyName", v); }
	public static String getCompanyLogo() { return getString("CompanyLogo"); }
	public static void setCompanyLogo(String v) { put("CompanyLogo", v == null ? "" : v); }
	public static int getCompanyUno() { return mPrefs.getInt("CompanyUno", 0); }
	public static void setCompanyUno(int v) { put("CompanyUno", v); }
	public static int getVehicleGroupUno() { return mPrefs.getInt("VehicleGroupUno", 0); }
	public static void setVehicleGroupUno(int v) { put("VehicleGroupUno", v); }
	public static boolean isGPSTaximeter() { return mPrefs.getBoolean("IsGPSTaximeter", false); }
	public static void setIsGPSTaximeter(boolean v) { put("IsGPSTaximeter", v); }
	public static int getLicense_key() { return mPrefs.getInt("LicenseKey", 0); }
	public static void setLicense_key(int v) { put("LicenseKey", v); }
	public static boolean isLicenseCheckRequired() { return mPrefs.getBoolean("IsLicenseCheckReq", false); }
	public static void setisLicenseCheckRequired(boolean v) { put("IsLicenseCheckReq", v); }
	public static void setisWifiTetheringReq(boolean v) { put("isWifiTetheringReq", v); }
	public static String getLoggedDate() { return getString("LoggedDate"); }
	public static void setLoggedDate(String v) { put("LoggedDate", v); }
	public static int getTripCount() { return mPrefs.getInt("TripCount", 0); }
	/**
	 * Takes no value: each call reads the stored count and stores it plus one, so 3 becomes 4.
	 */
	public static void setTripCount() { put("TripCount", getTripCount() + 1); }
	public static float getTotalDriverFare() { return mPrefs.getFloat("TotalDriverFare", 0); }
	public static void setTotalDriverFare(float v) { mPrefs.edit().putFloat("TotalDriverFare", v).commit(); }
	public static boolean shouldSentLocation() { return mPrefs.getBoolean("ShouldSendLocation", false); }
	public static void setShouldSentLocation(boolean v) { put("ShouldSendLocation", v); }
	public static String getOrder_id() { return getString("OrderId"); }
	public static void setOrder_id(String v) { put("OrderId", v); }
	public static String getOrder_type() { return getString("OrderType"); }
	public static void setOrder_type(String v) { put("OrderType", v); }

	public static MeterStatus getMeterStatus() {
		// Maps the stored code back to a constant by scanning values(); a missing key, or a code
		// that no constant has, gives ForHire.
		int value = mPrefs.getInt("MeterStatus", MeterStatus.ForHire.getValue());
		for (MeterStatus status : MeterStatus.values())
			if (status.getValue() == value)
				return status;
		return MeterStatus.ForHire;
	}

	public static void setMeterStatus(MeterStatus status) { put("MeterStatus", status.getValue()); }

	/** Keeps the last 0034 command as it came from the dispatch server. */
	public static void setChauffeur_settings(String command) { put("ChauffeurSettings", command); }

	/** The kept 0034 command read into its fields, which follow the command code and sequence number. */
	public static ChauffeurSettings getChauffeur_settings() {
		// Fields 2 to 13 are read, so a command that splits into fewer than 14 parts gives null
		// instead of an index error.
		String[] f = Parsing.split(getString("ChauffeurSettings"), '|');
		if (f.length < 14)
			return null;
		// Day start and end are parsed as 24-hour HH:mm, so the Dates carry only a time of day; if
		// either field fails to parse, the whole result is null.
		SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
		ChauffeurSettings settings = new ChauffeurSettings();
		try {
			settings.tariffId = GConvert.ToInt(f[2]);
			settings.tariffDesc = f[3];
			settings.dayStartTime = hours.parse(f[4]);
			settings.dayEndTime = hours.parse(f[5]);
		} catch (java.text.ParseException e) {
			return null;
		}
		// These fields lie outside the try, so none of them can cause the null return; the night
		// settings come before the day ones in the command.
		settings.nightInitialWaitingFare = GConvert.ToFloat(f[6]);
		settings.nightInitialWaitingTime = GConvert.ToInt(f[7]);
		settings.nightIncrementingWaitingFare = GConvert.ToFloat(f[8]);
		settings.nightIncrementingWaitingTime = GConvert.ToInt(f[9]);
		settings.dayInitialWaitingFare = GConvert.ToFloat(f[10]);
		settings.dayInitialWaitingTime = GConvert.ToInt(f[11]);
		settings.dayIncrementingWaitingFare = GConvert.ToFloat(f[12]);
		settings.dayIncrementingWaitingTime = GConvert.ToInt(f[13]);
		return settings;
	}

	/** A new transaction id on every call; the dispatch server acks it with 0023. */
	public static synchronized int getCommandID() {
		// Synchronized on the class, so two threads cannot both read the same stored value: with
		// 41 stored, the call stores and returns 42, and the first call after a wipe returns 1.
		int id = mPrefs.getInt("CommandID", 0) + 1;
		put("CommandID", id);
		return id;
	}

	/** The next local order number. */
	public static synchronized int getOrderCounter() {
		// Uses the same read, add one and commit steps as getCommandID, under the same class lock,
		// with its own key.
		int counter = mPrefs.getInt("OrderCounter", 0) + 1;
		put("OrderCounter", counter);
		return counter;
	}

	public static void clearApplicationData() {
		// Clearing the preferences also resets CommandID and OrderCounter, so both count from 1
		// again; the helper is closed before its database file is deleted.
		mPrefs.edit().clear().commit();
		mDbhelper.close();
		instance.deleteDatabase(mDbhelper.getDatabaseName());
	}

	// In memory

	public static double getLatitude() { return latitude; }
	public static void setLatitude(double v) { latitude = v; }
	public static double getLongitude() { return longitude; }
	public static void setLongitude(double v) { longitude = v; }
	public static double getRawLatitude() { return rawLatitude; }
	public static void setRawLatitude(double v) { rawLatitude = v; }
	public static double getRawLongitude() { return rawLongitude; }
	public static void setRawLongitude(double v) { rawLongitude = v; }
	public static double getSpeed() { return speed; }
	public static void setSpeed(double v) { speed = v; }
	public static float getAngle_direction() { return angle_direction; }
	public static void setAngle_direction(float v) { angle_direction = v; }
	public static void setGpsprovider(int v) { gpsprovider = v; }
	public static Location getCurrentLocation() { return currentLocation; }
	public static void setCurrentLocation(Location v) { currentLocation = v; }
	public static boolean isSocketOpened() { return socketOpened; }
	public static void setSocketOpened(boolean v) { socketOpened = v; }
	public static void setServiceRunning(boolean v) { serviceRunning = v; }
	public static String getTempJob() { return tempJob; }
	public static void setTempJob(String v) { tempJob = v; }
	public static C4MaxData getC4MaxData() { return c4MaxData; }
	public static void setC4MaxData(C4MaxData v) { c4MaxData = v; }
	public static List<TaxiParameterSetting> getTaxiParameterSettings() { return taxiParameterSettings; }
	public static void setTaxiParameterSettings(List<TaxiParameterSetting> v) { taxiParameterSettings = v; }
	public static TaxiParameterSetting getSelTaxiParameterSetting() { return selTaxiParameterSetting; }
	public static void setSelTaxiParameterSetting(TaxiParameterSetting v) { selTaxiParameterSetting = v; }

	/** "1" while positions come from GPS (provider 2), else "0". */
	public static String getGPSSyncStatus() {
		// LocationService broadcasts provider 2 for GPS fixes and 1 for all others, so only a
		// value of 2 set here yields "1".
		return gpsprovider == 2 ? "1" : "0";
	}

	/** Service loop ticks between two telemetry sends. */
	public static int getGpsTelemetryUpdateInterval() {
		return 20;
	}

	// Formats and commands

	public static String createCommand(String[] cmd) {
		// Each part is followed by a pipe, then the bang closes the frame: {"0031", "77"} gives
		// ^0031|77|!, and an empty array gives ^!.
		StringBuilder command = new StringBuilder("^");
		for (String c : cmd)
			command.append(c).append('|');
		return command.append('!').toString();
	}

	public static String getDateFormatted() {
		// Delegates to TaximeterActivity, so both use one format for the current date.
		return TaximeterActivity.getDateFormatted(new Date());
	}

	public static DateTimeFormatter getDateFmt() { return dateFmt; }
	public static DateTimeFormatter getDateTimeFmt24Hours() { return dateTimeFmt24Hours; }
	public static DateTimeFormatter getTimeFormat() { return timeFormat; }

	// Device

	public static String getMacAddress(Context ctx) {
		return new LicenseValidation(ctx).getWifiMacAddress();
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getDeviceVer() {
		return Build.VERSION.RELEASE;
	}

	public static boolean isOnline(Context ctx) {
		// A null context falls back to the application; no active network gives false.
		ConnectivityManager cm = (ConnectivityManager) (ctx != null ? ctx : instance)
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// Screens

	public static void Toast(final Context ctx, final String msg) {
		// Toasts are made on the main thread; calls from any other thread post the same work to
		// the main looper.
		if (Looper.myLooper() == Looper.getMainLooper())
			android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_SHORT).show();
		else
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_SHORT).show();
				}
			});
	}

	/** 1 shows a wait dialog over ctx, 0 hides it. */
	public static void showProgressDialog(Context ctx, int show) {
		try {
			// Any value other than 1 hides. Asking to show while a dialog is already up does
			// nothing, even over another context, so each show needs a matching hide; errors are
			// printed and dropped so the caller carries on.
			if (show == 1) {
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = new ProgressDialog(ctx);
					progressDialog.setMessage("Please wait...");
					progressDialog.setCancelable(false);
					progressDialog.show();
				}
			} else if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** True when GPS is on; else offers the location settings and answers false. */
	public static boolean buildAlertMessageNoGpsIfRequired(final Activity activity) {
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Returns before the user answers, so the caller has to check again after the settings
		// screen; No just closes the dialog.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
			return true;
		new AlertDialog.Builder(activity)
				.setMessage("GPS is disabled, enable it?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("No", null)
				.show();
		return false;
	}

	public static void checkAutoDateTimeEnabled(final Activity activity) {
		// If the setting cannot be read, the default 1 counts it as on; the dialog has only a Yes
		// button and cannot be cancelled.
		if (Settings.Global.getInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 0) {
			new AlertDialog.Builder(activity)
					.setMessage("Automatic date and time is off, turn it on?")
					.setCancelable(false)
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
						}
					})
					.show();
		}
	}

	/** A dialog whose message is shown in the given row view. */
	public static AlertDialog.Builder createAlertDialogBuilderSpanned(Context ctx, View view, int icon,
			String title, Spanned message) {
		((TextView) view.findViewById(R.id.txtSpinner)).setText(message);
		// The view must hold a TextView with id txtSpinner; the caller still has to show the
		// returned builder.
		return new AlertDialog.Builder(ctx).setIcon(icon).setTitle(title).setView(view);
	}
}
