/*
 * Drives the camera flash and screen in four modes: a steady torch through the activity's own
 * Camera handle, a strobe run by StrobeRunner on a worker thread, a timed torch run by
 * TimerFlashlightRunner while a CountDownTimer counts down on the timer switch, and a screen light
 * that turns the window white at full brightness. Starting a camera mode hides and disables the
 * switches of the other camera modes, and stopping it shows them again, so normally only one mode
 * holds the camera. The runners get this activity as their controller and post mShowToastRunnable
 * through mHandler to report back on the main thread. onCreate must look up views, load
 * preferences and wire the runners before it attaches listeners. A battery receiver registered in
 * onResume keeps the battery percentage text current.
 */
package com.melmelor.flashlight;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The single screen of the app; every mode switch and the battery display live here.
 */
public class MainActivity extends ActionBarActivity {
	/**
	 * isFlashOn tracks only the steady torch: normalFlashlightExec flips it and stopCamera clears
	 * it.
	 */
	private boolean hasFlash, isFlashOn;
	/**
	 * Owned by the steady torch only; it is null whenever that torch is off and is always nulled
	 * together with params.
	 */
	private Camera camera;
	private Camera.Parameters params;
	// This Handler will allow us to ask the view to do something for us. Only
	// the dispatcher may do UI stuff
	public final Handler mHandler = new Handler();
	// The Runnables
	public final Runnable mShowToastRunnable = new Runnable() {
		public void run() {
			// The runners post this from their worker threads, and the Handler was created while
			// the activity was being built on the main thread, so showMessage runs where views may
			// be touched.
			showMessage();
		}
	};
	/**
	 * Static so TimerFlashlightRunner can read the timer length through getTimerValue without
	 * holding an activity reference.
	 */
	public static String timerValue, timer, flashlightDefaultState;
	/**
	 * Used only to probe the camera in setupEssentialFunctions, and released at once.
	 */
	Camera cam; // Camera control object
	public ToggleButton strobeSwitch, timerSwitch; // Strobe enable toggle
													// switch
	StrobeRunner strobeRunner; // Runnable subclass for strobe
	/**
	 * Process-wide singleton shared with the timer thread; its controller field points back to
	 * this activity.
	 */
	TimerFlashlightRunner timerFlashlightRunner;
	/**
	 * Shared by the strobe and timer modes and replaced on each start, so it refers only to the
	 * most recently started worker.
	 */
	Thread thread; // Thread for running strobeRunner task
	private SeekBar strobeSeekbar; // Strobe delay seek bar
	private Button flashlightSwitch; // Flashlight button switch
	/**
	 * Built once in timerSwitchListener and reused for every timed run.
	 */
	private CountDownTimer countDownTimer; // Timer that shows remaining time
											// remaining.
	long currentTime;
	private long currentSystemTime;
	private LinearLayout indicator_layout;
	/**
	 * countDown starts at 3000 ms and is replaced by the preference value before the
	 * CountDownTimer is built; the 1000 ms interval makes onTick fire about once a second.
	 */
	private long countDown = 3000L, interval = 1000L;
	private Button screenLight;
	private RelativeLayout background;
	private TextView battery_percentage;

	/**
	 * System brightness on the 0 to 255 scale, read once in setupEssentialFunctions and restored
	 * when the screen light is turned off.
	 */
	private Integer currentBrightnessValue;

	/**
	 * True while the screen light mode is showing.
	 */
	boolean toggle = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view must be set first so that the findViewById calls in the later steps
		// find the views.
		setUpUI();

		// The dialog does not block, so onCreate carries on setting up; the activity finishes only
		// when OK is tapped.
		checkForFlash();

		// Add an AdMob ad banner.
		setUpAds();

		// View lookups must come before the listener setup below, which dereferences these fields.
		variableDefinitions();
		
		// Gives both runners their controller before any listener can start a worker thread.
		setupEssentialFunctions();

		// Must run before timerSwitchListener, because the CountDownTimer takes its duration when
		// it is constructed.
		getUserPrefrences();

		// Setup code to toggle persistent strobe color flashing
		strobeSwitchListener();
		// Setup screen light function.
		screenLightListener();
		// Setup strobe delay Seekbar functionality.
		strobeSeekbarFunction();

