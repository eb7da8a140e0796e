/*
 * Stores highlights as type 4 rows in userItems and queries them by id, chapter, verse or colour.
 * add inserts new highlights after trimming any older ones that overlap the same verse range. It
 * replaces existing highlights by id and, like Completed, retries with a new GUID after a
 * constraint failure. Removal through the remove methods is soft: rows get deleted = 1 and a fresh
 * modified time, and every query except getHighlight filters them out. A wordEnd of 0 or
 * MAX_VERSE_CHAR_LEN means the range runs to the end of the verse.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

public class Highlights
{
	/**
	 * This order fixes the cursor indexes in highlightFromCursor and the bind positions in add,
	 * where type is appended as the twelfth value.
	 */
	private static final String columns = 
		"id, color, volumeId, book, chapter, verse, wordBegin, wordEnd, created, modified, deleted";
	/**
	 * Sentinel meaning the end of the verse; highlightFromCursor and the range remove both turn a
	 * stored wordEnd of 0 into it.
	 */
	public static final int MAX_VERSE_CHAR_LEN = 9999;
	
	/**
	 * A new highlight (identifier 0) gets its created time and first runs the range remove over
	 * its own words, so older highlights under it are trimmed, split or deleted rather than
	 * stacked. That remove saves the affected highlights, which calls back into this method with
	 * nonzero ids, so those calls take the replace path and do not recurse further.
	 */
	public static void add(Highlight highlight, boolean updateModified)
	{
		SQLiteDatabase database = AppSingleton.getUserDB();
		if (database == null)
			return;
		
		// Seconds since the epoch, used for both created and modified.
		long currentTimeMillis = System.currentTimeMillis() / 1000L;
		String insertSQLString = "insert";
		if (highlight.identifier != 0)
			insertSQLString = "insert or replace";
		else
		{
			highlight.deleted = 0;
			highlight.created = currentTimeMillis;
			Reference reference = highlight.reference;
			remove(reference.volume.identifier, reference.book, reference.chapter, reference.verse, 
					highlight.wordBegin, highlight.wordEnd);
		}
			
		if (updateModified)
			highlight.modified = currentTimeMillis;

		// Retry with a fresh GUID until the insert succeeds
		do
		{
			long id = highlight.identifier;
			if (id == 0)
				id = AppSingleton.getNextGUID();

			SQLiteStatement sqlStatement = database.compileStatement(insertSQLString + " into userItems " +
						 "(" + columns + ", type) " + 
						 "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

			sqlStatement.bindLong(1, id);
			sqlStatement.bindLong(2, highlight.color);
			sqlStatement.bindLong(3, AppSingleton.getVolumeID(highlight.reference.volume.identifier));
			sqlStatement.bindLong(4, highlight.reference.book);
			sqlStatement.bindLong(5, highlight.reference.chapter);
			sqlStatement.bindLong(6, highlight.reference.verse);
			sqlStatement.bindLong(7, highlight.wordBegin);
			sqlStatement.bindLong(8, highlight.wordEnd);
			sqlStatement.bindLong(9, highlight.created);
			sqlStatement.bindLong(10, highlight.modified);
			sqlStatement.bindLong(11, highlight.deleted);
			// 4 is the highlight type code that every query in this class filters on.
			sqlStatement.bindLong(12, 4L);
			try {
				sqlStatement.execute();
				if (highlight.identifier == 0)
					highlight.identifier = id;
			}
			catch (SQLiteConstraintException e) {
				AppSingleton.initGUID(true);
			}
			sqlStatement.close();
		} while (highlight.identifier == 0);
		
		if (updateModified) {
			Sync.enqueue();
			Volume vol = highlight.reference.volume;
			// For a remote Bible the verse is requested through getVerse and the result is
			// discarded.
			if (vol != null && vol.isBible() && vol.isRemote()) {
				((Bible)vol).getVerse(highlight.reference.book, highlight.reference.chapter, highlight.reference.verse);
			}
		}
	}
	
	/**
	 * The highlight starts with identifier 0, so add treats it as new and trims any overlap in the
	 * range first.
	 */
	public static void addWithColor(int color, Volume volume, int book, int chapter, int verse, int wordBegin, int wordEnd) {
		Highlight n = new Highlight();
		n.color = color;
		n.reference = Reference.referenceWithBookChapterVerseVolume(book, chapter, verse, volume);
		n.wordBegin = wordBegin;
		n.wordEnd = wordEnd;
		Highlights.add(n, true);
	}
	
	/**
	 * This is a hard delete of every highlight row, and it queues no sync.
	 */
	public synchronized static void clear() {
		SQLiteDatabase database = AppSingleton.getUserDB();
		if (database == null)
			return;
		database.execSQL("DELETE FROM userItems where type = 4");
	}

	/**
	 * Returns the row even if it is soft-deleted, and null when there is no database or no
	 * matching row.
	 */
	public static Highlight getHighlight(long identifier) {
		Highlight highlight = null;
		
		SQLiteDatabase database = AppSingleton.getUserDB();
		String sql = "select " + columns + " from userItems where id = " + identifier + " and type = 4";
		if (database != null) {
			Cursor cursor = database.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					highlight = highlightFromCursor(cursor);
					break;
				}
				cursor.close();
			}
		}
		return highlight;

	}
	
	/**
	 * Results come in verse order, and the volume id is passed through getVolumeID before
	 * querying.
	 */
	public static Highlight[] getHighlights(int volumeId, int book, int chapter) {
		ArrayList<Highlight> highlights = new ArrayList<>();

		SQLiteDatabase database = AppSingleton.getUserDB();
		String sql = "select " + columns + " from userItems where deleted = 0 and volumeId = " + AppSingleton.getVolumeID(volumeId) + " and book = " + book + " and chapter = " + chapter +
				" and type = 4 order by verse asc";
		if (database != null) {
			Cursor cursor = database.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					highlights.add(highlightFromCursor(cursor));
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		return highlights.toArray(new Highlight[0]);
	}
	
	private static Highlight highlightFromCursor(Cursor cursor)
	{
		Highlight highlight = new Highlight();
		highlight.identifier = cursor.getLong(0);
		highlight.color = cursor.getInt(1);
		
		// An unknown volume id still gets a Volume built from that id, so the reference always
		// carries one.
		Volume vol = Volumes.get(cursor.getInt(2));
		if (vol == null) {
			vol = new Volume(cursor.getInt(2));
		}
		int book = cursor.getInt(3);
		int chapter = cursor.getInt(4);
		int verse = cursor.getInt(5);

		highlight.reference = Reference.referenceWithBookChapterVerseVolume(book, chapter, verse, vol); 
		highlight.wordBegin = cursor.getInt(6);
		highlight.wordEnd = cursor.getInt(7);
		if (0 == highlight.wordEnd) {
			highlight.wordEnd = MAX_VERSE_CHAR_LEN;
		}
		highlight.created = cursor.getLong(8);
		highlight.modified = cursor.getLong(9);
		highlight.deleted = cursor.getInt(10);
		return highlight;
	}
	
	/**
	 * Yields at most one highlight per verse. Rows are sorted by book, chapter and verse, and a
	 * row is kept only when its position differs from the last kept one. For example, two
	 * highlights on book 1, chapter 1, verse 1 produce a single entry.
	 */
	public static Highlight[] nodesOrderedByBCV(int volumeId, int color) {		
		ArrayList<Highlight> highlights = new ArrayList<>();
		
    	int lastBook = 0, lastChapter = 0, lastVerse = 0;

		SQLiteDatabase database = AppSingleton.getUserDB();
		String sql = "select distinct " + columns + " from userItems where deleted = 0 "
					+ " and volumeId = " + AppSingleton.getVolumeID(volumeId) + " and color = " + color 
					+ " and type = 4 order by book, chapter, verse asc";

		if (database != null) {
			Cursor cursor = database.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					if ((cursor.getInt(3) != lastBook) || (cursor.getInt(4) != lastChapter) || (cursor.getInt(5) != lastVerse)) {
						Highlight highlight = highlightFromCursor(cursor);
						highlights.add(highlight);
						Reference r = highlight.reference;
						lastBook = r.book;
						lastChapter = r.chapter;
						lastVerse = r.verse;
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		return highlights.toArray(new Highlight[0]);
	}
	
	/**
	 * Soft-deletes one highlight by id, stamping modified so the change syncs.
	 */
	public static void remove(Highlight node) {
		SQLiteDatabase database = AppSingleton.getUserDB();
		if (database == null)
			return;
		SQLiteStatement sqlStatement =
			database.compileStatement("update userItems set deleted = 1, modified = ? where id = ? and type = ?;");
		sqlStatement.bindLong(1, System.currentTimeMillis() / 1000L);
		sqlStatement.bindLong(2, node.identifier);
		sqlStatement.bindLong(3, 4L);
		sqlStatement.execute();
		sqlStatement.close();
		Sync.enqueue();
	}
	
	public static void remove(int volumeId, int book, int chapter, int verse, int startWord, int endWord) {
		/*
		a range from 0 to MAX_VERSE_CHAR_LEN covers the whole verse;
		otherwise trim or split any highlights overlapping the range
		*/
		if (0 == startWord && MAX_VERSE_CHAR_LEN == endWord) {
			remove(volumeId, book, chapter, verse);
		}
		else if (0 < endWord) {
			// A start of 1 is widened to 0, so a range beginning at the first word also covers
			// highlights that begin at 0.
			if (1 == startWord) {
				startWord = 0;
			}
			
			Highlight[] highlights = getHighlights(AppSingleton.getVolumeID(volumeId), book, chapter, verse);
			for (Highlight highlight : highlights) {
				if (0 == highlight.wordEnd) {
					highlight.wordEnd = MAX_VERSE_CHAR_LEN;
				}
				
				// The examples below use a removal range of 3..8. A highlight covered entirely,
				// such as 4..6, is soft-deleted. Each save here goes through add and queues a
				// sync.
				if (startWord <= highlight.wordBegin && endWord >= highlight.wordEnd) {
					highlight.deleted = 1;
					highlight.save();
				}
				else if (startWord <= highlight.wordBegin && endWord >= highlight.wordBegin) {
					highlight.wordBegin = endWord + 1;
					highlight.save();
				}
				else if (startWord <= highlight.wordEnd && endWord >= highlight.wordEnd) {
					highlight.wordEnd = startWord - 1;
					highlight.save();
				}
				else if (startWord > highlight.wordBegin && endWord < highlight.wordEnd) {
					// split into two highlights
					int oldWordEnd = highlight.wordEnd;
					highlight.wordEnd = startWord - 1;
					highlight.save();
					
					Reference r = highlight.reference;
					// The original is saved as 1..2 before this call. When add runs its overlap
					// removal for the new 9..12 range, that shortened piece no longer overlaps, so
					// it is not cut again.
					Highlights.addWithColor(highlight.color, r.volume, r.book, r.chapter, 
							r.verse, endWord + 1, oldWordEnd);
				}
			}
		}
	}
	/**
	 * Results are ordered by wordBegin, and the volume id is passed through getVolumeID before
	 * querying.
	 */
	public static Highlight[] getHighlights(int volumeId, int book, int chapter, int verse) {
		ArrayList<Highlight> highlights = new ArrayList<>();

		SQLiteDatabase database = AppSingleton.getUserDB();
		String sql = "select " + columns + " from userItems where deleted = 0 and volumeId = " + AppSingleton.getVolumeID(volumeId) + 
                     " and book = " + book + " and chapter = " + chapter + " and verse = " + verse + " and type = 4 order by wordBegin asc";
		if (database != null) {
			Cursor cursor = database.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Highlight h = highlightFromCursor(cursor);
					highlights.add(h);
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		return highlights.toArray(new Highlight[0]);
	}

	/**
	 * Soft-deletes every highlight of one colour in a volume in a single transaction, then queues
	 * one sync.
	 */
	public static void remove(int volumeId, int color) {
		SQLiteDatabase database = AppSingleton.getUserDB();
		if (database == null)
			return;
		database.beginTransaction();
		try
		{
			SQLiteStatement sqlStatement =
				database.compileStatement("update userItems set deleted = 1, modified = ? where volumeId = ? and color = ? and type = ?;");
			sqlStatement.bindLong(1, System.currentTimeMillis() / 1000L);
			sqlStatement.bindLong(2, AppSingleton.getVolumeID(volumeId));
			sqlStatement.bindLong(3, color);
			sqlStatement.bindLong(4, 4L);
			sqlStatement.execute();
			sqlStatement.close();
			database.setTransactionSuccessful();
		}
		finally
		{
			database.endTransaction();
		}
		Sync.enqueue();
	}
	
	/**
	 * Soft-deletes all highlights on the verse.
	 */
	public static void remove(int volumeId, int book, int chapter, int verse) {
		SQLiteDatabase database = AppSingleton.getUserDB();
		if (database == null)
			return;
		SQLiteStatement sqlStatement =
			database.compileStatement("update userItems set deleted = 1, modified = ? where volumeId = ? and book = ? and chapter = ? and verse = ? and type = ?;");
		sqlStatement.bindLong(1, System.currentTimeMillis() / 1000L);
		sqlStatement.bindLong(2, AppSingleton.getVolumeID(volumeId));
		sqlStatement.bindLong(3, book);
		sqlStatement.bindLong(4, chapter);
		sqlStatement.bindLong(5, verse);
		sqlStatement.bindLong(6, 4L);
		sqlStatement.execute();
		sqlStatement.close();

		// Queues one sync per type 4 row on this verse. The count includes rows that were
		// soft-deleted before this call.
		Cursor cursor = database.rawQuery("SELECT id FROM userItems WHERE volumeId = " + AppSingleton.getVolumeID(volumeId) +
				" AND book = " + book + " AND chapter = " + chapter + " AND verse = " + verse + " AND type = 4", null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Sync.enqueue();
				cursor.moveToNext();
			}
			cursor.close();
		}
	}
}
