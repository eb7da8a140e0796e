/*
 * Runs a search panel that takes a typed word, phrase or reference, searches a Bible on a
 * background executor and lists the hits. Typed text, the go button and doSearch(String) all lead
 * to the private doSearch(), which either jumps to a parsed reference or starts a SearchTask. That
 * task fills _searchWords and sets searching, and its onPostExecute installs a SearchAdapter whose
 * rows bold those words. mFilterID is shared state: -1 means whole Bible, -2 "ot", -3 "nt", and
 * any other value is one book. onFinishInflate must run first, because it looks up the views that
 * most other methods use.
 */
package com.lanmeria.bible.search;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.SearchResult;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.util.Prefs;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Built from XML; all view lookups and listeners are set up in onFinishInflate, not in the
 * constructor.
 */
public class Search extends LinearLayout {
    Context mContext;
    AutoCompleteTextView mSearchBox;
    ListView lvResults;
    Button tbOT;
    Button tbNT;
    Button tbAll;
    Button tbBook;
    /**
     * Scope passed to searchFor, set only through handleFilterChanged or updateFilterBookName; it
     * starts at -1 in onFinishInflate.
     */
    int mFilterID;
    Integer mBook1;
    Integer mBook2;
    int book = -1;
    int chapter = 1;
    int verse = 1;
    /**
     * Replaced and filled by searchFor on each SearchTask, then read by the adapter to choose
     * which substrings to bold.
     */
    ArrayList<String> _searchWords = null;
    public Dialog dialogToRestore = null;
    /**
     * Volume that SearchTask searches; setSearchVolume can point it elsewhere until the next tap
     * into the unfocused search box resets it to the current reference's volume.
     */
    Volume volume;
    /**
     * True while a SearchTask is in the background; the one-second check in doSearch shows the
     * busy dialog only if this is still set.
     */
    boolean searching = false;

    public void updateFilterVisibility() {
    }

    public Search(final Context context, AttributeSet attrs) {
        super(context, attrs);

        //Constructor that is called when inflating a view from XML
        setOnTouchListener((v, event) -> true);
    }

    /**
     * Only acts while the box has focus; requesting focus for the panel first takes it away from
     * the box, then the soft keyboard is hidden.
     */
    private void hideKeyboard() {
        if (mSearchBox.hasFocus()) {
            requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
        }
    }

    public void clear() {
        if (lvResults != null) {
            lvResults.setAdapter(null);
        }
    }

