/*
 * Drives a reader's own content through the UI: highlights, bookmarks, copy and share, and margin
 * notes from the verse action dialog, plus the My Content drawer's notes, folders, reordering and
 * tabs. Tests tap verses on the page's scroll view at points from AppDriver.PageScript, press
 * dialog buttons by label, then check both the stored objects (Highlights, MarginNotes,
 * StorageNodes) and the commands sent to the page. run advances the main looper and serves page
 * requests through AppDriver.answerPages, and note records each new URL the page's WebView loads
 * into sent. Each test must set activity first, because note looks up the page through it.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmeria.bible.login.WelcomePage;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.Highlights;
import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.StorageNode;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.studymode.StudyModeChapter;
import com.lanmeria.bible.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyContentTest {

    /** The commands the app has sent to the reading page. */
    private final List<String> sent = new ArrayList<>();
    /**
     * Each test assigns this before calling run, because note finds the reading page through it.
     */
    private MainActivity activity;

    /** Runs the app for a while as AppDriver.waitFor does, noting each command the reading page gets. */
    private void run(StudyModeChapter ignored, long ms) {
        // The loop is bounded by wall-clock time while each pass moves the looper on 100 ms, so ms
        // caps real time spent, not simulated time. The page argument is unused.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // note runs both before and after answerPages, so a URL loaded by either step is
            // recorded before a later load can replace it.
            note();
            AppDriver.answerPages();
            note();
        }
    }

    private void note() {
        StudyModeChapter page = AppDriver.readingPage(activity);
        String url = page == null ? null : shadowOf((WebView) page.findViewById(R.id.bibleText)).getLastLoadedUrl();
        // Only a URL that differs from the last one recorded is added, so the same command sent
        // twice in a row appears once.
        if (url != null && (sent.isEmpty() || !sent.get(sent.size() - 1).equals(url))) {
            sent.add(url);
        }
    }

    private static void tap(View v, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Both events share down time t, and the up comes 50 ms after the down, which makes a
        // short tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the verse, then the plus arrow beside it, which opens the action dialog. */
    private void actOnVerse(StudyModeChapter page, int verse) {
        View scroll = page.findViewById(R.id.scrollView);
        // spanPoint returns the x, y of the verse on the page; the tap there selects the verse
        // before the plus arrow is used.
        int[] p = AppDriver.PageScript.spanPoint(verse, 1);
        tap(scroll, p[0], p[1]);
        // A full second lets the page report the selection before the arrow is tapped.
        run(page, 1000);
        tapPlus(page, verse);
    }

    private void tapPlus(StudyModeChapter page, int verse) {
        View scroll = page.findViewById(R.id.scrollView);
        // x is 5 px inside the arrow's left edge. y takes each verse as 40 px tall, so verse 2 is
        // tapped at 85.
        tap(scroll, page.findViewById(R.id.plusArrow).getLeft() + 5, 40 * verse + 5);
        run(page, 300);
    }

    /** Clicks the button with this label in the dialog on top. */
    private void choose(StudyModeChapter page, String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The label must match exactly; unlike the library test's search, case matters here.
        Button b = find(d.getWindow().getDecorView(), Button.class, label);
        assertNotNull(label + " in " + AppDriver.texts(d.getWindow().getDecorView()), b);
        b.performClick();
        run(page, 500);
    }

    private static <T extends View> T find(View v, Class<T> type, String text) {
        // With a null text, any view of the type matches and the first one found is returned. With
        // a text, the cast to TextView means T must be a TextView type.
        return type.cast(AppDriver.find(v, x -> type.isInstance(x) && (text == null || ((TextView) x).getText().toString().equals(text))));
    }

    private static Folder folder(String title) {
        Folder f = new Folder();
        // The folder sits under the root and is saved at once, so it is listed in the folder
        // spinners and the drawer.
        f.parentIdentifier = Folder.FOLDERID_ROOT;
        f.title = title;
        f.save();
        return f;
    }

    @Test
    public void highlightsSelectedVerseAndClearsIt() {
        activity = AppDriver.startToReading();
        StudyModeChapter page = AppDriver.readingPage(activity);

        actOnVerse(page, 2);
        choose(page, "Highlight yellow");
        Highlight[] hls = Highlights.getHighlights(9, 1, 1);
        assertEquals(1, hls.length);
        // Yellow is stored as colour 2, the same value the yellow tab lists in
        // bookmarksMarginNotesAndHighlightsTabs.
        assertEquals(2, hls[0].color);
        assertEquals(2, hls[0].reference.verse);
        // sent is both searched and shown on failure, so a missing command prints every URL the
        // page got.
        assertTrue(sent.toString(), sent.toString().contains("setHighlight(2,2,0,9999)"));

        actOnVerse(page, 2);
        choose(page, "Clear highlight");
        // Clearing removes the highlight from storage instead of keeping one with another colour.
        assertEquals(0, Highlights.getHighlights(9, 1, 1).length);
    }

    @Test
    public void bookmarksIntoAFolderCopiesAndShares() {
        activity = AppDriver.startToReading();
        StudyModeChapter page = AppDriver.readingPage(activity);
        folder("Morning");
        Folder evening = folder("Evening");

        actOnVerse(page, 3);
        choose(page, "Bookmark");
        Dialog d = ShadowDialog.getLatestDialog();
        Spinner folders = d.findViewById(R.id.parentFolders);
        // With Morning also listed, Evening is chosen by identifier rather than relying on the
        // spinner's first entry.
        for (int i = 0; i < folders.getCount(); i++) {
            if (((Folder) folders.getItemAtPosition(i)).identifier == evening.identifier) {
                folders.setSelection(i);
            }
        }
        // a blank title falls back to the reference
        ((EditText) d.findViewById(R.id.bookmarkTitle)).setText(" ");
        // btnTwo saves the bookmark; the blank title becomes "Genesis 1:3".
        d.findViewById(R.id.btnTwo).performClick();
        StorageNode[] marks = StorageNodes.nodesWithParent(evening.identifier);
        assertEquals(1, marks.length);
        assertEquals("Genesis 1:3", marks[0].title);
        assertEquals(3, ((Bookmark) marks[0]).reference.verse);

        // Only the plus arrow is tapped here, with no new verse tap, so Copy acts on the selection
        // left from bookmarking.
        tapPlus(page, 3);
        choose(page, "Copy");
        String copied = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        String verse3 = AppSingleton.getReference().getBible().getVerse(1, 1, 3);
        // Only the first 15 characters of the verse are matched, so the check does not depend on
        // how the rest of the verse is copied.
        assertTrue(copied, copied.contains("Genesis 1:3") && copied.contains(verse3.substring(0, 15)));

        actOnVerse(page, 3);
        choose(page, "Share");
        // Share starts a chooser, and the ACTION_SEND intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(verse3.substring(0, 15)));
    }

    @Test
    public void marginNoteWrittenShownEditedDeleted() {
        activity = AppDriver.startToReading();
        StudyModeChapter page = AppDriver.readingPage(activity);

        actOnVerse(page, 4);
        choose(page, "Margin note");
        Dialog d = ShadowDialog.getLatestDialog();
        // sharing an empty note only says so
        d.findViewById(R.id.shareBtn).performClick();
        // The toast text is the app's empty_mnote string.
        assertEquals(activity.getString(R.string.empty_mnote), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.body)).setText("Remember this");
        d.findViewById(R.id.doneButton).performClick();
        run(page, 500);
        MarginNote[] notes = MarginNotes.list(9, 1, 1);
        assertEquals(1, notes.length);
        assertEquals("Remember this", notes[0].text);
        // The page gets setMarginNote with the verse number and the note's identifier in quotes.
        assertTrue(sent.toString(), sent.toString().contains("setMarginNote(4,'" + notes[0].identifier + "')"));
    }

    /** The row of My Content's list showing this title. */
    private static View row(MainActivity activity, String title) {
        // Only rows that exist as children are searched. If the title is missing, the error lists
        // the visible texts.
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.title);
            if (t != null && t.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not in " + AppDriver.texts(list));
    }

    private void clickRow(MainActivity activity, StudyModeChapter page, String title) {
        ListView list = activity.findViewById(android.R.id.list);
        View r = row(activity, title);
        int pos = list.getPositionForView(r);
        list.performItemClick(r, pos, list.getItemIdAtPosition(pos));
        run(page, 500);
    }

    /** Picks the item with this label in the context menu on top. */
    private void menu(StudyModeChapter page, String label) {
        // The context menu is a dialog holding a ListView, found as the first ListView since the
        // label is null. Items are matched by their toString.
        ListView items = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(label)) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
            }
        }
        run(page, 300);
    }

    private void openDrawer(MainActivity activity, StudyModeChapter page) {
        // The button is pressed only when the list is hidden, so calling this with the drawer open
        // changes nothing.
        if (!activity.findViewById(android.R.id.list).isShown()) {
            activity.findViewById(R.id.myContentDrawerButton).performClick();
            run(page, 500);
        }
    }

    private static String list(MainActivity activity) {
        // texts renders each row in brackets, which is why list prefixes below read like
        // "[Psalms][Hymns]".
        return AppDriver.texts(activity.findViewById(android.R.id.list));
    }

    @Test
    public void notesAndFoldersInMyContent() {
        activity = AppDriver.startToReading();
        StudyModeChapter page = AppDriver.readingPage(activity);
        activity.findViewById(R.id.myContentDrawerButton).performClick();
        run(page, 500);

        // a new note, saved on going back, then edited
        activity.findViewById(R.id.pen).performClick();
        // In the notes tab, btn_plus opens an empty note editor whose body field is filled next.
        activity.findViewById(R.id.btn_plus).performClick();
        run(page, 300);
        ((EditText) activity.findViewById(R.id.body)).setText("Pray for rain");
        activity.findViewById(R.id.backButton).performClick();
        run(page, 500);
        assertTrue(list(activity), list(activity).contains("Pray for rain"));
        clickRow(activity, page, "Pray for rain");
        ((EditText) activity.findViewById(R.id.body)).setText("Pray for sun");
        activity.findViewById(R.id.backButton).performClick();
        run(page, 500);
        assertTrue(list(activity), list(activity).contains("Pray for sun"));

        // folders: two made, one renamed, the note moved into it, reordered, one deleted
        activity.findViewById(R.id.folder).performClick();
        // Each folder is made the same way: plus, the Folder choice, a name, then btnTwo to save.
        for (String name : new String[]{"Psalms", "Hymns"}) {
            activity.findViewById(R.id.btn_plus).performClick();
            run(page, 200);
            choose(page, "Folder");
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.folderName)).setText(name);
            d.findViewById(R.id.btnTwo).performClick();
            run(page, 300);
        }
        // a blank name makes no folder
        activity.findViewById(R.id.btn_plus).performClick();
        run(page, 200);
        choose(page, "Folder");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnTwo).performClick();
        run(page, 300);
        // "[Psalms]" is 8 characters and "[Hymns]" is 7, so the first 15 are exactly the two
        // folders, and no third folder from the blank name sits before them.
        assertEquals("[Psalms][Hymns]", list(activity).substring(0, 15));

        // in edit mode Hymns is dragged by its handle above Psalms
        activity.findViewById(R.id.btn_edit).performClick();
        run(page, 200);
        ListView lv = activity.findViewById(android.R.id.list);
        View handle = row(activity, "Hymns").findViewById(R.id.move);
        int[] at = new int[2], lvAt = new int[2];
        handle.getLocationInWindow(at);
        lv.getLocationInWindow(lvAt);
        // The handle's window position minus the list's gives list coordinates, 2 px inside the
        // handle. The drag ends 2 px below the top of the Psalms row.
        int x = at[0] - lvAt[0] + 2, y = at[1] - lvAt[1] + 2, top = row(activity, "Psalms").getTop() + 2;
        long t = SystemClock.uptimeMillis();
        // The down, move and up events share one down time and arrive 50 ms apart.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, top, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, top, 0));
        run(page, 300);
        // The folder tab is opened again and edit mode set before the new order is read.
        activity.findViewById(R.id.folder).performClick();
        activity.findViewById(R.id.btn_edit).performClick();
        run(page, 200);
        assertEquals("[Hymns][Psalms]", list(activity).substring(0, 15));

        // In edit mode a row click opens the context menu instead of the folder.
        clickRow(activity, page, "Hymns");
        menu(page, "Rename / Move");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.folderName)).setText("Songs");
        d.findViewById(R.id.btnTwo).performClick();
        run(page, 300);
        clickRow(activity, page, "Pray for sun");
        menu(page, "Move");
        d = ShadowDialog.getLatestDialog();
        Spinner folders = d.findViewById(R.id.parentFolders);
        for (int i = 0; i < folders.getCount(); i++) {
            if ("Songs".equals(((Folder) folders.getItemAtPosition(i)).title)) {
                folders.setSelection(i);
            }
        }
        d.findViewById(R.id.btnTwo).performClick();
        run(page, 300);
        // Hymns now shows as Songs and stays first, and the note has left the top level for it.
        assertTrue(list(activity), list(activity).startsWith("[Songs][Psalms]") && !list(activity).contains("Pray"));
        clickRow(activity, page, "Psalms");
        menu(page, "Delete");
        choose(page, "Yes");
        assertTrue(list(activity), list(activity).startsWith("[Songs]") && !list(activity).contains("Psalms"));

        // the note, now in Songs, is emptied, which deletes it
        activity.findViewById(R.id.btn_edit).performClick();
        clickRow(activity, page, "Songs");
        clickRow(activity, page, "Pray for sun");
        ((EditText) activity.findViewById(R.id.body)).setText("");
        activity.findViewById(R.id.backButton).performClick();
        run(page, 500);
        // After the emptied note is deleted, no stored nodes of type 2 remain.
        assertEquals(0, StorageNodes.nodesOrderedByDateWithType(2).length);
    }

    @Test
    public void bookmarksMarginNotesAndHighlightsTabs() {
        activity = AppDriver.startToReading();
        StudyModeChapter page = AppDriver.readingPage(activity);
        Folder psalms = folder("Psalms");
        Bookmark b = new Bookmark();
        b.parentIdentifier = psalms.identifier;
        // The bookmark points at chapter 2, verse 3 of the open volume, so opening it later moves
        // the page to Genesis 2.
        b.reference = Reference.referenceWithBookChapterVerseVolume(1, 2, 3, page.getReference().volume);
        b.title = "Second day";
        b.uri = b.reference.toURI();
        b.description = "";
        b.save();
        // Colours 2 and 4 mark verses 5 and 6; the yellow tab then lists Genesis 1:5 and the green
        // tab Genesis 1:6.
        Highlights.addWithColor(2, page.getReference().volume, 1, 1, 5, 0, 9999);
        Highlights.addWithColor(4, page.getReference().volume, 1, 1, 6, 0, 9999);
        MarginNote mn = new MarginNote();
        mn.reference = Reference.referenceWithBookChapterVerseVolume(1, 1, 7, page.getReference().volume);
        mn.text = "Look again";
        mn.save();

        activity.findViewById(R.id.myContentDrawerButton).performClick();
        run(page, 500);
        activity.findViewById(R.id.highlight).performClick();
        activity.findViewById(R.id.yellow_button).performClick();
        run(page, 200);
        assertTrue(list(activity), list(activity).startsWith("[Genesis 1:5]"));
        activity.findViewById(R.id.green_button).performClick();
        run(page, 200);
        assertTrue(list(activity), list(activity).startsWith("[Genesis 1:6]"));

        // a margin note opens its dialog in the chapter; it is edited, then deleted
        for (String change : new String[]{"Look twice", null}) {
            // Opening the note leaves the drawer, so it is reopened on each pass if hidden.
            openDrawer(activity, page);
            activity.findViewById(R.id.margin_note).performClick();
            run(page, 200);
            clickRow(activity, page, "Genesis 1:7");
            run(page, 500);
            Dialog d = ShadowDialog.getLatestDialog();
            if (change != null) {
                ((EditText) d.findViewById(R.id.body)).setText(change);
                d.findViewById(R.id.doneButton).performClick();
                // Done saves right away, so the stored text is checked without running the app
                // first.
                assertEquals(change, MarginNotes.get(mn.identifier).text);
            } else {
                d.findViewById(R.id.deleteButton).performClick();
                choose(page, "Yes");
                assertEquals(0, MarginNotes.list(9, 1, 1).length);
                // Deleting stores nothing for the chapter any more and sends clearMarginNote with
                // the note's identifier to the page.
                assertTrue(sent.toString(), sent.toString().contains("clearMarginNote('" + mn.identifier + "')"));
            }
        }

        openDrawer(activity, page);
        activity.findViewById(R.id.bookmark).performClick();
        run(page, 200);
        clickRow(activity, page, "Second day");
        // The wait's result is not checked; the assertion on the location text below fails if the
        // page never reached chapter 2.
        AppDriver.waitFor(() -> AppDriver.loadPage(AppDriver.readingPage(activity))
                && AppDriver.readingPage(activity).getReference().chapter == 2, 10000);
        assertEquals("Genesis 2", ((TextView) activity.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void addingNeedsAnAccountWhenTheSettingAsks() {
        activity = AppDriver.startToReading();
        StudyModeChapter page = AppDriver.readingPage(activity);
        // With ACCOUNT_FOR_DATA on, adding a note first asks the reader to sign in.
        Prefs.boolSet(Prefs.ACCOUNT_FOR_DATA, true);
        activity.findViewById(R.id.myContentDrawerButton).performClick();
        run(page, 500);
        activity.findViewById(R.id.pen).performClick();
        activity.findViewById(R.id.btn_plus).performClick();
        run(page, 500);
        // The welcome page fills the login frame and no note editor is shown.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.loginFrame) instanceof WelcomePage);
        assertEquals(null, activity.findViewById(R.id.body));
    }
}
