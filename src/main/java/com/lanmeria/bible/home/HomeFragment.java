/*
 * Builds the home screen: a list of JSON card objects made on a background executor and shown
 * through CardAdapter in the list view lv, with child fragments pushed into a container over it.
 * Cards hold a dated header, at most one stored message chosen by preference-based criteria, cards
 * from HomeTools for today and the previous fourteen days, and a store card. When the fragment is
 * shown again it compares snapshots of day, account email, font size, night mode and current Bible
 * volume to choose between doing nothing, reloading the adapter or rebuilding all cards. Sharing
 * stores the chosen card in shareCard, renders it to a JPEG and opens ActionDialog, which reads
 * the share text back through the ChapterListener methods.
 */
package com.lanmeria.bible.home;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Completed;
import com.lanmeria.bible.model.Licenses;
import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.Price;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.User;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.studymode.ActionDialog;
import com.lanmeria.bible.studymode.ChapterListener;
import com.lanmeria.bible.studymode.SelectedVersesListener;
import com.lanmeria.bible.util.Dates;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The list view lv is assigned in onCreateView and then used by the card task, the ad methods,
 * repaint and reloadCards.
 */
@SuppressWarnings("deprecation")
public class HomeFragment extends CardListFragment implements ChapterListener {

	/**
	 * Rebuilt from preferences by each repaint, and read for colours, font size, night mode and
	 * the ad flag; it stays null until repaint has run with a view.
	 */
	HomeSettings settings;

	/**
	 * Snapshots that onHiddenChanged compares: lastVOTDVolumeId is taken on hide, with -1 meaning
	 * no current Bible; lastFontPercent is set by repaint; lastShowDay is set when cards are
	 * built.
	 */
	int lastVOTDVolumeId = -1, lastFontPercent, lastShowDay;
	/**
	 * Account email at hide time; onHiddenChanged treats null the same as an empty string.
	 */
	String lastEmail;

	/**
	 * Card most recently passed to share; the ChapterListener getters read it, and before any
	 * share their calls throw and fall into their catch blocks.
	 */
	JSONObject shareCard = null;

	/**
	 * True only when the stored "doy" differs from today's day of year and "show_home" is set.
	 * CreateCardsTask and okToClose write "doy", so once either has run today this returns false
	 * until the day changes.
	 */
	static public boolean shouldShow(Context context) {
		if (Prefs.intGet("doy", -1) != Dates.getDayOfYear()) {
			return Prefs.boolGet("show_home");
		}
		return false;
	}

	public boolean isLoaded() {
		return false;
	}

	private class CreateImageCard implements Runnable {
		View v;
		String remoteFileName;
		CreateImageCard(View v, String remoteFileName) {
			this.v = v;
			this.remoteFileName = remoteFileName;
		}
		@Override
		public void run() {
		}
	}

