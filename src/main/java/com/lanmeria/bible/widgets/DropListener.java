/*
 * Reports that a list item was dropped from one position to another.
 */
package com.lanmeria.bible.widgets;

import android.widget.ListView;

public interface DropListener
{
    void onDrop(ListView listview, int from, int to);
};
