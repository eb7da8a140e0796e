/*
 * Callback contract for archive installation: progress percentages and a final status.
 */
package com.lanmeria.bible.network;

public interface DBExtractor {
    void updatePercent(int percent, int totalPercent);
    void dbInstallComplete(DBInstallStatus result);
}
