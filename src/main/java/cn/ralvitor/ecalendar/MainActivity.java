/*
 * The main screen creates its tab fragments only when first needed: getOrCreateFragment makes each
 * one, or takes it back from the fragment manager by its "tab" + index tag, and hands it the
 * main-page callbacks. selectTab then hides the other tabs and shows or adds the chosen one in a
 * single immediate transaction. Both onCreate and onNewIntent read the tab to open from the
 * intent. A background task fills the shared MoreToolsPage that the find tab and the red dot read,
 * and a receiver registered for the whole life of the activity ends the tabs' pull-to-sync when a
 * sync completes.
 */
package cn.ralvitor.ecalendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.sync.SynService;
import cn.ralvitor.ecalendar.tools.find.FindFragment;
import cn.ralvitor.ecalendar.tools.find.MoreToolsPage;
import cn.ralvitor.ecalendar.tools.record.RecordFragment;
import cn.ralvitor.ecalendar.tools.weather.WeatherFragment;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

/**
 * The tabbed main screen: calendar, records, weather and find. The extra currentTabPosition picks
 * the tab, 1 to 4 in that order (1, the calendar, when absent); fromWhichWidget 3 (a weather
 * notification) opens the weather tab and showImportedBirth the records' birthday page. It owns
 * the "+" menu that the tabs open through MainPageListener.
 */
public class MainActivity extends EFragmentActivity implements View.OnClickListener {

	/** Set when the wallpaper or the theme changed elsewhere; the next resume re-applies it. */
	public static boolean bgChanged = false;
	public static boolean themeChanged = false;

	/**
	 * These indices are positions in tabViews, tabTexts and fragments, counting from 0, while the
	 * intent extra currentTabPosition counts from 1.
	 */
	public static final int TAB_CALENDAR = 0;
	public static final int TAB_RECORD = 1;
	public static final int TAB_WEATHER = 2;
	public static final int TAB_FIND = 3;
	private static final int FROM_WEATHER_NOTIFICATION = 3;
	/**
	 * SyncReceiver listens for this broadcast from onCreate until onDestroy.
	 */
	private static final String SYNC_COMPLETE_ACTION = "cn.ralvitor.ecalendar.longshi_SynService_Complete";

	/** Callbacks the tabs use to reach the main screen. */
	public interface MainPageListener {
		void onSearchClosed();

		void onAddClicked();

		void onScrollUp();

		void onScrollDown();

		void notifyStateChanged();

		void startSync();

		void onTabChanged();
	}

	/** Told when the find tab's page data has loaded. */
	public interface DataLoadListener {
		void onDataLoaded(MoreToolsPage pageData);
	}

	private ViewGroup rootView;
	private View[] tabViews = new View[4];
	private TextView[] tabTexts = new TextView[4];
	private ImageView findRedPoint;
	private Fragment[] fragments = new Fragment[4];
	/**
	 * -1 means no tab is shown yet, so the first selectTab call never returns early.
	 */
	private int currentTab = -1;

	private MainCalendarFragment calendarFragment;
	private RecordFragment recordFragment;
	private WeatherFragment weatherFragment;
	private FindFragment findFragment;

	private AddMenuView addMenuView;
	private MoreToolsPage moreToolsPage;
	private DataLoadListener dataLoadListener;
	private SyncReceiver syncReceiver;

