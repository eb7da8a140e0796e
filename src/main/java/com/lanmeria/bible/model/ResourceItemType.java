package com.lanmeria.bible.model;

//A resource may be of one of several basic types:
//  - simple - e.g., like a picture, a map, a chart, an article.
//  - container - e.g., it may have a list of folders or actually be a type of sub-item container itself
//  - link - e.g., it might jump the user to a certain place in the Bible, it may jump to another resource or other item in the 'library'
//  - bundle - e.g., it may reference a file stored outside of the resources that can be displayed in some way
//  - code - e.g., it might host hidden code to make the library list certain resources at certain times or allow certain users
//  - tracking - e.g., the app needs to do something special upon seeing that the user opened this file (such as highlighting a bible verse)

public enum ResourceItemType 
{	
	/**
	 * intValue returns these explicit numbers, not ordinal(). Reordering the constants would
	 * change ordinal() but not intValue(), so keep each number attached to its constant.
	 */
	ResourceItemTypeUnknown(0), 					    // 0
	
	ResourceItemTypeArticle(1), 						// 1
	ResourceItemTypeStudyNote(2), 					    // 2
	ResourceItemTypeIntroduction(3), 					// 3
	ResourceItemTypeQuestion(4), 					    // 4
	ResourceItemTypeImage(5), 						    // 5
	ResourceItemTypeMap(6), 							// 6
	ResourceItemTypeChart(7),                           // 7
	ResourceItemTypeFile(8),                            // 8
		
	ResourceItemTypeFolder(9), 					        // 9
	ResourceItemTypeFolderSortAlphabetical(10), 		// 10
	ResourceItemTypeFolderSortBible(11), 				// 11
	ResourceItemTypeLink(12), 						    // 12
    ResourceItemTypeReference(13), 					    // 13
    ResourceItemTypeVideo(14), 						    // 14
    ResourceItemTypeInteractive(15), 					// 15
    ResourceItemTypeTimeline(16), 					    // 16
    
    /**
     * 17 and above mark special handling rather than a kind of content. New constants should take
     * the next unused number.
     */
    ResourceItemTypeSpecialFlag(17),                    // 17
    ResourceItemTypeFolderSortCalendar(18),             // 18
    ResourceItemTypeCallout(19),                        // 19

    ResourceItemTypeFolderDevo(20),                     // 20 - Devo Folder
    ResourceItemTypeHighlightVerse(21),                 // 21 - Highlight Verse
    ResourceItemTypeHighlightWord(22),                  // 22 - Highlight Word
    ResourceItemTypeDevo(23);                           // 23 - Devo 

    
    private final int id;

    ResourceItemType(int id) { this.id = id; }
    
    /**
     * This is the number to use wherever a type is stored or compared as an int.
     */
    public int intValue() { return id; }

}
