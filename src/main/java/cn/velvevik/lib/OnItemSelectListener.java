package cn.velvevik.lib;

/**
 * One int for the listener: the index of the tapped item in a popup's label list, or the
 * number of checked rows of a multi-choice list.
 */
public interface OnItemSelectListener {
	void onSelected(int position);
}
