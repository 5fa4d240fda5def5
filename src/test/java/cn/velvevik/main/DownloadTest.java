/*
 * Exercises manager tab 3, BookDownActivity, the dictionary download and the update check against
 * a local HTTP server, DownloadStandIn, which serves a folder on port 80. start launches that
 * server and the main screen with the start-up update check turned off. openDownloadTab and
 * openBook walk from the drawer to the manager, its Download tab and then a book's details. Every
 * controller opened is recorded in opened; tearDown destroys them and stops the server. Assertions
 * read views, toasts, files in the dictionary folder and the server's request log.
 */
package cn.velvevik.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import cn.velvevik.bluedict.R;
import cn.velvevik.testutil.AppRunner;
import cn.velvevik.testutil.Apps;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import server.DownloadStandIn;

/** Manager tab 3, book details, DownloadService and the update check against stubs/server. */
@RunWith(AppRunner.class)
public class DownloadTest {
    /**
     * Relative paths, resolved against the working directory; MDX is the served dictionary that
     * downloads are compared with byte for byte.
     */
    private static final File WWW = new File("stubs/server/www");
    private static final File MDX = new File(WWW, "download.example/bluedict/en/standin.mdx");
    private DownloadStandIn server;
    /**
     * Collected so tearDown destroys the activities even after a failed assertion.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) c.destroy();
        // server stays null when a test fails before start.
        if (server != null) server.stop();
    }

    /** Storage mounted, the stand-in serving root on port 80, no start-up update check. */
    private MainActivity start(File root, int slowMs) throws IOException {
        // Called first for the storage set-up it does, before the server and the main screen
        // start.
        Apps.dictDir();
        // slowMs is 40 only in the resume test, where the transfer must be slow enough to stop
        // part way.
        server = new DownloadStandIn(80, root, slowMs);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("AutoUpdate", false).commit();
        return Apps.startMain();
    }

    private <T extends Activity> T next() {
        // Builds the activity the last click started and records its controller for tearDown.
        ActivityController<T> c = Apps.launchNextStarted();
        opened.add(c);
        return c.get();
    }

    /** Drawer item 4 opens the manager, then the tab "Download". */
    private DictManageActivity openDownloadTab(MainActivity main) {
        ActivityController<DictManageActivity> c = DictManagerScreenTest.openManager(main);
        opened.add(c);
        DictManagerScreenTest.tapTab(c.get(), "Download");
        return c.get();
    }

    /** The row showing text in the download tab. */
    private static View row(String text) {
        View root = DownloadFragment.getInstance(3).getView();
        // The list is filled from the server in the background, so the test waits for the text
        // first; the row is that text view's parent.
        Apps.waitFor(() -> Apps.viewWithText(root, text) != null);
        return (View) Apps.viewWithText(root, text).getParent();
    }

    private BookDownActivity openBook(String name) {
        row(name).performClick();
        BookDownActivity book = next();
        // The name field stays empty until the book's details have arrived.
        Apps.waitFor(() -> text(book, R.id.textview_name).length() > 0);
        return book;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static File dictFile(String name) {
        return new File(MainApp.getDictEngine().getDictManager().getDictDir(), name);
    }

    /** About in the drawer, then its "check for update" button. */
    private static void checkForUpdate(MainActivity main) {
        main.findViewById(R.id.menu_about).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Apps.idle();
    }

    /** The stand-in's log lines naming part (other runs on this machine may call it too). */
    private List<String> requests(String part) {
        List<String> out = new ArrayList<>();
        // Holds the log's lock while copying, since the server's threads may append to it.
        synchronized (server.log) {
            for (String line : server.log) if (line.contains(part)) out.add(line);
        }
        return out;
    }

    private static String last(List<String> lines) {
        // The last matching line tells how the final fetch of a file was made.
        return lines.get(lines.size() - 1);
    }

    @Test
    public void downloadTabListsServedBooksAndTheDownloadedDictionaryIsSearched() throws Exception {
        MainActivity main = start(WWW, 0);
        DictManageActivity manager = openDownloadTab(main);
        BookDownActivity book = openBook("Stand-in English");
        // The tab lists each group title followed by its books.
        assertEquals("English dictionaries | Stand-in English | Sounds and pictures | Stand-in pictures |",
                Apps.visibleTexts(DownloadFragment.getInstance(3).getView()));
        assertEquals("Stand-in English", text(book, R.id.textview_name));
        assertEquals("0.74K", text(book, R.id.textview_size).trim());
        assertEquals("Four English words.\nServed by the local stand-in.", text(book, R.id.textview_description));
        Button button = (Button) book.findViewById(R.id.button_down);
        assertEquals("Download", button.getText().toString());

        button.performClick();
        // The button hides once the download completes.
        Apps.waitFor(() -> button.getVisibility() == View.GONE);
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(MDX.toPath()), Files.readAllBytes(dictFile("standin.mdx").toPath()));
        // The file is written as a .tmp and renamed when complete, so no .tmp may remain.
        assertFalse(dictFile("standin.mdx.tmp").exists());
        // The row's icon switches to the downloaded mark.
        assertEquals(R.drawable.download_over, mark("Stand-in English"));

        // back to the main screen, which now finds the downloaded dictionary's words
        book.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back from the book, then from the manager; the intent the manager starts is delivered to
        // the existing main screen.
        manager.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowInstrumentation.getInstrumentation().callActivityOnNewIntent(main, shadowOf(manager).getNextStartedActivity());
        Apps.idle();
        EditText input = (EditText) main.findViewById(R.id.edit_search);
        input.setText("lantern");
        // Enter runs the search, and the entry must come from the downloaded dictionary.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Apps.waitForEntry(main, "<b>lantern</b> a lamp in a case with windows");
    }

