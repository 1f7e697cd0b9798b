/*
 * Plain holder pairing a url, empty by default, with a status code.
 */
package cn.ralvitor.ecalendar.bean;

public class BaiduBean4GetUpdateUrl {
	public String url="";
	public int statuscode;
}
