/*
 * Edits one note's text in a content drawer. setListener must run before the view is built: it
 * picks an existing note by id, or makes a new one in the folder stored in prefs. onViewCreated
 * then wires the toolbar, the editor and the folder label, and save writes the text back only
 * after the TextWatcher has flagged a change. Much of the code resizes the ScrollView and the
 * editor's minimum height as the soft keyboard comes and goes, mainly in immersive mode. Focus
 * changes, layout passes, hide and the back button all route through onKeyboardChange. Verses
 * picked on the current page arrive through selectedVerses and replace the editor's selection.
 */
package com.lanmeria.bible.mycontent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lanmeria.bible.R;
import com.lanmeria.bible.facebook.FBActivity;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.studymode.Page;
import com.lanmeria.bible.studymode.SelectedVersesListener;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.FrameLayoutNotifier;
import com.lanmeria.bible.widgets.LanmeriaDialog;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

public class NoteEditFragment extends Fragment implements SelectedVersesListener {
	private Note _note = null;
	private MyContentListener _listener;
	private boolean _changed = false;
	private View editView;
	private View mainWindow;
	private FrameLayoutNotifier topFrame;
	/**
	 * Set to the note's identifier by onBible so that show and bringingUpKeyboard refocus this
	 * note later; show resets it to -1.
	 */
	private long _noteFocusId = -1;
	private EditText et;
	/**
	 * Container height measured in onCreateView; when it is 0 or less, the resting minimum height
	 * is never computed.
	 */
	private int _containerHeight;
	/**
	 * Last value passed to et.setMinimumHeight; setMinimumHeight compares against it to skip
	 * repeated or growing updates.
	 */
	private int lastMinimumHeight = 0;
	private boolean keyboardUp = false;
	private ScrollView sv = null;
	/**
	 * Remaining polling budget in milliseconds for the focus listener; it starts at 500 and drops
	 * by 100 on each poll.
	 */
	private int keyboardWaitTime = 0;
	/**
	 * Set by onBible so the next hidden-keyboard pass leaves the ScrollView layout alone once,
	 * then cleared there.
	 */
	private boolean toBible = false;
	/**
	 * True when polling ended without the visible frame shrinking; the layout listener then treats
	 * the keyboard as up without measuring.
	 */
	private boolean bluetooth = false;

