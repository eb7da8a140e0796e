package com.lanmeria.bible.home;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.util.Prefs;

/**
 * Derives from stored preferences the font size, night-mode flag and colour set that the home
 * fragments read, plus whether ads are shown.
 */
public class HomeSettings {
    public int fontSize = 15;
    public boolean nightMode = false;

    public int fontColor;
    public int headerFontColor;
    public int cardBackgroundColor;
    public int hrColor;

    public boolean enableAds;
    public int buttonColor;
    public int buttonLabelColor;

    public HomeSettings() {
        int pct = Prefs.intGet("font_percent");
        // Only percentages above 100 enlarge the text. For example, 150 gives 15 * 150 / 100 = 22
        // after integer division, while 100 or less keeps 15.
        if ( pct > 100 )
            fontSize = fontSize * pct / 100;

        nightMode = Prefs.boolGet("night_mode");
        if ( nightMode ) {
            fontColor    = 0xffffffff & 0xff999999;
            headerFontColor  = 0xffffffff & 0xffe6e6e6;
            cardBackgroundColor = 0xffffffff & 0xff1c1c1c;
            hrColor = 0xffffffff & 0xff333333;
        }
        else {
            fontColor    = 0xffffffff & 0xff808080;
            headerFontColor  = 0xffffffff & 0xff525252;
            cardBackgroundColor = 0xffffffff & 0xffffffff;
            hrColor = 0xffffffff & 0xffeeeeee;
        }

        // Ads show only when AppSingleton.SHOW_ADS is set and Licenses reports no ad licence.
        enableAds = AppSingleton.SHOW_ADS && !Licenses.hasAdLicense();
        buttonColor = nightMode ? 0xffffffff & 0xffb3b3b3 : 0xffffffff & 0xff808080;
        buttonLabelColor = nightMode ? 0xffffffff & 0xffcccccc : 0xffffffff & 0xff525252;
    }
}
