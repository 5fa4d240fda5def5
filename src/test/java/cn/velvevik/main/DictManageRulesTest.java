/*
 * Checks the dictionary manager's rules through Robolectric-driven activities. It covers four
 * things: dragging rows in tab 0 against DictManager's entry order, the listing and result intents
 * of the OpenFileActivity picker, group handling in tab 1 with DictGroupStore persistence, and a
 * row's colour and info page. Each test writes small dictionaries with Apps.dict, starts the main
 * screen and opens the manager through DictManagerScreenTest's helpers. It then acts on views and
 * reads the result back from the engine's DictManager or from shared preferences. The static
 * helper order is also called from DictManagerScreenTest, so both files compare rows against the
 * same live entry list.
 */
package cn.velvevik.main;

import static cn.velvevik.main.DictManagerScreenTest.drag;
import static cn.velvevik.main.DictManagerScreenTest.openManager;
import static cn.velvevik.main.DictManagerScreenTest.row;
import static cn.velvevik.main.DictManagerScreenTest.tabList;
import static cn.velvevik.main.DictManagerScreenTest.tapTab;
import static cn.velvevik.testutil.Apps.dict;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.DictGroupStore;
import cn.velvevik.lib.FileEntry;
import cn.velvevik.lib.Record;
import cn.velvevik.testutil.AppRunner;
import cn.velvevik.testutil.Apps;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the dictionary manager's jobs rest on. */
@RunWith(AppRunner.class)
public class DictManageRulesTest {

    /**
     * Reads the live engine's entries on every call, so the names reflect the manager's order
     * right after a drag or a group load without reopening any screen.
     */
    static List<String> order() {
        List<String> names = new ArrayList<>();
        for (Record r : MainApp.getDictEngine().getDictManager().getEntries()) names.add(r.fileName);
        return names;
    }

    /** DragListView: a row dropped lower takes that place in DictManager's list; a drop in place changes nothing. */
    @Test
    public void dragReorderSetsDictManagerOrder() throws Exception {
        dict(Apps.dictDir(), "alpha", "apple");
        dict(Apps.dictDir(), "beta", "berry");
        dict(Apps.dictDir(), "gamma", "grape");
        MainActivity main = Apps.startMain();
        ActivityController<DictManageActivity> c = openManager(main);
        ListView list = tabList(0);
        // The expected order is taken from the engine rather than written out, so the test does
        // not depend on how the manager first sorts new files.
        List<String> expect = order();
        assertEquals(4, expect.size());

        // Drags the first row onto the third row, for example [a, b, c, d] becomes [b, c, a, d].
        drag(list, row(list, expect.get(0)), row(list, expect.get(2)));
        // The next line mirrors that drop by moving element 0 to index 2 of the expectation.
        expect.add(2, expect.remove(0));
        assertEquals(expect, order());
        // Dropping a row onto itself must leave the order unchanged, so the same expectation is
        // compared again.
        drag(list, row(list, expect.get(1)), row(list, expect.get(1)));
        assertEquals(expect, order());
        // Runs the manager through the end of its lifecycle so it is not left alive for the next
        // test.
        c.pause().stop().destroy();
    }

    /**
     * Searches only the attached children of the picker's list, so it finds rows that are
     * currently laid out; a missing row throws with its name instead of returning null.
     */
    static View rowOf(ListView files, String name) {
        for (int i = 0; i < files.getChildCount(); i++) {
            View r = files.getChildAt(i);
            if (name.contentEquals(((TextView) r.findViewById(R.id.fileNameView1)).getText())) return r;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Starts the picker with the FullScreen and LightTheme extras, then idles so the folder
     * listing is in place before the caller reads it.
     */
    static ActivityController<OpenFileActivity> openFiles() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OpenFileActivity.class);
        intent.putExtra("FullScreen", false).putExtra("LightTheme", 1);
        ActivityController<OpenFileActivity> c = Robolectric.buildActivity(OpenFileActivity.class, intent).setup();
        Apps.idle();
        return c;
    }

