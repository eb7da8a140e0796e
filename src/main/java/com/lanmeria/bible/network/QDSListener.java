package com.lanmeria.bible.network;

/**
 * Listener for the QueueingDownloadService.
 */
public interface QDSListener {

    /**
     * Called when the queue has finished downloading the target file.
     *
     * @param path
     *          The file path where the file exists.
     */
    void onDownloadComplete(String path);

}
