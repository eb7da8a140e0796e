/*
 * Adapts a StudyModeChapter to the platform ActionMode.Callback, passing create, click and destroy
 * on to the chapter, with clicks also carrying the queue item. Preparing the mode is done here
 * instead. A static helper makes the system action mode bar clickable and shows the link, strongs
 * and cross-reference menu items according to the queue item's href. Because the helper is static
 * and takes a plain context and href, it does not need a callback instance.
 */
package com.lanmeria.bible.studymode;

import android.app.Activity;
import android.content.Context;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.lanmeria.bible.R;
import com.lanmeria.bible.main.BaseFragmentActivity;

public class ActionModeCallbackBeforeM implements ActionMode.Callback {

    StudyModeChapter smc = null;
    JSQueueItem queueItem = null;

    public ActionModeCallbackBeforeM(StudyModeChapter smc, JSQueueItem qi) {
        this.smc = smc;
        this.queueItem = qi;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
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
        // The href is read straight from queueItem, so a queue item must be supplied at
        // construction.
        return onPrepareActionMode(smc.getContext(), mode, menu, queueItem.href);
    }

    /**
     * Always returns true, which tells the platform the menu was updated. Any of the three items
     * missing from the menu is simply skipped.
     */
    public static boolean onPrepareActionMode(Context context, ActionMode mode, Menu menu, String href) {

        // The activity comes either straight from the context or from the base context of a theme
        // wrapper. Any other context leaves it null and skips the action bar step.
        Activity activity = null;
        if (context instanceof BaseFragmentActivity) {
            activity = (BaseFragmentActivity) context;
        } else if (context instanceof ContextThemeWrapper) {
            ContextThemeWrapper ctw = (ContextThemeWrapper) context;
            activity = (BaseFragmentActivity) ctw.getBaseContext();
        }

        if (activity != null) {
            final Window w = activity.getWindow();
            // getIdentifier returns 0 when the platform has no such id, which the id > 0 check
            // inside the runnable guards against.
            final int id = activity.getResources().getIdentifier("action_mode_bar", "id", "android");
            activity.runOnUiThread(() -> {
                if (id > 0) {
                    View v = w.getDecorView().findViewById(id);
                    if (v != null) {
                        v.setClickable(true);
                    }
                }
            });
        }


        // All three items start hidden, so a null href leaves every one of them hidden.
        boolean hideLink = true;
        boolean hideStrongs = true;
        boolean hideXref = true;

        if (href != null) {
            // An href ending in http shows only the link item. Otherwise each entry decides
            // between the strongs and cross-reference items.
            if (!href.endsWith("http")) {
                String[] hrefs;
                // Text from the last underscore onward is dropped before splitting. An underscore
                // at index 0 is kept, because dashpos must be positive. Example: H430;joh.3.16_2
                // becomes H430;JOH.3.16 and splits into H430 and JOH.3.16.
                int dashpos = href.lastIndexOf("_");
                if (dashpos > 0) {
                    hrefs = href.substring(0,dashpos).toUpperCase().split(";");
                } else {
                    hrefs = href.toUpperCase().split(";");
                }
                int len = hrefs.length;
                for(int i=0; i<len; i++) {
                    char c = hrefs[i].charAt(0);
                    // Matching happens after uppercasing. An entry starting with G or H shows the
                    // strongs item, and any other first letter shows the cross-reference item. In
                    // the example, H430 does the first and JOH.3.16 the second.
                    if (c == 'G' || c == 'H') {
                        hideStrongs = false;
                    } else {
                        hideXref = false;
                    }
                    // Once both items are shown, later entries cannot change anything, so the loop
                    // stops.
                    if (!hideStrongs && !hideXref) break;
                }
            } else {
                hideLink = false;
            }
        }
        MenuItem item;
        item = menu.findItem(R.id.select_action_menu_link);
        if (item != null) item.setVisible(!hideLink);
        item = menu.findItem(R.id.select_action_menu_strongs);
        if (item != null) item.setVisible(!hideStrongs);
        item = menu.findItem(R.id.select_action_menu_crossreference);
        if (item != null) item.setVisible(!hideXref);


        return true;
    }
}
