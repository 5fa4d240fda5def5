/*
 * Sets up process-wide state when the application starts. It loads the native library, reads
 * stored settings into public static fields, builds two page templates and the theme list, creates
 * the search engine and fills its data from a native call. initialize() then loads the engine's
 * lists on a background thread. addFloatView and removeFloatView attach and detach a small
 * floating ball window. onCreate must run before initialize, getDictEngine or removeFloatView give
 * useful results, since it creates dictEngine and sets instance.
 */
package cn.velvevik.main;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.WindowManager;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.ColorTheme;
import cn.velvevik.lib.PageTemplate;

import java.util.ArrayList;
import java.util.Locale;

public class MainApp extends Application {
	public native int func2(String s1, String s2);
	static {
		// Runs once when the class is loaded, so the native methods declared here can be called by
		// the time onCreate runs.
		System.loadLibrary("dict");
	}

	public static int takeWordMode = 2;
	public static SearchController dictEngine = null;
	public static int maxLen;
	public static int resultSum;
	public static boolean unicodeIpa = false;
	public static boolean statusFlag;
	public static boolean scrollMode;

	public static int takeWordSum;
	public static boolean mergeShow;

	public static int clipboardTextLen = 20;

	public static boolean showBorder;
	public static boolean colorfulTitle;
	public static boolean webview;
	public static boolean helpFirstRun;
	public static boolean adjustImage;

	public static int languageIndex;
	public static int langTrans;
	public static int lineHeight;

	public static int backColor;
	public static int singleColor;
	public static int singleColorTint;
	public static int singleColorShade;

	public static PageTemplate utf8Template;
	public static PageTemplate utf16Template;
	public static ArrayList<ColorTheme> themeList = new ArrayList<ColorTheme>();
	public static WindowManager.LayoutParams floatLayoutParams = new WindowManager.LayoutParams();
	/**
	 * Mode 1 ANDs the alpha with 0xE8, so an opaque color gets alpha 0xE8, then blends it with
	 * opaque black. Mode 2 returns an opaque contrast color: if every channel is below 128, each
	 * is raised by 160 and capped at 255; otherwise each is lowered by 160 and floored at 0. For
	 * example (100,50,200) has blue at 200, so it becomes (0,0,40). Any other mode ANDs the alpha
	 * with 0xC0 and blends toward white when all channels are below 100, otherwise toward black.
	 */
	public static int blendColor(int blendToColor, int mode) {
		if (mode == 1) {
			return DictManageFragment.blendColors(blendToColor & 0xE8FFFFFF,
					0xFF000000);
		} else {
			int r = Color.red(blendToColor);
			int g = Color.green(blendToColor);
			int b = Color.blue(blendToColor);

			if (mode == 2) {
				if (r < 128 && g < 128 && b < 128) {
					r += 160;
					g += 160;
					b += 160;

					r = r > 255 ? 255 : r;
					g = g > 255 ? 255 : g;
					b = b > 255 ? 255 : b;
				} else {
					r -= 160;
					g -= 160;
					b -= 160;

					r = r < 0 ? 0 : r;
					g = g < 0 ? 0 : g;
					b = b < 0 ? 0 : b;
				}
				return Color.argb(255, r, g, b);
			} else {
				return DictManageFragment.blendColors(blendToColor & 0xC0FFFFFF,
						r < 100 && g < 100 && b < 100 ? 0xFFFFFFFF : 0xFF000000);
			}
		}
	}

	private int counter;

	public static MainApp instance;
	public String[] webListMenu = null;
	public WindowManager windowManager = null;
	public FloatBallView floatView = null;
	private boolean loading = false;

	/**
	 * Index 0 changes the locale only when systemDefault is true. Otherwise, and for any index
	 * above 6, the current configuration is left as it is.
	 */
	public void applyLanguage(Context ctxt, boolean systemDefault) {
		switch (languageIndex) {
		case 0:
			if (systemDefault)
				setLocale(ctxt, Locale.getDefault());
			break;
		case 1:
			setLocale(ctxt, Locale.ENGLISH);
			break;
		case 2:
			setLocale(ctxt, Locale.SIMPLIFIED_CHINESE);
			break;
		case 3:
			setLocale(ctxt, Locale.TAIWAN);
			break;
		case 4:
			setLocale(ctxt, Locale.KOREA);
			break;
		case 5:
			setLocale(ctxt, new Locale("ug"));
			break;
		case 6:
			setLocale(ctxt, new Locale("ut"));
			break;
		}
	}

