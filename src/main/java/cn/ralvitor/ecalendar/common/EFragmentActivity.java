/*
 * Abstract base activity that gives the app's screens shared window, theme, gesture and lock
 * behavior. onCreate registers the activity with ApplicationManager and reads widget and push
 * extras. On API 19 and above it also makes the status bar translucent and marks the root view as
 * needing system-window padding. setContentView wraps the layout in a MyGestureView whose gesture
 * closes the activity, and it may cover the content with a gesture-password lock. Subclasses then
 * call applyTheme with their root view, which applies that padding, the wallpaper chosen by
 * getBackgroundType and a shared button selector.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.ValueHolder;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.DefaultBgManager;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.sync.AuthLoginActivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.tools.locked.GesturePasswordView;
import cn.weather.cool.R;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class EFragmentActivity extends FragmentActivity {
	public static class EFragmentWrapper extends EFragmentActivity {
		private SyncSettings accountManager;
		private int authState;

		/**
		 * Splits the raw encoded query on '&' and keeps each pair's text before its first '=' (or
		 * the whole pair if it has none), decoded. "a=1&b&a=2" yields {a, b} in first-seen order.
		 * Opaque URIs throw, and a missing query gives an empty set.
		 */
		private Set<String> parseQueryKeys(Uri uri) {
			if (!uri.isHierarchical()) {
				throw new UnsupportedOperationException(
						"This isn't a hierarchical URI.");
			}

			String query = uri.getEncodedQuery();
			if (query == null) {
				return Collections.emptySet();
			}

			Set<String> names = new LinkedHashSet<String>();
			int start = 0;
			do {
				int next = query.indexOf('&', start);
				int end = (next == -1) ? query.length() : next;

				int separator = query.indexOf('=', start);
				// indexOf from start can find an '=' that belongs to a later pair, so in that case
				// the name runs to the end of this pair.
				if (separator > end || separator == -1) {
					separator = end;
				}
				names.add(Uri.decode(query.substring(start, separator)));

				// Moves past the '&'. After the last pair start exceeds the length and the loop
				// ends, and an empty query still runs once and adds an empty name.
				start = end + 1;
			} while (start < query.length());

			return Collections.unmodifiableSet(names);
		}

		@Override
		protected void onBeforeFinish() {
			// closeActivity calls this before finish, so a closing screen no longer reacts to
			// events or to the back key.
			authState = -1;
		}

		protected void notifyAuthError() {
			// Only reached in a non-idle state, so a back press after the login link opens the
			// partner error URI.
			if (authState != -1) {
				Uri uri = Uri
						.parse("partner://m.partner.example/AuthError?code=0");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}

		@Override
		public void onBackPressed() {
			super.onBackPressed();
			notifyAuthError();
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			authState = -1;

			accountManager = SyncSettings
					.getInstance(getApplicationContext());
			Intent intent = getIntent();
			if ((!Intent.ACTION_VIEW.equals(intent.getAction()))) {
				return;
			}

			Uri data = intent
					.getData();
			if (data == null
					|| !data.toString().startsWith("calendarapp://login")) {
				return;
			}

			Set<String> keys = parseQueryKeys(data);
			// Every key is checked by its value, so the login address may sit under any parameter
			// name.
			for (String key : keys) {
				if ("partner://m.partner.example/AuthLogin".equals(data
						.getQueryParameter(key))) {
					authState = 1;
				}
			}

		}

		public void onEvent(ValueHolder event) {
			if (authState == -1) {
				return;
			}

			// Event 1001 forwards the launching intent, retargeted to AuthLoginActivity, and
			// closes this screen. closeActivity then resets the state to -1 through
			// onBeforeFinish, so no error URI follows.
			switch (event.value) {
			case 1001:
				authState = -2;
				Intent intent = getIntent();
				intent.setClass(getApplicationContext(),
						AuthLoginActivity.class);
				startActivity(intent);
				closeActivity();
				break;
			default:
				break;
			}
		}

		@Override
		protected void onPause() {
			super.onPause();
			// EventBus registration lasts only from onResume to onPause, so onEvent reaches the
			// foreground instance only. The isRegistered checks keep repeated lifecycle calls from
			// registering twice or unregistering an absent subscriber.
			if (de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
				de.greenrobot.event.EventBus.getDefault().unregister(this);
			}
		}

		@Override
		protected void onResume() {
			super.onResume();
			if (!de.greenrobot.event.EventBus.getDefault().isRegistered(this)) {
				de.greenrobot.event.EventBus.getDefault().register(this);
			}
		}
	}

	/**
	 * Receives the scroll-state flag reported by the gesture view, which setContentView forwards
	 * unchanged when a listener is set.
	 */
	public interface ScrollStateListener {
		void onScrollStateChanged(boolean enabled);
	}

	private GesturePasswordView lockView = null;
	protected ApplicationManager appManager = null;
	protected boolean isAlive = true;
	/**
	 * Set in onCreate when the translucent status bar is applied and cleared by the first
	 * applyStatusBarPadding, so at most one root view gets the padding.
	 */
	private boolean needsFitSystemWindows = false;

	private MyGestureView gestureView;

	private String widgetAction = "";

	public boolean fromWidget = false;
	public boolean fromPush = false;

	protected CalendarSettings userSettings = null;
	protected CalendarPreferences preferences = null;
	private ScrollStateListener scrollStateListener;

	// 锁屏视图的空白点击事件无处理
	private View.OnClickListener emptyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {

		}
	};

	/**
	 * Walks the tree depth-first and gives the same selector instance to every leaf view tagged
	 * "common_btn_theme". ViewGroups only recurse and are never themed themselves.
	 */
	private void applyThemeToButtons(View view,
			StateListDrawable selectorBg) {

		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View childView = ((ViewGroup) view).getChildAt(i);
				applyThemeToButtons(childView, selectorBg);
			}
		} else {
			if (view.getTag() != null
					&& view.getTag().toString().equals("common_btn_theme")) {
				// setBackground exists from API 16; this branch uses it above 16 and the
				// deprecated setter otherwise.
				if (Build.VERSION.SDK_INT > 16) {
					view.setBackground(selectorBg);
				} else {
					@SuppressWarnings("deprecation")
					Drawable drawable = selectorBg;
					view.setBackgroundDrawable(drawable);
				}
			}
		}

	}

	/**
	 * Downloads on a new thread only when a connection is reported. The stored server URL and
	 * MainActivity.bgChanged change only if the download succeeds and the default background file
	 * exists, so a failed download keeps the previous URL.
	 */
	private void loadBackground(final String path) {
		boolean isConnected = HttpManager.isWifi(getApplicationContext())
				|| HttpManager
						.isNetworkConnected(getApplicationContext());
		if (isConnected) {
			new Thread(new Runnable() {
				public void run() {
					boolean success = DefaultBgManager
							.downloadImage(path);
					if (new File(AppConstants.defaultBgPath)
							.exists() && success) {
						CalendarPreferences.getInstance(
								getApplicationContext())
								.setServerDefaultBg(path);
						MainActivity.bgChanged = true;
					}
				}
			}).start();
		}
	}

	/**
	 * On API 21 and above, except the Huawei brand, the layout extends under a transparent status
	 * bar that the window draws itself. Other devices only get the translucent-status window flag.
	 */
	private void setTranslucentStatusBar() {
		if (Build.VERSION.SDK_INT >= 21 && !Build.BRAND.equals("Huawei")) {
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			window.getDecorView().setSystemUiVisibility(option);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		} else {
			Window window = getWindow();
			WindowManager.LayoutParams winParams = window.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			window.setAttributes(winParams);
		}
	}

	/**
	 * Effective only once after onCreate, because the flag is cleared here.
	 */
	public void applyStatusBarPadding(ViewGroup rootView) {
		if (needsFitSystemWindows) {
			rootView.setFitsSystemWindows(true);
			rootView.setClipToPadding(true);
			needsFitSystemWindows = false;
		}
	}

	public void setScrollStateListener(ScrollStateListener l) {
		scrollStateListener = l;
	}

	/**
	 * No effect before setContentView has built the gesture view, or when useGestureView returns
	 * false.
	 */
	public void setGestureEnabled(boolean enabled) {

		if (gestureView != null) {
			gestureView.setGestureViewEnable(enabled);
		}
	}

	public boolean useGestureView() {
		return true;
	}

	@SuppressWarnings("deprecation")
	public void applyBackground(ViewGroup rootView) {
		// getBackgroundType resolves and caches the wallpaper first, so the ApplicationManager
		// getters below read its result. Type 1 means no bitmap, and the resource id is used.
		// appManager is set in onCreate, which must have run.
		if (getBackgroundType() == 1) {
			rootView.setBackgroundResource(appManager.getWallpaperResId());
		} else {
			Bitmap b = appManager.getWallpaperBitmap();
			if (AppConstants.sdkInt >= 16) {
				rootView.setBackground(new BitmapDrawable(b));
			} else {
				rootView.setBackgroundDrawable(new BitmapDrawable(b));
			}
		}
	}

	public boolean shouldShowLock() {
		return false;
	}

	/**
	 * Expects onCreate and setContentView to have run, since the padding flag, appManager and the
	 * tagged buttons under the decor view come from them.
	 */
	public void applyTheme(ViewGroup rootView) {
		applyStatusBarPadding(rootView);
		applyBackground(rootView);

		setViewSelector(getWindow().getDecorView().getRootView());
	}

	protected boolean shouldTranslucentStatusBar() {
		return true;
	}

	protected void onBeforeFinish() {

	}

	public int getGestureScale() {
		return 1;
	}

	/**
	 * Returns 0 when a wallpaper bitmap is available and 1 otherwise. When nothing is cached and
	 * the resource id is 0, the wallpaper is resolved from the wallpaper key: empty uses the
	 * downloaded server default or R.drawable.bg, named keys map to bundled drawables, and any
	 * other key uses the backup image. The result is stored with setWallpaper. The return in
	 * finally swallows any exception or error, so this never throws.
	 */
	public int getBackgroundType() {
		Bitmap b = null;
		try {
			String calendarBgType = CalendarSettings.getInstance(this)
					.getWallpaperKey();
			int backgroundType = -1;
			b = appManager.getWallpaperBitmap();

			backgroundType = appManager.getWallpaperResId();
			if (b == null && backgroundType == 0) {
				Drawable d = null;
				if (TextUtils.isEmpty(calendarBgType)) {
					String url = DefaultBgManager
							.getInstance(getApplicationContext())
							.getHomeBannerUrl();
					String serverUrl = CalendarPreferences.getInstance(
							getApplicationContext())
							.getServerDefaultBg();
					// If the stored server URL differs from the current banner URL, an empty
					// banner clears the stored value so the bundled bg is used. A non-empty banner
					// starts a download that updates the stored URL later, and this call still
					// uses the existing file if present.
					if (!serverUrl.equals(url)) {
						if (TextUtils.isEmpty(url)) {
							CalendarPreferences.getInstance(
									getApplicationContext())
									.setServerDefaultBg("");
							serverUrl = "";
						} else {
							loadBackground(url);
						}
					}
					// An empty stored URL or a missing downloaded file falls back to the bundled
					// R.drawable.bg.
					if (TextUtils.isEmpty(serverUrl)
							|| !new File(AppConstants.defaultBgPath)
									.exists()) {
						backgroundType = R.drawable.bg;
					} else {
						d = Drawable.createFromPath(AppConstants.defaultBgPath);
					}

				} else if ("bg_0".equals(calendarBgType)
						|| "bg_3".equals(calendarBgType)
						|| "bg_4".equals(calendarBgType)
						|| "bg_5".equals(calendarBgType)) {
					backgroundType = R.drawable.bg;
				} else if ("bg_1".equals(calendarBgType)) {
					backgroundType = R.drawable.bg_1;
				} else if ("bg_2".equals(calendarBgType)) {
					backgroundType = R.drawable.bg_2;
				} else if (!new File(AppConstants.fengImageBackup).exists()) {
					backgroundType = R.drawable.bg;
				} else {
					d = Drawable.createFromPath(AppConstants.fengImageBackup);
				}

				if (d != null) {
					// If createFromPath returns null, b stays null and the method returns 1.
					b = ((BitmapDrawable) d).getBitmap();
				}
				appManager.setWallpaper(b, backgroundType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
		} finally {
			if (b != null) {
				return 0;
			}
			return 1;
		}
	}

	/**
	 * Runs subclass cleanup in onBeforeFinish before finish; code paths that call finish directly
	 * skip it.
	 */
	public void closeActivity() {
		onBeforeFinish();
		finish();
	}

	/**
	 * Adds FLAG_SHOW_WHEN_LOCKED to the window attributes so the window can appear over the lock
	 * screen. onResume calls this only when AppConstants.isDebug is set.
	 */
	public void applyWindowFlags() {
		Window window = getWindow();
		final int bits = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		window.getAttributes().flags |= bits;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10000 carries an account check. The lock password is cleared only when the
		// returned uid is non-empty and matches the sync id. An absent result or a mismatch leaves
		// the lock as it is.
		if (10000 == requestCode && null != data) {

			String uid = data.getStringExtra("uid");
			String loginUid = SyncSettings.getInstance(
					ApplicationManager.appContext).getSyncId();
			// 只有返回的uid和当前登录的账号一致才能解锁
			if (!TextUtils.isEmpty(uid) && uid.equals(loginUid)) {
				ApplicationManager.getInstance().getLockScreenManager()
						.clearPassword();
				if (null != lockView) {
					// firstRun lives on the shared ApplicationManager, so clearing it keeps later
					// activities' setContentView from showing the lock again.
					appManager.firstRun = false;
					((ViewGroup) lockView.getParent()).removeView(lockView);
					lockView = null;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean flag = CommonUtils.flag;
		if (getIntent() != null && getIntent().getExtras() != null) {
			widgetAction = getIntent().getExtras().getString(
					"widget_action_key");
			if (!TextUtils.isEmpty(widgetAction)) {
				EventLogger.logEvent(ApplicationManager.appContext, widgetAction);
			}
		}
		// requestWindowFeature must come before any content is set, and subclasses call
		// setContentView only after super.onCreate returns.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (shouldTranslucentStatusBar() && Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatusBar();

			needsFitSystemWindows = true;
		}

		userSettings = CalendarSettings.getInstance(getApplicationContext());

		isAlive = true;
		appManager = ApplicationManager.getInstance();
		// Paired with removeActivity in onDestroy, so ApplicationManager tracks only live
		// activities.
		appManager.addActivity(this);
		this.preferences = CalendarPreferences.getInstance(this);
		Intent intent = getIntent();
		if (intent != null) {
			fromWidget = intent.getBooleanExtra("isFromWidget", false);
			this.fromPush = intent.getBooleanExtra("isIntentFromPush", false);
		}

	}

	@Override
	protected void onDestroy() {
		isAlive = false;
		appManager.removeActivity(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (AppConstants.isDebug) {
			applyWindowFlags();
		}

	}

	/**
	 * The layout is inflated into a new MyGestureView that becomes the real content view, so
	 * subclass views sit inside it. A recognized gesture closes the activity through
	 * closeActivity, and the scale comes from getGestureScale.
	 */
	@Override
	public void setContentView(int layoutResID) {
		if (useGestureView()) {

			gestureView = new MyGestureView(this);
			// Resolves to the View overload of setContentView, not back into this method.
			setContentView(gestureView);

			gestureView
					.setMyGestureViewChanged(new MyGestureView.GestureListener() {

						@Override
						public void onGesture() {
							closeActivity();
						}
					});
			gestureView
					.setMyGestureViewScrollStateChanged(new MyGestureView.ScrollChangeListener() {

						@Override
						public void onScrollStateChanged(boolean idle) {
							if (scrollStateListener != null) {
								scrollStateListener.onScrollStateChanged(idle);
							}
						}
					});
			gestureView.setAsGestureViewScale(getGestureScale());
			LayoutInflater.from(this).inflate(layoutResID, gestureView, true);

		} else {
			super.setContentView(layoutResID);
		}

		// The lock covers the content only when the subclass opts in through shouldShowLock, the
		// lock is enabled and no unlock has happened yet in this run. A correct pattern or a
		// matching uid in onActivityResult removes it.
		if (shouldShowLock()
				&& ApplicationManager.getInstance().getLockScreenManager()
						.isLockEnabled() && appManager.firstRun) {

			lockView = new GesturePasswordView(this, null);
			lockView.setPwdRightCallBack(new GesturePasswordView.PasswordVerifiedListener() {

				@Override
				public void onPasswordVerified() {
					if (null != lockView) {
						appManager.firstRun = false;
						((ViewGroup) lockView.getParent()).removeView(lockView);
						lockView = null;
					}

				}
			});

			// Setting a click listener makes the overlay clickable, so it consumes taps and the
			// content underneath cannot be touched.
			lockView.setOnClickListener(emptyClickListener);

			addContentView(lockView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}

	}

	/**
	 * Builds rounded 3dp backgrounds, cyan for idle and teal for selected, focused or pressed, and
	 * applies one selector to every tagged button under the given view.
	 */
	@SuppressWarnings("deprecation")
	public void setViewSelector(View decorView) {
		GradientDrawable idleBg = new GradientDrawable();
		idleBg.setColor(AppConstants.colorCyan);
		idleBg.setCornerRadius(CommonUtils.dipToPx(
				this, 3f));

		GradientDrawable activeBg = new GradientDrawable();
		activeBg.setColor(AppConstants.colorTeal);
		activeBg.setCornerRadius(CommonUtils.dipToPx(this, 3f));
		// 选择器配置
		StateListDrawable selectorBg = new StateListDrawable();
		// StateListDrawable takes the first matching entry. A pressed view fails the first three
		// sets, which all require not-pressed, and so lands on the last entry.
		selectorBg.addState(new int[] { -android.R.attr.state_focused,
				-android.R.attr.state_selected, -android.R.attr.state_pressed },
				idleBg);
		selectorBg.addState(new int[] { -android.R.attr.state_focused,
				android.R.attr.state_selected, -android.R.attr.state_pressed },
				activeBg);
		selectorBg.addState(new int[] { android.R.attr.state_focused,
				-android.R.attr.state_pressed }, activeBg);
		selectorBg.addState(new int[] { android.R.attr.state_pressed },
				activeBg);
		applyThemeToButtons(decorView, selectorBg);

	}
}
