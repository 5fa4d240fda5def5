/*
 * Lists the dictionary entries held by the shared DictionaryStore and drives everything a user
 * does with them: adding files, scanning a folder, grouping entries and previewing an entry's
 * description in a WebView. onCreate pulls the store from MainApp's dictionary and binds its
 * entries list to a FileListAdapter, and menu and dialog actions are handed to separate listener
 * classes that receive this activity. Small static helpers reset state fields on a given activity
 * instance. The store's state is saved in onDestroy, and the back key first closes an open preview
 * before it finishes the activity.
 */
package cn.velvevik.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.velvevik.lib.DictEntry;
import cn.velvevik.lib.DictResource;
import cn.velvevik.lib.DictSource;
import cn.velvevik.lib.DictionaryStore;
import cn.velvevik.lib.IconMenuDialog;

import java.util.ArrayList;
import java.util.List;

public class FileListActivity extends Activity {
	DictionaryStore fileManager;
	/**
	 * Same list object as fileManager.entries, so changes made through the store appear after
	 * adapter.notifyDataSetChanged().
	 */
	List fileList;
	FileListAdapter adapter;

	boolean fullScreen;

	/**
	 * Theme code from the launching intent, with a default of 1 and 0 meaning the black theme; it
	 * is also forwarded to the file chooser.
	 */
	int lightTheme;

	MyDict dict;

	WebView webView;

	/**
	 * Starts true and is only set false by clearFirstLaunch.
	 */
	boolean firstLaunch = true;

	private IconMenuDialog menuDialog;

	
	ProgressDialog progressDialog = null;// 扫描对话框
	
	ScanProgress scanProgress = null;
	
	/**
	 * Non-null while a scan is running; startSearch refuses to begin another scan until
	 * clearSearchThread resets it.
	 */
	SearchThread searchThread = null;
	
	/**
	 * Created lazily by showDictInfo and laid over the content view; previewShown records whether
	 * it is currently visible.
	 */
	View previewView = null;
	boolean previewShown = false;
	
	private FileSelectionSink selectionListener = new RefreshListener(this);
	
	View.OnClickListener previewClickListener = new PreviewClickListener(this);

	/**
	 * 显示菜单对话框
	 */
	private void showMenuDialog() {

		// The dialog is built once and cached, so later menu requests reuse the same instance.
		if (menuDialog == null) {
			String[] menuItems = getResources().getStringArray(
					R.array.menu_items);

			int[] icons = { R.drawable.magnifier, R.drawable.search_reverse,
					R.drawable.star, R.drawable.history, R.drawable.copy,
					R.drawable.rubbish, R.drawable.rubbish_empty,
					R.drawable.book, R.drawable.configure, R.drawable.exit };

			menuDialog = new IconMenuDialog(this, menuItems, icons,
					new MenuItemListener(this));
		}
		menuDialog.show();
	}

	/*
	 * 将所有条目设为可用 (enable) 或不可用
	 */
	static void setAllEnabled(FileListActivity activity, boolean enable) {
		// Sets the disabled flag on every entry, then refreshes the list once at the end.
		int size = activity.fileList.size();
		if (enable) {
			for (int i = 0; i < size; i++) {
				((DictEntry) activity.fileList.get(i)).disabled = false;
			}
		} else {
			for (int i = 0; i < size; i++) {
				((DictEntry) activity.fileList.get(i)).disabled = true;
			}
		}
		activity.adapter.notifyDataSetChanged();
	}

	/**
	 * Shows the confirmation dialog for the entry at position and always returns true; any action
	 * happens in the listeners.
	 */
	static boolean showConfirmDialog(FileListActivity activity, int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(2131296353);
		builder.setMessage(2131296354);
		builder.setPositiveButton(R.string.trustify,
				new ConfirmOkListener(activity, position));
		builder.setNegativeButton(R.string.cancel,
				new ConfirmCancelListener(activity));
		builder.show();
		return true;
	}

	/*
	 * 对话框输入提示
	 */
	final void showInputDialog() {

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.input_dialog, null);

