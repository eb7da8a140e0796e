/*
 * Schedules the daily reminder alarms and, when one of them fires, builds and posts the matching
 * notification. updateReminderAlarm reads each reminder's on/off, hour and minute preferences. It
 * registers an inexact daily repeating alarm whose PendingIntent starts this service with a "name"
 * extra, keyed by getRequestCode. onStartCommand dispatches on that name: the plain daily reminder
 * posts at once, while the day's devotional and verse are loaded on AppSingleton's executor and
 * posted from onPostExecute. showNotification finishes by stopping the service for that startId
 * and calling AppSingleton.finis().
 */
package com.lanmeria.bible.settings;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.HasAnalytics;
import com.lanmeria.bible.home.HomeTools;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class ReminderService extends Service implements HasAnalytics {

	/**
	 * Base notification id; each reminder posts under this plus its request code, e.g. 99999 + 2 =
	 * 100001 for dotd_on, so the three reminders do not replace one another.
	 */
	private static final int REMINDER_NOTIFICATION_ID = 99999;
	/**
	 * Shared by the foreground placeholder and the reminders; updateReminderAlarm creates the
	 * channel on API 26+ before any alarm can fire.
	 */
	private static final String channelId = "Lanmeria2";

	/**
	 * Static, so every instance shares it; it stays null until a start that carries a "name"
	 * extra.
	 */
	private static FirebaseAnalytics analytics;
	public FirebaseAnalytics getAnalytics() {
		return analytics;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// On API 26+ the alarms start this through getForegroundService, so startForeground must
		// be called soon after the start; this placeholder with id 1 covers the time until the
		// real reminder is posted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
			builder.setContentTitle("Lanmeria Bible");
			builder.setContentText("Loading notification...");
			builder.setSmallIcon(R.drawable.notification_icon);
			builder.setContentIntent(pendingIntent);
			Notification notification = builder.build();
			startForeground(1, notification);
		}

		if (intent.hasExtra("name")) {
			analytics = AppSingleton.init(this);
			String name = intent.getStringExtra("name");
			switch (name) {
				case "daily_on":
					// Null text and title make showNotification fall back to the generic "Time to
					// read!" message.
					showNotification(null, null, startId, getRequestCode("daily_on"));
					break;
				case "dotd_on":
					(new LoadDevoTask(startId)).executeOnExecutor(AppSingleton.getExecutor());
					break;
				case "votd_on":
					(new LoadVerseTextTask(startId)).executeOnExecutor(AppSingleton.getExecutor());
					break;
			}
		} else {
			// we should never get here, but if we do, cancel the alarm because it shouldn't exist
			//
			// find the alarm identified by this intent and cancel it
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (am != null) {
				// AlarmManager.cancel matches PendingIntents by filter equality, which ignores
				// extras, together with the request code, so this matches an alarm for this
				// service made with code 0.
				Intent i = new Intent(this, ReminderService.class);

				PendingIntent pi;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					pi = PendingIntent.getForegroundService(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
				} else {
					pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
				}
				am.cancel(pi);

				Log.d("Lanmeria", "Cancelling the unknown alarm...");
			}

			// stop the service
			stopSelf(startId);
		}
		// With START_NOT_STICKY the system does not restart a killed service; the next alarm
		// starts it again.
		return START_NOT_STICKY;
	}

	/**
	 * Generates a request code for the alarms created by this ReminderService.
	 * The request code is used to uniquely identify alarms, allowing them to be
	 * modified later on even after they're created.
	 *
	 * @param name the name of the alarm (dotd_on, votd_on, etc)
	 * @return the request code for that alarm
	 */
	static int getRequestCode(String name) {
		// These codes serve as request codes for both the alarm and the notification's content
		// PendingIntent, and as offsets to the notification id; any other name gives -1.
		switch (name) {
			case "dotd_on":
				return 2;
			case "votd_on":
				return 1;
			case "daily_on":
				return 3;
			default:
				return -1;
		}
	}

	/**
	 * Loads the devotional off the main thread; the fields written in doInBackground are read in
	 * onPostExecute, which AsyncTask runs on the main thread afterwards.
	 */
	class LoadDevoTask extends AsyncTask<Void, Void, Void> {
		private int startId;
		private String text = null;
		private String title = null;

		LoadDevoTask(int startID) {
			startId = startID;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				JSONObject devo = HomeTools.getDOTD();
				if (devo != null) {
					// A missing key throws and leaves both fields null, so the user gets the
					// generic reminder instead, e.g. text "Title - intro" only when both keys
					// exist.
					this.text = devo.getString("title") + " - " + devo.getString("intro");
					this.title = getString(R.string.dotd);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			showNotification(text, title, startId, getRequestCode("dotd_on"));
		}
	}

	class LoadVerseTextTask extends AsyncTask<Void, Void, Void> {
		private int startId;
		private String text = null;
		private String title = null;

		LoadVerseTextTask(int startID) {
			startId = startID;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... unused) {
			try {
				JSONObject votd = HomeTools.getVOTD();
				if (votd != null) {
					String refs = votd.getString("reference");
					// The reference is semicolon-separated "book/chapter/verse" entries; only the
					// first entry gives book and chapter, while every entry adds a verse, e.g.
					// "43/3/16;43/3/17" gives book 43, chapter 3, verses [16, 17].
					String[] parts = refs.split(";");
					String[] temp;
					ArrayList<Integer> verses = new ArrayList<>();
					int book = 0;
					int chapterStart = 0;
					for (int i = 0; i < parts.length; i++) {
						temp = parts[i].split("/");
						if (i == 0) {
							book = Integer.parseInt(temp[0]);
							chapterStart = Integer.parseInt(temp[1]);
						}
						verses.add(Integer.parseInt(temp[2]));
					}

					this.text = AppSingleton.getVerseText(ReminderService.this, book, chapterStart, verses);

					Bible bible = AppSingleton.getReference().getBible();
					// A remote Bible cannot be read without a data connection, so the local Bible
					// supplies the book name and abbreviation instead.
					if (bible.isRemote() && !AppSingleton.isDataConnected(ReminderService.this)) {
						bible = (Bible) Volumes.getLocalBible();
					}
					String bookName = bible.getBookName(book);

					// An empty name falls back first to the local volume, then to the Bible's own
					// localBookNames list.
					if (bookName == null || bookName.length() == 0) {
						Volume volume = Volumes.getLocalBible();
						if (volume != null) {
							bookName = volume.getBookName(book);
						}
					}

					if (bookName == null || bookName.length() == 0) {
						bookName = (String) bible.localBookNames().get(book);
					}

					// The title combines book name, chapter, AppSingleton's coalesced verse list
					// and the Bible abbreviation.
					title = bookName + " " + chapterStart + ":" + AppSingleton.getCoalescedVerses(verses) +
							" " + bible.getAbbreviationNoStrongs();
				}
			} catch (Exception e) {
				// If the failure comes after text is set, title stays null and showNotification
				// replaces both with the generic message.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			showNotification(text, title, startId, getRequestCode("votd_on"));
		}
	}

	void showNotification(String text, String title, int startId, int notificationId) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
		Intent intent;
		// Only a complete devotional or verse opens the home screen; otherwise the text becomes
		// the study volume's name, then the current reference's volume name, then "LanmeriaBible".
		if (text != null && title != null) {
			intent = new Intent(this, MainActivity.class);
			intent.putExtra("show_home", true);
			intent.setAction(Intent.ACTION_MAIN);
		} else {
			Volume v = AppSingleton.getStudyVolume();
			Reference ref = AppSingleton.getReference();
			if (v == null && ref != null) {
				v = ref.volume;
			}
			text = v == null ? "LanmeriaBible" : v.name;
			title = "Time to read!";
			intent = new Intent(this, MainActivity.class);
		}
		// Using the notification id as request code keeps each reminder's content PendingIntent
		// separate, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap image = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
		// On API 26+ the app icon is drawn onto an ARGB bitmap at its intrinsic size, because the
		// drawable need not be a BitmapDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Drawable drawable = getPackageManager().getApplicationIcon(getApplicationInfo());
			image = Bitmap.createBitmap(
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888
			);

			Canvas canvas = new Canvas(image);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}

		mBuilder.setSmallIcon(R.drawable.notification_icon);
		mBuilder.setAutoCancel(true);
		mBuilder.setOngoing(false);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);
		mBuilder.setShowWhen(false);
		mBuilder.setLargeIcon(image);
		mBuilder.setContentIntent(contentIntent);
		if (Build.VERSION.SDK_INT >= 21) {
			mBuilder.setColor(ContextCompat.getColor(this, R.color.notification_title_txt));
		}

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Both branches above set text, so this holds here; text longer than 150 characters is cut
		// to its first 150 plus "...".
		if (text != null) {
			NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(mBuilder);

			String bigText;
			if (text.length() > 150) {
				bigText = text.substring(0, 150) + "...";
			} else {
				bigText = text;
			}
			bigStyle.bigText(bigText);
			Notification notification = bigStyle.build();
			if (notification != null) {
				mNotificationManager.notify(REMINDER_NOTIFICATION_ID + notificationId, notification);
			}
		}
		// stopSelf with this startId stops the service only if no later start has arrived, so a
		// reminder still loading keeps it alive.
		stopSelf(startId);

		AppSingleton.finis();
	}

	public static void updateReminderAlarm(Context context) {
		// a null name updates every reminder
		updateReminderAlarm(context, null);
	}
	/**
	 * Schedules or cancels the alarms with the AlarmManager
	 * for the ReminderService.
	 *
	 * @param context the context
	 * @param reminderName the name of the reminder (dotd_on, votd_on, etc), or null for all
	 */
	public static void updateReminderAlarm(Context context, String reminderName) {
		Context appContext = context.getApplicationContext();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);

		// Preference keys derive from each name, e.g. "votd_on" reads "votd_hour" (default 8) and
		// "votd_minute" (default 0).
		String[] names = {"daily_on", "votd_on", "dotd_on"};

		Intent i;
		PendingIntent pi;

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		// The channel must exist before an alarm can post on API 26+, so it is created here on
		// each update.
		if (am != null && mNotificationManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel mChannel = new NotificationChannel(channelId, "Reminders", NotificationManager.IMPORTANCE_DEFAULT);
				mNotificationManager.createNotificationChannel(mChannel);
			}

			for (int j = 0; j < names.length; j++) {
				String name = names[j];

				// if we are changing settings for all types of reminders, or if we are
				// just this one specifically, keep going
				if (reminderName == null || reminderName.equals(name)) {
					int hour = sp.getInt(name.replace("_on", "_hour"), 8);
					int minute = sp.getInt(name.replace("_on", "_minute"), 0);

					// set calendar for alarm time
					Calendar current = Calendar.getInstance();
					current.setTimeInMillis(System.currentTimeMillis());
					// A time at or before now moves to tomorrow: at 09:30, a setting of 8:00 or
					// 9:30 is tomorrow, while 9:45 or 10:00 stays today.
					boolean tomorrow = hour < current.get(Calendar.HOUR_OF_DAY) || (hour <= current.get(Calendar.HOUR_OF_DAY) && minute <= current.get(Calendar.MINUTE));
					if (tomorrow) {
						current.add(Calendar.DATE, 1);
					}
					current.set(Calendar.HOUR_OF_DAY, hour);
					current.set(Calendar.MINUTE, minute);
					current.set(Calendar.SECOND, 0);

					i = new Intent(context, ReminderService.class);
					i.putExtra("name", name);

					// Same component, matching intent and same request code as any earlier alarm,
					// so setting replaces it and cancel removes it.
					int reqCode = getRequestCode(name);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						pi = PendingIntent.getForegroundService(context, reqCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
					} else {
						pi = PendingIntent.getService(context, reqCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
					}

					// The enabled flag is stored under the name itself and defaults to off, so a
					// reminder never set is cancelled.
					if (sp.getBoolean(name, false)) {
						am.setInexactRepeating(AlarmManager.RTC_WAKEUP, current.getTimeInMillis(),
								AlarmManager.INTERVAL_DAY, pi);
					} else {
						am.cancel(pi);
					}
				}
			}
		}
	}
}
