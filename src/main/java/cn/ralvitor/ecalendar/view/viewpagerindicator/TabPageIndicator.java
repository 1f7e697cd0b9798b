/*
 * Mirrors a ViewPager as a row of equal-width tab TextViews inside a horizontal scroll view. The
 * indicator registers itself on the pager. On a page change, onPageSelected marks the matching tab
 * and scrolls it to the middle, then forwards the call to the listener set with
 * setOnPageChangeListener. A tab tap sets the pager's item and tells the TabReselectedListener
 * whether that tab was already current. setViewPager has to come before notifyDataSetChanged,
 * which reads the pager's adapter.
 */
package cn.ralvitor.ecalendar.view.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, titled by the adapter's page titles. Tapping a tab
 * moves the pager there; the selected tab follows the pager. Page changes are passed on to the
 * listener set with setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements IndicatorPageListener {

	public interface TabReselectedListener {
		void onTabSelected(int position);

		void onTabReselected(int position);
	}

	private LinearLayout tabLayout;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageListener;
	private TabReselectedListener tabListener;
	/**
	 * This is -1 while no tab is marked, which is the case after a rebuild or reset.
	 */
	private int selectedIndex = -1;

	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// Each tab's tag holds its page index, set in notifyDataSetChanged.
			int index = (Integer) view.getTag();
			// The current page is read before it changes, so a tap on the tab already shown counts
			// as a reselection.
			int old = viewPager.getCurrentItem();
			viewPager.setCurrentItem(index);
			if (tabListener != null) {
				if (old == index) {
					tabListener.onTabReselected(index);
				} else {
					tabListener.onTabSelected(index);
				}
			}
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Filling the viewport stretches the tab row to the full width when the tabs fit, so their
		// weights share it equally.
		setFillViewport(true);
		tabLayout = new LinearLayout(context);
		tabLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		// Passing the same pager again does nothing, which avoids registering twice on it.
		if (viewPager == pager) {
			return;
		}
		if (viewPager != null) {
			// The old pager is unregistered so it no longer drives these tabs.
			viewPager.removeOnPageChangeListener(this);
		}
		viewPager = pager;
		pager.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	/** Rebuilds the tabs from the adapter's titles. */
	public void notifyDataSetChanged() {
		tabLayout.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		for (int i = 0; i < count; i++) {
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setTag(i);
			tab.setFocusable(true);
			tab.setOnClickListener(tabClickListener);
			// A width of 0 with weight 1 gives every tab an equal share of the row.
			tabLayout.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		selectedIndex = -1;
		// This marks the tab for the pager's current page without animating the pager.
		setCurrentItem(viewPager.getCurrentItem(), false);
		requestLayout();
	}

	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		if (viewPager == null) {
			return;
		}
		viewPager.setCurrentItem(item, smoothScroll);
		// Tabs are marked here as well as in onPageSelected, so they also follow a call that
		// leaves the page unchanged.
		selectTab(item);
	}

	private void selectTab(int item) {
		selectedIndex = item;
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			View child = tabLayout.getChildAt(i);
			child.setSelected(i == item);
			if (i == item) {
				// This scroll position centres the tab. For example, tab left 400, view width 300
				// and tab width 100 give 400 - 100 = 300.
				int scrollPos = child.getLeft() - (getWidth() - child.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
			}
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pageListener = listener;
	}

	public void setOnTabReselectedListener(TabReselectedListener listener) {
		tabListener = listener;
	}

	/** Detaches from the pager and drops the tabs and listeners. */
	public void reset() {
		if (viewPager != null) {
			viewPager.removeOnPageChangeListener(this);
			viewPager = null;
		}
		tabLayout.removeAllViews();
		pageListener = null;
		tabListener = null;
		selectedIndex = -1;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (pageListener != null) {
			pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The tab is marked before the listener runs, so the listener sees the new selection.
		selectTab(position);
		if (pageListener != null) {
			pageListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (pageListener != null) {
			pageListener.onPageScrollStateChanged(state);
		}
	}
}
