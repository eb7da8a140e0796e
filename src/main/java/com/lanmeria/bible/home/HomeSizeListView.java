/*
 * List view that never measures wider than a fixed maximum. When the parent offers more width, the
 * width is capped but its measure mode is kept.
 */
package com.lanmeria.bible.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.lanmeria.bible.model.AppSingleton;

public class HomeSizeListView extends ListView {

    int mMaxWidth = 0;

    public HomeSizeListView(Context context, AttributeSet attrs) {
    	super(context, attrs);
        mMaxWidth = AppSingleton.getRealPixels(500);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Example: offered 1200 with a maximum of 1000, the list is measured at 1000. A maximum of
        // zero disables the cap.
        if (mMaxWidth > 0 && mMaxWidth < w ) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, mode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
