/*
 * Keeps the app's purchase licenses: each License is serialized to JSON with Gson, encrypted with
 * DES using a key derived from the device id, and stored as a type 5 row in the userItems table.
 * loadLicenses decrypts those rows once into an in-memory cache keyed by volume id. Every write
 * goes through save, which writes the row, optionally queues a Sync and updates the cache. The
 * access checks read that cache together with the "unlimited" and "premium" Prefs flags, which
 * updateLicenseCache recomputes from the licenses for volumes 7001 and 7002.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.lanmeria.bible.util.Prefs;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Licenses {
	/**
	 * hasAdLicense parses this with a yyyy-MM-dd format, and a license whose modified date is
	 * before it can earn the permanent ad-free license.
	 */
	public static final String GRANDFATHERED_DATE = "2019-07-16";

	public static void add(License lic) {
		add(lic, true/*sync*/);
	}

	/**
	 * A zero range start and length make addLicenseByVolumeId build a whole-volume license.
	 */
	public static void addLicenseByVolumeId(int volumeId) {
		addLicenseByVolumeId(volumeId, 0, 0);
	}

	/**
	 * Turns a store product id into a License and saves it with sync, trying three id shapes in
	 * order. Returns null, and saves nothing, when none of them matches.
	 */
	public static License addLicenseFromAppStoreId(String appStoreId, boolean shouldGiveAdLicense) {
		License lic = null;

		// check single volume id - eg: inapp.2.32, inapp.2.85, inapp.2.1072, etc.
		Pattern pattern = Pattern.compile("^(.*?)[.]2[.]([0-9]+)$");
		// "inapp.2.32" matches here, so group 2 gives volume 32 as a whole-volume license.
		Matcher matcher = pattern.matcher(appStoreId);
		if (matcher.matches()) {
			lic = new License();
			lic.volumeId = Integer.parseInt(matcher.group(2));
			lic.isSubVolumeLicense = false;
			lic.subVolumeRangeStart = 0;
			lic.subVolumeRangeLength = 0;
		}

		// check for sub volume id - eg: inapp.2.806.1_1
		if (lic == null) {
			// "inapp.2.806.1_1" fails the first pattern because "806.1_1" is not all digits. Here
			// the lazy prefix grows to "inapp.2", giving volume 806, range start 1 and length 1.
			pattern = Pattern.compile("^(.*?)[.]([0-9]+)[.]([0-9]+)_([0-9]+)$");
			matcher = pattern.matcher(appStoreId);
			if (matcher.matches() && lic == null) {
				lic = new License();
				lic.volumeId = Integer.parseInt(matcher.group(2));
				lic.isSubVolumeLicense = true;
				lic.subVolumeRangeStart = Integer.parseInt(matcher.group(3));
				lic.subVolumeRangeLength = Integer.parseInt(matcher.group(4));
			}
		}

		// check plain volume id - eg: inapp.1072
		if (lic == null) {
			// "inapp.1072" gives volume 1072. Ids that the first pattern takes would also match
			// this one, which is why the order matters.
			pattern = Pattern.compile("^(.*?)[.]([0-9]+)$");
			matcher = pattern.matcher(appStoreId);
			if (matcher.matches() && lic == null) {
				lic = new License();
				lic.volumeId = Integer.parseInt(matcher.group(2));
				lic.isSubVolumeLicense = false;
				lic.subVolumeRangeStart = 0;
				lic.subVolumeRangeLength = 0;
			}
		}

		if (lic != null) {
			int volumeId = lic.volumeId;
			// Volume 8000 and the no-ads volume get an expiry one year from now, while other
			// licenses keep expires null, which isLicenseExpiresValid treats as never expiring.
			if (volumeId == 8000 || volumeId == AppSingleton.NO_ADS_VOLUME_ID) {
			    Calendar cal = Calendar.getInstance();
			    cal.add(Calendar.YEAR, 1);
			    lic.expires = cal.getTime();
			} else if (shouldGiveAdLicense && hasAccessToVolume(AppSingleton.PERMANENT_NO_ADS_VOLUME_ID) == false) {
				// Buying any other product also grants or extends one year ad-free, unless the
				// permanent no-ads license is already held.
				ArrayList<License> validLicenses = getValidLicenses(AppSingleton.NO_ADS_VOLUME_ID);
				// get one year ad-free if we do not have the valid license.
				if (validLicenses.size() == 0) {
                    String appStoreIdQuery = "inapp." + String.valueOf(AppSingleton.NO_ADS_VOLUME_ID);
				    // Passes false so that the nested call does not grant ads again. The nested
				    // license has the no-ads volume id, so it takes the one-year branch above.
				    addLicenseFromAppStoreId(appStoreIdQuery, false);
				} else {
					// extend ad-free
					License adLicense = validLicenses.get(0);
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.YEAR, 1);
					adLicense.expires = cal.getTime();
					// Extends the first valid ad-free license to one year from now instead of
					// adding a second one.
					Licenses.add(adLicense, true);
                }
			}
			Licenses.add(lic, true);
		}
		return lic;
	}

    /**
     * Returns true and clears premium state when the premium flag is set but volume 7002 is no
     * longer accessible.
     */
    public static boolean checkPremiumExpired() {
        if (Licenses.hasPremiumAccess() && !Licenses.hasAccessToVolume(7002)) {
            deleteExpiredPremiumLicenseFromDB();
            return true;
        }
        return false;
    }

	public synchronized static void clear() {
		SQLiteDatabase db = AppSingleton.getUserDB();
		if (db != null) {
			// Deletes every license row except -280000000, which is the id that add derives for a
			// whole-volume license of volume 8000.
			db.execSQL("DELETE FROM userItems where id != -280000000 and type = 5");
		}
		// Drops the cache so that the next read reloads from the now reduced table.
		resetLicenses();
	}

	/**
	 * Volume id to that volume's licenses. Null means not loaded yet, and loadLicenses fills it on
	 * first use.
	 */
	private static SparseArray<ArrayList<License>> _licenses;

	/**
	 * Built in setupKeys or setupOldKeys, so each path that uses it first checks that key is set.
	 */
	private static Gson gson;
	/**
	 * Current DES key and IV, derived from the Android id by setupKeys and used for both
	 * encrypting and decrypting.
	 */
	private static SecretKey key;
	private static IvParameterSpec ivKey;

	/**
	 * Key and IV derived from Build.SERIAL. They are used only to read rows that the current key
	 * cannot decrypt.
	 */
	private static SecretKey old_key;
	private static IvParameterSpec old_ivKey;

	/**
	 * Returns the License stored in one row, or null when the text is empty, cannot be decrypted
	 * or parsed, or does not match the row's id and modified columns.
	 */
	private static License decryptLicense(long identifier, String encryptedLicense, long modified) {
		synchronized (Licenses.class) {
			if (encryptedLicense == null || encryptedLicense.length() == 0) {
				Log.d("Lanmeria", "License " + identifier + " is invalid!");
				return null;
			}

			License license = null;
			try {
				if (key == null) {
					setupKeys();
				}
				// The stored text is Base64 of the DES/CBC ciphertext, the reverse of
				// encryptLicense.
				byte[] encryptedBytes = Base64.decode(encryptedLicense, Base64.DEFAULT);
				Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, key, ivKey);

                String json = null;
                try {
                    byte[] results = cipher.doFinal(encryptedBytes);
                    json = new String(results, StandardCharsets.UTF_8).trim();
                } catch (BadPaddingException | IllegalBlockSizeException e) {
                    e.printStackTrace();
                }

                // fall back to the old serial based key and re-save the license with the current key
				boolean migrate = false;
				// A padding error or output that does not look like a JSON object triggers a
				// second attempt with the old serial-based key.
				if (json == null || (json.startsWith("{") == false && json.endsWith("}") == false)) {
					if (old_key == null) {
						setupOldKeys();
					}
					cipher.init(Cipher.DECRYPT_MODE, old_key, old_ivKey);
					// If the old key also fails, doFinal throws, and the outer catch returns null.
					byte[] oldResults = cipher.doFinal(encryptedBytes);
					json = new String(oldResults, StandardCharsets.UTF_8);
					migrate = true;
				}

                try {
                    // GmtDateTypeAdapter throws JsonSyntaxException when a date is not in its
                    // format, which sends the parse down the older-format path below.
                    license = gson.fromJson(json, License.class);
                } catch (NumberFormatException | JsonSyntaxException e) { // older licenses may store dates in other formats
                    // Rewrites the "f" field, and "g" when present, through getDateFromString into
                    // the adapter's format, then parses again and re-saves so the row is stored in
                    // the new format.
                    JSONObject root = (JSONObject) new JSONTokener(json).nextValue();
                    root.put("f", getDateFromString(root.getString("f")));

                    if (root.has("g")) {
                        root.put("g", getDateFromString(root.getString("g")));
                    }

                    license = gson.fromJson(root.toString(), License.class);
                    save(license, false);
                }

				if (migrate) {
					// Re-encrypts the migrated license with the current key. Sync is false so no
					// upload is queued.
					save(license, false);
				}

				// The row's modified column holds seconds, as save writes it, so the license's own
				// date is cut to seconds before comparing. A mismatch on either field discards the
				// license.
				if (license.identifier != identifier || (license.modified.getTime()/1000L) != modified) {
					// we throw this license out
					license = null;
				}
			} catch (Exception e) {
				Log.d("Lanmeria", "Error with key " + e.getMessage());
				license = null;
			}
			return license;
		}
	}

    /**
     * Clears the premium flag, sets pm_expired to 3 and deletes row -270020000, which is the id
     * add derives for a whole-volume license of volume 7002.
     */
    private static void deleteExpiredPremiumLicenseFromDB() {
        Prefs.boolSet("premium", false);
		Prefs.intSet("pm_expired", 3);

        SQLiteDatabase db = AppSingleton.getUserDB();
        if (db != null) {
            SQLiteStatement stmt = db.compileStatement("delete from userItems where id = ?;");
            stmt.bindLong(1, -270020000);
            stmt.execute();
            stmt.close();
        }
    }

	/**
	 * Encrypts the Gson JSON of the license with the current key and returns it Base64 encoded, or
	 * null if any step throws.
	 */
	private synchronized static String encryptLicense(License lic) {
		String hash = null;
		try {
			if (key == null) {
				setupKeys();
			}
			byte[] jsonBytes = gson.toJson(lic).getBytes(StandardCharsets.UTF_8);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, ivKey);
			byte[] results = cipher.doFinal(jsonBytes);
			hash = Base64.encodeToString(results, Base64.DEFAULT);
		} catch (Exception e) {
			Log.d("Lanmeria", "Error with key " + e.getMessage());
		}
		return hash;
	}

	/**
	 * One-off upgrade: renames the old plain licenses table, creates a new one and re-adds each
	 * old row through add, which encrypts it and writes it via save.
	 */
	public static void encryptLicenses() {
		SQLiteDatabase db = AppSingleton.getUserDB();
		if (db != null) {
			try {
				db.execSQL("ALTER TABLE licenses RENAME TO old_licenses;");
				db.execSQL("CREATE TABLE licenses (id INTEGER PRIMARY KEY, info TEXT, modified INTEGER)");

				boolean doUpdate = true;
				{
					Cursor cursor = db.rawQuery("select count(*) from old_licenses", new String[0]);
					if (cursor != null) {
						cursor.moveToFirst();
						// With more than 1000 old rows the copy is skipped entirely, and those
						// rows are lost when the table is dropped below.
						if (cursor.getInt(0) > 1000) {
							doUpdate = false;
						}
						cursor.close();
					}
				}

				// do the long update of moving from unencrypted table to the encrypted one
				// skipped when the old table holds more than 1000 rows
				if (doUpdate) {
					Cursor cursor = db.rawQuery("select id, volumeId, isSubVolumeLicense, subVolumeRangeStart, subVolumeRangeLength, modified from old_licenses", new String[0]);
					if (cursor != null) {
						cursor.moveToFirst();
						while (cursor.isAfterLast() == false) {
							try {
								License old_license = oldLicenseFromCursor(cursor);
								// Sync false and the nonzero identifier from the old row mean add
								// keeps that id and its modified date, and queues no upload.
								Licenses.add(old_license, false);
							} catch (Exception e) {
								Log.d("Lanmeria", "Error in conversion - " + e.getMessage());
							}
							cursor.moveToNext();
						}
						cursor.close();
					}
				}
			} catch (Exception e) {
				Log.d("Lanmeria", "License upgrade error! " + e.getMessage());
			}
			// Runs even when the copy failed part way.
			db.execSQL("DROP TABLE old_licenses;");
		}
	}

    /**
     * Converts a date string in an older stored form into the "yyyy-MM-dd HH:mm:ss Z" GMT form
     * that GmtDateTypeAdapter reads. It tries a 12-hour "MMM d, yyyy h:mm:ss aaa" text, then a
     * 24-hour one, then epoch milliseconds, and returns null when none of them parse.
     */
    public static String getDateFromString(String str) {
        if (str == null) {
            return null;
        } else {
            SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
            out.setTimeZone(TimeZone.getTimeZone("GMT"));

            SimpleDateFormat parser = new SimpleDateFormat("MMM d, yyyy h:mm:ss aaa");

            try {
                return out.format(parser.parse(str));
            } catch (Exception e) {
                parser = new SimpleDateFormat("MMM d, yyyy HH:mm:ss");
                try {
                    return out.format(parser.parse(str));
                } catch (Exception ee) {
                    try {
                        return out.format(new Date(Long.parseLong(str)));
                    } catch (Exception eee) {
                    }
                }
            }
        }
        return null;
    }

	/**
	 * Returns the cached list itself, not a copy, or a new empty list when the volume has none.
	 */
	private static ArrayList<License> getLicenses(int volumeId) {
		loadLicenses();
		ArrayList<License> licenses = _licenses.get(volumeId);
		if (licenses == null) {
			licenses = new ArrayList<License>();
		}
		return licenses;
	}

	/**
	 * Volume ids of all licenses that are currently valid. A volume appears once per valid
	 * license, so ids can repeat.
	 */
	static ArrayList<Integer> getValidLicenses() {
		ArrayList<Integer> returnLicenses = new ArrayList<Integer>();
		Iterator<License> it = getLicenses().iterator();
		while (it.hasNext()) {
			License lic = it.next();
			if (isLicenseExpiresValid(lic)) {
				returnLicenses.add(lic.volumeId);
			}
		}
		return returnLicenses;
	}

	/**
	 * Only the first valid license is checked, and it grants access only if it covers the whole
	 * volume. Otherwise the unlimited flag grants access, and after that the premium flag grants
	 * it for premium volumes only.
	 */
	public static boolean hasAccessToEntireVolume(int volumeId) {
		boolean result = false;
		if (volumeId > 0) {
			ArrayList<License> licenseList = getValidLicenses(volumeId);
			if (licenseList.size() > 0) {
				License license = licenseList.get(0);
				if (license.isSubVolumeLicense == false) {
                    result = isLicenseExpiresValid(license);
				}
			}
		}

		if (result == false) {
			// try to see if there are unlimited licenses
			if (Prefs.boolGet("unlimited")) {
                result = true;
            }
		}

		if (result == false) {
			// try to see if there is premium access
			Volume volume = Volumes.getProduct(volumeId);
			if (volume == null || volume.isPremium() == false) {
				result = false;
			} else {
				result = Prefs.boolGet("premium");
			}
		}
		return result;
	}

	/**
	 * True when "purchased" is set or any valid license is for a volume outside the excluded ids.
	 * Volume 32 is also excluded for two specific app prefixes.
	 */
	public static boolean hasAccessToNonFreeVolumes() {
		if (Prefs.boolGet("purchased")) {
            return true;
		} else {
			ArrayList<Integer> validLicenses = getValidLicenses();
			Iterator<Integer> iterator = validLicenses.iterator();
			while (iterator.hasNext()) {
				int i = iterator.next();
				if (i != 6 && i != 9) {
					if (i == 2107) {
						continue;
					}
					if (i == 309) {
						continue;
					}
					if (i == 8000) {
						continue;
					}

					if (i == 32) {
						if (AppSingleton.APP_PREFIX.compareTo("NIV50thBible") == 0
                                || AppSingleton.APP_PREFIX.compareTo("QuestFree") == 0) {
							continue;
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether the span [location, location+len) is covered. A whole-volume license covers
	 * everything. A sub-volume license covers [start, start+length).
	 */
	public static boolean hasAccessToVolume(int volumeId, int location, int len) {
		loadLicenses();
		boolean result = false;
		if (volumeId > 0) {
			ArrayList<License> licenseList = getValidLicenses(volumeId);
			Iterator<License> it = licenseList.iterator();
			while (it.hasNext()) {
				License lic = it.next();
				if (lic.isSubVolumeLicense == false) {
					// we have license, check timing
					if (isLicenseExpiresValid(lic)) {
						result = true;
						break;
					}
				} else {
					// Example: a license with start 10 and length 5 covers 10 to 14. A request at
					// 12 with len 5 ends past 15, so len1 = 3 and len2 = 2, and the loop goes on
					// to look for 15 with len 2 in the later licenses.
					if (location >= lic.subVolumeRangeStart && location < (lic.subVolumeRangeStart + lic.subVolumeRangeLength)) {
						if (location + len > (lic.subVolumeRangeStart + lic.subVolumeRangeLength)) {
							int len1 = (lic.subVolumeRangeStart + lic.subVolumeRangeLength) - location;
							int len2 = len - len1;
							location += len1;
							len = len2;
							// look for the remaining piece in the next licenses
							continue;
						}

						if (isLicenseExpiresValid(lic)) {
							result = true;
							break;
						}
					}
				}
			}

			if (result == false) {
				// Unlimited and premium apply only to volumes sold whole, not to volumes with
				// sub-volume in-app purchases.
				Volume product = Volumes.getProduct(volumeId);
				if (product != null && product.hasSubVolumeInApps == false) {
					if (Prefs.boolGet("unlimited")) {
                        result = true;
                    } else if (Prefs.boolGet("premium")) {
						if (product != null && product.isPremium()) {
                            result = true;
                        }
					}
				}
			}
		}
		return result;
	}

	// licenses bought before the grandfathered date earn a permanent ad-free license,
	// checked only once and only before the grace date
	public static boolean hasAdLicense() {
		// Premium, unlimited or the permanent no-ads license grant ad-free use at once, and after
		// that the time-limited no-ads license does.
		boolean result = hasPremiumOrUnlimitedAccess() || hasAccessToVolume(AppSingleton.PERMANENT_NO_ADS_VOLUME_ID);
	    if (result == true) {
	        return true;
        }

        result = hasAccessToVolume(AppSingleton.NO_ADS_VOLUME_ID);
		if (result == false) {
			// Set after the first grandfathering check, so the scan below runs at most once.
			boolean grandfatheredIn = Prefs.boolGet("licenses_checked");
			if (grandfatheredIn) {
				return false;
			} else {
				// only grant the permanent ad license before the grace date
				Date now = new Date();

				Date grandfatheredDate, graceDate;
				try {
					SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

					grandfatheredDate = out.parse(Licenses.GRANDFATHERED_DATE);
					graceDate = out.parse("2019-09-01");
				} catch (ParseException e) {
					e.printStackTrace();
					return false;
				}

				// Any valid license bought before GRANDFATHERED_DATE, other than the excluded
				// volume ids, qualifies. The scan stops at the first match.
				if (now.before(graceDate)) {
					result = false;
					ArrayList<License> licenseList = getLicenses();
					for (int i = 0; i < licenseList.size() && result == false; i++) {
					    License license = licenseList.get(i);
						if (isLicenseExpiresValid(license)) {
							if (license.volumeId != 6 && license.volumeId != 9 && license.volumeId != 309 && license.volumeId != 2107 && license.volumeId != 8000) {
								if (license.modified.before(grandfatheredDate) == true) {
                                    result = true;
                                }
							}
						}
					}

					if (result == true) {
					    // grant the permanent ad license
                        String appStoreIdQuery = "inapp." + String.valueOf(AppSingleton.PERMANENT_NO_ADS_VOLUME_ID);
                        addLicenseFromAppStoreId(appStoreIdQuery, false);
					}
				}
				// Set after the scan is skipped as well, so that past the grace date the check is
				// never repeated.
				Prefs.boolSet("licenses_checked", true);
			}
		}
		return result;
	}

	/**
	 * Free when the volume's price has an app store id starting with "free", ignoring case. The
	 * product list is tried first, then the general volume list.
	 */
	public static boolean hasFreeAccessToVolumeWithId(int volumeId) {
		Volume __product = Volumes.getProduct(volumeId);
		if (__product == null) {
			__product = Volumes.get(volumeId);
		}
		if (__product != null && __product.getPrice() != null && __product.getPrice().appStoreID.toLowerCase().startsWith("free")) {
            return true;
        }
		return false;
	}

	/**
	 * loadLicenses runs first because loading resets the flag and then recomputes it from the
	 * cached licenses.
	 */
	public static boolean hasPremiumAccess() {
		loadLicenses();
		return Prefs.boolGet("premium");
	}

	public static boolean hasPremiumOrUnlimitedAccess() {
		loadLicenses();
        return Prefs.boolGet("unlimited") || Prefs.boolGet("premium");
    }

    public static boolean hasUnlimitedAccess() {
        loadLicenses();
        return Prefs.boolGet("unlimited");
    }

    /**
     * The current reference counts as licensed only if its volume is licensed or free for its book
     * and, when a study volume is set, that volume is as well. Any exception gives false.
     */
    public static boolean isCurrentReferenceLicensed() {
		try {
            Reference ref = AppSingleton.getReference();
            if (ref != null && ref.volume != null) {
                if (hasAccessToVolume(ref.volume.identifier, ref.book)
                        || hasFreeAccessToVolumeWithId(ref.volume.identifier, ref.book)) {
                    boolean result = true;

                    Volume volume = AppSingleton.getStudyVolume();
                    if (volume != null) {
                        if (hasAccessToVolume(volume.identifier, ref.book)
                                || hasFreeAccessToVolumeWithId(volume.identifier, ref.book)) {
                            result = true;
                        } else {
                            result = false;
                        }
                    }

                    return result;
                }
            }
        } catch (Exception e) {
		    e.printStackTrace();
        }

        return false;
	}

	/**
	 * A null expires means the license never expires. After expiry, a user with a saved and
	 * verified email keeps access for 30 days, unless a sync happened after the expiry time.
	 */
	private static boolean isLicenseExpiresValid(License lic) {
		if (lic == null) {
			return false;
		}

		if(lic.expires == null) {
			return true;
		} else {
			long expires = lic.expires.getTime();
			long now = new Date().getTime();
			if (now <= expires) {
				return true;
			} else {
				if (User.isEmailSaved() && User.isVerified()) {
					// expired licenses stay valid for 30 days unless a later sync happened
					long latestSyncTime = Prefs.longGet("time_last_sync");
					if (expires < latestSyncTime) {
						return false;
					} else if ((now - expires) < 2592000000L) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Any valid license, whole or sub-volume, counts. Otherwise unlimited grants access, and after
	 * that premium grants it for premium volumes.
	 */
	public static boolean isVolumeIdLicensed(int volumeId) {
		ArrayList<License> validLicenses = getValidLicenses(volumeId);
		boolean result = true;
		if (validLicenses == null || validLicenses.size() <= 0) {
			// no entire volume license, maybe unlimited?
			if (!Prefs.boolGet("unlimited")) {
				// no unlimited, perhaps premium?
				Volume product = Volumes.getProduct(volumeId);
				if (product == null || product.isPremium() == false || !Prefs.boolGet("premium")) {
					result = false;
				}
			}
		}
		return result;
	}

	public static boolean isVolumeLicensed(Volume volume) {
		int volumeId = volume.identifier;
		return isVolumeIdLicensed(volumeId);
	}

	/**
	 * Linear search across every volume's licenses.
	 */
	public static License licenseWithIdentifier(long identifier) {
		ArrayList<License> licenses = getLicenses();
		Iterator<License> it = licenses.iterator();
		while (it.hasNext()) {
			License lic = it.next();
			if (lic.identifier == identifier) {
				return lic;
			}
		}
		return null;
	}

	/**
	 * Loads all license rows once. Rows that fail to decrypt are skipped, because
	 * updateLicenseCache ignores null.
	 */
	private static synchronized void loadLicenses() {
		if (_licenses == null) {
			Log.d("Lanmeria", "loading licenses");

            // Both flags start false and are turned on only when a valid volume 7001 or 7002
            // license is loaded.
            Prefs.boolSet("unlimited", false);
			Prefs.boolSet("premium", false);

			// Assigned before the loop so that the loadLicenses call inside updateLicenseCache
			// returns at once instead of recursing.
			_licenses = new SparseArray<ArrayList<License>>();
			SQLiteDatabase db = AppSingleton.getUserDB();
			if (db != null) {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery("select id, info, modified from userItems where type = 5", null);
				} catch (Exception e) {
					Log.d("Lanmeria", "Error getting licenses cursor...");
				}

				if (cursor != null) {
					cursor.moveToFirst();
					while (cursor.isAfterLast() == false) {
						long identifier = cursor.getLong(0);
						String encryptedLicense = cursor.getString(1);
						long modified = cursor.getLong(2);
						License lic = decryptLicense(identifier, encryptedLicense, modified);
						updateLicenseCache(lic, false);
						cursor.moveToNext();
					}
					cursor.close();

					// Having premium or unlimited clears the expiry marker that
					// deleteExpiredPremiumLicenseFromDB sets.
					if (Licenses.hasPremiumOrUnlimitedAccess()) {
                        Prefs.intSet("pm_expired", 0);
                    }
				}
			}
		}
	}

	/**
	 * Reads columns in the order of the select in encryptLicenses. The modified column there is in
	 * milliseconds.
	 */
	private static License oldLicenseFromCursor(Cursor cursor) {
		License l = new License();
		l.identifier = cursor.getLong(0);
		l.volumeId = cursor.getInt(1);
		l.isSubVolumeLicense = (cursor.getInt(2) == 1);
		l.subVolumeRangeStart = cursor.getInt(3);
		l.subVolumeRangeLength = cursor.getInt(4);
		l.modified = new Date(cursor.getLong(5));
		return l;
	}

	/**
	 * Expires each valid license of the volume now and sets modified to epoch 0. It then deletes
	 * the local copy of the volume, first moving the reading position and study volume off it.
	 */
	public static void removeLicensesForVolumeId(int volumeId) {
		ArrayList<License> validLicenses = getValidLicenses(volumeId);
		Date now = new Date();
		Iterator<License> it = validLicenses.iterator();
		while (it.hasNext()) {
			License lic = it.next();
			if (isLicenseExpiresValid((lic))) {
				lic.expires = now;
				lic.modified = new Date(0);
				Licenses.save(lic, /*sync:*/true);
			}
		}

		// if the volume is installed locally, remove it
		Volume product = Volumes.getLocal(volumeId);
		if (product != null) {
			// First check if we're currently pointed to it...
			if (AppSingleton.getReference().volume.identifier == volumeId) {
				AppSingleton.getReference().volume = Volumes.get(AppSingleton.getDefaultVolume());
			}

			if (AppSingleton.getDefaultStudyVolume() == volumeId) {
				AppSingleton.setStudyVolume(null);
			}

			// then delete
			product.removeFiles();
			Volumes.refreshLocals();
		}
	}

	/**
	 * Only drops the cache. The next read rebuilds it and the access flags from the database.
	 */
	public static void resetLicenses() {
		if (_licenses != null) {
			Log.d("Lanmeria", "clearing licenses...");
		}
		_licenses = null;
	}

	public static void save(License lic, boolean sync) {
		save(lic, sync, 0);
	}

	/**
	 * The Android id, or "serialcode" when there is none, is padded with digits when shorter than
	 * 10 characters. This gives at least the 8 bytes that DESKeySpec and the 8-byte IV both need.
	 */
	private static void setupKeys() throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
		String keyString = AppSingleton.getAndroidId();
		if (keyString == null || keyString.length() == 0) {
			keyString = "serialcode";
		}
		if (keyString.length() < 10) {
			keyString += "9876543210";
		}

		gson = new GsonBuilder().registerTypeAdapter(Date.class, new GmtDateTypeAdapter()).create();

		DESKeySpec keySpec = new DESKeySpec(keyString.getBytes(StandardCharsets.UTF_8));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		key = keyFactory.generateSecret(keySpec);
		// The IV is the first 8 characters of the same string that the key comes from.
		ivKey = new IvParameterSpec(keyString.substring(0, 8).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Same derivation as setupKeys, but from Build.SERIAL, for licenses written with the older
	 * key.
	 */
	private static void setupOldKeys() throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
		String serial;
		if (Build.SERIAL == null || Build.SERIAL.length() == 0) {
			serial = "serialcode";
		} else {
			serial = Build.SERIAL;
		}

		if (serial.length() < 10) {
			serial += "9876543210";
		}

		gson = new GsonBuilder().registerTypeAdapter(Date.class, new GmtDateTypeAdapter()).create();

		DESKeySpec keySpec = new DESKeySpec(serial.getBytes(StandardCharsets.UTF_8));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		old_key = keyFactory.generateSecret(keySpec);
		old_ivKey = new IvParameterSpec(serial.substring(0, 8).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds a whole-volume license with the given expiration and saves it with sync.
	 */
	private void updateAccessToEntireVolume(int volumeId, Date expiration) {
		License lic = new License();
		lic.volumeId = volumeId;
		lic.isSubVolumeLicense = false;
		lic.expires = expiration;
		Licenses.save(lic, /*sync:*/true);
	}

	/**
	 * Replaces any cached license with the same identifier, or removes it when drop is true. It
	 * then recomputes the unlimited flag from volume 7001 or the premium flag from volume 7002.
	 */
	private static void updateLicenseCache(License license, boolean drop) {
		loadLicenses();

        if (_licenses == null || license == null) {
            return;
        }

		ArrayList<License> licenses = _licenses.get(license.volumeId);
		if (licenses == null) {
			licenses = new ArrayList<License>();
			_licenses.put(license.volumeId, licenses);
		}

		// Matching on identifier keeps one entry per id, so saving the same license twice does not
		// duplicate it.
		for (int i = 0; i < licenses.size(); i++) {
			License l = licenses.get(i);
			if (l.identifier == license.identifier) {
				licenses.remove(i);
				break;
			}
		}
		if (drop == false) {
			licenses.add(license);
		}

		if (license.volumeId == 7001) {
            Prefs.boolSet("unlimited", hasAccessToVolume(7001));
		} else if (license.volumeId == 7002) {
            boolean wasPremium = Prefs.boolGet("premium");
            Prefs.boolSet("premium", hasAccessToVolume(7002));
			boolean isPremium = Prefs.boolGet("premium");

            // Losing premium through this update also runs the premium expiry cleanup.
            if (wasPremium == true && isPremium == false) {
                deleteExpiredPremiumLicenseFromDB();
            }
		}

        // had_premium is only ever set here, and it is never cleared in this class.
        if (Prefs.boolGet("unlimited") || Prefs.boolGet("premium")) {
            Prefs.boolSet("had_premium", true);
        }
	}


	/**
	 * A null expiration makes the new license permanent.
	 */
	public void addAccessToEntireVolume(int volumeId) {
		updateAccessToEntireVolume(volumeId, null);
	}


	/**
	 * A license without an id gets one derived from its volume and range, so the same purchase
	 * always maps to the same row. When syncing, modified is stamped with the current time.
	 */
	public static void add(License lic, boolean sync) {
        Date now = new Date();
		if (lic.identifier == 0) {
			if (lic.isSubVolumeLicense) { // range
				// Example: volume 806 with range 1 and length 1 gives "108060101" and id
				// -108060101. A whole volume 1072 gives "210720000" and id -210720000.
				lic.identifier = -1 * Long.parseLong(String.format(Locale.US, "1%04d%02d%02d", lic.volumeId, lic.subVolumeRangeStart, lic.subVolumeRangeLength));
			} else {
				lic.identifier = -1 * Long.parseLong(String.format(Locale.US, "2%04d0000", lic.volumeId));
			}

			if (sync) {
				License existing = licenseWithIdentifier(lic.identifier);
				// A new synced permanent license is skipped if an identical permanent one already
				// exists.
				if (existing != null && existing.expires == null && lic.expires == null) {
					return;
				}
			}

			lic.modified = now;
		} else if (sync) {
			lic.modified = now;
		}

		save(lic, sync);
	}


	/**
	 * Both rangeStart and rangeLength must be positive for the license to be a sub-volume license.
	 */
	private static void addLicenseByVolumeId(int volumeId, int rangeStart, int rangeLength) {
		License license = new License();
		boolean isSubVolumeLicense = rangeStart > 0 && rangeLength > 0;
		license.volumeId = volumeId;
		license.isSubVolumeLicense = isSubVolumeLicense;
		license.subVolumeRangeStart = rangeStart;
		license.subVolumeRangeLength = rangeLength;
		add(license, /*sync*/true);
	}


    /**
     * Inserts or replaces the row keyed by the license identifier. lic.modified must be non-null.
     * A nonzero deleted value writes that flag and removes the license from the cache.
     */
    public static void save(License lic, boolean sync, int deleted) {
        SQLiteDatabase db = AppSingleton.getUserDB();
        if (db != null) {
            SQLiteStatement stmt = db.compileStatement("insert or replace into userItems (id, info, modified, type, deleted) values (?,?,?,?,?);");
            stmt.bindLong(1, lic.identifier);
            stmt.bindString(2, encryptLicense(lic));
            // Stored in seconds. decryptLicense compares the license against this column on load.
            stmt.bindLong(3, lic.modified.getTime() / 1000L);
            stmt.bindLong(4, 5);
            stmt.bindLong(5, deleted);
            stmt.execute();
            stmt.close();

            // flag volumes as having updates, and rebuild the cache if needed
            if (sync) {
                // When the licensed volume is installed locally, its product entry is marked as
                // having an update available.
                if (Volumes.products() != null && Volumes.locals() != null
                        && (Volume) Volumes.locals().get(lic.volumeId) != null) {
                    for (int i = 0; i < Volumes.products().size(); i++) {
                        Volume volume = (Volume) Volumes.products().get(i);
                        if (volume.identifier == lic.volumeId) {
                            volume.updateAvailable = true;
                            break;
                        }
                    }
                }

                Sync.enqueue();
            }

            updateLicenseCache(lic, deleted != 0);
        }
    }


	/**
	 * Flattens every volume's cached list into a new list.
	 */
	public static ArrayList<License> getLicenses() {
		loadLicenses();
		ArrayList<License> licenses = new ArrayList<License>();
		for (int i = 0; i < _licenses.size(); i++) {
			int volume = _licenses.keyAt(i);
			licenses.addAll(_licenses.get(volume));
		}
		return licenses;
	}

	/**
	 * A volume with sub-volume in-app purchases is free for a book inside one of its free
	 * sub-volume ranges, and book 0 matches any range. Other volumes are free when their price id
	 * starts with "free".
	 */
	public static boolean hasFreeAccessToVolumeWithId(int volumeId, int book) {
		loadLicenses();
        boolean freeAvail = false;

		Volume __product = Volumes.getProduct(volumeId);
		if (__product == null) {
			__product = Volumes.get(volumeId);
		}

		if (__product != null) {
			if (__product.hasSubVolumeInApps) {
				Iterator<SubVolume> it;
				if (__product.freeSubVolumes != null && (it = __product.freeSubVolumes.iterator()) != null) {
					while (it.hasNext()) {
						SubVolume subVol = it.next();
						if (book == 0 || (book >= subVol.rangeStart && book < (subVol.rangeStart + subVol.rangeLength))) {
						    if (__product.isAudioBible()) {
								// remember the free audio volume
								Prefs.intSet("audio_volume", volumeId);
							}

							freeAvail = true;
							break;
						}
					}
				}
			} else if (__product.getPrice() != null && __product.getPrice().appStoreID.toLowerCase().startsWith("free")) {
				freeAvail = true;
			}
		}

		if(!freeAvail) {
		    // Even without a free range, the bundled default volume's initial book is free when
		    // the bundled volume is not licensed.
		    if (AppSingleton.BUNDLED_VOLUME_NOT_LICENSED && volumeId == AppSingleton.getDefaultVolume()) {
		        // the initial book of the bundled default volume is always available
		        if (book == AppSingleton.INIT_WITH_BOOK) {
                    freeAvail = true;
                }
            }
        }

		return freeAvail;
	}


	/**
	 * Filters the cached list for the volume, keeping licenses that are unexpired or still inside
	 * the 30-day grace period.
	 */
	public static ArrayList<License> getValidLicenses(int volumeId) {
		loadLicenses();
		ArrayList<License> returnLicenses = new ArrayList<License>();
		Iterator<License> licenseList = getLicenses(volumeId).iterator();
		while (licenseList.hasNext()) {
			License lic = licenseList.next();
			if (lic.volumeId == volumeId && isLicenseExpiresValid(lic)) {
				returnLicenses.add(lic);
			}
		}
		return returnLicenses;
	}

	public static boolean hasAccessToVolume(int volumeId, int location) {
		return Licenses.hasAccessToVolume(volumeId, location, 1/*len*/);
	}

	/**
	 * Ignores ranges: any valid license for the volume, whole or sub-volume, grants access.
	 * Otherwise unlimited grants it, and after that premium grants it for premium volumes.
	 */
	public static boolean hasAccessToVolume(int volumeId) {
		ArrayList<License> validLicenses = getValidLicenses(volumeId);
		boolean result = true;
		if ((validLicenses == null || validLicenses.size() <= 0) && !Prefs.boolGet("unlimited")) {
			Volume product = Volumes.getProduct(volumeId);
			if (product == null || product.isPremium() == false || !Prefs.boolGet("premium")) {
				result = false; // no licenses, get out
			}
		}
		return result;
	}

	/**
	 * Gson adapter that writes and reads Dates as "yyyy-MM-dd HH:mm:ss ZZZ" in UTC. A parse
	 * failure becomes a JsonSyntaxException, which decryptLicense uses as its cue to try older
	 * date formats.
	 */
	private static class GmtDateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {
		private final DateFormat dateFormat;

		private GmtDateTypeAdapter() {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		@Override
		public synchronized Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			try {
				synchronized (dateFormat) {
					// SimpleDateFormat is not thread-safe, so each use of the shared instance is
					// locked.
					return dateFormat.parse(json.getAsString());
				}
			} catch (ParseException e) {
				throw new JsonSyntaxException(json.getAsString(), e);
			}
		}

		@Override
		public synchronized JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			synchronized (dateFormat) {
				String dateFormatString = dateFormat.format(src);
				return new JsonPrimitive(dateFormatString);
			}
		}
	}

}
