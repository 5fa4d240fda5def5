package cn.velvevik.main;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.AppInfo;
import cn.velvevik.lib.MdxDictionary;

import com.a.b.b_2;
import java.util.ArrayList;

public class MainActivity extends ActionBarActivity {
	
	private ImageButton backButton;
	private ImageButton actionButton;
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
	private ImageButton backButton2;
	private ImageButton addFavoriteButton;
	private ImageButton booksModeButton;
	private ImageButton buttonFavorite;
	private ImageButton buttonMenu;
	private ImageButton nextButton;
	private ImageButton buttonClear;
	private ImageButton buttonHistory;
	private ImageButton scrollUpButton;
	private ImageButton scrollDownButton;
	private boolean firstRun;
	private LinearLayout bottomBar;
	private int autoNextDelayTime;
	private int autoNextSoundCount;
	private FrameLayout contentFrame;
	private FrameLayout backgroundFrame;
	private FrameLayout contentFrame2;
	private LinearLayout dictContainer;
	private LinearLayout bottomBar2;
	private LinearLayout bottomBar3;
	private ImageButton autoNextButton;
	private ImageButton historyButton;
	private ImageButton exitButton;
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
	private ImageButton toolbar1ButtonView1;
	private ImageButton toolbar1ButtonView0;
	private ImageButton toolbar1ButtonView3;
	private ImageButton toolbar1ButtonView2;
	private ImageButton toolbar1ButtonView4;
	private ImageButton toolbar1ButtonView5;
	private ImageButton toolbar1ButtonView6;
	private ImageButton toolbar1ButtonView7;
	private int displayMode;
	private boolean clipboardMonitoring;
	private long fullShi;
	private long fuzzyShi;
	private int fuzzySum;
	private int fullSum;
	private LinearLayout contentLayout;
	private FastScrollView scrollView;
	private String title;
	private int dictConfigPos;
	private boolean showFloatButtons;
	private boolean addCountBrows;
	private int oneDictPos;
	private boolean isScrolling;
	private int style;
	private int theme;
	private long updateTime;
	private Toolbar toolbar;
	Animation fadeOutAnim;
	LayoutAnimationController layoutAnimation;
	public EditText searchInput;

	private int viewMode = 0;
	private int lastViewMode = 0;
	private boolean anyToolbar1Shown = false;
	private boolean anyMenuEnabled = false;
	private boolean isListEnabled = true;
	private boolean isBarVisible = true;
	private View floatPageView = null;
	private boolean firstLoad = true;
	private String clipboardText = null;

	public DictEngine engine = null;
	private ContentView contentView = null;
	boolean ready = false;
	boolean autoSearch = true;
	
	private int orientation = 1;
	private boolean searchOne = false;
	private boolean autoClear = true;
	private boolean autoPaste = false;
	private boolean ascending = true;
	private boolean fullScreen3 = false;
	private boolean bottomLocked = false;
	private boolean popupWindow = false;
	private boolean showNotification = false;
	private boolean exitOnBack = false;

	boolean adLoaded = false;

	private CountdownThread countdownThread = null;

