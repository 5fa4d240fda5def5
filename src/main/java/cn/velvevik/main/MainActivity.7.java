package cn.velvevik.main;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.PlainHtmlBuilder;
import cn.velvevik.lib.StyledHtmlBuilder;

import com.analytics.agent.EventTracker;
import java.lang.reflect.Field;
import java.util.List;

public class MainActivity extends ActionBarActivity {
	/**
	 * switchMode dispatches on these values. startCountdown passes 2 and 3 as plain numbers for
	 * favorites and history.
	 */
	public static final int MODE_SEARCH = 0;
	public static final int MODE_CONTENT = 1;
	public static final int MODE_FAVORITE = 2;
	public static final int MODE_HISTORY = 3;

	private static final int REQUEST_CODE_STT = 3;

	//页面布局
	private int viewMode = MODE_SEARCH;		//当前界面状态
	private int lastViewMode = MODE_SEARCH;		//上一个界面状态
	private boolean anyMenuEnabled = false;
	private boolean ignoreSearchChange;
	private View autoNextView = null;
	private View splashView = null;
	private boolean isMuted = false;
	private boolean isCollapsed = false;
	private int clickCount;

	private Toolbar toolbar;
	private boolean fullScreen2;
	private boolean fullScreen3 = false;		//Activity是否全屏幕，不显示手机状态栏
	private FrameLayout backgroundFrame;
	private LinearLayout contentLayout;
	private FrameLayout contentFrame;
	private FastScrollView scrollView;
	public SearchController engine = null;		//搜索引擎
	private WordListController contentView = null;
	boolean ready = false;
	public EditText searchBox;

	//设置选项
	boolean autoSearch = true;
	private int orientation = 1;		//屏幕方向
	private View rootView;
	private boolean searchOne = false;
	private boolean ascending = true;
	private boolean bottomLocked = false;
	private boolean floatMode = false;
	private boolean historyDirty = true;
	private boolean autoScrollEnabled = true;

	private Toast toast = null;		//弹出式窗口
	boolean adLoaded = false;

	private DrawerLayout drawerLayout = null;
	private int theme;
	private View drawerContent;		//抽屉菜单的内容区
	private ImageButton actionButton;
	private boolean toolbar2Button2;
	private boolean toolbar2Button3;
	private boolean toolbar1Button1;
	private boolean flag;
	private String title;
	private ListView favoritesList;
	private long lastClickTime;
	private LinearLayout contentLayout2;

	LayoutAnimationController listAnimation;
	LayoutAnimationController layoutAnimation;

	Animation fadeInAnim;
	Animation listEnterAnim;
	Animation fadeOutAnim;
	Animation panelFadeOutAnim;
	Animation layoutFadeInAnim;

	private CountdownThread countdownThread = null;
	private int screenWidth;
	private int screenHeight;

