/*
 * Guide panel that lets the user pick one of four theme colors, then moves on to the main calendar
 * screen, by itself after a ten-second countdown. initView starts two clocks: a Timer task posts
 * message 2000 each second to lower the number on the use-now button, and a delayed message 1000
 * calls enterMainScreen. Picking a theme restarts both clocks, writes the color into the shared
 * AppConstants.colorCyan and notifies the listener. The hosting context must be a GuideActivity,
 * because several paths cast to it to finish it or to start the login screen.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.GuideActivity;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.sync.RegistAndLoginActivity;
import cn.ralvitor.ecalendar.sync.SyncSettings;
import cn.weather.cool.R;

import java.util.Timer;
import java.util.TimerTask;

public class ThemeSelectView extends RelativeLayout implements View.OnClickListener {

	private ThemeChangeListener themeChangeListener;

	ETNetworkImageView closeButton;
	ETNetworkImageView themeView1;
	ETNetworkImageView themeView2;
	ETNetworkImageView themeView3;
	ETNetworkImageView themeView4;
	ImageView selectMark1;
	ImageView selectMark2;
	ImageView selectMark3;
	ImageView selectMark4;
	private Button useCloudButton;
	private Button useNowButton;
	private Context context;
	private LinearLayout secondRow;
	private FrameLayout firstFrame;
	private FrameLayout secondFrame;
	private CalendarSettings settings;
	/**
	 * Set when the cloud button is pressed; resetCountdown writes the GuideActivity's own field
	 * instead.
	 */
	public long lastInteractionTime;
	/**
	 * Delay in milliseconds before message 1000 opens the main screen.
	 */
	private long autoJumpDelay = 10000;
	/**
	 * Number shown in brackets on the use-now button; each message 2000 lowers it by one.
	 */
	private int countdownSeconds = 10;
	private Timer countdownTimer = null;
	private CountdownTask countdownTask = null;

	public ThemeSelectView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public ThemeSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public ThemeSelectView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	private void initView() {
		inflate(context, R.layout.theme_select_view, this);
		settings = CalendarSettings.getInstance(context);
		closeButton = (ETNetworkImageView) findViewById(R.id.btn_close);
		closeButton.setOnClickListener(this);
		secondRow = (LinearLayout) findViewById(R.id.ll_second);
		themeView1 = (ETNetworkImageView) findViewById(R.id.iv_theme1);
		themeView1.setOnClickListener(this);
		themeView2 = (ETNetworkImageView) findViewById(R.id.iv_theme2);
		themeView2.setOnClickListener(this);
		themeView3 = (ETNetworkImageView) findViewById(R.id.iv_theme3);
		themeView3.setOnClickListener(this);
		themeView4 = (ETNetworkImageView) findViewById(R.id.iv_theme4);
		themeView4.setOnClickListener(this);

		selectMark1 = (ImageView) findViewById(R.id.iv_sel1);
		selectMark2 = (ImageView) findViewById(R.id.iv_sel2);
		selectMark3 = (ImageView) findViewById(R.id.iv_sel3);
		selectMark4 = (ImageView) findViewById(R.id.iv_sel4);

		useCloudButton = (Button) findViewById(R.id.button_usecloud);
		useCloudButton.setOnClickListener(this);
		useNowButton = (Button) findViewById(R.id.button_usenow);
		useNowButton.setOnClickListener(this);

		// A non-empty sync id hides the cloud option.
		if (!TextUtils.isEmpty(SyncSettings.getInstance(context).getSyncId())) {
			useCloudButton.setVisibility(GONE);
		}

		// Splits the screen width left over after dipToPx(270) into three equal gaps; e.g. 1080 px
		// wide with dipToPx giving 810 leaves 270, so each gap is 90 px. The gap goes to the right
		// of both frames and above the second row.
		int margin = (context.getResources().getDisplayMetrics().widthPixels - CommonUtils
				.dipToPx(getContext(), 270.0F)) / 3;

		firstFrame = (FrameLayout) findViewById(R.id.fl_first);
		secondFrame = (FrameLayout) findViewById(R.id.fl_second);
		LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) firstFrame
				.getLayoutParams();
		LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) secondFrame
				.getLayoutParams();
		params1.setMargins(0, 0, margin, 0);
		params2.setMargins(0, 0, margin, 0);
		params2 = (LinearLayout.LayoutParams) secondRow.getLayoutParams();
		params2.setMargins(0, margin, 0, 0);

		countdownSeconds = 10;
		useNowButton.setText(context.getString(R.string.justuse) + "(" + countdownSeconds + ")");
		startCountdown(1000, 1000);
		// The ticker starts after one second and repeats each second, while the jump fires after
		// autoJumpDelay.
		countdownHandler.sendEmptyMessageDelayed(1000, autoJumpDelay);
	}

	/**
	 * Bound to the looper of the thread that builds the view, so both messages update views on
	 * that thread even though 2000 is sent from the Timer thread.
	 */
	@SuppressWarnings("HandlerLeak")
    Handler countdownHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				enterMainScreen();
				break;
			case 2000:
				countdownSeconds--;
				useNowButton.setText(context.getString(R.string.justuse) + "(" + countdownSeconds + ")");
				break;
			}
		}

	};

	/**
	 * Runs on each theme tap: drops the pending jump, restarts the label at 10 with a fresh
	 * ticker, and schedules the jump ten seconds from now.
	 */
	private void resetCountdown() {
		countdownHandler.removeMessages(1000);
		countdownSeconds = 10;
		useNowButton.setText(context.getString(R.string.justuse) + "(" + countdownSeconds + ")");
		startCountdown(1000, 1000);
		countdownHandler.sendEmptyMessageDelayed(1000, 10 * 1000);
		((GuideActivity) context).lastInteractionTime = System.currentTimeMillis();
		autoJumpDelay = 10 * 1000;
	}

	/**
	 * Stops the pending jump and the ticker first so neither runs again, clears the first-start
	 * guide flag, then opens ECalendar and closes the GuideActivity with the alpha_show/alpha_gone
	 * transition.
	 */
	private void enterMainScreen() {
		countdownHandler.removeMessages(1000);
		if (countdownTimer != null) {
			countdownTimer.cancel();
			if (countdownTask != null) {
				countdownTask.cancel();
			}
		}
		CalendarPreferences.getInstance(context.getApplicationContext()).setFirstStart4GuideAct(false);
		context.startActivity(new Intent(context, ECalendar.class));
		((GuideActivity) context).finish();
		((GuideActivity) context).overridePendingTransition(R.anim.alpha_show,
				R.anim.alpha_gone);
	}

	/**
	 * Cancels any running timer and task before making new ones, because a cancelled
	 * java.util.Timer cannot schedule again; this keeps a single ticker running.
	 */
	public void startCountdown(long delay, long period) {
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownTimer = new Timer();
		if (countdownTask != null) {
			countdownTask.cancel();
		}
		countdownTask = new CountdownTask();
		countdownTimer.schedule(countdownTask, delay, period);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Runs on the Timer thread, so it only posts message 2000 and leaves the view update to the
	 * handler.
	 */
	class CountdownTask extends TimerTask {
		public void run() {
			Message message = new Message();
			message.what = 2000;
			countdownHandler.sendMessage(message);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			enterMainScreen();
			break;
		case R.id.iv_theme1:
			// Each theme case shows only its own mark, stores its color and calls the listener;
			// the four cases differ only in mark and color resource.
			resetCountdown();
			selectMark1.setVisibility(View.VISIBLE);
			selectMark2.setVisibility(View.GONE);
			selectMark3.setVisibility(View.GONE);
			selectMark4.setVisibility(View.GONE);
			AppConstants.colorCyan = getResources().getColor(R.color.guide_color1);
			if(themeChangeListener != null){
				themeChangeListener.onThemeSelected();
			}
			break;
		case R.id.iv_theme2:
			resetCountdown();
			selectMark1.setVisibility(View.GONE);
			selectMark2.setVisibility(View.VISIBLE);
			selectMark3.setVisibility(View.GONE);
			selectMark4.setVisibility(View.GONE);
			AppConstants.colorCyan = getResources().getColor(R.color.guide_color2);
			if(themeChangeListener != null){
				themeChangeListener.onThemeSelected();
			}
			break;
		case R.id.iv_theme3:
			resetCountdown();
			selectMark1.setVisibility(View.GONE);
			selectMark2.setVisibility(View.GONE);
			selectMark3.setVisibility(View.VISIBLE);
			selectMark4.setVisibility(View.GONE);
			AppConstants.colorCyan = getResources().getColor(R.color.guide_color3);
			if(themeChangeListener != null){
				themeChangeListener.onThemeSelected();
			}
			break;
		case R.id.iv_theme4:
			resetCountdown();
			selectMark1.setVisibility(View.GONE);
			selectMark2.setVisibility(View.GONE);
			selectMark3.setVisibility(View.GONE);
			selectMark4.setVisibility(View.VISIBLE);
			AppConstants.colorCyan = getResources().getColor(R.color.guide_color4);
			if(themeChangeListener != null){
				themeChangeListener.onThemeSelected();
			}
			break;
		// Stops both clocks without leaving, then starts the login screen for a result with
		// request code 2 on the GuideActivity.
		case R.id.button_usecloud:
			countdownHandler.removeMessages(1000);
			if (countdownTimer != null) {
				countdownTimer.cancel();
				if (countdownTask != null) {
					countdownTask.cancel();
				}
			}
			lastInteractionTime = System.currentTimeMillis();
			Intent syncIntent = new Intent(context, RegistAndLoginActivity.class);
			((GuideActivity) context).startActivityForResult(syncIntent, 2);
			break;
		case R.id.button_usenow:
			enterMainScreen();
			break;
		}
	}

	/**
	 * A null listener is allowed, because the theme taps check for it.
	 */
	public void setOnThemeChangeListener(ThemeChangeListener listener){
		themeChangeListener = listener;
	}
	public interface ThemeChangeListener{
		void onThemeSelected();
	}
}
