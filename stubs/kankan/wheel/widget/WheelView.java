/* Replacement for the kankan wheel widget library (not served by a registry): a small working
 * vertical picker written for WheelFragment. It draws the adapter's items around the current one,
 * centred, with the current item between two lines. A drag or fling moves the current item, and
 * the wheel settles on the nearest item. Changing listeners hear each change with old and new
 * values. */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Unlike the kankan WheelView, this one always shows five rows and has no cyclic mode, where the
 * library sets these through setVisibleItems and setCyclic. Its setViewAdapter accepts only an
 * AbstractWheelTextAdapter, where the library takes any WheelViewAdapter. It also offers only
 * changing listeners, with no scrolling or clicking listeners.
 */
public class WheelView extends View {
    private static final int VISIBLE_ITEMS = 5;

    private AbstractWheelTextAdapter adapter;
    private int currentItem;
    /** How far the items are drawn below their resting place, in pixels. */
    private float offset;
    private int itemHeight;
    private final List<View> itemViews = new ArrayList<>();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final Paint linePaint = new Paint();
    private final Scroller scroller;
    private final GestureDetector gestures;
    private boolean scrolling;
    private int lastScrollY;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(0xff808080);
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                scrolling = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                moveBy(-distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                startScroll(() -> scroller.fling(0, 0, 0, (int) velocityY, 0, 0,
                        -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2));
                return true;
            }
        });
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        this.adapter = adapter;
        itemHeight = 0;
        itemViews.clear();
        scroller.forceFinished(true);
        scrolling = false;
        offset = 0;
        currentItem = Math.max(0, Math.min(currentItem, itemsCount() - 1));
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Moves to the item, clamped to the adapter's items; animated, it scrolls there. */
    public void setCurrentItem(int index, boolean animated) {
        if (itemsCount() == 0)
            return;
        // An out-of-range index is clamped to the first or last item here; kankan's wheel, when
        // not cyclic, ignores such an index and leaves the current item unchanged.
        index = Math.max(0, Math.min(index, itemsCount() - 1));
        if (animated && itemHeight > 0 && isShown()) {
            final int distance = Math.round((currentItem - index) * itemHeight - offset);
            startScroll(() -> scroller.startScroll(0, 0, 0, distance, 400));
        } else {
            scroller.forceFinished(true);
            scrolling = false;
            offset = 0;
            changeTo(index);
            invalidate();
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int itemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private void changeTo(int index) {
        int old = currentItem;
        if (index == old)
            return;
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners))
            listener.onChanged(this, old, index);
    }

    /** Moves the items by dy pixels, stepping the current item each half item; stops at the ends. */
    private void moveBy(float dy) {
        if (itemHeight == 0 || itemsCount() == 0)
            return;
        offset += dy;
        while (offset <= -itemHeight / 2f && currentItem < itemsCount() - 1) {
            offset += itemHeight;
            changeTo(currentItem + 1);
        }
        while (offset >= itemHeight / 2f && currentItem > 0) {
            offset -= itemHeight;
            changeTo(currentItem - 1);
        }
        if ((currentItem == 0 && offset > 0) || (currentItem == itemsCount() - 1 && offset < 0)) {
            offset = 0;
            scroller.forceFinished(true);
        }
        invalidate();
    }

    private void startScroll(Runnable start) {
        scroller.forceFinished(true);
        lastScrollY = 0;
        start.run();
        scrolling = true;
        invalidate();
    }

    /** Settles on the nearest item. */
    private void justify() {
        if (Math.abs(offset) < 1) {
            offset = 0;
            invalidate();
            return;
        }
        final int distance = Math.round(-offset);
        startScroll(() -> scroller.startScroll(0, 0, 0, distance, 200));
    }

    @Override
    public void computeScroll() {
        if (!scrolling)
            return;
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            moveBy(y - lastScrollY);
            lastScrollY = y;
        }
        if (scroller.isFinished()) {
            scrolling = false;
            justify();
        } else {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemsCount() == 0)
            return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !scrolling)
            justify();
        return true;
    }

    private int measureItemHeight() {
        if (itemHeight == 0 && itemsCount() > 0) {
            View view = adapter.getItem(0, null, null);
            view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            itemHeight = view.getMeasuredHeight() + Math.round(12 * getResources().getDisplayMetrics().density);
        }
        return itemHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = measureItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = measureItemHeight();
        if (h == 0)
            return;
        int width = getWidth();
        float centre = getHeight() / 2f;
        int around = getHeight() / (2 * h) + 1;
        for (int slot = 0, index = currentItem - around; index <= currentItem + around; slot++, index++) {
            while (itemViews.size() <= slot)
                itemViews.add(null);
            View view = adapter.getItem(index, itemViews.get(slot), null);
            if (view == null)
                continue;
            itemViews.set(slot, view);
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, h);
            canvas.save();
            canvas.translate(0, centre - h / 2f + (index - currentItem) * h + offset);
            view.draw(canvas);
            canvas.restore();
        }
        canvas.drawLine(0, centre - h / 2f, width, centre - h / 2f, linePaint);
        canvas.drawLine(0, centre + h / 2f, width, centre + h / 2f, linePaint);
    }
}
