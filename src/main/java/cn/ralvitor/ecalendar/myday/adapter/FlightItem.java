/*
 * Binds flight rows using its own FlightHolder rather than the shared ViewHolder. On first inflate
 * it looks up the ten text views and tags the row with the holder. Every bind then copies the
 * flight bean's cities, stations, times, status and names into those views and formats the entry's
 * date. The flightHolder field is overwritten on each call and refers to the row most recently
 * bound.
 */
package cn.ralvitor.ecalendar.myday.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableFlightBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

public class FlightItem extends ItemView {
	FlightHolder flightHolder;

	@Override
	public View getView(Context mContext, EcalendarTableDataBean data,
			BaseAdapter adapter, View convertView, boolean todayPage,
			int position) {

		if (convertView == null) {
			flightHolder = new FlightHolder();
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.myday_item_flight, null);
			flightHolder.startLocationText = (TextView) convertView.findViewById(R.id.tv_start_location);
			flightHolder.startTimeText = (TextView) convertView.findViewById(R.id.tv_start_time);
			flightHolder.startAirportText = (TextView) convertView.findViewById(R.id.tv_start_jichang);
			flightHolder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
			flightHolder.endLocationText = (TextView) convertView.findViewById(R.id.tv_end_location);
			flightHolder.endTimeText = (TextView) convertView.findViewById(R.id.tv_end_time);
			flightHolder.endAirportText = (TextView) convertView.findViewById(R.id.tv_end_jichang);
			flightHolder.statusText = (TextView) convertView.findViewById(R.id.tv_zhundian);
			flightHolder.planeNameText = (TextView) convertView.findViewById(R.id.tv_plane_name);
			flightHolder.flightNoText = (TextView) convertView.findViewById(R.id.tv_flight);
			convertView.setTag(flightHolder);
		} else {
			// A recycled row must have been built by this class, since its tag is cast to
			// FlightHolder.
			flightHolder = (FlightHolder) convertView.getTag();
		}
		// Callers must pass an EcalendarTableFlightBean; any other bean fails this cast.
		EcalendarTableFlightBean flightBean = (EcalendarTableFlightBean) data;
		flightHolder.startLocationText.setText(flightBean.flight_start_city);
		// Times are built from separate hour and minute fields through CommonUtils.formatTime.
		flightHolder.startTimeText
				.setText(CommonUtils.formatTime(flightBean.start_hour,
						flightBean.start_min));
		flightHolder.startAirportText.setText(flightBean.flight_start_station);

		flightHolder.endLocationText.setText(flightBean.flight_end_city);
		flightHolder.endTimeText
				.setText(CommonUtils.formatTime(flightBean.end_hour,
						flightBean.end_min));
		flightHolder.endAirportText.setText(flightBean.flight_end_station);

		flightHolder.planeNameText.setText(flightBean.flight_name);
		flightHolder.flightNoText.setText(flightBean.flight_complany);
		flightHolder.statusText.setText(flightBean.status);

		// The date comes from the base bean's normal-calendar year, month and day fields, not from
		// any flight-specific field.
		flightHolder.dateText.setText(CommonUtils.formatDate(mContext,
				true, true, true, data.cnb_normalYear, data.cnb_normalMonth,
				data.cnb_normalDate));
		return convertView;
	}

	/**
	 * Keeps the row's text views so that rebinding a recycled row skips the findViewById lookups.
	 */
	class FlightHolder {
		TextView startLocationText;
		TextView startTimeText;
		TextView startAirportText;
		TextView dateText;
		TextView endLocationText;
		TextView endTimeText;
		TextView endAirportText;
		TextView statusText;
		TextView planeNameText;
		TextView flightNoText;
	}

}
