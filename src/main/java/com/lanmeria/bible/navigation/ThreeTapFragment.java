/*
 * A navigation screen that walks the reader from a book grid to a chapter grid to a verse grid,
 * with a search box above for typed references. Its package-visible fields (book, chapter, verse,
 * mode, button sizes, singleColumn) are the shared state that GridButtonAdapter reads and changes.
 * Every mode change goes through fill_data, which updates the search box text and sets a fresh
 * adapter so counts and sizes are recomputed. The first fill waits in sizeGrid until the grid has
 * a measured size. tapGo passes the chosen reference to the listener.
 */
package com.lanmeria.bible.navigation;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.util.Prefs;

public class ThreeTapFragment extends BaseNavigationFragment {

    Button goButton;
    ImageButton settings;
    
    GridView mGridView;
    
    // Visible numerical states
    int book = 1;
    int chapter = 1;
    int verse = 1;

    /**
     * A value of 0 tells GridButtonAdapter.getCount to work out the size again.
     */
    public int buttonWidth = 0;
    public int buttonHeight = 0;
    /**
     * Copied from the translation's navLongNames; when true, books appear as full names in one
     * column.
     */
    public boolean singleColumn = false;
    /**
     * Holds one of the GridButtonAdapter GRID_MODE values and starts at books.
     */
    int mode = 1;
    
    public ThreeTapFragment() {}
    
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
        super.onCreate(null);
        
        View view = inflater.inflate(R.layout.search_tap, null);
        
        // Tapping outside the panel hides the keyboard and goes back.
        view.setOnClickListener(
        		new OnClickListener() {
					public void onClick (View v) {
						hideKeyboard();
                        getActivity().onBackPressed();
					}
            }
        );

        // swallow taps so they don't reach the outer view
        view.findViewById(R.id.search_tap).setOnClickListener(
            new OnClickListener() {
                public void onClick (View v) {
                }
            }
        );

        
        LinearLayout layout = (LinearLayout)view.findViewById(R.id.search_tap);
    	// Only night mode changes the background; otherwise the layout's own background stays.
    	if (Prefs.boolGet("night_mode")) { 			
      	   layout.setBackgroundResource(R.drawable.flat_black_background); 
         }
    	
        final ImageButton doneButton = (ImageButton) view.findViewById(R.id.btn_close);
        if (doneButton != null) {
            AppSingleton.setButtonColor(getResources(), doneButton, R.drawable.close_x);
            doneButton.setOnClickListener(
                new OnClickListener() {
                    public void onClick (View v) {
                    	hideKeyboard();
                        getActivity().onBackPressed();
                    }
                } 
            );
        }

       
        
        // User buttons
        mGridView = (GridView) view.findViewById(R.id.grid);
        goButton = (Button) view.findViewById(R.id.go_button);
        settings = (ImageButton) view.findViewById(R.id.settings_button);
        
        // Search results box
        searchBox = (AutoCompleteTextView)view.findViewById(R.id.searchBox);
        // Suggestions appear after one typed character.
        searchBox.setThreshold(1);
        searchBox.setOnItemClickListener (
            new OnItemClickListener() {
                public void onItemClick (AdapterView<?> parent, View itemView, int position, long id) {
                    // After a pick, a space is appended and the keyboard stays up with the cursor
                    // at the end, so typing can continue.
                    searchBox.setText(searchBox.getText()+" ");
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput (
                        searchBox,
                        InputMethodManager.SHOW_IMPLICIT
                    );
                    searchBox.setSelection(searchBox.getText().length());
                }
            }
        );
        
        TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
            public boolean onEditorAction (TextView v,int actionId,KeyEvent event) {
                boolean rv = false;
                // Only Go is consumed; any other action falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onGo();
                    hideKeyboard();
                    rv = true;
                }
                
