package cn.velvevik.main;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import cn.velvevik.bluedict.R;
import cn.velvevik.lib.AppInfo;
import cn.velvevik.lib.Record;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity
{
	private int viewMode = 0;
	public EditText searchInput;
	public DictEngine engine = null;
	private boolean ready;
	private boolean toolbar2Button7;
	private boolean toolbar2Button8;
	private boolean toolbar2Button9;
	private boolean autoIme = true;
	private ImageButton autoNextButton;
	private int fuzzySum;
	private String fuzzyQuery = null;
	private String fullQuery = null;
	private FullSearchHandler fullSearchHandler = null;
	private FuzzySearchHandler fuzzySearchHandler = null;
	private List<AppInfo> cachedResults = null;
	boolean adLoaded = false;

	@SuppressWarnings("deprecation")
	class CallStateListener extends PhoneStateListener
	{
		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			// Call state only affects auto-next while it is running. IDLE posts what 0 with arg1
			// 1, and RINGING removes pending what-0 messages and stops the engine.
			if (autoNextActive)
				switch (state)
			{
				case TelephonyManager.CALL_STATE_IDLE:
					if (autoNextHandler != null)
					{
						Message message = new Message();
						message.what = 0;
						message.arg1 = 1;
						autoNextHandler.sendMessage(message);
					}
					break;

				case TelephonyManager.CALL_STATE_RINGING:
					if (autoNextHandler != null)
						autoNextHandler.removeMessages(0);
					engine.stop();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					break;
				default:
					break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}
	
	private void showFuzzySearchDialog() {
		LayoutInflater flater = LayoutInflater.from(this);
		View view = flater.inflate(R.layout.fuzzy_dlg_input, null);
		final EditText input = (EditText) view.findViewById(R.id.editText1);
		final CheckBox selectAllBox = (CheckBox) view.findViewById(R.id.checkBox1);
		final CheckBox oldModeBox = (CheckBox) view.findViewById(R.id.checkBox2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.fuzzy_dlg_title);
		
		builder.setView(view);
		input.setText(fuzzyQuery);

		input.selectAll();

		final CheckBox check1Box = (CheckBox) view.findViewById(R.id.check_limit1);
		final CheckBox check2Box = (CheckBox) view.findViewById(R.id.check_limit2);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		check1Box.setChecked(sp.getBoolean("FuzzySearchCheck1", true));
		check2Box.setChecked(sp.getBoolean("FuzzySearchCheck2", true));
		oldModeBox.setChecked(sp.getBoolean("FuzzyOldMode", true));
		// One-element arrays let the spinner listeners, which can only capture final locals, write
		// the choice back. A stored index outside 0..7 falls back to 2, so the intList1 lookup
		// stays in bounds.
		final int[] sizeIndex = new int[]{sp.getInt("FuzzySearchSpinner1", 2)};
		if (sizeIndex[0] < 0 || sizeIndex[0] > 7)
			sizeIndex[0] = 2;
		// Range 0..3 matches the four entries of intList2.
		final int[] limitIndex = new int[]{sp.getInt("FuzzySearchSpinner2", 3)};
		if (limitIndex[0] < 0 || limitIndex[0] > 3)
			limitIndex[0] = 3;
		// dataList1 and intList1 must keep the same length and order, because the spinner position
		// indexes both.
		final String[] dataList1 = new String[]{"10", "50", "100", "200", "300", "500", "1000", "10000"};
		final int[] intList1 = new int[]{10, 50, 100, 200, 300, 500, 1000, 10000};	
		final Spinner searchSizeSpinner = (Spinner)view.findViewById(R.id.spinner1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataList1);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchSizeSpinner.setAdapter(adapter);
		searchSizeSpinner.setSelection(sizeIndex[0], true);
		searchSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				sizeIndex[0] = arg2;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// dataList2 and intList2 must stay parallel in the same way.
		final String[] dataList2 = new String[]{"100", "1000", "10000", "100000"};
		final int[] intList2 = new int[]{100, 1000, 10000, 100000};	
		final Spinner limitSizeSpinner = (Spinner)view.findViewById(R.id.spinner2);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataList2);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		limitSizeSpinner.setAdapter(adapter2);
		limitSizeSpinner.setSelection(limitIndex[0], true);
		limitSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				limitIndex[0] = arg2;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		final ImageView moreImage = (ImageView) view.findViewById(R.id.imageView1);
		final LinearLayout ll1 = (LinearLayout) view.findViewById(R.id.morelinearLayout1);
		final LinearLayout ll2 = (LinearLayout) view.findViewById(R.id.morelinearLayout2);
		ll1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {	
				if (ll2.getVisibility() == View.GONE)
				{
					updateSearchFocus(input, false, autoIme, 200);
					ll2.setVisibility(View.VISIBLE);
					moreImage.setImageResource(R.drawable.dlg_bt_more2);
				}
				else
				{
					ll2.setVisibility(View.GONE);
					moreImage.setImageResource(R.drawable.dlg_bt_more1);
				}
			}
		});
		final ListView listView = (ListView) view.findViewById(R.id.listView1);
		// Worked example: with five dictionaries, current index 3 and entries 1 and 2 not listed,
		// each unlisted entry seen while j is still below selectedIndex lowers it, giving 1. That
		// is dictionary 3 in the list of 0, 3 and 4. If the current dictionary is itself not
		// listed, the result names the next listed entry, or one past the end, which the range
		// checks below catch.
		int selectedIndex = engine.getDictList().getCurrentIndex();
		// the current index is shifted down for every dictionary before it that is not listed
		if (cachedResults == null)
		{
			cachedResults = new ArrayList<AppInfo>();
			int count = engine.getDictList().getCount();
			int j = 0;
			for (int i = 0; i < count; i ++)
			{
				Record record = engine.getDictList().getDict(i);
				if (record !=  null && record.visible && ! record.expandable)
				{
					AppInfo info = new AppInfo();
					info.iconUrl = record.iconUrl;
					info.level = record.level;
					info.icon = record.icon;
					info.index = i;
					info.enabled = false;
					cachedResults.add(info);
					j ++;
				}
				else
					if (j < selectedIndex)
						selectedIndex--;
			}
		}
		else
		{
			// The cached list is reused as built earlier, so enabled flags carry over from the
			// previous dialog. Only selectedIndex is remapped here.
			int count = engine.getDictList().getCount();
			int j = 0;
			for (int i = 0; i < count; i ++)
			{
				Record record = engine.getDictList().getDict(i);
				if (record == null || ! record.visible || record.expandable)
				{
					if (j < selectedIndex)
						selectedIndex--;
				}
				else
					j++;
			}
		}
		// With no listed dictionaries the list gets no adapter and "select all" gets no handler,
		// and OK then searches with an empty list.
		if (cachedResults.size() > 0)
		{
			int k = 0;
			for (int i = 0; i < cachedResults.size(); i++)
				if (cachedResults.get(i).enabled)
					k++;
			// If every entry is enabled, "select all" starts ticked. If none is, as in a freshly
			// built list, only the current dictionary starts enabled.
			if (k == cachedResults.size())
				selectAllBox.setChecked(true);
			else if (k == 0 && selectedIndex >= 0 && selectedIndex < cachedResults.size())
				cachedResults.get(selectedIndex).enabled = true;
			final ItemAdapter itemAdapter = new ItemAdapter(this, cachedResults, 2, selectedIndex);
			listView.setAdapter(itemAdapter);
			listView.setSelection(selectedIndex);
			listView.setOnItemClickListener(new ListView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> ar, View view, int position,
						long id) {
					cachedResults.get(position).enabled = !cachedResults.get(position).enabled;
					itemAdapter.notifyDataSetChanged();
				}
			});
			// Unticking "select all" leaves only this entry enabled.
			final int checkedIndex = selectedIndex;
			selectAllBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					boolean selectAll = selectAllBox.isChecked();
					int count = cachedResults.size();
					if (selectAll){
						for (int i = 0; i < count; i++)
							cachedResults.get(i).enabled = true;
					}else{
						for (int i = 0; i < count; i++)
							cachedResults.get(i).enabled = false;
						if (checkedIndex >= 0 && checkedIndex < cachedResults.size())
							cachedResults.get(checkedIndex).enabled = true;
					}
					itemAdapter.notifyDataSetChanged();
				}
			});
		}
		final int selectedIndex2 = selectedIndex;
		builder.setPositiveButton(R.string.dialog_button_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
						SharedPreferences.Editor spe = sp.edit();
						spe.putBoolean("FuzzySearchCheck1", check1Box.isChecked());
						spe.putBoolean("FuzzySearchCheck2", check2Box.isChecked());
						spe.putBoolean("FuzzyOldMode", oldModeBox.isChecked());
						spe.putInt("FuzzySearchSpinner1", sizeIndex[0]);
						spe.putInt("FuzzySearchSpinner2", limitIndex[0]);
						// commit writes synchronously, so the settings are stored before the
						// search starts.
						spe.commit();

						
						updateSearchFocus(input, false, false, 50);
						fuzzyQuery = input.getText().toString();
						if (fuzzyQuery != null && fuzzyQuery.length() >= 1)
						{
							if (fuzzySearchHandler == null)
								fuzzySearchHandler = new FuzzySearchHandler();

							// Full-width question mark and asterisk become their ASCII forms, so
							// wildcards typed in full-width form still work.
							fuzzyQuery = fuzzyQuery.replace("\uff1f", "?").replace("\uff0a", "*");

							// Old mode wraps the pattern, for example "ab" becomes "*ab*", so it
							// matches anywhere in an entry. An asterisk already at either edge is
							// not doubled.
							if (oldModeBox.isChecked())
							{
								if (! fuzzyQuery.startsWith("*"))
									fuzzyQuery = "*" + fuzzyQuery;
								if (! fuzzyQuery.endsWith("*"))
									fuzzyQuery += "*";
							}						
							int size = intList1[sizeIndex[0]];
							int count = intList2[limitIndex[0]];
							// -1 marks an unchecked limit and is passed on in place of the chosen
							// number.
							if (! check1Box.isChecked())
								size = -1;
							if (! check2Box.isChecked())
								count = -1;
							// The reference is taken before cachedResults may be cleared, so the
							// search still receives the choices. When only the current dictionary
							// is enabled the cache is dropped, and the next dialog rebuilds it
							// with all flags off.
							List<AppInfo> cachedSubNodes = cachedResults;
							if (cachedResults.size() > 0)
							{
								int k = 0;
								for (int i = 0; i < cachedResults.size(); i++)
									if (cachedResults.get(i).enabled)
										k++;
								if (k == 1 && selectedIndex2 >= 0 && selectedIndex2 < cachedResults.size() && cachedResults.get(selectedIndex2).enabled)
									cachedResults = null;
							}
							startFuzzySearch(fuzzyQuery, cachedSubNodes, size, count);
						}
					}
				});

		builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});	
		builder.show();
		
		updateSearchFocus(input, true, autoIme, 200);
	}

	/**
	 * Posts arg1 0 at start, then arg1 1 with tick 1, 2 and 3 about one second apart, then arg1 2
	 * with baseValue + tick. With restart(3) the last message carries 3 + 4 = 7. Setting cancelled
	 * stops further messages, but a sleep already in progress is waited out.
	 */
	public class CountdownThread extends Thread
	{
		/**
		 * volatile so that a cancel set from another thread is seen by the loop.
		 */
		public volatile boolean cancelled = false;
		private int baseValue = -1;
		private int tick = 1;
		/**
		 * Meant to be called before start(). Resetting tick during a run lengthens the count.
		 */
		public void restart(int baseValue)
		{
			this.baseValue = baseValue;
			tick = 1;
		}
		@Override
		public void run()
		{
			Message msg = new Message();
			msg.arg1 = 0;
			actionHandler.sendMessage(msg);
			while (tick < 4 && !cancelled)
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				msg = new Message();
				msg.arg1 = 1;
				msg.arg2 = tick;
				actionHandler.sendMessage(msg);
				tick++;
			}
			if (!cancelled)
			{
				msg = new Message();
				msg.arg1 = 2;
				msg.arg2 = baseValue + tick;
				actionHandler.sendMessage(msg);
			}
		}
	}

	private CountdownThread countdownThread = null;
	
	/**
	 * More than three fuzzy searches (fuzzySum > 3) block the full search. Otherwise the dialog
	 * opens at once if adLoaded, else a new countdown thread is started and replaces the field.
	 */
	private void requestFullSearch()
	{
		if (fuzzySum > 3)
		{
			showToast(getResources().getString(R.string.msg_search_limit), true);
		}
		else
		{
			if (adLoaded)
				showFullSearchDialog();
			else
			{
				countdownThread = new CountdownThread();
				countdownThread.restart(3);
				countdownThread.start();
			}
		}
	}

	private void showFullSearchDialog() {
		LayoutInflater flater = LayoutInflater.from(this);
		View view = flater.inflate(R.layout.full_dlg_input, null);
		final EditText input = (EditText) view.findViewById(R.id.editText1);
		final CheckBox selectAllBox = (CheckBox) view.findViewById(R.id.checkBox1);
		final CheckBox oldModeBox = (CheckBox) view.findViewById(R.id.checkBox2);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_full_search_title);
		
		builder.setView(view);
		// With no earlier full-search query, the dialog starts from the main search box text.
		if (fullQuery == null || fullQuery.length() == 0)
			input.setText(searchInput.getText().toString());
		else
			input.setText(fullQuery);
		input.selectAll();

		final CheckBox check1Box = (CheckBox) view.findViewById(R.id.check_limit1);
		final CheckBox check2Box = (CheckBox) view.findViewById(R.id.check_limit2);
		// This checkbox is stored as FullSearchCheck3, defaults to off and is passed to
		// startFullSearch as its last argument.
		final CheckBox check3Box = oldModeBox;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		check1Box.setChecked(sp.getBoolean("FullSearchCheck1", true));
		check2Box.setChecked(sp.getBoolean("FullSearchCheck2", true));
		check3Box.setChecked(sp.getBoolean("FullSearchCheck3", false));
		final int[] sizeIndex = new int[]{sp.getInt("FullSearchSpinner1", 2)};
		if (sizeIndex[0] < 0 || sizeIndex[0] > 7)
			sizeIndex[0] = 2;
		final int[] limitIndex = new int[]{sp.getInt("FullSearchSpinner2", 3)};
		if (limitIndex[0] < 0 || limitIndex[0] > 3)
			limitIndex[0] = 3;
		final String[] dataList1 = new String[]{"10", "50", "100", "200", "300", "500", "1000", "10000"};
		final int[] intList1 = new int[]{10, 50, 100, 200, 300, 500, 1000, 10000};	
		final Spinner searchSizeSpinner = (Spinner)view.findViewById(R.id.spinner1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataList1);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		searchSizeSpinner.setAdapter(adapter);
		searchSizeSpinner.setSelection(sizeIndex[0], true);
		searchSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				sizeIndex[0] = arg2;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		final String[] dataList2 = new String[]{"100", "1000", "10000", "100000"};
		final int[] intList2 = new int[]{100, 1000, 10000, 100000};	
		final Spinner limitSizeSpinner = (Spinner)view.findViewById(R.id.spinner2);
		ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataList2);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		limitSizeSpinner.setAdapter(adapter2);
		limitSizeSpinner.setSelection(limitIndex[0], true);
		limitSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				limitIndex[0] = arg2;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		final ImageView moreImage = (ImageView) view.findViewById(R.id.imageView1);
		final LinearLayout ll1 = (LinearLayout) view.findViewById(R.id.morelinearLayout1);
		final LinearLayout ll2 = (LinearLayout) view.findViewById(R.id.morelinearLayout2);
		ll1.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {	
				if (ll2.getVisibility() == View.GONE)
				{
					updateSearchFocus(input, false, autoIme, 200);
					ll2.setVisibility(View.VISIBLE);
					moreImage.setImageResource(R.drawable.dlg_bt_more2);
				}
				else
				{
					ll2.setVisibility(View.GONE);
					moreImage.setImageResource(R.drawable.dlg_bt_more1);
				}
			}
		});
		final ListView listView = (ListView) view.findViewById(R.id.listView1);
		// Same remapping as in the fuzzy dialog. Example: current index 3 with entries 1 and 2
		// unlisted gives 1.
		int selectedIndex = engine.getDictList().getCurrentIndex();
		// the current index is shifted down for every dictionary before it that is not listed
		if (cachedResults == null)
		{
			cachedResults = new ArrayList<AppInfo>();
			int count = engine.getDictList().getCount();
			int j = 0;
			for (int i = 0; i < count; i ++)
			{
				Record record = engine.getDictList().getDict(i);
				if (record !=  null && record.visible && ! record.expandable)
				{
					AppInfo info = new AppInfo();
					info.iconUrl = record.iconUrl;
					info.level = record.level;
					info.icon = record.icon;
					info.index = i;
					info.enabled = false;
					cachedResults.add(info);
					j ++;
				}
				else
					if (j < selectedIndex)
						selectedIndex--;
			}
		}
		else
		{
			// The cached list and its enabled flags are reused, and only selectedIndex is
			// remapped.
			int count = engine.getDictList().getCount();
			int j = 0;
			for (int i = 0; i < count; i ++)
			{
				Record record = engine.getDictList().getDict(i);
				if (record == null || ! record.visible || record.expandable)
				{
					if (j < selectedIndex)
						selectedIndex--;
				}
				else
					j++;
			}
		}
		if (cachedResults.size() > 0)
		{
			int k = 0;
			for (int i = 0; i < cachedResults.size(); i++)
				if (cachedResults.get(i).enabled)
					k++;
			if (k == cachedResults.size())
				selectAllBox.setChecked(true);
			else if (k == 0 && selectedIndex >= 0 && selectedIndex < cachedResults.size())
				cachedResults.get(selectedIndex).enabled = true;
			final ItemAdapter itemAdapter = new ItemAdapter(this, cachedResults, 2, selectedIndex);
			listView.setAdapter(itemAdapter);
			listView.setSelection(selectedIndex);
			listView.setOnItemClickListener(new ListView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> ar, View view, int position,
						long id) {
					cachedResults.get(position).enabled = !cachedResults.get(position).enabled;
					itemAdapter.notifyDataSetChanged();
				}
			});
			final int checkedIndex = selectedIndex;
			selectAllBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					boolean selectAll = selectAllBox.isChecked();
					int count = cachedResults.size();
					if (selectAll){
						for (int i = 0; i < count; i++)
							cachedResults.get(i).enabled = true;
					}else{
						for (int i = 0; i < count; i++)
							cachedResults.get(i).enabled = false;
						if (checkedIndex >= 0 && checkedIndex < cachedResults.size())
							cachedResults.get(checkedIndex).enabled = true;
					}
					itemAdapter.notifyDataSetChanged();
				}
			});
		}
		final int selectedIndex2 = selectedIndex;
		builder.setPositiveButton(R.string.dialog_button_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
						SharedPreferences.Editor spe = sp.edit();
						spe.putBoolean("FullSearchCheck1", check1Box.isChecked());
						spe.putBoolean("FullSearchCheck2", check2Box.isChecked());
						spe.putBoolean("FullSearchCheck3", check3Box.isChecked());
						spe.putInt("FullSearchSpinner1", sizeIndex[0]);
						spe.putInt("FullSearchSpinner2", limitIndex[0]);
						spe.commit();

						updateSearchFocus(input, false, false, 100);
						fullQuery = input.getText().toString();
						if (fullQuery != null && fullQuery.length() >= 1)
						{
							if (fullSearchHandler == null)
								fullSearchHandler = new FullSearchHandler();

							// Unlike the fuzzy dialog, the query is passed on without wildcard
							// rewriting.
							int size = intList1[sizeIndex[0]];
							int count = intList2[limitIndex[0]];
							if (! check1Box.isChecked())
								size = -1;
							if (! check2Box.isChecked())
								count = -1;
							
							// The reference is kept before cachedResults may be cleared. A
							// selection of only the current dictionary drops the cache, so the
							// next dialog rebuilds it.
							List<AppInfo> cachedSubNodes = cachedResults;
							if (cachedResults.size() > 0)
							{
								int k = 0;
								for (int i = 0; i < cachedResults.size(); i++)
									if (cachedResults.get(i).enabled)
										k++;
								if (k == 1 && selectedIndex2 >= 0 && selectedIndex2 < cachedResults.size() && cachedResults.get(selectedIndex2).enabled)
									cachedResults = null;
							}
							startFullSearch(fullQuery, cachedSubNodes, size, count, check3Box.isChecked());
						}
					}
				});

		builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});	
		builder.show();
		updateSearchFocus(input, true, autoIme, 200);
	}
}
