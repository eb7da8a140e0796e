package com.lanmeria.bible.model;

/**
 * Type 0 marks a folder, and remove() relies on it to tell subfolders from items.
 */
public class Folder extends StorageNode {

	public static long FOLDERID_HIGHLIGHTS		= -1;
	public static long FOLDERID_MARGINNOTES		= -2;
	
	public static long FOLDERID_HISTORY			= 2;
	public static long FOLDERID_ROOT			= 1;
	
	public int indent;
	
	public Folder() {
		super();
		this.type = 0;
	}
	
	/**
	 * History and the negative folders for highlights and margin notes cannot be edited.
	 */
	public static boolean isEditable(long folderID) {
		return folderID != FOLDERID_HISTORY && folderID != FOLDERID_HIGHLIGHTS && folderID != FOLDERID_MARGINNOTES;
	}

	@Override
	public void remove() {
		// Find all the nodes for this folder
		StorageNode[] nodes = StorageNodes.nodesWithParent(identifier);
		int count = nodes.length;
		
		// Remove and/or recurse into each one
		while (0 < count--) {
			StorageNode n = nodes[count];
			if (n.type == 0) {
				// Recurse into subfolders
				((Folder)n).remove();
			}
			else {
				// Remove the item
				StorageNodes.remove(n);
			}
		}
		
		// Remove this folder
		StorageNodes.remove(this);
	}
}
