package cn.velvevik.main;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.AppInfo;
import cn.velvevik.lib.AppUpdater;
import cn.velvevik.lib.OnItemSelectListener;
import cn.velvevik.lib.Record;
import cn.velvevik.lib.ToolbarPopup;

import com.analytics.agent.AppAgent;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends ActionBarActivity
{
	public EditText searchInput;
	private int viewMode = 0;
	private int theme;
	private int style;
	private int screenWidth;
	private int screenHeight;
	private boolean isBarVisible = true;
	private boolean anyToolbar1Shown = false;

	private Toolbar toolbar;
	private boolean toolbar1Button0;
	private boolean toolbar1Button2;
	private boolean toolbar1Button7;
	private ToolbarPopup colorMenu;
	private View splashView = null;
	private boolean busy;
	public SearchController engine = null;
	private WordListController contentView = null;
	private ListView favoritesList;
	private RefreshListView resultList;
	private LinearLayout dictContainer;
	private LinearLayout bottomPanel;
	private LinearLayout bottomBar2;
	private View rootView;
	private ImageButton buttonPaste;
	private ImageButton buttonHistory;
	private ImageButton buttonFavorite;
	private ImageButton buttonMenu;
	private ImageButton addFavoriteButton;
	private ImageButton backButton1;
	private ImageButton nextButton;
	private ImageButton backButton2;
	private ImageButton buttonClear;
	boolean ready = false;
	private int orientation = 1;
	private boolean searchOne = false;
	private boolean ascending = true;
	private boolean fullScreen3 = false;
	private boolean historyDirty = true;
	private int displayMode;
	private int oneDictPos;
	SensorListener sensorListener = null;
	private MultiSearchWorker fuzzyThread = null;
	private SearchWorker fullSearchThread = null;
	private ProgressDialog progressDialog;
	private int fullSum;
	private int fuzzySum;
	private long endTime;
	private int dictConfigPos;
	private AppUpdater updater = null;
	Animation fadeInAnim;
	private FrameLayout backgroundFrame;
	LayoutAnimationController listAnimation, layoutAnimation;
	InputMethodManager inputMethodManager;
	private List<AppInfo> cachedResults = null;
	private boolean startupDone, menuShown;
	AdView adView = null;
	boolean adLoaded = false;
	private CountdownThread countdownThread = null;
	private String title;

	/**
	 * Runs a three-second countdown off the UI thread and reports to actionHandler. It posts arg1
	 * 0 at the start, then arg1 1 with the tick (1 to 3) once a second. If not cancelled, it
	 * finishes with arg1 2 and baseValue + tick; after restart(2), the final message carries 2 + 4
	 * = 6.
	 */
	public class CountdownThread extends Thread
	{
		/**
		 * Volatile so a cancel set from another thread is seen by the loop without locking.
		 */
		public volatile boolean cancelled = false;
		private int baseValue = -1, tick = 1;

		/**
		 * Resets the tick, so calling this while running gives the full three seconds again.
		 */
		public void restart(int base)
		{
			baseValue = base;
			tick = 1;
		}

		public void run()
		{
			Message message = new Message();
			message.arg1 = 0;
			actionHandler.sendMessage(message);
			// An interrupt only cuts one sleep short; the loop keeps going until tick reaches 4 or
			// cancelled is set.
			while (tick < 4 && !cancelled)
			{
				try
				{
					sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// A fresh Message each time, because a sent Message belongs to the queue and
				// cannot be sent again.
				message = new Message();
				message.arg1 = 1;
				message.arg2 = tick;
				actionHandler.sendMessage(message);

				tick++;
			}
			// No final message after a cancel, so the receiver never acts on an aborted countdown.
			if (!cancelled)
			{
				message = new Message();
				message.arg1 = 2;
				message.arg2 = baseValue + tick;
				actionHandler.sendMessage(message);
			}
		}
	}

	/**
	 * Callbacks before ready are ignored. Ringing pauses audio and drops queued auto-advance
	 * messages; returning to idle posts what 0, arg1 1 to resume.
	 */
	class CallStateListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			if (ready)
			{
				switch (state)
				{
					case TelephonyManager.CALL_STATE_IDLE:
						if (autoNextHandler != null)
						{
							Message message = new Message();
							message.what = 0;
							message.arg1 = 1;
							autoNextHandler.sendMessage(message);
						}
						break;

					case TelephonyManager.CALL_STATE_RINGING:
						if (autoNextHandler != null)
							autoNextHandler.removeMessages(0);
						engine.pauseAudio();
						break;

					default:
						break;
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

	private void showLoadConfigDialog()
	{
		List<String> names = engine.getDictManager().configs.getNames();

		if (names == null || names.size() == 0)
			showToast(getResources().getString(R.string.msg_no_config), false);
		else
		{
			final List<AppInfo> items = new ArrayList<AppInfo>();
			Drawable icon = getResources().getDrawable(R.drawable.group);

			for (int i = 0; i < names.size(); i++)
			{
				AppInfo entity = new AppInfo();
				entity.icon = icon;
				entity.label = names.get(i);
				items.add(entity);
			}
			ItemAdapter adapter = new ItemAdapter(this, items, ItemAdapter.MODE_CHECKABLE, dictConfigPos);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_load_config_title);
			builder.setSingleChoiceItems(adapter, dictConfigPos, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Cached results are dropped before loading, even if the load then fails.
					cachedResults = null;
					if (engine.getDictManager().configs.load(which, engine.getDictManager().getLibraryPath(), engine.getDictManager().getRecords()))
					{
						// Updated only on a successful load, so the checked row always shows the
						// last config that loaded.
						dictConfigPos = which;
						showToast(getResources().getString(R.string.msg_load_config_ok), true);
						engine.getDictManager().refresh();
						engine.getDictManager().saveConfig(MainActivity.this);
						AppAgent.onEvent(MainActivity.this, "main_loadconfig");

						resultList.setLayoutAnimation(listAnimation);
						if (engine.showDictList(theme))
						{
							// Navigation and the single-dictionary position are reset because old
							// indices may not fit the new dictionary list.
							engine.setNavState((SearchController.NavState) null);
							oneDictPos = 0;
							showDictSetup(false, false);
							String keyword = searchInput.getText().toString().trim();
							if (keyword.length() > 0)
							{
								engine.clearList();
								if (viewMode == 1)
								{
									searchInput.setText(keyword);
									// The current word is read before searchAndSelect and restored
									// after, so the view stays on the same word.
									String word = engine.getCurrentWord();
									engine.searchAndSelect(engine.getCurrentWord(), false, searchOne, false, 0, 0, 0);
									engine.setCurrentWord(word, false);
								}
								else
									searchInput.setText(keyword);
							}
						}
						else
							showDictSetup(true, false);
					}
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	private void showMiniSetupDialog()
	{
		String[] items = getResources().getStringArray(R.array.mini_list_preference);
		if (items.length > 0)
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.my_select_dialog_singlechoice, items);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.setup_mini_title);
			// displayMode doubles as the preselected row, so it must stay a valid index into
			// mini_list_preference.
			builder.setSingleChoiceItems(adapter, displayMode, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					displayMode = which;
					engine.setViewMode(displayMode);
				}
			});
			builder.show();
		}
	}

	private void showOrientationDialog()
	{
		String[] items = getResources().getStringArray(R.array.orientation_list_preference);
		if (items.length > 0)
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice, items);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.setup_orientation_dlg_title);
			builder.setSingleChoiceItems(adapter, orientation, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					if (which != orientation)
					{
						orientation = which;
						// The list array order must match these values: 1 portrait, 2 landscape,
						// any other index follows the user setting.
						if (orientation == 1)
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						else if (orientation == 2)
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						else
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					}
				}
			});
			builder.show();
		}
	}

	private void showDictListDialog()
	{
		int count = 0, sel = engine.getDictManager().getCurrentIndex();
		Record r;
		final List<AppInfo> items = new ArrayList<AppInfo>();
		int total = engine.getDictManager().getCount();
		for (int i = 0; i < total; i++)
		{
			r = engine.getDictManager().getRecord(i);
			// Only visible, non-expandable records are listed. For example, with sel 3 and record
			// 1 hidden, sel becomes 2. If the current record is hidden, sel lands on the next
			// visible entry.
			if (r == null || !r.visible || r.expandable)
			{
				// keep the selection pointing at the same entry after hidden ones are skipped
				if (count < sel)
					sel--;
				continue;
			}
			AppInfo entity = new AppInfo();
			entity.label = r.name;
			entity.versionCode = r.level;
			entity.icon = r.icon;
			// category keeps the manager index, because the dialog position differs once records
			// are skipped.
			entity.category = i;
			items.add(entity);
			count++;
		}

		if (items.size() > 0)
		{
			ItemAdapter adapter = new ItemAdapter(this, items, 1, sel);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_list_dic_title);
			builder.setSingleChoiceItems(adapter, sel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					engine.getDictManager().setCurrentIndex(items.get(which).category);
					resultList.setLayoutAnimation(listAnimation);
					engine.showDictList(theme);
					oneDictPos = 0;
					dialog.dismiss();
					String keyword = searchInput.getText().toString().trim();
					if (keyword.length() > 0)
					{
						engine.clearList();
						searchInput.setText(keyword);
					}
				}
			});
			builder.show();
		}
	}

	private void openSetup()
	{
		AppAgent.onEvent(this, "main_gosetup");
		Intent intent = new Intent(this, SetupActivity.class);
		intent.putExtra("Orientation", orientation);
		intent.putExtra("LightTheme", theme);
		intent.putExtra("FullScreen", fullScreen3);
		saveSettings();
		startActivity(intent);
	}

	private void toggleColorMenu()
	{
		if (adLoaded)
			showColorMenu();
		else
		{
			countdownThread = new CountdownThread();
			// Without a loaded ad, the countdown runs instead of the menu opening; its final
			// message carries 6.
			countdownThread.restart(2);
			countdownThread.start();
		}
	}

	private void showColorMenu()
	{
		if (colorMenu == null)
		{
			String[] texts = getResources().getStringArray(R.array.menu_dict_color);
			int[] icons = new int[]{R.drawable.menu_color1, R.drawable.menu_color2, R.drawable.menu_color3, R.drawable.menu_color4, R.drawable.menu_color5, R.drawable.menu_color6};

			colorMenu = new ToolbarPopup(this, texts, icons, new OnItemSelectListener()
			{
				public void onSelected(int which)
				{
					style = which;
					applyTheme(style, true);
					// singleColor must be set first, since the tint and shade are blended from it.
					MainApp.singleColor = MainApp.blendColor(MainApp.backColor, 0);
					MainApp.singleColorTint = MainApp.blendColor(MainApp.singleColor, 1);
					MainApp.singleColorShade = MainApp.blendColor(MainApp.singleColor, 2);
					saveSettings();
					if (viewMode == 1)
						showToast(getResources().getString(R.string.msg_scheme_msg), true);
				}
			});
		}

		// The popup width is the shorter screen side, e.g. 720 on a 720x1280 screen in either
		// orientation.
		int dropWidth = screenWidth < screenHeight ? screenWidth : screenHeight;
		// In landscape main view the panel lives inside dictContainer (see
		// updateSearchBarPosition), so the popup is anchored just below that container instead.
		if (viewMode != 0 || screenWidth <= screenHeight)
			colorMenu.show(bottomBar2, theme != 0, dropWidth, Gravity.BOTTOM | Gravity.RIGHT, 0, bottomBar2.getHeight());
		else
		{
			int[] location = new int[2];
			dictContainer.getLocationOnScreen(location);
			colorMenu.show(dictContainer, theme != 0, dropWidth, Gravity.TOP | Gravity.RIGHT, 0, location[1] + dictContainer.getHeight());
		}
	}

	private void downloadUpdate()
	{
		// The updater is created once and reused across calls; no download starts without a
		// network.
		if (updater == null)
			updater = new AppUpdater(this, 783, null, true);
		if (!updater.isNetworkAvailable())
			showToast(getResources().getString(R.string.msg_update_error2), true);
		else
			updater.startDownload("BlueDictPro.apk");
	}

	private void registerShakeListener()
	{
		SensorManager sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The listener is built once; later calls register the same instance again.
		if (sensorListener == null)
		{
			sensorListener = new SensorListener()
			{
				float x, y;
				long lastSampleTime, lastShakeTime = 0;
				float prevX = 0, prevY = 0;
				float shakeRate = 0.0f;

				public void onSensorChanged(int sensor, float[] values)
				{
					if (sensor == SensorManager.SENSOR_ACCELEROMETER)
					{
						long now = System.currentTimeMillis();
						// Samples at most every 100 ms, so dist is always above 100 and never
						// zero.
						if (now - lastSampleTime > 100)
						{
							long dist = now - lastSampleTime;
							lastSampleTime = now;
							x = values[SensorManager.DATA_X];
							y = values[SensorManager.DATA_Y];
							// prevX 0 means no previous sample, so the first reading only seeds
							// prevX and prevY. A true X reading of exactly 0 is skipped the same
							// way.
							if (prevX != 0)
								shakeRate = Math.abs(x + y - prevX - prevY) / dist * 10000.0f;
							// At most one shake counts per second, and only viewMode 1 advances
							// the word.
							if (shakeRate > 800.0f && now - lastShakeTime > 1000)
							{
								lastShakeTime = now;
								if (viewMode == 1)
									nextKeyword(ascending ? 0 : -1);
							}
							prevX = x;
							prevY = y;
						}
					}
				}

				public void onAccuracyChanged(int sensor, int accuracy)
				{
				}
			};
		}
		sensorMgr.registerListener(sensorListener, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);
	}

	private List<String> listTextFiles(String root)
	{
		File file = new File(root);
		File[] subFile = file.listFiles();
		// Null when root is not a readable directory. The result holds bare names; the length
		// check drops a file named just ".txt".
		if (subFile == null)
			return null;
		List<String> subFolder = new ArrayList<String>();
		String fileName;
		for (File aSubFile : subFile)
		{
			fileName = aSubFile.getName();
			if (fileName.length() >= 5 && fileName.toLowerCase().endsWith(".txt"))
				subFolder.add(fileName);
		}
		return subFolder;
	}

	private void updateSearchBarPosition(int w, int h)
	{
		// isBarVisible records where bottomPanel lives, so each move runs once per orientation
		// change. Landscape narrower than 800, or a square screen, leaves it where it is.
		if (w >= 800 && w > h && isBarVisible)
		{
			isBarVisible = false;
			// The panel is removed from one parent before being added to the other; a View with a
			// parent cannot be added again.
			bottomBar2.removeView(bottomPanel);
			bottomBar2.setVisibility(View.GONE);
			bottomPanel.setVisibility(anyToolbar1Shown ? View.VISIBLE : View.GONE);
			dictContainer.addView(bottomPanel);
		}
		if (w < h && !isBarVisible)
		{
			isBarVisible = true;
			dictContainer.removeView(bottomPanel);
			bottomBar2.addView(bottomPanel);
			bottomBar2.setVisibility(anyToolbar1Shown ? View.VISIBLE : View.GONE);
			bottomPanel.setVisibility(anyToolbar1Shown ? View.VISIBLE : View.GONE);
		}
	}

	private void showSplash(LayoutInflater inflater, int set)
	{
		// Set 1 shows the main root view, 2 the black splash, and anything else the default
		// splash. Views are bound after setContentView in every case.
		switch (set)
		{
			case 1:
				splashView = null;
				setContentView(rootView);
				break;

			case 2:
				splashView = inflater.inflate(R.layout.main_black_splash, null);
				setContentView(splashView);
				break;

			default:
				splashView = inflater.inflate(R.layout.main_splash, null);
				setContentView(splashView);
				break;
		}
		initToolbarAndViews();
	}

	private void updateSearchFocus(EditText editText, boolean hasFocus, boolean busy, int delay)
	{
		if (ready)
		{
			// Showing focus posts arg1 1 with the EditText to messageHandler after delay ms.
			// Losing focus hides the keyboard and restores fullscreen when fullScreen3 is set.
			if (hasFocus && busy)
			{
				searchInput.requestFocus();
				searchInput.setFocusable(true);
				searchInput.setFocusableInTouchMode(true);
				Message message = new Message();
				message.arg1 = 1;
				message.obj = editText;
				messageHandler.sendMessageDelayed(message, delay);
			}
			else if (!hasFocus)
			{
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				if (fullScreen3)
					setSystemUiFullscreen(true);
			}
		}
	}

	private void startFuzzySearch(String keyword, List<AppInfo> keywords, int range, int count)
	{
		// Only one fuzzy search runs at a time; a null or empty keyword is ignored.
		if (keyword != null && !keyword.equals("") && fuzzyThread == null)
		{
			fullSum++;
			AppAgent.onEvent(this, "main_fuzzysearch");
			endTime = System.currentTimeMillis();
			saveSettings();
			progressDialog = new ProgressDialog(this);

			fuzzyThread = new MultiSearchWorker();
			fuzzyThread.configure(keyword, keywords, range, count);
			progressDialog.setTitle(R.string.fuzzy_dlg_title);
			progressDialog.setMessage(getResources().getString(R.string.fuzzy_dlg_msg));
			// Not cancelable, so only the stop button ends the search.
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setButton(getResources().getString(R.string.dialog_stop_search), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					if (progressDialog == null || fuzzyThread != null)
					{
						fuzzyThread.stopRequested = true;
						try
						{
							// join blocks the UI thread until the worker sees stopRequested and
							// exits.
							fuzzyThread.join();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
			progressDialog.show();
			fuzzyThread.start();
		}
	}

	private void startFullSearch(String s, List<AppInfo> keywords, int dicIndex, int wordIndex, boolean recheck)
	{
		// Only one full search runs at a time; a null or empty string is ignored.
		if (s != null && !s.equals("") && fullSearchThread == null)
		{
			progressDialog = new ProgressDialog(this);

			fullSearchThread = new SearchWorker();
			fullSearchThread.configure(s, keywords, dicIndex, wordIndex, recheck);
			progressDialog.setTitle(R.string.dialog_full_search_title);
			progressDialog.setMessage(getResources().getString(R.string.fuzzy_dlg_msg));
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			fuzzySum++;
			progressDialog.setButton(getResources().getString(R.string.dialog_stop_search), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					if (progressDialog == null || fullSearchThread != null)
					{
						fullSearchThread.stopRequested = true;
						try
						{
							// join blocks the UI thread until the worker sees stopRequested and
							// exits.
							fullSearchThread.join();
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
			progressDialog.show();
			fullSearchThread.start();
		}
	}

	private void showSpeakListDialog(final ArrayList<String> items)
	{
		if (items.size() > 0)
		{
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_list_speak_title);
			// -1 preselects nothing; picking an entry puts its text into the search box.
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					searchInput.setText(items.get(which));
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	private void showFavorites(boolean scroll, boolean byName, boolean changed)
	{
		AppAgent.onEvent(this, "main_gofavorites");
		if (contentView == null)
			contentView = new WordListController(this, this, favoritesList, true);
		favoritesList.setLayoutAnimation(listAnimation);
		if (changed)
		{
			// The list is reloaded only when both changed and historyDirty are set, and the byName
			// sort is reset only on that reload.
			if (historyDirty)
			{
				if (byName)
					contentView.resetSort();
				contentView.setData(engine.getFavorites(), engine.getDictManager().getDictionaries(), theme, null, true);
				historyDirty = false;
			}
			if (contentView.getCount2() > 0)
				showToast(getResources().getString(R.string.msg_myfavorites_count) + contentView.getCount2(), false);
			contentView.scrollToSelected();
		}
		if (DictPanel.actionMode != null)
			DictPanel.actionMode.finish();
		title = getResources().getString(R.string.favorites_title);
		toolbar.setTitle(title);
		toolbar.setVisibility(View.VISIBLE);
		dictContainer.setVisibility(View.GONE);
		setImeVisible(false);

		backgroundFrame.setVisibility(View.VISIBLE);
		// This reads the previous viewMode, so it must stay before viewMode is set to 2.
		if (viewMode != 3)
			backgroundFrame.startAnimation(fadeInAnim);
		engine.clearHistory();
		viewMode = 2;
		invalidateOptionsMenu();
		Message message = new Message();
		message.arg1 = 5;
		messageHandler.sendMessageDelayed(message, 500);
	}

	private boolean isSameDay(long start)
	{
		Date now = new Date(System.currentTimeMillis());
		Date old = new Date(start);
		// Compares local calendar day only, ignoring time of day. getYear is offset from 1900 on
		// both sides, so the comparison holds.
		return now.getYear() == old.getYear() && now.getMonth() == old.getMonth() && now.getDate() == old.getDate();
	}

	private List<String> listHomePackages()
	{
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);

		List<ResolveInfo> resolveInfo = packageManager
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Returns package names of every activity that answers the HOME intent, or null when the
		// query returns null.
		if (resolveInfo == null)
			return null;
		for (ResolveInfo ri : resolveInfo)
		{
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

	private void showThemeDialog()
	{
		String[] items = getResources().getStringArray(R.array.theme_list_preference);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.my_select_dialog_singlechoice, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setup_theme_summary);
		builder.setSingleChoiceItems(adapter, theme, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				// The scheme and both dictionary panels are refreshed only when the theme actually
				// changes.
				if (which != theme)
				{
					theme = which;
					applyColorScheme(theme);
					engine.refreshOneDict(theme);
					engine.refreshMultiDict(theme);
				}
			}
		});
		builder.show();
	}
}
