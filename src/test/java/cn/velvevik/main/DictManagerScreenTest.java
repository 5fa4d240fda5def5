/*
 * Drives the dictionary manager the way a user reaches it from the main screen, with real
 * dictionary files on storage. Its static helpers are shared with DictManageRulesTest and
 * DownloadTest. mainRow types a word and reads that word's row; openManager and backToMain move
 * between the screens the way the drawer item and the back key do. tabList, row, rowMenu, tapTab,
 * drag and shownList act on the tab lists, and clickEntry picks in OpenFileActivity. Each test
 * changes something in the manager, returns with backToMain, and checks the change in the main
 * screen's search results.
 */
package cn.velvevik.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.FileEntry;
import cn.velvevik.lib.HistoryRecord;
import cn.velvevik.testutil.AppRunner;
import cn.velvevik.testutil.Apps;
import cn.velvevik.testutil.MdxWriter;
import java.io.File;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StorageVolumeBuilder;

/** The dictionary manager as the main screen opens it, with real dictionaries on storage. */
@RunWith(AppRunner.class)
public class DictManagerScreenTest {

    /** Types word on the main screen; the texts of its row in the word list ("" when absent). */
    static String mainRow(MainActivity main, String word) {
        EditText in = (EditText) main.findViewById(R.id.edit_search);
        // Clearing first makes typing the word a fresh text change even when the same word was
        // searched last.
        in.setText("");
        in.setText(word);
        // Blocks until the engine's search has finished, then idles so the word list is refilled
        // before it is read.
        MainApp.getDictEngine().waitSearch();
        Apps.idle();
        ListView list = (ListView) main.findViewById(R.id.listView2);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // The row is built through the adapter with no recycled view, so the result does not
            // depend on which rows are laid out.
            if (item instanceof HistoryRecord && word.equals(((HistoryRecord) item).keyword))
                return Apps.visibleTexts(list.getAdapter().getView(i, null, list));
        }
        return "";
    }

    /** The main screen's drawer item "Dictionaries". */
    static ActivityController<DictManageActivity> openManager(MainActivity main) {
        // Clicks the drawer item, then advances the main looper's clock by 200 ms so the click is
        // handled and an activity start is recorded.
        main.findViewById(R.id.menu4).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(DictManageActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start, so the manager is built from the recorded intent and
        // set up here.
        ActivityController<DictManageActivity> c = Robolectric.buildActivity(DictManageActivity.class, intent).setup();
        Apps.idle();
        return c;
    }

    /** Back key in the manager: it finishes, and the main screen gets the intent it started. */
    static void backToMain(ActivityController<DictManageActivity> c, MainActivity main) {
        DictManageActivity m = c.get();
        m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back must finish the manager; the intent it starts is read before the controller is
        // destroyed.
        assertTrue(m.isFinishing());
        Intent back = Shadows.shadowOf(m).getNextStartedActivity();
        c.pause().stop().destroy();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The main screen is not recreated: the intent is delivered to the existing instance as a
        // new intent, then idled so it reloads.
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, back);
        Apps.idle();
    }

    static ListView tabList(int tab) {
        // Reaches each tab's fragment through its static accessor with the tab index; after a
        // recreate the tests use shownList instead.
        android.support.v4.app.Fragment f = tab == 0 ? DictManageFragment.getInstance(0)
                : tab == 1 ? DictGroupFragment.newInstance(1) : DictAudioFragment.getInstance(2);
        return (ListView) f.getView().findViewById(R.id.drag_list);
    }

    /** The row of tab 0 (or 1) whose name view shows name. */
    static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            TextView t = (TextView) r.findViewById(R.id.dict_name_textview);
            // Rows without a name view give null and are skipped; contentEquals compares the
            // CharSequence without converting it.
            if (t != null && name.contentEquals(t.getText())) return r;
        }
        throw new AssertionError("no row " + name + " in " + Apps.visibleTexts(list));
    }

    static void tapTab(DictManageActivity m, String title) {
        // Finds the tab title among the views under R.id.tabs and idles so the pager has switched
        // before the caller continues.
        Apps.viewWithText(m.findViewById(R.id.tabs), title).performClick();
        Apps.idle();
    }

    /** Picks item which of the long-press menu of the row named name. */
    static void rowMenu(ListView list, String name, int which) {
        row(list, name).findViewById(R.id.dict_name_textview).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // which is the item's index in the long-press dialog; the tests use 0 to rename, 2 to
        // delete and 5 for the info page.
        menu.getListView().performItemClick(null, which, which);
        Apps.idle();
    }

    /** Drags row from by its handle to the middle of row to, in small steps as a finger moves. */
    static void drag(ListView list, View from, View to) {
        View handle = from.findViewById(R.id.dict_up_button);
        // Presses at the centre of the handle, since the drag starts from it.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = from.getTop() + from.getHeight() / 2f, end = to.getTop() + to.getHeight() / 2f;
        // step is a quarter row height, signed toward the target. For an 80 px row at top 0
        // dropped on a row at top 160: y starts at 40, end is 200, step is 20. Moves go to 60, 80
        // … 180, then stop because 20 is not more than the step.
        float step = Math.signum(end - y) * from.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // When from and to are the same row, step is 0, so the loop is skipped and only the press,
        // one move and the release happen at that point.
        while (step != 0 && Math.abs(end - y) > Math.abs(step)) {
            y += step;
            // Each move advances the event time by 20 ms and idles 20 ms, so the list sees a
            // finger moving over time rather than a jump.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, MotionEvent.ACTION_MOVE, x, y, 0));
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        // A last move lands exactly on the target centre before the release, whatever remainder
        // the steps left.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, end, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, end, 0));
        Apps.idle();
    }

    /** Opens with four tabs; a file picked in OpenFileActivity is added and searched. */
    @Test
    public void managerOpensWithFourTabsAndAddsPickedFile() throws Exception {
        Apps.dict(Apps.dictDir(), "alpha", "apple", "common");
        Apps.dict(Apps.dictDir(), "beta", "berry", "common");
        File other = new File(Apps.dictDir().getParentFile().getParentFile(), "Other");
        Apps.dict(other, "gamma", "common", "grape");
        MainActivity main = Apps.startMain();
        // The row ends with the number of dictionaries holding the word, two here before gamma is
        // added.
        assertTrue(mainRow(main, "common").contains("| 02"));

        ActivityController<DictManageActivity> c = openManager(main);
        DictManageActivity m = c.get();
        String shown = Apps.visibleTexts(m);
        assertTrue(shown, shown.contains("Dictionaries | Groups | Audio | Download"));
        assertTrue(shown, shown.contains("alpha") && shown.contains("beta"));

        Shadows.shadowOf(m).clickMenuItem(R.id.menu_dict_add);
        // The add item starts OpenFileActivity for a result; the test builds that activity itself
        // from the recorded intent.
        Intent pick = Shadows.shadowOf(m).getNextStartedActivityForResult().intent;
        ActivityController<OpenFileActivity> oc = Robolectric.buildActivity(OpenFileActivity.class, pick).setup();
        OpenFileActivity open = oc.get();
        ListView files = (ListView) open.findViewById(R.id.of_lv);
        clickEntry(files, "Other");
        clickEntry(files, "gamma.mdx");
        // Tapping a file finishes the picker at once.
        assertTrue(open.isFinishing());
        // Its result is handed back to the manager by hand, since Robolectric does not route it.
        Shadows.shadowOf(m).receiveResult(pick, Shadows.shadowOf(open).getResultCode(), Shadows.shadowOf(open).getResultIntent());
        oc.pause().stop().destroy();
        Apps.idle();
        assertTrue(Apps.visibleTexts(tabList(0)).contains("gamma"));

        backToMain(c, main);
        // With gamma added, common is found in three dictionaries, and grape now comes from gamma.
        assertTrue(mainRow(main, "common").contains("| 03"));
        assertTrue(mainRow(main, "grape").contains("gamma"));
    }

    static void clickEntry(ListView files, String name) {
        for (int i = 0; i < files.getCount(); i++) {
            if (name.equals(((FileEntry) files.getItemAtPosition(i)).name)) {
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
                Apps.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }

    /** Reorder, rename, disable and delete in tab 0, each seen in the main screen's search. */
    @Test
    public void reorderRenameDisableDeleteChangeMainSearch() throws Exception {
        File alpha = Apps.dict(Apps.dictDir(), "alpha", "apple", "common");
        File beta = Apps.dict(Apps.dictDir(), "beta", "berry", "common");
        MainActivity main = Apps.startMain();
        // The first dictionary in the main row depends on the manager's starting order, so it is
        // read from the search instead of assumed.
        String first = mainRow(main, "common").contains("alpha") ? "alpha" : "beta";
        String second = first.equals("alpha") ? "beta" : "alpha";

        ActivityController<DictManageActivity> c = openManager(main);
        ListView list = tabList(0);
        // Dropping the second dictionary onto the first puts it on top, which the main row then
        // shows first.
        drag(list, row(list, second), row(list, first));
        backToMain(c, main);
        assertTrue(mainRow(main, "common").contains(second + " | 02"));

        c = openManager(main);
        list = tabList(0);
        rowMenu(list, second, 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("Renamed");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.idle();
        // Tapping a name toggles that dictionary off. Its own word then finds nothing and common
        // counts one.
        row(list, first).findViewById(R.id.dict_name_textview).performClick();
        backToMain(c, main);
        assertTrue(mainRow(main, "common").contains("Renamed | 01"));
        assertEquals("", mainRow(main, first.equals("alpha") ? "apple" : "berry"));

        c = openManager(main);
        list = tabList(0);
        rowMenu(list, "Renamed", 2);
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking delete_dict asks for the file to be removed as well, which the exists check
        // below confirms.
        delete.findViewById(R.id.delete_dict).performClick();
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.idle();
        assertTrue(Apps.visibleTexts(list), !Apps.visibleTexts(list).contains("Renamed"));
        assertTrue(!(second.equals("alpha") ? alpha : beta).exists());
        backToMain(c, main);
        // The renamed dictionary is gone and the other one is still disabled, so common is found
        // nowhere.
        assertEquals("", mainRow(main, "common"));
    }

    /** A profile saved in tab 0 is listed in tab 1; tapping it there loads it back into tab 0. The screen is made
     *  again first (the phone turned), so the manager must reach the tabs shown, also for a picked file. */
    @Test
    public void profileSavedInTab0ListedInTab1AndLoadsBack() throws Exception {
        Apps.dict(Apps.dictDir(), "alpha", "apple", "common");
        Apps.dict(Apps.dictDir(), "beta", "berry", "common");
        File gamma = Apps.dict(new File(Apps.dictDir().getParentFile(), "Other"), "gamma", "grape");
        MainActivity main = Apps.startMain();
        // The manager is recreated before use, so its fragments are new instances; that is why the
        // lists come from shownList.
        ActivityController<DictManageActivity> c = openManager(main).recreate();
        Apps.idle();
        DictManageActivity m = c.get();
        ListView list = shownList(m, DictManageFragment.class);
        // Tapping alpha disables it before the profile is saved, so "Only beta" holds alpha as
        // off.
        row(list, "alpha").findViewById(R.id.dict_name_textview).performClick();
        Shadows.shadowOf(m).clickMenuItem(R.id.menu_dict_saveasprofile);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.editText1)).setText("Only beta");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.idle();
        // Tapping alpha again turns it back on, so the later profile load has a visible effect.
        row(list, "alpha").findViewById(R.id.dict_name_textview).performClick();
        // OK in "save to profile" with no row picked overwrites no profile
        Shadows.shadowOf(m).clickMenuItem(R.id.menu_dict_saveprofile);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.idle();

        tapTab(m, "Groups");
        row(shownList(m, DictGroupFragment.class), "Only beta").findViewById(R.id.dict_name_textview).performClick();
        Apps.idle();
        // Tapping a profile in tab 1 switches the pager back to tab 0.
        assertEquals(0, ((android.support.v4.view.ViewPager) m.findViewById(R.id.pager)).getCurrentItem());
        // Loading the profile disables alpha again.
        assertTrue(MainApp.getDictEngine().getDictManager().getEntries().get(DictManageRulesTest.order().indexOf("alpha")).disabled);

        Shadows.shadowOf(m).clickMenuItem(R.id.menu_dict_add);
        Intent pick = Shadows.shadowOf(m).getNextStartedActivityForResult().intent;
        java.util.ArrayList<String> files = new java.util.ArrayList<>(java.util.Arrays.asList(gamma.getPath()));
        // The result is built directly with code 100 and a "file" list, the same form
        // OpenFileActivity returns. This checks that the recreated manager adds the file to the
        // list it shows.
        Shadows.shadowOf(m).receiveResult(pick, 100, new Intent().putStringArrayListExtra("file", files));
        Apps.idle();
        assertTrue(Apps.visibleTexts(list).contains("gamma"));
        backToMain(c, main);
        // Beta is the only enabled dictionary holding common, since gamma lacks it and alpha is
        // off.
        assertTrue(mainRow(main, "common").contains("beta | 01"));
    }

    /** The list of the tab the manager shows now (its fragments are made again when the screen is). */
    static ListView shownList(DictManageActivity m, Class<?> tab) {
        for (android.support.v4.app.Fragment f : m.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f) && f.getView() != null) return (ListView) f.getView().findViewById(R.id.drag_list);
        throw new AssertionError("no " + tab);
    }

    /** Tab 2 lists the audio library placed in BlueDict/AudioLib. */
    @Test
    public void audioTabListsAudioLibraryOnStorage() throws Exception {
        Apps.dict(Apps.dictDir(), "alpha", "apple", "common");
        // The audio library sits in AudioLib beside the dictionary folder.
        File audio = new File(Apps.dictDir().getParentFile(), "AudioLib/voices.mdd");
        audio.getParentFile().mkdirs();
        MdxWriter.write(audio, MdxWriter.sampleMdd(), true);
        MainActivity main = Apps.startMain();
        ActivityController<DictManageActivity> c = openManager(main);
        tapTab(c.get(), "Audio");
        ListView list = tabList(2);
        String shown = Apps.visibleTexts(list);
        assertTrue(shown, shown.contains("voices"));
        // renamed through the ticked row and the menu: the name changes, the file it opens stays
        list.getChildAt(0).findViewById(R.id.checkbox).performClick();
        Shadows.shadowOf(c.get()).clickMenuItem(R.id.menu_rename);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.editText1)).setText("Voices UK");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Apps.idle();
        // The row shows the new name followed by the unchanged file path.
        assertTrue(Apps.visibleTexts(list).startsWith("Voices UK | " + audio.getPath()));
        backToMain(c, main);
        android.content.SharedPreferences sp = main.getSharedPreferences("BlueDict", 0);
        // Leaving the manager stores the name and path under index 0 in the BlueDict preferences.
        assertEquals("Voices UK", sp.getString("audioName0", null));
        assertEquals(audio.getPath(), sp.getString("audioPathName0", null));
    }

    /** Tab 0's "scan storage" finds a dictionary anywhere on the storage volume; the main screen then searches it. */
    @Test
    public void scanStorageAddsFoundDictionary() throws Exception {
        Apps.dict(Apps.dictDir(), "alpha", "apple");
        File storage = Apps.dictDir().getParentFile().getParentFile();
        Apps.dict(new File(storage, "Books/Old"), "gamma", "grape");
        android.os.storage.StorageManager sm = (android.os.storage.StorageManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.STORAGE_SERVICE);
        // Registers the storage root as a mounted primary volume so the scan has a volume to walk;
        // gamma lies in Books/Old, outside the dictionary folder.
        Shadows.shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", storage, "Storage",
                android.os.Process.myUserHandle(), "mounted").build());
        MainActivity main = Apps.startMain();
        ActivityController<DictManageActivity> c = openManager(main);
        Shadows.shadowOf(c.get()).clickMenuItem(R.id.menu_dict_search);
        // The scan runs in the background, so the test polls until gamma appears in tab 0.
        Apps.waitFor(() -> Apps.visibleTexts(tabList(0)).contains("gamma"));
        backToMain(c, main);
        assertTrue(mainRow(main, "grape").contains("gamma"));
    }
}
