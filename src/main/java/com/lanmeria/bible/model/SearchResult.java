/*
 * A Reference that also carries the matched verse text and a normalize flag. Its factory builds a
 * single-verse hit by setting endVerse equal to verse.
 */
package com.lanmeria.bible.model;

public class SearchResult extends Reference {
	
	public String verseText;
	public boolean normalize;
	
	public SearchResult() {
		
	}
	
	public SearchResult(String URI) {
		super(URI);	// Cascade to the super class constructor
	}
	
	public static SearchResult referenceWithBookChapterVerseVolume(int book, int chapter, int verse, Volume volume) {
		
		SearchResult r = new SearchResult();
		r.book = book;
		r.chapter = chapter;
		r.verse = verse;
		r.endVerse = verse;
		r.volume = volume;
		
		return r;
	}	
}
