/*
 * Shows one small feed ad inside the weather screen, drawn from a slot-keyed cache entry and
 * filled by whichever native ad item the loader returns. The constructor inflates the layout,
 * binds the views and keeps the ad area hidden. loadAd fetches the slot's bean and starts AdLoader
 * with this class as its listener. onAdLoaded then reveals the area and routes the item to a
 * per-type bind method that picks a one-image or three-image layout. onAdFailed and the close
 * buttons hide it again, and adShown stops a late failure from hiding an ad already shown.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.common.advert.AdFinishListener;
import cn.ralvitor.ecalendar.common.advert.AdLoader;
import cn.ralvitor.ecalendar.common.advert.AdTimeCache;
import cn.ralvitor.ecalendar.common.advert.ETADLayout;
import cn.ralvitor.ecalendar.common.advert.item.GdtNativeAdItem;
import cn.ralvitor.ecalendar.common.advert.item.TtFeedAdItem;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.helper.glide.GlideLoader;
import cn.ralvitor.ecalendar.common.util.StringUtils;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.weather.cool.R;

import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class WeatherSmallAdLayout extends LinearLayout implements AdLoader.AdLoadListener {

	private Context context;
	@BindView(R.id.ad_img)
	ImageView mAdImg;
	@BindView(R.id.ad_logo_img)
	ImageView mAdLogoImg;
	@BindView(R.id.ad_close_img)
	ImageView mAdCloseImg;
	@BindView(R.id.ad_txt)
	TextView mAdTxt;
	@BindView(R.id.ad_layout)
	ETADLayout mAdLayout;
	@BindView(R.id.native_ad_container)
	NativeAdContainer mNativeAdContainer;
	@BindView(R.id.ad_one_pic_layout)
	RelativeLayout mAdOnePicLayout;
	@BindView(R.id.ll_three_pic_parent)
	LinearLayout mLlThreePicParent;
	@BindView(R.id.tv_three_pic_ad_title)
	TextView mTvThreePicAdTitle;
	@BindView(R.id.et_img_1)
	ImageView mEtImg1;
	@BindView(R.id.et_img_2)
	ImageView mEtImg2;
	@BindView(R.id.et_img_3)
	ImageView mEtImg3;
	@BindView(R.id.ad_logo_three_pic_img)
	ImageView mAdLogoThreePicImg;
	@BindView(R.id.ad_tag_txt)
	TextView mAdTagTxt;
	@BindView(R.id.big_ad_txt)
	TextView mBigAdTagTxt;
	private AdLoader adManager;
	private AdDex24Bean adBean;
	/**
	 * Set to true on the first successful load and never reset, so any later failure callback
	 * leaves a shown ad on screen.
	 */
	private boolean adShown;
	private AdData adData;
	/**
	 * Notified only after a successful load, never on failure, so it must be set before the load
	 * completes to hear about it.
	 */
	private AdFinishListener adLoadListener;

	public WeatherSmallAdLayout(Context context) {
		this(context, null);
	}

	public WeatherSmallAdLayout(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WeatherSmallAdLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		// Attaching to this view with attachToRoot true makes the layout's root a child here, and
		// ButterKnife then fills the @BindView fields from that tree.
		View root = LayoutInflater.from(context).inflate(R.layout.layout_weather_small_feed_ad, this, true);
		ButterKnife.bind(this, root);

		// The context must be an Activity, or this cast throws ClassCastException.
		adManager = new AdLoader((Activity) context);
		((RelativeLayout.LayoutParams) mAdImg.getLayoutParams()).width = ((int) (AppConstants.screenWidth * 0.26f));
		// Stays hidden until onAdLoaded makes it visible, so a slot with no cached ad or a failed
		// load never shows an empty frame.
		mAdLayout.setVisibility(GONE);
	}

	/**
	 * Three or more image URLs select the three-image layout with the first three URLs. Fewer, for
	 * example two, select the one-image layout, which loads getImageUrl and falls back to
	 * getIconUrl when that URL is empty.
	 */
	private void bindGdtAd(GdtNativeAdItem item) {
		if (item == null) return;
		List<String> imageUrls = item.getImageUrls();
		if (imageUrls != null && imageUrls.size() >= 3) {
			mLlThreePicParent.setVisibility(VISIBLE);
			mAdOnePicLayout.setVisibility(GONE);
			GlideLoader.getInstance().loadImage(context, mEtImg1, imageUrls.get(0));
			GlideLoader.getInstance().loadImage(context, mEtImg2, imageUrls.get(1));
			GlideLoader.getInstance().loadImage(context, mEtImg3, imageUrls.get(2));
			mTvThreePicAdTitle.setText(item.getDescription());
			mAdLogoThreePicImg.setImageResource(R.drawable.gdt_logo);
		} else {
			mLlThreePicParent.setVisibility(GONE);
			mAdOnePicLayout.setVisibility(VISIBLE);
			GlideLoader.getInstance().loadImage(context, mAdImg,
					StringUtils.isEmpty(item.getImageUrl()) ? item.getIconUrl() : item.getImageUrl());
			mAdTxt.setText(item.getDescription());
			mAdLogoImg.setImageResource(R.drawable.gdt_logo);
		}
		// Both tag views are set whatever the branch, so the tag is correct in whichever layout is
		// visible.
		mAdTagTxt.setText(item.isAppAd() ? R.string.app_download : R.string.ad);
		mBigAdTagTxt.setText(item.isAppAd() ? R.string.app_download : R.string.ad);

		NativeUnifiedADData data = item.getNativeAdData();
		if (data != null) {
			// Drops any listener set earlier on mAdLayout before it is passed to bindAdToView as
			// the only clickable view.
			mAdLayout.setOnClickListener(null);
			List<View> clickableViews = new ArrayList<>();
			clickableViews.add(mAdLayout);
			data.bindAdToView(context, mNativeAdContainer, new FrameLayout.LayoutParams(0, 0), clickableViews);
			data.setNativeAdEventListener(new NativeADEventListener() {
				@Override
				public void onADExposed() {
				}

				@Override
				public void onADClicked() {
					// Clicks reported through the native ad data are forwarded to the layout's own
					// click tracking.
					mAdLayout.trackClick();
				}

				@Override
				public void onADError(AdError error) {
				}

				@Override
				public void onADStatusChanged() {
				}
			});
		}
	}

	/**
	 * With fewer than three images, the one-image layout uses the first URL if the list has any,
	 * else the cover image, so a null or empty list still draws something.
	 */
	private void bindToutiaoAd(TtFeedAdItem item) {
		if (item == null) return;
		ArrayList<String> imageUrls = item.getImageUrls();
		if (imageUrls != null && imageUrls.size() >= 3) {
			mLlThreePicParent.setVisibility(VISIBLE);
			mAdOnePicLayout.setVisibility(GONE);
			GlideLoader.getInstance().loadImage(context, mEtImg1, imageUrls.get(0));
			GlideLoader.getInstance().loadImage(context, mEtImg2, imageUrls.get(1));
			GlideLoader.getInstance().loadImage(context, mEtImg3, imageUrls.get(2));
			mTvThreePicAdTitle.setText(item.getDescription());
			mAdLogoThreePicImg.setImageResource(R.drawable.toutiao_logo);
		} else {
			mLlThreePicParent.setVisibility(View.GONE);
			mAdOnePicLayout.setVisibility(View.VISIBLE);
			if (imageUrls != null && !imageUrls.isEmpty()) {
				GlideLoader.getInstance().loadImage(context, mAdImg, imageUrls.get(0));
			} else {
				GlideLoader.getInstance().loadImage(context, mAdImg, item.getCoverImageUrl());
			}
			mAdTxt.setText(item.getDescription());
			mAdLogoImg.setImageResource(R.drawable.toutiao_logo);
		}
		mAdTagTxt.setText(item.isInteractionAd() ? R.string.app_download : R.string.ad);
		mBigAdTagTxt.setText(item.isInteractionAd() ? R.string.app_download : R.string.ad);
		item.bindView(mAdLayout);

	}

	/**
	 * Does nothing unless loadAd found a cached bean, and it passes 0 and the screen height to
	 * AdTimeCache.trackViews along with the ad area.
	 */
	public void showAdAnimation() {
		if (adBean != null) {
			AdTimeCache.trackViews(mAdLayout, 0, AppConstants.screenHeight);
		}
	}

	@Override
	public void onAdLoaded(AdData adData) {
		adShown = true;
		mAdLayout.setVisibility(VISIBLE);
		this.adData = adData;
		// Any other AdData type still makes the area visible and fires the finish listener, but it
		// binds no content.
		if (adData instanceof TtFeedAdItem) {
			bindToutiaoAd((TtFeedAdItem) adData);
		} else if (adData instanceof GdtNativeAdItem) {
			bindGdtAd((GdtNativeAdItem) adData);
		}
		if (adLoadListener != null) {
			adLoadListener.onFinish();
		}
	}

	public void loadAd(String ecjyAd) {
		// ecjyAd is the slot key (e.g. weather_24_hour), looked up in WeatherAdCache like the big
		// layout does. No cached ad leaves a null bean, so no load starts and the layout keeps its
		// current visibility.
		adBean = WeatherAdCache.getAdBean(ecjyAd);
		if (adBean != null) {
			// The bean's id and anchor flag are passed with the fixed value 13 exactly as written.
			mAdLayout.setAdInfo(adBean.id, 13, adBean.is_anchor);
			adManager.load(adBean);
			adManager.setListener(this);
		}
	}

	@Override
	public void onAdFailed(String message, String platform) {
		if (!adShown) {
			mAdLayout.setVisibility(GONE);
		}
	}

	/**
	 * Both close buttons only hide the area, and a later onAdLoaded would make it visible again.
	 */
	@OnClick({R.id.ad_close_img, R.id.ad_close_three_pic_img})
	public void onViewClicked(View view) {
		switch (view.getId()) {
			case R.id.ad_close_img:
			case R.id.ad_close_three_pic_img:
				mAdLayout.setVisibility(GONE);
				break;
		}
	}

	public void setAdLoadListener(AdFinishListener adLoadListener) {
		this.adLoadListener = adLoadListener;
	}
}
