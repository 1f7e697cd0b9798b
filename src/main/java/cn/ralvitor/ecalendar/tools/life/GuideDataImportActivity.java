/*
 * Lets the user review and import a batch of preset calendar records taken from the static
 * picContent, which a caller must fill before this screen starts. loadData turns each preload
 * entry into a calendar bean and keeps a parallel isSelected array, with every entry checked at
 * first; tapping a row flips its flag and redraws the list. Pressing import inserts the checked
 * beans on a background thread. A main-thread handler shows a progress dialog before the inserts;
 * afterwards it marks the guide closed, posts a Selection2 event, refreshes, clears picContent and
 * finishes.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.model.Selection2;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.common.libs.LoadingProgressDialog;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.refactoring.bean.NoteTableDataBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataRecordBean;
import cn.ralvitor.ecalendar.refactoring.bean.data.MediaItem;
import cn.ralvitor.ecalendar.refactoring.gson.bean.RecordGuideNetBean;
import cn.weather.cool.R;


import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;

public class GuideDataImportActivity extends EFragmentActivity implements View.OnClickListener {
    private LinearLayout rootLayout;
    private final String noteType = "NOTE";
    private final String eventType = "EVENT";
    private final String alertType = "ALERT";
    private final String todoType = "TODO";
    /**
     * Selection flags indexed like dataBeans; both get one slot per preload entry, so an index is
     * valid in either.
     */
    private boolean[] isSelected;
    private ListView listView = null;
    private Button backBtn;
    private TextView submitTv;
    private ArrayList<EcalendarTableDataBean> dataBeans;
    private GuideDataAdapter adapter;
    /**
     * Stays -1 when the launching intent carries no guide_id extra; it is read only once the
     * import completes.
     */
    private int guideId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guidedataimport);
        try {
            guideId = getIntent().getIntExtra("guide_id", -1);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // findViews must run before loadData, because loadData ends in refreshList, which attaches
        // the adapter to listView.
        findViews();
        loadData();
        applyTheme(rootLayout);
    }

    private void findViews() {
        rootLayout = (LinearLayout) findViewById(R.id.root);
        listView = (ListView) findViewById(R.id.lv);
        backBtn = (Button) findViewById(R.id.button1);
        submitTv = (TextView) findViewById(R.id.tv_import);
        listView.setDivider(new ColorDrawable(0x1A000000));
        listView.setDividerHeight(1);
        listView.setVerticalScrollBarEnabled(false);
        listView.setCacheColorHint(0);
        listView.setFadingEdgeLength(0);
        listView.setSelector(R.color.trans);
        backBtn.setOnClickListener(this);
        submitTv.setOnClickListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position indexes isSelected directly. No listener is set on the row's check box,
                // so this tap handler is the only way a selection changes.
                isSelected[position] = !isSelected[position];
                refreshList();
            }
        });
    }

    private void loadData() {
        if (dataBeans == null)
            dataBeans = new ArrayList<EcalendarTableDataBean>();
        // Every entry starts selected, so an untouched list imports everything.
        isSelected = new boolean[picContent.preload_data.size()];
        for (int i = 0; i < isSelected.length; i++) {
            isSelected[i] = true;
        }
        for (RecordGuideNetBean.PreloadData bean : picContent.preload_data) {
            // Called with the same target on every pass, so the line type and subcategory come
            // from the guide as a whole rather than from the entry.
            int[] results = RecordGuideNetBean.confirmLineTypeAndSubcatid(picContent.target);
            int lineType = results[0];
            int subCatId = results[1];
            EcalendarTableDataBean ecalendarTableDataBean = EventReminderUtil.newBeanForType(lineType, subCatId);
            // Line type 8 is treated as a note: its title stays unset and the list shows its note
            // text instead. The block below casts it to NoteTableDataBean, which relies on
            // newBeanForType returning that subtype for 8.
            if (lineType != 8) {
                ecalendarTableDataBean.title = bean.title;
            }
            ecalendarTableDataBean.note = bean.content;
            // One catch covers all the parsing here, so a bad value stops the remaining
            // assignments but the bean is still added. For example, if cycle_type fails to parse,
            // then cycleWeek, sub_catid, isNormal, advance and both timestamps keep whatever
            // newBeanForType gave them.
            try {
                // start_time is read as epoch milliseconds and copied into both the s-prefixed and
                // n-prefixed date fields, so both sets hold the same moment.
                long startTime = Long.parseLong(bean.start_time);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(startTime);
                ecalendarTableDataBean.syear = calendar.get(Calendar.YEAR);
                // Calendar months count from 0, so a March date gives 2 and is stored as 3.
                ecalendarTableDataBean.smonth = calendar.get(Calendar.MONTH) + 1;
                ecalendarTableDataBean.sdate = calendar.get(Calendar.DATE);
                ecalendarTableDataBean.shour = calendar.get(Calendar.HOUR_OF_DAY);
                ecalendarTableDataBean.sminute = calendar.get(Calendar.MINUTE);
                ecalendarTableDataBean.nyear = calendar.get(Calendar.YEAR);
                ecalendarTableDataBean.nmonth = calendar.get(Calendar.MONTH) + 1;
                ecalendarTableDataBean.ndate = calendar.get(Calendar.DATE);
                ecalendarTableDataBean.nhour = calendar.get(Calendar.HOUR_OF_DAY);
                ecalendarTableDataBean.nminute = calendar.get(Calendar.MINUTE);

                //设置线类型
                ecalendarTableDataBean.lineType = lineType;
                //重复周期
                ecalendarTableDataBean.cycle = Integer.parseInt(bean.cycle_type);
                //重复规则
                ecalendarTableDataBean.cycleWeek = Integer.parseInt(bean.cycle_week);
                //活动的二级分类
                ecalendarTableDataBean.sub_catid = subCatId;
                // is_normal has its own catch with a default of 1, so an unparsable value here
                // does not skip the fields after it.
                int isNormal = 1;
                try {
                    isNormal = Integer.parseInt(bean.is_normal);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                ecalendarTableDataBean.isNormal = isNormal;
                //通知事件
                ecalendarTableDataBean.advance = Long.parseLong(bean.advance);
                //创建时间和更新时间
                ecalendarTableDataBean.time = System.currentTimeMillis();
                ecalendarTableDataBean.update_time = System.currentTimeMillis();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Note beans carry their picture and end date inside recordData, which is then
            // serialized into data. That serialization must come after the media and end date are
            // added, or they would be missing from the stored string.
            if (lineType == 8) {
                NoteTableDataBean noteDataBean = (NoteTableDataBean) ecalendarTableDataBean;
                if (noteDataBean.recordData == null) {
                    noteDataBean.recordData = new DataRecordBean();
                }
                if (noteDataBean.recordData.medias == null) {
                    noteDataBean.recordData.medias = new ArrayList<MediaItem>();
                }
                MediaItem mediaItem = new MediaItem();
                mediaItem.path = bean.pic_url;
                noteDataBean.recordData.medias.add(mediaItem);
                // An unparsable end_time leaves end_date as it was, and the record is still
                // serialized.
                try {
                    long endTimeLong = Long.parseLong(bean.end_time);
                    noteDataBean.recordData.end_date = endTimeLong;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                noteDataBean.data = noteDataBean.getRecordDataStr();
            }
            dataBeans.add(ecalendarTableDataBean);
        }
        refreshList();

    }

    @Override
    public boolean useGestureView() {
        return false;
    }

    // Creates the list adapter on first use, otherwise refreshes it.
    public void refreshList() {
        if (adapter == null) {
            adapter = new GuideDataAdapter();
            listView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    class GuideDataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataBeans.size();
        }

        public EcalendarTableDataBean getBean(int position) {
            return dataBeans.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getBean(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ItemHolder holder = null;
            if (convertView == null) {
                holder = new ItemHolder();
                convertView = View.inflate(GuideDataImportActivity.this, R.layout.item_guidedataimport, null);
                holder = new ItemHolder();
                holder.titleTextView = (TextView) convertView.findViewById(R.id.item_tv);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.item_tv_time);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_cb);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            EcalendarTableDataBean ecalendarTableDataBean = dataBeans.get(position);
            if (ecalendarTableDataBean.lineType == 8) {
                holder.titleTextView.setText(ecalendarTableDataBean.note);
            } else {
                holder.titleTextView.setText(ecalendarTableDataBean.title);
            }
            holder.timeTextView.setText(CommonUtils.formatDate(ecalendarTableDataBean.syear, ecalendarTableDataBean.smonth, ecalendarTableDataBean.sdate, ecalendarTableDataBean.isNormal)
                    + " " + CommonUtils.formatTime(ecalendarTableDataBean.shour, ecalendarTableDataBean.sminute));
            // Set on every bind, so recycled rows do not keep a previous row's checked state.
            holder.checkBox.setChecked(isSelected[position]);
            return convertView;
        }
    }


    public class ItemHolder {
        public TextView titleTextView = null;
        public TextView timeTextView = null;
        public CheckBox checkBox = null;
    }

    private LoadingProgressDialog progressDialog;

    @Override
    public void onClick(View v) {
        if (v == submitTv) {
            // Disabled before the thread starts, so a second tap cannot launch another import. It
            // is never re-enabled here, because a completed import finishes the screen.
            submitTv.setEnabled(false);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Messages 0 and 1 bracket the inserts. Only indexes whose flag is set are
                    // written, with one insertEvent call per bean.
                    handler.sendEmptyMessage(0);
                    CalendarDbManager dbManager = CalendarDbManager.getInstance(ApplicationManager.appContext);
                    for (int i = 0; i < dataBeans.size(); i++) {
                        if (isSelected[i]) {
                            dbManager.insertEvent(dataBeans.get(i));
                        }
                    }
                    handler.sendEmptyMessage(1);
                }
            }).start();
        } else if (v == backBtn) {
            finish();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages run there.
     * That lets them touch the dialog and views, which the worker thread must not do.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Once the screen is closing, late messages are dropped instead of showing or
            // cancelling the dialog.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    progressDialog = new LoadingProgressDialog(GuideDataImportActivity.this);
                    progressDialog.setTipText(getString(R.string.import_dataing));
                    progressDialog.show();
                    break;
                case 1:
                    // Message 1 is sent only after message 0 from the same thread, so the dialog
                    // created in case 0 already exists here.
                    progressDialog.cancel();
                    CommonUtils.showToast(ApplicationManager.appContext, getString(R.string.import_systemfestival_success));
                    // Stores the guide id as the closed life-guide card, then notifies EventBus
                    // subscribers with a Selection2 carrying the same id.
                    CalendarPreferences.getInstance(ApplicationManager.appContext).setLifeGuideCardCloseId(guideId);
                    EventBus.getDefault().post(new Selection2(guideId));
                    RefreshManager.getInstance(getApplicationContext()).refreshAll();
                    // Clearing the static content drops the reference to the guide data, so a
                    // later launch must set picContent again before onCreate runs.
                    picContent = null;
                    finish();
                    break;

            }
        }
    };

    /**
     * Filled by whoever starts this activity. loadData reads it during onCreate, and the import
     * handler clears it.
     */
    public static RecordGuideNetBean.PicContent picContent;
}
