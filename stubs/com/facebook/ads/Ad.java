// Stand-in for the Facebook Audience Network SDK. No ad network exists here: this is the type of
// the ad handed to the listener callbacks.
package com.facebook.ads;

public interface Ad {
    void destroy();
}
