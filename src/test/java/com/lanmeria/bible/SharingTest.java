/*
 * Robolectric tests for sharing from a margin note, from a selected verse and from a note in My
 * Content. Each test opens a share button's choices and picks "Share Facebook", the share chooser
 * or print, then checks what would be sent. The "Share Facebook" choice is checked by building the
 * FBActivity the app starts for a result, running it until it finishes and reading the last
 * "ShareDialog" log line: a link, a space, then the text. Print is checked through AppSingleton's
 * private printView field, and page taps are touch events scaled from CSS pixels.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.lanmeria.bible.facebook.FBActivity;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.mycontent.MarginNoteDialog;
import com.lanmeria.bible.studymode.StudyModeChapter;
import com.lanmeria.bible.util.Http;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /** The app reads its server setting once, so the stand-in is started before anything else. */
    @Before
    public void pointAtTheStandInServer() {
        AppDriver.serverUrl();
    }

    @Test
    public void sharesAndPrintsAMarginNote() throws Exception {
        MainActivity activity = AppDriver.startToReading();
        // Margin note id 0 opens an empty note; sharing before anything is written only shows the
        // empty_mnote toast.
        MarginNoteDialog.show(activity, 0L, AppDriver.readingPage(activity));  // the action sheet's "Margin note"
        Dialog note = ShadowDialog.getLatestDialog();
        note.findViewById(R.id.shareBtn).performClick();  // nothing written yet
        assertEquals(activity.getString(R.string.empty_mnote), ShadowToast.getTextOfLatestToast());
        String text = "Light at dawn, a lamp at dusk.";
        ((EditText) note.findViewById(R.id.body)).setText(text);

        choose(activity, note, "Share Facebook");
        assertEquals("https://verse-share.example " + text, facebook(activity));

        choose(activity, note, activity.getString(R.string.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        choose(activity, note, activity.getString(R.string.print));
        // printView is private and static, so it is read by reflection to see the HTML sent to
        // print.
        java.lang.reflect.Field f = AppSingleton.class.getDeclaredField("printView");
        f.setAccessible(true);
        WebView print = (WebView) f.get(null);
        assertTrue(shadowOf(print).getLastLoadDataWithBaseURL().data.contains(text));
        shadowOf(print).getWebViewClient().onPageFinished(print, null);  // the WebView has laid the page out
        // Once the page has finished loading the field is null again, which shows the view was
        // passed on for printing.
        assertNull(f.get(null));  // handed to the print framework
    }

    @Test
    public void sharesASelectedVerseWithItsLink() {
        MainActivity activity = AppDriver.startToReading();
        StudyModeChapter page = AppDriver.readingPage(activity);
        tap(page, AppDriver.PageScript.spanPoint(3, 2));  // selects verse 3
        // The second tap is 5 px inside the plus arrow's left edge, at y 40 × 3 + 5 = 125.
        tap(page, new int[]{page.findViewById(R.id.plusArrow).getLeft() + 5, 40 * 3 + 5});  // the plus arrow beside it
        SearchTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Share Facebook").performClick();
        String shared = facebook(activity);
        // The shared line is a link, a space, then the verse text; fetching the link from the test
        // server gives "Genesis 1:3|9|", which shows the link names verse 3.
        String link = shared.substring(0, shared.indexOf(' '));
        assertTrue(shared, shared.substring(link.length() + 1).contains("At noon the traveller rested"));
        assertEquals("Genesis 1:3|9|", Http.getString(link));
    }

    @Test
    public void sharesANoteFromMyContent() {
        MainActivity activity = AppDriver.startToReading();
        tap(AppDriver.readingPage(activity), AppDriver.PageScript.spanPoint(3, 2));  // selects verse 3
        activity.findViewById(R.id.myContentDrawerButton).performClick();
        // Fixed pauses with a never-true condition let the drawer and note editor open before
        // their buttons are tapped.
        AppDriver.waitFor(() -> false, 500);
        activity.findViewById(R.id.pen).performClick();
        activity.findViewById(R.id.btn_plus).performClick();
        AppDriver.waitFor(() -> false, 300);
        activity.findViewById(R.id.btn_share).performClick();  // nothing written yet
        assertEquals(activity.getString(R.string.empty_note), ShadowToast.getTextOfLatestToast());
        // Paste inserts the selected verse with its reference, to which the test appends its own
        // words.
        activity.findViewById(R.id.btn_paste).performClick();  // the selected verse with its reference
        AppDriver.waitFor(() -> false, 300);
        EditText body = activity.findViewById(R.id.body);
        body.append("Rest is given.");
        String text = body.getText().toString();
        assertTrue(text, text.contains("Genesis 1:3") && text.contains("At noon the traveller rested"));

        choose(activity, activity.findViewById(R.id.btn_share), "Share Facebook");
        assertEquals("https://verse-share.example " + text, facebook(activity));

        choose(activity, activity.findViewById(R.id.btn_share), activity.getString(R.string.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the note's share choices and picks one. */
    static void choose(MainActivity activity, Dialog note, String label) {
        choose(activity, note.findViewById(R.id.shareBtn), label);
    }

    /** Taps this share button and picks one of the choices it opens. */
    static void choose(MainActivity activity, View share, String label) {
        share.performClick();
        // The pauses let the choices dialog open and the chosen action run before anything is
        // checked.
        AppDriver.waitFor(() -> false, 200);
        SearchTest.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
        AppDriver.waitFor(() -> false, 200);
    }

    /**
     * Runs the FBActivity the app started for a result, as Android would, until it finishes; gives
     * what its share dialog showed: link and quote.
     */
    static String facebook(MainActivity activity) {
        // The app must have started FBActivity for a result; it is built from that intent and must
        // finish within 5 s.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FBActivity.class.getName(), intent.getComponent().getClassName());
        FBActivity fb = Robolectric.buildActivity(FBActivity.class, intent).setup().get();
        assertTrue(AppDriver.waitFor(fb::isFinishing, 5000));
        // The last "ShareDialog" log line is what the share dialog showed.
        List<ShadowLog.LogItem> shown = ShadowLog.getLogsForTag("ShareDialog");
        return shown.get(shown.size() - 1).msg;
    }

    /** A finger tap on the page at a point of the page script's layout (CSS px). */
    static void tap(StudyModeChapter page, int[] css) {
        View scroll = page.findViewById(R.id.scrollView);
        // CSS pixels are multiplied by the display scale; at scale 2, the point (100, 125) becomes
        // (200, 250) in view pixels.
        float d = AppSingleton.getDisplayScale();
        long t = SystemClock.uptimeMillis();
        // A down and, 50 ms later, an up at the same point make a tap; the 700 ms pause after it
        // lets the page react before the next step.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, css[0] * d, css[1] * d, 0));
        AppDriver.waitFor(() -> false, 50);
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, css[0] * d, css[1] * d, 0));
        AppDriver.waitFor(() -> false, 700);
    }
}
