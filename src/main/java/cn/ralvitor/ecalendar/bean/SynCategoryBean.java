/*
 * Holds one category record's id, type, name, image and update time as strings; toString joins
 * five of them with labels and no separators.
 */
package cn.ralvitor.ecalendar.bean;


public class SynCategoryBean extends BaseBean {
	public String status = "";
	public String uuid = "", ctype = "", catid = "", catname = "", catImage = "";
	public String updateTime = "";
	
	@Override
	public String toString() {
		return "uuid="+uuid+"catid="+catid+"ctype="+ctype+"catname="+catname+"catImage="+catImage;
	}
}