    @Test
    public void interruptedDownloadResumesFromWhereItStopped() throws Exception {
        MainActivity main = start(WWW, 40);
        openDownloadTab(main);
        BookDownActivity book = openBook("Stand-in English");
        Button button = (Button) book.findViewById(R.id.button_down);
        ProgressBar bar = (ProgressBar) book.findViewById(R.id.progressBar1);
        button.performClick();
        // Waits for some progress, then the same button stops the transfer.
        Apps.waitFor(() -> bar.getProgress() > 0);
        button.performClick(); // Stop
        Apps.waitFor(() -> "Download".equals(button.getText().toString()));
        long part = dictFile("standin.mdx.tmp").length();
        // The partial .tmp must be non-empty and shorter than the full file, while the final file
        // does not exist yet.
        assertTrue(part + " of " + MDX.length(), part > 0 && part < MDX.length());
        assertFalse(dictFile("standin.mdx").exists());

        button.performClick();
        Apps.waitFor(() -> button.getVisibility() == View.GONE);
        assertArrayEquals(Files.readAllBytes(MDX.toPath()), Files.readAllBytes(dictFile("standin.mdx").toPath()));
        // The resumed fetch asks for a byte range starting at the partial length and gets 206
        // Partial Content.
        assertEquals("download.example/bluedict/en/standin.mdx bytes=" + part + "-" + MDX.length() + " 206",
                last(requests("standin.mdx")));
    }

