/*
 * ScrollView that turns touches into ScrollListener callbacks, each tagged with the pane it
 * serves. An OnTouchListener detects double taps from successive ACTION_UP events, forwards moves
 * after a long press as word-selection drags, and then feeds a GestureDetector. A polling Runnable
 * sets and clears the scrolling flag, and a slow upward fling arms an auto-scroll that starts once
 * the scroll stops. The flags scrolling, selecting, inAutoScroll and inLongPress are shared by
 * these paths and gate one another, and ChapterPager paging is switched off while selecting.
 */
package com.lanmeria.bible.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.lanmeria.bible.main.BaseFragmentActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.studymode.ChapterPager;
import com.lanmeria.bible.studymode.ScrollListener;
import com.lanmeria.bible.util.Prefs;

public class LanmeriaScrollView extends ScrollView {

    GestureDetector _gestureDetector;
    ScrollListener _listener = null;
    boolean _rightPane = false;
    private int lastPosition;
    private int initialPosition;
    boolean scrolling;
    boolean inAutoScroll;
    boolean selecting;
    /**
     * Auto-scroll stops once the next position would reach this value.
     */
    int maxHeight;

    int lastX = 0;
    int lastY = 0;
    long lastTime = 0;
    /**
     * Two ACTION_UP events within 300 ms and within 20 real pixels on both axes count as a double
     * tap.
     */
    int dtTimeout = 300;
    int dtDistance = AppSingleton.getRealPixels(20);

