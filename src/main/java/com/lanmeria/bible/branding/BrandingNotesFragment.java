/*
 * Shows the study notes, or a question list, for the chapter of the current reference in the study
 * volume. A volume whose identifier is 1013 gets a ListView of question items that hands the
 * chosen item to BrandingFragment. Every other volume gets notes rendered as HTML in a LinkView.
 * navigateTo reloads resources on a background task only when the book or chapter changes; a
 * change of verse only scrolls the loaded notes through updateVerse. Verse sync runs both ways:
 * scrollComplete moves the Bible page to the notes' visible verses, and updateVerse scrolls the
 * notes. lastNotesVerse, lastChapterVerse and ignoreBibleSync keep each side from echoing the
 * other's scroll. Heatmap viewing of the notes is stopped and started on chapter changes and when
 * the fragment is hidden or shown. setBrandingFragment must be called before question items are
 * shown or tapped.
 */
package com.lanmeria.bible.branding;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import com.lanmeria.bible.studymode.Page;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LinkView;
import com.lanmeria.bible.widgets.LinkViewListener;

import java.util.ArrayList;
import java.util.Locale;

public class BrandingNotesFragment extends LanmeriaFragment implements LinkViewListener
{
    private View mainView;
    private Reference _reference;
    /**
     * True from each loadDataWithBaseURL call until pageLoadFinished; while it is set, scroll
     * notices and verse scrolling are ignored.
     */
    private boolean loading = false;
    /**
     * Resources for the chapter in _reference; stays null until the first background load
     * finishes, and becomes null again if the volume returns none.
     */
    private ResourceItem[] _resources = null;
    /**
     * The verse range from the last scroll notice the notes sent; a repeat notice with the same
     * range is dropped in scrollComplete.
     */
    private int lastNotesVerse;
    private int lastNotesEndVerse;
    /**
     * The verse the notes were last scrolled to; updateVerse scrolls only when the requested verse
     * differs from it. All three are reset to 0 when a chapter loads.
     */
    private int lastChapterVerse;
    private BrandingFragment _brandingFragment;
    private int studyVolumeId;      // track the studyVolumeId to attach when turning OFF of heatmap
    /**
     * Set just before the notes scroll themselves, so the scroll notice that follows is not pushed
     * back to the Bible page; cleared when that notice arrives.
     */
    private boolean ignoreBibleSync;

