/*
 * Wires the small weather ad layout to its inflated view tree. The constructor finds each view by
 * id, casts it to its declared type and stores it in the matching field of the layout. It also
 * gives both close buttons a debouncing click listener that calls onViewClicked. unbind reverses
 * this by nulling every field, detaching both listeners and clearing target, so a second call
 * throws.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.ralvitor.ecalendar.common.advert.ETADLayout;
import cn.weather.cool.R;

import com.qq.e.ads.nativ.widget.NativeAdContainer;

public class WeatherSmallAdLayout_ViewBinding implements Unbinder {
	/**
	 * Non-null from construction until unbind, so it doubles as the "still bound" flag checked
	 * there.
	 */
	private WeatherSmallAdLayout target;

	/**
	 * The two close views are kept only so unbind can detach their listeners.
	 */
	private View closeView;
	private View closeThreePicView;

	@UiThread
	public WeatherSmallAdLayout_ViewBinding(WeatherSmallAdLayout target, View source) {
		this.target = target;

		View view;
		// Throws if the id is missing from source or the view has another type, and the quoted
		// text names the field in that error.
		target.mAdImg = Utils.findRequiredViewAsType(source, R.id.ad_img, "field 'mAdImg'", ImageView.class);
		target.mAdLogoImg = Utils.findRequiredViewAsType(source, R.id.ad_logo_img, "field 'mAdLogoImg'", ImageView.class);
		// The view is found first and cast separately, because the same view must both fill a
		// field and receive a click listener.
		view = Utils.findRequiredView(source, R.id.ad_close_img, "field 'mAdCloseImg' and method 'onViewClicked'");
		target.mAdCloseImg = Utils.castView(view, R.id.ad_close_img, "field 'mAdCloseImg'", ImageView.class);
		closeView = view;
		// The debouncing listener swallows rapid repeat clicks, so one tap calls onViewClicked
		// only once.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onViewClicked(v);
			}
		});
		target.mAdTxt = Utils.findRequiredViewAsType(source, R.id.ad_txt, "field 'mAdTxt'", TextView.class);
		target.mAdLayout = Utils.findRequiredViewAsType(source, R.id.ad_layout, "field 'mAdLayout'", ETADLayout.class);
		target.mNativeAdContainer = Utils.findRequiredViewAsType(source, R.id.native_ad_container, "field 'mNativeAdContainer'", NativeAdContainer.class);
		target.mAdOnePicLayout = Utils.findRequiredViewAsType(source, R.id.ad_one_pic_layout, "field 'mAdOnePicLayout'", RelativeLayout.class);
		target.mLlThreePicParent = Utils.findRequiredViewAsType(source, R.id.ll_three_pic_parent, "field 'mLlThreePicParent'", LinearLayout.class);
		target.mTvThreePicAdTitle = Utils.findRequiredViewAsType(source, R.id.tv_three_pic_ad_title, "field 'mTvThreePicAdTitle'", TextView.class);
		target.mEtImg1 = Utils.findRequiredViewAsType(source, R.id.et_img_1, "field 'mEtImg1'", ImageView.class);
		target.mEtImg2 = Utils.findRequiredViewAsType(source, R.id.et_img_2, "field 'mEtImg2'", ImageView.class);
		target.mEtImg3 = Utils.findRequiredViewAsType(source, R.id.et_img_3, "field 'mEtImg3'", ImageView.class);
		target.mAdLogoThreePicImg = Utils.findRequiredViewAsType(source, R.id.ad_logo_three_pic_img, "field 'mAdLogoThreePicImg'", ImageView.class);
		target.mAdTagTxt = Utils.findRequiredViewAsType(source, R.id.ad_tag_txt, "field 'mAdTagTxt'", TextView.class);
		target.mBigAdTagTxt = Utils.findRequiredViewAsType(source, R.id.big_ad_txt, "field 'mBigAdTagTxt'", TextView.class);
		// This close button has no field on the layout and is looked up only to attach the click
		// handler.
		view = Utils.findRequiredView(source, R.id.ad_close_three_pic_img, "method 'onViewClicked'");
		closeThreePicView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onViewClicked(v);
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		WeatherSmallAdLayout target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// Cleared before the fields are nulled, so any later unbind call fails the null check
		// above.
		this.target = null;

		target.mAdImg = null;
		target.mAdLogoImg = null;
		target.mAdCloseImg = null;
		target.mAdTxt = null;
		target.mAdLayout = null;
		target.mNativeAdContainer = null;
		target.mAdOnePicLayout = null;
		target.mLlThreePicParent = null;
		target.mTvThreePicAdTitle = null;
		target.mEtImg1 = null;
		target.mEtImg2 = null;
		target.mEtImg3 = null;
		target.mAdLogoThreePicImg = null;
		target.mAdTagTxt = null;
		target.mBigAdTagTxt = null;

		// The anonymous listeners capture the layout, so detaching them stops the views from
		// keeping it referenced.
		closeView.setOnClickListener(null);
		closeView = null;
		closeThreePicView.setOnClickListener(null);
		closeThreePicView = null;
	}
}
