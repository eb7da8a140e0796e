/*
 * LinearLayout that caps its measured width and height at maximums read from layout attributes,
 * then measures normally.
 */
package com.lanmeria.bible.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lanmeria.bible.R;

public class BoundedLinearLayout extends LinearLayout {

	private final int mBoundedWidth; // these are in real px
	private final int mBoundedHeight;

	public BoundedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Get the bounded width (index 1) and height (index 0) from attributes

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedView);
		mBoundedWidth = a.getDimensionPixelSize(1, 0);
		mBoundedHeight = a.getDimensionPixelSize(0, 0);
		a.recycle();
	}
	
	public BoundedLinearLayout(Context context) {
		super(context);
		// A zero bound disables the cap on that axis, as a missing attribute does in the other
		// constructor.
		mBoundedWidth = 0;
		mBoundedHeight = 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The bound only ever shrinks the spec. With 1080 px offered and a 600 px bound, the spec
		// becomes 600 in the same mode, while a 400 px offer is left alone. An UNSPECIFIED spec of
		// size 0 is never changed.
		if (mBoundedWidth > 0 && mBoundedWidth < width) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedWidth, MeasureSpec.getMode(widthMeasureSpec));
		}

		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (mBoundedHeight > 0 && mBoundedHeight < height) {
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedHeight, MeasureSpec.getMode(heightMeasureSpec));
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
