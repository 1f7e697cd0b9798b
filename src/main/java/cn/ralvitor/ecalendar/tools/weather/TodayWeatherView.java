/*
 * Shows today's weather in one inflated panel. The constructor inflates the layout and binds its
 * widgets through initViews, and updateData then fills them from a WeathersBean. It picks today's
 * entry, prefers observed values over forecast ones, and shows or hides the alarm row and the
 * minute-rain row. The bean from the last updateData call is kept, so a later tap on the alarm row
 * opens a dialog with that alarm. A tap on the rain row starts the rain detail activity, and
 * getView hands the root view to the host.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.logger.Logger;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.bean.WeatherBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.weather.cool.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registers itself as the click listener for the temperature block, the minute-rain row and the
 * alarm row, then tells them apart by view id in onClick.
 */
public class TodayWeatherView implements View.OnClickListener {
    private Context context;
    /**
     * Holds the bean from the latest updateData call, even one with an empty list; showAlarm reads
     * its alarm data.
     */
    private WeathersBean weathers;
    private TextView refreshTimeText; // 刷新时间text

    private TextView alarmText;
    private TextView nowTempText; // 当前温度
    private TextView highTempText; // 最高温度
    private TextView lowTempText; // 最低温度
    private TextView nowWeatherText; // 当前天气
    private TextView windText; // 风向
    private TextView windLevelText; // 风力
    private TextView humidityText;
    private TextView bodyTempText;

    private ETNetworkImageView alarmImage;
    private WeatherAlarmDialog alarmDialog;
    private LinearLayout alarmLayout;

    private View view;
    /**
     * Formats the refresh time as month-day hour:minute; the localized update suffix follows it in
     * the text.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
    private LinearLayout minRainLayout;
    private TextView minRainText;
    private ImageView minRainImage;

    public TodayWeatherView(Context context) {
        this.context = context;
        // Inflated with no parent, so the host that gets it from getView must attach it.
        view = LayoutInflater.from(context).inflate(R.layout.weather_today_view, null);
        initViews();
    }

    private void initViews() {
        alarmLayout = (LinearLayout) view.findViewById(R.id.layout_weather_alarm);
        view.findViewById(R.id.rl_temp).setOnClickListener(this);
        refreshTimeText = (TextView) view.findViewById(R.id.tv_refreshtime);
        alarmText = (TextView) view.findViewById(R.id.tv_weather_alarm);
        nowTempText = (TextView) view.findViewById(R.id.tv_nowtemp);
        highTempText = (TextView) view.findViewById(R.id.tv_high);
        lowTempText = (TextView) view.findViewById(R.id.tv_low);
        nowWeatherText = (TextView) view.findViewById(R.id.tv_nowweather);
        windText = (TextView) view.findViewById(R.id.tv_feng);
        windLevelText = (TextView) view.findViewById(R.id.tv_feng_li);
        humidityText = (TextView) view.findViewById(R.id.tv_shidu);
        bodyTempText = (TextView) view.findViewById(R.id.tv_tigan);
        alarmImage = (ETNetworkImageView) view.findViewById(R.id.iv_alarm);
        minRainLayout = (LinearLayout) view.findViewById(R.id.weather_min_rain_layout);
        minRainText = (TextView) view.findViewById(R.id.weather_min_rain_txt);
        minRainImage = (ImageView) view.findViewById(R.id.weather_min_rain_img);
        // Caps the rain text width at the screen width minus a fixed dimension, so a long
        // description cannot push the row past the screen.
        minRainText.setMaxWidth(AppConstants.screenWidth - context.getResources().getDimensionPixelSize(R.dimen.common_len_150px));
        minRainLayout.setOnClickListener(this);
        // The asset font is loaded on each construction and used only for the large
        // current-temperature text.
        Typeface font = Typeface.createFromAsset(context.getResources().getAssets(),
                "etouch_light.ttf");
        nowTempText.setTypeface(font);
        alarmLayout.setOnClickListener(this);
    }

    /**
     * Opens only when the stored bean has non-empty alarm text. The dialog is built on first use
     * and then reused, with fresh alarm data set before each show.
     */
    public void showAlarm() {
        if (weathers != null && weathers.alarmBean != null && !TextUtils.isEmpty(weathers.alarmBean.alarmText)) {
            if (alarmDialog == null) {
                alarmDialog = new WeatherAlarmDialog(context, R.style.Theme_CustomDialog);
            }
            alarmDialog.setData(weathers.alarmBean);
            alarmDialog.show();
        }
    }

