/*
 * Receives text from the system text-processing action and forwards it for lookup. When the dict
 * engine reports the main screen visible, MainActivity gets the text as HEADWORD with result id
 * 110; otherwise FloatActivity gets it as EXTRA_QUERY. The activity shows no content of its own
 * and finishes in every case.
 */
package cn.velvevik.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class DictXActivity extends Activity {
    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_PROCESS_TEXT.equals(intent.getAction())) {
            CharSequence text=intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (!TextUtils.isEmpty(text)){
                if (MainApp.getDictEngine().isMainVisible()){
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    ComponentName cn = new ComponentName("cn.velvevik.bluedict","cn.velvevik.main.MainActivity");
                    i.putExtra("EXTRA_RESULT_ID",110);
                    i.putExtra("HEADWORD",text.toString());
                    i.setComponent(cn);
                    startActivity(i);
                    finish();
                } else {
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    ComponentName cn = new ComponentName("cn.velvevik.bluedict","cn.velvevik.main.FloatActivity");
                    i.putExtra("EXTRA_QUERY",text.toString());
                    i.setComponent(cn);
                    startActivity(i);
                    finish();
                }
            }
        }
        // Reached on every path, so other actions, missing text and empty text close the activity
        // without starting anything.
        finish();
    }
}
