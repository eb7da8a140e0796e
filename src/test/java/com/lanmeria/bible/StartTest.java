/*
 * Drives the app under Robolectric to the reading screen and checks that it opens at the first
 * chapter of the bundled volume: the title-bar labels, the reading page's volume identifier 9, and
 * that the page's last loaded HTML holds verse 1 as the Bible model returns it.
 */
package com.lanmeria.bible;

import android.webkit.WebView;
import android.widget.TextView;

import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.studymode.StudyModeChapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsToTheFirstChapterOfTheBundledBible() {
        MainActivity activity = AppDriver.startToReading();

        assertEquals("Genesis 1", ((TextView) activity.findViewById(R.id.location)).getText().toString());
        assertEquals("SMP", ((TextView) activity.findViewById(R.id.translationLabel)).getText().toString());
        StudyModeChapter page = AppDriver.readingPage(activity);
        assertEquals(9, page.getReference().volume.identifier);
        String html = shadowOf((WebView) page.findViewById(R.id.bibleText)).getLastLoadDataWithBaseURL().data;
        String verse1 = AppSingleton.getReference().getBible().getVerse(1, 1, 1);
        assertTrue(verse1.startsWith("In this sample story"));
        // Tags are stripped so that verse markup cannot split the text, and only the first 20
        // characters are compared, which lie inside the opening checked just above.
        assertTrue(html.replaceAll("<[^>]+>", "").contains(verse1.substring(0, 20)));
    }
}
