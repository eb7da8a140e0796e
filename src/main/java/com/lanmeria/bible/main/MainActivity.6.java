package com.lanmeria.bible.main;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.m;
import androidx.fragment.app.t;
import com.lanmeria.bible.R;
import com.lanmeria.bible.audio.ConfirmAudioListener;
import com.lanmeria.bible.branding.BrandingFragment;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.home.HomeFragment;
import com.lanmeria.bible.login.CreateAccountPage;
import com.lanmeria.bible.login.LogInListener;
import com.lanmeria.bible.login.WelcomePage;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.mycontent.MyContentFragment;
import com.lanmeria.bible.mycontent.NoteEditFragment;
import com.lanmeria.bible.navigation.BaseNavigationFragment;
import com.lanmeria.bible.navigation.KeyboardFragment;
import com.lanmeria.bible.navigation.NavSelectionDialog;
import com.lanmeria.bible.navigation.NavigationListener;
import com.lanmeria.bible.navigation.ThreeTapFragment;
import com.lanmeria.bible.navigation.WheelFragment;
import com.lanmeria.bible.network.DBExtractor;
import com.lanmeria.bible.network.DBInstallStatus;
import com.lanmeria.bible.search.Search;
import com.lanmeria.bible.search.ShowsSearchListener;
import com.lanmeria.bible.studymode.ChapterPager;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.studymode.Page;
import com.lanmeria.bible.studymode.StudyModeChapter;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.util.Support;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;
import java.util.ArrayList;

public class MainActivity extends BaseFragmentActivity implements ModeListener, NavigationListener, ShowsSearchListener, LogInListener, DBExtractor, ConfirmAudioListener {
    private Search mSearch = null;
    private ViewGroup mHistory = null;

    private String failedProducts = "";

    private Dialog m_progressPanel = null;
    private final SynchronizedCounter syncCounter = new SynchronizedCounter();

    /**
     * Runs once per finished product download. Each call with a product decrements the shared
     * counter, and the batch is treated as complete when the counter reaches zero. Calls are
     * synchronized so the counter check and the failedProducts update happen together.
     */
    @Override
    public synchronized void dbInstallComplete(DBInstallStatus status) {
        // The product passed in is null; just get out.
        if (status.mProduct == null) {
            // Returns before the decrement, so a status without a product never counts toward
            // finishing the batch.
            return;
        }

        syncCounter.decrement();
        String product = status.mProduct;
        boolean success = status.mResult;

        if (!success) {
            // Builds a comma-separated list of failures, e.g. "A", then "A, B".
            if (failedProducts.length() > 0) {
                failedProducts += ", ";
            }
            failedProducts += product;
        }


        // When our counter reaches zero, we know all the
        // volumes are done being downloaded and installed.
        // Do some last-minute prep and move to the study view.
        if (syncCounter.value() == 0) {
            // Local volumes must be refreshed first so the lookup below can find the copy that was
            // just installed.
            Volumes.refreshLocals();

            // If the study volume is still the remote copy,
            // replace it with the version that was just installed.
            Volume studyVolume = AppSingleton.getStudyVolume();
            if (studyVolume != null && studyVolume.isRemote()) {
                // Swaps in the installed volume under the same identifier, so the study view reads
                // local data.
                studyVolume = Volumes.get(studyVolume.identifier);
                AppSingleton.setStudyVolume(studyVolume);
            }

            try {
                m_progressPanel.cancel();
            } catch (Exception e) { e.printStackTrace(); }
            m_progressPanel = null;

            if (failedProducts.length() > 0) {
                String message = String.format(getString(R.string.download_fail_msg), failedProducts);

                AppSingleton.showMsgDialog(this, getString(R.string.download_fail), message,
                        new String[]{
                                getString(R.string.ok),
                                getString(R.string.email_support)
                        },
                        new LanmeriaDialogOnClickListener[] {
                                d -> {
                                    d.dismiss();
                                    showMainWindow();
                                },
                                d -> {
                                    d.dismiss();
                                    Intent contactIntent = new Intent(Intent.ACTION_SEND);
                                    contactIntent.setType("message/rfc822");
                                    contactIntent.putExtra(Intent.EXTRA_SUBJECT, "Help installing content!");
                                    contactIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@example.com"});
                                    contactIntent.putExtra(Intent.EXTRA_TEXT, "I'm having difficulty downloading/installing content.\n\n" + "Error Report:\n" + "Product Version: " + getResources().getString(R.string.build_number) + '\n' + status.mError);
                                    startActivity(Intent.createChooser(contactIntent, "Email tech support"));
                                    // Volumes are closed before finishing because the user is
                                    // leaving to contact support instead of continuing into the
                                    // main window.
                                    Volumes.close();
                                    finish();
                                }
                        }
                );
            } else {
                showMainWindow();
            }
        }
    }

