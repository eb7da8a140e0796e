/*
 * Adapts a Folder array for a Spinner, drawing both the closed item and the dropdown rows with
 * folder titles. Text colour comes from the night-mode pref, read once when the adapter is built,
 * and dropdown rows are indented by each folder's indent.
 */
package com.lanmeria.bible.mycontent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.util.Prefs;

public class ParentFolderAdapter extends ArrayAdapter<Folder> {
	boolean nightMode = false;
	Folder[] _folders;

	public ParentFolderAdapter(Context context, int textViewResourceId, Folder[] folders) {
		super(context, textViewResourceId, folders);
		_folders = folders;
		nightMode = Prefs.boolGet("night_mode");
	}

	@NonNull
	@Override
	public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(android.R.layout.simple_list_item_1, null);
		}
		TextView textView = convertView.findViewById(android.R.id.text1);
		textView.setText(_folders[position].title);
		// Left padding grows with depth: indent 2 gives 2 * 15 + 5 = 35 pixels.
		textView.setPadding(_folders[position].indent * 15 + 5, 10, 0, 10);
		textView.setTextColor((nightMode) ? 0xffffffff : 0xff000000);

		convertView.setEnabled(true);
		return convertView;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(android.R.layout.simple_spinner_item, null);
		}
		TextView textView = convertView.findViewById(android.R.id.text1);
		textView.setText(_folders[position].title);
		textView.setTextColor((nightMode) ? 0xffffffff : 0xff000000);
		convertView.setEnabled(true);
		// The folder itself is stored as the view's tag.
		convertView.setTag(_folders[position]);

		return convertView;
	}
}
