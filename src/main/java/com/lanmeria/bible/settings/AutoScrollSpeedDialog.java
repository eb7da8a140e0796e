/*
 * Lets the user pick the auto scroll speed, stored under "as_speed" in Prefs, using a seek bar
 * whose progress is the speed minus mMin. onCreate loads the stored value, onProgressChanged
 * tracks each move, and OK writes and logs the new speed only after a user move.
 */
package com.lanmeria.bible.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialog;

public class AutoScrollSpeedDialog extends LanmeriaDialog implements SeekBar.OnSeekBarChangeListener
{
	Context mContext;
	int mMax, mMin, mDefault;
	SeekBar mSeekBar;
	boolean userChanged = false;
	int mValue = 0;
	
	public AutoScrollSpeedDialog(Context context) 
	{
		super(context);
		
		mContext = context;
		mDefault = 7;
		mMax = 30;
		mMin = 1;
		// mMax becomes the seek bar maximum, so progress 0 to 29 maps to speeds 1 to 30.
		mMax -= mMin;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings_autoscroll_dialog);
        
		((TextView)findViewById(R.id.title)).setText("Auto Scroll Speed");
        
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        
        mValue = Prefs.intGet("as_speed");
		// Zero or negative stored values fall back to 7, which is shown as progress 6.
		if (mValue <= 0) mValue = mDefault;
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue - mMin);
		mSeekBar.setOnSeekBarChangeListener(this);
        
        Button btnOk = (Button) findViewById(R.id.btnOK);
		btnOk.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) {
				if(userChanged)
				{
					// By now mValue holds raw progress rather than speed, so progress 6 saves
					// speed 7.
					int newValue = mValue + mMin;
					FireBaseEvents.logEvent(mContext, "settings", "changed-auto-scroll-speed", "" + newValue);
					Prefs.intSet("as_speed", newValue);
				}
				dismiss();
			}
		});
		
    }
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// Only the latest change counts, so a later non-user change sets this back to false.
		userChanged = fromUser;
		mValue = progress;
	}
	public void onStartTrackingTouch(SeekBar seekBar){}
	public void onStopTrackingTouch(SeekBar seekBar){}
	
}
