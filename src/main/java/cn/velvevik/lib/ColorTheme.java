package cn.velvevik.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * One colour scheme of the app, as MainApp.initThemes builds them. The screens read the same
 * value under different names: backColor/color/primaryColor is the toolbar colour,
 * highlightColor/hintColor the search box hint, inputBackgroundResId/editBackgroundRes the
 * search box background, contentBackColor the content area,
 * dividerResId/dividerRes the list divider and subtitleColor/infoColor the second line of a row.
 */
public class ColorTheme {
	public int themeResId;
	public int backColor;
	public int color;
	public int primaryColor;
	public int barColor;
	public int textColor;
	public int highlightColor;
	public int hintColor;
	public int inputBackgroundResId;
	public int editBackgroundRes;
	public int contentBackColor;
	public int dividerResId;
	public int dividerRes;
	public int backgroundRes;
	public int titleColor;
	public int subtitleColor;
	public int infoColor;
	public Drawable countBackground;
	public int countColor;

	public ColorTheme(Context context, int themeResId, int toolbarColor, int barColor,
			int textColor, int hintColor, int editBackgroundRes, int backgroundColor,
			int dividerRes, int itemBackgroundRes, int titleColor, int infoColor,
			int countBackColor, int countColor) {
		this.themeResId = themeResId;
		this.backColor = toolbarColor;
		this.color = toolbarColor;
		this.primaryColor = toolbarColor;
		this.barColor = barColor;
		this.textColor = textColor;
		this.highlightColor = hintColor;
		this.hintColor = hintColor;
		this.inputBackgroundResId = editBackgroundRes;
		this.editBackgroundRes = editBackgroundRes;
		this.contentBackColor = backgroundColor;
		this.dividerResId = dividerRes;
		this.dividerRes = dividerRes;
		this.backgroundRes = itemBackgroundRes;
		this.titleColor = titleColor;
		this.subtitleColor = infoColor;
		this.infoColor = infoColor;
		this.countColor = countColor;
		// The count badge of the list rows: a rounded box in countBackColor.
		GradientDrawable badge = new GradientDrawable();
		badge.setColor(countBackColor);
		badge.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
		this.countBackground = badge;
	}
}