	class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Relies on ready being set only once engine exists, since engine is used here without
			// a null check.
			if (ready) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE: // 无电话
					if (autoNextHandler != null) {
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = 1;
						autoNextHandler.sendMessage(msg);
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING: // 响铃
					// Removing pending what=0 messages cancels any auto-next that CALL_STATE_IDLE
					// would otherwise resume.
					if (autoNextHandler != null) autoNextHandler.removeMessages(0);
					engine.stopAll();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK: // 接通状态
				default:
					break;
				}
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_STT) {
			if (resultCode == RESULT_OK) {
				showSpeakListDialog(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
			}
		}
	}

	private void showHistory(boolean flag) {
		EventTracker.onEvent(this, "main_gohistory");

		if (contentView == null) contentView = new WordListController(this, this, favoritesList, false);
		favoritesList.setLayoutAnimation(listAnimation);

		// Passing true puts the list back to its default sort before new data is set.
		if (flag) contentView.resetSort();

		contentView.setData(engine.getHistory(), engine.getDictManager().getFontTypeface(), theme, null, false);

		title = getResources().getString(R.string.history_title);
		toolbar.setTitle(title);

		//显示toolbar
		toolbar.setVisibility(View.VISIBLE);

		contentLayout2.setVisibility(View.GONE);//隐藏LinearLayout

		if (DictPanel.instance != null) {
			DictPanel.instance.hide();
		}

		contentView.scrollToSelected();
		setImeVisible(false);

		//显示backgroundFrame
		backgroundFrame.setVisibility(View.VISIBLE);

		//加载动画
		if (viewMode != MODE_FAVORITE) backgroundFrame.startAnimation(fadeInAnim);

		// This runs after setData has been given getHistory(). What the list then shows depends on
		// what getHistory returns, so keep this order.
		engine.clearHistory();
		historyDirty = true;
		viewMode = MODE_HISTORY;
		invalidateOptionsMenu();

		if (contentView.getCount2() > 0) {
			showToast(getResources().getString(R.string.msg_history_count) + contentView.getCount2(), false);
		}

		// Posts arg1=5 to messageHandler half a second after the view is set up.
		Message msg = new Message();
		msg.arg1 = 5;
		messageHandler.sendMessageDelayed(msg, 500);
	}

	private void showExportDialog(final boolean isFavorite) {
		@SuppressLint("InflateParams")
		final View testForm = LayoutInflater.from(this).inflate(R.layout.dlg_input, null);
		final EditText input = (EditText) testForm.findViewById(R.id.editText1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_exprot_title);
		builder.setView(testForm);
		input.setText(isFavorite ? "favorites" : "history");
		input.selectAll();
		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				String f = input.getText().toString();
				String fn = "";
				if (isFavorite)
					fn = engine.getDictManager().getAppDir() + "Favorites/";
				else
					fn = engine.getDictManager().getAppDir() + "Histroy/";
				DictManager.probeFile(fn, true, false);
				// The typed name gets ".txt" appended, so "favorites" becomes
				// <appDir>Favorites/favorites.txt. probeFile is called on the directory before the
				// name is added.
				fn = fn + f + ".txt";

				if (contentView.addFavorite(fn))
					showToast(getResources().getString(R.string.msg_export_ok) + fn, true);
				else
					showToast(getResources().getString(R.string.msg_export_error), true);
			}
		});
		builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogi, int i) {
			}
		});
		builder.show();
	}

	private void showImportDialog(final boolean isFavorite) {
		String dir = "";
		if (isFavorite)
			dir = engine.getDictManager().getAppDir() + "Favorites/";
		else
			dir = engine.getDictManager().getAppDir() + "Histroy/";

		final List<String> namelist = listTextFiles(dir);
		// A null or empty listing shows the error and opens no dialog.
		if (namelist == null || namelist.size() <= 0) {
			showToast(getResources().getString(R.string.msg_import_error), true);
			return;
		}
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.select_dialog_item, namelist);
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		builder.setTitle(R.string.dialog_import_title);
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the first three files (which 0 to 2) are loaded; later entries only show
				// the limit message.
				if (which > 2) {
					showToast(getResources().getString(R.string.msg_func_limit), false);
				} else {
					dialog.dismiss();
					String f = "";
					if (isFavorite)
						f = engine.getDictManager().getAppDir() + "Favorites/" + namelist.get(which);
					else
						f = engine.getDictManager().getAppDir() + "Histroy/" + namelist.get(which);

					if (contentView.removeFavorite(f)) {
						showToast(getResources().getString(R.string.msg_import_ok), true);
						contentView.setSortMode(1);
					} else
						showToast(getResources().getString(R.string.msg_import_error), true);
				}
			}
		});
		builder.show();
	}

	private void showBackupRestoreDialog(final boolean backup) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(backup ? R.string.dialog_backup_title : R.string.dialog_restore_title);
		builder.setMessage(backup ? R.string.dialog_backup_msg : R.string.dialog_restore_msg);
		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (backup) {
					if (engine.getDictManager().importConfig(MainActivity.this)) {
						showToast(getResources().getString(R.string.msg_backup_ok), false);
					} else {
						showToast(getResources().getString(R.string.msg_backup_error), false);
					}
				} else {
					if (engine.getDictManager().exportConfig(MainActivity.this)) {
						// The engine is released before the restart thread starts, so nothing else
						// should use it after this point.
						engine.release();
						showToast(getResources().getString(R.string.msg_restore_ok), true);
						//启动后台线程，稍后重新启动程序
						new Thread() {
							@Override
							public void run() {
								try {
									sleep(1000);
									//重新启动程序
									PendingIntent restartIntent = PendingIntent.getActivity(MainActivity.this, 0, new Intent(MainActivity.this.getIntent()), PendingIntent.FLAG_CANCEL_CURRENT);
									AlarmManager mgr = (AlarmManager) MainActivity.this.getSystemService(Context.ALARM_SERVICE);
									if (mgr != null) {
										mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
										// The process is killed only after the alarm is set, so
										// the app comes back about a second later. If AlarmManager
										// is null, the process stays alive.
										android.os.Process.killProcess(android.os.Process.myPid());
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
					} else {
						showToast(getResources().getString(R.string.msg_restore_error), false);
					}
				}
			}
		});

		builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		builder.show();
	}

	/**
	 * When adLoaded, this jumps straight to history (3) or favorites (2). Otherwise a countdown
	 * runs with base 1 or 0 for the same choice.
	 */
	private void startCountdown(boolean flag) {
		if (adLoaded) switchMode(flag ? 3 : 2);
		else {
			countdownThread = new CountdownThread();
			countdownThread.restart(flag ? 1 : 0);
			countdownThread.start();
		}
	}

	public void lookupAt(int minus, boolean flag) {
		lookupWord(false, minus, flag);
	}

	public void openSelectText(String txt, int color) {
		EventTracker.onEvent(this, "main_goseltext");
		Intent intent = new Intent(this, SelectTextActivity.class);
		intent.putExtra("Orientation", orientation);
		SelectTextActivity.pendingText = txt;
		intent.putExtra("BackColor", color);
		intent.putExtra("FullScreen", fullScreen3);
		startActivity(intent);
	}

	/**
	 * 显示Android的Toast提示，true表示长时间显示，false表示短时间显示
	 * @param msg
	 * @param longDuration
	 */
	public void showToast(String msg, boolean longDuration) {
		// A single Toast is reused, so a new message replaces the one on screen instead of
		// queueing behind it.
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		} else {
			toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			toast.setText(msg);
		}
		toast.show();
	}

	public void setStatusBarPadding(boolean fullScreen, int statusHeight) {
		// Only API 19 and 20 get this padding, matching the translucent status bar set in onCreate
		// for the same range. Full screen uses 0.
		if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
			int top = fullScreen ? 0 : statusHeight;
			if (rootView != null) rootView.setPadding(0, top, 0, 0);
		}
	}

	public void lookupWord(boolean autoPlay, int minus, boolean flag) {
		try {
			if (autoPlay || minus >= 0) {
				String w = engine.getCurrentWord();
				if (w != null) {
					// Dots are removed before lookup, so "U.S.A." is played as "USA".
					w = w.replace(".", "");
					lastClickTime = System.currentTimeMillis();
					// Set before playback starts and cleared only when every way of speaking
					// fails.
					ignoreSearchChange = true;
					clickCount = minus;
					if (!engine.playSpeechFile(w, false, minus)) {
						String str = w.trim();
						// If trimming changed nothing, the second speech-file attempt is skipped.
						// Otherwise the order is trimmed file, then text-to-speech, then the
						// current speech.
						if ((str.equals(w) || !engine.playSpeechFile(str, false, minus)) && !engine.speakText(w, false)
								&& !engine.playCurrentSpeech(minus)) {
							ignoreSearchChange = false;
							//朗读失败，如果flag=true，显示失败提示
							if (flag) showToast(getResources().getString(R.string.msg_sound_not_found) + engine.getCurrentWord(), false);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	//设置全屏幕，并且隐藏状态栏
	public void setFullScreen(boolean fullScreen, boolean flag) {
		setStatusBarPadding(fullScreen, getStatusBarHeight());

		// Padding is refreshed on every call, but the flags, tracking and toast change only on an
		// actual switch.
		if (fullScreen != fullScreen3) {
			if (fullScreen) {
				EventTracker.onEvent(this, "main_fullscreen");
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setSystemUiFullscreen(true);
			} else {
				EventTracker.onEvent(this, "main_normalscreen");
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setSystemUiFullscreen(false);
			}
			fullScreen3 = fullScreen;
			if (flag) showToast(fullScreen ? getResources().getString(R.string.msg_fullscreen_off) : getResources().getString(R.string.msg_fullscreen_on), false);
		}
	}

	public void switchMode(int mode) {
		// Re-entering the current mode keeps the earlier previous mode. An unknown mode still
		// updates lastViewMode although nothing is shown.
		if (mode != viewMode) lastViewMode = viewMode;
		switch (mode) {
		case MODE_SEARCH:
			showSearch();
			break;
		case MODE_CONTENT:
			showContent();
			break;
		case MODE_FAVORITE:
			showFavorites(true, true, true);
			break;
		case MODE_HISTORY:
			showHistory(true);
			break;
		default:
			break;
		}
	}

	public void setSystemUiFullscreen(boolean fullscreen) {
		// Below API 21 only the window's FLAG_FULLSCREEN applies.
		if (Build.VERSION.SDK_INT >= 21) {
			if (fullscreen) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
			else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	//查词，并切换事件，返回值表示是否查到了Item
	public boolean searchInput(boolean startAutoPlay, int plusOrMinus) {
		boolean result = false;
		// Returns false until the activity is ready, so engine is never touched early.
		if (!ready) return result;
		try {
			String w = searchBox.getText().toString().trim();
			if (w.length() > 0) {
				// Matched ignoring case. It counts as handled even when showAbout returns false.
				if (w.equalsIgnoreCase(":about")) {
					if (engine.showAbout(searchOne)) {
						switchMode(MODE_CONTENT);
					}
					result = true;
				} else if (engine.lookupAndSelect(w)) {
					switchMode(MODE_CONTENT);
					lookupAt(plusOrMinus, false);
					result = true;
				} else {
					String m = "";
					// langTrans 1, 3 and 4 try StyledHtmlBuilder, with 4 passing true. langTrans
					// 2, 3 and 5 try PlainHtmlBuilder, with 5 passing true. Mode 3 tries styled
					// first and returns on a hit. A conversion is looked up only if it differs
					// from the input.
					if (MainApp.langTrans == 1 || MainApp.langTrans == 3 || MainApp.langTrans == 4) {
						m = StyledHtmlBuilder.convert(w, false, MainApp.langTrans == 4);
						if (!m.equals(w) && engine.lookupAndSelect(m)) {
							//直接返回
							switchMode(MODE_CONTENT);
							lookupAt(ascending ? 0 : -1, false);
							return true;
						}
					}

					if (MainApp.langTrans == 2 || MainApp.langTrans == 3 || MainApp.langTrans == 5) {
						m = PlainHtmlBuilder.convert(w, false, MainApp.langTrans == 5);
						if (!m.equals(w) && engine.lookupAndSelect(m)) {
							switchMode(MODE_CONTENT);
							lookupAt(ascending ? 0 : -1, false);
							result = true;
						}
					}
				}
			} else if (startAutoPlay) {
				//查询内容为空时，随机查找一个单词
				int count = engine.getOneDictCount();
				if (count > 0) {
					// The index runs from 0 to count-1; the toast shows it 1-based. Nothing
					// happens when count is 0.
					int index = (int) (Math.random() * count);
					if (engine.playIndex(engine.getCurrentIndex(), index)) {
						showToast(String.format(getResources().getString(R.string.msg_random_show), index + 1), false);
						switchMode(MODE_CONTENT);
						lookupAt(ascending ? 0 : -1, false);
						engine.setRandomMode(true);
						result = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setAutoNextVisible(boolean showit) {
		if (showit) {
			// Inflated and added once, and dropped when hidden, so repeated calls never stack
			// views.
			if (autoNextView == null) {
				autoNextView = LayoutInflater.from(this).inflate(R.layout.float_auto_next, null);
				contentFrame.addView(autoNextView);
			}
		} else if (autoNextView != null) {
			contentFrame.removeView(autoNextView);
			autoNextView = null;
		}
	}

	//设置背景色
	public void setBackgroundColors(int color) {
		contentLayout.setBackgroundColor(color);
		scrollView.setBackgroundColor(color);
	}

	protected void showNotification(int pic) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		getApplicationContext();
		CharSequence contentTitle = getResources().getString(R.string.app_name);
		CharSequence contentText = getResources().getString(R.string.msg_quick_launch);
		Intent notificationIntent = null;
		// In float mode the notification opens FloatActivity instead of this screen.
		if (floatMode) notificationIntent = new Intent(this, FloatActivity.class);
		else notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		Notification notification = new NotificationCompat.Builder(this).setSmallIcon(pic).setContentIntent(contentIntent).setContentTitle(contentTitle).setContentText(contentText).build();

		notification.icon = pic;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		// Using R.string.app_name as the id makes repeated calls replace one notification.
		// FLAG_NO_CLEAR keeps it from being swiped away.
		notificationManager.notify(R.string.app_name, notification);
	}

	public void setAutoScrollEnabled(boolean enabled) {
		autoScrollEnabled = enabled;
	}

	public String getClipboardText() {
		String result = null;
		try {
			@SuppressWarnings("deprecation")
			ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// An empty clipboard makes getText() null. The exception is caught, and null is
			// returned.
			result = clip.getText().toString();
		} catch (Exception e) {
		}
		return result;
	}

	public int getCurrentMode() {
		return viewMode;
	}

	/**
	 * 0 when ascending, -1 otherwise, the same start used for lookupAt after a search.
	 */
	public int getStartIndex() {
		return ascending ? 0 : -1;
	}

	public boolean isFullScreen() {
		return fullScreen3;
	}

	//获取状态栏的高度
	public int getStatusBarHeight() {
		int result = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object o = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(o).toString());
			result = getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean isIdle() {
		return !anyMenuEnabled || bottomLocked;
	}

	/**
	 * Sends arg1=0 at start, then arg1=1 with arg2 = 1, 2, 3 a second apart, then a final arg1=2.
	 * cancelled is checked only before each sleep, so a tick already sleeping still posts its
	 * message. An interrupt is logged and the loop goes on.
	 */
	public class CountdownThread extends Thread {
		public volatile boolean cancelled = false;
		private int baseValue = -1;
		private int tick = 1;

		public void restart(int base) {
			baseValue = base;
			tick = 1;
		}

		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = 0;
			actionHandler.sendMessage(msg);
			while (tick < 4) {
				if (cancelled) break;
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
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
				// With tick at 4 after the loop, the final message carries baseValue + 4: base 0
				// gives 4 and base 1 gives 5.
				msg.arg2 = baseValue + tick;
				actionHandler.sendMessage(msg);
			}
		}
	}

	@SuppressLint("MissingSuperCall")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;

		// The screen size is refreshed on every change, but the search bar is repositioned only
		// once the splash is gone.
		if (splashView != null)
			super.onConfigurationChanged(newConfig);
		else {
			updateSearchBarPosition(screenWidth, screenHeight);

			super.onConfigurationChanged(newConfig);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//加载MainApp的配置信息
		loadPreferences(false);
		MainApp.getInstance().applyLanguage(this, false);

		MainApp.getInstance().searchHistory = this.getResources().getStringArray(R.array.web_list_menu);

		super.onCreate(savedInstanceState);

		title = getResources().getString(R.string.app_name);

		CrashHandler.getInstance().init(getApplicationContext());

		// A search intent that carries data sets isMuted, which selects splash variant 2.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction()) && getIntent().getDataString() != null) isMuted = true;
		if (getIntent().getBooleanExtra("EXTRA_NOSPLASH", false)) isCollapsed = false;
		LayoutInflater mInflater = LayoutInflater.from(this);

		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;

		setKeepScreenOn(fullScreen2);

		//加载页面布局
		rootView = mInflater.inflate(R.layout.activity_main, null);
		// Paired with setStatusBarPadding, which pads rootView under this translucent bar.
		if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		//加载动画
		fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		listEnterAnim = AnimationUtils.loadAnimation(this, R.anim.listview_enter);
		listAnimation = new LayoutAnimationController(listEnterAnim);
		listAnimation.setOrder(LayoutAnimationController.ORDER_NORMAL);
		listAnimation.setDelay(0.1f);
		layoutFadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		layoutAnimation = new LayoutAnimationController(layoutFadeInAnim);
		layoutAnimation.setOrder(LayoutAnimationController.ORDER_NORMAL);
		layoutAnimation.setDelay(0.1f);
		panelFadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		panelFadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// After the panel fade-out, contentLayout2 is hidden only when
				// drawerLayout.j(drawerContent) is true. The menu is rebuilt either way.
				if (drawerLayout.j(drawerContent)) {
					contentLayout2.setVisibility(View.GONE);
				}
				invalidateOptionsMenu();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		// Splash variant is 2 for a search intent with data, otherwise 0 when isCollapsed, else 1.
		showSplash(mInflater, isMuted ? 2 : (isCollapsed ? 0 : 1));
	}

}
