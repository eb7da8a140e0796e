/*
 * Callbacks the login pages use to close the login flow or start a volume download.
 */
package com.lanmeria.bible.login;

//--------------------------------------------------
public interface LogInListener {
	boolean closeLogIn(boolean syncedAnyNotes, boolean startDownloadNow);
	void startVolumeDownload();
}
//--------------------------------------------------

/** eof **/
