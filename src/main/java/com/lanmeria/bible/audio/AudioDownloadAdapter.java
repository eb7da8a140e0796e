/*
 * Feeds an expandable list where each group is a license the user holds for an audio volume and
 * each child is an audio book inside that license's range. initData builds the groups and book
 * lists once, binds to QueueingDownloadService and registers this adapter as its listener when the
 * connection arrives. Finished files come back through onDownloadComplete, which pulls the book
 * number out of the path and has updateBook refresh counts and flags before posting a redraw. Row
 * buttons start downloads or deletions through AudioBook and cancel queued work through the bound
 * service; close must be called to release the binding.
 */
package com.lanmeria.bible.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.License;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.network.QDSListener;
import com.lanmeria.bible.network.QueueingDownloadService;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AudioDownloadAdapter extends BaseExpandableListAdapter implements QDSListener {

    /**
     * Text volume whose book order decides which books are listed; initData walks it with
     * getBookAfter.
     */
    Volume associatedVolume;
    /**
     * Only set by the id constructor; while it is null, getLicenseName always falls back to the
     * generic label.
     */
    JSONObject subvolumeJson;
	Context context;
    /**
     * Captured from the parent of the first row drawn and null until then, so updateBook skips its
     * redraw before any row exists.
     */
    ExpandableListView lv;
	int audioVolumeId;
	/**
	 * Books per group, keyed by the license identifier of the matching entry in audioLicenses;
	 * every lookup goes through that key, so the two collections must stay in step.
	 */
	HashMap<Long, ArrayList<AudioBook>> audioBooks;
	ArrayList<AudioLicense> audioLicenses;
	/**
	 * True until the first updateBook run, which is the only time the service queue state is
	 * copied into the busy flags.
	 */
	boolean firstTime = true;
    /**
     * Null until the service connects and again after it disconnects; every use checks for null
     * first.
     */
    private QueueingDownloadService mBoundService;
    
    /**
     * Size is in megabytes: 512 gives "512.0 MB", 2048 gives "2.0 GB".
     */
    private String getSizeString(double size){
    	if (size<1024){
			return String.format("%.1f MB", size);
    	}
		return String.format("%.1f GB", size/1024d);
    }

    public AudioDownloadAdapter(Context context, int vid) {
    	this.context = context;
    	this.audioVolumeId = vid;
		// The audio product for vid supplies both the text volume used for book order and the
		// sub-volume descriptions used for group names.
		this.associatedVolume = Volumes.get(Volumes.getProduct(vid).associatedVolumeId);
        this.subvolumeJson = Volumes.getProduct(vid).getSubVolumesJson(false);
    	initData();
    }
    
    public AudioDownloadAdapter(Context context, Volume volume) {
    	this.context = context;
    	// Uses the fixed id 8000, which initData also accepts for premium users without checking
    	// for a premium product; subvolumeJson stays null here.
    	audioVolumeId = 8000;
      associatedVolume = Volumes.get(AppSingleton.getVolumeID(volume.identifier));
		initData();
    }
    
	private void initData(){
    	audioBooks = new HashMap<Long, ArrayList<AudioBook>>();
    	audioLicenses = new ArrayList<AudioLicense>();
        
    	// With flags 0 the binding does not start the service, so mBoundService stays null until
    	// the service is running; rows retry the bind later when they need it.
    	context.bindService(new Intent(context, QueueingDownloadService.class), mConnection, 0);

    	
    	ArrayList<License> licenses = new ArrayList<License>();

    	Volume premVol = Volumes.getProduct(audioVolumeId);
    	// Unlimited access, or premium access with a premium product or the fixed id 8000, grants
    	// access without reading stored licenses; otherwise only valid licenses for this volume
    	// count.
    	if (Licenses.hasUnlimitedAccess() || (Licenses.hasPremiumAccess() && ((premVol!=null && premVol.isPremium()) || audioVolumeId == 8000))) {
            if (premVol!=null && premVol.hasSubVolumeInApps){

                // Sub-volume products read their ranges from a cached file in the temp folder; if
                // the file is absent no license is added and the list shows no groups.
                String inAppFile = "inapps-"+audioVolumeId+".json";

                try {
                    File pp = new File(Disk.getTempFolder(), inAppFile);

                    if (pp.exists()){
                        String data = AppSingleton.readFile(pp);

                        JSONObject json = (JSONObject) new JSONTokener(data).nextValue();

                        JSONArray arr = json.getJSONArray("subVolumeInApps");

                        // Both bounds start at 50, so the merged range always covers 50. Example:
                        // ranges 40+10 and 60+5 end at 49 and 64, giving start 40 and length
                        // 64-40+1 = 25.
                        int minValueStart = 50;
                        int maxValueEnd = 50;

                        // One license covering the union of all sub-volume ranges
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.getJSONObject(i);

                            int tmpRnegeStart = o.getInt("rangeStart");
                            int thisMaxValueEnd = tmpRnegeStart + o.getInt("rangeLength") -1;

                            if (tmpRnegeStart < minValueStart) {
                                minValueStart = tmpRnegeStart;
                            }

                            if (thisMaxValueEnd > maxValueEnd){
                                maxValueEnd = thisMaxValueEnd;
                            }

                        }

                        License licToAdd = new License();
                        licToAdd.isSubVolumeLicense = true;
                        licToAdd.subVolumeRangeStart = minValueStart;
                        licToAdd.subVolumeRangeLength = maxValueEnd - minValueStart + 1;

                        licenses.add(licToAdd);
                    }

                } catch (Exception e) {
                    // A read or parse failure is only logged; the license is added as the last
                    // step, so a failure leaves no sub-volume group.
                    Log.d("Lanmeria", "Error subVolume iteration "+e.getMessage());
                }

            } else{
                // Full access becomes one non-sub-volume license, which the loop below spans from
                // book 1 up to the 74 bound.
                License lic = new License();
                lic.isSubVolumeLicense = false;
                licenses.add(lic);
            }



    	} else {
    		// Licenses granted for this id; a free-access volume with none still gets one
    		// full-range license so its books are listed.
    		licenses = Licenses.getValidLicenses(audioVolumeId);
    		if (licenses.size()==0 && Licenses.hasFreeAccessToVolumeWithId(audioVolumeId)) {
    			License lic = new License();
    			lic.isSubVolumeLicense = false;
    			licenses.add(lic);
    		}
    	}
    	

        for (License lic:licenses){
        	AudioLicense aLic = new AudioLicense(lic);
        	audioLicenses.add(aLic);
        	
        	ArrayList<AudioBook> booksToAdd = new ArrayList<AudioBook>();
        	
        	// maxBook is exclusive: with start 40 and length 25 it is 65, so books up to 64 are
        	// kept.
        	int minBook = (lic.isSubVolumeLicense)?lic.subVolumeRangeStart:1;
        	int maxBook = (lic.isSubVolumeLicense)?(lic.subVolumeRangeStart+lic.subVolumeRangeLength):74;
        	int currBook = minBook;
        	
        	// Walks the text volume's book order from minBook and stops when getBookAfter does not
        	// move forward or reaches maxBook; the first book is always added.
        	while (true) {
        		AudioBook aBook = new AudioBook(currBook, audioVolumeId, associatedVolume);
        		booksToAdd.add(aBook);
        		
        		// Totals start from what is already on disk: complete books count as downloaded
        		// and every book's size adds to the group size.
        		if (aBook.isComplete()) {
        			aLic.booksDownloaded++;
        		}
        		
        		aLic.numBooks++;
        		aLic.mb += aBook.mb;
        		
        		int newBk = associatedVolume.getBookAfter(currBook);
        		if (newBk > currBook && newBk < maxBook) currBook = newBk;
        		else break;
        	}
        	
        	// Stored under the license identifier that getChild, updateBook and the click handlers
        	// use to find this list.
        	audioBooks.put(lic.identifier, booksToAdd);
        	
        }
    	
    	
    }
    
    /**
     * On connect this adapter subscribes to completion events; on disconnect every busy flag is
     * cleared and the list redrawn, since no queue can be reached.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((QueueingDownloadService.ServiceBinder)service).getService();
            mBoundService.addListener(AudioDownloadAdapter.this);
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService.removeListener(AudioDownloadAdapter.this);
            mBoundService = null;
            
            for (AudioLicense aLic:audioLicenses){
            	aLic.downloading = false;
            	
            	for (AudioBook aBook:audioBooks.get(aLic.license.identifier)){
            		aBook.downloading = false;
            	}
            }
            notifyDataSetChanged();
        }
    };
    
    /**
     * Releases the binding made in initData; the dialog calls this from its Done button.
     */
    public void close(){
    	context.unbindService(mConnection);
    }
    
    /**
     * Runs once per finished file. The book matching bookNum re-counts its chapters and adds the
     * returned change to its group size, and a book that has just become complete bumps
     * booksDownloaded. Each group's busy flag is rebuilt from its books, so it turns off once none
     * of them is busy.
     */
    private void updateBook(final int bookNum){
    	for (AudioLicense aLic:audioLicenses){
        	aLic.downloading = false;
        	
        	for (AudioBook aBook:audioBooks.get(aLic.license.identifier)){
        		if (aBook.bookNum == bookNum) {
        			boolean diff = aBook.isComplete();
        			aLic.mb += aBook.updateCount();
        			boolean diff2 = aBook.isComplete();
        			
        			if (!diff && diff2){
        				aLic.booksDownloaded++;
        			}
        		}
        		if (aBook.downloading) aLic.downloading = true;
                // Only on the first run, books whose folder path the service still has queued are
                // marked busy, restoring spinners for work already in the queue.
                if (firstTime && mBoundService != null && mBoundService.isInQueueLike(aBook.audioDir.getPath())) {
                    aBook.downloading = true;
                    aLic.downloading = true;
                }
        	}
        }
    	firstTime = false;
    	// View.post runs the redraw on the list's UI thread; with no list view captured yet
    	// nothing is redrawn.
    	if (lv!=null) lv.post(new Runnable() {@Override public void run() { notifyDataSetChanged(); }});
    }
    
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Group position maps to a license, whose identifier selects the book list.
		long licId = audioLicenses.get(groupPosition).license.identifier;
		return audioBooks.get(licId).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions and hasStableIds returns false, so the list does not rely on
		// them across data changes.
		return childPosition;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public int getChildTypeCount() {
		return 1;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Keeps the first parent list so updateBook and the group click handler can reach it.
		if (lv==null) lv = (ExpandableListView)parent;

    	final boolean darkTheme = Prefs.boolGet("night_mode");

		final AudioBook aBook = (AudioBook) getChild(groupPosition, childPosition);
		final AudioLicense aLic = audioLicenses.get(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.settings_audio_book_row, null);
        }
        
        ImageButton img = (ImageButton) convertView.findViewById(R.id.volumeStatusIcon);
		ProgressBar prog = (ProgressBar) convertView.findViewById(R.id.spinner);

        TextView volumeName = (TextView) convertView.findViewById(R.id.volumeName);
        volumeName.setText(aBook.name);

		TextView desc = (TextView) convertView.findViewById(R.id.volumeDesc);
		// Three states by chapter count, none, all or some, each with its own icon and click
		// action; button and action are only set while the book is idle.
		if (aBook.chaptersDownloaded==0){
			desc.setText("No chapters downloaded");
			if (!aBook.downloading){
				img.setImageResource(R.drawable.flat_tt_download);
				// The click handler reads the book from this tag, which is overwritten each time
				// the row is rebound for another book.
				img.setTag(aBook);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final AudioBook b = (AudioBook)v.getTag();
						AppSingleton.showMsgDialog(context, null, String.format(context.getString(R.string.download_audio), b.name), new String[]{context.getString(R.string.no), context.getString(R.string.yes)}, new LanmeriaDialogOnClickListener [] {
								dialog -> dialog.dismiss(),
                                dialog -> {
                                        dialog.dismiss();
                                        // Marks the group busy right away so its spinner shows
                                        // before any completion event arrives.
                                        b.downloadMissing(context);
                                        aLic.downloading = true;
                                        notifyDataSetChanged();
                                }}
						);
					}
				});
			}
		} else if (aBook.chaptersDownloaded == aBook.numChapters) {
			if (aBook.numChapters == 1)
				desc.setText("All chapters ("+getSizeString(aBook.mb)+")");
			else
				desc.setText("All "+aBook.numChapters+" chapters ("+getSizeString(aBook.mb)+")");
			if (!aBook.downloading){
				img.setImageResource(R.drawable.flat_tt_completed);
				img.setTag(aBook);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final AudioBook b = (AudioBook)v.getTag();
						AppSingleton.showMsgDialog(context, null, String.format(context.getString(R.string.delete_audio), b.name), new String[]{context.getString(R.string.no), context.getString(R.string.yes)}, new LanmeriaDialogOnClickListener [] {
								dialog -> dialog.dismiss(),
                                dialog -> {
                                        dialog.dismiss();
                                        // The completed count is lowered before deleting, while
                                        // isComplete still reports the old state; the group size
                                        // then takes whatever deleteExisting returns.
                                        if (b.isComplete()) aLic.booksDownloaded--;
                                        aLic.mb += b.deleteExisting(context);
                                        notifyDataSetChanged();
                                }}
                        );
					}
				});
			}
		} else {
			desc.setText(aBook.chaptersDownloaded + " of " + aBook.numChapters + " chapters ("+getSizeString(aBook.mb)+")");
			if (!aBook.downloading){
				img.setImageResource(R.drawable.flat_more_settings_active);
				img.setTag(aBook);
				img.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						final AudioBook b = (AudioBook)v.getTag();

						AppSingleton.showMsgDialog(context, null,
                                String.format(context.getString(R.string.download_delete_audio), (b.numChapters-b.chaptersDownloaded), b.chaptersDownloaded),
                                new String[]{context.getString(R.string.download), context.getString(R.string.delete)},
                                new LanmeriaDialogOnClickListener [] {
                                    dialog -> {
                                            dialog.dismiss();
                                            b.downloadMissing(context);
                                            aLic.downloading = true;
                                            notifyDataSetChanged();
                                    },
                                    dialog -> {
                                            dialog.dismiss();
                                            if (b.isComplete()) aLic.booksDownloaded--;
                                            aLic.mb += b.deleteExisting(context);
                                            notifyDataSetChanged();
                                    }}
                        );
					}
				});
			}
		}
		
		// A busy book shows a spinner instead of the button; tapping it asks the service to drop
		// queue entries like the book's folder and clears the flag, but only while the service is
		// bound.
		if (aBook.downloading){
			prog.setTag(aBook);
			prog.setVisibility(View.VISIBLE);
			img.setVisibility(View.GONE);
			prog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AudioBook aBook = (AudioBook)v.getTag();
					if (mBoundService!=null){
                        mBoundService.removeFromQueueLike(aBook.audioDir.getPath());
						aBook.downloading = false;
						notifyDataSetChanged();
					}
				}
			});

			// A busy row with no binding retries the bind so cancel and completion events can work
			// again.
			if (mBoundService==null) context.bindService(new Intent(context, QueueingDownloadService.class), mConnection, 0);
		} else {
			prog.setVisibility(View.GONE);
			img.setVisibility(View.VISIBLE);
		}
		
		if (darkTheme) {
	    	volumeName.setTextColor(Color.WHITE);
	    } else {
	    	volumeName.setTextColor(Color.BLACK);
	    }

        return convertView;
    }
	
	public int getChildrenCount(int groupPosition) {
		// Out-of-range positions report no children instead of failing.
		if (groupPosition < audioLicenses.size()) {
			long licId = audioLicenses.get(groupPosition).license.identifier;
			return audioBooks.get(licId).size();
		}
		return 0;
	}

	public Object getGroup(int groupPosition) {
		return audioLicenses.get(groupPosition);
	}

	public int getGroupCount() {
		return audioLicenses.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (lv==null) lv = (ExpandableListView)parent;
		if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.settings_audio_license_row, null);
        }
		final AudioLicense aLic = audioLicenses.get(groupPosition);
		ImageButton img = (ImageButton) convertView.findViewById(R.id.volumeStatusIcon);
		ProgressBar prog = (ProgressBar) convertView.findViewById(R.id.spinner);

		TextView verseReferenceStr = (TextView) convertView.findViewById(R.id.volumeName);
        // The group name comes from the sub-volume entry matching this license's range, or the
        // generic label.
        verseReferenceStr.setText(getLicenseName(aLic.license.subVolumeRangeStart, aLic.license.subVolumeRangeLength));

		TextView desc = (TextView) convertView.findViewById(R.id.volumeDesc);
		String str;
		// Same three states as book rows, counted in books: none, all or some downloaded.
		if (aLic.booksDownloaded==0){
			str = "No books downloaded";
			if (!aLic.downloading){
				img.setImageResource(R.drawable.flat_tt_download);
				img.setTag(aLic);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final AudioLicense aL = (AudioLicense)v.getTag();
						AppSingleton.showMsgDialog(context, null, String.format(context.getString(R.string.download_audio), getLicenseName( aL.license.subVolumeRangeStart, aL.license.subVolumeRangeLength)), new String[]{context.getString(R.string.no), context.getString(R.string.yes)}, new LanmeriaDialogOnClickListener [] {
								dialog -> dialog.dismiss(),
                                dialog -> {
                                        dialog.dismiss();
                                        ArrayList<AudioBook> books = audioBooks.get(aL.license.identifier);
                                        // Starts each book from the last one back to the first.
                                        for (int i = books.size()-1; i>=0; i--){
                                            AudioBook b = books.get(i);
                                            b.downloadMissing(context);
                                        }
                                        aL.downloading = true;
                                        notifyDataSetChanged();
                                }}
						);
					}
				});
			}
		} else if (aLic.booksDownloaded == aLic.numBooks) {
			str = "All books downloaded";
			if (!aLic.downloading){
				img.setImageResource(R.drawable.flat_tt_completed);
				img.setTag(aLic);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final AudioLicense aL = (AudioLicense)v.getTag();
						AppSingleton.showMsgDialog(context, null, String.format(context.getString(R.string.delete_audio), getLicenseName( aL.license.subVolumeRangeStart, aL.license.subVolumeRangeLength)), new String[]{context.getString(R.string.no), context.getString(R.string.yes)}, new LanmeriaDialogOnClickListener [] {
								dialog -> dialog.dismiss(),
                                dialog -> {
                                        dialog.dismiss();
                                        ArrayList<AudioBook> books = audioBooks.get(aL.license.identifier);
                                        for (AudioBook b:books){
                                            b.deleteExisting(context);
                                        }
                                        // A full delete resets the group totals directly instead
                                        // of adding up deleteExisting results.
                                        aL.mb = 0;
                                        aL.booksDownloaded = 0;
                                        notifyDataSetChanged();
                                }}
                        );
					}
				});
			}
		} else {
			str = aLic.booksDownloaded + " of " + aLic.numBooks + " books";
			if (!aLic.downloading){
				img.setImageResource(R.drawable.flat_more_settings_active);
				img.setTag(aLic);
				img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						final AudioLicense aL = (AudioLicense)v.getTag();
						// Missing count then downloaded count: 20 books with 5 downloaded gives 15
						// and 5.
						AppSingleton.showMsgDialog(context, null, String.format(context.getString(R.string.download_delete_audio_books), (aL.numBooks-aL.booksDownloaded), aL.booksDownloaded),
								new String[]{context.getString(R.string.download), context.getString(R.string.delete)}, new LanmeriaDialogOnClickListener[]{
								dialog -> {
										dialog.dismiss();
										ArrayList<AudioBook> books = audioBooks.get(aL.license.identifier);
										for (int i=books.size()-1; i>=0; i--) {
											AudioBook b = books.get(i);
											b.downloadMissing(context);
										}
										aL.downloading = true;
										notifyDataSetChanged();
								},
                                dialog -> {
                                        dialog.dismiss();
                                        ArrayList<AudioBook> books = audioBooks.get(aL.license.identifier);
                                        for (AudioBook b:books){
                                            b.deleteExisting(context);
                                        }
                                        aL.mb = 0;
                                        aL.booksDownloaded = 0;
                                        notifyDataSetChanged();
                                }}
                        );
					}
				});
			}
		}
		if (aLic.downloading){
			img.setVisibility(View.GONE);
			prog.setVisibility(View.VISIBLE);
			prog.setTag(aLic);
			prog.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AudioLicense aLicense  = (AudioLicense)v.getTag();
					if (mBoundService!=null){
						// Cancel passes the volume's storage folder rather than a single book
						// path, then clears every book flag in this group.
						String path = Prefs.stringGet("storagePath")+audioVolumeId+"/";
						mBoundService.removeFromQueueLike(path);
						ArrayList<AudioBook> books = audioBooks.get(aLicense.license.identifier);
						for (AudioBook b:books){
							b.downloading = false;
						}
						aLicense.downloading = false;

						notifyDataSetChanged();
					}
				}
			});

			if (mBoundService==null) context.bindService(new Intent(context, QueueingDownloadService.class), mConnection, 0);
		} else {
			img.setVisibility(View.VISIBLE);
			prog.setVisibility(View.GONE);
		}

		// Until updateBook first runs, drawing a group also retries the bind whenever the service
		// is missing.
		if (firstTime && (mBoundService==null)) context.bindService(new Intent(context, QueueingDownloadService.class), mConnection, 0);
		
		
		// The size shown is the running group total kept in aLic.mb.
		str = str + " ("+getSizeString(aLic.mb)+")";
		desc.setText(str);

		if (Prefs.boolGet("night_mode")) {
			convertView.setBackgroundColor(0xFF2E2E2E);
		} else{
			convertView.setBackgroundColor(0xFFCDCDCD);
		}
		

		// Tapping anywhere on the header toggles the group, using lv captured from the parent
		// above.
		convertView.setTag(groupPosition);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lv.isGroupExpanded(groupPosition)) {
					lv.collapseGroup(groupPosition);
				} else {
					lv.expandGroup(groupPosition, true);
				}
			}
		});
		
		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

    /**
     * Matches a sub-volume entry by exact start and length; the first match names the group, while
     * no match, no JSON or a parse error gives the generic Bible label.
     */
    String getLicenseName(int start, int length){
        if (subvolumeJson!=null) {
            try {
                JSONArray arr = subvolumeJson.getJSONArray("subVolumeInApps");
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    if (o.getInt("rangeStart")==start && o.getInt("rangeLength")==length) return o.getString("name");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return context.getString(R.string.bible_label);
    }


    @Override
    public void onDownloadComplete(String path) {
        // Paths under this volume's storage folder that do not end in json are treated as book
        // files whose second-to-last segment is the book number. Example: a rest of x/43/y splits
        // into x, 43 and y, so book 43 is updated; a non-numeric segment makes parseInt throw.
        String startStr = Prefs.stringGet("storagePath")+audioVolumeId+"/";
        if (path.startsWith(startStr) && !path.endsWith("json")) {
            String rest = path.substring(startStr.length());
            String [] vars = rest.split("/");
            updateBook(Integer.parseInt(vars[vars.length-2]));
        }
    }

    /**
     * Does nothing while the service is unbound. For each group it asks the service to drop queue
     * entries like the volume folder, stops every book, asks again and clears the group's busy
     * flag; no redraw is requested.
     */
    public void stopDownloads() {
        if (mBoundService != null) {
            String startStr = Prefs.stringGet("storagePath") + audioVolumeId + "/";
            for (AudioLicense aLicense : audioLicenses) {
                mBoundService.removeFromQueueLike(startStr);

                for (AudioBook aBook : audioBooks.get(aLicense.license.identifier)) {
                    aBook.stopDownloading();

                }

                mBoundService.removeFromQueueLike(startStr);
                aLicense.downloading = false;
            }
        }
    }
}