	private View.OnClickListener scrollUpClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			engine.showPrevDict();
		}
	};
	private View.OnClickListener scrollDownClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			engine.showNextDict();
		}
	};
	private View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ready) {
				switchMode(0);
				// Selecting all lets the next typed word replace the old keyword.
				searchInput.selectAll();
			}
		}
	};
	private View.OnClickListener favoritesListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			loadProfile();
		}
	};
	private View.OnClickListener forwardSearchClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ready) {
				searchPrevKeyword();
			}
		}
	};
	private View.OnClickListener nextClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ready) {
				// The 0 or -1 argument carries the sort direction. The same convention is used for
				// sound playback and jumps below.
				searchNextKeyword(ascending ? 0 : -1);
			}
		}
	};
	private View.OnClickListener sndClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (ready) {
				b_2.a(MainActivity.this, "main_sound");
				playSound(true, ascending ? 0 : -1, true);
			}
		}
	};
	
	/** Counts up to three one-second ticks, reporting each one to the handler unless cancelled. */
	public class CountdownThread extends Thread{
    	public volatile boolean cancelled = false;
    	private int baseValue = -1;
    	private int tick = 1;
    	
    	/**
    	 * Call this before start(). baseValue and tick are plain fields, and run() reads them from
    	 * the new thread.
    	 */
    	public void restart(int base){
    		baseValue = base;
    		tick = 1;
    	}
    	
		@Override
		public void run() {
			// A fresh Message is built for every send, because a Message handed to sendMessage
			// belongs to the handler's queue and cannot be sent again.
			Message m = new Message();
			m.arg1 = 0;
			actionHandler.sendMessage(m);
			// Only the cancelled flag stops the loop. An interrupt is logged and the countdown
			// carries on with the next tick.
			while(tick < 4 && !cancelled){
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				m = new Message();
				m.arg1 = 1;
				m.arg2 = tick;
				actionHandler.sendMessage(m);
				tick++;
			}
			// A cancelled countdown never sends the final arg1 = 2 message, so its receiver does
			// nothing for that run.
			if(!cancelled){
				m = new Message();
				m.arg1 = 2;
				// tick is 4 here because the loop exits when tick reaches 4.
				m.arg2 = baseValue + tick;
				actionHandler.sendMessage(m);
			}
		}
    }


	private void saveSettings() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("HideToolBar", bottomLocked);
		editor.putBoolean("FullScreen", fullScreen3);
		editor.putBoolean("SearchOne", searchOne);
		editor.putInt("BackColor", MainApp.backColor);
		editor.putInt("SingleColor", MainApp.singleColor);
		editor.putBoolean("AutoClear", autoClear);
		editor.putBoolean("PopupWindow", popupWindow);
		editor.putBoolean("ClipboardMonitoring", clipboardMonitoring);
		editor.putInt("OneDictPos", oneDictPos);
		editor.putInt("Style", style);
		editor.putLong("FullShi", fullShi);
		editor.putLong("FuzzyShi", fuzzyShi);
		editor.putInt("FullSum", fullSum);
		editor.putInt("FuzzySum", fuzzySum);
		editor.putLong("UpdateTime", updateTime);
		// Theme and Orientation are stored as decimal strings, not ints, so code reading them back
		// has to parse them.
		editor.putString("Theme", "" + theme);
		editor.putString("Orientation", "" + orientation);
		editor.putString("SaveClipboardText", clipboardText);
		editor.putInt("DisplayMode", displayMode);
		editor.putInt("DictConfigPos", dictConfigPos);
		editor.putBoolean("Float_BT_Load", floatBtLoad);
		editor.putBoolean("Float_BT_Prev", floatBtPrev);
		editor.putBoolean("Float_BT_Next", floatBtNext);
		editor.putBoolean("Float_BT_Up", floatBtUp);
		editor.putBoolean("Float_BT_Down", floatBtDown);
		editor.putBoolean("ShowFloatButtons", showFloatButtons);
		editor.putBoolean("AddCountBrows", addCountBrows);
		editor.putInt("AutoNextDelayTime", autoNextDelayTime);
		editor.putInt("AutoNextSoundCount", autoNextSoundCount);
		editor.putBoolean("Toolbar1_Button_0", toolbar1Button0);
		editor.putBoolean("Toolbar1_Button_1", toolbar1Button1);
		editor.putBoolean("Toolbar1_Button_2", toolbar1Button2);
		editor.putBoolean("Toolbar1_Button_3", toolbar1Button3);
		editor.putBoolean("Toolbar1_Button_4", toolbar1Button4);
		editor.putBoolean("Toolbar1_Button_5", toolbar1Button5);
		editor.putBoolean("Toolbar1_Button_6", toolbar1Button6);
		editor.putBoolean("Toolbar1_Button_7", toolbar1Button7);
		editor.putBoolean("Toolbar1_Button_8", toolbar1Button8);
		editor.putBoolean("Toolbar1_Button_9", toolbar1Button9);
		editor.putBoolean("Toolbar2_Button_0", toolbar2Button0);
		editor.putBoolean("Toolbar2_Button_1", toolbar2Button1);
		editor.putBoolean("Toolbar2_Button_2", toolbar2Button2);
		editor.putBoolean("Toolbar2_Button_3", toolbar2Button3);
		editor.putBoolean("Toolbar2_Button_4", toolbar2Button4);
		editor.putBoolean("Toolbar2_Button_5", toolbar2Button5);
		editor.putBoolean("Toolbar2_Button_6", toolbar2Button6);
		editor.putBoolean("Toolbar2_Button_7", toolbar2Button7);
		editor.putBoolean("Toolbar2_Button_8", toolbar2Button8);
		editor.putBoolean("Toolbar2_Button_9", toolbar2Button9);
		editor.putBoolean("Toolbar2_Button_10", toolbar2Button10);
		editor.putBoolean("FirstRun", firstRun);
		// HelpFirstRun is always written as false, whatever it held before.
		editor.putBoolean("HelpFirstRun", false);
		// commit() writes synchronously, so the settings are on disk before exitApp goes on to
		// tear down the engine.
		editor.commit();
	}
	
	private void updateFloatButtons() {
		// The first call looks up the floating panel and attaches every listener once. Later calls
		// only refresh the visibility of the five configurable buttons.
		if (floatPageView == null) {
			floatPageView = contentFrame.findViewById(R.id.relativelayout_pageupdown);
	        View btn = floatPageView.findViewById(R.id.load_profile);
	        btn.setOnClickListener(favoritesListener);
	        btn.setVisibility(floatBtLoad?View.VISIBLE:View.GONE);
	        
	        btn = floatPageView.findViewById(R.id.page_up);
	        btn.setOnClickListener(scrollUpListener);
	        btn.setVisibility(floatBtUp?View.VISIBLE:View.GONE);
	        btn = floatPageView.findViewById(R.id.page_down);
	        btn.setOnClickListener(scrollDownListener);
	        btn.setVisibility(floatBtDown?View.VISIBLE:View.GONE);

	        btn = floatPageView.findViewById(R.id.prev_dict);
	        btn.setOnClickListener(scrollUpClick);
	        btn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					scrollView.scrollTo(0, 0);
					return true;
				}
	        });
	        btn.setVisibility(floatBtPrev?View.VISIBLE:View.GONE);
	        btn = floatPageView.findViewById(R.id.next_dict);
	        btn.setOnClickListener(scrollDownClick);
	        btn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					scrollView.scrollTo(0, contentLayout.getHeight());
					return true;
				}
	        });
	        btn.setVisibility(floatBtNext?View.VISIBLE:View.GONE);
	        
			bottomBar = (LinearLayout) floatPageView.findViewById(R.id.linearLayout_bottom_buttons);
	        btn = floatPageView.findViewById(R.id.searchButton);
	        btn.setOnClickListener(backClick);
	        btn.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					if (floatPageView != null) {
						View favoritesButton = floatPageView.findViewById(R.id.favorites_search);
						// The favorites button stands for the whole extra row: any state other
						// than VISIBLE means the row is shown now, and the choice is stored in
						// showFloatButtons.
						boolean show = (favoritesButton.getVisibility() != View.VISIBLE);
						if (show) showFloatButtons = true;
						else showFloatButtons = false;
							
						favoritesButton.setVisibility(show?View.VISIBLE:View.GONE);
						floatPageView.findViewById(R.id.favorites_search).setVisibility(show?View.VISIBLE:View.GONE);
						floatPageView.findViewById(R.id.dict_jmp).setVisibility(show?View.VISIBLE:View.GONE);
						floatPageView.findViewById(R.id.forward_search).setVisibility(show?View.VISIBLE:View.GONE);
						floatPageView.findViewById(R.id.next_search).setVisibility(show?View.VISIBLE:View.GONE);
						floatPageView.findViewById(R.id.sndButton).setVisibility(show?View.VISIBLE:View.GONE);
					}
					return true;
				}
	        });
	        
	        btn = floatPageView.findViewById(R.id.sndButton);
	        btn.setOnClickListener(sndClick);
	        // These five buttons start hidden unless showFloatButtons is set. The long press on
	        // searchButton above toggles them together.
	        if (!showFloatButtons) btn.setVisibility(View.GONE);
			btn = floatPageView.findViewById(R.id.dict_jmp);
	        btn.setOnClickListener(playListener);
	        if (!showFloatButtons) btn.setVisibility(View.GONE);
			btn = floatPageView.findViewById(R.id.forward_search);
	        btn.setOnClickListener(forwardSearchClick);
	        if (!showFloatButtons) btn.setVisibility(View.GONE);
			btn = floatPageView.findViewById(R.id.next_search);
	        btn.setOnClickListener(nextClick);
	        if (!showFloatButtons) btn.setVisibility(View.GONE);
			btn = floatPageView.findViewById(R.id.favorites_search);
	        btn.setOnClickListener(addFavoriteListener);
	        btn.setOnLongClickListener(removeFavoriteListener);
	        if (!showFloatButtons) btn.setVisibility(View.GONE);
	        
	        scrollView.setFloatPageView(floatPageView);
	        // A locked bottom bar is made visible right away instead of waiting for the scroll
	        // view to reveal it.
	        if (bottomLocked) {
		        bottomBar.setVisibility(View.VISIBLE);
	        }
		} else {
			View btn = floatPageView.findViewById(R.id.load_profile);
	        btn.setVisibility(floatBtLoad?View.VISIBLE:View.GONE);
	        btn = floatPageView.findViewById(R.id.page_up);
	        btn.setVisibility(floatBtUp?View.VISIBLE:View.GONE);
	        btn = floatPageView.findViewById(R.id.page_down);
	        btn.setVisibility(floatBtDown?View.VISIBLE:View.GONE);
	        btn = floatPageView.findViewById(R.id.prev_dict);
	        btn.setVisibility(floatBtPrev?View.VISIBLE:View.GONE);
	        btn = floatPageView.findViewById(R.id.next_dict);
	        btn.setVisibility(floatBtNext?View.VISIBLE:View.GONE);
		}
	}

	private void onSearchTextChanged() {
		String keyword = searchInput.getText().toString().trim();
		if (keyword.length() > 0) {
			// Padding is set only when the back button changes state, not on every keystroke. The
			// 35 dp right padding (70 px at density 2.0) leaves room for that button.
			if (backButton.getVisibility() != View.VISIBLE) {
				float scale = getResources().getDisplayMetrics().density;
				// Converts 3 dp to pixels, rounded to nearest. At density 2.0 this is 3*2+0.5 =
				// 6.5, which becomes 6 px.
				int pad = (int) (3 * scale + 0.5f);
				backButton.setVisibility(View.VISIBLE);
				searchInput.setPadding(0, pad, (int) (35 * scale + 0.5f), pad);
			}
			if (isListEnabled) {
				isListEnabled = false;
				actionButton.setImageResource(R.drawable.ic_btn_search);
			}
			if (ready && autoSearch) {
				String keyword2 = keyword;
				// ":about" in any letter case opens the about page instead of running a search.
				if (keyword2.equalsIgnoreCase(":about")){
					if (engine.showAbout(searchOne)) {
						switchMode(1);
					}
				} else {
					// When scrolling in single-dictionary mode, the search asks for just one
					// result. Otherwise it asks for MainApp.resultSum.
					if ((isScrolling && searchOne)) {
						engine.startSearch(keyword2, 1, true, true, theme);
					} else {
						engine.startSearch(keyword2, MainApp.resultSum, searchOne, false ,theme);
					}
				}
			}
		} else {
			// An empty or whitespace-only keyword cancels any running search, even before ready is
			// set.
			engine.cancelSearch();
			if (backButton.getVisibility() != View.GONE) {
				float scale = getResources().getDisplayMetrics().density;
				int pad = (int) (3 * scale + 0.5f);
				backButton.setVisibility(View.GONE);
				searchInput.setPadding(0, pad, 0, pad);
			}
			if (!isListEnabled) {
				isListEnabled = true;
				actionButton.setImageResource(R.drawable.ic_btn_random);
			}
			if (ready && autoSearch) {
				engine.setListVisible(true);
			}
		}
	}

	private void searchPrevKeyword() {
		b_2.a(this, "main_prevkeyword");
		// In view modes 2 and 3 the jump goes through contentView. Otherwise the engine's keyword
		// list is used.
		if (lastViewMode != 2 && lastViewMode != 3) {
			int pos = engine.getPrevKeywordPos();
			if (engine.isOneDictMode()) {
				// In one-dictionary mode the position is kept, even when negative, so saveSettings
				// can persist it as OneDictPos.
				oneDictPos = pos;
			}
			// A negative position means the first keyword is already shown, so the head-of-list
			// toast appears.
			if (pos < 0) {
				showToast(getResources().getString(R.string.msg_jmp_head), false);
			} else {
				engine.fixScroll();
				jumpToKeyword(ascending ? 0 : -1, false);
			}
		} else if (contentView != null && !contentView.jumpPrev(ascending ? 0 : -1)) {
			showToast(getResources().getString(R.string.msg_jmp_head), false);
		}
	}

	private void exitApp() {
		// Settings are saved first so they persist even when there is no engine to shut down.
		saveSettings();
		this.setKeepScreenOn(false);
		if (engine == null) return;
		engine.getDictManager().setOneDictPos(engine.getDictManager().getCacheDir());
		// The activity is detached from the engine before its config is saved and its view reset.
		// finish() comes last.
		engine.setMainActivity((MainActivity) null);
		engine.getDictManager().saveConfig(this);
		engine.resetView();
		engine.stopTts();
		if (autoClear) engine.saveHistory();
		if (showNotification) showNotification(R.drawable.notificaiton_icon);
		this.finish();
	}

	private void showExitDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.exit_clear, null);
		final CheckBox clearCheckBox = (CheckBox)view.findViewById(R.id.clear_CheckBox);
		final CheckBox monitorCheckBox = (CheckBox)view.findViewById(R.id.Monitor_CheckBox);
		final CheckBox popupCheckBox = (CheckBox)view.findViewById(R.id.PopupWindows_CheckBox);
		clearCheckBox.setChecked(autoClear);
		monitorCheckBox.setChecked(clipboardMonitoring);
		popupCheckBox.setChecked(popupWindow);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_quit_title);
		builder.setView(view);
			builder.setPositiveButton(R.string.dialog_button_yes, 
	    		new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	// The checkbox values replace the fields only when Yes is pressed. exitApp
		            	// then saves them through saveSettings. No leaves everything as it was.
		            	autoClear = clearCheckBox.isChecked();
		            	clipboardMonitoring = monitorCheckBox.isChecked();
		            	popupWindow = popupCheckBox.isChecked();
	    				exitApp();
		            }
		 });
	 	builder.setNegativeButton(R.string.dialog_button_no, 
	 		new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            }
		 });
		
		builder.show();	
	}

	private void showContent() {
		b_2.a(this, "main_gocontent");

		engine.fixScroll();
		setImeVisible(false);

		toolbar.setVisibility(View.GONE);
		bottomBar2.setVisibility(View.GONE);
		contentFrame2.setVisibility(View.INVISIBLE);

		// Coming from mode 2 or 3, the background frame fades out and the dictionary list comes
		// back.
		if (viewMode == 3 || viewMode == 2) {
			backgroundFrame.startAnimation(fadeOutAnim);
			backgroundFrame.setVisibility(View.GONE);
			dictContainer.setVisibility(View.VISIBLE);
			invalidateOptionsMenu();
		}

		if (DictPanel.actionMode != null) {
			DictPanel.actionMode.scheduleLoad();
		}

		if (!bottomLocked) bottomBar3.setVisibility(anyMenuEnabled?View.VISIBLE:View.GONE);

		contentFrame.setVisibility(View.VISIBLE);
		scrollView.scrollTo(0, 0);

		// viewMode 1 is the content view. showSearch sets it back to 0.
		viewMode = 1;
		// The encoding and result-limit toast is shown at most once for each activity instance.
		if (firstLoad) {
			firstLoad = false;
			if (engine.getDictManager().getEncoding() > 10 && MdxDictionary.resultLimit < 20) {
				showToast(getResources().getString(R.string.msg_ad_loaded), true);
			}
		}
	}

	private void showSearch() {
		engine.setRandomMode(false);
		b_2.a(this, "main_gosearch");
		if (viewMode == 3 || viewMode == 2) {
			backgroundFrame.startAnimation(fadeOutAnim);
			backgroundFrame.setVisibility(View.GONE);
			// The layout animation is attached only when the list is hidden, so it plays only when
			// the list reappears.
			if (dictContainer.getVisibility() != View.VISIBLE) {
				if (dictContainer.getVisibility() != View.VISIBLE) {
					dictContainer.setLayoutAnimation(this.layoutAnimation);
				}
				dictContainer.setVisibility(View.VISIBLE);
			}
			invalidateOptionsMenu();
		}
		if (DictPanel.actionMode != null) {
			DictPanel.actionMode.scheduleLoad();
		}

		contentFrame.setVisibility(View.INVISIBLE);

		if (!bottomLocked) bottomBar3.setVisibility(View.GONE);
		title = getResources().getString(R.string.app_name);

		toolbar.setVisibility(View.VISIBLE);
		contentFrame2.setVisibility(View.VISIBLE);
		bottomBar2.setVisibility(isBarVisible && anyToolbar1Shown?View.VISIBLE:View.GONE);

		viewMode = 0;
		engine.clearRecentFlag();
		engine.stopSpeech();
		engine.stopAll();
		engine.clearHistory();
		exitOnBack = false;

		// Clipboard text is pasted only if it is non-empty, shorter than MainApp.clipboardTextLen,
		// and different from the last text pasted, so coming back to search does not paste the
		// same text again.
		if (autoPaste) {
			String current = getClipboardText();
			if (current != null && current.length() > 0
					&& current.length() < MainApp.clipboardTextLen
					&& !current.equals(clipboardText)) {
				clipboardText = current;
				searchInput.setText(current);
			}
		}

		setImeVisible(true);
	}

	private void showJumpDialog() {
		ArrayList<AppInfo> items = engine.getResultItems();
    	int size = items.size();
    	// With no results there is no dialog. Otherwise the top visible entry is preselected.
    	if (size > 0) {
    		int top = engine.findTopIndex();
    		ItemAdapter arrayAdapter = new ItemAdapter(this, items, 1, top);
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_jmp_title);
			builder.setSingleChoiceItems(arrayAdapter, top, 
	        		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							engine.showChildAt(which);
						}
	        });
			builder.show();	
    	}
	}

	private void updateToolbarVisibility() {
		toolbar1ButtonView0.setVisibility(toolbar1Button0?View.VISIBLE:View.GONE);
        toolbar1ButtonView1.setVisibility(toolbar1Button1?View.VISIBLE:View.GONE);
        toolbar1ButtonView3.setVisibility(toolbar1Button3?View.VISIBLE:View.GONE);
        toolbar1ButtonView2.setVisibility(toolbar1Button2?View.VISIBLE:View.GONE);
        toolbar1ButtonView4.setVisibility(toolbar1Button4?View.VISIBLE:View.GONE);
        toolbar1ButtonView5.setVisibility(toolbar1Button5?View.VISIBLE:View.GONE);
        toolbar1ButtonView6.setVisibility(toolbar1Button6?View.VISIBLE:View.GONE);
        toolbar1ButtonView7.setVisibility(toolbar1Button7?View.VISIBLE:View.GONE);
        // Toolbar1 flags 8 and 9 control the scroll buttons, not toolbar1ButtonView8 and 9.
        scrollUpButton.setVisibility(toolbar1Button8?View.VISIBLE:View.GONE);
        scrollDownButton.setVisibility(toolbar1Button9?View.VISIBLE:View.GONE);
		
		backButton2.setVisibility(toolbar2Button0?View.VISIBLE:View.GONE);
		addFavoriteButton.setVisibility(toolbar2Button1?View.VISIBLE:View.GONE);
		booksModeButton.setVisibility(toolbar2Button2?View.VISIBLE:View.GONE);
		buttonFavorite.setVisibility(toolbar2Button3?View.VISIBLE:View.GONE);
		buttonMenu.setVisibility(toolbar2Button4?View.VISIBLE:View.GONE);
		nextButton.setVisibility(toolbar2Button5?View.VISIBLE:View.GONE);
		buttonClear.setVisibility(toolbar2Button6?View.VISIBLE:View.GONE);
		buttonHistory.setVisibility(toolbar2Button7?View.VISIBLE:View.GONE);
		historyButton.setVisibility(toolbar2Button8?View.VISIBLE:View.GONE);
		autoNextButton.setVisibility(toolbar2Button9?View.VISIBLE:View.GONE);
		exitButton.setVisibility(toolbar2Button10?View.VISIBLE:View.GONE);
	}

	private void startSearch() {
		// Once fullSum is above 3, only the limit toast is shown and neither the dialog nor the
		// countdown starts.
		if (fullSum > 3) {
			showToast(getResources().getString(R.string.msg_search_limit),true);
		} else {
			if (adLoaded) {
				showFuzzySearchDialog();
			} else {
		    	// Every call makes and starts a new thread with base 4. The handler then gets arg1
		    	// = 0, three ticks, and finally arg2 = 8.
		    	countdownThread = new CountdownThread();
		    	countdownThread.restart(4);
		    	countdownThread.start();
			}
		}
		
	}
}
