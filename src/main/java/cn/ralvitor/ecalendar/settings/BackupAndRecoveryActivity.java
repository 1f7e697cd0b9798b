/*
 * Lists the backups that can be restored and makes a new one. onResume and each finished backup
 * call refresh, which runs findBackups on a new thread and posts the found versions to the handler
 * as message 2. The handler copies them into foundVersions, and showFound rebuilds the list labels
 * and the last-backup line from them. A backup runs on its own thread with its button disabled and
 * posts message 1, whose arg1 is 1 on success. A tapped row's position is its index in
 * foundVersions, and that version is what BackUpDetailsActivity receives as "version".
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EcalendarBackupHelper;
import cn.ralvitor.ecalendar.manager.CalendarDataQuery;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 备份与恢复: "back up now" writes the records and note groups to the backup files
 * (EcalendarBackupHelper.exportToZipBackFile); the list shows every backup found, the current one
 * (version 600) and those of older versions (files under AppConstants.rootDir or tables left in
 * the database), and a tap opens BackUpDetailsActivity with its "version" to look and restore.
 */
public class BackupAndRecoveryActivity extends EFragmentActivity implements View.OnClickListener {
    /** Versions, newest first, with the files each one left behind. */
    static final int[] VERSIONS = {600, 340, 330, 300, 212};
    /**
     * Parallel to VERSIONS: row i holds the file names, relative to AppConstants.rootDir, whose
     * presence marks version i as found. Version 212 has no files and is found only through its
     * tables.
     */
    private static final String[][] VERSION_FILES = {
            {EcalendarBackupHelper.tableDataFileName, EcalendarBackupHelper.noteGroupFileName},
            {"ecalendarTableData340.txt", "ecalendarNoteGroup340.txt"},
            {"ecalendarFestival.txt", "ecalendarTask.txt", "ecalendarNoteBook.txt", "ecalendarNoteGroup.txt"},
            {"festivalAndTask.txt", "noteContent.txt", "noteGroup.txt"},
            {}};

    private Button backButton, backupButton;
    private TextView lastBackupText, emptyText;
    private ListView listView;
    /**
     * foundVersions and foundLabels stay index-aligned: label i is shown at list position i, and
     * the click listener maps that position back to version i.
     */
    private final ArrayList<Integer> foundVersions = new ArrayList<Integer>();
    private final ArrayList<String> foundLabels = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    /**
     * Made without a Looper argument, so it handles messages on the thread that builds the
     * activity. Message 1 ends a backup (arg1 1 for success), and message 2 carries the found
     * versions in obj.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A backup or search thread may finish after the page is closing; its result is then
            // dropped.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    backupButton.setEnabled(true);
                    CommonUtils.showToast(BackupAndRecoveryActivity.this,
                            msg.arg1 == 1 ? R.string.backup_done : R.string.backup_failed);
                    // A new backup file can change both the version list and the last-backup time.
                    refresh();
                    break;
                case 2:
                    @SuppressWarnings("unchecked")
                    ArrayList<Integer> versions = (ArrayList<Integer>) msg.obj;
                    synchronized (foundVersions) {
                        foundVersions.clear();
                        foundVersions.addAll(versions);
                    }
                    showFound();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_and_recovery);
        applyTheme((LinearLayout) findViewById(R.id.ll_root));
        backButton = (Button) findViewById(R.id.btn_backupAndRecovery_back);
        backButton.setOnClickListener(this);
        backupButton = (Button) findViewById(R.id.btn_backup_now);
        backupButton.setOnClickListener(this);
        lastBackupText = (TextView) findViewById(R.id.tv_last_backup);
        emptyText = (TextView) findViewById(R.id.tv_backup_empty);
        listView = (ListView) findViewById(R.id.lv_backups);
        // The adapter wraps foundLabels itself, so showFound edits that list in place and then
        // calls notifyDataSetChanged.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, foundLabels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BackupAndRecoveryActivity.this, BackUpDetailsActivity.class);
                // Position indexes foundVersions, because showFound adds one label per version in
                // the same order.
                intent.putExtra("version", foundVersions.get(position));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scans again each time the page comes back, so changes made while another page was open
        // show up here.
        refresh();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        } else if (v == backupButton) {
            // Stays disabled until message 1 arrives, so a second tap cannot start another backup
            // while one is running.
            backupButton.setEnabled(false);
            new Thread() {
                @Override
                public void run() {
                    boolean ok = new EcalendarBackupHelper(getApplicationContext()).exportToZipBackFile(true);
                    // exportToZipBackFile reports success as a boolean, which travels to the
                    // handler as arg1 (1 or 0).
                    handler.obtainMessage(1, ok ? 1 : 0, 0).sendToTarget();
                }
            }.start();
        }
    }

    /** Looks for the backups off the main thread, then shows them. */
    private void refresh() {
        // The file checks and database queries in findBackups run here, off the main thread.
        new Thread() {
            @Override
            public void run() {
                ArrayList<Integer> versions = findBackups();
                handler.obtainMessage(2, versions).sendToTarget();
            }
        }.start();
    }

