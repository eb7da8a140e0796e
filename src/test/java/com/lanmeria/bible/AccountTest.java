/*
 * Robolectric tests that drive the app's account screens end to end against the local HTTP server
 * whose address AppDriver.serverUrl() gives. They open settings, follow the login fragment from
 * page to page, type into fields, press dialog buttons, and poll with AppDriver.waitFor until
 * background work has landed. Server state is set up and checked directly over HTTP (register,
 * activate, sync3). Reading-time rows are checked by reflection into AppDriver's server object.
 * Mails the server sends are found in everything printed to System.out, which the static
 * initializer copies into OUT. Prefs and the server's accounts are shared, so the email-based
 * tests each use their own address.
 */
package com.lanmeria.bible;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lanmeria.bible.facebook.FBActivity;
import com.lanmeria.bible.login.SignInPage;
import com.lanmeria.bible.login.SignUpPage;
import com.lanmeria.bible.login.VerificationPage;
import com.lanmeria.bible.login.WelcomePage;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Completed;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlights;
import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.settings.SettingsActivity;
import com.lanmeria.bible.settings.SettingsItem;
import com.lanmeria.bible.util.Prefs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Covers local validation, a failed sign-in and the forgot-password mode, then a successful
     * sign-in, all reached through the Sign in row of settings.
     */
    @Test
    public void signsInThroughSettingsAfterMistakesAndAPasswordReset() {
        String email = "reader.one@account.test";
        activatedAccount(email, "first-pass");
        MainActivity activity = AppDriver.startToReading();
        openLogIn(activity);
        click(loginPage(activity, WelcomePage.class), R.id.bLanmeriaAccount);
        SignInPage page = loginPage(activity, SignInPage.class);

        // With both fields empty, the email check shows its dialog at once, without waiting for
        // the server.
        click(page, R.id.bSignIn);
        assertTrue(dialogText().contains("Invalid e-mail"));
        pressDialog("OK");

        // This address differs from the registered one only in letter case.
        type(page, R.id.etEmail, "Reader.One@account.test");
        type(page, R.id.etPwd, "wrong-pass");
        click(page, R.id.bSignIn);
        AppDriver.waitFor(() -> dialogText().contains("Sign-in failed"), 10000);
        assertTrue(dialogText().contains("Check your email and password and try again."));
        pressDialog("OK");
        // A failed sign-in must leave no email stored in Prefs.
        assertNull(Prefs.stringGet("email"));

        // Forgot password: an unknown address, then the account's own
        click(page, R.id.bForgot);
        // Forgot mode hides the password field, so bSignIn now asks the server for a reset mail
        // instead of signing in.
        assertEquals(View.GONE, page.getView().findViewById(R.id.etPwd).getVisibility());
        type(page, R.id.etEmail, "nobody@account.test");
        click(page, R.id.bSignIn);
        AppDriver.waitFor(() -> dialogText().contains("E-mail not found"), 10000);
        pressDialog("OK");
        type(page, R.id.etEmail, email);
        click(page, R.id.bSignIn);
        AppDriver.waitFor(() -> dialogText().contains("Password sent"), 10000);
        assertTrue(mail(email).contains("reset your password"));
        pressDialog("OK");
        // Once the reset mail is sent, the page is back in sign-in mode with the password field
        // shown.
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.etPwd).getVisibility());

        type(page, R.id.etPwd, "first-pass");
        click(page, R.id.bSignIn);
        assertTrue(AppDriver.waitFor(() -> dialogText().contains("Signed in."), 10000));
        pressDialog("OK");
        // Signed in means both conditions hold: a first sync has stamped time_last_sync, and the
        // login fragment has left loginFrame.
        assertTrue(AppDriver.waitFor(() -> Prefs.longGet("time_last_sync") > 0 && loginFragment(activity) == null, 10000));
        assertEquals(email, Prefs.stringGet("email"));
    }

    /**
     * Covers sign-up validation, the confirmation dialog, the verification page's resend path, and
     * activation through the mailed link.
     */
    @Test
    public void createsAnAccountThatIsVerifiedThroughItsMail() {
        String email = "reader.two@account.test";
        MainActivity activity = AppDriver.startToReading();
        openLogIn(activity);
        click(loginPage(activity, WelcomePage.class), R.id.bCreatAccount);
        SignUpPage page = loginPage(activity, SignUpPage.class);
        type(page, R.id.etEmail, email);
        // "abc" is refused by the page as an invalid password.
        type(page, R.id.etPassword, "abc");
        click(page, R.id.bSignUp);
        assertTrue(dialogText().contains("Invalid password"));
        pressDialog("OK");

        type(page, R.id.etPassword, "second-pass");
        click(page, R.id.bSignUp);
        // The confirmation dialog repeats the address. Pressing "Yes" creates the account and
        // moves to the verification page.
        assertTrue(dialogText().contains(email));
        pressDialog("Yes");
        VerificationPage verify = loginPage(activity, VerificationPage.class);
        assertTrue(AppDriver.texts(verify.getView()).contains(email));
        assertTrue(mail(email).contains("activate your account"));

        // Still not activated: the page keeps asking, then offers to resend the mail
        View didNotWork = verify.getView().findViewById(R.id.bDidNotWork);
        // bDidNotWork only appears after the page has gone on without activation, so this wait
        // allows up to 20 s of looper time.
        assertTrue(AppDriver.waitFor(() -> didNotWork.getVisibility() == View.VISIBLE, 20000));
        // The current mail count lets the resend be checked as exactly one extra mail.
        int mails = mails(email);
        didNotWork.performClick();
        pressDialog("Resend e-mail");
        assertTrue(AppDriver.waitFor(() -> dialogText().contains("E-mail sent."), 10000));
        pressDialog("OK");
        assertEquals(mails + 1, mails(email));

        // The account is activated on the server while the app still shows the verification page,
        // which must then show bVerified.
        openLink(email);
        View verified = verify.getView().findViewById(R.id.bVerified);
        assertTrue(AppDriver.waitFor(() -> verified.getVisibility() == View.VISIBLE, 10000));
        verified.performClick();
        assertTrue(AppDriver.waitFor(() -> Prefs.longGet("time_last_sync") > 0 && loginFragment(activity) == null, 10000));
        assertEquals(email, Prefs.stringGet("email"));
    }

    @Test
    public void signsInWithFacebookAndSignsOut() {
        MainActivity activity = AppDriver.startToReading();
        openLogIn(activity);
        click(loginPage(activity, WelcomePage.class), R.id.bFacebook);
        // FBActivity is started for a result. It is built from that intent and run until it
        // finishes, and its result code and intent are then handed back to the main activity as
        // the system would.
        Intent fb = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity fbActivity = Robolectric.buildActivity(FBActivity.class, fb).setup().get();
        AppDriver.waitFor(fbActivity::isFinishing, 5000);
        shadowOf(activity).receiveResult(fb, shadowOf(fbActivity).getResultCode(), shadowOf(fbActivity).getResultIntent());

        VerificationPage verify = loginPage(activity, VerificationPage.class);
        View verified = verify.getView().findViewById(R.id.bVerified);
        assertTrue(AppDriver.waitFor(() -> verified.getVisibility() == View.VISIBLE, 10000));
        // The external id from the Facebook flow is stored before verification completes.
        assertEquals("fb-standin1", Prefs.stringGet("externalId"));
        verified.performClick();
        assertTrue(AppDriver.waitFor(() -> Prefs.longGet("time_last_sync") > 0 && loginFragment(activity) == null, 10000));
        assertEquals("test.reader@example.com", Prefs.stringGet("email"));

        SettingsActivity settings = openSettings(activity);
        // settingsRow matches by prefix, and the sign-out row's title carries the signed-in
        // address. Its confirmation dialog is accepted with OK.
        settingsRow(settings, "Sign Out (test.reader@example.com)");
        pressDialog("OK");
        assertTrue(AppDriver.waitFor(() -> dialogText().contains("You have been signed out."), 10000));
        // Signing out clears both the email and the external id.
        assertNull(Prefs.stringGet("email"));
        assertNull(Prefs.stringGet("externalId"));
    }

    /**
     * Items made before any account exists are uploaded at the first sign-in. The test then checks
     * a local deletion with reading time, a deletion received from another device, a wipe and
     * restore, and a sync refused after a password change.
     */
    @Test
    public void syncsItemsMadeHereAndDeletionsBothWays() throws Exception {
        String email = "reader.three@account.test", password = "third-pass";
        activatedAccount(email, password);
        MainActivity activity = AppDriver.startToReading();
        // Every item below refers to the volume of the current reading reference.
        Volume bible = AppSingleton.getReference().volume;
        Folder folder = new Folder();
        folder.parentIdentifier = Folder.FOLDERID_ROOT;
        folder.title = "Trips";
        StorageNodes.add(folder, true);
        Note note = new Note();
        note.parentIdentifier = folder.identifier;
        note.text = "Packing list\nsandals";
        note.save();
        Bookmark mark = new Bookmark();
        mark.parentIdentifier = Folder.FOLDERID_ROOT;
        mark.reference = Reference.referenceWithBookChapterVerseVolume(1, 1, 3, bible);
        mark.title = "Genesis 1:3";
        mark.description = "";
        mark.uri = mark.reference.toURI();
        StorageNodes.add(mark, true);
        // This highlight is later found on the server by cl 2, and locally through
        // getHighlights(bible.identifier, 1, 1, 1).
        Highlights.addWithColor(2, bible, 1, 1, 1, 0, 2);
        MarginNote margin = new MarginNote();
        margin.reference = Reference.referenceWithBookChapterVerseVolume(1, 1, 2, bible);
        margin.text = "seen in the margin";
        margin.save();
        Completed.toggleDevoCompleted(bible.identifier, 77);
        // Each save schedules a sync 5 s on; it finds no account yet, and then the person signs in
        AppDriver.waitFor(() -> false, 5500);

        signIn(activity, email, password);
        // serverItems reads the account as a fresh device would. item matches by type number t and
        // a field prefix: 0 folder title, 2 note title, 3 margin text, 6 devo, 1 bookmark, 4
        // highlight color.
        JSONArray items = serverItems(email, password);
        assertNotNull(item(items, 0, "ti", "Trips"));
        assertNotNull(item(items, 2, "ti", "Packing list"));
        assertNotNull(item(items, 3, "te", "seen in the margin"));
        assertNotNull(item(items, 6, "p", "77"));
        // A live bookmark has d 0. After the local delete is synced, the same item must have d 1.
        assertEquals(0, item(items, 1, "ti", "Genesis 1:3").getInt("d"));
        // Kept so it can be sent back below as a change made on another device.
        JSONObject highlight = item(items, 4, "cl", "2");

        // Deleted here and read for 90 s: both sent by "Sync now" in settings, the reading time then cleared
        StorageNodes.remove(StorageNodes.nodeWithIdentifier(mark.identifier));
        // A reading-time row of 90 seconds is written straight into the heatmap table. Once a sync
        // has sent it, the local table must be empty.
        AppSingleton.getHeatmapDB().execSQL("insert into heatmap (volumeId, itemId, date, inSub, seconds) values (?, ?, ?, 0, ?)",
                new Object[]{bible.identifier, 257, 20240101, 90});
        // Clicking the "Last sync" row runs a sync at once.
        settingsRow(openSettings(activity), "Last sync");
        assertTrue(AppDriver.waitFor(() -> DatabaseUtils.queryNumEntries(AppSingleton.getHeatmapDB(), "heatmap") == 0, 10000));
        assertEquals(1, item(serverItems(email, password), 1, "ti", "Genesis 1:3").getInt("d"));
        // serverHeatmap reads the server's stored rows by reflection. Exactly one row is expected.
        assertEquals(1, serverHeatmap(email).size());

        // Deleted on another device, received by the timed sync when the app comes back
        highlight.put("d", 1).put("m", highlight.getLong("m") + 10);
        // Sent with a different deviceid, so the app receives it as a change made elsewhere.
        http("PUT", "/api/sync3", new JSONObject().put("email", email).put("password", password).put("deviceid", "other-device")
                .put("items", new JSONArray().put(highlight)).toString());
        // The last sync is set two hours back, then the activity pauses and resumes. The highlight
        // must vanish locally.
        Prefs.longSet("time_last_sync", System.currentTimeMillis() - 2 * 3600 * 1000);
        backFromElsewhere(activity);
        assertTrue(AppDriver.waitFor(() -> Highlights.getHighlights(bible.identifier, 1, 1, 1).length == 0, 10000));

        // All local data deleted (which signs out), then signed in again: the items come back
        SettingsActivity settings = openSettings(activity);
        settingsRow(settings, "Delete all data");
        pressDialog("Delete");
        // Deleting all data also signs out, so the wait is on the stored email clearing.
        AppDriver.waitFor(() -> Prefs.stringGet("email") == null, 10000);
        assertNull(StorageNodes.nodeWithIdentifier(folder.identifier));
        signIn(activity, email, password);
        assertEquals("Trips", StorageNodes.nodeWithIdentifier(folder.identifier).title);
        assertEquals("Packing list", StorageNodes.nodeWithIdentifier(note.identifier).title);
        assertEquals("seen in the margin", MarginNotes.get(margin.identifier).text);
        assertTrue(Completed.isDevoCompleted(bible.identifier, 77));
        // The bookmark and highlight deleted earlier stay absent after the restore, matching the
        // server's d 1 entries.
        assertNull(StorageNodes.nodeWithIdentifier(mark.identifier));
        assertEquals(0, Highlights.getHighlights(bible.identifier, 1, 1, 1).length);

        // The password was changed elsewhere: "Sync now" is refused and the account is signed out
        Prefs.stringSet("password", "changed-elsewhere");
        settings = openSettings(activity);
        settingsRow(settings, "Last sync");
        // On the refused sync the settings activity finishes. Its result is handed to the main
        // activity, which must then show the "Sync is off" dialog and clear the email.
        assertTrue(AppDriver.waitFor(settings::isFinishing, 10000));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, shadowOf(settings).getResultCode(), null);
        assertTrue(AppDriver.waitFor(() -> dialogText().contains("Sync is off"), 5000));
        assertNull(Prefs.stringGet("email"));
    }

    // ---- helpers ----

    /** The person leaves the app and comes back to it: the activity pauses and resumes. */
    @SuppressWarnings("unchecked")
    private static void backFromElsewhere(MainActivity activity) throws Exception {
        // ActivityController's constructor that takes an existing activity and intent is opened
        // with setAccessible. This lets the running MainActivity be paused and resumed instead of
        // building a new one.
        Constructor<?> c = ActivityController.class.getDeclaredConstructor(Activity.class, Intent.class);
        c.setAccessible(true);
        ((ActivityController<MainActivity>) c.newInstance(activity, activity.getIntent())).pause().resume();
    }

    /**
     * The successful path of the first test, without mistakes. It returns once the first sync has
     * run and the login fragment has closed.
     */
    private static void signIn(MainActivity activity, String email, String password) {
        openLogIn(activity);
        click(loginPage(activity, WelcomePage.class), R.id.bLanmeriaAccount);
        SignInPage page = loginPage(activity, SignInPage.class);
        type(page, R.id.etEmail, email);
        type(page, R.id.etPwd, password);
        click(page, R.id.bSignIn);
        assertTrue(AppDriver.waitFor(() -> dialogText().contains("Signed in."), 10000));
        pressDialog("OK");
        assertTrue(AppDriver.waitFor(() -> Prefs.longGet("time_last_sync") > 0 && loginFragment(activity) == null, 10000));
    }

    /** Settings, its "Sign in" row, and the result back in the main screen. */
    private static void openLogIn(MainActivity activity) {
        SettingsActivity settings = openSettings(activity);
        settingsRow(settings, "Sign in");
        // The settings result is delivered to the main activity by hand, using the intent that
        // started settings. The main activity should then put the welcome page into loginFrame.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, shadowOf(settings).getResultCode(), null);
        AppDriver.waitFor(() -> loginFragment(activity) != null, 5000);
    }

    private static SettingsActivity openSettings(MainActivity activity) {
        // peek rather than get leaves the started intent queued, so openLogIn and the last test
        // can later take it with getNextStartedActivityForResult to deliver the result.
        activity.showSettings();
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void settingsRow(SettingsActivity settings, String title) {
        ListView list = settings.getListView();
        // The first row whose title starts with title is clicked, which lets "Last sync" or "Sign
        // Out (...)" match titles that carry more text. A missing row throws AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingsItem) list.getAdapter().getItem(i)).title.startsWith(title)) {
                SettingsActivity.listItemClick(settings, list, i);
                return;
            }
        }
        throw new AssertionError("no settings row " + title);
    }

    private static Fragment loginFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.loginFrame);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T loginPage(MainActivity activity, Class<T> type) {
        // Waits up to 5 s for the page type, then asserts so that a wrong page fails with the
        // shown fragment in the message.
        AppDriver.waitFor(() -> type.isInstance(loginFragment(activity)), 5000);
        Fragment f = loginFragment(activity);
        assertTrue("showing " + f, type.isInstance(f));
        return (T) f;
    }

    private static void click(Fragment page, int id) {
        // performClick returns false when the view has no click listener, which fails the test.
        // The following 300 ms of looper time lets the click's posted work run.
        assertTrue(page.getView().findViewById(id).performClick());
        AppDriver.waitFor(() -> false, 300);
    }

    private static void type(Fragment page, int id, String text) {
        ((EditText) page.getView().findViewById(id)).setText(text);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives "" when there is no dialog or the latest one is closed, so callers' contains
        // checks return false instead of throwing.
        return d != null && d.isShowing() ? AppDriver.texts(d.getWindow().getDecorView()) : "";
    }

    private static void pressDialog(String label) {
        // The latest dialog must exist. Its button label is compared ignoring case.
        Button b = button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        assertNotNull("no button " + label + " in " + dialogText(), b);
        b.performClick();
        AppDriver.waitFor(() -> false, 300);
    }

    private static Button button(View v, String label) {
        return (Button) AppDriver.find(v, x -> x instanceof Button && ((Button) x).getText().toString().equalsIgnoreCase(label));
    }

    // ---- the stand-in server's mail and accounts ----

    /** What the process prints, where the stand-in server's mail shows. */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    static {
        // The original console stream is captured first. The replacement writes each byte to both
        // the console and OUT and flushes automatically. It is installed once, when the class
        // loads.
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                console.write(b);
                OUT.write(b);
            }
        }, true));
    }

    /** The newest mail the server sent to this address. */
    private static String mail(String email) {
        // Returns the newest mail for the address, from "mail to <email>: " to the next newline,
        // or "" when there is none.
        String all = new String(OUT.toByteArray(), StandardCharsets.UTF_8);
        int at = all.lastIndexOf("mail to " + email + ": ");
        return at < 0 ? "" : all.substring(at, all.indexOf('\n', at));
    }

    private static int mails(String email) {
        // A split with limit -1 keeps trailing empty parts, so n occurrences give n+1 parts. For
        // example, two mails give 3 parts and a count of 2. Pattern.quote makes the dots in the
        // address match only literally.
        return new String(OUT.toByteArray(), StandardCharsets.UTF_8).split("mail to " + Pattern.quote(email) + ": ", -1).length - 1;
    }

    /** An account made on the server and activated through its mail's link. */
    private static void activatedAccount(String email, String password) {
        // A non-null form makes http send a POST. The activation link in the resulting mail is
        // then opened.
        http("/api/register", "email=" + email + "&password=" + password);
        openLink(email);
    }

    private static void openLink(String email) {
        // The activation URL is taken from the newest mail. The serverUrl prefix is cut off so
        // that http can put it back in front.
        Matcher m = Pattern.compile("(http://\\S+/api/activate\\S+)").matcher(mail(email));
        assertTrue(mail(email), m.find());
        assertTrue(http(m.group(1).substring(AppDriver.serverUrl().length()), null).contains("\"code\":200"));
    }

    /** Everything the server holds for the account, as a device syncing for the first time gets it. */
    private static JSONArray serverItems(String email, String password) {
        try {
            // An empty serverSyncTime and another deviceid make the reply list the account's items
            // in serverHasItems.
            String reply = http("POST", "/api/sync3", new JSONObject().put("email", email).put("password", password)
                    .put("deviceid", "other-device").put("serverSyncTime", "").toString());
            return new JSONObject(reply).getJSONArray("serverHasItems");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first item whose t equals type and whose field key starts with value, or null.
     */
    private static JSONObject item(JSONArray items, int type, String key, String value) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o.optInt("t") == type && o.optString(key).startsWith(value)) {
                return o;
            }
        }
        return null;
    }

    /** The reading-time rows the server got for the account (it has no call that gives them back). */
    @SuppressWarnings("unchecked")
    private static List<Object> serverHeatmap(String email) throws Exception {
        // Reflection path: AppDriver's static server field, then its accounts map keyed by email,
        // then that account's heatmap list.
        Field f = AppDriver.class.getDeclaredField("server");
        f.setAccessible(true);
        Object server = f.get(null);
        f = server.getClass().getDeclaredField("accounts");
        f.setAccessible(true);
        Object account = ((Map<String, Object>) f.get(server)).get(email);
        f = account.getClass().getDeclaredField("heatmap");
        f.setAccessible(true);
        return (List<Object>) f.get(account);
    }

    private static String http(String path, String form) {
        // A null form means GET; any form means POST.
        return http(form == null ? "GET" : "POST", path, form);
    }

    private static String http(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(AppDriver.serverUrl() + path).openConnection();
            c.setRequestMethod(method);
            // A body starting with { is sent as JSON. Any other body goes with the connection's
            // default content type.
            if (body != null && body.startsWith("{")) {
                c.setRequestProperty("Content-Type", "application/json");
            }
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for an HTTP error status, and that surfaces here as a
            // RuntimeException.
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
