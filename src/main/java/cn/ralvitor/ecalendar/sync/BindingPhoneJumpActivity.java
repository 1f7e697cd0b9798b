/*
 * Asks whether to leave phone binding. Back and no only close this screen, while yes also finishes
 * BindingPhoneSecondActivity and BindPhoneActivity through their static instance references.
 */
package cn.ralvitor.ecalendar.sync;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.weather.cool.R;

public class BindingPhoneJumpActivity extends EFragmentActivity implements View.OnClickListener {

	private LinearLayout rootLayout;
	private Button noButton, yesButton, backButton;

	private void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.linearLayout_root);
		applyTheme(rootLayout);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		noButton = (Button) findViewById(R.id.btn_bind_jump_no);
		noButton.setOnClickListener(this);
		yesButton = (Button) findViewById(R.id.btn_bind_jump_yes);
		yesButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton || v == noButton) {
			finish();
		} else if (v == yesButton) {
			finish();
			// Each reference is checked for null first, which covers a flow where that screen is
			// not open.
			if (BindingPhoneSecondActivity.currentActivity != null) {
				BindingPhoneSecondActivity.currentActivity.finish();
			}
			if (BindPhoneActivity.activeInstance != null) {
				BindPhoneActivity.activeInstance.finish();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_binding_phone_jump);
		initViews();
	}

}
