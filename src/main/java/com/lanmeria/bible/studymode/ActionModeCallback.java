/*
 * Lets the page's text selection use the floating action mode. Create, click and destroy calls go
 * to the StudyModeChapter, while prepare goes to ActionModeCallbackBeforeM. onGetContentRect
 * anchors the toolbar at the queued item's point.
 */
package com.lanmeria.bible.studymode;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.lanmeria.bible.R;

/**
 * The floating action mode of API 23 and later; the twin of ActionModeCallbackBeforeM. The toolbar
 * floats at the long-pressed word of the page.
 */
public class ActionModeCallback extends ActionMode.Callback2 {

    StudyModeChapter smc = null;
    JSQueueItem queueItem = null;

    public ActionModeCallback(StudyModeChapter smc, JSQueueItem qi) {
        this.smc = smc;
        this.queueItem = qi;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The queue item goes along so the chapter knows which selection the clicked action is
        // for.
        return smc.onActionItemClicked(mode, item, queueItem);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return smc.onCreateActionMode(mode, menu);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        smc.onDestroyActionMode(mode);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return ActionModeCallbackBeforeM.onPrepareActionMode(smc.getContext(), mode, menu, queueItem.href);
    }

    @Override
    public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        // A right-pane item scrolls inside the split scroll view.
        View scrollView = smc.findViewById(queueItem.rightPane ? R.id.scrollView_split : R.id.scrollView);
        int[] page = new int[2], origin = new int[2];
        smc.getLocationInWindow(page);
        view.getLocationInWindow(origin);
        // Moves the item's page point into the coordinates of the view asking for the rect. For
        // example, a page at y 200, a view at y 100, an item at y 500 and a scroll of 300 give 200
        // - 100 + 500 - 300 = 300.
        int x = page[0] - origin[0] + queueItem.x;
        int y = page[1] - origin[1] + queueItem.y - (scrollView != null ? scrollView.getScrollY() : 0);
        // A 1×1 rect makes the toolbar float at that single point.
        outRect.set(x, y, x + 1, y + 1);
    }
}
