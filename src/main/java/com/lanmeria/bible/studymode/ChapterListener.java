/*
 * Selection operations a chapter view offers its host: highlighting and clearing verses, fetching
 * selected text asynchronously through a SelectedVersesListener, margin notes, bookmarks, and the
 * selection's reference, label and volume identifiers.
 */
package com.lanmeria.bible.studymode;

import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.Reference;

public interface ChapterListener {
    void setHighlight(int color);
    void clearSelectedHighlights();
    void clearSelections();

    void getSelectedVerses(boolean showVerseNumbers, boolean showNotes, boolean includeHighlights, boolean forCopy, SelectedVersesListener svl);
    String getSelectedVolumeAbbreviation();
    void addMarginNote(MarginNote note);
    void deleteMarginNote(long id);
    void createBookmark();
    Reference getLastSelectedReference();
    String getSelectedBookChapterVerseLabel();
    String getSelectionVolumeIds();
}
