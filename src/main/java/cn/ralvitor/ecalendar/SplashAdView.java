/*
 * Runs the launch splash screen. The constructor inflates the layout and fills the content
 * container with either a full-screen ad view from the peacock manager or a default image. start()
 * shows a privacy dialog or goes straight to the permission request, and either path ends in
 * initAppData. That method does version bookkeeping and then starts background loading: choosing a
 * splash ad entry by rotation and frequency limits, then loading it through an SDK loader. All
 * exits meet in jumpToTarget, reached through handler message 3 (timeout) or the ad callbacks, and
 * the jumped flag makes it run at most once.
 */
package cn.ralvitor.ecalendar;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.ralvitor.logger.Logger;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.bean.AdDex24ListBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.CityLocator;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.FestivalLoader;
import cn.ralvitor.ecalendar.common.PrivacyDialog;
import cn.ralvitor.ecalendar.common.WeatherLoader;
import cn.ralvitor.ecalendar.common.advert.loader.GdtSplashAd;
import cn.ralvitor.ecalendar.common.advert.loader.SplashAdBase;
import cn.ralvitor.ecalendar.common.advert.loader.SplashAdListener;
import cn.ralvitor.ecalendar.common.advert.loader.TtSplashAd;
import cn.ralvitor.ecalendar.common.permission.PermissionHelper;
import cn.ralvitor.ecalendar.common.permission.PermissionInfo;
import cn.ralvitor.ecalendar.common.permission.PermissionListener;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.manager.CacheDatabase;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.manager.SingletonFlags;
import cn.ralvitor.ecalendar.settings.WeatherNotificationSettingActivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.weather.AddCityActivity;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import org.json.JSONObject;

public class SplashAdView extends RelativeLayout implements SplashAdListener {
    /**
     * Intent extra key whose int value initAdView copies into launchTarget.
     */
    public static String EXTRA_START_ACTIVITY_WHEN_FINISH = "startActivityWhenFinish";
    private EFragmentActivity activity;
    private ApplicationManager appManager;
    private CalendarSettings appSettings;
    private NativeAdContainer contentLayout;
    private Handler messageHandler;
    private boolean adShown;
    private PeacockManager peacock;
    /**
     * Chooses the destination in jumpToTarget: -1 opens nothing, 1 to 5 open fixed screens, and 0
     * or any other value opens MainActivity at defaultTabPosition.
     */
    public int launchTarget = 0;
    /**
     * Set from the "currentTabPosition" extra in initAdView, where a missing extra gives 1, so the
     * 0 here does not survive construction.
     */
    private int defaultTabPosition = 0;
    /**
     * Version code stored by the previous launch; 0 means none was stored, which initAppData
     * treats as a first install.
     */
    private int savedVersionCode = 0;
    private CalendarPreferences prefs;
    private boolean adLoadStarted = false;
    /**
     * Start of splash loading; onSplashError measures its 800 ms minimum display from here.
     */
    private long loadStartTime = 0L;
    /**
     * Delay before message 3 forces the jump; stays at 850 ms unless loadAd raises it to 3000 ms
     * for a non-blocked ad.
     */
    private long splashTimeoutMs = 850L;
    /**
     * Makes start() do its work only on the first call.
     */
    private boolean permissionRequested;
    /**
     * Message code that records a shown ad; sent by onSplashShown.
     */
    private final int adViewMessageWhat = 6;
    private AdDex24Bean currentAd;
    /**
     * Position of the chosen entry in the list sorted by order; written to prefs once the ad is
     * shown so the next launch continues after it.
     */
    private int adRotationIndex;
    /**
     * Loader for the current SDK ad; jumpToTarget sets its finished flag so the loader can tell
     * the splash is over.
     */
    private SplashAdBase adSdkLoader;
    /**
     * True while getSplashAD waits on the network fetch, whose own 1500 ms jump is already queued;
     * loadAd then queues no second timeout.
     */
    private boolean waitingForNetAd = false;
    /**
     * Guards jumpToTarget so the timeout, the error path and the finish callback cannot start the
     * destination twice.
     */
    private boolean jumped = false;
    /**
     * While true, onSplashFinished only sets pendingJump instead of jumping.
     */
    boolean windowFocusHandled = false;
    /**
     * Set when the ad finishes while the window has no focus, so that the next onSplashFinished
     * call jumps even without focus.
     */
    boolean pendingJump = false;
    private boolean permissionGranted = false;

