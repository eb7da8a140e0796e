/*
 * Shows one home-screen card held as JSON: a verse card (typeId 1) with text, reference and a read
 * button, or a devotional card (typeId 2) whose HTML body loads in a WebView. init supplies the
 * card and the parent HomeFragment, whose settings give colors and font size and whose methods
 * handle read, share, bookmark and library actions. For a devotional, onCreateView starts
 * LoadDevoTask, which resolves the volume and resource in the background, edits the HTML and hands
 * it to onPostExecute. Page script then calls resize through the DOTD bridge to size the WebView.
 * A banner ad is created once the view exists and is rebuilt on configuration changes.
 */
package com.lanmeria.bible.home;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.lanmeria.bible.R;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Completed;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.network.QueueingDownloadService;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.NetworkImageView;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeVOTDFragment extends Fragment {

    /**
     * Volume behind the devotional. It is set in LoadDevoTask.doInBackground, then read by
     * onPostExecute for the base URL and by tryIt for its name, and is null until that task runs.
     */
    Volume sv;
    JSONObject card;
    /**
     * Assigned in onPostExecute; resize reads it, which works because the bridge is registered
     * only after it is set.
     */
    WebView wv;
    HomeFragment home;
    /**
     * Set when Volumes.get finds no installed volume; tryIt then shows the not-for-sale dialog
     * instead of passing the card to home.showLibrary.
     */
    boolean notForSale = false;
    /**
     * Set when the volume is not a known product either: the footer then drops the try link and
     * its label, and a placeholder volume with an empty name is used.
     */
    boolean notInProducts = false;

    /**
     * Needs both a context and a laid-out view, because the ad size is picked from the view's
     * measured width in dip. For example, 600 dip (anything at least 488) gets a full banner,
     * while 360 dip gets the standard banner.
     */
    void createBannerAd() {
        Context context = getContext();
        View view = getView();
        if (context == null || view == null) return;
        final AdView adView = new AdView(context);

        int dip = AppSingleton.getDIPs(view.getMeasuredWidth());
        if (dip >= 488) {
            adView.setAdSize(AdSize.FULL_BANNER);
        } else {
            adView.setAdSize(AdSize.BANNER);
        }

        adView.setAdUnitId(AppSingleton.AD_BANNER_AD_UNIT);

        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();

                // The ad is placed only once it has loaded, clearing any earlier ad from the
                // container; if the fragment's view is gone by then, the ad is never attached.
                View frag = getView();
                if (frag != null) {
                    FrameLayout bannerAd = frag.findViewById(R.id.bannerAd);
                    bannerAd.removeAllViews();
                    bannerAd.addView(adView);
                }
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }
    /**
     * Must be called before the view is created, since onCreateView and LoadDevoTask read card and
     * home directly; returns this so it can be chained at construction.
     */
    public HomeVOTDFragment init(JSONObject card, HomeFragment home){
        this.card = card;
        this.home = home;
        return this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = null;
        try {
            // typeId 1 selects the verse layout; 2 selects the devotional layout and starts
            // loading its HTML on the shared executor, whose result is posted to the main thread
            // after this method has returned.
            int typeId = card.getInt("typeId");
            if (typeId == 1) {
                view = inflater.inflate(R.layout.home_votd_full, null);
            } else if (typeId == 2) {
                view = inflater.inflate(R.layout.home_dotd_full, null);
                new LoadDevoTask().executeOnExecutor(AppSingleton.getExecutor());
            }

            view.setBackgroundColor(home.settings.cardBackgroundColor);

            String imagePath = card.getString("image");
            NetworkImageView image = view.findViewById(R.id.cardimage);
            // The card image is fetched from the remote votd folder and cached in the temp folder
            // under the same image name.
            image.loadNetworkImage(view, AppSingleton.REMOTE_BASEPATH + "/votd/" + imagePath, new File(Disk.getTempFolder(), imagePath), 4);

            String title = null;
            if (typeId == 1) {
                TextView text = view.findViewById(R.id.cardtext);
                text.setTextColor(home.settings.fontColor);

                text.setText(card.getString("verseText"));
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, home.settings.fontSize);
            }

            ((TextView)view.findViewById(R.id.label)).setTextColor(home.settings.buttonLabelColor);
            ((TextView)view.findViewById(R.id.label)).setText(getContext().getString(typeId == 1 ? R.string.votd : R.string.dotd));

            // Only verse cards get a reference: title A and abbrev B give "A B". Devotionals leave
            // title null, which hides the reference view below.
            if (typeId == 1) {
                title = card.getString("title") + " " + card.getString("abbrev");
                home.setTitle(R.string.votd);
            } else if (typeId == 2) {
                home.setTitle(R.string.dotd);
            }

            TextView cardreference = view.findViewById(R.id.cardreference);
            if (title == null) {
                cardreference.setVisibility(View.GONE);
            } else {
                cardreference.setText(title);
                cardreference.setTextSize(TypedValue.COMPLEX_UNIT_DIP, home.settings.fontSize * 1.1f);
                cardreference.setTextColor(home.settings.headerFontColor);
            }

            // The go-to button exists only for verse cards and opens reading through home.read
            // with the whole card.
            Button button = view.findViewById(R.id.btnGoto);
            if (typeId == 1) {
                button.setTextColor(home.settings.headerFontColor);
                button.setOnClickListener(view1 -> home.read(card));
            } else {
                button.setVisibility(View.GONE);
            }

            AppCompatImageButton btnShare = view.findViewById(R.id.btnShare);
            btnShare.setColorFilter(home.settings.buttonColor);
            // Share is run through home.share 250 ms after the click, posted on the clicked view.
            btnShare.setOnClickListener(view1 -> {
                view1.postDelayed(() -> home.share(card), 250);
            });

            AppCompatImageButton btnBookmark = view.findViewById(R.id.btnBookmark);
            btnBookmark.setColorFilter(home.settings.buttonColor);
            // The bookmark icon shows whether Completed already records this card's itemId;
            // toggling is left to home.toogleBookmark, which receives the button so it can update
            // the icon.
            if (Completed.isDevoCompleted(7000, card.getInt("itemId"))) {
                btnBookmark.setImageResource(R.drawable.bookmark_saved_svg);
            } else {
                btnBookmark.setImageResource(R.drawable.bookmark_svg);
            }

            btnBookmark.setOnClickListener(view1 -> home.toogleBookmark(card, (AppCompatImageButton)view1));

            return view;
        } catch (Exception e) {
            // Any JSON or view lookup failure is printed, and the partly built view (or null) is
            // returned.
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Builds the devotional HTML off the main thread and shows it in the WebView; the task object
     * is also the JavaScript bridge, exposing resize to the page as DOTD.
     */
    class LoadDevoTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Called from page script off the UI thread, so the layout change is posted to it. Heights
         * under 300 are treated as not yet laid out and the page is asked to report again;
         * otherwise the CSS height is converted to real pixels, set on the WebView and the view is
         * made visible.
         */
        @JavascriptInterface
        public void resize(final float height) {
            ((MainActivity)getContext()).runOnUiThread(() -> {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) wv.getLayoutParams();

                if (height < 300) {
                    wv.loadUrl("javascript:DOTD.resize(document.body.scrollHeight)");

                } else {
                    params.height = (int) AppSingleton.getRealPixels(height);
                    wv.setLayoutParams(params);
                    wv.setVisibility(View.VISIBLE);
                    wv.invalidate();

                }
            });
        }

        @Override
        protected String doInBackground(Void... voids) {
            String contents = null;
            try {
                // The volume is resolved in three steps: the installed volume first, then the
                // store product (setting notForSale), then a bare Volume with that id and an empty
                // name (also setting notInProducts).
                int resourceId = card.getInt("resourceId");
                sv = Volumes.get(card.getInt("volumeId"));
                if (sv == null) {
                    notForSale = true;
                    sv = Volumes.getProduct(card.getInt("volumeId"));

                    if (sv == null) {
                        notInProducts = true;
                        sv = new Volume(card.getInt("volumeId"));
                        sv.name = "";
                    }
                }
                // The resource is looked up locally first and, only for remote volumes, in the
                // remote index.
                ResourceItem resourceItem = sv.getResource(resourceId);
                if (resourceItem == null) {
                    if (sv.isRemote()) resourceItem = sv.getRemoteResource(resourceId);
                }

                File file = null;
                if (resourceItem != null) {
                    // Remote files are cached in the temp folder as volumeIdentifier-filename with
                    // slashes turned to dashes: volume v and filename a/b.html give v-a-b.html.
                    // They are downloaded again only when that file is missing or empty. Installed
                    // volumes are read from the storagePath preference plus
                    // volumeIdentifier/data/filename.
                    if (sv.isRemote()) {
                        file = new File(Disk.getTempFolder(), resourceItem.volumeIdentifier + "-" + resourceItem.filename.replace("/", "-"));

                        if (!file.exists() || file.length() == 0) {
                            String url = AppSingleton.REMOTE_BASEPATH + "/" + sv.identifier + "/data/" + resourceItem.filename;
                            Http.getFile(url, file);
                        }
                    } else {
                        file = new File(Prefs.stringGet("storagePath") + resourceItem.volumeIdentifier + "/data/" + resourceItem.filename);
                    }
                }

                if (file != null) {
                    contents = AppSingleton.readFile(file);
                }
                // Card tweak commands trim the HTML before styling. If no file was found, contents
                // stays null, the replace below throws, and the catch makes the task return null.
                contents = runCommands(contents);

                int fontPercent = Prefs.intGet("font_percent");

                // A font scale above 150 percent drops the blockquote side margins to 0; otherwise
                // they are 1.5em.
                String margin = "1.5em";
                if (fontPercent > 150) margin = "0";

                // Card colors go into CSS as six hex digits by dropping the first two characters
                // of the ARGB hex string, so 0xFF202020 gives ff202020 and then 202020. The style
                // block is put where the closing head tag was.
                contents = contents.replace("</head>", "<style> body { padding-left:0;padding-right:0;background-color: #" + Integer.toHexString(home.settings.cardBackgroundColor).substring(2) + "; color: #" + Integer.toHexString(home.settings.fontColor).substring(2) + "; font-size: " + fontPercent + "%;} blockquote { margin-left:" + margin + ";margin-right:" + margin + "; } </style>");

                // This footer replaces the closing body tag. It holds an excerpt notice, the
                // volume thumbnail and its name, and, for product volumes, a link to href try with
                // a label chosen by premium or unlimited access.
                StringBuilder tryIt = new StringBuilder();
                tryIt.append("<style>.tryitlink, .tryitlink:visited, .tryitlink:hover, .tryitlink:active { color: inherit; -webkit-tap-highlight-color: rgba(66, 66, 66, 0.3); } </style>");
                tryIt.append("<div style=\"padding-top:30px;padding-bottom:10px;\">This is an excerpt from:</div>");

                // Without a product, the footer is wrapped in a plain div, so there is nothing to
                // tap; the closing tags appended later match whichever opener is chosen here.
                if(!notInProducts) {
                    tryIt.append("<a class=\"tryitlink\" href=\"try\" style=\"text-decoration:none;\">");
                } else {
                    tryIt.append("<div>");
                }

                tryIt.append("<div style=\"display:flex;\">");
                tryIt.append("<div><image style=\"padding-right:10px;width:50px;height:50px\" src=\"");
                // A cached thumbnail in the temp folder is used when present. Otherwise a download
                // into that file is queued through QueueingDownloadService and this page points at
                // the remote image, so later loads find the cached file.
                File img = new File(Disk.getTempFolder(), card.getInt("volumeId") + "-thumbnail-image.png");
                if(img.exists()) {
                    tryIt.append("file:///" + img.getAbsolutePath());
                } else {
                    String imageUrl = "https://cdn.example/icons/" + card.getInt("volumeId") + ".png";
                    Intent intent = new Intent(getContext(), QueueingDownloadService.class);
                    intent.putExtra("url", imageUrl);
                    intent.putExtra("path", img.getPath());
                    getContext().startService(intent);

                    tryIt.append(imageUrl);
                }

                tryIt.append("\"></div>");

                tryIt.append("<div style=\"display:flex;flex-direction:column;justify-content:center;\">");
                tryIt.append(sv.name);
                if(notInProducts)
                    tryIt.append("</div></div></div></body>");
                else {
                    String tryItMessage = Licenses.hasPremiumOrUnlimitedAccess() ? "Details" : "Try It";

                    tryIt.append("<br><div style=\"color:#007aff\">" + tryItMessage + "</div></div>");
                    tryIt.append("</div></a></body>");
                }

                contents = contents.replace("</body>", tryIt.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
            return contents;
        }

        @Override
        protected void onPostExecute(String html) {
            // Skipped if the fragment has no view by then. JavaScript is enabled for the DOTD
            // bridge, and when the page finishes it is asked for its scroll height, which comes
            // back through resize.
            View view = getView();
            if(view != null) {
                wv = view.findViewById(R.id.webview);
                wv.setVerticalScrollBarEnabled(false);

                wv.getSettings().setJavaScriptEnabled(true);
                wv.setWebViewClient(new WebViewClient(){
                    public void onPageFinished(WebView view, String url) {
                        wv.loadUrl("javascript:DOTD.resize(document.body.scrollHeight)");
                        super.onPageFinished(view,url);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return shouldOverrideUrlLoading(url);
                    }

                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return shouldOverrideUrlLoading(request.getUrl().getPath());
                    }

                    private boolean shouldOverrideUrlLoading(String url) {
                        if(url.endsWith("/try")) {
                            tryIt();
                        }
                        return true;
                    }
                });

                wv.addJavascriptInterface(this, "DOTD");
                // The volume's base URL lets relative links and resources in the HTML resolve
                // against that volume.
                wv.loadDataWithBaseURL(sv.getBaseURL(), html, "text/html", "utf-8", null);
            }
        }
    }


    /**
     * Applies the card's optional tweak list. Each entry is an array whose first item names the
     * command, and only three-item html.remove entries act: they remove every span from the start
     * string through the next end string. For [html.remove, <x>, </x>] on a<x>b</x>c, start is 1
     * and end is 5 + 4 = 9, leaving ac; the loop then stops because <x> no longer occurs. Other
     * commands are ignored, and a failure returns the text as edited so far.
     */
    String runCommands(String html){
        if(card.has("tweak")){
            try {
                JSONArray tweak = card.getJSONArray("tweak");

                for(int i = 0; i < tweak.length(); i++){
                    JSONArray action = tweak.getJSONArray(i);
                    if(action.length() > 0){
                        String cmd = action.getString(0);
                        if(action.length() == 3 && cmd.equalsIgnoreCase("html.remove")){
                            String startStr = action.getString(1);
                            String endStr = action.getString(2);
                            boolean remove = html.contains(startStr);
                            while(remove){
                                int start = html.indexOf(startStr);
                                int end = html.indexOf(endStr, start + startStr.length())  + endStr.length();
                                if(start > -1) html = new StringBuffer(html).replace(start, end, "").toString();
                                else remove = false;
                            }
                        }
                    }
                }

            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return html;
    }


    /**
     * Reached from the WebView client. A volume that is not installed gets a dialog naming it,
     * whose download button opens the app's store listing and falls back to the web listing if no
     * store app takes the intent; otherwise the card is passed to home.showLibrary.
     */
    void tryIt() {
        if (notForSale && sv != null) {
            AppSingleton.showMsgDialog(getContext(), getString(R.string.trial_title), String.format(getString(R.string.not_for_sale), sv.name),
                    new String[]{
                            getString(R.string.download),
                            getString(R.string.cancel)},
                    new LanmeriaDialogOnClickListener[]{
                            dialog -> {
                                dialog.dismiss();
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lanmeria.LanmeriaBible")));
                                } catch (Exception e) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.lanmeria.LanmeriaBible")));
                                }
                            },
                            dialog -> {
                                dialog.dismiss();
                            }
                    });
        } else {
            home.showLibrary(card);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On a configuration change, the old ad is destroyed and padding recomputed. A new ad is
        // created 250 ms later, so createBannerAd reads the measured width after the delay.
        removeAdView();

        View view = getView();
        home.updatePadding(view);

        if(home.settings.enableAds && view != null)view.postDelayed(() -> createBannerAd(), 250);
    }

    @Override
    public void onDestroy() {
        // Destroys any banner ad before the fragment goes away.
        removeAdView();
        super.onDestroy();
    }

    /**
     * Clears the banner container and destroys its first child when that child is exactly an
     * AdView. Nothing happens when there is no view.
     */
    void removeAdView() {
        View view = getView();
        if (view != null) {

            FrameLayout frameLayout = view.findViewById(R.id.bannerAd);
            View mView = frameLayout.getChildAt(0);
            frameLayout.removeAllViews();

            if (mView != null && mView.getClass() == AdView.class) {
                AdView adView = (AdView) mView;
                adView.destroy();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Padding and the first ad are set up here because getView only returns the view once
        // onCreateView has finished.
        super.onViewCreated(view, savedInstanceState);
        home.updatePadding(getView());

        if (home.settings.enableAds) createBannerAd();
    }

}
