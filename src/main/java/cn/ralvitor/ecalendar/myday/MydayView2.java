/*
 * Builds and shows one day's page of a vertically paged calendar as a scrolling list: the day's
 * events and holidays, fixed hour markers, a current-time marker for today, and top rows for
 * almanac, weather, holiday titles and a timeline. setDayData assembles and sorts the rows in the
 * shared dataList, which feeds MydayListAdapter; it only runs once initView has set isViewReady,
 * and reschedules itself every 100 ms until then. refreshWeather builds the weather row on the
 * executor and swaps it into dataList on the handler's thread. Deleting an event from the action
 * menu also strips it from the neighbouring pages that flowView holds. Scrolling and paging
 * callbacks take effect only while setShowState has marked the page as shown.
 */
package cn.ralvitor.ecalendar.myday;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.CalendarListener;
import cn.ralvitor.ecalendar.bean.AdBean;
import cn.ralvitor.ecalendar.bean.AlmanacBean;
import cn.ralvitor.ecalendar.bean.CnDayBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataOtherBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.MyFlowView;
import cn.ralvitor.ecalendar.common.VerticalPagerView;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.manager.CalendarItemActions;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.OfflineStatsManager;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.ExecutorService;

/**
 * A LinearLayout whose single list child is laid over the whole page by the onMeasure and onLayout
 * overrides at the bottom.
 */
public class MydayView2 extends LinearLayout implements View.OnClickListener {
    /**
     * Created on the first title click that opens an ad, then reused.
     */
    private PeacockManager clickPeacockManager;
    private Context context;
    private Activity activity;
    /**
     * AQI band labels loaded in initView; getAqiLevel indexes them 0 to 5, so it needs initView to
     * have run first.
     */
    private String[] environmentLevels;
    /**
     * Supplies the previous and next pages, which itemActionListener casts to MydayView2 to remove
     * a deleted event from them too.
     */
    private MyFlowView flowView;

    public static String sTag = "";
    private ExecutorService executor;
    /**
     * typeOne marks holiday title rows, typeThree is the lineType of all-day rows that
     * BeanComparator sorts first, and typeFour is the timeline row placed at the top.
     */
    public final int typeOne = 1;
    public final int typeTwo = 2;
    public final int typeThree = 3;
    public final int typeFour = 4;
    private TextView titleView;
    private View headerView;
    public MyDayListView listView;
    public MydayListAdapter adapter;
    private MydayDataListener dataListener;
    /**
     * Updated in onScroll only while the page is shown; lastVisibleRow is one past the last
     * visible position.
     */
    private int firstVisibleRow;
    private int lastVisibleRow;
    private CalendarItemActions eventManager;

    private CalendarListener clickCallback;
    public CnDayBean dayBean = null;
    private AlmanacBean almanacBean;
    private boolean isShown = false;
    public boolean isViewReady = false;
    /**
     * List position of the current-time row, counted in setDayData; it is only meaningful when the
     * day shown is today.
     */
    public int nowPosition = -1;
    private int pageHeight;

    /**
     * Rows in display order. Row i sits at list position i + 1 because of the zero-height header
     * that initListView adds, which is why the click handlers subtract one.
     */
    ArrayList<EcalendarTableDataBean> dataList;
    public static int sScrollOffset = 0;
    public static int sDefaultPosition = -1;

    /**
     * A single instance reused for every setDayData call; its fields are overwritten each time.
     */
    private EcalendarTableDataOtherBean almanacItemBean = new EcalendarTableDataOtherBean();
    private VerticalPagerView pagerView;

