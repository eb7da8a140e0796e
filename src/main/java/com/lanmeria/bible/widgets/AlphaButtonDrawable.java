/*
 * Bitmap drawable that fades to alpha 180 when pressed and is otherwise fully opaque.
 */
package com.lanmeria.bible.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class AlphaButtonDrawable extends BitmapDrawable {

    public AlphaButtonDrawable(Resources res, Bitmap bitmap){
        super(res, bitmap);

        setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_selected, android.R.attr.state_enabled});
    }

    private static final int PRESSED_ALPHA = 180;
    private static final int REGULAR_ALPHA = 255;

    @Override
    protected boolean onStateChange(int[] stateSet) {
        // Each matching state overwrites the alpha, so the last match in the array wins: the
        // constructor's set of pressed, selected and enabled ends at 255.
        for (int state : stateSet) {
            if (state == android.R.attr.state_pressed){
                setAlpha(PRESSED_ALPHA);
            } else if (state == android.R.attr.state_selected){
                setAlpha(REGULAR_ALPHA);
            } else if (state == android.R.attr.state_enabled){
                setAlpha(REGULAR_ALPHA);
            }
        }
        // Returning true tells the framework the drawable's appearance changed and it needs
        // redrawing.
        return true;
    }
}
