// Stand-in for the Facebook Audience Network SDK. No ad network exists here: an empty
// LinearLayout in place of the AdChoices icon; its settings change nothing.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdOptionsView extends LinearLayout {
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }

    public void setIconColor(int color) {}

    public void setSingleIcon(boolean singleIcon) {}

    public void setIconSizeDp(int sizeDp) {}
}
