/*
 * Hosts the dictionary management screen: a toolbar, a side drawer of navigation entries and a
 * four-tab pager of fragments. onCreate reads the theme, orientation, full-screen, auto-search and
 * start-page extras and applies the window and color settings. It then registers a receiver that
 * passes download status to the downloads tab, wires the drawer, and builds the tabs. Leaving the
 * screen by a drawer entry, settings or Back first stores the current dictionary position and
 * saves the dictionary manager's config, then finishes and starts the next activity with its
 * extras. Fragments call back through public methods such as openDictPage, refreshDictList and
 * consumeAutoSearch.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Toast;

import java.lang.reflect.Field;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.AppUpdater;
import cn.velvevik.lib.ColorTheme;

public class DictManageActivity extends ActionBarActivity {

    Animation enterAnimation;   //动画效果
    public LayoutAnimationController layoutAnimation;
    private Toolbar toolbar;
    /**
     * Defaults used when the LightTheme extra is at or past the end of MainApp.themeList;
     * otherwise onCreate overwrites both from the chosen ColorTheme.
     */
    int primaryColor= 0xFF29A8FF;
    int textColor= 0xFF1F5D5C;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View drawerView;
    private boolean drawerOpen = false;
    private MsgReceiver msgReceiver;
    private PagerSlidingTabStrip tabStrip;
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;
    /**
     * Tab to show first, from the Page extra; 0 leaves the pager on its first tab.
     */
    private int initialPage = 0;
    MenuHandler menuHandler=new MenuHandler();
    public int lightTheme;
    public int orientation;
    public boolean fullScreen;
    boolean autoSearch;  //是否在打开本界面时自动搜索

    /**
     * Runs drawer actions keyed by the clicked view id carried in arg1. Ids with no case here,
     * such as menu4, do nothing beyond closing the drawer.
     */
    public class MenuHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1){
                case R.id.menu1:
                    returnToMain(1);
                    break;
                case R.id.menu2:
                    returnToMain(2);
                    break;
                case R.id.menu3:
                    returnToMain(3);
                    break;
                case R.id.menu5:
                    openSetup();
                    break;
                case R.id.menu_return:
                    returnToMain(0);
                    break;
                case R.id.menu_about:
                    showAboutDialog();
                    break;
            }
        }
    }
    /**
     * Posts the clicked id to menuHandler with a 180 ms delay, while the drawers begin closing at
     * once, so the action runs after the close has started.
     */
    private View.OnClickListener menuClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message msg=new Message();
            msg.what=0;
            msg.arg1=v.getId();
            menuHandler.sendMessageDelayed(msg, 180);
            drawerLayout.closeDrawers();
        }
    };

    /**
     * Scales each RGB channel by (1 - fraction) and rounds down; alpha is dropped and Color.rgb
     * makes the result opaque. Example with the default 0xFF29A8FF and 0.2: red 41 gives 32, green
     * 168 gives 134, blue 255 gives 204, so the result is rgb(32, 134, 204).
     */
    private int darken(int color, float fraction) {
        int red = (int) Math.floor(((color>>16)&0xff) * (1.0f-fraction));
        int green =(int) Math.floor(((color >> 8)&0xff) * (1.0f - fraction));
        int blue = (int) Math.floor((color&0xff) * (1.0f - fraction));
        return Color.rgb(red,green,blue);
    }

    /**
     * Reapplies the current theme colors to the tab strip and toolbar each time a page is
     * selected; the position does not change which colors are used.
     */
    private void applyTabColors(int pos) {
        tabStrip.setBackgroundColor(primaryColor);
        tabStrip.setTextColor(textColor);
        tabStrip.setIndicatorColor(darken(primaryColor,0.2f));
        toolbar.setBackgroundColor(primaryColor);
    }

    /**
     * Passes result id 101 and the target in EXTRA_GOTO_ID: 0 for the return entry or Back, and 1
     * to 3 for the matching drawer entries.
     */
    private void returnToMain(int gotoID) {
        MainApp.getDictEngine().getDictManager().setOneDictPos(MainApp.getDictEngine().getDictManager().getCurrentIndex());
        MainApp.getDictEngine().getDictManager().saveConfig(this);
        Intent intent=new Intent(this,MainActivity.class);
        intent.putExtra("EXTRA_RESULT_ID",101);
        intent.putExtra("EXTRA_GOTO_ID",gotoID);
        finish();
        startActivity(intent);
    }

    /**
     * Styles the strip after binding it to the pager and jumps to the start page last; a Page
     * extra of 0 or less stays on the first tab.
     */
    private void setupTabs() {
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);
        pager.setAdapter(pagerAdapter);
        tabStrip.setViewPager(pager);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                applyTabColors(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        setupTabStyle();
        if (initialPage > 0)
            pager.setCurrentItem(initialPage);
    }

    /**
     * The fragment the pager holds for a tab (FragmentPagerAdapter's tag for it), also after the
     * screen is recreated; null while the tab has not been made. getItem would make a new one.
     */
    private Fragment getTab(int position) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:"+R.id.pager+":"+position);
    }

    /**
     * The indicator uses the primary color darkened by 20%. The 1 dp underline and 5 dp indicator
     * heights are converted to pixels with the display metrics.
     */
    private void setupTabStyle() {
        tabStrip.setIndicatorColor(darken(primaryColor,0.2f));
        tabStrip.setDividerColor(Color.TRANSPARENT);
        tabStrip.setBackgroundColor(primaryColor);
        tabStrip.setUnderlineHeight((int) TypedValue.applyDimension(        TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        tabStrip.setIndicatorHeight((int) TypedValue.applyDimension(        TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
        tabStrip.setSelectedTextColor(0xffffffff);
        tabStrip.setTextColor(textColor);
    }

    /**
     * Always offers four tabs: positions 1, 2 and 3 map to DictGroupFragment, DictAudioFragment
     * and DownloadFragment, and 0 or any other position maps to DictManageFragment. The title
     * array must hold at least four entries, because getPageTitle indexes it directly.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        private final String[] tabTitles;
        public TabPagerAdapter(FragmentManager fm,Context ctx) {
            super(fm);
            tabTitles=ctx.getResources().getStringArray(R.array.dict_manage_tab);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 1:
                    return DictGroupFragment.newInstance(position);
                case 2:
                    return DictAudioFragment.getInstance(position);
                case 3:
                    return DownloadFragment.getInstance(position);
                default:
                    return DictManageFragment.getInstance(position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }

    /**
     * Handles "cn.velvevik.main.RECEIVER" broadcasts. An "id" of 0, including a missing one, is
     * ignored. Any failure while passing the status on is swallowed.
     */
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int bookID=intent.getIntExtra("id",0);
            int status=intent.getIntExtra("stat",0);
            if (bookID!=0) {
                try {
                    // Position 3 holds the DownloadFragment; if that tab has not been made yet,
                    // the status is dropped.
                    DownloadFragment df = (DownloadFragment) getTab(3);
                    if (df != null)
                        df.updateBookStatus(bookID, status);
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Same save-then-leave steps as returnToMain, but opens SetupActivity and hands on the
     * orientation, theme and full-screen values this screen was started with.
     */
    private void openSetup() {
        MainApp.getDictEngine().getDictManager().setOneDictPos(MainApp.getDictEngine().getDictManager().getCurrentIndex());
        MainApp.getDictEngine().getDictManager().saveConfig(this);
        Intent intent=new Intent(this,SetupActivity.class);
        intent.putExtra("Orientation",orientation);
        intent.putExtra("LightTheme",lightTheme);
        intent.putExtra("FullScreen",fullScreen);
        finish();
        startActivity(intent);
    }

    /**
     * Without network only a toast is shown; otherwise AppUpdater downloads the named package
     * file.
     */
    private void installUpdate(){
        AppUpdater au=new AppUpdater(this,783,null,true);
        if (!au.isNetworkAvailable()) {
            au.showToast(getResources().getString(R.string.msg_update_error2),true);
        } else
            au.startDownload("BlueDictPro.apk");
    }

    public void showToast(String msg, boolean longTime) {
        Toast.makeText(this, msg, longTime?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
    }

    /**
     * Loads the profile at pos into the dictionary tab and switches to it. If that tab does not
     * exist or any call throws, the exception is swallowed and no error is shown.
     */
    public void openDictPage(int pos) {
        try {
            DictManageFragment df = (DictManageFragment) getTab(0);
            df.loadProfile(pos);
            pager.setCurrentItem(0);
        } catch (Exception e) {}
    }

    /**
     * Returns the AutoSearch flag once and clears it, so only the first caller after onCreate sees
     * true.
     */
    public boolean consumeAutoSearch() {
        boolean res=autoSearch;
        autoSearch=false;
        return res;
    }

    public int getLightTheme() {
        return lightTheme;
    }

    public boolean isDrawerOpen() { return drawerOpen; }

    /**
     * OK only closes the dialog. The neutral button runs installUpdate. The negative button shows
     * a progress dialog and starts an update check, or shows a toast when there is no network.
     */
    public void showAboutDialog() {
        View aboutView = LayoutInflater.from(this).inflate(R.layout.dlg_about, null);
        AlertDialog.Builder ad=new AlertDialog.Builder(this);
        ad.setTitle(R.string.about_bluedict);
        ad.setIcon(R.drawable.icon);
        ad.setView(aboutView);
        ad.setPositiveButton(R.string.dialog_about_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        ad.setNeutralButton(R.string.dialog_button_install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                installUpdate();
            }
        });
        ad.setNegativeButton(R.string.dialog_about_button_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ProgressDialog progDlg=new ProgressDialog(DictManageActivity.this);
                AppUpdater au=new AppUpdater(DictManageActivity.this,783,progDlg,true);
                if (!au.isNetworkAvailable()) {
                    au.showToast(getResources().getString(R.string.msg_update_error2),true);
                } else {
                    progDlg.show();
                    progDlg.setMessage(getResources().getString(R.string.msg_update_check));
                    au.startCheck();
                }
            }
        });
        ad.show();
    }

    /**
     * Tab 1 holds the DictGroupFragment; getTab returns null until that tab has been made.
     */
    public void refreshDictList() {
        DictGroupFragment groups=(DictGroupFragment)getTab(1);
        groups.refresh();
    }

    /**
     * Looks up the platform's internal status_bar_height dimension id by reflection and converts
     * it to pixels. Any failure prints the stack trace and returns 0.
     */
    public int getStatusBarHeight() {
        int statusBarHeight=0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 100 passes the intent's files to the dictionary tab at position 0, whatever
        // the request code.
        if (resultCode==100) {
            DictManageFragment df = (DictManageFragment) getTab(0);
            df.addFilesFromIntent(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme 0 switches to the no-title style, which has to be set before super.onCreate and
        // setContentView to take effect.
        Intent intent=getIntent();
        autoSearch=false;
        lightTheme=intent.getIntExtra("LightTheme", 1);
        if (lightTheme==0)
            setTheme(R.style.My_Theme_NoTitleBar);
        MainApp.getInstance().applyLanguage(this,false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dict_manage);
        setTitle(R.string.filesetup_name);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        enterAnimation = AnimationUtils.loadAnimation(this,R.anim.listview_enter);
        layoutAnimation=new LayoutAnimationController(enterAnimation);
        layoutAnimation.setOrder(LayoutAnimationController.ORDER_NORMAL);
        layoutAnimation.setDelay(0.1f);

        // Registered here and unregistered in onDestroy, so status broadcasts are handled for the
        // activity's whole lifetime.
        msgReceiver = new MsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.velvevik.main.RECEIVER");
        registerReceiver(msgReceiver, filter);

        orientation = intent.getIntExtra("Orientation",0);
        fullScreen = intent.getBooleanExtra("FullScreen",false);
        autoSearch=intent.getBooleanExtra("AutoSearch",false);
        initialPage=intent.getIntExtra("Page",0);
        // Full screen hides the status bar. Otherwise, only on API 19 and 20, the status bar is
        // made translucent and the toolbar is padded down by the status bar height so it is not
        // drawn beneath it.
        if (fullScreen)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else {
            if ((Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
                    &&(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                toolbar.setPadding(0,fullScreen?0:getStatusBarHeight(),0,0);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Values other than 1 and 2 leave the orientation to the system.
        if (orientation==1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);  //强制竖向
        else if (orientation==2)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); //强制横向
        // Theme indexes at or past the end of MainApp.themeList keep the default colors. On API 21
        // and later, the status bar color is blended from the primary color after masking its
        // alpha byte with 0xe0, so an alpha of 0xFF becomes 0xE0.
        if (lightTheme<MainApp.themeList.size()) {
            ColorTheme ct=MainApp.themeList.get(lightTheme);
            toolbar.setBackgroundColor(ct.primaryColor);
            primaryColor=ct.primaryColor;
            textColor=ct.textColor;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                int statusBarColor = DictManageFragment.blendColors(ct.primaryColor&0xe0ffffff, 0xff000000);
                getWindow().setStatusBarColor(statusBarColor);
            }
        }

        // All seven drawer entries share menuClickListener. The toggle keeps drawerOpen in step
        // with the drawer and invalidates the options menu on each open and close.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        drawerView = drawerLayout.findViewById(R.id.drawer_view);
        drawerView.findViewById(R.id.menu1).setOnClickListener(menuClickListener);
        drawerView.findViewById(R.id.menu2).setOnClickListener(menuClickListener);
        drawerView.findViewById(R.id.menu3).setOnClickListener(menuClickListener);
        drawerView.findViewById(R.id.menu4).setOnClickListener(menuClickListener);
        drawerView.findViewById(R.id.menu5).setOnClickListener(menuClickListener);
        drawerView.findViewById(R.id.menu_about).setOnClickListener(menuClickListener);
        drawerView.findViewById(R.id.menu_return).setOnClickListener(menuClickListener);
        drawerToggle = new ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.drawer_open,R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                drawerOpen=true;
                invalidateOptionsMenu();
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpen=false;
                invalidateOptionsMenu();
            }
        };
        drawerToggle.syncState();
        drawerLayout.setDrawerListener(drawerToggle);

        // Tabs are built last, after primaryColor and textColor hold their theme values, since
        // setupTabStyle reads them.
        setupTabs();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(msgReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result=true;
        // On two device brands the menu key is swallowed by returning true without passing it on;
        // onKeyUp matches this.
        if (keyCode==KeyEvent.KEYCODE_MENU) {
            if ("LGE".equalsIgnoreCase(android.os.Build.BRAND)) {
            }else if("Meizu".equalsIgnoreCase(android.os.Build.BRAND)){

            }else
                result=super.onKeyDown(keyCode, event);
        } else if (keyCode==KeyEvent.KEYCODE_BACK) {
            // Back stores the current dictionary id as the manager's one-dictionary position and
            // saves state, then returns to the main screen with target 0.
            int dictID=MainApp.getDictEngine().getDictManager().getCurrentIndex();
            MainApp.getDictEngine().getDictManager().setOneDictPos(dictID);
            MainApp.getDictEngine().getDictManager().saveConfig(this);
            finish();
            returnToMain(0);
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the menu key release on the same two brands checked in onKeyDown; otherwise the
        // default handling decides.
        return (keyCode==KeyEvent.KEYCODE_MENU)&&(("LGE".equalsIgnoreCase(Build.BRAND))||
                ("Meizu".equalsIgnoreCase(Build.BRAND)))||
                super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
