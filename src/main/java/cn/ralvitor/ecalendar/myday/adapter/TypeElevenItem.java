/*
 * Builds the weather row of the My Day timeline. getView inflates the layout only when no row is
 * recycled and keeps its widgets in an ItemDispatcher.ViewHolder stored as the view's tag. It then
 * fills them from the item, cast to EcalendarTableDataOtherBean, and sets each visibility on every
 * bind so a recycled row keeps nothing from an earlier item.
 */
package cn.ralvitor.ecalendar.myday.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableDataOtherBean;
import cn.ralvitor.ecalendar.myday.adapter.ItemDispatcher.ViewHolder;
import cn.weather.cool.R;

/**
 * Row for dispatcher type 11, the day's weather: icon, city, weather and temperatures, air
 * quality and any warning. With no city set it asks for one.
 */
public class TypeElevenItem extends ItemView {

	@Override
	public View getView(Context mContext, EcalendarTableDataBean data, BaseAdapter adapter, View convertView, boolean todayPage, int position) {
		// With no row to recycle, the layout is inflated and its six widgets are looked up once,
		// so later binds can skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.myday_timeline_item_weather, null);
			holder.iconLeft = (ImageView) convertView.findViewById(R.id.iv_myday_item_weather_icon);
			holder.locationText = (TextView) convertView.findViewById(R.id.tv_myday_item_weather_city);
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_myday_item_weather);
			holder.subtitleText = (TextView) convertView.findViewById(R.id.tv_myday_item_weather_temp);
			holder.textFirst = (TextView) convertView.findViewById(R.id.tv_myday_item_weather_aqi);
			holder.textSecond = (TextView) convertView.findViewById(R.id.tv_myday_item_weather_warn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The cast expects an EcalendarTableDataOtherBean; any other bean type throws
		// ClassCastException.
		EcalendarTableDataOtherBean weather = (EcalendarTableDataOtherBean) data;
		// With no city, the texts are cleared and the icon and both extra lines are hidden,
		// because a recycled row may still show another city's weather.
		if (TextUtils.isEmpty(weather.city)) {
			holder.iconLeft.setVisibility(View.GONE);
			holder.locationText.setText(R.string.myday_weather_add_city);
			holder.titleText.setText("");
			holder.subtitleText.setText("");
			holder.textFirst.setVisibility(View.GONE);
			holder.textSecond.setVisibility(View.GONE);
			return convertView;
		}
		// An id of zero or less means there is no icon resource, so the icon is hidden rather than
		// left showing a recycled picture.
		if (weather.weatherTypeIconId > 0) {
			holder.iconLeft.setImageResource(weather.weatherTypeIconId);
			holder.iconLeft.setVisibility(View.VISIBLE);
		} else {
			holder.iconLeft.setVisibility(View.GONE);
		}
		holder.locationText.setText(weather.city);
		// The current temperature follows the weather after one space, so "Sunny" with temp "25°"
		// gives "Sunny 25°"; an empty temp adds nothing.
		holder.titleText.setText(weather.weather + (TextUtils.isEmpty(weather.temp) ? "" : " " + weather.temp));
		holder.subtitleText.setText(weather.tempHighAndLow);
		holder.textFirst.setText(weather.zhishu);
		// The air quality and warning lines show only when their text is non-empty.
		holder.textFirst.setVisibility(TextUtils.isEmpty(weather.zhishu) ? View.GONE : View.VISIBLE);
		holder.textSecond.setText(weather.warn);
		holder.textSecond.setVisibility(TextUtils.isEmpty(weather.warn) ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
