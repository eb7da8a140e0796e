/*
 * Operations the pager and its host perform on one chapter page: loading, verse navigation,
 * selection, speech playback, margin notes and scrolling. ChapterPager relies on getTag returning
 * the page's Integer position, and on getReference to match the current chapter.
 */
package com.lanmeria.bible.studymode;

import com.lanmeria.bible.model.Reference;

public interface Page {
    Reference getReference();
    int getCurrentVerse();
    void gotoVerse(int i);
    void logScreen();
    int load();
    void cancelLoading();
    boolean isLoaded();
    Object getTag();
    void clearSelections();
    boolean selectionsAvailable();
    void speakChapter(boolean fromTop);
    void setComplete(boolean complete);
    int speakNext();
    void onPlay(boolean autoAdvance, boolean readHeaderText);
    void utteranceComplete();
    void getSelectedVerses(boolean eachVerseOnNewLine, boolean includeLinkAddresses, boolean includeVerseNumbers, boolean copyNotes, SelectedVersesListener svl);
    void stopSpeakingNotice();
    void deleteMarginNote(long id);
    void close();
    void stopAutoScroll();
    boolean isScrolling();
    void showVerseOnScreen(int y, int verse);
    void resetOffScreen();
    void redrawHighlightForVerse(int verse);
}
