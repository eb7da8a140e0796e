/*
 * Holds one resource entry (volume, file name, text, link, Bible book/chapter/verse range, type
 * list, title, caption) and derives thumbnail locations from it. getThumbnail and hasThumbnail
 * build a local path from the "storagePath" preference, the volume number and a thumbnails folder.
 * getThumbnailURL builds the same relative path under AppSingleton.REMOTE_BASEPATH, but only when
 * hasThumbnail returns true. hasThumbnail stores its answer in hasThumbnailFlag, so for a local
 * volume the disk is checked only once. getAsJson exports the fields together with that thumbnail
 * answer.
 */
package com.lanmeria.bible.model;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Prefs;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

/*
 * Resource item is a data stucture to host data related to a resource article,
 * file, or information.
 * 
 */

public class ResourceItem {
	
	/**
	 * Used in temp file names and thumbnail paths, and looked up with Volumes.get in hasThumbnail.
	 */
	public int volumeIdentifier = 0;
	
	public int identifier = 0;
	public String filename;
	public String textData;
	public String link;
	
	public int book = 0;
	public int chapter = 0;
	public int verse = 0;
	public int endVerse = 0;
	
	/**
	 * Must be assigned before either isOfType overload runs, since both read types.size();
	 * hasThumbnail also calls isOfType for local volumes.
	 */
	public ArrayList<ResourceItemType> types = null;
	
	public String title;
	public String caption;
	
	// TODO: Make this private
	public String verseText = null;
	
	public boolean isSectionTop = false;
	
	// TODO: Rename these
	public int thumbWidth = 0;
	public int thumbHeight = 0;
	
	/**
	 * Three states: -1 means not yet checked, 1 means a thumbnail file was found, and 0 means none
	 * was found. For remote volumes hasThumbnail leaves it at -1, so it reports false and checks
	 * again on every call.
	 */
	public int hasThumbnailFlag = -1;
	
	/**
	 * Calling hasThumbnail here may touch the disk on first use. If a put throws, the trace is
	 * printed and the partly filled object is still returned.
	 */
	public JSONObject getAsJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("identifier", identifier);
            json.put("title", title);
            json.put("caption", caption);
            json.put("book", book);
            json.put("chapter", chapter);
            json.put("verse", verse);
            json.put("endVerse", endVerse);
            json.put("filename", filename);
            json.put("textData", textData);
            json.put("link", link);
            json.put("hasThumbnail", hasThumbnail() ? 1 : 0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return json;
    }
	
	/*
	 * Temp file for this item
	 */
	
	public File getTempFile() {
		
		// For example, volume 3 and identifier 42 give "3-42.jpg" inside Disk.getTempFolder().
		return new File(Disk.getTempFolder(), volumeIdentifier + "-" + identifier + ".jpg");
	}
	
	/*
	 * Get thumbnail from file
	 */
	
	public BitmapDrawable getThumbnail(Resources res) {
		
		// A null filename skips everything and returns null.
		if (filename != null) {
			try {
				
				File file = null;
				
				if (this.filename.startsWith("http")) {
					
					int pos = this.filename.indexOf('/', 9);
					String filename = this.filename.substring(pos + 1);
					
					file = new File(Prefs.stringGet("storagePath") + volumeIdentifier + "/thumbnails/" + Disk.stripExtension(filename) + ".jpg");
					
				} else {
					
					file = new File(Prefs.stringGet("storagePath") + volumeIdentifier + "/thumbnails/" + Disk.stripExtension(this.filename) + ".jpg");
				}
				
				// A missing file gives null, and any exception is logged and also gives null.
				if (file.exists()) {
					
					BitmapDrawable d = new BitmapDrawable(res, file.getPath());
					
					return d;
				}
				
			} catch (Exception e) {
				
				Log.d("Lanmeria", "Error getting resource thumb path " + e.getMessage());
			}
		}
		
		return null;
	}
	
	/*
	 * Build remote thumbnail URL
	 */
	
	public String getThumbnailURL() {
		
		String thumbURL = null;
		
		// Returns null unless hasThumbnailFlag ends up 1. hasThumbnail sets the flag only for
		// non-remote volumes, so for a remote volume a URL comes back only if the flag was already
		// 1.
		if (hasThumbnail()) {
		
			// Unlike hasThumbnail, this method and getThumbnail strip the host from any http name,
			// whatever the item's types.
			if (this.filename.startsWith("http")) {
				
				int pos = this.filename.indexOf('/', 9);
				String url = this.filename.substring(pos + 1);
				
				thumbURL = AppSingleton.REMOTE_BASEPATH + "/" + volumeIdentifier + "/" + "thumbnails/" + Disk.stripExtension(url) + ".jpg";
				
			} else {
				
				thumbURL = AppSingleton.REMOTE_BASEPATH + "/" + volumeIdentifier + "/" + "thumbnails/" + Disk.stripExtension(this.filename) + ".jpg";
			}
		}
		
		return thumbURL;
	}
	
	/*
	 * Check thumbnail existence
	 */
	
	public boolean hasThumbnail() {
		
		if (hasThumbnailFlag == -1) {
			
			Volume v = Volumes.get(volumeIdentifier);
			
			// For a remote volume no file is checked and the flag keeps its current value.
			if (!v.isRemote()) {
				
				File file = null;
				
				// In this method, only interactive items with an http name have the scheme and
				// host removed before the path is built.
				if (isOfType(ResourceItemType.ResourceItemTypeInteractive) && this.filename.startsWith("http")) {
				
					int pos = this.filename.indexOf('/', 9);
					String url = this.filename.substring(pos + 1);
					
					file = new File(Prefs.stringGet("storagePath") + volumeIdentifier + "/thumbnails/" + Disk.stripExtension(url) + ".jpg");
					
				} else {
					
					file = new File(Prefs.stringGet("storagePath") + volumeIdentifier + "/thumbnails/" + Disk.stripExtension(this.filename) + ".jpg");
				}
				
				if (file.exists()) {
					hasThumbnailFlag = 1;
				} else {
					hasThumbnailFlag = 0;
				}
			
			}
		}
		
		return (hasThumbnailFlag == 1);
	}
	
	/*
	 * Resource types methods 
	 */
	
	public boolean isOfType(ResourceItemType itemType) {
		
		// Linear scan using ==, which is correct for enum constants.
		for (int i = 0; i < types.size(); i++) {
			
			if (types.get(i) == itemType) {
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns true as soon as any requested type appears in types. An empty itemTypes list returns
	 * false. Cost is the product of the two list sizes.
	 */
	public boolean isOfType(ArrayList<ResourceItemType> itemTypes) {
		
		for (int i = 0; i < itemTypes.size(); i++) {
			
			ResourceItemType itemType = itemTypes.get(i);
			
			for (int j = 0; j < types.size(); j++) {
				
				if (types.get(j) == itemType) {
					
					return true;
				}
			}
		}
		
		return false;
	}
}
