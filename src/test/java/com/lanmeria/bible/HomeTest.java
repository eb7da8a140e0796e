package com.lanmeria.bible;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmeria.bible.home.HomeFragment;
import com.lanmeria.bible.home.HomeSettings;
import com.lanmeria.bible.home.LoadVotdTask;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Completed;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.util.Dates;
import com.lanmeria.bible.util.Prefs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** Job 1 and 4: the home button shows the day's cards; home settings make it the first screen of a new day. */
    @Test
    public void homeButtonShowsTheDaysCardsAndSettingsShowThemOnTheFirstOpenOfTheDay() {
        MainActivity activity = start();
        ListView lv = openHome(activity);

        JSONObject votd = card(lv, 1, 0), dotd = card(lv, 2, 0);
        String[] ref = get(votd, "reference").split("/");
        String verse = AppSingleton.getReference().getBible().getVerse(Integer.parseInt(ref[0]), Integer.parseInt(ref[1]), Integer.parseInt(ref[2]));
        String screen = AppDriver.screenText(activity);
        assertTrue(screen, screen.contains("[Today, "));
        assertTrue(screen, screen.contains("[" + verse + "]"));
        assertTrue(screen, screen.contains("New: Sample Study Notes"));
        String devotion = AppDriver.texts(show(lv, dotd));
        assertTrue(devotion, devotion.contains("[" + get(dotd, "title") + "]") && devotion.contains("[" + get(dotd, "intro") + "]"));
        // today and 14 earlier days, each with its date, verse and devotion
        assertEquals(15, count(lv, "date"));
        assertEquals(15, count(lv, "reference"));
        assertEquals(15, count(lv, "intro"));

        // the message card's menu: dismiss, and it is not shown again
        JSONObject message = (JSONObject) lv.getAdapter().getItem(1);
        show(lv, message).findViewById(R.id.btnMore).performClick();
        clickMenu(activity, 7);
        assertFalse(AppDriver.screenText(activity).contains("New: Sample Study Notes"));
        assertEquals(2, Prefs.intGet("last_msg"));

        // a harmless mistake: the saves list with nothing saved
        home(activity).getView().findViewById(R.id.btnMore).performClick();
        clickMenu(activity, 1);
        assertEquals(activity.getString(R.string.no_bookmarks), ShadowToast.getTextOfLatestToast());

        // home settings: "show home" on
        home(activity).getView().findViewById(R.id.btnMore).performClick();
        clickMenu(activity, 4);
        AppDriver.waitFor(() -> child(activity) != null && child(activity).getView() != null, 3000);
        ListView settings = child(activity).getView().findViewById(R.id.listView);
        assertEquals(activity.getString(R.string.menu_notifications), title(activity));
        assertFalse(Prefs.boolGet("show_home"));
        settings.performItemClick(null, 5, 5);
        assertTrue(Prefs.boolGet("show_home"));

        // back to the settings list's home, then to the reading screen
        home(activity).getView().findViewById(R.id.btnBack).performClick();
        AppDriver.waitFor(() -> child(activity) == null, 2000);
        assertEquals(activity.getString(R.string.home), title(activity));
        home(activity).getView().findViewById(R.id.btnBack).performClick();
        AppDriver.waitFor(() -> home(activity).isHidden(), 3000);
        assertTrue(home(activity).isHidden());

        // a new day: the first time the app comes back, home shows by itself
        Prefs.intSet("doy", Dates.getDayOfYear() == 1 ? 365 : Dates.getDayOfYear() - 1);
        pauseAndResume(activity);
        assertTrue(AppDriver.waitFor(() -> !home(activity).isHidden(), 5000));
        assertEquals(activity.getString(R.string.home), title(activity));
    }

    /** Jobs 2, 3 and 6: a card's detail (the banner ad fails, the screen stays whole), saving it and sharing it. */
    @Test
    public void aCardOpensItsDetailIsSavedAndShared() throws Exception {
        MainActivity activity = start();
        ListView lv = openHome(activity);
        adsBuild(activity);

        // the devotion of the day opens its detail
        JSONObject dotd = card(lv, 2, 0);
        show(lv, dotd).performClick();
        AppDriver.waitFor(() -> child(activity) != null && child(activity).getView() != null
                && shadowOf((WebView) child(activity).getView().findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null, 5000);
        View detail = child(activity).getView();
        WebView web = detail.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("day " + dotd.getInt("resourceId") + " of the sample devotions"));
        // the page's script: loaded, asked for its height, it answers through the DOTD bridge
        page.getWebViewClient().onPageFinished(web, page.getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("javascript:DOTD.resize(document.body.scrollHeight)", page.getLastLoadedUrl());
        Object bridge = page.getJavascriptInterface("DOTD");
        Method resize = bridge.getClass().getMethod("resize", float.class);
        resize.setAccessible(true);
        resize.invoke(bridge, 600f);
        AppDriver.waitFor(() -> web.getVisibility() == View.VISIBLE, 2000);
        assertEquals(View.VISIBLE, web.getVisibility());
        // the banner ad failed to load: its frame stays empty, the rest is shown
        assertEquals(0, ((FrameLayout) detail.findViewById(R.id.bannerAd)).getChildCount());
        assertEquals(activity.getString(R.string.dotd), title(activity));
        assertEquals(activity.getString(R.string.dotd), ((TextView) detail.findViewById(R.id.label)).getText().toString());

        // save it; the saves list shows it and removes it
        detail.findViewById(R.id.btnBookmark).performClick();
        Completed[] saved = Completed.completedForVolume(7000);
        assertEquals(1, saved.length);
        assertEquals(dotd.getInt("itemId"), (int) saved[0].itemId);
        home(activity).getView().findViewById(R.id.btnMore).performClick();
        clickMenu(activity, 1);
        AppDriver.waitFor(() -> child(activity) != null && child(activity).getView() != null
                && ((ListView) child(activity).getView().findViewById(R.id.listView)).getAdapter() != null, 5000);
        ListView saves = child(activity).getView().findViewById(R.id.listView);
        assertEquals(activity.getString(R.string.menu_saves), title(activity));
        assertEquals(1, saves.getAdapter().getCount());
        JSONObject savedCard = (JSONObject) saves.getAdapter().getItem(0);
        assertEquals(get(dotd, "title"), get(savedCard, "title"));
        assertEquals(dotd.getInt("itemId"), savedCard.getInt("itemId"));
        show(saves, savedCard).findViewById(R.id.btnBookmark).performClick();
        assertEquals(0, Completed.completedForVolume(7000).length);

        // back to home; share today's verse card through the action dialog
        home(activity).getView().findViewById(R.id.btnMore).performClick();
        clickMenu(activity, 9);
        AppDriver.waitFor(() -> child(activity) == null, 2000);
        JSONObject votd = card(lv, 1, 0);
        show(lv, votd).findViewById(R.id.btnShare).performClick();
        assertTrue(AppDriver.waitFor(() -> AppDriver.screenText(activity).startsWith("dialog: "), 5000));
        assertTrue(AppDriver.screenText(activity).contains("[" + activity.getString(R.string.share) + "]"));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.share));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(get(votd, "title") + " " + get(votd, "abbrev") + "\n" + get(votd, "verseText"), sent.getStringExtra(Intent.EXTRA_TEXT));

        // the verse of the day's detail, and from it to the verse in the Bible
        show(lv, votd).performClick();
        AppDriver.waitFor(() -> child(activity) != null && child(activity).getView() != null, 3000);
        View verse = child(activity).getView();
        assertEquals(get(votd, "verseText"), ((TextView) verse.findViewById(R.id.cardtext)).getText().toString());
        assertEquals(get(votd, "title") + " " + get(votd, "abbrev"), ((TextView) verse.findViewById(R.id.cardreference)).getText().toString());
        verse.findViewById(R.id.btnGoto).performClick();
        AppDriver.waitFor(() -> home(activity).isHidden(), 3000);
        String[] ref = get(votd, "reference").split("/");
        assertEquals(Integer.parseInt(ref[0]), AppSingleton.getReference().book);
        assertEquals(Integer.parseInt(ref[1]), AppSingleton.getReference().chapter);
        assertEquals(Integer.parseInt(ref[2]), AppSingleton.getReference().verse);
    }

    /** Job 5 and the native-ad card: remove ads goes to the store stand-in, which answers unpaid. */
    @Test
    public void removeAdsGoesToTheStoreWhichAnswersUnpaid() {
        MainActivity activity = start();
        ListView lv = openHome(activity);
        int cards = lv.getAdapter().getCount();
        adsBuild(activity);
        // the home screen comes back: its native-ad card is asked for, fails to load, the list stays whole
        pauseAndResume(activity);
        AppDriver.waitFor(() -> false, 1000);
        assertEquals(cards, lv.getAdapter().getCount());
        assertEquals(0, count(lv, "ad"));
        assertTrue(ShadowLog.getLogsForTag("Lanmeria").stream().anyMatch(l -> l.msg.startsWith("Ad failed to load")));

        home(activity).getView().findViewById(R.id.btnMore).performClick();
        clickMenu(activity, 5);
        AppDriver.waitFor(() -> child(activity) != null && child(activity).getView() != null, 3000);
        child(activity).getView().findViewById(R.id.btnRemoveAds).performClick();
        AppDriver.waitFor(() -> false, 2000);
        assertTrue(ReflectionHelpers.getField(activity, "purchases").toString().contains("inapp." + AppSingleton.NO_ADS_VOLUME_ID));
        assertFalse(Licenses.hasAccessToVolume(AppSingleton.NO_ADS_VOLUME_ID));
        assertFalse(Licenses.hasAdLicense());
    }

    /** shouldShow: home opens by itself only on a new day and only with "show home" on. */
    @Test
    public void homeShowsByItselfOnlyOnANewDayWithShowHomeOn() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.init(app);
        Prefs.intSet("doy", Dates.getDayOfYear() == 1 ? 365 : Dates.getDayOfYear() - 1);
        assertFalse(HomeFragment.shouldShow(app));
        Prefs.boolSet("show_home", true);
        assertTrue(HomeFragment.shouldShow(app));
        Prefs.intSet("doy", Dates.getDayOfYear());
        assertFalse(HomeFragment.shouldShow(app));
    }

    // ---- helpers ----

    /**
     * The start, as in a new process: a home-feed load left in flight by an earlier test (its end
     * posted to that test's looper) would keep LoadVotdTask's static flag set.
     */
    private static MainActivity start() {
        ReflectionHelpers.setStaticField(LoadVotdTask.class, "loading", false);
        return AppDriver.startToReading();
    }

    /** The app goes to the background and comes back (the framework's own pause and resume). */
    private static void pauseAndResume(MainActivity activity) {
        ReflectionHelpers.callInstanceMethod(activity, "performPause");
        ReflectionHelpers.callInstanceMethod(activity, "performResume", ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
    }

    /** Taps the title bar's home button and waits for today's cards with the verse text. */
    private static ListView openHome(MainActivity activity) {
        View button = AppDriver.find(activity.getWindow().getDecorView(), v -> "Home".contentEquals(String.valueOf(v.getContentDescription())));
        button.performClick();
        boolean shown = AppDriver.waitFor(() -> {
            ListView lv = home(activity) == null || home(activity).getView() == null ? null : home(activity).getView().findViewById(R.id.listView);
            return lv != null && lv.getAdapter() != null && card(lv, 1, 0) != null && card(lv, 1, 0).has("verseText")
                    && row(lv, card(lv, 1, 0)) != null;
        }, 10000);
        assertTrue(AppDriver.screenText(activity), shown);
        return home(activity).getView().findViewById(R.id.listView);
    }

    /**
     * SHOW_ADS is off in this build; an ad-supported build starts home with ads enabled
     * (HomeSettings.enableAds), which is set here for the home screen shown.
     */
    private static void adsBuild(MainActivity activity) {
        HomeSettings settings = ReflectionHelpers.getField(home(activity), "settings");
        settings.enableAds = true;
    }

    private static HomeFragment home(MainActivity activity) {
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.homeFrame);
    }

    /** The screen open inside home (detail, saves, settings, remove ads), or null. */
    private static Fragment child(MainActivity activity) {
        return home(activity).getChildFragmentManager().findFragmentById(R.id.container);
    }

    private static String title(MainActivity activity) {
        return ((TextView) home(activity).getView().findViewById(R.id.title)).getText().toString();
    }

    /** The n-th card of this type (1 verse, 2 devotion), or null. */
    private static JSONObject card(ListView lv, int typeId, int n) {
        for (JSONObject c : cards(lv)) {
            if (c.optInt("typeId") == typeId && n-- == 0) {
                return c;
            }
        }
        return null;
    }

    private static int count(ListView lv, String key) {
        int n = 0;
        for (JSONObject c : cards(lv)) {
            n += c.has(key) ? 1 : 0;
        }
        return n;
    }

    private static List<JSONObject> cards(ListView lv) {
        List<JSONObject> cards = new ArrayList<>();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            cards.add((JSONObject) a.getItem(i));
        }
        return cards;
    }

    /** Scrolls the list to this card and gives its row. */
    private static View show(ListView lv, JSONObject card) {
        lv.setSelection(cards(lv).indexOf(card));
        AppDriver.waitFor(() -> row(lv, card) != null, 2000);
        return row(lv, card);
    }

    /** The list row showing this card, or null. */
    private static View row(ListView lv, JSONObject card) {
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (lv.getChildAt(i).getTag() == card) {
                return lv.getChildAt(i);
            }
        }
        return null;
    }

    /** Picks the item with this menu id in the open popup menu. */
    private static void clickMenu(MainActivity activity, int item) {
        AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null, 2000);
        ListView menu = (ListView) AppDriver.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), v -> v instanceof ListView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if ((Integer) menu.getAdapter().getItem(i) == item) {
                menu.performItemClick(menu.getChildAt(i), i, i);
                AppDriver.waitFor(() -> false, 600);
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    private static void click(View root, String text) {
        AppDriver.find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())).performClick();
    }

    private static String get(JSONObject o, String key) {
        return o.optString(key);
    }
}
