/*
 * Holds one page of SkinItem results in the same layout as WidgetListBean: status, page, desc and
 * total sit behind accessors.
 */
package cn.ralvitor.ecalendar.bean;

import cn.ralvitor.ecalendar.settings.skin.SkinItem;

import java.util.ArrayList;

/**
 * 总的挂件列表
 */
public class WidgetTotalBean {
	private int status;
	private int page;
	private String desc = "";
	private int total;
	/**
	 * There is no setter; callers fill or replace this public list directly, and it starts empty
	 * rather than null.
	 */
	public ArrayList<SkinItem> list = new ArrayList<SkinItem>();

	public String getDesc() {
		return desc;
	}

	public int getPage() {
		return page;
	}

	public int getStatus() {
		return status;
	}

	public int getTotal() {
		return total;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
