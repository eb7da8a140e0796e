/*
 * Shows a study volume's resources as a browsable folder list in a drawer tab, with a search box,
 * and opens the item the user picks. The open item can be a stacked HTML page, a scripture
 * reference, a question, a link or an external resource. The current folder id is stored in Prefs
 * per volume, and fillData starts ResourceLoadTask, whose onPostExecute installs a
 * ResourceArrayAdapter and restores any scroll position that showItem saved in lastOffset.
 * Searching runs ResourceSearchTask and keeps its adapter in searchResults, so the back button can
 * return to the results from folders opened inside them. The back button first pops the top HTML
 * page, then leaves search folders, then climbs to the parent folder.
 */
package com.lanmeria.bible.branding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Completed;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.ResourceItemType;
import com.lanmeria.bible.model.LanmeriaListFragment;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.settings.ReminderDialog;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.HtmlFragment;
import com.lanmeria.bible.widgets.HtmlFragmentListener;
import com.lanmeria.bible.widgets.NetworkImageView;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Hosted by a BrandingFragment, which getBrandingFragment reaches through getParentFragment. Each
 * HtmlFragment page it creates gets this fragment as its listener, which is how swipes and
 * resource requests come back here.
 */
public class BrandingResourcesFragment extends LanmeriaListFragment implements HtmlFragmentListener {

    /**
     * Key under which the scroll position of the search-result list is stored in lastOffset, next
     * to the entries keyed by folder id.
     */
    private static final int SEARCH_CRUMB = -1000;
    /**
     * Ordering of the current folder's contents. ResourceLoadTask picks it from the folder's type.
     * It decides how the adapter builds its section index, whether rows use the calendar layout,
     * and which divider setDivider draws.
     */
    public enum SortTypes {
        SortNone(0), SortAlpha(1), SortBible(2), SortCalendar(3);
        private final int id;
        SortTypes(int id) { this.id = id; }
        public int intValue() { return id; }
    }

    // Public parent API

    @Override
    public void showResource(int resourceIdentifier) {
        // Looks the id up in the current study volume. A remote volume that lacks it locally
        // fetches it in the background and shows it when it arrives. Otherwise the lookup result
        // goes to showItem, which does nothing when it is null.
        Volume volume = AppSingleton.getStudyVolume();
        ResourceItem res = volume.getResource(resourceIdentifier);
        if (res == null && volume.isRemote()) {
            DownloadRemoteResource task = new DownloadRemoteResource(volume, resourceIdentifier);
            task.executeOnExecutor(AppSingleton.getExecutor());
        } else {
            showResource(res);
        }
    }

