/*
 * Lets the user write or edit a notebook record, or edit an event in the system calendar, with a
 * time, reminder, repeat rule, pictures, a voice clip, contacts and a place. onCreate reads the
 * intent extras and binds the views. The first size change of the root layout posts message 6000,
 * and its handler sets the text area's minimum height and calls initData. initData fills
 * recordBean from guide preload data, from intent defaults, from the database row named by beanId,
 * or through the calendar helper chain that ends in message 3 and fillFields. A bottom container
 * holds one panel at a time (time picker, reminder, repeat or recorder), and worker threads for
 * weather, pictures and publishing post their screen changes to uiHandler. The OK button ends in
 * saveToCalendar, publishRecord or saveAndExit, which write the shared recordBean and dataBean and
 * compare them with the snapshot taken at load.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.bean.NewSelectTimeBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.model.Selection2;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.BitmapLoader;
import cn.ralvitor.ecalendar.common.CalendarLoader;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.DateUtils;
import cn.ralvitor.ecalendar.common.EGuideDataFragmentActivity;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.common.PreloadHolder;
import cn.ralvitor.ecalendar.common.customviews.NoticeTextView;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.common.libs.LoadingProgressDialog;
import cn.ralvitor.ecalendar.common.permission.PermissionHelper;
import cn.ralvitor.ecalendar.common.permission.PermissionListener;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageUploader;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.MediaItem;
import cn.ralvitor.ecalendar.refactoring.bean.data.PeopleItem;
import cn.ralvitor.ecalendar.refactoring.bean.data.Peoples;
import cn.ralvitor.ecalendar.refactoring.bean.data.PlaceItem;
import cn.ralvitor.ecalendar.tools.life.LifePublishRelativeLayout;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.DealImageActivity;
import cn.ralvitor.ecalendar.tools.record.RecordTag;
import cn.ralvitor.ecalendar.tools.task.SelectContactActivity;
import cn.ralvitor.ecalendar.tools.task.util.CalendarInfo;
import cn.ralvitor.ecalendar.tools.task.util.TaskReminderBean;
import cn.ralvitor.ecalendar.tools.task.util.TaskReminderCallback;
import cn.ralvitor.ecalendar.tools.task.util.TaskReminderHelper;
import cn.ralvitor.ecalendar.tools.task.util.TaskReminderUtil;
import cn.ralvitor.ecalendar.tools.task.widget.SelectTimeView;
import cn.ralvitor.ecalendar.weather.WeatherLoader;
import cn.weather.cool.R;


import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields hasPreloadData, guidePreloadData, guideId and isAlive, and the methods closeActivity
 * and applyTheme, are not declared in this class and come from EGuideDataFragmentActivity.
 */
public class AddRecordActivity extends EGuideDataFragmentActivity {

    /**
     * Column count passed to both the picture grid and the people grid.
     */
    private static final int gridColumns = 5;
    private static final int maxRepeatCount = 12;
    private static final int typeVoice = 5;
    /**
     * Item limit passed to RecordsPeoplesLayout.setData with the people list.
     */
    private static final int maxPeopleCount = 10;
    private static final int maxPictureCount = 10;
    private static final int requestPicture = 1004;
    /**
     * Picture cap. It is passed to the image picker as canselectPicNums, to the picture grid, and
     * to the image button's check, which counts picturePaths without its trailing placeholder.
     */
    private static final int pictureLimit = 12;
    /**
     * uiHandler's case 2000 clears picturePaths and hides the picture strip. onPictureDelete and
     * onActivityResult send the literal 2000 when only the placeholder entry is left.
     */
    private static final int msgLoadedWeather = 2000;
    /**
     * Message codes handled by uiHandler. Each handler case only changes views and flags on the
     * main thread, so callbacks and worker code post these codes instead of touching views
     * directly.
     */
    private static final int msgPeoplesLoaded = 2002;
    private static final int msgPeoplesCleared = 2003;
    private static final int msgGroupChanged = 2005;
    private static final int msgPlaceChanged = 2006;
    private static final int msgNoticeChanged = 4003;
    private static final int msgRepeatChanged = 4004;

    /**
     * Request codes passed to startActivityForResult. onActivityResult checks them in order: image
     * picker, contacts, place, group, and image viewer.
     */
    private static final int requestNoteGroup = 7;
    private static final int requestImage = 1000;
    private static final int requestContacts = 1003;
    private static final int requestPlace = 1004;
    private static final int requestImageViewer = 1005;

    private TextView addressNameText, addressDetailText;

    /**
     * The record being written or edited. initData and fillFields fill it, the pickers and
     * callbacks change its start fields, and the save methods serialise it for the database or the
     * calendar provider.
     */
    private NoteTableDataBean recordBean;
    /**
     * Extra record data: weather, end date, stop date, all-day flag, media, people and place.
     * onCreate creates it, and loadRecordById replaces it with the loaded recordData. The save
     * methods attach it as recordBean.recordData.
     */
    private DataRecordBean dataBean = null;

    private RecordVoicePlayView voicePlayView;

    /**
     * Set when the time row is tapped while the keyboard is up. Message 101 with arg1 1 then opens
     * the time picker and clears the flag.
     */
    private boolean needRefreshNotice = false;

    private CalendarSettings settings;
    private CnNongLiManager lunarManager;

    /**
     * Deferred-open flag for the repeat panel, handled by message 101 in the same way as
     * needRefreshNotice.
     */
    private boolean showRepeatAfterSoftKey = false;
    /**
     * Text shown in repeatText. It is rebuilt from recordBean in fillFields and set from the
     * repeat panel's callback.
     */
    private String repeatLabel = "";
    private String repeatLunarText = "";
    /**
     * End of repetition in milliseconds, with 0 meaning no stop date. The save methods keep it
     * only when it is not before the start.
     */
    private long stopDateMillis = 0L;
    private boolean repeatShown = false;
    /**
     * Repeat kind as the repeat panel uses it. The save methods map it to recordBean.cycle (2
     * becomes 4 or 2, 3 and 5 become 3, 4 becomes 5, 7 becomes 7, 1 stays 1, anything else becomes
     * 0), and fillFields and the preload path map it back.
     */
    private int repeatType;
    /**
     * Repeat detail that goes with repeatType. It becomes cycleWeek as repeatWeek+1 for cycles 4,
     * 5 and 7, as-is for repeatType 5, and through weekMaskToCode for repeatType 3.
     */
    private int repeatWeek;

    /**
     * Loaded from notice_name_arr in onCreate. Index 0 is shown when no reminder is set and index
     * 1 is the default label for record types 1 and 2.
     */
    private String[] noticeNames;
    private String[] repeatNames;

    /**
     * The picker is rebuilt on each showTimePicker(true) call. timeBean holds the values it
     * started from, and applyTimeBean parses the picker's result into that same bean.
     */
    private SelectTimeView timePickerView;
    private boolean timePickerShown = false;
    private NewSelectTimeBean timeBean = null;
    private RepeatSelectedView repeatView;
    private NoticeSelectView noticeView;

    /**
     * Six flags for the all-day reminder options, in the order noticeToBools uses: none (-1), on
     * the day (0), 1, 2, 3 and 7 days before. The save methods treat index 0 as no reminder.
     */
    private boolean[] allDayNoticeBools = new boolean[] { true, false, false, false, false, false };
    /**
     * All-day reminder advance in seconds. The save methods subtract it from the start time to get
     * the notify time.
     */
    private long allDayNoticeSeconds = 0L;
    /**
     * Nine flags for the timed reminder options, in advancesToBools order: none, at start, 5, 15,
     * 30 and 60 minutes, then 1, 2 and 3 days before. Index 0 set means no reminder.
     */
    private boolean[] noticeBools = new boolean[] { false, true, false, false, false, false, false, false, false };
    /**
     * Single timed advance in seconds. It starts at -1, becomes 0 when the reminder panel submits,
     * and is subtracted from the start time when saving.
     */
    private long noticeSeconds = -1L;
    /**
     * Every advance chosen in the reminder panel. saveNewOrEditedRecord copies it into
     * recordData.advances.
     */
    private long[] advanceArray;

    private boolean noticeShown = false;
    private String noticeLabel = "";

    /**
     * isRangeTime is only ever set to true, by applyTimeBean and fillFields. While it is true, the
     * save methods compute dataBean.end_date from the end fields.
     */
    private boolean isAllDay = false;
    private boolean hasStopDate = false;
    private boolean isRangeTime = false;

    private boolean showNoticeAfterSoftKey = false;

    /**
     * The bottom container (ll_contains). hideInputPanel empties it and makes it visible before
     * one panel is added, and the recorder fragment is also placed into it.
     */
    private LinearLayout panelContainer;
    private NoticeTextView noticeText;
    private TextView repeatText;

    private Button backButton;
    private ImageView okButton;
    private ImageView imageButton;
    private ImageView peopleButton;
    private ImageView addressButton;
    private RelativeLayout bookButton, noticeLayout, repeatLayout, picturesLayout;
    private LinearLayout timeSettingLayout;
    /**
     * Full-area touch layer whose listener commits and closes any open panel.
     */
    private FrameLayout touchOverlay;
    private ImageView arrowView;
    private Button deleteAddressButton;

    private TextView bookNameText;
    private LinearLayout timeRecordsLayout, singleTimeLayout, rangeTimeLayout;
    private TextView singleDateText, singleTimeText, startDateText, startTimeText, endDateText, endTimeText;
    private EditText contentEdit;

    private LinearLayout peopleLayout, addressLayout, peopleListLayout;
    private ImageView peopleLine, addressLine;

    /**
     * Place fields set by the place picker or by fillFields. placeName and addressText decide
     * whether the address row is visible, and all of them go into the saved PlaceItem.
     */
    private String weatherCity = "";
    private String addressText = "";
    private String placeName = "";
    private String placeLat = "";
    private String placeLon = "";

    /**
     * Size limit passed to ImageDownloadManager when a picture path is an http URL.
     */
    private int imageMaxSize = 320;
    private RecordsPicturesLayout picturesView;
    /**
     * When the list is not empty, its last entry is an empty placeholder that the grid shows as
     * the add tile. Real pictures are therefore size()-1, which is why the picker, grid, media and
     * publish code all subtract one.
     */
    private ArrayList<String> picturePaths = new ArrayList<String>();

    /**
     * peopleItems holds the saved contact data. peoplesList holds the same people with bitmaps
     * plus one trailing entry of type 3, so an index in peopleItems matches the same index in
     * peoplesList.
     */
    private ArrayList<PeopleItem> peopleItems = new ArrayList<PeopleItem>();
    private ArrayList<Peoples> peoplesList = new ArrayList<Peoples>();

    /**
     * Contact selection returned by SelectContactActivity. Message msgPeoplesLoaded parses it into
     * both people lists.
     */
    public JSONArray peoplesJson = new JSONArray();
    private CalendarDbManager dbManager;
    private LoadingProgressDialog progressDialog;
    private ConfirmDialog loadingDialogView;

    /**
     * Set on each layout size change: true when the height shrank and false when it grew or stayed
     * the same.
     */
    private boolean keyboardShown = false;
    /**
     * Notebook group id. -1 selects the default group name.
     */
    private int groupId = -1;
    /**
     * False once a beanId is given. It decides between insert and update, and whether an unchanged
     * record is reported.
     */
    private boolean isNewRecord = true;
    private String labelName = "";
    /**
     * beanToString snapshot taken at load. An edit whose bean serialises to the same string counts
     * as unchanged.
     */
    private String originalBeanString = "";
    /**
     * From the intent extra "type". Type 0 shows the title field and defaults to no reminder.
     * Types 1 and 2 hide the title and default to reminding at the start time.
     */
    private int recordType = 0;
    /**
     * City key returned by the place picker. publishRecord sends it when a place was chosen.
     */
    private String cityKey = "";

    private Animation pushInAnim, pushOutAnim;

    private LifeMessageApi lifeApi;

    private ImageView lockImage;
    private LinearLayout publishLayoutButton;
    private TextView publicText;

    /**
     * isPublic routes the OK button to publishRecord. firstLayoutPass makes sure message 6000, and
     * with it initData, is posted only once.
     */
    private boolean isPublic = false, firstLayoutPass = true;

    /**
     * End date and time. They hold lunar values when recordBean.isNormal is not 1, and the save
     * methods convert them with nongliToGongli before building end_date.
     */
    private int endYear, endMonth, endDay, endHour, endMinute;

    private LifePublishRelativeLayout publishLayout;
    private Context appContext;
    private String yearUnit, monthUnit, dayUnit;
    private String[] hintArray;

    private TaskReminderHelper calendarHelper;
    private TaskReminderBean originalEvent;
    private ArrayList<CalendarInfo> calendarList = new ArrayList<CalendarInfo>();
    /**
     * Set from intent extras in onCreate. eventId and startMillis name the calendar event that the
     * helper loads.
     */
    private boolean isSysCalendar = false;
    private long eventId;
    private long startMillis;

    /**
     * True while the recorder fragment is attached. Almost every click handler then shows a toast
     * and returns.
     */
    private boolean isRecording = false;
    private RelativeLayout titleLayout;
    private EditText titleEdit;
    private ImageView voiceButton;
    private FragmentManager fragmentManager;
    private NotebookRecordFragment recordFragment;
    private RelativeLayout voiceLayout;
    /**
     * Local path or URL of the single voice clip and its file name. An empty path means there is
     * no clip.
     */
    private String voicePath = "";
    private String voiceName = "";

    /**
     * Passed unchanged to TaskReminderUtil and to the calendar helper's save.
     */
    private int calendarSyncType = 0;

    /**
     * Each path ends with msgNoticeChanged, which hides the panel and shows noticeLabel.
     */
    NoticeSelectView.NoticeSelectListener noticeCallback = new NoticeSelectView.NoticeSelectListener() {

        @Override
        public void onCancel() {
            uiHandler.sendEmptyMessage(msgNoticeChanged);
        }

        @Override
        public void onAllDaySubmit(boolean[] boolarr, long advance, String noticeStr) {
            noticeLabel = noticeStr;
            allDayNoticeSeconds = advance;
            allDayNoticeBools = boolarr;
            noticeText.setText(noticeStr);
            uiHandler.sendEmptyMessage(msgNoticeChanged);
        }

        @Override
        public void onSubmit(boolean[] boolarr, long[] advances, String noticeStr) {
            // A multi-choice submit resets the single advance to 0, so the save computes the
            // notify time equal to the start. The chosen advances are kept in advanceArray and
            // recordData.
            noticeLabel = noticeStr;
            advanceArray = advances;
            noticeBools = boolarr;
            noticeSeconds = 0L;
            // A new record has no recordData yet, so it is built from the data string first and
            // the advances have an object to land on.
            if (recordBean.recordData == null) {
                recordBean.convert2DataBean(recordBean.data);
            }
            recordBean.recordData.advances = advances;
            uiHandler.sendEmptyMessage(msgNoticeChanged);
        }
    };

    RecordsPicturesLayout.PicturesLayoutListener picturesCallback = new RecordsPicturesLayout.PicturesLayoutListener() {

        @Override
        public void onPictureClick(String path, ImageItemView item) {
            // All picture actions are refused while recording.
            if (isRecording) {
                CommonUtils.showToast(appContext, "您正在录音");
                return;
            }
            // An empty path is the placeholder tile: the picker opens with the current picture
            // count, the placeholder left out.
            if (TextUtils.isEmpty(path)) {
                CommonUtils.hideSoftInput(contentEdit);
                int selectedPicNums = picturePaths.size() - 1;
                Intent intent = new Intent(AddRecordActivity.this, DealImageActivity.class);
                intent.putExtra("actionType", 2);
                intent.putExtra("imagesNum", selectedPicNums);
                intent.putExtra("canselectPicNums", pictureLimit);
                startActivityForResult(intent, requestImage);
                return;
            }
            if (picturePaths != null) {
                // Copies the real paths without the placeholder. position ends as the last index
                // whose path contains the clicked path, and no match leaves the viewer closed.
                int count = picturePaths.size() - 1;
                String[] paths = new String[count];
                int position = -1;
                for (int i = 0; i < count; i++) {
                    paths[i] = picturePaths.get(i);
                    if (paths[i].contains(path)) {
                        position = i;
                    }
                }
                if (position == -1) {
                    return;
                }
                CommonUtils.hideSoftInput(contentEdit);
                Intent intent = new Intent(AddRecordActivity.this, ImageViewer.class);
                intent.putExtra("pic_paths", paths);
                intent.putExtra("isAddData", true);
                intent.putExtra("position", position);
                startActivityForResult(intent, requestImageViewer);
            }
        }

        @Override
        public void onPictureDelete(String path, ImageItemView item, int position) {
            if (picturePaths != null) {
                // The grid's position indexes picturePaths directly. If only the placeholder is
                // left, message 2000 clears the list and hides the strip.
                picturePaths.remove(position);
                if (picturePaths.size() - 1 <= 0) {
                    uiHandler.sendEmptyMessage(2000);
                }
            }
        }
    };

