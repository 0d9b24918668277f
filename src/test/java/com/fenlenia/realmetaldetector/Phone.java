/*
 * Helpers shared by MainActivityTest and by the run entry point, each working on Robolectric's
 * simulated services. launch has to come first: it gives the phone a magnetometer, registers media
 * info for the alarm sound, and hooks player creation so the static player field holds the app's
 * player. The read helpers then turn view and shadow state into short strings and numbers, and
 * show joins them into one line for each step.
 */
package com.fenlenia.realmetaldetector;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app on Robolectric, the phone here, and runs the steps of -Dsteps, separated by ';':
 * tap ID, field X Y Z, back, leave, return. Prints what the screen and the phone show after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
	/**
	 * Holds the last MediaPlayer the app created, caught by the create listener; it is null until
	 * the app makes one.
	 */
	static MediaPlayer player;

	/** Gives the phone a magnetometer and the alarm sound's media info, then launches the app. */
	static ActivityController<MainActivity> launch() {
		// field looks the magnetometer up with getDefaultSensor, so it has to be registered before
		// the app starts.
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// ShadowMediaPlayer needs media info for a data source before that player can be prepared;
		// here the sound lasts 300 ms and prepares without delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
				"android.resource://com.fenlenia.realmetaldetector/" + R.raw.realmetaldetector), new MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
		// Cleared so that playing never reports a player left over from an earlier launch.
		player = null;
		// setup takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	static SensorManager sensors() {
		return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
	}

	static void tap(MainActivity app, String id) {
		app.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
		// Runs the work the click posted to the main looper, so results can be read right after
		// the tap.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void field(float x, float y, float z) {
		Sensor magnetometer = sensors().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// The event reaches only the listeners registered at that moment; once the app has left,
		// nothing receives it.
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(magnetometer, new float[] { x, y, z }).build());
	}

	static boolean playing() {
		// Only the STARTED state counts as playing, so a paused, stopped or missing player reads
		// as false.
		return player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED;
	}

	static boolean vibrating() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class)).isVibrating();
	}

	static int interstitials() {
		// Each interstitial show writes one log line under this tag, so the line count is the
		// number of ads shown.
		return ShadowLog.getLogsForTag("InterstitialAd").size();
	}

	static String image(MainActivity app, int id) {
		Drawable drawn = ((ImageView) app.findViewById(id)).getDrawable();
		// Gives the resource entry name the drawable was made from, or "none" when the view has no
		// image.
		return drawn == null ? "none" : app.getResources().getResourceEntryName(shadowOf(drawn).getCreatedFromResId());
	}

	static int bar(MainActivity app) {
		return ((ProgressBar) app.findViewById(R.id.progressbar)).getProgress();
	}

	static String screen(MainActivity app) {
		// The menu being visible means the start screen; otherwise a visible selection list means
		// select, and anything else means play.
		if (app.findViewById(R.id.menu).getVisibility() == View.VISIBLE)
			return "start";
		return app.findViewById(R.id.choose_layout).getVisibility() == View.VISIBLE ? "select" : "play";
	}

	static String show(MainActivity app) {
		// peek leaves the intent queued, unlike getNextStartedActivity, so printing it does not
		// change what a later check sees.
		Intent started = shadowOf(app).peekNextStartedActivity();
		return "screen=" + screen(app) + " detector=" + image(app, R.id.metalldetector) + " on="
				+ image(app, R.id.on) + " bar=" + bar(app)
				+ " sound=" + image(app, R.id.sound) + " vibro=" + image(app, R.id.vibro) + " playing="
				+ playing() + " vibrating=" + vibrating() + " interstitials=" + interstitials() + " started="
				+ (started == null ? "none" : started.getData()) + " finished=" + app.isFinishing();
	}

	@Test
	public void run() {
		ActivityController<MainActivity> phone = launch();
		MainActivity app = phone.get();
		System.out.println("launch: " + show(app));
		// With no steps property the split gives one empty step, which is skipped, so only the
		// launch line prints.
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.trim().isEmpty())
				continue;
			// For example "field 30 20 10" splits into the step name and three numbers for the x,
			// y and z readings.
			String[] w = step.trim().split("\\s+");
			if (w[0].equals("tap"))
				tap(app, w[1]);
			else if (w[0].equals("field"))
				field(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]));
			else if (w[0].equals("back"))
				app.onBackPressed();
			else if (w[0].equals("leave"))
				phone.pause().stop();
			else if (w[0].equals("return"))
				phone.restart().resume();
			else
				throw new IllegalArgumentException("unknown step: " + step);
			// Idling after every step, not only taps, lets back presses and lifecycle steps finish
			// before their state is printed.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println(step.trim() + ": " + show(app));
		}
	}
}
