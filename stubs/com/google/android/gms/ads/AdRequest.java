/*
 * Stand-in for the ad service's request (the real SDK cannot be had here). It carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		/**
		 * Names a test device; the stand-in serves only blank ads, so the id is not kept.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
