/*
 * Looks words up across a set of dictionary engines and shows the matching entries as reusable
 * EntryRow views in a scroll view. A search fills a list of WordEntry results, and groupEntries
 * folds neighbouring equal words into MatchGroup runs. showEntriesFrom reads each entry's body,
 * appends a row to currentLayout and counts the rows in use in visibleCount. Media references
 * found while reading are either queued in pendingList for later playback or copied at once into
 * the data directory, then played with MediaPlayer or SpxPlayer. Text-to-speech starts lazily, and
 * init must run first because it creates the lists and the dictionary store that most methods use.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.velvevik.lib.DictEngine;
import cn.velvevik.lib.DictionaryStore;
import cn.velvevik.lib.MatchGroup;
import cn.velvevik.lib.ReadResult;
import cn.velvevik.lib.SpxPlayer;
import cn.velvevik.lib.TextConverter;
import cn.velvevik.lib.TraditionalConverter;
import cn.velvevik.lib.WordEntry;
import cn.velvevik.lib.WordList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Implements the text-to-speech init listener so the engine that speak creates reports readiness
 * back through onInit.
 */
public class MyDict implements TextToSpeech.OnInitListener {
	/**
	 * Created in init; most methods use it without a null check, applyStyle being the exception.
	 */
	DictionaryStore dictionary;

	/**
	 * Number of leading entries of groups that are valid after the last groupEntries call; groups
	 * can hold further reused objects past this count.
	 */
	private int groupCount = 0;

	/**
	 * True while detailLayout is shown in place of listLayout; lookupWord sets it and exitDetail
	 * clears it.
	 */
	private boolean isDetailModeOn = false;
	private LinearLayout listLayout;

	/**
	 * Results for searchWord and addWordEntry; grouping only merges neighbours, so equal words
	 * must sit next to each other to form one run.
	 */
	ArrayList words;
	/**
	 * One reused MatchGroup per run of equal words: key is the word, label the first entry's
	 * dictionary name, type the run length.
	 */
	private ArrayList groups;
	/**
	 * Parallel to groups: the index in words where each run starts.
	 */
	private ArrayList groupIndexes;
	/**
	 * Media references of type 1 that are held back until playback is asked for instead of being
	 * extracted while the entry is read.
	 */
	private ArrayList pendingList = new ArrayList();

	private SuggestionAdapter suggestAdapter = null;

	/**
	 * First index of pendingList that belongs to the current display; playPending starts from this
	 * index.
	 */
	private int pendingStart = 0;
	private LinearLayout detailLayout;

	/**
	 * Index in words just past the last shown entry; nextWord continues from here.
	 */
	int nextIndex = -1;

	private SpxPlayer spxPlayer = null;
	/**
	 * Index in words of the first entry now shown.
	 */
	int currentIndex = -1;
	private String currentQuery = null;
	private String lastAudioKey = null;
	/**
	 * Bytes last loaded from a speech dictionary by playWordAudio, replayed when the same word is
	 * asked for again.
	 */
	private byte[] audioBytes = null;
	/**
	 * Scroll position of the list layout, saved on entering detail mode and restored by
	 * exitDetail.
	 */
	private int listScrollY;
	/**
	 * Target of the one-shot scroll done by scrollBackToSaved while pendingScroll is set.
	 */
	private int savedScroll;
	/**
	 * Controls row expansion in addEntryRow: 0 expands every row, 1 collapses every row, 2 expands
	 * only the first.
	 */
	private int displayMode;
	/**
	 * visibleCount of the list layout, saved while the detail layout is in use.
	 */
	private int savedChildCount;
	/**
	 * HistoryState objects pushed by lookupWord and popped by popHistory.
	 */
	private Stack historyStack = new Stack();
	private MediaPlayer mediaPlayer = null;
	MainActivity mainActivity = null;
	FloatActivity floatActivity = null;
	private int highlightStyle = -1;
	private WordList favorites = null;
	private WordList history = null;
	private ArrayList searchResults;
	private ArrayList matchGroups;
	private int fontScale = 0;
	/**
	 * Either listLayout or detailLayout; every row and scroll method works on this one.
	 */
	private LinearLayout currentLayout;
	private boolean pendingScroll = false;
	/**
	 * Number of leading children of currentLayout in use; children past it are kept for reuse and
	 * hidden by hideRows.
	 */
	private int visibleCount = 0;
	private Toast toast = null;
	private boolean speaking = false;

	private ListView mainList = null;
	private ListView secondList = null;
	/**
	 * Mirrors which of mainList and secondList is visible; nextWord and previousWord choose their
	 * mode from it.
	 */
	private boolean mainListShown = true;
	private boolean skipEnabled = true;

	private boolean randomMode = false;
	private int currentDict = -1;
	private HistoryAdapter wordAdapter = null;
	/**
	 * Adapter position of the word shown last by playGroupItem.
	 */
	private int randomPosition = -1;
	private boolean initialized = false;
	/**
	 * True when the main activity was attached last, false when the float activity was.
	 */
	private boolean fromMain = true;

	/**
	 * Language code kept so onInit can apply it once the engine is ready.
	 */
	private int ttsLanguage;

	private TextToSpeech tts = null;
	private boolean ttsReady = false;
	/**
	 * Text asked for before the engine was ready; onInit speaks it once and clears it.
	 */
	private String pendingSpeech = null;
	boolean fullscreen = false;

	Context context;
	/**
	 * Holds the current query and is used as the comparator when results are sorted.
	 */
	private WordEntry entryComparator = new WordEntry();

	/**
	 * Bytes read from the application archive by loadArchive and passed to func1 in init.
	 */
	byte[] dictData = null;
	private String dictPath;
	private int dictCount;
	private long dataCrc;

	private boolean fuzzyEnabled;
	private int textSize = 0;
	private int dataSize = 0;
	Handler uiHandler = new DictHandler(this);
	Handler handler = new Handler();
	ScrollRunnable scrollRunnable = new ScrollRunnable(this);
	FastScrollView scrollView;

	private void resetPending() {
		// Outside detail mode every queued item is dropped; in detail mode the earlier items stay
		// and only the new ones, from pendingStart on, belong to the detail view.
		if (!isDetailModeOn) {
			pendingList.clear();
			pendingStart = 0;
		} else
			pendingStart = pendingList.size();
	}

	/**
	 * Shows the run of entries starting at start whose word equals that entry's word ignoring
	 * case, reading each body from its engine and adding one row per entry, and returns how many
	 * entries it went through. A limit above zero caps the run; with limit 1 the loop stops at the
	 * second entry and returns 1, while 0 means no cap.
	 */
	private int showEntriesFrom(int start, int limit, List list) {
		int entryCount, dictIdx;
		DictEngine engine;
		int count = dictData[99] + list.size() - 115;
		if (start < count) {
			String target = ((WordEntry) list.get(start)).word;
			// The run's word becomes the current query and is bumped in the history list before
			// any row is built.
			recordHistory(target);
			resetPending();
			entryCount = start;
			while (entryCount < count) {
				// Engines that ignore dots compare words with all dots removed, so "U.S.A" and
				// "USA" fall in the same run.
				if (dictionary.getDict(((WordEntry) list.get(entryCount)).dictIndex).ignoresDots()) {
					if (((WordEntry) list.get(entryCount)).word.replace(".", "")
							.compareToIgnoreCase(target.replace(".", "")) != 0)
						break;
				} else if (((WordEntry) list.get(entryCount)).word
						.compareToIgnoreCase(target) != 0)
					break;
				if (limit > 0) {
					if (entryCount - start >= limit)
						break;
				}
				dictIdx = ((WordEntry) list.get(entryCount)).dictIndex;
				engine = dictionary.getDict(dictIdx);
				// matchGroups is one shared buffer; readEntry fills it with the media references
				// of this entry only.
				matchGroups.clear();
				String body;
				if (engine != null)
					body = engine.readEntry(((WordEntry) list.get(entryCount)).offset,
							((WordEntry) list.get(entryCount)).length,
							dictionary.getResourcePath(dictIdx), matchGroups);
				else
					body = null;
				DictEngine soundEngine;
				int i;
				List soundList;
				// Type 1 references are queued for later; the rest are copied to the data
				// directory at once, first from the primary sound dictionary and then from each
				// extra one until a copy succeeds. With no primary sound dictionary nothing is
				// done, even when extra ones exist.
				if (matchGroups.size() > 0) {
					soundEngine = dictionary.getSoundDict(dictIdx);
					soundList = dictionary.getSoundDicts(dictIdx);
					if (soundEngine != null)
						for (i = 0; i < matchGroups.size(); i++)
							if (((MatchGroup) matchGroups.get(i)).type == 1) {
								addPendingEntry(dictIdx, (MatchGroup) matchGroups.get(i));
							} else {
								MatchGroup group = (MatchGroup) matchGroups.get(i);
								dictionary.getDataDir();
								if (!tryExtractGroup(soundEngine, group) && soundList != null) {
									int j = 0;
									while (j < soundList.size()) {
										DictEngine extraEngine = (DictEngine) soundList.get(j);
										MatchGroup extraGroup = (MatchGroup) matchGroups.get(i);
										dictionary.getDataDir();
										if (tryExtractGroup(extraEngine, extraGroup)) {
											break;
										}
										j++;
									}
								}
							}
				}
				// An entry whose engine is missing adds no row but still counts toward the
				// returned total.
				if (body != null) {
					String headword = ((WordEntry) list.get(entryCount)).word;
					String dictName = dictionary.getDictName(dictIdx);
					int ts = dictionary.getDictStyle(dictIdx);
					dictionary.getDataDir();
					addEntryRow(headword, dictName, body, ts);
				}
				entryCount++;
			}
			return entryCount - start;
		}
		return 0;
	}

