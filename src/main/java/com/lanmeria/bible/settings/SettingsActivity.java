/*
 * Builds and runs the settings screen as a list of SettingsItem rows: section headers, checkbox
 * rows bound to boolean preferences, and action rows that run a Runnable when tapped. reset()
 * rebuilds the whole list from the current preferences and account state, then restores the scroll
 * position. It runs from onCreate and again after a sync or a clear finishes. Taps go through
 * listItemClick, which runs the row's action, flips its preference or, for alarm rows, calls the
 * adapter's setTime, and then logs some changes to analytics. Three inner AsyncTask classes do
 * slow work off the UI thread behind a busy dialog: uploading the user database, syncing, and
 * signing out or wiping local data.
 */
package com.lanmeria.bible.settings;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.firebase.HasAnalytics;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Completed;
import com.lanmeria.bible.model.Highlights;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Sync;
import com.lanmeria.bible.model.User;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.util.Support;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Implements HasAnalytics by returning the static analytics instance that onCreate stores.
 */
public class SettingsActivity extends ListActivity implements HasAnalytics {

    /**
     * Static and given a Context, so it relies only on the ListView's adapter, which must be a
     * SettingsAdapter for checkbox rows. A row's Runnable wins over its checkbox flags. Header
     * rows have neither, so tapping them does nothing.
     */
    public static void listItemClick(Context ct, ListView l, int position) {
        SettingsItem i = (SettingsItem) l.getAdapter().getItem(position);
        if (i.onItemClick != null) {
            i.onItemClick.run();
        } else if (i.alarm && i.checkbox) {
            SettingsAdapter a = (SettingsAdapter) l.getAdapter();
            // An alarm that is off is not flipped here: setTime takes over, and the method returns
            // before any alarm update, redraw or analytics event.
            if (Prefs.boolGet(i.preference) == false) {
                // turning an alarm on asks for the time first
                a.setTime(i);
                return;
            } else {
                // This branch only runs when the preference is true, so it always turns the alarm
                // off.
                Prefs.boolSet(i.preference, !Prefs.boolGet(i.preference));
            }
            // Passes the preference key, such as "daily_on", so the reminder service is told which
            // alarm changed.
            ReminderService.updateReminderAlarm(ct, i.preference);
            a.notifyDataSetChanged();
            firebaseEventLog(ct, i);
        } else if (i.checkbox) {
            Prefs.boolSet(i.preference, !Prefs.boolGet(i.preference));
            SettingsAdapter a = (SettingsAdapter) l.getAdapter();
            a.notifyDataSetChanged();
            firebaseEventLog(ct, i);
        }
    }

    /**
     * Also reached from the close button, and from SyncTask after a credentials error. The
     * transition is overridden right after finish() so the exit animation replaces the default
     * one: tablets slide right and phones slide down.
     */
    public void onBackPressed() {
        finish();
        if (AppSingleton.isTablet()) {
            overridePendingTransition(R.anim.hold, R.anim.push_right);
        } else {
            overridePendingTransition(R.anim.hold, R.anim.push_down);
        }
    }

    /**
     * Maps a preference key to an analytics event name. Any key not listed, such as "study_assoc"
     * or "disable_media_buttons", returns without logging. For example, switching "xrefs" from off
     * to on logs category "settings", event "change-cross-refs", value "on".
     */
    private static void firebaseEventLog(Context ct, SettingsItem i) {
        String event_type, value;
        String pref = i.preference;
        // A switch on a null String throws NullPointerException, so null is turned into "" and
        // falls to the default branch.
        if(pref == null)pref = "";
        switch (pref) {
            case "daily_on":
                event_type = "change-reminder";
                break;
            case "votd_on":
                event_type = "change-votd";
                break;
            case "dotd_on":
                event_type = "change-dotd";
                break;
            case "show_home":
                event_type = "change-show-home";
                break;
            case "study_sync":
                event_type = "change-study-notes-sync";
                break;
            case "device_history":
                event_type = "history-back-button";
                break;
            case "clear_selection":
                event_type = "change-clear-selections";
                break;
            case "red_letter":
                event_type = "change-red-letter";
                break;
            case "fnots":
                event_type = "change-footnotes";
                break;
            case "xrefs":
                event_type = "change-cross-refs";
                break;
            case "show_inline":
                event_type = "change-show-inline-resources";
                break;
            case "allow_autoscroll":
                event_type = "change-auto-scroll";
                break;
            default:
                return;
        }
        // Read after the caller has toggled the preference, so the event reports the new state.
        value = Prefs.boolGet(pref) ? "on" : "off";
        FireBaseEvents.logEvent(ct, "settings", event_type, value);
    }

