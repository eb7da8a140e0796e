/*
 * Shows the introduction page of the current book from the study volume in a LinkView, reloading
 * only when the book or the font_percent preference changes. loadView records the new book and
 * font size, sets the night-mode background and starts LoadIntroTask. The task builds HTML in the
 * background: a purchase prompt, an error paragraph, or the introduction file read locally or from
 * the remote base path, with font size, script name and night colors patched in. It also moves
 * Heatmap viewing from the old item to the new one, and onPostExecute loads the HTML into the view
 * or shows a toast.
 */
package com.lanmeria.bible.branding;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lanmeria.bible.R;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Licenses;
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
import java.util.Locale;

public class BrandingIntroFragment extends LanmeriaFragment implements LinkViewListener {

    /**
     * The introduction item last loaded. getItem returns it, and onHiddenChanged uses it to start
     * or stop Heatmap viewing.
     */
    ResourceItem _item;
    /**
     * Book of the last load, or -1 to force a reload. LoadIntroTask reads this field, not the
     * current reference.
     */
    int book;
    int lastFontSize;

    /*** LanmeriaFragment Methods ***/

    @Override
    public ResourceItem getItem() {
        return _item;
    }

    public void loadView() {
        // get the current book
        int curBook = AppSingleton.getReference().book;
        int fontSize = Prefs.intGet("font_percent");

        //prevent reloading the content
        if(book == curBook && lastFontSize == fontSize) {
            return;
        }

        book = curBook;
        lastFontSize = fontSize;

        View view = getView();
        if(view != null){
            LinkView linkView = (LinkView)view.findViewById(R.id.linkView);
            // Link taps and navigation from the page come back to this fragment as the view's
            // listener.
            linkView.setListener(this);

            //load color from the prefs
            if(Prefs.boolGet("night_mode")) {
                linkView.setBackgroundColor(Color.BLACK);
            } else {
                linkView.setBackgroundColor(Color.WHITE);
            }
            (new LoadIntroTask()).executeOnExecutor(AppSingleton.getExecutor());
        }
    }

    /*** LinkView Delegate Methods ***/

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void modeNavigateTo(Reference ref) {
        // The cast needs the hosting activity to be a ModeListener. When the fragment is detached,
        // getActivity gives null and the request is dropped.
        ModeListener listener = (ModeListener) getActivity();
        if(listener != null) {
            listener.navigateToFromDrawer(ref, true);
        }
    }

    @Override
    public void pageLoadFinished() {

    }

    @Override
    public void showResource(int index) {
        AppSingleton.showResource(getActivity(), index);
    }

    @Override
    public void scrollComplete(int topsection, int bottomsection) {

    }

    @Override
    public boolean needScrollNotices() {
        return false;
    }

    /*** Lanmeria Activity Methods ***/

    public void show() {
        loadView();
    }

    public void hide() {

    }

