/*
 * Drives the settings screen through its own UI under Robolectric. It opens the screen from a
 * click on the main screen and changes three preferences: a number typed into an edit dialog, a
 * switch toggled by a row tap, and a colour dragged in a picker. It then checks the stored
 * SharedPreferences and how the main screen looks once it receives SetupActivity's return intent.
 * Each helper idles the main looper after acting, so dialogs and preference writes have run before
 * the next step. pickColour relies on the BackColor tap just before it having opened the latest
 * dialog.
 */
package cn.velvevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.HistoryRecord;
import cn.velvevik.testutil.AppRunner;
import cn.velvevik.testutil.Apps;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

/**
 * AppRunner is the testutil runner that keeps org.apache.http out of the sandbox's acquired
 * packages.
 */
@RunWith(AppRunner.class)
public class SettingsTest {

    /** Taps the row of the preference with this key in the settings list, as the user does. */
    static void tapRow(SetupActivity setup, String key) {
        ListView list = setup.getListView();
        ListAdapter adapter = list.getAdapter();
        // Walks adapter items rather than on-screen children, so a row scrolled out of view is
        // still found.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                View row = adapter.getView(i, null, list);
                // performItemClick goes through the ListView's own click listener, which is what
                // opens a preference's dialog or toggles it.
                list.performItemClick(row, i, adapter.getItemId(i));
                Apps.idle();
                return;
            }
        }
        // An unknown key fails the test instead of silently tapping nothing.
        throw new AssertionError("no row " + key);
    }

    /** In the colour picker just opened: a drag in the saturation/value square, then OK; the colour picked. */
    static int pickColour() {
        // Throws ClassCastException if the newest dialog is not the colour picker.
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        ColorPickerView view = (ColorPickerView) picker.findViewById(R.id.color_picker_view);
        // A zero width would put every touch at the origin, so the drag would test nothing.
        assertTrue("picker laid out", view.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // With a 400×300 view the touch goes down at (100, 150), then moves to and lifts at about
        // (133, 100).
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 4f, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, view.getWidth() / 3f, view.getHeight() / 3f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, view.getWidth() / 3f, view.getHeight() / 3f, 0));
        // The picked colour is kept so the stored preference and the main screen can be compared
        // with it.
        int picked = view.getColor();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.idle();
        return picked;
    }

    static SetupActivity openSettings(MainActivity main) {
        main.findViewById(R.id.menu5).performClick();
        // Advances the looper clock 200 ms so runnables posted with a delay up to that also run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Robolectric only records the start request, so the activity is built by hand from the
        // same intent.
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
        // visible() attaches the window so the preference rows can be laid out and tapped.
        return Robolectric.buildActivity(SetupActivity.class, intent).setup().visible().get();
    }

    /** Settings from the main screen's drawer: a number, a switch and a colour, applied on return. */
    @Test
    public void settingsChangedInSetupApplyOnReturnToMain() throws Exception {
        // Eight words, so a limit of five visibly cuts the word list.
        Apps.dict(Apps.dictDir(), "words", "worda", "wordb", "wordc", "wordd", "worde", "wordf", "wordg", "wordh");
        MainActivity main = Apps.startMain();
        SetupActivity setup = openSettings(main);
        String shown = Apps.visibleTexts(setup);
        assertTrue(shown, shown.contains("Settings") && shown.contains("Theme") && shown.contains("Full screen"));

        // a number: the words-in-list setting is an int under ResultSum
        tapRow(setup, "ResultSum");
        EditTextPreference number = (EditTextPreference) setup.findPreference("ResultSum");
        // The value is read back below with getInt, so the preference is expected to persist an
        // int.
        number.getEditText().setText("5");
        ((AlertDialog) number.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.idle();
        // a switch
        tapRow(setup, "ShowBorder");
        tapRow(setup, "BackColor");
        int picked = pickColour();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals(5, sp.getInt("ResultSum", 0));
        assertTrue(sp.getBoolean("ShowBorder", false));
        assertEquals(picked, sp.getInt("BackColor", 0));
        // -1 is opaque white (0xFFFFFFFF), so the drag must have produced some other colour.
        assertTrue(picked != -1);

        // back: SetupActivity hands the main screen EXTRA_RESULT_ID 100
        setup.onBackPressed();
        assertTrue(setup.isFinishing());
        Intent back = Shadows.shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The main activity still exists, so the intent is delivered as onNewIntent instead of
        // creating a new one.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, back);
        Apps.idle();
        assertEquals(picked, MainApp.backColor);
        assertTrue(MainApp.showBorder);
        // colourful titles are on by default, so the content takes the picked colour
        assertEquals(picked, ((ColorDrawable) main.findViewById(R.id.linearLayout_Content).getBackground()).getColor());
        // the word list holds five of the eight words now
        ((EditText) main.findViewById(R.id.edit_search)).setText("word");
        ListView list = (ListView) main.findViewById(R.id.listView2);
        // getItemAtPosition counts header views, which is why the count check below subtracts
        // them.
        Apps.waitFor(() -> list.getCount() > 1 && "worda".equals(((HistoryRecord) list.getItemAtPosition(1)).keyword));
        // Five rows out of eight words: the ResultSum value in effect.
        assertEquals(5, list.getCount() - list.getHeaderViewsCount());
    }
}
