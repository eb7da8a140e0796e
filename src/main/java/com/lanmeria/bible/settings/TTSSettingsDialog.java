/*
 * Dialog for choosing the text-to-speech voice, speed and pitch used to read verses. On creation
 * it starts a TextToSpeech engine only to list the locales that engine supports for the current
 * volume's language (or the split volume's, for the right pane), fills the voices spinner with
 * their display names, then shuts that engine down. The two seek bars edit speedValue and
 * pitchValue through onProgressChanged. OK writes changed values to Prefs and logs them, Preview
 * speaks the first verse with a fresh engine using the unsaved values, and Default resets the
 * sliders. dismiss releases whichever engine is still held.
 */
package com.lanmeria.bible.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class TTSSettingsDialog extends LanmeriaDialog implements SeekBar.OnSeekBarChangeListener {
    Spinner voices = null;
    TextToSpeech tts;
    ArrayList<Locale> localeList;
    SeekBar sbSpeed, sbPitch;
    /**
     * Slider positions, kept offset by mMin: a stored setting of 11 is progress 6.
     */
    int speedValue, pitchValue = 0;
    /**
     * Stored values range from mMin 5 to 20, so the sliders run 0 to mMax 15; mDefault 10 is the
     * default pitch.
     */
    int mMin, mMax, mDefault;
    /**
     * Stored values at open, compared on OK so only changes are saved and logged.
     */
    int initSpeed, initPitch = 0;
    /**
     * Locale string saved for this volume's language, or empty when none is stored.
     */
    String initLocaleString = "";
    boolean rightPane = false;

    Context mContext = null;

    public TTSSettingsDialog(Context context, boolean rightPane) {
        super(context);
        this.mContext = context;

        this.mDefault = 10;
        this.mMin = 5;
        this.mMax = 20 - this.mMin;
        this.rightPane = rightPane;

        FireBaseEvents.logScreen(context, "settings", "tts");
    }

    /**
     * Maps the spinner's selected display name back to a Locale by searching all available
     * locales, not localeList. When the spinner is hidden or no name matches, the first available
     * locale is returned, and null only if there are none.
     */
    private Locale getSelectedLocale() {
        Locale locale = null;
        Locale[] locales = Locale.getAvailableLocales();
        if (voices != null && voices.getVisibility() == View.VISIBLE) {
            String name = (String) voices.getAdapter().getItem(voices.getSelectedItemPosition());
            for (Locale loc : locales) {
                if (loc.getDisplayName().compareTo(name) == 0) {
                    locale = loc;
                    break;
                }
            }
        }
        if (locale == null && locales.length > 0) {
            locale = locales[0];
        }
        return locale;
    }

    @Override
    public void dismiss() {
        // The engine is stopped and released once the window closes, so speech does not outlive
        // the dialog.
        super.dismiss();
        if (tts != null) {
            if (tts.isSpeaking()) {
                tts.stop();
            }
            tts.shutdown();
        }

        FireBaseEvents.logScreen(mContext);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_tts);

        // A pitch of 0 or less is treated as unset, and both pitch 10 and speed 11 are seeded so
        // the reads below get usable values.
        int pitch = Prefs.intGet("tts_pitch");
        if (pitch <= 0) {
            Prefs.intSet("tts_pitch", 10);
            Prefs.intSet("tts_speed_slider", 11);
        }

        localeList = new ArrayList<>();

        voices = findViewById(R.id.voices);

        // This engine only probes voice availability. Its listener may run after construction, so
        // it checks that tts is still set.
        tts = new TextToSpeech(mContext, status -> {
            if (status != TextToSpeech.ERROR && tts != null) {
                Locale[] locales = Locale.getAvailableLocales();
                String lang;
                if (rightPane) {
                    lang = Volumes.get(Prefs.intGet("volume_split")).getLanguage();
                } else {
                    lang = Volumes.get(Prefs.intGet("volume")).getLanguage();
                }

                // The first pass keeps locales in the volume's language that the engine supports
                // at country level and that carry a country code, such as en_US for an English
                // volume.
                for (Locale loc : locales) {
                    if (loc.getLanguage().equalsIgnoreCase(lang)) {
                        try {
                            if (tts.isLanguageAvailable(loc) == TextToSpeech.LANG_COUNTRY_AVAILABLE && loc.getCountry().length() > 0) {
                                localeList.add(loc);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // If none qualify, every locale supported at country level is offered instead,
                // whatever its language.
                if (localeList.isEmpty()) {
                    for (Locale loc : locales) {
                        try {
                            if (tts.isLanguageAvailable(loc) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                                localeList.add(loc);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (!localeList.isEmpty()) {
                    ArrayList<String> names = new ArrayList<>();
                    // The saved voice is keyed by language, as tts_locale followed by the language
                    // code.
                    initLocaleString = Prefs.stringGet("tts_locale" + lang);
                    if (initLocaleString == null) {
                        initLocaleString = "";
                    }

                    // pos counts only names actually added, so sel indexes the spinner list.
                    // Entries whose display name contains Computer are skipped and do not advance
                    // it.
                    int i, pos = 0, sel = 0;
                    for (i = 0; i < localeList.size(); i++) {
                        Locale loc = localeList.get(i);
                        String dname = loc.getDisplayName();
                        if (dname.indexOf("Computer") < 0) {
                            names.add(loc.getDisplayName());
                            if (loc.toString().equalsIgnoreCase(initLocaleString)) {
                                sel = pos;
                            }
                            pos++;
                        }
                    }

                    int layout = Prefs.boolGet("night_mode") ? R.layout.simple_spinner_item_night : R.layout.simple_spinner_item;

                    ArrayAdapter<String> aa = new ArrayAdapter<>(mContext, layout, names);
                    aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    voices.setAdapter(aa);
                    voices.setSelection(sel);
                    voices.setVisibility(View.VISIBLE);

                    findViewById(R.id.llLoading).setVisibility(View.GONE);
                } else {
                    // With no voices, the loading spinner is hidden and the message turns red. The
                    // voices spinner stays hidden, which later stops OK from saving a voice and
                    // Preview from speaking.
                    findViewById(R.id.spinner).setVisibility(View.GONE);
                    TextView tvMsg = findViewById(R.id.tvMsg);
                    tvMsg.setText("No voices found :(");

                    int color = ResourcesCompat.getColor(mContext.getResources(), R.color.txt_red, null);
                    tvMsg.setTextColor(color);
                }

                // The probe engine is released and cleared, so Preview builds its own.
                tts.shutdown();
                tts = null;
            } else {
                AppSingleton.toastMessage(mContext, mContext.getString(R.string.error_tts_language));
            }
        });

        sbSpeed = findViewById(R.id.sbSpeed);
        sbPitch = findViewById(R.id.sbPitch);

        initSpeed = Prefs.intGet("tts_speed_slider");
        initPitch = Prefs.intGet("tts_pitch");
        // Stored values become slider progress by subtracting mMin.
        speedValue = initSpeed - mMin;
        pitchValue = initPitch - mMin;

        // Tags tell the shared listener which bar moved: 1 for speed, 2 for pitch.
        sbSpeed.setTag(1);
        sbSpeed.setMax(mMax);
        sbSpeed.setProgress(speedValue);
        sbSpeed.setOnSeekBarChangeListener(this);

        sbPitch.setTag(2);
        sbPitch.setMax(mMax);
        sbPitch.setProgress(pitchValue);
        sbPitch.setOnSeekBarChangeListener(this);

        findViewById(R.id.btnOK).setOnClickListener(view -> {
            // Slider progress is turned back into stored form by adding mMin.
            int a = speedValue + mMin;
            int b = pitchValue + mMin;

            if (initSpeed != a) {
                Prefs.intSet("tts_speed_slider", a);
                FireBaseEvents.logEvent(mContext, "settings", "change-tts-speed", "" + a);
            }

            if (initPitch != b) {
                Prefs.intSet("tts_pitch", b);
                FireBaseEvents.logEvent(mContext, "settings", "change-tts-pitch", "" + b);
            }

            Locale locale = getSelectedLocale();
            // The voice is saved only when the spinner is visible and its locale string differs,
            // ignoring case, from the one loaded.
            if (voices != null && voices.getVisibility() == View.VISIBLE && locale != null) {
                String str = locale.toString();
                if (!initLocaleString.equalsIgnoreCase(str)) {
                    Prefs.stringSet("tts_locale" + locale.getLanguage(), str);
                    FireBaseEvents.logEvent(mContext, "settings", "change-tts-voice", str);
                }
            }

            dismiss();
        });

        findViewById(R.id.btnPreview).setOnClickListener(view -> {
            // Preview toggles: while speaking it stops and releases the engine, otherwise it
            // builds a new one and speaks once that engine is ready.
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
                tts.shutdown();
                tts = null;
            } else {
                AppSingleton.checkVolume(mContext);

                tts = new TextToSpeech(mContext, status -> {
                    if (status != TextToSpeech.ERROR && tts != null) {
                        // The sample is book 1, chapter 1, verse 1 of the main volume. With split
                        // screen on and a voice whose language differs from that volume, the split
                        // volume's verse is read instead.
                        Bible bible = (Bible) Volumes.get(Prefs.intGet("volume"));
                        String verse = bible.getVerse(1, 1, 1);

                        if (voices != null && voices.getVisibility() == View.VISIBLE) {
                            Locale locale = getSelectedLocale();
                            tts.setLanguage(locale);

                            if (Prefs.boolGet("split_screen") && !locale.getLanguage().equalsIgnoreCase(bible.getLanguage())) {
                                verse = ((Bible) Volumes.get(Prefs.intGet("volume_split"))).getVerse(1, 1, 1);
                            }

                            // Rate and pitch are the stored value over 10, so progress 6 gives 11
                            // and a rate of 1.1, and the range runs from 0.5 to 2.0.
                            tts.setSpeechRate((float) (speedValue + mMin) / 10);
                            tts.setPitch((float) (pitchValue + mMin) / 10);
                            // API 21 added the speak overload that takes an utterance id directly;
                            // older versions pass it in a params map.
                            if (Build.VERSION.SDK_INT >= 21) {
                                tts.speak(verse, TextToSpeech.QUEUE_FLUSH, null, "settings");
                            } else {
                                HashMap<String, String> params = new HashMap<>();
                                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "settings");
                                tts.speak(verse, TextToSpeech.QUEUE_FLUSH, params);
                            }
                        }
                    } else {
                        AppSingleton.toastMessage(mContext, mContext.getString(R.string.error_tts_engine));
                    }
                });
            }
        });

        findViewById(R.id.btnDefault).setOnClickListener(view -> {
            // Default resets speed to 11 and pitch to mDefault 10, the same values seeded on first
            // open; nothing is saved until OK.
            speedValue = 11 - mMin;
            pitchValue = mDefault - mMin;
            sbSpeed.setProgress(speedValue);
            sbPitch.setProgress(pitchValue);
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is kept in slider form. fromUser is ignored, so setProgress calls from code
        // update the fields too.
        switch ((int) seekBar.getTag()) {
            case 1:
                speedValue = progress;
                break;
            case 2:
                pitchValue = progress;
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }
}
