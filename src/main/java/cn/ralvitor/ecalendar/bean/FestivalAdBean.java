/*
 * Plain holder of an id, status, keyword, image and click URLs, and a Bitmap that stays null until
 * a caller sets it.
 */
package cn.ralvitor.ecalendar.bean;

import android.graphics.Bitmap;

public class FestivalAdBean extends BaseBean {
    public String id = "";
    public String status = "";
    public String imgUrl = "";
    public String imgClickUrl = "";
    public String keyword = "";
    public String textClickUrl = "";
    public Bitmap bitmap = null;
}
