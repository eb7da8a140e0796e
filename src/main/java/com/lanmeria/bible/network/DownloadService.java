/*
 * Runs one DBDownloader per start request on the shared AppSingleton executor. Each downloader
 * gets the volume ID and title from the intent extras, plus the request's start ID. The service is
 * the downloader's context and exposes analytics through HasAnalytics.
 */
package com.lanmeria.bible.network;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmeria.bible.firebase.HasAnalytics;
import com.lanmeria.bible.model.AppSingleton;

/**
 * A service that starts a database download for each start request.
 */
public class DownloadService extends Service implements HasAnalytics {

    int startId;

    @Nullable
    private static FirebaseAnalytics sAnalytics;

    @Override
    public FirebaseAnalytics getAnalytics() {
        return sAnalytics;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AppSingleton.init here is paired with AppSingleton.finis in onDestroy; init also
        // supplies the analytics handle that getAnalytics returns.
        sAnalytics = AppSingleton.init(this);
    }

    @Override
    public void onDestroy() {
        AppSingleton.finis();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        this.startId = startId;

        Bundle extras = intent.getExtras();

        if(extras != null) {
            int volumeID = extras.getInt("volumeID");
            String title = extras.getString("title");


            DBDownloader dl = new DBDownloader(this, volumeID, title, startId);
            // Each request gets its own task tied to its start ID; a request with no extras is
            // stopped at once by that same start ID.
            dl.executeOnExecutor(AppSingleton.getExecutor(), new Void[0]);

        }
        else
            stopSelf(startId);

        return Service.START_REDELIVER_INTENT;
    }

}
