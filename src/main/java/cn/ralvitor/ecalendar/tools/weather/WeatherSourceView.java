/*
 * Shows where the weather data comes from, as a "from" line with the source title and an optional
 * icon, and opens the source's URL in WebViewActivity when the row is tapped. bindData stores the
 * WeathersBean that onClick later reads, so taps before the first bind do nothing.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.WeathersBean;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.weather.cool.R;

public class WeatherSourceView implements View.OnClickListener {
    private Context context;
    private ETNetworkImageView iv_icon;
    private LinearLayout layout_source;
    private View mView;
    private WeathersBean mWeathers;
    private TextView tv_from;

    public WeatherSourceView(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        this.mView = LayoutInflater.from(this.context).inflate(R.layout.weather_source_view, null);
        this.layout_source = (LinearLayout) this.mView.findViewById(R.id.layout);
        this.iv_icon = (ETNetworkImageView) this.mView.findViewById(R.id.imageView);
        this.tv_from = (TextView) this.mView.findViewById(R.id.tv_from);
        // Clicks anywhere on the row layout reach onClick through this listener.
        this.layout_source.setOnClickListener(this);
    }

    public View getView() {
        return this.mView;
    }

    /**
     * weathers must not be null; the text is the resource prefix followed by source_title.
     */
    public void bindData(WeathersBean weathers) {
        this.mWeathers = weathers;
        this.tv_from.setText(this.context.getString(R.string.weather_source_come_from) + weathers.source_title);
        // With no icon URL the icon is hidden and no load is started.
        if (TextUtils.isEmpty(weathers.source_icon)) {
            this.iv_icon.setVisibility(View.GONE);
            return;
        }
        this.iv_icon.setVisibility(View.VISIBLE);
        this.iv_icon.loadImage(weathers.source_icon, -1);
    }

    @Override
    public void onClick(View v) {
        // Only the source row is handled, and only after bindData has stored a bean.
        if (v.getId() != R.id.layout || this.mWeathers == null) {
            return;
        }
        // The page gets the source title and URL through the "webTitle" and "webUrl" extras.
        Intent intent = new Intent(this.context, WebViewActivity.class);
        intent.putExtra("webTitle", this.mWeathers.source_title);
        intent.putExtra("webUrl", this.mWeathers.source_url);
        // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }
}
