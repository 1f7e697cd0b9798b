/*
 * Shows the alarm list screen. onCreate applies the theme to the root layout, then initViews wires
 * the back and add buttons and puts an AlarmFragment into linearLayout1. The add button opens
 * AlarmSettingActivity with request code 89. onActivityResult calls refresh(-1) on the fragment
 * only for a RESULT_OK reply carrying that code.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.weather.cool.R;

public class AlarmActivity extends EFragmentActivity {
	private Activity activity;
	private RelativeLayout rootLayout;
	
	private ImageView backButton, addButton;
	private LinearLayout contentLayout;
	private AlarmFragment listFragment;
	
	/**
	 * Tells the two buttons apart by object identity with the fields set in initViews; any other
	 * view is ignored.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == backButton) {
				closeActivity();
			} else if(v == addButton) {
				Intent intent = new Intent(activity, AlarmSettingActivity.class);
				// This request code must equal the one tested in onActivityResult, or the list is
				// not refreshed when the setting screen returns.
				activity.startActivityForResult(intent, 89);	//新建闹钟的请求码
			}
		}
	};
	
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		
		addButton = (ImageView) findViewById(R.id.btn_add);
		addButton.setOnClickListener(clickListener);
		
		contentLayout = (LinearLayout) findViewById(R.id.linearLayout1);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		listFragment = AlarmFragment.newInstance(true);
		transaction.replace(R.id.linearLayout1,
				listFragment);
		// commitAllowingStateLoss does not throw if the state was already saved, but then this
		// replacement can be lost when the state is restored.
		transaction.commitAllowingStateLoss();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK) {
			//新建闹钟返回后刷新列表
			if(requestCode == 89
					&& listFragment != null)
				listFragment.refresh(-1);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.activity_alarm);
		
		rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
		applyTheme(rootLayout);
		initViews();
	}
	
	
}
