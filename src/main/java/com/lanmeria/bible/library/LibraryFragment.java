/*
 * Shows the volume library as an expandable drawer list, sorted into recently used, owned and
 * store-category groups, and turns taps into volume selection, download, deletion or a product
 * detail page. resetAdapter rebuilds three index-aligned lists (group labels, volumes per group,
 * category per group) from Volumes.products(), Volumes.locals() and the "recent" preference, and
 * the inner TranslationAdapter renders them. A child tap goes through onChildClick to
 * selectedVolume, which may first check trial days on a background task, then to
 * selectedVolumeConfirmed. That method hands off to navigateTo or navigateToFromDrawer, which
 * re-post themselves every 100 ms until the target volumes report they are initialized, then
 * notify the listener. The biblesOnly flag, fixed from the container id in onCreateView, changes
 * the layout, filters the lists to Bibles and reuses an activity-level product detail instead of a
 * child fragment.
 */
package com.lanmeria.bible.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanmeria.bible.R;
import com.lanmeria.bible.audio.AudioDownloadDialog;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.heatmap.CharCountTask;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.LanmeriaFragment;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.network.DownloadService;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.NetworkImageView;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment is its own group-expand, child-click and item-long-click listener; createView
 * registers it on the list, so these callbacks run only once the view exists.
 */
