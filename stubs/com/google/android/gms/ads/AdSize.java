// Stand-in for Google Mobile Ads (an outside ad service): banner sizes.
package com.google.android.gms.ads;

public class AdSize {

	/** The smart-banner size. */
	public static final AdSize g = new AdSize();
}
