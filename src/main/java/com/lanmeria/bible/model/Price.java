/*
 * An app store product identifier, its price as display text, and a notesOnly flag.
 */
package com.lanmeria.bible.model;

public class Price {

	public String appStoreID;
	public String price;
	public boolean notesOnly;

	public Price(String appStoreIDarg, String priceArg, boolean notesOnlyArg) {
		this.appStoreID = appStoreIDarg;
		this.price = priceArg;
		this.notesOnly = notesOnlyArg;
	}
}
