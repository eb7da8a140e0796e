/*
 * Drives the library drawer of MainActivity under Robolectric through a reader's steps: opening
 * the store, opening a product page, buying, streaming, downloading, installing and removing a
 * volume. Each test starts from AppDriver.startToReading and openLibrary, then acts on list rows
 * found by their visible name. Outcomes are checked on screen through AppDriver.screenText and in
 * the model through Volumes, Licenses and AppSingleton. Robolectric does not run the services the
 * app starts, so runServices builds and starts them after each action that queues one. Waits poll
 * AppDriver.waitFor with a timeout in milliseconds.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.network.DownloadService;
import com.lanmeria.bible.network.QueueingDownloadService;
import com.lanmeria.bible.settings.SettingsActivity;
import com.lanmeria.bible.studymode.StudyModeChapter;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.widgets.NetworkImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library: browse, product detail, buy, trial, download and install, stream, remove. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * The two store products the tests use. The assertions below show FREE installing as volume 61
     * and PAID as the product checked under 1201.
     */
    private static final String FREE = "Plain Sample Bible", PAID = "Sample Study Notes";

    @Test
    public void listsTheProductListWithIconsAndInstalledVolumes() {
        MainActivity activity = openLibrary();
        String shown = AppDriver.screenText(activity);
        // Both tests start from a known state: the volume being read is already in My Content, and
        // the free product is not.
        assertTrue(shown, installed(activity, "Sample Bible") && !installed(activity, FREE));
        // screenText renders each row's texts in brackets, so a product row followed by its
        // publisher reads "[name][publisher]".
        assertTrue(shown, shown.contains("[Store]") && shown.contains("[" + FREE + "][Stand-in Press]") && shown.contains("[" + PAID + "][Stand-in Press]"));
        // The icon fetches go through services the activity queued, and they only run when started
        // here.
        runServices(activity);
        // The icon counts as loaded once the row's NetworkImageView holds a BitmapDrawable; the
        // wait polls for up to 5 s.
        assertTrue(AppDriver.waitFor(() -> ((NetworkImageView) row(activity, FREE).findViewById(R.id.volumeIcon)).getDrawable() instanceof BitmapDrawable, 5000));
        // The fetched thumbnail is also kept as a file in the temp folder, named after volume 61.
        assertTrue(new File(Disk.getTempFolder(), "61-thumbnail-image.png").isFile());
    }

    @Test
    public void paidProductShowsItsDescriptionAndBuyingLeavesItLocked() {
        MainActivity activity = openLibrary();
        // clickRow returns performItemClick's result, which is true only when a listener handled
        // the tap.
        assertTrue(clickRow(activity, PAID));
        // The description is filled in after the page opens, so it is polled rather than read at
        // once.
        assertTrue(AppDriver.waitFor(() -> text(activity, R.id.description).startsWith("Made-up study notes"), 5000));
        assertEquals(PAID, text(activity, R.id.name));
        Button buy = activity.findViewById(R.id.buyButton);
        // The price comes from the product list until the store stand-in (no prices) has answered.
        assertTrue(buy.getText().toString(), buy.getText().toString().matches(activity.getString(R.string.buy) + "( \\$4\\.99)?"));
        // The licence server refuses the trial lookup: no Try button.
        assertEquals(View.GONE, activity.findViewById(R.id.tryButton).getVisibility());

        // Without a condition that can hold, waitFor simply runs the app for the full second so
        // any purchase callbacks can finish.
        buy.performClick();
        AppDriver.waitFor(() -> false, 1000);
        // Neither a licence nor a local volume appears, so the purchase left the product locked.
        assertFalse(Licenses.hasAccessToVolume(1201));
        assertNull(Volumes.getLocal(1201));
    }

    @Test
    public void streamingWithoutATrialShowsTheProductAgain() {
        MainActivity activity = openLibrary();
        clickRow(activity, FREE);
        // The product page has opened once tryButton exists; for the free product that button
        // reads Stream.
        assertTrue(AppDriver.waitFor(() -> activity.findViewById(R.id.tryButton) != null, 3000));
        assertEquals(activity.getString(R.string.stream), text(activity, R.id.tryButton));
        activity.findViewById(R.id.tryButton).performClick();
        // The trial lookup is refused (0 days): online, the product page opens again; nothing streams.
        assertTrue(AppDriver.waitFor(() -> activity.findViewById(R.id.tryButton) != null, 5000));
        // The reference still points at volume 9, the one open before, so nothing began streaming.
        assertEquals(9, AppSingleton.getReference().volume.identifier);

        // Offline, the code's message about the licence server shows instead.
        shadowOf((android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network info, the app sees the device as offline. Tapping Stream again
        // now shows the licence-server message and still leaves volume 9 open.
        activity.findViewById(R.id.tryButton).performClick();
        assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(activity).contains("unable to contact the license server for " + FREE), 5000));
        assertEquals(9, AppSingleton.getReference().volume.identifier);
    }

    @Test
    public void downloadsInstallsAndReadsTheFreeVolume() {
        MainActivity activity = openLibrary();
        download(activity);
        // The service's finished intent reaches the running activity.
        Intent[] done = new Intent[1];
        // getNextStartedActivity pops started intents in order, so the poll skips any without a
        // volume extra until the download service's intent arrives; done[0] keeps the last one
        // popped.
        assertTrue(AppDriver.waitFor(() -> (done[0] = shadowOf(activity).getNextStartedActivity()) != null && done[0].hasExtra("volume"), 5000));
        assertEquals(61, done[0].getIntExtra("volume", 0));
        // Robolectric does not deliver this intent to the running activity, so the test hands it
        // over through onNewIntent before waiting for the install to show.
        activity.onNewIntent(done[0]);
        assertTrue(AppDriver.waitFor(() -> installed(activity, FREE), 5000));

        assertTrue(clickRow(activity, FREE));
        // Opening the installed row switches the reference to volume 61. The chapter's HTML is
        // then searched with its tags stripped.
        assertTrue(AppDriver.waitFor(() -> AppSingleton.getReference().volume.identifier == 61 && pageHas(activity, "first sample verse"), 10000));
        // isLocal shows the text comes from the installed copy, unlike the isRemote check in the
        // streaming test.
        assertTrue(AppSingleton.getReference().volume.isLocal());
    }

    @Test
    public void aLicenceNamingAMissingZipReportsTheFailureAndInstallsNothing() throws Exception {
        MainActivity activity = openLibrary();
        // Made up: the licence names a zip the server doesn't have (404).
        String licence = "/content/products-list/license-61.json";
        // The licence answer for volume 61 is replaced by JSON with a url and a size that points
        // at a zip the server answers with 404.
        serve(licence, "{\"url\": \"" + AppDriver.serverUrl() + "/content/downloads/61-v2.zip\", \"size\": 4096}");
        // The expected notification text is the app's generic error string, a space, then the
        // numeric value of DownloadManager.ERROR_UNKNOWN.
        String failed = activity.getString(R.string.error_unknown) + " " + DownloadManager.ERROR_UNKNOWN;
        Intent[] done = new Intent[1];
        try {
            startDownload(activity);
            // The Http fallback tries three times with a real 10 s sleep after each failure.
            assertTrue(AppDriver.waitFor(() -> (done[0] = shadowOf(activity).getNextStartedActivity()) != null && done[0].hasExtra("volume"), 45000));
        } finally {
            // The server object is held in a system property, so the licence answer is restored in
            // finally to keep it out of later tests even when the wait fails.
            serve(licence, null);
        }
        // The failure notification is posted under id 61, the volume's identifier.
        Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(61);
        assertEquals(failed, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Delivering the finished intent after a failure still installs nothing: no local volume
        // and no My Content row.
        activity.onNewIntent(done[0]);
        AppDriver.waitFor(() -> false, 500);
        assertNull(Volumes.getLocal(61));
        assertFalse(installed(activity, FREE));
    }

    @Test
    public void streamsTheFreeVolumeWhileItDownloads() {
        MainActivity activity = openLibrary();
        clickRow(activity, FREE);
        AppDriver.waitFor(() -> activity.findViewById(R.id.buyButton) != null, 3000);
        // No runServices follows this tap, so the row shows Downloading while the download itself
        // has not run.
        activity.findViewById(R.id.buyButton).performClick();
        assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(activity).contains("[" + FREE + "][Downloading...]"), 3000));
        // The download service has not run yet; the volume opens from the server's chapters.
        assertTrue(clickRow(activity, FREE));
        assertTrue(AppDriver.waitFor(() -> AppSingleton.getReference().volume.identifier == 61 && pageHas(activity, "first sample verse"), 10000));
        // isRemote shows the chapters were read from the server and not from an installed copy.
        assertTrue(AppSingleton.getReference().volume.isRemote());
    }

    @Test
    public void removesAnInstalledVolumeAndOpensSettings() {
        MainActivity activity = openLibrary();
        download(activity);
        assertTrue(AppDriver.waitFor(() -> installed(activity, FREE), 5000));
        // The install path is saved now because the local record is gone after removal, and the
        // files must be checked afterwards.
        String path = Volumes.getLocal(61).path;

        // The volume being read can't be removed: the code says so.
        longClickRow(activity, "Sample Bible");
        // Long-clicking the open volume yields a dialog with its name formatted into
        // delete_volume_msg_error; OK closes it.
        assertTrue(AppDriver.screenText(activity).contains(String.format(activity.getString(R.string.delete_volume_msg_error), "Sample Bible")));
        clickDialogButton(activity.getString(R.string.ok));

        // The free volume is not open, so its long click asks for confirmation, and Yes deletes
        // the record and its files.
        longClickRow(activity, FREE);
        clickDialogButton(activity.getString(R.string.yes));
        // Half a second of running lets the deletion finish before the checks.
        AppDriver.waitFor(() -> false, 500);
        assertNull(Volumes.getLocal(61));
        assertFalse(new File(path).exists());
        assertFalse(installed(activity, FREE));

        activity.findViewById(R.id.btn_settings).performClick();
        // Robolectric does not launch the started activity, so only the intent's target class is
        // checked.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- the person's steps ----

    private static MainActivity openLibrary() {
        // Once loaded, the translation drawer lists a Store group. If it never appears, the
        // failure message carries the screen text.
        MainActivity activity = AppDriver.startToReading();
        activity.findViewById(R.id.translationDrawerButton).performClick();
        if (!AppDriver.waitFor(() -> row(activity, "Store") != null, 10000)) {
            throw new AssertionError("no store: " + AppDriver.screenText(activity));
        }
        clickRow(activity, "Store");
        // The result of this wait is not checked; tests that need the FREE row fail later on their
        // own asserts if it never shows.
        AppDriver.waitFor(() -> row(activity, FREE) != null, 2000);
        return activity;
    }

    /** Taps Download on the free volume's page and runs the download service it starts. */
    private static void download(MainActivity activity) {
        startDownload(activity);
        // Waits up to 20 s for volume 61 to be registered locally, so callers can use it as soon
        // as this returns.
        assertTrue(AppDriver.waitFor(() -> Volumes.getLocal(61) != null, 20000));
    }

    private static void startDownload(MainActivity activity) {
        clickRow(activity, FREE);
        AppDriver.waitFor(() -> activity.findViewById(R.id.buyButton) != null, 3000);
        // The buy button reads Download only on a free product's page, so this catches the wrong
        // page being open.
        assertEquals(activity.getString(R.string.download), text(activity, R.id.buyButton));
        activity.findViewById(R.id.buyButton).performClick();
        runServices(activity);
    }

    /** Serves body (null: the server's own answer again) at a content path of the stand-in server, outside the sandbox. */
    private static void serve(String path, String body) throws Exception {
        // The returned URL is unused; the call comes first so the server exists before its object
        // is looked up below.
        AppDriver.serverUrl();
        Object server = System.getProperties().get("lanmeria.standin");
        // Reflection is used because the server object lives outside Robolectric's sandbox class
        // loader and cannot be cast to a type seen here. A null body is passed as null bytes.
        server.getClass().getMethod("serve", String.class, byte[].class).invoke(server, path, body == null ? null : body.getBytes("UTF-8"));
    }

    /** Runs the services the app started, as Android would. */
    private static void runServices(MainActivity activity) {
        Intent service;
        // Drains the queue of started services, giving each a fresh start id from 1. Any service
        // that is not DownloadService is run as QueueingDownloadService.
        for (int id = 1; (service = shadowOf(activity).getNextStartedService()) != null; id++) {
            if (service.getComponent().getClassName().equals(DownloadService.class.getName())) {
                // create and then startCommand follow the order Android uses to start a service.
                Robolectric.buildService(DownloadService.class, service).create().startCommand(0, id);
            } else {
                Robolectric.buildService(QueueingDownloadService.class, service).create().startCommand(0, id);
            }
        }
    }

    /** True when the My Content group lists the volume. */
    private static boolean installed(MainActivity activity, String name) {
        String shown = AppDriver.screenText(activity);
        int mine = shown.indexOf("[My Content]");
        // "[My Content]" comes before "[Store]" in the screen text, so the slice between the two
        // headers is the My Content group. The Store header must be shown, or the substring end
        // becomes -1 and throws.
        return mine >= 0 && shown.substring(mine, shown.indexOf("[Store]", mine)).contains("[" + name + "]");
    }

    private static String text(MainActivity activity, int id) {
        TextView v = activity.findViewById(id);
        // A missing view yields "" so waits can poll before the page exists.
        return v == null ? "" : v.getText().toString();
    }

    private static boolean pageHas(MainActivity activity, String words) {
        StudyModeChapter page = AppDriver.readingPage(activity);
        WebView web = page == null ? null : page.findViewById(R.id.bibleText);
        // getLastLoadDataWithBaseURL holds the last HTML given to the WebView. Tags are removed so
        // words split by markup still match.
        return web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("<[^>]+>", "").contains(words);
    }

    /** The list row showing this text (a group or a volume), laid out as the drawer shows it. */
    private static View row(MainActivity activity, String text) {
        ExpandableListView list = activity.findViewById(android.R.id.list);
        if (list == null) {
            return null;
        }
        // Robolectric does not lay views out by itself, so the list is measured and laid out at
        // 480 by 4000 px to create its child rows. Only rows that fit in that height become
        // children and can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Group rows and volume rows both show their text in volumeName, so one search finds
            // either.
            TextView name = list.getChildAt(i).findViewById(R.id.volumeName);
            if (name != null && name.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean clickRow(MainActivity activity, String text) {
        ExpandableListView list = activity.findViewById(android.R.id.list);
        View row = row(activity, text);
        // The flat position and the adapter's item id at that position are what a real tap would
        // pass to the listener.
        int pos = list.getPositionForView(row);
        return list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
    }

    private static void longClickRow(MainActivity activity, String text) {
        ExpandableListView list = activity.findViewById(android.R.id.list);
        View row = row(activity, text);
        int pos = list.getPositionForView(row);
        // The long-click listener is called directly with a long press's arguments, then the
        // dialog it opens is awaited for up to 2 s.
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000);
    }

    private static void clickDialogButton(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only clickable TextViews whose text matches the label ignoring case are taken, so a
        // title or message with the same words is not picked.
        View b = find(d.getWindow().getDecorView(), label);
        assertNotNull(label + ": " + AppDriver.texts(d.getWindow().getDecorView()) + d.isShowing(), b);
        b.performClick();
        // A short run lets the click's effects finish before the caller checks them.
        AppDriver.waitFor(() -> false, 200);
    }

    private static View find(View v, String label) {
        return AppDriver.find(v, x -> x instanceof TextView && ((TextView) x).getText().toString().equalsIgnoreCase(label) && x.hasOnClickListeners());
    }
}
