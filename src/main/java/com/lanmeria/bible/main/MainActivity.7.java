package com.lanmeria.bible.main;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.lanmeria.bible.R;
import com.lanmeria.bible.audio.ConfirmAudioListener;
import com.lanmeria.bible.branding.BrandingFragment;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.library.LibraryFragment;
import com.lanmeria.bible.library.SelectProduct;
import com.lanmeria.bible.login.CreateAccountPage;
import com.lanmeria.bible.login.LogInListener;
import com.lanmeria.bible.login.VerificationPage;
import com.lanmeria.bible.login.WelcomePage;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.ResourceItemType;
import com.lanmeria.bible.model.User;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.navigation.NavigationListener;
import com.lanmeria.bible.network.DBExtractor;
import com.lanmeria.bible.retired.RetiredAppBackup;
import com.lanmeria.bible.search.Search;
import com.lanmeria.bible.search.ShowsSearchListener;
import com.lanmeria.bible.studymode.ChapterPager;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.studymode.Page;
import com.lanmeria.bible.studymode.StudyModeChapter;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;
import io.flutter.view.FlutterMain;
import java.util.List;

public class MainActivity extends BaseFragmentActivity
		implements ModeListener, NavigationListener, ShowsSearchListener, LogInListener, DBExtractor, ConfirmAudioListener
{

	private TextToSpeech mTts;
    private MediaSessionCompat mediaSession;

	private ImageButton _backButton;

	private ChapterPager _chapters;
	private MediaPlayer mediaPlayer;


	private AudioManager am;

	private Search mSearch = null;

	private boolean _showPulse = true;

	private int permissionDenied = 0;

	private boolean continueTTS = false;

	public void onClickLanmeria(View view) {
		Prefs.boolSet("show_branding_tab", false);
		StudyModeChapter.clearActionMode();
		// Returns before speech or auto-scroll is touched, so a too-fast second tap changes
		// nothing.
		if( tabClickTooSoon() )
			return;

		stopSpeaking();
		_chapters.stopAutoScroll();

		if( _libraryFragment == null ) {
			_libraryFragment = new LibraryFragment();
			_libraryFragment.setModeListener(this);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		// A visible library drawer is closed with an animation that depends on phone portrait
		// versus tablet or landscape; otherwise it opens at its own width.
		if( _libraryFragment.isAdded() && !_libraryFragment.isHidden() ) {
			FragmentTransaction transaction = fragmentManager.i();
			if( !AppSingleton.isTablet() && !AppSingleton.isLandscape() )
				transaction.setCustomAnimations(R.anim.hold, R.anim.push_down_long);
			else
				transaction.setCustomAnimations(R.anim.hold, R.anim.push_right);
			transaction.n(_libraryFragment);
			transaction.h();
			setDrawerWidth(0);
		}
		else {
			setDrawerWidth(_libraryFragment.getWidth());
			showDrawerFragment(_libraryFragment);
		}

		updateScreenLock();
	}

	public void onCloseHistory(View view) {
		closeHistory();
	}

	@Override
	public void onDoubleTap() {
		// Immersive mode is toggled only on KitKat and later; older versions ignore the double
		// tap.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			if (Prefs.boolGet("immersive_mode")) {
				Prefs.boolSet("immersive_mode", false);
				AppSingleton.showSystemUI(getWindow());
			} else {
				Prefs.boolSet("immersive_mode", true);
				AppSingleton.hideSystemUI(getWindow());
			}
		}
	}

	@Override
	public void onFinishInflate() {
		_chapters = (ChapterPager) findViewById(R.id.studyModeChapters);
		_chapters.setListener(this);
		_backButton = (ImageButton) findViewById(R.id.back_button);
		_backButton.setSelected(true);
		_backButton.setOnLongClickListener(v -> {
            Reference r = AppSingleton.getReference();
            FireBaseEvents.logEvent(this, "studyMode", "history", r.volume.identifier + "-" + r.volume.getAbbreviation(r.book) + "-" + r.chapter);
            showHistory();
			return true;
		});

		Resources.Theme theme = getTheme();
		theme.applyStyle(R.style.FastScroller, true);
		theme.applyStyle(R.style.MDTextSelection, true);

        // The reference comes from the intent first, then the stored reference, and last book 1,
        // chapter 1, verse 1 of the local Bible, which is also stored.
        Reference r = getReferenceFromIntent(getIntent());
        if( r == null )
        {
            r = AppSingleton.getReference();
            if( r == null )
            {
                r = Reference.referenceWithBookChapterVerseVolume(1, 1, 1,
                        Volumes.getLocalVolumeWithType(Volume.VolumeType.Bible));
                AppSingleton.setReference(r);
            }
        }

		// The volume falls back to the current reference's volume, then to any Bible; with none,
		// an error dialog finishes the activity and the return skips nav tab setup and first
		// navigation.
		if( r.volume == null )
		{
            r.volume = AppSingleton.getReference().volume;
            if( r.volume == null )
			{
                r.volume = Volumes.getBible();
                if (r.volume == null) {
                    Log.d("Lanmeria", "No Local Bible and ref was null");
                    AppSingleton.showMsgDialog(this, null, getString(R.string.error_connection), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{dialog -> { dialog.dismiss(); finish(); }});
                    return;
                }
			}

            Prefs.intSet("volume", r.volume.identifier);
            AppSingleton.setReference(r);
		}

		createNavTab();

		// The flag is set when the SDK is older than Lollipop or the intro was already shown;
		// otherwise it is set only on Marshmallow devices with a 64-bit ABI. While it stays false,
		// firstNav is not called here.
		if( !Prefs.boolGet("flutter_complete") ) {
		    if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && !Prefs.boolGet("intro_shown") ) {
		        if( android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M && Build.SUPPORTED_64_BIT_ABIS.length > 0 ) {
		            Prefs.boolSet("flutter_complete", true);
		        }
		    } else {
                Prefs.boolSet("flutter_complete", true);
            }
		}

        if( Prefs.boolGet("flutter_complete") ) {
            // The third argument is 10000 when no volume is stored locally, otherwise 3000.
            firstNav( r, 0, Volumes.locals().size() == 0 ? 10000 : 3000 );
        }

        showTabs();
	}


	@Override
	public void onCreate(Bundle bundle) {
		// The base class gets null instead of the saved bundle, so no saved state is passed up;
		// any fragments the manager still lists are then handled in one transaction before the
		// layout is set.
		super.onCreate(null);
		// Inside the ad network's own process the method stops here, so none of the app setup
		// below runs there.
		if (AudienceNetworkAds.isInAdsProcess(this)) {
			return;
		}
		AppSingleton.setStatusBarColor(getWindow());
		if (User.isFacebookUser()) {
			AppEventsLogger.activateApp(getApplication());
		}

		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments.size() > 0) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().i();
			for (Fragment f : fragments) {
				fragmentTransaction.o(f);
			}
			fragmentTransaction.i();
		}
		setContentView(R.layout.titlescreen);
		analytics = AppSingleton.init(this);

		if (getIntent().getBooleanExtra("show_home", false))
			Prefs.intSet("doy", -1);

        boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		// The ads SDK is started only when ads are enabled and the user has no access to non-free
		// volumes.
		if (AppSingleton.SHOW_ADS) {
			if (!Licenses.hasAccessToNonFreeVolumes()) {
				MobileAds.initialize(getApplicationContext());
			}
		}

        // Debuggable builds turn on WebView debugging and skip the purchase check; other builds
        // stop here when verifyPurchase() fails, so neither the storage permission check nor
        // Flutter setup runs.
        if( debuggable ) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        } else if( !verifyPurchase() ) {
            return;
        }

        checkStoragePermission();

        FlutterMain.startInitialization(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
        Log.d("Lanmeria", "activity is begin destroyed");

		// Without a main activity the cleanup below is skipped and only the base call runs.
		if (getMainActivity() == null) {
            super.onDestroy();
			return;
		}
		// Cleanup errors are caught so super.onDestroy() is still reached; speech is stopped
		// before the engine is shut down.
		try {
			if( _chapters != null ) {
				for (int i = 0; i < _chapters.getChildCount(); i++) {
					Page p = (Page) _chapters.getChildAt(i);
					if (p != null)
						p.close();
				}
			}
			if( isSpeaking() ) {
				stopSpeaking();
			}
			if( mTts != null ){
				mTts.shutdown();
				mTts = null;
			}
            if( mediaPlayer != null ) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if( mediaSession != null ) {
                mediaSession.release();
                mediaSession = null;
            }
			if( am != null )
				am.abandonAudioFocus(afChangeListener);
			closeSpeakingNotification();
            closeBluetoothReceiver();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		super.onDestroy();
    }

	private final AudioManager.OnAudioFocusChangeListener afChangeListener;

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        // onWidthChanged compares against this time to drop width changes that follow a rotation.
        lastRotationTime = System.currentTimeMillis();
        _showPulse = false;
        // Only records that speech was active when the configuration changed.
        if( isSpeaking() )
            continueTTS = true;

		// The pager loses its adapter before the base call, and display metrics are refreshed
		// before finishConfigChanges rebuilds from them.
		if( _chapters != null )
			_chapters.setAdapter( null );

		super.onConfigurationChanged(newConfig);

        AppSingleton.setDisplayMetrics( this );
		finishConfigChanges();
	}


	@Override
	public void productsLoaded( )
	{
        // Nothing is done while getMainActivity() returns non-null.
        if( getMainActivity() != null )
            return;

        // With no default study volume and none selected, a full-screen product picker is laid
        // over the content; an empty product list shows an error and finishes instead.
        if( AppSingleton.getDefaultStudyVolume() < 0 && !Prefs.boolGet("selected_volume") ) {
            if (Volumes.products().size() == 0) {
                AppSingleton.showMsgDialog(this, null, getString(R.string.error_connection), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{dialog -> {dialog.dismiss();finish();}});
                return;
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            FrameLayout fl = (FrameLayout) findViewById(android.R.id.content);
            SelectProduct c = (SelectProduct) inflater.inflate(R.layout.select_product, fl, false);
            fl.addView(c, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            checkDownloads();
        }
	}

    public void onLogIn( final boolean showCreateAccount ) {
        // Leaving immersive mode re-posts this call on the UI thread; the flag is now false, so
        // the second pass goes on instead of looping.
        if (Prefs.boolGet("immersive_mode")) {
            Prefs.boolSet("immersive_mode", false);
            AppSingleton.showSystemUI(getWindow());
            runOnUiThread(() -> onLogIn(showCreateAccount));
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().i();

        if( AppSingleton.isTablet() ) {
            final View shroud = findViewById(R.id.shroud);
            // The fade-in starts only while the shroud is GONE, so a repeated call does not
            // restart it.
            if( shroud.getVisibility() == View.GONE ) {
                Animation a = new AlphaAnimation(0.0f, 1.0f);
                a.setInterpolator(new DecelerateInterpolator());
                a.setDuration(200);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        shroud.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                shroud.setAnimation(a);
            }
        }

        transaction.setCustomAnimations(R.anim.fade_in, R.anim.hold, R.anim.hold, R.anim.fade_out);

        // A saved email goes to verification first, ahead of the showCreateAccount choice.
        if( User.isEmailSaved() ) {
            VerificationPage page = new VerificationPage();
            page.setListener(this, false);
            transaction.p(R.id.loginFrame, page);
            transaction.g(null);
            transaction.i();
        }
        else if( showCreateAccount ) {
            CreateAccountPage page = new CreateAccountPage();
            page.setListener(this);
            transaction.p(R.id.loginFrame, page);
            transaction.g(null);
            transaction.i();
        }
        else {
            WelcomePage page = new WelcomePage();
            page.setListener(this);
            transaction.p(R.id.loginFrame, page);
            transaction.g(null);
            transaction.i();
        }
    }

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Reference r = getReferenceFromIntent(intent);

		Bundle extras = intent.getExtras();
		if (extras != null) {
			// getInt gives 0 when the key is absent, so only a positive id counts as a finished
			// download; an id that is not local shows no toast.
			int volume_id = extras.getInt("volume");
			if (volume_id > 0) {
				if( _libraryFragment != null )
					_libraryFragment.downloadComplete( volume_id );
				Volume v = Volumes.locals().get(volume_id);
				if( v != null) {
					AppSingleton.toastMessage(this, String.format(getString(R.string.volume_download_complete), v.name));
					Volume study_volume = AppSingleton.getStudyVolume();
					// A new study volume is taken only when none is set and its settings are
					// initialized; the reference moves to its associated volume unless
					// "study_assoc" is set.
					if (study_volume == null && v.isStudyVolume() && v.areSettingsInitialized()) {
						AppSingleton.setStudyVolume(v);
						if( _libraryFragment != null )
							_libraryFragment.addToRecents( v.identifier );
						showBrandingDrawerTab(true);
                        Reference ref = AppSingleton.getReference();
                        if( ref.volume != null && ref.volume.identifier != v.associatedVolumeId && !Prefs.boolGet("study_assoc") )
                            r = Reference.referenceWithBookChapterVerseVolume(ref.book, ref.chapter, ref.verse, Volumes.get(v.associatedVolumeId));
					} else if (AppSingleton.getReference().volume.identifier == volume_id) {
						r = Reference.referenceWithReference(AppSingleton.getReference());
						r.volume = v;
					}
					else if( study_volume != null && study_volume.identifier == volume_id && v.areSettingsInitialized() )
						AppSingleton.setStudyVolume(v);
				}
			}
			if (extras.getBoolean("show_home", false))
				Prefs.intSet("doy", -1);
			// A missing key reads as 0, so nothing is removed.
			if ( extras.getInt("cancel_download") > 0)
			{
				int id = extras.getInt("cancel_download");
				DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				manager.remove(id);
			}

		}

		// r stays null when neither the intent nor a download gives a reference, and then no
		// navigation happens.
		if( r != null ) {
			if( _libraryFragment != null && r.volume != null ) {
				_libraryFragment.addToRecents(r.volume.identifier);
				_libraryFragment.resetAdapter(false);
			}

			navigateTo(r);
		}
	}

	@Override
	public void onPause()
	{
        // Cleared before the early return so the flag is false on every pause.
        isRunning = false;
		if (getMainActivity() == null) {
			super.onPause();
			return;
		}
		if (_chapters != null) {
			_chapters.stopAutoScroll();
		}

        if( isSpeaking() )
            setSpeakingNotification(false);

		super.onPause();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Request 170: granted runs initialization(); denied counts the refusal and asks again
		// through checkStoragePermission().
		if( requestCode == 170 ) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initialization();
			} else {
			    permissionDenied++;
				checkStoragePermission();
			}
		} else if( requestCode == 42042 ) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Request 42042 shows the pending resource only when permission was granted and an
                // item is waiting.
                if( AppSingleton.itemToShow != null )
                    AppSingleton.showResource( this, AppSingleton.itemToShow );
            }
        }
    }

	@Override
    protected void onRestart() {
        super.onRestart();
        Log.d("Lanmeria", "activity is restarting");
    }

    @Override
	protected void onResume() {
		super.onResume();
    	Log.d("Lanmeria", "activity is resuming");
        isRunning = true;

        if( mHome != null && !mHome.isHidden() )
            mHome.updateAd();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		Log.d("Lanmeria", "activity is fragment-resuming");

		finishResume();
	}

    public void onRetiredMessage( final boolean isMessageScreen ) {
        // Same re-post as in onLogIn: the flag is cleared first, so the repeated call does not
        // loop.
        if (Prefs.boolGet("immersive_mode")) {
            Prefs.boolSet("immersive_mode", false);
            AppSingleton.showSystemUI(getWindow());
            runOnUiThread(() -> onRetiredMessage(isMessageScreen));
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().i();

        if( AppSingleton.isTablet() ) {
            final View shroud = findViewById(R.id.shroud);
            if( shroud.getVisibility() == View.GONE ) {
                Animation a = new AlphaAnimation(0.0f, 1.0f);
                a.setInterpolator(new DecelerateInterpolator());
                a.setDuration(200);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        shroud.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                shroud.setAnimation(a);
            }
        }

        transaction.setCustomAnimations(R.anim.fade_in, R.anim.hold, R.anim.hold, R.anim.fade_out);

        RetiredAppBackup r = new RetiredAppBackup();
        r.setMessageScreen(isMessageScreen);
        transaction.p(R.id.loginFrame, r);

        transaction.g(null);
        transaction.i();
    }

    @Override
	public boolean onSearchRequested() {
		if( isDrawerFullScreen() )
			closeDrawer();
		if( mSearch != null && mSearch.getParent() != null )
			mSearch.reset( );
		else
			toggleSearch();
		// Returning false reports that no search was started through the system.
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("Lanmeria", "activity is starting");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("Lanmeria", "activity is stopping");
	}

	public long lastRotationTime = 0;
	private boolean isRunning = false;

	@Override
	public void onWidthChanged(final int width) {
		// A width equal to the stored display width needs no rebuild.
		if ( width == AppSingleton.getDisplayWidth() )
			return;

		final long currentTime = System.currentTimeMillis();
		final long delta = currentTime - lastRotationTime;
		if( delta < 1000) { // Ignore width changes within a second of the last rotation.
			return;
		}

        updateVerse();
        _showPulse = false;

        // Speech is stopped and the adapter dropped before the new width is stored and pages are
        // rebuilt.
        stopSpeaking();

		_chapters.setAdapter( null );

		AppSingleton.setDisplayWidth(width);
		finishConfigChanges();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Not re-hidden while a text field has focus.
		if(Prefs.boolGet("immersive_mode") && hasFocus && !(getCurrentFocus() instanceof EditText) ) {
			AppSingleton.hideSystemUI(getWindow());
		}
	}

	private BrandingFragment _brandingFragment = null;

	@Override
	public void openBrandingDrawer(BrandingFragment.Tab tab, ResourceItem resource_item) {
		if( _brandingFragment == null ) {
			_brandingFragment = new BrandingFragment();
			_brandingFragment.setModeListener(this);
		}

		_brandingFragment.setTab(tab, resource_item);

		// Articles use the full display width, other items the fragment's width; the fragment is
		// shown only when not already visible. resource_item must not be null.
		if( !_brandingFragment.isAdded() || _brandingFragment.isHidden() ) {
			if( resource_item.isOfType( ResourceItemType.ResourceItemTypeArticle ))
				setDrawerWidth(AppSingleton.getDisplayWidth());
			else
				setDrawerWidth(_brandingFragment.getWidth());
			showDrawerFragment(_brandingFragment);
		}
		else {
			if( resource_item.isOfType( ResourceItemType.ResourceItemTypeArticle ))
				setDrawerWidth(AppSingleton.getDisplayWidth());
			else
				setDrawerWidth(_brandingFragment.getWidth());
		}

	}

}
