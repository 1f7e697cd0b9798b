/*
 * Lets the user switch a gesture lock on or off and reset its pattern, using the lock-screen
 * manager from ApplicationManager as the one place that holds the lock state. initViews reads
 * isLockEnabled to set the checkbox, the tip label and whether the edit row is shown. Clicks on
 * the rows open the create or unlock gesture screens for a result. onActivityResult then updates
 * the manager and the views to match, and posts an event.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.tools.locked.CreateGesturePasswordActivity;
import cn.ralvitor.ecalendar.tools.locked.UnlockGesturePasswordActivity;
import cn.weather.cool.R;

public class NoteBookLockedActivity extends EFragmentActivity implements View.OnClickListener{
	private LinearLayout rootLayout;
	private Button backButton;
	private LinearLayout lockedSetLayout,lockedEditLayout;
	private CheckBox lockedCheckBox;
	private TextView tipText;
	public void initViews(){
		rootLayout=(LinearLayout)findViewById(R.id.LinearLayout01);
		backButton=(Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		lockedSetLayout=(LinearLayout) findViewById(R.id.ll_locked_set);
		lockedEditLayout=(LinearLayout) findViewById(R.id.ll_locked_edit);
		lockedSetLayout.setOnClickListener(this);
		lockedEditLayout.setOnClickListener(this);
		tipText=(TextView) findViewById(R.id.textView3);
		lockedCheckBox=(CheckBox) findViewById(R.id.checkBox_locked);
        // The tip label always offers the opposite of the current state, and the row for changing
        // the pattern is visible only while the lock is on.
        if(ApplicationManager.getInstance().getLockScreenManager().isLockEnabled()){
        	lockedEditLayout.setVisibility(View.VISIBLE);
        	tipText.setText("关闭手势密码");
        	lockedCheckBox.setChecked(true);
        }
        else{
        	lockedEditLayout.setVisibility(View.GONE);
        	tipText.setText("开启手势密码");
        	lockedCheckBox.setChecked(false);
        }
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return changes anything, so cancelling the create or unlock screen
		// leaves the lock state and the views as they were.
		if(resultCode==RESULT_OK)
		switch (requestCode) {
		// Request 2 comes from the unlock screen opened while the lock was on; entering the right
		// pattern turns the lock off, so the stored password is cleared.
		case 2:
        	tipText.setText("开启手势密码");
        	lockedEditLayout.setVisibility(View.GONE);
        	lockedCheckBox.setChecked(false);
        	ApplicationManager.getInstance().getLockScreenManager().clearPassword();
    		// Posts ItemData(2) on the default EventBus so subscribers learn of the change; both
    		// branches post the same event.
    		EventBus.getDefault().post(new ItemData(2));
			break;
		// Request 3 comes from the create screen, and the newly saved pattern is switched on with
		// enableLock.
		case 3:
        	tipText.setText("关闭手势密码");
        	lockedEditLayout.setVisibility(View.VISIBLE);	
        	lockedCheckBox.setChecked(true);
        	ApplicationManager.getInstance().getLockScreenManager().enableLock();
    		EventBus.getDefault().post(new ItemData(2));			
			break;
		}
	}
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_back:				
			finish();
			break;
		case R.id.ll_locked_set:
			// With the lock off, any leftover password is cleared before a new pattern is created
			// under request 3; with it on, the user must first unlock under request 2.
			if(!ApplicationManager.getInstance().getLockScreenManager().isLockEnabled()){
				ApplicationManager.getInstance().getLockScreenManager().clearPassword();
				intent=new Intent(NoteBookLockedActivity.this,CreateGesturePasswordActivity.class);
				startActivityForResult(intent, 3);				
			}else{
				intent=new Intent(NoteBookLockedActivity.this, UnlockGesturePasswordActivity.class);
				startActivityForResult(intent, 2);						
			}
		
			break;
		case R.id.ll_locked_edit:
			if(ApplicationManager.getInstance().getLockScreenManager().isLockEnabled()){
				// The isReset extra sends the unlock screen into its reset flow; it is started
				// without a result, so this screen's views are not refreshed afterwards.
				intent=new Intent(NoteBookLockedActivity.this, UnlockGesturePasswordActivity.class);
				intent.putExtra("isReset", true);
				startActivity(intent);						
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notebook_locked_activity);		
		initViews();
		// Called after initViews because initViews is what assigns rootLayout.
		applyTheme(rootLayout);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {						
		case KeyEvent.KEYCODE_BACK:
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