	/**
	 * Card order is a dated header, an optional message, today's two HomeTools cards, a store
	 * card, then for each of the 14 previous days a date card followed by its two HomeTools cards.
	 * Null cards are skipped, and one otdMap is shared by every createOTDCard call in a build.
	 */
	class CreateCardsTask extends AsyncTask< Void, Void, ArrayList<JSONObject> > {
		@Override
		protected ArrayList<JSONObject> doInBackground(Void... params) {
			ArrayList<JSONObject> cards = new ArrayList<JSONObject>();
			JSONObject card;
			int numDays = AppSingleton.getNumDaysInstalled(getContext());
			int doy = Dates.getDayOfYear();
			int year = Dates.getYear();
			// Recording the build day lets onHiddenChanged rebuild only when the day has changed
			// since.
			lastShowDay = doy;

			try {
				card = new JSONObject();
				Calendar c = Calendar.getInstance();
				// Locale.US fixes the English month name whatever the device locale, giving text
				// like the today label followed by ", March 5".
				SimpleDateFormat sdf = new SimpleDateFormat("MMMM d", Locale.US);
				card.put("date", getResources().getString(R.string.todayLabel) + ", " + sdf.format(c.getTime()));
				cards.add(card);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A priority message takes precedence; the regular message search runs only when none
			// matched.
			JSONObject message = getPriorityMessage(numDays);
			if (null == message) {
				message = getMessage(numDays);
			}
			if (message != null) {
				cards.add(message);
			}

			HashMap<String,JSONObject> otdMap = new HashMap<String,JSONObject>();			
			card = HomeTools.createOTDCard(year, doy, 1, otdMap);
			if (card != null) {
				cards.add(card);
			}
			card = HomeTools.createOTDCard(year, doy, 2, otdMap);
			if (card != null) {
				cards.add(card);
			}

			// Writing today's day here makes shouldShow return false for the rest of the day.
			Prefs.intSet("doy", doy);

			try {
				card = new JSONObject();
				card.put("store", "1");
				cards.add(card);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Walks back one day at a time and wraps below day 1 to the previous year's last day.
			// For example, starting at doy 2 of year Y gives doy 1, then doy 366 or 365 of Y-1,
			// depending on isLeapYear.
			for (int i=0; i<14; i++) {
				doy--;
				if (doy < 1) {
					year--;
					doy = Dates.isLeapYear(year) ? 366 : 365;
				}
				card = HomeTools.createDateCard(year, doy);
				if (card != null) {
					cards.add(card);
				}
				card = HomeTools.createOTDCard(year, doy, 1, otdMap);
				if (card != null) {
					cards.add(card);
				}
				card = HomeTools.createOTDCard(year, doy, 2, otdMap);
				if (card != null) {
					cards.add(card);
				}
			}

			return cards;
		}
		@Override
		protected void onPostExecute(ArrayList<JSONObject> cards) {
			// Runs on the UI thread and replaces any earlier adapter, so a rebuild discards the
			// old card list.
			lv.setAdapter(new CardAdapter(getContext(), cards, HomeFragment.this));
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.home, null);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dummy to prevent infinite close animation
			}
		});

