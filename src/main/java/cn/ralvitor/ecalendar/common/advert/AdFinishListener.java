/*
 * Declares a single callback, onFinish, that takes no arguments and returns nothing.
 */
package cn.ralvitor.ecalendar.common.advert;

public interface AdFinishListener {
    void onFinish();
}
