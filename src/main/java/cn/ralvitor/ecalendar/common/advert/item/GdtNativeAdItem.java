/*
 * Adapts a GDT NativeUnifiedADData to the AdData type. The description, icon and app-ad queries
 * are passed straight to the wrapped object, and getNativeAdData exposes the object itself.
 */
package cn.ralvitor.ecalendar.common.advert.item;

import android.text.TextUtils;
import android.view.View;

import cn.ralvitor.ecalendar.tools.life.bean.AdData;

import com.qq.e.ads.nativ.NativeUnifiedADData;

import java.util.ArrayList;

public class GdtNativeAdItem extends AdData {
    private NativeUnifiedADData nativeAd;

    public GdtNativeAdItem(NativeUnifiedADData ad) {
        nativeAd = ad;
    }

    public String getDescription() {
        return nativeAd.getDesc();
    }

    @Override
    public void bindView(View v) {

    }

    public String getIconUrl() {
        return nativeAd.getIconUrl();
    }


    /**
     * Prefers the single image URL, then falls back to the first entry of the image list. Returns
     * an empty string, not null, when neither is present.
     */
    public String getImageUrl() {
        if (!TextUtils.isEmpty(nativeAd.getImgUrl())) {
            return nativeAd.getImgUrl();
        } else if (nativeAd.getImgList() != null && nativeAd.getImgList().size() > 0) {
            return nativeAd.getImgList().get(0);
        }
        return "";
    }

    public ArrayList<String> getImageUrls() {
        return null;
    }

    @Override
    public NativeUnifiedADData getNativeAdData() {
        return nativeAd;
    }


    public boolean isAppAd() {
        return nativeAd.isAppAd();
    }
}
