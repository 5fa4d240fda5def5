/*
 * Unbound Android service that reads two preference switches when created. With clipboard
 * monitoring on, it registers itself as the clipboard listener and opens FloatActivity with any
 * short copied text. With the popup switch on, it asks MainApp to add the float view and removes
 * it on destroy. Settings are read only in onCreate, so changes apply only when the service is
 * created again.
 */
package cn.velvevik.lib;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import cn.velvevik.main.FloatActivity;
import cn.velvevik.main.MainApp;

public class Dicts3 extends Service implements ClipboardManager.OnPrimaryClipChangedListener {
    private boolean popupEnabled;
    private boolean monitorEnabled;
    private ClipboardManager clipboard = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        loadSettings();

        // clipboard monitoring
        if (monitorEnabled) {
            // Registering only while no manager is held keeps the listener from being added twice.
            if (clipboard == null) {
                clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.addPrimaryClipChangedListener(this);
            }
        }
        // popup
        if (popupEnabled) {
            MainApp.getInstance().addFloatView();
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Uses the flags read at creation, so teardown mirrors exactly what onCreate set up.
        if (monitorEnabled && clipboard != null) {
            clipboard.removePrimaryClipChangedListener(this);
        }
        if (popupEnabled) {
            MainApp.getInstance().removeFloatView();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service, it is restarted with the last intent delivered again.
        return START_REDELIVER_INTENT;
    }

    // reload settings
    private void loadSettings() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        popupEnabled = sharedPreferences.getBoolean("PopupWindow", false);
        monitorEnabled = sharedPreferences.getBoolean("ClipboardMonitoring", false);
    }

    private void showFloat(String word)
    {
        Intent dialog = new Intent(getApplicationContext(), FloatActivity.class);
        // A new-task flag is required to start an activity from a service context.
        dialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // start activity
        dialog.putExtra("EXTRA_QUERY", word);
        startActivity(dialog);
    }

    @Override
    public void onPrimaryClipChanged() {
        try {
            if (clipboard.hasPrimaryClip()) {
                // get clipboard text
                String act = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                // Only text of 1 to clipboardTextLen - 1 characters opens the popup.
                if (act.length() > 0 && act.length() < MainApp.clipboardTextLen) { // limit set
                    showFloat(act);
                }
            }
        }
        catch (Exception e) {
        }
    }
}
