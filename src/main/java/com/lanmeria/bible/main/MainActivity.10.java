package com.lanmeria.bible.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import androidx.core.content.c.f_2;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.t;
import com.lanmeria.bible.R;
import com.lanmeria.bible.audio.ConfirmAudioListener;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.heatmap.CharCountTask;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.library.LibraryFragment;
import com.lanmeria.bible.login.LogInListener;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.navigation.NavigationListener;
import com.lanmeria.bible.network.CheckNetworkTask;
import com.lanmeria.bible.network.DBExtractor;
import com.lanmeria.bible.search.Search;
import com.lanmeria.bible.search.ShowsSearchListener;
import com.lanmeria.bible.studymode.ChapterPager;
import com.lanmeria.bible.studymode.ChapterPagerAdapter;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.studymode.Page;
import com.lanmeria.bible.studymode.StudyModeChapter;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.TreeMap;
import org.json.JSONObject;

public class MainActivity extends BaseFragmentActivity implements ModeListener, NavigationListener, ShowsSearchListener, LogInListener, DBExtractor, ConfirmAudioListener {

	private ChapterPager _chapters;
	private Search mSearch = null;
	private boolean _showPulse = true;
	private MediaPlayer mediaPlayer;
	private TreeMap<Integer,TimeCode> timeCodes;

	/**
	 * Start and end playback positions of one verse, keyed by verse number in timeCodes.
	 */
	class TimeCode {
		public int start, end;
	}
	private boolean audioPlaying = false;


	private boolean checkForLandscapeSplit = false;
	private boolean continueTTS = false;


	private void toggleSearch(final String query, final Volume vol) {
		// show or hide the search view
		StudyModeChapter.clearActionMode();

		final FrameLayout topFrame = (FrameLayout)findViewById(R.id.topFrame);
		RelativeLayout studyFrame = (RelativeLayout)findViewById(R.id.studyModeFrame);

		// The first call only builds the view and then falls through to show it. Later calls hide
		// it when attached, or show it again when detached.
		if (mSearch == null) {
			mSearch = (Search)((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search, topFrame, false);
			mSearch.setVisibility(LinearLayout.VISIBLE);

			ImageButton close = mSearch.findViewById(R.id.btn_close);
			if (close != null) {
				AppSingleton.setButtonColor(this.getResources(), close, R.drawable.close_x);
				close.setOnClickListener(view -> onBackPressed());
			}

			FrameLayout.LayoutParams studyParams = (FrameLayout.LayoutParams)studyFrame.getLayoutParams();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

			params.gravity = Gravity.TOP;
			// Copying the study frame's top margin keeps the search panel below the same top bar.
			params.topMargin = studyParams.topMargin;
			mSearch.setLayoutParams(params);

		} else if (mSearch.getParent() != null) {

			// Hide search

			TranslateAnimation hide = new TranslateAnimation(0, 0, 0, -topFrame.getMeasuredHeight());
			hide.setDuration(250);
			hide.setFillAfter(true);
			hide.setAnimationListener(new TranslateAnimation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Removal is posted so the view leaves the hierarchy after the animation
					// callback returns, not during it.
					topFrame.post(() -> {
                        topFrame.removeView(mSearch);
                        _chapters.invalidate();
                    });
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {

				}
			});

			View editBox = mSearch.findViewById(R.id.searchBox);
			// The keyboard is hidden first and the slide-out is delayed 200 ms, so the two don't
			// animate at once.
			if (editBox != null && editBox.hasFocus()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editBox.getWindowToken(), 0);
				mSearch.postDelayed(() -> mSearch.startAnimation(hide)
                        , 200);
			} else {
				mSearch.startAnimation(hide);
			}

			FireBaseEvents.logScreen(this);
			return;
		}

		// Show search
		mSearch.setSearchVolume(vol);
		FireBaseEvents.logScreen(this, "search", "show");

		ListView lv = mSearch.findViewById(android.R.id.list);

