// Stand-in for the Google Mobile Ads SDK (AdMob). No ad network exists here: a plain FrameLayout
// that layouts inflate; naming which child shows which part of the ad changes nothing, since no
// ad is ever delivered.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {}

    public void setBodyView(View view) {}

    public void setCallToActionView(View view) {}

    public void setIconView(View view) {}

    public void setNativeAd(NativeAd nativeAd) {}
}
