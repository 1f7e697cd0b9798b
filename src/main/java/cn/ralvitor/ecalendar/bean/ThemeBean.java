/*
 * Describes a theme entry with download and local flags, name, description, publisher, version,
 * client bounds, URL, size, timestamp, download count, score and payment; all fields are public
 * and set by callers.
 */
package cn.ralvitor.ecalendar.bean;

public class ThemeBean {
	public boolean isDownloading = false;
	public boolean isLocal = false;
	public int re_id = 0;
	public String icon;
	public int typeid = 0;
	public String name;
	public String desc;
	public String publisher;
	public String vercode_name;
	public int vercode = 0;
	public int minclient = 0;
	public int maxclient = 0;
	public String url;
	public long size = 0;
	public String md5key;
	public long timestamp = 0;
	public int downloadnum = 0;
	public String score;
	public int payment = 0;

}
