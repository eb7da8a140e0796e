/*
 * Tracks one book's downloaded chapter audio in a single directory, and starts, counts and deletes
 * those downloads. The constructor picks the directory and calls updateCount. updateCount sums
 * file sizes in megabytes and counts every file that is neither json nor "-temp" as a downloaded
 * chapter. downloadMissing walks the chapters from last to first and sends QueueingDownloadService
 * a start request for each missing json or audio file. For dynamic volumes the audio requests are
 * instead collected and sent from a background DownloadFilesTask, which stopDownloading cancels.
 * deleteExisting walks the chapters forward, deletes their files and returns the size change.
 */
package com.lanmeria.bible.audio;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.network.QueueingDownloadService;
import com.lanmeria.bible.util.Prefs;

import java.io.File;
import java.util.ArrayList;

public class AudioBook
{
	/**
	 * Directory size in megabytes as of the last updateCount; it is the baseline for the
	 * difference that updateCount returns.
	 */
	double mb;
	int bookNum;
	int chaptersDownloaded;
	int numChapters;
	String name;
	/**
	 * Set when download requests are sent; cleared by stopDownloading, or by updateCount once
	 * every chapter is present.
	 */
	boolean downloading;
	File audioDir;
	Volume associatedVolume;
	int audioVolumeId;
	DownloadFilesTask downloadFileTask = null;

	public AudioBook(int book, int volumeId, Volume v)
	{
		bookNum = book;
		audioVolumeId = volumeId;
		associatedVolume = v;

		// HQ TTS books nest under the volume identifier and the current voice, so changing the
		// voice preference gives a different directory.
		if (volumeId == Audio.HQ_TTS_IDENTIFIER) {
			audioDir = new File(Prefs.stringGet("storagePath"), audioVolumeId+"/"+v.identifier+"/"+ Audio.getVoice(v)+"/"+book);
		}
		else {
			audioDir = new File(Prefs.stringGet("storagePath"), audioVolumeId+"/"+book);
		}
		numChapters = v.getChaptersInBook(book);
		name = v.getBookName(book);
		downloading = false;
		updateCount();
	}

	class AudioDownloadFile {
		public int book;
    	public int chapter;
    	public String audioPath;
	}

	public double deleteExisting(Context con)
	{
		AppSingleton.showBusyDialog(con, con.getString(R.string.download_deleting));
		Reference ref;

		
		
		if (audioVolumeId == Audio.HQ_TTS_IDENTIFIER) {
			ref = Reference.referenceWithBookChapterVerseVolume(bookNum, 1, 1, associatedVolume);
		}
		else {
			// The walk needs the chapters of the text Bible; the audio product has none.
			ref = Reference.referenceWithBookChapterVerseVolume(bookNum, 1, 1, associatedVolume);
		}
		// Walks forward with next() until the references run out or leave this book, deleting each
		// chapter's json and hashed audio file if present.
		do {
			File jsonFile = new File(audioDir, ref.chapter + ".json");
			
			int volumeId = audioVolumeId;
			// HQ TTS audio is hashed with the text volume identifier, matching the names used when
			// downloading.
			if(volumeId == Audio.HQ_TTS_IDENTIFIER) {
				volumeId = associatedVolume.identifier;
			}
			String hash = Audio.getAudioFileHash(ref, volumeId, true);
			
			File audio = new File(audioDir, hash);
			if (jsonFile.exists()) jsonFile.delete();
			if (audio.exists()) audio.delete();
			
			ref = ref.next();

		} while (ref != null && ref.book == bookNum);

		// Also removes leftovers whose names end in "-temp", which the chapter walk does not name.
		if (audioDir.exists()) {
			String[] children = audioDir.list();

			for (String file : children) {
				File f = new File(audioDir, file);
				if(f.getName().endsWith("-temp")) {
					f.delete();
				}
			}
		}

		AppSingleton.dismissBusyDialog();

		// Returns the size change, negative after a delete: for example 12.5 MB before and 0.4 MB
		// after gives -12.1.
		return updateCount();
	}