                return rv;
            }
        };
        
        searchBox.setOnEditorActionListener(editorListener);
        
        goButton.setOnClickListener(
            new OnClickListener() {
                public void onClick (View v) {
                    onGo();
                    hideKeyboard();
                }
            }
        );
        
        settings.setOnClickListener(
            new OnClickListener() {
                public void onClick (View v) {
                    chooseNavigation(getActivity());
                }
            }
        );
        
        // State is set before the base resetUI. Calling super skips this class's override, so
        // button sizes are not reset and fill_data is not called from the override here.
        singleColumn = translation.navLongNames;
        mode = GridButtonAdapter.GRID_MODE_BOOKS;
        super.resetUI();
        
        // Sizing waits until after layout, because the adapter computes cells from the grid's
        // measured size.
        mGridView.post(
        	    new Runnable() {
        	        public void run () {
        	            sizeGrid();
        	        }
        	    }
        	);
        return view;
    }
    
    /**
     * Polls every 50 ms, with no limit, until the grid has a nonzero measured width and height,
     * then fills it; an exception from fill_data is logged, not thrown.
     */
    private void sizeGrid () {
    	
    	
        int w = mGridView.getMeasuredWidth();
        int h = mGridView.getMeasuredHeight();
        
        if (w == 0 || h == 0) {
            // not laid out yet, try again shortly
            mGridView.postDelayed(
                new Runnable() {
                    public void run () {
                        sizeGrid();
                    }
                },
                50
            );
        } else {
            try {
                fill_data();
            } catch (Exception e) {
                Log.d("Lanmeria", "Error trying to fill_data "+e.getMessage());
            }
        }
    }
    
    @Override
    public void onResume () {
        super.onResume();
    }
    
    /**
     * Returns to the book grid with sizes cleared, so the next adapter recomputes them.
     */
    @Override
    protected void resetUI () {
        super.resetUI();
        buttonWidth = 0;
        buttonHeight = 0;
        singleColumn = translation.navLongNames;
        mode = GridButtonAdapter.GRID_MODE_BOOKS;
        this.fill_data();
    }
    
    /**
     * Syncs the search box with the current mode, then replaces the adapter; callers set mode
     * first and call this to show the new level.
     */
    protected void fill_data () {
    	
        // Update the UI
        switch (mode) {
	        case (GridButtonAdapter.GRID_MODE_BOOKS) : {
	        	// Entering books mode reloads book, chapter and verse from the current reference,
	        	// dropping earlier picks; any exception falls back to 1 for all three.
	        	try {
		        	book = AppSingleton.getReference().book;
		            chapter = AppSingleton.getReference().chapter;
		            verse =  AppSingleton.getReference().verse;
	        	} catch (Exception e) {
	        		book = verse = chapter = 1;
	        	}
	            // Update the box with the hint again
	            resetHint();
	            break;
	        }
	        case (GridButtonAdapter.GRID_MODE_CHAPTERS) : {
	            searchBox.setText(translation.getBookName(book));
	            break;
	        }
	        case (GridButtonAdapter.GRID_MODE_VERSES) : {
	            // Verses mode shows the book name followed by the chapter, such as the name then "
	            // 3".
	            searchBox.setText(translation.getBookName(book)+" "+chapter);
	            break;
	        }
        }
        
    	// A new adapter each time makes the GridView call getCount again, which recomputes sizes
    	// and text size.
    	GridButtonAdapter adapter = new GridButtonAdapter(this, mGridView);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(
            new OnItemClickListener() {
                public void onItemClick (AdapterView<?> parent,View itemView,int position,long id) {
                    // The adapter is read at tap time, so the latest one set by fill_data handles
                    // the tap.
                    GridButtonAdapter ba = (GridButtonAdapter) mGridView.getAdapter();
                    ba.handleSelection(itemView);
                }
            }
        );
        
    }

	/**
	 * Builds a reference from the chosen book, chapter and verse in the current translation and
	 * passes it to the listener; with no listener, only a toast is shown.
	 */
	public void tapGo() {
		hideKeyboard();
	    Reference ref = Reference.referenceWithBookChapterVerseVolume(book,chapter,verse,translation );
	    if (_listener != null) {
	    	_listener.navigateTo(ref);
	    } else {
	    	AppSingleton.toastMessage(getActivity(), getString(R.string.error_nav_three_tap));
	    }
	}
	
	/**
	 * Hides the soft keyboard only when the search box has focus.
	 */
	private void hideKeyboard () {
		if (searchBox.hasFocus()) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		}
	}
}