    /**
     * Static, so it is shared by every instance; onCreate sets it from AppSingleton.init.
     */
    private static FirebaseAnalytics analytics;

    public FirebaseAnalytics getAnalytics(){return analytics;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means no saved view state is restored.
        // reset() rebuilds everything from preferences anyway.
        super.onCreate(null);
        AppSingleton.setStatusBarColor(getWindow());
        // Sets up the shared app state and returns the analytics instance kept in the static field
        // above.
        analytics = AppSingleton.init(this);
        setContentView(R.layout.settings);

        ImageButton close = (ImageButton) findViewById(R.id.btn_close);
        // The layout may not contain a close button, so it is only styled and wired when found.
        if (close != null) {
            AppSingleton.setButtonColor(getResources(), close, R.drawable.close_drawer);
            close.setOnClickListener(v -> onBackPressed());
        }

        if (Prefs.boolGet("immersive_mode")) {
            AppSingleton.hideSystemUI(getWindow());
        }

        FireBaseEvents.logScreen(this, "settings", "show");

        reset();
    }

    public void onDestroy() {
        // Pairs with the AppSingleton.init call in onCreate.
        AppSingleton.finis();
        super.onDestroy();
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
        listItemClick(this, l, position);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again whenever the window regains focus, for example after a
        // dialog closes, since the system bars can come back while focus is elsewhere.
        if ( Prefs.boolGet("immersive_mode") && hasFocus ) {
            AppSingleton.hideSystemUI(getWindow());
        }
    }

