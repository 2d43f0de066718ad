// Stand-in for the Facebook Audience Network SDK. No ad network exists here: an empty
// FrameLayout that layouts inflate where the ad's icon or media would go.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void destroy() {}
}
