// Stand-in for Google Mobile Ads (an outside ad service): the banner view.
// It never loads or shows an ad: it is an empty view and its listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String id) {
	}

	public void setAdListener(AdListener listener) {
	}

	/** Would request an ad; the stand-in loads none. */
	public void loadAd(AdRequest request) {
	}

	/** resume */
	public void a() {
	}

	/** pause */
	public void b() {
	}

	/** destroy */
	public void c() {
	}
}
