/*
 * Opens an email chooser addressed to the support inbox. It fills the subject, and fills the body
 * with the app's package suffix, version name, build number string, device model and Android
 * release. Any debug text saved in Prefs is appended once and then cleared, and an analytics event
 * is logged before the chooser opens.
 */
package com.lanmeria.bible.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;

public class Support {

    public static void contact(Context ctx)
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@app.example"});

        // Both stay Unknown if the package lookup throws, so the email can still be composed.
        String packageName = "Unknown";
        String version = "Unknown";
        try {
            final PackageManager manager = ctx.getPackageManager();
            packageName = ctx.getPackageName();
            final PackageInfo info = manager.getPackageInfo(packageName, 0);
            version = info.versionName;
            if (packageName != null) {
                // Drops the common prefix, so com.lanmeria.bible shows as bible.
                packageName = packageName.replace("com.lanmeria.", "");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "E-mail Support");
        String body = "App: "+packageName+" ("+version+") "
                + ctx.getString(R.string.build_number)+"\n"+"Device: "+ Build.MODEL+" ("+Build.VERSION.RELEASE+")\n\n";

        body += "I have the following question or comment:\n\n";

        String debug_msg = Prefs.stringGet(Prefs.DEBUG_MSG);
        if ((null != debug_msg) && (debug_msg.length() > 0)) {
            body += debug_msg;
            // Cleared after use so the same text is not attached to the next email.
            Prefs.stringSet(Prefs.DEBUG_MSG, null);
        }
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        FireBaseEvents.logEvent(ctx, "studyMode", "help-email", "");

        ctx.startActivity(Intent.createChooser(emailIntent, "E-mail Support"));
    }
}
