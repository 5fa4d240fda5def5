package cn.velvevik.main;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.IndexLabel;
import cn.velvevik.lib.MdxDictionary;
import cn.velvevik.lib.TraditionalConverter;
import cn.velvevik.lib.Record;
import cn.velvevik.lib.ResultGroup;
import cn.velvevik.lib.SizeInfo;
import cn.velvevik.lib.SimplifiedConverter;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * One dictionary's part of the result page: a title bar with the dictionary's caption above a
 * WebView with the entry. SearchController creates, reuses and positions the panels. A panel
 * renders the page MdxDictionary builds and hands its links and alert() messages back to the
 * engine. The WebView is created when the panel first loads a page, so getWebView() is null
 * until then.
 */
public class DictPanel extends LinearLayout
{
	/**
	 * The text selection running in a panel's web view, or null. The screens end it when they
	 * change view.
	 */
	public static SelectionMode actionMode = null;

	/**
	 * The panel holding that selection.
	 */
	public static DictPanel selectionPanel = null;

	private SearchController engine;

	private MainActivity mainActivity;

	private FloatActivity floatActivity;

	private boolean firstPanel;

	private TextView titleView;

	private WebView webView = null;

	private int contentVisibility = View.VISIBLE;

	private int backColor = 0xFFFFFFFF;

	private int fontSize = 0;

	private Record entry = null;

	private ResultGroup group = null;

	// the page to show, kept until the web view has loaded it
	private String content = null;

	private boolean loaded = false;

	private boolean finished = false;

	private DictPanel nextPanel = null;

	private String findText = null;

	// set while an anchor jump waits for its position, so the old scroll can be restored
	private boolean anchorJump = false;

