/*
 * Tools screen that applies the theme, wires its back button and fills a container with a
 * MoreSettingsView. That view is given toolsCallback, which keeps the ads it reports in adList.
 * onCreate sets the layout and gets the PeacockManager before initViews, and each onResume reports
 * a page-view event through AdEventTracker.
 */
package cn.ralvitor.ecalendar.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.common.AdEventTracker;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.util.ArrayList;

/**
 * 工具页面
 * 
 */
public class ToolsActivity extends EFragmentActivity {

	private Button btnBack;
	private LinearLayout layoutNewTools;

	private PeacockManager peacockManager;

	private ArrayList<AdDex24Bean> adList = new ArrayList<AdDex24Bean>();



	private void initViews() {
		layoutNewTools = (LinearLayout) findViewById(R.id.LinearLayout_newtools);
		applyTheme(layoutNewTools);

		btnBack = (Button) findViewById(R.id.btn_newtools_back);
		btnBack.setOnClickListener(createBackListener());

		LinearLayout layout_more = (LinearLayout) findViewById(R.id.linearLayout2);
		// toolsCallback is set by a field initializer, so it already exists when this runs from
		// onCreate.
		toolsView = new MoreSettingsView(this, toolsCallback);
		layout_more.addView(toolsView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	private MoreSettingsView toolsView = null;
	private AdDataListener toolsCallback = new AdDataListener() {
		@Override
		public void onAdsLoaded(ArrayList<AdDex24Bean> adsList) {
			// Replaces the held list with the one MoreSettingsView hands over.
			adList = adsList;
		}
	};

	private View.OnClickListener createBackListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (view == btnBack) {
					closeActivity();
				}
			}

		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_newtools);
		peacockManager = PeacockManager.getInstance(getApplicationContext(),
                AppConstants.exitPageDir);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdEventTracker.reportEvent("page_view",
				-4031L, 4);
	}

}
