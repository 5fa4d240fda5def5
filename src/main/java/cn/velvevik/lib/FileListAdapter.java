/*
 * Fills a ListView with the entries of one directory, with a checkbox on data files only. Check
 * state lives in each FileEntry and is changed by CheckClickListener and the bulk check methods.
 * getCheckedPaths joins currentPath with the names of checked data files. setToolbar must be
 * called before any checkbox click, because the listener shows and hides the toolbar and its
 * buttons based on the checked count.
 */
package cn.velvevik.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.velvevik.bluedict.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<FileEntry> items = null;
	private LinearLayout toolbar = null;
	private ImageButton selectAllButton = null;
	private ImageButton unselectAllButton = null;
	private String currentPath = null;
	
	public FileListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		items = new ArrayList<FileEntry>();
	}
	
	/**
	 * Counts checked entries of any type.
	 */
	private int countChecked() {
		int sum = 0;
		int index;
		
		for (index = 0, sum = 0; index < items.size(); index++)
			if (items.get(index).checked)
				sum++;
		return sum;
	}
	
	public FileEntry getEntry(int pos) {
		return items.get(pos);
	}
	
	public String getPath() {
		return currentPath;
	}
	
	public void setToolbar(LinearLayout toolbarLayout, ImageButton selectAll, ImageButton unselectAll) {
		toolbar = toolbarLayout;
		selectAllButton = selectAll;
		unselectAllButton = unselectAll;
	}
	
	/**
	 * Ensures a trailing slash so getCheckedPaths can append names directly: "/sdcard" becomes
	 * "/sdcard/".
	 */
	public void setPath(String path) {
		if (path.endsWith("/"))
			currentPath = path;
		else
			currentPath = path + "/";
	}
	
	/**
	 * Keeps the caller's list itself, so later sortItems and clearItems change that same list.
	 */
	public void setItems(List<FileEntry> names) {
		items = names;
	}
	
	public int getItemType(int pos) {
		return getEntry(pos).type;
	}
	
	/**
	 * Orders entries by type ascending, then by name ignoring case.
	 */
	public void sortItems() {
		FileEntry obj = new FileEntry();
		Collections.sort(items, obj);
	}
	
	public void clearItems() {
		items.clear();
	}
	
	/**
	 * Refreshes the rows but does not touch the toolbar or button visibility.
	 */
	public void uncheckAll() {
		int index;
		
		for (index = 0; index < items.size(); index++)
			items.get(index).checked = false;
		notifyDataSetChanged();
	}
	
	/**
	 * Checks only data files and returns how many there are.
	 */
	public int checkAllFiles() {
		int i;
		int sum = 0;
		
		for (i = 0, sum = 0; i < items.size(); i++)
			if (items.get(i).type == FileEntry.DATAFILE) {
				items.get(i).checked = true;
				sum++;
			}
		notifyDataSetChanged();
		return sum;
	}

	public int countFiles() {
		int i;
		int sum = 0;
		
		for (i = 0, sum = 0; i < items.size(); i++)
			if (items.get(i).type == FileEntry.DATAFILE)
				sum++;
		return sum;
	}
	
	/**
	 * Only data files are returned, even if an entry of another type is marked checked.
	 */
	public List<String> getCheckedPaths() {
		int i;
		List<String> data = new ArrayList<String>();
		
		for (i = 0; i < items.size(); i++) {
			if (items.get(i).checked && items.get(i).type == FileEntry.DATAFILE)
				data.add(currentPath + items.get(i).name);
		}
		return data;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int pos) {
		return getEntry(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Reused rows keep their child views in a FileViewHolder tag, which avoids repeated
	 * findViewById. Each bind sets a new listener for pos, so a reused checkbox toggles the entry
	 * it now shows rather than the one it first showed.
	 */
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		FileViewHolder holder;
		
		if (view == null) {
			holder = new FileViewHolder();
			view = inflater.inflate(R.layout.file_list, null);
			holder.icon = (ImageView) view.findViewById(R.id.imageView1);
			holder.nameView = (TextView) view.findViewById(R.id.fileNameView1);
			holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox1);
			view.setTag(holder);
		} else {
			holder = (FileViewHolder) view.getTag();
		}
		
		holder.nameView.setText(items.get(pos).name);
		if (getItemType(pos) == FileEntry.DATAFILE) {
			holder.icon.setImageResource(R.drawable.notes);
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.checkBox.setChecked(items.get(pos).checked);
			CheckClickListener listener = new CheckClickListener(pos);
			holder.checkBox.setOnClickListener(listener);
		} else {
			// Other rows hide the checkbox completely, so an old listener left on a reused row
			// cannot be clicked.
			holder.icon.setImageResource(R.drawable.folder);
			holder.checkBox.setVisibility(View.GONE);
		}
		
		return view;
	}

	public final class FileViewHolder {
		public ImageView icon;
		public TextView nameView;
		public CheckBox checkBox;
	}
	
	/**
	 * Flips the stored flag only; the CheckBox has already redrawn itself, so notifyDataSetChanged
	 * is not needed.
	 */
	class CheckClickListener implements View.OnClickListener {
		private int position;
		
		CheckClickListener(int pos) {
			position = pos;
		}
		
		@Override
		public void onClick(View view) {
			int sum;
			
			items.get(position).checked = !items.get(position).checked;
			sum = countChecked();
			if (sum > 0) {
				if (toolbar.getVisibility() == View.GONE)
					toolbar.setVisibility(View.VISIBLE);
				if (unselectAllButton.getVisibility() == View.GONE)
					unselectAllButton.setVisibility(View.VISIBLE);
				// Select-all hides when every data file is checked: with 3 data files and 3
				// checked it hides, with 2 checked it shows.
				if (sum == countFiles())
					selectAllButton.setVisibility(View.GONE);
				else
					selectAllButton.setVisibility(View.VISIBLE);
			} else {
				// With nothing checked, the toolbar and unselect-all hide, and select-all shows
				// only if there are data files to select.
				if (toolbar.getVisibility() == View.VISIBLE)
					toolbar.setVisibility(View.GONE);
				if (unselectAllButton.getVisibility() == View.VISIBLE)
					unselectAllButton.setVisibility(View.GONE);
				if (countFiles() == 0)
					selectAllButton.setVisibility(View.GONE);
				else
					selectAllButton.setVisibility(View.VISIBLE);
			}
		}
		
	}
}
