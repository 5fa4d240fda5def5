package cn.velvevik.lib;

import android.widget.LinearLayout;

import java.util.List;

public class ListSection {
	public int level;
	public String title;
	public int count;
	public List<ItemState> items;
	public LinearLayout container;

	public ListSection() {
		level = 0;
		title = null;
		count = 0;
		items = null;
	}
}
