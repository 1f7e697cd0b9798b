package cn.ralvitor.ecalendar.tools.life.bean;

import android.view.View;

import cn.ralvitor.ecalendar.common.advert.ETADLayout;

import com.qq.e.ads.nativ.NativeUnifiedADData;

/**
 * One feed ad from an ad SDK (GDT or Pangle), shown in an ETADLayout. The layout calls onExposure
 * when the ad has been on screen, at most once every 10 seconds (lastExposureTime) unless
 * shouldAlwaysExpose; showCount is how often the feed has handed the item out.
 */
public abstract class AdData {
	public int showCount = 0;
	public long lastExposureTime = 0;

	/** Registers the layout with the SDK so its clicks and impressions are counted. */
	public abstract void bindView(View view);

	/** The GDT ad behind this item, null for other SDKs. */
	public NativeUnifiedADData getNativeAdData() {
		return null;
	}

	/** false here; the SDK items that are always ads say true. */
	public boolean isAd() {
		return false;
	}

	/** Whether every exposure is reported, rather than one per 10 seconds. */
	public boolean shouldAlwaysExpose() {
		return false;
	}

	/** The ad was seen in the layout; the SDKs count impressions themselves, so nothing is sent here. */
	public void onExposure(ETADLayout layout) {
	}
}
