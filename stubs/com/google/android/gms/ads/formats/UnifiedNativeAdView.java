/* Stand-in for the Google Mobile Ads SDK (not served here; no ad network is reached):
 * the frame of a native ad. No ad is ever loaded, so it registers no asset views for clicks. */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class UnifiedNativeAdView extends FrameLayout {
    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    public UnifiedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {}

    public void setBodyView(View view) {}

    public void setCallToActionView(View view) {}

    public void setAdvertiserView(View view) {}

    public void setIconView(View view) {}

    public void setPriceView(View view) {}

    public void setStoreView(View view) {}

    public void setStarRatingView(View view) {}

    public void setMediaView(MediaView view) {}

    public void setNativeAd(UnifiedNativeAd ad) {}

    public void destroy() {}
}
