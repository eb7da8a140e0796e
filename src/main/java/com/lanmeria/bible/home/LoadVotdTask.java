/*
 * Refreshes the cached home feed in the background at most once per three days. loadVotd starts a
 * task only when none is running and the last successful download is old enough. doInBackground
 * saves the home JSON and then each card's data file into storagePath, and onPostExecute clears
 * the running flag.
 */
package com.lanmeria.bible.home;

import android.os.AsyncTask;
import android.util.Log;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.util.Dates;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadVotdTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shared by all tasks so a second one cannot start while one is running; set in loadVotd
         * and cleared in onPostExecute.
         */
        private static boolean loading = false;

        /**
         * Saves under the local name but fetches home.json from the remote name in
         * HOME_DOWNLOAD_FILENAME. Every successful save, including each card file, resets
         * votd_time; the method returns null on any failure.
         */
        private Object downloadJSONFile(String name) {
            try {
                File votdFile = new File(Prefs.stringGet("storagePath"), name);

                if (name.equals("home.json")) name = AppSingleton.HOME_DOWNLOAD_FILENAME;

                String url = AppSingleton.REMOTE_BASEPATH + "/home/" + name;

                Object json = Http.getJSON(url);
                if(json != null) {
                    FileWriter fileWriter = new FileWriter(votdFile);
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                    bufferedWriter.write(json.toString());
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    fileWriter.close();

                    Prefs.longSet("votd_time", new Date().getTime());

                    return json;
                }
            } catch (Exception e) {
                Log.e("Lanmeria", "Error downloading " + name + " - " + e.getMessage());
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPreExecute() {


        }

        public static void loadVotd() {
            if (!loading && okToLoad()) {
                loading = true;

                new LoadVotdTask().executeOnExecutor(AppSingleton.getExecutor());

            }
        }

        private static boolean okToLoad() {
            long lastDownloadTime = Prefs.longGet("votd_time");
            long now = new Date().getTime();

            // Three days is 259,200,000 ms, within int range; a load is allowed once now passes
            // the last download time plus that.
            long threeDays = 1000 * 60 * 60 * 24 * 3;
            return (now > lastDownloadTime + threeDays);
        }


        @Override
        protected Void doInBackground(Void... voids) {
            try {
                JSONObject json = (JSONObject)downloadJSONFile("home.json");

                if(json != null) {
                    JSONArray cards = json.getJSONArray("cards");
                    for (int i = 0; i < cards.length(); i++) {
                        JSONObject cardItem = cards.getJSONObject(i);
                        String url = cardItem.getString("data-url");

                        // Each card's data-url is expanded with the current year and 0 before
                        // download; an exception on any card ends the loop through the catch.
                        url = HomeTools.expandString(url, Dates.getYear(), 0);

                        downloadJSONFile(url);
                    }
                }

            } catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            loading = false;
        }

    }
