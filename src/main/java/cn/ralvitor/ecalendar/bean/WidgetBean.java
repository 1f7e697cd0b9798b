/*
 * Holds one widget listing entry as private text fields behind getters and setters. A public
 * bitmap sits beside them, and its owner frees its pixel memory through recycleBitmap.
 */
package cn.ralvitor.ecalendar.bean;

import android.graphics.Bitmap;

public class WidgetBean {

	private String title = "";
	private String desc = "";
	private String author = "";
	private String times = "";
	private String icon = "";
	private String dls = "";
	private String pkg = "";
	public Bitmap bmp;

	/**
	 * Recycles but keeps the reference, so bmp stays non-null and must not be drawn after this
	 * call; a null bmp is skipped.
	 */
	public void recycleBitmap(){
		if (bmp != null) {
			bmp.recycle();
		}
	}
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
