package cn.velvevik.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.SensorListener;
import android.media.AudioManager;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v4.view.p;
import android.support.v4.view.q;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.DictEntry;
import cn.velvevik.lib.Dicts3;
import cn.velvevik.lib.OnItemSelectListener;

import com.stats.agent.StatsAgent;
import com.google.android.gms.ads.AdView;
import java.util.List;

public class MainActivity extends ActionBarActivity {
	private ImageButton toolbarButton;
	private boolean autoPaste;
	private boolean autoPronounce;
	private boolean showPhonetic;
	private boolean singleClickLookup;
	private boolean longClickLookup;
	private boolean hideStatusBar;
	private boolean showTabs;
	private boolean rememberPosition;
	private boolean autoUpdate;
	private ImageButton booksModeButton;
	private ImageButton drawerButton;
	private RefreshListView resultList;
	private RefreshListView historyListView;
	private boolean toolbar1Button0;
	private boolean toolbar1Button1;
	private boolean toolbar1Button3;
	private boolean toolbar1Button4;
	private boolean toolbar1Button5;
	private ImageButton searchModeButton;
	private boolean fullScreen;
	private boolean fullScreen2;
	private int displayMode;
	private boolean fastScroll;
	private boolean clipboardMonitoring;
	private int backgroundStyle;
	private LinearLayout contentLayout2;
	private FastScrollView scrollView;
	private boolean ignoreSearchChange;
	private long lastClickTime;
	private int clickCount;
	private boolean addCountBrows;
	private int oneDictPos;
	private int fontSize;
	private int theme;
	private Toolbar toolbar;
	private View drawerContent;
	Animation fadeInAnimation;
	LayoutAnimationController listAnimation;
	Animation fadeOutAnimation;
	LayoutAnimationController historyListAnimation;
	public EditText searchInput;
	public GestureDetector.OnGestureListener gestureListener;
	/**
	 * 0 search, 1 word view, 2 favourites, 3 history, as used in the key and menu handlers.
	 */
	private int viewMode = 0;
	/**
	 * The list mode a word was opened from, used when back runs out of lookup history.
	 */
	private int lastViewMode = 0;
	private boolean isScrollEnabled = true;
	private boolean isRestoring = false;
	public SearchController engine = null;
	private WordListController contentView = null;
	boolean ready = false;
	boolean firstResume = true;
	private int orientation = 1;
	private boolean searchOne = false;
	private boolean ascending = true;
	private boolean bottomLocked = false;
	private boolean autoSpeech = false;
	private boolean isWrapText = true;
	private boolean popupWindow = false;
	private boolean notificationEnabled = false;
	private boolean confirmExit = false;
	private boolean exitOnBack = false;
	private boolean historyDirty = true;
	private boolean keepHistory = true;
	private boolean autoScrollEnabled = true;
	SensorListener sensorListener = null;
	private List<DictEntry> cachedResults = null;
	AdView adView = null;
	private DrawerLayout drawerLayout = null;
	private android.support.v7.view.b actionMode = null;

