/*
 * Shows a single-day view for the date passed in the intent extras year, month and date, or for
 * today when year is absent. onCreate builds a ChooseDayView from a Calendar set to that date and
 * adds its content view to change_view. The share button calls its share(), and onResumeFragments
 * dismisses any open share UI. The back button finishes, first opening ECalendar unless
 * ApplicationManager reports the app as active.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.ECalendar;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.weather.cool.R;

import java.util.Calendar;

public class ChooseDayActivity extends EFragmentActivity implements View.OnClickListener {
	Button backButton, shareButton;
	LinearLayout changeView;
	ChooseDayView almanacView;
	private RelativeLayout rootLayout;

	boolean adFree;
	private Calendar calendar;
	private int selectedYear, selectedMonth, selectedDay;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				// Same back rule as AlmanacActivity: when adFree is false, ECalendar is started
				// before finishing.
				if(!adFree) {
					Intent intent = new Intent(this, ECalendar.class);
					startActivity(intent);
				}
				finish();
				break;
			case R.id.btn_share:
				almanacView.share();
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chooseday);
		rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
		changeView = (LinearLayout) findViewById(R.id.change_view);
		applyTheme(rootLayout);
		adFree = ApplicationManager.getInstance().isActive();
		
		calendar = Calendar.getInstance();
		// The month extra is 1-based, since it is reduced by one for Calendar.set below; a missing
		// month or date key reads as 0.
		if(getIntent().hasExtra("year")){
			selectedYear = getIntent().getExtras().getInt("year");
			selectedMonth = getIntent().getExtras().getInt("month");
			selectedDay = getIntent().getExtras().getInt("date");
		}else{
			selectedYear = calendar.get(Calendar.YEAR);
			selectedMonth = calendar.get(Calendar.MONTH) + 1;
			selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
		}
		// The same Calendar, now on the chosen day, is handed to ChooseDayView.
		calendar.set(selectedYear, selectedMonth - 1, selectedDay);
		almanacView = new ChooseDayView(this, calendar);
		changeView.addView(almanacView.getContentView());
		
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		shareButton = (Button) findViewById(R.id.btn_share);
		shareButton.setOnClickListener(this);
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Guarded because almanacView is assigned only in onCreate.
		if(almanacView != null)
			almanacView.dismissShare();
	}
}
