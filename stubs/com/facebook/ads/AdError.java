// Stand-in for the Facebook Audience Network SDK. No ad network exists here: NO_FILL ("No fill")
// is the error every load ends with.
package com.facebook.ads;

public class AdError {
    static final AdError NO_FILL = new AdError("No fill");

    private final String errorMessage;

    private AdError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
