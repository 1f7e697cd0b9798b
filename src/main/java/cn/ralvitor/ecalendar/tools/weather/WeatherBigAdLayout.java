/*
 * Shows a single native feed ad, supplied as either a TtFeedAdItem or a GdtNativeAdItem. loadAd
 * looks up the ad config for a position id in WeatherAdCache and starts AdLoader. The layout stays
 * hidden until onAdLoaded binds the result by its concrete type, makes it visible and notifies the
 * AdFinishListener if one is set. A failure hides the layout only when nothing has been shown yet,
 * and the close button hides it as well. showAd hands the layout to AdTimeCache once a config
 * exists.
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
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.advert.AdFinishListener;
import cn.ralvitor.ecalendar.common.advert.AdLoader;
import cn.ralvitor.ecalendar.common.advert.AdTimeCache;
import cn.ralvitor.ecalendar.common.advert.ETADLayout;
import cn.ralvitor.ecalendar.common.advert.item.GdtNativeAdItem;
import cn.ralvitor.ecalendar.common.advert.item.TtFeedAdItem;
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

public class WeatherBigAdLayout extends LinearLayout implements AdLoader.AdLoadListener {
    @BindView(R.id.ad_img)
    ImageView mAdImg;
    @BindView(R.id.ad_txt)
    TextView mAdTxt;
    @BindView(R.id.ad_logo_img)
    ImageView mAdLogoImg;
    @BindView(R.id.ad_tag_txt)
    TextView mAdTagTxt;
    @BindView(R.id.ad_close_img)
    ImageView mAdCloseImg;
    @BindView(R.id.native_ad_container)
    NativeAdContainer mNativeAdContainer;
    @BindView(R.id.ad_layout)
    ETADLayout mAdLayout;
    private Context context;
    /**
     * Config for the current position; null until loadAd finds one, and showAd does nothing while
     * it is null.
     */
    private AdDex24Bean adData;
    private AdData adItem;
    /**
     * Set once an ad has loaded and never cleared, so a later failure does not hide an ad already
     * on screen.
     */
    private boolean adShown;
    private AdFinishListener adLoadListener;
    private AdLoader advertLoader;

    public WeatherBigAdLayout(Context context) {
        this(context, null);
    }

    public WeatherBigAdLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherBigAdLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // The layout is inflated with attachToRoot true, so its views become children of this
        // LinearLayout before the @BindView fields are bound from it.
        ButterKnife.bind(this, LayoutInflater.from(context).inflate(R.layout.layout_weather_big_feed_ad, this, true));
        // The cast throws ClassCastException unless the view was created with an Activity context.
        advertLoader = new AdLoader((Activity) context);
        // This cast holds only while ad_img sits in a RelativeLayout; its width is set to 0.67 of
        // AppConstants.screenWidth.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mAdImg.getLayoutParams();
        params.width = (int) (AppConstants.screenWidth * .67f);
        // Kept hidden until an ad loads.
        mAdLayout.setVisibility(GONE);
    }

    @OnClick({R.id.ad_close_img})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ad_close_img:
                mAdLayout.setVisibility(GONE);
                break;
        }
    }

    /**
     * Prefers the large image, falling back to the icon URL when the image URL is empty or null.
     * The tag reads app_download for app ads and ad otherwise. Click handling goes to the ad's
     * SDK: the layout's own listener is cleared, the layout is registered as the clickable view
     * inside the native container, and each reported click is passed to mAdLayout.trackClick.
     */
    private void bindGdtAd(GdtNativeAdItem adItem) {
        if (adItem == null) {
            return;
        }
        if (!StringUtils.isEmptyOrNull(adItem.getImageUrl())) {
            GlideLoader.getInstance().loadImage(context, mAdImg, adItem.getImageUrl());
        } else {
            GlideLoader.getInstance().loadImage(context, mAdImg, adItem.getIconUrl());
        }
        mAdTxt.setText(adItem.getDescription());
        mAdLogoImg.setImageResource(R.drawable.gdt_logo);
        mAdTagTxt.setText(adItem.isAppAd() ? R.string.app_download : R.string.ad);

        NativeUnifiedADData ad = adItem.getNativeAdData();
        if (ad != null) {
            mAdLayout.setOnClickListener(null);
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(mAdLayout);
            ad.bindAdToView(context, mNativeAdContainer, new FrameLayout.LayoutParams(0, 0), clickableViews);
            ad.setNativeAdEventListener(new NativeADEventListener() {
                @Override
                public void onADExposed() {
                }

                @Override
                public void onADClicked() {
                    mAdLayout.trackClick();
                }

                @Override
                public void onADError(AdError adError) {

                }

                @Override
                public void onADStatusChanged() {

                }
            });
        }
    }

    /**
     * Uses the first image URL, or the cover image when the list is null or empty. bindView on the
     * item then attaches the layout to that SDK.
     */
    private void bindToutiaoAd(TtFeedAdItem adItem) {
        if (adItem == null) {
            return;
        }
        ArrayList<String> adImgUrls = adItem.getImageUrls();
        if (adImgUrls != null && !adImgUrls.isEmpty()) {
            GlideLoader.getInstance().loadImage(context, mAdImg, adImgUrls.get(0));
        } else {
            GlideLoader.getInstance().loadImage(context, mAdImg, adItem.getCoverImageUrl());
        }
        mAdTxt.setText(adItem.getDescription());
        mAdLogoImg.setImageResource(R.drawable.toutiao_logo);
        mAdTagTxt.setText(adItem.isInteractionAd() ? R.string.app_download : R.string.ad);
        adItem.bindView(mAdLayout);
    }

    public void showAd() {
        if (adData != null) {
            // Hands the layout to AdTimeCache with the vertical range 0 to the screen height.
            AdTimeCache.trackViews(mAdLayout, 0, AppConstants.screenHeight);
        }
    }

    @Override
    public void onAdLoaded(AdData data) {
        adShown = true;
        mAdLayout.setVisibility(VISIBLE);
        adItem = data;
        if (data instanceof TtFeedAdItem) {
            bindToutiaoAd((TtFeedAdItem) data);
        } else if (data instanceof GdtNativeAdItem) {
            bindGdtAd((GdtNativeAdItem) data);
        }
        if (adLoadListener != null) {
            adLoadListener.onFinish();
        }
    }

    public void loadAd(String id) {
        // When no config is cached for the id, nothing is loaded and the layout keeps its current
        // visibility.
        adData = WeatherAdCache.getAdBean(id);
        if (adData != null) {
            mAdLayout.setAdInfo(adData.id, 13, adData.is_anchor);
            advertLoader.load(adData);
            advertLoader.setListener(this);
        }
    }

    @Override
    public void onAdFailed(String message, String platform) {
        // Hides the layout only if no ad has ever loaded into it.
        if (!adShown) {
            mAdLayout.setVisibility(GONE);
        }
    }

    public void setAdLoadListener(AdFinishListener adLoadListener) {
        this.adLoadListener = adLoadListener;
    }
}
