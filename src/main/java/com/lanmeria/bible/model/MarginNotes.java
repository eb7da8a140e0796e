/*
 * Stores margin notes as rows of type 3 in the shared userItems table of the user database and
 * reads them back. add() inserts a new note or replaces an existing one. remove() only flags a row
 * as deleted, while clear() erases every type 3 row. Each read builds MarginNote objects through
 * marginNoteFromCursor, whose column indexes follow the shared column list. Every method does
 * nothing, or returns null or an empty array, when AppSingleton has no user database.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;

public class MarginNotes {

	/**
	 * Column order is fixed: bind positions in add() and cursor indexes in marginNoteFromCursor
	 * both depend on it.
	 */
	private static final String columns = "id, volumeId, book, chapter, verse, verseEnd, info, created, modified, deleted";

	/**
	 * With syncFlag false, the stored modified time is left as given and no sync is queued.
	 */
	public static void add(MarginNote marginNote, boolean syncFlag) {
		SQLiteDatabase db = AppSingleton.getUserDB();
		if (db == null)
			return;
		// Timestamps are whole seconds; for example, 5,250 ms becomes 5.
		long now = new Date().getTime() / 1000;
		String query = "insert";
		// A zero identifier marks a note that has never been stored, so it gets a creation time,
		// starts undeleted and uses a plain insert. Any other identifier uses insert or replace,
		// which overwrites that row.
		if (marginNote.identifier == 0) {
			marginNote.created = now;
			marginNote.deleted = 0;
		}
		else
			query = "insert or replace";
		if (syncFlag)
			marginNote.modified = now;
		query += " into userItems ("+columns+", type) values (?,?,?,?,?,?,?,?,?,?,?);";
		// The loop ends once the note carries an identifier. That happens at once for an existing
		// note, and for a new one only after an insert succeeds.
		while (true) {
			long identifier = marginNote.identifier;
			// The GUID is written back to the note only after the insert succeeds, so a failed
			// attempt draws a fresh one on the next pass.
			if (identifier == 0)
				identifier = AppSingleton.getNextGUID();
			SQLiteStatement stmt = db.compileStatement(query);
			stmt.bindLong(1, identifier);
			// The volume's identifier is mapped through AppSingleton.getVolumeID before storage;
			// the queries by volume map their argument the same way.
			stmt.bindLong(2, AppSingleton.getVolumeID(marginNote.reference.volume.identifier));
			stmt.bindLong(3, marginNote.reference.book);
			stmt.bindLong(4, marginNote.reference.chapter);
			stmt.bindLong(5, marginNote.reference.verse);
			stmt.bindLong(6, marginNote.reference.endVerse);
			stmt.bindString(7, marginNote.text);
			stmt.bindLong(8, marginNote.created);
			stmt.bindLong(9, marginNote.modified);
			stmt.bindLong(10, marginNote.deleted);
			// The trailing parameter is the type column; 3 marks margin notes among the other
			// userItems rows.
			stmt.bindLong(11, 3);
			try {
				stmt.execute();
				if (marginNote.identifier == 0)
					marginNote.identifier = identifier;
			}
			catch (SQLiteConstraintException exp) {
				// identifier already taken: reinitialize the GUID generator and retry
				AppSingleton.initGUID(true);
			}
			stmt.close();
			if (marginNote.identifier != 0)
				break;
		}
		if (syncFlag)
			Sync.enqueue();
	}

	/**
	 * Hard delete of all margin note rows; unlike remove(), it does not queue a sync.
	 */
	public static synchronized void clear() {
		SQLiteDatabase db = AppSingleton.getUserDB();
		if (db == null)
			return;
		db.execSQL("DELETE FROM userItems where type = 3");
	}

	/**
	 * Finds a row by id alone, so it also returns notes flagged as deleted.
	 */
	public static MarginNote get(long identifier) {
		SQLiteDatabase db = AppSingleton.getUserDB();
		if (db != null) {
			String query = "select "+columns+" from userItems where id = " + identifier + " and type = 3";
			Cursor cursor = db.rawQuery(query, null);
			if (cursor != null) {
				cursor.moveToFirst();
				MarginNote marginNote = null;
				if (!cursor.isAfterLast())
					marginNote = marginNoteFromCursor(cursor);
				cursor.close();
				return marginNote;
			}
		}
		return null;
	}

	/**
	 * Matches on the starting verse only and skips deleted rows; if several rows match, the first
	 * one the cursor yields is returned.
	 */
	public static MarginNote get(int volumeId, int book, int chapter, int verse) {
		SQLiteDatabase db = AppSingleton.getUserDB();
		if (db != null) {
			int otherVolumeId = AppSingleton.getVolumeID(volumeId);
			String query = "select "+columns+" from userItems where volumeId = " + otherVolumeId + " and book = " + book + " and chapter = " + chapter + " and verse = " + verse + " and deleted = 0";
			query += "  and type = 3";
			Cursor cursor = db.rawQuery(query, null);
			if (cursor != null) {
				cursor.moveToFirst();
				MarginNote marginNote = null;
				if (!cursor.isAfterLast())
					marginNote = marginNoteFromCursor(cursor);
				cursor.close();
				return marginNote;
			}
		}
		return null;
	}

	/**
	 * Returns one chapter's undeleted notes sorted by starting verse; on an exception the notes
	 * read so far are still returned.
	 */
	public static MarginNote[] list(int volumeId, int book, int chapter) {
		ArrayList<MarginNote> marginNotes = new ArrayList<MarginNote>();
		SQLiteDatabase db = AppSingleton.getUserDB();
		if (db != null) {
			try {
				int otherVolumeId = AppSingleton.getVolumeID(volumeId);
				String query = "select "+columns+" from userItems where deleted = 0 and volumeId = " + otherVolumeId + " and book = " + book + " and chapter = " + chapter;
				query += " and type = 3";
				query += " order by verse asc";
				Cursor cursor = db.rawQuery(query, null);
				if (cursor != null) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						marginNotes.add(marginNoteFromCursor(cursor));
						cursor.moveToNext();
					}
					cursor.close();
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		MarginNote[] result = new MarginNote[0];
		return marginNotes.toArray(result);
	}

	private static MarginNote marginNoteFromCursor(Cursor cursor) {
		MarginNote marginNote = new MarginNote();
		marginNote.identifier = cursor.getLong(0);
		int vnId = cursor.getInt(1), book = cursor.getInt(2), chapter = cursor.getInt(3), verse = cursor.getInt(4), endVerse = cursor.getInt(5);
		// A volume id unknown to Volumes still yields a usable reference through a bare Volume
		// built from that id.
		Volume volume = Volumes.get(vnId);
		marginNote.reference = Reference.referenceWithBookChapterVerseVolume(book, chapter, verse, volume != null ? volume : new Volume(vnId));
		// Set after the factory call, because the factory makes endVerse equal to the start verse.
		marginNote.reference.endVerse = endVerse;
		marginNote.text = cursor.getString(6);
		marginNote.created = cursor.getLong(7);
		marginNote.modified = cursor.getLong(8);
		marginNote.deleted = cursor.getInt(9);
		return marginNote;
	}

	/**
	 * Returns every undeleted note of one volume ordered by book, chapter and verse, or an empty
	 * array.
	 */
	public static MarginNote[] nodesOrderedByBCV(int volumeId) {
		ArrayList<MarginNote> result = new ArrayList<MarginNote>();
		SQLiteDatabase db = AppSingleton.getUserDB();
		if (db != null) {
			int otherVolumeId = AppSingleton.getVolumeID(volumeId);
			String query = "select "+columns+" from userItems where deleted = 0 and volumeId = " + otherVolumeId;
			query += " and type = 3";
			query += " order by book, chapter, verse asc";
			Cursor cursor = db.rawQuery(query, null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					result.add(marginNoteFromCursor(cursor));
					cursor.moveToNext();
				}
				cursor.close();
			}
		}
		MarginNote[] returnResult = new MarginNote[0];
		return result.toArray(returnResult);
	}

	/**
	 * Soft delete: the row stays with deleted = 1 and a new modified time, so the verse and
	 * chapter queries skip it while get(long) still finds it. The in-memory flag is set even
	 * without a database.
	 */
	public static void remove(MarginNote note) {
		note.deleted = 1;
		SQLiteDatabase db = AppSingleton.getUserDB();
		if (db != null) {
			String query = "UPDATE userItems SET deleted = 1, modified = ? where id = ? and type = ?";
			SQLiteStatement stmt = db.compileStatement(query);
			long now = System.currentTimeMillis() / 1000;
			stmt.bindLong(1, now);
			stmt.bindLong(2, note.identifier);
			stmt.bindLong(3, 3);
			stmt.execute();
			stmt.close();
			Sync.enqueue();
		}
	}
}