	private class MyTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Any edit marks the note dirty; save clears the flag after writing.
			_changed = true;
		}
	}

	/**
	 * Height of the window area not covered by system windows, which shrinks while a soft keyboard
	 * is shown.
	 */
	private int getVisibleHeight() {
		Rect r = new Rect();
		et.getWindowVisibleDisplayFrame(r);
		return r.height();
	}

	private void hideSoftKeyboard() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		boolean immersive = false;
		// The fullscreen state is read before the keyboard is hidden; system UI is hidden again
		// afterwards only if the IME was fullscreen and the immersive pref is on.
		if (imm.isFullscreenMode() && Prefs.boolGet("immersive_mode")) {
			immersive = true;
		}
		topFrame.onKeyboardChange(false);
		if (et.hasFocus()) {
			et.clearFocus();
		}
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		// Clearing keyboardUp makes the next setMinimumHeight accept any changed height, not just
		// a smaller one.
		keyboardUp = false;
		if (immersive) {
			AppSingleton.hideSystemUI(activity.getWindow());
		}
	}

	/**
	 * Immersive handling applies to tablets in any orientation but to phones only in portrait.
	 */
	private boolean isImmersiveMode() {
		return Prefs.boolGet("immersive_mode") && (AppSingleton.isTablet() || !AppSingleton.isLandscape());
	}

	private boolean isSoftKeyboardUp() {
		// Example: display 2000, ScrollView 1200 gives a diff of 800; if that exceeds
		// getRealPixels(200), a keyboard is taken to be up.
		int diff = AppSingleton.getDisplayHeight() - sv.getMeasuredHeight();

		if (diff > AppSingleton.getRealPixels(200)) { // There is soft keyboard.
			return true;
		}
		return false;
	}

	/**
	 * With the editor focused, it remembers the note and sets toBible, so hiding the keyboard
	 * keeps the current layout before the drawer closes.
	 */
	private void onBible() {
		if (et.hasFocus()) {
			_noteFocusId = _note.identifier;
			toBible = true;
			hideSoftKeyboard();
			_listener.closeDrawer(false, false);
		} else {
			_listener.closeDrawer(false, true);
		}
	}

	private void onKeyboardChange(boolean visible) {
		int height;
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) sv.getLayoutParams();

		if (visible) {
			height = getVisibleHeight();
			// Leaves room for the toolbar: e.g. visible 1100 minus a converted allowance of 150
			// gives 950.
			height -= AppSingleton.getRealPixels((AppSingleton.isTablet()) ? 60 : 50);
			// While keyboardUp, only a smaller height is accepted, so later layout passes can
			// shrink the editor but never grow it.
			if (setMinimumHeight(height)) {
				_listener.setEditorViewHeight(height, AppSingleton.isLandscape());
				layout.bottomMargin = 0;
				layout.height = height;
				sv.setLayoutParams(layout);
				topFrame.onKeyboardChange(true);
			}
			// Set after the first setMinimumHeight call, so that first call after the keyboard was
			// down accepts any new height.
			keyboardUp = true;
		} else {
			View v = editView.findViewById(R.id.select_note_folder);
			int bottomMargin = v.getMeasuredHeight();
			if (!toBible) {
				// The bottom margin equals the folder bar's height, so the ScrollView ends above
				// that bar.
				layout.bottomMargin = bottomMargin;
				layout.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				layout.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				sv.setLayoutParams(layout);
			} else {
				toBible = false;
			}
			hideSoftKeyboard();
			if (_containerHeight > 0) {
				int padding = AppSingleton.getRealPixels((AppSingleton.isTablet()) ? 120 : 80);
				// Resting height: e.g. container 1600, converted padding 200 and a 100-pixel
				// folder bar give 1300.
				height = _containerHeight - padding - bottomMargin;
				setMinimumHeight(height);
			}
		}
	}

	private void save() {
		// Nothing happens unless the TextWatcher or a folder change set _changed.
		if (_changed) {
			_note.text = et.getText().toString();
			// Empty text is never stored; an already stored note, one with an identifier above 0,
			// is removed instead.
			if (_note.text.length() > 0) {
				_note.save();
				if (!Prefs.boolGet("data_created")) {
					Prefs.boolSet("data_created", true);
				}
			} else if (_note.identifier > 0) { // Delete note
				_note.remove();
			}
			_changed = false;
			// The list is refreshed after every save or delete.
			_listener.resetAdapter(true);
		}
	}

	private void selectFolder() {
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		final LanmeriaDialog dialog = new LanmeriaDialog(activity);
		dialog.setContentView(R.layout.folder_select);
		// The spinner preselects the note's current folder; if no identifier matches, it keeps its
		// default position.
		Spinner spinner = (Spinner) dialog.findViewById(R.id.parentFolders);
		final Folder[] folders = AppSingleton.getFolders(0, activity);
		spinner.setAdapter(new ParentFolderAdapter(getActivity(), 0, folders));

		for (int i = 0; i < folders.length; ++i) {
			if (folders[i].identifier == _note.parentIdentifier) {
				spinner.setSelection(i);
				break;
			}
		}

		dialog.findViewById(R.id.btnOne).setOnClickListener(view -> dialog.dismiss());

		// Confirm sets the new folder and marks the note changed, so the move is saved on the next
		// save, not here.
		dialog.findViewById(R.id.btnTwo).setOnClickListener(view -> {
			Folder folder = (Folder) spinner.getSelectedItem();
			_note.parentIdentifier = folder.identifier;
			_changed = true;
            // The folder is fetched again by identifier to get the title shown in the label.
            folder = (Folder) StorageNodes.nodeWithIdentifier(_note.parentIdentifier);
            if (folder != null) {
                View parent = getView();
                if (parent != null) {
                    String label = getString(R.string.folder_label) + " " + folder.title;
                    TextView tv = (TextView) parent.findViewById(R.id.folder_label);
                    tv.setText(label);
                }
            }
			dialog.dismiss();
		});

		dialog.show();
	}

	private void setInitialHeight() {
		// Only with the immersive pref on, it restores the ScrollView height that onKeyboardChange
		// stored through the listener for this orientation.
		if (Prefs.boolGet("immersive_mode")) {
			int height = _listener.getEditorViewHeight(AppSingleton.isLandscape());
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) sv.getLayoutParams();
			if (height != layout.height) {
				layout.height = height;
				sv.setLayoutParams(layout);
			}
		}
	}

	private boolean setMinimumHeight(int height) {
		// Example: keyboard up, last 900, new 950 gives false; keyboard down, last 900, new 950
		// gives true; a null editor always gives false.
		boolean retn = (et == null) ? false : (keyboardUp ? (height < lastMinimumHeight) : (lastMinimumHeight != height));
		if (retn) {
			lastMinimumHeight = height;
			et.setMinimumHeight(height);
		}
		return retn;
	}

	private void setNightMode() {
		if (Prefs.boolGet("night_mode")) {
			editView.findViewById(R.id.notes_toolbar).setBackgroundColor(0xff262626);
			editView.findViewById(R.id.selectFolder).setBackgroundResource(R.drawable.flat_edit_folder_nightmode);
			et.setTextColor(0xffffffff);
			et.setBackgroundColor(0xff555555);
			sv.setBackgroundColor(0xff555555);
			mainWindow.setBackgroundColor(0xff555555);
		} else {
			editView.findViewById(R.id.notes_toolbar).setBackgroundColor(0xffd7d7d7);
			editView.findViewById(R.id.selectFolder).setBackgroundResource(R.drawable.flat_edit_folder);
            et.setTextColor(0xff000000);
			et.setBackgroundColor(0xffffffff);
			sv.setBackgroundColor(0xffffffff);
			mainWindow.setBackgroundColor(0xffffffff);
		}
	}

	private void share() {
		// Saving first makes _note.text match the editor whenever it was edited.
		save();
		// Check if the note is valid.
		if (_note.title == null || _note.title.length() == 0) {
			AppSingleton.toastMessage(getActivity(), getString(R.string.empty_note));
			return;
		}
		// Share the selected text, or the whole note if nothing is selected.
		int selectionStart = et.getSelectionStart();
		int selectionEnd = et.getSelectionEnd();
		String message;
		// A selection made backwards has its start after its end, so both orders are handled;
		// equal ends mean no selection, and the whole note is used.
		if (selectionStart < selectionEnd) {
			message = _note.text.substring(selectionStart, selectionEnd);
		} else if (selectionStart > selectionEnd) {
			message = _note.text.substring(selectionEnd, selectionStart);
		} else {
			message = _note.text;
		}
		// Items pair by index with the listeners below.
		String[] items = new String[]{"Share Facebook", getString(R.string.share), getString(R.string.print)};
		LanmeriaDialogOnClickListener[] listeners = new LanmeriaDialogOnClickListener[]{
				// Share Facebook
				dialog -> {
					dialog.dismiss();
					Intent intent = new Intent(getActivity(), FBActivity.class);
					intent.putExtra("facebookMessage", message);
					FragmentActivity activity = getActivity();
					if (activity != null) {
						activity.startActivityForResult(intent, 130);
					}
				},
				// Share
				dialog -> {
					dialog.dismiss();
					shareText(message);
				},
				// Print
				dialog -> {
					dialog.dismiss();
					AppSingleton.printResource(message, _note.title, getActivity());
				}
		};
		AppSingleton.showOptionsDialog(getActivity(), getString(R.string.select_action), items, listeners);
	}

	private void shareText(String message) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		// Leading and trailing whitespace is trimmed before the text goes to the system chooser.
		shareIntent.putExtra(Intent.EXTRA_TEXT, message.trim());
		shareIntent.setType("text/plain");
		startActivity(Intent.createChooser(shareIntent, "Share note using..."));
	}

	boolean bringingUpKeyboard() {
		// Same test as in show: the editor must be unfocused, and the note empty or the one
		// onBible remembered.
		if (_note.text == null || _note.text.length() == 0 || _noteFocusId == _note.identifier) { // Make sure selection is in the correct window
			if (et != null && !et.hasFocus()) {
				return true;
			}
		}
		return false;
	}

	public int getWidth() {
		ImageButton maximize = (ImageButton) editView.findViewById(R.id.btnMaximize);
		if (maximize != null && AppSingleton.isLandscape()) {
			// Tag 1 means maximized; the maximize click handler and the back button toggle it.
			if ((Integer) maximize.getTag() == 1) {
				return AppSingleton.getDisplayWidth(); // Full screen
			}
		}
		return AppSingleton.getSmallDrawerWidth(); // Normal.
	}

	public void hide() {
		save();
		if (et.hasFocus()) {
			// In immersive mode the layout is restored through onKeyboardChange, which also hides
			// the keyboard.
			if (isImmersiveMode()) {
				onKeyboardChange(false);
			} else {
				hideSoftKeyboard();
			}
		}
	}

	public void keyboardDown() {
		// The folder bar shows again and the ScrollView is placed above it; focus clears 100 ms
		// later.
		View v = editView.findViewById(R.id.select_note_folder);
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) sv.getLayoutParams();
		if (v != null) {
			v.setVisibility(View.VISIBLE);
			int bottomMargin = v.getMeasuredHeight();
			layout.bottomMargin = bottomMargin;
			sv.setLayoutParams(layout);
		}
		if (et != null) {
			if (et.hasFocus()) {
				et.postDelayed(() -> {
					if (et != null) {
						et.clearFocus();
					}
				}, 100);
			}
		}
	}

	public void keyboardUp() {
		// The folder bar is hidden and the ScrollView reaches the bottom of the layout.
		View v = editView.findViewById(R.id.select_note_folder);
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) sv.getLayoutParams();
		if (v != null) {
			v.setVisibility(View.GONE);
			layout.bottomMargin = 0;
			sv.setLayoutParams(layout);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final ImageButton maximize = (ImageButton) editView.findViewById(R.id.btnMaximize);
		if (maximize != null) {
			// Visibility is set 250 ms after the change rather than at once: shown only in
			// landscape.
			maximize.postDelayed(() -> {
				if (!AppSingleton.isLandscape()) {
					maximize.setVisibility(View.GONE); // Handle this if the device orientation changed.
				} else {
					maximize.setVisibility(View.VISIBLE);
				}
			}, 250);
		}
		if (isImmersiveMode()) {
			if (et.hasFocus()) {
				onKeyboardChange(false);
				// After the layout reset, the caret is scrolled back into view once the new layout
				// has had 250 ms.
				et.postDelayed(() -> {
					et.bringPointIntoView(et.getSelectionStart());
				}, 250);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_changed = false;
		// The container is taken to be non-null and already measured; its height feeds the
		// minimum-height math.
		_containerHeight = container.getMeasuredHeight();
		editView = inflater.inflate(R.layout.note_edit, container, false);
		FireBaseEvents.logScreen(getActivity(), "myContent", "editNote");
		return editView;
	}

	@SuppressWarnings({"deprecation", "DanglingJavadoc"})
	@SuppressLint("SetTextI18n")
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// topFrame is looked up from the root view, outside this fragment's own layout.
		topFrame = view.getRootView().findViewById(R.id.topFrame);
		mainWindow = view.findViewById(R.id.mainWindow);
		// The empty listener makes the window clickable, so taps on it do not reach views below.
		mainWindow.setOnClickListener(v -> {
		});
		final ImageButton maximize = view.findViewById(R.id.btnMaximize);
		if (maximize != null) {
			// Tag 0 means normal drawer width and 1 full width; getWidth and the back button read
			// it.
			maximize.setTag(0);
			if (!AppSingleton.isLandscape()) {
				maximize.setVisibility(View.GONE);
			}
			maximize.setOnClickListener(v -> {
				if ((Integer) v.getTag() == 0) {
					((ImageButton) v).setImageResource(R.drawable.drawer_maximize_off);
					v.setTag(1);
					_listener.setDrawerWidth(AppSingleton.getDisplayWidth());
				} else {
					((ImageButton) v).setImageResource(R.drawable.drawer_maximize);
					v.setTag(0);
					_listener.setDrawerWidth(AppSingleton.getSmallDrawerWidth());
				}
			});
		}
		ImageButton bibleButton = view.findViewById(R.id.btn_bible);
		if (bibleButton != null) {
			AppSingleton.setButtonColor(getResources(), bibleButton, R.drawable.close_drawer);
			bibleButton.setOnClickListener(v -> onBible());
		}
		sv = view.findViewById(R.id.bodyBackground);
		et = view.findViewById(R.id.body);
		et.setOnEditorActionListener((v, actionId, event) -> {
			// Identifier of the action.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				// Hiding is posted so it runs after the editor finishes handling the Done action.
				et.post(() -> hideSoftKeyboard());
				return true;
			}
			return false;
		});
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (isImmersiveMode()) {
					if (hasFocus) {
						setInitialHeight();
						// Check repeatedly until the soft keyboard shows or the wait runs out.
						keyboardWaitTime = 500;
						et.postDelayed(new Runnable() {
							@Override
							public void run() {
								keyboardWaitTime -= 100;
								bluetooth = false;
								if (AppSingleton.getDisplayHeight() - getVisibleHeight() <= AppSingleton.getNavigationBarHeight()) {
									if (keyboardWaitTime <= 0) {
										// This could be bluetooth, so just go with immersive mode.
										bluetooth = true;
										onKeyboardChange(true);
									} else { // Try again.
										et.postDelayed(this, 100);
									}
								} else { // Definitely soft keyboard
									onKeyboardChange(true);
									// Above API 27, system UI is hidden again while the keyboard
									// stays up.
									if (Build.VERSION.SDK_INT > 27) {
										AppSingleton.hideSystemUIWithKeyboard(MainActivity.getMainActivity().getWindow());
									}
								}
							}
						}, 100);
					} else {
						onKeyboardChange(false);
					}
				}
			}
		});
		et.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
			if (isImmersiveMode()) {
				// Re-check the keyboard state while the editor has focus.
				if (keyboardUp && et.hasFocus()) {
					Rect r = new Rect();
					et.getWindowVisibleDisplayFrame(r);
					if (bluetooth) { // No soft keyboard was detected when focus was gained.
						onKeyboardChange(true);
					} else {
						int heightDiff = AppSingleton.getDisplayHeight() - r.height();
						if (heightDiff <= AppSingleton.getRealPixels(200)) { // Soft keyboard is hidden.
							onKeyboardChange(false);
						} else {
							onKeyboardChange(true);
						}
					}
				}
			}
		});
		// Set the back button name
		Button backButton = view.findViewById(R.id.backButton);
		// Content tab 3 labels the back button as folders; any other tab labels it as notes.
		if (Prefs.intGet("content_tab") == 3) {
			backButton.setText(getString(R.string.folders_label));
		} else {
			backButton.setText(getString(R.string.notes));
		}

		// Watch for button clicks.
		backButton.setOnClickListener(v -> {
			int delay = 0;
			// Disabled so a second tap cannot queue a second removal.
			backButton.setEnabled(false);
			save();
			if (maximize != null) {
				if (maximize.getVisibility() == View.VISIBLE) {
					if ((Integer) maximize.getTag() == 1) {
						maximize.setImageResource(R.drawable.drawer_maximize);
						maximize.setTag(0);
						_listener.setDrawerWidth(AppSingleton.getSmallDrawerWidth());
					}
				}
			}
			// With a keyboard up, the layout is reset first and removal waits 250 ms.
			if (isSoftKeyboardUp()) {
				onKeyboardChange(false);
				delay = 250;
			} else {
				hideSoftKeyboard();
			}
			editView.postDelayed(() -> {
				ViewGroup parent = (ViewGroup) et.getParent();
				if (parent != null) {
					parent.removeAllViews();
				}
				Fragment fragment = getParentFragment();
				if (fragment != null) {
					FragmentTransaction ft = fragment.getChildFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.hold, R.anim.push_right);
					// The fragment removes itself through its parent's child manager, with custom
					// animations.
					ft.remove(this);
					ft.commit();
				}
			}, delay);
		});

		view.findViewById(R.id.selectFolder).setOnClickListener(v -> selectFolder());

		Folder folder = (Folder) StorageNodes.nodeWithIdentifier(_note.parentIdentifier);
		if (folder != null) {
			String label = getString(R.string.folder_label) + " " + folder.title;
			TextView tv = view.findViewById(R.id.folder_label);
			tv.setText(label);
		}

		setFontSize();
		et.setText(_note.text);
		// The watcher is added after setText, so loading the text does not mark the note changed.
		et.addTextChangedListener(new MyTextWatcher());
		// Same resting-height formula as the hidden branch of onKeyboardChange.
		if (_containerHeight > 0) {
			int height;
			View v = editView.findViewById(R.id.select_note_folder);
			int padding = AppSingleton.getRealPixels((AppSingleton.isTablet()) ? 120 : 80);
			height = _containerHeight - padding - v.getMeasuredHeight();
			setMinimumHeight(height);
		}

		view.findViewById(R.id.btn_paste).setOnClickListener(v -> {
			// The host activity is cast to ModeListener; the page's selected verses come back
			// through selectedVerses.
			ModeListener modeListener = (ModeListener) getActivity();
			if (modeListener == null) {
				return;
			}
			Page page = modeListener.getCurrentPage();
			if (page == null) {
				return;
			}
			if (page.selectionsAvailable()) {
				FireBaseEvents.logEvent(getActivity(), "myContent", "edit-note-paste-from-selection", "");
				page.getSelectedVerses(false, true, true, true, NoteEditFragment.this);
			} else {
				FireBaseEvents.logEvent(getActivity(), "myContent", "edit-note-paste-from-selection-failed", "");
				AppSingleton.toastMessage(getActivity(), getString(R.string.howto_paste_msg));
			}
		});
		view.findViewById(R.id.btn_share).setOnClickListener(v -> {
			FireBaseEvents.logEvent(getActivity(), "myContent", "edit-note-share", "");
			// With the keyboard up in immersive mode, it is hidden first and share runs 250 ms
			// later.
			if (isImmersiveMode() && et.hasFocus()) {
				hideSoftKeyboard();
				v.postDelayed(this::share, 250);
			} else {
				share();
			}
		});

		setNightMode();
	}

	@Override
	public void selectedVerses(Page page, String selections) {
		int selectionStart = et.getSelectionStart();
		int selectionEnd = et.getSelectionEnd();
		selections += "\n";
		// Replaces the selection, in either order, with the verses plus a newline; with no
		// selection they are inserted at the cursor. The edit fires the watcher, which marks the
		// note changed.
		et.getText().replace(Math.min(selectionStart, selectionEnd), Math.max(selectionStart, selectionEnd), selections, 0, selections.length());
		if (Prefs.boolGet("clear_selection")) {
			page.clearSelections();
		}
	}

	void setFontSize() {
		if (getView() != null) {
			// Percent of 16 with integer division: 125 gives 20, 110 gives 17; setTextSize(float)
			// uses sp.
			int size = (Prefs.intGet("font_percent")) * 16 / 100;
			et.setTextSize(size);
		}
	}

	/**
	 * With no id a new note is created, unless one is already set.
	 */
	public void setListener(MyContentListener listener) {
		setListener(0, listener);
	}

	public void show() {
		setFontSize();
		View v = getView();
		if (v != null) {
			View paste = v.findViewById(R.id.btn_paste);
			paste.setVisibility(View.VISIBLE);
		}

		if (_listener != null) {
			if (_listener.isContentDrawerOpen()) {
				// Refocuses and forces the keyboard only while the drawer is open and the note is
				// empty or the one onBible remembered.
				if ((_note.text == null) || (_note.text.length() == 0) || (_noteFocusId == _note.identifier)) { // Make sure selection is in the correct window
					if (et != null && !et.hasFocus()) {
						setInitialHeight();
						et.requestFocus();
						Activity activity = getActivity();
						if (activity != null) {
							InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
							imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
						}
					}
				}
			}
		}
		// Cleared after every show, so a remembered note is refocused only once.
		_noteFocusId = -1;
		TextView folderLabel = editView.findViewById(R.id.folder_label);
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) folderLabel.getLayoutParams();
		layout.leftMargin = AppSingleton.getRealPixels(0);
		editView.findViewById(R.id.folder_label).setLayoutParams(layout);
		setNightMode();
	}

	/**
	 * Must run before onViewCreated, which reads _note. An id above 0 loads that note; a failed
	 * lookup, or no note yet, creates a new one.
	 */
	public void setListener(long id, MyContentListener listener) {
		if (id > 0) { // Initialize _note to the note we wish to edit.
			_note = (Note) StorageNodes.nodeWithIdentifier(id);
		}
		if (_note == null) { // If not set by this point, make it a new note.
			_note = new Note();
			id = Prefs.longGet("folderid");
			// Folder ids at or below FOLDERID_HISTORY place the new note in the root folder.
			if (id <= Folder.FOLDERID_HISTORY) {
				_note.parentIdentifier = Folder.FOLDERID_ROOT;
			} else {
				_note.parentIdentifier = id;
			}
		}
		_listener = listener;
	}
}
