/*
 * Holds one to-do line: its text and a checked marker that starts as "check".
 */
package cn.ralvitor.ecalendar.bean;

public class NoteBookTodoBean {
	public String checked = "check";
	public String content;
}
