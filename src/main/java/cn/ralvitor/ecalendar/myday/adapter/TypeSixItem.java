package cn.ralvitor.ecalendar.myday.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableTodoGroupBean;
import cn.ralvitor.ecalendar.myday.TodoItemView;
import cn.ralvitor.ecalendar.myday.adapter.ItemDispatcher.ViewHolder;
import cn.weather.cool.R;

/**
 * Row for dispatcher type 6, a to-do group: its title and its first three to-dos with their
 * checked state.
 */
public class TypeSixItem extends ItemView {
	private static final int SHOWN_TODOS = 3;

	@Override
	public View getView(Context mContext, EcalendarTableDataBean data, BaseAdapter adapter, View convertView, boolean todayPage, int position) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.myday_timeline_item_todo, null);
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_myday_item_todo_title);
			holder.todoContainer = (LinearLayout) convertView.findViewById(R.id.ll_todolist);
			for (int i = 0; i < SHOWN_TODOS; i++) {
				TodoItemView item = new TodoItemView(mContext);
				holder.todoContainer.addView(item);
				holder.noteList.add(item);
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// An empty title falls back to the default to-do label string.
		holder.titleText.setText(TextUtils.isEmpty(data.title) ? mContext.getString(R.string.manager_login_daiban) : data.title);
		int shown = 0;
		if (data instanceof EcalendarTableTodoGroupBean) {
			EcalendarTableTodoGroupBean group = (EcalendarTableTodoGroupBean) data;
			// Views are filled in order until three are shown or the list ends; a group of two
			// fills views 0 and 1 and leaves shown at 2.
			for (; shown < SHOWN_TODOS && shown < group.todoList.size(); shown++) {
				TodoItemView item = holder.noteList.get(shown);
				item.setContent(group.todoList.get(shown).text);
				item.setCheckBox(group.todoList.get(shown).done == 1);
				item.setVisibility(View.VISIBLE);
			}
		}
		// Unused views from index shown onward are hidden, so a recycled row shows only the
		// current group's to-dos; a bean that is not a group hides all three.
		for (int j = shown; j < SHOWN_TODOS; j++) {
			holder.noteList.get(j).setVisibility(View.GONE);
		}
		return convertView;
	}
}
