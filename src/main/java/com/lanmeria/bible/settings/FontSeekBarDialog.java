/*
 * Lets the user set the reading font size as a percentage, stored under "font_percent", while
 * previewing a sample passage in a WebView. onCreate builds the sample HTML once at the stored
 * size and loads it. Each seek bar move then schedules a delayed reload that swaps the size text
 * inside that HTML. OK saves and logs the chosen percentage only after a user move.
 */
package com.lanmeria.bible.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.SeekBar;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialog;

import java.util.Timer;
import java.util.TimerTask;

public class FontSeekBarDialog extends LanmeriaDialog implements SeekBar.OnSeekBarChangeListener
{
	Context mContext;
	int mMax, mMin, mDefault;
	SeekBar mSeekBar;
	Timer updateTimer = null;
	WebView wv;
	Reference ref;
	String html, origFontSize;
	boolean userChanged = false;
	int mValue = 0;
	
	public FontSeekBarDialog(Context context) 
	{
		super(context);
		
		mContext = context;
		mDefault = 100;
		mMax = 250;
		
		if (AppSingleton.isTablet()) {
			if (300 > mMax) {
				mMax = 300;
			}
		}
		
		mMin = 75;
		// Progress runs from 0 to mMax, so phones allow 75% to 250% and tablets allow 75% to 300%.
		mMax -= mMin;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.font_dialog);
        
        wv = (WebView) findViewById(R.id.fontExample);
        
        ref = AppSingleton.getReference();
        int volume_id = ref.volume.identifier;
        
        mValue = Prefs.intGet("font_percent");
		// Zero or negative stored values fall back to 100%, which is shown as progress 25.
		if (mValue <= 0) mValue = mDefault;
        
       // Previews resize by replacing this exact text, for example "font-size: 100%;", inside
       // html, so a reload only changes size if html contains it.
       origFontSize = "font-size: " + mValue + "%;";

		// Volume identifiers 31, 32 and 76 get one sample passage, and every other volume gets the
		// other.
		if (volume_id == 31 || volume_id == 32 || volume_id == 76) {
			html = "" +
					"<span>In</span> <span>the</span> <span>be\u00adgin\u00adning</span> <span>God</span> <span>cre\u00adat\u00aded</span> <span>the</span> <span>heav\u00adens</span> <span>and</span> <span>the</span> <span>earth</span><span>.</span> " +
					"<div class=\"v\" id=\"2\"><span v=\"0\">2</span></div><span>Now</span> <span>the</span> <span>earth</span> <span>was</span> <span>form\u00adless</span> <span>and</span> <span>emp\u00adty</span><span>,</span> <span>dark\u00adness</span> <span>was</span> <span>over</span> <span>the</span> <span>sur\u00adface</span> <span>of</span> <span>the</span> <span>deep</span><span>,</span> <span>and</span> <span>the</span> <span>Spir\u00adit</span> <span>of</span> <span>God</span> <span>was</span> <span>hov\u00ader\u00ading</span> <span>over</span> <span>the</span> <span>wa\u00adters.</span></div>";
		} else {
			html = "" +
					"<span>IN</span> <span>THE</span> <span>be\u00adginning</span> <span>God</span> <span>(pre\u00adpared,</span> <span>formed,</span> <span>fash\u00adioned,</span> <span>and)</span> <span>cre\u00adated</span> <span>the</span> <span>heav\u00adens</span> <span>and</span> <span>the</span> <span>earth.</span> " +
					"<div class=\"v\" id=\"2\"><span class=\"vno\" v=\"0\">2</span><span>The</span> <span>earth</span> <span>was</span> <span>with\u00adout</span> <span>form</span> <span>and</span> <span>an</span> <span>empty</span> <span>waste,</span> <span>and</span> <span>dark\u00adness</span> <span>was</span> <span>upon</span> <span>the</span> <span>face</span> <span>of</span> <span>the</span> <span>very</span> <span>great</span> <span>deep.</span> <span>The</span> <span>Spirit</span> <span>of</span> <span>God</span> <span>was</span> <span>moving</span> <span>(hov\u00adering,</span> <span>brood\u00ading)</span> <span>over</span> <span>the</span> <span>face</span> <span>of</span> <span>the</span> <span>wa\u00adters.</span></div>";
		}
        
		// The wrapped result is kept in html as the template for every later preview reload.
		html = AppSingleton.htmlForString(html, AppSingleton.getRealPixels(10), AppSingleton.getRealPixels(5), AppSingleton.getRealPixels(10), AppSingleton.getRealPixels(5), ref.volume);
		wv.loadDataWithBaseURL(ref.volume.getBaseURL(), html, "text/html", "utf-8", null); 
		
		// Night mode gives the preview a dark grey background; otherwise it is opaque white.
		if(Prefs.boolGet("night_mode"))
			wv.setBackgroundColor(Color.argb(255,32,32,32));
		else
			wv.setBackgroundColor(0xFFFFFFFF);
		
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue - mMin);
		mSeekBar.setOnSeekBarChangeListener(this);
        
        Button btnOk = (Button) findViewById(R.id.btnOK);
		btnOk.setOnClickListener(new View.OnClickListener() {  
			public void onClick(View v) 
			{
				if(userChanged)
				{
					int newValue = mValue + mMin;
					FireBaseEvents.logEvent(mContext, "settings", "changed-font-size", "" + newValue);
					Prefs.intSet("font_percent", newValue);
				}
				dismiss();
			}
		});
    }
	
	@Override
	public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) 
	{
		// This skips previews until onCreate has set wv. The setProgress call in onCreate comes
		// after that, so the initial progress also schedules a reload, with userChanged false.
		if (wv != null) {
			// Cancelling any pending timer before scheduling a new one means rapid drags trigger
			// only one reload, for the last position, 100 ms after it.
			if (updateTimer != null) {
				updateTimer.cancel();
				updateTimer = null;
			}
			userChanged = fromUser;
			updateTimer = new Timer();
			updateTimer.schedule(new TimerTask(){
				public void run() {
					((Activity)mContext).runOnUiThread(() -> {
						// mValue changes only when this delayed task runs, and it is the value the
						// OK handler saves.
						mValue = progress;
						// For example, progress 50 gives "font-size: 125%;".
						String newFontSize =  "font-size: " + (progress + mMin) + "%;";

						String str = html.replace(origFontSize, newFontSize);

						wv.loadDataWithBaseURL(ref.volume.getBaseURL(), str, "text/html", "utf-8", null);
					});
				}
			}, 100);
		}
	}
	
	public void onStartTrackingTouch(SeekBar seekBar){}
	public void onStopTrackingTouch(SeekBar seekBar){}
}
