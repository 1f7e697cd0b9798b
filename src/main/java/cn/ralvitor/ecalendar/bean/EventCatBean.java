/*
 * Holds a category name with its own id and its parent id. jsonToBean fills them with opt reads,
 * so absent keys give 0 or empty text.
 */
package cn.ralvitor.ecalendar.bean;

import org.json.JSONObject;

public class EventCatBean extends BaseBean {
    public int parentCatId = 0;
    public String catName = "";
    public int catId = 0;

    public EventCatBean jsonToBean(JSONObject obj) {
        parentCatId = obj.optInt("parentCatId");
        catName = obj.optString("catName");
        catId = obj.optInt("catId");
        return this;
    }
}
