/*
 * Scrolls a view vertically to a fraction of a fixed maximum, clamped to that range, minus an
 * offset.
 */
package cn.ralvitor.ecalendar.common;

import android.view.View;

/**
 * 获取view滚动辅助类
 * 
 */
public class ViewScroller {

	private View view;
	private int maxScrollY;

	public ViewScroller(View view, int maxScrollY) {
		this.view = view;
		this.maxScrollY = maxScrollY;
	}

	/**
	 * 按比例滚动到指定位置
	 * @param ratio 当前滚动位置占最大滚动位置的百分比
	 * @param offset 指定位置偏移值
	 */
	public void scrollByRatio(float ratio, int offset) {
		// For example, maxScrollY 400 and ratio 0.5 give 200, and offset 20 scrolls to 180; ratios
		// outside 0 to 1 are clamped first.
		int ratioScrollY = (int) (maxScrollY * ratio);
		if (ratioScrollY > maxScrollY) {
			ratioScrollY = maxScrollY;
		} else if (ratioScrollY < 0) {
			ratioScrollY = 0;
		}
		if (view.getScrollY() != ratioScrollY) {
			view.scrollTo(0, ratioScrollY - offset);
		}
	}

}