		if (Prefs.boolGet("night_mode")) {
			mSearch.setBackgroundColor(0xff262626);
			lv.setBackgroundColor(0xff555555);
			Drawable d = f_2.b(getResources(), R.drawable.flat_divider_nightmode, null);
			lv.setDivider(d);
			lv.setDividerHeight(AppSingleton.getRealPixels(1));

		} else {
			mSearch.setBackgroundColor(0xffd7d7d7);
			lv.setBackgroundColor(0xffffffff);
			Drawable d = f_2.b(getResources(), R.drawable.flat_divider, null);

			lv.setDivider(d);
			lv.setDividerHeight(AppSingleton.getRealPixels(1));
		}

		lv.invalidateViews();

		topFrame.addView(mSearch);

		// A new query clears old results first. The search itself runs only after the slide-in
		// ends, and a null query just focuses the box.
		if (query != null)
			mSearch.clear();

		TranslateAnimation show = new TranslateAnimation(0, 0, -topFrame.getMeasuredHeight(), 0);
		show.setDuration(250);
		show.setFillAfter(true);
		show.setAnimationListener(new TranslateAnimation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (query != null)
					mSearch.doSearch(query);
				else
					mSearch.focus();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				mSearch.updateFilterBookName();

			}
		});

		mSearch.startAnimation(show);
	}

	private void updateReference(int chapterAdapterPosition) {
		Page page = _chapters.getCurrentPage();
		// Only study-mode chapter pages have a verse worth saving.
		if (page != null && page.getClass() == StudyModeChapter.class) {
			Reference ref = page.getCurrentVerse();
			AppSingleton.updateReference(ref, chapterAdapterPosition);
		}
	}

	@Override
	public boolean closeDrawer(boolean bGoToLibrary) { return closeDrawer(bGoToLibrary, true); }

	@Override
	public boolean closeDrawer(boolean bGoToLibrary, boolean bAllowTransition) {
		// The branding tab flag is cleared on every call, even when no drawer is open.
		Prefs.boolSet("show_branding_tab", false);
		updateScreenLock();
		Fragment f = getCurrentDrawer();
		if (f != null) {
			if (f.getClass() == LibraryFragment.class) {
				// A library drawer that refuses to close still returns true, so the caller treats
				// the request as handled and the drawer stays.
				if (((LibraryFragment)f).okToClose() == false) {
					return true;
				}
			}

			FragmentManager mgr = getSupportFragmentManager();
			t tx = mgr.i();
			if (bAllowTransition) {
				// Going to the library, a tablet or landscape uses push_right; otherwise the
				// drawer leaves with push_down_long.
				if (bGoToLibrary || AppSingleton.isTablet() || AppSingleton.isLandscape()) {
					tx.r(R.anim.hold, R.anim.push_right);
				} else {
					tx.r(R.anim.hold, R.anim.push_down_long);
				}
			}
			tx.n(f);
			tx.i();
			setDrawerWidth(0);
		}
		else
			return false;

		return true;
	}

	@Override
	public void navigateTo(Reference ref, int chapterAdapterPosition, boolean bReload, boolean bShowPulse) {
		// Off the main thread the same call is re-posted through _chapters, so all view work below
		// runs on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			_chapters.post(() -> navigateTo(ref, chapterAdapterPosition, bReload, bShowPulse));
			return;
		}
		_showPulse = bShowPulse;
		updateVerse();
		navigateTo(ref, chapterAdapterPosition, bReload);
	}

	@Override
	public void navigateTo(Reference ref, int chapterAdapterPosition, boolean bReload) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			final Reference postedRef = ref;
			_chapters.post(() -> navigateTo(postedRef, chapterAdapterPosition, bReload));
			return;
		}

		if (!bReload)
			_chapters.stopAutoScroll();

		if (mSearch != null && mSearch.getParent() != null)
			toggleSearch();

		// A null ref means redisplay the current reference. Otherwise the verse of the visible
		// page is saved before moving.
		if (ref == null)
			ref = AppSingleton.getReference();
		else
			updateReference(chapterAdapterPosition);

		if (ref == null)
			return;

		// With no volume, fall back to the current reference's volume, then to any local Bible. If
		// neither exists, the activity finishes once the dialog is dismissed.
		if (ref.volume == null) {
			// fall back to the current volume, then to any local bible
			ref.volume = AppSingleton.getReference().volume;
			if (ref.volume == null)
				ref.volume = Volumes.getBible();
			if (ref.volume == null) {
				Log.d("Lanmeria", "No Local Bible and ref was null");
				AppSingleton.showMsgDialog(this, null, getString(R.string.error_connection),
						new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{
								(dialog) -> {
									dialog.dismiss();
									finish();
								} });
				return;
			}
			Prefs.intSet("volume", ref.volume.identifier);
			AppSingleton.setReference(ref);
		} else if (AppSingleton.getReference() != null && ref.volume.identifier == AppSingleton.getReference().volume.identifier) {
			if (ref.volume.identifier == Volume.DUMMY_ID)
				CheckNetworkTask.start(this);
		} else {
			// Heatmap tracking for the previous volume stops before the reference switches to the
			// new one.
			if (AppSingleton.getReference() != null)
				Heatmap.stoppedViewingAllItems(AppSingleton.getReference().volume.identifier);
			Prefs.intSet("volume", ref.volume.identifier);
			AppSingleton.setReference(ref);
		}

		setLocation(ref);

		// A reload fetches char counts for the main, study-notes and split volumes, then rebuilds
		// the pager adapter for ref.volume.
		if (bReload) {
			CharCountTask.downloadCharCount(ref.volume);
			CharCountTask.downloadCharCount(Prefs.intGet("study_notes"));
			CharCountTask.downloadCharCount(Prefs.intGet("volume_split"));

			createNavTab();
			findViewById(R.id.navFrame).setVisibility(View.VISIBLE);

			View translationBar = findViewById(R.id.translationBar);
			// A "hide" tag on the bar keeps it hidden through reloads.
			if (translationBar.getTag() != null && ((String)translationBar.getTag()).compareTo("hide") == 0)
				translationBar.setVisibility(View.GONE);
			else
				translationBar.setVisibility(View.VISIBLE);

			if (!AppSingleton.isTablet()) {
				// On phones the bar is 25 dp high, at the top in landscape and at the bottom in
				// portrait.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppSingleton.getRealPixels(25));
				if (AppSingleton.isLandscape())
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				else
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				translationBar.setLayoutParams(params);
			}

			_chapters.setAdapter(new ChapterPagerAdapter(ref.volume));
			AppSingleton.setReference(ref);
		}

		_chapters.setCurrentItem(ref, _showPulse);
		updateBackButton();

		boolean bFullName = AppSingleton.isTablet();
		// In tablet landscape split mode with checkForLandscapeSplit set, abbreviations replace
		// full names so both labels fit.
		if (checkForLandscapeSplit && bFullName && AppSingleton.isLandscape() && Prefs.boolGet("split_screen"))
			bFullName = false;

		Button translationLabel = (Button)findViewById(R.id.translationLabel);
		if (bFullName)
			translationLabel.setText(ref.volume.name);
		else
			translationLabel.setText(ref.volume.abbreviation);

		// The stream badge shows only for remote volumes, and then only with full names, no study
		// volume, or a display wider than 380 dp.
		boolean showStream = ref.volume.isRemote() && (bFullName || AppSingleton.getStudyVolume() == null
				|| AppSingleton.getDIPs(AppSingleton.getDisplayWidth()) > 380);
		findViewById(R.id.translationLabelStream).setVisibility(showStream ? View.VISIBLE : View.GONE);

		if (Prefs.boolGet("split_screen") && AppSingleton.isLandscape()) {
			Volume splitVolume = Volumes.get(Prefs.intGet("volume_split"));
			if (splitVolume != null) {
				Button splitLabel = (Button)findViewById(R.id.translationLabel_split);
				if (bFullName)
					splitLabel.setText(splitVolume.name);
				else
					splitLabel.setText(splitVolume.abbreviation);
				splitLabel.setVisibility(View.VISIBLE);

				if (splitVolume.isRemote())
					findViewById(R.id.translationLabelStream_split).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.translationLabelStream_split).setVisibility(View.GONE);

				findViewById(R.id.play_pause_button_split).setVisibility(View.VISIBLE);
				if (AppSingleton.isTablet())
					findViewById(R.id.translationLayout_split).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.translationLabel_split).setVisibility(View.GONE);
				findViewById(R.id.translationLabelStream_split).setVisibility(View.GONE);
				findViewById(R.id.play_pause_button_split).setVisibility(View.GONE);
				if (AppSingleton.isTablet())
					findViewById(R.id.translationLayout_split).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.translationLabel_split).setVisibility(View.GONE);
			findViewById(R.id.translationLabelStream_split).setVisibility(View.GONE);
			findViewById(R.id.play_pause_button_split).setVisibility(View.GONE);
			if (AppSingleton.isTablet())
				findViewById(R.id.translationLayout_split).setVisibility(View.GONE);
		}

		// _showPulse is reset here, so bShowPulse only affects this one navigation.
		_showPulse = true;

		// continueTTS is a one-shot flag: when set, the next navigation keeps speech running and
		// clears it; otherwise speech is stopped and reset.
		if (continueTTS) {
			continueTTS = false;
		} else {
			stopSpeaking();
			StudyModeChapter.resetTTS();
		}

		updateScreenLock();
	}


	private static class ConfirmTrialAsyncTask extends AsyncTask<Void, Void, Void> {
		boolean error = false;
		int daysLeft = 0;

		Volume volume = null;
		ConfirmTrialAsyncTask(Volume vol) {
			super();
			volume = vol;
		}

		@Override
		protected void onPreExecute() {

		}

		/**
		 * An available update sets daysLeft to -1 and skips the license check. Nonzero days lead
		 * to the streaming-counter branch.
		 */
		protected Void doInBackground(Void... params) {
			if (volume.updateAvailable) {
				daysLeft = -1;
				return null;
			}

			try {
				ArrayList<Integer> trialDays = AppSingleton.getTrialDays(getMainActivity(), volume.identifier,false);

				// Index 0 of the result holds the days left, and a 1 at index 2 marks an error.
				// Any exception is treated as an error with 0 days.
				daysLeft = trialDays.get(0).intValue();
				if (trialDays.get(2).intValue() == 1)
					error = true;
			}catch(Exception e){
				daysLeft = 0;
				error= true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The task is static and looks up the activity each time, because the activity may be
			// gone by now.
			final MainActivity ma = getMainActivity();
			if (ma == null)
				return;


			if (error) {
				AppSingleton.setStudyVolume(null);
				ma.closeDrawer();
				ma.showBrandingDrawerTab(false);

				String msg = "Sorry, we're unable to contact the license server for " + volume.name + ".  Please check your Internet connection and try again :(";
				AppSingleton.showMsgDialog(ma,null,msg,new String[]{ma.getString(R.string.ok)},new LanmeriaDialogOnClickListener[]{
						(dialog)->dialog.dismiss() }
				);

			} else {
				if (daysLeft == 0) {

					Volume studyVolume = AppSingleton.getStudyVolume();
					if (studyVolume == null || volume == null) return;

					if (volume.identifier == studyVolume.identifier) {

						ma.closeDrawer();
						// If the expired volume is the open study volume, it is removed and the
						// chapters reloaded after 2.5 s. The activity is fetched again since it
						// may have been destroyed meanwhile.
						ma._chapters.postDelayed(() -> {

                            MainActivity ma1 = getMainActivity();
                            if (ma1 == null) return;
                            AppSingleton.setStudyVolume(null);
                            ma1.showBrandingDrawerTab(false);
                            ma1.updateVerse();
                            ma1.navigateTo(null, 0, true);
                        },2500);

					}
					String msg = "Your free trial has ended :(\nWould you like to purchase " + volume.name + "?";
					AppSingleton.showMsgDialog(ma, null, msg, new String[]{ma.getString(R.string.not_now), ma.getString(R.string.purchase)},
							new LanmeriaDialogOnClickListener[]{ (dialog)->dialog.dismiss(),
									(dialog) -> {
										dialog.dismiss();
										MainActivity ma1 = getMainActivity();
										ma1.showProduct(volume.identifier);
									} });
				} else {

					int count = Prefs.intGet("streaming_counter_"+volume.identifier);

					// Once the counter reaches 3 it resets to 0 and the download offer is shown.
					// Below 3 the normal message flow continues.
					if (count >= 3){
						Prefs.intSet("streaming_counter_"+volume.identifier,0);
						String msg = String.format(ma.getString(R.string.download_stream_msg),volume.name);
						AppSingleton.showMsgDialog(ma,null,msg,new String[]{ma.getString(R.string.not_now),ma.getDownloadButtonLabel(volume)},
                                new LanmeriaDialogOnClickListener[]{ (dialog)->dialog.dismiss(),
                                        (dialog) -> {
                                            dialog.dismiss();
                                            MainActivity ma1 = getMainActivity();
                                            ma1.showProduct(volume.identifier);
                                }});
					}else{
						ma.continueShowingMessages();
					}

				}
			}
		}
	}



	@SuppressLint("StaticFieldLeak")
	private class GetSubVolumeTask extends AsyncTask<Void, Void, Void> {
		int volumeId;



		GetSubVolumeTask(int volume_id){
			volumeId = volume_id;
		}


		protected Void doInBackground(Void... params) {
			// Caches the product list, for example volumeId 47 gives "inapps-47.json" from
			// REMOTE_BASEPATH + "/products-list/inapps-47.json.gz". An existing file is never
			// re-downloaded, and a null response writes nothing.
			String fileName = "inapps-"+volumeId+".json";
			try {
				File file = new File(Disk.getTempFolder(), fileName);
				if (!file.exists()) {
					String url = AppSingleton.REMOTE_BASEPATH + "/products-list/" + fileName + ".gz";
					JSONObject obj = (JSONObject) Http.getJSON(url);
					if (obj != null) {
						FileWriter fstream = new FileWriter(new File(Disk.getTempFolder(), fileName));
						BufferedWriter out = new BufferedWriter(fstream);
						out.write(obj.toString());
						out.flush();
						out.close();
						fstream.close();

					}
				}
			}catch(Exception ex){ Log.d("Lanmeria","Error subVolume task "+ex.getMessage());}

			return null;
		}

	}


	/**
	 * Every access is synchronized so the count can be shared across threads. decrement has no
	 * floor, so the value can go negative.
	 */
	private class SynchronizedCounter {
		private int c = 0;

		synchronized void decrement() {
			c--;
		}

		public synchronized void setValue(int i) {
			c = i;
		}

		public synchronized int value() {
			return c;
		}
	}
	/* Detects when the audio of the current verse has finished playing. */
	private class VerseTimerTask extends TimerTask {
		static final int INVALID_VERSE = -1;
		private int verse;

		VerseTimerTask(int verseNumber) {
			super();
			verse = verseNumber;
		}

		public void run() {
			// Runs on the timer thread and only posts to the UI thread. Setting verse to
			// INVALID_VERSE makes completion fire once per verse, until setVerse arms the task
			// again.
			if (verse >= 0 && audioPlaying) {
				TimeCode code = timeCodes.get(verse);
				if (code != null) {
					int end = code.end;
					// An end of 0 or less counts as unknown, so such a verse never completes by
					// time. Positions are in milliseconds, like MediaPlayer.getCurrentPosition().
					if (end > 0 && mediaPlayer.getCurrentPosition() > end) {
						Log.d("Lanmeria","verse "+verse+" complete");
						verse = INVALID_VERSE;
						MainActivity.this.runOnUiThread(() -> {
                            MainActivity.this.utteranceComplete("complete");
                        });
					}
				} else
					Log.d("Lanmeria", "Time code null for verse" + verse);
			}
		}

		public void setVerse(int number) {
			verse = number;
		}
	}
}
