/*
 * Shows one weather alarm in a dialog: an icon loaded from a URL, a title built from the alarm
 * type and degree, a reformatted publish time, the detail text and an optional description. The
 * constructor inflates the layout, sets it as content and binds the child views, and it makes the
 * dialog cancel when touched outside; setData then fills it.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.WeatherAlarmBean;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.weather.cool.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WeatherAlarmDialog extends Dialog {
    private TextView TextView3;
    private TextView TextView6;
    private Context context;
    private ETNetworkImageView ivAlarmIcon;
    private LayoutInflater mInflater;
    private View mLayout;
    private TextView tvTitle;
    private TextView tvDate;

    public WeatherAlarmDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.mLayout = this.mInflater.inflate(R.layout.weather_alarm, null);
        setContentView(this.mLayout);
        initViews(this.mLayout);
        setCanceledOnTouchOutside(true);
    }

    private void initViews(View view) {
        this.ivAlarmIcon = (ETNetworkImageView) view.findViewById(R.id.imageView1);
        this.tvTitle = (TextView) view.findViewById(R.id.textView1);
        this.tvDate = (TextView) view.findViewById(R.id.textView_date);
        this.TextView3 = (TextView) view.findViewById(R.id.textView3);
        this.TextView6 = (TextView) view.findViewById(R.id.textView6);
    }

    public void setData(WeatherAlarmBean alarmData) {
        // A null bean leaves the previous content in place.
        if (alarmData != null) {
            this.ivAlarmIcon.loadImage(alarmData.imgUrl, R.drawable.weather_ic_alert);
            this.tvTitle.setText(alarmData.alarmType + alarmData.alarmDegree + this.context.getString(R.string.weather_alarm_yujing));
            // Both formats use the default locale and time zone, so only the layout of the time
            // changes: a full date-time with seconds goes in, and month, day, hour and minute come
            // out.
            SimpleDateFormat sdfInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdfOutPut = new SimpleDateFormat("MM月dd日 HH:mm");
            Date date = null;
            try {
                date = sdfInput.parse(alarmData.time);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.tvDate.setText((date != null ? sdfOutPut.format(date) : "") + this.context.getString(R.string.publish));
            this.TextView3.setText(alarmData.detail);
            if (alarmData.desc != null) {
                this.TextView6.setText(alarmData.desc);
            } else {
                this.TextView6.setText("");
            }
        }
    }

    /**
     * Passes events on unchanged; the outside-touch cancel comes from setCanceledOnTouchOutside in
     * the constructor.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
