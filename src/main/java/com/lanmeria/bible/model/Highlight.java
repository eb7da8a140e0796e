/*
 * A coloured word range within one verse, with timestamps in seconds; save stamps modified and
 * hands it to Highlights.add, which stores it and queues a sync.
 */
package com.lanmeria.bible.model;

import java.util.Date;

public class Highlight
{
	public long identifier;
	public int color;
	public long created;
	public long modified;
	public int deleted;
	
	public Reference reference;
	public int wordBegin;
	public int wordEnd;
	public Highlight()
	{
		identifier = 0;
	}
	
	public void save() {
		// Update the modified time to now (For syncing)...
		Date date = new Date();
		modified = date.getTime() / 1000L;
		Highlights.add(this, true);
	}
}
