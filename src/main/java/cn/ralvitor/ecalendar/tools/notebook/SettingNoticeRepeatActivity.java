/*
 * Screen for choosing how a notice repeats. The launching intent supplies cycle, cycleWeek and
 * isNormal. The list shows the festivalCycles_short names with one row checked. An optional row
 * opens SettingNoticeRepeatYourselfActivity to pick weekdays. The weekday flags come back through
 * onActivityResult, and handler message 2000 turns them into cycle 4, a number in cycleWeek and a
 * description, clearing the list checks. The finish button returns cycle, cycleWeek and cycleStr
 * as the result.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;

public class SettingNoticeRepeatActivity extends EFragmentActivity implements View.OnClickListener{
	private RelativeLayout rootLayout;
	private Button backButton;
	private Button finishButton;
	
	class CycleItem {
		String text = "";
		boolean selected = false;
	}
	
	class CycleViewHolder {
		TextView textView;
		ImageView checkIcon;
	}
	
	class CycleAdapter extends BaseAdapter {
	 
		/**
		 * A single holder field is reassigned on every getView call and filled from the row's tag.
		 */
		private CycleViewHolder holder;
		ArrayList<CycleItem> items;
		
		public void setItems(ArrayList<CycleItem> items){
			this.items = items;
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
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its holder in its tag, so the views are looked up only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new CycleViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.notice_advance_listview, null);
				holder.textView = (TextView) convertView.findViewById(R.id.text_select);
				holder.checkIcon = (ImageView) convertView.findViewById(R.id.imageView_isSelected);	
				convertView.setTag(holder);
			}else {
				holder = (CycleViewHolder) convertView.getTag();
			}
			CycleItem item = items.get(position);
			holder.textView.setText(item.text);
			if (item.selected) {
				holder.checkIcon.setVisibility(View.VISIBLE);
			}else {
				holder.checkIcon.setVisibility(View.GONE);
			}
			return  convertView;
		}
	
	}
	
	private CycleAdapter adapter;

	private LinearLayout repeatYourselfLayout;
	private TextView selectedText;
	private ImageView line1Image;
	private String[] cycleNames;
	private ListView repeatListView;
	/**
	 * The index of the checked list row, or 4 once a weekday choice has come back.
	 */
	private int cycle = 0;
	/**
	 * Left at 0 whenever a list row is picked instead of weekdays.
	 */
	private int cycleWeek = 0;
	/**
	 * Only the value 1 shows the custom weekday row and its divider.
	 */
	private int isNormal = 1;
	
	private String cycleText = "";
	private ArrayList<CycleItem> items = new ArrayList<CycleItem>();
	/**
	 * Seven flags in the order the weekday screen lists them. They are sent to it and replaced by
	 * its result.
	 */
	boolean []selectedDays = new boolean[]{
			false,false,false,false,false,false,false
		};
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Applies a weekday choice. cycle becomes 4 even when no day is checked, and all list
			// checks are cleared. When the converted value is 0, the text falls back to
			// cycleNames[0].
			case 2000:
				cycle = 4;
				cycleWeek = encodeWeekDays(selectedDays);
				cycleText = cycleWeek==0?cycleNames[0]:CommonUtils.getCycleWeekDesc(cycleWeek);
				selectedText.setText(cycleText);
				for (int i = 0; i < items.size(); i++) {
					items.get(i).selected = false;
				}
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		};
	};
	
	// 将选中的星期拼成 0/1 串后转成数字
	private int encodeWeekDays(boolean[] allDays) {
		// Example: flags [true,false,true,false,false,false,false] build "1010000", which
		// binaryStringToInt turns into cycleWeek.
		StringBuilder allDaysStr = new StringBuilder();
		for (int i = 0; i < allDays.length; i++) {
			if(allDays[i]==true){
				allDaysStr.append("1");
			}else {
				allDaysStr.append("0");
			}
		}
		return CommonUtils.binaryStringToInt(allDaysStr.toString());
	}

	/**
	 * Checks the row whose index equals the incoming cycle and takes its name as the starting
	 * cycleText.
	 */
	private void initData() {
		cycleNames = getResources().getStringArray(R.array.festivalCycles_short);
		int len = cycleNames.length;
		for (int i = 0; i < len; i++) {
			CycleItem item = new CycleItem();
			item.text = cycleNames[i];
			if (cycle == i) {
				item.selected = true;
				cycleText = cycleNames[i];
			}
			items.add(item);
		}
	}
	
	
	private void initViews(){
		rootLayout = (RelativeLayout) findViewById(R.id.ll_root);
		applyTheme(rootLayout);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		finishButton = (Button) findViewById(R.id.btn_finish);
		finishButton.setOnClickListener(this);
		
		selectedText = (TextView) findViewById(R.id.text_by_yourself);
		// Restores an earlier weekday choice: the description and the seven flags are rebuilt from
		// cycleWeek, so the weekday screen opens with those days checked.
		if (cycle==4) {
			selectedText.setText(CommonUtils.getCycleWeekDesc(cycleWeek));
			cycleText = CommonUtils.getCycleWeekDesc(cycleWeek);
			selectedDays = CommonUtils.binaryStringToBooleans(CommonUtils.intToBinaryString(cycleWeek));
		}
		repeatYourselfLayout = (LinearLayout) findViewById(R.id.ll_repeat_yourself);
		repeatYourselfLayout.setOnClickListener(this);
		line1Image = (ImageView) findViewById(R.id.iamgeView_line1);
		if (isNormal==1) {
			repeatYourselfLayout.setVisibility(View.VISIBLE);
			line1Image.setVisibility(View.VISIBLE);
		}else {
			repeatYourselfLayout.setVisibility(View.GONE);
			line1Image.setVisibility(View.GONE);
		}
		
		repeatListView = (ListView) findViewById(R.id.list_notice_repeat);
		repeatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions past the item list are ignored.
				if (position<items.size()) {
					// Tapping the row that is already checked changes nothing, so exactly one list
					// row stays checked.
					if (!items.get(position).selected) {
						cycleText = cycleNames[position];
						// Choosing a list row drops any weekday choice: the flags are reset,
						// cycleWeek goes to 0 and the description is emptied.
						selectedDays = new boolean[]{
								false,false,false,false,false,false,false
							};
						selectedText.setText("");
						cycle = position;
						cycleWeek = 0;
						for (int i = 0; i < items.size(); i++) {
							if (i==position) {
								items.get(i).selected = !items.get(i).selected;
							}else {
								items.get(i).selected = false;
							}
						}
						adapter.setItems(items);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		// The adapter is created and attached only once. Later calls just swap in the list and
		// refresh.
		if (adapter==null) {
			adapter = new CycleAdapter();
			adapter.setItems(items);
			repeatListView.setAdapter(adapter);
		}else {
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only requestCode 1000 with RESULT_OK is handled. The returned flags replace
		// selectedDays, and the update is queued as message 2000.
		if (resultCode==RESULT_OK) {
			if (requestCode ==1000) {
				selectedDays = data.getBooleanArrayExtra("selected");
				handler.sendEmptyMessage(2000);
			}
		}
	}


	@Override
	public void onClick(View view) {
		// The back and finish branches fall through to finish(). The custom row returns early so
		// this screen stays open under the weekday picker.
		if (view==backButton) {
			// 返回按钮直接关闭页面
		}else if (view==repeatYourselfLayout) {
			Intent intent = new Intent(SettingNoticeRepeatActivity.this, SettingNoticeRepeatYourselfActivity.class);
			intent.putExtra("selected", selectedDays);
			startActivityForResult(intent, 1000);
			return;
		}else if (view ==finishButton) {
			Intent intent = new Intent();
			intent.putExtra("cycle", cycle);
			intent.putExtra("cycleWeek", cycleWeek);
			intent.putExtra("cycleStr", cycleText);
			setResult(RESULT_OK, intent);
		}else {
			return;
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_notice_repeat);
		// Values are read before initData and initViews, which both depend on them. Defaults are
		// cycle 0, cycleWeek 0 and isNormal 1.
		cycle = getIntent().getIntExtra("cycle",0);
		cycleWeek = getIntent().getIntExtra("cycleWeek",0);
		isNormal = getIntent().getIntExtra("isNormal", 1);
		initData();
		initViews();
	}
}
