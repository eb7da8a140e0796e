package com.lanmeria.bible.network;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.util.Log;

import com.lanmeria.bible.util.Prefs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An AsyncTask to take a bundled database and export to internal storage.
 *
 * @param <C> type of Context that also implements the DBExtractor interface
 * @see DBExtractor
 */
public class DBInstaller<C extends Context & DBExtractor> extends AsyncTask<String, Void, DBInstallStatus> {

    C mContext;
    private int downloadNumber;

    /**
     * Create an installer.
     *
     * @param context
     *          A Context that also conforms to the DBExtractor interface.
     * @param dlnum
     *          The download number, passed along with progress updates.
     */
    public DBInstaller(C context, int dlnum) {
        mContext = context;
        downloadNumber = dlnum;
    }


    /**
     * Use ZipInputStream to unzip the data to the configured storage path.
     *
     * @param volNumber
     *          The volume number being unzipped.
     * @param totalSize
     *          The total compressed file size.  Helps to determine percentage complete
     * @param zis
     *          InputStream that is used to read the data and unzip.
     * @param updater
     *          A DBExtractor instance to update percent complete.
     * @param dlnum
     *          The download number, passed along with progress updates.
     */
    static boolean unZip(int volNumber, double totalSize, ZipInputStream zis, DBExtractor updater, int dlnum) {
        try {
            int percent, prev, filesize, compressedLength = 0;
            prev = -1;


            String storagePath = Prefs.stringGet("storagePath");

            File file;
            byte[] buffer = new byte[102400];
            ZipEntry ze;
            BufferedOutputStream bos;
            FileOutputStream fout;

            while ((ze = zis.getNextEntry()) != null) {
                // Any entry with a ".." path segment fails the whole unzip, so no entry can be
                // written outside storagePath. Both slash kinds are checked because the split
                // accepts either.
                if (hasParentReference(ze.getName())) {
                    throw new IOException("Invalid zip entry name: " + ze.getName());
                }
                // storagePath is joined by plain concatenation, so it must end with a separator
                // for entries to land inside it.
                file = new File(storagePath + ze.getName());
                if (ze.isDirectory()) {
                    if(!file.exists()) {
                        file.mkdirs();
                    }
                    continue;
                }

                fout = new FileOutputStream(file);
                bos = new BufferedOutputStream(fout, 102400);

                int len, totalRead = 0;
                while ((len = zis.read(buffer, 0, 102400)) != -1) {
                    totalRead += len;

                    bos.write(buffer, 0, len);

                    // Progress is counted in compressed bytes: finished entries plus this entry's
                    // read fraction times its compressed size. With 10 MB done, a 4 MB entry half
                    // read and 20 MB total, that gives 12 MB, or 60%.
                    double fraction = totalRead / (double)ze.getSize();
                    double real = compressedLength + fraction * (double)ze.getCompressedSize();


                    percent = (int)(real * 100 / totalSize);
                    // Clamped so listeners never see more than 100.
                    if(percent > 100)
                        percent = 100;

                    // A callback fires only when the whole-number percent changes, so there are at
                    // most about 101 calls however large the archive.
                    if(percent != prev) {
                        updater.updatePercent(percent, dlnum);
                        prev = percent;
                    }

                }


                compressedLength += (int)ze.getCompressedSize();

                bos.flush();
                bos.close();
                fout.close();
            }


            // A final 100 is always sent on success, even for an archive with no file entries.
            updater.updatePercent(100, dlnum);

            zis.close();

            // The marker is created only after every entry was written. Its path expects the
            // archive to contain a folder named by the volume number.
            new File(storagePath + volNumber + "/db.complete").createNewFile();

        } catch(Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            sw.toString();
            e.printStackTrace();
            // On any failure the stack trace is kept in the "dbgmsg" preference, and files already
            // written stay on disk.
            Prefs.stringSet("dbgmsg", sw.toString());
            return false;
        }

        return true;
    }

    /**
     * True when any segment split on '/' or '\' is exactly "..". Names like "a..b" pass.
     */
    private static boolean hasParentReference(String name) {
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected DBInstallStatus doInBackground(String... args) {
        try {
            // args[0] is the volume number and names the asset "<n>.jet". The asset is opened
            // first only to read its compressed length, which is the progress denominator, and
            // then reopened as a stream.
            AssetFileDescriptor afd = mContext.getApplicationContext().getAssets().openFd(args[0] + ".jet");

            double length = afd.getLength();
            afd.close();


            ZipInputStream zis = new ZipInputStream(mContext.getApplicationContext().getAssets().open(args[0] + ".jet"));

            // A non-numeric args[0] throws here and is reported as a failed install.
            DBInstaller.unZip(Integer.parseInt(args[0]), length, zis, mContext, downloadNumber);

            return new DBInstallStatus(true, null, args[1]);
        } catch(Exception e) {

            Log.d("Lanmeria", "error install #" + downloadNumber + " " + e.getMessage());
            String errorMessage = "Error installing " + args[1] + "(" + e.getMessage() + ")";

            return new DBInstallStatus(false, errorMessage, args[1]);
        }
    }

    @Override
    protected void onPostExecute(DBInstallStatus status) {
        // Runs on the main thread and hands the result back to the context.
        mContext.dbInstallComplete(status);
    }


};
