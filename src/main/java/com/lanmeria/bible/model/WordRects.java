/*
 * Stores the word boxes of a laid-out passage per tag and answers geometry questions about them.
 * setRects stores a tag's WordRect array and at once merges it into one cover box per line in
 * fullTagRects, which getTag searches to map a touch point to a tag. getHighlightRectsForTag
 * merges a word range on demand, and getWordNumberForTag maps a point to a word. The rtl flag is
 * shared by every tag, set by the latest setRects, and switches merging and word lookup between
 * left-to-right and right-to-left rules.
 */
package com.lanmeria.bible.model;

import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;

public class WordRects {

    /**
     * Holds the word boxes for each tag in the order they were given; several methods take index 0
     * as the first word.
     */
    SparseArray<WordRect[]> allTagRects;
    /**
     * Holds line-level boxes for every tag set so far, appended in setRects order; getTag returns
     * the first one that contains a point.
     */
    ArrayList<CoverRect> fullTagRects;
    private static String DELIMS = ",";
    boolean rtl = false;

    private class CoverRect {
        Rect rect;
        int tag;

        public CoverRect(Rect _rect, int _tag) {
            rect = _rect;
            tag = _tag;
        }
    }

    public WordRects() {
        allTagRects = new SparseArray<WordRect[]>();
        fullTagRects = new ArrayList<CoverRect>();
    }

    /**
     * Entries are comma-separated, and each is parsed by WordRect.initWithString with the same x
     * and y offsets.
     */
    public static WordRect[] arrayFromString(String rectStr, int xOffSet, int yOffSet) {
        String[] strings = rectStr.split(DELIMS);
        int len = strings.length;
        WordRect[] rects = new WordRect[len];

        for (int i = 0; i < len; i++) {
            rects[i] = new WordRect();
            rects[i].initWithString(strings[i], xOffSet, yOffSet);
        }

        return rects;
    }

    private void getFullRectsForTag(int tag) {
        // merges the word rects of a single tag into one rect per line
        // and stores them in fullTagRects for hit testing

        ArrayList<Rect> coverRects = new ArrayList<Rect>();
        WordRect[] rects = allTagRects.get(tag);

        if (rects == null) {
            return;
        }

        // The first word seeds the line box, and a quarter of its height is the tolerance for
        // deciding whether a later word sits on the same line. For example, a 40 px box gives 10,
        // so a word whose top differs by 6 joins, while one 40 lower starts a new line.
        Rect curRect = rects[0].getFrame();
        int threshold = curRect.height() / 4;

        for (int i = 1; i < rects.length; i++) {
            WordRect rect = rects[i];

            // Right-to-left words only need matching tops and extend the box's left edge.
            // Left-to-right words must also start right of the box's left edge, so a wrap back to
            // the margin breaks the run even at a similar height.
            if (rtl) {
                if (Math.abs(rect.top - curRect.top) < threshold) {
                    curRect.left = rect.left;
                    curRect.top = (curRect.top < rect.top ? curRect.top : rect.top);
                    curRect.bottom = (curRect.bottom > rect.bottom ? curRect.bottom : rect.bottom);
                } else {
                    fullTagRects.add(new CoverRect(curRect, tag));
                    coverRects.add(curRect);
                    curRect = rect.getFrame();
                }
            } else {
                if (rect.left > curRect.left && Math.abs(rect.top - curRect.top) < threshold) {
                    curRect.right = rect.right;
                    curRect.top = (curRect.top < rect.top ? curRect.top : rect.top);
                    curRect.bottom = (curRect.bottom > rect.bottom ? curRect.bottom : rect.bottom);
                } else {
                    fullTagRects.add(new CoverRect(curRect, tag));
                    coverRects.add(curRect);
                    curRect = rect.getFrame();
                }
            }
        }

        // The box still open when the loop ends is stored here, so a one-word tag gets exactly one
        // cover box.
        fullTagRects.add(new CoverRect(curRect, tag)); // last one
    }

    public void clearRects() {
        allTagRects.clear();
        fullTagRects.clear();
    }
    
    public int getBottomForTag(int tag) {
        WordRect[] rects = allTagRects.get(tag);

        if (rects == null) {
            return -1;
        }

        // Uses the last word's bottom, or -1 when the tag has no words.
        return rects[rects.length - 1].bottom;
    }

    public Rect[] getHighlightRectsForTag(int tag) {
        // 9999 serves as an end word past any real word, since endWord is clamped to the array
        // length.
        return getHighlightRectsForTag(tag, false, 0, 9999);
    }

    public Rect[] getHighlightRectsForTag(int tag, boolean showHidden) {
        return getHighlightRectsForTag(tag, showHidden, 0, 9999);
    }

