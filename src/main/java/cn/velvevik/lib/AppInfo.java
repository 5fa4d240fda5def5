/*
 * Plain holder of a label, icon, index, color and enabled flag for one entry.
 */
package cn.velvevik.lib;

import android.graphics.drawable.Drawable;

public class AppInfo {
	public String label;
	public Drawable icon;
	public int dictIndex;
	public int color;
	public boolean enabled;

	public AppInfo() {
	}
}
