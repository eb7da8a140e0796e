/*
 * Robolectric tests of search: a word search in the search panel with New Testament and book
 * filters, a Strong's-number search started from a lexicon entry, study-resource search in the
 * branding drawer, and direct calls to Bible.searchFor and Volume.searchResources. The @Before
 * method calls AppDriver.serverUrl before each test. The UI tests click views found by text or id,
 * then compare result rows as the location texts joined with "|". Resource results are collected
 * from every shown ListView whose items are ResourceItems. answer plays the lexicon page's script
 * by replying to the jsCommandComplete URL that the LinkView last loaded.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.widgets.LinkView;
import com.lanmeria.bible.widgets.StrongsDialog;

import android.view.ActionMode;

import android.view.inputmethod.EditorInfo;

import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.SearchResult;
import com.lanmeria.bible.model.Volume;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** The app reads its server setting once, so the stand-in is started before anything else. */
    @Before
    public void pointAtTheStandInServer() {
        AppDriver.serverUrl();
    }

    @Test
    public void searchesAWordFiltersAndGoesToAHit() {
        MainActivity activity = AppDriver.startToReading();
        ListView list = openSearch(activity);
        TextView box = activity.findViewById(R.id.searchBox);
        activity.findViewById(R.id.go_button).performClick();  // nothing typed yet: no search
        AppDriver.waitFor(() -> false, 300);
        // The adapter stays null, which shows that no search ran.
        assertNull(list.getAdapter());
        box.setText("zebra");
        activity.findViewById(R.id.go_button).performClick();
        assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(activity).contains("No results found."), 5000));
        // A search with no hits shows a dialog, and pressing OK dismisses it before the next
        // search.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();

        box.setText("lamp");
        activity.findViewById(R.id.go_button).performClick();
        // Row 0 is a count heading, and the hits follow in reference order.
        assertRows(list, "3 results|Genesis 1:1|Genesis 1:5|John 2:3");
        // Row 1 is Genesis 1:1, and its description bolds the matched word.
        TextView hit = list.getAdapter().getView(1, null, list).findViewById(R.id.description);
        Spanned text = (Spanned) hit.getText();
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("lamp", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());

        // The New Testament filter leaves only John 2:3, and the book filter leaves the two hits
        // in Genesis, the open book.
        activity.findViewById(R.id.filter_nt).performClick();
        assertRows(list, "1 result|John 2:3");
        activity.findViewById(R.id.filter_book).performClick();
        assertRows(list, "2 results|Genesis 1:1|Genesis 1:5");

        // Position 2 is Genesis 1:5, because row 0 is the heading; a null view is enough for the
        // click.
        list.performItemClick(null, 2, 2);
        assertTrue(AppDriver.waitFor(() -> "Genesis 1".equals(((TextView) activity.findViewById(R.id.location)).getText().toString())
                && AppDriver.loadPage(AppDriver.readingPage(activity)), 10000));
    }

    @Test
    public void searchesAStrongsNumberFromItsEntry() {
        MainActivity activity = AppDriver.startToReading();
        // The entry is built directly, for H5104 "river" in the current volume.
        StrongsDialog entry = new StrongsDialog(activity, "H5104", "river", AppSingleton.getReference().volume);
        entry.show();
        LinkView page = entry.findViewById(R.id.linkView);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // Captures the class and the href of the first span link in the entry's HTML.
        Matcher link = Pattern.compile("<span class=\"(\\w+)\" href=\"([^\"]+)\">").matcher(html);
        assertTrue(link.find());
        // onPageFinished is called by hand because Robolectric renders no page.
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        // A press and hold on the link; the page's script answers where the link is.
        page.startActionMode(null, ActionMode.TYPE_FLOATING);
        assertTrue(AppDriver.waitFor(() -> {
            // answer is called on every poll, because the page may queue several commands one
            // after another.
            answer(page, link.group(2) + ":" + link.group(1));
            ListView list = activity.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null;
        }, 5000));
        // The number search lists three hits, and the entry dialog has closed.
        assertEquals("3 results|Genesis 1:2|Genesis 1:4|Genesis 2:1", rows(activity.findViewById(android.R.id.list)));
        assertFalse(entry.isShowing());
    }

    @Test
    public void searchesTheStudyResourcesByWordAndPhrase() {
        MainActivity activity = StudyDrawerTest.startWithStudyVolume();
        activity.findViewById(R.id.brandingDrawerButton).performClick();
        // The third tab of the volume's settings.plist is its resources.
        assertTrue(AppDriver.waitFor(() -> activity.findViewById(R.id.branding_icons).findViewWithTag(2) != null, 5000));
        activity.findViewById(R.id.branding_icons).findViewWithTag(2).performClick();
        assertTrue(AppDriver.waitFor(() -> !found(activity).isEmpty(), 5000));
        TextView box = activity.findViewById(R.id.searchBox);
        String folder = found(activity).toString();
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);  // nothing typed: the folder stays
        AppDriver.waitFor(() -> false, 300);
        assertEquals(folder, found(activity).toString());

        box.setText("first day");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Separate words find resources 21 and 11 in that order, while the quoted phrase narrows
        // the result to 21.
        assertTrue(AppDriver.waitFor(() -> found(activity).toString().equals("[21, 11]"), 5000));
        box.setText("\"for the first day\"");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppDriver.waitFor(() -> found(activity).toString().equals("[21]"), 5000));
        box.setText("zebra");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(activity).contains("No results found."), 5000));
    }

    /** Bible.searchFor on the sample Bible, opened from the bundled file. */
    @Test
    public void bibleSearchRules() throws Exception {
        File db = new File(RuntimeEnvironment.getApplication().getCacheDir(), "9.sqlite");
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream("src/main/assets/9.jet"))) {
            // Entries are skipped until 9.sqlite; the stream then sits at that entry's data, which
            // Files.copy reads to its end.
            while (!zip.getNextEntry().getName().equals("9.sqlite")) { }
            Files.copy(zip, db.toPath());
        }
        Bible bible = new Bible(9, db);
        ArrayList<String> bold = new ArrayList<>();
        // bold collects the terms to highlight, and a quoted phrase is added whole.
        assertEquals("[Genesis 1:4, Genesis 2:1]", hits(bible.searchFor("\"the river\"", -1, bold)));
        assertEquals("[the river]", bold.toString());
        // "Cafe" finds Genesis 2:4 with these arguments, while "cafe" with its own arguments finds
        // nothing.
        assertEquals("[Genesis 2:4]", hits(bible.searchFor("Cafe", -2, new ArrayList<>())));
        assertEquals("[]", hits(bible.searchFor("cafe", -3, new ArrayList<>())));
        bold.clear();
        // The Strong's number finds two verses in John and highlights "word".
        assertEquals("[John 1:1, John 1:2]", hits(bible.searchFor("G3056", 50, bold)));
        assertEquals("[word]", bold.toString());
        // A query of only spaces and dots returns an empty array.
        assertEquals(0, bible.searchFor(" ... ", -1, new ArrayList<>()).length);
    }

    /** A remote study volume asks the server's ressearch for words and for a phrase. */
    @Test
    public void remoteResourceSearchRules() {
        Volume remote = new Volume(1201);
        // Volume 1201 is searched through the server: "Light" finds 3 and 1, the single-quoted
        // phrase finds only 3, and a word pair where one word is absent finds none.
        assertEquals("[3, 1]", ids(remote.searchResources("Light", null)));
        assertEquals("[3]", ids(remote.searchResources("'the light'", null)));
        assertEquals("[]", ids(remote.searchResources("light zebra", null)));
    }

    static String hits(SearchResult[] results) {
        ArrayList<String> refs = new ArrayList<>();
        // Element 0 is skipped, so only the entries after it are listed; an empty array gives
        // "[]".
        for (int i = 1; i < results.length; i++) {
            refs.add(results[i].toString());
        }
        return refs.toString();
    }

    static String ids(ResourceItem[] items) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (ResourceItem item : items) {
            ids.add(item.identifier);
        }
        return ids.toString();
    }

    /** The ids of the resources the drawer's list shows. */
    static List<Integer> found(MainActivity activity) {
        List<Integer> ids = new ArrayList<>();
        for (ListView l : lists(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // The adapter is checked on every pass, and a list without one adds nothing.
            for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++) {
                if (l.getAdapter().getItem(i) instanceof ResourceItem) {
                    ids.add(((ResourceItem) l.getAdapter().getItem(i)).identifier);
                }
            }
        }
        return ids;
    }

    static List<ListView> lists(View v, List<ListView> out) {
        // Only lists that are shown are collected, so hidden drawer pages are left out.
        out.addAll(AppDriver.findAll(v, ListView.class, View::isShown));
        return out;
    }

    /** Plays the lexicon page's script: each queued command is answered, getLink with the link pressed. */
    static void answer(LinkView page, String href) {
        // Picks the command id and the command name out of the last loaded URL.
        Matcher m = Pattern.compile("javascript:JAVA\\.jsCommandComplete\\((\\d+), (\\w+).*").matcher(String.valueOf(shadowOf(page).getLastLoadedUrl()));
        // The tag holds the URL already answered, so repeated polls reply to each command only
        // once.
        if (m.matches() && !m.group(0).equals(page.getTag())) {
            page.setTag(shadowOf(page).getLastLoadedUrl());
            // Only getLink receives the href; every other command is answered with null.
            page.jsCommandComplete(Integer.parseInt(m.group(1)), m.group(2).equals("getLink") ? href : null);
        }
    }

    /** The search button, through the first-time choice of search or navigation, to the search panel. */
    static ListView openSearch(MainActivity activity) {
        ArrayList<View> found = new ArrayList<>();
        // Matches by content description, and the first match is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, "Search", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        Dialog choice = ShadowDialog.getLatestDialog();
        // The first-time choice dialog appears, and "Search" picks the search panel.
        button(choice.getWindow().getDecorView(), "Search").performClick();
        assertTrue(AppDriver.waitFor(() -> activity.findViewById(R.id.searchBox) != null, 3000));
        return activity.findViewById(android.R.id.list);
    }

    static View button(View v, String text) {
        // Returns the first clickable TextView whose text equals the given text exactly.
        return AppDriver.find(v, x -> x instanceof TextView && x.isClickable() && text.contentEquals(((TextView) x).getText()));
    }

    /** The results come in after the list's adapter is set. */
    static void assertRows(ListView list, String expected) {
        // The wait's result is ignored; the assertEquals that follows reports the difference on a
        // timeout.
        AppDriver.waitFor(() -> list.getAdapter() != null && rows(list).equals(expected), 5000);
        assertEquals(expected, rows(list));
    }

    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's location text is joined with "|", with no separator before row 0.
            sb.append(i == 0 ? "" : "|").append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.location)).getText());
        }
        return sb.toString();
    }
}
