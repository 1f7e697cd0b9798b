/*
 * Shows the dream search screen. It inflates layout_dream, applies the theme to the root layout
 * and places the view produced by a DreamSearchView into the content container. The back button
 * finishes the activity, and each key press goes first to the search view's handleBackKey before
 * normal activity key handling.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.weather.cool.R;

public class DreamActivity extends EFragmentActivity {

	LinearLayout rootLayout;
	LinearLayout contentLayout;
	DreamSearchView dreamView;
	private Button backButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dream);
		rootLayout=(LinearLayout)findViewById(R.id.LinearLayout01);
		contentLayout=(LinearLayout)findViewById(R.id.ll_content);
		applyTheme(rootLayout);
		dreamView=new DreamSearchView(DreamActivity.this);
		contentLayout.addView(dreamView.getView());
		backButton=(Button)findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result of handleBackKey is not used, so the default handling below runs for every
		// key.
		dreamView.handleBackKey(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}
}
