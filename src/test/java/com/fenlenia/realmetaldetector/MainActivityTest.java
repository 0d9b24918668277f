/*
 * Robolectric tests that drive MainActivity the way a user would, through the static helpers in
 * Phone: tap a view by its id name, send a magnetometer reading, press back, or move the activity
 * through its lifecycle. Each test then reads the result back from the views, the shadow media
 * player and vibrator, the started intents, and the count of interstitial log lines. Before each
 * test a fresh activity is launched, which also resets the captured player. Tests that need the
 * detector screen first call play, which walks from the menu through the selection list.
 */
package com.fenlenia.realmetaldetector;

import static com.fenlenia.realmetaldetector.Phone.bar;
import static com.fenlenia.realmetaldetector.Phone.field;
import static com.fenlenia.realmetaldetector.Phone.image;
import static com.fenlenia.realmetaldetector.Phone.interstitials;
import static com.fenlenia.realmetaldetector.Phone.playing;
import static com.fenlenia.realmetaldetector.Phone.screen;
import static com.fenlenia.realmetaldetector.Phone.tap;
import static com.fenlenia.realmetaldetector.Phone.vibrating;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import com.google.android.gms.ads.InterstitialAd;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Kept besides the activity so tests can drive pause, stop, restart and resume.
	 */
	private ActivityController<MainActivity> phone;
	private MainActivity app;

	@Before
	public void launch() {
		phone = Phone.launch();
		app = phone.get();
	}

	/**
	 * Goes from the menu to the selection list, then picks the third detector, which lands on the
	 * play screen.
	 */
	private void play() {
		tap(app, "button1_start");
		tap(app, "choose3");
	}

	/**
	 * getNextStartedActivity consumes the intent it returns, so the second call in the store test
	 * sees only the later start.
	 */
	private String started() {
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	@Test
	public void startShowsMenuWithBackgroundsAdsFullScreenKeptOn() {
		assertEquals("start", screen(app));
		assertEquals(View.INVISIBLE, app.findViewById(R.id.choose_layout).getVisibility());
		assertEquals(View.INVISIBLE, app.findViewById(R.id.inner_layout).getVisibility());
		assertTrue(app.findViewById(R.id.rootview).getBackground() instanceof GradientDrawable);
		assertEquals(R.drawable.bar_empty,
				shadowOf(app.findViewById(R.id.progressbar).getBackground()).getCreatedFromResId());
		// AdView's request field is package-private, so reflection reads the request the banner
		// was loaded with.
		Object banner = ReflectionHelpers.getField(app.findViewById(R.id.adv_bottom), "request");
		assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.devices_id)),
				ReflectionHelpers.getField(banner, "testDevices"));
		assertTrue(((GAdv) ReflectionHelpers.getField(app, "adv")).interstitial.isLoaded());
		int flags = app.getWindow().getAttributes().flags;
		// Masking with both flags checks only these two, whatever other window flags are set.
		assertEquals(LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON,
				flags & (LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON));
	}

	@Test
	public void startButtonShowsSelect() {
		tap(app, "button1_start");
		assertEquals("select", screen(app));
	}

	@Test
	public void chooseShowsPlayWithThatDetectorOn() {
		play();
		assertEquals("play", screen(app));
		assertEquals("sc3", image(app, R.id.metalldetector));
		assertEquals("on", image(app, R.id.on));
		assertEquals(0, bar(app));
	}

	@Test
	public void fieldFillsBarAndAlarmsAbove180Only() {
		play();
		// A reading of exactly 180 gives no alarm, while 180.5 does, so the limit is strictly
		// above 180.
		field(180, 0, 0);
		assertFalse(playing() || vibrating());
		field(180.5f, 0, 0);
		// The bar shows 180 for 180.5, so the fraction is dropped.
		assertEquals(180, bar(app));
		assertTrue(playing() && vibrating());
		field(30, 20, 10);
		// 37 is the length of (30, 20, 10): sqrt(900 + 400 + 100) = sqrt(1400), about 37.4, with
		// the fraction dropped.
		assertEquals(37, bar(app));
		assertFalse(playing() || vibrating());
	}

	@Test
	public void detectorOffSilencesEmptiesAndIgnoresReadingsUntilOn() {
		play();
		field(200, 0, 0);
		tap(app, "on");
		assertEquals("off", image(app, R.id.on));
		assertEquals(0, bar(app));
		assertFalse(playing() || vibrating());
		// While the detector is off, a strong reading must leave the bar empty and stay silent.
		field(200, 0, 0);
		assertEquals(0, bar(app));
		assertFalse(playing() || vibrating());
		tap(app, "on");
		assertEquals("on", image(app, R.id.on));
		field(200, 0, 0);
		assertTrue(playing() && vibrating());
	}

	@Test
	public void soundOffStopsPlayerAndLeavesVibrationOnly() {
		play();
		field(200, 0, 0);
		tap(app, "sound");
		assertEquals("but_sound_off", image(app, R.id.sound));
		assertFalse(playing());
		// With sound off, a new reading above the limit must still vibrate but not start the
		// player.
		field(200, 0, 0);
		assertFalse(playing());
		assertTrue(vibrating());
		tap(app, "sound");
		assertEquals("but_sound_on", image(app, R.id.sound));
	}

	@Test
	public void vibroOffStopsVibrationAndLeavesSoundOnly() {
		play();
		field(200, 0, 0);
		tap(app, "vibro");
		assertEquals("but_vibro_off", image(app, R.id.vibro));
		assertFalse(vibrating());
		field(200, 0, 0);
		assertFalse(vibrating());
		assertTrue(playing());
		tap(app, "vibro");
		assertEquals("but_vibro_on", image(app, R.id.vibro));
	}

	@Test
	public void backButtonGoesToStartWithDetectorOffAndSilent() {
		play();
		field(200, 0, 0);
		tap(app, "back");
		assertEquals("start", screen(app));
		assertEquals("off", image(app, R.id.on));
		assertFalse(playing() || vibrating());
	}

	@Test
	public void backKeyGoesToStartThenLeaves() {
		play();
		app.onBackPressed();
		// onBackPressed is called directly, not through tap, so posted main-looper work is run
		// here before the screen is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("start", screen(app));
		assertFalse(app.isFinishing());
		// A second back press on the start screen finishes the activity.
		app.onBackPressed();
		assertTrue(app.isFinishing());
	}

	@Test
	public void moreAppsOpensStoreOrWebPage() {
		tap(app, "button2_more");
		// Without activity checks, Robolectric records the store intent even though no app
		// resolves it.
		assertEquals("market://search?q=pub:ExampleDev", started());
		String web = "http://play.google.com/store/search?q=pub:ExampleDev";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// With activity checks on, starting an intent no activity resolves throws; only the web
		// address resolves, so the started intent expected is the web page.
		shadowOf(app.getApplication()).checkActivities(true);
		tap(app, "button2_more");
		assertEquals(web, started());
	}

	@Test
	public void interstitialOnEverySecondSwitchOrAfterDelay() {
		tap(app, "button1_start");
		// Interstitials are counted from log lines, so opening the selection list shows none,
		// picking a detector shows the first, and going back shows none.
		assertEquals(0, interstitials());
		tap(app, "choose1");
		assertEquals(1, interstitials());
		tap(app, "back");
		assertEquals(1, interstitials());
		GAdv adv = ReflectionHelpers.getField(app, "adv");
		assertTrue(adv.interstitial.isLoaded());
		adv.showAD(1000);
		// After showAD(1000), 999 ms of idle time is not yet enough; one more millisecond shows
		// the second ad.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals(1, interstitials());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(2, interstitials());
		// A new InterstitialAd has never loaded, so showAD(0) must show nothing and the count
		// stays at 2.
		adv.interstitial = new InterstitialAd(app);
		adv.showAD(0);
		assertEquals(2, interstitials());
	}

	@Test
	public void leavingSwitchesDetectorOffAndSilences() {
		play();
		field(200, 0, 0);
		// Pausing and stopping stands for leaving the app; the detector must turn off, stay silent
		// and stop listening to the sensor.
		phone.pause().stop();
		assertEquals("off", image(app, R.id.on));
		assertFalse(playing() || vibrating());
		field(200, 0, 0);
		assertFalse(playing() || vibrating());
		assertFalse(shadowOf(Phone.sensors()).hasListener(app));
		// Restarting and resuming must register the activity as a sensor listener again.
		phone.restart().resume();
		assertTrue(shadowOf(Phone.sensors()).hasListener(app));
	}
}
