package com.lanmeria.bible.model;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmeria.bible.BuildConfig;
import com.lanmeria.bible.R;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.HtmlActivity;
import com.lanmeria.bible.widgets.ImageResourceActivity;
import com.lanmeria.bible.widgets.LanmeriaDialog;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;
import com.lanmeria.bible.widgets.PDFResourceActivity;
import com.lanmeria.bible.widgets.VideoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/** The app's central state: constants, databases, current reference, products and page helpers. */
public class AppSingleton {

    // ---- build constants ----
    public static final String APP_PREFIX = BuildConfig.APPLICATION_ID.substring(BuildConfig.APPLICATION_ID.lastIndexOf('.') + 1);
    /** 1 = Amazon, 2 = Nook, 3 = Google Play. */
    public static final int INAPP_STORE = 3;
    public static final boolean NO_STORE = false;
    /** No billing key ships with the source; purchases can't be verified against it. */
    public static final String PLAY_PUBLIC_KEY = "";
    public static final boolean REQUIRE_VALID_STORE_APK = true;
    public static final String KEY_HASH = null;
    public static final boolean SHOW_ADS = true;
    public static final String AD_BANNER_AD_UNIT = "";
    public static final String AD_NATVIE_AD_UNIT = "";
    public static final boolean TESTING_APP = false;
    public static final boolean BUNDLED_VOLUME_NOT_LICENSED = true;
    public static final int INIT_WITH_BOOK = 1;
    public static final int NO_ADS_VOLUME_ID = 8001;
    public static final int PERMANENT_NO_ADS_VOLUME_ID = 8002;
    public static final int PURCHASE_STUDY_BIBLE_ID = -100;
    public static final String HOME_DOWNLOAD_FILENAME = "home.json";
    public static final double REQUIRED_GB = 0.5;
    public static final int VOLUMEID_DOWNLOAD = 0;

    /**
     * Every server address comes from one base URL: the system property "lanmeria.server", read
     * once, or the app's own host. Runs and tests point it at a stand-in on this machine.
     */
    private static final String SERVER = System.getProperty("lanmeria.server", "https://content.lanmeria.example").replaceAll("/+$", "");
    public static final String REMOTE_BASEPATH = SERVER + "/content";
    public static final String REMOTE_JSON_SERVER_URL = SERVER + "/api";
    public static final String REMOTE_AUDIO_SERVER_URL = SERVER + "/audio/";
    public static final String REMOTE_SERVER_URL = SERVER + "/";

    /** Study category header id in products.json; a negated id means "no default study volume". */
    private static final int STUDY_BIBLE_CATEGORY = 3;
    private static final int HISTORY_LIMIT = 50;

    // ---- mutable state ----
    /** Resource waiting for the storage permission (request code 42042). */
    public static ResourceItem itemToShow = null;
    /** True while the "background download" dialog is up; downloads then don't relaunch the app. */
    public static boolean waitingForBackgroundDialog = false;

