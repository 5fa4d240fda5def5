/*
 * Turns a list of FileEntry items into list rows, binding only each entry's name. It handles path,
 * items and sorting the same way as FileListAdapter, but has no checkboxes.
 */
package cn.velvevik.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvevik.bluedict.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<FileEntry> items = null;
	private String path = null;
	
	public FolderListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		items = new ArrayList<FileEntry>();
	}
	
	public FileEntry getEntry(int pos) {
		return items.get(pos);
	}
	
	public String getPath() {
		return path;
	}
	
	/**
	 * Adds a trailing slash when missing, so "/sdcard" is stored as "/sdcard/".
	 */
	public void setPath(String p) {
		if (p.endsWith("/"))
			path = p;
		else
			path = p + "/";
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy.
	 */
	public void setItems(List<FileEntry> names) {
		items = names;
	}
	
	public int getItemType(int pos) {
		return getEntry(pos).type;
	}
	
	/**
	 * Sorts in place by type, then by name ignoring case, using FileEntry's comparator.
	 */
	public void sortItems() {
		FileEntry obj = new FileEntry();
		Collections.sort(items, obj);
	}
	
	public void clearItems() {
		items.clear();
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
	 * Rows are reused through a FolderViewHolder tag, and each bind updates only the name text.
	 */
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		FolderViewHolder holder;
		
		if (view == null) {
			holder = new FolderViewHolder();
			view = inflater.inflate(R.layout.dlg_folder_list, null);
			holder.icon = (ImageView) view.findViewById(R.id.imageView1);
			holder.nameView = (TextView) view.findViewById(R.id.fileNameView1);
			view.setTag(holder);
		} else {
			holder = (FolderViewHolder) view.getTag();
		}
		
		holder.nameView.setText(items.get(pos).name);
		
		return view;
	}

	public final class FolderViewHolder {
		public ImageView icon;
		public TextView nameView;
	}
}
