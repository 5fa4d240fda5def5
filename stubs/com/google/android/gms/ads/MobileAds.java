// Stand-in for Google Mobile Ads (an outside ad service): MobileAds initialisation.
// No ad service is reached; nothing is initialised.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

	/** Initialises the ad service with the app id. */
	public static void a(Context context, String appId) {
	}
}
