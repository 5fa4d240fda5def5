/*
 * Drives the dictionary engine end to end under the app's Robolectric runner. Each test installs
 * sample dictionaries through the Apps helpers, starts MainActivity, then works the engine that
 * MainApp holds: look-ups, links, rendered pages, history, favourites and saved list settings. The
 * private helpers read state back out of the UI. panels collects the visible result panels, page
 * takes the last HTML a panel's WebView was given, rows flattens the grouped word list and
 * keywords reads a keyword store. restart tears the activity and engine down and reruns
 * MainApp.onCreate, so a test can check what survives on storage, preferences and databases.
 */
package cn.velvevik.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.MdxDictionary;
import cn.velvevik.lib.SearchHistoryStore;
import cn.velvevik.testutil.AppRunner;
import cn.velvevik.testutil.Apps;
import cn.velvevik.testutil.MdxWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

/** The dictionary engine as MainApp starts it: storage scan, look-up, rendering, history, favourites, config. */
@RunWith(AppRunner.class)
public class EngineTest {
    /**
     * Looked up from MainApp on each call instead of being kept in a field, so helpers and tests
     * always reach whatever engine MainApp holds after restart.
     */
    private static SearchController engine() {
        return MainApp.getDictEngine();
    }

    /**
     * Matches on getDisplayName(i, true); the settings test shows that true yields the
     * dictionary's own name and false a caption set on the entry. An absent name throws an
     * AssertionError, so a failed install fails at the lookup.
     */
    private static int indexOf(String name) {
        DictManager dm = engine().getDictManager();
        for (int i = 0; i < dm.getEntryCount(); i++) {
            if (name.equals(dm.getDisplayName(i, true))) return i;
        }
        throw new AssertionError(name + " not loaded");
    }

