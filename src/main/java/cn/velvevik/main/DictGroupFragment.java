/*
 * Shows the group names from dictManager.configStore in a DragListView. Every edit goes through a
 * configStore call that returns a boolean, and only a true result leads to save() and then
 * refresh(). refresh() fetches the names again and hands them to the adapter. A row's adapter
 * position is passed unchanged as the group index to moveGroup, renameGroup, removeGroup and
 * openDictPage. onCreate must run before onCreateView, because the view reads activity and
 * dictManager, which onCreate sets.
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import cn.velvevik.bluedict.R;
import cn.velvevik.lib.DictManager;

import java.util.List;

/**
 * Tab 1 of the dictionary manager: the dictionary groups (profiles) saved from tab 0. Tapping a
 * group loads it into tab 0; the row handle drags a group to another place; a long press renames or
 * deletes it; the menu makes one group per dictionary folder. Every change is saved at once.
 */
public class DictGroupFragment extends Fragment {
	/**
	 * Static, so newInstance returns the same fragment object on every call after the first.
	 */
	static DictGroupFragment instance = null;

	private DictManageActivity activity;
	private DictManager dictManager;
	private DragListView dragListView = null;
	private GroupAdapter adapter = null;
	int lightTheme = 1;// 0: dark theme, otherwise light

	public static DictGroupFragment newInstance(int sectionNumber) {
		if (instance == null)
			instance = new DictGroupFragment();
		return instance;
	}

	/**
	 * Before onCreateView the adapter is null, so a refresh at that point does nothing.
	 */
	public void refresh() {
		if (adapter != null)
			adapter.setNames(dictManager.configStore.getGroupNames());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The cast requires the host to be a DictManageActivity. The theme is read once here, so
		// the row text colour follows the theme that was current when the fragment was created.
		activity = (DictManageActivity) getActivity();
		lightTheme = activity.getLightTheme();
		dictManager = MainApp.getDictEngine().getDictManager();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_dict_manage, null);
		dragListView = (DragListView) rootView.findViewById(R.id.drag_list);
		// The adapter's positions are the configStore group indices that the drop, rename and
		// delete handlers pass on.
		adapter = new GroupAdapter(getActivity(), dictManager.configStore.getGroupNames());
		dragListView.setLayoutAnimation(activity.layoutAnimation);
		dragListView.setAdapter(adapter);
		dragListView.setDropListener(dropListener);
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// While the drawer is open, this fragment adds no menu items.
		if (!activity.isDrawerOpen())
			inflater.inflate(R.menu.dict_group, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_group_import:
			// The second argument is false. The list is saved and reloaded only when importFiles
			// returns true.
			if (dictManager.configStore.importFiles(dictManager.getEntries(), false)) {
				dictManager.configStore.save();
				refresh();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * When the tab is hidden, a drag in progress is stopped so that it does not continue on a list
	 * the user cannot see. Any exception from the hint change or the stop is ignored.
	 */
	@Override
	public void setUserVisibleHint(boolean visible) {
		try {
			super.setUserVisibleHint(visible);
			if (!visible && dragListView != null)
				dragListView.stopDrag();
		} catch (Exception ex) {

		}
	}

	private DragListView.OnDropListener dropListener = new DragListView.OnDropListener() {
		@Override
		public void onDrop(int from, int to) {
			// Dropping a row back on its own place skips the store call and the save.
			if (from != to && dictManager.configStore.moveGroup(from, to)) {
				dictManager.configStore.save();
				refresh();
			}
		}
	};

	private void showRenameDialog(final int position) {
		View textEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_input, null);
		final EditText editText = (EditText) textEntryView.findViewById(R.id.editText1);
		final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown as soon as the dialog opens. Both buttons hide it again through
		// the edit field's window token.
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		editText.setText((String) adapter.getItem(position));
		editText.selectAll();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.action_mode_rename);
		builder.setView(textEntryView);
		builder.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				String str = editText.getText().toString();
				// An empty name is ignored. If renameGroup returns false, nothing is saved.
				if (!str.equals("") && dictManager.configStore.renameGroup(str, position)) {
					dictManager.configStore.save();
					refresh();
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

	private void showItemMenu(final int position) {
		ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(activity,
				R.layout.item_dialog_select, getResources().getStringArray(R.array.group_list_menu));
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert.setTitle((String) adapter.getItem(position));
		// -1 leaves no item checked. The index chosen follows the order of the group_list_menu
		// array: 0 renames and 1 deletes.
		alert.setSingleChoiceItems(menuAdapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showRenameDialog(position);
					break;
				case 1:
					if (dictManager.configStore.removeGroup(position)) {
						dictManager.configStore.save();
						refresh();
					}
					break;
				}
				// The menu is closed after every choice; for a rename, showRenameDialog has
				// already opened its own dialog.
				dialog.dismiss();
			}
		});
		alert.show();
	}

	public class GroupAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<String> names;

		public GroupAdapter(Context context, List<String> names) {
			inflater = LayoutInflater.from(context);
			this.names = names;
		}

		public void setNames(List<String> names) {
			this.names = names;
			notifyDataSetChanged();
		}

		public int getCount() {
			// A null name list shows as an empty list instead of failing.
			return names == null ? 0 : names.size();
		}

		public Object getItem(int position) {
			return names.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows get new listeners on every call, so each listener captures the
			// position the row now shows.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_dict_group, null);
			TextView nameView = (TextView) convertView.findViewById(R.id.dict_name_textview);
			nameView.setText(names.get(position));
			// lightTheme 0 means the dark theme, which takes white text; any other value gives
			// black.
			nameView.setTextColor(lightTheme == 0 ? Color.WHITE : Color.BLACK);
			// Only the name text reacts to taps and long presses, which leaves the rest of the row
			// to the drag handling.
			nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.openDictPage(position);
				}
			});
			nameView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showItemMenu(position);
					return true;
				}
			});
			return convertView;
		}
	}
}