    /**
     * Used when inflated from XML: activity, executor and flowView stay unset, so initView and
     * setDayData cannot work on a view built this way.
     */
    public MydayView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * With isAdd the views are built at once; otherwise initView is deferred by delayMillis (300
     * ms). Field initializers such as handler and delayMillis run before this body, so both are
     * ready here.
     */
    public MydayView2(Context context, VerticalPagerView pagerView,
                      MyFlowView flowView, ExecutorService executor, Activity activity, int normalYear, int normalMonth,
                      int normalDate, boolean isAdd, CalendarListener clickCallback, int pageHeight) {
        super(context);
        this.activity = activity;
        eventManager = new CalendarItemActions(activity);
        this.context = context;
        this.flowView = flowView;
        this.pagerView = pagerView;
        this.executor = executor;
        this.clickCallback = clickCallback;
        this.pageHeight = pageHeight;
        if (isAdd) {
            initView();
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initView();
                }
            }, delayMillis);
        }
        // Runs synchronously, so dayBean holds the requested date even before a deferred initView
        // or any setDayData call.
        ensureDayBean(normalYear, normalMonth, normalDate);
    }

    /**
     * Created lazily the first time an ad statistic is recorded for this page, in setDayData or
     * setShowState.
     */
    private PeacockManager adPeacockManager = null;

    /**
     * Builds the weather card (view type 11). For the current day the icon and text follow day or
     * night, and an observed weather type is preferred over the forecast text; other days always
     * use daytime values.
     */
    private EcalendarTableDataOtherBean buildWeatherBean(boolean isCurrentDay, WeatherBean dayWeather, String temperature, String aqi, WeathersBean weathers) {
        EcalendarTableDataOtherBean weatherBean = new EcalendarTableDataOtherBean();
        weatherBean.needShowViewType = 11;
        weatherBean.city = CalendarSettings.getInstance(context).getCityName();
        weatherBean.zhishu = aqi;
        Date date = new Date();
        // Daytime is 06:00 up to 17:59 by the device clock; at 18:00 the night icon and text are
        // used.
        boolean isDaytime = date.getHours() >= 6 && date.getHours() < 18;
        String weatherText = "";
        if (isCurrentDay) {
            weatherBean.weatherTypeIconId = WeatherIconMapper.weatherIcons[WeatherIconMapper.getWeatherCodeByType(isDaytime ? dayWeather.dayicon : dayWeather.nighticon, isDaytime)];
            if (!StringUtils.isEmptyOrNull(weathers.observeType)) {
                weatherText = weathers.observeType;
            } else {
                weatherText = isDaytime ? dayWeather.daytype : dayWeather.nighttype;
            }
        } else {
            weatherBean.weatherTypeIconId = WeatherIconMapper.weatherIcons[WeatherIconMapper.getWeatherCodeByType(dayWeather.dayicon, true)];
            weatherText = dayWeather.daytype;
        }
        weatherBean.weather = weatherText;
        // Only a non-empty temperature gets the ℃ suffix, so other days, which pass "", show no
        // current temperature.
        weatherBean.temp = TextUtils.isEmpty(temperature) ? "" : temperature + "℃";
        // Strips units from the low end and normalizes the high end: low "3°C" and high "12°C"
        // give "3~12℃".
        weatherBean.tempHighAndLow = dayWeather.low.replace("°C", "").replace("℃", "") + "~"
                + dayWeather.high.replace("°C", "℃");
        // A weather alarm is shown only for the current day and only if its time is within 24
        // hours either side of now; a time that does not parse is logged and leaves the warning
        // empty.
        if (isCurrentDay && weathers.alarmBean != null) {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            long minInterval = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
            long maxInterval = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
            try {
                Date alarmDate = format.parse(weathers.alarmBean.time);
                long alarmTime = alarmDate.getTime();
                if (minInterval <= alarmTime && alarmTime <= maxInterval) {
                    weatherBean.warnIconUrl = weathers.alarmBean.imgUrl;
                    weatherBean.warn = weathers.alarmBean.alarmType + weathers.alarmBean.alarmDegree + context.getString(R.string.weather_alarm_yujing);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return weatherBean;
    }

    /**
     * Maps an AQI value to a band label: up to 50 is index 0, 51 to 100 is index 1, and so on up
     * to 301 to 500 as index 5. For example, 120 gives environmentLevels[2]. Values below 0 fall
     * into the first band, and values above 500 return "".
     */
    private String getAqiLevel(int aqi) {
        String aqiLevel = "";
        if (aqi <= 50) {
            aqiLevel = environmentLevels[0];
        } else if (aqi > 50 && aqi <= 100) {
            aqiLevel = environmentLevels[1];
        } else if (aqi > 100 && aqi <= 150) {
            aqiLevel = environmentLevels[2];
        } else if (aqi > 150 && aqi <= 200) {
            aqiLevel = environmentLevels[3];
        } else if (aqi > 200 && aqi <= 300) {
            aqiLevel = environmentLevels[4];
        } else if (aqi > 300 && aqi <= 500) {
            aqiLevel = environmentLevels[5];
        }
        return aqiLevel;
    }

    /**
     * Only fills dayBean when none exists yet, so it never replaces a day set through setDayData
     * or setMydayInfo2View.
     */
    private void ensureDayBean(int normalYear, int normalMonth, int normalDate) {
        if (dayBean == null) {
            dayBean = new CnDayBean(context);
            dayBean.normalYear = normalYear;
            dayBean.normalMonth = normalMonth;
            dayBean.normalDate = normalDate;
        }
    }

    /**
     * Inserts at index 1, just below the timeline row that setDayData has put at index 0. Each
     * call inserts at the same index, so a solar-term title added after a jiuOrFu title ends up
     * above it.
     */
    private void addHolidayItem(String holidayData) {
        EcalendarTableDataOtherBean holidayTitle = new EcalendarTableDataOtherBean();
        holidayTitle.isAllDayTask = true;
        holidayTitle.isJieQi = true;
        holidayTitle.title = holidayData;
        holidayTitle.cnb_normalYear = dayBean.normalYear;
        holidayTitle.cnb_normalMonth = dayBean.normalMonth;
        holidayTitle.cnb_normalDate = dayBean.normalDate;
        holidayTitle.needShowViewType = typeOne;
        holidayTitle.lineType =typeThree;
        dataList.add(1, holidayTitle);
    }

    /**
     * The zero-height header shifts every data row down by one position. The footers are the
     * inflated cover view holding the title, then a 1 px view, giving header + count + 2 positions
     * in total.
     */
    private void initListView() {
        listView = new MyDayListView(context, pagerView);
        listView.flowView = flowView;
        listView.setFastScrollEnabled(true);
        listView.setFadingEdgeLength(0);
        TextView tv = new TextView(context);

        tv.setOnClickListener(this);
        tv.setHeight(0);
        listView.setCacheColorHint(Color.parseColor("#00000000"));
        listView.setSelector(R.drawable.blank);
        listView.setDividerHeight(0);
        listView.addHeaderView(tv);
        listView.addFooterView(headerView);
        tv = new TextView(context);
        tv.setHeight(1);
        tv.setOnClickListener(this);
        listView.addFooterView(tv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    int index = position - 1;
                    // An index equal to the data size is the cover footer, whose title handles its
                    // own clicks.
                    if (index == dataList.size()) {
                        return;
                    }
                    EcalendarTableDataBean bean = dataList.get(index);
                    // The current-time marker row is not an event, so taps on it are ignored.
                    if (bean.isNeedShowNow) {
                        return;
                    }

                    eventManager.onItemClick(bean);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                if (position < 1) {
                    return false;
                }

                position--;
                CommonUtils.log("ace_positon--->" + position);
                if (dataList != null && position < dataList.size()) {
                    EcalendarTableDataBean itemBean = dataList.get(position);
                    // Only rows with view type 0 or 1, or types 6, 7, 8 and 10, get the action
                    // menu. Weather (11), almanac (9), timeline and hour markers (4), the now
                    // marker (5) and the empty placeholder (2) do not.
                    if (itemBean.needShowViewType > 1) {
                        if (itemBean.needShowViewType == 6 || itemBean.needShowViewType == 7 || itemBean.needShowViewType == 8 || itemBean.needShowViewType == 10) {
                        } else {
                            return false;
                        }
                    }

                    if (itemBean.isNeedShowNow) {
                        // 说明点中的是，现在时间
                        return false;
                    }

                    eventManager.showActionMenu(itemBean, itemActionListener, "");
                    // Returning true consumes the long press, so the item click does not also
                    // fire.
                    return true;
                }
                return false;
            }
        });
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the list still handles every touch itself.
                event.getAction();
                return false;
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scroll position is forwarded even while hidden; everything below only runs for
                // the shown page.
                if (dataListener != null) {
                    dataListener.onScroll(firstVisibleItem);
                }

                if (!isShown) {
                    return;
                }
                firstVisibleRow = firstVisibleItem;
                lastVisibleRow = firstVisibleItem + visibleItemCount;
                // Fires once the cover footer comes into view. With 10 items there are 13
                // positions (0 to 12), and the condition 12 <= lastVisibleRow holds once position
                // 11 is visible. isLoadingMore blocks repeats until setDayData or
                // setShowState(true) clears it.
                if (!isLoadingMore && adapter != null && listView.getHeaderViewsCount() + adapter.getCount() + listView.getFooterViewsCount() - 1 <= lastVisibleRow) {
                    isLoadingMore = true;
                    if (dataListener != null) {
                        dataListener.onLoadMore();
                    }
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (!isShown) {
                    return;
                }
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        // Idle and touch scrolling both turn the adapter's scrolling flag off and
                        // redraw the rows; only a fling sets it.
                        adapter.setScrolling(false);
                        adapter.notifyDataSetChanged();
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        adapter.setScrolling(true);
                        break;
                }
            }
        });
        addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Callbacks to the page's owner: onDataChanged after an event is removed through the action
     * menu, onScroll on every scroll, and onLoadMore when the cover footer is reached.
     */
    public interface MydayDataListener {
        void onDataChanged();
        void onScroll(int firstVisibleItem);
        void onLoadMore();
    }

    class BeanComparator implements Comparator {

        public BeanComparator() {
        }

        public int compare(Object object1, Object object2) {
            return compareBeans((EcalendarTableDataBean) object1, (EcalendarTableDataBean) object2);
        }

        /**
         * Orders rows as follows: all-day typeThree rows first, then cycle 6 rows, then by start
         * time in minutes (shour * 60 + sminute). On equal times an hour marker (type 4) comes
         * first, then the now marker (type 5), then events. For example, a marker at 8:00, the now
         * marker at 8:00 and an event at 8:00 all score 480 and sort in that order.
         */
        public int compareBeans(EcalendarTableDataBean bean1, EcalendarTableDataBean bean2) {
            if (bean1.lineType == typeThree && bean2.lineType != typeThree) {
                if (bean1.isAllDayTask)
                    return -1;
            } else if (bean1.lineType != typeThree && bean2.lineType == typeThree) {
                if (bean2.isAllDayTask)
                    return 1;
            } else
            // 都是 type
            if (bean1.lineType == typeThree && bean2.lineType == typeThree) {
                if (bean1.isAllDayTask && !bean2.isAllDayTask)
                    return -1;
                else if (!bean1.isAllDayTask && bean2.isAllDayTask)
                    return 1;
                else
                    if (bean1.isAllDayTask && bean2.isAllDayTask)
                        return 0;
            }
            // 都不是全天日程
            if (bean1.cycle == 6 && bean2.cycle != 6) {
                return -1;
            } else if (bean2.cycle == 6 && bean1.cycle != 6) {
                return 1;
            } else if (bean2.cycle == 6 && bean1.cycle == 6) {
                return 0;
            }
            // 都是 日常
            else {
                // Non-all-day typeThree rows also fall through to these checks, so they sort by
                // cycle and start time like any other row.
                int time1 = bean1.shour * 60 + bean1.sminute;
                int time2 = bean2.shour * 60 + bean2.sminute;

                if (time1 < time2) {
                    return -1;
                } else if (time1 > time2) {
                    return 1;
                } else
                // 等于
                {
                    if (bean1.needShowViewType == 4 && bean2.needShowViewType != 4)
                        return -1;
                    else if (bean1.needShowViewType != 4 && bean2.needShowViewType == 4)
                        return 1;
                    else
                    // 都不是时间
                    {
                        if (bean1.needShowViewType == 5 && bean2.needShowViewType != 5)
                            return -1;
                        else if (bean2.needShowViewType == 5 && bean1.needShowViewType != 5)
                            return 1;
                        else
                            //正常日程
                            return 0;
                    }
                }
            }
        }
    }

    /**
     * Only dates from today up to six days ahead get a weather row; other dates return null. If no
     * city key is set, a placeholder card with an empty city is returned instead of forecast data.
     */
    private EcalendarTableDataOtherBean getWeatherInfoBean() {
        Calendar cal = Calendar.getInstance();
        int dayCount = getDayDistance();
        if (dayCount <= 6 && getDayDistance() >= 0) {
            CalendarSettings settings = CalendarSettings.getInstance(context);
            if (!TextUtils.isEmpty(settings.getCityKey1())) {
                WeathersBean bean = ApplicationManager.getInstance().getWeatherData();
                if (bean == null) {
                    return null;
                }
                boolean isCurrentDay = (cal.get(Calendar.YEAR) == dayBean.normalYear && cal.get(Calendar.MONTH) + 1 == dayBean.normalMonth && cal.get(Calendar.DAY_OF_MONTH) == dayBean.normalDate);
                // Index of the selected date in the cached forecast list; if the cache is shorter
                // than that, no row is returned.
                int distance = bean.getFixeddayPosition(dayBean.normalYear, dayBean.normalMonth, dayBean.normalDate);
                if (distance < bean.weatherList.size()) {
                    // Only today, and only while its forecast index is below 3, shows the live
                    // temperature and the air-quality text.
                    if (isCurrentDay && distance < 3) {
                        String aqi = bean.environment != null ? context.getString(R.string.kongzhi) + bean.environment.aqi + "[" + getAqiLevel(Integer.valueOf(bean.environment.aqi)) + "]" : "";
                        return buildWeatherBean(true, bean.weatherList.get(distance), bean.wendu, aqi, bean);
                    } else {
                        return buildWeatherBean(false, bean.weatherList.get(distance), "", "", bean);
                    }
                }
            } else {
                EcalendarTableDataOtherBean weatherBean = new EcalendarTableDataOtherBean();
                weatherBean.needShowViewType = 11;
                weatherBean.city = "";
                return weatherBean;
            }
        }
        return null;
    }

    /**
     * Adds a view type 4 row at hour:00 for the selected date; BeanComparator later places it
     * among events by its minute value.
     */
    private void addHourMarker(int hour) {
        EcalendarTableDataOtherBean bean = new EcalendarTableDataOtherBean();
        bean.cnb_normalYear = dayBean.normalYear;
        bean.cnb_normalMonth = dayBean.normalMonth;
        bean.cnb_normalDate = dayBean.normalDate;
        bean.shour = hour;
        bean.sminute = 0;
        bean.needShowViewType = 4;
        dataList.add(bean);
    }

    /**
     * Must run before setDayData can fill the list. It applies any title and contentSize that
     * updateTitleView stored before the cover view existed, and sets isViewReady only after the
     * list is attached.
     */
    public void initView() {
        environmentLevels = context.getResources().getStringArray(R.array.weather_enviroment_level);
        headerView = activity.getLayoutInflater().inflate(R.layout.myday_fv_fengmian, null);
        titleView = (TextView) headerView.findViewById(R.id.fv_title);
        titleView.setVisibility(contentSize > 0 ? View.VISIBLE : View.GONE);
        titleView.setText(title);
        titleView.getPaint().setFakeBoldText(true);
        titleView.setOnClickListener(this);
        initListView();
        isViewReady = true;
    }

    /**
     * Removes rows whose id matches. With isDeleted true the caller is expected to push the data
     * to the adapter itself (as itemActionListener does after adding the placeholder); with false
     * the adapter is updated here, which is how neighbouring pages are refreshed.
     */
    public void removeEventById(int eventId, boolean isDeleted) {
        for (int i = 0; i < dataList.size(); i++) {
            EcalendarTableDataBean dataBean = dataList.get(i);
            if (dataBean.id == eventId) {
                dataList.remove(i);
            }
        }
        if (!isDeleted) {
            adapter.setData(dataList, dayBean);
        }
    }

    private String title = "";
    private int contentSize = 0;
    private AdBean adBean = null;
    /**
     * Any action completed from the long-press menu is handled as a removal. The event is dropped
     * from this page and from flowView's previous and next pages, the owner is notified, and
     * SynService is told the id.
     */
    CalendarItemActions.ActionListener itemActionListener = new CalendarItemActions.ActionListener() {
        @Override
        public void onAction(EcalendarTableDataBean eventBean) {
            removeEventById(eventBean.id, true);
            addEmptyPlaceholder();
            adapter.setData(dataList, dayBean);
            ((MydayView2) flowView.getPreView()).removeEventById(eventBean.id, false);
            ((MydayView2) flowView.getNextView()).removeEventById(eventBean.id, false);

            if (dataListener != null) {
                dataListener.onDataChanged();
            }

            SynService.notifyDataChangedLegacy(activity, eventBean.id);
        }
    };



    /**
     * If initView has not yet inflated the cover, the title and count are stored for it to apply
     * later; a zero count is not stored in that case. An ad is kept only when exactly one content
     * item exists, and a title click then opens it; otherwise the click calls
     * clickCallback.onLoaded. An empty title falls back to the default string.
     */
    public void updateTitleView(String adTitle, int contentSize, AdBean tempBean) {
        if (titleView == null) {
            if (contentSize != 0) {
                title = TextUtils.isEmpty(adTitle) ? activity.getString(R.string.mydayfvcontent) : adTitle;
                this.contentSize = contentSize;
                if (contentSize == 1) {
                    adBean = tempBean;
                } else {
                    adBean = null;
                }
            }
            return;
        }
        if (contentSize == 1) {
            adBean = tempBean;
        } else {
            adBean = null;
        }
        CommonUtils.logInfo("adTitle:" + adTitle + "---contentSize:" + contentSize);
        titleView.setVisibility((contentSize == 0 ? GONE : VISIBLE));
        if (TextUtils.isEmpty(adTitle)) {
            titleView.setText(activity.getString(R.string.mydayfvcontent));
        } else {
            titleView.setText(adTitle);
        }
    }

    /**
     * Bound to the looper of the thread that builds the view; the deferred initView, setDayData
     * retries and refreshWeather's UI update all run through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                MydayListAdapter currentAdapter = adapter;
            }
            super.handleMessage(msg);
        }
    };

    public void setDayData(ArrayList<EcalendarTableDataBean> localDataList, ArrayList<EcalendarTableDataBean> holidayList, CnDayBean dayBean, int showType, boolean isdefaultadShow) {
        // Waits until initView has run, retrying every 100 ms with the same arguments.
        if (!isViewReady) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setDayData(localDataList, holidayList, dayBean, showType, isdefaultadShow);
                }
            }, 100);
            return;
        }
        isLoadingMore = false;
        // An ad statistic for this date is recorded only when the page is already shown and the
        // caller asks for the default ad.
        if (isShown && isdefaultadShow) {
            if (adPeacockManager == null) {
                adPeacockManager = PeacockManager.getInstance(activity, AppConstants.exitPageDir);
            }
            OfflineStatsManager.getInstance(activity).addAdStats(dayBean.normalYear, dayBean.normalMonth, dayBean.normalDate, adPeacockManager);
        }
        this.dayBean = dayBean;
        if (dataList == null) {
            dataList = new ArrayList<EcalendarTableDataBean>();
        } else {
            dataList.clear();
        }
        dataList.addAll(localDataList);
        if (holidayList.size() != 0)
            dataList.addAll(holidayList);
        // The four fixed markers (00:00, 08:00, 12:00, 18:00) are added before sorting, so they
        // interleave with events by time.
        addHourMarker(0);
        addHourMarker(8);
        addHourMarker(12);
        addHourMarker(18);
        Calendar cal = Calendar.getInstance();
        boolean isNowExisted = false;
        int currentyear = cal.get(Calendar.YEAR);
        // The now marker is added only when the selected date equals the device's current date.
        if (dayBean.normalYear == currentyear && dayBean.normalMonth == cal.get(Calendar.MONTH) + 1 && dayBean.normalDate == cal.get(Calendar.DAY_OF_MONTH)) {
            isNowExisted = true;
            EcalendarTableDataOtherBean bean = new EcalendarTableDataOtherBean();
            bean.cnb_normalYear = dayBean.normalYear;
            bean.cnb_normalMonth = dayBean.normalMonth;
            bean.cnb_normalDate = dayBean.normalDate;
            bean.shour = cal.get(Calendar.HOUR_OF_DAY);
            bean.sminute = cal.get(Calendar.MINUTE);
            bean.isNowTime = true;
            bean.needShowViewType = 5;
            dataList.add(bean);
        }
        BeanComparator comparator = new BeanComparator();
        // Collections.sort is stable, so rows that compare equal keep their insertion order: local
        // events, then holidays, then markers.
        Collections.sort(dataList, comparator);


        // Fixed top rows are inserted after sorting so the comparator never moves them. Each later
        // insert at 0 pushes earlier ones down, giving the final order almanac, weather, timeline,
        // holiday titles, then the sorted rows.
        EcalendarTableDataOtherBean timelineBean = new EcalendarTableDataOtherBean();
        timelineBean.isAllDayTask = true;
        timelineBean.cnb_normalYear = this.dayBean.normalYear;
        timelineBean.cnb_normalMonth = this.dayBean.normalMonth;
        timelineBean.cnb_normalDate = this.dayBean.normalDate;
        timelineBean.needShowViewType = typeFour;
        dataList.add(0, timelineBean);
        if (!TextUtils.isEmpty(this.dayBean.jieQi)
                || !TextUtils.isEmpty(this.dayBean.jiuOrFu)
                || !TextUtils.isEmpty(this.dayBean.jiuOrFu_days)) {
            String holiday = "";
            if (!TextUtils.isEmpty(this.dayBean.jiuOrFu)) {
                holiday = this.dayBean.jiuOrFu;
                addHolidayItem(holiday);
            } else if (!TextUtils.isEmpty(this.dayBean.jiuOrFu_days)) {
                holiday = this.dayBean.jiuOrFu_days;
                addHolidayItem(holiday);
            }
            if (!TextUtils.isEmpty(this.dayBean.jieQi)) {
                holiday = this.dayBean.jieQi;
                addHolidayItem(holiday);
            }
        }
        boolean isShowWeather = CalendarPreferences.getInstance(activity).isShowWeatherInMyday();
        boolean showAlmanac = CalendarPreferences.getInstance(activity).isShowAlmanacInMyday();
        if (isShowWeather) {
            EcalendarTableDataOtherBean weatherBean = getWeatherInfoBean();
            if (weatherBean != null) {
                dataList.add(0, weatherBean);
            }
        }
        if (showAlmanac) {
            AlmanacDatabase db = AlmanacDatabase.getInstance(context);
            almanacBean = db.getDayAlmanac(this.dayBean.chinaMonth_cyl_int,
                    this.dayBean.chinaDate_cyl_int
                    , context);
            // The almanac database is closed right after the single lookup by cyclic month and
            // day.
            db.close();

            almanacItemBean.cnb_normalYear = this.dayBean.normalYear;
            almanacItemBean.cnb_normalMonth = this.dayBean.normalMonth;
            almanacItemBean.cnb_normalDate = this.dayBean.normalDate;
            almanacItemBean.yi = almanacBean.yi;
            almanacItemBean.ji = almanacBean.ji;
            almanacItemBean.needShowViewType = 9;
            dataList.add(0, almanacItemBean);
        }
        // Counts rows up to and including the now marker. Because of the header this equals its
        // list position: with almanac, weather, timeline, the 0:00 and 8:00 markers and then now
        // at 9:30, now is data index 5 and nowPosition is 6.
        nowPosition = 0;
        if (isNowExisted)
            for (EcalendarTableDataBean bean : dataList) {
                nowPosition++;
                if (bean.needShowViewType == 5) {
                    break;
                }
            }
        addEmptyPlaceholder();
        // The adapter is created once for the life of the view; later calls only swap its data.
        if (adapter == null) {
            adapter = new MydayListAdapter(dataList, this.dayBean, activity, listView,
                    new MydayListAdapter.ItemClickListener() {
                    }, new MydayListAdapter.DataChangeListener() {
            });
            listView.setAdapter(adapter);
        } else {
            adapter.setData(dataList, this.dayBean);
        }
        if (isNowExisted) {
            listView.setSelection(nowPosition);
        } else {
            switch (showType) {
                case 0:
                    // Total positions are size + 3 (one header, two footers), so size + 3 is one
                    // past the last position. showType 1 and 2 go to the top, and any other value
                    // leaves the scroll position unchanged.
                    listView.setSelection(dataList.size() + 3);
                    break;
                case 1:
                case 2:
                    listView.setSelection(0);
                    break;
            }
        }
    }

    private boolean isLoadingMore = false;
    private int delayMillis = 300;

    /**
     * The isShown field gates all scroll handling. Becoming shown re-enables load-more, and a
     * forward flip also records an ad statistic for this date.
     */
    public void setShowState(boolean isShown, boolean isFlipToNext, String from) {
        if (isShown) {
            isLoadingMore = false;
        }
        this.isShown = isShown;
        if (isShown) {
            if (isFlipToNext) {
                if (adPeacockManager == null) {
                    adPeacockManager = PeacockManager.getInstance(activity, AppConstants.exitPageDir);
                }
                OfflineStatsManager.getInstance(activity).addAdStats(
                        dayBean.normalYear, dayBean.normalMonth, dayBean.normalDate,
                        adPeacockManager);
            }
        }
    }


    /**
     * Does nothing if weather is turned off or the executor has been shut down. The forecast
     * lookup runs on the executor, and the list is changed only inside the posted runnable on the
     * handler's thread.
     */
    public void refreshWeather() {
        if (!CalendarPreferences.getInstance(activity).isShowWeatherInMyday()) {
            return;
        }
        if (executor.isShutdown()) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final EcalendarTableDataOtherBean weatherInfoBean = getWeatherInfoBean();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (weatherInfoBean != null && dataList != null) {
                            // Drop the weather item already near the top before inserting the new one
                            boolean hasNoWeatherBean = dataList != null && dataList.size() > 2 && dataList.get(0).needShowViewType != 11 && dataList.get(1).needShowViewType != 11;
                            if (!hasNoWeatherBean) {
                                if (dataList.get(0).needShowViewType == 11) {
                                    dataList.remove(0);
                                } else {
                                    dataList.remove(1);
                                }
                            }
                            boolean showAlmanac = CalendarPreferences.getInstance(activity).isShowAlmanacInMyday();
                            if (!showAlmanac) {
                                dataList.add(0, weatherInfoBean);
                            } else {
                                // With the almanac shown, weather goes back directly under it at
                                // index 1.
                                dataList.add(1, weatherInfoBean);
                            }
                            if (adapter!=null)
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Whole days from today's midnight to the selected date's midnight: the 13th seen on the 10th
     * gives 3, and yesterday gives -1. Milliseconds are not cleared, but both times share the same
     * value, so it cancels out.
     */
    public int getDayDistance() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long todayMillis = cal.getTimeInMillis();
        cal.set(dayBean.normalYear, dayBean.normalMonth - 1, dayBean.normalDate, 0, 0, 0);
        long selectedMillis = cal.getTimeInMillis();

        return (int) ((selectedMillis - todayMillis) / DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Adds an empty-state row (view type 2) only when no rows exist at all.
     */
    public void addEmptyPlaceholder() {
        if (dataList.size() == 0) {
            EcalendarTableDataBean empty = new EcalendarTableDataBean();
            empty.needShowViewType = 2;
            dataList.add(empty);
        }
    }

    public int getFirstViewRow() {
        return firstVisibleRow;
    }

    public boolean getIsCanDownFlip() {
        // The previous page may be shown when there is no list yet or the header row at position 0
        // is visible.
        return listView == null || listView.getFirstVisiblePosition() == 0;
    }

    // Up flip is allowed only when the last row of the list is visible
    public boolean getIsCanUpFlip() {
        if (listView != null && adapter != null) {
            CommonUtils.logInfo("ace----see myday  getIsCanUpFlip:" + listView.getLastVisiblePosition() + "," + adapter.getCount());
            // The last position is footers + count: with 10 items that is 12, the 1 px footer.
            return listView.getLastVisiblePosition() == listView.getFooterViewsCount() + adapter.getCount();
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // The header and 1 px footer also register this listener, but only the cover title reacts.
        if (v == titleView) {
            if (adBean != null) {
                if (clickPeacockManager == null) {
                    clickPeacockManager = PeacockManager.getInstance(activity, AppConstants.exitPageDir);
                }
                MyDayAdView.openAd(adBean, activity, clickPeacockManager);
            } else {
                clickCallback.onLoaded();
            }
        }
    }

    /**
     * Places every visible child at the top-left at its measured size, so the list overlays the
     * full page instead of being stacked by LinearLayout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE)
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    /**
     * Each child is measured with the page's own specs, so the list matches the page size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            childView.measure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    public void release() {

    }


    /**
     * Consumes every touch that reaches this view, so none pass on to the parent's own handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setMydayDataChangedListener(MydayDataListener listener) {
        this.dataListener = listener;
    }

    /**
     * Replaces only the day; the rows are not rebuilt until the next setDayData.
     */
    public void setMydayInfo2View(CnDayBean dayBean) {
        this.dayBean = dayBean;
    }
}
