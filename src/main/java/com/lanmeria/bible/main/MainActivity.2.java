package com.lanmeria.bible.main;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import com.lanmeria.bible.R;
import com.lanmeria.bible.audio.ConfirmAudioListener;
import com.lanmeria.bible.branding.BrandingFragment;
import com.lanmeria.bible.home.HomeFragment;
import com.lanmeria.bible.login.LogInListener;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.User;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.mycontent.MyContentFragment;
import com.lanmeria.bible.navigation.NavigationListener;
import com.lanmeria.bible.network.DBExtractor;
import com.lanmeria.bible.search.ShowsSearchListener;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Objects;

public class MainActivity extends BaseFragmentActivity
implements ModeListener, NavigationListener, ShowsSearchListener, LogInListener, DBExtractor, ConfirmAudioListener {
	// History view that can be popped-up.
	private ViewGroup mHistory = null;

	// Fragments that are repainted when the tabs are restyled.
	private BrandingFragment _brandingFragment = null;
	private MyContentFragment _myContentFragment = null;

	// Receiver registered while the speaking notification is shown.
	private BroadcastReceiver mNotificationReceiver = null;
	
	// Set once the expire dialog has been shown.
	private boolean showingExpireDialog = false;

	/**
	 * Closes the history view if currently opened.
	 * @return true if the history view was opened and now closes, or false otherwise.
	 */
	private boolean closeHistory() {
		if (mHistory == null)
			return false;

		final FrameLayout frame = findViewById(R.id.topFrame);

		Animation topHistoryAnimation = null;
		if (AppSingleton.isTablet()) {
			AlphaAnimation anim = new AlphaAnimation (1.0f, 0.0f);
			anim.setInterpolator(new AccelerateInterpolator());
			anim.setDuration(200);
			topHistoryAnimation = anim;
		} else {
			// Slides the view up by the frame's measured height. An unmeasured frame gives 0, so
			// the view would not move before removal.
			topHistoryAnimation = new TranslateAnimation (
					Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, -frame.getMeasuredHeight());
            topHistoryAnimation.setDuration(250);
		}
        // Keeps the view at its end state (faded out or slid off) until the posted removal runs,
        // so it does not flash back for a frame.
        topHistoryAnimation.setFillAfter(true);
        topHistoryAnimation.setAnimationListener(new Animation.AnimationListener () {
			public void onAnimationEnd(Animation animation) {
				// Removal is posted instead of done inside the animation callback, which runs
				// during drawing. mHistory stays set until then, so a second call before the post
				// runs returns true and animates again.
				frame.post(() -> {
					frame.removeView(mHistory);
					mHistory = null;
				});
			}

			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});

        mHistory.startAnimation(topHistoryAnimation);
		return true;
	}

	private void closeSpeakingNotification() {
		NotificationManager mNotificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelled before the receiver check so the notification goes even when no receiver is
		// registered.
		mNotificationManager.cancel(9456);

		if (mNotificationReceiver == null)
			return;

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the field is cleared right after to make repeat calls a no-op.
		unregisterReceiver(mNotificationReceiver);
		mNotificationReceiver = null;
	}

	/**
	 * Shows at most one prompt per call, in priority order: expire, home, retired, then the
	 * throttled dialogs below. foundMessage stops later dialogs once one is shown.
	 */
	private void continueShowingMessages() {
		// The flag is only set when the expire message was actually shown, so it is tried on every
		// call until it appears once.
		if (!showingExpireDialog && showExpireMessage()) {
			showingExpireDialog = true;
			return;
		}

		if (HomeFragment.shouldShow(this)) {
			onClickHome(null);
			return;
		}

		if (showRetiredMessage()) {
			onRetiredMessage(false);
			return;
		}

		// 3600000 ms = 1 hour since the last throttled dialog.
		long msgTime = (new Date()).getTime() - Prefs.longGet("msgTime");
		if (msgTime < 3600000)	// if within last hour, don't show another message
			return;

		final Volume vol = AppSingleton.getReference().volume;

		boolean foundMessage = false;
		if (vol.isRemote() && Prefs.intGet("streaming_counter_" + vol.identifier) >= 3) {
			String msg = vol.name;

			msg = String.format(getString(R.string.download_stream_msg), msg);
			// The counter is reset on showing, so the prompt needs the threshold of 3 reached
			// again.
			Prefs.intSet("streaming_counter_" + vol.identifier, 0);

			AppSingleton.showMsgDialog(this, null, msg,
				new String[] { getString(R.string.not_now), getDownloadButtonLabel(vol) },
				new LanmeriaDialogOnClickListener[] { (dialog) -> { dialog.dismiss(); },
						(dialog) -> { dialog.dismiss(); showProduct(vol.identifier); } });

			foundMessage = true;
		}

		// INAPP_STORE 1 is the Amazon Appstore
		if (foundMessage == false && Prefs.boolGet("review") == true) {
			String msg = (AppSingleton.INAPP_STORE == 1) ?
					getString(R.string.review_amazon) : getString(R.string.review_play);
			AppSingleton.showMsgDialog(this, getString(R.string.rate_us), msg,
				new String[] { getString(R.string.no_thanks),
						getString(R.string.remind_me),  getString(R.string.rate_now)},
				new LanmeriaDialogOnClickListener [] {
					(d) -> { Prefs.boolSet("review", false); d.dismiss(); },
					(d) -> { Prefs.intSet("starts-4", 3); Prefs.boolSet("review", false); d.dismiss(); },
					(d) -> { d.dismiss(); Prefs.boolSet("review", false);
						if (AppSingleton.INAPP_STORE == 1) {
							Uri link = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(link);
							startActivity(intent);
						} else {
							Uri link = Uri.parse("market://details?id=" + getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(link);
							startActivity(intent);
						}
					} });
			foundMessage = true;
		}

		long lastVal = Prefs.longGet("show_sync_counter");
		long currTime = System.currentTimeMillis();
		// Plain int arithmetic: 5*24*60*60*1000 = 432,000,000, which fits in an int. Spans over
		// about 24 days would overflow before widening to long.
		boolean showSyncMessageTimer = (currTime - lastVal) >= (5*24*60*60*1000);
		if (foundMessage == false && showSyncMessageTimer == true && Prefs.intGet("show_sync_msg") < 2 &&
				AppSingleton.hasUserData() && User.isVerified() == false) {
			// show_sync_msg counts showings and is capped below 2. The second showing adds "never
			// ask again", which only dismisses because the count is already 2. "Not now" there
			// sets it back to 1, allowing one more showing.
			int numTimesShown = Prefs.intGet("show_sync_msg");
			Prefs.intSet("show_sync_msg", numTimesShown+1);

			String msg = "You have some highlights, bookmarks, notes, or in-app purchases that haven’t been synced to the cloud. Would you like to sync now?";
			if (User.isEmailSaved() == true)
				msg = "You have created a Lumen account, but it hasn’t been activated yet. Would you like to activate it now?";

			if (numTimesShown == 0) {	// first time user is prompted
				AppSingleton.showMsgDialog(this, null, msg,
						new String[] { getString(R.string.not_now), getString(R.string.yes) },
						new LanmeriaDialogOnClickListener[] {
								(d) -> { d.dismiss(); },
								(d) -> { d.dismiss(); onLogIn(false); } });
			} else {
				AppSingleton.showMsgDialog(this, null, msg,
						new String[] { getString(R.string.never_ask_again), getString(R.string.not_now), getString(R.string.yes) },
						new LanmeriaDialogOnClickListener[] {
								(d) -> { d.dismiss(); },
								(d) -> { d.dismiss(); Prefs.intSet("show_sync_msg", 1); },
								(d) -> { d.dismiss(); onLogIn(false); }});
			}

			// Stamped on showing, whatever the choice, so the next prompt waits another 5 days.
			Prefs.longSet("show_sync_counter", System.currentTimeMillis());
			foundMessage = true;
		}

		lastVal = Prefs.longGet("app_update_time");
		// The flag is reused for a 7-day window: 604,800,000 ms, still within int range.
		showSyncMessageTimer = (currTime - lastVal) >= (7 * 24 * 60 * 60 * 1000);
		if (foundMessage == false && showSyncMessageTimer == true &&
				Prefs.boolGet("app_update") == true) {
			String msg = "A new version is available. Please update your app from the Amazon Appstore.";
			if (AppSingleton.INAPP_STORE != 1)
				msg = (_playHelper == null) ? "A new version is available. Please download a new APK file." :
						"A new version is available. Please update your app from the Google Play Store.";
			AppSingleton.showMsgDialog(this, null, msg,
					new String[]{getString(R.string.not_now), getString(R.string.ok)},
					new LanmeriaDialogOnClickListener [] {
							(d) -> { d.dismiss(); },
							(d) -> { d.dismiss();
								if (AppSingleton.INAPP_STORE == 1) {
									Uri link = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName());
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(link);
									startActivity(intent);
								} else if (_playHelper == null) {
									Uri link = Uri.parse("https://downloads.lumen-app.example/app.apk");
									Intent intent = new Intent(Intent.ACTION_VIEW, link);
									startActivity(intent);
								} else {
									Uri link = Uri.parse("market://details?id=" + getPackageName());
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(link);
									startActivity(intent);
								}
							}
					});

			// Stamped on showing, so the update prompt repeats at most weekly while "app_update"
			// stays true.
			Prefs.longSet("app_update_time", currTime);
			foundMessage = true;
		}

		// Only a shown dialog starts the one-hour gate above.
		if (foundMessage)
			Prefs.longSet("msgTime", (new Date()).getTime());
	}

	private void createNavTab() {
		AppSingleton.setStatusBarColor(getWindow());
		View navFrame = findViewById(R.id.navFrame);
		// The tag holds the night-mode value last painted. A null tag (first call) or a changed
		// mode repaints; otherwise nothing is redone.
		Boolean tag = (Boolean)navFrame.getTag();
		if (tag != null && tag == Prefs.boolGet("night_mode"))
			return;

		int w = 0, h = 0, borderColor = 0, fillColor = 0;

		if (AppSingleton.isTablet()) {
			w = AppSingleton.getRealPixels(400);
			h = AppSingleton.getRealPixels(38);
		}
		else {
			w = AppSingleton.getRealPixels(320);
			h = AppSingleton.getRealPixels(36);
		}

		if (Prefs.boolGet("night_mode")) {
			borderColor = 0xff333333;
			fillColor = 0xff333333;
			getWindow().getDecorView().setBackgroundColor(0xff555555);
		} else {
			borderColor = 0xffe4e4e4;
			fillColor = 0xffe4e4e4;
			getWindow().getDecorView().setBackgroundColor(0xffffffff);
		}

		StateListDrawable sld = AppSingleton.getTabDrawable(getResources(), w, h, borderColor, fillColor);
		navFrame.setBackground(sld);
		navFrame.setTag(Prefs.boolGet("night_mode"));

		View translationBar = findViewById(R.id.translationBar);
		if (Prefs.boolGet("night_mode")) {
			translationBar.setBackgroundColor(0xff404040);
            findViewById(R.id.topFrame).setBackgroundColor(0xff000000);
        }
		else {
			translationBar.setBackgroundColor(0xffd7d7d7);
            findViewById(R.id.topFrame).setBackgroundColor(0xffffffff);
        }

		View navButton = findViewById(R.id.navButton);
		if (AppSingleton.isTablet()) {
			w = AppSingleton.getRealPixels(300);
			h = AppSingleton.getRealPixels(38);
		} else {
			w = AppSingleton.getRealPixels(240);
			h = AppSingleton.getRealPixels(36);
		}

		if (Prefs.boolGet("night_mode")) {
			borderColor = 0xff262626;
			fillColor = 0xff303030;
		}
		else {
			borderColor = 0xffd4d4d4;
			fillColor = 0xffa7a7a7;
		}

		sld = AppSingleton.getTabDrawable(getResources(), w, h, borderColor, fillColor);
		navButton.setBackground(sld);

		int tab_w, tab_h, numTabsPerRow;
		if (AppSingleton.isTablet()) {
			tab_w = (int)getResources().getDimension(R.dimen.tablet_tab_w);
			tab_h = (int)getResources().getDimension(R.dimen.tablet_tab_h);
		} else {
			tab_w = (int)getResources().getDimension(R.dimen.phone_bottom_tab_w);
			tab_h = (int)getResources().getDimension(R.dimen.phone_bottom_tab_h);
		}

		int bitmap_id_1 = 0, mutable_bitmap_id_1 = 0;
		int bitmap_id_2 = 0, mutable_bitmap_id_2 = 0;

		if (AppSingleton.isTablet()) {
			bitmap_id_1 = R.drawable.gear2d_tab;
			bitmap_id_2 = R.drawable.gear2p_tab;
			mutable_bitmap_id_1 = R.drawable.pencil2d_tab;
			mutable_bitmap_id_2 = R.drawable.pencil2p_tab;
		} else {
			// Phone assets are picked by display scale bucket, e.g. 1.3 uses the 15 set, 1.75 the
			// 2 set, 2.5 the 3 set.
			if (AppSingleton.getDisplayScale() <= 1.0) {
				bitmap_id_1 = R.drawable.gear1d;
				bitmap_id_2 = R.drawable.gear1p;
				mutable_bitmap_id_1 = R.drawable.pencil1d;
				mutable_bitmap_id_2 = R.drawable.pencil1p;
			} else if (AppSingleton.getDisplayScale() <= 1.5) {
				bitmap_id_1 = R.drawable.gear15d;
				bitmap_id_2 = R.drawable.gear15p;
				mutable_bitmap_id_1 = R.drawable.pencil15d;
				mutable_bitmap_id_2 = R.drawable.pencil15p;
			} else if (AppSingleton.getDisplayScale() <= 2.0) {
				bitmap_id_1 = R.drawable.gear2d;
				bitmap_id_2 = R.drawable.gear2p;
				mutable_bitmap_id_1 = R.drawable.pencil2d;
				mutable_bitmap_id_2 = R.drawable.pencil2p;
			} else {
				bitmap_id_1 = R.drawable.gear3d;
				bitmap_id_2 = R.drawable.gear3p;
				mutable_bitmap_id_1 = R.drawable.pencil3d;
				mutable_bitmap_id_2 = R.drawable.pencil3p;
			}
		}

		if (AppSingleton.isTablet())
			numTabsPerRow = 4;
		else
			numTabsPerRow = 2;

		Resources r = getResources();
		int tabColor = (Prefs.boolGet("night_mode")) ? 0xff333333 : 0xffe4e4e4;
		// Decoding several bitmaps can throw OutOfMemoryError. The handler offers only an exit and
		// returns before the location view is shown and fragments are repainted.
		try {
			Bitmap bm1 = BitmapFactory.decodeResource(r, bitmap_id_1);
			Bitmap bm2 = BitmapFactory.decodeResource(r, bitmap_id_2);
			sld = AppSingleton.getTabDrawable(r, numTabsPerRow, tab_w, tab_h, tabColor,
					new BitmapDrawable(r, bm1),
					new BitmapDrawable(r, bm2));

			ImageButton translationDrawerButton = findViewById(R.id.translationDrawerButton);
			translationDrawerButton.setImageDrawable(sld);

			Bitmap bm3 = BitmapFactory.decodeResource(r, mutable_bitmap_id_1);
			Bitmap bm4 = BitmapFactory.decodeResource(r, mutable_bitmap_id_2);

			tabColor = (Prefs.boolGet("night_mode")) ? 0xff262626 : 0xffc7c7c7;

			sld = AppSingleton.getTabDrawable(r, numTabsPerRow, tab_w, tab_h, tabColor,
					new BitmapDrawable(r, bm3),
					new BitmapDrawable(r, bm4));
			ImageButton myContentDrawerButton = findViewById(R.id.myContentDrawerButton);
			myContentDrawerButton.setImageDrawable(sld);

			// Create landscape mode tabs.
			if (!AppSingleton.isTablet()) {
				tab_w = (int)getResources().getDimension(R.dimen.phone_right_tab_w);
				tab_h = (int)getResources().getDimension(R.dimen.phone_right_tab_h);

				tabColor = (Prefs.boolGet("night_mode")) ? 0xff333333 : 0xffe4e4e4;
				sld = AppSingleton.getTabDrawable(r, 4, tab_w, tab_h, tabColor,
						new BitmapDrawable(r, BitmapFactory.decodeResource(r, bitmap_id_1)),
						new BitmapDrawable(r, BitmapFactory.decodeResource(r, bitmap_id_2)));
				translationDrawerButton = findViewById(R.id.translationDrawerButton_landscape);
				translationDrawerButton.setImageDrawable(sld);

				tabColor = (Prefs.boolGet("night_mode")) ? 0xff262626 : 0xffc7c7c7;
				sld = AppSingleton.getTabDrawable(r, 4, tab_w, tab_h, tabColor,
						new BitmapDrawable(r, BitmapFactory.decodeResource(r, mutable_bitmap_id_1)),
						new BitmapDrawable(r, BitmapFactory.decodeResource(r, mutable_bitmap_id_2)));
				myContentDrawerButton = findViewById(R.id.myContentDrawerButton_landscape);
				myContentDrawerButton.setImageDrawable(sld);
			}
		} catch (OutOfMemoryError e) {
			AppSingleton.showMsgDialog(this, null, "Out of memory error :(  Please restart your device.",
					new String[] { getString(R.string.exit) },
					new LanmeriaDialogOnClickListener[] {
							(d) -> { d.dismiss(); finish(); } });
			return;
		}

		findViewById(R.id.location).setVisibility(View.VISIBLE);
		if (AppSingleton.isTablet()) {
			findViewById(R.id.translationDrawerButton).setVisibility(View.VISIBLE);
			findViewById(R.id.myContentDrawerButton).setVisibility(View.VISIBLE);
		}

		// Fragments are null until created, so each repaint is guarded.
		if (_brandingFragment != null)
			_brandingFragment.repaint(this);
		if (_libraryFragment != null)
			_libraryFragment.repaint(this);
		if (_myContentFragment != null)
			_myContentFragment.repaint(this);
	}

	/**
	 * Does nothing when no main activity is available. The dialog's only button closes that
	 * activity.
	 */
	public static void dbCorrupt() {
		if (getMainActivity() == null)
			return;

		AppSingleton.showMsgDialog(getMainActivity(), "Database Corruption",
			"Android OS is reporting that your Lumen database is corrupted.  Please contact support@lumen-app.example or reinstall the app",
			new String[] { getMainActivity().getString(R.string.ok) },
			new LanmeriaDialogOnClickListener[] { d -> {
						d.dismiss();
						getMainActivity().finish();
					} });
	}
	
	/**
	 * True when the asset root holds a file named "<product>.jet", e.g. 47 gives "47.jet". Any
	 * error while listing assets counts as not embedded.
	 */
	private boolean embedded(int product) {
		String[] list;
		try {
			list = getApplicationContext().getAssets().list("");
			if (list != null) {
				for (String val : list)
					if (val.compareTo(product + ".jet") == 0)
						return true;
			}
		} catch (Exception e) {}
		return false;
	}

	/**
	 * msg must not be null. A non-blank message is shown first, and OK calls back with "" to
	 * finish. A blank one finishes at once.
	 */
	private void exitWithMessage(String msg) {
		if (msg.trim().length() > 0) {
			AppSingleton.showMsgDialog(MainActivity.this, getTitle().toString(), msg,
					new String[]{getString(R.string.ok)},
					new LanmeriaDialogOnClickListener[]{
							d -> {
								d.dismiss();
								exitWithMessage("");
							}});
		} else
			finish();
	}

	/**
	 * Order: the saved directory, then an existing .bibles under external, then under internal,
	 * then a new one chosen by free space. A saved path that no longer exists goes to resetOrExit
	 * and leaves foundPermLibrary false.
	 */
	private void findStorageLocation() {
		boolean foundPermLibrary = false;

		String storageDirectory = getStorageDirectory();
		if (storageDirectory != null) {
			File newDir = new File(storageDirectory);

			if (!newDir.exists()) {
				resetOrExit();
			} else {
				foundPermLibrary = true;
			}
		} else {
			boolean hasExternal = false;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File fl = new File(getExternalFilesDir(null), ".bibles");
				hasExternal = true;
				if (fl.exists() && fl.isDirectory()) {
					foundPermLibrary = true;
					setStorageDirectory(fl.getPath() + "/");
				}
			}

			boolean hasInternal = false;
			File fl = getFilesDir();
			// Internal is only considered when no external library was found and the files dir
			// exists, is writable and is a directory.
			if (foundPermLibrary == false && fl != null && fl.exists() && fl.canWrite() && fl.isDirectory()) {
				fl = new File(fl, ".bibles");
				hasInternal = true;
				if (fl.exists() && fl.isDirectory()) {
					foundPermLibrary = true;
					setStorageDirectory(fl.getPath() + "/");
				}
			}

			// Search for a suitable storage location
			if (foundPermLibrary == false) {
				// Mounted external storage can still report no app dir; it is then treated as
				// absent.
				if (hasExternal && getExternalFilesDir(null) == null)
					hasExternal = false;
				if (hasInternal && hasExternal) {
					boolean internalSet = true;
					boolean externalSet = true;
					DecimalFormat twoDForm = new DecimalFormat("#.#");
					StatFs sdFS = new StatFs(Environment.getExternalStorageDirectory().getPath());
					double sdResult = getSize(sdFS);
					StatFs appFS = new StatFs(getFilesDir().toString());
					double appResult = getSize(appFS);

					// Prefer external storage when it has more than 3 GB or at least as much as internal
					if (sdResult > 3 || sdResult >= appResult)
						internalSet = false;

					Log.d("Lumen", "SD Avail " + twoDForm.format(sdResult) + " GB, App Avail " + twoDForm.format(appResult) + " GB");

					if (internalSet) {
						foundPermLibrary = true;
						setStorageDirectory(getFilesDir().getPath() + "/.bibles/");
						externalSet = false;
					}

					if (externalSet) {
						foundPermLibrary = true;
						setStorageDirectory(Objects.requireNonNull(getExternalFilesDir(null)).getPath() + "/.bibles/");
					}
				} else if (hasInternal) {
					foundPermLibrary = true;
					setStorageDirectory(getFilesDir().getPath() + "/.bibles/");
				} else if (hasExternal) {
					foundPermLibrary = true;
					setStorageDirectory(Objects.requireNonNull(getExternalFilesDir(null)).getPath() + "/.bibles/");
				} else {
					// With no storage at all the activity exits, and nothing below runs.
					exitWithMessage(getString(R.string.sd_not_found));
				}
			}
		}

		if (foundPermLibrary) {
			// Storage paths are always set with a trailing "/".
			File fl = new File(getStorageDirectory());
			// Licenses are reset before any library scan. A newly made directory has no local
			// volumes to refresh. A failed mkdirs is only logged, and checkDownloads still runs.
			Licenses.resetLicenses();
			if (!fl.exists()) {
				if (!fl.mkdirs())
					Log.d("Lumen", "Directory " + fl.toString() + " wasn't created!");
			}
			else
				Volumes.refreshLocals();
			checkDownloads();
		}
	}


}
