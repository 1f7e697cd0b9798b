package cn.ralvitor.ecalendar;

import android.content.Intent;
import android.os.Bundle;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.settings.ThemeSelectView;

/**
 * The first-start guide: the theme picker (ThemeSelectView), which enters the main screen by
 * itself after its countdown or on "use now". Returning from the cloud login it offers (request 2)
 * enters the main screen too.
 */
public class GuideActivity extends EFragmentActivity {
	/** Time of the user's last action on the guide, kept by ThemeSelectView. */
	public long lastInteractionTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeSelectView themeView = new ThemeSelectView(this);
		themeView.setOnThemeChangeListener(new ThemeSelectView.ThemeChangeListener() {
			@Override
			public void onThemeSelected() {
				MainActivity.themeChanged = true;
			}
		});
		setContentView(themeView);
		lastInteractionTime = System.currentTimeMillis();
	}

	@Override
	public boolean useGestureView() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2) {
			startActivity(new Intent(this, ECalendar.class));
			finish();
		}
	}
}
