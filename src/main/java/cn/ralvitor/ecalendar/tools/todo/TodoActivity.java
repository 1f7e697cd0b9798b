package cn.ralvitor.ecalendar.tools.todo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

public class TodoActivity extends EFragmentActivity {
	private Activity activity;
	private RelativeLayout rootLayout;
	private LinearLayout contentLayout;
	private ImageView backButton;
	private ImageView addButton;
	private TodoMainFragment todoFragment;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the default handling in super does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onBeforeFinish() {
		CommonUtils.hideSoftInput(todoFragment.inputEdit);
		super.onBeforeFinish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed edit leaves the list as it is.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
			// 3 is the request code the add button passes when opening the edit screen.
			case 3:
				if(todoFragment != null) {
					todoFragment.refreshList();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.activity_todo);
		rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
		applyTheme(rootLayout);
		initViews();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(clickListener);
		addButton = (ImageView) findViewById(R.id.btn_add);
		addButton.setOnClickListener(clickListener);
		contentLayout = (LinearLayout) findViewById(R.id.linearLayout1);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		todoFragment = TodoMainFragment.newInstance(true);
		// Adds to the bundle newInstance made, so isSelect stays set next to the keyboard flag.
		Bundle bundle = todoFragment.getArguments();
		bundle.putBoolean("isNeedShowKeyboard", getIntent().getBooleanExtra("isNeedShowKeyboard", false));
		todoFragment.setArguments(bundle);
		ft.replace(R.id.linearLayout1, todoFragment);
		// Allowing state loss lets the commit go ahead even after state is saved, at the cost of
		// the change possibly not surviving a restore.
		ft.commitAllowingStateLoss();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v == backButton) {
				closeActivity();
			} else if (v == addButton) {
				Intent intent = new Intent(activity, TodoEditActivity.class);
				activity.startActivityForResult(intent, 3);
			}
		}
	};

}
