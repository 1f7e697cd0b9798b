/*
 * Loads the records stored by one older app version so the user can preview them, then restores
 * that version's data on a worker thread. onCreate reads the integer "version" extra, and
 * loadVersionData picks loaders that fill the shared dataList and groupList. These loaders read
 * database cursors from CalendarDataQuery, or files under AppConstants.rootDir that hold one JSON
 * object per line. A refreshWhat message then binds dataList to the list adapter. The restore
 * button posts message 0 to show a progress dialog and runs backupHelper.restoreFromVersion on a
 * background thread. That call takes the same version but does not read dataList. Its count comes
 * back as message 1, which dismisses the dialog, refreshes the app when anything was restored,
 * shows a toast and finishes the activity.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.ralvitor.ecalendar.bean.EcalendarNoteBookGroupBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EcalendarBackupHelper;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.manager.CalendarDataQuery;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.weather.cool.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BackUpDetailsActivity extends EFragmentActivity implements View.OnClickListener {
    private LinearLayout rootLayout;
    /**
     * Taken from the "version" intent extra, or 0 when the extra is absent. The same value selects
     * the preview loader and is passed to restoreFromVersion, so the preview and the restore
     * always concern one version.
     */
    private int version = 0;

    private Button backButton;
    private Button restoreButton;

    private ListView listView;
    private BackupDetailsAdapter adapter;

    /**
     * Filled by the loaders during onCreate and handed by reference to the adapter, so records
     * appended to this list show up after notifyDataSetChanged.
     */
    private ArrayList<EcalendarTableDataBean> dataList = new ArrayList<EcalendarTableDataBean>();
    /**
     * Note groups collected by the loaders alongside dataList. A loader that finds no group source
     * leaves this list empty.
     */
    private ArrayList<EcalendarNoteBookGroupBean> groupList = new ArrayList<EcalendarNoteBookGroupBean>();

    /**
     * Message code for binding or refreshing the list. It is kept apart from 0 (show progress) and
     * 1 (restore finished), which the handler also switches on.
     */
    final public int refreshWhat = 4;

    private ProgressDialog progressDialog;

    private EcalendarBackupHelper backupHelper;

    /**
     * Built with the no-argument constructor during activity construction, so it binds to the main
     * thread's looper. This is how results posted from the restore thread end up running on the UI
     * thread.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after finish() are dropped, so no dialog is created and no view
            // is touched on an activity that is going away.
            if (isFinishing())
                return;
            switch (msg.what) {
                case 0:
                    // A new dialog is created for each restore. Because it cannot be dismissed by
                    // tapping outside, the user stays blocked until message 1 arrives.
                    progressDialog = new ProgressDialog(BackUpDetailsActivity.this);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage("正在恢复数据...");
                    progressDialog.show();
                    break;
                case 1:
                    // This relies on case 0 having already created progressDialog. startRestore
                    // queues message 0 before it starts the thread that later sends 1, and one
                    // handler processes both in order.
                    progressDialog.dismiss();
                    // arg1 carries the count returned by restoreFromVersion. Only a positive count
                    // triggers refreshAll, so restoring zero records leaves the app's data
                    // untouched.
                    if (msg.arg1 > 0) {
                        RefreshManager manager = RefreshManager.getInstance(BackUpDetailsActivity.this);
                        manager.refreshAll();
                        // Clears the helper's hasSpecialCategory flag once the refresh has run.
                        // When no record was restored, the flag keeps whatever value the restore
                        // left in it.
                        if (backupHelper.hasSpecialCategory) {
                            backupHelper.hasSpecialCategory = false;
                        }
                    }
                    // The toast reports the count even when it is 0, and the activity then
                    // finishes whatever the result.
                    CommonUtils.showToast(BackUpDetailsActivity.this, "恢复" + msg.arg1 + "条数据");
                    finish();
                    break;
                case refreshWhat:
                    // On the first message the adapter is created around dataList. Later messages
                    // only notify it, because the adapter already holds the same list reference.
                    if (adapter == null) {
                        adapter = new BackupDetailsAdapter(dataList, BackUpDetailsActivity.this);
                        listView.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        }

    };

    /**
     * Builds the string stored in the data field of task records (lineType 3). For example, 2012,
     * 4, 13, 10, 0 yields an object whose "nDate" member holds year 2012, month 4, date 13, hour
     * 10 and minute 0. Callers must handle JSONException.
     */
    private String buildNDateJson(int syear, int smonth, int sdate, int shour, int sminute) throws JSONException {
        JSONObject njson = new JSONObject();
        njson.put("year", syear);
        njson.put("month", smonth);
        njson.put("date", sdate);
        njson.put("hour", shour);
        njson.put("minute", sminute);
        JSONObject json = new JSONObject();
        json.put("nDate", njson);
        // Concatenating with an empty string calls JSONObject.toString(), which gives the compact
        // JSON text.
        return "" + json;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backupdetail);
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        backButton = (Button) findViewById(R.id.btn_backupAndRecovery_back);
        restoreButton = (Button) findViewById(R.id.button1);
        listView = (ListView) findViewById(R.id.lv_backUpData);

        backButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);

        // Applies the inherited theme to the root layout before any data loading runs.
        applyTheme(rootLayout);
        // The helper must exist before any restore starts, because both the restore thread and
        // handler case 1 use it.
        backupHelper = new EcalendarBackupHelper(this);
        version = getIntent().getIntExtra("version", 0);
        // Loading runs synchronously on the main thread inside onCreate, so a large database or
        // file delays the first frame.
        loadVersionData(version);
    }

    // Old versions fall back to exported text files when their database holds no data
    private void loadVersionData(int version) {
        // Version 212 reads the database only, while 340 and 600 read files only. Versions 300 and
        // 330 read files only when their database loader returns false. Version 0 and any unlisted
        // value load nothing.
        switch (version) {
            case 0:
                break;
            case 212:
                loadDatabaseV212();
                break;
            case 300:
                if (!loadDatabaseV300()) {
                    loadFestivalAndTaskFiles();
                }
                break;
            case 330:
                if (!loadDatabaseV330()) {
                    loadEcalendarFiles();
                }
                break;
            case 340:
                load340Files();
                break;
            case 600:
                loadBackupFiles();
                break;
            default:
                break;
        }
        // Posted for every version, including empty ones, so the adapter is always attached.
        // Because this is a posted message, the list is bound only after onCreate returns.
        handler.sendEmptyMessage(refreshWhat);
    }

    /**
     * Reads the two files named by EcalendarBackupHelper constants, one JSON object per line. Any
     * missing key or malformed line throws JSONException, which the inner catch turns into
     * skipping just that line. Returns true as soon as either file exists, even when no line
     * parsed.
     */
    private boolean loadBackupFiles() {
        boolean loadSomeInfo = false;
        BufferedReader r;
        File contentFile = new File(AppConstants.rootDir + EcalendarBackupHelper.tableDataFileName);
        if (contentFile.exists()) {//读取备份内容信息
            try {
                r = new BufferedReader(new InputStreamReader(new FileInputStream(contentFile)));
                String line = null;
                for (; (line = r.readLine()) != null; ) {
                    try {
                        JSONObject j = new JSONObject(line);

                        // The factory picks the bean class from lineType and sub_catid. The note
                        // branch below casts to NoteTableDataBean, so the factory must return that
                        // subclass for lineType 1.
                        EcalendarTableDataBean t = EventReminderUtil.newBeanForType(
                                j.getInt("lineType"), j.getInt("sub_catid"));

                        // Every key read here is required. In this format id, catId, otherData,
                        // time and sub_catid are all restored from the file, unlike in the older
                        // loaders.
                        t.id = j.getInt("id");
                        t.lineType = j.getInt("lineType");
                        t.title = j.getString("title");
                        t.note = j.getString("note");
                        t.catId = j.getInt("catId");
                        t.isRing = j.getInt("isRing");
                        t.isNormal = j.getInt("isNormal");
                        t.syear = j.getInt("syear");
                        t.smonth = j.getInt("smonth");
                        t.sdate = j.getInt("sdate");
                        t.shour = j.getInt("shour");
                        t.sminute = j.getInt("sminute");
                        t.cycle = j.getInt("cycle");
                        t.cycleWeek = j.getInt("cycleWeek");
                        t.data = j.getString("data");
                        t.otherData = j.getString("otherData");
                        t.time = j.getLong("time");
                        t.sub_catid = j.getInt("sub_catid");
                        // The bean is added before normalizeText runs, so the list entry is the
                        // object that gets normalized.
                        dataList.add(t);

                        // Note entries (lineType 1) have their text normalized through
                        // NoteTableDataBean. A ClassCastException here would reach the outer catch
                        // and end the reading of this file.
                        if (t.lineType == 1) {
                            ((NoteTableDataBean) t).normalizeText();
                        } else if (t.lineType == 1) {
                            ((NoteTableDataBean) t).normalizeText();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set once the file exists, regardless of how many lines were parsed or whether
            // reading failed.
            loadSomeInfo = true;
        }
        // The group file reuses the contentFile and reader variables. Each line needs id,
        // labelName, image and time.
        contentFile = new File(AppConstants.rootDir + EcalendarBackupHelper.noteGroupFileName);
        if (contentFile.exists()) {
            try {
                r = new BufferedReader(new InputStreamReader(new FileInputStream(contentFile)));
                String line = null;
                for (; (line = r.readLine()) != null; ) {
                    try {
                        JSONObject j = new JSONObject(line);

                        EcalendarNoteBookGroupBean t = new EcalendarNoteBookGroupBean();
                        t.id = j.getInt("id");
                        t.labelName = j.getString("labelName");
                        t.image = j.getString("image");
                        t.time = j.getLong("time");
                        groupList.add(t);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadSomeInfo = true;
        }
        return loadSomeInfo;

    }

    /**
     * Reads fixed-name files in a layout that has no sub_catid, otherData or time keys. catId
     * stands in as the category when choosing the bean class and setting sub_catid.
     */
    private boolean load340Files() {
        boolean loadSomeInfo = false;
        {
            File contentFile = new File(AppConstants.rootDir + "ecalendarTableData340.txt");
            if (contentFile.exists()) {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(contentFile)));
                    String line = null;
                    for (; (line = r.readLine()) != null; ) {
                        try {
                            JSONObject j = new JSONObject(line);

                            // Unlike loadBackupFiles, the factory here is keyed by catId, because
                            // these lines carry no sub_catid.
                            EcalendarTableDataBean t = EventReminderUtil.newBeanForType(j.getInt("lineType"), j.getInt("catId"));

                            t.id = j.getInt("id");
                            t.lineType = j.getInt("lineType");
                            t.title = j.getString("title");
                            t.note = j.getString("note");
                            t.isRing = j.getInt("isRing");
                            t.isNormal = j.getInt("isNormal");
                            t.syear = j.getInt("syear");
                            t.smonth = j.getInt("smonth");
                            t.sdate = j.getInt("sdate");
                            t.shour = j.getInt("shour");
                            t.sminute = j.getInt("sminute");
                            t.cycle = j.getInt("cycle");
                            t.cycleWeek = j.getInt("cycleWeek");
                            t.data = j.getString("data");

                            // Non-note records take sub_catid from catId. Notes skip that and are
                            // only normalized, which requires the factory to have returned a
                            // NoteTableDataBean for lineType 1.
                            if (t.lineType != 1) {
                                t.sub_catid = j.getInt("catId");
                            } else {
                                ((NoteTableDataBean) t).normalizeText();
                            }

                            dataList.add(t);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadSomeInfo = true;
            }
        }
        {
            // Same per-line group format as in loadBackupFiles: id, labelName, image and time are
            // all required.
            File noteGroupFile = new File(AppConstants.rootDir + "ecalendarNoteGroup340.txt");
            if (noteGroupFile.exists()) {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(noteGroupFile)));
                    String line = null;
                    for (; (line = r.readLine()) != null; ) {
                        try {
                            JSONObject j = new JSONObject(line);

                            EcalendarNoteBookGroupBean t = new EcalendarNoteBookGroupBean();
                            t.id = j.getInt("id");
                            t.labelName = j.getString("labelName");
                            t.image = j.getString("image");
                            t.time = j.getLong("time");

                            groupList.add(t);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadSomeInfo = true;
            }
        }
        return loadSomeInfo;
    }

    /**
     * Reads four files whose lines key each value by a numeric string. These keys match the column
     * indexes loadDatabaseV330 reads, for example "5" for the festival title and "19" for its
     * type. Each file counts toward the result only by existing. Every converted record gets id
     * -1.
     */
    private boolean loadEcalendarFiles() {
        boolean loadSomeInfo = false;
        {
            File contentFile = new File(AppConstants.rootDir + "ecalendarFestival.txt");
            if (contentFile.exists()) {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(contentFile)));
                    String line = null;
                    for (; (line = r.readLine()) != null; ) {
                        try {
                            JSONObject j = new JSONObject(line);

                            EcalendarTableDataBean t = new EcalendarTableDataBean();
                            t.id = -1;
                            t.lineType = 2;

                            t.title = j.getString("5");
                            t.note = "";
                            int type = j.getInt("19");
                            // The stored type maps to sub_catid: 2 gives 1003, 3 gives 1004, and
                            // every other value gives 1005. For example, a type of 4 yields 1005.
                            if (type == 2) {
                                t.sub_catid = 1003;
                            } else if (type == 3) {
                                t.sub_catid = 1004;
                            } else {
                                t.sub_catid = 1005;
                            }

                            t.isRing = 1;
                            // The stored flag is inverted. A stored 0 gives isNormal 1, and any
                            // other value (for example 1) gives 0.
                            t.isNormal = j.getInt("16") == 0 ? 1 : 0;
                            t.syear = j.getInt("6");
                            t.smonth = j.getInt("7");
                            t.sdate = j.getInt("8");
                            t.shour = j.getInt("9");
                            t.sminute = j.getInt("10");

                            t.cycle = j.getInt("17");
                            t.cycleWeek = j.getInt("18");
                            t.data = "";

                            dataList.add(t);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadSomeInfo = true;
            }
        }
        {
            File taskFile = new File(AppConstants.rootDir + "ecalendarTask.txt");
            if (taskFile.exists()) {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(taskFile)));
                    String line = null;
                    for (; (line = r.readLine()) != null; ) {
                        try {
                            JSONObject j = new JSONObject(line);

                            EcalendarTableDataBean t = new EcalendarTableDataBean();
                            t.id = -1;
                            t.lineType = 3;
                            // Task lines use the same indexes as the task cursor columns in
                            // loadDatabaseV330. sub_catid is always 1000 and isNormal is always 1.
                            t.title = j.getString("4");
                            t.note = "";
                            t.sub_catid = 1000;
                            t.isRing = j.getInt("22");
                            t.isNormal = 1;
                            t.syear = j.getInt("5");
                            t.smonth = j.getInt("6");
                            t.sdate = j.getInt("7");
                            t.shour = j.getInt("8");
                            t.sminute = j.getInt("9");
                            t.cycle = j.getInt("20");
                            t.cycleWeek = j.getInt("21");

                            // If this throws, the inner catch drops the whole line, including
                            // fields that were already set.
                            t.data = buildNDateJson(t.syear, t.smonth, t.sdate, t.shour, t.sminute);

                            dataList.add(t);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadSomeInfo = true;
            }
        }
        {
            File contentFile = new File(AppConstants.rootDir + "ecalendarNoteBook.txt");
            if (contentFile.exists()) {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(contentFile)));
                    String line = null;
                    for (; (line = r.readLine()) != null; ) {
                        try {
                            JSONObject j = new JSONObject(line);
                            // Notes here are plain EcalendarTableDataBean objects, so no text
                            // normalization runs. The same text fills both note and sourceNote,
                            // and cycles are zeroed.
                            EcalendarTableDataBean t = new EcalendarTableDataBean();
                            t.id = -1;
                            t.lineType = 1;
                            t.note = j.getString("4");
                            t.sourceNote = j.getString("4");
                            t.title = "";
                            t.catId = -1;
                            t.isRing = 0;
                            t.isNormal = 1;
                            t.syear = j.getInt("6");
                            t.smonth = j.getInt("7");
                            t.sdate = j.getInt("8");
                            t.shour = j.getInt("9");
                            t.sminute = j.getInt("10");
                            t.cycle = 0;
                            t.cycleWeek = 0;
                            dataList.add(t);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadSomeInfo = true;
            }
        }
        {
            File contentFile = new File(AppConstants.rootDir + "ecalendarNoteGroup.txt");
            if (contentFile.exists()) {
                try {
                    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(contentFile)));
                    String line = null;
                    for (; (line = r.readLine()) != null; ) {
                        try {
                            JSONObject j = new JSONObject(line);
                            EcalendarNoteBookGroupBean t = new EcalendarNoteBookGroupBean();
                            t.id = j.getInt("0");
                            // Key "1" is optional and defaults sid to "". Keys "0" and "2" through
                            // "6" are required.
                            if (j.has("1"))
                                t.sid = j.getString("1");
                            else
                                t.sid = "";
                            t.flag = j.getInt("2");
                            t.isSync = j.getInt("3");
                            t.labelName = j.getString("4");
                            t.image = j.getString("5");
                            t.time = j.getLong("6");

                            groupList.add(t);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    r.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadSomeInfo = true;
            }
        }
        return loadSomeInfo;
    }

    /**
     * Converts rows from three cursors into records using fixed column indexes. A null cursor
     * counts as empty, and each cursor is closed once it has been read. Returns true if any of the
     * three had at least one row, which makes loadVersionData skip the file fallback.
     */
    private boolean loadDatabaseV330() {
        boolean hasData = false;
        CalendarDataQuery dataQuery = CalendarDataQuery.getInstance(this);

        Cursor cursorFestival = dataQuery.queryEcalendarFestivals();
        if (cursorFestival != null && cursorFestival.moveToFirst()) {
            do {
                EcalendarTableDataBean t = new EcalendarTableDataBean();
                t.id = -1;
                t.lineType = 2;
                t.title = cursorFestival.getString(5);
                t.note = "";
                int type = cursorFestival.getInt(19);
                // Applies the same type mapping as the file loader: 2 gives 1003, 3 gives 1004,
                // and anything else gives 1005.
                if (type == 2) {
                    t.sub_catid = 1003;
                } else if (type == 3) {
                    t.sub_catid = 1004;
                } else {
                    t.sub_catid = 1005;
                }
                t.isRing = 1;
                t.isNormal = cursorFestival.getInt(16) == 0 ? 1 : 0;
                t.syear = cursorFestival.getInt(6);
                t.smonth = cursorFestival.getInt(7);
                t.sdate = cursorFestival.getInt(8);
                t.shour = cursorFestival.getInt(9);
                t.sminute = cursorFestival.getInt(10);
                t.cycle = cursorFestival.getInt(17);
                t.cycleWeek = cursorFestival.getInt(18);
                t.data = "";
                dataList.add(t);
                CommonUtils.log(t.title);
            } while (cursorFestival.moveToNext());
            hasData = true;
        }
        if (cursorFestival != null)
            cursorFestival.close();

        Cursor cursorTask = dataQuery.queryEcalendarTasks();
        if (cursorTask != null && cursorTask.moveToFirst()) {
            do {
                EcalendarTableDataBean t = new EcalendarTableDataBean();
                t.id = -1;
                t.lineType = 3;
                t.title = cursorTask.getString(4);
                t.note = "";
                t.sub_catid = 1000;
                t.isRing = cursorTask.getInt(22);
                t.isNormal = 1;
                t.syear = cursorTask.getInt(5);
                t.smonth = cursorTask.getInt(6);
                t.sdate = cursorTask.getInt(7);
                t.shour = cursorTask.getInt(8);
                t.sminute = cursorTask.getInt(9);
                t.cycle = cursorTask.getInt(20);
                t.cycleWeek = cursorTask.getInt(21);
                // Unlike the file loaders, a JSON failure here still adds the row, with data left
                // at whatever the bean defaults to.
                try {
                    t.data = buildNDateJson(t.syear, t.smonth, t.sdate, t.shour, t.sminute);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataList.add(t);
                CommonUtils.log(t.title);
            } while (cursorTask.moveToNext());
            hasData = true;
        }
        if (cursorTask != null)
            cursorTask.close();

        Cursor cursorNote = dataQuery.queryEcalendarNotes();
        if (cursorNote != null && cursorNote.moveToFirst()) {
            do {
                // Each note row is wrapped on its own, so a row that throws is skipped and the
                // loop moves on to the next one.
                try {
                    EcalendarTableDataBean t = new EcalendarTableDataBean();
                    t.id = -1;
                    t.lineType = 1;
                    t.note = cursorNote.getString(4);
                    t.sourceNote = cursorNote.getString(4);
                    t.title = "";
                    t.catId = -1;
                    t.isRing = 0;
                    t.isNormal = 1;
                    t.syear = cursorNote.getInt(6);
                    t.smonth = cursorNote.getInt(7);
                    t.sdate = cursorNote.getInt(8);
                    t.shour = cursorNote.getInt(9);
                    t.sminute = cursorNote.getInt(10);
                    t.cycle = 0;
                    t.cycleWeek = 0;
                    dataList.add(t);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (cursorNote.moveToNext());
            hasData = true;
        }
        if (cursorNote != null)
            cursorNote.close();

        return hasData;
    }

    /**
     * A single festival cursor holds both festivals and tasks, split by the value in column 10.
     * Note rows and group rows do not set hasData, so only festival rows keep the file fallback
     * from running.
     */
    private boolean loadDatabaseV300() {
        boolean hasData = false;
        CalendarDataQuery dataQuery = CalendarDataQuery.getInstance(this);

        Cursor cursorFestival = dataQuery.queryMyFestivals();
        if (cursorFestival != null && cursorFestival.moveToFirst()) {
            do {
                int rawType = cursorFestival.getInt(10);

                EcalendarTableDataBean t = new EcalendarTableDataBean();
                t.id = -1;
                t.title = cursorFestival.getString(5);
                t.note = "";
                t.isRing = 1;
                // Column 4 is inverted: 0 gives isNormal 1, and any other value gives 0.
                t.isNormal = cursorFestival.getInt(4) == 0 ? 1 : 0;
                t.syear = cursorFestival.getInt(1);
                t.smonth = cursorFestival.getInt(2);
                t.sdate = cursorFestival.getInt(3);
                t.shour = cursorFestival.getInt(8);
                t.sminute = cursorFestival.getInt(9);
                t.cycle = cursorFestival.getInt(7);
                // Cycle values of 3 or more are reset to 0. For example, 5 becomes 0, while 2 is
                // kept.
                if (t.cycle >= 3) {
                    t.cycle = 0;
                }
                t.cycleWeek = 0;
                // A rawType of 0 makes a festival with mapped sub_catid and empty data. Any other
                // value makes a task with sub_catid 1000 and an nDate JSON string.
                if (rawType == 0) {
                    t.lineType = 2;
                    int type = cursorFestival.getInt(6);
                    if (type == 2) {
                        t.sub_catid = 1003;
                    } else if (type == 3) {
                        t.sub_catid = 1004;
                    } else {
                        t.sub_catid = 1005;
                    }
                    t.data = "";
                } else {
                    t.lineType = 3;
                    t.sub_catid = 1000;
                    try {
                        t.data = buildNDateJson(t.syear, t.smonth, t.sdate, t.shour, t.sminute);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                dataList.add(t);
            } while (cursorFestival.moveToNext());
            hasData = true;
        }
        if (cursorFestival != null)
            cursorFestival.close();

        Cursor cursorNote = dataQuery.queryNotes();
        if (cursorNote != null && cursorNote.moveToFirst()) {
            do {
                EcalendarTableDataBean t = new EcalendarTableDataBean();
                t.id = -1;
                t.lineType = 1;
                t.note = cursorNote.getString(1);
                t.sourceNote = cursorNote.getString(1);
                t.title = "";
                t.catId = -1;
                t.isRing = 0;
                t.isNormal = 1;

                // Column 4 holds epoch milliseconds, read in the default time zone. Date.getYear
                // counts from 1900 and getMonth from 0, so getYear 112 and getMonth 3 become 2012
                // and 4.
                Date date = new Date(cursorNote.getLong(4));
                t.syear = (1900 + date.getYear());
                t.smonth = (1 + date.getMonth());
                t.sdate = date.getDate();
                t.shour = (date.getHours());
                t.sminute = (date.getMinutes());
                t.cycle = 0;
                t.cycleWeek = 0;
                t.data = "";
                dataList.add(t);
            } while (cursorNote.moveToNext());
        }
        if (cursorNote != null)
            cursorNote.close();

        // Only the label in column 1 is read. Every imported group gets flag 1, isSync 0, empty
        // sid, image "1" and the current time, so the original group times are not kept.
        Cursor cursorGroup = dataQuery.queryNoteGroups();
        if (cursorGroup != null && cursorGroup.moveToFirst()) {
            do {
                EcalendarNoteBookGroupBean t = new EcalendarNoteBookGroupBean();
                t.flag = 1;
                t.isSync = 0;
                t.sid = "";
                t.labelName = cursorGroup.getString(1);
                t.image = "1";
                t.time = System.currentTimeMillis();
                groupList.add(t);
            } while (cursorGroup.moveToNext());
        }
        if (cursorGroup != null)
            cursorGroup.close();

        return hasData;
    }

    /**
     * Builds records from the holiday, task, note and group cursors. Unlike loadDatabaseV300,
     * every non-empty cursor here, groups included, sets hasData.
     */
    private boolean loadDatabaseV212() {
        boolean hasData = false;
        CalendarDataQuery dataQuery = CalendarDataQuery.getInstance(this);

        Cursor cursorHoliday = dataQuery.queryHolidayFestivals();
        // On a freshly returned cursor, positioned before the first row, moveToNext lands on the
        // first row, just as moveToFirst would.
        if (cursorHoliday != null && cursorHoliday.moveToNext()) {
            do {
                EcalendarTableDataBean t = new EcalendarTableDataBean();
                t.id = -1;
                t.lineType = 2;
                t.title = cursorHoliday.getString(5);
                t.note = "";
                t.sub_catid = 1005;
                t.isRing = 1;
                // A non-zero column 1 selects the month and day from columns 1 and 2 with isNormal
                // 1. Otherwise columns 3 and 4 are used with isNormal 0. Every holiday gets year
                // 2010, 10:00 and cycle 1.
                if (cursorHoliday.getInt(1) != 0) {
                    t.isNormal = 1;
                    t.syear = 2010;
                    t.smonth = cursorHoliday.getInt(1);
                    t.sdate = cursorHoliday.getInt(2);
                } else {
                    t.isNormal = 0;
                    t.syear = 2010;
                    t.smonth = cursorHoliday.getInt(3);
                    t.sdate = cursorHoliday.getInt(4);
                }
                t.shour = 10;
                t.sminute = 0;
                t.cycle = 1;
                t.cycleWeek = 0;
                t.data = "";
                dataList.add(t);
            } while (cursorHoliday.moveToNext());
            hasData = true;
        }
        if (cursorHoliday != null)
            cursorHoliday.close();

        Cursor cursorTask = dataQuery.queryTasks();
        if (cursorTask != null && cursorTask.moveToFirst()) {
            do {
                EcalendarTableDataBean t = new EcalendarTableDataBean();
                t.id = -1;
                t.lineType = 3;
                t.title = cursorTask.getString(6);
                t.note = "";
                t.sub_catid = 1000;
                // Tasks from this version always ring, never repeat, and carry an nDate JSON built
                // from the five time columns.
                t.isRing = 1;
                t.isNormal = 1;
                t.syear = cursorTask.getInt(1);
                t.smonth = cursorTask.getInt(2);
                t.sdate = cursorTask.getInt(3);
                t.shour = cursorTask.getInt(4);
                t.sminute = cursorTask.getInt(5);
                t.cycle = 0;
                t.cycleWeek = 0;

                try {
                    t.data = buildNDateJson(t.syear, t.smonth, t.sdate, t.shour, t.sminute);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dataList.add(t);
            } while (cursorTask.moveToNext());
            hasData = true;
        }
        if (cursorTask != null)
            cursorTask.close();

        Cursor cursorNote = dataQuery.queryNotes();
        if (cursorNote != null && cursorNote.moveToFirst()) {
            // One Calendar instance, in the default time zone, is reset from each row's
            // millisecond value. Calendar.MONTH starts at 0, hence the +1 below.
            Calendar c = Calendar.getInstance();
            do {
                // Notes from this version are built as NoteTableDataBean, though normalizeText is
                // not called on them here.
                NoteTableDataBean t = new NoteTableDataBean();
                t.id = -1;
                t.lineType = 1;
                t.note = cursorNote.getString(1);
                t.sourceNote = cursorNote.getString(1);
                t.title = "";
                t.catId = -1;
                t.isRing = 0;
                t.isNormal = 1;
                c.setTimeInMillis(cursorNote.getLong(4));
                t.syear = c.get(Calendar.YEAR);
                t.smonth = c.get(Calendar.MONTH) + 1;
                t.sdate = c.get(Calendar.DATE);
                t.shour = c.get(Calendar.HOUR_OF_DAY);
                t.sminute = c.get(Calendar.MINUTE);
                t.cycle = 0;
                t.cycleWeek = 0;
                t.data = "";
                dataList.add(t);
            } while (cursorNote.moveToNext());
            hasData = true;
        }
        if (cursorNote != null)
            cursorNote.close();

        Cursor cursorGroup = dataQuery.queryNoteGroups();
        if (cursorGroup != null && cursorGroup.moveToFirst()) {
            do {
                EcalendarNoteBookGroupBean t = new EcalendarNoteBookGroupBean();
                t.flag = 1;
                t.isSync = 0;
                t.sid = "";
                t.labelName = cursorGroup.getString(1);
                t.image = "1";
                t.time = System.currentTimeMillis();
                groupList.add(t);
            } while (cursorGroup.moveToNext());
            hasData = true;
        }

        if (cursorGroup != null)
            cursorGroup.close();

        return hasData;
    }

    /**
     * Reads three named-key files and falls back to a default for every missing key, so even a
     * partial line produces a record. Any file that exists sets the result to true before reading
     * starts, so a file that cannot be read still counts.
     */
    private boolean loadFestivalAndTaskFiles() {
        boolean loadSomeInfo = false;
        File file = null;
        BufferedReader r = null;

        file = new File(AppConstants.rootDir + "festivalAndTask.txt");
        if (file.exists()) {
            loadSomeInfo = true;
            try {
                r = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line = null;
                while ((line = r.readLine()) != null) {
                    try {
                        JSONObject j = new JSONObject(line);
                        // A missing rawType defaults to 0, so a line that lacks it becomes a
                        // festival.
                        int rawType = j.has("rawType") ? j.getInt("rawType") : 0;

                        EcalendarTableDataBean t = new EcalendarTableDataBean();
                        t.id = -1;

                        t.title = j.has("festivalName") ? j.getString("festivalName") : "";
                        t.note = "";
                        t.isRing = 1;
                        // A missing normalOrChina counts as 0, which gives isNormal 1. Any
                        // non-zero value gives 0.
                        t.isNormal = (j.has("normalOrChina") ? j.getInt("normalOrChina") : 0) == 0 ? 1 : 0;
                        // The date defaults fill in 2012-4-13 10:00. For example, a line holding
                        // only festivalName and rawType 1 becomes a task at that time.
                        t.syear = j.has("year") ? j.getInt("year") : 2012;
                        t.smonth = j.has("month") ? j.getInt("month") : 4;
                        t.sdate = j.has("date") ? j.getInt("date") : 13;
                        t.shour = j.has("hour") ? j.getInt("hour") : 10;
                        t.sminute = j.has("minute") ? j.getInt("minute") : 0;
                        // A missing festivalCycle counts as 0. As in loadDatabaseV300, values of 3
                        // or more are reset to 0.
                        t.cycle = j.has("festivalCycle") ? j.getInt("festivalCycle") : 0;
                        if (t.cycle >= 3) {
                            t.cycle = 0;
                        }
                        t.cycleWeek = 0;

                        if (rawType == 0) {
                            t.lineType = 2;
                            int type = j.has("type") ? j.getInt("type") : 4;
                            if (type == 2) {
                                t.sub_catid = 1003;
                            } else if (type == 3) {
                                t.sub_catid = 1004;
                            } else {
                                t.sub_catid = 1005;
                            }
                            t.data = "";
                        } else {
                            t.lineType = 3;
                            t.sub_catid = 1000;
                            // Tasks always get isNormal 1, overriding the value derived from
                            // normalOrChina above.
                            t.isNormal = 1;
                            t.data = buildNDateJson(t.syear, t.smonth, t.sdate, t.shour, t.sminute);
                        }

                        dataList.add(t);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        file = new File(AppConstants.rootDir + "noteContent.txt");
        if (file.exists()) {
            loadSomeInfo = true;
            try {
                r = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line = null;
                while ((line = r.readLine()) != null) {
                    try {
                        JSONObject j = new JSONObject(line);

                        EcalendarTableDataBean t = new EcalendarTableDataBean();
                        t.id = -1;
                        t.lineType = 1;
                        t.note = j.has("content") ? j.getString("content") : "";
                        t.sourceNote = t.note;
                        t.title = "";
                        t.catId = -1;
                        t.isRing = 0;
                        t.isNormal = 1;

                        // A line with no "date" key is stamped with the current time. Date fields
                        // are read in the default time zone, with the 1900 year offset and 0-based
                        // month added back.
                        Date date = new Date(j.has("date") ? j.getLong("date") : System.currentTimeMillis());
                        t.syear = (1900 + date.getYear());
                        t.smonth = (1 + date.getMonth());
                        t.sdate = date.getDate();
                        t.shour = date.getHours();
                        t.sminute = date.getMinutes();
                        t.cycle = 0;
                        t.cycleWeek = 0;
                        t.data = "";
                        dataList.add(t);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadSomeInfo = true;
        }

        file = new File(AppConstants.rootDir + "noteGroup.txt");
        if (file.exists()) {
            loadSomeInfo = true;
            try {
                r = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line = null;
                while ((line = r.readLine()) != null) {
                    try {
                        JSONObject j = new JSONObject(line);
                        EcalendarNoteBookGroupBean t = new EcalendarNoteBookGroupBean();
                        t.flag = 1;
                        t.isSync = 0;
                        t.sid = "";
                        // A missing groupName gives an empty label. All other group fields take
                        // the same fixed values as in the database loaders.
                        t.labelName = j.has("groupName") ? j.getString("groupName") : "";
                        t.image = "1";
                        t.time = System.currentTimeMillis();
                        groupList.add(t);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                r.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return loadSomeInfo;
    }

    @Override
    public void onClick(View v) {
        // Both checks run on every click. Back simply finishes, and no data is saved.
        if (v == backButton)
            finish();
        if (v == restoreButton) {
            // The restore button is disabled before the restore starts, so repeated taps cannot
            // start more than one restore. It is never re-enabled, because message 1 always
            // finishes the activity.
            restoreButton.setEnabled(false);
            startRestore();
        }
    }

    private void startRestore() {
        // Message 0 is queued before the thread starts. That ordering ensures the dialog exists
        // before the result message tries to dismiss it.
        handler.sendEmptyMessage(0);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The restore reads its source again from the version number alone. It runs off
                // the main thread, and its count is passed back through the handler rather than
                // touching views directly.
                int count = backupHelper.restoreFromVersion(version);
                Message msg = new Message();
                msg.arg1 = count;
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing when the activity is destroyed mid-restore, so
        // its window does not outlive the activity. The restore thread itself keeps running, and
        // the isFinishing check drops its later message.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
