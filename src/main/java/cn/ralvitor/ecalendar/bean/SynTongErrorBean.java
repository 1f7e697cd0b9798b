/*
 * Holds one sync error's type, id, action and error code as strings, empty by default.
 */
package cn.ralvitor.ecalendar.bean;

public class SynTongErrorBean extends BaseBean {
	public String type = "";
	public String id = "";
	public String act = "";
	public String errorCode = "";
}
