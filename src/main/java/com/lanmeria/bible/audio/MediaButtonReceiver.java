package com.lanmeria.bible.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanmeria.bible.main.MainActivity;

/**
 * Receives media-button presses (declared in the manifest, named to the media session) and hands
 * them to the main activity, which passes the key to its media session.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.mediaButtonEvent(intent);
    }
}
