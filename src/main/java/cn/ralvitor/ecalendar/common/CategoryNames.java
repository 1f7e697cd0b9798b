/*
 * Turns a category id into a display name: the ids -2, -1 and -32 map to fixed string resources,
 * and any other id is looked up in the notebook group table through CalendarDbManager.
 */
package cn.ralvitor.ecalendar.common;

import android.content.Context;
import android.database.Cursor;

import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.weather.cool.R;

public class CategoryNames {

	public static String getCategoryNameById(int id){
		Cursor c = CalendarDbManager.getInstance(ApplicationManager.appContext).queryNoteBookGroup(id);
		String name = "";
		if(c != null && c.moveToFirst()){
			// Column 4 of the first row holds the name; with no row the result stays empty, and
			// the cursor is closed either way.
			name = c.getString(4);
		}
		if(c != null){
			c.close();
		}
		return name;
	}
	public static String getCategoryName(Context context, int id, boolean isForNote) {
		String name = "";
		if(id == -2){
			name = context.getString(R.string.allgroup) + context.getString(isForNote ? R.string.note_str : R.string.task_str);
		}else if(id == -1){
			name = context.getString(R.string.default_cat);
		}else if(id == -32) {
			name = context.getString(R.string.isopensyscalendar);
		}else {
			name = getCategoryNameById(id);
		}
		return name;
	}
}
