/*
 * Tracks how long each Bible chapter, callout set, study-note set, HTML or other resource and
 * audio source is in view, and adds those seconds per day to the heatmap table. Callers report
 * start and stop events through static methods that add entries to a shared map keyed by volume
 * and item id, or flag entries for removal. A timer task, started by init, runs every second and
 * checks those entries against the dialog flag and the activity's view mode, pausing hidden ones.
 * Whenever visibility changes, it splits elapsed time among visible items by character count. The
 * resulting WriteItems go to a background task that adds the seconds to any existing row for the
 * same volume, item, date and inSub flag; every start and stop method does nothing until init has
 * created the instance.
 */
package com.lanmeria.bible.heatmap;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.User;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Prefs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Heatmap {
    private static Heatmap instance=null;

    /**
     * Character count assumed for an other-resource item; getCharCountItem returns it whenever the
     * volume's JSON file has loaded.
     */
    private static final int HEATMAP_DEFAULT_CHARS_IN_ITEM      = 1020;
    /**
     * Longest stretch an other-resource item is credited at once in view mode 0: older items are
     * flagged for removal and their start time is clamped to 60 s ago.
     */
    private static final int HEATMAP_DEFAULT_SECONDS            = 60;
    /**
     * Integer division: 1020 / 60 = 17.
     */
    private static final int HEATMAP_DEFAULT_CHARS_PER_SECOND   = HEATMAP_DEFAULT_CHARS_IN_ITEM/HEATMAP_DEFAULT_SECONDS;
    
    /**
     * View-mode values matched against MainActivity.getViewMode() in the timer task; each decides
     * which item types are hidden, and so paused, on a tick.
     */
    public static final int HIDE_EVERYTHING_EXCEPT_OTHER_RESOURCES    = 0;
    public static final int HIDE_BIBLES_AND_CALLOUTS            = 1;
    public static final int UNHIDE_EVERYTHING                   = 2;
    public static final int SHOW_ONLY_BIBLE_AND_CALLOUTS        = 3;

    /**
     * intValue returns the explicit code given to each constant; here it only appears in a log
     * message.
     */
    public enum HMItemType
    {
        HMItemTypeBibleText       (0),
        HMItemTypeCallouts        (1),
        HMItemTypeStudyNotes      (2),
        HMItemTypeHTMLResources   (3),
        HMItemTypeOtherResources  (4),
        HMItemTypeAudio           (5);

        private final int n;
        private HMItemType(int n) {
            this.n = n;
        }
        public int intValue() {
            return this.n;
        }
    }
    /**
     * Runs on the AppSingleton executor so the inserts happen off the timer thread; each tick
     * builds a new list for it.
     */
    private static class WriteHeapmapRecords extends AsyncTask<Void, Void, Void> {
        ArrayList<WriteItem> writeItems;

        WriteHeapmapRecords(ArrayList<WriteItem> writeItems) {
            this.writeItems = writeItems;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SQLiteDatabase db = AppSingleton.getHeatmapDB();
            if (db!=null) {
                // A single-item batch skips the explicit transaction.
                if (writeItems.size() > 1) {
                    db.execSQL("BEGIN TRANSACTION");
                }

                // Computed once per batch as an eight-digit yyyyMMdd integer with a US locale, so
                // every row in the batch gets the same date value.
                int intDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
                Volume volume;

                for (WriteItem writeItem : writeItems) {
                    volume = Volumes.getProduct(writeItem.volumeId);
                    // inSub becomes true only when all conditions hold: no unlimited access,
                    // premium access present, the volume exists and is premium, no free access for
                    // this volume and book, and no valid license for the volume. A flag already
                    // true is never cleared here.
                    if (!Licenses.hasUnlimitedAccess() && Licenses.hasPremiumAccess() && volume != null && volume.isPremium()
                            && !Licenses.hasFreeAccessToVolumeWithId(writeItem.volumeId, writeItem.bookId) && Licenses.getValidLicenses(writeItem.volumeId).size() == 0)
                        writeItem.inSub = true;
                    // Checked per item, so if the database is closed mid-batch the remaining items
                    // are skipped.
                    if (db.isOpen()) {
                        // Parameters 1–5 form the new row; 6–9 repeat the key for the subquery,
                        // which fetches seconds already stored for the same volume, item, date and
                        // inSub (0 when none). The written row thus holds the running total, e.g.
                        // 40 stored + 15 new = 55.
                        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO heatmap (volumeId, itemId, date, inSub, seconds) VALUES (?, ?, ?, ?, ? + coalesce((select seconds from heatmap WHERE volumeId = ? and itemId = ? and date = ? and inSub = ?), 0));");
                        stmt.bindLong(1, writeItem.volumeId);
                        stmt.bindLong(2, writeItem.itemId);
                        stmt.bindLong(3, intDate);
                        stmt.bindLong(4, writeItem.inSub ? 1 : 0);
                        stmt.bindLong(5, writeItem.seconds);
                        stmt.bindLong(6, writeItem.volumeId);
                        stmt.bindLong(7, writeItem.itemId);
                        stmt.bindLong(8, intDate);
                        stmt.bindLong(9, writeItem.inSub ? 1 : 0);
                        stmt.execute();
                        stmt.close();
                    }
                }

                // Same size test that opened the transaction decides whether to commit.
                if (writeItems.size() > 1 && db.isOpen())
                    db.execSQL("COMMIT");
            }
            return null;
        }
    }

    /**
     * Flag bits sit above the book and chapter bits, so callouts, study notes and the two TTS
     * kinds of one chapter get distinct item ids and rows; getBook and getChapter mask them off.
     */
    private static final int HEATMAP_STUDYNOTES_FLAG     = 0x02000000; // 33554432
    private static final int HEATMAP_CALLOUT_FLAG        = 0x01000000; // 16777216
    private static final int HEATMAP_DEVICE_TTS_FLAG     = 0x04000000; // 67108864
    private static final int HEATMAP_DEVICE_HQTTS_FLAG   = 0x08000000; //134217728

    /**
     * isHidden pauses timing, recordable turns true once the item has been visible over 5 s,
     * remove asks the next tick to flush and drop it, and startTime marks the start of the
     * interval not yet written.
     */
    private static class HeatmapItem {
        int volumeId;
        int bookId;
        int itemId;
        HMItemType type;
        int charCount; // Not calculated for audio items
        boolean isHidden;
        boolean inSub;
        boolean recordable;
        boolean remove;
        long startTime;
    }
    /**
     * Fields are copied at creation, so a later startTime reset on the HeatmapItem does not reach
     * the queued write; the writer may still set inSub to true.
     */
    private static class WriteItem {
        int volumeId;
        int bookId;
        int itemId;
        long seconds;
        boolean inSub;

        WriteItem(HeatmapItem item, long seconds) {
            this.volumeId = item.volumeId;
            this.bookId = item.bookId;
            this.itemId = item.itemId;
            this.inSub = item.inSub;
            this.seconds = seconds;
        }
    }

    /**
     * Keyed "volumeId_itemId", so one entry per item per volume. Both the static entry points and
     * the timer task read and change it.
     */
    private final HashMap<String,HeatmapItem>activeItems=new HashMap<>();

    /**
     * While true, each tick hides every non-audio item regardless of view mode.
     */
    private boolean showingDialog=false;

    /**
     * First tick one second after construction, then every second, on the Timer's own thread.
     */
    private Heatmap(SQLiteDatabase mainDB) {
        Timer timer = new Timer();
        timer.schedule(new HeatmapTimerTask(), 1000, 1000);
    }

    /**
     * Reads json[key][book] as an array indexed by chapter − 1. A missing book or a chapter past
     * the end gives 0; chapter 0 makes getInt(-1) throw, which is caught and also gives 0.
     */
    private static int getCharCountBookChapter(JSONObject json, String bookChapterKey, int book, int chapter) {
        int charCount=0;
        try {
            JSONObject chapters = json.getJSONObject(bookChapterKey);

            if (chapters.has(""+book)) {
                JSONArray chapterArr = chapters.getJSONArray(""+book);
                int ttlChapters = chapterArr.length();
                if (ttlChapters>chapter-1)
                    charCount = chapterArr.getInt(chapter-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return charCount;
    }
    /**
     * Reads <temp>/heatmap/<volumeId>.json on every call; a missing file, a parse error or a
     * non-object top value all give null.
     */
    private static JSONObject charCountJSON(int volumeId) {
        JSONObject json=null;
        try {
            File file = new File(Disk.getTempFolder() + "/heatmap", volumeId + ".json");
            if (file.exists())
                json = (JSONObject) new JSONTokener(AppSingleton.readFile(file)).nextValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
    /**
     * Example: 0x01002B03 & 0xFF00 = 0x2B00, shifted right 8 gives book 43; flag bits are masked
     * off.
     */
    private static int getBook(int itemId) {
        return (itemId & 0x0000FF00) >> 8;
    }
    /**
     * Removes every row in one transaction; works even before init.
     */
    public static void clear() {
        SQLiteDatabase mainDB = AppSingleton.getHeatmapDB();
        if (mainDB!=null) {
            mainDB.execSQL("BEGIN TRANSACTION");
            mainDB.execSQL("DELETE FROM heatmap");
            mainDB.execSQL("COMMIT");
        }
    }
    /**
     * Low 8 bits only, so a chapter above 255 would not round-trip.
     */
    private static int getChapter(int itemId) {
        return itemId & 0x000000FF;
    }
    private static int getCharCountItem(int itemId, HMItemType itemType, int volumeId) {
        return getCharCountItem(itemId, itemType, charCountJSON(volumeId));
    }
    /**
     * A null json gives 0 for every type, other resources included. Book/chapter types only choose
     * a key here; the lookup after the switch runs only if json has that key. Audio reaches the
     * default branch and gives 0.
     */
    private static int getCharCountItem(int itemId, HMItemType itemType, JSONObject json) {
        int charCount=0;
        if (json!=null) {
            int book, chapter;
            String bookChapterKey=null;

            switch (itemType) {
                case HMItemTypeBibleText:
                    bookChapterKey = "chapters";
                    break;
                case HMItemTypeStudyNotes:
                    bookChapterKey = "study-notes";
                    break;
                case HMItemTypeCallouts:
                    bookChapterKey = "callouts";
                    break;
                case HMItemTypeHTMLResources:
                    try {
                        JSONObject resources = json.getJSONObject("resources");

                        if (resources.has(""+itemId))
                            charCount = resources.getInt(""+itemId);
                    } catch (Exception e) { e.printStackTrace(); }
                    break;
                case HMItemTypeOtherResources:
                    return HEATMAP_DEFAULT_CHARS_IN_ITEM;
                default:
                    Log.d("Lanmeria", "HMItemType not assigned "+itemType.intValue());
            }
            if (bookChapterKey!=null && json.has(bookChapterKey)) {
                book = getBook(itemId);
                chapter = getChapter(itemId);
                charCount = getCharCountBookChapter(json, bookChapterKey, book, chapter);
            }
        }
        return charCount;
    }
    /**
     * Example: book 43, chapter 3 gives 43 << 8 = 11008, then | 3 = 11011; book and chapter must
     * each fit in 8 bits.
     */
    private static int getItemIdBookChapter(int book, int chapter) {
        return (book << 8) | chapter;
    }
    private static int getItemIdCallouts(int book, int chapter) {
        // Example: 11011 | 0x01000000 = 16788227.
        return getItemIdBookChapter(book, chapter) | HEATMAP_CALLOUT_FLAG;
    }
    private static int getItemIdStudyNotes(int book, int chapter) {
        return getItemIdBookChapter(book, chapter) | HEATMAP_STUDYNOTES_FLAG;
    }

    public static void init(SQLiteDatabase mainDB) {
        if (instance==null)
            instance = new Heatmap(mainDB);
    }

    /**
     * Uses the current reference's book and chapter with book id 0; the audio_selection preference
     * picks the volume or flag that names the audio source.
     */
    public static void startedListening() {
        if (instance!=null) {
            Reference ref = AppSingleton.getReference();
            if (ref!=null) {
                int volumeId = AppSingleton.getVolumeID(ref.volume.identifier);
                int itemId = getItemIdBookChapter(ref.book, ref.chapter);

                // Mode 1 records under the audio volume instead of the text volume; modes 2 and 3
                // keep the text volume but OR in a TTS flag, so each kind has its own rows.
                switch (Prefs.intGet("audio_selection")) {
                    case 1: // audio book
                        volumeId = Prefs.intGet("audio_volume");
                        break;
                    case 2:	// high quality TTS
                        itemId |= HEATMAP_DEVICE_HQTTS_FLAG;
                        break;
                    case 3:	// device TTS
                        itemId |= HEATMAP_DEVICE_TTS_FLAG;
                        break;
                    default:
                        break;
                }
                instance.startedViewingItem(volumeId, 0, itemId, HMItemType.HMItemTypeAudio);
            }
        }
    }
    public static void startedShowingDialog() {
        if (instance!=null)
            instance.showingDialog=true;
    }
    public static void startedViewingBibleChapter(int volumeId, int book, int chapter) {
        if (instance!=null) {
            int itemId = getItemIdBookChapter(book, chapter);
            instance.startedViewingItem(volumeId, book, itemId, HMItemType.HMItemTypeBibleText);
            // Flags every other Bible-text item of the same volume for removal, so one chapter per
            // volume stays tracked and the next tick flushes the old one's time; the new item is
            // spared by the itemId test.
            for (HeatmapItem activeItem : instance.activeItems.values()) {
                if (activeItem.volumeId==volumeId && activeItem.itemId!=itemId && activeItem.type==HMItemType.HMItemTypeBibleText)
                    activeItem.remove = true;
            }
        }
    }
    public static void startedViewingCallouts(int volumeId, int book, int chapter) {
        if (instance!=null) {
            int itemId = getItemIdCallouts(book, chapter);
            instance.startedViewingItem(volumeId, book, itemId, HMItemType.HMItemTypeCallouts);
            // Same pattern as Bible chapters, applied to callout items.
            for (HeatmapItem activeItem : instance.activeItems.values()) {
                if (activeItem.volumeId==volumeId && activeItem.itemId!=itemId && activeItem.type==HMItemType.HMItemTypeCallouts)
                    activeItem.remove = true;
            }
        }
    }
    public static void startedViewingHTML(int volumeId, int resourceId) {
        if (instance!=null) {
            instance.startedViewingItem(volumeId, 0, resourceId, HMItemType.HMItemTypeHTMLResources);
        }
    }
    /**
     * Returns early when the key exists, so a repeated start keeps the original startTime and
     * flags. New items start visible and not yet recordable.
     */
    private void startedViewingItem(int volumeId, int bookId, int itemId, HMItemType itemType) {
        HeatmapItem heatmapItem;
        String key=volumeId+"_"+itemId;

        if (activeItems.containsKey(key))
            return;

        heatmapItem=new HeatmapItem();
        heatmapItem.volumeId=volumeId;
        heatmapItem.bookId=bookId;
        heatmapItem.itemId=itemId;
        heatmapItem.type=itemType;
        heatmapItem.charCount=0;
        heatmapItem.isHidden =false;
        heatmapItem.inSub =false;
        heatmapItem.startTime=SystemClock.elapsedRealtime();
        heatmapItem.recordable=false;
        activeItems.put(heatmapItem.volumeId+"_"+heatmapItem.itemId, heatmapItem);
    }
    public static void startedViewingOtherResource(int volumeId, int resourceId) {
        if (instance!=null)
            instance.startedViewingItem(volumeId,0,resourceId, HMItemType.HMItemTypeOtherResources);
    }
    public static void startedViewingStudyNotes(int volumeId, int book, int chapter) {
        if (instance!=null)
            instance.startedViewingItem(volumeId, book, getItemIdStudyNotes(book, chapter), HMItemType.HMItemTypeStudyNotes);
    }
    /**
     * Flags every audio item, whatever its volume or TTS flag.
     */
    public static void stoppedListening() {
        if (instance!=null) {
            for (HeatmapItem activeItem : instance.activeItems.values()) {
                if (activeItem.type==HMItemType.HMItemTypeAudio)
                    activeItem.remove=true;
            }
        }
    }
    public static void stoppedShowingDialog() {
        if (instance!=null)
            instance.showingDialog=false;
    }
    /**
     * Flags every item of the volume, audio included.
     */
    public static void stoppedViewingAllItems(int volumeId) {
        if (instance!=null) {
            for (HeatmapItem activeItem : instance.activeItems.values()) {
                if (activeItem.volumeId==volumeId)
                    activeItem.remove=true;
            }
        }
    }
    public static void stoppedViewingBibleChapter(int volumeId, int book, int chapter) {
        if (instance!=null)
            instance.stoppedViewingItem(volumeId, getItemIdBookChapter(book, chapter));
    }
    public static void stoppedViewingHTML(int volumeId, int resourceId) {
        if (instance!=null)
            instance.stoppedViewingItem(volumeId,resourceId);
    }
    private void stoppedViewingItem(int volumeId, int itemId) {
        HeatmapItem activeItem = this.activeItems.get(volumeId+"_"+itemId);
        if (activeItem!=null)
            activeItem.remove=true;
    }
    /**
     * Flags every other-resource item in any volume.
     */
    public static void stoppedViewingOtherResource() {
        if (instance!=null) {
            for (HeatmapItem item : instance.activeItems.values()) {
                if (item.type==HMItemType.HMItemTypeOtherResources)
                    item.remove=true;
            }
        }
    }
    public static void stoppedViewingOtherResource(int volumeId, int resourceId) {
        if (instance!=null)
            instance.stoppedViewingItem(volumeId, resourceId);
    }
    public static void stoppedViewingStudyNotes(int volumeId, int book, int chapter) {
        if (instance!=null)
            instance.stoppedViewingItem(volumeId, getItemIdStudyNotes(book, chapter));
    }

    private class HeatmapTimerTask extends TimerTask {
        /**
         * Removed items are added to visibleItems if still visible and dropped from the map.
         * Visible items are listed and hidden if setHidden. Hidden ones either stay hidden, losing
         * recordable, or are shown again with a new startTime. It returns true for removing a
         * visible item, hiding or unhiding, the events that trigger a write.
         */
        private boolean updateVisiblity(HeatmapItem act, boolean setHidden, ArrayList<HeatmapItem> visibleItems) {
            boolean foundAChange = false;

            if (act.remove) {
                if (!act.isHidden) {
                    visibleItems.add(act);
                    foundAChange = true;
                }
                activeItems.remove(act.volumeId + "_" + act.itemId);
            } else if (!act.isHidden) {
                // Listed before hiding, so time up to this tick is still split and written.
                visibleItems.add(act);
                if (setHidden) {
                    act.isHidden = true;
                    foundAChange = true;
                }
            } else if (setHidden) {
                // Forces a fresh 5-second wait once the item is shown again.
                act.recordable = false;
            } else {
                act.isHidden = false;
                foundAChange = true;
                // Time spent hidden is not counted.
                act.startTime = SystemClock.elapsedRealtime();
            }

            return foundAChange;
        }
        @Override
        public void run() {
            MainActivity main = MainActivity.getMainActivity();
            // With no activity the tick is skipped and items keep accumulating time.
            if (main==null)
                return;
            ArrayList<HeatmapItem> visibleItems;
            boolean foundAChange=false;

            visibleItems=new ArrayList<HeatmapItem>();
            // Iterating a copy lets updateVisiblity remove entries from activeItems without
            // disturbing the loop.
            ArrayList<HeatmapItem> activeItemsCopy = new ArrayList<>(activeItems.values());
            long now=SystemClock.elapsedRealtime();
            if (showingDialog) {
                for (HeatmapItem act : activeItemsCopy) {
                    // A dialog hides every item except audio.
                    foundAChange |= updateVisiblity(act, act.type != HMItemType.HMItemTypeAudio, visibleItems);
                }
            } else {
                switch (main.getViewMode()) {
                    case HIDE_EVERYTHING_EXCEPT_OTHER_RESOURCES: // Hide everything except audio and other resources
                        for (HeatmapItem act : activeItemsCopy) {
                            if (act.type == HMItemType.HMItemTypeOtherResources) {
                                // Example: an other resource started 90 s ago and not yet written
                                // gets startTime = now − 60000, so at most 60 s is credited;
                                // remove makes this tick flush and drop it.
                                if (now - act.startTime > HEATMAP_DEFAULT_SECONDS*1000) {
                                    act.remove = true;
                                    act.startTime = now - HEATMAP_DEFAULT_SECONDS*1000;
                                }
                                foundAChange |= updateVisiblity(act, false, visibleItems);
                            } else
                                foundAChange |= updateVisiblity(act, act.type != HMItemType.HMItemTypeAudio, visibleItems);
                        }
                        break;
                    case HIDE_BIBLES_AND_CALLOUTS: // Hide bibles and callouts
                        for (HeatmapItem act : activeItemsCopy) {
                            foundAChange |= updateVisiblity(act, act.type == HMItemType.HMItemTypeBibleText || act.type == HMItemType.HMItemTypeCallouts, visibleItems);
                        }
                        break;
                    case UNHIDE_EVERYTHING: // Unhide everything
                        for (HeatmapItem act : activeItemsCopy) {
                            foundAChange |= updateVisiblity(act, false, visibleItems);
                        }
                        break;
                    case SHOW_ONLY_BIBLE_AND_CALLOUTS: // Show only bibles, callouts and audio
                        for (HeatmapItem act : activeItemsCopy) {
                            foundAChange |= updateVisiblity(act, act.type != HMItemType.HMItemTypeBibleText && act.type != HMItemType.HMItemTypeCallouts && act.type != HMItemType.HMItemTypeAudio, visibleItems);
                        }
                        break;
                }
            }
            // Time is only split and written on ticks where an item changed visibility or was
            // removed; otherwise it keeps accumulating from startTime.
            if (foundAChange) {
                int totalChars=0;

                // Items visible over 5 s become recordable here; only recordable items load a
                // character count and add to totalChars. Audio adds 0.
                for (HeatmapItem heatmapItem : visibleItems) {
                    if (!heatmapItem.recordable) {
                        if (now-heatmapItem.startTime>5000) {
                            heatmapItem.recordable=true;
                        } else
                            continue;
                    }
                    if (heatmapItem.charCount==0 && heatmapItem.type!=HMItemType.HMItemTypeAudio)
                        heatmapItem.charCount=getCharCountItem(heatmapItem.itemId, heatmapItem.type, heatmapItem.volumeId);
                    totalChars+=heatmapItem.charCount;
                }

                ArrayList<WriteItem> writeItems = new ArrayList<WriteItem>();
                for (HeatmapItem heatmapItem : visibleItems) {
                    if (!heatmapItem.recordable)
                        continue;
                    long seconds;
                    if (heatmapItem.type==HMItemType.HMItemTypeAudio) {
                        seconds = (now-heatmapItem.startTime)/1000;
                    } else {
                        if (heatmapItem.charCount<=0)
                            continue;
                        // Whole elapsed seconds are multiplied by the item's share of totalChars
                        // and truncated. Example: Bible text of 3000 chars and study notes of
                        // 1000, both 20 s since start, give totalChars 4000, so the Bible gets 20
                        // × 0.75 = 15 s and the notes 5 s. Audio gets its full elapsed time.
                        seconds = (long)(((now-heatmapItem.startTime)/1000)*((float)heatmapItem.charCount/(float)totalChars));
                    }
                    // Under one second nothing is written and startTime stays, so the fraction
                    // carries to a later tick.
                    if (seconds>=1) {
                        writeItems.add(new WriteItem(heatmapItem, seconds));
                        // Reset even when the write below is skipped because no email is saved;
                        // that interval is then not stored.
                        heatmapItem.startTime=now;
                    }
                }
                if (writeItems.size()>0 && User.isEmailSaved()) {
                    new WriteHeapmapRecords(writeItems).executeOnExecutor(AppSingleton.getExecutor());
                }
            } else {
                for (HeatmapItem heatmapItem : activeItems.values()) {
                    if (!heatmapItem.isHidden)
                        break;
                }
            }
        }
    }
}
