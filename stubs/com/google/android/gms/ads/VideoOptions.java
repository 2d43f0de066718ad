// Stand-in for the Google Mobile Ads SDK (AdMob). No ad network exists here: the options carry
// nothing, since no video ad is ever shown.
package com.google.android.gms.ads;

public class VideoOptions {
    private VideoOptions() {}

    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
