/*
 * Shows a grid of tools for the FindToolGroup passed in the intent under "more_click". loadTools
 * reads the list on a worker thread, as ad type 24 with dexId set to the group's type, first from
 * PeacockManager's cache and then from the network. Each non-empty result passes through
 * showToolsJson, which rebuilds toolGroup's items and hands a copy to the adapter on the UI
 * thread. When both sources give nothing or fail, the group's built-in tools are shown. Tapping a
 * cell launches its item.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.ViewHolder;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.eloader.image.ETImageView;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreToolsActivity extends EFragmentActivity implements View.OnClickListener {

	private Button backButton, sendHomeButton;
	private TextView titleView;
	private GridView toolsGrid;
	private ToolsAdapter adapter;

	private FindToolGroup toolGroup;
	private ArrayList<FindItem> items = new ArrayList<FindItem>();
	private LinearLayout rootLayout;

	private Context context;
	private PeacockManager peacockManager;
	private String eventPrefix = "more_tools_activity_";
	private String dexId = "";
	private CalendarPreferences settingsManager;

	/**
	 * Runs on the worker thread. Non-empty JSON replaces toolGroup with a new group, while null or
	 * empty input keeps the current group and only republishes its items. A JSON error partway
	 * through keeps the items parsed before it.
	 */
	private void showToolsJson(String json) {
		if (!TextUtils.isEmpty(json)) {
			toolGroup = new FindToolGroup();
			try {
				JSONArray array = new JSONArray(json);
				int len = array.length();
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						JSONObject toolJson = array.getJSONObject(i);
						AdDex24Bean bean = new AdDex24Bean();
						bean.id = toolJson.optInt("id");
						bean.dexid = toolJson.optString("dexid");
						bean.key = toolJson.optString("key");
						bean.actionUrl = toolJson.optString("actionUrl");
						bean.desc = toolJson.optString("desc");
						bean.title = toolJson.optString("title");
						bean.iconUrl = toolJson.optString("iconUrl");
						bean.actionType = toolJson.optString("actionType");
						bean.npath = toolJson.optString("npath");
						bean.returnType = toolJson.optString("returnType");
						bean.requireUserid = toolJson.optInt("requireUserid");
						bean.redRemindTime = toolJson.optLong("redRemindTime");
						bean.inbox = toolJson.optInt("inbox");
						// Boxed entries, with inbox set to 1, are skipped before their remaining
						// fields are read.
						if (bean.inbox == 1) {
							continue;
						}
						bean.innerType = toolJson.optString("innerType");
						bean.isHot = toolJson.optInt("isHot");
						bean.keyName = toolJson.optString("keyName");

						// Native path "7" is the games entry, and its red point follows
						// isGamesEnabled. For other entries the red point is hidden until
						// redRemindTime has passed; a missing time reads as 0, which is always
						// past, so isAdEnabled(id) decides.
						if (bean.returnType.equals("native") && bean.npath.equals("7")) {
							bean.beanType = 1;
							bean.isShowRedPoint = settingsManager.isGamesEnabled();
						} else {
							bean.beanType = 0;
							if (System.currentTimeMillis() < bean.redRemindTime) {
								bean.isShowRedPoint = false;
							} else {
								bean.isShowRedPoint = settingsManager.isAdEnabled(bean.id);
							}
						}

						toolGroup.toolItems.add(new FindItem(bean.title, bean.desc, bean, bean.sequence));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		items.clear();
		if (toolGroup.toolItems != null && !toolGroup.toolItems.isEmpty()) {
			for (FindItem toolItem : toolGroup.toolItems) {
				items.add(toolItem);
			}
		}

		// The adapter gets a copy so later clears of items on the worker thread cannot change the
		// list the UI is showing.
		final ArrayList<FindItem> snapshot = new ArrayList<FindItem>(items);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.setTools(snapshot);
				adapter.notifyDataSetChanged();
			}
		});
	}

	// Shows the cached tool list first, then refreshes it from the network
	private void loadTools() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				String json;
				try {
					// The cached list is shown first for speed; network data, if any, replaces it
					// and ends the method.
					json = peacockManager.getCommonADJSONData(context.getApplicationContext(), 24, dexId);
					if (!TextUtils.isEmpty(json)) {
						showToolsJson(json);
					}

					String netJson = peacockManager.getCommonADJSONDataNet(context.getApplicationContext(), 24, dexId);
					if (!TextUtils.isEmpty(netJson)) {
						showToolsJson(netJson);
						return;
					}
					// Both sources being empty goes to the fallback below.
					if (TextUtils.isEmpty(json)) {
						throw new Exception("more tools no cache");
					}
				} catch (Exception e) {
					e.printStackTrace();

					// buildTools runs only when no items are present, so cached items already
					// shown are kept; showToolsJson(null) then republishes without parsing.
					if (toolGroup.toolItems == null || toolGroup.toolItems.isEmpty()) {
						toolGroup.buildTools();
					}

					showToolsJson(null);
				}
			}
		}).start();
	}

	private void initViews() {
		rootLayout = (LinearLayout) findViewById(R.id.ll_root);
		applyTheme(rootLayout);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		sendHomeButton = (Button) findViewById(R.id.btn_send_home);
		sendHomeButton.setOnClickListener(this);

		titleView = (TextView) findViewById(R.id.textView_title);
		toolsGrid = (GridView) findViewById(R.id.gridView_moreTools);

		// Uses the group from the intent; loadTools may replace toolGroup later, but the title is
		// not reset.
		titleView.setText(toolGroup.title);

		setupAdapter();
	}

	private void setupAdapter() {
		items.clear();
		adapter = new ToolsAdapter();
		adapter.setTools(items);
		toolsGrid.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_tools);
		context = this;
		peacockManager = PeacockManager.getInstance(context.getApplicationContext(), AppConstants.exitPageDir);
		settingsManager = CalendarPreferences.getInstance(this);
		// The intent must carry the group, since its type is used at once for the event prefix and
		// the dexId.
		toolGroup = (FindToolGroup) getIntent().getSerializableExtra("more_click");
		eventPrefix += toolGroup.type;
		dexId = toolGroup.type;
		initViews();
		loadTools();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private class ToolsAdapter extends BaseAdapter {

		private ArrayList<FindItem> tools = new ArrayList<FindItem>();

		/**
		 * Copies into the adapter's own list, so later changes to the caller's list do not affect
		 * the grid.
		 */
		public void setTools(ArrayList<FindItem> data) {
			tools.clear();
			tools.addAll(data);
		}

		@Override
		public int getCount() {
			if (tools == null) {
				return 0;
			}
			return tools.size();
		}

		@Override
		public Object getItem(int position) {
			return tools.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = ViewHolder.get(context, convertView, R.layout.more_tools_gridview);
			View itemView = holder.getRootView();
			TextView tvTitle = (TextView) holder.findView(R.id.textView_more_tools_1);
			ETNetworkImageView image = (ETNetworkImageView) holder.findView(R.id.image_more_tools_1);
			RelativeLayout layout = (RelativeLayout) holder.findView(R.id.ll_more_tools_1);
			ImageView hot = (ImageView) holder.findView(R.id.view_hot);

			final FindItem item = (FindItem) getItem(position);

			// The badge is reset first so a recycled convertView does not keep the previous item's
			// badge.
			hot.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);
			// isHot 1 shows the "hot" badge, 2 shows the "new" badge, and any other value shows
			// none.
			if (item.bean.isHot == 1) {
				hot.setVisibility(View.VISIBLE);
				hot.setImageResource(R.drawable.ic_word_hot);
			} else if (item.bean.isHot == 2) {
				hot.setVisibility(View.VISIBLE);
				hot.setImageResource(R.drawable.ic_word_new);
			}

			// INVISIBLE rather than GONE keeps the title's space, so cells stay aligned when a
			// title is empty.
			tvTitle.setVisibility(TextUtils.isEmpty(item.title) ? View.INVISIBLE : View.VISIBLE);
			tvTitle.setText(String.valueOf(item.title));

			image.setDisplayMode(ETImageView.DisplayMode.CIRCLE);
			image.loadImage(item.bean.iconUrl, item.iconResId);

			layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					item.launch(MoreToolsActivity.this);

				}
			});

			return itemView;
		}

	}

}
