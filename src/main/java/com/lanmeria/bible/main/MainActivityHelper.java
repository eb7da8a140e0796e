/*
 * Holds the first MainActivity passed in, so other code can reach it from any Context.
 */
package com.lanmeria.bible.main;

import android.content.Context;

public class MainActivityHelper {

    private static MainActivityHelper instance;

    private final MainActivity mainActivity;

    private MainActivityHelper(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Later contexts are ignored once set; returns null until a MainActivity has been passed.
     */
    public static synchronized MainActivity getInstance(Context context) {

        if (instance == null && context instanceof MainActivity) {
            instance = new MainActivityHelper((MainActivity) context);
        }
        return instance == null ? null : instance.mainActivity;
    }

}
