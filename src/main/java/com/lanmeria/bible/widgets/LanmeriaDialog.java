/*
 * Dialog base whose theme (night or day) is picked once from the "night_mode" preference at
 * construction. Every setContentView overload funnels into updateSize, which measures the content
 * root, sizes it for tablet or phone, recolours it for night mode and adds a one-shot layout
 * listener that clamps the height to the visible window. A static counter shared by all instances
 * rises in updateSize and falls in dismiss, and Heatmap is told when it moves from 0 to 1 and from
 * 1 to 0. setIndeterminate, setMessage and setProgress drive the optional spinner, percent bar and
 * message views of a progress layout.
 */
package com.lanmeria.bible.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanmeria.bible.R;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.util.Prefs;

public class LanmeriaDialog extends Dialog {

	/**
	 * When true on a tablet, the width becomes 80% of the display width, capped at 600 real
	 * pixels, instead of the fixed 400.
	 */
	protected boolean useFullWidthOnTablet = false;

	private boolean okToResize = true;

	/**
	 * Static, so one count covers all dialogs: each updateSize adds one and each dismiss removes
	 * one.
	 */
	private static int nestedCounter = 0;

	public LanmeriaDialog(Context context) {
		super(context, Prefs.boolGet("night_mode") ? R.style.FlatLanmeriaDialogNightMode : R.style.FlatLanmeriaDialog);

		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	private boolean indeterminate = false;
	/**
	 * Zero means not captured yet; the first layout pass stores the measured height so later
	 * passes can restore it after clamping.
	 */
	private int desiredHeight = 0;

	/**
	 * Recursive walk. Black text turns light grey and white text gets the night title background.
	 * EditText and RadioButton are TextView subclasses, so their checks sit inside the TextView
	 * branch.
	 */
	private void setNightMode(ViewGroup ll) {
		for (int i=0; i<ll.getChildCount(); i++) {
			View textView = ll.getChildAt(i);
			if (textView instanceof TextView) {
				if (((TextView)textView).getCurrentTextColor()==Color.BLACK) {
					((TextView)textView).setTextColor(0xffdddddd);
				} else if (((TextView)textView).getCurrentTextColor()==Color.WHITE) {
					((TextView)textView).setBackgroundResource(R.drawable.flat_dialog_background_title_nightmode);
				}
				if (textView instanceof EditText) {
					((EditText)textView).setBackgroundResource(R.drawable.edittext_night);
				} else if (textView instanceof RadioButton) {
					((RadioButton)textView).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.dark_gray));
				}
			} else if (textView instanceof ViewGroup) {
				setNightMode((ViewGroup)textView);
			}
		}
	}

	private void updateSize(ViewGroup.LayoutParams layoutParams) {
		nestedCounter++;
		if (nestedCounter==1) Heatmap.startedShowingDialog();
		// The content root is the first child of android.R.id.content, the view passed to
		// setContentView.
		final View cv = ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
		if (layoutParams==null)
			layoutParams = cv.getLayoutParams();
		final ViewGroup.LayoutParams lp = layoutParams;

		ViewTreeObserver vto = cv.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the setLayoutParams calls below do not fire this listener
				// again.
				cv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				Rect r = new Rect();
				ViewGroup.LayoutParams layoutParams = cv.getLayoutParams();
				cv.getWindowVisibleDisplayFrame(r);
				int availableHeight = r.height();
				if (desiredHeight==0) desiredHeight = cv.getMeasuredHeight();
				// When the stored height differs from the visible frame, 50 real pixels are kept
				// as margin: a 1000-pixel frame with a 1200-pixel content height gives 950.
				if (desiredHeight != availableHeight)
					availableHeight -= AppSingleton.getRealPixels(50);
				if (desiredHeight>availableHeight) {
					layoutParams.height = availableHeight;
					cv.setLayoutParams(layoutParams);
				} else if (desiredHeight != cv.getMeasuredHeight()) {
					layoutParams.height = desiredHeight;
					cv.setLayoutParams(layoutParams);
				}
				if (AppSingleton.isTablet() && okToResize && useFullWidthOnTablet) {
					double width80 = AppSingleton.getDisplayWidth() * 0.8;
					int w = (int)width80;
					if (w>AppSingleton.getRealPixels(600)) {
						w = AppSingleton.getRealPixels(600);
					}
					layoutParams.width = w;
					cv.setLayoutParams(layoutParams);
				}
			}

		});

		// Measured now so that getMeasuredHeight has a value in the tablet branch below, before
		// any layout pass.
		cv.measure(View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY));

		if (Prefs.boolGet("night_mode")) {
			setNightMode((ViewGroup)findViewById(android.R.id.content));
		}

		if (AppSingleton.isTablet()) {
			// Only a MATCH_PARENT width is replaced, so layouts with an explicit width keep it.
			if (okToResize && layoutParams.width==ViewGroup.LayoutParams.MATCH_PARENT) {
				if (useFullWidthOnTablet) {
					// With a display 1000 pixels wide this gives 800, unless 600 real pixels is
					// smaller.
					double width80 = AppSingleton.getDisplayWidth() * 0.8;
					int w = (int)width80;
					if (w>AppSingleton.getRealPixels(600)) {
						w = AppSingleton.getRealPixels(600);
					}
					layoutParams.width = w;
				} else {
					layoutParams.width = AppSingleton.getRealPixels(400);
				}
				// A MATCH_PARENT height is limited to 80% of the display height, but only when the
				// content measures taller than that.
				if (layoutParams.height==ViewGroup.LayoutParams.MATCH_PARENT) {
					double height80 = AppSingleton.getDisplayHeight() * 0.8;
					int h = (int)height80;
					if (cv.getMeasuredHeight()>h) {
						layoutParams.height = h;
					}
				}
				cv.setLayoutParams(layoutParams);
			}
		} else {
			if (layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT) {
				// Phones use the shorter display side minus 30 real pixels for the width. A
				// MATCH_PARENT height becomes the display height minus 30 real pixels in landscape
				// or 100 in portrait, so 1080×1920 portrait gives 1080−rp(30) by 1920−rp(100).
				int windowWidth = AppSingleton.getDisplayWidth();
				int windowHeight = AppSingleton.getDisplayHeight();
				if (windowHeight<windowWidth)
					windowWidth = windowHeight;
				layoutParams.width = windowWidth - AppSingleton.getRealPixels(30);
				if (layoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
					int height = AppSingleton.isLandscape() ? 30 : 100;
					layoutParams.height = windowHeight - AppSingleton.getRealPixels(height);
				}
				cv.setLayoutParams(layoutParams);
			}
		}
	}


	@Override
	public void dismiss() {
		// Paired with the increment in updateSize. When the count returns to 0, no dialog is
		// counted as showing.
		nestedCounter--;
		if (nestedCounter==0) Heatmap.stoppedShowingDialog();
		super.dismiss();
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		updateSize(null);
	}

	/**
	 * The state is stored even when the layout lacks the spinner or percent views, in which case
	 * only the flag changes.
	 */
	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
		View cirlce = findViewById(R.id.spinner);
		View pbar = findViewById(R.id.percent);
		if (cirlce!=null && pbar!=null) {
			if (this.indeterminate) {
				cirlce.setVisibility(View.VISIBLE);
				pbar.setVisibility(View.GONE);
			} else {
				cirlce.setVisibility(View.GONE);
				pbar.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setMessage(String message) {
		View txtMessage = findViewById(R.id.txtMessage);
		if (txtMessage!=null) {
			((TextView)txtMessage).setText(message);
		}
	}

	public void setProgress(int value) {
		((ProgressBar)findViewById(R.id.percent)).setProgress(value);
	}

	@Override
	public void setContentView(View view) {
		// Read before attaching, so updateSize gets the params the caller put on the view. When
		// they are null it falls back to the content root's params.
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		super.setContentView(view);
		updateSize(layoutParams);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		updateSize(params);
	}
}
