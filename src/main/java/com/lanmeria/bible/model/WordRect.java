/*
 * Holds one word's screen box and highlight flag, parsed from a colon-separated string and turned
 * into an android Rect on demand.
 */
package com.lanmeria.bible.model;

import android.graphics.Rect;
import android.util.Log;

public class WordRect {

    private static String DELIMS = ":";
    int wordNum;
    int top;
    int left;
    int bottom;
    int right;
    boolean okToHighlight;
    
    Rect getFrame() {
        return new Rect(left, top, right, bottom);
    }
    
    /**
     * Expects six fields: word number, top, left, bottom, right, and 1 if the word may be
     * highlighted. Coordinates pass through AppSingleton.getRealPixels before the offsets are
     * added. Any other field count leaves the fields unchanged, and a non-numeric field throws
     * NumberFormatException.
     */
    void initWithString(String loc, int xOffSet, int yOffSet) {
        String[] parts = loc.split(DELIMS);
        
        if(parts.length != 6) {
            Log.e("BibleApp", "Error parsing rect Strings.");
        }else {
            wordNum = Integer.parseInt(parts[0]);
            top = AppSingleton.getRealPixels(Integer.parseInt(parts[1])) + yOffSet;
            left = AppSingleton.getRealPixels(Integer.parseInt(parts[2])) + xOffSet;
            bottom = AppSingleton.getRealPixels(Integer.parseInt(parts[3])) + yOffSet;
            right = AppSingleton.getRealPixels(Integer.parseInt(parts[4])) + xOffSet;
            okToHighlight = Integer.parseInt(parts[5]) == 1;
        }        
    }

}
