/*
 * Builds the JSON that a sync upload sends, from rows of the local calendar database read through
 * CalendarDbManager. Event rows become change records through cursorToJson, which getContentJson
 * calls for one row and collectPendingSync calls for every unsynced row; collectPendingSync first
 * uses countMediaTypes to send rows that hold local media into beans instead. Notebook groups go
 * through getNoteBookGroupsJson, which uploads local group images before building their records.
 * New records are keyed by the device token read once at construction plus the local row id. Rows
 * marked deleted (flag 7) that never got a server id are removed from the database instead of
 * being sent.
 */
package cn.ralvitor.ecalendar.sync;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.EcalendarNoteBookGroupBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.ImageUploader;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;


import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncDataBuilder extends Observable {

    private Context context;
    /**
     * Created by the first getInstance call; the context passed then is kept, and the context
     * argument of later calls is not used.
     */
    private static SyncDataBuilder instance;
    /**
     * Prepended to local ids to form the uuid of records the server has not seen yet, e.g. token
     * "abc" and row id 42 give "abc42".
     */
    private String uuidPrefix = "";

    private SyncDataBuilder(Context context) {
        this.context = context;
        uuidPrefix = CalendarSettings.getInstance(context).getDeviceToken();
    }

    public static SyncDataBuilder getInstance(Context context) {
        if (instance == null) {
            instance = new SyncDataBuilder(context);
        }
        return instance;
    }

    /**
     * Turns the cursor's current row into one change record, so the caller must have positioned
     * the cursor first. Columns are read by index, so the query behind the cursor must keep this
     * column order.
     */
    private JSONObject cursorToJson(Cursor c) {
        JSONObject json = new JSONObject();
        JSONObject jsonContent = new JSONObject();
        try {
            String action = "";

            int localId = c.getInt(0);
            String serverId = c.getString(1);
            int flag = c.getInt(2);
            long tx = c.getLong(4);
            int lineType = c.getInt(5);
            // Flag 6 with a server id gives "E", flag 7 gives "D" and anything else gives "A", so
            // a flag 6 row without a server id is sent as a new record.
            if (flag == 6 && !TextUtils.isEmpty(serverId)) {
                action = "E";
            } else if (flag == 7) {
                action = "D";
            } else {
                action = "A";
            }
            json.put("action", action);
            int catId = c.getInt(8);
            String catSid = "";
            // Negative category ids get an empty category sid without a database lookup.
            if (catId >= 0) {
                catSid = getCatSid(catId);
            }

            String sub_catId = String.valueOf(c.getInt(28));
            // Line type 8 rows with sub-category 0 are sent with sub_catid "8002" in the header,
            // while the content's sub_catid further down keeps the raw column value.
            if (lineType == 8 && sub_catId.equals("0")) {
                sub_catId = "8002";
            }
            json.put("catid", catSid);
            json.put("sub_catid", sub_catId);

            // New records carry the local uuid; edits and deletes name the server id and its tx
            // value instead.
            if (action.equals("A")) {
                json.put("uuid", uuidPrefix + localId);
            } else {
                json.put("contentId", serverId);
                json.put("tx", tx);
            }
            // Unknown line types fall back to "NOTE", the same as type 1.
            switch (lineType) {
                case 8:
                    json.put("contentType", "REC");
                    break;
                case 1:
                    json.put("contentType", "NOTE");
                    break;
                case 2:
                    json.put("contentType", "FESTIVAL");
                    break;
                case 3:
                    json.put("contentType", "EVENT");
                    break;
                case 4:
                    json.put("contentType", "TODO");
                    break;
                case 5:
                    json.put("contentType", "ALERT");
                    break;
                default:
                    json.put("contentType", "NOTE");
                    break;
            }
            // Delete records need no content, so only the header fields are sent.
            if (action.equals("D"))
                return json;
            jsonContent.put("title", c.getString(6));
            jsonContent.put("note", c.getString(7));
            jsonContent.put("catId", catSid);
            jsonContent.put("isRing", c.getInt(9));
            jsonContent.put("ring", c.getString(10));
            jsonContent.put("isNormal", c.getInt(11));
            jsonContent.put("syear", c.getInt(12));
            jsonContent.put("smonth", c.getInt(13));
            jsonContent.put("sdate", c.getInt(14));
            jsonContent.put("shour", c.getInt(15));
            jsonContent.put("sminute", c.getInt(16));
            jsonContent.put("nyear", c.getInt(17));
            jsonContent.put("nmonth", c.getInt(18));
            jsonContent.put("ndate", c.getInt(19));
            jsonContent.put("nhour", c.getInt(20));
            jsonContent.put("nminute", c.getInt(21));
            jsonContent.put("advance", c.getLong(22));
            jsonContent.put("cycle", c.getInt(23));
            jsonContent.put("cycleWeek", c.getInt(24));
            jsonContent.put("data", c.getString(25).trim());
            // update_time comes from column 30, read out of column order.
            jsonContent.put("update_time", c.getLong(30));
            jsonContent.put("otherData", c.getString(26));
            jsonContent.put("time", c.getLong(27));
            jsonContent.put("sub_catid", c.getInt(28));
            jsonContent.put("format_versioncode", c.getLong(29));

            json.put("content", jsonContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    // Counts local (not yet uploaded) media in the data JSON, indexed by media type 1, 2 and 3.
    public static int[] countMediaTypes(String dataJson) {
        int[] counts = new int[3];
        try {
            JSONObject data = new JSONObject(dataJson);
            if (data.has("medias")) {
                JSONArray medias = data.getJSONArray("medias");
                int len = medias.length();
                for (int i = 0; i < len; i++) {
                    JSONObject media = medias.getJSONObject(i);
                    String mediaPath = media.has("path") ? media.getString("path") : "";
                    String mediaAction = media.has("action") ? media.getString("action") : "";
                    // A path counts as local unless it is empty or starts with "http:" or "https:". Media
                    // marked with action "D" are not counted.
                    if (!TextUtils.isEmpty(mediaPath) && !mediaPath.startsWith("http:") && !mediaPath.startsWith("https:") && !mediaAction.equals("D")) {
                        int mediaType = media.has("type") ? media.getInt("type") : 2;
                        if (mediaType == 1)
                            counts[0]++;
                        else if (mediaType == 2)
                            counts[1]++;
                        else if (mediaType == 3)
                            counts[2]++;
                    }
                }
            }
            // Top-level "image" and "cover" paths count as pictures in slot 0 under the same
            // local-path test, but with no action check.
            if (data.has("image")) {
                String imgPath = data.getString("image");
                if (!TextUtils.isEmpty(imgPath) && !imgPath.startsWith("http:") && !imgPath.startsWith("https:"))
                    counts[0]++;
            }
            if (data.has("cover")) {
                String coverPath = data.getString("cover");
                if (!TextUtils.isEmpty(coverPath) && !coverPath.startsWith("http:") && !coverPath.startsWith("https:")) {
                    counts[0]++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return counts;
    }

    /**
     * Looks up the server sid (column 1) of a notebook group by its local id. Returns an empty
     * string when no row is found, and closes the cursor whenever one is returned.
     */
    private String getCatSid(int catId) {
        Cursor c = CalendarDbManager.getInstance(context).queryNoteBookGroup(catId);
        String sId = "";
        if (c != null && c.moveToFirst()) {
            sId = c.getString(1);
        }
        if (c != null) {
            c.close();
        }
        return sId;
    }

    /**
     * Returns one record per unsynced notebook group. Images are uploaded first, so each record
     * carries the uploaded url when the upload succeeds.
     */
    public JSONArray getNoteBookGroupsJson() {
        CalendarDbManager db = CalendarDbManager.getInstance(context);
        Cursor c = db.queryUnsyncedNoteBooks();
        ArrayList<EcalendarNoteBookGroupBean> groups = new ArrayList<EcalendarNoteBookGroupBean>();
        // All rows are copied into beans and the cursor is closed before any upload, so no cursor
        // stays open across network calls.
        if (c != null && c.moveToFirst()) {
            do {
                EcalendarNoteBookGroupBean group = new EcalendarNoteBookGroupBean();
                group.id = c.getInt(0);
                group.sid = c.getString(1);
                group.flag = c.getInt(2);
                group.isSync = c.getInt(3);
                group.labelName = c.getString(4);
                group.image = c.getString(5);
                group.time = c.getLong(6);
                group.is_show = c.getInt(9);
                group.is_notice = c.getInt(10);
                groups.add(group);
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();
        JSONArray jsonData = new JSONArray();
        JSONObject json;
        // Created only when the first local image needs uploading, then reused for the rest.
        ImageUploader imageUploader = null;
        for (EcalendarNoteBookGroupBean group : groups) {
            try {
                // Only local paths are uploaded, and groups marked deleted (flag 7) skip the
                // upload.
                if (!TextUtils.isEmpty(group.image) && !group.image.startsWith("http:") && !group.image.startsWith("https:")) {
                    if (group.flag != 7) {
                        if (imageUploader == null) {
                            imageUploader = new ImageUploader(context);
                        }
                        json = imageUploader.uploadImage(group.image);
                        if (json.has("status")) {
                            String status = json.getString("status");
                            // With any other status the local path stays in the bean and is sent
                            // as catimage.
                            if (status.equals("1000")) {
                                group.image = json.getString("url");
                                db.updateNoteBookGroup(group);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Flag 5 gives "A". Flag 6 gives "E" with the server sid, or "A" when the sid is
                // empty. Flag 7 gives "D". Any other flag produces no record.
                if (group.flag == 5) {
                    json = new JSONObject();
                    json.put("action", "A");
                    json.put("catname", group.labelName);
                    json.put("ctype", "NOTE");
                    json.put("catimage", group.image);
                    json.put("uuid", uuidPrefix + group.id);
                } else if (group.flag == 6) {
                    json = new JSONObject();
                    if (!"".equals(group.sid)) {
                        json.put("action", "E");
                        json.put("catid", group.sid);
                    } else {
                        json.put("action", "A");
                        json.put("uuid", uuidPrefix + group.id);
                    }
                    json.put("catname", group.labelName);
                    json.put("ctype", "NOTE");
                    json.put("catimage", group.image);
                } else if (group.flag == 7) {
                    // A deleted group that the server never received is removed locally, and
                    // nothing is sent for it.
                    if ("".equals(group.sid)) {
                        db.deleteNoteBookGroup(group.id);
                        continue;
                    }
                    json = new JSONObject();
                    json.put("action", "D");
                    json.put("ctype", "NOTE");
                    json.put("catid", group.sid);
                } else {
                    continue;
                }
                jsonData.put(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        groups.clear();
        return jsonData;
    }

    /**
     * Returns the change record for one event row. Returns null when the row is missing, or when
     * it was deleted before ever being synced; in that case the row is also removed from the
     * database.
     */
    public JSONObject getContentJson(int id) {
        JSONObject json = null;
        CalendarDbManager db = CalendarDbManager.getInstance(context);
        Cursor c = db.queryEventById(id);
        if (c != null) {
            if (c.moveToFirst()) {
                String sId = c.getString(1);
                int flag = c.getInt(2);
                if (flag == 7 && TextUtils.isEmpty(sId)) {
                    db.deleteEventById(id);
                } else {
                    json = cursorToJson(c);
                }
            }
            // Closed only after cursorToJson, which reads the still-open cursor.
            c.close();
        }
        return json;
    }

    // Rows with local media go to beans for upload, the others go to contents as JSON.
    public int[] collectPendingSync(ArrayList<JSONObject> contents, ArrayList<EcalendarTableDataBean> beans) {
        // Returns {picCount, voiceCount, attachmentCount}, summed from slots 0, 1 and 2 of the rows that
        // went to beans.
        int picCount = 0;
        int voiceCount = 0;
        int attachmentCount = 0;
        CalendarDbManager db = CalendarDbManager.getInstance(context);
        Cursor c = db.queryUnsyncedEvents();
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    int id = c.getInt(0);
                    String sid = c.getString(1);
                    int flag = c.getInt(2);
                    int lineType = c.getInt(5);

                    // Rows deleted locally before ever reaching the server are dropped from the
                    // database and not reported.
                    if (flag == 7 && TextUtils.isEmpty(sid)) {
                        db.deleteEventById(id);
                        continue;
                    }

                    String otherData = c.getString(26);
                    // Rows whose otherData contains "preLoadData_" are skipped entirely, in
                    // neither list.
                    if (!TextUtils.isEmpty(otherData) && otherData.contains("preLoadData_")) {
                        continue;
                    }

                    boolean hasLocalMedia = false;
                    int[] counts;
                    // Only line types 1, 3 and 8 are scanned for local media; other types always
                    // go to contents. Example: a type 1 row with two local pictures and one voice
                    // file adds 2 to picCount and 1 to voiceCount, and the row goes to beans.
                    if ((lineType == 1 || lineType == 3 || lineType == 8)) {
                        String data = c.getString(25);
                        counts = countMediaTypes(data);
                        if (counts[0] + counts[1] + counts[2] > 0) {
                            picCount += counts[0];
                            voiceCount += counts[1];
                            attachmentCount += counts[2];
                            hasLocalMedia = true;
                        }
                    }

                    if (!hasLocalMedia) {
                        JSONObject json = cursorToJson(c);
                        if (json != null) {
                            contents.add(json);
                        }
                    } else if (lineType == 1 || lineType == 3 || lineType == 8) {
                        // Unlike the cursorToJson output, the bean is filled from only some
                        // columns: ids, flags, tx, type, title, note, data, otherData and time.
                        NoteTableDataBean bean = new NoteTableDataBean();
                        bean.id = c.getInt(0);
                        bean.sid = c.getString(1);
                        bean.flag = c.getInt(2);
                        bean.isSyn = c.getInt(3);
                        bean.tx = c.getLong(4);
                        bean.lineType = c.getInt(5);
                        bean.title = c.getString(6);
                        bean.note = c.getString(7);
                        bean.data = c.getString(25);
                        bean.otherData = c.getString(26);
                        bean.time = c.getLong(27);

                        bean.convert2DataBean(bean.data);

                        beans.add(bean);
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return new int[]{picCount, voiceCount, attachmentCount};
    }
}