    /**
     * Every step runs inside one try block and any exception is only logged, so a failure partway
     * leaves the later widgets with their earlier values.
     */
    public void updateData(WeathersBean weathers, AdDex24Bean aDay, AdDex24Bean ade) {
        try {
            // With no usable list the bean is still stored, but no widget changes, so the panel
            // keeps showing the previous data.
            if (weathers == null || weathers.weatherList == null || weathers.weatherList.size() == 0) {
                CommonUtils.log("获取今日天气详情失败");
                this.weathers = weathers;
                return;
            }

            this.weathers = weathers;
            // -1 means no entry matched today, so the first entry is used; an index past the list
            // ends the update before any widget is set.
            int today = weathers.getTodayPosition();
            if (today == -1) {
                today = 0;
            }
            if (today >= weathers.weatherList.size())
                return;

            WeatherBean weatherBean = weathers.weatherList.get(today);
            // The result decides whether the night or the day fields supply the weather type and,
            // further down, the wind.
            boolean isDay = CommonUtils.isDaytime(weatherBean);

            String observetype = "";
            // The observed weather type wins over the forecast type whenever it is non-empty.
            if (!TextUtils.isEmpty(weathers.observeType)) {
                observetype = weathers.observeType;
            } else {
                if (isDay) {
                    observetype = weatherBean.daytype;
                } else {
                    observetype = weatherBean.nighttype;
                }
            }
            nowWeatherText.setText(observetype);

            try {
                // Clamps the observed temperature into the forecast range. With high 28, an
                // observation of 30 shows 28. With low 15 and high 25, an observation of 12 shows
                // 15, and 20 shows 20. Low is parsed only when the observation is not above high.
                int observeTemp = Integer.parseInt(weathers.wendu);

                int high = Integer.parseInt(weatherBean.high);
                if (observeTemp > high) {
                    nowTempText.setText(high + "");
                } else {
                    int low = Integer.parseInt(weatherBean.low);
                    if (observeTemp >= low) {
                        nowTempText.setText(observeTemp + "");
                    } else {
                        nowTempText.setText(low + "");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // If any of the three numbers fails to parse, the raw observed string is shown
                // unclamped.
                nowTempText.setText(weathers.wendu);
            }
            highTempText.setText("最高 " + weatherBean.high + "°");
            lowTempText.setText("最低 " + weatherBean.low + "°");

            // An index of 0 or 1 uses the live observation fields for wind, humidity and
            // feels-like temperature. From 2 on, humidity and feels-like show the wu string, and
            // wind comes from the entry's day or night forecast.
            if (today < 2) {
                windText.setText(weathers.fengxiang);
                windLevelText.setText(weathers.fengli);

                if (TextUtils.isEmpty(weathers.shidu)) {
                    humidityText.setText(R.string.wu);
                } else {
                    humidityText.setText(weathers.shidu);
                }

                if (TextUtils.isEmpty(weathers.tigan)) {
                    bodyTempText.setText(R.string.wu);
                } else {
                    bodyTempText.setText(weathers.tigan + "°");
                }
            } else {
                humidityText.setText(R.string.wu);
                bodyTempText.setText(R.string.wu);
                if (isDay) {
                    windText.setText(weatherBean.dayfx);
                    windLevelText.setText(weatherBean.dayfl);
                } else {
                    windText.setText(weatherBean.nightfx);
                    windLevelText.setText(weatherBean.nightfl);
                }
            }

            try {
                // updatetime is read as epoch milliseconds; if formatting fails, the refresh label
                // keeps its previous text.
                String timeStr = dateFormat.format(new Date(weathers.updatetime));
                refreshTimeText.setText(timeStr + this.context.getString(R.string.str_user_center_update));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The alarm row is shown only when the alarm time lies within 24 hours before or after
            // now. An alarm from 30 hours ago is hidden, and an unparsable or missing time also
            // hides it.
            if (weathers.alarmBean != null) {
                SimpleDateFormat alarmTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long now = System.currentTimeMillis();
                // 1000 * 3600 * 24 is 86,400,000, which still fits in an int before widening to
                // long.
                long beforeDay = now - (1000 * 3600 * 24);
                long afterDay = now + (1000 * 3600 * 24);
                try {
                    long alarmTime = alarmTimeFormat.parse(weathers.alarmBean.time).getTime();
                    if (beforeDay <= alarmTime && alarmTime <= afterDay) {
                        alarmLayout.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(weathers.alarmBean.imgUrl)) {
                            alarmImage.setVisibility(View.GONE);
                        } else {
                            alarmImage.setVisibility(View.VISIBLE);
                            alarmImage.loadImage(weathers.alarmBean.imgUrl, R.drawable.blank);
                        }
                        // The label joins alarm type, degree and the localized warning suffix with
                        // no separators.
                        String alarmString = weathers.alarmBean.alarmType + weathers.alarmBean.alarmDegree + context.getString(R.string.weather_alarm_yujing);
                        alarmText.setText(alarmString);
                    } else {
                        alarmLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    alarmLayout.setVisibility(View.GONE);
                }
            } else {
                alarmLayout.setVisibility(View.GONE);
            }
            // The rain row is shown only with a non-empty short description. The icon's drawable
            // is cast to an animation and started each time the row is shown.
            if (weathers.weatherMinuteBean != null && !StringUtils.isEmpty(weathers.weatherMinuteBean.short_desc)) {
                minRainText.setText(weathers.weatherMinuteBean.short_desc);
                minRainText.setVisibility(View.VISIBLE);
                minRainImage.setVisibility(View.VISIBLE);
                minRainLayout.setVisibility(View.VISIBLE);
                AnimationDrawable anim = (AnimationDrawable) minRainImage.getDrawable();
                if (anim != null)
                    anim.start();
            } else {
                minRainImage.setVisibility(View.GONE);
                minRainText.setVisibility(View.GONE);
                minRainLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public View getView() {
        return view;
    }

    @Override
    public void onClick(View v) {
        // Alarm row taps open the alarm dialog and rain row taps open the rain detail screen; taps
        // on the temperature block match neither branch.
        if (v.getId() == R.id.layout_weather_alarm) {
            showAlarm();
        } else if (v.getId() == R.id.weather_min_rain_layout) {
            context.startActivity(new Intent(context, WeatherRainDetailActivity.class));
        }
    }
}
