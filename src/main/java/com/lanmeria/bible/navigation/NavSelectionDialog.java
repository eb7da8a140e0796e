/*
 * A dialog that lists the navigation types so the reader can pick one, with each row's title and
 * description taken from string resources. Choosing a row dismisses the dialog and closes the
 * drawer through the NavigationListener. It then logs an event through FireBaseEvents, stores the
 * type under "navtype1", and asks the listener to open the chosen navigation. When no type is
 * stored yet, the dialog cannot be cancelled, and a confirmation message appears once it leaves
 * the window.
 */
package com.lanmeria.bible.navigation;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialog;

import java.util.ArrayList;
import java.util.List;

public class NavSelectionDialog extends LanmeriaDialog {

	Context mContext;
	NavigationListener _listener;
	/**
	 * Set when no type was stored, so a confirmation follows when the dialog is removed.
	 */
	boolean firstTime = false; 
	
	public NavSelectionDialog(Context context, NavigationListener listener) {
		super(context);
		mContext = context;
		_listener = listener;
		
		// Each construction rewrites the shared static arrays from this context's strings; their
		// order must match type.
		NavSelectionDialog.titles = new String [] {
				mContext.getString(R.string.wheel),
				mContext.getString(R.string.three_tap),
				mContext.getString(R.string.two_tap),
		        mContext.getString(R.string.keyboard)
		};
		
		NavSelectionDialog.descriptions = new String [] {
				mContext.getString(R.string.navbtn_wheel),
				mContext.getString(R.string.navbtn_threetap),
				mContext.getString(R.string.navbtn_twotap),
				mContext.getString(R.string.navbtn_keyboard)
		};
	}

	List<NavSelectionItem> rowItems;
	ListView  listView;
	
	// wheel, three tap, two tap, keyboard
	public static final int[] type = new int[] {
				1,
				2,
				3,
				4,
    };
	
	/**
	 * Filled by the constructor and read in onCreate, so a dialog must be constructed before these
	 * are used.
	 */
	public static String[] titles;
	public static String[] descriptions;
	
    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_selection);
        
        // A stored value of 0 is treated as not yet chosen, which makes the dialog impossible to
        // cancel or dismiss by an outside touch.
        int lastNav = Prefs.intGet("navtype1");
    	
        if (lastNav == 0) {
        	setCancelable(false);
        	setCanceledOnTouchOutside(false);
        	firstTime = true;
        }
        
		rowItems = new ArrayList<NavSelectionItem>();
		// titles, descriptions and type are paired by index, so all three need the same length,
		// here 4.
		for (int i = 0; i < NavSelectionDialog.titles.length; i++) {
			NavSelectionItem item = new NavSelectionItem(NavSelectionDialog.titles[i], NavSelectionDialog.descriptions[i],type[i]);
			rowItems.add(item);
		}
		
		listView = (ListView) findViewById(R.id.listNavigation);
		NavRowArrayAdapter adapter = new NavRowArrayAdapter(rowItems);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				
				// Dismissing detaches the dialog, which triggers the first-time confirmation in
				// onDetachedFromWindow.
				dismiss();			
				
				_listener.closeNavDrawer(true, false);
				
				final NavSelectionItem selectedItem = rowItems.get(pos);				
				// Spaces are stripped from the title to form the event name.
				FireBaseEvents.logEvent(mContext, "settings", "switch-nav-to-"+ selectedItem.getTitle().replace(" ", ""), "");
				// The pick is stored before onClickNav, so the listener sees the new type.
				Prefs.intSet("navtype1", selectedItem.getType());
				_listener.onClickNav(null);
			}
		});
    }
    
    /**
     * Inflates a fresh row for every position without reusing convertView.
     */
    public class NavRowArrayAdapter extends ArrayAdapter<NavSelectionItem> {
    	public NavRowArrayAdapter(List<NavSelectionItem> listItems) {
    			super(mContext, 0, listItems);
    	}
    	
    	@Override
    	public View getView(int pos, View convertView, ViewGroup parent)  {
    		
    		NavSelectionItem item = getItem(pos);
    		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		final View view  = mInflater.inflate(R.layout.navigation_selection_row, null);
    		
	        TextView txtDesc = (TextView) view.findViewById(R.id.txtNavDesc);
	        TextView txtType = (TextView) view.findViewById(R.id.txtTypeNav);
	            
	        txtDesc.setText(item.getDesc());
	        txtType.setText(item.getTitle());
	        
	        // The row for the currently stored type gets a white title.
	        if (Prefs.intGet("navtype1") == item.getType())
	        	txtType.setTextColor(Color.WHITE);
	        
	        if (Prefs.boolGet("night_mode")) { 			
	        	txtDesc.setTextColor(Color.WHITE);
	        }
	         
	        return view;
    	}
    }
    
    @Override
    public void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Only a first-time pick shows the confirmation; its button closes it, since touching
    	// outside does not.
    	if (firstTime) {
    		final LanmeriaDialog alert = new LanmeriaDialog(mContext);
    		alert.setContentView(R.layout.navigation_confirmation);
    		alert.setCanceledOnTouchOutside(false);
    		String msg = mContext.getString(R.string.nav_msg);
   		
            TextView txtNavMessage = (TextView) alert.findViewById(R.id.txtNavConfirmation);
            txtNavMessage.setText(msg);
            final Button btnConfirm = (Button) alert.findViewById(R.id.btnConfirm);
                       
            btnConfirm.setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick (View v) {
                        	alert.dismiss();
                        }
                    }
                );
            
            alert.show();
    	}
    }
}
