/*
 * Records an index and a flagged state; both constructors set the index, and the one-argument form
 * leaves flagged false.
 */
package cn.ralvitor.ecalendar.model;

//选择实体
public class Selection2 {

// 当前位置
    public int index = -1;

    //是否选中
    public boolean flagged = false;

    public Selection2(int index) {
        this.index = index;
    }

    public Selection2(int index, boolean flagged) {
        this.index = index;
        this.flagged = flagged;
    }
}
