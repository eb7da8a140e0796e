/* Stand-in for the Google Mobile Ads SDK (not served here; no ad network is reached):
 * a banner view that never shows an ad; loading reports failure to the listener. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.reportFailure(listener);
    }

    public void destroy() {
        listener = null;
    }
}
