package com.lanmeria.bible.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.m;
import androidx.fragment.app.t;
import com.lanmeria.bible.R;
import com.lanmeria.bible.audio.AudioSettingsDialog;
import com.lanmeria.bible.audio.ConfirmAudioListener;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.library.LibraryFragment;
import com.lanmeria.bible.login.LogInListener;
import com.lanmeria.bible.login.VerificationPage;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Sync;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.mycontent.MyContentFragment;
import com.lanmeria.bible.navigation.NavigationListener;
import com.lanmeria.bible.network.DBExtractor;
import com.lanmeria.bible.search.ShowsSearchListener;
import com.lanmeria.bible.studymode.ChapterPager;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.studymode.Page;
import com.lanmeria.bible.util.Dates;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.HtmlFragment;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimerTask;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements ModeListener, NavigationListener, ShowsSearchListener, LogInListener, DBExtractor, ConfirmAudioListener {
    private ChapterPager _chapters;

    private VerseTimerTask verseTimerTask = null;

    private Page playPage;
    private boolean playRightPane, playConfirmationNeeded;

    private boolean showMessagesAfterLogin = false;

    @Override
    public void confirmAudioResult(boolean ok, boolean suppressDialog) {
        if (!ok) {
            Reference ref = AppSingleton.getReference();
            int volume = playRightPane ? Prefs.intGet("volume_split") : ref.volume.identifier;
            if (audioSettingsDialog != null && audioSettingsDialog.isShowing() || suppressDialog)
                return;
            audioSettingsDialog = new AudioSettingsDialog(this, playRightPane, playConfirmationNeeded, volume, ref.book);
            audioSettingsDialog.show();
        } else
        {
            // Only resume if the page that asked is still the current one.
            if (playPage == getCurrentPage())
                playPage.onPlay(playRightPane, playConfirmationNeeded);
        }
    }

    public void audioSettingsFinished(boolean doPlayRightPane, boolean doPlayConfirmationNeeded) {
        runOnUiThread(() -> {startPlaying(doPlayRightPane, doPlayConfirmationNeeded);});
    }

    private AudioSettingsDialog audioSettingsDialog = null;

    // Marks the playing verse complete once the media player passes its end time.
    private class VerseTimerTask extends TimerTask {
        final static int INVALID_VERSE = -1;
        private int verse;

        VerseTimerTask(int verse) {
            this.verse = verse;
        }

        @Override
        public void run() {
            if (verse < 0 || !audioPlaying)
                return;
            TimeCode vtd = timeCodes.get(verse);
            if (vtd == null) {
                Log.d("Lanmeria", "Time code null for verse" + verse);
                return;
            }
            if (vtd.end > 0 && mediaPlayer.getCurrentPosition() > vtd.end) {
                Log.d("Lanmeria", "verse " + verse + " complete");
                verse = INVALID_VERSE;
                runOnUiThread(() -> {utteranceComplete("complete");});
            }
        }

        public void setVerse(int verse) {
            this.verse = verse;
        }
    }

    private boolean introShown = false;

    @SuppressLint("SourceLockedOrientationActivity")
    private void showIntro() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::showIntro);
            return;
        }
        if (introShown)
            return;
        introShown = true;
        Prefs.boolSet("intro_shown", true);

        FlutterEngine flutterEngine = new FlutterEngine(this);
        flutterEngine.getNavigationChannel().setInitialRoute("onboarding");
        flutterEngine.getDartExecutor().executeDartEntrypoint(
                DartExecutor.DartEntrypoint.createDefault()
        );
        FlutterEngineCache.getInstance().put("onboarding_engine", flutterEngine);

        new MethodChannel(flutterEngine.getDartExecutor(), "com.lanmeria/flutter").setMethodCallHandler(
            (call, result) -> {
                if (call.method.equals("complete")) {
                    Reference ref = AppSingleton.getReference();
                    Integer bibleId = call.argument("bibleId");
                    if(bibleId != null) {
                        ref.volume = Volumes.get(bibleId);
                        if(ref.volume == null) {
                            ref.volume = Volumes.get(AppSingleton.getDefaultVolume());
                        }
                    }

                    Integer fontSize = call.argument("fontSize");
                    if(fontSize != null) {
                        Prefs.intSet("font_percent", fontSize);
                    }

                    Integer studyId = call.argument("studyId");
                    if(studyId != null) {
                        AppSingleton.setStudyVolume(Volumes.getProduct(studyId));
                    }

                    Integer darkMode = call.argument("darkMode");
                    if(darkMode != null) {
                        Prefs.boolSet("night_mode", darkMode == 1);
                    }

                    String userName = call.argument("userName");
                    String pwd = call.argument("pwd");
                    String externalId = call.argument("externalId");
                    if(externalId != null && externalId.length() <= 0)
                        externalId = null;
                    String finalExternalId = externalId;
                    _chapters.postDelayed(() -> {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        if(userName != null && (pwd != null || finalExternalId != null)) {
                            Prefs.stringSet("email", userName);
                            Prefs.stringSet("password", pwd);
                            Prefs.stringSet("externalId", finalExternalId);
                            String downloads = "";
                            if (bibleId != null) {
                                downloads += bibleId.toString();
                            }
                            if (studyId != null) {
                                if (downloads.length() > 0) {
                                    downloads += "|";
                                }
                                downloads += studyId.toString();
                            }
                            Prefs.stringSet("downloads", downloads);
                            Sync.sync();
                        }
                        firstNav(ref, 0, 10000);
                    }, 100);
                    result.success(null);
                } else if (call.method.equals("getSettings")) {
                    HashMap<String, Object> settings = new HashMap<String, Object>();

                    String appPrefix = "";
                    if(AppSingleton.INAPP_STORE == 1) {
                        appPrefix = "FIRE_" + AppSingleton.APP_PREFIX;
                    } else {
                        appPrefix = "PLAY_" + AppSingleton.APP_PREFIX;
                    }
                    settings.put("appPrefix", appPrefix);

                    Reference ref = AppSingleton.getReference();
                    int bibleId = AppSingleton.getDefaultVolume();
                    int studyId = AppSingleton.getDefaultStudyVolume();
                    if(ref != null && ref.volume != null) {
                        bibleId = ref.volume.identifier;
                    }
                    if(AppSingleton.getStudyVolume() != null) {
                        studyId = AppSingleton.getStudyVolume().identifier;
                    }
                    settings.put("bibleId", bibleId);
                    settings.put("studyId", studyId);
                    settings.put("darkMode", Prefs.boolGet("night_mode") ? 1 : 0);
                    settings.put("fontSize", Prefs.intGet("font_percent"));

                    if(AppSingleton.getDefaultStudyVolume() > 0) {
                        settings.put("skipBibleScreen", 1);
                        settings.put("skipStudyScreen", 1);
                    } else {
                        // Skip the Bible screen when only one Bible is for sale.
                        int bibleCount = 0;
                        for (int i = 0; i < Volumes.products().size(); i++) {
                            Volume volume = (Volume) Volumes.products().get(i);
                            String appStoreID = volume.getPrice() != null ? volume.getPrice().appStoreID : null;
                            if (volume.identifier > 0 && volume.isBible() && appStoreID != null && !appStoreID.startsWith("not-for-sale")) {
                                bibleCount++;
                            }
                        }
                        if(bibleCount == 1) {
                            settings.put("skipBibleScreen", 1);
                        }
                    }

                    result.success(settings);
                }
            }
        );

        FlutterActivity flutterActivity = FlutterActivity.withCachedEngine("onboarding_engine").build(this);
        startActivity(flutterActivity);

        Prefs.intSet("doy", Dates.getDayOfYear());
        Prefs.longSet("msgTime", new java.util.Date().getTime());
    }

    private void showMainWindow() {
        MainActivityHelper.getInstance(this);
        AppSingleton.initReference(this);

        init(R.layout.studymode);
        finishResume();
    }

    private void showMessages() {
        Fragment loginFragment = getSupportFragmentManager().W(R.id.loginFrame);
        if(loginFragment != null && loginFragment.isAdded() && !loginFragment.isHidden()) {
            return;
        }
        Volume studyVolume = AppSingleton.getStudyVolume();
        if (studyVolume != null && studyVolume.isRemote()) {
            new ConfirmTrialAsyncTask(studyVolume).executeOnExecutor(AppSingleton.getExecutor());
        } else if (!AppSingleton.TESTING_APP) {
            continueShowingMessages();
        }
    }

    private boolean showRetiredMessage() {
        try {
            if(Prefs.stringGet("app_retired") != null) {
                JSONObject json = new JSONObject(Prefs.stringGet("app_retired"));
                long timeSpan = 1000l * 60 * 60 * 24 * 7;
                if(json.has("hoursBetweenAlert")) {
                    timeSpan = 1000l * 60 * 60 * json.getInt("hoursBetweenAlert");
                }
                long retiredTime = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(json.getString("retirementDate")).getTime();
                long curTime = new java.util.Date().getTime();
                if(retiredTime <= curTime && Prefs.longGet("retire_msg_time") + timeSpan <= curTime) {
                    Prefs.longSet("msgTime", curTime);
                    Prefs.longSet("retire_msg_time", curTime);
                    return true;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    private void showSearchMessage() {
        AppSingleton.showMsgDialog(this, getString(R.string.search_confirmation), getString(R.string.search_confirmation_msg),
                new String[]{getString(R.string.search), getString(R.string.navigate)},
                new LanmeriaDialogOnClickListener[]{
                        dialog -> {dialog.dismiss(); findViewById(R.id.topFrame).post(this::toggleSearch);},
                        (dialog) -> {dialog.dismiss(); AppSingleton.showMsgDialog(this, getString(R.string.navigation), String.format(getString(R.string.navigation_msg), AppSingleton.getReference().toBookChapterString()),
                                new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{(dialog1) -> {dialog1.dismiss();}});}
                });
    }

    private long lastTabClick = 0L;

    private void showTabs() {
        showTabs(true);
    }

    private boolean tabClickTooSoon()
    {
        boolean ret = true;
        long now = System.currentTimeMillis();
        if (now - lastTabClick < 500)
            ret = false;
        else
            lastTabClick = now;
        return !ret;
    }
    
    private boolean audioPlaying = false;

    private void toggleSearch() {
        toggleSearch(null, null);
    }

    private boolean ttsSpeak(String msg, String postfix) {
        String value = Prefs.stringGet("tts_locale" + postfix);
        boolean allGood = true;
        if (value != null && value.length() > 0) {
            String[] s = value.split("_");
            if (s.length == 2)
                mTts.setLanguage(new Locale(s[0], s[1]));
            else if (s.length == 3)
                mTts.setLanguage(new Locale(s[0], s[1], s[2]));
        } else {
           AppSingleton.toastMessage(getApplicationContext(), "No voices found :(");
            allGood = false;
        }
        if (Prefs.intGet("tts_speed_slider") > 0 && Prefs.intGet("tts_pitch") > 0) {
            mTts.setSpeechRate(Prefs.intGet("tts_speed_slider") / 10.0f);
            mTts.setPitch(Prefs.intGet("tts_pitch") / 10.0f);
        }
        int tt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tt = mTts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "stringId");
        } else {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
            tt = mTts.speak(msg, TextToSpeech.QUEUE_FLUSH, hashMap);
        }
        boolean spoke = tt != TextToSpeech.ERROR;
        if (spoke)
            Heatmap.startedListening();
        return spoke && allGood;
    }

    private void utteranceComplete(String utt) {
        final Page page = getCurrentPage();
        if (page == null) {
            stopSpeaking();
            return;
        }
        if (utt == null || utt.compareTo("settings") != 0) {
            page.utteranceComplete();
            if (!audioPlaying)
                return;
            final int reset = page.speakNext();
            if (reset % 1000 == 999)
            {
                // Keep playing into the next chapter unless audio_selection is 1 and the next chapter is missing or not licensed.
                boolean startNewChapter = Prefs.intGet("audio_selection") != 1;
                Reference ref;
                if (!startNewChapter && (ref = AppSingleton.getReference().next()) != null && (Licenses.hasAccessToVolume(Prefs.intGet("audio_volume"), ref.book) || Licenses.hasFreeAccessToVolumeWithId(Prefs.intGet("audio_volume"), ref.book)))
                    startNewChapter = true;

                if (!startNewChapter)
                {
                    stopSpeaking();
                    _chapters.post(this::navigateNext);
                } else
                {
                    _chapters.post(() -> {
                        if (navigateNext()) {
                            final Page newPage = getCurrentPage();
                            if (newPage != null) {
                                newPage.speakChapter(reset >= 1000);
                                Reference ref = AppSingleton.getReference();
                                FireBaseEvents.logEvent(this, "studyMode", "tts-continuePlayingNextChapter", ref.volume.identifier + "-" + ref.volume.getAbbreviation(ref.book) + "-" + ref.chapter);
                            }
                        }
                    });
                }
            } else if (reset == -1)
                stopSpeaking();
            else if (reset == -2) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    
                    if (verseTimerTask != null)
                        verseTimerTask.setVerse(VerseTimerTask.INVALID_VERSE);
                    
                }
                
                _chapters.postDelayed(() -> {
                    if (audioPlaying)
                        getCurrentPage().speakNext();
                }, 2500);
            }
        }

    }
    
    private MediaPlayer mediaPlayer;

    private TextToSpeech mTts;

    @Override
    public boolean contentTabOpen() {
        return _myContentFragment != null && !_myContentFragment.isHidden();
    }

    public void browseFromWelcome(int productId) {
        closeHome(true);
        if(productId > 0) {
            showProduct(productId);
        } else if(_libraryFragment == null || _libraryFragment.isHidden()) {
            Prefs.intSet("lib_cat", LibraryFragment.StoreCategoryType.tec_store_category_bible.intValue());
            onClickLanmeria(null);
        }
    }

    private MyContentFragment _myContentFragment = null;

    @Override
    public boolean closeDrawer()
    {
        return closeDrawer(false, true);
    }

    @Override
    public boolean closeLogIn(boolean force, boolean up) {
        m supportFragmentManager = getSupportFragmentManager();
        Fragment fragment = supportFragmentManager.W(R.id.loginFrame);
        int count = supportFragmentManager.c0();
        boolean handled = true;
        if (fragment != null) {
            if (force) {
                while(count > 0) {
                    --count;
                    // 1 pops inclusively.
                    supportFragmentManager.F0(supportFragmentManager.b0(count).getId(), 1);
                }
            } else if(fragment instanceof VerificationPage) {
                // The verification page stays open.
            } else if(count > 0) {
                --count;
                supportFragmentManager.F0(supportFragmentManager.b0(count).getId(), 1);
            } else
                handled = false;
            if (count == 0 && AppSingleton.isTablet()) {
                // Back stack is empty: hide the shroud.
                final View shroud = findViewById(R.id.shroud);
                if(up) {
                    shroud.setVisibility(View.GONE);
                } else {
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setDuration(250);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            shroud.setVisibility(View.GONE);
                        }
                    });

                    shroud.setAnimation(anim);
                }
            }
        } else
            handled = false;

        if (up)
            _chapters.post(() -> onLogIn(false));
        else {
            String email = Prefs.stringGet("email");
            if(email != null && email.length() > 0) {
                if (_libraryFragment != null)
                    _libraryFragment.resetAdapter(false);
                if(Prefs.boolGet("app_retired_backup")) {
                    onRetiredMessage(true);
                    Prefs.boolSet("app_retired_backup", false); // Don't do it again.
                }
            }
            if (showMessagesAfterLogin)
                _chapters.post(this::showMessages);
        }
        return handled;
    }


    @Override
    public boolean closeNavDrawer(boolean shortcut, boolean fade) {
        boolean alreadyClosed = false;
        try {
            m supportFragmentManager = getSupportFragmentManager();
            Fragment fragment = supportFragmentManager.W(R.id.navigationFrame);
            if (fragment != null) {
                t transaction = supportFragmentManager.i();
                if (shortcut)
                    transaction.r(R.anim.hold, R.anim.push_up);
                else {
                    if (fragment.getClass() == HtmlFragment.class)
                        transaction.r(R.anim.hold, R.anim.push_right);
                    else
                        transaction.r(R.anim.hold, R.anim.push_up_long);
                }
                transaction.o(fragment);
                transaction.h();
                alreadyClosed = true;
                if (fade) {
                    final View shroud = findViewById(R.id.shroud);
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setDuration(200);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            shroud.setVisibility(View.GONE);
                        }
                    });

                    shroud.setAnimation(anim);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alreadyClosed;
    }

    public boolean closeHome(boolean force) {
        if (mHome != null && (mHome.isAdded() && !mHome.isHidden())) {
            if (force || mHome.okToClose()) {
                t transaction = getSupportFragmentManager().i();
                if (AppSingleton.isTablet() || AppSingleton.isLandscape()) {
                    transaction.r(R.anim.hold, R.anim.fade_out);
                } else {
                    transaction.r(R.anim.hold, R.anim.push_down_long);
                }
                transaction.n(mHome);
                transaction.i();
                AppSingleton.setStatusBarColor(getWindow());
            }
            return true;
        }
        return false;
    }

    @Override
    public void clearCompleted() {
        for (int i = 0; i < _chapters.getChildCount(); ++i) {
            ((Page) _chapters.getChildAt(i)).setComplete(false);
        }
    }
}
