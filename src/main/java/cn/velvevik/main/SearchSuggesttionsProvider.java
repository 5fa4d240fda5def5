/*
 * Answers search-suggestion queries using the shared MainApp.dictEngine. It waits for the app
 * instance and the engine to exist, starts initialization if the engine is not ready, then
 * searches the last path segment of the URI. Matches are put into a MatrixCursor with an id
 * column, two text columns and an intent-data column. It returns null when no engine appears or
 * when nothing matches.
 */
package cn.velvevik.main;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

public class SearchSuggesttionsProvider extends SearchRecentSuggestionsProvider {

    /**
     * These are the columns of every returned cursor; the rows are added by the engine's
     * fillCursor.
     */
    private static String[] suggestionColumns = new String[] {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
    };

    private SearchController suggester = null;

    private boolean searchOne;
    private int langTrans;
    private int lineHeight;

    /**
     * Preferences are re-read on every query, so a changed setting applies from the next query on.
     * "LangTrans" and "LineHeight" are stored as strings; a non-numeric value makes
     * Integer.valueOf throw out of query.
     */
    private void loadPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        searchOne = sp.getBoolean("SearchOne", false);
        langTrans = Integer.valueOf(sp.getString("LangTrans", "0"));
        lineHeight = Integer.valueOf(sp.getString("LineHeight", "0"));
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int limit = 30;

        // Polls every 100 ms, up to 50 times (about 5 s), for the app instance, then waits up to
        // another 5 s for the engine. The calling thread is blocked the whole time, and an
        // interrupt only prints a trace before the wait continues.
        for (int i = 0; i < 50; ++i) {
            if (MainApp.getInstance() != null)
                break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < 50; ++i) {
            if (MainApp.dictEngine != null)
                break;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        suggester = MainApp.dictEngine;
        if(suggester == null)
            return null;

        loadPreferences();

        // Starts initialization and then polls up to 600 × 100 ms, about 60 s. If the engine is
        // still not ready after that, the search runs anyway.
        if (!suggester.isInited()) {
            MainApp.getInstance().initialize(getContext());
            for (int i = 0; i < 600; ++i) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(suggester.isInited()) {
                    break;
                }
            }
        }
        try {
            // A missing "limit" parameter hands null to Integer.valueOf, which throws
            // NumberFormatException. That case, like any other invalid value, falls back to 30.
            limit = Integer.valueOf(uri.getQueryParameter("limit"));
        }
        catch (Exception ex) {
            limit = 30;
        }

        String query = uri.getLastPathSegment();
        int count = suggester.searchWord(query, limit, searchOne);
        // Zero matches return null instead of an empty cursor.
        if(count > 0) {
            MatrixCursor c = new MatrixCursor(suggestionColumns);
            suggester.fillCursor(c, limit);
            return c;
        }
        else
            return null;
    }
}
