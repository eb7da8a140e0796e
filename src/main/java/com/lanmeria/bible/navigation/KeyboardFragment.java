/*
 * A navigation screen where the reader types a reference into an autocomplete search box.
 * onCreateView inflates the layout and wires the close button, outside taps, the Go button, the
 * editor Go action and the settings button to inherited handlers such as onGo and
 * chooseNavigation. It then schedules focus on the search box shortly after the view is built.
 * Close and outside taps hide the soft keyboard before going back, so the keyboard does not stay
 * over the previous screen.
 */
package com.lanmeria.bible.navigation;

import android.app.Activity;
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.util.Prefs;

public class KeyboardFragment extends BaseNavigationFragment  {

    /**
     * Root view, inflated in onCreateView and returned to the host.
     */
    private View tt;
    ImageButton settings;
    Button goButton;
    /**
     * These start at the current reference, or at 1 if reading it fails.
     */
    int currentBook = 1;
    int currentChapter = 1;
    int currentVerse = 1;
    
    public KeyboardFragment() {}
    
    @Override
    public View onCreateView (LayoutInflater inflater,ViewGroup vg,Bundle savedInstanceState) {
        
        super.onCreate(null);
        
        // Inflated with no parent, so no container layout parameters are applied to the root.
        tt = inflater.inflate(R.layout.navigation_keyboard, null);
        // swallow taps so they don't reach the outer view
        tt.findViewById(R.id.keyboardPadding).setOnClickListener(
            new OnClickListener() {
                public void onClick (View v) {
                }
            } 
        );
        
        final ImageButton doneButton = (ImageButton) tt.findViewById(R.id.btn_close);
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

        LinearLayout lay = (LinearLayout)tt.findViewById(R.id.linearLayoutKeyboard);
    	// Night mode uses the black background; otherwise the normal flat background is used.
    	if (Prefs.boolGet("night_mode")) { 			
      	    lay.setBackgroundResource(R.drawable.flat_black_background); 
         } else {
      	   lay.setBackgroundResource(R.drawable.flat_background); 
       }
        
        tt.setOnClickListener(
                new OnClickListener() {
                    public void onClick (View v) {
                    	hideKeyboard();
                        getActivity().onBackPressed();
                    }
                }
            );
        
        // Any exception while reading the reference, such as a null reference, falls back to book
        // 1, chapter 1, verse 1 and is only logged.
        try {
            currentBook = AppSingleton.getReference().book;
            currentChapter = AppSingleton.getReference().chapter;
            currentVerse = AppSingleton.getReference().verse;
        } catch (Exception e) {
            currentBook = 1;
            currentChapter = 1;
            currentVerse = 1;
            Log.d("Lanmeria", "Error getting reference from wheel nav "+e.getMessage());
        }
        
        goButton = (Button) tt.findViewById(R.id.go_button);
        settings = (ImageButton) tt.findViewById(R.id.settings_button);
        
        
        searchBox = (AutoCompleteTextView)tt.findViewById(R.id.searchBox);
        // Suggestions appear after one typed character.
        searchBox.setThreshold(1);
        searchBox.setOnItemClickListener (
            new OnItemClickListener() {
                public void onItemClick (AdapterView<?> parent, View itemView, int position, long id) {
                    // After a suggestion is picked, a space is appended, the keyboard is shown
                    // again and the cursor moves to the end, so the next part of the reference can
                    // be typed at once.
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
                // Only the Go action is consumed; returning false for any other action leaves it
                // to default handling.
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
                    // Opens the chooser for the navigation type.
                    chooseNavigation(getActivity());
                }
            }
        );

        // Focus is requested 300 ms later rather than at once; by then the fragment may be
        // detached, which setFocus checks for.
        searchBox.postDelayed(
            new Runnable() {
                public void run () {
                    setFocus();
                }
            },
            300
        );
        
        // Runs after every view and listener above is bound.
        resetUI();

        return tt;
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
	}
    
    /**
     * Closes the soft keyboard, using the search box's window token, only when the box holds
     * focus.
     */
    private void hideKeyboard () {
        if (searchBox.hasFocus()) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
    }
    
    /**
     * Clears the box and raises the keyboard only when the box is not already focused, so text
     * being typed is not wiped; the activity check covers the delayed call arriving after detach.
     */
    public void setFocus () {
        if (!searchBox.hasFocus()) {
        	
        	searchBox.setText("");
            searchBox.requestFocus();
        	Activity act = getActivity();
        	if (act != null) {
	            InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.showSoftInput (
	                searchBox,
	                InputMethodManager.SHOW_IMPLICIT
	            );
        	}
        }
    }
}
