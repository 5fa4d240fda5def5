/*
 * One directory entry with a type and a check flag, and a comparator ordering entries by type
 * ascending, then by name ignoring case.
 */
package cn.velvevik.lib;

import java.util.Comparator;

public class FileEntry implements Comparator {
	public static final int DATAFILE = 2;
	public String name;
	public int type;
	public boolean checked;
	
	public FileEntry() {
	}
	
	public int compareEntries(FileEntry obj1, FileEntry obj2) {
		if (obj1.type != obj2.type)
			return obj1.type - obj2.type;
		return obj1.name.compareToIgnoreCase(obj2.name);
	}
	
	@Override
	public int compare(Object arg0, Object arg1) {
		return compareEntries((FileEntry)arg0, (FileEntry)arg1);
	}

}
