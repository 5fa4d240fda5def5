// Stand-in for the app's outside analytics service (event counting, session start/stop).
// No such service can be reached here: every call is accepted and nothing is recorded or sent.
package analytics;

import android.content.Context;

public class Analytics {

	/** Counts an event with the given tag. */
	public static void onEvent(Context context, String tag) {
	}

	/** A screen is paused (session end). */
	public static void onPause(Context context) {
	}

	/** A screen is resumed (session start). */
	public static void onResume(Context context) {
	}

	/** Debug mode of the service. */
	public static void setDebugMode(boolean debug) {
	}
}
