/*
 * Weekday picker that receives a "selected" boolean array, shows the zhouX2 names with check marks
 * and toggles a day on each tap. The all button checks or clears every day at once. allSelected
 * records whether every day is checked, and handler messages 1000 and 1001 switch the all button's
 * label to match. The back button, the back key and onBeforeFinish each store the flags as the
 * "selected" result.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.weather.cool.R;

import java.util.ArrayList;

public class SettingNoticeRepeatYourselfActivity extends EFragmentActivity implements View.OnClickListener{
	private LinearLayout rootLayout;
	private Button backButton;
	private Button allButton;
	
	class WeekItem {
		String text;
		boolean selected;
	}
	
	class WeekViewHolder {
		TextView textView;
		ImageView checkIcon;
	}
	
	class WeekAdapter extends BaseAdapter {

		private WeekViewHolder holder;
		
		ArrayList<WeekItem> items = null;
		
		public void setItems(ArrayList<WeekItem> items){
			this.items=items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new WeekViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.notice_advance_listview, null);
				holder.textView = (TextView) convertView.findViewById(R.id.text_select);
				holder.checkIcon = (ImageView) convertView.findViewById(R.id.imageView_isSelected);
				convertView.setTag(holder);
			}else {
				holder = (WeekViewHolder) convertView.getTag();
			}
			
			WeekItem item = items.get(position);
			holder.textView.setText(item.text);
			if (item.selected) {
				holder.checkIcon.setVisibility(View.VISIBLE);
			}else {
				holder.checkIcon.setVisibility(View.GONE);
			}
			return  convertView;

		}
	
	}
	
	private WeekAdapter adapter;
	private ListView weekListView;
	private String[] weekNames;
	
	private ArrayList<WeekItem> items = new ArrayList<>();
	
	/**
	 * True only while every weekday row is checked.
	 */
	private boolean allSelected = false;
	
	/**
	 * Replaced in onCreate by the incoming array. initData indexes it by weekNames position, so it
	 * must have at least as many entries as weekNames.
	 */
	boolean []selectedDays = new boolean[]{
		false,false,false,false,false,false,false
	};
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 1000 is sent when every day is checked and 1001 when one is cleared.
			case 1000:
				allButton.setText("取消全选");
				break;
			case 1001:
				allButton.setText("全选");
				break;
			default:
				break;
			}
		}
		
	};

	private void initData() {
		weekNames = getResources().getStringArray(R.array.zhouX2);
		int len = weekNames.length;
		for (int i = 0; i < len; i++) {
			WeekItem item = new WeekItem();
			item.text = weekNames[i];
			if (selectedDays[i]) {
				item.selected = true;
			}
			items.add(item);
		}
	}
	
	private void initViews(){
		rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		applyTheme(rootLayout);
		
		backButton = (Button) findViewById(R.id.btn_back);
		allButton = (Button) findViewById(R.id.btn_all);
		// Breaks at the first unchecked row, so allSelected is set only when the scan reaches the
		// last index with every row checked. Example: seven checked rows send 1000 at i = 6.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).selected) {
				if (i==items.size()-1) {
					handler.sendEmptyMessage(1000);
					allSelected = true;
				}
			}else {
				break;
			}
		}
		backButton.setOnClickListener(this);
		allButton.setOnClickListener(this);
		
		weekListView = (ListView) findViewById(R.id.list_notice_yourself);
		if (adapter==null) {
			adapter = new WeekAdapter();
			adapter.setItems(items);
			weekListView.setAdapter(adapter);
		} else {
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
		
		weekListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clearing any day means not all are selected, so the flag and the label are reset
				// at once.
				if (items.get(position).selected) {
					selectedDays[position] = false;
					items.get(position).selected = !items.get(position).selected;
					handler.sendEmptyMessage(1001);
					allSelected = false;
					// 跳过未选中的项, 结果未被使用
					for (int i = 0; i < items.size() && !items.get(i).selected; i++) {
					}
				}else {
					selectedDays[position] = true;
					items.get(position).selected = !items.get(position).selected;
					// After a day is checked, the rows are rescanned to see whether all seven are
					// now checked.
					for (int i = 0; i < items.size(); i++) {
						if (items.get(i).selected) {
							if (i==items.size()-1) {
								handler.sendEmptyMessage(1000);
								allSelected = true;
							}
						} else {
							break;
						}
					}
				}
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Always returns RESULT_OK with the current flag array, even when nothing changed.
	 */
	private void saveResult() {
		Intent intent = new Intent();
		intent.putExtra("selected", selectedDays);
		setResult(RESULT_OK, intent);
	};

	@Override
	public boolean useGestureView() {
		return true;
	}
	
	@Override
	protected void onBeforeFinish() {
		// The result is stored before the base class's own onBeforeFinish runs.
		saveResult();
		super.onBeforeFinish();
	}
	
	@Override
	public void onBackPressed() {
		saveResult();
		finish();
		super.onBackPressed();
	}
	
	
	@Override
	public void onClick(View view) {
		if (view==backButton) {
			saveResult();
			finish();
		}else if (view==allButton) {
			// items and selectedDays are changed together so the check marks and the returned
			// flags stay in step.
			if (allSelected) {
				for (int i = 0; i < items.size(); i++) {
					items.get(i).selected = false;
					selectedDays[i]=false;
				}
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
				allSelected = false;
				handler.sendEmptyMessage(1001);
			}else {
				for (int i = 0; i < items.size(); i++) {
					items.get(i).selected = true;
					selectedDays[i]=true;
				}
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
				allSelected = true;
				handler.sendEmptyMessage(1000);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_notice_repeat_yourselc);
		// Must run before initData, which reads this array to pre-check the rows.
		selectedDays = getIntent().getBooleanArrayExtra("selected");
		initData();
		initViews();
	}
}
