/*
 * Downloads the files of a request over HTTP on a background thread per task, reporting progress
 * through broadcasts and a status-bar notification. Clients bind and get the service, then call
 * addTask or cancelTask. Each task fetches its files one after another into ".tmp" files, resuming
 * from whatever length is already on disk. When every file succeeds, it renames them and registers
 * or installs them by request type. The shared tasks list is guarded by locking on the service,
 * and the service stops itself when the last task removes itself.
 */
package cn.velvevik.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

import cn.velvevik.lib.DownloadRequest;

public class DownloadService extends Service {
	public class DownloadBinder extends Binder {
		public DownloadService getService() {
			// The tasks list is also touched by addTask, findActiveTask and the finishing download
			// threads, so every access locks on the service instance.
			synchronized (DownloadService.this) {
				if (tasks==null) {
					tasks = new ArrayList<DownloadTask>();
				} else {
					int count=tasks.size();
					for (int i=0; i<count; i++) {
						if (!tasks.get(i).isCancelled()) {
							// On rebind, each live task re-sends its last percent, so a newly
							// bound client sees current progress without waiting for the next
							// change.
							tasks.get(i).publishProgress();
						}
					}
				}				
			}
			return DownloadService.this;
		}
	}
	
	/**
	 * When a download task is started, a notification is added to status bar to indicate the current
	 * task is in progress.
	 */
	private NotificationManager notificationManager;
	
	/**
	 * A reference to current download task list
	 */
	List<DownloadTask> tasks=null;
	
	/**
	 * This is used to notify download progress
	 */
	Intent progressIntent=new Intent("cn.velvevik.main.PROGRESS_RECEIVER");
	
	/**
	 * This is used to notify download status change
	 */
	final Intent receiverIntent=new Intent("cn.velvevik.main.RECEIVER");
	
	/**
	 * Extract file name from resource location
	 * @param url url or path to the file to download
	 * @return the part after the last '/', or the whole string if there is none
	 */
	private String getFileName(String url) {
		// Example: "a/b/c.mdx" gives p=3 and returns "c.mdx"; for "dir/" the slash is the last
		// char, so p+1 equals the length and the whole string is returned.
		int p=url.lastIndexOf('/');
		if (p>=0 && p+1<url.length()) {
			url=url.substring(p+1, url.length());
		}
		return url;
	}
	
	public class DownloadTask {
		int taskId;
		DownloadRequest info;
		/**
		 * startDownload replaces this with the request size; downloadedBytes accumulates across
		 * all files of one request, so the percentage covers the whole request.
		 */
		long totalBytes=100;
		long downloadedBytes=0;
		boolean cancelled=false;
		/**
		 * Starting at -1 makes the first computed percent always differ and trigger a broadcast.
		 */
		int lastPercent=-1;
		
		NotificationCompat.Builder notificationBuilder=null;

		public DownloadTask(DownloadRequest info) {
			notificationBuilder=new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(info.title)
				.setOngoing(true)
				.setProgress(100, 0, false);
		}

		private Notification updateNotification(int progress, int id) {
			Notification notification=null;
			
			if (notificationBuilder!=null) {
				notificationBuilder.setProgress(100, progress, false);
				notificationBuilder.setContentText(progress+"%");
				notification=notificationBuilder.build();
				// The ongoing flag keeps the notification from being dismissed while the download
				// runs.
				notification.flags|=Notification.FLAG_ONGOING_EVENT;
				notificationManager.notify(id,notification);
			}
			return notification;
		}

		private String getSavePath(String file) {
			String savePath;

			// Type picks the DictManager directory: 1 audio, 3 font, 4 app, 2 none (null),
			// anything else dict; the last path segment of the file is appended.
			if (info.type==1) {
				savePath=MainApp.getDictEngine().getDictManager().getAudioDir()+getFileName(file);
			} else if (info.type==2) {
				savePath=null;
			} else if (info.type==3) {
				savePath=MainApp.getDictEngine().getDictManager().getFontDir()+getFileName(file);
			} else if (info.type==4) {
				savePath=MainApp.getDictEngine().getDictManager().getAppDir()+getFileName(file);
			} else {
				savePath=MainApp.getDictEngine().getDictManager().getDictDir()+getFileName(file);
			}

			return savePath;
		}

