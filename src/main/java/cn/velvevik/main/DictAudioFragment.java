/*
 * Lists the shared dictionary manager's audio entries in a draggable list where the user can
 * reorder entries by dragging, toggle an entry's disabled flag by tapping its title or path, and
 * check one row to rename it from the options menu. The adapter works on the manager's own
 * audioEntries list, so moves, renames and toggles change that list directly. The adapter's
 * selectedPosition is the shared state: checkbox clicks and drags update it, and it decides
 * whether the rename menu item is visible. onCreate must run before onCreateView, because the view
 * needs dictManager and the host activity.
 */
package cn.velvevik.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.DictManager;
import cn.velvevik.lib.ListEntry;

import java.util.List;

public class DictAudioFragment extends Fragment {
	/**
	 * Shared instance, created on the first getInstance call and returned by every later call.
	 */
	static DictAudioFragment instance = null;

	private Menu menu = null;
	private DictManager dictManager;
	private SearchController engine;
	private DragListView dragListView = null;
	private AudioFileAdapter adapter;
	private DictManageActivity activity;
	int lightTheme = 1;// 0: dark theme, otherwise light

	public static DictAudioFragment getInstance(int sectionNumber) {
		if (instance == null)
			instance = new DictAudioFragment();
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_dict_manage, null);
		dragListView = (DragListView) rootView.findViewById(R.id.drag_list);
		// The adapter holds the manager's list itself, so edits made through the adapter land in
		// dictManager.audioEntries.
		adapter = new AudioFileAdapter(getActivity(), dictManager.audioEntries);
		dragListView.setLayoutAnimation(activity.layoutAnimation);
		dragListView.setAdapter(adapter);
		dragListView.setDropListener(dropListener);
		return rootView;
	}

	/**
	 * Points the adapter at the manager's current list again and redraws it; the rename dialog
	 * calls this after changing a title.
	 */
	public void refreshList() {
		adapter.setItems(dictManager.audioEntries);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		activity = (DictManageActivity) getActivity();
		lightTheme = activity.getLightTheme();
		engine = MainApp.getDictEngine();
		dictManager = engine.getDictManager();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		super.onCreateOptionsMenu(menu, inflater);
		// While the drawer is open no menu is inflated and the menu field keeps whatever it held
		// before.
		if (!activity.isDrawerOpen()) {
			inflater.inflate(R.menu.dict_audiofile, menu);
			int position = adapter.getSelectedPosition();
			// selectedPosition is -1 when no row is checked, so rename is offered only while one
			// row is checked.
			menu.findItem(R.id.menu_rename).setVisible(position >= 0);
			this.menu = menu;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_rename: {
			int position = adapter.getSelectedPosition();
			if (position >= 0)
				adapter.showRenameDialog(position);
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		try {
			// Hiding this page ends any drag still in progress; an exception from the base call or
			// from stopDrag is ignored.
			super.setUserVisibleHint(visible);
			if (!visible && dragListView != null)
				dragListView.stopDrag();
		} catch (Exception ex) {

		}
	}

	private DragListView.OnDropListener dropListener = new DragListView.OnDropListener() {
		@Override
		public void onDrop(int from, int to) {
			// moveItem does not redraw the list, so the adapter is notified here.
			adapter.moveItem(from, to);
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Caches a row's three child views; getView stores it as the row view's tag so a reused view
	 * skips the findViewById lookups.
	 */
	public final class ViewHolder {
		public TextView titleView;
		public TextView subTitleView;
		public CheckBox checkBox;
	}

	public class AudioFileAdapter extends BaseAdapter {
		/**
		 * Reused across getView calls; it holds the holder of the row bound most recently.
		 */
		ViewHolder holder = null;
		private LayoutInflater inflater;
		List<ListEntry> items;
		/**
		 * -1 means no row is checked; selectedCheckBox is the on-screen box showing that row, or
		 * null when no visible view shows it.
		 */
		int selectedPosition = -1;
		CheckBox selectedCheckBox = null;

		public AudioFileAdapter(Context context, List<ListEntry> items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		/**
		 * Forces the soft keyboard up before showing a dialog prefilled with the current title,
		 * all of it selected, and both buttons hide the keyboard again.
		 */
		public void showRenameDialog(final int position) {

			LayoutInflater factory = LayoutInflater.from(getActivity());
			final View textEntryView = factory.inflate(R.layout.dlg_input, null);

			final EditText editText = (EditText) textEntryView.findViewById(R.id.editText1);
			final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			if (position < items.size()) {
				editText.setText(items.get(position).title);
				editText.selectAll();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.action_mode_rename);
			builder.setView(textEntryView);
			builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					String str = editText.getText().toString();
					// Empty input keeps the old title.
					if (str != null && !str.equals("")) {
						items.get(position).title = str;
						refreshList();
					}
				}
			});
			builder.setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				}
			});
			builder.show();
		}

		/**
		 * Only swaps the list reference and redraws; the checked position is left as it was.
		 */
		public void setItems(List<ListEntry> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		/**
		 * Example: for [A,B,C,D] with from 1 and to 3, removing B gives [A,C,D] of size 3; since
		 * to is not below 3 B is appended, giving [A,C,D,B]. Out-of-range or equal indexes leave
		 * the list unchanged and return false.
		 */
		public boolean moveItem(int from, int to) {
			boolean hasChanged = false;
			if (from >= 0 && from < items.size() && to >= 0 && to < items.size() && from != to) {
				ListEntry entryMoved = items.get(from);
				items.remove(from);
				if (to < items.size())
					items.add(to, entryMoved);
				else
					items.add(entryMoved);
				hasChanged = true;
				// The checked row keeps its check: the moved row lands at to, the rows between shift by one.
				if (selectedPosition == from)
					selectedPosition = to;
				else if (from < selectedPosition && selectedPosition <= to)
					selectedPosition--;
				else if (to <= selectedPosition && selectedPosition < from)
					selectedPosition++;
			}
			return hasChanged;
		}

		public int getCount() {
			// A null list shows as zero rows.
			return items == null ? 0 : items.size();
		}

		public Object getItem(int position) {
			return items == null ? null : items.get(position);
		}

		public long getItemId(int position) {
			// The id is the position, so a row's id changes when it is moved.
			return position;
		}

		/**
		 * Flips the disabled flag of the row it was bound to and recolors that title in place
		 * rather than redrawing the list.
		 */
		class TitleClickListener implements View.OnClickListener {
			TextView titleView;
			private int position;

			TitleClickListener(int i, TextView textView) {
				position = i;
				titleView = textView;
			}

			@Override
			public void onClick(View view) {
				if (position < items.size()) {
					items.get(position).disabled = !items.get(position).disabled;
					if (!items.get(position).disabled)
						titleView.setTextColor(lightTheme == 0 ? Color.WHITE : Color.BLACK);
					else
						titleView.setTextColor(0xAAAAAAAA);
				}
			}
		}

		/**
		 * Keeps at most one box checked: clearing the previous box first, then either deselecting
		 * when the same row is clicked again or selecting this row, and finally updating the
		 * rename item.
		 */
		class CheckBoxClickListener implements View.OnClickListener {
			private int position;
			CheckBox checkBox;

			CheckBoxClickListener(int i, CheckBox chk) {
				position = i;
				checkBox = chk;
			}

			@Override
			public void onClick(View view) {
				if (selectedCheckBox != null)
					selectedCheckBox.setChecked(false);
				if (position == selectedPosition) {
					selectedPosition = -1;
					selectedCheckBox = null;
				} else {
					selectedPosition = position;
					selectedCheckBox = checkBox;
				}
				if (menu != null)
					menu.findItem(R.id.menu_rename).setVisible(selectedPosition >= 0);
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_dict_audiofile, null);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				holder.titleView = (TextView) convertView.findViewById(R.id.mainTitle);
				holder.subTitleView = (TextView) convertView.findViewById(R.id.subTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (items.get(position).disabled)
				holder.titleView.setTextColor(0xAAAAAAAA);
			else
				holder.titleView.setTextColor(lightTheme == 0 ? Color.WHITE : Color.BLACK);

			holder.titleView.setText(items.get(position).title);
			holder.subTitleView.setText(items.get(position).path);
			// A reused row view shows the check of the row it now holds.
			holder.checkBox.setChecked(position == selectedPosition);
			// Keeps selectedCheckBox pointing at whichever view now shows the checked row, and
			// drops it when that view has been reused for another row.
			if (position == selectedPosition)
				selectedCheckBox = holder.checkBox;
			else if (selectedCheckBox == holder.checkBox)
				selectedCheckBox = null;

			// New listeners on every bind, because each one carries the position of the row the
			// view now shows.
			TitleClickListener titleListener = new TitleClickListener(position, holder.titleView);
			CheckBoxClickListener boxListener = new CheckBoxClickListener(position, holder.checkBox);
			holder.titleView.setOnClickListener(titleListener);
			holder.subTitleView.setOnClickListener(titleListener);
			holder.checkBox.setOnClickListener(boxListener);
			return convertView;
		}
	}
}