	public LanmeriaScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
        if (!isInEditMode()) {
            setVerticalScrollBarEnabled(false);
            _gestureDetector = new GestureDetector(context, new ScrollerGestureDetector());

            OnTouchListener onTouchListener = (v, event) -> {
                // Any touch cancels auto-scroll. A fling ending this event re-arms it, because the
                // gesture detector runs afterwards.
                inAutoScroll = false;
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int currentX = (int) event.getX();
                    int currentY = (int) event.getY();
                    long currentTime = event.getEventTime();

                    if ((currentTime - lastTime < dtTimeout) && (Math.abs(lastX - currentX) < dtDistance) && (Math.abs(lastY - currentY) < dtDistance)) {
                        int fX = lastX;
                        int fY = lastY;
                        // Resetting the stored tap means a third quick tap starts a new pair
                        // rather than chaining.
                        lastX = lastY = 0;
                        lastTime = 0;
                        if (_listener != null && !scrolling && !selecting) {
                            // onTap is posted with the first tap's coordinates, so onDoubleTap,
                            // called directly, runs before it.
                            post(() -> _listener.onTap(fX, fY, false, _rightPane));
                            _listener.onDoubleTap();
                        }
                    } else {
                        lastX = currentX;
                        lastY = currentY;
                        lastTime = currentTime;
                    }
                }
                // After onLongPress, ACTION_MOVE events extend the word selection and any other
                // action ends the long press.
                if (inLongPress) {
                    if (_listener != null && event.getAction() == MotionEvent.ACTION_MOVE) {
                        Log.d("Lanmeria", "long press move");
                        _listener.wordSelectionMove(event, _rightPane);
                        setSelecting(true);
                    } else {
                        Log.d("Lanmeria", "long press complete");
                        inLongPress = false;
                    }
                }
                _gestureDetector.onTouchEvent(event);
                // While selecting, the event is consumed so the ScrollView does not scroll. UP or
                // CANCEL ends the selection and notifies the listener.
                if (selecting) {
                    if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                        setSelecting(false);
                        if (_listener != null)
                            _listener.onTouchComplete();
                    }
                    return true;
                }
                return false;
            };

            this.setOnTouchListener(onTouchListener);

            // The first run marks scrolling and records the start position. Each 100 ms poll then
            // compares positions, and when two polls match, onScrollStopped runs.
            scrollerTask = () -> {
                if (scrolling) {
                    if (lastPosition == getScrollY()) {
                        onScrollStopped();
                    } else {
                        lastPosition = getScrollY();
                        postDelayed(scrollerTask, 100);
                    }
                } else {
                    scrolling = true;
                    initialPosition = getScrollY();
                    lastPosition = getScrollY();
                    postDelayed(scrollerTask, 100);
                }
            };
        }
	}

	/**
	 * The -1 starting values make the first onScrollChanged always pass the change check.
	 */
	int lastL = -1;
	int lastT = -1;
	boolean lastPaneRight = true;

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The listener hears only real changes of position or pane, not repeated identical calls.
		if (l!=lastL || t!=lastT || _rightPane!=lastPaneRight) {
			lastL = l;
			lastT = t;
			lastPaneRight = _rightPane;
			if (_listener!=null)
				_listener.scrollTo(l, t, _rightPane);
			// Polling starts only on a vertical change while it is not already running, so only
			// one chain of scrollerTask is active.
			if (!scrolling && t!=oldt) {
				scrollerTask.run();
			}
		}
	}

    private Runnable scrollerTask;

    public void setListener(ScrollListener listener, boolean forRightPane, int maxHeight) {
        _listener = listener;
        _rightPane = forRightPane;
        this.maxHeight = maxHeight;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    /**
     * The step rate is as_speed×font_percent/100, at least 1. The delay is 200/speed ms for a
     * 1-pixel step; below 25 ms, the step becomes 49/delay pixels (at most 10) every 25 ms. For
     * example, speed 20 gives delay 10, hence 4 pixels every 25 ms, while speed 5 gives 1 pixel
     * every 40 ms.
     */
    private void autoScroll() {
        if (inAutoScroll && _listener!=null) {
            int speed = Prefs.intGet("as_speed") * Prefs.intGet("font_percent") / 100;
            if (speed==0) speed = 1;
            int delay = 200 / speed;
            int sp = 1;
            if (delay<25) {
                sp = 49 / delay;
                if (sp>10) sp = 10;
                delay = 25;
            }
            int y = getScrollY() + sp;
            if (y < maxHeight) {
                scrollTo(0, y);
                postDelayed(() -> autoScroll(), delay);
            } else {
                inAutoScroll = false;
            }
        }
    }

    private void onScrollStopped() {
        // The cast requires the hosting context to be a BaseFragmentActivity.
        scrolling = false;
        ((BaseFragmentActivity)getContext()).updateScreenLock();
        // An auto-scroll armed by a fling starts only once the fling's own motion has stopped.
        if (inAutoScroll)
            autoScroll();
    }


    boolean inLongPress = false;

    private void setSelecting(boolean _selecting) {
        if (_selecting != selecting) {
            selecting = _selecting;
            ViewParent viewPager = getParent();
            // Walks up to the nearest parent whose class is exactly ChapterPager; subclasses do
            // not match. Paging is toggled only when the selecting state actually changes.
            while (viewPager != null && viewPager.getClass() != ChapterPager.class) {
                viewPager = viewPager.getParent();
            }
            if (viewPager != null) {
                ((ChapterPager) viewPager).setPagingEnabled(!selecting);
            }
        }
    }

    private class ScrollerGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            if (_listener != null)
                setSelecting(_listener.isDownOnCaret(e, _rightPane));
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Dragging selects words only when the view is not already scrolling and the listener
            // allows selection for this drag.
            if (_listener != null && !scrolling && _listener.wordSelectionEnabled(e1, e2, _rightPane)) {
                setSelecting(true);
            } else {
                setSelecting(false);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (_listener != null && _listener.autoScrollEnabled()) {
                // Negative velocityY is a finger moving up. Only flings slower than 3000 pixels
                // per second arm auto-scroll, and faster ones just scroll.
                if (velocityY>-3000 && velocityY < 0)
                    inAutoScroll = true;
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press during auto-scroll only stops it, with no selection.
            if (inAutoScroll) {
                inAutoScroll = false;
            } else if (!scrolling && _listener!=null) {
                _listener.onTap((int)e.getX(), (int)e.getY(), true, _rightPane);
                inLongPress = true;
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (inAutoScroll) {
                inAutoScroll = false;
                return true;
            }
            if (_listener!=null) {
                boolean ignoreTap = false;
                // Movement of 5 real pixels or more since polling began marks the tap as stopping
                // a scroll rather than selecting.
                if (scrolling) {
                    if (Math.abs(initialPosition - getScrollY()) >= AppSingleton.getRealPixels(5)) {
                        // tapped to stop scrolling
                        ignoreTap = true;
                    }
                }
                if (!ignoreTap){
                    int x = (int)e.getX();
                    int y = (int)e.getY();
                    post(() -> _listener.onTap(x, y, false, _rightPane));
                }
            }
            return true;
        }
    }

    public void stopAutoScroll() {
        inAutoScroll = false;
    }

}
