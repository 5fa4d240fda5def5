package cn.velvevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.velvevik.testutil.AppRunner;
import cn.velvevik.testutil.Apps;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppRunner.class)
public class MainScreenTest {
    /** Start: MainApp and MainActivity from the manifest; with no dictionary, the help dictionary. */
    @Test
    public void startShowsHelpDictionaryWhenNoneInstalled() {
        MainActivity activity = Apps.startMain();
        String shown = Apps.visibleTexts(activity);
        System.out.println("Main screen shows: " + shown);
        assertEquals(1, MainApp.getDictEngine().getDictManager().getEntryCount());
        assertTrue(shown, shown.contains("dictionaries"));
    }
}
