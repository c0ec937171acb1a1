/*
 * Stand-in for the ad service's interstitial (the real SDK cannot be had here). A loaded ad is
 * blank: show() uses it up and covers the screen with an empty dialog, and closing that dialog
 * tells the listener through onAdClosed().
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class InterstitialAd {
	private Context context;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		// Counts as loaded at once, unlike the real ad, which becomes loaded only after a request
		// succeeds in the background.
		loaded = true;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (loaded) {
			loaded = false;
			Dialog ad = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					listener.onAdClosed();
				}
			});
			ad.show();
		}
	}
}
