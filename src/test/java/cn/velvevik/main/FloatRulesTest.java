package cn.velvevik.main;

import static cn.velvevik.main.FloatWindowTest.app;
import static cn.velvevik.main.FloatWindowTest.copy;
import static cn.velvevik.main.FloatWindowTest.nextStarted;
import static cn.velvevik.main.FloatWindowTest.panels;
import static cn.velvevik.main.FloatWindowTest.processText;
import static cn.velvevik.main.FloatWindowTest.send;
import static cn.velvevik.main.FloatWindowTest.serviceStartedOnLeavingMain;
import static cn.velvevik.main.FloatWindowTest.touch;
import static cn.velvevik.testutil.Apps.waitForEntry;
import static cn.velvevik.main.FloatWindowTest.waitReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.Dicts3;
import cn.velvevik.testutil.AppRunner;
import cn.velvevik.testutil.Apps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The rules the floating window and its ways in rest on. */
@RunWith(AppRunner.class)
public class FloatRulesTest {

    static String searchText(FloatActivity fa) {
        return fa.searchEdit.getText().toString();
    }

    static void back(FloatActivity fa) {
        fa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fa.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    static int favouriteCount(String word) {
        Cursor c = MainApp.getDictEngine().getFavorites().queryKeywords(word, 0, false, false);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Shared text (SEND resolves to the window) loses reader decorations, inflected or bracketed
     *  text falls back to its base form, and texts sent to an open window are taken as new intents;
     *  an unknown word is reported. */
    @Test
    public void incomingTextIsTrimmedNormalisedAndReusesOpenWindow() throws Exception {
        Apps.installSample("sample");
        ActivityController<FloatActivity> c = Apps.launch(send("banana http://reader.example/note"));
        FloatActivity fa = waitForEntry(c.get(), "yellow fruit");
        assertEquals("banana", searchText(fa));

        c.newIntent(send("\"Zebra\","));
        waitForEntry(fa, "striped");

        Apps.launch(processText("apples"));
        c.newIntent(nextStarted());
        waitForEntry(fa, "a fruit");
        assertEquals("apple", searchText(fa));

        c.newIntent(send("qwerty"));
        assertEquals("Not found: qwerty", ShadowToast.getTextOfLatestToast());
        assertEquals("qwerty", searchText(fa));
    }

    /** A window closed after a found word and opened again still reports a word that no dictionary holds. */
    @Test
    public void reopenedWindowReportsUnknownWord() throws Exception {
        Apps.installSample("sample");
        Apps.launch(processText("apple"));
        ActivityController<FloatActivity> c = Apps.launchNextStarted();
        waitForEntry(c.get(), "a fruit");
        c.pause().stop().destroy();

        Apps.launch(processText("qwerty"));
        waitReady(Apps.<FloatActivity>launchNextStarted().get());
        assertEquals("Not found: qwerty", ShadowToast.getTextOfLatestToast());
    }

    /** With the main screen open, PROCESS_TEXT goes to it as a headword; empty text opens nothing. */
    @Test
    public void processTextGoesToOpenMainScreenAndEmptyTextOpensNothing() throws Exception {
        Apps.installSample("sample");
        ActivityController<MainActivity> mc = Apps.launchMain();
        assertTrue(Apps.launch(processText("")).get().isFinishing());
        assertNull(nextStarted());

        Apps.launch(processText("Zebra"));
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        mc.newIntent(next);
        waitForEntry(mc.get(), "striped");
    }

    /** Back in the window returns from a followed link to the word before it, then closes the window. */
    @Test
    public void backReturnsFromFollowedLinkThenClosesWindow() throws Exception {
        Apps.installSample("sample");
        FloatActivity fa = waitForEntry(Apps.<FloatActivity>launch(send("apple")).get(), "a fruit");
        WebView wv = ((DictPanel) panels(fa).getChildAt(0)).getWebView();
        assertTrue(Shadows.shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "entry://banana"));
        waitForEntry(fa, "yellow fruit");
        assertEquals("banana", searchText(fa));

        back(fa);
        waitForEntry(fa, "a fruit");
        assertEquals("apple", searchText(fa));
        assertFalse(fa.isFinishing());
        back(fa);
        assertTrue(fa.isFinishing());
    }

    /** The star adds the shown word to the favourites, a long press removes it; in an entry's text
     *  (title long-press) a tapped word is looked up with the same button. */
    @Test
    public void windowFavouriteAddRemoveAndWordPickedInEntryText() throws Exception {
        Apps.installSample("sample");
        FloatActivity fa = waitForEntry(Apps.<FloatActivity>launch(send("apple")).get(), "a fruit");
        View star = fa.findViewById(R.id.btn_favorites);
        star.performClick();
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(1, favouriteCount("apple"));
        star.performLongClick();
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(0, favouriteCount("apple"));

        ((DictPanel) panels(fa).getChildAt(0)).getTextView().performLongClick();
        SelectEditText text = (SelectEditText) fa.findViewById(R.id.editSelect);
        assertTrue(text.isShown());
        text.setSelection(text.getText().toString().indexOf("see banana") + 6);
        assertEquals("banana", searchText(fa));
        star.performClick();
        waitForEntry(fa, "yellow fruit");
        assertFalse(text.isShown());
        assertEquals(0, favouriteCount("banana"));
    }

    /** The clipboard service ignores empty text and text of ClipboardTextLen (20) or more characters,
     *  and stops watching once destroyed. */
    @Test
    public void clipboardServiceSkipsEmptyAndLongTextAndStopsWhenDestroyed() throws Exception {
        ServiceController<Dicts3> sc = serviceStartedOnLeavingMain("ClipboardMonitoring");
        copy("");
        copy("abcdefghijklmnopqrst");
        assertNull(nextStarted());
        copy("abcdefghijklmnopqrs");
        assertEquals("abcdefghijklmnopqrs", nextStarted().getStringExtra("EXTRA_QUERY"));
        sc.destroy();
        copy("apple");
        assertNull(nextStarted());
    }

    /** The ball: dragged and held it moves and keeps its place; with FloatMode off a tap opens the
     *  main screen; it goes when the service stops. */
    @Test
    public void ballDragSavesPositionFloatModeOffOpensMainAndServiceStopRemovesBall() throws Exception {
        ServiceController<Dicts3> sc = serviceStartedOnLeavingMain("PopupWindow");
        View ball = MainApp.getInstance().floatView;
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_MOVE, 80, 90);
        touch(ball, MotionEvent.ACTION_MOVE, 100, 120);
        Thread.sleep(350);
        touch(ball, MotionEvent.ACTION_UP, 100, 120);
        assertNull(nextStarted());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertEquals(95, prefs.getInt("FloatViewX", 0));
        assertEquals(90, prefs.getInt("FloatViewY", 0));
        // a quick drag is no tap: it opens nothing and keeps the new place
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_MOVE, 60, 70);
        touch(ball, MotionEvent.ACTION_MOVE, 70, 80);
        touch(ball, MotionEvent.ACTION_UP, 70, 80);
        assertNull(nextStarted());
        assertEquals(65, prefs.getInt("FloatViewX", 0));
        assertEquals(50, prefs.getInt("FloatViewY", 0));

