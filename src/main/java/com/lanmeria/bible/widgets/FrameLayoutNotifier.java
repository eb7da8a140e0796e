/*
 * Detects soft keyboard and system bar changes by watching the window's visible display frame on
 * every global layout pass. onGlobalLayout compares the visible height with the last one seen. A
 * height change drives the keyboard logic: in immersive mode it re-hides the system UI, otherwise
 * it tells the NoteEditFragment the keyboard went up or down. A change of width alone only
 * re-checks half-immersive mode, which is stored in Prefs. Inflation completion and width changes
 * are passed to a LayoutListener, which may be attached before or after inflation.
 */
package com.lanmeria.bible.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.lanmeria.bible.R;
import com.lanmeria.bible.main.BaseFragmentActivity;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.mycontent.NoteEditFragment;
import com.lanmeria.bible.util.Prefs;

public class FrameLayoutNotifier extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener {

    LayoutListener listener=null;
    /**
     * Lets setListener replay onFinishInflate to a listener attached after inflation.
     */
    boolean inflateComplete=false;

    /**
     * Starts at 0, so the first layout pass always counts as a height change.
     */
    int lastVisibleHeight=0;
    /**
     * Updated only in checkHalfImmersiveMode, so a width change keeps being seen until that method
     * runs.
     */
    int lastVisibleWidth=0;
    /**
     * Set only when keyboardUp was actually delivered, so keyboardDown is sent only after a
     * matching up.
     */
    boolean keyboardWasUp=false;

    public FrameLayoutNotifier(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * In landscape, half mode means the visible width equals the full display width. In portrait,
     * it means the height gap is exactly half the navigation bar height. For example, with a 2000
     * px display and a 120 px nav bar, a visible height of 1940 gives a gap of 60, so the result
     * is true; a visible height of 1880 gives 120, so it is false.
     */
    private void checkHalfImmersiveMode(Rect visible) {
        MainActivity activity = MainActivity.getMainActivity();
        if (activity==null) return;

        // Skip device type 1, full immersive mode and the first second after a rotation
        if (AppSingleton.getDeviceType()!=1 && !Prefs.boolGet("immersive_mode")
                && System.currentTimeMillis()-activity.lastRotationTime>1000) {

            DisplayMetrics metrics = new DisplayMetrics();
            ((BaseFragmentActivity) getContext()).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int disp_height = metrics.heightPixels;
            int disp_width = metrics.widthPixels;

            if (AppSingleton.isLandscape()) {
                if (disp_width==visible.width())
                    Prefs.boolSet("half_immersive_mode", true);
                else
                    Prefs.boolSet("half_immersive_mode", false);
            } else {
                int nav_height = AppSingleton.getNavigationBarHeight();

                int difference = (disp_height - visible.height());
                // nav_height/2 is integer division, so a 125 px bar compares against 62.
                if (difference==nav_height/2)
                    Prefs.boolSet("half_immersive_mode", true);
                else
                    Prefs.boolSet("half_immersive_mode", false);
            }
            Log.d("Lanmeria", "half mode is " + Prefs.boolGet("half_immersive_mode"));
        }

        // Recorded even when the checks are skipped, so the same width does not trigger another
        // check.
        lastVisibleWidth=visible.width();
    }

    @Override
    public void onFinishInflate() {
        if (isInEditMode()) {
            super.onFinishInflate();
            return;
        }
        // Registered before the listener is notified, so layout passes are observed from inflation
        // onward.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        if (listener!=null) {
            listener.onFinishInflate();
        }
        inflateComplete=true;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        getWindowVisibleDisplayFrame(visible);

        // Equal height covers repeated passes with no change as well as width-only changes;
        // neither reaches the keyboard logic.
        if (visible.height()==lastVisibleHeight) {
                if (lastVisibleWidth!=visible.width())
                    checkHalfImmersiveMode(visible);
            return;
        }

        lastVisibleHeight = visible.height();

        Log.d("Lanmeria", "visible width is " + visible.width());


        NoteEditFragment fragment = ((MainActivity) getContext()).getNoteEditFragment();
        boolean do_keyboard = false;

        // The keyboard is inferred when more than getRealPixels(200) of the display height is
        // hidden. For example, a 1920 px display with a visible height of 1100 leaves 820 px
        // hidden.
        if (AppSingleton.getDisplayHeight()-visible.height() > AppSingleton.getRealPixels(200)) {
            do_keyboard = true;     // keyboard must be up
        }

        // In immersive mode the fragment is never told about the keyboard.
        if (Prefs.boolGet("immersive_mode")) {
            int flags = ((BaseFragmentActivity) getContext()).getWindow().getDecorView().getSystemUiVisibility();

            boolean ok = true;      // assume OK unless...

            // With no keyboard up, a cleared hide-navigation or fullscreen flag means the bars
            // reappeared and must be hidden again.
            if (do_keyboard==false) {
                // Here for resize after navbar is gone
                if ( (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0 || (flags & View.SYSTEM_UI_FLAG_FULLSCREEN)==0) {
                    // Need to hide system bar.
                    ok = false;
                }
            }

            if (ok == false) {
                AppSingleton.hideSystemUI(((BaseFragmentActivity) getContext()).getWindow());
            }

        } else if (do_keyboard) {
            if (fragment!=null) {
                keyboardWasUp=true;
                fragment.keyboardUp();
            }
        } else {
            // A height drop with no earlier keyboardUp is treated as a system bar change, so half
            // mode is re-checked instead.
            if (fragment!=null && keyboardWasUp)
                fragment.keyboardDown();
            else {
                checkHalfImmersiveMode(visible);
            }
            keyboardWasUp=false;
        }

    }

    /**
     * Applies only to landscape tablets. The bottom margin of studyModeChapters becomes the hidden
     * height minus getRealPixels(40); a hidden height of 0 is replaced by the nav bar height.
     * Layout params are reset only when the margin differs, which avoids needless relayouts.
     */
    public void onKeyboardChange(boolean visible) {
        if (AppSingleton.isTablet()==false || AppSingleton.isLandscape()==false)
            return;

        View v = findViewById(R.id.studyModeChapters);
        if (v==null) return;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        int bottomMargin=0;

        if (visible) {
            Rect area = new Rect();
            getWindowVisibleDisplayFrame(area);

            int diff = AppSingleton.getDisplayHeight() - area.height();
            if (diff==0)
                diff=diff+AppSingleton.getNavigationBarHeight();

            bottomMargin = diff - AppSingleton.getRealPixels(40);
        }
        if (params.bottomMargin!=bottomMargin) {
            params.bottomMargin=bottomMargin;
            v.setLayoutParams(params);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // oldw is 0 on the first sizing, which is not reported; height-only changes are ignored as
        // well.
        if (oldw==0) return;
        if (oldw==w) return;

        // width changed, adjust layout
        if (listener!=null) {
            listener.onWidthChanged(w);
        }
    }

    /**
     * Once inflation is complete, l is called immediately, so it must be non-null at that point.
     */
    public void setListener(LayoutListener l) {
        if (inflateComplete)
            l.onFinishInflate();
        listener = l;
    }

}
