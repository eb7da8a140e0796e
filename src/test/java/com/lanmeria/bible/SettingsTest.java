/*
 * Robolectric tests that walk through the settings screen as a user would. Most tests start
 * MainActivity at the reading screen through AppDriver, open SettingsActivity from the drawer's
 * settings button, tap rows by preference key or title and answer the dialogs that open. They then
 * check Prefs, the alarms in ShadowAlarmManager, posted notifications or the reading page's HTML.
 * SettingsActivity is built on its own from the recorded intent, so its result is handed back to
 * MainActivity by hand on close. Reminder notifications are produced by building ReminderService
 * with an alarm's saved intent and polling NotificationManager.
 */
package com.lanmeria.bible;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.lanmeria.bible.home.HomeFragment;
import com.lanmeria.bible.home.HomeTools;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Highlights;
import com.lanmeria.bible.settings.ReminderDialog;
import com.lanmeria.bible.settings.ReminderService;
import com.lanmeria.bible.settings.SettingsActivity;
import com.lanmeria.bible.settings.SettingsItem;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and daily reminders (issue 20). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Preference keys of the switch rows, each flipped once by the first test; its later check
     * that red_letter and allow_autoscroll end on and fnots ends off holds only if each starts in
     * the opposite state.
     */
    private static final String[] TOGGLES = {"red_letter", "xrefs", "fnots", "show_inline", "allow_autoscroll", "device_history",
            "clear_selection", "disable_media_buttons", "study_sync", "study_assoc", "show_home"};

    /**
     * Http.S3_ENDPOINT is static and aboutHelpUploadAndClear points it at the test server's paths,
     * so it is put back after every test to keep later tests from uploading there.
     */
    @After
    public void endpoint() {
        Http.S3_ENDPOINT = "https://%s.s3.amazonaws.com/";
    }

    /** Job 1: each toggle flips its setting; on close the reading screen reloads with them. */
    @Test
    public void togglesChangeTheirSettingsAndTheReadingScreenOnClose() {
        MainActivity activity = AppDriver.startToReading();
        SettingsActivity settings = openSettings(activity);
        ListView list = settings.getListView();

        // a harmless mistake: a tap on a section title does nothing
        click(list, settings.getString(R.string.pref_title));
        // A tap on a section title must leave the screen open, so isFinishing stays false.
        assertFalse(settings.isFinishing());
        // Each toggle is read, tapped, and then checked twice: in Prefs, and in a row view the
        // adapter builds fresh (convertView null), so the switch shows the adapter's current state
        // rather than an old child view.
        for (String pref : TOGGLES) {
            boolean was = Prefs.boolGet(pref);
            int row = click(list, pref);
            assertEquals(pref, !was, Prefs.boolGet(pref));
            assertEquals(pref, !was, ((SwitchCompat) list.getAdapter().getView(row, null, list).findViewById(R.id.checkbox)).isChecked());
        }
        assertTrue(Prefs.boolGet("red_letter") && !Prefs.boolGet("fnots") && Prefs.boolGet("allow_autoscroll"));

        // The HTML from before closing is kept so the wait can tell a reload happened: it passes
        // only once the page HTML differs and loadPage on the reading page succeeds, within 10 s.
        String before = pageHtml(activity);
        close(activity, settings);
        assertTrue(AppDriver.waitFor(() -> !pageHtml(activity).equals(before) && AppDriver.loadPage(AppDriver.readingPage(activity)), 10000));
        String html = pageHtml(activity);
        // The red-letter CSS rule and the hidden-footnote rule are what the page shows for
        // red_letter on and fnots off.
        assertTrue(html.contains(".wj { color: #c00000 !important; }"));
        assertTrue(html.contains(".fnot { display: none; }"));
        assertTrue(AppDriver.readingPage(activity).autoScrollEnabled());
    }

    /** Job 2: font size with its preview, the font and the scroll speed. */
    @Test
    public void fontSizeFontAndScrollSpeed() {
        MainActivity activity = AppDriver.startToReading();
        SettingsActivity settings = openSettings(activity);
        ListView list = settings.getListView();

        // a harmless mistake: OK without moving the bar keeps the size
        click(list, settings.getString(R.string.font_size));
        Dialog font = ShadowDialog.getLatestDialog();
        WebView preview = font.findViewById(R.id.fontExample);
        // The preview opens at the stored size, 100%, and OK without moving the bar must keep 100.
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("font-size: 100%;"));
        font.findViewById(R.id.btnOK).performClick();
        assertEquals(100, Prefs.intGet("font_percent"));

        click(list, settings.getString(R.string.font_size));
        font = ShadowDialog.getLatestDialog();
        SeekBar bar = font.findViewById(R.id.seekBar);
        press(bar, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The stored size is the bar's progress plus 75, so progress 0 means 75% and progress 25
        // means 100%; one step to the right must therefore give more than 100.
        int percent = bar.getProgress() + 75;
        assertTrue(percent > 100);
        WebView shown = font.findViewById(R.id.fontExample);
        // The preview reloads after the bar moves, so the test waits up to 3 s for the new percent
        // instead of checking at once.
        assertTrue(AppDriver.waitFor(() -> shadowOf(shown).getLastLoadDataWithBaseURL().data.contains("font-size: " + percent + "%;"), 3000));
        font.findViewById(R.id.btnOK).performClick();
        assertEquals(percent, Prefs.intGet("font_percent"));

        click(list, settings.getString(R.string.change_font));
        Dialog fonts = ShadowDialog.getLatestDialog();
        RadioGroup group = fonts.findViewById(R.id.radioGroup);
        // The first font is checked at first, and picking the second and OK stores "serif".
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        group.getChildAt(1).performClick();
        fonts.findViewById(R.id.btnOK).performClick();
        assertEquals("serif", Prefs.stringGet("fontname"));

        click(list, settings.getString(R.string.scroll_speed));
        Dialog speed = ShadowDialog.getLatestDialog();
        SeekBar speedBar = speed.findViewById(R.id.seekBar);
        // The stored speed is one more than the bar's progress, so the starting progress 6 stands
        // for speed 7, and after one step right the saved value is the new progress plus 1.
        assertEquals(6, speedBar.getProgress());
        press(speedBar, KeyEvent.KEYCODE_DPAD_RIGHT);
        speed.findViewById(R.id.btnOK).performClick();
        assertEquals(speedBar.getProgress() + 1, Prefs.intGet("as_speed"));

        close(activity, settings);
        // After closing, the reading page must reload with both the chosen percent and the serif
        // font-family rule.
        assertTrue(AppDriver.waitFor(() -> pageHtml(activity).contains("font-size: " + percent + "%;")
                && AppDriver.loadPage(AppDriver.readingPage(activity)), 10000));
        assertTrue(pageHtml(activity).contains("body { font-family: serif; }"));
    }

    /** Job 3: about, request help, upload of the user database (and its failure), clear local content. */
    @Test
    public void aboutHelpUploadAndClear() throws Exception {
        MainActivity activity = AppDriver.startToReading();
        SettingsActivity settings = openSettings(activity);
        ListView list = settings.getListView();

        click(list, settings.getString(R.string.about));
        Dialog about = ShadowDialog.getLatestDialog();
        // The About dialog shows the version text and the same device id AppSingleton reports.
        assertEquals("Version 8.0.2", ((TextView) about.findViewById(R.id.version_info)).getText().toString());
        assertEquals(AppSingleton.getDeviceId(), ((TextView) about.findViewById(R.id.deviceId)).getText().toString());
        about.dismiss();

        // A stored debug message is appended to the help mail after the question line and is then
        // cleared from Prefs.
        Prefs.stringSet(Prefs.DEBUG_MSG, "debug: sample trace");
        click(list, settings.getString(R.string.request_help));
        Intent mail = chosen(settings);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("I have the following question or comment:\n\ndebug: sample trace"));
        assertNull(Prefs.stringGet(Prefs.DEBUG_MSG));

        // the upload fails where the storage server refuses it
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // the screens started so far
        }
        // The empty loop before this takes every activity started so far off the queue, so the
        // peek after the failed upload sees only what the upload itself starts. The endpoint is a
        // format string whose %s is filled in; under /nos3/ the test server refuses the upload.
        Http.S3_ENDPOINT = AppDriver.serverUrl() + "/nos3/%s/";
        upload(settings, list);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(settings.getString(R.string.unable_update_file)), 10000));
        // A refused upload shows the unable_update_file dialog and starts no mail.
        assertNull(shadowOf(settings).peekNextStartedActivity());

        // Under /s3/ the server accepts, and once the upload ends a mail chooser is started.
        Http.S3_ENDPOINT = AppDriver.serverUrl() + "/s3/%s/";
        upload(settings, list);
        assertTrue(AppDriver.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null, 10000));
        mail = chosen(settings);
        File db = new File(AppSingleton.getUserDB().getPath());
        // The upload key is the device guid, a dash, then the database file name; for a guid "abc"
        // and file "user.db" it is "abc-user.db", stored on the server under
        // "lanmeria-user-dbs/abc-user.db".
        String key = Prefs.stringGet("device_guid") + "-" + db.getName();
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User data file (" + key + ") has been uploaded."));
        // AppDriver's private static server and its uploads map are read by reflection; an equal
        // byte count shows the whole database file arrived.
        Map<String, byte[]> uploads = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AppDriver.class, "server"), "uploads");
        assertEquals(db.length(), uploads.get("lanmeria-user-dbs/" + key).length);

        // clear local content: a highlight goes, and so do the settings it resets
        Highlights.addWithColor(1, AppSingleton.getReference().volume, 1, 1, 1, 0, 2);
        // The highlight must exist before clearing so that its absence afterwards shows the clear
        // removed it.
        assertEquals(1, Highlights.getHighlights(9, 1, 1).length);
        click(list, settings.getString(R.string.clear_title));
        dialogButton(settings.getString(R.string.delete_local));
        // Clearing runs in the background, so the test waits for both the highlight to go and
        // show_home to read true again.
        assertTrue(AppDriver.waitFor(() -> Highlights.getHighlights(9, 1, 1).length == 0 && Prefs.boolGet("show_home"), 10000));
    }

    /** Job 4: reminder switches and times set the alarms; a fired alarm posts its notification, which opens home. */
    @Test
    public void remindersSetAlarmsAndPostNotificationsThatOpenHome() throws Exception {
        MainActivity activity = AppDriver.startToReading();
        SettingsActivity settings = openSettings(activity);
        ListView list = settings.getListView();
        // The shadow of the real AlarmManager lists every alarm the settings code schedules.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));

        // a harmless mistake: switching on, then cancelling the time leaves it off
        click(list, "daily_on");
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(Prefs.boolGet("daily_on"));
        assertNull(alarm(alarms, "daily_on"));

        String[][] reminders = {{"daily_on", "change-reminder"}, {"votd_on", "change-votd"}, {"dotd_on", "change-dotd"}};
        for (String[] reminder : reminders) {
            String name = reminder[0];
            click(list, name);
            // Switching a reminder on opens a time picker, and OK there turns the preference on.
            pickTime(6, 15);
            assertTrue(Prefs.boolGet(name));
            List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("BibleReader");
            // The last BibleReader log line is the settings event for this reminder, such as
            // "event: settings,change-votd,on".
            assertEquals("event: settings," + reminder[1] + ",on", log.get(log.size() - 1).msg);
            // the row's time button, then another time
            int row = row(list, name);
            // ListView only has child views for visible rows, so the row is scrolled into view and
            // laid out by idling the main looper; its child index is the row minus the first
            // visible position, e.g. row 14 with position 10 first gives child 4.
            list.setSelection(row);
            shadowOf(Looper.getMainLooper()).idle();
            list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.time).performClick();
            pickTime(7, 45);
            // The alarm is found by its "name" extra and must repeat daily at the last picked
            // time, 7:45, not the first one, 6:15.
            ShadowAlarmManager.ScheduledAlarm alarm = alarm(alarms, name);
            assertNotNull(name, alarm);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(45, at.get(Calendar.MINUTE));
        }
        // the alarms fire: Android starts the service each one names
        Notification daily = fire(settings, alarm(alarms, "daily_on"), 3);
        assertEquals("Time to read!", daily.extras.getString(Notification.EXTRA_TITLE));
        // The plain reading reminder opens the app without the show_home extra.
        assertFalse(shadowOf(daily.contentIntent).getSavedIntent().hasExtra("show_home"));

        // The verse of the day reference is book/chapter/verse, so "1/3/2" gives the title
        // getBookName(1) + " 3:2 SMP" and the verse text as body.
        String[] ref = HomeTools.getVOTD().getString("reference").split("/");
        Bible bible = AppSingleton.getReference().getBible();
        Notification verse = fire(settings, alarm(alarms, "votd_on"), 1);
        assertEquals(bible.getBookName(Integer.parseInt(ref[0])) + " " + ref[1] + ":" + ref[2] + " SMP", verse.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(bible.getVerse(Integer.parseInt(ref[0]), Integer.parseInt(ref[1]), Integer.parseInt(ref[2])), verse.extras.getString(Notification.EXTRA_TEXT));

        JSONObject dotd = HomeTools.getDOTD();
        Notification devo = fire(settings, alarm(alarms, "dotd_on"), 2);
        assertEquals(settings.getString(R.string.dotd), devo.extras.getString(Notification.EXTRA_TITLE));
        // The devotion notification's text is the feed's title, " - ", then its intro.
        assertEquals(dotd.getString("title") + " - " + dotd.getString("intro"), devo.extras.getString(Notification.EXTRA_TEXT));

        // the daily one off again: its alarm goes
        click(list, "daily_on");
        assertFalse(Prefs.boolGet("daily_on"));
        assertNull(alarm(alarms, "daily_on"));

        // tapping the devotion: with "show home" on, the app comes to the front and opens home
        assertFalse(Prefs.boolGet("show_home"));
        // show_home is switched on only after the devotion notification was posted, and the saved
        // tap intent is read afterwards.
        click(list, "show_home");
        close(activity, settings);
        // A fixed 500 ms pause; the condition is never true, so waitFor only lets queued work run.
        AppDriver.waitFor(() -> false, 500);
        Intent tap = shadowOf(devo.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("show_home", false));
        // The private performPause and performResume are called by reflection so the activity is
        // paused and resumed around onNewIntent, as when an existing activity is brought to the
        // front.
        ReflectionHelpers.callInstanceMethod(activity, "performPause");
        activity.onNewIntent(tap);
        ReflectionHelpers.callInstanceMethod(activity, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
        // A one-element array lets the lambda store the fragment it finds for use after the wait.
        HomeFragment[] home = new HomeFragment[1];
        assertTrue(AppDriver.waitFor(() -> {
            home[0] = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.homeFrame);
            return home[0] != null && !home[0].isHidden();
        }, 5000));
        // and back to the reading screen
        home[0].getView().findViewById(R.id.btnBack).performClick();
        // The back button hides the home fragment, returning to the reading screen.
        assertTrue(AppDriver.waitFor(home[0]::isHidden, 3000));
    }

    /** The alarm rule: a reminder time at (or before) now goes to the same time tomorrow. */
    @Test
    public void aReminderTimeNotLaterThanNowIsSetForTomorrow() {
        // The reminder is set to the current hour and minute; the seconds already past make that
        // time not later than now, so the alarm goes to tomorrow. At 14:30:20 with a 14:30
        // reminder, the next trigger is 23 h 59 min 40 s ahead, inside the (23 h, 24 h] window.
        Application app = RuntimeEnvironment.getApplication();
        AppSingleton.init(app);
        Calendar now = Calendar.getInstance();
        Prefs.boolSet("votd_on", true);
        Prefs.intSet("votd_hour", now.get(Calendar.HOUR_OF_DAY));
        Prefs.intSet("votd_minute", now.get(Calendar.MINUTE));
        ReminderService.updateReminderAlarm(app, "votd_on");
        long in = alarm(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)), "votd_on").getTriggerAtMs() - now.getTimeInMillis();
        assertTrue("" + in, in > 23 * 3600000L && in <= 24 * 3600000L);
    }

    /** Error path: no home feed on the device, so the devotion reminder posts the plain "time to read" one. */
    @Test
    public void aDevotionReminderWithoutTheHomeFeedRemindsToRead() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is started straight from an intent naming dotd_on, with nothing done to load
        // the home feed; code 2 looks for id 100001.
        Intent intent = new Intent(app, ReminderService.class).putExtra("name", "dotd_on");
        Notification n = fire(app, intent, 2);
        assertEquals("Time to read!", n.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(n.contentIntent).getSavedIntent().hasExtra("show_home"));
    }

    /** ReminderDialog (the devotions' reminder offer): a picked time switches it on; only Done saves. */
    @Test
    public void reminderDialogSavesOnDone() {
        // A plain Activity hosts the dialog, which starts at 10:00 AM.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSingleton.init(activity);
        ReminderDialog dialog = new ReminderDialog(activity);
        dialog.show();
        Button time = dialog.findViewById(R.id.btnTime);
        assertEquals("10:00 AM", time.getText().toString());
        time.performClick();
        pickTime(18, 5);
        assertEquals("6:05 PM", time.getText().toString());
        // Picking a time switches the reminder on in the dialog, but cancel must store nothing.
        assertTrue(((Switch) dialog.findViewById(R.id.enableSwitch)).isChecked());
        // a harmless mistake: closed without Done, nothing is kept
        dialog.cancel();
        assertFalse(Prefs.boolGet("daily_on"));

        dialog = new ReminderDialog(activity);
        dialog.show();
        dialog.findViewById(R.id.btnTime).performClick();
        pickTime(0, 30);
        assertEquals("12:30 AM", ((Button) dialog.findViewById(R.id.btnTime)).getText().toString());
        dialog.findViewById(R.id.btnDone).performClick();
        assertTrue(Prefs.boolGet("daily_on"));
        // The default 10 passed to intGet means a missing hour would read 10, so reading 0 shows
        // midnight was really stored.
        assertEquals(0, Prefs.intGet("daily_hour", 10));
        assertEquals(30, Prefs.intGet("daily_minute"));
    }

    // ---- the person's steps ----

    /** The library's settings button, and the settings screen it starts. */
    private static SettingsActivity openSettings(MainActivity activity) {
        // The drawer opens with an animation, so the test waits up to 5 s for the settings button
        // to be shown before tapping it.
        activity.findViewById(R.id.translationDrawerButton).performClick();
        AppDriver.waitFor(() -> activity.findViewById(R.id.btn_settings) != null && activity.findViewById(R.id.btn_settings).isShown(), 5000);
        activity.findViewById(R.id.btn_settings).performClick();
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // Settings is built from the intent MainActivity started for a result, so it gets the same
        // extras.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** The close button; its result back in the main screen as Android hands it on. */
    private static void close(MainActivity activity, SettingsActivity settings) {
        settings.findViewById(R.id.btn_close).performClick();
        assertTrue(settings.isFinishing());
        // Taking the recorded start for result also removes it from the queue; its intent, with
        // the settings activity's result code, is delivered to MainActivity.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, shadowOf(settings).getResultCode(), null);
    }

    /** Taps the row with this preference or title; returns its position. */
    private static int click(ListView list, String prefOrTitle) {
        // The item click gets a freshly built row view, with both position and id set to the row
        // index.
        int i = row(list, prefOrTitle);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        return i;
    }

    /**
     * Matches a row by its preference key or its title, so a title shared by several rows finds
     * the first.
     */
    private static int row(ListView list, String prefOrTitle) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SettingsItem item = (SettingsItem) list.getAdapter().getItem(i);
            if (prefOrTitle.equals(item.preference) || prefOrTitle.equals(item.title)) {
                return i;
            }
        }
        // A missing row fails the test with the name searched for.
        throw new AssertionError("no settings row " + prefOrTitle);
    }

    /** The time picker open: sets the time and OK. */
    private static void pickTime(int hour, int minute) {
        // The latest dialog must be a showing TimePickerDialog, so this may only follow a step
        // that opened one.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The advanced settings row asks a question whose yes button starts the upload of the user
     * database.
     */
    private static void upload(SettingsActivity settings, ListView list) {
        click(list, settings.getString(R.string.advanced_settings_title));
        dialogButton(settings.getString(R.string.yes));
    }

    private static void dialogButton(String text) {
        // The button is found by its exact text anywhere in the latest dialog's view tree; a null
        // means the dialog shows no such text.
        View b = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(text, b);
        b.performClick();
    }

    private static View find(View v, String text) {
        // contentEquals compares against the CharSequence, so styled or spanned text still
        // matches.
        return AppDriver.find(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()));
    }

    /** A key press on the focused bar, as a keyboard or d-pad gives it. */
    private static void press(SeekBar bar, int key) {
        // onKeyDown is called on the bar directly, so no focus or key dispatch is needed.
        bar.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    /** The mail the chooser was started with. */
    private static Intent chosen(SettingsActivity settings) {
        // The started activity is taken off the queue; the mail is the intent the chooser carries
        // in EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String pageHtml(MainActivity activity) {
        // The last HTML loaded into the reading page's bibleText WebView.
        return shadowOf((WebView) AppDriver.readingPage(activity).findViewById(R.id.bibleText)).getLastLoadDataWithBaseURL().data;
    }

    /** The alarm set for this reminder, or null. */
    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms, String name) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Alarms are told apart by the "name" extra of the intent their PendingIntent was made
            // from.
            if (name.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("name"))) {
                return a;
            }
        }
        return null;
    }

    /** Android starts the reminder service the alarm names; its notification once posted. */
    private static Notification fire(Context context, ShadowAlarmManager.ScheduledAlarm alarm, int code) {
        return fire(context, shadowOf(alarm.operation).getSavedIntent(), code);
    }

    private static Notification fire(Context context, Intent intent, int code) {
        String name = intent.getStringExtra("name");
        // The service is created and given one start command with flags 0 and the code as start
        // id.
        Robolectric.buildService(ReminderService.class, intent).create().startCommand(0, code);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 100 rounds, each advancing the main looper 100 ms and sleeping 20 ms of real
        // time so the service's background work can finish; at most about 2 s real and 10 s of
        // looper time. An interrupt ends the polling early, leaving the assert below to fail.
        for (int i = 0; i < 100 && shadowOf(nm).getNotification(99999 + code) == null; i++) {
            // the service's task, then its result on the main thread
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertNotNull(name, shadowOf(nm).getNotification(99999 + code));
        return shadowOf(nm).getNotification(99999 + code);
    }
}
