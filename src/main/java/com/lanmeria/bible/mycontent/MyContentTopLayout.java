/*
 * On each resize of this container on a tablet, adjusts its children. The highlight bar's width
 * follows the container width. The top margins of the branding and lanmeria buttons, and whether
 * the note button shows, follow its height. Phones and the layout editor preview are left
 * unchanged.
 */
package com.lanmeria.bible.mycontent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;

public class MyContentTopLayout extends RelativeLayout {

	public MyContentTopLayout(Context context, AttributeSet as) {
		super(context, as);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (isInEditMode()) return;
		// The changes are posted so they run after the current layout pass instead of setting
		// layout params from inside it.
		if (AppSingleton.isTablet()) post(() -> {
			View child = findViewById(R.id.hl_bar);
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)child.getLayoutParams();
			// Below the pixel size getRealPixels returns for 600, the bar fills the width;
			// otherwise it is fixed at the size for 400.
			if (w < AppSingleton.getRealPixels(600)) {
				llp.width = LayoutParams.MATCH_PARENT;
			} else {
				llp.width = AppSingleton.getRealPixels(400);
			}
			child.setLayoutParams(llp);

			int top = 0;
			// When tall enough, the branding button sits at 100 and the lanmeria button 80 below
			// it at 180, both in getRealPixels units, and the note button is shown.
			if (h > AppSingleton.getRealPixels(368)) {
				top = AppSingleton.getRealPixels(100);
				child = findViewById(R.id.brandingButton);
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)child.getLayoutParams();
				rlp.topMargin = top;
				child.setLayoutParams(rlp);
				
				top += AppSingleton.getRealPixels(80);
				child = findViewById(R.id.lanmeriaButton);
				rlp = (RelativeLayout.LayoutParams)child.getLayoutParams();
				rlp.topMargin = top;
				child.setLayoutParams(rlp);
				
				child = findViewById(R.id.noteButton);
				child.setVisibility(View.VISIBLE);
			} else {
				// On shorter containers the buttons move up to 30 and 110, and the note button is
				// removed from layout with GONE.
				top = AppSingleton.getRealPixels(30);
				child = findViewById(R.id.brandingButton);
				RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)child.getLayoutParams();
				rlp.topMargin = top;
				child.setLayoutParams(rlp);
				
				top += AppSingleton.getRealPixels(80);
				child = findViewById(R.id.lanmeriaButton);
				rlp = (RelativeLayout.LayoutParams)child.getLayoutParams();
				rlp.topMargin = top;
				child.setLayoutParams(rlp);

				child = findViewById(R.id.noteButton);
				child.setVisibility(View.GONE);
			}
		});
	}
}
