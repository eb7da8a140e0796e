/*
 * Shows the audio download list in a dialog: the adapter is built in the constructor, so its
 * service binding starts before the dialog appears, and onCreate attaches it to the list with
 * divider and background colors chosen from night_mode.
 */
package com.lanmeria.bible.audio;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialog;

public class AudioDownloadDialog extends LanmeriaDialog {
	
	private AudioDownloadAdapter adapter;

	public AudioDownloadDialog(Context context, int audioVolumeId) {
		super(context);
		
		adapter = new AudioDownloadAdapter(context, audioVolumeId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_audio_download);
		ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);

		if (Prefs.boolGet("night_mode")) {
			listView.setDivider(new ColorDrawable(0xFF666666));
			listView.setChildDivider(new ColorDrawable(0xFF777777));
			listView.setDividerHeight(AppSingleton.getRealPixels(1));
			listView.setBackgroundColor(0xFF555555);
		} else {
			listView.setDivider(new ColorDrawable(0xFFE7E6E2));  
			listView.setChildDivider(new ColorDrawable(0xFFE7E6E2));  
			listView.setDividerHeight(AppSingleton.getRealPixels(1));
			listView.setBackgroundColor(0xFFFFFFFF);
		}

		((Button)findViewById(R.id.btnDone)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done releases the binding before dismissing; any dismissal then stops this
				// volume's downloads through the dismiss listener set below.
				adapter.close();
				AudioDownloadDialog.this.dismiss();
			}
		});
		listView.setAdapter(adapter);

		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				adapter.stopDownloads();
			}
		});
	}
	
	/**
	 * Builds the adapter from a text volume instead of an audio id, so group names fall back to
	 * the generic label.
	 */
	AudioDownloadDialog(Context context, Volume associatedBible) {
		super(context);
		adapter = new AudioDownloadAdapter(context, associatedBible);
	}
}
