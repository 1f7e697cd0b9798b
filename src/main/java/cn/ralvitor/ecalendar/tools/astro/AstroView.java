/*
 * Shows the horoscope for one constellation and one period (today, tomorrow, week, month, year),
 * plus a row of tool ads. switchPeriod picks the date and period name and calls loadAstroData. Its
 * worker thread reads the per-period cache row, refetches through AstroFetcher when the row is
 * stale, and posts the bean to the handler. The handler renders the bean with showAstro and
 * showAdItems on the UI thread. The static ad list is loaded by the first AstroView built and
 * again only after release() resets dataLoaded. Constellation changes arrive as ItemState events
 * and reload the current period; the constructor registers with EventBus and release()
 * unregisters.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.bean.AdDex24ListBean;
import cn.ralvitor.ecalendar.bean.AstroBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.ScreenShot;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.model.ItemState;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.ralvitor.ecalendar.weather.AstroFetcher;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;


import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AstroView implements View.OnClickListener {
    /**
     * Static, so it is shared by every instance. A worker thread fills a new list and swaps it in
     * whole, so a list once read here never changes.
     */
    private static volatile List<AstroAdItem> adItems = new ArrayList<AstroAdItem>();
    private static boolean dataLoaded = false;// 保证广告数据只加载一次
    private Activity activity;
    private int month;
    private int day;
    private Dialog loadingDialog;
    private View blankView;
    private ScrollListener scrollListener;
    private ShareDialog shareDialog;

    /**
     * share() and the website click read the bean last accepted from a load.
     */
    private AstroBean astroBean = new AstroBean(false);
    private String todayDate = "";
    private String tomorrowDate = "";
    private String periodName = "";
    /**
     * Dates are compared as these strings, so a cached bean only counts as current when its date
     * string matches exactly.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Index into both constellationNames and constellationKeys. It comes from the saved setting,
     * else from the month and day through initDate, and later from ItemState events.
     */
    private int constellationIndex = -1;
    private String[] constellationNames;
    private String[] constellationKeys;
    private View rootView;
    private LayoutInflater inflater;
    private CalendarSettings settings;
    private PeacockManager peacockManager;

    private final String logTag = "AstroView";

    private LinearLayout dataLayout;
    private LinearLayout monthDataLayout;
    private LinearLayout yearDataLayout;
    private TextView luckyOrientation;
    private TextView monthAdvice;
    private TextView monthDislike;
    private TextView luckyMonth;
    private TextView yearLuckyColor;

    private LinearLayout fortuneLayout;
    private LinearLayout loveLayout;
    private LinearLayout careerLayout;
    private LinearLayout wealthLayout;
    private LinearLayout websiteLayout;
    private LinearLayout toolsLayout;

    private RatingBar overallBar;
    private RatingBar loveBar;
    private RatingBar workBar;
    private RatingBar wealthBar;

    private TextView healthText;
    private TextView luckyColorText;
    private TextView luckyNumberText;
    private TextView compatibleText;

    private TextView fortuneText;
    private TextView loveText;
    private TextView careerText;
    private TextView wealthText;
    private TextView websiteText;
    private ObservableScrollView scrollView;// 自定义ScrollView

    /**
     * Stays -1 until the first switchPeriod call, and switchPeriod returns on -1, so an ItemState
     * event before that loads nothing.
     */
    private int periodType = -1;
    private boolean isProUser = false;
    /**
     * Counts loadAstroData() calls; message 4 carries its load's number, so a load that a newer one
     * overtook does not replace astroBean.
     */
    private int loadCount = 0;

    /**
     * Order matters: initViews() sets peacockManager and inflater, and loadAdData's thread uses
     * peacockManager. The saved index is used when it parses as an integer; an empty or
     * non-numeric setting falls back to initDate.
     */
    public AstroView(Activity activity){
        this.activity = activity;
        rootView = LayoutInflater.from(this.activity).inflate(R.layout.astro_view,null);
        Calendar c = Calendar.getInstance();
        isProUser = ApplicationManager.getInstance().isActive();
        todayDate = dateFormat.format(c.getTime());
        c.add(Calendar.DAY_OF_MONTH, 1);
        tomorrowDate = dateFormat.format(c.getTime());
        constellationNames = this.activity.getResources().getStringArray(R.array.astro_name);
        constellationKeys = this.activity.getResources().getStringArray(R.array.astro_key);
        settings = CalendarSettings.getInstance(this.activity);
        String token = settings.getAstroIndex();
        if (!TextUtils.isEmpty(token)) {
            try {
                constellationIndex = Integer.parseInt(token);
            } catch (Exception ignore) {
                initDate(c);
            }
        } else {
            initDate(c);
        }
        initViews();
        if (!dataLoaded) {
            dataLoaded = true;
            loadAdData();
        }
        EventBus.getDefault().register(this);
    }

    /**
     * Calendar months are 0-based, hence the +1 before CommonUtils.getAstroIndex turns month and
     * day into a constellation index.
     */
    private void initDate(Calendar now) {
        month = now.get(Calendar.MONTH) + 1;
        day = now.get(Calendar.DAY_OF_MONTH);
        constellationIndex = CommonUtils.getAstroIndex(month, day);
    }

    private String getShareUrl(AstroBean bean) {
        return "http://astro.example/xingzuo/" + bean.type + ".html";
    }

    /**
     * Produces "name:fortune text" for the selected constellation; constellationIndex must lie
     * within the names array.
     */
    private String getShareText(AstroBean bean) {
        return constellationNames[constellationIndex] + ":" + bean.yunshi;
    }

    /**
     * Runs off the UI thread. A null parse result keeps the previous items; otherwise a new list
     * in the order received replaces them.
     */
    private void loadAdData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdDex24ListBean toolsAdBean = AdDex24ListBean.parseData(peacockManager.getCommonADJSONData(activity, 26, ""), CalendarPreferences.getInstance(activity));
                if (toolsAdBean != null) {
                    List<AstroAdItem> items = new ArrayList<AstroAdItem>();
                    for (int i = 0; i < toolsAdBean.adDex24Beans.size();i++) {
                        AdDex24Bean bean = toolsAdBean.adDex24Beans.get(i);
                        items.add(new AstroAdItem(bean.title, bean.iconUrl, bean));
                    }
                    adItems = items;
                }
            }
        }).start();
    }

    /**
     * The static list is read once into a local, so a swap by loadAdData during the loop cannot
     * mix two lists. Each item gets a zero-width slot with weight 1, so n items share the row
     * width equally; with three items each takes a third. The tag carries the item for onClick.
     */
    private void showAdItems() {
        List<AstroAdItem> items = adItems;
        if (items != null) {
            toolsLayout.setVisibility(View.VISIBLE);
            toolsLayout.removeAllViews();
            for (int i = 0; i < items.size();i++){
                View itemView = inflater.inflate(R.layout.view_astro_item_ad,null);
                ETNetworkImageView adIconView = itemView.findViewById(R.id.etiv_ad_ic);
                TextView adTitleView = itemView.findViewById(R.id.tv_ad_title);
                AstroAdItem item = items.get(i);
                adIconView.setImageUrl(item.iconUrl, -1);
                adTitleView.setText(item.title);
                itemView.setTag(item);
                itemView.setOnClickListener(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
                toolsLayout.addView(itemView, params);
            }
        } else {
            toolsLayout.setVisibility(View.GONE);
        }
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Codes 0 and 1 are both "day" but use today's and tomorrow's date; codes 2–4 use today's
     * date. periodName goes into the field because showAstro reads it to choose which data block
     * to show.
     */
    public void switchPeriod(int period){
        if (period == -1) {
            return;
        } else {
            periodType = period;
        }
        String date = "";
        if (period == 0) {
            date = todayDate;
            periodName = "day";
        } else if (period == 1) {
            date = tomorrowDate;
            periodName = "day";
        } else if (period == 2) {
            date = todayDate;
            periodName = "week";
        } else if (period == 3) {
            date = todayDate;
            periodName = "month";
        } else if (period == 4) {
            date = todayDate;
            periodName = "year";
        }

        // constellationKeys[constellationIndex] is the type string the cache and fetcher match
        // against.
        loadAstroData(activity.getApplicationContext(), date, constellationKeys[constellationIndex], period, periodName);
    }

    /**
     * Message 1 shows the loading dialog. Message 4 closes it, takes its bean as astroBean when it
     * comes from the latest load, and renders astroBean and the ads.
     * Handler() binds to the looper of the thread that creates this view.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Loads can overlap; the dialog an earlier load showed is closed before its
                    // reference is replaced.
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }
                    loadingDialog = CommonUtils.createLoadingDialog(activity, activity.getResources().getString(R.string.loading), false);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.show();
                    break;
                case 4:
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }
                    if (msg.arg1 == loadCount) {
                        astroBean = (AstroBean) msg.obj;
                    }
                    showAstro(astroBean);
                    showAdItems();
                    break;
            }
        }
    };

    // 读取缓存数据，并更新UI
    // period 0今天、1明天、2本周、3本月、4本年
    public void loadAstroData(final Context ctx, final String date, final String type, final int period, final String periodName) {
        // Taking the number here, before the worker starts, fixes this load's place in the order
        // the handler checks.
        final int load = ++loadCount;
        new Thread() {
            public void run() {
                // Only period 0 shows the loading dialog, but message 4 cancels whatever dialog is
                // showing for every period.
                if (period == 0) {
                    handler.sendEmptyMessage(1);
                }
                AstroFetcher fetcher = new AstroFetcher();
                // Each load fills its own bean; only the handler sets astroBean.
                AstroBean bean = astroBean;
                try {
                    CacheDatabase db = CacheDatabase.getInstance(ctx);
                    // Each period has its own cache row; for example, period 3 reads and writes
                    // "AstroView_3". Column 2 holds the serialized bean.
                    Cursor cursor = db.queryHistory("AstroView_" + period);

                    if (cursor != null && cursor.moveToFirst()) {
                        bean = new AstroBean(false).stringToBean(cursor.getString(2));
                    } else {
                        // No row for this period: the bean may still hold another period's data.
                        bean = new AstroBean(false);
                    }

                    if (cursor != null) {
                        cursor.close();
                    }

                    // 时间、类型若有变更，则重新获数据
                    if (bean.statue != 1 || !bean.date.equals(date) || !bean.type.toLowerCase().equals(type.toLowerCase())) {
                        bean = fetcher.getAstro(ctx, date, type, periodName, false);

                        // 读取数据完成，保存到缓存数据表
                        db.saveHistory("AstroView_" + period, bean.beanToString(), new Date().getTime());
                    }
                } catch (Exception e) {
                    // Errors are only logged. Message 4 is still sent, so the dialog closes and
                    // the bean as far as it was filled is shown.
                    e.printStackTrace();
                }

                // arg1 carries this load's number for the handler's loadCount check, and obj
                // carries this load's bean.
                handler.obtainMessage(4, load, 0, bean).sendToTarget();
            }
        }.start();
    }

    /**
     * Ratings are doubled before being set as progress, so a score of 3 becomes progress 6. Every
     * text field of the bean must be non-null, since each is trimmed or compared. Each text
     * section and the source link hide when their string is empty. periodName picks one data
     * block: day and week share the daily block, while month and year each have their own. The
     * texts of all blocks are filled either way.
     */
    public void showAstro(AstroBean bean){
        overallBar.setProgress(bean.zonghe * 2);
        loveBar.setProgress(bean.aiqing * 2);
        workBar.setProgress(bean.gongzuo * 2);
        wealthBar.setProgress(bean.licai * 2);

        healthText.setText(bean.jiangkang.trim());
        compatibleText.setText(bean.supei.trim());
        luckyColorText.setText(bean.xinyunyanse.trim());
        luckyNumberText.setText(bean.xingyunshuzi.trim());

        fortuneText.setText(bean.yunshi.trim());
        loveText.setText(bean.aiqingyun.trim());
        careerText.setText(bean.shiyeyun.trim());
        wealthText.setText(bean.caiyun.trim());

        websiteText.setText(activity.getString(R.string.come_from) + bean.websiteTitle.trim());

        if (bean.yunshi.equals(""))
            fortuneLayout.setVisibility(View.GONE);
        else
            fortuneLayout.setVisibility(View.VISIBLE);

        if (bean.aiqingyun.equals(""))
            loveLayout.setVisibility(View.GONE);
        else
            loveLayout.setVisibility(View.VISIBLE);

        if (bean.shiyeyun.equals(""))
            careerLayout.setVisibility(View.GONE);
        else
            careerLayout.setVisibility(View.VISIBLE);

        if (bean.caiyun.equals(""))
            wealthLayout.setVisibility(View.GONE);
        else
            wealthLayout.setVisibility(View.VISIBLE);

        if (bean.websiteUrl.equals(""))
            websiteLayout.setVisibility(View.GONE);
        else
            websiteLayout.setVisibility(View.VISIBLE);

        if (TextUtils.equals(this.periodName, "day") || TextUtils.equals(this.periodName, "week")) {
            dataLayout.setVisibility(View.VISIBLE);
            monthDataLayout.setVisibility(View.GONE);
            yearDataLayout.setVisibility(View.GONE);
        } else if (TextUtils.equals(this.periodName, "month")) {
            dataLayout.setVisibility(View.GONE);
            monthDataLayout.setVisibility(View.VISIBLE);
            yearDataLayout.setVisibility(View.GONE);
        } else if (TextUtils.equals(this.periodName, "year")) {
            dataLayout.setVisibility(View.GONE);
            monthDataLayout.setVisibility(View.GONE);
            yearDataLayout.setVisibility(View.VISIBLE);
        }

        luckyOrientation.setText(bean.kaiyunfangwei.trim());
        monthAdvice.setText(bean.benyueyoushi.trim());
        monthDislike.setText(bean.benyuelieshi.trim());
        luckyMonth.setText(bean.xingyunyuefen.trim());
        yearLuckyColor.setText(bean.xinyunyanse.trim());
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    // 初始化View
    public void initViews() {
        inflater = LayoutInflater.from(activity);
        peacockManager = PeacockManager.getInstance(activity, AppConstants.exitPageDir);
        overallBar = (RatingBar) rootView.findViewById(R.id.RatingBar_astro_zongheyunshi);
        loveBar = (RatingBar) rootView.findViewById(R.id.RatingBar_astro_aiqingyunshi);
        workBar = (RatingBar) rootView.findViewById(R.id.RatingBar_astro_gongzuozhuangkuang);
        wealthBar = (RatingBar) rootView.findViewById(R.id.RatingBar_astro_licaitouzi);

        blankView = rootView.findViewById(R.id.view_kongbai);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dipToPx(activity, 164.0F) + 1);
        blankView.setLayoutParams(params);

        scrollView = (ObservableScrollView) rootView.findViewById(R.id.scrollView1);

        healthText = (TextView) rootView.findViewById(R.id.textView_astro_jiankangzhishu);
        luckyColorText = (TextView) rootView.findViewById(R.id.TextView_astro_xinyunyanse);
        luckyNumberText = (TextView) rootView.findViewById(R.id.TextView_astro_xingyunshuzi);
        compatibleText = (TextView) rootView.findViewById(R.id.TextView_astro_supeixingzuo);

        fortuneText = (TextView) rootView.findViewById(R.id.textView_astro_yunshijiedu);
        loveText = (TextView) rootView.findViewById(R.id.TextView_astro_aiqingyun);
        careerText = (TextView) rootView.findViewById(R.id.TextView_astro_shiyeyun);
        wealthText = (TextView) rootView.findViewById(R.id.TextView_astro_caiyun);
        websiteText = (TextView) rootView.findViewById(R.id.TextView_astro_website);

        fortuneLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_astro_yunshijiedu);
        loveLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_astro_aiqingyun);
        careerLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_astro_shiyeyun);
        wealthLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_astro_caiyun);
        websiteLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_astro_website);
        toolsLayout = (LinearLayout) rootView.findViewById(R.id.LinearLayout_astro_tools);

        fortuneLayout.setVisibility(View.GONE);
        loveLayout.setVisibility(View.GONE);
        careerLayout.setVisibility(View.GONE);
        wealthLayout.setVisibility(View.GONE);
        websiteLayout.setVisibility(View.GONE);
        toolsLayout.setVisibility(View.GONE);

        websiteLayout.setOnClickListener(this);
        scrollView.setScrollViewListener(new ObservableScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {
                // Forwards straight to scrollListener, which setScrollListener must have set
                // before the first scroll.
                scrollListener.onScrollChanged(scrollView, x, y, oldx, oldy);
            }

            @Override
            public void onScrollStopped(boolean lastScrollUp, int y) {
                // Snaps a scroll that stops within the first 128 dp. With lastScrollUp true, it
                // opens to 128 dp only past 118 dp; otherwise past 10 dp; anything less returns to
                // 0. Example: stopping at 50 dp goes to 128 dp when lastScrollUp is false but to 0
                // when it is true. A stop beyond 128 dp is left alone.
                if (y < 0 || y > CommonUtils.dipToPx(activity, 128.0F)) return;
                if (lastScrollUp ? y > CommonUtils.dipToPx(activity, 118.0F) : y > CommonUtils.dipToPx(activity, 10.0F)) {
                    scrollView.smoothScrollTo(0, CommonUtils.dipToPx(activity, 128.0F));
                } else {
                    scrollView.smoothScrollTo(0, 0);
                }
            }
        });

        dataLayout = (LinearLayout) rootView.findViewById(R.id.ll_data);
        monthDataLayout = (LinearLayout) rootView.findViewById(R.id.ll_4month_data);
        yearDataLayout = (LinearLayout) rootView.findViewById(R.id.ll_4year_data);

        luckyOrientation = (TextView) rootView.findViewById(R.id.tv_lucky_oritation);
        monthAdvice = (TextView) rootView.findViewById(R.id.tv_month_adv);
        monthDislike = (TextView) rootView.findViewById(R.id.tv_month_dis);
        luckyMonth = (TextView) rootView.findViewById(R.id.tv_lucky_month);
        yearLuckyColor = (TextView) rootView.findViewById(R.id.tv_year_luckycolor);
    }

    public void scrollToY(int y) {
        scrollView.scrollTo(0, y);
    }

    public void release() {
        EventBus.getDefault().unregister(this);
        // dataLoaded is static, so clearing it lets the next AstroView constructed fetch the ad
        // list again.
        dataLoaded = false;// 可重新加载数据
    }

    /**
     * Sharing needs a bean with a type and fortune text. The screenshot runnable is posted 100 ms
     * ahead on the handler, so it runs after this method has already set the share info and shown
     * the dialog.
     */
    public void share() {
        if (astroBean == null || TextUtils.isEmpty(astroBean.type) || TextUtils.isEmpty(astroBean.yunshi)) {
            CommonUtils.showToast(activity, R.string.getDataFailed2);
        } else {
            if (shareDialog == null) {
                shareDialog = new ShareDialog(activity);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ScreenShot.saveScreenshot(activity);
                }
            }, 100);
            shareDialog.setShareInfo(activity.getString(R.string.xingzuo_by_zhwnl), getShareText(astroBean), AppConstants.tempDir + "shot.jpg", getShareUrl(astroBean));
            shareDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        // Only ad item views from showAdItems carry a tag, so any tagged view is treated as an
        // AstroAdItem.
        if (v.getTag() != null) {
            AstroAdItem adItem = (AstroAdItem) v.getTag();
            adItem.open(activity);
        } else {
            switch (v.getId()) {
                case R.id.LinearLayout_astro_website:// 第三方来源
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("webTitle", astroBean.websiteTitle);
                    intent.putExtra("webUrl", astroBean.websiteUrl);
                    activity.startActivity(intent);
                    break;
                case R.id.button1:
                    // Non-pro users are sent to the ECalendar screen before this activity
                    // finishes; pro users only finish.
                    if (!isProUser) {
                        intent = new Intent(activity, ECalendar.class);
                        activity.startActivity(intent);
                    }
                    activity.finish();
                    break;
            }
        }
    }

    /**
     * EventBus delivers ItemState posts here. The item's position becomes the constellation index,
     * and the current period reloads with it.
     */
    public void onEvent(ItemState item) {
        constellationIndex = item.position;
        switchPeriod(periodType);
    }
}
