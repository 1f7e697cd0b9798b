/*
 * Two static fields share preloaded notebook data and a system-calendar event across the process
 * until they are reassigned.
 */
package cn.ralvitor.ecalendar.common;

import cn.ralvitor.ecalendar.refactoring.gson.bean.RecordGuideNetBean;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;

public class PreloadHolder {
    //记事本预加载数据
    public static RecordGuideNetBean.PreloadData preloadData;
    //添加系统日历预加载数据
    public static SystemCalendarEvent systemCalendar;
}
