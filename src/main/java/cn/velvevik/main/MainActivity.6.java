package cn.velvevik.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.MdxDictionary;
import cn.velvevik.lib.ColorTheme;
import cn.velvevik.lib.AppUpdater;

import com.a.b.b_2;
import com.google.android.gms.ads.AdView;

public class MainActivity extends ActionBarActivity {
    private boolean toolbar2Button0;
    private boolean toolbar2Button1;
    private boolean toolbar2Button2;
    private boolean toolbar2Button3;
    private boolean toolbar2Button4;
    private boolean toolbar2Button5;
    private boolean toolbar2Button6;
    private boolean toolbar2Button7;
    private boolean toolbar2Button8;
    private boolean toolbar2Button9;
    private boolean toolbar2Button10;
    private boolean firstRun;
    private LinearLayout bottomBar;
    private int autoNextDelayTime;
    private int autoNextSoundCount;
    private RefreshListView resultList;
    private RefreshListView historyListView;
    private ListView favoritesList;
    private View contentView1;
    private LinearLayout mainPanel;
    private FrameLayout backgroundFrame;//背景
    private FrameLayout contentFrame2;
    private FrameLayout contentFrame1;
    private TextView emptyStateText;
    private LinearLayout bottomBar2;
    private LinearLayout bottomBar3;
    private LinearLayout actionPanel;
    private boolean toolbar1Button0;
    private boolean toolbar1Button1;
    private boolean toolbar1Button2;
    private boolean toolbar1Button3;
    private boolean toolbar1Button4;
    private boolean toolbar1Button5;
    private boolean toolbar1Button6;
    private boolean toolbar1Button7;
    private boolean toolbar1Button8;
    private boolean toolbar1Button9;
    private boolean floatBtLoad;
    private boolean floatBtPrev;
    private boolean floatBtNext;
    private boolean floatBtUp;
    private boolean floatBtDown;
    private boolean fullScreen;
    private boolean fullScreen2;
    private int displayMode;
    private boolean fastScroll;
    private boolean clipboardMonitoring;
    private long fullShi;
    private long endTime;
    private int fuzzySum;
    private int fullSum;
    private int backgroundStyle;
    private int dictConfigPos;
    private boolean showFloatButtons;
    private boolean addCountBrows;
    private int oneDictPos;
    private boolean isScrolling;
    private int fontSize;
    private boolean autoUpdate;
    private int style;
    private int theme;
    private long updateTime;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    LayoutAnimationController listAnimation;
    public EditText searchInput;
    InputMethodManager inputMethodManager;
    private int viewMode = 0;
    private int lastViewMode = 0;
    private boolean anyToolbar1Shown = false;
    private boolean anyMenuEnabled = false;
    private boolean isCollapsed = false;
    private String clipboardText = null;
    public SearchController engine = null;
    private WordListController contentView = null;
    /**
     * Gates handleSearchIntent; applyColorScheme clears it only for the duration of its text
     * reset.
     */
    boolean ready = false;
    private int orientation = 1;
    private boolean searchOne = false;
    private boolean autoClear = true;
    private boolean autoPaste = false;
    private boolean ascending = true;
    private boolean isNightMode = false;
    private boolean fullScreen3 = false;
    private boolean autoIme = true;
    private boolean bottomLocked = false;
    private boolean autoSpeech = false;
    private boolean isWrapText = true;
    private boolean popupWindow = false;
    private boolean showNotification = false;
    private boolean confirmExit = false;
    private boolean exitOnBack = false;
    private boolean floatMode = false;
    private boolean historyDirty = true;
    private boolean keepHistory = true;
    private AppUpdater updater = null;
    AdView adView = null;
    boolean adLoaded = false;
    /**
     * Opens the manager on page 3 without auto search; the next listener opens page 0 with auto
     * search.
     */
    private View.OnClickListener dictOnlineDownListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.this.openDictManage(false, 3);
        }
    };
    private View.OnClickListener autoSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.this.openDictManage(true, 0);
        }
    };
    private View.OnClickListener settingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity.this.openSetup();
        }
    };

    // Sends arg1 = 0 on start, 1 for each one-second tick, 2 when the countdown ends uncancelled
    public class CountdownThread extends Thread {
        /**
         * Written from other threads while run() polls it, hence volatile.
         */
        public volatile boolean cancelled = false;
        private int backColor = -1;
        private int next = 1;
        /**
         * Resets the tick counter to 1 and sets the base that the final message adds to.
         */
        public void restart(int backColor) {this.backColor = backColor; next = 1;}
        @Override
        public void run()
        {
            Message message1 = new Message();
            message1.arg1 = 0;
            MainActivity.this.actionHandler.sendMessage(message1);
            // Sends at most three ticks, with arg2 = 1, 2, 3; setting cancelled stops further
            // ticks and suppresses the final arg1 = 2 message.
            while (next < 4 && !cancelled) {
                try {
                    // An interrupt is only logged, so an interrupted sleep still sends its tick
                    // early instead of ending the loop.
                    sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                message1 = new Message();
                message1.arg1 = 1;
                message1.arg2 = next++;
                MainActivity.this.actionHandler.sendMessage(message1);
            }
            if(!cancelled){
                message1 = new Message();
                message1.arg1 = 2;
                // Only reached when the loop ran all three ticks, so next is 4 here and arg2 is
                // backColor + 4; with the default backColor of -1 that gives 3.
                message1.arg2 = backColor + next;
                MainActivity.this.actionHandler.sendMessage(message1);
            }
        }
    }

    /**
     * Only indexes 0 to 5 record a style fragment; other indexes set the color index and record
     * nothing.
     */
    private void applyTheme(int index, boolean isColorize)
    {
        this.engine.setColorIndex(index);
        switch (index) {
            // Every fragment closes a style block and opens the body, so the text recorded before
            // it must still be inside an open style element.
            case 0:
            // backColor changes only when isColorize is true.
            if (isColorize) MainApp.backColor = Color.WHITE;
            this.engine.recordWord("</style><body>");
            break;
            case 1:
                if (isColorize) MainApp.backColor = 0xFF102030;
                this.engine.recordWord("a:link, a:visited,a:hover{color: #369;}</style><body style=\"color:#374d66\">");
                break;
            case 2:
                if (isColorize) MainApp.backColor = 0xFF102030;
                this.engine.recordWord("a:link, a:visited,a:hover{color: #a0a0bb;}</style><body style=\"color:#9c9c9c\">");
                break;
            case 3:
                if (isColorize) MainApp.backColor = 0xFF312818;
                this.engine.recordWord("a:link, a:visited,a:hover{color: #F90;}</style><body style=\"color:#d5ba9c\">");
                break;
            case 4:
                if (isColorize) MainApp.backColor = 0xFFCDEACD;
                this.engine.recordWord("</style><body style=\"color:#082c52\">");
                break;
            case 5:
                if (isColorize) MainApp.backColor = 0xFFF8E9BE;
                this.engine.recordWord("a:link, a:visited,a:hover{color: #a40;}</style><body style=\"color:#3e2d28\">");
                break;
        }
    }

    private void updateToolbarVisibility(boolean show, boolean isChanged)
    {
        // bottomBar3 shows only when the main bar is hidden and some menu button is enabled, so
        // the two bars are never visible together.
        int n = (!show && this.anyMenuEnabled) ? View.VISIBLE : View.GONE;
        this.bottomBar3.setVisibility(n);
        // bottomBar may be null; bottomBar3 is used without a check.
        if (this.bottomBar != null) {
            this.bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (isChanged) {
            showToast(show ? getResources().getString(R.string.msg_toolbar_on) : getResources().getString(R.string.msg_toolbar_off), false);
        }
    }

    private Boolean handleSearchIntent(Intent intent)
    {
        int k = -1;
        // Intents that arrive before ready is set are ignored and reported as not handled.
        if (!this.ready) return false;
        String str = intent.getStringExtra("EXTRA_QUERY");
        if (str == null) {
            str = intent.getStringExtra(Intent.EXTRA_TEXT);
        }
        if (str != null) {
            int n2 = str.indexOf(" #开卷有益发送#");
            if (n2 >= 0) {
                str = str.substring(0, n2);
            } else if ((k = str.indexOf(" http:")) > 0) {
                str = str.substring(0, k);
            } else if (!((n2 = str.indexOf(" —— ")) <= 0)) {
                str = str.substring(0, n2);
            } else if (str.length() > 10) {
                if (str.indexOf("iReader") >= 0) {
                    k = str.indexOf("“");
                    int n3 = str.indexOf("”");
                    // Cuts to the text between the first pair of curly quotes, but only when the
                    // opening quote is at index 7 or later.
                    if (k >= 7 && n3 > k) {
                        str = str.substring(k + 1, n3);
                    }
                } else if (str.substring(0, 7).equals("#多看书摘#\n")) {
                    n2 = str.indexOf("\n#");
                    // n2 > 7 keeps the substring from 7 non-empty; a text without "\n#" is left
                    // unchanged.
                    if (n2 > 7 && n2 < str.length()) {
                        str = str.substring(7, n2);
                    }
                }
            }
        }
        // The length check keeps substring(0, 9) in range; the nine-character prefix is dropped
        // and the text is cut at the first "\"#" after it.
        if (str != null && str.length() > 12 && str.substring(0, 9).equalsIgnoreCase("#QQ阅读笔记#\"")) {
            k = str.indexOf("\"#");
            if (k > 9) {
                str = str.substring(9, k);
            }
        }
        // The data string is used only for a SEARCH action and only when neither text extra was
        // present.
        if (str == null && "android.intent.action.SEARCH".equals(intent.getAction())) {
            str = intent.getDataString();
        }
        // HEADWORD is checked last, so the query and text extras take priority.
        if (str == null) {
            str = intent.getStringExtra("HEADWORD");
        }
        // Tries up to three forms in order: the text as given, normalizeWord(.., true), then
        // normalizeWord(.., false) of that result; each form is shown in the input box before it
        // is looked up.
        if (str != null) {
            this.searchInput.setText(str);
            if (this.engine.lookupAndSelect(str)) {
                showContent();
                lookupAt(ascending ? 0 : -1, ascending);
                this.exitOnBack = true;
                b_2.a(this, "main_searchfromintent");
                return true;
            }
            String str2 = this.engine.normalizeWord(str, true);
            if (!str.equals(str2)) {
                this.searchInput.setText(str2);
                if (this.engine.lookupAndSelect(str2)) {
                    showContent();
                    lookupAt(ascending ? 0 : -1, ascending);
                    this.exitOnBack = true;
                    b_2.a(this, "main_searchfromintent");
                    return true;
                }
            }
            String s3 = this.engine.normalizeWord(str2, false);
            if (!s3.equals(str2)) {
                this.searchInput.setText(s3);
                if (this.engine.lookupAndSelect(s3)) {
                    showContent();
                    lookupAt(ascending ? 0 : -1, ascending);
                    b_2.a(this, "main_searchfromintent");
                    this.exitOnBack = true;
                    return true;
                }
            }
            // On failure the box keeps the last form tried, but the toast shows the text as
            // received.
            showToast(getResources().getString(R.string.msg_keyword_not_found) + str, false);
        }
        return false;
    }

    private void openDictManage(boolean dictAutoSearch, int showPos)
    {
        b_2.a(this, "main_godictsetup");
        // Orientation, theme and full-screen state are passed along so the manager screen matches
        // this one; settings are saved before it starts.
        Intent intent = new Intent(this, DictManageActivity.class);
        intent.putExtra("Orientation", this.orientation);
        intent.putExtra("LightTheme", this.theme);
        intent.putExtra("FullScreen", this.fullScreen3);
        intent.putExtra("AutoSearch", dictAutoSearch);
        intent.putExtra("Page", showPos);
        saveSettings();
        startActivity(intent);
    }

    private void showDictSetup(boolean isSetup, boolean isEmptyDir)
    {
        // The listeners are attached again on every setup call; isEmptyDir selects the
        // storage-not-ready message over the no-dictionary message.
        if (isSetup) {
            ((Button)this.contentView1.findViewById(R.id.button_dict_autosearch)).setOnClickListener(this.autoSearchListener);
            ((Button)this.contentView1.findViewById(R.id.button_dict_online_down)).setOnClickListener(this.dictOnlineDownListener);
            ((Button)this.contentView1.findViewById(R.id.button_soft_setup)).setOnClickListener(this.settingsListener);
            this.toolbar.setVisibility(View.GONE);
            this.mainPanel.setVisibility(View.GONE);
            this.contentFrame1.setVisibility(View.VISIBLE);
            this.emptyStateText.setText(isEmptyDir? R.string.msg_sdcard_not_ready: R.string.msg_dic_not_found);
        } else {
            // View mode 1 keeps the toolbar hidden when leaving setup.
            if (this.viewMode != 1) {
                this.toolbar.setVisibility(View.VISIBLE);
            }
            this.mainPanel.setVisibility(View.VISIBLE);
            this.contentFrame1.setVisibility(View.GONE);
        }
    }

    private void applyColorScheme(int index)
    {
        // An index past the end of themeList leaves every color unchanged.
        if (index < MainApp.themeList.size()) {
            ColorTheme colorTheme = MainApp.themeList.get(index);
            // setTheme does not restyle views that already exist, so each view's colors are set
            // explicitly below.
            this.setTheme(colorTheme.themeResId);
            this.getWindow().setBackgroundDrawable(new ColorDrawable(colorTheme.backColor));
            this.contentFrame2.setBackgroundColor(colorTheme.contentBackColor);
            this.toolbar.setBackgroundColor(colorTheme.backColor);
            this.bottomBar2.setBackgroundColor(colorTheme.barColor);
            this.bottomBar3.setBackgroundColor(colorTheme.barColor);
            // Only theme 0 gets a black background frame; every other theme gets white.
            this.backgroundFrame.setBackgroundColor(index == 0? Color.BLACK: Color.WHITE);
            Drawable drawable = this.getResources().getDrawable(colorTheme.dividerResId);
            this.resultList.setDivider(drawable);
            this.resultList.setDividerHeight(2);
            this.resultList.setCacheColorHint(Color.TRANSPARENT);
            this.historyListView.setDivider(drawable);
            this.historyListView.setDividerHeight(2);
            this.historyListView.setCacheColorHint(Color.TRANSPARENT);
            this.favoritesList.setDivider(drawable);
            this.favoritesList.setDividerHeight(2);
            this.favoritesList.setCacheColorHint(Color.TRANSPARENT);
            if (this.contentView != null) {
                this.contentView.setTheme(index);
            }
            this.searchInput.setBackgroundResource(colorTheme.inputBackgroundResId);
            this.searchInput.setTextColor(colorTheme.textColor);
            this.searchInput.setHighlightColor(colorTheme.highlightColor);
            String keyword = this.searchInput.getText().toString().trim();
            if (keyword.length() > 0) {
                // ready is held false while the text is cleared and re-set, then restored to its
                // previous value, so the new hint color applies without the keyword being lost.
                boolean bl = this.ready;
                this.ready = false;
                this.searchInput.setText("");
                this.searchInput.setHintTextColor(colorTheme.highlightColor);
                this.searchInput.setText(keyword);
                this.ready = bl;
            } else {
                this.searchInput.setHintTextColor(colorTheme.highlightColor);
            }
            this.historyDirty = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//Lollipop才设置状态栏颜色
                Window window = this.getWindow();
                //设定半透明的深色状态栏
                int tinyColor = colorTheme.backColor & 0xE0FFFFFF;
                int alphaColor=DictManageFragment.blendColors(tinyColor, 0xFF000000);
                this.getWindow().setStatusBarColor(alphaColor);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                this.contentView1.setBackgroundColor(colorTheme.backColor);
            }
        }
    }

    private void loadAd(boolean isFirst)
    {
        // The updater is built once and reused, so later calls only check isAdAllowed again.
        if (this.updater == null) {
            this.updater = new AppUpdater(MainActivity.this, 783, MainActivity.this.progressDialog, true);
        }
        if (this.updater.isAdAllowed()) {
            //Admob广告使用
            if (isFirst) {
                b_2.a(this, "ad_admob");
                com.google.android.gms.ads.g.a(this, "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
            }
            this.adView = new AdView(this);
            this.adView.setAdSize(com.google.android.gms.ads.d.g);
            this.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY");
            com.google.android.gms.ads.c adRequest = new com.google.android.gms.ads.c.a_2().a();
            this.adView.a(adRequest);
            RelativeLayout.LayoutParams layoutParams;
            // -2 is WRAP_CONTENT for both width and height.
            layoutParams = new RelativeLayout.LayoutParams(-2, -2);
            this.actionPanel.addView(this.adView, layoutParams);
            this.adView.setAdListener(new com.google.android.gms.ads.a_2() {

                @Override
                public void a() {
                    super.a();
                    MainActivity.this.actionPanel.setVisibility(View.VISIBLE);
                    // adLoaded makes this run once: a resultLimit of 10 or 11 becomes 20 or 21 and
                    // the results are refreshed; any other limit is left as is.
                    if (!adLoaded) {
                        if((MdxDictionary.resultLimit == 10) || (MdxDictionary.resultLimit == 11)) {
                            MdxDictionary.resultLimit += 10;
                            engine.getDictManager().refreshResults();
                        }
                        adLoaded = true;
                    }
                }

                @Override
                public void a(int n) {
                    super.a(n);
                    MainActivity.this.actionPanel.setVisibility(View.GONE);
                }
            });
        }
    }


    private void loadPreferences(boolean force)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.ascending = sharedPrefs.getBoolean("AutoSound", false);
        this.autoPaste = sharedPrefs.getBoolean("AutoPaste", true);
        this.searchOne = sharedPrefs.getBoolean("SearchOne", false);
        this.dictConfigPos = sharedPrefs.getInt("DictConfigPos", -1);
        this.autoNextDelayTime = sharedPrefs.getInt("AutoNextDelayTime", 1);
        this.autoNextSoundCount = sharedPrefs.getInt("AutoNextSoundCount", 1);
        this.isCollapsed = sharedPrefs.getBoolean("SplashScreen", true);
        this.fullScreen = sharedPrefs.getBoolean("FullScreen", false);
        this.fullScreen2 = sharedPrefs.getBoolean("ScreenOn", false);
        this.bottomLocked = sharedPrefs.getBoolean("HideToolBar", false);
        this.autoIme = sharedPrefs.getBoolean("AutoIME", true);
        this.isWrapText = sharedPrefs.getBoolean("TrunPageByVolKey", true);
        this.showFloatButtons = sharedPrefs.getBoolean("ShowFloatButtons", true);
        // These string preferences must hold digits; Integer.valueOf throws on anything else.
        this.orientation = Integer.valueOf(sharedPrefs.getString("Orientation", "0"));
        this.fontSize = Integer.valueOf(sharedPrefs.getString("FontSize", "100"));
        this.popupWindow = sharedPrefs.getBoolean("PopupWindow", false);
        this.clipboardMonitoring = sharedPrefs.getBoolean("ClipboardMonitoring", false);
        this.confirmExit = sharedPrefs.getBoolean("QuitConfirm", true);
        this.floatMode = sharedPrefs.getBoolean("FloatMode", false);
        MainApp.loaded = sharedPrefs.getBoolean("UnicodeIpa", true);
        MainApp.viewMode = Integer.valueOf(sharedPrefs.getString("TakeWord2", "2"));
        MainApp.adjustImage = sharedPrefs.getBoolean("AdjustImage", true);
        MainApp.pendingFlag = sharedPrefs.getBoolean("ScollMode", true);
        MainApp.languageIndex = Integer.valueOf(sharedPrefs.getString("Language", "0"));
        this.displayMode = sharedPrefs.getInt("DisplayMode", 0);
        this.autoClear = sharedPrefs.getBoolean("AutoClear", true);
        this.autoSpeech = sharedPrefs.getBoolean("Shake", false);
        this.isScrolling = sharedPrefs.getBoolean("OneListMode", true);
        this.autoUpdate = sharedPrefs.getBoolean("AutoUpdate", true);
        this.showNotification = sharedPrefs.getBoolean("NotificationIcon", false);
        this.updateTime = sharedPrefs.getLong("UpdateTime", 0);
        this.clipboardText = sharedPrefs.getString("SaveClipboardText", null);
        this.style = sharedPrefs.getInt("Style", -1);
        this.theme = Integer.valueOf(sharedPrefs.getString("Theme", "1"));
        // An out-of-range theme falls back to 1 so applyColorScheme always gets a valid index.
        if(this.theme >= MainApp.themeList.size()) this.theme = 1;
        this.oneDictPos = sharedPrefs.getInt("OneDictPos", 0);
        this.addCountBrows = sharedPrefs.getBoolean("AddCountBrows", true);
        this.fullShi = sharedPrefs.getLong("FullShi", 0);
        this.endTime = sharedPrefs.getLong("FuzzyShi", 0);
        this.fullSum = sharedPrefs.getInt("FullSum", 0);
        this.fuzzySum = sharedPrefs.getInt("FuzzySum", 0);
        this.floatBtLoad = sharedPrefs.getBoolean("Float_BT_Load", false);
        this.floatBtPrev = sharedPrefs.getBoolean("Float_BT_Prev", true);
        this.floatBtNext = sharedPrefs.getBoolean("Float_BT_Next", true);
        this.floatBtUp = sharedPrefs.getBoolean("Float_BT_Up", false);
        this.floatBtDown = sharedPrefs.getBoolean("Float_BT_Down", false);
        // fuzzySum is zeroed by the date in FullShi and fullSum by the date in FuzzyShi, each only
        // when that stored time is not today.
        if (!isSameDay(this.fullShi)) {
            this.fuzzySum = 0;
        }
        if (!isSameDay(this.endTime)) {
            this.fullSum = 0;
        }
        this.keepHistory = sharedPrefs.getBoolean("TTS", false);
        this.backgroundStyle = Integer.valueOf(sharedPrefs.getString("TtsLang", "0"));
        this.fastScroll = sharedPrefs.getBoolean("FastScroll", true);
        // force reloads colors and display flags; without it only the toolbar buttons, the derived
        // flags and FirstRun are read.
        if (force) {
            int n = sharedPrefs.getInt("BackColor", Color.WHITE);
            // The three derived colors are recomputed only when the stored back color differs from
            // the current one.
            if (MainApp.backColor != n) {
                MainApp.backColor = n;
                MainApp.singleColor = MainApp.blendColor(MainApp.backColor, 0);
                MainApp.singleColorTint = MainApp.blendColor(MainApp.singleColor, 1);
                MainApp.singleColorShade = MainApp.blendColor(MainApp.singleColor, 2);
            }
            MainApp.showBorder = sharedPrefs.getBoolean("ShowBorder", false);
            // The stored ColorfulTitle value is inverted on load.
            MainApp.colorfulTitle = !sharedPrefs.getBoolean("ColorfulTitle", false);
            MainApp.mergeShow = sharedPrefs.getBoolean("MergeShow", true);
            MainApp.webview = sharedPrefs.getBoolean("Webview", false);
            MainApp.langTrans = Integer.valueOf(sharedPrefs.getString("LangTrans", "0"));
            MainApp.lineHeight = Integer.valueOf(sharedPrefs.getString("LineHeight", "0"));
        } else {
            this.toolbar1Button0 = sharedPrefs.getBoolean("Toolbar1_Button_0", true);
            this.toolbar1Button1 = sharedPrefs.getBoolean("Toolbar1_Button_1", true);
            this.toolbar1Button2 = sharedPrefs.getBoolean("Toolbar1_Button_2", false);
            this.toolbar1Button3 = sharedPrefs.getBoolean("Toolbar1_Button_3", false);
            this.toolbar1Button4 = sharedPrefs.getBoolean("Toolbar1_Button_4", true);
            this.toolbar1Button5 = sharedPrefs.getBoolean("Toolbar1_Button_5", true);
            this.toolbar1Button6 = sharedPrefs.getBoolean("Toolbar1_Button_6", true);
            this.toolbar1Button7 = sharedPrefs.getBoolean("Toolbar1_Button_7", true);
            this.toolbar1Button8 = sharedPrefs.getBoolean("Toolbar1_Button_8", false);
            this.toolbar1Button9 = sharedPrefs.getBoolean("Toolbar1_Button_9", false);
            this.toolbar2Button0 = sharedPrefs.getBoolean("Toolbar2_Button_0", true);
            this.toolbar2Button1 = sharedPrefs.getBoolean("Toolbar2_Button_1", true);
            this.toolbar2Button2 = sharedPrefs.getBoolean("Toolbar2_Button_2", false);
            this.toolbar2Button3 = sharedPrefs.getBoolean("Toolbar2_Button_3", true);
            this.toolbar2Button4 = sharedPrefs.getBoolean("Toolbar2_Button_4", true);
            this.toolbar2Button5 = sharedPrefs.getBoolean("Toolbar2_Button_5", true);
            this.toolbar2Button6 = sharedPrefs.getBoolean("Toolbar2_Button_6", false);
            this.toolbar2Button7 = sharedPrefs.getBoolean("Toolbar2_Button_7", false);
            this.toolbar2Button8 = sharedPrefs.getBoolean("Toolbar2_Button_8", true);
            this.toolbar2Button9 = sharedPrefs.getBoolean("Toolbar2_Button_9", false);
            this.toolbar2Button10 = sharedPrefs.getBoolean("Toolbar2_Button_10", false);
            // anyMenuEnabled feeds updateToolbarVisibility; both flags are true if at least one
            // button of their bar is enabled.
            this.anyToolbar1Shown = this.toolbar1Button0 || this.toolbar1Button1 || this.toolbar1Button2 || this.toolbar1Button3 || this.toolbar1Button4 || this.toolbar1Button5 || this.toolbar1Button6 || this.toolbar1Button7 || this.toolbar1Button8 || this.toolbar1Button9;
            boolean bl = this.toolbar2Button0 || this.toolbar2Button1 || this.toolbar2Button2 || this.toolbar2Button3 || this.toolbar2Button4 || this.toolbar2Button5 || this.toolbar2Button6 || this.toolbar2Button7 || this.toolbar2Button8 || this.toolbar2Button10 || this.toolbar2Button9;
            this.anyMenuEnabled = bl;
            this.firstRun = sharedPrefs.getBoolean("FirstRun", true);
        }
    }

    private boolean canNavigate(int direction)
    {
        // View modes 2 and 3 navigate inside contentView; all other modes ask the engine, where
        // direction is ignored and any non-negative index counts as success.
        if(lastViewMode != 2 && lastViewMode != 3) {
            int next = engine.replayCurrent();
            if(next < 0) return false;
            return true;
        } else if(this.contentView != null) {
            return contentView.openFirst(direction)? true: false;
        } else return false;
    }

    private void setKeepScreenOn(boolean keep) {
        // isNightMode mirrors the keep-screen-on flag, so the window flags are touched only when
        // the state changes.
        if(this.isNightMode != keep) {
            if(keep) this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.isNightMode = keep;
        }
    }

    private boolean nextKeyword(int direction) {
        b_2.a(this, "main_nextkeyword");
        if(this.lastViewMode != 2 && this.lastViewMode != 3) {
            int next = engine.nextItem();
            // In list mode oneDictPos is set before the end check, so it can hold a negative
            // value.
            if(engine.isListMode()) this.oneDictPos = next;
            if(next < 0){
                this.showToast(getResources().getString(R.string.msg_jmp_end), false);
                return false;
            }
            engine.fixScroll();
            this.lookupAt(direction, false);
        } else {
            if(contentView == null) return false;
            if(! contentView.openNext(direction)) {
                this.showToast(getResources().getString(R.string.msg_jmp_end), false);
                return false;
            }
        }
        return true;
    }

    private void adjustVolume(int volKey) {
        // volKey is passed as the adjustment direction for the music stream, and FLAG_SHOW_UI
        // shows the system volume panel.
        final AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, volKey, AudioManager.FLAG_SHOW_UI);
    }

    private void setImeVisible(boolean show) {
        updateSearchFocus(this.searchInput, show, this.autoIme, 200);
    }

}
