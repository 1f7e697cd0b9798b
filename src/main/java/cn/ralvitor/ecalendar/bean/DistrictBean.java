/*
 * Plain holder for a district's name, keys and numeric id.
 */
package cn.ralvitor.ecalendar.bean;

public class DistrictBean {
	public String districtName = "";
	public String districtKey = "";
	public String areaKey = "";

	public int districtId;
}
