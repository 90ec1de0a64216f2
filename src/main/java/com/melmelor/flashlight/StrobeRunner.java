package com.melmelor.flashlight;

import android.hardware.Camera;

public class StrobeRunner implements Runnable {
	private static StrobeRunner instance;
	/**
	 * The UI thread writes these flags while the runner thread reads them. volatile makes each
	 * write visible across threads.
	 */
	public volatile boolean requestStop = false;
	public volatile boolean isRunning = false;
	public volatile MainActivity controller;
	public volatile String errorMessage = "";
	// Flash on and off times in milliseconds. The speed bar sets them, starting at 50 as it
	// starts at 0.
	public volatile int delay = 50;
	public volatile int delayoff = 50;

	/**
	 * One shared instance, created on first use.
	 */
	public static StrobeRunner getInstance() {
		if (instance == null)
			instance = new StrobeRunner();
		return instance;
	}

	public void run() {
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

			// The delays are read on every pass, so the speed bar changes a running strobe.
			while (!requestStop) {
				try {
					cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(cameraParameters);
					Thread.sleep(delay);
					cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(cameraParameters);
					Thread.sleep(delayoff);
				} catch (InterruptedException ex) {
					// The loop checks requestStop again.
				} catch (RuntimeException ex) {
					requestStop = true;
					errorMessage = "Error setting camera flash status. Your device may be unsupported.";
				}
			}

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
