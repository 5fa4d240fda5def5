/*
 * Runs a floating dictionary window that lets the user type, paste, speak or share in a word and
 * shows the shared search controller's results inside a movable, resizable panel. onCreate loads
 * preferences, binds the views, and places the panel either where the caller's intent extras say
 * or at the saved geometry. It then wires the drag handlers and hands its views to the controller
 * from MainApp. A background thread waits for the controller to initialize and posts to the
 * handler, which sets dictReady and then handles the launching intent or auto-pastes the
 * clipboard. viewMode (0 word list, 1 result page, 2 text selection) is switched only by
 * showSearchView, showResultView and showSelectText, and other handlers branch on it.
 * cleanupAndExit saves the controller config and the window preferences, from onDestroy or from
 * onStop when the home screen is on top.
 */
package cn.velvevik.main;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.AppInfo;
import cn.velvevik.lib.ColorTheme;
import cn.velvevik.lib.Dicts3;
import cn.velvevik.lib.TraditionalConverter;
import cn.velvevik.lib.SimplifiedConverter;

import analytics.Analytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that owns the floating lookup panel; every field below is touched only on the UI thread
 * except dictionary, which loadThread reads while polling.
 */
public class FloatActivity extends ActionBarActivity{
	/**
	 * Cleared only for the duration of setSearchText, so a programmatic setText updates the delete
	 * button but starts no search.
	 */
	private boolean searchEnabled = true;
	private RelativeLayout rootLayout;
	private ScrollView selectScroll;
	private RefreshListView resultList;
	private SelectEditText selectEditText;
	private ImageButton deleteButton;
	private ImageButton favoritesButton;
	public EditText searchEdit;
	private LinearLayout listContainer;
	private LinearLayout contentView;
	private ImageView moveImage;
	private ImageButton speakButton;
	private ImageButton closeButton;
	private FrameLayout outerFrame;
	LinearLayout panelLayout;
	LinearLayout.LayoutParams panelParams;
	LinearLayout contentLayout;
	LinearLayout.LayoutParams contentParams;
	/**
	 * Panel height, anchoring edge (Gravity.TOP or Gravity.BOTTOM) and distance from that edge, in
	 * pixels; the touch handlers keep them in step with rootParams and savePreferences persists
	 * them.
	 */
	private int floatHeight,floatGravity,floatMargin;
	private FrameLayout.LayoutParams rootParams;
	
	private SearchController dictionary = null;
	/** 查询模式      0-查字典   1-显示查询结果     2-文本选取结果 */
	private int viewMode = 0;
	private InputMethodManager inputMethodManager;
	/**
	 * dictReady stays false until the handler sees a positive result count, and gates
	 * onSearchTextChanged, handleIntent, tryConvertedLookup and onNewIntent.
	 */
	private boolean floatOne,autoIme,autoPaste,popupWindow,dictReady,
			clipboardMonitoring,fullScreen = false;
	/**
	 * Last clipboard text that was auto-pasted; it is persisted, so clipboard content already used
	 * in an earlier window is not pasted again.
	 */
	private String lastClipboardText = null;
	private int langTrans,displayMode,lineHeight,backColor;
	private Integer fontSize;
	/**
	 * lastTouchX and lastTouchY hold the raw screen position of the previous touch event, so each
	 * MOVE applies only the delta since then.
	 */
	private int lastTouchX,lastTouchY,leftMarginPref,rightMarginPref,
	topMarginPref,bottomMarginPref;
	private long touchDownTime;
	private LinearLayout adContainer;
	private FastScrollView contentScroll;
	/** 圆角半径 */
	private float cornerRadius;
	private Toast toast = null;
	private GradientDrawable background = null;
	private View spareView = null;
	private View floatButtonView = null;
	private FrameLayout scrollFrame;
	private int themeIndex;
	private boolean showPrevButton,showNextButton,autoSound,showUpButton,showDownButton,tts,volumeKeyPaging = true;
	/**
	 * Set to false when the caller supplies EXTRA_HEIGHT, so the caller's one-off margins are not
	 * saved over the user's stored margins.
	 */
	private boolean useSavedLayout = true;
	private int ttsLang;
	AdView adView = null;
	
