/*
 * Loads one native feed ad through an ordered chain of ad sources and hands the first success to
 * an AdLoadListener. load builds the chain from the configured primary and backup entries plus a
 * default toutiao slot, and loadNext tries the head of the list. When an SDK reports an error,
 * removeAndRetry drops that source and calls loadNext again, so each failure shortens the list by
 * one until it is empty and onAdFailed fires. The listener must be set before load, since
 * callbacks read the field at delivery time.
 */
package cn.ralvitor.ecalendar.common.advert;

import android.app.Activity;

import cn.ralvitor.logger.Logger;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.advert.item.AdSource;
import cn.ralvitor.ecalendar.common.advert.item.GdtNativeAdItem;
import cn.ralvitor.ecalendar.common.advert.item.TtFeedAdItem;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.manager.HolidayManager;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.weather.cool.R;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class AdLoader {
	private Activity activity;
	/**
	 * Pending sources in try order; the head is the one currently loading, and SDK failure
	 * callbacks shrink it through removeAndRetry.
	 */
	private List<AdSource> adList;
	private AdLoadListener listener;

	public AdLoader(Activity activity) {
		this.activity = activity;
	}

	public interface AdLoadListener {
		void onAdLoaded(AdData adData);

		void onAdFailed(String sdkType, String errorMsg);
	}

	/**
	 * Only the head entry is tried; a null head or an sdkType other than toutiao or gdt starts no
	 * request and produces no callback.
	 */
	private void loadNext() {
		if (adList == null || adList.isEmpty()) {
			if (listener != null) {
				listener.onAdFailed("", activity.getString(R.string.ad_get_failed));
			}
			return;
		}
		AdSource ad = adList.get(0);
		if (ad != null) {
			if (StringUtils.isEqual(ad.sdkType, "toutiao")) {
				loadTtFeed(ad);
			} else if (StringUtils.isEqual(ad.sdkType, "gdt")) {
				loadGdtFeed(ad);
			}
		}
	}

	/**
	 * Requests a single ad with loadData(1); a null or empty result returns without a callback and
	 * without moving on to the next source.
	 */
	private void loadGdtFeed(final AdSource ad) {
		NativeUnifiedAD mGDTAdManager = new NativeUnifiedAD(activity, ad.adId, new NativeADUnifiedListener() {
			@Override
			public void onADLoaded(List<NativeUnifiedADData> list) {
				if (list == null || list.isEmpty()) {
					return;
				}
				// Prefer the first ad whose title passes the word filter, else fall back to the first one
				NativeUnifiedADData adData = null;
				for (int i = 0; i < list.size(); i++) {
					if (!HolidayManager.containsForbiddenWord(list.get(i).getTitle(), ApplicationManager.appContext)) {
						adData = list.get(i);
						if (listener != null) {
							listener.onAdLoaded(new GdtNativeAdItem(list.get(i)));
						}
						break;
					}
				}
				// Reached only when every title contains a forbidden word, in which case the first
				// ad is delivered anyway.
				if (adData == null && listener != null) {
					listener.onAdLoaded(new GdtNativeAdItem(list.get(0)));
				}
			}

			@Override
			public void onNoAD(AdError adError) {
				Logger.debug("loadGdtFeedAd error=" + adError.getErrorMsg());
				removeAndRetry(ad);
			}
		});
		mGDTAdManager.loadData(1);
	}

	private void loadTtFeed(final AdSource ad) {
		// The toutiao slot asks for one ad with a 690x388 image and deep-link support; choosing
		// among the returned ads works as in loadGdtFeed.
		TTAdNative nativeAd = AdSdkManager.getAdManager().createAdNative(activity);
		AdSlot adSlot = new AdSlot.Builder()
				.setCodeId(ad.adId)
				.setSupportDeepLink(true)
				.setImageAcceptedSize(690, 388)
				.setAdCount(1)
				.build();
		nativeAd.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {
			@Override
			public void onError(int code, String message) {
				Logger.debug("loadTtFeedAd error=" + message);
				removeAndRetry(ad);
			}

			@Override
			public void onFeedAdLoad(List<TTFeedAd> list) {
				if (list == null || list.isEmpty()) {
					return;
				}
				TTFeedAd adData = null;
				for (int i = 0; i < list.size(); i++) {
					if (!HolidayManager.containsForbiddenWord(list.get(i).getTitle(), ApplicationManager.appContext)) {
						adData = list.get(i);
						if (listener != null) {
							listener.onAdLoaded(new TtFeedAdItem(list.get(i)));
						}
						break;
					}
				}
				if (adData == null && listener != null) {
					listener.onAdLoaded(new TtFeedAdItem(list.get(0)));
				}
			}
		});
	}

	/**
	 * Drops the failed source so loadNext moves to the one after it; any exception is logged and
	 * ends the chain with no callback.
	 */
	private void removeAndRetry(AdSource ad) {
		try {
			if (adList != null && !adList.isEmpty()) {
				adList.remove(ad);
			}
			loadNext();
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	public void setListener(AdLoadListener listener) {
		this.listener = listener;
	}

	/**
	 * A null config reports failure with empty type and message, and each source needs both an SDK
	 * type and an id to be added. With primary toutiao and backup gdt, the backup assignment
	 * overwrites hasToutiao to false, so the list becomes toutiao, gdt, then the default toutiao
	 * slot. With primary gdt and no backup, the list is gdt and then the default slot.
	 */
	public void load(AdDex24Bean adBean) {
		if (adBean == null) {
			if (listener != null) {
				listener.onAdFailed("", "");
			}
			return;
		}
		Logger.debug("Feed :"
				+ "\ntargetAdId=" + adBean.adId
				+ "\ntargetSdk=" + adBean.sdk_type
				+ "\nbackupAdId=" + adBean.backupAdId
				+ "\nbackupSdk=" + adBean.backupSdk);
		adList = new ArrayList<>();
		boolean hasToutiao = false;
		if (!StringUtils.isEmptyOrNull(adBean.sdk_type) && !StringUtils.isEmptyOrNull(adBean.adId)) {
			hasToutiao = StringUtils.isEqual(adBean.sdk_type, "toutiao");
			adList.add(new AdSource(adBean.sdk_type, adBean.adId));
		}
		if (!StringUtils.isEmptyOrNull(adBean.backupSdk) && !StringUtils.isEmptyOrNull(adBean.backupAdId)) {
			hasToutiao = StringUtils.isEqual(adBean.backupSdk, "toutiao");
			adList.add(new AdSource(adBean.backupSdk, adBean.backupAdId));
		}
		// Append the default toutiao slot unless the last configured source is already toutiao
		if (!hasToutiao) {
			adList.add(new AdSource("toutiao", "YOUR_TOUTIAO_CODE_ID"));
		}
		loadNext();
	}
}
