/*
 * Lets the user pick reminder offsets from nine list entries and returns the choices to the
 * caller. The selection arrives as a boolean array extra along with a ringTime value in seconds,
 * which picks one entry only when none is selected. Entry 0 is exclusive with entries 1 to 8:
 * choosing it clears them, and clearing the last of them re-selects it. Finish returns the array
 * as the result; back closes without setting one.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class SettingNoticeAdvanceActivity extends EFragmentActivity implements View.OnClickListener{

	private LinearLayout rootLayout;
	private Button backButton;
	private Button finishButton;
	private ListView noticeListView;
	private String[] noticeNames;
	private NoticeAdapter adapter;
	/**
	 * Offset in seconds read from the intent; onCreate replaces this -1 with the extra, defaulting
	 * to 0.
	 */
	private int ringTime = -1;

	/**
	 * One flag per list row, indexed like noticeNames; onCreate replaces it with the caller's
	 * array.
	 */
	boolean[] selectedItems = new boolean[]{
			false,false,false,false,false,
			false,false,false,false};

	/**
	 * Always reports nine rows, so noticeNames and selectedItems need at least nine entries. The
	 * check image is visible only for selected rows.
	 */
	class NoticeAdapter extends BaseAdapter{
		private NoticeViewHolder holder ;
		@Override
		public int getCount() {
			return 9;
		}

		@Override
		public Object getItem(int pos) {
			return pos;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			if (v == null) {
				holder = new NoticeViewHolder();
				v = getLayoutInflater().inflate(R.layout.notice_advance_listview, null);
				holder.textView = (TextView) v.findViewById(R.id.text_select);
				holder.checkImage = (ImageView) v.findViewById(R.id.imageView_isSelected);
				v.setTag(holder);
			}else {
				holder = (NoticeViewHolder) v.getTag();
			}

			holder.textView.setText(noticeNames[pos]);
			holder.checkImage.setVisibility(selectedItems[pos] ? View.VISIBLE : View.GONE);
			return v;
		}
	}

	class NoticeViewHolder{
		TextView textView;
		ImageView checkImage;
	}

	/**
	 * Applies only when no row is selected, mapping seconds to a row. For example, 15 * 60 = 900
	 * selects index 3. A value matching no case leaves every row unselected.
	 */
	private void selectRingTime() {
		if(isNoneSelected()){
			switch (ringTime) {
			case -1:
				selectedItems[0] = true;
				break;
			case 0:
				selectedItems[1] = true;
				break;
			case 5 * 60:
				selectedItems[2] = true;
				break;
			case 15 * 60:
				selectedItems[3] = true;
				break;
			case 30 * 60:
				selectedItems[4] = true;
				break;
			case 60 * 60:
				selectedItems[5] = true;
				break;
			case 24 * 60 * 60:
				selectedItems[6] = true;
				break;
			case 48 * 60 * 60:
				selectedItems[7] = true;
				break;
			case 72 * 60 * 60:
				selectedItems[8] = true;
				break;
			}
		}


	}



	private void initViews(){
		rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		applyTheme(rootLayout);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		finishButton = (Button) findViewById(R.id.btn_finish);
		finishButton.setOnClickListener(this);

		noticeListView = (ListView) findViewById(R.id.list_notice_advance);
		noticeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Tapping a selected entry 0 moves the selection to entry 1; tapping an unselected
				// one selects it alone.
				if (pos==0) {
					if(selectedItems[0]){
						selectedItems[1] = true;
						selectedItems[0] = false;
					}else{
						selectedItems[0] = true;
						for(int i = 1; i < 9; i++){
							if(selectedItems[i]){
								selectedItems[i] = false;
							}
						}
					}

				} else {
					toggleSelection(pos);
				}
				adapter.notifyDataSetChanged();
			}

			
		});
		
		if(adapter == null){
			adapter = new NoticeAdapter();
			noticeListView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Selecting any entry from 1 to 8 clears entry 0. Deselecting the last one falls back to entry
	 * 0, so at least one row stays selected.
	 */
	private void toggleSelection(int position) {
		if (selectedItems[position]) {
			selectedItems[position] = false;

			if (!hasAdvanceSelected()) {
				selectedItems[0] = true;
			}

		} else {
			selectedItems[position] = true;
			selectedItems[0] = false;
		}
	}
	private boolean isNoneSelected() {
		for(int i = 0; i < 9; i++){
			if(selectedItems[i]){
				return false;
			}
		}
		return true;
	}
	private boolean hasAdvanceSelected(){
		for (int i = 1; i < 9; i++) {
			if (selectedItems[i]) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Back only finishes. Finish also returns RESULT_OK with the array under "Selected".
		if (v != backButton) {
			if (v != finishButton) {
				return;
			}
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putBooleanArray("Selected", selectedItems);
			intent.putExtras(extras);
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_notice_advance);
		
		noticeNames = getResources().getStringArray(R.array.notice_name_arr);
		ringTime = getIntent().getIntExtra("ringTime", 0);
		selectedItems = getIntent().getExtras().getBooleanArray("Selected");
		
		// Runs before initViews so the adapter draws the initial selection.
		selectRingTime();
		initViews();
	}
}
