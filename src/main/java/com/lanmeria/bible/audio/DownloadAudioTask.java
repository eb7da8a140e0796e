/*
 * Fetches a chapter's audio file and its verse-start JSON for a reference by queueing each missing
 * file with QueueingDownloadService, then polls until both exist locally. The constructor fixes
 * the local paths and the audio volume id. doInBackground binds to the service for progress and
 * queue state, builds the URLs from the audio selection preference and waits about 30 seconds at
 * most. onPostExecute runs onComplete or onFailure, and onCancelled asks the service to drop any
 * URL this task queued.
 */
package com.lanmeria.bible.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.network.QueueingDownloadService;
import com.lanmeria.bible.util.Prefs;

import java.io.File;

public class DownloadAudioTask extends AsyncTask<Void,String,Boolean> {
    Context context;
    Reference ref;              //Reference of audio to play
    Runnable onComplete;        //Runnable to run on successful fetch
    Runnable onFailure;         //Runnable to run on failed fetch
    /**
     * Each URL stays null when its file already exists locally; onCancelled only asks to remove
     * URLs that are not null.
     */
    String vsURL = null, audioURL = null;

    File vsFile;                //File pointer to VS file
    File audioFile;             //File pointer to Audio file
    int audioVolumeId;          //Id of currently playing audio volume

    private QueueingDownloadService mBoundService;
    boolean requireDialogUpdate=false;

    public DownloadAudioTask(Context context, Reference ref, Runnable onComplete, Runnable onFailure) {
        super();
        this.context = context;
        this.ref = ref;
        this.onComplete = onComplete;
        this.onFailure = onFailure;

        //Check if local directory exists
        File dir = Audio.getAudioDir(ref);

        // With audio_selection set to 2, the audio volume comes from the reference's own volume;
        // otherwise the stored audio_volume preference is used.
        if(Prefs.intGet("audio_selection") == 2) {
            audioVolumeId = AppSingleton.getVolumeID(ref.volume.identifier);
        } else {
            audioVolumeId = Prefs.intGet("audio_volume");
        }

        if(!dir.exists())
            dir.mkdirs();

        //Get verse-start file
        vsFile = Audio.getVerseStartFile(ref);

        //Get audio file
        audioFile = Audio.getAudioFile(ref);
    }

    public void requireDialogUpdates(boolean isRequire){
        requireDialogUpdate = isRequire;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Binding with flag 0 does not create the service, so mBoundService stays null until a
            // startService call brings the service up and the connection fires. The wait loop
            // therefore checks it for null.
            context.bindService(new Intent(context, QueueingDownloadService.class), this.mConnection, 0);


            //Download from remote location if desired file doesn't exist locally
            if(!audioFile.exists()) {
                //Download file
                if(Prefs.intGet("audio_selection") == 2) {
                    audioURL = AppSingleton.REMOTE_AUDIO_SERVER_URL + audioVolumeId + "/" + Audio.getVoice(ref) + "/chapters/" + Audio.getAudioFileHash(ref, audioVolumeId, true);
                } else {
                    // With dynamicAudio set to 2 the server supplies the URL. A null URL ends the
                    // task with failure before anything is queued.
                    if(Volumes.getProduct(audioVolumeId).dynamicAudio != 2) {
                        audioURL = AppSingleton.REMOTE_AUDIO_SERVER_URL + audioVolumeId + "/chapters/" + Audio.getAudioFileHash(ref, audioVolumeId, true);
                    } else {
                        //download spliced data
                        audioURL = AppSingleton.getAudioFileFromServer(audioVolumeId, ref.book, ref.chapter);
                    }
                }

                if(audioURL == null) {
                    return false;
                }


                // The remove extra set to false queues the URL for download to the given path.
                // onCancelled sends the same url and path with remove set to true.
                Intent intent = new Intent(context, QueueingDownloadService.class);
                intent.putExtra("url", audioURL);
                intent.putExtra("path", audioFile.getPath());
                intent.putExtra("remove", false);
                context.startService(intent);
            }


            if(!vsFile.exists()) {

                if(Prefs.intGet("audio_selection") == 2) {
                    vsURL = AppSingleton.REMOTE_AUDIO_SERVER_URL + audioVolumeId + "/" + Audio.getVoice(ref) + "/verse-start/" + ref.book + "_" + ref.chapter + ".json";
                } else {
                    vsURL = AppSingleton.REMOTE_AUDIO_SERVER_URL + audioVolumeId + "/verse-start/" + ref.book + "_" + ref.chapter + ".json";
                }

                Intent intent = new Intent(context, QueueingDownloadService.class);
                intent.putExtra("url", vsURL);
                intent.putExtra("path", vsFile.getPath());
                intent.putExtra("remove", false);
                context.startService(intent);
            }

            // 300 tries of 100 ms give about a 30 second limit. Because of the pre-decrement, the
            // loop sleeps at most 299 times.
            int retry = 300;

            while(!isCancelled() && (!vsFile.exists() || !audioFile.exists()) && --retry > 0) {
                Thread.sleep(100);
                if(mBoundService != null){
                    // Progress follows the audio download only, not the verse-start file.
                    AppSingleton.updateDialogPercent(mBoundService.getDownloadPercent(audioURL));
                }
                // Once the audio file exists, the loop only waits for the verse-start file and
                // skips the queue check.
                if(audioFile.exists()) {
                    continue;
                }

                //stop waiting once the bound service no longer has the audio download queued
                if(mBoundService != null) {
                    // While the service is unbound this check is skipped, so the loop ends only on
                    // timeout, on cancellation, or when both files appear.
                    if(!mBoundService.inQueue(audioURL, audioFile.getPath())) {
                        return false;
                    }
                }
            }

            if (isCancelled()) {
                return false;
            }

            //return is a boolean value indicating success or failure
            if(vsFile.exists() && audioFile.exists()) {
                //return success
                return true;
            }
        } catch (Exception e) {
            // Any failure, such as an interrupted sleep or a lookup that throws, falls through to
            // a false result.
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void onCancelled(Boolean result) {
        // Withdraws each download this task queued, since a cancelled task will not wait for it.
        if(audioURL != null) {
            Intent intent = new Intent(context, QueueingDownloadService.class);
            intent.putExtra("url", audioURL);
            intent.putExtra("path", audioFile.getPath());
            intent.putExtra("remove", true);
            context.startService(intent);
        }
        if(vsURL != null) {
            Intent intent = new Intent(context, QueueingDownloadService.class);
            intent.putExtra("url", vsURL);
            intent.putExtra("path", vsFile.getPath());
            intent.putExtra("remove", true);
            context.startService(intent);
        }
        Log.d("Lanmeria", "cancelled...");
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Callbacks are skipped for a cancelled task, and either runnable may be null.
        if(!isCancelled()) {
            if(result) {
                if(onComplete != null) {
                    onComplete.run();
                }
            } else {
                if(onFailure != null) {
                    onFailure.run();
                }
            }
        }
    }
    /**
     * Holds the service reference only between connect and disconnect; doInBackground reads it
     * from its worker thread.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            QueueingDownloadService.ServiceBinder service = (QueueingDownloadService.ServiceBinder) binder;
            mBoundService = service.getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };
}
