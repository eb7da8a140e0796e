/*
 * Shows a full-screen notice that the app is retired, with the new app's details read from the
 * JSON preference "app_retired". Before a backup, the main button starts the MainActivity log-in
 * flow and sets the "app_retired_backup" flag. After setMessageScreen(true), the same screen shows
 * its success variant and the button opens the new app's store page. Closing clears the flag and
 * goes back.
 */
package com.lanmeria.bible.retired;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;

import com.lanmeria.bible.R;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.util.Prefs;

import org.json.JSONObject;

/**
 * A screen that notifies the user that this app is retired and offers a backup for the new app.
 */
public class RetiredAppBackup extends Fragment {

    String appPackageName;
    String appTitle;

    private void getNewApp() {
        String url = AppSingleton.INAPP_STORE == 1 ? "amzn://apps/android?p=" : "https://play.google.com/store/apps/details?id=";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url + appPackageName)));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.retired_app_msg, null);

        //don't allow clicks to fall through
        v.setOnTouchListener( (view, motionEvent) -> true );

        final ImageButton closeBtn = (AppCompatImageButton) v.findViewById(R.id.retireClose);
        final Button helpBtn = (Button) v.findViewById(R.id.retireHelp);
        final Button backupBtn = (Button) v.findViewById(R.id.retireBackup);


        try {
            JSONObject info = new JSONObject(Prefs.stringGet("app_retired"));

            // If the preference is missing or malformed, the exception is only printed and both
            // fields stay null.
            appPackageName = info.getString("newAppAppleId");
            appTitle = info.getString("newAppTitle");
        }
        catch(Exception e) { e.printStackTrace(); }

        closeBtn.setOnClickListener( view -> {
            Prefs.boolSet("app_retired_backup", false);
            getActivity().onBackPressed();
        });

        helpBtn.setOnClickListener( view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/hc/en-us/articles/retired-apps-transferring-purchases"))) );

        String messageStr = getString(_successfulBackup ? R.string.retired_message_successful : R.string.retired_message);
        // The {{AppName}} placeholder in the chosen string resource is replaced with the new app's
        // title.
        messageStr = messageStr.replace( "{{AppName}}", appTitle );


        if(_successfulBackup)
        {
            backupBtn.setText(R.string.retired_go_btn);
            ((TextView)v.findViewById(R.id.retireTitle)).setText(R.string.retired_title_successful);
            ((ImageView)v.findViewById(R.id.retireImage)).setVisibility(View.GONE);
            ((ImageView)v.findViewById(R.id.retireImageSuccessful)).setVisibility(View.VISIBLE);
        }

        final TextView msgView = (TextView) v.findViewById(R.id.retireMessage);
        msgView.setText(messageStr, TextView.BufferType.SPANNABLE);
        final Spannable messageText = (Spannable)msgView.getText();

        int i = -1;
        // Every match of the title is bolded and underlined unless the character before it is a
        // lowercase a–z letter. For example, in "Get Foo now" the match at 4 follows a space, so
        // it is styled.
        while ((i = messageStr.indexOf(appTitle, i + 1)) >= 0) {
            if(i == 0 || messageStr.charAt(i-1) < 'a' || messageStr.charAt(i-1) > 'z') { //make sure not part of a word
                messageText.setSpan(new StyleSpan(Typeface.BOLD), i, i + appTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                messageText.setSpan(new UnderlineSpan(), i, i + appTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Tapping anywhere in the message opens the new app's store page.
        msgView.setOnClickListener( view -> getNewApp());


        backupBtn.setOnClickListener( (view) -> {
            // Before a successful backup, the button calls onLogIn(false) and sets the backup
            // flag; if the fragment has no activity, nothing happens.
            if(!_successfulBackup)
            {
                MainActivity ma = (MainActivity) getActivity();
                if(ma != null) {
                    ma.onLogIn(false);
                    Prefs.boolSet("app_retired_backup", true);
                }
            } else
                getNewApp();
        });

        return v;
    }


    boolean _successfulBackup;
    /**
     * Must be called before onCreateView, which reads the flag once to pick the message, title,
     * images and button action.
     */
    public void setMessageScreen(boolean successfulBackup) {
        _successfulBackup = successfulBackup;
    }
}
