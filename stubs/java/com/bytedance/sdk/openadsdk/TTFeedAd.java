// Stand-in for the Pangle ad SDK (not served by any registry).
package com.bytedance.sdk.openadsdk;

public interface TTFeedAd extends TTNativeAd {
    TTImage getVideoCoverImage();
}