	/**
	 * Polls isInited every 100 ms for at most 600 tries (about 60 s), then reports the result
	 * count whether or not initialization finished; the handler decides. It reads dictionary, so
	 * it must start only after onCreate assigns it.
	 */
	private Thread loadThread = new Thread(){
		@Override
		public void run(){
			Message msg = new Message();

			//等待初始化完成
			for(int i=0; i<600; i++){
				if(dictionary.isInited()) break;
				//否则等0.1秒再尝试
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			msg.arg1 = 1;
			msg.arg2 = dictionary.getResultCount();
			handler.sendMessage(msg);
		}
	};
	
	/**
	 * Created on the UI thread, so handleMessage runs there; arg1 == 1 is the readiness report
	 * from loadThread and arg1 == 2 is the delayed keyboard request.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A zero result count leaves dictReady false, so typing never searches and the
			// progress bar stays.
			if(msg.arg1 == 1 && msg.arg2 > 0){
				dictReady = true;
				// Auto-paste runs only when the intent did not already produce a lookup.
				if(!handleIntent(getIntent())){
					
					//自动粘贴剪贴板中的新内容
					if(autoPaste) {
						String text = getClipboardText();
						// The clipboard is used only when it is non-empty, shorter than
						// MainApp.clipboardTextLen and different from the last pasted text.
						if(text != null && text.length() > 0 && text.length() < MainApp.clipboardTextLen &&
							!text.equals(lastClipboardText)){
							lastClipboardText = text;
							// dictReady is already true here, so this setText also starts a list
							// search through the TextWatcher before selectByWord tries an exact
							// entry.
							searchEdit.setText(text);
							if(dictionary.selectByWord(text)){
								showResultView();
								lookupSelected(autoSound);
							}
						}
					}
					searchEdit.setFocusable(true);	
				}
				
				/** 启动后弹出键盘 */
				if(viewMode == 0 && autoIme){
					searchEdit.requestFocus();
					searchEdit.setFocusable(true);
					searchEdit.setFocusableInTouchMode(true);
					// The keyboard is forced open 300 ms later through the arg1 == 2 branch, after
					// focus has been requested above.
					Message msg2 = new Message();
					msg2.arg1 = 2;
					handler.sendMessageDelayed(msg2, 300);
				}
				//移除进度条
				LinearLayout layout = ((LinearLayout) findViewById(R.id.linearLayout2));
				layout.removeView(findViewById(R.id.progressBar1));
			}else if(msg.arg1 == 2){    //显示输入法
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				        InputMethodManager.HIDE_IMPLICIT_ONLY);
			}
		}		
	};
	
	/** 显示语音识别列表 */
	private void showSpeechResults(final ArrayList<String> results) {
		// An empty result list shows nothing; a chosen item goes into searchEdit, and the
		// TextWatcher then starts the search.
		if(results.size() > 0) {
			ArrayAdapter<String> itemList = new ArrayAdapter<String>(this,
					android.R.layout.select_dialog_item, results);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_list_speak_title);

			builder.setSingleChoiceItems(itemList, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int n) {
					searchEdit.setText(results.get(n));
					dialog.dismiss();
				}
			});

			builder.show();
		}
	}
	
	/**
	 * Indexes past the end of MainApp.themeList are ignored. background must already exist, so
	 * onCreate builds it before calling this.
	 */
	private void applyTheme(int itemId){
		ColorTheme theme;
		
		if(itemId < MainApp.themeList.size()){
			theme = MainApp.themeList.get(itemId);
			
			background.setColor(theme.backColor);
			{
				findViewById(R.id.linearLayout1).setBackgroundDrawable(background);
			}
			{
				Drawable dw = getResources().getDrawable(theme.dividerRes);
				resultList.setDivider(dw);
				resultList.setDividerHeight(2);
				//否则滑动时出现黑底
				resultList.setCacheColorHint(Color.TRANSPARENT);	
			}

			searchEdit.setBackgroundResource(theme.editBackgroundRes);
			searchEdit.setTextColor(theme.textColor);
			searchEdit.setHighlightColor(theme.hintColor);
			String query = searchEdit.getText().toString().trim();
			if(query.length() > 0){
				// The query is cleared and put back with dictReady forced false, so neither
				// setText runs a search; the old readiness is restored afterwards.
				boolean savedReady = dictReady;
				//重设文本时不触发查询
				dictReady =false;
				searchEdit.setText("");
				searchEdit.setHintTextColor(theme.hintColor);
				searchEdit.setText(query);
				dictReady = savedReady;
				
			}else searchEdit.setHintTextColor(theme.hintColor);	
		}
	}
	
	/**
	 * 处理传入的Intent，取出其中的词并查询
	 */
	private Boolean handleIntent(Intent intent){
		// Returns true only when a word from the intent was found and shown. Sources are tried in
		// order: EXTRA_QUERY, EXTRA_TEXT, HEADWORD, then the data string of a SEARCH action.
		try{
			if(!dictReady) return false;
			String word = intent.getStringExtra("EXTRA_QUERY");
			if(word == null) {
				word = intent.getStringExtra(Intent.EXTRA_TEXT);
			}
			
			/** 去掉分享文本中附带的其它内容 */
			if(word != null){
				int pos = word.indexOf(" #开卷有益发送#");
				if(pos >= 0){
					word = word.substring(0, pos);	
				}else if((pos = word.indexOf(" http:")) > 0){
					word = word.substring(0, pos);	
				}else if((pos = word.indexOf(" —— ")) > 0){
					word = word.substring(0, pos);	
				}else if(word.length() > 10){
					int pos2;
					// With the literal tag present and the opening quote at index 7 or later, the
					// text between the first curly quotes is kept; "abcdefg“word”…" yields "word".
					if(word.indexOf("iReader") >= 0){
						pos = word.indexOf("“");
						pos2 = word.indexOf("”");
						if(pos >= 7 && pos2 > pos){
							word = word.substring(++pos, pos2);
						}
					}else if(word.substring(0,7).equals("#多看书摘#\n")){
						pos = word.indexOf("\n#");
						pos2 = word.length();
						if(pos > 7 && pos < pos2){
							word = word.substring(7, pos);
						}
					}
				}
			}			


			/** QQ阅读笔记 */
			if(word != null && word.length() > 12 && 
			word.substring(0,9).equalsIgnoreCase("#QQ阅读笔记#\"")){
				int pos2 = word.indexOf("\"#");
				
				if(pos2 > 9){
					word = word.substring(9, pos2);	
				}
			}
			
			// HEADWORD and the SEARCH data string are read only when no earlier source gave a
			// word, and none of the trimming above applies to them.
			if(word == null)word = intent.getStringExtra("HEADWORD");
			if(word == null)word = "android.intent.action.SEARCH".equals(
					intent.getAction())?intent.getDataString():null;
			if(word != null){
				searchEdit.setText(word);
				// Three attempts in turn: the raw word, then normalizeWord(word, true), then
				// normalizeWord(word, false); each normalized form is tried only if it differs
				// from the raw word.
				if(dictionary.selectByWord(word)){
					showResultView();
					Analytics.onEvent(this, "float_searchintent");
					lookupSelected(autoSound);
					return true;
				}
				String expanded = dictionary.normalizeWord(word, true);
				if(!word.equals(expanded)){
					searchEdit.setText(expanded);
					if(dictionary.selectByWord(expanded)){
						showResultView();
						lookupSelected(autoSound);
						Analytics.onEvent(this, "float_searchintent");
						return true;
					}
				}
				expanded = dictionary.normalizeWord(word, false);
				if(!word.equals(expanded)){
					searchEdit.setText(expanded);
					if(dictionary.selectByWord(expanded)){
						showResultView();
						lookupSelected(autoSound);
						Analytics.onEvent(this, "float_searchintent");
						return true;
					}
				}
				// The toast text ends with the original word, not with a normalized form.
				showToast(getResources().getString(R.string.msg_keyword_not_found) + word, false);
			}
		}catch(Exception e){
		}
		return false;
	}
	
	private void adjustVolume(int direction){
        AudioManager audiomanage=(AudioManager)getSystemService(AUDIO_SERVICE);
        audiomanage.adjustStreamVolume(AudioManager.STREAM_MUSIC,direction,AudioManager.FLAG_SHOW_UI);
    }
	
	/**全屏显示*/
	private void setFullScreen(boolean full){
		if(full)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	private OnClickListener pageUpListener = new OnClickListener(){
		public void onClick(View v) {
			// Pages up by one viewport less a 30 px overlap: at scrollY 1000 with height 400 the
			// target is 630. Auto-scroll is switched off after a manual page.
			int y = contentScroll.getScrollY() - contentScroll.getHeight() + 30;
			contentScroll.smoothScrollTo(contentScroll.getScrollX(), y);
			dictionary.setAutoScroll(false);
		}        	
	};
	
	private OnClickListener pageDownListener = new OnClickListener(){
		public void onClick(View v) {	
			// Pages down by one viewport less 30 px: scrollY 1000 with height 400 goes to 1370.
			int y = contentScroll.getScrollY() + contentScroll.getHeight() - 30;
			contentScroll.smoothScrollTo(contentScroll.getScrollX(), y);
			dictionary.setAutoScroll(false);
		}        	
	};
	
	private OnClickListener prevDictListener = new OnClickListener(){
		public void onClick(View v) {	
			dictionary.scrollUp();
		}        	
	};
	
	private OnClickListener nextDictListener = new OnClickListener(){
		public void onClick(View v) {	
			dictionary.scrollDown();
		}        	
	};
	
	private OnClickListener forwardSearchListener = new OnClickListener(){
		public void onClick(View v) {
			jumpToHead();
		}        	
	};
	
	private OnClickListener nextSearchListener = new OnClickListener(){
		public void onClick(View v) {	
			jumpToEnd();
		}        	
	};
	
	private OnClickListener dictJumpListener = new OnClickListener(){
		public void onClick(View v) {
			showDictMenu();
		}        	
	};	
	
	/** 显示或移除浮动按钮 */
	private void setFloatButtons(boolean show){
		
		if(show){
			if(floatButtonView == null){
				floatButtonView = LayoutInflater.from(this).inflate(R.layout.float_button_view, null);
				View v =floatButtonView.findViewById(R.id.page_up);
				v.setOnClickListener(pageUpListener);
				v.setVisibility(showUpButton?View.VISIBLE:View.GONE);
				
				v = floatButtonView.findViewById(R.id.page_down);
				v.setOnClickListener(pageDownListener);
				v.setVisibility(showDownButton?View.VISIBLE:View.GONE);
				
				v = floatButtonView.findViewById(R.id.prev_dict);
				v.setOnClickListener(prevDictListener);
				v.setOnLongClickListener(new OnLongClickListener(){
					public boolean onLongClick(View v) {		
						// A long press on the previous-dictionary button jumps to the top of the
						// content instead of stepping.
						contentScroll.scrollTo(0, 0);
						return true;
					}        	
				});
				v.setVisibility(showPrevButton? View.VISIBLE:View.GONE);
				
				v = floatButtonView.findViewById(R.id.next_dict);
				v.setOnClickListener(nextDictListener);
				v.setOnLongClickListener(new OnLongClickListener(){
					public boolean onLongClick(View v) {		
						// A long press on the next-dictionary button scrolls to the content's full
						// height, that is, to the end.
						contentScroll.scrollTo(0, contentView.getHeight());
						return true;
					}        	
				});
				v.setVisibility(showNextButton? View.VISIBLE:View.GONE);
				
				floatButtonView.findViewById(R.id.forward_search).setOnClickListener(forwardSearchListener);
				
				floatButtonView.findViewById(R.id.next_search).setOnClickListener(nextSearchListener);	
				
				floatButtonView.findViewById(R.id.dict_jmp).setOnClickListener(dictJumpListener);	
				floatButtonView.findViewById(R.id.sndButton).setOnClickListener(soundListener);
				scrollFrame.addView(floatButtonView);
			}
		}else if(floatButtonView != null){
			scrollFrame.removeView(floatButtonView);
			floatButtonView = null;
		}
		contentScroll.setFloatPageView(floatButtonView);
	}
	
	private OnClickListener deleteListener = new OnClickListener(){
		public void onClick(View v) {
			// Clearing the text makes the TextWatcher hide the delete button; the selection pane
			// is hidden only in word-list mode.
			if(viewMode == 0)selectScroll.setVisibility(View.GONE);
			searchEdit.setText("");
			setImeVisible(true);
		}        	
	};
	
	private OnClickListener favoritesListener = new OnClickListener(){
		public void onClick(View v) {
			
			// In selection mode the button shows a search icon and looks up the edited text,
			// falling back to the word list when nothing matches; in the other modes it adds the
			// current word to favorites.
			if(viewMode == 2){
				if(!tryConvertedLookup()){
					showSearchView();
				}
			}else{
				//收藏
				if(dictionary.addToFavorites(dictionary.getCurrentWord(), 1))
					showToast(getResources().getString(R.string.msg_favorites_ok),false);
			}
		}        	
	};
	
	/** 从收藏中移去 */
	private OnLongClickListener favoritesLongListener = new OnLongClickListener(){
		public boolean onLongClick(View v) {
			// The long press acts the same as a click in selection mode; otherwise it removes the
			// current word from favorites.
			if(viewMode == 2){
				if(!tryConvertedLookup()){
					showSearchView();
				}
			}else{
				if(dictionary.removeFromFavorites(dictionary.getCurrentWord()) )
					showToast(getResources().getString(R.string.msg_favorites_del),false);
			}			
			
			return true;
		}        	
	};
	
	private OnClickListener soundListener = new OnClickListener(){
		public void onClick(View v) {
			// Sound is forced only on the result page, where a current word exists.
			if(viewMode == 1)lookupSelected(true);
		}        	
	};	
	
	/** 设置语音识别事件 */
	private OnClickListener speakListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
						getResources().getString(R.string.dialog_speak_title));
				// Request code 3 is the one onActivityResult checks. A missing recognizer is
				// ignored here; onCreate already hides the button in that case.
				startActivityForResult(intent, 3);
			} catch (ActivityNotFoundException ex) {
			}
		}
	};
	
	private OnClickListener closeListener = new OnClickListener() {
		public void onClick(View v) {
			// Closing uses the same fade-out as the outside tap and the back key.
			finish();
			overridePendingTransition(R.anim.fade_out, 0);
		}
	};
	
	private void setImeVisible(boolean show){
		// Showing depends on the autoIme preference, but hiding always happens.
		if(show){
			if(autoIme) inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
		}else{
			inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		}
	}
	
	/**
	 * 读取参数设置
	 */
	private void loadPreferences(){
		
		// List preferences are stored as strings and parsed with Integer.valueOf. Some values go
		// into MainApp statics rather than fields of this activity.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		floatOne = sp.getBoolean("FloatOne", false);
		autoIme = sp.getBoolean("AutoIME", true);
		autoPaste = sp.getBoolean("AutoPaste", true);
		langTrans = Integer.valueOf(sp.getString("LangTrans", "0"));
		lineHeight = Integer.valueOf(sp.getString("LineHeight", "0"));
		backColor = sp.getInt("BackColor", Color.WHITE);
		fontSize = Integer.valueOf(sp.getString("FontSize", "100"));
		popupWindow = sp.getBoolean("PopupWindow", false);
		MainApp.takeWordMode = Integer.valueOf(sp.getString("TakeWord2", "2"));
		MainApp.unicodeIpa = sp.getBoolean("UnicodeIpa", true);
		MainApp.scrollMode = sp.getBoolean("ScollMode", true);
		MainApp.languageIndex = Integer.valueOf(sp.getString("Language", "0"));
		displayMode = sp.getInt("DisplayMode", 0);
		clipboardMonitoring = sp.getBoolean("ClipboardMonitoring", false);
		fullScreen = sp.getBoolean("FullScreen", false);
		autoSound = sp.getBoolean("AutoSound", false);
		tts = sp.getBoolean("TTS", false);
		volumeKeyPaging = sp.getBoolean("TrunPageByVolKey", true);
		showPrevButton = sp.getBoolean("Float_BT_Prev", true);
		showNextButton = sp.getBoolean("Float_BT_Next", true);
		showUpButton = sp.getBoolean("Float_BT_Up", true);
		showDownButton = sp.getBoolean("Float_BT_Down", true);
		ttsLang = Integer.valueOf(sp.getString("TtsLang", "0"));
		
		leftMarginPref = sp.getInt("LeftMargin", 0);
		rightMarginPref = sp.getInt("RightMargin", 0);
		topMarginPref = sp.getInt("TopMargin", 0);
		bottomMarginPref = sp.getInt("BottomMargin", 0);
		
		lastClipboardText = sp.getString("SaveClipboardText", null);
		// Theme indexes past the end of MainApp.themeList fall back to index 1.
		themeIndex = Integer.valueOf(sp.getString("Theme", "1"));
		if(themeIndex >= MainApp.themeList.size()) themeIndex = 1;
		
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		floatHeight = sp.getInt("FloatHeight", 0);
		floatGravity = sp.getInt("FloatGravity", Gravity.TOP);
		floatMargin = sp.getInt("FloatMargin", 0);
		// Clamps the saved geometry to the current screen: margin to [0, height/2] and panel
		// height to what remains. On a 1920 px screen a margin of 1200 becomes 960, and a height
		// of 1500 becomes 960.
		if(floatMargin > (screenHeight / 2)) floatMargin = (screenHeight / 2);
		if(floatMargin < 0) floatMargin = 0;
		if(floatHeight > (screenHeight - floatMargin)) floatHeight =  screenHeight - floatMargin;

	}
	
	private void savePreferences(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// commit writes synchronously, so the values are stored before cleanupAndExit may kill the
		// process.
		SharedPreferences.Editor et = sp.edit();
		et.putInt("FloatHeight", floatHeight);
		et.putInt("FloatGravity", floatGravity);
		et.putInt("FloatMargin", floatMargin);
		et.putString("SaveClipboardText", lastClipboardText);
		// The content layout carries the top margin and the panel layout the bottom margin, which
		// is why the bottom value comes from panelParams.
		if(useSavedLayout){
			et.putInt("LeftMargin", contentParams.leftMargin);
			et.putInt("RightMargin", contentParams.rightMargin);
			et.putInt("TopMargin", contentParams.topMargin);
			et.putInt("BottomMargin", panelParams.bottomMargin);
		}
		et.commit();
	}
	
	/** 检测网络状态 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);// 获取网络服务
		// No active network counts as offline.
		if (cm.getActiveNetworkInfo() != null) {// 判断是否联网
			return cm.getActiveNetworkInfo().isConnected(); // 判断网络是否连接
		}
		return false;
	}
	
	/** 装入广告 */
	private void loadAd() {
		// The ad view is built only while online. Its container is shown by the listener's a()
		// override and hidden when loading fails.
		if (isNetworkAvailable()) {
			MobileAds.a(this, "ca-app-pub-0000000000000000/0000000000");
			adView = new AdView(this);
			adView.setAdSize(AdSize.g);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			RelativeLayout.LayoutParams adViewParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adContainer.addView(adView, adViewParam);
			
			adView.setAdListener(new AdListener() {
				@Override
				public void a() {
					// 显示广告
					super.a();
					adContainer.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdFailedToLoad(int code) {
					super.onAdFailedToLoad(code);
					// 隐藏广告
					adContainer.setVisibility(View.GONE);
				}
			});
		}

	}
	
	/**
	 * Runs after every edit. An empty field hides the delete button and a non-empty one shows it;
	 * ":about" shows the about page. Otherwise a list search starts with the fuzzy flag floatOne,
	 * and the result page falls back to the list.
	 */
	private void onSearchTextChanged(){
		if(!dictReady)return;
		String edt = searchEdit.getText().toString().trim();
		if(edt.length() > 0){
			deleteButton.setVisibility(View.VISIBLE);
			// During setSearchText this returns early, so even the switch back to the list view
			// below is skipped.
			if(!searchEnabled) return;
			//处理输入查询事件
			if(edt.equalsIgnoreCase(":about")){
				if(dictionary.showAbout(floatOne))
					showResultView();
				return;
			}
			dictionary.startSearch(edt, MainApp.resultSum, floatOne,false, themeIndex);
		}else{
			deleteButton.setVisibility(View.GONE);
		}
		if(viewMode == 1) showSearchView();
	}
	
	/**
	 * 跳至前一个搜索结果
	 */
	private void jumpToHead(){		
		// A negative index means there is no earlier result; otherwise the new item is shown and
		// spoken only when autoSound is on.
		if(dictionary.previousItem() < 0){
			showToast(getResources().getString(R.string.msg_jmp_head),false);
		}else{
			dictionary.fixScroll();
			lookupSelected(false);
		}
	}
	
	/**
	 * 跳至后一个搜索结果
	 */
	private void jumpToEnd(){
		// A negative index means there is no later result.
		if(dictionary.nextItem() < 0){
			showToast(getResources().getString(R.string.msg_jmp_end),false);
		}else{
			dictionary.fixScroll();
			lookupSelected(false);
		}
	}
	
	/** 显示字典快速跳转菜单 */
	private void showDictMenu() {
		ArrayList<AppInfo> items = dictionary.getResultItems();
		if(items.size() > 0){
			// The dialog preselects the dictionary at the top of the scroll position, and the
			// chosen row index goes straight to showChildAt.
			int index = dictionary.findTopIndex();
			MainActivity.ItemAdapter itemAdapter = new MainActivity.ItemAdapter(this,items,1,index);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_jmp_title);
			builder.setSingleChoiceItems(itemAdapter,index,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int n) {
					dialog.dismiss();
					dictionary.showChildAt(n);
				}
			});
			
			builder.show();
		}
		
	}
	
	/**
	 * Enters mode 1. Leaving mode 2 also unlinks the selection editor from searchEdit and restores
	 * the favorites icon, and any open text-selection action mode is finished first.
	 */
	private void showResultView(){
		//显示查询结果视图
		favoritesButton.setVisibility(View.VISIBLE);
		dictionary.fixScroll();
		listContainer.setVisibility(View.GONE);
		scrollFrame.setVisibility(View.VISIBLE);
		if(viewMode == 2){   //离开文本选取模式
			selectScroll.setVisibility(View.GONE);
			selectEditText.setSearchEditText(null);
			favoritesButton.setImageResource(R.drawable.button_favorites);
		}
		if(DictPanel.actionMode != null) DictPanel.actionMode.finish();
		viewMode = 1;
		
		setImeVisible(false);
	}
	
	/**
	 * Enters mode 0 and drops the results, the recent flag and the back stack, so BACK no longer
	 * walks through earlier lookups.
	 */
	private void showSearchView(){
		//显示查词视图
		favoritesButton.setVisibility(View.GONE);
		dictionary.fixScroll();
		listContainer.setVisibility(View.VISIBLE);
		scrollFrame.setVisibility(View.GONE);
		if(viewMode == 2){   //离开文本选取模式
			selectScroll.setVisibility(View.GONE);
			selectEditText.setSearchEditText(null);
			favoritesButton.setImageResource(R.drawable.button_favorites);
		}
		
		if(DictPanel.actionMode != null) DictPanel.actionMode.finish();
		
		viewMode = 0;
		dictionary.clearResults();
		dictionary.clearRecentFlag();
		dictionary.clearBackStack();   
		setImeVisible(true);		
	}
	
	/**
	 * Stores the current dictionary index as the one-dictionary position and saves the config. It
	 * then resets and releases the controller and saves preferences. The background service
	 * stopped in onCreate is restarted when popup or clipboard monitoring is enabled.
	 */
	private void cleanupAndExit(){
		dictionary.getDictManager().setOneDictPos(dictionary.getDictManager().getCurrentIndex());
		dictionary.getDictManager().saveConfig(this);
		
		dictionary.clearBackStack(); 
		dictionary.resetView();
		dictionary.release();
		
		savePreferences();
		
		if(popupWindow || clipboardMonitoring)startService(new Intent(FloatActivity.this, Dicts3.class));
		int pendingCounter = MainApp.getInstance().nextCounter();
		// Once the app-wide counter passes 20, text-to-speech is stopped and the whole process is
		// ended.
		if(pendingCounter > 20){
			dictionary.stopTts();
			//最后用这个杀掉进程
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		
		
	}
	
	private List<String> getHomePackages() {
        List<String> names = new ArrayList<String>();
        PackageManager packageManager = this.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // Collects the packages of every activity that answers the HOME intent, as used by
        // isLauncherOnTop.
        List<ResolveInfo> resolveInfo = packageManager
                .queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolveInfo) names.add(ri.activityInfo.packageName);
        return names;
    }
	
	/**
	 * Puts text into the search box without starting a search, for example when BACK restores a
	 * word from history.
	 */
	public void setSearchText(String text){
		//设置文本时不触发查询
		searchEnabled = false;
		searchEdit.setText(text);
		searchEnabled = true;
	}
	
	/**
	 *选择文本，需要切换视图
	 * @param	text	要显示的文本
	 */
	public void showSelectText(String text, int backColor){
		selectEditText.setBackgroundColor(backColor);
		//显示选中视图
		favoritesButton.setImageResource(R.drawable.ic_btn_search);
		favoritesButton.setVisibility(View.VISIBLE);
		scrollFrame.setVisibility(View.GONE);
		selectScroll.setVisibility(View.VISIBLE);
		listContainer.setVisibility(View.GONE);
		selectEditText.setSearchEditText(searchEdit);
		viewMode = 2;			
		
		if(DictPanel.actionMode != null) DictPanel.actionMode.finish();
		
		if(text != null){
			// Keeps the body of an HTML page: the start moves 8 characters past the match onto
			// "<body", and the end includes the 7 characters of the last "</body>". With a match
			// at 100 and "</body>" at 500 the kept range is 108 to 507. Without the match the
			// editor keeps its previous text.
			int pos = text.indexOf("</style><body");
			if(pos > 0){
				pos += 8;
				int pos2 = text.lastIndexOf("</body>") + 7;
				if(pos2 > pos){
					text = text.substring(pos, pos2);
					selectEditText.setText(text);
				}
				
			}
			selectEditText.setFocusable(true);
		}
		
	}
	
	/**
	 * 显示提示信息
	 */
	public void showToast(String msg, boolean bLongDelay){
		// One Toast is reused, so a new message replaces the text and duration of the current one.
		if(toast == null) toast = Toast.makeText(getApplicationContext(), msg, (!bLongDelay) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		else{
			toast.setText(msg);	
			//设置显示延时
			toast.setDuration((!bLongDelay) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
		}
     	toast.show();
	}
	
	/**
	 * 为当前词发音
	 * @param force 强制发音
	 */
	public void lookupSelected(boolean force){
		// Speech is skipped unless forced or autoSound is on.
		if(!force && !autoSound) return;
		String search = dictionary.getCurrentWord();
		if(search == null) return;
		
		// Dots are removed first, so "U.S.A. " becomes "USA ". A recorded file is tried for that
		// text, then for "USA" only because trimming changed it. After that, TTS speaks the
		// untrimmed text, and playPendingItem is the last fallback. Each attempt passes 0 when
		// autoSound is on and -1 otherwise.
		search = search.replace(".","");
		if(!dictionary.playSpeechFile(search, false,  autoSound?0:-1)){
			String trimmed = search.trim();
			if(search.equals(trimmed) || !dictionary.playSpeechFile(trimmed, false,  autoSound?0:-1))
				if(!dictionary.speakText(search, false))dictionary.playPendingItem(autoSound?0:-1);
		}
	}
	
	/** 查询输入框中的词，查不到时按设置转换后再查 */
	public boolean tryConvertedLookup(){
		// Returns true when the trimmed input, or its converted form, selects an entry and the
		// result page is shown. It returns false before the dictionary is ready, for empty input,
		// or on an exception, which is printed.
		boolean ret = false;
		if(!dictReady)return false;
		try {
			String word = searchEdit.getText().toString().trim();
			if(word.length() > 0){
				if(dictionary.selectByWord(word)){
					showResultView();
					ret = true;
				}
				else{
					String converted;
					// langTrans 1 and 4 convert with SimplifiedConverter, and 2 and 5 with
					// TraditionalConverter; 4 and 5 pass true as the last argument. Other values look
					// up the plain word only. Each converted form is looked up only if it differs
					// from the word.
					if(langTrans == 1 || langTrans == 4){
						converted = SimplifiedConverter.convert(word, false, langTrans==4);
						if(!converted.equals(word) && dictionary.selectByWord(converted)){
							showResultView();
							return true;
						}
					}
					
					if(langTrans == 2 || langTrans == 5){
						converted = TraditionalConverter.convert(word, false, langTrans==5);
						if(!converted.equals(word) && dictionary.selectByWord(converted)){
							showResultView();
							ret = true;
						}
					}
				}
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/** 获得视窗口模式 */
	public int getViewMode(){
		return viewMode;
	}
	
	/** 获取剪贴板文本 */
	@SuppressWarnings("deprecation")
	public String getClipboardText(){
		// With no text on the clipboard, the exception from getText() is caught and null is
		// returned.
		String ret = null;
		try {
			ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ret=cmb.getText().toString();
			
		} catch (Exception e) {
		}
		return ret;
	}
	
	/**
	 * 检测桌面程序是否在最上面
	 * @return true桌面程序在最上面
	 */
	public boolean isLauncherOnTop(){
		// Compares the package of the top activity of the most recent task with every home
		// package. A null service or an empty task list counts as not on top.
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);   
        if(am == null) return false;
        List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);  
        if(taskInfo.size() <= 0) return false;
        List<String> homes = getHomePackages();  
        if (homes.contains(taskInfo.get(0).topActivity.getPackageName()))   
            return true;  
        else {
            return false;
        }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
		// Request code 3 is the speech request started by speakListener, and data is read only on
		// RESULT_OK.
		if(requestCode == 3){
			if (resultCode == RESULT_OK) {
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				
				showSpeechResults(matches);
			}
		}
        
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState){
		loadPreferences();
		MainApp.getInstance().applyLanguage(this,false);
		
		MainApp.getInstance().webListMenu = getResources().getStringArray(R.array.web_list_menu);
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_float_main);
		
        { 
        	outerFrame = (FrameLayout) findViewById(R.id.frameLayout1); 
        	scrollFrame = (FrameLayout) findViewById(R.id.frameLayout_ScrollView); 
    		rootLayout = (RelativeLayout)findViewById (R.id.relativeLayout1);	
        	adContainer = (LinearLayout)findViewById (R.id.LinearLayout_AD);
    		resultList = (RefreshListView) findViewById(R.id.listView1);
    		deleteButton = (ImageButton) findViewById(R.id.btn_delete);
    		favoritesButton = (ImageButton) findViewById(R.id.btn_favorites);
    		searchEdit = (EditText) findViewById(R.id.edit_search);
    		selectEditText = (SelectEditText) findViewById(R.id.editSelect);
    		contentView = (LinearLayout)findViewById (R.id.linearLayout_Content);
    		listContainer = (LinearLayout)findViewById (R.id.linearLayoutList);
    		contentScroll = (FastScrollView)findViewById (R.id.scrollView_Content);
    		selectScroll = (ScrollView)findViewById (R.id.scrollView_SelectText);
    		moveImage = (ImageView) findViewById(R.id.imageMove);
    		speakButton = (ImageButton) findViewById(R.id.btn_speak); 
    		// The speak button is hidden when no activity can handle speech recognition.
    		if (getPackageManager().queryIntentActivities(new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() == 0)
    			//如果主机上没有语音识别程序，则隐藏语音图标
    			speakButton.setVisibility(View.GONE);
    		else speakButton.setOnClickListener(speakListener);		

    		closeButton = (ImageButton) findViewById(R.id.closeButton);
    		closeButton.setOnClickListener(closeListener);
    		searchEdit.clearFocus();
    		// The scroll frame is black when a border is shown without a colorful title, and uses
    		// the user's background color otherwise.
    		scrollFrame.setBackgroundColor(!MainApp.colorfulTitle && MainApp.showBorder?Color.BLACK:backColor);
    		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		rootParams = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
    		
			// A positive EXTRA_HEIGHT means the caller places the window; EXTRA_FULLSCREEN
			// overrides the stored preference.
			int height = getIntent().getIntExtra("EXTRA_HEIGHT", 0);
			fullScreen = getIntent().getBooleanExtra("EXTRA_FULLSCREEN",fullScreen);
            if(fullScreen){
            	setFullScreen(fullScreen);
            	Analytics.onEvent(this, "float_fullscreen");
        	}else Analytics.onEvent(this, "float_normalscreen");
    		
			//顶部圆角背景
            background = new GradientDrawable();
            float desity = getResources().getDisplayMetrics().density;
            cornerRadius = 5 * desity;
            float[] radii = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, 0, 0};
            background.setCornerRadii(radii);
			//1.get layout
			contentLayout = (LinearLayout)findViewById(R.id.linearLayout1);
			//2.get LayoutParam
			contentParams = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
			panelLayout = (LinearLayout)findViewById(R.id.linearLayout2);
			//2.get LayoutParam
			panelParams = (LinearLayout.LayoutParams) panelLayout.getLayoutParams();
			
            // The caller's side margins go to both layouts, its top margin to the content layout
            // only and its bottom margin to the panel only, matching the saved-geometry branch.
            if(height > 0){  //由调用方指定位置
            	useSavedLayout = false;
            	rootParams.height = height;
            	rootParams.gravity = getIntent().getIntExtra("EXTRA_GRAVITY", Gravity.BOTTOM);
            	
            	int val = getIntent().getIntExtra("EXTRA_MARGIN_LEFT", 0);	
            	contentParams.leftMargin = panelParams.leftMargin = val;
            	
            	val = getIntent().getIntExtra("EXTRA_MARGIN_RIGHT", 0);	
            	contentParams.rightMargin = panelParams.rightMargin = val;	
            	
            	val = getIntent().getIntExtra("EXTRA_MARGIN_TOP", 0);	
            	panelParams.topMargin = 0;
            	contentParams.topMargin = val;
            	
            	val = getIntent().getIntExtra("EXTRA_MARGIN_BOTTOM", 0);	
            	contentParams.bottomMargin = 0;
            	panelParams.bottomMargin = val;
            	
            	rootLayout.setLayoutParams(rootParams);
            	Analytics.onEvent(this, "float_popmode");
            }else{      //使用保存的位置
	            // Saved geometry replaces the XML layout only when something other than the
	            // defaults was stored; the margin goes to the edge named by floatGravity.
	            if(floatMargin > 0 || floatHeight > 0 || floatGravity == Gravity.BOTTOM){
	            	if(floatGravity == Gravity.TOP) rootParams.topMargin = floatMargin;
	            	else rootParams.bottomMargin = floatMargin;
	            	rootParams.gravity = floatGravity;
	            	rootParams.height = floatHeight;
	            	rootLayout.setLayoutParams(rootParams);
	            }
	            contentParams.leftMargin   = leftMarginPref;
	            contentParams.rightMargin  = rightMarginPref;
	            contentParams.topMargin = topMarginPref;
	            contentParams.bottomMargin = 0;
	            
	            panelParams.leftMargin   = leftMarginPref;
	            panelParams.rightMargin  = rightMarginPref;
	            panelParams.topMargin = 0;
	            panelParams.bottomMargin = bottomMarginPref;
            }        
            
            contentLayout.setLayoutParams(contentParams); 
            panelLayout.setLayoutParams(panelParams); 
            int px;
            // The close button's padding follows the panel's margins: radius 10, left margin 20
            // and bottom margin 5 give a left padding of 30 and a bottom padding of 15.
            px = (int)(cornerRadius + panelParams.leftMargin);
            closeButton.setPadding(px, (int)cornerRadius, (int)cornerRadius,(int)(cornerRadius
            	+ panelParams.bottomMargin));
		}
        
		loadAd();
		setFloatButtons(showPrevButton || showNextButton || showUpButton || showDownButton);
		
		rootLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event){
				return true;
			}
		});
		
		// A tap on the dimmed area around the panel closes the window.
		outerFrame.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.fade_out, 0);
			}
		});
		
		// Shared by the outer frame and the panel. DOWN records the geometry, a short UP beside
		// the panel closes the window, and MOVE resizes: dragging the upper half moves the top
		// edge and dragging the lower half moves the bottom edge. It consumes events only for the
		// panel, so the outer frame's click listener still runs.
		OnTouchListener onToptTouchListener = new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
					touchDownTime = System.currentTimeMillis();
	            	// A negative height is a MATCH_PARENT or WRAP_CONTENT constant, so the
	            	// measured height is used instead.
	            	if(rootParams.height < 0) rootParams.height = rootLayout.getHeight();
					floatHeight = rootParams.height;
					floatGravity = rootParams.gravity;
	            	floatMargin = (floatGravity == Gravity.TOP)?rootParams.topMargin:
						rootParams.bottomMargin;
	            	if(floatMargin < 0) floatMargin= 0;
	            	break;
	            case MotionEvent.ACTION_UP:
	            	// A press longer than 200 ms counts as a drag, not a tap.
	            	if(System.currentTimeMillis() - touchDownTime > 200) return true;
					int x = (int) event.getRawX();
					//点在窗口左右以外的区域时关闭
					if(x < contentParams.leftMargin||
						x > contentParams.leftMargin + contentLayout.getWidth()){
	            		finish();
	            		overridePendingTransition(R.anim.fade_out, 0);
					}
					break;
	            case MotionEvent.ACTION_MOVE:
	    			int y = (int)event.getRawY();
					int[] location = new int[2];
					// getLocationOnScreen overwrites location, so location[1] becomes the panel's
					// top on screen.
					location[1] = rootLayout.getTop();
					rootLayout.getLocationOnScreen(location);
	    			//拖动上半部分调整上边，拖动下半部分调整下边
    				if(y < location[1] + floatHeight/2){
    					int h = lastTouchY - y;
    					int newH;
						if(h == 0) break;
    					if(h > 0){
    						// When anchored at the top, growing upward uses up the top margin:
    						// with margin 50, h = 20 gives height +20 and margin 30, while h = 80
    						// gives height +50 and margin 0.
    						if(floatGravity == Gravity.TOP){
								if(floatMargin > h){
	    							floatHeight += h;
	    							floatMargin -= h;
								}else if(floatMargin > 0){
							    	floatHeight += floatMargin;
                               		floatMargin = 0;
                               	}
		    					rootParams.height = floatHeight;
								rootParams.topMargin = floatMargin;			
	    					}else{
	    						// When anchored at the bottom, the height grows but is capped at
	    						// the frame height less the margin. If the gap left above (newH)
	    						// becomes smaller than the bottom margin, the anchor switches to
	    						// the top. Frame 1000, height 800, margin 150 gives newH 50, so
	    						// the panel becomes top-anchored with top margin 50.
	    						floatHeight += h;
	    						newH = outerFrame.getHeight() - floatHeight - floatMargin;
	    						if(newH < 0){
	    							floatHeight = outerFrame.getHeight() - floatMargin;		    						
                           			newH = 0;
	    						}
	    						rootParams.height = floatHeight;
	    						if(newH < floatMargin){
									rootParams.topMargin = newH;
									floatMargin = newH; 
									rootParams.gravity = Gravity.TOP;
									floatGravity = Gravity.TOP;
									rootParams.bottomMargin = 0;
								}
	    					}
    					}else if(floatGravity == Gravity.TOP){
	    					// Dragging the top edge down stops at one third of the frame height. A
	    					// top-anchored panel gains margin and loses height, and switches to
	    					// bottom anchoring once the gap below is smaller than the top margin.
	    					if(floatHeight + h < outerFrame.getHeight() / 3)break;
	    					
	    					floatMargin -= h;
							rootParams.topMargin = floatMargin;
							floatHeight += h;
							rootParams.height = floatHeight;
							newH = outerFrame.getHeight() - floatHeight - floatMargin;
    						if(newH < floatMargin){
								rootParams.bottomMargin = newH;
								floatMargin = newH; 
								rootParams.gravity = Gravity.BOTTOM;
								floatGravity = Gravity.BOTTOM;
								rootParams.topMargin = 0;
							}
	    				}else{
	    					// When bottom-anchored, only the height shrinks, with a floor of one
	    					// third of the frame height.
	    					floatHeight += h;
							if(floatHeight < outerFrame.getHeight()/3) floatHeight = outerFrame.getHeight()/3;
		    				rootParams.height = floatHeight;
	    				}
    				}else{
    					// Mirror of the upper-half case: h > 0 means the finger moved down and the
    					// bottom edge should drop.
    					int h = y - lastTouchY;
    					int newH;
						if(h == 0) break;
    					if(h > 0){
    						// When anchored at the bottom, growing downward uses up the bottom
    						// margin before the edge reaches the screen.
    						if(floatGravity == Gravity.BOTTOM){
								if(floatMargin > h){
	    							floatHeight += h;
	    							floatMargin -= h;
								}else if(floatMargin > 0){
							    	floatHeight += floatMargin;
                               		floatMargin = 0;
                               	}
		    					rootParams.height = floatHeight;
								rootParams.bottomMargin = floatMargin;			
	    					}else{
	    						// When top-anchored, the height grows up to the frame height less
	    						// the margin, and the panel switches to bottom anchoring when the
	    						// gap below is smaller than the top margin.
	    						floatHeight += h;
	    						newH = outerFrame.getHeight() - floatHeight - floatMargin;
	    						if(newH < 0){
	    							floatHeight = outerFrame.getHeight() - floatMargin;		    						
                           			newH = 0;
	    						}
	    						rootParams.height = floatHeight;
	    						if(newH < floatMargin){
									rootParams.bottomMargin = newH;
									floatMargin = newH; 
									rootParams.gravity = Gravity.BOTTOM;
									floatGravity = Gravity.BOTTOM;
									rootParams.topMargin = 0;
								}
	    					}
    					}else if(floatGravity == Gravity.BOTTOM){
	    					// Raising the bottom edge stops at one third of the frame height, and
	    					// switches to top anchoring when the gap above becomes the smaller
	    					// one.
	    					if(floatHeight + h < outerFrame.getHeight() / 3)break;
	    					
	    					floatMargin -= h;
							rootParams.bottomMargin = floatMargin;
							floatHeight += h;
							rootParams.height = floatHeight;
							newH = outerFrame.getHeight() - floatHeight - floatMargin;
    						if(newH < floatMargin){
								rootParams.topMargin = newH;
								floatMargin = newH; 
								rootParams.gravity = Gravity.TOP;
								floatGravity = Gravity.TOP;
								rootParams.bottomMargin = 0;
							}
	    				}else{
	    					floatHeight += h;
							if(floatHeight < outerFrame.getHeight()/3) floatHeight = outerFrame.getHeight()/3;
		    				rootParams.height = floatHeight;
	    				}
    				}
	    			rootLayout.setLayoutParams(rootParams);
	    			break;
	    		default:
	    		break;	
	    		}
				lastTouchY = (int) event.getRawY();
				// Only the panel consumes its events; for the outer frame false is returned, so
				// the frame's click handling still gets them.
				return v.getId() == R.id.relativeLayout1;
			}
		};
		outerFrame.setOnTouchListener(onToptTouchListener);
		rootLayout.setOnTouchListener(onToptTouchListener);
		
		// The drag handle moves the whole panel, horizontally by setting equal side margins and
		// vertically by changing the margin from the anchoring edge.
		moveImage.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	if(rootParams.height < 0) rootParams.height = rootLayout.getHeight();
					floatHeight = rootParams.height;
					floatGravity = rootParams.gravity;
	            	floatMargin = (floatGravity == Gravity.TOP)?rootParams.topMargin:
						rootParams.bottomMargin;
	            	break; 
	            case MotionEvent.ACTION_MOVE:
	    			int y = (int)event.getRawY();
					int x = (int)event.getRawX() - lastTouchX; 
					//处理左右
					if(x != 0){
						// The horizontal delta is added to the left margin and clamped to [0,
						// frame width / 6]; on a 1080 px frame the limit is 180. Both side margins
						// take that value, and the content top and panel bottom margins take
						// min(x, 10).
						x += contentParams.leftMargin;
						if(x < 0) x = 0;
						if(x > outerFrame.getWidth() / 6) x = outerFrame.getWidth() / 6;
						panelParams.rightMargin = panelParams.leftMargin   = contentParams.rightMargin = contentParams.leftMargin = x;
						panelParams.bottomMargin = contentParams.topMargin = x > 10?10:x; 
						contentLayout.setLayoutParams(contentParams); 
						panelLayout.setLayoutParams(panelParams);
		                x = (int)(cornerRadius + panelParams.leftMargin);
		                closeButton.setPadding(x, (int)cornerRadius, (int)cornerRadius,(int)(cornerRadius
		                	+ panelParams.bottomMargin));

					}
					
					//处理上下
	    			{
	    				// When bottom-anchored, moving down first uses up the bottom margin; after
	    				// that the panel shrinks while it stays above one third of the frame.
	    				// Moving up adds margin and switches to top anchoring once the gap above
	    				// is the smaller one.
	    				if(rootParams.gravity == Gravity.BOTTOM){
	    					int h = y - lastTouchY;
	    					if(h == 0) break;
	    					if(h > 0){
	    						if(floatMargin > h) floatMargin -= h;
	    						else {
	        						h -= floatMargin;
	    							floatMargin = 0;
	    						}
	    						rootParams.bottomMargin = floatMargin;
								
								if(floatMargin <= 0 && floatHeight > outerFrame.getHeight()/3){
		    					floatHeight -= h;
		    					rootParams.height = floatHeight;
		    					}
	    					}else{
	    						floatMargin -= h;
								rootParams.bottomMargin = floatMargin;
								
								int newH = outerFrame.getHeight() - floatHeight - floatMargin;
	    						if(newH < floatMargin){
									rootParams.topMargin = newH;
									floatMargin = newH; 
									rootParams.gravity = Gravity.TOP;
									floatGravity = Gravity.TOP;
									rootParams.bottomMargin = 0;
								}
	    					}
	    				}else{
	    					// When top-anchored, moving up reduces the top margin and snaps it to
	    					// 0 below 10 px. Moving down adds margin and switches to bottom
	    					// anchoring once the gap below is the smaller one.
	    					int h = lastTouchY - y;	
	    					if(h > 0){
	    						floatMargin -= h;
	    						if(floatMargin < 10) floatMargin = 0;
	    						rootParams.topMargin = floatMargin;	    					
	    					}else{
	    						floatMargin -= h;

	    						rootParams.topMargin = floatMargin;
								
								int newH = outerFrame.getHeight() - floatHeight - floatMargin;
	    						if(newH < floatMargin){
									rootParams.bottomMargin = newH;
									floatMargin = newH; 
									rootParams.gravity = Gravity.BOTTOM;
									floatGravity = Gravity.BOTTOM;
									rootParams.topMargin = 0;
								}
	    					}
	    				}		
	    			}
	    			rootLayout.setLayoutParams(rootParams);
	    			break;
	    		default:
	    			break;
	    		}
				lastTouchY = (int)event.getRawY();
				lastTouchX = (int)event.getRawX();
				return false;
			}
		});
		
		searchEdit.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				// With both the field and the clipboard empty, a long press opens the input method
				// picker. Returning false leaves the long press unconsumed.
				String word = searchEdit.getText().toString().trim();
				if(word == null || word.length() == 0){
					word = getClipboardText();
					
					if(word == null || word.length() <= 0){
						inputMethodManager.showInputMethodPicker();
					} 
				}
				
				return false;
			}});
		
		searchEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				onSearchTextChanged();
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}});
		
		this.searchEdit.setOnKeyListener(new OnKeyListener(){
			@Override
			//响应回车键
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on key down runs the converted lookup and speaks the result if autoSound
				// is on; returning false lets the key still reach the field.
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)if(tryConvertedLookup())lookupSelected(autoSound);
				return false;
			}
		});	
		
		this.resultList.setOnItemClickListener(new OnItemClickListener(){
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				String searchText = searchEdit.getText().toString().trim();
				// playFromList receives the row position minus one, together with the current
				// trimmed input.
				if(dictionary.playFromList(searchText, position-1)){				
					showResultView();
					lookupSelected(autoSound);
				}
			}	
		});
		
		this.resultList.setonRefreshListener(new RefreshListView.OnRefreshListener(){
			@Override  
            public void onRefresh(boolean toTop) {  
				// Pulling at the top opens the keyboard regardless of autoIme; otherwise the
				// keyboard is hidden.
				if(toTop) inputMethodManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
				else setImeVisible(false);
            }  
		});
		
		this.deleteButton.setOnClickListener(deleteListener);
		
		this.favoritesButton.setOnClickListener(favoritesListener);
		this.favoritesButton.setOnLongClickListener(favoritesLongListener);
		// The controller is the shared engine from MainApp and gets this activity's views. If the
		// main activity is visible, it is marked inactive and finished before this activity
		// registers itself.
		this.dictionary = MainApp.getDictEngine();
		MainApp.getInstance().initialize(this);
		applyTheme(themeIndex); 
		dictionary.setColorIndex(themeIndex);
		dictionary.setContext(this);
		dictionary.setViews(contentScroll, contentView);
		dictionary.setListVisible(false);
		dictionary.setBottomList(resultList);
		dictionary.setFuzzy(floatOne);  
		dictionary.setFontSize(fontSize); 
		if(dictionary.isMainVisible()){
			dictionary.getMainActivity().setActive(false);
			dictionary.getMainActivity().finish();
		}
		dictionary.setFloatActivity(this);
		dictionary.clearBackStack();
		dictionary.setTtsActive(tts);
		dictionary.setTtsLanguage(ttsLang); 
		dictionary.setViewMode(displayMode);
		// loadThread is started only now because its run() reads dictionary. The background
		// service is stopped while this window is open and restarted by cleanupAndExit.
		loadThread.start();  //等待载入词典
		if(popupWindow || clipboardMonitoring ) stopService(new Intent(FloatActivity.this, Dicts3.class));
	}
	
	@Override
	protected void onDestroy(){	
		super.onDestroy();
		
		// Calls the ad view's c() when an ad view was created, before the shared cleanup.
		if (adView != null) adView.c();

		cleanupAndExit();
	}
	
	@Override  
	public boolean onKeyDown (int keyCode, KeyEvent event){
    	// On devices whose Build.BRAND matches the checked string, the MENU key down is swallowed
    	// and onKeyUp opens the options menu instead.
    	if(keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)){
    		return true;
    	}else if(keyCode == KeyEvent.KEYCODE_BACK){
			if(DictPanel.actionMode != null){
				DictPanel.actionMode.finish();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			//音量键翻页
			if(viewMode == 1 && volumeKeyPaging && contentScroll.getScrollY()>0){
				int y = contentScroll.getScrollY() - contentScroll.getHeight() + 30;
				contentScroll.smoothScrollTo(contentScroll.getScrollX(), y);
			}else if(viewMode != 1 || !volumeKeyPaging)adjustVolume(AudioManager.ADJUST_RAISE);
			return true;
		}else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
			// VOLUME_DOWN pages only while content remains below the viewport (scrollY + height <
			// content height). Both volume keys are always consumed.
			if(viewMode == 1 && volumeKeyPaging && contentScroll.getScrollY() + contentScroll.getHeight() < contentView.getHeight()){
				int y = contentScroll.getScrollY() + contentScroll.getHeight() - 30;
				contentScroll.smoothScrollTo(contentScroll.getScrollX(), y);
			}else if(viewMode != 1 || !volumeKeyPaging)adjustVolume(AudioManager.ADJUST_LOWER);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event){
    	if(keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)){
    		openOptionsMenu();
    		return true;
        }else if(keyCode == KeyEvent.KEYCODE_BACK){
    		// BACK leaves selection mode first. It then restores a pending scroll; failing that,
    		// it pops history, re-shows the word without starting a list search, and selects it.
    		// With empty history the window closes if the default handling took the key.
    		if(viewMode == 2){
    			showResultView();
    			return true;
    		}
			if(!dictionary.restorePendingScrollIfNeeded(true)){
				SearchController.NavState item = dictionary.popHistory();
				if(item != null){
					setSearchText(item.word);
					
					dictionary.setNavState(item);
					dictionary.searchAndSelect(item.word, false,floatOne,false, 0,0,0);
				}else {
					boolean handled = super.onKeyUp(keyCode, event);
					if(handled){
						finish();
						overridePendingTransition(R.anim.fade_out, 0);
					}
					return handled;
				}

			}
			return true;
		}else if((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& viewMode == 1 && volumeKeyPaging){
			return true;
		}else return super.onKeyUp(keyCode, event);
		
	}

	@Override  
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Intents that arrive before the dictionary is ready are dropped; afterwards the flow
		// repeats the handler's intent and clipboard path, without the keyboard step.
		if(!dictReady)return;
		if(!handleIntent(intent) && autoPaste){ 
			String text = getClipboardText();
			if(text != null && text.length() > 0 && text.length() < MainApp.clipboardTextLen &&
				!text.equals(lastClipboardText)){
				lastClipboardText = text;
				searchEdit.setText(text);
				if(dictionary.selectByWord(text)){				
					showResultView();
					lookupSelected(autoSound);
				}
			}
		}
	}

	@Override
	protected void onPause(){
		Analytics.onPause(this);
		
        // Pauses the ad view through its b() call, if one exists.
        if (adView != null) adView.b();
        
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		Analytics.onResume(this);
		Analytics.setDebugMode(false);
		// Calls the ad view's a() when one exists.
		if (adView != null) adView.a();
		
		// The views and this activity are registered with the shared controller again on every
		// resume.
		if(dictionary != null){
			dictionary.setViews(contentScroll, contentView);
			dictionary.setFuzzy(floatOne);
			dictionary.setBottomList(resultList);
			dictionary.setFloatActivity(this); 
		}
	}
	
	@Override
	protected void onStop() {
		// When the home screen is on top at stop, cleanup runs at once instead of waiting for
		// onDestroy.
		if(isLauncherOnTop())cleanupAndExit();
		super.onStop();
	}
	
}
