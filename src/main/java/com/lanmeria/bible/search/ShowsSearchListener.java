/*
 * Declares a callback that shows search results for a string, dialog and volume.
 */
package com.lanmeria.bible.search;

import android.app.Dialog;

import com.lanmeria.bible.model.Volume;

public interface ShowsSearchListener
{
	void showResultsFor(String searchString, Dialog dialog, Volume searchVolume);
}
