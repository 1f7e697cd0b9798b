package cn.ralvitor.ecalendar.tools.weather;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.ZhishuBean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

/**
 * Dialog showing the name and detail of one weather index. The default theme is
 * no_background_dialog.
 */
public class WeatherIndexDialog extends Dialog {
    private TextView tvTitle;
    private TextView tvContent;
    private Context context;

    public WeatherIndexDialog(Context context) {
        this(context, R.style.no_background_dialog);
    }

    public WeatherIndexDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        View mLayout = LayoutInflater.from(context).inflate(R.layout.dialog_weather_index, null);
        setContentView(mLayout);
        initViews(mLayout);
        setCanceledOnTouchOutside(true);
    }

    private void initViews(View view) {
        this.tvTitle = (TextView) view.findViewById(R.id.tv_title);
        this.tvContent = (TextView) view.findViewById(R.id.tv_content);
        this.tvTitle.setTextColor(AppConstants.colorTeal);
    }

    // True when the touch lies within the window bounds, widened by the touch slop
    private boolean isOutsideTouch(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int slop = ViewConfiguration.get(this.context).getScaledWindowTouchSlop();
        View decorView = getWindow().getDecorView();
        CommonUtils.log("x:" + x + " y:" + y);
        return x >= -slop && y >= -slop && x <= decorView.getWidth() + slop && y <= decorView.getHeight() + slop;
    }

    public void setData(ZhishuBean zhishuBean) {
        if (zhishuBean != null) {
            this.tvTitle.setTextColor(AppConstants.colorTeal);
            this.tvTitle.setText(zhishuBean.name);
            this.tvContent.setText(zhishuBean.detail);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The window's views get the event first. Only on ACTION_DOWN (0), when those views
        // consumed it, the point lies within the padded bounds and the dialog is showing, is it
        // cancelled; true is then returned. All other events are not dispatched again: a consumed
        // one ends here and the rest go to onTouchEvent, as in Dialog.
        boolean consumed = getWindow().superDispatchTouchEvent(ev);
        if (consumed && ev.getAction() == 0 && isOutsideTouch(ev) && isShowing()) {
            cancel();
            return true;
        }
        return consumed || onTouchEvent(ev);
    }
}
