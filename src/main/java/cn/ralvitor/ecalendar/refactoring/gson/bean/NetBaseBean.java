/*
 * Base for network beans: each subclass fills itself from JSON in convert2DataBean, and getDataStr
 * serializes the object through DateUtils.toJson.
 */
package cn.ralvitor.ecalendar.refactoring.gson.bean;

import cn.ralvitor.ecalendar.common.DateUtils;

public abstract class NetBaseBean {

    public abstract void convert2DataBean(String json);

    public String getDataStr() {
        return DateUtils.toJson(this);
    }


}
