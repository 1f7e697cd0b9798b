/*
 * Shows the same color list as the weather status screen, using the configure_statusbar_weather
 * layouts and the weather_status_text_colors array, but reads and writes the weekly text color
 * index instead. onCreate binds ColorListAdapter to listView1. Tapping a row saves its position
 * minus one, sets RESULT_OK and finishes. getView ticks the row matching the stored weekly index.
 * onDestroy sends a broadcast action that differs from the weather screen's.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.weather.cool.R;

/**
 * 配置常驻栏文字颜色
 */
public class ConfigureStatusBarWeeklyActivity extends EFragmentActivity {
	/**
	 * Same list as the weather screen, with the same layout and color array, but the choice is
	 * stored through setWeeklyTextColorIndex.
	 */
	private Context context;
	/**
	 * Settings object used by both the click listener, which writes the weekly index, and getView,
	 * which reads it for each row.
	 */
	private CalendarSettings settings = null;
	private ColorListAdapter adapter = null;
	/**
	 * Taken from the activity and used by the adapter to inflate each row.
	 */
	private LayoutInflater inflater;
	private String[] textColors;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configure_statusbar_weather);
		context = this;
		settings = CalendarSettings.getInstance(context);
		// The adapter can exist before textColors is filled because setAdapter, called after the
		// array is loaded, is the first thing that asks it for a count.
		adapter = new ColorListAdapter();
		inflater = getLayoutInflater();
		textColors = getResources().getStringArray(R.array.weather_status_text_colors);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 保存的值比列表位置小 1
				settings.setWeeklyTextColorIndex(position-1);
				setResult(RESULT_OK);
				// Finishing triggers onDestroy and its broadcast, so the receiver sees the index
				// that was just saved.
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sent on every destroy, not only after a selection, so backing out also emits it.
		BroadcastUtils.sendBroadcastAction(ConfigureStatusBarWeeklyActivity.this, "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_viewHideWeeklyNotification");
	}

	/**
	 * Adapter over textColors; item ids are the positions and getItem returns the color label.
	 */
	class ColorListAdapter extends BaseAdapter {
		/**
		 * A single holder reused across getView calls; it is reassigned each time, so it only
		 * holds the row being bound.
		 */
		ViewHolder holder = null;

		@Override
		public int getCount() {
			return textColors.length;
		}

		@Override
		public Object getItem(int position) {
			return textColors[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when there is nothing to recycle and caches its views in the tag
			// for later reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.configure_statusbar_weather_item, null);
				holder.label = (TextView) convertView.findViewById(R.id.textView1);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.label.setText(textColors[position]);

			// The stored weekly index is one less than the row position, so -1 ticks row 0 and 4
			// ticks row 5. The else branch clears rows that were recycled while ticked.
			if (settings.getWeeklyTextColorIndex() == (position-1)) {
				holder.checkBox.setChecked(true);
			} else {
				holder.checkBox.setChecked(false);
			}

			return convertView;
		}

		class ViewHolder {
			TextView label;
			CheckBox checkBox;
		}
	}
}