		final EditText search_input = (EditText) view
				.findViewById(R.id.search_value);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.input_tip);
		builder.setView(view);
		builder.setPositiveButton(R.string.trustify,
				new InputOkListener(this, search_input));
		builder.setNegativeButton(R.string.cancel, new InputCancelListener(this));
		
		builder.show();
	}

	/*
	 * 在网页视图中显示条目信息
	 */
	static void showDictInfo(FileListActivity activity, int position) {
		// Nothing is shown for a disabled or unloaded entry, or when the entry has no source (html
		// stays null).
		DictEntry entry = (DictEntry) activity.fileList.get(position);
		if (entry.disabled || !entry.loaded) {
			return;
		}

		DictSource source = entry.source;
		String html;
		if (source == null) {
			html = null;
		} else {
			// describe fills this list with the resources the description refers to; each one is
			// then resolved below.
			List resources = new ArrayList();
			html = activity.getResources().getString(2131296409) + entry.name
					+ "<br>" + source.describe(resources, entry.hasLinks);
			// Resources are resolved only when the entry has links and a primary link source.
			if (entry.hasLinks) {
				DictSource linkSource = entry.linkSource;
				List linkSources = entry.linkSources;
				if (linkSource != null) {
					for (int i = 0; i < resources.size(); i++) {
						MyDict myDict = activity.dict;
						DictResource resource = (DictResource) resources.get(i);
						activity.fileManager.getBasePath();
						// 先尝试主链接, 失败时依次尝试其余链接
						if (!myDict.resolve(linkSource, resource)
								&& linkSources != null) {
							for (int j = 0; j < linkSources.size(); j++) {
								MyDict otherDict = activity.dict;
								DictSource other = (DictSource) linkSources.get(j);
								DictResource otherResource = (DictResource) resources.get(i);
								activity.fileManager.getBasePath();
								if (otherDict.resolve(other, otherResource)) {
									break;
								}
							}
						}
					}
				}
			}
		}

		// The preview layout is inflated and added only once; later calls just make it visible
		// again.
		if (html != null) {
			if (activity.previewView == null) {
				activity.previewView = LayoutInflater.from(activity).inflate(
						2130903042, null);
				activity.webView = (WebView) activity.previewView
						.findViewById(2131427372);
				((Button) activity.previewView.findViewById(2131427373))
						.setOnClickListener(activity.previewClickListener);
				activity.webView.setWebViewClient(new PreviewWebViewClient(activity));
				activity.addContentView(activity.previewView,
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
			} else {
				activity.previewView.setVisibility(View.VISIBLE);
			}
			// The base URL is the store's base path, so relative references in the generated HTML
			// load from that folder.
			activity.webView.loadDataWithBaseURL("file://"
					+ activity.fileManager.getBasePath(), html, "text/html",
					"utf-8", "");
			activity.previewShown = true;
		}
	}
	
	
	/**
	 * 搜索文件
	 * 
	 * @param path
	 *            搜索的文件夹
	 */
	final void startSearch(String path) {

		// A null or empty path, or a scan that is already running, makes this call do nothing.
		if (path == null || path.equals("") || searchThread != null) {
			return;
		}
		
		progressDialog = new ProgressDialog(FileListActivity.this);
		searchThread = new SearchThread(FileListActivity.this);
		searchThread.setPath(path);
		// The progress tracker is created before the thread starts, so it is already set when the
		// scan begins.
		scanProgress = new ScanProgress(FileListActivity.this, (byte) 0);

		progressDialog.setTitle(R.string.search_files);
		progressDialog.setMessage(path);
		// The dialog cannot be dismissed by the back key; only its cancel button, handled by
		// SearchCancelListener, ends it.
		progressDialog.setCancelable(false);
		progressDialog.setButton(
				getResources().getString(R.string.inputdialog_cancel),
				new SearchCancelListener(this));
		progressDialog.show();

		searchThread.start();
	}

	static void clearPreviewShown(FileListActivity activity) {
		activity.previewShown = false;
	}

	static void clearProgressDialog(FileListActivity activity) {
		activity.progressDialog = null;
	}

	static void clearScanProgress(FileListActivity activity) {
		activity.scanProgress = null;
	}

	static void clearSearchThread(FileListActivity activity) {
		activity.searchThread = null;
	}

	static void clearFirstLaunch(FileListActivity activity) {
		activity.firstLaunch = false;
	}

	static void openFileChooser(FileListActivity activity) {
		Intent intent = new Intent(activity, OpenFileActivity.class);
		intent.putExtra("FullScreen", activity.fullScreen);
		intent.putExtra("LightTheme", activity.lightTheme);
		// Request code 0; onActivityResult does not check the code, so any returned data is
		// treated as chosen files.
		activity.startActivityForResult(intent, 0);
	}

	static void showGroupList(FileListActivity activity) {
		List names = activity.fileManager.groups.getNames();
		// With no group names nothing is shown; an empty list still opens an empty dialog.
		if (names != null) {
			ArrayAdapter listAdapter = new ArrayAdapter(activity,
					android.R.layout.select_dialog_item, names);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(2131296393);
			builder.setSingleChoiceItems(listAdapter, -1,
					new GroupListListener(activity));
			builder.show();
		}
	}

	static void chooseGroupOrCreate(FileListActivity activity) {
		List names = activity.fileManager.groups.getNames();
		// With no groups yet, the user goes straight to typing a new group name.
		if (names == null) {
			activity.showInputDialog();
		} else {
			// The same listener is shared with the OK button's listener, so OK can read which item
			// was selected; -1 starts with nothing checked.
			ChoiceIndexListener choiceListener = new ChoiceIndexListener(
					activity, (byte) 0);
			ArrayAdapter listAdapter = new ArrayAdapter(activity, 2130903074,
					names);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(2131296395);
			builder.setSingleChoiceItems(listAdapter, -1, choiceListener);
			builder.setPositiveButton(R.string.trustify,
					new ChooseGroupOkListener(activity, choiceListener));
			builder.setNegativeButton(R.string.cancel,
					new ChooseGroupCancelListener(activity));
			builder.show();
		}
	}

	static void chooseExistingGroup(FileListActivity activity) {
		List names = activity.fileManager.groups.getNames();
		// Unlike chooseGroupOrCreate, nothing happens when there are no groups, whether the list
		// is null or empty.
		if (names != null && names.size() > 0) {
			ChoiceIndexListener choiceListener = new ChoiceIndexListener(
					activity, (byte) 0);
			ArrayAdapter listAdapter = new ArrayAdapter(activity, 2130903074,
					names);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(2131296396);
			builder.setSingleChoiceItems(listAdapter, -1, choiceListener);
			builder.setPositiveButton(R.string.trustify,
					new ExistingGroupOkListener(activity, choiceListener));
			builder.setNegativeButton(R.string.cancel,
					new ExistingGroupCancelListener(activity));
			builder.show();
		}
	}

	static void showActionDialog(FileListActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(2131296441);
		builder.setMessage(2131296442);
		builder.setPositiveButton(2131296335, new ActionPositiveListener(activity));
		builder.setNeutralButton(2131296336, new ActionNeutralListener(activity));
		builder.setNegativeButton(R.string.cancel, new ActionCancelListener(activity));
		builder.show();
	}

	public final void showToast(String s) {
		Toast toast = Toast.makeText(FileListActivity.this, s,
				Toast.LENGTH_LONG);
		toast.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Each path in the "file" list is added to the store, and the list view is refreshed once
		// after all of them.
		if (data != null) {
			List paths = data.getStringArrayListExtra("file");

			int i = 0;
			int size = paths.size();
			for (; i < size; i++) {
				fileManager.addFile((String) paths.get(i));
			}

			adapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onCreate(Bundle savedInstanceState) {

		Intent intent = getIntent();
		boolean needSearch = false;
		// Window flags, orientation and theme are applied before super.onCreate and setContentView
		// so they take effect on this window.
		if (intent != null) {
			int orientation = intent.getIntExtra("Orientation", 0);
			this.fullScreen = intent.getBooleanExtra("FullScreen", false);
			needSearch = intent.getBooleanExtra("AutoSearch", false);

			if (fullScreen) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			// Orientation 1 forces portrait and 2 forces landscape; any other value keeps the
			// default.
			if (orientation == 1) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (orientation == 2) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			lightTheme = intent.getIntExtra("LightTheme", 1);

			if (lightTheme == 0) {
				setTheme(R.style.BlackTheme);
			}
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_list);

		this.dict = MainApp.getDict();
		this.fileManager = dict.getDictionary();
		fileList = (ArrayList) this.fileManager.entries;

		DragListView listView = (DragListView) this
				.findViewById(R.id.file_list_view);

		adapter = new FileListAdapter(this, this);
		listView.setAdapter(adapter);
		listView.setSelectionListener(selectionListener);
				
		// An AutoSearch launch scans "/mnt/" right away; otherwise an empty list opens the menu so
		// the user can add dictionaries.
		if (needSearch) {
			startSearch("/mnt/");
		} else if (fileList.size() <= 0) {
			showMenuDialog();
		}
	}

	
	public boolean onCreateOptionsMenu(Menu menu) {
		// A placeholder item, needed so the options menu can be opened at all; the custom dialog
		// is shown in onMenuOpened instead.
		menu.add("menu");

		return super.onCreateOptionsMenu(menu);
	}

	protected void onDestroy() {
		this.fileManager.saveState(this);
		super.onDestroy();
	}

	public boolean onMenuOpened(int featureId, Menu menu) {
		this.showMenuDialog();
		// Returning false stops the standard options menu from opening, leaving only the icon
		// dialog.
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open preview; only when no preview is showing does it finish
			// the activity and return RESULT_OK.
			if (previewShown) {
				previewShown = false;
				previewView.setVisibility(View.GONE);
				webView.loadUrl("");
			} else {
				this.setResult(Activity.RESULT_OK, new Intent(this, MainActivity.class));
				this.finish();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	

}
