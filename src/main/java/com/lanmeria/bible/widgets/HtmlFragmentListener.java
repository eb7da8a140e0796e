/*
 * Receives swipes and resource requests forwarded by HtmlFragment.
 */
package com.lanmeria.bible.widgets;

public interface HtmlFragmentListener {

    void swipeLeft();

    void swipeRight();

    void showResource(int id);
}
