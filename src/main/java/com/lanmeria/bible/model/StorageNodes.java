/*
 * Stores folders (type 0), bookmarks (1) and notes (2) as rows of userItems in
 * AppSingleton.getUserDB(). nodeFromCursor turns rows back into Folder, Bookmark or Note objects,
 * relying on the column order in columns. Positions are counted separately for each parent and
 * type: add appends after the current maximum, move shifts siblings to open a slot, and remove
 * closes the gap and soft-deletes the row. nodeSectionsWithParent renumbers any gaps it finds and
 * saves them. Writes normally call Sync.enqueue, but history items and the root and history
 * folders are skipped. Timestamps are Unix seconds.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;

public class StorageNodes {
	
	/**
	 * nodeFromCursor reads by index in this order: id 0, parentID 1, title 2, description 3, uri
	 * 4, info 5, position 6, type 7, book 8, chapter 9, verse 10, created 11, modified 12, deleted
	 * 13. Any change here must also be made there.
	 */
	private static final String columns = "id, parentID, title, description, uri, info, position, type, book, chapter, verse, created, modified, deleted";
	
	/**
	 * Identifier 0 marks a new node: it gets a plain insert, a GUID, an end position and a created
	 * time. Otherwise "insert or replace" rewrites the row with the same id. When sync is true,
	 * modified is stamped and Sync.enqueue runs, except in the cases cleared below.
	 */
	public static void add(StorageNode node, boolean sync) {
	
		String command = "";
		
		SQLiteDatabase db = AppSingleton.getUserDB();
		
		Date now = new Date();
		long unixTime = now.getTime() / 1000;
		
		if (node.identifier == 0) {
			
			command = "insert";
            // Put at end of position
            if(node.parentIdentifier >= 0)
            {
                // lastPositionInFolder returns -1 for an empty group, so the first child gets 0;
                // if the highest is 4, the new node gets 5. A negative parent keeps the caller's
                // position.
                node.position = lastPositionInFolder(node.parentIdentifier, node.type) + 1;
            }
            node.deleted = 0;
            node.created = unixTime;
		} else {
		
			command = "insert or replace";
		}
		
		if (sync)
			node.modified = unixTime;
		
		SQLiteStatement stmt;
		
		// For a new node the loop repeats until an insert succeeds. A constraint failure calls
		// AppSingleton.initGUID(true), and the next pass takes a new id from getNextGUID. An
		// existing node has a nonzero identifier, so it gets one pass and a constraint failure is
		// dropped.
		do {
			long theID = node.identifier;
			
			if (theID == 0){
							
				theID = AppSingleton.getNextGUID();
			}
			
			// The type value picks the cast and the column set, and any type other than 0 or 1 is
			// treated as a note. The runtime class must match the type, or the cast throws
			// ClassCastException.
			if (node.type == 0) {
				
				// Folder
				
				Folder f = (Folder) node;
				
				stmt = db.compileStatement(command + " into userItems (id, parentID, title, position, type, created, modified, deleted) values (?,?,?,?,?,?,?,?);");
				
				stmt.bindLong(1, theID);
				stmt.bindLong(2, f.parentIdentifier);
				stmt.bindString(3, f.title);				
				stmt.bindLong(4, f.position);
				stmt.bindLong(5, node.type);
		
				stmt.bindLong(6, f.created);
				stmt.bindLong(7, f.modified);
				stmt.bindLong(8, f.deleted);
				
				// Top level folders are never synced
				if (node.identifier == Folder.FOLDERID_HISTORY || node.identifier == Folder.FOLDERID_ROOT) { 
					
					sync = false;
				}
				
			} else if (node.type == 1) {
				
				// Bookmark
				
				Bookmark b = (Bookmark) node;
				
				// Android's bindString rejects null, so title, description and uri must be
				// non-null. b.reference must also be set; its book, chapter and verse are stored
				// so nodesOrderedByBCVWithType can sort on them.
				stmt = db.compileStatement(command + " into userItems (id, parentID, title, description, uri, position, type, book, chapter, verse, created, modified, deleted) values (?,?,?,?,?,?,?,?,?,?,?,?,?);");
				
				stmt.bindLong(1, theID);
				stmt.bindLong(2, b.parentIdentifier);
				stmt.bindString(3, b.title);
				stmt.bindString(4, b.description);
				stmt.bindString(5, b.uri);
				stmt.bindLong(6, b.position);
				stmt.bindLong(7, node.type);

				stmt.bindLong(8, b.reference.book);
				stmt.bindLong(9, b.reference.chapter);
				stmt.bindLong(10, b.reference.verse);

				stmt.bindLong(11, b.created);
				stmt.bindLong(12, b.modified);
				stmt.bindLong(13, b.deleted);
				
				// Bookmarks stored in the history folder are written but never enqueued for sync.
				if (node.parentIdentifier == Folder.FOLDERID_HISTORY)
	            {
	                sync = false;
	            }
				
			} else {
				
				// Note
				
				Note n = (Note) node;
				
				stmt = db.compileStatement(command + " into userItems (id, parentID, title, description, info, position, type, created, modified, deleted) values (?,?,?,?,?,?,?,?,?,?);");
				
				stmt.bindLong(1, theID);
				stmt.bindLong(2, n.parentIdentifier);
				stmt.bindString(3, n.title);
				stmt.bindString(4, n.description);
				// The note body goes into the info column, which nodeFromCursor reads back from
				// index 5.
				stmt.bindString(5, n.text);
				stmt.bindLong(6, n.position);
				stmt.bindLong(7, node.type);
				
				stmt.bindLong(8, n.created);
				stmt.bindLong(9, n.modified);
				stmt.bindLong(10, n.deleted);
			}
			
			try {
				
				stmt.execute();
				
				// The id is copied to the node only after a successful execute, and this is also
				// what ends the loop for new nodes.
				if (node.identifier == 0) {
					
					node.identifier = theID;
				}
			
			} catch (SQLiteConstraintException ne) {

				AppSingleton.initGUID(true);
			}
			
			stmt.close();
			
		} while(node.identifier == 0);
		
		if (sync) {
			
			Sync.enqueue();
		}
	}
	
	/**
	 * Hard-deletes every folder, bookmark and note row whose id is above 10, including rows
	 * already soft-deleted. Rows with id 10 or below are kept.
	 */
	public static synchronized void clear() {
		
		SQLiteDatabase db = AppSingleton.getUserDB();
		
		db.execSQL("DELETE FROM userItems where id > 10 and type in (1,0,2)");
	}
	
	/**
	 * Returns the highest position among live siblings of the same type, or -1 if there are none.
	 * max() is NULL for no rows, which getInt reads as 0. The count tells an empty group (0, 0)
	 * apart from one whose only item is at position 0 (0, 1).
	 */
	private static int lastPositionInFolder(long folderId, int type) {
		
		String query = "select max(position), count(*) from userItems where parentID = ? and type = ? and deleted = 0";
		
		String[] params = new String[2];
		params[0] = "" + folderId;
		params[1] = "" + type;
		
		SQLiteDatabase db = AppSingleton.getUserDB();
		
		Cursor cursor = db.rawQuery(query, params);
		
		int position = -1;
		
		if (cursor != null) {
			
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast()) {
				
				position = cursor.getInt(0);
				
				if (position == 0 && cursor.getInt(1) == 0)
				{
					position = -1; // nothing in it
				}
			}
			
			cursor.close();
		}
		
		return position;
	}
	
	/**
	 * Example: moving from 2 to 5 shifts the siblings at 3, 4 and 5 down to 2, 3 and 4, then puts
	 * the node at 5. Moving from 5 to 2 shifts 2, 3 and 4 up to 3, 4 and 5. The shift covers only
	 * the same parent and type and does not filter on deleted. Nothing happens if the position is
	 * unchanged or the database is null.
	 */
	public static void move(StorageNode node, int position) {
		
		Date now = new Date();
		
		int existingPosition = node.position;
		
		if (existingPosition != position) {
						
			SQLiteDatabase db = AppSingleton.getUserDB();
			SQLiteStatement stmt;
			
			if (db == null) {
				
				return;
			}
			
			if (existingPosition < position) {
				
				stmt = db.compileStatement("update userItems set position = position - 1, modified = ? where position > ? and position <= ? and type = ? and parentID = ?");
			} else {
				
				stmt = db.compileStatement("update userItems set position = position + 1, modified = ? where position < ? and position >= ? and type = ? and parentID = ?");
			}
			
			stmt.bindLong(1, now.getTime() / 1000);
			stmt.bindLong(2, existingPosition);
			stmt.bindLong(3, position);
			stmt.bindLong(4, node.type);
			stmt.bindLong(5, node.parentIdentifier);
			
			stmt.execute();
			stmt.close();
			
			stmt = db.compileStatement("update userItems set position = ?, modified = ? where id = ?");
			
			stmt.bindLong(1, position);
			stmt.bindLong(2, now.getTime() / 1000);
			stmt.bindLong(3, node.identifier);
			
			stmt.execute();
			stmt.close();
			
			if (node.parentIdentifier != Folder.FOLDERID_HISTORY) {
				
				Sync.enqueue();
			}
			
			// The in-memory position is updated last, after both SQL updates have run.
			node.position = position;
		}
	}
	
	/**
	 * Reads the current row by column index and builds the subclass matching the type column.
	 * Returns null for a null cursor or a type outside 0–2. Missing titles get placeholder
	 * strings.
	 */
	private static StorageNode nodeFromCursor(Cursor cursor) {
		
		StorageNode returnNode = null;
		
		if (cursor != null) {
		
			int type = cursor.getInt(7);
					
			if (type == 0) {
				
				// This is a folder
				
				Folder thisFolder = new Folder();
				thisFolder.type = type;
				
				thisFolder.identifier = cursor.getLong(0);
				thisFolder.parentIdentifier = cursor.getLong(1);
				
				if (cursor.isNull(2)) {
					
					thisFolder.title = "(folder)";
				
				} else {
					
					thisFolder.title = cursor.getString(2);
				}
				
				thisFolder.position = cursor.getInt(6);
				
				thisFolder.created = cursor.getLong(11);
				thisFolder.modified = cursor.getLong(12);
				thisFolder.deleted = cursor.getInt(13);
				
				returnNode = thisFolder;
				
			} else if (type == 1) {
				
				// This is a bookmark
				
				Bookmark thisBookmark = new Bookmark();
				thisBookmark.type = type;
				
				Reference ref;
				
				// A NULL uri marks an old-style bookmark, so the uri is rebuilt from the book,
				// chapter and verse columns. If that throws, it falls back to book 1, chapter 1,
				// verse 1 with the title "Invalid Bookmark".
				if (cursor.isNull(4)) {
					
					// None at all. Old style bookmark
					
					try {
					
						ref = Reference.referenceWithBookChapterVerseVolume(cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), null);
						thisBookmark.uri = ref.toURI();						
						thisBookmark.title = cursor.getString(2);
						
					} catch (Exception e) {
						
						thisBookmark.uri = "bible://1/1/1";
						ref = Reference.referenceWithBookChapterVerseVolume(1, 1, 1, null);
						
						thisBookmark.title = "Invalid Bookmark";
					}
					
				} else {
					
					// New style bookmark
					
					thisBookmark.uri = cursor.getString(4);
					
					// A new-style bookmark keeps its stored uri and builds the reference
					// separately from the columns, with no volume.
					ref = Reference.referenceWithBookChapterVerseVolume(cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), null);
					
					if (cursor.isNull(2)) {
						
						thisBookmark.title = "(bookmark)";
						
					} else {
						
						thisBookmark.title = cursor.getString(2);
					}
				}
				
				thisBookmark.reference = ref;				
				
				thisBookmark.identifier = cursor.getLong(0);
				thisBookmark.parentIdentifier = cursor.getLong(1);
				
				thisBookmark.created = cursor.getLong(11);
				thisBookmark.modified = cursor.getLong(12);
				thisBookmark.deleted = cursor.getInt(13);
				
				if (cursor.isNull(3)) {
					
					thisBookmark.description = "";
				
				} else {
					
					thisBookmark.description = cursor.getString(3);
				}
				
				thisBookmark.position = cursor.getInt(6);
				
				returnNode = thisBookmark;
				
			} else if (type == 2) {
				
				// This is a note
				
				Note thisNote = new Note();
				thisNote.type = type;
				
				thisNote.identifier = cursor.getLong(0);
				thisNote.parentIdentifier = cursor.getLong(1);
				
				if (cursor.isNull(2)) {
					
					thisNote.title = "(note)";
					
				} else {
					
					thisNote.title = cursor.getString(2);
				}
				
				if (cursor.isNull(3)) {
					
					thisNote.description = "";
				
				} else {
					
					thisNote.description = cursor.getString(3);
				}
				
				if (cursor.isNull(5)) {
					
					thisNote.text = "";
				
				} else {
					
					thisNote.text = cursor.getString(5);
				}
				
				thisNote.position = cursor.getInt(6);
				
				thisNote.created = cursor.getLong(11);
				thisNote.modified = cursor.getLong(12);
				thisNote.deleted = cursor.getInt(13);
				
				returnNode = thisNote;
			}
		}
		
		return returnNode;
	}
	
	/**
	 * Builds one flat list in this order: folders with ids above 2, a bookmark header followed by
	 * bookmarks, then a note header followed by notes. A header is added only when its group has
	 * rows. Each group is renumbered from 0 in query order, with ties ordered newest-modified
	 * first. Nodes whose stored position differs are saved in one transaction. Example: stored
	 * positions 0, 2, 2 become 0, 1, 2, and only the second node is saved.
	 */
	public static StorageNode [] nodeSectionsWithParent(long parent, String bookmarkSection, String noteSection) {
		
		ArrayList<StorageNode> list = new ArrayList<StorageNode>();
		ArrayList<StorageNode> toSave = new ArrayList<StorageNode>();
		Cursor cursor;
		String query;
		String[] params = new String[2];
		int lastPosition = -1;
		
		SQLiteDatabase db = AppSingleton.getUserDB();
		
		// Get folder items first by position
		
		query = "select " + StorageNodes.columns + " from userItems where parentID = ? and deleted = 0 and id > 2 and type = ? order by position asc, modified desc"; 
		params[0] = "" + parent;
		params[1] = "0";
		
		cursor = db.rawQuery(query, params);
		
		if (cursor != null) {
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				
				StorageNode node = nodeFromCursor(cursor);
				
				lastPosition += 1;
				
				if (node.position != lastPosition) {
					
					node.position = lastPosition;
					toSave.add(node);
				}
				
				list.add(node);
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		StorageNode section;
		
		// Now get bookmarks
		lastPosition = -1;
		query = "select " + StorageNodes.columns + " from userItems where parentID = ? and deleted = 0 and type = ? order by position asc, modified desc";
		params[0] = "" + parent;
		params[1] = "1";
		
		cursor = db.rawQuery(query, params);
		
		boolean insert = false;
		
		if (cursor != null) {
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				
				if (!insert) {
					
					// The header is a placeholder that is never stored: identifier -1, position
					// -1, and the caller's label as title. The note header is also a Bookmark
					// instance.
					section = new Bookmark();
					section.title = bookmarkSection;
					section.identifier = -1;
					section.position = -1;
					
					list.add(section);
					insert = true;
				}
				
				StorageNode node = nodeFromCursor(cursor);
				
				lastPosition++;
				
				if (node.position != lastPosition) {
					
					node.position = lastPosition;
					toSave.add(node);
				}
				
				list.add(node);
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		// Now get notes
		lastPosition = -1;
		query = "select " + StorageNodes.columns + " from userItems where parentID = ? and deleted = 0 and type = ? order by position asc, modified desc";
		params[0] = "" + parent;
		params[1] = "2";
		
		cursor = db.rawQuery(query, params);
		
		insert = false;
		
		if (cursor != null) {
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				
				if (!insert) {
					
					section = new Bookmark();
					section.title = noteSection;
					section.identifier = -1;
					section.position = -1;
					
					list.add(section);
					insert = true;
				}
				
				StorageNode node = nodeFromCursor(cursor);
				
				lastPosition++;
				
				if (node.position != lastPosition) {
					
					node.position = lastPosition;
					toSave.add(node);
				}
				
				list.add(node);
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		// Each save goes through add with sync on, so it restamps modified and enqueues sync. If
		// any save throws, the transaction rolls back, but the returned list still shows the new
		// positions.
		if (toSave.size() > 0) {
			
			try {
				
				db.beginTransaction();
				
				for (StorageNode node: toSave) {
					
					node.save();
				}
				
				db.setTransactionSuccessful();
			
			} catch (Exception e) {
				
				
			} finally {
				
				db.endTransaction();
			}
		}
		
		StorageNode [] ret = list.toArray(new StorageNode[0]);

		return ret;
	}
	
	/**
	 * Returns the row even if it is soft-deleted. Returns null when there is no database or no
	 * matching row.
	 */
	public static StorageNode nodeWithIdentifier(long identifier) {
		
		StorageNode node = null;
		
		SQLiteDatabase db = AppSingleton.getUserDB();
		
		if (db != null) {
		
			String query = "select " + StorageNodes.columns + " from userItems where id = ?";
			
			String [] params = new String[1];
			params[0] = "" + identifier;
			
			Cursor cursor = db.rawQuery(query, params);
			
			if (cursor != null) {
				
				cursor.moveToFirst();
				
				if (!cursor.isAfterLast()) {
					
					node = nodeFromCursor(cursor);
				}
				
				cursor.close();
			}
		}
		
		return node;
	}
	
	/**
	 * Excludes deleted rows, parentID 2 and parentIDs of 0 or below. add writes book, chapter and
	 * verse only for bookmarks, so this ordering is meaningful only for type 1.
	 */
	public static StorageNode [] nodesOrderedByBCVWithType(int type) {
		
		String query;
		String [] params = new String[1];
		
		SQLiteDatabase db = AppSingleton.getUserDB();
		
		ArrayList<StorageNode> list = new ArrayList<StorageNode>();
		Cursor cursor;
		
		// Get items ordered by bcv
		
		query = "select " + StorageNodes.columns + " from userItems where type = ? and deleted = 0 and parentID <> 2 and parentID > 0" + " order by book, chapter, verse";
		params[0] = "" + type;

		cursor = db.rawQuery(query, params);
		
		if (cursor != null) {
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				
				StorageNode node = nodeFromCursor(cursor);
				
				list.add(node);
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		StorageNode [] ret = list.toArray(new StorageNode[0]);
		
		return ret;
	}
	
	/**
	 * Uses the same filter as the book-chapter-verse listing, but sorts newest created first. The
	 * int type is placed directly into the SQL text.
	 */
	public static StorageNode [] nodesOrderedByDateWithType(int type) {
		
		String query;
		
		SQLiteDatabase db = AppSingleton.getUserDB();
		
		ArrayList<StorageNode> list = new ArrayList<StorageNode>();
		Cursor cursor;
		
		// Get items ordered by creation date, newest first
		
		query = "select " + StorageNodes.columns + " from userItems where type = " + type + " and deleted = 0 and parentID <> 2 and parentID > 0" + " order by created desc";
		
		cursor = db.rawQuery(query, null);
		
		if (cursor != null) {
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				
				StorageNode node = nodeFromCursor(cursor);
				
				list.add(node);
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		StorageNode [] ret = list.toArray(new StorageNode[0]);
		
		return ret;
	}
	
	/**
	 * Defaults to descending position order.
	 */
	public static StorageNode [] nodesWithParent(long parent, int type) {
		
		return nodesWithParent(parent, type, true);
	}

	/**
	 * Soft delete: first closes the position gap among live siblings, then sets deleted = 1 and a
	 * new modified time. The row stays in the table, and readers skip it through deleted = 0.
	 */
	public static void remove(StorageNode node) {
	
		SQLiteDatabase db = AppSingleton.getUserDB();
		
		if (node.parentIdentifier != Folder.FOLDERID_HISTORY) {
			
			Sync.enqueue();
		}
		
		StorageNodes.removePosition(node.parentIdentifier, node.position, node.type);
		
		SQLiteStatement stmt = db.compileStatement("update userItems set deleted = 1, modified = ? where id = ?;");
		
		Date now = new Date();
		stmt.bindLong(1, now.getTime() / 1000);
		stmt.bindLong(2, node.identifier);
		
		stmt.execute();
		stmt.close();				
	}
	
	/**
	 * Example: removing position 1 from a group at 0, 1, 2, 3 moves the rows at 2 and 3 to 1 and
	 * 2.
	 */
	private static void removePosition(long parentIdentifier, int position, int type) {
		
		SQLiteDatabase db = AppSingleton.getUserDB();
		
		SQLiteStatement stmt = db.compileStatement("update userItems set position = position - 1, modified = ? where position > ? and parentID = ? and type = ? and deleted = 0");
		
		Date now = new Date();
		stmt.bindLong(1, now.getTime() / 1000);
		stmt.bindLong(2, position);
		stmt.bindLong(3, parentIdentifier);
		stmt.bindLong(4, type);
		
		stmt.execute();
		stmt.close();
	}
	
	public static StorageNode [] nodesWithParent(long parent, int type, boolean descending) {
		
		String query;
		
		SQLiteDatabase db = AppSingleton.getUserDB();
		
		ArrayList<StorageNode> list = new ArrayList<StorageNode>();
		Cursor cursor;
		
		// Get folder items first by position
		
		query = "select " + StorageNodes.columns + " from userItems where parentID = ? and type = ? and deleted = 0" + " order by position " + (descending?"desc":"asc");
		
		String [] params = new String[2];
		params[0] = "" + parent;
		params[1] = "" + type;
		
		cursor = db.rawQuery(query, params);
		
		if (cursor != null) {
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				
				// For folders, only ids above FOLDERID_HISTORY are returned, which drops the fixed
				// folders.
				if (type == 0) {
					
					// Only folders with ids above the history folder
					
					if (cursor.getLong(0) > Folder.FOLDERID_HISTORY) {
						
						list.add(nodeFromCursor(cursor));
					}
					
				} else {
					
					list.add(nodeFromCursor(cursor));
				}
				
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		StorageNode [] ret = list.toArray(new StorageNode[0]);
		
		return ret;
	}
	
	/**
	 * Returns all three types mixed, with ids 2 and below excluded. Ordering is by position alone,
	 * and each type is numbered separately, so the types interleave.
	 */
	public static StorageNode [] nodesWithParent(long parent) {
		
		String query;
		
		SQLiteDatabase db = AppSingleton.getUserDB();
		
		ArrayList<StorageNode> list = new ArrayList<StorageNode>();
		Cursor cursor;
		
		// Get folder items first by position
		
		query = "select " + StorageNodes.columns + " from userItems where parentID = ? and deleted = 0 and id > 2 and type in (0,1,2)" + " order by position asc";
		
		String [] params = new String[1];
		params[0] = "" + parent;
		
		cursor = db.rawQuery(query, params);
		
		if (cursor != null) {
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				
				list.add(nodeFromCursor(cursor));
				cursor.moveToNext();
			}
			
			cursor.close();
		}
		
		StorageNode [] ret = list.toArray(new StorageNode[0]);
		
		return ret;
	}
}