	/**
	 * Edits the Configuration object taken from ctxt's resources in place, then pushes it back so
	 * later resource lookups through ctxt use the new locale.
	 */
	private void setLocale(Context ctxt, Locale locale) {
		Resources res = ctxt.getResources();
		Configuration config = res.getConfiguration();
		config.locale = locale;
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * loading is cleared only after setContext and initLists have returned on the worker thread.
	 * Until then initialize will not start a second loader.
	 */
	private void loadDictionaryAsync(final Context ctxt) {
		new Thread() {
			@Override
			public void run() {
				dictEngine.setContext(ctxt);
				dictEngine.initLists();
				loading = false;
			}
		}.start();
	}

	public static SearchController getDictEngine() {
		return dictEngine;
	}

	public static MainApp getInstance() {
		return instance;
	}


	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		maxLen = prefs.getInt("MaxLen", 2000000);
		resultSum = prefs.getInt("ResultSum", 20);

		showBorder = prefs.getBoolean("ShowBorder", false);
		// The stored flag is inverted. A missing key gives true, and a stored true turns colorful
		// titles off.
		colorfulTitle = !prefs.getBoolean("ColorfulTitle", false);	// default 为 true
		webview = prefs.getBoolean("Webview", false);
		helpFirstRun = prefs.getBoolean("HelpFirstRun", true);

		boolean firstRun = prefs.getBoolean("FirstRun", true);

		// The default -1 is 0xFFFFFFFF, opaque white. backColor must be read first because it
		// feeds the default for singleColor, and the tint and shade are always derived from
		// singleColor rather than stored.
		backColor = prefs.getInt("BackColor", -1);
		singleColor = prefs.getInt("SingleColor", blendColor(backColor, 0));
		singleColorTint = blendColor(singleColor, 1);
		singleColorShade = blendColor(singleColor, 2);

		// Both values are stored as strings and parsed here, so a non-numeric stored string throws
		// NumberFormatException.
		langTrans = Integer.valueOf(prefs.getString("LangTrans", "0"));
		lineHeight = Integer.valueOf(prefs.getString("LineHeight", "0"));

		// This method never writes FirstRun, so on API 21 and above webview is forced on at every
		// launch while that key is absent or true.
		if (firstRun && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webview = true;

			SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
			edit.putBoolean("Webview", webview);
			edit.commit();
		}

		adjustImage = prefs.getBoolean("AdjustImage", true);

		clipboardTextLen = prefs.getInt("ClipboardTextLen", 20);

		takeWordSum = prefs.getInt("TakeWordSum", 10);
		mergeShow = prefs.getBoolean("MergeShow", true);
	}

	/**
	 * Pre-increments, so the first call returns 1.
	 */
	public int nextCounter() {
		counter++;
		return counter;
	}

	/**
	 * dictEngine is created in onCreate, so calling this earlier would dereference null.
	 */
	public void initialize(Context ctxt) {
		// loading is set while a load runs. A call starts the loader only when none runs and
		// the engine is not loaded, so an engine released by FloatActivity is loaded again.
		if (!loading && !dictEngine.isInited()) {
			loading = true;
			loadDictionaryAsync(ctxt);
		}
	}

	
	/**
	 * A list holding exactly one theme is cleared and rebuilt. An empty list gets six themes. A
	 * list of two or more is left unchanged, so repeated calls do not add duplicates to this
	 * static list.
	 */
	public void initThemes() {
		if (themeList.size() == 1) {
			themeList.clear();
		}
		
		if (themeList.size() <= 1) {
			ColorTheme theme = new ColorTheme(this, R.style.My_Theme_NoTitleBar, 0xFF000000, 0xFF000000,
					0xFFFFFFFF, 0xFF888888, R.drawable.bg_edittext,
					0xFF000000, R.drawable.list_divider_bg0,
					R.drawable.item_list_bg0, 0xFFDDDDDD, 0xFF999999,
					0xFF555555, 0xFFBBBBBB);
			themeList.add(theme);
	
			theme = new ColorTheme(this, R.style.My_Theme_Light_NoTitleBar, 0xFF29A7FF, 0xFF29A7FF, 0xFFFFFFFF,
					0xFF136CA9, R.drawable.bg_edittext1, 0xFFF3FAFF,
					R.drawable.list_divider_bg1, R.drawable.item_list_bg1,
					0xFF000000, 0xFF999999, 0xFF29A7FF, 0xFFFFFFFF);
			themeList.add(theme);
	
			theme = new ColorTheme(this, R.style.My_Theme_Light_NoTitleBar, 0xFF2453A5, 0xFF2453A5, 0xFFFFFFFF,
					0xFF548DED, R.drawable.bg_edittext, 0xFFF5F5F5,
					R.drawable.list_divider_bg2, R.drawable.item_list_bg2,
					0xFF000000, 0xFF999999, 0xFF2453A5, 0xFFFFFFFF);
			themeList.add(theme);
	
			theme = new ColorTheme(this, R.style.My_Theme_Light_NoTitleBar, 0xFF787777, 0xFF787777, 0xFFFFFFFF,
					0xFF505050, R.drawable.bg_edittext, 0xFFFFFFFF,
					R.drawable.list_divider_bg2, R.drawable.item_list_bg3,
					0xFF000000, 0xFF999999, 0xFF787777, 0xFFFFFFFF);
			themeList.add(theme);
	
			theme = new ColorTheme(this, R.style.My_Theme_Light_NoTitleBar, 0xFF000000, 0xFF000000, 0xFFFFFFFF,
					0xFFBBBBBB, R.drawable.bg_edittext, 0xFFFFFFFF,
					R.drawable.list_divider_bg2, R.drawable.item_list_bg4,
					0xFF000000, 0xFF999999, 0xFF000000, 0xFFFFFFFF);
			themeList.add(theme);
	
			theme = new ColorTheme(this, R.style.My_Theme_Light_NoTitleBar, 0xFF459E07, 0xFF459E07, 0xFFFFFFFF,
					0xFF2E6407, R.drawable.bg_edittext, 0xFFF4FCEF,
					R.drawable.list_divider_bg2, R.drawable.item_list_bg5,
					0xFF000000, 0xFF999999, 0xFF459E07, 0xFFFFFFFF);
			themeList.add(theme);
		}
	}


