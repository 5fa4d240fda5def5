package cn.velvevik.lib;

import android.view.View;

import java.io.Serializable;

public class ItemState implements Serializable {
	public int id = 0;
	public int flags = 0;
	public int position = 0;
	public View view = null;
	public String label = null;
	public String value = null;
	public String note = null;

	public ItemState() {
	}
	
}
