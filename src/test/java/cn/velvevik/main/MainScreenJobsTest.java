/*
 * Robolectric tests of the main screen's look-up jobs, each run as a returning user would. Each
 * test installs one or both small dictionaries ("sample", and "more" from installMore) and sets
 * options in the default preferences. It then drives the screen through helpers that click, press
 * keys, pick list rows or menu items, and idle the main looper after each step, so posted work has
 * run before the asserts. Results are read from the engine's current word, the visible list texts,
 * the latest toast and the panels' loaded HTML, which pages() flattens into one string. The order
 * of steps matters throughout: preferences are committed before the activity starts, and a
 * dictionary is written before it is loaded.
 */
package cn.velvevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import cn.velvevik.bluedict.R;
import cn.velvevik.testutil.AppRunner;
import cn.velvevik.testutil.Apps;
import cn.velvevik.testutil.MdxWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The main screen's look-up jobs: navigation, sound, voice, favourites and history, scope, wildcard and full-text search. */
@RunWith(AppRunner.class)
public class MainScreenJobsTest {
    /**
     * The app's default shared preferences, where every option in these tests is stored by key.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The app as a returning user starts it (no first-run help or toolbar dialog), with the named options on. */
    static MainActivity startReturning(String... options) {
        // Clears both first-run flags so no help or toolbar dialog covers the screen; any options
        // named after them are set to true.
        SharedPreferences.Editor e = prefs().edit().putBoolean("HelpFirstRun", false).putBoolean("FirstRun", false);
        for (String o : options) e.putBoolean(o, true);
        // commit writes at once, so the activity started next reads the options.
        e.commit();
        MainApp.helpFirstRun = false; // MainApp read the preference before the test
        MainActivity main = Apps.startMain();
        // Waits until the activity reports it is ready, so no test acts on a screen whose
        // dictionaries are still loading.
        Apps.waitFor(() -> main.ready);
        return main;
    }

    /** A dictionary "more" whose entries say "more <word> Yellow snake". */
    static void installMore() throws Exception {
        // Insertion order is kept, so the dictionary's keys go to the writer as banana, bandana,
        // cobra; next/previous tests depend on that order.
        Map<String, byte[]> m = new LinkedHashMap<>();
        for (String k : new String[] {"banana", "bandana", "cobra"}) {
            // Each record is one paragraph ending in CRLF and a NUL byte, encoded as UTF-8;
            // "banana" gives "<p>more banana Yellow snake</p>".
            m.put(k, ("<p>more " + k + " Yellow snake</p>\r\n\0").getBytes(StandardCharsets.UTF_8));
        }
        // The last argument is false for this .mdx file; the sound test passes true when it writes
        // an .mdd.
        MdxWriter.write(new File(Apps.dictDir(), "more.mdx"), m, false);
    }

    /** The entry as shown: "caption: text | " per panel; page loads finish as a WebView would report. */
    static String pages(MainActivity main) {
        ViewGroup panels = (ViewGroup) main.findViewById(R.id.linearLayout_Content);
        StringBuilder sb = new StringBuilder();
        // Three passes, because reporting a finished page and idling can change what the panels
        // hold; each pass clears the builder, so only the last pass is returned.
        for (int round = 0; round < 3; round++) {
            sb.setLength(0);
            for (int i = 0; i < panels.getChildCount(); i++) {
                DictPanel p = (DictPanel) panels.getChildAt(i);
                WebView wv = p.getWebView();
                // Hidden panels and panels without a WebView are skipped, so one-dictionary mode
                // yields only the panel it shows.
                if (p.getVisibility() != View.VISIBLE || wv == null) continue;
                ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(wv).getLastLoadDataWithBaseURL();
                if (page == null || page.data == null) continue;
                // Robolectric's WebView never finishes a load, so the test reports it as finished
                // by hand with the page's base URL.
                Shadows.shadowOf(wv).getWebViewClient().onPageFinished(wv, page.baseUrl);
                // Drops everything up to and including <body>, then every tag, so
                // "...<body><p>x</p>" becomes "x".
                String text = page.data.replaceAll("(?s).*<body>", "").replaceAll("<[^>]*>", "").trim();
                // The caption is the panel's title text, which is the dictionary name, giving e.g.
                // "sample: banana yellow fruit | ".
                sb.append(p.getTextView().getText()).append(": ").append(text).append(" | ");
            }
            Apps.idle();
        }
        return sb.toString();
    }

    static String word(MainActivity main) {
        // The word the engine currently shows, which navigation, links and look-ups all change.
        return main.engine.getCurrentWord();
    }