    /**
     * OpenFileActivity: folders, then .mdx files only, each by name ignoring case; ticked files come
     * back as the "file" list; a tapped file comes back alone; back climbs one folder; the next
     * start opens the last folder.
     */
    @Test
    public void openFileReturnsTickedOrTappedFilesAndKeepsFolder() throws Exception {
        // Other sits two levels above the dictionary folder, outside it, so its files are only
        // reached through the picker.
        File other = new File(Apps.dictDir().getParentFile().getParentFile(), "Other");
        dict(other, "Gamma", "grape");
        dict(other, "delta", "date");
        // A subfolder and a non-.mdx file check the filter: the folder is listed, the text file is
        // not.
        new File(other, "sub").mkdirs();
        new File(other, "notes.txt").createNewFile();
        // The saved OpenPath is where the picker starts, so the first listing is Other.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("OpenPath", other.getPath() + "/").commit();

        ActivityController<OpenFileActivity> c = openFiles();
        OpenFileActivity open = c.get();
        ListView files = (ListView) open.findViewById(R.id.of_lv);
        // ".." comes first, then folders, then .mdx files ignoring case: "delta" sorts before
        // "Gamma" although a plain string compare puts 'G' before 'd'.
        assertEquals(Arrays.asList("..", "sub", "delta.mdx", "Gamma.mdx"), names(files));
        rowOf(files, "Gamma.mdx").findViewById(R.id.checkBox1).performClick();
        rowOf(files, "delta.mdx").findViewById(R.id.checkBox1).performClick();
        // Ticking a box shows the toolbar that holds the add button.
        assertEquals(View.VISIBLE, open.findViewById(R.id.linearLayout_Toolbar).getVisibility());
        open.findViewById(R.id.add_button).performClick();
        // Gamma was ticked first, yet the paths come back in listing order with result code 100.
        assertEquals(100, Shadows.shadowOf(open).getResultCode());
        assertEquals(Arrays.asList(other.getPath() + "/delta.mdx", other.getPath() + "/Gamma.mdx"),
                Shadows.shadowOf(open).getResultIntent().getStringArrayListExtra("file"));
        c.pause().stop().destroy();

        // Second run: Gamma is ticked, but tapping delta returns delta alone, so a tap ignores the
        // ticks.
        c = openFiles();
        open = c.get();
        files = (ListView) open.findViewById(R.id.of_lv);
        rowOf(files, "Gamma.mdx").findViewById(R.id.checkBox1).performClick();
        // Using pos both as the adapter index and as the child index assumes the list is not
        // scrolled, so the two indexes match.
        int pos = names(files).indexOf("delta.mdx");
        files.performItemClick(files.getChildAt(pos), pos, pos);
        assertEquals(Arrays.asList(other.getPath() + "/delta.mdx"),
                Shadows.shadowOf(open).getResultIntent().getStringArrayListExtra("file"));
        c.pause().stop().destroy();

        c = openFiles();
        open = c.get();
        files = (ListView) open.findViewById(R.id.of_lv);
        // Third run: the back key climbs to the parent folder instead of finishing, so Other is
        // listed there as an entry.
        open.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(open.isFinishing());
        assertTrue(names(files).contains("Other"));
        c.pause().stop().destroy();
    }

    static List<String> names(ListView files) {
        List<String> n = new ArrayList<>();
        // Reads the adapter's FileEntry items rather than views, so entries outside the laid-out
        // rows count too.
        for (int i = 0; i < files.getCount(); i++) n.add(((FileEntry) files.getItemAtPosition(i)).name);
        return n;
    }

