/*
 * Holds a text and an int done marker, zero by default.
 */
package cn.ralvitor.ecalendar.bean;

public class TodoItemBean {
	public int done = 0;
	public String text = "";
	public TodoItemBean() {
		
	}
}
