package cn.velvevik.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.AppUpdater;
import cn.velvevik.lib.Dicts3;

import com.stats.event.EventLogger;
import com.google.android.gms.ads.AdView;

public class MainActivity extends ActionBarActivity {
	private boolean extraFlag;
	private boolean isScrollEnabled;
	private ImageButton backButton2;
	private ImageButton addFavoriteButton;
	private ImageButton booksModeButton;
	private ImageButton buttonJump;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton buttonFavorites;
	private ImageButton buttonHistory;
	private RefreshListView resultList;
	private RefreshListView historyListView;
	private ListView keywordList;
	private FrameLayout contentFrame;
	private View rootView;
	private FrameLayout historyFrame;
	private FrameLayout emptyStateFrame;
	private TextView emptyStateText;
	private LinearLayout homeBar;
	private LinearLayout bottomBar2;
	private LinearLayout bottomBar3;
	private LinearLayout adLayout;
	private ImageButton autoNextButton;
	private ImageButton soundButton;
	private ImageButton exitButton;
	private ImageButton searchModeButton;
	private boolean fullScreen;
	private int displayMode;
	private boolean fastScroll;
	private boolean clipboardMonitoring;
	private int ttsLanguage;
	private LinearLayout contentLayout;
	private FastScrollView scrollView;
	private String title;
	private int screenWidth;
	private int screenHeight;
	private int selectedPosition;
	private int fontSize;
	private Toolbar toolbar;
	private View drawerContent;
	Animation fadeInAnim;
	Animation fadeOutAnim;
	Animation menuFadeOut;
	Animation fadeOutAnimation;
	LayoutAnimationController layoutAnimation;
	InputMethodManager inputMethodManager;
	public GestureDetector.OnGestureListener gestureListener;
	private int viewMode = 0;
	private int lastViewMode = 0;
	private boolean anyToolbar1Shown = false;
	private boolean anyMenuEnabled = false;
	public SearchController engine = null;
	private boolean searchOne = false;
	private boolean bottomLocked = false;
	private boolean autoSpeech = false;
	private boolean popupWindow = false;
	private boolean ttsActive = true;
	AdView adView = null;
	private DrawerLayout drawerLayout = null;
	MenuHandler menuHandler = new MenuHandler();
	private View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The clicked view id travels in arg1 and is handled 180 ms later.
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = v.getId();
			menuHandler.sendMessageDelayed(msg, 180);
			drawerLayout.b();
		}
	};
	private View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ready) {
				switchMode(0);
				// Selecting the whole query lets the next typed word replace it.
				searchInput.selectAll();
			}
		}
	};
	private View.OnClickListener favoritesClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ready)
				showWordList(false);
		}
	};
	private View.OnClickListener historyClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ready)
				showWordList(true);
		}
	};
	private View.OnClickListener prevClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ready)
				jumpPrevious();
		}
	};
	private View.OnClickListener nextClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ready)
				nextKeyword(ascending ? 0 : -1);
		}
	};
	private View.OnClickListener sndClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ready) {
				EventLogger.onEvent(MainActivity.this, "main_sound");
				lookupWord(true, ascending ? 0 : -1, true);
			}
		}
	};
	private View.OnClickListener exitClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(confirmExit)
				showExitDialog();
			else
				exitApp();
		}
	};

	public class CountdownThread extends Thread {
		/**
		 * volatile so a cancel set from another thread is seen by the loop. It is only checked
		 * between one-second sleeps, so stopping can lag by up to a second.
		 */
		public volatile boolean cancelled = false;
		private int baseValue = -1;
		private int tick = 1;

		/**
		 * Resets the count to tick 1 with a new base. A run that has already left its loop is not
		 * affected.
		 */
		public void restart(int base) {
			baseValue = base;
			tick = 1;
		}

		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = 0;
			actionHandler.sendMessage(msg);
			// At most three progress messages are sent, with arg2 = 1, 2, 3, one second apart. An
			// interrupted sleep still falls through and sends that tick early.
			while (tick < 4 && !cancelled) {
				try {
					sleep(1000);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				msg = new Message();
				msg.arg1 = 1;
				msg.arg2 = tick;
				actionHandler.sendMessage(msg);
				tick++;
			}
			if (!cancelled) {
				msg = new Message();
				msg.arg1 = 2;
				// After the loop tick is 4 when not cancelled, so this carries baseValue + 4; with
				// the default baseValue of -1 that is 3.
				msg.arg2 = baseValue + tick;
				actionHandler.sendMessage(msg);
			}
		}
	}

	class CallStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Call state changes are ignored until the activity is ready.
			if (ready) {
				switch (state) {
				// Back to idle after a call, so message what 0 with arg1 1 goes to
				// autoNextHandler.
				case TelephonyManager.CALL_STATE_IDLE:
					if (autoNextHandler != null) {
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = 1;
						autoNextHandler.sendMessage(msg);
					}
					break;
				// While ringing, pending what 0 messages are dropped and sound is stopped.
				// Off-hook falls to default and changes nothing.
				case TelephonyManager.CALL_STATE_RINGING:
					if (autoNextHandler != null)
						autoNextHandler.removeMessages(0);
					engine.stopSound();
					break;
				default:
					break;
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}

	private void initToolbarAndViews() {
		toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// 初始设置是否全屏
		setFullScreen(fullScreen, false);
		f().a(true);

		drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer);
		drawerContent = drawerLayout.findViewById(R.id.drawer_view);
		drawerContent.findViewById(R.id.menu1).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu2).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu3).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu4).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu5).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu6).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu7).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu8).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu9).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu10).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu11).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu12).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu13).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu_exit).setOnClickListener(menuClick);
		drawerContent.findViewById(R.id.menu_about).setOnClickListener(menuClick);

		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
				this, drawerLayout, toolbar, R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			@SuppressLint("NewApi")
			public void a(View drawerView) {
				toolbar.setTitle(title);
				if (toolbar.getVisibility() == View.VISIBLE
						&& homeBar.getVisibility() == View.VISIBLE)
					homeBar.startAnimation(menuFadeOut);
				else
					invalidateOptionsMenu();
				setImeVisible(false);
			}

			@Override
			public void b(View drawerView) {
				if (viewMode == 0 || viewMode == 1)
					if (homeBar.getVisibility() != View.VISIBLE) {
						if (homeBar.getVisibility() != View.VISIBLE)
							homeBar.setLayoutAnimation(layoutAnimation);
						homeBar.setVisibility(View.VISIBLE);
					}
				invalidateOptionsMenu();
			}
		};
		drawerToggle.a();
		drawerLayout.setDrawerListener(drawerToggle);
		// Hardware volume keys adjust the media stream in this activity instead of the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		contentFrame = (FrameLayout) rootView
				.findViewById(R.id.frameLayout_Main);
		historyFrame = (FrameLayout) rootView
				.findViewById(R.id.frameLayout_History);
		bottomBar3 = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_ToolBar2);
		scrollView = (FastScrollView) rootView
				.findViewById(R.id.scrollView_Content);
		emptyStateFrame = (FrameLayout) rootView
				.findViewById(R.id.frameLayout_Nosdcard);
		emptyStateText = (TextView) rootView
				.findViewById(R.id.textView_Nosdcard);
		contentLayout = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_Content);
		scrollView.setFastScroll(fastScroll);
		keywordList = (ListView) rootView.findViewById(R.id.keywordListView1);
		engine = MainApp.getDictEngine();
		MainApp.instance.setMainActivity(this);
		// bottomBar2 and searchModeButton are assigned in initSearchViews, so this call must stay
		// above their use further down.
		initSearchViews();
		adLayout = (LinearLayout) rootView
				.findViewById(R.id.LinearLayout_AD);
		backButton2 = (ImageButton) rootView.findViewById(R.id.button_back);
		addFavoriteButton = (ImageButton) rootView
				.findViewById(R.id.button_addfavorites);
		booksModeButton = (ImageButton) rootView
				.findViewById(R.id.button_search_mode1);
		buttonJump = (ImageButton) rootView.findViewById(R.id.button_jmp);
		prevButton = (ImageButton) rootView.findViewById(R.id.button_prev);
		nextButton = (ImageButton) rootView.findViewById(R.id.button_next);
		buttonFavorites = (ImageButton) rootView
				.findViewById(R.id.button_myfavorites1);
		buttonHistory = (ImageButton) rootView
				.findViewById(R.id.button_history1);
		soundButton = (ImageButton) rootView.findViewById(R.id.button_sound);
		autoNextButton = (ImageButton) rootView
				.findViewById(R.id.button_auto_next);
		exitButton = (ImageButton) rootView.findViewById(R.id.button_exit);
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		updateSearchBarPosition(screenWidth, screenHeight);
		updateToolbarVisibility();
		// Bars with nothing enabled on them are hidden entirely.
		if (!anyToolbar1Shown)
			bottomBar2.setVisibility(View.GONE);
		if (!anyMenuEnabled)
			bottomBar3.setVisibility(View.GONE);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		backButton2.setOnClickListener(backClick);
		addFavoriteButton.setOnClickListener(addFavoriteListener);
		addFavoriteButton.setOnLongClickListener(removeFavoriteListener);
		booksModeButton.setOnClickListener(bookModeListener);
		buttonJump.setOnClickListener(jumpClick);
		prevButton.setOnClickListener(prevClick);
		nextButton.setOnClickListener(nextClick);
		soundButton.setOnClickListener(sndClick);
		buttonFavorites.setOnClickListener(favoritesClick);
		buttonHistory.setOnClickListener(historyClick);
		autoNextButton.setOnClickListener(autoNextClickListener);
		prevButton.setOnLongClickListener(autoNextLongClickListener);
		nextButton.setOnLongClickListener(autoNextLongClickListener);
		exitButton.setOnClickListener(exitClick);
		updateFloatButtons();
		engine = MainApp.getDictEngine();
		updateToolbarVisibility(bottomLocked, false);
		
		if (searchOne) {
			searchModeButton.setImageResource(R.drawable.button_book);
			showToast(getResources().getString(R.string.msg_search_one_mode), true);
		}
		fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		engine.setContext(this);
		engine.setViews(scrollView, contentLayout);
		engine.setFuzzy(searchOne);
		engine.setTopList(resultList);
		engine.setBottomList(historyListView);
		engine.setMainActivity(this);
		engine.setViewMode(displayMode);
		engine.setFontSize(fontSize);
		engine.setTtsActive(ttsActive);
		engine.setTtsLanguage(ttsLanguage);
		if (!MainApp.colorfulTitle && MainApp.showBorder)
			setBackgroundColors(Color.BLACK);
		// Started only after the engine has its context, views and settings. A Thread can only be
		// started once, so this method must run once per activity.
		initThread.start();
		// The Dicts3 service is stopped while this activity runs if either popup or clipboard
		// monitoring is on.
		if (popupWindow || clipboardMonitoring)
			stopService(new Intent(this, Dicts3.class));
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
				.listen(new CallStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
		if (autoSpeech)
			registerShakeListener();
		// Every callback returns false, so no gesture is consumed.
		gestureListener = new GestureDetector.OnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

		};
	}

	private void resumeSession() {

		// When collapsed, the main view is put back as content and the splash reference is
		// dropped.
		if (isCollapsed) {
				setContentView(rootView);
		}
		splashView = null;
		// 1 and 0 are the portrait and landscape orientation constants. Any other setting uses 2,
		// which follows the user's rotation preference.
		if (orientation == 1)
			setRequestedOrientation(1);
		else if (orientation == 2)
			setRequestedOrientation(0);
		else
			setRequestedOrientation(2);
		// A count of zero or less means no dictionary is ready. A count of -1 is passed to the
		// setup screen as its own case.
		if (engine.getResultCount() > 0) {
			applyTheme(style, false);
			engine.setContext(this);

			cancelNotification();

			this.resultList.setLayoutAnimation(this.listAnimation);
			engine.showDictList(theme);
			engine.setListVisible(true);
			engine.scrollToSelection(this.selectedPosition);
			// Click handlers guarded by ready ignore input until this point.
			ready = true;
			invalidateOptionsMenu();
			long t = System.currentTimeMillis() - updateTime;
			// A negative gap means the clock moved backwards. The stamp is reset to now, so the
			// weekly check counts from here instead of waiting on a time in the future.
			if (t < 0)
				updateTime = System.currentTimeMillis();
			// check for updates at most once a week
			if (autoUpdate && t > 7 * 24 * 3600 * 1000) {
				updater = new AppUpdater(this, 783, null, false);
				if (updater.isNetworkAvailable()) {
					updater.startCheck();
					updateTime = System.currentTimeMillis();
				}
			}
			loadAd(true);
			// An incoming search intent takes precedence. When it is handled, auto-paste and the
			// delayed startup messages are skipped.
			if (!handleSearchIntent(this.getIntent())) {
				if (autoPaste) {
					String s = getClipboardText();
					// Only non-empty text shorter than MainApp.clipboardTextLen that differs from
					// the last pasted text is used, so the same clipboard is not pasted again on
					// every resume.
					if (s != null && s.length() > 0
							&& s.length() < MainApp.clipboardTextLen
							&& !s.equals(clipboardText)) {
						clipboardText = s;
						searchInput.setText(s);
					}
				}
				if (MainApp.helpFirstRun) {
					Message msg = new Message();
					msg.arg1 = 6;
					messageHandler.sendMessageDelayed(msg, 600);
				}
				if (MainApp.helpFirstRun || !firstRun) {
					Message msg = new Message();
					msg.arg1 = 2;
					messageHandler.sendMessageDelayed(msg, 100);
				} else {
					Message msg = new Message();
					msg.arg1 = 4;
					messageHandler.sendMessageDelayed(msg, 1000);
				}
			}
		} else
			showDictSetup(true, engine.getResultCount() == -1);
	}

	private void initSearchViews() {
		listFrame = (FrameLayout) rootView.findViewById(R.id.frameLayout_list);
		mainLayout = (LinearLayout) rootView
				.findViewById(R.id.linearlayout_main);
		deleteButton = (ImageButton) rootView.findViewById(R.id.btn_delete);
		searchButton = (ImageButton) rootView.findViewById(R.id.btn_search);
		searchInput = (android.widget.EditText) rootView
				.findViewById(R.id.edit_search);
		resultList = (RefreshListView) rootView.findViewById(R.id.listView1);
		historyListView = (RefreshListView) rootView
				.findViewById(R.id.listView2);
		homeBar = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_HomeBar);
		bottomBar2 = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_Search_ToolBar);
		toolButtonLayout = (LinearLayout) rootView
				.findViewById(R.id.linearLayout_ToolButton);
		deleteButton.setOnClickListener(deleteClick);
		searchButton.setOnClickListener(searchClick);
		searchButton.setOnLongClickListener(searchLongClick);
		// no speech recognizer installed
		if (getPackageManager().queryIntentActivities(
				new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0).size() == 0)
			voiceSearch = false;
		listButton = (ImageButton) rootView.findViewById(R.id.button_list);
		loadButton = (ImageButton) rootView.findViewById(R.id.button_load);
		favoritesButton = (ImageButton) rootView
				.findViewById(R.id.button_myfavorites);
		historyButton = (ImageButton) rootView
				.findViewById(R.id.button_history);
		setupButton = (ImageButton) rootView.findViewById(R.id.button_setup);
		styleButton = (ImageButton) rootView.findViewById(R.id.button_style);
		fuzzyButton = (ImageButton) rootView.findViewById(R.id.button_fuzzy);
		fullSearchButton = (ImageButton) rootView
				.findViewById(R.id.button_full_search);
		searchModeButton = (ImageButton) rootView
				.findViewById(R.id.button_search_mode);
		dictSetupButton = (ImageButton) rootView
				.findViewById(R.id.button_dict_setup);
		listButton.setOnClickListener(listClick);
		loadButton.setOnClickListener(loadClick);
		searchModeButton.setOnClickListener(bookModeListener);
		styleButton.setOnClickListener(styleClick);
		fuzzyButton.setOnClickListener(fuzzyClick);
		fullSearchButton.setOnClickListener(fullSearchClick);
		favoritesButton.setOnClickListener(favoritesClick);
		historyButton.setOnClickListener(historyClick);
		dictSetupButton.setOnClickListener(dictSetupClick);
		setupButton.setOnClickListener(setupClick);
		if (!autoFocus)
			searchInput.clearFocus();
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				onSearchTextChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});
		searchInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					searchKeyword(true, ascending ? 0 : -1);
				// Returning false lets the EditText still handle the key.
				return false;
			}
		});
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are one ahead of engine indexes, so position 1 is result 0.
				// selectedPosition changes only when the engine accepts the selection, and
				// resumeSession scrolls back to it.
				if (engine.selectResult(engine.getKeyword(), position - 1)) {
					selectedPosition = position - 1;
					switchMode(1);
					lookupAt(ascending ? 0 : -1, false);
				}
			}
		});
		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String s = searchInput.getText().toString().trim();
				// Suggestions are looked up against the current trimmed search text, not the row
				// text.
				if (engine.selectSuggestion(s, position - 1)) {
					switchMode(1);
					lookupAt(ascending ? 0 : -1, false);
				}
			}
		});
		historyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				setImeVisible(false);
				engine.showItemMenu(position - 1);
				// Returning true consumes the long press so the item click does not also fire.
				return true;
			}
		});
		resultList.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh(boolean noFocus) {
				// Both lists refresh the search focus the same way, with a 200 ms delay.
				updateSearchFocus(searchInput, noFocus, true, 200);
			}
		});
		historyListView.setonRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh(boolean noFocus) {
				updateSearchFocus(searchInput, noFocus, true, 200);
			}
		});
		applyColorScheme(theme);
	}

}
