/*
 * Holder for one queued JavaScript command and its parameters, filled field by field. The action
 * mode callback reads its href to choose which menu items to show.
 */
package com.lanmeria.bible.studymode;

import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.MarginNote;

public class JSQueueItem {
    QueueItemType type;
    String jsCommand;
    boolean hasWordRects = false;
    int y = 0;
    int x = 0;
    boolean shortBookNames;
    boolean numberedVerses;
    boolean bibleVersion;
    String href = null;
    int verse = 0;
    int endVerse = 0;
    boolean longPress = false;
    boolean pulse = false;
    boolean rightPane;
    SelectedVersesListener svlistener = null;
    boolean newLine;
    int tries = 0;
    Highlight hl = null;
    MarginNote mn = null;
}
