/*
 * Mutable holder of note upload fields; every string starts empty and every int starts at zero.
 */
package cn.ralvitor.ecalendar.bean;

public class UploadNoteBean {
	public String noteId = "";
	public int id = 0;
	public int flag = 0;
	public String imagePath = "";
	public int type = 0;
	public String neturl = "";
	public String size = "";
	public String mid = "";
	public UploadNoteBean(){
		
	}
}
