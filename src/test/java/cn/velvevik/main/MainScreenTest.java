package cn.velvevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import cn.velvevik.bluedict.R;
import cn.velvevik.testutil.AppRunner;
import cn.velvevik.testutil.Apps;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

@RunWith(AppRunner.class)
public class MainScreenTest {
    /** Start: MainApp and MainActivity from the manifest; with no dictionary, the help dictionary. */
    @Test
    public void startShowsHelpDictionaryWhenNoneInstalled() {
        MainActivity activity = Apps.startMain();
        String shown = Apps.visibleTexts(activity);
        System.out.println("Main screen shows: " + shown); // the README's start command prints this
        assertEquals(1, MainApp.getDictEngine().getDictManager().getEntryCount());
        assertTrue(shown, shown.contains("dictionaries"));
    }

    /** Look-up on a first run with a real dictionary: a typed prefix lists its headwords, a tap shows the entry. */
    @Test
    public void typedPrefixListsHeadwordsAndPickingOneShowsItsEntry() throws Exception {
        Apps.installSample("sample");
        MainActivity main = Apps.startMain();
        Apps.waitFor(() -> main.ready);
        main.searchInput.setText("ba");
        ListView found = (ListView) main.findViewById(R.id.listView2);
        Apps.waitFor(() -> Apps.visibleTexts(found).startsWith("banana | sample |"));
        Shadows.shadowOf(found).performItemClick(1);
        Apps.idle();
        assertEquals(MainActivity.MODE_CONTENT, main.getCurrentMode());
        assertEquals("sample: banana yellow fruit | ", MainScreenJobsTest.pages(main));
    }

    /** A word no dictionary holds: no entry and no error; the search screen keeps the headword list. */
    @Test
    public void wordThatNoDictionaryHoldsLeavesTheHeadwordList() throws Exception {
        Apps.installSample("sample");
        MainActivity main = Apps.startMain();
        Apps.waitFor(() -> main.ready);
        ListView headwords = (ListView) main.findViewById(R.id.listView1);
        String list = Apps.visibleTexts(headwords);
        main.searchInput.setText("zzz");
        main.searchInput.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Apps.idle();
        assertEquals(MainActivity.MODE_SEARCH, main.getCurrentMode());
        assertEquals(View.VISIBLE, headwords.getVisibility());
        assertTrue(list, list.length() > 0);
        assertEquals(list, Apps.visibleTexts(headwords));
        assertEquals("", MainScreenJobsTest.pages(main));
    }
}
