/*
 * Holds process-wide timestamp tables that throttle ad and card reports, and walks a view tree so
 * that each visible ad layout can report itself. Each table is created on first access; viewTimes
 * and pvTimes are keyed by composed strings and cardTimes by card id.
 */
package cn.ralvitor.ecalendar.common.advert;

import android.view.View;
import android.view.ViewGroup;


import java.util.Hashtable;

public class AdTimeCache {
	private static Hashtable<String, Long> viewTimes;
	private static Hashtable<Integer, Long> cardTimes;
	private static Hashtable<String, Long> pvTimes;

	public static Hashtable<String, Long> getViewTimes() {
		if (viewTimes == null) {
			viewTimes = new Hashtable<String, Long>();
		}
		return viewTimes;
	}

	// Walks the view tree and reports views of visible ad layouts; a child tagged "none" is skipped
	public static synchronized void trackViews(ViewGroup vGroup, int startY, int endY) {
		if (vGroup == null) {
			return;
		}
		try {
			if (vGroup.getVisibility() == View.VISIBLE && vGroup instanceof ETADLayout) {
				((ETADLayout) vGroup).trackView(startY, endY);
				return;
			}
			// Only visible ViewGroup children are descended into; plain views are ignored, and
			// recursion stops at the first ETADLayout on each branch.
			int childCount = vGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View child = vGroup.getChildAt(i);
				if (child.getVisibility() == View.VISIBLE && (child instanceof ViewGroup)
						&& (child.getTag() == null || !(child.getTag() instanceof String)
								|| !((String) child.getTag()).equals("none"))) {
					if (child instanceof ETADLayout) {
						((ETADLayout) child).trackView(startY, endY);
					} else {
						trackViews((ViewGroup) child, startY, endY);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the current time whenever it returns true. With an entry stamped at 0 s, a call at 8
	 * s returns false and keeps the stamp, while a call at 12 s returns true and restamps it to 12
	 * s.
	 */
	public static boolean shouldReport(String keyStr) {
		if (getViewTimes().containsKey(keyStr)) {
			long time = getViewTimes().get(keyStr);
			if (System.currentTimeMillis() - time > 10 * 1000) {
				getViewTimes().put(keyStr, System.currentTimeMillis());
			} else {
				return false;
			}
		} else {
			getViewTimes().put(keyStr, System.currentTimeMillis());
		}
		return true;
	}

	public static Hashtable<Integer, Long> getCardTimes() {
		if (cardTimes == null) {
			cardTimes = new Hashtable<Integer, Long>();
		}
		return cardTimes;
	}

	public static Hashtable<String, Long> getPvTimes() {
		if (pvTimes == null) {
			pvTimes = new Hashtable<String, Long>();
		}
		return pvTimes;
	}
}
