/*
 * Holds a titled, typed set of tool entries and is Serializable so it can be sent as an Intent
 * extra. Fields start as empty strings and lists rather than null. buildTools appends the eight
 * built-in tools to toolItems, each key matching an inner branch of FindItem.launch; calling it
 * again appends duplicates.
 */
package cn.ralvitor.ecalendar.tools.find;

import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.weather.cool.R;

import java.io.Serializable;
import java.util.ArrayList;

public class FindToolGroup implements Serializable {

	public String type = "";
	public String title = "";
	public ArrayList<FindItem> items = new ArrayList<FindItem>();

	public ArrayList<FindItem> toolItems = new ArrayList<FindItem>();

	/**
	 * Labels are read through ApplicationManager's base context, so the application instance must
	 * be set up before this runs; the order of the adds is the order of toolItems.
	 */
	public void buildTools() {
		toolItems.add(new FindItem("ETStream", R.drawable.tool_jiemeng, ApplicationManager.getInstance()
				.getBaseContext().getString(R.string.icon4)));//周公解梦
		toolItems.add(new FindItem("ETMeli", R.drawable.tool_shengli, ApplicationManager.getInstance().getBaseContext()
				.getString(R.string.icon6)));
		toolItems.add(new FindItem("ETGetDays", R.drawable.tool_calculator, ApplicationManager.getInstance()
				.getBaseContext().getString(R.string.icon12)));//计算器
		toolItems.add(new FindItem("ETZeRi", R.drawable.tool_ji, ApplicationManager.getInstance().getBaseContext()
				.getString(R.string.icon25)));//择时机
		toolItems.add(new FindItem("ETConstellation", R.drawable.tool_astro, ApplicationManager.getInstance()
				.getBaseContext().getString(R.string.icon2)));//星座
		toolItems.add(new FindItem("ETHuangDaXian", R.drawable.tool_qian, ApplicationManager.getInstance()
				.getBaseContext().getString(R.string.huangdaxian_qian)));//灵签
		toolItems.add(new FindItem("ETHuangLi", R.drawable.tool_huangli, ApplicationManager.getInstance()
				.getBaseContext().getString(R.string.icon3)));//黄历
		toolItems.add(new FindItem("ETNaNianJinRi", R.drawable.tool_lishi, ApplicationManager.getInstance()
				.getBaseContext().getString(R.string.icon5)));//today in history
	}
}
