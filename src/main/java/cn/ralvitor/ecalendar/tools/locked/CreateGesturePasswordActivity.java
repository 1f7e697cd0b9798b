/*
 * Walks the user through two drawings on a LockPatternView. The pattern listener keeps the first
 * drawing if it has at least MIN_CELLS cells, then compares the second drawing with it. On a match
 * the pattern is saved through LockScreenManager; otherwise everything starts over. A refused
 * drawing turns red, the hint shakes, and clearPatternRunnable empties the grid after a delay.
 * Starting a new stroke, or clearing the grid, cancels any clear that is still waiting.
 */
package cn.ralvitor.ecalendar.tools.locked;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a new gesture twice; when both drawings match (at least 4 cells) it becomes the
 * notebook's lock through LockScreenManager and the screen returns RESULT_OK. Back returns
 * RESULT_CANCELED and leaves the old lock as it was.
 */
public class CreateGesturePasswordActivity extends EFragmentActivity implements OnClickListener {
	static final int MIN_CELLS = 4;

	private LockPatternView lockPatternView;
	private TextView hintText;
	private Button backButton;
	/** The first drawing, kept until the second one confirms it; null while none is accepted. */
	private List<LockPatternView.Cell> firstPattern = null;

	/**
	 * Posted on the view after each drawing so the grid empties itself. The listener removes it
	 * when a stroke starts or the grid clears, so a late run cannot wipe a stroke in progress.
	 */
	private Runnable clearPatternRunnable = new Runnable() {
		public void run() {
			lockPatternView.clearPattern();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gesturepassword_create);
		LinearLayout rootLayout = (LinearLayout) findViewById(R.id.gesturepwd_create_root);
		applyTheme(rootLayout);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		hintText = (TextView) findViewById(R.id.gesturepwd_create_text);
		hintText.setText(R.string.gesture_password_create_first);
		lockPatternView = (LockPatternView) findViewById(R.id.gesturepwd_create_lockview);
		lockPatternView.setTactileFeedbackEnabled(true);
		lockPatternView.setOnPatternListener(patternListener);
	}

	private LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {
		@Override
		public void onPatternStart() {
			lockPatternView.removeCallbacks(clearPatternRunnable);
		}

		@Override
		public void onPatternCleared() {
			lockPatternView.removeCallbacks(clearPatternRunnable);
		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			if (pattern == null) {
				return;
			}
			if (firstPattern == null) {
				if (pattern.size() < MIN_CELLS) {
					refuse(R.string.lockpattern_recording_incorrect_too_short);
					return;
				}
				firstPattern = new ArrayList<LockPatternView.Cell>(pattern);
				hintText.setText(R.string.gesture_password_create_confirm);
				// The grid clears 300 ms later, so the confirming drawing starts on an empty grid.
				lockPatternView.postDelayed(clearPatternRunnable, 300);
				return;
			}
			// List equality checks the same cells in the same order, and the Cell instances are
			// shared, so 0-1-2-5 then 0-1-2-4 fails. A failed or too short second drawing discards
			// the first, and the next drawing counts as a first one again.
			if (!firstPattern.equals(pattern)) {
				firstPattern = null;
				refuse(R.string.gesture_password_create_mismatch);
				return;
			}
			lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
			// saveLockPattern also sets the enabled flag, so the lock is on as soon as this
			// returns.
			ApplicationManager.getInstance().getLockScreenManager().saveLockPattern(pattern);
			CommonUtils.showToast(CreateGesturePasswordActivity.this, getString(R.string.gesture_password_create_done));
			setResult(Activity.RESULT_OK);
			finish();
		}
	};

	/**
	 * Shows the drawing in red and puts the message in the hint with a shake. The grid clears
	 * after 800 ms, and firstPattern is left as the caller set it.
	 */
	private void refuse(int messageId) {
		lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		hintText.setText(messageId);
		hintText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake_x));
		lockPatternView.postDelayed(clearPatternRunnable, 800);
	}

	@Override
	public boolean useGestureView() {
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view == backButton) {
			finish();
		}
	}
}
