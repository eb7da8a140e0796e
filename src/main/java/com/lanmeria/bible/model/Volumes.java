/*
 * Keeps two static collections: locals, a SparseArray of volumes opened from database files under
 * the storagePath pref and keyed by volume id, and products, a list of volumes offered as
 * products. initialize must run first, since it creates both collections and loads locals.
 * refreshLocals rebuilds locals from disk under license rules, and the lookups search locals
 * before falling back to streamable products. Most finders iterate locals with keyAt, so the first
 * match is the one with the lowest volume id.
 */
package com.lanmeria.bible.model;

import android.util.Log;
import android.util.SparseArray;

import com.lanmeria.bible.util.Prefs;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * class for managing the available Bibles
 */
public class Volumes {

	/**
	 * close all local volumes
	 */
	public static boolean close() {
		// Does nothing before initialize, and returns true whether or not any volume was open.
		if (locals != null) {
			
			for(int p = 0; p < locals.size(); p++) {
				Volume vol = locals.get(locals.keyAt(p));
				vol.closeVolume();
			}
		}
		return true;
	}

	/**
	 * gets a volume by volumeId (local or remote)
	 * @param volumeId int
	 * @return Volume
	 */
	public static Volume get(int volumeId) {
		// A local copy takes priority; only when none is loaded is a streamable product with the
		// same id returned, otherwise null.
		Volume vol = getLocal(volumeId);
			
		if (vol != null) {
			return vol;
		}
		
		vol = getRemote(volumeId);
		return (vol != null ? vol : null);
	}
	
