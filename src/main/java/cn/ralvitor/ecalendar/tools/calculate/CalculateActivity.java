/*
 * Hosts a three-tab date tool screen whose content is one CalculatePanel added under the tab bar.
 * Tab taps move the CalculateSelectView marker, recolor the tab labels, and ask the panel to show
 * the matching section; the close button finishes the activity. Tab colors come from the theme's
 * primary color (unselected) and white (selected). onCreate reads those colors before initViews,
 * because initViews already paints the first tab as selected.
 */
package cn.ralvitor.ecalendar.tools.calculate;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.customviews.CalculateSelectView;
import cn.weather.cool.R;

public class CalculateActivity extends EFragmentActivity implements View.OnClickListener{
	private CalculateSelectView selectView;
	private Button closeButton;

	CalculatePanel panel;
	private LinearLayout contentLayout;
	private TextView calculateTab, distanceTab, exchangeTab;
	private CalendarSettings themeManager;
	private int normalColor, selectedColor;
	private LinearLayout rootLayout;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculate_activity);
        rootLayout = (LinearLayout) findViewById(R.id.linearLayout_root);
        themeManager = CalendarSettings
				.getInstance(this);
		// Both colors must be set before initViews runs, since updateTabColor reads them to
		// highlight the first tab.
		normalColor = themeManager.getPrimaryColor();
		selectedColor = getResources().getColor(R.color.white);
		initViews();
		
		contentLayout = (LinearLayout) findViewById(R.id.linearLayout2);
		panel = new CalculatePanel(this);
		contentLayout.addView(panel.getView());
		
		applyTheme(rootLayout);
	}
	
    /**
     * Binds the close button and the three tab labels to this activity as click listener, then
     * starts with the calculate tab highlighted.
     */
    public void initViews() {
    	closeButton = (Button) findViewById(R.id.button1);
		closeButton.setOnClickListener(this);
		selectView = (CalculateSelectView) findViewById(R.id.calculateSelectView);
		calculateTab = (TextView) findViewById(R.id.tv_calculate);
		distanceTab = (TextView) findViewById(R.id.tv_distance);
		exchangeTab = (TextView) findViewById(R.id.tv_exchange);
		
		calculateTab.setOnClickListener(this);
		distanceTab.setOnClickListener(this);
		exchangeTab.setOnClickListener(this);
		updateTabColor();
			
    }

	@Override
	public void onClick(View v) {
		// Tab positions passed to the select view are 0-based while panel sections are 1-based, so
		// tab 0 shows section 1, tab 1 section 2 and tab 2 section 3.
		switch (v.getId()) {
		case R.id.button1:
			finish();
			break;
		case R.id.tv_calculate:
			selectView.setSelectPosition(0);
			updateTabColor();
			panel.showPanel(1);
			break;
		case R.id.tv_distance:
			calculateTab.setTextColor(normalColor);
			distanceTab.setTextColor(selectedColor);
			exchangeTab.setTextColor(normalColor);
			selectView.setSelectPosition(1);
			panel.showPanel(2);
			break;
		case R.id.tv_exchange:
			calculateTab.setTextColor(normalColor);
			distanceTab.setTextColor(normalColor);
			exchangeTab.setTextColor(selectedColor);
			selectView.setSelectPosition(2);
			panel.showPanel(3);
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Marks only the calculate tab as selected; the other two tabs set their colors inline in
	 * onClick.
	 */
	private void updateTabColor() {
		calculateTab.setTextColor(selectedColor);
		distanceTab.setTextColor(normalColor);
		exchangeTab.setTextColor(normalColor);
	}

	

}
