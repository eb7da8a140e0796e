/*
 * Robolectric tests cover first-run onboarding, the prompts shown when the activity resumes,
 * update and retirement flows driven by the product list, and help from the home menu. They run
 * against an HTTP server at AppDriver.serverUrl() that the tests control through reflection.
 * Onboarding is driven through the MethodCall handler AppDriver exposes: getSettings reads the
 * defaults and complete applies the choices. Each prompt is reached by setting Prefs keys and then
 * pausing and resuming the activity. hourAgo clears the gap between prompts, while dialogText and
 * pressDialog read and answer the latest dialog. Product lists are swapped with serveProducts and
 * put back with null in finally blocks.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmeria.bible.home.HomeFragment;
import com.lanmeria.bible.login.SignInPage;
import com.lanmeria.bible.login.WelcomePage;
import com.lanmeria.bible.library.LoadProductsTask;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.retired.RetiredAppBackup;
import com.lanmeria.bible.util.Dates;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Prefs;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    @SuppressWarnings("unchecked")
    public void onboardsWithAnotherBibleAndAnAccountThenRecordsReadingTime() throws Exception {
        String email = "onboard.one@account.test";
        // The account is registered and activated before onboarding, so the credentials passed to
        // complete can sign in and a sync can follow.
        activatedAccount(email, "onboard-pass");
        MainActivity activity = onboarding();
        Object[] offered = new Object[1];
        // The handler answers through a callback; the one-element array holds its value, since a
        // lambda can only write through an effectively final reference.
        AppDriver.onboardingHandler().onMethodCall(new MethodCall("getSettings", null), v -> offered[0] = v);
        Map<String, Object> settings = (Map<String, Object>) offered[0];
        // These are the defaults before any choice; fontSize is a percentage, as font_percent
        // shows later.
        assertEquals(9, settings.get("bibleId"));
        assertEquals(100, settings.get("fontSize"));
        assertEquals(0, settings.get("darkMode"));
        assertEquals("PLAY_" + AppSingleton.APP_PREFIX, settings.get("appPrefix"));

        Map<String, Object> chosen = new HashMap<>();
        chosen.put("bibleId", 61);
        chosen.put("fontSize", 130);
        chosen.put("darkMode", 1);
        chosen.put("userName", email);
        chosen.put("pwd", "onboard-pass");
        // Each choice shows up afterwards: the Bible as the "PSB" label, 130 as font_percent,
        // darkMode 1 as night_mode, the user name as the stored email, and a sync as a non-zero
        // time_last_sync.
        complete(activity, chosen);
        assertEquals("PSB", ((TextView) activity.findViewById(R.id.translationLabel)).getText().toString());
        assertEquals(130, Prefs.intGet("font_percent"));
        assertTrue(Prefs.boolGet("night_mode"));
        assertEquals(email, Prefs.stringGet("email"));
        assertTrue(AppDriver.waitFor(() -> Prefs.longGet("time_last_sync") > 0, 10000));

        // reading time: Genesis 1 read for a while (over the 5 s that make it count), then the next chapter
        assertTrue(AppDriver.waitFor(() -> new File(Disk.getTempFolder() + "/heatmap", "61.json").exists(), 10000));
        // The 8000 ms pause keeps Genesis 1 on screen past the 5 s that count. navigateNext then
        // ends that chapter's session, and seconds() sums today's rows for volume 61 and the given
        // item.
        AppDriver.waitFor(() -> false, 8000);
        activity.navigateNext();
        assertTrue(AppDriver.waitFor(() -> seconds(61, 0x0101) >= 5, 10000));
    }

    @Test
    public void promptsAfterResumeOneAtATimeThenHelpFromHome() throws Exception {
        // A user name without a password (the harmless mistake): nothing is stored and no sync.
        Map<String, Object> chosen = new HashMap<>();
        // A user name with no pwd stores no email and starts no sync, as the null check below
        // shows.
        chosen.put("bibleId", 61);
        chosen.put("studyId", 1201);
        chosen.put("userName", "nopass@account.test");
        chosen.put("externalId", "");
        MainActivity activity = onboarding();
        complete(activity, chosen);
        assertNull(Prefs.stringGet("email"));

        // the study volume's trial: the licence server refuses, the trial has ended
        resume(activity);
        // On the first resume the study volume's trial check fails, and the prompt names it. "Not
        // now" clears AppSingleton's study volume.
        assertTrue(AppDriver.waitFor(() -> dialogText().contains("Your free trial has ended"), 10000));
        assertTrue(dialogText().contains("Sample Study Notes"));
        pressDialog("Not now");
        assertTrue(AppDriver.waitFor(() -> AppSingleton.getStudyVolume() == null, 5000));

        // premium expired (earlier use left it so)
        Prefs.boolSet("had_premium", true);
        // had_premium plus pm_expired at 1 bring up the expired prompt even with no hourAgo after
        // the trial prompt. Answering it sets pm_expired back to 0.
        Prefs.intSet("pm_expired", 1);
        resume(activity);
        assertTrue(dialogText().contains("Premium has expired."));
        pressDialog("Not now");
        assertEquals(0, Prefs.intGet("pm_expired"));

        // streaming the Bible a third time: the download offer
        hourAgo();
        // A streaming count of 3 for volume 61 brings the download offer, and answering resets the
        // count to 0.
        Prefs.intSet("streaming_counter_61", 3);
        resume(activity);
        assertTrue(dialogText().contains("Download Plain Sample Bible to read it offline?"));
        pressDialog("Not now");
        assertEquals(0, Prefs.intGet("streaming_counter_61"));

        // the fifth start asks for a rating, but not within the hour of the last prompt
        Prefs.boolSet("review", true);
        // review is set, but the previous prompt has just updated msgTime, so the first resume
        // shows nothing ("" from dialogText). Only after hourAgo does the rating prompt appear.
        // "Remind me later" clears review and leaves starts-4 at 3.
        resume(activity);
        assertEquals("", dialogText());
        hourAgo();
        resume(activity);
        assertTrue(dialogText().contains("Rate us"));
        pressDialog("Remind me later");
        assertFalse(Prefs.boolGet("review"));
        assertEquals(3, Prefs.intGet("starts-4"));

        // something made and not synced, the app first started six days ago: the sync reminder
        Folder folder = new Folder();
        // A new folder under root, together with a first start six days back, brings the sync
        // reminder; answering it sets show_sync_msg to 1.
        folder.parentIdentifier = Folder.FOLDERID_ROOT;
        folder.title = "Trips";
        StorageNodes.add(folder, true);
        Prefs.longSet("show_sync_counter", System.currentTimeMillis() - 6 * 24 * 3600000L);
        hourAgo();
        resume(activity);
        assertTrue(dialogText().contains("haven’t been synced"));
        pressDialog("Not now");
        assertEquals(1, Prefs.intGet("show_sync_msg"));

        // a product list with a newer app version and a message of its own
        serveProducts(new JSONObject(productList()).put("version", "9.0")
                .put("messages2", new JSONArray().put(new JSONObject().put("msgId", 7).put("priority", 0).put("volumeId", "61")
                        .put("requiredVolumeId", 0).put("whichUsers", ">0").put("accountHolders", -1).put("text", "A message from the product list."))));
        // The finally block puts the server's own list back, even when an assertion fails.
        try {
            // The list's version 9.0 is newer than the running 8.0.2 (the version the support mail
            // shows), so loading it sets app_update.
            reloadProducts(activity);
            assertTrue(AppDriver.waitFor(() -> Prefs.boolGet("app_update"), 10000));
            hourAgo();
            resume(activity);
            assertTrue(dialogText(), dialogText().contains("A new version is available."));
            pressDialog("OK");
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals("market://details?id=" + activity.getPackageName(), String.valueOf(store.getData()));
            assertEquals(Intent.ACTION_VIEW, store.getAction());

            // the first open of a new day shows home with the list's message
            Prefs.boolSet("show_home", true);
            // With show_home set and doy at yesterday's day of year, this resume counts as the
            // first of a new day, so home shows the list's message for volume 61.
            Prefs.intSet("doy", Dates.getDayOfYear() - 1);
            resume(activity);
            assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(activity).contains("A message from the product list."), 10000));

            // help from home's menu: the support website, then the e-mail
            help(activity);
            pressDialog("Help website");
            assertEquals("https://support.example/hc/en-us/categories/200291710-Android-Support",
                    String.valueOf(shadowOf(activity).getNextStartedActivity().getData()));
            help(activity);
            pressDialog("E-mail support");
            // The started intent carries the ACTION_SEND mail in its EXTRA_INTENT; the body starts
            // with the app name and version.
            Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("App: bible (8.0.2)"));
        } finally {
            // Null restores the server's own product list for later tests.
            serveProducts(null);
        }
        // all that reading without an account: no reading time is kept
        assertEquals(0, DatabaseUtils.queryNumEntries(AppSingleton.getHeatmapDB(), "heatmap"));
    }

    @Test
    public void newerVersionComparesEachNumber() throws Exception {
        // newerVersion is private, so it is called by reflection. The cases show dotted parts
        // compared as numbers: 2 < 10 makes "8.0.10" newer, a missing part counts as lower, equal
        // versions are not newer, 10 > 9 makes "8.9.9" older, and a non-numeric part gives false.
        Method newer = LoadProductsTask.class.getDeclaredMethod("newerVersion", String.class, String.class);
        newer.setAccessible(true);
        LoadProductsTask task = new LoadProductsTask();
        assertTrue((Boolean) newer.invoke(task, "8.0.2", "8.0.10"));
        assertTrue((Boolean) newer.invoke(task, "8.0", "8.0.1"));
        assertFalse((Boolean) newer.invoke(task, "8.0.2", "8.0.2"));
        assertFalse((Boolean) newer.invoke(task, "8.10", "8.9.9"));
        assertFalse((Boolean) newer.invoke(task, "8.0.2", "8.x"));
    }

    @Test
    public void retiredAppShowsItsMessageAndBacksUpThroughSignIn() throws Exception {
        String email = "retired.one@account.test";
        activatedAccount(email, "backup-pass");
        MainActivity activity = AppDriver.startToReading();
        JSONObject list = new JSONObject(productList());
        // The same JSONObject is changed in place by put, so each loadProducts call below replaces
        // retirementDate and serves the list with the updated appRetirement.
        JSONObject retirement = new JSONObject().put("newAppTitle", "Sample Reader Next").put("newAppAppleId", "com.example.reader.next")
                .put("hoursBetweenAlert", 24);
        try {
            // a retirement date still to come: no message
            loadProducts(activity, list.put("appRetirement", retirement.put("retirementDate", "12/31/2099")));
            resume(activity);
            assertFalse(loginFrame(activity) instanceof RetiredAppBackup);

            // A date already past shows the retirement page, whose message is built from
            // newAppTitle.
            loadProducts(activity, list.put("appRetirement", retirement.put("retirementDate", "01/15/2020")));
            resume(activity);
            assertTrue(AppDriver.waitFor(() -> loginFrame(activity) instanceof RetiredAppBackup && loginFrame(activity).getView() != null, 3000));
            View retired = loginFrame(activity).getView();
            assertEquals("This app is retired. Please move to Sample Reader Next.",
                    ((TextView) retired.findViewById(R.id.retireMessage)).getText().toString());

            // back up: sign in, the sync runs, then the message says it is done
            retired.findViewById(R.id.retireBackup).performClick();
            // Backup leads to WelcomePage; its account button then leads to SignInPage.
            assertTrue(AppDriver.waitFor(() -> loginFrame(activity) instanceof WelcomePage && loginFrame(activity).getView() != null, 3000));
            loginFrame(activity).getView().findViewById(R.id.bLanmeriaAccount).performClick();
            assertTrue(AppDriver.waitFor(() -> loginFrame(activity) instanceof SignInPage && loginFrame(activity).getView() != null, 3000));
            View signIn = loginFrame(activity).getView();
            ((EditText) signIn.findViewById(R.id.etEmail)).setText(email);
            ((EditText) signIn.findViewById(R.id.etPwd)).setText("backup-pass");
            signIn.findViewById(R.id.bSignIn).performClick();
            // After sign-in and the dialog's OK, the sync runs and RetiredAppBackup returns in its
            // finished state, "Backup complete".
            assertTrue(AppDriver.waitFor(() -> dialogText().contains("Signed in."), 10000));
            pressDialog("OK");
            assertTrue(AppDriver.waitFor(() -> Prefs.longGet("time_last_sync") > 0 && loginFrame(activity) instanceof RetiredAppBackup
                    && loginFrame(activity).getView() != null, 10000));
            View done = loginFrame(activity).getView();
            assertEquals("Backup complete", ((TextView) done.findViewById(R.id.retireTitle)).getText().toString());
            assertEquals("Your data was backed up. Open Sample Reader Next to continue.",
                    ((TextView) done.findViewById(R.id.retireMessage)).getText().toString());
            // Pressed again, retireBackup now opens the store page for newAppAppleId.
            done.findViewById(R.id.retireBackup).performClick();
            assertEquals("https://play.google.com/store/apps/details?id=com.example.reader.next",
                    String.valueOf(shadowOf(activity).getNextStartedActivity().getData()));

            // closed, it is not shown again within the day
            done.findViewById(R.id.retireClose).performClick();
            // Closing removes the page, and a resume on the same day, with hoursBetweenAlert at
            // 24, does not bring it back.
            AppDriver.waitFor(() -> false, 500);
            assertFalse(loginFrame(activity) instanceof RetiredAppBackup);
            resume(activity);
            assertFalse(loginFrame(activity) instanceof RetiredAppBackup);
        } finally {
            serveProducts(null);
        }
    }

    /** Home's menu, its help item. */
    private static void help(MainActivity activity) {
        // Opens home's more menu and finds the ListView inside the popup. It clicks every item
        // whose value is 3, since the loop does not stop at a match, then waits for the "Need
        // help?" dialog.
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.homeFrame);
        home.getView().findViewById(R.id.btnMore).performClick();
        AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 2000);
        ListView menu = (ListView) AppDriver.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ((Integer) menu.getAdapter().getItem(i) == 3) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        assertTrue(AppDriver.waitFor(() -> dialogText().contains("Need help?"), 2000));
    }

    private static Fragment loginFrame(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.loginFrame);
    }

    /**
     * A resume a day after the last product list load loads it again. A load still running (one
     * at a time, LoadProductsTask.loading, which may be an earlier test's) is waited for first.
     */
    private static void reloadProducts(MainActivity activity) {
        // Only one load runs at a time, so the static loading flag is polled for up to 15 s.
        // Setting proTime2 to 0 makes the next resume see the last load as over a day old.
        assertTrue(AppDriver.waitFor(() -> !(Boolean) ReflectionHelpers.getStaticField(LoadProductsTask.class, "loading"), 15000));
        Prefs.longSet("proTime2", 0);
        resume(activity);
    }

    /** The day's product list load on resume, from this list. */
    private static void loadProducts(MainActivity activity, JSONObject list) throws Exception {
        // The appRetirement JSON is kept as a string. Polling until app_retired equals it shows
        // that this list, not an earlier one, was loaded.
        serveProducts(list);
        String retirement = list.getJSONObject("appRetirement").toString();
        reloadProducts(activity);
        assertTrue(AppDriver.waitFor(() -> retirement.equals(Prefs.stringGet("app_retired")), 10000));
    }

    /**
     * today is the date as a yyyyMMdd integer, matching the heatmap's date column. The query sums
     * seconds for one volume, item and day, and gives 0 when the cursor has no row.
     */
    private static long seconds(int volumeId, int itemId) {
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        try (Cursor c = AppSingleton.getHeatmapDB().rawQuery("select sum(seconds) from heatmap where volumeId = ? and itemId = ? and date = ?",
                new String[]{"" + volumeId, "" + itemId, "" + today})) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** The debuggable start to onboarding; its screens offer the server's products once they are there. */
    private static MainActivity onboarding() {
        // The screens offer products only once the server's list is loaded, so the test waits up
        // to 20 s for both the handler and product 1201.
        MainActivity activity = AppDriver.launch(true);
        assertTrue(AppDriver.waitFor(() -> AppDriver.onboardingHandler() != null && Volumes.getProduct(1201) != null, 20000));
        return activity;
    }

    /** Onboarding's last screen, with these choices, to the reading page. */
    private static void complete(MainActivity activity, Map<String, Object> chosen) {
        // The callback's result is ignored. The wait lasts until the reading page has loaded.
        AppDriver.onboardingHandler().onMethodCall(new MethodCall("complete", chosen), v -> { });
        assertTrue(AppDriver.waitFor(() -> AppDriver.loadPage(AppDriver.readingPage(activity)), 20000));
    }

    /** The app goes to the background and comes back. */
    private static void resume(MainActivity activity) {
        // Calls the activity's own performPause and performResume by reflection, so the app's
        // resume checks run. The 500 ms pause lets any prompt appear before dialogText reads it.
        ReflectionHelpers.callInstanceMethod(activity, "performPause");
        ReflectionHelpers.callInstanceMethod(activity, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
        AppDriver.waitFor(() -> false, 500);
    }

    /** The last prompt was over an hour ago. */
    private static void hourAgo() {
        // Moves msgTime two hours back, past the one-hour gap that holds back the next prompt.
        Prefs.longSet("msgTime", System.currentTimeMillis() - 2 * 3600000L);
    }

    private static String dialogText() {
        // Returns "" when no dialog is showing, which lets tests assert that no prompt appeared.
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? AppDriver.texts(d.getWindow().getDecorView()) : "";
    }

    private static void pressDialog(String label) {
        // Finds the first Button whose text matches the label, ignoring case. On failure, the
        // assertion message includes the dialog's texts.
        View b = AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(label));
        assertNotNull("no button " + label + " in " + dialogText(), b);
        b.performClick();
        AppDriver.waitFor(() -> false, 300);
    }

    // ---- the stand-in server ----

    private static final String PRODUCTS = "/content/products-list/PLAY_" + AppSingleton.APP_PREFIX + ".json";

    /**
     * Reads the list from stubs/server under the same path the server answers, so tests can edit a
     * copy of the real list.
     */
    private static String productList() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/server" + PRODUCTS)), StandardCharsets.UTF_8);
    }

    /** Serves this product list in place of the server's own (null: the own one again). */
    private static void serveProducts(JSONObject list) throws Exception {
        // Calls the server's serve(String, byte[]) by reflection; null bytes ask the server for
        // its own list again.
        Object server = server();
        server.getClass().getMethod("serve", String.class, byte[].class)
                .invoke(server, PRODUCTS, list == null ? null : list.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The stand-in server (outside the test's sandbox, so reached by reflection). */
    private static Object server() {
        // serverUrl() is called for its effect and its value is dropped; only after that is the
        // server object read from the system properties.
        AppDriver.serverUrl();
        return System.getProperties().get("lanmeria.standin");
    }

    /** An account registered on the server and activated with the token of its mail. */
    @SuppressWarnings("unchecked")
    private static void activatedAccount(String email, String password) throws Exception {
        // Registration posts a form. The activation token is then read from the server's private
        // accounts map, and the activation call must answer with code 200.
        http("/api/register", "email=" + email + "&password=" + password);
        Object server = server();
        Field f = server.getClass().getDeclaredField("accounts");
        f.setAccessible(true);
        Object account = ((Map<String, Object>) f.get(server)).get(email);
        f = account.getClass().getDeclaredField("token");
        f.setAccessible(true);
        assertTrue(http("/api/activate?email=" + email + "&token=" + f.get(account), null).contains("\"code\":200"));
    }

    private static String http(String path, String form) throws Exception {
        // With a form the request is a POST with the form as its body; otherwise it is a plain
        // GET. The whole response body is returned as UTF-8 text.
        HttpURLConnection c = (HttpURLConnection) new URL(AppDriver.serverUrl() + path).openConnection();
        if (form != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
