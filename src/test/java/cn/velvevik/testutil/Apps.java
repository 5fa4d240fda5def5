package cn.velvevik.testutil;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import cn.velvevik.bluedict.R;
import cn.velvevik.main.DictPanel;
import cn.velvevik.main.MainActivity;
import cn.velvevik.main.MainApp;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starting the app as Android does, with dictionaries placed on its storage first. */
public final class Apps {
    private Apps() {
    }

    /** The folder the app scans for dictionaries: storage/BlueDict/Dicts. */
    public static File dictDir() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "BlueDict/Dicts");
        dir.mkdirs();
        return dir;
    }

    /** The sample dictionary (MdxWriter) as name.mdx with name.mdd beside it. */
    public static File installSample(String name) throws IOException {
        File mdx = MdxWriter.write(new File(dictDir(), name + ".mdx"), MdxWriter.sampleMdx(), false);
        MdxWriter.write(new File(dictDir(), name + ".mdd"), MdxWriter.sampleMdd(), true);
        return mdx;
    }

    /** A dictionary name.mdx in dir holding the given words, each entry "<b>word</b> entry of word in name". */
    public static File dict(File dir, String name, String... words) throws IOException {
        Map<String, byte[]> m = new LinkedHashMap<>();
        for (String w : words) m.put(w, ("<b>" + w + "</b> entry of " + w + " in " + name + "\r\n\0").getBytes(StandardCharsets.UTF_8));
        dir.mkdirs();
        return MdxWriter.write(new File(dir, name + ".mdx"), m, false);
    }

    /** Launches MainActivity from the manifest (storage mounted) and waits until the engine has loaded. */
    public static MainActivity startMain() {
        return launchMain().get();
    }

    /** As startMain, keeping the controller (new intents, configuration changes, leaving). */
    public static ActivityController<MainActivity> launchMain() {
        dictDir();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> MainApp.getDictEngine().isInited());
        idle();
        return c;
    }

    /**
     * Delivers an intent as Android does: to the activity it names, else to the one the manifest's
     * intent filters resolve it to; that activity is created, started and resumed.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Intent intent) {
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            assertNotNull("no activity resolves " + intent, ri);
            cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        try {
            return Robolectric.buildActivity((Class<T>) Class.forName(cn.getClassName()), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next activity start the app asked for (from any activity or service), launched. */
    public static <T extends Activity> ActivityController<T> launchNextStarted() {
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        return launch(next);
    }

    /** Counts the PCM bytes the app writes to audio tracks from now on (Robolectric drops the listener after the test). */
    public static AtomicInteger audioBytes() {
        AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.addAndGet(data.length));
        return written;
    }

    /** Runs the main looper (and what background threads post to it) until cond holds. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The pages the visible entry panels (main screen or floating window) have loaded, joined. */
    public static String entryShown(Activity a) {
        ViewGroup panels = (ViewGroup) a.findViewById(R.id.linearLayout_Content);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; panels != null && i < panels.getChildCount(); i++) {
            WebView wv = ((DictPanel) panels.getChildAt(i)).getWebView();
            if (panels.getChildAt(i).getVisibility() == View.VISIBLE && wv != null) {
                ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf(wv).getLastLoadDataWithBaseURL();
                if (page != null) sb.append(page.data);
            }
        }
        return sb.toString();
    }

    public static <A extends Activity> A waitForEntry(A a, String text) {
        waitFor(() -> entryShown(a).contains(text));
        return a;
    }

    /** The texts of the visible text views under root, in layout order. */
    public static String visibleTexts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString().trim();
    }

    public static String visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The first visible text view under root showing exactly text (what a user would tap), or null. */
    public static TextView viewWithText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView v = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append(" | ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
