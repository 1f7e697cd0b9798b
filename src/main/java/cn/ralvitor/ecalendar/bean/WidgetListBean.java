/*
 * Holds one page of WidgetBean results, with status, page, desc and total kept private behind
 * accessors.
 */
package cn.ralvitor.ecalendar.bean;

import java.util.ArrayList;

public class WidgetListBean {
	private int status;
	private int page;
	private String desc = "";
	private int total;
	/**
	 * There is no setter; callers fill or replace this public list, which starts empty.
	 */
	public ArrayList<WidgetBean> list = new ArrayList<WidgetBean>();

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