    /**
     * Bound to the looper of the thread that builds the view, so background tasks can post to it.
     * Code 4 starts a weather load, 3 jumps, and 6 records a shown ad.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 4:
                    new WeatherLoader(activity, appManager, null, 1, true);
                    break;
                case 3:
                    jumpToTarget();
                    break;
                case adViewMessageWhat:
                    // Reads currentAd, which is set in loadAd before any SDK callback can send
                    // this message.
                    ADEventBean bean = new ADEventBean("view", System.currentTimeMillis(), currentAd.id, 3, currentAd.is_anchor);
                    bean.tongji_type = 1;
                    bean.tongji_url = currentAd.viewOther;
                    peacock.addAdEventUGC(ApplicationManager.appContext, bean);

                    MobclickAgent.onEvent(activity.getApplicationContext(), "ad", "loading_success");

                    // The id and index saved here are what pickAd reads on the next launch to move
                    // to the following entry; the stored view time feeds isAdAvailable's frequency
                    // limit.
                    prefs.setLastShowSplashSuccessId(currentAd.id);
                    prefs.setSplashLastIndex(adRotationIndex);
                    CalendarDbManager.getInstance(activity).insertSplashTime(currentAd.id, System.currentTimeMillis());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the view on the activity, not on the context argument; only the layout and
     * placeholder appear here, and data loading waits for start().
     */
    public SplashAdView(Context context, EFragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.activity = fragmentActivity;
        initView();
    }

    /**
     * Sorts the entries by order, highest first, in place, then picks the rotation start. It
     * starts at 0 when nothing is stored, no view time is stored, or the last view was on an
     * earlier day. Otherwise it starts one past the last shown entry, wrapping to 0. pickAdByTurn
     * then scans from that start for an entry that passes the limits.
     */
    private AdDex24Bean pickAd(ArrayList<AdDex24Bean> adDex24Beans, boolean isTriggerNet) {
        if (adDex24Beans == null || adDex24Beans.size() == 0)
            return null;

        if (adDex24Beans.size() > 1) {
            Collections.sort(adDex24Beans, new Comparator<AdDex24Bean>() {
                public int compare(AdDex24Bean o1, AdDex24Bean o2) {
                    return (o2.order - o1.order);
                }
            });
        }

        long lastSplashId = prefs.getLastShowSplashSuccessId();
        int lastIndex = prefs.getSplashLastIndex();
        // -1 is the stored marker for "no ad shown yet".
        if (lastSplashId == -1 || lastIndex == -1) {
            adRotationIndex = 0;
            return pickAdByTurn(adDex24Beans, isTriggerNet);
        }

        CalendarDbManager dbManager = CalendarDbManager.getInstance(activity);
        // 0 means no view time is stored, which falls through to index 0 below.
        long lastTime = dbManager.getLatestSplashTime();
        if (lastTime != 0) {
            // If the last record is from an earlier day, the stored view times are cleared and
            // rotation restarts at index 0 (the fall-through below).
            if (!CommonUtils.isSameDay(lastTime)) {
                dbManager.clearSplashTimes();
            } else {
                // Example with 4 entries: if the last shown id sits at position 1, rotation starts
                // at 2; if it sits at position 3, it wraps to 0.
                for (int i = 0; i < adDex24Beans.size(); i++) {
                    if (adDex24Beans.get(i).id == lastSplashId) {
                        //查询是不是上次跳转的最后一个，如果是，从第0个开始展示，否则展示后一个
                        if (i == (adDex24Beans.size() - 1)) {
                            adRotationIndex = 0;
                        } else {
                            adRotationIndex = i + 1;
                        }
                        return pickAdByTurn(adDex24Beans, isTriggerNet);
                    }
                }

                //查询是不是上次跳转的最后一个，如果是，从第0个开始展示，否则展示后一个
                if (lastIndex >= (adDex24Beans.size() - 1)) {
                    adRotationIndex = 0;
                } else {
                    adRotationIndex = lastIndex + 1;
                }
                return pickAdByTurn(adDex24Beans, isTriggerNet);
            }
        }

        adRotationIndex = 0;
        return pickAdByTurn(adDex24Beans, isTriggerNet);
    }

