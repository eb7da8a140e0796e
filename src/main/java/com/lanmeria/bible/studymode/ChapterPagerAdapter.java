package com.lanmeria.bible.studymode;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;

import java.util.ArrayList;

/**
 * One StudyModeChapter page per chapter of the volume, in the volume's book order. Each page's tag
 * is its Integer position, as ChapterPager expects.
 */
public class ChapterPagerAdapter extends PagerAdapter {

    private final Volume volume;
    private final ArrayList<int[]> chapters = new ArrayList<>();

    /**
     * Verse and pulse flag for the page at openPosition, set by getPositionFromReference.
     */
    private int openPosition = -1, openVerse = 1;
    private boolean openPulse = false;
    private final SparseArray<StudyModeChapter> pages = new SparseArray<>();

    public ChapterPagerAdapter(Volume volume) {
        this.volume = volume;

        int book = volume.getFirstBook();
        while (book > 0) {
            int count = volume.getChaptersInBook(book);
            for (int chapter = 1; chapter <= count; chapter++) {
                chapters.add(new int[]{book, chapter});
            }
            if (book == volume.getLastBook()) {
                break;
            }
            book = volume.getBookAfter(book);
        }
    }

    public Reference referenceForPosition(int position) {
        int[] bc = chapters.get(position);
        return Reference.referenceWithBookChapterVerseVolume(bc[0], bc[1], position == openPosition ? openVerse : 1, volume);
    }

    public int getPositionFromReference(Reference ref, boolean pulse) {
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i)[0] == ref.book && chapters.get(i)[1] == ref.chapter) {
                openPosition = i;
                openVerse = ref.verse;
                openPulse = pulse;
                // A page made before the reference was known (setAdapter makes the first ones)
                // opens at its verse too.
                if (pages.get(i) != null) {
                    pages.get(i).getReference().updateVerse(ref.verse);
                }
                return i;
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        return chapters.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final ChapterPager pager = (ChapterPager) container;
        final StudyModeChapter page = StudyModeChapter.create(pager.getListener(), referenceForPosition(position), position == openPosition && openPulse);
        page.setTag(Integer.valueOf(position));
        pages.put(position, page);
        container.addView(page);

        // load() is called again and again until the page is loaded; it returns how long to wait.
        // While the pager scrolls, loading waits.
        page.post(new Runnable() {
            @Override
            public void run() {
                if (page.getParent() == null || page.isLoaded()) {
                    return;
                }
                page.postDelayed(this, pager.getState() == 0 ? page.load() : 100);
            }
        });
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        StudyModeChapter page = (StudyModeChapter) object;
        page.cancelLoading();
        page.close();
        pages.remove(position);
        container.removeView(page);
    }
}
