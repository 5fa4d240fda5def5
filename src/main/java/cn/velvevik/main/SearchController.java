/*
 * Drives dictionary lookup and display: searches go through DictManager's MdxDictionary readers,
 * and each matched entry becomes a DictPanel added to a LinearLayout inside a FastScrollView.
 * startSearch runs a SearchThread that fills results, groups them into resultItems and
 * resultIndexes, and posts to handler, which shows either the top one-dictionary list or the
 * bottom grouped list. Selecting from those lists (selectIndex, playFromList, searchAndSelect,
 * nextItem, previousItem) clears the panels and calls playFromIndex, which adds rows through
 * addResultRow; cleared panels stay in the container for reuse, and usedChildren counts those in
 * use. Link navigation pushes NavState entries that fixScroll and syncScroll use to restore the
 * position, and the class also plays mp3, spx and text-to-speech audio and keeps favorites and
 * history stores. initLists must run before lookups, and setViews before anything that touches
 * panels.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.AppInfo;
import cn.velvevik.lib.ColorTheme;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.HistoryRecord;
import cn.velvevik.lib.IndexLabel;
import cn.velvevik.lib.LongRange;
import cn.velvevik.lib.MdxDictionary;
import cn.velvevik.lib.TraditionalConverter;
import cn.velvevik.lib.Record;
import cn.velvevik.lib.ResultGroup;
import cn.velvevik.lib.SearchHistoryStore;
import cn.velvevik.lib.SizeInfo;
import cn.velvevik.lib.SpxPlayer;
import cn.velvevik.lib.SimplifiedConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class SearchController implements TextToSpeech.OnInitListener
{
	/**
	 * Number of valid entries at the front of resultItems (and of groups in resultIndexes);
	 * resultItems is reused between searches, so entries past this count are stale and the list
	 * methods stop at it.
	 */
	private int sectionPos = 0;

	private boolean fuzzy;

	/**
	 * Picks the panel layout in addResultRow: 0 and 4 stack panels with the first groupSize
	 * expanded, 1 collapses every panel, 2 keeps one panel expanded at a time, 3 chains loading
	 * through findChildByIndex. Modes 0 and 6 also switch the scroll view to a software layer for
	 * long lists.
	 */
	private int viewMode;

	/**
	 * Kept even while the engine is not ready, so onInit can apply it once initialisation
	 * succeeds.
	 */
	private int ttsLanguage;

	private Context context;

	private int resultCount;

	private String filterWord;

	/**
	 * Anchor inside the linked entry that openWord sets; syncScroll asks currentView to scroll to
	 * it instead of to the panel top.
	 */
	private String scrollTarget;

	private DictManager dictManager;

	/**
	 * Shared output list of searches; SearchThread writes it on its own thread, so readers call
	 * waitSearch before using it.
	 */
	private ArrayList<ResultGroup> results;

	private LinearLayout container;

	private FastScrollView scrollView;

	/**
	 * Panel of the dictionary in currentDictId, the first one addResultRow creates for it;
	 * syncScroll and fixScroll use it when no back-navigation state is pending.
	 */
	private DictPanel currentView;

	/**
	 * One record per group: in grouped lists keyword is the word, sum the dictionary index and id
	 * the number of dictionaries in the group; in wildcard and full-text lists (addIndexItem) time
	 * holds the record index that playIndex shows.
	 */
	private ArrayList<HistoryRecord> resultItems;

	/**
	 * Start position in results of each group in resultItems, filled in step with it by
	 * buildSectionIndex.
	 */
	private ArrayList<Integer> resultIndexes;

	private MultiDictAdapter multiAdapter = null;

	/**
	 * Resource item that playPendingItem plays; each new display clears its item.
	 */
	ItemHolder pending = new ItemHolder();

	/**
	 * Last layer type given to scrollView, so setLayerType is called only when the wanted type
	 * changes.
	 */
	private int layerType = View.LAYER_TYPE_SOFTWARE;

	/**
	 * Number of leading panels loaded expanded in modes 0 and 4, and the distance back to the
	 * panel a collapsed one is chained to.
	 */
	private int groupSize = 1;

	/**
	 * Set by openWord and searchAndSelect; syncScroll moves the view only while it is true, and
	 * scrollUp, scrollDown and mode 4 rows clear it.
	 */
	private boolean autoScroll;

	private boolean pendingScroll = false;

	/**
	 * Back-navigation state being restored; while set, addResultRow and syncScroll follow its
	 * dictId, index and scrollY instead of currentDictId.
	 */
	private NavState pendingState = null;

	private SpxPlayer spxPlayer = null;

	/**
	 * Dictionary index whose panel addResultRow forces open and syncScroll scrolls to; -1 means
	 * none.
	 */
	private int currentDictId = -1;

	/**
	 * When this or fullTextList is set, resultItems come from addIndexItem and next, previous and
	 * list taps go through playIndex instead of the grouped results.
	 */
	private boolean wildcardList = false;

	private boolean fullTextList = false;

	private SearchHistoryStore favorites = null;

	private SearchHistoryStore historyStore = null;

	private boolean randomMode = false;

	private SearchThread searchThread = null;

	/**
	 * Panels at positions below this count in the container show the current result; later ones
	 * are leftovers kept for reuse, which fixScroll hides.
	 */
	private int usedChildren = 0;

	/**
	 * A single Toast is reused so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	private ListView topList = null;

	private ListView bottomList = null;

	private boolean listMode = true;

	/**
	 * Dictionary shown in the top one-dictionary list, refreshed from DictManager by
	 * collectMatches and showDictList.
	 */
	private int currentDictIndex = -1;

	/**
	 * Set when panels are added; clearRecentFlag resets it.
	 */
	public boolean recentHit;

	/**
	 * Record index shown from the current dictionary, the base that nextItem and previousItem step
	 * from.
	 */
	private int currentEntryIndex = -1;

	private boolean inited = false;

	/**
	 * Updated by whichever of setMainActivity and setFloatActivity ran last.
	 */
	private boolean mainVisible = true;

	private TextToSpeech tts = null;

	/**
	 * Text queued by speakText while the engine initialises; onInit speaks it and clears it.
	 */
	private String pendingSpeech = null;

	/**
	 * Set by onInit on success; speakText speaks directly only when it is true.
	 */
	private boolean ttsReady = false;

	private boolean ttsSpeaking = false;

	private int colorIndex = 0;

	private OneDictAdapter oneDictAdapter = null;

	public byte[] data = null;

	/**
	 * Position in results just past the last shown group; nextItem continues from it.
	 */
	private int lastPos = -1;

	private String currentWord = null;

	private String lastSpxWord = null;

	private byte[] spxData = null;

	/**
	 * Scratch list for searchAndSelect and containsWord, so their lookups leave results and the
	 * lists built on it intact.
	 */
	private ArrayList<ResultGroup> cachedResults;

	private boolean mDone = false;

	/**
	 * Position of the shown item: an index into resultItems for wildcard and full-text lists, an
	 * index into results otherwise.
	 */
	private int selectedIndex = -1;

	private MainActivity mainActivity = null;

	private FloatActivity floatActivity = null;

	public int adapterCount() {
		// A missing adapter counts as an empty list, so the random and next-record arithmetic in
		// nextItem works without a null check.
		return oneDictAdapter == null ? 0 : oneDictAdapter.getCount();
	}

	/**
	 * Consumes the pending flag whether or not it scrolls; with jump false (as from clearResults)
	 * this just discards the stored position. Returns true only when it started a smooth scroll
	 * because the view was elsewhere.
	 */
	public boolean restorePendingScrollIfNeeded(boolean jump) {
		boolean jumped = false;
		if (pendingScroll) {
			pendingScroll = false;
			if (jump && scrollView.getScrollY() != pendingScrollY) {
				scrollView.smoothScrollTo(0, pendingScrollY);
				showToast(getContext().getResources().getString(R.string.msg_web_jmp), false);
				jumped = true;
			}
		}
		return jumped;
	}

	private void clearPendingItem() {
		pending.item = null;
	}

	/**
	 * Adds one panel per entry in src from startIndex onward while entries compare equal to a
	 * probe built from the start entry, stopping early once limit entries are shown when limit is
	 * positive (limit 1 shows just the start entry, since the second pass has index - startIndex
	 * equal to 1). Callers clear the shown panels first. Returns the number of panels added, which
	 * callers add to the start to get lastPos.
	 */
	private int playFromIndex(String q, int startIndex, int limit, List<ResultGroup> src) {
		int c = src.size() + data[99] - 115;
		if (startIndex >= c) {
			return 0;
		}
		ResultGroup group = new ResultGroup();
		// The probe takes variant from the start entry and its word from q when given, so a
		// converted or typed query can drive the comparison.
		group.variant = src.get(startIndex).variant;
		group.word = q == null ? src.get(startIndex).word : q;
		// The first entry's word becomes the current word and is counted in the history store.
		setCurrentWord(src.get(startIndex).word, true);
		clearPendingItem();
		recentHit = true;
		int index;
		for (index = startIndex; index < c; ++index) {
			// The stripKeys of each candidate is copied into the probe before compare, so every
			// candidate is compared under its own matching mode.
			group.stripKeys = src.get(index).stripKeys;
			if (group.compare(src.get(index), group) != 0
					|| (limit > 0 && ((index - startIndex) >= limit))) {
				break;
			}
			int j = src.get(index).dictIndex;
			// next and previous in the list of the current dictionary go on from the shown word
			if (j == currentDictIndex)
				currentEntryIndex = (int) src.get(index).entries.get(0).position;
			addResultRow(src.get(index).word, src.get(index), dictManager
					.getEntry(j),
					null, dictManager.getColor(j), dictManager
							.getIcon(j));
		}

		// setLayerType exists from API 11. LAYER_TYPE_SOFTWARE is used in modes 0 and 6 once more
		// than 50 panels are shown, otherwise LAYER_TYPE_NONE. The call is made only when the type
		// changes.
		if (MainApp.scrollMode && Build.VERSION.SDK_INT >= 11) {
			int k = View.LAYER_TYPE_NONE;
			if ((viewMode == 0 || viewMode == 6) && usedChildren > 50)
				k = View.LAYER_TYPE_SOFTWARE;
			if (layerType != k) {
				layerType = k;
				scrollView.setLayerType(k, null);
			}
		}
		// Zero here means the start entry did not match its own probe or startIndex was out of
		// range.
		return index - startIndex;
	}

	/**
	 * Limits below the per-mode minimum are raised, except 0: in one-dictionary mode 10 becomes
	 * 30, across dictionaries 3 becomes 5, and 0 stays 0. out is cleared first; in one-dictionary
	 * mode the reader's own return value is passed back, across dictionaries the final size of
	 * out.
	 */
	private int collectMatches(String q, int limit, List<ResultGroup> out, boolean one, boolean always,
			boolean clearfirst) {
		int index = 0;
		int limit2 = one ? (limit < 30 && limit != 0 ? 30 : limit)
				: limit < 5 && limit != 0 ? 5 : limit;
		out.clear();
		if (one) {
			// Reading the current index here also keeps currentDictIndex in step with the
			// dictionary that was searched.
			currentDictIndex = dictManager.getCurrentIndex();
			MdxDictionary reader = dictManager.getDictReader(currentDictIndex);
			if (reader != null)
				return reader.lookup(q, out, limit2, always, clearfirst);
		} else {
			int cnt = dictManager.getEntryCount();
			if (cnt <= 0)
				return 0;
			for (int i = 0; i < cnt; i++) {
				MdxDictionary reader = dictManager.getDictReader(i);
				if (reader != null) {
					// Non-null readers are counted and lookup runs while that count stays below
					// MdxDictionary.resultLimit, so with a limit of 3 the first two readers are
					// searched.
					if (++index < MdxDictionary.resultLimit)
						reader.lookup(q, out, limit2, always, clearfirst);
				}
			}
		}

		return out.size();
	}

	/**
	 * Reads one record by offset and length, then extracts each resource it references
	 * (extractResources). Returns 1 whatever the outcome.
	 */
	private int showEntryRange(String q, long begin, long len, int index) {
		String body = null;
		MdxDictionary reader = dictManager.getDictReader(index);
		clearPendingItem();
		// Filled by lookupRecords with the resources the record references; with no reader it
		// stays empty and extractResources copies nothing.
		List<IndexLabel> indexes = new ArrayList<IndexLabel>();
		if (reader != null) {
			ArrayList<SizeInfo> sizes = new ArrayList<SizeInfo>();
			SizeInfo size = new SizeInfo();
			size.offset = begin;
			size.length = len;
			sizes.add(size);
			body = reader
					.lookupRecords(sizes, indexes, dictManager.hasMdd(index));
		}
		extractResources(reader, index, indexes);
		int c = data[7] + 74;
		if (body != null && c == 0) {
			clearResults();
			if (MainApp.scrollMode && Build.VERSION.SDK_INT >= 11
					&& layerType != View.LAYER_TYPE_NONE) {
				// A single record is shown, so the software layer used for long lists is dropped.
				layerType = View.LAYER_TYPE_NONE;
				scrollView.setLayerType(View.LAYER_TYPE_NONE, null);
			}
			recentHit = true;
			addResultRow(q, null, dictManager.getEntry(index),
					body, dictManager.getColor(index), dictManager
					.getIcon(index));
		}
		return 1;
	}

	/**
	 * Extracts each resource a rendered record references into the dictionary's folder. Sources
	 * are tried in order: the dictionary folder, then the mdd reader, then each extra volume,
	 * stopping at the first that writes bytes.
	 */
	void extractResources(MdxDictionary reader, int index, List<IndexLabel> indexes) {
		List<MdxDictionary> assets = dictManager.getMddVolumes(index);
		if (indexes.size() > 0) {
			MdxDictionary mdd = dictManager.getMddReader(index);
			for (int i = 0; i < indexes.size(); ++i) {
				// The flat file name (backslashes turned into '_') is tried from the dictionary
				// folder first; the mdd and volume lookups run only when that copy wrote nothing.
				if (copyEntryFile(reader, indexes.get(i).label, reader
						.getBasePath(), false) <= 0
						&& mdd != null) {
					if (saveEntryFile(mdd, indexes.get(i).label, reader
							.getBasePath(), false) <= 0
							&& assets != null) {
						for (int j = 0; j < assets.size(); ++j) {
							if (saveEntryFile(assets.get(j), indexes.get(i).label,
									reader.getBasePath(), false) > 0)
								break;
						}
					}
				}
			}
		}
	}

	/**
	 * Decodes four bytes as a little-endian 32-bit value; each byte is masked with 0xFF so a
	 * negative byte does not spread its sign, e.g. 10 00 00 00 gives 16 and 00 01 00 00 gives 256.
	 */
	private int readInt32(byte[] buf, int offset) {
		return ((((int) buf[offset]) & 0xFF))
				| ((((int) buf[offset + 1]) & 0xFF) << 8)
				| ((((int) buf[offset + 2]) & 0xFF) << 16)
				| ((((int) buf[offset + 3]) & 0xFF) << 24);
	}

	/**
	 * Reuses the panel at position usedChildren when the container already holds one, otherwise
	 * creates and appends a new panel; only the first panel ever created gets the true flag. After
	 * binding entry, font, colors and title, the view mode decides whether the panel loads
	 * expanded at once or collapsed, possibly chained to an earlier panel.
	 */
	private void addResultRow(String word, ResultGroup group, Record entry,
			String body, int color, Drawable icon) {
		int visible = View.GONE;
		int total = container.getChildCount();
		DictPanel panel = null;
		if (usedChildren < total) {
			panel = (DictPanel) container.getChildAt(usedChildren);
			panel.setVisibility(View.VISIBLE);
			panel.setPanelVisibility(View.VISIBLE, false);
		} else {
			panel = new DictPanel(getContext(), this, mainActivity,
					floatActivity, total == 0);
			container.addView(panel);
		}
		panel.bindData(entry, group);
		panel.setFontSize(fontSize);
		panel.setBackColor(MainApp.backColor);
		panel.applyColorMode(color, icon, colorIndex);
		panel.setTitle(word, entry.caption);
		switch (viewMode) {
		case 4:
			if (autoScroll)
				autoScroll = false;
			// falls through to the stacked layout of mode 0
		case 0:
			// In modes 0 and 4 the first groupSize panels and any panel of the target dictionary
			// load expanded. The rest load collapsed and are chained to the panel groupSize places
			// earlier. That panel exists because visible is View.GONE only when usedChildren >=
			// groupSize.
			visible = usedChildren < groupSize ? View.VISIBLE : View.GONE;
			// While restoring a back step, the target is the saved dictionary: childView takes its
			// first panel, but a later panel of that dictionary at the saved position index
			// replaces it, so repeated entries from one dictionary resolve to the one the user
			// left.
			if (pendingState != null) {
				if (entry.mdxReader.getDictIndex() == pendingState.dictId) {
					if (pendingState.childView == null)
						pendingState.childView = panel;
					else if (pendingState.index == usedChildren)
						pendingState.childView = panel;
					visible = View.VISIBLE;
				}
			} else {
				// Without a back step, the first panel of currentDictId becomes currentView and is
				// forced open for syncScroll.
				if (entry.mdxReader.getDictIndex() == currentDictId) {
					if (currentView == null)
						currentView = panel;
					visible = View.VISIBLE;
				}
			}
			if (visible == View.VISIBLE) {
				panel.loadContent(body, MainApp.langTrans, true);
				panel.setPanelVisibility(visible, true);
			} else {
				panel.setPanelVisibility(View.VISIBLE, false);
				panel.loadContent(body, MainApp.langTrans, false);
				DictPanel prev = (DictPanel) container
						.getChildAt(usedChildren - groupSize);
				prev.loadAfterThis(panel);
			}
			break;

		case 1:
			// Mode 1 shows every panel collapsed and defers loading its content.
			panel.setPanelVisibility(View.GONE, true);
			panel.loadContent(body, MainApp.langTrans, false);
			break;

		case 2:
			// Mode 2 keeps one panel open: the first panel opens by default, and when a later
			// panel belongs to the target dictionary the first one is collapsed in its favour.
			if (usedChildren == 0) {
				panel.loadContent(body, MainApp.langTrans, true);
				panel.setPanelVisibility(View.VISIBLE, false);
				if (pendingState != null) {
					if (entry.mdxReader.getDictIndex() == pendingState.dictId) {
						if (pendingState.childView == null)
							pendingState.childView = panel;
						else if (pendingState.index == usedChildren)
							pendingState.childView = panel;
					}
				} else {
					if (entry.mdxReader.getDictIndex() == currentDictId)
						if (currentView == null)
							currentView = panel;
				}
			} else {
				visible = View.GONE;
				if (pendingState != null) {
					if (entry.mdxReader.getDictIndex() == pendingState.dictId) {
						visible = View.VISIBLE;
						if (pendingState.childView == null)
							pendingState.childView = panel;
						else if (pendingState.index == usedChildren)
							pendingState.childView = panel;
						DictPanel prev = (DictPanel) container.getChildAt(0);
						prev.setPanelVisibility(View.GONE, true);
					}
				} else {
					if (entry.mdxReader.getDictIndex() == currentDictId) {
						visible = View.VISIBLE;
						if (currentView == null) {
							currentView = panel;
							DictPanel prev = (DictPanel) container.getChildAt(0);
							prev.setPanelVisibility(View.GONE, true);
						}
					}
				}
				if (visible == View.VISIBLE) {
					panel.loadContent(body, MainApp.langTrans, true);
					panel.setPanelVisibility(visible, false);
				} else {
					panel.loadContent(body, MainApp.langTrans, false);
					panel.setPanelVisibility(visible, true);
				}
			}
			break;

		case 3:
			// Caption-only dictionaries load collapsed and take no part in the chain.
			if (getDictManager().isOnlyShowCaption(entry.mdxReader.getDictIndex())) {
				panel.setPanelVisibility(View.GONE, true);
				panel.loadContent(body, MainApp.langTrans, false);
			} else {
				if (pendingState != null) {
					if (entry.mdxReader.getDictIndex() == pendingState.dictId) {
						if (pendingState.childView == null)
							pendingState.childView = panel;
						else if (pendingState.index == usedChildren)
							pendingState.childView = panel;
					}
				} else {
					if (entry.mdxReader.getDictIndex() == currentDictId)
						if (currentView == null)
							currentView = panel;
				}
				panel.setPanelVisibility(View.VISIBLE, false);
				// The new panel loads after the groupSize-th earlier content panel; when fewer
				// content panels exist it loads at once.
				DictPanel prev = findChildByIndex(groupSize);
				if (prev == null)
					panel.loadContent(body, MainApp.langTrans, true);
				else {
					panel.loadContent(body, MainApp.langTrans, false);
					prev.loadAfterThis(panel);
				}
			}
			break;

		default:
			break;
		}
		usedChildren += data[30];
	}

	/**
	 * Returns true only after both write and close succeed; when the path cannot be opened it
	 * returns false and no file is created.
	 */
	private boolean writeBytesToFile(byte[] res, int offset, int len,
			String path) {
		boolean success = false;
		try {
			FileOutputStream output = new FileOutputStream(path);
			try {
				output.write(res, offset, len);
				output.close();
				success = true;
			} catch (IOException e) {
				// A failed write leaves no partial file behind.
				try {
					output.close();
				} catch (IOException e1) {
				}
				new File(path).delete();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return success;

	}

	/**
	 * Builds a MatrixCursor row of four columns: group index, word, dictionary label, then the
	 * word again.
	 */
	private Object[] makeCursorRow(int index, String word, String label) {
		return new Object[] { index, word, label, word };
	}

	/**
	 * Extra plays left for the current media file; -1 means no repeat is pending.
	 */
	private int mediaRemaining = -1;

	private PlayTick playTick = new PlayTick();

	private MediaPlayer mediaPlayer = null;

	/**
	 * Releases any earlier player, prepares the file synchronously and starts it. Each completion
	 * posts playTick 500 ms later, which restarts playback while mediaRemaining is positive: with
	 * remaining 2 the file plays three times and the third tick sets -1. Any setup exception
	 * releases the player and returns false.
	 */
	private boolean startPlayback(String path, int remaining) {
		boolean success = false;
		mediaRemaining = remaining;
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							uiHandler.postDelayed(playTick, 500);
						}
					});
			mediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							// Returning false lets MediaPlayer go on to call the completion
							// listener, whose tick then finds no player and sets mediaRemaining to
							// -1.
							mediaPlayer.release();
							mediaPlayer = null;
							mediaRemaining = -1;
							return false;
						}
					});
			mediaPlayer.start();
			success = true;
		} catch (IllegalArgumentException e) {
			mediaPlayer.release();
			mediaPlayer = null;
			mediaRemaining = -1;
		} catch (IllegalStateException e) {
			mediaPlayer.release();
			mediaPlayer = null;
			mediaRemaining = -1;
		} catch (IOException e) {
			mediaPlayer.release();
			mediaPlayer = null;
			mediaRemaining = -1;
		}
		return success;
	}

	/**
	 * Walks the shown panels from the last one backwards, skipping caption-only dictionaries, and
	 * returns the index-th one counting from 1, or null when there are fewer. With A (content), B
	 * (caption) and C (content), index 2 counts C as 1, skips B and returns A.
	 */
	private DictPanel findChildByIndex(int index) {
		int i;
		int cnt = 0;
		DictPanel ret = null;
		for (i = usedChildren - 1; i >= 0; --i) {
			DictPanel child = (DictPanel) container.getChildAt(i);
			if (getDictManager().isOnlyShowCaption(child.getDict()
					.getDictIndex()))
				continue;
			if (++cnt == index) {
				ret = child;
				break;
			}
		}
		return ret;
	}

	/**
	 * Sums the heights of the panels before target plus the border margin after each; the margin
	 * is 5 dp rounded to pixels (density 2 gives 10, density 1.5 gives 8) and applies only when
	 * borders show without colorful titles. A panel not in the container gives 0, the same as the
	 * first panel.
	 */
	private int topOffsetOf(DictPanel target) {
		int total = 0;
		int margin = 0;
		boolean found = false;
		if (!MainApp.colorfulTitle && MainApp.showBorder) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			margin = (int) (5 * dm.density + 0.5f);
		}
		int cnt = container.getChildCount();
		for (int i = 0; i < cnt; ++i) {
			DictPanel child = (DictPanel) container.getChildAt(i);
			if (child == target) {
				found = true;
				break;
			}
			total += child.getHeight() + margin;
		}
		return found ? total : 0;
	}

	/**
	 * Looks the word up in the spell dictionary and returns its record as UTF-8 text cut at the
	 * first CR, or at the first LF when there is no CR; a break at position 0 keeps the whole
	 * text. Returns null when there is no reader, no entry, no bytes or any exception.
	 */
	private String readFirstLine(String word) {
		try {
			MdxDictionary reader = dictManager.getSpellReader();
			if (reader == null)
				return null;
			LongRange range = new LongRange();
			if (!reader.findEntry(word, range, false))
				return null;
			byte[] raw = reader.readEntryBytes(range);
			if (raw == null)
				return null;
			String text = new String(raw, (int) range.offset, (int) range.length,
					"utf-8");
			int pos = text.indexOf("\r");
			if (pos < 0)
				pos = text.indexOf("\n");
			if (pos > 0)
				text = text.substring(0, pos);
			return text;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * In mode 2 the tallest panel is taken as the open one: it is collapsed, the panel before it
	 * is opened, and the view scrolls to that index times the smallest height plus margin,
	 * assuming the panels above are collapsed to that height (index 2, height 40, margin 10 gives
	 * 100). Other modes scroll to the top of the panel holding the current top, or the one above
	 * when already at a top.
	 */
	public void scrollUp()
	{
		if (usedChildren < 1)
			return;
		autoScroll = false;
		if (viewMode == 2)
		{
			int pos = 0;
			int h = 1000;
			DictPanel child;
			DisplayMetrics dm;
			int margin = 0;
			int idx = 0;
			if (!MainApp.colorfulTitle && MainApp.showBorder)
			{
				dm = context.getResources().getDisplayMetrics();
				margin = (int) (5 * dm.density + 0.5f);
			}
			for (int i = 0; i < usedChildren; ++i)
			{
				child = (DictPanel) container.getChildAt(i);
				if (child == null)
				{
					break;
				}
				if (child.getHeight() > pos)
				{
					pos = child.getHeight();
					idx = i;
				}
				if (child.getHeight() < h)
					h = child.getHeight();
			}
			child = (DictPanel) container.getChildAt(idx);
			child.setPanelVisibility(View.GONE, true);
			if (idx > 0)
				--idx;
			child = (DictPanel) container.getChildAt(idx);
			child.setPanelVisibility(View.VISIBLE, true);
			child.markShown();
			scrollView.scrollTo(0, idx *  (h + margin));
		}
		else
		{
			int first = scrollView.getScrollY();
			int total = container.getHeight();
			int margin = 0;
			if (!MainApp.colorfulTitle && MainApp.showBorder)
			{
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				margin = (int) (5 * dm.density + 0.5f);
			}
			// Subtracting heights from the bottom turns total into the top of panel i; the first
			// top strictly above the current scroll is the target, and panel 0 is reached by the
			// final scrollTo(0, 0).
			for (int i = usedChildren - 1; i > 0; --i)
			{
				DictPanel child = (DictPanel) container.getChildAt(i);
				if (child == null)
					return;
				total -= child.getHeight() + margin;
				if (total < first)
				{
					scrollView.scrollTo(0, total);
					return;
				}
			}
			scrollView.scrollTo(0, 0);
		}
	}

	/**
	 * Returns the position of the first shown panel whose bottom lies below the scroll offset, or
	 * -1 when the offset is past every shown panel.
	 */
	public int findTopIndex()
	{
		int y = scrollView.getScrollY();
		int pos = 0;
		int margin = 0;
		if (!MainApp.colorfulTitle && MainApp.showBorder)
		{
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			margin = (int) (5 * dm.density + 0.5f);
		}
		for (int i = 0; i < usedChildren; ++i)
		{
			DictPanel child = ((DictPanel) container.getChildAt(i));
			int childBottom = pos + child.getHeight();
			if (childBottom > y)
			{
				return i;
			}
			else
			{
				pos = childBottom + margin;
			}
		}
		return -1;
	}

	/**
	 * In mode 2 the tallest panel is taken as the open one; when it is the last, the view scrolls
	 * to the end, otherwise it is collapsed, the next is opened and the view scrolls to index
	 * times smallest height plus margin. Other modes scroll to the bottom edge of the panel
	 * holding the current top.
	 */
	public void scrollDown()
	{
		if (usedChildren < 1)
			return;
		autoScroll = false;
		if (viewMode == 2)
		{
			int pos = 0;
			int h = 1000;
			int margin = 0;
			int idx = 0;
			for (int i = 0; i < usedChildren; ++i)
			{
				DictPanel child = (DictPanel) container.getChildAt(i);
				if (child == null)
				{
					break;
				}
				if (child.getHeight() > pos)
				{
					pos = child.getHeight();
					idx = i;
				}
				if (child.getHeight() < h)
					h = child.getHeight();
			}
			if (idx == usedChildren - 1)
			{
				scrollView.scrollTo(0, scrollView.getChildAt(0).getHeight());
				return;
			}
			DictPanel child = (DictPanel) container.getChildAt(idx);
			child.setPanelVisibility(View.GONE, true);
			if (idx < usedChildren - 1)
				++idx;
			child = (DictPanel) container.getChildAt(idx);
			child.setPanelVisibility(View.VISIBLE, true);
			child.markShown();
			if (!MainApp.colorfulTitle && MainApp.showBorder)
			{
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				margin = (int) (5 * dm.density + 0.5f);
			}
			scrollView.scrollTo(0, idx *  (h + margin));
		}
		else
		{
			int y = scrollView.getScrollY();
			int pos = 0;
			int margin = 0;
			if (!MainApp.colorfulTitle && MainApp.showBorder)
			{
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				margin = (int) (5 * dm.density + 0.5f);
			}
			for (int i = 0; i < usedChildren; ++i)
			{
				DictPanel child = (DictPanel) container.getChildAt(i);
				if (child == null)
				{
					return;
				}
				int childBottom = pos + child.getHeight();
				if (childBottom > y)
				{
					scrollView.scrollTo(0, childBottom);
					return;
				}
				else
				{
					pos = childBottom + margin;
				}
			}
		}
	}

	public DictManager getDictManager() {
		return dictManager;
	}

	/**
	 * Shuts the engine down and clears both flags, so the next speakText creates a new engine and
	 * waits for onInit again.
	 */
	public void stopTts() {
		if (tts != null) {
			try {
				tts.shutdown();
			} catch (Exception e) {
			}
			tts = null;
			ttsSpeaking = false;
			ttsReady = false;
		}
	}

	public int getResultCount() {
		return resultCount;
	}

	/**
	 * Does work only after initLists and resets inited, so repeated calls are harmless.
	 */
	public void release() {
		if (inited) {
			dictManager.releaseAll();
			favorites.close();
			historyStore.close();
			if (tts != null) {
				tts.shutdown();
				tts = null;
			}
			inited = false;
		}
	}

	/**
	 * Only sets the flag; collectMatchesCancelable checks it between dictionaries, so the lookup
	 * in progress finishes first.
	 */
	public void cancelSearch() {
		SearchThread thread = searchThread;
		if (thread != null)
			thread.cancelFlags[0] = true;
	}

	/**
	 * Blocks until the running search ends so results, resultItems and sectionPos are complete;
	 * the list navigation methods call it before reading them.
	 */
	public void waitSearch() {
		// A local copy: the search thread clears the field when it ends.
		SearchThread thread = searchThread;
		if (thread != null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public String getCurrentWord() {
		return currentWord;
	}

	public void selectFirst() {
		if (results.size() > 0)
			topList.setSelection((int) results.get(0).entries.get(0).position + 1);
	}

	public void clearList() {
		bottomList.setAdapter(null);
		fullTextList = false;
		wildcardList = false;
	}

	/**
	 * Clears the current link target so the returned state alone drives the restore; null when the
	 * stack is empty.
	 */
	public NavState popHistory() {
		if (history.isEmpty())
			return null;
		currentDictId = -1;
		currentView = null;
		scrollTarget = null;
		return history.pop();
	}

	public void clearBackStack() {
		if (history != null)
			history.clear();
		pendingState = null;
		currentDictId = -1;
		currentView = null;
		scrollTarget = null;
	}

	/**
	 * True while spx or media audio plays, or while a media file is between repeats. In that last
	 * case the call also posts another playTick 500 ms later.
	 */
	public boolean hasPlayback() {
		boolean exists = true;
		if (spxPlayer == null || !spxPlayer.isPlaying()) {
			if (mediaPlayer == null)
				exists = false;
			else if (!mediaPlayer.isPlaying()) {
				if (mediaRemaining > 0)
					uiHandler.postDelayed(playTick, 500);
				else
					exists = false;
			}
		}
		return exists;
	}

	/**
	 * Must run before the lookup and store methods: it creates the DictManager, presizes the
	 * working lists and opens the favorites and history stores. The value from DictManager.init is
	 * kept as resultCount and returned.
	 */
	public int initLists() {
		int ret = 0;
		resultCount = 0;
		dictManager = new DictManager();
		results = new ArrayList<ResultGroup>();
		results.ensureCapacity(1000);
		cachedResults = new ArrayList<ResultGroup>();
		cachedResults.ensureCapacity(100);
		resultItems = new ArrayList<HistoryRecord>();
		resultItems.ensureCapacity(1000);
		sectionPos = 0;
		resultIndexes = new ArrayList<Integer>();
		resultIndexes.ensureCapacity(1000);
		ret = dictManager.init(context);
		resultCount = ret;
		pending.item = null;
		favorites = new SearchHistoryStore(context,"favorites");
		favorites.open();
		historyStore = new SearchHistoryStore(context,"history");
		historyStore.open();
		inited = true;
		return resultCount;
	}

	/**
	 * Stops the current utterance but keeps the engine, unlike stopTts.
	 */
	public void stopSpeech() {
		try {
			if (tts != null) {
				tts.stop();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * For by >= 0, the panel holding v is found and the view scrolls so that the point by pixels
	 * below the top of that web view (panel top plus its title height) reaches the top: panel top
	 * 500, title 40, by 100 and scroll 300 give a scrollBy of 340, ending at 640. Returns the
	 * previous scroll offset, or -1 when v is in no panel; a negative by scrolls up by that
	 * amount.
	 */
	public int scrollWebViewBy(WebView v, int by)
	{
		int ret = -1;
		int cnt = container.getChildCount();
		if (by >= 0)
		{
			int pos = 0;
			int margin = 0;
			if (!MainApp.colorfulTitle && MainApp.showBorder)
			{
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				margin = (int) (5 * dm.density + 0.5f);
			}
			for (int i = 0; i < cnt; ++i)
			{
				DictPanel child = (DictPanel) container.getChildAt(i);
				if (child.getWebView() == v)
				{
					pos += child.getTextView().getHeight();
					by += pos - scrollView.getScrollY();
					ret = scrollView.getScrollY();
					scrollView.scrollBy(scrollView.getScrollX(), by);
					return ret;
				}
				else
				{
					pos += child.getHeight() + margin;
				}
			}
		}
		else
		{
			ret = scrollView.getScrollY();
			scrollView.scrollBy(scrollView.getScrollX(), by);
		}
		return ret;
	}

	/**
	 * Like collectMatches with clearfirst set, but in one-dictionary mode only limits from 2 to 29
	 * are raised to 30, so a limit of 1 stays 1 here while collectMatches turns it into 30. The
	 * cancel flag is checked before each dictionary; a one-dictionary lookup cannot be
	 * interrupted.
	 */
	public int collectMatchesCancelable(String q, int limit, List<ResultGroup> out, boolean one, boolean always,
			boolean[] cancelFlags) {
		limit = one ? (limit < 30 && limit > 1 ? 30 : limit) : (limit < 5 && limit != 0 ? 5 : limit);
		out.clear();
		if (one) {
			currentDictIndex = dictManager.getCurrentIndex();
			MdxDictionary reader = dictManager.getDictReader(currentDictIndex);
			if (reader != null)
				return reader.lookup(q, out, limit, always, true);
		} else {
			int cnt = dictManager.getEntryCount();
			if (cnt <= 0)
				return 0;
			int index = 0;
			for (int i = 0; i < cnt && !cancelFlags[0]; i++) {
				MdxDictionary dict = dictManager.getDictReader(i);
				if (dict != null) {
					if (++index < MdxDictionary.resultLimit)
						dict.lookup(q, out, limit, always, true);
				}
			}
		}
		return out.size();
	}

	/**
	 * Searches synchronously into results; when nothing matches, tries again with the base form
	 * from normalizeWord if it differs from q ignoring case.
	 */
	public int searchWord(String q, int limit, boolean one) {
		List<ResultGroup> list = results;
		int c = collectMatches(q, limit, list, one, true, false);
		if (c == 0) {
			String alt = normalizeWord(q, false);
			if (!q.equalsIgnoreCase(alt)) {
				c = collectMatches(alt, limit, list, one, true, false);
			}
		}
		return c;
	}

	/**
	 * Cancels and joins any running search first, so one thread at a time writes results. Always
	 * returns 0; the outcome arrives later through handler.
	 */
	public int startSearch(String q, int limit, boolean one, boolean fuzzy, int colorIndex) {
		SearchThread thread = searchThread;
		if (thread != null) {
			thread.cancelFlags[0] = true;
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		searchThread = new SearchThread();
		searchThread.configure(q, limit, one, fuzzy, colorIndex, results);
		searchThread.start();
		return 0;
	}

	/**
	 * With directF the target keeps folders (backslashes become '/'), otherwise it is one flat
	 * name (backslashes become '_'): entry "\img\a.png" with dir "/x/" gives "/x/_img_a.png". An
	 * existing non-empty target returns its size without copying; otherwise the file is copied
	 * from the dictionary root, and 0 is returned when the source is missing.
	 */
	public long copyEntryFile(MdxDictionary reader, String entry, String dir,
			boolean directF) {
		String out;
		long size;
		if (directF) {
			out = dir + entry.replace('\\', '/');
		} else
			out = dir + entry.replace('\\', '_');

		size = DictManager.probeFile(out, false, true);
		if (size <= 0) {
			String source = dictManager.getDictRoot(reader.getDictIndex())
					+ entry.replace('\\', '/');
			size = DictManager.probeFile(source, false, false) == 0 ? 0
					: DictManager.copyFile(new File(source), out);
		}
		return size;
	}

	public SearchHistoryStore getFavorites() {
		return favorites;
	}

	/**
	 * Returns the next shown panel after item that has a web view, or item itself when there is
	 * none, item is not shown, or the mode is 2.
	 */
	public DictPanel nextWebItem(DictPanel item)
	{
		if (viewMode == 2)
			return item;
		int cnt = usedChildren;
		for (int i = 0; i < cnt; ++i)
		{
			DictPanel child = (DictPanel) container.getChildAt(i);
			if (child == item)
			{
				for (int j = i + 1; j < cnt; ++j)
				{
					child = (DictPanel) container.getChildAt(j);
					if (child.getWebView()!=null)
					{
						item = child;
						break;
					}
				}
				break;
			}
		}
		return item;
	}

	/**
	 * Builds HTML from the dictionary path and the reader's summary, then extracts the resources
	 * the summary references from the mdd and, when one fails, from each extra volume in turn.
	 * Returns null when the entry has no reader.
	 */
	public String buildDictAbout(Record entry) {
		MdxDictionary reader = entry.mdxReader;
		String about;
		if (reader == null) {
			about = null;
		} else {
			List<IndexLabel> labels = new ArrayList<IndexLabel>();
			String header = getContext().getResources().getString(R.string.dict_path)
					+ entry.path + "<br>";
			about = header + reader.buildSummary(labels, entry.hasMdd);
			if (entry.hasMdd) {
				MdxDictionary mdd = entry.mddReader;
				List<MdxDictionary> volumes = entry.mddVolumes;
				if (mdd != null) {
					for (int i = 0; i < labels.size(); ++i) {
						if (saveEntryFile(mdd, labels.get(i).label, reader.getBasePath(), false) <= 0
								&& volumes != null) {
							for (int j = 0; j < volumes.size(); ++j) {
								if (saveEntryFile(volumes.get(j), labels.get(i).label,
										reader.getBasePath(), false) > 0)
									break;
							}
						}
					}
				}
			}
		}
		return about;
	}

	/**
	 * Groups consecutive results that compare equal into records, reusing resultItems entries and
	 * rebuilding resultIndexes and sectionPos. Results apple (dict 0), apple (dict 2), pear (dict
	 * 1) give apple with sum 0 and id 2, then pear with sum 1 and id 1, and resultIndexes 0 and 2.
	 * Returns resultItems, or null without touching the lists when rs is empty.
	 */
	public ArrayList<HistoryRecord> buildSectionIndex(ArrayList<ResultGroup> rs) {
		ArrayList<HistoryRecord> records = null;
		int dictIndex = 0;
		String word = null;
		int c = rs.size();

		if (c > 0) {
			HistoryRecord record = null;
			ResultGroup group = rs.get(0);
			word = rs.get(0).word;
			dictIndex = rs.get(0).dictIndex;
			int index = 0;
			int n = 1;
			resultIndexes.clear();
			group.stripKeys = true;
			sectionPos = 0;
			// The loop runs to i == c so the last run is written; each record takes the dictionary
			// of its run's first entry.
			for (int i = 1; i <= c; ++i) {
				if (i != c && group.compare(rs.get(i), group) == 0) {
					++n;
					continue;
				}
				if (sectionPos < resultItems.size())
					record = resultItems.get(sectionPos);
				else {
					record = new HistoryRecord();
					resultItems.add(record);
				}
				++sectionPos;
				resultIndexes.add(index);
				index = i;
				record.keyword = word;
				record.sum = dictIndex;
				record.id = n;
				if (i == c)
					break;
				n = 1;
				dictIndex = rs.get(i).dictIndex;
				group = rs.get(i);
				word = rs.get(i).word;
			}
			wildcardList = false;
			fullTextList = false;
			records = resultItems;
		}
		return records;
	}

	private int fontSize = 0;

	public void setColorIndex(int index) {
		colorIndex = index;
	}

	private int pendingScrollY;

	private Stack<NavState> history = new Stack<NavState>();

	/**
	 * remember false clears any earlier pending scroll while storing y.
	 */
	public void setPendingScroll(int y, boolean remember) {
		pendingScroll = remember;
		pendingScrollY = y;
	}

	/**
	 * findEntry gives an offset and length inside the returned buffer, so that slice is copied
	 * into its own array before being handed to the spx player. Returns the copy, or null when
	 * reader or word is null or the entry is missing.
	 */
	public byte[] readSpxBytes(MdxDictionary reader, String word, int repeat) {
		byte[] ret = null;
		LongRange range = new LongRange();
		if (reader != null && word != null) {
			if (reader.findEntry(word, range, false)) {
				byte[] buf = reader.readEntryBytes(range);
				if (buf != null) {
					ret = new byte[(int) range.length];
					System.arraycopy(buf, (int) range.offset, ret, 0,
							(int) range.length);
					if (spxPlayer == null)
						spxPlayer = new SpxPlayer();
					spxPlayer.play(word, ret, data[33], ret.length, repeat);
				}
			}
		}
		return ret;
	}

	/**
	 * Version 3 and later readers key resources with a leading '/', older ones with a leading '\';
	 * "a.png" is looked up as "/a.png" in a version 3 file. Returns the number of bytes written,
	 * or 0 when the entry is missing, the write fails or anything throws.
	 */
	public long saveEntryFile(MdxDictionary reader, String word, String dir,
			boolean directF) {
		try {
			String out;
			long ret = 0;
			LongRange range = new LongRange();
			out = directF ? dir + word.replace('\\', '/') : dir + word.replace(
					'\\', '_');
			if (reader.findEntry(reader.getVersion() >= 3 ? ("/" + word)
					: ("\\" + word), range, false)) {
				byte[] buf = reader.readEntryBytes(range);
				if (buf != null && writeBytesToFile(buf, (int) range.offset,
						(int) range.length, out))
					ret = range.length;
			}
			return ret;
		} catch (Exception e) {
		}
		return 0;

	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Adds one cursor row per run of equal results, labelled with the dictionary name of the run's
	 * first entry and, when the run counter passes 1, the count in parentheses. The row index is
	 * the group number, and a positive limit caps the number of rows.
	 */
	public void fillCursor(MatrixCursor cur, int limit) {
		int n = results.size();
		if (n > 0) {
			int index = 0;
			ResultGroup group = results.get(0);
			String dictName = dictManager.getDisplayName(
					results.get(0).dictIndex, false);
			int i = 1;
			int j = 1;
			for (i = 1; i <= n; ++i) {
				if (i != n && group.compare(results.get(i), group) == 0) {
					++j;
					continue;
				}
				if (j > 1)
					cur.addRow(makeCursorRow(index, group.word, dictName + "(" + j
							+ ")"));
				else
					cur.addRow(makeCursorRow(index, group.word, dictName));
				if (i == n)
					break;
				dictName = dictManager.getDisplayName(results.get(i).dictIndex, false);
				group = results.get(i);
				j = data[74] - 84;
				if (++index >= limit)
					break;
			}
		}
	}

	public void setTopList(ListView mainList) {
		topList = mainList;
	}

	public void setViews(FastScrollView scrollView, LinearLayout container) {
		this.scrollView = scrollView;
		this.container = container;
	}

	/**
	 * Whichever of this and setMainActivity runs last decides isMainVisible, and so where openWord
	 * sends its follow-up lookup.
	 */
	public void setFloatActivity(FloatActivity floatActivity) {
		this.floatActivity = floatActivity;
		mainVisible = false;
	}

	public void setMainActivity(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
		mainVisible = true;
	}

	public void setNavState(NavState state) {
		pendingState = state;
	}

	/**
	 * Scrolls to the top of target using heights measured before any collapse. With hide, every
	 * other shown panel, before and after target, is collapsed as well.
	 */
	public void scrollToChild(DictPanel target, boolean hide) {
		int pos = 0;
		int margin = 0;
		if (!MainApp.colorfulTitle && MainApp.showBorder) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			margin = (int) (5 * dm.density + 0.5f);
		}
		int cnt = usedChildren;
		for (int i = 0; i < cnt; ++i) {
			DictPanel child = (DictPanel) container.getChildAt(i);
			if (child == target)
			{
				scrollView.scrollTo(0, pos);
				if (hide)
					continue;
				break;
			}
			if (hide)
				child.setPanelVisibility(View.GONE, true);
			pos += child.getHeight() + margin;
		}
	}

	/**
	 * Builds wildcard and full-text list entries, with first resetting the list; time holds the
	 * record index that playIndex later shows, and id is fixed at 1.
	 */
	public void addIndexItem(String word, long offset, int sum, boolean first) {
		if (first)
			sectionPos = 0;
		HistoryRecord r = null;
		if (sectionPos < resultItems.size())
			r = resultItems.get(sectionPos);
		else {
			r = new HistoryRecord();
			resultItems.add(r);
		}
		r.keyword = word;
		r.id = 1;
		r.sum = sum;
		r.time = offset;
		++sectionPos;
	}

	public void showToast(String word, boolean longTime) {
		if (toast == null)
			toast = Toast.makeText(context, word, longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		else {
			toast.setDuration(longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			toast.setText(word);
		}
		toast.show();
	}

	public void setFuzzy(boolean f) {
		fuzzy = f;
	}

	public void setFilter(boolean wildcard, boolean fullText, String pattern) {
		wildcardList = wildcard;
		fullTextList = fullText;
		filterWord = pattern;
	}

	/**
	 * Reads the key and byte range of the record, adds the key to history and shows that single
	 * record through showEntryRange. Returns false when the dictionary has no reader or the record
	 * has no key.
	 */
	public boolean playIndex(int dictIndex, int recordIndex)
	{
		int mddIdx;
		if (dictManager.getDictReader(dictIndex) == null)
			return false;
		mddIdx = dictIndex + data[3] - 77;
		// Keeps next and previous in the one-dictionary list stepping from the shown record.
		if (dictIndex == currentDictIndex)
			currentEntryIndex = recordIndex;
		LongRange range = new LongRange();
		String key = dictManager.getDictReader(mddIdx).getKeyByRecord(recordIndex, range);
		if (key != null)
		{
			setCurrentWord(key, true);
			showEntryRange(key, range.offset, range.length, dictIndex);
			return true;
		}
		else
			return false;
	}

	/**
	 * Extracts the resource into the cache folder from the mdd and, when that writes nothing, from
	 * each extra volume in turn; true once a copy writes bytes. With no mdd reader the volumes are
	 * not tried.
	 */
	public boolean hasWord(int dictIndex, String word) {
		boolean res = false;
		MdxDictionary reader = dictManager.getMddReader(dictIndex);
		List<MdxDictionary> vols = dictManager.getMddVolumes(dictIndex);
		if (reader != null) {
			if (saveEntryFile(reader, word, dictManager.getCacheDir(), false) > 0)
				res = true;
			else if (vols != null) {
				for (int k = 0; k < vols.size(); ++k) {
					if (saveEntryFile(vols.get(k), word,
							dictManager.getCacheDir(), false) > 0) {
						res = true;
						break;
					}
				}
			}
		}
		return res;
	}

	/**
	 * Plays the spx resource from the mdd first and then each volume. Returns whether one was found.
	 */
	public boolean playMddSpx(int dictIndex, String word, int mode) {
		boolean res = false;
		if (word != null) {
			MdxDictionary reader = dictManager.getMddReader(dictIndex);
			List<MdxDictionary> vols = dictManager.getMddVolumes(dictIndex);
			if (reader != null) {
				// spx keys get a leading backslash here, whatever the reader version, unlike
				// saveEntryFile.
				word = "\\" + word;
				if (readSpxBytes(reader, word, mode) != null)
					res = true;
				else if (vols != null) {
					for (int k = 0; k < vols.size(); ++k) {
						if (readSpxBytes(vols.get(k), word, mode) != null) {
							res = true;
							break;
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * True when the view has scrolled past the panel's top plus offset.
	 */
	public boolean isPastChild(DictPanel panel, int offset) {
		offset += topOffsetOf(panel);
		return scrollView.getScrollY() > offset;
	}

	/**
	 * Tries mp3Dir plus word plus ".mp3", then a subfolder named by the first character: "apple"
	 * is looked for as "apple.mp3" and then "a/apple.mp3". The file plays once, with no repeats.
	 * An empty word plays nothing.
	 */
	public boolean playWordAudio(String word) {
		boolean success = false;
		if (word.length() > 0) {
			String path2 = dictManager.getMp3Dir() + word + ".mp3";
			long found = DictManager.probeFile(path2, false, false);
			if (found > 0)
				success = startPlayback(path2, 0);
			else {
				String path1 = dictManager.getMp3Dir() + word.substring(0, 1)
						+ "/" + word + ".mp3";
				found = DictManager.probeFile(path1, false, false);
				if (found != 0)
					success = startPlayback(path1, 0);
			}
		}
		return success;
	}

	/**
	 * updateSum is tried first; when it returns false the word is stored as a new keyword. A null
	 * word adds nothing.
	 */
	public boolean addToFavorites(String word, int type) {
		boolean added = false;
		if (word == null)
			return added;
		added = favorites.updateSum(word, type, true);
		if (!added) {
			added = favorites.addKeyword(word);
		}
		return added;
	}

	/**
	 * Returns false without searching when the link is the current word. The sender's scroll
	 * offset is converted into its web view's unscaled coordinates and stored with the navigation
	 * state, so syncScroll can scale it back. An exact search is tried first, then a loose one of
	 * the word's base form (normalizeWord).
	 */
	public boolean openWord(String link, String anchor, WebView sender)
	{
		int total = container.getChildCount();
		int i;
		int dictId = -1;
		int y = scrollView.getScrollY();
		String rec = null;

		if (link.equals(getCurrentWord()))
			return false;
		setAutoScroll(true);
		int margin = 0;
		if (!MainApp.colorfulTitle && MainApp.showBorder)
		{
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			margin = (int) (5 * dm.density + 0.5f);
		}
		// Subtracting each earlier panel's height and margin leaves y as the offset inside the
		// sender's panel, then divided by the web view scale: scroll 900 past panels of 400 and
		// 300 with margin 10 leaves 180, which at scale 1.5 becomes 120.
		for (i = 0; i < total; ++i)
		{
			DictPanel child = (DictPanel) container.getChildAt(i);
			if (child.getWebView() == sender || (sender == null && y < 0))
			{
				if (child.getWebView() != null)
					y = (int) (y / child.getWebView().getScale());
				dictId = child.getDict().getDictIndex();
				break;
			}
			y -= child.getHeight() + margin;
		}
		// -1 marks that no panel held the sender; dictId then stays -1.
		if (i >= total)
			i = -1;
		scrollTarget = anchor;
		currentView = null;
		currentDictId = dictId;

		// The first try needs an exact case-insensitive match and pushes the back-stack entry;
		// isFuzzy is passed as the one-dictionary switch.
		if (searchAndSelect(link, true, isFuzzy(), true, dictId, i, y))
		{
			if (isMainVisible())
				mainActivity.lookupAt(mainActivity.getAutoSoundRepeats(), false);
			else if (floatActivity != null)
			{
				floatActivity.setSearchText(link);
				floatActivity.lookupSelected(false);
			}
			return true;
		}
		rec = normalizeWord(link, false);
		if (rec != null)
		{
			// The looser retry decodes "%20" in the base form back into spaces before searching.
			rec = rec.replace("%20", " ");
			if (searchAndSelect(rec, true, isFuzzy(), false, dictId, i, y))
			{
				if (isMainVisible())
					mainActivity.lookupAt(mainActivity.getAutoSoundRepeats(), false);
				else if (floatActivity != null)
				{
					floatActivity.setSearchText(link);
					floatActivity.lookupSelected(false);
				}
				return true;
			}
			showToast(getContext().getResources().getString(
					R.string.msg_keyword_not_found)
					+ link, false);
		}
		return false;
	}

	/**
	 * Tries mp3 files from the audio folder first, then each audio dictionary in order with the
	 * key "\label", adding ".spx" unless isAdvanced; the first dictionary that yields bytes plays
	 * them and is kept in spxData. A null label plays nothing.
	 */
	public boolean playSpeechFile(String label, boolean isAdvanced, int mode) {
		boolean ret = false;
		if (label == null)
			ret = false;
		else if (playWordAudio(label))
			ret = true;
		else if (label.equalsIgnoreCase(lastSpxWord) && spxData != null) {
			lastSpxWord = label;
			if (spxPlayer == null)
				spxPlayer = new SpxPlayer();
			spxPlayer.play(lastSpxWord, spxData, data[33],
					spxData.length, mode);
			ret = true;
		} else {
			int sum = dictManager.getAudioCount();
			for (int i = 0; i < sum; ++i) {
				MdxDictionary reader = dictManager.getAudioReader(i);
				if (reader != null) {
					String word = "\\" + label;
					if (!isAdvanced)
						word += ".spx";
					spxData = readSpxBytes(reader, word, mode);
					if (spxData != null) {
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Waits for any background search, then searches into cachedResults so the lists built on
	 * results stay intact. The query is converted for the Chinese conversion modes 1, 2, 4 and 5
	 * so it compares against converted headwords. An exact request fails without a
	 * case-insensitive match; otherwise the first result stands in. With push, the current word
	 * and sender position go on the back stack before the panels are replaced. Returns true when a
	 * panel was added.
	 */
	public boolean searchAndSelect(String q, boolean push, boolean one,
			boolean exact, int dictId, int index, int y) {
		boolean success = false;
		int n = 0;
		int idx = -1;
		List<ResultGroup> list = cachedResults;

		setAutoScroll(true);
		waitSearch();
		n = collectMatches(q, MainApp.resultSum, list, one, true, false);
		if (n <= 0) {
			return success;
		}
		// The loop runs over the list size, since in one-dictionary mode collectMatches returns
		// the reader's count rather than the list size.
		n = list.size();
		if (n >= 0 && (data[20] - 13) == 0) {
			switch (MainApp.langTrans) {
			case 1:
				q = SimplifiedConverter.convert(q, false, false);
				break;

			case 2:
				q = TraditionalConverter.convert(q, false, false);
				break;

			case 4:
				q = SimplifiedConverter.convert(q, false, true);
				break;
			case 5:
				q = TraditionalConverter.convert(q, false, true);
				break;
			default:
				break;
			}
			for (int i = 0; i < n; ++i) {
				if (list.get(i).word.compareToIgnoreCase(q) == 0) {
					idx = i;
					break;
				}
			}
			if (exact && idx < 0)
				return success;
			if (idx < 0) {
				q = list.get(0).word;
				idx = 0;
			}
			if (push) {
				NavState state = new NavState();
				state.word = getCurrentWord();
				state.dictId = dictId;
				state.index = index;
				state.childView = null;
				state.scrollY = y;
				history.push(state);
				pendingState = null;
			}
			clearResults();
			int c = playFromIndex(q, idx, 0, list);
			fixScroll();
			if (c <= 0)
				success = false;
			else
				success = true;
		}
		return success;
	}

	public SearchHistoryStore getHistory() {
		return historyStore;
	}

	/**
	 * Returns the nearest shown panel before item that has a web view, or item itself when there
	 * is none, item is not shown, or the mode is 2.
	 */
	public DictPanel prevWebItem(DictPanel item)
	{
		DictPanel child = null;
		if (viewMode == 2)
			return item;
		int cnt = usedChildren;
		for (int i = cnt - 1; i >= 0; --i)
		{
			child = (DictPanel) container.getChildAt(i);
			if (child == item)
			{
				for (int j = i - 1; j >= 0; --j)
				{
					child = (DictPanel) container.getChildAt(j);
					if (child.getWebView() != null)
					{
						item = child;
						break;
					}
				}
				break;
			}
		}
		return item;
	}

	public void setViewMode(int mode) {
		viewMode = mode;
	}

	public void setBottomList(ListView list) {
		bottomList = list;
	}

	/**
	 * Each shown panel highlights the text once its content has loaded.
	 */
	public void findAllInViews(String text)
	{
		int cnt = container.getChildCount();
		for (int i=0;i<cnt && i<usedChildren;++i)
		{
			((DictPanel) container.getChildAt(i)).setFindAtLoaded(text);
		}
	}

	/**
	 * With removeNonLetters, trims the word and strips up to three separator characters from each
	 * end: "((word))" becomes "word", and a word made only of separators is left as it is.
	 * Otherwise the spell dictionary's first line for the word is returned when it differs
	 * ignoring case; failing that, one English suffix is removed from the trimmed word, keeping
	 * its case: "Studied" gives "Study", "walks" gives "walk", and a bare "s" becomes empty.
	 */
	public String normalizeWord(String word, boolean removeNonLetters) {
		String ret = null;
		if (word == null)
			return null;
		word = word.trim();
		if (removeNonLetters) {
			// strip at most three separator characters from each end
			int len = word.length();
			int end;
			int count = 0;
			for (end = len; end > 0 && count < 3
					&& MdxDictionary.isSeparatorChar(word.charAt(end - 1)); --end, ++count) {
			}
			int begin;
			for (begin = 0; begin < 3 && begin < len
					&& MdxDictionary.isSeparatorChar(word.charAt(begin)); ++begin) {
			}
			if ((end < len || begin > 0) && end > begin)
				word = word.substring(begin, end);
			return word;
		}
		ret = readFirstLine(word);
		if (ret == null)
			ret = word.toLowerCase();
		else if (!ret.equalsIgnoreCase(word))
			return ret;

		// Suffixes are tested in this order, so "ied" wins over "ed", and "'s" over "s".
		if (ret.endsWith("ied"))
			word = word.substring(0, ret.length() - 3) + "y";
		else if (ret.endsWith("ed"))
			word = word.substring(0, ret.length() - 2);
		else if (ret.endsWith("ing"))
			word = word.substring(0, ret.length() - 3);
		else if (ret.endsWith("'s"))
			word = word.substring(0, ret.length() - 2);
		else if (ret.endsWith("s"))
			word = word.substring(0, ret.length() - 1);
		else if (ret.endsWith("'"))
			word = word.substring(0, ret.length() - 1);
		else if (ret.startsWith("'"))
			word = word.substring(1, ret.length());
		return word;
	}

	/**
	 * Returns false for an index past the current list. Filter lists show the stored record
	 * through playIndex. Grouped lists show the stored group directly when its keyword is the
	 * current word or the results at its start position still match it; otherwise the keyword is
	 * searched again without pushing a back-stack entry.
	 */
	public boolean playFromList(String current, int index) {
		waitSearch();
		if (index >= sectionPos)
			return false;
		if (wildcardList || fullTextList) {
			selectedIndex = index;
			boolean ret = playIndex(resultItems.get(index).sum, (int) resultItems.get(index).time);
			if (fullTextList) {
				findAllInViews(filterWord);
			}
			return ret;
		}
		if (current.compareToIgnoreCase(resultItems.get(index).keyword) == 0) {
			return selectIndex(index, current);
		}
		if (index < resultIndexes.size()) {
			int n = results.size();
			int pos = resultIndexes.get(index);
			if (pos < n) {
				ResultGroup probe = new ResultGroup();
				probe.word = resultItems.get(index).keyword;
				probe.variant = 0;
				probe.stripKeys = false;
				if (results.get(pos).compare(results.get(pos), probe) == 0)
					return selectIndex(index, probe.word);
			}
		}
		return searchAndSelect(resultItems.get(index).keyword, false,
				isFuzzy(), false, 0, 0, 0);
	}

	/**
	 * Shows the group that starts at resultIndexes[index] and sets lastPos just past it: start 4
	 * with 3 panels gives 7, where nextItem resumes. False when index or its start position is out
	 * of range or nothing was shown.
	 */
	public boolean selectIndex(int index, String current) {
		boolean ret = false;
		if (index >= resultIndexes.size())
			return false;
		int n = results.size();
		int pos = resultIndexes.get(index);
		if (pos < n) {
			selectedIndex = pos;
			clearResults();
			int c = playFromIndex(current, pos, 0, results);
			lastPos = selectedIndex + c;
			if (c <= 0)
				ret = false;
			else
				ret = true;
		}
		return ret;
	}

	/**
	 * Extracts the resource into the cache folder and plays it with mode as the repeat count; when
	 * playback fails and the file is a .wav, its payload is copied to an .mp3 beside it and that
	 * file is played.
	 */
	public boolean playIndexFile(int dictIndex, String word, int mode) {
		boolean ret = false;
		if (hasWord(dictIndex, word)) {
			String path = dictManager.getCacheDir()
					+ word.replace('\\', '_');
			long found = DictManager.probeFile(path, false, false);
			if (found > 0) {
				if (!startPlayback(path, mode)) {
					if (convertWavToMp3(path) != null)
						ret = startPlayback(convertWavToMp3(path), mode);
				} else
					ret = true;
			}
		}
		return ret;
	}

	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
	}

	public boolean isInited() {
		return inited;
	}

	public void setExtraHtml(String html) {
		MainApp.utf8Template.setExtraHtml(html);
		MainApp.utf16Template.setExtraHtml(html);
	}

	/**
	 * With addToHistory, updateSum is tried first and the keyword is added when it returns false.
	 */
	public void setCurrentWord(String keyword, boolean addToHistory) {
		currentWord = keyword;
		if (addToHistory && !historyStore.updateSum(keyword, 1, true))
			historyStore.addKeyword(keyword);
	}

	/**
	 * Back-stack entry pushed by searchAndSelect: the word shown before the link, the sender's
	 * dictionary index and panel position, and scrollY as an offset in unscaled web view units.
	 * childView starts null and is filled by addResultRow while the restored word is shown.
	 */
	public class NavState
	{
		public String word;

		public int dictId;

		public int index;

		public DictPanel childView;

		public int scrollY;
	}

	/**
	 * Posted 500 ms after each completion: restarts the stopped player and counts one repeat down,
	 * or sets mediaRemaining to -1 once no player or repeats are left.
	 */
	public class PlayTick implements Runnable {
		@Override
		public void run() {
			if (mediaPlayer == null || mediaRemaining <= 0) {
				mediaRemaining = -1;
				return;
			}
			if (!mediaPlayer.isPlaying())
				mediaPlayer.start();
			--mediaRemaining;
		}
	}


	/**
	 * Runs collectMatchesCancelable into out, retries with the base form from normalizeWord when
	 * nothing matched, then builds the grouped list and posts to handler. Nothing is posted when
	 * cancelled or empty, and searchThread is cleared at the end in every case.
	 */
	public class SearchThread extends Thread {
		private String word;

		private List<ResultGroup> out;

		private int limit;

		private boolean fuzzy;

		private int colorIndex;

		private boolean one;

		/**
		 * One-element array so the controller can raise the flag on this thread's object;
		 * configure resets it before start.
		 */
		public volatile boolean[] cancelFlags = new boolean[1];

		@Override
		public void run() {
			int count = collectMatchesCancelable(word, limit, out, one, true,
					cancelFlags);
			if (count == 0 && !cancelFlags[0]) {
				String alt = normalizeWord(word, false);
				if (!word.equalsIgnoreCase(alt)) {
					count = collectMatchesCancelable(alt, limit, out, one, true,
							cancelFlags);
				}
			}

			if (!cancelFlags[0] && count > 0) {
				// The grouped list is built here on the search thread from results, the list
				// startSearch passes as out.
				buildSectionIndex(results);

				Message message = new Message();
				// arg1 1 (fuzzy) makes handler select in the top list; 2 shows the grouped bottom
				// list. arg2 carries the color theme index.
				message.arg1 = !fuzzy ? 2 : 1;
				message.arg2 = colorIndex;
				handler.sendMessage(message);
			}

			searchThread = null;
		}

		public void configure(String word, int limit, boolean one,
				boolean fuzzy, int colorIndex, List<ResultGroup> out) {
			this.word = word;
			this.limit = limit;
			this.one = one;
			this.out = out;
			this.colorIndex = colorIndex;
			this.fuzzy = fuzzy;
			this.cancelFlags[0] = false;
		}
	}

	/**
	 * Index 1 to 6 map to UK English, US English, German, French, Spanish and Italian; 0 and other
	 * values keep the engine's language. The index is stored first so onInit can apply it later.
	 */
	public void setTtsLanguage(int index) {
		ttsLanguage = index;
		try {
			if (!ttsReady || tts == null)
				return;
			switch (index) {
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
				tts.setLanguage(new Locale("spa", "ESP"));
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

	public void setRandomMode(boolean random) {
		randomMode = random;
	}


	/**
	 * Called as panels load. While autoScroll is set, a pending back step scrolls to the saved
	 * offset once a panel at or before the saved dictionary loads and the saved word is shown
	 * again: scrollY 120 at scale 1.5 with the panel top at 730 gives 910. Otherwise the view
	 * follows the link anchor or the top of currentView while panels up to three dictionary
	 * indexes past it load. Exceptions are swallowed.
	 */
	public void syncScroll(DictPanel panel) {
		synchronized (this) {
			if (!autoScroll)
				return;
			try {
				int y;
				if (pendingState != null) {
					if (pendingState.word != null
							&& pendingState.word
									.equalsIgnoreCase(getCurrentWord())) {
						if (panel.getDict().getDictIndex() <= pendingState.dictId) {
							if (pendingState.childView != null
									&& pendingState.childView.getWebView() != null) {
								y = (int) (pendingState.scrollY * pendingState.childView
										.getWebView().getScale());
								y += topOffsetOf(pendingState.childView);
								scrollView.scrollTo(scrollView.getScrollX(), y);
							}
						}
					}
				} else {
					if (scrollTarget != null && currentView != null) {
						if (panel.getDict().getDictIndex() <= currentView
								.getDict().getDictIndex() + 3) {
							if (currentView.getWebView() != null)
								currentView
										.scrollToAnchor(scrollTarget, false);
						}
					} else {
						if (currentView != null) {
							if (panel.getDict().getDictIndex() <= currentView
									.getDict().getDictIndex() + 3) {
								y = topOffsetOf(currentView);
								scrollView.scrollTo(scrollView.getScrollX(), y);
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
	public void scrollToSelection(int index) {
		topList.setSelection(index);
	}

	public void setTtsActive(boolean active) {
		ttsSpeaking = active;
	}

	public boolean isFuzzy() {
		return fuzzy;
	}

	/**
	 * Searches into cachedResults with fuzzy as the one-dictionary switch and limit 1, which
	 * collectMatches raises to 30 or 5; the query is converted for modes 1, 2, 4 and 5 and then
	 * matched case-insensitively against the results.
	 */
	public boolean containsWord(String q) {
		List<ResultGroup> list = cachedResults;
		collectMatches(q, 1, list, fuzzy, true, false);
		int cnt = list.size();
		if (cnt < 0 || (data[20] - 13) != 0)
			return false;
		switch (MainApp.langTrans) {
		case 1:
			q = SimplifiedConverter.convert(q, false, false);
			break;
		case 2:
			q = TraditionalConverter.convert(q, false, false);
			break;
		case 4:
			q = SimplifiedConverter.convert(q, false, true);
			break;
		case 5:
			q = TraditionalConverter.convert(q, false, true);
			break;
		default:
			break;
		}

		for (int i = 0; i < cnt; ++i) {
			if (list.get(i).word.compareToIgnoreCase(q) == 0) {
				return true;
			}
		}
		return false;

	}

	/**
	 * Acts only when checkActive or the speaking flag is set. Without a ready engine it creates
	 * one and queues the label for onInit, returning true. With a ready engine it speaks at once,
	 * flushing the queue, and returns the speaking flag: with checkActive true and the flag false
	 * the text is spoken but false comes back.
	 */
	public boolean speakText(String label, boolean checkActive) {
		boolean ret = false;
		if (checkActive || ttsSpeaking) {
			if (!ttsReady) {
				try {
					if (tts == null)
						tts = new TextToSpeech(getContext(), this);
				} catch (Exception e) {
					tts = null;
					ttsReady = false;
					return ret;
				}
				if (ttsSpeaking || checkActive)
					pendingSpeech = label;
				ret = true;
			} else {
				try {
					if (ttsReady)
						tts.speak(label, TextToSpeech.QUEUE_FLUSH, null);
					ret = ttsSpeaking;
				} catch (Exception e) {
					ret = false;
				}
			}
		}
		return ret;
	}

	public void refreshOneDict(int color)
	{
		if (oneDictAdapter != null) {
			oneDictAdapter.setColorIndex(color);
			oneDictAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Acts only on a change. Showing the top list turns off the wildcard and full-text filters and
	 * detaches the bottom list's adapter; hiding it shows the bottom list.
	 */
	public void setListVisible(boolean v) {
		if (listMode != v) {
			listMode = v;
			if (v) {
				setFilter(false, false, null);
				if (topList != null)
					topList.setVisibility(View.VISIBLE);
				if (bottomList != null) {
					bottomList.setVisibility(View.GONE);
					bottomList.setAdapter(null);
				}
			} else {
				if (topList != null)
					topList.setVisibility(View.GONE);
				if (bottomList != null)
					bottomList.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Requires both the flag and an attached MainActivity, so a float-only setup reports false.
	 */
	public boolean isMainVisible()
	{
		return mainVisible && mainActivity != null;

	}

	public boolean removeFromFavorites(String word) {
		if (word == null)
			return false;
		return favorites.removeKeyword(word);
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public void refreshMultiDict(int color)
	{
		if (multiAdapter != null) {
			multiAdapter.setColorIndex(color);
			multiAdapter.notifyDataSetChanged();
		}
	}

	public boolean selectByWord(String word) {
		boolean found = false;
		waitSearch();
		int count = sectionPos;
		if (data[69] - 17 != 1)
			count = 0;
		for (int i = 0; i < count; ++i) {
			if (resultItems.get(i).keyword.compareToIgnoreCase(word) == 0) {
				found = selectIndex(i, word);
				return found;
			}
		}
		// The second pass compares with stripKeys set, so it can match trimmed keywords that
		// differ from word in more than case.
		ResultGroup target = new ResultGroup();
		target.stripKeys = true;
		target.word = word;
		ResultGroup candidate = new ResultGroup();
		candidate.stripKeys = true;
		for (int i = 0; i < count; ++i) {
			candidate.word = resultItems.get(i).keyword.trim();
			if (target.compare(target, candidate) == 0)
				return selectIndex(i, word);
		}
		return found;
	}

	/**
	 * forMain shows only the current dictionary, otherwise enabled ones with onlyShowCaption. The
	 * layer type follows the same more-than-50 rule as playFromIndex.
	 */
	public boolean showAbout(boolean forMain)
	{
		boolean shown = false;
		if (forMain) {
			int pos = dictManager.getCurrentIndex();
			if (pos >= 0) {
				String detail = buildDictAbout(dictManager.getEntries().get(pos));
				if (detail != null) {
					clearResults();
					if (MainApp.scrollMode && Build.VERSION.SDK_INT >= 11
							&& layerType != View.LAYER_TYPE_NONE) {
						layerType = View.LAYER_TYPE_NONE;
						scrollView.setLayerType(View.LAYER_TYPE_NONE, null);
					}
					// ":about" becomes the current word without being added to history.
					setCurrentWord(":about", false);
					recentHit = true;
					addResultRow(":about", null, dictManager.getEntry(pos),
							detail, dictManager.getColor(pos), dictManager.getIcon(pos));
					shown = true;
				}
			}
		} else {
			int n = dictManager.getEntries().size();
			if (n == 0)
				return false;
			clearResults();
			if (MainApp.scrollMode && Build.VERSION.SDK_INT >= 11) {
				int type = (viewMode == 0 || viewMode == 6) && n > 50 ? View.LAYER_TYPE_SOFTWARE
						: View.LAYER_TYPE_NONE;
				if (layerType != type) {
					layerType = type;
					scrollView.setLayerType(type, null);
				}
			}
			recentHit = true;
			for (int i = 0; i < n; ++i) {
				Record entry = dictManager.getEntries().get(i);
				if (entry.onlyShowCaption && !entry.disabled) {
					String detail = buildDictAbout(entry);
					if (detail != null) {
						setCurrentWord(":about", false);
						addResultRow(":about", null, dictManager.getEntry(i),
								detail, dictManager.getColor(i), dictManager.getIcon(i));
					}
				}
			}
			shown = true;
		}
		return shown;
	}

	public Context getContext() {
		return context;
	}

	// copies the payload that follows the WAV header chunks into an .mp3 file
	public String convertWavToMp3(String path) {
		if (path.toLowerCase().endsWith(".wav")) {
			// "x.wav" maps to "x.mp3", replacing the last three characters.
			String path2 = path.substring(0, path.length() - 3) + "mp3";
			RandomAccessFile input;
			try {
				input = new RandomAccessFile(path, "r");
			} catch (FileNotFoundException e) {
				return null;
			}
			FileOutputStream output;
			try {
				output = new FileOutputStream(path2);
			} catch (FileNotFoundException e1) {
				try {
					input.close();
				} catch (IOException e2) {
				}
				return null;
			}
			byte[] b16 = new byte[16];
			byte[] b4 = new byte[4];
			try {
				// Skips the 16-byte start, then two chunks whose sizes must be between 1 and 1000
				// (each skip covers the chunk body plus the next 4-byte id: a size of 16 skips 20
				// bytes), then reads a payload size no larger than the file and copies that many
				// bytes.
				input.read(b16);
				input.read(b4);
				int n = readInt32(b4, 0);
				if (n > 1000 || n <= 0)
					return null;
				n += 4;
				input.read(new byte[n]);
				input.read(b4);
				n = readInt32(b4, 0);
				if (n > 1000 || n <= 0)
					return null;
				n += 4;
				input.read(new byte[n]);
				input.read(b4);
				n = readInt32(b4, 0);
				if (n > input.length() || n <= 0)
					return null;
				byte[] buf = new byte[n];
				input.read(buf);
				output.write(buf);
				input.close();
				output.close();
				return path2;
			} catch (IOException e) {
			} finally {
				// A header that fails the checks or a read error closes both files too.
				try {
					input.close();
					output.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	public void setAdapterFlag(boolean visible) {
		if (oneDictAdapter != null)
			oneDictAdapter.setVisible(visible);
	}

	/**
	 * With a current dictionary, the top list shows every key of that dictionary; otherwise the
	 * adapter is dropped and the list emptied.
	 */
	public boolean showDictList(int color)
	{
		boolean result = false;
		currentDictIndex = dictManager.getCurrentIndex();
		if (currentDictIndex >= 0 && (data[2] - 2) == 0) {
			oneDictAdapter = new OneDictAdapter(getContext(),
					dictManager.getDictReader(currentDictIndex),
					dictManager.getDisplayName(currentDictIndex, false), color);
			topList.setAdapter(oneDictAdapter);
			result = true;
		} else {
			oneDictAdapter = null;
			topList.setAdapter(null);
		}
		return result;
	}

	/**
	 * Unlike clearResults, removes the panels from the container as well, so the next results
	 * create new ones; speech, audio and any pending scroll are stopped or dropped too.
	 */
	public void resetView()
	{
		if (container != null)
		{
			int cnt = container.getChildCount();
			for (int i = 0; i < cnt; i++)
			{
				((DictPanel) container.getChildAt(i)).clearContent();
			}
			container.removeAllViews();
			usedChildren = data[47] - 99;
			stopSpeech();
			stopAll();
			restorePendingScrollIfNeeded(false);
		}
	}

	/**
	 * pending.index is the dictionary index: labels ending in ".spx" play through the spx player,
	 * others are extracted to the cache folder and played as files.
	 */
	public boolean playPendingItem(int mode) {
		if (pending.item == null)
			return false;
		return pending.item.label.endsWith(".spx")
				? playMddSpx(pending.index, pending.item.label, mode)
				: playIndexFile(pending.index, pending.item.label, mode);
	}

	public byte byteAt(int index) {
		// With no table every byte reads as 0.
		return data == null ? (byte) 0 : data[index];
	}

	/**
	 * Bottom list over the first count entries of resultItems: title from keyword, dictionary name
	 * from sum, and id as a two-digit count, so 3 shows "03". Row colors are reapplied only when
	 * the holder's theme differs and the index is within MainApp.themeList; holders start at 1, so
	 * theme 1 keeps the layout's own colors.
	 */
	public class MultiDictAdapter extends BaseAdapter
	{
		private int count;

		private LayoutInflater inflater;

		ArrayList<HistoryRecord> items;

		private int colorIndex;

		public MultiDictAdapter(Context context, ArrayList<HistoryRecord> rs,
				int count, int colorIndex) {
			inflater = LayoutInflater.from(context);
			this.colorIndex = colorIndex;
			setItems(rs, count);
		}

		public int getColorIndex() {
			return colorIndex;
		}

		public void setItems(ArrayList<HistoryRecord> rs, int count) {
			items = rs;
			this.count = count;
		}

		public void setColorIndex(int colorIndex) {
			this.colorIndex = colorIndex;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			MultiDictHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_multidict, null);
				holder = new MultiDictHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.dictName = (TextView) convertView
						.findViewById(R.id.dictname);
				holder.countView = (TextView) convertView
						.findViewById(R.id.count);
				Typeface tf = dictManager.getFontTypeface();
				if (tf != null) {
					holder.title.setTypeface(tf);
				}
				convertView.setTag(holder);
			} else {
				holder = (MultiDictHolder) convertView.getTag();
			}
			if (holder.colorIndex != colorIndex
					&& colorIndex < MainApp.themeList.size()) {
				ColorTheme theme = MainApp.themeList
						.get(colorIndex);
				holder.colorIndex = colorIndex;
				convertView.setBackgroundResource(theme.backgroundRes);
				holder.title.setTextColor(theme.titleColor);
				holder.dictName.setTextColor(theme.subtitleColor);
				holder.countView.setBackgroundDrawable(theme.countBackground);
				holder.countView.setTextColor(theme.countColor);
			}
			holder.title.setText(items.get(index).keyword);
			holder.dictName.setText(dictManager.getDisplayName(
					items.get(index).sum, false));
			String id = String.format("%02d", items.get(index).id);
			holder.countView.setText(id);
			if (byteAt(110) != 15)
				return null;
			return convertView;
		}

		public final class MultiDictHolder {
			public TextView title;
			public TextView dictName;
			public TextView countView;
			public int colorIndex = 1;
		}
	}

	/**
	 * Top list over every key of one dictionary, with the count taken from the reader. While not
	 * visible, getView hands back the recycled view untouched, which is null for a row never
	 * inflated.
	 */
	public class OneDictAdapter extends BaseAdapter {
		MdxDictionary dict = null;
		String dictName = null;
		boolean visible;
		private LayoutInflater inflater;
		int colorIndex = 1;

		public OneDictAdapter(Context context, MdxDictionary dict,
				String dictName, int colorIndex) {
			inflater = LayoutInflater.from(context);
			this.dict = dict;
			visible = true;
			this.dictName = dictName;
			this.colorIndex = colorIndex;
		}

		public void setColorIndex(int colorIndex) {
			this.colorIndex = colorIndex;
		}

		public void setVisible(boolean v) {
			visible = v;
		}

		@Override
		public int getCount() {
			return (int) dict.getKeyCount();
		}

		@Override
		public Object getItem(int i) {
			return dict.getKeyByIndex(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup parent) {
			if (!visible)
				return convertView;
			OneDictHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_onedict, null);
				holder = new OneDictHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.dictName = (TextView) convertView
						.findViewById(R.id.dictname);
				convertView.setTag(holder);
				Typeface tf = dictManager.getFontTypeface();
				if (tf != null)
					holder.title.setTypeface(tf);
			} else {
				holder = (OneDictHolder) convertView.getTag();
			}
			if (holder.colorIndex != colorIndex
					&& colorIndex < MainApp.themeList.size()) {
				ColorTheme theme = MainApp.themeList
						.get(colorIndex);
				holder.colorIndex = colorIndex;
				convertView.setBackgroundResource(theme.backgroundRes);
				holder.title.setTextColor(theme.titleColor);
				holder.dictName.setTextColor(theme.subtitleColor);
			}
			holder.title.setText(dict.getKeyByIndex((long) (data[107] + i - 49)));
			holder.dictName.setText(dictName);
			return convertView;
		}

		public final class OneDictHolder {
			public TextView title;
			public TextView dictName;
			public int colorIndex = 1;
		}
	}

	/**
	 * In list mode shows record 0 of the current dictionary and returns its index, or -1 when it
	 * fails; otherwise shows the first group of results and returns the position just past it.
	 */
	public int replayCurrent() {
		int ret = -1;
		waitSearch();
		if (pendingState != null)
			pendingState = null;
		if (listMode) {
			ret = playIndex(currentDictIndex, 0) ? currentEntryIndex : -1;
		} else {
			selectedIndex = 0;
			clearResults();
			lastPos = playFromIndex(null, selectedIndex, 0, results) + selectedIndex;
			ret = lastPos;
		}
		return ret;
	}

	/**
	 * Filter lists advance selectedIndex through resultItems. The one-dictionary list shows the
	 * next record; random mode first picks a base from 0 to count minus 2, so the shown record is
	 * 1 to count minus 1 and the toast shows its 1-based number: count 100 and 0.5 give base 49,
	 * record 50 and "51". Otherwise the group at lastPos is shown when it lies inside results.
	 * Returns the new position or -1.
	 */
	public int nextItem() {
		int ret = -1;
		waitSearch();
		if (pendingState != null)
			pendingState = null;
		if (wildcardList || fullTextList) {
			if (selectedIndex < sectionPos - 1) {
				++selectedIndex;
				playIndex(resultItems.get(selectedIndex).sum,
						(int) resultItems.get(selectedIndex).time);
				if (fullTextList) {
					findAllInViews(filterWord);
				}
				ret = selectedIndex;
			}
		} else {
			if (listMode) {
				if (oneDictAdapter != null) {
					if (randomMode) {
						currentEntryIndex = (int) (Math.random() * (adapterCount() - 1));
						showToast(String.format(context.getResources()
								.getString(R.string.msg_random_show),
								currentEntryIndex + 2), false);
					}
					if (currentEntryIndex < adapterCount() - 1) {
						if (playIndex(currentDictIndex, currentEntryIndex + 1))
							ret = currentEntryIndex;
					}
				}
			} else if (lastPos < results.size() && lastPos > 0) {
				clearResults();
				selectedIndex = lastPos + data[41] - 3;
				lastPos = playFromIndex(null, lastPos, 0, results) + selectedIndex;
				ret = lastPos;
			}
		}
		return ret;
	}

	public boolean isListMode() {
		return listMode;
	}

	/**
	 * Filter lists step selectedIndex back through resultItems. The one-dictionary list shows the
	 * previous record; random mode picks from 1 to count minus 1, so the record shown one below it
	 * exists, and the toast shows its 1-based number. Otherwise the position steps back through
	 * results and a group is shown from there. Returns the new position or -1.
	 */
	public int previousItem() {
		int ret = -1;
		waitSearch();
		if (pendingState != null)
			pendingState = null;
		if (wildcardList || fullTextList) {
			if (selectedIndex > 0) {
				--selectedIndex;
				playIndex(resultItems.get(selectedIndex).sum,
						(int) resultItems.get(selectedIndex).time);
				if (fullTextList)
					findAllInViews(filterWord);
				ret = selectedIndex;
			}
		} else {
			if (listMode) {
				if (oneDictAdapter != null) {
					if (randomMode) {
						currentEntryIndex = (int) (Math.random() * (oneDictAdapter.getCount() - 1)) + 1;
						showToast(String.format(context.getResources()
								.getString(R.string.msg_random_show),
								currentEntryIndex), false);
					}
					if (currentEntryIndex > 0) {
						if (playIndex(currentDictIndex, currentEntryIndex - 1))
							ret = currentEntryIndex;
					}
				}
			} else {
				--selectedIndex;
				if (selectedIndex >= 0 && selectedIndex < results.size()) {
					ResultGroup group = results.get(selectedIndex);
					while (selectedIndex >= 0
							&& group.compare(results.get(selectedIndex), group) == (data[46] - 2)) {
						--selectedIndex;
					}
					++selectedIndex;
					clearResults();
					lastPos = playFromIndex(null, selectedIndex, 0, results) + selectedIndex;
					ret = lastPos;
				}
			}
		}
		return ret;
	}

	public int getDataLength() {
		return data.length;
	}

	public void clearRecentFlag() {
		recentHit = false;
	}

	public int getScrollY() {
		return scrollView.getScrollY();
	}

	/**
	 * One caption, color and icon per shown panel, in display order.
	 */
	public ArrayList<AppInfo> getResultItems() {
		ArrayList<AppInfo> ret = new ArrayList<AppInfo>();
		int cnt = container.getChildCount();
		for (int i = 0; i < usedChildren && i < cnt; ++i) {
			DictPanel child = (DictPanel) container.getChildAt(i);
			Record entry = getDictManager().getEntry(
					child.getDict().getDictIndex());
			AppInfo h = new AppInfo();
			h.label = entry.caption;
			h.color = entry.color;
			h.icon = entry.icon;
			ret.add(h);
		}

		return ret;
	}

	/**
	 * Clears the content of shown panels but leaves them in the container for addResultRow to
	 * reuse; playing audio and speech stop and any pending scroll is dropped.
	 */
	public void clearResults() {
		int cnt = container.getChildCount();
		DictPanel child;
		for (int i = 0; i < usedChildren && i < cnt; ++i) {
			child = (DictPanel) container.getChildAt(i);
			child.clearContent();
		}
		mDone = false;
		usedChildren = data[47] - 99;
		stopSpeech();
		stopAll();
		restorePendingScrollIfNeeded(false);
	}

	public void applyToChildren(int visible) {
		int cnt = container.getChildCount() + (data[15] - 78);
		for (int i = 0; i < cnt; ++i) {
			DictPanel child = (DictPanel) container.getChildAt(i);
			child.setPanelVisibility(visible, true);
		}
	}

	/**
	 * Hides and clears panels beyond usedChildren left from a longer earlier result. Mode 4 goes
	 * to the top; otherwise the view goes to the top when there is nothing to restore, and is left
	 * for syncScroll when a back step or link target is pending.
	 */
	public void fixScroll()
	{
		int n = container.getChildCount();
		for (int i = usedChildren; i < n; ++i) {
			DictPanel child = (DictPanel) container.getChildAt(i);
			child.setVisibility(View.GONE);
			child.clearContent();
		}
		if (viewMode==4)
			scrollView.scrollTo(0, 0);
		else if (pendingState != null) {
			if (pendingState.childView == null || pendingState.word == null) {
				if (pendingState.word == null || pendingState.word.equalsIgnoreCase(getCurrentWord())) {
					scrollView.scrollTo(0, 0);
				}
			}
		} else {
			if (currentView == null || currentDictId < 0)
				scrollView.scrollTo(0, 0);
		}
	}

	public void scrollToY(int y) {
		// A negative y scrolls to the end of the content.
		if (y < 0)
			y = container.getHeight();
		scrollView.scrollTo(scrollView.getScrollX(), y);
	}

	public FastScrollView getScrollView() {
		return scrollView;
	}

	/**
	 * Opens the panel, scrolls to it (collapsing the others in mode 2), and makes it the target
	 * that syncScroll follows. Out-of-range indexes are ignored.
	 */
	public void showChildAt(int index) {
		if (index < 0 || index >= container.getChildCount())
			return;
		DictPanel child = (DictPanel) container.getChildAt(index);
		child.setPanelVisibility(View.VISIBLE, true);
		scrollToChild(child, viewMode == 2);
		autoScroll = true;
		currentView = null;
		scrollTarget = null;
		currentDictId = child.getDict().getDictIndex();
		currentView = child;
		child.markShown();
	}

	public boolean isSpeaking() {
		return tts != null && tts.isSpeaking();
	}

	public void setResultCount(int res) {
		resultCount = res;
	}

	public int getViewMode() {
		return viewMode;
	}

	public void setFontSize(int val) {
		fontSize = val;
	}

	public int getCurrentIndex() {
		return currentDictIndex;
	}

	/**
	 * Reuses the adapter when the color is unchanged, otherwise creates one for the new theme.
	 * Nothing is shown while the grouped list is empty.
	 */
	public boolean showSuggest(int color) {
		boolean shown = false;
		if (sectionPos > 0) {
			bottomList.setVisibility(View.VISIBLE);
			if (multiAdapter == null || multiAdapter.getColorIndex() != color) {
				multiAdapter = new MultiDictAdapter(getContext(), resultItems,
						sectionPos, color);
			} else {
				multiAdapter.setItems(resultItems, sectionPos);
			}
			bottomList.setAdapter(multiAdapter);
			shown = true;
		}
		return shown;
	}

	public void clearHistoryStore() {
		historyStore.clearAll();
	}

	/**
	 * Lists the dictionaries of the group at index; choosing one shows only that entry (limit 1),
	 * sets lastPos past it and, with MainActivity attached, switches it to mode 1 and looks up
	 * again.
	 */
	public void showChoiceDialog(int index) {
		waitSearch();
		if (index < resultIndexes.size()) {
			int n = results.size();
			final int pos = resultIndexes.get(index);
			if (pos < n) {
				int cnt = resultItems.get(index).id;
				List<AppInfo> list = new ArrayList<AppInfo>();
				for (int i = 0; i < cnt && i < n; ++i) {
					int idx = results.get(pos + i).dictIndex;
					Record entry = dictManager.getEntry(idx);
					AppInfo h = new AppInfo();
					h.label = entry.caption;
					h.color = entry.color;
					h.icon = entry.icon;
					list.add(h);
				}
				if (list.size() > 0) {
					MainActivity.ItemAdapter rec = new MainActivity.ItemAdapter(
							getContext(), list, 0, -1);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getContext());
					builder.setTitle(results.get(pos).word);
					builder.setSingleChoiceItems(rec, -1,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int item) {
									dialog.dismiss();
									selectedIndex = pos + item;
									clearResults();
									int c = playFromIndex(null, pos + item, 1, results);
									lastPos = c + selectedIndex;
									if (mainActivity != null) {
										mainActivity.switchMode(1);
										mainActivity.lookupAt(mainActivity.getAutoSoundRepeats(), false);
									}
								}
							});
					builder.show();
				}
			}
		}
	}

	/**
	 * Stops spx and media audio and drops any pending repeats.
	 */
	public void stopAll() {
		if (spxPlayer != null)
			spxPlayer.stop();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		mediaRemaining = -1;
	}

	public ItemHolder getPending() {
		return pending;
	}

	/**
	 * A failed start drops the engine so speakText creates a new one later; success applies the
	 * stored language and speaks the queued text.
	 */
	@Override
	public void onInit(int status) {
		if (status != TextToSpeech.SUCCESS) {
			tts = null;
			ttsSpeaking = false;
			ttsReady = false;
		} else {
			ttsReady = true;
			setTtsLanguage(ttsLanguage);
			if (pendingSpeech != null) {
				speakText(pendingSpeech, true);
				pendingSpeech = null;
			}

		}
	}

	/**
	 * Created with no Looper argument, so messages from SearchThread run on the thread that
	 * constructed the controller, which must have a Looper.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) {
			case 1:
				selectFirst();
				setListVisible(true);
				break;
			case 2:
				showSuggest(msg.arg2);
				setListVisible(false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs playTick on the thread that constructed the controller.
	 */
	Handler uiHandler = new Handler();

}
