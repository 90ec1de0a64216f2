/*
 * Drives MainActivity under Robolectric through clicks, menu items, broadcasts and preferences,
 * then checks views, window attributes, toasts, dialogs and the camera's flash mode. Before each
 * test, StartApp.playPhone gives the host a flash, an 80 of 100 battery level and a screen
 * brightness of 128. The strobe and timer runners work on their own threads, so await polls their
 * volatile flags and the shared flash mode. Their results reach the UI through the main looper, so
 * idle advances that looper before view state is checked.
 */
package com.melmelor.flashlight;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The no-flash test overrides the flash feature set here after it runs, and the battery test
	 * expects the "80%" it sets.
	 */
	@Before
	public void playPhone() {
		StartApp.playPhone();
	}

	private static MainActivity launch() {
		// setup takes the activity through create, start and resume, so views, listeners and the
		// action bar exist before any click.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The runners work on their own threads: waits for their state for up to 5 s. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Sleeps 1 ms per pass for at most 5000 passes, so the wait can run past 5 s but never
		// loops forever; the closing assert fails the test if the condition never held.
		for (int i = 0; i < 5000 && !condition.getAsBoolean(); i++)
			Thread.sleep(1);
		assertTrue(condition.getAsBoolean());
	}

	private static void idle(long seconds) {
		// Advancing the paused main looper runs posted handler work and delayed ticks that come
		// due; with 0 seconds only work already due runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The host's camera shares one set of parameters among all that open it. */
	private static String flashMode() {
		return Camera.open().getParameters().getFlashMode();
	}

	private static int drawable(View view) {
		// Tests compare this with R.drawable ids to learn which icon a button shows.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static void assertVisibility(int visibility, MainActivity activity, int... ids) {
		for (int id : ids)
			assertEquals(visibility, activity.findViewById(id).getVisibility());
	}

	@Test
	public void startShowsControlsAndSettingsMenu() {
		MainActivity activity = launch();
		int flags = activity.getWindow().getAttributes().flags;
		// Each flag is tested by masking its bit, so other flags set on the window don't matter.
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertVisibility(View.VISIBLE, activity, R.id.flashlight_switch, R.id.ToggleButton01,
				R.id.timerSwitch, R.id.screen_light, R.id.battery_percentage, R.id.adView);
		assertEquals(R.drawable.flashlight_on, drawable(activity.findViewById(R.id.flashlight_switch)));
		assertTrue(activity.getSupportActionBar().isShowing());
		Menu menu = new RoboMenu(activity);
		// RoboMenu lets the activity inflate its menu without a real action bar menu.
		activity.onCreateOptionsMenu(menu);
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
	}

	@Test
	public void torchTurnsOnAndOff() {
		MainActivity activity = launch();
		View torch = activity.findViewById(R.id.flashlight_switch);
		torch.performClick();
		// The torch keeps its own Camera, read through reflection so the same object can be
		// checked after it is released.
		Camera camera = ReflectionHelpers.getField(activity, "camera");
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.flashlight_off, drawable(torch));
		assertVisibility(View.INVISIBLE, activity, R.id.ToggleButton01, R.id.timerSwitch);

		torch.performClick();
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertEquals(R.drawable.flashlight_on, drawable(torch));
		assertVisibility(View.VISIBLE, activity, R.id.ToggleButton01, R.id.timerSwitch);
	}

	@Test
	public void strobeFlashesUntilUnchecked() throws InterruptedException {
		MainActivity activity = launch();
		activity.strobeSwitch.performClick();
		assertVisibility(View.VISIBLE, activity, R.id.SeekBar01);
		assertVisibility(View.INVISIBLE, activity, R.id.flashlight_switch, R.id.timerSwitch);
		// Waiting for torch, off, then torch again proves at least one full cycle, not a single
		// switch of mode.
		await(() -> FLASH_MODE_TORCH.equals(flashMode()));
		await(() -> FLASH_MODE_OFF.equals(flashMode()));
		await(() -> FLASH_MODE_TORCH.equals(flashMode()));

		activity.strobeSwitch.performClick();
		await(() -> !activity.strobeRunner.isRunning);
		// The runner posts its stop to the activity's handler, so the switch only reads unchecked
		// after the looper runs that post.
		idle(0);
		assertFalse(activity.strobeSwitch.isChecked());
		assertVisibility(View.VISIBLE, activity, R.id.flashlight_switch, R.id.timerSwitch);
		assertVisibility(View.INVISIBLE, activity, R.id.SeekBar01);
	}

	@Test
	public void speedBarSlowsTheRunningStrobe() throws InterruptedException {
		MainActivity activity = launch();
		activity.strobeSwitch.performClick();
		((SeekBar) activity.findViewById(R.id.SeekBar01)).setProgress(9);
		// With progress 9 both delays read 500 ms, against 50 at progress 0.
		assertEquals(500, activity.strobeRunner.delay);
		assertEquals(500, activity.strobeRunner.delayoff);
		// Waiting for off, then torch, starts the clock on a fresh on-edge, so the measured span
		// is one whole on phase.
		await(() -> FLASH_MODE_OFF.equals(flashMode()));
		await(() -> FLASH_MODE_TORCH.equals(flashMode()));
		long flashOn = System.nanoTime();
		await(() -> FLASH_MODE_OFF.equals(flashMode()));
		// The 250 ms bound is half of the 500 ms on time, which leaves room for polling lag yet
		// stays well above the 50 ms default.
		assertTrue(System.nanoTime() - flashOn > 250_000_000L);

		activity.strobeSwitch.performClick();
		await(() -> !activity.strobeRunner.isRunning);
	}

	@Test
	public void timedTorchCountsDownThenGivesBackTheControls() throws InterruptedException {
		// commit writes synchronously, so the activity created next reads a 2 second timer.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("flashlight_timer", "2").commit();
		MainActivity activity = launch();
		long start = System.currentTimeMillis();
		activity.timerSwitch.performClick();
		idle(0);
		// The label counts the seconds left: "2" at the start and "1" after one idled second.
		assertEquals("2", activity.timerSwitch.getText().toString());
		assertVisibility(View.INVISIBLE, activity, R.id.flashlight_switch, R.id.ToggleButton01);
		await(() -> activity.timerFlashlightRunner.isRunning);
		assertEquals(FLASH_MODE_TORCH, flashMode());
		idle(1);
		assertEquals("1", activity.timerSwitch.getText().toString());

		await(() -> !activity.timerFlashlightRunner.isRunning);
		// The torch stayed on for at least the full 2 s of real time before the runner ended.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		// Lets the runner's posted UI update run, so the switch, icon and controls are back before
		// the asserts.
		idle(1);
		assertFalse(activity.timerSwitch.isChecked());
		assertEquals(R.drawable.timer, drawable(activity.timerSwitch));
		assertVisibility(View.VISIBLE, activity, R.id.flashlight_switch, R.id.ToggleButton01);
	}

	@Test
	public void screenLightGoesWhiteAndRestoresBrightness() {
		MainActivity activity = launch();
		View screenLight = activity.findViewById(R.id.screen_light);
		View background = activity.findViewById(R.id.background);
		screenLight.performClick();
		// Screen light sets full brightness and a white background.
		assertEquals(1F, activity.getWindow().getAttributes().screenBrightness, 0);
		assertEquals(Color.WHITE, ((ColorDrawable) background.getBackground()).getColor());
		assertVisibility(View.INVISIBLE, activity, R.id.flashlight_switch, R.id.ToggleButton01,
				R.id.timerSwitch, R.id.linearLayout);

		screenLight.performClick();
		// Brightness returns to the 128 of 255 set by playPhone; the tolerance absorbs float
		// rounding.
		assertEquals(128 / 255F, activity.getWindow().getAttributes().screenBrightness, 1e-6);
		assertEquals(R.drawable.background, drawable(background));
		assertVisibility(View.VISIBLE, activity, R.id.flashlight_switch, R.id.ToggleButton01,
				R.id.timerSwitch, R.id.linearLayout);
	}

	@Test
	public void batteryLevelFollowsTheBroadcast() {
		MainActivity activity = launch();
		TextView battery = (TextView) activity.findViewById(R.id.battery_percentage);
		assertEquals("80%", battery.getText().toString());
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 42));
		// The broadcast reaches the activity's receiver only once the looper runs.
		idle(0);
		assertEquals("42%", battery.getText().toString());
	}

	@Test
	public void settingsTimerLengthAppliesToTheNextActivity() throws InterruptedException {
		MainActivity activity = launch();
		// true means the settings item was handled here.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// A non-null result shows the manifest declares SettingsActivity.
		assertNotNull(activity.getPackageManager().resolveActivity(intent, 0));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		((ListPreference) settings.findPreference("flashlight_timer")).setValue("30");

		// Setting the ListPreference value stored "30" in the default preferences, which this
		// fresh activity then uses.
		MainActivity next = launch();
		next.timerSwitch.performClick();
		idle(0);
		assertEquals("30", next.timerSwitch.getText().toString());
		await(() -> next.timerFlashlightRunner.isRunning);
		// Unchecking ends the timed torch early.
		next.timerSwitch.performClick();
		await(() -> !next.timerFlashlightRunner.isRunning);
		assertVisibility(View.VISIBLE, next, R.id.flashlight_switch, R.id.ToggleButton01);
	}

	@Test
	public void phoneWithoutFlashGetsAnErrorDialogWhoseOkFinishes() {
		// Runs after playPhone, so this launch sees a phone without a flash.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		MainActivity activity = launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals("Sorry, your device doesn't support Flashlight!",
				shadowOf(dialog).getMessage().toString());
		// Finishing waits for the OK click, which takes effect after the looper runs.
		assertFalse(activity.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void runnerErrorIsShownOnceAfterTheStrobeStops() throws InterruptedException {
		MainActivity activity = launch();
		activity.strobeSwitch.performClick();
		// The message is set while the strobe runs; when it stops, the activity shows it once in a
		// toast and then clears it.
		activity.strobeRunner.errorMessage = "Camera lost";
		activity.strobeSwitch.performClick();
		await(() -> !activity.strobeRunner.isRunning);
		idle(0);
		assertEquals("Camera lost", ShadowToast.getTextOfLatestToast());
		assertEquals("", activity.strobeRunner.errorMessage);
		// With the message now empty, a second call shows no toast, so the count stays at 1.
		activity.showMessage();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** A camera that another app holds: opening it fails. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera {
		/**
		 * Each Camera.open throws the RuntimeException that StrobeRunner catches, as when another
		 * app holds the camera.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void cameraThatCannotOpenDisablesTheStrobeAndCrashesNoControl() throws InterruptedException {
		MainActivity activity = launch();
		// Launching alone already produces StrobeRunner's connect error and leaves the strobe
		// switch disabled.
		assertEquals("Error connecting to camera flash.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.strobeSwitch.isEnabled());
		View torch = activity.findViewById(R.id.flashlight_switch);
		torch.performClick();
		// The torch adds a second toast and keeps its "on" icon instead of failing.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(R.drawable.flashlight_on, drawable(torch));
		// The timer's and the strobe's runners end on their own threads, and leave no runner stuck.
		activity.timerSwitch.performClick();
		// Joining the activity's thread shows the runner returns after the failed open and clears
		// its running flag.
		activity.thread.join();
		assertFalse(activity.timerFlashlightRunner.isRunning);
		activity.timerSwitch.performClick();
		activity.strobeSwitch.performClick();
		activity.thread.join();
		assertFalse(activity.strobeRunner.isRunning);
	}
}
