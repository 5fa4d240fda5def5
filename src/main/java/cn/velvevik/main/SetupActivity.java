package cn.velvevik.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import cn.velvevik.bluedict.R;

/**
 * Settings screen: the preferences of res/xml/preferences, stored in the default shared preferences
 * under the keys the app reads them with. Leaving it opens the main screen with EXTRA_RESULT_ID 100,
 * on which the main screen re-reads and applies them.
 */
public class SetupActivity extends PreferenceActivity {

    /**
     * Settings read with getInt. Their EditTextPreferences do not persist (they would store a
     * String); the change listener stores the int instead.
     */
    private static final String[] INT_KEYS = {"MaxLen", "ResultSum", "ClipboardTextLen", "TakeWordSum"};
    private static final int[] INT_DEFAULTS = {2000000, 20, 20, 10};

    private Preference.OnPreferenceChangeListener intListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int value;
            try {
                value = Integer.parseInt(newValue.toString().trim());
            } catch (NumberFormatException e) {
                return false;
            }
            String key = preference.getKey();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SetupActivity.this).edit();
            editor.putInt(key, value);
            editor.commit();
            // MainApp reads these only when the app starts.
            if (key.equals("MaxLen"))
                MainApp.maxLen = value;
            else if (key.equals("ResultSum"))
                MainApp.resultSum = value;
            else if (key.equals("ClipboardTextLen"))
                MainApp.clipboardTextLen = value;
            else if (key.equals("TakeWordSum"))
                MainApp.takeWordSum = value;
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent.getIntExtra("LightTheme", 1) == 0)
            setTheme(android.R.style.Theme_Holo);
        MainApp.getInstance().applyLanguage(this, false);
        super.onCreate(savedInstanceState);
        if (intent.getBooleanExtra("FullScreen", false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int orientation = intent.getIntExtra("Orientation", 0);
        if (orientation == 1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (orientation == 2)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        addPreferencesFromResource(R.xml.preferences);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        for (int i = 0; i < INT_KEYS.length; i++) {
            EditTextPreference p = (EditTextPreference) findPreference(INT_KEYS[i]);
            p.setText(String.valueOf(sp.getInt(INT_KEYS[i], INT_DEFAULTS[i])));
            p.setOnPreferenceChangeListener(intListener);
        }
    }

    private void returnToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("EXTRA_RESULT_ID", 100);
        finish();
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        returnToMain();
    }
}
