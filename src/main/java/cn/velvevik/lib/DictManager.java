/*
 * Keeps the list of dictionary files and sound libraries, saves it, and opens readers for them.
 * init builds everything in a fixed order. loadConfig reads directory paths and saved entries from
 * preferences. The folders are then scanned for new .mdx and .mdd files, and each entry's side
 * files (.mdd, .css, .js and thumbnails) are detected. Finally, enabled entries are opened up to
 * MdxDictionary.resultLimit. Entries are addressed by their index in the shared entries list:
 * saveConfig writes that list back under indexed keys, and removeEntry and reloadAll keep the open
 * readers in step with it. The public methods expect init to have run, since entries and
 * audioEntries are created there.
 */
package cn.velvevik.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import cn.velvevik.bluedict.R;
import cn.velvevik.main.MainApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DictManager {

	/**
	 * Thumbnail edge in pixels, computed in init from 32 density-independent pixels and used as
	 * both the required width and height when decoding icons.
	 */
	private int thumbSize;
	/**
	 * Index of the entry chosen through setOneDictPos, saved as "OneDictPos" and read back in
	 * loadConfig.
	 */
	private int oneDictPos = 0;
	/**
	 * Index set by addHelpDict to show the help dictionary, with -1 meaning none. While it is 0 or
	 * more, getCurrentIndex prefers it over oneDictPos, and setOneDictPos resets it.
	 */
	private int pendingPos = -1;

	private String dictDir;
	/**
	 * Dictionary entries. A position in this list is the index that every pos parameter, saved
	 * preference key and setBasePath call refers to.
	 */
	public List<Record> entries;
	public List<ListEntry> audioEntries;
	private String audioDir;
	private String cacheDir;
	private String appDir;
	private String mp3Dir;
	private String sdCardPath;
	private String spellDir;
	private MdxDictionary spellReader = null;
	private String fontDir;
	private String fontCss;
	private Typeface fontTypeface = null;
	/**
	 * Set once buildFontCss meets bluedict.ttf, even when the typeface could not be created, and
	 * passed to each reader in loadEntry.
	 */
	private boolean fontLoaded = false;
	/**
	 * Fallback icon for entries without a usable .png or .jpg thumbnail.
	 */
	private Drawable defaultIcon;

	public DictGroupStore configStore;

	public DictManager() {
		// Captured once; null when external storage is not mounted, which init reports as -1 if
		// nothing opened.
		sdCardPath = getSdCardPath();
	}

	/**
	 * Picks a subsampling factor so the decoded image stays no smaller than the requested box on
	 * either side, by taking the smaller of the two ratios. For a 200x100 image and a 48x48 box,
	 * the ratios 4 and 2 give 2, leaving 100x50. Images already inside the box keep 1.
	 */
	private static int calcSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			inSampleSize = Math.min(width / reqWidth, height / reqHeight);
		}
		return inSampleSize;
	}

	/**
	 * Copies source to destinationFile and returns the number of bytes written. A missing source
	 * gives 0, and so does any exception, even after part of the file was written; callers treat a
	 * result above 0 as success.
	 */
	public static long copyFile(File source, String destinationFile) {
		long size = 0;
		try {
			if (source.exists()) {
				try (InputStream in = new FileInputStream(source);
						FileOutputStream out = new FileOutputStream(destinationFile)) {
					int bytesRead;
					byte[] buffer = new byte[1444];
					while ((bytesRead = in.read(buffer)) != -1) {
						size += bytesRead;
						out.write(buffer, 0, bytesRead);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			size = 0;
		}
		return size;
	}

	/**
	 * Checks a path in one of three ways. With mkdir, a missing path is created as a directory and
	 * 1 is returned; without it, a missing path gives 0. An existing path gives 1, or with
	 * returnSize the byte count that available() reports, so an empty file then reads as 0. Any
	 * exception, including a null path, gives 0.
	 */
	public static long probeFile(String path, boolean mkdir, boolean returnSize) {
		try {
			File file = new File(path);
			if (!file.exists()) {
				if (mkdir)
					file.mkdirs();
				else
					return 0;
			} else if (returnSize) {
				FileInputStream s = new FileInputStream(file);
				long len = s.available();
				s.close();
				return len;
			}
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Decodes an image file at reduced size for use as an icon, returning null when decoding runs
	 * out of memory.
	 */
	public static Drawable loadScaledDrawable(String pathName, int thumbSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only reads the image size into outWidth and outHeight; no pixels are
		// decoded.
		options.inJustDecodeBounds = true;
		Bitmap tempBmp = BitmapFactory.decodeFile(pathName, options);
		options.inSampleSize = calcSampleSize(options, thumbSize, thumbSize);
		options.inJustDecodeBounds = false;
		// Source and target densities are set equal so the decoder applies no density scaling
		// beyond inSampleSize.
		options.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
		try {
			tempBmp = BitmapFactory.decodeFile(pathName, options);
			return new BitmapDrawable(tempBmp);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Appends an entry for a dictionary file with default settings. fileName loses its last four
	 * characters, so "Oxford.mdx" is stored as "Oxford". The colour cycles through the 16 fixed
	 * colours by list size: the 17th entry, added at size 16, gets index 0, red. When loadImage is
	 * false the icon is left for loadImages.
	 */
	private void addDictEntry(String fileName, String pathName,
			boolean loadImage) {
		Record entry = new Record();
		entry.fileName = fileName.substring(0, fileName.length() - 4);
		entry.caption = entry.fileName;
		entry.path = pathName;
		entry.color = getColorForIndex(entries.size() % 16);
		entry.scale = 1f;
		entry.onlyShowCaption = false;
		entry.disabled = false;
		entry.opened = false;
		entry.hasMdd = false;
		entry.hasCss = false;
		entry.hasJs = false;
		entry.mddVolumes = null;
		if (loadImage) {
			// A .png thumbnail is preferred over a .jpg. iconLoaded marks that an icon was loaded,
			// so loadImages skips the entry later.
			String dbThumb_hdpi = pathName.substring(0, pathName.length() - 4)
					+ ".png";
			if (probeFile(dbThumb_hdpi, false, false) > 0) {
				entry.icon = loadScaledDrawable(dbThumb_hdpi, thumbSize);
				if (entry.icon != null) {
					entry.iconLoaded = true;
				}
			} else {
				dbThumb_hdpi = pathName.substring(0, pathName.length() - 4)
						+ ".jpg";
				if (probeFile(dbThumb_hdpi, false, false) > 0) {
					entry.icon = loadScaledDrawable(dbThumb_hdpi, thumbSize);
					if (entry.icon != null) {
						entry.iconLoaded = true;
					}
				}
			}
			if (!entry.iconLoaded) {
				entry.icon = defaultIcon;
			}
		}
		entries.add(entry);
	}

	/**
	 * path is assumed to end in a 4-character extension.
	 */
	private String getMddPath(Record entry) {
		if (entry == null)
			return null;
		return entry.path.substring(0, entry.path.length() - 4) + ".mdd";
	}

	/**
	 * Same stripping as getMddPath without adding an extension; loadMddVolumes appends ".1.mdd",
	 * ".2.mdd" and so on to it.
	 */
	private String getBasePath(Record entry) {
		if (entry == null)
			return null;
		return entry.path.substring(0, entry.path.length() - 4);
	}

	/**
	 * Closes an open entry's main reader and, when present, its .mdd reader and all volume
	 * readers. An entry that is null, has no reader or is not open is left untouched. mdxReader
	 * itself stays set, and reloadAll relies on that for setBasePath.
	 */
	private void releaseEntry(Record entry) {
		if (entry == null || entry.mdxReader == null || !entry.opened)
			return;
		entry.mdxReader.closeReader();
		entry.opened = false;
		if (entry.hasMdd && entry.mddReader != null) {
			entry.mddReader.closeReader();
			entry.mddReader = null;
			if (entry.mddVolumes != null) {
				int n = entry.mddVolumes.size();
				for (int i = 1; i <= n; i++)
					entry.mddVolumes.get(i - 1).closeReader();
				entry.mddVolumes = null;
			}
		}
		entry.opened = false;
	}

	/**
	 * Creates an empty file if none exists; failures are only printed.
	 */
	private void createFile(String path) {
		File nomediaFile = new File(path);
		try {
			nomediaFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads directory settings from the default preferences and the saved entry lists from the
	 * "BlueDict" preferences. It then fills in default directories, creates them and returns the
	 * number of entries. Saved entries whose file is gone are dropped and the rest close up: if
	 * saved entry 1 of 3 is missing, saved entry 2 becomes index 1.
	 */
	private int loadConfig(Context context) {
		SharedPreferences mySharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		dictDir = mySharedPreferences.getString("Mdx_Dir", null);
		audioDir = mySharedPreferences.getString("Sound_Dir", null);
		fontDir = mySharedPreferences.getString("Font_Dir", null);
		spellDir = mySharedPreferences.getString("spell_Dir", null);
		mySharedPreferences = context.getSharedPreferences("BlueDict",
				Activity.MODE_PRIVATE);
		oneDictPos = mySharedPreferences.getInt("OneDictPos", 0);
		// Entry count from the last saveConfig; the per-entry keys are "pathName0", "pathName1"
		// and so on.
		int savedEntries = mySharedPreferences.getInt("sum", 0);
		for (int i = 0; i < savedEntries; ++i) {
			String pathName = mySharedPreferences.getString("pathName" + i,
					null);
			// probeFile returns 0 for a null or missing path, so entries without a stored path, or
			// whose file no longer exists, are skipped.
			if (probeFile(pathName, false, false) > 0) {
				Record entry = new Record();
				entry.fileName = mySharedPreferences.getString("fileName" + i,
						pathName);
				entry.caption = mySharedPreferences.getString("captionName" + i,
						entry.fileName);
				entry.path = pathName;
				// disabled is stored under the key "disable". Entries with it set are never
				// opened by loadEntries or reloadAll.
				entry.disabled = mySharedPreferences.getBoolean("disable" + i,
						false);
				entry.onlyShowCaption = mySharedPreferences.getBoolean("OnlyShowCaption"
						+ i, false);
				// A stored scale under 0.7, such as 0.5, is replaced by 1; a missing key also
				// gives 1.
				entry.scale = mySharedPreferences.getFloat("WebScale" + i, 1f);
				if (entry.scale < 0.7f) {
					entry.scale = 1;
				}
				// A saved colour is a full ARGB value and passes through getColorForIndex
				// unchanged. With no saved colour the current list size is used as the index, so
				// the first restored entry gets red.
				entry.color = getColorForIndex(mySharedPreferences.getInt(
						"color" + i, entries.size()));
				entry.opened = false;
				entry.hasMdd = false;
				entry.hasCss = false;
				entry.hasJs = false;
				entry.mddVolumes = null;
				entries.add(entry);
			}
		}
		// Audio libraries use their own keys, their own count "audio_sum" and the same existence
		// check.
		savedEntries = mySharedPreferences.getInt("audio_sum", 0);
		for (int i = 0; i < savedEntries; ++i) {
			String pathName = mySharedPreferences.getString("audioPathName"
					+ i, null);
			if (probeFile(pathName, false, false) > 0) {
				ListEntry entry = new ListEntry();
				entry.title = mySharedPreferences.getString("audioName" + i,
						pathName);
				entry.path = pathName;
				entry.disabled = mySharedPreferences.getBoolean("audioDisable"
						+ i, false);
				audioEntries.add(entry);
			}
		}
		// Each directory defaults to a folder under the external storage root and gets a trailing
		// slash, so later code can append file names directly.
		appDir = sdCardPath + "/BlueDict/";
		if (dictDir == null || dictDir.equals("")) {
			dictDir = sdCardPath + "/BlueDict/Dicts/";
		} else if (!dictDir.endsWith("/")) {
			dictDir += "/";
		}
		if (audioDir == null || audioDir.equals("")) {
			audioDir = sdCardPath + "/BlueDict/AudioLib/";
		} else if (!audioDir.endsWith("/")) {
			audioDir += "/";
		}
		// The app's external cache folder is preferred. When external storage is unavailable it is
		// null, and the internal cache folder is used instead.
		File externalCacheDir = context.getExternalCacheDir();
		cacheDir = externalCacheDir == null ? null : externalCacheDir.getPath();
		if (cacheDir == null) {
			cacheDir = context.getCacheDir().getPath();
		}
		if (!cacheDir.endsWith("/"))
			cacheDir += "/";
		if (spellDir == null || spellDir.equals("")) {
			spellDir = sdCardPath + "/BlueDict/Spell/";
		} else if (!spellDir.endsWith("/")) {
			spellDir += "/";
		}
		if (fontDir == null || fontDir.equals("")) {
			fontDir = sdCardPath + "/BlueDict/Fonts/";
		} else if (!fontDir.endsWith("/")) {
			fontDir += "/";
		}
		mp3Dir = audioDir + "MP3/";
		// Creates each working folder that does not exist yet.
		probeFile(appDir, true, false);
		probeFile(appDir + "Favorites/", true, false);
		probeFile(audioDir, true, false);
		probeFile(dictDir, true, false);
		probeFile(cacheDir, true, false);
		probeFile(spellDir, true, false);
		// An empty .nomedia file makes Android's media scanner skip the cache folder, which also
		// holds the help files that addHelpDict copies there.
		createFile(cacheDir + ".nomedia");
		probeFile(fontDir, true, false);
		// The bundled spell1.mdx is written to spellDir when the file there is missing, reports no
		// size, or reports fewer than 600000 bytes.
		if (probeFile(spellDir + "spell1.mdx", false, true) < 600000) {
			copyRawResource(context, R.raw.spell1, spellDir + "spell1.mdx");
		}
		// On first run the help dictionary is added; this needs cacheDir, which is set above.
		if (MainApp.helpFirstRun)
			addHelpDict(context);
		// Built once here; loadEntry hands this CSS to every reader it opens.
		fontCss = buildFontCss(fontDir);
		return entries.size();
	}

	/**
	 * Tells whether pathName is not yet in entries by checking, ignoring case, whether the longer
	 * path ends with the shorter. For example "/mnt/sdcard/Dicts/A.mdx" and "/sdcard/dicts/a.mdx"
	 * count as the same file. An empty list always gives true.
	 */
	private boolean isNewMdx(String pathName) {
		int n = entries.size();
		if (n == 0)
			return true;
		for (int i = 0; i < n; i++) {
			if (pathName.length() > entries.get(i).path.length()) {
				if (pathName.toLowerCase().endsWith(
						entries.get(i).path.toLowerCase()))
					return false;
			} else if (entries.get(i).path.toLowerCase().endsWith(
					pathName.toLowerCase()))
				return false;
		}
		return true;
	}

	/**
	 * Opens numbered volumes "base.1.mdd", "base.2.mdd" and so on, at most 30, stopping at the
	 * first that is missing or fails to open. Returns null when the first volume is absent. An
	 * exception ends the loop and returns the volumes opened so far.
	 */
	private List<MdxDictionary> loadMddVolumes(String basePathName) {
		List<MdxDictionary> myList = null;
		int i = 1;
		try {
			while (true) {
				if (i > 30)
					break;
				String partPathName = basePathName + "." + i + ".mdd";
				if (probeFile(partPathName, false, false) > 0) {
					MdxDictionary mydict = new MdxDictionary();
					if (mydict.open(partPathName, "", true)) {
						if (myList == null)
							myList = new ArrayList<MdxDictionary>();
						myList.add(mydict);
						++i;
					} else
						break;
				} else
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myList;
	}

	/**
	 * Returns the external storage root, or null when it is not mounted for reading and writing.
	 */
	public static String getSdCardPath() {
		boolean exist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (exist)
			return Environment.getExternalStorageDirectory().toString();
		else
			return null;
	}

	/**
	 * Returns the part after the last slash; a path without a slash is returned whole, because
	 * lastIndexOf then gives -1.
	 */
	private String getFileName(String pathName) {
		return pathName.substring(pathName.lastIndexOf('/') + 1,
				pathName.length());
	}

	/**
	 * Walks dir and all its subfolders and appends each .mdx file not yet listed. Icons are not
	 * loaded here because init runs loadImages afterwards. A missing or unreadable folder gives a
	 * null listing and is skipped.
	 */
	private void scanMdx(String dir) {
		File dataFolder = new File(dir);
		File[] lfile = dataFolder.listFiles();
		if (lfile != null) {
			File file;
			for (int i = 0; i < lfile.length; i++) {
				file = lfile[i];
				if (file.isDirectory()) {
					scanMdx(file.getAbsolutePath());
				} else {
					String tempName = file.getName();
					// The length check requires at least one character before ".mdx".
					if (tempName.length() >= 5
							&& (tempName.toLowerCase()).endsWith(".mdx")) {
						if (isNewMdx(file.getAbsolutePath())) {
							addDictEntry(file.getName(), file.getAbsolutePath(),
									false);
						}
					}
				}
			}
		}
	}

	/**
	 * Same walk as scanMdx, but for .mdd files, which become audio library entries.
	 */
	private void scanMdd(String dir) {
		File dataFolder = new File(dir);
		File[] lfile = dataFolder.listFiles();

		if (lfile != null) {
			File file;
			for (int i = 0; i < lfile.length; i++) {
				file = lfile[i];
				if (file.isDirectory()) {
					scanMdd(file.getAbsolutePath());
				} else {
					String tempName = file.getName();
					if (tempName.length() >= 5
							&& (tempName.toLowerCase()).endsWith(".mdd")) {
						if (isNewAudio(file.getAbsolutePath())) {
							addAudio(file.getName(), file.getAbsolutePath());
						}
					}
				}
			}
		}
	}

	private String buildFontCss(String fontDir) {
		StringBuilder outBuf = new StringBuilder();
		outBuf.append("");
		File dataFolder = new File(fontDir);
		File[] lfile = dataFolder.listFiles();
		if (lfile == null)
			return outBuf.toString();
		String tempName;
		for (File file : lfile) {
			tempName = file.getName().toLowerCase();
			if (tempName.length() >= 5) {
				if (tempName.equals("bluedict.ttf")) {
					try {
						fontTypeface = Typeface.createFromFile(file.getPath());
					} catch (Exception e) {
						fontTypeface = null;
					}
					fontLoaded = true;
					outBuf.append("@font-face {font-family:bluedict; src: url('file://");
					outBuf.append(fontDir);
					outBuf.append("bluedict.ttf');");
					outBuf.append("font-style: normal;font-weight:normal;}");
				} else if (tempName.endsWith("-bold.ttf")) {
					outBuf.append("@font-face {font-family:"
							+ tempName.substring(0, tempName.length() - 9)
							+ "; src: url('file://");
					outBuf.append(fontDir);
					outBuf.append(tempName);
					outBuf.append("');");
					outBuf.append("font-style: normal;font-weight:bold;}");
				} else if (tempName.endsWith("-italic.ttf")) {
					outBuf.append("@font-face {font-family:"
							+ tempName.substring(0, tempName.length() - 11)
							+ "; src: url('file://");
					outBuf.append(fontDir);
					outBuf.append(tempName);
					outBuf.append("');");
					outBuf.append("font-style:italic;font-weight:normal;}");
				} else if (tempName.endsWith("-bolditalic.ttf")) {
					outBuf.append("@font-face {font-family:"
							+ tempName.toLowerCase().substring(0,
									tempName.length() - 15)
							+ "; src: url('file://");
					outBuf.append(fontDir);
					outBuf.append(tempName);
					outBuf.append("');");
					outBuf.append("font-style:italic;font-weight:bold;}");
				} else if (tempName.toLowerCase().endsWith(".ttf")) {
					String fontFamily = file.getName().substring(0,
							file.getName().length() - 4);
					outBuf.append("@font-face {font-family:");
					outBuf.append(fontFamily);
					outBuf.append("; src: url('file://");
					outBuf.append(fontDir);
					outBuf.append(tempName);
					outBuf.append("')}");
				}
			}
		}
		return outBuf.toString();
	}

	/**
	 * Side-file paths are derived by replacing the last four characters of path, so "/d/Foo.mdx"
	 * gives "/d/Foo.css". A position past the end gives null, which probeFile turns into 0.
	 */
	private String getCssPath(int pos) {
		if (pos >= entries.size())
			return null;
		else {
			String s = entries.get(pos).path;
			return s.substring(0, s.length() - 4) + ".css";
		}
	}

	private String getPngPath(int pos) {
		if (pos >= entries.size())
			return null;
		else {
			String s = entries.get(pos).path;
			return s.substring(0, s.length() - 4) + ".png";
		}
	}

	private String getJpgPath(int pos) {
		if (pos >= entries.size())
			return null;
		else {
			String s = entries.get(pos).path;
			return s.substring(0, s.length() - 4) + ".jpg";
		}
	}

	/**
	 * Here the new extension has two letters, so "/d/Foo.mdx" gives "/d/Foo.js".
	 */
	private String getJsPath(int pos) {
		if (pos >= entries.size())
			return null;
		else {
			String s = entries.get(pos).path;
			return s.substring(0, s.length() - 4) + ".js";
		}
	}

	/**
	 * Values 0 to 15 map to fixed opaque ARGB colours, and any other value is returned unchanged.
	 * This lets colours read back from saved settings pass through as they are: saveConfig stores
	 * color, which already holds an ARGB value, and values with full alpha are negative, so they
	 * never fall in 0 to 15.
	 */
	private int getColorForIndex(int index) {
		switch (index) {
			case 0:
				return 0xffFF0000;// red
			case 1:
				return 0xff00ff00;// green
			case 2:
				return 0xff0000ff;// blue
			case 3:
				return 0xffFFFF00;// yellow
			case 4:
				return 0xffFF00FF;// magenta
			case 5:
				return 0xff00FFFF;// cyan
			case 6:
				return 0xffFF8000;// orange
			case 7:
				return 0xffFF0080;// rose
			case 8:
				return 0xff80FF00;// chartreuse
			case 9:
				return 0xff8000FF;// violet
			case 10:
				return 0xff0080FF;// azure
			case 11:
				return 0xff00ff80;// springgreen
			case 12:
				return 0xff80ffff;// paleturquoise
			case 13:
				return 0xffFF80FF;// lightmagenta
			case 14:
				return 0xffFFFF80;// lightyellow
			case 15:
				return 0xffFFFFFF;// white
		}
		return index;
	}

	/**
	 * Marks entries that have a matching .css file. The flags set here and in checkJsFlags and
	 * checkMddFlags are only ever set, never cleared.
	 */
	private void checkCssFlags() {
		int n = entries.size();
		for (int i = 0; i < n; i++) {
			String pathName = getCssPath(i);
			if (probeFile(pathName, false, false) > 0) {
				entries.get(i).hasCss = true;
			}
		}
	}

	/**
	 * Loads thumbnails for entries whose icon is not yet loaded, trying .png first and .jpg only
	 * when no .png exists. An entry left with the default icon keeps iconLoaded false, so a later
	 * call tries again.
	 */
	private void loadImages() {
		int n = entries.size();
		for (int i = 0; i < n; i++) {
			if (!entries.get(i).iconLoaded) {
				String imgPath = getPngPath(i);
				if (probeFile(imgPath, false, false) > 0) {
					entries.get(i).icon = loadScaledDrawable(imgPath,
							thumbSize);
					if (entries.get(i).icon != null) {
						entries.get(i).iconLoaded = true;
					}
				} else {
					imgPath = getJpgPath(i);
					if (probeFile(imgPath, false, false) > 0) {
						entries.get(i).icon = loadScaledDrawable(imgPath,
								thumbSize);
						if (entries.get(i).icon != null) {
							entries.get(i).iconLoaded = true;
						}
					}
				}
				if (!entries.get(i).iconLoaded) {
					entries.get(i).icon = defaultIcon;
				}
			}
		}
	}

	private void checkJsFlags() {
		int n = entries.size();
		for (int i = 0; i < n; i++) {
			String pathName = getJsPath(i);
			if (probeFile(pathName, false, false) > 0) {
				entries.get(i).hasJs = true;
			}
		}
	}

	/**
	 * Marks entries with a companion .mdd file so that loadEntry opens it.
	 */
	private void checkMddFlags() {
		int n = entries.size();
		for (int i = 0; i < n; i++) {
			String pathName = getMddPath(entries.get(i));
			if (probeFile(pathName, false, false) > 0) {
				entries.get(i).hasMdd = true;
			}
		}
	}

	/**
	 * Opens the spell dictionary that loadConfig made sure exists in spellDir.
	 */
	private void loadSpellReader() {
		spellReader = new MdxDictionary();
		String pathName = spellDir + "spell1.mdx";
		spellReader.open(pathName, "", false);
	}

	/**
	 * For audio entries, disabled is stored as "audioDisable". Enabled entries are opened and
	 * disabled ones are closed. Returns how many were newly opened.
	 */
	private int loadAudio() {
		int c = 0;
		try {
			int n = audioEntries.size();
			for (int i = 0; i < n; i++) {
				ListEntry entry = audioEntries.get(i);
				if (!entry.disabled && entry.node == null) {
					entry.node = new MdxDictionary();
					if (!entry.node.open(entry.path, "", true))
						entry.node = null;
					else
						c++;
				} else if (entry.disabled && entry.node != null) {
					entry.node.closeReader();
					entry.node = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	/**
	 * Opens enabled entries in list order until MdxDictionary.resultLimit of them have opened, and
	 * returns how many opened. With a limit of 10, c runs up from 5 and the loop stops once it
	 * reaches 15. Disabled entries are skipped and do not count, and an exception ends the loop
	 * with the count reached so far.
	 */
	private int loadEntries() {
		// the counter starts at an offset of v; the limit is relative to it
		int c = 5;
		int v = 5;
		try {
			int n = entries.size();
			for (int i = 0; i < n; i++) {
				if (c >= v + MdxDictionary.resultLimit)
					break;
				Record entry = getEntry(i);
				if (entry == null)
					return c - v;
				else if (entry.disabled == false) {
					if (loadEntry(entry))
						++c;
					// Runs for every enabled entry, including ones whose open failed, since
					// loadEntry always assigns mdxReader.
					entry.mdxReader.setBasePath(i, cacheDir);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c - v;
	}

	/**
	 * Chooses the entry to show: pendingPos if set, else oneDictPos. If that index is out of
	 * range, disabled or not open, the first open and enabled entry is used instead; -1 means no
	 * entry is open.
	 */
	public int getCurrentIndex() {
		int n = entries.size();
		int pos = -1;
		if (pendingPos >= 0)
			pos = pendingPos;
		else
			pos = oneDictPos;
		if (pos < 0 || pos >= n || getEntry(pos).disabled
				|| !getEntry(pos).opened) {
			pos = -1;
			for (int i = 0; i < n; i++) {
				Record entry = getEntry(i);
				if (entry == null) {
					return -1;
				} else if (entry.opened && entry.disabled == false) {
					pos = i;
					break;
				}
			}
		}
		return pos;
	}

	public void setOneDictPos(int pos) {
		oneDictPos = pos;
		pendingPos = -1;
	}

	/**
	 * Unknown positions are ignored, here and in setOnlyShowCaption.
	 */
	public void setScale(int pos, float weight) {
		Record entry = getEntry(pos);
		if (entry != null)
			entry.scale = weight;
	}

	public void setOnlyShowCaption(int pos, boolean enabled) {
		Record entry = getEntry(pos);
		if (entry != null)
			entry.onlyShowCaption = enabled;
	}

	/**
	 * Copies the bundled help dictionary and its .mdd into cacheDir: Chinese for the zh and ug
	 * locales, English otherwise. It then adds the dictionary and moves it to the front as
	 * pendingPos. If it was already listed, the existing entry is re-enabled and moved instead.
	 */
	public void addHelpDict(Context context) {
		String lang = context.getResources().getConfiguration().locale
				.getLanguage();
		boolean helpAdded = false;
		String helpPathName;
		if (lang.equalsIgnoreCase("zh") || lang.equalsIgnoreCase("ug")) {
			helpPathName = cacheDir + "帮助文档.mdx";
			copyRawResource(context, R.raw.help_chs_mdx, helpPathName);
			copyRawResource(context, R.raw.help_chs_mdd, cacheDir
					+ "帮助文档.mdd");
			helpAdded = addDictFile(cacheDir + "帮助文档.mdx");
		} else {
			helpPathName = cacheDir + "help.mdx";
			copyRawResource(context, R.raw.help_en_mdx, helpPathName);
			copyRawResource(context, R.raw.help_en_mdd, cacheDir + "help.mdd");
			helpAdded = addDictFile(cacheDir + "help.mdx");
		}
		// Counted after the add, so a newly appended help entry at size - 1 passes the range check
		// below.
		int n = entries.size();
		if (!helpAdded) {
			for (int i = 0; i < n; i++) {
				Record entry = entries.get(i);
				if (entry != null && helpPathName.equalsIgnoreCase(entry.path)) {
					entry.disabled = false;
					pendingPos = i;
					break;
				}
			}
		} else {
			// A newly added help entry raises a limit of 10 or 20 by one, for example from 10 to
			// 11; other limits stay as they are.
			if (MdxDictionary.resultLimit == 10
					|| MdxDictionary.resultLimit == 20)
				MdxDictionary.resultLimit++;
			pendingPos = entries.size() - 1;
		}
		// An out-of-range pendingPos, such as the initial -1, skips the move.
		if (pendingPos >= n || pendingPos < 0)
			return;
		// Moves the help entry to the front of the list, and pendingPos with it.
		Record entry = entries.get(pendingPos);
		entries.remove(pendingPos);
		entries.add(0, entry);
		pendingPos = 0;
	}

	/**
	 * Streams a raw resource into filePath in 8192-byte chunks, overwriting any existing file. I/O
	 * errors are printed and leave whatever was already written.
	 */
	void copyRawResource(Context context, int resId, String filePath) {
		try (InputStream mdxInput = context.getResources().openRawResource(resId)) {
			int byteOfRead = -1;
			byte[] buffer = new byte[8192];
			try (FileOutputStream out = new FileOutputStream(filePath)) {
				while ((byteOfRead = mdxInput.read(buffer)) > 0) {
					out.write(buffer, 0, byteOfRead);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every file under dir and its subfolders while the folders themselves remain; errors
	 * are ignored.
	 */
	public void deleteRecursive(String dir) {
		try {
			File dataFolder = new File(dir);
			File[] lfile = dataFolder.listFiles();
			if (lfile != null) {
				for (File f : lfile) {
					if (f.isDirectory()) {
						deleteRecursive(f.getPath());
					} else {
						if (f.exists()) {
							f.delete();
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Adds an enabled audio library, dropping a ".mdd" suffix of any case from the title. Its
	 * reader is opened later by loadAudio or reloadAll.
	 */
	public void addAudio(String fileName, String pathName) {
		if (fileName.toLowerCase().endsWith(".mdd"))
			fileName = fileName.substring(0, fileName.length() - 4);
		ListEntry entry = new ListEntry();
		entry.title = fileName;
		entry.path = pathName;
		entry.disabled = false;
		audioEntries.add(entry);
	}

	public void setAllOnlyCaption(boolean enabled) {
		int n = entries.size();
		for (int i = 0; i < n; i++) {
			Record entry = entries.get(i);
			entry.onlyShowCaption = enabled;
		}
	}

	/**
	 * Opens the main .mdx file. Only when that succeeds are the style sheet, script and .mdd
	 * readers attached. hasMdd is overwritten with whether the .mdd actually opened.
	 */
	public boolean loadEntry(Record entry) {
		entry.mdxReader = new MdxDictionary();
		entry.opened = entry.mdxReader.open(entry.path, entry.fileName, false);
		if (entry.opened) {
			// The reader receives the font flag and the @font-face CSS that buildFontCss produced.
			entry.mdxReader.setAltTemplate(fontLoaded);
			entry.mdxReader.setHeaderBytes(fontCss);
			if (entry.hasCss) {
				entry.mdxReader.setStyleSheet(entry.hasCss, entry.fileName);
			}
			if (entry.hasJs) {
				entry.mdxReader.setScript(entry.hasJs, entry.fileName);
			}
			if (entry.hasMdd) {
				entry.mddReader = new MdxDictionary();
				entry.hasMdd = entry.mddReader.open(getMddPath(entry), "", true);
				// Volumes are looked up even when the main .mdd failed to open.
				entry.mddVolumes = loadMddVolumes(getBasePath(entry));
			}
		}
		return entry.opened;
	}

	/**
	 * Returns the main reader only for an open, enabled entry; negative, unknown, closed or
	 * disabled positions give null.
	 */
	public MdxDictionary getDictReader(int pos) {
		if (pos < 0)
			return null;
		Record entry = getEntry(pos);
		if (entry == null || !entry.opened || entry.disabled)
			return null;
		return entry.mdxReader;
	}

	public String getAppDir() {
		return appDir;
	}

	/**
	 * isSummary selects the file name, otherwise the caption is returned; an out-of-range index
	 * gives null.
	 */
	public String getDisplayName(int index, boolean isSummary) {
		if (index < 0 || index >= entries.size()) {
			return null;
		} else {
			if (isSummary) {
				return entries.get(index).fileName;
			} else
				return entries.get(index).caption;
		}
	}

	/**
	 * Rewrites the whole "BlueDict" preferences file. clear removes every old key, including those
	 * for indexes beyond the current count, then each entry is stored under its index. commit
	 * writes synchronously before configStore.save runs.
	 */
	public void saveConfig(Context context) {
		int n = entries.size();
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"BlueDict", Activity.MODE_PRIVATE).edit();
		editor.clear();
		editor.putInt("sum", n);
		editor.putInt("OneDictPos", oneDictPos);
		for (int i = 0; i < n; ++i) {
			editor.putString("pathName" + i, entries.get(i).path);
			editor.putString("fileName" + i, entries.get(i).fileName);
			editor.putString("captionName" + i, entries.get(i).caption);
			editor.putBoolean("disable" + i, entries.get(i).disabled);
			editor.putBoolean("OnlyShowCaption" + i, entries.get(i).onlyShowCaption);
			editor.putFloat("WebScale" + i, entries.get(i).scale);
			editor.putInt("color" + i, entries.get(i).color);
		}
		n = audioEntries.size();
		editor.putInt("audio_sum", n);
		for (int i = 0; i < n; ++i) {
			editor.putString("audioPathName" + i, audioEntries.get(i).path);
			editor.putString("audioName" + i, audioEntries.get(i).title);
			editor.putBoolean("audioDisable" + i, audioEntries.get(i).disabled);
		}
		editor.commit();
		configStore.save();
	}

	/**
	 * Same suffix test as isNewMdx, but against audio library paths.
	 */
	public boolean isNewAudio(String pathName) {
		int n = audioEntries.size();
		if (n == 0)
			return true;
		for (int i = 0; i < n; i++) {
			if (pathName.length() > audioEntries.get(i).path.length()) {
				if (pathName.toLowerCase().endsWith(
						audioEntries.get(i).path.toLowerCase()))
					return false;
			} else if (audioEntries.get(i).path.toLowerCase().endsWith(
					pathName.toLowerCase()))
				return false;
		}
		return true;
	}

	public String getDictDir() {
		return dictDir;
	}

	/**
	 * Readers are closed before their files are deleted. Volume files are numbered from 1, so
	 * mddVolumes index i-1 matches file ".i.mdd", the same scheme loadMddVolumes uses.
	 */
	public void removeEntry(int pos, boolean deleteFile) {
		// basePathName is taken before removal and is used to delete the .mdd and volume files.
		Record entry = entries.get(pos);
		String basePathName = entry.path.substring(0,
				entry.path.length() - 4);
		if (entry.opened)
			entry.mdxReader.closeReader();
		if (deleteFile)
			deleteFile(entry.path);
		if (entry.hasMdd && entry.mddReader != null) {
			entry.mddReader.closeReader();
			if (deleteFile)
				deleteFile(basePathName + ".mdd");
			if (entry.mddVolumes != null) {
				int n = entry.mddVolumes.size();
				for (int i = 1; i <= n; i++) {
					entry.mddVolumes.get(i - 1).closeReader();
					if (deleteFile)
						deleteFile(basePathName + "." + i + ".mdd");
				}
			}
		}
		// Removing shifts every later entry down by one; reloadAll then calls setBasePath with the
		// new indexes.
		entries.remove(pos);
		reloadAll();
	}

	public boolean isOnlyShowCaption(int pos) {
		Record entry = getEntry(pos);
		if (entry == null)
			return false;
		else
			return entry.onlyShowCaption;
	}

	/**
	 * Copies three preference files from the app's shared_prefs folder into appDir. The app data
	 * folder is taken as the parent of getFilesDir, with a fixed fallback path. Returns true if at
	 * least one copy wrote any bytes.
	 */
	public boolean exportConfig(Context context) {
		boolean result = false;
		String rootDir = context.getFilesDir().getPath();
		int idx = rootDir.lastIndexOf('/');
		if (idx > 0) {
			rootDir = rootDir.substring(0, idx);
		} else {
			rootDir = "/data/data/bluedict";
		}
		File source = null;
		source = new File(rootDir + "/shared_prefs/Config.xml");
		result |= copyFile(source, appDir + "Config.xml") > 0;
		source = new File(rootDir + "/shared_prefs/BlueDict.xml");
		result |= copyFile(source, appDir + "BlueDict.xml") > 0;
		source = new File(rootDir
				+ "/shared_prefs/cn.velvevik.bluedict_preferences.xml");
		result |= copyFile(source, appDir
				+ "cn.velvevik.bluedict_preferences.xml") > 0;
		return result;
	}

	/**
	 * Returns false for a missing file or a failed delete.
	 */
	public boolean deleteFile(String pathName) {
		File file = new File(pathName);
		if (file.exists()) {
			return file.delete();
		} else
			return false;
	}

	/**
	 * Unknown positions read as scale 1.
	 */
	public float getScale(int pos) {
		Record entry = getEntry(pos);
		if (entry == null)
			return 1f;
		else
			return entry.scale;
	}

	public String getAudioDir() {
		return audioDir;
	}

	/**
	 * The reverse of exportConfig: copies the three files from appDir back into shared_prefs,
	 * creating that folder first. Returns true if any copy wrote bytes.
	 */
	public boolean importConfig(Context context) {
		String rootDir = context.getFilesDir().getPath();
		int idx = rootDir.lastIndexOf('/');
		if (idx > 0) {
			rootDir = rootDir.substring(0, idx);
		} else {
			rootDir = "/data/data/bluedict";
		}
		boolean result = false;
		probeFile(rootDir + "/shared_prefs/", true, false);
		File target = new File(appDir + "Config.xml");
		result |= copyFile(target, rootDir + "/shared_prefs/Config.xml") > 0;
		target = new File(appDir + "BlueDict.xml");
		result |= copyFile(target, rootDir + "/shared_prefs/BlueDict.xml") > 0;
		target = new File(appDir + "cn.velvevik.bluedict_preferences.xml");
		result |= copyFile(target, rootDir
				+ "/shared_prefs/cn.velvevik.bluedict_preferences.xml") > 0;
		return result;
	}

	/**
	 * Adds filePath unless isNewMdx finds it already listed, loading its icon at once; returns
	 * whether an entry was added.
	 */
	public boolean addDictFile(String filePath) {
		if (isNewMdx(filePath)) {
			addDictEntry(getFileName(filePath), filePath, true);
		} else
			return false;
		return true;
	}

	/**
	 * Sets up all state in dependency order. The directories come from loadConfig, so the scans
	 * must follow it. The flag checks set hasCss, hasJs and hasMdd, which loadEntry reads, so
	 * they must run before loadEntries. Returns the number of dictionaries opened, or -1 when none
	 * opened and no external storage is mounted.
	 */
	public int init(Context context) {
		// Converts 32 dp to pixels with rounding: at density 1.5 this is 48.5, truncated to 48.
		thumbSize = (int) (32 * context.getResources().getDisplayMetrics().density + 0.5f);
		int result = 0;
		try {
			audioEntries = new ArrayList<ListEntry>();
			entries = new ArrayList<Record>();
			configStore = new DictGroupStore(context);
			defaultIcon = context.getResources().getDrawable(R.drawable.book);
			configStore.load();
			loadConfig(context);
			scanMdx(dictDir);
			scanMdd(audioDir);
			checkMddFlags();
			checkCssFlags();
			checkJsFlags();
			loadImages();
			result = loadEntries();
			loadAudio();
			loadSpellReader();
			// -1 is returned only when nothing opened and no storage is mounted; otherwise the
			// result is the opened count. An exception keeps whatever value result had reached.
			if (result <= 0) {
				if (sdCardPath == null) {
					result = -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Non-null only when loadEntry managed to open the .mdd, because a failed open clears hasMdd.
	 */
	public MdxDictionary getMddReader(int pos) {
		Record entry = getEntry(pos);
		if (entry == null || !entry.hasMdd)
			return null;
		else
			return entry.mddReader;
	}

	public String getCacheDir() {
		return cacheDir;
	}

	public String getMp3Dir() {
		return mp3Dir;
	}

	/**
	 * Only for entries whose .mdd opened; still null when no numbered volume files exist.
	 */
	public List<MdxDictionary> getMddVolumes(int pos) {
		Record entry = getEntry(pos);
		if (entry == null || !entry.hasMdd)
			return null;
		else
			return entry.mddVolumes;
	}

	/**
	 * Strips the file name from path, assuming fileName is that name without its extension. For
	 * example, path "/d/x/Foo.mdx" with fileName "Foo" gives "/d/x/". The result is cached in
	 * rootDir.
	 */
	public String getDictRoot(int pos) {
		String pathName;
		if (pos >= entries.size())
			pathName = null;
		else {
			if (entries.get(pos).rootDir == null) {
				entries.get(pos).rootDir = entries.get(pos).path.substring(0,
						entries.get(pos).path.length()
								- entries.get(pos).fileName.length() - 4);
			}
			pathName = entries.get(pos).rootDir;
		}
		return pathName;
	}

	/**
	 * The cast holds because init creates entries as an ArrayList. The live list is returned, not
	 * a copy.
	 */
	public ArrayList<Record> getEntries() {
		return (ArrayList<Record>) entries;
	}

	/**
	 * Bounds check that many position lookups go through; any index out of range, negative ones
	 * included, gives null.
	 */
	public Record getEntry(int pos) {
		if (pos < 0 || pos >= entries.size())
			return null;
		else
			return entries.get(pos);
	}

	/**
	 * Brings the open readers in line with the current flags. It refreshes side-file flags and
	 * icons, opens or closes audio libraries by their disabled flag, then opens enabled entries
	 * and closes disabled ones. Open enabled entries are counted from 8, and any that push the
	 * count past 8 plus resultLimit are closed, so at most resultLimit stay open. With a limit of
	 * 10, the 11th open entry brings c to 19 and is released. Returns the entry count.
	 */
	public int reloadAll() {
		int result = 0;
		try {
			checkMddFlags();
			checkCssFlags();
			checkJsFlags();
			loadImages();
			ListEntry audioEntry;
			int n = audioEntries.size();
			for (int i = 0; i < n; i++) {
				audioEntry = audioEntries.get(i);
				if (audioEntry.disabled && audioEntry.node != null) {
					audioEntry.node.closeReader();
					audioEntry.node = null;
				} else if (!audioEntry.disabled && audioEntry.node == null) {
					audioEntry.node = new MdxDictionary();
					if (!audioEntry.node.open(audioEntry.path, "", true))
						audioEntry.node = null;
				}
			}
			int c = 8;
			n = entries.size();
			result = n;
			for (int i = 0; i < n; i++) {
				Record entry = getEntry(i);
				if (entry == null)
					return i;
				else if (entry.disabled == false && !entry.opened
						&& c <= 8 + MdxDictionary.resultLimit) {
					entry.opened = loadEntry(entry);
				} else if (entry.disabled == true && entry.opened == true) {
					releaseEntry(entry);
				}
				// setBasePath runs for every entry that has a reader, open or not, so stored
				// indexes stay current after removeEntry.
				if (entry.mdxReader != null) {
					entry.mdxReader.setBasePath(i, cacheDir);
					if (entry.disabled == false && entry.opened) {
						c++;
						if (c > 8 + MdxDictionary.resultLimit)
							releaseEntry(entry);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Positions past the end give 0.
	 */
	public int getColor(int pos) {
		return pos >= entries.size() ? 0 : entries.get(pos).color;
	}

	public int getEntryCount() {
		return entries.size();
	}

	public Drawable getIcon(int pos) {
		if (pos < 0 || pos >= entries.size())
			return null;
		else
			return entries.get(pos).icon;
	}

	public int getAudioCount() {
		return audioEntries.size();
	}

	public boolean hasMdd(int pos) {
		return (pos < entries.size() && entries.get(pos).hasMdd);
	}

	public MdxDictionary getSpellReader() {
		return spellReader;
	}

	/**
	 * Gives null past the end or for a disabled library; an enabled library whose open failed also
	 * gives null.
	 */
	public MdxDictionary getAudioReader(int pos) {
		if (pos >= getAudioCount())
			return null;
		if (audioEntries.get(pos).disabled)
			return null;
		return audioEntries.get(pos).node;
	}

	/**
	 * Readers are closed before the list is emptied.
	 */
	public void clearEntries() {
		releaseAll();
		entries.clear();
	}

	/**
	 * Closes each open entry through releaseEntry and each audio reader. audioEntries is checked
	 * for null because it is only created in init.
	 */
	public void releaseAll() {
		int n = entries.size();
		Record entry;
		for (int i = 0; i < n; i++) {
			entry = getEntry(i);
			releaseEntry(entry);
		}
		if (audioEntries != null) {
			n = audioEntries.size();
			for (int i = 0; i < n; i++) {
				if (audioEntries.get(i).node != null)
					audioEntries.get(i).node.closeReader();
			}
		}
	}

	/**
	 * Null until buildFontCss finds bluedict.ttf, or when creating the typeface from it failed.
	 */
	public Typeface getFontTypeface() {
		return fontTypeface;
	}

	public String getFontDir() {
		return fontDir;
	}

}
