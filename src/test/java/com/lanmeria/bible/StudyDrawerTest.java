/*
 * Downloads study volume 1202 through the app's own download service, then works the study drawer:
 * its branding, subtab buttons, web pages, resource list and the viewer activities opened from it.
 * Helpers find shown views by walking the decor view with AppDriver.findAll. They read WebView
 * content from Robolectric's record of the last loadDataWithBaseURL call, and stand in for link
 * taps by calling the WebViewClient with the URL the page's script would load. Started activities
 * are taken from the shadow application's queue, so a helper that polls it consumes every intent
 * it passes over.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Completed;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.network.DownloadService;
import com.lanmeria.bible.settings.ReminderDialog;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.ImageResourceActivity;
import com.lanmeria.bible.widgets.LinkView;
import com.lanmeria.bible.widgets.PDFResourceActivity;
import com.lanmeria.bible.widgets.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 18: the study Bible drawer and the resource viewers, on the made-up study volume 1202
 * (stubs/server/studies/1202, downloaded free from the library).
 */
@RunWith(RobolectricTestRunner.class)
public class StudyDrawerTest {

    /**
     * Starts to the reading screen and downloads the free study volume 1202 from its library page
     * (the Download button). The host runs the download service the app starts and hands the
     * finished download's intent to the running MainActivity, which chooses the volume as study volume.
     */
    static MainActivity startWithStudyVolume() {
        MainActivity activity = AppDriver.startToReading();
        activity.showProduct(1202);
        // Polls for up to 10 seconds, because the button may be missing or hidden right after
        // showProduct returns.
        assertTrue(AppDriver.waitFor(() -> activity.findViewById(R.id.buyButton) != null && activity.findViewById(R.id.buyButton).isShown(), 10000));
        activity.findViewById(R.id.buyButton).performClick();
        Intent started;
        // Robolectric records started services without running them, so this loop drains the queue
        // and runs only DownloadService, creating it and delivering one start command with start
        // id 1; any other service intent is dropped.
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(DownloadService.class.getName()))
                Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        }
        // A one-element array lets the lambda keep the intent it found.
        Intent[] done = new Intent[1];
        // Each poll takes the next started activity and discards any that is not for volume 1202;
        // the 30-second limit covers the whole download.
        assertTrue(AppDriver.waitFor(() -> {
            Intent i = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (i != null && i.getIntExtra("volume", 0) == 1202) done[0] = i;
            return done[0] != null;
        }, 30000));
        // Delivers the finished download's intent straight to the running activity, since the
        // started-activity queue is never acted on by itself.
        activity.onNewIntent(done[0]);
        // The result is not asserted here; the tests check the drawer button when they click it.
        AppDriver.waitFor(() -> activity.findViewById(R.id.brandingDrawerButton).isShown(), 5000);
        return activity;
    }

    /**
     * Appends only shown views to the caller's list and returns that same list.
     */
    static <T extends View> List<T> views(View v, Class<T> cls, List<T> out) {
        out.addAll(AppDriver.findAll(v, cls, View::isShown));
        return out;
    }

    /** The shown LinkView whose page holds the text, or null. */
    static LinkView page(MainActivity activity, String text) {
        for (LinkView v : views(activity.getWindow().getDecorView(), LinkView.class, new ArrayList<>())) {
            // This is null for a LinkView that never had loadDataWithBaseURL called, and such a
            // view is skipped.
            ShadowWebView.LoadDataWithBaseURL d = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            if (d != null && d.data.contains(text)) return v;
        }
        return null;
    }

    static boolean waitForPage(MainActivity activity, String text) {
        return AppDriver.waitFor(() -> page(activity, text) != null, 5000);
    }

    /** A tap on a link of the page: its script sends the WebView to http://l/l.htm?<href>:<class>. */
    static void tapLink(LinkView view, String href) {
        shadowOf((WebView) view).getWebViewClient().shouldOverrideUrlLoading(view, "http://l/l.htm?" + href + ":http");
    }

    static ListView resources(MainActivity activity) {
        // The resource list is recognised by the android.R.id.list id, a non-empty adapter and a
        // ResourceItem at position 0, so an empty or still-loading list yields null.
        for (ListView l : views(activity.getWindow().getDecorView(), ListView.class, new ArrayList<>()))
            if (l.getId() == android.R.id.list && l.getAdapter() != null && l.getAdapter().getCount() > 0 && l.getAdapter().getItem(0) instanceof ResourceItem) return l;
        return null;
    }

    static List<String> titles(ListView l) {
        List<String> t = new ArrayList<>();
        // A null list gives an empty result rather than an exception, so waits built on
        // titles(resources(...)) keep polling.
        for (int i = 0; l != null && i < l.getAdapter().getCount(); i++) t.add(((ResourceItem) l.getAdapter().getItem(i)).title);
        return t;
    }

    /** Clicks the resource row with this title, once the list shows it. */
    static void clickRow(MainActivity activity, String title) {
        // The title serves as the failure message, naming the row that never appeared.
        assertTrue(title, AppDriver.waitFor(() -> titles(resources(activity)).contains(title), 5000));
        // The list is looked up again after the wait, so that the click goes to the list shown
        // now.
        ListView l = resources(activity);
        int pos = titles(l).indexOf(title);
        // No row view is passed; the position and its adapter id are enough for the item click.
        l.performItemClick(null, pos, l.getItemIdAtPosition(pos));
    }

    /** The next activity the app started, of this class. */
    static Intent started(MainActivity activity, Class<?> cls) {
        Intent[] found = new Intent[1];
        // Intents for other classes are consumed and lost; after 5 seconds without a match this
        // returns null.
        AppDriver.waitFor(() -> {
            Intent i = shadowOf(activity.getApplication()).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        }, 5000);
        return found[0];
    }

    static String dataPath(String name) {
        // Appends directly to the stored path, so that path must already end with a separator,
        // giving for example <storagePath>1202/data/garden.png.
        return Prefs.stringGet("storagePath") + "1202/data/" + name;
    }

    @Test
    public void drawerShowsTheVolumesTabsOverviewIntroductionAndNotes() {
        MainActivity activity = startWithStudyVolume();
        assertEquals(1202, AppSingleton.getStudyVolume().identifier);

        activity.findViewById(R.id.brandingDrawerButton).performClick();
        assertTrue(waitForPage(activity, "A made-up overview"));
        assertEquals("Plain Study Bible", ((TextView) activity.findViewById(R.id.brandingLabel)).getText().toString());
        assertEquals(Color.parseColor("#6B3FA0"), ((ColorDrawable) activity.findViewById(R.id.icons).getBackground()).getColor());
        LinearLayout icons = activity.findViewById(R.id.branding_icons);
        // Children 0 and 5 are spacers, and children 1 to 4 are the subtabs; the overview at index
        // 1 is selected when the drawer opens.
        assertEquals(4 + 2, icons.getChildCount()); // four subtabs between two spacers
        assertTrue(icons.getChildAt(1).isSelected());

        icons.getChildAt(2).performClick();
        // Selecting index 2 must move the selection off index 1, so only one subtab is marked at a
        // time.
        assertTrue(waitForPage(activity, "A made-up introduction to the first sample book."));
        assertTrue(icons.getChildAt(2).isSelected() && !icons.getChildAt(1).isSelected());

        icons.getChildAt(4).performClick();
        assertTrue(waitForPage(activity, "A made-up study note on the opening verses"));
        // Both notes are on the same page, so this finds the view already loaded by the notes
        // subtab.
        LinkView notes = page(activity, "A made-up study note on verse three");
        assertNotNull(notes);
        // The note's res:// link opens the resource in its viewer.
        tapLink(notes, "res://12");
        // Resource 12 resolves to the volume's garden.png, and its title is passed along to the
        // image viewer.
        Intent image = started(activity, ImageResourceActivity.class);
        assertNotNull(image);
        assertEquals(dataPath("garden.png"), image.getStringExtra("filename"));
        assertEquals("Map of the garden", image.getStringExtra("title"));
    }

    @Test
    public void resourcesOpenInTheirViewersAndDevotionalsAreTicked() {
        MainActivity activity = startWithStudyVolume();
        activity.findViewById(R.id.brandingDrawerButton).performClick();
        AppDriver.waitFor(() -> activity.findViewById(R.id.branding_icons) != null, 5000);
        ((LinearLayout) activity.findViewById(R.id.branding_icons)).getChildAt(3).performClick();
        assertTrue(AppDriver.waitFor(() -> titles(resources(activity)).equals(List.of("Articles and media", "Daily readings")), 5000));

        // An empty search is ignored: the folders stay.
        EditText search = activity.findViewById(R.id.searchBox);
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The predicate is always false, so this is a plain 300 ms pause that gives a search a
        // chance to change the list.
        AppDriver.waitFor(() -> false, 300);
        assertEquals(List.of("Articles and media", "Daily readings"), titles(resources(activity)));

        clickRow(activity, "Articles and media");
        // The folder holds four rows: the article, the map, the reading guide and the video.
        assertTrue(AppDriver.waitFor(() -> titles(resources(activity)).size() == 4, 5000));
        assertEquals("Articles and media", ((TextView) activity.findViewById(R.id.folder_label)).getText().toString());

        clickRow(activity, "The first days");
        assertTrue(waitForPage(activity, "A made-up article on the first sample chapter."));

        // Back returns from the article page to the folder's list, so the next row can be clicked.
        activity.findViewById(R.id.btn_back).performClick();
        clickRow(activity, "Map of the garden");
        Intent image = started(activity, ImageResourceActivity.class);
        assertEquals(dataPath("garden.png"), image.getStringExtra("filename"));
        ImageResourceActivity imageViewer = Robolectric.buildActivity(ImageResourceActivity.class, image).setup().get();
        // Building the viewer from the same intent proves the file decodes; the image is 64 pixels
        // wide.
        assertEquals(64, ((android.widget.ImageView) imageViewer.findViewById(R.id.image)).getDrawable().getIntrinsicWidth());

        clickRow(activity, "Reading guide");
        Intent pdf = started(activity, PDFResourceActivity.class);
        assertEquals(dataPath("guide.pdf"), pdf.getStringExtra("filename"));
        // The log is cleared so that only this viewer's PDFView entries are inspected.
        ShadowLog.clear();
        Robolectric.buildActivity(PDFResourceActivity.class, pdf).setup();
        assertTrue(ShadowLog.getLogsForTag("PDFView").isEmpty());
        // Without its file the viewer fails to load, as the viewer logs.
        assertTrue(new File(dataPath("guide.pdf")).delete());
        Robolectric.buildActivity(PDFResourceActivity.class, pdf).setup();
        assertTrue(ShadowLog.getLogsForTag("PDFView").get(0).msg.contains("load pdf error"));

        // Only the intent's file path is checked; the video viewer is not built.
        clickRow(activity, "Morning video");
        Intent video = started(activity, VideoActivity.class);
        assertEquals(dataPath("morning.mp4"), video.getStringExtra("filename"));

        // Back returns to the two top-level folders.
        activity.findViewById(R.id.btn_back).performClick();
        clickRow(activity, "Daily readings");
        clickRow(activity, "Day 1: Light");
        assertTrue(waitForPage(activity, "A made-up reading for the first day."));
        // Reading 21 of volume 1202 starts unticked.
        assertFalse(Completed.isDevoCompleted(1202, 21));
        // "Mark as read" ticks the reading and offers the daily reminder once.
        tapLink(page(activity, "A made-up reading for the first day."), "complete");
        // A short pause lets the tap's work reach the completed store and the dialog.
        AppDriver.waitFor(() -> false, 200);
        assertTrue(Completed.isDevoCompleted(1202, 21));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ReminderDialog && d.isShowing());
        assertTrue(Volumes.getLocal(1202).getCompleted().contains("devo://1202/21"));
        // Tapping it again unticks it; the reminder is not offered a second time.
        d.dismiss();
        tapLink(page(activity, "A made-up reading for the first day."), "complete");
        AppDriver.waitFor(() -> false, 200);
        assertFalse(Completed.isDevoCompleted(1202, 21));
        // The latest dialog is still the one that was dismissed, which shows no new reminder was
        // created.
        assertTrue(ShadowDialog.getLatestDialog() == d && !d.isShowing());
    }
}
