/*
 * Lets an activity expose its FirebaseAnalytics instance to FireBaseEvents.
 */
package com.lanmeria.bible.firebase;

import com.google.firebase.analytics.FirebaseAnalytics;

public interface HasAnalytics
{
    public FirebaseAnalytics getAnalytics();
}
