package cn.velvevik.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.AppUpdater;
import cn.velvevik.lib.DictManager;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class MainActivity extends ActionBarActivity {
	private  View                     drawerContent;
	private  DrawerLayout             drawerLayout          = null;
	private  boolean                  firstRun;

	private  int                       viewMode             = 0;
	private  int                       lastViewMode         = viewMode;

	public  GestureDetector.OnGestureListener gestureListener;


	boolean        autoSearch           = true;
	boolean        ready                = false;
	public  EditText                  searchInput;
	public  DictEngine                engine               = null;

	SensorListener                    sensorListener         = null;
	private  boolean                  bottomLocked           = false;
	private  boolean                  historyDirty           = true;

	InputMethodManager                inputMethodManager;
	Animation                         fadeOutAnim, fadeOutAnimation;
	LayoutAnimationController         layoutAnimation;
	private  int                      screenWidth, screenHeight;

	private  LinearLayout             bottomPanel;
	private  LinearLayout             bottomBar2, bottomBar3;
	private  ImageButton              buttonClear;
	private  ImageButton              autoNextButton;

	private  int                      autoNextDelayTime, autoNextSoundCount;
	private  CallHandler              autoNextHandler       = null;
	private  AppUpdater               updater               = null;
	private  int                      theme;

	class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Until ready is set, call events are ignored, so engine is not touched early.
			if(ready){
				switch (state) {
					case TelephonyManager.CALL_STATE_IDLE: //挂断
						// Resuming happens only if an auto-next dialog was confirmed at some
						// point.
						if (autoNextHandler != null) {
							Message msg = new Message();
							msg.what = 0;
							msg.arg1 = 1;
							autoNextHandler.sendMessage(msg);
						}
						break;

					case TelephonyManager.CALL_STATE_RINGING: //来电响铃
						// Pending what=0 messages are dropped before playback stops, so no queued
						// step fires during the call.
						if (autoNextHandler != null) autoNextHandler.removeMessages(0);
						engine.StopAll();
						break;
					default:
						break;
				}
			}

			super.onCallStateChanged(state, incomingNumber);
		}
	}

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

	private boolean floatBtLoad, floatBtPrev, floatBtNext, floatBtUp, floatBtDown;

	private boolean anyToolbar1Shown = false;
	private boolean anyMenuEnabled = false;

	/**
	 * Both seek bars store a scaled value: the first holds the delay in seconds times 3.3, the
	 * second holds the sound count times 10. The OK handler reads them back with the same scale.
	 */
	public void showAutoNextDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.dlg_auto_next, null);

		final TextView textView1 = (TextView) layout.findViewById(R.id.textView01);
		final TextView textView2 = (TextView) layout.findViewById(R.id.textView02);
		final SeekBar seekBar1 = (SeekBar) layout.findViewById(R.id.seekBar1);
		// The +1 keeps the round trip exact after truncation. A delay of 3 gives (int)(9.9+1) =
		// 10, and 10/3.3 reads back as 3. Without it, the bar would be set to 9, which reads back
		// as 2.
		seekBar1.setProgress((int) ((float) (autoNextDelayTime * 3.3) + 1f));
		String msg = getResources().getString(R.string.auto_next_dlg_msg);
		textView1.setText(String.format(msg, autoNextDelayTime));

		seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float t = progress / 3.3f;
				// Progress of 99 or more is shown as 30 seconds, the same cap the OK handler
				// applies.
				if (t > 30) t = 30;
				textView1.setText(String.format(getResources().getString(R.string.auto_next_dlg_msg), (int) t));
			}
		});

		final SeekBar seekBar2 = (SeekBar) layout.findViewById(R.id.seekBar2);
		msg = getResources().getString(R.string.auto_next_dlg_msg1);
		textView2.setText(String.format(msg, autoNextSoundCount));
		seekBar2.setProgress(autoNextSoundCount*10);

		seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				// Integer division gives the count: progress 37 shows 3.
				textView2.setText(String.format(getResources().getString(R.string.auto_next_dlg_msg1), progress / 10));
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.auto_next_dlg_title);
		builder.setView(layout);
		builder.setPositiveButton(R.string.dialog_button_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = 1;
						float t = seekBar1.getProgress() / 3.3f;
						if (t > 30) t = 30;
						autoNextDelayTime = (int) t;
						autoNextSoundCount = seekBar2.getProgress() / 10;
						// Each OK replaces the previous handler with a fresh one whose counter
						// starts at 0. Any old handler is no longer referenced from this field.
						autoNextHandler = new CallHandler();
						// The delay is kept in whole seconds, so 5 becomes 5000 ms.
						autoNextHandler.timeout_ms = autoNextDelayTime * 1000;
						autoNextHandler.index = autoNextSoundCount;
						autoNextHandler.counter = 0;
						setAutoNextVisible(true);
						autoNextButton.setImageResource(R.drawable.button_auto_next_stop);
						// This what=0 / arg1=1 message starts the cycle. The phone listener sends
						// the same message when a call ends.
						autoNextHandler.sendMessage(msg);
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

	/**
	 * Only marks the history as dirty. ready is not changed.
	 */
	public void resetReady() {
		this.historyDirty = true;
	}


	public void showCustomToolbarDialog() {
		// A dialog shown on a finishing activity cannot attach to its window, so nothing is built.
		if (isFinishing()) {
			return;
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.custom_toolbar, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.custom_toolbar_title);
		builder.setIcon(R.drawable.icon);
		builder.setView(v);

		if (theme == 0 || Build.VERSION.SDK_INT < 11) v.setBackgroundColor(0xffcccccc);
		else v.setBackgroundColor(0xffdddddd);

		final CheckBox chk_list = (CheckBox) v.findViewById(R.id.chk_list);
		final CheckBox chk_load = (CheckBox) v.findViewById(R.id.chk_load);
		final CheckBox chk_style = (CheckBox) v.findViewById(R.id.chk_search_mode);
		final CheckBox chk_display = (CheckBox) v.findViewById(R.id.chk_style);
		final CheckBox chk_fuzz = (CheckBox) v.findViewById(R.id.chk_fuzzy);
		final CheckBox chk_fuzz2 = (CheckBox) v.findViewById(R.id.chk_full_search);
		final CheckBox chk_favor = (CheckBox) v.findViewById(R.id.chk_myfavorites);
		final CheckBox chk_hist = (CheckBox) v.findViewById(R.id.chk_history);
		final CheckBox chk_dict = (CheckBox) v.findViewById(R.id.chk_dict_setup);
		final CheckBox chk_setm1 = (CheckBox) v.findViewById(R.id.chk_setup);
		final CheckBox chk_back = (CheckBox) v.findViewById(R.id.chk_back);
		final CheckBox chk_add = (CheckBox) v.findViewById(R.id.chk_addfavorites);
		final CheckBox chk_style2 = (CheckBox) v.findViewById(R.id.chk_search_mode1);
		final CheckBox chk_jmp = (CheckBox) v.findViewById(R.id.chk_jmp);
		final CheckBox chk_prev = (CheckBox) v.findViewById(R.id.chk_prev);
		final CheckBox chk_nxt = (CheckBox) v.findViewById(R.id.chk_next);
		final CheckBox chk_favor2 = (CheckBox) v.findViewById(R.id.chk_myfavorites1);
		final CheckBox chk_hist2 = (CheckBox) v.findViewById(R.id.chk_history1);
		final CheckBox chk_ply = (CheckBox) v.findViewById(R.id.chk_sound);
		final CheckBox chk_nxt2 = (CheckBox) v.findViewById(R.id.chk_auto_next);
		final CheckBox chk_quit = (CheckBox) v.findViewById(R.id.chk_exit);

		final CheckBox[] chk_float = new CheckBox[5];
		chk_float[0] = (CheckBox) v.findViewById(R.id.chk_float_bt_load);
		chk_float[1] = (CheckBox) v.findViewById(R.id.chk_float_bt_prev);
		chk_float[2] = (CheckBox) v.findViewById(R.id.chk_float_bt_next);
		chk_float[3] = (CheckBox) v.findViewById(R.id.chk_float_bt_up);
		chk_float[4] = (CheckBox) v.findViewById(R.id.chk_float_bt_down);

		chk_float[0].setChecked(floatBtLoad);
		chk_float[1].setChecked(floatBtPrev);
		chk_float[2].setChecked(floatBtNext);
		chk_float[3].setChecked(floatBtUp);
		chk_float[4].setChecked(floatBtDown);

		chk_list.setChecked(toolbar1Button0);
		chk_load.setChecked(toolbar1Button1);
		// chk_style maps to button 3 and chk_display to button 2. The OK handler must keep this
		// same crossed pairing, or the settings swap on every save.
		chk_style.setChecked(toolbar1Button3);
		chk_display.setChecked(toolbar1Button2);
		chk_fuzz.setChecked(toolbar1Button4);
		chk_fuzz2.setChecked(toolbar1Button5);
		chk_favor.setChecked(toolbar1Button6);
		chk_hist.setChecked(toolbar1Button7);
		chk_dict.setChecked(toolbar1Button8);
		chk_setm1.setChecked(toolbar1Button9);
		chk_back.setChecked(toolbar2Button0);
		chk_add.setChecked(toolbar2Button1);
		chk_style2.setChecked(toolbar2Button2);
		chk_jmp.setChecked(toolbar2Button3);
		chk_prev.setChecked(toolbar2Button4);
		chk_nxt.setChecked(toolbar2Button5);
		chk_favor2.setChecked(toolbar2Button6);
		chk_hist2.setChecked(toolbar2Button7);
		chk_ply.setChecked(toolbar2Button8);
		chk_nxt2.setChecked(toolbar2Button9);
		chk_quit.setChecked(toolbar2Button10);

		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				toolbar1Button0 = chk_list.isChecked();
				toolbar1Button1 = chk_load.isChecked();
				toolbar1Button3 = chk_style.isChecked();
				toolbar1Button2 = chk_display.isChecked();
				toolbar1Button4 = chk_fuzz.isChecked();
				toolbar1Button5 = chk_fuzz2.isChecked();
				toolbar1Button6 = chk_favor.isChecked();
				toolbar1Button7 = chk_hist.isChecked();
				toolbar1Button8 = chk_dict.isChecked();
				toolbar1Button9 = chk_setm1.isChecked();
				toolbar2Button0 = chk_back.isChecked();
				toolbar2Button1 = chk_add.isChecked();
				toolbar2Button2 = chk_style2.isChecked();
				toolbar2Button3 = chk_jmp.isChecked();
				toolbar2Button4 = chk_prev.isChecked();
				toolbar2Button5 = chk_nxt.isChecked();
				toolbar2Button6 = chk_favor2.isChecked();
				toolbar2Button7 = chk_hist2.isChecked();
				toolbar2Button8 = chk_ply.isChecked();
				toolbar2Button9 = chk_nxt2.isChecked();
				toolbar2Button10 = chk_quit.isChecked();

				floatBtLoad = chk_float[0].isChecked();
				floatBtPrev = chk_float[1].isChecked();
				floatBtNext = chk_float[2].isChecked();
				floatBtUp = chk_float[3].isChecked();
				floatBtDown = chk_float[4].isChecked();
				updateFloatButtons();

				// The bottom panel is shown only if at least one first-toolbar button is enabled.
				anyToolbar1Shown = toolbar1Button0 || toolbar1Button1 || toolbar1Button2
						|| toolbar1Button3 || toolbar1Button4 || toolbar1Button5
						|| toolbar1Button6 || toolbar1Button7 || toolbar1Button8 || toolbar1Button9;
				// All eleven second-toolbar flags count, including 9 and 10.
				anyMenuEnabled = toolbar2Button0 || toolbar2Button1 || toolbar2Button2 || toolbar2Button3
						|| toolbar2Button4 || toolbar2Button5 || toolbar2Button6 || toolbar2Button7
						|| toolbar2Button8 || toolbar2Button10 || toolbar2Button9;
				updateToolbarVisibility();
				bottomPanel.setVisibility(anyToolbar1Shown ? View.VISIBLE : View.GONE);
				// bottomBar2 is changed only in portrait with viewMode 0, and bottomBar3 only when
				// unlocked with viewMode 1. In other states their visibility is left as it was.
				if (screenWidth < screenHeight && viewMode == 0)
					bottomBar2.setVisibility(anyToolbar1Shown ? View.VISIBLE : View.GONE);
				if (!bottomLocked && viewMode == 1)
					bottomBar3.setVisibility(anyMenuEnabled ? View.VISIBLE : View.GONE);

				// OK, the Cancel button and back-cancel each run this first-run step once.
				// Pressing a button dismisses the dialog without calling onCancel, so all three
				// paths need it.
				if (firstRun) {
					firstRun = false;
					drawerLayout.h(drawerContent);
				}
			}
		});

		builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (firstRun) {
					firstRun = false;
					drawerLayout.h(drawerContent);
				}
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (firstRun) {
					firstRun = false;
					drawerLayout.h(drawerContent);
				}
			}
		});

		builder.show();
	}

	public void showAboutDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.dlg_about, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.about_bluedict);
		builder.setIcon(R.drawable.icon);
		builder.setView(v);

		builder.setPositiveButton(R.string.dialog_about_button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}});

		builder.setNeutralButton(R.string.dialog_button_install, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.downloadUpdate();
			}
		});

		builder.setNegativeButton(R.string.dialog_about_button_update,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						{
							ProgressDialog progressBar = new ProgressDialog(MainActivity.this);
							// The updater is created once and reused. Later checks only hand it
							// the new progress dialog.
							if (updater == null)
								updater = new AppUpdater(MainActivity.this, 783, progressBar, true);
							else updater.setDialog(progressBar, true);

							// Without a network, the progress dialog is never shown and no check
							// starts.
							if (!updater.isNetworkAvailable()) {
								toast(getResources().getString(R.string.msg_update_error2), true);
							} else {
								progressBar.show();
								progressBar.setMessage(getResources().getString(R.string.msg_update_check));
								updater.startCheck();
							}

						}
					}
				});

		builder.show();
	}


	void cancelNotification() {
		String service = Context.NOTIFICATION_SERVICE;
		NotificationManager manager = null;

		manager = (NotificationManager)getSystemService(service);
		// The notification id is R.string.app_name, so it must match the id used when the
		// notification is posted.
		manager.cancel(R.string.app_name);
	}

	/**
	 * Does nothing when no listener was set. The field is not cleared afterwards.
	 */
	protected void unregisterSensor(){
		if (sensorListener != null){
			SensorManager systemService = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			systemService.unregisterListener(sensorListener);
		}
	}

	/**
	 * Returns true only when the package of the top task is in the home package list. An empty
	 * task list, a null home list or any exception gives false.
	 */
	public boolean isTopAppInList() {
		try {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
			if (runningTaskInfos != null && runningTaskInfos.size()!=0) {
				List<String> home = listHomePackages();
				return home != null && home.contains(runningTaskInfos.get(0).topActivity.getPackageName());
			}
		}
		catch (Exception e) {
		}
		return false;
	}

	/**
	 * Chains to the handler that was the default before init. If there was none, the exception is
	 * not passed on.
	 */
	public static class CrashHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler defaultHandler; //系统默认的UncaughtException处理类
		private Context context;

		//单例
		private static CrashHandler instance;
		private CrashHandler(){}
		public static CrashHandler getInstance(){
			if(instance==null){
				instance = new CrashHandler();
			}
			return instance;
		}

		//初始化
		public void init(Context context){
			this.context = context;
			//获取系统默认的UncaughtException处理器，设置该CrashHandler为程序的默认处理器
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			// The previous default is saved before this class replaces it, so it can still be
			// called at the end.
			Thread.setDefaultUncaughtExceptionHandler(this);
		}


		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			if (defaultHandler!=null){
				//自定义dump异常信息
				StackTraceElement[] e = ex.getStackTrace();
				// Reads the first stack frame, so the trace must not be empty.
				final String msg = "Error\nFile：" + e[ 0 ].getFileName() 	+"\nLine："+e[ 0 ].getLineNumber()+
						"\n\nError messages have been dumped into sdcard/bd_error.txt";
				FileWriter fw = null;
				final String FILENAME = DictManager.getSdCardPath()+"/bd_error.txt";
				try {
					// The file is overwritten on each crash, one line per stack frame.
					fw = new FileWriter(FILENAME);
					String s = "";
					for (int i=0; i< e.length; i++)
						s += "Class:" + e[i].getClassName() + " -> File:" + e[i].getFileName() + " -> Line:" + e[i].getLineNumber() + "\n";
					fw.write(s);
					fw.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// The toast runs on a new thread with its own Looper, because the crashed thread
				// cannot process messages.
				new Thread() {
					public void run() {
						Looper.prepare();
						Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
						Looper.loop();
					}
				}.start();
				//停顿几秒退出
				try {
					// Waits three seconds so the toast can appear before the default handler ends
					// the process.
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				//将未处理完的异常交给系统
				defaultHandler.uncaughtException(thread, ex);
			}

		}
	}

	/**
	 * Sends a start message, then one tick per second with arg2 = 1, 2, 3. Unless stopped, it ends
	 * with a finished message carrying begin + 4.
	 */
	public class CountdownThread extends Thread {
		/**
		 * Volatile, so a stop set from another thread is seen by the loop.
		 */
		public volatile boolean stop;
		private int begin;
		private int len;

		public CountdownThread() {
			stop = false;
			begin = -1;
			len = 1;
		}

		/**
		 * Restarts the count from 1. Called during a run, it extends the countdown. For example,
		 * reset(10) ends with arg2 = 14.
		 */
		public void reset(int index) {
			begin = index;
			len = 1;
		}

		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = 0; // started
			actionHandler.sendMessage(msg);

			while (len < 4 && !stop) {
				try {
					// The stop flag is checked only before each sleep, so a stop set during the
					// sleep still lets one more tick through.
					sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				msg = new Message();
				msg.arg1 = 1; // tick
				msg.arg2 = len;
				actionHandler.sendMessage(msg);
				len++;
			}
			// A stopped countdown never sends the finished message.
			if (!stop) {
				msg = new Message();
				msg.arg1 = 2; // finished
				msg.arg2 = begin + len;
				actionHandler.sendMessage(msg);
			}
		}
	}

}
