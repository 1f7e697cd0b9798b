package cn.ralvitor.ecalendar.refactoring.bean.data;

import android.graphics.Bitmap;

/**
 * One contact tile of a record: name, phone and the contacts row id in icon, with the photo
 * already decoded. type 3 marks the trailing add tile.
 */
public class Peoples {

    public String name = "";
    public String phone = "";
    public String icon = "";
    public int type = 0;
    public Bitmap bitmap;
}
