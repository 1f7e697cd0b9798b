package cn.ralvitor.ecalendar.tools.systemcalendar.under4;

import cn.ralvitor.ecalendar.tools.systemcalendar.SelectSystemCalendarActivity;

/** The same device-calendar settings screen, registered for systems before Android 4.0. */
public class SelectSystemCalendarActivityUnder4 extends SelectSystemCalendarActivity {
}
