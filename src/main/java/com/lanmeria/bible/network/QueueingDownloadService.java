/*
 * Downloads files one at a time from a queue of "url|||path" strings. Each file is written to a
 * "-temp" file beside its target and renamed into place when finished. Start intents add, move up
 * or remove entries. A single background thread takes the newest entry first and stops the service
 * once the queue is empty. Bound clients reach the service through ServiceBinder to register
 * QDSListener callbacks, check whether an entry is queued and read the progress of the URL now
 * downloading.
 */
package com.lanmeria.bible.network;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.lanmeria.bible.util.Http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

public class QueueingDownloadService extends Service
{
    /**
     * Each entry joins the URL and save path with "|||", so neither part may contain that
     * separator; the download loop splits on it to get both back.
     */
    LinkedList<String> queue = new LinkedList<String>();
    Thread downloadThread = null;
    private final Object lock = new Object();
    private ArrayList<QDSListener> listeners = new ArrayList<QDSListener>();
    private String currentURL;
    /**
     * Progress of the active download: bytes written so far, and the server's Content-Length,
     * which HttpURLConnection reports as -1 when the header is absent.
     */
    private int currentDownloaded, currentLength;


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    public void addListener(QDSListener listener)
    {
        if(!listeners.contains(listener))
        listeners.add(listener);
    }


    public void removeListener(QDSListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Returns 0 for any URL other than the active one, including ones still queued; for example,
     * 51200 of 204800 bytes gives 25.
     */
    public int getDownloadPercent(String url) {
        if(url.equals(currentURL))
            return (currentDownloaded * 100 / currentLength);

        return 0;
    }

    public boolean inQueue(String url, String save)
    {
        return queue.contains(url + "|||" + save);
    }

    public boolean isInQueueLike(String save)
    {
        synchronized(lock) {
            for(int i = queue.size()-1; i >=0; i--) {
                // indexOf(...) > 0 matches entries whose path part starts with save, because an
                // entry never starts with the separator. A save of "/data/v1" therefore also
                // matches "/data/v12".
                if(queue.get(i).indexOf("|||" + save) > 0)
                    return true;
            }
        }
        return false;
    }

    public void removeFromQueueLike(String save)
    {
        synchronized(lock) {
            for(int i = queue.size()-1; i >=0; i--) {
                // Walking backwards keeps the indexes still to be visited valid after each
                // removal.
                if(queue.get(i).indexOf("|||" + save) > 0)
                    queue.remove(i);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras();

        if(extras != null) {
            String url = extras.getString("url");
            String save = extras.getString("path");
            String combo = url + "|||" + save;

            // A remove request only drops the entry. The download loop notices on its next buffer
            // read, stops writing and skips the rename.
            boolean remove = extras.getBoolean("remove");

            if(remove) {
                synchronized(lock){
                    queue.remove(combo);
                }
            }
            else {
                synchronized(lock){
                    // Re-adding an existing entry moves it to the end, which makes it the next one
                    // the loop takes.
                    if(queue.contains(combo))
                        queue.remove(combo);

                    queue.addLast(combo);
                }

                if(downloadThread == null || !downloadThread.isAlive()) {
                    downloadThread = new Thread( () -> {

                        while(queue.size() > 0) {
                            // getLast makes the queue last-in first-out: if A then B are queued
                            // while C downloads, B runs before A.
                            String combo2 = queue.getLast();

                            String[] arr = combo2.split("\\|\\|\\|");


                            File temp = new File(arr[1] + "-temp");

                            try {
                                FileOutputStream f_out;
                                BufferedOutputStream bo_out;
                                BufferedInputStream bin;
                                byte[] buffer = new byte[ 102400 ];
                                int len1 = 0;


                                HttpURLConnection urlc = Http.getConnection(arr[0]);
                                urlc.setConnectTimeout(8000);
                                // Identity encoding is requested; if the response still declares
                                // gzip, the stream is decompressed below before it is written.
                                urlc.setRequestProperty("Accept-Encoding", "identity");

                                InputStream in = urlc.getInputStream();


                                currentURL = arr[0];
                                currentLength = urlc.getContentLength();
                                currentDownloaded = 0;


                                f_out = new FileOutputStream(temp, false);
                                bo_out = new BufferedOutputStream(f_out, 102400);

                                String enc = urlc.getHeaderField("Content-Encoding");
                                if(enc != null && enc.indexOf("gzip") != -1) {

                                    in = new GZIPInputStream(in);
                                }


                                bin = new BufferedInputStream(in);
                                // stop early if the entry was removed from the queue meanwhile
                                while ((len1 = bin.read(buffer, 0, 102400)) != -1 && queue.contains(combo2))
                                {
                                    bo_out.write(buffer, 0, len1);
                                    currentDownloaded += len1;
                                }

                                urlc.disconnect();

                                bo_out.close();
                                f_out.close();

                                // The rename happens only while the entry is still queued, so a
                                // cancelled download never replaces the target file.
                                if(queue.contains(combo2))
                                    temp.renameTo(new File(arr[1]));
                            }
                            catch(MalformedURLException e1) {
                                Log.d("Lanmeria", "Badly formed URL - " + arr[0]);
                            }
                            catch (IOException e) {
                                Log.d("Lanmeria", "IO Exception with - " + arr[0] + ", " + arr[1]);
                            }

                            // Any leftover temp file, whether from a cancel, a failed rename or an
                            // I/O error, is deleted here.
                            if(temp.exists())
                                temp.delete();



                            synchronized(lock){
                                queue.remove(combo2);
                            }

                            // Listeners are called on the download thread after every attempt,
                            // with the save path, whether it succeeded, failed or was cancelled.
                            for(QDSListener listener : listeners)
                                listener.onDownloadComplete(arr[1]);
                        }

                        // Reached only once the queue is empty.
                        stopSelf();

                    });

                    downloadThread.start();
                }

            }
        }

        return Service.START_REDELIVER_INTENT;
    }



    /**
     * Bound clients cast the IBinder returned by onBind to this class to get the service instance.
     */
    public class ServiceBinder extends Binder {
        public QueueingDownloadService getService() {
            return QueueingDownloadService.this;
        }
    }


    private final IBinder mBinder = new ServiceBinder();

}