		/**
		 * This method access a url to get the size of the file to download, open a file for output
		 * and append the missing part to it
		 * @param url
		 * @param savePath
		 * @param intent not used
		 * @return 0 cancelled<br>
		 * 			1 success (also when the local file length already equals the remote size)<br>
		 * 			-1 fail to download the file<br>
		 * 
		 */
		public int downloadFile(String url,String savePath,Intent intent) {
			int ret=0;
			RandomAccessFile threadFile = null;
			HttpClient getFileClient = new DefaultHttpClient();
			HttpClient getLengthClient = new DefaultHttpClient();

			try {
				url=url.replace(" ", "%20");
				// open a file for output
				File tempFile = new File(savePath+".tmp");
				// Mode "rw" creates the temp file if absent, and its existing length becomes the
				// resume offset.
				threadFile = new RandomAccessFile(tempFile, "rw");  
				// downloaded bytes
				long start=threadFile.length();
				// interrupt point
				threadFile.seek(start);
				// Bytes already on disk count toward progress, so a resumed file does not restart
				// the percentage from zero.
				downloadedBytes+=start;

				HttpGet getFileMethod = new HttpGet(url);
				HttpGet getLengthMethod = new HttpGet(url);
				// This separate full request is used only to read Content-Length, and its
				// connection is shut down before the ranged request.
				HttpResponse getLengthResponse = getLengthClient.execute(getLengthMethod);
				long length = getLengthResponse.getEntity().getContentLength();
				// current local file not exist or current local file length not equals to remote file length
				if (length==0 || length!=start) {
					// release connection
					getLengthClient.getConnectionManager().shutdown();
					// Example: with 300 bytes on disk and a remote length of 1000, the header is
					// "bytes=300-1000".
					getFileMethod.addHeader(new BasicHeader("Range", "bytes=" + start+"-"+length));
					HttpResponse getFileResponse = getFileClient.execute(getFileMethod);
					InputStream is = getFileResponse.getEntity().getContent();
					if (is != null)   {
						// The file length is used as the total only when the request size was
						// zero, which keeps the percent division below from dividing by zero.
						if (totalBytes==0) {
							totalBytes=length;
						}
						byte[] buffer = new byte[1024];  
						int len = 0;  
						while((len = is.read(buffer)) > 0) {  
							threadFile.write(buffer, 0, len);  
							downloadedBytes+=len;

							// Cancellation is checked after each buffer is written, so the partial
							// temp file stays on disk for a later resume.
							if (cancelled) {
								// release sockets and connection used to get file
								getFileClient.getConnectionManager().shutdown();
								threadFile.close();
								return 0;
							}
							
							// Example: 2560 of 10240 bytes gives 25. Broadcast and notification
							// happen only when this integer value changes.
							int percent=(int)(downloadedBytes*100/totalBytes);
							if (lastPercent!=percent) {
								lastPercent=percent;
								sendProgressBroadcast(taskId, percent, progressIntent);
								updateNotification(percent, taskId);
							}
						} 
						ret=1;
						threadFile.close();
						is.close();
						// release sockets and connection used to get file
						getFileClient.getConnectionManager().shutdown();
					} else {
						ret=-1;
					}
				} else {
					// A local length equal to the remote length means the file is complete, so it
					// counts as success without a second request.
					ret=1;
				}

			} catch (Exception e) {  
				ret=-1;
				e.printStackTrace();
			} finally {
				// release the file and both clients' connections on every path
				try {
					if (threadFile!=null) threadFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The finally block shuts down both clients on every path, including those that
				// already shut one down.
				getLengthClient.getConnectionManager().shutdown();
				getFileClient.getConnectionManager().shutdown();
			}

			return ret;
		}  

		public void publishProgress() {
			sendProgressBroadcast(taskId, lastPercent, progressIntent);
		}
		
		public void setTaskId(int taskId) {
			this.taskId=taskId;
		}

		/**
		 * Returns before storing info when there are no files; otherwise files download in order
		 * on a new thread.
		 */
		public void startDownload(DownloadRequest info,final String baseUrl) {
			final int sum=info.files.size();
			if (sum==0) {
				return;
			}
			downloadedBytes = 0;
			totalBytes=info.size;
			this.info=info;	

			new Thread() {
				public void run() {
					String url="";
					String savePath="";
					boolean downloaded=true;

					// Status codes sent: 1 started, 0 failed or cancelled, 2 finished. Progress
					// -100 and 200 mark the end outside the 0–100 range.
					sendStatBroadcast(taskId, 1, receiverIntent);

					for (int i=0; i<sum; i++) {
						url=baseUrl+info.files.get(i);
						savePath=getSavePath(info.files.get(i));

						int rst=downloadFile(url,savePath,receiverIntent);

						// The first file not returning 1, whether cancelled or failed, stops the
						// remaining files.
						if (rst!=1) {
							downloaded=false;
							break;
						}
					}

					if (cancelled || !downloaded) {
						sendStatBroadcast(taskId, 0, receiverIntent);
						sendProgressBroadcast(taskId, -100, progressIntent);
					} else {
						sendStatBroadcast(taskId, 2, receiverIntent);
						sendProgressBroadcast(taskId, 200, progressIntent);
						// Temp files are renamed only after all files succeed. Then a type 0
						// ".mdx" is added as a dictionary, a type 1 ".mdd" as audio under the
						// title, and a type 4 ".apk" opens the installer. The installer needs
						// NEW_TASK because it is started from a service.
						for (int i=0; i<sum; i++) {
							savePath=getSavePath(info.files.get(i));
							File resultFile=new File(savePath+".tmp");
							resultFile.renameTo(new File(savePath));
							if (info.type==0 && savePath.toLowerCase().endsWith(".mdx")) {
								MainApp.getDictEngine().getDictManager().addDictFile(savePath);
							} else if (info.type==1 && savePath.toLowerCase().endsWith(".mdd")) {
								MainApp.getDictEngine().getDictManager().addAudio(info.title, savePath);
							} else if (info.type==4 && savePath.toLowerCase().endsWith(".apk")) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(new File(savePath)), "application/vnd.android.package-archive");
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						}
					}

					notificationManager.cancel(taskId);
					// Marking the task cancelled hides it from findActiveTask and from the
					// progress re-broadcast in getService before it is removed.
					cancelled=true;

					synchronized(DownloadService.this) {
						int sum=tasks.size();
						int i=0;
						for (;i<sum; i++) {
							try {
								if (tasks.get(i).getTaskId()==taskId) {
									tasks.remove(i);
									break;
								}
							} catch (Exception e) {
								continue;
							}
						}
						// The service stops itself once the last task has removed itself.
						if (tasks.size()<=0) {
							stopSelf();
						}
					}

				}
			}.start();
		}

