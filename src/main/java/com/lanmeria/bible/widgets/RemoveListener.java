/*
 * Callback reporting that the item at a given position was removed.
 */
package com.lanmeria.bible.widgets;

public interface RemoveListener {
	void onRemove(int position);
}
