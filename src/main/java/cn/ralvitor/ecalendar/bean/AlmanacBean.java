/*
 * Holds one day's almanac texts plus year, month and day, and the item lists YiList and JiList.
 * Callers fill the lists, then getYiJi joins them into the yi and ji strings. InitWithNoData fills
 * the text fields with a no-data message instead.
 */
package cn.ralvitor.ecalendar.bean;

import android.content.Context;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;

public class AlmanacBean {
	public String date = ""; // 日期
	public String meiritaisheng = ""; // 每日胎神
	public String wuxing = "";
	public String chong = "";
	public String pengzubaiji = "";
	public String yi = "";
	public String ji = "";
	public String xingxiu = "";
	public String zhushenfangwei = "";
	public int status = 0;
	public ArrayList<AlmanacYiJiBean> YiList = new ArrayList<AlmanacYiJiBean>(); 
	public ArrayList<AlmanacYiJiBean> JiList = new ArrayList<AlmanacYiJiBean>();

	public int year = 0;
	public int month = 0;
	public int day = 0;
	
	/**
	 * Sets every text field to the noData string; year, month, day, status and both lists are left
	 * as they are.
	 */
	public void InitWithNoData(Context ctx){
		date = ctx.getResources().getString(R.string.noData);
		meiritaisheng = ctx.getResources().getString(R.string.noData); 
		wuxing = ctx.getResources().getString(R.string.noData);
		chong = ctx.getResources().getString(R.string.noData);
		pengzubaiji = ctx.getResources().getString(R.string.noData);
		yi = ctx.getResources().getString(R.string.noData);
		ji = ctx.getResources().getString(R.string.noData);
		xingxiu = ctx.getResources().getString(R.string.noData);
		zhushenfangwei = ctx.getResources().getString(R.string.noData);
	}
	/**
	 * Joins the fields with 年, 月 and 日 without padding, so year 5, month 3, day 9 gives 5年3月9日.
	 */
	public String getTime(){
		return year + "年" + month + "月" + day + "日";
	}
	
	/**
	 * Rebuilds yi and ji from the yj_new of each list item, each followed by a space. Items a and
	 * b give "a b ", and an empty list gives an empty string. This overwrites whatever
	 * InitWithNoData set.
	 */
	public void getYiJi(){
		int length = YiList.size();
		StringBuilder builder = new StringBuilder();
		for(int index = 0; index < length;index++){
			builder.append(YiList.get(index).yj_new);
			builder.append(" ");
		}
		yi=builder.toString();
		CommonUtils.log(date + " yi ："+yi);
		
		// Clears the builder so ji does not start with the yi text.
		builder.delete(0, builder.length());
		
		length = JiList.size();
		for(int index = 0; index < length;index++){
			builder.append(JiList.get(index).yj_new);
			builder.append(" ");
		}
		
		ji=builder.toString();
		CommonUtils.log(date + " ji ："+ji);
	}
	public void setTime(int year, int month, int day){
		this.year = year;
		this.month = month;
		this.day = day;
	}

	@Override
	public String toString() {
		return "AlmanacBean{" +
				"date='" + date + '\'' +
				", meiritaisheng='" + meiritaisheng + '\'' +
				", wuxing='" + wuxing + '\'' +
				", chong='" + chong + '\'' +
				", pengzubaiji='" + pengzubaiji + '\'' +
				", yi='" + yi + '\'' +
				", ji='" + ji + '\'' +
				", xingxiu='" + xingxiu + '\'' +
				", zhushenfangwei='" + zhushenfangwei + '\'' +
				", status=" + status +
				", YiList=" + YiList +
				", JiList=" + JiList +
				", year=" + year +
				", month=" + month +
				", day=" + day +
				'}';
	}
}