    /**
     * Accepts plain text or an "H"/"G" number with a book suffix: "G26-43" puts "G26" in the box,
     * sets filterID to 43 and shows book 43's name, while "love" keeps filterID at -1 and shows
     * the current book's name. When the filter changes, handleFilterChanged does the search,
     * otherwise it runs directly, so each call searches once.
     */
    public void doSearch(String searchString) {
        String word = searchString;
        int filterID = -1;
        String bookName;

        // Strong's numbers may carry a book filter, e.g. "H1234-5"
        Pattern r = Pattern.compile("^([HG][0-9]+)-([0-9]+)$");
        Matcher m = r.matcher(word);
        if (m.matches()) {
            word = m.group(1);
            filterID = Integer.parseInt(m.group(2));
            bookName = ((Bible) AppSingleton.getReference().volume).getBookName(filterID);
        } else {
            bookName = ((Bible) AppSingleton.getReference().volume).getBookName(AppSingleton.getReference().book);
        }

        tbBook.setText(bookName);
        mSearchBox.setText(word);
        if (filterID != mFilterID) {
            handleFilterChanged(filterID);
        } else {
            doSearch();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (isInEditMode()) return;

        final ImageButton btnGo = findViewById(R.id.go_button);
        btnGo.setOnClickListener(v -> {
            FireBaseEvents.logEvent(getContext(), "studyMode", "search", "");
            // Disabling the button for 250 ms keeps a double tap from starting two overlapping
            // searches.
            v.setEnabled(false);
            doSearch();
            v.postDelayed(() -> btnGo.setEnabled(true), 250);
        });

        lvResults = findViewById(android.R.id.list);

        mSearchBox = findViewById(R.id.searchBox);
        // Book-name suggestions appear after a single typed character.
        mSearchBox.setThreshold(1);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.book_suggest, AppSingleton.getReference().volume.getBookNames());
        mSearchBox.setAdapter(adapter);
        mSearchBox.setOnItemClickListener((parent, v, position, id) -> {
            // Appending a space after a picked book lets the user type chapter and verse next;
            // doSearch treats text with a space as a possible reference.
            mSearchBox.setText(mSearchBox.getText() + " ");
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
            mSearchBox.setSelection(mSearchBox.getText().length());
        });
        if (!AppSingleton.isTablet()) {
            double displayScale = AppSingleton.getDisplayScale();
            // Phones with a display scale under 2 get this fixed hint instead of the layout's.
            if (displayScale < 2) {
                mSearchBox.setHint("Enter a word or phrase");
            }
        }

        tbAll = findViewById(R.id.filter_all);
        tbAll.setOnClickListener(v -> handleFilterChanged(-1));
        tbOT = findViewById(R.id.filter_ot);
        tbOT.setOnClickListener(v -> handleFilterChanged(-2));
        tbNT = findViewById(R.id.filter_nt);
        tbNT.setOnClickListener(v -> handleFilterChanged(-3));
        tbBook = findViewById(R.id.filter_book);
        updateFilterBookName();
        tbBook.setOnClickListener(v -> {
            try {
                // The book filter always uses the book of the current reference; any exception
                // from that lookup is swallowed.
                handleFilterChanged(AppSingleton.getReference().book);
            } catch (Exception e) {
            }
        });

        // Same start state as the -1 case of handleFilterChanged: All in white, the other filter
        // buttons in blue.
        mFilterID = -1;
        tbAll.setTextColor(0xFFFFFFFF);
        tbOT.setTextColor(0xFF007AFF);
        tbNT.setTextColor(0xFF007AFF);
        tbBook.setTextColor(0xFF007AFF);

        ImageButton btnCtrl = findViewById(R.id.clear_button);
        AppSingleton.setButtonColor(getResources(), btnCtrl, R.drawable.close_x);
        btnCtrl.setOnClickListener(v -> reset());

        mSearchBox.setOnEditorActionListener((v, actionId, event) -> {
            doSearch();
            return true;
        });

        mSearchBox.setOnTouchListener((v, event) -> {
            // The first tap into an unfocused box clears old results and undoes any
            // setSearchVolume. Returning false still lets the box handle the touch.
            if (!mSearchBox.isFocused() && event.getAction() == MotionEvent.ACTION_DOWN) {
                lvResults.setAdapter(null);
                volume = AppSingleton.getReference().volume;  //resets search volume
            }
            return false;
        });

        lvResults.setOnItemClickListener((parent, v, position, id) -> {
            // Position 0 is the hit-count header, so only later rows navigate.
            if (position > 0) {
                if (dialogToRestore != null) {
                    dialogToRestore.dismiss();
                    dialogToRestore = null;
                }
                hideKeyboard();

                Reference sr = ((SearchResult) lvResults.getAdapter().getItem(position));
                // Navigation uses the current reference's volume, not the volume that was
                // searched.
                Reference reference = Reference.referenceWithBookChapterVerseVolume(
                        sr.book, sr.chapter, sr.verse, AppSingleton.getReference().volume);

                ((MainActivity) getContext()).navigateToFromDrawer(reference, true);
            }
        });
    }

