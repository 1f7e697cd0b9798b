package cn.ralvitor.ecalendar.common.helper;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar of a screen whose content is drawn under it.
 */
public class StatusBarHelper {

	/** Whether the content can be laid out under a see-through status bar (API 19 and up). */
	public static boolean isTranslucentStatusSupported() {
		return Build.VERSION.SDK_INT >= 19;
	}

	/**
	 * Lays the content out under the status bar and gives the bar the colour (transparent for a
	 * picture behind it). darkIcons asks for dark status icons on a light colour (API 23 and up).
	 * Below API 21 only the translucent flag is set, as the bar cannot be coloured there.
	 */
	public static void setStatusBarColor(Activity activity, int color, boolean darkIcons) {
		Window window = activity.getWindow();
		if (Build.VERSION.SDK_INT >= 21) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			if (darkIcons && Build.VERSION.SDK_INT >= 23) {
				flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			}
			window.getDecorView().setSystemUiVisibility(flags);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(color);
		} else if (Build.VERSION.SDK_INT >= 19) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}
}
