// Stand-in for Tencent's ad SDK (GDT, not served by any registry): video options (only the auto-play policy is read).
package com.qq.e.ads.cfg;

public class VideoOption {
    private final int autoPlayPolicy;

    private VideoOption(int autoPlayPolicy) {
        this.autoPlayPolicy = autoPlayPolicy;
    }

    public int getAutoPlayPolicy() {
        return autoPlayPolicy;
    }

    public static class Builder {
        public VideoOption build() {
            return new VideoOption(0);
        }
    }
}
