/*
 * A full-width dialog inflated from notice_data_dialog whose buttons stay hidden until
 * setPositiveButton or setNegativeButton supplies them. Every button click goes through onClick,
 * which runs the caller's listener and then dismisses. dismiss carries the side effects: it may
 * queue a background Wi-Fi download and, for forced updates, clear the whole app. The positive
 * button turns both off before dismissing, so only other dismissals trigger them.
 */
package cn.ralvitor.ecalendar.update;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import jallalor.mobi.market.download.DownloadMarketService;

public class UpdateNoticeDialog extends Dialog implements View.OnClickListener {
	private TextView titleView;
	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;
	private View.OnClickListener positiveListener = null;
	private View.OnClickListener negativeListener = null;
	private Activity activity;
	private boolean exitOnDismiss = false; // 消失是否退出应用
	private boolean downloadOnWifi = true; // 在wifi环境下是否自动下载APK
	private UpdateInfo updateInfo;

	public UpdateNoticeDialog(Activity activity) {
		super(activity, R.style.no_background_dialog);
		this.activity = activity;

		LinearLayout dialogView = (LinearLayout) LayoutInflater.from(this.activity).inflate(R.layout.notice_data_dialog,
				null);
		titleView = (TextView) dialogView.findViewById(R.id.textView1);
		titleView.setTextColor(AppConstants.colorTeal);
		titleView.setText(activity.getResources().getString(R.string.notice));
		messageView = (TextView) dialogView.findViewById(R.id.textView2);
		positiveButton = (Button) dialogView.findViewById(R.id.button1);
		positiveButton.setTextColor(AppConstants.colorTeal);
		// Both buttons start hidden so a dialog with one button shows no empty slot.
		positiveButton.setVisibility(View.GONE);
		negativeButton = (Button) dialogView.findViewById(R.id.button2);
		negativeButton.setVisibility(View.GONE);
		dialogView.findViewById(R.id.ckb_notice_dialog_set).setVisibility(View.GONE);
		DisplayMetrics displayMetrics = this.activity.getResources().getDisplayMetrics();
		// Width is set to the screen width in pixels, with the height wrapping its content.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(displayMetrics.widthPixels,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogView.setLayoutParams(params);
		// Outside taps don't dismiss, so the user has to make a choice.
		setCanceledOnTouchOutside(false);
		setContentView(dialogView);
	}

	public void setUpdateInfo(UpdateInfo updateInfo) {
		this.updateInfo = updateInfo;
	}

	public void setTitle(String title) {
		// An empty title keeps the default notice text set in the constructor.
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
	}

	public void setPositiveButton(String text, View.OnClickListener listener) {
		positiveListener = listener;
		positiveButton.setVisibility(View.VISIBLE);
		positiveButton.setText(text);
		// The dialog itself handles the click so it can reset its flags and dismiss after the
		// caller's listener runs.
		positiveButton.setOnClickListener(this);
	}

	public void setExitOnDismiss(boolean exit) {
		exitOnDismiss = exit;
	}

	public void setMessage(String message) {
		if (!TextUtils.isEmpty(message)) {
			messageView.setText(message);
		}
	}

	public void setNegativeButton(String text, View.OnClickListener listener) {
		negativeListener = listener;
		negativeButton.setVisibility(View.VISIBLE);
		negativeButton.setText(text);
		negativeButton.setOnClickListener(this);
	}

	public void setDownloadOnWifi(boolean download) {
		downloadOnWifi = download;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Network type must equal "WIFI" exactly; updateInfo must have been set, otherwise no
		// automatic download is queued.
		if (downloadOnWifi && updateInfo != null && TextUtils.equals("WIFI", CommonUtils.getNetworkType(activity))) {
			DownloadMarketService.enqueueApkTask(activity, activity.getString(com.qq.e.R.string.app_name),
					updateInfo.url, true, updateInfo.md5, true, updateInfo.versionCode, updateInfo.versionName);
		}
		if (exitOnDismiss) {
			// Runs after super.dismiss, so the dialog is gone before the app clears.
			ApplicationManager.getInstance().clearAll();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == positiveButton) {
			if (positiveListener != null) {
				positiveListener.onClick(v);
			}
			// Accepting cancels the forced exit and the automatic download, so a forced update
			// doesn't close the app and the same APK isn't queued twice.
			exitOnDismiss = false;
			downloadOnWifi = false;
		} else if (v == negativeButton) {
			if (negativeListener != null) {
				negativeListener.onClick(v);
			}
		}
		// Every click dismisses, whichever button was pressed.
		dismiss();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public void show() {
		super.show();
	}

}
