/*
 * Builds the action menus for three kinds of selection: verses in a chapter, a shared home card,
 * or a plain text. Each show overload pairs an options array with a same-length array of click
 * listeners and hands both to AppSingleton.showOptionsDialog. Every listener dismisses the dialog
 * first. Verse and card actions get their text through the ChapterListener's getSelectedVerses
 * callback and then copy it, share it or send it to FBActivity.
 */
package com.lanmeria.bible.studymode;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.lanmeria.bible.R;
import com.lanmeria.bible.facebook.FBActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.mycontent.MarginNoteDialog;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.io.File;

/**
 * The action sheet for selected verses, a shared home card or a selected text. Highlight colours
 * are 1 blue, 2 yellow, 3 pink, 4 green, 5 underline.
 */
public class ActionDialog {

	/**
	 * Selected verses of a chapter: copy, share, Facebook, highlight, bookmark, margin note.
	 */
	public static void show(final Context context, final ChapterListener chapter) {
		String[] options = new String[]{"Copy", context.getString(R.string.share), "Share Facebook",
				"Highlight blue", "Highlight yellow", "Highlight pink", "Highlight green", "Underline",
				"Clear highlight", "Bookmark", "Margin note"};
		// Index i of actions answers option i, so both arrays must keep the same order and length.
		LanmeriaDialogOnClickListener[] actions = new LanmeriaDialogOnClickListener[options.length];
		actions[0] = dialog -> {
			dialog.dismiss();
			chapter.getSelectedVerses(false, true, true, false, (page, text) -> {
				copy(context, text);
				// Only copying clears the selection afterwards; sharing leaves the verses
				// selected.
				chapter.clearSelections();
			});
		};
		actions[1] = dialog -> {
			dialog.dismiss();
			chapter.getSelectedVerses(false, true, true, false, (page, text) -> share(context, text));
		};
		actions[2] = dialog -> {
			dialog.dismiss();
			chapter.getSelectedVerses(false, false, true, false, (page, text) -> shareFacebook(context, chapter, text, null));
		};
		// Fills slots 3 to 7 with colours 1 to 5 in the order of the option labels; for example i
		// = 4 gives slot 7, "Underline", colour 5.
		for (int i = 0; i < 5; i++) {
			// The lambda needs its own effectively final copy, since i keeps changing.
			final int color = i + 1;
			actions[3 + i] = dialog -> {
				dialog.dismiss();
				chapter.setHighlight(color);
			};
		}
		actions[8] = dialog -> {
			dialog.dismiss();
			chapter.clearSelectedHighlights();
		};
		actions[9] = dialog -> {
			dialog.dismiss();
			chapter.createBookmark();
		};
		actions[10] = dialog -> {
			dialog.dismiss();
			// The 0L id is handed to MarginNoteDialog together with the chapter whose verses are
			// selected.
			MarginNoteDialog.show(context, 0L, chapter);
		};
		AppSingleton.showOptionsDialog(context, context.getString(R.string.select_action), options, actions);
	}

	/**
	 * A home card: share its text, or post it to Facebook with the card image's suffix.
	 */
	public static void show(final Context context, final ChapterListener card, boolean flag, final String imageSuffix, final File imageFile) {
		AppSingleton.showOptionsDialog(context, context.getString(R.string.select_action),
				new String[]{context.getString(R.string.share), "Share Facebook"},
				new LanmeriaDialogOnClickListener[]{
						dialog -> {
							dialog.dismiss();
							card.getSelectedVerses(false, true, true, false, (page, text) -> share(context, text));
						},
						dialog -> {
							dialog.dismiss();
							// The image suffix is passed only when a card image file exists;
							// otherwise the Facebook message has no image field.
							card.getSelectedVerses(false, true, true, false, (page, text) -> shareFacebook(context, card, text, imageFile != null ? imageSuffix : null));
						}});
	}

	/**
	 * A plain selected text: copy or share it.
	 */
	public static void show(final Context context, final String text) {
		AppSingleton.showOptionsDialog(context, context.getString(R.string.select_action),
				new String[]{"Copy", context.getString(R.string.share)},
				new LanmeriaDialogOnClickListener[]{
						dialog -> {
							dialog.dismiss();
							copy(context, text);
						},
						dialog -> {
							dialog.dismiss();
							share(context, text);
						}});
	}

	private static void copy(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip label is "verses" even for a plain selected text.
		clipboard.setPrimaryClip(ClipData.newPlainText("verses", text));
	}

	private static void share(Context context, String text) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_TEXT, text);
		i.setType("text/plain");
		context.startActivity(Intent.createChooser(i, "Share text using..."));
	}

	/**
	 * FBActivity reads "verseref~reference~volume ids~message~image id".
	 */
	private static void shareFacebook(Context context, ChapterListener chapter, String text, String imageId) {
		// With no image the message has four "~"-separated fields; with an image it has five.
		String message = "verseref~" + chapter.getSelectedBookChapterVerseLabel() + "~" + chapter.getSelectionVolumeIds() + "~" + text;
		if (imageId != null) {
			message += "~" + imageId;
		}
		// The context is cast to Activity below, so it must be one; FBActivity's result comes back
		// under request code 130.
		Intent intent = new Intent(context, FBActivity.class);
		intent.putExtra("facebookMessage", message);
		((Activity) context).startActivityForResult(intent, 130);
	}
}
