/*
 * Builds storage locations, file names and content ids for chapter audio, chosen by the
 * "audio_selection" preference. HQ TTS files live under HQ_TTS_IDENTIFIER/volume id/voice/book and
 * other audio under the "audio_volume" id/book, both inside the "storagePath" preference. Each
 * chapter has a "<chapter>.json" file beside an audio file whose name is a URL-safe Base64 SHA-256
 * of volume, book, chapter and verse. getVoice turns the voice preference and the volume language
 * into the voice name used in HQ TTS paths and content ids.
 */
package com.lanmeria.bible.audio;

import android.util.Base64;
import android.util.Log;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.util.Prefs;

import java.io.File;
import java.security.MessageDigest;

public class Audio {
	// Audio selections
	public static final int AUDIO_DRAMATIC = 1;
	public static final int AUDIO_HQ_TTS = 2;
	public static final int AUDIO_STD_TTS = 3;
	public static final int SPEAK_BOOK_CHAPER = 0;
	public static final int RIGHT_PANE_VERSE_OFFSET = 1000;
	public static final int HQ_TTS_IDENTIFIER = 8000;
	public static final int AUDIOBIBLE_NOT_AVAILABLE = 0;
	public static final int AUDIOBIBLE_USE_HASH = 1;
	public static final int AUDIOBIBLE_ASK_SERVER = 2;
	public static final int SPEAK_END = -1;
	public static final int SPEAK_REPEAT = -2;
	public static final int SPEAK_NEXT_CHAPTER = 999;
		
	/**
	 * Values of the "stream_hqtts_voice" preference that getVoice maps to a voice name; any other
	 * value yields an empty name.
	 */
	public static final int HQTTS_MALE_US = 0;
	public static final int HQTTS_FEMALE_US = 1;
	public static final int HQTTS_MALE_OTHER = 2;
	public static final int HQTTS_FEMALE_OTHER = 3;
	

	/**
	 * A null reference, or standard TTS, counts as ready because no file is needed. Otherwise the
	 * chapter is ready only when both its "<chapter>.json" and its hashed audio file exist. The
	 * directory is created here if missing, so the call has a side effect even when it returns
	 * false.
	 */
	public static boolean audioFileReady(Reference ref) {
		if(ref == null) {
			return true;
		}
		
		int stdTTS = AUDIO_STD_TTS;
		if(Prefs.intGet("audio_selection") == stdTTS) {
			return true;
		}
		
		int volumeId = Prefs.intGet("audio_volume");
		File dir;
		if(Prefs.intGet("audio_selection") == Audio.AUDIO_HQ_TTS) {
			// HQ TTS Audiofiles need a special directory name
			String folderName = HQ_TTS_IDENTIFIER + "/" + 
					AppSingleton.getVolumeID(ref.volume.identifier) + "/" + getVoice(ref) + "/" + ref.book;
			dir = new File(Prefs.stringGet("storagePath"), folderName);
			// For HQ TTS the hash is keyed by the text volume's id rather than by the
			// "audio_volume" preference, the same choice getAudioFile makes.
			volumeId = AppSingleton.getVolumeID(ref.volume.identifier);
		}
		else {
			dir = new File(Prefs.stringGet("storagePath"), volumeId + "/" + ref.book);
		}

		if(!dir.exists()) {
			dir.mkdirs();
		}
			
		File json = new File(dir, ref.chapter + ".json");
		String hash = getAudioFileHash(ref, volumeId, true);
		File audio = new File(dir, hash);

		if(json.exists() && audio.exists()) {
			return true;
		}

		return false;
	}
	
	/**
	 * Builds the same directory as audioFileReady but does not create it.
	 */
	public static File getAudioDir(Reference ref) {
		File dir;
		if(Prefs.intGet("audio_selection") == Audio.AUDIO_HQ_TTS) {
			// HQ TTS Audiofiles need a special directory name
			String folderName = HQ_TTS_IDENTIFIER + "/" + 
					AppSingleton.getVolumeID(ref.volume.identifier) + "/" + getVoice(ref) + "/" + ref.book;
			dir = new File(Prefs.stringGet("storagePath"), folderName);
		}
		else {
			dir = new File(Prefs.stringGet("storagePath"), Prefs.intGet("audio_volume") + "/" + ref.book);
		}
		return dir;
	}
	
	public static File getAudioFile(Reference ref) {
		File dir = getAudioDir(ref);
		int volumeId;
		if(Prefs.intGet("audio_selection") == Audio.AUDIO_HQ_TTS) {
			volumeId = AppSingleton.getVolumeID(ref.volume.identifier);
		}
		else {
			volumeId = Prefs.intGet("audio_volume");
		}
		String hash = getAudioFileHash(ref, volumeId, true);
		return new File(dir, hash);
	}

    /**
     * Example: volume id 5, book 1, chapter 2 gives "5_1_2", with "_<voice>" appended when HQ TTS
     * is selected.
     */
    public static String getContentId(Reference reference){
        int volumeId = AppSingleton.getVolumeID(reference.volume.identifier);
        String contentId = volumeId+"_"+reference.book+"_"+reference.chapter;

        if (Prefs.intGet("audio_selection") == Audio.AUDIO_HQ_TTS) {
            contentId+="_"+getVoice(reference);
        }

        return contentId;
    }

	/**
	 * Hashes "<id>_<book>_<chapter>_<verse>" with SHA-256. The 32-byte digest encodes to 44
	 * URL-safe Base64 characters, and trim drops the trailing newline that Base64 adds when
	 * NO_WRAP is not set. On any exception the empty string is returned.
	 */
	public static String getAudioFileHash(Reference ref, int volumeId, boolean audioForWholeChapter) {
		// audio file name in a hashed format
		String hash = "";
		try {
			String str = "";
			int verse = ref.verse;

			// Whole-chapter audio forces verse 0, so every verse of a chapter maps to one file
			// name.
			if(audioForWholeChapter) {
				verse = 0;
			}

			str = AppSingleton.getVolumeID(volumeId)+"_"+ref.book+"_"+ref.chapter+"_"+verse;
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(str.getBytes("UTF-8"));
			byte[] digest = md.digest();
			String encodedStr = Base64.encodeToString(digest, Base64.URL_SAFE).trim();
			hash = encodedStr;
		}
		catch(Exception d) {
			Log.d("Lanmeria", "Error creating audio file hash");
		}

		return hash;
	}

	public static String getVoice(Reference ref) {
		return getVoice(ref.volume);
	}

	/**
	 * The language test ignores case; any language other than "en" gets the es-* voice for the
	 * same preference value.
	 */
	public static String getVoice(Volume volume) {
		int voice = Prefs.intGet("stream_hqtts_voice");
		boolean englishVolume = volume.language.equalsIgnoreCase("en");

		switch(voice) {
		case HQTTS_MALE_US:
			return englishVolume ? "en-us-joey" : "es-us-miguel";
		case HQTTS_FEMALE_US:
			return englishVolume ? "en-us-salli" : "es-us-penelope";
		case HQTTS_MALE_OTHER:
			// Throw UK English in here too
			return englishVolume ? "en-gb-brian" : "es-es-enrique";
		case HQTTS_FEMALE_OTHER:
			// Throw UK English in here too
			return englishVolume ? "en-gb-amy" : "es-es-conchita";
		}
		return "";
	}

	public static File getVerseStartFile(Reference ref) {
		return new File(getAudioDir(ref), ref.chapter + ".json");
	}
}
