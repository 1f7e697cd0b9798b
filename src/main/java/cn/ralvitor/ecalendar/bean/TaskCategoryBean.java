/*
 * Builds a category entry from an id, taking its name and icon from CommonUtils when constructed;
 * changing id later does not refresh them.
 */
package cn.ralvitor.ecalendar.bean;

import android.content.Context;

import cn.ralvitor.ecalendar.manager.CommonUtils;

public class TaskCategoryBean extends BaseBean {
	public String name;
	public int id;
	public int iconId;

	public TaskCategoryBean(Context context, int id) {
		super();
		this.id = id;
        name=CommonUtils.getCategoryName(context, id);
        iconId=CommonUtils.getCategoryIconId(id);
	}
}
