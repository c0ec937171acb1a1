/*
 * Stand-in for the ad service's listener (the real SDK cannot be had here). onAdClosed() is told
 * when an interstitial has been closed.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}
}
