/*
 * Callbacks from study-mode pages and the pager to the screen hosting them. They cover navigation,
 * location and reference updates, drawers and the branding panel, text-to-speech playback,
 * settings and product screens. ChapterPager calls setLocation, updateBackButton and stopSpeaking
 * each time a page is selected, and updateStudyNotes once that page has loaded.
 */
package com.lanmeria.bible.studymode;

import com.lanmeria.bible.branding.BrandingFragment;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;

public interface ModeListener {
    void showBrandingDrawerTab(boolean show);
    void showSettings();
    void onDoubleTap();
    boolean navigateNext();
    void updateReference();
    Page getCurrentPage();
    Page updateVerse();
    /**
     * Also called with the adapter's reference when the selected position has no page view yet.
     */
    void setLocation(Reference location);
    void updateStudyNotes(Reference location);
    void clearCompleted();
    void startPlaying(boolean resetIndex, boolean skipTitles);
    void speakText(String text, Reference reference);
    boolean closeDrawer();
    boolean closeDrawer(boolean animate);
    boolean closeDrawer(boolean animate, boolean openLeftPane);
    boolean isDrawerPartiallyOpen();
    boolean contentTabOpen();
    boolean studyNotesTabOpen();
    BrandingFragment getBrandingFragment();
    void navigateTo(Reference location, int scrollTo, boolean closeSearch);
    void navigateTo(Reference location, int scrollTo, boolean animate, boolean closeSearch);
    Page[] getPages();
    void navigateToFromDrawer(Reference location, boolean closeSearch);
    int getPageWidth();
    void setDrawerWidth(int width);
    void openBrandingDrawer(BrandingFragment.Tab tab, ResourceItem ri);
    void updateBackButton();
    void stopSpeaking();
    void showProduct(int screen);
    void updatedContent();
}
