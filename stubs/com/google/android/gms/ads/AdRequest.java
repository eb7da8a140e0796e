/* Stand-in for the Google Mobile Ads SDK (not served here; no ad network is reached):
 * an ad request (carries nothing). */
package com.google.android.gms.ads;

public class AdRequest {
    /** Reported to listeners: no ad network is reachable. */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /** Tells the listener on the main thread that no ad was loaded. */
    static void reportFailure(AdListener listener) {
        if (listener != null)
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .post(() -> listener.onAdFailedToLoad(ERROR_CODE_NETWORK_ERROR));
    }
}
