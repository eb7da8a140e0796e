package com.lanmeria.bible.navigation;

/**
 * One row of NavSelectionDialog: a navigation style's title, description and type (1 wheel,
 * 2 three-tap, 3 two-tap, 4 keyboard).
 */
public class NavSelectionItem {

	private final String title;
	private final String desc;
	private final int type;

	public NavSelectionItem(String title, String desc, int type) {
		this.title = title;
		this.desc = desc;
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public int getType() {
		return type;
	}
}
