/*
 * Lets the user choose how text is read aloud: a recorded audio Bible matched to the current
 * volume, a streamed high-quality voice (male or female, USA or other accent), or the device's
 * default text-to-speech. The choice is kept in the Prefs keys "audio_selection" (1, 2 or 3) and
 * "stream_hqtts_voice" (0 to 3), and resetUI rebuilds the radio buttons from them when the dialog
 * is created. onCreate resolves the matching audio volume, and checkSubVolumes, backed by
 * GetSubVolumeTask when its cache file is missing, decides whether bookId is covered. The OK
 * button confirms through ConfirmAudioAsyncTask, whose answer comes back in confirmAudioResult and
 * then dismiss, which tells MainActivity only when licenseOk is set.
 */
package com.lanmeria.bible.audio;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.settings.TTSSettingsDialog;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialog;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AudioSettingsDialog extends LanmeriaDialog implements ConfirmAudioListener {

    private Context mContext;
    private Volume volume = null;       // volume selected from list through ref
    private Volume audioVolume = null;  // default audio volume matched
    /**
     * Set by confirmAudioResult, or directly by OK when a TTS locale already exists; dismiss tells
     * the host activity only when this is true.
     */
    private boolean licenseOk = false;
    /**
     * Set to true in onCreate once an audio volume is matched; checkSubVolumes can only clear it.
     * OK with selection 1 requires it.
     */
    private boolean inRange = false;
    /**
     * Passed on unchanged to TTSSettingsDialog and to MainActivity.audioSettingsFinished.
     */
    private boolean rightPane;

    private RadioButton rbAudioBible;
    private RadioButton rbHQMale;
    private RadioButton rbHQFemale;
    private RadioButton rbUSA;
    private RadioButton rbOther;
    private RadioButton rbDefaultTTS;
    private Button btnDramaticSettings;
    private Button btnHQTTSSettings;
    private Button btnTTSSettings;
    private boolean confirmationNeeded;
    private int bookId;

    /**
     * volumeId is looked up among products first, then among plain volumes. onCreate and dismiss
     * read volume's fields directly, so the id must resolve through one of the two lookups.
     */
    public AudioSettingsDialog(Context context, boolean rightPane, boolean confirmationNeeded, int volumeId, int bookId) {
        super(context);
        mContext = context;

        FireBaseEvents.logScreen(context, "settings", "tts");

        this.rightPane = rightPane;
        this.confirmationNeeded = confirmationNeeded;
        this.bookId = bookId;

        volume = Volumes.getProduct(volumeId);
        if (volume == null)
            volume = Volumes.get(volumeId);
    }

    /**
     * Reads the cached "inapps-<id>.json" from the temp folder and tests bookId against each
     * sub-volume's half-open range [rangeStart, rangeStart + rangeLength). For example, rangeStart
     * 40 and rangeLength 27 cover books 40 through 66, but not 67. If no entry matches, inRange is
     * cleared; it is never set here. When the file is missing, a download starts and this method
     * runs again from its onPostExecute. Parse errors and missing keys are logged and leave
     * inRange as it was.
     */
    private void checkSubVolumes(int volumeId) {
        String filename = "inapps-" + volumeId + ".json";

        try {
            File file = new File(Disk.getTempFolder(), filename);
            if (!file.exists()) {
                new GetSubVolumeTask(this, volumeId).executeOnExecutor(AppSingleton.getExecutor());
            } else {
                JSONTokener jsonTokener = new JSONTokener(AppSingleton.readFile(file));
                JSONObject json = (JSONObject) jsonTokener.nextValue();

                JSONArray subVolumes = json.getJSONArray("subVolumeInApps");
                boolean found = false;
                for (int i = 0; i < subVolumes.length(); i++) {
                    JSONObject sv = subVolumes.getJSONObject(i);
                    if (bookId >= sv.getInt("rangeStart") && bookId < sv.getInt("rangeStart") + sv.getInt("rangeLength")) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    inRange = false;
                }
            }
        } catch (Exception e) {
            Log.d("Lanmeria", "Error subVolume task " + e.getMessage());
        }
    }

    /**
     * Static, so it holds the dialog only through its own field; it downloads the sub-volume list
     * and writes it to the cache file that checkSubVolumes reads.
     */
    private static class GetSubVolumeTask extends AsyncTask<Void, Void, Boolean> {

        int volumeId;
        AudioSettingsDialog dialog;
        GetSubVolumeTask(AudioSettingsDialog dialog, int volumeId) {
            this.volumeId = volumeId;
            this.dialog = dialog;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String filename = "inapps-" + volumeId + ".json";
            try {
                // The request uses the same file name with ".gz" appended, under products-list on
                // the remote base path.
                final JSONObject json = (JSONObject) Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/products-list/" + filename + ".gz");
                if (json != null) {
                    // Writing to the exact name checkSubVolumes looks for means the callback finds
                    // the file and does not start a second download.
                    FileWriter fstream = new FileWriter(new File(Disk.getTempFolder(), filename));
                    BufferedWriter out = new BufferedWriter(fstream);
                    out.write(json.toString());
                    out.flush();
                    out.close();
                    fstream.close();
                    return true;
                }
            } catch (Exception e) {
                Log.d("Lanmeria", "Error subVolume task " + e.getMessage());
            }
            // A null response or any exception gives false, and onPostExecute then does nothing,
            // so inRange keeps its true value.
            return false;
        }

        /**
         * Runs on the UI thread, so checkSubVolumes can update inRange without extra
         * synchronization with the OK handler.
         */
        protected void onPostExecute(Boolean result) {
            if (result) {
                dialog.checkSubVolumes(volumeId);
            }
        }

    }

    /**
     * Callback from ConfirmAudioAsyncTask. licenseOk must be stored before dismiss, which reads
     * it. dismissDialog allows closing without confirmation; in that case licenseOk is false and
     * the host is not notified.
     */
    @Override
    public void confirmAudioResult(boolean confirmed, boolean dismissDialog) {
        licenseOk = confirmed;
        if (confirmed || dismissDialog) {
            dismiss();
        }
    }

    /**
     * Every dismissal saves the text volume as "audio_volume_base", whatever the outcome. The
     * final logScreen pairs with the one the constructor logs.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        Prefs.intSet("audio_volume_base", volume.identifier);

        if (licenseOk) {
            Activity host = scanForActivity(getContext());
            if (host instanceof MainActivity) {
                ((MainActivity) host).audioSettingsFinished(rightPane, confirmationNeeded);
            }
        }

        FireBaseEvents.logScreen(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.settings_audio);

        // first make sure we have products
        AppSingleton.parseProducts(scanForActivity(mContext), false);

        // components
        rbAudioBible = (RadioButton) findViewById(R.id.rbAudioBible);
        rbHQMale = (RadioButton) findViewById(R.id.rbMale);
        rbHQFemale = (RadioButton) findViewById(R.id.rbFemale);
        rbUSA = (RadioButton) findViewById(R.id.rbUSA);
        rbOther = (RadioButton) findViewById(R.id.rbOther);

        rbDefaultTTS = (RadioButton) findViewById(R.id.rbDefaultTTS);

        btnDramaticSettings = (Button) findViewById(R.id.btnDramaticSettings);
        btnHQTTSSettings = (Button) findViewById(R.id.btnHQTTSSettings);
        btnTTSSettings = (Button) findViewById(R.id.btnTTSSettings);

        // The dramatic button works from the audio volume id in "audio_volume", which onCreate
        // stores further down. The HQ button works from the text volume itself.
        btnDramaticSettings.setOnClickListener(view -> new AudioDownloadDialog(mContext, Prefs.intGet("audio_volume")).show());
        btnHQTTSSettings.setOnClickListener(view -> new AudioDownloadDialog(mContext, volume).show());
        btnTTSSettings.setOnClickListener(view -> new TTSSettingsDialog(mContext, rightPane).show());

        // Each listener checks and unchecks the six radio buttons by hand, so adding a button
        // means updating every listener and resetUI.
        rbAudioBible.setOnClickListener(view -> {
            rbAudioBible.setChecked(true);
            rbHQMale.setChecked(false);
            rbHQFemale.setChecked(false);
            rbDefaultTTS.setChecked(false);
            rbUSA.setChecked(false);
            rbOther.setChecked(false);

            // Same license test as in resetUI: any valid license for the stored audio volume, free
            // access to it, unlimited access, or premium access on a premium volume. GONE removes
            // the button's space, while the other hidden buttons use INVISIBLE and keep theirs.
            if (Licenses.getValidLicenses(Prefs.intGet("audio_volume")).size() > 0 || Licenses.hasFreeAccessToVolumeWithId(Prefs.intGet("audio_volume")) || Licenses.hasUnlimitedAccess() || (Licenses.hasPremiumAccess() && volume.isPremium())) {
                btnDramaticSettings.setVisibility(View.VISIBLE);
            } else {
                btnDramaticSettings.setVisibility(View.GONE);
            }

            btnHQTTSSettings.setVisibility(View.INVISIBLE);
            btnTTSSettings.setVisibility(View.INVISIBLE);
            Prefs.intSet("audio_selection", 1);
        });

        rbHQMale.setOnClickListener(view -> {
            rbAudioBible.setChecked(false);
            rbHQMale.setChecked(true);
            rbHQFemale.setChecked(false);
            rbDefaultTTS.setChecked(false);

            btnDramaticSettings.setVisibility(View.INVISIBLE);
            setHQTTSDownloadVisibility();
            btnTTSSettings.setVisibility(View.INVISIBLE);
            Prefs.intSet("audio_selection", 2);
            // "stream_hqtts_voice" encodes 0 male/USA, 1 female/USA, 2 male/other, 3 female/other.
            // Choosing male keeps the accent: a stored 3 (female/other) becomes 2.
            int value = Prefs.intGet("stream_hqtts_voice");
            if (value == 0 || value == 1) {
                rbUSA.setChecked(true);
                rbOther.setChecked(false);
                Prefs.intSet("stream_hqtts_voice", 0);
            } else {
                rbUSA.setChecked(false);
                rbOther.setChecked(true);
                Prefs.intSet("stream_hqtts_voice", 2);
            }
        });

        rbHQFemale.setOnClickListener(view -> {
            rbAudioBible.setChecked(false);
            rbHQMale.setChecked(false);
            rbHQFemale.setChecked(true);
            rbDefaultTTS.setChecked(false);

            btnDramaticSettings.setVisibility(View.INVISIBLE);
            setHQTTSDownloadVisibility();
            btnTTSSettings.setVisibility(View.INVISIBLE);
            Prefs.intSet("audio_selection", 2);
            // Choosing female keeps the accent: 0 or 1 becomes 1, and 2 or 3 becomes 3.
            int value = Prefs.intGet("stream_hqtts_voice");
            if (value == 0 || value == 1) {
                rbUSA.setChecked(true);
                rbOther.setChecked(false);
                Prefs.intSet("stream_hqtts_voice", 1);
            } else {
                rbUSA.setChecked(false);
                rbOther.setChecked(true);
                Prefs.intSet("stream_hqtts_voice", 3);
            }
        });

        rbUSA.setOnClickListener(view -> {
            rbAudioBible.setChecked(false);
            rbDefaultTTS.setChecked(false);
            rbUSA.setChecked(true);
            rbOther.setChecked(false);

            btnDramaticSettings.setVisibility(View.INVISIBLE);
            setHQTTSDownloadVisibility();
            btnTTSSettings.setVisibility(View.INVISIBLE);
            Prefs.intSet("audio_selection", 2);
            // Choosing USA keeps the gender: 0 or 2 (male) becomes 0, and 1 or 3 (female) becomes
            // 1. For example, a stored 3 becomes 1.
            int value = Prefs.intGet("stream_hqtts_voice");

            if (value == 0 || value == 2) {
                rbHQMale.setChecked(true);
                rbHQFemale.setChecked(false);
                Prefs.intSet("stream_hqtts_voice", 0);
            } else {
                rbHQMale.setChecked(false);
                rbHQFemale.setChecked(true);
                Prefs.intSet("stream_hqtts_voice", 1);
            }
        });

        rbOther.setOnClickListener(view -> {
            rbAudioBible.setChecked(false);
            rbDefaultTTS.setChecked(false);
            rbUSA.setChecked(false);
            rbOther.setChecked(true);

            btnDramaticSettings.setVisibility(View.INVISIBLE);
            setHQTTSDownloadVisibility();
            btnTTSSettings.setVisibility(View.INVISIBLE);

            Prefs.intSet("audio_selection", 2);
            // Choosing other keeps the gender: 0 or 2 becomes 2, and 1 or 3 becomes 3.
            int value = Prefs.intGet("stream_hqtts_voice");
            if (value == 0 || value == 2) {
                rbHQMale.setChecked(true);
                rbHQFemale.setChecked(false);
                Prefs.intSet("stream_hqtts_voice", 2);
            } else {
                rbHQMale.setChecked(false);
                rbHQFemale.setChecked(true);
                Prefs.intSet("stream_hqtts_voice", 3);
            }
        });

        // Selection 3 hides both download buttons and shows only the TTS settings button.
        rbDefaultTTS.setOnClickListener(view -> {
            rbAudioBible.setChecked(false);
            rbHQMale.setChecked(false);
            rbHQFemale.setChecked(false);
            rbDefaultTTS.setChecked(true);
            rbUSA.setChecked(false);
            rbOther.setChecked(false);
            btnDramaticSettings.setVisibility(View.INVISIBLE);
            btnHQTTSSettings.setVisibility(View.INVISIBLE);
            btnTTSSettings.setVisibility(View.VISIBLE);
            Prefs.intSet("audio_selection", 3);
        });

        // some translations show a different label
        if (volume.language.equalsIgnoreCase("es")) {
            // Spanish volumes relabel the "other" accent button with the hq_spain string.
            rbOther.setText(mContext.getString(R.string.hq_spain));
        }

        // get audio bible version from id if available
        ArrayList<Integer> audioVolumes = AppSingleton.getAudioVolumeIds(AppSingleton.getVolumeID(volume.identifier));
        // Only the first audio volume id is used, looked up among products and then plain volumes,
        // as in the constructor.
        if (audioVolumes != null && audioVolumes.size() > 0) {
            audioVolume = Volumes.getProduct(audioVolumes.get(0));
            if (audioVolume == null) {
                audioVolume = Volumes.get(audioVolumes.get(0));
            }
            if (audioVolume != null) {
                rbAudioBible.setText(audioVolume.name);
                // inRange is raised before checkSubVolumes runs, so that check can only narrow it.
                inRange = true;
                if (audioVolume.hasSubVolumeInApps) {
                    checkSubVolumes(audioVolume.identifier);
                }
                // Stored so that the dramatic button and the license checks use this audio volume.
                Prefs.intSet("audio_volume", audioVolume.identifier);
            }
        }

        // Must run after audioVolume is resolved, because resetUI picks its defaults and enabled
        // states from it.
        resetUI();

        findViewById(R.id.btnOK).setOnClickListener(view -> {
            switch (Prefs.intGet("audio_selection")) {
                case 1:
                    // The recorded Bible needs both a matched audio volume and coverage of this
                    // book. Otherwise a message naming the book and the audio volume is shown, and
                    // the dialog stays open.
                    if (audioVolume != null && inRange) {
                        ConfirmAudioAsyncTask.confirm(scanForActivity(getContext()), bookId, this);
                    } else {
                        AppSingleton.showMsgDialog(mContext, null, mContext.getString(R.string.no_audio_for_book, volume.getBookName(bookId), audioVolume.name),
                            new String[] { mContext.getString(R.string.ok) },
                            new LanmeriaDialogOnClickListener[] { dialog -> dialog.dismiss() }, false);
                    }
                    break;

                case 2:
                    // confirm ownership of pro HQTTS
                    ConfirmAudioAsyncTask.confirm(scanForActivity(getContext()), bookId, this);
                    break;

                case 3:
                    // close once a voice locale is set for this language
                    String locale = Prefs.stringGet("tts_locale" + volume.language);
                    if (locale == null || locale.length() == 0) {
                        // pick a specific voice
                        new TTSSettingsDialog(mContext, rightPane).show();
                    } else {
                        // Counts as confirmed, so dismiss notifies the host.
                        licenseOk = true;
                        dismiss();
                    }
                    break;
            }

        });

        // Any selection other than 1 or 2 opens the TTS settings rather than playing a sample.
        findViewById(R.id.btnPreview).setOnClickListener(view -> {
            int selection = Prefs.intGet("audio_selection");
            if (selection != 1 && selection != 2) {
                new TTSSettingsDialog(mContext, rightPane).show();
            } else {
                String URL;
                if (selection == 1) {
                    // The recorded sample lives under the audio volume's id. The streamed-voice
                    // sample lives under the text volume's id plus the path segment from
                    // Audio.getVoice.
                    URL = AppSingleton.REMOTE_AUDIO_SERVER_URL + audioVolume.identifier + "/Dramatic-Preview.mp3";
                } else {
                    URL = AppSingleton.REMOTE_AUDIO_SERVER_URL + AppSingleton.getVolumeID(volume.identifier) + "/" + Audio.getVoice(volume) + "/" + "Dramatic-Preview.mp3";
                }
                try {

                    // The player is built once, on the first preview that is granted audio focus.
                    // A later press while it is playing stops playback and returns; otherwise it
                    // is reset so a new data source can be set.
                    if (mediaPlayer == null) {
                        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                        AudioManager.OnAudioFocusChangeListener afChangeListener = focusChange -> {
                            // Only a transient loss that allows ducking pauses the preview; other
                            // focus changes are ignored.
                            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && isSpeaking()) {
                                stopSpeaking();
                            }
                        };

                        // Request audio focus for playback
                        int result = audioManager.requestAudioFocus(afChangeListener,
                                // Use the music stream.
                                AudioManager.STREAM_MUSIC,
                                // Request permanent focus.
                                AudioManager.AUDIOFOCUS_GAIN);

                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mediaPlayer = new MediaPlayer();
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                                stopSpeaking();
                                AppSingleton.showMsgDialog(mContext,
                                        mContext.getString(R.string.audio_stream_error),
                                        mContext.getString(R.string.audio_stream_error_msg),
                                        new String[]{mContext.getString(R.string.ok)},
                                        new LanmeriaDialogOnClickListener[]{dialog -> dialog.dismiss()});
                                return true;
                            });

                            // Resetting on completion returns the player to its idle state, ready
                            // for the next setDataSource.
                            mediaPlayer.setOnCompletionListener(mp -> mediaPlayer.reset());
                            // prepareAsync below does not block the UI thread; playback begins
                            // from this callback once buffering is ready.
                            mediaPlayer.setOnPreparedListener(mp -> mediaPlayer.start());
                            MainActivity.setAudioStreamTypeMusic(mediaPlayer);
                        }
                    } else {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            return;
                        } else {
                            mediaPlayer.reset();
                        }
                    }
                    mediaPlayer.setDataSource(URL);
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    // Any failure while setting the source or preparing pauses playback and is
                    // only printed.
                    stopSpeaking();
                    e.printStackTrace();
                }
            }
        }); // onCreate preview button listener
    } // onCreate

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity; returns
     * null when the chain ends without one.
     */
    private static Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper)cont).getBaseContext());

        return null;
    }

    private void resetUI() {

        // 0 means nothing has been stored yet.
        int selection = Prefs.intGet("audio_selection");

        // let defaults get set
        if (selection == 0) {
            // Defaults: 1 when an audio volume exists, else 2, then 3 whenever the volume lacks
            // ttsHQ. For example, no audio volume and no ttsHQ gives 2, then 3.
            if (audioVolume != null)
                selection = 1;
            else
                selection = 2;

            if (!volume.ttsHQ)
                selection = 3;

            Prefs.intSet("audio_selection", selection);
        } else if (selection == 1 && audioVolume == null) {
            if (volume.ttsHQ)
                selection = 2;
            else
                selection = 3;

            Prefs.intSet("audio_selection", selection);
        } else if (selection == 2 && !volume.ttsHQ) {
            selection = 3;
            Prefs.intSet("audio_selection", 3);
        }

        // Choices that cannot be used are disabled instead of hidden, so the user can see them.
        rbAudioBible.setEnabled(audioVolume != null);
        enableHQTTS(volume.ttsHQ);

        if (selection == 1) {
            rbAudioBible.setChecked(true);
            rbHQMale.setChecked(false);
            rbHQFemale.setChecked(false);
            rbDefaultTTS.setChecked(false);
            rbUSA.setChecked(false);
            rbOther.setChecked(false);

            if (Licenses.getValidLicenses(Prefs.intGet("audio_volume")).size() > 0 || Licenses.hasFreeAccessToVolumeWithId(Prefs.intGet("audio_volume")) || Licenses.hasUnlimitedAccess() || (Licenses.hasPremiumAccess() && volume.isPremium())) {
                btnDramaticSettings.setVisibility(View.VISIBLE);
            } else {
                btnDramaticSettings.setVisibility(View.GONE);
            }

            btnHQTTSSettings.setVisibility(View.INVISIBLE);
            btnTTSSettings.setVisibility(View.INVISIBLE);
        } else if (selection == 2) {
            int value = Prefs.intGet("stream_hqtts_voice");

            btnDramaticSettings.setVisibility(View.INVISIBLE);
            setHQTTSDownloadVisibility();
            btnTTSSettings.setVisibility(View.INVISIBLE);

            // Follows the same 0 to 3 voice encoding as the listeners. Any other value leaves
            // these four buttons unchanged.
            switch (value) {
            case 1:
                rbHQMale.setChecked(false);
                rbHQFemale.setChecked(true);
                rbUSA.setChecked(true);
                rbOther.setChecked(false);
                break;

            case 2:
                rbHQMale.setChecked(true);
                rbHQFemale.setChecked(false);
                rbUSA.setChecked(false);
                rbOther.setChecked(true);
                break;

            case 3:
                rbHQMale.setChecked(false);
                rbHQFemale.setChecked(true);
                rbUSA.setChecked(false);
                rbOther.setChecked(true);
                break;

            case 0:
                rbHQMale.setChecked(true);
                rbHQFemale.setChecked(false);
                rbUSA.setChecked(true);
                rbOther.setChecked(false);
                break;
            }

            rbAudioBible.setChecked(false);
            rbDefaultTTS.setChecked(false);
        } else {
            btnDramaticSettings.setVisibility(View.INVISIBLE);
            btnHQTTSSettings.setVisibility(View.INVISIBLE);
            btnTTSSettings.setVisibility(View.VISIBLE);
            rbAudioBible.setChecked(false);
            rbHQMale.setChecked(false);
            rbHQFemale.setChecked(false);
            rbDefaultTTS.setChecked(true);
            rbUSA.setChecked(false);
            rbOther.setChecked(false);
        }
    }

    /**
     * Shows the HQ download button for a valid license under id 8000, unlimited access, or premium
     * access on a premium volume; otherwise it is GONE.
     */
    private void setHQTTSDownloadVisibility() {

        if (Licenses.getValidLicenses(8000).size() > 0 || Licenses.hasUnlimitedAccess() || (Licenses.hasPremiumAccess() && volume.isPremium())) {
            btnHQTTSSettings.setVisibility(View.VISIBLE);
        } else {
            btnHQTTSSettings.setVisibility(View.GONE);
        }
    }


    /**
     * Applies to both gender buttons and both accent buttons together.
     */
    private void enableHQTTS(boolean enable) {
        rbHQMale.setEnabled(enable);
        rbHQFemale.setEnabled(enable);
        rbUSA.setEnabled(enable);
        rbOther.setEnabled(enable);
    }

    private boolean isSpeaking() {
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    /**
     * Null until the first preview that gains audio focus; it is reused for later previews after
     * that.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Pauses rather than stops, so the next preview press takes the reset branch and sets a new
     * source.
     */
    private void stopSpeaking() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }
}
