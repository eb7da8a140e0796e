package com.lanmeria.bible.model;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Reference implements Comparable<Reference> {

	public Volume volume;				// Volume in which the reference occurs
	public int book = 1;				// Book Number
	public int chapter = 1;			// Chapter Number
	public int verse = 1;				// First verse of the passage
	public int endVerse = 1;		// Last verse of the passage
	public int day = 1;
	public int fromXref = 0;
  public String verseText = null;		// Association text (verse text)
	
  public Reference() {
  	
  }
  
  /**
   * Lenient parse: fields not set by the text keep their default of 1.
   */
  public Reference(String string) {
  	this.initWithString(string, false);
	}

  /**
   * A strict parse starts book, chapter and verse at -1, so a caller can tell that nothing was
   * recognised.
   */
  public Reference(String string, boolean strict) {
  	this.initWithString(string, strict);
	}

  /**
   * Non-positive numbers are clamped to 1 and the range covers one verse; for example, (0, 3, -2)
   * gives book 1, chapter 3, verse 1 and endVerse 1.
   */
  public static Reference referenceWithBookChapterVerseVolume(int book, int chapter, int verse, Volume volume) {
  	Reference ref = new Reference();
  	ref.book = book > 0 ? book : 1;
  	ref.chapter = chapter > 0 ? chapter : 1;
  	ref.verse = verse > 0 ? verse : 1;
  	ref.endVerse = ref.verse;
  	ref.volume = volume;
  	return ref;
  }
  
  /**
   * A null copy yields 1:1, day 1, in the first local volume, which is opened; with no local
   * volumes the volume stays null. A non-null copy does not carry over fromXref or verseText.
   */
  public static Reference referenceWithReference(Reference copy) {
  	Reference ref = new Reference();
  	if (copy == null)	{
      ref.book = 1;
      ref.chapter = 1;
      ref.verse = 1;
      ref.day = 1;
      ref.volume = null;
      ref.endVerse = 1;
    	if (Volumes.locals().size() > 0) {
    		ref.volume = (Volume)Volumes.locals().valueAt(0);
    		ref.volume.openVolume();
    	}
    } else {
    	ref.book = copy.book;
    	ref.chapter = copy.chapter;
    	ref.verse = copy.verse;
    	ref.day = copy.day;
    	ref.volume = copy.volume;
    	ref.endVerse = copy.endVerse;
    }
  	return ref;
  }

  public static Reference referenceWithDayVolume(int day, Volume volume) {
  	Reference ref = new Reference();
  	ref.day = day;
  	ref.volume = volume;
  	return ref;
  }

  public static Reference referenceWithUri(String string) {
  	if ((string.length() > 7) && (string.startsWith("lanmeria"))) {
  		string = string.substring(7);
  	}
  	Reference ref = null;
  	if ((string.length() >= 6) && (string.startsWith("bible:"))) {
    	Matcher matcher = Pattern.compile("^bible://(.*?)/([0-9]+)/([0-9]+)/([0-9]+)(\\?.*)?$").matcher(string);
    	if (matcher.matches()) {
    		ref = Reference.referenceWithBookChapterVerseVolume(Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)), Volumes.get(Integer.parseInt(matcher.group(1))));
    	}
    	if (ref == null) {
      	matcher = Pattern.compile("^bible://([0-9]+)/([0-9]+)/([0-9]+)(\\?.*)?$").matcher(string);
      	if (matcher.matches()) {
      		ref = Reference.referenceWithBookChapterVerseVolume(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)), AppSingleton.getReference().volume);
      	}
    	}
    	if (ref == null) {
    		matcher = Pattern.compile("^bible://([0-9]+)/([0-9]+)(\\?.*)?$").matcher(string);
      	if (matcher.matches()) {
      		ref = Reference.referenceWithBookChapterVerseVolume(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), 1, AppSingleton.getReference().volume);
      	}
    	}
    	if (ref == null) {
      	matcher = Pattern.compile("^bible://(.*?)/(.*?)(\\?.*)?$").matcher(string);
      	if (matcher.matches()) {
      		ref = new Reference(matcher.group(2));
      		ref.volume = Volumes.get(Integer.parseInt(matcher.group(1)));
      		if (ref.book <= 0)
      			ref = null;
      	}
    	}
    	if (ref == null) {
      	matcher = Pattern.compile("^bible://(.*?)(\\?.*)?$").matcher(string);
      	if (matcher.matches()) {
      		ref = new Reference(matcher.group(1));
      		ref.volume = AppSingleton.getReference().volume;
      		if (ref.book <= 0)
      			ref = null;
      	}
    	}
  	}
  	if (ref == null) {
  		ref = new Reference(string);
  		if (ref.book <= 0) {
  			return null;
  		}
  		ref.volume = AppSingleton.getReference().volume;
  	}
  	return ref;
  }

	/**
	 * Orders by book, then chapter; a null argument counts as greater, so the result is -1.
	 */
	public int compareBookChapter(Reference ref) {
	  if ( (ref != null) &&
					((this.book > ref.book) ||
					(this.book == ref.book && this.chapter > ref.chapter))
				) {
	    return 1;
	  } else if (ref != null && this.book == ref.book && this.chapter == ref.chapter) {
	    return 0;
	  } else {
	    return -1;
	  }
	}
	
	/**
	 * Volumes are compared by identity, and endVerse, day and the other fields play no part.
	 */
	@Override
	public boolean equals(Object that) {
		Reference ref = that instanceof Reference ? ((Reference)that) : null;
		return ((ref != null) &&
	  		(ref.volume == this.volume) &&
	    	(ref.book == this.book) &&
	    	(ref.chapter == this.chapter) &&
	    	(ref.verse == this.verse)
				);
	}
	
	public Bible getBible() {
		try {
			// A volume that is not a Bible throws ClassCastException here, which is turned into
			// null.
			return (Bible)this.volume;
		} catch (Exception exp) {
			return null;
		}
	}

	/**
	 * Works on a copy, so this reference is unchanged. Past a book's last chapter it moves to
	 * chapter 1 of the next book, and past the last book it returns null. The verse range is reset
	 * to verse 1.
	 */
	public Reference next() {
	  Reference result = Reference.referenceWithReference(this);
	  result.chapter += 1;
	  if (result.chapter > result.volume.getChaptersInBook(result.book)) {
	    if (result.volume.isLastBook(result.book)) {
	      result = null;
	    } else {
	      result.book = this.volume.getBookAfter(result.book);
	      result.chapter = 1;
	    }
	  }
	  if (result != null) {
	    result.endVerse = result.verse = 1;
	  }
	  return result;
	}

	/**
	 * Mirror of next(): before chapter 1 it moves to the last chapter of the previous book, and
	 * before the first book it returns null.
	 */
	public Reference previous() {
	  Reference result = Reference.referenceWithReference(this);
	  result.chapter -= 1;
	  if (result.chapter <= 0) {
	    if (result.volume.isFirstBook(result.book)) {
	      result = null;
	    } else {
	      result.book = this.volume.getBookBefore(result.book);
	      result.chapter = result.volume.getChaptersInBook(result.book);
	    }
	  }
	  if (result != null) {
	    result.endVerse = result.verse = 1;
	  }
	  return result;
	}

	public String toBookChapterString() {
		Volume vol = this.volume;
		if (vol == null) {
			vol = (AppSingleton.getReference()).volume;
		}
    String bookName = vol.getBookName(this.book);
    return bookName + " " + this.chapter;
  }
  
	public String toBookChapterStringShort() {
		Volume vol = this.volume;
		if (vol == null) {
			vol = (AppSingleton.getReference()).volume;
		}
    // Keeps the first three characters of the name without spaces; for example, "1 Kings" becomes
    // "1Ki".
    String bookName = vol.getBookName(this.book).replace(" ", "").substring(0, 3);
    return bookName + " " + this.chapter;
  }
  
  public String toBookChapterVerseString() {
  	Volume vol = this.volume;
  	if ((vol == null) || !vol.areBooksInitialized()) {
			vol = (AppSingleton.getReference()).volume;
		}
    String bookName = vol.getBookName(this.book);
    return (bookName + " " + this.chapter + ":" + this.verse);
  }

	/**
	 * A volume that is not a Bible is replaced by its associated volume for book names.
	 * Single-chapter books show only the verse. Book names that AppSingleton reports as
	 * right-to-left put the verse first; for example, chapter 3, verse 16 gives "3:16" or "16:3".
	 */
	@Override
	public String toString() {
  	Volume vol = this.volume;
  	if ((vol == null) || !vol.areBooksInitialized()) {
			vol = (AppSingleton.getReference()).volume;
		}
  	if ((vol != null) && !vol.isBible()) {
  		vol = Volumes.get(vol.associatedVolumeId);
  	}
		if (vol == null) {
			vol = new Volume(9);
		}
		String result = vol.getBookName(this.book) + " ";
  	if (vol.getChaptersInBook(this.book) > 1) {
  		if (!AppSingleton.isRTL(result)) {
    		result += this.chapter + ":" + this.verse;
  		} else {
  			result += this.verse + ":" + this.chapter;
  		}
  	} else {
  		result += this.verse;
  	}
  	return result;
  }

	/**
	 * The URI carries no volume, so referenceWithUri resolves it against the current volume.
	 */
	public String toURI() {
		return "bible://" + this.book + "/" + this.chapter + "/" + this.verse;
  }
  
	public void updateVerse(int aVerse) {
    this.verse = aVerse;
  }
  
	/**
	 * A null ref gives -1 from compareBookChapter, so the verse comparison is never reached for
	 * it.
	 */
	private int compareBookChapterVerse(Reference ref) {
	  int result = this.compareBookChapter(ref);
	  if ((result == 0) && (this.verse < ref.verse)) {
	    result = -1;
	  } else if ((result == 0) && (this.verse > ref.verse)) {
	    result = 1;
	  }
	  return result;
	}

	private void initWithString(String string, boolean strict) {
		if (strict) {
	    this.verse = -1;
	    this.chapter = -1; 
	    this.book = -1; 
		}
		if (string == null) {
			return;
		}
		// Only the first passage is kept; the cuts at comma, hyphen and semicolon turn "John
		// 3:16-18, 4:1" into "John 3:16".
		if (string.contains(",")) {
  		int index = string.indexOf(',');
  		string = string.substring(0, index);
  	}
		if (string.contains("-")) {
  		int index = string.indexOf('-');
  		string = string.substring(0, index);
  	}
		if (string.contains(";")) {
  		int index = string.indexOf(';');
  		string = string.substring(0, index);
  	}
    this.volume = AppSingleton.getReference().volume; 
    // The multi-word name becomes one token so that the \w+ patterns match it, and it is restored
    // before the book lookup.
    string = string.trim().replace("Song of Solomon", "song_of_solomon").replace("bible://", "");			// SoS fix
    String book = null;
    Matcher matcher;
		boolean parsed = false;
		// 1 Jan 1:1
		matcher = re_numBookChapterVerse.matcher(string);
		if (matcher.matches()) {
			parsed = true;
			book = matcher.group(1) + " " + matcher.group(2);
			this.chapter = Integer.parseInt(matcher.group(3));
			this.verse = Integer.parseInt(matcher.group(4));
		}
		// Jan 1:1
		if (!parsed) {
	  	matcher = re_bookChapterVerse.matcher(string);
			if (matcher.matches()) {
				parsed = true;
				book = matcher.group(1);
  			this.chapter = Integer.parseInt(matcher.group(2));
				this.verse = Integer.parseInt(matcher.group(3));
			}
		}
		// 1 Jan 1
		if (!parsed) {
			matcher = re_numBookChapter.matcher(string);
			if (matcher.matches()) {
				parsed = true;
				book = matcher.group(1) + " " + matcher.group(2);
  			this.chapter = Integer.parseInt(matcher.group(3));
				this.verse = 1;
			}
		}
		// Jan 1
		if (!parsed) {
			matcher = re_bookNumber.matcher(string);
			if (matcher.matches()) {
				parsed = true;
				book = matcher.group(1);
  			this.chapter = Integer.parseInt(matcher.group(2));
				this.verse = 1;
	  		// For a one-chapter book, the number is taken as a verse: "Jude 5" gives chapter 1,
	  		// verse 5. The current volume must be a Bible for this cast.
	  		Bible theBible = (Bible)AppSingleton.getReference().volume;
				int bookId = theBible.getBookId(book);
				if (theBible.getChaptersInBook(bookId) == 1) {
					this.verse = this.chapter;
					this.chapter = 1;
		    }
			}
		}
		// 1 Jan
		if (!parsed) {
			matcher = re_numBook.matcher(string);
			if (matcher.matches()) {
				parsed = true;
				book = matcher.group(1) + " " + matcher.group(2);
				this.chapter = 1;
				this.verse = 1;
			}
		}
		// The book-less forms take the book, and for a bare range also the chapter, from the
		// current reference.
		if (this.volume != null) {
			// 1:1
			if (!parsed) {
				matcher = re_chapterVerse.matcher(string);
				if (matcher.matches()) {
					parsed = true;
					book = this.volume.getBookName(AppSingleton.getReference().book);
					this.chapter = Integer.parseInt(matcher.group(1));
					this.verse = Integer.parseInt(matcher.group(2));
				}
			}
			// 1-5
			if (!parsed) {
				matcher = re_range.matcher(string);
				if (matcher.matches()) {
					parsed = true;
					book = this.volume.getBookName(AppSingleton.getReference().book);
					this.chapter = AppSingleton.getReference().chapter;
					this.verse = Integer.parseInt(matcher.group(1));
				}
			}
			// 1
			if (!parsed) {
				matcher = re_number.matcher(string);
				if (matcher.matches()) {
					parsed = true;
					book = this.volume.getBookName(AppSingleton.getReference().book);
					this.chapter = Integer.parseInt(string);
					this.verse = 1;
				}
			}
		}
		// Jan
		if (!parsed) {
			matcher = re_book.matcher(string);
			if (matcher.matches()) {
				parsed = true;
				book = matcher.group(1);
				this.chapter = 1;
				this.verse = 1;
			}
		}
		// The chapter is clamped into 1 through the book's chapter count; for example, chapter 200
		// of a 50-chapter book becomes 50. Lookup errors are only logged.
		if (parsed) {
			this.book = AppSingleton.getReference().getBible().getBookId(book.replace("song_of_solomon", "Song of Solomon"));
	  	try {
				int numChapters = ((Bible)AppSingleton.getReference().volume).getChaptersInBook(this.book);
	    	if (this.chapter < 1) {
	        this.chapter = 1;
	      } else if (this.chapter > numChapters) {
	        this.chapter = numChapters;
	      }
	    } catch (Exception exp) {
				Log.d("Lanmeria", "Error in reference w/book num " + exp.getMessage());
			}
	  } else if (this.volume.isBible()) {
	  	Bible theBible = (Bible)this.volume;
			String[] books = theBible.getBookNames();
	    int length = books.length;
			for (int index = 0; index < length; index++) {
				String aBook = books[index];
				if (string.startsWith(aBook)) {
					this.book = theBible.getBookId(aBook);
	        this.verse = 1;
			    this.chapter = 1;
			    if (string.trim().length() > aBook.length()) {		/* Arabic-Indic digits are converted to ASCII digits before parsing the rest */
			    	String otherText = string.replace("\u0661", "1").replace("\u0662", "2").replace("\u0663", "3").replace("\u0664", "4").replace("\u0665", "5").replace("\u0666", "6").replace("\u0667", "7").replace("\u0668", "8").replace("\u0669", "9").replace("\u0660", "0");
			    	Reference ref = new Reference(otherText.substring(aBook.length()).trim());
			    	if (ref.book != -1) {
			    		this.chapter = ref.chapter;
				      this.verse = ref.verse;
			    	} else {
			    		this.book = -1;
			    	}
			    }
			    break;
				}
			}
	  }
	}

	/**
	 * Book-number prefixes are limited to digits 1 to 3. re_bookChapterVerse and re_chapterVerse
	 * accept and ignore trailing text.
	 */
	private static final Pattern re_numBookChapterVerse  = Pattern.compile("^([1-3]+)\\s+(\\w+)\\s+([0-9]+):([0-9]+)$");
	private static final Pattern re_bookChapterVerse  = Pattern.compile("^(\\w+)\\s+([0-9]+):([0-9]+)([-0-9,:]*)$");
	private static final Pattern re_chapterVerse = Pattern.compile("^([0-9]+):([0-9]+).*$");
	private static final Pattern re_range = Pattern.compile("^([0-9]+)-([0-9]+)$");
	private static final Pattern re_number = Pattern.compile("^([0-9]+)$");
	private static final Pattern re_numBook = Pattern.compile("^([1-3]+)\\s+(\\w+)$");
	private static final Pattern re_book = Pattern.compile("^(\\w+)$");
	private static final Pattern re_bookNumber = Pattern.compile("^(\\w+)\\s+([0-9]+)$");
	private static final Pattern re_numBookChapter = Pattern.compile("^([1-3]+)\\s+(\\w+)\\s+([0-9]+)$");

	/**
	 * Orders by book, chapter and verse; the volume and endVerse play no part.
	 */
	@Override
	public int compareTo(Reference another) {
		return this.compareBookChapterVerse(another);
	}
}
