/*
 * Lets the user browse the device's folders and pick dictionary files whose names end in ".mdx",
 * returning their full paths in a "file" string list with result code 100. onCreate restores the
 * last folder from the "OpenPath" preference, applies the theme and window flags from the starting
 * intent, wires the buttons and menu, then calls loadDirectory. loadDirectory rebuilds the
 * FileListAdapter contents and resets the select-all, clear and toolbar views. currentDir is the
 * shared state: item clicks, the back key and onDestroy read and replace it, and onDestroy saves
 * it so the next launch opens in the same folder. The adapter keeps the check state; this activity
 * only asks it to check all, uncheck all or report checked paths.
 */
package cn.velvevik.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.ColorTheme;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.FileEntry;
import cn.velvevik.lib.FileListAdapter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class OpenFileActivity extends ActionBarActivity {
    /**
     * Index into MainApp.themeList, read from the "LightTheme" extra with default 1; a value of 0
     * also switches to the no-title theme.
     */
    int lightTheme;
    FileListAdapter fileAdapter;
    private ListView fileListView;

    private String currentPath;
    /**
     * Folder being shown. Child paths, the title and the saved "OpenPath" are all built from it,
     * so it must be replaced before loadDirectory is called.
     */
    private File currentDir;

    /**
     * Volume roots from the reflective lookup. It stays null if that lookup fails, and then an
     * unreadable folder only produces an error toast.
     */
    String[] storageVolumePaths = null;

    /**
     * The click handlers show exactly one of these two buttons: enableButton checks every data
     * file, and disableButton unchecks them all again.
     */
    private ImageButton enableButton = null;
    private ImageButton disableButton = null;


    private LinearLayout toolbarLayout;
    private Button addButton;
    private Button clearButton;

    private Toolbar toolbar;
    private TextView fileTitle;


    /**
     * Returns false when listing throws. The title and adapter path are read from currentDir
     * rather than dir, so callers pass currentDir. On success the adapter gets a ".." entry unless
     * the folder is "/", plus each subfolder and each ".mdx" file, and the adapter sorts them. On
     * failure the list becomes the storage volume roots as folder entries, left unsorted. Both
     * branches hide the clear button and the add/clear toolbar.
     */
    private boolean loadDirectory(File dir) {
        List<FileEntry> items = new ArrayList<FileEntry>();
        boolean result = true;
        try {
            if(!dir.getPath().equals("/")) {
                FileEntry item = new FileEntry();
                item.name = "..";
                // entry type 0: parent directory
                item.type = 0;
                item.checked = false;
                items.add(item);
            }
            int mdxCount = 0;
            // listFiles() returns null for a folder that cannot be read. This loop then throws a
            // NullPointerException, which sends control to the catch block.
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    FileEntry item = new FileEntry();
                    item.name = file.getName();
                    // entry type 1: directory
                    item.type = 1;
                    item.checked = false;
                    items.add(item);
                } else {
                    // The match ignores case, so "Oxford.MDX" is listed. Every other kind of file
                    // is left out of the list entirely.
                    if (file.getName().toLowerCase().endsWith(".mdx")) {
                        FileEntry item = new FileEntry();
                        item.name = file.getName();
                        item.type = FileEntry.DATAFILE;
                        item.checked = false;
                        items.add(item);
                        mdxCount++;
                    }
                }
            }
            fileAdapter.setPath(currentDir.getPath());
            fileTitle.setText(fileAdapter.getPath());

            fileAdapter.clearItems();
            fileAdapter.setItems(items);
            fileAdapter.sortItems();
            fileAdapter.notifyDataSetChanged();

            // The select-all button appears only when this folder holds at least one .mdx file to
            // check.
            if(mdxCount > 0)
                enableButton.setVisibility(View.VISIBLE);
            else
                enableButton.setVisibility(View.GONE);
            // Opening a folder always leaves selection mode, so the clear button and the add/clear
            // toolbar are hidden.
            if(disableButton.getVisibility() == View.VISIBLE)
                disableButton.setVisibility(View.GONE);
            if(toolbarLayout.getVisibility() == View.VISIBLE)
                toolbarLayout.setVisibility(View.GONE);
        }
        catch (Exception e) {
            // directory not readable: offer the storage volumes instead
            result = false;
            // Volume roots are absolute paths beginning with "/". The item click handler checks
            // for that leading slash and jumps to them directly instead of appending them to
            // currentDir.
            if(storageVolumePaths != null && storageVolumePaths.length > 0) {
                for (int i = 0; i < storageVolumePaths.length; i++) {
                    FileEntry item = new FileEntry();
                    item.name = storageVolumePaths[i];
                    item.type = 1;
                    item.checked = false;
                    items.add(item);
                }
            }
            else {
                showToast(getResources().getString(R.string.msg_file_folder_error), false);
            }

            fileTitle.setText(fileAdapter.getPath());
            fileAdapter.setPath(currentDir.getPath());
            fileTitle.setText(fileAdapter.getPath());

            // There is no sortItems call here, so the volumes keep the order the system returned
            // them in.
            fileAdapter.clearItems();
            fileAdapter.setItems(items);
            fileAdapter.notifyDataSetChanged();

            // Volume entries are folders only, so there is nothing to check and the select-all
            // button is hidden.
            enableButton.setVisibility(View.GONE);
            if(disableButton.getVisibility() == View.VISIBLE)
                disableButton.setVisibility(View.GONE);
            if(toolbarLayout.getVisibility() == View.VISIBLE)
                toolbarLayout.setVisibility(View.GONE);
        }
        return result;
    }

    /**
     * Called from the up arrow, from menu item 0 and from the add button, so each of these returns
     * the current check state, which can be an empty list. The cast requires getCheckedPaths to
     * return an ArrayList; any other List type throws ClassCastException.
     */
    private void returnSelectedFiles() {
        Intent intent = new Intent(this, DictManageActivity.class);
        List<String> fileList = fileAdapter.getCheckedPaths();
        intent.putStringArrayListExtra("file", (ArrayList<String>) fileList);
        setResult(100, intent);
        finish();
    }


    /**
     * Looks up StorageManager.getVolumePaths by name at run time and invokes it. Every reflection
     * failure is swallowed and leaves storageVolumePaths null.
     */
    private void loadStorageVolumePaths() {
        StorageManager sm = (StorageManager) getSystemService(STORAGE_SERVICE);
        try {
            Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
            getVolumePathsMethod.setAccessible(true);
            storageVolumePaths = (String[]) getVolumePathsMethod.invoke(sm);
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    public void showToast(String text, boolean lengthLong) {
        Toast.makeText(getApplicationContext(), text,
                lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the resource id of the internal "status_bar_height" dimension through reflection and
     * converts it to pixels. If any step throws, the stack trace is printed and 0 is returned,
     * which leaves the toolbar unpadded.
     */
    public int getStatusBarHeight() {
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            result = getResources().getDimensionPixelSize(x);
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so it takes effect before the layout is
        // inflated.
        MainApp.getInstance().applyLanguage(this, false);

        Intent intent = getIntent();
        lightTheme = intent.getIntExtra("LightTheme", 1);
        // setTheme only affects views inflated after it, so it must come before super.onCreate and
        // setContentView.
        if(lightTheme == 0) {
            setTheme(R.style.My_Theme_NoTitleBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_file);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A path saved by onDestroy wins. Otherwise the browser opens at the SD card path followed
        // by "/".
        currentPath = sharedPreferences.getString("OpenPath", DictManager.getSdCardPath() + "/");
        currentDir = new File(currentPath);

        // This must run before the first loadDirectory, because that method's failure branch lists
        // these volumes.
        loadStorageVolumePaths();

        boolean hideStatusBar = intent.getBooleanExtra("FullScreen", false);
        if(hideStatusBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            // Applies only on KitKat: the status bar becomes translucent and the toolbar is padded
            // down. hideStatusBar is always false inside this else, so the padding is always half
            // the height; a 50 px bar gives 25 px.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                int rawPad = hideStatusBar ? 0 : getStatusBarHeight() / 2;
                toolbar.setPadding(0, rawPad, 0, 0);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // The up arrow returns the checked files instead of cancelling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedFiles();
            }
        });

        enableButton = (ImageButton) findViewById(R.id.button_enable);
        disableButton = (ImageButton) findViewById(R.id.button_disable);
        fileTitle = (TextView) findViewById(R.id.file_title);

        // If lightTheme is out of range for themeList, the toolbar keeps the color set by the
        // layout.
        if (lightTheme < MainApp.themeList.size()) {
            ColorTheme theme = MainApp.themeList.get(lightTheme);
            toolbar.setBackgroundColor(theme.primaryColor);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int color = theme.primaryColor;
                // ANDing with 0xE0FFFFFF keeps the RGB bits and masks the alpha byte with 0xE0, so
                // an opaque 0xFF alpha becomes 0xE0. That color is then blended with opaque black
                // for the status bar.
                color = color & 0xE0FFFFFF;
                int darkColor = DictManageFragment.blendColors(color, 0xFF000000);
                Window window = getWindow();
                window.setStatusBarColor(darkColor);
            }
        }

        toolbarLayout = (LinearLayout) findViewById(R.id.linearLayout_Toolbar);
        addButton = (Button) findViewById(R.id.add_button);
        clearButton = (Button) findViewById(R.id.clear_button);

        fileListView = (ListView) findViewById(R.id.of_lv);
        fileAdapter = new FileListAdapter(this);
        fileAdapter.setToolbar(toolbarLayout, enableButton, disableButton);

        enableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A return value of 0 is treated as "no files to check". In that case a toast is
                // shown and the selection views stay as they were.
                if (fileAdapter.checkAllFiles() == 0) {
                    showToast(getResources().getString(R.string.msg_file_not_found), false);
                }
                else {
                    toolbarLayout.setVisibility(View.VISIBLE);
                    disableButton.setVisibility(View.VISIBLE);
                    enableButton.setVisibility(View.GONE);
                }
            }
        });

        disableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileAdapter.uncheckAll();
                toolbarLayout.setVisibility(View.GONE);
                disableButton.setVisibility(View.GONE);
                enableButton.setVisibility(View.VISIBLE);
            }
        });


        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelectedFiles();
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileAdapter.uncheckAll();
                toolbarLayout.setVisibility(View.GONE);
                disableButton.setVisibility(View.GONE);
                enableButton.setVisibility(View.VISIBLE);
            }
        });

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The row id is cast to int and used as the adapter index for both the type lookup
                // and the entry lookup.
                int iType = fileAdapter.getItemType((int) id);
                // types 0 and 1 are the parent entry and directories
                if (iType == 0 || iType == 1) {
                    String name = fileAdapter.getEntry((int)id).name;
                    String currentPath = currentDir.getPath();
                    // The next path is built in one of three ways. ".." takes getParent(); a
                    // volume root starting with "/" is used as is; any other name is appended. For
                    // example, "/sdcard" plus "dicts" gives "/sdcard/dicts/", and new File drops
                    // the trailing slash, so getPath() later returns "/sdcard/dicts".
                    if (name.equals("..")) {
                        currentPath = currentDir.getParent();
                    } else if (name.startsWith("/")) {
                        currentPath = name + "/";
                    } else {
                        currentPath = currentPath + "/" + name + "/";
                    }
                    // currentDir is replaced first because loadDirectory takes its title and
                    // adapter path from currentDir.
                    currentDir = new File(currentPath);
                    loadDirectory(currentDir);
                } else {
                    // Tapping a dictionary file returns only that file, as a one-item "file" list
                    // with code 100. Any checked entries are ignored.
                    Bundle bundle = new Bundle();
                    ArrayList<String> picked = new ArrayList<String>();
                    // The path joins currentDir's path and the entry name with "/", just as folder
                    // navigation does.
                    picked.add(currentDir.getPath() + "/" + fileAdapter.getEntry((int)id).name);
                    bundle.putStringArrayList("file", picked);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    OpenFileActivity.this.setResult(100, intent);
                    OpenFileActivity.this.finish();
                }
            }
        };
        // The first listing fills the adapter before it is attached to the ListView.
        loadDirectory(currentDir);
        fileListView.setOnItemClickListener(itemClickListener);
        fileListView.setAdapter(fileAdapter);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 0, 1 and 2 are the case labels in onOptionsItemSelected: return the selection,
        // check all, and clear.
        menu.add(0, 0, 0, R.string.menu_file_back);
        menu.add(0, 1, 1, R.string.menu_file_select);
        menu.add(0, 2, 2, R.string.menu_file_clear);
        return true;
    }

    @Override
    protected void onDestroy() {
        // commit() writes synchronously, so the folder is stored before the activity is torn down.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("OpenPath", currentDir.getPath());
        editor.commit();
        super.onDestroy();
    }

    /**
     * Back climbs one folder per press until "/" is reached, and only at "/" does the default
     * handling run. If getParent() returns null, new File throws; the empty catch then falls
     * through to the default handling as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if ((keyCode == KeyEvent.KEYCODE_BACK)
                    && !(currentDir.getPath().equals("/"))) {
                currentDir = new File(currentDir.getParent());
                loadDirectory(currentDir);
                return true;
            }
        } catch (Exception ex) {
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item id, including ids this menu never added.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case 0: {
                returnSelectedFiles();
                break;
            }
            case 1: {
                if (fileAdapter.checkAllFiles() == 0) {
                    showToast(getResources().getString(R.string.msg_file_not_found), false);
                }
                else {
                    toolbarLayout.setVisibility(View.VISIBLE);
                    disableButton.setVisibility(View.VISIBLE);
                    enableButton.setVisibility(View.GONE);
                }
                break;
            }
            case 2: {
                fileAdapter.uncheckAll();
                toolbarLayout.setVisibility(View.GONE);
                disableButton.setVisibility(View.GONE);
                enableButton.setVisibility(View.VISIBLE);
                break;
            }
        }
        return true;
    }
}
