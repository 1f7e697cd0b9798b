/*
 * Adapts a ByteDance TTFeedAd to the AdData type for feed display. bindView registers the ad view
 * with the SDK and routes creative clicks to the layout's click tracking. The image getters read
 * either the video cover or the image list, depending on the ad's image mode.
 */
package cn.ralvitor.ecalendar.common.advert.item;

import android.view.View;
import android.view.ViewGroup;

import cn.ralvitor.ecalendar.common.advert.ETADLayout;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TtFeedAdItem extends AdData implements Serializable {
    private TTFeedAd feedAd;

    public TtFeedAdItem(TTFeedAd d) {
        feedAd = d;
    }

    public String getDescription() {
        return feedAd.getDescription();
    }

    @Override
    public void bindView(View v) {
        // The view must be an ETADLayout; it is passed as both the container and the clickable
        // view. A failed cast or registration is printed, and the view stays unregistered.
        try {
            feedAd.registerViewForInteraction((ViewGroup) v, v, new ClickListener((ETADLayout) v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only creative clicks are forwarded to the layout; plain clicks and shows are ignored.
     */
    private class ClickListener implements TTNativeAd.AdInteractionListener {
        ETADLayout adLayout;

        public ClickListener(ETADLayout layout) {
            adLayout = layout;
        }

        @Override
        public void onAdClicked(View view, TTNativeAd ad) {

        }

        @Override
        public void onAdCreativeClick(View view, TTNativeAd ad) {
            adLayout.trackClick();
        }

        @Override
        public void onAdShow(TTNativeAd ad) {

        }
    }

    public String getCoverImageUrl() {
        // 图片模式 5 为视频，取视频封面
        if (feedAd.getImageMode() == 5) {
            TTImage image = feedAd.getVideoCoverImage();
            return image != null ? image.getImageUrl() : null;
        } else {
            // For other modes the first listed image is the cover; the result is null when the
            // list is null or empty.
            List<TTImage> imageList = feedAd.getImageList();
            if (imageList != null && imageList.size() > 0) {
                return imageList.get(0).getImageUrl();
            }
        }

        return null;
    }

    /**
     * Lists all image URLs in order. The list is empty in video mode or when there are no images,
     * and is never null.
     */
    public ArrayList<String> getImageUrls() {
        ArrayList<String> imageUrls = new ArrayList<>();
        if (feedAd.getImageMode() != 5) {
            List<TTImage> imageList = feedAd.getImageList();
            for (int i = 0; imageList != null && i < imageList.size(); i++) {
                imageUrls.add(imageList.get(i).getImageUrl());
            }
        }
        return imageUrls;
    }

    @Override
    public boolean isAd() {
        return true;
    }

    public boolean isInteractionAd() {
        return feedAd.getInteractionType() == 4;
    }

}