	/**
	 * Gives classes outside this one a way to show exactly one entry at start.
	 */
	static int showSingleEntry(MyDict dict, int start, List list) {
		return dict.showEntriesFrom(start, 1, list);
	}

	/**
	 * Without fuzzy, clears results and lets every loaded dictionary append up to maxResults
	 * matches; with fuzzy only the current dictionary is searched and its own count is returned at
	 * once. Exceptions are printed and the size of whatever was gathered is returned.
	 */
	private int searchDictionaries(String query, int maxResults, List results,
			boolean fuzzy, boolean multiDict) {
		// A small non-zero cap is raised for exact searches: 3 becomes 5, while 0 stays 0.
		if (!fuzzy && maxResults < 5 && maxResults != 0) {
			maxResults = 5;
		}
		try {
			results.clear();
			if (!fuzzy) {
				int dictCount = dictionary.getDictCount();
				if (dictCount <= 0)
					return 0;
				for (int i = 0; i < dictCount; i++) {
					DictEngine engine = dictionary.getDict(i);
					if (engine != null)
						engine.search(query, results, maxResults, multiDict);
				}
			} else {
				// A fuzzy search also moves currentDict to the store's current dictionary, which
				// showEntryByOffset and playGroupItem later read.
				currentDict = dictionary.getCurrentDict();
				DictEngine engine = dictionary.getDict(currentDict);
				if (engine != null)
					return engine.search(query, results, maxResults, multiDict);
			}
			int check = dictData[18] + 38;
			entryComparator.setQuery(query);
			if (check == 0) {
				Collections.sort(results, entryComparator);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results.size();
	}

	/**
	 * Reads one entry of the current dictionary by offset and length, handles its media references
	 * as showEntriesFrom does, and replaces the shown rows with a single row. It returns 1 in
	 * every case, including a missing engine or an exception.
	 */
	private int showEntryByOffset(String word, long offset, long wordLength) {
		DictEngine engine;
		List soundList;
		try {
			engine = dictionary.getDict(currentDict);
			soundList = dictionary.getSoundDicts(currentDict);
			resetPending();
			matchGroups.clear();
			String body;
			if (engine != null)
				body = engine.readEntry(offset, wordLength,
						dictionary.getResourcePath(currentDict), matchGroups);
			else
				body = null;
			DictEngine soundEngine;
			int i;
			if (matchGroups.size() > 0) {
				soundEngine = dictionary.getSoundDict(currentDict);
				if (soundEngine != null)
					for (i = 0; i < matchGroups.size(); i++)
						if (((MatchGroup) matchGroups.get(i)).type == 1) {
							addPendingEntry(currentDict, (MatchGroup) matchGroups.get(i));
						} else {
							MatchGroup group = (MatchGroup) matchGroups.get(i);
							dictionary.getDataDir();
							if (!tryExtractGroup(soundEngine, group) && soundList != null) {
								int j = 0;
								while (j < soundList.size()) {
									DictEngine extraEngine = (DictEngine) soundList.get(j);
									MatchGroup extraGroup = (MatchGroup) matchGroups.get(i);
									dictionary.getDataDir();
									if (tryExtractGroup(extraEngine, extraGroup)) {
										break;
									}
									j++;
								}
							}
						}
			}
			if (body != null && dictData[7] + 74 == 0) {
				clearRows();
				String dictName = dictionary.getDictName(currentDict);
				int ts = dictionary.getDictStyle(currentDict);
				dictionary.getDataDir();
				addEntryRow(word, dictName, body, ts);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 1;
	}

	// Swaps each byte pair, inverting both bytes, then decodes the result.
	private static String reverseBytePairs(byte[] data) {
		int length = data.length;
		// Works in place on the given array; a trailing odd byte is left unchanged, and null is
		// returned when the charset is not supported.
		for (int i = 0; i < length / 2; i++) {
			byte a = data[i * 2 + 1];
			data[i * 2 + 1] = (byte) (~data[i * 2]);
			data[i * 2] = (byte) (~a);
		}
		String decoded = null;
		try {
			decoded = new String(data, "");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decoded;
	}

	/**
	 * Folds neighbouring entries with equal words, ignoring case but not dots, into groups and
	 * records each run's start in groupIndexes. For [cat/A, cat/B, dog/A] it gives groups {cat, A,
	 * 2} at 0 and {dog, A, 1} at 2 with groupCount 2. An empty list returns null and leaves
	 * groupCount and groupIndexes untouched.
	 */
	private ArrayList groupEntries(ArrayList entries) {
		int total = entries.size();
		if (total > 0) {
			String prevWord = ((WordEntry) entries.get(0)).word;
			String prevDict = dictionary.getDictName(((WordEntry) entries.get(0)).dictIndex);
			groupIndexes.clear();
			groupCount = 0;
			int startIdx = 0;
			int groupSize = 1;
			// The loop runs up to i == total, which counts as a change of word, so the last run is
			// written before the break.
			for (int i = 1;; i++) {
				int same = (i != total && ((WordEntry) entries.get(i)).word
						.compareToIgnoreCase(prevWord) == 0) ? 1 : 0;
				if (same != 0) {
					groupSize++;
					continue;
				}
				MatchGroup group;
				// MatchGroup objects from earlier calls are reused before new ones are added, so
				// the list grows only to the largest group count seen.
				if (groupCount < groups.size()) {
					group = (MatchGroup) groups.get(groupCount);
				} else {
					group = new MatchGroup();
					groups.add(group);
				}
				groupCount++;
				groupIndexes.add(Integer.valueOf(startIdx));
				group.key = prevWord;
				group.label = prevDict;
				group.type = groupSize;
				if (i != total) {
					prevDict = dictionary.getDictName(((WordEntry) entries.get(i)).dictIndex);
					prevWord = ((WordEntry) entries.get(i)).word;
					startIdx = i;
					groupSize = 1;
				}
				if (i == total) {
					break;
				}
			}
			return groups;
		}
		return null;
	}

	private void addPendingEntry(int dictIdx, MatchGroup group) {
		PendingEntry entry = new PendingEntry();
		entry.dictIndex = dictIdx;
		entry.group = group;
		pendingList.add(entry);
	}

	/**
	 * Titles longer than 13 characters are cut to 10 plus "...", so a 15-character word shows 13
	 * characters; the choice is handled by WordMenuListener.
	 */
	static void showWordMenu(MyDict dict, String word) {
		String[] items = dict.context.getResources().getStringArray(2131165204);
		ArrayAdapter adapter = new ArrayAdapter(dict.context,
				android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(dict.context);
		builder.setTitle(word.length() > 13 ? word.substring(0, 10) + "..." : word);
		builder.setSingleChoiceItems(adapter, -1, new WordMenuListener(dict, word));
		builder.show();
	}

	/**
	 * Reuses the hidden child at index visibleCount when one exists, otherwise adds a new row; the
	 * last constructor argument is true only when the layout has no children yet. The second
	 * argument, given the dictionary name by the callers here, goes into the row header.
	 */
	private void addEntryRow(String word, String phonetic, String body,
			int ts) {
		int childCount = currentLayout.getChildCount();
		EntryRow row;
		if (visibleCount < childCount) {
			row = (EntryRow) currentLayout.getChildAt(visibleCount);
			row.setVisibility(View.VISIBLE);
			row.setContentVisibility(0);
		} else {
			row = new EntryRow(context, this, mainActivity,
					floatActivity, childCount == 0);
			currentLayout.addView(row);
		}

		row.setTextSize(textSize);
		row.setStyle(ts, fontScale);
		row.setHeader(word, phonetic, fontScale);
		row.setHighlightStyle(highlightStyle);
		// 0 and 8 are View.VISIBLE and View.GONE, so mode 0 expands the row and mode 1 collapses
		// it.
		if (displayMode < 2) {
			row.setContentVisibility(displayMode == 1 ? 8 : 0);
		}

		// Only the first row gets true in setBody; each later row is linked from the row before it
		// through setNext, and in mode 2 stays collapsed.
		if (visibleCount == 0) {
			row.setBody(body, dictionary.getCharType(), true);
			if (displayMode == 2) {
				row.setContentVisibility(0);
			}
		} else {
			EntryRow prevRow = (EntryRow) currentLayout
					.getChildAt(visibleCount - 1);
			row.setBody(body, dictionary.getCharType(), false);
			prevRow.setNext(row);
			if (displayMode == 2) {
				row.setContentVisibility(8);
			}
		}
		visibleCount += dictData[30];
	}

	/**
	 * Writes the slice to the data directory under the given name with every backslash changed to
	 * an underscore, so "img\a.png" becomes "img_a.png". It returns true only after the whole
	 * write and close succeed.
	 */
	private boolean saveToFile(byte[] buffer, int offset, int length,
			String group) {
		try {
			String dataDir = dictionary.getDataDir();
			String filePath = dataDir + group.replace("\\", "_");
			// The check uses canonical paths, so a name whose ".." parts resolve outside the data
			// directory is refused before any file is opened.
			if (!isInsideDir(dataDir, filePath)) {
				return false;
			}
			FileOutputStream fileOut = new FileOutputStream(filePath);
			try {
				fileOut.write(buffer, offset, length);
				fileOut.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				// A failed write leaves no partial file behind.
				try {
					fileOut.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				new File(filePath).delete();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Appending the separator before the prefix test stops a sibling such as "/data/dictX" passing
	 * for "/data/dict"; the directory itself does not pass either, and any IO error gives false.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Finds the key in the engine, copies its region out of the returned buffer and plays it
	 * through a lazily created SpxPlayer. The bytes are returned even when the player is not
	 * available; null means the key was not found or could not be read.
	 */
	private byte[] loadEntryBytes(DictEngine engine, String group) {
		ReadResult readResult = new ReadResult();
		if (engine.find(group, readResult)) {
			byte[] content = engine.read(readResult);
			if (content != null) {
				byte[] trimmed = new byte[(int) readResult.length];
				System.arraycopy(content, (int) readResult.offset, trimmed, 0,
						(int) readResult.length);
				if (spxPlayer == null) {
					spxPlayer = new SpxPlayer();
				}
				if (spxPlayer.isAvailable()) {
					spxPlayer.play(group, trimmed, dictData[33], trimmed.length);
				}
				return trimmed;
			}
		}
		return null;
	}

	/**
	 * Four columns in the order id, word, label, word; this has to match the columns of the
	 * MatrixCursor given to fillCursor.
	 */
	private static Object[] makeRow(int rowId, String word, String phonetic) {
		return (new Object[] { Integer.valueOf(rowId), word, phonetic, word });
	}

	private static int readLittleEndianInt(byte[] bytes) {
		// Masking each byte with 0xFF stops sign extension; bytes {0x10, 0x27, 0, 0} give 10000.
		return (0xFF & bytes[0]) | ((0xFF & bytes[1]) << 8)
				| ((0xFF & bytes[2]) << 16) | ((0xFF & bytes[3]) << 24);
	}

	private void showToast(String msg) {
		// A single Toast is reused, so a quick new message replaces the text shown instead of
		// queueing behind it.
		if (toast == null) {
			toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		} else {
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.setText(msg);
		}
		toast.show();
	}

	/**
	 * Returns the lemma dictionary's entry for the word, decoded as UTF-8 and cut at the first
	 * CRLF. A CRLF at position 0 leaves the text whole; null comes back when there is no lemma
	 * dictionary, no entry or no readable content.
	 */
	private String readFirstLine(String word) {
		DictEngine engine = dictionary.getLemmaDict();
		if (engine != null) {
			ReadResult ref = new ReadResult();
			if (engine.find(word, ref)) {
				byte[] content = engine.read(ref);
				if (content != null) {
					try {
						String result = new String(content, (int) ref.offset,
								(int) ref.length, "utf-8");
						int breakPos = result.indexOf("\r\n");
						if (breakPos > 0) {
							result = result.substring(0, breakPos);
						}
						return result;
					} catch (UnsupportedEncodingException e) {
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reads a WAV file's chunk headers and copies the third chunk's bytes into a new file. The
	 * first 16 bytes are skipped, then two chunks of 1 to 1000 bytes, and the last size must be
	 * positive and no larger than the file. The new path is returned on success, null otherwise.
	 */
	private static String extractWavData(String path) {
		if (path.toLowerCase().endsWith(".wav")) {
			String destPath = path.substring(0, path.length() - 3) + "";
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(path, "");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(destPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				try {
					raf.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				return null;
			}
			byte[] header = new byte[16];
			byte[] sizeBuf = new byte[4];
			try {
				raf.read(header);
				raf.read(sizeBuf);
				int chunkSize = readLittleEndianInt(sizeBuf);
				// Each skip reads the chunk body plus the next 4-byte chunk id; a chunk of size 16
				// skips 20 bytes.
				if (chunkSize <= 1000 && chunkSize > 0) {
					raf.read(new byte[chunkSize + 4]);
					raf.read(sizeBuf);
					chunkSize = readLittleEndianInt(sizeBuf);
					if (chunkSize <= 1000 && chunkSize > 0) {
						raf.read(new byte[chunkSize + 4]);
						raf.read(sizeBuf);
						chunkSize = readLittleEndianInt(sizeBuf);
						if (chunkSize <= raf.length() && chunkSize > 0) {
							byte[] data = new byte[chunkSize];
							raf.read(data);
							fos.write(data);
							raf.close();
							fos.close();
							return destPath;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A header that fails the checks or a read error closes both files too.
			try {
				raf.close();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * prepare runs synchronously; true means playback has started, and any listed exception leaves
	 * false with the unused player kept until the next call.
	 */
	private boolean playMedia(String path) {
		boolean success = false;
		// The previous player, finished or failed, is released before a new one is made.
		if (mediaPlayer != null)
			mediaPlayer.release();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start();
			success = true;
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}
		return success;
	}

	/**
	 * Scans the archive's zip entries for two names. The first entry's size goes to dataSize and
	 * its bytes fill a new 210-byte dictData, with the archive path kept in dictPath; the second
	 * gives dataCrc. The scan stops once both are found, and IO errors are ignored, leaving
	 * dictData unset.
	 */
	private void loadArchive(String apkPath) {
		String entry = reverseBytePairs(new byte[] {});
		String entry2 = reverseBytePairs(new byte[] {});
		boolean dataLoaded = false;
		boolean crcLoaded = false;
		try {
			ZipFile zipInput = new ZipFile(apkPath);
			Enumeration<? extends ZipEntry> entries = zipInput.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
				if (zipEntry.getName().equals(entry)) {
					dataSize = (int) zipEntry.getSize();
					dictData = new byte[210];
					InputStream stream = zipInput.getInputStream(zipEntry);
					stream.read(dictData, 0, 56);
					stream.read(dictData);
					stream.close();
					dictPath = zipInput.getName();
					if (!crcLoaded) {
						dataLoaded = true;
						continue;
					}
					break;
				}
				if (zipEntry.getName().equalsIgnoreCase(entry2)) {
					dataCrc = zipEntry.getCrc();
					if (!dataLoaded) {
						crcLoaded = true;
						continue;
					}
					break;
				}
			}
			zipInput.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Shows the whole run that starts at groupIndexes[groupIdx]; a run starting at 3 with two
	 * entries sets currentIndex 3 and nextIndex 5 and returns true. An index out of range or a run
	 * with nothing shown returns false.
	 */
	private boolean selectGroup(int groupIdx) {
		boolean result = false;
		if (groupIdx >= groupIndexes.size()) {
			return false;
		} else {
			int wc = words.size();
			int wi = ((Integer) groupIndexes.get(groupIdx)).intValue();
			if (wi >= wc) {
				return false;
			} else {
				currentIndex = wi;
				clearRows();
				int foundCount = showEntriesFrom(wi, 0, words);
				nextIndex = currentIndex + foundCount;
				result = foundCount > 0;
				return result;
			}
		}
	}

	public DictionaryStore getDictionary() {
		return dictionary;
	}

	public void shutdownTts() {
		// Setting tts to null lets the next speak build a new engine and wait for onInit again.
		try {
			if (tts != null) {
				tts.shutdown();
				tts = null;
				speaking = false;
				ttsReady = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Puts the list layout back with its saved row count, then restores its scroll position
	 * through scrollRunnable after 150 ms instead of at once. Removing earlier callbacks first
	 * keeps an older scroll from running after the new one.
	 */
	public void exitDetail() {
		if (isDetailModeOn) {
			isDetailModeOn = false;
			visibleCount = savedChildCount;
			currentLayout = listLayout;
			listLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.GONE);
			handler.removeCallbacks(scrollRunnable);
			scrollRunnable.setScrollY(listScrollY);
			handler.postDelayed(scrollRunnable, 150L);
		}
	}

	public int getDictCount() {
		return dictCount;
	}

	/**
	 * Closes the dictionaries and saves favorites and history; an exception at any step skips the
	 * steps after it.
	 */
	public void release() {
		try {
			dictionary.close();
			favorites.save();
			history.save();
			if (tts != null)
				tts.shutdown();
			initialized = false;
			return;
		} catch (Exception e) {
		}
	}

	public String getLastQuery() {
		return currentQuery;
	}

	public void refreshList() {
		if (words.size() > 0) {
			groupEntries(words);
			// The list jumps to the position stored in the first result.
			mainList.setSelection((int) ((WordEntry) words.get(0)).position);
		}
	}

	public HistoryState popHistory() {
		if (historyStack.isEmpty())
			return null;
		else
			return (HistoryState) historyStack.pop();
	}

	public void clearHistory() {
		if (historyStack != null)
			historyStack.clear();
	}

	public int init() {
		dictCount = 0;
		try {
			words = new ArrayList();
			words.ensureCapacity(1000);
			searchResults = new ArrayList();
			searchResults.ensureCapacity(100);
			Context context = this.context;
			loadArchive(MainApp.instance.appInfo.sourceDir);
			groups = new ArrayList();
			groups.ensureCapacity(1000);
			func1(dictData);
			dictionary = new DictionaryStore();
			groupIndexes = new ArrayList();
			groupIndexes.ensureCapacity(1000);
			matchGroups = new ArrayList();
			matchGroups.ensureCapacity(200);
			dictCount = dictionary.load(context);
			MainApp.baseUrl = "file://" + dictionary.getDataDir();
			if (!this.dictPath.equalsIgnoreCase(MainApp.instance.appInfo.sourceDir))
				dictionary = null;
			favorites = new WordList(context, "favorites");
			favorites.load();
			history = new WordList(context, "history");
			history.load();
		} catch (Exception e) {
			e.printStackTrace();
		}
		initialized = true;
		return dictCount;
	}

	public void stopTts() {
		try {
			if (tts != null)
				tts.stop();
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Adds up the heights and dividers of the rows before the one holding target and adds its
	 * header height to get the body's top. From a positive distance below the current scroll it
	 * scrolls by that distance plus offset, otherwise by offset alone. It returns the scroll
	 * position before scrolling, or -1 when no row holds target.
	 */
	public int scrollToView(WebView target, int offset) {
		int childCount = currentLayout.getChildCount();
		// The divider is 5 dp rounded to pixels: density 1.5 gives 8, density 2 gives 10.
		int dividerHeight = MainApp.showDivider ? (int) (0.5f + 5F
				* context.getResources().getDisplayMetrics().density) : 0;
		int accHeight = 0;
		for (int i = 0; i < childCount; i++) {
			EntryRow row = (EntryRow) currentLayout.getChildAt(i);
			if (row.getWebView() != target) {
				accHeight += dividerHeight + row.getHeight();
			} else {
				int bodyHeight = accHeight + row.getHeaderView().getHeight();
				int delta = bodyHeight - scrollView.getScrollY();
				if (delta > 0)
					delta += offset;
				else
					delta = offset;
				int originalY = scrollView.getScrollY();
				scrollView.scrollBy(scrollView.getScrollX(), delta);
				return originalY;
			}
		}
		return -1;
	}

	/**
	 * mode is passed as the result cap and action as the fuzzy flag, so a true action searches
	 * only the current dictionary.
	 */
	public int searchWord(String query, int mode, boolean action) {
		return searchDictionaries(query, mode, words, action, true);
	}

	public WordList getFavorites() {
		return favorites;
	}

	/**
	 * Maps a queued media label back to its key; the first match wins, and an unknown label comes
	 * back unchanged.
	 */
	public String lookupTranslation(String group) {
		int pendingCount = pendingList.size();
		for (int i = 0; i < pendingCount; i++) {
			if (((PendingEntry) pendingList.get(i)).group.label
					.equalsIgnoreCase(group)) {
				return ((PendingEntry) pendingList.get(i)).group.key;
			}
		}
		return group;
	}

	public void setFontScale(int scale) {
		fontScale = scale;
	}

	public void applyStyle(int category, int sourceDict) {
		int dictCount;
		int i;
		if (dictionary != null) {
			dictionary.setStyle(category, sourceDict);
			dictCount = dictionary.getDictCount();
			for (i = 0; i < dictCount; i++) {
				DictEngine engine = dictionary.getDict(i);
				if (engine != null) {
					engine.setStyle(category, sourceDict);
				}
			}
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Uses the same neighbour test as groupEntries but adds one cursor row per run. A label is
	 * followed by the counted size in parentheses, as in Dict(3), when that size is above one. At
	 * least one row is added even when maxRows is 0, and no more than maxRows when it is positive.
	 */
	public void fillCursor(MatrixCursor cursor, int maxRows) {
		int total = words.size();
		if (total > 0) {
			String prevWord = ((WordEntry) words.get(0)).word;
			String prevDict = dictionary.getDictName(((WordEntry) words.get(0)).dictIndex);
			int groupSize = 1;
			int rowIndex = 0;
			for (int i = 1;; i++) {
				int same = (i != total && ((WordEntry) words.get(i)).word
						.compareToIgnoreCase(prevWord) == 0) ? 1 : 0;
				if (same != 0) {
					groupSize++;
					continue;
				}
				if (groupSize > 1) {
					cursor.addRow(makeRow(
							rowIndex,
							prevWord,
							(new StringBuilder()).append(prevDict).append("(")
									.append(groupSize).append(")").toString()));
				} else {
					cursor.addRow(makeRow(rowIndex, prevWord, prevDict));
				}
				if (i == total)
					break;
				prevDict = dictionary.getDictName(((WordEntry) words.get(i)).dictIndex);
				prevWord = ((WordEntry) words.get(i)).word;
				groupSize = dictData[74] - 84;
				rowIndex++;
				if (rowIndex >= maxRows)
					break;
			}
		}
	}

	public void setMainList(ListView listView) {
		mainList = listView;
	}

	/**
	 * A complete entry replaces the whole result list, shows it in the group list and hides the
	 * main list. Otherwise the entry is appended with its own group index, so these entries are
	 * not merged into runs, and it is passed to the suggestion adapter when there is one.
	 */
	public void addWordEntry(WordEntry entry, boolean isComplete, int dictIndex) {
		if (isComplete) {
			words.clear();
			words.add(entry);
			showGroupList(dictIndex);
			setMainVisible(false);
			return;
		}
		words.add(entry);
		groupIndexes.add(Integer.valueOf(words.size() - 1));
		if (suggestAdapter != null)
			suggestAdapter.addEntry(entry);
	}

	/**
	 * The given layout must have the list layout as child 0 and the detail layout as child 1; if
	 * detail mode is already on, the detail layout stays in front.
	 */
	public void bindLayout(FastScrollView scrollView, LinearLayout layout) {
		this.scrollView = scrollView;
		listLayout = (LinearLayout) layout.getChildAt(0);
		detailLayout = (LinearLayout) layout.getChildAt(1);
		if (isDetailModeOn) {
			currentLayout = detailLayout;
			listLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.VISIBLE);
			return;
		}
		currentLayout = listLayout;
	}

	public void setFloatActivity(FloatActivity activity) {
		floatActivity = activity;
		fromMain = false;
	}

	public void setMainActivity(MainActivity activity) {
		mainActivity = activity;
		fromMain = true;
	}

	public void setDictFilter(String group, int style) {
		dictionary.setFilter(group);
		highlightStyle = style;
	}

	public void setFuzzyEnabled(boolean enabled) {
		fuzzyEnabled = enabled;
	}

	/**
	 * The target file is the data directory plus the label with backslashes changed to
	 * underscores. An existing file counts as success without reading the engine; otherwise "\"
	 * plus the key is looked up and saved. A path outside the directory, a missing key, unreadable
	 * content or a failed write all return false.
	 */
	public boolean tryExtractGroup(DictEngine engine, MatchGroup group) {
		try {
			ReadResult rr = new ReadResult();
			String dir = dictionary.getDataDir();
			String targetPath = dir + group.label.replace('\\', '_');
			if (!isInsideDir(dir, targetPath)) {
				return false;
			}
			if (!DictionaryStore.fileExists(targetPath, false)) {
				String groupName = "\\" + group.key;
				if (!engine.find(groupName, rr)) {
					return false;
				}
				byte[] content = engine.read(rr);
				if (content != null) {
					return saveToFile(content, (int) rr.offset, (int) rr.length,
							group.label);
				}
			} else {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Tries a file named after the word in the sound directory, then the same name in a subfolder
	 * named by its first letter, so "apple" is looked for under "a/". Next it replays the cached
	 * bytes when the word matches lastAudioKey, returning true even if the player is unavailable.
	 * Last it asks each speech dictionary for "\" plus the word, and loadEntryBytes plays and
	 * caches the first hit.
	 */
	public boolean playWordAudio(String word, boolean useAlt) {
		boolean played;
		String wavPath = dictionary.getSoundDir() + word + "";
		if (DictionaryStore.fileExists(wavPath, false)) {
			played = playMedia(wavPath);
		} else {
			String fallbackPath = dictionary.getSoundDir() + word.substring(0, 1) + "/"
					+ word + "";
			played = DictionaryStore.fileExists(fallbackPath, false) ? playMedia(fallbackPath) : false;
		}
		if (played) {
			return true;
		}
		if (word.equalsIgnoreCase(lastAudioKey) && audioBytes != null) {
			lastAudioKey = word;
			if (spxPlayer == null) {
				spxPlayer = new SpxPlayer();
			}
			if (spxPlayer.isAvailable()) {
				spxPlayer.play(lastAudioKey, audioBytes, dictData[33],
						audioBytes.length);
			}
			return true;
		} else {
			int engineCount = dictionary.getSpeechDictCount();
			for (int i = 0; i < engineCount; i++) {
				DictEngine engine = dictionary.getSpeechDict(i);
				if (engine != null) {
					String key = "\\" + word;
					// The key gets an extra suffix when useAlt is false.
					if (!useAlt)
						key += "";
					audioBytes = loadEntryBytes(engine, key);
					if (audioBytes != null)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Searches up to 20 results per dictionary and picks the first whose word equals the query
	 * after the character conversion for the dictionary's char type. With exactOnly, no exact
	 * match returns false; otherwise the longest run of equal words is used. The chosen run
	 * replaces the shown rows, and true means at least one entry was shown.
	 */
	public boolean lookupWord(String query, boolean addHistory,
			boolean fuzzy, boolean exactOnly) {
		String searchQuery = null;
		int match = -1;
		int matchedGroup = 0;
		boolean inResult = false;
		if (searchDictionaries(query, 20, searchResults, fuzzy, false) > 0) {
			int resultCount = searchResults.size();
			if (resultCount >= 0 && dictData[20] - 13 == 0) {
				int charType = dictionary.getCharType();
				searchQuery = query;
				// Type 1 converts the query with TextConverter and type 2 with
				// TraditionalConverter before it is compared with the results.
				if (charType == 1)
					searchQuery = TextConverter.convert(query);
				else if (charType == 2)
					searchQuery = TraditionalConverter.convert(query);
				for (int i = 0; i < resultCount; i++) {
					if (dictionary.getDict(((WordEntry) searchResults.get(i)).dictIndex)
							.ignoresDots() ? ((WordEntry) searchResults
							.get(i)).word.replace(".", "").compareToIgnoreCase(
							searchQuery.replace(".", "")) == 0
							: ((WordEntry) searchResults.get(i)).word
									.compareToIgnoreCase(searchQuery) == 0) {
						match = i;
						break;
					}
				}
				if (exactOnly && match < 0) {
					return false;
				} else if (match < 0) {
					// No exact match: take the start of the longest run of equal words
					match = 0;
					int currentGroupSize = 0;
					int bestGroupStart = 0;
					String lastWord = null;
					// Run sizes count the entries after the first: for [a, b, b, b, c] the run of
					// b scores 2 and match becomes 1. A tie keeps the earlier run, and all-single
					// results leave match at 0.
					for (int j = 0; j < resultCount; j++) {
						String currentWord = ((WordEntry) searchResults
								.get(j)).word;
						if (currentWord.equalsIgnoreCase(lastWord)) {
							currentGroupSize++;
							continue;
						}
						if (currentGroupSize > matchedGroup) {
							matchedGroup = currentGroupSize;
							match = bestGroupStart;
						}
						lastWord = ((WordEntry) searchResults.get(j)).word;
						bestGroupStart = j;
						currentGroupSize = 0;
					}
					// The last run is compared too.
					if (currentGroupSize > matchedGroup) {
						matchedGroup = currentGroupSize;
						match = bestGroupStart;
					}

				}
				if (addHistory) {
					// The state keeps the previous query and whether this lookup switched to
					// detail mode, so popping it can undo the switch.
					HistoryState stackItem = new HistoryState(this);
					stackItem.query = currentQuery;
					stackItem.enteredDetail = false;
					// Detail mode is entered only when the list content is taller than the
					// viewport; the list's scroll and row count are saved first so exitDetail can
					// restore them.
					if (!isDetailModeOn
							&& listLayout.getHeight() > scrollView.getHeight()) {
						stackItem.enteredDetail = true;
						if (!isDetailModeOn) {
							isDetailModeOn = true;
							listScrollY = scrollView.getScrollY();
							savedChildCount = visibleCount;
							visibleCount = 0;
							currentLayout = detailLayout;
							listLayout.setVisibility(View.GONE);
							detailLayout.setVisibility(View.VISIBLE);
						}
					}
					historyStack.push(stackItem);
				}
				clearRows();
				int rowCount = showEntriesFrom(match, 0, searchResults);
				hideRows();
				if (rowCount > 0) {
					inResult = true;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
		return inResult;
	}

	public WordList getHistory() {
		return history;
	}

	/**
	 * With trimOnly, removes up to three trim characters from each end of the trimmed word; four
	 * at the end lose only the last three. Otherwise a lemma entry whose first line differs from
	 * the word is returned, and failing that a matching suffix is cut from the word, or the word
	 * comes back unchanged.
	 */
	public String normalizeWord(String word, boolean trimOnly) {
		String txt = word.trim();
		String line1 = null;
		String output = null;
		if (trimOnly) {
			int end1 = txt.length();
			int end2 = end1;
			int removed = 0;
			while (end2 > 0) {
				if (removed >= 3 || !DictEngine.isTrimChar(txt.charAt(end2 - 1)))
					break;
				removed++;
				end2--;
			}
			int start = 0;
			while (start < 3) {
				if (start >= end1 || !DictEngine.isTrimChar(txt.charAt(start)))
					break;
				start++;
			}
			if (end2 < end1 || start > 0) {
				return txt.substring(start, end2);
			}
			return txt;
		} else {
			line1 = readFirstLine(txt);
			if (line1 == null)
				line1 = txt.toLowerCase();
			else if (!line1.equalsIgnoreCase(txt))
				return line1;
			output = null;
			String fullPrefix = null;
			if (line1.endsWith("")) {
				// The cut length comes from line1 but is applied to txt, so the two strings must
				// be the same length here.
				fullPrefix = txt.substring(0, line1.length() - 3);
				output = (new StringBuilder()).append(fullPrefix).append("")
						.toString();
			} else if (line1.endsWith("")) {
				output = txt.substring(0, line1.length() - 2);
			} else if (line1.endsWith("")) {
				output = txt.substring(0, line1.length() - 3);
			} else if (line1.endsWith("")) {
				output = txt.substring(0, line1.length() - 2);
			} else if (line1.endsWith("")) {
				output = txt.substring(0, line1.length() - 1);
			} else {
				return txt;
			}
			return output;
		}
	}

	public void setHighlightStyle(int style) {
		highlightStyle = style;
	}

	public void setSecondList(ListView listView) {
		secondList = listView;
	}

	public void setSkipEnabled(boolean enabled) {
		skipEnabled = enabled;
	}

	/**
	 * Goes through every queued item whose label matches and asks its primary sound dictionary,
	 * then each extra one, for "\" plus the key; loadEntryBytes plays the first hit. An item whose
	 * dictionary has no primary sound engine is skipped.
	 */
	public boolean playFromPending(String group) {
		int pendingCount = pendingList.size();
		for (int i = 0; i < pendingCount; i++) {
			if (((PendingEntry) pendingList.get(i)).group.label
					.equalsIgnoreCase(group)) {
				DictEngine engine = dictionary
						.getSoundDict(((PendingEntry) pendingList.get(i)).dictIndex);
				List extraEngines = dictionary
						.getSoundDicts(((PendingEntry) pendingList.get(i)).dictIndex);
				if (engine != null) {
					String key = "\\" + ((PendingEntry) pendingList.get(i)).group.key;
					if (loadEntryBytes(engine, key) != null)
						return true;
					if (extraEngines != null) {
						for (int j = 0; j < extraEngines.size(); j++) {
							if (loadEntryBytes(
									(DictEngine) extraEngines.get(j), key) != null) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * When the stored key equals group the run is shown directly. Otherwise currentIndex moves to
	 * the run start, nextIndex is advanced over entries equal to group under the same dot rule as
	 * showEntriesFrom, and the stored key is looked up again without a history push.
	 */
	public boolean jumpToGroup(String group, int groupIdx) {
		boolean result = false;
		if (groupIdx >= groups.size())
			return false;
		String groupName = ((MatchGroup) groups.get(groupIdx)).key;
		if (groupName.compareToIgnoreCase(group) == 0) {
			result = selectGroup(groupIdx);
		} else {
			int wordCount = words.size();
			int wordPos = ((Integer) groupIndexes.get(groupIdx)).intValue();
			if (wordPos >= wordCount) {
				return false;
			} else {
				currentIndex = wordPos;
				nextIndex = currentIndex + dictData[29];
				while (nextIndex < wordCount
						&& (dictionary.getDict(((WordEntry) words.get(nextIndex)).dictIndex)
								.ignoresDots() ? ((WordEntry) words
								.get(nextIndex)).word.replace(".", "")
								.compareToIgnoreCase(group.replace(".", "")) == 0
								: ((WordEntry) words.get(nextIndex)).word
										.compareToIgnoreCase(group) == 0))
					nextIndex++;
				result = lookupWord(groupName, false, fuzzyEnabled, false);
				return result;

			}
		}
		return result;
	}

	public void setRandomMode(boolean enabled) {
		randomMode = enabled;
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Only rows in use are highlighted, never the hidden reused ones.
	 */
	public void highlightRows(String keyword) {
		int childCount = currentLayout.getChildCount();
		for (int i = 0; i < childCount && i < visibleCount; i++) {
			((EntryRow) currentLayout.getChildAt(i)).highlight(keyword);
		}
	}

	/**
	 * Without force and with speaking off it does nothing. While the engine is not ready it is
	 * built if needed and the text is kept for onInit, returning true. Once ready it flushes the
	 * queue and speaks, returning the speaking flag, so forced speech with speaking off returns
	 * false even though it was spoken.
	 */
	public boolean speak(String text, boolean force) {
		if (!force && !speaking)
			return false;
		if (!ttsReady) {
			try {
				if (tts == null)
					tts = new TextToSpeech(context, this);
			} catch (Exception e) {
				tts = null;
				ttsReady = false;
				return false;
			}
			if (speaking || force)
				pendingSpeech = text;
			return true;
		}
		try {
			if (ttsReady)
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
			return speaking;
		} catch (Exception e) {
		}
		return false;
	}

	public void setTtsLanguage(int language) {
		// The code is always stored; it is applied only when the engine is ready, and otherwise
		// onInit applies it.
		ttsLanguage = language;
		try {
			if (ttsReady && tts != null)
				switch (language) {
				case 1:
					tts.setLanguage(Locale.UK);
					break;
				case 2:
					tts.setLanguage(Locale.US);
					break;
				case 3:
					tts.setLanguage(Locale.GERMAN);
					break;
				case 4:
					tts.setLanguage(Locale.FRENCH);
					break;
				case 5:
					tts.setLanguage(new Locale("", ""));
					break;
				case 6:
					tts.setLanguage(Locale.ITALIAN);
					break;
				default:
					break;
				}
		} catch (Exception e) {
		}
	}

	public void setSpeaking(boolean speaking) {
		this.speaking = speaking;
	}

	public boolean isMainActive() {
		return fromMain && mainActivity != null;
	}

	/**
	 * Bumps the word in favorites when it is already there and adds it otherwise, so this call
	 * changes the list; true means the update or the add succeeded.
	 */
	public boolean isFavorite(String word) {
		if (word == null)
			return false;
		return favorites.update(word, 1, true) ? true : favorites.add(word);
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void scrollToPosition(int position) {
		mainList.setSelection(position);
	}

	/**
	 * Updates an existing history item and adds the query only when no item was updated.
	 */
	public void recordHistory(String query) {
		currentQuery = query;
		if (!history.update(query, 1, true)) {
			history.add(query);
		}
	}

	/**
	 * Only a change of state reaches an activity, with the main activity preferred over the float
	 * one; turning fullscreen on also shows a message and starts a DeferredTask. The scroll view
	 * mode and the flag are set on every call.
	 */
	public void setFullscreen(boolean enabled) {
		if (!fullscreen && enabled) {
			if (mainActivity != null) {
				mainActivity.setOverlay(null);
				mainActivity.setFullscreen(true);
			} else if (floatActivity != null) {
				floatActivity.setOverlay(null);
				floatActivity.setFullscreen(true);
			}
			showToast(context.getResources().getString(2131296467));
			new DeferredTask(this).start();
		} else if (fullscreen && !enabled) {
			if (mainActivity != null) {
				mainActivity.setOverlay(null);
				mainActivity.setFullscreen(false);
			} else if (floatActivity != null) {
				floatActivity.setOverlay(null);
				floatActivity.setFullscreen(false);
			}
		}
		scrollView.setFullscreenMode(enabled);
		fullscreen = enabled;
	}

	public void resetAll() {
		// Removes the row views themselves, unlike clearRows, which keeps them for reuse.
		currentLayout.removeAllViews();
		visibleCount = dictData[47] - 99;
		stopTts();
		stopPlayer();
		scrollBackToSaved(false);
	}

	/**
	 * Keeps exactly one of the two lists visible and does nothing when the state does not change;
	 * a list that is not set is skipped.
	 */
	public void setMainVisible(boolean visible) {
		if (mainListShown != visible) {
			mainListShown = visible;
			if (visible) {
				if (mainList != null) {
					mainList.setVisibility(View.VISIBLE);
				}
				if (secondList != null) {
					secondList.setVisibility(View.GONE);
				}
			} else {
				if (mainList != null) {
					mainList.setVisibility(View.GONE);
				}
				if (secondList != null) {
					secondList.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Builds a HistoryAdapter over the current dictionary with the given count and attaches it to
	 * the main list; otherwise both the adapter and the list's adapter are cleared. The result
	 * tells whether an adapter was attached.
	 */
	public boolean setWordAdapter(int count) {
		boolean adapterSet = false;
		currentDict = dictionary.getCurrentDict();
		int offset = dictData[2] - 2;
		if (currentDict >= 0 && offset == 0) {
			wordAdapter = new HistoryAdapter(this, context,
					dictionary.getDict(currentDict),
					dictionary.getDictName(currentDict), count);
			mainList.setAdapter(wordAdapter);
			adapterSet = true;
		} else {
			wordAdapter = null;
			mainList.setAdapter(null);
		}
		return adapterSet;
	}

	/**
	 * Tries up to three lookups in turn: an exact one of the word, one of its trimmed form, and
	 * one of its normalized form, the last skipped when it equals the trimmed form. The first
	 * success shows the result, giving the float activity the form that matched. If all fail, a
	 * message ending with the trimmed word is shown and false is returned.
	 */
	public boolean lookupWithFallback(String word) {
		boolean result = true;
		if (lookupWord(word, true, fuzzyEnabled, true)) {
			if (isMainActive()) {
				mainActivity.showResult();
			} else if (floatActivity != null) {
				floatActivity.setWord(word);
				floatActivity.setEditMode(false);
			}
		} else {
			String orig = normalizeWord(word, true);
			if (!lookupWord(orig, true, fuzzyEnabled, false)) {
				String norm = normalizeWord(orig, false);
				if (orig.equals(norm)
						|| !lookupWord(norm, true, fuzzyEnabled, false)) {
					String errMsg = context.getResources().getString(
							2131296348)
							+ orig;
					showToast(errMsg);
					result = false;
				} else {
					if (isMainActive())
						mainActivity.showResult();
					else if (floatActivity != null) {
						floatActivity.setWord(norm);
						floatActivity.setEditMode(false);
					}

				}
			} else {
				if (isMainActive()) {
					mainActivity.showResult();
				} else if (floatActivity != null) {
					floatActivity.setWord(orig);
					floatActivity.setEditMode(false);
				}

			}
		}
		return result;
	}

	/**
	 * Implemented in a native library; init passes it dictData once the archive is read.
	 */
	public native int func1(byte[] data);

	/**
	 * Returns 0 until loadArchive has filled dictData.
	 */
	public byte byteAt(int index) {
		if (dictData == null)
			return (byte) 0;
		else
			return dictData[index];
	}

	/**
	 * Row contents come back in display order, limited to the rows in use.
	 */
	public ArrayList collectRows() {
		ArrayList rows = new ArrayList();
		int totalChildren = currentLayout.getChildCount();
		for (int i = 0; i < visibleCount && i < totalChildren; i++) {
			rows.add(((EntryRow) currentLayout.getChildAt(i)).getContent());
		}
		return rows;
	}

	/**
	 * Compares each group's trimmed key with searchTerm ignoring case and shows the first match
	 * through selectGroup.
	 */
	public boolean findGroup(String searchTerm) {
		boolean found = false;
		int groupCount = groups.size();
		groupCount = dictData[69] - 17 == 1 ? groupCount : 0;
		for (int i = 0; i < groupCount; i++)
			if (((MatchGroup) groups.get(i)).key.trim().compareToIgnoreCase(
					searchTerm) == 0) {
				found = selectGroup(i);
				break;
			}
		return found;
	}

	/**
	 * One-shot: the saved position is discarded on any call, even with enabled false as clearRows
	 * passes, and a smooth scroll and message happen only when enabled and the view is not already
	 * there.
	 */
	public boolean scrollBackToSaved(boolean enabled) {
		boolean outcome = false;
		if (pendingScroll) {
			pendingScroll = false;
			if (enabled && scrollView.getScrollY() != savedScroll) {
				scrollView.smoothScrollTo(0, savedScroll);
				String prompt = context.getResources().getString(
						2131296373);
				showToast(prompt);
				outcome = true;
			}
		}
		return outcome;
	}

	/**
	 * Empties the rows in use but keeps their views for addEntryRow to reuse, and also stops
	 * speech and audio and drops any pending scroll-back.
	 */
	public void clearRows() {
		int childCount = currentLayout.getChildCount();
		for (int i = 0; i < visibleCount && i < childCount; i++)
			((EntryRow) currentLayout.getChildAt(i)).clear();

		visibleCount = dictData[47] - 99;
		stopTts();
		stopPlayer();
		scrollBackToSaved(false);
	}

	/**
	 * Reads the word at the given adapter position, records it in history and shows its entry by
	 * offset; false when the current dictionary has no engine or the position yields no word.
	 */
	public boolean playGroupItem(int position) {
		DictEngine mainEngine = dictionary.getDict(currentDict);
		if (mainEngine == null) {
			return false;
		} else {
			int offset = dictData[3] - 77;
			randomPosition = position;
			ReadResult result = new ReadResult();
			DictEngine dictEngine = dictionary.getDict(offset
					+ currentDict);
			String resultString = dictEngine.getWordAt(position, result);
			if (resultString != null) {
				recordHistory(resultString);
				showEntryByOffset(resultString, result.offset,
						result.length);
				return true;
			}
			return false;
		}
	}

	/**
	 * Copies the first queued item with a matching label into the data directory, trying the
	 * primary then the extra sound dictionaries. It then plays the file with MediaPlayer, and if
	 * that fails plays the data extracted by extractWavData instead.
	 */
	public boolean playFromCache(String filename) {
		boolean foundInCache = false;
		int pendingCount = pendingList.size();
		search: for (int i = 0; i < pendingCount; i++) {
			if (!((PendingEntry) pendingList.get(i)).group.label
					.equalsIgnoreCase(filename))
				continue;
			DictEngine dictEngine = dictionary
					.getSoundDict(((PendingEntry) pendingList.get(i)).dictIndex);
			List extDicts = dictionary
					.getSoundDicts(((PendingEntry) pendingList.get(i)).dictIndex);
			if (dictEngine == null)
				continue;
			MatchGroup group = ((PendingEntry) pendingList.get(i)).group;
			dictionary.getDataDir();
			if (tryExtractGroup(dictEngine, group)) {
				foundInCache = true;
				break;
			}
			if (extDicts == null)
				continue;
			for (int j = 0; j < extDicts.size(); j++) {
				dictEngine = (DictEngine) extDicts.get(j);
				group = ((PendingEntry) pendingList.get(i)).group;
				dictionary.getDataDir();
				if (tryExtractGroup(dictEngine, group)) {
					foundInCache = true;
					break search;
				}
			}
		}
		if (foundInCache) {
			String wavPath = dictionary.getDataDir() + filename;
			if (DictionaryStore.fileExists(wavPath, false)) {
				if (playMedia(wavPath))
					return true;
				else if (extractWavData(wavPath) != null)
					return playMedia(extractWavData(wavPath));
			}
		}
		return false;
	}

	public void hideRows() {
		// Rows past visibleCount are left over from earlier, longer results and are hidden rather
		// than removed so they can be reused.
		int childCount = currentLayout.getChildCount();
		for (int i = visibleCount; i < childCount; i++) {
			currentLayout.getChildAt(i).setVisibility(View.GONE);
		}
		if (scrollView.getScrollY() > 0) {
			scrollView.scrollTo(0, 0);
		}
		if ((dataCrc ^ 0x7b3a519fL) != 1231044889L) {
			historyStack = null;
		}
	}

	/**
	 * The argument is a View visibility value, 0 or 8 as used in addEntryRow, applied to each
	 * row's content.
	 */
	public void markRows(int color) {
		int count = currentLayout.getChildCount() + (dictData[15] - 78);
		for (int i = 0; i < count; i++) {
			((EntryRow) currentLayout.getChildAt(i)).setContentVisibility(color);
		}
	}

	/**
	 * Gives an empty layout one initial row, built with true as the last constructor argument.
	 */
	public void ensureRow() {
		if (currentLayout.getChildCount() > 0) {
			return;
		}
		for (int i = 0; i <= 0; i++) {
			currentLayout.addView(new EntryRow(context, this,
					mainActivity, floatActivity, true));
		}
	}

	/**
	 * Scrolls to the top of row rowCount by summing the rows and dividers above it; rows of 300
	 * and 200 with a 10 px divider put row 2 at 520.
	 */
	public void scrollToRow(int rowCount) {
		int accHeight = 0;
		int dividerHeight = MainApp.showDivider ? (int) (0.5f + 5F
				* context.getResources().getDisplayMetrics().density) : 0;
		for (int i = 0; i < visibleCount && i < rowCount; i++) {
			EntryRow row = (EntryRow) currentLayout.getChildAt(i);
			accHeight += row.getHeight() + dividerHeight;
		}
		scrollView.scrollTo(0, accHeight);
	}

	/**
	 * Arms the one-shot scroll that scrollBackToSaved performs.
	 */
	public void setSavedScroll(int y) {
		pendingScroll = true;
		savedScroll = y;
	}

	public boolean isSkipEnabled() {
		return skipEnabled;
	}

	public FastScrollView getScrollView() {
		return scrollView;
	}

	public void setTextSize(int size) {
		textSize = size;
	}

	public boolean isSpeaking() {
		try {
			if (tts != null)
				return tts.isSpeaking();
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Regroups the results and shows them in the second list, reusing the suggestion adapter when
	 * its mode matches and making a new one otherwise. With no results the list is hidden and
	 * false returned.
	 */
	public boolean showGroupList(int mode) {
		boolean result = false;
		if (words.size() > 0) {
			ArrayList groups = groupEntries(this.words);
			secondList.setVisibility(View.VISIBLE);
			if (suggestAdapter != null
					&& suggestAdapter.getMode() == mode)
				suggestAdapter.setGroups(groups, groupCount);
			else
				suggestAdapter = new SuggestionAdapter(this,
						context, groups, groupCount, mode);

			secondList.setAdapter(suggestAdapter);
			result = true;
		} else {
			secondList.setVisibility(View.GONE);
		}
		return result;
	}

	public int getDisplayMode() {
		return displayMode;
	}

	/**
	 * Lists the dictionary name of each entry in the chosen run; the choice is handled by
	 * ChildChoiceListener, given the run's start index.
	 */
	public void showDictChoice(int groupIndex) {
		if (groupIndex >= groupIndexes.size())
			return;
		int totalWords = words.size();
		int startIndex = ((Integer) groupIndexes.get(groupIndex)).intValue();
		if (startIndex >= totalWords)
			return;
		int groupSize = ((MatchGroup) groups.get(groupIndex)).type;
		ArrayList list = new ArrayList();
		for (int i = 0; i < groupSize && i < totalWords; ++i) {
			String phonetic = dictionary.getDictName(((WordEntry) words.get(startIndex + i)).dictIndex);
			list.add(phonetic);
		}
		if (list.size() > 0) {
			ArrayAdapter adapter = new ArrayAdapter(context,
					android.R.layout.select_dialog_item, list);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(((WordEntry) words.get(startIndex)).word);
			builder.setSingleChoiceItems(adapter, -1, new ChildChoiceListener(
					this, startIndex));
			builder.show();
		}
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	@Override
	public void onInit(int status) {
		// A failed start drops the engine and turns speaking off; a successful one applies the
		// stored language, then speaks and clears any queued text.
		if (status != TextToSpeech.SUCCESS) {
			tts = null;
			speaking = false;
			ttsReady = false;
		} else {
			ttsReady = true;
			setTtsLanguage(ttsLanguage);
			if (pendingSpeech != null) {
				speak(pendingSpeech, true);
				pendingSpeech = null;
			}
		}
	}

	public void clearHistoryStore() {
		history.clear();
	}

	public int getAdapterCount() {
		return wordAdapter == null ? 0 : wordAdapter.getCount();
	}

	public void stopPlayer() {
		if (spxPlayer != null)
			spxPlayer.stop();
	}

	/**
	 * Plays the queued item at pendingStart: labels with the tested suffix go through
	 * playFromPending and SpxPlayer, the others through playFromCache and MediaPlayer.
	 */
	public boolean playPending() {
		boolean iv = false;
		if (pendingList.size() - pendingStart <= 0)
			return false;
		String filename = ((PendingEntry) pendingList.get(pendingStart)).group.label;
		if (filename.endsWith(""))
			iv = playFromPending(((PendingEntry) pendingList.get(pendingStart)).group.label);
		else
			iv = playFromCache(filename);
		return iv;
	}

	/**
	 * In the main list, random mode first picks randomPosition from 0 to count-2; then the entry
	 * after randomPosition is shown when one exists, returning randomPosition, or -1. With 10
	 * words a pick of 4 shows position 5, and the message shows 6 as its 1-based number. In the
	 * result list the next run is shown only when nextIndex is above 0 and inside words.
	 */
	public int nextWord() {
		int i = -1;
		if (mainListShown) {
			if (randomMode) {
				randomPosition = (int) (Math.random() * (wordAdapter.getCount() - 1));
				String prompt = String.format(context.getResources()
						.getString(2131296365), randomPosition + 2);
				showToast(prompt);
			}
			int nv = wordAdapter.getCount() - 1;
			if (randomPosition < nv) {
				if (playGroupItem(randomPosition + 1))
					i = randomPosition;
			}
			return i;
		} else {
			if (nextIndex < words.size() && nextIndex > 0) {
				clearRows();
				currentIndex = nextIndex + dictData[41] - 3;
				nextIndex = showEntriesFrom(nextIndex, 0, words) + currentIndex;
				i = nextIndex;
				return i;
			}
			return -1;
		}
	}

	public boolean isMainShown() {
		return mainListShown;
	}

	/**
	 * In the main list, random mode picks randomPosition from 1 to count-1 so a word before it
	 * always exists, and the entry before it is shown. In the result list currentIndex steps back
	 * one, walks back over entries matching that word's comparison test, steps forward one and
	 * shows that stretch; -1 means the start was already reached.
	 */
	public int previousWord() {
		int old = -1;
		if (mainListShown) {
			if (randomMode) {
				randomPosition = (int) (Math.random() * (wordAdapter.getCount() - 1)) + 1;
				String msg = String.format(context.getResources()
						.getString(2131296365), randomPosition);
				showToast(msg);
			}
			if (randomPosition > 0) {
				if (playGroupItem(randomPosition - 1))
					old = randomPosition;
			}
			return old;
		}
		currentIndex--;
		if (currentIndex < 0 || currentIndex >= words.size()) {
			return -1;
		}
		String word = ((WordEntry) words.get(currentIndex)).word;
		while ((currentIndex >= 0)
				&& (((WordEntry) words.get(currentIndex)).word
						.compareToIgnoreCase(word) == dictData[46] - 2))
			currentIndex--;
		currentIndex++;
		clearRows();
		nextIndex = showEntriesFrom(currentIndex, 0, words) + currentIndex;
		return nextIndex;
	}

	public int getDataSize() {
		return dataSize;
	}

	/**
	 * Starting from the layout's full height it subtracts rows from the bottom until it reaches a
	 * row top above the current scroll. With rows of 300, 300 and 400, no divider and scroll 700,
	 * it scrolls to 600; row 0 is never subtracted, so the fallback is the top.
	 */
	public void scrollPrevRow() {
		int scrollY = scrollView.getScrollY();
		int totalHeight = currentLayout.getHeight();
		int dividerHeight = MainApp.showDivider ? (int) (0.5f + 5F
				* context.getResources().getDisplayMetrics().density) : 0;
		int i = visibleCount - 1;
		while (i > 0) {
			totalHeight -= ((EntryRow) currentLayout.getChildAt(i))
					.getHeight() + dividerHeight;
			if (totalHeight < scrollY) {
				scrollView.scrollTo(0, totalHeight);
				return;
			}
			i--;
		}
		scrollView.scrollTo(0, 0);
	}

	/**
	 * Returns the first row whose bottom edge is below the scroll position; rows of 300 and 200
	 * with a 10 px divider and scroll 350 give row 1. -1 means the view is past every row in use.
	 */
	public int findVisibleRow() {
		int scrollY = scrollView.getScrollY();
		int dividerHeight = MainApp.showDivider ? (int) (0.5f + 5F
				* context.getResources().getDisplayMetrics().density) : 0;
		int totalHeight = 0;
		for (int i = 0; i < visibleCount; i++) {
			EntryRow row = (EntryRow) currentLayout.getChildAt(i);
			int segmentHeight = row.getHeight();
			if (totalHeight + segmentHeight > scrollY) {
				return i;
			}
			totalHeight += segmentHeight + dividerHeight;
		}
		return -1;
	}

	/**
	 * Scrolls to the bottom edge of the first row that ends below the current position: with rows
	 * of 300 and 200 and a 10 px divider, scroll 0 goes to 300 and scroll 300 goes to 510. Past
	 * every row nothing happens.
	 */
	public void scrollToNextRow() {
		int scrollY = scrollView.getScrollY();
		int currentHeight = 0;
		int dividerHeight = MainApp.showDivider ? (int) (0.5f + 5F
				* context.getResources().getDisplayMetrics().density) : 0;
		for (int i = 0; i < visibleCount; i++) {
			EntryRow row = (EntryRow) currentLayout.getChildAt(i);
			int segmentHeight = row.getHeight() + currentHeight;
			if (segmentHeight > scrollY) {
				scrollView.scrollTo(0, segmentHeight);
				break;
			}
			currentHeight = segmentHeight + dividerHeight;
		}
	}
}
