/*
 * A full-screen lock view that checks a drawn gesture pattern against the lock screen manager and
 * tells a registered listener when the pattern is right. Wrong attempts show a hint or a toast,
 * and the drawing is cleared after a short delay. The forget link opens a dialog that starts
 * re-login on the host activity. A second path signs the account out: resetGesturePassword wipes
 * sync settings, user data and the pattern on a worker thread, then posts message 14 to the
 * handler. After a two-second wait, resetHandle notifies the listener and shows a toast.
 */
package cn.ralvitor.ecalendar.tools.locked;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.ReLoginAcitivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.ralvitor.ecalendar.sync.UserInfoPrefs;
import cn.weather.cool.R;

import java.util.List;

public class GesturePasswordView extends LinearLayout implements OnClickListener {

	private Activity activity;
	private LockPatternView lockPatternView;
	public TextView hintText;
	private LinearLayout rootLayout;
	private Animation shakeAnimation;
	private TextView forgetView;
	private PasswordVerifiedListener passwordListener;
	private CountDownTimer timer = null;
	/**
	 * These sync account values are read once in the constructor. resetGesturePassword clears the
	 * stored settings but does not update these copies.
	 */
	private String syncId = "";
	private String userName = "";
	private String syncKey = "";
	private String syncUserPhone = "";
	private ProgressDialog progressDialog = null;
	private View contentView;
	private SyncSettings syncSettings;

	public GesturePasswordView(Activity context, AttributeSet attrs) {
		super(context, attrs);
		activity = context;
		syncSettings = SyncSettings.getInstance(context);
		syncId = syncSettings.getSyncId();
		userName = syncSettings.getUserName();
		syncKey = syncSettings.getSyncKey();

		LayoutInflater inflater = activity.getLayoutInflater();
		// The layout is inflated without a parent and then added with MATCH_PARENT params, so the
		// unlock content fills this view.
		contentView = inflater.inflate(R.layout.gesturepassword_unlock, null);
		contentView.findViewById(R.id.linearLayout1).setVisibility(View.GONE);
		lockPatternView = (LockPatternView) contentView.findViewById(R.id.gesturepwd_unlock_lockview);
		lockPatternView.setOnPatternListener(patternListener);
		lockPatternView.setTactileFeedbackEnabled(true);
		hintText = (TextView) contentView.findViewById(R.id.gesturepwd_unlock_text);
		rootLayout = (LinearLayout) contentView.findViewById(R.id.gesturepwd_root);
		forgetView = (TextView) contentView.findViewById(R.id.gesturepwd_forget);
		forgetView.setOnClickListener(this);
		shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake_x);

		LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		addView(contentView, params);
	}

	/**
	 * The handler is created when the view is built, so its messages run on that thread's looper.
	 * The worker thread in resetGesturePassword relies on it to get back to the UI before touching
	 * dialogs and toasts.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 14:
				// Message 14 arrives once the background wipe has finished. resetHandle then runs
				// two seconds (2 * 1000 ms) later.
				handler.postDelayed(resetHandle, 2 * 1000);
				break;
			// Message 22 asks for confirmation first. Only the continue button starts
			// resetGesturePassword; cancel just closes the dialog.
			case 22:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				ConfirmDialog confirmDialog = new ConfirmDialog(activity);
				confirmDialog.setTitle(getResources().getString(R.string.warn));
				confirmDialog.setMessage(getResources().getString(R.string.gesture_password_password_forgetpassword));
				confirmDialog.setPositiveButton(getResources().getString(R.string.manager_continue), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						resetGesturePassword(activity);
					}
				});
				confirmDialog.setNegativeButton(getResources().getString(R.string.btn_cancel), null);
				confirmDialog.show();
				break;
			}
		};
	};

	// Signs the account out, clears local user data and removes the gesture password
	public void resetGesturePassword(final Context context) {
		// The preference and database clearing runs off the calling thread. The only way back is
		// the handler messages sent before and after the work.
		new Thread() {
			@Override
			public void run() {
				// A new Message is built for each send, because a Message already handed to the
				// queue belongs to it and must not be reused.
				Message msg = new Message();
				msg.what = 13;
				handler.sendMessage(msg);
				syncSettings.setSyncId("");
				syncSettings.setSyncKey("");
				syncSettings.setUserName("");
				syncSettings.setPassword("");
				syncSettings.setLastSyncTime(0);
				syncSettings.setLastFullSyncTime(0);
				syncSettings.setLastYunNum("");
				syncSettings.setSessionId("");
				UserInfoPrefs.getInstance(context).clear();

				CalendarDbManager calendarDbManager = CalendarDbManager.getInstance(context);
				calendarDbManager.clearNoteBookGroups();
				calendarDbManager.clearDelayedShares();
				CommonUtils.clearUserCache();
				calendarDbManager.deleteNonDefaultEvents();
				// The gesture password is removed last, after the account data is gone, and
				// message 14 is sent only after that.
				ApplicationManager.getInstance().getLockScreenManager().clearPassword();
				msg = new Message();
				msg.what = 14;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * This runs on the handler's thread after the delay. It treats the reset like a successful
	 * unlock, clears the calendar preferences, closes any progress dialog that is showing and
	 * shows a toast.
	 */
	private Runnable resetHandle = new Runnable() {

		@Override
		public void run() {
			if (passwordListener != null)
				passwordListener.onPasswordVerified();
			CalendarPreferences.clearPreferences(activity);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}

			CommonUtils.showToast(ApplicationManager.appContext, ApplicationManager.appContext.getResources().getString(R.string.lockscreen_access_pattern_cleared));
		}
	};

	/**
	 * This is posted 800 ms after a wrong attempt so the user can see the Wrong state before the
	 * grid clears.
	 */
	private Runnable clearPatternRunnable = new Runnable() {
		public void run() {
			lockPatternView.clearPattern();
		}
	};

	protected LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (pattern == null)
				return;
			// Only the manager decides whether the pattern matches. This view keeps no copy of the
			// password.
			if (ApplicationManager.getInstance().getLockScreenManager().checkPattern(pattern)) {
				lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
				if (passwordListener != null)
					passwordListener.onPasswordVerified();
				CommonUtils.showToast(ApplicationManager.appContext, ApplicationManager.appContext.getResources().getString(R.string.gesture_password_unlocked));
			} else {
				lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				// Attempts of MIN_CELLS or more cells get the visible, shaking hint. Shorter ones only get
				// a toast; both are cleared after 800 ms.
				if (pattern.size() >= CreateGesturePasswordActivity.MIN_CELLS) {
					hintText.setVisibility(VISIBLE);
					hintText.setText(getResources().getString(R.string.gesture_password_password_password_worng));
					hintText.setTextColor(getResources().getColor(R.color.text_l_yellow));
					hintText.startAnimation(shakeAnimation);
				} else {
					CommonUtils.showToast(ApplicationManager.appContext, ApplicationManager.appContext.getResources().getString(R.string.lockpattern_recording_incorrect_too_short));
				}
				lockPatternView.postDelayed(clearPatternRunnable, 800);
			}
		}

		public void onPatternStart() {
			// Any pending clear from an earlier wrong attempt is cancelled, so it cannot erase the
			// pattern the user has just started drawing.
			lockPatternView.removeCallbacks(clearPatternRunnable);
			showPatternInProgress();
		}

		public void onPatternCleared() {
			lockPatternView.removeCallbacks(clearPatternRunnable);
		}

		private void showPatternInProgress() {

		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		};
	};

	@Override
	public void onClick(View view) {
		if (view == forgetView) {
			ConfirmDialog confirmDialog = new ConfirmDialog(activity);
			confirmDialog.setTitle(R.string.notice2);
			confirmDialog.setMessage(activity.getString(R.string.dialog_login_locked_forget));
			confirmDialog.setPositiveButton(activity.getString(R.string.relogin), new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, ReLoginAcitivity.class);
					// The request code 10000 result goes to the host activity's onActivityResult,
					// not to this view. The host must handle it, as UnlockGesturePasswordActivity
					// does.
					activity.startActivityForResult(intent, 10000);
				}
			});
			confirmDialog.setNegativeButton(activity.getString(R.string.btn_cancel), new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			confirmDialog.show();
		}
	}

	/**
	 * The listener may stay null; every call site checks for null before calling it.
	 */
	public void setPwdRightCallBack(PasswordVerifiedListener listener) {
		this.passwordListener = listener;
	}

	public interface PasswordVerifiedListener {
		void onPasswordVerified();
	}
}
