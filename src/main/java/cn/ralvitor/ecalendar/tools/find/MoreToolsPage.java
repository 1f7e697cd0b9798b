/*
 * Backs the more-tools header: it inflates the header layout, maps its two rows of child views to
 * slot indexes, parses the ad list from JSON and decides whether a red dot should show. The inner
 * ToolClickListener, created in the constructor, routes taps to FindItem.launch by the tapped
 * view's index tag, then records the click, hides that view's dot and logs an event. parseAds must
 * have run before hasRedDot can return true.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.bean.AdDex24ListBean;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.List;

public class MoreToolsPage {

	private Activity activity;
	private ToolClickListener clickHandler;

	private View headView;
	private CalendarPreferences settingsManager;
	private LinearLayout headRoot;
	private SparseArray<View> lineViews;
	private AdDex24ListBean adListBean = null;
	private CalendarDbManager adManager = null;

	/**
	 * 8 slots in 2 rows gives 4 per row. itemsPerLine is computed once at field initialisation, so
	 * later changes to slotCount or lineCount do not update it.
	 */
	private int slotCount = 8;
	private int lineCount = 2;
	private int itemsPerLine = slotCount / lineCount;
	private boolean loaded = false;

	/**
	 * Field initialisers, including groups and items declared below, run before this body, so they
	 * are ready when the listener is built.
	 */
	public MoreToolsPage(Activity act) {
		activity = act;

		settingsManager = CalendarPreferences.getInstance(activity);
		headView = LayoutInflater.from(activity).inflate(R.layout.more_tools_headview, null);

		adManager = CalendarDbManager.getInstance(activity.getApplicationContext());
		clickHandler = new ToolClickListener(headView);
	}

	private ArrayList<FindToolGroup> groups = new ArrayList<FindToolGroup>();
	private ArrayList<FindItem> items = new ArrayList<FindItem>();

	/**
	 * Marks the page loaded after every call, whatever parseData returns, and keeps the result for
	 * hasRedDot and getAdListBean.
	 */
	public AdDex24ListBean parseAds(String json) {
		adListBean = AdDex24ListBean.parseData(json, settingsManager);
		loaded = true;
		return adListBean;
	}

	/**
	 * Returns false until parseAds has stored a list. Once stored, the games or person-center
	 * flags alone show the dot; otherwise only a beanType 0 ad with its red point set and enabled
	 * in preferences does, the loop stopping at the first match.
	 */
	public boolean hasRedDot() {
		boolean showRedDot = false;
		if (adListBean != null) {
			boolean adHasRedPoint = false;
			if (adListBean.adDex24Beans != null) {
				for (int i = 0; i < adListBean.adDex24Beans.size(); i++) {
					if (adListBean.adDex24Beans.get(i).beanType == 0) {
						if (adListBean.adDex24Beans.get(i).isShowRedPoint
								&& settingsManager.isAdEnabled(adListBean.adDex24Beans.get(i).id)) {
							adHasRedPoint = true;
							break;
						}
					}
				}
			}
			showRedDot = settingsManager.isGamesEnabled() || settingsManager.isPersonCenter() || adHasRedPoint;
		}
		CommonUtils.log("alex " + showRedDot);
		return showRedDot;
	}

	public class ToolClickListener implements View.OnClickListener {
		private List<FindItem> items = new ArrayList<FindItem>();
		View headView;

		public ToolClickListener(final View head) {
			headView = head;
			// runOnUiThread runs initViews at once when called on the UI thread and posts it
			// otherwise, so lineViews may still be null just after construction from another
			// thread.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					initViews();
				}
			});
		}

		public void initViews() {
			headRoot = (LinearLayout) MoreToolsPage.this.headView.findViewById(R.id.ll_head_root);
			lineViews = new SparseArray<View>();
			LinearLayout lineLayout1 = (LinearLayout) headRoot.findViewById(R.id.ll_more_tools_line1);
			LinearLayout lineLayout2 = (LinearLayout) headRoot.findViewById(R.id.ll_more_tools_line2);
			// Slots 0 to 3 take children of the first row and 4 to 7 those of the second; missing
			// children leave gaps in lineViews.
			for (int i = 0; i < slotCount; i++) {
				View view = null;
				if (i < itemsPerLine) {
					view = lineLayout1.getChildAt(i);
				} else if (i < itemsPerLine * 2) {
					view = lineLayout2.getChildAt(i - itemsPerLine);
				}
				if (view != null) {
					lineViews.put(i, view);
				}
			}
		}

		public void launchItem(int position) {
			if (position < items.size()) {
				FindItem item = items.get(position);
				item.launch(activity);
			}
		}

		@Override
		public void onClick(View v) {
			// The view's tag must be an Integer slot index.
			int i = (Integer) v.getTag();
			launchItem(i);
			AdDex24Bean bean = items.get(i).bean;
			settingsManager.setMoreRedTime(String.valueOf(bean.id), bean.redRemindTime);
			v.findViewById(R.id.view_dot).setVisibility(View.GONE);
			if (activity instanceof MainActivity) {
				((MainActivity) activity).refreshRedPoint();
			}
			// Indexes 0 to 3 are logged as row 1, column i+1 and higher ones as row 2, column i-3,
			// so index 5 logs row 2, column 2.
			if (i > 3) {
				EventLogger.logEventWithValue(activity, "OTA_ITEM_TOOLS_Android",
					EventLogger.buildEventId("OTA_ITEM_TOOLS_Android", String.valueOf(2), String.valueOf(i - 3)));
			} else {
				EventLogger.logEventWithValue(activity, "OTA_ITEM_TOOLS_Android",
					EventLogger.buildEventId("OTA_ITEM_TOOLS_Android", String.valueOf(1), String.valueOf(i + 1)));
			}
		}
	}

	public AdDex24ListBean getAdListBean() {
		return adListBean;
	}

	public CalendarDbManager getAdManager() {
		return adManager;
	}

	public boolean isLoaded(){
		return loaded;
	}
}
