/*
 * Loads an interstitial ad and a bottom banner ad when constructed, with every id in the
 * devices_id string array added as a test device on both requests. The interstitial loads a new ad
 * each time one is closed, so a later showAD call can find one ready. The context passed in must
 * be an Activity whose layout already holds the banner view, because the constructor casts it and
 * looks that view up.
 */
package com.fenlenia.realmetaldetector;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class GAdv {

	private Context myActivity;
	public InterstitialAd interstitial;
	private static String TAG = "GAdv";
	Activity activity;

	public GAdv(Context context) {
		myActivity = context;
		activity = (Activity) myActivity;

		interstitial = new InterstitialAd(myActivity);
		interstitial.setAdUnitId(myActivity.getString(R.string.adv_inter));

		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
		final String[] testers = myActivity.getResources().getStringArray(
				R.array.devices_id);

		int i;
		for (i = 0; i < testers.length; i++) {
			adRequestBuilder.addTestDevice(testers[i]);
		}
		final AdRequest adRequest = adRequestBuilder.build();

		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
			}

			@Override
			public void onAdClosed() {
				interstitial.loadAd(adRequest);
			}
		});
		interstitial.loadAd(adRequest);

		// load the banner
		AdView adView = (AdView) activity.findViewById(R.id.adv_bottom);
		AdRequest.Builder adRequestBuilder2 = new AdRequest.Builder();

		for (i = 0; i < testers.length; i++) {
			adRequestBuilder2.addTestDevice(testers[i]);
		}
		AdRequest adRequest2 = adRequestBuilder2.build();

		adView.loadAd(adRequest2);
	}

	public void showAD(int delay) {
		if (delay == 0) {
			if (interstitial != null) {
				if (interstitial.isLoaded())
					interstitial.show();
			}
		} else {
			// The Handler binds to the calling thread's looper, so the delayed check runs there;
			// isLoaded is checked only when the delay ends, so an ad still loading then is
			// skipped.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (interstitial != null) {
						if (interstitial.isLoaded())
							interstitial.show();
					}
				}
			}, delay);
		}
	}
}
