/*
 * Plain holder with getters and setters for a title, two URL strings, a Bitmap and a Class object;
 * the URLs start as empty strings, while title, bitmap and class stay null until set.
 */
package cn.ralvitor.ecalendar.bean;

import android.graphics.Bitmap;

public class ToolsBean {
	private String url = "", link_url = "";
	private Bitmap bitmap;
	private String title;
	private Class<?> activity_c;
	public Class<?> getActivity_c() {
		return activity_c;
	}
	public Bitmap getBitmap() {
		return bitmap;
	}
	public String getLink_url() {
		return link_url;
	}
	public String getTitle() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	public void setActivity_c(Class<?> activity_c) {
		this.activity_c = activity_c;
	}
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	public void setLink_url(String link_url) {
		this.link_url = link_url;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
