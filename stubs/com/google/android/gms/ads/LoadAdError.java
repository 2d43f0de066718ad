// Stand-in for the Google Mobile Ads SDK (AdMob). No ad network exists here: this is the error
// every load ends with (code 3, "No fill"); the callers log its text.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    @Override
    public String toString() {
        return "Code: " + code + ", Message: " + message + ", Domain: " + domain;
    }
}
