// Stand-in for Google Mobile Ads (an outside ad service): an ad request.
// It carries nothing; no request is ever sent.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