	public void downloadMissing(Context con)
	{
		// A complete book sends no requests at all.
		if (isComplete()) return;
		String url = null;

		if (!audioDir.exists()) {
			audioDir.mkdirs();
		}

		Reference ref;
		ArrayList<AudioDownloadFile> files = new ArrayList<AudioDownloadFile>();
		if (audioVolumeId == Audio.HQ_TTS_IDENTIFIER) {
			// Starts at the last chapter and walks backward with previous(). Non-HQ references use
			// the audio product from Volumes.getProduct, so ref.volume.dynamicAudio below is read
			// from that product.
			ref = Reference.referenceWithBookChapterVerseVolume(bookNum, associatedVolume.getChaptersInBook(bookNum), 1, associatedVolume);
		}
		else {
			ref = Reference.referenceWithBookChapterVerseVolume(bookNum, associatedVolume.getChaptersInBook(bookNum), 1, Volumes.getProduct(audioVolumeId));
		}

		do {
			File jsonFile = new File(audioDir, ref.chapter+".json");
			int volumeId = audioVolumeId;
			
			if(volumeId == Audio.HQ_TTS_IDENTIFIER) {
				volumeId = associatedVolume.identifier;
			}
			String hash = Audio.getAudioFileHash(ref, volumeId, true);
			
			File audio = new File(audioDir, hash);
			Intent intent = null;
			// A missing json file is requested from
			// "<server><id>/verse-start/<book>_<chapter>.json", with the voice in the path for HQ
			// TTS.
			if(!jsonFile.exists()) 	{
				String container;
				intent = new Intent(con, QueueingDownloadService.class);
				if (audioVolumeId == Audio.HQ_TTS_IDENTIFIER) {
					container = associatedVolume.identifier + "/" + Audio.getVoice(associatedVolume) + "/verse-start/";
					url = AppSingleton.REMOTE_AUDIO_SERVER_URL + container + ref.book + "_" + ref.chapter + ".json";
				}
				else {
					url = AppSingleton.REMOTE_AUDIO_SERVER_URL + audioVolumeId + "/verse-start/" + ref.book + "_" + ref.chapter + ".json";
				}
				intent.putExtra("url", url);
				intent.putExtra("path", jsonFile.getPath());
				intent.putExtra("remove",false);
				con.startService(intent);
				downloading = true;
			}
			
			if(!audio.exists()) {
				String container;
				// Resets url so the json URL built just above is never reused for the audio file
				// when the dynamic branch builds no URL.
				url = null;
				if (audioVolumeId == Audio.HQ_TTS_IDENTIFIER) {
					container = associatedVolume.identifier + "/" + Audio.getVoice(associatedVolume) + "/chapters/";
					url = AppSingleton.REMOTE_AUDIO_SERVER_URL + container + Audio.getAudioFileHash(ref, associatedVolume.identifier, true);
				}
				else {
					// When dynamicAudio is 2, no URL is built here; the chapter is queued for
					// DownloadFilesTask instead.
					if (ref.volume.dynamicAudio != 2) {
						url = AppSingleton.REMOTE_AUDIO_SERVER_URL + audioVolumeId + "/chapters/"+hash;
					}
					else {
						//dynamic should download many files at once
						AudioDownloadFile f = new AudioDownloadFile();
						f.book = ref.book;
						f.chapter = ref.chapter;
						f.audioPath = audio.getPath();
						
						files.add(f);
					}
				}
				if(url != null) {
					intent = new Intent(con, QueueingDownloadService.class);
					intent.putExtra("url", url);
					intent.putExtra("path", audio.getPath());
					intent.putExtra("remove",false);
					con.startService(intent);
				}
				// Marked as downloading even when the chapter was only queued for the background
				// task.
				downloading = true;
			}
			ref = ref.previous();
		} while(ref != null && ref.book == bookNum);

		// The task starts only when at least one chapter was queued.
		if(files.size() > 0) {
			downloadFileTask = new DownloadFilesTask(con, audioVolumeId, files);
			downloadFileTask.executeOnExecutor(AppSingleton.getExecutor());
		}
	}

	/**
	 * A book with zero chapters never counts as complete, so a failed chapter lookup does not look
	 * finished.
	 */
	boolean isComplete()
	{
		return (numChapters == chaptersDownloaded && numChapters != 0);
	}

	/**
	 * cancel(false) does not interrupt the task; its loop checks isCancelled and stops sending
	 * further requests.
	 */
	public void stopDownloading()
	{
		if (downloadFileTask != null) {
			downloadFileTask.cancel(false);
			downloadFileTask = null;
		}
		downloading = false;
	}

	double updateCount()
	{
		double before = mb;
		
		if (audioDir.exists()) {
			String[] children = audioDir.list();
			long size = 0;
			chaptersDownloaded = 0;
			
			// Size includes json and temp files, while the chapter count excludes them: three
			// audio files plus their json files give chaptersDownloaded 3.
			for (String file : audioDir.list()) 
			{
				File f = new File(audioDir, file);
				size += f.length();
				if(!f.getName().endsWith("json") && !f.getName().endsWith("-temp")) {
					chaptersDownloaded++;
				}
			}
			// Bytes to megabytes: 3,145,728 bytes gives 3.0.
			mb = (double)size/1024/1024;

			if (isComplete()) {
				downloading = false;
			}
		}
		else {
			mb = 0.0;
			chaptersDownloaded = 0;
		}
		// Positive after files arrive, negative after deletion, zero if nothing changed.
		return mb - before;
	}	

	class DownloadFilesTask extends AsyncTask<Void, Void, Void> {
		Context con;
		int volumeId;
		ArrayList<AudioDownloadFile> files;

		public DownloadFilesTask(Context context, int volumeId, ArrayList<AudioDownloadFile> files) {
			super();
			this.con = context;
			this.volumeId = volumeId;
			this.files = files;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The server URL for each chapter is looked up here, off the calling thread, before
			// its request is sent.
			for(AudioDownloadFile f: files) {
				if(!isCancelled()) {
					String url = AppSingleton.getAudioFileFromServer(volumeId, f.book, f.chapter);
					Intent intent = new Intent(con, QueueingDownloadService.class);
					intent.putExtra("url", url);
					intent.putExtra("path", f.audioPath);
					intent.putExtra("remove",false);
					con.startService(intent);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clears the reference once the task finishes, so a later stopDownloading finds no
			// task to cancel.
			downloadFileTask = null;

			if(isCancelled()) {
				for(AudioDownloadFile f: files) {
					String url = AppSingleton.getAudioFileFromServer(volumeId, f.book, f.chapter);
					Intent intent = new Intent(con, QueueingDownloadService.class);
					intent.putExtra("url", url);
					intent.putExtra("path", f.audioPath);
					intent.putExtra("remove",true);
					con.startService(intent);
				}
			}
		}
	}
}