    /**
     * Frequency cap. An entry is available unless it has already been shown limitView times and
     * the oldest of those last limitView views is no more than limitHour ms ago. A limitHour of 0
     * or a limitView of 0 means no limit.
     */
    private boolean isAdAvailable(AdDex24Bean dexAd) {
        //对gdt和toutiao广告“不限制”处理
        if (TextUtils.equals(dexAd.key, "dsp") && dexAd.limitHour == 0 && dexAd.limitView == 0) {
            // For "dsp" entries with no limits set, this gives 6 * 3600 * 1000 = 21,600,000 ms and
            // 1 view: at most one showing per six hours. It writes into the bean, so the values
            // persist for this entry object.
            dexAd.limitHour = 6 * 60 * 60 * 1000;
            dexAd.limitView = 1;
        }

        if (dexAd.limitHour != 0) {
            if (dexAd.limitView == 0)
                return true;

            CalendarDbManager dbManager = CalendarDbManager.getInstance(activity);
            ArrayList<Long> viewTimes = dbManager.getSplashTimes(dexAd.id);
            // A null list skips the checks and returns true at the end.
            if (viewTimes != null) {
                if (viewTimes.size() == 0)
                    return true;

                // The last element is treated as the most recent view. If that view was before
                // today, the ad's records are deleted and it counts as available.
                if (!CommonUtils.isSameDay(viewTimes.get(viewTimes.size() - 1))) {
                    dbManager.deleteSplashTime(dexAd.id);
                    return true;
                }

                // Fewer recorded views than the limit allows still leaves room: limitView 3 with 2
                // views today returns true.
                if (dexAd.limitView > viewTimes.size()) {
                    return true;
                }

                // With limitView 2 and views t1 < t2 < t3, this reads t2 (index 3 - 2 = 1), and
                // the entry is available only once more than limitHour ms have passed since t2.
                long theTime = viewTimes.get(viewTimes.size() - dexAd.limitView);
                long intervalTime = System.currentTimeMillis() - theTime;

                return intervalTime > dexAd.limitHour;
            }
        }

        return true;
    }

    /**
     * Scans all entries circularly from adRotationIndex and returns the first one isAdAvailable
     * accepts. With 3 entries and a start of 2, the order is 2, 0, 1. When isTriggerNet is true,
     * the entry must also be inside its startTime..stopTime window. On success adRotationIndex
     * becomes the chosen position. Null means nothing qualified, and the index is left at the
     * start value.
     */
    private AdDex24Bean pickAdByTurn(ArrayList<AdDex24Bean> adDex24Beans, boolean isTriggerNet) {
        //这一步优先展示第adRotationIndex个广告
        for (int i = 0; i < adDex24Beans.size(); i++) {
            int target = adRotationIndex + i;
            if (target >= adDex24Beans.size()) {
                target -= adDex24Beans.size();
            }

            if (isAdAvailable(adDex24Beans.get(target))) {
                if (isTriggerNet) {
                    if (adDex24Beans.get(target).startTime <= System.currentTimeMillis() && System.currentTimeMillis() <= adDex24Beans.get(target).stopTime) {
                        adRotationIndex = target;
                        return adDex24Beans.get(target);
                    }
                } else {
                    adRotationIndex = target;
                    return adDex24Beans.get(target);
                }
            }
        }

        return null;
    }

