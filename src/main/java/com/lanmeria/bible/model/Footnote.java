/*
 * Parses a footnote tag into book, chapter and footnote numbers and renders that footnote's text
 * as a small HTML page. The page links the stylesheet found under the current Bible's base URL.
 * For example, the tag "5_12_3:a" gives book 5, chapter 12 and footnote 3. A tag with no colon in
 * its third part makes substring throw. The volume field is not set by the constructor and stays 0
 * until setVolume.
 */
package com.lanmeria.bible.model;

public class Footnote {
	
	protected int book;
	protected int chapter;
	protected int footnote;
	protected int volume;

	public Footnote(String tag) {
		String parts[] = tag.split("_");
		book = Integer.parseInt(parts[0]);
		chapter = Integer.parseInt(parts[1]);
		footnote = Integer.parseInt(parts[2].substring(0, parts[2].indexOf(":")));
	}

	public int getBook() {
		return book;
	}
	
	public int getChapter() {
		return chapter;
	}
	
	public int getFootnote() {
		return footnote;
	}
	
	public String getInfo(int target) {
		String html = "<html><head>";
		html += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">";
		html += "<link rel=\"stylesheet\" type=\"text/css\" href=\"";
		// Both the stylesheet URL and the footnote text come from the volume of the app's current
		// reference, cast to Bible. The {#bdi} and {/bdi} markers become italic tags.
		html += ((Bible)AppSingleton.getReference().volume).getBaseURL();
		html += "fnot.css\"></head><body style=\"background-color:transparent\">";
		
		html += ((Bible)AppSingleton.getReference().volume).getFootnote(book, chapter, footnote)
				.replace("{#bdi}", "<i>")
				.replace("{/bdi}", "</i>");
		html += "</body></html>";
		
		return html;
	}
	
	public int getVolume() {
		return volume;
	}

	public void setBook(int book) {
		this.book = book;
	}
	
	public void setChapter(int chapter) {
		this.chapter = chapter;
	}
	
	public void setFootnote(int footnote) {
		this.footnote = footnote;
	}
	
	public void setVolume(int volume) {
		this.volume = volume;
	}
	
}
