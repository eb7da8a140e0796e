package com.lanmeria.bible.mycontent;

/**
 * Callbacks from the my content views to the screen that hosts them.
 */
public interface MyContentListener {
	void resetAdapter(boolean isEditing); //pass in the new value for editing mode in the adapters
	void setDrawerWidth(int width);
	int getEditorViewHeight(boolean hl); //if true get the hightlight editor view height, otherwise margin note editor view height
	/**
	 * hl picks the editor, as in getEditorViewHeight.
	 */
	void setEditorViewHeight(int height, boolean hl);
	boolean isContentDrawerOpen();
	boolean closeDrawer(boolean animated, boolean force);
}
