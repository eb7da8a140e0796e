/*
 * Robolectric tests that drive the main activity through reading: opening at Genesis 1, turning
 * chapters by swipe and by navigateNext, footnote and cross-reference presses, a Strong's entry
 * from a long-pressed word, auto-scroll and immersive toggling, split screen with night mode, and
 * the footnote style rule. Each test starts through AppDriver.startToReading and then reads state
 * back from views, Prefs and the latest dialog Robolectric recorded. Touches are built as
 * MotionEvents on the page's scroll view. Waits go through AppDriver.waitFor, and the local
 * waitFor also steps the pager's scroll each poll so a page change can settle. The press-and-hold
 * menu is reached by reading StudyModeChapter's static actionMode field by reflection.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.studymode.ChapterPager;
import com.lanmeria.bible.studymode.StudyModeChapter;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.StrongsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    @Test
    public void showsTheChapterAndTurnsPagesAcrossABook() {
        MainActivity activity = AppDriver.startToReading();
        // A fresh start is expected to show exactly the study-mode marker and Genesis 1, so every
        // later step assumes that starting chapter.
        assertEquals("[SMP][Genesis 1]", AppDriver.screenText(activity));
        // Stripping every tag lets the check match verse text even where markup splits it.
        String text = html(AppDriver.readingPage(activity)).replaceAll("<[^>]+>", "");
        assertTrue(text.contains("So the evening came, and the lamp was lit again."));

        ChapterPager pager = activity.findViewById(R.id.studyModeChapters);
        // A negative dx drags the content left, which moves forward one chapter, from Genesis 1 to
        // Genesis 2.
        swipe(pager, -200);
        // loaded(activity, 1, 2) means book 1, chapter 2; the local waitFor is needed because the
        // pager only settles while computeScroll is called.
        assertTrue(waitFor(activity, () -> loaded(activity, 1, 2), 5000));
        assertEquals("Genesis 2", location(activity));
        // In this sample data, the chapter after Genesis 2 is Exodus 1, so this call crosses a
        // book boundary.
        activity.navigateNext();
        assertTrue(waitFor(activity, () -> loaded(activity, 2, 1), 5000));
        assertEquals("Exodus 1", location(activity));
        assertTrue(html(AppDriver.readingPage(activity)).replaceAll("<[^>]+>", "").contains("This book holds sample text only."));
        // A positive dx drags back over the same boundary, from Exodus 1 to Genesis 2.
        swipe(pager, 200);
        assertTrue(waitFor(activity, () -> loaded(activity, 1, 2), 5000));
        assertEquals("Genesis 2", location(activity));
    }

    @Test
    public void footnoteAndCrossReferences() {
        MainActivity activity = AppDriver.startToReading();
        Prefs.boolSet("fnots", true);
        Prefs.boolSet("xrefs", true);
        StudyModeChapter page = AppDriver.readingPage(activity);
        AppDriver.PageScript script = new AppDriver.PageScript(html(page));
        // linkIndex finds the "1_1_1" link within verse 2, and spanPoint turns it into a point in
        // CSS pixels that tap scales to screen pixels.
        int[] footnote = AppDriver.PageScript.spanPoint(2, script.linkIndex(2, "1_1_1"));

        // A plain tap on a footnote is the harmless mistake: the app asks to press and hold.
        tap(activity, page, footnote, false);
        // The dialog holds only the press-and-hold message, so a plain tap shows no footnote text.
        assertEquals("dialog: [" + activity.getString(R.string.xref_press_hold_msg) + "]\n", dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        // lp_warning is set to 2 before the held press on the same point, which then shows the
        // footnote text instead of the message.
        Prefs.intSet("lp_warning", 2);
        tap(activity, page, footnote, true);
        assertEquals("dialog: [Or a broad stream (sample note)]\n", dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        // Press and hold on the "+" of verse 1: the action menu offers its cross references.
        tap(activity, page, AppDriver.PageScript.spanPoint(1, script.linkIndex(1, "1_1_1")), true);
        ActionMode mode = actionMode();
        assertTrue(mode.getMenu().findItem(R.id.select_action_menu_crossreference).isVisible());
        assertEquals("Cross references", mode.getMenu().findItem(R.id.select_action_menu_crossreference).getTitle().toString());
        // For this link, only the cross-reference item is visible and the Strong's item stays
        // hidden.
        assertFalse(mode.getMenu().findItem(R.id.select_action_menu_strongs).isVisible());
        mode.getMenu().performIdentifierAction(R.id.select_action_menu_crossreference, 0);
        // A condition that never holds turns waitFor into a plain 300 ms pause, which gives the
        // dialog time to appear.
        AppDriver.waitFor(() -> false, 300);
        Dialog xrefs = ShadowDialog.getLatestDialog();
        // Each reference is listed with its verse text after it, and the heading comes first.
        assertEquals("dialog: [Cross references][John 1:1][This sample chapter tells of a kind word spoken in a busy market.]"
                + "[Genesis 2:1][The next morning the traveller crossed the river on a narrow bridge.]\n", dialogText());
        ListView list = xrefs.findViewById(R.id.listView);
        // Row 0 is John 1:1, so the click must load book 50, chapter 1 and close the dialog.
        shadowOf(list).performItemClick(0);
        assertTrue(waitFor(activity, () -> loaded(activity, 50, 1), 5000));
        assertEquals("John 1", location(activity));
        assertFalse(xrefs.isShowing());
    }

    @Test
    public void strongsEntryOfALongPressedWord() {
        MainActivity activity = AppDriver.startToReading();
        Prefs.boolSet("xrefs", true);
        StudyModeChapter page = AppDriver.readingPage(activity);
        // This link's id joins the Strong's number and the word, and the menu is expected to offer
        // only the Strong's item for it.
        int[] lamp = AppDriver.PageScript.spanPoint(1, new AppDriver.PageScript(html(page)).linkIndex(1, "H5216_lamp"));
        tap(activity, page, lamp, true);
        ActionMode mode = actionMode();
        assertTrue(mode.getMenu().findItem(R.id.select_action_menu_strongs).isVisible());
        assertFalse(mode.getMenu().findItem(R.id.select_action_menu_crossreference).isVisible());
        mode.getMenu().performIdentifierAction(R.id.select_action_menu_strongs, 0);
        // The wait ends only when the latest dialog is a StrongsDialog, because the footnote flow
        // can leave other dialogs recorded.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof StrongsDialog, 3000);
        Dialog strongs = ShadowDialog.getLatestDialog();
        assertEquals("lamp", ((TextView) strongs.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(shadowOf((WebView) strongs.findViewById(R.id.linkView)).getLastLoadDataWithBaseURL().data
                .contains("<b>H5216</b> lamp: a small light carried by hand (sample entry)."));
        // A link in an entry to a number the volume lacks (the error path).
        ((StrongsDialog) strongs).show("H1");
        assertTrue(shadowOf((WebView) strongs.findViewById(R.id.linkView)).getLastLoadDataWithBaseURL().data
                .contains("Strong's number not found!"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h300dp")
    public void autoScrollAndImmersiveMode() {
        MainActivity activity = AppDriver.startToReading();
        Prefs.boolSet("allow_autoscroll", true);
        // Auto-scroll is switched on at speed 1 before any touch reaches the page.
        Prefs.intSet("as_speed", 1);
        StudyModeChapter page = AppDriver.readingPage(activity);
        View scroll = page.findViewById(R.id.scrollView);
        // A gentle upward fling starts the auto-scroll; it goes on after the finger has left.
        long t = SystemClock.uptimeMillis();
        // Down at y 200, moves to 190 and 180 over 60 ms, then up at 180: a short upward drag of
        // 20 pixels.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 190, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 180, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 180, 0));
        int flung = scroll.getScrollY();
        // This wait's result isn't asserted; the later check that stopped > flung + 5 proves the
        // scroll went on.
        AppDriver.waitFor(() -> scroll.getScrollY() > flung + 5, 3000);
        // A tap stops it.
        t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        // The position is read right after the tap, and after a 500 ms pause it must not have
        // changed.
        int stopped = scroll.getScrollY();
        AppDriver.waitFor(() -> false, 500);
        assertTrue(stopped > flung + 5);
        assertEquals(stopped, scroll.getScrollY());

        // A double tap hides the bars, another shows them again.
        doubleTap(scroll);
        assertTrue(Prefs.boolGet("immersive_mode"));
        doubleTap(scroll);
        assertFalse(Prefs.boolGet("immersive_mode"));
    }

    @Test
    public void splitScreenAndNightMode() {
        // "+land" adds landscape to the current qualifiers before the activity is started.
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity activity = AppDriver.startToReading();
        // A null view is passed; the split button is looked up only after this call, with a wait
        // for it to exist.
        activity.onClickLanmeria(null);
        AppDriver.waitFor(() -> activity.findViewById(R.id.btn_split) != null, 3000);
        activity.findViewById(R.id.btn_split).performClick();
        // No second Bible is installed, so the split pane streams the server's free Bible.
        assertTrue(waitFor(activity, () -> AppDriver.loadPage(AppDriver.readingPage(activity))
                && AppDriver.readingPage(activity).findViewById(R.id.bibleText_split) != null, 8000));
        // The split pane records its volume as 61 in Prefs and labels it PSB.
        assertEquals(61, Prefs.intGet("volume_split"));
        assertEquals("PSB", ((TextView) activity.findViewById(R.id.translationLabel_split)).getText().toString());
        StudyModeChapter page = AppDriver.readingPage(activity);
        assertTrue(html(page).replaceAll("<[^>]+>", "").contains("In this sample story"));
        WebView right = page.findViewById(R.id.bibleText_split);
        assertTrue(shadowOf(right).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]+>", "").contains("This is the first sample verse"));
        // The page is not yet black-backed, so the later night-mode check is a real change.
        assertFalse(html(page).contains("background-color: #000000"));

        activity.findViewById(R.id.btn_night).performClick();
        // Night mode rebuilds the page, so the wait needs a loaded page that is a different
        // StudyModeChapter object than the one held in page.
        assertTrue(waitFor(activity, () -> AppDriver.loadPage(AppDriver.readingPage(activity)) && AppDriver.readingPage(activity) != page, 8000));
        assertTrue(html(AppDriver.readingPage(activity)).contains("body { background-color: #000000; color: #bbbbbb; }"));
        // The location stays Genesis 1 through the rebuild.
        assertEquals("Genesis 1", location(activity));
    }

    /** Footnote links are hidden by the page style while the fnots setting is off. */
    @Test
    public void footnotesOffHidesTheirLinks() {
        Prefs.init(RuntimeEnvironment.getApplication());
        Prefs.boolSet("fnots", false);
        // Even with empty content and zero arguments the generated HTML carries the page style, so
        // the .fnot rule can be checked directly.
        assertTrue(AppSingleton.htmlForString("", 0, 0, 0, 0, null).contains(".fnot { display: none; }"));
        Prefs.boolSet("fnots", true);
        // With footnotes on, no .fnot rule appears at all, so the check is on the class name
        // alone.
        assertFalse(AppSingleton.htmlForString("", 0, 0, 0, 0, null).contains(".fnot"));
    }

    private static void doubleTap(View v) {
        // Two down/up pairs at (100, 100), 100 ms apart and each 50 ms long, followed by a 300 ms
        // pause so the gesture is handled before the caller reads Prefs.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i, MotionEvent.ACTION_DOWN, 100, 100, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t + 100 * i, t + 100 * i + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        AppDriver.waitFor(() -> false, 300);
    }

    /** The page's floating action mode (the menu a press and hold opens). */
    private static ActionMode actionMode() {
        try {
            java.lang.reflect.Field f = StudyModeChapter.class.getDeclaredField("actionMode");
            f.setAccessible(true);
            // The field is static, so it is read with a null receiver; any reflection failure
            // becomes a test failure.
            return (ActionMode) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog was recorded or the latest one is dismissed, so the caller's
        // equality check fails with a visible difference.
        return d != null && d.isShowing() ? "dialog: " + AppDriver.texts(d.getWindow().getDecorView()) + "\n" : "";
    }

    private static String location(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.location)).getText().toString();
    }

    private static boolean loaded(MainActivity activity, int book, int chapter) {
        StudyModeChapter page = AppDriver.readingPage(activity);
        // True only when the current page has finished loading and shows the given book and
        // chapter.
        return AppDriver.loadPage(page) && page.getReference().book == book && page.getReference().chapter == chapter;
    }

    /** A swipe of dx pixels across the pager, as a finger drags it. */
    private static void swipe(ChapterPager pager, int dx) {
        // The drag is begun, moved by dx and ended in that order; the page settles only
        // afterwards, in waitFor.
        pager.beginFakeDrag();
        pager.fakeDragBy(dx);
        pager.endFakeDrag();
    }

    /**
     * AppDriver.waitFor, drawing frames as the screen would: the pager's smooth page scroll runs on
     * them (Robolectric draws none).
     */
    private static boolean waitFor(MainActivity activity, BooleanSupplier cond, long ms) {
        ChapterPager pager = activity.findViewById(R.id.studyModeChapters);
        return AppDriver.waitFor(() -> {
            // computeScroll advances the pager's scroller one step on each poll, standing in for a
            // drawn frame.
            pager.computeScroll();
            return cond.getAsBoolean();
        }, ms);
    }

    private static String html(StudyModeChapter page) {
        // Reads the HTML last passed to the main web view's loadDataWithBaseURL, not a rendered
        // document.
        return shadowOf((WebView) page.findViewById(R.id.bibleText)).getLastLoadDataWithBaseURL().data;
    }

    /** A finger on the page at a point of the page script's layout (CSS px): a tap or a press and hold. */
    private static void tap(MainActivity activity, StudyModeChapter page, int[] css, boolean hold) {
        View scroll = page.findViewById(R.id.scrollView);
        // CSS points are multiplied by the display scale: at scale 2.0, the point (10, 20) becomes
        // (20, 40) on screen.
        float d = AppSingleton.getDisplayScale();
        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, css[0] * d, css[1] * d, 0));
        // An 800 ms hold makes a long press and a 50 ms hold makes a tap; the up event takes the
        // current time, so its event time covers the wait.
        AppDriver.waitFor(() -> false, hold ? 800 : 50);
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, css[0] * d, css[1] * d, 0));
        // The 700 ms pause after release gives the resulting dialog or menu time to appear.
        AppDriver.waitFor(() -> false, 700);
    }
}
