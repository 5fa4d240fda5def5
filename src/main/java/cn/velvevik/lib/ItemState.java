/*
 * Serializable holder of an item's id, type, status, names, path and row View.
 */
package cn.velvevik.lib;

import android.view.View;

import java.io.Serializable;

public class ItemState implements Serializable {
	public int id = 0;
	public int type = 0;
	public int status = 0;
	public View view = null;
	public String fileName = null;
	public String name = null;
	public String path = null;

	public ItemState() {
	}
	
}
