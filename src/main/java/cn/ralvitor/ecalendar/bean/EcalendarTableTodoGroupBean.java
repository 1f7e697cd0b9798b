package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EcalendarTableTodoGroupBean extends EcalendarTableDataBean {
    public int isDone = 0;
    public int star = 0;

    public ArrayList<TodoItemBean> todoList = new ArrayList<>();
    public ArrayList<LightTodoBean> lightTodoList = new ArrayList<>();

    public EcalendarTableTodoGroupBean() {
        super();
        // Sets inherited record fields to this group's fixed values and turns ringing off, so a
        // new group carries them before any JSON is loaded.
        lineType = 4;
        sub_catid = 4001;

        isRing = 0;
    }

    public String beanToJsonString() {
        JSONObject manifestJsonObj = new JSONObject();
        JSONArray listArray = null;
        JSONObject itemObj = null;
        try {
            manifestJsonObj.put("isDone", isDone);
            manifestJsonObj.put("star", star);

            listArray = new JSONArray();
            for (TodoItemBean todo : todoList) {
                itemObj = new JSONObject();
                itemObj.put("text", todo.text);
                itemObj.put("done", todo.done);
                listArray.put(itemObj);
            }
            manifestJsonObj.put("list", listArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return manifestJsonObj.toString();
    }

    public void jsonStringToBean(String jsonStr) {
        // Null or empty input leaves every field as it was.
        if (TextUtils.isEmpty(jsonStr))
            return;

        JSONObject manifestJsonObj = null;
        JSONArray listArray = null;
        JSONObject item = null;
        try {
            manifestJsonObj = new JSONObject(jsonStr);
            isDone = manifestJsonObj.has("isDone") ? manifestJsonObj.getInt("isDone") : 0;
            star = manifestJsonObj.has("star") ? manifestJsonObj.getInt("star") : 0;

            listArray = manifestJsonObj.has("list") ? manifestJsonObj.getJSONArray("list") : null;
            if (listArray != null) {
                todoList.clear();
                for (int i = 0; i < listArray.length(); i++) {
                    TodoItemBean todo = new TodoItemBean();
                    item = listArray.getJSONObject(i);
                    todo.done = item.has("done") ? item.getInt("done") : 0;
                    todo.text = item.has("text") ? item.getString("text") : "";
                    todoList.add(todo);
                }
            }

        } catch (JSONException e) {
            // A JSON error stops parsing part way, so fields set before the failing key keep their
            // new values.
            e.printStackTrace();
        }
    }

    public static class LightTodoBean {
        public int id;
        public int catId;
        public String title = "";
        public int type = 0;
        public int isDone;
        public boolean isWaiting;
        public int isNormal;
        public int isRing;
        public int shour;
        public int sminute;
        public int syear;
        public int smonth;
        public int sdate;
        public long time;
        public int star;
        public String doneCount = "";
    }
}