    /**
     * Builds the row list in display order. Header rows take a single string, action rows take a
     * title, a summary and a Runnable, and checkbox rows take a preference key first.
     */
    public void reset() {
        // remember the scroll position so it can be restored after rebuilding the list
        int index = getListView().getFirstVisiblePosition();
        // This is the pixel offset of the first visible row. It falls back to 0 when the list has
        // no children yet, as on the first build from onCreate.
        int top = getListView().getChildAt(0) == null ? 0 : getListView().getChildAt(0).getTop();
        final ArrayList<SettingsItem> items = new ArrayList();

        Resources r = getResources();

        getListView().setDivider(null);
        // The dark colours are only set when night mode is on.
        if (Prefs.boolGet("night_mode")) {
            getListView().setBackgroundColor(0xff1c1c1c);
            findViewById(R.id.title_background).setBackgroundColor(0xff333333);
        }

        // True only when the default volume identifier is 25. In that case the red_letter,
        // study_sync and study_assoc rows are left out.
        boolean hasNLTCE = AppSingleton.getDefaultVolume() == 25;

        // With no stored email the user counts as signed out and sees only the sign-in row. Its
        // action returns result code 160 to the calling activity and closes this screen.
        if (Prefs.stringGet("email") == null) {
            items.add(new SettingsItem(r.getString(R.string.lanmeria_account)));
            items.add(new SettingsItem(r.getString(R.string.sign_in), r.getString(R.string.signin_desc), () -> {
                setResult(160);
                finish();
            }));
        } else {
            items.add(new SettingsItem(r.getString(R.string.sync_settings)));
            items.add(new SettingsItem("Sign Out (" + Prefs.stringGet("email") + ")", r.getString(R.string.sync_signout_summary),
                    () -> AppSingleton.showMsgDialog(SettingsActivity.this, getString(R.string.sign_out),
                            getString(R.string.signout_warning), new String[]{getString(R.string.ok), getString(R.string.cancel)}, new LanmeriaDialogOnClickListener[]{ (d) -> {
                                d.dismiss();
                                FireBaseEvents.logEvent(this, "settings", "sign-out", "");
                                // false keeps highlights, notes and other user data, so this only
                                // signs out.
                                new ClearTask(false).executeOnExecutor(AppSingleton.getExecutor());
                            }, (d) -> d.dismiss()
                            })
            ));

            long time = Prefs.longGet("time_last_sync");
            // A time of 0 or less shows "never". SyncTask and ClearTask both reset the stored time
            // to 0 when they start.
            final String lastSync = (time > 0) ? new SimpleDateFormat("MMM dd, yyyy, h:mm a", Locale.US).format(new Date(time)) : "never";
            items.add(new SettingsItem("Last sync: " + lastSync, r.getString(R.string.sync_now), () -> {
                FireBaseEvents.logEvent(this, "settings", "sync-now", "");
                new SyncTask().executeOnExecutor(AppSingleton.getExecutor());
            }
            ));
        }

        items.add(new SettingsItem(r.getString(R.string.menu_notifications)));
        items.add(new SettingsItem("daily_on", r.getString(R.string.daily_reminder), r.getString(R.string.remind_time_summary), true, true));
        items.add(new SettingsItem("votd_on", r.getString(R.string.pref_votd_button), r.getString(R.string.pref_votd_button_desc), true, true));
        items.add(new SettingsItem("dotd_on", r.getString(R.string.pref_dotd_button), r.getString(R.string.pref_dotd_button_desc), true, true));

        items.add(new SettingsItem(r.getString(R.string.app_start)));
        items.add(new SettingsItem("show_home", r.getString(R.string.pref_showhome_title), r.getString(R.string.pref_showhome_desc), true));

        items.add(new SettingsItem(r.getString(R.string.pref_title)));
        // Font size, font choice, scroll speed and About each open their own dialog. The activity
        // is passed in as the dialog's context.
        items.add(new SettingsItem(r.getString(R.string.font_size), r.getString(R.string.summary_font_size), () -> new FontSeekBarDialog(SettingsActivity.this).show()));
        items.add(new SettingsItem(r.getString(R.string.change_font), r.getString(R.string.summary_font), () -> {
            FireBaseEvents.logScreen(this, "settings", "select-font");
            // The two arrays hold the font display names and their values, and are passed to the
            // dialog as a pair.
            new RadioGroupDialog(SettingsActivity.this, getResources().getStringArray(R.array.font_array_names), getResources().getStringArray(R.array.font_array)).show();
        }
        ));
        if (!hasNLTCE) {
            items.add(new SettingsItem("red_letter", r.getString(R.string.pref_red_letter), r.getString(R.string.pref_red_letter_desc), true));
        }
        items.add(new SettingsItem("xrefs", r.getString(R.string.pref_cross_references), r.getString(R.string.pref_cross_references_desc), true));
        items.add(new SettingsItem("fnots", r.getString(R.string.pref_footnotes), r.getString(R.string.pref_footnotes_desc), true));
        items.add(new SettingsItem("show_inline", r.getString(R.string.pref_inline_resources), r.getString(R.string.pref_inline_resources_desc), true));
        items.add(new SettingsItem("allow_autoscroll", r.getString(R.string.pref_autoscroll), r.getString(R.string.pref_autoscroll_desc), true));
        items.add(new SettingsItem(r.getString(R.string.scroll_speed), r.getString(R.string.summary_scroll_speed), () -> new AutoScrollSpeedDialog(SettingsActivity.this).show()));


        if (!hasNLTCE) {
            items.add(new SettingsItem("study_sync", r.getString(R.string.pref_study_sync), r.getString(R.string.pref_study_sync_desc), true));
            items.add(new SettingsItem("study_assoc", r.getString(R.string.pref_study_assoc), r.getString(R.string.pref_study_assoc_desc), true));
        }
        items.add(new SettingsItem("device_history", r.getString(R.string.pref_device_history), r.getString(R.string.pref_device_history_desc), true));
        items.add(new SettingsItem("clear_selection", r.getString(R.string.pref_clear_selection), r.getString(R.string.pref_clear_selection_desc), true));
        // This key and study_assoc are not in firebaseEventLog, so toggling them records no
        // analytics event.
        items.add(new SettingsItem("disable_media_buttons", r.getString(R.string.pref_no_buttons), r.getString(R.string.pref_no_buttons_desc), true));

        items.add(new SettingsItem(r.getString(R.string.about), r.getString(R.string.about_summary), () -> new AboutDialog(SettingsActivity.this).show()));

        items.add(new SettingsItem(r.getString(R.string.advanced_settings)));
        items.add(new SettingsItem(r.getString(R.string.request_help), r.getString(R.string.request_help_summary), () -> Support.contact(SettingsActivity.this)));
        // Asks for confirmation first; only the first button ("yes") starts the upload task.
        items.add(new SettingsItem(r.getString(R.string.advanced_settings_title), r.getString(R.string.advanced_settings_summary),
                () -> AppSingleton.showMsgDialog(SettingsActivity.this, getString(R.string.upload_database),
                        getString(R.string.upload_database_msg), new String[]{getString(R.string.yes), getString(R.string.no)}, new LanmeriaDialogOnClickListener[]{ (d) -> {
                            d.dismiss();
                            FireBaseEvents.logEvent(this, "settings", "send-database-to-lanmeria", "");
                            new userUploadDBTask().executeOnExecutor(AppSingleton.getExecutor());
                        }, (d) -> d.dismiss()
                        })
        ));
        // Same confirm pattern as above, but ClearTask(true) also deletes the local highlights,
        // notes, storage nodes and completion data.
        items.add(new SettingsItem(r.getString(R.string.clear_title), r.getString(R.string.summary_clear),
                () -> AppSingleton.showMsgDialog(SettingsActivity.this, getString(R.string.delete_all_data),
                        getString(R.string.delete_all_data_msg), new String[]{getString(R.string.delete_local), getString(R.string.leave_data)}, new LanmeriaDialogOnClickListener[]{ (d) -> {
                            d.dismiss();
                            FireBaseEvents.logEvent(this, "settings", "clear-local-content", "");
                            new ClearTask(true).executeOnExecutor(AppSingleton.getExecutor());
                        }, (d) -> d.dismiss()
                        })
        ));
        // The old adapter is detached before the new one is set.
        getListView().setAdapter(null);
        getListView().setAdapter(new SettingsAdapter(SettingsActivity.this, items));
        // Posted to the list's message queue so the saved position is restored after the new rows
        // are laid out.
        getListView().post(() -> getListView().setSelectionFromTop(index, top));
    }

