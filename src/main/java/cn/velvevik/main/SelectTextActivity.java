/*
 * Shows a block of text in a SelectEditText so the user can pick a word, then opens MainActivity
 * with that word as the "HEADWORD" extra. The text arrives through the static pendingText, which
 * onCreate reads once and clears, keeping only the part from "<body" to the closing "</body>" tag.
 * Theme, fullscreen, background color and orientation come from intent extras. The selection view
 * writes each selected word into searchField, and the search button sends whatever that field
 * holds.
 */
package cn.velvevik.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.ColorTheme;

import java.lang.reflect.Field;

public class SelectTextActivity extends ActionBarActivity {
    int lightTheme;
    private Toolbar toolbar;
    private SelectEditText selectEditText;
    private EditText searchField;
    private ImageButton searchButton;
    /**
     * Set by the launching code before this activity starts. onCreate copies it and nulls it right
     * away, so the same text is not shown again on a later launch.
     */
    public static String pendingText = null;

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String s = searchField.getText().toString();
            // toString() on the field's text never returns null, so an empty field still opens
            // MainActivity with an empty headword.
            if (s != null) {
                openHeadword(s);
            }
        }
    };


    private void openHeadword(String word) {
        Intent intent = new Intent(SelectTextActivity.this, MainActivity.class);
        intent.putExtra("HEADWORD", word);
        this.finish();
        this.startActivity(intent);
    }

    /**
     * Reads the resource id of the internal "status_bar_height" dimension through reflection and
     * converts it to pixels. It returns 0 if any step throws.
     */
    public int getStatusBarHeight() {
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            result = getResources().getDimensionPixelSize(x);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        lightTheme = intent.getIntExtra("LightTheme", 1);
        if(lightTheme == 0) {
            setTheme(R.style.My_Theme_NoTitleBar);
        }
        // Like setTheme, this runs before super.onCreate and setContentView, so both take effect
        // before the layout is built.
        MainApp.getInstance().applyLanguage(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_text);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        boolean hideStatusBar = intent.getBooleanExtra("FullScreen", false);
        if(hideStatusBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // hideStatusBar is always false in this branch, so the toolbar is padded by the
                // full status bar height.
                int rawPad = hideStatusBar ? 0 : getStatusBarHeight();
                toolbar.setPadding(0, rawPad, 0, 0);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectTextActivity.this.finish();
            }
        });
        // If lightTheme is out of range for themeList, the layout colors stay. Otherwise the alpha
        // byte is masked with 0xE0 (0xFF becomes 0xE0) before the color is blended with black for
        // the status bar.
        if (lightTheme < MainApp.themeList.size()) {
            ColorTheme theme = MainApp.themeList.get(lightTheme);
            toolbar.setBackgroundColor(theme.primaryColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int color = theme.primaryColor;
                color = color & 0xE0FFFFFF;
                int darkColor = DictManageFragment.blendColors(color, 0xFF000000);
                Window window = getWindow();
                window.setStatusBarColor(darkColor);
            }
        }

        searchField = (EditText)findViewById(R.id.edit_search);
        selectEditText = (SelectEditText)findViewById(R.id.editText1);
        selectEditText.setSearchEditText(searchField);
        searchButton = (ImageButton)findViewById(R.id.btn_search);
        searchButton.setOnClickListener(searchClickListener);

        String pendingText = SelectTextActivity.pendingText;
        SelectTextActivity.pendingText = null;

        // Without a "BackColor" extra the background stays white. Because it runs after
        // construction, this replaces the white set in SelectEditText.initView.
        int backgroundColor = getIntent().getIntExtra("BackColor", 0xFFFFFFFF);
        selectEditText.setBackgroundColor(backgroundColor);

        if(pendingText != null) {
            // indexOf gives the start of "</style>", and adding 8, its length, moves to "<body".
            // Adding 7 to the last "</body>" index includes that tag. For
            // "<style>x</style><body>hi</body>": 8 + 8 = 16 and 24 + 7 = 31, so the result is
            // "<body>hi</body>", tags and all. A marker at index 0 or a missing "</body>" leaves
            // the field empty.
            int contentBegin = pendingText.indexOf("</style><body");
            if(contentBegin > 0) {
                contentBegin += 8;
                int contentEnd = pendingText.lastIndexOf("</body>") + 7;
                if(contentEnd > contentBegin) {
                    String content = pendingText.substring(contentBegin, contentEnd);
                    selectEditText.setText(content);
                }
            }
        }
        // 0: automatic, 1: portrait, 2: landscape
        int rotation = getIntent().getIntExtra("Orientation", 0);
        // Any other value leaves the requested orientation unchanged.
        if(rotation == 1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if(rotation == 2)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
