/*
 * Shows a ByteDance splash ad in the given container and ends the splash on skip, on time-over or
 * when a local countdown runs out. The constructor clamps the display time and loads at once,
 * turning a thrown exception into an error report. Once the ad loads, its splash view replaces the
 * container's children and the interaction callbacks are attached. onShown then notifies the
 * listener and starts the one-second tick on the main looper. finish runs once, cancels pending
 * ticks and calls onSplashFinished, while reportError stays silent after finish.
 */
package cn.ralvitor.ecalendar.common.advert.loader;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.advert.AdSdkManager;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;

/**
 * 头条 开屏广告
 */
public class TtSplashAd extends SplashAdBase {
    /**
     * Countdown budget in milliseconds: 5000 by default, and never more than 10000 after the
     * constructor.
     */
    private long remainingMillis = 5 * 1000;
    private long lastShownTime;
    /**
     * Each tick subtracts 1000 and posts the next tick a second later; the first tick that finds
     * zero or less finishes. For example, an interval of 1500 gives 500 after the first tick, -500
     * after the second, and finishes on the third, about two seconds after showing.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (remainingMillis <= 0) {
                        finish();
                        return;
                    }
                    remainingMillis = remainingMillis - 1000;
                    timerHandler.sendEmptyMessageDelayed(1, 1000);
                    break;
            }
        }
    };

    public TtSplashAd(Activity a, ViewGroup c, long interval, AdDex24Bean bean, PeacockManager peacockManager, SplashAdListener l) {
        super(a, c, l);
        // Intervals from 1 to 9999 ms are used as given, 10000 or more is capped at 10000, and
        // zero or negative keeps the default.
        if (interval > 0 && interval < 10 * 1000) {
            remainingMillis = interval;
        } else if (interval >= 10 * 1000) {
            remainingMillis = 10 * 1000;
        }
        adBean = bean;
        this.peacockManager = peacockManager;
        // An exception while starting the load is reported to the listener as an error.
        try {
            loadAd();
        } catch (Exception e) {
            e.printStackTrace();
            reportError("toutiao splash load-->" + e);
        }
    }


    @Override
    void loadAd() {
        // The image height is AppConstants.screenHeight minus the common_len_200px dimension, for
        // example 1920 − 200 = 1720. The width is AppConstants.screenWidth.
        int height = AppConstants.screenHeight - activity.getResources().getDimensionPixelSize(R.dimen.common_len_200px);
        // getAdManager initializes the SDK first if that has not happened yet.
        TTAdNative adNative = AdSdkManager.getAdManager().createAdNative(activity);
        adNative.loadSplashAd(new AdSlot.Builder()
                .setCodeId("YOUR_TT_SPLASH_CODE_ID")
                .setSupportDeepLink(true)
                .setImageAcceptedSize(AppConstants.screenWidth, height)
                .build(), new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                // Both the load error and the timeout go through reportError, so neither reaches
                // the listener once the splash has finished.
                reportError("toutiao splash noAD-->" + message);
            }

            @Override
            public void onTimeout() {
                reportError("toutiao splash timeout");
            }

            @Override
            public void onSplashAdLoad(final TTSplashAd ad) {
                // A null ad leaves the container unchanged and starts no countdown.
                if (ad == null) {
                    return;
                }
                View splashView = ad.getSplashView();
                // Clearing the container first leaves the splash view as its only child.
                container.removeAllViews();
                container.addView(splashView);
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int i) {
                        // The click event is tagged with the bean's id and is_anchor value and is
                        // sent with the application context.
                        ADEventBean adEventBean = new ADEventBean("click", System.currentTimeMillis(), adBean.id, 3, adBean.is_anchor);
                        adEventBean.tongji_type = 1;
                        adEventBean.tongji_url = "";
                        peacockManager.addAdEventUGC(ApplicationManager.appContext, adEventBean);
                    }

                    @Override
                    public void onAdShow(View view, int i) {

                    }

                    @Override
                    public void onAdSkip() {
                        // Skip, time-over and the local countdown all lead to finish, which
                        // ignores every call after the first.
                        finish();
                    }

                    @Override
                    public void onAdTimeOver() {
                        finish();
                    }
                });
                // Runs after the view is added and the listener attached, so the countdown starts
                // only once the ad is in place.
                onShown();
            }
        });
    }

    @Override
    void onShown() {
        lastShownTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onSplashShown();
        }
        if (remainingMillis > 0) {
            timerHandler.sendEmptyMessage(1);
        }
    }


    /**
     * Drops errors after finish, for example a timeout that arrives after the countdown has
     * already closed the splash.
     */
    private void reportError(String error) {
        if (!finished && listener != null) {
            listener.onSplashError(error);
        }
    }

    @Override
    void finish() {
        // Guards against finishing twice, since skip, time-over and the countdown can all lead
        // here.
        if (finished) {
            return;
        }
        finished = true;
        timerHandler.removeMessages(1);
        if (listener != null) {
            listener.onSplashFinished();
        }
    }
}
