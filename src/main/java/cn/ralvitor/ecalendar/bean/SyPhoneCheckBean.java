/*
 * Holds a status string and a check number, both empty by default.
 */
package cn.ralvitor.ecalendar.bean;

public class SyPhoneCheckBean extends BaseBean {
	public String status = "";
	public String check_number = "";
	
	public SyPhoneCheckBean() {
	}
}
