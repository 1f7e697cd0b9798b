/*
 * Maps one event JSON object onto flat fields. jsonToBean copies the top-level values, parses
 * three nested JSON texts (ownerInfo, details and urls) into the owner fields, data, adaptUrl and
 * cover, and builds formated_time from beginTime and endTime through convertDate. Every read uses
 * opt methods, so absent keys become 0, false or empty text rather than errors. jsonToBean does
 * not set status, total or page.
 */
package cn.ralvitor.ecalendar.bean;

import android.text.TextUtils;


import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindEventBean extends BaseBean implements Serializable{
    public String id;
    public String type;
    public String summary;
    public int categoryId;
    public long beginTime;
    public int participantCount;
    public String provider;
    public long endTime;
    public String ownerInfo;
    public boolean hasTicket;
    public String categoryName;
    public String title;
    public int eventId;
    public String details;
    public String address;
    public long infoUpdateTime;
    public long statsUpdateTime;
    public String longitude;
    public String latitue;
    public int wisherCount;
    public int providerEventId;
    public int cityKey;
    public String formated_time;
    public String uid;
    public String alt;
    public String avatar;
    public String large_avatar;
    public String name;
    public String data;
    public String adaptUrl;
    public String urls;
    public String cover;
    public int status;
    public int total;
    public int page;

    private String convertDate(long timeMillis) {
        // Uses the device's default time zone and locale. A value of 0 maps to the epoch, so an
        // absent beginTime still yields a date.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM月dd日 HH时");
        Date date = new Date(timeMillis);
        return simpleDateFormat.format(date);
    }

    public FindEventBean jsonToBean(JSONObject eventJson) {
        summary = eventJson.optString("summary");
        categoryId = eventJson.optInt("categoryId");
        beginTime = eventJson.optLong("beginTime");
        participantCount = eventJson.optInt("participantCount");
        provider = eventJson.optString("provider");
        endTime = eventJson.optLong("endTime");

        // optString returns a nested object as its JSON text, so ownerInfo parses whether the
        // value is an object or a string holding JSON. The id and type fields come from the owner,
        // not from the top level.
        ownerInfo = eventJson.optString("ownerInfo");
        if (!TextUtils.isEmpty(ownerInfo)) {
            try {
                JSONObject ownerJson = new JSONObject(ownerInfo);
                uid = ownerJson.optString("uid");
                alt = ownerJson.optString("alt");
                avatar = ownerJson.optString("avatar");
                large_avatar = ownerJson.optString("large_avatar");
                id = ownerJson.optString("id");
                type = ownerJson.optString("type");
                name = ownerJson.optString("name");
            } catch (JSONException e) {
                // A malformed nested text is only logged; the remaining fields are still read.
                e.printStackTrace();
            }
        }

        hasTicket = eventJson.optBoolean("hasTicket");
        categoryName = eventJson.optString("categoryName");
        title = eventJson.optString("title");
        eventId = eventJson.optInt("eventId");
        details = eventJson.optString("details");

        if (!TextUtils.isEmpty(details)) {
            try {
                JSONObject detailsJson = new JSONObject(details);
                data = detailsJson.optString("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        address = eventJson.optString("address");
        infoUpdateTime = eventJson.optLong("infoUpdateTime");
        statsUpdateTime = eventJson.optLong("statsUpdateTime");
        longitude = eventJson.optString("longitude");
        latitue = eventJson.optString("latitue");
        wisherCount = eventJson.optInt("wisherCount");
        providerEventId = eventJson.optInt("providerEventId");
        cityKey = eventJson.optInt("cityKey");

        // Joins the two formatted times with 至, giving month, day and hour for each end.
        formated_time = convertDate(beginTime) + "至" + convertDate(endTime);


        urls = eventJson.optString("urls");
        if (!TextUtils.isEmpty(urls)) {
            try {
                JSONObject urlsJson = new JSONObject(urls);
                adaptUrl = urlsJson.optString("adaptUrl");
                JSONArray jsonArray = urlsJson.optJSONArray("imagesUrl");
                // cover takes only the first image; a missing or empty imagesUrl leaves cover as
                // it was.
                if (jsonArray != null && jsonArray.length() > 0) {
                    cover = jsonArray.get(0).toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return this;
    }
}