    /**
     * Only VISIBLE children are kept, so hidden panels do not shift positions and get(0) is the
     * first shown panel. The cast expects every visible child to be a DictPanel.
     */
    private static List<DictPanel> panels(MainActivity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.linearLayout_Content);
        List<DictPanel> out = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) out.add((DictPanel) content.getChildAt(i));
        }
        return out;
    }

    /**
     * The shadow records the data of the most recent loadDataWithBaseURL, so this is the HTML the
     * panel shows now. A panel with no WebView yet fails with a message instead of a
     * NullPointerException.
     */
    private static String page(DictPanel panel) {
        WebView wv = panel.getWebView();
        assertNotNull("panel not loaded", wv);
        return Shadows.shadowOf(wv).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Keywords are collected in cursor order and the cursor is closed. Callers compare the list as
     * a string, so order matters: history after restart must read apple, then banana.
     */
    private static List<String> keywords(SearchHistoryStore store) {
        List<String> out = new ArrayList<>();
        Cursor c = store.queryKeywords(null, 2, false, false);
        while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("keyword")));
        c.close();
        return out;
    }

    /** The rows of the grouped word list: word/first dictionary/count. */
    private static String rows(ListView list) {
        // Header and footer views are skipped so only data rows are read. Each row adds title,
        // dictname and count, e.g. "banana/Fruit/02 ".
        ListAdapter adapter = list.getAdapter();
        StringBuilder rows = new StringBuilder();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            View row = adapter.getView(i, null, list);
            for (int id : new int[] {R.id.title, R.id.dictname, R.id.count}) {
                rows.append(((TextView) row.findViewById(id)).getText()).append(id == R.id.count ? ' ' : '/');
            }
        }
        return rows.toString();
    }

    /** A new MainApp and engine on the same storage, preferences and databases. */
    private static MainActivity restart(MainActivity old) {
        // The activity is finished before the engine is released, then onCreate reruns on the same
        // MainApp instance before a fresh MainActivity is started.
        old.finish();
        engine().release();
        MainApp.getInstance().onCreate();
        return Apps.startMain();
    }

    /** A storage dictionary and its MDD: image written out, sound link played, base-form link, history and favourite kept. */
    @Test
    public void engineOpensStorageDictionaryRendersEntriesAndKeepsHistory() throws Exception {
        Apps.installSample("Fruit");
        MainActivity activity = Apps.startMain();
        int fruit = indexOf("Fruit");
        DictManager dm = engine().getDictManager();
        assertTrue(engine().searchAndSelect("apple", true, false, false, -1, -1, 0));
        // Lets the queued work run so the panel's page exists before it is read.
        Apps.idle();
        String html = page(panels(activity).get(0));
        assertTrue(html, html.contains("src=\"img_dot.png\""));
        MdxDictionary reader = dm.getDictReader(fruit);
        // The MDD key "\img\dot.png" is expected as img_dot.png under the reader's base path,
        // matching the src in the page, with identical bytes.
        File image = new File(reader.getBasePath(), "img_dot.png");
        assertArrayEquals(MdxWriter.sampleMdd().get("\\img\\dot.png"), Files.readAllBytes(image.toPath()));

        // the page's sound:// link plays the Speex entry of the dictionary's MDD
        AtomicInteger written = Apps.audioBytes();
        WebView wv = panels(activity).get(0).getWebView();
        assertTrue(Shadows.shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "sound://apple.spx"));
        // Expected PCM size is frames times frame size times 2. Waiting until playback has also
        // ended means no bytes arrive after the check, so the equality tests the exact total.
        int pcm = MdxWriter.SPEEX_FRAMES * MdxWriter.SPEEX_FRAME_SIZE * 2;
        Apps.waitFor(() -> written.get() >= pcm && !engine().hasPlayback());
        assertEquals(pcm, written.get());

        // Only apple is favourited, before the link is followed, so favourites hold one word while
        // history holds both.
        assertTrue(engine().addToFavorites(engine().getCurrentWord(), 1));

        // an entry:// link to a form that is found by its base form
        assertTrue(Shadows.shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "entry://bananas"));
        assertTrue(page(panels(activity).get(0)).contains("<b>banana</b> yellow fruit"));

        activity = restart(activity);
        assertEquals("[apple, banana]", keywords(engine().getHistory()).toString());
        assertEquals("[apple]", keywords(engine().getFavorites()).toString());
    }

    /** mergeShow: one word from several dictionaries, in any case, is one row (list and suggestions), exact match first. */
    @Test
    public void sameWordInTwoDictionariesIsOneRowInListAndSuggestions() throws Exception {
        Apps.installSample("Fruit");
        Apps.dict(Apps.dictDir(), "More", "Banana", "ban", "bandana");
        MainActivity activity = Apps.startMain();

        engine().startSearch("ban", MainApp.resultSum, false, false, 1);
        ListView list = (ListView) activity.findViewById(R.id.listView2);
        // The list is filled asynchronously, so the test waits until the adapter has rows.
        Apps.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The dictionary shown on a row depends on which dictionary supplied it first, so the
        // regex drops it and case is folded. "Banana" from More and "banana" from Fruit then read
        // as one row with count 02.
        String rows = rows(list).replaceAll("/(Fruit|More)/", "/").toLowerCase();
        assertEquals("ban/01 banana/02 bandana/01 ", rows);

        // the system suggestions group the same way
        MatrixCursor cur = new MatrixCursor(new String[] {"_id", "word", "label", "query"});
        engine().searchWord("banana", 10, false);
        engine().fillCursor(cur, 10);
        // Suggestions merge the same way: one row whose label ends with the count "(2)".
        assertEquals(1, cur.getCount());
        cur.moveToFirst();
        assertTrue(cur.getString(2), cur.getString(2).endsWith("(2)"));
        cur.close();
    }

    /** DictManager's list settings survive a restart; Help brings the help dictionary back as the current one. */
    @Test
    public void dictionaryListSettingsSurviveRestartAndHelpIsCurrentAfterMenuHelp() throws Exception {
        Apps.installSample("Fruit");
        MainActivity activity = Apps.startMain();
        DictManager dm = engine().getDictManager();
        int fruit = indexOf("Fruit");
        // Moves Fruit to the front, so entry 1 becomes the other loaded dictionary, which is the
        // one disabled below.
        dm.getEntries().add(0, dm.getEntries().remove(fruit));
        dm.getEntry(0).caption = "My fruit";
        dm.getEntry(0).color = 0xFF123456;
        dm.setScale(0, 1.5f);
        dm.getEntry(1).disabled = true;
        dm.setOneDictPos(0);
        dm.saveConfig(activity);
        // as MainActivity.saveSettings leaves it on leaving the app
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("HelpFirstRun", false).commit();

        activity = restart(activity);
        dm = engine().getDictManager();
        assertEquals(2, dm.getEntryCount());
        assertEquals("Fruit", dm.getDisplayName(0, true));
        assertEquals("My fruit", dm.getDisplayName(0, false));
        assertEquals(0xFF123456, dm.getColor(0));
        assertEquals(1.5f, dm.getScale(0), 0);
        assertTrue(dm.getEntry(1).disabled);
        // The current index comes back from setOneDictPos(0).
        assertEquals(0, dm.getCurrentIndex());

        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_help);
        assertEquals("help", dm.getDisplayName(0, true));
        assertEquals(0, dm.getCurrentIndex());
        ListView words = (ListView) activity.findViewById(R.id.listView1);
        // After Help, the word list shows three data rows once headers and footers are subtracted.
        assertEquals(3, words.getAdapter().getCount() - words.getHeaderViewsCount() - words.getFooterViewsCount());
    }

    /** A look-up with a state restored that was saved before any word was shown; previous in random mode with no dictionary on. */
    @Test
    public void restoredStateWithoutWordAndPreviousWithNoDictionaryOn() throws Exception {
        Apps.installSample("Fruit");
        Apps.startMain();
        assertTrue(engine().searchAndSelect("apple", true, false, false, -1, -1, 0)); // saves a state with no word
        // The state popped from history is set back before the next search, so "banana" is looked
        // up with a restored state that holds no word.
        engine().setNavState(engine().popHistory());
        assertTrue(engine().searchAndSelect("banana", false, false, false, -1, -1, 0));

        // With every entry disabled, showDictList(0) has nothing to show and returns false.
        // previousItem in random mode then gives -1.
        for (int i = 0; i < engine().getDictManager().getEntryCount(); i++) engine().getDictManager().getEntry(i).disabled = true;
        assertFalse(engine().showDictList(0));
        engine().setListVisible(true);
        engine().setRandomMode(true);
        assertEquals(-1, engine().previousItem());
    }
}
