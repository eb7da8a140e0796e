package com.lanmeria.bible.main;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.lanmeria.bible.R;
import com.lanmeria.bible.audio.AudioSettingsDialog;
import com.lanmeria.bible.audio.ConfirmAudioListener;
import com.lanmeria.bible.audio.MediaButtonReceiver;
import com.lanmeria.bible.branding.BrandingFragment;
import com.lanmeria.bible.heatmap.CharCountTask;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.home.LoadVotdTask;
import com.lanmeria.bible.library.LibraryFragment;
import com.lanmeria.bible.library.LoadProductsTask;
import com.lanmeria.bible.login.LogInListener;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Sync;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.mycontent.MyContentFragment;
import com.lanmeria.bible.navigation.NavigationListener;
import com.lanmeria.bible.network.DBExtractor;
import com.lanmeria.bible.network.DBInstaller;
import com.lanmeria.bible.search.Search;
import com.lanmeria.bible.search.ShowsSearchListener;
import com.lanmeria.bible.settings.ReminderService;
import com.lanmeria.bible.studymode.ChapterPager;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.studymode.StudyModeChapter;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;
import io.flutter.embedding.android.FlutterFragment;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends BaseFragmentActivity implements ModeListener, NavigationListener, ShowsSearchListener, LogInListener, DBExtractor, ConfirmAudioListener {

    private ChapterPager _chapters;

    private Search mSearch = null;

    private BrandingFragment _brandingFragment = null;
    private MyContentFragment _myContentFragment = null;

    private void finishConfigChanges() {
        Fragment currentFragment = getCurrentDrawer();
        showTabs();
        if (currentFragment != null) {
            if (currentFragment.getClass() == BrandingFragment.class) {
                setDrawerWidth(_brandingFragment.getWidth());
            } else if (currentFragment.getClass() == MyContentFragment.class) {
                try {
                    setDrawerWidth(_myContentFragment.getWidth());
                    _myContentFragment.getListView().invalidateViews();
                } catch (Exception e) {
                    Log.d("ReaderApp", "Error resetting width of my content fragment - " + e.getMessage());
                }
            } else if (currentFragment.getClass() == LibraryFragment.class) {
                setDrawerWidth(((LibraryFragment) currentFragment).getWidth());
            }
        } else {
            // With no drawer visible, the study-mode frame is returned to full width.
            View fl = findViewById(R.id.studyModeFrame);
            if (fl != null) {
                ViewGroup.LayoutParams lp = fl.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                fl.setLayoutParams(lp);
            }
        }
        if (_chapters != null) {
            // In portrait with split screen on, the split volume's heatmap items are marked as no
            // longer viewed.
            if (Prefs.boolGet("split_screen") && !AppSingleton.isLandscape()) {
                Heatmap.stoppedViewingAllItems(Prefs.intGet("volume_split"));
            }
            // The redraw runs 250 ms later on the chapter pager and only when it exists. mSearch
            // is cleared for that one navigateTo call and then restored, so the redraw does not
            // use the current search.
            _chapters.postDelayed(() -> {
                Search saveSearch = mSearch;
                mSearch = null;
                navigateTo(null, 0, true);
                mSearch = saveSearch;
            },250);
        }
        StudyModeChapter.clearActionMode();
    }

    private void finishResume() {
        // Work happens only when the main activity instance exists and a current reference is set.
        if (getMainActivity() != null) {
            if (AppSingleton.getReference() != null) {

                LoadProductsTask.loadProducts(this);
                LoadVotdTask.loadVotd();

                // Until the intro flow is complete, except in the test app, the Flutter login
                // fragment is shown instead of messages. It is created if missing, or re-shown if
                // it is hidden or detached.
                if(Prefs.boolGet("flutter_complete") || AppSingleton.TESTING_APP) {
                    if (Licenses.checkPremiumExpired()) {
                        MainActivity.reloadLicenses(true);
                    }
                    showMessages();
                } else {
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.loginFrame);
                    if(f == null) {
                        showIntro();
                    } else if (f.getClass() == FlutterFragment.class) {
                        if(f.isAdded()
                                && f.isHidden()) {
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.u(f);
                            fragmentTransaction.i();
                        } else if(!f.isAdded()) {
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.p(R.id.loginFrame, f);
                            fragmentTransaction.i();
                        }
                    }
                }

                Sync.sync();

                if (AppSingleton.getStudyVolume() == null) {
                    showBrandingDrawerTab(false);
                } else {
                    showBrandingDrawerTab(true);
                }
                closeSpeakingNotification();
                // The storage-permission notice appears only without read permission and when
                // checkPDFTimer allows it.
                if (!Prefs.boolGet("read_permission")) {
                    boolean showPDFMsg = AppSingleton.checkPDFTimer();
                    if (showPDFMsg) {
                        AppSingleton.createMsgDialog(this, "PDF cannot be opened. Storage permission is not enabled. Please go to Settings > Apps > [App Name] > Permissions to enable Storage.");
                    }
                }

                Heatmap.stoppedViewingOtherResource();
            }
        }
    }

    private void firstNav(Reference ref, int trie, Integer limit) {

        Volume splitVolume = null;
        if (Prefs.boolGet("split_screen")) {
            splitVolume = Volumes.get(Prefs.intGet("volume_split"));
        }
        Volume currentVolume = AppSingleton.getStudyVolume();
        // Local study volumes are checked only on the first pass; remote ones are handled once
        // navigation is ready.
        if (trie == 0) {
            if ((currentVolume != null) && currentVolume.isLocal() && currentVolume.areSettingsInitialized()) {
                showBrandingDrawerTab(true);
                if (Prefs.boolGet("show_branding_tab")) {
                    onClickBranding(null);
                }
            }
        }

        // Reaching first navigation marks the intro flow as done, so finishResume stops showing
        // it.
        if(!Prefs.boolGet("flutter_complete")) {
            Prefs.boolSet("flutter_complete", true);
        }

        // Navigation waits until the reference volume, the split volume and the study volume are
        // each either absent or initialized.
        if (((ref == null) || (ref.volume == null) || ref.volume.areBooksInitialized()) && ((splitVolume == null) || splitVolume.areBooksInitialized()) && ((currentVolume == null) || currentVolume.areSettingsInitialized())) {

            // visible branding tab
            if ((currentVolume != null) && currentVolume.isRemote()) {
                showBrandingDrawerTab(true);
                if (Prefs.boolGet("show_branding_tab")) {
                    onClickBranding(null);
                }
            }
            // NAVIGATE TO INITIAL REFERENCE
            navigateTo(ref, 0, true);
            // LISTEN FOR CALL STATE CHANGES
            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

            // LEFT PANEL LISTENERS
            volumeName = (Button) findViewById(R.id.translationLabel);
            volumeName.setOnClickListener(v -> onClickLanmeria(null));
            ImageButton play = (ImageButton) findViewById(R.id.play_pause_button);
            play.setOnClickListener(v -> {
                if (!AppSingleton.TESTING_APP) {
                    // tts_RL records which pane started playback: false for the left pane, true
                    // for the right split pane.
                    tts_RL = false;
                    if (AppSingleton.getReference().volume.isBible()) {
                        startPlaying(tts_RL, true);
                    } else {
                        AppSingleton.toastMessage(this, getString(R.string.error_tts_bibles_only));
                    }
                } else {
                    AppSingleton.toastMessage(this, "This is a test app!");
                }
            });

            // RIGHT PANEL LISTENERS
            Button splitName = (Button) findViewById(R.id.translationLabel_split);
            splitName.setOnClickListener(v -> onClickLanmeria(null));
            ImageButton splitPlay = (ImageButton) findViewById(R.id.play_pause_button_split);
            splitPlay.setOnClickListener(v -> {
                if (!AppSingleton.TESTING_APP) {
                    tts_RL = true;
                    Volume v1 = Volumes.get(Prefs.intGet("volume_split"));
                    if (v1 != null && v1.isBible()) {
                        startPlaying(tts_RL, true);
                    } else {
                        AppSingleton.toastMessage(this, getString(R.string.error_tts_bibles_only));
                    }
                } else {
                    AppSingleton.toastMessage(this, "This is a test app!");
                }
            });

            am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            ComponentName mediaButtonEventReceiver = new ComponentName(this, MediaButtonReceiver.class);

            mediaSession = new MediaSessionCompat(this, "TBMediaSession", mediaButtonEventReceiver, null);
            mediaSession.i(3);
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            long mediaActions = 4L;
            stateBuilder.b(mediaActions);
            PlaybackStateCompat playbackState = stateBuilder.build();
            mediaSession.setPlaybackState(playbackState);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                @Override
                public void onPause() {
                    // Every media-button callback does nothing while the disable_media_buttons
                    // preference is set.
                    if (!Prefs.boolGet("disable_media_buttons")) {
                        audioPause();
                    }
                }
                @Override
                public void onPlay() {
                    if (!Prefs.boolGet("disable_media_buttons")) {
                        audioPlay();
                    }
                }
                @Override
                public void onSkipToNext() {
                    if (!Prefs.boolGet("disable_media_buttons")) {
                        audioNextPrevious(true);
                    }
                }
                @Override
                public void onSkipToPrevious() {
                    if (!Prefs.boolGet("disable_media_buttons")) {
                        audioNextPrevious(false);
                    }
                }
            });
            mediaSession.f(true);
            ReminderService.updateReminderAlarm(this);
        } else {
            // Past the limit, remote volumes that have not loaded are replaced or dropped so
            // navigation can proceed offline.
            if (trie >= limit) {
                if (ref != null) {
                    Volume tmpVolume = ref.volume;
                    if ((tmpVolume != null) && tmpVolume.isRemote() && !tmpVolume.areBooksInitialized()) {

                        ref.volume = Volumes.getLocalBible();
                        if (ref.volume == null) {
                                // With no local volumes at all, the user can only dismiss and the
                                // activity finishes. Returning here also stops further retries.
                                if (Volumes.locals().size() == 0) {
                                    // no local books
                                    // alert no connection
                                    AppSingleton.showMsgDialog(this, null, getString(R.string.error_connection), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{(dialog -> {
                                        dialog.dismiss();
                                        finish();
                                    })});
                                    return;
                                }

                                // A placeholder Bible stands in when local volumes exist but none
                                // is a Bible. The network toast below is suppressed for it.
                                ref.volume = new Bible(Volume.DUMMY_ID, "Offline", "offline", "en", 1);
                        }

                        Prefs.intSet("volume", ref.volume.identifier);
                        AppSingleton.setReference(ref);
                        if (ref.volume.identifier != Volume.DUMMY_ID) {
                            AppSingleton.toastMessage(this, getString(R.string.network_error_stream_bible));
                        }

                        Prefs.boolSet("split_screen", false);
                    }
                }

                if ((splitVolume != null) && splitVolume.isRemote()) {
                    AppSingleton.toastMessage(this, getString(R.string.network_error_cancel_splitscreen));
                    Prefs.boolSet("split_screen", false);
                }

                if ((currentVolume != null) && currentVolume.isRemote()) {
                    AppSingleton.setStudyVolume(null);
                }
            }

            // retry until the volumes are initialized
            _chapters.postDelayed(() -> firstNav(ref, trie + 100, limit),100);
        }
    }

    /**
     * Returns the first fragment that is both added and visible, checking library, branding, then
     * my content. Returns null when none is showing.
     */
    private Fragment getCurrentDrawer() {
        List<Fragment> drawers = new ArrayList<>();
        if (_libraryFragment != null) {
            drawers.add(_libraryFragment);
        }
        if (_brandingFragment != null) {
            drawers.add(_brandingFragment);
        }
        if (_myContentFragment != null) {
            drawers.add(_myContentFragment);
        }

        for (Fragment fragment : drawers) {
            if (fragment.isAdded() && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    private String getDownloadButtonLabel(Volume currentVolume) {
        boolean download = false;
        if (currentVolume != null) {
            String appStoreID = currentVolume.getPrice().appStoreID;
            // The label is "download" when an update is pending, the volume is free, or a listed
            // license grants access. Anything else, including a null volume, gets "purchase".
            if (currentVolume.updateAvailable || (appStoreID != null && (appStoreID.compareTo("free") == 0)) || Licenses.hasAccessToVolume(7001) || (currentVolume.isPremium() && Licenses.hasAccessToVolume(7002))) {
                download = true;
            }
        }
        if (download) {
            return getString(R.string.download);
        }
        return getString(R.string.purchase);
    }

    public static MainActivity getMainActivity() {
        MainActivity mainActivity = MainActivityHelper.getInstance(null);
        return mainActivity;
    }

    private Reference getReferenceFromIntent(Intent intent) {
        Reference ref = null;
        Uri data = intent.getData();
        if (data != null) {
            try {
                // The whole link is lowercased and decoded before any prefix test, so host and
                // path matching ignore case.
                String url = URLDecoder.decode(data.toString().toLowerCase(Locale.US), "UTF-8");
                if (url != null) {
                    // Folding http into https lets one set of prefix checks serve both schemes.
                    url = url.replace("http://","https://");

                    if (url.startsWith("https://linkhost.example/")) {
                        String fragment = data.getFragment();
                        if (fragment != null) {
                            int index = fragment.indexOf("-");
                            if ( index > 0) {
                                // Only the part after the first "-" is parsed as a query string. A
                                // dash at position 0 yields no reference. The fragment comes from
                                // the raw Uri, so unlike url it is neither lowercased nor decoded.
                                String queryString = fragment.substring(index + 1);
                                HashMap<String, String> queryStringMap = AppSingleton.GetQueryMap(queryString);
                                if (queryStringMap.containsKey("ref")) {
                                    String query = queryStringMap.get("ref");
                                    query = query.replace("+", " ");
                                    ref = new Reference(query, true);
                                } else if (queryStringMap.containsKey("reference")) {
                                    String query = queryStringMap.get("reference");
                                    query = query.replace("+", " ");
                                    ref = new Reference(query, true);
                                }
                            }
                        } else {
                            if (url.startsWith("https://linkhost.example/bible/")) {
                                String[] split = url.substring(25).split("/");
                                if (split.length >= 2) {
                                    ref = new Reference(split[1].replace("+", " "), true);
                                }
                            } else if (url.startsWith("https://linkhost.example/share/")) {
                                String[] split = url.substring(25).split("/");
                                // Share links may carry an extra path segment. With three or more
                                // segments the reference is the third; with exactly two it is the
                                // second.
                                if (split.length > 2) {
                                    ref = new Reference(split[2].replace("+", " "), true);
                                } else if (split.length == 2) {
                                    ref = new Reference(split[1].replace("+", " "), true);
                                }
                            } else if (url.startsWith("https://linkhost.example/apps/")) {
                                String[] split = url.substring(25).split("/");
                                String appid = null;

                                Log.d("ReaderApp", split[split.length - 1]);
                                if (split[split.length - 1].equals("biblesearch")) {
                                    appid = "com.example.searchapp";
                                } else if (split[split.length - 1].equals("refresh")) {
                                    appid = "com.example.devotionals";
                                }

                                if (appid != null) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appid)));
                                    } catch (ActivityNotFoundException anfe) {
                                        // Reached when no installed activity handles the market
                                        // scheme; the same listing is opened as a web page
                                        // instead.
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appid)));
                                    }
                                }

                                // App links only try to open a store listing and never yield a
                                // reference, so the browser fallback below is skipped.
                                return null;
                            }
                        }
                    } else {
                        if (url.startsWith("http")) {
                            url = url.replace("http://bible/", "bible://");
                        }
                        return Reference.referenceWithUri(url);
                    }

                    // no usable reference: open the link in a browser instead
                    if ((ref == null) || (ref.book <= 0)) {
                        ref = null;
                        Intent openInApplicationIntent = new Intent(Intent.ACTION_VIEW, data);
                        openInApplicationIntent.setPackage(AppSingleton.getBrowserPackage(this));
                        startActivity(openInApplicationIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ref;
    }

    /**
     * Available space in gibibytes. Casting to double before multiplying keeps the product out of
     * long arithmetic. For example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000 bytes,
     * about 3.81 GiB.
     */
    private double getSize(StatFs stat) {
        return (double) stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024d / 1024d / 1024d;
    }

    private String getStorageDirectory() {
        return Prefs.stringGet("storagePath");
    }

    private void initialization() {
        Bundle extras = getIntent().getExtras();
        String[] names = null;
        int[] ids = null;
        if (extras != null) {
            names = extras.getStringArray("names");
            ids = extras.getIntArray("ids");
        }
        // Both extras must be present to install. names and ids are read as parallel arrays, so
        // ids must be at least as long as names. Without them, the storage location is looked up
        // instead.
        if (names != null && ids != null) {
            ArrayList<String> fileNames = new ArrayList<>();
            ArrayList<String> fileIds = new ArrayList<>();

            for (int i = 0; i < names.length; i++) {
                fileNames.add(names[i]);
                // Each id is passed with a leading "-", so 42 becomes "-42".
                fileIds.add("-" + ids[i]);
            }
            installNow(fileNames, fileIds);
        } else {
            findStorageLocation();
        }
    }

    private void installNow(ArrayList<String> names, ArrayList<String> ids) {
        // The progress panel is sized to the number of names. Each installer gets its index i and
        // all installers run concurrently on the shared executor.
        MainActivity.this.openProgressPanel(names.size(), getString(R.string.installing_data), names.toArray(new String[0]));
        CharCountTask.downloadCharCount(ids);
        for (int i = 0; i < ids.size(); i++) {
            final DBInstaller<MainActivity> task = new DBInstaller<>(MainActivity.this, i);
            task.executeOnExecutor(AppSingleton.getExecutor(), ids.get(i), names.get(i));
        }
    }

    private boolean isAudioBibleInRange(boolean isRight, boolean isConfirmationNeeded, int currentVolumeID, int curBook) {

        int audioVolumeID = Prefs.intGet("audio_volume");

        // Only audio selection 1 is checked against licenses and ranges; any other selection is
        // accepted.
        if (Prefs.intGet("audio_selection") == 1) {

            // This task runs asynchronously, so the in-app file read below may not exist yet on
            // this call. In that case the method returns false without a dialog.
            GetSubVolumeTask subVolumeTask = new GetSubVolumeTask(audioVolumeID);
            subVolumeTask.executeOnExecutor(AppSingleton.getExecutor());

            if (Licenses.hasAccessToVolume(audioVolumeID, curBook) || Licenses.hasFreeAccessToVolumeWithId(audioVolumeID, curBook)) {
                return true;
            }
            try {
                String fName = "inapps-" + audioVolumeID + ".json";
                File f = new File(Disk.getTempFolder(), fName);
                if (f.exists()) {
                    Volume audioProduct = Volumes.getProduct(audioVolumeID);
                    Volume currentProduct = Volumes.getProduct(currentVolumeID);

                    if ((audioProduct == null) || (currentProduct == null)) {
                        return false;
                    }

                    String text = AppSingleton.readFile(f);
                    JSONObject obj = (JSONObject) new JSONTokener(text).nextValue();
                    JSONArray arr = obj.getJSONArray("subVolumeInApps");

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);

                        // A range covers rangeStart up to but not including rangeStart +
                        // rangeLength. For example, start 40 with length 27 covers books 40
                        // through 66.
                        if ((curBook >= jsonObject.getInt("rangeStart")) && (curBook < jsonObject.getInt("rangeStart") + jsonObject.getInt("rangeLength"))) {
                            if (Licenses.hasUnlimitedAccess() || (Licenses.hasPremiumAccess() && audioProduct.isPremium())) {
                                return true;
                            }

                            AppSingleton.showMsgDialog(this, null, getString(R.string.purchase_audio, audioProduct.name, currentProduct.getBookName(curBook)),
                                    new String[]{getString(R.string.not_now), getString(R.string.details)},
                                    new LanmeriaDialogOnClickListener[]{
                                            (dialog -> {
                                                dialog.dismiss();
                                                audioSettingsDialog = new AudioSettingsDialog(this, isRight, isConfirmationNeeded, currentVolumeID, curBook);
                                                audioSettingsDialog.show();
                                            }), (dialog -> {
                                        dialog.dismiss();

                                        showProduct(audioVolumeID);
                                    })}, false);
                            // A book in range without unlimited or qualifying premium access
                            // returns false after offering the purchase dialog.
                            return false;
                        }
                    }
                    // Reached when no range contains the book; the user is told and may pick other
                    // audio settings.
                    AppSingleton.showMsgDialog(this, null, getString(R.string.no_audio_for_book, currentProduct.getBookName(curBook), audioProduct.name),
                            new String[]{getString(R.string.ok)},
                            new LanmeriaDialogOnClickListener[]{
                                    (dialog -> {
                                        dialog.dismiss();
                                        audioSettingsDialog = new AudioSettingsDialog(this, isRight, isConfirmationNeeded, currentVolumeID, curBook);
                                        audioSettingsDialog.show();
                                    })}, false);
                }
            } catch (Exception e) {
                // Any read or JSON failure is only logged and the method returns false.
                Log.d("ReaderApp", "Error subVolume task " + e.getMessage());
            }
            return false;
        }
        return true;
    }

    private AudioManager am;
    private MediaSessionCompat mediaSession;
    private boolean tts_RL = false;
    private Button volumeName;

    private final PhoneStateListener mPhoneListener;

    private AudioSettingsDialog audioSettingsDialog = null;
}