    /**
     * Fetches the tapped item from the list's adapter and passes it, with this fragment's root
     * view, to BrandingFragment.showQuestion.
     */
    class QuestionListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            View v = BrandingNotesFragment.this.getView();
            if (v != null) {
                ListView listView = (ListView) v.findViewById(R.id.question_list);
                QuestionAdapter adapter = ((QuestionAdapter) listView.getAdapter());
                _brandingFragment.showQuestion((ViewGroup) BrandingNotesFragment.this.getView(), adapter.getItem(position));
            }
        }
    }

    class QuestionAdapter extends ArrayAdapter<ResourceItem>
    {
        QuestionAdapter(Context context, ResourceItem[] items) {
            // Resource id 0 is passed because getView inflates question_cell itself and never
            // relies on the adapter's default layout.
            super(context, 0, items);
        }

        public View getView(int position, View cell, ViewGroup parent) {

            // Recycled cells are reused and only their text is replaced.
            if (cell == null) {
                cell = getLayoutInflater().inflate(R.layout.question_cell, parent, false);
            }

            ResourceItem item = getItem(position);
            if (item != null) {
                TextView textView = (TextView) cell.findViewById(R.id.question);
                textView.setText(item.title);
                textView = (TextView) cell.findViewById(R.id.reference);
                // The item's location is formatted in _reference's volume; _reference is assigned
                // in onPostExecute before the adapter is set, so it is non-null here.
                Reference reference = Reference.referenceWithBookChapterVerseVolume(item.book, item.chapter, item.verse, _reference.volume);
                textView.setText(reference.toBookChapterVerseString());
            }

            return cell;
        }
    }

    @Override
    public ResourceItem getItem() { return null; }

    @Override
    public void swipeRight() { }

    @Override
    public void swipeLeft() { }

    @Override
    public void pageLoadFinished() {
        // Clearing loading first lets updateVerse act; after a chapter load, lastChapterVerse is
        // 0, so any verse from 1 up is scrolled to.
        loading = false;
        updateVerse(_reference.verse);
    }

    @Override
    public void modeNavigateTo(Reference ref) {
        Activity activity = getActivity();
        if (activity != null) {
            ModeListener modeListener = (ModeListener) activity;
            modeListener.navigateToFromDrawer(ref, true);
        }
    }

    @Override
    public boolean needScrollNotices() {
        // Scroll notices are requested only once a page has finished loading and the study_sync
        // preference is on.
        return loading == false && Prefs.boolGet("study_sync");
    }

    @Override
    public void scrollComplete(int verse, int end_verse) {

        if (loading == true) {
            return;
        }

        // Drops a notice that repeats the previous range, or the one caused by the notes' own
        // scroll in updateVerse.
        if ((verse == lastNotesVerse && end_verse == lastNotesEndVerse) || ignoreBibleSync) {

            // Skip the scroll notice caused by our own scroll in updateVerse
            ignoreBibleSync = false;
            return;
        }

        lastNotesVerse = verse;
        lastChapterVerse = verse;       // keep updateVerse from scrolling the notes back to this verse
        lastNotesEndVerse = end_verse;

        ModeListener modeListener = (ModeListener) getActivity();
        if (modeListener != null) {
            Page page = modeListener.getCurrentPage();
            if (page != null) {
                // A verse of 0 or less leaves the Bible page where it is.
                if (verse > 0) {
                    page.showVerseOnScreen(verse, end_verse);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Volume volume = AppSingleton.getStudyVolume();
        // The layout is chosen by the volume identifier; navigateTo, updateVerse and showResource
        // test the same value, so they must stay consistent with it.
        if (volume.identifier == 1013) {
            mainView = inflater.inflate(R.layout.question_list, container, false);
        } else {
            mainView = inflater.inflate(R.layout.linkview, container, false);
        }
        return mainView;
    }

    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Before the first chapter has loaded, there is nothing to record.
        if (_reference != null) {
            if (hidden) {
                Heatmap.stoppedViewingStudyNotes(studyVolumeId, _reference.book, _reference.chapter);
            } else {
                Heatmap.startedViewingStudyNotes(studyVolumeId, _reference.book, _reference.chapter);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Align to the start on tablets
        if (AppSingleton.isTablet()) {
            // The cast requires the fragment's parent to be a FrameLayout, which supplies
            // FrameLayout.LayoutParams.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.gravity = Gravity.START;
            layoutParams.leftMargin = 10;
            view.setLayoutParams(layoutParams);
        }

        // repaint the notes when the view is created
        repaint(AppSingleton.getReference());
    }

    public void repaint() {
        repaint(_reference);
    }

    private void repaint(Reference reference) {

        // Clearing _reference forces navigateTo down the reload path even when the chapter is
        // unchanged, so new styles and preferences are applied.
        _reference = null;
        if (Prefs.boolGet("night_mode")) {
            mainView.setBackgroundColor(0xFF000000);    // black
        } else {
            mainView.setBackgroundColor(0xFFFFFFFF);    // white
        }
        navigateTo(reference);
    }

    public void navigateTo(final Reference reference) {

        final boolean quest;
        if (AppSingleton.getStudyVolume().identifier == 1013) {
            quest = true;
        } else {
            quest = false;
        }

        // Resources are fetched again only when nothing is loaded or the book or chapter differs;
        // a change of verse alone falls through to the scroll below.
        if ((_reference == null) || ((_reference.book != reference.book) || (_reference.chapter != reference.chapter))) {

            if (quest) {
                hideQuestion();
            }

            // The task reads the reference from AppSingleton when it runs, not the argument, so it
            // loads whatever chapter is current at that moment.
            class DownloadResourcesTask extends AsyncTask<Void, Void, Void> {
                @Override
                protected Void doInBackground(Void... voids) {
                    Reference currentReference = AppSingleton.getReference();
                    Volume currentVolume = AppSingleton.getStudyVolume();
                    if (currentReference != null) {
                        // Viewing of the previous chapter is stopped only if a chapter was
                        // actually loaded before.
                        if (_resources != null && _reference != null) {
                            Heatmap.stoppedViewingStudyNotes(studyVolumeId, _reference.book, _reference.chapter);
                        }
                        studyVolumeId = currentVolume.identifier;        // track the studyVolumeId to attach when turning OFF of heatmap
                        if (quest) {
                            _resources = currentVolume.getResources(currentReference.book, currentReference.chapter, ResourceItemType.ResourceItemTypeQuestion);
                        } else {
                            _resources = currentVolume.getResources(currentReference.book,
                            currentReference.chapter, ResourceItemType.ResourceItemTypeStudyNote);
                        }
                        // Viewing of the new chapter is started only while the fragment is
                        // visible; onHiddenChanged covers the rest.
                        if (!isHidden()) {
                            Heatmap.startedViewingStudyNotes(studyVolumeId, currentReference.book, currentReference.chapter);
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {

                    Volume currentVolume = AppSingleton.getStudyVolume();
                    // Store the new reference
                    _reference = AppSingleton.getReference();

                    // Reset the verse sync state for the new chapter
                    lastChapterVerse = lastNotesVerse = lastNotesEndVerse = 0;

                    // A null result for a remote volume is treated as a connection failure and
                    // shown as a toast; for a local volume, the view is left unchanged.
                    if (_resources != null) {
                        View view = getView();
                        ArrayList<String> styles = new ArrayList<>();
                        // noxref.css is added when the xrefs preference is off, and nightmode.css
                        // is appended last so it is applied after the others.
                        if (Prefs.boolGet("xrefs") == false) {
                          styles.add("studynotes.css");
                          styles.add("noxref.css");
                        } else {
                          styles.add("studynotes.css");
                        }
                        if (Prefs.boolGet("night_mode")) {
                          styles.add("nightmode.css");
                        }

                        // The purchase notice replaces the notes only when bundled volumes are
                        // unlicensed, the user lacks full access, this is the default study
                        // volume, and the chapter is not in INIT_WITH_BOOK, which stays readable.
                        if (view != null && AppSingleton.BUNDLED_VOLUME_NOT_LICENSED
                                && !Licenses.hasAccessToEntireVolume(currentVolume.identifier) && AppSingleton.getDefaultStudyVolume() == currentVolume.identifier && AppSingleton.INIT_WITH_BOOK != _reference.book) {
                            String noAccess = "<p>To see this chapter's study notes from the" +
                                    " <span class=\"http\" href=\"store://%d\" style=\"text-decoration:underline;\">%s</span>," +
                                    " please purchase it in the <span class=\"http\" href=\"store://%d\" style=\"text-decoration:underline;\">Library</span>." +
                            "</p>";
                            noAccess = String.format(Locale.ENGLISH, noAccess,
                                    currentVolume.identifier, currentVolume.name, currentVolume.identifier);
                            String all_styles[] = styles.toArray(new String[0]);
                            String html = AppSingleton.htmlForString(noAccess, all_styles, true, AppSingleton.getStudyVolume());
                            LinkView linkView = (LinkView) view.findViewById(R.id.linkView);
                            if (linkView != null) {
                              // Set before loading, so scroll handling waits for pageLoadFinished.
                              loading = true;
                              linkView.loadDataWithBaseURL(currentVolume.getBaseURL(),
                                        html, "text/html", "utf-8", null);
                            }
                        } else if (view != null && quest) {
                            ListView list = (ListView) view.findViewById(R.id.question_list);
                            if (list != null) {
                                if (_resources.length > 0) {
                                    list.setAdapter(new QuestionAdapter(getActivity(), _resources));
                                    list.setOnItemClickListener(new QuestionListener());
                                    // show the default question
                                    ResourceItem item = _brandingFragment.getShowItem();
                                    if (item != null) {
                                        showResource(item.identifier);
                                    }
                                }
                            }
                        } else if (view != null) {

                            StringBuilder text = new StringBuilder();
                            if (_resources.length > 0) {
                                for (ResourceItem resource : _resources) {
                                    // Each note becomes an hr followed by a div carrying its verse
                                    // range; a note for verses 3 to 5 is wrapped in <div id="3"
                                    // end="5">.
                                    text.append("<hr>").append("<div id=\"")
                                        .append(resource.verse)
                                        .append("\" end=\"")
                                        .append(resource.endVerse)
                                        .append("\">")
                                        .append(resource.textData)
                                        .append("</div>");
                                }
                            } else {
                                // An empty chapter gets a single placeholder div with id 0 naming
                                // the volume.
                                text.append("<div id=\"0\">")
                                    .append("The ")
                                    .append(currentVolume.name)
                                    .append(" does not contain study notes for this chapter.")
                                    .append("</div>");
                            }

                            String[] style_urls = styles.toArray(new String[0]);
                            String html = AppSingleton.htmlForString(text.toString(), style_urls,
                                    true, AppSingleton.getStudyVolume());
                            LinkView linkView = (LinkView) view.findViewById(R.id.linkView);
                            if (linkView != null) {
                                loading = true;
                                // The listener is attached here, so pageLoadFinished and the
                                // scroll notices for these notes come back to this fragment.
                                linkView.setListener(BrandingNotesFragment.this);
                                linkView.loadDataWithBaseURL(currentVolume.getBaseURL(), html, "text/html", "utf-8", null);
                            }
                        }

                    } else if (currentVolume.isRemote()) {
                        Activity activity = getActivity();
                        AppSingleton.toastMessage(activity, getString(R.string.error_connection_toast));
                    }

                }
            }

            // Returning here means the verse scroll waits until pageLoadFinished calls
            // updateVerse.
            new DownloadResourcesTask().executeOnExecutor(AppSingleton.getExecutor());
            return;
        }

        if (quest) {

            // Same book and chapter: make sure the selected question is showing

            ResourceItem item = _brandingFragment.getShowItem();
            if (item != null) {
                showResource(item.identifier);
            }

            return;
        }

        // Same book and chapter: just scroll the existing notes to the new verse

        updateVerse(reference.verse);

    }

    /**
     * Hides the question frame so the previous chapter's question does not stay on screen while
     * the new list loads.
     */
    private void hideQuestion() {
        View v = getView();
        if (v != null) {
            View view = v.findViewById(R.id.questionFrame);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Scrolls to the verse already stored in _reference, and does nothing before the first load.
     */
    void updateVerse() {
        if (_reference != null) {
            updateVerse(_reference.verse);
        }
    }

    /**
     * Acts only when a page is loaded, the global reference is still in the same book and chapter,
     * and the verse has changed.
     */
    void updateVerse(int verse) {

        Reference currentReference = AppSingleton.getReference();

        if (currentReference != null) {
            if (_reference != null) {
                if (loading == false) {
                    if ((currentReference.book == _reference.book) && (currentReference.chapter == _reference.chapter)) {
                        if (lastChapterVerse != verse) {

                            Log.d("Lanmeria", "notes going to " + verse);

                            // Both values are updated together, so a second request for the same
                            // verse is ignored.
                            _reference.verse = lastChapterVerse = verse;

                            Volume volume = AppSingleton.getStudyVolume();
                            if (volume.identifier != 1013) {

                                View view = getView();
                                if (view != null) {
                                    LinkView webView = (LinkView) view.findViewById(R.id.linkView);
                                    if (webView != null) {
                                        final int nv = verse;
                                        // The scroll runs after 100 ms, and loading is checked
                                        // again at that point because a new chapter may have
                                        // started loading in the meantime.
                                        webView.postDelayed(() -> {
                                            if (loading == false) {
                                                ignoreBibleSync = true;
                                                // Verse 1 scrolls straight to the top instead of
                                                // calling the page script.
                                                if (nv == 1) {
                                                    if (webView.getScrollY() != 0) {
                                                        webView.scrollTo(0, 0);
                                                    }
                                                } else {
                                                    // For verse 12, this loads
                                                    // "javascript:makeVerseVisible(12)".
                                                    String javascript = "javascript:makeVerseVisible(" + nv + ")";
                                                    webView.loadUrl(javascript);
                                                }
                                            }
                                        }, 100);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void showResource(int resourceIdentifier) {
        Volume volume = AppSingleton.getStudyVolume();
        if (volume.identifier == 1013) {
            View view = getView();
            if (view != null) {
                ListView list = (ListView) view.findViewById(R.id.question_list);
                QuestionAdapter adapter = (QuestionAdapter) list.getAdapter();
                boolean found = false;
                int index;
                // Linear search by identifier; when it finds no match, the list and the shown
                // question are left as they are.
                for (index = 0; index < adapter.getCount(); index++) {
                    ResourceItem ri = adapter.getItem(index);
                    if (ri != null && ri.identifier == resourceIdentifier) {
                        found = true;
                        break;
                    }
                }
                if (found == true) {
                    list.setSelection(index);
                    _brandingFragment.showQuestion((ViewGroup) getView(), adapter.getItem(index));
                }
            }
        } else {
          // Other volumes pass the resource to AppSingleton.showResource.
          AppSingleton.showResource(this.getContext(), resourceIdentifier);
        }
    }

    /**
     * Needed before the question list is used; QuestionListener, navigateTo and showResource all
     * call through _brandingFragment.
     */
    void setBrandingFragment(BrandingFragment frag) {
        _brandingFragment = frag;
    }
}