public class LibraryFragment extends LanmeriaFragment implements
        ExpandableListView.OnGroupExpandListener, ExpandableListView.OnChildClickListener,
        AdapterView.OnItemLongClickListener {
    /**
     * Compared against the section value in resetAdapter, which is the negated identifier of the
     * last store header seen; volumes under a header with identifier -7 are recorded in the
     * "new_releases" preference.
     */
    private static final int NEW_RELEASES_CATEGORY = 7;
    /**
     * Set through setModeListener; the fling handler, startPlaying and the four-argument
     * navigateTo call it without a null check, so it must be set before any of those run.
     */
    private ModeListener _listener = null;
    /**
     * When non-null, navigateToFromDrawer passes the chosen volume to this listener and skips the
     * branding tab update and the mode listener.
     */
    private SelectBibleListener _selectBibleListener = null;
    /**
     * Set to true in onCreateView when the fragment sits in the libraryFragmentBibles container;
     * it must be decided before createView, which picks the layout from it.
     */
    private boolean biblesOnly = false;
    /**
     * Marks the list as stale so the next show() rebuilds it; addToRecents, the settings button
     * and phone-side selections set it, and resetAdapter clears it.
     */
    private boolean adapterNeedsReset = true;
    /**
     * Stays false until updateProducts builds at least one group; while false, show() takes the
     * loading path with force set.
     */
    private boolean productsLoaded = false;
    /**
     * A pending request from setOpenStore to open the store page for showVolume; onCreateView and
     * onHiddenChanged consume it and clear the flag.
     */
    private boolean _showStore = false;
    private int showVolume = 0;
    /**
     * groups, children and groupIds are parallel: index i in each describes the same list group,
     * and resetAdapter always replaces all three together.
     */
    private ArrayList<String> groups;
    /**
     * Inner lists hold section header rows (negative identifiers) mixed with real volumes; the
     * adapter and click handlers tell them apart by the sign.
     */
    private ArrayList<ArrayList<Volume>> children;
    private ArrayList<StoreCategoryType> groupIds;
    /**
     * Volume IDs whose download was started from this fragment; created lazily in downloadNow and
     * emptied by downloadComplete or by the spinner poll in getChildView.
     */
    private SparseBooleanArray downloading;
    /**
     * Root view of the drawer; besides lookups it serves as the Handler for every postDelayed
     * retry, so retries stop when no view has been created.
     */
    private View _drawer;
    /**
     * Replaced by a string resource in onCreateView and then overwritten by resetAdapter with
     * fixed text chosen by the user's access level.
     */
    private String myContent = "My Content";
    /**
     * Matched against group labels to find the recents group, both for click shortcuts and to keep
     * the new-item badge off it.
     */
    private String recentlyUsed = "Recently Used";
    /**
     * The six buttons exist only in the full layout; with biblesOnly they stay null, and btn_close
     * may be absent even there.
     */
    private ImageButton btn_day;
    private ImageButton btn_night;
    private ImageButton btn_single;
    private ImageButton btn_split;
    private ImageButton btn_settings;
    private ImageButton btn_close;
    /**
     * Tracks the busy dialog opened by navigateToFromDrawer so it is shown at most once per wait
     * and dismissed once the wait ends.
     */
    private boolean showingBusy = false;

    /**
     * The first button keeps the installed copy by selecting it; the second downloads again with
     * update set to true.
     */
    private void askToDownload(final Volume volume) {
        AppSingleton.showMsgDialog(getActivity(),
                getString(R.string.update_available), String.format(
                        getString(R.string.download_latest_volume), volume.name),
                new String[]{getString(R.string.another_time), getString(R.string.download_now)},
                new LanmeriaDialogOnClickListener[]{
                        dialog -> {
                            dialog.dismiss();
                            selectedVolume(volume);
                        },
                        dialog -> {
                            dialog.dismiss();
                            downloadNow(volume, true);
                        }
                }
        );
    }

    /**
     * Builds the root view, wires the list callbacks and, outside biblesOnly, syncs the mode
     * toggles with the stored preferences and attaches their handlers.
     */
    private View createView(LayoutInflater inflater) {
        View view = null;
        if (biblesOnly) {
            view = inflater.inflate(R.layout.library_bibles, null);
        } else {
            view = inflater.inflate(R.layout.library_tabs, null);
        }
        // A left-to-right fling closes the drawer through the mode listener.
        GestureDetector detector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                if (AppSingleton.isSwipeLeftToRight(e1, e2, vX)) {
                    _listener.closeDrawer(true);
                    return true;
                }
                return false;
            }
        });
        // Returning true consumes every touch that reaches the root view; only on tablets are
        // those touches also fed to the fling detector.
        view.setOnTouchListener((v, event) -> {
            if (AppSingleton.isTablet()) {
                detector.onTouchEvent(event);
            }
            return true;
        });
        ExpandableListView list = view.findViewById(android.R.id.list);
        list.setOnGroupExpandListener(this);
        list.setOnChildClickListener(this);
        list.setOnItemLongClickListener(this);
        if (!biblesOnly) {
            btn_day = view.findViewById(R.id.btn_day);
            btn_night = view.findViewById(R.id.btn_night);
            btn_single = view.findViewById(R.id.btn_single);
            btn_split = view.findViewById(R.id.btn_split);
            btn_close = view.findViewById(R.id.btn_close);
            btn_settings = view.findViewById(R.id.btn_settings);
            // Each pair of toggles is kept mutually exclusive: exactly one of single/split and one
            // of day/night is selected.
            if (Prefs.boolGet("split_screen")) {
                btn_single.setSelected(false);
                btn_split.setSelected(true);
            } else {
                btn_single.setSelected(true);
                btn_split.setSelected(false);
            }
            if (Prefs.boolGet("night_mode")) {
                btn_night.setSelected(true);
                btn_day.setSelected(false);
            } else {
                btn_day.setSelected(true);
                btn_night.setSelected(false);
            }
            // In the testing build the settings button keeps its layout space but is invisible.
            if (AppSingleton.TESTING_APP) {
                btn_settings.setVisibility(View.INVISIBLE);
            }
            // Only acts when switching away from split mode: heatmap tracking for the split volume
            // stops before the preference flips and the activity re-navigates.
            btn_single.setOnClickListener(v -> {
                if (!btn_single.isSelected()) {
                    FireBaseEvents.logEvent(getActivity(), "settings", "switch-to-studyMode", "" + AppSingleton.getReference().volume.identifier);
                    Prefs.boolSet("split_screen", false);
                    btn_single.setSelected(true);
                    btn_split.setSelected(false);
                    Heatmap.stoppedViewingAllItems(Prefs.intGet("volume_split"));
                    ((ModeListener) getActivity()).navigateTo(null, 0, true, false);
                }
            });
            // Picks the second pane's volume before entering split mode; without one, the mode is
            // left unchanged.
            btn_split.setOnClickListener(v -> {
                if (!btn_split.isSelected()) {
                    Volume v2 = null;
                    // A stored split volume of 0 means none was chosen yet, so a Bible is looked
                    // up via getVolumeWithType using the current volume's identifier and saved as
                    // volume_split.
                    if (Prefs.intGet("volume_split") == 0) {
                        v2 = Volumes.getVolumeWithType(Volume.VolumeType.Bible, AppSingleton.getReference().volume.identifier);
                        if (v2 == null) {
                            AppSingleton.toastMessage(getActivity(), getString(R.string.error_bibles_only));
                            return;
                        }
                        Prefs.intSet("volume_split",
                                v2.identifier);
                    } else {
                        // A previously saved split volume that no longer resolves aborts with only
                        // a log line and no user message.
                        v2 = Volumes.get(Prefs.intGet("volume_split"));
                        if (v2 == null) {
                            Log.d("Lanmeria",
                                    "Error entering split mode :(");
                            return;
                        }
                    }
                    v2.areBooksInitialized();
                    FireBaseEvents.logEvent(getActivity(), "settings", "switch-to-splitScreen", "" + Prefs.intGet("volume_split"));
                    // The preference and the toggles change only after a valid v2 is found, so a
                    // failed lookup leaves single mode intact.
                    Prefs.boolSet("split_screen", true);
                    btn_single.setSelected(false);
                    btn_split.setSelected(true);
                    ((ModeListener) getActivity()).navigateTo(null, 0, true, false);
                    // The split pane is shown only in landscape, so in portrait the toast says the
                    // setting takes effect there.
                    if (!AppSingleton.isLandscape()) {
                        AppSingleton.toastMessage(getActivity(), getString(R.string.splitscreen_landscape_only));
                    } else {
                        AppSingleton.toastMessage(getActivity(), getString(R.string.splitscreen_active));
                    }
                }
            });
            // Day and night handlers differ from the layout handlers in using the three-argument
            // navigateTo on the activity.
            btn_day.setOnClickListener(v -> {
                if (!btn_day.isSelected()) {
                    btn_day.setSelected(true);
                    btn_night.setSelected(false);
                    FireBaseEvents.logEvent(getActivity(), "settings", "switch-to-dayMode", "" + AppSingleton.getReference().volume.identifier);
                    Prefs.boolSet("night_mode", false);
                    ((ModeListener) getActivity()).navigateTo(null, 0, true);
                }
            });
            btn_night.setOnClickListener(v -> {
                if (!btn_night.isSelected()) {
                    btn_day.setSelected(false);
                    btn_night.setSelected(true);
                    FireBaseEvents.logEvent(getActivity(), "settings", "switch-to-nightMode", "" + AppSingleton.getReference().volume.identifier);
                    Prefs.boolSet("night_mode", true);
                    ((ModeListener) getActivity()).navigateTo(null, 0, true);
                }
            });
            // Marking the adapter stale means the list is rebuilt when the drawer is shown again
            // after settings.
            btn_settings.setOnClickListener(v -> {
                adapterNeedsReset = true;
                ((ModeListener) getActivity()).showSettings();
            });
            // Only some layouts contain a close button.
            if (btn_close != null) {
                btn_close.setOnClickListener(v -> {
                    getActivity().onBackPressed();
                });
            }
        }
        return view;
    }

    /**
     * Returns null when no view exists yet: the lookup on a null _drawer throws and is caught.
     */
    private ExpandableListView getListView() {
        try {
            return (ExpandableListView) _drawer.findViewById(android.R.id.list);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With biblesOnly the detail fragment already in the activity is given the volume; otherwise a
     * new ProductDetail replaces whatever is in the child container. Any failure, such as a
     * missing or mismatched fragment, ends in a toast.
     */
    private void gotoStore(Volume v, boolean openSidebar) {
        try {
            Fragment detail = null;
            if (biblesOnly) {
                detail = getActivity().getSupportFragmentManager().findFragmentById(R.id.productDetailBibles);
                ((ProductDetail) detail).setVolume(v, this);
            } else {
                detail = new ProductDetail();
                ((ProductDetail) detail).setVolume(v, this);
                FragmentTransaction ft = getChildFragmentManager()
                        .beginTransaction();
                // The pull-up animation is used only on phones in portrait when not opened from
                // the sidebar; every other case slides in from the side.
                if (!openSidebar && !AppSingleton.isTablet() && !AppSingleton.isLandscape()) {
                    ft.setCustomAnimations(R.anim.pull_up,
                            R.anim.hold);
                } else {
                    ft.setCustomAnimations(R.anim.pull_left,
                            R.anim.hold);
                }
                ft.replace(
                        R.id.productDetail, detail);
                ft.commit();
                FireBaseEvents.logScreen(getActivity(), "library", "viewVolume-" + v.identifier);
            }
        } catch (Exception e) {
            Log.d("Lanmeria", "Error opening product detail page - "
                    + e.getMessage());
            AppSingleton.toastMessage(getActivity(), getString(R.string.error_display_product));
        }
    }

    /**
     * Reports true when the volume is in this fragment's in-memory set or has any row in the
     * downloads table; a missing database, null cursor or query error yields false unless the
     * in-memory set matched.
     */
    private boolean isDownloading(int volumeID) {
        boolean downloadingNow = false;
        SQLiteDatabase db = AppSingleton.getDownloadDB();
        if (downloading != null && downloading.get(volumeID)) {
            downloadingNow = true;
        }
        // The database is queried only when the in-memory set has no entry, so IDs cleared by
        // downloadComplete can still count as downloading while a row remains.
        if (!downloadingNow && db != null) {
            try {
                Cursor c = db.rawQuery("select starttime, dest from downloads where id = ?", new String[]{"" + volumeID});
                if (c == null) {
                    return downloadingNow;
                }
                if (c.getCount() > 0) {
                    downloadingNow = true;
                }
                try {
                    c.close();
                } catch (Exception e) {
                }
            } catch (Exception e) {
                return downloadingNow;
            }
        }
        return downloadingNow;
    }

    /**
     * Shows a volume's icon from the cached thumbnail when present; otherwise it sets a
     * transparent placeholder and lets the image view download into that cache file. For volume 42
     * the cache is "42-thumbnail-image.png" in the temp folder and the URL ends in "icons/42.png".
     */
    public static void loadProductIcon(View view, Context context, int volumeID) {
        if (context == null) {
            return;
        }
        NetworkImageView icon = view.findViewById(R.id.volumeIcon);
        icon.clearLoading();
        File thumb = new File(Disk.getTempFolder(), volumeID + "-thumbnail-image.png");
        if (thumb.exists()) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(new BitmapDrawable(context.getResources(), thumb.getPath()));
        } else {
            String url = AppSingleton.REMOTE_SERVER_URL + "icons/" + volumeID + ".png";
            icon.setImageResource(R.drawable.transparent);
            icon.loadNetworkImage(view, url, thumb, 0);
        }
    }

    /**
     * Starts the retry loop with no time waited yet.
     */
    private void navigateTo(Reference ref, int lastAction, boolean doScroll) {
        navigateTo(ref, lastAction, doScroll, 0);
    }

    private void navigateToFromDrawer(Reference ref, boolean doScroll) {
        navigateToFromDrawer(ref, doScroll, 0);
    }

    /**
     * A null volume (product lookup failed) gets a toast; an installed volume with an update
     * prompts for download; everything else opens the store page.
     */
    private void onClickMore(Volume v) {
        if (v == null) {
            AppSingleton.toastMessage(getActivity(),
                    getString(R.string.product_not_found));
            return;
        }
        if (v.isLocal() && v.updateAvailable) {
            askToDownload(v);
        } else {
            gotoStore(v, false);
        }
    }

    /**
     * Applies a volume choice once any trial check has passed, branching on volume kind: Bibles
     * switch the main or split pane, study volumes toggle the study tab, and audio Bibles switch
     * to their text volume and start playback.
     */
    private void selectedVolumeConfirmed(final Volume volume) {
        // Section headers and other non-positive identifiers are ignored.
        if (volume.identifier <= 0) {
            return;
        }
        Volume v = volume;
        // Non-audio volumes are replaced by the instance Volumes.get returns for the same
        // identifier; if that gives null, nothing further happens.
        if (!v.isAudioBible()) {
            v = Volumes.get(volume.identifier);
        }
        if (v == null) {
            return;
        }
        if (_listener != null) {
            _listener.updateReference();
        }
        // Selecting a streamed volume resets its per-volume streaming counter to 0.
        if (v.isRemote() && !v.isAudioBible()) {
            Prefs.intSet("streaming_counter_" + volume.identifier, 0);
        }
        // Audio Bibles are not added to recents themselves; only their associated volume is,
        // below.
        if (!v.isAudioBible()) {
            addToRecents(v.identifier);
            CharCountTask.downloadCharCount(v);
        }
        // addToRecents puts each ID at the front, so the associated volume, added last, ends up
        // ahead of the selected one in the recents list.
        if (v.associatedVolumeId > 0) {
            addToRecents(v.associatedVolumeId);
        }
        // The reference is read before any navigation below, so LastVersionNumber records the
        // volume in use at the moment of the tap.
        Reference ref = AppSingleton.getReference();
        if (ref.volume.isBible()) {
            Prefs.intSet("LastVersionNumber", ref.volume.identifier);
        }
        // On tablets in landscape the list is rebuilt at once; elsewhere the rebuild waits for the
        // next show().
        if (!biblesOnly) {
            if (AppSingleton.isTablet() && AppSingleton.isLandscape()) {
                resetAdapter(false);
            } else {
                adapterNeedsReset = true;
            }
        }
        if (v.isBible()) {
            if (v.isBible()) {
                FireBaseEvents.logEvent(getActivity(), "library", "switch-to-bible", "" + v.identifier);
            } else {
                FireBaseEvents.logEvent(getActivity(), "library", "switch-to-commentary", "" + v.identifier);
            }
            // In landscape split mode the user picks the pane: left changes the main volume, right
            // changes volume_split.
            if (Prefs.boolGet("split_screen")
                    && AppSingleton.isLandscape()) {
                final int id = v.identifier;
                AppSingleton.showMsgDialog(getActivity(), v.name, getString(R.string.split_screen_msg),
                        new String[]{getString(R.string.left), getString(R.string.right)},
                        new LanmeriaDialogOnClickListener[]{
                                dialog1 -> {
                                    dialog1.dismiss();
                                    Prefs.intSet("volume", id);
                                    // The left choice copies the current reference and swaps only
                                    // its volume, keeping book, chapter and verse.
                                    Reference ref1 = Reference.referenceWithReference(AppSingleton.getReference());
                                    ref1.volume = Volumes.get(id);
                                    navigateToFromDrawer(ref1, false);
                                },
                                dialog12 -> {
                                    dialog12.dismiss();
                                    // Heatmap tracking stops for the old right-pane volume before
                                    // volume_split is replaced; a null reference tells
                                    // navigateToFromDrawer to keep the main reference.
                                    Heatmap.stoppedViewingAllItems(Prefs.intGet("volume_split"));
                                    Prefs.intSet("volume_split", id);
                                    if (AppSingleton.isLandscape()) {
                                        navigateToFromDrawer(null, false);
                                    }
                                }
                        }
                );
            } else {
                // Outside split mode the main volume changes and the position comes from the
                // stored book, chapter and verse preferences.
                Prefs.intSet("volume", v.identifier);
                Reference ref1 = Reference.referenceWithBookChapterVerseVolume(Prefs.intGet("book"),
                        Prefs.intGet("chapter"), Prefs.intGet("verse"), v);
                navigateToFromDrawer(ref1, false);
            }
        } else if (v.isStudyVolume()) {
            // The study branch either turns the active study tab off, asks what to do, or
            // activates the tapped study volume.
            FireBaseEvents.logEvent(getActivity(), "library", "switch-to-studyBible", "" + v.identifier);
            boolean gotoInit = false;
            Volume assocV = Volumes.get(v.associatedVolumeId);
            Volume studyV = AppSingleton.getStudyVolume();
            // An unlicensed bundled default study volume resets the reference to chapter 1, verse
            // 1 of INIT_WITH_BOOK, and gotoInit then blocks the turn-off path below.
            if (AppSingleton.BUNDLED_VOLUME_NOT_LICENSED
                    && v.identifier == AppSingleton
                    .getDefaultStudyVolume()
                    && !Licenses.hasAccessToEntireVolume(v.identifier)) {
                ref.book = AppSingleton.INIT_WITH_BOOK;
                ref.chapter = 1;
                ref.verse = 1;
                gotoInit = true;
            }
            // Tapping the already active study volume turns it off when it has no associated
            // volume or that volume is already the main one.
            if (studyV != null
                    && !gotoInit
                    && studyV.identifier == v.identifier
                    && (assocV == null || assocV.identifier == ref.volume.identifier)) {
                turnOffStudyVolume(ref);
                FireBaseEvents.logEvent(getActivity(), "library", "turn-off-studyBible", "" + v.identifier);
            } else if (studyV != null
                    && studyV.identifier == v.identifier && assocV != null
                    && assocV.identifier != ref.volume.identifier) {
                // If the main volume is the dummy volume the study volume is shown directly;
                // otherwise a dialog offers its associated volume (labelled by abbreviation) or
                // disabling the tab.
                if (ref.volume.identifier == Volume.DUMMY_ID) {
                    showSelectedStudyVolume(ref, v);
                } else {
                    final Volume selectedStudyVolume = v;
                    AppSingleton
                            .showMsgDialog(
                                    getActivity(),
                                    studyV.name,
                                    String.format(
                                            getString(R.string.disable_resource_tab_msg),
                                            assocV.name),
                                    new String[]{assocV.abbreviation, getString(R.string.disable)},
                                    new LanmeriaDialogOnClickListener[]{
                                            dialog13 -> {
                                                dialog13.dismiss();
                                                showSelectedStudyVolume(ref, selectedStudyVolume);
                                            },
                                            dialog14 -> {
                                                dialog14.dismiss();
                                                turnOffStudyVolume(ref);
                                                FireBaseEvents.logEvent(getActivity(), "library", "turn-off-studyBible", "" + studyV.identifier);
                                            }
                                    });
                }
            } else {
                showSelectedStudyVolume(ref, v);
            }
        } else if (v.isAudioBible()) {
            // For an audio Bible, associatedVolumeId names its text volume, which must be
            // installed or streamable before playback; otherwise a toast names both and nothing
            // changes.
            final int id = v.associatedVolumeId;
            Volume associatedVolume = Volumes.getProduct(id);
            if (associatedVolume != null
                    && !(associatedVolume.isLocal() || associatedVolume.isStreamable())) {
                AppSingleton
                        .toastMessage(
                                getActivity(),
                                associatedVolume.name
                                        + " needs to be downloaded before using "
                                        + v.name);
                return;
            }
            Reference playRef;
            // With a license for the current book, playback starts at the current reference with
            // the text volume swapped in; without one, AppSingleton supplies a free reference.
            if (Licenses.hasAccessToVolume(v.identifier,
                    AppSingleton.getReference().book)) {
                playRef = AppSingleton.getReference();
                playRef.volume = associatedVolume;
            } else {
                playRef = AppSingleton.getAudioBibleFreeReference(v, associatedVolume);
            }
            // A missing text volume leaves only the recents update done above.
            if (associatedVolume != null) {
                // In landscape split mode the user again picks a pane; startPlaying's first
                // argument tells the listener which pane plays.
                if (Prefs.boolGet("split_screen")
                        && AppSingleton.isLandscape()) {
                    final Reference finalRef = playRef;
                    AppSingleton.showMsgDialog(getActivity(), associatedVolume.name,
                            getString(R.string.split_screen_msg), new String[]{getString(R.string.left),
                                    getString(R.string.right)},
                            new LanmeriaDialogOnClickListener[]{
                                    dialog1 -> {
                                        dialog1.dismiss();
                                        Prefs.intSet("volume", id);
                                        navigateToFromDrawer(finalRef, false);
                                        startPlaying(false, true);
                                    },
                                    dialog12 -> {
                                        dialog12.dismiss();
                                        // Unlike the Bible branch, the right choice here does not
                                        // stop heatmap tracking for the previous split volume.
                                        Prefs.intSet("volume_split", id);
                                        if (AppSingleton.isLandscape()) {
                                            navigateToFromDrawer(null, false);
                                            startPlaying(true, true);
                                        }
                                    }
                            });
                } else {
                    Prefs.intSet("volume", id);
                    navigateToFromDrawer(playRef, false);
                    startPlaying(false, true);
                }
            }
        }
    }

    /**
     * Does nothing when the view has not been created.
     */
    private void setListAdapter(ExpandableListAdapter adapter) {
        ExpandableListView list = getListView();
        if (list != null) {
            list.setAdapter(adapter);
        }
    }

    /**
     * Activates a study volume and navigates, moving the main pane to the study volume's
     * associated volume at the same book, chapter and verse unless the study_assoc preference is
     * set or that volume does not resolve.
     */
    private void showSelectedStudyVolume(Reference ref,
                                         final Volume selectedStudyVolume) {
        Volume assocV = null;
        if (!Prefs.boolGet("study_assoc")) {
            assocV = Volumes.get(selectedStudyVolume.associatedVolumeId);
        }
        AppSingleton.setStudyVolume(selectedStudyVolume);
        if (assocV != null) {
            ref = Reference.referenceWithBookChapterVerseVolume(ref.book,
                    ref.chapter, ref.verse, assocV);
        }
        navigateToFromDrawer(ref, false);
    }

    /**
     * Playback is delayed 700 ms, after the navigation posted by the caller has had time to start.
     */
    private void startPlaying(final boolean isSplit, final boolean doScroll) {
        _drawer.postDelayed(new Runnable() {
            @Override
            public void run() {
                _listener.startPlaying(isSplit, doScroll);
            }
        }, 700);
    }

    /**
     * Requires an active study volume, since its identifier is read first; navigation back to ref
     * happens only when a mode listener is set.
     */
    private void turnOffStudyVolume(Reference ref) {
        Heatmap.stoppedViewingAllItems(AppSingleton.getStudyVolume().identifier);
        AppSingleton.setStudyVolume(null);
        if (_listener != null) {
            _listener.showBrandingDrawerTab(false);
            navigateTo(ref, 0, true);
        }
        // The disabled notice is shown only on phones.
        if (!AppSingleton.isTablet()) {
            AppSingleton.toastMessage(getActivity(),
                    getString(R.string.studytab_disabled));
        }
    }

    /**
     * Fills the list once products are known. With no products and no connection, locals are shown
     * with a toast; when connected, it starts loading when forced and re-polls every 250 ms with
     * force off until products arrive.
     */
    private void updateProducts(final boolean force) {
        // The testing build skips the waiting path and builds the list from whatever is available.
        if (Volumes.products().size() == 0 && !AppSingleton.TESTING_APP) {
            if (getActivity() != null) {
                // Offline, the list is built from locals only and its first group is expanded if
                // one exists.
                if (!AppSingleton.isDataConnected(getActivity())) {
                    resetAdapter(true);
                    if (getListView() != null && getListView().getExpandableListAdapter() != null &&
                            getListView().getExpandableListAdapter().getGroupCount() > 0) {
                        getListView().expandGroup(0);
                    }
                    AppSingleton.toastMessage(getActivity(), getString(R.string.error_connect_internet));
                } else if (_drawer != null) {
                    // The load task is started only on the forced call; re-polls just check again.
                    if (force) {
                        resetAdapter(true);
                        LoadProductsTask.loadProducts(getActivity());
                        getListView().expandGroup(0);
                        AppSingleton.toastMessage(getActivity(),
                                getString(R.string.loading_content));
                    }
                    // The loop ends when a later call finds products, loses the activity or the
                    // connection, or has no view to post on.
                    _drawer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateProducts(false);
                        }
                    }, 250);
                }
            }
        } else {
            // With products present the list is always rebuilt, and expansion is decided fresh
            // rather than restored.
            resetAdapter(true);
            if (groups != null && groups.size() > 0) {
                productsLoaded = true;
                ExpandableListView list = getListView();
                if (list != null) {
                    // The Bibles-only list expands every group.
                    if (biblesOnly) {
                        for (int i = 0; i < groups.size(); i++) {
                            list.expandGroup(i);
                        }
                    } else {
                        // The full list collapses everything and then expands a single group.
                        for (int i = 0; i < groups.size(); i++) {
                            list.collapseGroup(i);
                        }
                        // "new_releases" is rewritten by resetAdapter; when it differs from the
                        // copy saved in "ld_new_releases", the group after My Content is expanded
                        // and the new value is saved so this happens once per change.
                        if (groupIds != null && groupIds.size() > 1) {
                            String lastNewReleasePrefString = Prefs.stringGet("ld_new_releases");
                            if (lastNewReleasePrefString == null) {
                                lastNewReleasePrefString = "";
                            }
                            if (Prefs.stringGet("new_releases").compareTo(lastNewReleasePrefString) == 0) {
                                list.expandGroup(0);
                            } else {
                                Prefs.stringSet("ld_new_releases", Prefs.stringGet("new_releases"));
                                // groupIds index 1 holds the local group when recents come first;
                                // then the group after it is index 2. Example: [Recently Used, My
                                // Content, Bibles] expands Bibles.
                                if (groupIds.get(1) == StoreCategoryType.tec_store_category_local) {
                                    list.expandGroup(2);
                                } else {
                                    list.expandGroup(1);
                                }
                            }
                        } else {
                            list.expandGroup(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a badge counting volumes in a group that were not listed when the group was last
     * expanded.
     */
    private void updateViewCount(View convertView, int groupPosition) {
        if (convertView == null) {
            return;
        }
        // The recents group never gets a badge.
        boolean parseBookmarks = groups.get(groupPosition).compareTo(recentlyUsed) != 0;
        // onGroupExpand stores the seen list as ";id;id;" under "content_" plus the group label,
        // so a label change resets the badge.
        String dismissed = Prefs.stringGet("content_" + groups.get(groupPosition));
        if (dismissed == null) {
            dismissed = "";
        }
        int newCount = 0;
        if (parseBookmarks) {
            for (Volume v : children.get(groupPosition)) {
                if (v.identifier >= 0) {
                    // Matching ";id;" with both delimiters keeps ID 3 from matching inside ";13;".
                    // Example: seen ";3;5;" with children 3, 5 and 8 gives a count of 1.
                    if (dismissed.indexOf(";" + v.identifier + ";") == -1) {
                        ++newCount;
                    }
                }
            }
        }
        if (newCount > 0) {
            TextView countText = convertView
                    .findViewById(R.id.updateCount);
            countText.setText("" + newCount);
            convertView.findViewById(R.id.updateCountLayout).setVisibility(
                    View.VISIBLE);
        } else {
            convertView.findViewById(R.id.updateCountLayout).setVisibility(
                    View.GONE);
        }
    }

    /**
     * Puts volumeID at the front of the "recent" preference, drops any earlier copy and empty
     * entries, and keeps at most 10 IDs. Example: "4;7;9" plus 7 becomes "7;4;9".
     */
    public void addToRecents(int volumeID) {
        String recent = Prefs.stringGet("recent");
        if (recent == null) {
            recent = "";
        }
        // The count starts at 1 for the new ID, so the loop copies at most 9 older entries.
        int recentCount = 1;
        StringBuilder newRecent = new StringBuilder("" + volumeID);
        String[] items = recent.split(";");
        for (int i = 0; i < items.length && recentCount < 10; i++) {
            if (items[i].length() > 0 && Integer.parseInt(items[i]) != volumeID) {
                newRecent.append(";");
                newRecent.append(items[i]);
                ++recentCount;
            }
        }
        // The list is marked stale instead of rebuilt here, so the recents group updates on the
        // next show() or reset.
        Prefs.stringSet("recent", newRecent.toString());
        adapterNeedsReset = true;
    }

    /**
     * Only the in-memory set is cleared; isDownloading can still report true while the downloads
     * table has a row.
     */
    public void downloadComplete(int volumeID) {
        if (downloading != null) {
            downloading.delete(volumeID);
        }
    }

    /**
     * Downloads the first listed volume with this ID as a fresh download; an ID not in any current
     * group is ignored.
     */
    public void downloadNow(int volumeID) {
        for (ArrayList<Volume> list : children) {
            for (Volume v : list) {
                if (v.identifier == volumeID) {
                    downloadNow(v, false, true);
                    return;
                }
            }
        }
    }

    /**
     * Phones in landscape use the full display width; every other case uses the small drawer
     * width.
     */
    public int getWidth() {
        if (!AppSingleton.isTablet() && AppSingleton.isLandscape()) {
            return AppSingleton.getDisplayWidth();
        }
        return AppSingleton.getSmallDrawerWidth();
    }

    /**
     * Back handling: when a product detail page is showing it is hidden or removed and false is
     * returned so the drawer stays open; true means nothing was dismissed.
     */
    public boolean okToClose() {
        if (biblesOnly) {
            Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.productDetailBibles);
            if (f != null && f.getClass() == ProductDetail.class
                    && f.getView() != null) {
                if (f.getView().getVisibility() == View.VISIBLE) {
                    f.getView().setVisibility(View.GONE);
                    return false;
                }
            }
        } else {
            // Outside Bibles-only mode the child detail fragment is removed with a push-right
            // exit, even if its view is not visible.
            Fragment f = getChildFragmentManager().findFragmentById(R.id.productDetail);
            if (f != null && f.getClass() == ProductDetail.class
                    && f.getView() != null) {
                FragmentTransaction ft = getChildFragmentManager()
                        .beginTransaction();
                ft.setCustomAnimations(R.anim.hold,
                        R.anim.push_right);
                ft.remove(f);
                ft.commit();
                return false;
            }
        }
        return true;
    }

    /**
     * Always returns true, so the list never applies its own child-click handling.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        Volume v2 = children.get(groupPosition).get(childPosition);
        // Section header rows are not selectable volumes.
        if (v2.identifier < 0) {
            return true;
        }
        // An unlicensed bundled default volume opens its store page instead of opening.
        if (AppSingleton.BUNDLED_VOLUME_NOT_LICENSED
                && (v2.identifier == AppSingleton.getDefaultVolume() || v2.identifier == AppSingleton.getDefaultStudyVolume()) &&
                !Licenses.hasAccessToEntireVolume(v2.identifier)) {
            gotoStore(v2, true);
            return true;
        }
        // Shortcuts for the recents group; installed volumes open or prompt for an update right
        // away.
        if (groups.get(groupPosition).compareTo(recentlyUsed) == 0) {
            if (v2.isLocal()) {
                if (v2.updateAvailable) {
                    askToDownload(v2);
                } else {
                    selectedVolume(v2);
                }
                return true;
            }
            // Every tap on a remote recent volume increments a stored counter; after incrementing,
            // counts 2, 5, 8 and so on fall through to the store path below, the others open the
            // volume if it can be streamed.
            if (!v2.isStudyVolume()) {
                String counter_key = "stream_select_" + v2.identifier;
                int counter = Prefs.intGet(counter_key);
                counter++;
                Prefs.intSet(counter_key, counter);
                if (counter % 3 != 2 && (v2.isLocal() || v2.isStreamable())) {
                    selectedVolume(v2);
                    return true;
                }
            } else {
                // Tapping the active study volume in recents selects it, which turns its tab off.
                Volume sv = AppSingleton.getStudyVolume();
                if (sv != null && sv.identifier == v2.identifier) {
                    selectedVolume(v2);
                    return true;
                }
            }
        }
        // A product entry may be remote while a local copy with the same ID exists; that local
        // instance is opened instead.
        if (v2.isLocal()) {
            if (v2.updateAvailable) {
                askToDownload(v2);
            } else {
                selectedVolume(v2);
            }
        } else {
            Volume vAlt = Volumes.getLocal(v2.identifier);
            if (vAlt != null) {
                selectedVolume(vAlt);
            } else {
                // A volume still downloading is selected anyway, so it goes through the trial
                // check for remote volumes.
                if (isDownloading(v2.identifier)) {
                    selectedVolume(v2);
                    return true;
                }
                gotoStore(v2, true);
            }
        }
        return true;
    }

    /**
     * biblesOnly has to be set before createView because the layout depends on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myContent = getString(R.string.mycontent);
        recentlyUsed = getString(R.string.recently_used);
        if (getId() == R.id.libraryFragmentBibles) {
            biblesOnly = true;
        }
        _drawer = createView(inflater);
        repaint(getActivity());
        // A store request made before the view existed is honoured now.
        if (_showStore) {
            onClickMore(Volumes.getProduct(showVolume));
            _showStore = false;
        }
        return _drawer;
    }

    /**
     * Records which volume IDs the expanded group held, which clears its badge, and logs a screen
     * view named after the group's category.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        StringBuilder str = new StringBuilder(";");
        // Guards against positions from an older list after a rebuild.
        if (groupPosition < groups.size() && groupPosition < children.size()) {
            for (Volume p : children.get(groupPosition)) {
                str.append(p.identifier).append(";");
            }
            String key = groups.get(groupPosition);
            Prefs.stringSet("content_" + key, str.toString());
            // Group header views are tagged with their label in getGroupView, so this finds the
            // visible header to refresh its badge.
            View convertView = getListView().findViewWithTag(key);
            updateViewCount(convertView, groupPosition);
            // Unmapped categories log the lower-cased group label, using Locale.US so the name
            // does not vary with the device locale.
            if (!biblesOnly) {
                String screenName;
                switch (groupIds.get(groupPosition)) {
                    case tec_store_category_bible:
                        screenName = "bibles";
                        break;
                    case tec_store_category_commentary:
                        screenName = "commentaries";
                        break;
                    case tec_store_category_devotional:
                        screenName = "devotionals";
                        break;
                    case tec_store_category_favorites:
                        screenName = "favorites";
                        break;
                    case tec_store_category_local:
                        screenName = "localContent";
                        break;
                    case tec_store_category_study_bible:
                        screenName = "studyBibles";
                        break;
                    default:
                        screenName = groups.get(groupPosition).toLowerCase(Locale.US);
                        break;
                }
                FireBaseEvents.logScreen(getActivity(), "library", screenName);
            }
        }
    }

    /**
     * Coming back into view runs the same refresh as show() and then any pending store request.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            show();
            if (_showStore) {
                onClickMore(Volumes.getProduct(showVolume));
                _showStore = false;
            }
        }
    }

    /**
     * Only child rows carry a Volume tag; group headers are tagged with their String label and are
     * ignored.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (view.getTag() == null || !Volume.class.isInstance(view.getTag())) {
            return true;
        }
        Volume lv = (Volume) view.getTag();
        removeLocalVolume(lv);
        return true;
    }

    /**
     * Installed volumes can be deleted after confirmation unless they are the main or study
     * volume; audio Bibles open the audio download manager when licensed; other remote volumes
     * only get a hint to tap.
     */
    public void removeLocalVolume(final Volume lv) {
        if (lv != null && lv.identifier > 0 && lv.isLocal()) {
            Volume studyV = AppSingleton.getStudyVolume();
            if (lv.identifier != AppSingleton.getReference().volume.identifier &&
                    (studyV == null || lv.identifier != studyV.identifier)) {
                AppSingleton.showMsgDialog(
                        getActivity(),
                        myContent,
                        String.format(getString(R.string.delete_volume_msg),
                                lv.name),
                        new String[]{getString(R.string.yes), getString(R.string.no_thanks)},
                        new LanmeriaDialogOnClickListener[]{
                                dialog -> {
                                    // Deletion removes the files, drops the local entry, records
                                    // the deletion, reparses products and rebuilds without
                                    // reloading locals.
                                    lv.removeFiles();
                                    Volumes.locals().remove(lv.identifier);
                                    AppSingleton.updateDeleted(lv.identifier, true);
                                    AppSingleton.parseProducts(getActivity(), true);
                                    resetAdapter(false);
                                    getListView().invalidateViews();
                                    dialog.dismiss();
                                },
                                dialog -> {
                                    dialog.dismiss();
                                }
                        });
            } else {
                AppSingleton
                        .showMsgDialog(
                                getActivity(),
                                myContent,
                                String.format(
                                        getString(R.string.delete_volume_msg_error),
                                        lv.name), new String[]{getString(R.string.ok)},
                                new LanmeriaDialogOnClickListener[]{
                                        dialog -> {
                                            dialog.dismiss();
                                        }
                                }
                        );
            }
        } else if (lv.isAudioBible()) {
            if (Licenses.hasFreeAccessToVolumeWithId(lv.identifier) || Licenses.hasAccessToVolume(lv.identifier)) {
                AudioDownloadDialog dialog = new AudioDownloadDialog(getActivity(), lv.identifier);
                dialog.show();
            } else {
                AppSingleton.toastMessage(getActivity(), String.format("You need a license for %1$s to manage downloads", lv.name));
            }
        } else if (lv.identifier > 0) {
            AppSingleton.toastMessage(getActivity(),
                    String.format(getString(R.string.tap_to_download),
                            lv.name));
        }
    }

    public void repaint(androidx.fragment.app.FragmentActivity activity) {
        if (_drawer != null) {
            // On tablets the drawer's tab buttons copy the icons of the activity's own drawer
            // buttons.
            if (AppSingleton.isTablet()) {
                if (!biblesOnly && activity != null) {
                    ImageButton btnT = activity
                            .findViewById(R.id.translationDrawerButton);
                    ImageButton imgT = _drawer.findViewById(R.id.lanmeriaButton);
                    imgT.setImageDrawable(btnT.getDrawable());
                    ImageButton btnN = activity
                            .findViewById(R.id.myContentDrawerButton);
                    ImageButton imgN = _drawer.findViewById(R.id.noteButton);
                    imgN.setImageDrawable(btnN.getDrawable());
                }
            }
            ExpandableListView list = _drawer.findViewById(android.R.id.list);
            // The list divider, background and tab strip colours follow the night_mode preference;
            // the separators exist only in the full layout.
            if (Prefs.boolGet("night_mode")) {
                list.setDivider(new ColorDrawable(0xFF666666));
                list.setChildDivider(new ColorDrawable(0xFF777777));
                list.setDividerHeight(AppSingleton.getRealPixels(1));
                list.setBackgroundColor(0xFF555555);
                _drawer.findViewById(R.id.tabBackground).setBackgroundColor(0xFF333333);
                if (!biblesOnly) {
                    _drawer.findViewById(R.id.sep1).setBackgroundColor(0x55FFFFFF);
                    _drawer.findViewById(R.id.sep2).setBackgroundColor(0x55FFFFFF);
                }
            } else {
                list.setDivider(new ColorDrawable(0xFFE7E6E2));
                list.setChildDivider(new ColorDrawable(0xFFE7E6E2));
                list.setDividerHeight(AppSingleton.getRealPixels(1));
                list.setBackgroundColor(Color.WHITE);
                _drawer.findViewById(R.id.tabBackground).setBackgroundColor(0xFFD7D7D7);
                if (!biblesOnly) {

                    _drawer.findViewById(R.id.sep1).setBackgroundColor(0x22000000);
                    _drawer.findViewById(R.id.sep2).setBackgroundColor(0x22000000);
                }
            }
            list.invalidateViews();
        }
        // Button tinting is skipped in Bibles-only mode, where the buttons are null.
        if (activity != null && !biblesOnly) {
            AppSingleton.setButtonColor(activity.getResources(), btn_single, R.drawable.flat_single_active);
            AppSingleton.setButtonColor(activity.getResources(), btn_split, R.drawable.flat_split_active);
            AppSingleton.setButtonColor(activity.getResources(), btn_day, R.drawable.flat_day_active);
            AppSingleton.setButtonColor(activity.getResources(), btn_night, R.drawable.flat_night_active);
            AppSingleton.setButtonColor(activity.getResources(), btn_settings, R.drawable.flat_more_settings_active);
            if (btn_close != null) {
                AppSingleton.setButtonColor(activity.getResources(), btn_close, R.drawable.close_drawer);
            }
        }
    }

    /**
     * Rebuilds the three group lists from products and locals, installs a new adapter and restores
     * the previous expansion and scroll offset. Expanded groups are matched by label, so a group
     * whose label changes reopens collapsed.
     */
    public void resetAdapter(boolean reloadLocals) {
        Log.d("Lanmeria", "resetAdapter " + reloadLocals + " - 1");
        ExpandableListView list = getListView();
        ArrayList<String> expanded = new ArrayList<String>();
        int position = -1;
        int spacing = -1;
        try {
            // Expansion and scroll position are saved only when a list existed before; the first
            // build restores nothing.
            if (groups != null) {
                for (int i = 0; i < groups.size(); i++) {
                    if (list.isGroupExpanded(i)) {
                        expanded.add(groups.get(i));
                    }
                }
                // The first visible row plus the top offset of its view let setSelectionFromTop
                // bring back the exact scroll position.
                position = list.getFirstVisiblePosition();
                View v = list.getChildAt(0);
                spacing = (v == null) ? 0 : v.getTop();
            }
        } catch (Exception e) {
            e.printStackTrace();
            expanded = null;
        }
        groups = new ArrayList<String>();
        children = new ArrayList<ArrayList<Volume>>();
        groupIds = new ArrayList<StoreCategoryType>();
        // Products are reparsed first, so everything below reads the current product and local
        // registries.
        AppSingleton.parseProducts(getActivity(), reloadLocals);
        ArrayList<Volume> recent = new ArrayList<Volume>();
        String recentString = Prefs.stringGet("recent");
        // The same flag enables the recents group and per-category store groups; when false, all
        // store items go into one "Store" group.
        boolean parseBookmarks = Volumes.hasAtLeastNumItemsForSale(10);
        if (parseBookmarks && recentString != null) {
            String[] items = recentString.split(";");
            for (String s : items) {
                try {
                    int index = -1;
                    if (s != null && s.length() > 0) {
                        index = Integer.parseInt(s);
                        Volume v = Volumes.getProduct(index);
                        if (v != null && (!biblesOnly || v.isBible())) {
                            recent.add(v);
                        }
                    }
                } catch (Exception e) {
                    Log.d("Lanmeria", "Error parsing recent list - " + recentString);
                }
            }
            if (recent.size() > 0) {
                groups.add(recentlyUsed);
                children.add(recent);
                groupIds.add(StoreCategoryType.tec_store_category_favorites);
            }
        }
        // gotLocals keeps a volume from appearing twice in the owned group across the two passes.
        ArrayList<Volume> localVolumes = new ArrayList<Volume>();
        ArrayList<Integer> gotLocals = new ArrayList<Integer>();
        int section = 0;
        int countBiblesOnSale = 0;
        // A header is held here and added only when a volume from its section follows, so empty
        // sections get no header row.
        Volume pendingSectionHeader = null;
        // showPlus is true for users without premium or unlimited access; it also decides the
        // owned group's label.
        boolean showPlus = !Licenses.hasPremiumOrUnlimitedAccess();
        if (showPlus) {
            myContent = "My Content";
        } else {
            myContent = "Downloaded";
        }
        if (Volumes.products().size() > 0) {
            for (int i = 0; i < Volumes.products().size(); i++) {
                Volume p = Volumes.products().get(i);
                SparseArray<Volume> h = Volumes.locals();
                Volume l = null;
                if (h != null) {
                    l = h.get(p.identifier);
                }
                String sku = null;
                if (p.getPrice() != null) {
                    sku = p.getPrice().appStoreID;
                }
                // Bibles are counted as on sale when their price carries a store ID that does not
                // start with "not-for-sale"; the count later decides whether split mode is
                // offered.
                if (p.identifier > 0 &&
                        p.isBible() && sku != null && !sku.startsWith("not-for-sale")) {
                    countBiblesOnSale++;
                }
                // A product goes into the owned group when a local copy exists, or, for users
                // without broader access, when an update is pending.
                if (p.identifier > 0 && (l != null || (showPlus && p.updateAvailable))) {
                    // Products in the section whose header identifier is -7 are kept out of the
                    // owned group.
                    if (!gotLocals.contains(p.identifier) && section != -7) {
                        if (!biblesOnly || p.isBible()) {
                            if (l != null) {
                                // Installed volume 25 is left out when the app prefix equals a
                                // specific value.
                                if (p.identifier != 25 || AppSingleton.APP_PREFIX.compareTo("ArabicStudyBible") != 0) {
                                    if (pendingSectionHeader != null) {
                                        localVolumes.add(pendingSectionHeader);
                                        pendingSectionHeader = null;
                                    }
                                    localVolumes.add(p);
                                }
                            } else {
                                if (pendingSectionHeader != null) {
                                    localVolumes.add(pendingSectionHeader);
                                    pendingSectionHeader = null;
                                }
                                localVolumes.add(p);
                            }
                        }
                        gotLocals.add(p.identifier);
                    }
                } else if (p.identifier < 0) {
                    // Negative identifiers are section headers; they set the current section in
                    // both modes, but only the full list keeps them as pending rows.
                    if (!biblesOnly) {
                        pendingSectionHeader = p;
                        section = p.identifier;
                    } else {
                        section = p.identifier;
                    }
                }
            }
            // Local volumes missing from the product list are appended; a synthetic "Local" header
            // (identifier -9999) is added only when the owned group would otherwise start without
            // one.
            for (int i = 0; i < Volumes.locals().size(); i++) {
                Volume p = Volumes.locals().valueAt(i);
                if (!gotLocals.contains(p.identifier) && (!biblesOnly || p.isBible())) {
                    if (localVolumes.size() == 0) {
                        Volume header = new Volume(-9999);
                        header.name = "Local";
                        localVolumes.add(header);
                    }
                    localVolumes.add(p);
                    gotLocals.add(p.identifier);
                }
            }
        } else {
            // Without any products the owned group lists installed volumes alone, with no headers.
            for (int i = 0; i < Volumes.locals().size(); i++) {
                Volume p = Volumes.locals().valueAt(i);
                if (p.identifier > 0 && p.isLocal() && (!biblesOnly || p.isBible()) &&
                        !(p.identifier == 25 && AppSingleton.APP_PREFIX.compareTo("ArabicStudyBible") == 0)) {
                    localVolumes.add(p);
                    gotLocals.add(p.identifier);
                }
            }
        }
        if (localVolumes.size() > 0) {
            groups.add(myContent);
            children.add(localVolumes);
            groupIds.add(StoreCategoryType.tec_store_category_local);
        }
        // Second pass over products: builds the store groups, closing each category when the next
        // header arrives.
        String category = null;
        section = 0;
        ArrayList<Volume> remoteVolumes = new ArrayList<Volume>();
        StringBuilder newReleases = new StringBuilder();
        for (int i = 0; i < Volumes.products().size(); i++) {
            Volume p = Volumes.products().get(i);
            if (p.identifier < 0) {
                // A category is added only if it gathered volumes; section becomes the header's
                // identifier negated, so header -3 maps to tec_store_category_study_bible.
                if (parseBookmarks) {
                    if (category != null && remoteVolumes.size() > 0) {
                        groups.add(category);
                        children.add(remoteVolumes);
                        groupIds.add(StoreCategoryType.getType(section));
                    }
                    category = p.name;
                    section = -p.identifier;
                    remoteVolumes = new ArrayList<Volume>();
                } else {
                    try {
                        category = MainActivity.getMainActivity().getString(R.string.store);
                    } catch (Exception e) {
                        e.printStackTrace();
                        category = "Store";
                    }
                    // getType(-1) maps the single Store group to tec_store_category_local.
                    section = -1;
                }
            } else if (!showPlus) {
                // Users with premium or unlimited access see every product except remote ones
                // marked not-for-sale that have no pending update.
                String sku = null;
                if (p.getPrice() != null) {
                    sku = p.getPrice().appStoreID;
                }
                if (p.isLocal() || sku == null || !sku.startsWith("not-for-sale") || p.updateAvailable) {
                    remoteVolumes.add(p);
                }
            } else if (p.isRemote() && (!biblesOnly || p.isBible())) {
                // Other users see only remote items with a store ID that are for sale and have no
                // pending update.
                String sku = null;
                if (p.getPrice() != null) {
                    sku = p.getPrice().appStoreID;
                }
                if (sku != null && !sku.startsWith("not-for-sale") && !p.updateAvailable) {
                    remoteVolumes.add(p);
                    // Items in the new-releases section are joined as "|id", e.g. IDs 12 and 30
                    // give "|12|30".
                    if (section == NEW_RELEASES_CATEGORY) {
                        newReleases.append("|");
                        newReleases.append(p.identifier);
                    }
                }
            }
        }
        // Written on every rebuild; updateProducts compares it with the last value it acted on.
        Prefs.stringSet("new_releases", newReleases.toString());
        // The last category has no following header, so it is closed here.
        if (remoteVolumes.size() > 0) {
            groups.add(category);
            children.add(remoteVolumes);
            groupIds.add(StoreCategoryType.getType(section));
        }
        setListAdapter(new TranslationAdapter());
        // Saved labels are reapplied to any group with the same label in the new list.
        for (int i = 0; i < expanded.size(); i++) {
            for (int j = 0; j < groups.size(); j++) {
                if (groups.get(j).compareTo(expanded.get(i)) == 0) {
                    list.expandGroup(j);
                }
            }
        }
        if (position >= 0) {
            list.setSelectionFromTop(position, spacing);
        }
        adapterNeedsReset = false;
        if (!biblesOnly && btn_split != null && btn_single != null && _drawer != null) {
            // Users without broader access who have fewer than two Bibles on sale get no
            // single/split toggles or their separator.
            if (showPlus && countBiblesOnSale < 2) {
                btn_split.setVisibility(View.GONE);
                btn_single.setVisibility(View.GONE);
                _drawer.findViewById(R.id.sep1).setVisibility(View.GONE);
            } else {
                btn_split.setVisibility(View.VISIBLE);
                btn_single.setVisibility(View.VISIBLE);
                _drawer.findViewById(R.id.sep1).setVisibility(View.VISIBLE);
            }
        }
        // A visible product detail page refreshes its buttons so they match the rebuilt state.
        if (getActivity() != null) {
            Fragment f = getChildFragmentManager().findFragmentById(R.id.productDetail);
            if (f != null && f.getClass() == ProductDetail.class
                    && f.getView() != null) {
                if (f.getView().getVisibility() == View.VISIBLE) {
                    ((ProductDetail) f).updateButtons();
                }
            }
        }
    }

    /**
     * Remote volumes without a pending update, other than audio Bibles, check trial days on a
     * background task first; every other volume is confirmed directly.
     */
    public void selectedVolume(Volume volume) {
        if (!volume.isRemote() || volume.updateAvailable || volume.isAudioBible()) {
            selectedVolumeConfirmed(volume);
        } else {
            new StartTrialAsyncTask(volume).executeOnExecutor(AppSingleton.getExecutor());
        }
    }

    public void setModeListener(ModeListener listener) {
        this._listener = listener;
    }

    /**
     * Stores the request; it runs the next time the view is created or the fragment is shown.
     */
    public void setOpenStore(int volumeID) {
        _showStore = true;
        showVolume = volumeID;
    }

    public void setSelectBibleListener(SelectBibleListener listener) {
        _selectBibleListener = listener;
    }

    /**
     * First showing starts product loading; later showings rebuild only if the list is stale.
     */
    @Override
    public void show() {
        if (!productsLoaded) {
            updateProducts(true);
        } else {
            if (adapterNeedsReset) {
                resetAdapter(false);
            }
            FireBaseEvents.logEvent(getActivity(), "library", "open", "existing");
        }
        updateBrandingTab();
        // A positive "lib_cat" value expands only the matching category group, selects its first
        // row, then resets to 0 so it applies once.
        int cat = Prefs.intGet("lib_cat");
        if (cat > 0) {
            ExpandableListView list = getListView();
            if (list != null) {
                StoreCategoryType libCat = StoreCategoryType.getType(cat);
                for (int i = 0; i < groupIds.size(); i++) {
                    if (groupIds.get(i) == libCat) {
                        list.expandGroup(i);
                        list.setSelectedChild(i, 0, true);
                    } else {
                        list.collapseGroup(i);
                    }
                }
            }
            Prefs.intSet("lib_cat", 0);
        }
    }

    /**
     * Opens the page now, so any pending store request is dropped.
     */
    public void showProduct(int volumeID) {
        onClickMore(Volumes.getProduct(volumeID));
        _showStore = false;
    }

    /**
     * Tablets only: shows the study volume's tab button, drawing its image from the first
     * "studySideDrawers" entry (tabColor, buttonImage, buttonImageHighlighted).
     */
    public void updateBrandingTab() {
        if (!AppSingleton.isTablet() || biblesOnly) {
            return;
        }
        Volume sideVolume = AppSingleton.getStudyVolume();
        View fragView = getView();
        if (fragView == null) {
            return;
        }
        ImageButton btn = fragView.findViewById(R.id.brandingButton);
        if (btn == null) {
            return;
        }
        // The tag holds the identifier of the study volume whose image was last drawn, so a
        // matching tag skips the redraw.
        Object tag = btn.getTag();
        if (sideVolume == null) {
            btn.setVisibility(View.INVISIBLE);
        } else if (tag != null && (Integer) tag == sideVolume.identifier) {
            btn.setVisibility(View.VISIBLE);
        } else {
            Map<String, Object> sd = null;
            try {
                // A missing or malformed entry hides the button instead of drawing it.
                sd = (Map<String, Object>) AppSingleton.getStudyVolume().arrayListForKey("studySideDrawers").get(0);
            } catch (Exception e) {
                btn.setVisibility(View.INVISIBLE);
                return;
            }
            btn.setImageDrawable(AppSingleton.getTabDrawable(getResources(), 4, (int) (getResources().getDimension(R.dimen.tablet_tab_w)),
                    (int) (getResources().getDimension(R.dimen.tablet_tab_h)),
                    Color.parseColor((String) sd.get("tabColor")), sideVolume.getUIImage(getResources(),
                            (String) sd.get("buttonImageHighlighted")),
                    sideVolume.getUIImage(getResources(),
                            (String) sd.get("buttonImage"))));
            btn.setTag(Integer.valueOf(sideVolume.identifier));
            btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Navigates through the mode listener once the reference's volume reports its books
     * initialized, re-posting itself every 100 ms until then.
     */
    private void navigateTo(final Reference ref, final int lastAction, final boolean doScroll, final int waited) {
        // A reference without a volume takes the current one, or the first local volume, and
        // becomes the stored reference.
        if (ref.volume == null) {
            Reference r = AppSingleton.getReference();
            ref.volume = r.volume;
            if (ref.volume == null) {
                ref.volume = Volumes.locals().valueAt(0);
            }
            Prefs.intSet("volume", ref.volume.identifier);
            AppSingleton.setReference(ref);
        }

        // Every other installed volume is closed before navigating.
        for (int i = 0; i < Volumes.locals().size(); i++) {
            Volume vv = Volumes.locals().valueAt(i);
            if (vv.identifier != ref.volume.identifier) {
                vv.closeVolume();
            }
        }

        if (!ref.volume.areBooksInitialized()) {
            // After 2000 ms of retries (the 21st call) the reference falls back to the first local
            // volume with a toast; the retry is still posted, so the loop ends only when that
            // volume is ready.
            if (waited >= 2000) {
                ref.volume = Volumes.locals().valueAt(0);
                Prefs.intSet("volume", ref.volume.identifier);
                AppSingleton.setReference(ref);
                AppSingleton.toastMessage(getActivity(), getString(R.string.network_error_stream_bible));
            }
            _drawer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("Lanmeria", "waiting for init book names...");
                    navigateTo(ref, lastAction, doScroll, waited + 100);
                }
            }, 100);
        } else {
            _listener.navigateTo(ref, lastAction, doScroll);
        }
    }

    /**
     * Navigates after a drawer choice, waiting in 100 ms steps for the main volume, the study
     * volume's settings and the split volume to be ready. A null ref keeps the current reference
     * and only refreshes the view.
     */
    private void navigateToFromDrawer(final Reference ref, final boolean doScroll, final int waited) {
        if (ref != null) {
            if (ref.volume == null) {
                Reference r = AppSingleton.getReference();
                ref.volume = r.volume;
                if (ref.volume == null) {
                    ref.volume = Volumes.locals().valueAt(0);
                }
                Prefs.intSet("volume", ref.volume.identifier);
                AppSingleton.setReference(ref);
            }
            for (int i = 0; i < Volumes.locals().size(); i++) {
                Volume vv = Volumes.locals().valueAt(i);
                if (vv.identifier != ref.volume.identifier) {
                    vv.closeVolume();
                }
            }
        }
        // The split volume is checked only while split mode is on.
        Volume vSplit = null;
        if (Prefs.boolGet("split_screen")) {
            vSplit = Volumes.get(Prefs.intGet("volume_split"));
        }
        Volume studyVolume = AppSingleton.getStudyVolume();
        boolean itemsNotInitialized = false;
        // Only remote main volumes are waited for; an uninitialized study volume's settings also
        // trigger the wait.
        if (ref != null && (ref.volume != null && !ref.volume.areBooksInitialized() && ref.volume.isRemote()) ||
                studyVolume != null && !studyVolume.areSettingsInitialized()) {
            // The main and study wait lasts up to 8000 ms, 80 retries of 100 ms.
            if (waited < 8000) {
                itemsNotInitialized = true;
            } else {
                // With no local volume to fall back to, the error dialog finishes the activity.
                if (Volumes.locals().size() == 0) {
                    AppSingleton
                            .showMsgDialog(
                                    getActivity(),
                                    null,
                                    getString(R.string.error_connection),
                                    new String[]{getString(R.string.ok)},
                                    new LanmeriaDialogOnClickListener[]{
                                            dialog -> {
                                                dialog.dismiss();
                                                getActivity().finish();
                                            }
                                    }
                            );
                    return;
                }
                // Otherwise the first local Bible is used, or a dummy "Offline" Bible when none
                // exists, and split mode is turned off.
                ref.volume = Volumes.getLocalBible();
                if (ref.volume != null) {
                    AppSingleton.toastMessage(getActivity(), getString(R.string.network_error_stream_bible));
                } else {
                    ref.volume = new Bible(Volume.DUMMY_ID, "Offline", "offline",
                            "en", 1);
                }
                Prefs.intSet("volume", ref.volume.identifier);
                AppSingleton.setReference(ref);
                Prefs.boolSet("split_screen", false);
                vSplit = null;
            }
        }
        // A remote split volume gets 3000 ms; after that split mode is turned off with a toast
        // while the main navigation continues.
        if (vSplit != null && !vSplit.areBooksInitialized() && vSplit.isRemote()) {
            if (waited >= 3000) {
                AppSingleton.toastMessage(getActivity(), getString(R.string.network_error_cancel_splitscreen));
                Prefs.boolSet("split_screen", false);
            } else {
                itemsNotInitialized = true;
            }
        }

        if (itemsNotInitialized) {
            // The busy dialog appears only once the wait passes 1000 ms, so short waits show
            // nothing.
            if (!showingBusy && waited > 1000) {
                AppSingleton.showBusyDialog(getActivity(), getString(R.string.loading));
                showingBusy = true;
            }
            _drawer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("Lanmeria", "waiting for init book names...");
                    navigateToFromDrawer(ref, doScroll, waited + 100);
                }
            }, 100);
        } else {
            if (showingBusy) {
                showingBusy = false;
                AppSingleton.dismissBusyDialog();
            }
            // After the 8000 ms fallback above, a connection message is shown and neither listener
            // is notified.
            if (waited >= 8000) {
                AppSingleton
                        .showMsgDialog(
                                getContext(),
                                null,
                                getContext().getString(R.string.error_connection_toast),
                                new String[]{getContext().getString(R.string.ok)},
                                new LanmeriaDialogOnClickListener[]{
                                        dialog -> {
                                            dialog.dismiss();
                                        }
                                }
                        );
                return;
            }
            // The select-Bible listener gets just the volume, or null when no reference was
            // passed.
            if (_selectBibleListener != null) {
                if (ref == null) {
                    _selectBibleListener.changeVolume(null);
                } else {
                    _selectBibleListener.changeVolume(ref.volume);
                }
            } else {
                updateBrandingTab();
                if (_listener != null) {
                    _listener.navigateToFromDrawer(ref, doScroll);
                }
            }
        }
    }

    /**
     * Checks for a required associated volume first.
     */
    private void downloadNow(final Volume v2, final boolean update) {
        downloadNow(v2, update, true);
    }

    /**
     * Starts a background download of v2. A purchase-linked volume whose associated volume is
     * neither installed nor downloading gets that one first, and v2 follows 1 second later with
     * checkAssociated false so it is not queued again.
     */
    private void downloadNow(final Volume v2, final boolean update, final boolean checkAssociated) {
        if (v2 == null) {
            return;
        }
        if (checkAssociated && v2.associatedWithPurchase && Volumes.getLocal(v2.associatedVolumeId) == null && !isDownloading(v2.associatedVolumeId)) {
            Volume associated = Volumes.getProduct(v2.associatedVolumeId);
            downloadNow(associated, update, false);
            _drawer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downloadNow(v2, update, false);
                }
            }, 1000);
            return;
        } else if (v2.isAudioBible()) {
            // Audio Bibles are not downloaded here; removeLocalVolume sends them to the audio
            // download dialog.
            return;
        } else if (update) {
            FireBaseEvents.logEvent(getActivity(), "library", "update", "" + v2.identifier);
        } else {
            FireBaseEvents.logEvent(getActivity(), "library", "download", "" + v2.identifier);
        }
        // An installed copy is closed and its database file deleted before redownloading; if it
        // was the active study volume, the study tab is turned off first.
        if (v2.isLocal()) {
            if (AppSingleton.getStudyVolume() != null
                    && v2.identifier == AppSingleton.getStudyVolume().identifier) {
                AppSingleton.setStudyVolume(null);
                if (_listener != null) {
                    _listener.showBrandingDrawerTab(false);
                    navigateTo(AppSingleton.getReference(), 0, true);
                }
            }
            v2.closeVolume();
            new File(v2.path).delete();
            v2.path = null;
            Volumes.refreshLocals();
        }

        // The download request passes the title and volume ID to DownloadService as intent extras.
        CharCountTask.downloadCharCount(v2);
        Intent downloadIntent = new Intent(getActivity(), DownloadService.class);
        downloadIntent.putExtra("title", v2.name);
        downloadIntent.putExtra("volumeID", v2.identifier);
        getActivity().startService(downloadIntent);
        // Every list entry with this ID is marked started and pending, which makes getChildView
        // show the download controls and spinner.
        for (ArrayList<Volume> arr : children) {
            for (Volume vv : arr) {
                if (vv.identifier == v2.identifier) {
                    vv.downloadStarted = true;
                    vv.updateAvailable = true;
                }
            }
        }
        // The local entry is dropped and its "db.complete" file under storagePath/<id>/ is
        // deleted.
        final Volume local = Volumes.locals().get(v2.identifier);
        if (local != null) {
            Volumes.locals().remove(local.identifier);
            File f = new File(Prefs.stringGet("storagePath")
                    + local.identifier + "/db.complete");
            if (f.exists()) {
                f.delete();
            }
        }
        if (downloading == null) {
            downloading = new SparseBooleanArray();
        }
        // The in-memory flag makes isDownloading true at once, before the downloads table has a
        // row.
        downloading.put(v2.identifier, true);
        getListView().invalidateViews();
        AppSingleton.toastMessage(
                getActivity(),
                String.format(getString(R.string.volume_background_download),
                        v2.name));
    }


    /**
     * Maps store section numbers to categories; favorites and local use negative numbers so they
     * never match a store header's negated identifier.
     */
    public enum StoreCategoryType {
        tec_store_category_favorites(-2),
        tec_store_category_local(-1),
        tec_store_category_NONE(0),
        tec_store_category_bible(1),
        tec_store_category_commentary(2),
        tec_store_category_study_bible(3),
        tec_store_category_devotional(4);

        private final int id;

        StoreCategoryType(int id) {
            this.id = id;
        }

        public int intValue() {
            return id;
        }

        /**
         * Unknown numbers give tec_store_category_NONE. Example: getType(3) returns study_bible,
         * while getType(7), the new-releases section, returns NONE.
         */
        public static StoreCategoryType getType(int type) {
            for (StoreCategoryType t : StoreCategoryType.values()) {
                if (t.intValue() == type) {
                    return t;
                }
            }
            return tec_store_category_NONE;
        }
    }

    /**
     * Reads the fragment's lists live, so it must not be asked for views while resetAdapter is
     * replacing them.
     */
    public class TranslationAdapter extends BaseExpandableListAdapter {
        public Object getChild(int groupPosition, int childPosition) {
            return children.get(groupPosition).get(childPosition);
        }

        /**
         * IDs are plain positions and hasStableIds returns false, since positions change on every
         * rebuild.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Type 0 is a volume cell and type 1 a section header; this must agree with the layout
            // chosen in getChildView so recycled views are reused for the same kind of row.
            if (children.get(groupPosition).get(childPosition).identifier >= 0) {
                return 0;
            }
            return 1;
        }

        /**
         * Fills a volume row: name, publisher subtitle, icon and a status button whose icon and
         * tap action depend on install, update, download and license state.
         */
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            boolean isNightMode = Prefs.boolGet("night_mode");
            final Volume v2 = children.get(groupPosition).get(childPosition);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (v2.identifier >= 0) {
                    convertView = inflater.inflate(R.layout.translation_cell,
                            null);

                } else {
                    convertView = inflater.inflate(
                            R.layout.section_header_row, null);
                }
            }
            // Header rows show only their trimmed name and carry no Volume tag.
            if (v2.identifier < 0) {
                TextView sectionView = (TextView) convertView
                        .findViewById(R.id.title);
                sectionView.setText(v2.name.trim());
                return convertView;
            }
            final TextView text = (TextView) convertView
                    .findViewById(R.id.volumeName);
            text.setText(v2.name);
            text.setMaxLines(1);
            TextView subtitle = (TextView) convertView
                    .findViewById(R.id.volumeDesc);
            // A "public domain" publisher counts as no subtitle; the title is centred without a
            // subtitle and bottom-aligned above one.
            String desc = v2.publisher;
            if (desc == null ||
                    desc.equalsIgnoreCase("public domain")) {
                desc = "";
            }
            if (desc.length() == 0) {
                subtitle.setVisibility(View.GONE);
                text.setGravity(Gravity.CENTER_VERTICAL);
            } else {
                subtitle.setText(desc);
                subtitle.setVisibility(View.VISIBLE);
                text.setGravity(Gravity.BOTTOM);
            }
            if (isNightMode) {
                text.setTextColor(Color.WHITE);
                subtitle.setTextColor(0xFFDDDDDD);
            } else {
                text.setTextColor(Color.BLACK);
                subtitle.setTextColor(0xFF868686);
            }
            // Identifier 0 rows get text only, with no icon or status handling.
            if (v2.identifier > 0) {
                LibraryFragment.loadProductIcon(convertView, getActivity(),
                        v2.identifier);
                final ImageButton status = (ImageButton) convertView
                        .findViewById(R.id.volumeStatusIcon);
                final ProgressBar spinner = (ProgressBar) convertView
                        .findViewById(R.id.spinner);
                status.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.GONE);
                // A pending update counts as busy; for an installed volume only while it is the
                // main, study or split volume.
                boolean isBusy = v2.updateAvailable && !v2.isAudioBible();
                if (isBusy && v2.isLocal()) {
                    Reference ref = AppSingleton.getReference();
                    isBusy = ref != null
                            && v2.identifier == ref.volume.identifier;
                    Volume s = AppSingleton.getStudyVolume();
                    if (s != null && v2.identifier == s.identifier) {
                        isBusy = true;
                    }
                    if (Prefs.boolGet("split_screen")
                            && v2.identifier == Prefs.intGet("volume_split")) {
                        isBusy = true;
                    }
                }
                // Download controls show for busy volumes and for remote volumes covered by the user's access level
                if (isBusy || (!v2.isAudioBible() && v2.isRemote()
                        && (Licenses.hasUnlimitedAccess() || (Licenses.hasPremiumAccess() && v2.isPremium())))) {
                    text.setGravity(Gravity.CENTER_VERTICAL);
                    // While downloading, a spinner replaces the status icon and a check is posted
                    // 1 second later.
                    if (isDownloading(v2.identifier)) {
                        status.setVisibility(View.GONE);
                        spinner.setVisibility(View.VISIBLE);
                        desc = "Downloading...";
                        _drawer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The check runs only while the spinner is still visible.
                                if (spinner.getVisibility() == View.VISIBLE) {
                                    Volume local = Volumes.locals().get(v2.identifier);
                                    if (local == null) {
                                        // No local copy yet and still in the downloading set
                                        // re-checks in 3 seconds; dropped from the set with no
                                        // local copy reverts to the download icon and rebuilds.
                                        if (downloading != null && downloading.get(v2.identifier)) {
                                            _drawer.postDelayed(this, 3000);
                                        } else {
                                            status.setImageResource(R.drawable.flat_tt_download);
                                            status.setContentDescription(getString(R.string.library_download));
                                            status.setVisibility(View.VISIBLE);
                                            spinner.setVisibility(View.GONE);
                                            v2.updateAvailable = true;
                                            v2.downloadStarted = false;
                                            resetAdapter(false);
                                        }
                                    } else {
                                        // Once a local copy exists, the row shows completed, takes
                                        // its path, leaves the downloading set and rebuilds the
                                        // list.
                                        status.setImageResource(R.drawable.flat_tt_completed);
                                        status.setContentDescription(getString(R.string.library_offline));
                                        status.setVisibility(View.VISIBLE);
                                        spinner.setVisibility(View.GONE);
                                        v2.updateAvailable = false;
                                        v2.path = local.path;
                                        if (downloading != null) {
                                            downloading.delete(v2.identifier);
                                        }
                                        resetAdapter(false);
                                    }
                                }
                            }
                        }, 1000);
                    } else if (v2.downloadStarted) {
                        // A download started earlier but no longer running is treated as done, and
                        // tapping the icon just says so.
                        status.setImageResource(R.drawable.flat_tt_completed);
                        status.setContentDescription(getString(R.string.library_offline));
                        status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppSingleton.toastMessage(getActivity(),
                                        String.format(getString(R.string.volume_downloaded), v2.name));
                            }
                        });
                    } else {
                        // The download button passes update as true, so this is logged as an
                        // update.
                        status.setImageResource(R.drawable.flat_tt_download);
                        status.setContentDescription(getString(R.string.library_download));
                        status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                downloadNow(v2, true);
                            }
                        });
                    }
                    // desc may be "Downloading..." now.
                    if (desc == null || desc.length() == 0) {
                        subtitle.setVisibility(View.GONE);
                    } else {
                        subtitle.setText(desc);
                    }
                } else if (v2.isLocal()) {
                    // An installed volume without pending work shows the completed icon and opens
                    // its store page on tap.
                    status.setImageResource(R.drawable.flat_tt_completed);
                    status.setContentDescription(getString(R.string.library_offline));
                    if (desc == null || desc.length() == 0) {
                        subtitle.setVisibility(View.GONE);
                    } else {
                        subtitle.setText(desc);
                    }
                    text.setGravity(Gravity.CENTER_VERTICAL);
                    status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoStore(v2, true);
                        }
                    });
                } else {
                    // Audio Bibles the user is licensed for show as available; other remote
                    // volumes show an info icon. Both open the store page.
                    if (v2.isAudioBible() && Licenses.hasAccessToVolume(v2.identifier)) {
                        status.setImageResource(R.drawable.flat_tt_completed);
                        status.setContentDescription(getString(R.string.library_offline));
                    } else {
                        status.setImageResource(R.drawable.flat_tt_info);
                        status.setContentDescription(getString(R.string.library_details));
                    }
                    status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            gotoStore(v2, true);
                        }
                    });
                }
                // A focusable button inside a list row keeps the row from receiving clicks, so it
                // is made non-focusable.
                status.setFocusable(false);
                status.setFocusableInTouchMode(false);
            }
            // The Volume tag is what onItemLongClick reads to find the row's volume.
            convertView.setTag(v2);
            return convertView;
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        public int getChildrenCount(int groupPosition) {
            // Positions past the current list report no children.
            if (groupPosition < children.size()) {
                return children.get(groupPosition).size();
            }
            return 0;
        }

        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        public int getGroupCount() {
            return groups.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            // No view can be inflated without an activity, so null is returned.
            if (convertView == null) {
                Activity a = getActivity();
                if (a == null) {
                    return null;
                }
                LayoutInflater inflater = (LayoutInflater) a
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.translation_section_cell, null);
            }
            TextView text = convertView.findViewById(R.id.volumeName);
            text.setText(groups.get(groupPosition));
            // The label tag lets onGroupExpand find this header with findViewWithTag.
            convertView.setTag(groups.get(groupPosition));
            updateViewCount(convertView, groupPosition);
            if (Prefs.boolGet("night_mode")) {
                convertView.setBackgroundColor(0xFF2E2E2E);
            } else {
                convertView.setBackgroundColor(0xFFCDCDCD);
            }
            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Asks for the remaining trial days off the main thread, then opens the volume, its store page
     * or an offline message.
     */
    private class StartTrialAsyncTask extends AsyncTask<Void, Void, Void> {
        int daysLeft = 0;
        Volume v = null;

        public StartTrialAsyncTask(Volume volume) {
            v = volume;
        }

        /**
         * The parameter v hides the field, so the field is reached as this.v; any failure,
         * including an empty result, counts as 0 days.
         */
        @Override
        protected Void doInBackground(Void... v) {
            try {
                daysLeft = (Integer) AppSingleton.getTrialDays(
                        getActivity(), this.v.identifier, false).get(0);
            } catch (Exception e) {
                daysLeft = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Zero days while offline probably means the license check failed, so only a message
            // is shown.
            if (daysLeft == 0 && !AppSingleton.isDataConnected(getActivity())) {
                try {
                    AppSingleton
                            .showMsgDialog(
                                    getActivity(),
                                    null,
                                    "Sorry, we're unable to contact the license server for "
                                            + this.v.name
                                            + ".  Please check your Internet connection and try again :(",
                                    new String[]{getString(R.string.ok)},
                                    new LanmeriaDialogOnClickListener[]{
                                            dialog -> {
                                                dialog.dismiss();
                                            }
                                    }
                            );
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (daysLeft == 0) {
                // Zero days with a connection opens the product page.
                showProduct(this.v.identifier);
            } else {
                // Any nonzero day count proceeds with the selection.
                selectedVolumeConfirmed(this.v);
            }
        }
    }
}
