/*
 * Lists the products that follow the default study volume in the catalog and lets the user switch
 * study volume with a tap. onFinishInflate builds the list from Volumes.products() and binds it
 * through SelectionAdapter, which draws section headers and product rows. A tap starts
 * StartTrialAsyncTask, which fetches the volume's remaining trial days off the UI thread. It then
 * either shows a dialog, or sets the study volume and tells MainActivity that products are loaded.
 */
package com.lanmeria.bible.library;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.NetworkImageView;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.io.File;
import java.util.ArrayList;

public class SelectProduct extends RelativeLayout {

	public SelectProduct(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Skipped in the layout editor, where the catalog isn't available.
		if (isInEditMode()) return;
		
		ArrayList<Volume> prods = new ArrayList<Volume>();
		
		// only show volumes after the studybible marker
		
		boolean start = false;
		// Takes the entries after the default study volume, excluding it, up to the next header
		// (negative identifier). With [Study(5), B, C, header(-2), D] and default 5 the list is
		// [B, C]; if the default is absent the list stays empty.
		for (Volume v : Volumes.products()) {
			if (start && v.identifier < 0) break;
			if (start) prods.add(v);
			if (v.identifier == AppSingleton.getDefaultStudyVolume()) {
				start = true;
			}
		}
		
		ListView list = (ListView)findViewById(android.R.id.list);
		SelectionAdapter adapter = new SelectionAdapter(getContext(), prods.toArray(new Volume[0]));
		list.setAdapter(adapter);
		
		/*
		 * On click, check the trial of the selected volume.
		 */
		
		list.setOnItemClickListener((parent, view, position, id) -> {
			// Each tap starts a new task for the tapped volume on the shared executor.
			StartTrialAsyncTask task = new StartTrialAsyncTask((Volume)list.getAdapter().getItem(position));
			task.executeOnExecutor(AppSingleton.getExecutor());
		});
	}
	
	class StartTrialAsyncTask extends AsyncTask<Void, Void, Void> {
		
		Context context;
		Volume volume = null;
		int daysLeft = 0;
		
		public StartTrialAsyncTask(Volume volume) {
			this.volume = volume;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The context is read on the UI thread here; the background step casts it to
			// MainActivity.
			context = getContext();
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Uses the first element of the returned list as the days left; any exception,
				// such as from a null or empty list or a wrong element type, counts as 0.
				daysLeft = (Integer)AppSingleton.getTrialDays((MainActivity)context, volume.identifier, false).get(0);
			}
			catch (Exception ex) { daysLeft = 0; }
			
			return null;
		}
	
		@Override
		protected void onPostExecute(Void result) {
			// Zero days leads to one of two messages: with no data connection the license server
			// couldn't be reached, otherwise the trial has ended.
			if (daysLeft == 0 && !AppSingleton.isDataConnected(getContext())) {
				AppSingleton.showMsgDialog(getContext(), null, "Sorry, we're unable to contact the license server for " + volume.name + ".  Please check your Internet connection and try again :(", 
					new String[] {getContext().getString(R.string.ok)}, new LanmeriaDialogOnClickListener[] {
						(dialog) -> {
							dialog.dismiss();
						}
			    });
				return;
			}
			if (daysLeft == 0) {
				AppSingleton.showMsgDialog(getContext(), null, "Your trial of " + volume.name + " has expired :(  Please select another title", 
					new String[] {getContext().getString(R.string.ok)}, new LanmeriaDialogOnClickListener[] {
						(dialog) -> {
							dialog.dismiss();
						}
				});
				return;
			}
			
			// A positive count switches the study volume, records the selection and makes
			// MainActivity refresh; the context must be a MainActivity.
			FireBaseEvents.logEvent(getContext(), "library", "switch-to-studyBible", volume.identifier + "");
			AppSingleton.setStudyVolume(volume);
			Prefs.boolSet("selected_volume", true);
			((MainActivity)getContext()).productsLoaded();
		}
	}

	public class SelectionAdapter extends ArrayAdapter<Volume> {
	
		public SelectionAdapter(Context context, Volume[] volumes) {
			// Passes -1 as the resource because getView inflates its own rows.
			super(context, -1, volumes);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Volume vol = getItem(position);
			View view = convertView;
			
			// Only a newly created view picks its layout: non-negative ids get a translation cell,
			// negative ids a section header.
			if (view == null) {
		    	LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	if (vol.identifier >= 0) {
		    		view = vi.inflate(R.layout.translation_cell, null);
		    		view.setBackgroundColor(0);
		    	}
		    	else
		    		view = vi.inflate(R.layout.section_header_row, null);
		    }

			if (vol.identifier < 0) {
				TextView up = (TextView)view.findViewById(R.id.title);
				up.setText(vol.name.trim());
			}
			else {
		    	TextView up = (TextView)view.findViewById(R.id.volumeName);
		    	up.setText(vol.name);
				
				up = (TextView)view.findViewById(R.id.volumeDesc);
				
				String desc = vol.publisher;
				// Builds the subtitle from publisher and price: publisher X with price $2.99 gives
				// X, $2.99, and a missing or public domain publisher with $0.99 gives just $0.99.
				if (desc == null || desc.equalsIgnoreCase("public domain")) desc = "";
				
				if (vol.getPrice().price != null) {
					if (desc.length() > 0) desc += ", ";
					desc += vol.getPrice().price;
				}
				
				up.setText(desc);
				up.setVisibility(View.VISIBLE);
				
				TextView name = (TextView)view.findViewById(R.id.volumeName);
				name.setGravity(Gravity.BOTTOM);
				name.setTextColor(0xff000000);
				up.setTextColor(0xff868686);
				
	    		// Only positive ids get an icon. A cached thumbnail in the temp folder is used
	    		// when present; otherwise loadNetworkImage gets the server URL and that same file.
	    		if (vol != null && vol.identifier > 0) {
					NetworkImageView icon = (NetworkImageView)view.findViewById(R.id.volumeIcon);
					icon.clearLoading();
					File f = new File(Disk.getTempFolder(), vol.identifier + "-thumbnail-image.png");
					if (f.exists()) {
	    				icon.setVisibility(View.VISIBLE);
	    				icon.setImageDrawable(new BitmapDrawable(getResources(), f.getPath()));
					}
	    			else {
						String base = AppSingleton.REMOTE_SERVER_URL + "icons/";
						String url = base + vol.identifier + ".png";
						icon.loadNetworkImage(SelectProduct.this, url, f, 8);
	    			}
					
					ImageButton statusIcon = (ImageButton)view.findViewById(R.id.volumeStatusIcon);
					ProgressBar spinner = (ProgressBar)view.findViewById(R.id.spinner);
					statusIcon.setVisibility(View.VISIBLE);
					spinner.setVisibility(View.GONE);

					statusIcon.setImageResource(R.drawable.flat_tt_info);
					statusIcon.setOnClickListener((v) -> {
					});
					
					// An unfocusable button lets taps on the row still reach the list's item click
					// listener.
					statusIcon.setFocusable(false);
					statusIcon.setFocusableInTouchMode(false);
				}
			}
			
			return view;
		}
	}
}
