/*
 * Supplies the three-tap navigation grid with one TextView cell per book, chapter or verse,
 * depending on the owning ThreeTapFragment's mode. It reads and writes that fragment's fields
 * directly: mode, book, chapter, verse, button sizes and singleColumn. getCount does more than
 * count. It also works out button width and height from the grid's size and sets the text size
 * that getView applies later, so it must run before getView after any size reset. In chapter and
 * verse modes, position 0 is a back cell and every other position shows its own number.
 * handleSelection reads the id that getView stored on the tapped view, moves the fragment to its
 * next mode, and asks it to rebuild or navigate.
 */
package com.lanmeria.bible.navigation;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.util.Prefs;

public class GridButtonAdapter extends BaseAdapter {

    // Grid position to book id
    private int[] positionToId = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 19, 22, 23, 24, 25, 26, 29, 30,
        31, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58,
        59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73
    };
    
    /**
     * Set by getCount and read by getView as a size in dip.
     */
    private float txtSize;
    private ThreeTapFragment _ttFragment;
    private GridView _gridView;
    
    /**
     * These values match ThreeTapFragment.mode; some checks below compare mode against the literal
     * 1 for books.
     */
    static final int GRID_MODE_BOOKS = 1;
    static final int GRID_MODE_CHAPTERS = 2;
    static final int GRID_MODE_VERSES = 3;
    
    GridButtonAdapter (ThreeTapFragment ttFragment,GridView gridView) {
        _ttFragment = ttFragment;
        _gridView = gridView;
    }
    
    /**
     * Returns the cell count for the current mode; as a side effect it sizes the buttons whenever
     * buttonWidth is 0 and refreshes txtSize on every call.
     */
    @Override
    public int getCount () {
		int num = 0;
		
		switch (_ttFragment.mode) {
		case (GRID_MODE_BOOKS) : {
		    num = _ttFragment.translation.getNumBooks();
	        // In single-column books mode the width is cleared on each count, so the full-width
	        // size is recomputed every time.
	        if (_ttFragment.singleColumn) _ttFragment.buttonWidth = 0;
		    break;
		}
		case (GRID_MODE_CHAPTERS) : {
    		// One cell per chapter, plus one for the back cell at position 0.
    		num = ((Bible) _ttFragment.translation).chaptersVerses.get(_ttFragment.book).length;
    		num++;
	        // A width above 80 real pixels is taken as the full-width size left over from
	        // single-column books mode, so it is cleared to force a grid size for the numbers.
	        if (_ttFragment.singleColumn && _ttFragment.buttonWidth > AppSingleton.getRealPixels(80)) {
	            _ttFragment.buttonWidth = 0;
	        }
		    break;
		}
		case (GRID_MODE_VERSES) : {
    		// chapter is 1-based, so chapter 1 reads index 0, the verse count of that chapter; one
    		// more cell is added for the back cell.
    		num = ((Bible) _ttFragment.translation).chaptersVerses.get(_ttFragment.book)[_ttFragment.chapter-1];
    		num++;
    		if (_ttFragment.singleColumn && _ttFragment.buttonWidth > AppSingleton.getRealPixels(80)) {
                _ttFragment.buttonWidth = 0;
            }
		    break;
		}
		}
		
        // Zero means no size has been worked out since the last reset.
        if (_ttFragment.buttonWidth == 0) {
	        int wd, ht;
	        if (AppSingleton.isLargeTablet()) {
	        	wd = _gridView.getMeasuredWidth();
	        	ht = _gridView.getMeasuredHeight();
	        } else {
		        // On phones, width is the display width less a 10-pixel allowance and the grid's
		        // side margins, and height is the measured grid height less its vertical margins;
		        // the cast requires the grid to sit in a LinearLayout.
		        wd = AppSingleton.getDisplayWidth()-AppSingleton.getRealPixels(10);
		        ht = _gridView.getMeasuredHeight();
		        
		        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)_gridView.getLayoutParams();
		        wd = wd - lp.leftMargin - lp.rightMargin;
		        ht = ht - lp.topMargin - lp.bottomMargin;
	        }
	    	if (_ttFragment.singleColumn && _ttFragment.mode == 1) {
	            // This gives one full-width column; the height set here is not applied to cells,
	            // because getView skips setHeight in this layout.
	            _ttFragment.buttonHeight = wd;
	            _ttFragment.buttonWidth = wd;
	    		_gridView.setColumnWidth(wd);
	    		
	    	} else {
	    	
    	        if (!AppSingleton.isLargeTablet()) {
    	            if (AppSingleton.isLandscape()) {
    	                // Landscape starts from 11 square columns, portrait from 6.
    	                _ttFragment.buttonHeight = _ttFragment.buttonWidth = wd/11; // starting point
    	            } else {
    	            	_ttFragment.buttonHeight = _ttFragment.buttonWidth = wd/6; // starting point
    	            }
    	            // shrink the button height until every button fits
    	            while ((wd/_ttFragment.buttonWidth)*(ht/_ttFragment.buttonHeight) < num) {
    	                // Only the height shrinks, so the column count stays fixed. For example,
    	                // with wd 600, ht 700 and 51 portrait cells, the start is 100 by 100,
    	                // giving 6 by 7 = 42; height 78 gives 8 rows (48) and height 77 gives 9
    	                // rows (54), so the loop stops at 77.
    	                _ttFragment.buttonHeight--;
    	            }
    	        } else {
    	            // Large tablets split the measured grid into a fixed 6 by 11 layout with no
    	            // shrinking.
    	            _ttFragment.buttonHeight = ht/11;
    	            _ttFragment.buttonWidth = wd/6;
    	        }
    	        
	            _gridView.setColumnWidth(_ttFragment.buttonWidth);
	    	}
    	}
		
		
        if (AppSingleton.isLargeTablet())
            txtSize = 24;
        else {
	        	if (_ttFragment.singleColumn && _ttFragment.mode == 1) {
	        	    txtSize = 24;
	        	} else {
	        		// Text size scales with button height; for example, a height of 80 over a
	        		// divisor of 5 gives 16.
	        		txtSize = (_ttFragment.buttonHeight)/AppSingleton.getRealPixels(2.5f);
	        	}
        }
		
		return num;
    }
    
    /**
     * Items are never looked up; handleSelection uses the view id instead.
     */
    @Override
    public Object getItem (int position) {
        return null;
    }
    
    @Override
    public long getItemId (int position) {
        return 0;
    }
    
    /**
     * Builds or reuses a TextView cell. Every style property is set on each call, because a
     * recycled view still carries the look of the cell it last showed.
     */
    @Override
    public View getView (int position, View v, ViewGroup vg) {
        
        
        TextView button;
        int id = 0;
        // id is set only in books mode; elsewhere it stays 0, so the _nt styling below never
        // applies to numbers.
        if (_ttFragment.mode == 1) {
        	id = positionToId[position];
        }
        if (v == null) {
            button = new TextView(_ttFragment.getActivity());
        } else {
            button = (TextView) v;
        }
        
        
        // Single-column book names sit left-aligned with no fixed height, so each row grows to fit
        // its text.
        if (_ttFragment.singleColumn && _ttFragment.mode == 1) {
            button.setGravity(Gravity.LEFT);
            int val = AppSingleton.getRealPixels(5);
            button.setPadding(20, val, 0, val);
    	} else {
            button.setHeight(_ttFragment.buttonHeight);
            button.setGravity(Gravity.CENTER);
            button.setPadding(0,0,0,0);
    	}
    	
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, txtSize);
        
        
        
		if (Prefs.boolGet("night_mode")) {
			// Books with id 47 or above use the _nt color and background resources, in both night
			// and day styles.
			if (_ttFragment.mode == 1 && id>=47) {
				button.setTextColor(_ttFragment.getResources().getColorStateList(R.color.flat_grid_night_color_nt));
				button.setBackgroundResource(R.drawable.flat_grid_night_background_nt);
			} else {
				button.setTextColor(_ttFragment.getResources().getColorStateList(R.color.flat_grid_night_color));
				button.setBackgroundResource(R.drawable.flat_grid_night_background);
			}
		} else {
			if (_ttFragment.mode == 1 && id>=47) {
				button.setBackgroundResource(R.drawable.flat_grid_background_nt);
				button.setTextColor(_ttFragment.getResources().getColorStateList(R.color.flat_grid_color_nt));
			} else {
				button.setBackgroundResource(R.drawable.flat_grid_background);
				button.setTextColor(_ttFragment.getResources().getColorStateList(R.color.flat_grid_color));
			}
		}
		
        if (_ttFragment.mode == GRID_MODE_BOOKS) {
            
            // A single column shows full book names; the grid shows abbreviations and keeps the
            // full name as the content description.
            if (_ttFragment.singleColumn) {
                button.setText(_ttFragment.translation.getBookName(positionToId[position]));
            } else {
                button.setText(_ttFragment.translation.getAbbreviation(positionToId[position]));
                button.setContentDescription(_ttFragment.translation.getBookName(positionToId[position]));
            }
            // The stored book id is what handleSelection reads back as the chosen book.
            button.setId(id);
        } else {
            // Position 0 is the back cell; its id of 0 tells handleSelection to go up one level.
            if (position == 0) {
                button.setText("<<");
                button.setId(position);
                button.setContentDescription("Back");
            } else {
                button.setText(String.valueOf(position));
                button.setId(position);
                if (_ttFragment.mode == GRID_MODE_CHAPTERS) {
                    button.setContentDescription("Chapter "+position);
                } else {
                    button.setContentDescription("Verse "+position);
                }
            }
        }
        
        return button;
    }
    
    /**
     * Applies a tap by reading the cell's id and updating the fragment's state in place; the new
     * mode is shown only through the fill_data or tapGo call that follows.
     */
    void handleSelection (View view) {
        switch (_ttFragment.mode) {
        case (GRID_MODE_BOOKS) : {
            _ttFragment.book = view.getId();
            // Books with a single chapter skip the chapter grid and go straight to the verses of
            // chapter 1.
            if (((Bible) _ttFragment.translation).chaptersVerses.get(_ttFragment.book).length > 1) {
                _ttFragment.mode = GRID_MODE_CHAPTERS;
                _ttFragment.chapter = 1;
                _ttFragment.verse = 1;
            } else {
                _ttFragment.mode = GRID_MODE_VERSES;
                _ttFragment.chapter = 1;
                _ttFragment.verse = 1;
            }
            
            _ttFragment.fill_data();
            break;
        }
        case (GRID_MODE_CHAPTERS) : {
            _ttFragment.chapter = view.getId();
            // Going back from chapters returns to books mode, where fill_data reloads book,
            // chapter and verse from the current reference, so the tapped book is dropped.
            if (_ttFragment.chapter == 0) {
                _ttFragment.chapter = 1;
                _ttFragment.mode = GRID_MODE_BOOKS;
                _ttFragment.fill_data();
                
            } else if (Prefs.intGet("navtype1") == NavSelectionDialog.type[1]) {
                // If the saved navigation type equals the second entry of NavSelectionDialog.type,
                // the verse grid is shown next; for any other type, a chapter tap navigates at
                // once to verse 1.
                _ttFragment.mode = GRID_MODE_VERSES;
                _ttFragment.fill_data();
            } else {
                _ttFragment.mode = GRID_MODE_VERSES;
                _ttFragment.verse = 1;
                _ttFragment.tapGo();
            }
            
            break;
        }
        case (GRID_MODE_VERSES) : {
            _ttFragment.verse = view.getId();
            // Going back from verses keeps the book and chapter, resets verse to 1 and shows the
            // chapter grid again.
            if (_ttFragment.verse == 0) {
                _ttFragment.verse = 1;
                _ttFragment.mode = GRID_MODE_CHAPTERS;
                _ttFragment.fill_data();
            } else {
                // Any other verse navigates using the book and chapter already chosen.
                _ttFragment.tapGo();
            }
            break;
        }
        }
    }
}
