package com.melmelor.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone does, with Robolectric as the host, and prints the main screen:
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/** Plays the phone's part: a camera with a flash, a battery level and a screen brightness. */
	static void playPhone() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
	}

	@Test
	public void start() {
		playPhone();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
		print(activity.findViewById(R.id.background));
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String text = view instanceof TextView ? ": " + ((TextView) view).getText() : "";
		System.out.println(view.getResources().getResourceEntryName(view.getId()) + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
