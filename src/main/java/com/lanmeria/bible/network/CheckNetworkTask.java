/*
 * Polls in the background until the device has a data connection and the default volume reports
 * its books initialized, then on the UI thread points the stored start reference at that volume
 * and navigates the activity there. The static started flag is set by start and cleared in
 * onPostExecute, so at most one poll runs on the shared executor. If there is no default volume,
 * the wait is skipped and nothing navigates.
 */
package com.lanmeria.bible.network;

import android.os.AsyncTask;
import android.util.Log;

import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;

/**
 * Task will cycle every 5 seconds until the network becomes available and the default volume's books
 * are initialized, and it will then trigger the Bible to open.
 */

public class CheckNetworkTask extends AsyncTask<Void, Void, Void> {

    MainActivity mainActivity;
    /**
     * Shared by all instances; it stays true from start until onPostExecute, and calls to start in
     * that window are ignored.
     */
    static boolean started = false;

    public CheckNetworkTask(MainActivity callerActivity) {
        mainActivity = callerActivity;
    }

    public static void start(MainActivity callerActivity) {
        if(!started) {
            started = true;
            CheckNetworkTask task = new CheckNetworkTask(callerActivity);
            task.executeOnExecutor(AppSingleton.getExecutor());
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        Volume defaultVolume = Volumes.get(AppSingleton.getDefaultVolume());
        if (defaultVolume != null) {
            boolean success = false;

            while (!success) {
                try {
                    // Checked every 5 seconds. Any exception, including an interrupted sleep, ends
                    // the loop instead of retrying, so the task cannot poll forever after an
                    // error.
                    if (AppSingleton.isDataConnected(mainActivity) && defaultVolume.areBooksInitialized()) {
                        success = true;
                    } else {
                        Thread.sleep(5 * 1000);
                    }
                } catch (Exception e) {
                    Log.e("BibleReader", "Error waiting for network...");
                    success = true;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        Volume defaultVolume = Volumes.get(AppSingleton.getDefaultVolume());
        // Checked again here because the loop also exits on an exception, when the books may still
        // be uninitialized; in that case no navigation happens.
        if (defaultVolume != null && defaultVolume.areBooksInitialized()) {

            // Volume is ready
            Reference startRef = AppSingleton.getReference();
            startRef.volume = defaultVolume;

            mainActivity.navigateTo(startRef);
        }
        started = false;
    }
}
