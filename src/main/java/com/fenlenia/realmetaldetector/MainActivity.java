/*
 * A full-screen metal detector: while the activity is resumed it listens to the magnetic field
 * sensor and, when enabled, shows the field's magnitude on a progress bar. Above 180 it starts a
 * looping sound and a repeating vibration, and it stops both when the field drops back. Three
 * screens (start menu, detector choice, play) share one layout and are switched by view visibility
 * through showScreen, which also shows an interstitial on every second switch. The flags
 * isEnabled, snd and vibro gate these reactions, and the sound player is created lazily and
 * released whenever output must stop.
 */
package com.fenlenia.realmetaldetector;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class MainActivity extends AppCompatActivity implements
		SensorEventListener {
	private static final String TAG = "MainActivity";
	private SFun sFun;
	private GAdv adv;
	private int displayW;
	private int displayH;
	/**
	 * Detector picture index from 1 to 3, set by the choice buttons and used to build the drawable
	 * name in showPlay.
	 */
	private int choose = 1;
	private MediaPlayer sound;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private Runnable run;
	public Vibrator vibrator;
	public static MainActivity instance;
	private Handler hdl = new Handler();
	private int countGames = 0;
	private boolean isEnabled = false;
	/**
	 * Wait 0 ms, vibrate 100 ms, pause 500 ms; vibrate with repeat index 0 loops this until cancel
	 * is called.
	 */
	private long[] vibroPattern = { 0, 100, 500 };
	private boolean vibro = true;
	private boolean snd = true;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so these calls come ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		adv = new GAdv(this);
		sFun = new SFun(this);

		instance = this;
		setSizes();

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Binds views named choose1 to choose3 by name lookup; fi gives each listener its own
		// copy, since the loop variable changes.
		for (int i = 1; i <= 3; i++) {
			int chooseId = getResources().getIdentifier("choose" + i, "id",
					getPackageName());
			final int fi = i;
			findViewById(chooseId).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setChoose(fi);
				}
			});
		}

		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mSensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		findViewById(R.id.progressbar).setBackgroundDrawable(
				ResourcesCompat.getDrawable(getResources(), R.drawable.bar_empty, null));
		GradientDrawable g = new GradientDrawable(Orientation.TL_BR,
				new int[] { Color.parseColor("#7f8180"),
						Color.parseColor("#242223") });
		g.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		g.setGradientRadius(displayW * 0.9f);
		findViewById(R.id.rootview).setBackgroundDrawable(g);
	}

	private void setSizes() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		displayH = displaymetrics.heightPixels;
		displayW = displaymetrics.widthPixels;
	}

	private void setChoose(int choose) {
		this.choose = choose;
		showScreen(2);
	}

	private void showScreen(int i) {
		showAd();
		// Drops any switch posted earlier but not yet run, so only the latest requested screen is
		// shown.
		hdl.removeCallbacksAndMessages(null);
		run = new Runnable() {
			@Override
			public void run() {
				switch (i) {
				case 0:
					showStart();
					break;
				case 1:
					showSelect();
					break;
				case 2:
					showPlay();
					break;
				}
			}
		};
		// Posting defers the view changes until the current click or event has finished.
		hdl.post(run);
	}

	private void showStart() {
		findViewById(R.id.menu).setVisibility(View.VISIBLE);
		findViewById(R.id.menu).requestLayout();
		findViewById(R.id.menu).invalidate();
		// Going back to the menu also switches the detector off and stops sound and vibration, so
		// nothing keeps running behind it.
		findViewById(R.id.choose_layout).setVisibility(View.INVISIBLE);
		findViewById(R.id.inner_layout).setVisibility(View.INVISIBLE);

		if (vibrator != null && vibrator.hasVibrator()) {
			vibrator.cancel();
		}
		isEnabled = false;
		((ImageView) findViewById(R.id.on)).setImageResource(R.drawable.off);
		if (sound != null) {
			sound.stop();
			sound.release();
			sound = null;
		}
	}

	private void showSelect() {
		findViewById(R.id.menu).setVisibility(View.INVISIBLE);
		findViewById(R.id.choose_layout).setVisibility(View.VISIBLE);
	}

	private void showPlay() {
		findViewById(R.id.choose_layout).setVisibility(View.INVISIBLE);
		findViewById(R.id.inner_layout).setVisibility(View.VISIBLE);

		// Resource is found by name: for example, choose 2 gives drawable "sc2".
		int imgId = getResources().getIdentifier("sc" + choose, "drawable",
				getPackageName());
		((ImageView) findViewById(R.id.metalldetector)).setImageResource(imgId);
		((ProgressBar) findViewById(R.id.progressbar)).setProgress(0);
		// Entering play switches the detector on without a press of the on button.
		isEnabled = true;
		((ImageView) findViewById(R.id.on)).setImageResource(R.drawable.on);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.on:
			// Switching off resets the bar and stops both outputs; switching on only sets the
			// flag, and output returns with the next strong sensor reading.
			if (isEnabled) {
				isEnabled = false;
				((ImageView) findViewById(R.id.on))
						.setImageResource(R.drawable.off);
				if (sound != null) {
					sound.stop();
					sound.release();
					sound = null;
				}
				((ProgressBar) findViewById(R.id.progressbar)).setProgress(0);
				if (vibrator != null && vibrator.hasVibrator()) {
					vibrator.cancel();
				}
			} else {
				isEnabled = true;
				((ImageView) findViewById(R.id.on))
						.setImageResource(R.drawable.on);
			}
			break;
		case R.id.sound:
			if (snd) {
				snd = false;
				((ImageView) findViewById(R.id.sound))
						.setImageResource(R.drawable.but_sound_off);
			} else {
				snd = true;
				((ImageView) findViewById(R.id.sound))
						.setImageResource(R.drawable.but_sound_on);
			}
			// Either way the current sound stops; if sound was turned back on, the next reading
			// above the threshold creates a new player.
			if (sound != null) {
				sound.stop();
				sound.release();
				sound = null;
			}
			break;
		case R.id.vibro:
			if (vibro) {
				vibro = false;
				((ImageView) findViewById(R.id.vibro))
						.setImageResource(R.drawable.but_vibro_off);
			} else {
				vibro = true;
				((ImageView) findViewById(R.id.vibro))
						.setImageResource(R.drawable.but_vibro_on);
			}
			// Either way the current vibration stops; when turned back on, the next strong reading
			// restarts it.
			if (vibrator != null && vibrator.hasVibrator()) {
				vibrator.cancel();
			}
			break;
		case R.id.back:
			backButton();
			break;
		case R.id.button1_start:
			showScreen(1);
			break;
		case R.id.button2_more:
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleDev")));

			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:ExampleDev")));
			}
		}
	}
    private void showAd(){
        // Post-increment means the first switch tests 0 and shows nothing, the second tests 1 and
        // shows an ad, and so on.
        if(countGames++ %2 != 0){
            adv.showAD(0);
        }
    }
	private void backButton() {
		showScreen(0);
	}

	public void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if it still points here, so a newer instance is not
		// wiped.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with registration in onResume, so sensor events arrive only while the activity is
		// in the foreground.
		mSensorManager.unregisterListener(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The detector stays off after the activity returns until the user turns it on again.
		isEnabled = false;
		((ImageView) findViewById(R.id.on)).setImageResource(R.drawable.off);
		if (sound != null) {
			sound.stop();
			sound.release();
			sound = null;
		}
		if (vibrator != null && vibrator.hasVibrator()) {
			vibrator.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		mSensorManager.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);

	}

	public void onBackPressed() {
		// An invisible menu means the choice or play screen is showing, so back returns to the
		// menu instead of leaving.
		if (findViewById(R.id.menu).getVisibility() == View.INVISIBLE) {
			backButton();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (isEnabled) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_MAGNETIC_FIELD:
				double magnetic_field_strength;
				// Length of the three-axis field vector: for example, (30, 40, 0) gives 50, and
				// the cast below truncates it for the bar.
				magnetic_field_strength = Math.sqrt(event.values[0]
						* event.values[0] + event.values[1] * event.values[1]
						+ event.values[2] * event.values[2]);
				((ProgressBar) findViewById(R.id.progressbar))
						.setProgress((int) magnetic_field_strength);
				// Readings above 180 count as metal.
				if (magnetic_field_strength > 180) {
					if (vibro) {

						if (vibrator != null) {
							if (vibrator.hasVibrator()) {
								// Called again on every strong reading; each call restarts the
								// looping pattern.
								vibrator.vibrate(vibroPattern, 0); // for vibrating
																	// with pattern
							}
						}
					}
					if (snd) {
						// Created only when none exists, so repeated strong readings keep one
						// looping player rather than stacking new ones.
						if (sound == null) {
							sound = MediaPlayer.create(this,
									R.raw.realmetaldetector);
							sound.setLooping(true);
							sound.seekTo(0);
							sound.start();
						}
					}

				} else {
					if (sound != null) {
						sound.stop();
						sound.release();
						sound = null;
					}
					if (vibrator != null && vibrator.hasVibrator()) {
						vibrator.cancel();
					}
				}
				break;
			}
		}
	}
}
