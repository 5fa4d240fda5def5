/*
 * Builds a downloadable-dictionary catalogue from two XML files fetched over HTTP whose names
 * depend on the device locale. A worker thread parses the group file into groups with
 * GroupXmlHandler, falling back to the English file when no group is found, then posts message 0.
 * The handler then runs showGroups on the UI side, which draws group headers and starts
 * BookLoadThread; that thread parses the book list with BookXmlHandler into each group's items and
 * posts message 1, and the handler then draws book rows with addBookViews. The groups list is
 * shared between the worker threads and the UI, and every access to it takes the fragment's
 * monitor. A search query rebuilds the rows as one filtered flat list, updateBookStatus changes a
 * book's status icon, and a click on a book opens BookDownActivity.
 */
package cn.velvevik.main;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.ItemState;
import cn.velvevik.lib.ListSection;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DownloadFragment extends Fragment {
	private DictManageActivity activity;
	private List<ListSection> groups = new ArrayList<ListSection>();
	private String localeCode;
	private LinearLayout listLayout;
	private int lightTheme = 1;// 0: dark theme, otherwise light
	private String searchQuery = null;
	/**
	 * Set by the group-loading thread when the locale file yields no groups, so showGroups fetches
	 * the matching English book list.
	 */
	private boolean fallbackToEnglish = false;
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static DownloadFragment instance = null;

	public static DownloadFragment getInstance(int sectionNumber) {
		if (instance == null)
			instance = new DownloadFragment();
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dict_download, null);
		listLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
		TextView textView = (TextView) rootView.findViewById(R.id.textView1);

		Locale locale = getResources().getConfiguration().locale;
		String country = locale.getCountry();
		String language = locale.getLanguage();
		// Language and country joined with no separator, for example "zh" and "CN" give "zhCN",
		// which forms the catalogue file names.
		localeCode = language + country;

		if (isNetworkAvailable()) {
			// Tries the locale group file first and the English one when it yields no groups. It
			// posts message 0 even when both fail; showGroups then draws nothing for an empty
			// list.
			Thread thread = new Thread() {
				public void run() {
					String url = "http://downloads.vendor.example/dict/" + localeCode
							+ "_group.xml";
					int count = loadGroups(url);
					fallbackToEnglish = false;
					if (count <= 0) {
						fallbackToEnglish = true;
						url = "http://downloads.vendor.example/dict/en_group.xml";
						loadGroups(url);
					}
					Message msg = new Message();
					msg.arg1 = 0;
					// The handler was created with the fragment, so handleMessage runs on that
					// thread's looper rather than on this worker.
					handler.sendMessage(msg);
					super.run();
				}
			};
			thread.start();
		} else {
			textView.setText(R.string.download_net_error);
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		activity = (DictManageActivity) getActivity();
		lightTheme = activity.getLightTheme();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (activity.isDrawerOpen())
			return;

		inflater.inflate(R.menu.dict_download, menu);
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(menu.findItem(R.id.menu_search));
		// The query is reset whenever the menu is rebuilt, so book rows drawn later appear
		// unfiltered.
		searchQuery = null;
		if (searchView != null) {
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				// An empty query makes showGroups redraw the headers and empty each type 0 group's
				// items before fetching again, so the loop here draws no book rows for those
				// groups until message 1 arrives. A non-empty query draws the matching rows
				// straight into listLayout.
				public boolean onQueryTextChange(String query) {
					searchQuery = query;
					listLayout.removeAllViews();
					if (searchQuery.length() == 0)
						showGroups();
					synchronized (DownloadFragment.this) {
						int count = groups.size();
						for (int i = 0; i < count; i++)
							addBookViews(groups.get(i), query);
					}
					return true;
				}

				public boolean onQueryTextSubmit(String query) {
					return true;
				}
			});
		}
	}

	/**
	 * Builds one ListSection for each group_info element from its id, type and name children, and
	 * adds it to groups only when it has a name.
	 */
	public class GroupXmlHandler extends DefaultHandler {
		ListSection currentGroup = null;
		String text;

		// keep the parser from loading external entities
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startDocument() {
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may hand one element's text over in several chunks, so the pieces are joined
			// here.
			text += new String(ch, start, length);
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			// Because text resets at every start tag, at an end tag it holds only the characters
			// since the last start tag, which for leaf elements is the element's own text.
			text = "";
			if (localName.equals("group_info")) {
				currentGroup = new ListSection();
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("group_info")) {
				if (currentGroup != null) {
					if (currentGroup.title != null)
						synchronized (DownloadFragment.this) {
							groups.add(currentGroup);
						}
				}
				currentGroup = null;
			} else if (localName.equals("id")) {
				// Non-numeric text makes parseInt throw, which ends the parse; loadGroups catches
				// the exception, and the groups added so far are kept.
				if (currentGroup != null)
					currentGroup.id = Integer.parseInt(text);
			} else if (localName.equals("type")) {
				if (currentGroup != null)
					currentGroup.type = Integer.parseInt(text);
			} else if (localName.equals("name")) {
				if (currentGroup != null)
					currentGroup.title = text;
			}
		}
	}

	/**
	 * A group element sets the group for every book_info that follows it until the next group
	 * element, starting at 0. A book is kept only if it has both a name and a path.
	 */
	public class BookXmlHandler extends DefaultHandler {
		ItemState currentBook = null;
		String text;
		int currentGroupId = 0;

		/**
		 * Adds the book to the first group with a matching id; a book whose group id matches no
		 * group is dropped.
		 */
		private void addBookToGroup(ItemState item, int group) {
			synchronized (DownloadFragment.this) {
				int count = groups.size();
				for (int i = 0; i < count; i++) {
					if (groups.get(i).id == group) {
						groups.get(i).items.add(item);
						break;
					}
				}
			}
		}

		// keep the parser from loading external entities
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startDocument() {
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			text += new String(ch, start, length);
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			text = "";
			if (localName.equals("book_info"))
				currentBook = new ItemState();
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equals("book_info")) {
				if (currentBook != null && currentBook.name != null
						&& currentBook.path != null) {
					if (currentBook.fileName == null)
						switch (currentBook.type) {
						case 1:
							currentBook.fileName = currentBook.name + ".mdd";
							break;
						case 2:
							currentBook.fileName = currentBook.name + ".zip";
							break;
						default:
							currentBook.fileName = currentBook.name + ".mdx";
							break;
						}

					// Status 2 means the file is already on disk and shows the download_over icon;
					// 0 means it is not.
					currentBook.status = isFileDownloaded(currentBook.fileName,
							currentBook.type) ? 2 : 0;
					addBookToGroup(currentBook, currentGroupId);
				}
				currentBook = null;
			} else if (localName.equals("group")) {
				currentGroupId = Integer.parseInt(text);
			} else if (localName.equals("id")) {
				if (currentBook != null)
					currentBook.id = Integer.parseInt(text);
			} else if (localName.equals("type")) {
				if (currentBook != null)
					currentBook.type = Integer.parseInt(text);
			} else if (localName.equals("file")) {
				if (currentBook != null)
					currentBook.fileName = text;
			} else if (localName.equals("name")) {
				if (currentBook != null)
					currentBook.name = text;
			} else if (localName.equals("path")) {
				if (currentBook != null)
					currentBook.path = text;
			}
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getActivity()
				.getSystemService(Activity.CONNECTIVITY_SERVICE);
		// No active network counts as offline.
		return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo()
				.isConnected() : false;
	}

	/**
	 * The type picks the folder to probe: 0 dictionary, 1 audio, 3 font. Type 2 is always reported
	 * as not downloaded, and a file counts as present when probeFile returns a positive value.
	 */
	private boolean isFileDownloaded(String fileName, int type) {
		boolean result = false;
		if (fileName != null) {
			String path = null;
			switch (type) {
			case 0:
				path = MainApp.getDictEngine().getDictManager().getDictDir()
						+ fileName;
				break;
			case 1:
				path = MainApp.getDictEngine().getDictManager().getAudioDir()
						+ fileName;
				break;
			case 2:
				return result;
			case 3:
				path = MainApp.getDictEngine().getDictManager().getFontDir()
						+ fileName;
				break;
			}
			result = DictManager.probeFile(path, false, false) > 0;
		}
		return result;
	}

	/**
	 * Clears groups before parsing, so the English retry replaces rather than adds to the locale
	 * result. Any failure is only printed, and whatever was parsed before it stays in groups.
	 */
	private int loadGroups(String uri) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			synchronized (this) {
				groups.clear();
			}
			HttpGet getRequest = new HttpGet(uri);
			HttpResponse getResponse = httpClient.execute(getRequest);
			HttpEntity httpEntity = getResponse.getEntity();
			InputStream inStream = httpEntity.getContent();

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			parser.parse(inStream, new GroupXmlHandler());
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return groups.size();
	}

	/**
	 * Does not clear anything: books are appended to the items lists that showGroups gave each
	 * type 0 group just before starting this load. The result is always 1.
	 */
	private int loadBooks(String uri) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet getRequest = new HttpGet(uri);
			HttpResponse getResponse = httpClient.execute(getRequest);
			HttpEntity httpEntity = getResponse.getEntity();
			InputStream inStream = httpEntity.getContent();

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			parser.parse(inStream, new BookXmlHandler());
			inStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return 1;
	}

	private class BookLoadThread extends Thread {
		String url;

		public BookLoadThread(String uri) {
			url = uri;
		}

		/**
		 * Posts message 1 whether or not the load succeeded.
		 */
		public void run() {
			loadBooks(url);
			Message msg = new Message();
			msg.arg1 = 1;
			handler.sendMessage(msg);
			super.run();
		}
	}

	/**
	 * Updates every book with this id in every group. Only books that currently have a row view
	 * get their icon changed: status 1 loading, 2 done, anything else the default download icon.
	 */
	public synchronized void updateBookStatus(int id, int status) {
		if (groups != null) {
			int gCount = groups.size();
			for (int j = 0; j < gCount; j++) {
				ListSection group = groups.get(j);
				int count = group.items.size();
				for (int i = 0; i < count; i++) {
					ItemState book = group.items.get(i);
					if (book.id == id) {
						book.status = status;
						if (book.view != null) {
							ImageView imageView = (ImageView) book.view
									.findViewById(R.id.imageView1);
							switch (status) {
							case 1:
								imageView
										.setImageResource(R.drawable.download_loading);
								break;
							case 2:
								imageView
										.setImageResource(R.drawable.download_over);
								break;
							default:
								imageView
										.setImageResource(R.drawable.download_book);
								break;
							}
						}
					}
				}
			}
		}
	}

	private class BookClickListener implements View.OnClickListener {
		ItemState book;

		BookClickListener(ItemState item) {
			book = item;
		}

		public void onClick(View arg0) {
			// Books with an id of zero or less do nothing when clicked.
			if (book.id > 0) {
				openBookActivity(book.id, book.status, book.path);
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 0 follows the group load and arg1 1 follows the book load.
			switch (msg.arg1) {
			case 0:
				listLayout.removeAllViews();
				showGroups();
				break;
			case 1:
				synchronized (DownloadFragment.this) {
					// Uses the current searchQuery, so a filter typed while the books were loading
					// still applies.
					for (int i = 0, count = groups.size(); i < count; i++)
						addBookViews(groups.get(i), searchQuery);
				}
				break;
			}
		}
	};

	/**
	 * Draws a header and sub-container only for type 0 groups, then fetches the book list for the
	 * same locale or English choice as the groups. When there are no groups no book fetch starts,
	 * and any exception is ignored.
	 */
	private synchronized void showGroups() {
		try {
			FragmentActivity fragmentActivity = DownloadFragment.this
					.getActivity();
			if (fragmentActivity != null) {
				LayoutInflater inflater = LayoutInflater
						.from(fragmentActivity);
				if (inflater != null) {
					int count = groups.size();
					if (count != 0) {
						listLayout.setLayoutAnimation(activity.layoutAnimation);
						for (int i = 0; i < count; i++) {
							if (groups.get(i).type == 0) {
								// A fresh list drops books loaded earlier, so the refetch started
								// below fills it from empty.
								groups.get(i).items = new ArrayList<ItemState>();

								LinearLayout layout = (LinearLayout) inflater
										.inflate(R.layout.item_download_group,
												null);
								TextView textView = (TextView) layout
										.findViewById(R.id.textView1);
								textView.setText(groups.get(i).title);
								if (lightTheme == 0) {
									layout.setBackgroundResource(R.drawable.item_list_bg0);
									textView.setTextColor(0xFFFFFFFF);
								} else {
									layout.setBackgroundResource(R.drawable.item_list_bg3);
									textView.setTextColor(0xFF000000);
								}
								// addBookViews puts unfiltered book rows into this container under
								// the header.
								groups.get(i).container = (LinearLayout) layout
										.findViewById(R.id.subLinearLayout);
								listLayout.addView(layout);
								layout.setOnClickListener(groupClickListener);
							}
						}
						String url = "http://downloads.vendor.example/dict/";
						if (fallbackToEnglish)
							url += "en_list.xml";
						else
							url += (localeCode + "_list.xml");
						BookLoadThread thread = new BookLoadThread(url);
						thread.start();
					}
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Passes the host activity's orientation, full-screen flag and theme so the new screen
	 * matches, plus the book's id, status and path, the path under the key URL.
	 */
	private void openBookActivity(int id, int status, String url) {
		Intent intent = new Intent(getActivity(), BookDownActivity.class);
		intent.putExtra("Orientation", activity.orientation);
		intent.putExtra("LightTheme", lightTheme);
		intent.putExtra("FullScreen", activity.fullScreen);
		intent.putExtra("ID", id);
		intent.putExtra("STAT", status);
		intent.putExtra("URL", url);
		startActivity(intent);
	}

	/**
	 * Empties the section's container and then makes one row for each item whose name contains the
	 * filter, a case-sensitive match. Unfiltered rows go under the group header and filtered rows
	 * go flat into listLayout. A filtered-out item gets a null view, so updateBookStatus leaves it
	 * alone.
	 */
	private void addBookViews(ListSection section, String filter) {
		try {
			FragmentActivity fragmentActivity = DownloadFragment.this
					.getActivity();
			if (fragmentActivity != null) {
				LayoutInflater inflater = LayoutInflater
						.from(fragmentActivity);
				if (inflater != null) {
					boolean notFilter = (filter == null || filter.length() == 0);
					int count = section.items.size();

					section.container.removeAllViews();
					for (int i = 0; i < count; i++) {
						ItemState item = section.items.get(i);
						if (!notFilter && item.name.indexOf(filter) < 0) {
							item.view = null;
							continue;
						}
						LinearLayout layout = (LinearLayout) inflater.inflate(
								R.layout.item_download_book, null);
						TextView textView = (TextView) layout
								.findViewById(R.id.textView1);
						ImageView imageView = (ImageView) layout
								.findViewById(R.id.imageView1);

						// Kept so that updateBookStatus can change this row's icon later.
						item.view = layout;
						if (item.status == 2)
							imageView.setImageResource(R.drawable.download_over);
						else if (item.status == 1)
							imageView
									.setImageResource(R.drawable.download_loading);

						textView.setText(item.name);
						if (lightTheme == 0) {
							textView.setTextColor(0xFFFFFFFF);
							layout.setBackgroundResource(R.drawable.item_list_bg0);
						} else {
							textView.setTextColor(0xFF000000);
							layout.setBackgroundResource(R.drawable.item_list_bg4);
						}
						if (notFilter)
							section.container.addView(layout);
						else
							listLayout.addView(layout);
						layout.setOnClickListener(new BookClickListener(item));
					}
				}
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Clicking a group header shows or hides its book container.
	 */
	private View.OnClickListener groupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			LinearLayout layout = (LinearLayout) view
					.findViewById(R.id.subLinearLayout);
			if (layout != null) {
				if (layout.getVisibility() == View.GONE)
					layout.setVisibility(View.VISIBLE);
				else
					layout.setVisibility(View.GONE);
			}
		}
	};
}
