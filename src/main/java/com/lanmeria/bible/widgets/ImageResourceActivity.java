/*
 * Full-screen viewer for an image file, with an optional title and caption. Touches go to a
 * GestureDetector first: a single tap toggles the overlays and a double tap refits the image.
 * Other touches drive drag and pinch-zoom through a Matrix on the ImageView. Viewing time is
 * reported to Heatmap on resume and pause when both ids are positive.
 */
package com.lanmeria.bible.widgets;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.HasAnalytics;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.model.AppSingleton;

public class ImageResourceActivity extends Activity implements View.OnTouchListener, HasAnalytics {

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    ImageView imageView;
    RelativeLayout topView;
    TextView captionView;
    TextView titleView;
    int volumeId = 0;
    int itemId = 0;
    /**
     * The current image transform.
     */
    Matrix matrix = new Matrix();
    /**
     * Snapshot taken at gesture start, so each move is applied from it instead of compounding.
     */
    Matrix savedMatrix = new Matrix();
    int mode = NONE;
    // Remember some things for zooming
    PointF start = new PointF();
    /**
     * Pinch centre, the midpoint between the two fingers.
     */
    PointF mid = new PointF();
    /**
     * Finger spacing at pinch start, the base of the zoom ratio.
     */
    float oldDist = 1f;
    /**
     * Placeholder limits; both are replaced on the first touch.
     */
    float minScale = 0;
    float maxScale = 3;
    GestureDetector _gestureDetector;
    private static FirebaseAnalytics analytics;

    @Override
    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    /**
     * Averages pointers 0 and 1, so the event must have two pointers.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Euclidean distance; fingers at (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent evt) {
            // Fits the whole image centred inside topView, keeping its aspect ratio.
            matrix.setRectToRect(new RectF(0, 0, imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight()), new RectF(0, 0, topView.getMeasuredWidth(), topView.getMeasuredHeight()), Matrix.ScaleToFit.CENTER);
            imageView.setImageMatrix(matrix);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent evt) {
            // Title visibility decides the toggle for both overlays.
            if (titleView.getVisibility() == View.VISIBLE) {
                titleView.setVisibility(View.INVISIBLE);
                captionView.setVisibility(View.INVISIBLE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                captionView.setVisibility(View.VISIBLE);
            }
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(null);
        analytics=AppSingleton.init(this);

        AppSingleton.setStatusBarColor(getWindow());

        setContentView(R.layout.imageviewer);

        Bundle e = getIntent().getExtras();

        String filename = e.getString("filename");
        String title = e.getString("title");
        String caption = e.getString("caption");
        volumeId = e.getInt("volumeId", 0);
        itemId = e.getInt("itemId", 0);

        imageView = (ImageView) findViewById(R.id.image);
        // BitmapDrawable decodes the image from the file path.
        imageView.setImageDrawable(new BitmapDrawable(getResources(), filename));
        imageView.setOnTouchListener(this);

        titleView = (TextView) findViewById(R.id.title);
        if (title != null && title.length() > 0) {
            titleView.setText(title);
            // 0x80000000 is black at alpha 0x80, applied only when there is text.
            titleView.setBackgroundColor(0x80000000);
        }

        captionView = (TextView) findViewById(R.id.caption);
        if (caption != null && caption.length() > 0) {
            captionView.setText(caption);
            captionView.setBackgroundColor(0x80000000);
        }

        topView = (RelativeLayout) findViewById(R.id.topLayout);

        _gestureDetector = new GestureDetector(getBaseContext(), new ImageGestureListener());
    }

    @Override
    public void onDestroy() {
        AppSingleton.finis();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Both ids default to 0 when the extras are missing, which skips Heatmap.
        if (volumeId > 0 && itemId > 0) Heatmap.stoppedViewingOtherResource(volumeId, itemId);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (volumeId > 0 && itemId > 0) Heatmap.startedViewingOtherResource(volumeId, itemId);
    }

    @Override
    public boolean onTouch(View v, MotionEvent evt) {
        if (_gestureDetector.onTouchEvent(evt))
            return true;

        RectF rect;
        ImageView iv = (ImageView) v;

        // On the first touch the view is switched to MATRIX after fitting the image. The limits
        // come from the fit scale: a fit scale of 0.5 gives maxScale 2.5 and minScale 0.4.
        if (iv.getScaleType() != ScaleType.MATRIX) {
            matrix.setRectToRect(new RectF(0, 0, imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight()), new RectF(0, 0, topView.getMeasuredWidth(), topView.getMeasuredHeight()), Matrix.ScaleToFit.CENTER);
            iv.setScaleType(ScaleType.MATRIX);
            iv.setImageMatrix(matrix);

            float[] vals = new float[9];
            matrix.getValues(vals);

            minScale = (vals[0] < vals[4]) ? vals[0] : vals[4];
            maxScale = 5 * minScale;
            minScale = (float) (minScale * 0.8);
        }

        // Masking drops the pointer index, so secondary fingers map to the POINTER cases.
        switch (evt.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(evt.getX(), evt.getY());
                rect = new RectF();
                rect.left = 0;
                rect.top = 0;
                rect.right = imageView.getDrawable().getIntrinsicWidth();
                rect.bottom = imageView.getDrawable().getIntrinsicHeight();
                matrix.mapRect(rect);

                // A drag starts only if the finger lands on the image as currently mapped.
                if (rect.contains(start.x, start.y)) {
                    mode = DRAG;
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(evt);
                // Pinches closer than 5 px are ignored, which keeps the ratio stable.
                if (oldDist > 5f) {
                    savedMatrix.set(matrix);
                    midPoint(mid, evt);
                    mode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Lifting any finger ends the gesture; a remaining finger does not resume
                // dragging.
                mode = NONE;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix.set(savedMatrix);
                    // Translates by the total offset since ACTION_DOWN.
                    matrix.postTranslate(evt.getX() - start.x, evt.getY() - start.y);
                } else if (mode == ZOOM) {
                    float spacing = spacing(evt);
                    if (spacing > 5f) {
                        matrix.set(savedMatrix);
                        // For example, spacing that grows from 100 to 150 px gives a scale of 1.5
                        // around mid.
                        float scale = spacing / oldDist;
                        matrix.postScale(scale, scale, mid.x, mid.y);

                        float[] vals = new float[9];
                        matrix.getValues(vals);

                        // Crossing a limit ends the pinch, so later moves in this gesture leave
                        // the matrix unchanged.
                        if (scale < 1) {
                            if (vals[0] < minScale || vals[4] < minScale)
                                mode = NONE;
                        } else {
                            if (vals[0] > maxScale || vals[4] > maxScale)
                                mode = NONE;
                        }
                    }
                }
                break;
        }

        iv.setImageMatrix(matrix);

        // Returning true keeps the rest of the gesture's events coming to this listener.
        return true;
    }
}
