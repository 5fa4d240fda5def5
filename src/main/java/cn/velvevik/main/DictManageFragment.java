/*
 * Lists the dictionary records held by the app's DictManager and lets the user reorder them (drag
 * or menu), enable or disable, recolor, rename and delete them, and save or load them as named
 * profiles. A SearchThread walks storage folders for .mdx files on a worker thread and posts
 * messages to a MessageHandler created on the UI thread, which updates a progress dialog and adds
 * each found file. When the search finishes, the handler and thread are cleared so another search
 * can start. Each change to the records is followed by notifyDataSetChanged on DictListAdapter.
 * profileIndex remembers the profile loaded through loadProfile and is reset when the fragment
 * stops being visible.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.Record;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class DictManageFragment extends Fragment {
	
	/**
	 * Runs on the thread that created it, which is the UI thread in startSearch, so SearchThread's
	 * messages can touch dialogs and the adapter here.
	 */
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// arg1 selects the action: 0 shows a folder path as progress text, 1 adds a found .mdx
			// path, 2 ends the search.
			switch (msg.arg1) {
			case 0: // update the progress dialog
				if (progressDialog!=null) {
					progressDialog.setMessage((String) msg.obj);
				}
				break;
			case 1: // add a new found file to dict list
				// The list is refreshed only when addDictFile reports that it added the file.
				if (dictManager.addDictFile((String) msg.obj)) {
					adapter.notifyDataSetChanged();
				}
				break;
			case 2: // search finished
				try {
					if (progressDialog!=null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				} catch (Exception e) {
				}
				// Clearing both fields lets startSearch accept the next search request.
				handler = null;
				searchThread = null;
				break;
			}
			super.handleMessage(msg);
		}
	}

	public class SearchThread extends Thread {
		
		private String[] paths = null;
		public volatile boolean cancelled = false;
		private long lastUpdate = 0;
		
		/**
		 * Recursively lists path and returns how many .mdx files were found in it and below it. A
		 * folder whose listing is null (unreadable, or not a folder) counts 0 and is skipped
		 * before searchDepth is raised.
		 */
		private int scanDirectory(String path) {
			int count = 0;
			try {
				File rootFolder = new File(path);
				File[] files = rootFolder.listFiles();
				if (files==null) {
					return count;
				}
				// searchDepth counts the folder levels currently open. run resets it to 0, the
				// root makes it 1, and recursion happens only while it is below 16, so a folder 16
				// levels deep lists its files but not its subfolders.
				searchDepth++;
				// Progress messages are throttled to at most one every 300 ms so the UI queue is
				// not flooded on large trees.
				if (handler!=null && System.currentTimeMillis()-lastUpdate>300) {
					lastUpdate = System.currentTimeMillis();
					Message msg = new Message();
					msg.arg1 = 0;
					msg.obj = path;
					handler.sendMessage(msg);
				}
				for (File f : files) {
					// cancelled is volatile because the stop button sets it from the UI thread
					// while this loop reads it on the worker.
					if (this.cancelled) {
						return count;
					}
					// Any folder whose path contains "/." (a hidden folder or one inside it) is
					// not entered.
					if (f.isDirectory() && f.getAbsolutePath().indexOf("/.")<0) {
						if (searchDepth<16) {
							// max level is 16
							count += scanDirectory(f.getAbsolutePath());
						}
					} else {
						String fn = f.getName();
						// Names shorter than 5 characters cannot be ".mdx" plus at least one
						// character, so they are skipped early.
						if (fn.length()<5) continue;
						fn = fn.toLowerCase();
						// Matching is case-insensitive, so "Words.MDX" is reported, but files
						// under a "/BlueDict/Spell/spell" path are not.
						if (fn.endsWith(".mdx") && f.getAbsolutePath().indexOf("/BlueDict/Spell/spell")<0) {
							if (handler!=null) {
								Message msg = new Message();
								msg.arg1 = 1;
								msg.obj = f.getAbsolutePath();
								handler.sendMessage(msg);
							}
							count++;
						}
					}
				}
				searchDepth--;
				return count;
			} catch (Exception e){
				return count;
			}
		}
			
		/**
		 * Also clears cancelled so a reused thread object starts uncancelled.
		 */
		public void setPaths(String[] paths) {
			this.paths = paths;
			this.cancelled = false;
		}
		
		@Override
		public void run () {
			// Message 2 is sent after every path is scanned, also after a cancel, so the handler
			// always closes the dialog and frees the thread slot.
			searchDepth = 0;
			for (int i=0; i<paths.length; i++) {
				scanDirectory(paths[i]);
			}
			Message msg = new Message();
			msg.arg1 = 2;
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Keeps the last row tapped in a single-choice dialog so the OK button can read it; -1 means
	 * no row was tapped.
	 */
	private class SelectedIndexListener implements DialogInterface.OnClickListener {
		private int selectedIndex = -1;
		public int getSelectedIndex() {
			return selectedIndex;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			selectedIndex = which;
		}
	}

	private DictManageActivity activity;
	private SearchController engine;
	private DictManager dictManager;
	private DictListAdapter adapter;
	private List<Record> dicts;
	private boolean fullScreen;
	/**
	 * Shared instance returned by getInstance.
	 */
	static DictManageFragment instance=null;
	private boolean showMenuHint = true;
	private DragListView dragList = null;
	private ProgressDialog progressDialog = null;
	/**
	 * Index of the profile loaded by loadProfile, or -1 when none; it decides whether the save
	 * menu item is shown.
	 */
	private int profileIndex = -1;
	private MessageHandler handler = null;
	private SearchThread searchThread = null;
	/**
	 * 0 selects a dark theme, where enabled opened names are drawn white; other values draw them
	 * black.
	 */
	int lightTheme = 1;
	/**
	 * Shared by the recursive scanDirectory calls on the search thread and reset by run.
	 */
	private int searchDepth;
	private WebView infoWebView;
	private View infoDialogView = null;

	private void searchDefaultPath() {
		
		startSearch(new String[]{
			DictManager.getSdCardPath()
		});
	}

	// show a profile selection list, and load the selected profile
	private void showLoadConfigDialog() {
		// A null list means there are no profiles, and no dialog is shown.
		List<String> lp = dictManager.configStore.getGroupNames();
		if (lp!=null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
					android.R.layout.select_dialog_item, lp);
			
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(R.string.dialog_load_config_title);
			alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Tapping a row loads that profile at once. Unlike loadProfile, this leaves
					// profileIndex unchanged.
					if (dictManager.configStore.loadGroup(which, dicts, dictManager.getCacheDir())==true) {
						DictManageFragment.this.adapter.notifyDataSetChanged();
						showMessage(getResources().getString(R.string.msg_load_config_ok), true);						
					}
					dialog.dismiss();
				}
			});
			alert.show();
		}
	}
	/**
	 * Writes the current records into the profile at profileIndex and saves the store. The menu
	 * item that calls this is visible only when profileIndex is 0 or more.
	 */
	private void saveProfile() {
		if (dictManager.configStore.updateGroupFiles(profileIndex, dicts)) {
			dictManager.configStore.save();
			List<String> names = dictManager.configStore.getGroupNames();
			// The toast, "name<-" plus the saved text, is shown only when that index still exists
			// in the name list.
			if (names.size()>profileIndex) {
				showMessage(
						(names.get(profileIndex)+"<-"+getResources().getString(R.string.msg_save_ok)), true);
			}
		}
	}
	
	private void showSaveAsDialog() {
		// ask for a new profile name
		View textEntryView = LayoutInflater.from(activity).inflate(
				R.layout.dlg_input, null);
		final EditText input = (EditText) textEntryView
				.findViewById(R.id.editText1);
		InputMethodManager inputManager = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard up so the name can be typed right away.
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.dialog_input_title);
		alert.setView(textEntryView);
		alert.setPositiveButton(R.string.dialog_button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String name = input.getText().toString();
						// An empty name closes the dialog without saving.
						if (name==null||name.equals("")) {
							return;
						}
						if (dictManager.configStore.addGroup(name, dicts)) {
							dictManager.configStore.save();
							showMessage(
									getResources().getString(R.string.msg_saveas_ok), true);
							// On success the activity rebuilds its own list so the new profile
							// appears there.
							activity.refreshDictList();
						}
					}
				});
		alert.setNegativeButton(R.string.dialog_button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alert.show();
	}
	
	private void searchVolumes() {
		StorageManager sm = (StorageManager)activity.getSystemService(Context.STORAGE_SERVICE);
		try {
			// getVolumePaths is looked up by reflection; if the lookup or the call fails, any of
			// the four caught exceptions falls back to the SD card path alone.
			Method m = StorageManager.class.getMethod("getVolumePaths");
			m.setAccessible(true);
			String paths[] = (String[]) m.invoke(sm);
			// startSearch ignores calls while a thread exists, so only the first iteration starts
			// a search, and that one search covers every volume path.
			for (int i=0; i<paths.length; i++) {
				startSearch(paths);
			}
		} catch (NoSuchMethodException e) {
			searchDefaultPath();
		} catch (IllegalArgumentException e) {
			searchDefaultPath();
		} catch (IllegalAccessException e) {
			searchDefaultPath();
		} catch (InvocationTargetException e) {
			searchDefaultPath();
		}
	}
	
	/**
	 * Enabling clears every disabled flag and then asks the manager to reload all entries;
	 * disabling only sets the flags.
	 */
	private void setAllEnabled(boolean v) {
		
		int dictCount = dicts.size();
		if (v) {
			for (int i=0; i<dictCount; i++) {
				dicts.get(i).disabled = false;
			}
			dictManager.reloadAll();
		} else {
			for (int i=0; i<dictCount; i++) {
				dicts.get(i).disabled = true;
			}
		}
		adapter.notifyDataSetChanged();	
	}
	
	private void startSearch(String[] paths) {
		// A null or empty path array starts nothing.
		if (paths==null||paths.length==0) {
			return;
		}
		// Only one search runs at a time; while searchThread is set, further requests are ignored.
		if (searchThread==null) {
			progressDialog = new ProgressDialog(activity);
			searchThread = new SearchThread();
			searchThread.setPaths(paths);
			// The handler is created before the thread starts so the first progress message has a
			// target.
			handler = new MessageHandler();
			progressDialog.setTitle(R.string.dialog_search_dicts_title);
			// Not cancelable, so the dialog closes only through the stop button or the
			// end-of-search message.
			progressDialog.setCancelable(false);
			progressDialog.setButton(getResources().getString(R.string.dialog_stop_search), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	if (searchThread!=null) {
	            		// Setting cancelled ends the scan loops; join then waits on the UI thread
	            		// until the worker returns, after which message 2 still arrives and clears
	            		// the state.
	            		searchThread.cancelled = true;
	            		try {
							searchThread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
	            	}
	            }
	        });
			progressDialog.show();
			searchThread.start();
		}
	}
	
	private void showSaveProfileDialog() {
		
		List<String> names = dictManager.configStore.getGroupNames();
		// With no profiles yet there is nothing to overwrite, so the user is asked for a new name
		// instead.
		if (names==null) {
			showSaveAsDialog();
		} else {
		
			final SelectedIndexListener selector = new SelectedIndexListener();

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
					android.R.layout.select_dialog_singlechoice, names);
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(R.string.dialog_save_title);

			alert.setSingleChoiceItems(adapter, -1, selector);
			alert.setPositiveButton(R.string.dialog_button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							// selectedIndex starts at -1, so pressing OK without tapping a row
							// saves nothing.
							if (selector.getSelectedIndex()>=0) {
								if (dictManager.configStore.updateGroupFiles(selector.getSelectedIndex(), dicts)) {
									dictManager.configStore.save();
									showMessage(
											getResources().getString(R.string.msg_save_ok), true);
								}
							}
						}
					});
			alert.setNegativeButton(R.string.dialog_button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							return;
						}
					});
			alert.show();
		}
	}
	
	private void openFileChooser() {
		Intent intent = new Intent(activity, OpenFileActivity.class);
		// The chooser gets the same full-screen and theme settings as this screen.
		intent.putExtra("FullScreen", fullScreen);
		intent.putExtra("LightTheme", lightTheme);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Always returns true; records are cleared only when the user presses OK.
	 */
	private boolean confirmClearAll() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.dialog_clear_all_title);
		alert.setMessage(R.string.dialog_clear_all_msg);
		alert.setPositiveButton(R.string.dialog_button_ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					dictManager.clearEntries();
					adapter.notifyDataSetChanged();
				}
		});
	
		alert.setNegativeButton(R.string.dialog_button_cancel,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// Canceled.
				}
		});
		alert.show();
		return true;
	}
	
	/**
	 * Composites color1 over color2: alpha is 1-(1-a1)(1-a2), and each channel is the
	 * alpha-weighted mix divided by that alpha. Example: 0x60FF0000 over opaque black gives a1 =
	 * 96/255, a = 1, red = 255*96/255 = 96, so the result is 0xFF600000. If both alphas are 0, a
	 * is 0, the divisions give NaN, and the int casts turn every channel into 0.
	 */
	public static int blendColors(int color1, int color2)
	{
	    final float inverseFloat = 1.0f;
	    
	    float a1 = Color.alpha(color1) / 255.0f;
	    float a2 = Color.alpha(color2) / 255.0f;
	    
	    float r1 = Color.red(color1);
	    float g1 = Color.green(color1);
	    float b1 = Color.blue(color1);

	    float r2 = Color.red(color2);
	    float g2 = Color.green(color2);
	    float b2 = Color.blue(color2);

	    float a = (inverseFloat - ( inverseFloat - a1 )
	             * ( inverseFloat - a2 ));

	    float r = (r1 * a1 + r2 * a2 * ( inverseFloat - a1 )) / a;
	    float g = (g1 * a1 + g2 * a2 * ( inverseFloat - a1 )) / a;
	    float b = (b1 * a1 + b2 * a2 * ( inverseFloat - a1 )) / a;

	    return Color.argb((int)(a * 255.0f),
	                      (int)r,
	                      (int)g,
	                      (int)b);
	}
	
	/**
	 * Creates the fragment on first call and returns that same object on every later call.
	 */
	public static DictManageFragment getInstance(int position) {
		if (null==instance) {
			instance = new DictManageFragment();
		}
		
		return instance;
	}

	// show the dictionary's info page in an overlay web view
	private void showDictInfo(int position) {
		// The info page is only for records with disabled false and opened true.
		if (!dicts.get(position).disabled && dicts.get(position).opened) {
			// Nothing is shown when the engine builds no HTML for the record.
			String html = engine.buildDictAbout(dicts.get(position));
			if (html!=null) {
				// The overlay is inflated and added to the activity only once; later calls just
				// make it visible again.
				if (infoDialogView==null) {
					infoDialogView = LayoutInflater.from(activity).inflate(R.layout.dlg_dict_info, null);
					infoWebView = (WebView) infoDialogView.findViewById(R.id.webView1);
					((Button) infoDialogView.findViewById(R.id.button_ok)).setOnClickListener(dismissInfoListener);
					infoWebView.setWebViewClient(new UrlBlockingClient());
					activity.addContentView(infoDialogView, new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				} else {
					infoDialogView.setVisibility(View.VISIBLE);
				}
				// The dictionary reader's base URL is used so relative links and resources in the
				// page resolve against that dictionary.
				infoWebView.loadDataWithBaseURL(dictManager.getDictReader(position).getBaseUrl(), html, "text/html", "utf-8", "");
			}
		}
	}
	
	public class UrlBlockingClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Block all navigation away from the info page
            return true;
        }
    }
	
    /**
     * Binds each record to a row with a color button and a name; clicks toggle or recolor, long
     * clicks open a menu.
     */
    public class DictListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * Holder of the row bound last; click handling compares view ids against it, which works
		 * because every row uses the same layout ids.
		 */
		ItemViewHolder holder = null;
		
		public DictListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		public void showToast(String text, boolean longMessage) {
			Toast t = Toast.makeText(activity, text, longMessage?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
			t.show();		
		}
		
		/**
		 * Moves one record and returns false when either index is out of range or both are equal.
		 * Example with 5 records: moving 1 to 4 removes index 1, leaving 4 records, so index 4 is
		 * past the end and the record is appended last.
		 */
		public boolean moveItem(int srcIndex, int dstIndex) {
			
			if (srcIndex<0||srcIndex>=dicts.size()
					||dstIndex<0||dstIndex>=dicts.size()) {
				return false;
			}
			if (srcIndex==dstIndex) {
				return false;
			}
			
			Record file = dicts.get(srcIndex);
			
			dicts.remove(srcIndex);
			if (dstIndex<dicts.size()) {
				dicts.add(dstIndex, file);
			} else {
				dicts.add(file);
			}
			// Positions changed, so every opened record is told its new index.
			for (int i=0; i<dicts.size(); i++) {
				if (dicts.get(i).opened) {
					dicts.get(i).mdxReader.setBasePath(i, engine.getDictManager().getCacheDir());
				}
			}
			
			return true;
		}
		
        /**
         * The menu array depends on whether the record is disabled; enabled, opened records get a
         * dictionary-info entry appended, which the switch handles as index 5.
         */
        private void showItemMenu(final int position, final TextView textView) {
            // show context menu
            String[] menu;
            final boolean checked = dicts.get(position).disabled;
            if (checked) {
            	menu = getResources().getStringArray(R.array.file_list_menu2);
            } else {
	            menu = getResources().getStringArray(R.array.file_list_menu1);
            }
            ArrayAdapter<String> adapter;
            if (!checked&&dicts.get(position).opened) {
            	List<String> menuItems = new ArrayList<String>();
            	for (int i=0; i<menu.length; i++) {
            		menuItems.add(menu[i]);
            	}
            	menuItems.add(getResources().getString(R.string.menu_dict_info));
            	adapter = new ArrayAdapter<String>(activity,
    					R.layout.item_dialog_select, menuItems);
            } else {
            	adapter = new ArrayAdapter<String>(activity,
    				R.layout.item_dialog_select, menu);
            }
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle(R.string.dialog_file_title);
			alert.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					switch (which) {
					case 0:
						showRenameDialog(position);
						break;
					case 1:
						// Same toggle as tapping the name: re-enabling loads the entry and colors
						// it by whether it opened, disabling greys it.
						dicts.get(position).disabled = !checked;
						if (checked) {
							dictManager.loadEntry(dicts.get(position));
							if (dicts.get(position).opened) {
								textView.setTextColor(lightTheme==0?Color.WHITE:Color.BLACK);
							} else {
								textView.setTextColor(Color.rgb(0x00, 0xaa, 0x00));
							}
						} else {
							textView.setTextColor(0xaaaaaaaa);
						}
						break;
					case 2:
						showDeleteDialog(position);
						break;
					case 3:
						// Index 0 moves the record to the top and dicts.size()-1 to the bottom;
						// nothing is redrawn if moveItem refuses.
						if (moveItem(position, 0)) {
							notifyDataSetChanged();
						}
						break;
					case 4:
						if (moveItem(position, dicts.size()-1)) {
							notifyDataSetChanged();
						}
						break;
					case 5:
						showDictInfo(position);
						break;
					}
					dialog.dismiss();
				}
			});
			alert.show();
        }
		
		public int getCount() {
			return dicts.size();
		}

		public Object getItem(int position) {
			return dicts.get(position);
		}

		public long getItemId(int position) {
			// A row's id is simply its position.
			return position;
		}
			
		/**
		 * One listener serves both the color button and the name of a row and tells them apart by
		 * view id.
		 */
		class ItemClickListener implements View.OnClickListener {
			
			private int position = -1;

			ItemClickListener(int position) {
				this.position = position;
			}

			public void onClick(View v) {
				try {
					int id = v.getId();
					if (id == holder.colorButton.getId()) {
						final ImageButton colorButton = (ImageButton)v;
						final ColorPickerDialog.ColorSelectListener listener = new ColorPickerDialog.ColorSelectListener() {
							@Override
							public void onColorSelected(int color) {
								dicts.get(position).color = color;
								GradientDrawable dr = (GradientDrawable) colorButton.getBackground();
								// Keeps the RGB and ANDs the alpha with 0x60, so an opaque color
								// gets a fill alpha of 0x60.
								int rgb = color&0x60ffffff;
								dr.setStroke(2, color);
								// Example: picking 0xFFFF0000 gives rgb 0x60FF0000, which blended
								// over black becomes a fill of 0xFF600000 inside a fully red
								// stroke.
								dr.setColor(MainApp.showBorder?blendColors(rgb, Color.BLACK):blendColors(rgb, 0xff565757));
								colorButton.invalidate();
							}
						};
						ColorPickerDialog dialog = new ColorPickerDialog(activity, dicts.get(position).color);
						if (MainApp.showBorder) {
							dialog.setColors(Color.BLACK, 0x60ffffff);
						} else {
							dialog.setColors(0xff565757, 0x60ffffff);
						}
						dialog.setColorSelectListener(listener);
						dialog.show();
					} else if (id == holder.nameView.getId()) {
						final boolean checked = dicts.get(position).disabled;
						// Tapping the name flips the disabled flag; re-enabling loads the entry
						// and picks the text color from whether it opened.
						dicts.get(position).disabled = !checked;
						if (checked) {
							dictManager.loadEntry(dicts.get(position));
							if (dicts.get(position).opened) {
								((TextView)v).setTextColor(lightTheme==0?Color.WHITE:Color.BLACK);
							} else {
								((TextView)v).setTextColor(Color.rgb(0x00, 0xaa, 0x00));
							}
						} else {
							((TextView)v).setTextColor(0xaaaaaaaa);
						}
						// The hint about the long-press menu is shown once, and only while no
						// profile is loaded.
						if (showMenuHint) {
							if (profileIndex<0) {
								showMenuHint = false;
								showToast(getResources().getString(R.string.msg_dict_menu), true);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} // end of ItemClickListener

		class ItemLongClickListener implements View.OnLongClickListener {
			
			private int position = -1;

			ItemLongClickListener(int position) {
				this.position = position;
			}
			
			@Override
			public boolean onLongClick(View v) {
				// The long-click listener is set only on the name view, so the cast to TextView
				// holds.
				showItemMenu(position, (TextView)v);
				return true;
			}
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their holder in the view tag, so views are looked up only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new ItemViewHolder();
				convertView = inflater.inflate(R.layout.item_dict_manage, null);
				holder.colorButton = (ImageButton)convertView.findViewById(R.id.dict_color_button);
				holder.nameView = (TextView)convertView.findViewById(R.id.dict_name_textview);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder)convertView.getTag();
			}
			Record entry = dicts.get(position);
			holder.nameView.setText(entry.caption);
			
			// A new background drawable is built per bind so each row shows its own record's
			// color.
			GradientDrawable dr = new GradientDrawable();
			dr.setStroke(2, dicts.get(position).color);
			dr.setCornerRadius(5);
			int rgb = dicts.get(position).color&0x60ffffff;
			dr.setColor(MainApp.showBorder?blendColors(rgb, Color.BLACK):blendColors(rgb, 0xff565757));
			
			// Grey marks a disabled entry, green one not opened, and the theme color the rest;
			// lightTheme 0 uses white text.
			if (dicts.get(position).disabled) {
				holder.nameView.setTextColor(0xaaaaaaaa);
			} else if (dicts.get(position).opened) {
				holder.nameView.setTextColor(lightTheme==0?Color.WHITE:Color.BLACK);
			} else {
				holder.nameView.setTextColor(Color.rgb(0x00, 0xaa, 0x00));
			}
			
			holder.colorButton.setBackgroundDrawable(dr);
			holder.colorButton.setImageDrawable(dicts.get(position).icon);
			
			// Listeners are recreated on each bind because a recycled row may now show a different
			// position.
			ItemClickListener clk = new ItemClickListener(position);
			ItemLongClickListener lclk = new ItemLongClickListener(position);
			holder.colorButton.setOnClickListener(clk);
			holder.nameView.setOnClickListener(clk);
			holder.nameView.setOnLongClickListener(lclk);
			
			return convertView;
		} // end of getView()
	}
	
	private boolean showDeleteDialog(final int position) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle(R.string.dialog_delete_title);
		View v = (LayoutInflater.from(activity)).inflate(R.layout.delete_dict, null);
		final CheckBox deleteCheck = (CheckBox)v.findViewById(R.id.delete_dict);
		alert.setView(v);
		alert.setPositiveButton(R.string.dialog_button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// The checkbox state is passed to removeEntry along with the position.
						dictManager.removeEntry(position, deleteCheck.isChecked());						
						adapter.notifyDataSetChanged();						
					}
				});
		alert.setNegativeButton(R.string.dialog_button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						// Cancel.
					}
				});
		alert.show();
		return true;
	}
	
	/**
	 * Caches a row's name and color views so getView need not search the layout again.
	 */
	public final class ItemViewHolder {
		public TextView nameView;
		public ImageButton colorButton;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_dict_manage, null);
		dragList = (DragListView) v.findViewById(R.id.drag_list);
		// The adapter reads dicts, which onCreate fills, so this relies on onCreate having run
		// first.
		adapter = new DictListAdapter(getActivity());
		dragList.setLayoutAnimation(activity.layoutAnimation);
		dragList.setAdapter(adapter);
		dragList.setDropListener(dropListener);

		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
		activity = (DictManageActivity) getActivity();
		
		lightTheme = activity.getLightTheme();
		
		// Reset so the info overlay is inflated and attached again for this activity.
		infoDialogView = null;
		
		engine = MainApp.getDictEngine();
		dictManager = engine.getDictManager();
		dicts = dictManager.getEntries();
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		// The menu is added only while the activity's drawer is closed; the save item stays hidden
		// until a profile is loaded.
		if (!activity.isDrawerOpen()) {
			inflater.inflate(R.menu.dict_manage, menu);
			if (profileIndex<0) {
				menu.findItem(R.id.menu_dict_save).setVisible(false);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_dict_save:
			saveProfile();
			// After saving, the item is hidden from the current menu.
			item.setVisible(false);
			break;
		case R.id.menu_dict_search:
			searchVolumes();
			break;
		case R.id.menu_dict_add:
			openFileChooser();
			break;
		case R.id.menu_dict_enable:
			setAllEnabled(true);
			break;
		case R.id.menu_dict_disable:
			setAllEnabled(false);
			break;
		case R.id.menu_dict_load:
			showLoadConfigDialog();
			break;
		case R.id.menu_dict_saveprofile:
			showSaveProfileDialog();
			break;
		case R.id.menu_dict_saveasprofile:
			showSaveAsDialog();
			break;
		case R.id.menu_dict_clear:
			confirmClearAll();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void showMessage(String msg, boolean longMessage) {
		
		activity.showToast(msg, longMessage);
	}
	
	/**
	 * Reads the "file" string list from the result and adds each path, then redraws once; a null
	 * intent is ignored.
	 */
	public void addFilesFromIntent(Intent data) {
		
		if (data!=null) {
			ArrayList<String> paths = data.getStringArrayListExtra("file");
			int count = paths.size();
			for (int i=0; i<count; i++) {
				dictManager.addDictFile(paths.get(i));
			}
			adapter.notifyDataSetChanged();
		}
	}
	
    public void showRenameDialog(final int position) {
		// ask for a new display name
		View textEntryView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dlg_input, null);
		final EditText input = (EditText) textEntryView
				.findViewById(R.id.editText1);
		InputMethodManager inputManager = (InputMethodManager) getActivity().
				getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		// The field is prefilled with the current caption, all selected, only when position is
		// within the list.
		if (position<dicts.size()) {
			input.setText(dicts.get(position).caption);
			input.selectAll();
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.action_mode_rename);
		alert.setView(textEntryView);
		alert.setPositiveButton(R.string.dialog_button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(input.getWindowToken(), 0);
						String newName = input.getText().toString();
						// An empty name restores fileName as the display name.
						if (!newName.equals("")) {
							dicts.get(position).caption = newName;
						} else {
							dicts.get(position).caption = dicts.get(position).fileName;
						}
						if (adapter!=null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
		alert.setNegativeButton(R.string.dialog_button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(input.getWindowToken(), 0);
					}
				});
		alert.show();
	}
	
    public void loadProfile(int which) {
    	
    	// Calls that arrive while the fragment is not attached are ignored, since getResources
    	// needs an attached fragment.
    	if (isAdded()==false) {
    		return;
    	}
		// profileIndex is set even when loading fails, so the save item can target this profile.
		profileIndex = which;
		if (dictManager.configStore.loadGroup(which, dicts, dictManager.getCacheDir())==true) {
			adapter.notifyDataSetChanged();
			showMessage(getResources().getString(R.string.msg_load_config_ok), true);
		}
    }
    
    @Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		try {
			super.setUserVisibleHint(isVisibleToUser);
			// When hidden, any drag in progress is stopped and the loaded profile is forgotten, so
			// the save item is hidden until a profile is loaded again; exceptions here are
			// swallowed.
			if (isVisibleToUser==false) {
				if (dragList!=null) {
					dragList.stopDrag();
				}
				profileIndex = -1;
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onResume() {
		activity = (DictManageActivity) getActivity();
		// consumeAutoSearch tells whether the activity requested a search for this resume; if so,
		// the volumes are searched.
		if (activity.consumeAutoSearch()) {
			searchVolumes();
		}
		super.onResume();
	}
	
	/**
	 * Drag and drop reorders through moveItem and redraws whether or not the move was accepted.
	 */
	private DragListView.OnDropListener dropListener =
			new DragListView.OnDropListener() {
				@Override
				public void onDrop(int from, int to) {
					adapter.moveItem(from, to);
		    		adapter.notifyDataSetChanged();
				}
	};

	/**
	 * Hides the info overlay; it stays attached, and showDictInfo makes it visible again.
	 */
	private View.OnClickListener dismissInfoListener =
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					infoDialogView.setVisibility(View.GONE);
					infoWebView.loadUrl("");
				}
			};
}
