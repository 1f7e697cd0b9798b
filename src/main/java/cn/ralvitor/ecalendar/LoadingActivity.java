package cn.ralvitor.ecalendar;

/**
 * The splash under the name the WeChat entry screen starts: the same job as ECalendar.
 */
public class LoadingActivity extends ECalendar {
}
