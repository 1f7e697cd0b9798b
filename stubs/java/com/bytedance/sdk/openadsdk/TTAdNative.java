// Stand-in for the Pangle ad SDK (not served by any registry): never has an ad, so every load reports onError on the main looper.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class TTAdNative {
    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    private static void noAd(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
        noAd(() -> listener.onError(20001, "no ad"));
    }

    public void loadInteractionExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        noAd(() -> listener.onError(20001, "no ad"));
    }

    public void loadSplashAd(AdSlot slot, SplashAdListener listener) {
        noAd(() -> listener.onError(20001, "no ad"));
    }
}
