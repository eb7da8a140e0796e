/*
 * Plays the video whose URI string arrives in the "filename" intent extra, in a VideoView with a
 * MediaController. Once the video is prepared, it seeks to the stored position and starts playback
 * when that position is 0, otherwise it pauses there.
 */
package com.lanmeria.bible.widgets;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;

public class VideoActivity extends Activity {
	private VideoView mVideoView;
	private int position = 0;
	private MediaController mediaController;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSingleton.setStatusBarColor(getWindow());
		setContentView(R.layout.video_activity);

        mediaController = new MediaController(this);

        mVideoView = (VideoView) findViewById(R.id.video_view);

        // Any exception here, such as the missing extras bundle, is printed and the activity stays
        // open with no video set.
        try {
            mVideoView.setMediaController(mediaController);
            String path = getIntent().getExtras().getString("filename");

            Uri video = Uri.parse(path); // Create the Uri from a string
            mVideoView.setVideoURI(video);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Seeking happens before start or pause, so playback begins or rests exactly at the stored
        // position.
        mVideoView.setOnPreparedListener((mp) -> {
            mVideoView.seekTo(position);
            if (position == 0) {
                mVideoView.start();
            } else {
                mVideoView.pause();
            }
        });
	}	
}