    boolean isFullScreen() {
        Fragment f = getChildFragmentManager().findFragmentById(R.id.htmlResource);
        // A page is already on screen: re-show the parent's pending article, if there is one, and
        // report true whether or not one was shown.
        if (f != null && f.isAdded()) {
            final ResourceItem item = getBrandingFragment().getShowItem();
            if (item != null && item.isOfType(ResourceItemType.ResourceItemTypeArticle))
                showResource(item);
            return true;
        } else {
            final ResourceItem item = getBrandingFragment().getShowItem();
            if (item != null && item.isOfType(ResourceItemType.ResourceItemTypeArticle)) {
                // No page is shown yet, so the pending article is opened after a 250 ms delay on
                // the search box's handler, and true is reported at once. Without an article or
                // search box the result is false.
                if (searchBox != null) {
                    searchBox.postDelayed(() -> showResource(item), 250);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * May be null, and the cast assumes only HtmlFragment instances are added to
     * R.id.htmlResource.
     */
    HtmlFragment getHTMLFragment() {
        return (HtmlFragment)getChildFragmentManager().findFragmentById(R.id.htmlResource);
    }

    @Override
    public void show() {
        // Only article items are opened from the parent's pending item; other types are left
        // alone.
        final ResourceItem item = getBrandingFragment().getShowItem();
        if (item != null && item.isOfType(ResourceItemType.ResourceItemTypeArticle)) {
            showResource(item);
        }
    }

    @Override
    public void hide() {
        // Hiding the tab also dismisses the soft keyboard and drops focus from the search box.
        hideKeyboard();
    }

    // Activity API

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is kept in mainView and reused whenever the view is recreated, so the
        // list, header state and listeners set up below survive; it only has to be detached from
        // its old parent.
        if (mainView != null) {
            // Branding view may already exist, if so detach it, so it can be added to the new parent.
            if (mainView.getParent() != null)
                ((ViewGroup)mainView.getParent()).removeView(mainView);
            return mainView;
        }

        mainView = inflater.inflate(R.layout.branding_tab_resource, container, false);
        searchBox = mainView.findViewById(R.id.searchBox);
        // Phones with a display scale under 2.0 get this shorter hint; tablets and denser screens
        // keep the layout's hint.
        if (!AppSingleton.isTablet() && AppSingleton.getDisplayScale() < 2.0)
            searchBox.setHint("Enter a word or phrase");
        folderLabel = mainView.findViewById(R.id.folder_label);
        backButton = mainView.findViewById(R.id.btn_back);
        // The back arrow is tinted with the parent tab's color, the same color used for the Today
        // button text and row icons.
        AppSingleton.setButtonColor(getResources(), backButton, R.drawable.flat_back_default, getBrandingFragment().getTabColor());
        // Back works in order of depth: an open HTML page first, then search mode, then the parent
        // of the current folder.
        backButton.setOnClickListener(v -> {
            Fragment f;
            f = getChildFragmentManager().findFragmentById(R.id.htmlResource);
            // Disabled until showBackButton runs again and finds the button visible, so repeated
            // taps during a transition do not pop several levels.
            backButton.setEnabled(false);
            if (f != null && f.isAdded()) {
                // Counted before the removal is committed. With 2 child pages, current-1 is 1, so
                // the header stays in detail mode. With 1 page the folder header comes back.
                final int current = getChildFragmentManager().getFragments().size();
                FragmentTransaction t = getChildFragmentManager().beginTransaction();
                t.setCustomAnimations(R.anim.hold, R.anim.push_right);
                t.remove(f);
                t.commit();
                // Pages widen the drawer to the full display width in showItem; closing one
                // shrinks it back to the small drawer width.
                getBrandingFragment().setCloseButton(AppSingleton.getSmallDrawerWidth());
                getBrandingFragment()._listener.setDrawerWidth(AppSingleton.getSmallDrawerWidth());
                showBackButton(current-1 > 0);
            } else if (showingSearch) {
                // At the top of the results, search mode ends: the text is cleared after 250 ms,
                // the saved results and topSearchFolder are dropped, and the root folder is
                // reloaded.
                if (getFolderId() == 0) {
                    searchBox.clearFocus();
                    searchBox.postDelayed(() -> searchBox.setText(""), 250);
                    showingSearch = false;
                    searchResults = null;
                    topSearchFolder = -1;
                    fillData();
                } else {
                    // Inside a folder reached from the results. Leaving the folder that was opened
                    // from the list (topSearchFolder) returns to the results at folder 0. Deeper
                    // folders climb to their parent.
                    if (getFolderId() == topSearchFolder) {
                        setFolderId(0);
                        topSearchFolder = -1;
                    } else
                        setFolderId(AppSingleton.getStudyVolume().getParentFolderId(getFolderId()));
                    if (getFolderId() == 0) {
                        // The kept adapter is reinstalled without searching again, and its scroll
                        // position saved under SEARCH_CRUMB is restored once and then removed.
                        setListAdapter(searchResults);
                        Integer offset = lastOffset.get(SEARCH_CRUMB);
                        if (offset != null) {
                            getListView().setSelectionFromTop(offset, lastOffsetTop);
                            lastOffset.remove(SEARCH_CRUMB);
                            lastOffsetTop = 0;
                        }
                        // Results carry no sort type. With showingSearch still true and folder 0,
                        // showBackButton shows the back button beside the search box.
                        sortBy = SortTypes.SortNone;
                        showBackButton(false);
                    } else {
                        fillData();
                    }
                }
            } else {
                // Plain browsing moves to the parent folder, and the reload restores that folder's
                // saved scroll position.
                setFolderId(AppSingleton.getStudyVolume().getParentFolderId(getFolderId()));
                fillData();
            }
        });
        // The IME search action and a hardware Enter key both start a search; returning true
        // consumes the event.
        TextView.OnEditorActionListener editorListener = (v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                doSearch();
                return true;
            }
            return false;
        };
        searchBox.setOnEditorActionListener(editorListener);
        searchBox.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                doSearch();
                return true;
            }
            return false;
        });
        // Focusing the search box raises the keyboard; hideKeyboard is the matching path that
        // clears focus.
        searchBox.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                showKeyboard();
        });
        today = mainView.findViewById(R.id.today);
        // The Today button text is white while pressed and the tab color otherwise. The empty
        // state array matches every state, so it must stay after the pressed entry.
        ColorStateList textcolors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_pressed}, new int[0]},
                new int[] {Color.WHITE, getBrandingFragment().getTabColor()}
        );
        today.setTextColor(textcolors);
        // Scrolls to today's row without opening it; loads of a calendar folder pass true instead
        // to also open it.
        today.setOnClickListener(v -> scrollToAndOpenToday(false));
        // The first dialog button only dismisses. The second clears completion marks both in the
        // current adapter and through the parent fragment.
        mainView.findViewById(R.id.clearCompleted).setOnClickListener(v -> AppSingleton.showMsgDialog(getActivity(), getString(R.string.clear_completed), getString(R.string.clear_completed_msg),
                new String[]{getString(R.string.clear_completed_no), getString(R.string.clear_completed_yes)},
                new LanmeriaDialogOnClickListener[]{
                    dialog -> dialog.dismiss(),
                    dialog -> {
                        dialog.dismiss();
                        ((ResourceArrayAdapter) getListAdapter()).clearCompleted();
                        // The cast assumes a ResourceArrayAdapter is installed. The clearCompleted
                        // button is made visible only by ResourceLoadTask for devotional folders.
                        getBrandingFragment().clearCompleted();
                    }
                }
        ));
        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // Applies the day or night theme, and loads the current folder if no adapter is installed
        // yet.
        repaint();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        super.onListItemClick(l, v, position, id);

        Reference ref = null;

        // Focus is dropped first so the search box does not keep the keyboard up behind the opened
        // item.
        searchBox.clearFocus();
        ResourceItem item = ((ResourceItem) getListAdapter().getItem((int) position));
        // deep links should be superseded by the link
        if (item.isOfType(ResourceItemType.ResourceItemTypeLink) &&  item.link != null) {
            // Any other link text must be a numeric resource id of the study volume;
            // Integer.parseInt throws NumberFormatException otherwise. The row is then replaced by
            // its target item.
            if (item.link.startsWith("devo://") || item.link.startsWith("bible://"))
                ref = Reference.referenceWithUri(item.link);
            else {
                item = AppSingleton.getStudyVolume().getResource(Integer.parseInt(item.link));
            }
        }
        if (ref != null) {
            final Reference r = ref;
            ((ModeListener) getActivity()).navigateToFromDrawer(r, false);
        } else {
            // Opening from the list passes clearStack, so any pages already stacked are removed
            // before the new one is added.
            showItem(item, true);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // While the tab is hidden, the current page's viewing time is reported as stopped to
        // Heatmap, and it restarts when the tab is shown again.
        super.onHiddenChanged(hidden);
        HtmlFragment f = getHTMLFragment();
        if (f != null && f.getItem() != null) {
            ResourceItem item = f.getItem();
            if (item != null) {
                if (hidden)
                    Heatmap.stoppedViewingHTML(item.volumeIdentifier, item.identifier);
                else
                    Heatmap.startedViewingHTML(item.volumeIdentifier, item.identifier);
            }
        }
    }

    @Override
    public void swipeRight() {
        // Moves to the previous article in list order. showItem ignores the null returned at the
        // start of the list, and devotional folders may then ask about reminders.
        HtmlFragment f = getHTMLFragment();
        if (f != null && f.getItem() != null) {
            ResourceArrayAdapter adapter = (ResourceArrayAdapter)getListAdapter();
            ResourceItem r = adapter.getPreviousArticle(f.getItem());
            showItem(r, true);
            if (adapter.isDevoFolder())
                askReminder();
        }
    }

    @Override
    public void swipeLeft() {
        // Mirror of swipeRight: opens the next article in list order, with nothing happening past
        // the last one.
        HtmlFragment f = getHTMLFragment();
        if (f != null && f.getItem() != null) {
            ResourceArrayAdapter adapter = (ResourceArrayAdapter)getListAdapter();
            final ResourceItem r = adapter.getNextArticle(f.getItem());
            showItem(r, true);
            if (adapter.isDevoFolder())
                askReminder();
        }
    }

    private void askReminder() {
        // Asks once per volume, and only while daily reminders are off. Storing the volume id
        // stops further prompts: with remind_volume 12 and current volume 12, no dialog is shown.
        if (Prefs.intGet("remind_volume") != getBrandingFragment().currentVolumeID && !Prefs.boolGet("daily_on")) {
            final Dialog d = new ReminderDialog(getActivity());
            d.setCanceledOnTouchOutside(false);
            d.show();
            Prefs.intSet("remind_volume", getBrandingFragment().currentVolumeID);
        }
    }

    /**
     * Fetches a resource the remote volume does not hold locally, off the main thread. A null
     * result is dropped without any message.
     */
    private class DownloadRemoteResource extends AsyncTask<Void, Void, ResourceItem> {

        Volume volume; int itemID;

        private DownloadRemoteResource(Volume volume, int itemID) { this.volume = volume; this.itemID = itemID; }

        protected ResourceItem doInBackground(Void... v) {
            return this.volume.getRemoteResource(itemID);
        }

        protected void onPostExecute(final ResourceItem result) {
            if (result != null) {
                showResource(result);
            }
        }
    }

    /**
     * Passes clearStack false, so the page is pushed on top of the pages already open rather than
     * replacing them.
     */
    void showResource(ResourceItem r) {
        showItem(r, false);
    }

    /**
     * True from doSearch until back at the top of the results. It changes what the back button
     * does, which header showBackButton draws and where showItem saves scroll offsets.
     */
    private boolean showingSearch;
    private class ResourceSearchTask extends AsyncTask<String, Void, ResourceItem[]> {

        @Override
        protected ResourceItem[] doInBackground(String... params) {
            Volume v = AppSingleton.getStudyVolume();
            // The query is the first parameter; the second argument to searchResources is null.
            return v.searchResources(params[0], null);
        }

        @Override
        protected void onPostExecute(final ResourceItem[] items) {
            // Marks the first item of each run of types so its row shows a section label. For
            // result types Article, Article, Map, items 0 and 2 get isSectionTop. This relies on
            // the results arriving grouped by type.
            ResourceItemType current = ResourceItemType.ResourceItemTypeUnknown;
            for (ResourceItem item : items) {
                if (!item.isOfType(current)) {
                    current = item.types.get(0);
                    item.isSectionTop = true;
                }
            }
            hideKeyboard();
            AppSingleton.dismissBusyDialog();
            // With no hits, the OK button turns search mode off before clicking back, so the click
            // takes the plain-browsing branch.
            if (items.length == 0) {
                AppSingleton.showMsgDialog(getActivity(),
                        null,
                        getString(R.string.no_results),
                        new String[]{getString(R.string.ok)}
                        , new LanmeriaDialogOnClickListener[]{dialog -> {
                                dialog.dismiss(); showingSearch = false; backButton.performClick();
                            }
                        });
            } else {
                // Section labels are on and devotional mode is off; with labels on, the adapter
                // builds no fast-scroll index.
                searchResults = new ResourceArrayAdapter(getActivity(), R.layout.studyresources_row, items, true, false);
                setListAdapter(searchResults);
                searchBox.clearFocus();
            }
        }
    }
    /**
     * Kept while searching so that leaving a folder opened from the results can reinstall this
     * list without running the query again.
     */
    private ResourceArrayAdapter searchResults;
    private class ResourceLoadTask extends AsyncTask<String, Void, ResourceItem[]> {

        /**
         * Both flags are set in doInBackground from the folder's types and read in onPostExecute
         * to pick the row layout and header buttons.
         */
        boolean devoFolder = false;
        boolean calendarFolder = false;

        @Override
        protected ResourceItem[] doInBackground(String... params) {
            ResourceItem[] ret = null;
            int folderid = getFolderId();
            // The root is read as the children of a pseudo-folder with id 0. When the root holds
            // exactly one folder, that folder's contents are loaded instead, while the stored
            // folder id stays 0.
            if (folderid == 0) {
                ResourceItem origin = new ResourceItem();
                origin.identifier = 0;
                origin.types = new ArrayList<>();
                origin.types.add(ResourceItemType.ResourceItemTypeFolder);
                ret = AppSingleton.getStudyVolume().getResourcesFromFolder(origin);
                // sortBy is written here on the background thread; the adapter made in
                // onPostExecute reads it when building its sections.
                sortBy = SortTypes.SortNone;
                if (ret.length == 1 && ret[0].isOfType(ResourceItemType.ResourceItemTypeFolder)) {
                    folderid = ret[0].identifier;
                    ret = null;
                }
            }
            Volume v = AppSingleton.getStudyVolume();
            if (ret == null) {
                // Remote volumes first get the folder from the remote source. Its return value is
                // not used, and the local lookup follows.
                if (v.isRemote())
                    v.getRemoteFolder(folderid);
                ResourceItem origin = v.getResource(folderid);
                if (origin != null) {
                    ret = v.getResourcesFromFolder(origin);
                    // A folder with no direct resources falls back to its subfolders, and then the
                    // sort type keeps its previous value.
                    if (ret.length == 0)
                        ret = v.subFoldersOfFolder(folderid);
                    else {
                        if (origin.isOfType(ResourceItemType.ResourceItemTypeFolderSortBible))
                            sortBy = SortTypes.SortBible;
                        else if (origin.isOfType(ResourceItemType.ResourceItemTypeFolderSortCalendar))
                            sortBy = SortTypes.SortCalendar;
                        else if (origin.isOfType(ResourceItemType.ResourceItemTypeFolderSortAlphabetical))
                            sortBy = SortTypes.SortAlpha;
                        else
                            sortBy = SortTypes.SortNone;
                    }
                    if (origin.isOfType(ResourceItemType.ResourceItemTypeFolderDevo))
                        devoFolder = true;
                    if (origin.isOfType(ResourceItemType.ResourceItemTypeFolderSortCalendar))
                        calendarFolder = true;
                } else {
                    // An unknown folder yields null, which onPostExecute turns into a connection
                    // toast for remote volumes.
                    return null;
                }
            }
            // A bundled volume without a full license keeps only items not tied to a book (book <=
            // 0) and items of AppSingleton.INIT_WITH_BOOK. When nothing remains, null leads
            // onPostExecute to the purchase page.
            if (ret != null && AppSingleton.BUNDLED_VOLUME_NOT_LICENSED && !Licenses.hasAccessToEntireVolume(v.identifier) && v.identifier == AppSingleton.getDefaultStudyVolume()) {
                // Here we know we need to filter the content here b/c we are locked to one book of the Bible
                ArrayList<ResourceItem> arr = new ArrayList<>();
                for (ResourceItem item : ret) {
                    if (item.book <= 0 || item.book == AppSingleton.INIT_WITH_BOOK)
                        arr.add(item);
                }
                if (arr.size() < 1) {
                    ret = null;
                } else {
                    ret = arr.toArray(new ResourceItem[]{});
                }

            }
            // An empty array becomes null, so an empty folder is handled the same way as a missing
            // one.
            if (ret == null || ret.length != 0)
                return ret;
            else
                return null;
        }

        @Override
        protected void onPostExecute(final ResourceItem[] result) {
            Volume v = AppSingleton.getStudyVolume();
            // In a locked volume an empty result moves up one folder, starts another load and
            // opens the purchase page on top.
            if (result == null && AppSingleton.BUNDLED_VOLUME_NOT_LICENSED && v.identifier == AppSingleton.getDefaultStudyVolume() && !Licenses.hasAccessToEntireVolume(v.identifier) && getActivity() != null) {
                setFolderId(AppSingleton.getStudyVolume().getParentFolderId(getFolderId()));
                fillData();
                displayPurchaseResource();
            }
            // getActivity is checked because the task can finish after the fragment has been
            // detached.
            if (result != null && getActivity() != null) {
                ResourceArrayAdapter adapter = new ResourceArrayAdapter(getActivity(), R.layout.studyresources_row, result, false, devoFolder);
                setListAdapter(adapter);
                setDivider();
                if (calendarFolder) {
                    today.setVisibility(View.VISIBLE);
                    // showItem sets autoNavToToday when a folder is opened, so the first load of a
                    // calendar folder opens today's entry. Clearing it keeps later reloads from
                    // reopening it. The post waits until the list has been laid out.
                    if (autoNavToToday) {
                        today.post(() -> scrollToAndOpenToday(true));
                        autoNavToToday = false;
                    }
                } else {
                    today.setVisibility(View.GONE);
                }
                if (devoFolder) {
                    mainView.findViewById(R.id.clearCompleted).setVisibility(View.VISIBLE);
                    // Devotional folders scroll to one row before the last completed entry: lc 5
                    // selects row 4. A result of 0 means no match or the first row, and the list
                    // stays where it is.
                    int lc = adapter.getLastCompleted();
                    if (lc > 0)
                        getListView().setSelection(lc - 1);
                } else {
                    mainView.findViewById(R.id.clearCompleted).setVisibility(View.GONE);
                    // Returning to a folder restores the offset that showItem saved when leaving
                    // it. The entry is removed, so a later visit starts at the top.
                    Integer offset = lastOffset.get(getFolderId());
                    if (offset != null) {
                        getListView().setSelectionFromTop(offset, lastOffsetTop);
                        lastOffset.remove(getFolderId());
                        lastOffsetTop = 0;
                    }
                }
            }
            AppSingleton.dismissBusyDialog();
            // This can follow the license branch above as well, so a locked remote volume may show
            // both the purchase page and the toast.
            if (result == null && v.isRemote() && getActivity() != null) {
                AppSingleton.toastMessage(getActivity(), getString(R.string.error_connection_toast));
            }
        }
    }

    /**
     * Header modes. A page is shown: only the back button. Searching at the result root: back
     * button and search box. Searching inside a folder, or browsing below the root: back button
     * and folder label. Browsing at the root: search box only.
     */
    private void showBackButton(boolean showDetail) {
        if (showDetail) {
            backButton.setVisibility(View.VISIBLE);
            searchBox.setVisibility(View.GONE);
            folderLabel.setVisibility(View.GONE);
        } else {
            if (showingSearch) {
                backButton.setVisibility(View.VISIBLE);
                if (getFolderId() == 0) {
                    searchBox.setVisibility(View.VISIBLE);
                    folderLabel.setVisibility(View.GONE);
                } else {
                    searchBox.setVisibility(View.GONE);
// The folder label is the folder's title, or blank when the folder or its title is missing.
ResourceItem r = AppSingleton.getStudyVolume().getResource(getFolderId());
if (r!=null && r.title != null)
                    folderLabel.setText(r.title);
else
                    folderLabel.setText("");
                    folderLabel.setVisibility(View.VISIBLE);
                }
            } else if (getFolderId() == 0) {
                backButton.setVisibility(View.GONE);
                searchBox.setVisibility(View.VISIBLE);
                folderLabel.setVisibility(View.GONE);
            } else {
                backButton.setVisibility(View.VISIBLE);
                searchBox.setVisibility(View.GONE);
ResourceItem r = AppSingleton.getStudyVolume().getResource(getFolderId());
if (r!=null && r.title != null)
                folderLabel.setText(r.title);
else
                folderLabel.setText("");
                folderLabel.setVisibility(View.VISIBLE);
            }
        }
        // Re-enables the button that its own click handler disabled.
        if (backButton.getVisibility() == View.VISIBLE)
            backButton.setEnabled(true);
        // The Today button appears only over a calendar-sorted list, never while a page is shown,
        // and it can trigger the pending jump to today.
        if (!showDetail && sortBy == SortTypes.SortCalendar) {
            today.setVisibility(View.VISIBLE);
            if (autoNavToToday) {
                today.post(() -> scrollToAndOpenToday(true));
                autoNavToToday = false;
            }
        } else
            today.setVisibility(View.GONE);
    }

    /**
     * The checks run in order: folders, study notes, references and callouts, questions, local
     * HTML pages, web resources without a connection, and then everything else. A null item is
     * ignored.
     */
    private void showItem(final ResourceItem resource, boolean clearStack) {
        if (resource == null)
            return;
        if (resource.isOfType(ResourceItemType.ResourceItemTypeFolder)) {
            if (showingSearch) {
                // Before entering a folder, the list position is saved under the key the back
                // button will look up. While searching, that is SEARCH_CRUMB, and topSearchFolder
                // records the folder; each folder opened during search overwrites both.
                lastOffset.put(SEARCH_CRUMB, getListView().getFirstVisiblePosition());
                topSearchFolder = resource.identifier;
            } else
                lastOffset.put(getFolderId(), getListView().getFirstVisiblePosition());
            View v = getListView().getChildAt(0);
            // The pixel offset of the first visible row is saved as well, so setSelectionFromTop
            // can restore the exact scroll position.
            lastOffsetTop = (v == null) ? 0 : v.getTop();
            setFolderId(resource.identifier);
            autoNavToToday = true;
            fillData();
        } else if (resource.isOfType(ResourceItemType.ResourceItemTypeStudyNote)) {
            // Study notes navigate to their verse in the volume of the current reference. If
            // navigateTo throws, the verse is stored through AppSingleton instead. Either way the
            // parent then switches to tab 3.
            Reference ref = Reference.referenceWithBookChapterVerseVolume(resource.book, resource.chapter, resource.verse, AppSingleton.getReference().volume);
            try {
                ((ModeListener)getActivity()).navigateTo(ref, 0, true);
            } catch (Exception e) {
                AppSingleton.updateReference(resource.verse, 0);
                AppSingleton.setReference(ref);
            }
            getBrandingFragment().setTab(3);
        } else if (resource.isOfType(ResourceItemType.ResourceItemTypeReference) || resource.isOfType(ResourceItemType.ResourceItemTypeCallout)) {
            // References and callouts are navigated to from the drawer with the second argument
            // true, unlike devo and bible links in onListItemClick.
            Reference ref = Reference.referenceWithBookChapterVerseVolume(resource.book, resource.chapter, resource.verse, AppSingleton.getReference().volume);
            ((ModeListener)getActivity()).navigateToFromDrawer(ref, true);
        } else if (resource.isOfType(ResourceItemType.ResourceItemTypeQuestion)) {
            // Questions are drawn by the parent fragment into this fragment's own view.
            getBrandingFragment().showQuestion((ViewGroup) getView(), resource);
        } else if (resource.filename != null && resource.filename.endsWith(".html") && !resource.filename.startsWith("http")) {
            // Local HTML pages put the header into detail mode before anything is loaded.
            showBackButton(true);

            Volume volume = AppSingleton.getStudyVolume();
            if (volume.isRemote()) {
                // Get the local copy from the cache directory
                File localPath = new File(Disk.getTempFolder(),resource.volumeIdentifier + "-" + resource.filename.replace("/", "-"));
                // Remote pages are cached in the temp folder as "<volume>-<filename>", with every
                // slash in the filename replaced by a dash: volume 7 and "articles/intro.html"
                // give "7-articles-intro.html".
                if (!localPath.exists()) {
                    // After a successful download showItem runs again, finds the cached file and
                    // carries on to open the page. When the file is still missing, a connection
                    // toast is shown.
                    class DownloadFileTask extends AsyncTask<Void, Void, Void> {
                        private String url;
                        private File localPath;
                        private ResourceItem item;
                        private boolean clearStack;
                        DownloadFileTask(ResourceItem i, String u, File lp, boolean c) { this.url = u; this.localPath = lp; this.item = i; clearStack = c;}
                        protected Void doInBackground(Void... v) {
                            Http.getFile(url, localPath);
                            return null;
                        }
                        protected void onPostExecute(Void result) {
                            if (localPath.exists())
                                showItem(item, clearStack);
else
    AppSingleton.toastMessage(getActivity(), getString(R.string.error_connection_toast));
                        }
                    }
                    // The download URL is REMOTE_BASEPATH/<volume>/data/<filename>; the method
                    // returns until the download has finished.
                    DownloadFileTask task = new DownloadFileTask(resource, AppSingleton.REMOTE_BASEPATH + "/" + volume.identifier + "/data/" + resource.filename, localPath, clearStack);
                    task.executeOnExecutor(AppSingleton.getExecutor());
                    return;
                }
            }

            // Remove all child fragments
            if (clearStack) {
                // Each child page is removed in its own transaction with a hold animation, so the
                // new page appears without a slide-out.
                for (Fragment f : getChildFragmentManager().getFragments()) {
                    FragmentTransaction t = getChildFragmentManager().beginTransaction();
                    t.setCustomAnimations(R.anim.hold, R.anim.hold);
                    t.remove(f);
                    t.commit();
                }
            }

            // If instance exists in stack, remove all above it. Otherwise create it and add to top of stack
            if (getChildFragmentManager().findFragmentByTag(resource.identifier + "" ) != null) {
                // Each page is tagged with its resource id. If this id is already stacked, the
                // pages above it are removed from the top down until the tagged one is reached.
                for (int i = getChildFragmentManager().getFragments().size()-1; i >= 0; i--) {
                    Fragment f = getChildFragmentManager().getFragments().get(i);
                    if (f.getTag() != null && f.getTag().equalsIgnoreCase(resource.identifier + "")) {
                        break;
                    } else {
                        FragmentTransaction t = getChildFragmentManager().beginTransaction();
                        t.setCustomAnimations(R.anim.hold, R.anim.push_right);
                        t.remove(f);
                        t.commit();
                    }
                }
            } else {
                // A new page is added on top, tagged with the id. commitAllowingStateLoss lets
                // this run even after state is saved, as can happen when a download finishes late.
                FragmentTransaction t = getChildFragmentManager().beginTransaction();
                HtmlFragment f = new HtmlFragment();
                f.setListener(this);
                f.loadPage(resource);
                t.setCustomAnimations(R.anim.pull_left, R.anim.hold);
                t.add(R.id.htmlResource, f, resource.identifier + "");
                t.commitAllowingStateLoss();
            }
            // While a page is shown, the drawer and its close button span the full display width;
            // the back button shrinks them again.
            getBrandingFragment().setCloseButton(AppSingleton.getDisplayWidth());
            getBrandingFragment()._listener.setDrawerWidth(AppSingleton.getDisplayWidth());

        } else if (resource.filename.startsWith("http") && !AppSingleton.isDataConnected(getActivity())) {
            // Web resources need a data connection; without one, a message naming the resource is
            // shown instead.
            AppSingleton.createMsgDialog(getActivity(), getString(R.string.network_required), getString(R.string.connect_to_internet) + " " + resource.title + ".");
        } else {
            // Every remaining type is opened by AppSingleton.showResource.
            AppSingleton.showResource(getActivity(), resource);
        }

    }
    /**
     * Set when a folder is opened and cleared once today's entry has been opened, so only the
     * first calendar load opens it automatically.
     */
    private boolean autoNavToToday = true;
    // Maps the current day of year to its row in the calendar list, adjusting for leap years.
    private void scrollToAndOpenToday(boolean showItem) {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_YEAR)-1;
        int arr = ((ResourceArrayAdapter)getListAdapter()).getNumItems();
        // In a leap year with a 365-row list, 1 March (day 60 after the -1) drops to row 59, which
        // is that list's 1 March. In a common year with a 366-row list, 1 March (day 59) moves to
        // row 60, past the 29 February row.
        if (cal instanceof GregorianCalendar && ((GregorianCalendar) cal).isLeapYear(cal.get(Calendar.YEAR))) {
            if (arr == 365 && day >= 59)
                day--;
        } else if (arr > 365 && day >= 59)
            day++;

        getListView().setSelection(day);
        if (showItem) {
            ResourceItem item = (ResourceItem)getListAdapter().getItem(day);
            Reference ref = null;
            if (item.isOfType(ResourceItemType.ResourceItemTypeLink) && item.link != null) {
                if (item.link.startsWith("devo://") || item.link.startsWith("bible://"))
                    ref = Reference.referenceWithUri(item.link);
                else
                    item = AppSingleton.getStudyVolume().getResource(Integer.parseInt(item.link));
            }
            if (ref == null)
                showItem(item, true);
        }
    }

    private void doSearch() {
        // An empty box does nothing. Otherwise a busy dialog stays up until
        // ResourceSearchTask.onPostExecute dismisses it.
        if (searchBox.getText().length() <= 0) return;
        AppSingleton.showBusyDialog(getActivity(), getString(R.string.searching));
        // Search mode is entered before the header is redrawn, so showBackButton adds the back
        // button next to the search box.
        showingSearch = true;
        showBackButton(false);
        ResourceSearchTask task = new ResourceSearchTask();
        task.executeOnExecutor(AppSingleton.getExecutor(), searchBox.getText().toString());
    }

    void setComplete(int id, boolean isComplete) {
        ((ResourceArrayAdapter)getListView().getAdapter()).setComplete(id, isComplete);
        askReminder();
    }

    public void repaint() {
        ListView l = (ListView) mainView.findViewById(android.R.id.list);
        // Background, label and search text colors follow the night_mode pref. The divider and
        // rows are redrawn to match.
        if (Prefs.boolGet("night_mode")) {
            mainView.setBackgroundColor(Color.BLACK);
            l.setBackgroundColor(Color.BLACK);
            folderLabel.setTextColor(Color.WHITE);
            searchBox.setTextColor(Color.WHITE);
            searchBox.setHintTextColor(Color.LTGRAY);
        } else {
            mainView.setBackgroundColor(Color.WHITE);
            l.setBackgroundColor(Color.WHITE);
            folderLabel.setTextColor(Color.BLACK);
            searchBox.setTextColor(Color.BLACK);
            searchBox.setHintTextColor(Color.DKGRAY);
        }
        setDivider();
        // The first paint loads the folder. Later paints only rebind the visible rows, so the row
        // colors follow the theme.
        if (AppSingleton.getStudyVolume() != null && getListView() != null) {
            if (getListView().getAdapter() == null)
                fillData();
            else {
                getListView().invalidateViews();
            }
        }
    }
    // Members, getters and setters
    private View mainView;
    private TextView folderLabel;
    private Button today;
    private ImageButton backButton;
    private EditText searchBox;
    /**
     * Written by ResourceLoadTask and reset when returning to search results. It is read by the
     * adapter constructor, getView, showBackButton and setDivider.
     */
    private SortTypes sortBy = SortTypes.SortNone;
    /**
     * Id of the folder opened from the search results, or -1 when there is none. It tells the back
     * button when to return to the result list.
     */
    private int topSearchFolder = -1;
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Integer> lastOffset = new HashMap<>();
    /**
     * One pixel offset shared by all entries, because only the list being returned to needs it; it
     * is reset to 0 after each restore.
     */
    private int lastOffsetTop = 0;
    private void hideKeyboard() {
        Activity a = getActivity();
        if (a != null) {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden through the search box's window token, and focus is cleared
            // even when no activity is attached.
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
        searchBox.clearFocus();
    }
    private void showKeyboard() {
        Activity a = getActivity();
        if (a != null) {
            InputMethodManager manager = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(searchBox, 0);
        }
    }
    private int getFolderId() {
        // The folder being browsed is stored in Prefs under a key per volume, so each volume
        // reopens where it was left. Folder id 0 is treated as the root.
        return Prefs.intGet("show_branding_folder" + getBrandingFragment().currentVolumeID);
    }
    private void setFolderId(int folderId) {
        Prefs.intSet("show_branding_folder" + getBrandingFragment().currentVolumeID, folderId);
    }
    private void fillData() {
        // Non-root folders show a busy dialog, which ResourceLoadTask.onPostExecute dismisses; the
        // root loads without one.
        showBackButton(false);
        if (getFolderId() != 0)
            AppSingleton.showBusyDialog(getActivity(), getString(R.string.loading));
        ResourceLoadTask task = new ResourceLoadTask();
        task.executeOnExecutor(AppSingleton.getExecutor(), searchBox.getText().toString());
    }
    private void displayPurchaseResource() {
        // Builds a stand-alone item with PURCHASE_STUDY_BIBLE_ID and the volume's name. It loads
        // into the page already shown, or adds a new one that replaces the container's page, then
        // widens the drawer like showItem does.
        showBackButton(true);
        Volume volume = AppSingleton.getStudyVolume();
        ResourceItem resource = new ResourceItem();
        resource.identifier = AppSingleton.PURCHASE_STUDY_BIBLE_ID;
        resource.volumeIdentifier = volume.identifier;
        resource.title = volume.name;
        Fragment f = getChildFragmentManager().findFragmentById(R.id.htmlResource);
        if (f != null && f.isAdded()) {
            HtmlFragment h = (HtmlFragment) f;
            h.loadPage(resource);
        } else {
            FragmentTransaction t = getChildFragmentManager().beginTransaction();
            HtmlFragment h = new HtmlFragment();
            h.setListener(this);
            h.loadPage(resource);
            t.setCustomAnimations(R.anim.pull_left, R.anim.hold);
            t.replace(R.id.htmlResource, h);
            t.commit();
        }
        getBrandingFragment().setCloseButton(AppSingleton.getDisplayWidth());
        getBrandingFragment()._listener.setDrawerWidth(AppSingleton.getDisplayWidth());
    }
    private void setDivider() {
        ListView l = mainView.findViewById(android.R.id.list);
        if (Prefs.boolGet("night_mode")) {
            // Calendar-sorted lists get a plain one-pixel color line; other lists use the themed
            // flat divider drawable.
            if (sortBy == SortTypes.SortCalendar)
                l.setDivider(new ColorDrawable(0xFF666666));
            else
                l.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.flat_divider_nightmode, null));
            l.setDividerHeight(AppSingleton.getRealPixels(1));
        } else {
            if (sortBy == SortTypes.SortCalendar)
                l.setDivider(new ColorDrawable(Color.LTGRAY));
            else
                l.setDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.flat_divider, null));
            l.setDividerHeight(AppSingleton.getRealPixels(1));
        }
    }
    private BrandingFragment getBrandingFragment() {
        return (BrandingFragment) getParentFragment();
    }
    /**
     * Lists with more than five sections get an always-visible fast scroller. The scroller is
     * toggled off and on around a reflective call to onChanged on AbsListView's private
     * mDataSetObserver, so the section list is rebuilt. Any failure there is only logged.
     */
    private void setListAdapter(final ResourceArrayAdapter adapter) {
        super.setListAdapter(adapter);
        if (adapter.hasFastIndexer()) {
            try {
                getListView().setFastScrollEnabled(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Field mFastScrollerField = AbsListView.class.getDeclaredField("mDataSetObserver");
                    Class observerClass = Class.forName("android.database.DataSetObserver");
                    mFastScrollerField.setAccessible(true);
                    Object fastScroller = mFastScrollerField.get(getListView());
                    if (fastScroller != null) {
                        Method updateLayout = observerClass.getMethod("onChanged");
                        updateLayout.setAccessible(true);
                        updateLayout.invoke(fastScroller);
                    }
                }
                getListView().setFastScrollEnabled(true);
            } catch (Exception e) {
                Log.d("Lanmeria", "Error in fast scroller update " + e.getMessage());
            }
            getListView().setFastScrollAlwaysVisible(true);
        } else {
            getListView().setFastScrollEnabled(false);
            getListView().setFastScrollAlwaysVisible(false);
        }
    }

    /**
     * Binds resource rows to either the calendar or the study layout, tracks devotional completion
     * marks, and implements SectionIndexer for the fast scroller from sections and alphaIndexer.
     */
    public class ResourceArrayAdapter extends ArrayAdapter<ResourceItem> implements SectionIndexer {

        ResourceArrayAdapter(Context context, int resource, ResourceItem[] objects, boolean sl, boolean isDevo) {
            super(context, resource, objects);
            this.resArray = objects;
            this.devoFolder = isDevo;
            alphaIndexer = new SparseIntArray();
            sections = new ArrayList<>();
            showSectionLabels = sl;
            completed = studyVolume.getCompleted();
            // Search results, which show section labels, and lists of 25 items or fewer get no
            // fast-scroll sections.
            if (showSectionLabels || objects.length <= 25)
                return;
            char lastFirst = '\0';
            String lastStart = "";
            if (sortBy == SortTypes.SortAlpha) {
                boolean calendar = false;
                // An alphabetical list of 365 or 366 items whose first title starts with "Jan" is
                // indexed by month instead of by letter.
                if ((objects.length == 365 || objects.length == 366) && resArray[0].title.startsWith("Jan"))
                    calendar = true;
                for (int i = 0; i < objects.length; i++) {
                    if (objects[i].title == null)
                        continue;
                    if (!calendar) {
                        // Index sections by the first letter found in each title
                        int length = objects[i].title.length();
                        // Uses the first A-Z letter in the title, skipping any leading characters
                        // that are not letters, so "\"Zeal\"" files under Z. A title with no Latin
                        // letter starts no section.
                        char ch = Character.toUpperCase(objects[i].title.charAt(0));
                        int pos = 1;
                        while ((ch < 'A' || ch > 'Z') && pos < length) {
                            ch = Character.toUpperCase(objects[i].title.charAt(pos));
                            pos++;
                        }
                        if (ch == lastFirst)
                            continue;
                        if (ch >= 'A' && ch <= 'Z') {
                            alphaIndexer.put(sections.size(), i);
                            sections.add("" + ch);
                            lastFirst = ch;
                        }
                    } else {
                        // Index sections by the month abbreviation at the start of each title
                        String cur = objects[i].title.substring(0, 3);
                        // Each new 3-character prefix starts a section. Titles shorter than 3
                        // characters make substring throw.
                        if (cur.compareTo(lastStart) != 0) {
                            alphaIndexer.put(sections.size(), i);
                            sections.add(" " + cur + " ");
                            lastStart = cur;
                        }
                    }
                }
            } else if (sortBy == SortTypes.SortBible) {
                int lastBook = -1;
                for (int i = 0; i < objects.length; i++) {
                    // A section starts at each change of book, labelled with the book
                    // abbreviation; book 0 gets an empty label.
                    if (objects[i].book != lastBook) {
                        alphaIndexer.put(sections.size(), i);
                        if (objects[i].book == 0)
                            sections.add("");
                        else
                            sections.add(" " + AppSingleton.getReference().volume.getAbbreviation(objects[i].book) + " ");
                        lastBook = objects[i].book;
                    }
                }
            } else if ((sortBy == SortTypes.SortCalendar && objects.length > 100) || (isDevo && (objects.length == 365 || objects.length == 366))) {
                // Calendar logic
                sections.add(" Jan ");
                // Calendar sections have fixed start rows built from month lengths, with March
                // starting at 60 only for a 366-item list. For 365 items: Feb 31, Mar 59, Apr 90,
                // May 120, Nov 304.
                sections.add(" Feb ");
                sections.add(" Mar ");
                sections.add(" Apr ");
                sections.add(" May ");
                sections.add(" Jun ");
                sections.add(" Jul ");
                sections.add(" Aug ");
                sections.add(" Sep ");
                sections.add(" Oct ");
                sections.add(" Nov ");
                sections.add(" Dec ");
                alphaIndexer = new SparseIntArray();
                alphaIndexer.put(0, 0);
                alphaIndexer.put(1, 31);
                if (objects.length == 366)
                    alphaIndexer.put(2, 60);
                else
                    alphaIndexer.put(2, 59);
                alphaIndexer.put(3, alphaIndexer.get(2) + 31);
                alphaIndexer.put(4, alphaIndexer.get(3) + 30);
                alphaIndexer.put(5, alphaIndexer.get(4) + 31);
                alphaIndexer.put(6, alphaIndexer.get(5) + 30);
                alphaIndexer.put(7, alphaIndexer.get(6) + 31);
                alphaIndexer.put(8, alphaIndexer.get(7) + 31);
                alphaIndexer.put(9, alphaIndexer.get(8) + 30);
                alphaIndexer.put(10, alphaIndexer.get(9) + 31);
                alphaIndexer.put(11, alphaIndexer.get(10));
            }
        }

        /**
         * The fast scroller is shown only with more than five sections, which the fixed twelve
         * calendar sections always exceed.
         */
        boolean hasFastIndexer() {
            return sections.size() > 5;
        }

        boolean isDevoFolder() {
            return devoFolder;
        }

        int getLastCompleted() {
            // Finds the most recently modified userItems row of the queried type for this volume.
            // It returns the list index of the row whose identifier, or link target, matches that
            // row's parentId, or 0 when there is none.
            String sql = "select parentId from userItems where type = ? and volumeID = ? order by modified desc limit 1;";
            String[] binds = new String[] {"6", AppSingleton.getStudyVolume().identifier + ""};
            Cursor c = AppSingleton.getUserDB().rawQuery(sql, binds);
            c.moveToFirst();
            String consider = "";
            if (!c.isAfterLast()) {
                int resourceID = c.getInt(0);
                consider = "devo://" + studyVolume.identifier + "/" + resourceID;
                for (int i = 0; i < resArray.length; i++) {
                    int iid = getIdentifier(resArray[i]);
                    if (resourceID == iid)
                        return i;
                }
            }
            return 0;
        }

        /**
         * For each row, resolving links to their target id, removes the completion key from
         * completed and deletes the stored record through Completed.deleteDevoCompleted, then
         * redraws the rows.
         */
        void clearCompleted() {
            int id = studyVolume.identifier;
            for (ResourceItem r : resArray) {
                String toRemove = "devo://" + id + "/" + getIdentifier(r);
                if (completed.contains(toRemove)) {
                    int index = completed.indexOf(toRemove);
                    if (index >= 0)
                        completed.remove(index);
                    Completed.deleteDevoCompleted(id, getIdentifier(r));
                }
            }
            getListView().invalidateViews();
        }

        void setComplete(int id, boolean bCompleted) {
            // Adding a key that is already present does nothing, so the analytics event is logged
            // only when an entry first becomes complete.
            String str = "devo://" + studyVolume.identifier + "/" + id;
            if (bCompleted) {
                if (!completed.contains(str)) {
                    completed.add(str);
                    FireBaseEvents.logEvent(getActivity(), "branding", "check-resource-completed", studyVolume.identifier + "-" + id);
                }
            } else {
                int index = completed.indexOf(str);
                if (index >= 0)
                    completed.remove(index);
            }
            getListView().invalidateViews();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Calendar-sorted folders use the calendar row layout for every row; all other lists
            // use the study layout.
            if (sortBy == SortTypes.SortCalendar)
                return getCalendarView(position, convertView, parent);
            return getStudyResourcesView(position, convertView, parent);
        }
        private View getCalendarView(int position, View convertView, ViewGroup parent) {
            ResourceItem row = this.resArray[position];
            // Recycled views are tagged with their layout name. A view tagged for the other layout
            // is discarded so it is not bound to the wrong layout.
            if (convertView != null) {
                String cal = (String)convertView.getTag();
                if (cal != null && cal.compareTo("cal") != 0)
                    convertView = null;
            }
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.calendar_row, parent, false);
                convertView.setTag("cal");
            }
            TextView title = (TextView) convertView.findViewById(R.id.title);
            TextView label = (TextView) convertView.findViewById(R.id.dateLabel);
            // Completed days get the darker label background. The key uses the row's own volume
            // and id, not a link target.
            if (completed.contains("devo://" + row.volumeIdentifier + "/" + row.identifier)) {
                label.setBackgroundColor(0xffa7a7a7);
            } else {
                label.setBackgroundColor(0xffd7d7d7);
            }
            title.setText(row.title);
            // The caption's first word is cut to three letters and shown above the second word:
            // "January 5" becomes "Jan" and "5" on two lines. The first word needs at least three
            // characters.
            String toks[] = row.caption.split(" ");
            if (toks.length >= 2)
                label.setText(toks[0].substring(0, 3) + "\n" + toks[1]);
            if (Prefs.boolGet("night_mode"))
                title.setTextColor(Color.WHITE);
            else
                title.setTextColor(Color.BLACK);
            return convertView;
        }

        private Integer getIdentifier(ResourceItem row) {
            try {
                int identifier = row.identifier;
                // retrieve the linkee
                if (row.types.get(0) == ResourceItemType.ResourceItemTypeLink && row.link != null)
                    identifier = Integer.parseInt(row.link);

                return identifier;
            } catch (Exception e)  {
                e.printStackTrace();
                return 0;
            }
        }

        private View getStudyResourcesView(int position, View convertView, ViewGroup parent) {
            boolean theme = Prefs.boolGet("night_mode");
            View rowView = convertView;
            // Only views tagged "study" are reused, and every visibility and color below is set
            // again because rows are recycled.
            if (rowView != null) {
                String s = (String)rowView.getTag();
                if (s != null && s.compareTo("study") != 0)
                    rowView = null;
            }
            TextView titleView;
            TextView descView;
            NetworkImageView thumbView;
            ImageView imgType;
            TextView sectionView;
            if (rowView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.studyresources_row, parent, false);
                rowView.setTag("study");
            }
            rowView.setEnabled(true);
            if (theme)
                rowView.findViewById(R.id.cellBackground).setBackgroundColor(Color.BLACK);
            else
                rowView.findViewById(R.id.cellBackground).setBackgroundColor(Color.WHITE);
            String title = null;
            String desc = null;
            final ResourceItem row = this.resArray[position];
            if (row != null) {
                // Rows whose file is a web address show the streaming marker, with a blue icon in
                // night mode.
                if (row.filename != null && row.filename.startsWith("http")) {
                    rowView.findViewById(R.id.content_streaming).setVisibility(View.VISIBLE);
                    if (theme)
                        ((ImageView)rowView.findViewById(R.id.content_streaming)).setImageResource(R.drawable.streaming_blue);
                } else
                    rowView.findViewById(R.id.content_streaming).setVisibility(View.GONE);
                titleView = (TextView) rowView.findViewById(R.id.title);
                descView = (TextView) rowView.findViewById(R.id.description);
                thumbView = (NetworkImageView) rowView.findViewById(R.id.thumbnail);
                imgType = (ImageView) rowView.findViewById(R.id.imgtype);
                sectionView = (TextView) rowView.findViewById(R.id.section_title);
                rowView.findViewById(R.id.devoComplete).setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                descView.setVisibility(View.VISIBLE);
                imgType.setColorFilter(getBrandingFragment().getTabColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);

                if (theme) {
                    titleView.setTextColor(Color.WHITE);
                    descView.setTextColor(0xFFDDDDDD);
                } else {
                    titleView.setTextColor(Color.BLACK);
                    descView.setTextColor(0xFF888888);
                }
                thumbView.setVisibility(View.VISIBLE);
                sectionView.setVisibility(View.VISIBLE);
                // Section labels show only in search results, and only on rows that
                // ResourceSearchTask marked as the top of their type's run.
                if (showSectionLabels) {
                    if (row.isSectionTop)
                        sectionView.setVisibility(View.VISIBLE);
                    else
                        sectionView.setVisibility(View.GONE);
                } else
                    sectionView.setVisibility(View.GONE);
                ResourceItemType firstType = row.types.get(0);
                title = row.title;
                // Study notes with a chapter are titled "Book c:v", extended with " - end" when
                // the range spans verses. Book-level notes use the book name and the book's first
                // verse as description.
                if (firstType == ResourceItemType.ResourceItemTypeStudyNote) {
                    if (row.book <= 0) {
                        // no op
                    } else if (row.chapter > 0) {
                        title = AppSingleton.getReference().volume.getBookName(row.book) + " " + row.chapter + ":" + row.verse;
                        if (row.endVerse > 0 && row.verse != row.endVerse)
                            title += " - " + row.endVerse;
                        desc = AppSingleton.getHtmlSpannedStringFromString(row.textData);
                    } else {
                        title = "" + AppSingleton.getReference().volume.getBookName(row.book);
                        desc = AppSingleton.getReference().getBible().getVerse(row.book, 1, 1);
                    }
                } else if (firstType == ResourceItemType.ResourceItemTypeReference) {
                    // A reference that already has a title gets "Book c:v - " before its verse
                    // text. One without a title uses the reference itself as the title.
                    String ref = "";
                    if (title != null)
                        ref = AppSingleton.getReference().volume.getBookName(row.book) + " " + row.chapter + ":" + row.verse + " - ";
                    else {
                        title = AppSingleton.getReference().volume.getBookName(row.book) + " " + row.chapter + ":" + row.verse;
                        if (row.endVerse > 0)
                            title += " - " + row.endVerse;
                    }
                    if (row.verseText != null)
                        desc = ref + row.verseText;
                    else
                        desc = ref + AppSingleton.getReference().getBible().getVerse(row.book, row.chapter, row.verse);
                } else if (row.book >= 1 && row.chapter >= 1 && row.verse >= 1) {
                    // Other items tied to a full book, chapter and verse show that reference as
                    // their description.
                    desc = AppSingleton.getReference().volume.getBookName(row.book) + " " + row.chapter + ":" + row.verse;
                }
                // A row with no title gets a title built from its reference and the bookmark icon
                // and label.
                if (title == null) {
                    if (row.chapter > 0) {
                        title = AppSingleton.getReference().volume.getBookName(row.book) + " " + row.chapter + ":" + row.verse;
                        if (row.endVerse > 0)
                            title += " - " + row.endVerse;
                    } else
                        title = "" + AppSingleton.getReference().volume.getBookName(row.book);
                    imgType.setImageResource(R.drawable.res_icon_bookmark);
                    sectionView.setText(getString(R.string.bookmarks));
                } else {
                    // The icon and section label come from setTitleIcon. An empty title hides the
                    // title view.
                    setTitleIcon(rowView, row, title, imgType, sectionView);

                    if (title.length() > 0)
                        titleView.setText(title);
                    else
                        titleView.setVisibility(View.GONE);
                    // Without a description the title takes a fixed height of getRealPixels(40).
                    // Otherwise it wraps its content again, since a recycled row may still carry
                    // the fixed height.
                    if (desc == null) {
                        descView.setVisibility(View.GONE);
                        ViewGroup.LayoutParams p = titleView.getLayoutParams();
                        p.height = AppSingleton.getRealPixels(40);
                        titleView.setLayoutParams(p);
                    } else {
                        descView.setText(desc);
                        ViewGroup.LayoutParams p = titleView.getLayoutParams();
                        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        titleView.setLayoutParams(p);
                    }
                    try {
                        // Articles never show thumbnails. Remote volumes use the cached temp file,
                        // or load the image from its URL into that file. Local volumes read the
                        // thumbnail from resources, and running out of memory only hides the
                        // image.
                        if (firstType == ResourceItemType.ResourceItemTypeArticle) {
                            thumbView.setVisibility(View.GONE);
                            thumbView.setImageDrawable(null);
                        } else if (row.hasThumbnail()) {
                            if (studyVolume.isRemote()) {
                                File localPath = row.getTempFile();
                                if (localPath.exists()) {
                                    thumbView.setImageDrawable(new BitmapDrawable(getResources(), localPath.getPath()));
                                } else {
                                    String url = row.getThumbnailURL();
                                    thumbView.loadNetworkImage(rowView, url, localPath, 4);
                                }
                            } else {
                                thumbView.setImageDrawable(row.getThumbnail(getResources()));
                            }
                        } else {
                            thumbView.setVisibility(View.GONE);
                            thumbView.setImageDrawable(null);
                        }
                    } catch (OutOfMemoryError e) {
                        thumbView.setVisibility(View.GONE);
                    }
                }
            }
            return rowView;
        }

        private void setTitleIcon(View rowView, ResourceItem row, String title, ImageView imgType, TextView sectionView) {
            // The icon and section label follow the row's first type.
            switch (row.types.get(0)) {
                case ResourceItemTypeReference:
                    imgType.setImageResource(R.drawable.res_icon_bookmark);
                    sectionView.setText(getString(R.string.bookmarks));
                    break;
                case ResourceItemTypeArticle:
                    sectionView.setText(getString(R.string.articles));
                    imgType.setImageResource(R.drawable.res_icon_article);
                    if (devoFolder) {
                        if (completed.contains("devo://" + studyVolume.identifier + "/" + row.identifier))
                            rowView.findViewById(R.id.devoComplete).setVisibility(View.VISIBLE);
                    }
                    break;
                case ResourceItemTypeChart:
                    imgType.setImageResource(R.drawable.res_icon_chart);
                    sectionView.setText(getString(R.string.charts));
                    break;
                case ResourceItemTypeFile:
                    imgType.setImageResource(R.drawable.res_icon_article);
                    sectionView.setText(getString(R.string.files));
                    break;
                case ResourceItemTypeFolder:
                    // Root folders pick an icon by a case-insensitive match on their English
                    // title, with the folder icon as default. Only rows marked as a section top
                    // get the topics label.
                    if (getFolderId() == 0) {
                        if (title.equalsIgnoreCase("Maps"))
                            imgType.setImageResource(R.drawable.res_icon_globe);
                        else if (title.equalsIgnoreCase("Charts"))
                            imgType.setImageResource(R.drawable.res_icon_chart);
                        else if (title.equalsIgnoreCase("Images"))
                            imgType.setImageResource(R.drawable.res_icon_picture);
                        else if (title.equalsIgnoreCase("Videos"))
                            imgType.setImageResource(R.drawable.res_icon_tv);
                        else if (title.equalsIgnoreCase("Interactive"))
                            imgType.setImageResource(R.drawable.res_icon_hand);
                        else if (title.equalsIgnoreCase("Timelines"))
                            imgType.setImageResource(R.drawable.res_icon_star);
                        else if (title.equalsIgnoreCase("Articles"))
                            imgType.setImageResource(R.drawable.res_icon_article);
                        else if (title.equalsIgnoreCase("Topics"))
                            imgType.setImageResource(R.drawable.res_icon_pushpin);
                        else if (title.equalsIgnoreCase("Questions"))
                            imgType.setImageResource(R.drawable.res_icon_question);
                        else if (title.equalsIgnoreCase("Calendar"))
                            imgType.setImageResource(R.drawable.res_icon_calendar);
                        else if (title.equalsIgnoreCase("Scriptures"))
                            imgType.setImageResource(R.drawable.res_icon_book);
                        else if (title.equalsIgnoreCase("Top 100 Questions"))
                            imgType.setImageResource(R.drawable.res_icon_question_top100);
                        else
                            imgType.setImageResource(R.drawable.res_icon_folder);
                        if (row.isSectionTop)
                            sectionView.setText(getString(R.string.topics));
                    } else {
                        imgType.setImageResource(R.drawable.res_icon_folder);
                        sectionView.setText(getString(R.string.folders_label));
                    }
                    break;
                case ResourceItemTypeImage:
                    imgType.setImageResource(R.drawable.res_icon_picture);
                    sectionView.setText(getString(R.string.images));
                    break;
                case ResourceItemTypeInteractive:
                    imgType.setImageResource(R.drawable.res_icon_hand);
                    sectionView.setText(getString(R.string.interactives));
                    break;
                case ResourceItemTypeMap:
                    imgType.setImageResource(R.drawable.res_icon_globe);
                    sectionView.setText(getString(R.string.maps));
                    break;
                case ResourceItemTypeTimeline:
                    imgType.setImageResource(R.drawable.res_icon_star);
                    sectionView.setText(getString(R.string.timelines));
                    break;
                case ResourceItemTypeVideo:
                    imgType.setImageResource(R.drawable.res_icon_tv);
                    sectionView.setText(getString(R.string.videos));
                    break;
                case ResourceItemTypeStudyNote:
                    imgType.setImageResource(R.drawable.res_icon_paperclip);
                    sectionView.setText(getString(R.string.study_notes));
                    break;
                case ResourceItemTypeQuestion:
                    imgType.setImageResource(R.drawable.res_icon_question);
                    sectionView.setText(getString(R.string.questions));
                    break;
                case ResourceItemTypeCallout:
                    imgType.setImageResource(R.drawable.res_icon_article);
                    sectionView.setText(getString(R.string.highlights));
                    break;
                case ResourceItemTypeIntroduction:
                    imgType.setImageResource(R.drawable.res_icon_article);
                    sectionView.setText(getString(R.string.introductions));
                    break;
                case ResourceItemTypeLink:
                    // Devotional links get the pushpin icon. Other links must hold a numeric id of
                    // an existing resource, whose own type then picks the icon through recursion.
                    if (row.link.startsWith("devo://")) {
                        imgType.setImageResource(R.drawable.res_icon_pushpin);
                        sectionView.setText(getString(R.string.devotionals));
                    } else {
                        ResourceItem linkee = AppSingleton.getStudyVolume().getResource(Integer.parseInt(row.link));
                        setTitleIcon(rowView, linkee, title, imgType, sectionView);
                    }
                    break;
                default:
                    imgType.setImageResource(R.drawable.res_icon_folder);
                    sectionView.setText(getString(R.string.miscellaneous));
                    break;
            }
        }

        @Override
        public int getPositionForSection(int i) {
            // SparseIntArray.get returns 0 for a section that was never indexed, so unknown
            // sections scroll to the top.
            try {
                return alphaIndexer.get(i);
            } catch (Exception ignored) {}
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sections.toArray(new String[0]);
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns the section just before the first section start greater than the position.
            // With the 365-day calendar index, position 100 is below May's 120, so 3 (April) is
            // returned. Positions past the last start return the section count.
            for (int i=1; i < alphaIndexer.size(); i++)
                if (position < alphaIndexer.get(alphaIndexer.keyAt(i)))
                    return i-1;
            return alphaIndexer.size();
        }

        ResourceItem getNextArticle(ResourceItem article) {
            // Returns the first article after the row whose id matches, in list order. It returns
            // null when there is none or the id is not in the list.
            boolean doNext = false;
            for (ResourceItem a : resArray) {
                if (doNext) {
                    if (a.isOfType(ResourceItemType.ResourceItemTypeArticle))
                        return a;
                } else if (a.identifier == article.identifier)
                    doNext = true;
            }
            return null;
        }

        /**
         * Used by scrollToAndOpenToday to tell 365-row lists from 366-row ones.
         */
        int getNumItems() {
            return resArray.length;
        }

        ResourceItem getPreviousArticle(ResourceItem article) {
            // Scans backwards, the mirror of getNextArticle: the nearest article before the
            // matching row, or null.
            boolean doPrevious = false;
            for (int i = resArray.length-1; i >= 0; i--) {
                if (doPrevious) {
                    if (resArray[i].isOfType(ResourceItemType.ResourceItemTypeArticle))
                        return resArray[i];
                } else if (resArray[i].identifier == article.identifier)
                    doPrevious = true;
            }
            return null;
        }

        private ArrayList<String> completed;
        /**
         * The volume is captured when the adapter is created, and completion keys and thumbnail
         * loading use this volume.
         */
        private Volume studyVolume = AppSingleton.getStudyVolume();
        private ResourceItem[] resArray;
        private boolean devoFolder;
        /**
         * Maps a section index to the first row of that section; getPositionForSection and
         * getSectionForPosition read it.
         */
        private SparseIntArray alphaIndexer;
        private ArrayList<String> sections;
        private boolean showSectionLabels;
    }

}