	/**
	 * 来电时暂停朗读，挂断后恢复
	 */
	class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Call events are ignored until the activity is ready. Ringing cancels pending what 0
			// messages and stops speech; idle posts what 0 with arg1 1. Off-hook does nothing, so
			// nothing is posted again until the call ends.
			if (ready) {
				switch (state) {
				case 0 : // 空闲
					if (autoNextHandler != null) {
						Message message = new Message();
						message.what = 0;
						message.arg1 = 1;
						autoNextHandler.sendMessage(message);
					}
					break ;
				case 1 : // 响铃
					if (autoNextHandler != null) {
						autoNextHandler.removeMessages(0);
					}
					engine.stopSpeaking();
					break ;
				default :
					break ;
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

	/**
	 * 创建（显示）Option菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Before the activity is ready the menu stays empty, and an open drawer shows no items
		// from this activity.
		if (!ready)
			return true ;

		if (drawerLayout.j(drawerContent)) {
			return super.onCreateOptionsMenu(menu) ;
		}

		if (viewMode == 0 || viewMode == 1) {
			getMenuInflater().inflate(R.menu.main, menu) ;
			if (!isScrollEnabled)
				p.a(menu.findItem(R.id.menu_speak), MenuItem.SHOW_AS_ACTION_NEVER);

			// Each toolbar1Button flag set to true hides its menu item.
			if (toolbar1Button0)
				menu.findItem(R.id.menu_list).setVisible(false);

			if (toolbar1Button1)
				menu.findItem(R.id.menu_load).setVisible(false);

			if (toolbar1Button3)
				menu.findItem(R.id.menu_search_mode).setVisible(false);

			if (toolbar1Button4)
				menu.findItem(R.id.menu_fuzzy).setVisible(false);

			if (toolbar1Button5)
				menu.findItem(R.id.menu_full_search).setVisible(false);
		} else if (viewMode == 2 || viewMode ==3) {
			getMenuInflater().inflate(R.menu.history, menu) ;
			if (viewMode == 2) {
				// The add-counts toggle applies only to favourites (mode 2) and is hidden for
				// history.
				menu.findItem(R.id.menu_add_counts).setChecked(addCountBrows) ;
			} else {
				menu.findItem(R.id.menu_add_counts).setVisible(false) ;
			}
			switch (contentView.getSortMode()) {
			case 0 :
				menu.findItem(R.id.menu_sort_count).setChecked(true);
				break;
			case 1 :
				menu.findItem(R.id.menu_sort_time).setChecked(true);
				break;
			case 2 :
				menu.findItem(R.id.menu_sort_name).setChecked(true);
				break;
			}

			SearchView searchView = (SearchView)q.a(menu.findItem(R.id.menu_search)) ;
			if (searchView != null) {
				searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.c() {
					@Override
					public boolean a(String query) {
						return true;
					}

					@Override
					public boolean b(String query) {
						// Each text change filters the current list again with the trimmed query;
						// submit is consumed and does nothing.
						if (contentView != null) {
							if (viewMode == 2)
								contentView.setData(engine.getFavoriteList(), engine.getDictManager().getDictList(), theme, query.trim(), true) ;
							else if (viewMode == 3)
								contentView.setData(engine.getHistoryList(), engine.getDictManager().getDictList(), theme, query.trim(), false) ;
						}
						return true ;
					}
				}) ;
			}
		}

		return super.onCreateOptionsMenu(menu) ;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy() ;
		// This flag is cleared just before the activity finishes itself to restart (language or
		// folder change), so that teardown skips the service start and the process kill below.
		if (autoScrollEnabled) {
			if (adView != null)
				adView.c();
			if (popupWindow || clipboardMonitoring) {
				startService(new Intent(MainActivity.this, Dicts3.class));
			} else if (!exitOnBack) {
				if (engine != null) engine.release();
				// Reached only when neither the popup window nor clipboard monitoring needs the
				// process kept alive and back does not already exit; the engine is released before
				// the process is killed.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
	
	//钩住硬件按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// On the two listed device brands the menu key is swallowed on both down and up; onKeyUp
		// repeats the same test.
		if (keyCode == KeyEvent.KEYCODE_MENU && ("LGE".equalsIgnoreCase(android.os.Build.BRAND) || "Meizu".equalsIgnoreCase(android.os.Build.BRAND)))
			return true;

		if (engine == null)
			return true;

		// Order matters: an open action mode closes first, then an open drawer, and while the
		// engine is not ready every key, back included, is consumed.
		if (actionMode != null) {
			actionMode.c() ;
			return true ;
		} else if (drawerLayout.j(drawerContent)) {
			drawerLayout.b() ;
			return true ;
		} else if (!engine.isReady()) {
			return true ;
		} else if (viewMode == 1) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (DictPanel.actionMode != null)
					DictPanel.actionMode.c();
				else if (engine == null){
					;
				} else if (!engine.handleBack(true)) {
					// handleBack gets the first chance at back. After that the lookup history is
					// popped, and an empty history returns to the list the word was opened from (3
					// history, 2 favourites), or else to search mode.
					SearchController.NavState state = engine.popHistory();
					if (state == null) {
						if (exitOnBack) {
							exitApp() ;
						} else if (lastViewMode == 3) {
							showHistory(false);
						} else if (lastViewMode == 2) {
							showFavorites(false, false, false);
						} else {
							switchMode(0);
							searchInput.selectAll();
						}
					} else {
						engine.setNavState(state) ;
						// Index 0 picks the first entry and -1 the last, depending on sort
						// direction.
						if (engine.searchAndSelect(state.word, false, searchOne, false, 0, 0, 0))
							lookupAt(ascending ? 0 : -1, false);
					}
				}
				return true ;
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				switchMode(0);
				searchInput.selectAll();
				return true ;
			}
		} else if (viewMode == 2 || viewMode == 3) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				switchMode(0) ;
				return true ;
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				switchMode(0) ;
				searchInput.selectAll();
				return true ;
			}
		} else if (viewMode == 0) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (confirmExit) {
					showExitDialog();
				} else {
					exitApp() ;
				}
				return true ;
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH){
				return true ;
			}
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (viewMode == 1 && isWrapText && scrollView.getScrollY() > 0) {
				// Volume up pages back by one screen less 30 px, so 30 px of the previous view
				// stays visible; with scrollY 1000 and height 800 the target is 230.
				int y = scrollView.getScrollY() - scrollView.getHeight() + 30 ;
				scrollView.smoothScrollTo(scrollView.getScrollX(), y) ;
			} else if (!(viewMode == 1 && isWrapText)) {
				adjustVolume(AudioManager.ADJUST_RAISE) ;
			}
			return true ;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (viewMode == 1 && isWrapText && scrollView.getScrollY() + scrollView.getHeight() < contentLayout2.getHeight()) {
				// Volume down pages forward the same way; with scrollY 1000 and height 800 the
				// target is 1770. It only scrolls while the content's bottom is still below the
				// view.
				int y = scrollView.getScrollY() + scrollView.getHeight() - 30 ;
				scrollView.smoothScrollTo(scrollView.getScrollX(), y) ;					
			} else if (!(viewMode == 1 && isWrapText)) {
				adjustVolume(AudioManager.ADJUST_LOWER) ;
			}
			return true ;
		}
		return super.onKeyDown(keyCode, event) ;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU && ("LGE".equalsIgnoreCase(android.os.Build.BRAND) || "Meizu".equalsIgnoreCase(android.os.Build.BRAND)))
			return true;

		// The key-up half of a volume press is consumed in the same mode as its key-down, so the
		// pair is handled as one.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& viewMode == 1 && isWrapText)
			return true ;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent) ;
		try {
			int resultCode = intent.getIntExtra("EXTRA_RESULT_ID", 0) ;
			int gotoCode = intent.getIntExtra("EXTRA_GOTO_ID", 0) ;
			switch (gotoCode) {
			case 1 :
				switchMode(0) ;
				break ;
			case 2 :
				switchMode(2) ;
				break ;
			case 3 :
				switchMode(3) ;
				break ;
			default :
				break ;
			}
			if (resultCode == 100) {
				// These values are taken before loadPreferences overwrites them, so each setting
				// is compared with its earlier value.
				int oldTheme = theme ;
				boolean oldFastScroll = fastScroll ;
				boolean oldAutoSpeech = autoSpeech ;
				boolean oldBorder = MainApp.border ;
				boolean oldColorful = MainApp.colorful;
				int oldLanguage = MainApp.language;
				loadPreferences(true) ;
				MainApp.mainViewConfig.applyStyle(MainApp.styleSetting);
				MainApp.mainViewConfig.applyScale(MainApp.scaleSetting);
				MainApp.mainViewConfig.applyFlag(MainApp.flagSetting);
				MainApp.popupViewConfig.applyStyle(MainApp.styleSetting);
				MainApp.popupViewConfig.applyScale(MainApp.scaleSetting);
				MainApp.popupViewConfig.applyFlag(MainApp.flagSetting);

				if (oldLanguage != MainApp.language) {
					Intent intent2 = new Intent();
					intent2.setClass(MainActivity.this, MainActivity.class);
					intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //注意本行的FLAG设置
					if (MainApp.language == 0) {
						MainApp.getInstance().applyLanguage(this, true);
					}
					// The activity is recreated with CLEAR_TOP, and the teardown in onDestroy is
					// skipped.
					autoScrollEnabled = false;
					finish();
					startActivity(intent2);
					return;
				}

				String oldMdxPath = engine.getDictManager().getMdxDir() ;
				String oldSoundPath = engine.getDictManager().getSoundDir() ;
				String oldFontPath = engine.getDictManager().getFontDir() ;
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				String mdxPath = settings.getString("Mdx_Dir", oldMdxPath) ;
				String soundPath = settings.getString("Sound_Dir", oldSoundPath) ;
				String fontPath = settings.getString("Font_Dir", oldFontPath) ;
				// A stored empty folder path counts as unset and keeps the current folder.
				mdxPath = mdxPath.equals("") ? oldMdxPath : mdxPath ;
				soundPath = soundPath.equals("") ? oldSoundPath : soundPath ;
				fontPath = fontPath.equals("") ? oldFontPath : fontPath ;
				// If no folder changed, the new settings are applied in place. Any folder change
				// releases the engine, rebuilds its lists and restarts the activity.
				if (oldMdxPath.equals(mdxPath) && oldSoundPath.equals(soundPath) && oldFontPath.equals(fontPath)) {
					if (oldAutoSpeech != autoSpeech) {
						if (autoSpeech)
							registerShakeListener();
						else
							unregisterSensor();
					}
					setFullScreen(fullScreen, false) ;
					setKeepScreenOn(fullScreen2) ;
					if (oldFastScroll != fastScroll) scrollView.setFastScroll(fastScroll) ;
					
					if (oldTheme != theme) {
						// setTheme is called only when the theme changes to or from 0. Between two
						// nonzero themes the base style stays, and only colours and views are
						// refreshed.
						if (oldTheme == 0) {
                            setTheme(R.style.My_Theme_Light_NoTitleBar);
                        } else if (theme == 0) {
                            setTheme(R.style.My_Theme_NoTitleBar);
                        }
						historyDirty = true ;
                        applyColorScheme(theme);
						engine.refreshOneDict(theme) ;
						engine.refreshMultiDict(theme) ;
						updateToolbarVisibility() ;
					}

					searchModeButton.setImageResource(searchOne ? R.drawable.button_book : R.drawable.button_books) ;
					booksModeButton.setImageResource(searchOne ? R.drawable.button_book : R.drawable.button_books) ;
					if (orientation == 1)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ;
					else if (orientation == 2)
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) ;
					else
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER) ;

					if (oldColorful != MainApp.colorful || oldBorder != MainApp.border) {
						showSearch();
						// The background is black only when colourful is off and border is on;
						// every other case uses MainApp.backgroundColor.
						setBackgroundColors(!MainApp.colorful ? (MainApp.border ? Color.BLACK : MainApp.backgroundColor): MainApp.backgroundColor);
						engine.resetView();
					}
					setFullWidth(bottomLocked, false);
					engine.setContext(this) ;
					engine.setFuzzy(searchOne) ;
					engine.setFontSize(fontSize) ;
					engine.setTtsActive(keepHistory) ;
					engine.setRandomMode(backgroundStyle) ;
					engine.setViewMode(displayMode) ;
					if (viewMode == 0)
						setImeVisible(true) ;
				} else {
					engine.release() ;
					engine.initLists() ;
					Intent intent2 = new Intent();
					intent2.setClass(MainActivity.this, MainActivity.class);
					intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //注意本行的FLAG设置
					autoScrollEnabled = false;
					startActivity(intent2);
				}
			} else if (resultCode == 101) {					
				// Result 101 follows a dictionary reload. Cached results are dropped, and ready
				// now depends on whether any dictionary list could be shown.
				cachedResults = null ;
				engine.getDictManager().reloadDicts(this);
				resultList.setLayoutAnimation(listAnimation);
				switchMode(0) ;
				if (engine.showDictList(theme)) {
					ready = true ;
					oneDictPos = 0 ;
					showDictSetup(false, false) ;
				} else {
					ready = false ;
					showDictSetup(true, false) ;
				}
				String word = searchInput.getText().toString().trim() ;
				// The trimmed word is written back only when non-empty, so an empty field stays
				// untouched.
				if (word.length() > 0) searchInput.setText(word) ;
			} else if (resultCode == 102) {
				String word = intent.getStringExtra("HEADWORD") ;
				if (word != null && !word.equals("")) {
					engine.openWord(word, null, null);
				}
			} else if (resultCode == 110) {
				String word = intent.getStringExtra("HEADWORD") ;
				if (word != null && !word.equals("")) {
					// In view mode 1 the headword opens at once; from other modes it goes through
					// the normal search intent handling.
					if (viewMode == 1) {
						engine.openWord(word, null, null);
					} else
						handleSearchIntent(intent) ;
				}
			} else {
				// The intent is stored so that later getIntent calls see the newest one.
				this.setIntent(intent) ;
				handleSearchIntent(intent) ;
			}
		} catch (Exception e) {
			e.printStackTrace() ;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_return :
			switchMode(0) ;
			break ;
		case R.id.menu_exit :
			if (confirmExit) {
				showExitDialog();
			} else {
				exitApp() ;				
			}
			break ;
		case R.id.menu_editor :
			actionMode = b(actionModeCallback);
			// The toolbar stays hidden while multi-select is active; the action mode title shows
			// the selected count.
			toolbar.setVisibility(View.GONE) ;
			if (contentView != null)
				contentView.setMultiChoice(true, new OnItemSelectListener() {
					@Override
					public void onItemsSelected(int counts) {
						if (actionMode != null) {
							actionMode.b(String.format(getResources().getString(R.string.action_mode_selected), counts));
						}
					}
				});
			break ;
		case R.id.menu_add_counts :
			addCountBrows = !addCountBrows ;
			if (contentView != null) contentView.setFuzzy(addCountBrows) ;
			item.setChecked(addCountBrows) ;
			break ;
		case R.id.menu_sort_count :
			if (contentView != null) {
				contentView.setSortMode(0);
				item.setChecked(true) ;
			}
			break ;
		case R.id.menu_sort_time :
			if (contentView != null) {
				contentView.setSortMode(1);
				item.setChecked(true) ;
			}
			break ;
		case R.id.menu_sort_name :
			if (contentView != null) {
				contentView.setSortMode(2);
				item.setChecked(true) ;
			}
			break ;
		case R.id.menu_clear :
			if (contentView != null) contentView.showClearDialog();
			break ;
		case R.id.menu_export :
			showExportDialog(viewMode == 2);
			break ;
		case R.id.menu_import :
			showImportDialog(viewMode == 2);
			break ;
		case R.id.menu_speak :
			try {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT,getResources().getString(R.string.dialog_speak_title));
				// Request code 3 marks speech recognition results. A device without a recognizer
				// gets a toast instead.
				startActivityForResult(intent, 3);
			} catch (ActivityNotFoundException e) {
				showToast(getResources().getString(R.string.msg_recognize_speech), true);
			}
			break ;
		case R.id.menu_list :
			showDictListDialog();
			break ;
		case R.id.menu_load :
			showLoadDialog();
			break ;
		case R.id.menu_search_mode :
			searchOne = !searchOne ;
			if (searchOne) {
				showToast(getResources().getString(R.string.msg_search_one_mode), true) ;
			} else {
				showToast(getResources().getString(R.string.msg_search_all_mode), true) ;
			}
			engine.setFuzzy(searchOne) ;
			String word = searchInput.getText().toString() ;
			if (word.length() > 0) {
				// The result list is cleared and the text set again so the search runs in the new
				// mode; in view mode 1 the current word is looked up again too.
				engine.clearList() ;
				searchInput.setText(word) ;
				if (viewMode == 1)
					engine.searchAndSelect(engine.getCurrentWord(), false, searchOne, false, 0, 0, 0);
			}
			searchModeButton.setImageResource(searchOne ? R.drawable.button_book : R.drawable.button_books) ;
			break ;
		case R.id.menu_fuzzy :
			// Fuzzy and full-text search start only when at least one dictionary is loaded.
			if (engine.getDictManager().getDictCount() > 0)
				startSearch();
			break ;
		case R.id.menu_full_search :
			if (engine.getDictManager().getDictCount() > 0)
				startFullSearch() ;
			break ;
		case R.id.menu_help :
			engine.getDictManager().loadHelpDict(this);
			engine.getDictManager().resetSelection();
			resultList.setLayoutAnimation(listAnimation);
			engine.showDictList(theme);
			searchInput.setText("") ;
			setImeVisible(false);
			// The help dictionary replaces the list, so selection, input and position are reset to
			// the start.
			oneDictPos = 0 ;
			break ;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause() ;
		if (adView != null) adView.b();
		StatsAgent.onPause(this);
	}

	@Override
	protected void onRestart() {
		// This undo step runs only after onStop saw the app on top and started the service or
		// notification.
		if (isRestoring) {
			isRestoring = false ;
			if (notificationEnabled)
				cancelNotification();
			if (popupWindow || clipboardMonitoring) {
				stopService(new Intent(this, Dicts3.class));
			}
		}
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) adView.a();
		StatsAgent.onResume(this);
		StatsAgent.setDebugMode(false);
		// Views are handed to the engine only when it has none, so a plain resume does not bind
		// them twice.
		if (engine != null && !engine.hasViews()) {
			engine.setViews(scrollView, contentLayout2);
			engine.setFuzzy(searchOne) ;
			engine.setTopList(resultList) ;
			engine.setBottomList(historyListView) ;
			engine.setContext(this) ;
			engine.setMainActivity(this);
		}
		if (ready && viewMode == 0)
			setImeVisible(true);

	} 

	/**
	 * ACTIVITY 不在前台时，回调此方法，
	 * 可以在方法内部进行清理工作。
	 * 如需要返回，再调用onRestart()，onResume()
	 */
	@Override
	protected void onStop() {
		// Settings are saved, and the service or notification is shown, only when isTopAppInList
		// holds.
		if (isTopAppInList()) {
			saveSettings() ;
			isRestoring = true ;
			if (popupWindow || clipboardMonitoring) {
				startService(new Intent(this, Dicts3.class));
			} 

			if (notificationEnabled)
				showNotification(R.drawable.notificaiton_icon);
		}
		super.onStop() ;
	}

	/**
	 * 切换页面宽度
	 */
	public void toggleFullWidth() {
		bottomLocked = !bottomLocked ;
		setFullWidth(bottomLocked, true) ;
	}

	public boolean isIgnoringSearchChange() {
		return ignoreSearchChange ;
	}

	public int getHistoryCount() {
		return clickCount ;
	}

	public long getLastTimestamp() {
		return lastClickTime ;
	}


}
