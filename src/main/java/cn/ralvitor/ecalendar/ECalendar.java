package cn.ralvitor.ecalendar;

import android.os.Bundle;

import cn.ralvitor.ecalendar.common.EFragmentActivity;

/**
 * The launcher: hosts the splash (privacy dialog on first run, permissions, splash ad), which then
 * opens the screen named by the extra SplashAdView.EXTRA_START_ACTIVITY_WHEN_FINISH and closes
 * this one.
 */
public class ECalendar extends EFragmentActivity {
	/**
	 * The class that asked for the launch (a notification, widget or push). Every name below is
	 * this one key.
	 */
	public static final String EXTRA_FROM_CLASS = "fromClass";
	public static final String EXTRA_SOURCE_CLASS = EXTRA_FROM_CLASS;
	public static final String EXTRA_TARGET_CLASS = EXTRA_FROM_CLASS;
	public static final String EXTRA_WIDGET_CLASS = EXTRA_FROM_CLASS;
	public static final String EXTRA_WIDGET_NAME = EXTRA_FROM_CLASS;
	public static final String KEY_FROM_CLASS = EXTRA_FROM_CLASS;
	public static final String EXTRA_START_FROM = EXTRA_FROM_CLASS;
	public static final String KEY_START_FROM = EXTRA_FROM_CLASS;

	private SplashAdView splashView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		splashView = new SplashAdView(this, this);
		setContentView(splashView);
		splashView.start();
	}

	@Override
	public boolean useGestureView() {
		return false;
	}

	/**
	 * An ad that opened another screen takes the focus away: the splash then waits, and leaves
	 * when the focus comes back if the ad finished meanwhile.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (splashView == null) {
			return;
		}
		if (!hasFocus) {
			splashView.windowFocusHandled = true;
		} else {
			splashView.windowFocusHandled = false;
			if (splashView.pendingJump) {
				splashView.onSplashFinished();
			}
		}
	}
}
