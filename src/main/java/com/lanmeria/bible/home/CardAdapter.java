/*
 * Feeds a ListView of home-screen cards held as JSONObjects, choosing one of six row layouts per
 * card from the keys it carries and colouring each row from the fragment's settings. The card list
 * is shared, mutable state: the adapter writes keys such as "reload", "verseText", "title" and
 * "adview" back into the cards, and each row keeps its card as its tag so an unchanged row is
 * returned without rebinding. When ads are enabled, createAd requests a native ad,
 * populateUnifiedAd builds its view, and addAdCard inserts or swaps the ad card, after which the
 * next request is scheduled a minute later. Verse text for verse-of-the-day cards is fetched on a
 * background executor and triggers a redraw when it arrives, while dismissals and menu actions are
 * handed to the HomeFragment.
 */
package com.lanmeria.bible.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.lanmeria.bible.R;
import com.lanmeria.bible.library.LibraryFragment;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Completed;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.util.Disk;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.NetworkImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class CardAdapter extends BaseAdapter {

	protected HomeFragment home;
	protected Context context;
	private ArrayList<JSONObject> cards;
	/**
	 * Captured from the first parent passed to getViewInternal; click handlers use it to map a
	 * clicked view back to its current card position.
	 */
	private ListView lv;
	/**
	 * Bound to the thread that builds the adapter; it runs the 300 ms delayed click actions and
	 * the periodic ad reloads.
	 */
	private Handler handler = new Handler(); 
	
	CardAdapter (Context context, ArrayList<JSONObject> data, HomeFragment home) {
		this.context = context;
		// The caller's list is kept by reference, so every insert and removal below changes that
		// same list, which getCards hands back.
		this.cards = data;
		this.home = home;
		// Ad loading starts as soon as the adapter exists; createAd repeats its own checks before
		// requesting anything.
		if (home.settings.enableAds)
			createAd ();
	}
	/**
	 * Keeps one ad card in the list: the first card with an "ad" key is reused; if none exists, a
	 * new one is inserted. With 5 cards and a first card whose msgId is 1 the ad lands at index 3,
	 * with any other first card at index 2, and with 0 or 1 cards it is appended.
	 */
	private void addAdCard (View ad) {
		if (cards == null)
			return;
		try {
			JSONObject adJSON = null;
			for (JSONObject card : cards) {
				if (card.has("ad")) {
					adJSON = card;
					break;
				}
			}
			if (adJSON == null) {
				adJSON = new JSONObject();
				adJSON.put ("ad", true);
				adJSON.put ("adview", ad);
				// with no or one card append the ad, otherwise put it third (fourth when the welcome message is first)
				int count = cards.size();
				if (count == 0 || count == 1)
					cards.add (adJSON);
				else {
					int pos = 2;
					if (cards.get(0).has("msgId")) {
						if (cards.get(0).getInt("msgId") == 1)
							pos = 3;
					}
					cards.add (pos,adJSON);
				}
			} else {
				// remove old ad
				if (adJSON.get ("adview").getClass() == UnifiedNativeAdView.class) {
					UnifiedNativeAdView nadv = (UnifiedNativeAdView)adJSON.get("adview");
					if (nadv != null) {
						if (nadv.getParent() != null) {
							FrameLayout parent = (FrameLayout)nadv.getParent();
							parent.removeView(nadv);
						}
						nadv.destroy();
						UnifiedNativeAd nad = (UnifiedNativeAd)nadv.getTag();
						nad.destroy();
					}
				}
				adJSON.put ("reload", true); // force reload even if its the same ad
				adJSON.put ("adview", ad);
			}
			// Redraws with the new or swapped ad; any JSON or cast exception above is printed and
			// swallowed, leaving the list as it was at that point.
			notifyDataSetChanged ();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates a layout for the card's type when no recycled view is given, returns the view
	 * untouched when it already shows this same card object without a reload flag, and otherwise
	 * binds every field again. Returns null when context, parent or inflater is missing.
	 */
	private View getViewInternal(final int position, View convertView, final ViewGroup parent) throws JSONException {
		final int type = getItemViewType(position);
		final JSONObject card = cards.get(position);

		if (context == null || parent == null)
			return null;

		// The parent is assumed to be the ListView, since the cast happens unconditionally.
		if (lv == null)
			lv = (ListView)parent;

		View v = convertView;
		if (v == null) {
			final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (inflater == null)
				return null;

			// Unknown types fall through to the message layout, and types 1 and 5 share the
			// home_votd layout.
			switch (type) {
				default:
				case 0: // library message
					v = inflater.inflate (R.layout.home_message, parent, false);
					break;
				case 5: // devotional
					v = inflater.inflate (R.layout.home_votd, parent, false);
					break;
				case 2: // ad
					v = inflater.inflate (R.layout.home_ad, parent, false);
					break;
				case 3: // date
					v = inflater.inflate (R.layout.home_date, parent, false);
					break;
				case 4: // store footer
					v = inflater.inflate (R.layout.home_store, parent, false);
					break;
				case 1: // verse of the day
					v = inflater.inflate (R.layout.home_votd, parent, false);
					break;
			}
			if (v == null)
				return null;

		}

		// update view if changed
		if (card == v.getTag()) { // using object reference. if tag is not a JSONObject, this is false
			// A reloaded card is rebound once and its flag cleared, so the next pass takes the
			// early return again.
			if (!card.has("reload")) {
				return v;
			}
			card.remove("reload");
		}
		v.setTag(card); // need to store in case data changes

		// update view with data
		switch (type) {
			default:
			// Message card: tapping opens the card's url if present, otherwise the library for
			// this card; the more button opens the options popup.
			case 0: {
				CardView cardView = v.findViewById(R.id.cardView);
				cardView.setCardBackgroundColor(home.settings.cardBackgroundColor);
				TextView text = v.findViewById (R.id.label);
				text.setTextColor(home.settings.buttonLabelColor);
				AppCompatImageButton sharebtn = v.findViewById(R.id.btnMore);
				sharebtn.setColorFilter(home.settings.buttonColor);
				sharebtn.setOnClickListener(view -> showPopup(view, 1));
				final String url = card.has("url") ? card.getString("url") : null;
				v.setOnClickListener(view -> {
                    // The position is looked up when the click happens rather than captured at
                    // bind time, so it stays right after cards are inserted or dismissed.
                    if (url == null)
                        home.showLibrary(cards.get (lv.getPositionForView (view)));
                    else {
                        Intent shareIntent = new Intent (Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(shareIntent);
                    }
                });
				String cardtext = card.getString("text");
				// Strips this fixed sentence from the message before it is shown.
				cardtext = cardtext.replace("Tap the gear icon for details.","");
				text = v.findViewById (R.id.cardtext);
				text.setText(cardtext);
				text.setTextColor(home.settings.fontColor);
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, home.settings.fontSize);
				NetworkImageView imageView = v.findViewById (R.id.cardimage);
				// Every message card must carry msgId, because getInt throws without it; msgId 1
				// gets the bundled welcome image.
				if (card.getInt("msgId") == 1)
					imageView.setImageResource(R.drawable.cardwelcome);
				else if (card.has("image")){
					String img = card.getString("image");
					// The image file name is used both in the remote votd path and as the cache
					// file name in the temp folder.
					imageView.loadNetworkImage(v, AppSingleton.REMOTE_BASEPATH + "/votd/" + img, new File (Disk.getTempFolder(),img),4, true);
				}
				else
					imageView.setImageResource(R.drawable.cardtecarta);

				// A product icon is shown only for cards that have a volumeId and no image; "123"
				// loads icon 123, while an empty string keeps -1 and hides the icon view.
				int volumeId = -1;
				if (card.has("volumeId") && !card.has("image")) {
					String volString = card.getString("volumeId");
					if (volString != null && volString.length() > 0)
						volumeId = Integer.parseInt(volString);
				}

				if (volumeId > 0)
					LibraryFragment.loadProductIcon (v, context, volumeId);
				else {
                    imageView = v.findViewById(R.id.volumeIcon);
                    imageView.setVisibility(View.GONE);
                }
			}
			break;
			// Verse-of-the-day card: bookmark state, reference parsing, image, verse text and a
			// title built from the current Bible.
			case 1: {
				CardView cardView = v.findViewById(R.id.cardView);
				cardView.setCardBackgroundColor(home.settings.cardBackgroundColor);
				TextView text = v.findViewById (R.id.label);
				text.setTextColor(home.settings.buttonLabelColor);
				AppCompatImageButton sharebtn = v.findViewById(R.id.btnShare);
				sharebtn.setColorFilter(home.settings.buttonColor);
				AppCompatImageButton bookbtn = v.findViewById(R.id.btnBookmark);
				bookbtn.setColorFilter(home.settings.buttonColor);
				// The bookmark icon reflects Completed.isDevoCompleted for this card's itemId,
				// with the same constant 7000 that the devotional case uses.
				if (Completed.isDevoCompleted(7000, card.getInt("itemId"))) {
					bookbtn.setImageResource (R.drawable.bookmark_saved_svg);
				} else {
					bookbtn.setImageResource (R.drawable.bookmark_svg);
				}
				// The card is read from the view's tag at click time, so a recycled row opens
				// whichever card it was last bound to.
				v.setOnClickListener(view -> {
                    JSONObject json = (JSONObject) view.getTag();
                    home.pushFragment(new HomeVOTDFragment().init(json, home));
                });

				// references are "book/chapter/verse" separated by ';'
				String[] refs = card.getString("reference").split(";");
				int book = 0, chapter = 0;
				ArrayList<Integer> verses = new ArrayList<>();
				// Book and chapter come from the first reference only; each reference adds its
				// third field as a verse. "43/3/16;43/3/17" gives book 43, chapter 3 and verses
				// [16, 17].
				for (int vc = 0; vc < refs.length; vc++) {
					String ref = refs[vc];
					String[] r = ref.split("/");
					if (vc == 0) {
						book = Integer.parseInt(r[0]);
						chapter = Integer.parseInt(r[1]);
					}
					verses.add(Integer.parseInt(r[2]));
				}
				String img = card.getString("image");
				NetworkImageView imageView = v.findViewById (R.id.cardimage);
				// The image starts INVISIBLE, which keeps its space in the layout while it loads.
				imageView.setVisibility(View.INVISIBLE);
				imageView.loadNetworkImage(v, AppSingleton.REMOTE_BASEPATH + "/votd/" + img, new File (Disk.getTempFolder(),img),4);
				text = v.findViewById (R.id.cardtext);
				text.setTextColor(home.settings.fontColor);
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, home.settings.fontSize);
				text.setMaxLines(3);
				text.setEllipsize(TextUtils.TruncateAt.END);
				String volId = "";
				String bookName = "";
				String abbrev = "";
                // Once verseText is cached on the card, its stored abbrev and title are reused;
                // otherwise the text is loaded in the background and the title is worked out once
                // and stored on the card.
                if (card.has("verseText")) {
					String verseText = card.getString("verseText");
					text.setText(verseText);
					abbrev = card.getString("abbrev");
					bookName = card.getString("title");
				} else {
					text.setText (context.getString(R.string.loading));
					// load verse text
					new LoadVerseTextTask (context,book,chapter,verses,card).executeOnExecutor(AppSingleton.getExecutor());

					// The current Bible is swapped for the local one when it is remote and there
					// is no data connection. An empty book name then falls back first to the local
					// Bible and then to the Bible's localBookNames list.
					Bible bible = AppSingleton.getReference().getBible();
					if (bible.isRemote() && !AppSingleton.isDataConnected(context))
						bible = (Bible) Volumes.getLocalBible();
					if (bible != null)
						bookName = bible.getBookName(book);
					if (bookName == null || bookName.length() == 0) {
						Volume bibleOrNT = Volumes.getLocalBible();
						if (bibleOrNT != null)
							bookName = bibleOrNT.getBookName(book);
					}
					if (bible != null && (bookName == null || bookName.length() == 0))
						bookName = bible.localBookNames ().get (book);

					// The title becomes the book name, a space, the chapter, a colon and the
					// coalesced verse list. With no Bible available, the title and abbreviation
					// stay empty and volumeId is stored as an empty string.
					if (bible != null) {
						abbrev = bible.getAbbreviationNoStrongs();
						bookName = (bookName + " " + chapter + ":" + AppSingleton.getCoalescedVerses(verses));
						volId += bible.identifier;
					} else
						bookName = "";
					card.put ("abbrev",abbrev);
					card.put ("title",bookName);
					card.put ("volumeId",volId);
				}

				// The reference line shows the title followed by a space and the abbreviation.
				abbrev = bookName + " " + abbrev;
				text = v.findViewById (R.id.cardreference);
				text.setText(abbrev);
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, home.settings.fontSize * 1.1f);
				text.setTextColor(home.settings.headerFontColor);
				// Share and bookmark resolve their card through the list position, not through the
				// captured card.
				sharebtn.setOnClickListener(view -> home.share(cards.get (lv.getPositionForView (view))));
                bookbtn.setOnClickListener(view -> home.toogleBookmark(cards.get (lv.getPositionForView (view)),(AppCompatImageButton)view));
				text = v.findViewById (R.id.label);
				text.setText (context.getResources().getString (R.string.votd));
			}
			break;
			// Devotional card: same layout and buttons as the verse card, but the intro and title
			// come straight from the card and nothing loads in the background.
			case 5: {
				CardView cardView = v.findViewById(R.id.cardView);
				cardView.setCardBackgroundColor(home.settings.cardBackgroundColor);
				TextView text = v.findViewById (R.id.label);
				text.setTextColor(home.settings.buttonLabelColor);
				AppCompatImageButton sharebtn = v.findViewById(R.id.btnShare);
				sharebtn.setColorFilter(home.settings.buttonColor);
				AppCompatImageButton bookbtn = v.findViewById(R.id.btnBookmark);
				bookbtn.setColorFilter(home.settings.buttonColor);
				if (Completed.isDevoCompleted(7000, card.getInt("itemId"))) {
					bookbtn.setImageResource (R.drawable.bookmark_saved_svg);
				} else {
					bookbtn.setImageResource (R.drawable.bookmark_svg);
				}
				v.setOnClickListener(view -> {
                    JSONObject json = (JSONObject) view.getTag();
                    home.pushFragment(new HomeVOTDFragment().init(json, home));
                });

				String img = card.getString("image");
				NetworkImageView imageView = v.findViewById (R.id.cardimage);
				imageView.setVisibility(View.INVISIBLE);
				imageView.loadNetworkImage(v, AppSingleton.REMOTE_BASEPATH + "/votd/" + img, new File (Disk.getTempFolder(),img),4);
				text = v.findViewById (R.id.cardtext);
				text.setTextColor(home.settings.fontColor);
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, home.settings.fontSize);
				text.setMaxLines(3);
				text.setEllipsize(TextUtils.TruncateAt.END);
				// Without an intro the text view is set GONE.
				if (card.has("intro"))
					text.setText(card.getString("intro"));
				else
					text.setVisibility(View.GONE);

				text = v.findViewById (R.id.cardreference);
				text.setText(card.getString("title"));
				text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, home.settings.fontSize * 1.1f);
				text.setTextColor(home.settings.headerFontColor);
				sharebtn.setOnClickListener(view -> home.share(cards.get (lv.getPositionForView (view))));
                bookbtn.setOnClickListener(view -> home.toogleBookmark(cards.get (lv.getPositionForView (view)),(AppCompatImageButton)view));
				text = v.findViewById (R.id.label);
				text.setText (context.getResources().getString (R.string.dotd));
			}
			break;
			// Store footer: a tap runs showLibrary(null) on the handler 300 ms later.
			case 4: {
				CardView cardView = v.findViewById(R.id.cardView);
				cardView.setCardBackgroundColor(home.settings.cardBackgroundColor);
				TextView tv = v.findViewById (R.id.label);
				tv.setTextColor(home.settings.buttonLabelColor);
				AppCompatImageButton img = v.findViewById (R.id.arrow_store);
				img.setColorFilter(home.settings.buttonColor);
				v.setOnClickListener(view -> handler.postDelayed(() -> home.showLibrary (null),300L));
            }
			break;
			// Ad card: the stored ad view is moved into this row's frame; clearing the frame first
			// keeps at most one ad view in it.
			case 2: {
				CardView cardView = v.findViewById(R.id.cardView);
				cardView.setCardBackgroundColor(home.settings.cardBackgroundColor);
				TextView tv = v.findViewById (R.id.label);
				tv.setTextColor(home.settings.buttonLabelColor);
				View rule = v.findViewById (R.id.rule);
				rule.setBackgroundColor(home.settings.hrColor);
				AppCompatImageView btn = v.findViewById (R.id.arrow_store);
				btn.setColorFilter(home.settings.buttonColor);

				// add/remove ad view
				FrameLayout adParentView =v.findViewById(R.id.adParentView);
				adParentView.removeAllViews();
				adParentView.addView ((View)card.get("adview"));

				// remove ads listener
				rule = v.findViewById (R.id.removeAds);
				// The remove-ads link calls home.removeAds on the handler 300 ms after the tap.
				rule.setOnClickListener(arg0 -> handler.postDelayed(() -> home.removeAds(),300L));
            }
			break;
			// Date card: only the label text and colour are set from the card's "date".
			case 3: {
				TextView tv = v.findViewById (R.id.label);
				tv.setTextColor(home.settings.buttonLabelColor);
				String date = card.getString("date");

				tv.setText(date);
			}
			break;
		}

		return v;
	}

	/**
	 * Checked both before requesting an ad and again when it arrives, because the activity or
	 * fragment state can change while the request is in flight.
	 */
	private boolean okToCreateAd () {
		MainActivity ma = MainActivity.getMainActivity();
		return (ma != null && ma.isRunning() && !home.isHidden() && home.settings.enableAds);
	}
	/**
	 * Builds the ad's view, picking the content layout when the ad names an advertiser and the
	 * app-install layout otherwise, and registers each asset view with it. It then hands the view
	 * to addAdCard and schedules the next ad.
	 */
	private void populateUnifiedAd (UnifiedNativeAd na) {
		UnifiedNativeAdView nadv;
		boolean contentAd = na.getAdvertiser() != null;
		nadv = (UnifiedNativeAdView) ((MainActivity)context).getLayoutInflater().inflate(contentAd ? R.layout.home_ad_content: R.layout.home_app_install,null);
		TextView text = nadv.findViewById(R.id.ad_headline);
		String str = na.getHeadline();
		text.setText(str);
		text.setTextColor(home.settings.headerFontColor);
		// The headline is made INVISIBLE, keeping its space, when it is null, empty or starts with
		// the literal "{{product".
		if (str != null && str.length() != 0 && !str.startsWith("{{product"))
			text.setVisibility(View.VISIBLE);
		else
			text.setVisibility(View.INVISIBLE);
		nadv.setHeadlineView(text);

		text = nadv.findViewById(R.id.ad_body);
		text.setText(na.getBody());
		text.setTextColor(home.settings.fontColor);
		nadv.setBodyView(text);

		TextView button = nadv.findViewById(R.id.ad_call_to_action);
		button.setText(na.getCallToAction());
		button.setTextColor(home.settings.buttonLabelColor);
		nadv.setCallToActionView(button);

		if (contentAd) {
			text = nadv.findViewById(R.id.contentad_advertiser);
			text.setTextColor(home.settings.buttonLabelColor);
			str = na.getAdvertiser();
			// Advertiser names are cut to 25 characters, so a 30-character name shows only its
			// first 25.
			if (str.length() > 25)
				str = str.substring(0,25);
			text.setText (str);
			nadv.setAdvertiserView(text);

			ImageView image = nadv.findViewById(R.id.contentad_logo);
			NativeAd.Image logo = na.getIcon();
			if (logo == null)
				image.setVisibility(View.INVISIBLE);
			else {
				image.setImageDrawable(logo.getDrawable());
				image.setVisibility(View.VISIBLE);
			}
			nadv.setIconView(image);
		} else {
			ImageView icon;
			// A missing icon throws inside this block; the error is logged and the ad is shown
			// without a registered icon view.
			try {
				icon = nadv.findViewById(R.id.appinstall_app_icon);
				icon.setImageDrawable(na.getIcon().getDrawable());
				nadv.setIconView(icon);
			} catch (Exception e) {
				Log.d ("Lanmeria", "Error with ad icon!");
			}

			text = nadv.findViewById(R.id.appinstall_price);
			if (na.getPrice() == null)
				text.setVisibility(View.INVISIBLE);
			else {
				text.setVisibility(View.VISIBLE);
				text.setText(na.getPrice());
				text.setTextColor(home.settings.buttonLabelColor);
			}
			nadv.setPriceView(text);

			text = nadv.findViewById(R.id.appinstall_store);
			if (na.getStore() == null)
				text.setVisibility(View.INVISIBLE);
			else {
				text.setVisibility(View.VISIBLE);
				text.setText(na.getStore());
				text.setTextColor(home.settings.buttonLabelColor);
			}
			nadv.setStoreView(text);

			RatingBar ratingBar = nadv.findViewById(R.id.appinstall_stars);
			if (na.getStarRating() == null)
				ratingBar.setVisibility(View.INVISIBLE);
			else {
				ratingBar.setRating(na.getStarRating().floatValue());
				ratingBar.setVisibility(View.VISIBLE);
			}
			nadv.setStarRatingView(ratingBar);
		}

		// fix media
		final MediaView mediaView = nadv.findViewById (R.id.media);
		// Before the first layout the media view wraps its content and its first child fills it.
		ViewGroup.LayoutParams lp = mediaView.getLayoutParams();
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		mediaView.setLayoutParams (lp);
		if (mediaView.getChildCount() > 0) {
			lp = mediaView.getChildAt(0).getLayoutParams();
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			mediaView.getChildAt(0).setLayoutParams(lp);
		}
		// makes a 4:3 media view
		mediaView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // This caps the height rather than forcing it: at a width of 400 the limit is 300, so
            // a height of 350 is cut to 300 on the media view and its child, while a height of 250
            // is left alone.
            int newwidth = right - left;
            newwidth = newwidth * 75 / 100;
            int height = bottom - top;
            if (height > newwidth) {
                Log.d ("Lanmeria","height is " + height + ", should be " + (right - left));
                ViewGroup.LayoutParams p = v.getLayoutParams();
                p.height = newwidth;
                mediaView.setLayoutParams(p);
                if (mediaView.getChildCount() > 0) {
                    p = mediaView.getChildAt(0).getLayoutParams();
                    p.height = newwidth;
                    mediaView.getChildAt(0).setLayoutParams(p);
                }
            }
        });

		// Images the ad adds later get adjustViewBounds, so they scale with the capped bounds.
		mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (child instanceof ImageView) {
					ImageView imageView = (ImageView) child;
					imageView.setAdjustViewBounds(true);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {

			}
		});

		nadv.setMediaView(mediaView);
		nadv.setNativeAd(na);
		nadv.setTag(na); // HACK for destroying ad
		// The view is handed over only after it is fully populated and tagged, because a later
		// swap or removal destroys the ad through that tag.
		addAdCard(nadv);
		// Video ads ask for the next ad one refresh interval after playback ends; other ads ask
		// right away for one after the interval. Each call goes back through okToCreateAd, so the
		// cycle stops once that check fails.
		VideoController vc = na.getVideoController();
		if (vc.hasVideoContent()) {
			// refresh the ad once the video has finished
			vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks () {
				@Override
				public void onVideoEnd() {
					super.onVideoEnd();
					handler.postDelayed(CardAdapter.this::createAd, AD_REFRESH_TIME);
				}
			});
		} else {
			handler.postDelayed(CardAdapter.this::createAd, AD_REFRESH_TIME);
		}
	}
	@SuppressWarnings("deprecation")
	private void showPopup(View view, int type) {
		final ListPopupWindow popup = new ListPopupWindow(context);
		popup.setAnchorView(view);
		popup.setVerticalOffset(AppSingleton.getRealPixels(-30));
		int w = 0;
		List<Integer> menu = null;
		switch (type) {
			case 1: // card options: open library (6), dismiss (7)
				w = 200;
				Integer [] mmm = {6, 7};
				menu = Arrays.asList(mmm);
				break;
		}

		// The adapter's items are the Integer ids, which the click listener reads back as resource
		// ids.
		MenuAdapter adapter = new MenuAdapter (context, menu, home.settings);
		popup.setAdapter(adapter);
		popup.setWidth(AppSingleton.getRealPixels(w));
		popup.setModal(true);
		popup.setAnimationStyle(0);
		popup.setOnItemClickListener((parent, view1, position, id) -> {
            final int resId = (int) parent.getAdapter().getItem(position);
            // An item id of 8 is ignored and leaves the popup open.
            if (resId == 8)
				return;
            popup.dismiss();
            switch (resId) {
                case 6:
                    // The view here is the anchor button inside the row; the list maps it to the
                    // card's current position.
                    JSONObject json = cards.get (lv.getPositionForView (view));
					if (json.has("url")) {
						// If the url cannot be opened, startActivity throws, for example when no
						// activity handles it, and the library is shown for the card instead.
						try {
							Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.getString("url")));
							context.startActivity(shareIntent);
						} catch (Exception e) {
							home.showLibrary (json);
						}
					} else {
						home.showLibrary (json);
					}
                    break;
                case 7:
                    dismiss (cards.get (lv.getPositionForView (view)));
                    break;
            }

        });
		popup.show();
	}
	/**
	 * Requests one native ad with video starting muted. A failed load is only logged and schedules
	 * nothing, so the refresh cycle ends until createAd is called again.
	 */
	void createAd () {
		if (!okToCreateAd())
			return;
		VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
		NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

		AdLoader.Builder aid = new AdLoader.Builder(context,
				AppSingleton.AD_NATVIE_AD_UNIT);

		aid.forUnifiedNativeAd(unifiedNativeAd -> {
            if (okToCreateAd())
                populateUnifiedAd (unifiedNativeAd);
        });
		aid.withAdListener(new AdListener (){
			@Override
			public void onAdFailedToLoad(int param) {
				Log.d ("Lanmeria", "Ad failed to load...");
			}});
		aid.withNativeAdOptions(adOptions);
		AdLoader loader = aid.build();

		AdRequest request = new AdRequest.Builder().build();
		loader.loadAd (request);
	}

	/**
	 * Records dismissed messages with msgId above 1 in prefs, under last_pri_msg when priority is
	 * 1 and last_msg otherwise. Cards with msgId 0 or 1 are removed without being recorded, and a
	 * card without msgId throws before removal.
	 */
	void dismiss (JSONObject json) {
		try {
			int msgId = json.getInt("msgId");
			if (msgId > 1) {
				if (json.getInt("priority") == 1)
					Prefs.intSet("last_pri_msg",msgId);
				else
					Prefs.intSet("last_msg",msgId);
			}
			cards.remove(json);

			if (cards.size() > 2) { // keep the ad card out of the second position
				// For example, dismissing A from [A, B, ad, C] leaves [B, ad, C], and the ad is
				// then moved back to index 2, giving [B, C, ad].
				if (cards.get(1).has("ad")) {
					JSONObject ad = cards.get (1);
					cards.remove(ad);
					cards.add(2,ad);
				}
			}

			notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getViewTypeCount () {
		// Must cover every value getItemViewType returns, which is 0 to 5.
		return 6;
	}
	public ArrayList<JSONObject> getCards () {
		// This is the live list, not a copy.
		return cards;
	}

	@Override
	public int getCount() {
		return cards.size();
	}

	@Override
	public Object getItem(int arg0) {
		return cards.get(arg0);
	}

	@Override
	public int getItemViewType(int position) {
		try {
			JSONObject msg = cards.get(position);
			if (msg != null) {
				if (msg.has("typeId")) {
					int typeId = msg.getInt("typeId");
					if (typeId == 1)
						return 1;
					else if (typeId == 2)
						return 5;
				}
				if (msg.has("reference"))
					return 1;
				if (msg.has("ad"))
					return 2;
				if (msg.has("date"))
					return 3;
				if (msg.has("store"))
					return 4;
				if (msg.has("intro"))
					return 5;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so a card's id changes whenever cards are inserted or dismissed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			// Any exception while binding is printed and null is returned for that row.
			return getViewInternal (position, convertView, parent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Loads verse text off the main thread, stores it on the card with a reload flag and redraws
	 * the list. A null result is stored as a fixed message, which then counts as cached text, so
	 * the load is not repeated for that card.
	 */
	class LoadVerseTextTask extends AsyncTask<Void, Void, String> {
		int book,chapter;
		JSONObject card;
		ArrayList<Integer> verses;
		Context context;

		public LoadVerseTextTask (Context context, int book, int chapter, ArrayList<Integer> verses, JSONObject card) {
			this.book = book;
			this.chapter = chapter;
			this.context = context;
			this.verses = verses;
			this.card = card;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// Runs on AppSingleton's executor, as started by executeOnExecutor in the verse card
			// binding.
			return AppSingleton.getVerseText(context, book, chapter, verses);
		}

		@Override
		protected void onPostExecute (String verse) {
			try {
				if (verse == null) {
					verse = "No data connection :(";
				}
				card.put("verseText", verse);
				card.put("reload",true);
				// onPostExecute runs on the main thread, so the list can be redrawn here directly.
				CardAdapter.this.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {

		}

	}
	/**
	 * Flags only the first card with a matching itemId and redraws; when nothing matches, nothing
	 * changes and no redraw happens.
	 */
	public void reloadItem (int itemId) {
		for (JSONObject card : cards) {
			try {
				if (card.has("itemId") && card.getInt("itemId") == itemId) {
					card.put ("reload",true);
					notifyDataSetChanged();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes ad cards, destroying each native ad view and the ad in its tag. It returns true only
	 * if such a view was destroyed; the card is removed even when teardown throws, and the list is
	 * redrawn whether or not an ad was found.
	 */
	boolean removeAdCard () {
		boolean changed = false;
		if (cards != null) {
			for (int i=0;i<cards.size();i++) {
				JSONObject card = cards.get(i);
				
				if (card.has("ad")) {
					// HACK to remove/destroy ad view
					try {
						if (card.get ("adview").getClass() == UnifiedNativeAdView.class) {
							UnifiedNativeAdView nadv = (UnifiedNativeAdView)card.get("adview");
							if (nadv != null) {
								if (nadv.getParent() != null) {
									FrameLayout parent = (FrameLayout)nadv.getParent();
									parent.removeView(nadv);
								}
								nadv.destroy();
								UnifiedNativeAd nad = (UnifiedNativeAd)nadv.getTag();
								nad.destroy();
								changed = true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					cards.remove(i);
					// not breaking, in case there are more than one!
				}
			}			
			notifyDataSetChanged();
		}
		return changed;
	}

	/**
	 * In milliseconds; used as the delay for both the video-end and the immediate refresh paths.
	 */
	private static final int AD_REFRESH_TIME = 60 * 1000; // 1 minute
}
