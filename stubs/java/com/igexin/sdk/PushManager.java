// Stand-in for the Getui push SDK (not served by any registry): delivers no message unless a call hands one; initialize, bindAlias and setTag record what they get and report success.
package com.igexin.sdk;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The client id is made on the first initialize from a random UUID without dashes, while Getui's
 * client id comes from its servers after registration.
 */
public class PushManager {
    public interface DebugLogger {
        void log(String message);
    }

    private static final PushManager INSTANCE = new PushManager();
    private String clientId;
    private String alias;
    private List<Tag> tags = Collections.emptyList();
    private DebugLogger logger;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        log("initialize " + clientId);
    }

    public synchronized void setDebugLogger(Context context, DebugLogger debugLogger) {
        logger = debugLogger;
    }

    public synchronized String getClientid(Context context) {
        return clientId;
    }

    public synchronized boolean bindAlias(Context context, String value) {
        alias = value;
        log("bindAlias " + value);
        return true;
    }

    public synchronized int setTag(Context context, Tag[] values, String sn) {
        tags = Arrays.asList(values);
        log("setTag " + tags.size());
        return 0;
    }

    public synchronized String getAlias() {
        return alias;
    }

    public synchronized List<Tag> getTags() {
        return tags;
    }

    private void log(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }
}
