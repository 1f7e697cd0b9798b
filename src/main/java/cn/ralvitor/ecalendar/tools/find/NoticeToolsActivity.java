/*
 * Shows festivals in a NoticeViewFragment under a title that also opens a category picker. Tapping
 * the title opens a MenuPopup of festival type names. A pick stores a sub-category id in
 * selectedCatId and refreshes the fragment with a paired negative filter code. The add button
 * passes selectedCatId to AddFestivalActivity, and an OK result for request 90 reloads the current
 * category with the same pairing.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.MenuPopup;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.notice.AddFestivalActivity;
import cn.ralvitor.ecalendar.tools.notice.NoticeViewFragment;
import cn.weather.cool.R;

public class NoticeToolsActivity extends EFragmentActivity implements View.OnClickListener {

	private Context context;

	private LinearLayout rootLayout;
	private Button backButton;
	private Button addButton;
	private NoticeViewFragment noticeFragment;
	private TextView titleView;
	private MenuPopup typePopup;
	/**
	 * Paired with fragment filters 0 to -2, 1003 to -4, 1004 to -5, 1005 to -6 and 999 to -7. The
	 * pairing is written both in the picker listener and in onActivityResult, so both must change
	 * together.
	 */
	private int selectedCatId = 0;
	private String[] festivalTypes;

	AdapterView.OnItemClickListener typeItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// festivalTypes is loaded in onClick before the popup exists, so it is set whenever
			// this runs. Positions past the array are ignored; for example, position 2 sets 1004
			// and refreshes with -5.
			if (position >= festivalTypes.length)
				return;
			switch (position) {
			case 0:
				selectedCatId = 0;
				titleView.setText(festivalTypes[0]);
				if (noticeFragment != null) {
					noticeFragment.refreshByCatId(-2);
				}
				break;
			case 1:
				selectedCatId = 1003;
				titleView.setText(festivalTypes[1]);
				if (noticeFragment != null) {
					noticeFragment.refreshByCatId(-4);
				}
				break;
			case 2:
				selectedCatId = 1004;
				titleView.setText(festivalTypes[2]);
				if (noticeFragment != null) {
					noticeFragment.refreshByCatId(-5);
				}
				break;
			case 3:
				selectedCatId = 1005;
				titleView.setText(festivalTypes[3]);
				if (noticeFragment != null) {
					noticeFragment.refreshByCatId(-6);
				}
				break;
			case 4:
				selectedCatId = 999;
				titleView.setText(festivalTypes[4]);
				if (noticeFragment != null) {
					noticeFragment.refreshByCatId(-7);
				}
				break;
			}
		}
	};

	@Override
	public boolean shouldShowLock() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_tools);
		context = this;
		// initViews must come first because showAllNoticesFragment writes to titleView.
		initViews();
		showAllNoticesFragment();
	}

	private void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		applyTheme(rootLayout);
		backButton = (Button) findViewById(R.id.btn_back);
		addButton = (Button) findViewById(R.id.btn_add);
		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.text_title);
		titleView.setOnClickListener(this);
	}

	@Override
	protected void onBeforeFinish() {
		super.onBeforeFinish();
	}

	public void showAllNoticesFragment() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Resets only the title text; selectedCatId keeps its last value.
		titleView.setText("全部节日");
		if (noticeFragment == null) {
			noticeFragment = NoticeViewFragment.newInstance(true);
		}
		// replace reuses the one noticeFragment instance, so later refreshByCatId calls reach the
		// fragment on screen.
		ft.replace(R.id.ll_notice_contain, noticeFragment);
		ft.addToBackStack(null);
		// Allows the commit even after the activity state was saved, at the cost of the
		// transaction possibly not being restored.
		ft.commitAllowingStateLoss();
	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
		// Only OK results refresh the list. Request code 90 is the one used for
		// AddFestivalActivity in onClick.
		if(resultCode == RESULT_OK){
			switch (requestCode) {  
	        case 90: 
	        	if (selectedCatId == 0) {
					noticeFragment.refreshByCatId(-2);
				} else if (selectedCatId == 1003) {
					noticeFragment.refreshByCatId(-4);
				} else if (selectedCatId == 1004) { 
					noticeFragment.refreshByCatId(-5);
				} else if (selectedCatId == 1005) { 
					noticeFragment.refreshByCatId(-6);
				} else if (selectedCatId == 999) { 
					noticeFragment.refreshByCatId(-7);
				}
	             break;  
	        default:  
	            break;  
	        }  
		}
    }  

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			closeActivity();
		} else if (v == addButton) {
			Intent intent = new Intent(this, AddFestivalActivity.class);
			intent.putExtra("sub_catid", selectedCatId);
			this.startActivityForResult(intent, 90);
		} else if (v == titleView) {
			// The type array and popup are built on the first tap and reused after that.
			if (typePopup == null) {
				festivalTypes = getResources().getStringArray(R.array.festival_type);
				typePopup = new MenuPopup(this, festivalTypes, typeItemClickListener);
			}
			final int width = getWindowManager().getDefaultDisplay().getWidth();
			// Passes half the display width and 70 dp converted to pixels. On a 1080-pixel-wide
			// display the middle argument is 540.
			typePopup.showAt(titleView, 0, width / 2, CommonUtils.dipToPx(context, 70));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through closeActivity, the same as the back button, and the key event is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
