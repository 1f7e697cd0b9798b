/*
 * Holds an id, package name, file URL and version code; the text fields start empty.
 */
package cn.ralvitor.ecalendar.bean;

public class LastDexBean extends BaseBean {
    public int id;
    public String pkg = "";
    public String fileUrl = "";
    public int vercode;
}