	/**
	 * Position comes from the FloatViewX and FloatViewY preferences. The size is 38 dp rounded: at
	 * density 2.0 that is 76.5 + 0.5, truncated to 77 px. The height equals the width, so the ball
	 * is square.
	 */
	public void addFloatView() {
		try {
			MainApp.this.floatView = new FloatBallView(getApplicationContext());
			MainApp.this.floatView.setImageResource(R.drawable.float_search);
			MainApp.this.windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

			MainApp.floatLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE; 
			MainApp.floatLayoutParams.format = PixelFormat.RGBA_8888;

			MainApp.floatLayoutParams.alpha = 0.8f;
			MainApp.floatLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;   //1. not take focus so that keyboard will not hide, 2. still receive touch events of surrounding window
			MainApp.floatLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			MainApp.floatLayoutParams.x = prefs.getInt("FloatViewX", 0);
			MainApp.floatLayoutParams.y = prefs.getInt("FloatViewY", 0);
			
			MainApp.floatLayoutParams.width = (int) (38 * getResources().getDisplayMetrics().density + 0.5f);
			MainApp.floatLayoutParams.height = MainApp.floatLayoutParams.width;

			// A coordinate beyond the screen is pulled back so the ball's far edge meets the
			// screen edge. The y clamp uses width as the ball's height since the two are equal.
			if (MainApp.floatLayoutParams.x > getResources().getDisplayMetrics().widthPixels) {
				MainApp.floatLayoutParams.x = getResources().getDisplayMetrics().widthPixels - MainApp.floatLayoutParams.width;
			}
			if (MainApp.floatLayoutParams.y > getResources().getDisplayMetrics().heightPixels) {
				MainApp.floatLayoutParams.y = getResources().getDisplayMetrics().heightPixels - MainApp.floatLayoutParams.width;
			}

			this.windowManager.addView(MainApp.this.floatView, MainApp.floatLayoutParams);
		} catch (Exception e) {
			e.printStackTrace();
			// Not attached, so removeFloatView has nothing to remove.
			MainApp.this.floatView = null;
		}
	}
	
	/**
	 * floatView is non-null only after addFloatView succeeded, which also set windowManager, so
	 * removeView is called only on a view that was added.
	 */
	public void removeFloatView() {
		if (this.floatView != null) {
			this.windowManager.removeView(this.floatView);
			this.floatView = null;
		}
	}
	
	
	public static Context appContext;
	

	@Override
	public void onCreate() {
		super.onCreate();

		// Set before loadPreferences and the engine setup so the native speexinit call receives
		// the application context.
		appContext = getApplicationContext();

		loadPreferences();
		utf8Template = new PageTemplate(1);
		utf16Template = new PageTemplate(2);

		initThemes();

		instance = this;
		dictEngine = new SearchController();

		// The bytes returned by the native call become the engine's data before any initialize
		// call loads its lists.
		dictEngine.data = this.speexinit(appContext);
	}

	public native byte[] speexinit(Context context);


}
