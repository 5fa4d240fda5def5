/*
 * Robolectric tests that drive MainActivity through its modes, looks, backup, shared text,
 * clipboard and crash handling. The helpers build a small dictionary with Apps.dict, start the
 * activity and wait for its ready flag, then use shadow clicks, dialog buttons and new intents to
 * drive the screen. The main looper's clock is advanced with later, drawer and ok so that posted
 * and delayed work runs without real waiting. Checks read views, toasts, files under external
 * storage, default shared preferences and static MainApp fields, and these can carry over between
 * steps of one test. startWithWords must run before oneDict or pick, because both expect a
 * started, ready activity.
 */
package cn.velvevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import cn.velvevik.bluedict.R;
import cn.velvevik.testutil.AppRunner;
import cn.velvevik.testutil.Apps;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The main screen's modes and looks: auto-next, appearance, backup, help/spelling, text from outside, crash log. */
@RunWith(AppRunner.class)
public class MainScreenModesTest {

    /** Installs "words" (Apps.dict), starts the app, lets the first-run help show and goes back to the search screen. */
    static MainActivity startWithWords(String... words) throws Exception {
        // The dictionary must exist before startMain, so the first load of the dictionary folder
        // finds it.
        Apps.dict(Apps.dictDir(), "words", words);
        MainActivity main = Apps.startMain();
        // Later steps read the engine and the views, so they must not run before the activity sets
        // ready.
        Apps.waitFor(() -> main.ready);
        // Advancing the looper's clock, rather than sleeping, makes posted delays up to 1100 ms
        // elapse in simulated time.
        later(1100);
        // Back is tapped only when the activity is in mode 1, so the helper also works when no
        // help entry was opened.
        if (main.getCurrentMode() == 1) main.findViewById(R.id.button_back).performClick();
        return main;
    }

