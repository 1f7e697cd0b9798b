/*
 * Lets the user edit one line of text and return it to the caller. The "type" extra prefills the
 * field with the cursor at its end. Submit returns the trimmed text under "str_content" with
 * RESULT_OK, back returns RESULT_CANCELED, and both then finish.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.weather.cool.R;

public class SubUserInfoSettingActivity extends EFragmentActivity implements
		View.OnClickListener {
	private Button btnBack;
	private Button btnSubmit;
	private EditText etContent;
	private String userInfoType;
	private LinearLayout llRoot;

	public void onClick(View v) {
		if (v == btnBack)
			setResult(EFragmentActivity.RESULT_CANCELED);
		else if (v == btnSubmit) {
			Intent result = new Intent();
			result.putExtra("str_content", etContent.getText().toString().trim());
			setResult(EFragmentActivity.RESULT_OK, result);
		} else
			return;
		finish();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_userinfo_activity);
		userInfoType = getIntent().getStringExtra("type");
		btnBack = (Button) findViewById(R.id.btn_back);
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		etContent = (EditText) findViewById(R.id.et_content);
		llRoot = (LinearLayout) findViewById(R.id.ll_root);
		btnBack.setOnClickListener(this);
		btnSubmit.setOnClickListener(this);
		// An absent or empty extra leaves the field blank.
		if (!TextUtils.isEmpty(userInfoType)) {
			etContent.setText(userInfoType);
			etContent.setSelection(userInfoType.length());
		}
		applyTheme(llRoot);
	}
}
