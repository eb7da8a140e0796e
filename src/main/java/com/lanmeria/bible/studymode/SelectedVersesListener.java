/*
 * Receives the selected verse text, with its page, once gathered.
 */
package com.lanmeria.bible.studymode;

public interface SelectedVersesListener {
    void selectedVerses(Page page, String result);
}
