/*
 * Callbacks from FrameLayoutNotifier for finished inflation and width changes.
 */
package com.lanmeria.bible.widgets;

public interface LayoutListener {
    void onWidthChanged(int w);
    void onFinishInflate();
}
