/*
 * Shows a picker of three wheels (book, chapter and verse) plus a search box, and turns the
 * selection into a Reference sent to the navigation listener. Two radio groups choose the section
 * (all, OT or NT) and the order (canonical or alphabetical). Both choices are saved in Prefs and
 * rebuild the book wheel. A book change rebuilds the chapter and verse wheels, and a chapter
 * change rebuilds the verse wheel, with counts read from the Bible's chaptersVerses table keyed by
 * book id. listBooks is the shared state linking a wheel position to a book name and, through
 * translation.getBookId, to an id; bookLocation inverts that link to place the starting reference.
 */
package com.lanmeria.bible.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.util.Prefs;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelFragment extends BaseNavigationFragment {

    /**
     * Text size given to both wheel adapters.
     */
    private int textSize = 22;

    WheelView chapter, verse, book;
    Button goButton;
    RadioGroup segmentBible;
    RadioGroup segmentOrder;
    /**
     * Values stored under the "bible_section" pref; initListOfBooks and the click handlers compare
     * against them case-insensitively.
     */
    private String ALL = "all_bible", OT = "ot_bible", NT = "nt_bible";
    ImageButton settings;
    /**
     * The 1-based reference the wheels open on; onCreateView loads it from AppSingleton and
     * resetUI places the wheels with it, subtracting one for chapter and verse.
     */
    int currentBook = 1, currentChapter = 1, currentVerse = 1;
    /**
     * Read once when the fragment object is built; onClickBible and onClickAZ later update both
     * this field and the pref.
     */
    boolean orderAlpha = Prefs.boolGet("alphabet");

    private View rootView;
    /**
     * Maps book id to its index in listBooks; rebuilt by initListOfBooks.
     */
    SparseIntArray bookLocation;
    /**
     * Book names in book-wheel order: wheel position i shows listBooks[i], and every lookup from
     * wheel position to book id goes through this array, so it must be replaced together with the
     * book adapter.
     */
    String [] listBooks;

    /**
     * Numeric wheel showing minValue through maxValue, used for both chapters and verses, drawn at
     * textSize in a sans-serif font with a fixed opaque blue colour.
     */
    private class ChapterVerseAdapter extends NumericWheelAdapter {

        public ChapterVerseAdapter(Context context, int minValue, int maxValue, int current) {
            super(context, minValue, maxValue);
            setTextSize(textSize);
        }

        @Override
        protected void configureTextView(TextView view, int position) {
            super.configureTextView(view, position);
            view.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            view.setTextColor(0xff007aff);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            return view;
        }
    }

    /**
     * Book wheel over a names array; each name is coloured by its book id: ids below 47 in the
     * same blue as the number wheels, all others in a red-orange.
     */
    private class BookAdapter extends ArrayWheelAdapter<String> {

        public BookAdapter(
                Context context, String[] items, int current) {
            super(context, items);
            setTextSize(textSize);
        }

        @Override
        protected void configureTextView(TextView view, int position) {
            super.configureTextView(view, position);
            view.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            // The position indexes listBooks, not the adapter's own items, so the adapter must
            // always be built from the array currently held in listBooks.
            String book = listBooks[position];
            if (translation.getBookId(book) < 47)
                view.setTextColor(0xff007aff);
            else
                view.setTextColor(0xfff04a32);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            return view;
        }
    }

    /*
     * position of books in wheel
     */
    private SparseIntArray bookPosition() {
        // Inverts listBooks into a map from book id to wheel index; for example, if the book with
        // id 40 is third in an alphabetical list, 40 maps to 2. A repeated id would keep its last
        // index.
        SparseIntArray bookLocation = new SparseIntArray();
        for (int i=0; i < listBooks.length; i++) {
            bookLocation.put(translation.getBookId(listBooks[i]),i);
        }
        return bookLocation;
    }

    /**
     * Closes the soft keyboard only when the search box has focus, and does nothing otherwise.
     */
    private void hideKeyboard () {
        if (searchBox.hasFocus()) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
    }

    /**
     * Builds the view, wires every control and calls resetUI last, because resetUI needs the
     * wheels, the radio groups and the search box already assigned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(null);
        rootView = inflater.inflate(R.layout.navigation_wheel, null);
        // Night mode paints three panels with the black background; day mode repaints only the
        // keyboard panel.
        if( Prefs.boolGet("night_mode")) {
            View bg = rootView.findViewById(R.id.linearLayoutKeyboard);
            bg.setBackgroundResource(R.drawable.flat_black_background);
            View wheelBG = rootView.findViewById(R.id.frameLayoutWheel);
            wheelBG.setBackgroundResource(R.drawable.flat_black_background);
            View rlSegmentBtns = rootView.findViewById(R.id.rlSegmentBtns);
            rlSegmentBtns.setBackgroundResource(R.drawable.flat_black_background);
        } else {
            View bg = rootView.findViewById(R.id.linearLayoutKeyboard);
            bg.setBackgroundResource(R.drawable.flat_background);
        }
        ImageButton _btnClose = (ImageButton) rootView.findViewById(R.id.btn_close);
        if (_btnClose != null) {
            AppSingleton.setButtonColor(getResources(),_btnClose, R.drawable.close_x);
            _btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    getActivity().onBackPressed();
                }
            });
        }
        // A tap on the root outside the panels closes the navigator, just as the close button
        // does.
        rootView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                hideKeyboard();
                getActivity().onBackPressed();
            }
        });
        ((RelativeLayout) rootView.findViewById(R.id.rlSegmentBtns)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            }
        });
        ((LinearLayout) rootView.findViewById(R.id.linearLayoutKeyboard)).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            }
        });


        book = (WheelView) rootView.findViewById(R.id.book);
        chapter = (WheelView) rootView.findViewById(R.id.chapter);
        verse = (WheelView) rootView.findViewById(R.id.verse);

        // Any exception while reading the saved reference falls back to book 1, chapter 1, verse 1
        // and is logged, so view creation continues.
        try {
            currentBook = AppSingleton.getReference().book;
            currentChapter = AppSingleton.getReference().chapter;
            currentVerse = AppSingleton.getReference().verse;
        } catch (Exception e) {
            currentBook = currentChapter = currentVerse = 1;
            Log.d("BibleReader", "Error getting reference from wheel nav " + e.getMessage());
        }

        segmentOrder = (RadioGroup) rootView.findViewById(R.id.segment_order);
        segmentOrder.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Called when the segment button is toggled
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.btnBible)
                    onClickBible();
                else if (checkedId == R.id.btnAZ)
                    onClickAZ();
            }
        });

        segmentBible = (RadioGroup) rootView.findViewById(R.id.segment_bible);
        segmentBible.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.btnAll)
                    onClickAll();
                else if (checkedId == R.id.btnOT)
                    onClickOT();
                else if (checkedId == R.id.btnNT)
                    onClickNT();
            }
        });
        // A book change rebuilds the chapter wheel and then the verse wheel, in that order,
        // because the verse count depends on the chapter position that updateChapters has just
        // reset to the first item.
        OnWheelChangedListener bookListener = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateChapters();
                updateVerses();
            }
        };
        // A chapter change needs only the verse count of the new chapter.
        OnWheelChangedListener chapterListener = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateVerses();
            }
        };

        book.addChangingListener(bookListener);
        chapter.addChangingListener(chapterListener);

        goButton = (Button) rootView.findViewById(R.id.go_button);
        settings = (ImageButton) rootView.findViewById(R.id.settings_button);
        searchBox = (AutoCompleteTextView) rootView.findViewById(R.id.searchBox);
        // A threshold of 1 offers suggestions after the first typed character.
        searchBox.setThreshold(1);
        searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // After a suggestion is chosen, a space is appended, the keyboard is shown again
                // and the cursor is moved to the end, ready for a chapter and verse to be typed.
                searchBox.setText(searchBox.getText() + " ");
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
                searchBox.setSelection(searchBox.getText().length());
            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME Go action is consumed; other actions return false so the text view
                // applies its default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onGo();
                    hideKeyboard();
                    handled = true;
                }
                return handled;
            }
        });
        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onGo();
                hideKeyboard();
            }
        });
        settings.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                chooseNavigation(getActivity());
            }
        });
        resetUI();
        return rootView;
    }

    /**
     * Chooses listBooks from the stored section and order, saving ALL as the section when none is
     * set, then rebuilds bookLocation. Calling check on segmentOrder fires its listener whenever
     * the checked button changes, which runs onClickBible or onClickAZ and rebuilds the wheels at
     * their first items; resetUI repositions them afterwards.
     */
    private void initListOfBooks() {
        String sectionOfBible = Prefs.stringGet("bible_section");
        if (sectionOfBible == null) {
            Prefs.stringSet("bible_section", ALL);
            sectionOfBible = ALL;
        }

        // The no-argument getBookNames gives all books in canonical order; in the other calls the
        // first argument selects alphabetical order and the second is 3 for all, 2 for NT and 1
        // for OT, matching onClickAll, onClickNT and onClickOT.
        if (sectionOfBible.equalsIgnoreCase(ALL)) {
            if (!orderAlpha) {
                listBooks = translation.getBookNames();
                segmentOrder.check(R.id.btnBible);
            } else {
                listBooks = translation.getBookNames(true, 3);
                segmentOrder.check(R.id.btnAZ);
            }
        } else if (Prefs.stringGet("bible_section").equalsIgnoreCase(NT)) {
            if (!orderAlpha) {
                listBooks = translation.getBookNames(false, 2);
                segmentOrder.check(R.id.btnBible);
            } else {
                listBooks = translation.getBookNames(true, 2);
                segmentOrder.check(R.id.btnAZ);
            }
        } else if (Prefs.stringGet("bible_section").equalsIgnoreCase(OT)) {
            if (!orderAlpha) {
                listBooks = translation.getBookNames(false, 1);
                segmentOrder.check(R.id.btnBible);
            } else {
                listBooks = translation.getBookNames(true, 1);
                segmentOrder.check(R.id.btnAZ);
            }
        }
        bookLocation = bookPosition();

    }

    /**
     * Switches to canonical order and saves it, then re-selects the section button that matches
     * the stored section and rebuilds through that section's handler; any unrecognised section
     * falls back to All.
     */
    private void onClickBible() {
        orderAlpha = false;
        Prefs.boolSet("alphabet", false);
        if (Prefs.stringGet("bible_section").equalsIgnoreCase(ALL)) {
            RadioButton btnAll = (RadioButton) rootView.findViewById(R.id.btnAll);
            btnAll.setChecked(true);
            onClickAll();
        } else if (Prefs.stringGet("bible_section").equalsIgnoreCase(NT)) {
            RadioButton btnNT = (RadioButton) rootView.findViewById(R.id.btnNT);
            btnNT.setChecked(true);
            onClickNT();
        } else if (Prefs.stringGet("bible_section").equalsIgnoreCase(OT)) {
            RadioButton btnOT = (RadioButton) rootView.findViewById(R.id.btnOT);
            btnOT.setChecked(true);
            onClickOT();
        } else {
            RadioButton btnAll = (RadioButton) rootView.findViewById(R.id.btnAll);
            btnAll.setChecked(true);
            onClickAll();
        }
    }

    /**
     * Saves ALL as the section, reloads listBooks in the current order behind a fresh BookAdapter,
     * then moves book, chapter and verse to their first items. Each update call must follow the
     * positioning of the wheel above it, since chapter and verse counts are read from the current
     * book and chapter positions.
     */
    private void onClickAll() {
        Prefs.stringSet("bible_section", ALL);
        listBooks = translation.getBookNames(orderAlpha, 3);
        book.setViewAdapter(new BookAdapter(getActivity(), listBooks,0));
        book.setCurrentItem(0);
        updateChapters();
        chapter.setCurrentItem(0);
        updateVerses();
        verse.setCurrentItem(0);
    }

    /**
     * The same as onClickBible, but for alphabetical order.
     */
    private void onClickAZ () {
        orderAlpha = true;
        Prefs.boolSet("alphabet", true);
        if (Prefs.stringGet("bible_section").equalsIgnoreCase(ALL)) {
            RadioButton btnAll = (RadioButton) rootView.findViewById(R.id.btnAll);
            btnAll.setChecked(true);
            onClickAll();
        } else if (Prefs.stringGet("bible_section").equalsIgnoreCase(NT)) {
            RadioButton btnNT = (RadioButton) rootView.findViewById(R.id.btnNT);
            btnNT.setChecked(true);
            onClickNT();
        } else if (Prefs.stringGet("bible_section").equalsIgnoreCase(OT)) {
            RadioButton btnOT = (RadioButton) rootView.findViewById(R.id.btnOT);
            btnOT.setChecked(true);
            onClickOT();
        } else {
            RadioButton btnAll = (RadioButton) rootView.findViewById(R.id.btnAll);
            btnAll.setChecked(true);
            onClickAll();
        }
    }

    /**
     * The same sequence as onClickAll, with OT saved and section code 1.
     */
    private void onClickOT() {
        Prefs.stringSet("bible_section", OT);
        listBooks = translation.getBookNames(orderAlpha, 1);
        book.setViewAdapter(new BookAdapter(getActivity(), listBooks,0));
        book.setCurrentItem(0);
        updateChapters();
        chapter.setCurrentItem(0);
        updateVerses();
        verse.setCurrentItem(0);
    }

    /**
     * The same sequence as onClickAll, with NT saved and section code 2.
     */
    private void onClickNT() {
        Prefs.stringSet("bible_section", NT);
        listBooks = translation.getBookNames(orderAlpha, 2);
        book.setViewAdapter(new BookAdapter(getActivity(), listBooks,0));
        book.setCurrentItem(0);
        updateChapters();
        chapter.setCurrentItem(0);
        updateVerses();
        verse.setCurrentItem(0);
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Text in the search box takes priority and goes to the base class handler; the wheels are
     * read only when the box is empty.
     */
    @Override
    protected void onGo() {
        if (searchBox.getText().length() > 0)
            super.onGo();
        else {
            try {
                // Wheel positions are 0-based while chapter and verse numbers are 1-based, so
                // chapter index 2 and verse index 4 give chapter 3, verse 5 of the book named at
                // the book wheel's position.
                int bookIndex = translation.getBookId(listBooks[book.getCurrentItem()]);
                Reference r = Reference.referenceWithBookChapterVerseVolume(
                        bookIndex,
                        chapter.getCurrentItem() + 1,
                        verse.getCurrentItem() + 1, translation);
                // With no listener set nothing can navigate, so a toast is shown instead.
                if (_listener != null)
                    _listener.navigateTo( r);
                else
                    AppSingleton.toastMessage(getActivity(), getString(R.string.error_nav_wheel));
            } catch (Exception e) {
                // Any exception while building or sending the reference shows this dismiss-only
                // alert instead of propagating.
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setMessage("Sorry :( '" + searchBox.getText() + "' is not recoginized as a book chapter:verse reference." +
                        "  To search for text in the Bible top the magnifying glass icon")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }
    }

    /**
     * Rebuilds the book list and places the wheels on currentBook, currentChapter and
     * currentVerse.
     */
    @Override protected void resetUI () {
        super.resetUI();
        initListOfBooks();
        // 111 is the fallback returned when currentBook is not in the shown list, for example an
        // OT book while the NT section is shown; the wheels then start at the first book, chapter
        // 1, verse 1.
        int bookPos = bookLocation.get(currentBook, 111);
        if (bookPos == 111) {
            currentVerse = 1;
            currentChapter = 1;
            bookPos = 0;
        }
        book.setViewAdapter(new BookAdapter(getActivity(), listBooks,bookPos));
        book.setCurrentItem(bookPos);
        // updateChapters and updateVerses each reset their wheel to the first item, so the saved
        // chapter and verse are applied after each call, in this order.
        updateChapters();
        chapter.setCurrentItem(currentChapter - 1);
        updateVerses();
        verse.setCurrentItem(currentVerse - 1);
    }

    /**
     * Replaces the chapter wheel with 1 to N, where N is the length of the current book's
     * chaptersVerses entry (one element per chapter); an entry of {31, 25, 24} gives three
     * chapters. Does nothing when listBooks is null or the book position is past its end, and
     * leaves the wheel alone while the fragment has no activity.
     */
    void updateChapters() {
        FragmentActivity activity = getActivity();
        if (listBooks != null && book.getCurrentItem() < listBooks.length) {
            String book2 = listBooks[book.getCurrentItem()];
            int chaptersCount = ((Bible) translation).chaptersVerses.get(translation.getBookId(book2)).length;
            if (activity != null) {
                ChapterVerseAdapter adapter = new ChapterVerseAdapter(activity, 1, chaptersCount, currentChapter - 1);
                chapter.setViewAdapter(adapter);
                chapter.setCurrentItem(0);
            }
        }
    }

    /**
     * Reads the verse count at the current chapter index of the same entry, so index 1 of {31, 25,
     * 24} gives verses 1 to 25, then moves the verse wheel to its first item with animation.
     */
    void updateVerses() {
        FragmentActivity activity = getActivity();
        if (listBooks != null && book.getCurrentItem() < listBooks.length) {
            String book2 = listBooks[book.getCurrentItem()];
            int versesCount = ((Bible)translation).chaptersVerses.get(translation.getBookId(book2))[chapter.getCurrentItem()];

            if (activity != null) {
                ChapterVerseAdapter adapter = new ChapterVerseAdapter(activity, 1, versesCount, currentVerse - 1);
                verse.setViewAdapter(adapter);
                verse.setCurrentItem(0, true);
            }
        }
    }
}
