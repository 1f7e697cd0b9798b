package cn.ralvitor.ecalendar.common.advert.loader;

import android.app.Activity;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.psea.sdk.PeacockManager;

/**
 * Shared state for splash ads. Subclasses load in loadAd, call onShown when the ad appears, and
 * finish when it ends. listener may be null.
 */
public abstract class SplashAdBase {
    public boolean skippable = false;
    /** Set when the splash screen leaves; a finished loader no longer reports to the listener. */
    public boolean finished = false;

    protected AdDex24Bean adBean;
    protected Activity activity;
    protected ViewGroup container;
    protected PeacockManager peacockManager;
    protected SplashAdListener listener;

    public SplashAdBase(Activity a, ViewGroup c, SplashAdListener l) {
        activity = a;
        container = c;
        listener = l;
    }

    abstract void loadAd();

    abstract void onShown();

    abstract void finish();
}
