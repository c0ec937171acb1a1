/*
 * Stand-in for the ad service's banner (the real SDK cannot be had here). It is a plain strip,
 * shown while the screen is resumed and gone once destroyed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Requests nothing, unlike the real banner, which fetches an ad.
	 */
	public void loadAd(AdRequest request) {
	}

	public void resume() {
		setVisibility(View.VISIBLE);
	}

	public void pause() {
		setVisibility(View.INVISIBLE);
	}

	public void destroy() {
		setVisibility(View.GONE);
	}
}
