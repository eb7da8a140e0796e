/*
 * Sends Firebase Analytics events through the FirebaseAnalytics object of a Context that
 * implements HasAnalytics. Each public method replaces hyphens with underscores in names and
 * values before logging, and catches every exception so analytics failures never reach the caller.
 */
package com.lanmeria.bible.firebase;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.util.Prefs;

public class FireBaseEvents
{
    /**
     * Returns null, after a debug log, for a context that does not implement HasAnalytics.
     */
    private static FirebaseAnalytics getAnalytics(Context context)
    {
        try
        {
            if (HasAnalytics.class.isInstance(context)) return ((HasAnalytics) context).getAnalytics();
            else Log.d("BibleReader","This class "+context+" has no tracker!");
        }
        catch(Exception e){ e.printStackTrace(); }
        return null;
    }

    /**
     * Uses action as the event name, with category and label as parameters; a null category or
     * label or a missing tracker only logs an error line. For example action open-book becomes
     * event open_book.
     */
    public static void logEvent(Context context, String category, String action, String label)
    {
        try
        {
            FirebaseAnalytics tracker = getAnalytics(context);
            if (tracker!=null && category!=null && label!=null)
            {
              String eventName = action.replace("-", "_");
              String c = category.replace("-", "_");
              String l = label.replace("-", "_");

              Bundle bundle = new Bundle();
              bundle.putString("category", c);
              bundle.putString("label", l);

              tracker.logEvent(eventName, bundle);

                Log.d("BibleReader","event: "+category+","+action+","+label);
            }
            else Log.d("BibleReader","event error! "+category+","+action+","+label);
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    public static void logScreen(Context context)
    {
        try
        {
            FirebaseAnalytics tracker = getAnalytics(context);
            if (tracker!=null)
            {
                Reference ref = AppSingleton.getReference();
                if (ref!=null)
                {
                    int studyNotesFilter = Prefs.intGet("study_notes");

                    // For a local volume 12 this builds local-12, plus -3 when the study_notes
                    // preference is 3, sent as data local_12_3 under name studyMode. No event is
                    // sent without a current reference.
                    String volume = (ref.volume.isRemote() ? "streaming" : "local") + "-" + ref.volume.identifier;
                    if (studyNotesFilter > 0)
                        volume = volume + "-" + studyNotesFilter;

                  String data = volume;
                  String name = "studyMode";

                  data = data.replace("-", "_");
                  name = name.replace("-", "_");

                  Bundle bundle = new Bundle();
                  bundle.putString("data", data);
                  bundle.putString("name", name);

                  tracker.logEvent("screen", bundle);

                    Log.d("BibleReader","screen: "+name+"-"+volume);
                }
            }
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Logs a screen event with the given name and data after hyphen conversion; a null name or
     * missing tracker only logs an error line.
     */
    public static void logScreen(Context context, String name, String data)
    {
        try
        {
            FirebaseAnalytics tracker = getAnalytics(context);
            if (tracker!=null && name!=null)
            {
              String d = data.replace("-", "_");
              String n = name.replace("-", "_");

              Bundle bundle = new Bundle();
              bundle.putString("data", d);
              bundle.putString("name", n);

              tracker.logEvent("screen", bundle);

              Log.d("BibleReader","screen: "+name+"-"+data);
            }
            else Log.d("BibleReader","screen error! "+name+"-"+data);
        }
        catch (Exception e){ e.printStackTrace(); }
    }
}
