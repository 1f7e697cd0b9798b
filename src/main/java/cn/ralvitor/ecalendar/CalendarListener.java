package cn.ralvitor.ecalendar;

import cn.ralvitor.ecalendar.bean.CnDayBean;

/**
 * Callbacks from the week, month and "my day" pages to the calendar tab that hosts them.
 */
public interface CalendarListener {

	/** The page has finished loading its data. */
	void onLoaded();

	/**
	 * The selected day changed. fromView names the page (0 week, 1 month, 2 my day) and
	 * actionType what caused it; the texts are the day's lunar year, month and date.
	 */
	void onEventsUpdated(int fromView, int actionType, int year, int month, int day, String dayText,
			String lunarText, String extra);

	/** A day cell was tapped. */
	void onDaySelected(CnDayBean day);
}
