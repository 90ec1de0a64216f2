package com.melmelor.flashlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;

public class TimerFlashlightRunner implements Runnable {
	private static TimerFlashlightRunner instance;
	private long currentTime;
	private long execTime;
	public String timerValue;
	/**
	 * The UI thread writes these flags while the runner thread reads them. volatile makes each
	 * write visible across threads.
	 */
	public volatile boolean requestStop = false;
	public volatile boolean isRunning = false;
	public volatile MainActivity controller;
	public volatile String errorMessage = "";

	/**
	 * Context
	 */
	private Context mContext;

	public TimerFlashlightRunner() {

	}

	public TimerFlashlightRunner(Context context) {

		mContext = context;
	}

	/**
	 * One shared instance, created on first use.
	 */
	public static TimerFlashlightRunner getInstance() {
		if (instance == null)
			instance = new TimerFlashlightRunner();
		return instance;
	}

	public void getTimer() {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		timerValue = sharedPref.getString("flashlight_timer", "60");

	}

	public void run() {
		// Track current system time for power management features.
		currentTime = System.currentTimeMillis();
		// The deadline is now plus the timer seconds, so "60" gives now + 60000 ms. The product is
		// an int, so settings above 2147483 seconds overflow.
		execTime = currentTime + (Integer.parseInt(MainActivity.getTimerValue()) * 1000);

		// This guard keeps a second thread from opening the camera while one is already running.
		if (!isRunning) {
			requestStop = false; // Request to stop is false
			isRunning = true; // Switch to running state

			Camera camera;
			Camera.Parameters cameraParameters;
			try {
				camera = Camera.open();
				cameraParameters = camera.getParameters();
			} catch (RuntimeException ex) {
				// A busy or absent camera ends the run at once, as a failed pass does below.
				isRunning = false;
				errorMessage = "Error connecting to camera flash.";
				controller.mHandler.post(controller.mShowToastRunnable);
				return;
			}
			cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

			// Torch parameters are reapplied on every pass. The deadline is also checked each
			// pass, so the loop ends within one pass after expiry or a stop request.
			while (!requestStop) {
				try {
					// Power management. Once the timer has expired, turn off
					// the flashlight.
					if (System.currentTimeMillis() > execTime) {
						requestStop = true;
					}
					camera.setParameters(cameraParameters);
				} catch (RuntimeException ex) {
					requestStop = true;
					errorMessage = "Error setting camera flash status. Your device may be unsupported.";
				}
			}
			// Clears any interrupt flag left on this thread.
			Thread.interrupted();

			camera.release();

			// Camera is stopped
			isRunning = false;
			// Both flags are reset so the next run starts clean. Then the UI is notified through
			// the activity's handler, because views may only be touched on its thread.
			requestStop = false;
			// Disable "strobe enabled" switch
			controller.mHandler.post(controller.mShowToastRunnable);
		}

	}
}
