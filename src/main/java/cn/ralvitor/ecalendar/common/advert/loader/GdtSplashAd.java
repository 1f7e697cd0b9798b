/*
 * Shows a GDT splash ad in the given container and ends the splash after a countdown or when the
 * SDK dismisses it. The constructor clamps the display time and starts loading at once. When the
 * ad presents, onShown notifies the listener and starts a one-second tick on the main looper.
 * finish is reached from the countdown or from onADDismissed; it runs only once, cancels pending
 * ticks and calls onSplashFinished. Clicks are recorded as ad events through the PeacockManager.
 */
package cn.ralvitor.ecalendar.common.advert.loader;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.psea.sdk.ADEventBean;
import cn.psea.sdk.PeacockManager;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

/**
 * 广点通  开屏广告
 */
public class GdtSplashAd extends SplashAdBase {
    /**
     * Countdown budget in milliseconds: 5000 by default, and never more than 10000 after the
     * constructor.
     */
    private long remainingMillis = 5 * 1000;
    private long lastShownTime;
    /**
     * Each tick subtracts 1000 and posts the next tick a second later; the first tick that finds
     * zero or less calls finish. With 5000, the ticks at 0 to 4 s bring it to 0, and the tick at 5
     * s finishes.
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

    public GdtSplashAd(Activity a, ViewGroup c, long interval, AdDex24Bean bean, PeacockManager peacockManager, SplashAdListener l) {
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
        loadAd();
    }


    @Override
    void loadAd() {
        SplashAD splash = new SplashAD(activity, "YOUR_GDT_SPLASH_POS_ID", new SplashADListener() {
            @Override
            public void onADClicked() {
                // The click event is tagged with the bean's id and is_anchor value and is sent
                // with the application context.
                ADEventBean adEventBean = new ADEventBean("click", System.currentTimeMillis(), adBean.id, 3, adBean.is_anchor);
                adEventBean.tongji_type = 1;
                adEventBean.tongji_url = "";
                peacockManager.addAdEventUGC(ApplicationManager.appContext, adEventBean);
            }

            @Override
            public void onADDismissed() {
                finish();
            }

            @Override
            public void onNoAD(AdError arg0) {
                if (listener != null) {
                    listener.onSplashError("gdt splash noAD-->" + arg0.getErrorMsg());
                }
            }

            @Override
            public void onADPresent() {
                onShown();
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADTick(long arg0) {
            }

            @Override
            public void onADLoaded(long expireTimestamp) {

            }
        });
        splash.fetchAndShowIn(container);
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


    @Override
    void finish() {
        // Guards against finishing twice, since both the countdown and onADDismissed lead here.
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
