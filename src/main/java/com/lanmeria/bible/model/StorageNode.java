/*
 * Base record for a stored folder, bookmark or note row. save delegates to StorageNodes.add with
 * sync requested, and remove delegates to StorageNodes.remove.
 */
package com.lanmeria.bible.model;

public class StorageNode {
	
	public long identifier = 0;
    
	public long parentIdentifier;
	public int type; // 0 = folder, 1 = bookmark, 2 = note
	
	public String title;
	public int position;
	
	public long created;
	
	public long modified;
	
	public int deleted;
	
	public void remove() {
		
		StorageNodes.remove(this);
	}
	
	public void save() {
		
		StorageNodes.add(this, true);
	}
}
