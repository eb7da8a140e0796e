/*
 * Downloads per-volume character-count JSON into a heatmap folder under the temp folder, skipping
 * volumes already on disk. The static downloadCharCount methods queue ids in the shared
 * currentDownloads list under its lock and start a task only when loading is false. The task
 * downloads a snapshot of the list, and onPostExecute clears the list and the flag so a later call
 * can start another task.
 */
package com.lanmeria.bible.heatmap;

import android.os.AsyncTask;
import android.util.Log;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Http;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

public class CharCountTask extends AsyncTask<Void, Void, Void>
{
  private static final String HEATMAP_FOLDER = "/heatmap";

  private static boolean loading = false;
  private static final ArrayList<Integer> currentDownloads = new ArrayList<>();
  /**
   * Queues the volume and, when positive, its associatedVolumeId; a null volume is ignored.
   */
  public static void downloadCharCount(Volume vol)
  {
    if (vol==null) return;
    downloadCharCount(vol.identifier);
    int secId = vol.associatedVolumeId;
    if (secId > 0) downloadCharCount(secId);
  }


  private static boolean fileExists(int volumeId){
    String ans = volumeId + ".json";
    return (new File(Disk.getTempFolder() + HEATMAP_FOLDER, ans)).exists();
  }

  @Override
  protected Void doInBackground(Void... params){
    File dir = new File(Disk.getTempFolder() + HEATMAP_FOLDER);
    // A failure to create the folder is only logged; each file write below then throws and is
    // caught per volume.
    if (!(dir.exists() || dir.mkdir())) Log.d("BibleReader", "Unable to create heatmap folder!");

    ArrayList<Integer> copy;
    synchronized (currentDownloads) {
      // Clone so that concurrent modification won't bother it
      copy = new ArrayList<>(currentDownloads);
    }

    for (int volumeId : copy) {
      Log.d("BibleReader", "Heatmap CharCount download called for " + volumeId);
      String target = "" + volumeId + ".json";
      try {

        File file = new File(Disk.getTempFolder() + HEATMAP_FOLDER, target);
        Object resp = Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/char-counts/" + target);

        // A null response writes nothing; any exception is logged and the loop goes on to the next
        // volume.
        if (resp != null) {
          FileWriter fw = new FileWriter(file);
          BufferedWriter bw = new BufferedWriter(fw);
          bw.write(resp.toString());
          bw.flush();
          bw.close();
          fw.close();
        }
      } catch (Exception e) {
        Log.e("BibleReader", "Error downloading heatmap " + target + " - " + e.getMessage());
        e.printStackTrace();
      }
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void passthrough) {
    loading = false;
    synchronized (currentDownloads){
      currentDownloads.clear();
    }
  }

  public static void downloadCharCount(ArrayList<String> ids){
    for(String id : ids){
      // A non-numeric id throws NumberFormatException out of the loop, leaving the remaining ids
      // unqueued.
      downloadCharCount(Integer.parseInt(id));
    }
  }

  public static void downloadCharCount(int volumeId) {
    if (volumeId <= 0) return;

    synchronized (currentDownloads){
      if(!fileExists(volumeId) && !currentDownloads.contains(volumeId)) {
        currentDownloads.add(volumeId);
      }

      // Example: with no task running, id 7 is added and a task starts with loading set; a
      // following call for id 9 only adds it to the list.
      if (!loading && currentDownloads.size() > 0) {
        loading = true;
        new CharCountTask().executeOnExecutor(AppSingleton.getExecutor());
      }
    }
  }
}