		// Battery Monitoring;
		BatteryMonitor();
		// Flashlight Switch listener
		flashlightSwitchListener();
		// Timer Switch Listener
		timerSwitchListener();

	}

	/**
	 * Reads the timer length in seconds as a string and converts it to milliseconds, so a stored
	 * "60" gives a countDown of 60000.
	 */
	private void getUserPrefrences() {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		flashlightDefaultState = sharedPref.getString("default_state", "off");
		timerValue = sharedPref.getString("flashlight_timer", "60");
		countDown = Long.parseLong(timerValue) * 1000;
	}

	/**
	 * Looks up the camera flash feature and, if it is absent, offers a dialog whose OK button
	 * closes the activity.
	 */
	private void checkForFlash() {
		hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FLASH);
		if (!hasFlash) {
			AlertDialog alert = new AlertDialog.Builder(MainActivity.this)
					.create();
			alert.setTitle("Error");
			alert.setMessage("Sorry, your device doesn't support Flashlight!");
			alert.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alert.show();
			return;
		}
	}

	/**
	 * Copies the static timerValue into timer and returns it; the timer worker calls this to
	 * compute its end time.
	 */
	public static String getTimerValue() {
		timer = timerValue;
		return timer;

	}

	/**
	 * The timer's length is fixed when it is built here, and preferences are read only in
	 * onCreate, so a new setting applies only after the activity is recreated.
	 */
	private void timerSwitchListener() {
		countDownTimer = new CountDownTimer(countDown, interval) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Integer division truncates, so 59400 ms remaining shows as "59".
				timerSwitch.setText(Long.toString(millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				// Reenable and make visible the flashlight switch after the
				// CountDownTimer ends.
				timerSwitch.setBackground(getResources().getDrawable(
						R.drawable.timer));
				// Clearing the text shows the timer image again, and unchecking lets the next
				// click start a new run. The torch itself is switched off by the runner's own
				// end-time check, not here.
				timerSwitch.setText("");
				timerSwitch.setChecked(false);
				flashlightSwitch.setVisibility(View.VISIBLE);
				flashlightSwitch.setEnabled(true);
				strobeSwitch.setVisibility(View.VISIBLE);
				strobeSwitch.setEnabled(true);
			}
		};

		timerSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// isChecked already reflects this click, so true means the user just turned the
				// timer on.
				if (timerSwitch.isChecked()) {
					timerSwitch.setBackground(getResources().getDrawable(
							R.drawable.timer_blank));
					// A Thread can be started only once, so every run gets a new one around the
					// shared singleton runner.
					thread = new Thread(timerFlashlightRunner);
					thread.start();
					countDownTimer.start();
					flashlightSwitch.setEnabled(false);
					flashlightSwitch.setVisibility(View.INVISIBLE);
					strobeSwitch.setEnabled(false);
					strobeSwitch.setVisibility(View.INVISIBLE);
				} else {
					// The worker polls the volatile requestStop flag, leaves its loop, and then
					// releases the camera.
					countDownTimer.cancel();
					timerFlashlightRunner.requestStop = true;
					try {
						// The half-second pause gives the worker time to release the camera before
						// the other switches become usable again.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						timerSwitch.setBackground(getResources().getDrawable(
								R.drawable.timer));
						flashlightSwitch.setVisibility(View.VISIBLE);
						flashlightSwitch.setEnabled(true);
						strobeSwitch.setVisibility(View.VISIBLE);
						strobeSwitch.setEnabled(true);
					}
				}

			}
		});

	}

	private void flashlightSwitchListener() {
		// ------------The following is the logic to turn the
		// Flashlight----------

		flashlightSwitch.setOnClickListener(new View.OnClickListener() {
			// Each click first asks any strobe to stop and then toggles the steady torch.
			public void onClick(View view) {
				// Stop current Strobe flashlight if currently running.
				strobeRunner.requestStop = true;

				// Call private method to toggle normal flashlight.
				normalFlashlightExec();

				// Wait to let all camera requests stop
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}

		});

	}

	/**
	 * Chooses its branch from isFlashOn. Turning the torch on hides the strobe and timer switches,
	 * and turning it off shows them again.
	 */
	private void normalFlashlightExec() {
		if (!isFlashOn) {
			// The camera is opened lazily on each switch-on. The off branch releases it and nulls
			// both fields, so the next switch-on opens it again. A busy or absent camera leaves the
			// torch off.
			if (camera == null || params == null) {
				try {
					camera = Camera.open();
					params = camera.getParameters();
				} catch (RuntimeException ex) {
					Toast.makeText(getApplicationContext(),
							"Error connecting to camera flash.", Toast.LENGTH_LONG).show();
					return;
				}
			}
			strobeSwitch.setEnabled(false);
			strobeSwitch.setVisibility(View.INVISIBLE);
			timerSwitch.setEnabled(false);
			timerSwitch.setVisibility(View.INVISIBLE);
			flashlightSwitch.setBackground(getResources().getDrawable(
					R.drawable.flashlight_off));
			// Torch mode takes effect only after the parameters are applied and the preview is
			// started.
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			camera.setParameters(params);
			camera.startPreview();
			isFlashOn = true;
		} else {
			// turn off flash
			if (camera == null || params == null) {
				return;
			}
			// Fresh parameters are read from the open camera before the flash mode is set to off.
			params = camera.getParameters();
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
			camera.stopPreview();
			isFlashOn = false;
			// changing button/switch image
			flashlightSwitch.setBackground(getResources().getDrawable(
					R.drawable.flashlight_on));
			strobeSwitch.setEnabled(true);
			strobeSwitch.setVisibility(View.VISIBLE);
			timerSwitch.setEnabled(true);
			timerSwitch.setVisibility(View.VISIBLE);
			// Releasing the camera lets the strobe or timer worker open it later.
			camera.release();
			params = null;
			camera = null;
		}
	}

	/**
	 * Does the same as the off branch of normalFlashlightExec but leaves the strobe and timer
	 * switches as they are.
	 */
	private void stopCamera() {
		if (camera == null || params == null) {
			return;
		}
		params = camera.getParameters();
		params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(params);
		camera.stopPreview();
		isFlashOn = false;
		// changing button/switch image
		flashlightSwitch.setBackground(getResources().getDrawable(
				R.drawable.flashlight_on));
		camera.release();
		params = null;
		camera = null;
	}

	private void BatteryMonitor() {
		// Battery Stats Monitoring
		battery_percentage = (TextView) findViewById(R.id.battery_percentage);

		// flashlightSwitch is looked up here, and flashlightSwitchListener depends on this
		// happening before it runs.
		flashlightSwitch = (Button) findViewById(R.id.flashlight_switch);
		// changing button/switch image
		flashlightSwitch.setBackground(getResources().getDrawable(
				R.drawable.flashlight_on));

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver returns the sticky battery intent without keeping a
		// registration.
		Intent batteryStatus = getBaseContext().registerReceiver(null, ifilter);

		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	}

	private void strobeSeekbarFunction() {

		strobeSeekbar = (SeekBar) findViewById(R.id.SeekBar01);
		strobeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The strobe delay grows in 50 ms steps and is the same for on and off: progress 0
				// gives 50 ms, and progress 9 gives 500 ms.
				strobeRunner.delay = (progress + 1) * 50;
				strobeRunner.delayoff = (progress + 1) * 50;
			}
		});
		// Strobe trackbar stuff
	}

	private void screenLightListener() {

		screenLight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!toggle) {
					// Maximize screen brightness and show a white screen
					WindowManager.LayoutParams layout = getWindow()
							.getAttributes();
					// Sets only this window's brightness to its maximum; the system setting is not
					// changed.
					layout.screenBrightness = 1F;
					getWindow().setAttributes(layout);
					toggle();
					screenLight.setBackground(getResources().getDrawable(
							R.drawable.disable_screen));
					screenLight.setAlpha(0.5F);
					flashlightSwitch.setVisibility(View.INVISIBLE);
					strobeSwitch.setVisibility(View.INVISIBLE);
					indicator_layout.setVisibility(View.INVISIBLE);
					timerSwitch.setVisibility(View.INVISIBLE);
					background.setBackgroundColor(Color.WHITE);
				} else {
					WindowManager.LayoutParams layoutParams = getWindow()
							.getAttributes();
					// Restores the brightness saved at startup, scaled from 0-255 to 0-1, so a
					// stored 255 gives 1.
					layoutParams.screenBrightness = currentBrightnessValue / (float) 255;
					getWindow().setAttributes(layoutParams);
					toggle();
					screenLight.setBackground(getResources().getDrawable(
							R.drawable.enable_screen));
					screenLight.setAlpha(1F);
					flashlightSwitch.setVisibility(View.VISIBLE);
					strobeSwitch.setVisibility(View.VISIBLE);
					timerSwitch.setVisibility(View.VISIBLE);
					indicator_layout.setVisibility(View.VISIBLE);
					background.setBackground(getResources().getDrawable(
							R.drawable.background));

				}
			}

			// Flips the shared toggle flag, which keeps the two branches of onClick alternating.
			private void toggle() {
				if (toggle) {
					toggle = false;
				} else {
					toggle = true;
				}

			}

			// Returns the system brightness, or 0 if the settings read throws.
			private int brightness() {
				int brightness = 0;
				try {
					brightness = Settings.System.getInt(getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS);
					return brightness;
				} catch (Exception e) {
					return brightness;
				}
			}
		});

	}

	private void strobeSwitchListener() {

		// Code for the strobe enable button
		strobeSwitch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				// Checked after the click means the strobe was just enabled.
				if (strobeSwitch.isChecked()) {
					// Enable Strobe
					thread = new Thread(strobeRunner);
					thread.start();
					flashlightSwitch.setEnabled(false);
					flashlightSwitch.setVisibility(View.INVISIBLE);
					timerSwitch.setEnabled(false);
					timerSwitch.setVisibility(View.INVISIBLE);
					strobeSeekbar.setVisibility(View.VISIBLE);
					strobeSwitch.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.disable_strobe));
				} else {
					// Disable Strobe
					strobeRunner.requestStop = true;
					strobeSwitch.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.enable_strobe));
					strobeSeekbar.setVisibility(View.INVISIBLE);
					// Wait to let all camera requests stop
					try {
						// Waits half a second so the strobe thread can stop using the camera
						// before the torch and timer switches come back.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					} finally {
						flashlightSwitch.setVisibility(View.VISIBLE);
						flashlightSwitch.setEnabled(true);
						timerSwitch.setVisibility(View.VISIBLE);
						timerSwitch.setEnabled(true);
					}
				}
			}
		});
	}

	/**
	 * Both runners are singletons, so a recreated activity takes over as their controller.
	 */
	private void setupEssentialFunctions() {
		strobeRunner = StrobeRunner.getInstance();
		strobeRunner.controller = this;
		timerFlashlightRunner = TimerFlashlightRunner.getInstance();
		timerFlashlightRunner.controller = this;
		try {
			currentBrightnessValue = Settings.System.getInt(
					getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Exception e) {

		}

		// The camera probe is skipped while the strobe runner reports that it is running.
		if (!strobeRunner.isRunning) {
			try {
				// Opening the camera and releasing it at once tests whether it is available. A
				// null result or a RuntimeException disables the strobe switch.
				cam = Camera.open();
				if (cam == null) {
					strobeSwitch.setEnabled(false);
					return;
				}
				cam.release();
			} catch (RuntimeException ex) {
				strobeSwitch.setEnabled(false);
				Toast errorToast = Toast.makeText(getApplicationContext(),
						"Error connecting to camera flash.", Toast.LENGTH_LONG);
				errorToast.show();
				return;
			}
		}
	}

	private void variableDefinitions() {
		strobeSwitch = (ToggleButton) findViewById(R.id.ToggleButton01);
		screenLight = (Button) findViewById(R.id.screen_light);
		indicator_layout = (LinearLayout) findViewById(R.id.linearLayout);
		timerSwitch = (ToggleButton) findViewById(R.id.timerSwitch);
		background = (RelativeLayout) findViewById(R.id.background);

	}

	private void setUpAds() {
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID").build();
		mAdView.loadAd(adRequest);

	}

	/**
	 * FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible.
	 */
	private void setUpUI() {
		setContentView(R.layout.activity_main);
		// Force screen to be on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Hide status bar and make full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	/**
	 * Reads the "timer" key into timerValue without updating countDown.
	 */
	private void getUserPreferences() {
		// Get user settings values
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		timerValue = sharedPref.getString("timer", "60");
		flashlightDefaultState = sharedPref.getString("default_state", "off");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		switch (item.getItemId()) {
		case R.id.action_settings:
			// Settings are read only in onCreate, so changes made in SettingsActivity apply once
			// this activity is created again.
			Intent intent = new Intent(getApplication(), SettingsActivity.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timed torch ends with the activity, so no countdown or runner outlives its views.
		countDownTimer.cancel();
		timerFlashlightRunner.requestStop = true;
		// Releases the torch camera if it is still held when the activity goes away.
		if (camera != null) {
			camera.release();
			camera = null;
			params = null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registering in onResume and unregistering in onPause keeps each registration paired with
		// one removal.
		registerReceiver(mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBatInfoReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Takes the strobe runner's error message and clears it, so each message is shown once, then
	 * shows it in a toast if it is not empty.
	 */
	public void showMessage() {
		String err = strobeRunner.errorMessage; // Copy error message
		strobeRunner.errorMessage = "";
		if (!err.equals("")) {
			Context context = getApplicationContext();
			int duration = Toast.LENGTH_SHORT;

			Toast toast = Toast.makeText(context, err, duration);
			toast.show();
		}
		// Unchecks the strobe toggle so that it matches a worker that has finished.
		ToggleButton tb = ((ToggleButton) findViewById(R.id.ToggleButton01));
		tb.setChecked(false);
	}

	// Receive Battery Information and set textview
	public BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			// Shows the raw EXTRA_LEVEL value followed by a percent sign, and 0 if the extra is
			// missing.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			battery_percentage.setText(String.valueOf(level) + "%");
		}
	};
}
