/*
 * A margin note on a verse range; save() stores it through MarginNotes and queues a sync.
 */
package com.lanmeria.bible.model;

public class MarginNote {

	public long identifier = 0;
	public Reference reference;
	public String text;
	public long created;
	public long modified;
	public int deleted;

	public void save() {
		MarginNotes.add(this, true);
	}
}
