/*
 * Lists saved highlights as rows, each showing a color swatch, its book/chapter/verse reference
 * and the verse text. When built, it also logs an analytics screen event for the color filter
 * stored in prefs. getView fills one row from the array passed to the constructor, reusing the
 * view it is handed. It tags each row with its Highlight so click handlers can read it back. The
 * editing flag, set at construction or by setEditing, only decides whether each row's edit
 * indicator shows.
 */
package com.lanmeria.bible.mycontent;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.model.Bible;
import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;
import com.lanmeria.bible.util.Prefs;

public class HighlightAdapter extends ArrayAdapter<Highlight> {
	Highlight[] _highlights;
	boolean _isEditing;

	public HighlightAdapter(Context context, Highlight[] highlights, boolean isEditing) {
		super(context, 0, highlights);
		_highlights = highlights;
		_isEditing = isEditing;
		String screenName = null;
		// The pref index runs 0 to 4 while Highlight.color runs 1 to 5, so index 1 logs
		// "highlights-yellow" and matches color 2. Any other index leaves screenName null, and
		// nothing is logged.
		int hlToshow = Prefs.intGet("hls_to_show");
		switch (hlToshow) {
			case 0: screenName = "blue"; break;
			case 1: screenName = "yellow"; break;
			case 2: screenName = "pink"; break;
			case 3: screenName = "green"; break;
			case 4: screenName = "underline"; break;
		}
		if (screenName != null) FireBaseEvents.logScreen(getContext(), "myContent", "highlights-" + screenName);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.highlights_row, null);
		}
		convertView.setEnabled(true);
		Highlight hl = _highlights[position];

		// colors: 1 blue, 2 yellow, 3 pink, 4 green, 5 underline
		ImageView hlColor = (ImageView) convertView.findViewById(R.id.hlcolor);
		switch (hl.color) {
			case 1:
				hlColor.setImageResource(R.drawable.popup_hilight_blue_default);
				hlColor.setVisibility(View.VISIBLE);
				break;
			case 2:
				hlColor.setImageResource(R.drawable.popup_hilight_yellow_default);
				hlColor.setVisibility(View.VISIBLE);
				break;
			case 3:
				hlColor.setImageResource(R.drawable.popup_hilight_pink_default);
				hlColor.setVisibility(View.VISIBLE);
				break;
			case 4:
				hlColor.setImageResource(R.drawable.popup_hilight_green_default);
				hlColor.setVisibility(View.VISIBLE);
				break;
			case 5:
				hlColor.setImageResource(R.drawable.popup_hilight_underline);
				hlColor.setVisibility(View.VISIBLE);
				break;
			// Unknown colors use INVISIBLE rather than GONE, so the swatch keeps its space and the
			// text stays aligned with other rows.
			default:
				hlColor.setVisibility(View.INVISIBLE);
		}

		convertView.setTag(hl);
		ImageView image = (ImageView) convertView.findViewById(R.id.editIndicator);
		if (_isEditing)
			image.setVisibility(View.VISIBLE);
		else
			image.setVisibility(View.GONE);

		TextView t = (TextView) convertView.findViewById(R.id.title);
		String text = null;
		// If the reference's volume cannot format the reference, the highlight is pointed at the
		// first local volume and formatted again. This change stays on the Highlight object, and
		// the retry has no catch of its own, so a second failure propagates out of getView.
		try {
			text = hl.reference.toBookChapterVerseString();
		} catch (Exception e) {
			hl.reference.volume = (Volume) Volumes.locals().valueAt(0);
			text = hl.reference.toBookChapterVerseString();
		}
		t.setText(text);

		t = (TextView)convertView.findViewById(R.id.description);
		// Any failure reading the verse, including a volume that is not a Bible, shows an empty
		// description instead.
		try {
			text = ((Bible)hl.reference.volume).getVerse(hl.reference.book, hl.reference.chapter, hl.reference.verse).replace("\n", " ");
		} catch (Exception e) {
			text = "";
		}
		t.setText(text);


		// Colors are set in both branches on every call, because a recycled row may still carry
		// the other mode's background and text colors.
		if (Prefs.boolGet("night_mode")) {
			convertView.setBackgroundResource(R.drawable.flat_notes_row_nightmode);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setTextColor(Color.WHITE);
			TextView desc = (TextView) convertView.findViewById(R.id.description);
			desc.setTextColor(0xffdddddd);
		} else {
			convertView.setBackgroundResource(R.drawable.flat_notes_row);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setTextColor(Color.BLACK);
			TextView desc = (TextView) convertView.findViewById(R.id.description);
			desc.setTextColor(Color.BLACK);
		}

		return convertView;
	}

	/**
	 * Only rows built after this call see the new flag; rows already on screen keep their
	 * indicator until getView runs for them again.
	 */
	public void setEditing(boolean val) {
		_isEditing = val;
	}
}
