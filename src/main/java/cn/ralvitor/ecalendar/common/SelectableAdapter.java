/*
 * Base list adapter adding a public multiSelect flag, which stays false until setMultiSelect
 * changes it.
 */
package cn.ralvitor.ecalendar.common;

import android.widget.BaseAdapter;

public abstract class SelectableAdapter extends BaseAdapter
{
	public boolean multiSelect = false;

	public void setMultiSelect(boolean multiSelect)
	{
		this.multiSelect = multiSelect;
	}
}
