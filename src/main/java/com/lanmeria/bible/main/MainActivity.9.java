package com.lanmeria.bible.main;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import com.lanmeria.bible.R;
import com.lanmeria.bible.audio.AudioSettingsDialog;
import com.lanmeria.bible.audio.ConfirmAudioAsyncTask;
import com.lanmeria.bible.audio.ConfirmAudioListener;
import com.lanmeria.bible.branding.BrandingFragment;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.home.HomeFragment;
import com.lanmeria.bible.login.LogInListener;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.mycontent.MyContentFragment;
import com.lanmeria.bible.navigation.NavigationListener;
import com.lanmeria.bible.network.DBExtractor;
import com.lanmeria.bible.search.ShowsSearchListener;
import com.lanmeria.bible.studymode.ChapterPager;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.studymode.Page;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;
import java.io.File;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

public class MainActivity
		extends BaseFragmentActivity
		implements ModeListener,
		NavigationListener,
		ShowsSearchListener,
		LogInListener,
		DBExtractor,
		ConfirmAudioListener {

	private Page playPage;
	private boolean playRightPane;
	private boolean playConfirmationNeeded;

	private BrandingFragment _brandingFragment = null;
	private MyContentFragment _myContentFragment = null;

	private ImageButton _backButton;
	private ChapterPager _chapters;
	private Button volumeName;

	private TextToSpeech mTts;
	private boolean ttsInit = false;

	private AudioManager am;
	private final AudioManager.OnAudioFocusChangeListener afChangeListener;
	private MediaPlayer mediaPlayer;
	private MediaSessionCompat mediaSession;

	private boolean audioPlaying = false;

	private Dialog m_progressPanel = null;

	private boolean tts_RL = false;

	private BroadcastReceiver mNotificationReceiver = null;

	private VerseTimerTask verseTimerTask = null;
	private TimerTask skipTimerTask = null;

	private int lastSpeakingVerse = -1;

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

	private AudioSettingsDialog audioSettingsDialog = null;

	@Override
	public boolean studyNotesTabOpen() {
		return _brandingFragment != null;
	}

	@Override
	public void updateBackButton() {
		_backButton.setSelected(!AppSingleton.isHistoryAvailable());
	}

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

	@Override
	public Page updateVerse() {
		Page show = getCurrentPage();
		if (show != null) {
			if (show.getReference().volume.isBible())
				AppSingleton.getReference().updateVerse(show.getCurrentVerse());
		}
		return show;
	}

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
}
