/*
 * Shows one calendar record in detail and offers share, delete, desktop shortcut, edit, reminder
 * toggle and copy actions on it. onCreate reads the intent extras and binds the views. It then
 * fills the shared record field, either from the local database by id or from a preloaded system
 * calendar event, and calls refreshView, which picks a layout from the record's lineType and
 * sub_catid. While a reminder is on, updateRemind puts the next occurrence into the calendar
 * field, and uiHandler runs updateCountdown once a second until onDestroy removes the pending
 * ticks. Editors are started for a result whose request code is also a uiHandler message code, so
 * a successful edit comes back as a reload or re-query followed by a redraw.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.annotation.TargetApi;
import android.content.ClipData;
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
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarLoader;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.common.MenuPopup;
import cn.ralvitor.ecalendar.common.PreloadHolder;
import cn.ralvitor.ecalendar.common.ScreenShot;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.Peoples;
import cn.ralvitor.ecalendar.tools.life.LifeCommentService;
import cn.ralvitor.ecalendar.tools.life.LifeUrlTextView;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.tools.systemcalendar.SystemCalendarEvent;
import cn.ralvitor.ecalendar.tools.task.util.TaskReminderCallback;
import cn.ralvitor.ecalendar.tools.task.util.TaskReminderHelper;
import cn.ralvitor.ecalendar.tools.task.util.TaskReminderUtil;
import cn.ralvitor.ecalendar.tools.task.util.TaskReminderBean;
import cn.weather.cool.R;


import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordsDetialsActivity extends EFragmentActivity implements View.OnClickListener, View.OnLongClickListener {
    private Context appContext;
    private RelativeLayout rootLayout;
    private ScrollView scrollView;
    private Button backButton;
    private Button moreButton;
    private Button editButton;
    private TextView timeText1;
    private TextView timeText2;
    private LinearLayout startEndLayout;
    private LinearLayout timeRecordsLayout;
    private TextView startText1;
    private TextView startText2;
    private TextView endTimeText1;
    private TextView endTimeText2;
    private TextView titleText;
    private LinearLayout peopleListLayout;
    private LifeUrlTextView contentText;
    private LinearLayout picturesLayout;
    private LinearLayout peopleShowLayout;
    private ImageView lineImage;
    private ImageView lineView;
    /**
     * Message code that makes uiHandler call refreshView. The reminder callbacks and
     * initSysCalendar send it after they change the record.
     */
    private final int msgRefresh = 2000;
    /**
     * Countdown tick code. It is 0, and onDestroy removes pending messages with this code so the
     * once-a-second loop stops.
     */
    private static final int msgCountdownTick = 0;
    /**
     * These two codes only change the content text's minimum height: 100 dp for msgShowContent and
     * 0 for msgNotShowContent.
     */
    private static final int msgShowContent = 4000;
    private static final int msgNotShowContent = 4001;
    /**
     * msgLocal, msgRichNote and msgSysCalendar are used both as request codes for the editors
     * started in onClick and as uiHandler message codes. onActivityResult forwards a successful
     * result as the message with the same value.
     */
    private static final int msgLocal = 1000;
    private static final int msgRichNote = 1001;
    private static final int msgSysCalendar = 1002;
    /**
     * Pictures per row in addPictures. It sets both the row count and the square width of each
     * thumbnail.
     */
    private final int columnCount = 3;
    private final int maxItemCount = 12;
    private final int peopleLimit = 5;
    private final int pictureLimit = 10;
    private String yearUnit, monthUnit, dayUnit;
    /**
     * Record id taken from the intent extra "noteId". It is -1 when the extra is absent, and
     * onCreate then finishes for a local record.
     */
    private int noteId;
    private boolean isAdRecord = false;
    private CalendarDbManager dbManager;
    private CnNongLiManager lunarHelper;
    /**
     * The record being shown. It is filled by loadRecordById, by initSysCalendar or by the
     * reminder callback, and is read by refreshView and by every share, edit, delete and shortcut
     * path.
     */
    private RecordDetail record = new RecordDetail();
    /**
     * Picture paths in media order, rebuilt by refreshView. A thumbnail's tag is its index here,
     * and that index is passed to ImageViewer as the start position.
     */
    private ArrayList<String> picturePaths = new ArrayList<String>();
    /**
     * Invitees rebuilt by refreshView from the record's people list. getSmsContent reads their
     * names from this list.
     */
    private ArrayList<Peoples> peoples = new ArrayList<Peoples>();
    private LinearLayout daojiLayout, addressLayout;
    /**
     * Moment of the next reminder occurrence. updateRemind sets it, and updateCountdown reads it
     * on each tick.
     */
    private Calendar calendar = Calendar.getInstance();
    private TextView haiyouText, leftContentText, leftTitleText, rightContentText, rightTitleText;
    private TextView addressNameText, addressDetailText;
    private TextView noticeTypeText;
    private CnNongLiManager lunarManager;
    private boolean remindEnabled = false;
    private ImageView remindIcon;
    /**
     * Last values written to the countdown views. updateCountdown rewrites the texts only when one
     * of them changes.
     */
    private String lastDayText = "";
    private String lastHourText = "";
    private String diffPrefix = "";
    private String diffDayText = "00";
    private String diffDayUnit = "";
    private String diffHourText = "00";
    private String diffHourUnit = "";
    private String andText, passedText, dayText, hourText, minText, secText;
    private int diffDays, diffHours, diffMinutes, diffSeconds;
    private LinearLayout weixinLayout, weiboLayout, qqLayout;
    private TextView replyText;
    private TextView createTimeText;
    /**
     * Taken from the intent. When true, the record comes from the system calendar instead of the
     * local database, and edit and delete go through reminderHelper.
     */
    private boolean isSysCalendar = false;
    /**
     * Read only from the intent, so shouldShowLock can answer before any record is loaded.
     * refreshView uses the record's own fields instead.
     */
    private int subCatId;
    private int lineType;
    /**
     * System calendar event this screen shows. It is set up in onCreate only when isSysCalendar is
     * true.
     */
    private SystemCalendarEvent sysEvent;
    private TaskReminderHelper reminderHelper;
    private MenuPopup moreMenu;
    private String[] menuItems;
    private ShareDialog shareDialog;

    private LinearLayout oldDataLayout;
    private RecordsOldDataView oldDataView;
    /**
     * Title and content of a lineType 1 record, taken from RecordsOldDataView in refreshView. The
     * share and shortcut code use them for that type.
     */
    private String noteTitle = "", noteContent = "";
    private FragmentManager fragmentManager;
    /**
     * Path and name of the record's voice media. refreshView rebuilds them from the media list
     * before it calls playVoice.
     */
    private String audioPath = "", audioName = "";

    private RelativeLayout titleLayout;
    private LinearLayout messageLayout;
    private RelativeLayout flightLayout;
    private TextView startLocationText;
    private TextView startTimeText;
    private TextView startAirportText;
    private TextView dateText;
    private TextView endLocationText;
    private TextView endTimeTextFlight;
    private TextView endAirportText;
    private TextView delayText;
    private TextView planeNameText;
    private TextView flightNoText;

    private Vibrator vibrator;
    private LinearLayout copyLayout;
    private RecordVoicePlayView voicePlayView;
    private RelativeLayout voiceLayout;
    private ImageView voiceLineView;

    /**
     * All redraws and the countdown run through this handler. It is created when the activity is
     * constructed, so its messages are handled on the thread that builds the activity.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgCountdownTick:
                    updateCountdown();
                    // Re-posts itself, so the countdown ticks once a second. Every updateRemind
                    // call sends another msgCountdownTick.
                    sendEmptyMessageDelayed(msgCountdownTick, 1000);
                    break;
                case msgRefresh:
                    refreshView();
                    break;
                case msgLocal:
                    // A successful local edit changes the stored row, so the row is read again by
                    // the current record id before the redraw.
                    loadRecordById(record.id);
                    refreshView();
                    break;
                case msgRichNote:
                    refreshView();
                    break;
                case msgSysCalendar:
                    // The system calendar event is queried again. The callback's onEventLoaded
                    // then either refreshes the screen or finishes it.
                    reminderHelper.queryCalendarEvent(reminderCallback, sysEvent.eventId, sysEvent.startMillis);
                    break;
                case msgShowContent:
                    contentText.setMinHeight(CommonUtils.dipToPx(appContext, 100.0F));
                    break;
                case msgNotShowContent:
                    contentText.setMinHeight(0);
                    break;
            }
        }
    };

    /**
     * Handles the more-menu popup. Position 0 shares, 1 deletes and 2 installs a desktop shortcut,
     * matching the order of menuItems built in onClick.
     */
    AdapterView.OnItemClickListener menuItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // menuItems is created in onClick together with the popup, so a position past its
            // length is ignored.
            if (position >= menuItems.length) {
                return;
            }
            switch (position) {
                case 0:
                    // share
                    shareDialog = new ShareDialog(RecordsDetialsActivity.this);
                    // Without pictures, the share info names a file under AppConstants.tempDir,
                    // and the screenshot call is queued to run 100 ms later, after the rest of
                    // this case. With pictures, the first picture's resolved image path is shared
                    // instead.
                    if (picturePaths.size() <= 0) {
                        shareDialog.setShareInfo(shareTitle(), shareContent(), AppConstants.tempDir + "shot.jpg", "");
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ScreenShot.saveScreenshot(RecordsDetialsActivity.this);
                            }
                        }, 100);
                    } else
                        shareDialog.setShareInfo(shareTitle(), shareContent(),
                                CommonUtils.getImagePath(RecordsDetialsActivity.this, picturePaths.get(0), "", true), "");
                    shareDialog.setEventId(record.id);
                    shareDialog.setContent(record.sid);
                    shareDialog.markPicReady();
                    shareDialog.show();
                    break;
                case 1:
                    // A system calendar event is deleted through reminderHelper, which receives
                    // saveAndExitRunnable to run. The notice refresh is started right away and
                    // does not wait for that deletion.
                    if (isSysCalendar) {
                        reminderHelper.deleteEvent(sysEvent, saveAndExitRunnable);
                        RefreshManager.getInstance(getApplicationContext()).updateNotice(record.id, record.flag,
                                record.lineType, record.sub_catid);
                    } else {
                        // A local record is deleted only after the user confirms in a dialog.
                        // Cancel passes a null listener and leaves the record in place.
                        ConfirmDialog confirmDialog = new ConfirmDialog(RecordsDetialsActivity.this);
                        confirmDialog.setTitle(R.string.notice);
                        confirmDialog.setMessage(getResources().getString(R.string.isDel));
                        confirmDialog.setPositiveButton(getString(R.string.delete), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteRecord(record);
                                // RESULT_OK tells the caller the record changed before this screen
                                // closes.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                        confirmDialog.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
                        confirmDialog.show();
                    }
                    break;
                case 2:
                    // desktop shortcut
                    Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                    String title;
                    // Picks the shortcut label. lineType 8 with sub_catid 8002 uses the title,
                    // other lineType 8 records use the note, lineType 1 uses the title from the
                    // old-data view, and every other type uses the title. Any empty choice falls
                    // back to the no_title string.
                    if (record.lineType == 8) {
                        if (record.sub_catid == 8002) {
                            if (!TextUtils.isEmpty(record.title)) {
                                title = record.title;
                            } else {
                                title = getString(R.string.no_title);
                            }
                        } else {
                            if (!TextUtils.isEmpty(record.note)) {
                                title = record.note;
                            } else {
                                title = getString(R.string.no_title);
                            }
                        }
                    } else if (record.lineType == 1) {
                        if (!TextUtils.isEmpty(noteTitle)) {
                            title = noteTitle;
                        } else {
                            title = getString(R.string.no_title);
                        }
                    } else {
                        if (!TextUtils.isEmpty(record.title)) {
                            title = record.title;
                        } else {
                            title = getString(R.string.no_title);
                        }
                    }
                    intent.putExtra("android.intent.extra.shortcut.NAME", title);
                    // The launch intent carries the same four extras that onCreate reads: noteId,
                    // isSysCalendar, sub_catid and line_type. A shortcut therefore reopens this
                    // screen in the same mode.
                    Intent launchIntent = new Intent(getApplicationContext(), RecordsDetialsActivity.class);
                    launchIntent.setAction("android.intent.action.MAIN");
                    launchIntent.putExtra("noteId", record.id);
                    launchIntent.putExtra("isSysCalendar", isSysCalendar);
                    launchIntent.putExtra("sub_catid", record.sub_catid);
                    launchIntent.putExtra("line_type", record.lineType);
                    intent.putExtra("android.intent.extra.shortcut.INTENT", launchIntent);
                    intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                            Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.app_ic_notebook));
                    // The install request goes out as a broadcast with the shortcut name, launch
                    // intent and notebook icon resource as extras.
                    BroadcastUtils.sendBroadcast(RecordsDetialsActivity.this, intent);
                    break;
            }
        }
    };

    /**
     * Receives results of reminderHelper queries for system calendar events. Only the event, query
     * and reminder callbacks act; the operation and calendar callbacks are empty.
     */
    private TaskReminderCallback reminderCallback = new TaskReminderCallback() {

        @Override
        public void onOperationComplete(int token, Object cookie, ContentProviderResult[] results) {
        }

        @Override
        public void onCalendarsLoaded(Cursor cursor) {
        }

        @Override
        public void onEventLoaded(Cursor cursor, Uri uri, long startMillis, long endMillis, boolean haveInsert) {
            // haveInsert selects between filling the record from the cursor and closing the
            // screen.
            if (haveInsert) {
                // buildReminderBean fills the shared record from the cursor. An empty result
                // leaves the screen as it is, and a non-empty one triggers a redraw through
                // msgRefresh.
                String url = TaskReminderUtil.buildReminderBean(RecordsDetialsActivity.this, record, cursor, startMillis, endMillis);
                if (TextUtils.isEmpty(url)) {
                    return;
                } else {
                    uiHandler.sendEmptyMessage(msgRefresh);
                }
            } else {
                finish();
            }
        }

        @Override
        public void onEventQueried(Cursor cursor, boolean editable) {
            // The edit button is shown only when the query reports the event as editable.
            editButton.setVisibility(editable ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onRemindersLoaded(ArrayList<TaskReminderBean.ReminderItem> items) {
            // Only the first reminder is used. For example, 15 minutes becomes 900 seconds, which
            // noticeName maps to the fourth entry of notice_name_arr. With no reminders, ringing
            // is switched off and the advance is set to 0.
            if (items != null && items.size() > 0) {
                // minutes to seconds
                record.advance = items.get(0).getMinutes() * 60;
            } else {
                record.isRing = 0;
                record.advance = 0L;
            }
            uiHandler.sendEmptyMessage(msgRefresh);
        }
    };

    /**
     * Opens ImageViewer on the tapped thumbnail. The tag holds the index that addPictures set, and
     * the whole path list is copied into an array for the viewer.
     */
    private View.OnClickListener picClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // A missing or non-numeric tag throws here, and the catch below only logs it, so
                // nothing opens.
                int index = Integer.valueOf(v.getTag().toString());

                if (picturePaths != null) {
                    int length = picturePaths.size();
                    String[] paths = new String[length];
                    for (int i = 0; i < length; i++) {
                        paths[i] = picturePaths.get(i);
                    }
                    // An index of -1 opens nothing, even after the array has been built.
                    if (index == -1) {
                        return;
                    }
                    Intent intent = new Intent(RecordsDetialsActivity.this, ImageViewer.class);
                    intent.putExtra("pic_paths", paths);
                    intent.putExtra("position", index);
                    startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Both callbacks are empty, so add and delete clicks from the people strip have no effect in
     * this activity.
     */
    RecordsPeoplesLayout.PeoplesLayoutListener peoplesListener = new RecordsPeoplesLayout.PeoplesLayoutListener() {
        @Override
        public void onAddClick() {
        }

        @Override
        public void onDeleteClick(int position) {
        }
    };

    /**
     * Run after a system calendar deletion. It clears the CalendarLoader cache, then returns
     * RESULT_OK and closes the screen.
     */
    private Runnable saveAndExitRunnable = new Runnable() {
        @Override
        public void run() {
            CalendarLoader.clearCache();
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Callbacks from the voice player view. An unavailable file shows a downloading toast, and a
     * finished download is played only while the activity is alive.
     */
    RecordVoicePlayView.VoiceCallback voiceCallback = new RecordVoicePlayView.VoiceCallback() {
        @Override
        public void onFileUnavailable() {
            CommonUtils.showToast(appContext, getResources().getString(R.string.downloading_record));
        }

        @Override
        public void onDownloaded(String path) {
            // isAlive comes from the superclass. Checking it stops a download that completes after
            // the screen has closed from rebuilding the voice view.
            if (isAlive) {
                playVoice(path);
            }
        }

        @Override
        public void onDelete() {
        }
    };

    /**
     * Sets up the screen. The extras come first, then the layout, initData and initViews, and then
     * the record source is chosen. refreshView runs last, because it needs both the views and the
     * lunar manager from initData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These extras are read before any record is loaded so shouldShowLock can answer from the
        // intent alone. The subCatId and lineType defaults are the fields' own initial values.
        isSysCalendar = getIntent().getBooleanExtra("isSysCalendar", false);
        subCatId = getIntent().getIntExtra("sub_catid", subCatId);
        lineType = getIntent().getIntExtra("line_type", lineType);
        setContentView(R.layout.activity_records_detials);
        appContext = this;
        noteId = getIntent().getIntExtra("noteId", -1);
        initData();
        initViews();
        // A local record needs a valid noteId. Without one the screen finishes, although
        // refreshView still runs once on the empty record.
        if (!isSysCalendar) {
            if (noteId != -1) {
                loadRecordById(noteId);
            } else {
                finish();
            }
        } else {
            // System calendar events have no local reminder toggle. From ICE_CREAM_SANDWICH on,
            // they are loaded asynchronously through the reminder helper; older versions build the
            // record directly from the preloaded event.
            remindIcon.setVisibility(View.GONE);
            sysEvent = new SystemCalendarEvent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                initTaskReminder();
            } else {
                initSysCalendar();
            }
        }
        refreshView();
    }

    /** Converts a BYDAY list such as "MO,WE" into the weekly bit mask (Monday = 64 ... Sunday = 1). */
    private int parseWeekdays(String data) {
        String[] dataArr = data.split(",");
        String[] weeksArr = new String[7];
        for (String item : dataArr) {
            if ("MO".equals(item)) {
                weeksArr[0] = "MO";
            } else if ("TU".equals(item)) {
                weeksArr[1] = "TU";
            } else if ("WE".equals(item)) {
                weeksArr[2] = "WE";
            } else if ("TH".equals(item)) {
                weeksArr[3] = "TH";
            } else if ("FR".equals(item)) {
                weeksArr[4] = "FR";
            } else if ("SA".equals(item)) {
                weeksArr[5] = "SA";
            } else if ("SU".equals(item)) {
                weeksArr[6] = "SU";
            }
        }
        // Walks the seven slots Monday first. Shift 5 gives 2 << 5 = 64 for Monday, down to 2 << 0
        // = 2 for Saturday, and Sunday, reached at shift -1, adds 1. For "MO,WE" the mask is 64 +
        // 16 = 80. Unknown tokens set nothing, and a repeated day counts once.
        int shift = 5;
        int week = 0;
        for (int i = 0; i < weeksArr.length; i++) {
            if (weeksArr[i] != null && !"".equals(weeksArr)) {
                if (shift >= 0) {
                    week += 2 << shift;
                } else {
                    week++;
                }
            }
            shift--;
        }
        return week;
    }

    /**
     * Records with a list of advances show every matching name; when none matches, the first advance
     * is named alone. Otherwise the single advance value is named.
     */
    private String advanceText(RecordDetail record) {
        String s = "";
        // The names come from the advance list when the parsed record data has a non-empty one;
        // otherwise the record's single advance value is named.
        if (record.recordData != null && record.recordData.advances != null && record.recordData.advances.length > 0) {
            s = noticeNames(advancesToBools(record.recordData.advances));
            if (s.length() == 0) {
                s = noticeName(record.recordData.advances[0]);
            }
        } else {
            s = noticeName(record.advance);
        }
        return s;
    }

    /**
     * Fills the shared record from the database row with the given id. Ad records use a separate
     * query chosen by isAdRecord. When no row is found, the user is told the note is gone and the
     * screen closes.
     */
    private void loadRecordById(int noteId) {
        dbManager = CalendarDbManager.getInstance(this);
        Cursor cursor = null;
        if (isAdRecord) {
            cursor = dbManager.queryAdEventById(noteId);
        } else {
            cursor = dbManager.queryEventByIdNotDeleted(noteId);
        }
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                // Columns are read by position, so the query's projection order must match these
                // indices. Column 10 is skipped.
                record.id = cursor.getInt(0);
                record.sid = cursor.getString(1);
                record.flag = cursor.getInt(2);
                record.isSyn = cursor.getInt(3);
                record.tx = cursor.getLong(4);
                record.lineType = cursor.getInt(5);
                record.title = cursor.getString(6);
                record.note = cursor.getString(7);
                record.catId = cursor.getInt(8);
                record.isRing = cursor.getInt(9);
                record.isNormal = cursor.getInt(11);
                record.syear = cursor.getInt(12);
                record.smonth = cursor.getInt(13);
                record.sdate = cursor.getInt(14);
                record.shour = cursor.getInt(15);
                record.sminute = cursor.getInt(16);
                record.nyear = cursor.getInt(17);
                record.nmonth = cursor.getInt(18);
                record.ndate = cursor.getInt(19);
                record.nhour = cursor.getInt(20);
                record.nminute = cursor.getInt(21);
                record.advance = cursor.getInt(22);
                record.cycle = cursor.getInt(23);
                record.cycleWeek = cursor.getInt(24);
                record.data = cursor.getString(25);
                record.otherData = cursor.getString(26);
                record.time = cursor.getLong(27);
                record.sub_catid = cursor.getInt(28);
                record.format_versioncode = cursor.getInt(29);
                record.update_time = cursor.getLong(30);
                record.isAdC7 = isAdRecord;
                // Parses the raw data string into the record's structured data, which refreshView
                // reads through record.recordData.
                record.convert2DataBean(record.data);
            }
            // The cursor is closed on both paths so a missing row does not leak it.
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }

            CommonUtils.showToast(this, getResources().getString(R.string.note_deleted));

            // If no other screen of the app is active, the main calendar is opened on screen 1
            // before this one finishes, so the user is not left outside the app.
            if (!appManager.isActive()) {
                Intent intent = new Intent(this, ECalendar.class);
                intent.putExtra("currentScreen", 1);
                startActivity(intent);
            }
            finish();
        }
    }

    /**
     * Stores the record's next occurrence from the given reference date. Solar records (isNormal
     * 1) use the solar date parts, and others use the lunar parts with the leap flag. The result
     * array is read as day offset, year, month and date, and the hour and minute are copied from
     * the start time.
     */
    private void applyRepeatState(int todayGongY, int todayGongM, int todayGongD, int todayLunY, int todayLunM,
            int todayLunD, boolean todayIsLeap) {
        if (record.isNormal == 1) {
            int[] next = EventReminderUtil.calcNextOccurrence(true, todayGongY, todayGongM, todayGongD, false,
                    record.syear, record.smonth, record.sdate, record.cycle, record.cycleWeek);
            record.dayOffset = next[0];
            record.nextYear = next[1];
            record.nextMonth = next[2];
            record.nextDate = next[3];
            record.nextHour = record.shour;
            record.nextMinute = record.sminute;
        } else {
            int[] next = EventReminderUtil.calcNextOccurrence(false, todayLunY, todayLunM, todayLunD, todayIsLeap,
                    record.syear, record.smonth, record.sdate, record.cycle, record.cycleWeek);
            record.dayOffset = next[0];
            record.nextYear = next[1];
            record.nextMonth = next[2];
            record.nextDate = next[3];
            record.nextHour = record.shour;
            record.nextMinute = record.sminute;
            // A lunar result with year 0 takes the reference lunar year, so updateRemind has a
            // full date to convert back to solar.
            if (record.nextYear == 0) {
                record.nextYear = todayLunY;
            }
        }
    }

    /** Maps an iCalendar RRULE of a system calendar event onto the record's cycle fields. */
    private void parseRRule(String rule, NoteTableDataBean record) {
        // An empty or null rule leaves the cycle fields as initSysCalendar set them: no cycle and
        // a weekday mask of 0.
        if (TextUtils.isEmpty(rule)) {
            return;
        }
        // Splits the rule into its semicolon-separated parts and matches each by substring. Only
        // FREQ and BYDAY affect the record below.
        String[] datas = rule.split(";");
        String freq = "";
        String byDay = "";
        for (String data : datas) {
            if (data.contains("FREQ")) {
                freq = data.substring("FREQ=".length());
            } else if (data.contains("COUNT")) {
                int count = Integer.parseInt(data.substring("COUNT=".length()));
            } else if (data.contains("UNTIL")) {
                String until = data.substring("UNTIL=".length());
            } else if (data.contains("INTERVAL")) {
                int interval = Integer.parseInt(data.substring("INTERVAL=".length()));
            } else if (data.contains("BYDAY")) {
                byDay = data.substring("BYDAY=".length());
            }
        }
        // DAILY becomes cycle 3 with all seven weekday bits (127 = 64 + 32 + 16 + 8 + 4 + 2 + 1).
        // WEEKLY also uses cycle 3 with only the chosen days set. An unrecognised FREQ leaves the
        // cycle unchanged.
        if ("DAILY".equals(freq)) {
            record.cycle = 3;
            record.cycleWeek = 127;
        } else if ("WEEKLY".equals(freq)) {
            record.cycle = 3;
            // Without BYDAY, the weekday of the start date decides the bit: a getWeekday result of
            // 1 gives 64 and 7 gives 1, using the same Monday-to-Sunday order as parseWeekdays.
            if ("".equals(byDay)) {
                int day = CommonUtils.getWeekday(record.syear, record.smonth, record.sdate);
                switch (day - 1) {
                    case 0:
                        record.cycleWeek = 64;
                        break;
                    case 1:
                        record.cycleWeek = 32;
                        break;
                    case 2:
                        record.cycleWeek = 16;
                        break;
                    case 3:
                        record.cycleWeek = 8;
                        break;
                    case 4:
                        record.cycleWeek = 4;
                        break;
                    case 5:
                        record.cycleWeek = 2;
                        break;
                    case 6:
                        record.cycleWeek = 1;
                        break;
                }
            } else if ("MO,TU,WE,TH,FR".equals(byDay)) {
                record.cycleWeek = 124;
            } else if ("MO,WE,FR".equals(byDay)) {
                record.cycleWeek = 84;
            } else if ("TU,TH".equals(byDay)) {
                record.cycleWeek = 40;
            } else if ("SU,MO,TU,WE,TH,FR,SA".equals(byDay)) {
                record.cycleWeek = 127;
            } else {
                record.cycleWeek = parseWeekdays(byDay);
            }
        } else if ("MONTHLY".equals(freq)) {
            // MONTHLY and YEARLY map to cycles 2 and 1 and leave cycleWeek at its value.
            record.cycle = 2;
        } else if ("YEARLY".equals(freq)) {
            record.cycle = 1;
        }
    }

    /**
     * Formats an advance in seconds that has no preset name. Whole days are followed by the whole
     * hours of the remainder, so 90000 gives 1 day and 1 hour; the leftover minutes are dropped.
     */
    private String advanceDescribe(long advance) {
        if (advance >= 86400L) {
            long rest = advance % 86400L;
            return "提前" + advance / 86400L + "天" + (rest == 0L ? "" : rest / 3600L + "小时");
        }
        // Between one hour and one day, whole hours are followed by the leftover whole minutes.
        // For example, 5400 gives 1 hour and 30 minutes.
        if (advance >= 3600L && advance < 86400L) {
            long rest = advance % 3600L;
            return "提前" + advance / 3600L + "小时" + (rest == 0L ? "" : rest / 60L + "分钟");
        }
        // Zero and negative advances read as no reminder. This check comes after the larger
        // ranges, which can never hold such values.
        if (advance <= 0L) {
            return "不提醒";
        }
        // Remaining values under an hour are shown in whole minutes. For example, 600 gives 10
        // minutes, and anything below 60 gives 0 minutes.
        return "提前" + advance / 60L + "分钟";
    }

    /**
     * Shares straight to one channel without showing the chooser. The share info is filled as in
     * the menu case, then prepareShow runs before shareTo receives the channel flag that onClick
     * passes.
     */
    private void shareRecord(int flag) {
        shareDialog = new ShareDialog(this);
        if (picturePaths.size() <= 0) {
            shareDialog.setShareInfo(shareTitle(), shareContent(), AppConstants.tempDir + "shot.jpg", "");
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScreenShot.saveScreenshot(RecordsDetialsActivity.this);
                }
            }, 100);
        } else
            shareDialog.setShareInfo(shareTitle(), shareContent(),
                    CommonUtils.getImagePath(this, picturePaths.get(0), "", true), "");
        shareDialog.setEventId(record.id);
        shareDialog.setContent(record.sid);
        shareDialog.markPicReady();
        shareDialog.prepareShow();
        ShareDialog.shareManager.shareTo(flag);
    }

    /**
     * Builds a fresh voice player for the path and places it in the voice area, or hides the area
     * when the path is empty or the player rejects the file.
     */
    private void playVoice(String path) {
        if (path.startsWith("file://")) {
            int index = path.indexOf("/sdcard");
            if (index == -1) {
                String systemPath = Environment.getExternalStorageDirectory().getPath();
                index = path.indexOf(systemPath);
                if (index != -1) {
                    path = path.substring(index);
                }
            } else {
                path = path.substring(index);
            }
        }

        // The previous player is released before it is replaced, so a redraw does not leave an old
        // player holding the audio.
        if (voicePlayView != null)
            voicePlayView.release();
        voicePlayView = new RecordVoicePlayView(appContext);
        voicePlayView.setData(false);
        voicePlayView.setRecordVoicePlayListener(voiceCallback);
        if (!TextUtils.isEmpty(path) && voicePlayView.setVoice(path, audioName)) {
            voiceLayout.setVisibility(View.VISIBLE);
            voiceLayout.removeAllViews();
            voiceLayout.addView(voicePlayView.getRoot());
        } else {
            voiceLayout.setVisibility(View.GONE);
            voiceLayout.removeAllViews();
        }
    }

    /**
     * Loads the database manager, the lunar converter that updateRemind needs, and the unit and
     * countdown label strings. It must run before the first refreshView.
     */
    private void initData() {
        dbManager = CalendarDbManager.getInstance(this);
        lunarManager = new CnNongLiManager();

        yearUnit = getString(R.string.str_year);
        monthUnit = getString(R.string.str_month);
        dayUnit = getString(R.string.str_day);

        dayText = getResources().getString(R.string.day);
        hourText = getResources().getString(R.string.hour);
        minText = getResources().getString(R.string.min);
        secText = getResources().getString(R.string.sec);
        passedText = getResources().getString(R.string.alreadypass);
        andText = getResources().getString(R.string.andhave);
    }

    /**
     * Binds the layout views and attaches this activity as click listener for back, more, edit,
     * the three share buttons and the reminder icon, and as long-click listener for the copy area.
     */
    private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.ll_root);
        applyTheme(rootLayout);
        scrollView = (ScrollView) findViewById(R.id.sl_detials);
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        moreButton = (Button) findViewById(R.id.btn_more);
        moreButton.setOnClickListener(this);
        timeRecordsLayout = (LinearLayout) findViewById(R.id.ll_time_records);
        timeText1 = (TextView) findViewById(R.id.text_time_records_1);
        timeText2 = (TextView) findViewById(R.id.text_time_records_2);
        startEndLayout = (LinearLayout) findViewById(R.id.ll_start_end);
        startText1 = (TextView) findViewById(R.id.text_start_time_1);
        startText2 = (TextView) findViewById(R.id.text_start_time_2);
        endTimeText1 = (TextView) findViewById(R.id.text_end_time_1);
        endTimeText2 = (TextView) findViewById(R.id.text_end_time_2);
        titleText = (TextView) findViewById(R.id.text_title);
        peopleListLayout = (LinearLayout) findViewById(R.id.ll_people_list);
        contentText = (LifeUrlTextView) findViewById(R.id.text_detials_title);
        picturesLayout = (LinearLayout) findViewById(R.id.ll_detials_picture);
        lineImage = (ImageView) findViewById(R.id.iamgeView_line2);
        lineView = (ImageView) findViewById(R.id.iv_line);
        haiyouText = (TextView) findViewById(R.id.tv_haiyou);
        leftContentText = (TextView) findViewById(R.id.tv_leftContent);
        leftTitleText = (TextView) findViewById(R.id.tv_leftTitle);
        rightContentText = (TextView) findViewById(R.id.tv_rightContent);
        rightTitleText = (TextView) findViewById(R.id.tv_rightTitle);
        weixinLayout = (LinearLayout) findViewById(R.id.ll_weixin_share);
        weixinLayout.setOnClickListener(this);
        weiboLayout = (LinearLayout) findViewById(R.id.ll_weibo_share);
        weiboLayout.setOnClickListener(this);
        qqLayout = (LinearLayout) findViewById(R.id.ll_qq_share);
        qqLayout.setOnClickListener(this);
        editButton = (Button) findViewById(R.id.btn_edit);
        editButton.setOnClickListener(this);

        oldDataLayout = (LinearLayout) findViewById(R.id.ll_records_olddata);

        addressLayout = (LinearLayout) findViewById(R.id.ll_address);
        addressDetailText = (TextView) findViewById(R.id.text_address_detials);
        addressNameText = (TextView) findViewById(R.id.text_address_name);

        replyText = (TextView) findViewById(R.id.text_reply);

        daojiLayout = (LinearLayout) findViewById(R.id.ll_time_daoji);
        noticeTypeText = (TextView) findViewById(R.id.text_notice_type);
        peopleShowLayout = (LinearLayout) findViewById(R.id.ll_people_show);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_detials_title);
        messageLayout = (LinearLayout) findViewById(R.id.ll_detials_message);
        flightLayout = (RelativeLayout) findViewById(R.id.rl_detials_flight);
        startLocationText = (TextView) findViewById(R.id.tv_start_location);
        startTimeText = (TextView) findViewById(R.id.tv_start_time);
        startAirportText = (TextView) findViewById(R.id.tv_start_jichang);
        dateText = (TextView) findViewById(R.id.tv_date);
        endLocationText = (TextView) findViewById(R.id.tv_end_location);
        endTimeTextFlight = (TextView) findViewById(R.id.tv_end_time);
        endAirportText = (TextView) findViewById(R.id.tv_end_jichang);
        delayText = (TextView) findViewById(R.id.tv_zhundian);
        planeNameText = (TextView) findViewById(R.id.tv_plane_name);
        flightNoText = (TextView) findViewById(R.id.tv_flight);

        createTimeText = (TextView) findViewById(R.id.text_creat_time);
        remindIcon = (ImageView) findViewById(R.id.imageView_remind);
        remindIcon.setOnClickListener(this);

        copyLayout = (LinearLayout) findViewById(R.id.ll_text_copy);
        copyLayout.setOnLongClickListener(this);

        voiceLayout = (RelativeLayout) findViewById(R.id.ll_details_voice);
        voiceLineView = (ImageView) findViewById(R.id.iv_voice_line);
    }

    /**
     * Redraws the screen from the record. lineType 8, 3, and 5 except sub_catids 5019 and 5017 use
     * the full detail layout; sub_catid 5019 shows a flight card; 5017 lists several times a day;
     * lineType 1 shows the old-data view. Any other type is left untouched.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    private void refreshView() {
        if (record.lineType == 8 || record.lineType == 3
                || (record.lineType == 5 && record.sub_catid != 5019 && record.sub_catid != 5017)) {
            oldDataLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            // For sub_catid 8002, the minimum height and the message block depend on ringing. With
            // ringing off, the content gets its 100 dp minimum and the message block is hidden.
            if (record.sub_catid == 8002) {
                if (record.isRing == 0) {
                    // The height change is sent through uiHandler, so it is applied after this
                    // redraw returns.
                    uiHandler.sendEmptyMessage(msgShowContent);
                    messageLayout.setVisibility(View.GONE);
                } else {
                    uiHandler.sendEmptyMessage(msgNotShowContent);
                    messageLayout.setVisibility(View.VISIBLE);
                }
            } else {
                messageLayout.setVisibility(View.VISIBLE);
            }
            flightLayout.setVisibility(View.GONE);
            // Starts as the record's start time, with the month made zero-based, and is reused
            // below to split the end date.
            Calendar mcalendar = Calendar.getInstance();
            mcalendar.set(record.syear,
                    record.smonth - 1, record.sdate, record.shour, record.sminute);
            // The reminder section follows isRing. Off shows the no-notice text and hides the
            // countdown, and on names the advance and starts the countdown through updateRemind.
            if (record.isRing == 0) {
                remindEnabled = false;
                daojiLayout.setVisibility(View.GONE);
                remindIcon.setImageResource(R.drawable.btn_ic_remind_off);
                noticeTypeText.setText(getResources().getString(R.string.noNotice));
            } else {
                remindEnabled = true;
                daojiLayout.setVisibility(View.VISIBLE);
                remindIcon.setImageResource(R.drawable.btn_ic_remind_on);
                noticeTypeText.setText(advanceText(record));
                updateRemind();
            }

            if (record.lineType == 8) {
                if (record.sub_catid == 8002) {
                    // For sub_catid 8002, a title gets its own line and divider and the note is
                    // drawn in gray2 below it. Without a title, the note alone is drawn in gray1.
                    // An empty note hides the content text.
                    if (TextUtils.isEmpty(record.title)) {
                        lineView.setVisibility(View.GONE);
                        titleText.setVisibility(View.GONE);
                        contentText.setTextColor(getResources().getColor(R.color.gray1));
                        if (!TextUtils.isEmpty(record.note)) {
                            contentText.setVisibility(View.VISIBLE);
                            contentText.setText(LifeCommentService.getInstance().linkifyUrls(appContext, record.note, ""));
                        } else {
                            contentText.setVisibility(View.GONE);
                        }
                    } else {
                        titleText.setVisibility(View.VISIBLE);
                        contentText.setTextColor(getResources().getColor(R.color.gray2));
                        lineView.setVisibility(View.VISIBLE);
                        titleText.setText(record.title);
                        if (!TextUtils.isEmpty(record.note)) {
                            contentText.setVisibility(View.VISIBLE);
                            contentText.setText(LifeCommentService.getInstance().linkifyUrls(appContext, record.note, ""));
                        } else {
                            contentText.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Other lineType 8 records show only the content text. The note comes first,
                    // and the title is used only when the note is empty.
                    titleText.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(record.note) && TextUtils.isEmpty(record.title)) {
                        contentText.setVisibility(View.GONE);
                    } else {
                        contentText.setVisibility(View.VISIBLE);
                        if (!TextUtils.isEmpty(record.note)) {
                            try {
                                // When otherData is JSON with a non-empty "url", the note is
                                // linkified with that link under a fixed label. A missing key or
                                // bad JSON throws JSONException, and the catch falls back to plain
                                // linkifying.
                                if (!TextUtils.isEmpty(record.otherData)) {
                                    JSONObject object = new JSONObject(record.otherData);
                                    if (null != object && !TextUtils.isEmpty(object.getString("url"))) {
                                        contentText.setText(LifeCommentService.getInstance().linkifyUrlsWithLabel(appContext,
                                                record.note, object.getString("url"), "查看详情"));
                                    } else {
                                        contentText.setText(
                                                LifeCommentService.getInstance().linkifyUrls(appContext, record.note, ""));
                                    }
                                } else {
                                    contentText.setText(LifeCommentService.getInstance().linkifyUrls(appContext, record.note, ""));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                contentText.setText(LifeCommentService.getInstance().linkifyUrls(appContext, record.note, ""));
                            }

                        } else {
                            contentText.setText(LifeCommentService.getInstance().linkifyUrls(appContext, record.title, ""));
                        }
                    }
                }
            } else {
                // Types other than 8 in this layout show the title, and the note only when the
                // title is empty.
                titleText.setVisibility(View.GONE);
                if (TextUtils.isEmpty(record.title) && TextUtils.isEmpty(record.note)) {
                    contentText.setVisibility(View.GONE);
                } else {
                    contentText.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(record.title)) {
                        contentText.setText(LifeCommentService.getInstance().linkifyUrls(appContext, record.title, ""));
                    } else {
                        contentText.setText(LifeCommentService.getInstance().linkifyUrls(appContext, record.note, ""));
                    }
                }
            }
            replyText.setText(CommonUtils.formatRepeatText(record));

            if (record.recordData != null) {
                // The address block shows the place name with the address beneath it. With only an
                // address, the address takes the name slot and the detail line is hidden. With
                // both empty, the block is hidden.
                if (TextUtils.isEmpty(record.recordData.place.address) && TextUtils.isEmpty(record.recordData.place.name)) {
                    addressLayout.setVisibility(View.GONE);
                } else {
                    addressLayout.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(record.recordData.place.name)) {
                        addressNameText.setText(record.recordData.place.name);
                        if (!TextUtils.isEmpty(record.recordData.place.address)) {
                            addressDetailText.setVisibility(View.VISIBLE);
                            addressDetailText.setText(record.recordData.place.address);
                        } else {
                            addressDetailText.setVisibility(View.GONE);
                        }
                    } else {
                        addressNameText.setText(record.recordData.place.address);
                        addressDetailText.setVisibility(View.GONE);
                    }
                }

                // A non-zero end date switches to the start/end layout. end_date is epoch millis,
                // so its parts are read in the device time zone.
                if (record.recordData.end_date != 0L) {
                    mcalendar.setTimeInMillis(record.recordData.end_date);
                    int endYear = mcalendar.get(Calendar.YEAR);
                    int endMonth = mcalendar.get(Calendar.MONTH) + 1;
                    int endDay = mcalendar.get(Calendar.DAY_OF_MONTH);
                    int endHour = mcalendar.get(Calendar.HOUR_OF_DAY);
                    int endMinute = mcalendar.get(Calendar.MINUTE);
                    // For sub_catid 8002, the created-time line shows "start--end" with dates and
                    // times. A lunar record's solar end date is converted to lunar so both ends
                    // use the same calendar.
                    if (record.sub_catid == 8002) {
                        String start = formatDate(record.syear, record.smonth, record.sdate, record.isNormal == 1)
                                + " " + CommonUtils.formatTwoDigits(record.shour) + ":" + CommonUtils.formatTwoDigits(record.sminute);
                        String end;
                        if (record.isNormal == 1) {
                            end = formatDate(endYear, endMonth, endDay, record.isNormal == 1) + " "
                                    + CommonUtils.formatTwoDigits(endHour) + ":" + CommonUtils.formatTwoDigits(endMinute);
                        } else {
                            if (lunarHelper == null) {
                                lunarHelper = new CnNongLiManager();
                            }
                            long[] lunarInfo = lunarHelper.calGongliToNongli(endYear, endMonth, endDay);
                            end = formatDate((int) lunarInfo[0], (int) lunarInfo[1], (int) lunarInfo[2],
                                    record.isNormal == 1) + " " + CommonUtils.formatTwoDigits(endHour) + ":"
                                    + CommonUtils.formatTwoDigits(endMinute);
                        }
                        createTimeText.setVisibility(View.VISIBLE);
                        createTimeText.setText(start + "--" + end);
                    } else {
                        createTimeText.setVisibility(View.GONE);
                    }

                    // A lunar record's start fields are already lunar, so formatDate and
                    // weekdayText convert them on their own.
                    String startDay = formatDate(record.syear, record.smonth, record.sdate, record.isNormal == 1) + " "
                            + weekdayText(record.syear, record.smonth, record.sdate, record.isNormal == 1);
                    String endDayText;
                    if (record.isNormal == 1) {
                        endDayText = formatDate(endYear, endMonth, endDay, record.isNormal == 1) + " "
                                + weekdayText(endYear, endMonth, endDay, record.isNormal == 1);
                    } else {
                        if (lunarHelper == null) {
                            lunarHelper = new CnNongLiManager();
                        }
                        // The end fields are solar: the date is shown in lunar, the weekday taken from them as they are.
                        long[] lunarInfo = lunarHelper.calGongliToNongli(endYear, endMonth, endDay);
                        endDayText = formatDate((int) lunarInfo[0], (int) lunarInfo[1], (int) lunarInfo[2],
                                record.isNormal == 1) + " " + weekdayText(endYear, endMonth, endDay, true);
                    }
                    // All-day records hide the time lines under both dates; otherwise the start
                    // and end times are shown under them.
                    if (record.recordData.is_allday == 1) {
                        timeRecordsLayout.setVisibility(View.GONE);
                        startEndLayout.setVisibility(View.VISIBLE);
                        startText2.setVisibility(View.GONE);
                        endTimeText2.setVisibility(View.GONE);
                        startText1.setText(startDay);
                        endTimeText1.setText(endDayText);
                    } else {
                        timeRecordsLayout.setVisibility(View.GONE);
                        startEndLayout.setVisibility(View.VISIBLE);
                        startText2.setVisibility(View.VISIBLE);
                        endTimeText2.setVisibility(View.VISIBLE);
                        String startTime = CommonUtils.formatTwoDigits(record.shour) + ":" + CommonUtils.formatTwoDigits(record.sminute);
                        startText1.setText(startDay);
                        startText2.setText(startTime);
                        String endTime = CommonUtils.formatTwoDigits(endHour) + ":" + CommonUtils.formatTwoDigits(endMinute);
                        endTimeText1.setText(endDayText);
                        endTimeText2.setText(endTime);
                    }
                } else {
                    // Without an end date, the single date line is used, and its time line is
                    // hidden for all-day records.
                    if (record.sub_catid == 8002) {
                        String createTime = formatDate(record.syear, record.smonth, record.sdate, record.isNormal == 1)
                                + " " + CommonUtils.formatTwoDigits(record.shour) + ":" + CommonUtils.formatTwoDigits(record.sminute);
                        createTimeText.setVisibility(View.VISIBLE);
                        createTimeText.setText(createTime);
                    } else {
                        createTimeText.setVisibility(View.GONE);
                    }
                    String day = formatDate(record.syear, record.smonth, record.sdate, record.isNormal == 1) + " "
                            + weekdayText(record.syear, record.smonth, record.sdate, record.isNormal == 1);
                    if (record.recordData.is_allday == 1) {
                        timeText1.setText(day);
                        timeText2.setVisibility(View.GONE);
                    } else {
                        String time = CommonUtils.formatTime(record.shour, record.sminute);
                        timeText1.setText(day);
                        timeText2.setVisibility(View.VISIBLE);
                        timeText2.setText(time);
                    }
                }

                // Sorts the media list: type 1 paths become the picture grid, and a type 2 entry
                // becomes the voice player. If several voice entries exist, the last one wins.
                if (record.recordData.medias != null) {
                    int size = record.recordData.medias.size();
                    picturePaths.clear();
                    audioPath = "";
                    audioName = "";
                    for (int i = 0; i < size; i++) {
                        // type 1 is a picture, type 2 a voice recording
                        if (record.recordData.medias.get(i).type == 1) {
                            picturePaths.add(record.recordData.medias.get(i).path);
                        } else if (record.recordData.medias.get(i).type == 2) {
                            audioPath = record.recordData.medias.get(i).path;
                            audioName = record.recordData.medias.get(i).name;
                        }
                    }
                    if (picturePaths.size() > 0) {
                        picturesLayout.setVisibility(View.VISIBLE);
                        picturesLayout.removeAllViews();
                        addPictures();
                    } else {
                        picturesLayout.setVisibility(View.GONE);
                    }
                    // The voice divider is shown only together with a voice path.
                    if (!TextUtils.isEmpty(audioPath)) {
                        playVoice(audioPath);
                        voiceLineView.setVisibility(View.VISIBLE);
                    } else {
                        voiceLayout.setVisibility(View.GONE);
                        voiceLineView.setVisibility(View.GONE);
                    }
                } else {
                    picturesLayout.setVisibility(View.GONE);
                }

                // A null people list leaves the people section as it was. An empty list hides it,
                // and otherwise each person's contact photo is loaded.
                if (record.recordData.peoples != null) {
                    if (record.recordData.peoples.size() > 0) {
                        peopleShowLayout.setVisibility(View.VISIBLE);
                        lineImage.setVisibility(View.VISIBLE);
                        int size = record.recordData.peoples.size();
                        peoples.clear();
                        for (int i = 0; i < size; i++) {
                            Peoples people = new Peoples();
                            people.phone = record.recordData.peoples.get(i).phone;
                            people.icon = record.recordData.peoples.get(i).icon;
                            people.name = record.recordData.peoples.get(i).name;
                            people.type = 2;
                            Bitmap bitmap = null;
                            InputStream stream = null;
                            // A non-numeric icon throws NumberFormatException, which is caught so
                            // that person just keeps the default picture below. The photo stream
                            // is closed in every case.
                            try {
                                // the icon holds the contact id
                                Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                        Long.parseLong(people.icon));
                                stream = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri);
                                bitmap = BitmapFactory.decodeStream(stream);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            } finally {
                                if (stream != null) {
                                    try {
                                        stream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Any person without a contact photo gets the default person drawable.
                            if (bitmap == null) {
                                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.person_default);
                            }
                            people.bitmap = bitmap;
                            peoples.add(people);
                        }
                        if (peoples.size() > 0) {
                            peopleListLayout.removeAllViews();
                            RecordsPeoplesLayout peoplesLayout = new RecordsPeoplesLayout(this);
                            peoplesLayout.setData(5, peoples, 10);
                            peoplesLayout.setRecordsPeoplesListener(peoplesListener);
                            peopleListLayout.addView(peoplesLayout.getRecordsPeoplesView());
                            // Returns right after the people strip is added, so the hide calls
                            // below run only when no person was built.
                            return;
                        }
                    }
                    peopleShowLayout.setVisibility(View.GONE);
                    lineImage.setVisibility(View.GONE);
                }
            } else {
                // Without parsed record data, only the start date and time are shown, and address,
                // people and pictures are hidden.
                addressLayout.setVisibility(View.GONE);
                peopleShowLayout.setVisibility(View.GONE);
                picturesLayout.setVisibility(View.GONE);
                lineImage.setVisibility(View.GONE);
                timeRecordsLayout.setVisibility(View.VISIBLE);
                startEndLayout.setVisibility(View.GONE);
                if (record.sub_catid == 8002) {
                    String createTime = formatDate(record.syear, record.smonth, record.sdate, record.isNormal == 1)
                            + " " + CommonUtils.formatTwoDigits(record.shour) + ":" + CommonUtils.formatTwoDigits(record.sminute);
                    createTimeText.setVisibility(View.VISIBLE);
                    createTimeText.setText(createTime);
                } else {
                    createTimeText.setVisibility(View.GONE);
                }
                String day = formatDate(record.syear, record.smonth, record.sdate, record.isNormal == 1) + " "
                        + weekdayText(record.syear, record.smonth, record.sdate, record.isNormal == 1);
                String time = CommonUtils.formatTwoDigits(record.shour) + ":" + CommonUtils.formatTwoDigits(record.sminute);
                timeText1.setText(day);
                timeText2.setVisibility(View.VISIBLE);
                timeText2.setText(time);
            }
        } else if (record.lineType != 5) {
            // Only lineType 1 draws anything here, and other types outside the branches above are
            // left as they are. Picture paths are still collected so sharing can use the first
            // picture even though the old-data view draws the note.
            if (record.lineType == 1) {
                if (record.recordData != null && record.recordData.medias != null) {
                    int size = record.recordData.medias.size();
                    picturePaths.clear();
                    for (int i = 0; i < size; i++) {
                        if (record.recordData.medias.get(i).type == 1) {
                            picturePaths.add(record.recordData.medias.get(i).path);
                        }
                    }
                }
                scrollView.setVisibility(View.GONE);
                oldDataLayout.setVisibility(View.VISIBLE);
                oldDataLayout.removeAllViews();
                fragmentManager = getSupportFragmentManager();
                // The old-data view replaces the scroll content. Its title and source content feed
                // the share text and the shortcut label.
                oldDataView = new RecordsOldDataView(this, record.id, fragmentManager);
                noteTitle = oldDataView.getNewTitle();
                noteContent = oldDataView.getSourceContent();
                oldDataLayout.addView(oldDataView.getOldView());
            }
        } else if (record.sub_catid == 5019) {
            // flight
            oldDataLayout.setVisibility(View.GONE);
            // The flight card replaces the title block. Edit is hidden for flight records, and the
            // usual date and time lines stay visible above the card.
            scrollView.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
            flightLayout.setVisibility(View.VISIBLE);
            peopleShowLayout.setVisibility(View.GONE);
            picturesLayout.setVisibility(View.GONE);
            addressLayout.setVisibility(View.GONE);
            lineImage.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);

            if (record.isRing == 0) {
                remindEnabled = false;
                daojiLayout.setVisibility(View.GONE);
                remindIcon.setImageResource(R.drawable.btn_ic_remind_off);
                noticeTypeText.setText(getResources().getString(R.string.noNotice));
            } else {
                remindEnabled = true;
                daojiLayout.setVisibility(View.VISIBLE);
                remindIcon.setImageResource(R.drawable.btn_ic_remind_on);
                noticeTypeText.setText(advanceText(record));
                updateRemind();
            }

            replyText.setText(CommonUtils.formatRepeatText(record));
            createTimeText.setVisibility(View.GONE);
            timeRecordsLayout.setVisibility(View.VISIBLE);
            startEndLayout.setVisibility(View.GONE);
            String day = formatDate(record.syear, record.smonth, record.sdate, record.isNormal == 1) + " "
                    + weekdayText(record.syear, record.smonth, record.sdate, record.isNormal == 1);
            String time = CommonUtils.formatTwoDigits(record.shour) + ":" + CommonUtils.formatTwoDigits(record.sminute);
            timeText1.setText(day);
            timeText2.setVisibility(View.VISIBLE);
            timeText2.setText(time);
            // Without flight details, the card is hidden and the redraw stops after the date and
            // reminder sections.
            if (record.flightData == null) {
                flightLayout.setVisibility(View.GONE);
                return;
            }
            // Departure and arrival times are epoch millis, read in the device time zone. Only the
            // departure date is shown; the arrival contributes its time alone.
            Calendar flightCal = Calendar.getInstance();
            flightCal.setTimeInMillis(record.flightData.from.time);
            int fromYear = flightCal.get(Calendar.YEAR);
            int fromMonth = flightCal.get(Calendar.MONTH) + 1;
            int fromDay = flightCal.get(Calendar.DAY_OF_MONTH);
            int fromHour = flightCal.get(Calendar.HOUR_OF_DAY);
            int fromMinute = flightCal.get(Calendar.MINUTE);
            dateText.setText(formatDate(fromYear, fromMonth, fromDay, true));
            flightNoText.setText(record.flightData.fight);
            planeNameText.setText(record.flightData.name);
            startLocationText.setText(record.flightData.from.city);
            startAirportText.setText(record.flightData.from.airport);
            startTimeText.setText(CommonUtils.formatTime(fromHour, fromMinute));

            flightCal.setTimeInMillis(record.flightData.dst.time);
            int toHour = flightCal.get(Calendar.HOUR_OF_DAY);
            int toMinute = flightCal.get(Calendar.MINUTE);
            endLocationText.setText(record.flightData.dst.city);
            endAirportText.setText(record.flightData.dst.airport);
            endTimeTextFlight.setText(CommonUtils.formatTime(toHour, toMinute));
            delayText.setText(record.flightData.status);
        } else if (record.sub_catid == 5017) {
            // several reminders a day
            oldDataLayout.setVisibility(View.GONE);
            // Several-times-a-day records show one line of times with an every-day repeat text.
            // Edit is hidden for these records.
            scrollView.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.VISIBLE);
            timeRecordsLayout.setVisibility(View.VISIBLE);
            startEndLayout.setVisibility(View.GONE);
            peopleShowLayout.setVisibility(View.GONE);
            flightLayout.setVisibility(View.GONE);

            addressLayout.setVisibility(View.GONE);
            peopleShowLayout.setVisibility(View.GONE);
            picturesLayout.setVisibility(View.GONE);
            lineImage.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            if (record.isRing == 0) {
                remindEnabled = false;
                daojiLayout.setVisibility(View.GONE);
                remindIcon.setImageResource(R.drawable.btn_ic_remind_off);
                noticeTypeText.setText(getResources().getString(R.string.noNotice));
            } else {
                remindEnabled = true;
                daojiLayout.setVisibility(View.VISIBLE);
                remindIcon.setImageResource(R.drawable.btn_ic_remind_on);
                noticeTypeText.setText(advanceText(record));
                updateRemind();
            }

            // The title is preferred over the note for the content text.
            if (!TextUtils.isEmpty(record.title)) {
                contentText.setText(LifeCommentService.getInstance().linkifyUrls(appContext, record.title, ""));
            } else {
                contentText.setText(LifeCommentService.getInstance().linkifyUrls(appContext, record.note, ""));
            }
            createTimeText.setVisibility(View.GONE);
            if (record.moreTimesData != null) {
                // times are stored as minutes of the day
                String[] timeStrs = record.moreTimesData.times.split(",");
                StringBuilder builder = new StringBuilder();
                builder.append(getString(R.string.every_day)).append(" ");
                for (String s : timeStrs) {
                    // Each stored value is split into an hour and a minute. For example, 480 gives
                    // 8 and 0, and 1260 gives 21 and 0. The trailing comma is cut off after the
                    // loop.
                    int time = Integer.parseInt(s);
                    builder.append(CommonUtils.formatTime(time / 60, time % 60));
                    builder.append(",");
                }
                timeText1.setVisibility(View.VISIBLE);
                timeText2.setVisibility(View.GONE);
                timeText1.setText(builder.substring(0, builder.length() - 1));
            }
            replyText.setText(getResources().getString(R.string.recordsDetials_everyday));
        }
    }

    /**
     * Computes the next occurrence from today's solar and lunar dates, stores its solar moment in
     * calendar, and starts a countdown tick chain.
     */
    private void updateRemind() {
        Calendar now = Calendar.getInstance();
        int todayGongY = now.get(Calendar.YEAR);
        int todayGongM = now.get(Calendar.MONTH) + 1;
        int todayGongD = now.get(Calendar.DAY_OF_MONTH);
        int todayHour = now.get(Calendar.HOUR_OF_DAY);
        int todayMinute = now.get(Calendar.MINUTE);
        // Index 6 of the lunar result is passed as the leap-month flag, compared against 1.
        long[] today = lunarManager.calGongliToNongli(todayGongY, todayGongM, todayGongD);
        applyRepeatState(todayGongY, todayGongM, todayGongD, (int) today[0], (int) today[1], (int) today[2], today[6] == 1);
        // Applies only to repeating records (cycle neither 0 nor 6) whose next occurrence is
        // today. If today's start hour and minute are already reached, the next occurrence is
        // computed again from tomorrow's date.
        if (record.cycle != 0 && record.cycle != 6 && record.dayOffset == 0) {
            boolean passedTime = (record.shour < todayHour || (record.shour == todayHour && record.sminute <= todayMinute));
            if (passedTime) {
                int[] tomorrow = CommonUtils.getNextDayDate();
                long[] tomorrowLunar = lunarManager.calGongliToNongli(tomorrow[0], tomorrow[1], tomorrow[2]);
                applyRepeatState(tomorrow[0], tomorrow[1], tomorrow[2], (int) tomorrowLunar[0], (int) tomorrowLunar[1],
                        (int) tomorrowLunar[2], tomorrowLunar[6] == 1);
            }
        }
        // Lunar next dates are converted back to solar, because the countdown compares against the
        // device's solar clock.
        if (record.isNormal == 1) {
            calendar.set(record.nextYear, record.nextMonth - 1, record.nextDate, record.nextHour, record.nextMinute, 0);
        } else {
            long[] gongLi = lunarManager.nongliToGongli(record.nextYear, record.nextMonth, record.nextDate, false);
            calendar.set((int) gongLi[0], (int) gongLi[1] - 1, (int) gongLi[2], record.nextHour, record.nextMinute, 0);
        }
        uiHandler.sendEmptyMessage(msgCountdownTick);
    }

    /**
     * Copies the preloaded event's ids, times, location, calendar and timezone into the fresh
     * sysEvent. The reminder and event queries then fill the record through reminderCallback.
     */
    private void initTaskReminder() {
        reminderHelper = new TaskReminderHelper(this);
        // Without a preloaded event, the queries run with the fields of a new, empty
        // SystemCalendarEvent.
        if (PreloadHolder.systemCalendar != null) {
            sysEvent.startMillis = PreloadHolder.systemCalendar.startMillis;
            sysEvent.eventId = PreloadHolder.systemCalendar.eventId;
            sysEvent.endMillis = PreloadHolder.systemCalendar.endMillis;
            sysEvent.location = PreloadHolder.systemCalendar.location;
            sysEvent.calendarId = PreloadHolder.systemCalendar.calendarId;
            sysEvent.timezone = PreloadHolder.systemCalendar.timezone;
        }
        reminderHelper.queryReminder(reminderCallback, sysEvent.calendarId);
        reminderHelper.queryCalendarEvent(reminderCallback, sysEvent.eventId, sysEvent.startMillis);
    }

    /**
     * Builds the record directly from the preloaded system event and closes the screen when there
     * is none. The event start becomes both the start and the n-fields, and all system events are
     * treated as solar and ringing.
     */
    private void initSysCalendar() {
        Calendar calendar = Calendar.getInstance();
        if (PreloadHolder.systemCalendar != null) {
            sysEvent = PreloadHolder.systemCalendar;
            // The event id is narrowed to int, so it can serve as the record id for deletes,
            // notices and shortcuts.
            record.id = (int) sysEvent.eventId;
            record.sid = "";
            record.flag = 5;
            record.isSyn = 1;
            record.tx = 0L;
            record.lineType = 3;
            record.title = String.valueOf(sysEvent.title);
            record.note = TextUtils.isEmpty(sysEvent.description) ? "" : sysEvent.description;
            record.sub_catid = 1000;
            record.isRing = 1;
            record.ring = "";
            record.isNormal = 1;
            calendar.setTimeInMillis(sysEvent.startMillis);
            record.syear = calendar.get(Calendar.YEAR);
            record.smonth = calendar.get(Calendar.MONTH) + 1;
            record.sdate = calendar.get(Calendar.DATE);
            record.shour = calendar.get(Calendar.HOUR_OF_DAY);
            record.sminute = calendar.get(Calendar.MINUTE);
            record.time = calendar.getTimeInMillis();
            record.nyear = record.syear;
            record.nmonth = record.smonth;
            record.ndate = record.sdate;
            record.nhour = record.shour;
            record.nminute = record.sminute;
            // An all-day event's end is its start moved forward by the Julian day span. For
            // example, start day 100 and end day 102 give two days later. A span of 0 keeps the
            // end equal to the start. Timed events use their end millis.
            if (sysEvent.allDay) {
                int duration = sysEvent.endJulian - sysEvent.startJulian;
                if (duration > 0) {
                    calendar.add(Calendar.DAY_OF_MONTH, duration);
                }
            } else {
                calendar.clear();
                calendar.setTimeInMillis(sysEvent.endMillis);
            }

            DataRecordBean dataBean = new DataRecordBean();
            dataBean.end_date = calendar.getTimeInMillis();
            record.advance = 0L;
            record.cycleWeek = 0;
            record.recordData = dataBean;
            record.otherData = "";
            // The repeat rule is applied after the start date is set, because a WEEKLY rule
            // without BYDAY needs that date's weekday.
            parseRRule(sysEvent.rrule, record);
            record.data = record.getRecordDataStr();
            // The redraw is queued, so it runs after the direct refreshView at the end of
            // onCreate.
            uiHandler.sendEmptyMessage(msgRefresh);
        } else {
            finish();
        }
    }

    /**
     * Lays out the pictures in rows of columnCount square thumbnails. For example, 7 pictures need
     * 7 / 3 = 2 full rows plus 1 more, and the last row holds one picture.
     */
    private void addPictures() {
        if (picturePaths != null) {
            if (picturePaths.size() <= 0) {
                return;
            }
            int size = picturePaths.size();
            int lineNum = size / columnCount + (size % columnCount != 0 ? 1 : 0);
            // Each thumbnail's width is the screen width minus 36 dp, split evenly, and its height
            // is the same. One params object with 2 dp margins is shared by all thumbnails.
            int singleWidth = (AppConstants.screenWidth - CommonUtils.dipToPx(this, 36)) / columnCount;
            int padding = CommonUtils.dipToPx(this, 2.0F);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(singleWidth, singleWidth);
            params.setMargins(padding, padding, padding, padding);
            for (int i = 0; i < lineNum; i++) {
                LinearLayout llLine = new LinearLayout(this);
                llLine.setOrientation(LinearLayout.HORIZONTAL);
                for (int j = 0; j < columnCount; j++) {
                    int index = i * columnCount + j;
                    if (index >= size) {
                        break;
                    }
                    ETNetworkImageView picture = new ETNetworkImageView(this);
                    picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    llLine.addView(picture, params);
                    picture.loadImage(picturePaths.get(index), -1);
                    // The index tag is what picClickListener reads to open the viewer at this
                    // picture.
                    picture.setTag(Integer.valueOf(index));
                    picture.setOnClickListener(picClickListener);
                }
                picturesLayout.addView(llLine);
            }
        }
    }

    /**
     * Chooses the share title. lineType 8 with sub_catid 8002 keeps the app name, lower 8xxx
     * sub_catids use the note, and higher ones keep the app name. lineType 1 uses the old-data
     * title, and other types use the title or, when it is empty, the note.
     */
    private String shareTitle() {
        String content = getString(R.string.app_name3);

        if (record.lineType == 8) {
            if (record.sub_catid == 8002) {
                content = getString(R.string.app_name3);
            } else if (record.sub_catid <= 8001) {
                content = record.note;
            }
        } else if (record.lineType == 1) {
            content = noteTitle;
        } else {
            content = TextUtils.isEmpty(record.title) ? record.note : record.title;
        }
        return content;
    }

    /**
     * Chooses the share body from a fixed default text. Sub_catid 8002 uses the note, other 8xxx
     * up to 8001 and non-8 types use the date with its weekday, and lineType 1 uses the old-data
     * content.
     */
    private String shareContent() {
        String content = "来自天气万年历的分享";
        if (record.lineType == 8) {
            if (record.sub_catid == 8002) {
                content = record.note;
            } else if (record.sub_catid <= 8001) {
                content = formatDate(record.syear, record.smonth, record.sdate, record.isNormal == 1)
                        + weekdayText(record.syear, record.smonth, record.sdate, record.isNormal == 1);
            }
        } else if (record.lineType == 1) {
            content = noteContent;
        } else {
            content = formatDate(record.syear, record.smonth, record.sdate, record.isNormal == 1)
                    + weekdayText(record.syear, record.smonth, record.sdate, record.isNormal == 1);
        }
        return content;
    }

    /**
     * Solar dates are joined as year-month-date with two-digit parts, and the year is dropped when
     * it is 0. Lunar dates use the lunar month and day names with 1-based indices, and a year is
     * prefixed with its unit only when it is non-zero.
     */
    public String formatDate(int year, int month, int date, Boolean isGongli) {
        if (isGongli) {
            if (year == 0)
                return CommonUtils.formatTwoDigits(month) + "-" + CommonUtils.formatTwoDigits(date);
            else
                return year + "-" + CommonUtils.formatTwoDigits(month) + "-" + CommonUtils.formatTwoDigits(date);
        } else {
            // A lunar month or date of 0 has no name to index, so the result is an empty string.
            if (month != 0 && date != 0) // 农历
            {
                if (year == 0)
                    return CnNongLiManager.lunarMonth[month - 1] + CnNongLiManager.lunarDate[date - 1];
                else
                    return year + yearUnit + CnNongLiManager.lunarMonth[month - 1] + CnNongLiManager.lunarDate[date - 1];
            } else {
                return "";
            }
        }
    }

    /**
     * Maps the preset advances, in seconds, to notice_name_arr entries 0 to 8: -1, 0, 300, 900,
     * 1800, 3600, 86400, 172800 and 259200. Any other value is described by advanceDescribe.
     */
    public String noticeName(long advance) {
        String[] arr = getResources().getStringArray(R.array.notice_name_arr);
        if (advance == -1L) {
            return arr[0];
        } else if (advance == 0L) {
            return arr[1];
        } else if (advance == 300L) {
            return arr[2];
        } else if (advance == 900L) {
            return arr[3];
        } else if (advance == 1800L) {
            return arr[4];
        } else if (advance == 3600L) {
            return arr[5];
        } else if (advance == 86400L) {
            return arr[6];
        } else if (advance == 172800L) {
            return arr[7];
        } else if (advance == 259200L) {
            return arr[8];
        }
        return advanceDescribe(advance);
    }

    /**
     * Joins the names of the set flags with commas and cuts the trailing comma. No set flag gives "".
     */
    public String noticeNames(boolean[] adds) {
        // adds indices must fit notice_name_arr. advancesToBools always returns nine flags, one
        // for each preset in noticeName.
        String[] arr = getResources().getStringArray(R.array.notice_name_arr);
        String notice = "";
        for (int i = 0; i < adds.length; i++) {
            if (adds[i]) {
                notice += arr[i] + ",";
            }
        }
        return notice.length() == 0 ? notice : notice.substring(0, notice.length() - 1);
    }

    /**
     * Deletes the record and refreshes its notice with flag 7. A record without sid is removed
     * from the database; one with a sid is kept with flag 7 and isSyn 0 and saved.
     */
    public void deleteRecord(NoteTableDataBean bean) {
        dbManager = CalendarDbManager.getInstance(this);
        if (TextUtils.isEmpty(bean.sid)) {
            dbManager.deleteEventById(bean.id);
        } else {
            bean.flag = 7;
            bean.isSyn = 0;
            dbManager.updateEventFlagsAndSave(bean.id, bean.flag, bean.isSyn, true);
        }

        RefreshManager.getInstance(getApplicationContext()).updateNotice(bean.id, 7, bean.lineType, bean.sub_catid);
    }

    /**
     * Turns the advance list into nine flags in noticeName's order. For example, {300, 3600} sets
     * indices 2 and 5. An empty array sets only index 1. Values outside the presets set nothing.
     */
    public boolean[] advancesToBools(long[] advances) {
        boolean[] adds = new boolean[] { false, advances.length <= 0, false, false, false, false, false, false, false };
        for (int i = 0; i < advances.length; i++) {
            // A -1 sets index 0 and stops the scan, so later values are ignored while flags set
            // earlier remain.
            if (advances[i] == -1L) {
                adds[0] = true;
                break;
            } else if (advances[i] == 0L) {
                adds[1] = true;
            } else if (advances[i] == 300L) {
                adds[2] = true;
            } else if (advances[i] == 900L) {
                adds[3] = true;
            } else if (advances[i] == 1800L) {
                adds[4] = true;
            } else if (advances[i] == 3600L) {
                adds[5] = true;
            } else if (advances[i] == 86400L) {
                adds[6] = true;
            } else if (advances[i] == 172800L) {
                adds[7] = true;
            } else if (advances[i] == 259200L) {
                adds[8] = true;
            }
        }
        return adds;
    }

    /**
     * Returns the weekday name for a date. Lunar dates are first converted to solar, with the leap
     * flag false, and a lazily created converter is reused across calls.
     */
    public String weekdayText(int y, int m, int d, Boolean isSolar) {
        Calendar cal = Calendar.getInstance();
        if (isSolar) {
            cal.set(y, m - 1, d);
        } else {
            if (lunarHelper == null) {
                lunarHelper = new CnNongLiManager();
            }
            long[] lunarInfo = lunarHelper.nongliToGongli(y, m, d, false);
            cal.set((int) lunarInfo[0], (int) lunarInfo[1] - 1, (int) lunarInfo[2]);
        }
        int weekday = cal.get(Calendar.DAY_OF_WEEK);
        String[] weekArr = getResources().getStringArray(R.array.zhouX);
        // DAY_OF_WEEK runs from 1 to 7 and picks zhouX entries 0 to 6 in that order.
        switch (weekday) {
            case 1:
                return weekArr[0];
            case 2:
                return weekArr[1];
            case 3:
                return weekArr[2];
            case 4:
                return weekArr[3];
            case 5:
                return weekArr[4];
            case 6:
                return weekArr[5];
            default:
                return weekArr[6];
        }
    }

    /**
     * Answers from the intent extras, not the loaded record: lineType 1 or sub_catid 8002 returns
     * true.
     */
    @Override
    public boolean shouldShowLock() {
        if (lineType == 1) {
            return true;
        } else {
            return subCatId == 8002;
        }
    }

    /** Refreshes the countdown to (or time since) the next reminder. */
    public void updateCountdown() {
        Calendar nowCal = Calendar.getInstance();
        diffPrefix = andText;
        // A target in the past is measured as elapsed time, and the passed text replaces the
        // remaining-time prefix.
        long diffMillis = calendar.getTimeInMillis() - nowCal.getTimeInMillis();
        if (diffMillis < 0) {
            diffMillis = -diffMillis;
            diffPrefix = passedText;
        }
        // Splits the difference into days, hours, minutes and seconds. For example, 90,061,000 ms
        // gives 1 day, 1 hour, 1 minute and 1 second.
        diffDays = (int) (diffMillis / 24L / 60L / 60L / 1000L);
        diffHours = (int) ((diffMillis % 86400000L) / 3600000L);
        diffMinutes = (int) ((diffMillis % 3600000L) / 60000L);
        diffSeconds = (int) ((diffMillis % 60000L) / 1000L);

        // Shows the two largest units: days and hours, else hours and minutes, else minutes and
        // seconds. Beyond 1000 days the right pair is hidden.
        if (diffDays > 0) {
            diffDayText = CommonUtils.formatTwoDigits(diffDays);
            diffDayUnit = dayText;
            diffHourText = CommonUtils.formatTwoDigits(diffHours);
            diffHourUnit = hourText;
            if (diffDays > 1000) {
                rightContentText.setVisibility(View.GONE);
                rightTitleText.setVisibility(View.GONE);
            } else {
                rightContentText.setVisibility(View.VISIBLE);
                rightTitleText.setVisibility(View.VISIBLE);
            }
        } else if (diffHours > 0) {
            diffDayText = CommonUtils.formatTwoDigits(diffHours);
            diffDayUnit = hourText;
            diffHourText = CommonUtils.formatTwoDigits(diffMinutes);
            diffHourUnit = minText;
        } else {
            diffDayText = CommonUtils.formatTwoDigits(diffMinutes);
            diffDayUnit = minText;
            diffHourText = CommonUtils.formatTwoDigits(diffSeconds);
            diffHourUnit = secText;
        }

        // Texts are written only when a shown number changes, so most one-second ticks touch no
        // views.
        if (!lastDayText.equals(diffDayText) || !lastHourText.equals(diffHourText)) {
            haiyouText.setText(diffPrefix);
            leftContentText.setText(diffDayText);
            leftTitleText.setText(diffDayUnit);
            rightContentText.setText(diffHourText);
            rightTitleText.setText(diffHourUnit);

            lastDayText = diffDayText;
            lastHourText = diffHourText;
        }
    }

    /**
     * Builds a plain text summary: a title cut to 20 characters plus "...", the date with its
     * weekday, the address, and the invitees joined by full-width commas. Empty parts are left
     * out.
     */
    public String getSmsContent() {
        StringBuffer textBuffer = new StringBuffer();
        String title = "";
        // lineType 8 takes the note and falls back to the title; other types take the title and
        // fall back to the note.
        if (record.lineType == 8) {
            if (TextUtils.isEmpty(record.note)) {
                if (record.title.length() > 20) {
                    title = record.title.substring(0, 20) + "...";
                } else {
                    title = record.title;
                }
            } else {
                if (record.note.length() > 20) {
                    title = record.note.substring(0, 20) + "...";
                } else {
                    title = record.note;
                }
            }
        } else {
            if (!TextUtils.isEmpty(record.title)) {
                if (record.title.length() > 20) {
                    title = record.title.substring(0, 20) + "...";
                } else {
                    title = record.title;
                }
            } else {
                if (record.note.length() > 20) {
                    title = record.note.substring(0, 20) + "...";
                } else {
                    title = record.note;
                }
            }
        }

        if (!TextUtils.isEmpty(title)) {
            textBuffer.append(title);
            textBuffer.append("\n");
        }

        String time = formatDate(record.syear, record.smonth, record.sdate, record.isNormal == 1)
                + weekdayText(record.syear, record.smonth, record.sdate, record.isNormal == 1);

        if (!TextUtils.isEmpty(time)) {
            textBuffer.append("时间：");
            textBuffer.append(time);
            textBuffer.append("\n");
        }

        String address = "";
        if (record.recordData != null) {
            // Name and address are concatenated without a separator when either is set.
            if (!TextUtils.isEmpty(record.recordData.place.address) || !TextUtils.isEmpty(record.recordData.place.name)) {
                address = record.recordData.place.name + record.recordData.place.address;
            }
        }
        if (!TextUtils.isEmpty(address)) {
            textBuffer.append(getResources().getString(R.string.address));
            textBuffer.append("：");
            textBuffer.append(address);
            textBuffer.append("\n");
        }

        int peopleSize = peoples.size();
        if (peopleSize > 0) {
            textBuffer.append(getResources().getString(R.string.invite));
            textBuffer.append("：");
            for (int i = 0; i < peopleSize; i++) {
                textBuffer.append(peoples.get(i).name);
                textBuffer.append("，");
            }
            // Removes the comma after the last invitee before the final trim.
            textBuffer.deleteCharAt(textBuffer.length() - 1);
        }
        return textBuffer.toString().trim();
    }

    /**
     * Stops the countdown loop, which would otherwise keep re-posting itself, and releases the
     * voice player.
     */
    @Override
    protected void onDestroy() {
        uiHandler.removeMessages(msgCountdownTick);
        if (voicePlayView != null)
            voicePlayView.release();
        super.onDestroy();
    }

    /**
     * Only RESULT_OK returns act. The request code is sent on as the uiHandler message of the same
     * value, and unknown codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            int msg = 0;
            switch (requestCode) {
                case msgLocal:
                    msg = msgLocal;
                    break;
                case msgRichNote:
                    msg = msgRichNote;
                    break;
                case msgSysCalendar:
                    msg = msgSysCalendar;
                    break;
                default:
                    return;
            }
            uiHandler.sendEmptyMessage(msg);
        }
    }

    /**
     * Dispatches clicks: back closes the screen, more opens the menu, edit starts the matching
     * editor, the three share buttons share directly, and the reminder icon toggles ringing.
     */
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == moreButton) {
            // The menu items and popup are built once on the first tap and reused afterwards.
            if (moreMenu == null) {
                menuItems = new String[] {
                        getString(R.string.btn_share), getString(R.string.btn_delete), getString(R.string.note_send)
                };
                moreMenu = new MenuPopup(this, menuItems, menuItemListener);
            }
            moreMenu.show(moreButton);
        } else if (v == editButton) {
            Intent intent;
            int msg = 0;
            // System events open AddRecordActivity with the event id and start time. Rich notes
            // (lineType 1) open AddRichNoteActivity by note id. Other records open
            // AddRecordActivity by bean id, with type 0 for sub_catid 8002 and 1 otherwise.
            if (isSysCalendar) {
                intent = new Intent(this, AddRecordActivity.class);
                intent.putExtra("isSysCalendar", isSysCalendar);
                intent.putExtra("startMillis", sysEvent.startMillis);
                intent.putExtra("type", 1);
                intent.putExtra("eventId", sysEvent.eventId);
                msg = msgSysCalendar;
            } else {
                if (record.lineType == 1) {
                    // Titles containing this marker are refused with a toast, and no editor is
                    // started.
                    if (record.title.contains("jallalor-format='full'")) {
                        CommonUtils.showToast(this, R.string.notice_cannotedit);
                        return;
                    } else {
                        intent = new Intent(this, AddRichNoteActivity.class);
                    }
                    intent.putExtra("noteId", record.id);
                    msg = msgRichNote;
                } else {
                    intent = new Intent(this, AddRecordActivity.class);
                    intent.putExtra("beanId", record.id);
                    if (record.sub_catid == 8002)
                        intent.putExtra("type", 0);
                    else
                        intent.putExtra("type", 1);
                    msg = msgLocal;
                }
            }
            // The request code equals the message that onActivityResult sends back on success.
            startActivityForResult(intent, msg);
        } else if (v == weixinLayout) {
            // Each share button passes its own channel flag to shareRecord: 1, 3 or 5.
            shareRecord(1);
        } else if (v == weiboLayout) {
            shareRecord(3);
        } else if (v == qqLayout) {
            shareRecord(5);
        } else if (v == remindIcon) {
            // Toggling updates the view state, writes the new ring flag (0 off, 2 on) with the
            // unchanged flag and sync fields, and then refreshes the record's notice. Turning it
            // on restarts the countdown through updateRemind.
            if (remindEnabled) {
                remindEnabled = false;
                daojiLayout.setVisibility(View.GONE);
                remindIcon.setImageResource(R.drawable.btn_ic_remind_off);
                noticeTypeText.setText(getResources().getString(R.string.noNotice));
                dbManager.updateEventFlags(record.id, record.flag, record.isSyn, 0);
            } else {
                remindEnabled = true;
                daojiLayout.setVisibility(View.VISIBLE);
                remindIcon.setImageResource(R.drawable.btn_ic_remind_on);
                noticeTypeText.setText(advanceText(record));
                updateRemind();
                dbManager.updateEventFlags(record.id, record.flag, record.isSyn, 2);
            }
            RefreshManager.getInstance(this).updateNotice(record.id, record.flag, record.lineType, record.sub_catid);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == copyLayout) {
            // The vibrator is fetched once, and each long press vibrates for 100 ms.
            if (vibrator == null) {
                vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            }
            vibrator.vibrate(100);

            try {
                // Copies the trimmed content text. Before HONEYCOMB the older text clipboard is
                // used, afterwards a plain-text ClipData. Any exception returns false, so the long
                // press is not consumed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager textClipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    textClipboard.setText(contentText.getText().toString().trim());
                } else {
                    android.content.ClipboardManager clipboard =
                            (android.content.ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(null, contentText.getText().toString().trim());
                    clipboard.setPrimaryClip(clip);
                }
                CommonUtils.showToast(appContext, R.string.hasCopy2Clipborad);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /** Record plus the next occurrence computed for the countdown. */
    private class RecordDetail extends NoteTableDataBean {
        /**
         * Days from the reference date to the next occurrence, as returned in index 0 by
         * calcNextOccurrence. updateRemind treats 0 as "today" when it checks whether the time has
         * passed.
         */
        public int dayOffset = 0;
        public int nextYear = 0;
        public int nextMonth = 0;
        public int nextDate = 0;
        public int nextHour = 0;
        public int nextMinute = 0;
    }
}
