package com.lanmeria.bible.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lanmeria.bible.R;

/**
 * ListView whose rows can be dragged to a new place while it is draggable. A drag starts on a
 * row's visible move handle (R.id.move); rows without one stay put. A floating image of the row
 * follows the finger, and on release the DropListener gets the adapter positions (from, to).
 */
public class DragNDropListView extends ListView {

    private boolean draggable = false;
    private boolean dragging = false;
    private int startPosition = INVALID_POSITION;
    private int touchX;
    private int touchY;
    // distance from the row's top to the finger, so the image keeps its grip point
    private int dragOffset;
    private View dragRow;
    private Bitmap dragImage;
    private final Paint dragPaint = new Paint();

    private DropListener dropListener;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(180);
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
        if (!draggable && dragging)
            stopDrag(false);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (draggable && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && startDrag((int) ev.getX(), (int) ev.getY()))
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging)
            return super.onTouchEvent(ev);
        touchX = (int) ev.getX();
        touchY = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                autoScroll();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && dragImage != null)
            canvas.drawBitmap(dragImage, 0, touchY - dragOffset, dragPaint);
    }

    private boolean startDrag(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == INVALID_POSITION || position < getHeaderViewsCount()
                || position >= getCount() - getFooterViewsCount())
            return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0)
            return false;
        View handle = row.findViewById(R.id.move);
        if (handle == null || handle.getVisibility() != View.VISIBLE)
            return false;
        // The handle's columns over the row's full height count as the grip.
        Rect grip = new Rect();
        handle.getDrawingRect(grip);
        offsetDescendantRectToMyCoords(handle, grip);
        if (x < grip.left || x >= grip.right || y < row.getTop() || y >= row.getBottom())
            return false;

        dragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragImage));
        dragOffset = y - row.getTop();
        dragRow = row;
        startPosition = position;
        touchX = x;
        touchY = y;
        dragging = true;
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    private void stopDrag(boolean drop) {
        dragging = false;
        dragRow = null;
        if (dragImage != null) {
            dragImage.recycle();
            dragImage = null;
        }

        int headers = getHeaderViewsCount();
        int from = startPosition - headers;
        startPosition = INVALID_POSITION;
        if (drop && dropListener != null) {
            int items = getCount() - headers - getFooterViewsCount();
            int to = Math.max(0, Math.min(items - 1, rowAt(touchY) - headers));
            if (to != from)
                dropListener.onDrop(this, from, to);
        }
        invalidate();
    }

    /**
     * List position of the row at y; above the first row the first visible one, below the last
     * row the last visible one. Gaps between rows count for the row below.
     */
    private int rowAt(int y) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            if (y < getChildAt(i).getBottom())
                return getFirstVisiblePosition() + i;
        }
        return getFirstVisiblePosition() + count - 1;
    }

    /** Scrolls while the finger is in the top or bottom sixth of the list. */
    private void autoScroll() {
        int edge = getHeight() / 6;
        if (touchY < edge)
            scrollListBy(-Math.max(4, (edge - touchY) / 4));
        else if (touchY > getHeight() - edge)
            scrollListBy(Math.max(4, (touchY - (getHeight() - edge)) / 4));
    }
}
