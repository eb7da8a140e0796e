/*
 * Lists margin notes as rows, reusing the bookmarks row layout. Each row shows the note's
 * reference as the title and its text flattened to one line as the description. getView fills a
 * row from the array given at construction and tags it with its MarginNote. It shows the edit
 * indicator only while the editing flag, changeable through setEditing, is true.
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
import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.util.Prefs;

public class MarginNoteAdapter extends ArrayAdapter<MarginNote> {
	MarginNote[] _notes;
	boolean _isEditing;
	
	public MarginNoteAdapter(Context context, MarginNote[] notes, boolean isEditing) {
		super(context, 0, notes);
		_notes = notes;
		_isEditing = isEditing;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.bookmarks_row, null);
			
			//get rid of the "move this row handle" since we don't need that
			//they are here because we use the same xml as the bookmarks row
			ImageView img = (ImageView) convertView.findViewById(R.id.move);
			// Done only on inflation, since a recycled row already has the handle hidden.
			img.setVisibility(View.GONE);
		}
		
		convertView.setEnabled(true);
		
		MarginNote note = _notes[position];
		convertView.setTag(note);
		
		//hide the reference field
		convertView.findViewById(R.id.reference).setVisibility(View.GONE);
		
		ImageView image = (ImageView) convertView.findViewById(R.id.editIndicator);
		if (_isEditing) 
			image.setVisibility(View.VISIBLE);
		else
			image.setVisibility(View.GONE);
		
		TextView t = (TextView) convertView.findViewById(R.id.title);
		t.setText(note.reference.toBookChapterVerseString());
		
		t = (TextView)convertView.findViewById(R.id.description);
		// Newlines become spaces so a multi-line note reads as one line; note.text must be
		// non-null here or replace throws.
		t.setText(note.text.replace("\n", " "));
		
		// Both branches set every color on each call so a recycled row does not keep the other
		// mode's look.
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
	
	public void setEditing(boolean val) {
		_isEditing = val;
	}
	
	
}
