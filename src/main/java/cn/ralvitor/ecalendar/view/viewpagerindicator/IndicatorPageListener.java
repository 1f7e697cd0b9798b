package cn.ralvitor.ecalendar.view.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * Adds nothing to ViewPager's page-change listener; it only gives indicator listeners their own
 * type.
 */
public interface IndicatorPageListener extends ViewPager.OnPageChangeListener{}
