/*
 * Fills an inflated air-quality panel from a WeatherEnvironmentBean with the AQI number, its level
 * name, the main pollutants, a suggestion and a bar showing the value. The constructor loads the
 * level names and inflates the layout before initViews looks up the child views, so setData works
 * only after construction, and getView hands the panel to its host.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.WeatherEnvironmentBean;
import cn.weather.cool.R;

public class AirQualityView {
    private TextView tvAqi;
    private AirQualityMonitorBarView aqiBar;
    private TextView tvSuggestion;
    private TextView tvPollutant;
    private TextView tvLevel;
    private Context context;
    /**
     * Level names in AQI band order; getLevelName reads indexes 0 to 5, so the array resource
     * needs at least six entries.
     */
    private String[] mLevelNames;
    private View mView;

    public AirQualityView(Context context) {
        this.context = context;
        this.mLevelNames = this.context.getResources().getStringArray(R.array.weather_enviroment_level);
        this.mView = LayoutInflater.from(this.context).inflate(R.layout.view_weather_environment, null);
        initViews();
    }

    /**
     * Maps an AQI to a band by upper bounds: up to 50 gives index 0, 51-100 index 1, 101-150 index
     * 2, 151-200 index 3, 201-300 index 4, 301-500 index 5, and above 500 an empty string. For
     * example, 120 passes the first two checks and lands on index 2, and a negative value counts
     * as index 0.
     */
    private String getLevelName(int aqi) {
        String levelName = "";
        if (aqi <= 50) {
            return this.mLevelNames[0];
        }
        if (aqi <= 50 || aqi > 100) {
            if (aqi <= 100 || aqi > 150) {
                if (aqi <= 150 || aqi > 200) {
                    if (aqi <= 200 || aqi > 300) {
                        return (aqi <= 300 || aqi > 500) ? levelName : this.mLevelNames[5];
                    } else {
                        return this.mLevelNames[4];
                    }
                } else {
                    return this.mLevelNames[3];
                }
            } else {
                return this.mLevelNames[2];
            }
        } else {
            return this.mLevelNames[1];
        }
    }

    private void initViews() {
        this.tvAqi = (TextView) this.mView.findViewById(R.id.textView1);
        this.tvPollutant = (TextView) this.mView.findViewById(R.id.textView3);
        this.tvSuggestion = (TextView) this.mView.findViewById(R.id.tv_suggestion);
        this.aqiBar = (AirQualityMonitorBarView) this.mView.findViewById(R.id.airQualityMonitorView1);
        this.tvLevel = (TextView) this.mView.findViewById(R.id.textView9);
    }

    public View getView() {
        return this.mView;
    }

    /**
     * environmentData must not be null. A missing or non-numeric aqi sets the bar to 0 and the
     * level label to "--", while the raw aqi text still shows, so "12a" displays as is with level
     * "--".
     */
    public void setData(WeatherEnvironmentBean environmentData) {
        try {
            this.aqiBar.setValue(Integer.valueOf(environmentData.aqi).intValue());
        } catch (Exception e) {
            this.aqiBar.setValue(0);
        }
        this.tvAqi.setText(TextUtils.isEmpty(environmentData.aqi) ? "--" : environmentData.aqi);
        this.tvPollutant.setText(TextUtils.isEmpty(environmentData.MajorPollutants) ? "--" : environmentData.MajorPollutants);
        this.tvSuggestion.setText(TextUtils.isEmpty(environmentData.suggest) ? "--" : environmentData.suggest);
        if (!TextUtils.isEmpty(environmentData.aqi)) {
            try {
                this.tvLevel.setText("[" + getLevelName(Integer.valueOf(environmentData.aqi).intValue()) + "]");
                return;
            } catch (Exception e) {
            }
        }
        this.tvLevel.setText("--");
    }
}
