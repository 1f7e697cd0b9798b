package cn.ralvitor.ecalendar.refactoring.bean.data;

import java.util.ArrayList;

public class DataTodoBean extends DataBaseBean{

    public int isDone = 0;

    public int star = 0;

    /**
     * This class is static, so sub-items can be created without an enclosing DataTodoBean.
     */
    public static class DataSubToDoBean{
        public int done = 0;
        public String text = "";
    }

    public ArrayList<DataSubToDoBean> list = new ArrayList<>();
}
