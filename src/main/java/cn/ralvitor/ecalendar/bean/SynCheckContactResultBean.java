/*
 * Holds a status and a string-to-string Hashtable of phones, which starts empty.
 */
package cn.ralvitor.ecalendar.bean;

import java.util.Hashtable;

public class SynCheckContactResultBean extends BaseBean {
	public String status = "";
	public Hashtable<String, String> phones = new Hashtable<String, String>();
}
