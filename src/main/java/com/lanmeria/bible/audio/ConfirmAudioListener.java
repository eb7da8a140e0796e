/*
 * Receives whether audio access was granted and whether a purchase view opened.
 */
package com.lanmeria.bible.audio;

public interface ConfirmAudioListener {
    void confirmAudioResult(boolean bAccess, boolean bBuyPurchase);
}
