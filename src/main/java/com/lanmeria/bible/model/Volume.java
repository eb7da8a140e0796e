/*
 * Models one content volume, backed either by a local SQLite file (path set) or by remote JSON,
 * plist and image files fetched over HTTP (path null). Nearly every query method branches on
 * isRemote and builds ResourceItem objects from cursor rows or JSON with the same field layout.
 * Book names, settings and folder data load lazily: remote book names go into a static
 * per-identifier cache filled by a background task, settings and drawer images by another task,
 * and the last fetched folder JSON stays in an instance field. Several local methods use db
 * directly, so openVolume must have run first; prices are collected through addPrice and chosen by
 * license state.
 */
package com.lanmeria.bible.model;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import com.lanmeria.bible.R;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;

import i.PlistParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Volume {

    /**
     * Identifier that makes the two-argument constructor load book names at once instead of
     * waiting for areBooksInitialized or getBookName.
     */
    public static int DUMMY_ID = 9999;

    /**
     * Each constant carries a numeric id returned by getValue, which is its ordinal plus one
     * (Bible is ordinal 0, value 1); openVolume maps the database type column with its own switch
     * rather than through these values.
     */
    public enum VolumeType{
        Bible                       (1),
        NotUsedCommentary           (2),
        StudyBible                  (3),
        NotUsedDevo                 (4),
        
        AudioBible                  (5),
        
        Category                    (6);
        
        private final int id;
        VolumeType(int id) { this.id = id; }
        public int getValue() { return id; }
    }
    
    public String abbreviation;
    private HashMap<String, byte[]> images;
    public String language;
    /**
     * openVolume also sets this to null when the database cannot be opened, after which isRemote
     * reports true and remote URLs are used.
     */
    public String path; // Null for remote
    /**
     * Keys both static caches, forms every remote URL and local storage directory, and a negative
     * value marks a category in the local constructor.
     */
    public int identifier;
    public String name;
    public String publisher;
    public boolean streamable	= false;
    public String retail;
    /**
     * Replaced from the info table's version column the first time a local volume is opened.
     */
    public int version  = 1;
    public VolumeType volumeType = VolumeType.Bible;
    public ArrayList<SubVolume> freeSubVolumes;
    public boolean updateAvailable = false;
    public boolean downloadStarted = false;
    public String author;
    public boolean navLongNames     = false;
    /**
     * normalize and latinBased control how searchResources cleans the query text; openVolume
     * overwrites them only when the info table has the matching column.
     */
    public boolean normalize        = true;
    public boolean latinBased       = true;
    /**
     * Values above zero make getPrice consult the license of that volume; -1 means none, and
     * openVolume copies it from the product entry for database type 3.
     */
    public int associatedVolumeId	= -1;
    public boolean associatedWithPurchase = false;
	public boolean acctForTrial = false;
    public int dynamicAudio         = 0;
    public boolean ttsHQ			= false; 
    public boolean onSale			= false;
    public boolean premium = false;
    public boolean hasSubVolumeInApps = false;
    /**
     * True from the moment a LoadBooknamesTask is constructed until its onPostExecute, so
     * areBooksInitialized starts no second task while one is in flight.
     */
    private boolean loading = false;
    /**
     * Same guard for LoadSettingsTask; areSettingsInitialized also returns false while it is set,
     * so half-loaded settings are never reported as ready.
     */
    private boolean loadingSettings = false;
    /**
     * Per-volume plist values; objectForKey checks these before defaultSettings, so a volume
     * setting overrides the shared default of the same key.
     */
    private Map<String, Object> settings;
    /**
     * Static map from volume identifier to a list of StreamCacheObject; initStreamCaches creates
     * an empty list per identifier so instances with the same identifier share one list.
     */
    protected static SparseArray<ArrayList<StreamCacheObject>> streamDataCache;
    /**
     * Book id to book name; the SparseArray keeps keys sorted, which getBookNames relies on when
     * it reads entries by position.
     */
    private SparseArray<String> _books = null;
    /**
     * Fallback names that getBookName uses while _books is still null; dropped once _books becomes
     * available.
     */
    private SparseArray<String> _localbooks = null;
    // Default settings
    private static Map<String, Object> defaultSettings;
    /**
     * Static, so a new Volume object for an already streamed identifier gets its book names
     * without another download.
     */
    private static SparseArray<SparseArray<String>> streamBookNamesCache;
    /**
     * Replaces both static caches with empty ones, discarding cached book names and stream data
     * for every volume.
     */
    public static void initCaches() {
        streamBookNamesCache	= new SparseArray<SparseArray<String>>();
        streamDataCache			= new SparseArray<ArrayList<StreamCacheObject>>();
    }
    /**
     * Loads the bundled defaults only while defaultSettings is null; once set, later calls do
     * nothing.
     */
    public static void initDefaultSettings(ContextWrapper contextWrapper) {
        // Set up default settings
        if (defaultSettings == null) {
            try {
                InputStream in 			= contextWrapper.getResources().openRawResource(R.raw.defaultsettings);
                defaultSettings 		= PlistParser.parse(AppSingleton.readFile(in));
            } catch (Exception e) {
                Log.d("BibleApp", "Unable to read defaultsettings.plist");
            }
            // Falling back to an empty map keeps objectForKey working and stops later calls from
            // retrying a resource that failed to parse.
            if (defaultSettings == null)
                defaultSettings		= new HashMap<String, Object>();
        }
    }
    
    // JSON
    private JSONObject _cachedFolderJson = null;
    
    /**
     * Opened lazily by openVolume and released by closeVolume or removeFiles; stays null for
     * remote volumes.
     */
    private SQLiteDatabase db;
    /**
     * Filled by addPrice in call order; getPrice(boolean) returns the first entry whose notesOnly
     * flag matches, so that order matters.
     */
    private ArrayList<Price> prices = new ArrayList<Price>();
    
    /**
     * Local volume; name stays null, so the first openVolume reads the metadata from the info
     * table. For DUMMY_ID, localBookNames goes through rawQuery, which opens the database during
     * construction.
     */
    public Volume(int identifier, String path) {
    	// local
        this.identifier		= identifier;
        db					= null;
        this.path			= path;
        if (identifier < 0)
            volumeType		= VolumeType.Category;
        // Makes sure the static caches exist and that this identifier has its own stream data list
        // before any other method runs.
        initStreamCaches();
        
        if (identifier == DUMMY_ID)
        	_books = localBookNames();
    }
    
    /**
     * Remote volume: with path null, isRemote is true, volumeType keeps its Bible default and no
     * database is ever opened.
     */
    public Volume(int identifier) {
    	// remote
        this.identifier		= identifier;
        db					= null;
        this.path			= null;
        initStreamCaches();
    }
    
    
    // book methods
    public int getFirstBook() {
    	return 0;
    }
    
    public int getLastBook() {
    	return 0;
    }
    
    public boolean isFirstBook(int book) {
    	return false;
    	
    }
    public boolean isLastBook(int book) {
    	return false;
    }
    
    public int getBookBefore(int book) {
    	return 0;
    	
    }
    
    public int getBookAfter(int book) {
    	return 0;
    	
    }
    
    public int getChaptersInBook(int book) {
    	return 0;    	
    }
    
    /**
     * Joins the storagePath preference with the identifier; with storagePath "/data/vols/" and
     * identifier 12 the result is "/data/vols/12/appui/".
     */
    public String getAppUIPath() {
        return Prefs.stringGet("storagePath") + identifier + "/appui/";
    }
    
    public String getBaseURL() {
        if (path != null)
            return "file://" + Prefs.stringGet("storagePath") + identifier + "/urlbase/";
        return AppSingleton.REMOTE_BASEPATH + "/" + identifier + "/urlbase/";
    }
    

    /**
     * Non-study volumes are always reported ready. A local study volume parses settings.plist
     * synchronously on every call until it succeeds. A remote one starts LoadSettingsTask on the
     * first call and returns false until the task's onPostExecute clears loadingSettings; if that
     * load failed, settings stays null and the next call starts a new task.
     */
    public boolean areSettingsInitialized() {
    	if (settings == null || loadingSettings == true) {
    		
    		// only study volumes have settings
    		if (isStudyVolume()) {
	    		if (isRemote()) {
	    			if (loadingSettings == false)
	    				new LoadSettingsTask().executeOnExecutor(AppSingleton.getExecutor());
	    		} else {
	    			try {
	        			settings = PlistParser.parseFile(getAppUIPath() + "settings.plist");
	        		} catch (Exception e) {
	        			Log.d("BibleApp", "Error reading settings file " + path);
	        		}
	    		}
	    		// A remote study volume reaches this point while its task is running, so the
	    		// result is false until both the settings exist and the loading flag has been
	    		// cleared.
	    		return settings != null && loadingSettings == false;
    		}
    		return true;
    	}
    	return true;
    }
    
    /**
     * The constructor sets loadingSettings on the calling thread before execution, so a second
     * areSettingsInitialized call made right away sees the flag and starts no duplicate task.
     */
    private class LoadSettingsTask extends AsyncTask<Void, Void, Void> {
    	
    	public LoadSettingsTask() {
    		loadingSettings = true;
    	}
    	
    	protected Void doInBackground(Void... p) {
    		
    		try {
    			
    			// A scale above 1 makes every image request below use the @2x variant of the file
    			// name.
    			float dh	= AppSingleton.getDisplayScale();
    			Log.d("BibleApp", "loading settings...");
    			String url = AppSingleton.REMOTE_BASEPATH + "/" + identifier + "/appui/settings.plist";
                String settingsPlist		= Http.getString(url);
                // settings is assigned on the background thread before the images arrive;
                // areSettingsInitialized still answers false until onPostExecute, so callers wait
                // for the images too.
                settings			= PlistParser.parse(settingsPlist);
        		
	    		// get the images
	    		images						= new HashMap<String, byte[]>();
	    		// Only the first entry of studySideDrawers is used; its two button images and
	    		// every subtab's images are downloaded.
	    		ArrayList<Map<String, Object>> drawers 	= arrayListForKey("studySideDrawers");
	    		Map<String, Object> drawer	= drawers.get(0); 
	    		String img		= (String) drawer.get("buttonImage");
	    		
	    		byte[] imgData	= Http.getData(AppSingleton.REMOTE_BASEPATH + "/" + identifier + "/appui/" + (dh > 1 ? img.replace(".png", "@2x.png") : img));
	    		images.put(img, imgData);
	    		String img2			= (String) drawer.get("buttonImageHighlighted");
	    		byte[] imgData2		= Http.getData(AppSingleton.REMOTE_BASEPATH + "/" + identifier + "/appui/" + (dh > 1 ? img2.replace(".png", "@2x.png") : img2));
	    		images.put(img2, imgData2);
	    		
	    		ArrayList<Map<String, Object>> keyImages = (ArrayList<Map<String, Object>>)drawer.get("subtabs");
	    		// Subtabs often share images; the containsKey checks skip names already fetched,
	    		// so each distinct file is downloaded once.
	    		for (int i = 0; i < keyImages.size(); i++) {
	    			Map<String, Object> tabItem		= keyImages.get(i);
	    			img		= (String)tabItem.get("buttonImage");
	    			if (images.containsKey(img) == false) {
	    				imgData	= Http.getData(AppSingleton.REMOTE_BASEPATH + "/" + identifier + "/appui/" + (dh > 1 ? img.replace(".png", "@2x.png") : img));
	    				images.put(img, imgData);
	    			}
	    			img		= (String)tabItem.get("buttonImageHighlighted");
	    			if (images.containsKey(img) == false) {
	    				imgData	= Http.getData(AppSingleton.REMOTE_BASEPATH + "/" + identifier + "/appui/" + (dh > 1 ? img.replace(".png", "@2x.png") : img));
	    				images.put(img, imgData);
	    			}
	    		}
    		} catch (Exception e) {
    			Log.d("BibleApp", "Exception in Volume.java load settings");
    		}
			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground, so clearing the flag marks both settings and
		 * images as finished.
		 */
		protected void onPostExecute(Void v) {
			loadingSettings = false;
		}

    }
    
    // books
    public boolean areBooksInitialized() {
        if (_books == null) {
            if (isBible() == false)
                return true;
            if (isRemote() == false) {
            	_books = localBookNames();
            } else {
            	_books = streamBookNamesCache.get(identifier);
                if (_books == null && loading == false) {
                	// Compares against the volume registered in Volumes for this identifier; a
                	// mismatch is only logged and the load proceeds.
                	if (Volumes.getRemote(identifier) != this)
                		Log.d("BibleApp", "How did we get here");
                    new LoadBooknamesTask().executeOnExecutor(AppSingleton.getExecutor());
                }
            }
        }
        return (_books == null ? false : true);
    }

    
	/**
	 * Downloads the remote book list and stores it only in the static cache; areBooksInitialized
	 * or getBookName copy it into _books on their next call.
	 */
	private class LoadBooknamesTask extends AsyncTask<Void, Void, Void> {

		public LoadBooknamesTask() {
			loading = true;
		}
		
		protected Void doInBackground(Void... params) {

			try {
				SparseArray<String> bookNames		= new SparseArray<String>();
				// The reply holds a booknamesById object with string keys; each key is parsed as
				// an int, and a non-numeric key aborts the whole load through the catch, leaving
				// nothing cached.
				JSONObject obj	= (JSONObject) Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/" + identifier + "/chapters/booknames.json.gz");
				if (obj != null) {
					JSONObject booknamesById	= obj.getJSONObject("booknamesById");
					for (Iterator<String> iter = booknamesById.keys(); iter.hasNext();) {
						String k			= iter.next();
						bookNames.put(Integer.parseInt(k), booknamesById.getString(k));
					}
					// Stored only after every key parsed, so a partial list never reaches the
					// cache.
					streamBookNamesCache.put(identifier, bookNames);
				}
			} catch (Exception e) {
				Log.d("BibleApp", "Exception in Bible.java booksRemoteDatabase.");
			}
			return null;
		}

		protected void onPostExecute(Void v) {
			loading = false;
		}
	}


	
	public ArrayList<String> getCompleted() {
		ArrayList<String> completedPassages = new ArrayList<String>();
		try {
			Cursor cursor = null;
			cursor = AppSingleton.getUserDB().rawQuery("select parentId from userItems where type = ? and volumeID = ?", new String[]{"6", identifier + ""});

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String thisPassage = "devo://" + identifier + "/" + cursor.getInt(0);
				completedPassages.add(thisPassage);
				cursor.moveToNext();
			}
		} catch (Exception e) {
		}
		return completedPassages;
	}
    
    
    public BitmapDrawable getUIImage(Resources res, String filename) {
        
    	float scale				= AppSingleton.getDisplayScale();
        int targetDensity	= (int)(DisplayMetrics.DENSITY_DEFAULT * scale);
        File file  			= null;
        BitmapDrawable image = null;
        
        
        if (isRemote()) {
        	if (images == null)
        		return null;
        	byte[] data	= images.get(filename);
    		if (data != null) {
				Bitmap bmp	= BitmapFactory.decodeByteArray(data, 0, data.length);
				image		= new BitmapDrawable(res, bmp);
				if (scale > 1.)
					targetDensity = targetDensity / 2;
    		}
        } else {
	        // The @2x lookup is tried only on screens with scale above 1; on failure file is reset
	        // to null so the plain name is tried next.
	        if (scale > 1) {
	            file = new File(getAppUIPath() + filename.replace(".png", "@2x.png"));
	            if (!file.exists()) {
	                targetDensity	/= 2;
	                file = null;
	            }
	        }
	        
	        if (file == null) {
	            file = new File(getAppUIPath() + filename);
	            if (!file.exists())
	                file = null;
	        }
	        
	        if ((file != null) && file.exists()) {
	            image = new BitmapDrawable(res, file.getPath());
	            image.setTargetDensity(targetDensity);
	        }
        }
        return image;
    }
    
    
    // folders
    public int getParentFolderId(int itemId) {
       
        int		parentFolderId	= -1;
        
        if (isRemote()) {
        	if (_cachedFolderJson != null) {
        		try {
        			if (_cachedFolderJson.has("item")) {
        				JSONObject item = _cachedFolderJson.getJSONObject("item");
        				if (item.has("identifier") && item.getInt("identifier") == itemId) {
        					if (_cachedFolderJson.has("parentFolderId")) {
        						// The JSON value is read as a long and narrowed to int.
        						parentFolderId	= Long.valueOf(_cachedFolderJson.getLong("parentFolderId")).intValue();
        					}
        				}
        			}
        		} catch (JSONException e1) {
					Log.e("BibleApp", "JSON error " + e1.getMessage());
				}
        	}
        } else {
        	Cursor c		= db.rawQuery("select parentItemID from ResourceItemsFolders where itemID = " + itemId + ";", null);
        	if (c != null) {
        		c.moveToFirst();
        		if (!c.isAfterLast())
        			parentFolderId	= c.getInt(0);
        		c.close();
        	}
        }
        // Negative ids, including the -1 meaning not found, are turned into 0, the same folder id
        // that getResourcesFromFolder and subFoldersOfFolder treat specially.
        return (parentFolderId >= 0) ? parentFolderId : 0;
    }
    
    /**
     * Keeps at most one folder: with folder 5 cached, a request for 7 discards it and fetches
     * folders2/7.json.gz. If the fetch yields null, nothing is cached and the next call tries
     * again.
     */
    public JSONObject getRemoteFolder(int folderId) {
        
        try {
        	
        	// cache
        	if (_cachedFolderJson != null) {
        		// if it has no item or is loaded for another folder, throw away
        		if (!_cachedFolderJson.has("item") || _cachedFolderJson.getJSONObject("item").getInt("identifier") != folderId)
        			_cachedFolderJson = null;
        	}
        	
        	if (_cachedFolderJson == null) {
            	_cachedFolderJson = (JSONObject) Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/" + identifier + "/folders2/" + folderId + ".json.gz");
        	}
        } catch (JSONException e) {
			Log.e("BibleApp", "JSON error - " + e.getMessage());
		}
        return _cachedFolderJson;
    }
    
    /**
     * Fetches one item's JSON on every call with no caching; returns null if the fetch yields
     * nothing or getResourceFromJSON fails.
     */
    public ResourceItem getRemoteResource(int itemId) {
        String url = AppSingleton.REMOTE_BASEPATH + "/" + identifier + "/items/" + itemId + ".json.gz";
        JSONObject obj	= (JSONObject) Http.getJSON(url);
        ResourceItem ri		= null;
        if (obj != null) {
        	ri				= getResourceFromJSON(obj);
        }
        return ri;
    }

    
    
    /**
     * Local only: opens the volume, then lists children of folderId that have resource type 9,
     * each returned with just id, title and the folder type. Under folder 0 a child titled
     * "Interactive" is left out.
     */
    public ResourceItem[] subFoldersOfFolder(int folderId) {

        ArrayList<ResourceItem> resourceItems = new ArrayList<ResourceItem>();
        openVolume();
        Cursor c		= db.rawQuery("select ri.id, ri.title from ResourceItemsFolders as rf join ResourceItemTypes as rt on rf.itemId = rt.itemId join ResourceItems as ri on rf.itemId = ri.id where rt.type = 9 and rf.parentItemID = " + folderId, null);
        if (c != null) {
            c.moveToFirst();
            while(!c.isAfterLast()) {
            	if (folderId == 0 && c.getString(1).compareTo("Interactive") == 0) {
            		c.moveToNext();
            		continue;
            	}
                ResourceItem ri = new ResourceItem();
                ri.identifier			= c.getInt(0);
                // A NULL title becomes an empty string so later title comparisons see a non-null
                // value.
                if (c.isNull(1)) {
                    ri.title			= "";
                } else {
                	ri.title			= c.getString(1);
                }
                ri.types				= new ArrayList<ResourceItemType>();
                ri.types.add(ResourceItemType.ResourceItemTypeFolder);
                resourceItems.add(ri);
			    c.moveToNext();
            }
            c.close();
        }
        
        return resourceItems.toArray(new ResourceItem[resourceItems.size()]);
    }
    
  
    // resources
    
    public ResourceItem[] getResourcesFromFolder(ResourceItem folder) {
        
        String query			= "";
        ArrayList<ResourceItem> resourceItems = new ArrayList<ResourceItem>();
        SparseArray<ResourceItem> resources = new SparseArray<ResourceItem>();
        
        if (isRemote()) {
        	
        	JSONObject obj	= getRemoteFolder(folder.identifier);
        	if (obj != null) {
		        try {
		            JSONArray ids;
		            // The folder's type decides which of the three prepared id lists fixes the
		            // order: book order, alphabetical, or unsorted.
		            if (folder.isOfType(ResourceItemType.ResourceItemTypeFolderSortBible)) {
		                ids			= obj.getJSONArray("items_bible");
		            } else if (folder.isOfType(ResourceItemType.ResourceItemTypeFolderSortAlphabetical)) {
		                ids			= obj.getJSONArray("items_az");
		            } else {
		                ids			= obj.getJSONArray("items_nosort");
		            }
		            JSONObject items		= obj.getJSONObject("items");
					// ResourceItemTypeUnknown disables the type filter, so every listed item found
					// in items is returned.
					getResourcesFromJSON(resourceItems, ids, items, ResourceItemType.ResourceItemTypeUnknown);
		            
		        } catch (JSONException e) {
					Log.e("BibleApp", "JSON error - " + e.getMessage());
				}
        	}

        } else {
	        query					= "SELECT r.id, r.title, r.caption, r.book, r.chapter, r.verse, r.endVerse, r.fileName, r.textData, r.link, t.type FROM ";
	        query					+= "ResourceItems r join ResourceItemTypes t on r.id = t.itemId ";
	        query					+= "WHERE t.type != 10 AND t.type != 11 AND ";
	        query					+= "r.id in (select itemId from ResourceItemsFolders WHERE parentItemID = " + folder.identifier + ") ";
	        
	        // Same three sort choices as the remote branch; the unsorted case orders by id so the
	        // result is stable.
	        if (folder.isOfType(ResourceItemType.ResourceItemTypeFolderSortBible))
	        	query				+= "order by book, chapter, verse, title";
	        else if (folder.isOfType(ResourceItemType.ResourceItemTypeFolderSortAlphabetical))
	        	query				+= "order by title";
	        else {
	        	query				+= "order by r.id";
	        }
	        
	        Cursor c		= db.rawQuery(query, null);
	        if (c != null) {
	            c.moveToFirst();
	            while(!c.isAfterLast()) {
	            	// Under folder 0, rows titled "Interactive" are skipped, matching
	            	// subFoldersOfFolder.
	            	if (folder.identifier == 0 && c.getString(1).compareTo("Interactive") == 0) {
	            		c.moveToNext();
	            		continue;
	            	}
	                ResourceItem ri		 = resourceItemFromCursor(c);
	                ResourceItem found	 = resources.get(ri.identifier);
	                if (found != null) {
	                	// Later rows for an item already seen only add their type, so the item
	                	// keeps the position of its first row.
	                	found.types.add(ri.types.get(0));
	                } else {
	                	resourceItems.add(ri);
	                	resources.put(ri.identifier, ri);
	                }
	                
	                c.moveToNext();
	            }
	            c.close();
	        }
        }
        
        return resourceItems.toArray(new ResourceItem[resourceItems.size()]);
    }
    
  
    /**
     * Cleans the query, then runs either a phrase search or an all-words search, remotely or in
     * the local database. The lowercase text has curly apostrophes replaced by straight ones. A
     * leading ' or " selects phrase mode; otherwise the text is split into words. Local results
     * are filtered by types when it is non-null, merged per item id, and cut to one item per link.
     */
    public ResourceItem[] searchResources(String s, ArrayList<ResourceItemType> types) {
        
    	String string			= s.toLowerCase(Locale.ENGLISH).replace("’", "'");
        String[] words			= null;
        String query			= "";
        boolean phrase			= false;
        
        if (normalize) {
            // NFD splits accented letters into base letter plus combining mark and the \p{M}
            // replacement drops the marks, so "é" is searched as "e".
            String temp 	= Normalizer.normalize(string, Normalizer.Form.NFD);  // All accents separated from base characters
            string			= temp.replaceAll("\\p{M}", "");
        }

        // In Latin mode everything except space, ASCII letters, digits, apostrophe and the
        // double quote of a phrase becomes a space. Otherwise every non-letter becomes a space.
        if (latinBased)
        	string			= string.replaceAll("[^ a-zA-Z'\"0-9]", " ").toLowerCase(Locale.ENGLISH);
        else
        	string			= string.replaceAll("\\P{L}", " ");  // match any non-letter chars
        
        
        // ids maps an item id to its ResourceItem in resourceItems so later rows of the same item
        // only add a type.
        ArrayList<ResourceItem> resourceItems = new ArrayList<ResourceItem>();
        SparseArray<ResourceItem> ids		= new SparseArray<ResourceItem>();
        
        // The cleaned text must have at least one character, because charAt(0) on an empty string
        // throws.
        if (string.charAt(0) == '\'' || string.charAt(0) ==  '"') {
        	phrase 		= true;
        	char ch		= string.charAt(0);
        	// With a matching closing quote both quotes go ("'lamb of god'" becomes "lamb of
        	// god"); without one only the leading quote is removed.
        	if (string.charAt(string.length() - 1) == ch)
        		string			= string.substring(1, string.length() - 1);
        	else
        		string			= string.substring(1);
        } else {
        	
        	// A trailing apostrophe is dropped, so "moses'" searches for "moses".
        	if (string.endsWith("'"))
        		string			= string.substring(0, string.length() - 1);
                    
        	// Splitting on single spaces leaves empty strings wherever spaces were doubled,
        	// including those produced by the character replacement above.
        	words 			= string.split(" ");
        }
        
        Cursor cursor 	= null;
        if (isRemote()) {
        	try {
        		String processedsearch = "";
        		if (phrase)
        			processedsearch = string;
        		else {
        			// Words are trimmed and empty ones skipped, so the server gets the words
        			// joined by single spaces.
        			for (int i = 0; i < words.length; i++) {
        				String word		= words[i].trim();
        				if (word.length() > 0) {
        		        	if (processedsearch.length() > 0)
        		        		processedsearch	+= " ";
        		        	processedsearch		+= word;
        				}
        			}
        		}
            	
            	// The phrase flag and the URL-encoded search text are sent as query parameters;
            	// remote results are neither filtered by types nor merged per item.
            	String p	= phrase ? "&phrase=1" : "&phrase=0";
            	String url	= AppSingleton.REMOTE_JSON_SERVER_URL + "/ressearch?key=YOUR_API_KEY&version=7&volume=" + identifier + p + "&search=" + URLEncoder.encode(processedsearch,"UTF-8");
                JSONArray array	= (JSONArray)Http.getJSON(url);
                for (int i = 0; i < array.length(); i++) {
	                ResourceItem ri		 = getResourceFromJSON(array.getJSONObject(i));
	                resourceItems.add(ri);
                }
        	} catch (Exception e) {
    			Log.d("BibleApp", "Exception in Volume.java in run for bible streamin api /ressearch for: " + string + " (" + e.getMessage() + ")");
    		}

        } else {
            if (phrase) {
            	
            	// Phrase mode matches the text anywhere in ResourceText.info; single quotes are
            	// doubled so the phrase stays inside the SQL string literal.
            	String sql	= "select itemID from ResourceText where info like '%";
            	sql			+= string.replace("%", "\\%").replace("'", "''");
            	sql			+= "%'";

            	query		= sql;
            } else {
        		// Each word adds an "id in (...)" clause joined with AND, so an item must contain
        		// every word. Words longer than one character get a trailing %, a prefix match:
        		// "grace faith" matches words starting with "grace" and with "faith".
        		query				= "select id from ResourceItems";
        		for (int i = 0; i < words.length; i++) {
        			if (i == 0)
        				query		= query + " where";
        			else
        				query		= query + " and";
            		String word		= words[i];
            		if (word.length() > 1) {
                		// add a % at the end
                		StringBuilder temp	= new StringBuilder(word);
                		temp.append("%");
                		word				= temp.toString();
            		}
        			query		= query + " id in (select itemId from ResourceWords where wordId in (select wordId from ResourceWordlist where word like '" + word.replace("'", "''") +  "'))"; 
        		}
            }
        	// The id query becomes a subquery; the outer select returns one row per item type,
        	// ordered by type, then book, chapter, verse and title.
        	query				= "SELECT r.id, r.title, r.caption, r.book, r.chapter, r.verse, r.endVerse, r.fileName, r.textData, r.link, t.type FROM ResourceItems r join ResourceItemTypes t on r.id = t.itemId WHERE r.id in (" + query + ") ORDER BY t.type, r.book, r.chapter, r.verse, r.title";
        	try {
                cursor				= db.rawQuery(query, null);
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
            
            if (cursor != null) {
                cursor.moveToFirst();
                ArrayList<String> links = new ArrayList<String>();
                while (!cursor.isAfterLast()) {

                    ResourceItem ri		 	= resourceItemFromCursor(cursor);
                    
                    boolean addResource = true;
                    // The filter is applied per row, so only rows whose type is in types reach the
                    // list.
                    if (types != null) {
        				addResource = ri.isOfType(types);
        			}
                    
                    if (addResource) {
                        // If this resource item is already in the list, add its type
                    	ResourceItem foundPair = ids.get(ri.identifier);
                        if (foundPair != null) {
                            foundPair.types.add(ri.types.get(0));
                        } else {
                        	
                        	boolean addItem = true;
                        	
                        	// skip items linking to something already in the list
                        	if (ri.link != null && ri.link.length() > 0) {
                        		if (links.contains(ri.link))
                        			addItem			= false;
                        		else
                        			links.add(ri.link);
                        	}
                        	
                        	if (addItem) {
                                resourceItems.add(ri);
                                ids.put(ri.identifier, ri);
                        	}
                        }
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }

        return resourceItems.toArray(new ResourceItem[resourceItems.size()]);
    }
    
    
    /**
     * Column order must match the SELECT lists in this class: id, title, caption, book, chapter,
     * verse, endVerse, fileName, textData, link, type. The type number is used as an index into
     * ResourceItemType.values(), so a value outside the enum throws
     * ArrayIndexOutOfBoundsException.
     */
    private ResourceItem resourceItemFromCursor(Cursor cursor) {
        ResourceItem item		= new ResourceItem();
        item.identifier			= cursor.getInt(0);
        item.title				= cursor.getString(1);
        item.caption			= cursor.getString(2);
        item.book				= cursor.getInt(3);
        item.chapter			= cursor.getInt(4);
        item.verse				= cursor.getInt(5);
        item.endVerse			= cursor.getInt(6);
        item.filename			= cursor.getString(7);
        item.textData			= cursor.getString(8);
        item.link				= cursor.getString(9);
        item.types				= new ArrayList<ResourceItemType>();
        item.types.add(ResourceItemType.values()[cursor.getInt(10)]);
        item.volumeIdentifier	= identifier;
        return  item;
    }
    

    /**
     * Missing or non-numeric int fields (identifier, book, chapter, verse, endVerse, types,
     * thumbnail values) throw JSONException, and the method then returns null; string fields go
     * through getStringFromJSON and become null when absent. Each entry of types is an index into
     * the enum, as in resourceItemFromCursor.
     */
    private ResourceItem getResourceFromJSON(JSONObject obj) {
    	try {
			ResourceItem item			= new ResourceItem();
			
			item.identifier				= obj.getInt("identifier");
			item.title					= getStringFromJSON(obj, "title");
			item.caption					= getStringFromJSON(obj, "caption");
			item.book						= obj.getInt("book");
			item.chapter					= obj.getInt("chapter");
			item.verse					= obj.getInt("verse");
			item.endVerse					= obj.getInt("endVerse");
			item.filename				= getStringFromJSON(obj, "filename");
			item.textData				= getStringFromJSON(obj, "textData");
			item.link					= getStringFromJSON(obj, "link");
			
			item.types					= new ArrayList<ResourceItemType>();
			JSONArray jArray			= obj.getJSONArray("types");
			
			for (int i = 0; i < jArray.length(); i++) {
				item.types.add(ResourceItemType.values()[jArray.getInt(i)]);
			}
			
			item.hasThumbnailFlag					= obj.getInt("hasThumbnail");
			item.thumbWidth				= obj.getInt("thumbWidth");
			item.thumbHeight				= obj.getInt("thumbHeight");
			item.verseText				= getStringFromJSON(obj, "verseText");
			item.volumeIdentifier		= identifier;

			return item;
		} catch (JSONException e1) {
			Log.e("BibleApp", "JSON error - " + e1.getMessage());
			return null;
		}

    }
    
	/**
	 * Absent keys give null instead of an exception; org.json getString turns non-string values
	 * into their text form.
	 */
	private String getStringFromJSON(JSONObject obj, String key) {
		String s	= null;
		try {
			s		= obj.getString(key);
		} catch (Exception e) {}
		return s;
	}

	/**
	 * Output follows the order of ids, which carries the sort order chosen by
	 * getResourcesFromFolder. Ids with no entry in objList are skipped, and a JSONException for
	 * one entry is logged while the loop goes on. Items titled "Interactive" are dropped for every
	 * folder.
	 */
	private void getResourcesFromJSON(ArrayList<ResourceItem> items, JSONArray ids, JSONObject objList, ResourceItemType limittype) {
		if (ids == null || objList == null)
			return;
		
		for (int i = 0; i < ids.length(); i++) {
			try {
				int inum	= ids.getInt(i);
				if (objList.has("" + inum)) {
					
					JSONObject jobj					= (JSONObject) objList.get("" + inum);
					boolean shouldAdd				= false;
					// should we limit?
					if (limittype == ResourceItemType.ResourceItemTypeUnknown)
						shouldAdd					= true;
					else {
						JSONArray jArray			= jobj.getJSONArray("types");
						for (int m = 0; m < jArray.length(); m++) {
							// The filter compares the enum's int value with the raw numbers in the
							// item's types array.
							if (limittype.intValue() == jArray.getInt(m)) {
								shouldAdd					= true;
								break;
							}
						}
					}
					
					if (shouldAdd) {
						ResourceItem item		= getResourceFromJSON(jobj);
						if (item != null) {
							// check for interactive
							if (item.title != null && item.title.compareTo("Interactive") == 0)
								continue;
							items.add(item);
						}
					}
				}
			} catch (JSONException e) {
				Log.e("BibleApp", "JSON error - " + e.getMessage());
			}
        }
	}
	
	/**
	 * Same filtering as the id-ordered variant, but one try wraps the whole loop, so the first
	 * malformed entry stops processing of all remaining entries.
	 */
	private void getResourcesFromJSON(ArrayList<ResourceItem> items, JSONArray objList, ResourceItemType limittype) {
		if (objList == null)
			return;
		
		try {
			for (int i = 0; i < objList.length(); i++) {
				
				JSONObject jobj					= objList.getJSONObject(i);
				boolean shouldAdd				= false;
				// should we limit?
				if (limittype == ResourceItemType.ResourceItemTypeUnknown)
					shouldAdd					= true;
				else {
					JSONArray jArray			= jobj.getJSONArray("types");
					for (int m = 0; m < jArray.length(); m++) {
						if (limittype.intValue() == jArray.getInt(m)) {
							shouldAdd					= true;
							break;
						}
					}
				}
				
				if (shouldAdd) {
					ResourceItem item		= getResourceFromJSON(jobj);
					if (item != null) {
						// check for interactive
						if (item.title != null && item.title.compareTo("Interactive") == 0)
							continue;
						items.add(item);
					}
				}
	        }
		} catch (JSONException e) {
			Log.e("BibleApp", "JSON error - " + e.getMessage());
		}
	}
    
    
    /**
     * Remote: fetches "<book>_<chapter>_res.json.gz", so book 43 chapter 3 reads
     * "43_3_res.json.gz", and keeps items of the given type; a failed fetch returns null rather
     * than an empty array. Local: selects rows of that type ordered by verse then id, using db
     * without calling openVolume.
     */
    public ResourceItem[] getResources(int book, int chapter, ResourceItemType type) {
        String query				= "";
        ArrayList<ResourceItem> resourceItems = new ArrayList<ResourceItem>();
        
        if (isRemote()) {
            
            JSONArray ids			= (JSONArray) Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/" + identifier + "/chapters/" + book + "_" + chapter + "_res.json.gz");
            if (ids == null)
            	return null;
            getResourcesFromJSON(resourceItems, ids, type);
            
        } else {

	        query				= "SELECT r.id, r.title, r.caption, r.book, r.chapter, r.verse, r.endVerse, r.fileName, r.textData, r.link, t.type FROM ResourceItems r, ResourceItemTypes t WHERE book = " + book;
	        query				+= " AND chapter = " + chapter + " AND t.itemID = r.id AND t.type = " + (type.intValue()) + " ORDER BY r.verse, r.id" ;
	
	        Cursor c		= db.rawQuery(query, null);
	        if (c != null) {
	            c.moveToFirst();
	            while(!c.isAfterLast()) {
	                ResourceItem ri		= resourceItemFromCursor(c);
	                resourceItems.add(ri);
	                c.moveToNext();
	            }
	            c.close();
	        }
        }
        
        return resourceItems.toArray(new ResourceItem[resourceItems.size()]);
    }
    
    
    /**
     * Returns every type for the chapter. Remote uses the same chapter file with no type filter,
     * and a null fetch gives an empty array. Local opens the volume and merges one row per type
     * into one item per id. Any exception is logged and the items gathered so far are returned.
     */
    public ResourceItem[] getResources(int book, int chapter) {
        String query				= "";
        ArrayList<ResourceItem> resourceItems = new ArrayList<ResourceItem>();
        
        try {
        if (isRemote()) {
	            
	        JSONArray ids			= (JSONArray) Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/" + identifier + "/chapters/" + book + "_" + chapter + "_res.json.gz");
	        getResourcesFromJSON(resourceItems, ids, ResourceItemType.ResourceItemTypeUnknown);
        
        } else {
        	
        	openVolume();
        	
        	SparseArray<ResourceItem> resources = new SparseArray<ResourceItem>();
	        query				= "SELECT r.id, r.title, r.caption, r.book, r.chapter, r.verse, r.endVerse, r.fileName, r.textData, r.link, t.type FROM ResourceItems r, ResourceItemTypes t WHERE book = " + book;
	        query				+= " AND chapter = " + chapter + " AND t.itemID = r.id ORDER BY r.verse, r.id" ;
	
	        Cursor cursor		= db.rawQuery(query, null);
	        if (cursor != null) {
	            cursor.moveToFirst();
	            while(!cursor.isAfterLast()) {
	                ResourceItem ri		= resourceItemFromCursor(cursor);
                	ResourceItem foundPair = resources.get(ri.identifier);
                    if (foundPair != null) {
                        foundPair.types.add(ri.types.get(0));
                    } else {
	                    resourceItems.add(ri);
	                    resources.put(ri.identifier, ri);
                    }
	                cursor.moveToNext();
	            }
	            cursor.close();
	        }
        }
        } catch (Exception e) {
        	Log.d("BibleApp", "Error getting resources - " + e.getMessage());
        }
        
        return resourceItems.toArray(new ResourceItem[resourceItems.size()]);
    }


    /**
     * Remote lookups never touch the network: they read the cached folder JSON, matching either
     * the folder's own item or an entry of its items map, and return null otherwise. Local lookups
     * open the volume and fold each further type row into the first item.
     */
    public ResourceItem getResource(int itemId) {
        
        if (isRemote()) {
        	
        	if (_cachedFolderJson != null) {
            	try {
	        		if (_cachedFolderJson.has("item")) {
	        			JSONObject obj	= _cachedFolderJson.getJSONObject("item");
	        			if (obj.has("identifier")) {
		        			int id			= obj.getInt("identifier");
		        			if (id == itemId) {
		        				return getResourceFromJSON(obj);
		        			}
	        			}
		        		if (_cachedFolderJson.has("items")) {
		        			JSONObject items	= (JSONObject) _cachedFolderJson.getJSONObject("items");
		        			if (items.has("" + itemId)) {
		        				return getResourceFromJSON(items.getJSONObject("" + itemId));
		        			}
		        		}
	        		}
            	} catch (JSONException e1) {
				Log.e("BibleApp", "JSON error - " + e1.getMessage());
            	}
        	}
            return null;
        }
        
        openVolume();
        ResourceItem ri				= null;
        String query				= "";
        query						= "SELECT r.id, r.title, r.caption, r.book, r.chapter, r.verse, r.endVerse, r.fileName, r.textData, r.link, t.type FROM ResourceItems r, ResourceItemTypes t WHERE r.id = " + itemId + " AND t.itemID = r.id";
        Cursor c					= db.rawQuery(query, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ResourceItem rItem		= resourceItemFromCursor(c);
                if (ri == null) {
                    ri = rItem;
                } else {
                    ri.types.add(rItem.types.get(0));
                }
                c.moveToNext();
            }
            c.close();
        }
        
        return ri;
    }
    
    /**
     * Does nothing when the database could not be opened, so a failed statement on a remote or
     * broken volume goes unnoticed.
     */
    public void execSQL(String query) {
        openVolume();
        if (db != null)
            db.execSQL(query);
    }
    
    public Cursor rawQuery(String query) {
        return rawQuery(query, new String[] {});
    }
    
    /**
     * Returns null when db is unavailable or the query throws; callers such as localBookNames rely
     * on their own catch to handle that null.
     */
    public Cursor rawQuery(String query, String[] args) {
        openVolume();
        Cursor c		= null;
        try {
            if (db != null)
                c			= db.rawQuery(query, args);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return c;
    }

    
    // string values
    public String valueFor(String key) {
        String value	= null;
        try {
            Cursor cursor	= db.rawQuery("select value from Configuration where key = ?;", new String[] { key });
            if (cursor != null) {
                cursor.moveToFirst();
                value			= cursor.getString(0);
                cursor.close();
            }
        } catch (Exception e) {
            Log.d("BibleApp", "Error getting value for configuration key " + key);
        }
        return value;
    }

    // book names
    public String[] getBookNames() {
        return getBookNames(false, 3);
    }
    
	/**
	 * Testament 1 reads positions 0 to 38, testament 2 positions 39 to 65, and anything else
	 * positions 0 to 65. Positions follow the sorted book ids, not the ids themselves: with the
	 * built-in table, position 39 holds id 47, "Matthew". When fewer names are loaded than needed,
	 * an empty array is returned.
	 */
	public String[] getBookNames(boolean sort, int testament) {
		
		int indexToUse			= 0;
		int len;
		if (testament == 1) {
			len					= 39;
		} else if (testament == 2) {
			indexToUse			= 39;
			len					= 27;
		} else {
			len					= 66;
		}
		
		if (_books == null || _books.size() < len + indexToUse)
			return new String[] {};
		
		String booknames[]		= new String[len];
		for (int i = indexToUse; i < indexToUse + len; i++) {
			booknames[i - indexToUse]		= _books.valueAt(i);
		}

		if (sort) {
			// Names starting with 1, 2 or 3 lose their first two characters before comparing, so
			// "1 John" sorts as "John" next to the other John names instead of at the top.
			Arrays.sort(booknames, new Comparator<String>() {
	            public int compare(String str1, String str2) {
	            	char ch1	= str1.charAt(0);
	            	if (ch1 == '1' || ch1 == '2' || ch1 == '3')
	            		str1			= str1.substring(2);
	            	char ch2	= str2.charAt(0);
	            	if (ch2 == '1' || ch2 == '2' || ch2 == '3')
	            		str2			= str2.substring(2);
	                return str1.compareToIgnoreCase(str2);
	            }
	        });	
		}
		
		return booknames;
	}
	
	/**
	 * Prefers loaded names, then the fallback list; otherwise it builds a fresh fallback list on
	 * every call without caching it, which also opens a local database.
	 */
	public int getNumBooks() {
		if (_books != null)
			return _books.size();
		if (_localbooks != null)
			return _localbooks.size();
		return localBookNames().size();
	}
	
	/**
	 * Local volumes read the bookNames table when sqlite_master lists it; rawQuery opens the
	 * database. Remote volumes, a missing or empty table, or any error give the built-in English
	 * list of 66 books, whose ids are not contiguous (17, 18, 20, 21, 27, 28 and 32 are absent).
	 */
	public SparseArray<String> localBookNames() {
		SparseArray<String> bookNames		= new SparseArray<String>();
		
		try {
			
			if (isRemote() == false) {
	    		// does this volume have a bookNames table
	    		Cursor cursor	= rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='bookNames';", null);
	            cursor.moveToFirst();
	            if (!cursor.isAfterLast()) {
	            	cursor.close();
	            	cursor		= rawQuery("select bookID, bookName from bookNames", null);
	            	cursor.moveToFirst();
	            	while (!cursor.isAfterLast()) {
	            		bookNames.put(cursor.getInt(0), cursor.getString(1));
	            		cursor.moveToNext();
	            	}
	            	cursor.close();
	            } else {
	            	cursor.close();
				}
				
			}
		} catch (Exception e) {
			Log.d("BibleApp", "Exception in Bible.java getDBBookNames() selecting info from bookNames");
		}
		
		// The fallback is also used when the table exists but has no rows.
		if (bookNames.size() == 0) {
			bookNames.put(1, "Genesis");
			bookNames.put(2, "Exodus");
			bookNames.put(3, "Leviticus");
			bookNames.put(4, "Numbers");
			bookNames.put(5, "Deuteronomy");
			bookNames.put(6, "Joshua");
			bookNames.put(7, "Judges");
			bookNames.put(8, "Ruth");
			bookNames.put(9, "1 Samuel");
			bookNames.put(10, "2 Samuel");
			bookNames.put(11, "1 Kings");
			bookNames.put(12, "2 Kings");
			bookNames.put(13, "1 Chronicles");
			bookNames.put(14, "2 Chronicles");
			bookNames.put(15, "Ezr");
			bookNames.put(16, "Nehemiah");
			bookNames.put(19, "Esther");
			bookNames.put(22, "Job");
			bookNames.put(23, "Psalm");
			bookNames.put(24, "Proverbs");
			bookNames.put(25, "Ecclesiastes");
			bookNames.put(26, "Song of Solomon");
			bookNames.put(29, "Isaiah");
			bookNames.put(30, "Jeremiah");
			bookNames.put(31, "Lamentations");
			bookNames.put(33, "Ezekiel");
			bookNames.put(34, "Daniel");
			bookNames.put(35, "Hosea");
			bookNames.put(36, "Joel");
			bookNames.put(37, "Amos");
			bookNames.put(38, "Obadiah");
			bookNames.put(39, "Jonah");
			bookNames.put(40, "Micah");
			bookNames.put(41, "Nahum");
			bookNames.put(42, "Habakkuk");
			bookNames.put(43, "Zephaniah");
			bookNames.put(44, "Haggai");
			bookNames.put(45, "Zechariah");
			bookNames.put(46, "Malachi");
			bookNames.put(47, "Matthew");
			bookNames.put(48, "Mark");
			bookNames.put(49, "Luke");
			bookNames.put(50, "John");
			bookNames.put(51, "Acts");
			bookNames.put(52, "Romans");
			bookNames.put(53, "1 Corinthians");
			bookNames.put(54, "2 Corinthians");
			bookNames.put(55, "Galatians");
			bookNames.put(56, "Ephesians");
			bookNames.put(57, "Philippians");
			bookNames.put(58, "Colossians");
			bookNames.put(59, "1 Thessalonians");
			bookNames.put(60, "2 Thessalonians");
			bookNames.put(61, "1 Timothy");
			bookNames.put(62, "2 Timothy");
			bookNames.put(63, "Titus");
			bookNames.put(64, "Philemon");
			bookNames.put(65, "Hebrews");
			bookNames.put(66, "James");
			bookNames.put(67, "1 Peter");
			bookNames.put(68, "2 Peter");
			bookNames.put(69, "1 John");
			bookNames.put(70, "2 John");
			bookNames.put(71, "3 John");
			bookNames.put(72, "Jude");
			bookNames.put(73, "Revelation");

			
		}
		return  bookNames;
	}
	
	/**
	 * Static alias table built on the first getBookId call; keys are lower case so they match the
	 * lowered input.
	 */
	private static HashMap<String, Integer> _extraBookNames = null;
	
	/**
	 * Lowercases with Locale.US, then looks for an exact, case-insensitive match among this
	 * volume's names, then in the alias table; anything else returns -1. Only whole names match,
	 * so "1 Cor" finds 53 through its alias but "1 Corin" finds nothing.
	 */
	public int getBookId(String bookname) {
		
		bookname					= bookname.toLowerCase(Locale.US);
		
		if (_books != null) {
			for (int i = 0; i < _books.size(); i++) {
				int key				= _books.keyAt(i);
				String tmp			= _books.get(key).toLowerCase(Locale.US);
				if (bookname.compareTo(tmp) == 0) {
					return key;
				}
			}
		}
		
		if (_extraBookNames == null) {
			
			_extraBookNames			= new HashMap<String, Integer>();
			_extraBookNames.put("ge", 1);
			_extraBookNames.put("gen", 1);
			_extraBookNames.put("genesis", 1);
			_extraBookNames.put("exodus", 2);
			_extraBookNames.put("ex", 2);
			_extraBookNames.put("exod", 2);
			_extraBookNames.put("leviticus", 3);
			_extraBookNames.put("lev", 3);
			_extraBookNames.put("numbers", 4);
			_extraBookNames.put("nu", 4);
			_extraBookNames.put("num", 4);
			_extraBookNames.put("deuteronomy", 5);
			_extraBookNames.put("deut", 5);
			_extraBookNames.put("dt", 5);
			_extraBookNames.put("joshua", 6);
			_extraBookNames.put("jos", 6);
			_extraBookNames.put("josh", 6);
			_extraBookNames.put("judges", 7);
			_extraBookNames.put("jdg", 7);
			_extraBookNames.put("judg", 7);
			_extraBookNames.put("ruth", 8);
			_extraBookNames.put("ru", 8);
			_extraBookNames.put("1 samuel", 9);
			_extraBookNames.put("1samuel", 9);
			_extraBookNames.put("1sa", 9);
			_extraBookNames.put("1 sa", 9);
			_extraBookNames.put("1 sam", 9);
			_extraBookNames.put("2 samuel", 10);
			_extraBookNames.put("2samuel", 10);
			_extraBookNames.put("2sa", 10);
			_extraBookNames.put("2 sa", 10);
			_extraBookNames.put("2 sam", 10);
			_extraBookNames.put("1 kings", 11);
			_extraBookNames.put("1kings", 11);
			_extraBookNames.put("1ki", 11);
			_extraBookNames.put("1 kgs", 11);
			_extraBookNames.put("1 ki", 11);
			_extraBookNames.put("1 kin", 11);
			_extraBookNames.put("2 kings", 12);
			_extraBookNames.put("2kings", 12);
			_extraBookNames.put("2 ki", 12);
			_extraBookNames.put("2 kin", 12);
			_extraBookNames.put("2 kgs", 12);
			_extraBookNames.put("2ki", 12);
			_extraBookNames.put("1 chronicles", 13);
			_extraBookNames.put("1chronicles", 13);
			_extraBookNames.put("1ch", 13);
			_extraBookNames.put("1 ch", 13);
			_extraBookNames.put("1 chron", 13);
			_extraBookNames.put("1 chr", 13);
			_extraBookNames.put("2 chronicles", 14);
			_extraBookNames.put("2chronicles", 14);
			_extraBookNames.put("2ch", 14);
			_extraBookNames.put("2 ch", 14);
			_extraBookNames.put("2 chron", 14);
			_extraBookNames.put("2 chr", 14);
			_extraBookNames.put("ezra", 15);
			_extraBookNames.put("ezr", 15);
			_extraBookNames.put("nehemiah", 16);
			_extraBookNames.put("ne", 16);
			_extraBookNames.put("neh", 16);
			_extraBookNames.put("esther", 19);
			_extraBookNames.put("est", 19);
			_extraBookNames.put("esth", 19);
			_extraBookNames.put("job", 22);
			_extraBookNames.put("psalms", 23);
			_extraBookNames.put("psalm", 23);
			_extraBookNames.put("ps", 23);
			_extraBookNames.put("proverbs", 24);
			_extraBookNames.put("pr", 24);
			_extraBookNames.put("prov", 24);
			_extraBookNames.put("ecclesiastes", 25);
			_extraBookNames.put("ecc", 25);
			_extraBookNames.put("eccl", 25);
			_extraBookNames.put("song of solomon", 26);
			_extraBookNames.put("song_of_solomon", 26);
			_extraBookNames.put("song", 26);
			_extraBookNames.put("ss", 26);
			_extraBookNames.put("is", 29);
			_extraBookNames.put("isaiah", 29);
			_extraBookNames.put("isa", 29);
			_extraBookNames.put("jeremiah", 30);
			_extraBookNames.put("jer", 30);
			_extraBookNames.put("lamentations", 31);
			_extraBookNames.put("la", 31);
			_extraBookNames.put("lam", 31);
			_extraBookNames.put("ezekiel", 33);
			_extraBookNames.put("eze", 33);
			_extraBookNames.put("ezek", 33);
			_extraBookNames.put("daniel", 34);
			_extraBookNames.put("da", 34);
			_extraBookNames.put("dan", 34);
			_extraBookNames.put("hosea", 35);
			_extraBookNames.put("hos", 35);
			_extraBookNames.put("joel", 36);
			_extraBookNames.put("amos", 37);
			_extraBookNames.put("am", 37);
			_extraBookNames.put("obadiah", 38);
			_extraBookNames.put("ob", 38);
			_extraBookNames.put("oba", 38);
			_extraBookNames.put("obad", 38);
			_extraBookNames.put("jonah", 39);
			_extraBookNames.put("jon", 39);
			_extraBookNames.put("jnh", 39);
			_extraBookNames.put("micah", 40);
			_extraBookNames.put("mic", 40);
			_extraBookNames.put("nahum", 41);
			_extraBookNames.put("na", 41);
			_extraBookNames.put("nah", 41);
			_extraBookNames.put("habakkuk", 42);
			_extraBookNames.put("hab", 42);
			_extraBookNames.put("zephaniah", 43);
			_extraBookNames.put("zep", 43);
			_extraBookNames.put("zeph", 43);
			_extraBookNames.put("haggai", 44);
			_extraBookNames.put("hag", 44);
			_extraBookNames.put("ha", 44);
			_extraBookNames.put("zechariah", 45);
			_extraBookNames.put("zec", 45);
			_extraBookNames.put("zech", 45);
			_extraBookNames.put("malachi", 46);
			_extraBookNames.put("mal", 46);
			_extraBookNames.put("matthew", 47);
			_extraBookNames.put("matt", 47);
			_extraBookNames.put("mt", 47);
			_extraBookNames.put("mark", 48);
			_extraBookNames.put("mk", 48);
			_extraBookNames.put("luke", 49);
			_extraBookNames.put("lk", 49);
			_extraBookNames.put("john", 50);
			_extraBookNames.put("jn", 50);
			_extraBookNames.put("acts", 51);
			_extraBookNames.put("ac", 51);
			_extraBookNames.put("romans", 52);
			_extraBookNames.put("ro", 52);
			_extraBookNames.put("rom", 52);
			_extraBookNames.put("1 corinthians", 53);
			_extraBookNames.put("1corinthians", 53);
			_extraBookNames.put("1co", 53);
			_extraBookNames.put("1 co", 53);
			_extraBookNames.put("1 cor", 53);
			_extraBookNames.put("2 corinthians", 54);
			_extraBookNames.put("2corinthians", 54);
			_extraBookNames.put("2co", 54);
			_extraBookNames.put("2 co", 54);
			_extraBookNames.put("2 cor", 54);
			_extraBookNames.put("galatians", 55);
			_extraBookNames.put("gal", 55);
			_extraBookNames.put("ephesians", 56);
			_extraBookNames.put("eph", 56);
			_extraBookNames.put("philippians", 57);
			_extraBookNames.put("php", 57);
			_extraBookNames.put("phil", 57);
			_extraBookNames.put("colossians", 58);
			_extraBookNames.put("col", 58);
			_extraBookNames.put("1 thessalonians", 59);
			_extraBookNames.put("1thessalonians", 59);
			_extraBookNames.put("1th", 59);
			_extraBookNames.put("1thes", 59);
			_extraBookNames.put("1 thes", 59);
			_extraBookNames.put("1 thess", 59);
			_extraBookNames.put("1 th", 59);
			_extraBookNames.put("2 thessalonians", 60);
			_extraBookNames.put("2thessalonians", 60);
			_extraBookNames.put("2 th", 60);
			_extraBookNames.put("2 thes", 60);
			_extraBookNames.put("2 thess", 60);
			_extraBookNames.put("2th", 60);
			_extraBookNames.put("2thes", 60);
			_extraBookNames.put("1 timothy", 61);
			_extraBookNames.put("1 ti", 61);
			_extraBookNames.put("1 tim", 61);
			_extraBookNames.put("1timothy", 61);
			_extraBookNames.put("1ti", 61);
			_extraBookNames.put("2 timothy", 62);
			_extraBookNames.put("2 ti", 62);
			_extraBookNames.put("2 tim", 62);
			_extraBookNames.put("2timothy", 62);
			_extraBookNames.put("2ti", 62);
			_extraBookNames.put("titus", 63);
			_extraBookNames.put("tit", 63);
			_extraBookNames.put("philemon", 64);
			_extraBookNames.put("phm", 64);
			_extraBookNames.put("philem", 64);
			_extraBookNames.put("hebrews", 65);
			_extraBookNames.put("heb", 65);
			_extraBookNames.put("james", 66);
			_extraBookNames.put("jas", 66);
			_extraBookNames.put("1 peter", 67);
			_extraBookNames.put("1peter", 67);
			_extraBookNames.put("1pe", 67);
			_extraBookNames.put("1 pe", 67);
			_extraBookNames.put("1 pet", 67);
			_extraBookNames.put("2 peter", 68);
			_extraBookNames.put("2peter", 68);
			_extraBookNames.put("2 pe", 68);
			_extraBookNames.put("2 pet", 68);
			_extraBookNames.put("2pe", 68);
			_extraBookNames.put("1 john", 69);
			_extraBookNames.put("1john", 69);
			_extraBookNames.put("1jn", 69);
			_extraBookNames.put("2 john", 70);
			_extraBookNames.put("2john", 70);
			_extraBookNames.put("2jn", 70);
			_extraBookNames.put("3 john", 71);
			_extraBookNames.put("3john", 71);
			_extraBookNames.put("3jn", 71);
			_extraBookNames.put("jude", 72);
			_extraBookNames.put("revelation", 73);
			_extraBookNames.put("rev", 73);

		}

		// The map was just built if it was missing, so this check always passes.
		if (_extraBookNames != null) {
			Integer bookIndex	= _extraBookNames.get(bookname);
			if (bookIndex != null)
				return bookIndex;
		}
		
		return -1;
	}

    

    /**
     * Without loaded names, the current reference volume answers, unless it is this same volume,
     * which returns "" and so avoids endless recursion. Names longer than three characters lose
     * their spaces and are cut to three: "1 Samuel" becomes "1Sa"; shorter names are returned
     * unchanged.
     */
    public String getAbbreviation(int num) {
        
    	if (_books == null) {
            
    		if (AppSingleton.getReference().volume.identifier != identifier)
    			return AppSingleton.getReference().volume.getAbbreviation(num);
            
            return "";
        } else {
        	
        	String bname = _books.get(num);
        	if (bname.length() > 3) {
        		bname				= bname.replace(" ", "");
        		bname				= bname.substring(0, 3);
        	}
        	
        	// Philemon and Philippians both shorten to "Phi", so book 64 is given "Phm" to tell
        	// them apart.
        	if (num == 64 && bname.compareTo("Phi") == 0)
        		return "Phm";
        	
            return bname;
        }
    }
    
    /**
     * Fills _books on demand: remote volumes take the static cache or start the download, and
     * local volumes read their table. Until remote names arrive, the fallback English list
     * answers. A book id without an entry yields null, while an exception yields "".
     */
    public String getBookName(int num) {
        
        String result	= "";
        
        try {
		        
        if (_books == null) {
            if (isRemote()) {
            	_books = streamBookNamesCache.get(identifier);
            	if (_books == null)
            		areBooksInitialized();
            } else {
            	_books = localBookNames();
            }
        }
        
        if (_books != null) {
        	result = _books.get(num);
        	// clean up local dictionary
        	_localbooks	= null;
        } else {
        	if (_localbooks == null) {
        		_localbooks		= localBookNames();
        	}
            result = _localbooks.get(num);
        }
        
        } catch (Exception e) {
        	Log.d("BibleApp", "Error getting book id (" + num + ") " + e.getMessage());
        }
        
        
        return result;
    }
    
    // set some values
    public String stringForKey(String key, String defaultValue) {
        return stringFromObject(objectForKey(key), defaultValue);
    }
    
    public String stringForKey(String key) {
        return stringForKey(key, null);
    }
    
    public boolean acctRequiredForTrial() {
    	return acctForTrial;
    }
    
    /**
     * The info blob is gzip-compressed UTF-8; its lines are joined with the line breaks removed,
     * so "a\nb" becomes "ab". No match gives null, and db must already be open.
     */
    public String getStrongsHtml(String key) {
        
        String results		= null;
        try {
            
            Cursor mcursor	= db.rawQuery("select info from strongs where strongs = ?;", new String[] { key });
            if (mcursor != null) {
                mcursor.moveToFirst();
                if (!mcursor.isAfterLast()) {
                	BufferedReader r		= new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(mcursor.getBlob(0))), Charset.forName("UTF-8")));
                	String line;
                	while ((line = r.readLine()) != null) {
                	    if (results == null) {
                	    	results			= line;
                	    } else {
                	    	results			+= line;
                	    }
                	}
                }
                mcursor.close();
            }
            
        } catch (Exception executeError) {
            executeError.printStackTrace();
        }
        return results;
    }
    
    // ui replacements
    public Object objectForKey(String key) {
        
        Object object		= null;
        
        if (settings != null)
            object			= settings.get(key);

        if (object == null && defaultSettings != null)
            object			= defaultSettings.get(key);
        
        return object;
    }
    
    public String stringFromObject(Object object, String defaultValue) {
        if (object != null && object.getClass() == String.class) {
            return (String)object;
        }
        return defaultValue;
    }
    
    /**
     * Unchecked cast: a missing key gives null and a value of another type throws
     * ClassCastException.
     */
    public ArrayList<Map<String, Object>> arrayListForKey(String key) {
        return (ArrayList<Map<String, Object>>) objectForKey(key);
    }
    
    /**
     * Reads the hex string from the Configuration table, not from settings; "#FF000080" is
     * rearranged to "#80FF0000" because Color.parseColor expects alpha first. Color.parseColor
     * throws IllegalArgumentException for text it cannot parse.
     */
    public int colorFor(String key) {
        String hex = valueFor(key);
        if (hex != null) {
            // #RRGGBBAA to #AARRGGBB
            if (hex.startsWith("#") && hex.length() == 9)
                hex = "#" + hex.substring(7, 9) + hex.substring(1, 7);
            return Color.parseColor(hex);
        }
        // Integer.MAX_VALUE marks an absent key, and callers must compare against it rather than
        // use it as a color.
        return Integer.MAX_VALUE;
    }
    
    // Helpers
    public boolean isLocal() {
    	return (path != null);
    }
    
    public boolean isRemote() {
    	return (path == null);
    }
    
    public boolean isOnSale() {
		return onSale;
	}
    
    public boolean isPremium() {
		return premium;
	}
    
    public boolean isStudyVolume() {
    	return volumeType == VolumeType.StudyBible;
    }
    
    public boolean isAudioBible() {
        return volumeType == VolumeType.AudioBible;
    }
    
    public boolean isBible() {
        return volumeType == VolumeType.Bible;
    }
    
    public boolean isStreamable() {
    	return streamable;
    }

    public String getLanguage() {
    	if (language != null) {
    		// Turns the stored "kr" into "ko", the ISO 639-1 code for Korean; other values pass
    		// through unchanged, null included.
    		if (language.compareTo("kr") == 0) 
    			return "ko";
    	}
    	return language;
    }

    /**
     * Uses the non-notesOnly price. With the currency preference USD, a price such as "$9.99" and
     * retail "14.99", the label is "$14.99"; otherwise the store price text is returned, or null
     * when there is no price.
     */
    public String getRetailPriceLabel() {
    	Price price = getPrice(false);
    	if (price != null && price.price != null) {
    		if ("USD".equalsIgnoreCase(Prefs.stringGet("currency")) && price.price.startsWith("$") && retail != null) {
    			return "$" + retail;
    		}
    		else {
    			return price.price;
    		}
    	}
    	return null;
    }
    
    /**
     * True only for USD prices starting with "$" whose text after the dollar sign differs from
     * retail: "$9.99" against retail "14.99" is a sale.
     */
    public boolean isSalePrice() {
    	Price price = getPrice(false);
    	if (price != null && price.price != null && retail != null) {
    		if ("USD".equalsIgnoreCase(Prefs.stringGet("currency")) && price.price.startsWith("$") && price.price.substring(1).equalsIgnoreCase(retail) == false) {
    			return true;
    		}
    		else {
    			return false;
    		}
    	}
    	return false;
    }
    
    /**
     * When the license-aware price differs from the retail label, both are shown: additional
     * "Audio", retail "$14.99" and price "$9.99" give "Audio, $14.99 $9.99". Under USD the first
     * occurrence of the retail label gets a strikethrough and a fixed color. Otherwise only the
     * price, or only additional, is shown, and with nothing to show the text is empty.
     */
    public Spannable getPriceLabel(String additional) {
    	Price price = getPrice();
    	String retailLabel = getRetailPriceLabel();
    	String currency = Prefs.stringGet("currency");
    	String toDisplay = "";
    	String priceToStrike = "";
    	if (price != null && retailLabel != null && price.price != null && price.price.equalsIgnoreCase(retailLabel) == false) {
    		if (additional.length() > 0) {
    			toDisplay = additional + ", " + retailLabel + " " + price.price;
    		} else {
    			toDisplay = retailLabel + " " + price.price;
    		}
    		priceToStrike = retailLabel;
    	} else if (price != null && price.price != null) {
    		if (additional.length() == 0) {
    			toDisplay = price.price;
    		} else {
    			toDisplay = additional + ", " + price.price;
    		}
    	}  else if (additional.length() > 0) {
    		toDisplay = additional;
    	} 
    	
    	Spannable spannable = new SpannableString(toDisplay);
    	if (currency != null && currency.equalsIgnoreCase("USD") && priceToStrike.length() > 0) {
    		int start = toDisplay.indexOf(priceToStrike);
    		spannable.setSpan(new StrikethroughSpan(), start, start + priceToStrike.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		spannable.setSpan(new ForegroundColorSpan(0xFFFB0005), start, start + priceToStrike.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    	return spannable;
    }
    
    public void addPrice(Price price) {
    	prices.add(price);
    }
    
    /**
     * With an associated volume and more than one price, a license for that volume selects the
     * notesOnly price, otherwise the other one. If that finds nothing, or there is no association,
     * the first added price is used; no prices give null.
     */
    public Price getPrice() {
    	// figure out notesOnly filtering
    	Price p = null;
    	if (associatedVolumeId > 0 && prices.size() > 1) {
    		if (Licenses.isVolumeIdLicensed(associatedVolumeId)) {
    			p = getPrice(true);
    		} else {
    			// not licensed, returns bible
    			p = getPrice(false);
    		}
    	} 
    	if (p == null && prices.size() > 0) {
    		p = prices.get(0);
    	}
    	return p;
    }
    
    /**
     * First match in the order prices were added; null when no price has that flag.
     */
    public Price getPrice(boolean notesOnly) {
    	for (Price price : prices) {
    		if (price.notesOnly == notesOnly) {
    			return price;
    		}
    	}
    	return null;
    }
    
    
    // Stream cache
    private synchronized void initStreamCaches() {
        if (streamBookNamesCache == null) {
        	streamBookNamesCache 		= new SparseArray<SparseArray<String>>();
        	streamDataCache				= new SparseArray<ArrayList<StreamCacheObject>>();
        }
        
        ArrayList<StreamCacheObject> cache = streamDataCache.get(identifier);
        if (cache == null) {
        	cache							= new ArrayList<StreamCacheObject>();
        	streamDataCache.put(identifier, cache);
        }
    }
    
    /**
     * Releases the connection; the next openVolume or any method calling it reopens the file.
     */
    public void closeVolume() {
    	if (db != null) {
            db.close();
            db					= null;
        }
    }
    
    
    /**
     * Returns at once when already open, and does nothing for remote volumes. The execSQL and
     * rawQuery calls below call openVolume again, but db is open by then, so those calls return
     * immediately. Metadata is read from the info table only while name is null, so it is read
     * once per instance.
     */
    public void openVolume() {
        if (db != null && db.isOpen())
            return;
        
        if (path != null) {
            try {
                db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                // In SQLite an empty file name attaches a private temporary database under the
                // alias tempdb.
                execSQL("ATTACH DATABASE '' as tempdb;");
                
                if (name == null) {
                	// Default
                	
                    Cursor cursor			= rawQuery("select * from info");
                    cursor.moveToFirst();
                    name					= cursor.getString(cursor.getColumnIndex("name"));
                    abbreviation			= cursor.getString(cursor.getColumnIndex("abbreviation"));
                    language				= cursor.getString(cursor.getColumnIndex("language"));
                    version					= Integer.valueOf(cursor.getString(cursor.getColumnIndex("version")));
                    
                    int index				= cursor.getColumnIndex("navLongNames");
                    if (index >= 0)
                        navLongNames		= (cursor.getInt(index) == 1);
                    else if (identifier == 20 || identifier == 22 || identifier == 80) 
                    	navLongNames		 = true;
                    
                    index					= cursor.getColumnIndex("normalize");
                    if (index >= 0)
                        normalize			= (cursor.getInt(index) == 1);
                    
                    index					= cursor.getColumnIndex("latinBased");
                    if (index >= 0)
                        latinBased			= (cursor.getInt(index) == 1);
                    
                    // Types 2 and 3 both become StudyBible, and type 3 also copies the
                    // purchase-association fields from the product entry in Volumes; every other
                    // value becomes Bible.
                    int type				= Integer.valueOf(cursor.getString(cursor.getColumnIndex("type")));
                    switch (type) {
                        case 2:
                            volumeType				= VolumeType.StudyBible;
                            break;
                        case 3: {
                        	volumeType = VolumeType.StudyBible;
                        	Volume product = Volumes.getProduct(identifier);
                        	if (product != null) {
                        		this.associatedVolumeId = product.associatedVolumeId;
                        		this.associatedWithPurchase = product.associatedWithPurchase;
                        		this.acctForTrial = product.acctForTrial;
                        	}
                        	break;
                        }
                        default:
                            volumeType				= VolumeType.Bible;
                            break;
                    }
                    
                    cursor.close();
                }
            } catch (Exception e) {
                if (db != null)
                    db.close();
                Log.d("BibleApp", "Unable to open volume " + path);
                db			= null;
                path		= null;
            }
        }
    }

    /**
     * Deletes the database file at path, then the whole storagePath/<identifier> directory, since
     * the database file need not sit inside it. With path cleared, the object afterwards reports
     * itself as remote.
     */
    public void removeFiles() {
        
        if (db != null) {
            db.close();
            db					= null;
        }
        
        if (path != null) {
            File file					= new File(path);
            if (file.exists())
                file.delete();
            
            path						= null;
        }
        
        // Remove the volume's whole directory
        Disk.deleteRecursive(Prefs.stringGet("storagePath") + identifier);
    }
    
    /**
     * Uses storagePath/<id>/inapps-<id>.json. A missing file starts a download; with force, a file
     * older than three days is deleted and downloaded again. The calling thread then waits up to
     * 20 × 100 ms = 2 seconds for the file to appear. If it never appears, reading it throws and
     * null is returned.
     */
    public JSONObject getSubVolumesJson(boolean force) {
    	
    	String filename = "inapps-" + identifier + ".json";
    	try {
    		File downloadsDir = new File (Prefs.stringGet("storagePath"), "/" + identifier + "/" + filename);
    		if (downloadsDir.exists() == false) {
    			new LoadSubVolumeTask().executeOnExecutor(AppSingleton.getExecutor());
    		} else {
    			if (force) {
    				long diff = System.currentTimeMillis() - downloadsDir.lastModified();
    				// Integer division truncates, so an age of 3.9 days counts as 3 and keeps the
    				// file, while 4 days triggers a new download.
    				int days = (int) ((diff / 1000) / 60 / 60 / 24);
    				if (days > 3) {
    					downloadsDir.delete();
    					new LoadSubVolumeTask().executeOnExecutor(AppSingleton.getExecutor());
    				}
    			}
    		}
    		
    		// the task might have just been launched
    		int count = 20;
    		while (downloadsDir.exists() == false && count > 0) {
    			Thread.sleep(100);  
    			count = count - 1;
    		}
    		
			JSONObject json = (JSONObject)new JSONTokener(AppSingleton.readFile(downloadsDir)).nextValue();
    		return json;
    	} catch (Exception e) {
    		Log.d("BibleApp", "Error getSubVolumesJson " + e.getMessage());
    		e.printStackTrace();
    	}
    	
    	return null;
    }
    
    /**
     * Creates the volume's storage directory if needed and writes the fetched products-list JSON
     * as text into inapps-<id>.json; a null fetch writes nothing, so getSubVolumesJson waits its
     * full two seconds and returns null.
     */
    class LoadSubVolumeTask extends AsyncTask<Void, Void, Void> {

		protected Void doInBackground(Void... params) {

			String filename = "inapps-" + identifier + ".json";
			try {
	    		File downloadsDir 	= new File (Prefs.stringGet("storagePath"), "/" + identifier);
	    		if (downloadsDir.exists() == false)
	    			downloadsDir.mkdirs();
	    		
	    		
	    		downloadsDir = new File(downloadsDir, filename);
				JSONObject json = (JSONObject) Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/products-list/" + filename + ".gz");
				if (json != null) {
					FileWriter outFile = new FileWriter(downloadsDir);
					BufferedWriter out = new BufferedWriter(outFile);
					out.write(json.toString());
					out.flush();
					out.close();
					outFile.close();
				}
	    		
	    	} catch (Exception e) {
	    		Log.d("BibleApp", "Error getSubVolumesJson task " + e.getMessage());
	    	}
			
			return null;
    }

    }
}
