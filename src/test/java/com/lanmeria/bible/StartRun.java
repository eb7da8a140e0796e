package com.lanmeria.bible;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.studymode.StudyModeChapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start a person runs (README): MainActivity through its whole start-up against the stand-in
 * server, then what the screen shows, printed, and a screenshot in target/start.png. Run as
 * installed here, the purchase check answers; with -Ddebuggable=true, the debuggable build goes
 * on to the reading screen. Not part of the plain test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void start() throws Exception {
        MainActivity activity;
        if (Boolean.getBoolean("debuggable")) {
            activity = AppDriver.startToReading();
            StudyModeChapter page = AppDriver.readingPage(activity);
            System.out.println("Title bar: " + ((TextView) activity.findViewById(R.id.translationLabel)).getText()
                    + " | " + ((TextView) activity.findViewById(R.id.location)).getText());
            WebView web = page.findViewById(R.id.bibleText);
            String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
            String text = html.replaceAll("(?s)<head>.*?</head>", "").replaceAll("<div class=\"v\"", "\n<div").replaceAll("<sup.*?</sup>", "")
                    .replaceAll("<[^>]+>", "").replaceAll("[ \t]+", " ");
            System.out.println("Page:" + text.substring(0, Math.min(600, text.length())));
        } else {
            activity = AppDriver.launch(false);
            AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() != null, 5000);
        }
        System.out.println("Screen: " + AppDriver.screenText(activity));

        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
