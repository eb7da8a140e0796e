/*
 * Pairs a resource item with its view and with top-aligned frame layout parameters of the given
 * size.
 */
package com.lanmeria.bible.studymode;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.lanmeria.bible.model.ResourceItem;

public class ResourceItemView {
    public final View view;
    public final ResourceItem item;
    public final FrameLayout.LayoutParams lp;

    public ResourceItemView(View view, ResourceItem item, int width, int height) {
        this.view = view;
        this.item = item;
        // Width and height may be pixel sizes or FrameLayout's MATCH_PARENT or WRAP_CONTENT
        // constants.
        lp = new FrameLayout.LayoutParams(width, height);
        lp.gravity = Gravity.TOP;
    }
}