    /*** App Methods ***/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // -1 marks that no book is loaded yet, so the first loadView fetches the page.
        book = -1;
        View view = inflater.inflate(R.layout.linkview, container, false);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(_item != null) {
            if(hidden){
                Heatmap.stoppedViewingHTML(_item.volumeIdentifier, _item.identifier);
            } else {
                Heatmap.startedViewingHTML(_item.volumeIdentifier, _item.identifier);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //adjust position only on tablet
        if(AppSingleton.isTablet()) {
            // The cast assumes a FrameLayout parent on tablets. The view is pinned to the start
            // edge with a 13 pixel left margin.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
            params.gravity = Gravity.START;
            params.leftMargin = 13;
            view.setLayoutParams(params);
        }
    }

    public void repaint() {
        // Clearing book gets loadView past its skip check, which is needed for changes such as
        // night mode that the check does not cover.
        book = -1;
        loadView();
    }

    /*** Async Load Books Task ***/

    public class LoadIntroTask extends AsyncTask<Void, Void, String> {

        public LoadIntroTask() {
            super();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // get the current studyVolume
            Volume vol = AppSingleton.getStudyVolume();

            // read the intro content
            if(vol == null) {
                return "<p>Something went wrong :( Unable to load the book introduction.</p>";
            }

            if(AppSingleton.BUNDLED_VOLUME_NOT_LICENSED && !Licenses.hasAccessToEntireVolume(vol.identifier) &&
                    AppSingleton.getDefaultStudyVolume() == vol.identifier &&
                    AppSingleton.INIT_WITH_BOOK != AppSingleton.getReference().book)
            {
                return String.format(Locale.ENGLISH,"<p>To see this book introduction from the <span class=\"http\" " +
                                "href=\"store://%d\" style=\"text-decoration:underline;\">%s</span>, " +
                                "please purchase it in the <span class=\"http\" "+
                                "href=\"store://%d\" style=\"text-decoration:underline;\">Library</span>.</p>",
                                vol.identifier, vol.name, vol.identifier);
            }

            // try to get node for current book
            String content = null;
            // Only the first introduction resource for the book is used.
            ResourceItem[] items = vol.getResources(book, 0, ResourceItemType.ResourceItemTypeIntroduction);
            if(items != null && items.length > 0) {

                // read the file content
                if(vol.isRemote()){
                    //Get from remote location

                    String urlString = AppSingleton.REMOTE_BASEPATH + "/" + vol.identifier + "/data/" + items[0].filename;
                    // A remote volume is fetched over HTTP. A null result makes onPostExecute show
                    // a connection toast instead of loading.
                    content = Http.getString(urlString);

                }  else {
                    // Local files live under the storagePath preference, then the item's volume id
                    // and data. A missing file leaves content null.
                    File file = new File(Prefs.stringGet("storagePath") + items[0].volumeIdentifier + "/data/" + items[0].filename);
                    if(file.exists()) {
                        content = AppSingleton.readFile(file.getPath());
                    }
                }

                // update the variables for fontsize and biblejs
                if(content != null) {
                    // Plain string replacement, so it only works on a bare <body> tag and a quoted
                    // bible.js name. E.g. font_percent 120 gives <body style="font-size: 120%;">.
                    content = content.replace(
                            // first add fontsize to <body>
                            "<body>",
                            "<body style=\"font-size: " + Prefs.intGet("font_percent") + "%;\">").replace(
                            // now point bible.js to the configured script
                            "\"bible.js\"",
                            "\"" + Prefs.stringGet("biblejs") + "\"");

                    if(Prefs.boolGet("night_mode")) {
                        // Night mode adds a style block before </head> for a black background and
                        // grey text, matching the view background set in loadView.
                        content = content.replace("</head>", "<style>body { background-color: #000000" + "; color: #bbbbbb" + "; }</style></head>");
                    }
                }

                // Heatmap viewing is moved from the previous item to this one, and only started
                // while the fragment is visible, the same rule onHiddenChanged follows.
                if(_item != null) {
                    Heatmap.stoppedViewingHTML(_item.volumeIdentifier, _item.identifier);
                }
                _item = items[0];
                if(!isHidden()) {
                    Heatmap.startedViewingHTML(_item.volumeIdentifier, _item.identifier);
                }
            }

            return content;
        }

        @Override
        protected void onPostExecute(String content) {
            // get the current studyVolume
            Volume vol = AppSingleton.getStudyVolume();

            // try to send to the view
            if(vol == null) {
                // The activity may be gone by the time the task finishes, so the toast is shown
                // only while the fragment is attached.
                if(getActivity() != null) {
                    AppSingleton.toastMessage(getActivity(), getString(R.string.error_accessing_studynotes));
                }
                return;
            }

            // A null result from a local file still reaches the LinkView; only remote volumes
            // report the connection error.
            if(content == null && vol.isRemote()) {
                AppSingleton.toastMessage(getActivity(), getString(R.string.error_connection_toast));
                return;
            }

            if(getView() != null) {
                LinkView linkView = (LinkView)getView().findViewById(R.id.linkView);
                if(linkView != null) {
                    // Relative references in the HTML, such as the script name set above, resolve
                    // against the volume's base URL.
                    linkView.loadDataWithBaseURL(vol.getBaseURL(), content, "text/html", "utf-8", null);
                }
            }
        }
    }

}
