/*
 * Serves one Bible volume, either from its local SQLite tables through rawQuery or, for remote
 * volumes, from per-chapter JSON fetched with Http and held in a shared stream cache. The
 * chaptersVerses map is the single source for book order and chapter and verse counts, so every
 * navigation method reads from it. For a local file the constructor fills that map at once; for a
 * streamed Bible, areBooksInitialized starts a background task that fills it and keeps returning
 * false until it arrives. getChapterHtml merges footnotes, cross references and Strong's tags into
 * the reading page, and searchFor turns a query into SQL over the words or verseStrongs tables.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.lanmeria.bible.util.Http;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Bible volume: verse text, chapter and verse counts, book order, footnotes, cross references
 * and search. Local volumes read the tables of their SQLite file (src/main/sample/schema.sql);
 * remote ones read the chapter JSON of the server ("chapter", "verses", "footnotes", "xrefs")
 * through the stream cache, and their counts from "chaptersVerses" in booknames.json.
 */
public class Bible extends Volume {

    /** Book id to verse counts: get(book).length chapters, get(book)[chapter - 1] verses. */
    public SparseArray<int[]> chaptersVerses = new SparseArray<int[]>();

    /**
     * Set in the task's constructor and cleared in onPostExecute, so repeated calls to
     * areBooksInitialized start at most one download at a time; it is cleared after a failure too,
     * so a later call tries again.
     */
    private boolean loadingCounts = false;

    /**
     * The file must open before any query runs, and counts are built only when isBible holds;
     * otherwise chaptersVerses stays empty.
     */
    public Bible(int volumeId, File dbFile) {
        super(volumeId, dbFile.getPath());
        openVolume();
        // openVolume clears path when the file cannot be opened.
        if (path == null)
            throw new IllegalStateException("Unable to open " + dbFile.getPath());
        if (isBible())
            chaptersVerses = localChaptersVerses();
    }

    /** A volume without a local file (streamed, or the offline placeholder). */
    public Bible(int id, String name, String abbreviation, String language, int version) {
        // No path is set, so the counts stay empty here and are filled later by
        // LoadChaptersVersesTask when areBooksInitialized sees a remote Bible.
        super(id, null);
        this.name = name;
        this.abbreviation = abbreviation;
        this.language = language;
        this.version = version;
    }