    @Test
    public void updateCheckFromAboutReportsTheNewerVersionAndDownloadsIt() throws Exception {
        MainActivity main = start(WWW, 0);
        // About's negative button is the "check for update" button.
        checkForUpdate(main);
        // The title and message come from the served update files.
        Apps.waitFor(() -> "Update available".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 784 is out.\r\nServed by the local stand-in.\r\n", shadowOf(update).getMessage().toString());

        // Accepting downloads the package into the app folder and starts an ACTION_VIEW install
        // intent on that file.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Apps.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(MainApp.getDictEngine().getDictManager().getAppDir(), "BlueDict.apk");
        assertEquals(apk.getPath(), install.getData().getPath());
        assertArrayEquals(Files.readAllBytes(new File(WWW, "updates.example/files/BlueDict.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    /** Stand-in stopped after the details came: the download fails back to "Download", the check finds nothing; then no network. */
    @Test
    public void withTheStandInStoppedTheAppReportsWhatItGot() throws Exception {
        MainActivity main = start(WWW, 0);
        openDownloadTab(main);
        BookDownActivity book = openBook("Stand-in English");
        // The server stops after the details have been shown, so only the download itself fails.
        server.stop();
        Button button = (Button) book.findViewById(R.id.button_down);
        button.performClick();
        // The button reads "Stop" at once and falls back to "Download" when the fetch fails.
        assertEquals("Stop", button.getText().toString());
        Apps.waitFor(() -> "Download".equals(button.getText().toString()));
        assertFalse(dictFile("standin.mdx").exists());
        assertEquals(View.VISIBLE, button.getVisibility());

        checkForUpdate(main);
        // With no server, the update check reports the latest version rather than an error.
        Apps.waitFor(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast()));

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app report no connection both when opening a book and
        // when checking for updates.
        shadowOf(cm).setActiveNetworkInfo(null);
        row("Stand-in English").performClick();
        next();
        assertEquals("Network unavailable. Please check your connection.", ShadowToast.getTextOfLatestToast());
        checkForUpdate(main);
        assertTrue(ShadowToast.showedToast("No network connection, cannot update"));
    }

    /**
     * What the app reads from the server: the en_ lists stand in for a missing locale list, but the
     * locale's own lists win at the next opening; groups of type 0 with a name only; books need name
     * and path, take name+".mdx" for a missing file, type 2 never counts as downloaded. A complete
     * .tmp is only renamed (no Range request). Version 783 is not newer than 783.
     */
    @Test
    public void servedListsFilesAndVersionFollowTheAppsRules() throws Exception {
        File root = tmp.newFolder("www");
        // Copies the served tree into a temporary folder so the test can add list files without
        // touching WWW; directories are made only for files.
        for (Path p : (Iterable<Path>) Files.walk(WWW.toPath())::iterator) {
            Path to = root.toPath().resolve(WWW.toPath().relativize(p).toString());
            if (!Files.isDirectory(p)) Files.createDirectories(to.getParent());
            if (!Files.isDirectory(p)) Files.copy(p, to);
        }
        // Kept.mdx already exists, so its book shows as downloaded. A complete standin.mdx.tmp
        // exercises the rename-only path.
        Files.copy(MDX.toPath(), new File(Apps.dictDir(), "Kept.mdx").toPath());
        Files.copy(MDX.toPath(), new File(Apps.dictDir(), "standin.mdx.tmp").toPath());
        MainActivity main = start(root, 0);
        openDownloadTab(main);
        // The first opening runs while the locale has no lists of its own. Waiting for a row and
        // closing the manager lets the next opening read the lists again.
        row("Stand-in pictures");
        opened.remove(opened.size() - 1).destroy();

        File dict = new File(root, "downloads.vendor.example/dict");
        // Only group 1 should be shown: group 6 has type 1 and group 7 has no name.
        Files.writeString(new File(dict, "enUS_group.xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<groups>\n"
                + "\t<group_info>\n\t\t<id>1</id>\n\t\t<type>0</type>\n\t\t<name>Local group</name>\n\t</group_info>\n"
                + "\t<group_info><id>6</id><type>1</type><name>Other type</name></group_info>\n"
                + "\t<group_info><id>7</id><type>0</type></group_info>\n</groups>\n");
        // 103 has no path and is dropped. Kept has no file, so name plus ".mdx" gives Kept.mdx,
        // which exists. Zip has type 2 and never counts as downloaded, although its file exists.
        Files.writeString(new File(dict, "enUS_list.xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<books>\n\t<group>1</group>\n"
                + "\t<book_info>\n\t\t<id>101</id>\n\t\t<type>0</type>\n\t\t<name>Stand-in English</name>\n\t\t<path>en</path>\n\t\t<file>standin.mdx</file>\n\t</book_info>\n"
                + "\t<book_info><id>102</id><type>0</type><name>Kept</name><path>en</path></book_info>\n"
                + "\t<book_info><id>103</id><type>0</type><name>No path</name></book_info>\n"
                + "\t<book_info><id>104</id><type>2</type><name>Zip</name><path>zip</path><file>Kept.mdx</file></book_info>\n</books>\n");
        // Clears the log so only the second opening's requests are counted.
        server.log.clear();
        openDownloadTab(main);
        row("Zip");
        assertEquals("Local group | Stand-in English | Kept | Zip |", Apps.visibleTexts(DownloadFragment.getInstance(3).getView()));
        // Only the locale's own lists are fetched, each answered 200.
        assertEquals("[downloads.vendor.example/dict/enUS_group.xml - 200, downloads.vendor.example/dict/enUS_list.xml - 200]",
                requests("/dict/").toString());
        assertEquals(R.drawable.download_over, mark("Kept"));
        assertEquals(R.drawable.download_book, mark("Zip"));

        BookDownActivity book = openBook("Stand-in English");
        book.findViewById(R.id.button_down).performClick();
        Apps.waitFor(() -> dictFile("standin.mdx").exists());
        assertArrayEquals(Files.readAllBytes(MDX.toPath()), Files.readAllBytes(dictFile("standin.mdx").toPath()));
        // The last request for the file carries no byte range and gets 200.
        assertEquals("download.example/bluedict/en/standin.mdx - 200", last(requests("standin.mdx")));

        // 783 is not newer than the app's 783, so the check reports the latest version.
        Files.writeString(new File(root, "updates.example/files/dict_ver.txt").toPath(), "783\n");
        checkForUpdate(main);
        Apps.waitFor(() -> "You have the latest version".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The parser hands text around an entity (&amp;) over in pieces: lists and details keep the whole text. */
    @Test
    public void namesWithAnAmpersandShowWhole() throws Exception {
        File root = tmp.newFolder("www"), dict = new File(root, "downloads.vendor.example/dict");
        File books = new File(root, "download.example/bluedict/amp");
        assertTrue(dict.mkdirs() && books.mkdirs());
        // Names and the description contain &amp;, which the parser delivers in pieces around the
        // entity.
        Files.writeString(new File(dict, "en_group.xml").toPath(),
                "<groups><group_info><id>1</id><type>0</type><name>Words &amp; sounds</name></group_info></groups>");
        Files.writeString(new File(dict, "en_list.xml").toPath(), "<books><book_info><group>1</group><id>105</id>"
                + "<type>0</type><name>Salt &amp; pepper</name><path>amp</path></book_info></books>");
        Files.writeString(new File(books, "105.xml").toPath(), "<book><name>Salt &amp; pepper</name><size>755</size>"
                + "<type>0</type><description>Pots &amp; pans</description></book>");
        openDownloadTab(start(root, 0));
        BookDownActivity book = openBook("Salt & pepper");
        // Each name must show whole, with a single "&".
        assertEquals("Words & sounds | Salt & pepper |", Apps.visibleTexts(DownloadFragment.getInstance(3).getView()));
        assertEquals("Salt & pepper", text(book, R.id.textview_name));
        assertEquals("Pots & pans", text(book, R.id.textview_description));
    }

    /**
     * Returns the resource id the row icon's drawable was made from: download_over for a book on
     * storage, download_book otherwise.
     */
    private static int mark(String book) {
        return shadowOf(((ImageView) row(book).findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
    }
}
