/*
 * Runs the app's main reading screen, from first launch to audio playback. On first launch it
 * checks the storage permission, picks a storage directory and reads the bundled volume list. It
 * then installs bundled volumes or starts background downloads, and only after that builds the
 * study view through showMainWindow. Once the view exists, most entry points (links, drawers,
 * history, search, media buttons) end in navigateTo, which updates the shared AppSingleton
 * reference, rebuilds the chapter pager when a reload is asked and refreshes the labels. The
 * library, my-content and branding drawers share one drawerFrame whose width, set by
 * setDrawerWidth, decides whether a drawer is closed, partly open or full screen. Audio runs
 * through TextToSpeech or through a MediaPlayer steered by per-verse time codes; startPlaying,
 * speakText, utteranceComplete and stopSpeaking all share the audioPlaying flag.
 */
package com.lanmeria.bible.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.lanmeria.bible.R;
import com.lanmeria.bible.audio.Audio;
import com.lanmeria.bible.audio.AudioSettingsDialog;
import com.lanmeria.bible.audio.ConfirmAudioAsyncTask;
import com.lanmeria.bible.audio.ConfirmAudioListener;
import com.lanmeria.bible.audio.MediaButtonReceiver;
import com.lanmeria.bible.branding.BrandingFragment;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.heatmap.CharCountTask;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.home.HomeFragment;
import com.lanmeria.bible.home.LoadVotdTask;
import com.lanmeria.bible.library.LibraryFragment;
import com.lanmeria.bible.library.LoadProductsTask;
import com.lanmeria.bible.library.SelectProduct;
import com.lanmeria.bible.login.CreateAccountPage;
import com.lanmeria.bible.login.LogInListener;
import com.lanmeria.bible.login.VerificationPage;
import com.lanmeria.bible.login.WelcomePage;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.ResourceItemType;
import com.lanmeria.bible.model.StorageNode;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Sync;
import com.lanmeria.bible.model.User;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.mycontent.MyContentFragment;
import com.lanmeria.bible.mycontent.NoteEditFragment;
import com.lanmeria.bible.mycontent.StorageNodeAdapter;
import com.lanmeria.bible.navigation.BaseNavigationFragment;
import com.lanmeria.bible.navigation.KeyboardFragment;
import com.lanmeria.bible.navigation.NavSelectionDialog;
import com.lanmeria.bible.navigation.NavigationListener;
import com.lanmeria.bible.navigation.ThreeTapFragment;
import com.lanmeria.bible.navigation.WheelFragment;
import com.lanmeria.bible.network.CheckNetworkTask;
import com.lanmeria.bible.network.DBExtractor;
import com.lanmeria.bible.network.DBInstallStatus;
import com.lanmeria.bible.network.DBInstaller;
import com.lanmeria.bible.network.DownloadService;
import com.lanmeria.bible.retired.RetiredAppBackup;
import com.lanmeria.bible.search.Search;
import com.lanmeria.bible.search.ShowsSearchListener;
import com.lanmeria.bible.settings.ReminderService;
import com.lanmeria.bible.settings.SettingsActivity;
import com.lanmeria.bible.studymode.ChapterPager;
import com.lanmeria.bible.studymode.ChapterPagerAdapter;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.studymode.Page;
import com.lanmeria.bible.studymode.StudyModeChapter;
import com.lanmeria.bible.util.Dates;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.util.Support;
import com.lanmeria.bible.widgets.HtmlFragment;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterMain;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends BaseFragmentActivity implements ModeListener, NavigationListener, ShowsSearchListener, LogInListener, DBExtractor, ConfirmAudioListener
{
   /**
    * Start and end positions, in player milliseconds, of one verse in the current audio file.
    * speakText fills them from the index JSON, where a key ending in "s" gives start and one
    * ending in "e" gives end. An end left at 0 means unknown: VerseTimerTask never fires for it
    * and seekIfNeeded skips its past-end test.
    */
   class TimeCode {
      public int start ;
      public int end ;
   }

   /**
    * Polls the MediaPlayer for the end of the verse being played. speakText schedules it on
    * audioTimer every 100 ms, so run executes on the Timer thread rather than the UI thread, and
    * any UI work must be posted back. One instance follows consecutive verses through setVerse
    * instead of being rescheduled for each verse.
    */
   private class VerseTimerTask extends TimerTask {
      /**
       * Marker for "no verse tracked". It is also the reset value of lastSpeakingVerse, which
       * audioNextPrevious reads as "at chapter start".
       */
      static final int INVALID_VERSE = -1 ;
      
      private int verse ;
      
      VerseTimerTask(int verse) {
         this.verse = verse ;
      }

      /**
       * Does nothing while audio is stopped or the verse is invalid, so a paused task costs only
       * this check on each tick.
       */
      public void run() {
         if (verse >= 0 && audioPlaying) {
            TimeCode timeCode = timeCodes.get(verse) ;
            if (timeCode != null) {
               int endTime = timeCode.end ;
   
               // Example: verse 3 ends at 45200 ms. The first tick that reads a position above
               // 45200 sets verse to INVALID_VERSE and posts utteranceComplete once; later ticks
               // skip work until setVerse hands over the next verse.
               if (endTime > 0 && mediaPlayer.getCurrentPosition() > endTime) {
                  Log.d("Lanmeria", "verse " + verse + " complete") ;
                  verse = INVALID_VERSE ;
                  // utteranceComplete touches pages and views, so it is marshalled to the UI
                  // thread rather than run on the Timer thread.
                  runOnUiThread(() -> utteranceComplete("complete")) ;
               }
            } else {
               Log.d("Lanmeria", "Time code null for verse" + verse) ;
            }
         }
      }
      
      /**
       * speakText calls this when the player is already running, and the -2 pause path in
       * utteranceComplete calls it with INVALID_VERSE so the task idles without being cancelled.
       */
      public void setVerse(int verse) {
         this.verse = verse ;
      }
   }
   
   /**
    * Counts the DBInstaller tasks still running for the progress panel. openProgressPanel sets the
    * count, and dbInstallComplete decrements it and treats zero as "all installs finished". Every
    * accessor locks the counter, so a decrement and a read never interleave.
    */
   private class SynchronizedCounter {
       private int c = 0 ;

       synchronized void decrement() {
          c-- ;
       }

       synchronized public void setValue(int c) {
          this.c = c ;
       }

       synchronized public int value() {
           return c ;
       }
   }

   /**
    * Resets the library drawer adapter on the UI thread. When called from another thread it
    * re-posts itself to the main activity, so the static reloadLicenses can call it from anywhere.
    * It does nothing before the main window is registered or while no library fragment exists.
    */
   private static void _resetLibrary()
   {
       MainActivity main = MainActivity.getMainActivity() ;
       if (main != null) {
          if (Looper.myLooper() == Looper.getMainLooper()) {
             if (main._libraryFragment != null)
                   main._libraryFragment.resetAdapter(false);
          }
          else
          {
             main.runOnUiThread(() -> {
                _resetLibrary() ;
             }) ;
          }
       }
   }

   // Navigation classes
   private ChapterPager _chapters;
   private final static int FIRST_STREAM_WAIT_TIME = 10000 ;
   private final static int STREAM_WAIT_TIME = 3000 ;
   /**
    * Notification id for the audio controls. setSpeakingNotification posts the notification and
    * closeSpeakingNotification cancels it, both with the literal 9456, so this value and both
    * literals must stay equal.
    */
   private final static int TTS_NOTIFICATION_ID = 9456 ;

   // Top navigation bar
   private ImageButton _backButton;
   /**
    * Translation-name button of the left pane, wired in firstNav. speakText and the TTS onDone
    * callback also use it as a handler to post work, so it must be assigned before any TTS
    * playback starts.
    */
   private Button volumeName ;

   /**
    * Search view, inflated once by toggleSearch and then reused. It counts as open only while it
    * has a parent, which is why callers test getParent() rather than null.
    */
   private Search mSearch = null;
   // History view that can be popped-up.
   private ViewGroup mHistory = null;
   // Fragments that are repainted when the tabs are restyled.
   private BrandingFragment _brandingFragment = null;
   private MyContentFragment _myContentFragment = null;
   
   /**
    * Player for downloaded or streamed audio. playAudioFile creates it only after audio focus is
    * granted and resets it for each new content id; onDestroy releases it.
    */
   private MediaPlayer mediaPlayer ;
   private MediaSessionCompat mediaSession ;
   /**
    * Verse number to time code for the audio file named by audioContentId. speakText rebuilds it
    * from the index file whenever the content id changes.
    */
   private TreeMap<Integer,TimeCode> timeCodes ;
   /**
    * Passed to the pager by navigateTo. navigateTo sets it back to true at its end, so a caller
    * that sets it false suppresses the verse pulse for the next navigation only.
    */
   private boolean _showPulse = true;
   private TextToSpeech mTts;
   /**
    * Set to true only in the TextToSpeech init callback, once audio focus is granted. speakText
    * re-posts itself every 100 ms while TTS is selected and this is still false.
    */
   private boolean ttsInit = false ;
   /**
    * Central playing flag. speakText sets it after a successful start and stopSpeaking clears it;
    * the timer task, completion handling and the media controls all branch on it.
    */
   private boolean audioPlaying = false ;
   /**
    * Which pane startPlaying was asked to play and whether confirmation was needed. They are kept
    * so the asynchronous confirmAudioResult can resume with the same choices.
    */
   private boolean playRightPane ;
   private boolean playConfirmationNeeded ;
   /**
    * Set when a ringing call stopped playback, so that only that stop is resumed when the phone
    * returns to idle.
    */
   private boolean phoneInUse = false ;
   
   /**
    * Comma-separated names of installs that failed, collected across dbInstallComplete calls and
    * shown once the counter reaches zero.
    */
   private String failedProducts = "" ;
   /**
    * Counts storage-permission denials. onRequestPermissionsResult raises it, and above 5
    * checkStoragePermission shows a go-to-settings message instead of asking again.
    */
   private int permissionDenied = 0 ;

    private Dialog m_progressPanel = null ;
    private AudioManager am ;
    private final SynchronizedCounter syncCounter = new SynchronizedCounter();
    /**
     * True when the right (split) pane supplies the audio. The split play button sets it,
     * audioPlay forces it off in portrait, and the notification uses it to pick which translation
     * name to show.
     */
    private boolean tts_RL = false ;
    
    // Receiver registered while the speaking notification is shown.
    private BroadcastReceiver mNotificationReceiver = null ;
    /**
     * Listens for audio becoming noisy, such as a headset being unplugged. playAudioFile registers
     * it only when a headset or A2DP output is active at start; closeBluetoothReceiver unregisters
     * it.
     */
    private BroadcastReceiver mBluetoothA2dpOnReceiver = null ;
    
    /**
     * Time of the first back press of an exit pair. A second press within 3000 ms exits or moves
     * the task to the background.
     */
    private long backPressedTime = 0 ;
    private long lastTabClick = 0 ;
    /**
     * Set in onConfigurationChanged; onWidthChanged ignores width reports that arrive within 1000
     * ms of it.
     */
    public long lastRotationTime = 0L ;
    /**
     * Content id of the audio loaded into mediaPlayer. speakText and playAudioFile compare it to
     * decide between reloading the source and seeking within the current one.
     */
    private String audioContentId = "" ;
    /**
     * Copy of the reference being streamed, with its volume swapped for the product entry. The
     * prepared listener replays it through speakText.
     */
    private Reference streamAudioReference ;
    private Page playPage ;
    private VerseTimerTask verseTimerTask = null ;
    
    /**
     * Request and result codes used with other activities. onActivityResult and
     * onRequestPermissionsResult match them as numeric literals, so renumbering a constant means
     * updating those literals too.
     */
    public static final int ACTIVITY_FACEBOOK = 130 ;
    private static final int ACTIVITY_FACEBOOK_FAILED = 140 ;
    public static final int ACTIVITY_FACEBOOK_LOGIN = 150 ;
    public static final int ACTIVITY_FREE_DOWNLOAD = 170 ;
    private static final int ACTIVITY_SHOW_SETTINGS = 30 ;

    private boolean isRunning = false ;

    /**
     * Verse last handed to speakText. audioNextPrevious reads it to choose between restarting the
     * chapter and going to the previous one, and the notification appends it to the location.
     */
    private int lastSpeakingVerse = VerseTimerTask.INVALID_VERSE ;
    /**
     * Open audio settings dialog, if any. startPlaying refuses to start while it is showing, and
     * confirmAudioResult will not open a second one.
     */
    private AudioSettingsDialog audioSettingsDialog = null ;

    /**
     * Set by setDrawerWidth when a drawer is open on a tablet. navigateTo then shows abbreviations
     * instead of full names in landscape split screen.
     */
    private boolean checkForLandscapeSplit = false ;
    /**
     * Debounced skip state. skipReference accumulates next and previous presses, and skipTimerTask
     * acts on it 750 ms after the last press. audioTimer is the one Timer shared with
     * VerseTimerTask.
     */
    private TimerTask skipTimerTask = null ;
    private Reference skipReference = null ;
    private Timer audioTimer = null ;

    /**
     * Set when a configuration change happens during playback, so the navigateTo that follows
     * keeps audio running instead of calling stopSpeaking.
     */
    private boolean continueTTS = false ;
    /**
     * Set when audio focus loss stopped playback, so that only such a stop is resumed on focus
     * gain.
     */
    private boolean systemPause = false ;
    /**
     * Set by the sign-in-then-home result, so that closeLogIn shows the startup messages after the
     * login screen closes.
     */
    private boolean showMessagesAfterLogin = false ;
    // Set once the expire dialog has been shown.
    private boolean showingExpireDialog = false ;

    private boolean introShown = false ;

    /**
     * Action names equal to the string literals used by setSpeakingNotification's intent filter
     * and pending intents; the two must match for the notification buttons to reach the receiver.
     */
    final String ACTION_MEDIA_PLAYPAUSE = "ACTION_MEDIA_PLAYPAUSE" ;
    final String ACTION_MEDIA_SKIP_NEXT = "ACTION_MEDIA_SKIP_NEXT" ;
    final String ACTION_MEDIA_SKIP_PREVIOUS = "ACTION_MEDIA_SKIP_PREVIOUS" ;

    public static final int ACTIVITY_TB_SIGN_IN = 160 ;
    public static final int ACTIVITY_TB_SIGN_IN_SHOW_HOME = 165 ;
    public static final int ACTIVITY_SHOW_HOME_SCREEN = 190 ;
    public static final int ACTIVITY_INVALID_CREDENTIALS = 200 ;

    /**
     * Second step of first-run setup, run after any background-download notice is dismissed. It
     * ensures the storage directory exists, then either opens the main window (nothing bundled to
     * install) or checks free space and starts the bundled installs.
     */
    private void afterWarning(ArrayList<String> installTitles, ArrayList<String> installIds)
    {
       // Make sure the storage directory exists and is hidden from media scanning
       File x = new File(getStorageDirectory()) ;
       if (!x.exists()) {
          x.mkdirs();
       }
       // A ".nomedia" file keeps the Android media scanner from indexing the stored volume files.
       // A failure to create it is ignored.
       File f = new File(x, ".nomedia") ;
       if (!f.exists()) {
          try { f.createNewFile() ; } catch (Exception e) {}
       }

       // Nothing bundled needs installing, so the study view can open at once.
       if (installTitles.size() == 0) {
          showMainWindow() ;
          return ;
       }

       // Check for free space
       StatFs stats = new StatFs(getStorageDirectory());
       // getSize gives gigabytes. Example: 0.8 GB free against a REQUIRED_GB of 1 lists every
       // pending title in the not-enough-space message.
       double freeSpaceGigs = getSize(stats);

       if (freeSpaceGigs < AppSingleton.REQUIRED_GB) {
          // Not enough space
          StringBuilder names = new StringBuilder() ;
          for (int i = 0; i < installTitles.size(); ++i) {
             if (i > 0)
                names.append(", ");
             names.append(installTitles.get(i)) ;
          }
          // Without space the app can still go on if some volume is already installed; with no
          // local volumes at all there is nothing to read, so the activity finishes.
          LanmeriaDialogOnClickListener okListener = (dialog) -> {
             dialog.dismiss() ;
             if (Volumes.locals().size() > 0)
                showMainWindow() ;
             else
                finish() ;
          } ;
          AppSingleton.showMsgDialog(MainActivity.this, null, String.format(getString(R.string.not_enough_space), names.toString()), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{okListener}) ;
          return ;
       }

       installNow(installTitles, installIds) ;
    }

    /**
     * Decides what first-run setup must fetch. First it restarts DownloadService for every row
     * left in the downloads table. Then it walks the bundled volumes.xml, choosing per volume
     * between a bundled install (installTitles and installIds) and a background download. When
     * products are required but unknown, it loads them and returns; productsLoaded calls this
     * method again later.
     */
    private void checkDownloads()
    {
       try
       {
          SQLiteDatabase db = AppSingleton.getDownloadDB() ;
          if (db != null)
          {
             // Probes sqlite_master first because the downloads table may not exist yet; the
             // surrounding catch covers a database that cannot be read at all.
             Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='downloads';", null);
             cursor.moveToFirst();
             boolean tableExists = !cursor.isAfterLast();
             cursor.close();

             if (tableExists) {
                // Each row is a download that was interrupted, so it is restarted with the same
                // title and volume id extras that new downloads use below.
                cursor = db.rawQuery("select title, id from downloads", null);
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                   Intent intent = new Intent(this.getApplicationContext(), DownloadService.class);

                   intent.putExtra("title", cursor.getString(0));
                   intent.putExtra("volumeID", cursor.getInt(1));
                   startService(intent);

                   cursor.moveToNext();
                }
                cursor.close();
             }
          }
       }
       catch (Exception e) {} // Don't know if there is a downloads table

       try {
          InputStream inputStream = getApplicationContext().getAssets().open("volumes.xml");
          DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
          DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();

          Document d = builder.parse(inputStream);
          NodeList options = d.getDocumentElement().getElementsByTagName("volume");
          ArrayList<String> installTitles = new ArrayList<>();
          ArrayList<String> installIds = new ArrayList<>();
          StringBuilder sb = new StringBuilder() ;

          // Databases are opened before the Volumes and Licenses lookups that follow, which read
          // from them.
          AppSingleton.openDatabases(this) ;

          // Taken when the asset lists no volumes or the "require_products" pref is set. With no
          // default study volume and no user selection, it loads the product list and stops here;
          // productsLoaded later shows the product picker.
          if (options.getLength() == 0 || Prefs.boolGet("require_products")) {
             if ((AppSingleton.getDefaultStudyVolume() < 0) && !Prefs.boolGet("selected_volume")) {
                LoadProductsTask.loadProducts(this) ;
                Prefs.intSet("volume", AppSingleton.getDefaultVolume()) ;
                return ;
             } else {
                // Needs a cached products.json and a non-empty product list. Without them it loads
                // the list when online, or shows a connection error and finishes when offline.
                // Either way it returns, and a later productsLoaded resumes the setup.
                File f = new File(getFilesDir(), "products.json") ;
                if (!f.exists() || Volumes.products().size() == 0) {
                   if (AppSingleton.isDataConnected(this))
                      LoadProductsTask.loadProducts(this) ;
                   else {
                      LanmeriaDialogOnClickListener l = (dialog) -> {
                         dialog.dismiss() ;
                         finish() ;
                      } ;
                      AppSingleton.showMsgDialog(MainActivity.this, null, getString(R.string.error_connection), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{l}) ;
                   }

                   return ;
                }
             }
          }

          boolean downloadStarted = false ;
          for (int i = 0; i < options.getLength(); ++i) {
             Node currentNode = options.item(i);
             // A missing or non-numeric "id" attribute throws out of the loop, and the outer catch
             // only logs it, which stops setup on the title screen.
             int id = Integer.parseInt(currentNode.getAttributes().getNamedItem("id").getNodeValue());

             if (AppSingleton.isDeleted(id)) {
                continue ;
             }

             String title = currentNode.getAttributes().getNamedItem("title").getNodeValue();

             // A volume counts as bundled when an asset named "<id>.jet" exists; see embedded.
             boolean isEmbedded = embedded(id);
             boolean isInstalled = Volumes.isComplete(id);

             int update = 0 ;
             try {
                // "update" and "version" are optional attributes; missing or unparsable values
                // stay 0. A version beginning with "0" is also left at 0, so it never triggers a
                // reinstall.
                update = Integer.parseInt(currentNode.getAttributes().getNamedItem("update").getNodeValue());
             } catch (Exception e){}
             int volume_version = 0 ;
             try {
                String v = currentNode.getAttributes().getNamedItem("version").getNodeValue();
                if (!v.startsWith("0"))
                   volume_version = Integer.parseInt(currentNode.getAttributes().getNamedItem("version").getNodeValue());
             } catch (Exception e){}

             // A bundled volume with an "update" number is refreshed from the bundle only if the
             // installed copy is older. Example: update 3, installed version 2 gives isInstalled
             // false and a reinstall from the bundle. Installed version 3 gives isEmbedded false,
             // and since it is installed, nothing is done. Not installed at all gives isEmbedded
             // false, so it is downloaded instead of unpacked.
             if (isEmbedded && (update > 0)) {
                // This is a library volume that might have been updated
                if (isInstalled) {
                   Volume iv = Volumes.getLocal(id) ;
                   if ((iv != null) && iv.version < update)
                      isInstalled = false ;
                   else
                      isEmbedded = false ;
                }
                else
                   isEmbedded = false ;
             }
                
             if (isEmbedded) {
                if (isInstalled) {
                   // Check for version update
                   Volume v = Volumes.getLocal(id) ;
                   // Also reinstalls when no local entry exists or the asset's version attribute
                   // is newer. The stale entry is removed from locals so nothing reads it during
                   // the reinstall.
                   if ((v == null) || (volume_version > v.version)) {
                      Volumes.locals().remove(id) ;
                      isInstalled = false ;
                   }
                }

                if (!isInstalled) {
                   installTitles.add(title);
                   // Ids go to the installer as decimal strings without a prefix; initialization,
                   // by contrast, prefixes intent-supplied ids with "-".
                   installIds.add("" + id) ;
                }
             } else {
                // Volumes that are not bundled and not installed are fetched by DownloadService in
                // the background; their titles are gathered for the notice shown below.
                if (!isInstalled) {
                   if (sb.length() > 0)
                      sb.append(", ");

                   sb.append(title);

                   Intent intent = new Intent(this.getApplicationContext(), DownloadService.class);

                   intent.putExtra("title", title);
                   intent.putExtra("volumeID", id);
                   startService(intent);
                   downloadStarted = true;
                }
             }

             // Bundled volumes get a license by id unless the build flag says bundled volumes are
             // unlicensed.
             if (!AppSingleton.BUNDLED_VOLUME_NOT_LICENSED) {
                Licenses.addLicenseByVolumeId(id) ;
             }
          }

          // With downloads started, the bundled installs wait until the user dismisses the notice.
          // waitingForBackgroundDialog stays true only while the notice is up.
          if (downloadStarted) {
             AppSingleton.waitingForBackgroundDialog = true ;
             LanmeriaDialogOnClickListener l = (dialog) -> {
                dialog.dismiss() ;
                AppSingleton.waitingForBackgroundDialog = false ;

                afterWarning(installTitles, installIds) ;
             } ;
             AppSingleton.showMsgDialog(MainActivity.this, null, String.format(getString(R.string.background_download_msg), sb.toString()), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{l}, false);
          }
          else
             afterWarning(installTitles, installIds) ;
       } catch (Exception e) {
          e.printStackTrace();
       }
    }

    /**
     * Handles next and previous from the media session or the notification. It pauses the current
     * audio, moves skipReference and schedules one navigation 750 ms later, so quick repeated
     * presses add up. Example: two Next presses 300 ms apart on chapter 1 cancel the first task,
     * leave skipReference at chapter 3, and 750 ms after the second press the pager jumps to
     * chapter 3 and speaks it.
     */
    private void audioNextPrevious(boolean next)
    {
          if ((mediaPlayer != null) && mediaPlayer.isPlaying()) {
             mediaPlayer.pause() ;
             if (verseTimerTask != null) {
                verseTimerTask.cancel();
                verseTimerTask = null;
             }
          }

          if (skipTimerTask != null) {
             skipTimerTask.cancel();
             skipTimerTask = null;
          }

          // A skip already pending continues from its target; otherwise counting starts at the
          // current reference.
          if (skipReference == null)
             skipReference = AppSingleton.getReference() ;

          if (next)
             skipReference = skipReference.next();
          else {
             // Previous restarts the current chapter when playback is past verse 1, and goes to
             // the previous chapter when the last verse was 1 or none was tracked (INVALID_VERSE
             // is -1).
             if (lastSpeakingVerse < 2)
                skipReference = skipReference.previous();
             else
                skipReference.verse = 1 ;
          }

          // next() and previous() give null past the first or last chapter, and that ends playback
          // instead of skipping.
          if (skipReference != null) {
             // Resetting the tracked verse makes a further Previous within the debounce go back a
             // whole chapter.
             lastSpeakingVerse = VerseTimerTask.INVALID_VERSE ;

             skipTimerTask  = new TimerTask() {
                @Override
                public void run() {
                   // Runs on the Timer thread. With audio_selection 1 the target book must be
                   // licensed for the chosen audio volume; otherwise the skip only navigates and
                   // playback stops.
                   boolean audioAllowed = Prefs.intGet("audio_selection") != 1 ;
                   audioAllowed = (audioAllowed || Licenses.hasAccessToVolume(Prefs.intGet("audio_volume"), skipReference.book))
                           || Licenses.hasFreeAccessToVolumeWithId(Prefs.intGet("audio_volume"), skipReference.book) ;

                   if (audioAllowed) {
                      // Pager work is posted to the UI thread. skipReference is cleared only
                      // there, after use, so presses arriving in the meantime still build on it.
                      _chapters.post(() -> {
                         navigateTo(skipReference, 0, false) ;

                         Page p = getCurrentPage() ;

                         if (p != null) {
                          p.speakChapter(tts_RL) ;
                         }

                         skipReference = null ;
                      }) ;
                   } else {
                      _chapters.post(() -> {
                         stopSpeaking();
                         closeSpeakingNotification();
                         navigateTo(skipReference, 0, false) ;
                         skipReference = null ;
                      }) ;
                   }
                }
             } ;

             if (audioTimer == null)
                audioTimer = new Timer() ;
             audioTimer.schedule(skipTimerTask, 750);

             // The notification shows the pending target at once, before the debounced navigation
             // happens.
             _chapters.post(() -> setSpeakingNotification(skipReference, true)) ;
          }
          else {
             stopSpeaking();
          }
    }

    /**
     * Pause from the media session or the notification. It does nothing when already stopped, and
     * it logs the event against the current reference.
     */
    private void audioPause()
    {
       if (!audioPlaying)
          return;

       stopSpeaking() ;
       // Posted 100 ms later on the pager's queue, after stopSpeaking has cleared audioPlaying, so
       // the notification shows the play icon.
       _chapters.postDelayed(() -> setSpeakingNotification(true), 100) ;
       Reference reference = AppSingleton.getReference();

       FireBaseEvents.logEvent(this, "studyMode", "tts-remote-pause",
             reference.volume.identifier + "-" + reference.volume.getAbbreviation(reference.book) + "-" + reference.chapter);
    }

    /**
     * Play from the media session or the notification. It starts only when no drawer is open and
     * no other app is playing music.
     */
    private void audioPlay()
    {
       if (audioPlaying)
          return;
       
       if (isDrawerClosed()) {
          if ((am != null) && !am.isMusicActive()) {
             // The right pane is a valid source only in landscape split view, so portrait always
             // plays the left pane.
             if (!AppSingleton.isLandscape())
                tts_RL = false ;
             startPlaying(tts_RL, false);
             _chapters.postDelayed(() -> setSpeakingNotification(true), 100) ;
             Reference reference = AppSingleton.getReference();

             FireBaseEvents.logEvent(this, "studyMode", "tts-remote-play",
                   reference.volume.identifier + "-" + reference.volume.getAbbreviation(reference.book) + "-" + reference.chapter);
          }
       }
    }

    /**
     * Unregisters the noisy-audio receiver once and clears the field, so later calls do nothing.
     */
    private void closeBluetoothReceiver() {
        if (mBluetoothA2dpOnReceiver != null) {
            unregisterReceiver(mBluetoothA2dpOnReceiver) ;
            mBluetoothA2dpOnReceiver = null ;
        }
    }

    /**
     * Gate before initialization. It asks for external write permission only when the stored path
     * lies outside the app's package directory on API 23 or later. For a null or empty path, an
     * app-specific path or an older API, it goes straight on.
     */
    private void checkStoragePermission()
    {
        String downloadDir = getStorageDirectory() ;

        if ((downloadDir == null) || (downloadDir.indexOf(getPackageName()) > 0) || downloadDir.isEmpty() || (Build.VERSION.SDK_INT < 23)) {
            initialization() ;
            return ;
        }

        // Denial comes back through onRequestPermissionsResult, which counts it and calls this
        // method again, so this block runs once per denied attempt.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                LanmeriaDialogOnClickListener okListener = (dialog) -> {
                    dialog.dismiss() ;
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACTIVITY_FREE_DOWNLOAD);
                } ;

                // Cancelling the rationale dialog finishes the activity, since setup cannot go on
                // without storage.
                Dialog d = AppSingleton.showMsgDialog(MainActivity.this, getString(R.string.permission_missing), getString(R.string.permission_rationale_msg), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{okListener}, false) ;

                if (d != null) {
                    d.setOnCancelListener((dialog) -> finish());
                }
            } else {
                // Example: on the sixth denial permissionDenied becomes 6, the system prompt is
                // skipped, and a message tells the user to grant the permission in settings before
                // closing the app.
                if (permissionDenied > 5) {
                    Dialog d = AppSingleton.showMsgDialog(MainActivity.this, getString(R.string.permission_missing), String.format(getString(R.string.permission_settings_msg), getString(R.string.app_name)), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{(dialog) -> {dialog.dismiss(); finish();}}, false) ;

                    if (d != null)
                        d.setOnCancelListener((dialog) -> finish());
                } else {
                    // No explanation needed, we can request the permission.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACTIVITY_FREE_DOWNLOAD);
                }
            }
        } else {
            initialization() ;
        }
    }

    /**
     * Audio focus handling. Any kind of loss, including duck-able transient loss, fully stops
     * playback and sets systemPause. On regaining focus, playback restarts only if that flag shows
     * the loss was what stopped it.
     */
    private final AudioManager.OnAudioFocusChangeListener afChangeListener =
            focusChange -> {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (systemPause) {
                            startPlaying(tts_RL, false) ;
                            systemPause = false ;
                        }
                        break ;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (isSpeaking()) {
                            systemPause = true ;
                            stopSpeaking() ;
                        }
                        break ;
                    default:
                        break;
                }
            };

    /**
     * Pauses audio for an incoming call and resumes it afterwards. Ringing stops only playback
     * that is running and marks phoneInUse. Idle resumes with the next verse only when that mark
     * is set, and off-hook changes nothing.
     */
    private final PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch(state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (isPhoneInUse()) {
                        playNext() ;
                        phoneInUse = false ;
                        setSpeakingNotification(true) ;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (isSpeaking()) {
                        phoneInUse = true ;
                        stopSpeaking() ;
                        setSpeakingNotification(true) ;
                    }
                    break;
                default:
                    Log.d("Lanmeria", "Unknown phone state=" + state);
            }
        }
    };


	/**
	 * Closes the history view if currently opened.
	 * @return true if the history view was opened and now closes, or false otherwise.
	 */
	private boolean closeHistory() {
		// Slides or fades the history overlay out. The view is removed and mHistory cleared only
		// when the animation ends, so mHistory stays non-null until then. The return value tells
		// onBackPressed whether the press was used.
		if (mHistory == null)
			return false;

		final FrameLayout frame = findViewById(R.id.topFrame);

		Animation topHistoryAnimation = null;
		if (AppSingleton.isTablet()) {
			AlphaAnimation anim = new AlphaAnimation (1.0f, 0.0f);
			anim.setInterpolator(new AccelerateInterpolator());
			anim.setDuration(200);
			topHistoryAnimation = anim;
		} else {
			// Phones slide the overlay up by the frame's measured height, the same distance
			// showHistory slides it in from.
			topHistoryAnimation = new TranslateAnimation (
					Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, 0,
                    Animation.ABSOLUTE, -frame.getMeasuredHeight());
            topHistoryAnimation.setDuration(250);
		}
        topHistoryAnimation.setFillAfter(true);
        topHistoryAnimation.setAnimationListener(new Animation.AnimationListener () {
			public void onAnimationEnd(Animation animation) {
				// Removal is posted so it happens after the animation callback returns rather than
				// during it.
				frame.post(() -> {
					frame.removeView(mHistory);
					mHistory = null;
				});
			}

			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});

        mHistory.startAnimation(topHistoryAnimation);
		return true;
	}

	/**
	 * Removes the audio notification and unregisters its button receiver. It can be called
	 * repeatedly: the cancel is harmless and the receiver is unregistered only while set.
	 */
	private void closeSpeakingNotification() {
		NotificationManager mNotificationManager =
				(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(9456);

		if (mNotificationReceiver == null)
			return;

		unregisterReceiver(mNotificationReceiver);
		mNotificationReceiver = null;
	}

	/**
	 * Shows at most one startup message per call, in fixed priority order. Premium expiry, the
	 * home screen and the retirement notice may show regardless of timing. The rest
	 * (stream-download prompt, rating request, sync prompt, update notice) need an hour since the
	 * last message, and each shows only if none before it in this call did.
	 */
	private void continueShowingMessages() {
		// showingExpireDialog keeps the expiry message from being offered again while it is
		// already showing; the dialog's buttons clear it.
		if (!showingExpireDialog && showExpireMessage()) {
			showingExpireDialog = true;
			return;
		}

		if (HomeFragment.shouldShow(this)) {
			onClickHome(null);
			return;
		}

		if (showRetiredMessage()) {
			onRetiredMessage(false);
			return;
		}

		// Example: msgTime 30 minutes ago gives 1800000 ms, under 3600000, so no further message
		// is offered.
		long msgTime = (new Date()).getTime() - Prefs.longGet("msgTime");
		if (msgTime < 3600000)	// if within last hour, don't show another message
			return;

		final Volume vol = AppSingleton.getReference().volume;

		boolean foundMessage = false;
		// A remote volume streamed three or more times triggers the download or purchase prompt;
		// the counter is reset first so the prompt comes back only after three more streams.
		if (vol.isRemote() && Prefs.intGet("streaming_counter_" + vol.identifier) >= 3) {
			String msg = vol.name;

			msg = String.format(getString(R.string.download_stream_msg), msg);
			Prefs.intSet("streaming_counter_" + vol.identifier, 0);

			AppSingleton.showMsgDialog(this, null, msg,
				new String[] { getString(R.string.not_now), getDownloadButtonLabel(vol) },
				new LanmeriaDialogOnClickListener[] { (dialog) -> { dialog.dismiss(); },
						(dialog) -> { dialog.dismiss(); showProduct(vol.identifier); } });

			foundMessage = true;
		}

		// INAPP_STORE 1 is the Amazon Appstore
		if (foundMessage == false && Prefs.boolGet("review") == true) {
			String msg = (AppSingleton.INAPP_STORE == 1) ?
					getString(R.string.review_amazon) : getString(R.string.review_play);
			AppSingleton.showMsgDialog(this, getString(R.string.rate_us), msg,
				new String[] { getString(R.string.no_thanks),
						getString(R.string.remind_me),  getString(R.string.rate_now)},
				new LanmeriaDialogOnClickListener [] {
					(d) -> { Prefs.boolSet("review", false); d.dismiss(); },
					(d) -> { Prefs.intSet("starts-4", 3); Prefs.boolSet("review", false); d.dismiss(); },
					(d) -> { d.dismiss(); Prefs.boolSet("review", false);
						if (AppSingleton.INAPP_STORE == 1) {
							Uri link = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(link);
							startActivity(intent);
						} else {
							Uri link = Uri.parse("market://details?id=" + getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(link);
							startActivity(intent);
						}
					} });
			foundMessage = true;
		}

		long lastVal = Prefs.longGet("show_sync_counter");
		long currTime = System.currentTimeMillis();
		// 5 days is 432,000,000 ms and 7 days is 604,800,000 ms, both within int range, so these
		// int products do not overflow.
		boolean showSyncMessageTimer = (currTime - lastVal) >= (5*24*60*60*1000);
		// Offered at most twice, five days apart, and only to users with local data and an
		// unverified account. The saved-email case changes the text to an activation request.
		if (foundMessage == false && showSyncMessageTimer == true && Prefs.intGet("show_sync_msg") < 2 &&
				AppSingleton.hasUserData() && User.isVerified() == false) {
			int numTimesShown = Prefs.intGet("show_sync_msg");
			Prefs.intSet("show_sync_msg", numTimesShown+1);

			String msg = "You have some highlights, bookmarks, notes, or in-app purchases that haven’t been synced to the cloud. Would you like to sync now?";
			if (User.isEmailSaved() == true)
				msg = "You have created a Lumen account, but it hasn’t been activated yet. Would you like to activate it now?";

			// Example: the first showing raises the count from 0 to 1. The second raises it to 2,
			// which stops further showings; there "Not now" sets it back to 1, allowing one more
			// after five days, while "Never ask again" leaves it at 2.
			if (numTimesShown == 0) {	// first time user is prompted
				AppSingleton.showMsgDialog(this, null, msg,
						new String[] { getString(R.string.not_now), getString(R.string.yes) },
						new LanmeriaDialogOnClickListener[] {
								(d) -> { d.dismiss(); },
								(d) -> { d.dismiss(); onLogIn(false); } });
			} else {
				AppSingleton.showMsgDialog(this, null, msg,
						new String[] { getString(R.string.never_ask_again), getString(R.string.not_now), getString(R.string.yes) },
						new LanmeriaDialogOnClickListener[] {
								(d) -> { d.dismiss(); },
								(d) -> { d.dismiss(); Prefs.intSet("show_sync_msg", 1); },
								(d) -> { d.dismiss(); onLogIn(false); }});
			}

			Prefs.longSet("show_sync_counter", System.currentTimeMillis());
			foundMessage = true;
		}

		lastVal = Prefs.longGet("app_update_time");
		showSyncMessageTimer = (currTime - lastVal) >= (7 * 24 * 60 * 60 * 1000);
		// The update notice is weekly. Its text and link depend on the store flag, and on whether
		// _playHelper is null, which selects the direct-download path.
		if (foundMessage == false && showSyncMessageTimer == true &&
				Prefs.boolGet("app_update") == true) {
			String msg = "A new version is available. Please update your app from the Amazon Appstore.";
			if (AppSingleton.INAPP_STORE != 1)
				msg = (_playHelper == null) ? "A new version is available. Please download a new APK file." :
						"A new version is available. Please update your app from the Google Play Store.";
			AppSingleton.showMsgDialog(this, null, msg,
					new String[]{getString(R.string.not_now), getString(R.string.ok)},
					new LanmeriaDialogOnClickListener [] {
							(d) -> { d.dismiss(); },
							(d) -> { d.dismiss();
								if (AppSingleton.INAPP_STORE == 1) {
									Uri link = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName());
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(link);
									startActivity(intent);
								} else if (_playHelper == null) {
									Uri link = Uri.parse("https://downloads.lumen-app.example/app.apk");
									Intent intent = new Intent(Intent.ACTION_VIEW, link);
									startActivity(intent);
								} else {
									Uri link = Uri.parse("market://details?id=" + getPackageName());
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(link);
									startActivity(intent);
								}
							}
					});

			Prefs.longSet("app_update_time", currTime);
			foundMessage = true;
		}

		// Stamping msgTime starts the one-hour quiet period that the check above enforces.
		if (foundMessage)
			Prefs.longSet("msgTime", (new Date()).getTime());
	}

	/**
	 * Builds the themed tab backgrounds and drawer button images. It runs from startup and from
	 * every reloading navigateTo, but returns early when navFrame's tag already holds the current
	 * night-mode value, so the bitmaps are rebuilt only when the theme changes.
	 */
	private void createNavTab() {
		AppSingleton.setStatusBarColor(getWindow());
		View navFrame = findViewById(R.id.navFrame);
		Boolean tag = (Boolean)navFrame.getTag();
		if (tag != null && tag == Prefs.boolGet("night_mode"))
			return;

		int w = 0, h = 0, borderColor = 0, fillColor = 0;

		// Tab sizes are given in design pixels and scaled by getRealPixels; tablets use larger
		// tabs.
		if (AppSingleton.isTablet()) {
			w = AppSingleton.getRealPixels(400);
			h = AppSingleton.getRealPixels(38);
		}
		else {
			w = AppSingleton.getRealPixels(320);
			h = AppSingleton.getRealPixels(36);
		}

		if (Prefs.boolGet("night_mode")) {
			borderColor = 0xff333333;
			fillColor = 0xff333333;
			getWindow().getDecorView().setBackgroundColor(0xff555555);
		} else {
			borderColor = 0xffe4e4e4;
			fillColor = 0xffe4e4e4;
			getWindow().getDecorView().setBackgroundColor(0xffffffff);
		}

		StateListDrawable sld = AppSingleton.getTabDrawable(getResources(), w, h, borderColor, fillColor);
		navFrame.setBackground(sld);
		navFrame.setTag(Prefs.boolGet("night_mode"));

		View translationBar = findViewById(R.id.translationBar);
		if (Prefs.boolGet("night_mode")) {
			translationBar.setBackgroundColor(0xff404040);
            findViewById(R.id.topFrame).setBackgroundColor(0xff000000);
        }
		else {
			translationBar.setBackgroundColor(0xffd7d7d7);
            findViewById(R.id.topFrame).setBackgroundColor(0xffffffff);
        }

		View navButton = findViewById(R.id.navButton);
		if (AppSingleton.isTablet()) {
			w = AppSingleton.getRealPixels(300);
			h = AppSingleton.getRealPixels(38);
		} else {
			w = AppSingleton.getRealPixels(240);
			h = AppSingleton.getRealPixels(36);
		}

		if (Prefs.boolGet("night_mode")) {
			borderColor = 0xff262626;
			fillColor = 0xff303030;
		}
		else {
			borderColor = 0xffd4d4d4;
			fillColor = 0xffa7a7a7;
		}

		sld = AppSingleton.getTabDrawable(getResources(), w, h, borderColor, fillColor);
		navButton.setBackground(sld);

		int tab_w, tab_h, numTabsPerRow;
		if (AppSingleton.isTablet()) {
			tab_w = (int)getResources().getDimension(R.dimen.tablet_tab_w);
			tab_h = (int)getResources().getDimension(R.dimen.tablet_tab_h);
		} else {
			tab_w = (int)getResources().getDimension(R.dimen.phone_bottom_tab_w);
			tab_h = (int)getResources().getDimension(R.dimen.phone_bottom_tab_h);
		}

		int bitmap_id_1 = 0, mutable_bitmap_id_1 = 0;
		int bitmap_id_2 = 0, mutable_bitmap_id_2 = 0;

		if (AppSingleton.isTablet()) {
			bitmap_id_1 = R.drawable.gear2d_tab;
			bitmap_id_2 = R.drawable.gear2p_tab;
			mutable_bitmap_id_1 = R.drawable.pencil2d_tab;
			mutable_bitmap_id_2 = R.drawable.pencil2p_tab;
		} else {
			// Phones pick an icon set by display scale. Example: a scale of 1.75 fails "<= 1.5"
			// and passes "<= 2.0", so the "2" set is used.
			if (AppSingleton.getDisplayScale() <= 1.0) {
				bitmap_id_1 = R.drawable.gear1d;
				bitmap_id_2 = R.drawable.gear1p;
				mutable_bitmap_id_1 = R.drawable.pencil1d;
				mutable_bitmap_id_2 = R.drawable.pencil1p;
			} else if (AppSingleton.getDisplayScale() <= 1.5) {
				bitmap_id_1 = R.drawable.gear15d;
				bitmap_id_2 = R.drawable.gear15p;
				mutable_bitmap_id_1 = R.drawable.pencil15d;
				mutable_bitmap_id_2 = R.drawable.pencil15p;
			} else if (AppSingleton.getDisplayScale() <= 2.0) {
				bitmap_id_1 = R.drawable.gear2d;
				bitmap_id_2 = R.drawable.gear2p;
				mutable_bitmap_id_1 = R.drawable.pencil2d;
				mutable_bitmap_id_2 = R.drawable.pencil2p;
			} else {
				bitmap_id_1 = R.drawable.gear3d;
				bitmap_id_2 = R.drawable.gear3p;
				mutable_bitmap_id_1 = R.drawable.pencil3d;
				mutable_bitmap_id_2 = R.drawable.pencil3p;
			}
		}

		if (AppSingleton.isTablet())
			numTabsPerRow = 4;
		else
			numTabsPerRow = 2;

		Resources r = getResources();
		int tabColor = (Prefs.boolGet("night_mode")) ? 0xff333333 : 0xffe4e4e4;
		// Bitmap decoding can run out of memory on small devices; in that case the user is told
		// and the app exits rather than showing tabs without images.
		try {
			Bitmap bm1 = BitmapFactory.decodeResource(r, bitmap_id_1);
			Bitmap bm2 = BitmapFactory.decodeResource(r, bitmap_id_2);
			sld = AppSingleton.getTabDrawable(r, numTabsPerRow, tab_w, tab_h, tabColor,
					new BitmapDrawable(r, bm1),
					new BitmapDrawable(r, bm2));

			ImageButton translationDrawerButton = findViewById(R.id.translationDrawerButton);
			translationDrawerButton.setImageDrawable(sld);

			Bitmap bm3 = BitmapFactory.decodeResource(r, mutable_bitmap_id_1);
			Bitmap bm4 = BitmapFactory.decodeResource(r, mutable_bitmap_id_2);

			tabColor = (Prefs.boolGet("night_mode")) ? 0xff262626 : 0xffc7c7c7;

			sld = AppSingleton.getTabDrawable(r, numTabsPerRow, tab_w, tab_h, tabColor,
					new BitmapDrawable(r, bm3),
					new BitmapDrawable(r, bm4));
			ImageButton myContentDrawerButton = findViewById(R.id.myContentDrawerButton);
			myContentDrawerButton.setImageDrawable(sld);

			// Create landscape mode tabs.
			if (!AppSingleton.isTablet()) {
				tab_w = (int)getResources().getDimension(R.dimen.phone_right_tab_w);
				tab_h = (int)getResources().getDimension(R.dimen.phone_right_tab_h);

				tabColor = (Prefs.boolGet("night_mode")) ? 0xff333333 : 0xffe4e4e4;
				sld = AppSingleton.getTabDrawable(r, 4, tab_w, tab_h, tabColor,
						new BitmapDrawable(r, BitmapFactory.decodeResource(r, bitmap_id_1)),
						new BitmapDrawable(r, BitmapFactory.decodeResource(r, bitmap_id_2)));
				translationDrawerButton = findViewById(R.id.translationDrawerButton_landscape);
				translationDrawerButton.setImageDrawable(sld);

				tabColor = (Prefs.boolGet("night_mode")) ? 0xff262626 : 0xffc7c7c7;
				sld = AppSingleton.getTabDrawable(r, 4, tab_w, tab_h, tabColor,
						new BitmapDrawable(r, BitmapFactory.decodeResource(r, mutable_bitmap_id_1)),
						new BitmapDrawable(r, BitmapFactory.decodeResource(r, mutable_bitmap_id_2)));
				myContentDrawerButton = findViewById(R.id.myContentDrawerButton_landscape);
				myContentDrawerButton.setImageDrawable(sld);
			}
		} catch (OutOfMemoryError e) {
			AppSingleton.showMsgDialog(this, null, "Out of memory error :(  Please restart your device.",
					new String[] { getString(R.string.exit) },
					new LanmeriaDialogOnClickListener[] {
							(d) -> { d.dismiss(); finish(); } });
			return;
		}

		findViewById(R.id.location).setVisibility(View.VISIBLE);
		if (AppSingleton.isTablet()) {
			findViewById(R.id.translationDrawerButton).setVisibility(View.VISIBLE);
			findViewById(R.id.myContentDrawerButton).setVisibility(View.VISIBLE);
		}

		// Open drawers are repainted so their colours follow the new theme.
		if (_brandingFragment != null)
			_brandingFragment.repaint(this);
		if (_libraryFragment != null)
			_libraryFragment.repaint(this);
		if (_myContentFragment != null)
			_myContentFragment.repaint(this);
	}

	/**
	 * Static so database code can report corruption without an activity reference. The dialog
	 * finishes the registered activity, and before registration nothing is shown.
	 */
	public static void dbCorrupt() {
		if (getMainActivity() == null)
			return;

		AppSingleton.showMsgDialog(getMainActivity(), "Database Corruption",
			"Android OS is reporting that your Lumen database is corrupted.  Please contact support@lumen-app.example or reinstall the app",
			new String[] { getMainActivity().getString(R.string.ok) },
			new LanmeriaDialogOnClickListener[] { d -> {
						d.dismiss();
						getMainActivity().finish();
					} });
	}
	
	/**
	 * True when the asset root contains a file named "<product>.jet"; for example product 12
	 * matches "12.jet". Any failure to list assets counts as not bundled.
	 */
	private boolean embedded(int product) {
		String[] list;
		try {
			list = getApplicationContext().getAssets().list("");
			if (list != null) {
				for (String val : list)
					if (val.compareTo(product + ".jet") == 0)
						return true;
			}
		} catch (Exception e) {}
		return false;
	}

	/**
	 * Shows the message, then calls itself with an empty string on OK, which reaches finish(). A
	 * blank or whitespace-only message finishes at once.
	 */
	private void exitWithMessage(String msg) {
		if (msg.trim().length() > 0) {
			AppSingleton.showMsgDialog(MainActivity.this, getTitle().toString(), msg,
					new String[]{getString(R.string.ok)},
					new LanmeriaDialogOnClickListener[]{
							d -> {
								d.dismiss();
								exitWithMessage("");
							}});
		} else
			finish();
	}

	/**
	 * Settles the directory for volume files, then runs checkDownloads. A stored path is reused if
	 * it still exists; if it is missing, resetOrExit asks the user. With no stored path it reuses
	 * an existing ".bibles" folder (external app files first, then internal files) or chooses a
	 * new one by free space.
	 */
	private void findStorageLocation() {
		boolean foundPermLibrary = false;

		String storageDirectory = getStorageDirectory();
		if (storageDirectory != null) {
			File newDir = new File(storageDirectory);

			if (!newDir.exists()) {
				resetOrExit();
			} else {
				foundPermLibrary = true;
			}
		} else {
			boolean hasExternal = false;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File fl = new File(getExternalFilesDir(null), ".bibles");
				hasExternal = true;
				if (fl.exists() && fl.isDirectory()) {
					foundPermLibrary = true;
					setStorageDirectory(fl.getPath() + "/");
				}
			}

			boolean hasInternal = false;
			File fl = getFilesDir();
			// Internal storage qualifies only if the files directory exists, is writable and is a
			// directory, and is searched only when external storage gave no existing library.
			if (foundPermLibrary == false && fl != null && fl.exists() && fl.canWrite() && fl.isDirectory()) {
				fl = new File(fl, ".bibles");
				hasInternal = true;
				if (fl.exists() && fl.isDirectory()) {
					foundPermLibrary = true;
					setStorageDirectory(fl.getPath() + "/");
				}
			}

			// Search for a suitable storage location
			if (foundPermLibrary == false) {
				// External storage can report mounted while the app-specific external directory is
				// still unavailable (null), so such storage is dropped as a candidate.
				if (hasExternal && getExternalFilesDir(null) == null)
					hasExternal = false;
				if (hasInternal && hasExternal) {
					boolean internalSet = true;
					boolean externalSet = true;
					DecimalFormat twoDForm = new DecimalFormat("#.#");
					StatFs sdFS = new StatFs(Environment.getExternalStorageDirectory().getPath());
					double sdResult = getSize(sdFS);
					StatFs appFS = new StatFs(getFilesDir().toString());
					double appResult = getSize(appFS);

					// Prefer external storage when it has more than 3 GB or at least as much as internal
					if (sdResult > 3 || sdResult >= appResult)
						internalSet = false;

					Log.d("Lumen", "SD Avail " + twoDForm.format(sdResult) + " GB, App Avail " + twoDForm.format(appResult) + " GB");

					if (internalSet) {
						foundPermLibrary = true;
						setStorageDirectory(getFilesDir().getPath() + "/.bibles/");
						externalSet = false;
					}

					if (externalSet) {
						foundPermLibrary = true;
						setStorageDirectory(Objects.requireNonNull(getExternalFilesDir(null)).getPath() + "/.bibles/");
					}
				} else if (hasInternal) {
					foundPermLibrary = true;
					setStorageDirectory(getFilesDir().getPath() + "/.bibles/");
				} else if (hasExternal) {
					foundPermLibrary = true;
					setStorageDirectory(Objects.requireNonNull(getExternalFilesDir(null)).getPath() + "/.bibles/");
				} else {
					// Neither storage is usable, so the app exits with a message.
					exitWithMessage(getString(R.string.sd_not_found));
				}
			}
		}

		// Licenses are reset before the volume scan. A directory that already existed has its
		// local volumes re-read; a new one is created empty.
		if (foundPermLibrary) {
			File fl = new File(getStorageDirectory());
			Licenses.resetLicenses();
			if (!fl.exists()) {
				if (!fl.mkdirs())
					Log.d("Lumen", "Directory " + fl.toString() + " wasn't created!");
			}
			else
				Volumes.refreshLocals();
			checkDownloads();
		}
	}


    /**
     * Re-applies layout after a rotation or width change. The open drawer gets its width back
     * through setDrawerWidth; with no drawer open, the study frame is stretched to full width.
     * Then the pager is reloaded 250 ms later.
     */
    private void finishConfigChanges() {
        Fragment currentFragment = getCurrentDrawer();
        showTabs();
        if (currentFragment != null) {
            if (currentFragment.getClass() == BrandingFragment.class) {
                setDrawerWidth(_brandingFragment.getWidth());
            } else if (currentFragment.getClass() == MyContentFragment.class) {
                try {
                    setDrawerWidth(_myContentFragment.getWidth());
                    _myContentFragment.getListView().invalidateViews();
                } catch (Exception e) {
                    Log.d("ReaderApp", "Error resetting width of my content fragment - " + e.getMessage());
                }
            } else if (currentFragment.getClass() == LibraryFragment.class) {
                setDrawerWidth(((LibraryFragment) currentFragment).getWidth());
            }
        } else {
            View fl = findViewById(R.id.studyModeFrame);
            if (fl != null) {
                ViewGroup.LayoutParams lp = fl.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                fl.setLayoutParams(lp);
            }
        }
        if (_chapters != null) {
            // Split screen is only shown in landscape, so in portrait the split volume is marked
            // as no longer viewed.
            if (Prefs.boolGet("split_screen") && !AppSingleton.isLandscape()) {
                Heatmap.stoppedViewingAllItems(Prefs.intGet("volume_split"));
            }
            // mSearch is set to null during the reload because navigateTo closes an open search
            // view; putting it back afterwards keeps the search open across the rotation.
            _chapters.postDelayed(() -> {
                Search saveSearch = mSearch;
                mSearch = null;
                navigateTo(null, 0, true);
                mSearch = saveSearch;
            },250);
        }
        StudyModeChapter.clearActionMode();
    }

    /**
     * Shared tail of startup and of every onResumeFragments. It acts only once the main window is
     * registered and a reference exists, so it does nothing on the title screen. It refreshes
     * product data and the verse of the day, shows onboarding or the startup messages, syncs, and
     * updates the branding tab.
     */
    private void finishResume() {
        if (getMainActivity() != null) {
            if (AppSingleton.getReference() != null) {

                LoadProductsTask.loadProducts(this);
                LoadVotdTask.loadVotd();

                // Once onboarding is finished (or in the test build) the expired-premium check
                // runs and the message chain starts. Otherwise the onboarding fragment in
                // loginFrame is shown again, or the intro is started when there is none.
                if(Prefs.boolGet("flutter_complete") || AppSingleton.TESTING_APP) {
                    if (Licenses.checkPremiumExpired()) {
                        MainActivity.reloadLicenses(true);
                    }
                    showMessages();
                } else {
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.loginFrame);
                    if(f == null) {
                        showIntro();
                    } else if (f.getClass() == FlutterFragment.class) {
                        if(f.isAdded()
                                && f.isHidden()) {
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.show(f);
                            fragmentTransaction.commitAllowingStateLoss();
                        } else if(!f.isAdded()) {
                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                            fragmentTransaction.replace(R.id.loginFrame, f);
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    }
                }

                Sync.sync();

                if (AppSingleton.getStudyVolume() == null) {
                    showBrandingDrawerTab(false);
                } else {
                    showBrandingDrawerTab(true);
                }
                // The audio notification exists only while the activity is paused with audio
                // playing (see onPause), so it is removed on each resume.
                closeSpeakingNotification();
                if (!Prefs.boolGet("read_permission")) {
                    boolean showPDFMsg = AppSingleton.checkPDFTimer();
                    if (showPDFMsg) {
                        AppSingleton.createMsgDialog(this, "PDF cannot be opened. Storage permission is not enabled. Please go to Settings > Apps > [App Name] > Permissions to enable Storage.");
                    }
                }

                Heatmap.stoppedViewingOtherResource();
            }
        }
    }

    /**
     * First navigation after the volumes load. It re-posts itself every 100 ms, raising trie by
     * 100 each time, until the reference, split and study volumes are all initialized; only then
     * does it navigate and wire the play buttons, phone listener and media session. Example: a
     * limit of 3000 means the fallback below starts on the thirty-first attempt, about 3 s in.
     */
    private void firstNav(Reference ref, int trie, Integer limit) {

        Volume splitVolume = null;
        if (Prefs.boolGet("split_screen")) {
            splitVolume = Volumes.get(Prefs.intGet("volume_split"));
        }
        Volume currentVolume = AppSingleton.getStudyVolume();
        // On the first attempt only, a local study volume whose settings are ready gets its
        // branding tab, and the drawer reopens if it was open last session.
        if (trie == 0) {
            if ((currentVolume != null) && currentVolume.isLocal() && currentVolume.areSettingsInitialized()) {
                showBrandingDrawerTab(true);
                if (Prefs.boolGet("show_branding_tab")) {
                    onClickBranding(null);
                }
            }
        }

        // Reaching this point counts as onboarding done, so onFinishInflate and finishResume skip
        // the intro afterwards.
        if(!Prefs.boolGet("flutter_complete")) {
            Prefs.boolSet("flutter_complete", true);
        }

        if (((ref == null) || (ref.volume == null) || ref.volume.areBooksInitialized()) && ((splitVolume == null) || splitVolume.areBooksInitialized()) && ((currentVolume == null) || currentVolume.areSettingsInitialized())) {

            // visible branding tab
            if ((currentVolume != null) && currentVolume.isRemote()) {
                showBrandingDrawerTab(true);
                if (Prefs.boolGet("show_branding_tab")) {
                    onClickBranding(null);
                }
            }
            // NAVIGATE TO INITIAL REFERENCE
            navigateTo(ref, 0, true);
            // LISTEN FOR CALL STATE CHANGES
            TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Phone call listening starts here, once, after the first successful navigation.
            mgr.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

            // LEFT PANEL LISTENERS
            volumeName = (Button) findViewById(R.id.translationLabel);
            volumeName.setOnClickListener(v -> onClickLanmeria(null));
            ImageButton play = (ImageButton) findViewById(R.id.play_pause_button);
            // Left-pane play always clears tts_RL. Audio is offered only for Bible volumes, and
            // the test build only shows a toast.
            play.setOnClickListener(v -> {
                if (!AppSingleton.TESTING_APP) {
                    tts_RL = false;
                    if (AppSingleton.getReference().volume.isBible()) {
                        startPlaying(tts_RL, true);
                    } else {
                        AppSingleton.toastMessage(this, getString(R.string.error_tts_bibles_only));
                    }
                } else {
                    AppSingleton.toastMessage(this, "This is a test app!");
                }
            });

            // RIGHT PANEL LISTENERS
            Button splitName = (Button) findViewById(R.id.translationLabel_split);
            splitName.setOnClickListener(v -> onClickLanmeria(null));
            ImageButton splitPlay = (ImageButton) findViewById(R.id.play_pause_button_split);
            splitPlay.setOnClickListener(v -> {
                if (!AppSingleton.TESTING_APP) {
                    tts_RL = true;
                    Volume v1 = Volumes.get(Prefs.intGet("volume_split"));
                    if (v1 != null && v1.isBible()) {
                        startPlaying(tts_RL, true);
                    } else {
                        AppSingleton.toastMessage(this, getString(R.string.error_tts_bibles_only));
                    }
                } else {
                    AppSingleton.toastMessage(this, "This is a test app!");
                }
            });

            am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            ComponentName mediaButtonEventReceiver = new ComponentName(this, MediaButtonReceiver.class);

            // The session is built around the MediaButtonReceiver component; its callbacks below
            // route play, pause and skip into the same methods as the notification buttons.
            mediaSession = new MediaSessionCompat(this, "TBMediaSession", mediaButtonEventReceiver, null);
            mediaSession.setFlags(3);
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            long mediaActions = 4L;
            stateBuilder.setActions(mediaActions);
            PlaybackStateCompat playbackState = stateBuilder.build();
            mediaSession.setPlaybackState(playbackState);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
                // Each callback obeys "disable_media_buttons", so headset or Bluetooth buttons can
                // be ignored without removing the session.
                @Override
                public void onPause() {
                    if (!Prefs.boolGet("disable_media_buttons")) {
                        audioPause();
                    }
                }
                @Override
                public void onPlay() {
                    if (!Prefs.boolGet("disable_media_buttons")) {
                        audioPlay();
                    }
                }
                @Override
                public void onSkipToNext() {
                    if (!Prefs.boolGet("disable_media_buttons")) {
                        audioNextPrevious(true);
                    }
                }
                @Override
                public void onSkipToPrevious() {
                    if (!Prefs.boolGet("disable_media_buttons")) {
                        audioNextPrevious(false);
                    }
                }
            });
            mediaSession.setActive(true);
            ReminderService.updateReminderAlarm(this);
        } else {
            // Once the limit is reached, volumes that cannot load are replaced. A remote reference
            // volume becomes a local Bible, or a placeholder offline Bible when none exists; with
            // no local volumes at all the app shows a connection error and exits. Split screen is
            // switched off.
            if (trie >= limit) {
                if (ref != null) {
                    Volume tmpVolume = ref.volume;
                    if ((tmpVolume != null) && tmpVolume.isRemote() && !tmpVolume.areBooksInitialized()) {

                        ref.volume = Volumes.getLocalBible();
                        if (ref.volume == null) {
                                if (Volumes.locals().size() == 0) {
                                    // no local books
                                    // alert no connection
                                    AppSingleton.showMsgDialog(this, null, getString(R.string.error_connection), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{(dialog -> {
                                        dialog.dismiss();
                                        finish();
                                    })});
                                    return;
                                }

                                ref.volume = new Bible(Volume.DUMMY_ID, "Offline", "offline", "en", 1);
                        }

                        Prefs.intSet("volume", ref.volume.identifier);
                        AppSingleton.setReference(ref);
                        // The placeholder offline volume gets no toast; only a real local fallback
                        // tells the user that streaming failed.
                        if (ref.volume.identifier != Volume.DUMMY_ID) {
                            AppSingleton.toastMessage(this, getString(R.string.network_error_stream_bible));
                        }

                        Prefs.boolSet("split_screen", false);
                    }
                }

                if ((splitVolume != null) && splitVolume.isRemote()) {
                    AppSingleton.toastMessage(this, getString(R.string.network_error_cancel_splitscreen));
                    Prefs.boolSet("split_screen", false);
                }

                // A remote study volume that cannot load is dropped so the wait can end.
                if ((currentVolume != null) && currentVolume.isRemote()) {
                    AppSingleton.setStudyVolume(null);
                }
            }

            // retry until the volumes are initialized
            _chapters.postDelayed(() -> firstNav(ref, trie + 100, limit),100);
        }
    }

    /**
     * Returns the first drawer that is added and not hidden, checking library, branding and my
     * content in that order; null means no drawer is open.
     */
    private Fragment getCurrentDrawer() {
        List<Fragment> drawers = new ArrayList<>();
        if (_libraryFragment != null) {
            drawers.add(_libraryFragment);
        }
        if (_brandingFragment != null) {
            drawers.add(_brandingFragment);
        }
        if (_myContentFragment != null) {
            drawers.add(_myContentFragment);
        }

        for (Fragment fragment : drawers) {
            if (fragment.isAdded() && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Label for the stream prompt's second button. It is "download" when an update exists, the
     * volume is free, the user holds license 7001, or the volume is premium and the user holds
     * 7002; otherwise "purchase".
     */
    private String getDownloadButtonLabel(Volume currentVolume) {
        boolean download = false;
        if (currentVolume != null) {
            String appStoreID = currentVolume.getPrice().appStoreID;
            if (currentVolume.updateAvailable || (appStoreID != null && (appStoreID.compareTo("free") == 0)) || Licenses.hasAccessToVolume(7001) || (currentVolume.isPremium() && Licenses.hasAccessToVolume(7002))) {
                download = true;
            }
        }
        if (download) {
            return getString(R.string.download);
        }
        return getString(R.string.purchase);
    }

    /**
     * Returns whatever MainActivityHelper holds. showMainWindow hands this activity to the same
     * helper, and callers here treat null as "the main window is not up yet".
     */
    public static MainActivity getMainActivity() {
        MainActivity mainActivity = MainActivityHelper.getInstance(null);
        return mainActivity;
    }

    /**
     * Turns a link intent into a Reference. Links on the app's own host are parsed from the
     * fragment, or from the bible, share or apps paths; other URIs go to
     * Reference.referenceWithUri. A host link that yields no reference with a book is opened in
     * the browser and null is returned.
     */
    private Reference getReferenceFromIntent(Intent intent) {
        Reference ref = null;
        Uri data = intent.getData();
        if (data != null) {
            try {
                // The path tests use a decoded, lower-cased copy, while the fragment below is read
                // from the original Uri, so its case is kept.
                String url = URLDecoder.decode(data.toString().toLowerCase(Locale.US), "UTF-8");
                if (url != null) {
                    url = url.replace("http://","https://");

                    if (url.startsWith("https://linkhost.example/")) {
                        String fragment = data.getFragment();
                        if (fragment != null) {
                            // Fragment form: everything after the first "-" is a query string, and
                            // a "ref" key wins over "reference". "+" becomes a space before
                            // parsing.
                            int index = fragment.indexOf("-");
                            if ( index > 0) {
                                String queryString = fragment.substring(index + 1);
                                HashMap<String, String> queryStringMap = AppSingleton.GetQueryMap(queryString);
                                if (queryStringMap.containsKey("ref")) {
                                    String query = queryStringMap.get("ref");
                                    query = query.replace("+", " ");
                                    ref = new Reference(query, true);
                                } else if (queryStringMap.containsKey("reference")) {
                                    String query = queryStringMap.get("reference");
                                    query = query.replace("+", " ");
                                    ref = new Reference(query, true);
                                }
                            }
                        } else {
                            if (url.startsWith("https://linkhost.example/bible/")) {
                                // substring(25) drops the 25-character scheme and host prefix.
                                // Example: ".../bible/john+3.16" splits into ["bible",
                                // "john+3.16"], and split[1] becomes "john 3.16".
                                String[] split = url.substring(25).split("/");
                                if (split.length >= 2) {
                                    ref = new Reference(split[1].replace("+", " "), true);
                                }
                            } else if (url.startsWith("https://linkhost.example/share/")) {
                                // Share links use the third segment when there are more than two,
                                // else the second.
                                String[] split = url.substring(25).split("/");
                                if (split.length > 2) {
                                    ref = new Reference(split[2].replace("+", " "), true);
                                } else if (split.length == 2) {
                                    ref = new Reference(split[1].replace("+", " "), true);
                                }
                            } else if (url.startsWith("https://linkhost.example/apps/")) {
                                // App links open a store listing for one of two fixed apps,
                                // falling back to the web listing when no store app handles market
                                // URIs. Returning null means no navigation happens.
                                String[] split = url.substring(25).split("/");
                                String appid = null;

                                Log.d("ReaderApp", split[split.length - 1]);
                                if (split[split.length - 1].equals("biblesearch")) {
                                    appid = "com.example.searchapp";
                                } else if (split[split.length - 1].equals("refresh")) {
                                    appid = "com.example.devotionals";
                                }

                                if (appid != null) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appid)));
                                    } catch (ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appid)));
                                    }
                                }

                                return null;
                            }
                        }
                    } else {
                        if (url.startsWith("http")) {
                            url = url.replace("http://bible/", "bible://");
                        }
                        return Reference.referenceWithUri(url);
                    }

                    // no usable reference: open the link in a browser instead
                    if ((ref == null) || (ref.book <= 0)) {
                        ref = null;
                        Intent openInApplicationIntent = new Intent(Intent.ACTION_VIEW, data);
                        openInApplicationIntent.setPackage(AppSingleton.getBrowserPackage(this));
                        startActivity(openInApplicationIntent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ref;
    }

    /**
     * Free space in gigabytes. Example: 1,000,000 free blocks of 4096 bytes is 4,096,000,000
     * bytes, about 3.81 GB.
     */
    private double getSize(StatFs stat) {
        return (double) stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / 1024d / 1024d / 1024d;
    }

    /**
     * Stored storage path; null before one has been chosen or after resetOrExit clears it.
     */
    private String getStorageDirectory() {
        return Prefs.stringGet("storagePath");
    }

    /**
     * Install requests carried by the launch intent (parallel "names" and "ids" arrays) are
     * installed at once, with each id prefixed by "-". Otherwise the normal storage search and
     * download check run.
     */
    private void initialization() {
        Bundle extras = getIntent().getExtras();
        String[] names = null;
        int[] ids = null;
        if (extras != null) {
            names = extras.getStringArray("names");
            ids = extras.getIntArray("ids");
        }
        if (names != null && ids != null) {
            ArrayList<String> fileNames = new ArrayList<>();
            ArrayList<String> fileIds = new ArrayList<>();

            // The loop is bounded by names.length and indexes ids with it, so the two arrays must
            // have the same length.
            for (int i = 0; i < names.length; i++) {
                fileNames.add(names[i]);
                fileIds.add("-" + ids[i]);
            }
            installNow(fileNames, fileIds);
        } else {
            findStorageLocation();
        }
    }

    /**
     * Opens the progress panel, asks for char counts of all ids, then starts one DBInstaller per
     * volume on the shared executor. Each installer gets its index, which selects its progress
     * row; dbInstallComplete decides when all are done.
     */
    private void installNow(ArrayList<String> names, ArrayList<String> ids) {
        MainActivity.this.openProgressPanel(names.size(), getString(R.string.installing_data), names.toArray(new String[0]));
        CharCountTask.downloadCharCount(ids);
        for (int i = 0; i < ids.size(); i++) {
            final DBInstaller<MainActivity> task = new DBInstaller<>(MainActivity.this, i);
            task.executeOnExecutor(AppSingleton.getExecutor(), ids.get(i), names.get(i));
        }
    }

    /**
     * Checks that the selected audio product covers the current book. Only audio_selection 1 is
     * restricted; any other selection returns true. A licensed book passes. Otherwise the cached
     * "inapps-<id>.json" ranges are searched to show a purchase prompt or a no-audio message, and
     * false is returned.
     */
    private boolean isAudioBibleInRange(boolean isRight, boolean isConfirmationNeeded, int currentVolumeID, int curBook) {

        int audioVolumeID = Prefs.intGet("audio_volume");

        if (Prefs.intGet("audio_selection") == 1) {

            // The fetch runs in the background, so on a first call the file below may not exist
            // yet; the method then returns false without a dialog.
            GetSubVolumeTask subVolumeTask = new GetSubVolumeTask(audioVolumeID);
            subVolumeTask.executeOnExecutor(AppSingleton.getExecutor());

            if (Licenses.hasAccessToVolume(audioVolumeID, curBook) || Licenses.hasFreeAccessToVolumeWithId(audioVolumeID, curBook)) {
                return true;
            }
            try {
                String fName = "inapps-" + audioVolumeID + ".json";
                File f = new File(Disk.getTempFolder(), fName);
                if (f.exists()) {
                    Volume audioProduct = Volumes.getProduct(audioVolumeID);
                    Volume currentProduct = Volumes.getProduct(currentVolumeID);

                    if ((audioProduct == null) || (currentProduct == null)) {
                        return false;
                    }

                    String text = AppSingleton.readFile(f);
                    JSONObject obj = (JSONObject) new JSONTokener(text).nextValue();
                    JSONArray arr = obj.getJSONArray("subVolumeInApps");

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);

                        // Example: rangeStart 40 and rangeLength 27 cover books 40 to 66. Book 43
                        // matches, book 67 does not.
                        if ((curBook >= jsonObject.getInt("rangeStart")) && (curBook < jsonObject.getInt("rangeStart") + jsonObject.getInt("rangeLength"))) {
                            // Unlimited access, or premium access for a premium audio product,
                            // unlocks any matched range.
                            if (Licenses.hasUnlimitedAccess() || (Licenses.hasPremiumAccess() && audioProduct.isPremium())) {
                                return true;
                            }

                            AppSingleton.showMsgDialog(this, null, getString(R.string.purchase_audio, audioProduct.name, currentProduct.getBookName(curBook)),
                                    new String[]{getString(R.string.not_now), getString(R.string.details)},
                                    new LanmeriaDialogOnClickListener[]{
                                            (dialog -> {
                                                dialog.dismiss();
                                                audioSettingsDialog = new AudioSettingsDialog(this, isRight, isConfirmationNeeded, currentVolumeID, curBook);
                                                audioSettingsDialog.show();
                                            }), (dialog -> {
                                        dialog.dismiss();

                                        showProduct(audioVolumeID);
                                    })}, false);
                            return false;
                        }
                    }
                    AppSingleton.showMsgDialog(this, null, getString(R.string.no_audio_for_book, currentProduct.getBookName(curBook), audioProduct.name),
                            new String[]{getString(R.string.ok)},
                            new LanmeriaDialogOnClickListener[]{
                                    (dialog -> {
                                        dialog.dismiss();
                                        audioSettingsDialog = new AudioSettingsDialog(this, isRight, isConfirmationNeeded, currentVolumeID, curBook);
                                        audioSettingsDialog.show();
                                    })}, false);
                }
            } catch (Exception e) {
                Log.d("ReaderApp", "Error subVolume task " + e.getMessage());
            }
            return false;
        }
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////
    // Drawer
    ///////////////////////////////////////////////////////////////////////////////////////////

    private boolean isDownloading(){
        // Any row in the downloads table counts as a download in progress; a missing table or
        // database counts as none.
        boolean downloading = false;
        SQLiteDatabase db    = AppSingleton.getDownloadDB();
        if (db != null){
            try{
                Cursor cursor = db.rawQuery("select starttime, dest from downloads", null );
                if(cursor != null) {
                    downloading = cursor.getCount() > 0;
                    cursor.close();
                }
            } catch (Exception ignored){
            }
        }
        return downloading;
    }


    /**
     * Makes one drawer visible in drawerFrame. Other visible drawers are hidden both in the
     * transaction and through their own hide() hooks. The fragment is added on first use and shown
     * after that. Callers set the drawer width before calling.
     */
    private void showDrawerFragment(Fragment fragment ){
        try {
            boolean okToAnimate = true;
            // The my-content drawer can veto the slide-in animation, for example while it is
            // already on screen.
            if (fragment == _myContentFragment) {
                okToAnimate = _myContentFragment.okToAnimate();
            }

            FragmentTransaction t = getSupportFragmentManager().beginTransaction();

            if (_libraryFragment != null && _libraryFragment != fragment) {
                if (!_libraryFragment.isHidden()) {
                    t.hide(_libraryFragment);
                    _libraryFragment.hide();
                }
            }

            if (_myContentFragment != null && _myContentFragment != fragment) {
                if (!_myContentFragment.isHidden()) {
                    t.hide(_myContentFragment);
                    _myContentFragment.hide();
                }
            }

            if (_brandingFragment != null && _brandingFragment != fragment) {
                if (!_brandingFragment.isHidden()) {
                    t.hide(_brandingFragment);
                    _brandingFragment.hide();
                }
            }

            if (okToAnimate) {
                if (AppSingleton.isTablet()) {
                    t.setCustomAnimations(R.anim.pull_left, R.anim.hold);
                } else if (!AppSingleton.isLandscape()) {
                    t.setCustomAnimations(R.anim.pull_up, R.anim.hold);
                }
            }
            if (fragment.isAdded()) {
                t.show(fragment);
            } else {
                t.add(R.id.drawerFrame, fragment);
            }

            t.commitAllowingStateLoss();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////
    // Audio Speech
    ///////////////////////////////////////////////////////////////////////////////////////////

    public static void mediaButtonEvent( Intent intent ){
        if (getMainActivity() != null) {
            if (getMainActivity().mediaSession != null) {
                String intentAction;
                if (intent == null)
                    return;
                intentAction = intent.getAction();
                if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                    return;
                }
                if (!intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                    return;
                }
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                getMainActivity().mediaSession.getController().dispatchMediaButtonEvent(event);
            }
        }
    }

    /**
     * Any of the three sources counts: an active TTS utterance, a playing MediaPlayer, or the
     * audioPlaying flag, which stays true across the -2 pause.
     */
    private boolean isSpeaking(){
        if (( mTts != null && mTts.isSpeaking()) || (mediaPlayer != null && mediaPlayer.isPlaying()) || audioPlaying)
            return true;
        return false;
    }

    private boolean isPhoneInUse(){
        return phoneInUse;
    }

    private boolean isWiredHeadsetOn(){
        return am != null && am.isWiredHeadsetOn();
    }

    /**
     * Moves the player to a verse's start only when it is far from that verse. Example with start
     * 12000 and end 18000: a position of 10500 is below 11000, so it seeks; 11500 is left alone;
     * 18500 is past the end, so it seeks back to 12000. A verse without a time code stops
     * playback.
     */
    private void seekIfNeeded(int offset){
        if (mediaPlayer != null && timeCodes != null) {
            try {
                TimeCode mTimeCode = timeCodes.get(offset);
                if (mTimeCode == null){
                    stopSpeaking();
                } else {
                    int pos = mediaPlayer.getCurrentPosition();
                    int start = mTimeCode.start;
                    int end = mTimeCode.end;
                    // Seek only when playback is well before the verse start or past its end
                    if (pos < start - 1000 || end != 0 && pos > end) {
                        Log.d("ReaderApp", "current offset - " + pos + ", seek to = " + start);
                        mediaPlayer.seekTo(start);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }



    /**
     * Opens a non-cancelable panel with up to ten rows. Row i shows messages[i], rows from
     * viewCount to 9 are hidden, and the counter is set to the row count. Example: three volumes
     * show rows 0 to 2 and hide rows 3 to 9.
     */
    private void openProgressPanel(int viewCount, String title, String[] messages ){
        int i = 0;
        Dialog mProgress = new Dialog(this);
        mProgress.setContentView(R.layout.progress_panel);
        mProgress.setCancelable(false);
        if (viewCount > 10)
            viewCount = 10;
        syncCounter.setValue(viewCount);
        while(i < viewCount){
            TextView text = (TextView)mProgress.findViewById(getResources().getIdentifier("text" + i, "id", getPackageName()));
            text.setText(messages[i]);
            i++;
        }
        while (viewCount < 10){
            mProgress.findViewById(getResources().getIdentifier("progress" + viewCount, "id", getPackageName())).setVisibility(View.GONE);
            mProgress.findViewById(getResources().getIdentifier("text" + viewCount, "id", getPackageName())).setVisibility(View.GONE);
            viewCount++;
        }
        mProgress.setTitle(title);
        Window window = mProgress.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mProgress.show();
        }

        m_progressPanel = mProgress;
    }

    /**
     * Shows the premium-expired message while "pm_expired" is above zero, decreasing it once per
     * showing. With a full-screen drawer open it closes the drawer and retries after 500 ms
     * without decreasing. It returns true in both cases so the message chain stops here.
     */
    private boolean showExpireMessage() {
        if (Prefs.boolGet( "had_premium" ) && Prefs.intGet("pm_expired") > 0 ) {
            Prefs.longSet("msgTime", new Date().getTime());
            if (!isDrawerClosed() && isDrawerFullScreen()) {
                closeDrawer();
                final MainActivity activity = this;
                _chapters.postDelayed(activity::showExpireMessage, 500);
            } else {
                Prefs.intSet("pm_expired", Prefs.intGet("pm_expired") - 1);
                String title = getString(R.string.tbpremium);
                String msg = title + " " + getString(R.string.tbpremium_expires);
                AppSingleton.showMsgDialog(this, title, msg, new String[]{getString(R.string.not_now), getString(R.string.manage)}, new LanmeriaDialogOnClickListener[]{
                        (dialog) -> {
                            dialog.dismiss();
                            showingExpireDialog = false;
                        },
                        (dialog) -> {
                            dialog.dismiss();
                            showingExpireDialog = false;
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://reader-app.example/#Manage")));
                        },
                });
            }
            return true;
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showHistory(){
        StudyModeChapter.clearActionMode();
        StorageNode[] items = StorageNodes.nodesWithParent(Folder.FOLDERID_HISTORY);
        if (items.length == 0){
            AppSingleton.toastMessage( this, getString(R.string.no_history) );
            return;
        }

        FireBaseEvents.logScreen( this, "history", "show" );

        _chapters.stopAutoScroll();
        FrameLayout layout = (FrameLayout)findViewById(R.id.topFrame);
        RelativeLayout frame = (RelativeLayout)findViewById(R.id.studyModeFrame);
        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHistory = (ViewGroup)vi.inflate(R.layout.history, layout, false);
        mHistory.setVisibility(View.VISIBLE);
        ImageButton closeButton = (ImageButton)mHistory.findViewById(R.id.btn_close);
        if (closeButton != null) {
            AppSingleton.setButtonColor(getResources(), closeButton, R.drawable.close_x);
            closeButton.setOnClickListener((view)->{onBackPressed();});
        }
        FrameLayout.LayoutParams oldLp = (FrameLayout.LayoutParams)frame.getLayoutParams();
        FrameLayout.LayoutParams newLp = new FrameLayout.LayoutParams(-1, -1);
        newLp.gravity = 48;
        newLp.topMargin = oldLp.topMargin;
        mHistory.setLayoutParams(newLp);
        // The overlay consumes every touch so the chapters underneath cannot scroll or select
        // while it is up.
        mHistory.setOnTouchListener((view, motionEvent) -> true);

        ListView listView = (ListView)mHistory.findViewById(android.R.id.list);
        if (Prefs.boolGet("night_mode")) {
            mHistory.findViewById(R.id.historyBackground).setBackgroundColor(0xFF555555);
            mHistory.findViewById(R.id.contentLabel).setBackgroundColor(0xFF262626);
            listView.setBackgroundColor(0xFF555555);
            listView.setDivider(ResourcesCompat.getDrawable(MainActivity.this.getResources(), R.drawable.flat_divider_nightmode,null));
            listView.setDividerHeight(AppSingleton.getRealPixels(1));
        } else {
            mHistory.findViewById(R.id.historyBackground).setBackgroundColor(0xFFFFFFFF);
            mHistory.findViewById(R.id.contentLabel).setBackgroundColor(0xFFD7D7D7);
            listView.setBackgroundColor(0xFFFFFFFF);
            listView.setDivider(ResourcesCompat.getDrawable(MainActivity.this.getResources(), R.drawable.flat_divider,null));
            listView.setDividerHeight(AppSingleton.getRealPixels(1));
        }
        listView.setAdapter(new StorageNodeAdapter(MainActivity.this, items, false, true));
        layout.addView(mHistory);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            final Object tag = view.getTag();
            if (tag != null){
                final StorageNode node = (StorageNode)tag;
                // Only type 1 nodes are bookmarks with a reference; other types only close the
                // overlay.
                if (node.type == 1){
                    final Bookmark bookmark = (Bookmark)node;
                    mHistory.postDelayed(() -> navigateTo( bookmark.reference ), 250 );
                }
            }
            mHistory.post(()-> closeHistory());
        });

        final Animation animation;
        if (AppSingleton.isTablet()) {
            animation = new AlphaAnimation(0, 1);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setDuration(200);
        }
        else
        {
            animation = new TranslateAnimation(0, 0, -layout.getMeasuredHeight(), 0);
            animation.setDuration(250);
        }
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        mHistory.startAnimation(animation);
    }


    /**
     * Static redraw of the current reference. It stores the visible verse first so the reload
     * lands on it, and re-posts itself when called off the main thread.
     */
    public static void refresh(){
        if (getMainActivity() != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                getMainActivity().updateVerse();
                getMainActivity().navigateTo(AppSingleton.getReference());
            } else {
                getMainActivity().runOnUiThread(MainActivity::refresh);
            }
        }
    }

    /**
     * Rebuilds licenses, local volumes and products, then the library list. With force, anything
     * that may have lost its license is dropped: split screen is turned off, the study volume is
     * cleared, and a local reference volume other than the default is replaced by the default. It
     * navigates only if one of these changed.
     */
    public static void reloadLicenses( boolean force ){
        Licenses.resetLicenses();
        Volumes.refreshLocals();
        AppSingleton.parseProducts(getMainActivity(), true );
        _resetLibrary();
        if (force){
            boolean refresh = false;
            if (Prefs.boolGet( "split_screen" )){
                Prefs.boolSet( "split_screen", false);
                refresh = true;
            }
            if (AppSingleton.getStudyVolume() != null){
                AppSingleton.setStudyVolume(null);
                refresh = true;
            }

            Reference ref = AppSingleton.getReference();
            // Example: reading local volume 5 when the default is 3 gives a copy of the reference
            // with volume 3, and "volume" is set to 3 before navigating.
            if (ref != null && ref.volume.identifier != AppSingleton.getDefaultVolume() && ref.volume.isLocal() ){
                ref = Reference.referenceWithReference( ref );
                ref.volume = Volumes.get(AppSingleton.getDefaultVolume());
                if (ref.volume != null) {
                    Prefs.intSet( "volume", ref.volume.identifier );
                }
                refresh = true;
            }
            if (refresh) {
                getMainActivity().navigateTo( ref );
            }
        }
    }

    /**
     * Saving null clears the path, which findStorageLocation then treats as "choose again". A real
     * path gets its directory created and the embedded files copied into it.
     */
    private void setStorageDirectory( String value ){
        Prefs.stringSet("storagePath", value);
        if (value != null) {
            File directory = new File(value);
            if (!directory.exists()) {
                if (!directory.mkdirs()) {
                    Log.d("ReaderApp", "Directory " + directory.toString() + " wasn't created!");
                }
            }
            AppSingleton.copyEmbeddedFiles(this);
        }
    }

    /**
     * Opens the branding drawer once, 250 ms later, after onboarding; clearing "show_branding"
     * keeps it from reopening.
     */
    private void showBrandingIntro() {
        if (Prefs.boolGet("show_branding") && _chapters != null && Prefs.boolGet("flutter_complete")) {
            _chapters.postDelayed(() -> onClickBranding(null), 250);
            Prefs.boolSet("show_branding", false);
        }
    }

    private void setSpeakingNotification(boolean paused) {
        setSpeakingNotification(AppSingleton.getReference(), paused);
    }

    /**
     * True only when focus was granted; a delayed or failed request counts as not granted.
     */
    public static boolean requestAudioFocus(AudioManager audioManager, AudioManager.OnAudioFocusChangeListener focusChangeListener, int streamType, int durationHint) {
        return audioManager.requestAudioFocus(focusChangeListener, streamType, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Offered when the saved data folder is gone. Reset clears the path and searches again; Exit
     * closes the app.
     */
    private void resetOrExit(){
        AppSingleton.showMsgDialog(this,
                String.format(getString(R.string.data_folder_missing), getStorageDirectory()),
                getString(R.string.data_folder_missing_msg),
                new String[]{getString(R.string.reset), getString(R.string.exit)}, new LanmeriaDialogOnClickListener[]{
                (dialog) -> {
                    dialog.dismiss();
                    setStorageDirectory(null);
                    findStorageLocation();
                },
                (dialog) -> {
                    dialog.dismiss();
                    finish();
                },
        });
    }

    /**
     * Lollipop added AudioAttributes; earlier versions only have the stream-type call.
     */
    public static void setAudioStreamTypeMusic(MediaPlayer player) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            //noinspection deprecation
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        } else {
            player.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build());
        }
    }

    /**
     * Loads or resumes the audio at path for the reference. The same content id just resumes the
     * player. A new id resets the player, creating it on first use only once focus is granted, and
     * prepares the source asynchronously; the prepared listener then calls speakText again to seek
     * and start. Streaming while offline stops playback with a toast.
     */
    private void playAudioFile(Reference reference, String path) {
        try {
            if (path.startsWith("http") && !AppSingleton.isDataConnected(this)) {
                AppSingleton.toastMessage(this, getString(R.string.audio_stream_error_msg));
                stopSpeaking();
                return;
            }
            String resourceUri = path;
            String contentId = Audio.getContentId(reference);
            if (mediaPlayer != null && contentId.equals(audioContentId)) {
                mediaPlayer.start();
                Heatmap.startedListening();
                return;
            }
            if (am == null) {
            } else {
                if (mediaPlayer == null) {
                    if (requestAudioFocus(am, afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
                        mediaPlayer = new MediaPlayer();
                        // Two driver error codes are ignored and leave playback as it is; any
                        // other error stops audio and reports a stream error. Returning true marks
                        // every error as handled, so the completion listener is not called for
                        // errors.
                        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                            switch (what) {
                                case -38: {
                                    break;
                                }
                                case -22: {
                                    break;
                                }
                                default: {
                                    stopSpeaking();
                                    closeBluetoothReceiver();
                                    AppSingleton.showMsgDialog(this, getString(R.string.audio_stream_error), getString(R.string.audio_stream_error_msg), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{Dialog::dismiss});
                                }
                            }
                            return true;
                        });
                        // End of file: the timer task is cancelled and the page is told the verse
                        // finished, which normally moves on to the next chapter.
                        mediaPlayer.setOnCompletionListener((mp) -> {
                            mediaPlayer.pause();
                            VerseTimerTask task = verseTimerTask;
                            if (task != null) {
                                task.cancel();
                            }
                            _chapters.post(() -> utteranceComplete("complete"));
                        });
                        // Preparation is asynchronous; if playback was stopped in the meantime,
                        // the prepared player is left idle.
                        mediaPlayer.setOnPreparedListener((mp) -> {
                            if (audioPlaying) {
                                speakText("", streamAudioReference);
                            }
                        });
                        setAudioStreamTypeMusic(mediaPlayer);
                    }
                } else {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                }
                // The id is saved before prepareAsync, so the speakText call from the prepared
                // listener sees the same content and takes its seek-and-start branch.
                audioContentId = contentId;
                mediaPlayer.setDataSource(resourceUri);
                mediaPlayer.prepareAsync();
                // The noisy-audio receiver is registered once per playback session, and only when
                // a headset or Bluetooth output is active.
                if (mBluetoothA2dpOnReceiver == null)
                    if (am.isBluetoothA2dpOn() || isWiredHeadsetOn()) {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                        mBluetoothA2dpOnReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                if (intent == null)
                                    return;
                                if (!AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()))
                                    return;
                                MainActivity.this.stopSpeaking();
                                setSpeakingNotification(true);
                            }
                        };
                        registerReceiver(mBluetoothA2dpOnReceiver, filter);
                    }
            }
        } catch (Exception e){
            stopSpeaking();
            e.printStackTrace();
        }
    }

    private void playNext() {
        getCurrentPage().speakNext();
    }


    /**
     * Result of the audio availability check, from ConfirmAudioAsyncTask or straight from
     * startPlaying for TTS. On failure it opens the audio settings dialog unless one is showing or
     * the dialog is suppressed. On success it plays only if the page that asked is still current,
     * so a check that finishes after a page turn does nothing.
     */
    @Override
    public void confirmAudioResult(boolean ok, boolean suppressDialog) {
        if (!ok) {
            Reference ref = AppSingleton.getReference();
            int volume = playRightPane ? Prefs.intGet("volume_split") : ref.volume.identifier;
            if (audioSettingsDialog != null && audioSettingsDialog.isShowing() || suppressDialog)
                return;
            audioSettingsDialog = new AudioSettingsDialog(this, playRightPane, playConfirmationNeeded, volume, ref.book);
            audioSettingsDialog.show();
        } else
        {
            // Only resume if the page that asked is still the current one.
            if (playPage == getCurrentPage())
                playPage.onPlay(playRightPane, playConfirmationNeeded);
        }
    }

    /**
     * Called when the settings dialog closes; startPlaying touches views, so it runs on the UI
     * thread.
     */
    public void audioSettingsFinished(boolean doPlayRightPane, boolean doPlayConfirmationNeeded) {
        runOnUiThread(() -> {startPlaying(doPlayRightPane, doPlayConfirmationNeeded);});
    }

    /**
     * Starts the onboarding flow in a Flutter activity on a cached engine. A method channel brings
     * back the user's choices through "complete", or hands the app's current settings out through
     * "getSettings". introShown makes it run at most once per activity.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void showIntro() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::showIntro);
            return;
        }
        if (introShown)
            return;
        introShown = true;
        Prefs.boolSet("intro_shown", true);

        FlutterEngine flutterEngine = new FlutterEngine(this);
        flutterEngine.getNavigationChannel().setInitialRoute("onboarding");
        flutterEngine.getDartExecutor().executeDartEntrypoint(
                DartExecutor.DartEntrypoint.createDefault()
        );
        FlutterEngineCache.getInstance().put("onboarding_engine", flutterEngine);

        new MethodChannel(flutterEngine.getDartExecutor(), "com.lanmeria/flutter").setMethodCallHandler(
            (call, result) -> {
                // "complete" applies the chosen Bible (falling back to the default when the id is
                // unknown), font size, study volume and dark mode, then after 100 ms unlocks
                // orientation and starts firstNav with a 10000 ms limit.
                if (call.method.equals("complete")) {
                    Reference ref = AppSingleton.getReference();
                    Integer bibleId = call.argument("bibleId");
                    if(bibleId != null) {
                        ref.volume = Volumes.get(bibleId);
                        if(ref.volume == null) {
                            ref.volume = Volumes.get(AppSingleton.getDefaultVolume());
                        }
                    }

                    Integer fontSize = call.argument("fontSize");
                    if(fontSize != null) {
                        Prefs.intSet("font_percent", fontSize);
                    }

                    Integer studyId = call.argument("studyId");
                    if(studyId != null) {
                        AppSingleton.setStudyVolume(Volumes.getProduct(studyId));
                    }

                    Integer darkMode = call.argument("darkMode");
                    if(darkMode != null) {
                        Prefs.boolSet("night_mode", darkMode == 1);
                    }

                    String userName = call.argument("userName");
                    String pwd = call.argument("pwd");
                    String externalId = call.argument("externalId");
                    // An empty external id counts as no external id.
                    if(externalId != null && externalId.length() <= 0)
                        externalId = null;
                    String finalExternalId = externalId;
                    _chapters.postDelayed(() -> {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        // Account fields are saved and a sync started only when a user name comes
                        // with a password or an external id. "downloads" joins the chosen ids with
                        // "|". Example: Bible 12 and study 34 give "12|34".
                        if(userName != null && (pwd != null || finalExternalId != null)) {
                            Prefs.stringSet("email", userName);
                            Prefs.stringSet("password", pwd);
                            Prefs.stringSet("externalId", finalExternalId);
                            String downloads = "";
                            if (bibleId != null) {
                                downloads += bibleId.toString();
                            }
                            if (studyId != null) {
                                if (downloads.length() > 0) {
                                    downloads += "|";
                                }
                                downloads += studyId.toString();
                            }
                            Prefs.stringSet("downloads", downloads);
                            Sync.sync();
                        }
                        firstNav(ref, 0, 10000);
                    }, 100);
                    result.success(null);
                } else if (call.method.equals("getSettings")) {
                    HashMap<String, Object> settings = new HashMap<String, Object>();

                    String appPrefix = "";
                    if(AppSingleton.INAPP_STORE == 1) {
                        appPrefix = "FIRE_" + AppSingleton.APP_PREFIX;
                    } else {
                        appPrefix = "PLAY_" + AppSingleton.APP_PREFIX;
                    }
                    settings.put("appPrefix", appPrefix);

                    Reference ref = AppSingleton.getReference();
                    int bibleId = AppSingleton.getDefaultVolume();
                    int studyId = AppSingleton.getDefaultStudyVolume();
                    if(ref != null && ref.volume != null) {
                        bibleId = ref.volume.identifier;
                    }
                    if(AppSingleton.getStudyVolume() != null) {
                        studyId = AppSingleton.getStudyVolume().identifier;
                    }
                    settings.put("bibleId", bibleId);
                    settings.put("studyId", studyId);
                    settings.put("darkMode", Prefs.boolGet("night_mode") ? 1 : 0);
                    settings.put("fontSize", Prefs.intGet("font_percent"));

                    // Products with a default study volume skip both picker screens. Otherwise the
                    // Bible screen is skipped only when exactly one Bible with a positive id is
                    // for sale; an appStoreID starting "not-for-sale" does not count.
                    if(AppSingleton.getDefaultStudyVolume() > 0) {
                        settings.put("skipBibleScreen", 1);
                        settings.put("skipStudyScreen", 1);
                    } else {
                        // Skip the Bible screen when only one Bible is for sale.
                        int bibleCount = 0;
                        for (int i = 0; i < Volumes.products().size(); i++) {
                            Volume volume = (Volume) Volumes.products().get(i);
                            String appStoreID = volume.getPrice() != null ? volume.getPrice().appStoreID : null;
                            if (volume.identifier > 0 && volume.isBible() && appStoreID != null && !appStoreID.startsWith("not-for-sale")) {
                                bibleCount++;
                            }
                        }
                        if(bibleCount == 1) {
                            settings.put("skipBibleScreen", 1);
                        }
                    }

                    result.success(settings);
                }
            }
        );

        Intent flutterActivity = FlutterActivity.withCachedEngine("onboarding_engine").build(this);
        startActivity(flutterActivity);

        // Stamping msgTime means the message chain keeps its later messages quiet for an hour
        // after onboarding.
        Prefs.intSet("doy", Dates.getDayOfYear());
        Prefs.longSet("msgTime", new java.util.Date().getTime());
    }

    /**
     * Registers this activity as the main one, restores the reference, inflates the study layout
     * and runs the resume tail. getMainActivity returns non-null only after this runs.
     */
    private void showMainWindow() {
        MainActivityHelper.getInstance(this);
        AppSingleton.initReference(this);

        init(R.layout.studymode);
        finishResume();
    }

    /**
     * Message chain entry. Nothing is shown while a login or onboarding page is on screen. A
     * remote study volume has its trial checked first, and that task goes on to the normal chain;
     * the test build skips messages.
     */
    private void showMessages() {
        Fragment loginFragment = getSupportFragmentManager().findFragmentById(R.id.loginFrame);
        if(loginFragment != null && loginFragment.isAdded() && !loginFragment.isHidden()) {
            return;
        }
        Volume studyVolume = AppSingleton.getStudyVolume();
        if (studyVolume != null && studyVolume.isRemote()) {
            new ConfirmTrialAsyncTask(studyVolume).executeOnExecutor(AppSingleton.getExecutor());
        } else if (!AppSingleton.TESTING_APP) {
            continueShowingMessages();
        }
    }

    /**
     * Reads the "app_retired" JSON pref. Once its MM/dd/yyyy retirement date has passed, it
     * returns true at most once per interval and stamps both the interval time and msgTime. The
     * interval is 7 days, or "hoursBetweenAlert" hours: for example 48 gives 172,800,000 ms.
     */
    private boolean showRetiredMessage() {
        try {
            if(Prefs.stringGet("app_retired") != null) {
                JSONObject json = new JSONObject(Prefs.stringGet("app_retired"));
                long timeSpan = 1000l * 60 * 60 * 24 * 7;
                if(json.has("hoursBetweenAlert")) {
                    timeSpan = 1000l * 60 * 60 * json.getInt("hoursBetweenAlert");
                }
                long retiredTime = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(json.getString("retirementDate")).getTime();
                long curTime = new java.util.Date().getTime();
                if(retiredTime <= curTime && Prefs.longGet("retire_msg_time") + timeSpan <= curTime) {
                    Prefs.longSet("msgTime", curTime);
                    Prefs.longSet("retire_msg_time", curTime);
                    return true;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * First-use explanation of search versus navigation; onClickNav sets "search_msg_shown", so
     * after that the search button searches directly.
     */
    private void showSearchMessage() {
        AppSingleton.showMsgDialog(this, getString(R.string.search_confirmation), getString(R.string.search_confirmation_msg),
                new String[]{getString(R.string.search), getString(R.string.navigate)},
                new LanmeriaDialogOnClickListener[]{
                        dialog -> {dialog.dismiss(); findViewById(R.id.topFrame).post(this::toggleSearch);},
                        (dialog) -> {dialog.dismiss(); AppSingleton.showMsgDialog(this, getString(R.string.navigation), String.format(getString(R.string.navigation_msg), AppSingleton.getReference().toBookChapterString()),
                                new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{(dialog1) -> {dialog1.dismiss();}});}
                });
    }

    private void showTabs() {
        showTabs(true);
    }

    /**
     * True, meaning ignore the click, when less than 500 ms has passed since the last accepted tab
     * click. Only accepted clicks update the time. Example: clicks at 0, 300 and 600 ms accept the
     * first, ignore the second, and accept the third, since 600 - 0 >= 500.
     */
    private boolean tabClickTooSoon()
    {
        boolean ret = true;
        long now = System.currentTimeMillis();
        if (now - lastTabClick < 500)
            ret = false;
        else
            lastTabClick = now;
        return !ret;
    }

    private void toggleSearch() {
        toggleSearch(null, null);
    }

    /**
     * Speaks msg with the voice, rate and pitch stored for the volume's language under
     * "tts_locale<language>". Example: "en_US" becomes Locale("en", "US"), and a speed of 12 gives
     * rate 1.2. The utterance id "stringId" is what onDone passes back to utteranceComplete. It
     * returns false when no voice is stored or speak fails, and the caller then stops.
     */
    private boolean ttsSpeak(String msg, String postfix) {
        String value = Prefs.stringGet("tts_locale" + postfix);
        boolean allGood = true;
        if (value != null && value.length() > 0) {
            String[] s = value.split("_");
            if (s.length == 2)
                mTts.setLanguage(new Locale(s[0], s[1]));
            else if (s.length == 3)
                mTts.setLanguage(new Locale(s[0], s[1], s[2]));
        } else {
           AppSingleton.toastMessage(getApplicationContext(), "No voices found :(");
            allGood = false;
        }
        // Rate and pitch are applied only when both prefs are set above zero; otherwise the engine
        // keeps its current values.
        if (Prefs.intGet("tts_speed_slider") > 0 && Prefs.intGet("tts_pitch") > 0) {
            mTts.setSpeechRate(Prefs.intGet("tts_speed_slider") / 10.0f);
            mTts.setPitch(Prefs.intGet("tts_pitch") / 10.0f);
        }
        int tt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tt = mTts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "stringId");
        } else {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
            tt = mTts.speak(msg, TextToSpeech.QUEUE_FLUSH, hashMap);
        }
        boolean spoke = tt != TextToSpeech.ERROR;
        if (spoke)
            Heatmap.startedListening();
        return spoke && allGood;
    }

    /**
     * Advances after a verse finishes, whether from TTS, the verse timer or the end of the file.
     * The page's speakNext result decides the next step. A value ending in 999 means the chapter
     * is done: 999 or 1999, and 1000 or more makes speakChapter get true. -1 stops, and -2 pauses
     * 2.5 s before carrying on. Completions with id "settings" are ignored.
     */
    private void utteranceComplete(String utt) {
        final Page page = getCurrentPage();
        if (page == null) {
            stopSpeaking();
            return;
        }
        if (utt == null || utt.compareTo("settings") != 0) {
            page.utteranceComplete();
            // The page is always told the verse finished, but advancing happens only while still
            // playing.
            if (!audioPlaying)
                return;
            final int reset = page.speakNext();
            if (reset % 1000 == 999)
            {
                // Keep playing into the next chapter unless audio_selection is 1 and the next chapter is missing or not licensed.
                boolean startNewChapter = Prefs.intGet("audio_selection") != 1;
                Reference ref;
                if (!startNewChapter && (ref = AppSingleton.getReference().next()) != null && (Licenses.hasAccessToVolume(Prefs.intGet("audio_volume"), ref.book) || Licenses.hasFreeAccessToVolumeWithId(Prefs.intGet("audio_volume"), ref.book)))
                    startNewChapter = true;

                if (!startNewChapter)
                {
                    stopSpeaking();
                    _chapters.post(this::navigateNext);
                } else
                {
                    _chapters.post(() -> {
                        if (navigateNext()) {
                            final Page newPage = getCurrentPage();
                            if (newPage != null) {
                                newPage.speakChapter(reset >= 1000);
                                Reference current = AppSingleton.getReference();
                                FireBaseEvents.logEvent(this, "studyMode", "tts-continuePlayingNextChapter", current.volume.identifier + "-" + current.volume.getAbbreviation(current.book) + "-" + current.chapter);
                            }
                        }
                    });
                }
            } else if (reset == -1)
                stopSpeaking();
            else if (reset == -2) {
                // The -2 pause idles the verse timer so it cannot fire a completion during the 2.5
                // s gap.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    
                    if (verseTimerTask != null)
                        verseTimerTask.setVerse(VerseTimerTask.INVALID_VERSE);
                    
                }
                
                _chapters.postDelayed(() -> {
                    if (audioPlaying)
                        getCurrentPage().speakNext();
                }, 2500);
            }
        }

    }

    @Override
    public boolean contentTabOpen() {
        return _myContentFragment != null && !_myContentFragment.isHidden();
    }

    /**
     * Called from the welcome screen. It closes home, then opens the store at the product, or
     * opens the library on the Bible category when no product is given.
     */
    public void browseFromWelcome(int productId) {
        closeHome(true);
        if(productId > 0) {
            showProduct(productId);
        } else if(_libraryFragment == null || _libraryFragment.isHidden()) {
            Prefs.intSet("lib_cat", LibraryFragment.StoreCategoryType.tec_store_category_bible.intValue());
            onClickLanmeria(null);
        }
    }

    @Override
    public boolean closeDrawer()
    {
        return closeDrawer(false, true);
    }

    /**
     * Closes login pages. force pops the whole back stack; a verification page is never popped;
     * otherwise one entry is popped, or nothing when the stack is empty (handled false). up
     * reopens the login flow. Otherwise a saved email refreshes the library, and if
     * "app_retired_backup" is set the backup screen is shown once.
     */
    @Override
    public boolean closeLogIn(boolean force, boolean up) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment fragment = supportFragmentManager.findFragmentById(R.id.loginFrame);
        int count = supportFragmentManager.getBackStackEntryCount();
        boolean handled = true;
        if (fragment != null) {
            if (force) {
                while(count > 0) {
                    --count;
                    // 1 pops inclusively.
                    supportFragmentManager.popBackStack(supportFragmentManager.getBackStackEntryAt(count).getId(), 1);
                }
            } else if(fragment instanceof VerificationPage) {
                // The verification page stays open.
            } else if(count > 0) {
                --count;
                supportFragmentManager.popBackStack(supportFragmentManager.getBackStackEntryAt(count).getId(), 1);
            } else
                handled = false;
            // On tablets the shroud behind the login pages is hidden once no entries remain:
            // instantly when reopening, faded otherwise.
            if (count == 0 && AppSingleton.isTablet()) {
                // Back stack is empty: hide the shroud.
                final View shroud = findViewById(R.id.shroud);
                if(up) {
                    shroud.setVisibility(View.GONE);
                } else {
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setDuration(250);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            shroud.setVisibility(View.GONE);
                        }
                    });

                    shroud.setAnimation(anim);
                }
            }
        } else
            handled = false;

        if (up)
            _chapters.post(() -> onLogIn(false));
        else {
            String email = Prefs.stringGet("email");
            if(email != null && email.length() > 0) {
                if (_libraryFragment != null)
                    _libraryFragment.resetAdapter(false);
                if(Prefs.boolGet("app_retired_backup")) {
                    onRetiredMessage(true);
                    Prefs.boolSet("app_retired_backup", false); // Don't do it again.
                }
            }
            if (showMessagesAfterLogin)
                _chapters.post(this::showMessages);
        }
        return handled;
    }


    /**
     * Removes the navigation fragment if present and returns whether one was removed, which lets
     * onBackPressed stop there. The animation depends on how it closes, and fade also fades the
     * shroud out.
     */
    @Override
    public boolean closeNavDrawer(boolean shortcut, boolean fade) {
        boolean alreadyClosed = false;
        try {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            Fragment fragment = supportFragmentManager.findFragmentById(R.id.navigationFrame);
            if (fragment != null) {
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                if (shortcut)
                    transaction.setCustomAnimations(R.anim.hold, R.anim.push_up);
                else {
                    if (fragment.getClass() == HtmlFragment.class)
                        transaction.setCustomAnimations(R.anim.hold, R.anim.push_right);
                    else
                        transaction.setCustomAnimations(R.anim.hold, R.anim.push_up_long);
                }
                transaction.remove(fragment);
                transaction.commit();
                alreadyClosed = true;
                if (fade) {
                    final View shroud = findViewById(R.id.shroud);
                    Animation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setInterpolator(new AccelerateInterpolator());
                    anim.setDuration(200);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            shroud.setVisibility(View.GONE);
                        }
                    });

                    shroud.setAnimation(anim);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alreadyClosed;
    }

    /**
     * Returns true whenever home is visible, even if okToClose refused, so a back press is used up
     * without closing home.
     */
    public boolean closeHome(boolean force) {
        if (mHome != null && (mHome.isAdded() && !mHome.isHidden())) {
            if (force || mHome.okToClose()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (AppSingleton.isTablet() || AppSingleton.isLandscape()) {
                    transaction.setCustomAnimations(R.anim.hold, R.anim.fade_out);
                } else {
                    transaction.setCustomAnimations(R.anim.hold, R.anim.push_down_long);
                }
                transaction.hide(mHome);
                transaction.commitAllowingStateLoss();
                AppSingleton.setStatusBarColor(getWindow());
            }
            return true;
        }
        return false;
    }

    /**
     * Clears the completed mark on every page held by the pager.
     */
    @Override
    public void clearCompleted() {
        for (int i = 0; i < _chapters.getChildCount(); ++i) {
            ((Page) _chapters.getChildAt(i)).setComplete(false);
        }
    }


    /**
     * Callback from each DBInstaller. synchronized serialises the counter update and
     * failedProducts append when installers finish close together. A null product is ignored
     * without touching the counter. When the last install reports, it refreshes the local volumes,
     * swaps in the installed study volume, closes the panel and continues to the main window or to
     * the failure dialog.
     */
    @Override
    public synchronized void dbInstallComplete(DBInstallStatus status) {
        // The product passed in is null; just get out.
        if (status.mProduct == null) {
            return;
        }

        syncCounter.decrement();
        String product = status.mProduct;
        boolean success = status.mResult;

        if (!success) {
            if (failedProducts.length() > 0) {
                failedProducts += ", ";
            }
            failedProducts += product;
        }


        // When our counter reaches zero, we know all the
        // volumes are done being downloaded and installed.
        // Do some last-minute prep and move to the study view.
        if (syncCounter.value() == 0) {
            Volumes.refreshLocals();

            // If the study volume is still the remote copy,
            // replace it with the version that was just installed.
            Volume studyVolume = AppSingleton.getStudyVolume();
            if (studyVolume != null && studyVolume.isRemote()) {
                studyVolume = Volumes.get(studyVolume.identifier);
                AppSingleton.setStudyVolume(studyVolume);
            }

            try {
                m_progressPanel.cancel();
            } catch (Exception e) { e.printStackTrace(); }
            m_progressPanel = null;

            if (failedProducts.length() > 0) {
                String message = String.format(getString(R.string.download_fail_msg), failedProducts);

                AppSingleton.showMsgDialog(this, getString(R.string.download_fail), message,
                        new String[]{
                                getString(R.string.ok),
                                getString(R.string.email_support)
                        },
                        new LanmeriaDialogOnClickListener[] {
                                d -> {
                                    d.dismiss();
                                    showMainWindow();
                                },
                                d -> {
                                    d.dismiss();
                                    Intent contactIntent = new Intent(Intent.ACTION_SEND);
                                    contactIntent.setType("message/rfc822");
                                    contactIntent.putExtra(Intent.EXTRA_SUBJECT, "Help installing content!");
                                    contactIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@example.com"});
                                    contactIntent.putExtra(Intent.EXTRA_TEXT, "I'm having difficulty downloading/installing content.\n\n" + "Error Report:\n" + "Product Version: " + getResources().getString(R.string.build_number) + '\n' + status.mError);
                                    // The email option exits the app after handing off to the
                                    // chooser, closing the volumes first.
                                    startActivity(Intent.createChooser(contactIntent, "Email tech support"));
                                    Volumes.close();
                                    finish();
                                }
                        }
                );
            } else {
                showMainWindow();
            }
        }
    }

    @Override
    public BrandingFragment getBrandingFragment() {
        return _brandingFragment;
    }

    /**
     * Width of the study frame in pixels, using the display width when the frame is MATCH_PARENT;
     * 0 when the display width cannot be read.
     */
    @Override
    public int getPageWidth() {
        ViewGroup.LayoutParams params = findViewById(R.id.studyModeFrame).getLayoutParams();
        int width = (params != null)? params.width : ViewGroup.LayoutParams.MATCH_PARENT;
        if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
            width = 0;
            try {
                width = AppSingleton.getDisplayWidth();
            } catch (Exception e) {
                // Display width unavailable; fall back to 0.
            }
        }
        return width;
    }

    @Override
    public Page getCurrentPage() {
        return (_chapters != null)? _chapters.getCurrentPage() : null;
    }

    @Override
    public Page[] getPages() {
        ArrayList<Page> pages = new ArrayList<>();
        if (_chapters != null) {
            for (int i = 0; i < _chapters.getChildCount(); i++) {
                pages.add((Page) _chapters.getChildAt(i));
            }
        }
        return pages.toArray(new Page[0]);
    }

    public NoteEditFragment getNoteEditFragment() {
        return (_myContentFragment == null)? null : _myContentFragment.getNoteEditFragment();
    }

    /**
     * Mode for other components. 0 when not running or when an overlay covers the text: home,
     * history, login, navigation, a full-screen non-branding drawer, or search. 1 for a
     * full-screen branding drawer, 2 for a partly open drawer, and 3 for plain reading.
     */
    public int getViewMode() {
        if (!isRunning) {
            return 0;
        }

        if (mHome != null &&
                mHome.isAdded() &&
                !mHome.isHidden()) {
            return 0;
        } else if (mHistory != null) {
            return 0;
        } else {
            FragmentManager fm = getSupportFragmentManager();
            Fragment frag = fm.findFragmentById(R.id.loginFrame);
            if (frag != null &&
                    frag.isAdded() &&
                    !frag.isHidden()) {
                return 0;
            } else {
                frag = fm.findFragmentById(R.id.navigationFrame);
                if (frag != null &&
                        frag.isAdded() &&
                        !frag.isHidden()) {
                    return 0;
                }
            }
        }

        boolean closed = isDrawerClosed();
        if (!closed && isDrawerFullScreen() && !(getCurrentDrawer() instanceof BrandingFragment)) {
            return 0;
        } else if (mSearch != null && mSearch.getParent() != null) {
            return 0;
        } else if (!closed && isDrawerFullScreen()) {
            return 1;
        } else if (!closed && isDrawerPartiallyOpen()) {
            return 2;
        } else {
            return 3;
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Closed means no drawer is visible or drawerFrame has no positive width. setDrawerWidth(0)
     * does not shrink the frame, so after closing, closedness rests on the drawer being hidden.
     */
    public boolean isDrawerClosed() {
        Fragment drawer = getCurrentDrawer();
        if (drawer == null) return true;

        View frame = findViewById(R.id.drawerFrame);
        if (frame == null) return true;

        int widthDrawer = frame.getLayoutParams().width;

        return widthDrawer <= 0;
    }

    /**
     * Compares only drawerFrame's width with the display. The frame keeps its width after a drawer
     * hides, so callers combine this with isDrawerClosed.
     */
    public boolean isDrawerFullScreen() {
        View frame = findViewById(R.id.drawerFrame);
        if (frame == null) return false;
        return frame.getLayoutParams().width >= AppSingleton.getDisplayWidth();
    }

    @Override
    public boolean isDrawerPartiallyOpen() {
        Fragment drawer = getCurrentDrawer();
        if (drawer == null) return false;

        return !isDrawerFullScreen();
    }

    /**
     * Moves to the next chapter; at the last chapter it stops audio and returns false.
     */
    @Override
    public boolean navigateNext() {
        Reference next = AppSingleton.getReference().next();
        if (next != null) {
            navigateTo(next, 0, false);
            return true;
        }

        stopSpeaking();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 30 is ACTIVITY_SHOW_SETTINGS. Settings may have changed display options, so my
        // content reloads its settings and the pager is rebuilt.
        if (requestCode == 30) {
            if (_myContentFragment != null) {
                _myContentFragment.updateSettings();
            }
            navigateTo(null, 0, true);
        }

        // The result codes are the ACTIVITY_* constants: 140 failed post, 170 and 160 open login
        // with or without account creation, 150 passes the sign-up result to the visible login
        // page, 165 logs in and then shows messages, 200 handles bad credentials, 190 opens home.
        switch (resultCode) {
            case 140:
                AppSingleton.createMsgDialog(this, getString(R.string.facebook_post_error));
                break;
            case 170:
                onLogIn(true);
                break;
            case 160:
                onLogIn(false);
                break;
            case 150:
                Fragment signFrag = getSupportFragmentManager().findFragmentById(R.id.loginFrame);
                if (signFrag != null && signFrag.getClass() == WelcomePage.class) {
                    ((WelcomePage) signFrag).signUp(data);
                } else if (signFrag != null && signFrag.getClass() == CreateAccountPage.class) {
                    ((CreateAccountPage) signFrag).signUp(data);
                }
            break;
            case 165:
                showMessagesAfterLogin = true;
                onLogIn(false);
            break;
            case 200:
                closeDrawer();
                showInvalidCredentialsMessage();
                break;
            case 190:
                onClickHome(null);
                break;
            default:
                break;
        }
    }

    /**
     * Main-thread entry for a plain navigation. It closes any navigation fragment and reloads the
     * pager for ref.
     */
    @Override
    public void navigateTo(Reference ref) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            _chapters.post(()->{
                navigateTo(ref);
            });
            return;
        }

        closeNavDrawer(true, true);

        navigateTo(ref, 0, true);
    }

    /**
     * Navigation started from inside a drawer. A drawer measured at full display width is hidden
     * first; on phones a partly open drawer stays and only the branding tab is refreshed.
     * closeDrawer is passed on as the pulse flag of navigateTo.
     */
    @Override
    public void navigateToFromDrawer(Reference ref, boolean closeDrawer) {
        FragmentManager manager = getSupportFragmentManager();

        Fragment drawer = getCurrentDrawer();
        if (drawer != null) {
            View frame = findViewById(R.id.drawerFrame);
            if (frame.getMeasuredWidth() == AppSingleton.getDisplayWidth()) {
                if (isRunning && !isFinishing()) {
                    FragmentTransaction trans = manager.beginTransaction();

                    if (AppSingleton.isTablet() || AppSingleton.isLandscape()) {
                        trans.setCustomAnimations(
                                R.anim.hold,
                                R.anim.push_right
                        );
                    } else {
                        trans.setCustomAnimations(
                                R.anim.hold,
                                R.anim.push_down_long
                        );
                    }

                    trans.hide(drawer);
                    trans.commit();

                    setDrawerWidth(0);
                }
            } else if (!AppSingleton.isTablet()) {
                showBrandingDrawerTab(AppSingleton.getStudyVolume() != null);
            }
        }

        navigateTo(ref, 0, true, closeDrawer);

        showBrandingIntro();
    }

    /**
     * Back handling in order: home, history, login, navigation, search, a full-screen drawer, a
     * library that refuses to close, then in-app history. Only when none applies does the exit
     * rule run: a second press within 3 s finishes, or backgrounds the app while a download or
     * audio is active.
     */
    @Override
    public void onBackPressed() {
        if (closeHome(false)) return;
        if (closeHistory()) return;
        if (closeLogIn(false, false)) return;
        if (closeNavDrawer(false, true)) return;

        if (mSearch != null && mSearch.getParent() != null) {
            toggleSearch();
            // Closing search brings back the dialog it was opened from, if any.
            if(mSearch.dialogToRestore != null) {
                mSearch.dialogToRestore.show();
            }
            return;
        }

        if (isDrawerFullScreen()) {
            if (closeDrawer()) return;
        } else if (_libraryFragment != null &&
                !_libraryFragment.isHidden() &&
                !_libraryFragment.okToClose()) {
            return;
        }

        if (Prefs.boolGet("device_history")) {
            if (onClickHistory(null)) return;
        }

        long actionTime = System.currentTimeMillis();
        if (backPressedTime == 0 || actionTime - backPressedTime > 3000) {
            backPressedTime = actionTime;
            AppSingleton.toastMessage(this, getString(R.string.tap_to_exit));
        } else {
            if(!isDownloading() && isSpeaking() == false) {
                finish();
            } else {
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Toggles the branding drawer for the current study volume. A fragment built for another
     * volume is replaced, and a study volume whose settings are not loaded opens nothing. Opening
     * stores the visible verse first and sets "show_branding_tab", which firstNav uses to reopen
     * the drawer at the next start.
     */
    public void onClickBranding(View v) {
        Prefs.boolSet("show_branding_tab", false);
        StudyModeChapter.clearActionMode();
        if (tabClickTooSoon()) {
            return;
        }

        _chapters.stopAutoScroll();
        if (AppSingleton.getStudyVolume() == null) return;

        if (_brandingFragment != null && !_brandingFragment.isCurrent()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(_brandingFragment);
            transaction.commit();
            _brandingFragment = null;
        }

        if(_brandingFragment == null) {
            Volume v1 = AppSingleton.getStudyVolume();
            if(!v1.areSettingsInitialized()) {
                return;
            }
            _brandingFragment = new BrandingFragment();
            _brandingFragment.setModeListener(this);
        }

        if (_brandingFragment.isAdded() && !_brandingFragment.isHidden()) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            if (AppSingleton.isTablet() || AppSingleton.isLandscape()) {
                trans.setCustomAnimations(
                        R.anim.hold,
                        R.anim.push_right
                );
            } else {
                trans.setCustomAnimations(
                        R.anim.hold,
                        R.anim.push_down_long
                );
            }

            trans.hide(_brandingFragment);
            trans.commit();
            setDrawerWidth(0);
        } else {
            // The reference is updated from the visible verse so the branding drawer opens at the
            // verse being read.
            updateReference(0);
            setDrawerWidth(_brandingFragment.getWidth());
            showDrawerFragment(_brandingFragment);
            Prefs.boolSet("show_branding_tab", true);
        }

        updateScreenLock();
    }

    /**
     * Toggles the my-content drawer, creating it on first use.
     */
    public void onClickContents(View v) {
        Prefs.boolSet("show_branding_tab", false);
        StudyModeChapter.clearActionMode();
        if (tabClickTooSoon()) {
            return;
        }
        _chapters.stopAutoScroll();

        FragmentManager fm = getSupportFragmentManager();

        if (_myContentFragment == null) {
            _myContentFragment = new MyContentFragment();
            _myContentFragment.setModeListener(this);
        }

        if (_myContentFragment.isAdded() && !_myContentFragment.isHidden()) {
            FragmentTransaction trans = fm.beginTransaction();
            if (AppSingleton.isTablet() || AppSingleton.isLandscape()) {
                trans.setCustomAnimations(
                        R.anim.hold,
                        R.anim.push_right
                );
            } else {
                trans.setCustomAnimations(
                        R.anim.hold,
                        R.anim.push_down_long
                );
            }

            trans.hide(_myContentFragment);
            trans.commit();
            setDrawerWidth(0);
        } else {
            setDrawerWidth(_myContentFragment.getWidth());
            showDrawerFragment(_myContentFragment);
        }

        updateScreenLock();
    }

    /**
     * Goes back to the previous history reference in the current volume, without the pulse. A
     * reference reached through a cross reference reopens that cross reference 250 ms later, once
     * the pager has laid out the chapter. It returns false when there is no history or the pager
     * is not built.
     */
    public boolean onClickHistory(View v) {
        if (_chapters == null) {
            return false;
        }

        _chapters.stopAutoScroll();

        final Reference history = AppSingleton.getHistory();

        if (history != null) {
            Reference ref = AppSingleton.getReference();
            FireBaseEvents.logEvent(
                    this,
                    "studyMode",
                    "back-button",
                    ref.volume.identifier + "-" + ref.volume.getAbbreviation(ref.book) + "-" + ref.chapter);

            history.volume = AppSingleton.getReference().volume;
            _showPulse = false;
            navigateTo(history, 0, false);

            if (history.fromXref > 0) {
                _chapters.postDelayed(()->{
                    for (int i = 0; i < _chapters.getChildCount(); i++) {
                        StudyModeChapter chapter = (StudyModeChapter) _chapters.getChildAt(i);
                        if (chapter.getReference().compareBookChapter(history) == 0) {
                            chapter.showXRef(history.fromXref, false);
                        }
                    }
                }, 250);
            }
            return true;
        }
        return false;
    }

    public void onClickHelp(View view) {
        AppSingleton.showMsgDialog(this,
                null,
                getString(R.string.need_help_msg),
                new String[] {
                        getString(R.string.need_help_website),
                        getString(R.string.email_support)
                },
                new LanmeriaDialogOnClickListener[] {
                        (d)->{
                            d.dismiss();
                            FireBaseEvents.logEvent(this, "studyMode", "help-website", "");
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/hc/en-us/categories/200291710-Android-Support")));
                        },
                        (d)->{
                            d.dismiss();
                            Support.contact(this);
                        }
                }
        );
    }

    /**
     * Shows home over the study view. While the product list is still empty it retries every 250
     * ms, stopping once home exists. An already visible home is hidden and shown again in one
     * transaction. The status bar colour is set 250 ms later to match home.
     */
    public void onClickHome(View v) {
        if (isRunning && !isFinishing()) {
            // Volume list not ready yet; retry shortly.
            if (Volumes.products().size() == 0) {
                _chapters.postDelayed(()->{
                    if (mHome == null) {
                        onClickHome(null);
                    }
                }, 250);
                return;
            }

            if (AppSingleton.TESTING_APP) {
                AppSingleton.toastMessage(this, "This is a test app!");
                return;
            } else {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction trans = fm.beginTransaction();
                if (AppSingleton.isTablet() || AppSingleton.isLandscape()) {
                    trans.setCustomAnimations(R.anim.fade_in, R.anim.hold);
                } else {
                    trans.setCustomAnimations(R.anim.pull_up, R.anim.hold);
                }
                if (mHome == null) {
                    mHome = new HomeFragment();
                    trans.add(R.id.homeFrame, mHome);
                    trans.commit();
                } else if (mHome.isAdded()) {
                    if (!mHome.isHidden()) {
                        trans.hide(mHome);
                    }
                    trans.show(mHome);
                    trans.commit();
                }
            }

            _chapters.postDelayed(()-> {
                AppSingleton.setStatusBarColor(getWindow(),
                        (Prefs.boolGet("night_mode"))? 0xFF000000 : 0xFFFFFFFF,
                        !Prefs.boolGet("night_mode")
                );
            }, 250);
        }
    }

    /**
     * Opens the navigator chosen in "navtype1": 1 wheel, 2 and 3 tap navigators, 4 keyboard. Any
     * other value resets the pref to 0 and asks the user to choose. Opening it stops audio and
     * auto-scroll and sets "search_msg_shown".
     */
    @Override
    public void onClickNav(View v) {
        Prefs.boolSet("search_msg_shown",true);
        StudyModeChapter.clearActionMode();
        stopSpeaking();
        _chapters.stopAutoScroll();
        int navtype = Prefs.intGet("navtype1");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction trans = fm.beginTransaction();

        if (navtype == 4) {
            trans.setCustomAnimations(R.anim.pull_down_short, R.anim.hold);
        } else {
            trans.setCustomAnimations(R.anim.pull_down, R.anim.hold);
        }

        BaseNavigationFragment navFrag = null;
        switch (navtype) {
            case 1:
                FireBaseEvents.logScreen(this, "navigation", "wheel");
                navFrag = new WheelFragment();
                navFrag.setListener(this);
                trans.replace(R.id.navigationFrame, navFrag);
                trans.commit();
                break;

            case 3:
                FireBaseEvents.logScreen(this, "navigation", "2tap");
                navFrag = new ThreeTapFragment();
                navFrag.setListener(this);
                trans.replace(R.id.navigationFrame, navFrag);
                trans.commit();
                break;

            case 2:
                FireBaseEvents.logScreen(this, "navigation", "3tap");
                navFrag = new ThreeTapFragment();
                navFrag.setListener(this);
                trans.replace(R.id.navigationFrame, navFrag);
                trans.commit();
                break;

            case 4:
                FireBaseEvents.logScreen(this, "navigation", "keyboard");
                navFrag = new KeyboardFragment();
                navFrag.setListener(this);
                trans.replace(R.id.navigationFrame, navFrag);
                trans.commit();
                break;

            default:
                Prefs.intSet("navtype1", 0);

                new NavSelectionDialog(this, this).show();
                break;
        }

        final View shroud = findViewById(R.id.shroud);
        if (shroud.getVisibility() == View.GONE) {
            // Types 2 and 3 show the shroud after a 400 ms delay instead of fading it in.
            if (navtype != 2 && navtype != 3) {
                Animation shroudAnim = new AlphaAnimation(0f, 1f);
                shroudAnim.setInterpolator(new DecelerateInterpolator());
                shroudAnim.setDuration(200);
                shroudAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) { }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        shroud.setVisibility(View.VISIBLE);
                    }
                });
                shroud.setAnimation(shroudAnim);
            } else {
                shroud.postDelayed(()->{
                    shroud.setVisibility(View.VISIBLE);
                }, 400);
            }
        }

        updateScreenLock();
    }

    /**
     * Opens search, or the first-use explanation. A dialog saved from an earlier search is
     * dismissed and forgotten first.
     */
    public void onClickSearch(View v) {
        stopSpeaking();
        _chapters.stopAutoScroll();

        if (AppSingleton.TESTING_APP) {
            AppSingleton.toastMessage(this, "This is a Test App!");
        } else {
            if(mSearch !=null) {
                if(mSearch.dialogToRestore !=null) {
                    mSearch.dialogToRestore.dismiss();
                    mSearch.dialogToRestore=null;
                }
            }
            if (!Prefs.boolGet("search_msg_shown")) {
                showSearchMessage();
            } else {
                toggleSearch();
            }
        }
    }


	/**
	 * Toggles the library drawer. Opening it stops audio.
	 */
	public void onClickLanmeria(View view) {
		Prefs.boolSet("show_branding_tab", false);
		StudyModeChapter.clearActionMode();
		if( tabClickTooSoon() )
			return;

		stopSpeaking();
		_chapters.stopAutoScroll();

		if( _libraryFragment == null ) {
			_libraryFragment = new LibraryFragment();
			_libraryFragment.setModeListener(this);
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		if( _libraryFragment.isAdded() && !_libraryFragment.isHidden() ) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			if( !AppSingleton.isTablet() && !AppSingleton.isLandscape() )
				transaction.setCustomAnimations(R.anim.hold, R.anim.push_down_long);
			else
				transaction.setCustomAnimations(R.anim.hold, R.anim.push_right);
			transaction.hide(_libraryFragment);
			transaction.commit();
			setDrawerWidth(0);
		}
		else {
			setDrawerWidth(_libraryFragment.getWidth());
			showDrawerFragment(_libraryFragment);
		}

		updateScreenLock();
	}

	public void onCloseHistory(View view) {
		closeHistory();
	}

	/**
	 * Double tap toggles immersive mode and saves the choice; onWindowFocusChanged reapplies it.
	 */
	@Override
	public void onDoubleTap() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			if (Prefs.boolGet("immersive_mode")) {
				Prefs.boolSet("immersive_mode", false);
				AppSingleton.showSystemUI(getWindow());
			} else {
				Prefs.boolSet("immersive_mode", true);
				AppSingleton.hideSystemUI(getWindow());
			}
		}
	}

	/**
	 * Runs once the study layout exists. It wires the pager and back button, then picks the start
	 * reference: from the launch link, from the saved reference, or book 1 chapter 1 verse 1 of a
	 * local Bible. A reference without a volume falls back to the saved one, then to any Bible,
	 * and exits when none exists.
	 */
	@Override
	public void onFinishInflate() {
		_chapters = (ChapterPager) findViewById(R.id.studyModeChapters);
		_chapters.setListener(this);
		_backButton = (ImageButton) findViewById(R.id.back_button);
		_backButton.setSelected(true);
		_backButton.setOnLongClickListener(v -> {
            Reference r = AppSingleton.getReference();
            FireBaseEvents.logEvent(this, "studyMode", "history", r.volume.identifier + "-" + r.volume.getAbbreviation(r.book) + "-" + r.chapter);
            showHistory();
			return true;
		});

		Resources.Theme theme = getTheme();
		theme.applyStyle(R.style.FastScroller, true);
		theme.applyStyle(R.style.MDTextSelection, true);

        Reference r = getReferenceFromIntent(getIntent());
        if( r == null )
        {
            r = AppSingleton.getReference();
            if( r == null )
            {
                r = Reference.referenceWithBookChapterVerseVolume(1, 1, 1,
                        Volumes.getLocalVolumeWithType(Volume.VolumeType.Bible));
                AppSingleton.setReference(r);
            }
        }

		if( r.volume == null )
		{
            r.volume = AppSingleton.getReference().volume;
            if( r.volume == null )
			{
                r.volume = Volumes.getBible();
                if (r.volume == null) {
                    Log.d("Lanmeria", "No Local Bible and ref was null");
                    AppSingleton.showMsgDialog(this, null, getString(R.string.error_connection), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{dialog -> { dialog.dismiss(); finish(); }});
                    return;
                }
			}

            Prefs.intSet("volume", r.volume.identifier);
            AppSingleton.setReference(r);
		}

		createNavTab();

		// Onboarding is skipped, and "flutter_complete" set, below Lollipop or once the intro was
		// shown. On API 23 with a 64-bit ABI it is marked complete as well, so the intro does not
		// run.
		if( !Prefs.boolGet("flutter_complete") ) {
		    if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && !Prefs.boolGet("intro_shown") ) {
		        if( android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.M && Build.SUPPORTED_64_BIT_ABIS.length > 0 ) {
		            Prefs.boolSet("flutter_complete", true);
		        }
		    } else {
                Prefs.boolSet("flutter_complete", true);
            }
		}

        if( Prefs.boolGet("flutter_complete") ) {
            // When onboarding is done the first navigation starts here, waiting up to 10000 ms
            // when nothing is installed locally and 3000 ms otherwise.
            firstNav( r, 0, Volumes.locals().size() == 0 ? 10000 : 3000 );
        }

        showTabs();
	}


	/**
	 * Start of the launch chain. Saved state is discarded and restored fragments removed, so every
	 * launch runs the full flow from the title screen. A process started only for ads does nothing
	 * more. Release builds must pass verifyPurchase. checkStoragePermission then leads to
	 * initialization.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(null);
		if (AudienceNetworkAds.isInAdsProcess(this)) {
			return;
		}
		AppSingleton.setStatusBarColor(getWindow());
		if (User.isFacebookUser()) {
			AppEventsLogger.activateApp(getApplication());
		}

		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments.size() > 0) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			for (Fragment f : fragments) {
				fragmentTransaction.remove(f);
			}
			fragmentTransaction.commitAllowingStateLoss();
		}
		setContentView(R.layout.titlescreen);
		analytics = AppSingleton.init(this);

		// A "show_home" extra resets the saved day-of-year, which HomeFragment.shouldShow
		// presumably reads.
		if (getIntent().getBooleanExtra("show_home", false))
			Prefs.intSet("doy", -1);

        boolean debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		if (AppSingleton.SHOW_ADS) {
			if (!Licenses.hasAccessToNonFreeVolumes()) {
				MobileAds.initialize(getApplicationContext());
			}
		}

        if( debuggable ) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        } else if( !verifyPurchase() ) {
            return;
        }

        checkStoragePermission();

        FlutterMain.startInitialization(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
        Log.d("Lanmeria", "activity is begin destroyed");

		// Before the main window exists there is no pager or audio to release.
		if (getMainActivity() == null) {
            super.onDestroy();
			return;
		}
		try {
			if( _chapters != null ) {
				for (int i = 0; i < _chapters.getChildCount(); i++) {
					Page p = (Page) _chapters.getChildAt(i);
					if (p != null)
						p.close();
				}
			}
			if( isSpeaking() ) {
				stopSpeaking();
			}
			if( mTts != null ){
				mTts.shutdown();
				mTts = null;
			}
            if( mediaPlayer != null ) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if( mediaSession != null ) {
                mediaSession.release();
                mediaSession = null;
            }
			if( am != null )
				am.abandonAudioFocus(afChangeListener);
			closeSpeakingNotification();
            closeBluetoothReceiver();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		super.onDestroy();
    }

	/**
	 * continueTTS is set so the reload from finishConfigChanges does not stop running audio. The
	 * adapter is cleared so pages built for the old size are dropped before they are rebuilt.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
        lastRotationTime = System.currentTimeMillis();
        _showPulse = false;
        if( isSpeaking() )
            continueTTS = true;

		if( _chapters != null )
			_chapters.setAdapter( null );

		super.onConfigurationChanged(newConfig);

        AppSingleton.setDisplayMetrics( this );
		finishConfigChanges();
	}


	/**
	 * Product-list callback that matters only during first-run setup: once the main window is
	 * registered it returns at once. Without a default or selected study volume it shows the
	 * product picker, or exits when the list is empty; otherwise it resumes checkDownloads.
	 */
	@Override
	public void productsLoaded( )
	{
        if( getMainActivity() != null )
            return;

        if( AppSingleton.getDefaultStudyVolume() < 0 && !Prefs.boolGet("selected_volume") ) {
            if (Volumes.products().size() == 0) {
                AppSingleton.showMsgDialog(this, null, getString(R.string.error_connection), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{dialog -> {dialog.dismiss();finish();}});
                return;
            }
            LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            FrameLayout fl = (FrameLayout) findViewById(android.R.id.content);
            SelectProduct c = (SelectProduct) inflater.inflate(R.layout.select_product, fl, false);
            fl.addView(c, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            checkDownloads();
        }
	}

    /**
     * Opens the login flow in loginFrame on the back stack: verification for a saved email,
     * account creation when asked, welcome otherwise. Immersive mode is turned off first and the
     * call re-posted, so the system bars are back before the page appears.
     */
    public void onLogIn( final boolean showCreateAccount ) {
        if (Prefs.boolGet("immersive_mode")) {
            Prefs.boolSet("immersive_mode", false);
            AppSingleton.showSystemUI(getWindow());
            runOnUiThread(() -> onLogIn(showCreateAccount));
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if( AppSingleton.isTablet() ) {
            final View shroud = findViewById(R.id.shroud);
            if( shroud.getVisibility() == View.GONE ) {
                Animation a = new AlphaAnimation(0.0f, 1.0f);
                a.setInterpolator(new DecelerateInterpolator());
                a.setDuration(200);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        shroud.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                shroud.setAnimation(a);
            }
        }

        transaction.setCustomAnimations(R.anim.fade_in, R.anim.hold, R.anim.hold, R.anim.fade_out);

        if( User.isEmailSaved() ) {
            VerificationPage page = new VerificationPage();
            page.setListener(this, false);
            transaction.replace(R.id.loginFrame, page);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
        else if( showCreateAccount ) {
            CreateAccountPage page = new CreateAccountPage();
            page.setListener(this);
            transaction.replace(R.id.loginFrame, page);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
        else {
            WelcomePage page = new WelcomePage();
            page.setListener(this);
            transaction.replace(R.id.loginFrame, page);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

	/**
	 * Handles intents for a running activity. A "volume" extra means a download finished: the
	 * library is told, and the new volume may become the study volume, replace the current reading
	 * volume, or refresh the study volume. A "cancel_download" extra removes that DownloadManager
	 * entry. Any resulting reference is navigated to.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Reference r = getReferenceFromIntent(intent);

		Bundle extras = intent.getExtras();
		if (extras != null) {
			int volume_id = extras.getInt("volume");
			if (volume_id > 0) {
				if( _libraryFragment != null )
					_libraryFragment.downloadComplete( volume_id );
				Volume v = Volumes.locals().get(volume_id);
				if( v != null) {
					AppSingleton.toastMessage(this, String.format(getString(R.string.volume_download_complete), v.name));
					Volume study_volume = AppSingleton.getStudyVolume();
					if (study_volume == null && v.isStudyVolume() && v.areSettingsInitialized()) {
						AppSingleton.setStudyVolume(v);
						if( _libraryFragment != null )
							_libraryFragment.addToRecents( v.identifier );
						showBrandingDrawerTab(true);
                        Reference ref = AppSingleton.getReference();
                        // Unless "study_assoc" is set, a new study volume also switches reading to
                        // its associated volume at the same book, chapter and verse.
                        if( ref.volume != null && ref.volume.identifier != v.associatedVolumeId && !Prefs.boolGet("study_assoc") )
                            r = Reference.referenceWithBookChapterVerseVolume(ref.book, ref.chapter, ref.verse, Volumes.get(v.associatedVolumeId));
					} else if (AppSingleton.getReference().volume.identifier == volume_id) {
						r = Reference.referenceWithReference(AppSingleton.getReference());
						r.volume = v;
					}
					else if( study_volume != null && study_volume.identifier == volume_id && v.areSettingsInitialized() )
						AppSingleton.setStudyVolume(v);
				}
			}
			if (extras.getBoolean("show_home", false))
				Prefs.intSet("doy", -1);
			if ( extras.getInt("cancel_download") > 0)
			{
				int id = extras.getInt("cancel_download");
				DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
				manager.remove(id);
			}

		}

		if( r != null ) {
			if( _libraryFragment != null && r.volume != null ) {
				_libraryFragment.addToRecents(r.volume.identifier);
				_libraryFragment.resetAdapter(false);
			}

			navigateTo(r);
		}
	}

	/**
	 * While audio plays, the controls move to a notification so playback can be managed in the
	 * background; finishResume removes it on return.
	 */
	@Override
	public void onPause()
	{
        isRunning = false;
		if (getMainActivity() == null) {
			super.onPause();
			return;
		}
		if (_chapters != null) {
			_chapters.stopAutoScroll();
		}

        if( isSpeaking() )
            setSpeakingNotification(false);

		super.onPause();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 170 is ACTIVITY_FREE_DOWNLOAD, the storage request; a denial counts up and asks again
		// through checkStoragePermission. The other code reopens the pending resource once
		// permission is granted.
		if( requestCode == 170 ) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				initialization();
			} else {
			    permissionDenied++;
				checkStoragePermission();
			}
		} else if( requestCode == 42042 ) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if( AppSingleton.itemToShow != null )
                    AppSingleton.showResource( this, AppSingleton.itemToShow );
            }
        }
    }

	@Override
    protected void onRestart() {
        super.onRestart();
        Log.d("Lanmeria", "activity is restarting");
    }

    @Override
	protected void onResume() {
		super.onResume();
    	Log.d("Lanmeria", "activity is resuming");
        isRunning = true;

        if( mHome != null && !mHome.isHidden() )
            mHome.updateAd();
	}

	/**
	 * Every resume ends in finishResume, the same tail showMainWindow runs.
	 */
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		Log.d("Lanmeria", "activity is fragment-resuming");

		finishResume();
	}

    /**
     * Shows the retired-app backup screen in loginFrame, on the back stack and with the tablet
     * shroud. As in onLogIn, immersive mode is left first and the call re-posted.
     */
    public void onRetiredMessage( final boolean isMessageScreen ) {
        if (Prefs.boolGet("immersive_mode")) {
            Prefs.boolSet("immersive_mode", false);
            AppSingleton.showSystemUI(getWindow());
            runOnUiThread(() -> onRetiredMessage(isMessageScreen));
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if( AppSingleton.isTablet() ) {
            final View shroud = findViewById(R.id.shroud);
            if( shroud.getVisibility() == View.GONE ) {
                Animation a = new AlphaAnimation(0.0f, 1.0f);
                a.setInterpolator(new DecelerateInterpolator());
                a.setDuration(200);
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        shroud.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                shroud.setAnimation(a);
            }
        }

        transaction.setCustomAnimations(R.anim.fade_in, R.anim.hold, R.anim.hold, R.anim.fade_out);

        RetiredAppBackup r = new RetiredAppBackup();
        r.setMessageScreen(isMessageScreen);
        transaction.replace(R.id.loginFrame, r);

        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Reuses an open search view by resetting it, otherwise opens one. Returning false means no
     * system search UI was started.
     */
    @Override
	public boolean onSearchRequested() {
		if( isDrawerFullScreen() )
			closeDrawer();
		if( mSearch != null && mSearch.getParent() != null )
			mSearch.reset( );
		else
			toggleSearch();
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("Lanmeria", "activity is starting");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("Lanmeria", "activity is stopping");
	}

	/**
	 * Relayout when the pager reports a new width. Matching widths and reports within a second of
	 * a rotation are ignored, since onConfigurationChanged already handles rotation. Audio stops
	 * and the pager is rebuilt.
	 */
	@Override
	public void onWidthChanged(final int width) {
		if ( width == AppSingleton.getDisplayWidth() )
			return;

		final long currentTime = System.currentTimeMillis();
		final long delta = currentTime - lastRotationTime;
		if( delta < 1000) { // Ignore width changes within a second of the last rotation.
			return;
		}

        updateVerse();
        _showPulse = false;

        stopSpeaking();

		_chapters.setAdapter( null );

		AppSingleton.setDisplayWidth(width);
		finishConfigChanges();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// The system bars are hidden again when focus returns in immersive mode, unless a text
		// field has focus and needs the keyboard.
		if(Prefs.boolGet("immersive_mode") && hasFocus && !(getCurrentFocus() instanceof EditText) ) {
			AppSingleton.hideSystemUI(getWindow());
		}
	}

	/**
	 * Opens the branding drawer at a given tab and item. Articles use the whole display width,
	 * other items use the drawer's own width. If the drawer is already open, only the width
	 * changes.
	 */
	@Override
	public void openBrandingDrawer(BrandingFragment.Tab tab, ResourceItem resource_item) {
		if( _brandingFragment == null ) {
			_brandingFragment = new BrandingFragment();
			_brandingFragment.setModeListener(this);
		}

		_brandingFragment.setTab(tab, resource_item);

		if( !_brandingFragment.isAdded() || _brandingFragment.isHidden() ) {
			if( resource_item.isOfType( ResourceItemType.ResourceItemTypeArticle ))
				setDrawerWidth(AppSingleton.getDisplayWidth());
			else
				setDrawerWidth(_brandingFragment.getWidth());
			showDrawerFragment(_brandingFragment);
		}
		else {
			if( resource_item.isOfType( ResourceItemType.ResourceItemTypeArticle ))
				setDrawerWidth(AppSingleton.getDisplayWidth());
			else
				setDrawerWidth(_brandingFragment.getWidth());
		}

	}


    /**
     * Sets the drawer width and relays out the tabs and study pane. A width over half the display
     * (over 1/1.85 for device type 1) becomes full width. Example: with a 1080 px display, 600 * 2
     * = 1200 > 1080 gives 1080, while 500 stays 500 and leaves 580 px of study pane. A width of 0
     * leaves the frame's width as it is.
     */
    @Override
    public void setDrawerWidth(int newDrawerWidth) {
        int displayWidth = AppSingleton.getDisplayWidth();

        // if the drawer would take up too much of the screen, just make it full width
        double drawerScale = 2.0;
        if (AppSingleton.getDeviceType() == 1)
            drawerScale = 1.85f;
        if (newDrawerWidth * drawerScale > displayWidth)
            newDrawerWidth = displayWidth;

        View fragment = findViewById(R.id.drawerFrame);

        if (newDrawerWidth > 0) {
            ViewGroup.LayoutParams layoutParams = fragment.getLayoutParams();
            if (layoutParams.width != newDrawerWidth) {
                layoutParams.width = newDrawerWidth;
                fragment.setLayoutParams(layoutParams);
            }

            if (newDrawerWidth < displayWidth) {
                showBrandingDrawerTab(!AppSingleton.isTablet());

                findViewById(R.id.myContentDrawerButton).setVisibility(View.GONE);
                findViewById(R.id.translationDrawerButton).setVisibility(View.GONE);

                if (!AppSingleton.isTablet()) {
                    findViewById(R.id.myContentDrawerButton_landscape).setVisibility(View.VISIBLE);
                    findViewById(R.id.translationDrawerButton_landscape).setVisibility(View.VISIBLE);

                    //  the tag tells whether the translation bar should be shown
                    findViewById(R.id.translationBar).setTag("hide");
                }
            } else if (AppSingleton.isTablet()) {
                // On tablets a full-width drawer hides the tabs only after 250 ms, letting the
                // opening animation play first.
                _chapters.postDelayed(() -> {
                    showBrandingDrawerTab(false);
                    findViewById(R.id.myContentDrawerButton).setVisibility(View.GONE);
                    findViewById(R.id.translationDrawerButton).setVisibility(View.GONE);
                    if (!AppSingleton.isTablet()) {
                        findViewById(R.id.myContentDrawerButton_landscape).setVisibility(View.GONE);
                        findViewById(R.id.translationDrawerButton_landscape).setVisibility(View.GONE);
                    }

                }, 250);
            }
            else{

                findViewById(R.id.translationBar).setTag("show");
            }

        } else {
            findViewById(R.id.translationBar).setTag("show");

            if (AppSingleton.getStudyVolume() == null)
                showBrandingDrawerTab(false);
            else showBrandingDrawerTab(true);


            if (!AppSingleton.isTablet() && AppSingleton.isLandscape()) {
                if(!AppSingleton.TESTING_APP)
                findViewById(R.id.myContentDrawerButton_landscape).setVisibility(View.VISIBLE);
                findViewById(R.id.translationDrawerButton_landscape).setVisibility(View.VISIBLE);
            } else {
                if(!AppSingleton.TESTING_APP)
                findViewById(R.id.myContentDrawerButton).setVisibility(View.VISIBLE);
                findViewById(R.id.translationDrawerButton).setVisibility(View.VISIBLE);
            }
        }

        //  update the study pane width
        if (newDrawerWidth < displayWidth) {
            View studyFrame = findViewById(R.id.studyModeFrame);
            ViewGroup.LayoutParams studyLP = studyFrame.getLayoutParams();
            int viewWidth = studyLP.width;
            if (viewWidth == -1)    viewWidth = displayWidth;
            int newStudyWidth = displayWidth - newDrawerWidth;

            checkForLandscapeSplit = false;
            if (newDrawerWidth > 0 && AppSingleton.isTablet()) {
                newStudyWidth += (int)getResources().getDimension(R.dimen.tablet_tabs_background_left_margin);
                checkForLandscapeSplit = true;
            }

            if (viewWidth != newStudyWidth) {
                studyLP.width = newStudyWidth;
                studyFrame.setLayoutParams(studyLP);

                _showPulse = false;
                updateVerse();
                navigateTo(null, 0, true);
            }
        }
    }

    /**
     * Shows the location for Bibles only, and updates an existing audio notification.
     */
    @Override
    public void setLocation(Reference location) {
        if(location.volume.isBible())
            ((TextView)findViewById(R.id.location)).setText(location.toBookChapterString());
        setSpeakingNotification(location, true);
    }

    /**
     * Shows or hides the branding tab on both orientations' buttons. The tab image is rebuilt only
     * when the button's tag holds a different study volume id, from the first "studySideDrawers"
     * entry's colour and images. A study volume without that entry gets no tab.
     */
    @Override
    public void showBrandingDrawerTab(boolean show) {
        ImageButton tabButton = findViewById(R.id.brandingDrawerButton);
        ImageButton tabButtonLandscape = findViewById(R.id.brandingDrawerButton_landscape);

        Volume studyVolume = show ? AppSingleton.getStudyVolume() : null;
        if (studyVolume != null && tabButton != null) {
            Object tag = tabButton.getTag();
            if (tag == null || (Integer)tag != studyVolume.identifier) {
                if (_brandingFragment != null && !_brandingFragment.isCurrent()) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.remove(_brandingFragment);
                    transaction.commit();
                    _brandingFragment = null;
                }

                Map<String, Object> brandingConfig;
                try {
                    brandingConfig = (Map<String, Object>) AppSingleton.getStudyVolume().arrayListForKey("studySideDrawers").get(0);
                } catch (Exception e) {
                    tabButton.setVisibility(View.GONE);
                    return;
                }

                int tabColor = Color.parseColor((String)brandingConfig.get("tabColor"));

                int w, h;
                if (AppSingleton.isTablet()) {
                    w = (int)getResources().getDimension(R.dimen.tablet_tab_w);
                    h = (int)getResources().getDimension(R.dimen.tablet_tab_h);
                } else {
                    w = (int)getResources().getDimension(R.dimen.phone_bottom_tab_w);
                    h = (int)getResources().getDimension(R.dimen.phone_bottom_tab_h);
                }

                String uncheckedImageKey, checkedImageKey;
                // On dark tab colours (brightness under 0.7) the two images swap roles.
                if (AppSingleton.brightness(tabColor) < 0.7) {
                    uncheckedImageKey = "buttonImageHighlighted";
                    checkedImageKey = "buttonImage";
                } else {
                    uncheckedImageKey = "buttonImage";
                    checkedImageKey = "buttonImageHighlighted";
                }

                StateListDrawable tab;
                if (AppSingleton.isTablet()) {
                    tab = AppSingleton.getTabDrawable(getResources(), 4, w, h, tabColor, 
                        studyVolume.getUIImage(getResources(), (String)brandingConfig.get(uncheckedImageKey)), 
                        studyVolume.getUIImage(getResources(), (String)brandingConfig.get(checkedImageKey)));
                } else {
                    tab = AppSingleton.getTabDrawable(getResources(), 2, w, h, tabColor, 
                        studyVolume.getUIImage(getResources(), (String)brandingConfig.get(uncheckedImageKey)), 
                        studyVolume.getUIImage(getResources(), (String)brandingConfig.get(checkedImageKey)));
                }
                if (tab != null) {
                    tabButton.setImageDrawable(tab);
                    tabButton.setTag(studyVolume.identifier);
                }               

                if (tabButtonLandscape != null) {
                    StateListDrawable tabLandscape = AppSingleton.getTabDrawable(getResources(),4, (int)getResources().getDimension(R.dimen.phone_right_tab_w), (int)getResources().getDimension(R.dimen.phone_right_tab_h), tabColor, 
                        studyVolume.getUIImage(getResources(), (String)brandingConfig.get(uncheckedImageKey)), 
                        studyVolume.getUIImage(getResources(), (String)brandingConfig.get(checkedImageKey)));
                    if (tabLandscape != null)
                        tabButtonLandscape.setImageDrawable(tabLandscape);
                }
            }

            if (!AppSingleton.isTablet() && AppSingleton.isLandscape()) {
                if (tabButtonLandscape != null)
                    tabButtonLandscape.setVisibility(View.VISIBLE);
            } else {
                tabButton.setVisibility(View.VISIBLE);
            }

            showBrandingIntro();
        } else if (tabButton != null) {
            tabButton.setVisibility(View.GONE);
            if (tabButtonLandscape != null)
                tabButtonLandscape.setVisibility(View.GONE);
        }

        if (_libraryFragment != null)
            _libraryFragment.updateBrandingTab();
    }

    /**
     * Display HTML page
     *
     * @param resource Selected resource
     */
    public void showHTMLResource(ResourceItem resource) {
        _chapters.stopAutoScroll();

        FragmentManager fm = getSupportFragmentManager();
        HtmlFragment browserFragment = new HtmlFragment();
        browserFragment.loadPage(resource);

        FragmentTransaction transaction = fm.beginTransaction();
        if (!AppSingleton.isTablet() && !AppSingleton.isLandscape()) {
            transaction.setCustomAnimations(R.anim.pull_up, R.anim.hold);
        } else {
            transaction.setCustomAnimations(R.anim.pull_left, R.anim.hold);
        }
        transaction.replace(R.id.navigationFrame, browserFragment);
        transaction.commit();
    }

    /**
     * Clears the stored account, tells the user, and reopens login on OK. It runs on the UI thread
     * even when a sync reports from elsewhere.
     */
    public void showInvalidCredentialsMessage() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(this::showInvalidCredentialsMessage);
            return;
        }
        User.clearAccount();
        AppSingleton.showMsgDialog(MainActivity.this,
                getString(R.string.nosync_title), getString(R.string.nosync_desc),
                new String[]{getString(R.string.ok)},
                new LanmeriaDialogOnClickListener[]{dialog -> {
                    dialog.dismiss();
                    onLogIn(false);
                }});
    }

    /**
     * Opens the store page for a product: directly in an open library, or by opening the library
     * with the product queued.
     */
    @Override
    public void showProduct(int donor) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            _chapters.post( () -> showProduct(donor) );
            return;
        }
        
        stopSpeaking();
        _chapters.stopAutoScroll();

        if (_libraryFragment == null) {
            _libraryFragment = new LibraryFragment();
            _libraryFragment.setModeListener(this);
        }

        if (_libraryFragment.isAdded() && !_libraryFragment.isHidden()) {
            _libraryFragment.showProduct(donor);
        } else {
            _libraryFragment.setOpenStore(donor);
            setDrawerWidth(_libraryFragment.getWidth());
            showDrawerFragment(_libraryFragment);
        }
    }

    /**
     * Opens search with the query, remembering the dialog to restore on close; an already open
     * search only changes volume and searches again.
     */
    @Override
    public void showResultsFor(String searchString, Dialog dialogToRestore, Volume volume) {
        if (mSearch == null || mSearch.getParent() == null) {
            toggleSearch(searchString, volume);
            mSearch.dialogToRestore = dialogToRestore;

        } else {
            mSearch.setSearchVolume(volume);
            mSearch.doSearch(searchString);
        }
    }

    /**
     * Stores the visible verse, then opens settings for a result handled as request 30 in
     * onActivityResult.
     */
    @Override
    public void showSettings() {
        updateVerse();
        _showPulse = false;

        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(settingsIntent, 30);

        if (AppSingleton.isTablet())
            overridePendingTransition(R.anim.pull_left, R.anim.hold);
        else
            overridePendingTransition(R.anim.pull_up, R.anim.hold); //  from bottom
    }

    /**
     * Starts audio for one verse. With TTS selected it waits for the engine, then speaks text. For
     * file audio a new content id loads the verse index and starts loading the file; the prepared
     * listener calls back here. A known id seeks and starts or retargets the verse timer.
     * Afterwards the buttons, session state and metadata show playing.
     */
    @Override
    public void speakText(String text, Reference location) {
        // audio selection 3 is text to speech
        if (Prefs.intGet("audio_selection") == 3 && ! ttsInit) {
            volumeName.postDelayed(() -> speakText(text, location), 100);
            return;
        }
        lastSpeakingVerse = location.verse;
        ImageButton playBtn = findViewById(R.id.play_pause_button);
        if (Prefs.intGet("audio_selection") != 3) {
            String contentId = Audio.getContentId(location);
            if (!contentId.equals(audioContentId)) {
                streamAudioReference = Reference.referenceWithReference(location);
                streamAudioReference.volume = Volumes.getProduct(location.volume.identifier);

                File index = Audio.getVerseStartFile(streamAudioReference);
                File audio = Audio.getAudioFile(streamAudioReference);

                boolean error = false;
                try {
                    if (index.exists() && audio.exists()) {

                        String jsonString = AppSingleton.readFile(index);

                        JSONObject indexJSON = (JSONObject) new JSONTokener(jsonString).nextValue();

                        if (indexJSON == null)
                            throw new Exception("json file is null!");

                        // Example index {"1s":0, "1e":5200, "2s":5200}: verse 1 gets start 0 and
                        // end 5200, and verse 2 gets start 5200 with end 0 (unknown).
                        timeCodes = new TreeMap<>();

                        Iterator<String> keys = indexJSON.keys();
                        while (keys.hasNext()) {
                            String temp = keys.next();
                            Integer verse = Integer.parseInt(temp.replace("s", "").replace("e", ""));
                            TimeCode timeCode = timeCodes.get(verse);
                            if (timeCode == null) {
                                timeCode = new TimeCode();
                                timeCodes.put(verse, timeCode);
                            }

                            if (temp.endsWith("s")) {
                                timeCode.start = (Integer) indexJSON.get(temp);
                            } else {
                                timeCode.end = (Integer) indexJSON.get(temp);
                            }
                        }

                        playAudioFile(streamAudioReference, audio.getPath());
                    } else {
                        error = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = true;
                }

                // A missing index or audio file, or unreadable JSON, stops playback and reports a
                // stream error.
                if (error) {
                    stopSpeaking();
                    AppSingleton.showMsgDialog(MainActivity.this,
                            getString(R.string.audio_stream_error), getString(R.string.audio_stream_error_msg),
                            new String[]{getString(R.string.ok)},
                            new LanmeriaDialogOnClickListener[]{Dialog::dismiss});
                    return;
                }
            } else {
                seekIfNeeded(location.verse);
                // The timer is started only with the player, every 100 ms after 100 ms; while
                // playing, the existing task is pointed at the new verse.
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    if (audioTimer == null)
                        audioTimer = new Timer();
                    verseTimerTask = new VerseTimerTask(location.verse);
                    audioTimer.schedule(verseTimerTask, 100, 100);
                    Heatmap.startedListening();
                } else
                    verseTimerTask.setVerse(location.verse);
            }
        } else if (Prefs.intGet("audio_selection") == 3) {
            if (!ttsSpeak(text, location.volume.language)) {
                stopSpeaking();
                return;
            }
        }
        // Reached also while a new file is still preparing, so the UI shows playing before sound
        // starts.
        audioPlaying = true;

        playBtn.setImageResource(R.drawable.tts_pause);
        ((ImageButton) findViewById(R.id.play_pause_button_split)).setImageResource(R.drawable.tts_pause);

        PlaybackStateCompat.Builder stateBuilder =
                new PlaybackStateCompat.Builder().setActions(
                        PlaybackStateCompat.ACTION_PLAY_PAUSE |
                                PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID);
        stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1);

        PlaybackStateCompat state = stateBuilder.build();
        mediaSession.setPlaybackState(state);

        MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder();
        // Chapter-level locations carry verse 0; dropping ":0" turns "John 3:0" into "John 3".
        String title = location.toBookChapterVerseString().replace(":0", "");
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, location.volume.name);
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.drawable.lanmeria_icon);
        metaBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.drawable.lanmeria_icon);
        MediaMetadataCompat meta = metaBuilder.build();
        mediaSession.setMetadata(meta);

        setSpeakingNotification(true);
    }


	/**
	 * Play button handler and resume point. A second press while playing stops instead. Otherwise
	 * it makes sure audio is set up for the pane's volume. If no audio was chosen yet, the first
	 * audio volume is taken and the call repeated after 250 ms, or the settings dialog opens when
	 * none exists. Then the availability check leads to confirmAudioResult.
	 */
	@Override
	public void startPlaying(boolean playRightPane, boolean playConfirmationNeeded) {
		_chapters.stopAutoScroll();

		// Ignore while the audio settings dialog is still open
		if (audioSettingsDialog != null && audioSettingsDialog.isShowing()) {
			return;
		} else
			audioSettingsDialog = null;

		AppSingleton.checkVolume(getBaseContext());

		Page playPage = getCurrentPage();
		Reference reference = AppSingleton.getReference();

		if (playPage == null || reference == null)
			return;

		if (audioPlaying) {
			stopSpeaking();

			FireBaseEvents.logEvent(this, "studyMode", "tts-pause", reference.volume.identifier +
					"-" + reference.volume.getAbbreviation(reference.book) + "-" + reference.chapter);
			return;
		}

		int volumeId = (playRightPane ?
				Prefs.intGet("volume_split") :
				reference.volume.identifier);

		if (volumeId == Volume.DUMMY_ID) {
			AppSingleton.toastMessage(this, "Sorry, no TTS while offline :(");
			return;
		}

		// Check whether the audio setup already belongs to this volume
		if (Prefs.intGet("audio_volume_base") == volumeId) {
			if (!isAudioBibleInRange(playRightPane, playConfirmationNeeded, volumeId, reference.book))
				return;

		} else {
			// Check if an audio Bible is available for this volume
			ArrayList<Integer> volumeIds = AppSingleton.getAudioVolumeIds(AppSingleton.getVolumeID(volumeId));
			if (volumeIds != null && volumeIds.size() > 0) {
				new GetSubVolumeTask(volumeIds.get(0)).
						executeOnExecutor(AppSingleton.getExecutor());
				Prefs.intSet("audio_volume_base", volumeId);
				Prefs.intSet("audio_volume", volumeIds.get(0));
				Prefs.intSet("audio_selection", 1);
				_chapters.postDelayed(() -> startPlaying(playRightPane, playConfirmationNeeded), 250L);
			} else {
				audioSettingsDialog = new AudioSettingsDialog(this,
						playRightPane, playConfirmationNeeded, volumeId, reference.book);
				audioSettingsDialog.show();
			}
			return;
		}

		if (Prefs.intGet("audio_selection") == 3) {

			// The engine is created lazily and rebuilt whenever it was never ready. ttsInit
			// becomes true only once focus is granted, and speakText waits for it.
			if (!ttsInit || mTts == null) {

				ttsInit = false;
				mTts = new TextToSpeech(getBaseContext(), status -> {
					if (status != TextToSpeech.ERROR) {
						if (mTts != null && am != null) {
							if (requestAudioFocus(am, afChangeListener,
									AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
								ttsInit = true;
								UtteranceProgressListener utteranceProgressListener = new UtteranceProgressListener() {
									@Override
									public void onStart(String speechId) { }

									@Override
									public void onDone(String speechId) {
										// onDone arrives on a TTS thread, so completion is posted
										// to the UI thread.
										volumeName.post(() -> utteranceComplete(speechId));
									}

									@Override
									public void onError(String s) { this.onError(s, -1); }

									@Override
									public void onError(String s, int i) {
										AppSingleton.toastMessage(MainActivity.this, getString(R.string.error_tts));
										stopSpeaking();
									}
								};
								mTts.setOnUtteranceProgressListener(utteranceProgressListener);
							} else
								AppSingleton.toastMessage(MainActivity.this, getString(R.string.error_tts_engine));
						}
					}
				});

			}
		}

		// Saved for confirmAudioResult, which may run later from the background check.
		this.playRightPane = playRightPane;
		this.playConfirmationNeeded = playConfirmationNeeded;
		this.playPage = playPage;

		if (Prefs.intGet("audio_selection") == 3) {
			runOnUiThread(() -> confirmAudioResult(true, false));
		} else
			ConfirmAudioAsyncTask.confirm(this, reference.book, this);
	}

	@Override
	public void startVolumeDownload() {
		if (AppSingleton.VOLUMEID_DOWNLOAD > 0) {
			startVolumeDownload(AppSingleton.VOLUMEID_DOWNLOAD);
			if (HomeFragment.shouldShow(this))
				onClickHome(null);
		}
	}

	/**
	 * Stops every audio source and resets the UI and session to "play". The flag is cleared first
	 * so timer ticks and completions arriving meanwhile do nothing. Timers are cancelled only when
	 * the player was actually playing.
	 */
	@Override
	public void stopSpeaking() {

		audioPlaying = false;

		if (mTts != null && mTts.isSpeaking()) {
			mTts.stop();
		}

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			if (verseTimerTask != null)
				verseTimerTask.cancel();
			mediaPlayer.pause();

			if (verseTimerTask != null) {
				verseTimerTask.cancel();
				verseTimerTask = null;
			}
			if (skipTimerTask != null) {
				skipTimerTask.cancel();
				skipTimerTask = null;
			}
		}

		Page page = getCurrentPage();
		if (page != null) {
			page.stopSpeakingNotice();
		}

		((ImageButton) findViewById(R.id.play_pause_button)).setImageResource(R.drawable.tts_play);
		((ImageButton) findViewById(R.id.play_pause_button_split)).setImageResource(R.drawable.tts_play);

		if(mediaSession != null) {
			final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
			stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY);
			PlaybackStateCompat state = stateBuilder.build();
			mediaSession.setPlaybackState(state);
		}

		Heatmap.stoppedListening();
	}

	@Override
	public boolean studyNotesTabOpen() {
		return _brandingFragment != null;
	}

	@Override
	public void updateBackButton() {
		// The back button's selected state is set when no history is available.
		_backButton.setSelected(!AppSingleton.isHistoryAvailable());
	}

	/**
	 * Maps install progress onto 5 to 100 so a started row never looks empty. Example: 50 percent
	 * gives 47 + 5 = 52.
	 */
	@Override
	public void updatePercent(int percent, int loaded) {
		if (m_progressPanel != null) {
			ProgressBar progressBar = m_progressPanel.findViewById(getResources().getIdentifier("progressBar" + loaded, "id", getPackageName()));
			progressBar.setProgress((int) ((double) percent * 95 / 100) + 5);
		}
	}

	@Override
	public void updateReference() {

		updateReference(0);
	}

	@Override
	public void updateStudyNotes(Reference r) { if (_brandingFragment != null) _brandingFragment.navigateTo(r); }

	/**
	 * Stores the visible page's verse in the global reference, for Bible pages only, and returns
	 * that page.
	 */
	@Override
	public Page updateVerse() {
		Page show = getCurrentPage();
		if (show != null) {
			if (show.getReference().volume.isBible())
				AppSingleton.getReference().updateVerse(show.getCurrentVerse());
		}
		return show;
	}

	/**
	 * My content is reset now if visible, otherwise only marked so it resets when next shown.
	 */
	@Override
	public void updatedContent() {
		if (_myContentFragment != null) {
			Fragment drawer = getCurrentDrawer();
			if (drawer != null && drawer.getClass() == MyContentFragment.class) {
				_myContentFragment.resetAdapter(true);
			} else
				_myContentFragment.adapterNeedsReset();
		}
	}

	/**
	 * Gate run in release builds before setup. The install must come from an accepted installer (a
	 * marker directory on external storage also counts), and the first signing certificate's SHA
	 * hash must match one of the accepted hashes. Builds for store 1 are also accepted within five
	 * days of the date that begins build_number. On failure a dialog closes the app and false is
	 * returned.
	 */
	public boolean verifyPurchase() {
		String installer = null;
		boolean verified = !AppSingleton.REQUIRE_VALID_STORE_APK;
		if (!verified) {
			try {
				installer = getPackageManager().getInstallerPackageName(getPackageName());
				if (installer != null) {
					if (installer.compareTo("com.android.vending") == 0 ||
							installer.startsWith("com.amazon.") || installer.endsWith(".amazon.mShop.android") ||
							installer.compareTo("com.sec.android.easyMover") == 0) {
						verified = true;
					} else if (installer.compareTo("com.samsung.android.scloud") == 0) {
						verified = true;
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		if (!verified) {
			File ok_to_run_file = new File("/sdcard/okToRun");
			if (ok_to_run_file.exists() && ok_to_run_file.isDirectory()) {
				verified = true;
			}
		}

		if (verified) {
			String key_hash = null;
			try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
				// Only the first signature is hashed. A package with none leaves key_hash null,
				// and the comparison throws, which counts as unverified.
				for (Signature signature : info.signatures) {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					key_hash = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
					break;
				}
				String keyHash = (AppSingleton.KEY_HASH != null ? AppSingleton.KEY_HASH : "");
				verified = (key_hash.compareTo(getResources().getString(R.string.play_key_hash)) == 0 ||
						key_hash.compareTo("OBnqWwCeaB9vjd+0esmiTmIeZCw=") == 0 ||
						key_hash.compareTo(getResources().getString(R.string.amazon_key_hash)) == 0 ||
						key_hash.compareTo(getResources().getString(R.string.amazon_key_hash_2)) == 0 ||
						key_hash.compareTo(keyHash) == 0);
				// an unknown signature hash is shown in the error message
				if (!verified)
					installer = key_hash;
			} catch (Exception e) {
				e.printStackTrace();
				verified = false;
			}
		}

		if (!verified && AppSingleton.INAPP_STORE == 1) {
			try {
				// build_number is expected to begin with a yyyy-MM-dd date before the first "_".
				// If it does not parse, the grace period does not apply.
				String buildNumber = (getString(R.string.build_number).split("_"))[0];
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(dateFormat.parse(buildNumber));
				calendar.add(Calendar.DAY_OF_MONTH, 5);
				Date expires = calendar.getTime();
				Date today = new Date();
				if (expires.getTime() > today.getTime())
					verified = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (!verified) {
			String message = "Unable to verify purchase";
			if (installer != null && installer.length() > 0)
				message += " from '" + installer + "'";
			message += "! Please reinstall the app from the ";
			if (AppSingleton.INAPP_STORE == 1)
				message += "Amazon App";
			else
				message += "Google Play";
			message += " Store. Please contact androidsupport@support.example for more help.";
			AppSingleton.showMsgDialog(
					this,
					"Critical Error!",
					message,
					new String[]{"Close App"},
					new LanmeriaDialogOnClickListener[]{
							dialog -> {
								dialog.dismiss();
								finish();
							}
					},
					false);
		}

		return verified;
	}

	@Override
	public void volumeChanged() {
		if (_libraryFragment != null)
			_libraryFragment.resetAdapter(false);
	}

	/**
	 * Posts or updates the ongoing audio notification and lazily registers the receiver for its
	 * buttons. With the flag true it only updates an existing notification, since it returns when
	 * no receiver is registered; a false flag always creates one. The location shows the last
	 * spoken verse, and the name is the split volume's when the right pane plays.
	 */
	private void setSpeakingNotification(Reference reference, boolean nullRef) {
		if (nullRef && mNotificationReceiver == null)
			return;

		if (mNotificationReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("ACTION_MEDIA_PLAYPAUSE");
			intentFilter.addAction("ACTION_MEDIA_SKIP_NEXT");
			intentFilter.addAction("ACTION_MEDIA_SKIP_PREVIOUS");
			mNotificationReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent == null)
						return;
					final String action = intent.getAction();
					if (action == null || action.length() == 0)
						return;

					switch (action) {
						case "ACTION_MEDIA_PLAYPAUSE":
							if (audioPlaying)
								audioPause();
							else
								audioPlay();
							break;
						case "ACTION_MEDIA_SKIP_NEXT":
							audioNextPrevious(true);
							break;
						case "ACTION_MEDIA_SKIP_PREVIOUS":
							audioNextPrevious(false);
							break;
					}
				}
			};
			registerReceiver(mNotificationReceiver, intentFilter);
		}

		String loc = "";
		String tran = "";
		if (reference != null && reference.volume != null && reference.volume.isBible()) {
			loc = reference.toBookChapterString();
			if (lastSpeakingVerse > 0)
				loc += ":" + lastSpeakingVerse;

			if (Prefs.boolGet("split_screen")) {
				Volume volume_ = Volumes.get(Prefs.intGet("volume_split"));
				if (volume_ != null) {
					if (tts_RL) {
						tran = volume_.name;
					} else
						tran = reference.volume.name;
				}
			} else
				tran = reference.volume.name;
		}
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_tts);

		if (audioPlaying)
			remoteViews.setImageViewResource(R.id.btnPlay, R.drawable.pause);
		else
			remoteViews.setImageViewResource(R.id.btnPlay, R.drawable.play);
		// Each button uses request code 0, but their intents have different actions, so the three
		// pending intents stay separate.
		remoteViews.setOnClickPendingIntent(R.id.btnPlay, PendingIntent.getBroadcast(this, 0, new Intent("ACTION_MEDIA_PLAYPAUSE"), PendingIntent.FLAG_UPDATE_CURRENT));
		remoteViews.setOnClickPendingIntent(R.id.btnNext, PendingIntent.getBroadcast(this, 0, new Intent("ACTION_MEDIA_SKIP_NEXT"), PendingIntent.FLAG_UPDATE_CURRENT));
		remoteViews.setOnClickPendingIntent(R.id.btnBack, PendingIntent.getBroadcast(this, 0, new Intent("ACTION_MEDIA_SKIP_PREVIOUS"), PendingIntent.FLAG_UPDATE_CURRENT));
		remoteViews.setTextViewText(R.id.tvLocation, loc);
		remoteViews.setTextViewText(R.id.tvTranslation, tran);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getBaseContext(), "Lanmeria");
		Intent notificationIntent = new Intent(getBaseContext(), MainActivity.class);
		try {
			notificationBuilder.setSmallIcon(R.drawable.notification_icon);
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setLocalOnly(audioPlaying);
			notificationBuilder.setContentIntent(PendingIntent.getActivity(getBaseContext(),
					0, notificationIntent, 0));
			notificationBuilder.setColor(ResourcesCompat.getColor(getResources(), R.color.notification_title_txt, null));
			notificationBuilder.setShowWhen(false);
			notificationBuilder.setCustomContentView(remoteViews);
			notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

			NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// From Android O a channel is required; creating an existing channel again is a no-op,
			// so doing it on every update is harmless.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel("Lanmeria3",
						"Dynamic/TTS Audio", NotificationManager.IMPORTANCE_LOW);
				mNotifyMgr.createNotificationChannel(channel);
				notificationBuilder.setChannelId("Lanmeria3");
			}
			mNotifyMgr.notify(9456, notificationBuilder.build());

		} catch (Exception ex) {
			Log.d("BibleApp", "Error setting TTS notificationBuilder " + ex.getMessage());
		}
	}

	/**
	 * Shows the phone tab set for the current orientation and hides the other; tablets keep
	 * theirs. The branding tab needs a study volume, and the test build hides my content.
	 */
	private void showTabs(boolean showChat) {
		try {
			if(!AppSingleton.isTablet()) {
				if (AppSingleton.isLandscape()) {
					if (AppSingleton.getStudyVolume() != null)
						findViewById(R.id.brandingDrawerButton_landscape).setVisibility(View.VISIBLE);
					else
						findViewById(R.id.brandingDrawerButton_landscape).setVisibility(View.GONE);
					findViewById(R.id.translationDrawerButton_landscape).setVisibility(View.VISIBLE);
					if (!AppSingleton.TESTING_APP)
						findViewById(R.id.myContentDrawerButton_landscape).setVisibility(View.VISIBLE);
					findViewById(R.id.brandingDrawerButton).setVisibility(View.GONE);
					findViewById(R.id.translationDrawerButton).setVisibility(View.GONE);
					findViewById(R.id.myContentDrawerButton).setVisibility(View.GONE);
				} else {
					if (AppSingleton.getStudyVolume() != null)
						findViewById(R.id.brandingDrawerButton).setVisibility(View.VISIBLE);
					else
						findViewById(R.id.brandingDrawerButton).setVisibility(View.GONE);
					findViewById(R.id.translationDrawerButton).setVisibility(View.VISIBLE);
					if (!AppSingleton.TESTING_APP)
						findViewById(R.id.myContentDrawerButton).setVisibility(View.VISIBLE);
					findViewById(R.id.brandingDrawerButton_landscape).setVisibility(View.GONE);
					findViewById(R.id.translationDrawerButton_landscape).setVisibility(View.GONE);
					findViewById(R.id.myContentDrawerButton_landscape).setVisibility(View.GONE);
				}
			}
			showChat = false;
		} catch (Exception e) {
			Log.d("BibleApp", "Error trying to set icons..");
		}
		if (_chapters != null && showChat) { // retry once if setting the icons failed
			_chapters.postDelayed(() -> runOnUiThread(() -> showTabs(false)), 250);
		}
	}



	/**
	 * Toggles search. On first use the view is built and then shown. When attached, it is hidden
	 * with an upward slide and removed at the end, 200 ms later if the keyboard was open. When
	 * detached, it is themed, added and slid in, and afterwards runs the query or focuses the box.
	 */
	private void toggleSearch(final String query, final Volume vol) {
		// show or hide the search view
		StudyModeChapter.clearActionMode();

		final FrameLayout topFrame = (FrameLayout)findViewById(R.id.topFrame);
		RelativeLayout studyFrame = (RelativeLayout)findViewById(R.id.studyModeFrame);

		if (mSearch == null) {
			mSearch = (Search)((LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search, topFrame, false);
			mSearch.setVisibility(LinearLayout.VISIBLE);

			ImageButton close = mSearch.findViewById(R.id.btn_close);
			if (close != null) {
				AppSingleton.setButtonColor(this.getResources(), close, R.drawable.close_x);
				close.setOnClickListener(view -> onBackPressed());
			}

			FrameLayout.LayoutParams studyParams = (FrameLayout.LayoutParams)studyFrame.getLayoutParams();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

			params.gravity = Gravity.TOP;
			params.topMargin = studyParams.topMargin;
			mSearch.setLayoutParams(params);

		} else if (mSearch.getParent() != null) {

			// Hide search

			TranslateAnimation hide = new TranslateAnimation(0, 0, 0, -topFrame.getMeasuredHeight());
			hide.setDuration(250);
			hide.setFillAfter(true);
			hide.setAnimationListener(new TranslateAnimation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					topFrame.post(() -> {
                        topFrame.removeView(mSearch);
                        _chapters.invalidate();
                    });
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {

				}
			});

			View editBox = mSearch.findViewById(R.id.searchBox);
			if (editBox != null && editBox.hasFocus()) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editBox.getWindowToken(), 0);
				mSearch.postDelayed(() -> mSearch.startAnimation(hide)
                        , 200);
			} else {
				mSearch.startAnimation(hide);
			}

			FireBaseEvents.logScreen(this);
			return;
		}

		// Show search
		mSearch.setSearchVolume(vol);
		FireBaseEvents.logScreen(this, "search", "show");

		ListView lv = mSearch.findViewById(android.R.id.list);

		if (Prefs.boolGet("night_mode")) {
			mSearch.setBackgroundColor(0xff262626);
			lv.setBackgroundColor(0xff555555);
			Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.flat_divider_nightmode, null);
			lv.setDivider(d);
			lv.setDividerHeight(AppSingleton.getRealPixels(1));

		} else {
			mSearch.setBackgroundColor(0xffd7d7d7);
			lv.setBackgroundColor(0xffffffff);
			Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.flat_divider, null);

			lv.setDivider(d);
			lv.setDividerHeight(AppSingleton.getRealPixels(1));
		}

		lv.invalidateViews();

		topFrame.addView(mSearch);

		// A given query replaces earlier results, and it runs only after the view has finished
		// sliding in.
		if (query != null)
			mSearch.clear();

		TranslateAnimation show = new TranslateAnimation(0, 0, -topFrame.getMeasuredHeight(), 0);
		show.setDuration(250);
		show.setFillAfter(true);
		show.setAnimationListener(new TranslateAnimation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (query != null)
					mSearch.doSearch(query);
				else
					mSearch.focus();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				mSearch.updateFilterBookName();

			}
		});

		mSearch.startAnimation(show);
	}

	/**
	 * Copies the visible verse into the global reference; other page types leave it unchanged.
	 */
	private void updateReference(int chapterAdapterPosition) {
		Page page = _chapters.getCurrentPage();
		if (page != null && page.getClass() == StudyModeChapter.class) {
			int verse = page.getCurrentVerse();
			AppSingleton.updateReference(verse, chapterAdapterPosition);
		}
	}

	@Override
	public boolean closeDrawer(boolean bGoToLibrary) { return closeDrawer(bGoToLibrary, true); }

	/**
	 * Hides the open drawer and returns true. A library that refuses to close also returns true,
	 * so back presses are used without closing it. With no drawer open it returns false. Clearing
	 * "show_branding_tab" stops the branding drawer from reopening at start.
	 */
	@Override
	public boolean closeDrawer(boolean bGoToLibrary, boolean bAllowTransition) {
		Prefs.boolSet("show_branding_tab", false);
		updateScreenLock();
		Fragment f = getCurrentDrawer();
		if (f != null) {
			if (f.getClass() == LibraryFragment.class) {
				if (((LibraryFragment)f).okToClose() == false) {
					return true;
				}
			}

			FragmentManager mgr = getSupportFragmentManager();
			FragmentTransaction tx = mgr.beginTransaction();
			if (bAllowTransition) {
				if (bGoToLibrary || AppSingleton.isTablet() || AppSingleton.isLandscape()) {
					tx.setCustomAnimations(R.anim.hold, R.anim.push_right);
				} else {
					tx.setCustomAnimations(R.anim.hold, R.anim.push_down_long);
				}
			}
			tx.hide(f);
			tx.commitAllowingStateLoss();
			setDrawerWidth(0);
		}
		else
			return false;

		return true;
	}

	/**
	 * Sets the pulse flag and stores the visible verse before navigating; it re-posts itself when
	 * called off the main thread.
	 */
	@Override
	public void navigateTo(Reference ref, int chapterAdapterPosition, boolean bReload, boolean bShowPulse) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			_chapters.post(() -> navigateTo(ref, chapterAdapterPosition, bReload, bShowPulse));
			return;
		}
		_showPulse = bShowPulse;
		updateVerse();
		navigateTo(ref, chapterAdapterPosition, bReload);
	}

	/**
	 * Central navigation. A null ref means redraw the current reference, otherwise the visible
	 * verse is stored first. A missing volume falls back to the current one or any Bible. A
	 * changed volume is saved and its viewing stats closed. With bReload the tabs, labels and
	 * pager adapter are rebuilt. Finally the pager moves to ref, the labels update and audio stops
	 * unless a configuration change asked to keep it.
	 */
	@Override
	public void navigateTo(Reference ref, int chapterAdapterPosition, boolean bReload) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			final Reference postedRef = ref;
			_chapters.post(() -> navigateTo(postedRef, chapterAdapterPosition, bReload));
			return;
		}

		if (!bReload)
			_chapters.stopAutoScroll();

		if (mSearch != null && mSearch.getParent() != null)
			toggleSearch();

		// For a new target the current verse is saved first, so history and the global reference
		// keep the position being left.
		if (ref == null)
			ref = AppSingleton.getReference();
		else
			updateReference(chapterAdapterPosition);

		if (ref == null)
			return;

		if (ref.volume == null) {
			// fall back to the current volume, then to any local bible
			ref.volume = AppSingleton.getReference().volume;
			if (ref.volume == null)
				ref.volume = Volumes.getBible();
			if (ref.volume == null) {
				Log.d("Lanmeria", "No Local Bible and ref was null");
				AppSingleton.showMsgDialog(this, null, getString(R.string.error_connection),
						new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{
								(dialog) -> {
									dialog.dismiss();
									finish();
								} });
				return;
			}
			Prefs.intSet("volume", ref.volume.identifier);
			AppSingleton.setReference(ref);
		} else if (AppSingleton.getReference() != null && ref.volume.identifier == AppSingleton.getReference().volume.identifier) {
			// Staying on the offline placeholder volume starts a network check.
			if (ref.volume.identifier == Volume.DUMMY_ID)
				CheckNetworkTask.start(this);
		} else {
			if (AppSingleton.getReference() != null)
				Heatmap.stoppedViewingAllItems(AppSingleton.getReference().volume.identifier);
			Prefs.intSet("volume", ref.volume.identifier);
			AppSingleton.setReference(ref);
		}

		setLocation(ref);

		if (bReload) {
			// Char counts for the reading, study-note and split volumes are requested on reload so
			// they are there when the new pages need them.
			CharCountTask.downloadCharCount(ref.volume);
			CharCountTask.downloadCharCount(Prefs.intGet("study_notes"));
			CharCountTask.downloadCharCount(Prefs.intGet("volume_split"));

			createNavTab();
			findViewById(R.id.navFrame).setVisibility(View.VISIBLE);

			View translationBar = findViewById(R.id.translationBar);
			if (translationBar.getTag() != null && ((String)translationBar.getTag()).compareTo("hide") == 0)
				translationBar.setVisibility(View.GONE);
			else
				translationBar.setVisibility(View.VISIBLE);

			if (!AppSingleton.isTablet()) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppSingleton.getRealPixels(25));
				if (AppSingleton.isLandscape())
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				else
					params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				translationBar.setLayoutParams(params);
			}

			// A new adapter holds pages for ref's volume; the reference is set again afterwards
			// because setting the adapter may change it.
			_chapters.setAdapter(new ChapterPagerAdapter(ref.volume));
			AppSingleton.setReference(ref);
		}

		_chapters.setCurrentItem(ref, _showPulse);
		updateBackButton();

		// Tablets show full names except in landscape split view with a drawer open, where
		// abbreviations fit better.
		boolean bFullName = AppSingleton.isTablet();
		if (checkForLandscapeSplit && bFullName && AppSingleton.isLandscape() && Prefs.boolGet("split_screen"))
			bFullName = false;

		Button translationLabel = (Button)findViewById(R.id.translationLabel);
		if (bFullName)
			translationLabel.setText(ref.volume.name);
		else
			translationLabel.setText(ref.volume.abbreviation);

		// The streaming label shows for remote volumes when there is room: full names, no study
		// volume, or a display wider than 380 dp.
		boolean showStream = ref.volume.isRemote() && (bFullName || AppSingleton.getStudyVolume() == null
				|| AppSingleton.getDIPs(AppSingleton.getDisplayWidth()) > 380);
		findViewById(R.id.translationLabelStream).setVisibility(showStream ? View.VISIBLE : View.GONE);

		if (Prefs.boolGet("split_screen") && AppSingleton.isLandscape()) {
			Volume splitVolume = Volumes.get(Prefs.intGet("volume_split"));
			if (splitVolume != null) {
				Button splitLabel = (Button)findViewById(R.id.translationLabel_split);
				if (bFullName)
					splitLabel.setText(splitVolume.name);
				else
					splitLabel.setText(splitVolume.abbreviation);
				splitLabel.setVisibility(View.VISIBLE);

				if (splitVolume.isRemote())
					findViewById(R.id.translationLabelStream_split).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.translationLabelStream_split).setVisibility(View.GONE);

				findViewById(R.id.play_pause_button_split).setVisibility(View.VISIBLE);
				if (AppSingleton.isTablet())
					findViewById(R.id.translationLayout_split).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.translationLabel_split).setVisibility(View.GONE);
				findViewById(R.id.translationLabelStream_split).setVisibility(View.GONE);
				findViewById(R.id.play_pause_button_split).setVisibility(View.GONE);
				if (AppSingleton.isTablet())
					findViewById(R.id.translationLayout_split).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.translationLabel_split).setVisibility(View.GONE);
			findViewById(R.id.translationLabelStream_split).setVisibility(View.GONE);
			findViewById(R.id.play_pause_button_split).setVisibility(View.GONE);
			if (AppSingleton.isTablet())
				findViewById(R.id.translationLayout_split).setVisibility(View.GONE);
		}

		_showPulse = true;

		// continueTTS keeps audio across exactly one navigation after a configuration change.
		if (continueTTS) {
			continueTTS = false;
		} else {
			stopSpeaking();
			StudyModeChapter.resetTTS();
		}

		updateScreenLock();
	}


	/**
	 * Checks the remote study volume's trial in the background, then shows the matching message on
	 * the main activity. It skips the server when an update is available (daysLeft -1). A failed
	 * lookup drops the study volume. A trial at zero days removes the volume and offers a
	 * purchase. Otherwise it offers a download after three streams, or goes on with the normal
	 * message chain.
	 */
	private static class ConfirmTrialAsyncTask extends AsyncTask<Void, Void, Void> {
		boolean error = false;
		int daysLeft = 0;

		Volume volume = null;
		ConfirmTrialAsyncTask(Volume vol) {
			super();
			volume = vol;
		}

		@Override
		protected void onPreExecute() {

		}

		protected Void doInBackground(Void... params) {
			if (volume.updateAvailable) {
				daysLeft = -1;
				return null;
			}

			try {
				ArrayList<Integer> trialDays = AppSingleton.getTrialDays(getMainActivity(), volume.identifier,false);

				// The list is read as days left at index 0 and an error flag at index 2 equal to
				// 1; a missing or short list counts as an error.
				daysLeft = trialDays.get(0).intValue();
				if (trialDays.get(2).intValue() == 1)
					error = true;
			}catch(Exception e){
				daysLeft = 0;
				error= true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			final MainActivity ma = getMainActivity();
			if (ma == null)
				return;


			if (error) {
				AppSingleton.setStudyVolume(null);
				ma.closeDrawer();
				ma.showBrandingDrawerTab(false);

				String msg = "Sorry, we're unable to contact the license server for " + volume.name + ".  Please check your Internet connection and try again :(";
				AppSingleton.showMsgDialog(ma,null,msg,new String[]{ma.getString(R.string.ok)},new LanmeriaDialogOnClickListener[]{
						(dialog)->dialog.dismiss() }
				);

			} else {
				if (daysLeft == 0) {

					Volume studyVolume = AppSingleton.getStudyVolume();
					if (studyVolume == null || volume == null) return;

					if (volume.identifier == studyVolume.identifier) {

						ma.closeDrawer();
						// The volume is removed after 2500 ms so the trial-ended dialog shows
						// first; the activity is fetched again because it may have changed by
						// then.
						ma._chapters.postDelayed(() -> {

                            MainActivity ma1 = getMainActivity();
                            if (ma1 == null) return;
                            AppSingleton.setStudyVolume(null);
                            ma1.showBrandingDrawerTab(false);
                            ma1.updateVerse();
                            ma1.navigateTo(null, 0, true);
                        },2500);

					}
					String msg = "Your free trial has ended :(\nWould you like to purchase " + volume.name + "?";
					AppSingleton.showMsgDialog(ma, null, msg, new String[]{ma.getString(R.string.not_now), ma.getString(R.string.purchase)},
							new LanmeriaDialogOnClickListener[]{ (dialog)->dialog.dismiss(),
									(dialog) -> {
										dialog.dismiss();
										MainActivity ma1 = getMainActivity();
										ma1.showProduct(volume.identifier);
									} });
				} else {

					// A daysLeft of -1 (update available) also lands here, since only 0 counts as
					// expired.
					int count = Prefs.intGet("streaming_counter_"+volume.identifier);

					if (count >= 3){
						Prefs.intSet("streaming_counter_"+volume.identifier,0);
						String msg = String.format(ma.getString(R.string.download_stream_msg),volume.name);
						AppSingleton.showMsgDialog(ma,null,msg,new String[]{ma.getString(R.string.not_now),ma.getDownloadButtonLabel(volume)},
                                new LanmeriaDialogOnClickListener[]{ (dialog)->dialog.dismiss(),
                                        (dialog) -> {
                                            dialog.dismiss();
                                            MainActivity ma1 = getMainActivity();
                                            ma1.showProduct(volume.identifier);
                                }});
					}else{
						ma.continueShowingMessages();
					}

				}
			}
		}
	}



	/**
	 * Downloads the in-app list for an audio volume into the temp folder as "inapps-<id>.json",
	 * from the gzip copy under the remote base path. An existing file is never fetched again, and
	 * failures are only logged. isAudioBibleInRange reads the file later.
	 */
	@SuppressLint("StaticFieldLeak")
	private class GetSubVolumeTask extends AsyncTask<Void, Void, Void> {
		int volumeId;



		GetSubVolumeTask(int volume_id){
			volumeId = volume_id;
		}


		protected Void doInBackground(Void... params) {
			String fileName = "inapps-"+volumeId+".json";
			try {
				File file = new File(Disk.getTempFolder(), fileName);
				if (!file.exists()) {
					String url = AppSingleton.REMOTE_BASEPATH + "/products-list/" + fileName + ".gz";
					JSONObject obj = (JSONObject) Http.getJSON(url);
					if (obj != null) {
						FileWriter fstream = new FileWriter(new File(Disk.getTempFolder(), fileName));
						BufferedWriter out = new BufferedWriter(fstream);
						out.write(obj.toString());
						out.flush();
						out.close();
						fstream.close();

					}
				}
			}catch(Exception ex){ Log.d("Lanmeria","Error subVolume task "+ex.getMessage());}

			return null;
		}

	}
}
