/*
 * Edits the margin note of one verse in a dialog and creates, updates or deletes it through the
 * ChapterListener and MarginNotes. The constructor resolves which note is being edited into _mnID,
 * where 0 means no saved note yet. It then wires the delete, done and share buttons. done(),
 * reached from the done button and from back, chooses between create, update and delete from _mnID
 * and the trimmed text. show() builds and displays the dialog in one call.
 */
package com.lanmeria.bible.mycontent;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.lanmeria.bible.R;
import com.lanmeria.bible.facebook.FBActivity;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.studymode.ChapterListener;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialog;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

public class MarginNoteDialog extends LanmeriaDialog {
	private EditText _body;
	/**
	 * 0 stands for a note not yet saved; any other value is the identifier of the note being
	 * edited, and done() relies on this split.
	 */
	private long _mnID;
	private ChapterListener _chapter;
	private Context mContext;

	public MarginNoteDialog(final Context context, long mnID, ChapterListener chapter) {

		super(context);
		mContext = context;

		useFullWidthOnTablet = true;
		setContentView(R.layout.margin_note_dialog);

		_mnID = mnID;
		_chapter = chapter;
		_body = (EditText)findViewById(R.id.body);

		setCanceledOnTouchOutside(false);
		
		MarginNote mn = null;
		
		// With no id given, the verse last selected in the chapter, or else the app's current
		// reference, is checked for an existing note. If one is found its identifier is adopted,
		// so done() updates it instead of creating a second note.
		if (_mnID == 0) {
			Reference ref = _chapter.getLastSelectedReference();
			if (ref == null) ref = AppSingleton.getReference();
			
			try {
				mn = MarginNotes.get(ref.volume.identifier, ref.book, ref.chapter, ref.verse);
			} catch (Exception e) {
				Log.d("Lanmeria", "Error getting margin note - " + e.getMessage());
			}
			
			if (mn != null) {
				_mnID = mn.identifier;
				_body.setText(mn.text);
			} else {
				_body.setText("");
			}
		} else {
			mn = MarginNotes.get(_mnID);
			// The id matches no note: the dialog is hidden at once and dismissed on a later pass
			// of the message loop, after show() has run. Returning here leaves the buttons without
			// listeners.
			if (mn == null) {
				AppSingleton.toastMessage(getContext(), getContext().getString(R.string.error_margine_note));
				_body.getRootView().setVisibility(View.INVISIBLE);
				_body.post(() -> dismiss());
				return;
			}
			_body.setText(mn.text);
		}

		findViewById(R.id.deleteButton).setOnClickListener(v -> {
			String text = _body.getText().toString().trim();
			// An empty body means there is nothing to delete, so the dialog just closes without
			// asking.
			if (_mnID < 0 || text.length() <= 0) {
				dismiss();
				return;
			}
			
			AppSingleton.showMsgDialog(getContext(), null, getContext().getString(R.string.delete_margin_msg),
					new String[]{getContext().getString(R.string.yes), getContext().getString(R.string.no)},
					new LanmeriaDialogOnClickListener[] {
							(dialogInterface) -> {
								_chapter.deleteMarginNote(_mnID);
								dialogInterface.dismiss();
								this.dismiss();
							}, (dialogInterface) -> {
								dialogInterface.dismiss();
							}});
		});
		
		findViewById(R.id.doneButton).setOnClickListener((v) -> done());
		
		findViewById(R.id.shareBtn).setOnClickListener(v -> {
			final String text = _body.getText().toString().trim();
			if (text.length() == 0) {
				AppSingleton.toastMessage(mContext, mContext.getString(R.string.empty_mnote));
				return;
			}

			// Before KitKat only the plain share chooser is offered; later versions also get
			// Facebook and print options.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				shareText(text);
			else {
				AppSingleton.showOptionsDialog(mContext, context.getString(R.string.select_action), new String[]{"Share Facebook", mContext.getString(R.string.share), mContext.getString(R.string.print)}, new LanmeriaDialogOnClickListener[]{
						dialog -> {
							dialog.dismiss();
							// This path casts the context to MainActivity, so it needs the dialog
							// to have been opened from that activity; 130 is the request code the
							// result comes back with.
							Intent intent = new Intent(mContext, FBActivity.class);
							intent.putExtra("facebookMessage", text);
							((MainActivity) mContext).startActivityForResult(intent, 130);
						},
						dialog -> {
							dialog.dismiss();
							shareText(text);
						},
						dialog -> {
							dialog.dismiss();
							AppSingleton.printResource(text, mContext);
						}
				});
			}
		});
		
	}

	@Override
	public void onBackPressed(){
		done();
	}

	private void done() {
		String text = _body.getText().toString().trim();
		// A new note is created only if text was entered. It is saved with identifier 0 against
		// the chapter's last selected reference, then handed to the chapter through addMarginNote.
		if (_mnID == 0) {
			if (text.length() > 0) {
				MarginNote mn = new MarginNote();
				mn.identifier = 0;
				mn.reference = _chapter.getLastSelectedReference();
				mn.text = text;
				mn.save();
				// The data_created flag is set on the first saved note and left alone afterwards.
				if (!Prefs.boolGet("data_created")) Prefs.boolSet("data_created", true);

				_chapter.addMarginNote(mn);
			}
		} else if (text.length() == 0) {
			_chapter.deleteMarginNote(_mnID);
		} else {
			MarginNote mn = MarginNotes.get(_mnID);
			// The note is saved only when its text actually changed, so opening and closing it
			// without edits writes nothing.
			if (text.compareTo(mn.text) != 0) {
				mn.text = text;
				mn.save();
			}
		}
		
		// The clear_selection pref decides whether the chapter's verse selection is cleared as the
		// dialog closes.
		if (Prefs.boolGet("clear_selection"))
			_chapter.clearSelections();
		dismiss();
	}

	private void shareText(String text) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_TEXT, text);
		i.setType("text/plain");
		mContext.startActivity(Intent.createChooser(i, "Share text using..."));
	}

	public static void show(final Context context, long mnID, ChapterListener chapter) {
		new MarginNoteDialog(context, mnID, chapter).show();
	}
}