    public Rect[] getHighlightRectsForTag(int tag, boolean showHidden, int startWord, int endWord) {
        
        ArrayList<Rect> theRects = new ArrayList<Rect>();
        WordRect[] rects = allTagRects.get(tag);

        // Returns null when the tag has no words or startWord is not a valid index; an endWord
        // above the last index is clamped to it.
        if (!(rects == null || startWord < 0 || startWord >= rects.length)) {

            if (endWord >= rects.length) {
                endWord = rects.length - 1;
            }

            Rect curRect = new Rect();
            int i1;

            // Seeks the first word at or after startWord that may be shown, and uses its box to
            // start the first line run. i1 is advanced past that word before breaking, so the next
            // loop does not merge it twice.
            for (i1 = startWord; i1 < rects.length; i1++) {
                WordRect wordRect = rects[i1];

                if (wordRect.wordNum >= startWord) {
                    if (wordRect.okToHighlight || showHidden) {
                        curRect = wordRect.getFrame();
                        i1++;
                        break;
                    }
                }
            }

            // Uses the same quarter-height line tolerance as getFullRectsForTag, taken from the
            // seed box.
            int threshold = curRect.height() / 4;

            for (; i1 < rects.length; i1++) {
                WordRect wordRect = rects[i1];

                // The range end is checked against word numbers, not indices.
                if (wordRect.wordNum > endWord) {
                    break;
                }

                // Hidden words are skipped rather than ending the run, so a box can span across
                // them on one line; showHidden includes them instead.
                if (wordRect.okToHighlight || showHidden) {

                    if (rtl && Math.abs(wordRect.top - curRect.top) < threshold) {
                        curRect.left = wordRect.left;
                        curRect.top = (curRect.top < wordRect.top ? curRect.top : wordRect.top);
                        curRect.bottom = (curRect.bottom > wordRect.bottom ? curRect.bottom : wordRect.bottom);
                    } else if (!rtl && wordRect.left > curRect.left && Math.abs(wordRect.top - curRect.top) < threshold) {
                        curRect.right = wordRect.right;
                        curRect.top = (curRect.top < wordRect.top ? curRect.top : wordRect.top);
                        curRect.bottom = (curRect.bottom > wordRect.bottom ? curRect.bottom : wordRect.bottom);
                    } else {
                        theRects.add(curRect);
                        curRect = wordRect.getFrame();
                    }
                }
            }

            // finish that last rect
            theRects.add(curRect);

            Rect[] returnRects = new Rect[theRects.size()];

            return theRects.toArray(returnRects);
        }
        
        return null;
    }

    public int getTag(int x, int y) {
        int tagValue = -1;

        try {

            // Boxes are checked in insertion order and the first hit wins; -1 means no tag covers
            // the point.
            for (CoverRect cRect : fullTagRects) {
                if (cRect.rect.contains(x, y)) {
                    tagValue = cRect.tag;
                    break;
                }
            }
        } catch(Exception e) {Log.d("BibleApp", "Error in getTag - " + e.getMessage());}

        return tagValue;
    }
    
    public int getTopForTag(int tag) {
        // Tag 1 always reports top 0, whatever its stored words.
        if (tag == 1) {
            return 0;
        }
        
        WordRect[] rects = allTagRects.get(tag);
    
        if (rects == null) {
            return -1;
        }
    
        return rects[0].top;
    }
    
    public int getWordNumberForTag(int tag, int x, int y) {
        // The tag must have stored words (see hasRectsForTag); the result is -1 only if no word's
        // zone contains x.
        WordRect[] rects = allTagRects.get(tag);
        WordRect rect;
        int wordNum = -1;
        int i;
        int lastRight = 0;
    
        if (rtl) {
            // find rect by column even if it's a line or two below
            int maxRight = AppSingleton.getDisplayWidth();
    
            for (i = 0; i < rects.length; i++) {
                rect = rects[i];
    
                if (rect.right > maxRight) {
                    // On a wrap, a point left of the previous word, which ended the line above, is
                    // credited to that word; the search stops if y is within its bottom.
                    if (i > 0 && x < rects[i - 1].left) {
                        wordNum = rects[i - 1].wordNum;
    
                        // this word is below that word
                        if (y <= rects[i - 1].bottom) {
                            break;
                        }
                    }
    
                    // reset right rect margin to full display width
                    maxRight = AppSingleton.getDisplayWidth();
                }
    
                if (x >= rect.left && x <= maxRight) {
                    wordNum = rect.wordNum;
    
                    // cursor might be above this word
                    if (y <= rect.bottom) {
                        break;
                    }
                }
    
                // the rect to the left becomes the right rect with the right margin
                maxRight = rect.left;
            }   
        } else {
            for (i = 0; i < rects.length; i++) {
                rect = rects[i];
                
                // A word starting left of the previous word's right edge begins a new line, so its
                // zone restarts at the margin.
                if (rect.left < lastRight) {
                    lastRight = 0; // a new line starting over again
                }
                
                // Each word owns the gap before it, from the previous right edge to its own right;
                // for example, boxes 0-40 and 45-90 on one line put x=42 on the second word. A
                // match above the word's bottom ends the search; otherwise later lines may
                // override it, so a point below a line picks the same column further down.
                if (x >= lastRight && x <= rect.right) {
                    wordNum = rect.wordNum;
                    
                    // cursor might be above this word
                    if (y <= rect.bottom) {
                        break;
                    }
                }
                
                lastRight = rect.right; // for next loop    
            }
        }
    
        return wordNum;
    }
    
    public boolean hasRectsForTag(int tag) {
        return (allTagRects.get(tag) != null);
    }

    public boolean isRTL() {
        return rtl;
    }
    
    public WordRect[] rectsFortag(int tag) {
        return allTagRects.get(tag);
    }

    public void setRects(WordRect[] rects, int tag, boolean isRightToLeft) {
        // The direction flag is overwritten for all tags before merging, since getFullRectsForTag
        // reads it.
        rtl = isRightToLeft;
        allTagRects.put(tag, rects);
        getFullRectsForTag(tag);
    }
}
