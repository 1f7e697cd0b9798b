/*
 * Inflates a single ad card and shows one ad item supplied by the shared AdExposureTracker for the
 * given category. After construction the host calls showAd with the card's list index and tag.
 * That stores the index and tag for later clicks, reports an exposure when an item is present, and
 * records a type-0 UGC event. Clicks on the card or on its download text are reported to the
 * tracker. A card click also records a type-1 UGC event, but only once a non-negative index has
 * been set.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.ralvitor.eloader.image.ETImageView;
import cn.weather.cool.R;

public class LifeAdCard  extends LifeAdBaseCard{
	private View rootView;
	private RelativeLayout adContainer;
	private TextView descText;
	private TextView downloadText;
	private ETNetworkImageView imageView;
	private ETNetworkImageView coverImage;
	private TextView titleText;
	private AdData adData;
	private AdExposureTracker adLoader;
	/**
	 * Stays -1 until showAd receives a non-negative index; while it is -1, both UGC reporting
	 * paths are skipped.
	 */
	private int position = -1;
	private String tag = "";

	public LifeAdCard(Activity context,int category) {
		super(context);
		rootView = LayoutInflater.from(context).inflate(R.layout.life_guangdiantong_card, null);
		rootView.setOnClickListener(clickListener);
		// The tracker is looked up by activity and category, so cards built with the same pair use
		// whatever instance getInstance hands back.
		adLoader = AdExposureTracker.getInstance(context,category);
		
		bindViews();
		
	}
	
	private void bindViews(){
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		adContainer = (RelativeLayout)rootView.findViewById(R.id.relativeLayout1);
		descText = (TextView)rootView.findViewById(R.id.textView_desc);
		downloadText = (TextView)rootView.findViewById(R.id.textview_download);
		downloadText.setOnClickListener(clickListener);
		imageView = (ETNetworkImageView)rootView.findViewById(R.id.imageView1);
		
        coverImage = (ETNetworkImageView)rootView.findViewById(R.id.imageView2);
        coverImage.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
		titleText = (TextView)rootView.findViewById(R.id.textView_title);

		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
		// Sets the main image to a 16:9 box across the screen width minus 24dp, using integer
		// division. For example, 1080 px wide with 24dp = 72 px gives (1080 - 72) * 9 / 16 = 567
		// px.
		imageParams.height= (dm.widthPixels - CommonUtils.dipToPx(activity, 24))*9/16;
		imageView.setLayoutParams(imageParams);
		
		// At this point position is -1 and tag is "", so this first call only loads an ad and
		// records no UGC event.
		showAd(position,tag);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The same listener serves both the root view and the download text. Only a root click
			// adds a UGC event, and it reuses the index and tag saved by the last showAd.
			if (view == rootView) {
				adLoader.reportClick(adData, rootView);
				if (position > -1) {
					addAdUgc(position, 1, tag,null);
				}
			} else if (view == downloadText) {
				adLoader.reportClick(adData, rootView);
			}
		}
	};

	private AdExposureTracker.ExposeListener adLoadListener = new AdExposureTracker.ExposeListener() {
	};

	public View getView() {
		return rootView;
	}

	public void showAd(int cardIndex, String tag) {
		try {
			// The previous item is handed back to the tracker and the return value replaces it. A
			// null result hides the ad container, so no exposure is reported.
			adData = adLoader.obtainItem(adData, adLoadListener);
			if (adData != null) {
				adContainer.setVisibility(View.VISIBLE);
				adLoader.onExpose(adData, rootView);
			} else {
				adContainer.setVisibility(View.GONE);
			}
			
			// The index and tag are saved only if the ad update did not throw, and the click
			// handler reads them later.
			this.position = cardIndex;
			this.tag = tag;
			//展示ugc
			if (cardIndex > -1) {
				addAdUgc(cardIndex, 0, tag,null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
