/*
 * Syncs user items both ways with a remote JSON server and uploads heatmap rows. sync(boolean)
 * first posts id, modified and type summaries of items changed since the last sync. It applies the
 * items the server returns inside one user-database transaction, then PUTs full records for the
 * ids the server lists back, repeating while the server reports moreData. The static timer used by
 * enqueue and the inSync flag are shared by every entry point. Results come back as strings, with
 * an empty string meaning success.
 */
package com.lanmeria.bible.model;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lanmeria.bible.main.BaseFragmentActivity;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sync {
	/**
	 * Shared by enqueue, close and sync(boolean); a cancelled Timer cannot schedule again, which
	 * is why enqueue replaces it.
	 */
	private static Timer timer = new Timer();
	/**
	 * Keeps runs from overlapping; set at the start of sync(boolean) and cleared by syncComplete
	 * or by the exception handlers in the two task classes.
	 */
	private static boolean inSync;
	

	/**
	 * Discards any scheduled SyncTask; a task that is already running is not interrupted.
	 */
	public static void close() {
		if (timer != null)
			timer.cancel();
	}
	
	/**
	 * Debounces: each call cancels the pending run and schedules a fresh one 5000 ms later, so
	 * calls at 0 s and 3 s lead to a single sync at about 8 s.
	 */
	public static void enqueue() {
		timer.cancel();
		timer = new Timer();
		timer.schedule(new SyncTask(), 5000);
	}
	
	/**
	 * Starts a background sync only when an email is saved and at least an hour has passed since
	 * time_last_sync; 1000 * 60 * 60 = 3,600,000 ms, so a call 30 minutes after the last sync does
	 * nothing.
	 */
	public static void sync() {
		if (!User.isEmailSaved())
			return;
		
		long timeLastSync = new Date().getTime();
		if (timeLastSync < Prefs.longGet("time_last_sync") + 1000 * 60 * 60)
			return;

		new SyncStartTask().executeOnExecutor(AppSingleton.getExecutor());
	}

	/**
	 * Runs sync(false) on the shared executor, then reacts to its result string on the main
	 * thread.
	 */
	static class SyncStartTask extends AsyncTask<Void, Void, String> {
		protected void onPreExecute() {
		}
	
		protected String doInBackground(Void... params) {
			try {
				// An exception escaping sync(boolean) skips syncComplete, so inSync is cleared
				// here; otherwise every later sync would return "Already syncing...".
				return Sync.sync(false);
			} catch (Exception e) {
				inSync = false;
				Log.e("Lanmeria", "Sync Error: " + e.getMessage());
				return e.getMessage();
			}
		}
	
		protected void onPostExecute(final String result) {
			// Matches the exact string sync(boolean) returns for a 401 reply code.
			if (result.equalsIgnoreCase("Invalid credentials")) {
				MainActivity activity = MainActivity.getMainActivity();
				if (activity != null)
					activity.showInvalidCredentialsMessage();
				return;
			}
			
			// Start any volume downloads that are still pending.
			if (Prefs.stringGet("downloads") != null) {
				BaseFragmentActivity activity = MainActivity.getMainActivity();
				if (activity != null) {
					boolean restoring = false;
					// downloads holds volume ids separated by '|'; for "12|40" startVolumeDownload
					// runs for 12 and then 40, and the toast appears if either call returns true.
					// The preference is removed only when an activity was there to start them.
					String[] vIDs = Objects.requireNonNull(Prefs.stringGet("downloads")).split("\\|");
					for (String vID : vIDs)
						restoring |= activity.startVolumeDownload(Integer.parseInt(vID));

					if (restoring)
						AppSingleton.toastMessage(activity, "Downloading Bible in background...");
					
					Prefs.remove("downloads");
				}
			}
		}
	}
	
	/**
	 * Timer-thread variant scheduled by enqueue: it calls sync(false) directly and reacts only to
	 * an invalid-credentials result.
	 */
	private static class SyncTask extends TimerTask {
		public void run() {
			try {
				String result = Sync.sync(false);
				if (result.equalsIgnoreCase("Invalid credentials")) {
					MainActivity activity = MainActivity.getMainActivity();
					if (activity != null)
						activity.showInvalidCredentialsMessage();
				}
			} catch (Exception e) {
				// Same reason as in SyncStartTask: sync(boolean) does not reset inSync when it
				// throws.
				inSync = false;
				Log.e("Lanmeria", "Sync Error: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Serializes the local bookmark into the short-key record the server uses; 't' carries type
	 * code 1, which the sync switches dispatch on. The cast requires the id to belong to a
	 * bookmark.
	 */
	private static JSONObject bookmarkToDict(long identifier) throws JSONException {
		JSONObject jsonDict = new JSONObject();
		Bookmark bm = (Bookmark) StorageNodes.nodeWithIdentifier(identifier);
		jsonDict.put("i", bm.identifier);
		jsonDict.put("p", bm.parentIdentifier);
		jsonDict.put("po", bm.position);
		jsonDict.put("ti", bm.title);
		jsonDict.put("de", bm.description);
		jsonDict.put("u", bm.uri);
		jsonDict.put("b", bm.reference.book);
		jsonDict.put("c", bm.reference.chapter);
		jsonDict.put("v", bm.reference.verse);
		jsonDict.put("cr", bm.created);
		jsonDict.put("m", bm.modified);
		jsonDict.put("d", bm.deleted);
		jsonDict.put("t", 1);
		
		return jsonDict;
	}

	/**
	 * Type code 6; 'p' carries itemId, matching dictToCompleted.
	 */
	private static JSONObject completedToDict(long identifier) throws JSONException {
		JSONObject jsonDict = new JSONObject();
		Completed completed = Completed.completedWithIdentifier(identifier);
		jsonDict.put("i", completed.identifier);
		jsonDict.put("p", completed.itemId);
		jsonDict.put("vi", completed.volumeId);
		jsonDict.put("m", completed.modified);
		jsonDict.put("d", completed.deleted);
		jsonDict.put("t", 6);
		return jsonDict;
	}

	/**
	 * Rebuilds a bookmark from a server record and stores it with StorageNodes.add(..., false).
	 * Only 'ti' is optional, falling back to "no title"; any other missing key throws
	 * JSONException out of sync(boolean). The reference gets no volume.
	 */
	private static void dictToBookmark(JSONObject item) throws JSONException {
		Bookmark bm = new Bookmark();
		bm.identifier = item.getLong("i");
		bm.parentIdentifier = item.getLong("p");
		if (!item.has("ti"))
			bm.title = "no title";
		else
			bm.title = item.getString("ti");
		bm.description = item.getString("de");
		bm.uri = item.getString("u");
		bm.position = item.getInt("po");
		bm.created = item.getLong("cr");
		bm.modified = item.getLong("m");
		bm.deleted = item.getInt("d");
		bm.reference = Reference.referenceWithBookChapterVerseVolume(item.getInt("b"), item.getInt("c"), item.getInt("v"), null);
		StorageNodes.add(bm, false);
	}

	/**
	 * Keys mirror completedToDict; stored with Completed.add(..., false).
	 */
	private static void dictToCompleted(JSONObject item) throws JSONException {
		Completed completed = new Completed();
		completed.identifier = item.getLong("i");
		completed.itemId = item.getLong("p");
		completed.volumeId = item.getInt("vi");
		completed.modified = item.getLong("m");
		completed.deleted = item.getInt("d");
		Completed.add(completed, false);
	}

	/**
	 * Same layout as dictToBookmark without description, uri or reference.
	 */
	private static void dictToFolder(JSONObject item) throws JSONException {
		Folder fl = new Folder();
		fl.identifier = item.getLong("i");
		fl.parentIdentifier = item.getLong("p");
		if (!item.has("ti"))
			fl.title = "no title";
		else
			fl.title = item.getString("ti");
		fl.position = item.getInt("po");
		fl.created = item.getLong("cr");
		fl.modified = item.getLong("m");
		fl.deleted = item.getInt("d");
		StorageNodes.add(fl, false);
	}

	private static void dictToHighlight(JSONObject item) throws JSONException {
		Highlight hl = new Highlight();
		hl.identifier = item.getLong("i");
		hl.created = item.getLong("cr");
		hl.modified = item.getLong("m");
		hl.deleted = item.getInt("d");

		int book =	item.getInt("b");
		int chapter = item.getInt("c");
		int verse = item.getInt("v");
		int vID = item.getInt("vi");

		// Volumes.get gives null for a volume not known locally; a new Volume is built from the id
		// so the highlight still carries its volume id.
		Volume volume = Volumes.get(vID);
		if (volume == null)
			volume = new Volume(vID);
		hl.reference = Reference.referenceWithBookChapterVerseVolume(book, chapter, verse, volume);
		
		hl.wordBegin = item.getInt("wb");
		hl.wordEnd = item.getInt("we");
		hl.color = item.getInt("cl");
		Highlights.add(hl, false);
	}

	/**
	 * License times travel in seconds and are multiplied by 1000 for Date, so 'm' = 100 becomes
	 * 100,000 ms. 'e' is optional and absence means no expiry; 'd' defaults to 0.
	 */
	private static void dictToLicense(JSONObject item) throws JSONException {
		License lic = new License();
		lic.identifier = item.getLong("i");
		lic.volumeId = item.getInt("vi");
		lic.isSubVolumeLicense = item.getInt("sv") == 1;
		lic.subVolumeRangeStart = item.getInt("svs");
		lic.subVolumeRangeLength = item.getInt("svl");
		lic.modified = new Date(item.getLong("m") * 1000);
		lic.expires = item.has("e") ? new Date(item.getLong("e") * 1000) : null;

		int deleted = item.has("d") ? (int) item.getLong("d") : 0;
		Licenses.save(lic, false, deleted);
		
		// A deleted license also removes the files of a local copy of its volume, drops that
		// volume from the local list and reparses products.
		if (deleted == 1) {
			Volume volume = Volumes.get(lic.volumeId);
			if (volume != null && volume.isLocal()) {
				volume.removeFiles();
				Volumes.locals().remove(volume.identifier);
				AppSingleton.parseProducts(MainActivity.getMainActivity(), true);
			}
		}
	}

	/**
	 * 've' becomes the reference's endVerse, so the note's range survives the round trip with
	 * marginNoteToDict.
	 */
	private static void dictToMarginNote(JSONObject item) throws JSONException {
		MarginNote mn = new MarginNote();
		mn.identifier = item.getLong("i");
		mn.created = item.getLong("cr");
		mn.modified = item.getLong("m");
		mn.text = item.getString("te");
		mn.deleted = item.getInt("d");

		int book = item.getInt("b");
		int chapter = item.getInt("c");
		int verse = item.getInt("v");
		int lastVerse = item.getInt("ve");
		int vID =	item.getInt("vi");

		Volume volume = Volumes.get(vID);
		if (volume == null)
			volume = new Volume(vID);
		mn.reference = Reference.referenceWithBookChapterVerseVolume(book, chapter, verse, volume);
		mn.reference.endVerse = lastVerse;

		MarginNotes.add(mn, false);
	}

	/**
	 * As in dictToBookmark, only 'ti' is optional; 'de' and 'te' must be present.
	 */
	private static void dictToNote(JSONObject item) throws JSONException {
		Note note = new Note();
		note.identifier = item.getLong("i");
		note.parentIdentifier = item.getLong("p");
		if (!item.has("ti"))
			note.title = "no title";
		else
			note.title = item.getString("ti");
		note.description = item.getString("de");
		note.position = item.getInt("po");
		note.created = item.getLong("cr");
		note.modified = item.getLong("m");
		note.text = item.getString("te");
		note.deleted = item.getInt("d");
		StorageNodes.add(note, false);
	}

	/**
	 * Type code 0; the cast requires the id to belong to a folder.
	 */
	private static JSONObject folderToDict(long identifier) throws JSONException {
		JSONObject jsonDict = new JSONObject();
		Folder fl = (Folder) StorageNodes.nodeWithIdentifier(identifier);
		jsonDict.put("i", fl.identifier);
		jsonDict.put("p", fl.parentIdentifier);
		jsonDict.put("ti", fl.title);
		jsonDict.put("po", fl.position);
		jsonDict.put("cr", fl.created);
		jsonDict.put("m", fl.modified);
		jsonDict.put("d", fl.deleted);
		jsonDict.put("t", 0);
		return jsonDict;
	}

	/**
	 * Type code 4; the highlight's reference must carry a volume, whose identifier is sent as
	 * 'vi'.
	 */
	private static JSONObject highlightToDict(long identifier) throws JSONException {
		JSONObject jsonDict = new JSONObject();
		Highlight hl = Highlights.getHighlight(identifier);
		jsonDict.put("i", hl.identifier);
		jsonDict.put("cl", hl.color);
		jsonDict.put("vi", hl.reference.volume.identifier);
		jsonDict.put("b", hl.reference.book);
		jsonDict.put("c", hl.reference.chapter);
		jsonDict.put("v", hl.reference.verse);
		jsonDict.put("wb", hl.wordBegin);
		jsonDict.put("we", hl.wordEnd); 
		jsonDict.put("cr", hl.created);
		jsonDict.put("m", hl.modified);
		jsonDict.put("d", hl.deleted);
		jsonDict.put("t", 4);
		return jsonDict;
	}

	/**
	 * Inverse of dictToLicense: Dates are divided by 1000 so times go out in seconds, 'e' is
	 * written only when an expiry exists, and no 'd' key is sent.
	 */
	private static JSONObject licenseToDict(long identifier) throws JSONException {
		JSONObject jsonDict = new JSONObject();
		License lic = Licenses.licenseWithIdentifier(identifier);
		jsonDict.put("i", lic.identifier);
		jsonDict.put("vi", lic.volumeId);
		jsonDict.put("sv", lic.isSubVolumeLicense ? 1 : 0);
		jsonDict.put("svs", lic.subVolumeRangeStart);
		jsonDict.put("svl", lic.subVolumeRangeLength);
		jsonDict.put("m", lic.modified.getTime() / 1000);
		jsonDict.put("t", 5);
		if (lic.expires != null)
			jsonDict.put("e", lic.expires.getTime() / 1000);
		return jsonDict;
	}

	/**
	 * Type code 3; 've' carries endVerse so dictToMarginNote can restore the range.
	 */
	private static JSONObject marginNoteToDict(long identifier) throws JSONException {
		JSONObject jsonDict = new JSONObject();
		MarginNote mnote = MarginNotes.get(identifier);
		jsonDict.put("i", mnote.identifier);
		jsonDict.put("vi", mnote.reference.volume.identifier);
		jsonDict.put("b", mnote.reference.book);
		jsonDict.put("c", mnote.reference.chapter);
		jsonDict.put("v", mnote.reference.verse);
		jsonDict.put("ve", mnote.reference.endVerse);
		jsonDict.put("cr", mnote.created);
		jsonDict.put("m", mnote.modified);
		jsonDict.put("d", mnote.deleted);
		jsonDict.put("te", mnote.text);
		jsonDict.put("t", 3);
		return jsonDict;
	}

	/**
	 * Type code 2; includes the note text as 'te'.
	 */
	private static JSONObject noteToDict(long identifier) throws JSONException {
		JSONObject jsonDict = new JSONObject();
		Note note = (Note) StorageNodes.nodeWithIdentifier(identifier);
		jsonDict.put("i", note.identifier);
		jsonDict.put("p", note.parentIdentifier);
		jsonDict.put("po", note.position);
		jsonDict.put("ti", note.title);
		jsonDict.put("de", note.description);
		jsonDict.put("cr", note.created);
		jsonDict.put("m", note.modified);
		jsonDict.put("d", note.deleted);
		jsonDict.put("te", note.text);
		jsonDict.put("t", 2);
		return jsonDict;
	}

	private static void showSaveMessage() {
		AppSingleton.updateBusyDialogMessage("Saving changes...");
	}

	private static void showUploadMessage() {
		AppSingleton.updateBusyDialogMessage("Uploading changes...");
	}

	/**
	 * Ends each return path of sync(boolean): rows marked deleted = 1 leave userItems and every
	 * heatmap row is deleted. It runs on error returns too, so heatmap rows are cleared after a
	 * failed request as well. Database errors are only logged, and inSync is cleared regardless.
	 */
	private static void syncComplete() {
		try {
			SQLiteDatabase db = AppSingleton.getUserDB();
			if (db != null) {
				db.execSQL("BEGIN TRANSACTION");
				db.execSQL("DELETE FROM userItems WHERE deleted = 1");
				db.execSQL("COMMIT");
			}
	
			db = AppSingleton.getHeatmapDB();
			if (db != null) {
				db.execSQL("BEGIN TRANSACTION");
				db.execSQL("DELETE FROM heatmap");
				db.execSQL("COMMIT");
			}
		} catch (Exception e) {
			Log.d("Lanmeria", "Error trying to remove deleted nodes! - " + e.getMessage());
		}
		
		inSync = false;
	}

	/**
	 * Returns "" on success, "Invalid credentials" for a 401, the server's message, "Already
	 * syncing..." or a generic error. A thrown JSONException bypasses syncComplete, leaving inSync
	 * for the caller to reset.
	 */
	public static String sync(boolean showMessages) throws JSONException {
		// Cancels any pending enqueued run so it does not start right after this one.
		if (timer != null)
			timer.cancel();
		
		if (inSync)
			return "Already syncing...";
		inSync = true;

		String email = Prefs.stringGet("email");
		String password = Prefs.stringGet("password");
		String externalId = Prefs.stringGet("externalId");
		String deviceId = Prefs.stringGet("device_guid");

		// An empty email ends the sync before any request.
		if (email == null || email.equals("")) {
			syncComplete();
			return "You are not logged in.";
		}

		boolean refreshLibrary = false;
		boolean moreData = false;
		boolean checkLicenses = false;

		// Captured before server licenses are applied, so reloadLicenses can tell whether paid
		// access was lost during this sync.
		boolean hadPaidLicense = Licenses.hasPremiumOrUnlimitedAccess();

		String errorMsg = "Sync failed.  Unknown error.";
		do {
			// time_last_sync is stored in milliseconds but compared with modified in seconds: a
			// stored 90,000 gives 90. A stored 0, written after a moreData batch, selects every
			// item.
			long timeLastSync = Prefs.longGet("time_last_sync") / 1000;
			long timeNewSync = new Date().getTime();

			SQLiteDatabase db = AppSingleton.getUserDB();

			JSONArray dicts = new JSONArray();
			// Only summaries go up first; ids 0 through 2 and children of parent 2 are left out,
			// and timeLastSync is concatenated into the SQL as a number.
			Cursor cursor = db.rawQuery("select id, modified, type from userItems where (id < 0 or id > 2) and (parentId is null or parentID <> 2) and modified >= " + timeLastSync, null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				JSONObject jsonDict = new JSONObject();
				jsonDict.put("i", cursor.getString(0));
				jsonDict.put("m", cursor.getLong(1));
				jsonDict.put("t", cursor.getInt(2));
				dicts.put(jsonDict);
				cursor.moveToNext();
			}
			cursor.close();

			JSONArray heatmaps = new JSONArray();
			// Sends at most the 5000 most recent heatmap rows; syncComplete later deletes the
			// whole table.
			cursor = AppSingleton.getHeatmapDB().rawQuery("select volumeId, itemId, date, inSub, seconds FROM heatmap ORDER BY DATE DESC limit 5000;", null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				JSONObject hmDict = new JSONObject();
				hmDict.put("v", cursor.getInt(0));
				hmDict.put("i", cursor.getInt(1));
				hmDict.put("d", cursor.getInt(2));
				hmDict.put("is", cursor.getInt(3));
				hmDict.put("s", cursor.getInt(4));
				heatmaps.put(hmDict);
				cursor.moveToNext();
			}
			cursor.close();

			String serverSyncTime = Prefs.stringGet("server_sync_time");
			// Without a stored server time, the last local sync time is formatted in GMT with the
			// pattern below.
			if (serverSyncTime == null || serverSyncTime.length() == 0) {
				@SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				serverSyncTime = sdf.format(new Date(timeLastSync * 1000));
			}

			JSONObject outData = new JSONObject();
			outData.put("items", dicts);
			outData.put("heatmap", heatmaps);
			outData.put("email", email);
			outData.put("password", password);
			outData.put("externalId", externalId);
			outData.put("deviceid", deviceId);
			outData.put("serverSyncTime", serverSyncTime);
			outData.put("prefix", AppSingleton.getPrefix());

			if (showMessages)
				AppSingleton.updateBusyDialogMessage("Checking for changes...");
			Object post = Http.postData(AppSingleton.REMOTE_JSON_SERVER_URL + "/sync3?key=API_KEY_PLACEHOLDER" + "&version=7", outData);

			// Replies are checked in order: no reply, an error 'code' (401 maps to "Invalid
			// credentials"), a 'message', then a missing serverHasItems. Each of these ends the
			// sync through syncComplete.
			if (post == null) {
				syncComplete();
				return errorMsg;
			}
			
			JSONObject inData = (JSONObject) post;
			if (inData.has("code")) {
				syncComplete();
				if (inData.getInt("code") == 401)
					return "Invalid credentials";
				return errorMsg;
			}
			if (inData.has("message")) {
				syncComplete();
				return (String) inData.get("message");
			}
			if (!inData.has("serverHasItems")) {
				syncComplete();
				return errorMsg;
			}
	
			try { 
				if (inData.has("serverSyncTime"))
					Prefs.stringSet("server_sync_time", inData.getString("serverSyncTime"));
	
				// When true, the do-while runs another pass after this batch.
				if (inData.has("moreData"))
					moreData = inData.getBoolean("moreData");
	
				// Server items are applied in one transaction; if a conversion throws,
				// endTransaction runs without setTransactionSuccessful and the user-database
				// transaction is rolled back.
				db.beginTransaction();
				JSONArray serverHasItems = (JSONArray) inData.get("serverHasItems");
				// Reset for each batch, so only the last batch decides whether
				// MainActivity.refresh runs; checkLicenses is never reset and accumulates across
				// batches.
				refreshLibrary = false;
				for (int i = 0; i < serverHasItems.length(); i++) {
					if (showMessages)
						showSaveMessage();
					JSONObject node = (JSONObject) serverHasItems.get(i);
					// Unknown type codes are skipped.
					switch (node.getInt("t")) {
						case 3: // margin note
							dictToMarginNote(node);
							refreshLibrary = true;
							break;
						case 1: // bookmark
							dictToBookmark(node);
							break;
						case 5: // license
							dictToLicense(node);
							checkLicenses = true;
							break;
						case 2: // note
							dictToNote(node);
							break;
						case 0: // folder
							dictToFolder(node);
							break;
						case 4: // highlight
							dictToHighlight(node);
							refreshLibrary = true;
							break;
						case 6: // completed
							dictToCompleted(node);
							break;
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
	
			JSONArray sendBack = new JSONArray();
			// Ids the server wants in full; each is looked up locally and serialized by the
			// matching toDict method for the PUT.
			JSONArray clientHasItems = (JSONArray)inData.get("clientHasItems");
			boolean foundNodesToSend = clientHasItems.length() > 0;
			if (foundNodesToSend && showMessages)
				showUploadMessage();
			for (int i = 0; i < clientHasItems.length(); i++) {
				JSONObject node = (JSONObject) clientHasItems.get(i);
				switch (node.getInt("t")) {
					case 3: // margin note
						sendBack.put(marginNoteToDict(node.getLong("i")));
						break;
					case 1: // bookmark
						sendBack.put(bookmarkToDict(node.getLong("i")));
						break;
					case 5: // license
						sendBack.put(licenseToDict(node.getLong("i")));
						break;
					case 2: // note
						sendBack.put(noteToDict(node.getLong("i")));
						break;
					case 0: // folder
						sendBack.put(folderToDict(node.getLong("i")));
						break;
					case 4: // highlight
						sendBack.put(highlightToDict(node.getLong("i")));
						break;
					case 6: // completed
						sendBack.put(completedToDict(node.getLong("i")));
						break;
				}
			}
	
			if (foundNodesToSend) {
				outData = new JSONObject();
				outData.put("items", sendBack);
				outData.put("email", email);
				outData.put("password", password);
				outData.put("externalId", externalId);
				outData.put("deviceid", deviceId);
				outData.put("serverSyncTime", Prefs.stringGet("server_sync_time"));
	
				JSONObject response = (JSONObject) Http.putData(AppSingleton.REMOTE_JSON_SERVER_URL + "/sync3?key=API_KEY_PLACEHOLDER" + "&version=7", outData);
				// A null response or code 200 yields "", which counts as success; otherwise the
				// code and message form the error, e.g. "500 " followed by the message.
				errorMsg = response == null || response.getInt("code") == 200 ? "" : response.getInt("code") + " " + response.getString("message");
			} else
				errorMsg = "";
			// The sync time is saved only on success: 0 when moreData is set, so the next pass
			// reselects every item, otherwise the time taken at the start of this pass.
			if (errorMsg.length() == 0)
				Prefs.longSet("time_last_sync", moreData ? 0 : timeNewSync);
		} while (moreData);

		syncComplete();
		if (refreshLibrary)
			MainActivity.refresh();
		// Passes true only when paid access existed before this sync and is gone after it.
		if (checkLicenses)
			MainActivity.reloadLicenses(hadPaidLicense && !Licenses.hasPremiumOrUnlimitedAccess());
	
		return errorMsg;
	}
}
