/*
 * Connects a WeatherBigAdLayout to its child views. The constructor finds each required view in
 * source by id, checks its type and stores it in the layout's field, then sends taps on the close
 * image to onViewClicked(v). unbind clears those fields and the click listener and works once per
 * binding; a second call throws IllegalStateException.
 */
package cn.ralvitor.ecalendar.tools.weather;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.ralvitor.ecalendar.common.advert.ETADLayout;
import cn.weather.cool.R;

import com.qq.e.ads.nativ.widget.NativeAdContainer;

public class WeatherBigAdLayout_ViewBinding implements Unbinder {
	private WeatherBigAdLayout target;

	private View closeView;

	@UiThread
	public WeatherBigAdLayout_ViewBinding(final WeatherBigAdLayout target, View source) {
		this.target = target;

		target.mAdImg = Utils.findRequiredViewAsType(source, R.id.ad_img, "field 'mAdImg'", ImageView.class);
		target.mAdLogoImg = Utils.findRequiredViewAsType(source, R.id.ad_logo_img, "field 'mAdLogoImg'", ImageView.class);
		View view;
		// The close image is both a field and a click target, so it is looked up once, cast for
		// the field and kept in closeView so unbind can detach its listener.
		view = Utils.findRequiredView(source, R.id.ad_close_img, "field 'mAdCloseImg' and method 'onViewClicked'");
		target.mAdCloseImg = Utils.castView(view, R.id.ad_close_img, "field 'mAdCloseImg'", ImageView.class);
		closeView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.onViewClicked(v);
			}
		});
		target.mAdTxt = Utils.findRequiredViewAsType(source, R.id.ad_txt, "field 'mAdTxt'", TextView.class);
		target.mAdLayout = Utils.findRequiredViewAsType(source, R.id.ad_layout, "field 'mAdLayout'", ETADLayout.class);
		target.mNativeAdContainer = Utils.findRequiredViewAsType(source, R.id.native_ad_container, "field 'mNativeAdContainer'", NativeAdContainer.class);
		target.mAdTagTxt = Utils.findRequiredViewAsType(source, R.id.ad_tag_txt, "field 'mAdTagTxt'", TextView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		WeatherBigAdLayout target = this.target;
		// The first call nulls target, so a null here means the bindings were already cleared.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mAdImg = null;
		target.mAdLogoImg = null;
		target.mAdCloseImg = null;
		target.mAdTxt = null;
		target.mAdLayout = null;
		target.mNativeAdContainer = null;
		target.mAdTagTxt = null;

		closeView.setOnClickListener(null);
		closeView = null;
	}
}
