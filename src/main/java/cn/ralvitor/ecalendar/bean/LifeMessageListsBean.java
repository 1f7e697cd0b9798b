/*
 * Holds one page of messages with total and page counters; the list starts empty, never null.
 */
package cn.ralvitor.ecalendar.bean;

import java.util.ArrayList;

public class LifeMessageListsBean {
    public int total = 0;
    public int page = 0;
    public ArrayList<LifeMessageBean> lifeMessageBeans = new ArrayList<LifeMessageBean>();

    public LifeMessageListsBean() {

    }
}
