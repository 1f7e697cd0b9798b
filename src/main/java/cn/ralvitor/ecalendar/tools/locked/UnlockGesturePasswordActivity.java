/*
 * An activity that asks for the current gesture pattern before the pattern is changed. When the
 * isReset extra is false, a correct pattern removes the password and returns RESULT_OK. When it is
 * true, a correct pattern opens CreateGesturePasswordActivity to record a new one. The forget link
 * offers re-login instead. onActivityResult accepts that path only when the returned uid matches
 * the stored sync id, and then removes or replaces the pattern the same way.
 */
package cn.ralvitor.ecalendar.tools.locked;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.ConfirmDialog;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.sync.ReLoginAcitivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.weather.cool.R;

import java.util.List;

public class UnlockGesturePasswordActivity extends EFragmentActivity implements OnClickListener {

	private Activity activity;
	private LockPatternView lockPatternView;
	private TextView hintText;
	private LinearLayout rootLayout;
	private Button backButton;
	private Animation shakeAnimation;
	private TextView forgetView;
	private CountDownTimer timer = null;
	/**
	 * This is read from the "isReset" intent extra in onCreate and defaults to false when the
	 * extra is missing.
	 */
	private boolean isReset = false;

	private Runnable clearPatternRunnable = new Runnable() {
		public void run() {
			lockPatternView.clearPattern();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesturepassword_unlock);
		activity = this;
		isReset = getIntent().getBooleanExtra("isReset", false);
		lockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_unlock_lockview);
		lockPatternView.setOnPatternListener(patternListener);
		lockPatternView.setTactileFeedbackEnabled(true);
		hintText = (TextView) findViewById(R.id.gesturepwd_unlock_text);
		forgetView = (TextView) findViewById(R.id.gesturepwd_forget);
		forgetView.setOnClickListener(this);
		rootLayout = (LinearLayout) findViewById(R.id.gesturepwd_root);
		applyTheme(rootLayout);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake_x);
		// The hint tells the user whether the pattern being entered is for a reset or for removing
		// the password.
		if (isReset) {
			hintText.setText(getString(R.string.gesture_password_password_reset));
		} else {
			hintText.setText(getString(R.string.gesture_password_password_set));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any running countdown is cancelled so it cannot fire after the activity is gone.
		if (timer != null)
			timer.cancel();
	}

	protected LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (pattern == null)
				return;
			if (ApplicationManager.getInstance().getLockScreenManager().checkPattern(pattern)) {
				lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
				if (!isReset) {
					ApplicationManager.getInstance().getLockScreenManager().clearPassword();
					UnlockGesturePasswordActivity.this.setResult(Activity.RESULT_OK);
					// RESULT_OK tells the caller that the password has been cleared. Leaving by
					// the back button sends no result, so the caller sees RESULT_CANCELED.
					finish();
				} else {
					Intent intent = new Intent(UnlockGesturePasswordActivity.this, CreateGesturePasswordActivity.class);
					startActivity(intent);
					// The create screen is started without asking for a result, and this screen
					// finishes so that back navigation does not return to it.
					finish();
				}
			} else {
				lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				// Both cases show the Wrong mode and clear after 800 ms. Only attempts of MIN_CELLS or
				// more cells get the shaking hint; shorter ones just get a toast.
				if (pattern.size() >= CreateGesturePasswordActivity.MIN_CELLS) {
					hintText.setText(getResources().getString(R.string.gesture_password_password_password_worng));
					hintText.setTextColor(getResources().getColor(R.color.text_l_yellow));
					hintText.startAnimation(shakeAnimation);
				} else {
					CommonUtils.showToast(UnlockGesturePasswordActivity.this, getResources().getString(R.string.lockpattern_recording_incorrect_too_short));
				}
				lockPatternView.postDelayed(clearPatternRunnable, 800);
			}
		}

		public void onPatternStart() {
			// As in the view version, a pending clear is cancelled so it cannot wipe a newly
			// started pattern.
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
	public boolean useGestureView() {
		return false;
	};

	/**
	 * Only RESULT_OK is acted on. For request 10000, with stored sync id "u1": a returned uid of
	 * "u1" clears the password, or opens the create screen when isReset is true. An empty uid or
	 * "u2" returns early and leaves this screen open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			if (10000 == requestCode) {
				String returnedUid = data.getStringExtra("uid");
				String syncId = SyncSettings.getInstance(ApplicationManager.appContext).getSyncId();
				if (!TextUtils.isEmpty(returnedUid) && returnedUid.equals(syncId)) {
					if (isReset) {
						Intent intent = new Intent(this, CreateGesturePasswordActivity.class);
						// The create screen is started for result 10001. When it comes back with
						// RESULT_OK, the empty 10001 branch below falls through to finish().
						startActivityForResult(intent, 10001);
						return;
					} else {
						ApplicationManager.getInstance().getLockScreenManager().clearPassword();
						setResult(Activity.RESULT_OK);
					}
				} else
					return;
			} else if (10001 == requestCode) {
			} else {
				return;
			}
			// finish() is reached only for a matching re-login without reset, or for a successful
			// 10001 return. Unknown request codes return before this point.
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == forgetView) {
			ConfirmDialog confirmDialog = new ConfirmDialog(this);
			confirmDialog.setTitle(R.string.notice2);
			confirmDialog.setMessage(getString(R.string.dialog_login_locked_forget));
			confirmDialog.setPositiveButton(getString(R.string.relogin), new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(UnlockGesturePasswordActivity.this, ReLoginAcitivity.class);
					// Request code 10000 must match the value checked in onActivityResult.
					startActivityForResult(intent, 10000);
				}
			});
			confirmDialog.setNegativeButton(getString(R.string.btn_cancel), new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
			confirmDialog.show();
		} else if (view == backButton) {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