    /** Menu: search one dictionary; the dictionary list: "words". */
    static void oneDict(MainActivity main) {
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_search_mode);
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_list);
        // getLatestAlertDialog is the list dialog that menu_list just opened, so this relies on no
        // other dialog appearing in between.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    }

    /** Types the word and taps the first headword of the list; waits for its entry. */
    static void pick(MainActivity main, String word) {
        main.searchInput.setText(word);
        // The headwords appear in listView1 when the engine is fuzzy and in listView2 otherwise,
        // so the helper watches whichever list the current mode fills.
        ListView list = (ListView) main.findViewById(main.engine.isFuzzy() ? R.id.listView1 : R.id.listView2);
        // Waiting until the visible text begins with the word ensures the search has finished
        // before the tap, so the tap cannot land on a stale list.
        Apps.waitFor(() -> Apps.visibleTexts(list).startsWith(word));
        Shadows.shadowOf(list).performItemClick(1);
        // The expected text follows the "entry of <word>" form that the other tests also expect
        // from the dictionaries Apps.dict builds.
        Apps.waitForEntry(main, "entry of " + word);
    }

    /**
     * Runs every main-looper task due within the next ms milliseconds of simulated time, then lets
     * Apps.idle settle whatever that work started.
     */
    static void later(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Apps.idle();
    }

    /** A tap on a drawer item (its action runs 180 ms later). */
    static void drawer(MainActivity main, int id) {
        // The 200 ms wait covers the drawer's 180 ms delay with a small margin; a shorter wait
        // would check the screen before the action has run.
        main.findViewById(id).performClick();
        later(200);
    }

    /** A tap on the dialog's OK button (its listener runs from the looper). */
    static void ok(AlertDialog dlg) {
        // Apps.idle is needed after the click, because the dialog's listener has not yet run when
        // performClick returns.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.idle();
    }

    /**
     * Works only for views whose background is a plain ColorDrawable; any other background type
     * throws ClassCastException here.
     */
    static int colorOf(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /**
     * Long-pressing Next opens the auto-next dialog; seekBar1 gets the delay setting, seekBar2 is
     * set to 0 to turn off the sound, and OK starts the run.
     */
    static void autoNext(MainActivity main, int delayProgress) {
        main.findViewById(R.id.button_next).performLongClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dlg.findViewById(R.id.seekBar1)).setProgress(delayProgress);
        ((SeekBar) dlg.findViewById(R.id.seekBar2)).setProgress(0); // no sound
        ok(dlg);
    }

    /** Auto-next: long-press on Next, one second, OK; the words advance; a ringing call pauses, hanging up resumes. */
    @Test
    public void autoNextAdvancesWordsAndPausesDuringCall() throws Exception {
        MainActivity main = startWithWords("ant", "ape", "asp", "auk");
        oneDict(main);
        pick(main, "ant");
        // Each later(600) below is therefore about half of the one-second delay.
        autoNext(main, 4); // 4 / 3.3 = 1 second
        ProgressBar bar = (ProgressBar) main.findViewById(R.id.progressBar1);
        later(600);
        // Halfway through the delay, the bar must be strictly between empty and full, so it grows
        // over time rather than jumping from 0 to 100.
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < 100);
        later(600);
        // After 1200 ms in total the first one-second step has passed, and the entry has moved
        // from ant to ape.
        assertTrue(Apps.entryShown(main).contains("entry of ape"));

        TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // While the phone is ringing, three seconds (three whole delays) must pass without any
        // advance.
        Shadows.shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        later(3000);
        assertTrue(Apps.entryShown(main).contains("entry of ape"));
        Shadows.shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // After hang-up, 1400 ms is enough for exactly one more step, to asp, so counting resumes
        // from the pause rather than catching up on missed steps.
        later(1400);
        assertTrue(Apps.entryShown(main).contains("entry of asp"));
    }

    /** The free version stops after 50 steps; leaving the entry stops it too. */
    @Test
    public void autoNextStopsAtFreeLimitAndWhenLeavingTheEntry() throws Exception {
        MainActivity main = startWithWords("ant", "ape", "asp", "auk");
        oneDict(main);
        pick(main, "ant");
        autoNext(main, 4);
        // Each 1200 ms step is longer than the one-second delay, so every iteration allows one
        // advance; the 50 steps reach the limit but do not yet trigger the stop, which the next
        // later(1200) does.
        for (int i = 0; i < 50; i++) ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertNotNull(main.findViewById(R.id.progressBar1));
        later(1200);
        assertEquals("Free version limit reached", ShadowToast.getTextOfLatestToast());
        // Null means the progress bar has been taken out of the view hierarchy, not just hidden.
        assertNull(main.findViewById(R.id.progressBar1));
        String word = main.engine.getCurrentWord();
        // Three more seconds with no change to the current word show that no timer is left running
        // after the stop.
        later(3000);
        assertEquals(word, main.engine.getCurrentWord());

        // A new run after the limit starts again, so the limit ends one run and does not block the
        // feature.
        autoNext(main, 4);
        assertNotNull(main.findViewById(R.id.progressBar1));
        // Leaving the entry with Back must remove the bar and keep the word, even though 1400 ms
        // would otherwise have been enough for another step.
        main.findViewById(R.id.button_back).performClick();
        later(1400);
        assertNull(main.findViewById(R.id.progressBar1));
        assertEquals(word, main.engine.getCurrentWord());
    }

    /** Drawer: theme recolours the bars, orientation is requested, display mode 2 shows entries folded. */
    @Test
    public void drawerThemeOrientationAndDisplayModeReachTheScreen() throws Exception {
        MainActivity main = startWithWords("ant", "ape");
        // The toolbar is expected to start with the back colour of themeList entry 1.
        assertEquals(MainApp.themeList.get(1).backColor, colorOf(main.findViewById(R.id.toolbar)));
        drawer(main, R.id.menu6);
        // Item 0 of the theme dialog selects themeList entry 0, which gives an opaque black
        // toolbar and that theme's content colour behind the list.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0xFF000000, colorOf(main.findViewById(R.id.toolbar)));
        assertEquals(MainApp.themeList.get(0).contentBackColor, colorOf(main.findViewById(R.id.frameLayout_list)));

        // The default request is SCREEN_ORIENTATION_USER; item 2 of the orientation dialog changes
        // it to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, main.getRequestedOrientation());
        drawer(main, R.id.menu8);
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

        drawer(main, R.id.menu10);
        // Item 1 of the display-mode dialog is the second mode. With it on, the entry's WebView is
        // GONE, so the entry is shown folded.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        main.searchInput.setText("ape");
        // Enter runs the search directly, and the first child of the content layout then holds the
        // panel of the first dictionary that has a result.
        main.searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Apps.idle();
        DictPanel panel = (DictPanel) ((ViewGroup) main.findViewById(R.id.linearLayout_Content)).getChildAt(0);
        assertEquals(View.GONE, panel.getWebView().getVisibility());
    }

    /** Turning the device to landscape keeps the running screen (no restart, no process kill) and moves the search toolbar. */
    @Test
    public void rotationKeepsTheScreenAndMovesTheSearchToolbar() throws Exception {
        Apps.installSample("sample");
        // The qualifiers give a portrait screen 480 dp wide, in which the tool buttons sit inside
        // the search toolbar.
        RuntimeEnvironment.setQualifiers("w480dp-h900dp-port");
        ActivityController<MainActivity> c = Apps.launchMain();
        MainActivity main = c.get();
        Apps.waitFor(() -> main.ready);
        View panel = main.findViewById(R.id.linearLayout_ToolButton);
        assertEquals(R.id.linearLayout_Search_ToolBar, ((View) panel.getParent()).getId());
        RuntimeEnvironment.setQualifiers("w900dp-h480dp-land");
        // ActivityController keeps the same instance only when the activity itself handles the
        // configuration change; otherwise it recreates the activity, and the identity check would
        // fail.
        c.configurationChange();
        assertTrue(c.get() == main && !main.isDestroyed());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The same panel view is moved into the home bar, not inflated again, because the
        // reference taken before the rotation is the one checked.
        assertEquals(R.id.linearLayout_HomeBar, ((View) panel.getParent()).getId());
    }

    /** Drawer: customised toolbars and float buttons show and hide; the colour-style button then works. */
    @Test
    public void customisedToolbarsShowTheChosenButtons() throws Exception {
        MainActivity main = startWithWords("ant", "ape");
        // The colour-style button starts hidden, so its VISIBLE state afterwards can only come
        // from the dialog's chk_style choice.
        assertEquals(View.GONE, main.findViewById(R.id.button_style).getVisibility());
        drawer(main, R.id.menu9);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dlg.findViewById(R.id.chk_style)).setChecked(true);
        ((CheckBox) dlg.findViewById(R.id.chk_auto_next)).setChecked(true);
        ((CheckBox) dlg.findViewById(R.id.chk_prev)).setChecked(false);
        ((CheckBox) dlg.findViewById(R.id.chk_float_bt_up)).setChecked(true);
        ok(dlg);
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_style).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_auto_next).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.button_prev).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.page_up).getVisibility());
        main.findViewById(R.id.button_style).performClick();
        // The click is checked through the application's latest popup, which shows that the button
        // now has a working handler.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    /** Drawer: colour style, after the free version's countdown; the next entry takes its colours. */
    @Test
    public void colourStyleAfterCountdownColoursTheEntries() throws Exception {
        MainActivity main = startWithWords("ant", "ape");
        drawer(main, R.id.menu7);
        // In the free version, the drawer's colour-style item first shows a ProgressDialog; the
        // style popup only appears after that countdown.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The lambda cannot assign a local variable, so a one-element array holds the popup it
        // finds.
        PopupWindow[] popup = new PopupWindow[1];
        Apps.waitFor(() -> (popup[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null);
        GridView grid = (GridView) popup[0].getContentView().findViewById(R.id.GridView_toolbar);
        // Grid item 3 sets the shared MainApp.backColor at once, and only entries rendered
        // afterwards use its text colour in the body style.
        Shadows.shadowOf(grid).performItemClick(3);
        assertEquals(0xFF312818, MainApp.backColor);
        pick(main, "ape");
        assertTrue(Apps.entryShown(main).contains("<body style=\"color:#d5ba9c\">"));
    }

    /** Settings: full screen, keep screen on and the hidden entry toolbar apply on return to the main screen. */
    @Test
    public void fullScreenKeepOnAndHiddenToolbarFromSettings() throws Exception {
        MainActivity main = startWithWords("ant", "ape");
        int flags = main.getWindow().getAttributes().flags;
        // Both window flags start cleared, so their being set later must come from the Settings
        // changes.
        assertEquals(0, flags & (WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        SetupActivity setup = SettingsTest.openSettings(main);
        SettingsTest.tapRow(setup, "FullScreen");
        SettingsTest.tapRow(setup, "ScreenOn");
        SettingsTest.tapRow(setup, "HideToolBar");
        setup.onBackPressed();
        // Robolectric does not deliver started activities by itself, so the intent that Settings
        // started on Back is passed to the existing main activity as a new intent.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, Shadows.shadowOf(setup).getNextStartedActivity());
        Apps.idle();
        flags = main.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        pick(main, "ape");
        // With HideToolBar on, the entry toolbar is GONE and the bottom buttons stay VISIBLE.
        assertEquals(View.GONE, main.findViewById(R.id.linearLayout_ToolBar2).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.linearLayout_bottom_buttons).getVisibility());
    }

    /** Drawer: back up the settings to storage BlueDict/, restore them later; the app restarts. */
    @Test
    public void backupAndRestoreOfSettings() throws Exception {
        MainActivity main = startWithWords("ant", "ape");
        // commit writes synchronously, so the preferences XML holds Theme 2 before the backup
        // copies it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("Theme", "2").commit();
        File prefs = new File(main.getFilesDir().getParentFile(), "shared_prefs/cn.velvevik.bluedict_preferences.xml");
        File backup = new File(Environment.getExternalStorageDirectory(), "BlueDict/cn.velvevik.bluedict_preferences.xml");
        drawer(main, R.id.menu12);
        // Each drawer action asks for confirmation first; without OK, nothing is copied.
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Settings backed up", ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(backup.toPath()), "UTF-8").contains("<string name=\"Theme\">2</string>"));

        // Setting Theme to 0 first means that finding 2 in the file afterwards can only come from
        // the restore.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("Theme", "0").commit();
        drawer(main, R.id.menu13);
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Settings restored, restarting", ShadowToast.getTextOfLatestToast());
        assertTrue(new String(Files.readAllBytes(prefs.toPath()), "UTF-8").contains("<string name=\"Theme\">2</string>"));
        // A restore ends by killing the process; before that it schedules an alarm whose
        // PendingIntent starts MainActivity again.
        Apps.waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowAlarmManager alarms = Shadows.shadowOf((android.app.AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        Intent restart = Shadows.shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    /** First run: the help dictionary copied out of res/raw shows; the spelling table copied beside it finds base words. */
    @Test
    public void helpDictionaryShowsAndSpellingFindsBaseWords() throws Exception {
        Apps.dict(Apps.dictDir(), "words", "child", "goose", "walk");
        MainActivity main = Apps.startMain();
        // No ready wait is used here: 700 ms of looper time must be enough for the first-run help
        // entry.
        later(700);
        assertTrue(Apps.entryShown(main).contains("How to add dictionaries"));
        File help = new File(main.getExternalCacheDir(), "help.mdx");
        // The copied help.mdx must be as long as available() reports for the raw resource stream,
        // so a partly copied file fails.
        assertEquals(main.getResources().openRawResource(R.raw.help_en_mdx).available(), help.length());
        assertTrue(new File(main.getExternalCacheDir(), "help.mdd").length() > 0);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "BlueDict/Spell/spell1.mdx").length() > 0);

        main.findViewById(R.id.button_back).performClick();
        Shadows.shadowOf(main).clickMenuItem(R.id.menu_help);
        ListView dictList = (ListView) main.findViewById(R.id.listView1);
        // menu_help switches the dictionary list to the help dictionaries.
        Apps.waitFor(() -> Apps.visibleTexts(dictList).startsWith("dictionaries | help | help | help | pronunciation"));
        // "geese" and "walked" are not headwords, so finding goose and walk needs the spelling
        // table in BlueDict/Spell.
        main.searchInput.setText("geese");
        ListView list = (ListView) main.findViewById(R.id.listView2);
        Apps.waitFor(() -> Apps.visibleTexts(list).startsWith("goose"));
        main.searchInput.setText("walked");
        Apps.waitFor(() -> Apps.visibleTexts(list).startsWith("walk |"));
    }

    /** Another app shares text (share sheet → main screen) or sends a search: the main screen shows the entry. */
    @Test
    public void sharedTextAndSearchIntentOpenTheEntry() throws Exception {
        Apps.installSample("sample");
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Zebra");
        boolean offered = false;
        // Asking the package manager checks the manifest's intent filter, so the main screen must
        // be offered for text/plain ACTION_SEND.
        for (ResolveInfo ri : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(share, 0))
            offered |= MainActivity.class.getName().equals(ri.activityInfo.name);
        assertTrue("share sheet offers the main screen", offered);
        share.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        MainActivity main = Apps.<MainActivity>launch(share).get();
        Apps.waitForEntry(main, "striped");

        // The search word is carried as the intent's data Uri, not as an extra.
        Intent search = new Intent(Intent.ACTION_SEARCH, Uri.parse("banana")).setClassName(main, MainActivity.class.getName());
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, search);
        Apps.waitForEntry(main, "yellow fruit");
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back after an outside request finishes the activity instead of going back to the search
        // screen.
        assertTrue("back returns to the sending app", main.isFinishing());
    }

    /** Reading apps' share formats are cut down to the quoted word; an inflected word finds its base word. */
    @Test
    public void sharedTextFormatsAndInflectedWordsAreLookedUp() throws Exception {
        MainActivity main = startWithWords("child", "goose", "walk");
        // Cases cover a word followed by a link, a word quoted between hash marks, and two
        // inflected words that must be reduced to a base word; each is looked up in the same
        // running activity.
        String[][] cases = {{"goose http://reader.example/x", "goose"}, {"#QQ阅读笔记#\"walk\"# from a book", "walk"},
                {"children", "child"}, {"walked", "walk"}};
        for (String[] c : cases) {
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, c[0]);
            ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, share);
            Apps.waitForEntry(main, "entry of " + c[1]);
            // The search box ends up holding the word that was looked up, not the raw shared text.
            assertEquals(c[1], main.searchInput.getText().toString());
        }
    }

    /** AutoPaste: text copied in another app is in the search box when the app starts, its headwords listed. */
    @Test
    public void clipboardTextIsPastedIntoSearchBoxOnStart() throws Exception {
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is set before the app starts, so the paste happens during startup.
        clip.setPrimaryClip(ClipData.newPlainText(null, "banana"));
        Apps.installSample("sample");
        MainActivity main = Apps.startMain();
        assertEquals("banana", main.searchInput.getText().toString());
        ListView list = (ListView) main.findViewById(R.id.listView2);
        Apps.waitFor(() -> Apps.visibleTexts(list).startsWith("banana"));
    }

    /** Back to the search screen pastes new clipboard text only: not the same again, not 20 characters or more. */
    @Test
    public void clipboardPasteSkipsRepeatedAndLongText() throws Exception {
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // "ape" is already on the clipboard at startup, so later returns to the search screen
        // treat it as old text.
        clip.setPrimaryClip(ClipData.newPlainText(null, "ape"));
        MainActivity main = startWithWords("ant", "ape", "asp");
        pick(main, "ant");
        main.findViewById(R.id.button_back).performClick();
        assertEquals("ant", main.searchInput.getText().toString());
        // This text is 25 characters long, at or over the limit of 20, so it is not pasted and the
        // box keeps "ant".
        clip.setPrimaryClip(ClipData.newPlainText(null, "asp and twenty more chars"));
        pick(main, "ant");
        main.findViewById(R.id.button_back).performClick();
        assertEquals("ant", main.searchInput.getText().toString());
        // A new short clip is pasted and replaces the word in the search box.
        clip.setPrimaryClip(ClipData.newPlainText(null, "asp"));
        pick(main, "ant");
        main.findViewById(R.id.button_back).performClick();
        assertEquals("asp", main.searchInput.getText().toString());
    }

    /** An uncaught exception is written to storage bd_error.txt and passed on to the system's handler, once. */
    @Test
    public void crashIsLoggedAndPassedOnOnceAfterSecondStart() throws Exception {
        // The previous default handler is saved and put back in finally, so the recording handler
        // does not leak into other tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            Apps.installSample("sample");
            Apps.startMain();
            // Starting twice checks that installing the app's crash handler again does not chain
            // it onto itself, which would pass the exception on twice.
            Apps.startMain(); // the activity made again in the same process (e.g. after a rotation)
            Thread t = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            t.start();
            // The 20-second timeout keeps a handler that never returns from hanging the test;
            // isAlive then reports that case.
            t.join(20000);
            assertFalse("handler returned", t.isAlive());
            assertEquals(1, passedOn.size());
            String log = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "bd_error.txt").toPath()), "UTF-8");
            // The throwing lambda is in this class, so the log line names this class and source
            // file.
            assertTrue(log, log.startsWith("Class:" + MainScreenModesTest.class.getName() + " -> File:MainScreenModesTest.java -> Line:"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** A new dictionary folder from Settings restarts the main screen; the screen left behind stops hearing calls. */
    @Test
    public void dictionaryFolderChangeRestartsTheScreen() throws Exception {
        Apps.dict(Apps.dictDir(), "words", "ant");
        ActivityController<MainActivity> c = Apps.launchMain();
        MainActivity main = c.get();
        Apps.waitFor(() -> main.ready);
        File other = new File(Apps.dictDir().getParentFile(), "Other");
        Apps.dict(other, "more", "bee");
        // The trailing slash matches the form in which the folder path is stored.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("Mdx_Dir", other.getPath() + "/").commit();
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main,
                new Intent(main, MainActivity.class).putExtra("EXTRA_RESULT_ID", 100));
        Apps.idle();
        assertTrue(main.isFinishing());
        // Running the full lifecycle through destroy lets the check below see whether the
        // phone-state listener was removed.
        c.pause().stop().destroy();
        // getDeclaredMethod with setAccessible reaches the shadow's non-public listener lookup,
        // because no public accessor is used here.
        java.lang.reflect.Method listeners = org.robolectric.shadows.ShadowTelephonyManager.class
                .getDeclaredMethod("getListenersForFlags", int.class);
        listeners.setAccessible(true);
        Object tm = Shadows.shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
        // No listener may remain registered for LISTEN_CALL_STATE after destroy; otherwise the
        // finished screen would still react to calls.
        assertFalse(((Iterable<?>) listeners.invoke(tm, android.telephony.PhoneStateListener.LISTEN_CALL_STATE)).iterator().hasNext());
    }
}
