package com.lanmeria.bible.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.lanmeria.bible.R;
import com.lanmeria.bible.audio.Audio;
import com.lanmeria.bible.audio.ConfirmAudioListener;
import com.lanmeria.bible.branding.BrandingFragment;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.login.LogInListener;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.StorageNode;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.mycontent.MyContentFragment;
import com.lanmeria.bible.mycontent.StorageNodeAdapter;
import com.lanmeria.bible.navigation.NavigationListener;
import com.lanmeria.bible.network.DBExtractor;
import com.lanmeria.bible.search.ShowsSearchListener;
import com.lanmeria.bible.studymode.ChapterPager;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.studymode.StudyModeChapter;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;
import java.io.File;
import java.util.Date;
import java.util.TreeMap;

public class MainActivity extends BaseFragmentActivity
        implements ModeListener, NavigationListener, ShowsSearchListener,
                   LogInListener, DBExtractor, ConfirmAudioListener
{

    private ViewGroup mHistory = null;

    private ChapterPager _chapters;
    private BrandingFragment _brandingFragment = null;
    private MyContentFragment _myContentFragment = null;

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Drawer
    ///////////////////////////////////////////////////////////////////////////////////////////

    private boolean isDownloading(){
        // Any row in downloads counts as a download in progress. A missing database or a failed
        // query counts as not downloading.
        boolean downloading = false;
        SQLiteDatabase db    = AppSingleton.getDownloadDB();
        if (db != null){
            try{
                Cursor cursor = db.rawQuery("select starttime, dest from downloads", null );
                if(cursor != null) {
                    downloading = cursor.getCount() > 0;
                    cursor.close();
                }
            } catch (Exception ignored){
            }
        }
        return downloading;
    }


    /**
     * Shows one drawer fragment and hides any other visible drawer fragment in the same
     * transaction, so only one drawer pane is visible at a time. Any failure is logged and the
     * drawer is left as it was.
     */
    private void showDrawerFragment(Fragment fragment ){
        try {
            boolean okToAnimate = true;
            // The content fragment can veto the slide-in animation, so it is asked before the
            // transaction is built.
            if (fragment == _myContentFragment) {
                okToAnimate = _myContentFragment.okToAnimate();
            }

            FragmentTransaction t = getSupportFragmentManager().i();

            if (_libraryFragment != null && _libraryFragment != fragment) {
                if (!_libraryFragment.isHidden()) {
                    t.n(_libraryFragment);
                    _libraryFragment.hide();
                }
            }

            if (_myContentFragment != null && _myContentFragment != fragment) {
                if (!_myContentFragment.isHidden()) {
                    t.n(_myContentFragment);
                    _myContentFragment.hide();
                }
            }

            if (_brandingFragment != null && _brandingFragment != fragment) {
                if (!_brandingFragment.isHidden()) {
                    t.n(_brandingFragment);
                    _brandingFragment.hide();
                }
            }

            // Tablets slide in from the side and phones in portrait slide up; phones in landscape
            // get no animation.
            if (okToAnimate) {
                if (AppSingleton.isTablet()) {
                    t.setCustomAnimations(R.anim.pull_left, R.anim.hold);
                } else if (!AppSingleton.isLandscape()) {
                    t.setCustomAnimations(R.anim.pull_up, R.anim.hold);
                }
            }
            if (fragment.isAdded()) {
                t.u(fragment);
            } else {
                t.b(R.id.drawerFrame, fragment);
            }

            t.i();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////
    // Audio Speech
    ///////////////////////////////////////////////////////////////////////////////////////////

    private TextToSpeech mTts;
    private AudioManager am;

    /**
     * Start and end of one verse in the audio stream, in milliseconds. An end of 0 means the verse
     * has no end time.
     */
    class TimeCode {
        public int start;
        public int end;
    }

    private TreeMap<Integer, TimeCode> timeCodes;
    private MediaPlayer mediaPlayer;
    private Reference streamAudioReference;
    private boolean audioPlaying = false;
    private boolean phoneInUse = false;

    /**
     * Forwards only media-button intents that carry a key event, and only while the main activity
     * and its media session exist.
     */
    public static void mediaButtonEvent( Intent intent ){
        if (getMainActivity() != null) {
            if (getMainActivity().mediaSession != null) {
                String intentAction;
                if (intent == null)
                    return;
                intentAction = intent.getAction();
                if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    return;
                }
                if (!intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                    return;
                }
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                getMainActivity().mediaSession.b().a(event);
            }
        }
    }

    private boolean isSpeaking(){
        // audioPlaying also covers a stream that is still preparing, when neither engine reports
        // playing yet.
        if (( mTts != null && mTts.isSpeaking()) || (mediaPlayer != null && mediaPlayer.isPlaying()) || audioPlaying)
            return true;
        return false;
    }

    private boolean isPhoneInUse(){
        return phoneInUse;
    }

    private boolean isWiredHeadsetOn(){
        return am != null && am.isWiredHeadsetOn();
    }

    /**
     * Keeps the media stream in step with the verse being spoken. A verse with no time code ends
     * speech instead of playing on.
     */
    private void seekIfNeeded(int offset){
        if (mediaPlayer != null && timeCodes != null) {
            try {
                TimeCode mTimeCode = timeCodes.get(offset);
                if (mTimeCode == null){
                    stopSpeaking();
                } else {
                    int pos = mediaPlayer.getCurrentPosition();
                    int start = mTimeCode.start;
                    int end = mTimeCode.end;
                    // Seek only when playback is well before the verse start or past its end
                    if (pos < start - 1000 || end != 0 && pos > end) {
                        Log.d("ReaderApp", "current offset - " + pos + ", seek to = " + start);
                        mediaPlayer.seekTo(start);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }



    /**
     * Fills up to 10 progress rows; the layout defines ids text0 to text9 and progress0 to
     * progress9. messages must hold at least viewCount entries. Rows past viewCount are hidden, so
     * a count of 3 hides rows 3 to 9.
     */
    private void openProgressPanel(int viewCount, String title, String[] messages ){
        int i = 0;
        Dialog mProgress = new Dialog(this);
        mProgress.setContentView(R.layout.progress_panel);
        mProgress.setCancelable(false);
        if (viewCount > 10)
            viewCount = 10;
        // The counter is set to the number of rows actually shown, after the cap of 10.
        syncCounter.setValue(viewCount);
        while(i < viewCount){
            TextView text = (TextView)mProgress.findViewById(getResources().getIdentifier("text" + i, "id", getPackageName()));
            text.setText(messages[i]);
            i++;
        }
        while (viewCount < 10){
            mProgress.findViewById(getResources().getIdentifier("progress" + viewCount, "id", getPackageName())).setVisibility(View.GONE);
            mProgress.findViewById(getResources().getIdentifier("text" + viewCount, "id", getPackageName())).setVisibility(View.GONE);
            viewCount++;
        }
        mProgress.setTitle(title);
        Window window = mProgress.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mProgress.show();
        }

        // Stored even when the dialog had no window and was not shown.
        m_progressPanel = mProgress;
    }

    /**
     * Returns true whenever an expiry message is due, even when showing it is deferred. Each shown
     * message lowers pm_expired by one, so the message is shown that many times.
     */
    private boolean showExpireMessage() {
        if (Prefs.boolGet( "had_premium" ) && Prefs.intGet("pm_expired") > 0 ) {
            Prefs.longSet("msgTime", new Date().getTime());
            // A full-screen drawer would cover the dialog, so it is closed and this runs again
            // after 500 ms.
            if (!isDrawerClosed() && isDrawerFullScreen()) {
                closeDrawer();
                final MainActivity activity = this;
                _chapters.postDelayed(activity::showExpireMessage, 500);
            } else {
                Prefs.intSet("pm_expired", Prefs.intGet("pm_expired") - 1);
                String title = getString(R.string.tbpremium);
                String msg = title + " " + getString(R.string.tbpremium_expires);
                AppSingleton.showMsgDialog(this, title, msg, new String[]{getString(R.string.not_now), getString(R.string.manage)}, new LanmeriaDialogOnClickListener[]{
                        (dialog) -> {
                            dialog.dismiss();
                            showingExpireDialog = false;
                        },
                        (dialog) -> {
                            dialog.dismiss();
                            showingExpireDialog = false;
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://reader-app.example/#Manage")));
                        },
                });
            }
            return true;
        }
        return false;
    }

    /**
     * Overlays the history list on the study view. With no history only a toast is shown.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showHistory(){
        StudyModeChapter.clearActionMode();
        StorageNode[] items = StorageNodes.nodesWithParent(Folder.FOLDERID_HISTORY);
        if (items.length == 0){
            AppSingleton.toastMessage( this, getString(R.string.no_history) );
            return;
        }

        FireBaseEvents.logScreen( this, "history", "show" );

        _chapters.stopAutoScroll();
        FrameLayout layout = (FrameLayout)findViewById(R.id.topFrame);
        RelativeLayout frame = (RelativeLayout)findViewById(R.id.studyModeFrame);
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHistory = (ViewGroup)vi.inflate(R.layout.history, layout, false);
        mHistory.setVisibility(View.VISIBLE);
        ImageButton closeButton = (ImageButton)mHistory.findViewById(R.id.btn_close);
        if (closeButton != null) {
            AppSingleton.setButtonColor(getResources(), closeButton, R.drawable.close_x);
            closeButton.setOnClickListener((view)->{onBackPressed();});
        }
        // The overlay fills the frame, pinned to the top (gravity 48 is Gravity.TOP), and keeps
        // the study frame's top margin so it starts at the same place.
        FrameLayout.LayoutParams oldLp = (FrameLayout.LayoutParams)frame.getLayoutParams();
        FrameLayout.LayoutParams newLp = new FrameLayout.LayoutParams(-1, -1);
        newLp.gravity = 48;
        newLp.topMargin = oldLp.topMargin;
        mHistory.setLayoutParams(newLp);
        // Consumes every touch so taps do not reach the chapter underneath.
        mHistory.setOnTouchListener((view, motionEvent) -> true);

        ListView listView = (ListView)mHistory.findViewById(android.R.id.list);
        if (Prefs.boolGet("night_mode")) {
            mHistory.findViewById(R.id.historyBackground).setBackgroundColor(0xFF555555);
            mHistory.findViewById(R.id.contentLabel).setBackgroundColor(0xFF262626);
            listView.setBackgroundColor(0xFF555555);
            listView.setDivider(ResourcesCompat.b(MainActivity.this.getResources(), R.drawable.flat_divider_nightmode,null));
            listView.setDividerHeight(AppSingleton.getRealPixels(1));
        } else {
            mHistory.findViewById(R.id.historyBackground).setBackgroundColor(0xFFFFFFFF);
            mHistory.findViewById(R.id.contentLabel).setBackgroundColor(0xFFD7D7D7);
            listView.setBackgroundColor(0xFFFFFFFF);
            listView.setDivider(ResourcesCompat.b(MainActivity.this.getResources(), R.drawable.flat_divider,null));
            listView.setDividerHeight(AppSingleton.getRealPixels(1));
        }
        listView.setAdapter(new StorageNodeAdapter(MainActivity.this, items, false, true));
        layout.addView(mHistory);

        // Closing is posted at once and navigation 250 ms later, so the overlay closes before the
        // chapter changes. Only bookmark nodes, type 1, navigate; any tap closes the list.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            final Object tag = view.getTag();
            if (tag != null){
                final StorageNode node = (StorageNode)tag;
                if (node.type == 1){
                    final Bookmark bookmark = (Bookmark)node;
                    mHistory.postDelayed(() -> navigateTo( bookmark.reference ), 250 );
                }
            }
            mHistory.post(()-> closeHistory());
        });

        final Animation animation;
        if (AppSingleton.isTablet()) {
            animation = new AlphaAnimation(0, 1);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(200);
        }
        else
        {
            // On phones the list slides down from one layout height above; tablets fade in
            // instead.
            animation = new TranslateAnimation(0, 0, -layout.getMeasuredHeight(), 0);
            animation.setDuration(250);
        }
        // Keeps the final frame so the overlay does not jump back when the animation ends.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        mHistory.startAnimation(animation);
    }


    /**
     * Safe to call from any thread: off the main thread it posts itself to the UI thread and runs
     * there.
     */
    public static void refresh(){
        if (getMainActivity() != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                getMainActivity().updateVerse();
                getMainActivity().navigateTo(AppSingleton.getReference());
            } else {
                getMainActivity().runOnUiThread(MainActivity::refresh);
            }
        }
    }

    /**
     * With force set, split screen and the study volume are turned off, and a reference on a local
     * volume other than the default is moved to the default volume. The chapter is reloaded only
     * if one of these changed.
     */
    public static void reloadLicenses( boolean force ){
        Licenses.resetLicenses();
        Volumes.refreshLocals();
        AppSingleton.parseProducts(getMainActivity(), true );
        _resetLibrary();
        if (force){
            boolean refresh = false;
            if (Prefs.boolGet( "split_screen" )){
                Prefs.boolSet( "split_screen", false);
                refresh = true;
            }
            if (AppSingleton.getStudyVolume() != null){
                AppSingleton.setStudyVolume(null);
                refresh = true;
            }

            Reference ref = AppSingleton.getReference();
            if (ref != null && ref.volume.identifier != AppSingleton.getDefaultVolume() && ref.volume.isLocal() ){
                // A copy is changed so the reference held by AppSingleton is left untouched.
                ref = Reference.referenceWithReference( ref );
                ref.volume = Volumes.get(AppSingleton.getDefaultVolume());
                if (ref.volume != null) {
                    Prefs.intSet( "volume", ref.volume.identifier );
                }
                refresh = true;
            }
            if (refresh) {
                getMainActivity().navigateTo( ref );
            }
        }
    }

    /**
     * Null clears the stored path and skips creating the directory and copying files. A failed
     * mkdirs is only logged; the copy is still attempted.
     */
    private void setStorageDirectory( String value ){
        Prefs.stringSet("storagePath", value);
        if (value != null) {
            File directory = new File(value);
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    Log.d("ReaderApp", "Directory " + directory.toString() + " wasn't created!");
                }
            }
            AppSingleton.copyEmbeddedFiles(this);
        }
    }

    /**
     * Shows the branding intro once: the flag is cleared as soon as it is scheduled.
     */
    private void showBrandingIntro() {
        if (Prefs.boolGet("show_branding") && _chapters != null && Prefs.boolGet("flutter_complete")) {
            _chapters.postDelayed(() -> onClickBranding(null), 250);
            Prefs.boolSet("show_branding", false);
        }
    }

    private void setSpeakingNotification(boolean paused) {
        setSpeakingNotification(AppSingleton.getReference(), paused);
    }

    /**
     * Returns true only when focus is granted.
     */
    public static boolean requestAudioFocus(AudioManager audioManager, AudioManager.OnAudioFocusChangeListener focusChangeListener, int streamType, int durationHint) {
        return audioManager.requestAudioFocus(focusChangeListener, streamType, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void resetOrExit(){
        AppSingleton.showMsgDialog(this,
                String.format(getString(R.string.data_folder_missing), getStorageDirectory()),
                getString(R.string.data_folder_missing_msg),
                new String[]{getString(R.string.reset), getString(R.string.exit)}, new LanmeriaDialogOnClickListener[]{
                (dialog) -> {
                    dialog.dismiss();
                    // Reset clears the stored path before searching for a new storage location.
                    setStorageDirectory(null);
                    findStorageLocation();
                },
                (dialog) -> {
                    dialog.dismiss();
                    finish();
                },
        });
    }

    /**
     * Before Lollipop the stream type is set directly; later versions use attributes that map to
     * the music stream.
     */
    public static void setAudioStreamTypeMusic(MediaPlayer player) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } else {
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build());
        }
    }

    private BroadcastReceiver mBluetoothA2dpOnReceiver = null;

    private final SynchronizedCounter syncCounter = new SynchronizedCounter();

    private String audioContentId = "";

    /**
     * Remote paths need a data connection. The same content is resumed on the existing player
     * without preparing again; other content resets the player and prepares it asynchronously.
     */
    private void playAudioFile(Reference reference, String path) {
        try {
            if (path.startsWith("http") && !AppSingleton.isDataConnected(this)) {
                AppSingleton.toastMessage(this, getString(R.string.audio_stream_error_msg));
                stopSpeaking();
                return;
            }
            String resourceUri = path;
            String contentId = Audio.getContentId(reference);
            // Matching content id means the player already holds this source, so it only needs to
            // start.
            if (mediaPlayer != null && contentId.equals(audioContentId)) {
                mediaPlayer.start();
                Heatmap.startedListening();
                return;
            }
            if (am == null) {
            } else {
                if (mediaPlayer == null) {
                    // A new player is created only when audio focus is granted.
                    if (requestAudioFocus(am, afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
                        mediaPlayer = new MediaPlayer();
                        // Returning true marks every error as handled, so the completion listener
                        // does not fire for errors. The two listed codes are ignored and leave
                        // playback running; any other code stops speech, drops the noisy receiver
                        // and tells the user.
                        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                            switch (what) {
                                case -38: {
                                    break;
                                }
                                case -22: {
                                    break;
                                }
                                default: {
                                    stopSpeaking();
                                    closeBluetoothReceiver();
                                    AppSingleton.showMsgDialog(this, getString(R.string.audio_stream_error), getString(R.string.audio_stream_error_msg), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{Dialog::dismiss});
                                }
                            }
                            return true;
                        });
                        // At the end of the stream the verse timer is cancelled and completion is
                        // posted to the UI thread through the chapter view.
                        mediaPlayer.setOnCompletionListener((mp) -> {
                            mediaPlayer.pause();
                            VerseTimerTask task = verseTimerTask;
                            if (task != null) {
                                task.cancel();
                            }
                            _chapters.post(() -> utteranceComplete("complete"));
                        });
                        // Playback starts only if audio is still wanted once preparing ends; a
                        // stop during preparation leaves the prepared stream silent.
                        mediaPlayer.setOnPreparedListener((mp) -> {
                            if (audioPlaying) {
                                speakText("", streamAudioReference);
                            }
                        });
                        setAudioStreamTypeMusic(mediaPlayer);
                    }
                } else {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    // reset returns the player to the idle state, which setDataSource requires.
                    mediaPlayer.reset();
                }
                // Set before preparing, so a later call for the same content resumes instead of
                // reloading.
                audioContentId = contentId;
                mediaPlayer.setDataSource(resourceUri);
                mediaPlayer.prepareAsync();
                // The noisy receiver is registered once, and only when a headset or Bluetooth
                // output is active at start. When that output goes away, speech stops and the
                // notification shows as paused instead of playing through the speaker.
                if (mBluetoothA2dpOnReceiver == null)
                    if (am.isBluetoothA2dpOn() || isWiredHeadsetOn()) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                        mBluetoothA2dpOnReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (intent == null)
                                    return;
                                if (!AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
                                    return;
                                MainActivity.this.stopSpeaking();
                                setSpeakingNotification(true);
                            }
                        };
                        registerReceiver(mBluetoothA2dpOnReceiver, filter);
                    }
            }
        } catch (Exception e){
            stopSpeaking();
            e.printStackTrace();
        }
    }

    private void playNext() {
        getCurrentPage().speakNext();
    }

    private Dialog m_progressPanel = null;

    private VerseTimerTask verseTimerTask = null;


    private boolean showingExpireDialog = false;


    private final AudioManager.OnAudioFocusChangeListener afChangeListener;
}
