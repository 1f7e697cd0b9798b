/*
 * Carries the activity, url and data string of one routed event. Every field starts null and has a
 * plain getter and setter, so handlers that read url or activity need them set first.
 */
package cn.ralvitor.ecalendar.event;

import android.app.Activity;

public class EventMessage {

    private Activity activity;
    private String url;
    /**
     * 消息体
     */
    private String data;

    public EventMessage() {

        super();
    }

    public String getUrl() {
        return url;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

}
