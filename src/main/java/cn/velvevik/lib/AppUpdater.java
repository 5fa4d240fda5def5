/*
 * Checks for a newer version of the app and offers to download it. startCheck runs an UpdateThread
 * that does the network calls off the calling thread. The thread posts one Message to handler,
 * which runs on the thread that built the AppUpdater and shows a toast or a dialog. Accepting the
 * dialog calls startDownload. That method queues a task on DownloadService right away if the
 * service is bound; otherwise it binds first and the ServiceConnection queues the task. fileName
 * is the shared state: startCheck and startDownload set it, and the queued request reads it.
 */
package cn.velvevik.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import cn.velvevik.bluedict.R;
import cn.velvevik.main.DownloadService;

import java.util.Locale;

public class AppUpdater {
	private ProgressDialog progressDialog = null;
	private Context context;
	private int currentVersion;
	private boolean showNoUpdate;
	private String fileName;
	private DownloadService downloadService = null;

	/**
	 * Binding finishes asynchronously, so when startDownload had no service this callback queues
	 * the task. It uses whatever fileName holds at connect time, with the same request fields as
	 * startDownload.
	 */
	ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadService = ((DownloadService.DownloadBinder) service)
					.getService();
			if (downloadService != null) {
				final String URLBASE = "http://updates.example/files/";
				DownloadRequest req = new DownloadRequest();
				req.files.add(fileName);
				req.title = context.getResources().getString(R.string.app_name);
				req.size = 0;
				req.type = 4;
				downloadService.addTask(0, req, URLBASE);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes the next startDownload bind again instead of calling a
			// disconnected service.
			downloadService = null;
		}
	};

	private HttpTextFetcher fetcher = null;

	public AppUpdater(Context context, int version, ProgressDialog proc,
			boolean flag) {
		progressDialog = proc;
		this.context = context;
		currentVersion = version;
		showNoUpdate = flag;
	}

	/**
	 * Runs on the worker thread because it does network I/O. Only the first line of the fetched
	 * text counts, cut at the "\r\n" that HttpTextFetcher appends: "58\r\n" against currentVersion
	 * 57 gives true. A failed fetch, empty text or a line that is not an integer all yield false.
	 */
	private boolean hasNewVersion() {
		boolean rc = false;
		if (fetcher == null)
			fetcher = new HttpTextFetcher();
		String data = fetcher
				.fetchText("http://updates.example/files/dict_ver.txt");
		if (data != null && data.length() > 0) {
			int pos = data.indexOf("\r\n");
			if (pos > 0)
				data = data.substring(0, pos);
			try {
				if (Integer.parseInt(data) > currentVersion)
					rc = true;
			} catch (Exception e) {

			}
		}
		return rc;
	}

	/**
	 * Language and country are lowercased and joined with no separator, so a zh_CN locale sends
	 * lang=zhcn, together with the current version number.
	 */
	private String buildUpdateUrl() {
		String lan, ctry;
		Locale locale = context.getResources().getConfiguration().locale;
		lan = locale.getLanguage().toLowerCase();
		ctry = locale.getCountry().toLowerCase();
		return "http://updates.example/files/update.txt/index.php?ver="
				+ currentVersion + "&lang=" + lan + ctry;
	}

	private String fetchUpdateInfo() {
		if (fetcher == null)
			fetcher = new HttpTextFetcher();
		return fetcher.fetchText(buildUpdateUrl());
	}

	/**
	 * arg1 1 tells the handler to show a result and -1 tells it to stay silent; arg2 says whether
	 * a newer version exists.
	 */
	public class UpdateThread extends Thread {
		/**
		 * Hides the outer field of the same name; startCheck copies the outer value in before
		 * start.
		 */
		private boolean showNoUpdate = true;

		public void setShowNoUpdate(boolean flag) {
			showNoUpdate = flag;
		}

		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = 1;
			if (hasNewVersion()) {
				msg.arg2 = 1;
				// obj carries the update text shown in the dialog; fetchText returns null when the
				// request fails.
				msg.obj = fetchUpdateInfo();
			} else {
				// With no update and showNoUpdate false, arg1 becomes -1, which has no case in the
				// handler's switch, so only the progress dialog is dismissed.
				if (!showNoUpdate)
					msg.arg1 = -1;
				msg.arg2 = 0;
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * Built with the no-argument constructor, so messages are handled on the looper of the thread
	 * that creates the AppUpdater, where dialogs and toasts can be shown.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Dismissed on every message, silent ones included, and nulled so the dialog is not
			// cancelled twice.
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog = null;
			}
			switch (msg.arg1) {
			case 1:
				if (msg.arg2 == 0)
					showToast(context.getResources().getString(
							R.string.msg_update_new), true);
				else
					showUpdateDialog((String) msg.obj);
				break;
			}
		}
	};

	/**
	 * fileName is reset to the package file before each check, and the new thread gets a copy of
	 * the current showNoUpdate.
	 */
	public void startCheck() {
		fileName = "BlueDict.apk";
		UpdateThread upThrd = new UpdateThread();
		upThrd.setShowNoUpdate(showNoUpdate);
		upThrd.start();
	}

	public void setDialog(ProgressDialog dlg, boolean flag) {
		progressDialog = dlg;
		showNoUpdate = flag;
	}

	/**
	 * If the service is already bound, the task is queued at once. Otherwise binding with
	 * BIND_AUTO_CREATE starts the service, and onServiceConnected queues the same request once
	 * connected.
	 */
	public void startDownload(String fn) {
		fileName = fn;
		if (downloadService != null) {
			final String URLBASE = "http://updates.example/files/";
			DownloadRequest req = new DownloadRequest();
			req.files.add(fileName);
			req.title = context.getResources().getString(R.string.app_name);
			req.size = 0;
			req.type = 4;
			downloadService.addTask(0, req, URLBASE);
		} else {
			Intent service = new Intent(context, DownloadService.class);
			context.bindService(service, connection, Context.BIND_AUTO_CREATE);
		}
	}

	public void showToast(String msg, boolean flag) {
		Toast.makeText(context, msg, flag ? Toast.LENGTH_LONG
				: Toast.LENGTH_SHORT).show();
	}

	public void showUpdateDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_update_title);
		builder.setIcon(R.drawable.icon);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.dialog_button_yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Checked before the download starts, so the user sees a toast instead of
						// a queued task that cannot run.
						if (!isNetworkAvailable()) {
							showToast(
									context.getResources().getString(
											R.string.msg_update_error2), true);
						} else {
							startDownload("BlueDict.apk");
						}
					}
				});
		builder.setNegativeButton(R.string.dialog_button_no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// unavailable.
		return cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnected();
	}
}
