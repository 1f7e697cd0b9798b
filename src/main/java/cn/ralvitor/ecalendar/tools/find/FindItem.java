/*
 * Models one entry on the tools page and turns a tap on it into navigation. An entry is built
 * either for a built-in tool, whose bean is marked inner and carries a type key, or from a
 * server-supplied bean with its own title, hint and list position. launch reads the bean: inner
 * keys map to a fixed activity, some with extras, while other beans open a web page or the
 * apps-and-games list. The object is Serializable so it can travel inside a FindToolGroup extra.
 */
package cn.ralvitor.ecalendar.tools.find;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.common.CalendarSettings;
import cn.ralvitor.ecalendar.settings.AppsAndGameActivity;
import cn.ralvitor.ecalendar.settings.CustomCalendarSettingActivity;
import cn.ralvitor.ecalendar.settings.skin.DiySkinActivity;
import cn.ralvitor.ecalendar.sign.ScoresActivity;
import cn.ralvitor.ecalendar.tools.alarm.AlarmActivity;
import cn.ralvitor.ecalendar.tools.almanac.AlmanacActivity;
import cn.ralvitor.ecalendar.tools.almanac.ChooseDayActivity;
import cn.ralvitor.ecalendar.tools.astro.AstroActivity;
import cn.ralvitor.ecalendar.tools.calculate.CalculateActivity;
import cn.ralvitor.ecalendar.tools.dream.DreamActivity;
import cn.ralvitor.ecalendar.tools.life.LifeListActivity;
import cn.ralvitor.ecalendar.tools.mc.MCActivity;
import cn.ralvitor.ecalendar.tools.todo.TodoActivity;
import cn.ralvitor.ecalendar.tools.wongtaisin.WongTaiSinActivity;
import cn.weather.cool.R;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class FindItem implements Serializable {

	private final String ladiesPackageName = "cn.ralvitor.ecalendar.ladies";// 美历包名
	private final String ladiesApkUrl = "http://static.calendar.example/apps/ladies/ladies_latest.apk";// 美历下载地址

	public AdDex24Bean bean;
	public String title; // 按钮名字
	public String hint; // 按钮提示
	public int position; // 绝对位置
	public int iconResId;// 图标

	/**
	 * Built-in entry: wraps the type key in a fresh bean marked inner so launch takes the internal
	 * branch; hint stays null and position stays 0.
	 */
	public FindItem(String name, int iconResId, String desc) {
		bean = new AdDex24Bean();
		bean.innerType = name;
		bean.returnType = "inner";
		title = desc;
		this.iconResId = iconResId;
	}

	/**
	 * Remote entry: keeps the given bean as is, so its returnType decides the launch path, and
	 * shows the default image as its icon.
	 */
	public FindItem(String title, String text, AdDex24Bean bean, int position) {
		this.title = title;
		hint = text;
		this.bean = bean;
		this.position = position;
		iconResId = R.drawable.ic_img_default;
	}

	/**
	 * Returns today as month-day without zero padding; Date.getMonth is zero-based, so on March 5
	 * it returns 2, plus 1 gives "3-5".
	 */
	private String getMonthDay() {
		Date date = new Date();
		int resultMonth = date.getMonth() + 1;
		return resultMonth + "-" + date.getDate();
	}

	/**
	 * Starts the screen for this entry from the given activity. Branches that only pick an Intent
	 * fall through to the single startActivity at the end, while branches that start their own
	 * activity, or should open nothing, return early.
	 */
	public void launch(Activity activity) {
		Intent intent;
		if ("inner".equals(bean.returnType)) {//内部跳转
			if ("ETStream".equals(bean.innerType)) {
				intent = new Intent(activity, DreamActivity.class);
			} else if ("ETLizhi".equals(bean.innerType)) {
				intent = new Intent(activity, LifeListActivity.class);
			} else if ("ETMeli".equals(bean.innerType)) {
				intent = new Intent(activity, MCActivity.class);
			} else if ("ETConstellation".equals(bean.innerType)) {
				intent = new Intent(activity, AstroActivity.class);
			} else if ("ETHuangLi".equals(bean.innerType)) {
				intent = new Intent(activity, AlmanacActivity.class);
			} else if ("ETHuangDaXian".equals(bean.innerType)) {
				intent = new Intent(activity, WongTaiSinActivity.class);
			} else if ("ETNaNianJinRi".equals(bean.innerType)) {
				intent = new Intent(activity, WebViewActivity.class);
				intent.putExtra("webTitle", activity.getString(R.string.todayHistory));
				// The query date comes from getMonthDay, so the page is requested for today's
				// month and day.
				intent.putExtra("webUrl", "http://todayinhistory.calendar.example/re?date=" + getMonthDay() + "&platform=android");
			} else if ("ETGetDays".equals(bean.innerType)) {
				intent = new Intent(activity, CalculateActivity.class);
			} else if ("ETAlarm".equals(bean.innerType)) {
				intent = new Intent(activity, AlarmActivity.class);
			} else if ("ETTodo".equals(bean.innerType)) {
				intent = new Intent(activity, TodoActivity.class);
			} else if ("ETZeRi".equals(bean.innerType)) {
				intent = new Intent(activity, ChooseDayActivity.class);
			} else if ("ETTheme".equals(bean.innerType)) {
				intent = new Intent(activity, DiySkinActivity.class);
				intent.putExtra("type", 0);
			} else if ("ETJiFenGou".equals(bean.innerType)) {
				intent = new Intent(activity, ScoresActivity.class);
			} else if ("ETSubscribe".equals(bean.innerType)) {
				// Subscription entries open nothing here, and neither do unknown keys in the final
				// else.
				return;
			} else if ("ETPersonalize".equals(bean.innerType)) {
				Intent settingsIntent = new Intent(activity, CustomCalendarSettingActivity.class);
				settingsIntent.putExtra("personlize_num", "0");
				// Request code 1001 lets the calling activity recognise this result in its
				// onActivityResult.
				activity.startActivityForResult(settingsIntent, 1001);
				return;
			} else if("ETTools".equals(bean.innerType)){//显示item里工具
				// A group of type tools carrying this entry's title is passed to MoreToolsActivity
				// as the more_click extra, which works because FindToolGroup is Serializable.
				FindToolGroup toolGroup = new FindToolGroup();
				toolGroup.type = "tools";
				toolGroup.title = title;
				Intent toolsIntent = new Intent(activity, MoreToolsActivity.class);
				toolsIntent.putExtra("more_click", toolGroup);
				activity.startActivity(toolsIntent);
				return;
			} else {
				return;
			}
		} else {
			// beanType 1 with a URL opens that page; with an empty or null URL it falls back to
			// the apps-and-games list titled from the bean.
			if (bean.beanType == 1) {
				if (!TextUtils.isEmpty(bean.actionUrl)) {
					intent = new Intent(activity, WebViewActivity.class);
					intent.putExtra("webUrl", bean.actionUrl);
					intent.putExtra("requireUserid", bean.requireUserid);
				} else {
					intent = new Intent(activity, AppsAndGameActivity.class);
					intent.putExtra("title", bean.title);
				}
			} else {
				intent = new Intent(activity, WebViewActivity.class);
				String url = bean.actionUrl;
				if(url.contains("58.com")){// 58.com 页面需要附带经纬度
					CalendarSettings settings = CalendarSettings.getInstance(activity);
					JSONObject location = settings.getLocationJson();
					// Appends the location with & when the URL already has a query and with ?
					// otherwise, so a URL without a query gains ?lon=116.4&lat=39.9; a missing key
					// yields an empty value.
					url += (url.contains("?")?"&lon=":"?lon=")+location.optString("lon","")+"&lat="+location.optString("lat","");
				}
				intent.putExtra("webUrl", url);
				intent.putExtra("requireUserid", bean.requireUserid);//自己追加参数
				intent.putExtra("adId", Long.valueOf(bean.id));
			}
		}
		activity.startActivity(intent);
	}
}
