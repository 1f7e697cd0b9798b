/*
 * Builds a horizontally scrolling multi-day forecast strip. init sizes each column to one sixth of
 * the screen width minus 10dp and binds three parallel containers plus a temperature chart.
 * setData picks a window of days starting at yesterday and adds one upper cell (weekday, date, day
 * weather), one lower cell (night weather) and one click target per day. It then hands the day
 * highs and lows to the chart. A tap on any cell opens a detail dialog for that day, and
 * clearItems blanks the cells and chart when there is no data.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.TemperatureBean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.WeatherIconMapper;
import cn.ralvitor.ecalendar.common.customviews.CustomHorizontalScrollView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TrendWeatherView {

    private Context context;
    private RelativeLayout rootLayout;
    private LinearLayout clickContainer;
    private LinearLayout dailyContainer;
    private LinearLayout lowerContainer;

    private TextView dateText; // 上部日期
    private TextView weekText; // 上部星期
    private TextView upperDayTypeText; // 上部天气类型
    private TextView nightTypeText; // 下部天气类型

    private ImageView dayIconImage; // 上部天气图标
    private ImageView nightIconImage; // 下部天气图标

    /**
     * The window of days currently shown; each cell's Integer tag is an index into this list.
     */
    ArrayList<WeatherBean> weatherlist = new ArrayList<WeatherBean>();
    private WeathersBean weathers;
    private TemperatureView4Detail temperatureView;

    /**
     * Item cells fill the container height, while click targets get a fixed 160dp, the same height
     * given to the chart.
     */
    LinearLayout.LayoutParams itemParams;
    LinearLayout.LayoutParams clickParams;
    private int itemWidth;
    private CustomHorizontalScrollView scrollView;
    private View view;

    private LayoutInflater inflater;

    public TrendWeatherView(Context context) {
        this.context = context;
        init();
    }

    /**
     * Builds today's local date as year, month and day strings joined together, and compares it
     * with the digits extracted from each entry's date. Returns the first match, or -1 if none
     * matches.
     */
    private int findTodayIndex(ArrayList<WeatherBean> list) {
        Calendar joinDay = Calendar.getInstance();
        String monthStr = CommonUtils.formatTwoDigits(joinDay.get(Calendar.MONTH) + 1);
        String dayStr = CommonUtils.formatTwoDigits(joinDay.get(Calendar.DATE));
        String year = String.valueOf(joinDay.get(Calendar.YEAR));
        String today = year + monthStr + dayStr;
        int len = list.size();
        int index = -1;
        for (int i = 0; i < len; i++) {
            WeatherBean item = list.get(i);
            String dateStr = CommonUtils.extractNumber(item.date);
            if (dateStr.equals(today)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Turns a yyyyMMdd number into MM/dd. yearPart keeps the year times 10000; month and
     * day follow. Empty or non-numeric input yields an empty string.
     */
    private String formatDate(String date) {
        if (TextUtils.isEmpty(date))
            return "";
        int dateNumber = -1;
        try {
            dateNumber = Integer.parseInt(date);
        } catch (NumberFormatException e) {
            return "";
        }
        Calendar joinDay = Calendar.getInstance();
        // Dropping the last four digits leaves the year times 10000; for a number ending in 1231,
        // the remainder gives month 12 and day 31.
        int yearPart = dateNumber / 10000 * 10000;
        int month = (dateNumber - yearPart) / 100;
        int day = dateNumber - yearPart - month * 100;
        String monthStr = CommonUtils.formatTwoDigits(month);
        String dayStr = CommonUtils.formatTwoDigits(day);
        return monthStr + "/" + dayStr;
    }

    /**
     * Views without an Integer tag are ignored; a tagged tap opens the dialog for that index.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v != null && v.getTag() != null) {
                int i = (Integer) v.getTag();
                showDetail(i);
            }
        }

    };

    public View getView() {
        return view;
    }

    /**
     * An index past the current window is ignored; each tap builds a new dialog with that day's
     * sunrise and sunset.
     */
    private void showDetail(int index) {
        if (index < weatherlist.size()) {
            OneDayDetailDialog dialog = new OneDayDetailDialog(context);
            WeatherBean bean = weatherlist.get(index);
            dialog.showWeather(bean, bean.sunrise, bean.sunset);
            dialog.show();
        }
    }


    /**
     * Width left over beside the columns when six or fewer days are shown, passed to the scroll
     * view.
     */
    int remainingWidth;

    /**
     * Empty input clears the existing cells instead of removing them. Otherwise all three
     * containers are emptied first, so repeated calls rebuild rather than append.
     */
    public void setData(WeathersBean weather) {
        if (weather == null || weather.weatherList == null || weather.weatherList.size() == 0) {
            clearItems();
            return;
        }

        this.weatherlist.clear();
        dailyContainer.removeAllViews();
        lowerContainer.removeAllViews();
        clickContainer.removeAllViews();

        weathers = weather;

        ArrayList<TemperatureBean> list = new ArrayList<TemperatureBean>();

        // Without a match for today, every entry is shown. Otherwise the window starts one day
        // before today, or at 0 if today is first. If fewer than six days remain, the last six
        // entries are used instead. Example: with 10 entries and today at 7, starting at 6 leaves
        // 4, so entries 4 to 9 are shown.
        int todayPosition = findTodayIndex(weather.weatherList);
        int indexOfYesterday = -1;
        int startIndex;
        if (todayPosition == -1) {
            weatherlist.clear();
            weatherlist.addAll(weather.weatherList);
        } else {
            startIndex = todayPosition - 1;
            indexOfYesterday = startIndex;
            try {
                if (startIndex < 0)
                    startIndex = 0;
                weatherlist.addAll(weather.weatherList.subList(startIndex, weather.weatherList.size()));
                if (weatherlist.size() < 6) {
                    weatherlist.clear();
                    if (weather.weatherList.size() > 6) {
                        weatherlist.addAll(weather.weatherList.subList(weather.weatherList.size() - 6, weather.weatherList.size()));
                    } else {
                        weatherlist.addAll(weather.weatherList);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The window may have shifted, so both markers are recomputed inside it: in the
            // example above, today becomes 3 and yesterday 2.
            todayPosition = findTodayIndex(weatherlist);
            indexOfYesterday = todayPosition - 1;
        }
        int size = weatherlist.size();
        if (size <= 6) {
            // itemWidth is the screen minus 10dp divided by six. Six items leave only the
            // remainder of that division, while four items leave about two column widths.
            remainingWidth = AppConstants.screenWidth - itemWidth * size - CommonUtils.dipToPx(context, 10);
            scrollView.setDelaWidth(remainingWidth);
        } else {
            scrollView.setDelaWidth(0);
        }

        // Each pass adds one view to each of the three containers at the same position with the
        // same tag, so day, night and click columns stay aligned.
        for (int i = 0; i < size; i++) {
            View upperView = inflater.inflate(R.layout.weather_trend_view_item_up, null);
            dailyContainer.addView(upperView, itemParams);
            upperView.setTag(i);
            upperView.setOnClickListener(itemClickListener);
            // These fields are pointed at the current cell's widgets and overwritten on every
            // pass; they do not keep earlier cells.
            weekText = (TextView) upperView.findViewById(R.id.text_1);
            dateText = (TextView) upperView.findViewById(R.id.text_2);
            upperDayTypeText = (TextView) upperView.findViewById(R.id.text_3);
            dayIconImage = (ImageView) upperView.findViewById(R.id.imageView);

            View lowerView = inflater.inflate(R.layout.weather_trend_view_item_below, null);
            lowerContainer.addView(lowerView, itemParams);
            lowerView.setTag(i);
            lowerView.setOnClickListener(itemClickListener);
            nightTypeText = (TextView) lowerView.findViewById(R.id.text_1);
            nightIconImage = (ImageView) lowerView.findViewById(R.id.imageView);

            TextView clickTarget = new TextView(context);
            clickContainer.addView(clickTarget, clickParams);
            clickTarget.setTag(i);
            clickTarget.setOnClickListener(itemClickListener);
            WeatherBean bean = this.weatherlist.get(i);
            // When today is not found, both markers are -1 and never equal a loop index, so every
            // column gets a weekday label.
            if (i == indexOfYesterday) {
                weekText.setText(context.getResources().getString(R.string.yesterday));
            } else if (i != todayPosition) {
                weekText.setText(weekdayOf(bean.date));
            } else {
                weekText.setText(context.getResources().getString(R.string.today));

            }
            dateText.setText(formatDate(weatherlist.get(i).date));

            // The mapper turns icon and type into an index into the icon table; the boolean
            // chooses the day or night mapping.
            int weatherCode = WeatherIconMapper.getWeatherCode(bean.dayicon, bean.daytype, true);
            int imageId = WeatherIconMapper.fifteenWeatherIcons[weatherCode];
            dayIconImage.setImageResource(imageId);

            String daytype = bean.daytype;
            // Types longer than five characters are cut to the first four plus an ellipsis, so six
            // characters show as five; exactly five are kept whole.
            if (daytype.length() > 5)
                daytype = daytype.substring(0, 4) + "…";

            upperDayTypeText.setText(daytype);

            String nighttype = bean.nighttype;
            if (nighttype.length() > 5)
                nighttype = nighttype.substring(0, 4) + "…";

            nightTypeText.setText(nighttype);

            weatherCode = WeatherIconMapper.getWeatherCode(bean.nighticon, bean.nighttype, false);
            imageId = WeatherIconMapper.fifteenWeatherIcons[weatherCode];
            nightIconImage.setImageResource(imageId);

            TemperatureBean temperatureData = new TemperatureBean();
            // Digits are extracted before parsing. A value that still fails to parse is stored as
            // 1000, for the high and for the low.
            String high = CommonUtils.extractNumber(bean.high);
            try {
                temperatureData.high = Integer.valueOf(high);
            } catch (Exception e) {
                temperatureData.high = 1000;
            }

            String low = CommonUtils.extractNumber(bean.low);
            try {
                temperatureData.low = Integer.valueOf(low);
            } catch (Exception e) {
                temperatureData.low = 1000;
            }

            list.add(temperatureData);
        }

        // The chart width is the column count times itemWidth, so its points line up with the
        // columns above and below; the chart also gets today's index in the window.
        temperatureView.setData(list, todayPosition, list.size() * itemWidth, CommonUtils.dipToPx(context, 160));
    }

    /**
     * Splits the yyyyMMdd number, re-parses it as a date and maps the day of week to a Chinese
     * label. Any failure, including a null or non-numeric date, returns an empty string.
     */
    private String weekdayOf(String date) {
        try {
            int dateNumber = Integer.parseInt(date);
            int year = dateNumber / 10000;
            int month = (dateNumber - year * 10000) / 100;
            int day = dateNumber - year * 10000 - month * 100;
            // Month and day are not zero-padded here; parsing with the MM and dd pattern still
            // accepts single digits.
            date = year + "-" + month + "-" + day;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date parsed = sdf.parse(date);
            Calendar c = Calendar.getInstance();
            c.setTime(parsed);
            switch (c.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    return "周日";
                case Calendar.MONDAY:
                    return "周一";
                case Calendar.TUESDAY:
                    return "周二";
                case Calendar.WEDNESDAY:
                    return "周三";
                case Calendar.THURSDAY:
                    return "周四";
                case Calendar.FRIDAY:
                    return "周五";
                case Calendar.SATURDAY:
                default:
                    return "周六";
            }
        } catch (Throwable tr) {
            return "";
        }
    }

    public void init() {
        // Every later layout step relies on this width: cells, click targets, chart width and the
        // leftover width passed to the scroll view.
        itemWidth = (AppConstants.screenWidth - CommonUtils.dipToPx(context, 10)) / 6;
        itemParams = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        clickParams = new LinearLayout.LayoutParams(itemWidth, CommonUtils.dipToPx(context, 160));

        inflater = LayoutInflater.from(context);
        view = LayoutInflater.from(context).inflate(R.layout.weather_temperature, null);

        scrollView = (CustomHorizontalScrollView) view.findViewById(R.id.horizontalScrollView);
        rootLayout = (RelativeLayout) view.findViewById(R.id.layout);
        clickContainer = (LinearLayout) view.findViewById(R.id.ll_click);
        dailyContainer = (LinearLayout) view.findViewById(R.id.linearLayout1);
        lowerContainer = (LinearLayout) view.findViewById(R.id.linearLayout2);
        temperatureView = (TemperatureView4Detail) view.findViewById(R.id.temperatureView1);

        // The root layout shares the item listener, which acts only when the tapped view carries
        // an Integer tag.
        rootLayout.setOnClickListener(itemClickListener);
    }

    /**
     * Gives the chart an empty list with no today index and zero width. It then blanks every
     * existing cell and sets the empty weather icon, keeping the cell count.
     */
    public void clearItems() {
        ArrayList<TemperatureBean> list = new ArrayList<>();
        temperatureView.setData(list, -1, list.size() * itemWidth, CommonUtils.dipToPx(context, 160));
        int len = dailyContainer.getChildCount();
        for (int i = 0; i < len; ++i) {
            View view = dailyContainer.getChildAt(i);
            dateText = (TextView) view.findViewById(R.id.text_1);
            weekText = (TextView) view.findViewById(R.id.text_2);
            upperDayTypeText = (TextView) view.findViewById(R.id.text_3);
            dayIconImage = (ImageView) view.findViewById(R.id.imageView);

            // Reads the lower container at the same index, which relies on setData adding upper
            // and lower cells in pairs.
            View nightView = lowerContainer.getChildAt(i);
            nightTypeText = (TextView) nightView.findViewById(R.id.text_1);
            nightIconImage = (ImageView) nightView.findViewById(R.id.imageView);

            dateText.setText("");
            upperDayTypeText.setText("");
            weekText.setText("");
            dayIconImage.setImageResource(R.drawable.weather_no);
            nightTypeText.setText("");
            nightIconImage.setImageResource(R.drawable.weather_no);
        }
    }
}
