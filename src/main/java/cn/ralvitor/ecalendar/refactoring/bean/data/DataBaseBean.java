/*
 * Alarm payload with four int fields, all 0 by default; getDataStr is inherited from DataBaseBean.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import cn.ralvitor.ecalendar.common.DateUtils;

public class DataBaseBean {

    public String getDataStr() {
        return DateUtils.toJson(this);
    }


}
