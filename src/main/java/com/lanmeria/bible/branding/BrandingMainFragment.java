/*
 * Loads the study volume's introduction page and shows it in a LinkView. LoadIntroTask finds the
 * volume's single introduction resource on a background thread, fetches its HTML over HTTP for
 * remote volumes or reads it from local storage, and rewrites it for the current font size, script
 * name and night mode. It then loads the result on the UI thread. The task also stores the volume
 * and item identifiers, which onHiddenChanged uses to start and stop heatmap viewing as the tab is
 * hidden and shown. Links tapped in the page go to the hosting activity through ModeListener or to
 * AppSingleton.showResource.
 */
package com.lanmeria.bible.branding;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmeria.bible.R;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.ResourceItemType;
import com.lanmeria.bible.model.LanmeriaFragment;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LinkView;
import com.lanmeria.bible.widgets.LinkViewListener;

import java.io.File;

// Shows the introduction HTML from the study volume

public class BrandingMainFragment extends LanmeriaFragment implements LinkViewListener
{
	/**
	 * Written by LoadIntroTask on a background thread once an introduction is found; while either
	 * stays 0, onHiddenChanged makes no heatmap calls.
	 */
	int heatMapItemId = 0;
	int volumeId = 0;

	@Override
	public ResourceItem getItem() { return null; }

	@Override
	public void modeNavigateTo(Reference reference) {
		// The cast requires the hosting activity to implement ModeListener; any other activity
		// throws ClassCastException here.
		ModeListener modeListener = (ModeListener) getActivity();
		modeListener.navigateToFromDrawer(reference, true);
	}

	@Override
	public void swipeRight() { }

	@Override
	public void swipeLeft() { }

	@Override
	public void pageLoadFinished() { }

	@Override
	public boolean needScrollNotices() {
		return false;
	}

	@Override
	public void scrollComplete(int start, int end) { }

	@Override
	public void showResource(int resourceIdentifier) {
	  AppSingleton.showResource(this.getContext(), resourceIdentifier);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.branding_tab_main, null);
		LinkView webView = (LinkView) view.findViewById(R.id.introView);
		webView.setListener(this);
		// The background is set before the HTML arrives, so the empty view already matches night
		// mode while the task runs.
		if (Prefs.boolGet("night_mode")) {
          webView.setBackgroundColor(0xFF000000);    // black
      } else {
          webView.setBackgroundColor(0xFFFFFFFF);    // white
      }
		new LoadIntroTask().executeOnExecutor(AppSingleton.getExecutor());
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Both ids are 0 until an introduction item has been found, so hiding or showing before
		// then records nothing.
		if (volumeId > 0 && heatMapItemId > 0) {
			if (hidden) {
				Heatmap.stoppedViewingHTML(volumeId, heatMapItemId);
			} else {
				Heatmap.startedViewingHTML(volumeId, heatMapItemId);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Re-applies the background and reloads the introduction, so changed font, script or
	 * night-mode preferences take effect; with no view yet, nothing happens.
	 */
	public void repaint() {
		View view = getView();
		if (view != null) {
			LinkView webView = (LinkView) view.findViewById(R.id.introView);
			if (Prefs.boolGet("night_mode")) {
              webView.setBackgroundColor(0xFF000000);    // black
          } else {
              webView.setBackgroundColor(0xFFFFFFFF);    // white
          }
			new LoadIntroTask().executeOnExecutor(AppSingleton.getExecutor());
		}
	}

	public class LoadIntroTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			Volume volume = AppSingleton.getStudyVolume();
			ResourceItem[] introItems = volume.getResources(0, 0, ResourceItemType.ResourceItemTypeIntroduction);

			String data = null;

			// Exactly one introduction item is required; with none, or with more than one, data
			// stays null and no page is shown.
			if (introItems != null && introItems.length == 1) {

				heatMapItemId = introItems[0].identifier;
				volumeId = volume.identifier;

				if (volume.isRemote()) {
					// For volume identifier 7 and filename intro.html, this requests
					// REMOTE_BASEPATH + "/7/data/intro.html".
					String intro_url = AppSingleton.REMOTE_BASEPATH + "/" + volume.identifier + "/data/" + introItems[0].filename;
					data = Http.getString(intro_url);
				} else {

					// The storagePath preference is joined with no separator after it, so it must
					// already end in one.
					String path = Prefs.stringGet("storagePath") + introItems[0].volumeIdentifier
					              + "/data/" + introItems[0].filename;

					File f = new File(path);
					// A missing local file leaves data null rather than failing.
					if (f.exists()) {
						data = AppSingleton.readFile(f.getPath());
					}
				}

			}

			if (data != null) {
              // apply the font size preference to the body
              String style = "<body style=\"font-size: " + Prefs.intGet("font_percent") + "%;\">";
              // Only a bare "<body>" tag is rewritten; a body tag with attributes keeps its own
              // style. With font_percent 120 it becomes <body style="font-size: 120%;">.
              data = data.replace("<body>", style).replace("\"bible.js\"", "\"" + Prefs.stringGet("biblejs") + "\"");
                if (Prefs.boolGet("night_mode")) {
                    String nightmode_style = "<style>body { background-color: #000000; color: #bbbbbb; }</style>";
                    // The night-mode style is inserted just before "</head>", so a page without
                    // that tag gets no extra style.
                    data = data.replace("</head>", nightmode_style + "</head>");
                }
            }
			return data;
		}

		@Override
		protected void onPostExecute(String s) {
			// A null result for a remote volume is taken as a connection failure: a toast is shown
			// and the heatmap call below is skipped.
			if (s == null && AppSingleton.getStudyVolume().isRemote()) {
			  Activity activity = getActivity();
			  AppSingleton.toastMessage(activity, getString(R.string.error_connection_toast));
				return;
			}

			View view = getView();

			if (view != null && s != null) {
				LinkView webView = (LinkView) view.findViewById(R.id.introView);
				if (webView != null) {
					String html = s.replace("\"bible.js\"", "\"" + Prefs.stringGet("biblejs") + "\"");
					// The volume's base URL is passed so that relative links and scripts in the
					// page resolve against the volume.
					webView.loadDataWithBaseURL(AppSingleton.getStudyVolume().getBaseURL(),
							html, "text/html", "utf-8", null);
				}
			}
			Heatmap.startedViewingHTML(volumeId, heatMapItemId);
		}
	}
}
