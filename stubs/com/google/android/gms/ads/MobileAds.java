/* Stand-in for the Google Mobile Ads SDK (not served here; no ad network is reached):
 * starting the SDK only logs. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context) {
        Log.d("MobileAds", "stand-in: no ad network");
    }
}
