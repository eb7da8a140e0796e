/*
 * Records which devotional items are marked complete in each volume, as type 6 rows in userItems
 * whose parentId column holds the item id. add inserts a row, or replaces one with an existing id,
 * and draws a fresh GUID after a constraint failure. toggleDevoCompleted flips the state by
 * soft-deleting or restoring an existing row, or by adding a new one. Reads other than
 * completedWithIdentifier skip rows whose deleted flag is set. Writes made with updateModified,
 * and the toggle helpers, queue a sync through Sync.enqueue.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Completed
{
	public int deleted;
	public long identifier;
	/**
	 * Stored in the parentId column.
	 */
	public long itemId;
	public long modified;
	public int volumeId;
	
	public Completed()
	{
		this.identifier = 0;
	}

	/**
	 * Identifier 0 means new: it uses a plain insert and forces deleted to 0. A nonzero identifier
	 * uses insert or replace, which overwrites the row with that id. Passing updateModified as
	 * false keeps the caller's modified value and skips the sync.
	 */
	public static void add(Completed completed, boolean updateModified)
	{
		SQLiteDatabase database = AppSingleton.getUserDB();
		String columns = "insert";
		if (completed.identifier != 0)
			columns = "insert or replace";
		else
			completed.deleted = 0;

		if (updateModified)
		{
			Date date = new Date();
			completed.modified = date.getTime() / 1000L;
		}
		// Retry with a fresh GUID until the insert succeeds
		do
		{
			// For a new item, a constraint failure leaves identifier at 0, so the loop resets the
			// GUID source with initGUID(true) and tries again with a newly drawn id. With a
			// nonzero identifier the loop runs exactly once, whatever the outcome.
			long id = completed.identifier;
			if (id == 0)
				id = AppSingleton.getNextGUID();

			SQLiteStatement sqlStatement = database.compileStatement(columns + " into userItems " +
						 "(id, volumeId, parentId, modified, deleted, type) " + 
						 "values (?,?,?,?,?,?);");

			sqlStatement.bindLong(1, id);
			sqlStatement.bindLong(2, completed.volumeId);
			sqlStatement.bindLong(3, completed.itemId);
			sqlStatement.bindLong(4, completed.modified);
			sqlStatement.bindLong(5, completed.deleted);
			// 6 is the completion type code that every query in this class filters on.
			sqlStatement.bindLong(6, 6);

			try {
				sqlStatement.execute();
				if (completed.identifier == 0L) {
					completed.identifier = id;
				}
			}
			catch (SQLiteConstraintException e) {
				AppSingleton.initGUID(true);
			}
			sqlStatement.close();
		} while (completed.identifier == 0L);
		
		if (updateModified) {
			Sync.enqueue();
		}
	}
	
	/**
	 * This is a hard delete of every completion row, unlike the soft deletes elsewhere, and it
	 * queues no sync.
	 */
	public synchronized static void clear() {
		AppSingleton.getUserDB().execSQL("DELETE FROM userItems where type = 6");
	}
	
	public static Completed[] completedForVolume(int volumeId) {
		SQLiteDatabase db = AppSingleton.getUserDB();
		ArrayList<Completed> completed = new ArrayList<>();
        // Keeps only the first row seen for each item. Rows come newest-modified first, so the
        // newest wins: two rows for item 12 modified at 200 and 100 yield only the one at 200.
        HashMap<Integer,Boolean> seenIds = new HashMap<>();
        
        int oldItemId;
		
		Cursor cursor = db.rawQuery("select id, volumeId, parentId, modified, deleted from userItems where type = ? and deleted = 0 and volumeId = ? order by modified desc", new String[] { 6 + "", volumeId + "" });
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				oldItemId = cursor.getInt(2);
				if (!seenIds.containsKey(oldItemId)) {
					Completed aCompleted = completedFromCursor(cursor);
					completed.add(aCompleted);
					seenIds.put(oldItemId, true);
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return completed.toArray(new Completed[0]);
	}
	
	/**
	 * Column indexes follow the select lists in completedForVolume and completedWithIdentifier, so
	 * those lists must keep this order.
	 */
	private static Completed completedFromCursor(Cursor cursor) {
		Completed completed = new Completed();
		completed.identifier = cursor.getLong(0);
		completed.volumeId = cursor.getInt(1);
		completed.itemId = cursor.getInt(2);
		completed.modified = cursor.getLong(3);
		completed.deleted = cursor.getInt(4);
		return completed;
	}
	
	/**
	 * Returns the row whether or not it is soft-deleted, and null when no row has that id.
	 */
	public static Completed completedWithIdentifier(long identifier) {
		Completed completed = null;
		SQLiteDatabase db = AppSingleton.getUserDB();		
		Cursor cursor = db.rawQuery("select id, volumeId, parentId, modified, deleted from userItems where type = ? and id = ?", new String[] { "6", identifier+"" });
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				completed = completedFromCursor(cursor);
			}
			cursor.close();
		}	
		return completed;
	}
	
	public static void deleteDevoCompleted(int volumeId, long id) {
		setDevoCompleted(volumeId, id, true);
	}
	
	/**
	 * True when a non-deleted row exists for the volume and item. Any query error also yields
	 * false.
	 */
	public static boolean isDevoCompleted(int volumeId, int id)
	{
		boolean completed = false;
		try {
			SQLiteDatabase db = AppSingleton.getUserDB();
			Cursor cursor = db.rawQuery("select id from userItems where type = ? and volumeId = ? and parentId = ? and deleted = 0", new String[] { 6+"", volumeId + "", id + "" });
			cursor.moveToFirst();
			completed = !cursor.isAfterLast(); 
		}
		catch (Exception e) {
			Log.d("Lanmeria", "Unable to get devo complete info! ("+e.getMessage()+")");
		}
		return completed;
	}
	
	public void save() {
		Completed.add(this, true);
	}
	
	/**
	 * Stamps modified with the current seconds, sets the deleted flag for the matching volume and
	 * item, then queues a sync. Errors are only logged.
	 */
	private static void setDevoCompleted(int volumeId, long id, boolean deleted) {
		// Update the completed flag
		try {
			SQLiteDatabase db = AppSingleton.getUserDB();
			db.execSQL("update userItems set modified = ?, deleted = "+(deleted ? "1" : "0")+" where volumeId = ? and parentId = ?", new Long[] {(new Date().getTime())/1000, (long) volumeId, id });
			Sync.enqueue();
		}
		catch (Exception e) {
			Log.d("Lanmeria", "Unable to toggle devo completed! ("+e.getMessage()+")");
		}
	}
	
	/**
	 * Returns the new state, true meaning the item is now complete. A row with deleted 0 is
	 * currently complete, so it is soft-deleted. A soft-deleted row is restored, and a missing row
	 * is created through add.
	 */
	public static boolean toggleDevoCompleted(int volumeId, long id) {
		boolean completed = false;
		try {
			// See if the entry exists, then toggle it
			SQLiteDatabase db = AppSingleton.getUserDB();
			Cursor cursor = db.rawQuery("select id, deleted from userItems where type = ? and volumeId = ? and parentId = ?", new String[] { 6+"", volumeId + "", id + "" });
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				if (cursor.getInt(1) == 0) {
					// Toggle to incomplete
					Completed.deleteDevoCompleted(volumeId, id);
				}
				else {
					// Toggle to completed
					Completed.undeleteDevoCompleted(volumeId, id);
					completed = true;
				}
			}
			else {
				Completed c = new Completed();
				c.identifier = 0;
				c.itemId = id;
				c.volumeId = volumeId;
				c.deleted = 0;
				Completed.add(c, true);
				completed = true;
			}
			cursor.close();			
			// This sync is queued in addition to the ones that add and setDevoCompleted already
			// queue.
			Sync.enqueue();
		}
		catch (Exception e) {
			Log.d("Lanmeria", "Unable to toggle devo completed! ("+e.getMessage()+")");
		}
		
		return completed;
	}
	
	private static void undeleteDevoCompleted(int volumeId, long id) {
		setDevoCompleted(volumeId, id, false);
	}
}