    /**
     * When results are showing, the first visible index and its pixel offset are saved, then the
     * same adapter is reattached so getView rebuilds every row with the current prefs, and the
     * scroll position is restored. Otherwise the box is emptied and the keyboard is opened for new
     * input.
     */
    public void focus() {
        if (mSearchBox.getText().length() != 0 &&
                lvResults.getAdapter() != null &&
                lvResults.getAdapter().getCount() != 0) {
            int index = lvResults.getFirstVisiblePosition();
            View view = lvResults.getChildAt(0);
            int top = (view == null ? 0 : view.getTop());

            ListAdapter adapter = lvResults.getAdapter();
            lvResults.setAdapter(null);
            lvResults.setAdapter(adapter);

            lvResults.setSelectionFromTop(index, top);
        } else {
            mSearchBox.setText("");
            mSearchBox.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchBox, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Returns early for the filter already in use, so repeat taps do not search again. Otherwise
     * it clears results, whitens the chosen button and blues the rest, stores the filter and
     * searches; doSearch does nothing while the box is empty.
     */
    public void handleFilterChanged(int book) {
        if (book == mFilterID) {
            return;
        }

        lvResults.setAdapter(null);
        switch (book) {
            case -1:
                tbAll.setTextColor(0xFFFFFFFF);
                tbOT.setTextColor(0xFF007AFF);
                tbNT.setTextColor(0xFF007AFF);
                tbBook.setTextColor(0xFF007AFF);
                break;
            case -2:
                tbAll.setTextColor(0xFF007AFF);
                tbOT.setTextColor(0xFFFFFFFF);
                tbNT.setTextColor(0xFF007AFF);
                tbBook.setTextColor(0xFF007AFF);
                break;
            case -3:
                tbAll.setTextColor(0xFF007AFF);
                tbOT.setTextColor(0xFF007AFF);
                tbNT.setTextColor(0xFFFFFFFF);
                tbBook.setTextColor(0xFF007AFF);
                break;
            default:
                tbAll.setTextColor(0xFF007AFF);
                tbOT.setTextColor(0xFF007AFF);
                tbNT.setTextColor(0xFF007AFF);
                tbBook.setTextColor(0xFFFFFFFF);
                break;
        }

        mFilterID = book;
        doSearch();
    }

    public void reset() {
        // Clearing the adapter first means focus() always takes its branch that empties the box
        // and shows the keyboard.
        lvResults.setAdapter(null);
        focus();
    }

    /**
     * Position 0 is drawn as a header showing getCount() - 1 hits, so the results array's first
     * element is never shown as a hit.
     */
    private class SearchAdapter extends ArrayAdapter<SearchResult> {
        public SearchAdapter(Context context, int textViewResourceId, SearchResult[] searchResults) {
            super(context, textViewResourceId, searchResults);
            // Writes the enclosing Search's mContext, which getView reads to load the header
            // strings.
            mContext = context;
        }

        /**
         * Searches a lowercased copy of the verse, with combining marks removed when normalize is
         * set, and puts bold spans at the same offsets in the displayed text. An exception is
         * logged, and no further spans are added.
         */
        private void setHighlightTextView(final TextView tv, SearchResult searchResult) {
            try {
                String remain = searchResult.normalize ? Normalizer.normalize(searchResult.verseText, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ENGLISH) : searchResult.verseText.toLowerCase(Locale.ENGLISH);
                tv.setText(searchResult.verseText, TextView.BufferType.SPANNABLE);
                Spannable spans = (Spannable) tv.getText();
                tv.setMaxLines(7);
                for (int j = 0; j < _searchWords.size(); j++) {
                    int i = -1;
                    while (true) {
                        // Searching from i + 1 also finds overlapping occurrences.
                        i = remain.indexOf(_searchWords.get(j), i + 1);
                        if (i < 0) {
                            break;
                        }
                        // Only highlight matches at the start of a word
                        if (i != 0) {
                            // A hit preceded by a lowercase ASCII letter is inside a word: for
                            // "love" in "glove", i = 1 follows 'g' and is skipped, while "love,"
                            // at i = 0 is bolded.
                            if (remain.charAt(i - 1) >= 'a' && remain.charAt(i - 1) <= 'z') {
                                continue;
                            }
                        }
                        spans.setSpan(new StyleSpan(Typeface.BOLD), i, i + _searchWords.get(j).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // In night mode the matches also get white text.
                        if (Prefs.boolGet("night_mode")) {
                            spans.setSpan(new ForegroundColorSpan(0xFFFFFFFF), i, i + _searchWords.get(j).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("Lanmeria", "Exception in Search.java in setHighlightTextView - " + e.getMessage());
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Recycled views come from the same view type (see getItemViewType), so a reused
                // view already has the header or result layout.
                if (position > 0) {
                    v = vi.inflate(R.layout.search_result_cell, null);
                } else {
                    v = vi.inflate(R.layout.search_title_cell, null);
                }
            }

            TextView title = v.findViewById(R.id.location);

            if (position == 0) {
                // c leaves out the header row; exactly one hit uses the singular string.
                int c = this.getCount() - 1;
                if (c == 1) {
                    title.setText(mContext.getString(R.string.show_one));
                } else {
                    title.setText(String.format(mContext.getString(R.string.show_results), c));
                }
                return v;
            }

            SearchResult sr = this.getItem(position);
            title.setText(sr.toString());

            TextView description = v.findViewById(R.id.description);

            // Verse text is loaded the first time the row is shown, then kept on the result for
            // later redraws.
            if (sr.verseText == null) {
                Bible _bible = (Bible) sr.getBible();
                sr.verseText = _bible.getVerse(sr.book, sr.chapter, sr.verse);
            }
            setHighlightTextView(description, sr);

            if (Prefs.boolGet("night_mode")) {
                title.setTextColor(0xFFFFFFFF);
                description.setTextColor(0xFFDDDDDD);
                v.setBackgroundColor(0xFF555555);
            } else {
                title.setTextColor(0xFF000000);
                description.setTextColor(0xFF000000);
                v.setBackgroundColor(0xffffffff);
            }

            return v;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            }
            return 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * searchFor runs off the UI thread, and onPostExecute updates the list back on it.
     */
    private class SearchTask extends AsyncTask<String, Void, SearchResult[]> {
        @Override
        protected SearchResult[] doInBackground(String... params) {
            searching = true;
            _searchWords = new ArrayList<>();
            try {
                // Any exception becomes null, which onPostExecute reports as no results without
                // touching the list.
                return ((Bible) volume).searchFor(params[0], mFilterID, _searchWords);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(SearchResult[] results) {
            searching = false;
            AppSingleton.dismissBusyDialog();

            // Null and empty results both show the no-results message; only a non-null array
            // replaces the list's adapter.
            if ((results == null) || (results.length == 0)) {
                AppSingleton.createMsgDialog(getContext(), getContext().getString(R.string.no_results));
            }

            if (results != null) {
                SearchAdapter sa = new SearchAdapter(getContext(), R.id.location, results);
                lvResults.setAdapter(sa);
            }
        }
    }

    /**
     * Stays in effect until the next tap into the unfocused search box.
     */
    public void setSearchVolume(Volume volume) {
        this.volume = volume;
    }

    public void updateAutoCompleteAdapter() {
        if (mSearchBox != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.book_suggest, AppSingleton.getReference().volume.getBookNames());
            mSearchBox.setAdapter(adapter);
        }
    }

    /**
     * Falls back to the current reference's volume when none is set. While a single-book filter is
     * active (mFilterID > 0), the filter follows the current book, so the next search covers the
     * book being read.
     */
    public void updateFilterBookName() {
        if (volume == null) {
            volume = AppSingleton.getReference().volume;
        }
        if (tbBook != null) {
            try {
                int book = AppSingleton.getReference().book;
                if (mFilterID > 0) mFilterID = book;

                String bookName = volume.getBookName(book);
                tbBook.setText(bookName);
                updateAutoCompleteAdapter();
            } catch (NullPointerException e) {
                Log.d("Lanmeria", "NullPointerException in Search.java in updateFilterBookName.");
            }
        }
    }

    /**
     * Text with a space after its first character is tried as a reference first: if it parses to a
     * book above 0, such as a book name plus chapter, it navigates there and skips the search;
     * otherwise it falls through to a text search.
     */
    private void doSearch() {
        if (mSearchBox.getText().length() == 0) return;

        String st = mSearchBox.getText().toString();

        hideKeyboard();

        if (st.indexOf(' ') > 0) {
            Reference reference = new Reference(st, true);
            if (reference.book > 0) {
                ((MainActivity) getContext()).navigateToFromDrawer(reference, true);
                return;
            }
        }

        String category;
        switch (mFilterID) {
            case -1:
                category = "bible";
                break;
            case -2:
                category = "ot";
                break;
            case -3:
                category = "nt";
                break;
            default:
                // For a book filter, the current book's abbreviation is logged as the category.
                category = volume.getAbbreviation(AppSingleton.getReference().book);
        }
        FireBaseEvents.logEvent(getContext(), "studyMode", "search-" + category + "-for", st);

        // Moves the old list to its top while the new results are pending.
        lvResults.setSelection(0);

        SearchTask task = new SearchTask();
        task.executeOnExecutor(AppSingleton.getExecutor(), st);
        // If it takes an extended period of time to get results, show an indeterminate progress meter
        postDelayed(() -> {
            if (searching) {
                AppSingleton.showBusyDialog(getContext(), getContext().getString(R.string.searching));
            }
        }, 1000);
    }
}