    private static Context appContext;
    private static int users = 0;
    private static SQLiteDatabase userDB, heatmapDB, downloadDB;
    private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "lanmeria-task");
        t.setDaemon(true);
        return t;
    });

    private static Reference current;
    private static final ArrayList<Reference> history = new ArrayList<Reference>();
    private static Reference returning;   // history entry being navigated back to
    private static int leavingXref = 0;   // fromXref for the position about to be left
    private static boolean buildingReference = false;
    private static Volume studyVolume;
    private static int[] bundledIds;

    // ---- lifecycle, storage and databases ----

    /** Called by every component's onCreate; sets the app up once, then only counts users. */
    public static FirebaseAnalytics init(Context context) {
        synchronized (AppSingleton.class) {
            Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            // A new application (a restarted process, or a new test) sets everything up again.
            if (appContext != app) {
                if (appContext != null) {
                    users = 1;
                    finis(); // closes the old application's databases
                    current = null;
                    studyVolume = null;
                    history.clear();
                }
                appContext = app;
                Prefs.init(appContext);
                Volumes.initialize();
                Volume.initDefaultSettings(appContext instanceof ContextWrapper ? (ContextWrapper) appContext : new ContextWrapper(appContext));
                if (Prefs.stringGet(Prefs.DEVICEGUID) == null) {
                    Prefs.stringSet(Prefs.DEVICEGUID, UUID.randomUUID().toString());
                    // First start: the reading settings get their defaults.
                    Prefs.intSet(Prefs.FONT_PERCENT, 100);
                    Prefs.boolSet(Prefs.SHOW_FOOTNOTES, true);
                    Prefs.boolSet(Prefs.SHOW_CROSSREFERENCES, true);
                    Prefs.stringSet(Prefs.FONTNAME, "default");
                }
            }
            users++;
            Prefs.boolSet(Prefs.READ_PERMISSION, Build.VERSION.SDK_INT < 23
                    || appContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }
        return FirebaseAnalytics.getInstance(context);
    }

    /** Counterpart of init: the databases close when the last component ends (they reopen on demand). */
    public static synchronized void finis() {
        if (users > 0) users--;
        if (users == 0) {
            for (SQLiteDatabase db : new SQLiteDatabase[] {userDB, heatmapDB, downloadDB}) {
                if (db != null && db.isOpen()) db.close();
            }
            userDB = heatmapDB = downloadDB = null;
        }
    }

    public static void openDatabases(Context context) {
        if (appContext == null) init(context);
        SQLiteDatabase db = getUserDB();
        if (db != null && hasLegacyLicenses(db)) {
            Licenses.encryptLicenses();
        }
        Heatmap.init(getHeatmapDB());
    }

    /** A licenses table from before encryption still has its volumeId column. */
    private static boolean hasLegacyLicenses(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("select sql from sqlite_master where type = ? and name = ?", new String[] {"table", "licenses"})) {
            return c.moveToFirst() && c.getString(0) != null && c.getString(0).contains("volumeId");
        } catch (Exception e) {
            return false;
        }
    }

    private static SQLiteDatabase open(String name, String... schema) {
        if (appContext == null) return null;
        try {
            File f = appContext.getDatabasePath(name);
            File dir = f.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
            for (String sql : schema) db.execSQL(sql);
            return db;
        } catch (Exception e) {
            Log.d("Lanmeria", "Unable to open " + name + " - " + e.getMessage());
            return null;
        }
    }

    public static synchronized SQLiteDatabase getUserDB() {
        if (userDB == null || !userDB.isOpen()) {
            userDB = open("user.sqlite",
                    "create table if not exists userItems (id INTEGER PRIMARY KEY, parentID INTEGER, title TEXT, description TEXT, uri TEXT, info TEXT,"
                            + " position INTEGER DEFAULT 0, type INTEGER, book INTEGER DEFAULT 0, chapter INTEGER DEFAULT 0, verse INTEGER DEFAULT 0,"
                            + " verseEnd INTEGER DEFAULT 0, volumeId INTEGER DEFAULT 0, color INTEGER DEFAULT 0, wordBegin INTEGER DEFAULT 0,"
                            + " wordEnd INTEGER DEFAULT 0, created INTEGER DEFAULT 0, modified INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)",
                    "create index if not exists userItems_parent on userItems (parentID, type)",
                    "create index if not exists userItems_verse on userItems (volumeId, book, chapter)");
            if (userDB != null) {
                // The root and History folders every tree hangs from
                String seed = "insert or ignore into userItems (id, parentID, title, description, uri, position, type, created, modified, deleted) values (?,?,?,'','',?,0,0,0,0)";
                userDB.execSQL(seed, new Object[] {Folder.FOLDERID_ROOT, 0, "My Content", 0});
                userDB.execSQL(seed, new Object[] {Folder.FOLDERID_HISTORY, Folder.FOLDERID_ROOT, "History", 0});
            }
        }
        return userDB;
    }

    public static synchronized SQLiteDatabase getHeatmapDB() {
        if (heatmapDB == null || !heatmapDB.isOpen()) {
            heatmapDB = open("heatmap.sqlite",
                    "create table if not exists heatmap (volumeId INTEGER, itemId INTEGER, date INTEGER, inSub INTEGER, seconds INTEGER,"
                            + " UNIQUE (volumeId, itemId, date, inSub))");
        }
        return heatmapDB;
    }

    public static synchronized SQLiteDatabase getDownloadDB() {
        if (downloadDB == null || !downloadDB.isOpen()) {
            downloadDB = open("downloads.sqlite",
                    "create table if not exists downloads (id INTEGER PRIMARY KEY, title TEXT, url TEXT, dest TEXT, filesize INTEGER, starttime INTEGER, queueid INTEGER)");
        }
        return downloadDB;
    }

    /** Copies the bundled asset files (not volumes.xml or volume bundles) into the storage folder. */
    public static void copyEmbeddedFiles(Context context) {
        String storage = Prefs.stringGet(Prefs.STORAGE);
        if (storage == null) return;
        try {
            String[] names = context.getAssets().list("");
            if (names == null) return;
            for (String name : names) {
                if (name.equals("volumes.xml") || name.endsWith(".jet") || !name.contains(".")) continue;
                File dest = new File(storage, name);
                try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                if (name.equals("bible.js")) {
                    Prefs.stringSet(Prefs.BIBLE_JS, "file://" + dest.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            Log.d("Lanmeria", "Unable to copy embedded files - " + e.getMessage());
        }
    }

    /** Warns when the media volume is off before audio or speech starts. */
    public static void checkVolume(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null && am.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            toastMessage(context, "The media volume is turned off.");
        }
    }

    /** The storage-permission notice shows at most once a day. */
    public static boolean checkPDFTimer() {
        long now = System.currentTimeMillis();
        if (now - Prefs.longGet(Prefs.PDF_TIMER) < 24L * 60 * 60 * 1000) return false;
        Prefs.longSet(Prefs.PDF_TIMER, now);
        return true;
    }

    /** True when there are user items (not folders 1/2 or history) that could be synced. */
    public static boolean hasUserData() {
        SQLiteDatabase db = getUserDB();
        if (db == null) return false;
        try (Cursor c = db.rawQuery("select count(*) from userItems where deleted = 0 and (id < 0 or id > ?) and (parentID is null or parentID <> ?)",
                new String[] {"" + Folder.FOLDERID_HISTORY, "" + Folder.FOLDERID_HISTORY})) {
            return c.moveToFirst() && c.getInt(0) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Notes and folders need an account when the app is set to require one for data. */
    public static boolean needToCreateAccount() {
        return Prefs.boolGet(Prefs.ACCOUNT_FOR_DATA) && !User.isEmailSaved();
    }

    public static Executor getExecutor() {
        return executor;
    }

    // ---- current reference, study volume, history ----

    public static Reference getReference() {
        if (current == null && appContext != null && !buildingReference) initReference(appContext);
        return current;
    }

    /** Makes ref current, persists it and records the position left in the history. */
    public static void setReference(Reference ref) {
        if (ref == null) return;
        synchronized (history) {
            boolean moved = current == null || current.book != ref.book || current.chapter != ref.chapter;
            if (moved && current != null && !isSamePlace(ref, returning)) {
                Reference left = Reference.referenceWithReference(current);
                left.fromXref = leavingXref;
                history.add(left);
                while (history.size() > HISTORY_LIMIT) history.remove(0);
            }
            if (moved) {
                returning = null;
                Bookmark.updateHistory(Reference.referenceWithReference(ref));
            }
            leavingXref = 0;
            current = ref;
        }
        save(ref);
    }

    private static boolean isSamePlace(Reference a, Reference b) {
        return a != null && b != null && a.book == b.book && a.chapter == b.chapter;
    }

    private static void save(Reference ref) {
        Prefs.intSet(Prefs.BOOK, ref.book);
        Prefs.intSet(Prefs.CHAPTER, ref.chapter);
        Prefs.intSet(Prefs.VERSE, ref.verse);
        if (ref.volume != null) Prefs.intSet(Prefs.VOLUME, ref.volume.identifier);
    }

    /** Updates the verse shown; a positive fromXref marks the position as left by a cross-reference. */
    public static void updateReference(int verse, int fromXref) {
        Reference ref = getReference();
        if (ref == null) return;
        if (verse > 0) {
            ref.verse = verse;
            if (ref.endVerse < verse) ref.endVerse = verse;
        }
        leavingXref = fromXref;
        save(ref);
    }

    /** Rebuilds the current reference from the saved position, falling back to the default or any local Bible. */
    public static void initReference(Context context) {
        if (Volumes.locals() == null || buildingReference) return;
        buildingReference = true;
        try {
            Volume vol = Volumes.get(Prefs.intGet(Prefs.VOLUME, getDefaultVolume()));
            if (vol == null) vol = Volumes.get(getDefaultVolume());
            if (vol == null) vol = Volumes.getLocalBible();
            if (vol == null) return;
            if (vol.isLocal()) vol.openVolume();
            current = Reference.referenceWithBookChapterVerseVolume(Prefs.intGet(Prefs.BOOK, INIT_WITH_BOOK),
                    Prefs.intGet(Prefs.CHAPTER, 1), Prefs.intGet(Prefs.VERSE, 1), vol);
        } finally {
            buildingReference = false;
        }
    }

    /** Steps back one entry, or null when there is none. */
    public static Reference getHistory() {
        synchronized (history) {
            if (history.isEmpty()) return null;
            returning = history.remove(history.size() - 1);
            return returning;
        }
    }

    public static boolean isHistoryAvailable() {
        synchronized (history) {
            return !history.isEmpty();
        }
    }

    public static Volume getStudyVolume() {
        if (studyVolume == null && Volumes.locals() != null) {
            int id = Prefs.intGet(Prefs.STUDYVOLUME, getDefaultStudyVolume());
            if (id > 0) studyVolume = Volumes.get(id);
        }
        return studyVolume;
    }

    public static void setStudyVolume(Volume volume) {
        studyVolume = volume;
        Prefs.intSet(Prefs.STUDYVOLUME, volume != null ? volume.identifier : -1);
    }

    /** The Bible bundled first in assets/volumes.xml, or -1. */
    public static int getDefaultVolume() {
        int[] ids = bundledVolumeIds();
        return ids.length > 0 ? ids[0] : -1;
    }

    /** The study volume bundled second in assets/volumes.xml, or the negated study category (no default). */
    public static int getDefaultStudyVolume() {
        int[] ids = bundledVolumeIds();
        return ids.length > 1 ? ids[1] : -STUDY_BIBLE_CATEGORY;
    }

    private static synchronized int[] bundledVolumeIds() {
        if (bundledIds == null) {
            if (appContext == null) return new int[0];
            int[] ids = new int[0];
            try (InputStream in = appContext.getAssets().open("volumes.xml")) {
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                        .getDocumentElement().getElementsByTagName("volume");
                ids = new int[nodes.getLength()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = Integer.parseInt(nodes.item(i).getAttributes().getNamedItem("id").getNodeValue());
                }
            } catch (Exception e) {
                Log.d("Lanmeria", "No bundled volumes - " + e.getMessage());
            }
            bundledIds = ids;
        }
        return bundledIds;
    }

    /** Canonical id for user data and audio: retired volumes map to their replacements. */
    public static int getVolumeID(int volumeId) {
        if (volumeId == 54) return 52;
        if (volumeId == 1254) return 1252;
        return volumeId;
    }

    // ---- products, licensing, trials, audio ----

    /**
     * Rebuilds Volumes.products() from products.json: a category header (negative id) followed
     * by its products. Product keys are the Volume field names, plus id, type, appstoreid(2), price(2).
     */
    public static void parseProducts(Context context, boolean reloadLocals) {
        // Outside this class's lock: refreshLocals takes the Licenses lock, under which
        // Licenses.clear (ClearTask, in the background) asks for getUserDB.
        if (reloadLocals && Volumes.products() != null) Volumes.refreshLocals();
        parseProducts(context);
    }

    private static synchronized void parseProducts(Context context) {
        if (Volumes.products() == null) return;
        ArrayList<Volume> parsed = new ArrayList<Volume>();
        try {
            String text = readFile(new File(context.getFilesDir(), "products.json"));
            if (text == null || text.length() == 0) return;
            JSONArray cats = new JSONObject(text).getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) {
                JSONObject cat = cats.getJSONObject(i);
                Volume header = new Volume(-Math.abs(cat.optInt("id", i + 1)), (String) null);
                header.name = str(cat, "name");
                parsed.add(header);
                JSONArray products = cat.optJSONArray("products");
                for (int j = 0; products != null && j < products.length(); j++) {
                    parsed.add(productFromJSON(products.getJSONObject(j)));
                }
            }
        } catch (Exception e) {
            Log.d("Lanmeria", "Unable to parse products.json - " + e.getMessage());
            return;
        }
        Volumes.products().clear();
        Volumes.products().addAll(parsed);
    }

    private static Volume productFromJSON(JSONObject p) throws Exception {
        int type = p.optInt("type", Volume.VolumeType.Bible.getValue());
        // Streamed Bibles are read through Bible, which the code casts them to.
        Volume v = type == Volume.VolumeType.Bible.getValue() ? new Bible(p.getInt("id"), null, null, null, 1) : new Volume(p.getInt("id"));
        v.name = str(p, "name");
        v.abbreviation = str(p, "abbreviation");
        v.language = str(p, "language");
        v.publisher = str(p, "publisher");
        v.author = str(p, "author");
        v.retail = str(p, "retail");
        v.streamable = p.optBoolean("streamable", false);
        for (Volume.VolumeType t : Volume.VolumeType.values()) {
            if (t.getValue() == type) v.volumeType = t;
        }
        v.version = p.optInt("version", 1);
        v.associatedVolumeId = p.optInt("associatedVolumeId", -1);
        v.associatedWithPurchase = p.optBoolean("associatedWithPurchase", false);
        v.acctForTrial = p.optBoolean("acctForTrial", false);
        v.dynamicAudio = p.optInt("dynamicAudio", 0);
        v.ttsHQ = p.optBoolean("ttsHQ", false);
        v.onSale = p.optBoolean("onSale", false);
        v.premium = p.optBoolean("premium", false);
        v.hasSubVolumeInApps = p.optBoolean("hasSubVolumeInApps", false);
        JSONArray free = p.optJSONArray("freeSubVolumes");
        if (free != null) {
            v.freeSubVolumes = new ArrayList<SubVolume>();
            for (int k = 0; k < free.length(); k++) {
                JSONObject s = free.getJSONObject(k);
                v.freeSubVolumes.add(new SubVolume(str(s, "name"), s.optInt("rangeStart"), s.optInt("rangeLength")));
            }
        }
        if (str(p, "appstoreid") != null) v.addPrice(new Price(str(p, "appstoreid"), str(p, "price"), false));
        if (str(p, "appstoreid2") != null) v.addPrice(new Price(str(p, "appstoreid2"), str(p, "price2"), true));
        Volume local = Volumes.getLocal(v.identifier);
        if (local != null) {
            v.path = local.path;
            v.updateAvailable = v.version > local.version;
        }
        return v;
    }

    private static String str(JSONObject o, String key) {
        return o.has(key) && !o.isNull(key) ? o.optString(key) : null;
    }

    /**
     * Asks the licence server for the trial of a volume (infoOnly: query, else start or continue
     * it). Result: [days left, total trial days (-1 unlimited, 0 none), 1 if the server failed].
     */
    public static ArrayList<Integer> getTrialDays(Context activity, int volumeId, boolean infoOnly) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        List<PostParameter> params = new ArrayList<PostParameter>();
        params.add(new PostParameter("prefix", getPrefix()));
        params.add(new PostParameter("volume", "" + volumeId));
        params.add(new PostParameter("device", getDeviceId()));
        params.add(new PostParameter("email", Prefs.stringGet(Prefs.TECARTABIBLE_EMAIL)));
        params.add(new PostParameter("infoOnly", infoOnly ? "1" : "0"));
        Object reply = Http.postParameters(REMOTE_JSON_SERVER_URL + "/trial?key=YOUR_API_KEY&version=7", params);
        JSONObject json = reply instanceof JSONObject ? (JSONObject) reply : null;
        if (json != null && json.optInt("code") == 200) {
            result.add(json.optInt("daysLeft", 0));
            result.add(json.optInt("totalDays", 0));
            result.add(0);
        } else {
            // refused (or unreachable): no days
            result.add(0);
            result.add(0);
            result.add(json == null ? 1 : 0);
        }
        return result;
    }

    /** Audio Bible products read with this (canonical) text volume, in product order. */
    public static ArrayList<Integer> getAudioVolumeIds(int textVolumeId) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        if (Volumes.products() == null) return ids;
        for (Volume v : Volumes.products()) {
            if (v.isAudioBible() && v.associatedVolumeId > 0 && getVolumeID(v.associatedVolumeId) == textVolumeId) {
                ids.add(v.identifier);
            }
        }
        return ids;
    }

    /** Asks the audio server where a chapter's spliced audio is; null on failure. */
    public static String getAudioFileFromServer(int audioVolumeId, int book, int chapter) {
        Object reply = Http.getJSON(REMOTE_JSON_SERVER_URL + "/audio?key=YOUR_API_KEY&version=7&volume=" + audioVolumeId
                + "&book=" + book + "&chapter=" + chapter + "&device=" + getDeviceId());
        if (reply instanceof JSONObject) {
            String url = str((JSONObject) reply, "url");
            if (url != null && url.length() > 0) return url;
        }
        return null;
    }

    /** The start of the first book range the audio volume offers free, in the text volume. */
    public static Reference getAudioBibleFreeReference(Volume audioVolume, Volume associatedTextVolume) {
        int book = INIT_WITH_BOOK;
        if (audioVolume != null && audioVolume.freeSubVolumes != null && !audioVolume.freeSubVolumes.isEmpty()) {
            book = audioVolume.freeSubVolumes.get(0).rangeStart;
        }
        return Reference.referenceWithBookChapterVerseVolume(book, 1, 1, associatedTextVolume);
    }

    /** Store SKU of a book-range sub-volume, e.g. "inapp.2.806" + 1, 1 gives "inapp.2.806.1_1". */
    public static String subVolumeIdentifier(String productAppStoreId, int rangeStart, int rangeLength) {
        return productAppStoreId + "." + rangeStart + "_" + rangeLength;
    }

    /** Volumes the user deleted are kept in Prefs "deleted_content" as "|id|id|". */
    public static boolean isDeleted(int volumeId) {
        String s = Prefs.stringGet(Prefs.DELETED_CONTENT);
        return s != null && s.contains("|" + volumeId + "|");
    }

    public static void updateDeleted(int volumeId, boolean deleted) {
        String s = Prefs.stringGet(Prefs.DELETED_CONTENT);
        if (s == null || s.length() == 0) s = "|";
        s = s.replace("|" + volumeId + "|", "|");
        if (deleted) s += volumeId + "|";
        Prefs.stringSet(Prefs.DELETED_CONTENT, s);
    }

    public static boolean isLuckyPatcherInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : new String[] {"com.chelpus.lackypatch", "com.dimonvideo.luckypatcher", "com.android.vending.billing.InAppBillingService.LACK"}) {
            try {
                pm.getPackageInfo(pkg, 0);
                return true;
            } catch (Exception e) {
                // not installed
            }
        }
        return false;
    }

    public static String getAndroidId() {
        if (appContext == null) return null;
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceId() {
        return Prefs.stringGet(Prefs.DEVICEGUID);
    }

    public static String getPrefix() {
        return APP_PREFIX;
    }

    // ---- display, dialogs, text and HTML helpers (sections 1.6-1.8) ----

    // ---- display metrics and window helpers ----

    private static int displayWidth, displayHeight, smallestWidthDp, orientation;
    private static float displayScale;
    private static boolean landscape;
    private static boolean immersiveSet = false;

    /** Re-reads the real display size, density and orientation (start and configuration changes). */
    public static void setDisplayMetrics(Activity activity) {
        readMetrics(activity);
    }

    private static void readMetrics(Context context) {
        if (context == null) return;
        DisplayMetrics m = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) wm.getDefaultDisplay().getRealMetrics(m);
        else m = context.getResources().getDisplayMetrics();
        Configuration c = context.getResources().getConfiguration();
        displayWidth = m.widthPixels;
        displayHeight = m.heightPixels;
        displayScale = m.density > 0 ? m.density : 1f;
        orientation = c.orientation;
        landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        smallestWidthDp = c.smallestScreenWidthDp;
    }

    /** Read from the application context when no activity has set the metrics yet or the device turned since. */
    private static void ensureMetrics() {
        if (displayScale == 0 || appContext != null && appContext.getResources().getConfiguration().orientation != orientation)
            readMetrics(appContext);
    }

    /** Multi-window or resize: the width the layout now has. */
    public static void setDisplayWidth(int width) {
        ensureMetrics();
        displayWidth = width;
    }

    public static int getDisplayWidth() {
        ensureMetrics();
        return displayWidth;
    }

    public static int getDisplayHeight() {
        ensureMetrics();
        return displayHeight;
    }

    public static float getDisplayScale() {
        ensureMetrics();
        return displayScale == 0 ? 1f : displayScale;
    }

    /** dp to px. */
    public static int getRealPixels(float dp) {
        return Math.round(dp * getDisplayScale());
    }

    /** px to dp (the page's CSS pixels). */
    public static int getDIPs(int px) {
        return Math.round(px / getDisplayScale());
    }

    /** Width of a side drawer that doesn't fill the screen. */
    public static int getSmallDrawerWidth() {
        return getRealPixels(isTablet() ? 400 : 320);
    }

    public static int getNavigationBarHeight() {
        Resources r = appContext != null ? appContext.getResources() : Resources.getSystem();
        int id = r.getIdentifier(isLandscape() ? "navigation_bar_height_landscape" : "navigation_bar_height", "dimen", "android");
        return id > 0 ? r.getDimensionPixelSize(id) : 0;
    }

    public static boolean isTablet() {
        ensureMetrics();
        return smallestWidthDp >= 600;
    }

    public static boolean isLargeTablet() {
        ensureMetrics();
        return smallestWidthDp >= 720;
    }

    public static boolean isLandscape() {
        ensureMetrics();
        return landscape;
    }

    /** 1 = an Amazon Fire device (its own navigation bar handling), 0 = any other device. */
    public static int getDeviceType() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) ? 1 : 0;
    }

    /** A mostly horizontal fling to the right, far and fast enough to close a drawer. */
    public static boolean isSwipeLeftToRight(MotionEvent e1, MotionEvent e2, float velocityX) {
        if (e1 == null || e2 == null) return false;
        float dx = e2.getX() - e1.getX(), dy = e2.getY() - e1.getY();
        return dx > getRealPixels(60) && Math.abs(dx) > Math.abs(dy) * 2 && velocityX > getRealPixels(200);
    }

    /** Immersive mode: status and navigation bars hidden, content laid out under them. */
    public static void hideSystemUI(Window window) {
        if (window == null) return;
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Bars hidden without the layout flags, so the window still resizes for the soft keyboard. */
    public static void hideSystemUIWithKeyboard(Window window) {
        if (window == null) return;
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showSystemUI(Window window) {
        if (window == null) return;
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setStatusBarColor(window);
    }

    /** True only the first time: the first page loaded applies immersive mode, later ones leave it to the activity. */
    public static boolean setImmersiveOk() {
        boolean first = !immersiveSet;
        immersiveSet = true;
        return first;
    }

    public static void setStatusBarColor(Window window) {
        if (Prefs.boolGet("night_mode")) setStatusBarColor(window, 0xFF000000, false);
        else setStatusBarColor(window, 0xFFFFFFFF, true);
    }

    /** lightStatusBar: dark icons on a light bar (API 23 and later). */
    public static void setStatusBarColor(Window window, int color, boolean lightStatusBar) {
        if (window == null) return;
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(lightStatusBar ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /** The button's image tinted for day or night mode; pressed or selected shows the accent colour. */
    public static void setButtonColor(Resources r, ImageButton button, int drawableRes) {
        boolean night = Prefs.boolGet("night_mode");
        tintButton(r, button, drawableRes, night ? 0xFFBBBBBB : 0xFF555555, night ? 0xFF5AA9FF : 0xFF007AFF);
    }

    /** The button's image tinted with tintColor (e.g. a study volume's tab colour). */
    public static void setButtonColor(Resources r, ImageButton button, int drawableRes, int tintColor) {
        tintButton(r, button, drawableRes, tintColor, (tintColor & 0x00FFFFFF) | 0x80000000);
    }

    /** For a button on a coloured tab: light image, dimmer when pressed or selected. */
    public static void setButtonColorReversed(Resources r, ImageButton button, int drawableRes) {
        tintButton(r, button, drawableRes, 0xFFFFFFFF, 0xFFCCCCCC);
    }

    private static void tintButton(Resources r, ImageButton button, int drawableRes, int normal, int active) {
        if (button == null) return;
        Drawable n = r.getDrawable(drawableRes, null).mutate();
        Drawable a = r.getDrawable(drawableRes, null).mutate();
        n.setTint(normal);
        a.setTint(active);
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[] {android.R.attr.state_pressed}, a);
        sld.addState(new int[] {android.R.attr.state_selected}, a);
        sld.addState(new int[0], n);
        button.setImageDrawable(sld);
    }

    /** Rounded bar background (w × h px) with a 1 dp border; darker while pressed. */
    public static StateListDrawable getTabDrawable(Resources r, int width, int height, int borderColor, int fillColor) {
        StateListDrawable sld = new StateListDrawable();
        sld.addState(new int[] {android.R.attr.state_pressed}, roundRect(width, height, borderColor, darker(fillColor)));
        sld.addState(new int[0], roundRect(width, height, borderColor, fillColor));
        return sld;
    }

    private static GradientDrawable roundRect(int width, int height, int borderColor, int fillColor) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fillColor);
        g.setStroke(Math.max(1, getRealPixels(1)), borderColor);
        g.setCornerRadius(height / 2f);
        g.setSize(width, height);
        return g;
    }

    private static int darker(int color) {
        return Color.argb(Color.alpha(color), Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
    }

    /**
     * A drawer tab: tabColor background (w × h px) with the icon centred; the checked icon while
     * pressed, selected or checked. tabsPerRow 2 = bottom tab (top corners rounded), otherwise a side
     * tab (left corners rounded). Null when there is no icon at all.
     */
    public static StateListDrawable getTabDrawable(Resources r, int tabsPerRow, int width, int height, int tabColor,
                                                   Drawable unchecked, Drawable checked) {
        if (unchecked == null) unchecked = checked;
        if (checked == null) checked = unchecked;
        if (unchecked == null) return null;
        StateListDrawable sld = new StateListDrawable();
        Drawable on = tabLayer(tabsPerRow, width, height, tabColor, checked);
        sld.addState(new int[] {android.R.attr.state_pressed}, on);
        sld.addState(new int[] {android.R.attr.state_selected}, on);
        sld.addState(new int[] {android.R.attr.state_checked}, on);
        sld.addState(new int[0], tabLayer(tabsPerRow, width, height, tabColor, unchecked));
        return sld;
    }

    private static Drawable tabLayer(int tabsPerRow, int width, int height, int tabColor, Drawable icon) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(tabColor);
        bg.setSize(width, height);
        float c = getRealPixels(6);
        bg.setCornerRadii(tabsPerRow == 2 ? new float[] {c, c, c, c, 0, 0, 0, 0} : new float[] {c, c, 0, 0, 0, 0, c, c});
        int dx = Math.max(0, (width - icon.getIntrinsicWidth()) / 2), dy = Math.max(0, (height - icon.getIntrinsicHeight()) / 2);
        return new LayerDrawable(new Drawable[] {bg, new InsetDrawable(icon, dx, dy, dx, dy)});
    }

    /** Perceived brightness, 0 (black) to 1 (white). */
    public static double brightness(int color) {
        double r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        return Math.sqrt(0.299 * r * r + 0.587 * g * g + 0.114 * b * b) / 255.0;
    }

    /** Scales down so that the longer side is at most maxSize px. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        if (Math.max(w, h) <= maxSize) return bitmap;
        float s = (float) maxSize / Math.max(w, h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * s)), Math.max(1, Math.round(h * s)), true);
    }

    // ---- dialogs, toasts, busy indicator, resources, printing ----

    private static final int DIALOG_TITLE_COLOR = 0xFF2A709F;
    private static final int DIALOG_BUTTON_COLOR = 0xFF007AFF;
    private static LanmeriaDialog busyDialog;
    private static WebView printView;   // kept until its page is handed to the print framework

    private static void onUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    private static boolean canShowIn(Context ctx) {
        return ctx != null && !(ctx instanceof Activity && ((Activity) ctx).isFinishing());
    }

    private static TextView dialogText(Context ctx, String text, int color, float sp) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(sp);
        tv.setPadding(getRealPixels(16), getRealPixels(12), getRealPixels(16), getRealPixels(12));
        return tv;
    }

    /**
     * The app's dialog: optional title bar (white text, which LanmeriaDialog recolours at night),
     * content, then one button per label. A click calls its listener with the dialog (the listener
     * dismisses it); a label without a listener just dismisses. stacked: a scrolling list of choices.
     */
    private static LanmeriaDialog makeDialog(Context ctx, String title, View content, String[] labels,
                                             LanmeriaDialogOnClickListener[] listeners, boolean stacked) {
        final LanmeriaDialog d = new LanmeriaDialog(ctx);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        if (title != null) {
            TextView t = dialogText(ctx, title, Color.WHITE, 18);
            t.setBackgroundColor(DIALOG_TITLE_COLOR);
            root.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (content != null)
            root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (labels != null && labels.length > 0) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            row.setGravity(stacked ? Gravity.START : Gravity.END);
            for (int i = 0; i < labels.length; i++) {
                final LanmeriaDialogOnClickListener l = listeners != null && i < listeners.length ? listeners[i] : null;
                Button b = new Button(ctx, null, android.R.attr.borderlessButtonStyle);
                b.setText(labels[i]);
                b.setAllCaps(!stacked);
                b.setTextColor(DIALOG_BUTTON_COLOR);
                if (stacked) b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                b.setOnClickListener(v -> {
                    if (l != null) l.OnClickListener(d);
                    else d.dismiss();
                });
                row.addView(b, new LinearLayout.LayoutParams(stacked ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        View top = root;
        if (stacked) {
            ScrollView sv = new ScrollView(ctx);
            sv.addView(root);
            top = sv;
        }
        d.setContentView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return d;
    }

    /** Modal message with 1-3 buttons; null when ctx can't show a dialog now. */
    public static Dialog showMsgDialog(Context ctx, String title, String message, String[] labels,
                                       LanmeriaDialogOnClickListener[] listeners) {
        return showMsgDialog(ctx, title, message, labels, listeners, true);
    }

    /** cancelable false: a touch outside doesn't close it (Back still cancels). */
    public static Dialog showMsgDialog(Context ctx, String title, String message, String[] labels,
                                       LanmeriaDialogOnClickListener[] listeners, boolean cancelable) {
        if (!canShowIn(ctx)) return null;
        LanmeriaDialog d = makeDialog(ctx, title, dialogText(ctx, message, Color.BLACK, 16), labels, listeners, false);
        d.setCanceledOnTouchOutside(cancelable);
        d.show();
        return d;
    }

    /** Information only: the message and an OK button. */
    public static void createMsgDialog(Context ctx, String title, String message) {
        if (ctx != null) showMsgDialog(ctx, title, message, new String[] {ctx.getString(R.string.ok)}, null);
    }

    public static void createMsgDialog(Context ctx, String message) {
        createMsgDialog(ctx, null, message);
    }

    /** A list of choices, shown at once. */
    public static LanmeriaDialog showOptionsDialog(Context ctx, String title, String[] items,
                                                   LanmeriaDialogOnClickListener[] listeners) {
        LanmeriaDialog d = makeDialog(ctx, title, null, items, listeners, true);
        d.show();
        return d;
    }

    /** The app's one indeterminate progress dialog; a new one replaces any that is showing. */
    public static void showBusyDialog(Context ctx, String message) {
        showBusyDialogWithCancel(ctx, message, false, null);
    }

    /** showPercent: a percent bar (updateDialogPercent) instead of the spinner; onCancel adds a Cancel button. */
    public static void showBusyDialogWithCancel(Context ctx, String message, boolean showPercent, View.OnClickListener onCancel) {
        dismissBusyDialog();
        if (!canShowIn(ctx)) return;
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(getRealPixels(16), getRealPixels(8), getRealPixels(16), 0);
        ProgressBar spinner = new ProgressBar(ctx);
        spinner.setId(R.id.spinner);
        spinner.setIndeterminate(true);
        row.addView(spinner, new LinearLayout.LayoutParams(getRealPixels(36), getRealPixels(36)));
        TextView text = dialogText(ctx, message, Color.BLACK, 16);
        text.setId(R.id.txtMessage);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(row);
        ProgressBar percent = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        percent.setId(R.id.percent);
        percent.setMax(100);
        percent.setPadding(getRealPixels(16), 0, getRealPixels(16), getRealPixels(12));
        content.addView(percent);
        String[] labels = onCancel == null ? null : new String[] {ctx.getString(R.string.cancel)};
        LanmeriaDialogOnClickListener[] listeners = onCancel == null ? null
                : new LanmeriaDialogOnClickListener[] {dialog -> onCancel.onClick(dialog.getWindow().getDecorView())};
        LanmeriaDialog d = makeDialog(ctx, null, content, labels, listeners, false);
        d.setIndeterminate(!showPercent);
        d.setCanceledOnTouchOutside(false);
        busyDialog = d;
        d.show();
    }

    /** Harmless when none is showing; may be called from any thread. */
    public static void dismissBusyDialog() {
        onUiThread(() -> {
            LanmeriaDialog d = busyDialog;
            busyDialog = null;
            if (d != null && d.isShowing()) {
                try {
                    d.dismiss();
                } catch (Exception e) {
                    Log.d("Lanmeria", "Busy dialog already gone - " + e.getMessage());
                }
            }
        });
    }

    public static void updateBusyDialogMessage(String message) {
        onUiThread(() -> {
            if (busyDialog != null) busyDialog.setMessage(message);
        });
    }

    public static void updateDialogPercent(int percent) {
        onUiThread(() -> {
            if (busyDialog != null) busyDialog.setProgress(percent);
        });
    }

    public static void toastMessage(Context ctx, String message) {
        if (ctx != null) onUiThread(() -> Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show());
    }

    /** A study resource by id: from the study volume, or from the server for a remote one. */
    public static void showResource(Context ctx, int resourceId) {
        Volume v = getStudyVolume();
        if (v == null) return;
        ResourceItem item = v.getResource(resourceId);
        if (item != null) showResource(ctx, item);
        else if (v.isRemote()) getExecutor().execute(() -> {
            ResourceItem ri = v.getRemoteResource(resourceId);
            if (ri != null) onUiThread(() -> showResource(ctx, ri));
        });
    }

    /**
     * Opens a resource in its viewer: PDF, image, video, an HTML page over the study screen (local
     * .html in MainActivity) or the web view. Remote files a viewer must read from disk are first
     * downloaded to the temp folder as "<volume>-<file with / as ->".
     */
    public static void showResource(Context ctx, ResourceItem item) {
        if (ctx == null || item == null || item.filename == null) return;
        itemToShow = null;
        String name = item.filename, lower = name.toLowerCase(Locale.US);
        boolean web = lower.startsWith("http");
        Volume v = Volumes.get(item.volumeIdentifier);
        boolean remote = v == null || v.isRemote();
        boolean pdf = lower.endsWith(".pdf");
        boolean video = !pdf && (item.types != null && item.isOfType(ResourceItemType.ResourceItemTypeVideo) || lower.matches(".*\\.(mp4|m4v|3gp|webm)$"));
        boolean image = !pdf && !video && lower.matches(".*\\.(jpe?g|png|gif|webp|bmp)$");
        boolean page = !web && (lower.endsWith(".html") || lower.endsWith(".htm")) && ctx instanceof MainActivity;
        String url = web ? name : REMOTE_BASEPATH + "/" + item.volumeIdentifier + "/data/" + name;
        String path;
        if (!web && !remote) {
            path = Prefs.stringGet("storagePath") + item.volumeIdentifier + "/data/" + name;
        } else if (!(pdf || image || page)) {
            path = url;
        } else {
            File f = new File(Disk.getTempFolder(), item.volumeIdentifier + "-" + name.replaceFirst("^[hH][tT][tT][pP][sS]?://", "").replace("/", "-"));
            if (!f.exists()) {
                if (!isDataConnected(ctx)) {
                    toastMessage(ctx, ctx.getString(R.string.error_connection_toast));
                    return;
                }
                getExecutor().execute(() -> {
                    Http.getFile(url, f);
                    onUiThread(() -> {
                        if (f.exists()) showResource(ctx, item);
                        else toastMessage(ctx, ctx.getString(R.string.error_connection_toast));
                    });
                });
                return;
            }
            path = f.getPath();
        }
        if (page) {
            ((MainActivity) ctx).showHTMLResource(item);
            return;
        }
        // Files under shared storage need the read permission on Android 6-9; the item waits for it.
        if ((pdf || image) && !web && !remote && Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29 && ctx instanceof Activity
                && ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            itemToShow = item;
            ((Activity) ctx).requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 42042);
            return;
        }
        Intent i = new Intent(ctx, pdf ? PDFResourceActivity.class : image ? ImageResourceActivity.class
                : video ? VideoActivity.class : HtmlActivity.class);
        i.putExtra("filename", path);
        if (pdf || image) {
            i.putExtra("title", item.title);
            i.putExtra("caption", item.caption);
            i.putExtra("volumeId", item.volumeIdentifier);
            i.putExtra("itemId", item.identifier);
        }
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    public static void printResource(String text, Context ctx) {
        if (ctx instanceof Activity) printResource(text, ctx.getString(R.string.app_name), (Activity) ctx);
    }

    /** Prints the text (with the title as heading and job name) through the Android print framework. */
    public static void printResource(String text, String title, Activity activity) {
        if (activity == null || text == null) return;
        final String job = title != null && title.length() > 0 ? title : activity.getString(R.string.app_name);
        String html = "<html><head><meta charset=\"utf-8\"></head><body>"
                + (title != null && title.length() > 0 ? "<h2>" + TextUtils.htmlEncode(title) + "</h2>" : "")
                + "<p>" + TextUtils.htmlEncode(text).replace("\n", "<br>") + "</p></body></html>";
        WebView wv = new WebView(activity);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (pm != null) pm.print(job, view.createPrintDocumentAdapter(job), new PrintAttributes.Builder().build());
                printView = null;
            }
        });
        printView = wv;
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    // ---- text, HTML and parsing helpers ----

    private static long nextGUID = 0;

    /** The page script: Prefs "biblejs" (set when the bundled script is copied), else the volume's own. */
    private static String pageScript() {
        String js = Prefs.stringGet("biblejs");
        return js != null && js.length() > 0 ? js : "bible.js";
    }

    private static final String[] RTL_LANGUAGES = {"ar", "he", "fa", "ur", "syr", "yi"};

    private static boolean isRTLVolume(Volume volume) {
        if (volume == null || volume.language == null) return false;
        for (String l : RTL_LANGUAGES)
            if (volume.language.toLowerCase(Locale.US).startsWith(l)) return true;
        return false;
    }

    /** The complete chapter page of a local Bible: its chapter HTML in the page shell. */
    public static String htmlForReference(Reference ref, int top, int left, int bottom, int right) {
        String body = ((Bible) ref.volume).getChapterHtml(ref.book, ref.chapter);
        return htmlForString(body, top, left, bottom, right, ref.volume);
    }

    /**
     * The page shell around a body fragment: the page script and vendor CSS (relative to the
     * volume's base URL), the settings as CSS (font, red letters, footnotes, night mode) and the
     * margins in CSS px. The body style holds "font-size: <font_percent>%;".
     */
    public static String htmlForString(String body, int top, int left, int bottom, int right, Volume volume) {
        boolean night = Prefs.boolGet("night_mode");
        int font = Prefs.intGet("font_percent");
        if (font <= 0) font = 100;
        String fontName = Prefs.stringGet("fontname");
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html");
        if (volume != null && volume.language != null) sb.append(" lang=\"").append(volume.language).append('"');
        sb.append(isRTLVolume(volume) ? " dir=\"rtl\">" : ">");
        sb.append("<head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">")
                .append("<link href=\"bible_vendor.css\" rel=\"stylesheet\" type=\"text/css\">")
                .append("<script type=\"text/javascript\" src=\"").append(pageScript()).append("\"></script><style>");
        if (fontName != null && fontName.length() > 0 && !fontName.equalsIgnoreCase("default"))
            sb.append("body { font-family: ").append(fontName).append("; }");
        // Words of Jesus are <span class="wj">; footnote links are <span class="fnot">.
        sb.append(".wj { color: ").append(Prefs.boolGet("red_letter") ? (night ? "#ff6f6f" : "#c00000") : "inherit").append(" !important; }");
        if (!Prefs.boolGet("fnots")) sb.append(".fnot { display: none; }");
        if (night) sb.append("body { background-color: #000000; color: #bbbbbb; } .cno { color: #dddddd; }");
        sb.append("</style></head><body onLoad=\"javascript:Android=1;\" style=\"margin: ")
                .append(top).append("px ").append(right).append("px ").append(bottom).append("px ").append(left).append("px; ")
                .append("font-size: ").append(font).append("%;\">")
                .append(body == null ? "" : body)
                .append("</body></html>");
        return sb.toString();
    }

    /** A page linking the given stylesheets in order (study notes); withScript adds the page script. */
    public static String htmlForString(String body, String[] cssFiles, boolean withScript, Volume studyVolume) {
        int font = Prefs.intGet("font_percent");
        if (font <= 0) font = 100;
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html").append(isRTLVolume(studyVolume) ? " dir=\"rtl\">" : ">")
                .append("<head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
        if (cssFiles != null)
            for (String css : cssFiles) sb.append("<link href=\"").append(css).append("\" rel=\"stylesheet\" type=\"text/css\">");
        if (withScript) sb.append("<script type=\"text/javascript\" src=\"").append(pageScript()).append("\"></script>");
        return sb.append("</head><body onLoad=\"javascript:Android=1;\" style=\"font-size: ").append(font).append("%;\">")
                .append(body == null ? "" : body).append("</body></html>").toString();
    }

    /** The HTML as the plain text a TextView shows (entities decoded, tags dropped). */
    @SuppressWarnings("deprecation")
    public static String getHtmlSpannedStringFromString(String html) {
        if (html == null) return "";
        html = html.replace("{#bdi}", "<i>").replace("{/bdi}", "</i>");
        CharSequence s = Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
        return s.toString().trim();
    }

    /**
     * The listed verses of one chapter from the current Bible, or from the local Bible when the
     * current one is remote and there is no connection. Null when there is no text.
     */
    public static String getVerseText(Context ctx, int book, int chapter, ArrayList<Integer> verses) {
        try {
            Bible bible = getReference().getBible();
            if (bible == null || bible.isRemote() && !isDataConnected(ctx)) {
                Volume local = Volumes.getLocalBible();
                bible = local instanceof Bible ? (Bible) local : null;
            }
            if (bible == null) return null;
            StringBuilder sb = new StringBuilder();
            for (int verse : verses) {
                String t = bible.getVerse(book, chapter, verse);
                if (t != null && t.trim().length() > 0) sb.append(sb.length() > 0 ? " " : "").append(t.trim());
            }
            return sb.length() > 0 ? sb.toString() : null;
        } catch (Exception e) {
            Log.d("Lanmeria", "Unable to get verse text - " + e.getMessage());
            return null;
        }
    }

    /** Verse numbers as a label: [5, 1, 3, 4] gives "1, 3-5"; an empty list gives "". */
    public static String getCoalescedVerses(ArrayList<Integer> verses) {
        StringBuilder sb = new StringBuilder();
        int start = 0, prev = 0;
        for (int v : new TreeSet<Integer>(verses)) {
            if (start > 0 && v == prev + 1) {
                prev = v;
                continue;
            }
            if (start > 0) sb.append(sb.length() > 0 ? ", " : "").append(start == prev ? "" + start : start + "-" + prev);
            start = prev = v;
        }
        if (start > 0) sb.append(sb.length() > 0 ? ", " : "").append(start == prev ? "" + start : start + "-" + prev);
        return sb.toString();
    }

    /** True when the first strongly directional character is right-to-left. */
    public static boolean isRTL(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            byte d = Character.getDirectionality(text.charAt(i));
            if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) return true;
            if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT) return false;
        }
        return false;
    }

    /** The whole file as UTF-8 text; "" on any error. */
    public static String readFile(String path) {
        return path == null ? "" : readFile(new File(path));
    }

    public static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readFile(in);
        } catch (Exception e) {
            Log.d("Lanmeria", "Unable to read " + file + " - " + e.getMessage());
            return "";
        }
    }

    public static String readFile(InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** "a=b&c=d" as a map; values are kept as given (no decoding). */
    public static HashMap<String, String> GetQueryMap(String query) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
            else if (pair.length() > 0) map.put(pair, "");
        }
        return map;
    }

    public static String getShortUrl(String ref, String volumeIds) {
        return getShortUrl(ref, volumeIds, null);
    }

    /** Blocking: asks the app's server for a short share link ({"url": ...}); null on failure. */
    public static String getShortUrl(String ref, String volumeIds, String imageId) {
        try {
            String url = REMOTE_JSON_SERVER_URL + "/shorten?ref=" + URLEncoder.encode(ref, "UTF-8")
                    + "&volumes=" + (volumeIds == null ? "" : volumeIds.replace("|", "%7C"))
                    + (imageId != null ? "&image=" + URLEncoder.encode(imageId, "UTF-8") : "");
            Object json = Http.getJSON(url);
            return json instanceof JSONObject ? ((JSONObject) json).optString("url", null) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The browser for web links, so they don't come back to this app's own link filters; null for none. */
    public static String getBrowserPackage(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/"));
        ResolveInfo def = pm.resolveActivity(web, PackageManager.MATCH_DEFAULT_ONLY);
        if (def != null && def.activityInfo != null && !"android".equals(def.activityInfo.packageName)
                && !ctx.getPackageName().equals(def.activityInfo.packageName))
            return def.activityInfo.packageName;
        for (ResolveInfo ri : pm.queryIntentActivities(web, 0))
            if (ri.activityInfo != null && !ctx.getPackageName().equals(ri.activityInfo.packageName))
                return ri.activityInfo.packageName;
        return null;
    }

    @SuppressWarnings("deprecation")
    public static boolean isDataConnected(Context ctx) {
        Context c = ctx != null ? ctx : appContext;
        ConnectivityManager cm = c == null ? null : (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /**
     * Ids for new userItems rows: a random start between 2^40 and 2^52 (rows sync across devices,
     * and the ids stay exact as JavaScript numbers), then counting up. reset picks a new start.
     */
    public static synchronized void initGUID(boolean reset) {
        if (reset || nextGUID == 0) nextGUID = (1L << 40) + (new SecureRandom().nextLong() >>> 12);
    }

    public static synchronized long getNextGUID() {
        initGUID(false);
        return nextGUID++;
    }

    public static int getNumDaysInstalled(Context ctx) {
        try {
            long installed = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).firstInstallTime;
            return (int) ((System.currentTimeMillis() - installed) / (24L * 60 * 60 * 1000));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Every folder as a flattened tree for a parent-folder chooser: the root first, each folder's
     * indent set to its depth. The folder excludeFolderId (one being edited) and its subtree are left out.
     */
    public static Folder[] getFolders(long excludeFolderId, Context ctx) {
        Folder root = new Folder();
        root.identifier = Folder.FOLDERID_ROOT;
        root.parentIdentifier = 0;
        root.title = ctx.getString(R.string.mycontent);
        ArrayList<Folder> out = new ArrayList<Folder>();
        out.add(root);
        if (getUserDB() != null) addSubfolders(out, Folder.FOLDERID_ROOT, 1, excludeFolderId);
        return out.toArray(new Folder[0]);
    }

    private static void addSubfolders(ArrayList<Folder> out, long parent, int depth, long exclude) {
        for (StorageNode node : StorageNodes.nodesWithParent(parent, 0, false)) {
            if (node.identifier == exclude || depth > 64) continue;
            Folder f = (Folder) node;
            f.indent = depth;
            out.add(f);
            addSubfolders(out, f.identifier, depth + 1, exclude);
        }
    }
}
