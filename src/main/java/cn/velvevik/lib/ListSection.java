/*
 * A titled section holding a list of ItemState entries and the layout that shows them.
 */
package cn.velvevik.lib;

import android.widget.LinearLayout;

import java.util.List;

public class ListSection {
	public int id;
	public String title;
	public int type;
	public List<ItemState> items;
	public LinearLayout container;

	public ListSection() {
		id = 0;
		title = null;
		type = 0;
		items = null;
	}
}
