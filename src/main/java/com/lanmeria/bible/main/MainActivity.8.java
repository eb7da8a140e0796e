package com.lanmeria.bible.main;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.lanmeria.bible.R;
import com.lanmeria.bible.audio.Audio;
import com.lanmeria.bible.audio.ConfirmAudioListener;
import com.lanmeria.bible.branding.BrandingFragment;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.library.LibraryFragment;
import com.lanmeria.bible.login.LogInListener;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.User;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.navigation.NavigationListener;
import com.lanmeria.bible.network.DBExtractor;
import com.lanmeria.bible.search.Search;
import com.lanmeria.bible.search.ShowsSearchListener;
import com.lanmeria.bible.settings.SettingsActivity;
import com.lanmeria.bible.studymode.ChapterPager;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.HtmlFragment;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;
import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends BaseFragmentActivity implements ModeListener, NavigationListener,
        ShowsSearchListener, LogInListener, DBExtractor, ConfirmAudioListener {

    private class VerseTimerTask extends TimerTask {
        static final int INVALID_VERSE = -1;

        private int verse;

        VerseTimerTask(int verse) {
            this.verse = verse;
        }

        @Override
        public void run() {
            // Runs every 100 ms on the Timer thread. It reports a verse done once the player
            // position (milliseconds) passes that verse's end time code. It does nothing after the
            // verse is set to INVALID_VERSE, until setVerse gives it a new one.
            if (verse >= 0 && audioPlaying) {
                int verseTime;
                TimeCode timeCode = timeCodes.get(verse);
                if (timeCode != null) {
                    verseTime = timeCode.end;
                    // An end of 0 means the index had no end time for this verse, so it can never
                    // be judged complete.
                    if (verseTime > 0) {
                        int currentPosition = mediaPlayer.getCurrentPosition();
                        if (currentPosition > verseTime) {
                            Log.d("Lanmeria", "verse " + verse + " complete");
                            // Clearing the verse before posting means each verse reports
                            // completion only once, even though the task keeps firing.
                            verse = INVALID_VERSE;
                            // the timer runs off the UI thread, so hand the completion over to it
                            runOnUiThread(() -> utteranceComplete("complete"));
                        }
                    }
                } else {
                    Log.d("Lanmeria", "Time code null for verse" + verse);
                }
            }
        }

        public void setVerse(int verse) {
            this.verse = verse;
        }
    }

    @Override
    public void setDrawerWidth(int newDrawerWidth) {
        int displayWidth = AppSingleton.getDisplayWidth();

        // if the drawer would take up too much of the screen, just make it full width
        double drawerScale = 2.0;
        // A drawer wider than half the display (or 1/1.85 of it on device type 1) goes full width.
        // With a 1000 px display and a 520 px request, 520 × 2 = 1040 exceeds 1000, so the width
        // becomes 1000. On device type 1, 520 × 1.85 = 962, so 520 is kept.
        if (AppSingleton.getDeviceType() == 1)
            drawerScale = 1.85f;
        if (newDrawerWidth * drawerScale > displayWidth)
            newDrawerWidth = displayWidth;

        View fragment = findViewById(R.id.drawerFrame);

        // A width of zero or less means the drawer is closed.
        if (newDrawerWidth > 0) {
            ViewGroup.LayoutParams layoutParams = fragment.getLayoutParams();
            if (layoutParams.width != newDrawerWidth) {
                layoutParams.width = newDrawerWidth;
                fragment.setLayoutParams(layoutParams);
            }

            if (newDrawerWidth < displayWidth) {
                showBrandingDrawerTab(!AppSingleton.isTablet());

                findViewById(R.id.myContentDrawerButton).setVisibility(View.GONE);
                findViewById(R.id.translationDrawerButton).setVisibility(View.GONE);

                if (!AppSingleton.isTablet()) {
                    findViewById(R.id.myContentDrawerButton_landscape).setVisibility(View.VISIBLE);
                    findViewById(R.id.translationDrawerButton_landscape).setVisibility(View.VISIBLE);

                    //  the tag tells whether the translation bar should be shown
                    findViewById(R.id.translationBar).setTag("hide");
                }
            } else if (AppSingleton.isTablet()) {
                // A full-width drawer on a tablet hides the drawer tabs after a 250 ms delay
                // rather than at once.
                _chapters.postDelayed(() -> {
                    showBrandingDrawerTab(false);
                    findViewById(R.id.myContentDrawerButton).setVisibility(View.GONE);
                    findViewById(R.id.translationDrawerButton).setVisibility(View.GONE);
                    if (!AppSingleton.isTablet()) {
                        findViewById(R.id.myContentDrawerButton_landscape).setVisibility(View.GONE);
                        findViewById(R.id.translationDrawerButton_landscape).setVisibility(View.GONE);
                    }

                }, 250);
            }
            else{

                findViewById(R.id.translationBar).setTag("show");
            }

        } else {
            findViewById(R.id.translationBar).setTag("show");

            if (AppSingleton.getStudyVolume() == null)
                showBrandingDrawerTab(false);
            else showBrandingDrawerTab(true);


            if (!AppSingleton.isTablet() && AppSingleton.isLandscape()) {
                if(!AppSingleton.TESTING_APP)
                findViewById(R.id.myContentDrawerButton_landscape).setVisibility(View.VISIBLE);
                findViewById(R.id.translationDrawerButton_landscape).setVisibility(View.VISIBLE);
            } else {
                if(!AppSingleton.TESTING_APP)
                findViewById(R.id.myContentDrawerButton).setVisibility(View.VISIBLE);
                findViewById(R.id.translationDrawerButton).setVisibility(View.VISIBLE);
            }
        }

        //  update the study pane width
        if (newDrawerWidth < displayWidth) {
            View studyFrame = findViewById(R.id.studyModeFrame);
            ViewGroup.LayoutParams studyLP = studyFrame.getLayoutParams();
            int viewWidth = studyLP.width;
            // -1 is MATCH_PARENT, which here counts as the full display width.
            if (viewWidth == -1)    viewWidth = displayWidth;
            int newStudyWidth = displayWidth - newDrawerWidth;

            checkForLandscapeSplit = false;
            if (newDrawerWidth > 0 && AppSingleton.isTablet()) {
                // On a tablet with an open drawer, the pane is widened by the tab background
                // margin.
                newStudyWidth += (int)getResources().getDimension(R.dimen.tablet_tabs_background_left_margin);
                checkForLandscapeSplit = true;
            }

            // The pane is re-laid out and re-navigated only when its width actually changes, and
            // the verse pulse is suppressed for that redraw.
            if (viewWidth != newStudyWidth) {
                studyLP.width = newStudyWidth;
                studyFrame.setLayoutParams(studyLP);

                _showPulse = false;
                updateVerse();
                navigateTo(null, 0, true);
            }
        }
    }

    @Override
    public void setLocation(Reference location) {
        // Only Bible volumes update the location label, but the speaking notification is always
        // refreshed.
        if(location.volume.isBible())
            ((TextView)findViewById(R.id.location)).setText(location.toBookChapterString());
        setSpeakingNotification(location, true);
    }

    @Override
    public void showBrandingDrawerTab(boolean show) {
        ImageButton tabButton = findViewById(R.id.brandingDrawerButton);
        ImageButton tabButtonLandscape = findViewById(R.id.brandingDrawerButton_landscape);

        Volume studyVolume = show ? AppSingleton.getStudyVolume() : null;
        if (studyVolume != null && tabButton != null) {
            Object tag = tabButton.getTag();
            // The tag holds the identifier of the study volume whose images are on the button. The
            // tab is rebuilt only when the study volume changes. The tag must be an Integer.
            if (tag == null || (Integer)tag != studyVolume.identifier) {
                // A branding fragment left over from another volume is removed before the new tab
                // is built.
                if (_brandingFragment != null && !_brandingFragment.isCurrent()) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(_brandingFragment);
                    transaction.commit();
                    _brandingFragment = null;
                }

                Map<String, Object> brandingConfig;
                // A missing, empty or mistyped "studySideDrawers" config hides the tab and
                // returns, which also skips the library tab update below.
                try {
                    brandingConfig = (Map<String, Object>) AppSingleton.getStudyVolume().arrayListForKey("studySideDrawers").get(0);
                } catch (Exception e) {
                    tabButton.setVisibility(View.GONE);
                    return;
                }

                int tabColor = Color.parseColor((String)brandingConfig.get("tabColor"));

                int w, h;
                if (AppSingleton.isTablet()) {
                    w = (int)getResources().getDimension(R.dimen.tablet_tab_w);
                    h = (int)getResources().getDimension(R.dimen.tablet_tab_h);
                } else {
                    w = (int)getResources().getDimension(R.dimen.phone_bottom_tab_w);
                    h = (int)getResources().getDimension(R.dimen.phone_bottom_tab_h);
                }

                String uncheckedImageKey, checkedImageKey;
                // On a dark tab colour the two images swap roles, so the highlighted image shows
                // while unchecked.
                if (AppSingleton.brightness(tabColor) < 0.7) {
                    uncheckedImageKey = "buttonImageHighlighted";
                    checkedImageKey = "buttonImage";
                } else {
                    uncheckedImageKey = "buttonImage";
                    checkedImageKey = "buttonImageHighlighted";
                }

                StateListDrawable tab;
                if (AppSingleton.isTablet()) {
                    tab = AppSingleton.getTabDrawable(getResources(), 4, w, h, tabColor, 
                        studyVolume.getUIImage(getResources(), (String)brandingConfig.get(uncheckedImageKey)), 
                        studyVolume.getUIImage(getResources(), (String)brandingConfig.get(checkedImageKey)));
                } else {
                    tab = AppSingleton.getTabDrawable(getResources(), 2, w, h, tabColor, 
                        studyVolume.getUIImage(getResources(), (String)brandingConfig.get(uncheckedImageKey)), 
                        studyVolume.getUIImage(getResources(), (String)brandingConfig.get(checkedImageKey)));
                }
                if (tab != null) {
                    tabButton.setImageDrawable(tab);
                    tabButton.setTag(studyVolume.identifier);
                }               

                if (tabButtonLandscape != null) {
                    StateListDrawable tabLandscape = AppSingleton.getTabDrawable(getResources(),4, (int)getResources().getDimension(R.dimen.phone_right_tab_w), (int)getResources().getDimension(R.dimen.phone_right_tab_h), tabColor, 
                        studyVolume.getUIImage(getResources(), (String)brandingConfig.get(uncheckedImageKey)), 
                        studyVolume.getUIImage(getResources(), (String)brandingConfig.get(checkedImageKey)));
                    if (tabLandscape != null)
                        tabButtonLandscape.setImageDrawable(tabLandscape);
                }
            }

            // Phones in landscape show the side button; all other layouts show the bottom or
            // tablet button.
            if (!AppSingleton.isTablet() && AppSingleton.isLandscape()) {
                if (tabButtonLandscape != null)
                    tabButtonLandscape.setVisibility(View.VISIBLE);
            } else {
                tabButton.setVisibility(View.VISIBLE);
            }

            showBrandingIntro();
        } else if (tabButton != null) {
            tabButton.setVisibility(View.GONE);
            if (tabButtonLandscape != null)
                tabButtonLandscape.setVisibility(View.GONE);
        }

        if (_libraryFragment != null)
            _libraryFragment.updateBrandingTab();
    }

    /**
     * Display HTML page
     *
     * @param resource Selected resource
     */
    public void showHTMLResource(ResourceItem resource) {
        // Auto-scroll is stopped before the HTML page covers the chapter view.
        _chapters.stopAutoScroll();

        FragmentManager fm = getSupportFragmentManager();
        HtmlFragment browserFragment = new HtmlFragment();
        browserFragment.loadPage(resource);

        FragmentTransaction transaction = fm.beginTransaction();
        // Phone portrait slides the page up from the bottom; every other layout slides it in from
        // the side.
        if (!AppSingleton.isTablet() && !AppSingleton.isLandscape()) {
            transaction.setCustomAnimations(R.anim.pull_up, R.anim.hold);
        } else {
            transaction.setCustomAnimations(R.anim.pull_left, R.anim.hold);
        }
        transaction.replace(R.id.navigationFrame, browserFragment);
        transaction.commit();
    }

    public void showInvalidCredentialsMessage() {
        // May be called off the main thread, so it re-posts itself to the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::showInvalidCredentialsMessage);
            return;
        }
        // The account is cleared before the dialog appears. OK then reports a logged-out state.
        User.clearAccount();
        AppSingleton.showMsgDialog(MainActivity.this,
                getString(R.string.nosync_title), getString(R.string.nosync_desc),
                new String[]{getString(R.string.ok)},
                new LanmeriaDialogOnClickListener[]{dialog -> {
                    dialog.dismiss();
                    onLogIn(false);
                }});
    }

    @Override
    public void showProduct(int donor) {
        // Off the main thread, this re-posts itself through the chapter pager.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            _chapters.post( () -> showProduct(donor) );
            return;
        }
        
        stopSpeaking();
        _chapters.stopAutoScroll();

        if (_libraryFragment == null) {
            _libraryFragment = new LibraryFragment();
            _libraryFragment.setModeListener(this);
        }

        // If the library is already visible, it navigates within it. Otherwise the product to open
        // is stored and the drawer opens at the library's width.
        if (_libraryFragment.isAdded() && !_libraryFragment.isHidden()) {
            _libraryFragment.showProduct(donor);
        } else {
            _libraryFragment.setOpenStore(donor);
            setDrawerWidth(_libraryFragment.getWidth());
            showDrawerFragment(_libraryFragment);
        }
    }

    @Override
    public void showResultsFor(String searchString, Dialog dialogToRestore, Volume volume) {
        // With no search view or a detached one, a new one is opened and given the dialog to
        // restore. Otherwise the existing view searches again.
        if (mSearch == null || mSearch.getParent() == null) {
            toggleSearch(searchString, volume);
            mSearch.dialogToRestore = dialogToRestore;

        } else {
            mSearch.setSearchVolume(volume);
            mSearch.doSearch(searchString);
        }
    }

    @Override
    public void showSettings() {
        updateVerse();
        _showPulse = false;

        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        // SINGLE_TOP reuses an existing settings screen instead of stacking a second one.
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(settingsIntent, 30);

        if (AppSingleton.isTablet())
            overridePendingTransition(R.anim.pull_left, R.anim.hold);
        else
            overridePendingTransition(R.anim.pull_up, R.anim.hold); //  from bottom
    }


    private ChapterPager _chapters;
    private Search mSearch = null;
    private BrandingFragment _brandingFragment = null;
    private boolean _showPulse = true;
    private int lastSpeakingVerse = -1;
    private boolean checkForLandscapeSplit = false;
    private Timer audioTimer = null;

    private MediaPlayer mediaPlayer;


    private boolean ttsInit = false;
    private boolean audioPlaying = false;

    private MediaSessionCompat mediaSession;
    private Reference streamAudioReference;
    private String audioContentId = "";

    private Button volumeName;


    class TimeCode {
        public int start;
        public int end;
    }

    /**
     * Time codes keyed by verse number. They are replaced each time a new audio file is loaded.
     */
    private TreeMap<Integer, TimeCode> timeCodes;

    private VerseTimerTask verseTimerTask = null;

    @Override
    public void speakText(String text, Reference location) {
        // audio selection 3 is text to speech
        if (Prefs.intGet("audio_selection") == 3 && ! ttsInit) {
            volumeName.postDelayed(() -> speakText(text, location), 100);
            return;
        }
        lastSpeakingVerse = location.verse;
        ImageButton playBtn = findViewById(R.id.play_pause_button);
        if (Prefs.intGet("audio_selection") != 3) {
            String contentId = Audio.getContentId(location);
            // The player is rebuilt only for a different content id. The same content just seeks
            // within the audio that is already loaded.
            if (!contentId.equals(audioContentId)) {
                streamAudioReference = Reference.referenceWithReference(location);
                // The reference is pointed at the product entry for the same identifier before the
                // audio and index files are looked up.
                streamAudioReference.volume = Volumes.getProduct(location.volume.identifier);

                File index = Audio.getVerseStartFile(streamAudioReference);
                File audio = Audio.getAudioFile(streamAudioReference);

                boolean error = false;
                try {
                    if (index.exists() && audio.exists()) {

                        String jsonString = AppSingleton.readFile(index);

                        JSONObject indexJSON = (JSONObject) new JSONTokener(jsonString).nextValue();

                        if (indexJSON == null)
                            throw new Exception("json file is null!");

                        timeCodes = new TreeMap<>();

                        Iterator<String> keys = indexJSON.keys();
                        while (keys.hasNext()) {
                            String temp = keys.next();
                            // Index keys are a verse number plus "s" for start or "e" for end, so
                            // "12s" and "12e" both map to verse 12. A key that isn't numeric once
                            // the letters are stripped throws and is reported as a stream error.
                            Integer verse = Integer.parseInt(temp.replace("s", "").replace("e", ""));
                            TimeCode timeCode = timeCodes.get(verse);
                            if (timeCode == null) {
                                timeCode = new TimeCode();
                                timeCodes.put(verse, timeCode);
                            }

                            if (temp.endsWith("s")) {
                                // The value must be an Integer; any other JSON number type throws
                                // ClassCastException, which the catch turns into a stream error.
                                timeCode.start = (Integer) indexJSON.get(temp);
                            } else {
                                // Every key not ending in "s" is taken as an end time. A verse
                                // with no "e" key keeps end 0, so the timer task never reports it
                                // complete.
                                timeCode.end = (Integer) indexJSON.get(temp);
                            }
                        }

                        playAudioFile(streamAudioReference, audio.getPath());
                    } else {
                        error = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = true;
                }

                // On failure, return before audioPlaying, the buttons and the media session
                // change, so the UI never shows playing.
                if (error) {
                    stopSpeaking();
                    AppSingleton.showMsgDialog(MainActivity.this,
                            getString(R.string.audio_stream_error), getString(R.string.audio_stream_error_msg),
                            new String[]{getString(R.string.ok)},
                            new LanmeriaDialogOnClickListener[]{Dialog::dismiss});
                    return;
                }
            } else {
                seekIfNeeded(location.verse);
                // If the player is paused, start it and schedule a fresh task on the shared,
                // lazily created timer. If it is already playing, only retarget the running task.
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    if (audioTimer == null)
                        audioTimer = new Timer();
                    verseTimerTask = new VerseTimerTask(location.verse);
                    audioTimer.schedule(verseTimerTask, 100, 100);
                    Heatmap.startedListening();
                } else
                    verseTimerTask.setVerse(location.verse);
            }
        } else if (Prefs.intGet("audio_selection") == 3) {
            if (!ttsSpeak(text, location.volume.language)) {
                stopSpeaking();
                return;
            }
        }
        // Set only after playback or speech actually started. The timer task checks this flag
        // before comparing positions.
        audioPlaying = true;

        // Both the normal and the split-view play buttons switch to pause.
        playBtn.setImageResource(R.drawable.tts_pause);
        ((ImageButton) findViewById(R.id.play_pause_button_split)).setImageResource(R.drawable.tts_pause);

        PlaybackStateCompat.Builder stateBuilder =
                new PlaybackStateCompat.Builder().setActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);
        // Position is unknown here; a speed of 1 is normal playback.
        stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);

        PlaybackStateCompat state = stateBuilder.build();
        mediaSession.setPlaybackState(state);

        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
        // Drops a zero verse from the title, so "John 3:0" becomes "John 3".
        String title = location.toBookChapterVerseString().replace(":0", "");
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, location.volume.name);
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.drawable.lanmeria_icon);
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.drawable.lanmeria_icon);
        MediaMetadataCompat meta = metaBuilder.build();
        mediaSession.setMetadata(meta);

        setSpeakingNotification(true);
    }
}
