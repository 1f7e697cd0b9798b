/*
 * Lists the entries of the weather_status_text_colors string array, one row each with a label and
 * a checkbox. The row whose position minus one equals the stored weather text color index is
 * ticked. onCreate attaches ColorListAdapter to listView1 and installs a click listener. The
 * listener saves the tapped position minus one, sets RESULT_OK and finishes. The adapter reads the
 * textColors and settings fields that onCreate assigns. Whenever the activity is destroyed it
 * sends a fixed broadcast action through BroadcastUtils.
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
 * 配置天气常驻栏文字颜色
 */
public class ConfigureStatusBarWeatherActivity extends EFragmentActivity {
	/**
	 * Lets the user pick one entry from weather_status_text_colors and stores it through
	 * setWeatherTextColorIndex.
	 */
	private Context context;
	/**
	 * Shared settings object: the click listener writes the weather text color index through it
	 * and getView reads it back for every row.
	 */
	private CalendarSettings settings = null;
	private ColorListAdapter adapter = null;
	private LayoutInflater inflater;
	private String[] textColors;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configure_statusbar_weather);
		context = this;
		settings = CalendarSettings.getInstance(context);
		// The adapter is built before textColors is loaded; this works because the array is first
		// read when setAdapter hands the adapter to the list, after the load below.
		adapter = new ColorListAdapter();
		inflater = getLayoutInflater();
		textColors = getResources().getStringArray(R.array.weather_status_text_colors);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 保存的值比列表位置小 1
				settings.setWeatherTextColorIndex(position - 1);
				setResult(RESULT_OK);
				// finish leads to onDestroy, which sends the broadcast after the new index is
				// stored.
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This runs on every destroy, so the broadcast also goes out when the user leaves without
		// picking a color.
		BroadcastUtils.sendBroadcastAction(ConfigureStatusBarWeatherActivity.this, "cn.ralvitor.ecalendar.longshi_CC_ETOUCH_ECALENDAR_viewHideNotification");
	}

	/**
	 * Adapter over textColors; getItem returns the label string and item ids are simply the
	 * positions.
	 */
	class ColorListAdapter extends BaseAdapter {
		/**
		 * One holder field is shared by all rows and overwritten on each getView call, so it only
		 * refers to the row currently being bound.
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
			// New rows are inflated once and keep their ViewHolder in the view tag, so recycled
			// rows skip the findViewById lookups.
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

			// Row 0 is ticked when the stored index is -1, and a stored index of 2 ticks row 3.
			// Every other row is unticked explicitly because a recycled row may still show its old
			// checked state.
			if (settings.getWeatherTextColorIndex() == (position - 1)) {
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
