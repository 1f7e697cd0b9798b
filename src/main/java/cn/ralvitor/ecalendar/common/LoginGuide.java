/*
 * Builds a ConfirmDialog on the given activity whose positive button starts
 * RegistAndLoginActivity, and shows nothing when that activity is null or already finishing.
 */
package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.weather.cool.R;

/**
 * Asks a user without an account to sign in before syncing; "log in" opens the sign-in screen.
 */
public class LoginGuide {
	private final Activity activity;

	public LoginGuide(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		// A finishing activity is on its way out, so no dialog is put on it and the call simply
		// returns.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		ConfirmDialog dialog = new ConfirmDialog(activity);
		dialog.setTitle(activity.getString(R.string.notice));
		dialog.setMessage(activity.getString(R.string.login_to_syn));
		dialog.setPositiveButton(activity.getString(R.string.dialog_login_now), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The guide's own activity stays open beneath the sign-in screen.
				activity.startActivity(new Intent(activity, RegistAndLoginActivity.class));
			}
		});
		dialog.setNegativeButton(activity.getString(R.string.dialog_login_cancel), null);
		dialog.show();
	}
}
