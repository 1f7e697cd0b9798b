/*
 * Holds a status string and an invitation URL, both empty by default.
 */
package cn.ralvitor.ecalendar.bean;

public class SynGetInvitationURLResultBean extends BaseBean {
	public String status = "";
	public String url = "";
}
