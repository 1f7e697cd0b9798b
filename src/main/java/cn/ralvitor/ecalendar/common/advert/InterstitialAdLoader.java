/*
 * Shows one interstitial ad, trying a primary and then a backup ad source in turn. requestAd
 * builds an ordered list of sources from the bean. loadNextAd always works on the head of that
 * list and sends it to the ByteDance express loader or the GDT unified interstitial, chosen by sdk
 * type. Every failure path (load error, empty result, render failure, no fill, unknown type) goes
 * through removeAndRetry, which drops the head and tries the next. The list shrinks until an ad
 * shows, or it empties and the listener gets onAdFailed. Ads that show report view and click
 * events with the stored bean id and position.
 */
package cn.ralvitor.ecalendar.common.advert;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import cn.ralvitor.log.Logger;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.common.AdEventTracker;
import cn.ralvitor.ecalendar.common.advert.item.AdSource;
import cn.ralvitor.ecalendar.common.util.ScreenUtils;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class InterstitialAdLoader {
    /**
     * Fixed at construction; used to create SDK loaders, measure the screen, read strings and host
     * the shown ad.
     */
    private Activity activity;
    /**
     * Copied from the bean in requestAd and sent with every view and click event.
     */
    private long beanId;
    // 广点通插屏
    private UnifiedInterstitialAD interstitialAd;
    /**
     * Pending sources in the order they are tried; the head is the one being loaded, and it is
     * removed when that attempt fails.
     */
    private List<AdSource> adItems;
    private LoadCallback listener;
    /**
     * Slot position given to requestAd; -1 until the first request.
     */
    private int position = -1;
    private String extraData = "";

    public InterstitialAdLoader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Maps the VideoOption auto-play policy to the value passed to setVideoPlayPolicy: 1 stays 1,
     * 2 stays 2, 0 becomes 1 when Wi-Fi is connected and 2 otherwise, and any other value becomes
     * 0. For example, policy 0 on mobile data yields 2.
     */
    private int videoPlayPolicy(int autoPlayPolicy, Context context) {
        if (autoPlayPolicy == 1) {
            return 1;
        } else if (autoPlayPolicy == 0) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo returns null on devices without Wi-Fi support, which is handled the
            // same as disconnected Wi-Fi.
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null && wifiInfo.isConnected()) {
                return 1;
            } else {
                return 2;
            }
        } else if (autoPlayPolicy == 2) {
            return 2;
        } else {
            return 0;
        }
    }


    /**
     * Receives the final failure; this class passes an empty string as from in both of its calls.
     */
    public interface LoadCallback {
        void onAdFailed(String from, String errorMsg);
    }

    /**
     * Reads the head of adItems without removing it, because the callbacks of that attempt remove
     * it on failure. An empty or unset list ends the chain with the ad_get_failed message.
     */
    private void loadNextAd() {
        if (adItems != null && !adItems.isEmpty()) {
            AdSource item = adItems.get(0);
            if (item != null) {
                if (StringUtils.isEqual(item.sdkType, "toutiao")) {
                    loadToutiaoAd(item);
                } else if (StringUtils.isEqual(item.sdkType, "gdt")) {
                    loadGdtAd(item);
                } else {
                    // An unknown sdk type is treated like a failed load, so the next source is
                    // tried.
                    removeAndRetry(item);
                }
            }
        } else if (listener != null) {
            listener.onAdFailed("", activity.getString(R.string.ad_get_failed));
        }
    }


    /**
     * Requests one ByteDance interaction express ad whose width is the screen width minus 40dp,
     * given in dp. For example, on a 1080px screen at density 3, 40dp is 120px, which leaves
     * 960px, or 320dp. The ad is shown only after its render succeeds.
     */
    private void loadToutiaoAd(final AdSource item) {
        int width = ScreenUtils.getScreenWidth(activity) - CommonUtils.dipToPx(activity, 40f);
        float expressViewWidth = CommonUtils.pxToDip(activity, width);
        AdSdkManager.getAdManager().createAdNative(activity).loadInteractionExpressAd(
                new AdSlot.Builder()
                        .setCodeId(item.adId)
                        .setSupportDeepLink(true)
                        .setAdCount(1)
                        .setExpressViewAcceptedSize(expressViewWidth, 0)
                        .setImageAcceptedSize(690, 388)
                        .build(), new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        Logger.debug("loadTtInteractionAd error=" + message);
                        // A load error drops this source and moves on to the next one.
                        removeAndRetry(item);
                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                        // A null or empty result counts as a failure, the same as onError.
                        if (ads == null || ads.isEmpty()) {
                            removeAndRetry(item);
                            return;
                        }
                        // Only the first ad is used, matching setAdCount(1).
                        TTNativeExpressAd ad = ads.get(0);
                        bindExpressAd(ad);
                        // The listener is bound before render() so that the render outcome reaches
                        // onRenderSuccess or onRenderFail.
                        ad.render();
                    }
                });
    }

    /**
     * Turns the render outcome into either showing the ad or retrying, and reports the tracking
     * events.
     */
    private void bindExpressAd(final TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                Logger.debug("toutiao interaction express ad has clicked  " + type);
                AdEventTracker.reportEvent("click", beanId, position, 0, "", extraData);
            }

            @Override
            public void onAdDismiss() {
                Logger.debug("toutiao interaction express ad has dismiss");
                // Destroys the ad once it is dismissed; the loader keeps no other reference to it.
                ad.destroy();
            }

            @Override
            public void onAdShow(View view, int type) {
                Logger.debug("toutiao interaction ad Show");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Logger.debug("toutiao interaction express ad render failed: " + msg + " code " + code);
                ad.destroy();
                // The failing ad is taken to be the current head, since only the head is ever
                // loaded; the guard covers a list that is already empty.
                if (adItems != null && !adItems.isEmpty()) {
                    removeAndRetry(adItems.get(0));
                }
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Logger.debug("toutiao interaction ad RenderSuccess=");
                // The view event is sent on render success, just before showing, and not from
                // onAdShow.
                AdEventTracker.reportEvent("view", beanId, position, 0, "", extraData);
                ad.showInteractionExpressAd(activity);
            }
        });
    }

    /**
     * Applies the default video options and the play policy derived from them; it runs before
     * loadAD so the settings are in place when loading starts.
     */
    private void setVideoPolicy(UnifiedInterstitialAD iad) {
        VideoOption videoOption =
                new VideoOption.Builder()
                        .build();
        iad.setVideoOption(videoOption);
        iad.setVideoPlayPolicy(videoPlayPolicy(videoOption.getAutoPlayPolicy(), activity));
    }

    /**
     * Replaces any existing GDT interstitial with a new one for this source and starts loading it;
     * the ad shows itself as a popup once it is received.
     */
    private void loadGdtAd(final AdSource item) {
        if (interstitialAd != null) {
            UnifiedInterstitialAD previous = interstitialAd;
            // The field is cleared before close(), so an onADClosed raised by closing the old ad
            // finds no ad to destroy a second time.
            interstitialAd = null;
            previous.close();
            previous.destroy();
        }
        interstitialAd = new UnifiedInterstitialAD(activity, item.adId, new UnifiedInterstitialADListener() {
            @Override
            public void onADReceive() {
                // The check covers the field having been cleared by onADClosed before this
                // callback runs.
                if (interstitialAd != null) {
                    interstitialAd.showAsPopupWindow();
                }
            }

            @Override
            public void onVideoCached() {
                Logger.debug("gdt interaction ad on video cached");
            }

            @Override
            public void onNoAD(AdError error) {
                Logger.debug("gdt interaction has no ad returned");
                // No fill drops this source and tries the next one.
                removeAndRetry(item);
            }

            @Override
            public void onADOpened() {

            }

            @Override
            public void onADExposure() {
                // For GDT, the view event follows the SDK's exposure callback.
                AdEventTracker.reportEvent("view", beanId, position, 0, "", extraData);
            }

            @Override
            public void onADClicked() {
                Logger.debug("gdt onADClicked");
                AdEventTracker.reportEvent("click", beanId, position, 0, "", extraData);
            }

            @Override
            public void onADLeftApplication() {

            }

            @Override
            public void onADClosed() {
                Logger.debug("gdt onADClosec");
                // Destroys and clears the ad so the next loadGdtAd has nothing to close.
                if (interstitialAd != null) {
                    interstitialAd.destroy();
                    interstitialAd = null;
                }
            }
        });
        setVideoPolicy(interstitialAd);
        // 加载广告
        interstitialAd.loadAD();
    }

    /**
     * Removes the failed source and loads the next one. AdSource inherits equals from Object, so
     * remove drops exactly this instance; if that instance is already gone, the list stays the
     * same and the current head is loaded again. Exceptions from these steps are logged and not
     * rethrown.
     */
    private void removeAndRetry(AdSource item) {
        try {
            if (adItems != null && !adItems.isEmpty()) {
                adItems.remove(item);
            }
            loadNextAd();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Starts a new request and replaces any pending sources from an earlier one. A null bean fails
     * at once with empty strings. A source is added only when both its sdk type and its ad id are
     * non-empty. For example, a gdt primary with a toutiao backup yields [gdt, toutiao]: if gdt
     * has no fill, toutiao loads, and if that fails too, onAdFailed fires. With neither pair set,
     * the request fails immediately.
     */
    public void requestAd(AdDex24Bean bean, int p) {
        if (bean == null) {
            if (listener != null) {
                listener.onAdFailed("", "");
            }
            return;
        }
        beanId = bean.id;
        position = p;
        Logger.debug("Feed :\ntargetAdId=" + bean.adId + "\ntargetSdk=" + bean.sdk_type + "\nbackupAdId=" + bean.backupAdId + "\nbackupSdk=" + bean.backupSdk + "， CId=" + beanId + "，md=" + position);
        adItems = new ArrayList<>();
        if (!StringUtils.isEmptyOrNull(bean.sdk_type) && !StringUtils.isEmptyOrNull(bean.adId)) {
            adItems.add(new AdSource(bean.sdk_type, bean.adId));
        }

        if (!StringUtils.isEmptyOrNull(bean.backupSdk) && !StringUtils.isEmptyOrNull(bean.backupAdId)) {
            adItems.add(new AdSource(bean.backupSdk, bean.backupAdId));
        }
        loadNextAd();
    }
}
