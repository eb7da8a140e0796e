/*
 * Full-screen activity that shows a local PDF whose path and title arrive as intent extras. While
 * it is resumed, viewing time is reported to Heatmap. The analytics instance returned by
 * AppSingleton.init is kept statically and exposed through getAnalytics.
 */
package com.lanmeria.bible.widgets;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.k.a_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.HasAnalytics;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.model.AppSingleton;

import java.io.File;

public class PDFResourceActivity extends Activity implements HasAnalytics {
	PDFView pdfView;
	TextView titleView;
	int volumeId = 0;
	int itemId = 0;
	RelativeLayout topView;

	private static FirebaseAnalytics analytics;
	public FirebaseAnalytics getAnalytics() { return analytics; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(null);
		analytics = AppSingleton.init(this);
		AppSingleton.setStatusBarColor(getWindow());

		setContentView(R.layout.pdfviewer);

		Bundle extras = getIntent().getExtras();
		final String path = extras.getString("filename");
		String title = extras.getString("title");

		// The defaults of 0 turn off heatmap tracking, because pause and resume report only when
		// both ids are positive.
		volumeId = extras.getInt("volumeId", 0);
		itemId = extras.getInt("itemId", 0);

		topView = (RelativeLayout)findViewById(R.id.topLayout);
		titleView = (TextView)findViewById(R.id.title);
		// The translucent black background (alpha 0x80) appears only when a non-empty title is
		// given.
		if (title!= null && title.length() > 0) {
			titleView.setText(title);
			titleView.setBackgroundColor(0x80000000);
		}

		pdfView = (PDFView)findViewById(R.id.pdfView);
		PDFView.b_2 config = pdfView.B(new File(path));;
		config.f(true);
		config.h(new a_2(this));
		config.i(10);
		config.g();
	}

	@Override
	public void onDestroy() {
		AppSingleton.finis();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Pairs with onResume so that each visible stretch is reported as one start and one stop.
		if (volumeId > 0 && itemId > 0)
			Heatmap.stoppedViewingOtherResource(volumeId, itemId);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (volumeId > 0 && itemId > 0)
			Heatmap.startedViewingOtherResource(volumeId, itemId);
	}
}
