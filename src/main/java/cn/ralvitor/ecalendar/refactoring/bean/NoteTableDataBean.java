/*
 * Turns note-like rows into one DataRecordBean: notes (lineType 1), tasks (3), records (8) and
 * several notice subcategories. Two subcategories keep their data in separate beans instead.
 * convert2DataBean parses the JSON data; the media list it fills supplies the photo, voice and
 * attachment counts. computeDefaultNote and fillNote use those counts to pick a placeholder when
 * there is no text. normalizeText prepares a row for display: it cleans markup for lineType 1,
 * fills the note for lineType 8, then removes newlines. It should therefore run after
 * convert2DataBean for the media counts to take effect. setTimeFromTimes picks shour and sminute
 * out of a list of minute-of-day values.
 */
package cn.ralvitor.ecalendar.refactoring.bean;

import android.text.TextUtils;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.DateUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataFlightBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataMoreTimesBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataNoteBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataNoticeBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTaskBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.MediaItem;
import cn.ralvitor.ecalendar.refactoring.bean.data.SysCalendarDataBean;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.weather.cool.R;


import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteTableDataBean extends EcalendarTableDataBean {

    public DataRecordBean recordData;
    public DataMoreTimesBean moreTimesData;
    public DataFlightBean flightData;
    public SystemCalendarEvent sysCalendarInfo;
    public SysCalendarDataBean sysCalendarData;


    /**
     * The steps run in a fixed order. The title is stripped first so that computeDefaultNote can
     * fall back to plain text. The raw note is saved in sourceNote before it is overwritten. The
     * title is shortened last, so the note fallback abbreviates the full cleaned title itself.
     */
    private void normalizeTitle() {
        String newNote;
        if (title.contains("<inputs")) {
            // The non-greedy match removes each <inputs…</inputs> block together with its content,
            // so "a<inputs x>b</inputs>c" becomes "ac" before the other tags are stripped.
            String withoutInputs = title.replaceAll("<inputs.*?</inputs>", "");
            // Removes the remaining tags but keeps the text between them, and removes newlines.
            newNote = CommonUtils.toPlainText(withoutInputs.replaceAll("(<.*?>)|\n", ""));
        } else {
            newNote = CommonUtils.toPlainText(title.replaceAll("(<.*?>)|\n", ""));
        }
        title = newNote;

        sourceNote = note;
        note = computeDefaultNote();

        title = abbreviate(title);
    }

    /**
     * Priority order is note, then title, then a placeholder chosen by media type. Media type 1
     * counts as a photo, 2 as voice and 3 as an attachment. With an empty note, a blank title and
     * 2 photos only, the result is picNote. With 1 photo plus 1 voice item, the result is
     * notitleNote, because the single-type placeholders need exactly one media type present.
     */
    private String computeDefaultNote() {
        String result;
        String myTitle = "";
        String myNote = "";
        int photoCount = 0;
        int voiceCount = 0;
        int attachCount = 0;
        if (recordData != null && recordData.medias != null) {
            for (MediaItem item : recordData.medias) {
                if (item.type == 1) {
                    photoCount++;
                } else if (item.type == 2) {
                    voiceCount++;
                } else if (item.type == 3) {
                    attachCount++;
                }
            }
        }
        if (TextUtils.isEmpty(note)) {
            // trim() makes a whitespace-only title count as empty here. title must be non-null,
            // which normalizeTitle's earlier assignment ensures.
            if (TextUtils.isEmpty(title.trim())) {
                if (voiceCount <= 0 && photoCount > 0 && attachCount <= 0) {
                    myTitle = ApplicationManager.appContext.getString(R.string.picNote);
                } else if (voiceCount > 0 && photoCount <= 0 && attachCount <= 0) {
                    myTitle = ApplicationManager.appContext.getString(R.string.voiceNote);
                } else if (attachCount > 0 && photoCount <= 0 && voiceCount <= 0) {
                    myTitle = ApplicationManager.appContext.getString(R.string.Attach_note);
                } else {
                    myTitle = ApplicationManager.appContext.getString(R.string.notitleNote);
                }
                result = myTitle;
            } else {
                myTitle = title;
                //有标题，使用标题作为note默认值
                result = abbreviate(myTitle);
            }
        } else {
            myNote = note;
            result = abbreviate(myNote);
        }
        return result;
    }

    public String getRecordDataStr() {
        if (recordData == null) {
            recordData = new DataRecordBean();
        }
        return recordData.getDataStr();
    }

    /**
     * Strings longer than 60 characters keep their first 60 and gain "...", so a 61-character
     * input becomes 63 characters; exactly 60 is returned unchanged. The argument must be
     * non-null.
     */
    public String abbreviate(String old) {
        if (old.length() > 60) {
            return old.substring(0, 60) + "...";
        } else {
            return old;
        }
    }

    /**
     * 从times字段中按顺序取出第一个不早于当前时刻的时分，给shour/sminute赋值
     * 若都早于当前时刻，那么就取times中最后一个时分
     *
     * @param nowTotalMinutes 当前的时分转换成分钟数后的值
     */
    public void setTimeFromTimes(int nowTotalMinutes) {
        // times is a comma-separated list of minute-of-day values. For "480,720,1080" at now=600,
        // the first entry not earlier than now is 720, giving 12:00. At now=1200 nothing
        // qualifies, so the last entry gives 18:00. Entries are checked in list order, not sorted.
        // Empty data or a missing key leaves shour and sminute unchanged.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject dataJson = new JSONObject(data);
                if (dataJson.has("times")) {
                    String remindTimes = dataJson.getString("times");
                    String[] allAlarmTimesInSingleDay = remindTimes.split(",");
                    int length = allAlarmTimesInSingleDay.length;
                    for (int j = 0; j < length; j++) {
                        int alarmMinutes = Integer.parseInt(allAlarmTimesInSingleDay[j]);
                        int diffMin = alarmMinutes - nowTotalMinutes;
                        if (diffMin >= 0) {
                            shour = alarmMinutes / 60;
                            sminute = alarmMinutes % 60;
                            break;
                        } else if (j == length - 1) {
                            shour = alarmMinutes / 60;
                            sminute = alarmMinutes % 60;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the opposite priority to computeDefaultNote: the title comes first, then the note, then
     * the media-based placeholder. shouldAbbreviate applies the 60-character cut only to the title
     * or note text, never to the placeholder.
     */
    public void fillNote(boolean shouldAbbreviate) {
        String myTitle = "";
        String myNote = "";
        int photoCount = 0;
        int voiceCount = 0;
        int attachCount = 0;
        if (recordData != null && recordData.medias != null) {
            for (MediaItem item : recordData.medias) {
                if (item.type == 1) {
                    photoCount++;
                } else if (item.type == 2) {
                    voiceCount++;
                } else if (item.type == 3) {
                    attachCount++;
                }
            }
        }

        // isEmpty does not trim here, so a whitespace-only title counts as present and is copied
        // into note.
        if (TextUtils.isEmpty(title)) {
            if (TextUtils.isEmpty(note)) {
                if (voiceCount <= 0 && photoCount > 0 && attachCount <= 0) {
                    myNote = ApplicationManager.appContext.getString(R.string.picNote);
                } else if (voiceCount > 0 && photoCount <= 0 && attachCount <= 0) {
                    myNote = ApplicationManager.appContext.getString(R.string.voiceNote);
                } else if (attachCount > 0 && photoCount <= 0 && voiceCount <= 0) {
                    myNote = ApplicationManager.appContext.getString(R.string.Attach_note);
                } else {
                    myNote = ApplicationManager.appContext.getString(R.string.notitleNote);
                }
            } else {
                //无标题，用备注填充
                if (shouldAbbreviate) {
                    myNote = abbreviate(this.note);
                } else {
                    myNote = this.note;
                }
            }
        } else {
            //有标题，用标题填充
            if (shouldAbbreviate) {
                myNote = abbreviate(title);
            } else {
                myNote = title;
            }
        }
        note = myNote;
    }

    /**
     * 处理标题和备注，并将其中的换行替换为空格
     */
    public void normalizeText() {
        // Only lineTypes 1 and 8 get their text rebuilt; every other type only has its newlines
        // replaced. title and note must be non-null before the replace calls below.
        if (lineType == 1) {
            normalizeTitle();//处理标题，一定要先处理标题，因为标题的处理会影响备注
        } else if (lineType == 8) {
            fillNote(true);
        }

        // Runs after the branch, so generated or abbreviated text is also flattened to a single
        // line.
        title = title.replace("\n", " ");
        note = note.replace("\n", " ");
    }

    /**
     * Returns the path of the first type-1 item in list order, or "" when there are no media or no
     * photo.
     */
    public String getFirstPicPath() {
        if (recordData == null || recordData.medias == null || recordData.medias.size() == 0) {
            return "";
        }
        for (MediaItem item : recordData.medias) {
            if (item.type == 1) {
                return item.path;
            }
        }
        return "";
    }

    @Override
    public void convert2DataBean(String data) {
        // Record rows already use the DataRecordBean shape, so the parse result replaces
        // recordData outright. The other types merge into an existing or new recordData, keeping
        // fields that their branch does not overwrite.
        if (8 == lineType) {
            recordData = DateUtils.fromJson(data, new com.google.gson.reflect.TypeToken<DataRecordBean>() {
            }.getType());
            return;
        }
        if (recordData == null) {
            recordData = new DataRecordBean();
        }
        // lineType is tested before sub_catid, so a row of lineType 1 or 3 never reaches the
        // subcategory branches.
        if (1 == lineType) {// 便签
            DataNoteBean noteData = DateUtils.fromJson(data, new com.google.gson.reflect.TypeToken<DataNoteBean>() {
            }.getType());
            if (noteData != null) {
                recordData.city = noteData.city;
                recordData.weather = noteData.weather;
                recordData.templ = noteData.templ;
                recordData.temph = noteData.temph;
                recordData.medias = noteData.medias;
            }
        } else if (3 == lineType) {// 任务
            DataTaskBean taskData = DateUtils.fromJson(data, new com.google.gson.reflect.TypeToken<DataTaskBean>() {
            }.getType());
            if (taskData != null) {
                recordData.peoples = taskData.peoples;
                recordData.place = taskData.place;
                // The task's boolean is stored as 1 or 0 in is_allday.
                recordData.is_allday = taskData.isAllDayTask ? 1 : 0;
                recordData.medias = taskData.medias;
                recordData.refer = taskData.refer;
                recordData.advances = taskData.advances;
                recordData.color = taskData.color;
                if (taskData.nDate != null) {
                    Calendar calendar = Calendar.getInstance();
                    // nDate's month is 1-based, so it is lowered by one to Calendar's 0-based
                    // index: month 3 becomes index 2. Seconds are set to 0.
                    calendar.set(taskData.nDate.year, taskData.nDate.month - 1, taskData.nDate.date, taskData.nDate.hour, taskData.nDate.minute, 0);
                    recordData.end_date = calendar.getTimeInMillis();
                }
            }
        } else if (5006 == sub_catid || 5007 == sub_catid
                || 5009 == sub_catid || 5014 == sub_catid) {
            DataNoticeBean noticeData = DateUtils.fromJson(data, new com.google.gson.reflect.TypeToken<DataNoticeBean>() {
            }.getType());
            if (noticeData != null) {
                recordData.peoples = noticeData.peoples;
                recordData.place = noticeData.place;
            }
        } else if (5017 == sub_catid) {
            // These two subcategories make the row read-only and keep their parsed data outside
            // recordData.
            isCanEdit = false;
            moreTimesData = DateUtils.fromJson(data, new com.google.gson.reflect.TypeToken<DataMoreTimesBean>() {
            }.getType());
        } else if (5019 == sub_catid) {
            isCanEdit = false;
            flightData = DateUtils.fromJson(data, new com.google.gson.reflect.TypeToken<DataFlightBean>() {
            }.getType());
        }
    }

    /**
     * Counts only type-1 media, the same type that getFirstPicPath looks for.
     */
    public int countPics() {
        int result = 0;
        if (recordData == null || recordData.medias == null || recordData.medias.size() == 0) {
            return 0;
        }
        for (MediaItem item : recordData.medias) {
            if (item.type == 1) {
                result++;
            }
        }
        return result;
    }

    public String getPlaceName() {
        if (recordData == null || recordData.place == null) {
            return "";
        }
        // Prefers the place name and falls back to the address even if that is empty or null.
        if (!TextUtils.isEmpty(recordData.place.name)) {
            return recordData.place.name;
        } else {
            return recordData.place.address;
        }
    }
}
