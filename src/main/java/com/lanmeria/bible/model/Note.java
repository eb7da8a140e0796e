/*
 * A free-text note saved as a type 2 storage node, with its title and a short description derived
 * from the text. Blank text is not saved.
 */
package com.lanmeria.bible.model;

public class Note extends StorageNode {

	public String text;
	public String description;

	public Note() {
		super();
		this.type = 2;
	}

	@Override
	public void save() {
		// The type is reasserted because the public field may have been changed since
		// construction.
		this.type = 2;
		String working = this.text.trim();
		if (working.length() == 0)
			return;
		int index = working.indexOf('\n');
		if (index == -1) {
			if (working.length() < 150) {
				this.title = working;
				this.description = "";
			} else {
				this.title = working.substring(0, 149);
				this.description = "";
			}
		} else {
			// For example, "Grace\nline two\nline three" gives the title "Grace" and the
			// description "line two line three", capped at 149 characters.
			this.title = working.substring(0, index);
			working = working.substring(index).trim().replace("\n", " ");
			if (working.length() < 150) {
				this.description = working;
			} else {
				this.description = working.substring(0, 149);
			}
		}
		super.save();
	}
}
