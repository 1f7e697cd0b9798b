package cn.ralvitor.ecalendar.refactoring.bean;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.DateUtils;
import cn.ralvitor.ecalendar.refactoring.bean.data.DataTodoBean;

public class TodoTableDataBean extends EcalendarTableDataBean {
    public int doneTotal = 0;
    public int doneCount = 0;

    public DataTodoBean todoBean;

    public String getTodoDataStr() {
        if (todoBean == null) {
            todoBean = new DataTodoBean();
        }
        return todoBean.getDataStr();
    }

    /**
     * Both counters are reset first, so a null bean or an empty list yields 0 of 0. Only done == 1
     * counts as done.
     */
    public void countDoneSubTodos() {
        doneTotal = 0;
        doneCount = 0;
        if (todoBean != null) {
            doneTotal = todoBean.list.size();
            if (doneTotal == 0) return;

            for (DataTodoBean.DataSubToDoBean subTodo : todoBean.list) {
                if (subTodo.done == 1) {
                    doneCount++;
                }
            }
        }
    }

    @Override
    public void convert2DataBean(String data) {
        todoBean = DateUtils.fromJson(data, new com.google.gson.reflect.TypeToken<DataTodoBean>() {
        }.getType());
    }
}
