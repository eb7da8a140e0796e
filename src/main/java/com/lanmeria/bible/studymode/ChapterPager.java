/*
 * Swipeable pager of chapter pages. Its page-change callback keeps the shared AppSingleton
 * reference, the ModeListener's location, the back button, speech and study notes in step with the
 * selected page. Pages are found among the child views by their Integer tag, which must equal the
 * adapter position. setCurrentItem(Reference) and onPageSelected share the updateReference flag,
 * so a programmatic jump skips one AppSingleton.updateReference call. Paging can be switched off
 * so touches no longer page, and settling to idle triggers a delayed reset of every child page.
 */
package com.lanmeria.bible.studymode;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;

public class ChapterPager extends ViewPager {

    /**
     * Must be set before any page is selected, because onPageSelected calls it on every selection.
     */
    ModeListener _listener = null;

    /**
     * Last scroll state reported by ViewPager, where 0 is SCROLL_STATE_IDLE. Callers read it
     * through getState.
     */
    int state = 0;

    public ModeListener getListener() {
        return _listener;
    }

    public void setListener(ModeListener _listener) {
        this._listener = _listener;
    }

    public ChapterPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // A position whose view has not been created yet yields null. The else branch then
                // takes the reference from the adapter instead.
                Page p = getPage(position);
                if (p != null) {
                    _listener.setLocation(p.getReference());

                    // A selection caused by setCurrentItem(Reference) arrives with updateReference
                    // false. That skips this call once and restores the flag for later swipes.
                    if (updateReference) {
                        AppSingleton.updateReference(1, 0);
                    } else {
                        updateReference = true;
                    }

                    AppSingleton.setReference(p.getReference());
                    _listener.updateBackButton();

                    // Speech in progress is stopped and text to speech is reset, so reading does
                    // not carry over from the previous chapter.
                    _listener.stopSpeaking();
                    StudyModeChapter.resetTTS();

                    // Study notes and screen logging wait for the page to finish loading. An
                    // unloaded page gets only the location, reference and back button updates
                    // above.
                    if (p.isLoaded()) {
                        
                        if (_listener != null) {
                            _listener.updateStudyNotes(p.getReference());
                        }

                        p.logScreen();
                    }
                } else {
                    // No page view for this position yet; take the reference from the adapter
                    ChapterPagerAdapter chapterPagerAdapter = (ChapterPagerAdapter) ChapterPager.this.getAdapter();
                    Reference r = chapterPagerAdapter.referenceForPosition(position);
                    ChapterPager.this._listener.setLocation(r);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                ChapterPager.this.state = arg0;
                // Once scrolling settles, every child is reset off screen after 250 ms. Each child
                // is cast to Page, so the pager must hold only Page views.
                if (arg0 == 0) {
                    ChapterPager.this.postDelayed(() -> {
                        for (int j = 0; j < ChapterPager.this.getChildCount(); j++) {
                            ((Page) ChapterPager.this.getChildAt(j)).resetOffScreen();
                        }
                    }, 250);
                }
            }
        });
    }

    /**
     * Linear search over the created child views, whose tags must be Integers. Returns null when
     * no tag equals position.
     */
    private Page getPage(int position) {
        for (int i = 0; i < this.getChildCount(); i++) {
            Page cp = (Page) this.getChildAt(i);
            if (((Integer) cp.getTag()).intValue() == position) {
                return cp;
            }
        }
        return null;
    }

    /**
     * Compares book and chapter only against the global reference, ignoring the verse. Returns
     * null when no created page shows that chapter.
     */
    public Page getCurrentPage() {
        for (int i = 0; i < this.getChildCount(); i++) {
            Page cp = (Page) this.getChildAt(i);
            if (cp.getReference().compareBookChapter(AppSingleton.getReference()) == 0) {
                return cp;
            }
        }
        return null;
    }


    boolean isPagingEnabled = true;


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Exceptions from the superclass handler are logged and reported as not intercepted, which
        // leaves the event to the child view.
        if (isPagingEnabled) {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                Log.d("Lanmeria","Error with touch event " + e.getMessage() );
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // With paging disabled, both touch handlers return false, so swipes no longer move between
        // chapters.
        if (isPagingEnabled) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    /**
     * Forwards the stop to every created page, off-screen neighbours included.
     */
    public void stopAutoScroll() {
        for (int i = 0; i < getChildCount(); i++) {
            ((Page)getChildAt(i)).stopAutoScroll();
        }
    }

    public void setPagingEnabled(boolean isPagingEnabled) {
        this.isPagingEnabled = isPagingEnabled;
    }

    /**
     * Cleared by setCurrentItem(Reference) and set back to true in onPageSelected.
     */
    boolean updateReference = true;

    public void setCurrentItem(Reference reference, boolean smoothScroll) {
        // The flag is cleared before the jump so the resulting page change skips
        // AppSingleton.updateReference. smoothScroll goes only to the adapter's position lookup,
        // while the jump itself uses the one-argument setCurrentItem.
        updateReference = false;
        ChapterPagerAdapter chapterPagerAdapter = (ChapterPagerAdapter) ChapterPager.this.getAdapter();
        if (chapterPagerAdapter != null) {
            int position = chapterPagerAdapter.getPositionFromReference(reference, smoothScroll);
            this.setCurrentItem(position);
        }
    }

    public int getState() {
        return state;
    }
}