    /**
     * One grouped query gives the highest verse number of each chapter, taken as its verse count;
     * rows (1,1,31) and (1,2,25) become book 1 -> [31, 25].
     */
    private SparseArray<int[]> localChaptersVerses() {
        SparseArray<ArrayList<Integer>> books = new SparseArray<ArrayList<Integer>>();
        Cursor c = rawQuery("select book, chapter, max(verse) from verses group by book, chapter order by book, chapter");
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ArrayList<Integer> chapters = books.get(c.getInt(0));
                if (chapters == null) {
                    chapters = new ArrayList<Integer>();
                    books.put(c.getInt(0), chapters);
                }
                // Chapters are numbered from 1 without gaps.
                while (chapters.size() < c.getInt(1))
                    chapters.add(0);
                // Any chapter missing from the table keeps the 0 the padding put there; if chapter
                // 3 arrives while the list holds one entry, two zeros are added and index 2 is
                // set.
                chapters.set(c.getInt(1) - 1, c.getInt(2));
                c.moveToNext();
            }
            c.close();
        }
        // SparseArray keeps its keys in ascending order, so keyAt walks the books in id order,
        // which the book-order methods below rely on.
        SparseArray<int[]> counts = new SparseArray<int[]>();
        for (int i = 0; i < books.size(); i++) {
            ArrayList<Integer> chapters = books.valueAt(i);
            int[] verses = new int[chapters.size()];
            for (int j = 0; j < verses.length; j++)
                verses[j] = chapters.get(j);
            counts.put(books.keyAt(i), verses);
        }
        return counts;
    }

    @Override
    public boolean areBooksInitialized() {
        boolean ready = super.areBooksInitialized();
        // A streamed Bible also needs its counts before navigation can use it.
        if (isRemote() && isBible() && identifier != DUMMY_ID && chaptersVerses.size() == 0) {
            // Returns false on every call while the counts are empty, even when the superclass is
            // ready, so callers must ask again after the task finishes.
            if (!loadingCounts)
                new LoadChaptersVersesTask().executeOnExecutor(AppSingleton.getExecutor());
            return false;
        }
        return ready;
    }

    private class LoadChaptersVersesTask extends AsyncTask<Void, Void, Void> {

        LoadChaptersVersesTask() {
            loadingCounts = true;
        }

        protected Void doInBackground(Void... params) {
            try {
                // booknames.json maps each book id, as a string key, to an array of verse counts
                // per chapter.
                JSONObject obj = (JSONObject) Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/" + identifier + "/chapters/booknames.json.gz");
                if (obj != null && obj.has("chaptersVerses")) {
                    JSONObject byBook = obj.getJSONObject("chaptersVerses");
                    SparseArray<int[]> counts = new SparseArray<int[]>();
                    for (Iterator<String> iter = byBook.keys(); iter.hasNext();) {
                        String k = iter.next();
                        JSONArray a = byBook.getJSONArray(k);
                        int[] verses = new int[a.length()];
                        for (int i = 0; i < verses.length; i++)
                            verses[i] = a.getInt(i);
                        counts.put(Integer.parseInt(k), verses);
                    }
                    // The map is assigned only after it is fully built, so readers see either the
                    // old map or the complete new one, never a partly filled one.
                    chaptersVerses = counts;
                }
            } catch (Exception e) {
                // Any failure, whether network, cast or parse, is only logged; chaptersVerses
                // stays as it was and the next areBooksInitialized call starts a new download.
                Log.d("BibleApp", "Exception in Bible.java loading chapter counts " + e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void v) {
            // Runs on the main thread after doInBackground, whether or not the download succeeded.
            loadingCounts = false;
        }
    }

    // book order: the books this volume holds, in id order

    @Override
    public int getFirstBook() {
        // keyAt(0) is the smallest book id; 0 means no counts are loaded yet, for example a
        // streamed volume still waiting for its download.
        return chaptersVerses.size() > 0 ? chaptersVerses.keyAt(0) : 0;
    }

    @Override
    public int getLastBook() {
        return chaptersVerses.size() > 0 ? chaptersVerses.keyAt(chaptersVerses.size() - 1) : 0;
    }

    @Override
    public boolean isFirstBook(int book) {
        // Every id at or below the first book counts as first, so a caller stepping backwards
        // stops there.
        return book <= getFirstBook();
    }

    @Override
    public boolean isLastBook(int book) {
        return book >= getLastBook();
    }

    /** The nearest book before the given id, or 0 when there is none. */
    @Override
    public int getBookBefore(int book) {
        // With books 1, 2 and 5, book 5 gives 2 and book 1 gives 0; the loop stops at the first
        // key that is not below book.
        int before = 0;
        for (int i = 0; i < chaptersVerses.size() && chaptersVerses.keyAt(i) < book; i++)
            before = chaptersVerses.keyAt(i);
        return before;
    }

    /** The nearest book after the given id, or 0 when there is none. */
    @Override
    public int getBookAfter(int book) {
        // With books 1, 2 and 5, book 2 gives 5 and book 5 gives 0.
        for (int i = 0; i < chaptersVerses.size(); i++) {
            if (chaptersVerses.keyAt(i) > book)
                return chaptersVerses.keyAt(i);
        }
        return 0;
    }

    @Override
    public int getChaptersInBook(int book) {
        int[] verses = chaptersVerses.get(book);
        return verses != null ? verses.length : 0;
    }

    public int getVersesInBookAndChapter(int book, int chapter) {
        int[] verses = chaptersVerses.get(book);
        // Chapter is 1-based; an unknown book or a chapter outside 1..length gives 0 rather than
        // throwing.
        return (verses != null && chapter >= 1 && chapter <= verses.length) ? verses[chapter - 1] : 0;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    /** The abbreviation without the trailing "+" that marks a volume tagged with Strong's numbers. */
    public String getAbbreviationNoStrongs() {
        // For example "ABC+" becomes "ABC"; a null abbreviation is returned as it is.
        if (abbreviation != null && abbreviation.endsWith("+"))
            return abbreviation.substring(0, abbreviation.length() - 1);
        return abbreviation;
    }

    // stream cache

    private ArrayList<StreamCacheObject> streamCache() {
        // Lookup and insertion happen as one step under the Volume.class lock, so concurrent
        // callers for the same identifier get the same list.
        synchronized (Volume.class) {
            ArrayList<StreamCacheObject> cache = streamDataCache.get(identifier);
            if (cache == null) {
                cache = new ArrayList<StreamCacheObject>();
                streamDataCache.put(identifier, cache);
            }
            return cache;
        }
    }

    /** Keeps the last chapters fetched, so their verses and notes need no second download. */
    public void saveToStreamCache(int book, int chapter, JSONObject chapterJson) {
        ArrayList<StreamCacheObject> cache = streamCache();
        synchronized (cache) {
            // Any older copy of this chapter is removed first, walking backwards so indexes stay
            // valid while removing.
            for (int i = cache.size() - 1; i >= 0; i--) {
                if (cache.get(i).book == book && cache.get(i).chapter == chapter)
                    cache.remove(i);
            }
            // At 20 entries the oldest, at index 0, is dropped; a chapter saved again moves to the
            // end, but a cache hit in getChapterJson does not reorder.
            if (cache.size() >= 20)
                cache.remove(0);
            StreamCacheObject o = new StreamCacheObject();
            o.book = book;
            o.chapter = chapter;
            o.json = chapterJson;
            cache.add(o);
        }
    }

    private JSONObject getChapterJson(int book, int chapter) {
        ArrayList<StreamCacheObject> cache = streamCache();
        // Only the lookup holds the list's lock; the download runs outside it, and if two threads
        // fetch the same chapter, the second save replaces the first copy.
        synchronized (cache) {
            for (StreamCacheObject o : cache) {
                if (o.book == book && o.chapter == chapter)
                    return o.json;
            }
        }
        // Book 43, chapter 3 is fetched from .../chapters/43_3.json.gz; a null result is not
        // cached, so the next call downloads again.
        JSONObject json = (JSONObject) Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/" + identifier + "/chapters/" + book + "_" + chapter + ".json.gz");
        if (json != null)
            saveToStreamCache(book, chapter, json);
        return json;
    }

    private String getChapterJsonString(int book, int chapter, String key, int number) {
        JSONObject json = getChapterJson(book, chapter);
        if (json == null)
            return null;
        // The "verses" and "footnotes" objects are keyed by number as a string; optString with a
        // null fallback yields null when the number is absent.
        JSONObject values = json.optJSONObject(key);
        return values != null ? values.optString("" + number, null) : null;
    }

    // text

    /** Plain text of one verse, "" when the volume does not hold it. */
    public String getVerse(int book, int chapter, int verse) {
        String text = null;
        if (isRemote()) {
            text = getChapterJsonString(book, chapter, "verses", verse);
        } else {
            Cursor c = rawQuery("select text from verses where book = ? and chapter = ? and verse = ?", new String[] { "" + book, "" + chapter, "" + verse });
            if (c != null) {
                if (c.moveToFirst())
                    text = c.getString(0);
                c.close();
            }
        }
        // Never returns null, which searchFor relies on when it passes the result to searchForm.
        return text != null ? text : "";
    }

    /** Text of footnote number footnoteNumber of a chapter, or null. */
    public String getFootnote(int book, int chapter, int footnoteNumber) {
        // Remote and local paths both return null when the footnote is absent.
        if (isRemote())
            return getChapterJsonString(book, chapter, "footnotes", footnoteNumber);
        String text = null;
        Cursor c = rawQuery("select text from footnotes where book = ? and chapter = ? and number = ?", new String[] { "" + book, "" + chapter, "" + footnoteNumber });
        if (c != null) {
            if (c.moveToFirst())
                text = c.getString(0);
            c.close();
        }
        return text;
    }

    /** Cross references of one verse, in this volume. */
    public Reference[] getXrefs(int book, int chapter, int verse) {
        ArrayList<Reference> refs = new ArrayList<Reference>();
        if (isRemote()) {
            JSONObject json = getChapterJson(book, chapter);
            JSONObject xrefs = json != null ? json.optJSONObject("xrefs") : null;
            JSONArray targets = xrefs != null ? xrefs.optJSONArray("" + verse) : null;
            // Each target is "book/chapter/verse".
            for (int i = 0; targets != null && i < targets.length(); i++) {
                // "43/3/16" gives book 43, chapter 3, verse 16; entries that do not split into
                // three parts are skipped.
                String[] bcv = targets.optString(i).split("/");
                if (bcv.length == 3)
                    refs.add(Reference.referenceWithBookChapterVerseVolume(Integer.parseInt(bcv[0]), Integer.parseInt(bcv[1]), Integer.parseInt(bcv[2]), this));
            }
        } else {
            // Ordering by rowid keeps the references in the order the table stores them.
            Cursor c = rawQuery("select toBook, toChapter, toVerse from xrefs where book = ? and chapter = ? and verse = ? order by rowid", new String[] { "" + book, "" + chapter, "" + verse });
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    refs.add(Reference.referenceWithBookChapterVerseVolume(c.getInt(0), c.getInt(1), c.getInt(2), this));
                    c.moveToNext();
                }
                c.close();
            }
        }
        return refs.toArray(new Reference[refs.size()]);
    }

    /**
     * The chapter body for the reading page, or null when the volume does not hold it. Remote
     * volumes deliver it as "chapter" of their chapter JSON; local ones build it from their tables:
     * one &lt;div class="v" id="N"&gt; per verse starting with &lt;span class="vno" v="0"&gt;N&lt;/span&gt;
     * (verse 1: &lt;span class="cno" v="0"&gt;chapter&lt;/span&gt;), each word in a &lt;span&gt;,
     * Strong's-tagged words as &lt;span class="xref" href="H1234_word"&gt;, then the footnote links
     * &lt;sup class="fn"&gt;&lt;span class="fnot" href="book_chapter_number"&gt;a&lt;/span&gt;&lt;/sup&gt; and a
     * cross-reference link &lt;sup class="xr"&gt;&lt;span class="xref" href="book_chapter_verse"&gt;+&lt;/span&gt;&lt;/sup&gt;.
     */
    public String getChapterHtml(int book, int chapter) {
        if (isRemote()) {
            JSONObject json = getChapterJson(book, chapter);
            return json != null ? json.optString("chapter", null) : null;
        }

        String[] args = new String[] { "" + book, "" + chapter };
        // Verse number to the HTML appended after that verse's words; footnote links come first
        // because they are queried before cross references.
        SparseArray<StringBuilder> links = new SparseArray<StringBuilder>();
        Cursor c = rawQuery("select verse, number from footnotes where book = ? and chapter = ? order by number", args);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                StringBuilder sb = links.get(c.getInt(0));
                if (sb == null)
                    links.put(c.getInt(0), sb = new StringBuilder());
                sb.append("<sup class=\"fn\"><span class=\"fnot\" href=\"").append(book).append('_').append(chapter).append('_').append(c.getInt(1))
                        .append("\">").append((char) ('a' + (c.getInt(1) - 1) % 26)).append("</span></sup>");
                c.moveToNext();
            }
            c.close();
        }
        // distinct yields one "+" link per verse, however many cross references it has.
        c = rawQuery("select distinct verse from xrefs where book = ? and chapter = ?", args);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                StringBuilder sb = links.get(c.getInt(0));
                if (sb == null)
                    links.put(c.getInt(0), sb = new StringBuilder());
                sb.append("<sup class=\"xr\"><span class=\"xref\" href=\"").append(book).append('_').append(chapter).append('_').append(c.getInt(0)).append("\">+</span></sup>");
                c.moveToNext();
            }
            c.close();
        }
        // verse -> tagged word -> "H1;G2"
        SparseArray<HashMap<String, String>> tagged = new SparseArray<HashMap<String, String>>();
        c = rawQuery("select verse, word, strongs from verseStrongs where book = ? and chapter = ? order by rowid", args);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                HashMap<String, String> words = tagged.get(c.getInt(0));
                if (words == null)
                    tagged.put(c.getInt(0), words = new HashMap<String, String>());
                String codes = words.get(c.getString(1));
                // A word tagged more than once in a verse has its codes joined with ";", in rowid
                // order.
                words.put(c.getString(1), codes == null ? c.getString(2) : codes + ";" + c.getString(2));
                c.moveToNext();
            }
            c.close();
        }

        StringBuilder html = new StringBuilder();
        c = rawQuery("select verse, text from verses where book = ? and chapter = ? order by verse", args);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int verse = c.getInt(0);
                html.append("<div class=\"v\" id=\"").append(verse).append("\">");
                if (verse == 1)
                    html.append("<span class=\"cno\" v=\"0\">").append(chapter).append("</span>");
                else
                    html.append("<span class=\"vno\" v=\"0\">").append(verse).append("</span>");
                HashMap<String, String> words = tagged.get(verse);
                // The text is split on single spaces; the empty tokens left by doubled spaces are
                // skipped.
                for (String token : c.getString(1).split(" ")) {
                    if (token.length() == 0)
                        continue;
                    // Strips punctuation but keeps letters, digits and apostrophes, so "light,"
                    // becomes "light", the key into the tagged words and the text put in href.
                    String bare = token.replaceAll("[^\\p{L}\\p{N}']", "");
                    // Only the first occurrence of a tagged word carries its numbers.
                    String codes = words != null ? words.remove(bare) : null;
                    // Removing the entry on first use makes every later occurrence of the same
                    // word in this verse a plain span.
                    if (codes != null)
                        html.append("<span class=\"xref\" href=\"").append(codes).append('_').append(bare).append("\">");
                    else
                        html.append("<span>");
                    // Only the displayed token is HTML-escaped and keeps its punctuation; each
                    // span is followed by a space.
                    html.append(TextUtils.htmlEncode(token)).append("</span> ");
                }
                if (links.get(verse) != null)
                    html.append(links.get(verse));
                html.append("</div>");
                c.moveToNext();
            }
            c.close();
        }
        // null when the verses table holds no rows for this chapter, matching the remote path.
        return html.length() > 0 ? html.toString() : null;
    }

    // search

    /** Lower case, accents removed when normalize is set, and every other character a space. */
    private String searchForm(String s) {
        // A curly apostrophe becomes a straight one so both spellings match; with normalize set,
        // "Café’s" becomes "cafe's".
        String string = s.toLowerCase(Locale.ENGLISH).replace("’", "'");
        if (normalize)
            string = Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Latin volumes keep ASCII letters, digits and apostrophes; others keep letters of any
        // script only, so digits and apostrophes become spaces there.
        if (latinBased)
            string = string.replaceAll("[^ a-zA-Z'0-9]", " ");
        else
            string = string.replaceAll("\\P{L}", " ");
        return string.replaceAll("\\s+", " ").trim();
    }

    /**
     * Verses holding every word of query (each word as a prefix of a word of the verse), the exact
     * phrase when query is quoted, or the Strong's number "H1234"/"G1234". filter: -1 all, -2 Old
     * Testament, -3 New Testament, above 0 one book. Returns [] without hits, else a header
     * element followed by the hits. searchWords receives the words to show in bold.
     */
    public SearchResult[] searchFor(String query, int filter, ArrayList<String> searchWords) {
        ArrayList<SearchResult> results = new ArrayList<SearchResult>();
        if (isRemote())
            return new SearchResult[0];

        // Book ids below 47 form the Old Testament filter; the filter text and its argument are
        // added again to every intersected subquery.
        String filterSql = "";
        ArrayList<String> filterArgs = new ArrayList<String>();
        if (filter == -2) {
            filterSql = " and book < 47";
        } else if (filter == -3) {
            filterSql = " and book >= 47";
        } else if (filter > 0) {
            filterSql = " and book = ?";
            filterArgs.add("" + filter);
        }

        String q = query.trim();
        String sql;
        ArrayList<String> args = new ArrayList<String>();
        String phrase = null;
        // A Strong's query reads verseStrongs and also returns the tagged word, so matched words
        // can be highlighted; "h430" is looked up as "H430".
        if (q.matches("[HhGg][0-9]+")) {
            sql = "select book, chapter, verse, word from verseStrongs where strongs = ?" + filterSql + " order by book, chapter, verse";
            args.add(q.toUpperCase(Locale.ENGLISH));
            args.addAll(filterArgs);
        } else {
            if (q.startsWith("\"") || q.startsWith("'")) {
                // In Latin volumes searchForm turns a double quote into a space but keeps a single
                // quote, so those are stripped by hand; "'in the beginning'" becomes "in the
                // beginning".
                phrase = searchForm(q);
                if (phrase.startsWith("'"))
                    phrase = phrase.substring(1);
                if (phrase.endsWith("'"))
                    phrase = phrase.substring(0, phrase.length() - 1);
                phrase = phrase.trim();
            }
            String string = phrase != null ? phrase : searchForm(q);
            if (string.endsWith("'"))
                string = string.substring(0, string.length() - 1);
            // A query reduced to nothing by the cleaning returns no hits rather than matching
            // every row.
            if (string.length() == 0)
                return new SearchResult[0];
            StringBuilder sb = new StringBuilder();
            for (String word : string.split(" ")) {
                if (sb.length() > 0)
                    sb.append(" intersect ");
                sb.append("select book, chapter, verse, null from words where word like ?").append(filterSql);
                // Words longer than one character match as prefixes, "lov" becoming "lov%"; a
                // single character must match a whole word.
                args.add(word.length() > 1 ? word + "%" : word);
                args.addAll(filterArgs);
                // In phrase mode only the full phrase is added for bold, not its separate words.
                if (phrase == null && !searchWords.contains(word))
                    searchWords.add(word);
            }
            if (phrase != null)
                searchWords.add(phrase);
            // The positional order applies to the whole intersect result, sorting hits by book,
            // chapter and verse.
            sql = sb.append(" order by 1, 2, 3").toString();
        }

        Cursor c = rawQuery(sql, args.toArray(new String[args.size()]));
        if (c != null) {
            SearchResult last = null;
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int book = c.getInt(0), chapter = c.getInt(1), verse = c.getInt(2);
                // Column 3 is the tagged word on the Strong's path and null on the word path.
                if (!c.isNull(3)) {
                    String word = c.getString(3).toLowerCase(Locale.ENGLISH);
                    if (!searchWords.contains(word))
                        searchWords.add(word);
                }
                // The Strong's query can return one row per tagged word in a verse; comparing with
                // the last hit added keeps one result per verse.
                boolean add = last == null || last.book != book || last.chapter != chapter || last.verse != verse;
                if (add && phrase != null)
                    add = (" " + searchForm(getVerse(book, chapter, verse)) + " ").contains(" " + phrase);
                if (add) {
                    last = SearchResult.referenceWithBookChapterVerseVolume(book, chapter, verse, this);
                    last.normalize = normalize;
                    results.add(last);
                }
                c.moveToNext();
            }
            c.close();
        }

        if (results.size() == 0)
            return new SearchResult[0];
        // Row 0 of the result list is its header.
        SearchResult header = SearchResult.referenceWithBookChapterVerseVolume(0, 0, 0, this);
        header.normalize = normalize;
        results.add(0, header);
        return results.toArray(new SearchResult[results.size()]);
    }
}