	/**
	 * The scroll, state-change and tab-change callbacks do nothing here; only search close, "+"
	 * and sync have effects.
	 */
	private MainPageListener pageListener = new MainPageListener() {
		@Override
		public void onSearchClosed() {
			if (calendarFragment != null) {
				calendarFragment.setAddButtonVisible(View.VISIBLE);
			}
		}

		@Override
		public void onAddClicked() {
			// The calendar tab hands its selected day to the editors; the other tabs none.
			if (currentTab == TAB_CALENDAR && calendarFragment != null) {
				addMenuView.setDate(calendarFragment.selectedYear, calendarFragment.selectedMonth,
						calendarFragment.selectedDate);
				// The calendar's own add button stays hidden while the menu is open, and the hide
				// listener set in onCreate makes it visible again.
				calendarFragment.setAddButtonVisible(View.INVISIBLE);
			} else {
				addMenuView.setDate(0, 0, 0);
			}
			addMenuView.toggle();
		}

		@Override
		public void onScrollUp() {
		}

		@Override
		public void onScrollDown() {
		}

		@Override
		public void notifyStateChanged() {
		}

		@Override
		public void startSync() {
			SynService.startSyncService(MainActivity.this);
		}

		@Override
		public void onTabChanged() {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		rootView = (ViewGroup) findViewById(R.id.rl_main);
		applyTheme(rootView);

		tabViews[TAB_CALENDAR] = findViewById(R.id.ll_tab_calendar);
		tabViews[TAB_RECORD] = findViewById(R.id.ll_tab_record);
		tabViews[TAB_WEATHER] = findViewById(R.id.ll_tab_weather);
		tabViews[TAB_FIND] = findViewById(R.id.ll_tab_find);
		tabTexts[TAB_CALENDAR] = (TextView) findViewById(R.id.tv_tab_calendar);
		tabTexts[TAB_RECORD] = (TextView) findViewById(R.id.tv_tab_record);
		tabTexts[TAB_WEATHER] = (TextView) findViewById(R.id.tv_tab_weather);
		tabTexts[TAB_FIND] = (TextView) findViewById(R.id.tv_tab_find);
		findRedPoint = (ImageView) findViewById(R.id.iv_find_red_point);
		// onClick finds the clicked view's index in tabViews, so the order of this array is the
		// tab order.
		for (View tab : tabViews) {
			tab.setOnClickListener(this);
		}

		addMenuView = new AddMenuView(this);
		addMenuView.setHideListener(new AddMenuView.OnHideListener() {
			@Override
			public void onHidden() {
				if (calendarFragment != null) {
					calendarFragment.setAddButtonVisible(View.VISIBLE);
				}
			}
		});
		((FrameLayout) findViewById(R.id.fl_add_menu)).addView(addMenuView.getMenuView(),
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// This must exist before reloadAdData runs and before any find fragment is attached to it,
		// because both use the same instance.
		moreToolsPage = new MoreToolsPage(this);
		reloadAdData();

		syncReceiver = new SyncReceiver();
		registerReceiver(syncReceiver, new IntentFilter(SYNC_COMPLETE_ACTION));

		// After a restore, the fragment manager has already re-added tabs under their tags; taking
		// them back here points the fields and listeners at them, so selectTab hides or shows them
		// instead of adding a second copy.
		if (savedInstanceState != null) {
			for (int i = 0; i < fragments.length; i++) {
				if (getSupportFragmentManager().findFragmentByTag("tab" + i) != null) {
					getOrCreateFragment(i);
				}
			}
		}
		selectTab(readTab(getIntent()));
		// This runs after selectTab, which it repeats for the records tab; that call returns early
		// when the records tab is already open.
		if (getIntent().getBooleanExtra("showImportedBirth", false)) {
			showImportedBirthdays();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// When the new intent names the tab already open, selectTab does nothing.
		selectTab(readTab(intent));
		if (intent.getBooleanExtra("showImportedBirth", false)) {
			showImportedBirthdays();
		}
	}

	/** currentTabPosition counts from 1; a weather notification always opens the weather tab. */
	private int readTab(Intent intent) {
		if (intent.getIntExtra("fromWhichWidget", -1) == FROM_WEATHER_NOTIFICATION) {
			return TAB_WEATHER;
		}
		// The 1-based extra becomes an index, for example 3 gives 2, the weather tab; 0, 5 or any
		// other value out of range falls back to the calendar.
		int position = intent.getIntExtra("currentTabPosition", 1) - 1;
		if (position < TAB_CALENDAR || position > TAB_FIND) {
			position = TAB_CALENDAR;
		}
		return position;
	}

	private void showImportedBirthdays() {
		// Selecting the tab first makes sure recordFragment has been created before showGroupPage
		// is called on it.
		selectTab(TAB_RECORD);
		recordFragment.showGroupPage();
	}

	@Override
	public boolean useGestureView() {
		return false;
	}

	public int getCurrentTab() {
		return currentTab;
	}

	/**
	 * Repeat calls return the cached fragment; the weather tab is the only one that gets no
	 * main-page callbacks.
	 */
	private Fragment getOrCreateFragment(int tab) {
		if (fragments[tab] != null) {
			return fragments[tab];
		}
		Fragment restored = getSupportFragmentManager().findFragmentByTag("tab" + tab);
		switch (tab) {
		case TAB_CALENDAR:
			calendarFragment = restored != null ? (MainCalendarFragment) restored : new MainCalendarFragment();
			calendarFragment.setMainPageListener(pageListener);
			fragments[tab] = calendarFragment;
			break;
		case TAB_RECORD:
			recordFragment = restored != null ? (RecordFragment) restored : RecordFragment.newInstance(true, -1);
			recordFragment.setMainPageListener(pageListener);
			fragments[tab] = recordFragment;
			break;
		case TAB_WEATHER:
			weatherFragment = restored != null ? (WeatherFragment) restored : new WeatherFragment();
			fragments[tab] = weatherFragment;
			break;
		case TAB_FIND:
			findFragment = restored != null ? (FindFragment) restored : new FindFragment();
			// The find tab reads the shared MoreToolsPage, which reloadAdData fills and which also
			// drives refreshRedPoint.
			findFragment.attach(moreToolsPage, this);
			findFragment.setRefreshCallback(pageListener);
			fragments[tab] = findFragment;
			break;
		default:
			break;
		}
		return fragments[tab];
	}

	/** Shows one tab; the others are hidden, not destroyed, so each keeps its state. */
	public void selectTab(int tab) {
		if (tab == currentTab) {
			return;
		}
		Fragment target = getOrCreateFragment(tab);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			// Only fragments already added to the manager can be hidden; tabs never opened are
			// skipped.
			if (fragments[i] != null && i != tab && fragments[i].isAdded()) {
				ft.hide(fragments[i]);
			}
		}
		if (target.isAdded()) {
			ft.show(target);
		} else {
			// This tag is what onCreate and getOrCreateFragment look up after a restore.
			ft.add(R.id.fl_main_content, target, "tab" + tab);
		}
		// The commit runs at once, so isAdded is already true on the next switch; allowing state
		// loss lets the switch happen even after the state has been saved.
		ft.commitNowAllowingStateLoss();
		// currentTab changes only after the transaction, and the early return in selectTab
		// compares against it.
		currentTab = tab;
		for (int i = 0; i < tabViews.length; i++) {
			tabViews[i].setSelected(i == tab);
			tabTexts[i].setTextColor(i == tab ? AppConstants.colorTeal : getResources().getColor(R.color.main_tab_text));
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabViews.length; i++) {
			if (v == tabViews[i]) {
				selectTab(i);
				return;
			}
		}
	}

	public void setDataLoadListener(DataLoadListener listener) {
		this.dataLoadListener = listener;
	}

	/** Reads the find page's items off the main thread, then tells the find tab. */
	public void reloadAdData() {
		// The ad data is read on a worker thread, and the UI is only touched back on the main
		// thread.
		ApplicationManager.getInstance().executeTask(new Runnable() {
			@Override
			public void run() {
				final String json = PeacockManager.getInstance(getApplicationContext(), AppConstants.exitPageDir)
						.getCommonADJSONData(getApplicationContext(), 15, "");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The activity may have finished while the data was loading; then nothing
						// is parsed or shown.
						if (isFinishing()) {
							return;
						}
						moreToolsPage.parseAds(json);
						// Without a listener, only the red dot is updated from the new data.
						if (dataLoadListener != null) {
							dataLoadListener.onDataLoaded(moreToolsPage);
						}
						refreshRedPoint();
					}
				});
			}
		});
	}

	public void refreshRedPoint() {
		findRedPoint.setVisibility(moreToolsPage.hasRedDot() ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both flags are cleared together, so one theme or wallpaper change leads to one re-theme;
		// the selected tab's text takes the current colorTeal again.
		if (bgChanged || themeChanged) {
			bgChanged = false;
			themeChanged = false;
			applyTheme(rootView);
			for (int i = 0; i < tabTexts.length; i++) {
				tabTexts[i].setTextColor(i == currentTab ? AppConstants.colorTeal : getResources().getColor(R.color.main_tab_text));
			}
		}
		// needDataReload is consumed only while the calendar tab is shown, so a reload asked for
		// while another tab is open waits until the calendar is visible again.
		if (calendarFragment != null && currentTab == TAB_CALENDAR) {
			calendarFragment.refreshIfVisible(MainCalendarFragment.needDataReload);
			MainCalendarFragment.needDataReload = false;
			calendarFragment.resumeCalendarPopup();
		}
	}

	/** Back closes the "+" menu first, then goes to the open tab, and only then leaves. */
	@Override
	public void onBackPressed() {
		if (addMenuView.isShowing()) {
			return;
		}
		// A tab's handleBackPressed returns true when it used the key itself, for example to close
		// one of its own layers.
		if (currentTab == TAB_CALENDAR && calendarFragment != null && calendarFragment.handleBackPressed()) {
			return;
		}
		if (currentTab == TAB_RECORD && recordFragment != null && recordFragment.handleBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (syncReceiver != null) {
			// The field is cleared after unregistering, so a second pass does not unregister the
			// receiver twice.
			unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}
		super.onDestroy();
	}

	/** Ends the pull-to-sync of the records and find tabs when a sync completes. */
	private class SyncReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Tabs that were never created or are no longer added are not told.
			if (recordFragment != null && recordFragment.isAdded()) {
				recordFragment.finishRefresh(true);
			}
			if (findFragment != null && findFragment.isAdded()) {
				findFragment.onRefreshDone();
			}
		}
	}
}
