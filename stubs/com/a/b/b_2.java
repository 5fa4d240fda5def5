// Stand-in for the app's outside analytics service (event counting, session start/stop).
// No such service can be reached here: every call is accepted and nothing is recorded or sent.
package com.a.b;

import android.content.Context;

public class b_2 {

	/** Counts an event with the given tag. */
	public static void a(Context context, String tag) {
	}

	/** A screen is paused (session end). */
	public static void a(Context context) {
	}

	/** A screen is resumed (session start). */
	public static void b(Context context) {
	}

	/** Debug mode of the service. */
	public static void a(boolean debug) {
	}
}
