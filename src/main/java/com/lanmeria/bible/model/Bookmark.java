/*
 * Keeps a short, most-recent-first list of history bookmarks as type 1 rows in the userItems table
 * under the history folder. updateHistory passes a reference to a background task on the shared
 * executor. That task looks up a row with the same book, chapter and verse through findHistoryItem
 * and moves it to position 0. If there is no such row, it calls addHistoryItem, which shifts the
 * existing entries down, drops those past position 50 and inserts the new entry at 0.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;

public class Bookmark extends StorageNode {
	
	public String	description;
	public Reference reference;
	public String	uri;
	
	public Bookmark() {
		super();
		// Type 1 marks a bookmark row, and the history queries below filter on this value.
		type = 1;
	}
	
	/**
	 * Runs the find-or-add step off the calling thread, so the database work for each visited
	 * reference stays off the UI thread.
	 */
	private static class HistoryTask extends AsyncTask<Void,Void,String> {
		Reference ref;
		
		public HistoryTask(Reference ref) {
			super();
			this.ref = ref;
		}
		
		@Override
		protected String doInBackground(Void... paramArrayOfParams) {
			// Find the bookmark, if it exists
			Bookmark b = Bookmark.findHistoryItem(ref);
			if (b != null) {
				// Move the found bookmark to the top
				StorageNodes.move(b, 0);
			}
			else {
				// Create a new bookmark for this entry
				Bookmark.addHistoryItem(ref);
			}
			return null;
		}
	}

	/**
	 * Null references are ignored. The work is asynchronous, so the history row may not exist yet
	 * when this returns.
	 */
	public static void updateHistory(Reference ref) {
		if (ref != null) {
			HistoryTask h = new HistoryTask(ref);
			h.executeOnExecutor(AppSingleton.getExecutor());
		}
	}
	
	public static void addHistoryItem(Reference ref) {
		try {
			// Create the item representing this history entry
			long ct = (new Date().getTime())/1000;
			Bookmark b = new Bookmark();
			b.parentIdentifier = Folder.FOLDERID_HISTORY;
			b.reference = ref;
			b.title = ref.toBookChapterVerseString();
			// The description is the verse text read from the reference's Bible.
			b.description = b.reference.getBible().getVerse(b.reference.book, b.reference.chapter, b.reference.verse);
			b.uri = b.reference.toURI();
			b.position = 0;
			b.identifier = AppSingleton.getNextGUID();
			b.deleted = 0;
			b.created = ct;
			b.modified = ct;

	    	// Shift other existing items down one
	    	SQLiteDatabase db = AppSingleton.getUserDB();
	    	// Shifting before pruning and inserting frees position 0. For example, entries at
	    	// 0..50 move to 1..51, position 51 is then deleted, and 50 older entries remain beside
	    	// the new one.
	    	db.execSQL("update userItems set position = position + 1 where parentID = "+Folder.FOLDERID_HISTORY+" and type = 1");
	    	
	    	// Delete all items positioned after index 50
	    	db.execSQL("delete from userItems where type = 1 and position > 50 and parentID = "+Folder.FOLDERID_HISTORY);
			
	    	// Save the new item
			StorageNodes.add(b, false);
		}
		catch (Exception e) {
			// Any failure, such as a null reference or a database error, is logged and swallowed,
			// so callers get no signal.
			Log.d("Lanmeria", "Error adding history item - "+e.getMessage());
		}
	}
	
	/**
	 * Fills only the id and position, which is all that StorageNodes.move needs. Returns null when
	 * nothing matches or the query fails.
	 */
	public static Bookmark findHistoryItem(Reference ref) {
		SQLiteDatabase db = AppSingleton.getUserDB();
		Cursor c = null;
		Bookmark b = null;
		
		try {
			c = db.rawQuery("select id, position from userItems where type = ? and parentID = "+Folder.FOLDERID_HISTORY+" and book = ? and chapter = ? and verse = ?", 
					new String[] {"1", ref.book+"", ref.chapter+"", ref.verse+""});
			if (c != null) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					b = new Bookmark();
					b.parentIdentifier = Folder.FOLDERID_HISTORY;
					b.identifier = c.getLong(0);
					b.position = c.getInt(1);
					// Only the first matching row is used.
					break;
				}
				c.close();
			}
		}
		catch (Exception e) {
			Log.d("Lanmeria", "Error finding history bookmark!"+e.getMessage());
		}
		
		return b;
	}
}
