/*
 * Dialog that renders Strong's lexicon entries as HTML in a LinkView and keeps a back stack of the
 * numbers viewed. Local volumes supply the HTML directly; for remote volumes, LoadStrongsTask
 * fetches it, stores it in remoteStrongs and re-renders. A tapped link that looks like a Strong's
 * number is pushed onto the stack, and any other link closes the dialog and goes to the context's
 * search listener. The close button pops the stack, and dismisses the dialog only when one entry
 * remains. init must run in the constructor, before onCreate reads strongslist.
 */
package com.lanmeria.bible.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.search.ShowsSearchListener;
import com.lanmeria.bible.util.Http;
import com.lanmeria.bible.util.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class StrongsDialog extends LanmeriaDialog implements LinkViewListener {
	ArrayList<String> strongslist;
	LinkView lv;
	ImageButton btnClose;
	ShowsSearchListener listener;
	String word;
	Volume volume;
	/**
	 * Created only for remote volumes; show reads it only on its remote branch.
	 */
	HashMap<String, String> remoteStrongs = null;

	public StrongsDialog(Context context, String strongs, String word, final Volume volume) {
		super(context);

		init(context, strongs, word, volume);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.strongs_dialog);

		// init has already put this first entry on the stack, so it is shown without pushing.
		final String strongs = strongslist.get(0);

		btnClose = (ImageButton)findViewById(R.id.close_button);

		lv = (LinkView)findViewById(R.id.linkView);
		lv.setListener(this);
		lv.setBackgroundColor(0);
		lv.setBackground(null);

		show(strongs, false);

		btnClose.setOnClickListener(view -> {
			// Acts as a back button while there is history; e.g. with [H1, G2] it removes G2 and
			// re-renders H1 without pushing.
			if (strongslist.size() == 1) {
				dismiss();

			} else {
				strongslist.remove(strongslist.size() - 1);
				show(strongslist.get(strongslist.size() - 1), false);
			}
		});

		if (word == null) {
			((TextView)findViewById(R.id.txtTitle)).setText("Strong's Reference");

		} else {
			((TextView)findViewById(R.id.txtTitle)).setText(word.replaceAll("[^a-zA-Z 0-9]", ""));
		}
	}

	public StrongsDialog(Context context, String strongs, final Volume volume) {
		super(context);

		init(context, strongs, null, volume);
	}

	private void init(Context context, String strongs, String word, final Volume volume) {
		try {
			// If the context is not a ShowsSearchListener, the exception is printed and listener
			// stays null.
			listener = (ShowsSearchListener)context;

		} catch (Exception e) {e.printStackTrace();}

		strongslist = new ArrayList<>();
		strongslist.add(strongs);
		this.word = word;

		if (volume == null) {
			// With no volume given, the volume of the app's current reference is used.
			this.volume = AppSingleton.getReference().volume;

		} else {
			this.volume = volume;
		}

		if (this.volume.isRemote()) {
			remoteStrongs = new HashMap<>();
		}
	}

	public void show(String strongs) {
		// Only an uppercase H or G followed by digits, such as "H430" or "G25", counts as a
		// Strong's number; anything else, including "h430", goes to search.
		if (strongs.matches("^[HG][0-9]+$")) {
			show (strongs, true);
		} else {
			hide();
			listener.showResultsFor(strongs, this, volume);
		}
	}

	/**
	 * Builds the page around the entry HTML; null HTML yields the not-found message, and push adds
	 * the number to the stack only after the page is loaded.
	 */
	private void show(String strongs, boolean push) {
		if (volume != null) {
			String html = null;

			if (volume.isRemote()) {
				if (remoteStrongs.containsKey(strongs)) {
					html = remoteStrongs.get(strongs);

				} else {
					// Shows a placeholder and fetches the entry; the task calls show again with
					// push false, so the number is not pushed twice.
					new LoadStrongsTask(strongs).executeOnExecutor(AppSingleton.getExecutor());
					html = "Downloading...";
				}

			} else {
				html = volume.getStrongsHtml(strongs);
			}

			StringBuilder builder = new StringBuilder();
			String nightModeStyle = "";

			if (Prefs.boolGet("night_mode")) nightModeStyle = "color: white;";

			builder.append("<html>");
			builder.append("<head>");
			builder.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\">");
			// Stylesheets are relative names resolved against the volume's base URL passed to
			// loadDataWithBaseURL; the script source comes from preferences.
			builder.append("<script type=\"text/javascript\" src=\"" + Prefs.stringGet("biblejs") + "\"></script>");
			builder.append("<link href=\"bible_vendor.css\" rel=\"stylesheet\" type=\"text/css\">");
			builder.append("<link href=\"strongs.css\" rel=\"stylesheet\" type=\"text/css\">");
			if (Prefs.boolGet("night_mode")) builder.append("<link href=\"strongs_night.css\" rel=\"stylesheet\" type=\"text/css\">");
			builder.append("</head>");
			builder.append("<body onLoad=\"javascript:Android=1;\" style=\"margin-bottom:20px;background-color:transparent;" + nightModeStyle + "font-size: " + Prefs.intGet("font_percent") + "%;\">");

			if (html != null) {
				builder.append(html);

			} else {
				builder.append("<span>Strong's number not found!</span>");
			}

			builder.append("</body>");
			builder.append("</html>");

			lv.loadDataWithBaseURL(volume.getBaseURL(), builder.toString(), "text/html", "utf-8", null);

			if (push)
				strongslist.add(strongs);

			// At size 2 the button switches to the history icon, and at size 1 back to the close
			// icon; larger stacks keep the icon already set.
			if (strongslist.size() == 2) {
				AppSingleton.setButtonColor(getContext().getResources(), btnClose, R.drawable.flat_history_default);

			} else if (strongslist.size() == 1) {
				AppSingleton.setButtonColor(getContext().getResources(), btnClose, R.drawable.close_x);
			}
		}
	}

	@Override
	public ResourceItem getItem() {
		// This dialog has no resource item, and the navigation, scroll and swipe callbacks below
		// do nothing.
		return null;
	}

	@Override
	public void modeNavigateTo(Reference reference) {}

	@Override
	public void pageLoadFinished() {}

	@Override
	public void scrollComplete(int pos, int offset) {}

	@Override
	public void swipeLeft() {}

	@Override
	public void swipeRight() {}

	@Override
	public void showResource(int resourceItem) {}

	@Override
	public boolean needScrollNotices() {
		return false;
	}

	private class LoadStrongsTask extends AsyncTask<Void, Void, String> {
		String strongs;

		public LoadStrongsTask(final String strongs) {
			this.strongs = strongs;
		}

		@Override
		protected String doInBackground(Void... arg0) {
			String html = null;

			try {
				// Lowercases with Locale.US so the path does not depend on the device locale; e.g.
				// "H430" becomes .../lexicons/h430.json.gz under the volume's identifier.
				JSONObject json = (JSONObject) Http.getJSON(AppSingleton.REMOTE_BASEPATH + "/" + volume.identifier + "/lexicons/" + strongs.toLowerCase(Locale.US) + ".json.gz");

				if (json != null) {
					html = json.getString("html");
				}

			} catch (Exception e) {
				// This plain message stays if building the formatted error page below also throws.
				html = "Oops! There appears to be a connection failure";

				try {
					html = AppSingleton.htmlForString("<br/><br/><br/>Oops! There appears to be a connection failure. Please connect to a network and try again or use your owned content.<br/><br/><br/>Device Error message: " + e.getMessage(), AppSingleton.getRealPixels(10), AppSingleton.getRealPixels(5), AppSingleton.getRealPixels(20), AppSingleton.getRealPixels(10), (Volume) Volumes.locals().valueAt(0));

				} catch (Exception x) {}
			}

			return html;
		}

		@Override
		protected void onPostExecute(String html) {
			// A null result is stored too, so that number then shows not-found instead of being
			// fetched again; the re-render is posted to the LinkView's UI thread.
			remoteStrongs.put(strongs, html);
			lv.post(() -> show(strongs, false));
		}
	}
}