    /**
     * Tab 1 (DictGroupStore as the manager uses it): one group per dictionary folder, reordered by
     * drag, renamed, deleted, the same after the store is read again; a group loads only its
     * dictionaries.
     */
    @Test
    public void groupsReorderRenameDeletePersistAndLoad() throws Exception {
        dict(Apps.dictDir(), "alpha", "apple");
        // One dictionary lies directly in the dictionary folder and one in its subfolder More;
        // importing groups makes a group per folder, hence the names Dicts and More among the
        // three.
        dict(new File(Apps.dictDir(), "More"), "gamma", "grape");
        MainActivity main = Apps.startMain();
        ActivityController<DictManageActivity> c = openManager(main);
        DictManageActivity m = c.get();
        tapTab(m, "Groups");
        Shadows.shadowOf(m).clickMenuItem(R.id.menu_group_import);
        Apps.idle();
        ListView groups = tabList(1);
        List<String> names = MainApp.getDictEngine().getDictManager().configStore.getGroupNames();
        assertEquals(3, names.size());
        assertTrue(names.toString(), names.contains("Dicts") && names.contains("More"));

        // Dropping More onto the first group's row moves it to the top of configStore's names.
        drag(groups, row(groups, "More"), row(groups, names.get(0)));
        assertEquals("More", MainApp.getDictEngine().getDictManager().configStore.getGroupNames().get(0));
        row(groups, "More").findViewById(R.id.dict_name_textview).performLongClick();
        // Item 0 of a group's long-press menu opens the rename dialog used next.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Apps.idle();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("Extra");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.idle();
        row(groups, "Dicts").findViewById(R.id.dict_name_textview).performLongClick();
        // Item 1 of the same menu deletes the group, which is why Dicts is absent from the shown
        // texts below.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        Apps.idle();
        String shown = Apps.visibleTexts(groups);
        assertTrue(shown, shown.startsWith("Extra") && !shown.contains("Dicts"));
        // A fresh DictGroupStore loaded from storage must list the same names as the engine's
        // store, so rename, reorder and delete were written out and not only held in memory.
        DictGroupStore stored = new DictGroupStore(m);
        stored.load();
        assertEquals(MainApp.getDictEngine().getDictManager().configStore.getGroupNames(), stored.getGroupNames());

        // Tapping a group's name loads it: gamma moves to the front and every other entry is
        // disabled.
        row(groups, "Extra").findViewById(R.id.dict_name_textview).performClick();
        Apps.idle();
        List<Record> entries = MainApp.getDictEngine().getDictManager().getEntries();
        assertEquals("gamma", entries.get(0).fileName);
        for (Record r : entries) assertEquals(r.fileName, !r.fileName.equals("gamma"), r.disabled);
        // tab 0's "save" then writes the loaded group back
        row(tabList(0), "alpha").findViewById(R.id.dict_name_textview).performClick();
        Shadows.shadowOf(m).clickMenuItem(R.id.menu_dict_save);
        android.content.SharedPreferences config = m.getSharedPreferences("Config", 0);
        assertEquals("Extra", config.getString("Name0", null));
        // The count of 2 follows from gamma plus alpha, whose tap toggles it on just before
        // saving.
        assertEquals(2, config.getInt("Sum_0", 0));
        c.pause().stop().destroy();
    }

    /** Tab 0 row: the swatch picks the dictionary's colour (kept on leaving); the menu's info item shows its page. */
    @Test
    public void rowColourIsKeptAndInfoPageShows() throws Exception {
        File alpha = dict(Apps.dictDir(), "alpha", "apple");
        MainActivity main = Apps.startMain();
        ActivityController<DictManageActivity> c = openManager(main);
        ListView list = tabList(0);
        row(list, "alpha").findViewById(R.id.dict_color_button).performClick();
        Apps.idle();
        // SettingsTest.pickColour completes the colour dialog the swatch opened and returns the
        // chosen value; DictManager keeps it by entry position.
        int picked = SettingsTest.pickColour();
        int pos = order().indexOf("alpha");
        assertEquals(picked, MainApp.getDictEngine().getDictManager().getColor(pos));

        row(list, "alpha").findViewById(R.id.dict_name_textview).performLongClick();
        // Item 5 of a row's long-press menu shows the dictionary's info page in webView1; its
        // container must become visible.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 5);
        Apps.idle();
        android.webkit.WebView info = (android.webkit.WebView) c.get().findViewById(R.id.webView1);
        assertEquals(View.VISIBLE, ((View) info.getParent()).getVisibility());
        String page = Shadows.shadowOf(info).getLastLoadDataWithBaseURL().data;
        // The page must name the file's path, which is why the File returned by Apps.dict was
        // kept.
        assertTrue(page, page.contains(alpha.getPath()) && page.contains("tiny test"));
        c.get().findViewById(R.id.button_ok).performClick();

        DictManagerScreenTest.backToMain(c, main);
        // Leaving through back stores the colour in the BlueDict preferences under "color" plus
        // the entry's position.
        assertEquals(picked, main.getSharedPreferences("BlueDict", 0).getInt("color" + pos, 0));
    }
}
