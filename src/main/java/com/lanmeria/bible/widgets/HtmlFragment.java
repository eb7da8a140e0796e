/*
 * Renders a ResourceItem's HTML in a LinkView. For the purchase placeholder ID it shows a purchase
 * prompt instead; otherwise it reads the file from the temp folder for remote volumes or from the
 * storage path for local ones. Before loading, the markup is rewritten for font size, the bible.js
 * location and night mode. Heatmap start and stop calls are paired across loadPage, hide/show and
 * detach, and swipes and resource requests are forwarded to an HtmlFragmentListener.
 */
package com.lanmeria.bible.widgets;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Prefs;

import java.util.Locale;

public class HtmlFragment extends Fragment implements LinkViewListener {

    /**
     * May be null, which is why each forwarder checks it.
     */
    HtmlFragmentListener _listener;
    /**
     * Null until the first loadPage call.
     */
    ResourceItem _item;

    private String getPurchaseHTML() {
        return AppSingleton.htmlForString(String.format(Locale.ENGLISH, "<p>To see these resources from the <span class=\"http\" href=\"store://%d\" style=\"text-decoration:underline;\">%s</span>, please purchase it in the <span class=\"http\" href=\"store://%d\" style=\"text-decoration:underline;\">Library</span>.</p>", _item.volumeIdentifier, _item.title, _item.volumeIdentifier), AppSingleton.getRealPixels(10), AppSingleton.getRealPixels(5), AppSingleton.getRealPixels(20), AppSingleton.getRealPixels(5), null);
    }

    private void initLinkView() {
        Volume v = AppSingleton.getStudyVolume();
        // With no study volume nothing is loaded and no screen is logged.
        if (v == null) return;

        String path = null;

        if (_item.identifier != AppSingleton.PURCHASE_STUDY_BIBLE_ID) {
            if (v.isRemote()) {
                // Slashes are flattened. For example, volume 7 with "img/a.htm" becomes
                // <temp>/7-img-a.htm.
                path = Disk.getTempFolder().getPath() + "/" + _item.volumeIdentifier + "-" + _item.filename.replace("/", "-");
            } else {
                // Concatenated directly, with no separator inserted between storagePath and the
                // volume id.
                path = Prefs.stringGet("storagePath") + _item.volumeIdentifier + "/data/" + _item.filename;
            }
        }

        String htm;

        htm = path != null ? AppSingleton.readFile(path) : getPurchaseHTML();

        LinkView _lv = (LinkView) getView().findViewById(R.id.linkView);
        // Only a bare "<body>" tag matches, so a body tag with attributes gets no font size and no
        // Android flag.
        htm = htm.replace("<body>", "<body onLoad=\"javascript:Android=1;\" style=\"font-size: " + Prefs.intGet("font_percent") + "%;\">");
        htm = htm.replace("\"bible.js\"", "\"" + Prefs.stringGet("biblejs") + "\"");

        if (Prefs.boolGet("night_mode")) {
            String body = "<style>body { background-color: #000000; color: #bbbbbb; }</style>";
            // Pages without "</head>" get no night style.
            htm = htm.replace("</head>", body + "</head>");
        }

        if (v != null) {
            _lv.setListener(this);
            // The volume base URL resolves relative links and scripts in the page.
            _lv.loadDataWithBaseURL(v.getBaseURL(), htm, "text/html", "utf-8", null);
        }

        FireBaseEvents.logScreen(getActivity(), "branding-showres", _item.volumeIdentifier + "-" + _item.identifier + "-" + Prefs.stringGet("device_guid"));
    }

    @Override
    public ResourceItem getItem() {
        return _item;
    }

    /**
     * The first call only stores the item, because rendering happens in onStart. Later calls
     * render only when the identifier differs, but every call records startedViewingHTML.
     */
    public void loadPage(ResourceItem item) {
        if (_item==null) {
            _item = item;
        } else if (item.identifier != _item.identifier) {
            Heatmap.stoppedViewingHTML(_item.volumeIdentifier, _item.identifier);
            _item = item;
            initLinkView();
        }
        Heatmap.startedViewingHTML(_item.volumeIdentifier, _item.identifier);
    }

    @Override
    public boolean needScrollNotices() {
        return false;
    }

    @Override
    public void scrollComplete(int w, int h) {
    }

    @Override
    public void modeNavigateTo(Reference r) {
        // Exact class match, so subclasses are excluded. The current screen is popped before
        // navigating.
        if (getActivity().getClass() == MainActivity.class) {
            getActivity().onBackPressed();
            ((MainActivity) getActivity()).navigateToFromDrawer(r, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(null);

        View v = inflater.inflate(R.layout.html_view, null);
        return v;
    }

    @Override
    public void onDetach() {
        if (_item!=null)
            Heatmap.stoppedViewingHTML(_item.volumeIdentifier, _item.identifier);
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (_item!=null) {
            if (hidden) {
                Heatmap.stoppedViewingHTML(_item.volumeIdentifier, _item.identifier);
            } else {
                Heatmap.startedViewingHTML(_item.volumeIdentifier, _item.identifier);
            }
        }
    }

    @Override
    public void pageLoadFinished() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-renders on every start and dereferences _item, so loadPage must have been called
        // first.
        initLinkView();
    }

    public void setListener(HtmlFragmentListener l) {
        _listener = l;
    }

    @Override
    public void showResource(int id) {
        if (_listener != null) _listener.showResource(id);
    }

    @Override
    public void swipeLeft() {
        if (_listener != null) _listener.swipeLeft();
    }

    @Override
    public void swipeRight() {
        if (_listener != null) _listener.swipeRight();
    }

}
