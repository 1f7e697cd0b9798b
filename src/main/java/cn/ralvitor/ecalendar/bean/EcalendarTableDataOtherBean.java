/*
 * Extends the schedule bean with display fields. Its isPassReminderOrEvent, dateType4Recent and
 * isTodayData hide the parent's fields of the same name, so code holding an EcalendarTableDataBean
 * reference reads the parent's copies.
 */
package cn.ralvitor.ecalendar.bean;

public class EcalendarTableDataOtherBean extends EcalendarTableDataBean {
	/*********** 以下为显示日程界面需要的数据 ***************/
	public boolean isPassReminderOrEvent = false;
	/**
	 * Starts at 0, while the hidden parent field starts at -1.
	 */
	public int dateType4Recent = 0;
	public boolean isTodayData = false;
	public boolean isNowTime = false;
	public String yi = "";
	public String ji = "";
	public int weatherTypeIconId = -1;
	public String week;

	public String temp = "";
	public String tempHighAndLow = "";
	public String aqi = "";
	public String weather = "";

	public String city = "";
	public String warn = "";
	public String warnIconUrl = "";
	public String imgUrl = "";
	public String zhishu = "";
	public int padid;
	public String path = "";

	public String url = "";
	public String fengmianTitle = "";

}
