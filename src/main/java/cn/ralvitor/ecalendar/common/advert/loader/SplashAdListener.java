/*
 * Declares the three reports a splash loader makes: an error with a message, shown, and finished.
 */
package cn.ralvitor.ecalendar.common.advert.loader;

public interface SplashAdListener {
    void onSplashError(String error);

    void onSplashShown();

    void onSplashFinished();
}
