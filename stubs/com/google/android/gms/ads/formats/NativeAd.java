/* Stand-in for the Google Mobile Ads SDK (not served here; no ad network is reached):
 * the image type of a native ad. */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
