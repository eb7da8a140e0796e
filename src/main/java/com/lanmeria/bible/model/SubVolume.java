/*
 * A named range, given as a start and a length, with price fields. The full constructor takes
 * isFree from intro and derives identifier from the product id and range through
 * AppSingleton.subVolumeIdentifier.
 */
package com.lanmeria.bible.model;

public class SubVolume {
	
	public String name;
	public int rangeStart;
	public int rangeLength;
	
	public boolean isFree;
	public String price;
	public String retailPrice;
	public String identifier;
	
	public SubVolume(String n, int rs, int rl) {
		name = n;
		rangeStart = rs;
		rangeLength = rl;
	}
	
	public SubVolume(String n, int rs, int rl, boolean intro, String p, String r, String prodid) {
		name = n;
		rangeStart = rs;
		rangeLength = rl;
		
		isFree = intro;
		
		price = p;
		retailPrice = r;
		
		identifier = AppSingleton.subVolumeIdentifier(prodid, rangeStart, rangeLength);
	}
}