	public static Volume getBible() {
		Volume ret = null;
		
		// locals must already exist, since it is read without a null check; returns the first
		// Bible in ascending id order, or null.
		for(int p = 0; p < locals.size(); p++)
		{
			Volume vol = locals.get(locals.keyAt(p));
			
			if (vol.isBible()) {
				ret = vol;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * get info for locally stored volume that matches the given volume id 
	 * @param volumeId int
	 * @return Volume / null if not found locally
	 */
	public static Volume getLocal(int volumeId) {	
		// SparseArray.get yields null for an absent key, and the outer check gives null before
		// initialize.
		return (locals != null ? (Volume) locals.get(volumeId) : null);
	}	
	
	public static Volume getLocalBible() {
		Volume ret = null;
		
		// Same search as getBible: the first local Bible by ascending id, or null if none.
		for(int p = 0; p < locals.size(); p++)
		{
			Volume vol = (Volume) locals.get(locals.keyAt(p));
			
			if (vol.isBible()) {
				ret = vol;
				break;
			}
		}
		return ret;
	}
	
	public static Volume getLocalVolumeWithType(Volume.VolumeType volumeType)
	{
		Volume ret = null;
		
		for(int p = 0; p < locals.size(); p++)
		{
			Volume vol = locals.get(locals.keyAt(p));
			
			// Requires an exact type match; the first local of that type in id order wins.
			if (vol.volumeType == volumeType) {
				ret = vol;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * get info for product that matches the given volume id
	 * @param volumeId int
	 * @return Product / null if not found
	 */
	public static Volume getProduct(int volumeId) {	
		// Matches any product by id, streamable or not, unlike getRemote; an exception during the
		// scan is logged and ends in null.
		try {
			if (products != null) {			
				for (Volume vol: products) {
					if (vol.identifier == volumeId) {						
						return vol;
					}
				}
			}
		} catch (Exception e) {Log.d("BibleApp", "Error with products getProduct :(");}
		return null;
	}
	
	/**
	 * get info for streamable product that matches the given volume id
	 * @param volumeId int
	 * @return Volume / null if not found
	 */
	static Volume getRemote(int volumeId) {
		try {
			if (products != null) {			
				for (Volume vol: products) {
					// A product counts as remote only when it is flagged streamable.
					if (vol.identifier == volumeId && vol.streamable) {						
						return vol;
					}
				}
			}
		} catch (Exception e) {Log.d("BibleApp", "Error with products getRemote :(");}
		
		return null;
	}
	
	/**
	 * Finds a second volume of the given type while skipping primaryVolumeId, trying locals first
	 * and then streamable products. For example, with locals 10 and 12 of that type and primary
	 * 10, it returns 12.
	 */
	public static Volume getVolumeWithType(Volume.VolumeType volumeType, int primaryVolumeId)
	{
		Volume ret = null;
		
		for(int p = 0; p < locals.size(); p++)
		{
			Volume vol = locals.get(locals.keyAt(p));
			
			if (vol.volumeType == volumeType && vol.identifier != primaryVolumeId) {
				ret = vol;
				break;
			}
		}
		
		if (ret == null && products != null) {
			for (Volume vol: products) {
				if (vol.volumeType == volumeType && vol.streamable && vol.identifier != primaryVolumeId) {						
					ret = vol;
					break;
				}
			}
		}
		return ret;
	}	
	
	public static Volume getVolumeWithVerses() {		
		Volume ret = null;
		Reference ref = AppSingleton.getReference();
		
		// Priority runs: the current reference's volume if it is a Bible, then the default volume
		// if it is local, not remote and a Bible, then the first local Bible, and last the first
		// Bible among products.
		if (ref.volume != null && ref.volume.isBible()) {
			ret = ref.volume;
		} else {
			ret = getLocal(AppSingleton.getDefaultVolume());
			
			if (ret == null || ret.isRemote() || !ret.isBible()) {
				ret = null;
				for(int p = 0; p < locals.size(); p++) {
					Volume vol = locals.get(locals.keyAt(p));
					
					if (vol.isBible()) {
						ret = vol;
						break;
					}
				}	
			}
		}
		
		if (ret == null) {
			for (int p = 0; p < products.size(); p++) {
				Volume vol = products.get(p);
				
				if (vol.isBible()) {
					ret = vol;
					break;
				}
			}
		}
		
		return ret;
	}

	public static boolean hasAtLeastNumItemsForSale(int numRequired) {
		boolean check = false;
		int total = 0;
		
		// The loop stops as soon as total reaches numRequired, so a request for 2 scans only until
		// the second qualifying product. A numRequired of 0 or less returns true without counting.
		for (int p = 0; p < products.size() && total < numRequired; p++) {
			Volume vol = products.get(p);

			if (vol.isOnSale()) {
				Price pr = vol.getPrice();
				
				// An on-sale product counts when it has no price, or when its price has an
				// appStoreID not starting with not-for-sale; a price with a null appStoreID does
				// not count.
				if (pr == null || (pr.appStoreID != null && !pr.appStoreID.startsWith("not-for-sale"))) {
					total++;
				}
			}
		}
		
		if (total >= numRequired) {
			check = true;
		}
	
		return check;
	}
	
	/**
	 * initialize the local volumes and products
	 */
	static void initialize() {
		locals = new SparseArray<Volume>();
		products = new ArrayList<Volume>();
		
		// Volume caches are set up before refreshLocals opens any database file.
		Volume.initCaches();
		
		// Without a storagePath pref, locals stays empty.
		if (Prefs.stringGet("storagePath") != null) {
			refreshLocals();
		}
	}
	
	public static boolean isComplete(int volumeId) {
		String storagePath = Prefs.stringGet("storagePath");
		boolean ret = false;
		
		if (storagePath != null) {						
			// storagePath is joined without a separator, so it must end with one; for example,
			// "/data/v/" and 12 give "/data/v/12/db.complete". TESTING_APP makes every volume
			// count as complete.
			String path = storagePath + volumeId + "/db.complete";

			File f = new File(path);
			ret = (f.exists() || AppSingleton.TESTING_APP);
		}
		
		return ret;
	}
	
	/**
	 * get the current map of locally stored volumes
	 * @return SparseArray
	 */
	public static SparseArray<Volume> locals () {
		// Returns the live map rather than a copy; refreshLocals later replaces the field with a
		// new instance, so a held reference can go stale.
		return locals;
	}
	
	/**
	 * get the current list of products
	 * @return ArrayList
	 */
	public static ArrayList<Volume> products() {
		// Returns the shared list itself, so changes made through it affect every lookup here.
		return products;
	}
	
	public static void refreshLocals() {
		String storagePath = Prefs.stringGet("storagePath");
		
		if (storagePath != null) {
			// Filled aside and then put in place, so readers on other threads never see it half full.
			SparseArray<Volume> found = new SparseArray<Volume>();
			try {
				File dir = new File(storagePath);
				// Only files named by digits plus one of the three sqlite suffixes are listed. If
				// the directory cannot be listed, listFiles returns null and the loop throws into
				// the outer catch.
				File[] dbs = dir.listFiles(new BibleFilenameFilter());			
	
				for (File dbFile: dbs) {
					// The id is the digits before the first dot; for example, "52.bible.sqlite"
					// gives 52.
					int volumeId = Integer.parseInt(dbFile.getName().substring(0, dbFile.getName().indexOf('.')));
									
					// Files whose volume lacks the db.complete marker are skipped entirely.
					if (!isComplete(volumeId)) {
						continue;
					}
					
					if (dbFile.getName().contains(".devo.") || dbFile.getName().contains(".bible.")) {
						try {
							// An old-format file is deleted when a plain <id>.sqlite for the same
							// id exists; otherwise it is opened as the volume.
							if (new File(Prefs.stringGet("storagePath") + volumeId + ".sqlite").exists()) {
								if (!dbFile.delete()) {
									Log.d("BibleApp", "Unable to delete " + dbFile.getName());
								}
							} else {
								Volume bible = new Bible(volumeId, dbFile);
								// A volume enters locals only with premium or unlimited access, a
								// license for it, or when it is the default or default study
								// volume; the same rule applies to new-format files below.
								if (Licenses.hasPremiumOrUnlimitedAccess() || Licenses.hasAccessToVolume(volumeId) || volumeId == AppSingleton.getDefaultVolume() || volumeId == AppSingleton.getDefaultStudyVolume()) {							
									found.put(volumeId, bible);
								}
								
								// The default and default study volumes receive a license unless
								// had_premium is set or BUNDLED_VOLUME_NOT_LICENSED is true.
								if (!Prefs.boolGet("had_premium") && !AppSingleton.BUNDLED_VOLUME_NOT_LICENSED && (volumeId == AppSingleton.getDefaultVolume()
										|| volumeId == AppSingleton.getDefaultStudyVolume())) {
									Licenses.addLicenseByVolumeId(volumeId);
								}
							}
						} catch (Exception e) {
							Log.d("BibleApp", "Unable to open old db(" + volumeId + ") - " + e.getMessage());
						}
					} else {
						try {
							Volume bible = new Bible(volumeId, dbFile);
							
							// These three ids are never loaded: their files are removed, and a
							// preference still pointing at one is repointed, 54 to 52 for volume
							// and 1254 to 1252 for study_notes, otherwise to -1.
							if (volumeId == 2000 || volumeId == 54 || volumeId == 1254) {
								bible.removeFiles();
								
								if (Prefs.intGet("volume") == volumeId) {
						        	if (volumeId == 54) {
						        		Prefs.intSet("volume", 52);
						        	} else {
						        		Prefs.intSet("volume", -1);
						        	}
						        } else if (Prefs.intGet("study_notes") == volumeId) {
						        	if (volumeId == 1254) {
						        		Prefs.intSet("study_notes", 1252);
						        	} else {
						        		Prefs.intSet("study_notes", -1);
						        	}
						        }
							} else {
								if (Licenses.hasPremiumOrUnlimitedAccess() || Licenses.hasAccessToVolume(volumeId) || volumeId == AppSingleton.getDefaultVolume() || volumeId == AppSingleton.getDefaultStudyVolume()) {							
									found.put(volumeId, bible);
								}
								
								if (!Prefs.boolGet("had_premium") && !AppSingleton.BUNDLED_VOLUME_NOT_LICENSED && (volumeId == AppSingleton.getDefaultVolume()
										|| volumeId == AppSingleton.getDefaultStudyVolume())) {
									Licenses.addLicenseByVolumeId(volumeId);
								}
							}
						} catch (Exception e) {
							Log.d("BibleApp", "Unable to open new db(" + volumeId + ") - " + e.getMessage());
						}
					}
				}
			} catch (Exception e) {Log.d("BibleApp", "Exception in Volumes.java initLocals: " + e.getMessage());}
			// Runs even after the outer catch, so whatever was found before a failure becomes the
			// new map.
			locals = found;
		}
	}
	
	private static class BibleFilenameFilter implements FilenameFilter {
	
		public BibleFilenameFilter() {}
		
		public boolean accept(File file, String filename) {
			// The whole name must match, so a name such as "52.sqlite-journal" is rejected.
			return filename.matches("[0-9]+(.sqlite|.devo.sqlite|.bible.sqlite)");
		}
	}
	
	private static SparseArray<Volume> locals;
	private static ArrayList<Volume> products;
}