    /**
     * Makes the entry current and, for a "dsp" entry when ads are not blocked, creates the SDK
     * loader. The loader gets this view as listener, so its outcome returns through the onSplash
     * callbacks. Finally it queues the timeout jump, using splashTimeoutMs as set here.
     */
    private void loadAd(AdDex24Bean adDex24Bean) {
        currentAd = adDex24Bean;

        if (!CommonUtils.isAdBlocked()) {
            if (TextUtils.equals(currentAd.key, "dsp")) {
                boolean isSdkLoad = false;
                if (!TextUtils.isEmpty(currentAd.sdk_type)) {
                    // A comma list such as "x,toutiao" uses its first "gdt" or "toutiao" item; a
                    // list with neither falls to the default below.
                    if (currentAd.sdk_type.contains(",")) {
                        try {
                            String[] splitResult = TextUtils.split(currentAd.sdk_type, ",");
                            // the first supported SDK in the list is used
                            for (int i = 0; i < splitResult.length; i++) {
                                if (TextUtils.equals(splitResult[i], "gdt")) {
                                    splashTimeoutMs = 3000;
                                    isSdkLoad = true;
                                    adSdkLoader = new GdtSplashAd(activity, contentLayout, currentAd.delayTime, currentAd, peacock, this);
                                    break;
                                } else if (TextUtils.equals(splitResult[i], "toutiao")) {
                                    splashTimeoutMs = 3000;
                                    isSdkLoad = true;
                                    adSdkLoader = new TtSplashAd(activity, contentLayout, currentAd.delayTime, currentAd, peacock, this);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (TextUtils.equals(currentAd.sdk_type, "gdt")) {
                        splashTimeoutMs = 3000;
                        adSdkLoader = new GdtSplashAd(activity, contentLayout, currentAd.delayTime, currentAd, peacock, this);
                        isSdkLoad = true;
                    } else if (TextUtils.equals(currentAd.sdk_type, "toutiao")) {
                        splashTimeoutMs = 3000;
                        adSdkLoader = new TtSplashAd(activity, contentLayout, currentAd.delayTime, currentAd, peacock, this);
                        isSdkLoad = true;
                    }
                }
                // An empty, unmatched or unparsable sdk_type falls back to GdtSplashAd.
                if (!isSdkLoad) {
                    splashTimeoutMs = 3000;
                    adSdkLoader = new GdtSplashAd(activity, contentLayout, currentAd.delayTime, currentAd, peacock, this);
                }
            } else {
                // Non-"dsp" entries get no loader here but still get the longer 3000 ms wait.
                splashTimeoutMs = 3000;
            }
        }

        // While a network fetch is pending, the 1500 ms jump queued in getSplashAD stays the only
        // timeout.
        if (!waitingForNetAd) {
            handler.sendEmptyMessageDelayed(3, splashTimeoutMs);
        }
    }

    private void initView() {
        activity.getLayoutInflater().inflate(R.layout.loading_activity, this, true);
        initAdView();
    }

    /**
     * Above API 16 it asks for storage, location and phone-state permissions. Either branch then
     * calls initAppData exactly once, whatever the result, so the splash continues even if all are
     * denied.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            String[] permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE
            };
            PermissionHelper.requestReadCalendar(activity, new PermissionListener() {
                @Override
                public void onResults(PermissionInfo... result) {
                    super.onResults(result);
                    permissionGranted = false;
                    initAppData();
                }
            }, permissions);
        } else {
            permissionGranted = false;
            initAppData();
        }
    }

    /**
     * Registers this view's handler with the application manager, cleared again in
     * onDetachedFromWindow, and reads the launch extras. It then shows the peacock full-screen
     * view if one is visible, else a centered default image. adShown records which case happened;
     * later code uses it to decide whether to queue fallback timeouts.
     */
    private void initAdView() {
        appSettings = CalendarSettings.getInstance(activity);
        appManager = ApplicationManager.getInstance();
        messageHandler = appManager.getMessageHandler();
        appManager.setCallbackHandler(handler);

        Intent intent = activity.getIntent();
        launchTarget = intent.getIntExtra(EXTRA_START_ACTIVITY_WHEN_FINISH, 0);
        defaultTabPosition = intent.getIntExtra("currentTabPosition", 1);
        peacock = PeacockManager.getInstance(activity.getApplicationContext(), AppConstants.exitPageDir);
        contentLayout = (NativeAdContainer) findViewById(R.id.relativeLayout_content);
        try {
            setBackgroundColor(Color.WHITE);
            View render = peacock.getFullScreenADView(messageHandler);
            // A view that exists but is not VISIBLE is treated as no ad.
            if (render != null && render.getVisibility() == View.VISIBLE) {
                adShown = true;
                contentLayout.addView(render, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                MobclickAgent.onEvent(activity.getApplicationContext(), "ad", "loading_success");
            } else {
                adShown = false;
            }
            if (!adShown) {
                setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
                ImageView defaultImageView = new ImageView(activity);
                defaultImageView.setScaleType(ImageView.ScaleType.CENTER);
                defaultImageView.setImageResource(R.drawable.loading_default);
                defaultImageView.setPadding(0, 0, 0, CommonUtils.dipToPx(activity.getApplicationContext(), 0));
                contentLayout.addView(defaultImageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets a default wallpaper key, compares the stored and installed version codes, loads bundled
     * festivals and holidays, then starts the splash work. The finally block makes loadSplashData
     * run even when a step above throws, so the screen always moves on.
     */
    private void initAppData() {
        try {
            appSettings = CalendarSettings.getInstance(activity);
            if (TextUtils.isEmpty(appSettings.getWallpaperKey())) {
                appSettings.setWallpaperKey("bg_0");
            }
            prefs = CalendarPreferences.getInstance(activity.getApplicationContext());
            savedVersionCode = prefs.getNowVersionCode();
            // Receives the code from before this launch, read before prefs is updated below.
            SingletonFlags.count = savedVersionCode;
            int currentVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            if (savedVersionCode != currentVersionCode) {
                prefs.setNowVersionCode(currentVersionCode);
                // A stored 0 means first install: the launcher shortcut is created and the install
                // time recorded only then, not on later upgrades.
                if (savedVersionCode == 0) {
                    createShortcut();
                    prefs.setInstallAppTime(System.currentTimeMillis());
                }
            }
            // The fixed festivals of assets/festivals.txt go in on the first start and again when
            // sysFestivalVersion is raised; the holidays of assets/holidays.json while none are stored.
            if (activity.getSharedPreferences("mySP", Context.MODE_PRIVATE).getInt("sysFestivalsVersion", 0)
                    < Integer.parseInt(activity.getString(R.string.sysFestivalVersion))) {
                new FestivalLoader(activity.getApplicationContext()).loadFestivals();
            }
            HolidayManager.loadHolidaysFromAssets(activity.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // loadSplashData sets loadStartTime itself; it is then reset to the time taken just
            // before the call, so time spent inside that call counts toward onSplashError's 800 ms
            // minimum.
            long startTime = System.currentTimeMillis();
            loadSplashData();
            loadStartTime = startTime;
        }
    }

    /**
     * Runs on a background task. It first parses the locally held ad data; if that has entries, it
     * picks one ignoring time windows and loads it on the UI thread. If it has none, it may fetch
     * from the network once a day, and then picks only entries inside their time window. Every
     * branch either loads an ad or leaves a message 3 queued, except when an ad view is already
     * shown and no fetch is made.
     */
    private void getSplashAD() {
        appManager.executeTask(new Runnable() {
            @Override
            public void run() {
                AdDex24ListBean adDex24ListBean = AdDex24ListBean.parseData(peacock.getCommonADJSONData(ApplicationManager.appContext, 9, ""), prefs);
                if (adDex24ListBean != null && adDex24ListBean.adDex24Beans.size() > 0) {
                    final AdDex24Bean splashAdResultBean = pickAd(adDex24ListBean.adDex24Beans, false);
                    if (splashAdResultBean == null) {
                        // Posting from the background thread is allowed because the handler
                        // belongs to the UI looper.
                        handler.sendEmptyMessageDelayed(3, splashTimeoutMs);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info("Target splash ad is [" + splashAdResultBean.sdk_type + "]");
                                loadAd(splashAdResultBean);
                            }
                        });
                    }
                } else {
                    long getNetAdTime = prefs.getNetAdFetchTime();
                    // The network is tried only when no fetch time is stored or the last fetch was
                    // before today, and the count flag is not zero.
                    if ((getNetAdTime == 0 || !CommonUtils.isSameDay(getNetAdTime)) && !SingletonFlags.getInstance().isCountZero()) {
                        // The fetch time is stored before the request, so a failed or empty fetch
                        // is not retried the same day.
                        prefs.setNetAdFetchTime(System.currentTimeMillis());

                        waitingForNetAd = true;
                        // Limits the wait for the network to 1.5 s; if the fetch is slower, the
                        // splash jumps without it.
                        handler.sendEmptyMessageDelayed(3, 1500);

                        adDex24ListBean = AdDex24ListBean.parseData(peacock.getCommonADJSONDataNet(ApplicationManager.appContext, 9, ""), prefs);
                        if (adDex24ListBean != null && adDex24ListBean.adDex24Beans.size() > 0) {
                            final AdDex24Bean netSplashAdResultBean = pickAd(adDex24ListBean.adDex24Beans, true);
                            if (netSplashAdResultBean != null) {
                                // A usable network entry cancels the 1.5 s jump; loadAd then
                                // queues its own timeout because waitingForNetAd is cleared first.
                                handler.removeMessages(3);
                                waitingForNetAd = false;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Logger.info("Target splash ad is [" + netSplashAdResultBean.sdk_type + "]");
                                        loadAd(netSplashAdResultBean);
                                    }
                                });
                            }
                        }
                    } else {
                        if (!adShown) {
                            handler.sendEmptyMessageDelayed(3, splashTimeoutMs);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posts the installed version code plus common parameters on a background task. On status 1000
     * it caches the raw JSON under "MainActivity_MainTabBean" and sets the ad-block preference
     * from data.weather_cal_ad_show.is_open: 0 blocks ads, any other value or a missing object
     * allows them. A missing data object leaves the preference unchanged, and all failures are
     * only printed.
     */
    private void getTabDataFromNet() {
        appManager.executeTask(() -> {
            try {
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("local_svc_version", activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0).versionCode + "");
                HttpManager.addCommonParams(ApplicationManager.appContext, params);
                String json = HttpManager.getInstance().postParams("https://calendar-api.example/v1/settings/ab", params);

                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("status") == 1000) {
                        CacheDatabase.getInstance(activity).saveHistory("MainActivity_MainTabBean", json, System.currentTimeMillis());
                        JSONObject data = jsonObject.optJSONObject("data");
                        if (data != null) {
                            JSONObject weatherCalAdShow = data.optJSONObject("weather_cal_ad_show");
                            if (weatherCalAdShow != null) {
                                int isOpen = weatherCalAdShow.optInt("is_open");
                                prefs.setBlockLoadAds(isOpen == 0);
                            } else {
                                prefs.setBlockLoadAds(false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Starts the launch work in sequence: splash ad choice, location request, peacock setup,
     * current-month data, tab settings and the holiday update check, most of them on background
     * tasks. A synchronous failure in any step skips the rest and queues a timeout jump if no ad
     * view is shown. The weather load (message 4), analytics event and launch counter run in every
     * case.
     */
    private void loadSplashData() {
        loadStartTime = System.currentTimeMillis();
        try {
            getSplashAD();
            CityLocator.getInstance(activity.getApplicationContext()).requestLocation(getClass().getName(), appManager.locateListener);
            initPeacockAd();
            Calendar d = Calendar.getInstance();
            // Calendar.MONTH counts from 0, so January is passed as 1.
            appManager.loadMonthAsync(d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1, null, null, true);
            getTabDataFromNet();
            // forced until one update has been fetched, then once a day
            appManager.executeTask(() -> HolidayManager.checkHolidayUpdate(ApplicationManager.appContext,
                    prefs.isNeedQiangzhiRefreshHolidaysInfo()));
        } catch (Exception e) {
            e.printStackTrace();
            if (!adShown) {
                handler.sendEmptyMessageDelayed(3, splashTimeoutMs);
            }
        }
        handler.sendEmptyMessage(4);

        MobclickAgent.onEvent(activity.getApplicationContext(), "ad", "loading");
        prefs.setAppLunchTime(prefs.getAppLunchTime() + 1);
    }

    /**
     * Passes the sync id and the stored city key (empty when absent) to the peacock manager, then
     * initializes it with a fixed id list and the app message handler. Any exception, including a
     * missing location object, is caught and printed.
     */
    private void initPeacockAd() {
        try {
            JSONObject location = appSettings.getLocationJson();
            peacock.setCommonData(SyncSettings.getInstance(activity.getApplicationContext()).getSyncId(), location.optString("cityKey2", ""));
            peacock.initPeacockAD("5,9,10,11,12,15,17,20,24,25,26,29,30,70,75", messageHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once. It marks the SDK loader finished, starts the destination chosen by launchTarget,
     * then closes the host activity with a fade transition. Cases 1 to 5 add
     * FLAG_ACTIVITY_NEW_TASK, and the default case does not. Case -1 starts nothing and only
     * closes the splash.
     */
    private void jumpToTarget() {
        if (jumped)
            return;

        if (adSdkLoader != null)
            adSdkLoader.finished = true;

        jumped = true;
        Intent intent = null;
        switch (launchTarget) {
            case -1:

                break;
            case 1:
                intent = new Intent(activity, MainActivity.class);
                // Opens the second tab with the notification flag; case 2 also opens it but marks
                // the source as the weather notification widget (value 3).
                intent.putExtra("notification", true);
                intent.putExtra("currentTabPosition", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case 2:
                intent = new Intent(activity, MainActivity.class);
                intent.putExtra("currentTabPosition", 1);
                final String KEY_FROM_WHICH_WIDGET = "fromWhichWidget";
                final int FROM_WEATHER_NOTIFICATION = 3;
                intent.putExtra(KEY_FROM_WHICH_WIDGET, FROM_WEATHER_NOTIFICATION);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case 3:
                intent = new Intent(activity, AddCityActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case 4://天气通知
                intent = new Intent(activity, WeatherNotificationSettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("notification_weather");
                break;
            case 5:
                intent = new Intent(activity, WeatherNotificationSettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction("notification_weekly");
                break;
            default:
                intent = new Intent(activity, MainActivity.class);
                intent.putExtra("currentTabPosition", defaultTabPosition);
                break;
        }
        if (intent != null) {
            activity.startActivity(intent);
        }
        activity.closeActivity();
        activity.overridePendingTransition(R.anim.alpha_show, R.anim.alpha_gone);
    }

    /**
     * Sends the launcher's install-shortcut broadcast. The shortcut points at the ECalendar
     * launcher component with the app name and icon, and "duplicate" is false. It is called only
     * when no version code was stored.
     */
    private void createShortcut() {
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        ComponentName comp = new ComponentName(activity.getPackageName(), ECalendar.class.getName());
        Intent launchIntent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name3));
        shortcutIntent.putExtra("duplicate", false);
        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(activity, R.drawable.icon);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
        BroadcastUtils.sendBroadcast(activity, shortcutIntent);
    }

    /**
     * Entry point for the host. On a first install that has not recorded the permission notice, it
     * shows the privacy dialog, and nothing further runs until OK is tapped. OK enables analytics
     * and SDK setup before requesting permissions. Otherwise permissions are requested at once.
     */
    public void start() {
        if (permissionRequested) {
            return;
        }
        permissionRequested = true;
        // This local shadows the prefs field, which stays null until initAppData assigns it.
        CalendarPreferences prefs = CalendarPreferences.getInstance(activity);
        boolean permissionAlertShowed = prefs.getBooleanPreference("is_show_permission", false);
        if (prefs.getNowVersionCode() == 0 && !permissionAlertShowed) {
            PrivacyDialog privacyDialog = new PrivacyDialog();
            privacyDialog.setOnOkListener(view -> {
                ApplicationManager.analyticsEnabled = true;
                ApplicationManager.getInstance().initSdk(true);
                requestPermissions();
            });
            privacyDialog.show(activity.getSupportFragmentManager(), PrivacyDialog.class.getName());
        } else {
            requestPermissions();
        }
    }

    /**
     * Called when the current ad fails. Non-"dsp" entries without a banner are first recorded as
     * shown, so rotation moves past them. The fallback chain is: backupSdk once (then cleared);
     * for "dsp" entries not shaped "frame", "gdt" if not yet tried, else "toutiao" if not yet
     * tried; otherwise the jump. Non-"dsp" entries are kept on screen for at least 800 ms from
     * loadStartTime.
     */
    @Override
    public void onSplashError(String errInfo) {
        if (!TextUtils.equals(currentAd.key, "dsp") && TextUtils.isEmpty(currentAd.banner)) {
            prefs.setLastShowSplashSuccessId(currentAd.id);
            prefs.setSplashLastIndex(adRotationIndex);
            CalendarDbManager.getInstance(activity).insertSplashTime(currentAd.id, System.currentTimeMillis());
        }

        if (!StringUtils.isEmptyOrNull(currentAd.backupSdk)) {
            currentAd.sdk_type = currentAd.backupSdk;
            Logger.info("Backup splash sdk is [" + currentAd.sdk_type + "]");
            currentAd.backupSdk = "";
            // backupSdk was cleared just above, so a second failure cannot pick the same backup
            // again.
            loadAd(currentAd);
            return;
        }

        if (TextUtils.equals(currentAd.key, "dsp") && !TextUtils.equals(currentAd.shape, "frame")) {
            // hasLoadBottomAdSdk collects the names already tried by concatenation, for example
            // "gdt" then "gdttoutiao", so a substring check tells which ones were used.
            if (StringUtils.containsSubstring(currentAd.hasLoadBottomAdSdk, "gdt") || TextUtils.equals(currentAd.sdk_type, "gdt")) {
                if (!StringUtils.containsSubstring(currentAd.hasLoadBottomAdSdk, "toutiao") && !TextUtils.equals(currentAd.sdk_type, "toutiao")) {
                    currentAd.shape = "";
                    currentAd.sdk_type = "toutiao";
                    currentAd.hasLoadBottomAdSdk += "toutiao";
                    Logger.info("Bottom splash sdk is [" + currentAd.sdk_type + "],shape is [" + "" + "] hasLoadBottomAdSdk is [" + currentAd.hasLoadBottomAdSdk + "]");
                    // Replaces the loader without queuing a new timeout; the message 3 queued by
                    // the earlier loadAd still limits the wait.
                    adSdkLoader = new TtSplashAd(activity, contentLayout, currentAd.delayTime, currentAd, peacock, this);
                    return;
                }
            } else {
                currentAd.shape = "";
                currentAd.sdk_type = "gdt";
                currentAd.hasLoadBottomAdSdk += "gdt";
                Logger.info("Bottom splash sdk is [" + currentAd.sdk_type + "],shape is [" + currentAd.shape + "] hasLoadBottomAdSdk is [" + currentAd.hasLoadBottomAdSdk + "]");
                adSdkLoader = new GdtSplashAd(activity, contentLayout, currentAd.delayTime, currentAd, peacock, this);
                return;
            }

        } else {
            // Example: an error 300 ms after loading began queues the jump 500 ms later; at 900 ms
            // it jumps at once.
            if (System.currentTimeMillis() - loadStartTime <= 800) {
                handler.sendEmptyMessageDelayed(3, 800 - (System.currentTimeMillis() - loadStartTime));
                return;
            }
        }

        jumpToTarget();
    }

    /**
     * Cancels the queued timeout so the showing ad controls how long the splash stays, then
     * records the view through message 6 on the handler's thread.
     */
    @Override
    public void onSplashShown() {
        handler.removeMessages(3);
        adShown = true;
        handler.sendEmptyMessage(adViewMessageWhat);
    }

    /**
     * Jumps when the window has focus or a jump was already deferred. Otherwise, for example while
     * another window is in front, it sets pendingJump so the next call jumps.
     */
    @Override
    public void onSplashFinished() {
        if (!windowFocusHandled && (activity.hasWindowFocus() || pendingJump)) {
            jumpToTarget();
        } else {
            pendingJump = true;
        }
    }

    /**
     * Unregisters the callback handler and removes any queued jump message, so no timeout jump
     * fires after the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        appManager.setCallbackHandler(null);
        handler.removeMessages(3);
    }
}
