/*
 * Holds the details of one widget, plus the directory, logo path, description and version of a
 * skin, all as public fields.
 */
package cn.ralvitor.ecalendar.bean;

/**
 * The title-to-pkg fields have getters and setters, while isNet and the four skin fields have no
 * accessors and are read and written directly.
 */
public class WidgetDetailBean {

	public String title = "";
	public String desc = "";
	public String author = "";
	public String times = "";
	public String icon = "";
	public String dls = "";
	public String pkg = "";
	/**
	 * Starts true, and nothing in this class changes it.
	 */
	public boolean isNet = true;
	public String skinDir = "";
	public String skinLogoPath = "";
	public String skinDes = "";
	public String skinVersion = "" ;
	
	public String getAuthor() {
		return author;
	}

	public String getDesc() {
		return desc;
	}

	public String getDls() {
		return dls;
	}

	public String getIcon() {
		return icon;
	}

	public String getPkg() {
		return pkg;
	}

	public String getTimes() {
		return times;
	}

	public String getTitle() {
		return title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDls(String dls) {
		this.dls = dls;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public void setTimes(String times) {
		this.times = times;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