        prefs.edit().putBoolean("FloatMode", false).commit();
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        sc.destroy();
        assertFalse(ball.isAttachedToWindow());
    }

    /** A closed window releases the engine and a new one loads it again; clipboard text is pasted
     *  into an empty window once; a caller's size and place are used but not kept. */
    @Test
    public void reopenedWindowReloadsPastesClipboardOnceAndKeepsNoCallerLayout() throws Exception {
        Apps.installSample("sample");
        copy("Zebra");
        ActivityController<FloatActivity> c = Apps.launch(new Intent(app(), FloatActivity.class));
        waitForEntry(c.get(), "striped");
        c.pause().stop().destroy();
        assertFalse(MainApp.getDictEngine().isInited());

        Intent caller = send("banana").putExtra("EXTRA_HEIGHT", 300)
                .putExtra("EXTRA_GRAVITY", Gravity.BOTTOM).putExtra("EXTRA_MARGIN_LEFT", 12);
        c = Apps.launch(caller);
        FloatActivity fa = waitForEntry(waitReady(c.get()), "yellow fruit");
        FrameLayout.LayoutParams root = (FrameLayout.LayoutParams) fa.findViewById(R.id.relativeLayout1).getLayoutParams();
        assertEquals(300, root.height);
        assertEquals(Gravity.BOTTOM, root.gravity);
        assertEquals(12, ((ViewGroup.MarginLayoutParams) fa.findViewById(R.id.linearLayout1).getLayoutParams()).leftMargin);
        c.pause().stop().destroy();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app()).getInt("LeftMargin", -1));

        fa = waitReady(Apps.<FloatActivity>launch(new Intent(app(), FloatActivity.class)).get());
        assertEquals("", searchText(fa));
    }

    /** After a typed word is looked up (Enter), the next/previous result buttons step through the
     *  listed headwords and stop at the last. */
    @Test
    public void resultButtonsStepThroughListedHeadwords() throws Exception {
        Apps.dict(Apps.dictDir(), "words", "band", "bandage", "bandit");
        FloatActivity fa = waitReady(Apps.<FloatActivity>launch(new Intent(app(), FloatActivity.class)).get());
        fa.searchEdit.setText("band");
        fa.searchEdit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitForEntry(fa, "<b>band</b>");
        View next = fa.findViewById(R.id.next_search);
        next.performClick();
        waitForEntry(fa, "<b>bandage</b>");
        next.performClick();
        waitForEntry(fa, "<b>bandit</b>");
        next.performClick();
        assertEquals("Already at the last word", ShadowToast.getTextOfLatestToast());
        fa.findViewById(R.id.forward_search).performClick();
        waitForEntry(fa, "<b>bandage</b>");
    }
}
