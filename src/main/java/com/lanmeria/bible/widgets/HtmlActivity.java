/*
 * Shows a single WebView with no title bar and loads the "filename" intent extra, turning names
 * that do not start with http into file URLs. SVG files get pinch zoom without on-screen zoom
 * buttons. The analytics from AppSingleton.init are paired with AppSingleton.finis in onDestroy.
 */
package com.lanmeria.bible.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmeria.bible.firebase.HasAnalytics;
import com.lanmeria.bible.model.AppSingleton;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlActivity extends Activity implements HasAnalytics {
    /**
     * Static and shared by every instance; it is reassigned on each onCreate.
     */
    private static FirebaseAnalytics analytics;

    WebView _wv;

    @Override
    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Passing null discards any saved state, so the page always reloads from the intent.
        super.onCreate(null);

        analytics=AppSingleton.init(this);

        AppSingleton.setStatusBarColor(getWindow());

        _wv = new WebView(this);
        setContentView(_wv);

        WebSettings settings = _wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccessFromFileURLs(true);
        _wv.setVerticalScrollBarEnabled(false);

        _wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        });

        Bundle e = getIntent().getExtras();

        String filename = e.getString("filename");
        if (filename != null && filename.startsWith("http")==false)
            filename = "file:///" + filename;
        // The match is case-sensitive and checks only the end of the name.
        if (filename != null && filename.endsWith("svg")) {
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }
        _wv.loadUrl(filename);
    }

    @Override
    public void onDestroy() {
        AppSingleton.finis();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Halts any page load still running once the activity is no longer visible.
        _wv.stopLoading();
    }
}
