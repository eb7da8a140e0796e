package com.lanmeria.bible.main;
import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.os.StatFs;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import com.lanmeria.bible.R;
import com.lanmeria.bible.audio.AudioSettingsDialog;
import com.lanmeria.bible.audio.ConfirmAudioListener;
import com.lanmeria.bible.branding.BrandingFragment;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.library.LoadProductsTask;
import com.lanmeria.bible.login.LogInListener;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.mycontent.MyContentFragment;
import com.lanmeria.bible.navigation.NavigationListener;
import com.lanmeria.bible.network.DBExtractor;
import com.lanmeria.bible.network.DownloadService;
import com.lanmeria.bible.search.Search;
import com.lanmeria.bible.search.ShowsSearchListener;
import com.lanmeria.bible.studymode.ChapterPager;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.studymode.Page;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends BaseFragmentActivity implements ModeListener, NavigationListener, ShowsSearchListener, LogInListener, DBExtractor, ConfirmAudioListener
{
   class TimeCode {
      public int start ;
      public int end ;
   }

   /**
    * Runs on a Timer thread and ends the current verse when playback passes that verse's end time
    * code.
    */
   private class VerseTimerTask extends TimerTask {
      static final int INVALID_VERSE = -1 ;
      
      private int verse ;
      
      VerseTimerTask(int verse) {
         this.verse = verse ;
      }

      public void run() {
         if (verse >= 0 && audioPlaying) {
            TimeCode timeCode = timeCodes.get(verse) ;
            if (timeCode != null) {
               int endTime = timeCode.end ;
   
               // An end time of 0 never triggers completion by position.
               if (endTime > 0 && mediaPlayer.getCurrentPosition() > endTime) {
                  Log.d("Lanmeria", "verse " + verse + " complete") ;
                  // Clearing the verse makes completion fire once per verse, even though the task
                  // keeps running until setVerse is called.
                  verse = INVALID_VERSE ;
                  // utteranceComplete must run on the UI thread.
                  runOnUiThread(() -> utteranceComplete("complete")) ;
               }
            } else {
               Log.d("Lanmeria", "Time code null for verse" + verse) ;
            }
         }
      }
      
      public void setVerse(int verse) {
         this.verse = verse ;
      }
   }
   
   /**
    * Every access is synchronized so the counter can be shared between threads.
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
    * Resets the library adapter only on the main thread and posts itself there when called from
    * another thread. It does nothing when there is no main activity.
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
   private final static int TTS_NOTIFICATION_ID = 9456 ;

   // Top navigation bar
   private ImageButton _backButton;
   private Button volumeName ;

   private Search mSearch = null;
   private ViewGroup mHistory = null;
   private BrandingFragment _brandingFragment = null;
   private MyContentFragment _myContentFragment = null;
   
   private MediaPlayer mediaPlayer ;
   private MediaSessionCompat mediaSession ;
   private TreeMap<Integer,TimeCode> timeCodes ;
   private boolean _showPulse = true;
   private TextToSpeech mTts;
   private boolean ttsInit = false ;
   private boolean audioPlaying = false ;
   private boolean playRightPane ;
   private boolean playConfirmationNeeded ;
   private boolean phoneInUse = false ;
   
   private String failedProducts = "" ;
   private int permissionDenied = 0 ;

    private Dialog m_progressPanel = null ;
    private AudioManager am ;
    private final SynchronizedCounter syncCounter = new SynchronizedCounter();
    private boolean tts_RL = false ;
    
    private BroadcastReceiver mNotificationReceiver = null ;
    private BroadcastReceiver mBluetoothA2dpOnReceiver = null ;
    
    private long backPressedTime = 0 ;
    private long lastTabClick = 0 ;
    public long lastRotationTime = 0L ;
    private String audioContentId = "" ;
    private Reference streamAudioReference ;
    private Page playPage ;
    private VerseTimerTask verseTimerTask = null ;
    
    public static final int ACTIVITY_FACEBOOK = 130 ;
    private static final int ACTIVITY_FACEBOOK_FAILED = 140 ;
    public static final int ACTIVITY_FACEBOOK_LOGIN = 150 ;
    public static final int ACTIVITY_FREE_DOWNLOAD = 170 ;
    private static final int ACTIVITY_SHOW_SETTINGS = 30 ;

    private boolean isRunning = false ;

    private int lastSpeakingVerse = VerseTimerTask.INVALID_VERSE ;
    private AudioSettingsDialog audioSettingsDialog = null ;

    private boolean checkForLandscapeSplit = false ;
    private TimerTask skipTimerTask = null ;
    private Reference skipReference = null ;
    private Timer audioTimer = null ;

    private boolean continueTTS = false ;
    private boolean systemPause = false ;
    private boolean showMessagesAfterLogin = false ;
    private boolean showingExpireDialog = false ;

    private boolean introShown = false ;

    final String ACTION_MEDIA_PLAYPAUSE = "ACTION_MEDIA_PLAYPAUSE" ;
    final String ACTION_MEDIA_SKIP_NEXT = "ACTION_MEDIA_SKIP_NEXT" ;
    final String ACTION_MEDIA_SKIP_PREVIOUS = "ACTION_MEDIA_SKIP_PREVIOUS" ;

    public static final int ACTIVITY_TB_SIGN_IN = 160 ;
    public static final int ACTIVITY_TB_SIGN_IN_SHOW_HOME = 165 ;
    public static final int ACTIVITY_SHOW_HOME_SCREEN = 190 ;
    public static final int ACTIVITY_INVALID_CREDENTIALS = 200 ;

    /**
     * Installs the bundled volumes only after the storage directory exists and has at least
     * REQUIRED_GB free. With nothing to install, it goes straight to the main window.
     */
    private void afterWarning(ArrayList<String> installTitles, ArrayList<String> installIds)
    {
       // Make sure the storage directory exists and is hidden from media scanning
       File x = new File(getStorageDirectory()) ;
       if (!x.exists()) {
          x.mkdirs();
       }
       File f = new File(x, ".nomedia") ;
       if (!f.exists()) {
          // Failing to create .nomedia is ignored and does not stop startup.
          try { f.createNewFile() ; } catch (Exception e) {}
       }

       if (installTitles.size() == 0) {
          showMainWindow() ;
          return ;
       }

       // Check for free space
       StatFs stats = new StatFs(getStorageDirectory());
       double freeSpaceGigs = getSize(stats);

       if (freeSpaceGigs < AppSingleton.REQUIRED_GB) {
          // Not enough space
          StringBuilder names = new StringBuilder() ;
          for (int i = 0; i < installTitles.size(); ++i) {
             if (i > 0)
                names.append(", ");
             names.append(installTitles.get(i)) ;
          }
          LanmeriaDialogOnClickListener okListener = (dialog) -> {
             dialog.dismiss() ;
             // Without enough space, the app can continue only if some volume is already local.
             // Otherwise the activity closes.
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

    private void checkDownloads()
    {
       try
       {
          // Downloads recorded in the downloads table are restarted before volumes.xml is
          // processed.
          SQLiteDatabase db = AppSingleton.getDownloadDB() ;
          if (db != null)
          {
             // Checks first whether the downloads table exists, since an empty result leaves the
             // cursor after the last row.
             Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='downloads';", null);
             cursor.moveToFirst();
             boolean tableExists = !cursor.isAfterLast();
             cursor.close();

             if (tableExists) {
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

          AppSingleton.openDatabases(this) ;

          // With no volumes listed, or when products are required, the product list must be loaded
          // first. Each branch returns before anything is installed or downloaded.
          if (options.getLength() == 0 || Prefs.boolGet("require_products")) {
             if ((AppSingleton.getDefaultStudyVolume() < 0) && !Prefs.boolGet("selected_volume")) {
                LoadProductsTask.loadProducts(this) ;
                Prefs.intSet("volume", AppSingleton.getDefaultVolume()) ;
                return ;
             } else {
                File f = new File(getFilesDir(), "products.json") ;
                // Without a product list and with no connection, the only choice offered is to
                // close the activity.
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
             // Every volume node needs a numeric id. A missing or non-numeric id throws to the
             // outer catch, which abandons the remaining volumes and the install step.
             int id = Integer.parseInt(currentNode.getAttributes().getNamedItem("id").getNodeValue());

             if (AppSingleton.isDeleted(id)) {
                continue ;
             }

             String title = currentNode.getAttributes().getNamedItem("title").getNodeValue();

             boolean isEmbedded = embedded(id);
             boolean isInstalled = Volumes.isComplete(id);

             // The update and version attributes are optional. A missing or unparsable value
             // leaves 0, which disables the update check and the version comparison.
             int update = 0 ;
             try {
                update = Integer.parseInt(currentNode.getAttributes().getNamedItem("update").getNodeValue());
             } catch (Exception e){}
             int volume_version = 0 ;
             try {
                String v = currentNode.getAttributes().getNamedItem("version").getNodeValue();
                // A version string beginning with "0" is never parsed, so it stays 0.
                if (!v.startsWith("0"))
                   volume_version = Integer.parseInt(currentNode.getAttributes().getNamedItem("version").getNodeValue());
             } catch (Exception e){}

             // An embedded volume with an update number is rebuilt from the bundle only when the
             // installed copy is older. For example, update 3 with local version 2 reinstalls it,
             // and local version 3 leaves it alone. If it is not installed, it is downloaded
             // instead of installed from the bundle.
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
                   // A listed version above the local one, or a local entry that cannot be found,
                   // drops the volume from the locals map so it is queued for installation from
                   // the bundle.
                   if ((v == null) || (volume_version > v.version)) {
                      Volumes.locals().remove(id) ;
                      isInstalled = false ;
                   }
                }

                if (!isInstalled) {
                   installTitles.add(title);
                   installIds.add("" + id) ;
                }
             } else {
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

             // The license is added for every listed volume that is not deleted, whether or not it
             // is installed.
             if (!AppSingleton.BUNDLED_VOLUME_NOT_LICENSED) {
                Licenses.addLicenseByVolumeId(id) ;
             }
          }

          // When downloads were started, the bundled install waits until the user acknowledges the
          // background download message.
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
     * Pauses playback and cancels the verse timer before moving. Repeated presses cancel the
     * pending skip and move skipReference further from where it is.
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

          // A new skip starts from the current reference only when no skip is pending.
          if (skipReference == null)
             skipReference = AppSingleton.getReference() ;

          if (next)
             skipReference = skipReference.next();
          else {
             // Before verse 2 has played, "previous" goes to the previous reference. Otherwise it
             // rewinds to verse 1.
             if (lastSpeakingVerse < 2)
                skipReference = skipReference.previous();
             else
                skipReference.verse = 1 ;
          }

          if (skipReference != null) {
             // Resetting this means a second "previous" press before the skip runs moves back
             // again instead of rewinding.
             lastSpeakingVerse = VerseTimerTask.INVALID_VERSE ;

             skipTimerTask  = new TimerTask() {
                @Override
                public void run() {
                   // Audio is allowed unless audio_selection is 1. It is also allowed with paid or
                   // free access to audio_volume for the target book.
                   boolean audioAllowed = Prefs.intGet("audio_selection") != 1 ;
                   audioAllowed = (audioAllowed || Licenses.hasAccessToVolume(Prefs.intGet("audio_volume"), skipReference.book))
                           || Licenses.hasFreeAccessToVolumeWithId(Prefs.intGet("audio_volume"), skipReference.book) ;

                   if (audioAllowed) {
                      _chapters.post(() -> {
                         navigateTo(skipReference, 0, false) ;

                         Page p = getCurrentPage() ;

                         if (p != null) {
                          p.speakChapter(tts_RL) ;
                         }

                         skipReference = null ;
                      }) ;
                   } else {
                      // Without access, speaking stops but navigation still goes to the skipped-to
                      // reference.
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
             // The 750 ms delay lets several presses collapse into one navigation. Only the last
             // task survives, because earlier ones are cancelled.
             audioTimer.schedule(skipTimerTask, 750);

             // The notification shows the target reference right away, before the delayed
             // navigation.
             _chapters.post(() -> setSpeakingNotification(skipReference, true)) ;
          }
          else {
             // When there is no next or previous reference, playback stops.
             stopSpeaking();
          }
    }

    private void audioPause()
    {
       if (!audioPlaying)
          return;

       stopSpeaking() ;
       _chapters.postDelayed(() -> setSpeakingNotification(true), 100) ;
       Reference reference = AppSingleton.getReference();

       FireBaseEvents.logEvent(this, "studyMode", "tts-remote-pause",
             reference.volume.identifier + "-" + reference.volume.getAbbreviation(reference.book) + "-" + reference.chapter);
    }

    private void audioPlay()
    {
       if (audioPlaying)
          return;
       
       // Playback starts only with the drawer closed and no other music playing.
       if (isDrawerClosed()) {
          if ((am != null) && !am.isMusicActive()) {
             // Right-pane reading is kept only in landscape.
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

    private void closeBluetoothReceiver() {
        if (mBluetoothA2dpOnReceiver != null) {
            unregisterReceiver(mBluetoothA2dpOnReceiver) ;
            mBluetoothA2dpOnReceiver = null ;
        }
    }

    private void checkStoragePermission()
    {
        String downloadDir = getStorageDirectory() ;

        // No runtime permission is needed for a missing or empty storage path, a path containing
        // the package name, or API levels below 23.
        if ((downloadDir == null) || (downloadDir.indexOf(getPackageName()) > 0) || downloadDir.isEmpty() || (Build.VERSION.SDK_INT < 23)) {
            initialization() ;
            return ;
        }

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

                Dialog d = AppSingleton.showMsgDialog(MainActivity.this, getString(R.string.permission_missing), getString(R.string.permission_rationale_msg), new String[]{getString(R.string.ok)}, new LanmeriaDialogOnClickListener[]{okListener}, false) ;

                if (d != null) {
                    // Cancelling the rationale dialog closes the activity instead of leaving it
                    // without storage.
                    d.setOnCancelListener((dialog) -> finish());
                }
            } else {
                // After more than 5 denials, the user is sent to the settings message and the
                // activity closes.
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

    private final AudioManager.OnAudioFocusChangeListener afChangeListener =
            focusChange -> {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Resumes only speech that a focus loss paused, not speech the user
                        // stopped.
                        if (systemPause) {
                            startPlaying(tts_RL, false) ;
                            systemPause = false ;
                        }
                        break ;
                    // Ducking is treated like full loss: speech is paused, not lowered.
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

    private final PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch(state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Only speech that a ringing call paused is resumed when the line goes idle.
                    if (isPhoneInUse()) {
                        playNext() ;
                        phoneInUse = false ;
                        setSpeakingNotification(true) ;
                    }
                    break;
                // An outgoing call does not pause speech.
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
}
