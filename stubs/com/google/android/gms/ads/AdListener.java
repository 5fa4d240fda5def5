// Stand-in for Google Mobile Ads (an outside ad service): the ad callbacks.
// The stand-in AdView never loads an ad, so neither callback is ever made.
package com.google.android.gms.ads;

public class AdListener {

	/** An ad has loaded. */
	public void a() {
	}

	/** Loading an ad failed with the given code. */
	public void onAdFailedToLoad(int code) {
	}
}