		public int getTaskId() {
			return taskId;
		}

		public void cancel() {
			cancelled=true;
		}
		public boolean isCancelled() {
			return cancelled;
		}
	}

	private void sendProgressBroadcast(int id, int prog, Intent intent){
		// The template intent is copied, so threads broadcasting at the same time never share
		// extras.
		intent=new Intent(intent);
		intent.putExtra("id", id);
		intent.putExtra("progress", prog);
		sendBroadcast(intent);
	}

	/**
	 * Returns null when no task has this id or the match is cancelled; it also creates the list if
	 * it is still null.
	 */
	private DownloadTask findActiveTask(int taskId){
		DownloadTask task=null;

		synchronized(this) {
			if (tasks!=null) {
				int count=tasks.size();
				for (int i=0; i<count; i++) {
					if (tasks.get(i).getTaskId()==taskId && !tasks.get(i).isCancelled()) {
						task=tasks.get(i);
						break;
					}
				}
			} else {
				tasks=new ArrayList<DownloadTask>();
			}
		}

		return task;
	}

	private void sendStatBroadcast(int id, int stat, Intent intent){
		intent=new Intent(intent);
		intent.putExtra("id", id);
		intent.putExtra("stat", stat);
		sendBroadcast(intent);
	}
	
	public void cancelTask(int taskId) {
		DownloadTask task=findActiveTask(taskId);
		if (task!=null) {
			task.cancel();
		}
	}
	
	public void addTask(int taskId, DownloadRequest info, String url) {
		// A new task is added only when no active task has this id, and it goes to the front. Its
		// thread's final removal also locks on the service, so it waits until this add completes.
		DownloadTask task=findActiveTask(taskId);

		synchronized(this) {
			if (tasks==null) {
				tasks=new ArrayList<DownloadTask>();
			}
			if (task==null) {
				task=new DownloadTask(info);
				task.setTaskId(taskId);
				task.startDownload(info, url);
				tasks.add(0, task);
			}
		}
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the process is killed, the system restarts the service with the last intent; the
		// intent itself is not read here.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new DownloadBinder();
	}

	@Override
	public void onCreate() {	
		notificationManager=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Clears any notifications left by tasks that never finished.
		notificationManager.cancelAll();
		super.onDestroy();
	}
	
}
