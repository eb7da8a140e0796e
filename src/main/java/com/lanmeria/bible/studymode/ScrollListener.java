/*
 * Callbacks a scrolling chapter view makes to its owner: word selection and caret dragging, taps
 * and double taps, auto-scroll checks and programmatic scrolling.
 */
package com.lanmeria.bible.studymode;

import android.view.MotionEvent;

public interface ScrollListener {

    boolean wordSelectionEnabled(MotionEvent down, MotionEvent up, boolean suppressHiding);

    boolean isDownOnCaret(MotionEvent down, boolean considerScrollingBegin);

    void wordSelectionMove(MotionEvent e, boolean considerScrollingBegin);

    void onTouchComplete();

    boolean autoScrollEnabled();

    void onTap(int x, int y, boolean suppressDefine, boolean pulseSelection);

    void onDoubleTap();

    void scrollTo(int l, int t, boolean immediate);
}
