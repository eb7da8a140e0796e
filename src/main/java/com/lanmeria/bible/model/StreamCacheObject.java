/*
 * Pairs a JSON object with the book and chapter it belongs to.
 */
package com.lanmeria.bible.model;

import org.json.JSONObject;

public class StreamCacheObject  {
	
	public int book;
	public int chapter;
	public JSONObject json;
}
