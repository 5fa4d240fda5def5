/*
 * A named list of file names that is also its own comparator, ordering groups by name ignoring
 * case.
 */
package cn.velvevik.lib;

import java.util.Comparator;
import java.util.List;

public class DictGroup implements Comparator {
	public String name;
	List<String> files;

	public DictGroup() {
	}
	
	public int compareGroups(DictGroup obj1, DictGroup obj2) {
		return obj1.name.compareToIgnoreCase(obj2.name);
	}

	@Override
	public int compare(Object arg0, Object arg1) {
		return compareGroups((DictGroup) arg0, (DictGroup) arg1);
	}

}
