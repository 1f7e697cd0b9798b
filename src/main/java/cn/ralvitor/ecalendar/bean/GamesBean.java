/*
 * Describes one item by id, key, package name, icons, banner, text, images and version.
 * parserTheJsonResult fills it from a JSON object, and stringToBean fills it from the text
 * beanToString writes. The two readers differ in two fields: parserTheJsonResult takes images as
 * an array joined with commas and reads vercode as text parsed to int, while the saved form holds
 * images as one string and vercode as a number. calculateDownCount is a standalone count
 * formatter.
 */
package cn.ralvitor.ecalendar.bean;

import android.content.Context;
import android.text.TextUtils;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamesBean {
    public int id;
    public String key = "";
    public String title = "";
    public String pkg = "";
    public String icon = "";
    public String actionUrl = "";
    public String banner = "";
    public String size = "";
    public String desc = "";
    public String details = "";
    public String images = "";
    public String vername = "";
    public int vercode = 0;

    public GamesBean() {

    }

    public void parserTheJsonResult(Context context,
                                    JSONObject json) {
        // A null object is ignored. Any failure, including a non-numeric vercode, ends parsing
        // without a log, with earlier fields already updated.
        if (json == null) {
            return;
        }

        try {
            id = json.has("id") ? json.getInt("id") : 0;
            key = json.has("key") ? json.getString("key") : "";
            title = json.has("title") ? json.getString("title") : "";
            pkg = json.has("pkg") ? json.getString("pkg") : "";
            icon = json.has("icon") ? json.getString("icon") : "";
            actionUrl = json.has("actionUrl") ? json.getString("actionUrl") : "";
            banner = json.has("banner") ? json.getString("banner") : "";
            size = json.has("size") ? json.getString("size") : "";
            desc = json.has("desc") ? json.getString("desc") : "";
            details = json.has("details") ? json.getString("details") : "";
            String imagesStr = "";
            if (json.has("images")) {
                // Example: ["a.png","b.png"] becomes "a.png,b.png"; without the key, images
                // becomes empty.
                JSONArray array = json.getJSONArray("images");
                StringBuffer joined = new StringBuffer();
                int arraylength = array.length();
                for (int i = 0; i < arraylength; i++) {
                    if (i > 0) {
                        joined.append(",");
                    }
                    joined.append(array.getString(i));
                }
                imagesStr = joined.toString();
            }
            images = imagesStr;
            vername = json.has("vername") ? json.getString("vername") : "";
            vercode = json.has("vercode") ? Integer.parseInt(json
                    .getString("vercode")) : 0;

        } catch (Exception e) {
        }
    }

    public String calculateDownCount(String count) {
        // Null or empty gives "0"; text that is not an integer is returned as given.
        if (TextUtils.isEmpty(count))
            return "0";
        int countInt;
        try {
            countInt = Integer.parseInt(count);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return count;
        }
        // Integer division by ten thousand. Only a quotient above 1 switches to the 万 form, so
        // 35000 gives 3万 while 15000 and 9999 stay as digits.
        countInt = countInt / 10000;
        if (countInt > 1) {
            count = countInt + "万";
        }
        return count;
    }

    public void stringToBean(String str) {
        if (TextUtils.isEmpty(str))
            return;
        JSONObject json = null;
        try {
            json = new JSONObject(str);
            id = json.has("id") ? json.getInt("id") : 0;
            key = json.has("key") ? json.getString("key") : "";
            title = json.has("title") ? json.getString("title") : "";
            pkg = json.has("pkg") ? json.getString("pkg") : "";
            icon = json.has("icon") ? json.getString("icon") : "";
            actionUrl = json.has("actionUrl") ? json.getString("actionUrl") : "";
            banner = json.has("banner") ? json.getString("banner") : "";
            size = json.has("size") ? json.getString("size") : "";
            desc = json.has("desc") ? json.getString("desc") : "";
            details = json.has("details") ? json.getString("details") : "";
            // Reads images as the comma-joined string that beanToString writes, not as an array.
            images = json.has("images") ? json.getString("images") : "";
            vername = json.has("vername") ? json.getString("vername") : "";
            vercode = json.has("vercode") ? json.getInt("vercode") : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every field under the key stringToBean reads, so the pair round-trips.
     */
    public String beanToString() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("key", key);
            json.put("title", title);
            json.put("pkg", pkg);
            json.put("icon", icon);
            json.put("actionUrl", actionUrl);
            json.put("banner", banner);
            json.put("size", size);
            json.put("desc", desc);
            json.put("details", details);
            json.put("images", images);
            json.put("vername", vername);
            json.put("vercode", vercode);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