    static String toast() {
        // Text of the latest toast, or null after ShadowToast.reset until a new toast appears.
        return ShadowToast.getTextOfLatestToast();
    }

    static void tap(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idling after the click runs the posted work the click queued, before the caller asserts.
        Apps.idle();
    }

    static void key(MainActivity main, int code) {
        // A down and an up event, as a real key press sends; handlers that act on either one both
        // see it.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        Apps.idle();
    }

    static void menu(MainActivity main, int id) {
        Shadows.shadowOf(main).clickMenuItem(id);
        Apps.idle();
    }

    static void pick(ListView list, int position) {
        // Clicks the row at this adapter position through the list's item-click listener, as a tap
        // would.
        Shadows.shadowOf(list).performItemClick(position);
        Apps.idle();
    }

    static void lookUp(MainActivity main, String w) {
        main.searchInput.setText(w);
        // Enter in the search box runs the look-up; the assert below makes every lookUp also check
        // that the engine now shows the word.
        main.searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Apps.idle();
        assertEquals(w, word(main));
    }

    /** Taps the button; without a loaded ad the app counts down three seconds before its dialog. */
    static AlertDialog dialogAfterCountdown(MainActivity main, int button) {
        // Counts the dialogs shown before the tap, so a dialog left from earlier cannot satisfy
        // the wait.
        int before = ShadowAlertDialog.getShownDialogs().size();
        tap(main, button);
        Apps.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog is a subclass of AlertDialog, so it is excluded here; the wait ends
            // only on the real dialog after the countdown.
            return ShadowAlertDialog.getShownDialogs().size() > before && d.isShowing() && !(d instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Lets time pass and draws the screen, as frames do (smooth scrolls advance while drawn). */
    static void frames(MainActivity main, int ms) {
        // Steps of 16 ms until the time is reached: 500 ms gives 32 steps, 512 ms in all.
        for (int t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // Drawing the decor view on a blank canvas lets the smooth scroll move a step each
            // frame.
            main.getWindow().getDecorView().draw(new Canvas());
        }
    }

    /** Wildcard or full-text search through its dialog; returns the finishing toast. */
    static String searchDialog(MainActivity main, int button, String query, boolean box2) {
        AlertDialog d = dialogAfterCountdown(main, button);
        ((EditText) d.findViewById(R.id.editText1)).setText(query);
        ((CheckBox) d.findViewById(R.id.checkBox2)).setChecked(box2);
        // Clears earlier toasts so the wait below ends only on the toast this search produces.
        ShadowToast.reset();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.waitFor(() -> toast() != null);
        Apps.idle();
        return toast();
    }

    /** Next/previous headword by buttons and shake; back through the words followed by links. */
    @Test
    public void navigatesHeadwordsByButtonsShakeAndBackThroughLinks() throws Exception {
        Apps.installSample("sample");
        // Registers an accelerometer with the shadow sensor manager, so the shake option has a
        // sensor to listen to.
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf(sm).addSensor(acc);
        MainActivity main = startReturning("Shake");
        // Position 1 of the headword list is apple, the first word, as the assert shows.
        pick((ListView) main.findViewById(R.id.listView1), 1);
        assertEquals("apple", word(main));
        tap(main, R.id.button_next);
        assertEquals("banana", word(main));
        tap(main, R.id.button_prev);
        assertEquals("apple", word(main));

        // A resting reading, then after 150 ms of real time a reading far from it on two axes;
        // together they count as a shake and move to the next word.
        Shadows.shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {1, 1, 9}).build());
        Thread.sleep(150);
        Shadows.shadowOf(sm).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] {25, 25, 9}).build());
        Apps.idle();
        assertEquals("banana", word(main));

        DictPanel panel = (DictPanel) ((ViewGroup) main.findViewById(R.id.linearLayout_Content)).getChildAt(0);
        WebView wv = panel.getWebView();
        assertTrue(Shadows.shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "entry://cherry"));
        Apps.idle();
        assertEquals("cherry", word(main));
        assertEquals("sample: banana yellow fruit | ", pages(main)); // cherry is @@@LINK=banana
        // Back undoes the link: the engine returns to banana and stays in content mode.
        key(main, KeyEvent.KEYCODE_BACK);
        assertEquals("banana", word(main));
        assertEquals(MainActivity.MODE_CONTENT, main.getCurrentMode());
        // A second back leaves the entry for the search screen.
        key(main, KeyEvent.KEYCODE_BACK);
        assertEquals(MainActivity.MODE_SEARCH, main.getCurrentMode());
    }

    /** Sections of an entry: next/previous dictionary, jump dialog, page up/down by float buttons and volume keys. */
    @Test
    public void movesThroughSectionsAndPagesOfTheEntry() throws Exception {
        Apps.installSample("sample");
        installMore();
        // Turns on the floating page-up and page-down buttons used further down.
        MainActivity main = startReturning("Float_BT_Up", "Float_BT_Down");
        lookUp(main, "banana");
        // Both dictionaries hold banana; the "more" panel comes first and the "sample" panel after
        // it.
        assertEquals("more: more banana Yellow snake | sample: banana yellow fruit | ", pages(main));
        ViewGroup panels = (ViewGroup) main.findViewById(R.id.linearLayout_Content);
        for (int i = 0; i < panels.getChildCount(); i++) {
            ((DictPanel) panels.getChildAt(i)).getWebView().setMinimumHeight(3000); // as rendered pages
        }
        // Idling lays the screen out again, so each panel is 3000 px tall and the scroll view has
        // room to page.
        Apps.idle();
        View sv = main.findViewById(R.id.scrollView_Content);
        // Each page step is expected to move the view by its visible height less 30 px.
        int page = sv.getHeight() - 30;

        tap(main, R.id.next_dict);
        // Next-dictionary brings the second panel, index 1, to the top.
        assertEquals(1, main.engine.findTopIndex());
        tap(main, R.id.prev_dict);
        // Previous-dictionary goes back to the first panel, at scroll 0.
        assertEquals(0, sv.getScrollY());
        AlertDialog jump = dialogAfterCountdown(main, R.id.button_jmp);
        // The jump dialog lists the dictionaries in panel order; picking row 1 brings "sample" to
        // the top.
        assertEquals("more | sample |", Apps.visibleTexts(jump.getListView()));
        pick(jump.getListView(), 1);
        assertEquals(1, main.engine.findTopIndex());
        // A long-press on previous-dictionary returns to the top.
        main.findViewById(R.id.prev_dict).performLongClick();
        assertEquals(0, sv.getScrollY());

        // Page down, volume down, volume up, page up: the scroll goes 0, one page, two pages, one
        // page, 0, with 500 ms of frames after each step to let the smooth scroll finish.
        tap(main, R.id.page_down);
        frames(main, 500);
        assertEquals(page, sv.getScrollY());
        key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
        frames(main, 500);
        assertEquals(2 * page, sv.getScrollY());
        key(main, KeyEvent.KEYCODE_VOLUME_UP);
        frames(main, 500);
        assertEquals(page, sv.getScrollY());
        tap(main, R.id.page_up);
        frames(main, 500);
        assertEquals(0, sv.getScrollY());

        // away from the entry the volume keys set the volume
        key(main, KeyEvent.KEYCODE_BACK);
        // Off the entry screen, volume up raises the music stream from 5 to 6 and does not scroll.
        AudioManager am = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        key(main, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** Sound: the entry's own recording (MDD Speex), an audio library's, else text-to-speech once it is on. */
    @Test
    public void pronouncesFromTheDictionaryAnAudioLibraryOrTextToSpeech() throws Exception {
        Apps.installSample("sample");
        Map<String, byte[]> lib = new LinkedHashMap<>();
        // The audio library holds a single recording, keyed "\banana.spx"; apple's sound comes
        // from sample.mdd instead.
        lib.put("\\banana.spx", MdxWriter.speex());
        // The AudioLib folder is created beside the dictionary folder.
        File audioLib = new File(Apps.dictDir().getParentFile(), "AudioLib");
        audioLib.mkdirs();
        MdxWriter.write(new File(audioLib, "voices.mdd"), lib, true);
        // Counts the bytes the app writes to audio output, so each play can be measured.
        AtomicInteger written = Apps.audioBytes();
        // Decoding the test recording yields SPEEX_FRAMES frames of SPEEX_FRAME_SIZE, times 2;
        // that many bytes should be written per play.
        int pcm = MdxWriter.SPEEX_FRAMES * MdxWriter.SPEEX_FRAME_SIZE * 2;
        MainActivity main = startReturning();

        lookUp(main, "apple"); // its page links sound://apple.spx, in sample.mdd
        tap(main, R.id.button_sound);
        // Waits until the bytes are written and playback has stopped; the exact count then shows
        // the recording played once, not twice.
        Apps.waitFor(() -> written.get() >= pcm && !main.engine.hasPlayback());
        assertEquals(pcm, written.get());
        lookUp(main, "banana");
        tap(main, R.id.button_sound);
        // Banana's sound comes from the audio library and adds exactly one more recording's bytes.
        Apps.waitFor(() -> written.get() >= 2 * pcm && !main.engine.hasPlayback());
        assertEquals(2 * pcm, written.get());
        lookUp(main, "Zebra");
        tap(main, R.id.button_sound);
        // Zebra has no recording in either place, and text-to-speech is still off, so a toast
        // gives the not-found message followed by the word.
        assertEquals(main.getString(R.string.msg_sound_not_found) + "Zebra", toast());

        // settings turn text-to-speech on; the app applies them when the settings screen returns
        prefs().edit().putBoolean("TTS", true).commit();
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("EXTRA_RESULT_ID", 100));
        Apps.idle();
        tap(main, R.id.button_sound);
        // With TTS on, the sound button creates a TextToSpeech instance; init is reported as a
        // success by hand, and the word is spoken after that.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        Shadows.shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the speech engine is up
        assertEquals("Zebra", Shadows.shadowOf(tts).getLastSpokenText());
        // Speech writes nothing through the audio path, so the count stays at two recordings.
        assertEquals(2 * pcm, written.get());
    }

    /** Voice search: the recogniser's phrases are offered and the one picked is searched. */
    @Test
    public void searchesThePhraseThatVoiceRecognitionReturns() throws Exception {
        Apps.installSample("sample");
        MainActivity main = startReturning();
        menu(main, R.id.menu_speak);
        // peek reads the recognition request without removing it from the queue, so the result
        // below can be matched to it.
        Intent asked = Shadows.shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("cherry", "cheery")));
        // Returns two phrases as the recogniser would; the app offers them in a list dialog, in
        // the order given.
        Shadows.shadowOf(main).receiveResult(asked, Activity.RESULT_OK, heard);
        Apps.idle();
        ListView offered = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("cherry | cheery |", Apps.visibleTexts(offered));
        pick(offered, 0);
        // Picking a phrase places it in the search box, and the result list then shows it with its
        // dictionary.
        assertEquals("cherry", main.searchInput.getText().toString());
        ListView list = (ListView) main.findViewById(R.id.listView2);
        Apps.waitFor(() -> Apps.visibleTexts(list).startsWith("cherry | sample"));
    }

    /** Favourites: add, long-press to remove, and the list that opens them. */
    @Test
    public void addsAndRemovesFavouritesAndListsThem() throws Exception {
        Apps.installSample("sample");
        MainActivity main = startReturning();
        // Each look-up followed by the add button gives the success toast, so three favourites are
        // stored.
        for (String w : new String[] {"apple", "banana", "Zebra"}) {
            lookUp(main, w);
            tap(main, R.id.button_addfavorites);
            assertEquals(main.getString(R.string.msg_favorites_ok), toast());
        }
        // A long-press on the add button removes the word on show, Zebra, which leaves two
        // favourites.
        main.findViewById(R.id.button_addfavorites).performLongClick();
        assertEquals(main.getString(R.string.msg_favorites_del), toast());
        key(main, KeyEvent.KEYCODE_BACK);
        tap(main, R.id.button_myfavorites);
        Apps.waitFor(() -> main.getCurrentMode() == MainActivity.MODE_FAVORITE);
        ListView list = (ListView) main.findViewById(R.id.keywordListView1);
        assertEquals(2, list.getAdapter().getCount());
        menu(main, R.id.menu_sort_name);
        // The visible texts are passed as the failure message; the pattern wants apple's row ahead
        // of banana's once sorted by name.
        assertTrue(Apps.visibleTexts(list), Apps.visibleTexts(list).matches("apple \\|.*banana \\|.*"));
        pick(list, 1);
        // Opening a favourite shows its entry in content mode.
        assertEquals("banana", word(main));
        assertEquals(MainActivity.MODE_CONTENT, main.getCurrentMode());
        tap(main, R.id.button_prev); // through the favourites, in their order
        assertEquals("apple", word(main));
    }

    /** History list: filter, sort, multi-select (to favourites, delete), export, clear, import. */
    @Test
    public void historyListFiltersSortsEditsExportsClearsAndImports() throws Exception {
        Apps.installSample("sample");
        MainActivity main = startReturning();
        // Four look-ups, apple twice, give three history rows, and apple has the highest count.
        for (String w : new String[] {"apple", "banana", "Zebra", "apple"}) lookUp(main, w);
        key(main, KeyEvent.KEYCODE_BACK);
        tap(main, R.id.button_history);
        Apps.waitFor(() -> main.getCurrentMode() == MainActivity.MODE_HISTORY);
        ListView list = (ListView) main.findViewById(R.id.keywordListView1);
        assertTrue(Apps.visibleTexts(list).startsWith("apple |")); // newest first

        // The filter is the SearchView held as the action view of the search menu item.
        SearchView filter = (SearchView) MenuItemCompat.getActionView(
                Shadows.shadowOf(main).getOptionsMenu().findItem(R.id.menu_search));
        // Passing false filters the list without submitting the query.
        filter.setQuery("ba", false);
        Apps.idle();
        // Only banana's row stays; its middle field may be any text, and its count is 01.
        assertTrue(Apps.visibleTexts(list), Apps.visibleTexts(list).matches("banana \\|[^|]*\\| 01 \\|"));
        filter.setQuery("", false);
        menu(main, R.id.menu_sort_name);
        menu(main, R.id.menu_sort_name); // again: reversed
        // Two name sorts reverse the order, so Zebra's row comes first.
        assertTrue(Apps.visibleTexts(list).startsWith("Zebra |"));
        menu(main, R.id.menu_sort_count);
        // Sorting by count puts apple, looked up twice, first.
        assertTrue(Apps.visibleTexts(list).startsWith("apple |"));
        Apps.idle();

        // Editor mode makes row picks toggle selection; the action mode's title counts the
        // selected rows.
        menu(main, R.id.menu_editor);
        pick(list, 1);
        pick(list, 2);
        android.support.v7.view.ActionMode mode = actionMode(main);
        assertEquals("2 selected", mode.getTitle().toString());
        mode.getMenu().performIdentifierAction(R.id.menu_favorites, 0); // from the overflow
        Apps.idle();
        // The two selected rows went to favourites; the favourites query gives a count of 2.
        assertEquals(2, main.engine.getFavorites().queryKeywords(null, 2, false, false).getCount());
        menu(main, R.id.menu_editor);
        pick(list, 0);
        // Deleting the one selected row takes the list from three rows to two.
        tap(main, R.id.menu_delete);
        assertEquals(2, list.getAdapter().getCount());

        menu(main, R.id.menu_export);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.idle();
        // Export writes one line per row to this path under the app folder, so there are 2 lines.
        File file = new File(main.engine.getDictManager().getAppDir() + "Histroy/history.txt");
        assertEquals(2, Files.readAllLines(file.toPath()).size());
        menu(main, R.id.menu_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.idle();
        // Clear, confirmed by its dialog, empties the list.
        assertEquals(0, list.getAdapter().getCount());
        menu(main, R.id.menu_import);
        // Importing the first file listed brings the two exported rows back.
        pick(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0);
        assertEquals(main.getString(R.string.msg_import_ok), toast());
        assertEquals(2, list.getAdapter().getCount());
        menu(main, R.id.menu_editor);
        // Select-all in a new action mode selects both rows, and delete then empties the list.
        actionMode(main).getMenu().performIdentifierAction(R.id.menu_select_all, 0);
        assertEquals("2 selected", actionMode(main).getTitle().toString());
        tap(main, R.id.menu_delete);
        assertEquals(0, list.getAdapter().getCount());
    }

    static android.support.v7.view.ActionMode actionMode(MainActivity main) throws Exception {
        // The action mode is held in a private field of the activity, so it is read through
        // reflection.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("actionMode");
        f.setAccessible(true);
        return (android.support.v7.view.ActionMode) f.get(main);
    }

    /** Scope: one dictionary or all, the current dictionary from the list, a saved group. */
    @Test
    public void searchesOneOrAllChoosesTheDictionaryAndLoadsAGroup() throws Exception {
        Apps.installSample("sample");
        installMore();
        // Writes one saved group, named "Only more" and holding the single dictionary "more", into
        // the "Config" preferences under the keys the group loader reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("Config", Context.MODE_PRIVATE).edit()
                .putInt("Size", 1).putString("Name0", "Only more").putInt("Sum_0", 1)
                .putString("Name_0_0", "more").commit(); // a group as the dictionary manager saves it
        MainActivity main = startReturning();
        lookUp(main, "banana");
        assertEquals("more: more banana Yellow snake | sample: banana yellow fruit | ", pages(main));
        menu(main, R.id.menu_search_mode);
        // The first toggle switches to one-dictionary mode and leaves only the "more" panel shown.
        assertEquals(main.getString(R.string.msg_search_one_mode), toast());
        assertEquals("more: more banana Yellow snake | ", pages(main));
        menu(main, R.id.menu_search_mode);
        assertEquals(main.getString(R.string.msg_search_all_mode), toast());
        // The second toggle shows both again: "a | b | " split on " | " gives two pieces, since
        // the empty tail is dropped.
        assertEquals(2, pages(main).split(" \\| ").length);

        key(main, KeyEvent.KEYCODE_BACK);
        // With the search box emptied, the dictionary list button opens a dialog of the installed
        // dictionaries.
        main.searchInput.setText("");
        tap(main, R.id.button_list);
        ListView dicts = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals("more | sample |", Apps.visibleTexts(dicts));
        pick(dicts, 1);
        // Picking "sample" makes it the current dictionary, so the headword list starts at its
        // first word, apple.
        assertTrue(Apps.visibleTexts(main.findViewById(R.id.listView1)).startsWith("apple | sample"));

        tap(main, R.id.button_load);
        // Loads the saved group, so only "more" is searched afterwards: "ban" then lists banana
        // from "more" with a count of 01.
        pick(ShadowAlertDialog.getLatestAlertDialog().getListView(), 0);
        assertEquals(main.getString(R.string.msg_load_config_ok), toast());
        main.searchInput.setText("ban");
        ListView found = (ListView) main.findViewById(R.id.listView2);
        Apps.waitFor(() -> Apps.visibleTexts(found).startsWith("banana | more | 01"));
    }

    /** Wildcard search: its dialog, the matches listed, and next/previous through them. */
    @Test
    public void wildcardSearchListsMatchesToStepThrough() throws Exception {
        Apps.installSample("sample");
        MainActivity main = startReturning();
        String done = searchDialog(main, R.id.button_fuzzy, "*a", false); // box 2: wrap in * (old mode)
        // "*a" matches banana and Zebra; the done message is passed as the failure text.
        assertTrue(done, done.startsWith("Search finished: 2 found"));
        ListView list = (ListView) main.findViewById(R.id.listView2);
        assertTrue(Apps.visibleTexts(list).matches("banana \\| sample \\| 01 \\| Zebra \\| sample \\| 01 \\|"));
        // Position 1 is the first match, banana, which shows only the sample panel.
        pick(list, 1);
        assertEquals("sample: banana yellow fruit | ", pages(main));
        tap(main, R.id.button_next);
        assertEquals("Zebra", word(main));
        tap(main, R.id.button_next);
        // Next beyond the last match gives the end-of-list toast and leaves Zebra shown; previous
        // then goes back to banana.
        assertEquals(main.getString(R.string.msg_jmp_end), toast());
        tap(main, R.id.button_prev);
        assertEquals("banana", word(main));
    }

    /** Full-text search: its dialog finds the entries whose text holds the words. */
    @Test
    public void fullTextSearchFindsEntriesByTheirText() throws Exception {
        Apps.installSample("sample");
        MainActivity main = startReturning();
        String done = searchDialog(main, R.id.button_full_search, "fruit", false);
        assertTrue(done, done.startsWith("Search finished: 2 found"));
        ListView list = (ListView) main.findViewById(R.id.listView2);
        // "fruit" is in the text of apple's and banana's entries, listed in that order.
        assertTrue(Apps.visibleTexts(list).matches("apple \\| sample \\| 01 \\| banana \\| sample \\| 01 \\|"));
        // Position 2 is the second match, banana.
        pick(list, 2);
        assertEquals("banana", word(main));
    }

    /** Next/previous go on from the word shown: a row picked after typing a prefix, a word entered in one-dictionary mode. */
    @Test
    public void nextAndPreviousGoOnFromTheShownWord() throws Exception {
        Apps.installSample("sample");
        installMore();
        MainActivity main = startReturning();
        main.searchInput.setText("ban");
        ListView list = (ListView) main.findViewById(R.id.listView2);
        // With banana in both dictionaries its row reads 02; picking it shows two panels.
        Apps.waitFor(() -> Apps.visibleTexts(list).startsWith("banana | more | 02"));
        pick(list, 1);
        assertEquals(2, pages(main).split(" \\| ").length);
        tap(main, R.id.button_next);
        // Next and previous go on from the row picked after typing, through the merged headwords,
        // rather than from the typed prefix.
        assertEquals("bandana", word(main));
        tap(main, R.id.button_prev);
        assertEquals("banana", word(main));

        // Switches to one-dictionary mode, where next goes on from the entered word through that
        // dictionary alone: bandana, then cobra.
        menu(main, R.id.menu_search_mode);
        key(main, KeyEvent.KEYCODE_BACK);
        lookUp(main, "bandana");
        tap(main, R.id.button_next);
        assertEquals("cobra", word(main));
        tap(main, R.id.button_prev);
        assertEquals("bandana", word(main));
    }

    /** Full-text "a&b": both within one entry, the dictionary's last entry included; box 2 makes case count. */
    @Test
    public void fullTextTermsMustShareOneEntryAndCaseCountsWhenAsked() throws Exception {
        // Only "more" is installed here, so every entry reads "more <word> Yellow snake".
        installMore();
        MainActivity main = startReturning();
        ListView list = (ListView) main.findViewById(R.id.listView2);
        // Both terms are in all three entries, cobra among them, and cobra is the dictionary's
        // last entry.
        assertTrue(searchDialog(main, R.id.button_full_search, "yellow&snake", false).startsWith("Search finished: 3 found"));
        assertTrue(Apps.visibleTexts(list).contains("cobra"));
        // Only cobra's entry holds all of "snake", "more" and "cobra".
        assertTrue(searchDialog(main, R.id.button_full_search, "snake&more&cobra", false).startsWith("Search finished: 1 found"));
        // With box 2 checked case counts, so "yellow" misses "Yellow" and nothing is found.
        assertTrue(searchDialog(main, R.id.button_full_search, "yellow", true).contains("nothing found"));
    }

    /** Free-version limits stay: more than three searches a day of each kind, also after Settings and back,
     *  and import from the first three files only. */
    @Test
    public void freeVersionLimitsStayInForce() throws Exception {
        Apps.installSample("sample");
        // Seeds the stored search counter and timestamp before the screen starts, so the searches
        // below go past the daily limit.
        prefs().edit().putInt("FullSum", 4).putLong("FuzzyShi", System.currentTimeMillis()).commit();
        File dir = new File(Apps.dictDir().getParentFile(), "Favorites");
        dir.mkdirs();
        // Four favourites files, each holding "apple", give the import dialog four choices.
        for (String n : new String[] {"a", "b", "c", "d"}) Files.write(new File(dir, n + ".txt").toPath(), "apple\r\n".getBytes());
        MainActivity main = startReturning();
        for (int i = 0; i < 4; i++) searchDialog(main, R.id.button_full_search, "fruit", false);
        SetupActivity setup = SettingsTest.openSettings(main);
        setup.onBackPressed();
        // Delivers the intent that the settings screen started on back to the main screen, as a
        // return from Settings does.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, Shadows.shadowOf(setup).getNextStartedActivity());
        Apps.idle();
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        tap(main, R.id.button_fuzzy);
        // Both search buttons answer with the limit toast; the toast is reset between them so each
        // one is checked.
        assertEquals(main.getString(R.string.msg_search_limit), toast());
        ShadowToast.reset();
        tap(main, R.id.button_full_search);
        assertEquals(main.getString(R.string.msg_search_limit), toast());
        // Gives a countdown time to start, then checks that no new dialog was shown.
        Thread.sleep(200);
        Apps.idle();
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size()); // no countdown started

        tap(main, R.id.button_myfavorites);
        Apps.waitFor(() -> main.getCurrentMode() == MainActivity.MODE_FAVORITE);
        menu(main, R.id.menu_import);
        ListView files = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(4, files.getAdapter().getCount());
        // Picking the fourth file, past the first three, gives the function-limit toast and
        // imports nothing.
        pick(files, 3);
        assertEquals(main.getString(R.string.msg_func_limit), toast());
        assertEquals(0, ((ListView) main.findViewById(R.id.keywordListView1)).getAdapter().getCount());
    }

    /** Opening a favourite counts it up only while "add counts" is on, as saved and as toggled. */
    @Test
    public void openingAFavouriteCountsOnlyWhenAddCountsIsOn() throws Exception {
        Apps.installSample("sample");
        // Saved with "add counts" off before the screen starts, so the saved value is the one the
        // screen reads.
        prefs().edit().putBoolean("AddCountBrows", false).commit();
        MainActivity main = startReturning();
        lookUp(main, "apple");
        tap(main, R.id.button_addfavorites);
        key(main, KeyEvent.KEYCODE_BACK);
        tap(main, R.id.button_myfavorites);
        Apps.waitFor(() -> main.getCurrentMode() == MainActivity.MODE_FAVORITE);
        ListView list = (ListView) main.findViewById(R.id.keywordListView1);
        pick(list, 0);
        assertEquals("apple", word(main));
        key(main, KeyEvent.KEYCODE_BACK); // back to the favourites
        assertEquals(MainActivity.MODE_FAVORITE, main.getCurrentMode());
        // With counting off, opening the favourite leaves the count at 1, the value from adding
        // it.
        assertEquals(1, count(main, "apple"));
        menu(main, R.id.menu_add_counts);
        // After the menu turns counting on, opening it again raises the count to 2.
        pick(list, 0);
        assertEquals(2, count(main, "apple"));
    }

    static int count(MainActivity main, String favourite) {
        // Queries the favourites by word and reads the "sum" column of the first row; the assert
        // fails if the word is not stored.
        android.database.Cursor c = main.engine.getFavorites().queryKeywords(favourite, 0, false, false);
        assertTrue(c.moveToFirst());
        int n = c.getInt(c.getColumnIndex("sum"));
        c.close();
        return n;
    }

    /** Next on a word searched from the favourites after they were re-sorted: the old list is gone, no crash. */
    @Test
    public void nextAfterResortingTheFavourites() throws Exception {
        Apps.installSample("sample");
        MainActivity main = startReturning();
        for (String w : new String[] {"apple", "Zebra"}) {
            lookUp(main, w);
            tap(main, R.id.button_addfavorites);
        }
        key(main, KeyEvent.KEYCODE_BACK);
        tap(main, R.id.button_myfavorites);
        Apps.waitFor(() -> main.getCurrentMode() == MainActivity.MODE_FAVORITE);
        // Opens the first favourite, which makes the favourites list the source for next and
        // previous, then goes back and re-sorts.
        pick((ListView) main.findViewById(R.id.keywordListView1), 0);
        key(main, KeyEvent.KEYCODE_BACK);
        menu(main, R.id.menu_sort_name);
        // A search intent for "banana", which is not a favourite, arrives after the re-sort.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main,
                new Intent(Intent.ACTION_SEARCH, android.net.Uri.parse("banana")).setClass(main, MainActivity.class));
        Apps.waitFor(() -> "banana".equals(word(main)));
        assertTrue(main.findViewById(R.id.button_next).isShown());
        tap(main, R.id.button_next);
        // Next gives the end-of-list toast and does not step through the old favourites order.
        assertEquals(main.getString(R.string.msg_jmp_end), toast());
    }

    /** With language conversion on, a wildcard query in mixed script finds keys in either script. */
    @Test
    public void wildcardSearchTriesBothConvertedForms() throws Exception {
        // Creates a dictionary "zh" holding the key "汉语".
        Apps.dict(Apps.dictDir(), "zh", "汉语");
        prefs().edit().putString("LangTrans", "1").commit();
        // Conversion is switched on both in the preference and in the value MainApp already read.
        MainApp.langTrans = 1; // MainApp read the preference before the test
        MainActivity main = startReturning();
        // The query writes the first character in the other script from the key's, and the key is
        // still found once.
        String done = searchDialog(main, R.id.button_fuzzy, "*漢语", false);
        assertTrue(done, done.startsWith("Search finished: 1 found"));
    }

    /** A progress message that comes when no progress dialog is up waits for one instead of failing. */
    @Test
    public void progressMessageWithoutTheDialogWaits() throws Exception {
        Apps.installSample("sample");
        MainActivity main = startReturning();
        searchDialog(main, R.id.button_full_search, "fruit", false);
        searchDialog(main, R.id.button_fuzzy, "*a", false);
        // Both handlers are private fields, read through reflection after each search has finished
        // and its dialog is gone.
        for (String name : new String[] {"fullSearchHandler", "fuzzySearchHandler"}) {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            ((android.os.Handler) f.get(main)).obtainMessage(0, 0, 5, "title").sendToTarget();
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
    }

    /** A dictionary picked from a row's long-press choice; next goes on to the following word. */
    @Test
    public void nextGoesOnAfterADictionaryPickedFromTheChoice() throws Exception {
        Apps.installSample("sample");
        installMore();
        MainActivity main = startReturning();
        main.searchInput.setText("ban");
        ListView list = (ListView) main.findViewById(R.id.listView2);
        Apps.waitFor(() -> Apps.visibleTexts(list).startsWith("banana | more | 02"));
        // Calls the row's long-press listener at position 1 (banana's row) directly, which offers
        // a choice of dictionaries.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        // Picking the second dictionary shows banana from it, and next then goes on to bandana.
        pick(ShadowAlertDialog.getLatestAlertDialog().getListView(), 1);
        assertEquals("banana", word(main));
        tap(main, R.id.button_next);
        assertEquals("bandana", word(main));
    }
}