    @SuppressLint("StaticFieldLeak")
    class userUploadDBTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            AppSingleton.showBusyDialog(SettingsActivity.this, getString(R.string.uploading_user_data));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // If there is no user database the task returns false, and onPostExecute shows the
            // update error dialog.
            SQLiteDatabase userDB = AppSingleton.getUserDB();
            if (userDB == null) {
                return false;
            }
            // Uploads the database file at its on-disk path; the Boolean result decides which
            // branch onPostExecute takes.
            return Http.awsS3PutData("lanmeria-user-dbs", new File(userDB.getPath()));
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppSingleton.dismissBusyDialog();
            if (result) {
                SQLiteDatabase userDB = AppSingleton.getUserDB();
                // Fetches the database again on the UI thread only to name the file, falling back
                // to "unknown" if it is gone by then.
                String filename = userDB != null ? new File(userDB.getPath()).getName() : "unknown";
                Intent reply = new Intent(Intent.ACTION_SEND);
                reply.setType("message/rfc822");
                reply.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@bible-app.example"});
                reply.putExtra(Intent.EXTRA_SUBJECT, "User data uploaded");
                String pkg = "Unknown";
                String version = "Unknown";
                // If the package lookup throws, pkg and version keep "Unknown". The package name
                // is shortened by removing the "com.lanmeria." prefix.
                try {
                    pkg = getPackageName();
                    version = getPackageManager().getPackageInfo(pkg, 0).versionName;
                    if(pkg != null) {
                        pkg = pkg.replace("com.lanmeria.", "");
                    }
                }catch(Exception ignored){}
                // The body names the uploaded file as the device_guid preference, a hyphen and the
                // database file name, along with app and device details.
                reply.putExtra(Intent.EXTRA_TEXT, "App: " + pkg + " (" + version + ") " + getString(R.string.build_number) +
                        "\nDevice: " + Build.MODEL + " (" + Build.VERSION.RELEASE + ")" +
                        "\n\nUser data file (" + Prefs.stringGet("device_guid") + "-" + filename + ") has been uploaded.  Please describe the problems you're having:\n\n");
                startActivity(Intent.createChooser(reply, "E-mail Lanmeria"));
            } else {
                AppSingleton.createMsgDialog(SettingsActivity.this, getString(R.string.update_error), getString(R.string.unable_update_file));
            }
        }

    }

    @SuppressLint("StaticFieldLeak")
    class SyncTask extends AsyncTask<Void, Void, String> {
        /**
         * A field initializer, so it runs when the task is constructed on the UI thread before the
         * sync. onPostExecute compares it with the premium state after syncing.
         */
        boolean hasPremium = Licenses.hasPremiumOrUnlimitedAccess();

        protected void onPreExecute() {
            AppSingleton.showBusyDialog(SettingsActivity.this, getString(R.string.checking_changes));
            // The stored time is cleared before syncing, so a list rebuilt while no new time is
            // stored shows "never".
            Prefs.longSet("time_last_sync", 0);
        }

        protected String doInBackground(Void... params) {
            try {
                // Sync.sync returns an error message, and onPostExecute treats an empty string as
                // success. An exception's message is returned the same way.
                return Sync.sync(true);
            } catch (Exception e) {
                Log.e("Lanmeria", "Sync error - " + e.getMessage());
                return e.getMessage();
            }
        }

        protected void onPostExecute(String errorMsg) {
            // A case-insensitive "Invalid credentials" sends result code 200 back and leaves the
            // screen. Any other message is shown in a sync-failed dialog.
            if (errorMsg.length() > 0) {
                AppSingleton.dismissBusyDialog();
                if (errorMsg.equalsIgnoreCase("Invalid credentials")) {
                    setResult(200);
                    onBackPressed();
                } else {
                    AppSingleton.createMsgDialog(SettingsActivity.this, getString(R.string.sync_failed), errorMsg);
                }
            } else {
                // On success the busy dialog stays up and shows "Sync complete." while the list is
                // rebuilt and products are parsed again.
                AppSingleton.updateBusyDialogMessage("Sync complete.");
                reset();
                AppSingleton.parseProducts(getApplication(),true);
                // Dismisses the dialog 3000 ms later. If the user had premium or unlimited access
                // before the sync and has lost it, the activity finishes without the back-press
                // animation.
                findViewById(android.R.id.content).postDelayed(() -> {
                    AppSingleton.dismissBusyDialog();
                    // leave settings if the sync removed premium access
                    if (hasPremium && Licenses.hasPremiumOrUnlimitedAccess() == false) {
                        finish();
                    }
                }, 3000);


            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    class ClearTask extends AsyncTask<Void, Void, Void> {
        /**
         * true wipes user content and vacuums the database. false only signs out, though both
         * paths clear the heatmap, audio directories, licenses, account and the preferences reset
         * below.
         */
        boolean removeData;

        ClearTask(boolean _removeData) {
            removeData = _removeData;
        }

        protected void onPreExecute() {
            AppSingleton.showBusyDialog(SettingsActivity.this, getString(removeData ? R.string.deleting_data : R.string.signing_out));
            Prefs.longSet("time_last_sync", 0);
        }

        protected Void doInBackground(Void... params) {
            // The default volume and study volume IDs are read before anything is cleared, so the
            // loop further down can keep those two volumes.
            int vid = AppSingleton.getDefaultVolume();
            int sid = AppSingleton.getDefaultStudyVolume();

            if (removeData) {
                Highlights.clear();
                MarginNotes.clear();
                StorageNodes.clear();
                Completed.clear();
            }
            Heatmap.clear();


            // Each audio bible product has a directory under storagePath named after its
            // identifier, which is deleted if it exists.
            for(int pid=0; pid<Volumes.products().size(); pid++) {
                Volume v = Volumes.products().get(pid);
                if (v.isAudioBible()) {
                    File f = new File(Prefs.stringGet("storagePath"), "" + v.identifier);
                    if (f.exists()) {
                        Disk.deleteDirectory(f);
                    }
                }
            }
            // A fixed directory named "8000" under storagePath is deleted in the same way.
            File f = new File(Prefs.stringGet("storagePath"), "8000");
            if (f.exists()) {
                Disk.deleteDirectory(f);
            }

            Licenses.clear();
            if (removeData) {
                SQLiteDatabase db = AppSingleton.getUserDB();
                // SQLite's VACUUM rebuilds the database file, reclaiming the space freed by the
                // clears above. It only runs when data was removed.
                if (db != null) db.execSQL("vacuum;");
            }

            User.clearAccount();

            // Puts the account-related preferences back to fixed values: folderid becomes 1, the
            // verse-of-the-day and show-home toggles turn on, and the purchase and premium flags
            // turn off.
            Prefs.longSet("folderid",1);
            Prefs.boolSet("data_created", false);
            Prefs.boolSet("purchased", false);
            Prefs.boolSet("votd_on", true);
            Prefs.boolSet("show_home", true);
            Prefs.intSet("pm_expired", 0);
            Prefs.boolSet("had_premium", false);
            Prefs.boolSet("unlimited", false);
            Prefs.boolSet("premium", false);

            // keep only the default bible and study volumes
            for (int i = 0; i < Volumes.locals().size(); i++) {
                // Every local volume other than the default bible and default study volume has its
                // files removed. refreshLocals then reloads the local volume list.
                Volume v = Volumes.locals().valueAt(i);
                if (v.identifier != vid && v.identifier != sid) {
                    v.removeFiles();
                }
            }
            Volumes.refreshLocals();

            Reference r = AppSingleton.getReference();
            // Points the shared reference back at the default volume. The study volume is cleared,
            // then set again only when sid is positive, using whatever Volumes.get returns for it.
            r.volume = Volumes.get(vid);
            if (r.volume != null) r.volume.areBooksInitialized();
            AppSingleton.setStudyVolume(null);
            if (sid > 0) {
                Volume s = Volumes.get(sid);
                if (s != null) s.areSettingsInitialized();
                AppSingleton.setStudyVolume(s);
            }
            Prefs.stringSet("deleted_content", "");

            return null;
        }

        protected void onPostExecute(Void arg) {
            // Rebuilds the list so the rows reflect the signed-out state. The sign-out message is
            // shown only on the sign-out path, not after a full data wipe.
            reset();

            AppSingleton.dismissBusyDialog();
            MainActivity.reloadLicenses(true);
            if (!removeData) {
                AppSingleton.createMsgDialog(SettingsActivity.this, getString(R.string.sign_out), getString(R.string.sigout_msg));
            }
        }
    }


}
