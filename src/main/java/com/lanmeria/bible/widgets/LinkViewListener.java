/*
 * Callbacks a LinkView host implements: swipes, navigation, resource links, page load, scroll
 * completion, and supplying its current item.
 */
package com.lanmeria.bible.widgets;

import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;

public interface LinkViewListener {

    void swipeLeft();

    void swipeRight();

    ResourceItem getItem();

    void scrollComplete(int w, int h);

    boolean needScrollNotices();

    void modeNavigateTo(Reference r);

    void pageLoadFinished();

    void showResource(int identifier);
}
