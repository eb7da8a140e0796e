/* Stand-in for the Facebook Audience Network SDK (its ad service is not reached from here):
 * it runs no ad process of its own. */
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}
