/* Stand-in for the Google Mobile Ads SDK (not served here; no ad network is reached):
 * callbacks of an ad load. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
