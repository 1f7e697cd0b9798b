/*
 * Pairs two strings, yj_new and yj_old; AlmanacBean.getYiJi reads only yj_new.
 */
package cn.ralvitor.ecalendar.bean;

public class AlmanacYiJiBean {

    public String yj_new = "";
    public String yj_old = "";
}
