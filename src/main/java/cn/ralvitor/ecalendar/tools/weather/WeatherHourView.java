/*
 * Builds the 24-hour weather panel: it finds the highest and lowest hourly temperature, shows them
 * as labels, and hands the hourly list, the whole WeathersBean and both extremes to
 * Today24HourView for drawing. The CustomHorizontalScrollView is given that chart and the
 * temperature row as linked views. With no hourly data the content area is hidden instead.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.WeatherHourBean;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.common.customviews.CustomHorizontalScrollView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;

public class WeatherHourView {
    private TextView tvLow;
    private TextView tvHigh;
    private ArrayList<WeatherHourBean> hourList;
    private LinearLayout linearLayout;
    private RelativeLayout relativeLayout;
    private View view;
    private Context context;
    private CustomHorizontalScrollView scrollView;
    private Today24HourView today24HourView;
    private WeathersBean weathersBean;


    public WeatherHourView(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        this.view = View.inflate(this.context, R.layout.view_weather_hour, null);
        this.linearLayout = (LinearLayout) this.view.findViewById(R.id.ll_temp);
        this.tvHigh = (TextView) this.view.findViewById(R.id.tv_high);
        this.tvLow = (TextView) this.view.findViewById(R.id.tv_low);
        this.scrollView = (CustomHorizontalScrollView) this.view.findViewById(R.id.indexHorizontalScrollView);
        this.today24HourView = (Today24HourView) this.view.findViewById(R.id.today24HourView);
        this.scrollView.setPageInfo("cn.ralvitor.ecalendar.tools.weather.WeatherHourView", "hour");
        this.scrollView.setLinkedViews(this.today24HourView, this.linearLayout);
        this.relativeLayout = (RelativeLayout) this.view.findViewById(R.id.ll_content);
    }

    /**
     * Hides only the content area; the root returned by getView stays in place.
     */
    private void showError() {
        CommonUtils.logError("获取24时天气失败");
        this.relativeLayout.setVisibility(View.GONE);
    }

    public View getView() {
        return this.view;
    }

    /**
     * The bean is stored on both paths, so weathersBean reflects the last call even when it had no
     * hourly data.
     */
    public void setData(WeathersBean data) {
        if (data == null || data.hourBeansList == null || data.hourBeansList.size() == 0) {
            showError();
            this.weathersBean = data;
            return;
        }
        this.relativeLayout.setVisibility(View.VISIBLE);
        this.weathersBean = data;
        this.hourList = data.hourBeansList;
        // The start values sit outside the usual range so the first real reading replaces them; if
        // every reading is 1000 or more, the labels show -100° and 100°. For readings 18, 25 and
        // 1000, max is 25 and min is 18. Each wthr must be an integer string.
        int maxTemp = -100;
        int minTemp = 100;
        // Values of 1000 and above are not real temperatures and are skipped
        for (int i = 0; i < this.hourList.size(); i++) {
            int temp = Integer.valueOf(this.hourList.get(i).wthr).intValue();
            if (temp < 1000 && temp > maxTemp) {
                maxTemp = temp;
            }
            if (temp < 1000 && temp < minTemp) {
                minTemp = temp;
            }
        }
        this.tvHigh.setText(maxTemp + "°");
        this.tvLow.setText(minTemp + "°");
        this.today24HourView.setHourlyData(this.hourList, this.weathersBean, maxTemp, minTemp);
    }
}