    private ChapterPager _chapters;
    private BrandingFragment _brandingFragment = null;
    private MyContentFragment _myContentFragment = null;

    private boolean _showPulse = true;
    private long backPressedTime = 0;

    private boolean isRunning = false;
    private boolean showMessagesAfterLogin = false;

    @Override
    public BrandingFragment getBrandingFragment() {
        return _brandingFragment;
    }

    @Override
    public int getPageWidth() {
        ViewGroup.LayoutParams params = findViewById(R.id.studyModeFrame).getLayoutParams();
        int width = (params != null)? params.width : ViewGroup.LayoutParams.MATCH_PARENT;
        // A MATCH_PARENT frame (or one with no layout params) uses the display width. A fixed
        // width is returned as-is. If the display width can't be read, the result is 0.
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            width = 0;
            try {
                width = AppSingleton.getDisplayWidth();
            } catch (Exception e) {
                // Display width unavailable; fall back to 0.
            }
        }
        return width;
    }

    @Override
    public Page getCurrentPage() {
        return (_chapters != null)? _chapters.getCurrentPage() : null;
    }

    @Override
    public Page[] getPages() {
        ArrayList<Page> pages = new ArrayList<>();
        if (_chapters != null) {
            for (int i = 0; i < _chapters.getChildCount(); i++) {
                // Every child of the pager must be a Page, or this cast throws.
                pages.add((Page) _chapters.getChildAt(i));
            }
        }
        return pages.toArray(new Page[0]);
    }

    public NoteEditFragment getNoteEditFragment() {
        return (_myContentFragment == null)? null : _myContentFragment.getNoteEditFragment();
    }

    public int getViewMode() {
        // Returns 0 whenever the activity is not running or an overlay covers the study view:
        // home, history, login or navigation.
        if (!isRunning) {
            return 0;
        }

        if (mHome != null &&
                mHome.isAdded() &&
                !mHome.isHidden()) {
            return 0;
        } else if (mHistory != null) {
            return 0;
        } else {
            m fm = getSupportFragmentManager();
            Fragment frag = fm.W(R.id.loginFrame);
            if (frag != null &&
                    frag.isAdded() &&
                    !frag.isHidden()) {
                return 0;
            } else {
                frag = fm.W(R.id.navigationFrame);
                if (frag != null &&
                        frag.isAdded() &&
                        !frag.isHidden()) {
                    return 0;
                }
            }
        }

        // Order matters here. A full-screen drawer that is not the branding drawer, or an open
        // search, maps to 0 before the branding case below is tested. Mode 1 is therefore reached
        // only for a full-screen BrandingFragment.
        boolean closed = isDrawerClosed();
        if (!closed && isDrawerFullScreen() && !(getCurrentDrawer() instanceof BrandingFragment)) {
            return 0;
        } else if (mSearch != null && mSearch.getParent() != null) {
            return 0;
        } else if (!closed && isDrawerFullScreen()) {
            return 1;
        } else if (!closed && isDrawerPartiallyOpen()) {
            return 2;
        } else {
            return 3;
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isDrawerClosed() {
        Fragment drawer = getCurrentDrawer();
        // The drawer counts as closed when there is no drawer fragment, no frame, or a frame width
        // of 0 or less. setDrawerWidth(0) is how the drawer is hidden.
        if (drawer == null) return true;

        View frame = findViewById(R.id.drawerFrame);
        if (frame == null) return true;

        int widthDrawer = frame.getLayoutParams().width;

        return widthDrawer <= 0;
    }

    public boolean isDrawerFullScreen() {
        View frame = findViewById(R.id.drawerFrame);
        if (frame == null) return false;
        // MATCH_PARENT is negative, so a frame sized that way is never treated as full screen
        // here.
        return frame.getLayoutParams().width >= AppSingleton.getDisplayWidth();
    }

    @Override
    public boolean isDrawerPartiallyOpen() {
        Fragment drawer = getCurrentDrawer();
        if (drawer == null) return false;

        // Does not check for a zero width. Callers combine this with isDrawerClosed, as
        // getViewMode does.
        return !isDrawerFullScreen();
    }

    @Override
    public boolean navigateNext() {
        Reference next = AppSingleton.getReference().next();
        if (next != null) {
            navigateTo(next, 0, false);
            return true;
        }

        // At the last reference there is nothing to move to, so speech stops and false is
        // returned.
        stopSpeaking();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This request code and the result code below are handled independently, so one result can
        // trigger both.
        if (requestCode == 30) {
            if (_myContentFragment != null) {
                _myContentFragment.updateSettings();
            }
            navigateTo(null, 0, true);
        }

        switch (resultCode) {
            case 140:
                AppSingleton.createMsgDialog(this, getString(R.string.facebook_post_error));
                break;
            case 170:
                onLogIn(true);
                break;
            case 160:
                onLogIn(false);
                break;
            case 150:
                Fragment signFrag = getSupportFragmentManager().W(R.id.loginFrame);
                if (signFrag != null && signFrag.getClass() == WelcomePage.class) {
                    ((WelcomePage) signFrag).signUp(data);
                } else if (signFrag != null && signFrag.getClass() == CreateAccountPage.class) {
                    ((CreateAccountPage) signFrag).signUp(data);
                }
            break;
            case 165:
                // The flag must be set before onLogIn runs so the login handling can see it.
                showMessagesAfterLogin = true;
                onLogIn(false);
            break;
            case 200:
                closeDrawer();
                showInvalidCredentialsMessage();
                break;
            case 190:
                onClickHome(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void navigateTo(Reference ref) {
        // Off the main thread, the call is reposted to the UI thread through the pager. This
        // requires _chapters to be non-null.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            _chapters.post(()->{
                navigateTo(ref);
            });
            return;
        }

        closeNavDrawer(true, true);

        navigateTo(ref, 0, true);
    }

    @Override
    public void navigateToFromDrawer(Reference ref, boolean closeDrawer) {
        m manager = getSupportFragmentManager();

        Fragment drawer = getCurrentDrawer();
        if (drawer != null) {
            View frame = findViewById(R.id.drawerFrame);
            // A drawer that fills the display is animated out and collapsed. On phones a narrower
            // drawer stays, and the branding tab is shown instead.
            if (frame.getMeasuredWidth() == AppSingleton.getDisplayWidth()) {
                // Fragment transactions are skipped once the activity has stopped running or is
                // finishing.
                if (isRunning && !isFinishing()) {
                    t trans = manager.i();

                    if (AppSingleton.isTablet() || AppSingleton.isLandscape()) {
                        trans.r(
                                R.anim.hold,
                                R.anim.push_right
                        );
                    } else {
                        trans.r(
                                R.anim.hold,
                                R.anim.push_down_long
                        );
                    }

                    trans.n(drawer);
                    trans.h();

                    setDrawerWidth(0);
                }
            } else if (!AppSingleton.isTablet()) {
                showBrandingDrawerTab(AppSingleton.getStudyVolume() != null);
            }
        }

        navigateTo(ref, 0, true, closeDrawer);

        showBrandingIntro();
    }

    @Override
    public void onBackPressed() {
        // Each close helper returns true when it consumed the press, so only the topmost open
        // layer is dismissed per press.
        if (closeHome(false)) return;
        if (closeHistory()) return;
        if (closeLogIn(false, false)) return;
        if (closeNavDrawer(false, true)) return;

        if (mSearch != null && mSearch.getParent() != null) {
            toggleSearch();
            // Reopens the dialog that was open when search was shown.
            if(mSearch.dialogToRestore != null) {
                mSearch.dialogToRestore.show();
            }
            return;
        }

        if (isDrawerFullScreen()) {
            if (closeDrawer()) return;
        } else if (_libraryFragment != null &&
                !_libraryFragment.isHidden() &&
                !_libraryFragment.okToClose()) {
            return;
        }

        if (Prefs.boolGet("device_history")) {
            if (onClickHistory(null)) return;
        }

        long actionTime = System.currentTimeMillis();
        // A second press within 3000 ms exits. For example, presses at 0 and 2500 ms exit, while a
        // press at 3500 ms restarts the timer and shows the toast again.
        if (backPressedTime == 0 || actionTime - backPressedTime > 3000) {
            backPressedTime = actionTime;
            AppSingleton.toastMessage(this, getString(R.string.tap_to_exit));
        } else {
            // While downloading or speaking, the task is sent to the back instead of finished, so
            // that work is not ended by the exit.
            if(!isDownloading() && isSpeaking() == false) {
                finish();
            } else {
                moveTaskToBack(true);
            }
        }
    }

    public void onClickBranding(View v) {
        // Cleared first and set back to true only when the branding drawer actually opens. Every
        // early return therefore leaves it false.
        Prefs.boolSet("show_branding_tab", false);
        StudyModeChapter.clearActionMode();
        if (tabClickTooSoon()) {
            return;
        }

        _chapters.stopAutoScroll();
        if (AppSingleton.getStudyVolume() == null) return;

        // A branding fragment that is no longer current is removed and rebuilt for the present
        // study volume.
        if (_brandingFragment != null && !_brandingFragment.isCurrent()) {
            t transaction = getSupportFragmentManager().i();
            transaction.o(_brandingFragment);
            transaction.h();
            _brandingFragment = null;
        }

        if(_brandingFragment == null) {
            Volume v1 = AppSingleton.getStudyVolume();
            // Without initialized settings no fragment is created, and _brandingFragment may stay
            // null until a later click.
            if(!v1.areSettingsInitialized()) {
                return;
            }
            _brandingFragment = new BrandingFragment();
            _brandingFragment.setModeListener(this);
        }

        // The tab toggles the drawer: a visible fragment is hidden and collapsed, otherwise it is
        // shown at its own width.
        if (_brandingFragment.isAdded() && !_brandingFragment.isHidden()) {
            m manager = getSupportFragmentManager();
            t trans = manager.i();
            if (AppSingleton.isTablet() || AppSingleton.isLandscape()) {
                trans.r(
                        R.anim.hold,
                        R.anim.push_right
                );
            } else {
                trans.r(
                        R.anim.hold,
                        R.anim.push_down_long
                );
            }

            trans.n(_brandingFragment);
            trans.h();
            setDrawerWidth(0);
        } else {
            updateReference(0);
            setDrawerWidth(_brandingFragment.getWidth());
            showDrawerFragment(_brandingFragment);
            Prefs.boolSet("show_branding_tab", true);
        }

        updateScreenLock();
    }

    public void onClickContents(View v) {
        Prefs.boolSet("show_branding_tab", false);
        StudyModeChapter.clearActionMode();
        if (tabClickTooSoon()) {
            return;
        }
        _chapters.stopAutoScroll();

        m fm = getSupportFragmentManager();

        // Created once and reused on later clicks, so its state survives closing the drawer.
        if (_myContentFragment == null) {
            _myContentFragment = new MyContentFragment();
            _myContentFragment.setModeListener(this);
        }

        if (_myContentFragment.isAdded() && !_myContentFragment.isHidden()) {
            t trans = fm.i();
            if (AppSingleton.isTablet() || AppSingleton.isLandscape()) {
                trans.r(
                        R.anim.hold,
                        R.anim.push_right
                );
            } else {
                trans.r(
                        R.anim.hold,
                        R.anim.push_down_long
                );
            }

            trans.n(_myContentFragment);
            trans.h();
            setDrawerWidth(0);
        } else {
            setDrawerWidth(_myContentFragment.getWidth());
            showDrawerFragment(_myContentFragment);
        }

        updateScreenLock();
    }

    public boolean onClickHistory(View v) {
        if (_chapters == null) {
            return false;
        }

        _chapters.stopAutoScroll();

        final Reference history = AppSingleton.getHistory();

        if (history != null) {
            Reference ref = AppSingleton.getReference();
            FireBaseEvents.logEvent(
                    this,
                    "studyMode",
                    "back-button",
                    ref.volume.identifier + "-" + ref.volume.getAbbreviation(ref.book) + "-" + ref.chapter);

            // Going back keeps the translation currently being read instead of the one stored with
            // the history entry.
            history.volume = AppSingleton.getReference().volume;
            _showPulse = false;
            navigateTo(history, 0, false);

            // A positive fromXref means the history entry came from a cross-reference. After 250
            // ms it is reopened on every loaded chapter matching the book and chapter.
            if (history.fromXref > 0) {
                _chapters.postDelayed(()->{
                    for (int i = 0; i < _chapters.getChildCount(); i++) {
                        StudyModeChapter chapter = (StudyModeChapter) _chapters.getChildAt(i);
                        if (chapter.getReference().compareBookChapter(history) == 0) {
                            chapter.showXRef(history.fromXref, false);
                        }
                    }
                }, 250);
            }
            return true;
        }
        return false;
    }

    public void onClickHelp(View view) {
        AppSingleton.showMsgDialog(this,
                null,
                getString(R.string.need_help_msg),
                new String[] {
                        getString(R.string.need_help_website),
                        getString(R.string.email_support)
                },
                new LanmeriaDialogOnClickListener[] {
                        (d)->{
                            d.dismiss();
                            FireBaseEvents.logEvent(this, "studyMode", "help-website", "");
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/hc/en-us/categories/200291710-Android-Support")));
                        },
                        (d)->{
                            d.dismiss();
                            Support.contact(this);
                        }
                }
        );
    }

    public void onClickHome(View v) {
        if (isRunning && !isFinishing()) {
            // Volume list not ready yet; retry shortly.
            if (Volumes.products().size() == 0) {
                _chapters.postDelayed(()->{
                    if (mHome == null) {
                        onClickHome(null);
                    }
                }, 250);
                return;
            }

            if (AppSingleton.TESTING_APP) {
                AppSingleton.toastMessage(this, "This is a test app!");
                return;
            } else {
                m fm = getSupportFragmentManager();
                t trans = fm.i();
                if (AppSingleton.isTablet() || AppSingleton.isLandscape()) {
                    trans.r(R.anim.fade_in, R.anim.hold);
                } else {
                    trans.r(R.anim.pull_up, R.anim.hold);
                }
                if (mHome == null) {
                    mHome = new HomeFragment();
                    trans.b(R.id.homeFrame, mHome);
                    trans.h();
                } else if (mHome.isAdded()) {
                    if (!mHome.isHidden()) {
                        trans.n(mHome);
                    }
                    trans.u(mHome);
                    trans.h();
                }
            }

            _chapters.postDelayed(()-> {
                // Black status bar in night mode, otherwise white. The flag is true only in day
                // mode.
                AppSingleton.setStatusBarColor(getWindow(),
                        (Prefs.boolGet("night_mode"))? 0xFF000000 : 0xFFFFFFFF,
                        !Prefs.boolGet("night_mode")
                );
            }, 250);
        }
    }

    @Override
    public void onClickNav(View v) {
        // Opening navigation marks the search hint as shown, so a later search click goes straight
        // to toggleSearch.
        Prefs.boolSet("search_msg_shown",true);
        StudyModeChapter.clearActionMode();
        stopSpeaking();
        _chapters.stopAutoScroll();
        int navtype = Prefs.intGet("navtype1");

        m fm = getSupportFragmentManager();
        t trans = fm.i();

        // The keyboard navigator (type 4) uses the shorter pull-down animation.
        if (navtype == 4) {
            trans.r(R.anim.pull_down_short, R.anim.hold);
        } else {
            trans.r(R.anim.pull_down, R.anim.hold);
        }

        BaseNavigationFragment navFrag = null;
        switch (navtype) {
            case 1:
                FireBaseEvents.logScreen(this, "navigation", "wheel");
                navFrag = new WheelFragment();
                navFrag.setListener(this);
                trans.p(R.id.navigationFrame, navFrag);
                trans.h();
                break;

            case 3:
                FireBaseEvents.logScreen(this, "navigation", "2tap");
                navFrag = new ThreeTapFragment();
                navFrag.setListener(this);
                trans.p(R.id.navigationFrame, navFrag);
                trans.h();
                break;

            // Types 2 and 3 both use ThreeTapFragment, and only the logged screen name differs.
            case 2:
                FireBaseEvents.logScreen(this, "navigation", "3tap");
                navFrag = new ThreeTapFragment();
                navFrag.setListener(this);
                trans.p(R.id.navigationFrame, navFrag);
                trans.h();
                break;

            case 4:
                FireBaseEvents.logScreen(this, "navigation", "keyboard");
                navFrag = new KeyboardFragment();
                navFrag.setListener(this);
                trans.p(R.id.navigationFrame, navFrag);
                trans.h();
                break;

            default:
                // An unknown type is reset to 0, and the user picks a navigator from the dialog.
                // No fragment is added in this case.
                Prefs.intSet("navtype1", 0);

                new NavSelectionDialog(this, this).show();
                break;
        }

        final View shroud = findViewById(R.id.shroud);
        if (shroud.getVisibility() == View.GONE) {
            // Types 2 and 3 show the shroud after 400 ms without a fade. The others fade it in
            // over 200 ms, becoming visible when the animation starts.
            if (navtype != 2 && navtype != 3) {
                Animation shroudAnim = new AlphaAnimation(0f, 1f);
                shroudAnim.setInterpolator(new DecelerateInterpolator());
                shroudAnim.setDuration(200);
                shroudAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) { }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        shroud.setVisibility(View.VISIBLE);
                    }
                });
                shroud.setAnimation(shroudAnim);
            } else {
                shroud.postDelayed(()->{
                    shroud.setVisibility(View.VISIBLE);
                }, 400);
            }
        }

        updateScreenLock();
    }

    public void onClickSearch(View v) {
        stopSpeaking();
        _chapters.stopAutoScroll();

        if (AppSingleton.TESTING_APP) {
            AppSingleton.toastMessage(this, "This is a Test App!");
        } else {
            // A pending dialog is dismissed and cleared so a later back press from search does not
            // reopen it.
            if(mSearch !=null) {
                if(mSearch.dialogToRestore !=null) {
                    mSearch.dialogToRestore.dismiss();
                    mSearch.dialogToRestore=null;
                }
            }
            if (!Prefs.boolGet("search_msg_shown")) {
                showSearchMessage();
            } else {
                toggleSearch();
            }
        }
    }
}
