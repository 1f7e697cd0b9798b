/*
 * Pairs a selected flag, initially false, with a position index.
 */
package cn.ralvitor.ecalendar.model;

public class ItemState {

    // 是否选中
    public boolean selected = false;

    // 位置
    public int position;
}
