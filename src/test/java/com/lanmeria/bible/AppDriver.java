package com.lanmeria.bible;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmeria.bible.home.LoadVotdTask;
import com.lanmeria.bible.library.LoadProductsTask;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.studymode.ChapterPager;
import com.lanmeria.bible.studymode.StudyModeChapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import android.webkit.WebView;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as a person would: against the stand-in server on this machine,
 * through MainActivity's whole start, acting on the onboarding screens, waiting for background work.
 */
public class AppDriver {

    /** The stand-in server (started by ServerListener, outside the test's sandbox). */
    private static Object server;
    private static MainActivity activity;

    /** The stand-in server's URL, the app's server setting. */
    public static String serverUrl() {
        try {
            ServerListener.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        server = System.getProperties().get("lanmeria.standin");
        return System.getProperty("lanmeria.server");
    }

    /**
     * Starts MainActivity on a device with storage room and the storage permission granted.
     * debuggable sets the flag of a debuggable build on the app's ApplicationInfo, the exemption
     * MainActivity.onCreate itself has from the purchase check.
     */
    public static MainActivity launch(boolean debuggable) {
        serverUrl();
        Application app = RuntimeEnvironment.getApplication();
        if (debuggable) {
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        for (File dir : new File[]{app.getExternalFilesDir(null), app.getFilesDir()}) {
            String path = new File(dir, ".bibles").getPath();
            ShadowStatFs.registerStats(path, 1000000, 500000, 500000);
            ShadowStatFs.registerStats(path + "/", 1000000, 500000, 500000);
        }
        // A test is a new start of the app, but static state outlives it: the previous start's
        // onboarding engine goes, and its background loads get a moment to end. Their flags are
        // cleared on the old main looper, which no longer runs, so they are cleared here.
        FlutterEngineCache.getInstance().put("onboarding_engine", null);
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end && ((boolean) ReflectionHelpers.getStaticField(LoadProductsTask.class, "loading")
                || (boolean) ReflectionHelpers.getStaticField(LoadVotdTask.class, "loading"))) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        ReflectionHelpers.setStaticField(LoadProductsTask.class, "loading", false);
        ReflectionHelpers.setStaticField(LoadVotdTask.class, "loading", false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /**
     * The debuggable start through storage, the bundled install and onboarding, to the reading
     * screen with its first page loaded.
     */
    public static MainActivity startToReading() {
        MainActivity activity = launch(true);
        if (!waitFor(() -> onboardingHandler() != null || readingPage(activity) != null, 20000)) {
            throw new AssertionError("start stopped: " + screenText(activity));
        }
        if (onboardingHandler() != null) {
            onboard();
        }
        if (!waitFor(() -> loadPage(readingPage(activity)), 20000)) {
            throw new AssertionError("no reading page: " + screenText(activity));
        }
        return activity;
    }

    public static MethodChannel.MethodCallHandler onboardingHandler() {
        return FlutterEngineCache.getInstance().get("onboarding_engine") == null ? null
                : FlutterEngineCache.getInstance().get("onboarding_engine").getDartExecutor().getHandler("com.lanmeria/flutter");
    }

    /** Acts as the person on the onboarding screens: reads the offered settings and completes with them. */
    @SuppressWarnings("unchecked")
    public static void onboard() {
        MethodChannel.MethodCallHandler handler = onboardingHandler();
        Object[] offered = new Object[1];
        handler.onMethodCall(new MethodCall("getSettings", null), v -> offered[0] = v);
        Map<String, Object> settings = (Map<String, Object>) offered[0];
        Map<String, Object> chosen = new HashMap<>();
        for (String key : new String[]{"bibleId", "fontSize", "darkMode"}) {
            chosen.put(key, settings.get(key));
        }
        handler.onMethodCall(new MethodCall("complete", chosen), v -> { });
    }

    /** The page of the current chapter, or null. */
    public static StudyModeChapter readingPage(MainActivity activity) {
        ChapterPager pager = activity.findViewById(R.id.studyModeChapters);
        return pager == null || pager.getAdapter() == null ? null : (StudyModeChapter) pager.getCurrentPage();
    }

    /** True when the page is loaded (its WebView's script answered by answerPages). */
    public static boolean loadPage(StudyModeChapter page) {
        return page != null && page.isLoaded();
    }

    /**
     * The WebView runs no script here, so its part is played as the page's script would: a page
     * put into a WebView is reported finished, and each command the app sends through
     * "javascript:JAVA.jsCommandComplete(qid, command)" is answered through that bridge method.
     */
    public static void answerPages() {
        if (activity == null) {
            return;
        }
        for (StudyModeChapter page : findAll(activity.getWindow().getDecorView(), StudyModeChapter.class, p -> true)) {
            for (int id : new int[]{R.id.bibleText, R.id.bibleText_split}) {
                WebView web = page.findViewById(id);
                if (web == null) {
                    continue;
                }
                ShadowWebView shadow = shadowOf(web);
                ShadowWebView.LoadDataWithBaseURL html = shadow.getLastLoadDataWithBaseURL();
                if (html != null && web.getTag(R.id.bibleText) != html) {
                    web.setTag(R.id.bibleText, html);
                    shadow.getWebViewClient().onPageFinished(web, html.baseUrl);
                }
                String url = shadow.getLastLoadedUrl();
                Matcher m = url == null ? null : COMMAND.matcher(url);
                if (m != null && m.matches() && !url.equals(web.getTag(R.id.bibleText_split))) {
                    web.setTag(R.id.bibleText_split, url);
                    page.jsCommandComplete(Integer.parseInt(m.group(1)), new PageScript(html == null ? "" : html.data).answer(m.group(2)));
                }
            }
        }
    }

    private static final Pattern COMMAND = Pattern.compile("javascript:JAVA\\.jsCommandComplete\\((\\d+), (.*)\\)", Pattern.DOTALL);

    /** The first view, depth-first from root itself, that p holds for; or null. */
    public static View find(View root, Predicate<View> p) {
        if (p.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), p);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Every view of cls that p holds for, depth-first from root itself. */
    public static <T extends View> List<T> findAll(View root, Class<T> cls, Predicate<T> p) {
        List<T> found = new ArrayList<>();
        if (cls.isInstance(root) && p.test(cls.cast(root))) {
            found.add(cls.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(findAll(((ViewGroup) root).getChildAt(i), cls, p));
        }
        return found;
    }

    /**
     * The reading page's script, as far as the app asks it. The page lays each verse out as one
     * line (verse n at y = 40n to 40n+30 CSS px) of its spans, 60 px apart from x = 10. Its words
     * are the spans but the verse number and the footnote marks, as in assets/bible.js.
     */
    public static class PageScript {
        private static final Pattern VERSE = Pattern.compile("<div class=\"v\" id=\"(\\d+)\">(.*?)</div>", Pattern.DOTALL);
        private static final Pattern SPAN = Pattern.compile("(<sup[^>]*>)?<span(?: class=\"(\\w+)\")?(?: href=\"([^\"]+)\")?[^>]*>([^<]*)</span>");
        /** verse -> its spans: {text, class, href, in a sup} */
        private final Map<Integer, List<String[]>> verses = new HashMap<>();

        public PageScript(String html) {
            Matcher v = VERSE.matcher(html);
            while (v.find()) {
                List<String[]> spans = new ArrayList<>();
                Matcher sp = SPAN.matcher(v.group(2));
                while (sp.find()) {
                    spans.add(new String[]{sp.group(4), sp.group(2), sp.group(3), sp.group(1) == null ? "" : "sup"});
                }
                verses.put(Integer.parseInt(v.group(1)), spans);
            }
        }

        /** Where a person taps to hit the span with this href in the verse (CSS px). */
        public static int[] spanPoint(int verse, int index) {
            return new int[]{10 + 60 * index + 20, 40 * verse + 15};
        }

        /** The span index of the first link with this href in the verse, or -1. */
        public int linkIndex(int verse, String href) {
            List<String[]> spans = verses.get(verse);
            for (int i = 0; spans != null && i < spans.size(); i++) {
                if (href.equals(spans.get(i)[2])) {
                    return i;
                }
            }
            return -1;
        }

        /** The span indexes of the verse's words: not the verse number, not a footnote mark. */
        private List<Integer> words(int verse) {
            List<Integer> words = new ArrayList<>();
            List<String[]> spans = verses.getOrDefault(verse, new ArrayList<>());
            for (int i = 0; i < spans.size(); i++) {
                String[] span = spans.get(i);
                if (!"vno".equals(span[1]) && !"cno".equals(span[1]) && !(span[3].equals("sup") && "fnot".equals(span[1]))) {
                    words.add(i);
                }
            }
            return words;
        }

        public String answer(String command) {
            Matcher m = Pattern.compile("(\\w+)\\((-?\\d+)?,? ?(-?\\d+)?.*").matcher(command);
            String fn = m.matches() ? m.group(1) : command;
            int a = m.matches() && m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
            int b = m.matches() && m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
            switch (fn) {
                case "window.pageXOffset":
                    return "0";
                case "getScrollHeight":
                    return "" + (40 * (verses.size() + 2));
                case "getVerse":
                    return verses.containsKey((b - 0) / 40) && b % 40 < 30 ? "" + b / 40 : "0";
                case "getLink": {
                    List<String[]> spans = verses.get(b / 40);
                    int i = (a - 10) / 60;
                    if (spans != null && b % 40 < 30 && a >= 10 && i < spans.size() && spans.get(i)[2] != null) {
                        return spans.get(i)[2] + ":" + spans.get(i)[1];
                    }
                    return "not_found";
                }
                case "getWordRects": {
                    List<Integer> words = words(a);
                    StringBuilder out = new StringBuilder();
                    for (int w = 0; w < words.size(); w++) {
                        int i = words.get(w);
                        out.append(w == 0 ? "" : m.group(3) != null ? "|" : ",");
                        out.append(m.group(3) != null ? verses.get(a).get(i)[0] : w + ":" + 40 * a + ":" + (10 + 60 * i) + ":"
                                + (40 * a + 30) + ":" + (10 + 60 * i + 55) + ":1");
                    }
                    return out.toString();
                }
                default:
                    return null;
            }
        }
    }

    /** Runs the main looper, its delayed tasks and the background tasks until cond holds. */
    public static boolean waitFor(BooleanSupplier cond, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // No frames are drawn here, so the pager's page scroll is stepped as a frame would.
            if (activity != null && activity.findViewById(R.id.studyModeChapters) != null) {
                activity.findViewById(R.id.studyModeChapters).computeScroll();
            }
            answerPages();
            if (cond.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The texts shown: the latest dialog if it is open, then the activity's views. */
    public static String screenText(MainActivity activity) {
        StringBuilder sb = new StringBuilder();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append("dialog: ").append(texts(d.getWindow().getDecorView())).append('\n');
        }
        return sb.append(texts(activity.getWindow().getDecorView())).toString();
    }

    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append('[').append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
