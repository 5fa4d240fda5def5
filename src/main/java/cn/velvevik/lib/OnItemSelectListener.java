package cn.velvevik.lib;

/**
 * position is the index of the tapped item in the popup's label list.
 */
public interface OnItemSelectListener {
	void onSelected(int position);
}