	public DictPanel(Context context, SearchController engine, MainActivity mainActivity,
			FloatActivity floatActivity, boolean firstPanel) {
		super(context);
		this.engine = engine;
		this.mainActivity = mainActivity;
		this.floatActivity = floatActivity;
		this.firstPanel = firstPanel;
		setOrientation(VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		titleView = new TextView(context);
		int pad = (int) (6 * getResources().getDisplayMetrics().density + 0.5f);
		titleView.setPadding(pad, pad, pad, pad);
		titleView.setCompoundDrawablePadding(pad);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		titleView.setSingleLine(true);
		addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// A tap on the title opens a collapsed panel the way the dictionary list does, and closes
		// an open one.
		titleView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (contentVisibility == View.VISIBLE)
					setPanelVisibility(View.GONE, true);
				else if (getParent() != null)
					DictPanel.this.engine.showChildAt(((ViewGroup) getParent()).indexOfChild(DictPanel.this));
			}
		});
		// A long press hands the entry's page to the screen that lets the user pick a word in it;
		// that screen keeps the part from "</style><body" to "</body>".
		titleView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (content == null)
					return false;
				if (DictPanel.this.engine.isMainVisible())
					DictPanel.this.mainActivity.openSelectText(content, backColor);
				else if (DictPanel.this.floatActivity != null)
					DictPanel.this.floatActivity.showSelectText(content, backColor);
				return true;
			}
		});
	}

	public void bindData(Record entry, ResultGroup group) {
		this.entry = entry;
		this.group = group;
	}

	public MdxDictionary getDict() {
		return entry == null ? null : entry.mdxReader;
	}

	public WebView getWebView() {
		return webView;
	}

	public TextView getTextView() {
		return titleView;
	}

	/**
	 * Only the caption is shown; every panel of a result page belongs to the same word.
	 */
	public void setTitle(String word, String caption) {
		titleView.setText(caption);
	}

	/**
	 * A size of 0 or less keeps the web view's own text zoom.
	 */
	public void setFontSize(int size) {
		fontSize = size;
		if (webView != null && size > 0)
			webView.getSettings().setTextZoom(size);
	}

	public void setBackColor(int color) {
		backColor = color;
		setBackgroundColor(color);
		if (webView != null)
			webView.setBackgroundColor(color);
	}

	/**
	 * Colourful titles take the dictionary's colour, the others the single title colour derived
	 * from the background. With borders shown and plain titles, every panel but the first keeps
	 * the 5dp gap the engine's scroll arithmetic counts between panels.
	 */
	public void applyColorMode(int color, Drawable icon, int colorIndex) {
		if (MainApp.colorfulTitle) {
			titleView.setBackgroundColor(color);
			titleView.setTextColor(MainApp.blendColor(color, 2));
		} else {
			titleView.setBackgroundColor(MainApp.singleColor);
			titleView.setTextColor(MainApp.singleColorShade);
		}
		if (icon != null) {
			int size = (int) (titleView.getTextSize() * 1.2f);
			icon.setBounds(0, 0, size, size);
		}
		titleView.setCompoundDrawables(icon, null, null, null);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
		lp.topMargin = !firstPanel && !MainApp.colorfulTitle && MainApp.showBorder
				? (int) (5 * getResources().getDisplayMetrics().density + 0.5f) : 0;
		setLayoutParams(lp);
	}

	/**
	 * Shows (View.VISIBLE) or collapses (View.GONE) the entry under the title. Showing with
	 * loadNow set also loads a page that is still waiting.
	 */
	public void setPanelVisibility(int visibility, boolean loadNow) {
		contentVisibility = visibility;
		if (webView != null)
			webView.setVisibility(visibility);
		if (visibility == View.VISIBLE && loadNow)
			loadPage();
	}

	/**
	 * html null means the page is built here from the bound result group. The page is converted
	 * as MainApp.langTrans selects, and loaded now or when it is shown or the panel before it
	 * has loaded.
	 */
	public void loadContent(String html, int langTrans, boolean loadNow) {
		if (html == null && group != null)
			html = buildPage();
		if (html != null) {
			switch (langTrans) {
			case 1:
				html = SimplifiedConverter.convert(html, false, false);
				break;
			case 2:
				html = TraditionalConverter.convert(html, false, false);
				break;
			case 4:
				html = SimplifiedConverter.convert(html, false, true);
				break;
			case 5:
				html = TraditionalConverter.convert(html, false, true);
				break;
			default:
				break;
			}
		}
		content = html;
		loaded = false;
		finished = false;
		nextPanel = null;
		findText = null;
		if (loadNow)
			loadPage();
	}

	/**
	 * next loads once this panel's page has finished loading.
	 */
	public void loadAfterThis(DictPanel next) {
		if (finished)
			next.loadPage();
		else
			nextPanel = next;
	}

	/**
	 * The panel has been brought into view, so a page still waiting is loaded.
	 */
	public void markShown() {
		loadPage();
	}

	public void clearContent() {
		content = null;
		loaded = false;
		finished = false;
		nextPanel = null;
		findText = null;
		anchorJump = false;
		if (webView != null)
			webView.loadUrl("about:blank");
	}

	/**
	 * Marks every occurrence of text with the page's highlight style and scrolls to the first,
	 * once the page has loaded.
	 */
	public void setFindAtLoaded(String text) {
		findText = text;
		if (finished)
			highlight();
	}

	/**
	 * The page reports the anchor's position through alert(). With remember set, the scroll
	 * position before the jump is kept for the engine to go back to.
	 */
	public void scrollToAnchor(String anchor, boolean remember) {
		if (webView == null || anchor == null)
			return;
		anchorJump = remember;
		webView.loadUrl("javascript:getPosY(" + JSONObject.quote(anchor) + ",0)");
	}

	/**
	 * Ends the text selection this panel holds.
	 */
	public void endSelection() {
		if (actionMode != null)
			actionMode.finish();
	}

	/**
	 * Builds the page of the bound records and extracts the resources it references into the
	 * dictionary's folder, from its own folder, then its mdd, then each volume, as
	 * SearchController.showEntryRange does.
	 */
	private String buildPage() {
		MdxDictionary reader = getDict();
		if (reader == null)
			return null;
		int index = reader.getDictIndex();
		DictManager dm = engine.getDictManager();
		List<IndexLabel> refs = new ArrayList<IndexLabel>();
		String page = reader.lookupRecords(new ArrayList<SizeInfo>(group.entries), refs,
				dm.hasMdd(index));
		engine.extractResources(reader, index, refs);
		return page;
	}

	private void loadPage() {
		if (content == null || loaded)
			return;
		loaded = true;
		if (webView == null)
			createWebView();
		MdxDictionary reader = getDict();
		String baseUrl = reader == null ? null : reader.getBaseUrl();
		// The base url is also the history url, so onPageFinished can tell the page from the
		// blank one clearContent loads.
		webView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", baseUrl);
	}

	private void createWebView() {
		webView = new WebView(getContext());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// the page's resources are extracted files under the base url
		settings.setAllowFileAccess(true);
		if (fontSize > 0)
			settings.setTextZoom(fontSize);
		webView.setBackgroundColor(backColor);
		webView.setVisibility(contentVisibility);
		webView.setWebViewClient(new PanelClient());
		webView.setWebChromeClient(new PanelChromeClient());
		addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	// wraps each occurrence in a span of class highlight; sethighlight(0) reports the first
	private void highlight() {
		if (webView == null || findText == null || findText.length() == 0)
			return;
		webView.loadUrl("javascript:(function(t){t=t.toLowerCase();"
				+ "var w=document.createTreeWalker(document.body,4,null,false),n,a=[];"
				+ "while(n=w.nextNode())a.push(n);"
				+ "for(var i=0;i<a.length;i++){n=a[i];var s=n.nodeValue,l=s.toLowerCase(),p=l.indexOf(t);"
				+ "if(p<0||n.parentNode.nodeName=='SCRIPT'||n.parentNode.nodeName=='STYLE')continue;"
				+ "var f=document.createDocumentFragment(),q=0;"
				+ "while(p>=0){f.appendChild(document.createTextNode(s.substring(q,p)));"
				+ "var e=document.createElement('span');e.className='highlight';"
				+ "e.appendChild(document.createTextNode(s.substr(p,t.length)));f.appendChild(e);"
				+ "q=p+t.length;p=l.indexOf(t,q);}"
				+ "f.appendChild(document.createTextNode(s.substring(q)));n.parentNode.replaceChild(f,n);}"
				+ "})(" + JSONObject.quote(findText) + ");sethighlight(0);");
	}

	/**
	 * The tapped unit of "*N:text" starts at N. It is a run of Latin letters, of Tibetan or of
	 * Arabic letters, or else one character, as the page's script splits words.
	 */
	private static String tappedWord(String text, int start) {
		int len = text.length();
		if (start < 0 || start >= len)
			return null;
		int c = text.charAt(start);
		int end = start + 1;
		if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
			while (end < len && ((c = text.charAt(end)) >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'))
				end++;
		} else if (c >= 3840 && c <= 4095 && c != 3851 && c != 3853) {
			while (end < len && (c = text.charAt(end)) >= 3840 && c <= 4095 && c != 3851 && c != 3853)
				end++;
		} else if (c >= 1536 && c <= 1791 && c != 1548 && c != 1563 && c != 1567) {
			while (end < len && (c = text.charAt(end)) >= 1536 && c <= 1791 && c != 1548
					&& c != 1563 && c != 1567)
				end++;
		} else if (Character.isHighSurrogate((char) c) && end < len) {
			end++;
		}
		return text.substring(start, end).trim();
	}

	private void showImage(String src) {
		Dialog dialog = new Dialog(getContext());
		WebView view = new WebView(getContext());
		view.getSettings().setAllowFileAccess(true);
		view.getSettings().setBuiltInZoomControls(true);
		view.getSettings().setUseWideViewPort(true);
		view.getSettings().setLoadWithOverviewMode(true);
		view.loadUrl(src);
		dialog.setContentView(view);
		dialog.show();
	}

	private void trackSelection(ActionMode mode) {
		if (mode != null) {
			actionMode = new SelectionMode(mode);
			selectionPanel = this;
		}
	}

	// Before API 23 a child's action mode comes only through this method; later the typed one
	// below sees it.
	@Override
	public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback) {
		ActionMode mode = super.startActionModeForChild(originalView, callback);
		if (Build.VERSION.SDK_INT < 23)
			trackSelection(mode);
		return mode;
	}

	@Override
	public ActionMode startActionModeForChild(View originalView, ActionMode.Callback callback,
			int type) {
		ActionMode mode = super.startActionModeForChild(originalView, callback, type);
		trackSelection(mode);
		return mode;
	}

	/**
	 * A text selection started in a panel's web view. finish, cancel and end are the names the
	 * screens' calls use; each ends the selection.
	 */
	public static class SelectionMode
	{
		private ActionMode mode;

		SelectionMode(ActionMode mode) {
			this.mode = mode;
		}

		public void finish() {
			mode.finish();
			if (actionMode == this) {
				actionMode = null;
				selectionPanel = null;
			}
		}

		public void cancel() {
			finish();
		}

		public void end() {
			finish();
		}
	}

	private class PanelClient extends WebViewClient
	{
		/**
		 * entry://word#anchor looks the word up, entry://#anchor jumps inside the page, and
		 * sound://path plays the resource from the dictionary's mdd (a Speex file not found there
		 * from the audio libraries). Other links load as usual.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				if (url.startsWith("entry://")) {
					String link = URLDecoder.decode(url.substring(8), "utf-8");
					String anchor = null;
					int pos = link.indexOf('#');
					if (pos >= 0) {
						anchor = link.substring(pos + 1);
						link = link.substring(0, pos);
					}
					if (link.length() == 0)
						scrollToAnchor(anchor, true);
					else
						engine.openWord(link, anchor, view);
					return true;
				}
				if (url.startsWith("sound://")) {
					String name = URLDecoder.decode(url.substring(8), "utf-8").replace('/', '\\');
					if (name.startsWith("\\"))
						name = name.substring(1);
					int index = getDict().getDictIndex();
					if (name.toLowerCase().endsWith(".spx")) {
						if (!engine.playMddSpx(index, name, 0))
							engine.playSpeechFile(name, true, 0);
					} else
						engine.playIndexFile(index, name, 0);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (content == null || !loaded || finished || url == null || url.startsWith("about:")
					|| url.startsWith("javascript:"))
				return;
			finished = true;
			if (nextPanel != null) {
				DictPanel next = nextPanel;
				nextPanel = null;
				next.loadPage();
			}
			if (findText != null)
				highlight();
			engine.syncScroll(DictPanel.this);
		}
	}

	private class PanelChromeClient extends WebChromeClient
	{
		/**
		 * The page's script reports through alert(): a number is a y position in the page
		 * (getPosY, sethighlight), "*N:text" the word tapped at N with its neighbours, and a URL
		 * the source of an image wider than the screen.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			result.confirm();
			if (message == null)
				return true;
			if (message.startsWith("*")) {
				int colon = message.indexOf(':');
				if (colon > 1) {
					try {
						String word = tappedWord(message.substring(colon + 1),
								Integer.parseInt(message.substring(1, colon)));
						if (word != null && word.length() > 0)
							engine.openWord(word, null, view);
					} catch (NumberFormatException e) {
					}
				}
				return true;
			}
			try {
				float y = Float.parseFloat(message);
				int old = engine.scrollWebViewBy(view, (int) (y * view.getScale()));
				if (anchorJump)
					engine.setPendingScroll(old, true);
			} catch (NumberFormatException e) {
				if (message.indexOf("://") > 0 || message.startsWith("data:"))
					showImage(message);
			}
			anchorJump = false;
			return true;
		}
	}
}