		AppCompatImageButton btn = v.findViewById(R.id.btnMore);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPopup(v);
			}
		});
		// Closes home with false, while read and the menu's Bible item pass true.
		btn = v.findViewById(R.id.btnBack);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getContext()).closeHome(false);
			}
		});

		lv = v.findViewById(R.id.listView);
		lv.setDivider(null);

		return v;
	}

	/**
	 * On hide, snapshots the volume and email; on show, decides what to refresh by comparing them
	 * with current values.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		Reference ref = AppSingleton.getReference();
		Volume v = ref != null ? ref.getBible() : null;
		int volumeId = v != null ? v.identifier : -1;

		if (hidden) {
			lastVOTDVolumeId = volumeId;
			lastEmail = Prefs.stringGet("email");
		} else {
			// The title is reset only when no child fragment covers the card list.
			if (getChildFragmentManager().getFragments().size() == 0) {
				setTitle(R.string.home);
			}

			// An ad licence gained while hidden removes the ad card in place and clears the flag.
			if (settings.enableAds && Licenses.hasAdLicense()) {
				if (null != lv) {
					((CardAdapter) lv.getAdapter()).removeAdCard();
				}
				settings.enableAds = false;
			}

			// A new day forces a full rebuild so today's cards replace yesterday's.
			boolean needRecreate = lastShowDay != Dates.getDayOfYear();
			String email = Prefs.stringGet("email");
			if (email == null) {
				email = "";
			}
			if (lastEmail == null) {
				lastEmail = "";
			}
			// Signing in, signing out or switching account recomputes whether ads apply and forces
			// a rebuild; otherwise, with ads on, the existing adapter only refreshes its ad.
			if (!lastEmail.equals(email)) {
				settings.enableAds = AppSingleton.SHOW_ADS && !Licenses.hasAdLicense();
				needRecreate = true;
			} else if (settings.enableAds && null != lv) {
				CardAdapter adapter = ((CardAdapter)lv.getAdapter());
				if (null != adapter) {
					adapter.createAd();
				}
			}

			// Any look change repaints. A changed volume (lastVOTDVolumeId was captured at hide)
			// forces a rebuild; a font or night-mode change alone just reloads the adapter and
			// keeps the scroll position.
			if (lastFontPercent != Prefs.intGet("font_percent") || settings.nightMode != Prefs.boolGet("night_mode") || volumeId != lastVOTDVolumeId) {
				repaint();
				if (!needRecreate && (volumeId == lastVOTDVolumeId)) {
					reloadCards();
				} else {
					needRecreate = true;
				}
			}
			// Rebuilding first drops all child fragments without animation so the new list is
			// visible.
			if (needRecreate) {
				popToHome(false);
				new CreateCardsTask().executeOnExecutor(AppSingleton.getExecutor());
			}
		}
	}

	/**
	 * Counts displays per message in the key "msg_display-<msgId>". The second call stores the
	 * msgId as "last_pri_msg" or "last_msg", depending on priority 1, and deletes the counter, so
	 * later searches skip that id and every lower one. For example, calls for msgId 7 store 1,
	 * then set last_msg to 7. A null message does nothing.
	 */
	static void checkMsgCount(JSONObject message) throws JSONException {
		if (message != null) {
			String key;
			key = "msg_display" + "-" + message.getInt("msgId");
			int i = Prefs.intGet(key, 0) + 1;
			if (i == 2) {
				String lastKey = (message.getInt("priority") == 1 ? "last_pri_msg" : "last_msg");
				Prefs.intSet(lastKey, message.getInt("msgId"));
				Prefs.remove(key);
			} else {
				Prefs.intSet(key, i);
			}
		}
	}

	/**
	 * Parses the "messages" preference as a JSON array and returns the first entry with a msgId
	 * above "last_pri_msg" that passes every criterion, counting its display; the loop stops as
	 * soon as message is non-null.
	 */
	private static JSONObject getPriorityMessage(int numDays) {
		JSONObject message = null;
		try {
			String s = Prefs.stringGet("messages");
    		JSONArray messages = null;
    		if (s != null) {
    			messages = (JSONArray) new JSONTokener(s).nextValue();
    		}
    		if (messages != null) {
				int last_pri_msg = Prefs.intGet("last_pri_msg");
				for (int i=0; i<messages.length() && message == null; i++) {
					message = messages.getJSONObject(i);
					if (message.getInt("msgId") <= last_pri_msg) {
						message = null;	// not new
						continue;
					}
					// does message match criteria?
					String s1;
					int volumeId, priority;
					int accountHolders;
					int days;
					boolean unmatched = true;
					priority = message.getInt("priority");
					volumeId = message.getInt("requiredVolumeId");
					s1 = message.getString("whichUsers");
					// The first character of whichUsers is a comparison and the rest is a day
					// count: ">30" gives 30, compared as "installed at least 30 days".
					days = Integer.parseInt(s1.substring(1));
					accountHolders = message.getInt("accountHolders");
		    		// Only messages with nonzero priority can match here; getMessage takes the
		    		// priority 0 ones.
		    		if (priority != 0) {
		    			unmatched = false;
		    		}
		    		// accountHolders -1 matches everyone; 0 matches only users without a saved
		    		// email; 1 matches only users with one.
		    		if (!unmatched && accountHolders != -1) {
		    			if (User.isEmailSaved()) {
		    				unmatched |= accountHolders == 0;
		    			} else {
		    				unmatched |= accountHolders == 1;
		    			}
		    		}
		    		// A positive requiredVolumeId restricts the message to users licensed for that
		    		// volume.
		    		if (!unmatched && volumeId > 0) {
		    			unmatched = Licenses.isVolumeIdLicensed(volumeId) == false;
		    		}
		    		// With numDays 10, ">30" fails because 10 < 30, while "<30" passes; a day
		    		// count of 0 skips this test.
		    		if (!unmatched && days > 0) {
		    			if (s1.startsWith(">")) {
		    				unmatched |= numDays < days;
		    			}
		    			if (s1.startsWith("<")) {
		    				unmatched |= numDays > days;
		    			}
		    		}
		    		if (unmatched == true) {
		    			message = null;
		    		}
				}
				// increment view count
				checkMsgCount(message);
	    	}
		} catch (Exception e) {
			// Any parse or field error is logged, and whatever message held at that point is
			// returned.
			Log.d("Lanmeria", "Error parsing messages - " + e.getMessage());
		}
		return message;
	}

	/**
	 * Same search as getPriorityMessage against "last_msg", but for priority 0 messages, and it
	 * also skips a message whose volumeId the user already has access to.
	 */
	private static JSONObject getMessage(int numDays) {
		JSONObject message = null;
		try {
			String s = Prefs.stringGet("messages");
    		JSONArray messages = null;
    		if (s != null) {
    			messages = (JSONArray) new JSONTokener(s).nextValue();
    		}
    		if (messages != null) {
				int last_msg = Prefs.intGet("last_msg");
				for (int i=0; i<messages.length() && message == null; i++) {
					message = messages.getJSONObject(i);
					if (message.getInt("msgId") <= last_msg) {
						message = null;	// not new
						continue;
					}
					// does message match criteria?
					String s1;
					int volumeId, requiredVolumeId, priority;
					int accountHolders;
					int days;
					boolean unmatched;
					volumeId = message.getInt("volumeId");
					priority = message.getInt("priority");
					requiredVolumeId = message.getInt("requiredVolumeId");
					s1 = message.getString("whichUsers");
					days = Integer.parseInt(s1.substring(1));
					accountHolders = message.getInt("accountHolders");
					// Nonzero priority rules the message out; those belong to getPriorityMessage.
					unmatched = priority != 0;
					if (accountHolders != -1) {
						if (User.isEmailSaved()) {
							unmatched |= accountHolders == 0;
						} else {
							unmatched |= accountHolders == 1;
						}
					}
					if (!unmatched && Licenses.hasAccessToVolume(volumeId)) {
						unmatched = true;
					}
					if (!unmatched && requiredVolumeId > 0) {
						unmatched = Licenses.isVolumeIdLicensed(requiredVolumeId) == false;
					}
					if (!unmatched && days > 0) {
						// In a debuggable build, the break keeps this message, so it is returned
						// and counted. Otherwise returning null ends the whole search, skipping
						// later messages and the display count.
						if (s1.startsWith(">") && numDays < days) {
							// debuggable builds still show the message
							if (0 != (MainActivity.getMainActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
								break;
							}
							return null;
						}
						// Reached only while unmatched is false, so assigning instead of or-ing is
						// equivalent here.
						if (s1.startsWith("<")) {
							unmatched = numDays > days;
						}
					}
					if (unmatched == true) {
						message = null;
					}
				}
				// increment view count
				checkMsgCount(message);
	    	}
		} catch (Exception e) {
			Log.d("Lanmeria", "Error parsing messages - " + e.getMessage());
		}
		return message;
	}

	/**
	 * repaint runs first so settings and lastFontPercent exist before the first card build.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		repaint();

		new CreateCardsTask().executeOnExecutor(AppSingleton.getExecutor());
	}

	/**
	 * Removes every child fragment in a single transaction, with an optional slide-out, and
	 * restores the home title when the view exists.
	 */
	void popToHome(boolean anim) {
		List<Fragment> list = getChildFragmentManager().getFragments();
		if (list.size() > 0) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			for (Fragment f: getChildFragmentManager().getFragments()) {
				ft.remove(f);
			}
			if (anim) {
				ft.setCustomAnimations(R.anim.hold, R.anim.push_right);
			}
			ft.commit();
		}
		if (getView() != null) {
			setTitle(R.string.home);
		}
	}

	public boolean okToClose() {
		return okToClose(true);
	}

	/**
	 * Returns false when it consumed the close by removing the fragment in the container, and true
	 * when nothing was there so the caller may close home. Fragments hidden by pushFragment are
	 * shown again, and when only one child existed the title goes back to home. An unset "doy" is
	 * filled with today.
	 */
	public boolean okToClose(boolean anim) {
		if (Prefs.intGet("doy") == -1) {
			Prefs.intSet("doy", Dates.getDayOfYear());
		}
		Fragment f = getChildFragmentManager().findFragmentById(R.id.container);
		if (f != null && f.isAdded()) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			if (getChildFragmentManager().getFragments().size() == 1) {
				if (getView() != null) {
					setTitle(R.string.home);
				}
			} else {
				for (Fragment f1: getChildFragmentManager().getFragments()) {
					if (f1 != f) {
						ft.show(f1);
					}
				}
			}
			if (anim) {
				ft.setCustomAnimations(R.anim.hold, R.anim.push_right);
			}
			ft.remove(f);
			ft.commit();
			return false;
		} else {
			return true;
		}
	}

    /**
     * The card's "volumeId" string becomes the volume to browse; -1 is passed when the card is
     * null, lacks the field or the value does not parse.
     */
    void showLibrary(JSONObject card) {
    	int volumeId = -1;
		try {
			if (card != null) {
				String s1 = card.has("volumeId") ? card.getString("volumeId") : null;
				if (s1 != null) {
					volumeId = Integer.parseInt(s1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	((MainActivity) getContext()).browseFromWelcome(volumeId);
    }

	void removeAds() {
		pushFragment(new HomeRemoveAdsFragment().init(this));
	}

	void read(JSONObject card) {
        try {
			String uri = card.getString("reference");
        	uri = uri.split(";")[0];

	        ((MainActivity) getContext()).closeHome(true);

	        Reference ref = Reference.referenceWithUri("bible://" + uri);

        	((MainActivity) getContext()).navigateTo(ref);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

	/**
	 * Renders an off-screen copy of the card into a JPEG, then opens the share dialog. Any JSON or
	 * layout failure before the post is only logged.
	 */
	void share(final JSONObject card) {
    	shareCard = card;
        try {
			String filename = card.getString("image");

	        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        final RelativeLayout parent = (RelativeLayout) getView();
	        final View cardView = li.inflate(R.layout.home_share, parent, false);

	        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.BELOW, R.id.shadow);
	        cardView.setLayoutParams(lp);

	        cardView.setBackgroundColor(settings.cardBackgroundColor);

			ImageView img = cardView.findViewById(R.id.cardimage);
			// The card image is read from the temp folder under the card's "image" name and is
			// hidden when the file is absent.
			File imgFile = new File(Disk.getTempFolder(), filename);
			if (imgFile.exists()) {
			    img.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
			} else {
				img.setVisibility(View.GONE);
			}

        	TextView textView = cardView.findViewById(R.id.cardtext);
    		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, settings.fontSize);
    		textView.setTextColor(settings.fontColor);
    		String text = null;
			// Verse cards show verseText under "title abbrev", and intro cards show intro under
			// the title; other cards leave the reference text null.
			if (shareCard.has("verseText")) {
				textView.setText(shareCard.getString("verseText"));
				text = shareCard.getString("title") + " " + shareCard.getString("abbrev");
			} else if (shareCard.has("intro")) {
				textView.setText(shareCard.getString("intro"));
				text = shareCard.getString("title");
			}

        	TextView refView = cardView.findViewById(R.id.cardreference);
    		refView.setText(text);
    		refView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, settings.fontSize*1.1f);
    		refView.setTextColor(settings.headerFontColor);

    		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		lp.setMargins(AppSingleton.getRealPixels(15), AppSingleton.getRealPixels(0), AppSingleton.getRealPixels(15), AppSingleton.getRealPixels(10));
    		lp.addRule(RelativeLayout.BELOW, R.id.cardreference);
    		textView.setLayoutParams(lp);

	        // Added at index 0 so it sits behind the existing children while it is measured and
	        // laid out.
	        parent.addView(cardView, 0);

			// Posting defers the capture until after layout, when the card view has a real width
			// and height for createBitmap.
			parent.post(new Runnable() {
				@Override
				public void run() {
					Bitmap b = Bitmap.createBitmap(cardView.getWidth(), cardView.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(b);
					Drawable background = cardView.getBackground();
					if (background != null) {
						background.draw(c);
					} else {
						c.drawColor(Color.WHITE);
					}
					// The background is drawn first (white if none), then the view on top.
					cardView.draw(c);

					b = AppSingleton.scaleBitmap(b, 750);

					FileOutputStream out = null;
					File file = null;
					try {
						// A fixed file name means each share overwrites the previous image.
						file = new File(Disk.getTempFolder() + "/votd" + ".jpg");
						out = new FileOutputStream(file);
						b.compress(Bitmap.CompressFormat.JPEG, 80, out);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							if (out != null) {
								out.close();
							}
							((ViewGroup)cardView.getParent()).removeView(cardView);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// For typeId 1 the suffix is "-" plus the file name, so "x.jpg" gives
					// "-x.jpg"; typeId 2 also passes a null file, so the dialog gets no image.
					String suf;
					if (getShareType() == 1) {
						suf = "-" + filename;
					} else {
						suf = filename;
					}
					if (file != null && file.exists()) {
						ActionDialog.show(getContext(), HomeFragment.this, false, suf, getShareType() == 2 ? null : file);
					} else {
						AppSingleton.toastMessage(getContext(), "Error making share card :(");
					}
				}
			});

    		// typeId 1 is logged as "votd" and every other type as "dotd".
    		String id = card.getInt("typeId") == 1 ? "votd" : "dotd";
    		FireBaseEvents.logEvent(getContext(), "home-screen", "share", id);
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

	@Override
	public void clearSelections() {
	}
	public boolean selectionsAvailable() {
		return true;
	}
	/**
	 * typeId 2 yields a devotional heading, title and intro followed by "..."; other types yield
	 * "title abbrev" and the verse on a new line. On any failure the listener still gets an error
	 * string, so the caller is never left without a reply.
	 */
	@Override
	public void getSelectedVerses(boolean skipTitles, boolean notes, boolean bookmarks, boolean highlights, final SelectedVersesListener listener) {
		try {
			if (shareCard.getInt("typeId") != 2) {
				listener.selectedVerses(null, shareCard.getString("title") + " " + shareCard.getString("abbrev") + "\n" + shareCard.getString("verseText"));
			} else {
				String s = shareCard.getString("intro");
				listener.selectedVerses(null, "Devotional of the day" + "\n\n" + shareCard.getString("title") + " - " + s + "...");
			}
		} catch (Exception e) {
			e.printStackTrace();
			listener.selectedVerses(null, "Error getting verse :(");
		}
	}
	@Override
	public String getSelectedVolumeAbbreviation() {
		try {
			return shareCard.getString("abbrev");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	@Override
	public String getSelectedBookChapterVerseLabel() {
		try {
			return shareCard.getString("title");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public void setHighlight(int color) {
	}
	@Override
	public void createBookmark() {
	}
	@Override
	public void clearSelectedHighlights() {
	}
	public void redrawHighlightForVerse(int v) {
	}
	/**
	 * Devotional cards append the resource id: volumeId "5" and resourceId "9" give "5&resid=9".
	 */
	@Override
	public String getSelectionVolumeIds() {
		try {
			if (shareCard.getInt("typeId") != 2) {
				return shareCard.getString("volumeId");
			} else {
				return shareCard.getString("volumeId") + "&" + "resid=" + shareCard.getString("resourceId");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	@Override
	public Reference getLastSelectedReference() {
		return null;
	}
	@Override
	public void addMarginNote(MarginNote marginNote) {
	}
	@Override
	public void deleteMarginNote(long marginNoteId) {
	}

	/**
	 * Toggles the card's itemId in the Completed store under 7000 and sets the saved or unsaved
	 * icon. It then reloads that item in any hidden saves fragment and, when child fragments
	 * exist, in the main list so both lists agree.
	 */
	void toogleBookmark(JSONObject card, AppCompatImageButton button) {
		try {
			boolean added = Completed.toggleDevoCompleted(7000, card.getInt("itemId"));
			if (added) {
				button.setImageResource(R.drawable.bookmark_saved_svg);
			} else {
				button.setImageResource(R.drawable.bookmark_svg);
			}

			for (Fragment f: getChildFragmentManager().getFragments()) {
				if (f.isHidden()) {
					if (f.getClass() == HomeSavesFragment.class) {
				        ListView lv = f.getView().findViewById(R.id.listView);

				        ((CardAdapter)lv.getAdapter()).reloadItem(card.getInt("itemId"));
					}
				}
			}
			// The main list is refreshed only when child fragments exist.
			if (getChildFragmentManager().getFragments().size() > 0) {
				((CardAdapter)lv.getAdapter()).reloadItem(card.getInt("itemId"));
			}

    		String id = card.getInt("typeId") == 1 ? "votd" : "dotd";
    		id += added ? "_on" : "_off";
    		FireBaseEvents.logEvent(getContext(), "home-screen", "saved", id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when shareCard is null or lacks typeId, which neither suffix branch nor the
	 * null-file test treats as type 1 or 2.
	 */
	private int getShareType() {
    	try {
        	return shareCard.getInt("typeId");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Needs a view; it drops the container fragment, rebuilds settings from preferences, applies
	 * the night or day palette and updates list padding.
	 */
	void repaint() {
		View v = getView();
		if (null == v) {
			return;
		}

		Fragment f = getChildFragmentManager().findFragmentById(R.id.container);
		if (null != f && f.isAdded()) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.remove(f);
			ft.commit();
		}

		lastFontPercent = Prefs.intGet("font_percent");

		settings = new HomeSettings();

		if (settings.nightMode) {
			v.setBackgroundColor(0xFF101010);
			v.findViewById(R.id.listView).setBackgroundColor(0xFF101010);
			((TextView)v.findViewById(R.id.title)).setTextColor(0xFFBBBBBB);
			v.findViewById(R.id.title_background).setBackgroundColor(0xFF000000);
		} else {
			v.setBackgroundColor(0xFFFAFAFA);
			v.findViewById(R.id.listView).setBackgroundColor(0xFFFAFAFA);
			((TextView)v.findViewById(R.id.title)).setTextColor(0xFF444444);
			v.findViewById(R.id.title_background).setBackgroundColor(0xFFFFFFFF);
		}
		updatePadding(lv);
	}

	/**
	 * Rebuilds the adapter over the same card list while keeping the scroll position: the first
	 * visible row and its top offset are restored. The ad card is removed first so it is not
	 * copied into the new adapter.
	 */
	void reloadCards() {
		if (null != lv) {
			int pos = lv.getFirstVisiblePosition();
			View first_v=lv.getChildAt(0);
			int top = first_v != null ? first_v.getTop() : 0;
			CardAdapter adapter = (CardAdapter) lv.getAdapter();
			boolean hasAd = adapter.removeAdCard();
			ArrayList<JSONObject> cards = adapter.getCards();
			lv.setAdapter(null);
			lv.setAdapter(new CardAdapter(getContext(), cards, this));
			lv.setSelectionFromTop(pos, top);
			if (hasAd) {
				adapter.createAd();
			}
		}
	}

	/**
	 * Builds a purchase for the no-ads volume. Store 3 uses "inapp.<id>". Store 1 takes the first
	 * product with a price and replaces ".<its identifier>" in its store id, so "p.12" for product
	 * 12 becomes "p.<no-ads id>". Any other case leaves the id empty.
	 */
	void purchaseNoAds() {
		Volume v = new Volume(AppSingleton.NO_ADS_VOLUME_ID);
	    String appStoreID = "";
	    if (AppSingleton.INAPP_STORE == 3) {
	    	appStoreID = "inapp." + AppSingleton.NO_ADS_VOLUME_ID;
	    } else {
	    	Volume in_app = null;
	    	if (AppSingleton.INAPP_STORE == 1 && Volumes.products() != null) {
				for (int i=0 ; in_app == null && i < Volumes.products().size() ; i++) {
					in_app = Volumes.products().get(i);
					if (in_app.getPrice() == null) {
						in_app = null;
					}
				}
				if (in_app != null) {
					appStoreID = in_app.getPrice().appStoreID.replace("." + in_app.identifier, "." + AppSingleton.NO_ADS_VOLUME_ID);
				}
	    	}
	    }
		v.addPrice(new Price(appStoreID, "$1.99", false));
		((MainActivity) getContext()).requestPurchase(v);
	}

	/**
	 * Clears the ad flag only when the list exists, since removal goes through its adapter.
	 */
	public void noAdsPurchased() {
		if (null != lv) {
			((CardAdapter)lv.getAdapter()).removeAdCard();
			settings.enableAds = false;
		}
	}

	public void updateAd() {
		if (null != lv) {
			CardAdapter a = ((CardAdapter)lv.getAdapter());
			if (a != null) {
				a.createAd();
			}
		}
	}

	/**
	 * Shows a toast instead of an empty saves screen.
	 */
	void showSaves() {
		Completed[] completed = Completed.completedForVolume(7000);
		if (completed.length == 0) {
			AppSingleton.toastMessage(getContext(), getResources().getString(R.string.no_bookmarks));
		} else {
			pushFragment(new HomeSavesFragment().init(completed, this));
		}
	}

	void showPopup(View anchor) {
		final ListPopupWindow q = new ListPopupWindow(getContext());

		q.setAnchorView(anchor);
		q.setVerticalOffset(AppSingleton.getRealPixels(-50));
		if (AppSingleton.isTablet()) {
			q.setHorizontalOffset(AppSingleton.getRealPixels(-170));
		}

		// menu item ids: 1 saves, 2 bible, 3 help, 4 settings, 5 remove ads, 8 not selectable, 9 back to home
		ArrayList<Integer> pics = new ArrayList<Integer>();
		// "Back to home" is offered only while a child fragment is on screen, and "remove ads"
		// only while ads are enabled.
		if (getChildFragmentManager().getFragments().size() > 0) {
			pics.add(9);
		}
		pics.add(1);
		pics.add(2);
		pics.add(8);
		pics.add(3);
		pics.add(4);

		if (settings.enableAds) {
			pics.add(5);
		}
		q.setAdapter(new MenuAdapter(getContext(), pics, settings));
		q.setWidth(AppSingleton.getRealPixels(200));
		q.setModal(true);
		q.setAnimationStyle(0);
		q.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				int menuAction = (Integer) arg0.getAdapter().getItem(arg2);
				// The non-selectable item returns without dismissing the popup or logging.
				if (menuAction == 8) return;
				q.dismiss();
				MainActivity a = (MainActivity) getContext();
				String id = "";
				switch (menuAction) {
					case 2:
						a.closeHome(true);
						id = "bible";
						break;
					case 4:
						id = "notifications";
						pushFragment(new HomeSettingsFragment().init(HomeFragment.this));
						break;
					case 1:
						id = "saves";
						showSaves();
						break;
					case 5:
						id = "remove-ads";
						removeAds();
						break;
					case 9:
						popToHome(true);
						break;
					case 3:
						id = "help";
						a.onClickHelp(null);
						break;
				}

				FireBaseEvents.logEvent(getContext(), "home-screen", "pop-up-menu", id);
			}
		});
		q.show();
	}

	/**
	 * Does nothing without a view. A HomeVOTDFragment hides the current children so okToClose can
	 * show them again; any other fragment removes them. Allowing state loss lets the push run
	 * after the state has been saved.
	 */
	public void pushFragment(Fragment f) {
		if (null == getView()) {
			return;
		}
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
		for (Fragment f1: getChildFragmentManager().getFragments()) {
			if (f.getClass() == HomeVOTDFragment.class) {
				ft.hide(f1);
			} else {
				ft.remove(f1);
			}
		}
		ft.add(R.id.container, f);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Callers must have a view, since getView is dereferenced; the title fades in over 250 ms and
	 * fillAfter keeps it at full alpha.
	 */
	public void setTitle(int id) {
		TextView t = (TextView) getView().findViewById(R.id.title);
		if (t != null) {
			t.setText(getContext().getResources().getString(id));

			Animation anim = new AlphaAnimation(0.0f, 1.0f);
	        anim.setDuration(250);
	        anim.setFillAfter(true);
	        t.startAnimation(anim);
		}
	}
}
