/*
 * Shows the details of one downloadable book and lets the user start or cancel its download
 * through a bound DownloadService. onCreate builds a base URL from the intent extras and starts a
 * background thread. That thread fetches "<baseUrl><ID>.xml" and parses it with BookInfoParser
 * into bookInfo, which may also replace baseUrl. It then posts a message whose arg1 tells
 * updateHandler, on the main thread, whether to fill the text views. Download progress arrives as
 * broadcasts to MsgReceiver, which moves downloadState between 0 (idle), 1 (downloading) and 2
 * (finished). A button click passes bookInfo and baseUrl to the service only once the service
 * connection has set downloadService.
 */
package cn.velvevik.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.ColorTheme;
import cn.velvevik.lib.DownloadRequest;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BookDownActivity extends ActionBarActivity {
	/**
	 * Copies an element's text into bookInfo when the element closes. Tag names map onto
	 * fields: name goes to title, entry to entries, lang to language, url to baseUrl, and each
	 * file is added to files.
	 */
	public class BookInfoParser extends DefaultHandler {
		/**
		 * Text gathered for the element being parsed; startElement resets it and endElement
		 * consumes it.
		 */
		String currentText;
		
		@Override
		public void characters(char[] ch, int start, int length) {
			// An element's text may arrive in several callbacks (e.g. around an entity such as
			// &amp;), so the pieces are appended; startElement empties currentText, so whitespace
			// between tags never reaches an element's text.
			currentText += new String(ch, start, length);
		}
		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}
		@Override
		public void endElement(String uri, String localName, String name) {
			if (localName.equals("name")) {
				bookInfo.title = currentText; 
			}else if (localName.equals("encoding")){
				bookInfo.encoding = currentText;
			}else if (localName.equals("size")){
				bookInfo.size = Long.parseLong(currentText);
			}else if (localName.equals("type")){
				bookInfo.type = Integer.parseInt(currentText);
			}else if (localName.equals("entry")){
				bookInfo.entries = currentText;
			}else if (localName.equals("lang")){
				bookInfo.language = currentText;
			}else if (localName.equals("url")){
				if (currentText.startsWith("http://")) {
					if (!currentText.endsWith("/")) {
						baseUrl = currentText+"/";
					}else {
						baseUrl = currentText;
					}
				}
			}else if (localName.equals("file")){
				// File names accumulate in document order in bookInfo.files; nothing here clears
				// the list.
				bookInfo.files.add(currentText);
			}else if (localName.equals("description")){
				bookInfo.description = currentText;
			}
		}

		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// external entities of the downloaded document are never loaded
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startDocument() {
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) {
			// Because the text is reset on every opening tag, an element with child elements
			// receives at its own end only the text that follows its last child.
			currentText = "";
		}

	}
	/**
	 * Converts bytes to K, then M, then G, dividing by 1024 each step. A value below 1 of a unit
	 * keeps two decimals, and larger values are truncated to an int. For example, 1536 bytes gives
	 * "1K", and 5000000 bytes gives 4882.8K, which is at least 1000, then 4.77M, shown as "4M". A
	 * size between 1000K and 1024K, such as 1010K, is shown as 0.99M.
	 */
	private String  formatSize(long size) {
		String result = "";
		float value = size/1024.0f;
		if (value < 1) {
			result = String.format("%10.2fK", value);
		}else if (value < 1000){
			result = String.format("%dK", (int)value);
		}else {
			value =  (value/1024.0f);
			if (value < 1) {
				result = String.format("%10.2fM", value);
			}else if (value < 1000){
				result = String.format("%dM", (int)value);
			}else {
				value =  (value/1024.0f);
				if (value < 1) {
					result = String.format("%10.2fG", value);
				}else {
					result = String.format("%dG", (int)value);
				}
			}
		}
		return result;
	}

    private void showToast(String message, boolean in){
        // in selects the long toast duration, otherwise the short one.
        Toast.makeText(this, message, (in?Toast.LENGTH_LONG:Toast.LENGTH_SHORT)).show();
    }
    /**
     * Runs on the network thread and downloads and parses the XML synchronously; the results land
     * in bookInfo and baseUrl through BookInfoParser. Any exception from the request, the stream
     * or the parser returns false. The finally block shuts down the connection manager on both
     * paths.
     */
    private boolean fetchBookInfo(String urlstr){
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpGet request = new HttpGet(urlstr);
            HttpResponse response = client.execute(request);
            InputStream inputStream = response.getEntity().getContent();
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser xmlParser = factory.newSAXParser();
            BookInfoParser xmlReader = new BookInfoParser();
            xmlParser.parse(inputStream, xmlReader);
            inputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
    private void returnToManager(){
    	Intent intent = new Intent(BookDownActivity.this, DictManageActivity.class);
    	// Result code 101 goes back with an intent naming DictManageActivity; both the back key
    	// and toolbar navigation end here.
    	setResult(101, intent);
		finish();
    }
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            return cm.getActiveNetworkInfo().isConnected();
        } else {
            return false;
        }
    }
    /**
     * Created in a field initializer, so it belongs to the thread that constructs the activity.
     * That lets the network thread hand over its result for view updates. arg1 0 means the parse
     * succeeded; any other value (1 on failure) is ignored, and the views keep their layout
     * defaults.
     */
    private Handler updateHandler = new Handler() {
	    public void handleMessage(Message msg) {
	        switch (msg.arg1) {
	        case 0:
                try {
                	// The button is shown only when the download hasn't finished and bookInfo.type
                	// isn't 2. Its label reads start while idle (state 0) and stop while
                	// downloading (state 1).
                	if ((downloadState != 2) && bookInfo.type != 2) {
                		downloadButton.setVisibility(View.VISIBLE);
                        downloadButton.setText((downloadState==0)?R.string.download_button_start:R.string.download_button_stop);
                	}
                    ((TextView)rootLayout.findViewById(R.id.textview_name)).setText(bookInfo.title);
                    ((TextView)rootLayout.findViewById(R.id.textview_encoding)).setText(bookInfo.encoding);
                    ((TextView)rootLayout.findViewById(R.id.textview_size)).setText(formatSize(bookInfo.size));
                    ((TextView)rootLayout.findViewById(R.id.textview_entry)).setText(bookInfo.entries);
                    ((TextView)rootLayout.findViewById(R.id.textview_lang)).setText(bookInfo.language);
                    ((TextView)rootLayout.findViewById(R.id.textview_description)).setText(bookInfo.description.replace("\\n", "\n"));
                } catch (Exception e) {
                    // incomplete book info is left as shown
                }
                break;
	        default:
	            break;
	        }
    	}
	};
	/**
	 * Reads the status_bar_height resource id by reflection from the platform's internal dimen
	 * class, then converts it to pixels. Any failure leaves the result 0, so no top padding is
	 * added.
	 */
	private int getStatusBarHeight() {
		int result = 0;
		try {
			Class clazz = Class.forName("com.android.internal.R$dimen");
			Object object = clazz.newInstance();
			int height = Integer.parseInt(clazz.
					getField("status_bar_height").get(object).toString());
			result = getResources().getDimensionPixelSize(height);
		} catch (Exception localException) {
			localException.printStackTrace();
		}
		return result;
	}
	private Toolbar toolbar;
    private LinearLayout rootLayout;
    private Button downloadButton;
    private ProgressBar progressBar;
    /**
     * 0 not started, 1 downloading, 2 finished. It starts from the STAT extra and is changed by
     * the click listener and by MsgReceiver.
     */
    private int downloadState = 0;
    /**
     * Null until onServiceConnected runs and again after a disconnect; clicks do nothing while it
     * is null.
     */
    private DownloadService downloadService = null;
    /**
     * Written by the parser on the network thread and read on the main thread after the handler
     * message arrives.
     */
    private DownloadRequest bookInfo = new DownloadRequest();
    private MsgReceiver msgReceiver;
    private int bookId;
    private String baseUrl;
    /**
     * Taken from the LightTheme extra, default 1. The value 0 selects the no-title-bar style, and
     * the value also indexes MainApp.themeList.
     */
    private int themeIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The receiver is registered before anything else, so progress for this book is caught
		// from the start; onDestroy unregisters it.
		msgReceiver = new MsgReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.velvevik.main.PROGRESS_RECEIVER");
		this.registerReceiver(msgReceiver, filter);
		Intent localIntent = getIntent();
    	themeIndex = localIntent.getIntExtra("LightTheme", 1);
    	// setTheme and applyLanguage run before super.onCreate and setContentView so that the
    	// inflated views use the chosen style and language.
    	if (themeIndex == 0) {
    		setTheme(R.style.My_Theme_NoTitleBar);//无标题栏
    	}
        MainApp.getInstance().applyLanguage(this, false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_down);
        setTitle(R.string.app_name);
        
		toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);// 现在，支持把Toolbar当做ActionBar
        
		bookId = localIntent.getIntExtra("ID", 0);
        String urlPrix = localIntent.getStringExtra("URL");
        downloadState = localIntent.getIntExtra("STAT", 0);
        // The URL extra must be present, since its length is read directly. A non-empty value adds
        // a subfolder with a trailing slash, and an empty one uses the root folder.
        if (urlPrix.length()>0) {
             	baseUrl = "http://download.example/bluedict/"+urlPrix+"/";
           }else {
        	    baseUrl = "http://download.example/bluedict/";
           }

        //全屏处理
    	boolean fullscreen = localIntent.getBooleanExtra("FullScreen", false);
		if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}else {
			// On API 19 and 20 only, the status bar is made translucent and the toolbar is padded
			// by its height. fullscreen is false in this branch, so the padding is always
			// getStatusBarHeight().
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				toolbar.setPadding(0, (fullscreen?0:getStatusBarHeight()),0,0);
			}
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}    	
    
        rootLayout = (LinearLayout) findViewById(R.id.LinearLayout1);
        downloadButton = (Button)rootLayout.findViewById(R.id.button_down);
        progressBar = (ProgressBar) rootLayout.findViewById(R.id.progressBar1);
        downloadButton.setOnClickListener(downloadClickListener);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 返回
				returnToManager();
			}
		});
        // Indexes outside themeList leave the toolbar and status bar at their style defaults.
        if (themeIndex < MainApp.themeList.size()) {
    		ColorTheme theme = MainApp.themeList.get(themeIndex);
			toolbar.setBackgroundColor(theme.color);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// The theme colour with its alpha cut to 0xE0 is blended with opaque black by
				// DictManageFragment.blendColors to give the status bar colour.
				int myColor = DictManageFragment.blendColors((theme.color&0xE0FFFFFF), 0xFF000000);
				getWindow().setStatusBarColor(myColor);
			}
        }
 
        if (isNetworkAvailable()) {
            Thread networkThread = new Thread(){
                public void run() {
                    Message msg = new Message();
                    // For example, a baseUrl ending in "/" and bookId 12 request
                    // "<baseUrl>12.xml".
                    if (fetchBookInfo(baseUrl+bookId+".xml")){
                        msg.arg1 = 0; 
                    }else {
                        msg.arg1 = 1;
                    }
                    updateHandler.sendMessage(msg);
                    // Thread.run with no Runnable does nothing, so this call has no effect.
                    super.run();
                }
            };
            networkThread.start();
        }else {
            showToast(getResources().getString(R.string.download_net_error), true);
        }

        //绑定管理服务
        Intent bindIntent = new Intent(this, DownloadService.class);
        // Binding is asynchronous; downloadService is set later in onServiceConnected, and
        // BIND_AUTO_CREATE creates the service if it isn't running.
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
 	} 
    @Override
    protected void onDestroy() {
        unregisterReceiver(msgReceiver);
        unbindService(serviceConnection);
        super.onDestroy();
    }
    /**
     * Handles only broadcasts whose id extra equals bookId. Progress 200 means finished, and -100
     * returns the button to start. Any other value is set on the progress bar.
     */
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	int id = intent.getIntExtra("id", 0);
        	if (bookId == id) {
        		int progress = intent.getIntExtra("progress", 0);
        		if (progress == 200){
                    progressBar.setVisibility(View.GONE);
                    downloadButton.setVisibility(View.GONE);
                    downloadState = 2;
                    showToast(getResources().getString(R.string.msg_download_complete), true);
        		}else if (progress == -100) {
                    downloadButton.setText(R.string.download_button_start);
                    // Only the downloading state drops back to idle; a finished state 2 is kept.
                    if (downloadState == 1) downloadState = 0;
				}else {
					// The first progress after the bar was hidden shows it again, and shows a
					// hidden button with the stop label.
					if (progressBar.getVisibility() == View.GONE) {
						progressBar.setVisibility(View.VISIBLE);
						if( downloadButton.getVisibility() == View.GONE ){
							downloadButton.setVisibility(View.VISIBLE);
							downloadButton.setText(R.string.download_button_stop);
						}
					}
					progressBar.setProgress(progress);
					// Progress arriving while idle marks the book as downloading, so the next
					// click cancels instead of queuing a second task.
					if( downloadState == 0 ){
						downloadState = 1; //已经下载状态
					}
				}
			}
        }
    }    
    /**
     * State 0 starts the service and queues the task. State 1 asks the service to cancel but
     * leaves the state at 1; it returns to 0 only when MsgReceiver gets progress -100. State 2
     * ignores clicks.
     */
    private Button.OnClickListener downloadClickListener = new Button.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (downloadState == 0) {
                if (downloadService != null) {
                    downloadButton.setText(R.string.download_button_stop);
                    Intent intent = new Intent(BookDownActivity.this, DownloadService.class);
                    // startService is called as well as bindService, so the service is started and
                    // not only bound while the download runs.
                    startService(intent);
                    downloadService.addTask(bookId, bookInfo, baseUrl);
                    downloadState = 1;
                }
            }else if (downloadState == 1) {
                if (downloadService != null){
                    downloadService.cancelTask(bookId);
                }
            }
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the binder is the service's own DownloadBinder, which holds only
            // when the service runs in this process.
            downloadService = ((DownloadService.DownloadBinder)service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadService = null;
        }
    };
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key returns result 101 through returnToManager instead of the default finish.
    	if(keyCode == KeyEvent.KEYCODE_BACK) //如果是返回键
    	{
			returnToManager();
			return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
}
