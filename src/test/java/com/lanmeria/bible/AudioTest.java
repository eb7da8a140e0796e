/*
 * Robolectric tests that drive MainActivity through its audio features: playing a chapter with
 * verse highlighting and moving into the next chapter, pausing and resuming from the button,
 * headset, phone and notification; choosing an audio source and device voice in settings; and
 * downloading or deleting a book's audio, with a purchase refused for an unlicensed book. Each
 * test calls start() first, which records the activity in the static field that waitWithHost
 * reads. hostDownloads binds a real QueueingDownloadService, and waitWithHost hands it every
 * intent started for it while polling a condition. hostMedia gives Robolectric's players their
 * durations, and ttsReady completes text-to-speech engine setup, which the shadow engine does not
 * do by itself.
 */
package com.lanmeria.bible;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.speech.tts.TextToSpeech;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanmeria.bible.audio.Audio;
import com.lanmeria.bible.audio.ConfirmAudioAsyncTask;
import com.lanmeria.bible.audio.MediaButtonReceiver;
import com.lanmeria.bible.library.LoadProductsTask;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.network.QueueingDownloadService;
import com.lanmeria.bible.studymode.StudyModeChapter;
import com.lanmeria.bible.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Audio Bible, spoken chapters and device text-to-speech (issue 19). */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    /**
     * Volume id of the sample audio Bible: start() waits for its product, and its files live under
     * storagePath in a directory with this number as its name.
     */
    private static final int AUDIO = 8909;
    /**
     * Activity from the latest start(), kept static so waitWithHost can find the reading page
     * without taking the activity as a parameter.
     */
    private static MainActivity current;

    /**
     * Playback must advance on its own, so every wait goes through waitWithHost; otherwise the
     * timing file download queued with the service would never run.
     */
    @Test
    public void playsTheChapterFollowingItsVersesAndTheControlsPauseAndResumeIt() {
        MainActivity activity = start();
        QueueingDownloadService downloads = hostDownloads();
        hostMedia();
        Set<String> seen = new HashSet<>();
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        am.setWiredHeadsetOn(true);

        // Play: the first press picks the volume's audio Bible (free for Genesis) and offers where to start.
        activity.findViewById(R.id.play_pause_button).performClick();
        assertTrue(AppDriver.waitFor(() -> showing("Start at verse 1"), 5000));
        click("Start at verse 1");
        // The screen text is the failure message, so a timeout shows what the app displayed
        // instead of playing.
        assertTrue(AppDriver.screenText(activity), waitWithHost(downloads, seen, () -> playing(activity), 20000));
        // Book 1, chapter 1's timing file must have been downloaded to storagePath/8909/1/1.json
        // before playback runs.
        assertTrue(new File(Prefs.stringGet("storagePath"), AUDIO + "/1/1.json").isFile());
        // The verse timings move the highlight verse by verse, then the next chapter plays.
        assertTrue(waitWithHost(downloads, seen, () -> seen.contains("setCurrentAudioHighlight(3)"), 10000));
        assertTrue(waitWithHost(downloads, seen, () -> "Genesis 2".equals(text(activity, R.id.location)), 10000));
        // seen is a set and already holds highlights from chapter 1, so it is cleared; the next
        // highlight(2) can then only come from chapter 2.
        seen.clear();
        assertTrue(waitWithHost(downloads, seen, () -> seen.contains("setCurrentAudioHighlight(2)"), 10000));

        // Pause and resume with the play button.
        activity.findViewById(R.id.play_pause_button).performClick();
        assertTrue(waitWithHost(downloads, seen, () -> !playing(activity), 2000));
        activity.findViewById(R.id.play_pause_button).performClick();
        // A second press after pausing does not resume directly; it offers to continue, and
        // playback resumes only after that choice.
        assertTrue(AppDriver.waitFor(() -> showing(activity.getString(R.string.tts_continue_audio)), 5000));
        click(activity.getString(R.string.tts_continue_audio));
        assertTrue(waitWithHost(downloads, seen, () -> playing(activity), 5000));

        // The headset is pulled out.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(waitWithHost(downloads, seen, () -> !playing(activity), 2000));
        // A media button is handed to the media session; Robolectric's session host delivers no
        // button to the session's callback, so the play button resumes instead.
        new MediaButtonReceiver().onReceive(activity, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        activity.findViewById(R.id.play_pause_button).performClick();
        assertTrue(AppDriver.waitFor(() -> showing(activity.getString(R.string.tts_continue_audio)), 5000));
        click(activity.getString(R.string.tts_continue_audio));
        assertTrue(waitWithHost(downloads, seen, () -> playing(activity), 5000));
        // A call rings, then ends.
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback; returning to idle resumes it without any prompt, unlike a
        // button press.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(waitWithHost(downloads, seen, () -> !playing(activity), 2000));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(waitWithHost(downloads, seen, () -> playing(activity), 5000));

        // Leaving the app shows the player notification; its play/pause button pauses and plays.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppDriver.waitFor(() -> shadowOf(nm).getNotification(9456) != null, 2000));
        // The notification's play/pause action arrives as this broadcast; each one toggles the
        // state, so two sends pause and then play.
        activity.sendBroadcast(new Intent("ACTION_MEDIA_PLAYPAUSE"));
        assertTrue(waitWithHost(downloads, seen, () -> !playing(activity), 2000));
        activity.sendBroadcast(new Intent("ACTION_MEDIA_PLAYPAUSE"));
        assertTrue(waitWithHost(downloads, seen, () -> playing(activity), 5000));
    }

    /**
     * No download service is hosted here: the preview streams, and the device voice reads text, so
     * nothing needs fetching.
     */
    @Test
    public void settingsChooseSourceVoiceAndPreviewAndTheDeviceVoiceReadsTheChapter() {
        MainActivity activity = start();
        hostMedia();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates adds its shadow here, so the preview's player is
        // players.get(0).
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // With music volume at 0, playing only shows a toast. Raising it to 5 lets the same press
        // go on to the settings offer.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        activity.findViewById(R.id.play_pause_button).performClick();
        assertTrue(AppDriver.waitFor(() -> "The media volume is turned off.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(AppDriver.waitFor(() -> showing(activity.getString(R.string.audio_settings_dialog)), 5000));
        click(activity.getString(R.string.audio_settings_dialog));

        // Job 1: the volume's audio Bible is offered and chosen; its preview streams.
        Dialog settings = ShadowDialog.getLatestDialog();
        RadioButton audioBible = settings.findViewById(R.id.rbAudioBible);
        assertEquals("Sample Audio Bible", audioBible.getText().toString());
        assertTrue(audioBible.isChecked());
        settings.findViewById(R.id.btnPreview).performClick();
        assertTrue(AppDriver.waitFor(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 3000));
        // An HQ voice: female, other region.
        settings.findViewById(R.id.rbFemale).performClick();
        settings.findViewById(R.id.rbOther).performClick();
        assertEquals(2, Prefs.intGet("audio_selection"));
        assertEquals(Audio.HQTTS_FEMALE_OTHER, Prefs.intGet("stream_hqtts_voice"));
        // The device's voice; OK without a voice chosen opens the voice settings instead of closing.
        settings.findViewById(R.id.rbDefaultTTS).performClick();
        assertEquals(3, Prefs.intGet("audio_selection"));
        // The engine host has a US English voice (of its own variant, so that en_US is a country match).
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en", "US", "host"));
        settings.findViewById(R.id.btnOK).performClick();
        Dialog tts = ShadowDialog.getLatestDialog();
        // With no device voice chosen, OK opens a second dialog on top and leaves settings
        // showing.
        assertTrue(settings.isShowing() && tts != settings);

        // Job 4: the TTS settings list the voices for the Bible's language, preview and store speed.
        ttsReady();
        Spinner voices = tts.findViewById(R.id.voices);
        assertTrue(AppDriver.waitFor(() -> voices.getVisibility() == View.VISIBLE, 2000));
        // us stays -1 unless some entry equals Locale.US's display name. The loop also asserts
        // that every entry is an English voice.
        int us = -1;
        for (int i = 0; i < voices.getAdapter().getCount(); i++) {
            assertTrue(voices.getAdapter().getItem(i).toString().startsWith("English ("));
            us = Locale.US.getDisplayName().equals(voices.getAdapter().getItem(i)) ? i : us;
        }
        voices.setSelection(us);
        tts.findViewById(R.id.btnPreview).performClick();
        ttsReady();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().startsWith("In this sample story"));
        ((SeekBar) tts.findViewById(R.id.sbSpeed)).setProgress(10);
        tts.findViewById(R.id.btnOK).performClick();
        assertEquals("en_US", Prefs.stringGet("tts_locale" + "en"));
        assertEquals(15, Prefs.intGet("tts_speed_slider"));

        // Now OK closes the settings and the chapter is spoken verse by verse.
        settings.findViewById(R.id.btnOK).performClick();
        // This time OK closes settings, because a voice is now stored, and creates a new engine
        // that ttsReady must then initialise.
        assertTrue(AppDriver.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null && !settings.isShowing(), 2000));
        ttsReady();
        assertTrue(AppDriver.waitFor(() -> showing("Start at verse 1"), 5000));
        click("Start at verse 1");
        // The engine host reports each utterance done, so the app speaks on verse by verse into chapter 2.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Bible bible = AppSingleton.getReference().getBible();
        assertTrue(AppDriver.waitFor(() -> shadowOf(engine).getSpokenTextList().contains(bible.getVerse(1, 2, 1).toLowerCase()), 5000));
        // The chapter title is spoken first, then each verse in lower case, one utterance per
        // verse.
        assertEquals(Arrays.asList("Genesis 1", bible.getVerse(1, 1, 1).toLowerCase(), bible.getVerse(1, 1, 2).toLowerCase()),
                shadowOf(engine).getSpokenTextList().subList(0, 3));
        assertEquals(Locale.US, shadowOf(engine).getCurrentLanguage());
        activity.findViewById(R.id.play_pause_button).performClick();
        assertTrue(AppDriver.waitFor(() -> !playing(activity), 2000));
    }

    @Test
    public void downloadsABooksAudioAndRemovesItAndAnUnlicensedBookIsRefused() {
        MainActivity activity = start();
        QueueingDownloadService downloads = hostDownloads();
        activity.findViewById(R.id.play_pause_button).performClick();
        assertTrue(AppDriver.waitFor(() -> showing(activity.getString(R.string.audio_settings_dialog)), 5000));
        click(activity.getString(R.string.audio_settings_dialog));
        Dialog settings = ShadowDialog.getLatestDialog();

        // Job 2: the download list of the audio Bible (free to get), one book at a time.
        settings.findViewById(R.id.btnDramaticSettings).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.waitFor(() -> showing(activity.getString(R.string.bible_label)), 3000));
        ((ViewGroup) list.findViewById(android.R.id.list)).getChildAt(0).performClick();
        assertTrue(AppDriver.waitFor(() -> showing("Genesis"), 3000));
        View genesis = row(list, "Genesis");
        assertEquals("No chapters downloaded", ((TextView) genesis.findViewById(R.id.volumeDesc)).getText().toString());
        // Saying no downloads nothing.
        waitWithHost(downloads, new HashSet<>(), () -> true, 100);
        genesis.findViewById(R.id.volumeStatusIcon).performClick();
        assertTrue(showing("Download audio for Genesis?"));
        click(activity.getString(R.string.no));
        assertEquals(null, shadowOf(activity.getApplication()).peekNextStartedService());
        row(list, "Genesis").findViewById(R.id.volumeStatusIcon).performClick();
        click(activity.getString(R.string.yes));
        assertTrue(AppDriver.waitFor(() -> row(list, "Genesis").findViewById(R.id.spinner).getVisibility() == View.VISIBLE, 2000));
        // The sample Genesis has two chapters; the label only changes once the hosted service has
        // run both downloads.
        assertTrue(waitWithHost(downloads, new HashSet<>(), () -> has(list, "All 2 chapters (0.0 MB)"), 10000));
        File dir = new File(Prefs.stringGet("storagePath"), AUDIO + "/1");
        // Four files for the book's two chapters; deleting them empties the directory but leaves
        // it in place, so list() returns 0 rather than null.
        assertEquals(4, dir.list().length);
        row(list, "Genesis").findViewById(R.id.volumeStatusIcon).performClick();
        assertTrue(showing("Delete audio for Genesis?"));
        click(activity.getString(R.string.yes));
        assertTrue(AppDriver.waitFor(() -> "No chapters downloaded".equals(((TextView) row(list, "Genesis").findViewById(R.id.volumeDesc)).getText().toString()), 3000));
        assertEquals(0, dir.list().length);
        list.findViewById(R.id.btnDone).performClick();
        settings.dismiss();

        // Job 5: John is outside the free Genesis and the licence server refuses a trial.
        Reference john = Reference.referenceWithBookChapterVerseVolume(50, 1, 1, AppSingleton.getReference().volume);
        activity.navigateTo(john, 0, false);
        assertTrue(AppDriver.waitFor(() -> "John 1".equals(text(activity, R.id.location)) && AppDriver.loadPage(AppDriver.readingPage(activity)), 10000));
        activity.findViewById(R.id.play_pause_button).performClick();
        assertTrue(AppDriver.waitFor(() -> showing("Buy Sample Audio Bible to hear John?"), 5000));
        // Declining the purchase reopens audio settings with the audio Bible still chosen. OK
        // there asks the licence server, which refuses access.
        click(activity.getString(R.string.not_now));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) again.findViewById(R.id.rbAudioBible)).isChecked());
        again.findViewById(R.id.btnOK).performClick();
        assertTrue(AppDriver.waitFor(() -> showing("Sorry, you do not have access to the Sample Audio Bible for this book. Would you like to view it in the Library?"), 10000));
        click(activity.getString(R.string.not_now));
        assertTrue(AppDriver.waitFor(() -> !playing(activity), 1000));
    }

    /** The start in a new process: no product load or audio check left running by an earlier test. */
    private static MainActivity start() {
        // Static flags from an earlier test's unfinished product load or audio check would stop
        // the same work from starting here.
        ReflectionHelpers.setStaticField(LoadProductsTask.class, "loading", false);
        ReflectionHelpers.setStaticField(ConfirmAudioAsyncTask.class, "running", false);
        StudyModeChapter.resetTTS();
        MainActivity activity = AppDriver.startToReading();
        // The audio product must be loaded before any test presses play; otherwise there is no
        // audio Bible to offer.
        assertTrue(AppDriver.waitFor(() -> Volumes.getProduct(AUDIO) != null, 10000));
        current = activity;
        return activity;
    }

    // ---- the host's part ----

    /** One running QueueingDownloadService that binds and takes the intents started for it. */
    private static QueueingDownloadService hostDownloads() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not create services for startService or bindService, so one instance is
        // built here. bindService for its intent returns that instance's binder.
        QueueingDownloadService service = Robolectric.buildService(QueueingDownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, QueueingDownloadService.class),
                new ComponentName(app, QueueingDownloadService.class), service.onBind(null));
        return service;
    }

    /** The media player host: a chapter file plays for as long as its WAV data lasts, a stream for 300 ms. */
    private static void hostMedia() {
        // Duration in ms for a file source is (length − 44) / 16: the canonical 44-byte WAV header
        // is skipped, then 16 bytes per ms are counted. A 16044-byte file lasts 1000 ms; a
        // non-file source lasts 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // The shadow's data source keeps its path in a private dataSource field, read here by
            // reflection.
            File f = new File((String) ReflectionHelpers.getField(source, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(f.isFile() ? (int) ((f.length() - 44) / 16) : 300, 0);
        });
    }

    /** The TTS engine host reports the newest engine ready. */
    private static void ttsReady() {
        // The shadow engine never calls its init listener, so SUCCESS is reported to the newest
        // engine by hand. The short wait after it gives the app a pass to act on that.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppDriver.waitFor(() -> true, 200);
    }

    /** The list row (its parent view) showing this label in the latest dialog. */
    private static View row(Dialog d, String label) {
        View v = find(d.getWindow().getDecorView(), label);
        // Walks up from the label until a view contains a status icon, which is the row. The label
        // must be present, or v is null.
        while (v.findViewById(R.id.volumeStatusIcon) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * Polls cond for up to ms milliseconds. On each pass it first delivers every started intent
     * meant for the download service, then records the page's latest highlight command in seen.
     */
    private static boolean waitWithHost(QueueingDownloadService downloads, Set<String> seen, java.util.function.BooleanSupplier cond, long ms) {
        Application app = RuntimeEnvironment.getApplication();
        return AppDriver.waitFor(() -> {
            Intent started;
            // Each intent is taken off the queue, so it is delivered once; intents for any other
            // service are discarded.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(QueueingDownloadService.class.getName())) {
                    // The start id is always 1; the intent's content is what tells the service
                    // what to download.
                    downloads.onStartCommand(started, 0, 1);
                }
            }
            // The commands the page's script answered (AppDriver tags the WebView with the last one).
            StudyModeChapter page = AppDriver.readingPage(current);
            Object url = page == null ? null : page.findViewById(R.id.bibleText).getTag(R.id.bibleText_split);
            // Only the tag present at each poll is recorded: a page URL containing
            // setCurrentAudioHighlight(3) is reduced to exactly "setCurrentAudioHighlight(3)".
            if (url != null && url.toString().contains("setCurrentAudioHighlight")) {
                seen.add(url.toString().replaceAll(".*(setCurrentAudioHighlight\\(\\d+\\)).*", "$1"));
            }
            return cond.getAsBoolean();
        }, ms);
    }

    private static boolean playing(MainActivity activity) {
        ImageButton b = activity.findViewById(R.id.play_pause_button);
        // Playback state is read from the button icon: it shows tts_pause while playing.
        return shadowOf(b.getDrawable()).getCreatedFromResId() == R.drawable.tts_pause;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only the latest dialog is searched, and it must be showing; the label must equal a
     * TextView's whole text.
     */
    private static boolean showing(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && find(d.getWindow().getDecorView(), label) != null;
    }

    private static boolean has(Dialog d, String label) {
        return find(d.getWindow().getDecorView(), label) != null;
    }

    /**
     * Clicks the exact label in the latest dialog, whether or not it is showing; the label must be
     * present, or find returns null.
     */
    private static void click(String label) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
    }

    private static View find(View v, String label) {
        // The match is on the full text, so "Genesis" does not match "Genesis 1".
        return AppDriver.find(v, x -> x instanceof TextView && label.equals(((TextView) x).getText().toString()));
    }
}
