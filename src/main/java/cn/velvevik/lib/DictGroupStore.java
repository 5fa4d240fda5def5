/*
 * Keeps named groups of file names in memory and stores them in the "Config" shared preferences.
 * load reads the stored groups. Each mutator changes the list and sets dirty, and save writes the
 * whole list back only when dirty is set. loadGroup and updateGroupFiles work on a caller's list
 * of Record entries. loadGroup reorders and enables that list from a group, and updateGroupFiles
 * copies its enabled names back into a group.
 */
package cn.velvevik.lib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DictGroupStore {
	private List<DictGroup> groups = new ArrayList<DictGroup>();
	private boolean dirty = false;
	Context context;
	
	public DictGroupStore(Context ctx) {
		context = ctx;
	}
	
	/**
	 * Matches fileName ignoring case and returns the first matching index, or -1.
	 */
	private int findIndexByName(List<Record> list, String name) {
		int i, pos = -1;
		
		for (i = 0; i < list.size(); i++)
			if (list.get(i).fileName.compareToIgnoreCase(name) == 0) {
				pos = i;
				break;
			}
		return pos;
	}
	
	/**
	 * Returns the name of the directory that directly holds the file: "/sdcard/dicts/a" gives
	 * "dicts". When the path has fewer than two slashes, as in "/a" or "dicts/a", pos2 ends up 0
	 * and null is returned.
	 */
	private String parentDirName(String path) {
		String dir = null;
		int pos, pos2;
		
		pos = path.lastIndexOf('/');
		if (pos >= 0) {
			pos2 = path.lastIndexOf('/', pos - 1);
			++pos2;
			if (pos2 > 0)
				dir = path.substring(pos2, pos);
		}
		
		return dir;
	}
	
	private void disableAll(List<Record> list) {
		int i;
		
		for (i = 0; i < list.size(); i++)
			list.get(i).disabled = true;
	}
	
	/**
	 * Enables the record at pos and moves it to the front, shifting the records before it down by
	 * one.
	 */
	private boolean moveToTop(List<Record> list, int pos) {
		if (pos < 0 || pos > list.size())
			return false;
		if (pos == 0) {
			list.get(0).disabled = false;
			return true;
		}
		Record item = list.get(pos);
		item.disabled = false;
		list.remove(pos);
		list.add(0, item);
		return true;
	}

	private DictGroup findGroup(String name) {
		int i;
		
		for (i = 0; i < groups.size(); i++)
			if (groups.get(i).name.equalsIgnoreCase(name))
				return groups.get(i);
		return null;
	}
	
	/**
	 * editor.clear() first erases every key in "Config", so groups removed since the last save
	 * leave no stale keys behind. Keys are Size, Name<i>, Sum_<i> and Name_<i>_<j>, the layout
	 * that load reads.
	 */
	public void save() {
		if (dirty) {
			SharedPreferences sp = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.clear();
			int i, j, size, sum;
			size = groups.size();
			editor.putInt("Size", size);
			for (i = 0; i < size; i++) {
				DictGroup group = groups.get(i);
				editor.putString("Name" + i, group.name);
				sum = group.files.size();
				editor.putInt("Sum_" + i, sum);
				for (j = 0; j < sum; j++)
					editor.putString("Name_" + i + "_" + j, group.files.get(j));
			}
			editor.commit();
			dirty = false;
		}
	}
	
	public boolean removeGroup(int pos) {
		int size;
		size = groups.size();
		if (pos < 0 || pos >= size)
			return false;
		groups.remove(pos);
		dirty = true;
		return true;
	}
	
	/**
	 * The item is removed first, so to counts positions in the shortened list, and a to at or past
	 * its end appends. With [A,B,C], moving 0 to 2 gives [B,C,A].
	 */
	public boolean moveGroup(int from, int to) {
		if (from < 0 || from > groups.size())
			return false;
		if (to < 0 || to > groups.size())
			return false;
		DictGroup group = groups.get(from);
		groups.remove(from);
		if (to < groups.size())
			groups.add(to, group);
		else
			groups.add(group);
		dirty = true;
		return true;
	}
	
	/**
	 * Replaces the group's file list with the names of the enabled records, in list order.
	 */
	public boolean updateGroupFiles(int pos, List<Record> list) {
		int i, size, total;
		size = groups.size();
		if (pos < 0 || pos >= size)
			return false;
		total = list.size();
		DictGroup group = groups.get(pos);
		group.files.clear();
		for (i = 0; i < total; i++)
			if (!list.get(i).disabled)
				group.files.add(list.get(i).fileName);
		dirty = true;
		return true;
	}
	
	public boolean loadGroup(int pos, List<Record> list, String path) {
		int idx, size, total;
		size = groups.size();
		if (pos < 0 || pos >= size)
			return false;
		DictGroup group = groups.get(pos);
		total = group.files.size();
		// move the group's files to the top, in the group's order
		disableAll(list);
		// Going through the group from last to first lets earlier names end up above later ones.
		// With list [A,B,C,D] and group [C,A], A is already first and is only enabled, then C
		// moves up, giving [C,A,B,D] with B and D disabled. Group names that are not in the list
		// are skipped.
		for (idx = total - 1; idx >= 0; idx--) {
			pos = findIndexByName(list, group.files.get(idx));
			if (pos >= 0)
				moveToTop(list, pos);
		}
		// After reordering, each opened record's reader gets its new index and the path.
		for (idx = 0; idx < list.size(); idx++)
			if (list.get(idx).opened) {
				MdxDictionary node = list.get(idx).mdxReader;
				node.setBasePath(idx, path);
			}
		return true;
	}

	public boolean renameGroup(String name, int pos) {
		int size;
		size = groups.size();
		if (pos < 0 || pos >= size)
			return false;
		groups.get(pos).name = name;
		dirty = true;
		return true;
	}
	
	/**
	 * An empty list is rejected. Only enabled records join the group, so the group can still be
	 * empty if every record is disabled.
	 */
	public boolean addGroup(String name, List<Record> list) {
		int i, size;
		size = list.size();
		if (size <= 0)
			return false;
		DictGroup group = new DictGroup();
		group.name = name;
		group.files = new ArrayList<String>();
		for (i = 0; i < size; i++)
			if (!list.get(i).disabled) {
				group.files.add(list.get(i).fileName);
			}
		groups.add(group);
		dirty = true;
		return true;
	}
	
	/**
	 * Groups records by parent directory name, creating a group when needed and skipping a file
	 * name the group already holds (compared ignoring case). removeExist drops all existing groups
	 * first; otherwise imported files merge into groups of the same name. Groups are then sorted
	 * by name ignoring case.
	 */
	public boolean importFiles(List<Record> list, boolean removeExist) {
		int i, j, size;
		
		size = list.size();
		if (size <= 0)
			return false;
		if (removeExist)
			groups.clear();
		for (i = 0; i < size; i++) {
			String name = parentDirName(list.get(i).path);
			DictGroup group = findGroup(name);
			if (group == null) {
				group = new DictGroup();
				group.name = name;
				group.files = new ArrayList<String>();
				groups.add(group);
			}
			String file = list.get(i).fileName;
			int sum = group.files.size();
			boolean flag = false;
			for (j = 0; j < sum; j++)
				if (group.files.get(j).equalsIgnoreCase(file))
					flag = true;
			if (!flag)
				group.files.add(file);
		}
		DictGroup comparator = new DictGroup();
		Collections.sort(groups, comparator);
		dirty = true;
		return true;
	}
	
	/**
	 * Appends to groups rather than replacing them and leaves dirty unchanged. Missing keys fall
	 * back to 0 and "". Returns the stored group count.
	 */
	public int load() {
		SharedPreferences sp = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		int i, j, size, sum;
		size = sp.getInt("Size", 0);
		for (i = 0; i < size; i++) {
			DictGroup group = new DictGroup();
			sum = sp.getInt("Sum_" + i, 0);
			group.name = sp.getString("Name" + i, "");
			group.files = new ArrayList<String>();
			for (j = 0; j < sum; j++) {
				group.files.add(sp.getString("Name_" + i + "_" + j, ""));
			}
			groups.add(group);
		}
		return size;
	}
	
	/**
	 * Returns null, not an empty list, when there are no groups.
	 */
	public List<String> getGroupNames() {
		List<String> names = null;
		
		int size = groups.size();
		if (size == 0)
			return null;
		names = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			names.add(groups.get(i).name);
		}
		return names;
	}
	
}
