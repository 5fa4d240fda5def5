/*
 * Tests that the floating look-up window opens from each route into it and shows the right entry,
 * under Robolectric. The routes are another app's text selection, a direct launch, the
 * clipboard-monitoring service, the floating ball, the quick-launch notification, text picked
 * inside an entry, and the system search-suggestion provider. Most tests install the "sample"
 * dictionary first, trigger the route, then take the activity Robolectric recorded as started and
 * wait for its text. The started-activity queue is shared by all the helpers. nextStarted consumes
 * from that queue, so a test has to drain it before the start it means to read.
 */
package cn.velvevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.Dicts3;
import cn.velvevik.testutil.AppRunner;
import cn.velvevik.testutil.Apps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The floating look-up window and the ways other apps and the app's own services open it. */
@RunWith(AppRunner.class)
public class FloatWindowTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the plain-text share intent another app's share menu sends, with the word in
     * EXTRA_TEXT.
     */
    static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * Builds the plain-text PROCESS_TEXT intent a text-selection menu sends, with the selected
     * word in EXTRA_PROCESS_TEXT.
     */
    static Intent processText(String text) {
        return new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text);
    }

    /**
     * Takes the next activity start recorded by the shadow application, or null when none is
     * queued; each call removes the intent it returns.
     */
    static Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The layout whose children are the per-dictionary panels, cast to ViewGroup so a test can
     * reach a panel with getChildAt.
     */
    static ViewGroup panels(Activity a) {
        return (ViewGroup) a.findViewById(R.id.linearLayout_Content);
    }

    /** The window has loaded the dictionaries (it drops its progress bar then). */
    static FloatActivity waitReady(FloatActivity fa) {
        Apps.waitFor(() -> fa.findViewById(R.id.progressBar1) == null);
        return fa;
    }

    /** With the setting on, leaving the main screen starts the Dicts3 service, as the app does. */
    static ServiceController<Dicts3> serviceStartedOnLeavingMain(String setting) throws Exception {
        // Puts the sample dictionary in place before the main screen starts, so the service and
        // any window it opens have entries to show.
        Apps.installSample("sample");
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(setting, true).commit();
        // Takes the main screen through pause, stop and destroy; leaving it is what makes the app
        // start the service when the setting is on.
        Apps.launchMain().pause().stop().destroy();
        // The recorded service intent is the one the app built; checking its component confirms
        // that leaving the main screen started Dicts3.
        Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Dicts3.class.getName(), started.getComponent().getClassName());
        while (nextStarted() != null) ;
        // Builds the service from the captured intent, with the app's own extras, then runs create
        // and startCommand (flags 0, start id 1) as the system would.
        return Robolectric.buildService(Dicts3.class, started).create().startCommand(0, 1);
    }

    static void copy(String text) {
        ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now and meta state is 0, so two calls at the same
        // point make a plain tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Another app's text-selection menu: PROCESS_TEXT → DictXActivity → FloatActivity with the entry. */
    @Test
    public void processTextOpensFloatWindowWithTheEntry() throws Exception {
        Apps.installSample("sample");
        // The relay activity finishes itself at once, as the next assert checks, after starting
        // the window with the selected word.
        DictXActivity dx = Apps.<DictXActivity>launch(processText("banana")).get();
        assertTrue(dx.isFinishing());
        FloatActivity fa = Apps.waitForEntry(Apps.<FloatActivity>launchNextStarted().get(), "yellow fruit");
        // The word from the selection menu ends up in the window's search box as well as in the
        // shown entry.
        assertEquals("banana", fa.searchEdit.getText().toString());
    }

    /** In the window: typing lists headwords, a picked one shows; its favourite shows in the main screen. */
    @Test
    public void typedWordPickedAndFavouredShowsInMainFavourites() throws Exception {
        Apps.installSample("sample");
        ActivityController<FloatActivity> c = Apps.launch(new Intent(app(), FloatActivity.class));
        // Waits for the dictionaries to load before typing; text typed earlier would have nothing
        // to match against.
        FloatActivity fa = waitReady(c.get());
        fa.searchEdit.setText("b");
        ListView list = (ListView) fa.findViewById(R.id.listView1);
        Apps.waitFor(() -> Apps.visibleTexts(list).contains("banana"));
        // Position 1 of the list made for "b" is banana's row, since its entry "yellow fruit" is
        // what shows next.
        Shadows.shadowOf(list).performItemClick(1);
        Apps.waitForEntry(fa, "yellow fruit");
        fa.findViewById(R.id.btn_favorites).performClick();
        c.pause().stop().destroy();

        // The main screen starts only after the window is destroyed, so the favourite must come
        // from stored data and not from shared live state.
        MainActivity main = Apps.startMain();
        main.findViewById(R.id.button_myfavorites).performClick();
        ListView favourites = (ListView) main.findViewById(R.id.keywordListView1);
        // The favourites list is loaded asynchronously, so the check waits until the list is shown
        // and actually holds banana.
        Apps.waitFor(() -> favourites.isShown() && Apps.visibleTexts(favourites).contains("banana"));
    }

    /** Clipboard monitoring: text copied in another app opens the window with its entry. */
    @Test
    public void copiedTextOpensFloatWindowWhileClipboardServiceRuns() throws Exception {
        serviceStartedOnLeavingMain("ClipboardMonitoring");
        // The copy happens only once the service is running, so the service sees the clipboard
        // change and starts the window for "apple".
        copy("apple");
        Apps.waitForEntry(Apps.<FloatActivity>launchNextStarted().get(), "a fruit");
    }

    /** The floating ball: shown by the service, a tap on it opens the window ready to search. */
    @Test
    public void floatingBallTapOpensFloatWindow() throws Exception {
        serviceStartedOnLeavingMain("PopupWindow");
        // The floating ball is held on the MainApp instance; being attached to a window shows the
        // service really put it on screen.
        View ball = MainApp.getInstance().floatView;
        assertTrue(ball.isAttachedToWindow());
        // Down then up at the same point (5, 5) is a tap with no movement, so the ball opens the
        // window instead of being dragged.
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_UP, 5, 5);
        FloatActivity fa = waitReady(Apps.<FloatActivity>launchNextStarted().get());
        fa.searchEdit.setText("zeb");
        // "zeb" lists "Zebra", so the headword match ignores case.
        Apps.waitFor(() -> Apps.visibleTexts(fa.findViewById(R.id.listView1)).contains("Zebra"));
    }

    /** Quick-launch notification in float mode: left on exit, it opens the window. */
    @Test
    public void quickLaunchNotificationOpensFloatWindow() throws Exception {
        Apps.installSample("sample");
        // Turns on the notification icon and float mode, and turns off the quit confirmation so
        // the exit menu item leaves at once without a dialog.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("NotificationIcon", true)
                .putBoolean("FloatMode", true).putBoolean("QuitConfirm", false).commit();
        MainActivity main = Apps.startMain();
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_exit);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read under the id R.string.app_name, the id the app posts it with.
        Notification n = Shadows.shadowOf(nm).getNotification(R.string.app_name);
        // Sending the content intent does what a tap on the notification would; the window it
        // opens must then finish loading.
        n.contentIntent.send();
        waitReady(Apps.<FloatActivity>launchNextStarted().get());
    }

    /** Main screen: long-press on an entry's title opens its text; a word picked there is looked up. */
    @Test
    public void wordSelectedInEntryTextIsLookedUp() throws Exception {
        Apps.installSample("sample");
        ActivityController<MainActivity> mc = Apps.launchMain();
        MainActivity main = mc.get();
        EditText input = (EditText) main.findViewById(R.id.edit_search);
        input.setText("apple");
        // The Enter key in the search box runs the look-up for "apple".
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Apps.waitForEntry(main, "a fruit");
        ((DictPanel) panels(main).getChildAt(0)).getTextView().performLongClick();

        // The long-press on the first panel's title started the text-selection screen, which is
        // taken from the start queue here.
        SelectTextActivity sel = Apps.<SelectTextActivity>launchNextStarted().get();
        SelectEditText text = (SelectEditText) sel.findViewById(R.id.editText1);
        // Puts the cursor inside the word: the index of "see banana" plus 6 skips "see " (4 chars)
        // and lands two letters into "banana", and the search box then holds the whole word.
        text.setSelection(text.getText().toString().indexOf("see banana") + 6);
        assertEquals("banana", ((EditText) sel.findViewById(R.id.edit_search)).getText().toString());
        // The search button closes the selection screen and starts the main screen with the word;
        // that intent is passed on by hand.
        sel.findViewById(R.id.btn_search).performClick();
        assertTrue(sel.isFinishing());
        // Delivers that queued intent to the still-running main screen, as a relaunch of a
        // single-instance activity would.
        mc.newIntent(nextStarted());
        Apps.waitForEntry(main, "yellow fruit");
    }

    /** System search: the provider suggests headwords for typed text; a picked suggestion opens its entry. */
    @Test
    public void suggestionProviderOffersHeadwordAndPickedSuggestionOpensEntry() throws Exception {
        Apps.installSample("sample");
        // The provider's search-suggestion URI as the system builds it; the typed text is appended
        // as the last path segment.
        String uri = "content://cn.velvevik.main.SearchSuggesttionsProvider/search_suggest_query/";
        // Asks for suggestions for "ban", capped by the limit parameter at 50 rows.
        Cursor c = app().getContentResolver().query(Uri.parse(uri + "ban?limit=50"), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("banana", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("sample", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        // The first suggestion holds the headword, the dictionary name and the intent data that
        // the system passes on when the suggestion is picked.
        String data = c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
        c.close();
        // Text that matches no headword makes the provider return null instead of an empty cursor.
        assertNull(app().getContentResolver().query(Uri.parse(uri + "qqq"), null, null, null, null));
        // Rebuilds what the system sends when a suggestion is picked: ACTION_SEARCH with that
        // suggestion's data, aimed at the window.
        Intent picked = new Intent(Intent.ACTION_SEARCH, Uri.parse(data)).setClass(app(), FloatActivity.class);
        Apps.waitForEntry(Apps.<FloatActivity>launch(picked).get(), "yellow fruit");
    }
}
