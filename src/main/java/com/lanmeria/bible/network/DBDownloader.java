/*
 * Downloads one volume's zip archive and installs it, tracking state in the downloads table of the
 * shared download database and in a notification keyed by the volume ID. okToDownload either
 * reuses a recent row or fetches the archive URL and size from a remote JSON listing and inserts a
 * new row. doInBackground then waits until this volume heads the static currentDownloads queue,
 * runs downloadAndInstall, and opens the main activity. downloadAndInstall tries the system
 * DownloadManager first, falls back to a ranged HTTP download, and hands the result to
 * DBInstaller.unZip with this object as the DBExtractor callback. onPreExecute adds the volume to
 * the queue, doInBackground removes it, and onPostExecute stops the service once the queue is
 * empty.
 */
package com.lanmeria.bible.network;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.lanmeria.bible.R;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class DBDownloader extends AsyncTask<Void, Void, Void> implements DBExtractor {

    /**
     * Internal error code for a DownloadManager entry that disappeared. It is kept apart from the
     * DownloadManager reason constants, and showNotification maps it to the cancelled message.
     */
    private final int CANCELLED = 2000;
    public int volumeID;
    private String title;
    /**
     * Progress shown in notifications, from 0 to 100. It is set from the bytes received during
     * download and by updatePercent during install.
     */
    private int percent;
    /**
     * False while downloading and true once unzipping begins; showNotification uses it to choose
     * between download and install wording.
     */
    private boolean installStarted;

    private DownloadService service;
    /**
     * Start ID passed to stopSelfResult when the queue drains.
     */
    private int startID;

    /**
     * Static FIFO of volume IDs shared by every instance. Only the head is allowed to download,
     * and the others wait in doInBackground.
     */
    private static ArrayList<Integer> currentDownloads = new ArrayList<Integer>();

    DBDownloader(DownloadService service, int volumeID, String title, int startID){
        this.title = title;
        this.volumeID = volumeID;
        this.service = service;
        this.startID = startID;
        this.installStarted = false;
        this.percent = 0;
    }

    /**
     * Reads this volume's row, obtains the archive by a manual copy, DownloadManager, or HTTP,
     * unzips it, and deletes the row. Every failure lands in the outer catch, which only logs, so
     * callers get no result.
     */
    private void downloadAndInstall()  {
        Log.d("BibleReader", "beginning downloadAndInstall");

        SQLiteDatabase dl = AppSingleton.getDownloadDB();
        if (dl == null) {
            Log.d("BibleReader", "ERROR in downloadAndInstall - download db is null!");
        }

        try {
            // Columns in order: url, dest (local path), filesize (expected bytes), and queueid
            // (DownloadManager ID, -1 when nothing is enqueued yet).
            Cursor cur = dl.rawQuery("select url, dest, filesize, queueid from downloads where id = ?",new String[]{ volumeID + "" });
            if (cur.getCount() == 0) {
                Log.d("BibleReader", "ERROR in downloadAndInstall - volume not found in db!");
            }
            cur.moveToFirst();
            URL url = null;
            String u = cur.getString(0);
            // Below API 21 the https downloads host is rewritten to an http host variant before
            // the URL is built.
            if(Build.VERSION.SDK_INT < 21)
                u = u.replace("https://downloads.","http://downloads-v4.");
            url =  new URL(u);

            File localFile = new File(cur.getString(1));
            int retries = 3;
            long fileSizeDB = cur.getLong(2);
            InputStream fis = null;
            boolean useDownloadManager = true;
            long queueid = cur.getLong(3);
            // A file at dest of exactly the expected size skips the whole loop and is installed
            // directly.
            boolean success = fileSizeDB == localFile.length();
            cur.close();
            int errorCode = 0;
            // Last percent that was notified, so a notification is posted only when the
            // whole-number percent changes; -1 forces the first post.
            int percentTemp = -1;

            // Post-decrement gives exactly three passes: 3, 2 and 1 pass the test, and 0 fails it.
            // Passes that only wait, for a manual copy or for a connection, also use up a retry. A
            // DownloadManager failure resets the count to 3 for HTTP mode.
            while(!success && retries-- > 0){
                Log.d("BibleReader", "in downloadAndInstall loop...");
                try {
                    final int MAX_BUFFER_SIZE = 512 * 1000;
                    // A manually downloaded copy, named after the URL path, is looked for first in
                    // the public Downloads folder and then in the storage root. If its size
                    // matches, it is used as is; otherwise the pass waits 10 seconds.
                    File temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),url.getFile());
                    if (!temp.exists())
                        temp = new File(Environment.getExternalStorageDirectory(), url.getFile());
                    if(temp.exists()) {
                        if (temp.length() == fileSizeDB) {
                            success = true;
                            localFile = temp;
                        }
                        else {
                            showWaitingNotification();
                            Thread.sleep(10 * 1000);
                        }
                    }
                    else if (!AppSingleton.isDataConnected(service)) {
                        Log.d("BibleReader", "wifi check is false...");
                        // No connection: the reconnect message is shown, and the pass waits 10
                        // seconds before using the next retry.
                        showNotification(true);
                        Thread.sleep(10 * 1000);
                    } else {
                        // Resolving the host first means a DNS failure throws into the catch below
                        // before any download starts.
                        InetAddress x = InetAddress.getByName(url.getHost());

                        Log.d("BibleReader", "Trying to download from " + x);

                        if (useDownloadManager) {
                            // download through Android Download Manager
                            DownloadManager downloadManager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);

                            // A stored queue ID other than -1 means a download enqueued on an
                            // earlier run, and polling simply resumes on it. A new request also
                            // clears any notification already shown for this volume.
                            if (queueid == -1) { // New download
                                NotificationManager mNotificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotificationManager.cancel(volumeID);

                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(u));

                                // Below API 23 the file goes to the public Downloads folder, named
                                // after the volume ID. Otherwise DownloadManager picks the
                                // location, and the file is later read through the content
                                // resolver.
                                if(Build.VERSION.SDK_INT < 23)
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, volumeID + ".download");

                                request.setTitle(title);
                                try {
                                    // Can throw when the app is not allowed to hide downloads; the
                                    // request then keeps its default visibility.
                                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                                }catch (Exception e) {
                                    Log.d("BibleReader","This device doesn't allow hidden downloads");
                                }
                                queueid = downloadManager.enqueue(request);
                                // Saved so that a later run finds the queue ID and resumes polling
                                // this same download instead of enqueuing again.
                                dl.execSQL("update downloads set queueid = " + queueid + " where id = " + volumeID);
                            }

                            // Check Download manager database for download status
                            boolean finished = false;
                            // Paused polls tolerated before giving up. The count goes 4, 3, 2, 1,
                            // and the fifth paused status reaches 0, removes the download and
                            // throws.
                            int cancelledRetries = 5;

                            // Polls the DownloadManager row once a second until it succeeds or an
                            // exception leaves the loop.
                            while (!finished) {
                                int label;
                                long downloaded;
                                Cursor c = null;
                                DownloadManager.Query q;

                                q = new DownloadManager.Query();
                                q.setFilterById(queueid);

                                c = downloadManager.query(q);
                                // No row means the entry was removed from outside this task. The
                                // CANCELLED code survives the switch to HTTP mode: if HTTP then
                                // fails, the catch ends the loop and the cancelled message is
                                // shown.
                                if (!c.moveToFirst()) {  // download has been cancelled
                                    errorCode = CANCELLED;
                                    c.close();
                                    throw new Exception("DownloadManager download cancelled");
                                }
                                int icol = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                                label = c.getInt(icol);

                                switch (label) {
                                    case DownloadManager.STATUS_PAUSED: {
                                        if (--cancelledRetries <= 0) {
                                            errorCode = DownloadManager.ERROR_HTTP_DATA_ERROR;
                                            downloadManager.remove(queueid);
                                            c.close();
                                            throw new Exception("DownloadManager download cancelled");
                                        }
                                        else {
                                            showNotification(false, label);
                                            break;
                                        }
                                    }
                                    // A failure status: the reason column becomes errorCode, and
                                    // the entry is removed before throwing, which moves the outer
                                    // loop to HTTP mode.
                                    case DownloadManager.STATUS_FAILED:
                                    case DownloadManager.ERROR_UNKNOWN:
                                    case DownloadManager.ERROR_FILE_ERROR:
                                    case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                    case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                    case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                    case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                    case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                    case DownloadManager.ERROR_CANNOT_RESUME:
                                    case DownloadManager.ERROR_FILE_ALREADY_EXISTS: {
                                        errorCode = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                                        downloadManager.remove(queueid);
                                        c.close();
                                        throw new Exception("DownloadManager ErrorCode: " + errorCode + ", StatusCode: " + label);
                                    }
                                    case DownloadManager.STATUS_SUCCESSFUL: {
                                        // Below API 23 the file path is taken from the local URI.
                                        // Otherwise the content URI is opened as a stream and
                                        // localFile is set to null, and that choice decides how
                                        // the zip is opened later.
                                        Uri downloadFileUri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
                                        if(Build.VERSION.SDK_INT < 23) {
                                            fis = null;
                                            localFile = new File(downloadFileUri.getPath());
                                        } else {
                                            fis = service.getContentResolver().openInputStream(downloadFileUri);
                                            localFile = null;
                                        }
                                        finished = true;
                                        success = true;
                                        errorCode = 0;
                                        break;
                                    }
                                    default: {
                                        // Running or pending. Percent is the share of the expected
                                        // size: 2,500,000 of 10,000,000 bytes gives 25.
                                        downloaded = Long.parseLong(c.getString(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                                        percent = (int)(downloaded * 100.0 / fileSizeDB);
                                        if (percent != percentTemp) {
                                            showNotification(false);
                                            percentTemp = percent;
                                        }
                                    }
                                }
                                c.close();

                                if (!finished)
                                    Thread.sleep(1000);
                            }
                        }
                        else { // old download
                            // Fallback download that appends to dest. The Range header asks for
                            // bytes from the current file length onward, so a 4000-byte partial
                            // file sends "bytes=4000-" and the download continues from there.
                            byte[] buffer = new byte[MAX_BUFFER_SIZE];
                            int count = 0;

                            HttpURLConnection htc = Http.getConnection(url.toString());
                            htc.setConnectTimeout(8000);
                            htc.setRequestProperty("Accept-Encoding", "identity");
                            htc.setRequestProperty("Range", "bytes=" + localFile.length() + "-" );

                            InputStream in = htc.getInputStream();

                            BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(localFile, true), MAX_BUFFER_SIZE);

                            // read binary stream, writing data at a time to filesystem
                            while ( (count = in.read( buffer, 0, MAX_BUFFER_SIZE) ) != -1 ) {
                                bout.write(buffer, 0, count);

                                // Percent is computed from the file length on disk, so bytes still
                                // held in the buffer are not yet counted.
                                percent = (int) ((localFile.length() * 100.0) / fileSizeDB);

                                if (percent != percentTemp) {
                                    showNotification(false);
                                    percentTemp = percent;
                                }
                            }

                            htc.disconnect();
                            bout.close();
                            success = true;
                            errorCode = 0;
                        }
                    }
                } catch (Exception e) {     // in case it fails, try again using normal download

                    e.printStackTrace();
                    // The first failure in DownloadManager mode switches to HTTP mode for the rest
                    // of the call, with a fresh count of three retries.
                    if (useDownloadManager) {
                        Log.d("BibleReader", "Download manager failed - trying normal download...");
                        Thread.sleep(100);
                        useDownloadManager = false;
                        retries = 3;
                        success = false;
                        continue;
                    } else {
                        // A cancelled DownloadManager entry stops the retries once HTTP mode fails
                        // too. errorCode stays at CANCELLED, so the install below is skipped.
                        if(errorCode == CANCELLED)
                            success = true;
                        // Any other failure with no code is reported as unknown, and the pass
                        // waits 10 seconds before the next retry.
                        if(errorCode == 0)
                            errorCode = DownloadManager.ERROR_UNKNOWN;
                        Log.d("BibleReader", "ERROR in downloadAndInstall (" + e.getMessage() + ")");
                        Thread.sleep(10 * 1000);
                    }
                }
            }

            // A nonzero code skips installation and shows the matching message. The row is still
            // deleted below either way, so a later attempt starts with a fresh row.
            if(errorCode > 0) {
                showNotification(false,errorCode);
            } else {
                percent = 100;
                showNotification(false);

                installStarted = true;

                ZipInputStream zis;
                double size;
                // For a content stream, the size passed to unZip comes from available(); for a
                // file, it is the file length.
                if (fis != null) {
                    size = fis.available();
                    zis = new ZipInputStream(fis);
                } else {
                    size = localFile.length();
                    zis = new ZipInputStream(new FileInputStream(localFile));
                }

                DBInstaller.unZip(volumeID, size, zis, this, 0);
                // DownloadManager.remove also deletes its own copy of the file, and the local file
                // at dest is then deleted as well.
                if (queueid >= 0) {
                    DownloadManager downloadManager = (DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE);
                    downloadManager.remove(queueid);
                }
                if (localFile != null && localFile.exists()) {
                    localFile.delete();
                }

                // Reloads the local volumes and product data so the newly installed volume is
                // picked up.
                Volumes.refreshLocals();
                AppSingleton.parseProducts(service, true);
            }
            dl.execSQL("delete from downloads where id = " + volumeID);
        }
        catch (Exception e) {
            Log.d("BibleReader", "ERROR (2) in downloadAndInstall - " + e.getMessage());
        }
    }


    /**
     * 0 = not ok to download, 1 = ok to download immediately, 2 = ok to queue up download
     */
    private int okToDownload() {
        SQLiteDatabase db = AppSingleton.getDownloadDB();
        if (db != null) {
            int returnFlag = 0;
            // The destination is the storage path with its .bibles/ segment removed, followed by a
            // zip name built from the volume ID.
            String dest = Prefs.stringGet("storagePath").replace(".bibles/","");
            dest += "lanmeria-" + volumeID + ".zip";
            final String selectSQL = "select starttime, dest, filesize, queueId from downloads where id = ?";
            Cursor cur = db.rawQuery(selectSQL, new String[]{"" + volumeID});
            if (cur != null) {
                // An existing row gives flag 1 when it has a positive queue ID. Otherwise it gives
                // flag 2 when the expected size is positive, the file exists and is non-empty, and
                // the download started less than two days ago (starttime plus 172,800,000 ms is
                // still in the future). Any other row is deleted.
                if (cur.getCount() == 1) {  // this download is already in the db table, so check to see if it is still good or needs to be deleted
                    cur.moveToFirst();
                    File localFile = new File(cur.getString(1));
                    long fileSizeDB = cur.getLong(2);
                    if (!cur.isNull(3) && cur.getInt(3) > 0) {  // currently downloading
                        returnFlag = 1;
                    }
                    else if (fileSizeDB <= 0 || !localFile.exists() || localFile.length() <= 0 || cur.getLong(0) + (2 * 24 * 60 * 60 * 1000) <= (new Date()).getTime()) {
                        db.execSQL("delete from downloads where id = " + volumeID);
                    } else { // download still good
                        returnFlag = 2;
                    }
                }
                // No usable row: the remote license JSON supplies url and size, and a new row with
                // queueid -1 and the current time is inserted. If the fetch or the insert fails,
                // the flag stays 0 and doInBackground does not download.
                if (returnFlag == 0) { // if it hasn't used return yet
                    long fileSize = -1;
                    String url = null;

                    try {
                        JSONObject obj = (JSONObject) Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/products-list/license-" + volumeID + ".json.gz");
                        url = obj.getString("url");
                        fileSize = obj.getLong("size");
                    } catch(Exception e) {
                        Log.d("BibleReader", "Error in okToDownload - " + e.toString() + " - " + e.getMessage());
                    }

                    if (url != null) {
                        try {   // add download to the db and set returnFlag to 2 to go ahead and queue up download
                            SQLiteStatement stmt = db.compileStatement("insert into downloads (id, title, url, dest, filesize, starttime, queueid) values (?,?,?,?,?,?,-1);");
                            stmt.bindLong(1, volumeID);
                            stmt.bindString(2, title);
                            stmt.bindString(3, url);
                            stmt.bindString(4, dest);
                            stmt.bindLong(5, fileSize);
                            stmt.bindLong(6, (new Date()).getTime());
                            stmt.execute();
                            stmt.close();
                            returnFlag = 2;
                        } catch (Exception e) {
                            Log.d("BibleReader", "Error creating row in downloads db - " + e.toString() + " - " + e.getMessage());
                        }
                    }
                }
                cur.close();
            }
            return returnFlag;
        }
        return 0;
    }

    /**
     * The install result is not used; downloadAndInstall simply continues once unZip returns.
     */
    @Override
    public void dbInstallComplete(DBInstallStatus status) {
        // Noop
    }

    private void showNotification(boolean waitForWifi) {
        showNotification(waitForWifi,0);
    }

    private void showNow(int icon, boolean err, String text, Intent intent) {
        showNow(icon, err, text, intent, null);
    }

    /**
     * Static, so the notification channel is created once per process on Android O and above.
     */
    private static boolean channelCreated = false;
    /**
     * Posts or replaces the notification whose ID is the volume ID. With err true it auto-cancels,
     * is not ongoing, and alerts on every update; with err false it is ongoing and alerts only
     * once. Tapping it opens MainActivity with the extras on the given intent.
     */
    private void showNow(int icon, boolean err, String text, Intent intent, Intent cancel) {
        NotificationManager mNotificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(service, "Lanmeria");
            mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
            mBuilder.setSmallIcon(icon);
            mBuilder.setAutoCancel(err);
            mBuilder.setOnlyAlertOnce(!err);
            mBuilder.setContentTitle(title);
            mBuilder.setOngoing(!err);
            mBuilder.setContentText(text);
            mBuilder.setColor(ResourcesCompat.getColor(service.getResources(), R.color.notification_title_txt, null));

            PendingIntent pi = PendingIntent.getActivity(service, 0, intent, 0);
            mBuilder.setContentIntent(pi);
            if(err)
                mNotificationManager.cancel(volumeID); // routine to clear a notification

            //If on Oreo then notifications must be sent to a channel. If the Channel does not exist for a notification it will fail to show
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "Lanmeria1";
                if(!channelCreated) {
                    //Name of Notification Channel for channel management
                    CharSequence name = "Downloads";
                    //Importance applied to Notification Channel
                    int importance = NotificationManager.IMPORTANCE_LOW;
                    NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                    // Create channel to show notifications.
                    mNotificationManager.createNotificationChannel(mChannel);
                    channelCreated = true;
                }
                mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            }
            Notification notification = mBuilder.build();
            mNotificationManager.notify(volumeID, notification);
        }
    }

    /**
     * The local named ongoing is passed as showNow's err argument, so false here gives a
     * persistent notification that alerts once.
     */
    private void showQueuedNotification() {
        Intent intent = new Intent(service, MainActivity.class);
        intent.putExtra("remove_notification", volumeID);

        int icon = android.R.drawable.stat_sys_download;
        boolean ongoing = false;
        String queued = "Waiting to download...";

        showNow(icon, ongoing, queued, intent);
    }

    private void showWaitingNotification() {
        Intent intent = new Intent(service, MainActivity.class);
        intent.putExtra("remove_notification", volumeID);

        int icon = android.R.drawable.stat_sys_download;
        boolean ongoing = false;
        String waiting = "Waiting for manual download...";

        showNow(icon, ongoing, waiting, intent);
    }

    /**
     * Chooses the text in this order: an error code, then the no-connection message, then download
     * percent before install starts, then install percent, then install complete. Error codes
     * other than paused, and install complete, set the flag passed as err, so those notifications
     * can be swiped away and auto-cancel.
     */
    private void showNotification(boolean waitForWifi, int downloadManagerError) {
        String noti = "";
        Intent intent = new Intent(service, MainActivity.class);
        intent.putExtra("remove_notification", volumeID);

        int icon = android.R.drawable.stat_sys_download;
        boolean ongoing = false;
        Intent cancelIntent = null;

        if (downloadManagerError > 0) {
            int errorCode = downloadManagerError;
            switch(errorCode) {
                case DownloadManager.STATUS_PAUSED:
                    noti = service.getString(R.string.download_paused);
                    break;
                case CANCELLED:
                    noti = service.getString(R.string.download_cancelled);
                    break;
                case DownloadManager.ERROR_CANNOT_RESUME:
                    noti = service.getString(R.string.error_cannot_resume);
                    break;
                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                    noti = service.getString(R.string.error_device_not_found);
                    break;
                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                    noti = service.getString(R.string.error_file_already_exist);
                    break;
                case DownloadManager.ERROR_FILE_ERROR:
                    noti = service.getString(R.string.error_file_error);
                    break;
                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                    noti = service.getString(R.string.error_http_data_error);
                    break;
                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                    noti = service.getString(R.string.error_insuffiente_space);
                    break;
                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                    noti = service.getString(R.string.error_too_many_redirects);
                    break;
                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                    noti = service.getString(R.string.error_unhandled_http_code);
                    break;
                default:
                    noti = service.getString(R.string.error_unknown) + " " + errorCode;
                    break;
            }
            if (errorCode != DownloadManager.STATUS_PAUSED) {
                ongoing = true;
            }
        } else if(waitForWifi) {
            noti = service.getString(R.string.reconnect_wifi);
        } else if (!installStarted) {
            cancelIntent = new Intent(service, MainActivity.class);
            intent.putExtra("cancel_download", volumeID);
            // At 0 percent it shows the plain downloading text; otherwise it shows the number
            // followed by a resource string, for example 42 and then the percent-downloading
            // string.
            noti = (percent == 0) ? service.getString(R.string.downloading) : percent + service.getString(R.string.percent_downloading);
        } else if (percent != 100) {
            noti = percent + service.getString(R.string.percent_installed);
            icon = android.R.drawable.stat_sys_download;
        } else {
            noti = service.getString(R.string.install_complete);
            ongoing = true;
            icon = android.R.drawable.stat_sys_download_done;
        }

        showNow(icon, ongoing, noti, intent, cancelIntent);
    }

    /**
     * Runs on the UI thread before doInBackground. If the volume is already in currentDownloads,
     * this task is cancelled so a second request for the same volume does nothing; otherwise the
     * volume is appended to the queue.
     */
    @Override
    protected void onPreExecute() {
        for (int vID : currentDownloads) {
            if (vID == volumeID) {
                cancel(false);
            }
        }

        if (!isCancelled()) { // not already downloading, so add it to the list
            currentDownloads.add(volumeID);
        }
    }

    /**
     * Install progress callback: it stores the percent and refreshes the notification, which shows
     * install wording once installStarted is true. totalPercent is ignored.
     */
    @Override
    public void updatePercent(int percent, int totalPercent) {
        this.percent = percent;
        showNotification(false);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // A task cancelled in onPreExecute returns right away and leaves the queue untouched.
        if (isCancelled()) {
            return null;
        }

        int okToDwld = okToDownload();

        if (okToDwld > 0) {
            // Flag 2 waits, checking every 5 seconds, until this volume is at the head of
            // currentDownloads, and shows the queued notice once. Flag 1 goes straight to
            // downloadAndInstall.
            if(okToDwld == 2) {
                boolean first = true;
                boolean started = false;
                while (!started) {
                    // If the queue has been emptied in the meantime, the task ends without
                    // downloading.
                    if (currentDownloads.size() == 0) {
                        return null;
                    }

                    // get(0) returns an Integer that is unboxed here, so this compares values.
                    if (currentDownloads.get(0) == volumeID) {
                        started = true;
                    } else {
                        if (first) {
                            showQueuedNotification();
                            first = false;
                        }
                        try {
                            Thread.sleep(5 * 1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                showNotification(false);
            }
            downloadAndInstall();
            // downloadAndInstall reports no result, so these steps run whatever the download's
            // outcome. Unless a background dialog is pending, MainActivity is started in a new
            // task with the volume ID as an extra.
            AppSingleton.updateDeleted(volumeID, false);
            if (!AppSingleton.waitingForBackgroundDialog) {
                Intent i = new Intent(service, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("volume", volumeID);
                service.startActivity(i);
            }
        }

        // Integer.valueOf makes this remove by value; remove with a plain int would remove by
        // index.
        currentDownloads.remove(Integer.valueOf(volumeID));
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        // The service stops only when no queued download remains. stopSelfResult with this start
        // ID has no effect if the service received a newer start since.
        if (service != null && currentDownloads.size() == 0) {
            service.stopSelfResult(startID);
        }
    }
}