    private void showFound() {
        foundLabels.clear();
        synchronized (foundVersions) {
            for (int version : foundVersions) {
                // Version 600 gets the current-backup label and every other version the
                // old-version label, each with its dotted name such as 3.4.0.
                foundLabels.add(getString(version == 600 ? R.string.backup_current : R.string.backup_old_version,
                        versionName(version)));
            }
        }
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(foundLabels.isEmpty() ? View.VISIBLE : View.GONE);
        // The last-backup time is the modification time of the current version's table data file.
        // Without that file, the page reports that no backup was made.
        File current = new File(AppConstants.rootDir + EcalendarBackupHelper.tableDataFileName);
        if (current.exists()) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(current.lastModified()));
            lastBackupText.setText(getString(R.string.backup_last_time, time));
        } else {
            lastBackupText.setText(R.string.backup_never);
        }
    }

    /** "600" to "6.0.0", "212" to "2.1.2". */
    static String versionName(int version) {
        // Each digit becomes one part. For example, 340 gives the digits 3, 4 and 0, which are
        // joined as 3.4.0.
        String digits = String.valueOf(version);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }

    /** The versions that left a backup file behind or whose tables still hold rows. */
    ArrayList<Integer> findBackups() {
        ArrayList<Integer> versions = new ArrayList<Integer>();
        CalendarDataQuery query = CalendarDataQuery.getInstance(getApplicationContext());
        // Walks VERSIONS newest first, so the result keeps that order with at most one entry per
        // version.
        for (int i = 0; i < VERSIONS.length; i++) {
            boolean found = false;
            // Any one of a version's files is enough to mark it as found.
            for (String name : VERSION_FILES[i]) {
                if (new File(AppConstants.rootDir + name).exists()) {
                    found = true;
                }
            }
            // Versions 600 and 340 have no table check, so only their files can mark them.
            if (!found) {
                // the tables an old version left in the database, while they are still there
                if (VERSIONS[i] == 330) {
                    // Each table's existence is checked before its query runs. A version counts
                    // only if at least one of its tables holds a row.
                    found = (hasTable("ecalendarFestival") && hasRows(query.queryEcalendarFestivals()))
                            || (hasTable("ecalendarTask") && hasRows(query.queryEcalendarTasks()))
                            || (hasTable("ecalendarNoteBook") && hasRows(query.queryEcalendarNotes()));
                } else if (VERSIONS[i] == 300) {
                    found = hasTable("MyFestivals") && hasRows(query.queryMyFestivals());
                } else if (VERSIONS[i] == 212) {
                    found = (hasTable("festival") && hasRows(query.queryHolidayFestivals()))
                            || (hasTable("task") && hasRows(query.queryTasks()));
                }
            }
            if (found) {
                versions.add(VERSIONS[i]);
            }
        }
        return versions;
    }

    private boolean hasTable(String table) {
        // sqlite_master has one row per table, so a row with this name means the table exists.
        return hasRows(CalendarDbManager.getInstance(getApplicationContext()).getDatabase()
                .rawQuery("select name from sqlite_master where type='table' and name=?", new String[]{table}));
    }

    /**
     * Closes every cursor it is given, so the caller cannot use that cursor again. A null cursor
     * counts as empty.
     */
    private static boolean hasRows(Cursor cursor) {
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
