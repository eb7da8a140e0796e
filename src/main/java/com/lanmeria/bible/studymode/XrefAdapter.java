/*
 * List adapter that shows cross-references. Each row has the reference as its title and the verse
 * text below, taken from the reference or looked up in its Bible.
 */
package com.lanmeria.bible.studymode;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.util.Prefs;

public class XrefAdapter extends ArrayAdapter<Reference> {

    /**
     * The same array handed to the superclass. getView indexes it directly by position.
     */
    Reference[] _xrefs = null;

    public XrefAdapter(Context context, int resource, Reference[] xrefs) {
        super(context, resource, xrefs);
        _xrefs = xrefs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Recycled rows are reused, and only a missing row is inflated, without a parent.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.xref_row, null);
        }

        row.setEnabled(true); // Forces View to not have Disabled Look

        Reference _xref = _xrefs[position];

        TextView title = (TextView) row.findViewById(R.id.title);
        TextView description = (TextView) row.findViewById(R.id.description);

        title.setText(_xref.toString());
        String verseText = _xref.verseText;
        // Verse text already on the reference is used as is. Otherwise it is fetched from the
        // reference's Bible by book, chapter and verse.
        if (verseText == null) {
            String text = _xref.getBible().getVerse(_xref.book, _xref.chapter, _xref.verse);
            description.setText(text);
        } else {
            description.setText(verseText);
        }

        // The text colour is set on every bind, so a recycled row picks up a change to the
        // night_mode preference.
        if (Prefs.boolGet("night_mode")) {
            description.setTextColor(Color.WHITE);
        } else {
            description.setTextColor(Color.BLACK);
        }

        return row;
    }

}
