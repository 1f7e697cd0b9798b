/*
 * Shows one ad from the shared AdExposureTracker as a header view with icon, title, description,
 * image, bottom bar and a menu icon. refreshAd fetches or keeps an item, shows the header layout
 * and reports an exposure, or hides the layout when no item is available. A click on the header is
 * reported to the tracker. A click on the menu icon opens a report-only popup, and choosing item
 * position 1 calls the ReplyCallback with 0 and "TieziDetailAd".
 */
package cn.ralvitor.ecalendar.tools.life;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.ItemPopupMenu;
import cn.ralvitor.ecalendar.common.customviews.ETIconTextView;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.tools.life.bean.AdData;
import cn.ralvitor.eloader.image.ETImageView;
import cn.weather.cool.R;

public class LifeAdHeaderCard {
	private Activity activity;
	private ReplyCallback callback;
	private View headerView;
	private ETNetworkImageView iconImage;
	private TextView titleView;
	private TextView descView;
	private ImageView menuIcon;
	private ETNetworkImageView contentImage;
	private ETIconTextView bottomBar;
	private LinearLayout headerLayout;
	private ItemPopupMenu popupMenu;
	private AdData adData;
	private AdExposureTracker adLoader;

	public LifeAdHeaderCard(Activity context, int category, ReplyCallback replyCallback) {
		this.activity = context;
		this.callback = replyCallback;
		headerView = LayoutInflater.from(context).inflate(R.layout.guang_dian_tong_life_head, null);
		// One listener is shared by the whole header and the menu icon; onClick tells them apart
		// by comparing the clicked view.
		headerView.setOnClickListener(menuClickListener);
		adLoader = AdExposureTracker.getInstance(context, category);
		bindViews();
	}

	private void bindViews() {
		headerLayout = (LinearLayout) headerView.findViewById(R.id.rl_root);

		iconImage = (ETNetworkImageView) headerView.findViewById(R.id.iv_icon);
		iconImage.setDisplayMode(ETImageView.DisplayMode.CIRCLE);

		titleView = (TextView) headerView.findViewById(R.id.tv_title);
		descView = (TextView) headerView.findViewById(R.id.tv_desc);

		menuIcon = (ImageView) headerView.findViewById(R.id.iv_menu);
		menuIcon.setOnClickListener(menuClickListener);
		contentImage = (ETNetworkImageView) headerView.findViewById(R.id.iv_content);
		bottomBar = (ETIconTextView) headerView.findViewById(R.id.tv_btm_bar);
		// Fixed light-blue text colour, the same RGB value WebLinkSpan uses for links.
		bottomBar.setTextColor(Color.rgb(92, 184, 230));
	}

	private View.OnClickListener menuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == headerView) {
				adLoader.reportClick(adData, headerView);
			} else if (v == menuIcon) {
				// A new popup is built on every menu click and kept in popupMenu, replacing any
				// earlier instance.
				popupMenu = new ItemPopupMenu(activity, new ItemPopupMenu.ItemSelectListener() {
					@Override
					public void onItemSelected(int index, int itemPosition) {
						// Only item position 1 forwards to the callback; other selections do
						// nothing here.
						if (itemPosition == 1) {
							callback.onReply(0, "TieziDetailAd");
						}
					}
				});
				popupMenu.showReportOnly(true);
				popupMenu.show(v, 0);
			}
		}

	};

	private AdExposureTracker.ExposeListener adLoadListener = new AdExposureTracker.ExposeListener() {
	};

	public View getView() {
		return headerView;
	}

	/**
	 * Can be called again to refresh. The current item is passed back to obtainItem, and any
	 * exception is printed and leaves the previous view state unchanged.
	 */
	public void refreshAd() {
		try {

			adData = adLoader.obtainItem(adData, adLoadListener);
			if (adData != null) {
				headerLayout.setVisibility(View.VISIBLE);
				adLoader.onExpose(adData, headerView);
			} else {
				headerLayout.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
