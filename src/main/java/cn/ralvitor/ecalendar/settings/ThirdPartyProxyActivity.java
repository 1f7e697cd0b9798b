/*
 * Launches another app or a web page and then closes itself. onCreate only builds launchIntent
 * from the "packageName" and "appActivityName" extras. The launch waits until the window gains
 * focus, plus 50 ms, and the activity finishes whether or not the start succeeded.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

public class ThirdPartyProxyActivity extends EFragmentActivity {

	final Intent launchIntent = new Intent();

	@Override
	public boolean useGestureView() {
		// Returns false to the base class's useGestureView hook.
		return false;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String packageName = intent.getStringExtra("packageName");
		String className = intent.getStringExtra("appActivityName");
		
		// One reserved packageName value maps to a view intent for a fixed web page carrying a
		// trade id; otherwise both names must be non-empty to target that app's launcher activity.
		if(packageName.equals("baidu")){
			Uri uri = Uri.parse("http://m.baidu.com?from=" + getString(R.string.baiduTradeId));
			launchIntent.setAction("android.intent.action.VIEW");
			launchIntent.setData(uri);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		}else if (!packageName.equals("") && !className.equals("")) {
			launchIntent.setComponent(new ComponentName(packageName, className));
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// A failed start, such as a missing target app, is only logged.
					try {
						startActivity(launchIntent);
					} catch (Exception e) {
						CommonUtils.log("e", "ThirdPartyProxyActivity", e.getMessage());
					}
					ThirdPartyProxyActivity.this.finish();
				}
			}, 50);
		}
	}
}
