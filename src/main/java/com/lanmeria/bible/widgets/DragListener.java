/*
 * Callbacks for dragging a list item: its start, each move, and its stop.
 */
package com.lanmeria.bible.widgets;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
    void onDrag(int x, int y, ListView listView);
    void onStartDrag(View itemView);
    void onStopDrag(View itemView);
}
