/*
 * Base for beans; getCacheKey returns "-1" unless a subclass overrides it.
 */
package cn.ralvitor.ecalendar.bean;

/**
 * bean基类
 */
public abstract class BaseBean {

    public String getCacheKey(){
        return "-1";
    }
}
