/*
 * Runs the driver sign-in screen: it shows the device identifier and saved credentials, keeps the
 * background TCP and location services running, and sends a login request to the dispatch server.
 * onCreate binds the views and then calls startService. If a session already exists, startService
 * sends the driver straight to the dashboard; otherwise it starts the TCP service when the device
 * is online. onLogin checks the form and posts a JSON body with Ion, and a successful status
 * stores the session in DispatchApp and opens DashBoardActivity. Two receivers, live only between
 * onResume and onPause, update the connection and GPS indicators and handle login results
 * broadcast by the TCP service, while the shared isLoggingIn flag makes onLogin refuse a second
 * attempt.
 */
package com.dt.chauffeurman;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dt.chauffeurman.utils.RestService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.squareup.picasso.Picasso;

import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;

/**
 * Implementing this listener routes RestService results into onTaskComplete.
 */
public class LoginActivity extends SherlockFragmentActivity implements
		RestService.AsyncTaskCompleteListener<org.json.JSONObject> {

	/**
	 * Shared pattern for the request's cmdDateTime and the stored login date: two-digit day, short
	 * month name, four-digit year, then 24-hour time to the minute.
	 */
	public static final DateTimeFormatter dateFmt = DateTimeFormat
			.forPattern("dd-MMM-yyyy HH:mm");
	ImageView company_logo, connStatusImg;
	IntentFilter filter;
	ImageView gpsStatus;
	TypeFacedTextView imeiTv;
	/**
	 * Guards startUIAnimations so the login layout is revealed and animated at most once per
	 * activity instance.
	 */
	boolean isLoginBtnVisible = false;
	BroadcastReceiver serviceListener = new ServiceListener();
	/**
	 * Last provider label used to colour the GPS status; the initial value matches neither label
	 * nor the empty string, so the first location broadcast always sets a colour.
	 */
	String location_provider = "ss";
	BroadcastReceiver locationReceiver = new LocationUpdateReceiver();
	EditText passwordEt;
	View progressView;
	/**
	 * Set only from the onConnected extra of the ALIVE.STATUS broadcast; while it is false,
	 * fireLoginCommand refuses to send.
	 */
	boolean isConnected = false;
	Handler mHandler = new Handler();
	/**
	 * Fallback that hides the spinner if no connection result arrives within the 60-second delay
	 * posted in onCreate; onDestroy removes it so it never runs after the activity is gone.
	 */
	Runnable hideProgress = new Runnable() {
		public void run() {
			progressView.setVisibility(View.INVISIBLE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		String versionName = "";
		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		imeiTv = (TypeFacedTextView) findViewById(R.id.imei);
		// IMEI
		if (DispatchApp.getDeviceID().contentEquals(""))
			DispatchApp.setDeviceID(getDeviceIMEI(this));

		imeiTv.setText("Device ID:" + DispatchApp.getDeviceID() + "\nv"
				+ versionName);
		getSupportActionBar().hide();
		usernameEt = (EditText) findViewById(R.id.etUser);
		passwordEt = (EditText) findViewById(R.id.etPass);
		company_logo = (ImageView) findViewById(R.id.company_logo);
		progressView = findViewById(R.id.progress);
		// The logo URL is stored only after a successful login, so before that the layout's own
		// image stays.
		if (!DispatchApp.getCompanyLogo().isEmpty()) {

			Picasso.with(this).load(DispatchApp.getCompanyLogo())
					.into(company_logo);
		}
		// Prefilled with the last vehicle used; suggestions come from the local database, which
		// gains each vehicle after a successful login.
		vehicleIdEt = (EditText) findViewById(R.id.attvVehicleId);
		vehicleIdEt.setText(DispatchApp.getLastVehicleId());
		((AutoCompleteTextView) vehicleIdEt).setAdapter(AdapterUtils.getInstance(this, getLayoutInflater())
				.new VehicleAdapter(this, R.layout.spinner_row, DispatchApp.getmDbhelper().getAllVehicles()));
		connStatusImg = (ImageView) findViewById(R.id.connImg);
		// The connection icon pulses until ServiceListener receives a connected status and clears
		// the animation.
		fadeinfadeout(connStatusImg);
		gpsStatus = (ImageView) findViewById(R.id.gpsImg);
		setUpEditText();
		startUIAnimations();
		mHandler.postDelayed(hideProgress, 60000);
		// Called last because, when a session exists, it finishes this activity at once.
		startService();

		findViewById(R.id.dtlogo).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Tapping the logo shows the identifier only when one has been resolved.
						if (!DispatchApp.getDeviceID().isEmpty()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									LoginActivity.this);
							builder.setTitle(getResources().getString(
									R.string.app_name));
							builder.setMessage("Device ID: "
									+ DispatchApp.getDeviceID());
							builder.setPositiveButton("OK", null);
							builder.show();
						}

					}
				});
	}

	/**
	 * The typed password is checked on Confirm; a mismatch only shows a toast. A match stops the
	 * location service and the TCP service, clears the running flag, and replaces this screen with
	 * DeviceIdActivity.
	 */
	private void changeDeviceID() {
		final EditText edittext = new EditText(this);
		edittext.setInputType(EditorInfo.TYPE_CLASS_TEXT
				| EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setMessage("Enter Password");
		alert.setTitle("Password");

		alert.setView(edittext);

		alert.setPositiveButton("Confirm",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

						// The input is trimmed first, so surrounding spaces do not cause a
						// mismatch.
						if (!edittext.getText().toString().trim()
								.contentEquals("ADMIN_PASSWORD_PLACEHOLDER"))
							DispatchApp.Toast(LoginActivity.this,
									"Wrong Password!");
						else {

							if (LocationService.isServiceRunning)

								startService(new Intent(
										getApplicationContext(),
										LocationService.class)
										.setAction("STOP_SERVICE"));
							// Any pending login is abandoned because the TCP service that would
							// carry its result is stopped next.
							isLoggingIn = false;
							invokeService(
									"com.dt.cabmandispatch.STOP_SERVICE", null,
									null);
							DispatchApp.setServiceRunning(false);
							startActivity(new Intent(LoginActivity.this,
									DeviceIdActivity.class));
							finish();

						}

					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		alert.show();
	}

	/**
	 * Both branches skip starting the TCP service while DispatchApp reports an initial startup or
	 * the service's static flag says it is already running. Without a session and without
	 * connectivity, nothing is started here.
	 */
	private void startService() {
		if (DispatchApp.isLoggedIn()) {
			if (!TCPClientService.isServiceRunning
					&& !DispatchApp.isInitialStartup())
				invokeService("com.dt.cabmandispatch.START_SERVICE", null, null);
			// A stored session skips the form; finish removes this screen from the back stack.
			startActivity(new Intent(getApplicationContext(),
					DashBoardActivity.class));
			finish();
		} else {
			if (DispatchApp.isOnline(this)) {
				if (!TCPClientService.isServiceRunning
						&& !DispatchApp.isInitialStartup())
					invokeService("com.dt.cabmandispatch.START_SERVICE", null,
							null);
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and unregistered in onPause so the receivers exist only while the screen
		// is visible; the registrations must stay paired, because unregistering a receiver that
		// was never registered throws.
		registerReceiver(locationReceiver, new IntentFilter(
				"com.dt.cabmandispatch.LOCATION_UPDATE"));
		filter = new IntentFilter();
		filter.addAction("com.dt.cabmandispatch.SERVICE.ALIVE.STATUS");
		filter.addAction("com.dt.cabmandispatch.SERVICE.ERROR");
		filter.addAction("com.dt.cabmandispatch.SERVICE.LOGIN");
		registerReceiver(serviceListener, filter);

	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(locationReceiver);
		unregisterReceiver(serviceListener);
	}

	private void setOrientation(int orientation) {

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(orientation);
		} else {
			setRequestedOrientation(orientation);
		}
	}

	private void startUIAnimations() {

		if (!isLoginBtnVisible) {
			// After 300 ms the login layout appears. LocationService is started from the same
			// runnable, so it is started only after this delay.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					findViewById(R.id.loginbtnLayout).setVisibility(
							View.VISIBLE);
					isLoginBtnVisible = true;
					// The static flag prevents sending START_SERVICE to a location service that is
					// already running.
					if (!LocationService.isServiceRunning)
						startService(new Intent(getApplicationContext(),
								LocationService.class)
								.setAction("START_SERVICE"));

					findViewById(R.id.loginbtnLayout).startAnimation(
							AnimationUtils.loadAnimation(LoginActivity.this,
									R.anim.slide_in_right));

				}
			}, 300);

		}

	}

	EditText usernameEt;
	EditText vehicleIdEt;

	/**
	 * The same typeface is applied to all three fields. Saved credentials are prefilled only when
	 * a username has been stored, which happens after a successful login.
	 */
	private void setUpEditText() {

		usernameEt.setTypeface(TypefaceCache.get(getAssets(), "segoeuisl.ttf"));
		passwordEt.setTypeface(TypefaceCache.get(getAssets(), "segoeuisl.ttf"));
		vehicleIdEt.setTypeface(TypefaceCache.get(getAssets(), "segoeuisl.ttf"));
		usernameEt.setHint(getString(R.string.username_label));
		passwordEt.setHint(getString(R.string.password_label));
		vehicleIdEt.setHint(getString(R.string.vehicle_id_label));
		if (!DispatchApp.getDriver_username().contentEquals("")) {
			usernameEt.setText(DispatchApp.getDriver_username());
			passwordEt.setText(DispatchApp.getDriver_pass());
		}
	}

	String user;
	String pass;

	String vehicleId;

	private boolean isLoggingIn = false;

	/**
	 * Checks run in this order: pending login, device identifier, connectivity, device validation,
	 * then each empty field, which is shaken instead of reported. When offline, nothing happens
	 * and no message is shown.
	 */
	public void onLogin(View v) {

		if (isLoggingIn) {
			DispatchApp.Toast(this, getString(R.string.wait_logging_label));
		} else {
			if (DispatchApp.getDeviceID().trim().isEmpty())
				DispatchApp.Toast(this, "Invalid Device ID, Contact Support!");
			else {
				// Kept in fields because the Ion callback and ServiceListener later save user,
				// pass and vehicleId as the stored credentials.
				user = usernameEt.getText().toString().trim();
				pass = passwordEt.getText().toString().trim();
				vehicleId = vehicleIdEt.getText().toString().trim();

				if (DispatchApp.isOnline(this)) {
					if (!DispatchApp.isDeviceValidated()) {
						DispatchApp.Toast(this, "Device Not Validated");
					} else if (user.isEmpty())
						shakeEditText(usernameEt);
					else if (pass.isEmpty())
						shakeEditText(passwordEt);
					else if (vehicleId.isEmpty())
						shakeEditText(vehicleIdEt);
					else {

						// The body carries the raw coordinates, the current speed, the GPS sync
						// status and a timestamp taken with dateFmt at the moment of sending.
						JsonObject jsonObject = new JsonObject();
						jsonObject.addProperty("DeviceId",
								DispatchApp.getDeviceID());
						jsonObject.addProperty("cmdUniqueId",
								DispatchApp.getCommandID());
						// DriverId and DriverPassword are sent as numbers through GConvert.ToInt,
						// while VehicleId stays as the typed text.
						jsonObject.addProperty("DriverId",
								GConvert.ToInt(this.user));
						jsonObject.addProperty("DriverPassword",
								GConvert.ToInt(this.pass));
						jsonObject
								.addProperty("LoginId", DispatchApp.getLoginID());
						jsonObject.addProperty("Latitude",
								DispatchApp.getRawLatitude());
						jsonObject.addProperty("Longitude",
								DispatchApp.getRawLongitude());
						jsonObject.addProperty("Speed", DispatchApp.getSpeed());
						jsonObject.addProperty("cmdDateTime",
								dateFmt.print(new DateTime()));
						jsonObject.addProperty("GPSSyn",
								DispatchApp.getGPSSyncStatus());
						jsonObject.addProperty("VehicleId", vehicleId);
						// Log the request without the driver's password
						JsonObject loggedRequest = new JsonObject();
						for (Map.Entry<String, JsonElement> entry : jsonObject
								.entrySet()) {
							if (!entry.getKey().equals("DriverPassword"))
								loggedRequest.add(entry.getKey(),
										entry.getValue());
						}
						Log.d("req", loggedRequest.toString());
						DispatchApp.showProgressDialog(this, 1);
						Ion.with(this)
								.load(DispatchApp.baseUrl + "DriverLogin")
								.setJsonObjectBody(jsonObject)
								.as(com.dt.chauffeurman.Models.Response.class)
								.setCallback(
										new FutureCallback<com.dt.chauffeurman.Models.Response>() {
											@Override
											public void onCompleted(
													Exception e,
													com.dt.chauffeurman.Models.Response result) {
												// Called with 0 first so the dialog opened with 1
												// before the request is closed on every outcome,
												// errors included.
												DispatchApp.showProgressDialog(
														LoginActivity.this, 0);
												// A transport error or a null body only shows the
												// connection error toast, and the session flag is
												// left as it was.
												if (e == null && result != null) {
													// Reset before the switch so that an unrecognised
													// status leaves the driver logged out and the
													// isLoggedIn check below never acts on an earlier
													// session.
													DispatchApp
															.setIsLoggedIn(false);

													// Statuses 0 and 4 show the server message and stay
													// logged out. Statuses 1 and 3 log in and differ
													// only in the location flag: for example, 3 calls
													// setShouldSentLocation(true). Any other value falls
													// to default, and because of the reset above nothing
													// further happens.
													switch (result.responseStatus) {
													case 0:
														DispatchApp
																.Toast(LoginActivity.this,
																		result.responseMessage);
														DispatchApp
																.setIsLoggedIn(false);
														break;
													case 1: // Login SuccessFul, Location not Required
														Log.i("Login Response",
																"Login Success|Location Disabled");
														// The telemetry interval is written into
														// TCPClientService's static timer before the session
														// is stored.
														TCPClientService.gpsTelemetryTimer = DispatchApp
																.getGpsTelemetryUpdateInterval();
														DispatchApp
																.setShouldSentLocation(false);
														DispatchApp
																.setIsLoggedIn(true);

														break;

													case 3: // Login SuccessFul, Location Required

														Log.i("Login Response",
																"Login Success|Location Enabled");
														TCPClientService.gpsTelemetryTimer = DispatchApp
																.getGpsTelemetryUpdateInterval();
														DispatchApp
																.setShouldSentLocation(true);
														DispatchApp
																.setIsLoggedIn(true);
														break;

													case 4:
														DispatchApp
																.Toast(LoginActivity.this,
																		result.responseMessage);
														DispatchApp
																.setIsLoggedIn(false);
														break;

													default:
														break;
													}
													// On success, responseMessage is reused as the
													// driver name, and the trimmed credentials and
													// vehicle are saved so onCreate and setUpEditText
													// can prefill them on the next launch.
													if (DispatchApp
															.isLoggedIn()) {
														DispatchApp
																.setDriverName(result.responseMessage);
														DispatchApp
																.setCompanyLogo(result.CompanyLogo);
														DispatchApp
																.setLoggedDate(dateFmt
																		.print(new DateTime()));
														DispatchApp
																.setIsLoggedIn(true);
														DispatchApp
																.setIsGPSTaximeter(result.IsGPSTaximeter);
														DispatchApp
																.setDriver_username(user);
														DispatchApp
																.setCompanyUno(result.CompanyUno);
														DispatchApp
																.setVehicleGroupUno(result.VehicleGroupUno);
														DispatchApp
																.setDriver_pass(pass);
														DispatchApp
																.setLastVehicleId(vehicleIdEt
																		.getText()
																		.toString());
														// Adds the vehicle to the local database that feeds
														// the autocomplete adapter built in onCreate.
														DispatchApp.getmDbhelper().insertVehicle(vehicleId);
														startActivity(new Intent(
																getApplicationContext(),
																DashBoardActivity.class));
														finish();

													}
												} else
													DispatchApp
															.Toast(LoginActivity.this,
																	getString(R.string.error_conn_label));

											}
										});

					}
				}

			}
		}
	}

	/**
	 * Builds a pipe-delimited login command with a fixed field order, led by the literal code
	 * "0025", and sends it through the TCP service. Three checks must pass in turn, each with its
	 * own toast on failure: connected, socket open, service running.
	 */
	private void fireLoginCommand() {
		String loginCmd = createCommand(new String[] {
				"0025",
				"" + DispatchApp.getCommandID(),
				this.user,
				this.pass,
				"" + DispatchApp.getLoginID(),
				"" + DispatchApp.getLatitude(),
				"" + DispatchApp.getLongitude(),
				"" + DispatchApp.getSpeed(),

				DispatchApp.getDateFormatted(),
				DispatchApp.getGPSSyncStatus(),
				vehicleId,
				DispatchApp.getDeviceID()

		});

		if (!isConnected)
			DispatchApp.Toast(this, getString(R.string.device_not_validated_label));
		else if (!DispatchApp.isSocketOpened())
			DispatchApp.Toast(this, getString(R.string.socket_not_opened_label));
		else if (!TCPClientService.isServiceRunning)
			DispatchApp.Toast(this, getString(R.string.service_not_running_label));

		else {
			// Set before sending so onLogin refuses further taps until a LOGIN result broadcast or
			// onTaskComplete clears the flag.
			isLoggingIn = true;
			invokeService("com.dt.cabmandispatch.SEND_DATA",
					"com.dt.cabmandispatch.DATA_EXTRA", loginCmd);
		}
	}

	/**
	 * Kills the whole app process, not only this activity.
	 */
	public void killProcess(View v) {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Wraps the fields in "^" and "!" and follows every field, the last included, with "|". For
	 * example, {"0025","7","u"} gives "^0025|7|u|!", and an empty array gives "^!".
	 */
	String createCommand(String[] cmd) {
		String command = "^";
		for (String c : cmd) {

			command += c + "|";
		}
		command += "!";
		return command;
	}

	/**
	 * Every TCP service command goes through here. The extra is attached only when a name is
	 * given, so the START and STOP intents carry none.
	 */
	public void invokeService(String action, String extra_name,
			String extra_data) {
		Intent intent = new Intent(this, TCPClientService.class);
		intent.setAction(action);
		if (extra_name != null)
			intent.putExtra(extra_name, extra_data);
		startService(intent);

	}

	@Override
	public void onBackPressed() {
		// super finishes the activity; the TCP service is then told to stop, and its running flag
		// is cleared.
		super.onBackPressed();
		isLoggingIn = false;
		invokeService("com.dt.cabmandispatch.STOP_SERVICE", null, null);
		DispatchApp.setServiceRunning(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isLoggingIn = false;
		mHandler.removeCallbacks(hideProgress);
		// Both services are stopped only when no session exists; a driver forwarded to the
		// dashboard keeps them running.
		if (LocationService.isServiceRunning && !DispatchApp.isLoggedIn())
			startService(new Intent(getApplicationContext(),
					LocationService.class).setAction("STOP_SERVICE"));

		if (!DispatchApp.isLoggedIn()) {
			// The static flag is cleared directly so that the next startService check sends START
			// again without waiting for the service to report.
			TCPClientService.isServiceRunning = false;
			invokeService("com.dt.cabmandispatch.STOP_SERVICE", null, null);
		}
	}

	private void shakeEditText(EditText et) {
		Animation shake = AnimationUtils.loadAnimation(LoginActivity.this,
				R.anim.shake);
		et.startAnimation(shake);
	}

	/**
	 * Tries sources in order: the telephony device ID, then the MAC address when that ID is null,
	 * blank or contains "null". The MAC value 02:00:00:00:00:00 and blank values become "", and
	 * any exception, such as a missing permission, also yields "".
	 */
	public String getDeviceIMEI(Context context) {
		String IMEI = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			IMEI = telephonyManager.getDeviceId();
			if (IMEI == null)
				IMEI = "";
			if (IMEI.contains("null") || IMEI.trim().isEmpty())
				IMEI = DispatchApp.getMacAddress(this);
			if (IMEI == null)
				return "";
			else if (IMEI.contentEquals("02:00:00:00:00:00")
					|| IMEI.trim().isEmpty())
				IMEI = "";
			return IMEI;
		} catch (Exception e) {
			e.printStackTrace();
			IMEI = "";
		}
		return IMEI;
	}

	/**
	 * Replaces the default locale and the base context's resource configuration; only resources
	 * loaded afterwards use the new locale.
	 */
	public void changeLocale(String localeString) {
		Locale locale = new Locale(localeString);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext()
				.getResources()
				.updateConfiguration(config,
						getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * The repeating fade is restarted by ServiceListener whenever the service reports it is not
	 * running.
	 */
	public void fadeinfadeout(ImageView img) {
		Animation alphaAnimation = AnimationUtils.loadAnimation(
				LoginActivity.this, R.anim.fadein_out_repeat);
		img.startAnimation(alphaAnimation);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Handles only the info item. If the package lookup fails, the dialog shows an empty message.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.info) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(getString(R.string.app_name));
			String Message = "";
			try {
				Message = "Device ID: "
						+ DispatchApp.getDeviceID().replace("**", "")
						+ "\n"
						+ getString(R.string.version_label)
						+ " :"
						+ getPackageManager().getPackageInfo(
								getPackageName(), 0).versionName + "\n"
						+ "Device ID: " + DispatchApp.getDeviceID();
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();

			}
			builder.setMessage(Message);
			builder.setPositiveButton(getString(R.string.ok_label),

			null);
			builder.show();
			return true;
		}

		return false;
	}

	@Override
	public void onTaskComplete(org.json.JSONObject jobj) {
		if (jobj == null) {
			isLoggingIn = false;
			DispatchApp.showProgressDialog(this, 0);
			DispatchApp.Toast(this, getString(R.string.error_conn_label));

		} else {
			try {
				DispatchApp.Toast(this, jobj.getString("responseMessage"));
				if (jobj.getBoolean("status")) {
					isLoggingIn = false;

				} else {
					DispatchApp.showProgressDialog(this, 0);
					isLoggingIn = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Handles the three service actions registered in onResume: service status, login progress or
	 * result, and error text.
	 */
	class ServiceListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (intent != null) {
				if (intent.getAction().contentEquals(
						"com.dt.cabmandispatch.SERVICE.ALIVE.STATUS")) {
					boolean status = intent.getBooleanExtra(
							"com.dt.cabmandispatch.isServiceRunning", false);
					DispatchApp.setServiceRunning(status);
					// A stopped service shows the error icon and offline text and restarts the
					// pulse; a running service changes the icon only when the intent carries
					// onConnected.
					if (!status) {
						connStatusImg.setImageDrawable(ctx.getResources()
								.getDrawable(R.drawable.error));

						((TypeFacedTextView) findViewById(R.id.connectivityStatus))
								.setText(getString(R.string.offline_label));
						fadeinfadeout(connStatusImg);
					} else {
						if (intent.getExtras().containsKey("onConnected")) {
							isConnected = intent.getBooleanExtra("onConnected",
									false);
							// The spinner is hidden at the first connection result, ahead of the
							// 60-second fallback.
							progressView.setVisibility(View.INVISIBLE);
							if (isConnected) {
								connStatusImg.clearAnimation();
								((TypeFacedTextView) findViewById(R.id.connectivityStatus))
										.setText(getString(R.string.online_label));
								connStatusImg.setImageDrawable(ctx
										.getResources().getDrawable(
												R.drawable.save));
							} else {
								((TypeFacedTextView) findViewById(R.id.connectivityStatus))
										.setText(getString(R.string.offline_label));
								connStatusImg.setImageDrawable(ctx
										.getResources().getDrawable(
												R.drawable.error));
							}
						}

					}

				} else if (intent.getAction().contentEquals(
						"com.dt.cabmandispatch.SERVICE.LOGIN")) {
					// A LOGIN broadcast carries either a progress marker or a final result. The
					// final result clears isLoggingIn and saves the user, pass and vehicle
					// captured when the login was sent.
					if (intent.getExtras().containsKey("isLoggingIn"))
						DispatchApp.showProgressDialog(ctx, 1);
					else {
						isLoggingIn = false;
						DispatchApp.showProgressDialog(ctx, 0);

						boolean status = intent
								.getExtras()
								.getBoolean(
										"com.dt.cabmandispatch.SERVICE.LOGIN_STATUS");
						if (status) {

							String driver = intent.getExtras().getString(
									"driverName");
							String logTime = intent.getExtras().getString(
									"loggedDate");
							DispatchApp.setDriverName(driver);
							DispatchApp.setLoggedDate(logTime);
							DispatchApp.setIsLoggedIn(true);

							DispatchApp.setDriver_username(user);

							DispatchApp.setDriver_pass(pass);
							DispatchApp.setLastVehicleId(vehicleIdEt.getText()
									.toString());
							startActivity(new Intent(getApplicationContext(),
									DashBoardActivity.class));
							finish();

						} else {
							DispatchApp.Toast(ctx, intent.getExtras().getString(
									"failedStatus"));
						}
					}
				} else if (intent.getAction().contentEquals(
						"com.dt.cabmandispatch.SERVICE.ERROR")) {
					DispatchApp.Toast(ctx, intent.getStringExtra(
							"com.dt.cabmandispatch.error_status"));
				}
			}

		}
	}

	/**
	 * Updates the accuracy text on every broadcast but recolours only when the provider changes;
	 * any provider value other than 2 or 1, including a missing extra, gives an empty label. For
	 * example, GPS, GPS, then network sets green, skips the second, then sets red.
	 */
	class LocationUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, final Intent intent) {
			if (intent != null) {
				String loc = "";
				// provider extra: 2 = GPS, 1 = network
				if (intent.getIntExtra("provider", 0) == 2)
					loc = "PROVIDER:GPS";
				else if (intent.getIntExtra("provider", 0) == 1) {
					loc = "PROVIDER:NETWORK";
				}
				// The text update is posted to the main looper, so it runs after onReceive
				// returns, later than the colour change below.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						((TypeFacedTextView) findViewById(R.id.gpsStatus))
								.setText(getString(R.string.gps_status_label)
										+ intent.getStringExtra("accuracy"));
					}
				});
				if (!loc.contentEquals(location_provider)) {
					if (loc.contentEquals("PROVIDER:GPS")) {

						((TypeFacedTextView) findViewById(R.id.gpsStatus))
								.setTextColor(Color.parseColor("#00b200"));

					} else {
						((TypeFacedTextView) findViewById(R.id.gpsStatus))
								.setTextColor(Color.RED);
					}
					location_provider = loc;
				}
			}

		}
	}

}
