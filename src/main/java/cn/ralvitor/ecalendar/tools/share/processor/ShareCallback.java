/*
 * Receives a share's start signal, each result code with its description, and completion.
 */
package cn.ralvitor.ecalendar.tools.share.processor;

/**
 * 分享成功或失败的指示
 **/
public abstract class ShareCallback {
    public abstract void onStart();

    public abstract void onResult(int state, String desc);

    public abstract void onFinish();
}
