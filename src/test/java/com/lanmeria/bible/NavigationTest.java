/*
 * Robolectric tests drive MainActivity through each way of choosing a Bible reference: the wheel,
 * the three-tap and two-tap grids, the typed-reference keyboard, the history behind the back
 * button, and links delivered as intents. Each test starts on the reading page through AppDriver
 * and opens the navigator shown in navigationFrame by clicking the location label. It then acts on
 * the navigator's views and checks both AppSingleton's current reference and the label. The
 * helpers poll the fragment manager and the latest dialog instead of assuming they are present at
 * once. Prefs keys such as navtype1 and device_history are set between steps to change which
 * navigator or back behaviour the next step meets.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.StorageNode;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.navigation.KeyboardFragment;
import com.lanmeria.bible.navigation.NavSelectionDialog;
import com.lanmeria.bible.navigation.ThreeTapFragment;
import com.lanmeria.bible.navigation.WheelFragment;
import com.lanmeria.bible.util.Prefs;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void eachNavigationStyleReachesAReference() {
        // Only the first pass starts with no style chosen, so only the first location tap brings
        // up NavSelectionDialog; every later step reopens a navigator through its own settings
        // button.
        MainActivity activity = AppDriver.startToReading();

        // No style chosen yet: the location button asks for one, then confirms the choice.
        activity.findViewById(R.id.navButton).performClick();
        // The chooser is polled for up to 2000 ms; row 0 is the wheel style, as the WheelFragment
        // fetched next shows.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof NavSelectionDialog, 2000);
        pickStyle(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        // The book wheel index comes from the position of "John" in the volume's book names, not a
        // fixed number. The chapter and verse wheels count from zero, so items 1 and 2 give
        // chapter 2, verse 3, which assertAt checks as "John 2", 3.
        View wheel = navFragment(activity, WheelFragment.class).getView();
        ((WheelView) wheel.findViewById(R.id.book)).setCurrentItem(Arrays.asList(AppSingleton.getReference().volume.getBookNames()).indexOf("John"));
        ((WheelView) wheel.findViewById(R.id.chapter)).setCurrentItem(1);
        ((WheelView) wheel.findViewById(R.id.verse)).setCurrentItem(2);
        // Go closes the navigator. assertAt checks the reference at once, then waits for the
        // navigator to leave and the label to change.
        wheel.findViewById(R.id.go_button).performClick();
        assertAt(activity, "John 2", 3);

        // The settings button of the open navigator switches to three-tap: book, chapter, verse.
        activity.findViewById(R.id.location).performClick();
        // The location tap reopens the last style used, the wheel; its settings button brings back
        // the style list, where row 1 is three-tap.
        navFragment(activity, WheelFragment.class).getView().findViewById(R.id.settings_button).performClick();
        pickStyle(1);
        GridView grid = navFragment(activity, ThreeTapFragment.class).getView().findViewById(R.id.grid);
        // Cells are matched by view id, not position. Id 1 picks book 1, the "<<" cell returns to
        // the books, then 1 again, chapter 2 and verse 4, ending at Genesis 2:4.
        tap(grid, 1);
        tap(grid, 0); // "<<" goes back to the books
        tap(grid, 1);
        tap(grid, 2);
        tap(grid, 4);
        assertAt(activity, "Genesis 2", 4);

        // Two-tap stops at the chapter.
        activity.findViewById(R.id.location).performClick();
        // Two-tap (row 2) is shown by the same ThreeTapFragment class, so its grid is fetched
        // again after the change.
        navFragment(activity, ThreeTapFragment.class).getView().findViewById(R.id.settings_button).performClick();
        pickStyle(2);
        grid = navFragment(activity, ThreeTapFragment.class).getView().findViewById(R.id.grid);
        tap(grid, 50);
        tap(grid, 1);
        assertAt(activity, "John 1", 1);

        // Keyboard: a typed reference.
        activity.findViewById(R.id.location).performClick();
        navFragment(activity, ThreeTapFragment.class).getView().findViewById(R.id.settings_button).performClick();
        pickStyle(3);
        View keys = navFragment(activity, KeyboardFragment.class).getView();
        // Because the condition never holds, this is a 400 ms pause, so text set before the
        // keyboard clears its box would be lost.
        AppDriver.waitFor(() -> false, 400);
        ((TextView) keys.findViewById(R.id.searchBox)).setText("Genesis 1:5");
        keys.findViewById(R.id.go_button).performClick();
        assertAt(activity, "Genesis 1", 5);
    }

    @Test
    public void typedReferenceBoxAndBibleChooser() {
        MainActivity activity = AppDriver.startToReading();
        // With navtype1 at 4, the location tap opens KeyboardFragment with no style dialog, which
        // openKeyboard and go rely on.
        Prefs.intSet("navtype1", 4);

        View keys = openKeyboard(activity);
        ((TextView) keys.findViewById(R.id.searchBox)).setText("John");
        // A book name alone opens its chapter 1, verse 1.
        keys.findViewById(R.id.go_button).performClick();
        assertAt(activity, "John 1", 1);

        // An unknown book is refused and the navigator stays open.
        keys = openKeyboard(activity);
        ((TextView) keys.findViewById(R.id.searchBox)).setText("Jhn 2");
        // "Jhn" matches no book name, so the refusal toast appears and no navigation takes place.
        keys.findViewById(R.id.go_button).performClick();
        assertEquals("Not a valid reference", ShadowToast.getTextOfLatestToast());
        assertTrue(navFragment(activity) instanceof KeyboardFragment);

        // The Bible chooser: picking the installed Bible closes it and keeps it for Go.
        keys.findViewById(R.id.btnTranslation).performClick();
        // The chooser dialog must be both present and showing before its list is read.
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ExpandableListView list = chooser.findViewById(android.R.id.list);
        // Each adapter position is inflated with getView and its texts searched for "[Sample
        // Bible]". The first match is clicked and the loop stops; if nothing matches, no click
        // happens and the wait below runs out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(row).contains("[Sample Bible]")) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                break;
            }
        }
        AppDriver.waitFor(() -> !chooser.isShowing(), 3000);
        // After the pick, the translation button shows the chosen Bible's abbreviation.
        assertEquals("SMP", ((TextView) keys.findViewById(R.id.btnTranslation)).getText().toString());
        ((TextView) keys.findViewById(R.id.searchBox)).setText("");
        // An empty box still goes, and the reading stays at John 1:1, the reference before the
        // refused entry.
        keys.findViewById(R.id.go_button).performClick();
        assertAt(activity, "John 1", 1);
    }

    @Test
    public void historyListsReferencesReadAndBackGoesToThePreviousOne() {
        MainActivity activity = AppDriver.startToReading();
        // Before any navigation the history folder is empty, so a long press on back gives only
        // the no_history toast.
        activity.findViewById(R.id.back_button).performLongClick();
        assertEquals(activity.getString(R.string.no_history), ShadowToast.getTextOfLatestToast());

        Prefs.intSet("navtype1", 4);
        go(activity, "John 2");
        go(activity, "Genesis 2:3");
        // The test polls until both entries exist. history() lists the newest first, so index 0 is
        // the later Genesis 2:3.
        AppDriver.waitFor(() -> history().length == 2, 3000);
        assertEquals("Genesis 2:3", history()[0].title);

        // A long press on back lists them; a tap opens one, which moves to the top.
        activity.findViewById(R.id.back_button).performLongClick();
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the older entry. Its title carries verse 1 because John 2 was read from
        // its top.
        View john = list.getAdapter().getView(1, null, list);
        assertTrue(AppDriver.texts(john), AppDriver.texts(john).contains("John 2:1"));
        // A tap reopens the entry and moves it to the top without adding a new one: the count
        // stays 2 and the list leaves the activity.
        list.performItemClick(john, 1, 0);
        AppDriver.waitFor(() -> "John 2".equals(location(activity)) && history()[0].title.equals("John 2:1"), 3000);
        assertEquals("John 2", location(activity));
        assertEquals(2, history().length);
        assertNull(activity.findViewById(android.R.id.list));

        // Back with device_history steps back through the references read.
        Prefs.boolSet("device_history", true);
        // With device_history on, each back press steps one reference back: from John 2 to Genesis
        // 2, then to John 2 again.
        activity.onBackPressed();
        AppDriver.waitFor(() -> "Genesis 2".equals(location(activity)), 3000);
        assertEquals("Genesis 2", location(activity));
        activity.onBackPressed();
        AppDriver.waitFor(() -> "John 2".equals(location(activity)), 3000);
        assertEquals("John 2", location(activity));

        // The list keeps the newest 51 entries.
        for (int i = 0; i < 60; i++) {
            // Sixty more additions of the same reference leave 51 nodes, the cap this test holds
            // the history to.
            Bookmark.addHistoryItem(AppSingleton.getReference());
        }
        assertEquals(51, history().length);
    }

    @Test
    public void linksOpenAtTheirReference() {
        MainActivity activity = AppDriver.startToReading();

        activity.onNewIntent(link("bible://50/2/3"));
        assertAt(activity, "John 2", 3);
        activity.onNewIntent(link("bible://Genesis 2:4"));
        assertAt(activity, "Genesis 2", 4);
        activity.onNewIntent(link("https://linkhost.example/bible/John+1:2"));
        assertAt(activity, "John 1", 2);

        // A link of the link host that names no reference goes to the browser.
        activity.onNewIntent(link("https://linkhost.example/about"));
        // Such a link is passed on as a started activity with the same URL, and the reading stays
        // at John 1.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://linkhost.example/about", browser.getDataString());
        assertEquals("John 1", location(activity));

        // Started with a link, the app opens there.
        MainActivity started = Robolectric.buildActivity(MainActivity.class, link("bible://1/2/2")).setup().get();
        // A link in the launch intent is applied after setup; the label is polled for up to 5000
        // ms.
        AppDriver.waitFor(() -> "Genesis 2".equals(location(started)), 5000);
        assertEquals("Genesis 2", location(started));
    }

    /**
     * Wraps a URL in an ACTION_VIEW intent, the form that both onNewIntent and the launch path
     * receive here.
     */
    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * Reads the history folder's child nodes from storage; the tests treat index 0 as the newest.
     */
    private static StorageNode[] history() {
        return StorageNodes.nodesWithParent(Folder.FOLDERID_HISTORY);
    }

    /**
     * Types a reference and waits until the navigator is gone and the reference begins with the
     * label; for example, "Genesis 2:3" starts with "Genesis 2". It needs navtype1 at 4 so that
     * openKeyboard finds a KeyboardFragment.
     */
    private static void go(MainActivity activity, String reference) {
        View keys = openKeyboard(activity);
        ((TextView) keys.findViewById(R.id.searchBox)).setText(reference);
        keys.findViewById(R.id.go_button).performClick();
        AppDriver.waitFor(() -> navFragment(activity) == null && reference.startsWith(location(activity)), 3000);
    }

    /**
     * Returns the keyboard's root view after the label tap, for callers to fill searchBox and
     * press go_button.
     */
    private static View openKeyboard(MainActivity activity) {
        activity.findViewById(R.id.location).performClick();
        View keys = navFragment(activity, KeyboardFragment.class).getView();
        AppDriver.waitFor(() -> false, 400); // it clears and focuses its box after 300 ms
        return keys;
    }

    /** Taps the grid cell whose id is this book, chapter or verse number. */
    private static void tap(GridView grid, int id) {
        // The adapter is filled only after a style change or the previous tap, so the grid is
        // polled until it has cells. Each cell is built with getView and clicked at its own
        // position; if no cell carries the id, an AssertionError is thrown.
        AppDriver.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 3000);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (cell.getId() == id) {
                grid.performItemClick(cell, i, 0);
                return;
            }
        }
        throw new AssertionError("no cell " + id);
    }

    /** The reference taken at once (a short page shown at its top later reports verse 1), then the screen. */
    private static void assertAt(MainActivity activity, String location, int verse) {
        // The expected text joins the book-chapter string and the verse, so "John 2" with 3 must
        // equal "John 2:3".
        assertEquals(location + ":" + verse, AppSingleton.getReference().toBookChapterString() + ":" + AppSingleton.getReference().verse);
        // The screen check waits up to 3000 ms for the navigator to close and the label to match.
        AppDriver.waitFor(() -> navFragment(activity) == null && location.equals(location(activity)), 3000);
        assertEquals(location, location(activity));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T navFragment(MainActivity activity, Class<T> type) {
        // The fragment must be of the requested type and already have its view. Callers read that
        // view at once, so a fragment still being created would give null.
        AppDriver.waitFor(() -> type.isInstance(navFragment(activity)) && navFragment(activity).getView() != null, 3000);
        return (T) navFragment(activity);
    }

    /**
     * Clicks a row of listNavigation in the latest dialog by position, then pauses 500 ms so the
     * chosen navigator can replace the old one.
     */
    private static void pickStyle(int row) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.listNavigation);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        AppDriver.waitFor(() -> false, 500);
    }

    /**
     * Returns null while no navigator is shown, which go and assertAt take as "navigator closed".
     */
    private static Fragment navFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.navigationFrame);
    }

    /**
     * Reads the location label, which shows book and chapter only, without the verse.
     */
    private static String location(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.location)).getText().toString();
    }
}