    RecordsPeoplesLayout.PeoplesLayoutListener peoplesCallback = new RecordsPeoplesLayout.PeoplesLayoutListener() {

        @Override
        public void onAddClick() {
            if (isRecording) {
                CommonUtils.showToast(appContext, "您正在录音");
                return;
            }
            // Each current person is serialised through DateUtils.toJson into one JSON array
            // string under the "contacts" extra. An entry that fails to parse is left out.
            JSONArray contactsJson = new JSONArray();
            int length = peopleItems.size();
            for (int i = 0; i < length; i++) {
                try {
                    contactsJson.put(new JSONObject(DateUtils.toJson(peopleItems.get(i))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            CommonUtils.hideSoftInput(contentEdit);
            Intent intent = new Intent(AddRecordActivity.this, SelectContactActivity.class);
            intent.putExtra("contacts", contactsJson.toString());
            startActivityForResult(intent, requestContacts);
        }

        @Override
        public void onDeleteClick(int position) {
            // The same index is removed from both lists. The trailing type-3 entry stays in
            // peoplesList, so a size of one or less means nobody is left.
            peopleItems.remove(position);
            peoplesList.remove(position);
            if (peoplesList.size() - 1 <= 0) {
                uiHandler.sendEmptyMessage(msgPeoplesCleared);
            }
        }
    };

    RecordVoicePlayView.VoiceCallback voiceCallback = new RecordVoicePlayView.VoiceCallback() {
        @Override
        public void onFileUnavailable() {
            CommonUtils.showToast(appContext, getResources().getString(R.string.downloading_record));
        }

        @Override
        public void onDownloaded(String path) {
            // isAlive is checked so a download that finishes after the activity has gone does not
            // rebuild the player view.
            if (isAlive) {
                showVoice(path);
            }
        }

        @Override
        public void onDelete() {
            // Deletes the local file, then clears the path and hides the player through
            // showVoice("").
            if (!TextUtils.isEmpty(voicePath)) {
                deleteVoiceFile();
            }
            voicePath = "";
            showVoice("");
        }
    };

    NotebookRecordFragment.RecordCallback recordCallback = new NotebookRecordFragment.RecordCallback() {
        @Override
        public void onRecordFinished(String path) {
            // A new recording replaces the previous clip: the old file is deleted and the player
            // is cleared before the new path and file name are stored.
            if (!TextUtils.isEmpty(voicePath)) {
                deleteVoiceFile();
                voicePath = "";
                voiceName = "";
                showVoice("");
            }
            if (keyboardShown) {
                CommonUtils.hideSoftInput(contentEdit);
            }
            voicePath = path;
            voiceName = fileNameOf(path);
            // Removes the recorder fragment and resets the panel before the new clip's player is
            // shown.
            updateRecordFragment(true);
            showVoice(path);
        }

        @Override
        public void onRecordReset(String path) {
            updateRecordFragment(true);
        }
    };

    private SelectTimeView.SelectCallback timeCallback = new SelectTimeView.SelectCallback() {
        @Override
        public void onSelect(int type, boolean selected) {
            if (type == 1) {
                return;
            }
        }
    };

    private SelectTimeView.ResultListener timeClickListener = new SelectTimeView.ResultListener() {
        @Override
        public void onResult(int type, Intent intent) {
            // Type 1 carries the picker's NewSelectTimeBean as JSON in returnMsg, plus whether an
            // end time was picked. Type 0 closes the picker without applying anything.
            if (type == 1) {
                String returnMsg = intent.getStringExtra("returnMsg");
                applyTimeBean(returnMsg, intent.getBooleanExtra("isEndDateTimeSelected", false));
                return;
            }
            if (type == 0) {
                showTimePicker(false);
            }
        }
    };

    private RepeatSelectedView.OnRepeatSelectedListener repeatCallback = new RepeatSelectedView.OnRepeatSelectedListener() {

        @Override
        public void onBack() {
            uiHandler.sendEmptyMessage(msgRepeatChanged);
        }

        // Only stores the choice. onBack posts msgRepeatChanged to close the panel and show
        // repeatLabel.
        @Override
        public void onRepeatChanged(long repeat_stop_date, String repeatName, int repeat, int repeatWeekly, boolean hasStopDate1) {
            repeatLabel = repeatName;
            hasStopDate = hasStopDate1;
            repeatType = repeat;
            repeatWeek = repeatWeekly;
            stopDateMillis = repeat_stop_date;
        }
    };

    private TaskReminderCallback calendarCallback = new TaskReminderCallback() {
        @Override
        public void onOperationComplete(int token, Object cookie, ContentProviderResult[] results) {
            // A null result array from a provider operation means the change failed, and only a
            // toast is shown.
            if (results == null) {
                CommonUtils.showToast(appContext, "未修改成功，请重试");
            }
        }

        @Override
        public void onCalendarsLoaded(Cursor cursor) {
            // Each calendar row becomes a CalendarInfo with null strings replaced by "". A missing
            // column is caught and the cursor is always closed.
            if (cursor != null) {
                try {
                    if (cursor.getCount() >= 1) {
                        int idCol = cursor.getColumnIndexOrThrow("_id");
                        int displayNameCol = cursor.getColumnIndexOrThrow("calendar_displayName");
                        int colorCol = cursor.getColumnIndexOrThrow("calendar_color");
                        int visibleCol = cursor.getColumnIndexOrThrow("visible");
                        int ownerCol = cursor.getColumnIndexOrThrow("ownerAccount");
                        int syncCol = cursor.getColumnIndexOrThrow("account_name");
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            CalendarInfo calendar = new CalendarInfo();
                            calendar.id = cursor.getLong(idCol);
                            calendar.displayName = cursor.getString(displayNameCol) == null ? "" : cursor.getString(displayNameCol);
                            calendar.color = cursor.getInt(colorCol);
                            calendar.visible = cursor.getInt(visibleCol) != 0;
                            calendar.ownerAccount = cursor.getString(ownerCol) == null ? "" : cursor.getString(ownerCol);
                            calendar.accountName = cursor.getString(syncCol) == null ? "" : cursor.getString(syncCol);
                            calendarList.add(calendar);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
            // The event query runs whether or not any calendars were read, which continues the
            // load chain toward onEventLoaded.
            queryCalendarEvent(eventId);
        }

        @Override
        public void onEventLoaded(Cursor cursor, Uri uri, long startMillis, long endMillis, boolean found) {
            if (found) {
                // buildReminderBean fills recordBean from the event cursor. The snapshot is then
                // replaced by beanToString after the uri is stored, so it uses the same format
                // saveToCalendar compares against.
                originalBeanString = TaskReminderUtil.buildReminderBean(appContext, recordBean, cursor, startMillis, endMillis);
                recordBean.sysCalendarData.mUri = uri;
                originalBeanString = recordBean.beanToString();
                uiHandler.sendEmptyMessage(3);
                return;
            }
            // An event that is not found closes the screen.
            closeActivity();
        }

        @Override
        public void onEventQueried(Cursor cursor, boolean isEmpty) {
        }

        @Override
        public void onRemindersLoaded(ArrayList<TaskReminderBean.ReminderItem> reminderItems) {
            if (reminderItems != null && reminderItems.size() > 0) {
                // The first reminder's minutes become the advance in seconds, for example 15
                // minutes gives 900. With no reminders the record is marked as not ringing.
                recordBean.advance = reminderItems.get(0).getMinutes() * 60;
            } else {
                recordBean.isRing = 0;
                recordBean.advance = 0L;
            }
            uiHandler.sendEmptyMessage(3);
        }

    };

    /**
     * Runs on the main thread. Messages that arrive after finish() has started are dropped so no
     * view of a closing screen is touched.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 3:
                    // The stored calendar id is resolved against calendarList, with index 0 used
                    // when it is not found. originalEvent keeps the loaded event so saveToCalendar
                    // can pass it as the original version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && isSysCalendar) {
                        int calendarIndex = findCalendarIndex(calendarList, recordBean.sysCalendarData.calendarId);
                        recordBean.sysCalendarData.calendarId = calendarList.get(calendarIndex).id;
                        recordBean.sysCalendarData.calendarAccount = calendarList.get(calendarIndex).accountName;
                        originalEvent = new TaskReminderBean(appContext);
                        TaskReminderUtil.applyTaskReminder(appContext, originalEvent, recordBean, calendarSyncType);
                    }
                    fillFields();
                    break;
                case 5:
                    CommonUtils.showToast(AddRecordActivity.this, "没有获取到天气数据");
                    break;
                case 10:
                    // Rebuilds the picture grid from picturePaths, including the placeholder tile.
                    picturesLayout.setVisibility(View.VISIBLE);
                    picturesLayout.removeAllViews();
                    picturesView = new RecordsPicturesLayout(AddRecordActivity.this);
                    picturesView.setData(gridColumns, picturePaths, pictureLimit, true);
                    picturesView.setRecordsPicturesListener(picturesCallback);
                    picturesLayout.addView(picturesView.getRecordsPicturesView());
                    break;
                case 13:
                    if (voicePlayView != null) {
                        voicePlayView.togglePlayback();
                    }
                    break;
                // Posted 50 ms after the recorder fragment is added. A fragment transaction commit
                // runs later, so recording is started by this delayed message.
                case 14:
                    if (recordFragment != null) {
                        recordFragment.toggleRecording();
                    }
                    break;
                // Sent on every layout size change. arg1 1 means the height grew or stayed the
                // same, which is when panels requested while the keyboard was up are opened.
                case 101:
                    if (msg.arg1 == 1) {
                        if (needRefreshNotice) {
                            showTimePicker(true);
                            timePickerView.showWithAnimation();
                            needRefreshNotice = false;
                        }
                        if (showNoticeAfterSoftKey) {
                            hideInputPanel();
                            noticeView = new NoticeSelectView(AddRecordActivity.this, isAllDay, isAllDay ? allDayNoticeBools : noticeBools);
                            noticeView.setNoticeSelectedViewListener(noticeCallback);
                            panelContainer.addView(noticeView.getNoticeView());
                            showNoticeAfterSoftKey = false;
                            noticeShown = true;
                        }
                        if (showRepeatAfterSoftKey) {
                            hideInputPanel();
                            repeatView = new RepeatSelectedView(AddRecordActivity.this);
                            repeatView.setData(recordBean.syear, recordBean.smonth, recordBean.sdate, stopDateMillis, recordBean.isNormal, repeatType, repeatWeek, hasStopDate);
                            repeatView.setRepeatSelectedViewListener(repeatCallback);
                            panelContainer.addView(repeatView.getRepeatSelectedView());
                            showRepeatAfterSoftKey = false;
                            repeatShown = true;
                        }
                    } else {
                        // When the layout shrank, the keyboard took the space and the panel
                        // container is hidden, unless recording, where the recorder must stay on
                        // screen.
                        if (!isRecording) {
                            panelContainer.setVisibility(View.GONE);
                        }
                    }
                    break;
                // Codes 400 to 403 come from publish status values 4000 to 4003.
                case 400:
                    CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error_1));
                    break;
                case 401:
                    CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error_2));
                    break;
                case 402:
                    CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error_3));
                    break;
                case 403:
                    CommonUtils.showToast(appContext, getResources().getString(R.string.life_publish_error_4));
                    break;
                // Publishing succeeded. The record is also saved locally and the screen closes.
                case 1000:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    CommonUtils.showToast(AddRecordActivity.this, getResources().getString(R.string.life_publish_success));
                    saveAndExit();
                    break;
                // Codes 1001 and 1003 close the progress dialog and offer to retry the publish or
                // save locally.
                case 1001:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    showRetryDialog(getResources().getString(R.string.life_publish_dialog_1));
                    break;
                case 1003:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    showRetryDialog(getResources().getString(R.string.life_publish_dialog_2));
                    break;
                // Posted first by publishRecord's thread so the progress dialog is created on the
                // main thread.
                case 1004:
                    progressDialog = new LoadingProgressDialog(AddRecordActivity.this);
                    progressDialog.setTipText("正在发布");
                    progressDialog.show();
                    break;
                case 2000:
                    picturePaths.clear();
                    picturesLayout.setVisibility(View.GONE);
                    break;
                case msgPeoplesLoaded:
                    // parsePeoplesJson always appends the trailing entry, so a non-empty
                    // peoplesJson always builds the grid. The hide path below is reached only for
                    // an empty array.
                    if (peoplesJson.length() > 0) {
                        parsePeoplesJson();
                        if (peoplesList.size() > 0) {
                            peopleListLayout.removeAllViews();
                            peopleLayout.setVisibility(View.VISIBLE);
                            peopleLine.setVisibility(View.VISIBLE);
                            RecordsPeoplesLayout view = new RecordsPeoplesLayout(AddRecordActivity.this);
                            view.setData(gridColumns, peoplesList, maxPeopleCount);
                            view.setRecordsPeoplesListener(peoplesCallback);
                            peopleListLayout.addView(view.getRecordsPeoplesView());
                            break;
                        }
                    }
                    peopleLayout.setVisibility(View.GONE);
                    peopleLine.setVisibility(View.GONE);
                    break;
                case msgPeoplesCleared:
                    peopleLayout.setVisibility(View.GONE);
                    peopleLine.setVisibility(View.GONE);
                    break;
                case msgGroupChanged:
                    if (groupId == -1) {
                        bookNameText.setText(getResources().getString(R.string.defaultgroup));
                    } else {
                        bookNameText.setText(getCategoryName(groupId));
                    }
                    break;
                case msgPlaceChanged:
                    // The address row shows when either the place name or the address is set, and
                    // each text view is hidden when its own value is empty.
                    if (TextUtils.isEmpty(addressText) && TextUtils.isEmpty(placeName)) {
                        addressLayout.setVisibility(View.GONE);
                        addressLine.setVisibility(View.GONE);
                    } else {
                        addressLayout.setVisibility(View.VISIBLE);
                        addressLine.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(addressText)) {
                            addressDetailText.setVisibility(View.GONE);
                        } else {
                            addressDetailText.setVisibility(View.VISIBLE);
                            addressDetailText.setText(addressText);
                        }
                        if (TextUtils.isEmpty(placeName)) {
                            addressNameText.setVisibility(View.GONE);
                        } else {
                            addressNameText.setVisibility(View.VISIBLE);
                            addressNameText.setText(placeName);
                        }
                    }
                    break;
                case msgNoticeChanged:
                    // Closing a panel resets its open flag, so the touch overlay and the back key
                    // do not act on a panel that is gone.
                    noticeShown = false;
                    panelContainer.setVisibility(View.GONE);
                    noticeText.setText(noticeLabel);
                    break;
                case msgRepeatChanged:
                    repeatShown = false;
                    panelContainer.setVisibility(View.GONE);
                    repeatText.setText(repeatLabel);
                    break;
                // Posted once from the first layout pass with the computed minimum height. The
                // time row is revealed before initData fills it.
                case 6000:
                    int contentMinHeight = (Integer) msg.obj;
                    contentEdit.setMinHeight(contentMinHeight);
                    timeRecordsLayout.setVisibility(View.VISIBLE);
                    initData();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Linear search by calendar id. It returns 0 when nothing matches, including an empty list.
     */
    private int findCalendarIndex(ArrayList<CalendarInfo> calendarlist, long calendarId) {
        for (int i = 0; i < calendarlist.size(); i++) {
            if (calendarlist.get(i).id == calendarId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Cuts the query string, URL-decodes, and keeps what follows the last slash. For example
     * "/a/b%20c.jpg?x=1" gives "b c.jpg". If decoding throws, the undecoded path is used.
     */
    private String fileNameOf(String path) {
        if (path.contains("?")) {
            path = path.substring(0, path.indexOf("?"));
        }
        try {
            path = URLDecoder.decode(path, "utf-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * Runs on a new thread. The weather fields of dataBean are blanked first, so a failed or
     * out-of-range lookup leaves them empty, and only an exception posts message 5.
     */
    private void loadWeatherData(final int year, final int month, final int date) {
        new Thread() {
            @Override
            public void run() {
                weatherCity = settings.getCityName();
                if (dataBean == null) {
                    dataBean = new DataRecordBean();
                }
                // The city is written to dataBean before the lookup, so it is kept even when no
                // forecast is found.
                dataBean.city = weatherCity;
                dataBean.temph = "";
                dataBean.templ = "";
                dataBean.weather = "";
                Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                try {
                    WeathersBean weathers = WeatherLoader.getWeather(getApplicationContext(), weatherCity, settings.getCityKey1());
                    // A position outside the forecast list leaves the blanked fields. Day or night
                    // weather type follows CommonUtils.isDaytime for that forecast entry.
                    int position = weathers.getFixeddayPosition(year, month, date);
                    if (position > -1 && position < weathers.weatherList.size()) {
                        WeatherBean weather = weathers.weatherList.get(position);
                        boolean isDay = CommonUtils.isDaytime(weather);
                        dataBean.temph = weather.high;
                        dataBean.templ = weather.low;
                        dataBean.weather = isDay ? weather.daytype : weather.nighttype;
                        return;
                    }
                } catch (Exception e) {
                    uiHandler.sendEmptyMessage(5);
                }
            }
        }.start();
    }

    /**
     * Requires showTimePicker(true) to have created timeBean. The start goes into recordBean and
     * the end into the end fields, and the time rows are redrawn.
     */
    private void applyTimeBean(String timeBeanJson, boolean isRange) {
        timeBean.stringToBean(timeBeanJson);
        recordBean.syear = timeBean.s_year;
        recordBean.smonth = timeBean.s_month;
        recordBean.sdate = timeBean.s_date;
        recordBean.shour = timeBean.s_hour;
        recordBean.sminute = timeBean.s_minute;
        endYear = timeBean.e_year;
        endMonth = timeBean.e_month;
        endDay = timeBean.e_date;
        endHour = timeBean.e_hour;
        endMinute = timeBean.e_minute;
        // A change between lunar and Gregorian resets the repeat rule to none and clears the stop
        // date, so a repeat chosen under the other calendar type is dropped.
        if (recordBean.isNormal != timeBean.isNormal) {
            recordBean.isNormal = timeBean.isNormal;
            repeatLabel = repeatNames[0];
            stopDateMillis = 0L;
            repeatType = 0;
            repeatWeek = 0;
            hasStopDate = false;
        }
        // Switching all-day on or off resets the reminder for the new mode: type 0 gets no
        // reminder (-1) and types 1 and 2 get at-start (0), then the label is rebuilt.
        if (this.isAllDay != timeBean.isAllDayTask) {
            this.isAllDay = timeBean.isAllDayTask;
            if (this.isAllDay) {
                if (recordType == 0) {
                    allDayNoticeSeconds = -1L;
                    allDayNoticeBools = new boolean[] { true, false, false, false, false, false };
                } else if (recordType == 1 || recordType == 2) {
                    allDayNoticeSeconds = 0L;
                    allDayNoticeBools = new boolean[] { false, true, false, false, false, false };
                }
                noticeLabel = formatNoticeName(allDayNoticeSeconds);
            } else {
                if (recordType == 0) {
                    noticeSeconds = -1L;
                    noticeBools = new boolean[] { true, false, false, false, false, false, false, false, false };
                } else if (recordType == 1 || recordType == 2) {
                    noticeSeconds = 0L;
                    noticeBools = new boolean[] { false, true, false, false, false, false, false, false, false };
                }
                noticeLabel = formatNoticeNames(noticeBools);
            }
        }
        // Once an end time has been picked, the range layout stays in use for the rest of the
        // session.
        if (isRange) {
            isRangeTime = true;
        }
        // 时间
        if (isAllDay) {
            // All-day single dates include the year and hide the time text. Timed rows pass year
            // 0, which makes formatDateText leave the year out: (0, 3, 5, Gregorian) gives "03"
            // monthUnit "05" dayUnit.
            if (!isRangeTime) {
                singleTimeLayout.setVisibility(View.VISIBLE);
                rangeTimeLayout.setVisibility(View.GONE);
                Calendar calendar = Calendar.getInstance();
                calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);

                String singleDateStr = formatDateText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1) +
                        " " + formatWeekdayText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1);

                singleDateText.setText(singleDateStr);
                singleTimeText.setVisibility(View.GONE);
                arrowView.setVisibility(View.VISIBLE);
            } else {
                Calendar calendar = Calendar.getInstance();
                singleTimeLayout.setVisibility(View.GONE);
                rangeTimeLayout.setVisibility(View.VISIBLE);
                startTimeText.setVisibility(View.GONE);
                endTimeText.setVisibility(View.GONE);
                calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);

                String startDateStr = formatDateText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1) +
                        " " + formatWeekdayText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1);

                startDateText.setText(startDateStr);
                // The end values go through Calendar.set and are read back, so the displayed end
                // date is the normalised form of endYear, endMonth and endDay.
                calendar.set(endYear, endMonth - 1, endDay, endHour, endMinute);
                String endDateStr = formatDateText(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
                        recordBean.isNormal == 1)
                        + " "
                        + formatWeekdayText(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
                        recordBean.isNormal == 1);
                endDateText.setText(endDateStr);
                arrowView.setVisibility(View.GONE);
            }
        } else {
            String singleDateStr, singleTimeStr;
            if (!isRangeTime) {
                singleTimeLayout.setVisibility(View.VISIBLE);
                singleTimeText.setVisibility(View.VISIBLE);
                rangeTimeLayout.setVisibility(View.GONE);
                Calendar calendar = Calendar.getInstance();
                calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                singleDateStr = formatDateText(0, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1) + " "
                        + formatWeekdayText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1);
                singleTimeStr = CommonUtils.formatTime(recordBean.shour, recordBean.sminute);
                singleDateText.setText(singleDateStr);
                singleTimeText.setText(singleTimeStr);
                arrowView.setVisibility(View.VISIBLE);
            } else {
                Calendar calendar = Calendar.getInstance();
                singleTimeLayout.setVisibility(View.GONE);
                rangeTimeLayout.setVisibility(View.VISIBLE);
                startTimeText.setVisibility(View.VISIBLE);
                endTimeText.setVisibility(View.VISIBLE);
                calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                String startDateStr = formatDateText(0, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1) + " "
                        + formatWeekdayText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1);
                String startTimeStr = CommonUtils.formatTime(recordBean.shour, recordBean.sminute);
                startDateText.setText(startDateStr);
                startTimeText.setText(startTimeStr);
                calendar.set(endYear, endMonth - 1, endDay, endHour, endMinute);
                String endDateStr = formatDateText(0, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), recordBean.isNormal == 1) + " "
                        + formatWeekdayText(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), recordBean.isNormal == 1);
                // The end time text comes from the normalised calendar, so a minute value of 60
                // would show as the next hour.
                String endTimeStr = CommonUtils.formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                endDateText.setText(endDateStr);
                endTimeText.setText(endTimeStr);
                arrowView.setVisibility(View.GONE);
            }
        }
        // Reminder and repeat rows become visible after any time selection, whatever the record
        // type.
        noticeLayout.setVisibility(View.VISIBLE);
        repeatLayout.setVisibility(View.VISIBLE);
        noticeText.setText(noticeLabel);
        repeatText.setText(repeatLabel);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void setPeoplesFromItems(ArrayList<PeopleItem> items) {
        peoplesList.clear();
        int length = items.size();
        for (int i = 0; i < length; i++) {
            Peoples people = new Peoples();
            people.icon = items.get(i).icon;
            people.name = items.get(i).name;
            people.phone = items.get(i).phone;
            Bitmap bitmap = null;
            try {
                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(people.icon));
                bitmap = BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri));
            } catch (Exception e) {
            }
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.person_default);
            }
            people.bitmap = bitmap;
            peoplesList.add(people);
        }
        Peoples people = new Peoples();
        people.type = 3;
        peoplesList.add(people);
    }

    /**
     * Runs on a new thread. The placeholder is removed, each path is added, and the placeholder is
     * appended again before message 10 redraws the grid.
     */
    private void addPicturesAsync(final ArrayList<String> paths, final ArrayList<Integer> path_orientation, int action) {
        if (paths != null && paths.size() > 0) {
            new Thread() {
                @Override
                public void run() {
                    BitmapLoader loader = new BitmapLoader();
                    if (picturePaths.size() > 0) {
                        picturePaths.remove(picturePaths.size() - 1);
                    }
                    int orientation = 0;
                    for (int i = 0; i < paths.size(); i++) {
                        // When the orientation list is shorter than the path list, later paths
                        // reuse the last orientation read, or 0 if none was read.
                        if (path_orientation != null && i < path_orientation.size()) {
                            orientation = path_orientation.get(i);
                        }
                        String path = paths.get(i);
                        if (!TextUtils.isEmpty(path)) {
                            // Remote images are downloaded into AppConstants.iconDir and the first
                            // returned element is stored, or the URL itself when that element is
                            // empty. A local path whose compression returns empty is skipped.
                            if (path.startsWith("http")) {
                                String[] img = ImageDownloadManager.getInstance().download(path, AppConstants.iconDir, imageMaxSize);
                                picturePaths.add(TextUtils.isEmpty(img[0]) ? path : img[0]);
                            } else if (!TextUtils.isEmpty(loader.compressImage(path, orientation, false))) {
                                picturePaths.add(loader.compressImage(path, orientation, false));
                            }
                        }
                    }
                    picturePaths.add("");
                    uiHandler.sendEmptyMessage(10);
                }
            }.start();
        }
    }

    /**
     * Builds a seven-character binary string with a single 1 at the given index and converts it
     * with CommonUtils.binaryStringToInt. Index 0 gives "1000000" and 6 gives "0000001"; any other value
     * gives all zeros.
     */
    private int weekMaskToCode(int weekdayIndex) {
        int[] week = new int[7];
        switch (weekdayIndex) {
            case 0:
                week[0] = 1;
                break;
            case 1:
                week[1] = 1;
                break;
            case 2:
                week[2] = 1;
                break;
            case 3:
                week[3] = 1;
                break;
            case 4:
                week[4] = 1;
                break;
            case 5:
                week[5] = 1;
                break;
            case 6:
                week[6] = 1;
                break;
            default:
                break;
        }
        StringBuilder weekBits = new StringBuilder();
        for (int i = 0; i < week.length; i++) {
            weekBits.append(week[i] == 1 ? "1" : "0");
        }
        return CommonUtils.binaryStringToInt(weekBits.toString());
    }

    /**
     * Reuses the one loadingDialogView built in onCreate. Retry runs the whole publish again, and
     * cancel saves locally and exits.
     */
    private void showRetryDialog(String tip) {
        loadingDialogView.setTitle(getResources().getString(R.string.wenxintishi));
        loadingDialogView.setMessage(tip);
        loadingDialogView.setPositiveButton(getResources().getString(R.string.msg_retry), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishRecord();
            }
        });
        loadingDialogView.setNegativeButton(getResources().getString(R.string.btn_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndExit();
            }
        });
        loadingDialogView.show();
    }

    /**
     * true builds a new NewSelectTimeBean from the current start and end, adds a fresh picker to
     * the emptied container and marks it open. Callers then run its show animation. false only
     * hides the container.
     */
    private void showTimePicker(boolean isAnim) {
        if (isAnim) {
            timeBean = new NewSelectTimeBean(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.shour, recordBean.sminute,
                    endYear, endMonth, endDay, endHour, endMinute, recordBean.isNormal, isAllDay);
            timePickerView = new SelectTimeView(this, timeBean, false, true);
            timePickerView.setClickEvent(timeClickListener);
            timePickerView.setmCallBack(timeCallback);
            hideInputPanel();
            panelContainer.addView(timePickerView);
            timePickerShown = true;
            return;
        }
        panelContainer.setVisibility(View.GONE);
        timePickerShown = false;
    }

    /**
     * Splits seconds into the largest unit and its remainder. 90000 gives 1 day with remainder
     * 3600, so 1 hour is appended; 5400 gives 1 hour and 30 minutes; 120 gives 2 minutes; zero or
     * negative gives the no-reminder text.
     */
    private String formatAdvanceText(long advance) {
        if (advance >= 86400L) {
            long hour = advance % 86400L;
            return "提前" + advance / 86400L + "天" + (hour == 0L ? "" : hour / 3600L + "小时");
        } else if (advance >= 3600L && advance < 86400L) {
            long minute = advance % 3600L;
            return "提前" + advance / 3600L + "小时" + (minute == 0L ? "" : minute / 60L + "分钟");
        } else if (advance <= 0L) {
            return "不提醒";
        } else {
            return "提前" + advance / 60L + "分钟";
        }
    }

    /**
     * Reads the not-deleted row with this id into recordBean by column index, with column 10 not
     * read, then builds recordData and takes the change snapshot. When no row is found, a toast is
     * shown and the screen closes.
     */
    private void loadRecordById(int beanId) {
        dbManager = CalendarDbManager.getInstance(this);
        Cursor cursor = dbManager.queryEventByIdNotDeleted(beanId);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                recordBean.id = cursor.getInt(0);
                recordBean.sid = cursor.getString(1);
                recordBean.flag = cursor.getInt(2);
                recordBean.isSyn = cursor.getInt(3);
                recordBean.tx = cursor.getLong(4);
                recordBean.lineType = cursor.getInt(5);
                recordBean.title = cursor.getString(6);
                recordBean.note = cursor.getString(7);
                recordBean.catId = cursor.getInt(8);
                recordBean.isRing = cursor.getInt(9);
                recordBean.isNormal = cursor.getInt(11);
                recordBean.syear = cursor.getInt(12);
                recordBean.smonth = cursor.getInt(13);
                recordBean.sdate = cursor.getInt(14);
                recordBean.shour = cursor.getInt(15);
                recordBean.sminute = cursor.getInt(16);
                recordBean.nyear = cursor.getInt(17);
                recordBean.nmonth = cursor.getInt(18);
                recordBean.ndate = cursor.getInt(19);
                recordBean.nhour = cursor.getInt(20);
                recordBean.nminute = cursor.getInt(21);
                recordBean.advance = cursor.getInt(22);
                recordBean.cycle = cursor.getInt(23);
                recordBean.cycleWeek = cursor.getInt(24);
                recordBean.data = cursor.getString(25);
                recordBean.otherData = cursor.getString(26);
                recordBean.time = cursor.getLong(27);
                recordBean.sub_catid = cursor.getInt(28);
                recordBean.format_versioncode = cursor.getInt(29);
                recordBean.update_time = cursor.getLong(30);
                // recordData is rebuilt from the data column before the snapshot, so the snapshot
                // and a later save serialise the same fields.
                recordBean.convert2DataBean(recordBean.data);
                originalBeanString = recordBean.beanToString();
                groupId = recordBean.catId;
                if (recordBean.recordData != null) {
                    dataBean = recordBean.recordData;
                    // Stored advances mean a timed reminder list. fillFields later sets isAllDay
                    // again from recordData.is_allday.
                    if (recordBean.recordData.advances != null) {
                        advanceArray = recordBean.recordData.advances;
                        noticeBools = advancesToBools(recordBean.recordData.advances);
                        isAllDay = false;
                    }
                }
            }
            cursor.close();
            return;
        }
        if (cursor != null) {
            cursor.close();
        }
        Toast.makeText(this, getResources().getString(R.string.note_deleted), Toast.LENGTH_SHORT).show();
        // The main calendar screen is opened on screen 1 only when the lock screen is not enabled.
        if (!ApplicationManager.getInstance().getLockScreenManager().isLockEnabled()) {
            Intent intent = new Intent(this, ECalendar.class);
            intent.putExtra("currentScreen", 1);
            startActivity(intent);
        }
        closeActivity();
    }

    private void showVoice(String path) {
        if (path.startsWith("file://")) {
            int index = path.indexOf("/sdcard");
            if (index == -1) {
                index = path.indexOf(Environment.getExternalStorageDirectory().getPath());
                if (index != -1) {
                    path = path.substring(index);
                }
            } else {
                path = path.substring(index);
            }
        }
        // The old player is released before a new one is made, so only one player holds the clip.
        if (voicePlayView != null)
            voicePlayView.release();
        voicePlayView = new RecordVoicePlayView(appContext);
        voicePlayView.setData(true);
        voicePlayView.setRecordVoicePlayListener(voiceCallback);
        // An empty path or a clip the player rejects hides and empties the voice area.
        if (TextUtils.isEmpty(path) || !voicePlayView.setVoice(path, voiceName)) {
            voiceLayout.setVisibility(View.GONE);
            voiceLayout.removeAllViews();
            return;
        }
        voiceLayout.setVisibility(View.VISIBLE);
        voiceLayout.removeAllViews();
        voiceLayout.addView(voicePlayView.getRoot());
    }

    /**
     * Asks for RECORD_AUDIO and WRITE_EXTERNAL_STORAGE, then attaches or detaches the recorder
     * fragment. If the permissions are refused, only a toast is shown.
     */
    private void updateRecordFragment(final boolean isStop) {
        PermissionHelper.requestPermissions(this, new PermissionListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    if (recordFragment == null) {
                        recordFragment = new NotebookRecordFragment();
                        recordFragment.setRecordListener(recordCallback);
                    }
                    // Stopping removes the fragment, drops the reference, and posts both
                    // panel-close messages so the open flags and the reminder and repeat labels
                    // are reset.
                    if (isStop) {
                        isRecording = false;
                        transaction.remove(recordFragment);
                        transaction.commitAllowingStateLoss();
                        recordFragment = null;
                        panelContainer.removeAllViews();
                        uiHandler.sendEmptyMessage(msgNoticeChanged);
                        uiHandler.sendEmptyMessage(msgRepeatChanged);
                        panelContainer.setVisibility(View.GONE);
                        return;
                    }
                    // Starting hides any panel, adds the fragment into panelContainer, and defers
                    // the recording toggle to message 14.
                    isRecording = true;
                    hideInputPanel();
                    transaction.add(R.id.ll_contains, recordFragment);
                    transaction.commitAllowingStateLoss();
                    uiHandler.sendEmptyMessageDelayed(14, 50L);
                    return;
                }
                CommonUtils.showToast(getApplicationContext(), "请开启录音和存储权限");
            }
        }, "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Passes startMillis from the intent so the helper can load the event occurrence. The result
     * arrives in calendarCallback.onEventLoaded.
     */
    private void queryCalendarEvent(long eventId) {
        calendarHelper.queryCalendarEvent(calendarCallback, eventId, startMillis);
    }

    /**
     * Runs once, from message 6000. System calendar events only start the helper chain; the other
     * paths fill the fields here and then start the weather lookup.
     */
    private void initData() {
        if (isSysCalendar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                initCalendarHelper();
            }
            return;
        }
        // Guide preload path. It sets content, times, reminder, repeat, calendar type, picture and
        // place from guidePreloadData; any parse failure skips the remaining steps.
        if (hasPreloadData && guidePreloadData != null) {
            if (recordBean == null) {
                recordBean = new NoteTableDataBean();
            }
            noticeLayout.setVisibility(View.VISIBLE);
            repeatLayout.setVisibility(View.VISIBLE);
            peopleLayout.setVisibility(View.GONE);
            try {
                recordBean.title = guidePreloadData.title;
                recordBean.note = guidePreloadData.content;
                if (TextUtils.isEmpty(recordBean.note)) {
                    contentEdit.setText(recordBean.title);
                    contentEdit.setSelection(recordBean.title.length());
                } else {
                    contentEdit.setText(recordBean.note);
                    contentEdit.setSelection(recordBean.note.length());
                }
                // A positive start_time in milliseconds is used. Otherwise the start is one hour
                // from now.
                Calendar calendar = Calendar.getInstance();
                if (!TextUtils.isEmpty(guidePreloadData.start_time) && Long.parseLong(guidePreloadData.start_time) > 0) {
                    calendar.setTimeInMillis(Long.parseLong(guidePreloadData.start_time));
                    recordBean.syear = calendar.get(Calendar.YEAR);
                    recordBean.smonth = calendar.get(Calendar.MONTH) + 1;
                    recordBean.sdate = calendar.get(Calendar.DATE);
                    recordBean.shour = calendar.get(Calendar.HOUR_OF_DAY);
                    recordBean.sminute = calendar.get(Calendar.MINUTE);
                } else {
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 60 * 1000);
                    recordBean.syear = calendar.get(Calendar.YEAR);
                    recordBean.smonth = calendar.get(Calendar.MONTH) + 1;
                    recordBean.sdate = calendar.get(Calendar.DATE);
                    recordBean.shour = calendar.get(Calendar.HOUR_OF_DAY);
                    recordBean.sminute = calendar.get(Calendar.MINUTE);
                }
                // Without an end_time, the end is one hour after the start, because the calendar
                // still holds the start. Only a given end_time sets dataBean.end_date and selects
                // the range layout below.
                if (!TextUtils.isEmpty(guidePreloadData.end_time) && Long.parseLong(guidePreloadData.end_time) > 0) {
                    long end_time = Long.parseLong(guidePreloadData.end_time);
                    calendar.setTimeInMillis(end_time);
                    endYear = calendar.get(Calendar.YEAR);
                    endMonth = calendar.get(Calendar.MONTH) + 1;
                    endDay = calendar.get(Calendar.DATE);
                    endHour = calendar.get(Calendar.HOUR_OF_DAY);
                    endMinute = calendar.get(Calendar.MINUTE);
                    dataBean.end_date = end_time;
                } else {
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 60 * 1000);
                    endYear = calendar.get(Calendar.YEAR);
                    endMonth = calendar.get(Calendar.MONTH) + 1;
                    endDay = calendar.get(Calendar.DATE);
                    endHour = calendar.get(Calendar.HOUR_OF_DAY);
                    endMinute = calendar.get(Calendar.MINUTE);
                }

                // 开始结束时间
                if (dataBean.end_date != 0) {
                    singleTimeLayout.setVisibility(View.GONE);
                    rangeTimeLayout.setVisibility(View.VISIBLE);
                    startTimeText.setVisibility(View.VISIBLE);
                    endTimeText.setVisibility(View.VISIBLE);
                    calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                    String startDateStr = formatDateText(0, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1)
                            + " " + formatWeekdayText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1);
                    String startTimeStr = CommonUtils.formatTime(recordBean.shour, recordBean.sminute);
                    startDateText.setText(startDateStr);
                    startTimeText.setText(startTimeStr);
                    calendar.setTimeInMillis(dataBean.end_date);
                    String endDateStr = formatDateText(0, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
                            recordBean.isNormal == 1)
                            + " "
                            + formatWeekdayText(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
                            recordBean.isNormal == 1);
                    String endTimeStr = CommonUtils.formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    endDateText.setText(endDateStr);
                    endTimeText.setText(endTimeStr);
                } else {
                    singleTimeLayout.setVisibility(View.VISIBLE);
                    rangeTimeLayout.setVisibility(View.GONE);
                    singleTimeText.setVisibility(View.VISIBLE);
                    calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                    String startDateStr = formatDateText(0, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1) + " "
                            + formatWeekdayText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1);
                    String startTimeStr = CommonUtils.formatTime(recordBean.shour, recordBean.sminute);
                    singleDateText.setText(startDateStr);
                    singleTimeText.setText(startTimeStr);
                }
                // 提醒
                if (!TextUtils.isEmpty(guidePreloadData.advance) && Integer.parseInt(guidePreloadData.advance) > 0) {
                    // A positive preload advance in seconds becomes the single advance and selects
                    // the matching reminder flags. Otherwise the no-reminder label is shown.
                    noticeSeconds = Integer.parseInt(guidePreloadData.advance);
                    recordBean.advance = noticeSeconds;
                    if (isAllDay) {
                        allDayNoticeBools = noticeToBools(noticeSeconds);
                    } else {
                        noticeBools = advancesToBools(new long[] { noticeSeconds });
                    }
                    noticeLabel = isAllDay ? formatNoticeName(noticeSeconds) : formatNoticeNames(noticeBools);
                    noticeText.setText(noticeLabel);
                } else {
                    noticeText.setText(noticeNames[0]);
                    noticeLabel = noticeNames[0];
                }

                // 重复
                if (!TextUtils.isEmpty(guidePreloadData.cycle_type) && Integer.parseInt(guidePreloadData.cycle_type) >= 0) {
                    try {
                        int cycle = Integer.parseInt(guidePreloadData.cycle_type);
                        int week = !TextUtils.isEmpty(guidePreloadData.cycle_week) ? Integer.parseInt(guidePreloadData.cycle_week) : 0;
                        recordBean.cycle = cycle;
                        recordBean.cycleWeek = week;
                        // Stored cycle values map to repeat panel kinds: 4 to 2, 3 to 5, 5 to 4,
                        // others unchanged. repeatWeek is cycleWeek for cycle 3, otherwise
                        // cycleWeek-1 floored at 0, so cycle 4 with week 3 gives kind 2 with week
                        // 2.
                        if (recordBean.cycle == 4) {
                            repeatType = 2;
                        } else if (recordBean.cycle == 3) {
                            repeatType = 5;
                        } else if (recordBean.cycle == 5) {
                            repeatType = 4;
                        } else {
                            repeatType = recordBean.cycle;
                        }
                        repeatWeek = recordBean.cycle == 3 ? recordBean.cycleWeek : Math.max(recordBean.cycleWeek - 1, 0);
                        repeatText.setText(CommonUtils.formatRepeatText(recordBean));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    repeatText.setText(CommonUtils.formatRepeatText(recordBean));
                    repeatLabel = CommonUtils.formatRepeatText(recordBean);
                    stopDateMillis = 0L;
                }
                // 农历
                if (!TextUtils.isEmpty(guidePreloadData.is_normal)) {
                    try {
                        recordBean.isNormal = Integer.parseInt(guidePreloadData.is_normal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // 图片
                if (!TextUtils.isEmpty(guidePreloadData.pic_url)) {
                    // The preload picture is followed by the placeholder entry, as the grid
                    // expects.
                    picturePaths.add(guidePreloadData.pic_url);
                    if (picturePaths.size() > 0) {
                        picturePaths.add("");
                        picturesLayout.setVisibility(View.VISIBLE);
                        picturesLayout.removeAllViews();
                        picturesView = new RecordsPicturesLayout(this);
                        picturesView.setData(gridColumns, picturePaths, pictureLimit, true);
                        picturesView.setRecordsPicturesListener(picturesCallback);
                        picturesLayout.addView(picturesView.getRecordsPicturesView());
                    } else {
                        picturesLayout.setVisibility(View.GONE);
                    }
                } else {
                    picturesLayout.setVisibility(View.GONE);
                }
                // 地点
                if (!TextUtils.isEmpty(guidePreloadData.place)) {
                    addressLayout.setVisibility(View.VISIBLE);
                    placeName = guidePreloadData.place;
                    addressNameText.setText(placeName);
                } else {
                    addressLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // New record path. The group and day come from intent extras; the default group is
            // used when catId is -1.
            int beanId = getIntent().getIntExtra("beanId", -1);
            Calendar calendar = Calendar.getInstance();
            if (beanId == -1) {
                groupId = getIntent().getIntExtra("catId", -1);
                if (groupId == -1) {
                    bookNameText.setText(getResources().getString(R.string.defaultgroup));
                } else {
                    bookNameText.setText(getCategoryName(groupId));
                }

                // 默认时间
                int year = getIntent().getIntExtra("year", 0);
                int month = getIntent().getIntExtra("month", 0);
                int date = getIntent().getIntExtra("date", 0);
                // Type 0 keeps the chosen day with the current time. Types 1 and 2 add one hour,
                // so a chosen day at 23:30 becomes 00:30 on the following day.
                if (year != 0 && month != 0 && date != 0) {
                    if (recordType == 0) {
                        recordBean.syear = year;
                        recordBean.smonth = month;
                        recordBean.sdate = date;
                        recordBean.shour = calendar.get(Calendar.HOUR_OF_DAY);
                        recordBean.sminute = calendar.get(Calendar.MINUTE);
                    } else if (recordType == 1 || recordType == 2) {
                        calendar.set(year, month - 1, date, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                        calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 60 * 1000);
                        recordBean.syear = calendar.get(Calendar.YEAR);
                        recordBean.smonth = calendar.get(Calendar.MONTH) + 1;
                        recordBean.sdate = calendar.get(Calendar.DATE);
                        recordBean.shour = calendar.get(Calendar.HOUR_OF_DAY);
                        recordBean.sminute = calendar.get(Calendar.MINUTE);
                    }
                } else {
                    if (recordType == 0) {
                        recordBean.syear = calendar.get(Calendar.YEAR);
                        recordBean.smonth = calendar.get(Calendar.MONTH) + 1;
                        recordBean.sdate = calendar.get(Calendar.DATE);
                        recordBean.shour = calendar.get(Calendar.HOUR_OF_DAY);
                        recordBean.sminute = calendar.get(Calendar.MINUTE);
                    } else if (recordType == 1 || recordType == 2) {
                        calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 60 * 1000);
                        recordBean.syear = calendar.get(Calendar.YEAR);
                        recordBean.smonth = calendar.get(Calendar.MONTH) + 1;
                        recordBean.sdate = calendar.get(Calendar.DATE);
                        recordBean.shour = calendar.get(Calendar.HOUR_OF_DAY);
                        recordBean.sminute = calendar.get(Calendar.MINUTE);
                    }
                }

                // The end defaults to one hour after the start, computed on the normalised
                // calendar.
                calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                String singleDateStr = formatDateText(0, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1) + " "
                        + formatWeekdayText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1);
                String singleTimeStr = CommonUtils.formatTime(recordBean.shour, recordBean.sminute);
                singleDateText.setText(singleDateStr);
                singleTimeText.setText(singleTimeStr);
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 60 * 1000);
                endYear = calendar.get(Calendar.YEAR);
                endMonth = calendar.get(Calendar.MONTH) + 1;
                endDay = calendar.get(Calendar.DATE);
                endHour = calendar.get(Calendar.HOUR_OF_DAY);
                endMinute = calendar.get(Calendar.MINUTE);

                // Type 0 records hide the reminder and repeat rows and start with no reminder.
                // Types 1 and 2 show both and start with at-start.
                if (recordType == 0) {
                    noticeLayout.setVisibility(View.GONE);
                    repeatLayout.setVisibility(View.GONE);
                    publishLayoutButton.setVisibility(View.GONE);
                    noticeBools = new boolean[] { true, false, false, false, false, false, false, false, false };
                } else if (recordType == 1 || recordType == 2) {
                    noticeLayout.setVisibility(View.VISIBLE);
                    repeatLayout.setVisibility(View.VISIBLE);
                    publishLayoutButton.setVisibility(View.GONE);
                    noticeLabel = noticeNames[1];
                    noticeSeconds = 0L;
                    noticeBools = new boolean[] { false, true, false, false, false, false, false, false, false };
                    repeatText.setText(repeatLabel);
                    noticeText.setText(noticeLabel);
                }
            } else {
                isNewRecord = false;
                loadRecordById(beanId);
                fillFields();
            }
        }
        loadWeatherData(recordBean.syear, recordBean.smonth, recordBean.sdate);
    }

    /**
     * Copies recordBean and its recordData into the views and into the reminder, repeat, time,
     * media, people and place state. It is used after a database load and after the calendar
     * chain's message 3.
     */
    private void fillFields() {
        // Type 0 shows the reminder and repeat rows only when the record rings or repeats. Type 1
        // always shows them.
        if (recordType == 0) {
            publishLayoutButton.setVisibility(View.GONE);
            if (recordBean.isRing == 0) {
                noticeLayout.setVisibility(View.GONE);
            } else {
                noticeLayout.setVisibility(View.VISIBLE);
            }
            if (recordBean.cycle == 0) {
                repeatLayout.setVisibility(View.GONE);
            } else {
                repeatLayout.setVisibility(View.VISIBLE);
            }
        } else if (recordType == 1) {
            publishLayoutButton.setVisibility(View.GONE);
            noticeLayout.setVisibility(View.VISIBLE);
            repeatLayout.setVisibility(View.VISIBLE);
        }

        // System events show the calendar account name, or the default group name when it is
        // empty.
        if (isSysCalendar) {
            if (!TextUtils.isEmpty(recordBean.sysCalendarData.calendarAccount)) {
                bookNameText.setText(recordBean.sysCalendarData.calendarAccount);
            } else {
                bookNameText.setText(getResources().getString(R.string.defaultgroup));
            }
        } else if (groupId != -1) {
            bookNameText.setText(getCategoryName(groupId));
        } else {
            bookNameText.setText(getResources().getString(R.string.defaultgroup));
        }

        // Maps the stored cycle back to the repeat panel kind, as on the preload path; a negative
        // week becomes 0.
        if (recordBean.cycle == 4) {
            repeatType = 2;
            repeatWeek = recordBean.cycleWeek - 1;
        } else if (recordBean.cycle == 3) {
            repeatType = 5;
            repeatWeek = recordBean.cycleWeek;
        } else {
            if (recordBean.cycle == 5) {
                repeatType = 4;
            } else {
                repeatType = recordBean.cycle;
            }
            repeatWeek = recordBean.cycleWeek - 1;
        }
        if (repeatWeek < 0) {
            repeatWeek = 0;
        }
        String repeatStr = CommonUtils.formatRepeatText(recordBean);
        if (recordBean.recordData != null) {
            // 全天
            if (recordBean.recordData.is_allday == 1) {
                isAllDay = true;
            } else {
                isAllDay = false;
            }
            // 重复
            Calendar calendar = Calendar.getInstance();
            // A stop date is shown as its date followed by "前" and the repeat text. Lunar records
            // convert the Gregorian stop date to lunar numbers before formatting.
            if (recordBean.recordData.stop_date > 0) {
                hasStopDate = true;
                stopDateMillis = recordBean.recordData.stop_date;
                calendar.setTimeInMillis(recordBean.recordData.stop_date);
                if (recordBean.isNormal == 1) {
                    repeatLunarText = formatDateText(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), recordBean.isNormal == 1) + "前";
                } else {
                    if (lunarManager == null) {
                        lunarManager = new CnNongLiManager();
                    }
                    long[] nl = lunarManager.calGongliToNongli(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
                    repeatLunarText = formatDateText((int) nl[0], (int) nl[1], (int) nl[2], recordBean.isNormal == 1) + "前";
                }
                repeatText.setText(repeatLunarText + repeatStr);
                repeatLabel = repeatLunarText + repeatStr;
            } else {
                hasStopDate = false;
                repeatText.setText(repeatStr);
                repeatLabel = repeatStr;
                stopDateMillis = 0L;
            }
            // 提醒
            if (recordBean.isRing == 0) {
                noticeText.setText(noticeNames[0]);
                noticeLabel = noticeNames[0];
            } else {
                // The stored advance selects the all-day flags. Timed reminders use the stored
                // advances list when there is one, otherwise the flags stay as they are.
                if (isAllDay) {
                    allDayNoticeSeconds = recordBean.advance;
                    allDayNoticeBools = noticeToBools(recordBean.advance);
                } else {
                    noticeSeconds = recordBean.advance;
                    if (recordBean.recordData.advances != null) {
                        noticeBools = advancesToBools(recordBean.recordData.advances);
                    }
                }
                noticeText.setText(isAllDay ? formatNoticeName(recordBean.advance) : formatNoticeNames(noticeBools));
                noticeLabel = isAllDay ? formatNoticeName(recordBean.advance) : formatNoticeNames(noticeBools);
            }
            // A stored end date switches to the range layout. The end fields are stored as lunar
            // numbers for lunar records, so the save methods can convert them back.
            if (recordBean.recordData.end_date > 0) {
                isRangeTime = true;
                dataBean.end_date = recordBean.recordData.end_date;
                if (isAllDay) {
                    singleTimeLayout.setVisibility(View.GONE);
                    rangeTimeLayout.setVisibility(View.VISIBLE);
                    startTimeText.setVisibility(View.GONE);
                    endTimeText.setVisibility(View.GONE);

                    String startDateStr = formatDateText(0, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1) + " " + formatWeekdayText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1);
                    startDateText.setText(startDateStr);
                    calendar.setTimeInMillis(recordBean.recordData.end_date);
                    endHour = calendar.get(Calendar.HOUR_OF_DAY);
                    endMinute = calendar.get(Calendar.MINUTE);
                    String endDateStr;
                    if (recordBean.isNormal == 1) {
                        endYear = calendar.get(Calendar.YEAR);
                        endMonth = calendar.get(Calendar.MONTH) + 1;
                        endDay = calendar.get(Calendar.DATE);
                        endDateStr = formatDateText(0, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), recordBean.isNormal == 1) + " "
                                + formatWeekdayText(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), recordBean.isNormal == 1);
                    } else {
                        if (lunarManager == null) {
                            lunarManager = new CnNongLiManager();
                        }
                        long[] nl = lunarManager.calGongliToNongli(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
                        endYear = (int) nl[0];
                        endMonth = (int) nl[1];
                        endDay = (int) nl[2];
                        endDateStr = formatDateText(0, (int) nl[1], (int) nl[2], recordBean.isNormal == 1) + " "
                                + formatWeekdayText(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), recordBean.isNormal == 1);
                    }
                    endDateText.setText(endDateStr);
                } else {
                    singleTimeLayout.setVisibility(View.GONE);
                    rangeTimeLayout.setVisibility(View.VISIBLE);
                    startTimeText.setVisibility(View.VISIBLE);
                    endTimeText.setVisibility(View.VISIBLE);

                    calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                    String startDateStr = formatDateText(0, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1) + " " + formatWeekdayText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1);
                    String startTimeStr = CommonUtils.formatTime(recordBean.shour, recordBean.sminute);
                    startDateText.setText(startDateStr);
                    startTimeText.setText(startTimeStr);
                    calendar.setTimeInMillis(recordBean.recordData.end_date);
                    endHour = calendar.get(Calendar.HOUR_OF_DAY);
                    endMinute = calendar.get(Calendar.MINUTE);
                    String endDateStr;
                    if (recordBean.isNormal == 1) {
                        endYear = calendar.get(Calendar.YEAR);
                        endMonth = calendar.get(Calendar.MONTH) + 1;
                        endDay = calendar.get(Calendar.DATE);
                        endDateStr = formatDateText(0, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), recordBean.isNormal == 1) + " "
                                + formatWeekdayText(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), recordBean.isNormal == 1);
                    } else {
                        if (lunarManager == null) {
                            lunarManager = new CnNongLiManager();
                        }
                        long[] nl = lunarManager.calGongliToNongli(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
                        endYear = (int) nl[0];
                        endMonth = (int) nl[1];
                        endDay = (int) nl[2];
                        endDateStr = formatDateText(0, (int) nl[1], (int) nl[2], recordBean.isNormal == 1) + " "
                                + formatWeekdayText(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), recordBean.isNormal == 1);
                    }
                    String endTimeStr = CommonUtils.formatTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    endDateText.setText(endDateStr);
                    endTimeText.setText(endTimeStr);
                }
            } else {
                // Without an end date, the end is one hour after the start. A lunar start is
                // converted to Gregorian, the hour is added, and the result is converted back to
                // lunar.
                singleTimeLayout.setVisibility(View.VISIBLE);
                rangeTimeLayout.setVisibility(View.GONE);
                if (recordBean.isNormal == 1) {
                    calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 60 * 1000);
                    endYear = calendar.get(Calendar.YEAR);
                    endMonth = calendar.get(Calendar.MONTH) + 1;
                    endDay = calendar.get(Calendar.DATE);
                } else {
                    if (lunarManager == null) {
                        lunarManager = new CnNongLiManager();
                    }
                    long[] gl = lunarManager.nongliToGongli(recordBean.syear, recordBean.smonth, recordBean.sdate, false);
                    calendar.set((int) gl[0], (int) gl[1] - 1, (int) gl[2], recordBean.shour, recordBean.sminute);
                    calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 60 * 1000);
                    long[] nl = lunarManager.calGongliToNongli(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
                    endYear = (int) nl[0];
                    endMonth = (int) nl[1];
                    endDay = (int) nl[2];
                }
                endHour = calendar.get(Calendar.HOUR_OF_DAY);
                endMinute = calendar.get(Calendar.MINUTE);
                if (isAllDay) {
                    String singleDateStr = formatDateText(0, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1) + " "
                            + formatWeekdayText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1);
                    singleDateText.setText(singleDateStr);
                    singleTimeText.setVisibility(View.GONE);
                } else {
                    String singleDateStr = formatDateText(0, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1) + " "
                            + formatWeekdayText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1);
                    String singleTimeStr = CommonUtils.formatTime(recordBean.shour, recordBean.sminute);
                    singleDateText.setText(singleDateStr);
                    singleTimeText.setVisibility(View.VISIBLE);
                    singleTimeText.setText(singleTimeStr);
                }
            }

            // Type 1 media are pictures and type 2 media are voice; with several voice items the
            // last one is kept. The placeholder is appended after the pictures.
            if (recordBean.recordData.medias != null && recordBean.recordData.medias.size() > 0) {
                int count = recordBean.recordData.medias.size();
                picturePaths.clear();
                voicePath = "";
                voiceName = "";
                for (int i = 0; i < count; i++) {
                    if (recordBean.recordData.medias.get(i).type == 1) {
                        picturePaths.add(recordBean.recordData.medias.get(i).path);
                    } else if (recordBean.recordData.medias.get(i).type == 2) {
                        voiceName = recordBean.recordData.medias.get(i).name;
                        voicePath = recordBean.recordData.medias.get(i).path;
                    }
                }
                if (picturePaths.size() > 0) {
                    picturePaths.add("");
                    picturesLayout.setVisibility(View.VISIBLE);
                    picturesLayout.removeAllViews();
                    picturesView = new RecordsPicturesLayout(this);
                    picturesView.setData(gridColumns, picturePaths, pictureLimit, true);
                    picturesView.setRecordsPicturesListener(picturesCallback);
                    picturesLayout.addView(picturesView.getRecordsPicturesView());
                } else {
                    picturesLayout.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(voicePath)) {
                    showVoice(voicePath);
                } else {
                    voiceLayout.setVisibility(View.GONE);
                }
            }
            if (recordBean.recordData.peoples != null && recordBean.recordData.peoples.size() > 0) {
                peopleItems.clear();
                // peopleItems now refers to the same list as recordData.peoples, so later removals
                // through the people grid change both.
                peopleItems = recordBean.recordData.peoples;
                setPeoplesFromItems(recordBean.recordData.peoples);
                if (peoplesList.size() > 0) {
                    peopleListLayout.removeAllViews();
                    peopleLayout.setVisibility(View.VISIBLE);
                    peopleLine.setVisibility(View.VISIBLE);
                    RecordsPeoplesLayout view = new RecordsPeoplesLayout(this);
                    view.setData(gridColumns, peoplesList, maxPeopleCount);
                    view.setRecordsPeoplesListener(peoplesCallback);
                    peopleListLayout.addView(view.getRecordsPeoplesView());
                } else {
                    peopleLayout.setVisibility(View.GONE);
                    peopleLine.setVisibility(View.GONE);
                }
            }
            if (recordBean.recordData.place != null) {
                addressText = recordBean.recordData.place.address;
                placeName = recordBean.recordData.place.name;
                if (TextUtils.isEmpty(recordBean.recordData.place.address) && TextUtils.isEmpty(recordBean.recordData.place.name)) {
                    addressLayout.setVisibility(View.GONE);
                    addressLine.setVisibility(View.GONE);
                } else {
                    addressLayout.setVisibility(View.VISIBLE);
                    addressLine.setVisibility(View.VISIBLE);
                    // When there is no place name, the address is shown in the name view and the
                    // detail view is hidden.
                    if (!TextUtils.isEmpty(recordBean.recordData.place.name)) {
                        addressNameText.setText(recordBean.recordData.place.name);
                        if (!TextUtils.isEmpty(recordBean.recordData.place.address)) {
                            addressDetailText.setVisibility(View.VISIBLE);
                            addressDetailText.setText(recordBean.recordData.place.address);
                        } else {
                            addressDetailText.setVisibility(View.GONE);
                        }
                    } else {
                        addressNameText.setText(recordBean.recordData.place.address);
                        addressDetailText.setVisibility(View.GONE);
                    }
                }
                try {
                    placeLat = recordBean.recordData.place.x;
                    placeLon = recordBean.recordData.place.y;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Records without recordData get a single-time layout with a default end one hour
            // after the start, and no stop date.
            singleTimeLayout.setVisibility(View.VISIBLE);
            rangeTimeLayout.setVisibility(View.GONE);
            Calendar calendar = Calendar.getInstance();
            if (recordBean.isNormal == 1) {
                calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 60 * 1000);
                endYear = calendar.get(Calendar.YEAR);
                endMonth = calendar.get(Calendar.MONTH) + 1;
                endDay = calendar.get(Calendar.DATE);
            } else {
                if (lunarManager == null) {
                    lunarManager = new CnNongLiManager();
                }
                long[] gl = lunarManager.nongliToGongli(recordBean.syear, recordBean.smonth, recordBean.sdate, false);
                calendar.set((int) gl[0], (int) gl[1] - 1, (int) gl[2], recordBean.shour, recordBean.sminute);
                calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 60 * 1000);
                long[] nl = lunarManager.calGongliToNongli(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
                endYear = (int) nl[0];
                endMonth = (int) nl[1];
                endDay = (int) nl[2];
            }
            endHour = calendar.get(Calendar.HOUR_OF_DAY);
            endMinute = calendar.get(Calendar.MINUTE);
            if (isAllDay) {
                String singleDateStr = formatDateText(0, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1) + " "
                        + formatWeekdayText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1);
                singleDateText.setText(singleDateStr);
                singleTimeText.setVisibility(View.GONE);
            } else {
                String singleDateStr = formatDateText(0, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1) + " "
                        + formatWeekdayText(recordBean.syear, recordBean.smonth, recordBean.sdate, recordBean.isNormal == 1);
                String singleTimeStr = CommonUtils.formatTime(recordBean.shour, recordBean.sminute);
                singleDateText.setText(singleDateStr);
                singleTimeText.setVisibility(View.VISIBLE);
                singleTimeText.setText(singleTimeStr);
            }
            // 提醒
            if (recordBean.isRing == 0) {
                noticeText.setText(noticeLabel);
                noticeLabel = noticeNames[0];
            } else {
                noticeText.setText(isAllDay ? formatNoticeName(recordBean.advance) : formatNoticeNames(noticeBools));
                noticeLabel = isAllDay ? formatNoticeName(recordBean.advance) : formatNoticeNames(noticeBools);
            }
            repeatText.setText(repeatStr);
            repeatLabel = repeatStr;
            repeatLunarText = "";
            stopDateMillis = 0L;
        }
        // lineType 8 with sub_catid 8002 (written for type 0) puts the title in the title field
        // and the note in the content. Other records show the note, or the title when the note is
        // empty.
        if (recordBean.lineType == 8) {
            if (recordBean.sub_catid == 8002) {
                titleEdit.setText(recordBean.title);
                contentEdit.setText(recordBean.note);
                contentEdit.setSelection(recordBean.note.length());
            } else if (!TextUtils.isEmpty(recordBean.note)) {
                contentEdit.setText(recordBean.note);
                contentEdit.setSelection(recordBean.note.length());
            } else {
                contentEdit.setText(recordBean.title);
                contentEdit.setSelection(recordBean.title.length());
            }
        } else if (TextUtils.isEmpty(recordBean.title)) {
            contentEdit.setText(recordBean.note);
            contentEdit.setSelection(recordBean.note.length());
        } else {
            contentEdit.setText(recordBean.title);
            contentEdit.setSelection(recordBean.title.length());
        }
    }

    // Shows the bottom panel container emptied and refreshes the notice and repeat texts.
    private void hideInputPanel() {
        panelContainer.setVisibility(View.VISIBLE);
        panelContainer.removeAllViews();
        noticeText.setText(noticeLabel);
        repeatText.setText(repeatLabel);
    }

    /**
     * Writes the screen state into recordBean and dataBean and stores it. It returns -1 for an
     * edit that is unchanged, otherwise the insert or update result; saveAndExit treats results
     * above 0 as success.
     */
    private long saveNewOrEditedRecord() {
        Calendar calendar = Calendar.getInstance();
        String content = contentEdit.getText().toString().trim();

        recordBean.lineType = 8;
        recordBean.note = content;
        recordBean.catId = groupId;

        // Type 0 keeps the separate title under sub_catid 8002. Types 1 and 2 store only the note
        // under 8001.
        if (recordType == 0) {
            recordBean.sub_catid = 8002;
            String title = titleEdit.getText().toString().trim();
            recordBean.title = title;
        } else if (recordType == 1 || recordType == 2) {
            recordBean.sub_catid = 8001;
            recordBean.title = "";
        }

        // Flag 0 set means no reminder: isRing 0 and the notify fields equal the start. Otherwise
        // isRing is 2 and the notify time is start minus the advance, so a start of 09:00 with 900
        // seconds gives 08:45.
        if (isAllDay) {
            if (!allDayNoticeBools[0]) {
                recordBean.isRing = 2;
                recordBean.advance = allDayNoticeSeconds;
                calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                calendar.setTimeInMillis(calendar.getTimeInMillis() - allDayNoticeSeconds * 1000L);
                recordBean.nyear = calendar.get(Calendar.YEAR);
                recordBean.nmonth = calendar.get(Calendar.MONTH) + 1;
                recordBean.ndate = calendar.get(Calendar.DATE);
                recordBean.nhour = calendar.get(Calendar.HOUR_OF_DAY);
                recordBean.nminute = calendar.get(Calendar.MINUTE);
            } else {
                recordBean.isRing = 0;
                recordBean.advance = 0L;
                recordBean.nyear = recordBean.syear;
                recordBean.nmonth = recordBean.smonth;
                recordBean.ndate = recordBean.sdate;
                recordBean.nhour = recordBean.shour;
                recordBean.nminute = recordBean.sminute;
            }
        } else {
            if (!noticeBools[0]) {
                recordBean.isRing = 2;
                recordBean.advance = noticeSeconds;
                calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                calendar.setTimeInMillis(calendar.getTimeInMillis() - noticeSeconds * 1000L);
                recordBean.nyear = calendar.get(Calendar.YEAR);
                recordBean.nmonth = calendar.get(Calendar.MONTH) + 1;
                recordBean.ndate = calendar.get(Calendar.DATE);
                recordBean.nhour = calendar.get(Calendar.HOUR_OF_DAY);
                recordBean.nminute = calendar.get(Calendar.MINUTE);
            } else {
                recordBean.isRing = 0;
                recordBean.advance = 0L;
                recordBean.nyear = recordBean.syear;
                recordBean.nmonth = recordBean.smonth;
                recordBean.ndate = recordBean.sdate;
                recordBean.nhour = recordBean.shour;
                recordBean.nminute = recordBean.sminute;
            }
        }

        // Repeat kind to stored cycle. Kind 2 stores cycle 4 with repeatWeek+1 only for Gregorian
        // records with a non-zero week, otherwise plain cycle 2. Kind 3 stores a weekday bit code
        // from weekMaskToCode.
        if (repeatType == 0) {
            recordBean.cycle = 0;
            recordBean.cycleWeek = 0;
        } else if (repeatType == 1) {
            recordBean.cycle = 1;
            recordBean.cycleWeek = 0;
        } else if (repeatType == 2) {
            if (recordBean.isNormal == 1 && repeatWeek != 0) {
                recordBean.cycle = 4;
                recordBean.cycleWeek = repeatWeek + 1;
            } else {
                recordBean.cycle = 2;
                recordBean.cycleWeek = 0;
            }
        } else if (repeatType == 3) {
            recordBean.cycle = 3;
            recordBean.cycleWeek = weekMaskToCode(repeatWeek);
        } else if (repeatType == 4) {
            recordBean.cycle = 5;
            recordBean.cycleWeek = repeatWeek + 1;
        } else if (repeatType == 5) {
            recordBean.cycle = 3;
            recordBean.cycleWeek = repeatWeek;
        } else if (repeatType == 7) {
            recordBean.cycle = 7;
            recordBean.cycleWeek = repeatWeek + 1;
        } else {
            recordBean.cycle = 0;
            recordBean.cycleWeek = 0;
        }
        // The stop date is kept only if the start, converted from lunar when needed, is not after
        // it. Otherwise it becomes 0, which also skips last_happen_date below.
        if (stopDateMillis != 0L) {
            if (recordBean.isNormal == 1) {
                calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                if (calendar.getTimeInMillis() <= stopDateMillis) {
                    dataBean.stop_date = stopDateMillis;
                } else {
                    dataBean.stop_date = 0L;
                }
            } else {
                if (lunarManager == null) {
                    lunarManager = new CnNongLiManager();
                }
                long[] gl = lunarManager.nongliToGongli(recordBean.syear, recordBean.smonth, recordBean.sdate, false);
                calendar.set((int) gl[0], (int) gl[1] - 1, (int) gl[2], recordBean.shour, recordBean.sminute);
                if (calendar.getTimeInMillis() <= stopDateMillis) {
                    dataBean.stop_date = stopDateMillis;
                } else {
                    dataBean.stop_date = 0L;
                }
            }
        }
        dataBean.is_allday = isAllDay ? 1 : 0;
        // The end millis are rebuilt from the end fields, converting lunar values to Gregorian
        // first.
        if (isRangeTime) {
            if (recordBean.isNormal == 1) {
                calendar.set(endYear, endMonth - 1, endDay, endHour, endMinute);
            } else {
                if (lunarManager == null) {
                    lunarManager = new CnNongLiManager();
                }
                long[] gl = lunarManager.nongliToGongli(endYear, endMonth, endDay, false);
                calendar.set((int) gl[0], (int) gl[1] - 1, (int) gl[2], endHour, endMinute);
            }
            dataBean.end_date = calendar.getTimeInMillis();
        }
        // Media, people and place are rebuilt from screen state on every save, so entries removed
        // on screen are gone from the saved data.
        dataBean.medias = buildMediaList();
        dataBean.peoples = peopleItems;
        PlaceItem place = new PlaceItem();
        place.x = placeLat;
        place.y = placeLon;
        place.name = placeName;
        place.address = addressText;
        dataBean.place = place;

        recordBean.recordData = dataBean;

        if (dataBean.stop_date != 0L) {
            recordBean.recordData.last_happen_date = EventReminderUtil.getRepeatTimeMillis(recordBean);
        }
        recordBean.recordData.advances = advanceArray;
        // The data string must be regenerated before beanToString, so that the comparison with the
        // load snapshot sees the new extra data.
        recordBean.data = recordBean.getRecordDataStr();
        if (!isNewRecord && originalBeanString.equals(recordBean.beanToString())) {
            return -1L;
        }
        // 保存数据至数据库
        recordBean.update_time = System.currentTimeMillis();
        calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
        recordBean.time = calendar.getTimeInMillis();
        if (isNewRecord) {
            recordBean.isSyn = 0;
            recordBean.flag = 5;
            return dbManager.insertEvent(recordBean);
        }
        recordBean.isSyn = 0;
        recordBean.flag = 6;
        return dbManager.updateEvent(recordBean);
    }

    /**
     * One picture item per real entry, the placeholder left out; an empty list gives a count of -1
     * and no items. File.length returns 0 for paths that are not local files. A voice item is
     * added when voicePath is set.
     */
    private ArrayList<MediaItem> buildMediaList() {
        ArrayList<MediaItem> medias = new ArrayList<MediaItem>();
        int count = picturePaths.size() - 1;
        for (int i = 0; i < count; i++) {
            MediaItem item = new MediaItem();
            item.path = picturePaths.get(i);
            item.name = fileNameOf(picturePaths.get(i));
            item.size = String.valueOf(new File(picturePaths.get(i)).length());
            item.type = 1;
            item.action = "A";
            medias.add(item);
        }
        if (!TextUtils.isEmpty(voicePath)) {
            MediaItem voiceItem = new MediaItem();
            voiceItem.path = voicePath;
            voiceItem.name = voiceName;
            voiceItem.size = String.valueOf(new File(voicePath).length());
            voiceItem.type = 2;
            voiceItem.action = "A";
            medias.add(voiceItem);
        }
        return medias;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void parsePeoplesJson() {
        int length = peoplesJson.length();
        peopleItems.clear();
        peoplesList.clear();
        for (int i = 0; i < length; i++) {
            PeopleItem item = new PeopleItem();
            Peoples people = new Peoples();
            try {
                JSONObject obj = peoplesJson.getJSONObject(i);
                if (obj.has("icon")) {
                    item.icon = obj.getString("icon");
                    people.icon = obj.getString("icon");
                }
                if (obj.has("phone")) {
                    item.phone = obj.getString("phone");
                    people.phone = obj.getString("phone");
                }
                if (obj.has("name")) {
                    item.name = obj.getString("name");
                    people.name = obj.getString("name");
                }
                peopleItems.add(item);
                Bitmap bitmap = null;
                try {
                    Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(people.icon));
                    bitmap = BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri));
                } catch (Exception e) {
                }
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.person_default);
                }
                people.bitmap = bitmap;
                peoplesList.add(people);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Peoples people = new Peoples();
        people.type = 3;
        peoplesList.add(people);
    }

    /**
     * True when there is any text, any picture entry (the placeholder counts), a place name, an
     * address or a voice path. The back handling uses it to decide whether to ask before leaving.
     */
    private boolean hasUnsavedContent() {
        return !TextUtils.isEmpty(contentEdit.getText().toString().trim()) || picturePaths.size() > 0
                || !TextUtils.isEmpty(placeName) || !TextUtils.isEmpty(addressText) || picturePaths.size() > 0
                || !TextUtils.isEmpty(voicePath);
    }

    /**
     * New records need some content before saving. On success the refresh manager is told about
     * the record, the result is RESULT_OK, and a guide preload is cleared with a Selection2 event
     * for guideId.
     */
    private void saveAndExit() {
        if (isNewRecord) {
            if (!hasUnsavedContent()) {
                CommonUtils.showToast(appContext, "请编辑内容后进行保存");
            } else if (saveNewOrEditedRecord() > 0L) {
                RefreshManager.getInstance(getApplicationContext()).updateNotice(recordBean.id, recordBean.flag, recordBean.lineType, recordBean.sub_catid);
                setResult(RESULT_OK);
                if (hasPreloadData && guidePreloadData != null) {
                    PreloadHolder.preloadData = null;
                    EventBus.getDefault().post(new Selection2(guideId));
                }
                CommonUtils.showToast(appContext, "添加成功");
                closeActivity();
            } else {
                CommonUtils.showToast(appContext, "未保存成功，请重试");
            }
        } else {
            // -1 from the save means nothing changed, which closes with RESULT_CANCELED. Other
            // non-positive results keep the screen open.
            long id = saveNewOrEditedRecord();
            if (id > 0L) {
                RefreshManager.getInstance(getApplicationContext()).updateNotice(recordBean.id, recordBean.flag, recordBean.lineType, recordBean.sub_catid);
                CommonUtils.showToast(appContext, "编辑成功");
                setResult(RESULT_OK);
                closeActivity();
            } else if (id == -1L) {
                CommonUtils.showToast(appContext, "内容未修改");
                setResult(RESULT_CANCELED);
                closeActivity();
            } else {
                CommonUtils.showToast(appContext, "未修改成功，请重试");
            }
        }
    }

    /**
     * First step of the system calendar load: loaded calendars go to onCalendarsLoaded, which then
     * queries the event.
     */
    private void initCalendarHelper() {
        calendarHelper = new TaskReminderHelper(this);
        calendarHelper.loadCalendars(calendarCallback);
    }

    /**
     * Saves a system calendar event. It fills recordBean much like saveNewOrEditedRecord, then
     * writes through the calendar helper instead of the database. The screen closes in every case.
     */
    private void saveToCalendar() {
        Calendar calendar = Calendar.getInstance();
        String title = contentEdit.getText().toString().trim();

        recordBean.lineType = 3;
        recordBean.title = title;

        // Reminder changes also go straight to the provider: no reminder removes the event's
        // reminders, and an advance of 0 sets one reminder item built by ReminderItem.create(0,
        // 1).
        if (isAllDay) {
            if (allDayNoticeBools[0]) {
                calendarHelper.removeReminders(eventId, calendarCallback);
                recordBean.isRing = 0;
                recordBean.advance = 0L;
                recordBean.nyear = recordBean.syear;
                recordBean.nmonth = recordBean.smonth;
                recordBean.ndate = recordBean.sdate;
                recordBean.nhour = recordBean.shour;
                recordBean.nminute = recordBean.sminute;
            } else {
                if (allDayNoticeSeconds == 0L) {
                    ArrayList<TaskReminderBean.ReminderItem> reminders = new ArrayList<TaskReminderBean.ReminderItem>();
                    reminders.add(TaskReminderBean.ReminderItem.create(0, 1));
                    calendarHelper.setReminders(eventId, reminders, calendarCallback);
                }
                recordBean.isRing = 2;
                recordBean.advance = allDayNoticeSeconds;
                calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                calendar.setTimeInMillis(calendar.getTimeInMillis() - allDayNoticeSeconds * 1000L);
                recordBean.nyear = calendar.get(Calendar.YEAR);
                recordBean.nmonth = calendar.get(Calendar.MONTH) + 1;
                recordBean.ndate = calendar.get(Calendar.DATE);
                recordBean.nhour = calendar.get(Calendar.HOUR_OF_DAY);
                recordBean.nminute = calendar.get(Calendar.MINUTE);
            }
        } else {
            if (noticeBools[0]) {
                calendarHelper.removeReminders(eventId, calendarCallback);
                recordBean.isRing = 0;
                recordBean.advance = 0L;
                recordBean.nyear = recordBean.syear;
                recordBean.nmonth = recordBean.smonth;
                recordBean.ndate = recordBean.sdate;
                recordBean.nhour = recordBean.shour;
                recordBean.nminute = recordBean.sminute;
            } else {
                if (noticeSeconds == 0L) {
                    ArrayList<TaskReminderBean.ReminderItem> reminders = new ArrayList<TaskReminderBean.ReminderItem>();
                    reminders.add(TaskReminderBean.ReminderItem.create(0, 1));
                    calendarHelper.setReminders(eventId, reminders, calendarCallback);
                }
                recordBean.isRing = 2;
                recordBean.advance = noticeSeconds;
                calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                calendar.setTimeInMillis(calendar.getTimeInMillis() - noticeSeconds * 1000L);
                recordBean.nyear = calendar.get(Calendar.YEAR);
                recordBean.nmonth = calendar.get(Calendar.MONTH) + 1;
                recordBean.ndate = calendar.get(Calendar.DATE);
                recordBean.nhour = calendar.get(Calendar.HOUR_OF_DAY);
                recordBean.nminute = calendar.get(Calendar.MINUTE);
            }
        }

        if (repeatType == 0) {
            recordBean.cycle = 0;
            recordBean.cycleWeek = 0;
        } else if (repeatType == 1) {
            recordBean.cycle = 1;
            recordBean.cycleWeek = 0;
        } else if (repeatType == 2) {
            if (recordBean.isNormal == 1 && repeatWeek != 0) {
                recordBean.cycle = 4;
                recordBean.cycleWeek = repeatWeek + 1;
            } else {
                recordBean.cycle = 2;
                recordBean.cycleWeek = 0;
            }
        } else if (repeatType == 3) {
            recordBean.cycle = 3;
            recordBean.cycleWeek = weekMaskToCode(repeatWeek);
        } else if (repeatType == 4) {
            recordBean.cycle = 5;
            recordBean.cycleWeek = repeatWeek + 1;
        } else if (repeatType == 5) {
            recordBean.cycle = 3;
            recordBean.cycleWeek = repeatWeek;
        } else {
            recordBean.cycle = 0;
            recordBean.cycleWeek = 0;
        }
        if (stopDateMillis != 0L) {
            if (recordBean.isNormal == 1) {
                calendar.set(recordBean.syear, recordBean.smonth - 1, recordBean.sdate, recordBean.shour, recordBean.sminute);
                if (calendar.getTimeInMillis() <= stopDateMillis) {
                    dataBean.stop_date = stopDateMillis;
                } else {
                    dataBean.stop_date = 0L;
                }
            } else {
                if (lunarManager == null) {
                    lunarManager = new CnNongLiManager();
                }
                long[] gl = lunarManager.nongliToGongli(recordBean.syear, recordBean.smonth, recordBean.sdate, false);
                calendar.set((int) gl[0], (int) gl[1] - 1, (int) gl[2], recordBean.shour, recordBean.sminute);
                if (calendar.getTimeInMillis() <= stopDateMillis) {
                    dataBean.stop_date = stopDateMillis;
                } else {
                    dataBean.stop_date = 0L;
                }
            }
        }
        dataBean.is_allday = isAllDay ? 1 : 0;
        if (isRangeTime) {
            if (recordBean.isNormal == 1) {
                calendar.set(endYear, endMonth - 1, endDay, endHour, endMinute);
            } else {
                if (lunarManager == null) {
                    lunarManager = new CnNongLiManager();
                }
                long[] gl = lunarManager.nongliToGongli(endYear, endMonth, endDay, false);
                calendar.set((int) gl[0], (int) gl[1] - 1, (int) gl[2], endHour, endMinute);
            }
            dataBean.end_date = calendar.getTimeInMillis();
        }

        dataBean.medias = buildMediaList();
        dataBean.peoples = peopleItems;
        PlaceItem place = new PlaceItem();
        place.x = placeLat;
        place.y = placeLon;
        place.name = placeName;
        // The saved address is the place name, with addressText appended directly after it when
        // addressText is set.
        place.address = TextUtils.isEmpty(addressText) ? placeName : placeName + addressText;
        dataBean.place = place;

        recordBean.recordData = dataBean;

        if (dataBean.stop_date != 0L) {
            recordBean.recordData.last_happen_date = EventReminderUtil.getRepeatTimeMillis(recordBean);
        }

        recordBean.data = recordBean.getRecordDataStr();

        // Unchanged content only shows a toast and sets RESULT_CANCELED. Otherwise
        // originalEvent from the load supplies the existing calendar data and reminder items
        // to the save.
        if (originalBeanString.equals(recordBean.beanToString())) {
            CommonUtils.showToast(appContext, "内容未进行修改");
            setResult(RESULT_CANCELED);
        } else {
            recordBean.update_time = System.currentTimeMillis();
            TaskReminderBean editedEvent = new TaskReminderBean(appContext);
            TaskReminderUtil.applyTaskReminder(appContext, editedEvent, recordBean, calendarSyncType);
            // The original event's calendar data and reminder items are carried over, so the
            // edited bean keeps the identity of the loaded event.
            if (originalEvent != null) {
                editedEvent.calendarData = originalEvent.calendarData;
                editedEvent.reminderItems = originalEvent.reminderItems;
            }
            calendarHelper.saveEvent(editedEvent, originalEvent, calendarSyncType, calendarCallback);
            RefreshManager.getInstance(getApplicationContext()).updateNotice(recordBean.id, recordBean.flag, recordBean.lineType, recordBean.sub_catid);
            CalendarLoader.clearCache();
            CommonUtils.showToast(appContext, "编辑成功");
            setResult(RESULT_OK);
        }
        closeActivity();
    }

    /**
     * Deletes the clip at voicePath if the file exists. Callers clear voicePath afterwards.
     */
    private void deleteVoiceFile() {
        File file = new File(voicePath);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Requires recordFragment, which is present while isRecording is true. The message and confirm
     * label depend on whether the fragment is still recording.
     */
    private void showStopRecordDialog() {
        String message, yesInfo;
        if (recordFragment.isRecording) {
            message = getResources().getString(R.string.note_recording_stop);
            yesInfo = getResources().getString(R.string.stop);
        } else {
            message = getResources().getString(R.string.note_recording);
            yesInfo = getResources().getString(R.string.note_save);
        }
        ConfirmDialog dialog = new ConfirmDialog(appContext);
        dialog.setTitle(R.string.notice);
        dialog.setMessage(message);
        dialog.setPositiveButton(yesInfo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recordFragment != null) {
                    recordFragment.finishRecording();
                }
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.btn_cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the take only when recording has stopped: its files are deleted
                // and the fragment is removed.
                if (recordFragment != null && !recordFragment.isRecording) {
                    recordFragment.deleteRecordFiles(true);
                    updateRecordFragment(true);
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns column 4 of the group row, or "" when the group is not found.
     */
    public String getCategoryName(int catid) {
        String labelName = "";
        Cursor cursor = CalendarDbManager.getInstance(this).queryNoteBookGroup(catid);
        if (cursor != null && cursor.moveToFirst()) {
            labelName = cursor.getString(4);
        }
        if (cursor != null) {
            cursor.close();
        }
        return labelName;
    }

    /**
     * Gregorian dates use two-digit month and day with the unit strings, and year 0 leaves out the
     * year. Lunar dates index lunarMonth and lunarDate with month-1 and day-1, and a month or day
     * of 0 gives "".
     */
    public String formatDateText(int year, int month, int day, Boolean isNormal) {
        if (isNormal) {
            if (year == 0) {
                return CommonUtils.formatTwoDigits(month) + monthUnit + CommonUtils.formatTwoDigits(day) + dayUnit;
            }
            return year + yearUnit + CommonUtils.formatTwoDigits(month) + monthUnit + CommonUtils.formatTwoDigits(day) + dayUnit;
        }
        if (month != 0 && day != 0) {
            if (year == 0) {
                return CnNongLiManager.lunarMonth[month - 1] + CnNongLiManager.lunarDate[day - 1];
            }
            return year + yearUnit + CnNongLiManager.lunarMonth[month - 1] + CnNongLiManager.lunarDate[day - 1];
        }
        return "";
    }

    /**
     * The six all-day presets -1, 0, 1, 2, 3 and 7 days map to notice_name_ar_allday entries 0 to
     * 5. Any other value is spelled out by formatAdvanceText.
     */
    public String formatNoticeName(long seconds) {
        String[] noticeNames = getResources().getStringArray(R.array.notice_name_ar_allday);
        if (seconds == -1) {
            return noticeNames[0];
        } else if (seconds == 0) {
            return noticeNames[1];
        } else if (seconds == 1 * 24 * 3600) {
            return noticeNames[2];
        } else if (seconds == 2 * 24 * 3600) {
            return noticeNames[3];
        } else if (seconds == 3 * 24 * 3600) {
            return noticeNames[4];
        } else if (seconds == 7 * 24 * 3600) {
            return noticeNames[5];
        } else {
            return formatAdvanceText(seconds);
        }
    }

    /**
     * Joins the names of the set flags with commas, so flags 2 and 5 give "name2,name5". With no
     * flag set, entry 1 is returned.
     */
    public String formatNoticeNames(boolean[] selectedStatus) {
        String[] noteName = getResources().getStringArray(R.array.notice_name_arr);
        String noticeName = "";
        for (int i = 0; i < selectedStatus.length; i++) {
            if (selectedStatus[i]) {
                noticeName += noteName[i] + ",";
            }
        }
        if (TextUtils.isEmpty(noticeName)) {
            return noteName[1];
        } else {
            return noticeName.substring(0, noticeName.length() - 1);
        }
    }

    @Override
    public boolean useGestureView() {
        return false;
    }

    /**
     * With an empty array, type 0 marks no reminder (index 0) and other types mark at-start (index
     * 1). A -1 marks index 0 and stops the scan, and values that match no preset are ignored:
     * {300, 3600} marks indexes 2 and 5.
     */
    public boolean[] advancesToBools(long[] advanceArray) {
        boolean[] boolarr;
        if (recordType == 0) {
            boolarr = new boolean[] { advanceArray.length <= 0, false, false, false, false, false, false, false, false };
        } else {
            boolarr = new boolean[] { false, advanceArray.length <= 0, false, false, false, false, false, false, false };
        }
        int count = advanceArray.length;
        for (int i = 0; i < count; i++) {
            if (advanceArray[i] == -1) {
                boolarr[0] = true;
                break;
            } else if (advanceArray[i] == 0) {
                boolarr[1] = true;
            } else if (advanceArray[i] == 5 * 60) {
                boolarr[2] = true;
            } else if (advanceArray[i] == 15 * 60) {
                boolarr[3] = true;
            } else if (advanceArray[i] == 30 * 60) {
                boolarr[4] = true;
            } else if (advanceArray[i] == 60 * 60) {
                boolarr[5] = true;
            } else if (advanceArray[i] == 1 * 24 * 3600) {
                boolarr[6] = true;
            } else if (advanceArray[i] == 2 * 24 * 3600) {
                boolarr[7] = true;
            } else if (advanceArray[i] == 3 * 24 * 3600) {
                boolarr[8] = true;
            }
        }
        return boolarr;
    }

    /**
     * DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and maps to zhouX entries 0 to 6, with
     * Saturday reached through the default branch. Lunar dates are converted to Gregorian first.
     */
    public String formatWeekdayText(int year, int month, int day, Boolean isGregorian) {
        Calendar c = Calendar.getInstance();
        if (isGregorian) {
            c.set(year, month - 1, day);
        } else {
            if (lunarManager == null) {
                lunarManager = new CnNongLiManager();
            }
            long[] gregorian = lunarManager.nongliToGongli(year, month, day, false);
            c.set((int) gregorian[0], (int) gregorian[1] - 1, (int) gregorian[2]);
        }
        int selectWeekday = c.get(Calendar.DAY_OF_WEEK);
        String[] weekdayNames = getResources().getStringArray(R.array.zhouX);
        switch (selectWeekday) {
            case 1:
                return weekdayNames[0];
            case 2:
                return weekdayNames[1];
            case 3:
                return weekdayNames[2];
            case 4:
                return weekdayNames[3];
            case 5:
                return weekdayNames[4];
            case 6:
                return weekdayNames[5];
            default:
                return weekdayNames[6];
        }
    }

    /**
     * Inverse of formatNoticeName's presets. An advance matching none of them returns all flags
     * false.
     */
    public boolean[] noticeToBools(long advance) {
        boolean[] boolarr = new boolean[] { false, false, false, false, false, false };
        if (advance == -1) {
            return new boolean[] { true, false, false, false, false, false };
        } else if (advance == 0) {
            return new boolean[] { false, true, false, false, false, false };
        } else if (advance == 1 * 24 * 3600) {
            return new boolean[] { false, false, true, false, false, false };
        } else if (advance == 2 * 24 * 3600) {
            return new boolean[] { false, false, false, true, false, false };
        } else if (advance == 3 * 24 * 3600) {
            return new boolean[] { false, false, false, false, true, false };
        }
        return advance == 7 * 24 * 3600 ? new boolean[] { false, false, false, false, false, true } : boolarr;
    }

    @Override
    protected boolean shouldTranslucentStatusBar() {
        return false;
    }

    @Override
    protected void onBeforeFinish() {
        // Hides the keyboard before the base class finishes the activity.
        CommonUtils.hideSoftInput(contentEdit);
        super.onBeforeFinish();
    }

    /**
     * Binds the views and listeners. It reads recordType and isSysCalendar, so onCreate must set
     * those first.
     */
    public void initViews() {
        publishLayout = (LifePublishRelativeLayout) findViewById(R.id.rl_root);
        publishLayout.setResizeableScrollViewListener(new LifePublishRelativeLayout.OnSizeChangedListener() {
            @Override
            public void onSizeChange(int w, int h, int oldw, int oldh) {
                // On the first pass with both heights positive, the content minimum height is h
                // minus 149 dp for type 0, or h minus 285 dp floored at 80 dp for types 1 and 2.
                // At density 3 with h 1600 px, that is 1600 - 855 = 745 px.
                int panelState = 2;
                if (firstLayoutPass && h > 0 && oldh > 0) {
                    int contentMinHeight;
                    if (recordType == 0) {
                        contentMinHeight = h - CommonUtils.dipToPx(appContext, 149.0F);
                    } else if (recordType != 1 && recordType != 2) {
                        contentMinHeight = 0;
                    } else if (h - CommonUtils.dipToPx(appContext, 285.0F) <= CommonUtils.dipToPx(appContext, 80.0F)) {
                        contentMinHeight = CommonUtils.dipToPx(appContext, 80.0F);
                    } else {
                        contentMinHeight = h - CommonUtils.dipToPx(appContext, 285.0F);
                    }
                    uiHandler.obtainMessage(6000, Integer.valueOf(contentMinHeight)).sendToTarget();
                    firstLayoutPass = false;
                }
                // A shrinking height is taken as the keyboard appearing, and message 101 carries
                // 2. Any other change carries 1.
                if (h < oldh) {
                    keyboardShown = true;
                } else {
                    keyboardShown = false;
                    panelState = 1;
                }
                uiHandler.obtainMessage(101, panelState, 0).sendToTarget();
            }
        });

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(createClickListener());

        titleLayout = (RelativeLayout) findViewById(R.id.rl_editText_title);
        titleEdit = (EditText) findViewById(R.id.editText_title);
        contentEdit = (EditText) findViewById(R.id.editText_content);
        CommonUtils.showSoftInput(contentEdit);

        if (recordType == 0) {
            titleLayout.setVisibility(View.VISIBLE);
            contentEdit.setTextSize(16.0F);
            contentEdit.setTextColor(getResources().getColor(R.color.black_70));
            hintArray = getResources().getStringArray(R.array.records_arr_1);
            // Picks hint 0 or 1 at random, so the hint arrays need at least two entries.
            int hintIndex = (int) (Math.random() * 2.0);
            contentEdit.setHint(hintArray[hintIndex]);
        } else if (recordType == 1 || recordType == 2) {
            titleLayout.setVisibility(View.GONE);
            contentEdit.setTextSize(18.0F);
            contentEdit.setTextColor(getResources().getColor(R.color.black));
            hintArray = getResources().getStringArray(R.array.records_arr_2);
            int hintIndex = (int) (Math.random() * 2.0);
            contentEdit.setHint(hintArray[hintIndex]);
        }

        timeRecordsLayout = (LinearLayout) findViewById(R.id.ll_records_time);

        timeSettingLayout = (LinearLayout) findViewById(R.id.ll_time_setting);
        timeSettingLayout.setOnClickListener(createClickListener());

        singleTimeLayout = (LinearLayout) findViewById(R.id.ll_time_records);
        singleDateText = (TextView) findViewById(R.id.text_time_records_1);
        singleTimeText = (TextView) findViewById(R.id.text_time_records_2);
        rangeTimeLayout = (LinearLayout) findViewById(R.id.ll_start_end);
        startDateText = (TextView) findViewById(R.id.text_start_time_1);
        startTimeText = (TextView) findViewById(R.id.text_start_time_2);
        endDateText = (TextView) findViewById(R.id.text_end_time_1);
        endTimeText = (TextView) findViewById(R.id.text_end_time_2);

        panelContainer = (LinearLayout) findViewById(R.id.ll_contains);
        touchOverlay = (FrameLayout) findViewById(R.id.fl_trans);
        touchOverlay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching outside a panel commits its current state (reminder submitted, repeat
                // saved, time picker dismissed) and then closes it. Returning false lets the touch
                // continue to the views below.
                if (timePickerView != null && timePickerShown) {
                    timePickerView.dismiss(false);
                    timePickerShown = false;
                }
                if (noticeView != null && noticeShown) {
                    noticeView.submitSelection();
                    noticeShown = false;
                }
                if (repeatView != null && repeatShown) {
                    repeatView.saveRepeat(false);
                    repeatShown = false;
                }
                hideInputPanel();
                panelContainer.setVisibility(View.GONE);
                return false;
            }
        });
        panelContainer.setVisibility(View.GONE);
        arrowView = (ImageView) findViewById(R.id.imageView_arrow_1);

        noticeLayout = (RelativeLayout) findViewById(R.id.ll_select_notice);
        noticeLayout.setOnClickListener(createClickListener());
        noticeText = (NoticeTextView) findViewById(R.id.text_notice_now);

        repeatLayout = (RelativeLayout) findViewById(R.id.ll_select_reply);
        repeatLayout.setOnClickListener(createClickListener());
        repeatText = (TextView) findViewById(R.id.text_reply_now);

        okButton = (ImageView) findViewById(R.id.btn_ok);
        okButton.setOnClickListener(createClickListener());

        imageButton = (ImageView) findViewById(R.id.button_image);
        imageButton.setOnClickListener(createClickListener());

        peopleButton = (ImageView) findViewById(R.id.button_people);
        peopleButton.setOnClickListener(createClickListener());

        addressButton = (ImageView) findViewById(R.id.button_address);
        addressButton.setOnClickListener(createClickListener());

        bookButton = (RelativeLayout) findViewById(R.id.btn_my_book);
        bookButton.setOnClickListener(createClickListener());
        bookNameText = (TextView) findViewById(R.id.text_my_book);

        picturesLayout = (RelativeLayout) findViewById(R.id.ll_detials_picture);
        picturesLayout.setVisibility(View.GONE);

        peopleLayout = (LinearLayout) findViewById(R.id.ll_people_show);
        peopleListLayout = (LinearLayout) findViewById(R.id.ll_people_list);
        peopleLine = (ImageView) findViewById(R.id.iv_line_people);
        peopleLayout.setVisibility(View.GONE);
        peopleLine.setVisibility(View.GONE);

        addressLayout = (LinearLayout) findViewById(R.id.ll_address_show);
        addressNameText = (TextView) findViewById(R.id.text_address_name);
        addressDetailText = (TextView) findViewById(R.id.text_address_detials);
        addressLine = (ImageView) findViewById(R.id.iv_line_address);
        addressLayout.setVisibility(View.GONE);
        addressLine.setVisibility(View.GONE);

        deleteAddressButton = (Button) findViewById(R.id.button_delete_address);
        deleteAddressButton.setOnClickListener(createClickListener());

        publishLayoutButton = (LinearLayout) findViewById(R.id.ll_publish);
        publishLayoutButton.setOnClickListener(createClickListener());

        lockImage = (ImageView) findViewById(R.id.imageView_lock);
        publicText = (TextView) findViewById(R.id.text_public_private);

        // System calendar events get no picture or contact buttons.
        if (isSysCalendar) {
            imageButton.setVisibility(View.GONE);
            peopleButton.setVisibility(View.GONE);
        }

        voiceButton = (ImageView) findViewById(R.id.button_voice);
        voiceButton.setOnClickListener(createClickListener());
        voiceLayout = (RelativeLayout) findViewById(R.id.ll_details_voice);
    }

    /**
     * Returns a new listener on each call. It works out the action by comparing the clicked view
     * with the stored view fields, and hides the keyboard first.
     */
    public View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            @SuppressLint("StringFormatMatches")
            public void onClick(View v) {
                CommonUtils.hideSoftInput(contentEdit);
                if (v == backButton) {
                    if (isRecording) {
                        showStopRecordDialog();
                        return;
                    }
                    if (hasUnsavedContent()) {
                        ConfirmDialog dialog = new ConfirmDialog(AddRecordActivity.this);
                        dialog.setTitle(getResources().getString(R.string.wenxintishi));
                        dialog.setMessage(getResources().getString(R.string.is_exit_edit));
                        dialog.setPositiveButton(getResources().getString(R.string.menu_exit), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeActivity();
                            }
                        });
                        dialog.setNegativeButton(getResources().getString(R.string.manager_continue), null);
                        dialog.show();
                        return;
                    }
                    closeActivity();
                } else if (v == okButton) {
                    if (isRecording) {
                        CommonUtils.showToast(appContext, "您正在录音");
                        return;
                    }
                    if (isSysCalendar) {
                        saveToCalendar();
                        return;
                    }
                    // Public records need at least one picture or at least 10 characters of text
                    // before publishing.
                    if (isPublic) {
                        if (picturePaths.size() - 1 <= 0 && contentEdit.getText().toString().trim().length() < 10) {
                            CommonUtils.showToast(AddRecordActivity.this, getResources().getString(R.string.life_publish_error));
                            return;
                        }
                        publishRecord();
                        return;
                    }
                    saveAndExit();
                } else if (v == bookButton) {
                    if (isRecording) {
                        CommonUtils.showToast(appContext, "您正在录音");
                        return;
                    }
                    if (isSysCalendar) {
                        CommonUtils.showToast(appContext, "系统日历，不支持分类选择");
                        return;
                    }
                    if (keyboardShown) {
                        CommonUtils.hideSoftInput(contentEdit);
                    }
                    Intent intent = new Intent(AddRecordActivity.this, NoteBookGroupActivity.class);
                    intent.putExtra("isAdd", true);
                    startActivityForResult(intent, requestNoteGroup);
                } else if (v == imageButton) {
                    if (isRecording) {
                        CommonUtils.showToast(appContext, "您正在录音");
                        return;
                    }
                    // Counts real pictures without the placeholder against pictureLimit.
                    if (picturePaths.size() - 1 >= pictureLimit) {
                        CommonUtils.showToast(appContext, String.format(getResources()
                                .getString(R.string.select_picture_full, Integer.valueOf(pictureLimit))));
                        return;
                    }
                    if (keyboardShown) {
                        CommonUtils.hideSoftInput(contentEdit);
                    }
                    Intent intent = new Intent(AddRecordActivity.this, DealImageActivity.class);
                    intent.putExtra("canselectPicNums", pictureLimit);
                    if (picturePaths.size() <= 0) {
                        intent.putExtra("actionType", 2);
                    } else {
                        int selectedPicNums = picturePaths.size() - 1;
                        intent.putExtra("actionType", 2);
                        intent.putExtra("imagesNum", selectedPicNums);
                    }
                    startActivityForResult(intent, requestImage);
                } else if (v == peopleButton) {
                    if (isRecording) {
                        CommonUtils.showToast(appContext, "您正在录音");
                        return;
                    }
                    if (keyboardShown) {
                        CommonUtils.hideSoftInput(contentEdit);
                    }
                    Intent intent = new Intent(AddRecordActivity.this, SelectContactActivity.class);
                    String contactsText = "";
                    int length = peopleItems.size();
                    if (length > 0) {
                        JSONArray contactsJson = new JSONArray();
                        for (int i = 0; i < length; i++) {
                            try {
                                contactsJson.put(new JSONObject(DateUtils.toJson(peopleItems.get(i))));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        contactsText = contactsJson.toString();
                    }
                    intent.putExtra("contacts", contactsText);
                    startActivityForResult(intent, requestContacts);
                } else if (v == addressButton) {
                    if (isRecording) {
                        CommonUtils.showToast(appContext, "您正在录音");
                        return;
                    }
                    if (keyboardShown) {
                        CommonUtils.hideSoftInput(contentEdit);
                    }
                    Intent intent = new Intent(AddRecordActivity.this, AddressSelectActivity.class);
                    startActivityForResult(intent, requestPlace);
                } else if (v == deleteAddressButton) {
                    if (isRecording) {
                        CommonUtils.showToast(appContext, "您正在录音");
                        return;
                    }
                    addressText = "";
                    placeName = "";
                    uiHandler.sendEmptyMessage(msgPlaceChanged);
                } else if (v == timeSettingLayout) {
                    if (isRecording) {
                        CommonUtils.showToast(appContext, "您正在录音");
                        return;
                    }
                    // With the keyboard hidden, the time picker opens now. Otherwise
                    // needRefreshNotice defers it to message 101 after the keyboard hides; the
                    // reminder and repeat rows below follow the same pattern.
                    if (!keyboardShown) {
                        showTimePicker(true);
                        timePickerView.showWithAnimation();
                        return;
                    }
                    needRefreshNotice = true;
                    CommonUtils.hideSoftInput(contentEdit);
                } else if (v == noticeLayout) {
                    if (isRecording) {
                        CommonUtils.showToast(appContext, "您正在录音");
                        return;
                    }
                    if (!keyboardShown) {
                        hideInputPanel();
                        noticeShown = true;
                        noticeView = new NoticeSelectView(AddRecordActivity.this, isAllDay, isAllDay ? allDayNoticeBools : noticeBools);
                        noticeView.setNoticeSelectedViewListener(noticeCallback);
                        panelContainer.addView(noticeView.getNoticeView());
                        return;
                    }
                    showNoticeAfterSoftKey = true;
                    CommonUtils.hideSoftInput(contentEdit);
                } else if (v == repeatLayout) {
                    if (isRecording) {
                        CommonUtils.showToast(appContext, "您正在录音");
                        return;
                    }
                    if (!keyboardShown) {
                        hideInputPanel();
                        repeatView = new RepeatSelectedView(AddRecordActivity.this);
                        repeatView.setData(recordBean.syear, recordBean.smonth, recordBean.sdate, stopDateMillis, recordBean.isNormal, repeatType, repeatWeek, hasStopDate);
                        repeatView.setRepeatSelectedViewListener(repeatCallback);
                        panelContainer.addView(repeatView.getRepeatSelectedView());
                        repeatShown = true;
                        return;
                    }
                    showRepeatAfterSoftKey = true;
                    CommonUtils.hideSoftInput(contentEdit);
                } else if (v == publishLayoutButton) {
                    if (isRecording) {
                        CommonUtils.showToast(appContext, "您正在录音");
                        return;
                    }
                    // Only toggles isPublic and its lock icon and label. The choice matters when
                    // the OK button is pressed.
                    if (isPublic) {
                        isPublic = false;
                        lockImage.setImageResource(R.drawable.add_tool_lock);
                        publicText.setText(getResources().getString(R.string.addRecords_private));
                        CommonUtils.showToast(AddRecordActivity.this, getResources().getString(R.string.addRecords_publish_no));
                    } else {
                        isPublic = true;
                        lockImage.setImageResource(R.drawable.add_tool_unlock);
                        publicText.setText(getResources().getString(R.string.addRecords_public));
                        CommonUtils.showToast(AddRecordActivity.this, getResources().getString(R.string.addRecords_publish_yes));
                    }
                } else if (v == voiceButton) {
                    if (isRecording) {
                        CommonUtils.showToast(appContext, "您正在录音");
                        return;
                    }
                    updateRecordFragment(false);
                }
            }
        };
    }

    /**
     * Runs on a new thread and reports through uiHandler codes. It uploads each real picture,
     * builds the location, posts to LifeMessageApi, and maps the reply status to a message.
     */
    public void publishRecord() {
        new Thread() {
            @Override
            public void run() {
                try {
                    uiHandler.sendEmptyMessage(1004);
                    if (lifeApi == null) {
                        lifeApi = LifeMessageApi.getInstance();
                    }
                    ImageUploader upload = new ImageUploader(appContext);
                    String imgsJson = "";
                    String imgUrl = "";
                    String width = "";
                    String height = "";
                    int totalUpLoadImageNums = picturePaths.size() - 1;
                    if (totalUpLoadImageNums > 0) {
                        try {
                            JSONArray array = new JSONArray();
                            for (int i = 0; i < totalUpLoadImageNums; i++) {
                                JSONObject object = upload.uploadImage(picturePaths.get(i));
                                // Every picture must upload with status 1000 and a non-empty url,
                                // otherwise the publish stops with code 1003. The first picture's
                                // url, width and height become the cover fields.
                                if (object.has("status") && object.getInt("status") == 1000) {
                                    if (object.has("url") && !TextUtils.isEmpty(object.getString("url"))) {
                                        if (i == 0) {
                                            imgUrl = object.getString("url");
                                            height = object.optString("height");
                                            width = object.optString("width");
                                        }
                                        array.put(object.getString("url"));
                                        // The uploaded URL replaces the local path in
                                        // picturePaths, and buildMediaList later stores that URL
                                        // when the record is saved locally.
                                        picturePaths.set(i, object.getString("url"));
                                    } else {
                                        uiHandler.sendEmptyMessage(1003);
                                        return;
                                    }
                                } else {
                                    uiHandler.sendEmptyMessage(1003);
                                    return;
                                }
                            }
                            JSONObject object = new JSONObject();
                            object.put("img", array);
                            imgsJson = object.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            uiHandler.sendEmptyMessage(1001);
                            return;
                        }
                    }
                    String address;
                    String postCityKey;
                    String lat;
                    String lon;
                    // Without a chosen address, the stored current location from CalendarSettings
                    // supplies address, city key and coordinates. Otherwise the picked place is
                    // used.
                    if (TextUtils.isEmpty(addressText)) {
                        JSONObject pos = CalendarSettings.getInstance(appContext).getLocationJson();
                        address = pos.optString("address");
                        postCityKey = pos.optString("cityKey2");
                        lat = pos.optString("lat");
                        lon = pos.optString("lon");
                    } else {
                        address = addressText;
                        postCityKey = cityKey;
                        lat = placeLat;
                        lon = placeLon;
                    }
                    String result = lifeApi.publishPhotoPost(AddRecordActivity.this, imgsJson, imgUrl, width, height,
                            contentEdit.getText().toString().trim(), lat, lon, address, postCityKey);
                    if (TextUtils.isEmpty(result)) {
                        uiHandler.sendEmptyMessage(1003);
                        return;
                    }
                    JSONObject object = new JSONObject(result);
                    // Status 1000 maps to success (1000), 4000 to 4003 map to 400 to 403, and
                    // other values to 1001. A reply without a status key posts nothing.
                    if (object.has("status")) {
                        if (object.getInt("status") == 1000) {
                            uiHandler.sendEmptyMessage(1000);
                        } else if (object.getInt("status") == 4000) {
                            uiHandler.sendEmptyMessage(400);
                        } else if (object.getInt("status") == 4001) {
                            uiHandler.sendEmptyMessage(401);
                        } else if (object.getInt("status") == 4002) {
                            uiHandler.sendEmptyMessage(402);
                        } else if (object.getInt("status") == 4003) {
                            uiHandler.sendEmptyMessage(403);
                        } else {
                            uiHandler.sendEmptyMessage(1001);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    uiHandler.sendEmptyMessage(1001);
                }
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results are handled only for RESULT_OK.
        if (resultCode == RESULT_OK) {
            if (requestCode == requestImage) {
                addPicturesAsync(intent.getStringArrayListExtra("pictures"), intent.getIntegerArrayListExtra("orientation"), intent.getIntExtra("actionType", 0));
            } else if (requestCode == requestContacts) {
                String peoples = intent.getStringExtra("contacts");
                try {
                    // If the contacts string does not parse, the previous peoplesJson is kept.
                    peoplesJson = new JSONArray(peoples);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (peoplesJson.length() <= 0) {
                    peopleLayout.setVisibility(View.GONE);
                    return;
                }
                peopleLayout.setVisibility(View.VISIBLE);
                uiHandler.sendEmptyMessage(msgPeoplesLoaded);
            } else if (requestCode == requestPlace) {
                addressText = intent.getStringExtra("address");
                placeName = intent.getStringExtra("name");
                cityKey = intent.getStringExtra("cityKey");
                placeLat = intent.getStringExtra("lat");
                placeLon = intent.getStringExtra("lon");
                uiHandler.sendEmptyMessage(msgPlaceChanged);
            } else if (requestCode == requestNoteGroup) {
                groupId = intent.getIntExtra("catid", -1);
                labelName = intent.getStringExtra("labelName");
                uiHandler.sendEmptyMessage(msgGroupChanged);
            } else if (requestCode == requestImageViewer) {
                // The viewer returns deleted positions, which are removed one by one in the order
                // received. The grid is then redrawn, or cleared if only the placeholder is left.
                ArrayList<Integer> array = intent.getIntegerArrayListExtra("DelPositionArray");
                if (array == null || array.size() <= 0) {
                    return;
                }
                int count = array.size();
                for (int i = 0; i < count; i++) {
                    picturePaths.remove(array.get(i).intValue());
                }
                if (picturePaths.size() - 1 <= 0) {
                    uiHandler.sendEmptyMessage(2000);
                } else {
                    uiHandler.sendEmptyMessage(10);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The intent extras are read before initViews because it uses recordType and isSysCalendar.
     * dataBean exists from here on, so weather and saves can write to it before any load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_record);
        appContext = this;
        dbManager = CalendarDbManager.getInstance(this);
        settings = CalendarSettings.getInstance(this);
        recordBean = new NoteTableDataBean();
        dataBean = new DataRecordBean();
        noticeNames = getResources().getStringArray(R.array.notice_name_arr);
        repeatNames = getResources().getStringArray(R.array.noticeCycles2);
        yearUnit = getString(R.string.str_year);
        monthUnit = getString(R.string.str_month);
        dayUnit = getString(R.string.str_day);
        noticeLabel = noticeNames[0];
        repeatLabel = repeatNames[0];
        pushInAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
        pushInAnim.setDuration(300L);
        pushOutAnim = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
        pushOutAnim.setDuration(300L);
        recordType = getIntent().getIntExtra("type", 0);
        isSysCalendar = getIntent().getBooleanExtra("isSysCalendar", false);
        eventId = getIntent().getLongExtra("eventId", -1L);
        startMillis = getIntent().getLongExtra("startMillis", -1L);
        loadingDialogView = new ConfirmDialog(this);
        initViews();
        applyTheme(publishLayout);
        // Registration lets onEvent receive RecordTag events. onDestroy unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (voicePlayView != null)
            voicePlayView.release();
    }

    /**
     * Refreshes the group label when the event's kind equals the current group. A level of 2 first
     * resets the group to the default.
     */
    public void onEvent(RecordTag event) {
        if (event != null && event.kind == groupId) {
            if (event.level == 2) {
                groupId = -1;
            }
            uiHandler.sendEmptyMessage(msgGroupChanged);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first asks about an active recording, then closes an open panel, then asks before
        // dropping unsaved content. The key is consumed in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isRecording) {
                showStopRecordDialog();
                return true;
            }
            if (panelContainer.getVisibility() == View.VISIBLE) {
                timePickerShown = false;
                noticeShown = false;
                repeatShown = false;
                panelContainer.setVisibility(View.GONE);
                return true;
            }
            if (hasUnsavedContent()) {
                ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setTitle(getResources().getString(R.string.wenxintishi));
                dialog.setMessage(getResources().getString(R.string.is_exit_edit));
                dialog.setPositiveButton(getResources().getString(R.string.menu_exit), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeActivity();
                    }
                });
                dialog.setNegativeButton(getResources().getString(R.string.manager_continue), null);
                dialog.show();
                return true;
            }
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
