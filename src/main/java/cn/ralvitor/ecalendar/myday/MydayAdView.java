/*
 * Wraps an ad area in two gesture layers and exposes it as one view. A gesture on the main layer
 * or a click on the ad container is reported through AdClickListener, and the main layer is reset
 * after each gesture. The guide layer is shown only while CalendarPreferences says the guide is
 * still needed. A gesture on the guide layer, or a call to hideGuide, turns that flag off and
 * hides the layer. The ad loader's view fills the main gesture layer, and showAd hands the loader
 * today's date once.
 */
package cn.ralvitor.ecalendar.myday;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.MyGestureView;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MydayAdView implements View.OnClickListener {

	private Activity activity;
	private AdClickListener listener;
	private View rootView;

	private FrameLayout adContainer;

	private MyGestureView gestureView;
	private MyGestureView guideGestureView;
	private MyDayAdView adLoader;


	private boolean initialized = false;

	public MydayAdView(Activity activity, ExecutorService executor, AdClickListener listener) {
		this.activity = activity;
		this.listener = listener;
		// Inflated with a null parent, so the layout root's own layout params are not applied
		// until a caller adds rootView to a container.
		rootView = LayoutInflater.from(activity).inflate(R.layout.view_maintuijian, null);
		initViews();
	}

	private void initViews() {
		adContainer = (FrameLayout) rootView.findViewById(R.id.fl_mydayAd);

		gestureView = (MyGestureView) rootView.findViewById(R.id.myGestureView);
		gestureView.setAsGestureViewScale(3);
		gestureView.setGestureViewEnable(true);
		gestureView.setMyGestureViewChanged(new MyGestureView.GestureListener() {
			@Override
			public void onGesture() {
				if (listener != null) {
					listener.onAdClick();
				}
				gestureView.reset();
			}
		});

		guideGestureView = (MyGestureView) rootView.findViewById(R.id.myGestureView_guide);
		guideGestureView.setAsGestureViewScale(1);
		guideGestureView.setGestureViewEnable(true);
		// Guide visibility is read from the preference only once, here; a change made to the
		// preference elsewhere takes effect in the next instance built.
		boolean needShowMydayAdGuide = CalendarPreferences.getInstance(activity).isNeedShowMydayAdGuide();
		guideGestureView.setVisibility(needShowMydayAdGuide ? View.VISIBLE : View.GONE);
		guideGestureView.setMyGestureViewChanged(new MyGestureView.GestureListener() {
            @Override
            public void onGesture() {
                // Clearing the preference makes every later instance start with the guide hidden.
                CalendarPreferences.getInstance(activity).setNeedShowMydayAdGuide(false);
                guideGestureView.setVisibility(View.GONE);
            }
        });

		adContainer.setOnClickListener(this);

		// The loader gets its own new single-thread executor; the executor passed to the
		// constructor is not used for it.
		adLoader = new MyDayAdView(activity, Executors.newSingleThreadExecutor());
		// MATCH_PARENT on both axes makes the ad view cover the whole gesture layer.
		gestureView.addView(adLoader.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void showAd() {
		// The flag makes only the first call load; later calls do nothing even after the date
		// changes, while onResume passes today's date to the loader again.
		if (!initialized) {
			initialized = true;
			// The array from getTodayDate is read as year, month and day at positions 0, 1 and 2.
			int[] today = CommonUtils.getTodayDate();
			adLoader.setData(today[0], today[1], today[2]);
		}
	}

	public void setAdLoadListener(MyDayAdView.OnAdChangeListener adListener) {
		if (adLoader != null) {
			adLoader.setListener(adListener);
		}
	}

	public View getView() {
		return rootView;
	}

	public void onResume() {
		if (adLoader != null) {
			int[] today = CommonUtils.getTodayDate();
			adLoader.setDate(today[0], today[1], today[2]);
		}
	}

	public void onPause() {
		if (adLoader != null) {
			adLoader.onResume();
		}
	}

	/**
	 * 关闭广告引导
	 * 
	 * @return 改变广告引导显示状态，true：引导曾经显示，false：引导未显示，状态无改变
	 */
	public boolean hideGuide() {
		if (guideGestureView.getVisibility() == View.VISIBLE) {
			// Hiding here also clears the preference, as the guide gesture does, so the guide
			// stays hidden in later instances too.
			CalendarPreferences.getInstance(activity).setNeedShowMydayAdGuide(false);
			guideGestureView.setVisibility(View.GONE);
			return true;
		} else {
			return false;
		}
	}

	public void onDestroy() {
		if (adLoader != null) {
			adLoader.countFirstAdShow();
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
		}

	};

	@Override
	public void onClick(View v) {
		// Container clicks go to the same callback as gestures on the main layer, so
		// AdClickListener cannot tell them apart.
		if (listener != null) {
			listener.onAdClick();
		}
	}

	public interface AdClickListener {
		void onAdClick();
	}
}
