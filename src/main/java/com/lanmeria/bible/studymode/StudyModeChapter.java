/*
 * Displays one Bible chapter in study mode inside one or two WebViews (a second pane when split
 * screen is on in landscape). It turns taps, drags and long presses into verse and word
 * selections, highlights, margin notes, cross-references, Strong's lookups, resource inserts and
 * text-to-speech. Every call into the page's JavaScript goes through a FIFO queue keyed by
 * increasing ids: only the head item runs, and the page answers through the JAVA interface's
 * jsCommandComplete, which dispatches on the item's type, removes it and starts the next. Word and
 * verse rectangles returned by the page are cached per pane in WordRects, so many steps first
 * queue a rectangle fetch and re-enter themselves once it completes. Loading is a state machine
 * advanced by repeated load() calls plus page-finished and background-task callbacks, and
 * right-pane verses are stored offset by 1000 in shared lists.
 */
package com.lanmeria.bible.studymode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.audio.Audio;
import com.lanmeria.bible.audio.AudioSettingsDialog;
import com.lanmeria.bible.audio.DownloadAudioTask;
import com.lanmeria.bible.branding.BrandingFragment;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.main.BaseFragmentActivity;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.Highlights;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.ResourceItemType;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.model.WordRects;
import com.lanmeria.bible.mycontent.MarginNoteDialog;
import com.lanmeria.bible.mycontent.ParentFolderAdapter;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.MessageDialog;
import com.lanmeria.bible.widgets.StrongsDialog;
import com.lanmeria.bible.widgets.LanmeriaDialog;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;
import com.lanmeria.bible.widgets.LanmeriaScrollView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StudyModeChapter extends FrameLayout implements ChapterListener, ScrollListener, Page
{
    private static final int UNDERLINE = 5;

    /**
     * Shared by all instances: the first page created clears the WebView cache and later pages
     * skip it.
     */
    private static boolean cacheCleared = false;
    /**
     * Text-to-speech playback lists, shared by every page. Entries are verse numbers (right pane
     * plus 1000) and markers that speakNext interprets: 0 and 1000 announce the chapter, 999 and
     * 1999 end the chapter, -1 ends a selected-verse run and -2 restarts from repeatVerses.
     */
    private static ArrayList<Integer> speakVerses = null, repeatVerses = null;
    /**
     * Floating word-selection action mode shared by all pages; it is set by showActionBar and
     * cleared by clearActionMode, clearSelections and onDestroyActionMode.
     */
    private static ActionMode actionMode = null;

    /**
     * Current step of load(). LoadState order matters because states advance by ordinal.
     */
    private LoadState _loadState = LoadState.SM_STARTING;
    private WebView _wv = null;
    private FrameLayout _selectionView = null;
    /**
     * Selected verses in the order they were added. Left-pane verses are stored as they are and
     * right-pane verses plus 1000, so verse 7 of the right pane is stored as 1007.
     */
    private final ArrayList<Integer> _selections = new ArrayList<>();
    private Reference _reference;
    private ModeListener _modeListener = null;

    /**
     * Cached word and verse rectangles of the left page keyed by verse tag, filled in
     * jsCommandComplete from getWordRects results.
     */
    private final WordRects _rects = new WordRects();
    private ImageView _selectionLeftCaret = null;
    private ImageView _selectionRightCaret = null;
    private ImageView _plusArrow = null;
    /**
     * Last top offset of the plus arrow, used as the start point of its next slide animation.
     */
    private int _plusArrowLastY = 0;
    private boolean _plusArrowVisible = false, _pulseVerse = false, _plusArrowRightPane = false, _split = false;
    /**
     * _pagesLoaded counts onPageFinished callbacks; loading moves on after 1 page, or after 2 when
     * split.
     */
    private int _pagesLoaded = 0, hlImageVersion = 0;
    /**
     * _selectionCaretsVisible means a word-level selection with carets is active rather than
     * whole-verse taps. ignoreNotesSync makes the next syncScroll skip syncing the study notes.
     */
    private boolean _selectionCaretsVisible = false, ignoreNotesSync = false;
    private LanmeriaScrollView tsv = null;
    /**
     * Caret being dragged, chosen on the first drag event and reset by onTouchComplete.
     */
    private ImageView _selectionCurrentCaret = null;
    /**
     * Set when resources or a remote chapter fail to load; while set, SM_CREATE_THUMBS does not
     * start the resource-insert task.
     */
    private boolean loadError = false;
    /**
     * Raw word-selection bounds as last passed to showSelectedWords. Begin may come after End
     * until a caller reorders them.
     */
    private int _selectionVerseBegin, _selectionVerseEnd, _selectionWordBegin, _selectionWordEnd;
    /**
     * Debounce timer for syncing scroll between panes and notes; each scroll cancels the previous
     * one.
     */
    private Timer syncScrollTimer = null;
    /**
     * Sorted snapshot of _selections taken by the last hasSelectionChanged call.
     */
    private ArrayList<Integer> savedSelection;

    // split pane
    private WebView _wv_split = null;
    private FrameLayout _selectionView_split = null;
    private final WordRects _rects_split = new WordRects();
    private LanmeriaScrollView tsv_split = null;
    private ImageView _selectionLeftCaret_split = null;
    private ImageView _selectionRightCaret_split = null;
    private ImageView _plusArrow_split = null;

    // js command queue
    private int jsQueueId = 0, currentVerseRight = 1, currentVerseLeft = 1, lastCurrentVerseY = 0, lastCurrentVerseY_split = 0;
    /**
     * True while a caret-drag update is pending, so only one update is in flight at a time.
     */
    private boolean wordSelectionUpdateInProgress = false;
    /**
     * Pipe-separated words of a verse from getWordRects(verse,1), with soft hyphens removed, keyed
     * by verse (right pane plus 1000).
     */
    private final SparseArray<String> verseWords = new SparseArray<>();
    /**
     * Horizontal page offsets (window.pageXOffset converted to real pixels), subtracted from tap
     * coordinates and applied when parsing rectangles.
     */
    private int xOffsetLeft = 0, xOffsetRight = 0;
    /**
     * While true, scrollTo schedules no new sync, so the scroll syncScroll causes in the other
     * pane does not start another round.
     */
    private boolean syncScrollInProgress = false;
    /**
     * Study-volume resources for this chapter, loaded by CreateThumbTask and searched when a
     * ':res' link is tapped.
     */
    private ResourceItem[] _resources = null;
    /**
     * Current audio options dialog; onPlay returns at once while it is showing.
     */
    private LanmeriaDialog audioDialog = null;

    /**
     * Counts load() calls since the last state change; nextLoadState resets it.
     */
    private int waitCount = 0;

    /**
     * Pending JavaScript commands keyed by jsQueueId. The lowest key is the command currently
     * executing.
     */
    private SparseArray<JSQueueItem> jsQueue = new SparseArray<>();

    public StudyModeChapter(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Inflates the split layout when the split_screen preference is on and the device is in
     * landscape, otherwise the single layout, then runs init. The listener must be an Activity,
     * because its system service supplies the inflater. _split is set before init because init
     * sizes the views from it.
     */
    public static StudyModeChapter create(ModeListener listener, Reference reference, boolean pulseVerse)
    {
        LayoutInflater inflater = (LayoutInflater)((Activity)listener).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        StudyModeChapter smc;

        if (Prefs.boolGet("split_screen") && AppSingleton.isLandscape())
        {
            smc = (StudyModeChapter)inflater.inflate(R.layout.studymode_chapter_split, null);
            smc._split = true;
        }
        else
        {
            smc = (StudyModeChapter)inflater.inflate(R.layout.studymode_chapter, null);
        }

        smc.init(reference, listener);
        smc._pulseVerse = pulseVerse;

        return smc;
    }

    /**
     * Sends every stored highlight of this chapter to each page as one eval of setHighlight calls.
     * A stored wordEnd of 0 is sent as 9999, which means through the end of the verse. Example:
     * color 3 on verse 4 with words 0 to 0 becomes 'setHighlight(3,4,0,9999);'.
     */
    private void addHighlights()
    {
        try
        {
            Highlight[] hls = Highlights.getHighlights(_reference.volume.identifier, _reference.book, _reference.chapter);
            StringBuilder b = new StringBuilder();

            for (Highlight highlight1 : hls)
            {
                b.append("setHighlight(");
                b.append(highlight1.color);
                b.append(",");
                b.append(highlight1.reference.verse);
                b.append(",");
                b.append(highlight1.wordBegin);
                b.append(",");
                b.append(highlight1.wordEnd != 0 ? highlight1.wordEnd : 9999);
                b.append(");");
            }

            if (b.length() > 0)
            {
                queueJavascript("eval('" + b.toString() + "')", false);
            }

            if (_split)
            {
                b = new StringBuilder();
                // Right-pane highlights come from the split volume stored in preferences.
                hls = Highlights.getHighlights(Prefs.intGet("volume_split"), _reference.book, _reference.chapter);

                for (Highlight highlight : hls)
                {
                    b.append("setHighlight(");
                    b.append(highlight.color);
                    b.append(",");
                    b.append(highlight.reference.verse);
                    b.append(",");
                    b.append(highlight.wordBegin);
                    b.append(",");
                    b.append(highlight.wordEnd != 0 ? highlight.wordEnd : 9999);
                    b.append(");");
                }

                if (b.length() > 0)
                {
                    queueJavascript("eval('" + b.toString() + "')", true);
                }
            }
        }
        catch (SQLiteDatabaseCorruptException e)
        {
            // A corrupt highlight database is handed to MainActivity instead of failing the page
            // load.
            MainActivity.dbCorrupt();
        }
    }

    /**
     * Marks the chapter's margin notes in each page. Quotes are written as \\' because the calls
     * sit inside eval('...'). If the note whose id is stored in show_mn belongs to this chapter,
     * the preference is reset to 0 and that note's dialog opens 250 ms later.
     */
    private void addMarginNotes()
    {
        MarginNote[] notes = MarginNotes.list(_reference.volume.identifier,
                _reference.book, _reference.chapter);
        long showNoteId = Prefs.longGet("show_mn");
        boolean foundMN = false;
        StringBuilder b = new StringBuilder();

        for (MarginNote note : notes)
        {
            if (note.identifier == showNoteId) foundMN = true;

            b.append("setMarginNote(");
            b.append(note.reference.verse);
            b.append(",\\'");
            b.append(note.identifier);
            b.append("\\');");
        }

        if (b.length() > 0)
        {
            queueJavascript("eval('" + b.toString() + "')", false);
        }

        if (_split)
        {
            notes = MarginNotes.list(Prefs.intGet("volume_split"), _reference.book, _reference.chapter);
            b = new StringBuilder();

            for (MarginNote note : notes)
            {
                if (note.identifier == showNoteId) foundMN = true;

                b.append("setMarginNote(");
                b.append(note.reference.verse);
                b.append(",\\'");
                b.append(note.identifier);
                b.append("\\');");
            }

            if (b.length() > 0)
            {
                queueJavascript("eval('" + b.toString() + "')", true);
            }
        }

        if (foundMN)
        {
            Prefs.longSet("show_mn", 0);
            final StudyModeChapter p = this;
            postDelayed(() -> MarginNoteDialog.show(getContext(), showNoteId, p), 250);
        }
    }

    /**
     * Appends words wordBegin through wordEnd of a cached verse to b. The range is clamped to the
     * stored word list, so 9999 means through the last word. A space goes before each word after
     * the first when the previous entry is non-empty, except before single-character punctuation.
     * Example: 'In|the|beginning|,' with 0 to 9999 gives 'In the beginning,'. If the verse's words
     * are not cached yet nothing is appended; getWords fetches them.
     */
    private void addWords(StringBuilder b, int verse, int wordBegin, int wordEnd, boolean rightPane)
    {
        final String versePlusString = verseWords.get(verse + (rightPane ? 1000 : 0));

        if (versePlusString == null) return;

        boolean space;
        final String[] versePlus = versePlusString.split("\\|");
        boolean skip = false;

        if (wordBegin < 0) wordBegin = 0;
        if (wordEnd > versePlus.length - 1) wordEnd = versePlus.length - 1;

        for (int i = wordBegin; i <= wordEnd; i++)
        {
            space = false;

            if (i > wordBegin && versePlus[i - 1].length() > 0)
            {
                space = true;
            }

            // skip was set on the previous word by the divine-name check, so this second half is
            // joined without a space: 'the|L|ord' gives 'the Lord'.
            if (skip)
            {
                space = false;
                skip = false;
            }

            if (versePlus[i].length() == 1)
            {
                int type = Character.getType(versePlus[i].charAt(0));

                // no space before punctuation
                if (type == Character.OTHER_PUNCTUATION || type == Character.END_PUNCTUATION || type == Character.CONNECTOR_PUNCTUATION)
                {
                    space = false;
                }

                // a divine name split into its first letter and the rest (Y|ah, L|ord, G|od) is joined without a space
                if (space && versePlus.length > i + 1)
                {
                    char firstChar = versePlus[i].charAt(0);
                    String s = null;

                    switch (firstChar)
                    {
                        case 'Y':
                            s = "ah";
                            break;

                        case 'L':
                            s = "ord";
                            break;

                        case 'G':
                            s = "od";
                            break;
                    }

                    if (s != null && s.equalsIgnoreCase(versePlus[i + 1]))
                    {
                        skip = true;
                    }
                }
            }

            if (space) b.append(" ");

            b.append(versePlus[i]);
        }
    }

    /**
     * Ends the shared action mode. The field is nulled before finish, so onDestroyActionMode sees
     * null and skips its clear-selection step.
     */
    public static void clearActionMode()
    {
        if (actionMode != null)
        {
            ActionMode copy = actionMode;
            actionMode = null;
            copy.finish();
        }
    }

    private void clearHighlight(int verse, boolean rightPane)
    {
        queueJavascript("clearHighlight(" + verse + ")", rightPane);
    }

    /**
     * Collects the selected verses of one pane, removing the 1000 offset for the right pane, and
     * formats them with AppSingleton.getCoalescedVerses. An entry of exactly 1000 belongs to
     * neither pane.
     */
    private String coalescedSelections(boolean rightPane)
    {
        ArrayList<Integer> verses = new ArrayList<>();

        for (int i : _selections)
        {
            if (rightPane)
            {
                if (i > 1000)
                {
                    verses.add(i - 1000);
                }
            }
            else
            {
                if (i < 1000)
                {
                    verses.add(i);
                }
            }
        }

        return AppSingleton.getCoalescedVerses(verses);
    }

    @Override
    public String getSelectionVolumeIds()
    {
        boolean hasLeftVolume = false, hasRightVolume = false;

        for (int i : _selections)
        {
            if (i < 1000)
            {
                hasLeftVolume = true;
            }
            else if (i > 1000)
            {
                hasRightVolume = true;
            }
        }

        String s = "";

        if (hasLeftVolume)
        {
            s = "" + AppSingleton.getVolumeID(_reference.volume.identifier);
        }

        if (hasRightVolume)
        {
            if (s.length() > 0)
            {
                s = s + "|";
            }

            s = s + AppSingleton.getVolumeID(Prefs.intGet("volume_split"));
        }

        return s;
    }

    /**
     * Builds a current-verse query. Its command string is filled by updateCVQueueItem, so
     * queueCurrentVerse can retarget an item already in the queue.
     */
    private JSQueueItem cvQueueItem(int x, int y, boolean rightPane)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.type = QueueItemType.QT_CURRENT_VERSE;
        qi.rightPane = rightPane;

        updateCVQueueItem(qi, x, y);

        return qi;
    }

    /**
     * Last step of the define flow. It maps the stored tap point to a word index through the
     * pane's cached rectangles, takes that word from the cached word list, and opens a Google
     * search for 'define <word>' if an app can handle it. Any exception on the way, such as a
     * missing cache entry, ends in a toast.
     */
    private void define(JSQueueItem qi)
    {
        try
        {
            WordRects r = qi.rightPane ? _rects_split : _rects;
            int wordNumber = r.getWordNumberForTag(qi.verse, qi.x, qi.y);
            String s = verseWords.get(qi.verse + (qi.rightPane ? 1000 : 0));
            String versePlusString = s.split("\\|")[wordNumber];
            Uri uri = Uri.parse("https://www.google.com/search" + "?q=" + URLEncoder.encode("define " + versePlusString, "UTF-8"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            if (intent.resolveActivity(getContext().getPackageManager()) != null)
            {
                this.getContext().startActivity(intent);
            }
        }
        catch (Exception ex)
        {
            AppSingleton.toastMessage(this.getContext(), "Error starting web search :(");
        }
    }

    /**
     * Drives the define flow across several queue round trips. QT_WORD_DEFINE_GET_VERSE stores the
     * verse found at the tap point, QT_WORD_DEFINE_GET_VERSE_WORDS stores that verse's words, and
     * the rectangles are fetched last. Each missing piece is queued, and its completion re-enters
     * here until define runs. A verse number that cannot be parsed falls back to 1.
     */
    private void defineCheckComplete(JSQueueItem qi, String result)
    {
        boolean definedReady = true;
        int verse = qi.verse;

        if (qi.type == QueueItemType.QT_WORD_DEFINE_GET_VERSE)
        {
            try
            {
                verse = Integer.valueOf(result);
            }
            catch (Exception ex)
            {
                Log.d("Lanmeria", "Unable to get verseString for word hl! " + result);
                verse = 1;
            }

            qi.verse = verse;
        }

        int versePlus = verse + (qi.rightPane ? 1000 : 0);

        if (qi.type == QueueItemType.QT_WORD_DEFINE_GET_VERSE_WORDS)
        {
            // Soft hyphens (U+00AD) are stripped before the words are cached.
            verseWords.append(versePlus, result.replace("\u00ad", ""));
        }

        if (verseWords.get(versePlus) == null)
        {
            JSQueueItem ev = new JSQueueItem();
            ev.verse = qi.verse;
            ev.rightPane = qi.rightPane;
            ev.x = qi.x;
            ev.y = qi.y;
            ev.type = QueueItemType.QT_WORD_DEFINE_GET_VERSE_WORDS;
            // The second argument 1 asks getWordRects for the verse's words instead of rectangles.
            // hasWordRects stays false, so jsCommandComplete does not parse the result as
            // rectangles.
            ev.jsCommand = "getWordRects(" + verse + ", 1)";
            ev.hasWordRects = false;
            ev.verse = verse;

            queueJavascript(ev);
            definedReady = false;
        }

        if (definedReady)
        {
            WordRects rects = qi.rightPane ? _rects_split : _rects;

            if (!rects.hasRectsForTag(verse))
            {
                JSQueueItem ev = wrQueueItem(verse, qi.rightPane);
                ev.type = QueueItemType.QT_WORD_DEFINE_GET_VERSE_RECTS;
                ev.verse = qi.verse;
                ev.rightPane = qi.rightPane;
                ev.x = qi.x;
                ev.y = qi.y;

                queueJavascript(ev);
            }
            else
            {
                define(qi);
            }
        }
    }

    /**
     * Queries the verse under a point, with the coordinates converted to DIPs for the page.
     */
    private JSQueueItem definegvQueueItem(int x, int y, boolean rightPane)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.rightPane = rightPane;
        qi.type = QueueItemType.QT_WORD_DEFINE_GET_VERSE;
        qi.x = x;
        qi.y = y;
        qi.jsCommand = "getVerse(" + AppSingleton.getDIPs(x) + "," + AppSingleton.getDIPs(y) + ")";

        return qi;
    }

    /**
     * Shallow copy, so consuming speakVerses does not empty repeatVerses.
     */
    private ArrayList<Integer> duplicateIntegerArrayList(ArrayList<Integer> l)
    {
        ArrayList<Integer> ret = new ArrayList<>();

        for (int i : l)
        {
            ret.add(i);
        }

        return ret;
    }

    /**
     * Runs the head of the queue (the lowest key). Items whose answer is already cached complete
     * immediately: a rectangle request for a verse already in WordRects completes with null, and a
     * getVerse query that a cached rectangle answers completes with that verse number. Otherwise
     * the command is wrapped as javascript:JAVA.jsCommandComplete(qid, <command>), so the page
     * reports the result back under the same id.
     */
    private void executeQueueItem()
    {
        if (jsQueue.size() > 0)
        {
            int qid = jsQueue.keyAt(0);
            JSQueueItem qi = jsQueue.get(qid);

            if (qi != null && qi.jsCommand != null)
            {
                if (qi.hasWordRects)
                {
                    WordRects rects = qi.rightPane ? _rects_split : _rects;

                    if (rects.hasRectsForTag(qi.verse))
                    {
                        jsCommandComplete(qid, null);
                        return;
                    }
                }

                if (qi.jsCommand.startsWith("getVerse"))
                {
                    WordRects rects = qi.rightPane ? _rects_split : _rects;
                    int verse = rects.getTag(qi.x, qi.y);

                    if (verse > 0)
                    {
                        jsCommandComplete(qid, "" + verse);
                        return;
                    }
                }

                final WebView wv = qi.rightPane ? _wv_split : _wv;
                final String js = "javascript:JAVA.jsCommandComplete(" + qid + ", " + qi.jsCommand + ")";

                if (wv != null && js != null)
                {
                    // jsCommandComplete and timer tasks can call in from other threads, while
                    // loadUrl runs here only on the UI thread, so calls from other threads are
                    // posted to it.
                    if (Looper.myLooper() == Looper.getMainLooper())
                    {
                        // Until the page has finished loading, commands are completed with null
                        // instead of being sent.
                        if (_loadState.ordinal() <= LoadState.SM_LOADING_WEBVIEW.ordinal())
                        {
                            jsCommandComplete(qid, null);
                        }
                        else
                        {
                            wv.loadUrl(js);
                        }
                    }
                    else
                    {
                        BaseFragmentActivity activity = (BaseFragmentActivity)getContext();
                        activity.runOnUiThread(() -> wv.loadUrl(js));
                    }
                }
                else
                {
                    Log.d("Lanmeria", "js command is null!");
                }
            }
            else if (qi == null && jsQueue.size() > 0 && jsQueue.keyAt(0) == qid)
            {
                // If the head key maps to null, the queue is replaced by an empty one and the
                // event is logged; all pending items are dropped.
                jsQueue = new SparseArray<>();
                Log.d("Lanmeria", "the sparse array got jacked up - reset it");
            }
            else
            {
                // An item without a command, such as a listener, sync or show item, is completed
                // at once so its handler runs and the queue moves on.
                jsCommandComplete(qid, null);
            }
        }
    }

    /**
     * speakVerses ends with a -1 marker, so a size above 2 means more than one selected verse. One
     * verse plus the marker is size 2 (singular message); two verses plus the marker is size 3
     * (plural message).
     */
    private String getSelectedMessage()
    {
        String msg = getContext().getString(R.string.tts_read_selected_verse);

        if (speakVerses.size() > 2)
        {
            msg = getContext().getString(R.string.tts_read_selected_verses);
        }

        return msg;
    }

    /**
     * Returns one of three fixed ARGB colors: one for night mode, otherwise one when add is true
     * and another when it is false.
     */
    private int getSelectionColor(boolean add)
    {
        if (Prefs.boolGet("night_mode"))
        {
            return 0x44D6D6D6;
        }
        else
        {
            return add ? 0x33007AFF : 0x88D6D6D6;
        }
    }

    /**
     * Strips the right-pane offset for display, so 1005 is announced as verse 5.
     */
    private String getStartMessage(int verse)
    {
        if (verse > 1000)
        {
            verse = verse - 1000;
        }

        return getContext().getString(R.string.tts_start_specific_verse) + " " + verse;
    }

    /**
     * Listener for one Strong's number in the options dialog. It dismisses the dialog and posts a
     * StrongsDialog for the pane's volume.
     */
    private LanmeriaDialogOnClickListener getStrongsListener(final String number, final String word, final boolean rightPane)
    {
        return (vv) ->
        {
            vv.dismiss();
            post(() -> new StrongsDialog(getContext(), number, word, rightPane ? Volumes.get(Prefs.intGet("volume_split")) : _reference.volume).show());
        };
    }

    /**
     * When a word selection is active, queues fetches of the word lists for the first and last
     * selected verses of a pane that are not cached yet. A page-offset query is queued once before
     * them. Middle verses are not fetched because getSelectedVerses uses their full text. For the
     * right pane the stored values are shifted by -1000, so left-pane entries become zero or
     * negative and fail the 1 to 1000 check.
     */
    private void getWords(boolean rightPane)
    {
        if (_selectionCaretsVisible)
        {
            boolean vp = true;

            for (int i = 0; i < _selections.size(); i++)
            {
                int verse = _selections.get(i);

                if (rightPane)
                {
                    verse -= 1000;
                }

                if (verse >= 1 && verse <= 1000 &&
                        (i == 0 || i == _selections.size() - 1) &&
                        verseWords.get(verse + (rightPane ? 1000 : 0)) == null)
                {
                    // always get the page offset value
                    if (vp)
                    {
                        queueJavascript(poQueueItem(rightPane));
                        vp = false;
                    }

                    queueJavascript(vwQueueItem(verse, rightPane));
                }
            }
        }
    }

    private int getXOffset(boolean rightPane)
    {
        return rightPane ? xOffsetRight : xOffsetLeft;
    }

    /**
     * Builds a link query for a tap. y arrives in content coordinates (onTap adds the scroll), so
     * the WebView's scroll is subtracted again and the page x offset removed before converting to
     * DIPs.
     */
    private JSQueueItem glQueueItem(int x, int y, boolean longPress, boolean rightPane)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.rightPane = rightPane;
        qi.type = QueueItemType.QT_GET_LINK;
        qi.x = x;
        qi.y = y;

        WebView wv = rightPane ? _wv_split : _wv;

        qi.jsCommand = "getLink(" + AppSingleton.getDIPs(x - getXOffset(rightPane)) + "," + AppSingleton.getDIPs(y - wv.getScrollY()) + ")";
        qi.longPress = longPress;

        return qi;
    }

    /**
     * Rectangle fetch whose completion posts gotoVerse again; by then the rectangles are cached.
     */
    private JSQueueItem gvQueueItem(int verse, boolean pulse)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.type = QueueItemType.QT_GOTO_VERSE;
        qi.jsCommand = "getWordRects(" + verse + ")";
        qi.verse = verse;
        qi.hasWordRects = true;
        qi.pulse = pulse;

        return qi;
    }

    /**
     * Takes a sorted snapshot of _selections, keeps it for the next call, and reports whether it
     * differs from the previous snapshot. The first call returns true only if something is
     * selected. Example: previous [3, 5]; now verse 5 then 3 are selected, which sorts to [3, 5],
     * so the result is false.
     */
    private boolean hasSelectionChanged()
    {
        ArrayList<Integer> previousSelection = savedSelection;

        savedSelection = new ArrayList<>();

        if (_selections != null && _selections.size() > 0)
        {
            Integer[] a = _selections.toArray(new Integer[0]);
            Arrays.sort(a);

            for (Integer i : a)
            {
                savedSelection.add(i);
            }
        }

        if (previousSelection == null)
        {
            return savedSelection.size() != 0;
        }

        if (previousSelection.size() != savedSelection.size())
        {
            return true;
        }

        for (int i = 0; i < previousSelection.size(); i++)
        {
            if (previousSelection.get(i).compareTo(savedSelection.get(i)) != 0)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Asks the page for its scroll height; the result is handled by setHeight.
     */
    private JSQueueItem heightQueueItem(boolean rightPane)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.rightPane = rightPane;
        qi.type = QueueItemType.QT_SET_HEIGHT;
        qi.jsCommand = "getScrollHeight()";

        return qi;
    }

    @SuppressLint("RtlHardcoded")
    private void init(Reference reference, ModeListener listener)
    {
        this._reference = Reference.referenceWithReference(reference);

        _selectionLeftCaret = (ImageView) findViewById(R.id.selection_left);
        _selectionLeftCaret.setVisibility(INVISIBLE);

        _selectionRightCaret = (ImageView) findViewById(R.id.selection_right);
        _selectionRightCaret.setVisibility(INVISIBLE);

        _plusArrow = (ImageView) findViewById(R.id.plusArrow);
        _plusArrow.setVisibility(INVISIBLE);

        _modeListener = listener;

        int pageWidth;

        if (_split)
        {
            pageWidth = listener.getPageWidth() / 2;
        }
        else
        {
            pageWidth = listener.getPageWidth();
        }

        _selectionView = (FrameLayout) findViewById(R.id.selectionView);
        _selectionView.setLayoutParams(new FrameLayout.LayoutParams(pageWidth, FrameLayout.LayoutParams.MATCH_PARENT));

        _wv = (WebView) findViewById(R.id.bibleText);
        _wv.setVisibility(INVISIBLE);
        _wv.setLayoutParams(new FrameLayout.LayoutParams(pageWidth, LayoutParams.MATCH_PARENT));
        _wv.setVerticalScrollBarEnabled(false);
        _wv.setHorizontalScrollBarEnabled(false);

        // Only the first page created in the process clears the cache.
        if (!cacheCleared)
        {
            cacheCleared = true;
            _wv.clearCache(true);
        }

        tsv = (LanmeriaScrollView) findViewById(R.id.scrollView);
        tsv.setLayoutParams(new FrameLayout.LayoutParams(pageWidth, LayoutParams.MATCH_PARENT));

        if (_split)
        {
            if (!AppSingleton.isTablet())
            {
                pageWidth = pageWidth + AppSingleton.getRealPixels(5);
            }

            _selectionLeftCaret_split = (ImageView) findViewById(R.id.selection_left_split);
            _selectionLeftCaret_split.setVisibility(INVISIBLE);

            _selectionRightCaret_split = (ImageView) findViewById(R.id.selection_right_split);
            _selectionRightCaret_split.setVisibility(INVISIBLE);

            _plusArrow_split = (ImageView) findViewById(R.id.plusArrow_split);
            _plusArrow_split.setVisibility(INVISIBLE);

            _selectionView_split = (FrameLayout) findViewById(R.id.selectionView_split);
            _selectionView_split.setLayoutParams(new FrameLayout.LayoutParams(pageWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));

            _wv_split = (WebView) findViewById(R.id.bibleText_split);
            _wv_split.setVisibility(INVISIBLE);
            _wv_split.setLayoutParams(new FrameLayout.LayoutParams(pageWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
            _wv_split.setVerticalScrollBarEnabled(false);
            _wv_split.setHorizontalScrollBarEnabled(false);

            tsv_split = (LanmeriaScrollView) findViewById(R.id.scrollView_split);
            tsv_split.setLayoutParams(new FrameLayout.LayoutParams(pageWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        }
    }

    /**
     * True only for strings that round-trip exactly through int parsing: '12' passes, while '012',
     * '+12' and '1.5' fail.
     */
    private boolean isNumber(String s)
    {
        try
        {
            int i = Integer.parseInt(s);

            return ("" + i).equals(s);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Hit-tests a caret or arrow with a 10 real-pixel margin; the right and bottom edges are
     * extended by twice that. These views are placed by fill-after TranslateAnimations rather than
     * by layout, so the running animation's transform is applied to the rectangle before testing.
     */
    private boolean isPointInView(View pv, int x, int y)
    {
        int padding = AppSingleton.getRealPixels(10);
        RectF caretRect = new RectF(pv.getLeft() - padding, pv.getTop() - padding, pv.getLeft() + pv.getMeasuredWidth() + padding * 2,
                pv.getTop() + pv.getMeasuredHeight() + padding * 2);

        Animation a = pv.getAnimation();

        if (a != null)
        {
            Transformation flp = new Transformation();
            a.getTransformation(AnimationUtils.currentAnimationTimeMillis(), flp);
            flp.getMatrix().mapRect(caretRect);
        }

        return caretRect.contains(x, y);
    }

    /**
     * Hides the carets and the plus arrow with zero-length, zero-alpha animations, then loads each
     * pane. Remote volumes go through LoadChapterTask in the background; local ones have their
     * HTML built here. updateCNO adjusts the HTML for text zoom before it is loaded.
     */
    private void loadWebView()
    {
        // hide the plus arrow and the selection carets
        AlphaAnimation aa = new AlphaAnimation(0.0f, 0.0f);
        aa.setFillAfter(true);
        aa.setDuration(0);
        _plusArrow.startAnimation(aa);
        _plusArrowVisible = false;

        aa = new AlphaAnimation(0.0f, 0.0f);
        aa.setFillAfter(true);
        aa.setDuration(0);
        _selectionLeftCaret.startAnimation(aa);

        aa = new AlphaAnimation(0.0f, 0.0f);
        aa.setFillAfter(true);
        aa.setDuration(0);
        _selectionRightCaret.startAnimation(aa);

        _selectionCaretsVisible = false;

        // The split-pane carets and arrow reuse the last zero-alpha animation instance.
        if (_split)
        {
            _plusArrow_split.startAnimation(aa);
            _selectionLeftCaret_split.startAnimation(aa);
            _selectionRightCaret_split.startAnimation(aa);
        }

        if (_reference.volume.isRemote())
        {
            final LoadChapterTask lct = new LoadChapterTask();
            lct.executeOnExecutor(AppSingleton.getExecutor());
        }
        else
        {
            String html;

            // The volume is opened before its HTML is built.
            _reference.volume.openVolume();

            if (AppSingleton.isTablet())
            {
                html = AppSingleton.htmlForReference(_reference, 75, _split ? 25 : 40, 25, _split ? 15 : 40);
            }
            else
            {
                html = AppSingleton.htmlForReference(_reference, 45, 10, 28, _split ? 0 : AppSingleton.isLandscape() ? 18 : 10);
            }

            html = updateCNO(html);

            loadWebView(_wv, _reference.volume.getBaseURL(), html);
        }

        if (_split)
        {
            // The right pane shows the volume stored in volume_split; nothing is loaded for it if
            // Volumes.get returns null for that id.
            Volume sv = Volumes.get(Prefs.intGet("volume_split"));

            if (sv != null)
            {
                if (sv.isRemote())
                {
                    final LoadChapterTask lct = new LoadChapterTask();
                    lct.rightPane();
                    lct.executeOnExecutor(AppSingleton.getExecutor());
                }
                else
                {
                    sv.openVolume();
                    Reference ref = Reference.referenceWithReference(_reference);
                    ref.volume = sv;

                    String html;

                    if (AppSingleton.isTablet())
                    {
                        html = AppSingleton.htmlForReference(ref, 75, 25, 25, 40);
                    }
                    else
                    {
                        html = AppSingleton.htmlForReference(ref, 45, 10, 28, 18);
                    }

                    html = updateCNO(html);

                    loadWebView(_wv_split, sv.getBaseURL(), html);
                }
            }
        }
    }

    /**
     * Moves to the next LoadState by ordinal; SM_COMPLETE and SM_CLOSING do not advance. Called
     * from load(), onPageFinished and CreateThumbTask.
     */
    private void nextLoadState()
    {
        if (_loadState != LoadState.SM_COMPLETE && _loadState != LoadState.SM_CLOSING)
        {
            _loadState = LoadState.values()[_loadState.ordinal() + 1];
        }

        waitCount = 0;
    }

    private void onTapGetLink(String href, boolean longPress, int x, int y, boolean rightPane)
    {
        ImageView leftCaret, rightCaret;
        Volume volume;

        if (rightPane)
        {
            leftCaret = _selectionLeftCaret_split;
            rightCaret = _selectionRightCaret_split;
            volume = Volumes.get(Prefs.intGet("volume_split"));
        }
        else
        {
            leftCaret = _selectionLeftCaret;
            rightCaret = _selectionRightCaret;
            volume = _reference.volume;
        }

        if ((href != null && href.compareTo("not_found") != 0) ||
                (volume != null && volume.volumeType == Volume.VolumeType.Bible))
        {
            if (href != null && href.endsWith(":http"))
            {
                String url = href.substring(0, href.length() - 5);

                if (url.startsWith("store://"))
                {
                    _modeListener.showProduct(Integer.parseInt(url.substring(8)));
                }
                else
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    getContext().startActivity(browserIntent);
                }

                return;
            }

            if (longPress)
            {
                if (!_selectionCaretsVisible)
                {
                    if (href != null && href.endsWith(":fnot"))
                    {
                        // Footnote hrefs start with three underscore-separated numbers that are
                        // passed to getFootnote; '1_2_3...' gives 1, 2 and 3, and the third is
                        // logged as the verse.
                        Pattern p = Pattern.compile("^([0-9]+)_([0-9]+)_([0-9]+).*?$", Pattern.DOTALL);
                        Matcher m = p.matcher(href);

                        if (m.find())
                        {
                            Bible bible = (Bible)volume;
                            String s = bible.getFootnote(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));

                            if (s != null && s.length() > 0)
                            {
                                MessageDialog.show(getContext(), s);
                                FireBaseEvents.logEvent(getContext(), "studyMode", "footnote",
                                        (rightPane ? Prefs.intGet("volume_split") : _reference.volume.identifier) +
                                                "-" + _reference.volume.getAbbreviation(_reference.book) +
                                                "-" + _reference.chapter + ":" + m.group(3));
                            }
                        }
                    }
                    else
                    {
                        JSQueueItem qi = whlgvQueueItem(x, y, rightPane);

                        // The cross-reference href is kept on the item only when the xrefs
                        // preference is on, for use by the action menu.
                        if (href != null && href.endsWith(":xref") && Prefs.boolGet("xrefs"))
                        {
                            qi.href = href;
                        }

                        queueJavascript(qi);
                    }
                }
                else if (!isPointInView(leftCaret, x, y) &&
                        !isPointInView(rightCaret, x, y))
                {
                    // A long press away from both carets drops the current selection and queries
                    // the point again as a new long press.
                    clearSelections(true);
                    queueJavascript(glQueueItem(x, y, longPress, rightPane));
                }
            }
            else if (href != null && href.endsWith(":res"))
            {
                // Drops the first character and the 4-character ':res' suffix, so 'x42:res' gives
                // resource id 42.
                int resId = Integer.parseInt(href.substring(1, href.length() - 4));

                for (final ResourceItem ri : _resources)
                {
                    if (ri.identifier == resId)
                    {
                        // The listener calls run on the UI thread because this path can run on a
                        // JavaScript bridge thread.
                        if (ri.isOfType(ResourceItemType.ResourceItemTypeQuestion))
                        {
                            ((BaseFragmentActivity)this.getContext()).runOnUiThread(
                                    () -> _modeListener.openBrandingDrawer(BrandingFragment.Tab.StudyNotes, ri));
                        }
                        else if (ri.isOfType(ResourceItemType.ResourceItemTypeArticle))
                        {
                            ((BaseFragmentActivity)this.getContext()).runOnUiThread(
                                    () -> _modeListener.openBrandingDrawer(BrandingFragment.Tab.Resources, ri));
                        }
                        else
                        {
                            ((BaseFragmentActivity)this.getContext()).runOnUiThread(
                                    () -> AppSingleton.showResource(this.getContext(), ri));
                        }

                        break;
                    }
                }
            }
            else if (href != null && href.endsWith(":mnot"))
            {
                // Margin-note hrefs are the note id followed by ':mnot'.
                final long noteId = Long.parseLong(href.substring(0, href.length() - 5));
                post(() -> MarginNoteDialog.show(getContext(), noteId, this));
            }
            else if (Prefs.intGet("lp_warning") < 2 && href != null && (href.endsWith(":fnot") || href.endsWith(":xref")))
            {
                // A short tap on a footnote or cross-reference shows the press-and-hold hint at
                // most twice, counted in lp_warning.
                MessageDialog.show(getContext(), getContext().getString(R.string.xref_press_hold_msg));
                Prefs.intSet("lp_warning", Prefs.intGet("lp_warning") + 1);
            }
            else if (volume.volumeType == Volume.VolumeType.Bible)
            {
                // Any other short tap in a Bible asks which verse was hit, and verseTap toggles
                // it.
                queueJavascript(vtQueueItem(x, y, rightPane));
            }
        }
    }

    /**
     * Spells out a leading 1, 2 or 3 of a book label for speech in English or Spanish; other
     * languages and other labels are returned unchanged. Example: '2 Kings 4' with 'en' becomes
     * 'second Kings 4'.
     */
    private String ordinalNumber(String book, String language)
    {
        if (book.startsWith("1"))
        {
            if (language.equalsIgnoreCase("en"))
            {
                book = "first" + book.substring(1);
            }
            else if (language.equalsIgnoreCase("es"))
            {
                book = "primera de" + book.substring(1);
            }
        }
        else if (book.startsWith("2"))
        {
            if (language.equalsIgnoreCase("en"))
            {
                book = "second" + book.substring(1);
            }
            else if (language.equalsIgnoreCase("es"))
            {
                book = "segunda de" + book.substring(1);
            }
        }
        else if (book.startsWith("3"))
        {
            if (language.equalsIgnoreCase("en"))
            {
                book = "third" + book.substring(1);
            }
            else if (language.equalsIgnoreCase("es"))
            {
                book = "tercera de" + book.substring(1);
            }
        }

        return book;
    }

    /**
     * Asks the page for window.pageXOffset. It is queued before rectangle and point queries so
     * that the offset is current when their results are used.
     */
    private JSQueueItem poQueueItem(boolean rightPane)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.rightPane = rightPane;
        qi.type = QueueItemType.QT_PAGE_OFFSET;
        qi.jsCommand = "window.pageXOffset";

        return qi;
    }

    /**
     * Filters a cross-reference href to either Strong's numbers (entries starting with G or H) or
     * ordinary references, keeps the suffix after the last '_', then shows the result. An 'n_n_n'
     * form shows the stored cross-references for the third number. A Strong's form opens a
     * Strong's dialog, or an options dialog when several numbers are joined by ';'. Otherwise the
     * 'book/chapter/verse' entries before the first '_' become references in the volume with
     * verses.
     */
    private void processXref(JSQueueItem qi, boolean strongs)
    {
        int suffix = qi.href.lastIndexOf('_');
        String suffixString = "";
        String[] refs;
        StringBuilder sb = new StringBuilder();

        if (suffix > 0)
        {
            suffixString = qi.href.substring(suffix);
            refs = qi.href.substring(0, suffix).split(";");
        }
        else
        {
            refs = qi.href.split(";");
        }

        boolean first = true;

        for (String ref : refs)
        {
            if ((ref.startsWith("G") || ref.startsWith("H")))
            {
                if (!strongs)
                {
                    continue;
                }

                if (!first)
                {
                    sb.append(';');
                }

                first = false;
                sb.append(ref);
            }
            else
            {
                if (strongs)
                {
                    continue;
                }

                if (!first)
                {
                    sb.append(';');
                }

                first = false;
                sb.append(ref);
            }
        }

        sb.append(suffixString);
        qi.href = sb.toString();

        Pattern p = Pattern.compile("^([0-9]+)_([0-9]+)_([0-9]+).*?$", Pattern.DOTALL);
        Matcher m = p.matcher(qi.href);

        if (m.find())
        {
            showXRef(Integer.parseInt(m.group(3)), qi.rightPane);
        }
        else if (qi.href.startsWith("G") || qi.href.startsWith("H"))
        {
            // Example: 'G1;H2_word:xref' drops its 5-character suffix, leaving the codes 'G1;H2'
            // and the word 'word', which leads to the options dialog.
            String t = qi.href.substring(0, qi.href.length() - 5);
            String[] codes = t.split("_");
            boolean rightPane = qi.rightPane;

            if (!codes[0].contains(";"))
            {
                post(() -> new StrongsDialog(getContext(), codes[0], codes[1], rightPane ? Volumes.get(Prefs.intGet("volume_split")) : _reference.volume).show());
            }
            else
            {
                String[] needhalp = codes[0].split(";");
                LanmeriaDialogOnClickListener[] listeners = new LanmeriaDialogOnClickListener[needhalp.length];
                String[] labels = new String[needhalp.length];

                for (int i = 0; i < needhalp.length; i++)
                {
                    labels[i] = needhalp[i];
                    listeners[i] = getStrongsListener(needhalp[i], codes[1], rightPane);
                }

                AppSingleton.showOptionsDialog(getContext(), codes[1] + " has " + needhalp.length + " Strong's numbers", labels, listeners);
            }
        }
        else
        {
            ArrayList<Reference> references = new ArrayList<>();

            int sc = qi.href.indexOf('_');

            if (sc > 0)
            {
                String t = qi.href.substring(0, sc);
                String[] a = t.split(";");
                Volume bible = Volumes.getVolumeWithVerses();

                for (String s2 : a)
                {
                    try
                    {
                        // Entries not of the form number/number/number are skipped; '1/2/3'
                        // becomes book 1, chapter 2, verse 3.
                        p = Pattern.compile("^([0-9]+)/([0-9]+)/([0-9]+)$", Pattern.DOTALL);
                        m = p.matcher(s2);

                        if (m.find())
                        {
                            references.add(Reference.referenceWithBookChapterVerseVolume(Integer.parseInt(m.group(1)),
                                    Integer.parseInt(m.group(2)),
                                    Integer.parseInt(m.group(3)),
                                    bible));
                        }
                    }
                    catch (Exception ex)
                    {
                        // ignore
                    }
                }

                showXRef(0, references.toArray(new Reference[0]));
            }
        }
    }

    /**
     * Queues a query for the verse at y, shifted down 20 real pixels. If a current-verse query for
     * the same pane is already queued, its coordinates are updated instead, so fast scrolling adds
     * no second item for that pane.
     */
    private void queueCurrentVerse(int y, boolean rightPane)
    {
        y += AppSingleton.getRealPixels(20);

        try
        {
            int count = jsQueue.size();

            // if there's already a currentVerse command in the queue, update it
            for (int i = 0; i < count; i++)
            {
                JSQueueItem v = jsQueue.get(jsQueue.keyAt(i));

                if (v != null && v.type == QueueItemType.QT_CURRENT_VERSE && v.rightPane == rightPane)
                {
                    updateCVQueueItem(v, 0, y);
                    return;
                }
            }
        }
        catch (Exception ex)
        {
            Log.d("Lanmeria", "Error checking queue for queueCurrentVerse");
        }

        queueJavascript(cvQueueItem(0, y, rightPane));
    }

    /**
     * Queues a plain command whose result is ignored.
     */
    private void queueJavascript(String js, boolean rightPane)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.type = QueueItemType.QT_NOTHING;
        qi.rightPane = rightPane;
        qi.jsCommand = js;

        queueJavascript(qi);
    }

    /**
     * Shows the pages, enables the scroll bars, and removes the loading spinner if it is still
     * present.
     */
    private void removeSpinner()
    {
        _wv.setVisibility(VISIBLE);
        tsv.setVerticalScrollBarEnabled(true);

        if (_split)
        {
            _wv_split.setVisibility(VISIBLE);
            tsv_split.setVerticalScrollBarEnabled(true);
        }

        View v = findViewById(R.id.spinner);

        if (v != null)
        {
            removeView(v);
        }
    }

    /**
     * Drops the speech lists shared by all pages.
     */
    public static void resetTTS()
    {
        speakVerses = null;
        repeatVerses = null;
    }

    /**
     * Only a change of verse updates the app-wide reference.
     */
    private void setCurrentVerseLeft(int verse)
    {
        if (currentVerseLeft != verse)
        {
            currentVerseLeft = verse;
            AppSingleton.updateReference(verse, 0);
        }
    }

    /**
     * Sizes the scroll content to the page's scroll height. result is the page's getScrollHeight()
     * value. An empty result clears the cache and falls back to four times this view's height; a
     * non-numeric result shows an error and stops. The height is at least the view height, and the
     * scroll view gets height minus view height as its maximum scroll. Example: page 3000 px and
     * view 800 px give a maximum of 2200.
     */
    private void setHeight(String result, boolean rightPane)
    {
        int height;

        if (result == null || result.length() == 0)
        {
            (rightPane ? _wv_split : _wv).clearCache(true);
            result = "" + getHeight() * 4;
        }

        try
        {
            height = AppSingleton.getRealPixels(Integer.parseInt(result));
        }
        catch (Exception ex)
        {
            (rightPane ? _wv_split : _wv).clearCache(true);
            Log.d("Lanmeria", "Unable to get height from " + result + "!");
            AppSingleton.createMsgDialog(getContext(), getContext().getString(R.string.error_initializing_chapter),
                    "Invalid height value of " + result + ". Please contact help@support.example if this error persists.");

            return;
        }

        if (height < getHeight()) height = getHeight();

        final LanmeriaScrollView scrollView = rightPane ? tsv_split : tsv;

        if (scrollView == null) return;

        scrollView.setListener(this, rightPane, height - getHeight());

        final int wid = rightPane ? R.id.scrollContent_split : R.id.scrollContent;
        final View content = scrollView.findViewById(wid);
        final RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) content.getLayoutParams();
        rlp.height = height;

        post(() -> content.setLayoutParams(rlp));
    }

    /**
     * Replaces the highlight of a whole verse: clears it in the page, stores words 0 to 9999 in
     * the chosen color, and draws it.
     */
    private void setHighlightForVerse(int color, int verse, boolean rightPane)
    {
        Volume volume = rightPane ? Volumes.get(Prefs.intGet("volume_split")) : _reference.volume;

        clearHighlight(verse, rightPane);
        Highlights.addWithColor(color, volume, _reference.book, _reference.chapter, verse, 0, 9999);
        queueJavascript("setHighlight(" + color + "," + verse + ",0,9999)", rightPane);
    }

    /**
     * Fills speakVerses with the current selection sorted ascending, followed by a -1 end marker.
     * With nothing selected the previous list is kept; an empty list becomes null, and a non-empty
     * one still gets a -1 appended.
     */
    private void setVersesToSpeak()
    {
        if (_selections != null && _selections.size() > 0)
        {
            speakVerses = new ArrayList<>();
            Integer[] a = _selections.toArray(new Integer[0]);
            Arrays.sort(a);

            for (Integer i : a)
            {
                speakVerses.add(i);
            }
        }

        if (speakVerses != null && speakVerses.size() == 0)
        {
            speakVerses = null;
        }

        if (speakVerses != null)
        {
            speakVerses.add(-1);
        }
    }

    /**
     * Starts the word-selection action mode, as a floating toolbar on API 23 and later; its
     * callbacks call back into this page with qi.
     */
    private void showActionBar(JSQueueItem qi)
    {
        BaseFragmentActivity activity = (BaseFragmentActivity)getContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            actionMode = activity.startActionMode(new ActionModeCallback(this, qi), ActionMode.TYPE_FLOATING);
        }
        else
        {
            actionMode = activity.startActionMode(new ActionModeCallbackBeforeM(this, qi));
        }
    }

    /**
     * Places the plus arrow beside the first rectangle of the last selected verse. It slides there
     * from its old position if already visible, or fades in otherwise, and it fades out when
     * nothing is selected. Switching panes first hides both arrows. Nothing happens when
     * AppSingleton.TESTING_APP is set.
     */
    private void showPlusArrow()
    {
        if (AppSingleton.TESTING_APP) return;

        if (_selections.size() == 0)
        {
            if (_plusArrowVisible)
            {
                AnimationSet showAnimation = new AnimationSet(true);
                showAnimation.addAnimation(new TranslateAnimation(5.0f, 5.0f, _plusArrowLastY, _plusArrowLastY));
                showAnimation.addAnimation(new AlphaAnimation(1.0f, 0.0f));
                showAnimation.setFillAfter(true);
                showAnimation.setDuration(100);

                if (_plusArrowRightPane)
                {
                    _plusArrow_split.startAnimation(showAnimation);
                }
                else
                {
                    _plusArrow.startAnimation(showAnimation);
                }

                _plusArrowVisible = false;
            }
        }
        else
        {
            // The last selected verse decides which pane's arrow is used and at what height.
            int verse = _selections.get(_selections.size() - 1);
            WordRects r;
            ImageView plusArrow;
            boolean rightPane;

            if (verse > 1000)
            {
                r = _rects_split;
                verse -= 1000;
                plusArrow = _plusArrow_split;
                rightPane = true;
            }
            else
            {
                r = _rects;
                plusArrow = _plusArrow;
                rightPane = false;
            }

            if (_plusArrowRightPane != rightPane)
            {
                _plusArrowRightPane = rightPane;
                AlphaAnimation a = new AlphaAnimation(0.0f, 0.0f);
                a.setFillAfter(true);
                a.setDuration(0);
                _plusArrow.startAnimation(a);
                _plusArrow_split.startAnimation(a);
                _plusArrowVisible = false;
            }

            Rect[] hlRects = r.getHighlightRectsForTag(verse, false, 0, 9999);

            if (hlRects != null && hlRects.length > 0)
            {
                int top = hlRects[0].top;
                AnimationSet showAnimation = new AnimationSet(true);
                showAnimation.setFillAfter(true);

                if (_plusArrowVisible)
                {
                    showAnimation.addAnimation(new TranslateAnimation(5.0f, 5.0f, _plusArrowLastY, top));
                    showAnimation.addAnimation(new AlphaAnimation(0.9f, 1f));
                    showAnimation.setDuration(250);
                    plusArrow.startAnimation(showAnimation);
                }
                else
                {
                    showAnimation.addAnimation(new TranslateAnimation(5.0f, 5.0f, top, top));
                    showAnimation.addAnimation(new AlphaAnimation(0.0f, 1f));
                    showAnimation.setDuration(100);
                    plusArrow.startAnimation(showAnimation);
                }

                _plusArrowVisible = true;
                _plusArrowLastY = top;
            }
        }
    }

    /**
     * Queued after rectangle fetches, so showVerseOnScreen runs again once the rectangles are
     * cached.
     */
    private JSQueueItem showQueueItem(int verse, int endVerse)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.type = QueueItemType.QT_SHOW_VERSE_ON_SCREEN;
        qi.verse = verse;
        qi.endVerse = endVerse;

        return qi;
    }

    /**
     * Draws a word selection from (verseBegin, wordBegin) to (verseEnd, wordEnd). It saves the raw
     * bounds, puts them in order, tells the page, records each covered verse in _selections, and
     * places the carets. A repeated call with the same bounds while the carets are shown does
     * nothing. The carets sit below the start of the first rectangle and below the end of the
     * last; in RTL text with more than one rectangle their roles swap.
     */
    private void showSelectedWords(int verseBegin, int wordBegin, int verseEnd, int wordEnd, boolean rightPane)
    {
        if (!(_selectionCaretsVisible && _selectionVerseBegin == verseBegin && _selectionVerseEnd == verseEnd &&
                _selectionWordBegin == wordBegin && _selectionWordEnd == wordEnd))
        {
            _selectionVerseBegin = verseBegin;
            _selectionVerseEnd = verseEnd;
            _selectionWordBegin = wordBegin;
            _selectionWordEnd = wordEnd;

            if (verseEnd < verseBegin)
            {
                // put the verses in order
                int v = verseEnd;
                verseEnd = verseBegin;
                verseBegin = v;

            }
            else if (verseBegin != verseEnd || wordEnd >= wordBegin)
            {
                int w = wordEnd;
                wordEnd = wordBegin;
                wordBegin = w;
            }

            // from here on wordEnd is the first selected word and wordBegin the last
            ImageView leftCaret, rightCaret;

            if (rightPane)
            {
                leftCaret = _selectionLeftCaret_split;
                rightCaret = _selectionRightCaret_split;
            }
            else
            {
                leftCaret = _selectionLeftCaret;
                rightCaret = _selectionRightCaret;
            }

            // Partial clear: empties _selections without hiding the carets.
            clearSelections(false);
            queueJavascript("updateSelection(" + verseBegin + "," + verseEnd + "," + wordEnd + "," + wordBegin + ")", rightPane);

            for (int verse = verseBegin; verse <= verseEnd; verse++)
            {
                WordRects r;

                if (rightPane)
                {
                    r = _rects_split;
                }
                else
                {
                    r = _rects;
                }

                // Only the first and last verses are limited to word ranges; inner verses use 0 to
                // 9999.
                Rect[] hlRects = r.getHighlightRectsForTag(verse, true,
                        verse == verseBegin ? wordEnd : 0,
                        verse == verseEnd ? wordBegin : 9999);

                _selections.add(verse + (rightPane ? 1000 : 0));

                if (hlRects != null && hlRects.length > 0)
                {
                    boolean rtl = r.isRTL() && hlRects.length > 1;

                    if (rtl)
                    {
                        ImageView imageView;
                        imageView = leftCaret;
                        leftCaret = rightCaret;
                        rightCaret = imageView;
                    }

                    if (verse == verseBegin)
                    {
                        int left = rtl ? hlRects[0].right : hlRects[0].left - leftCaret.getMeasuredWidth();

                        int top = hlRects[0].bottom;
                        AnimationSet showAnimation = new AnimationSet(true);
                        showAnimation.setFillAfter(true);
                        showAnimation.addAnimation(new TranslateAnimation(left, left, top, top));

                        // Carets already on screen jump without fading; newly shown ones fade in
                        // over 250 ms.
                        if (_selectionCaretsVisible)
                        {
                            showAnimation.addAnimation(new AlphaAnimation(1.0f, 1f));
                            showAnimation.setDuration(0);
                        }
                        else
                        {
                            showAnimation.addAnimation(new AlphaAnimation(0.0f, 1f));
                            showAnimation.setDuration(250);
                        }

                        leftCaret.setAnimation(showAnimation);
                    }

                    if (verse == verseEnd)
                    {
                        int left = rtl ?
                                hlRects[hlRects.length - 1].left - rightCaret.getMeasuredWidth() :
                                hlRects[hlRects.length - 1].right;
                        int top = hlRects[hlRects.length - 1].bottom;
                        AnimationSet showAnimation = new AnimationSet(true);
                        showAnimation.setFillAfter(true);
                        showAnimation.addAnimation(new TranslateAnimation(left, left, top, top));

                        if (_selectionCaretsVisible)
                        {
                            showAnimation.addAnimation(new AlphaAnimation(1.0f, 1f));
                            showAnimation.setDuration(0);
                        }
                        else
                        {
                            showAnimation.addAnimation(new AlphaAnimation(0.0f, 1f));
                            showAnimation.setDuration(250);
                        }

                        rightCaret.setAnimation(showAnimation);
                    }
                }
            }

            _selectionCaretsVisible = true;

            showPlusArrow();
        }
    }

    /**
     * Rectangle fetch whose completion calls setSelection again.
     */
    private JSQueueItem ssQueueItem(int verse, boolean rightPane)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.rightPane = rightPane;
        qi.type = QueueItemType.QT_SET_SELECTION;
        qi.jsCommand = "getWordRects(" + verse + ")";
        qi.verse = verse;
        qi.hasWordRects = true;

        return qi;
    }

    /**
     * Item without a command. It completes when it reaches the head, after all earlier fetches,
     * and then hands the selected text to the listener.
     */
    private JSQueueItem svlQueueItem(SelectedVersesListener listener, boolean shortLabels, boolean bibleVersion, boolean numberedVerses, boolean newLine)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.type = QueueItemType.QT_SELECTED_VERSESLISTENER;
        qi.svlistener = listener;
        qi.shortBookNames = shortLabels;
        qi.bibleVersion = bibleVersion;
        qi.numberedVerses = numberedVerses;
        qi.newLine = newLine;

        return qi;
    }

    /**
     * Queued after rectangle fetches, so syncScroll runs once both panes' rectangles are cached.
     */
    private JSQueueItem syncQueueItem(boolean rightPane, int y)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.type = QueueItemType.QT_SYNC_SCROLL;
        qi.y = y;
        qi.rightPane = rightPane;

        return qi;
    }

    /**
     * Aligns the other pane with scroll position y of this pane, using the same verse in both. If
     * that verse starts below the pane's scroll position, the offset between the two verse tops is
     * added; otherwise y is mapped proportionally inside the verse. Example: left verse 1000 to
     * 1200, right verse 1100 to 1500, y 1100 gives 1100 + 0.5 × 400 = 1300. The study notes then
     * follow the left current verse, unless ignoreNotesSync suppresses it once or study_sync is
     * off.
     */
    private void syncScroll(boolean rightPane, int y)
    {
        syncScrollInProgress = true;

        if (_split)
        {
            if (rightPane)
            {
                int top = _rects_split.getTopForTag(currentVerseRight);
                int bottom = _rects_split.getBottomForTag(currentVerseRight);
                int top_split = _rects.getTopForTag(currentVerseRight);
                int bottom_split = _rects.getBottomForTag(currentVerseRight);
                y = top > _wv_split.getScrollY() ? (y + (top_split - top)) : (int) (top_split + (((float) (y - top) / (bottom - top)) * (bottom_split - top_split)));
                tsv.scrollTo(0, y);
            }
            else
            {
                int top = _rects.getTopForTag(currentVerseLeft);
                int bottom = _rects.getBottomForTag(currentVerseLeft);
                int top_split = _rects_split.getTopForTag(currentVerseLeft);
                int bottom_split = _rects_split.getBottomForTag(currentVerseLeft);
                y = top > _wv.getScrollY() ? (y + (top_split - top)) : (int) (top_split + (((float) (y - top) / (bottom - top)) * (bottom_split - top_split)));
                tsv_split.scrollTo(0, y);
            }
        }

        try
        {
            if (!ignoreNotesSync && Prefs.boolGet("study_sync"))
            {
                BrandingFragment notes = _modeListener.getBrandingFragment();

                if (notes != null)
                {
                    notes.syncVerse(currentVerseLeft);
                }
            }

            ignoreNotesSync = false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        syncScrollInProgress = false;
    }

    /**
     * Prepares verse text for speech: curly apostrophes become straight, asterisks are removed,
     * dashes become pauses or spaces, and the text is lowercased. Order matters: '---' is replaced
     * before '--' and before '-', so 'a---b' becomes 'a, b' and 'twenty-two' becomes 'twenty two'.
     */
    private String ttsProcessText(String s)
    {
        return s.replace("\u2019", "'").
                replace("*", "").
                replace("---", ", ").
                replace("--", ", ").
                replace("-", " ").
                toLowerCase(Locale.ENGLISH);
    }

    /**
     * The query point is 80 DIPs below y.
     */
    private void updateCVQueueItem(JSQueueItem qi, int x, int y)
    {
        qi.jsCommand = "getVerse(" + AppSingleton.getDIPs(x) + "," + (AppSingleton.getDIPs(y) + 80) + ")";
        qi.x = x;
        qi.y = y;
    }

    /**
     * Toggles a tapped verse. If it is selected it is removed, and the loop returns at once after
     * the removal; otherwise the first selection of a page is logged and the verse is selected.
     * Parse failures are only logged.
     */
    private void verseTap(final String verse, final boolean rightPane)
    {
        if (verse != null)
        {
            try
            {
                final int verseNumber = Integer.parseInt(verse);

                for (int i : _selections)
                {
                    if (i == verseNumber + (rightPane ? 1000 : 0))
                    {
                        _selections.remove((Integer) i);
                        post(() ->
                        {
                            queueJavascript("clearSelection(" + verseNumber + ")", rightPane);
                            showPlusArrow();
                        });

                        return;
                    }
                }

                if (_selections.size() == 0)
                {
                    FireBaseEvents.logEvent(getContext(), "studyMode", "selection-new-verse",
                            (rightPane ? Prefs.intGet("volume_split") : _reference.volume.identifier) +
                                    "-" + _reference.volume.getAbbreviation(_reference.book) +
                                    "-" + _reference.chapter + ":" + verseNumber);
                }

                setSelection(verseNumber, rightPane);
            }
            catch (Exception e)
            {
                Log.d("Lanmeria", "Unable to select a verse " + e.getMessage());
            }
        }
    }

    private JSQueueItem vtQueueItem(int x, int y, boolean rightPane)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.rightPane = rightPane;
        qi.type = QueueItemType.QT_VERSE_TAP;
        qi.jsCommand = "getVerse(" + AppSingleton.getDIPs(x) + "," + AppSingleton.getDIPs(y) + ")";

        return qi;
    }

    /**
     * Word-list fetch for a verse; the completion stores it in verseWords.
     */
    private JSQueueItem vwQueueItem(int verse, boolean rightPane)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.rightPane = rightPane;
        qi.type = QueueItemType.QT_GET_VERSE_WORDS;
        qi.verse = verse;
        qi.jsCommand = "getWordRects(" + verse + ",1)";

        return qi;
    }

    /**
     * Turns a getVerse result into a rectangle fetch for word highlighting, keeping the tap point
     * and href. A result that cannot be parsed falls back to verse 1.
     */
    private JSQueueItem whQueueItem(JSQueueItem qi, String result)
    {
        int verse;

        try
        {
            verse = Integer.valueOf(result);
        }
        catch (Exception ex)
        {
            Log.d("Lanmeria", "Unable to get verseString for word hl! " + result);
            verse = 1;
        }

        JSQueueItem ev = new JSQueueItem();
        ev.rightPane = qi.rightPane;
        ev.type = QueueItemType.QT_WORD_HL;
        ev.jsCommand = "getWordRects(" + verse + ")";
        ev.verse = verse;
        ev.x = qi.x;
        ev.y = qi.y;
        ev.hasWordRects = true;
        ev.href = qi.href;

        return ev;
    }

    private JSQueueItem whlgvQueueItem(int x, int y, boolean rightPane)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.rightPane = rightPane;
        qi.type = QueueItemType.QT_WORD_HL_GET_VERSE;
        qi.x = x;
        qi.y = y;
        qi.jsCommand = "getVerse(" + AppSingleton.getDIPs(x) + "," + AppSingleton.getDIPs(y) + ")";

        return qi;
    }

    /**
     * On the UI thread, selects the single word under the tap point from the cached rectangles and
     * opens the action bar for it. A point on no word does nothing.
     */
    private void wordHL(final JSQueueItem qi)
    {
        post(() ->
        {
            WordRects rects = qi.rightPane ? _rects_split : _rects;
            int wordNumber = rects.getWordNumberForTag(qi.verse, qi.x, qi.y);

            if (wordNumber > -1)
            {
                showSelectedWords(qi.verse, wordNumber, qi.verse, wordNumber, qi.rightPane);
                _selectionCaretsVisible = true;
                FireBaseEvents.logEvent(getContext(), "studyMode", "selection-new-word",
                        (qi.rightPane ? Prefs.intGet("volume_split") : _reference.volume.identifier) +
                                "-" + _reference.volume.getAbbreviation(_reference.book) + "-" + _reference.chapter +
                                ":" + qi.verse + "-w" + wordNumber);

                showActionBar(qi);
            }
        });
    }

    /**
     * Moves the dragged caret to the word under (x, y) in verse and redraws. The left caret moves
     * the start and keeps the end, the right caret the reverse; in RTL text their roles swap. It
     * then clears wordSelectionUpdateInProgress so the next drag event can start an update.
     */
    private void wordSelectionUpdate(final int verse, final int x, final int y, final boolean rightPane)
    {
        post(() ->
        {
            ImageView leftCaret, rightCaret;

            if (rightPane)
            {
                leftCaret = _selectionLeftCaret_split;
                rightCaret = _selectionRightCaret_split;
            }
            else
            {
                leftCaret = _selectionLeftCaret;
                rightCaret = _selectionRightCaret;
            }

            WordRects r = rightPane ? _rects_split : _rects;

            if (r.isRTL())
            {
                ImageView i = leftCaret;
                leftCaret = rightCaret;
                rightCaret = i;
            }

            int wordNumber = r.getWordNumberForTag(verse, x, y);

            if (_selectionCurrentCaret == leftCaret)
            {
                showSelectedWords(verse, wordNumber, _selectionVerseEnd, _selectionWordEnd, rightPane);
            }
            else if (_selectionCurrentCaret == rightCaret)
            {
                showSelectedWords(_selectionVerseBegin, _selectionWordBegin, verse, wordNumber, rightPane);
            }

            wordSelectionUpdateInProgress = false;
        });
    }

    /**
     * Rectangle fetch with no follow-up action.
     */
    private JSQueueItem wrQueueItem(int verse, boolean rightPane)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.rightPane = rightPane;
        qi.type = QueueItemType.QT_NOTHING;
        qi.jsCommand = "getWordRects(" + verse + ")";
        qi.verse = verse;
        qi.hasWordRects = true;

        return qi;
    }

    /**
     * Like whQueueItem, but for a caret drag whose point had no cached verse.
     */
    private JSQueueItem wseQueueItem(JSQueueItem qi, String result)
    {
        int verse;

        try
        {
            verse = Integer.valueOf(result);
        }
        catch (Exception ex)
        {
            Log.d("Lanmeria", "Unable to get verseString for word selection enabled! " + result);
            verse = 1;
        }

        JSQueueItem ev = new JSQueueItem();
        ev.rightPane = qi.rightPane;
        ev.type = QueueItemType.QT_WORD_SELECTION_ENABLED;
        ev.jsCommand = "getWordRects(" + verse + ")";
        ev.verse = verse;
        ev.x = qi.x;
        ev.y = qi.y;
        ev.hasWordRects = true;

        return ev;
    }

    private JSQueueItem wsegvQueueItem(int x, int y, boolean rightPane)
    {
        JSQueueItem qi = new JSQueueItem();
        qi.rightPane = rightPane;
        qi.type = QueueItemType.QT_WORD_SELECTION_ENABLED_GET_VERSE;
        qi.x = x;
        qi.y = y;
        qi.jsCommand = "getVerse(" + AppSingleton.getDIPs(x) + "," + AppSingleton.getDIPs(y) + ")";

        return qi;
    }

    // Page stuff

    @Override
    public void addMarginNote(MarginNote mn)
    {
        // Chooses the pane by whether the note's volume is the left pane's volume.
        if (mn.reference.volume.identifier == _reference.volume.identifier)
        {
            addMarginNote(mn, false);
        }
        else
        {
            addMarginNote(mn, true);
        }
    }

    @Override
    public boolean autoScrollEnabled()
    {
        // Auto-scroll is off in split mode.
        return !_split && Prefs.boolGet("allow_autoscroll");
    }

    @Override
    public void cancelLoading()
    {
        // SM_CLOSING stops queueing and makes jsCommandComplete ignore further results.
        _loadState = LoadState.SM_CLOSING;
    }

    @Override
    public void clearSelectedHighlights()
    {
        for (int i = 0; i < _selections.size(); i++)
        {
            int verse = _selections.get(i);
            boolean rightPane = false;

            if (verse > 1000)
            {
                verse -= 1000;
                rightPane = true;
            }

            Volume volume = rightPane ? Volumes.get(Prefs.intGet("volume_split")) : _reference.volume;

            if (_selectionCaretsVisible)
            {
                if (_selectionVerseBegin == _selectionVerseEnd && _selectionWordBegin > _selectionWordEnd)
                {
                    int x = _selectionWordBegin;
                    _selectionWordBegin = _selectionWordEnd;
                    _selectionWordEnd = x;
                }

                if (i == _selections.size() - 1)
                {
                    int start = i == 0 ? _selectionWordBegin : 0;
                    Highlights.remove(volume.identifier, _reference.book, _reference.chapter,
                            verse,
                            start, _selectionWordEnd);
                    redrawHighlightForVerse(verse, rightPane);
                }
                else if (i == 0)
                {
                    Highlights.remove(volume.identifier, _reference.book, _reference.chapter,
                            verse,
                            _selectionWordBegin, 9999);
                    redrawHighlightForVerse(verse, rightPane);
                }
                else
                {
                    clearHighlight(verse, rightPane);
                    Highlights.remove(volume.identifier, _reference.book, _reference.chapter, verse);
                }
            }
            else
            {
                clearHighlight(verse, rightPane);
                Highlights.remove(volume.identifier, _reference.book, _reference.chapter, verse);
            }
        }

        clearSelections();
        _modeListener.updatedContent();
    }

    @Override
    public void clearSelections()
    {
        clearSelections(true);
    }

    @Override
    public void close()
    {
        if (syncScrollTimer != null)
        {
            syncScrollTimer.cancel();
            syncScrollTimer = null;
        }
    }

    @Override
    public void createBookmark()
    {
        // Bookmark dialog that preselects the folder stored in folderid. Nothing is shown when
        // there is no selection. Saving uses the trimmed title, or the verse label if it is blank,
        // stores the verse text as the description, and sets data_created.
        final LanmeriaDialog dialog = new LanmeriaDialog(getContext());
        dialog.setContentView(R.layout.bookmark_edit);

        Spinner parentFolders = (Spinner) dialog.findViewById(R.id.parentFolders);
        Folder[] folders = AppSingleton.getFolders(0, getContext());
        parentFolders.setAdapter(new ParentFolderAdapter(getContext(), 0, folders));
        long folderId = Prefs.longGet("folderid");

        for (int i = 0; i < folders.length; i++)
        {
            if (folders[i].identifier == folderId)
            {
                parentFolders.setSelection(i);
                break;
            }
        }

        final EditText bookmarkTitle = (EditText) dialog.findViewById(R.id.bookmarkTitle);
        final Reference reference = getLastSelectedReference();

        if (reference == null) return;

        final String defaultTitle = reference.toBookChapterVerseString();
        bookmarkTitle.setText(defaultTitle);

        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("Bookmark");

        dialog.findViewById(R.id.btnOne).setOnClickListener((View v) -> dialog.dismiss());
        dialog.findViewById(R.id.btnTwo).setOnClickListener((View v) ->
        {
            String title1 = bookmarkTitle.getText() != null &&
                    bookmarkTitle.getText().toString().trim().length() > 0 ?
                    bookmarkTitle.getText().toString().trim() : defaultTitle;
            final Bookmark bookmark = new Bookmark();
            bookmark.parentIdentifier = ((Folder) parentFolders.getSelectedItem()).identifier;
            bookmark.reference = reference;
            bookmark.title = title1;
            bookmark.description = bookmark.reference.getBible().getVerse(bookmark.reference.book, bookmark.reference.chapter, bookmark.reference.verse);
            bookmark.uri = bookmark.reference.toURI();
            bookmark.save();

            if (!Prefs.boolGet("data_created"))
            {
                Prefs.boolSet("data_created", true);
            }

            _modeListener.updatedContent();

            dialog.dismiss();
        });

        dialog.show();
    }

    @Override
    public void deleteMarginNote(long id)
    {
        // Removes the note's marker and record. The right pane is used when split and the note
        // belongs to the split volume. If the verse had cached rectangles, that pane's whole cache
        // is cleared so positions are queried again.
        MarginNote mn = MarginNotes.get(id);

        if (mn != null)
        {
            boolean rightPane = false;

            if (_split && Prefs.intGet("volume_split") == mn.reference.volume.identifier)
            {
                rightPane = true;
            }

            queueJavascript("clearMarginNote('" + mn.identifier + "')", rightPane);
            MarginNotes.remove(mn);

            WordRects r = rightPane ? _rects_split : _rects;

            if (r.hasRectsForTag(mn.reference.verse))
            {
                r.clearRects();
            }

            clearSelections();
        }
    }

    @Override
    public int getCurrentVerse()
    {
        return getCurrentVerse(false);
    }

    @Override
    public Reference getLastSelectedReference()
    {
        // Reference for the most recently added selected verse, with the split volume for
        // right-pane entries; null when nothing is selected.
        Reference ref = Reference.referenceWithReference(_reference);

        if (_selections.size() > 0)
        {
            int verse = _selections.get(_selections.size() - 1);

            if (verse > 1000)
            {
                verse = verse - 1000;
                ref.volume = Volumes.get(Prefs.intGet("volume_split"));
            }

            ref.endVerse = verse;
            ref.verse = verse;
        }
        else
        {
            ref = null;
        }

        return ref;
    }

    @Override
    public Reference getReference()
    {
        return _reference;
    }

    @Override
    public String getSelectedBookChapterVerseLabel()
    {
        // Builds 'Book Chapter:verses' for each pane that has selections, joined by '|' when both
        // do.
        String s = coalescedSelections(false);
        String selection = s.length() > 0 ? (_reference.toBookChapterString() + ":" + s) : "";

        if (_split)
        {
            s = coalescedSelections(true);

            if (s.length() > 0)
            {
                if (selection.length() > 0)
                {
                    selection = selection + "|";
                }

                Reference ref = Reference.referenceWithReference(_reference);
                ref.volume = Volumes.get(Prefs.intGet("volume_split"));
                selection = selection + ref.toBookChapterString() + ":" + s;
            }
        }

        return selection;
    }

    @Override
    public void getSelectedVerses(boolean shortLabels, boolean bibleVersion, boolean numberedVerses, boolean newLine, SelectedVersesListener svl)
    {
        getWords(false);

        if (_split)
        {
            getWords(true);
        }

        if (jsQueue.size() == 0)
        {
            svl.selectedVerses(this, getSelectedVerses(shortLabels, bibleVersion, numberedVerses, newLine));
        }
        else
        {
            queueJavascript(svlQueueItem(svl, shortLabels, bibleVersion, numberedVerses, newLine));
        }
    }

    @Override
    public String getSelectedVolumeAbbreviation()
    {
        // Bible abbreviations of the panes that have selections, joined by '|'.
        String s = coalescedSelections(false);
        String abbreviation = s.length() > 0 ? ("" + _reference.getBible().getAbbreviation()) : "";

        if (_split)
        {
            s = coalescedSelections(true);

            if (s.length() > 0)
            {
                if (abbreviation.length() > 0)
                {
                    abbreviation = abbreviation + "|";
                }

                Reference ref = Reference.referenceWithReference(_reference);
                ref.volume = Volumes.get(Prefs.intGet("volume_split"));
                abbreviation = abbreviation + ref.getBible().getAbbreviation();
            }
        }

        return abbreviation;
    }

    @Override
    public void gotoVerse(int verse)
    {
        // Before loading completes, the verse is stored in _reference so the SM_GOTO_VERSE step
        // scrolls to it.
        if (_loadState != LoadState.SM_COMPLETE)
        {
            _reference.verse = verse;
        }
        else
        {
            gotoVerse(verse, false);
        }
    }

    @Override
    public boolean isDownOnCaret(MotionEvent ev, boolean rightPane)
    {
        // True when the touch lands on a caret; y is moved into content coordinates by adding the
        // pane's scroll.
        if (_selectionCaretsVisible)
        {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            ImageView leftCaret, rightCaret;
            int scrollY;

            if (rightPane)
            {
                leftCaret = _selectionLeftCaret_split;
                rightCaret = _selectionRightCaret_split;
                scrollY = _wv_split.getScrollY();
            }
            else
            {
                leftCaret = _selectionLeftCaret;
                rightCaret = _selectionRightCaret;
                scrollY = _wv.getScrollY();
            }

            y += scrollY;

            if (isPointInView(rightCaret, x, y)) return true;
            if (isPointInView(leftCaret, x, y)) return true;
        }

        return false;
    }

    @Override
    public boolean isLoaded()
    {
        return _loadState == LoadState.SM_COMPLETE;
    }

    @Override
    public boolean isScrolling()
    {
        return tsv.isScrolling();
    }

    @JavascriptInterface
    public void jsCommandComplete(int qid, String result)
    {
        if (_loadState == LoadState.SM_CLOSING) return;

        JSQueueItem qi = jsQueue.get(qid);

        if (qi != null)
        {
            if (result != null && qi.hasWordRects)
            {
                WordRects r;
                WebView wv;
                int volumeId;

                if (qi.rightPane)
                {
                    r = _rects_split;
                    wv = _wv_split;
                    volumeId = Prefs.intGet("volume_split");
                }
                else
                {
                    r = _rects;
                    wv = _wv;
                    volumeId = _reference.volume.identifier;
                }

                // Rectangles are shifted by the page x offset and the WebView scroll; the last
                // argument is true only for volume id 25.
                r.setRects(WordRects.arrayFromString(result, getXOffset(qi.rightPane), wv.getScrollY()), qi.verse, volumeId == 25);
            }

            switch (qi.type)
            {
                case QT_FIX_LAYOUT:
                    // Replaces the left page with the returned HTML.
                    _wv.loadDataWithBaseURL(_reference.volume.getBaseURL(), result, "text/html", "utf-8", null);
                    break;

                case QT_SET_HEIGHT:
                    setHeight(result, qi.rightPane);
                    break;

                case QT_CURRENT_VERSE:
                    try
                    {
                        if (qi.rightPane)
                        {
                            currentVerseRight = Integer.valueOf(result);
                        }
                        else
                        {
                            setCurrentVerseLeft(Integer.valueOf(result));
                        }
                    }
                    catch (Exception ex)
                    {
                        Log.d("Lanmeria", "Error getting current verse!");
                    }

                    break;

                case QT_GOTO_VERSE:
                    // Runs gotoVerse again now that the verse's rectangles are cached.
                    post(() -> gotoVerse(qi.verse, qi.pulse));

                    break;

                case QT_GET_LINK:
                    onTapGetLink(result, qi.longPress, qi.x, qi.y, qi.rightPane);
                    break;

                case QT_VERSE_TAP:
                    verseTap(result, qi.rightPane);
                    break;

                case QT_SET_SELECTION:
                    setSelection(qi.verse, qi.rightPane);
                    break;

                case QT_WORD_DEFINE_GET_VERSE:
                case QT_WORD_DEFINE_GET_VERSE_WORDS:
                case QT_WORD_DEFINE_GET_VERSE_RECTS:
                    defineCheckComplete(qi, result);
                    break;

                case QT_WORD_HL_GET_VERSE:
                {
                    // If the verse's rectangles are cached, the word is highlighted now; otherwise
                    // a page offset and a rectangle fetch are queued, and QT_WORD_HL finishes the
                    // work.
                    JSQueueItem hl = whQueueItem(qi, result);
                    WordRects tr = hl.rightPane ? _rects_split : _rects;

                    if (tr.hasRectsForTag(hl.verse))
                    {
                        wordHL(hl);
                    }
                    else
                    {
                        queueJavascript(poQueueItem(hl.rightPane));
                        queueJavascript(hl);
                    }

                    break;
                }

                case QT_WORD_HL:
                    wordHL(qi);
                    break;

                case QT_WORD_SELECTION_ENABLED_GET_VERSE:
                {
                    // Same pattern for a caret drag: cached rectangles update the selection at
                    // once, otherwise a fetch is queued and QT_WORD_SELECTION_ENABLED finishes it.
                    JSQueueItem ws = wseQueueItem(qi, result);
                    WordRects tr = ws.rightPane ? _rects_split : _rects;

                    if (tr.hasRectsForTag(ws.verse))
                    {
                        wordSelectionUpdate(ws.verse, qi.x, qi.y, qi.rightPane);
                    }
                    else
                    {
                        queueJavascript(poQueueItem(ws.rightPane));
                        queueJavascript(ws);
                    }

                    break;
                }

                case QT_WORD_SELECTION_ENABLED:
                    wordSelectionUpdate(qi.verse, qi.x, qi.y, qi.rightPane);
                    break;

                case QT_GET_VERSE_WORDS:
                    verseWords.append(qi.verse + (qi.rightPane ? 1000 : 0), result.replace("\u00ad", ""));
                    break;

                case QT_SELECTED_VERSESLISTENER:
                    post(() -> qi.svlistener.selectedVerses(this, getSelectedVerses(qi.shortBookNames, qi.bibleVersion, qi.numberedVerses, qi.newLine)));

                    break;

                case QT_PAGE_OFFSET:
                    try
                    {
                        if (qi.rightPane)
                        {
                            // The page offset is converted to real pixels; a value that cannot be
                            // parsed keeps the old offset.
                            xOffsetRight = AppSingleton.getRealPixels(Integer.valueOf(result));
                        }
                        else
                        {
                            xOffsetLeft = AppSingleton.getRealPixels(Integer.valueOf(result));
                        }
                    }
                    catch (Exception ex)
                    {
                        // ignore
                    }

                    break;

                case QT_SYNC_SCROLL:
                    post(() -> syncScroll(qi.rightPane, qi.y));
                    break;

                case QT_SHOW_VERSE_ON_SCREEN:
                    post(() -> showVerseOnScreen(qi.verse, qi.endVerse));
                    break;

                default:
                    break;
            }

            // The item is removed only after its handler runs, so any items the handler queued do
            // not start on their own (the queue was not empty); the call below starts the next
            // head.
            jsQueue.remove(qid);
        }

        if (jsQueue.size() > 0)
        {
            executeQueueItem();
        }
    }

    @Override
    public int load()
    {
        int delay = 25;
        boolean completeNext = true;
        waitCount++;

        switch (_loadState)
        {
            case SM_STARTING:
                // Advances to SM_LOADING_WEBVIEW before loading, so onPageFinished then moves on
                // to SM_CREATE_THUMBS.
                nextLoadState();
                loadWebView();
                break;

            case SM_LOADING_WEBVIEW:
                break;

            case SM_CREATE_THUMBS:

                if (AppSingleton.setImmersiveOk() && Prefs.boolGet("immersive_mode"))
                {
                    AppSingleton.hideSystemUI(((BaseFragmentActivity) getContext()).getWindow());
                }

                Volume v = AppSingleton.getStudyVolume();
                boolean needsThumbs = v != null;

                if (needsThumbs)
                {
                    // For the bundled, unlicensed default study volume, resources are inserted
                    // only for the book in INIT_WITH_BOOK.
                    if (AppSingleton.BUNDLED_VOLUME_NOT_LICENSED &&
                            !Licenses.hasAccessToEntireVolume(v.identifier) &&
                            AppSingleton.getDefaultStudyVolume() == v.identifier
                            && AppSingleton.INIT_WITH_BOOK != _reference.book)
                    {
                        needsThumbs = false;
                    }
                }

                if (loadError == false &&
                        v != null &&
                        Prefs.boolGet("show_inline") &&
                        _reference.volume.volumeType == Volume.VolumeType.Bible &&
                        needsThumbs)
                {
                    CreateThumbTask ctt = new CreateThumbTask();
                    ctt.executeOnExecutor(AppSingleton.getExecutor());
                    completeNext = false;
                }

                // Two advances skip SM_WAITING_FOR_THUMBS and go to SM_ADD_VIEWS. When the task
                // was started only one advance runs here, and the task's onPostExecute makes the
                // second.
                if (completeNext)
                {
                    nextLoadState();
                }

                nextLoadState();
                break;

            case SM_WAITING_FOR_THUMBS:
                break;

            case SM_ADD_VIEWS:
                queueJavascript(poQueueItem(false));

                if (_split)
                {
                    queueJavascript(poQueueItem(true));
                }

                addMarginNotes();
                addHighlights();
                // The delay grows with the commands just queued, 30 per item.
                delay = jsQueue.size() > 0 ? jsQueue.size() * 30 : 25;

                queueJavascript(heightQueueItem(false));

                if (_split)
                {
                    queueJavascript(heightQueueItem(true));
                }

                nextLoadState();
                break;

            case SM_WAIT_FOR_ADD_VIEWS:
                if (jsQueue.size() == 0)
                {
                    nextLoadState();
                }
                else
                {
                    delay = jsQueue.size() * 30;

                    if (delay < 50)
                    {
                        delay = 50;
                    }
                }

                break;

            case SM_GOTO_VERSE:
                // Only a verse beyond 1 in the app's current chapter is scrolled to through the
                // queue. Otherwise the extra advance skips SM_WAIT_FOR_GOTO_VERSE.
                if (_reference != null && _reference.verse > 1 &&
                        _reference.compareBookChapter(AppSingleton.getReference()) == 0)
                {
                    gotoVerse(_reference.verse, _pulseVerse);
                }
                else
                {
                    nextLoadState();
                }

                nextLoadState();
                break;

            case SM_WAIT_FOR_GOTO_VERSE:
                if (jsQueue.size() == 0)
                {
                    nextLoadState();
                }

                break;

            case SM_REVEAL_VIEWS:
                removeSpinner();
                nextLoadState();

                if (_modeListener != null &&
                        _reference.compareBookChapter(AppSingleton.getReference()) == 0)
                {
                    _modeListener.updateStudyNotes(_reference);
                }

                logScreen();

                break;

            case SM_COMPLETE:
                break;

            case SM_CLOSING:
                break;
        }

        return delay;
    }

    @Override
    public void logScreen()
    {
        // Logs the screen view 500 ms later if this chapter is still the app's current one, tagged
        // local or streaming and with the study-notes id when one is set. Heatmap viewing for the
        // current chapter starts right away.
        postDelayed(() ->
        {
            try
            {
                if (AppSingleton.getReference().compareBookChapter(_reference) == 0)
                {
                    String l = "local-";

                    if (_reference.volume.isRemote())
                    {
                        l = "streaming-";
                    }

                    int sn = Prefs.intGet("study_notes");

                    if (sn > 0)
                    {
                        FireBaseEvents.logScreen(getContext(), "studyMode", l + _reference.volume.identifier + "-" + sn);
                    }
                    else
                    {
                        FireBaseEvents.logScreen(getContext(), "studyMode", l + _reference.volume.identifier);
                    }
                }
            }
            catch (Exception ex)
            {
                // ignore
            }
        }, 500);

        if (AppSingleton.getReference().compareBookChapter(_reference) == 0)
        {
            Heatmap.startedViewingBibleChapter(_reference.volume.identifier, _reference.book, _reference.chapter);

            Volume studyVolume = AppSingleton.getStudyVolume();

            if (studyVolume != null && Prefs.boolGet("show_inline"))
            {
                Heatmap.startedViewingCallouts(studyVolume.identifier, _reference.book, _reference.chapter);
            }

            if (_split)
            {
                Heatmap.startedViewingBibleChapter(Prefs.intGet("volume_split"), _reference.book, _reference.chapter);
            }
        }
    }

    /**
     * Handles the word action menu: open the link (href without its 5-character suffix), define
     * the word, or show cross-references or Strong's numbers from the href. The action mode ends
     * in every case.
     */
    public boolean onActionItemClicked(ActionMode mode, MenuItem item, JSQueueItem qi)
    {
        switch (item.getItemId())
        {
            case R.id.select_action_menu_link:
                String url = qi.href.substring(0, qi.href.length() - 5);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(url));
                this.getContext().startActivity(browserIntent);
                break;

            case R.id.select_action_menu_define:
                queueJavascript(definegvQueueItem(qi.x, qi.y, qi.rightPane));
                break;

            case R.id.select_action_menu_crossreference:
                processXref(qi, false);
                break;

            case R.id.select_action_menu_strongs:
                processXref(qi, true);
                break;
        }

        mode.finish();

        return true;
    }

    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.bible_select_action_menu, menu);

        return true;
    }

    public void onDestroyActionMode(ActionMode mode)
    {
        // Skipped when clearActionMode ended the mode, because it nulls the field first; otherwise
        // the selection is cleared if clear_selection is on.
        if (actionMode != null)
        {
            actionMode = null;

            if (_selections.size() > 0)
            {
                BaseFragmentActivity activity = (BaseFragmentActivity) getContext();
                activity.runOnUiThread(() ->
                {
                    if (Prefs.boolGet("clear_selection"))
                    {
                        clearSelections();
                    }
                });
            }
        }
    }

    @Override
    public void onDoubleTap()
    {
        if (_modeListener != null)
        {
            _modeListener.onDoubleTap();
        }
    }

    /**
     * Gives the floating toolbar the first rectangle of the selected words, shifted for the status
     * bar when not immersive, by the right pane's x position, and by the overlay's scroll.
     */
    public void onGetContentRect(ActionMode mode, View view, Rect outRect, JSQueueItem qi)
    {
        WordRects rects = qi.rightPane ? _rects_split : _rects;
        Rect[] hlRects = rects.getHighlightRectsForTag(qi.verse, true, _selectionWordBegin, _selectionWordEnd);

        if (view != null)
        {
            int top = hlRects[0].top;
            int left = hlRects[0].left;
            int right = hlRects[0].right;

            if (!Prefs.boolGet("immersive_mode"))
            {
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

                if (resourceId > 0)
                {
                    int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    top = top + statusBarHeight;
                }
            }

            int scrollY;

            if (qi.rightPane)
            {
                left = left + _wv_split.getLeft();
                right = right + _wv_split.getLeft();
                scrollY = _selectionView_split.getScrollY();
            }
            else
            {
                scrollY = _selectionView.getScrollY();
            }

            top -= scrollY;
            outRect.set(left, top, right, hlRects[0].bottom);
        }
        else
        {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onPlay(final boolean rightPane, boolean settingsOnly)
    {
        if (audioDialog != null && audioDialog.isShowing()) return;

        int vid = rightPane ? Prefs.intGet("volume_split") : _reference.volume.identifier;

        if (!hasSelectionChanged() && speakVerses != null && speakVerses.size() > 0)
        {
            int verse = speakVerses.get(0);
            int currentVerse;

            if (rightPane)
            {
                verse -= 1000;
            }

            // Example: resuming the right pane with a list starting at 5 gives verse -995, which
            // is out of range, so 5 becomes 1005.
            if (speakVerses.get(speakVerses.size() - 1) != -1 && (verse <= 0 || verse >= 1000))
            {
                // move the queued verses to the other pane, keeping the -1 marker
                ArrayList<Integer> useRightPane = new ArrayList<>();
                int i = 0;

                while (i < speakVerses.size())
                {
                    currentVerse = speakVerses.get(i);

                    if (currentVerse == -1)
                    {
                        useRightPane.add(currentVerse);
                    }
                    else if (currentVerse < 1000)
                    {
                        currentVerse = currentVerse + 1000;
                        useRightPane.add(currentVerse);
                    }
                    else
                    {
                        currentVerse = currentVerse - 1000;
                        useRightPane.add(currentVerse);
                    }

                    i++;
                }

                speakVerses = useRightPane;
            }

            if (settingsOnly)
            {
                final int finalVid = vid;

                audioDialog = AppSingleton.showOptionsDialog(
                        getContext(),
                        getContext().getString(R.string.audio_title),
                        new String[]
                                {
                                        getContext().getString(R.string.tts_continue_audio),
                                        getContext().getString(R.string.audio_settings_dialog),
                                },
                        new LanmeriaDialogOnClickListener[]
                                {
                                        (dialog) ->
                                        {
                                            dialog.dismiss();
                                            speakNext();
                                        },
                                        (dialog) ->
                                        {
                                            dialog.dismiss();
                                            (new AudioSettingsDialog(getContext(), rightPane, settingsOnly, finalVid, _reference.book)).show();
                                        }
                                });
            }
            else
            {
                speakNext();
            }

            return;
        }

        final int finalVid = vid;

        setVersesToSpeak();

        if (speakVerses != null)
        {
            audioDialog = AppSingleton.showOptionsDialog(
                    getContext(),
                    getContext().getString(R.string.audio_title),
                    new String[]
                            {
                                    getSelectedMessage(),
                                    getContext().getString(R.string.tts_read_selected_verses_repeat),
                                    getStartMessage(speakVerses.get(0)),
                                    getContext().getString(R.string.audio_settings_dialog),
                            },
                    new LanmeriaDialogOnClickListener[]
                            {
                                    (dialog) -> // choice 0
                                    {
                                        dialog.dismiss();
                                        speakNext();
                                        clearSelections();

                                        if (speakVerses != null)
                                        {
                                            FireBaseEvents.logEvent(getContext(), "studyMode", "tts-play-selectedVerses",
                                                    finalVid + "-" + _reference.volume.getAbbreviation(_reference.book) +
                                                            "-" + _reference.chapter + ":" + speakVerses.get(0));
                                        }
                                    },
                                    (dialog) ->  // choice 1
                                    {
                                        dialog.dismiss();

                                        if (speakVerses != null)
                                        {
                                            // Repeat mode: the -1 end marker becomes -2 and a copy
                                            // is kept, so speakNext reloads the list when it
                                            // reaches -2.
                                            speakVerses.remove(speakVerses.size() - 1);
                                            speakVerses.add(-2);
                                            repeatVerses = duplicateIntegerArrayList(speakVerses);
                                        }

                                        speakNext();
                                        clearSelections();

                                        if (speakVerses != null)
                                        {
                                            FireBaseEvents.logEvent(getContext(), "studyMode", "tts-play-selectedVerses-repeat",
                                                    finalVid + "-" + _reference.volume.getAbbreviation(_reference.book) +
                                                            "-" + _reference.chapter + ":" + speakVerses.get(0));
                                        }
                                    },
                                    (dialog) -> // choice 2
                                    {
                                        dialog.dismiss();

                                        if (speakVerses != null && speakVerses.size() > 0)
                                        {
                                            // Reads the chapter from the first selected verse to
                                            // its end.
                                            setVersesToSpeak(speakVerses.get(0));
                                            speakNext();
                                        }

                                        clearSelections();
                                        savedSelection = null;

                                        if (speakVerses != null)
                                        {
                                            FireBaseEvents.logEvent(getContext(), "studyMode", "tts-play-startingAtVerse",
                                                    finalVid + "-" + _reference.volume.getAbbreviation(_reference.book) +
                                                            "-" + _reference.chapter + ":" + speakVerses.get(0));
                                        }
                                    },
                                    (dialog) -> // choice 3
                                    {
                                        dialog.dismiss();
                                        speakVerses = null;
                                        (new AudioSettingsDialog(getContext(), rightPane, settingsOnly, finalVid, _reference.book)).show();
                                    }
                            });

            // Cancelling the dialog drops the playback list.
            audioDialog.setOnCancelListener((dialog) -> speakVerses = null);
        }
        else
        {
            // No selection: offer the chapter start and, when the current verse is beyond 1, that
            // verse. verse2 and verse3 carry the right-pane offset.
            int startFrom = getCurrentVerse(rightPane);
            int verse2;
            int verse3;

            if (rightPane)
            {
                verse2 = startFrom + 1000;
                verse3 = 1001;
            }
            else
            {
                verse2 = startFrom;
                verse3 = 1;
            }

            if (startFrom == 0 || startFrom == 1)
            {
                audioDialog = AppSingleton.showOptionsDialog(
                        getContext(),
                        getContext().getString(R.string.audio_title),
                        new String[]
                                {
                                        getStartMessage(1),
                                        getContext().getString(R.string.audio_settings_dialog),
                                },
                        new LanmeriaDialogOnClickListener[]
                                {
                                        (dialog) ->
                                        {
                                            dialog.dismiss();
                                            setVersesToSpeak(verse3);
                                            speakNext();
                                            FireBaseEvents.logEvent(getContext(), "studyMode", "tts-play-startingAtVerse",
                                                    (rightPane ? Prefs.intGet("volume_split") : _reference.volume.identifier) +
                                                            "-" + _reference.volume.getAbbreviation(_reference.book) +
                                                            "-" + _reference.chapter + ":1");
                                        },
                                        (dialog) ->
                                        {
                                            dialog.dismiss();
                                            (new AudioSettingsDialog(getContext(), rightPane, settingsOnly, finalVid, _reference.book)).show();
                                        }
                                });
            }
            else
            {
                audioDialog = AppSingleton.showOptionsDialog(
                        getContext(),
                        getContext().getString(R.string.audio_title),
                        new String[]
                                {
                                        getStartMessage(1),
                                        getStartMessage(verse2),
                                        getContext().getString(R.string.audio_settings_dialog),
                                },
                        new LanmeriaDialogOnClickListener[]
                                {
                                        (dialog) ->
                                        {
                                            dialog.dismiss();
                                            setVersesToSpeak(verse3);
                                            speakNext();
                                            FireBaseEvents.logEvent(getContext(), "studyMode", "tts-play-startingAtVerse",
                                                    (rightPane ? Prefs.intGet("volume_split") : _reference.volume.identifier) +
                                                            "-" + _reference.volume.getAbbreviation(_reference.book) +
                                                            "-" + _reference.chapter + ":1");
                                        },
                                        (dialog) ->
                                        {
                                            dialog.dismiss();
                                            setVersesToSpeak(verse2);
                                            speakNext();
                                            FireBaseEvents.logEvent(getContext(), "studyMode", "tts-play-startingAtVerse",
                                                    (rightPane ? Prefs.intGet("volume_split") : _reference.volume.identifier) +
                                                            "-" + _reference.volume.getAbbreviation(_reference.book) +
                                                            "-" + _reference.chapter + ":" + (rightPane ? verse2 - 1000 : verse2));
                                        },
                                        (dialog) ->
                                        {
                                            dialog.dismiss();
                                            (new AudioSettingsDialog(getContext(), rightPane, settingsOnly, finalVid, _reference.book)).show();
                                        }
                                });
            }
        }
    }

    @Override
    public void onTap(int x, int y, boolean longPress, boolean rightPane)
    {
        WebView wv = rightPane ? _wv_split : _wv;
        y += wv.getScrollY();

        if (!longPress && _plusArrowVisible && (rightPane ? isPointInView(_plusArrow_split, x, y) : isPointInView(_plusArrow, x, y)))
        {
            if (_selectionCaretsVisible)
            {
                if (_selectionVerseEnd < _selectionVerseBegin)
                {
                    int ds = _selectionVerseBegin;
                    _selectionVerseBegin = _selectionVerseEnd;
                    _selectionVerseEnd = ds;
                    int dw = _selectionWordBegin;
                    _selectionWordBegin = _selectionWordEnd;
                    _selectionWordEnd = dw;
                }
            }

            ActionDialog.show(getContext(), this);
        }
        else if (!longPress && _selectionCaretsVisible)
        {
            clearSelections();
        }
        else
        {
            if (!_selectionCaretsVisible)
            {
                queueJavascript(poQueueItem(rightPane));
                queueJavascript(glQueueItem(x, y, longPress, rightPane));
            }
            else
            {
                onTapGetLink(null, longPress, x, y, rightPane);
            }
        }
    }

    @Override
    public void onTouchComplete()
    {
        if (_selectionCaretsVisible)
        {
            _selectionCurrentCaret = null;
        }
    }

    @Override
    public void redrawHighlightForVerse(int verse)
    {
        redrawHighlightForVerse(verse, false);

        if (_split)
        {
            redrawHighlightForVerse(verse, true);
        }
    }

    @Override
    public void resetOffScreen()
    {
        if (tsv != null && _reference.compareBookChapter(AppSingleton.getReference()) != 0)
        {
            tsv.scrollTo(0, 0);
            clearSelections();

            Heatmap.stoppedViewingBibleChapter(_reference.volume.identifier, _reference.book, _reference.chapter);

            if (_split)
            {
                Heatmap.stoppedViewingBibleChapter(Prefs.intGet("volume_split"), _reference.book, _reference.chapter);
            }
        }
    }

    @Override
    public void scrollTo(int x, int y, boolean sync)
    {
        scrollTo(x, y, _split || _modeListener.studyNotesTabOpen(), sync);

        if (actionMode != null && Build.VERSION.SDK_INT >=23)
        {
            actionMode.invalidateContentRect();
        }
    }

    @Override
    public boolean selectionsAvailable()
    {
        return _selections.size() > 0;
    }

    @Override
    public void setComplete(boolean complete)
    {
    }

    @Override
    public void setHighlight(int color)
    {
        for (int i = 0; i < _selections.size(); i++)
        {
            int verse = _selections.get(i);
            boolean rightPane = false;

            if (verse > 1000)
            {
                verse -= 1000;
                rightPane = true;
            }

            if (_selectionCaretsVisible)
            {
                if (_selectionVerseBegin == _selectionVerseEnd && _selectionWordBegin > _selectionWordEnd)
                {
                    int x = _selectionWordBegin;
                    _selectionWordBegin = _selectionWordEnd;
                    _selectionWordEnd = x;
                }

                if (i == _selections.size() - 1)
                {
                    int start = i == 0 ? _selectionWordBegin : 0;
                    Highlights.addWithColor(color,
                            rightPane ? Volumes.get(Prefs.intGet("volume_split")) : _reference.volume,
                            _reference.book, _reference.chapter,
                            verse,
                            start, _selectionWordEnd);

                    redrawHighlightForVerse(verse, rightPane);
                }
                else if (i == 0)
                {
                    Highlights.addWithColor(color,
                            rightPane ? Volumes.get(Prefs.intGet("volume_split")) : _reference.volume,
                            _reference.book, _reference.chapter,
                            verse,
                            _selectionWordBegin, 9999);

                    redrawHighlightForVerse(verse, rightPane);
                }
                else if (rightPane)
                {
                    if (_rects_split.hasRectsForTag(verse))
                    {
                        setHighlightForVerse(color, verse, rightPane);
                    }
                }
                else
                {
                    if (_rects.hasRectsForTag(verse))
                    {
                        setHighlightForVerse(color, verse, rightPane);
                    }
                }
            }
            else
            {
                setHighlightForVerse(color, verse, rightPane);
            }
        }

        if (Prefs.boolGet("clear_selection"))
        {
            clearSelections();
        }

        _modeListener.updatedContent();
    }

    public void setSelection(final int verse, final boolean rightPane)
    {
        WordRects r;

        if (rightPane)
        {
            r = _rects_split;
        }
        else
        {
            r = _rects;
        }

        if (!r.hasRectsForTag(verse))
        {
            queueJavascript(poQueueItem(rightPane));
            queueJavascript(ssQueueItem(verse, rightPane));
        }
        else
        {
            _selections.add(verse + (rightPane ? 1000 : 0)); // right-pane verses are offset by 1000
            post(() ->
            {
                queueJavascript("select(" + verse + ", 0, 9999)", rightPane);
                showPlusArrow();
            });
        }
    }

    @Override
    public void showVerseOnScreen(int verse, int endVerse)
    {
        WordRects r;
        boolean rightPane = false;
        ScrollView sv;

        if (verse >= 1000)
        {
            verse -= 1000;

            if (_split)
            {
                r = _rects_split;
                sv = tsv_split;
                rightPane = true;
            }
            else
            {
                r = _rects;
                sv = tsv;
            }
        }
        else
        {
            r = _rects;
            sv = tsv;
        }

        if (verse < 1 || verse > 998)
        {
            return;
        }

        boolean get = false;

        if (!r.hasRectsForTag(verse))
        {
            queueJavascript(wrQueueItem(verse, rightPane));
            get = true;
        }

        if (verse != endVerse)
        {
            if (!r.hasRectsForTag(endVerse))
            {
                queueJavascript(wrQueueItem(endVerse, rightPane));
                get = true;
            }
        }

        if (get)
        {
            queueJavascript(showQueueItem(verse, endVerse));
            return;
        }

        final int topMargin = 45, bottomMargin = 35;
        int top = r.getTopForTag(verse);
        int bottom = r.getBottomForTag(endVerse);

        if (top > -1 && bottom > -1)
        {
            int scrollY = sv.getScrollY();
            int y = sv.getScrollY() + sv.getMeasuredHeight() - AppSingleton.getRealPixels(bottomMargin);

            if (bottom < scrollY || top > y ||  // offscreen
                    bottom - top < y - scrollY && // smaller than screen and...
                            (top < scrollY || bottom > y) // not in view
                    )
            {
                top = top - AppSingleton.getRealPixels(topMargin);

                if (top < 0)
                {
                    top = 0;
                }

                if (scrollY != top)
                {
                    sv.smoothScrollTo(0, top);
                    // The next syncScroll leaves the study notes alone, since this scroll was
                    // started here.
                    ignoreNotesSync = true;
                }
            }
        }
    }

    /**
     * Logs and shows the stored cross-references for a verse of this chapter: from the split
     * volume for the right pane, or from the current reference's Bible for the left.
     */
    public void showXRef(int verse, boolean rightPane)
    {
        Reference[] xrefs;

        if (rightPane)
        {
            FireBaseEvents.logEvent(getContext(), "studyMode", "cross-references",
                    Prefs.intGet("volume_split") + "-" + _reference.volume.getAbbreviation(_reference.book) + "-" + _reference.chapter + ":" + verse);
            xrefs = ((Bible) Volumes.get(Prefs.intGet("volume_split"))).getXrefs(_reference.book, _reference.chapter, verse);
        }
        else
        {
            FireBaseEvents.logEvent(getContext(), "studyMode", "cross-references",
                    _reference.volume.identifier + "-" + _reference.book + "-" + _reference.volume.getAbbreviation(_reference.book) + ":" + verse);
            xrefs = AppSingleton.getReference().getBible().getXrefs(_reference.book, _reference.chapter, verse);
        }

        showXRef(verse, xrefs);
    }

    @Override
    public void speakChapter(boolean rightPane)
    {
        // setVersesToSpeak(0) or setVersesToSpeak(1000) queues the chapter marker and every verse
        // of the pane's chapter.
        setVersesToSpeak(0 + (rightPane ? 1000 : 0));
        speakNext();
    }

    @Override
    public int speakNext()
    {
        // < 0 = error, 0 = chapter, > 0 = verse number
        if (speakVerses == null || speakVerses.size() == 0)
        {
            speakVerses = null;

            return 0;
        }

        if (audioDialog != null && !audioDialog.isShowing())
        {
            audioDialog = null;
        }

        Reference r = Reference.referenceWithReference(_reference);

        // A list starting at 1000 or above is spoken from the split volume.
        if (speakVerses.get(0) >= 1000 && _split)
        {
            r.volume = Volumes.get(Prefs.intGet("volume_split"));
        }

        if (r.volume == null || !r.volume.isBible())
        {
            AppSingleton.toastMessage(getContext(), getContext().getString(R.string.error_tts_bibles_only));

            return -1;
        }

        if (syncScrollTimer != null)
        {
            syncScrollTimer.cancel();
            syncScrollTimer = null;
        }

        if (!Audio.audioFileReady(r))
        {
            DownloadAudioTask daTask = new DownloadAudioTask(getContext(), r, () ->
            {
                AppSingleton.dismissBusyDialog();
                speakNext();
            },
            () ->
            {
                AppSingleton.dismissBusyDialog();
                AppSingleton.showMsgDialog(getContext(),
                        getContext().getString(R.string.audio_stream_error),
                        getContext().getString(R.string.audio_stream_error_msg),
                        new String[]{getContext().getString(R.string.ok)},
                        new LanmeriaDialogOnClickListener[]{(d) -> d.dismiss()});
            });

            AppSingleton.showBusyDialogWithCancel(getContext(), "Downloading chapter audio...", true, (v) ->
            {
                daTask.cancel(true);
                AppSingleton.dismissBusyDialog();
            });

            daTask.executeOnExecutor(AppSingleton.getExecutor());


            return -1;
        }

        Reference next = r.next();

        if (next != null && !Audio.audioFileReady(next))
        {
            // With audio_selection 1, the next chapter is prefetched only when the audio volume is
            // licensed or free for that book.
            if (Prefs.intGet("audio_selection") == 1)
            {
                if (Licenses.hasAccessToVolume(Prefs.intGet("audio_volume"), next.book) ||
                        Licenses.hasFreeAccessToVolumeWithId(Prefs.intGet("audio_volume"), next.book))
                {
                    DownloadAudioTask daTask = new DownloadAudioTask(getContext(), next, null, null);
                    daTask.executeOnExecutor(AppSingleton.getExecutor());
                }
            }
            else
            {
                DownloadAudioTask daTask = new DownloadAudioTask(getContext(), next, null, null);
                daTask.executeOnExecutor(AppSingleton.getExecutor());
            }
        }

        while (speakVerses.size() > 0)
        {
            int verse = 0;

            try
            {
                verse = speakVerses.get(0);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                return -1;
            }

            switch (verse)
            {
                // 999 nulls the list and falls through; 1999 nulls it in the next case. Both clear
                // the audio highlight and return the marker.
                case 999: // done with left pane
                    speakVerses = null;
                case 1999: // done with right pane
                    if (verse == 1999) speakVerses = null;
                    stopSpeakingNotice();

                    return verse;

                // -1 clears the selection and the audio highlight, then falls into the -2 case,
                // where it nulls the list; -2 restores the repeat copy instead.
                case -1: // selected repeat
                    clearSelections();
                    stopSpeakingNotice();
                case -2: // done with -1
                    if (verse == -2)
                    {
                        speakVerses = duplicateIntegerArrayList(repeatVerses);
                    }
                    else
                    {
                        speakVerses = null;
                    }

                    return verse;

                // Chapter marker: speaks the book and chapter label with leading ordinals spelled
                // out.
                case 0:
                case 1000:
                    r.verse = 0;
                    _modeListener.speakText(ordinalNumber(_reference.toBookChapterString(), r.volume.getLanguage()), r);

                    return 0;
            }

            boolean rightPane = false;

            if (verse >= 1000)
            {
                rightPane = true;
                verse -= 1000;
            }

            r.verse = verse;

            String v = ((Bible) r.volume).getVerse(_reference.book, _reference.chapter, verse);

            if (v != null && v.length() > 0)
            {
                // Marks the verse in its own pane and clears the audio marker in the other.
                queueJavascript("setCurrentAudioHighlight(" + r.verse + ")", rightPane);

                if (_split)
                {
                    queueJavascript("clearAudioHighlight()", (!rightPane));
                }

                _modeListener.speakText(ttsProcessText(v).trim(), r);
                showVerseOnScreen(verse + (rightPane ? 1000 : 0), verse + (rightPane ? 1000 : 0));
                return verse + (rightPane ? 1000 : 0);
            }
            else
            {
                // bad verse, continue
                speakVerses.remove(0);
            }
        }

        return -1; // error - loop ended due to empty array list
    }

    @Override
    public void stopAutoScroll()
    {
        if (tsv != null)
        {
            tsv.stopAutoScroll();
        }
    }

    @Override
    public void stopSpeakingNotice()
    {
        queueJavascript("clearAudioHighlight()", false);

        if (_split)
        {
            queueJavascript("clearAudioHighlight()", true);
        }
    }

    @Override
    public void utteranceComplete()
    {
        if (speakVerses != null && speakVerses.size() > 0)
        {
            speakVerses.remove(0);
        }
    }

    @Override
    public boolean wordSelectionEnabled(MotionEvent ev1, MotionEvent ev2, boolean rightPane)
    {
        if (_selectionCaretsVisible)
        {
            int x = (int) ev1.getX();
            ImageView leftCaret, rightCaret;
            int scrollY;

            if (rightPane)
            {
                leftCaret = _selectionLeftCaret_split;
                rightCaret = _selectionRightCaret_split;
                scrollY = _wv_split.getScrollY();
            }
            else
            {
                leftCaret = _selectionLeftCaret;
                rightCaret = _selectionRightCaret;
                scrollY = _wv.getScrollY();
            }

            if (_selectionCurrentCaret == null)
            {
                // The right caret is tested first, so it wins where the two overlap.
                if (isPointInView(rightCaret, x, (int) ev1.getY() + scrollY))
                {
                    _selectionCurrentCaret = rightCaret;
                }
                else if (isPointInView(leftCaret, x, (int) ev1.getY() + scrollY))
                {
                    _selectionCurrentCaret = leftCaret;
                }

                if (_selectionVerseEnd < _selectionVerseBegin)
                {
                    // put the selection in order
                    int dv = _selectionVerseBegin;
                    _selectionVerseBegin = _selectionVerseEnd;
                    _selectionVerseEnd = dv;
                    int dw = _selectionWordBegin;
                    _selectionWordBegin = _selectionWordEnd;
                    _selectionWordEnd = dw;
                }
                else if (_selectionVerseBegin == _selectionVerseEnd && _selectionWordEnd < _selectionWordBegin)
                {
                    int dw = _selectionWordBegin;
                    _selectionWordBegin = _selectionWordEnd;
                    _selectionWordEnd = dw;
                }
            }

            if (_selectionCurrentCaret != null)
            {
                x = (int) ev2.getX();
                // The drag point is raised by three quarters of the caret height, which moves it
                // from the caret into the text above, and then moved into content coordinates.
                int y = (int) ev2.getY() - _selectionCurrentCaret.getMeasuredHeight() * 3 / 4 + scrollY;

                if (!wordSelectionUpdateInProgress)
                {
                    wordSelectionUpdateInProgress = true;

                    // A cached rectangle gives the verse directly; otherwise
                    // QT_WORD_SELECTION_ENABLED_GET_VERSE continues the update once the page
                    // answers.
                    int tag = (rightPane ? _rects_split : _rects).getTag(x, y);

                    if (tag > 0)
                    {
                        wordSelectionUpdate(tag, x, y, rightPane);
                    }
                    else
                    {
                        queueJavascript(poQueueItem(rightPane));
                        queueJavascript(wsegvQueueItem(x, y, rightPane));
                    }
                }
            }

            return _selectionCurrentCaret != null;
        }

        return false;
    }

    @Override
    public void wordSelectionMove(MotionEvent event, boolean rightPane)
    {
        if (_selectionCaretsVisible)
        {
            // default to the right caret and shift the touch point down by
            // three quarters of the caret height
            if (_selectionCurrentCaret == null)
            {
                _selectionCurrentCaret = rightPane ? _selectionRightCaret_split : _selectionRightCaret;
            }

            event.setLocation(event.getX(), event.getY() + _selectionCurrentCaret.getMeasuredHeight() * 3 / 4);
            wordSelectionEnabled(event, event, rightPane);
        }
    }

    /**
     * Empties _selections. A full clear also clears the pages, hides visible carets and updates
     * the plus arrow. The action mode is ended in both cases.
     */
    private void clearSelections(boolean fullClear)
    {
        _selections.clear();

        if (fullClear)
        {
            queueJavascript("clearSelections()", false);

            if (_split)
            {
                queueJavascript("clearSelections()", true);
            }

            if (_selectionCaretsVisible)
            {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                alphaAnimation.setDuration(0);
                alphaAnimation.setFillAfter(true);

                _selectionLeftCaret.setAnimation(alphaAnimation);
                _selectionRightCaret.setAnimation(alphaAnimation);

                if (_split)
                {
                    _selectionLeftCaret_split.setAnimation(alphaAnimation);
                    _selectionRightCaret_split.setAnimation(alphaAnimation);
                }

                _selectionCaretsVisible = false;
            }

            showPlusArrow();
        }

        if (actionMode != null)
        {
            actionMode.finish();
            actionMode = null;
        }
    }

    private int getCurrentVerse(boolean rightPane)
    {
        return rightPane ? currentVerseRight : currentVerseLeft;
    }

    /**
     * Marks a new note in the page and clears the pane's rectangle cache if the verse had
     * rectangles.
     */
    private void addMarginNote(MarginNote mn, boolean rightPane)
    {
        queueJavascript("setMarginNote(" + mn.reference.verse + ",'" + mn.identifier + "')", rightPane);
        WordRects r = rightPane ? _rects_split : _rects;

        if (r.hasRectsForTag(mn.reference.verse))
        {
            r.clearRects();
        }

        _modeListener.updatedContent();
    }

    /**
     * Scrolls to a verse and can pulse it. Without cached rectangles a fetch is queued whose
     * completion calls back here. The scroll target is the verse top minus 75 real pixels, applied
     * only when it is beyond half the display height, so verses near the top leave the page at its
     * start. Pulsing adds a colored view per rectangle to the overlay, fades it in and then out
     * over 1.5 s each, and removes the views tagged '-1' 2 s after the fade-in ends.
     */
    private void gotoVerse(int verse, boolean pulse)
    {
        if (!_rects.hasRectsForTag(verse))
        {
            queueJavascript(gvQueueItem(verse, pulse));
        }
        else
        {
            Rect[] hlRects = _rects.getHighlightRectsForTag(verse, false, 0, 9999);

            if (hlRects == null || hlRects.length == 0) return;

            int scrollY = hlRects[0].top - AppSingleton.getRealPixels(75);

            if (scrollY > AppSingleton.getDisplayHeight() / 2)
            {
                tsv.scrollTo(0, scrollY);
            }

            if (pulse && _reference.volume.volumeType == Volume.VolumeType.Bible)
            {
                for (Rect rect : hlRects)
                {
                    final View v = new View(getContext());
                    v.setBackgroundColor(getSelectionColor(true));
                    v.setTag("-1");

                    Animation aa = new AlphaAnimation(0.0f, 1.0f);
                    aa.setFillAfter(true);
                    aa.setDuration(1500);
                    aa.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            v.post(() ->
                            {
                                Animation a = new AlphaAnimation(1.0f, 0.0f);
                                a.setDuration(1500);
                                a.setFillAfter(true);
                                v.startAnimation(a);
                            });

                            v.postDelayed(() ->
                            {

                                for (int i = _selectionView.getChildCount() - 1; i >= 0; i--)
                                {
                                    View kid = _selectionView.getChildAt(i);

                                    if (kid.getTag() == "-1")
                                    {
                                        _selectionView.removeView(kid);
                                    }
                                }

                            }, 2000);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }
                    });

                    // Each pulse view is 8 px wider than its rectangle and starts 4 px to the left
                    // and 1 px above it.
                    final FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(rect.width() + 8, rect.height());
                    vlp.gravity = Gravity.TOP;
                    vlp.leftMargin = rect.left - 4;
                    vlp.topMargin = rect.top - 1;

                    post(() ->
                    {
                        _selectionView.addView(v, vlp);
                        v.startAnimation(aa);
                    });
                }
            }
        }
    }

    /**
     * Clears the verse in the page and redraws every stored highlight for it; a wordEnd of 0 is
     * sent as 9999.
     */
    private void redrawHighlightForVerse(int verse, boolean rightPane)
    {
        clearHighlight(verse, rightPane);

        int volId = rightPane ? Prefs.intGet("volume_split") : _reference.volume.identifier;
        Highlight[] hls = Highlights.getHighlights(volId, _reference.book, _reference.chapter, verse);

        for (Highlight highlight : hls)
        {
            queueJavascript("setHighlight(" + highlight.color + "," +
                    highlight.reference.verse + "," +
                    highlight.wordBegin + "," +
                    (highlight.wordEnd != 0 ? highlight.wordEnd : 9999) +
                    ")", rightPane);
        }
    }

    /**
     * Scrolls a pane's WebView and its selection overlay together; a scroll to 0 is repeated on
     * the next UI pass. It then updates the current verse: verse 1 at the top, otherwise a query
     * once y has moved more than 5 real pixels. When sync is set, both volume ids are below 1000
     * and this is the current chapter, it schedules a pane sync 250 ms later, replacing any
     * pending one.
     */
    private void scrollTo(final int x, final int y, boolean sync, boolean rightPane)
    {
        WebView scrollerWV;
        FrameLayout scrollerFrame;

        if (_split && rightPane)
        {
            scrollerWV = _wv_split;
            scrollerFrame = _selectionView_split;
        }
        else
        {
            scrollerWV = _wv;
            scrollerFrame = _selectionView;
        }

        if (scrollerWV != null)
        {
            scrollerWV.scrollTo(x, y);
            scrollerFrame.scrollTo(x, y);

            if (y == 0)
            {
                post(() ->
                {
                    scrollerWV.scrollTo(x, y);
                    scrollerFrame.scrollTo(x, y);
                });
            }
        }

        if (syncScrollTimer != null)
        {
            syncScrollTimer.cancel();
            syncScrollTimer = null;
        }

        if (rightPane)
        {
            if (y <= 0)
            {
                currentVerseRight = 1;
            }
            else if (Math.abs(y - lastCurrentVerseY_split) > AppSingleton.getRealPixels(5))
            {
                lastCurrentVerseY_split = y;
                queueCurrentVerse(y, true);
            }
        }
        else
        {
            if (y <= 0)
            {
                setCurrentVerseLeft(1);
            }
            else if (Math.abs(y - lastCurrentVerseY) > AppSingleton.getRealPixels(5))
            {
                lastCurrentVerseY = y;
                queueCurrentVerse(y, false);
            }
        }

        try
        {
            if (_reference.volume.identifier < 1000 && Prefs.intGet("volume_split") < 1000 &&
                    !syncScrollInProgress && sync &&
                    AppSingleton.getReference().compareBookChapter(_reference) == 0)
            {
                syncScrollTimer = new Timer();

                // Runs on the Timer thread, so executeQueueItem posts the queued commands to the
                // UI thread. Missing rectangles for the current verse in either pane are fetched
                // first, and the sync is queued behind them.
                syncScrollTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        boolean rects = false;

                        if (rightPane)
                        {
                            if (!_rects.hasRectsForTag(currentVerseRight))
                            {
                                queueJavascript(wrQueueItem(currentVerseRight, false));
                                rects = true;
                            }

                            if (!_rects_split.hasRectsForTag(currentVerseRight))
                            {
                                queueJavascript(wrQueueItem(currentVerseRight, true));
                                rects = true;
                            }
                        }
                        else
                        {
                            if (!_rects.hasRectsForTag(currentVerseLeft))
                            {
                                queueJavascript(wrQueueItem(currentVerseLeft, false));
                                rects = true;
                            }

                            if (_split && !_rects_split.hasRectsForTag(currentVerseLeft))
                            {
                                queueJavascript(wrQueueItem(currentVerseLeft, true));
                                rects = true;
                            }
                        }

                        if (rects)
                        {
                            queueJavascript(syncQueueItem(rightPane, y));
                        }
                        else
                        {
                            post(() -> syncScroll(rightPane, y));
                        }
                    }
                }, 250);
            }
        }
        catch (Exception ex)
        {
            // ignore
        }
    }

    /**
     * Adds an item and starts it if the queue was empty; otherwise the item waits for
     * jsCommandComplete. Nothing is queued in SM_STARTING or SM_CLOSING. A current-verse query
     * that cached rectangles can answer updates the verse without being queued.
     */
    private void queueJavascript(JSQueueItem qi)
    {
        if (_loadState == LoadState.SM_STARTING || _loadState == LoadState.SM_CLOSING) return;
        if (qi.type == QueueItemType.QT_CURRENT_VERSE)
        {
            WordRects rects = qi.rightPane ? _rects_split : _rects;
            int verse = rects.getTag(qi.x, qi.y);

            if (verse > 0)
            {
                if (qi.rightPane)
                {
                    currentVerseRight = verse;
                }
                else
                {
                    setCurrentVerseLeft(verse);
                }

                return;
            }
        }

        jsQueueId++;

        if (jsQueue != null)
        {
            jsQueue.append(jsQueueId, qi);

            if (jsQueue.size() == 1)
            {
                executeQueueItem();
            }
        }
    }

    /**
     * Lists cross-references; choosing one navigates to it in this page's volume and closes the
     * dialog. A null or empty list shows nothing.
     */
    private void showXRef(final int verse, Reference[] xrefs)
    {
        if (xrefs != null && xrefs.length > 0)
        {
            final LanmeriaDialog dialog = new LanmeriaDialog(getContext());
            dialog.setContentView(R.layout.xrefs_dialog);

            ListView xref = (ListView) dialog.findViewById(R.id.listView);
            xref.setAdapter(new XrefAdapter(getContext(), R.layout.xref_row, xrefs));
            xref.setOnItemClickListener((adapterView, view, i, l) ->
            {
                Reference reference = (Reference) adapterView.getAdapter().getItem(i);
                reference.volume = _reference.volume;
                _modeListener.navigateTo(reference, verse, false);
                dialog.dismiss();
            });

            dialog.show();
        }
    }

    /**
     * Joins the left and right pane texts with a newline, then trims the result.
     */
    private String getSelectedVerses(boolean shortLabels, boolean bibleVersion, boolean numberedVerses, boolean newLine)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(getSelectedVerses(shortLabels, false, bibleVersion, numberedVerses, newLine));

        if (_split)
        {
            String s = getSelectedVerses(shortLabels, true, bibleVersion, numberedVerses, newLine);

            if (s.length() > 0)
            {
                String t = sb.toString();
                sb = new StringBuilder();

                if (t.length() > 0)
                {
                    t += "\n";
                }

                sb.append(t);
                sb.append(s);
            }
        }

        return sb.toString().trim();
    }

    /**
     * Builds a playback list from start to the end of the chapter, in the pane that start belongs
     * to (1000 and above is the right pane). The chapter marker comes first when starting at verse
     * 1, and an end marker comes last. Example: left start 1 in a 3-verse chapter gives [0, 1, 2,
     * 3, 999]; right start 1001 gives [1000, 1001, 1002, 1003, 1999]. For a non-Bible volume the
     * list stays null.
     */
    private void setVersesToSpeak(int start)
    {
        int verse = start;
        speakVerses = new ArrayList<>();
        Volume volume;
        boolean rightPane = false;

        if (start >= 1000)
        {
            volume = Volumes.get(Prefs.intGet("volume_split"));
            rightPane = true;
        }
        else
        {
            volume = _reference.volume;
        }

        if (volume == null || !volume.isBible())
        {
            speakVerses = null;
            return;
        }

        Bible bible = (Bible) volume;
        int vic = bible.getVersesInBookAndChapter(_reference.book, _reference.chapter);

        if (rightPane)
        {
            vic += 1000;

            // announce the chapter first
            if (verse == 1001)
            {
                speakVerses.add(1000);
            }
        }
        else
        {
            // announce the chapter first
            if (verse == 1)
            {
                speakVerses.add(0);
            }
        }

        while (verse <= vic)
        {
            speakVerses.add(verse);
            verse++;
        }

        speakVerses.add(rightPane ? 1999 : 999);
    }

    /**
     * Formats one pane's selection as a header ('Book Chapter:verses', an optional abbreviation,
     * then a newline, or a space with short labels) followed by the text. With a word selection,
     * the first and last verses contribute their word ranges from the cached words and middle
     * verses their full text. Otherwise the selected verses are sorted and full text is used.
     * Later verses are preceded by ' [n] ' when numbered, else by a space. Returns an empty string
     * when the pane has no selected verses.
     */
    private String getSelectedVerses(boolean shortLabels, boolean rightPane, boolean bibleVersion, boolean numberedVerses, boolean newLine)
    {
        StringBuilder sb = new StringBuilder();
        Reference reference = Reference.referenceWithReference(_reference);

        if (rightPane)
        {
            reference.volume = Volumes.get(Prefs.intGet("volume_split"));
        }

        StringBuilder field = new StringBuilder();

        if (shortLabels)
        {
            sb.append(reference.toBookChapterStringShort());
        }
        else
        {
            sb.append(reference.toBookChapterString());
        }

        sb.append(":");
        sb.append(coalescedSelections(rightPane));

        if (bibleVersion)
        {
            sb.append(" ");
            sb.append(reference.getBible().getAbbreviation());
        }

        if (!shortLabels)
        {
            sb.append("\n");
        }
        else
        {
            sb.append(" ");
        }

        String verseLabel;
        int offset;
        boolean first = true;

        if (_selectionCaretsVisible)
        {
            for (int i = 0; i < _selections.size(); i++)
            {
                verseLabel = null;

                offset = _selections.get(i) - (rightPane ? 1000 : 0);

                // Entries of the other pane fall outside 1 to 1000 after the offset and are
                // skipped.
                if (offset < 1 || offset > 1000)
                {
                    continue;
                }

                if (first)
                {
                    field.append(sb);
                    first = false;
                }
                else
                {
                    if (numberedVerses)
                    {
                        verseLabel = " [" + offset + "] ";
                    }

                    if (verseLabel == null)
                    {
                        field.append(" ");
                    }
                }

                if (i == _selections.size() - 1) // final verse
                {
                    int wordBegin = i == 0 ? _selectionWordBegin : 0;
                    int wordEnd = _selectionWordEnd;

                    if (verseLabel != null)
                    {
                        field.append(verseLabel);
                    }

                    addWords(field, offset, wordBegin, wordEnd, rightPane);
                }
                else if (i == 0) // first verse
                {
                    int wordBegin = _selectionWordBegin;

                    if (verseLabel != null)
                    {
                        field.append(verseLabel);
                    }

                    addWords(field, offset, wordBegin, 9999, rightPane);
                }
                else
                {
                    String v = reference.getBible().getVerse(reference.book, reference.chapter, offset);

                    if (v != null && v.length() > 0)
                    {
                        if (verseLabel != null)
                        {
                            field.append(verseLabel);
                        }

                        field.append(v);
                    }
                }
            }
        }
        else
        {
            Integer[] a = _selections.toArray(new Integer[0]);
            Arrays.sort(a);

            for (Integer i : a)
            {
                offset = i.intValue() - (rightPane ? 1000 : 0);

                if (offset < 1 || offset > 1000)
                {
                    continue;
                }

                if (first)
                {
                    field.append(sb);
                    first = false;
                }
                else
                {
                    if (numberedVerses)
                    {
                        field.append(" [" + offset + "] ");
                    }
                    else
                    {
                        field.append(" ");
                    }
                }

                String v = reference.getBible().getVerse(reference.book, reference.chapter, offset);
                field.append(v);
            }
        }

        if (newLine && !first)
        {
            field.append("\n");
        }

        return field.toString().replace("\u00ad", "");
    }

    /**
     * When text zoom is not 100%, adds a style before </head> that scales the .cno and .C boxes.
     * Example: chapter 119 at zoom 150 has 3 digits, giving a .cno width of 3 × 3 × 150 / 100 =
     * 13.5em, and both heights become 4 × 150 / 100 = 6.0em.
     */
    String updateCNO(String html)
    {
        int zoom = _wv.getSettings().getTextZoom();

        if (zoom != 100)
        {
            double textWith = Integer.toString(_reference.chapter).length();
            double cno3Width = 3 * textWith * zoom / 100; // 3em per chapter digit, scaled by zoom
            double calloutWidth = 4.0 * zoom / 100.0; // 4em, scaled by zoom

            html = html.replace("</head>", String.format(Locale.US, "<style>.cno { width: %.1fem !important; height: %.1fem !important}" +
                    ".C {height: %.1fem !important}</style></head>", cno3Width, calloutWidth, calloutWidth));
        }

        return html;
    }
    // Web view

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void loadWebView(WebView webView, String baseURL, String html)
    {
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "JAVA");
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request)
            {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                _pagesLoaded = _pagesLoaded + 1;

                if (_pagesLoaded == (_split ? 2 : 1))
                {
                    nextLoadState();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm)
            {
                if (cm.lineNumber() == 0 && cm.sourceId().endsWith("/urlbase/"))
                {
                    Log.d("Lanmeria", "Ignoring " + cm.message());
                    return true;
                }

                Log.d("Lanmeria", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());

                // Any other console message sends the head command again. When the item's tries
                // counter reads 3 before it is incremented, the item completes with an empty
                // result instead.
                if (jsQueue.size() > 0)
                {
                    JSQueueItem qi = jsQueue.get(jsQueue.keyAt(0));

                    if (qi != null)
                    {
                        if (qi.tries++ == 3)
                        {
                            jsCommandComplete(jsQueue.keyAt(0), "");
                        }
                        else
                        {
                            executeQueueItem();
                        }
                    }
                }

                return true;
            }
        });

        webView.loadDataWithBaseURL(baseURL, html, "text/html", "utf-8", null);
    }

    /**
     * Order is significant: nextLoadState advances by ordinal, and executeQueueItem treats states
     * up to SM_LOADING_WEBVIEW as not yet loaded.
     */
    enum LoadState
    {
        SM_STARTING, SM_LOADING_WEBVIEW, SM_CREATE_THUMBS, SM_WAITING_FOR_THUMBS, SM_ADD_VIEWS, SM_WAIT_FOR_ADD_VIEWS,
        SM_GOTO_VERSE, SM_WAIT_FOR_GOTO_VERSE, SM_REVEAL_VIEWS, SM_COMPLETE, SM_CLOSING
    }

    /**
     * Loads the study volume's resources in the background, then inserts them into the left page
     * with one eval of insertResource calls and advances loading.
     */
    private class CreateThumbTask extends AsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                Volume volume = AppSingleton.getStudyVolume();
                _resources = volume.getResources(_reference.book, _reference.chapter);
            }
            catch (Exception ex)
            {
                loadError = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            int verse;
            int vic = _reference.getBible().getVersesInBookAndChapter(_reference.book, _reference.chapter);

            String script, rData, titleBackground;

            StringBuilder script_plus = new StringBuilder();
            Volume v = AppSingleton.getStudyVolume();

            if (v == null) return;

            boolean isDrawerPartiallyOpen = _modeListener.isDrawerPartiallyOpen();

            // Title background: a fixed color for volume 1013, otherwise the volume's
            // resourceTitleBackgroundColor, otherwise a default.
            if (v.identifier == 1013)
            {
                titleBackground = "#d5e2a3";
            }
            else
            {
                titleBackground = v.stringForKey("resourceTitleBackgroundColor");
            }

            if (titleBackground == null || titleBackground.length() == 0)
            {
                titleBackground = "#2A709F";
            }

            final String rootURL = v.getBaseURL() + "../";
            // Shared tail of each insertResource call: the title color and the resource root URL
            // in escaped quotes, followed by the type value.
            final String suffix = ",\\'" + titleBackground + "\\',\\'" + rootURL + "\\',";

            // Iteration stops at the first resource whose verse is past the chapter's last verse.
            for (ResourceItem ri : _resources)
            {
                verse = ri.verse;

                if (verse > vic)
                {
                    break;
                }

                if (ri.isOfType(ResourceItemType.ResourceItemTypeChart))
                {
                    // Backslashes are doubled because the JSON is embedded in the eval('...')
                    // string.
                    rData = ri.getAsJson().toString().replace("\\", "\\\\");
                    script = "insertResource(" + rData + suffix + ResourceItemType.ResourceItemTypeChart.intValue() + ");";
                    script_plus.append(script);
                }
                else if (ri.isOfType(ResourceItemType.ResourceItemTypeMap))
                {
                    rData = ri.getAsJson().toString().replace("\\", "\\\\");
                    script = "insertResource(" + rData + suffix + ResourceItemType.ResourceItemTypeMap.intValue() + ");";
                    script_plus.append(script);
                }
                else if (ri.isOfType(ResourceItemType.ResourceItemTypeArticle))
                {
                    rData = ri.getAsJson().toString().replace("\\", "\\\\");
                    script = "insertResource(" + rData + suffix + ResourceItemType.ResourceItemTypeArticle.intValue() + ");";
                    script_plus.append(script);
                }
                else if (ri.isOfType(ResourceItemType.ResourceItemTypeImage))
                {
                    rData = ri.getAsJson().toString().replace("\\", "\\\\");
                    script = "insertResource(" + rData + suffix + ResourceItemType.ResourceItemTypeImage.intValue() + ");";
                    script_plus.append(script);
                }
                else if ((!isDrawerPartiallyOpen || AppSingleton.isLargeTablet()) &&
                        ri.isOfType(ResourceItemType.ResourceItemTypeQuestion))
                {
                    // Question resources are inserted only when the drawer is not partially open,
                    // or on large tablets.
                    rData = ri.getAsJson().toString().replace("\\", "\\\\");
                    script = "insertResource(" + rData + suffix + ResourceItemType.ResourceItemTypeQuestion.intValue() + ");";
                    script_plus.append(script);
                }
                else if (ri.isOfType(ResourceItemType.ResourceItemTypeCallout))
                {
                    rData = ri.getAsJson().toString().replace("\\", "\\\\");
                    script = "insertResource(" + rData + suffix + ResourceItemType.ResourceItemTypeCallout.intValue() + ");";
                    script_plus.append(script);
                }
                else if (ri.isOfType(ResourceItemType.ResourceItemTypeHighlightVerse))
                {
                    rData = ri.getAsJson().toString().replace("\\", "\\\\");
                    script = "insertResource(" + rData + suffix + ResourceItemType.ResourceItemTypeHighlightVerse.intValue() + ");";
                    script_plus.append(script);
                }
                else if (ri.isOfType(ResourceItemType.ResourceItemTypeHighlightWord))
                {
                    rData = ri.getAsJson().toString().replace("\\", "\\\\");
                    script = "insertResource(" + rData + suffix + ResourceItemType.ResourceItemTypeHighlightWord.intValue() + ");";
                    script_plus.append(script);
                }
            }

            if (script_plus.length() > 0)
            {
                queueJavascript("eval('" + script_plus.toString() + "')", false);
            }

            // Second advance, from SM_WAITING_FOR_THUMBS to SM_ADD_VIEWS.
            nextLoadState();
        }
    }

    /**
     * Downloads a remote chapter for one pane in the background, caches it, and builds HTML with
     * the same margins as local chapters. rightPane() has to be called before execution to target
     * the split volume.
     */
    private class LoadChapterTask extends AsyncTask<Void, Void, String>
    {
        String baseURL;
        boolean useRightPane = false;

        public void rightPane()
        {
            useRightPane = true;
        }

        @Override
        protected String doInBackground(Void... params)
        {
            String html;

            try
            {
                Volume volume = _reference.volume;

                if (useRightPane)
                {
                    volume = Volumes.get(Prefs.intGet("volume_split"));
                }

                baseURL = volume.getBaseURL();

                // Fetches '<REMOTE_BASEPATH>/<volume id>/chapters/<book>_<chapter>.json.gz' and
                // reads its 'chapter' field.
                JSONObject result = (JSONObject) Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/" + volume.identifier + "/chapters/" + _reference.book + "_" + _reference.chapter + ".json.gz");
                String chapterText = result.getString("chapter");
                ((Bible) volume).saveToStreamCache(_reference.book, _reference.chapter, result);

                if (AppSingleton.isTablet())
                {
                    html = useRightPane ? AppSingleton.htmlForString(chapterText, 75, _split ? 25 : 40, 25, 40, _reference.volume) :
                            AppSingleton.htmlForString(chapterText, 75, _split ? 25 : 40, 25, _split ? 15 : 40, _reference.volume);
                }
                else
                {
                    html = useRightPane ? AppSingleton.htmlForString(chapterText, 45, 10, 28, 18, _reference.volume) :
                            AppSingleton.htmlForString(chapterText, 45, 10, 28, _split ? 0 : AppSingleton.isLandscape() ? 18 : 10, _reference.volume);
                }
            }
            catch (Exception ex)
            {
                // On failure builds an offline message page, uses the first local volume's base
                // URL (or an empty one), and sets loadError, which stops the resource inserts in
                // SM_CREATE_THUMBS.
                try
                {
                    html = AppSingleton.htmlForString("<br/><br/><br/>* Missing Internet Connection *<br/><br/>" +
                            "To view " + _reference.volume.name + " offline, reconnect to the Internet and then download it from the Library.",
                            AppSingleton.getRealPixels(10), AppSingleton.getRealPixels(5), AppSingleton.getRealPixels(20),
                            AppSingleton.getRealPixels(10), null);
                }
                catch (Exception ex2)
                {
                    html = "Oops! There appears to be a connection failure";
                }

                if (Volumes.locals().size() > 0)
                {
                    baseURL = Volumes.locals().valueAt(0).getBaseURL();
                }
                else
                {
                    baseURL = "";
                }

                loadError = true;
            }

            return html;
        }

        @Override
        protected void onPostExecute(String html)
        {
            // Applies the zoom style and loads the HTML into the target pane.
            html = updateCNO(html);

            if (useRightPane)
            {
                loadWebView(_wv_split, baseURL, html);
            }
            else
            {
                loadWebView(_wv, baseURL, html);
            }
        }
    }
}
