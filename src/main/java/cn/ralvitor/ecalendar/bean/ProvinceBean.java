/*
 * Pairs a province name with its numeric id, defaulting to an empty name and id 0.
 */
package cn.ralvitor.ecalendar.bean;

public class ProvinceBean{
	public String provinceName = "";
	public int provinceId = 0;
}
