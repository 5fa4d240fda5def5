package cn.velvevik.lib;

import android.graphics.drawable.Drawable;

public class AppInfo {
	public String label;
	public Drawable icon;
	public int category;
	public int versionCode;
	public boolean enabled;

	public AppInfo() {
	}
}
