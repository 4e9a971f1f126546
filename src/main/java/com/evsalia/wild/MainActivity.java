/*
 * Hosts the native application in a WildActivity and shows interstitial ads at most once per three
 * minutes and three seconds. onCreate installs a creator that builds the application listener in
 * native code; a fresh ad is loaded on every resume and after every dismissal; timeForAd checks
 * the time of the last shown ad, which is stored in shared preferences.
 */
package com.evsalia.wild;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

public class MainActivity extends WildActivity {
	private final static String P_AD_LAST_TIME = "P_AD_LAST_TIME";
	
	private final static String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	private InterstitialAd interstitial;
	private final AdListener adListener = new AdListener() {
			@Override
			public void onReceiveAd(Ad ad) {
			}

			@Override
			public void onPresentScreen(Ad ad) {
			}

			@Override
			public void onLeaveApplication(Ad ad) {
			}

			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode code) {
			}

			@Override
			public void onDismissScreen(Ad ad) {
				preloadAd();
			}
		};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Installed before super.onCreate; the creator defers to the native
		// createApplicationListener.
		setNativeApplicationListenerCreator(new NativeApplicationListener.NativeApplicationListenerCreator() {
			@Override
			public NativeApplicationListener createNativeApplicationListener() {
				return createApplicationListener();
			}
		});

		super.onCreate(savedInstanceState);
		setContentView(getNativeApplicationSurfaceView());
	}

	@Override
	protected void onResume() {
		super.onResume();
        preloadAd();
	}

	native NativeApplicationListener createApplicationListener();
	
	private void preloadAd() {
		interstitial = new InterstitialAd(this, adUnitId);
		interstitial.setAdListener(adListener);
		interstitial.loadAd(new AdRequest());
	}

	/**
	 * Returns true only when an ad was shown; if the current ad isn't ready, it replaces it with a
	 * new load and checks that fresh ad right away.
	 */
	private boolean showInterstitial() {
		if (interstitial != null) {
			if (interstitial.isReady()) {
				interstitial.show();
				return true;
			} else {
				preloadAd();
				if (interstitial.isReady()) {
					interstitial.show();
					return true;
				}
			}
		}

		return false;
	}
	
	 public synchronized void timeForAd() {
		 final SharedPreferences prefs = getSharedPreferences("ads", Context.MODE_PRIVATE);
		 
		 long lastTime = prefs.getLong(P_AD_LAST_TIME, 0);
		 long time = System.currentTimeMillis();
		 // 3 * 60 * 1000 + 3000 = 183000 ms. The stored time defaults to 0, so the first call
		 // qualifies, and it is saved only when an ad was shown, so a failed try is retried on the
		 // next call.
		 if (time - lastTime > ((3 * 60 * 1000) + 3000)) {
			 boolean success = showInterstitial();
			 if (success) {
				 Editor editor = prefs.edit();
				 editor.putLong(P_AD_LAST_TIME, time);
				 editor.commit(); 
			 }
		 }
	 }
}
