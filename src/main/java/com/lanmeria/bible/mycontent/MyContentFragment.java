/*
 * Runs the My Content drawer, a list fragment with five tabs (notes, bookmarks, margin notes,
 * highlights, folders). The chosen tab, the highlight colour filter and the folder being browsed
 * live in Prefs under content_tab, hls_to_show and folderid. Most handlers wired in createDrawer
 * change those prefs and then call resetAdapter, which builds a fresh adapter for the stored tab.
 * Row taps navigate through the ModeListener, open folders, or open a NoteEditFragment in the
 * child container noteContent, and the context menu offers delete, move and rename. show repairs
 * folderid, builds the first tab on first use and refreshes lists that adapterNeedsReset or
 * updateSettings marked stale.
 */
package com.lanmeria.bible.mycontent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.Highlights;
import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.StorageNode;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.LanmeriaListFragment;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.studymode.Page;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.DragNDropListView;
import com.lanmeria.bible.widgets.LanmeriaDialog;
import com.lanmeria.bible.widgets.LanmeriaDialogOnClickListener;

import java.util.Map;

/**
 * Acts as the MyContentListener for the note editors it opens, passing itself to setListener, and
 * forwards drawer requests to the ModeListener given through setModeListener; the forwarding
 * overrides return false or do nothing while no ModeListener is set.
 */
public class MyContentFragment extends LanmeriaListFragment implements MyContentListener {

	/**
	 * Root view inflated by createDrawer; resetAdapter and repaint find the list and backgrounds
	 * through it, and resetAdapter returns early while it is still null.
	 */
	private View _drawer = null;
	
	/**
	 * Kept as fields because setDoneButton, setTab and getWidth change their visibility after
	 * createDrawer wires them; btn_close may be absent from the layout, so every use checks it for
	 * null.
	 */
	private ImageButton btn_close, btn_plus;
	private Button btn_edit;
	private Button btn_clear;
	/**
	 * Host callbacks for navigation, pages and drawer control; null until setModeListener runs.
	 */
	private ModeListener _listener;

	/**
	 * True while edit mode is on; each new adapter receives it so a rebuilt list keeps the edit
	 * state, and it makes row taps open the context menu.
	 */
	private boolean _editing = false;
    /**
     * Set by adapterNeedsReset and updateSettings and cleared at the end of resetAdapter; show
     * reads it to decide whether to rebuild the list with its scroll position kept.
     */
    private boolean _adapterNeedsReset;
	
	/**
	 * Context menu item ids, added in onCreateContextMenu and dispatched on in
	 * onContextItemSelected, so both must use the same values.
	 */
	private final int DELETE = 10;
	private final int MOVE = 20;
	private final int CANCEL = 30;
	private final int RENAME_MOVE = 40;
	
	/**
	 * Registers the list so that long presses, and the openContextMenu call made by
	 * onListItemClick in edit mode, build their menu in onCreateContextMenu.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		registerForContextMenu(getListView());
	}
	
	/**
	 * Inflates the drawer layout with no parent and wires every control; handlers mostly write a
	 * pref and then rebuild the list through resetAdapter. Called once from onCreateView.
	 */
	@SuppressLint({"ClickableViewAccessibility", "InflateParams" })
    private View createDrawer(LayoutInflater inflater) {
		final View v = inflater.inflate(R.layout.mycontent_tabs, null);
		
		// Each tab button leaves edit mode first, so the new list is not built in edit state and
		// dragging is switched off, then switches by index: 0 notes, 1 bookmarks, 2 margin notes,
		// 3 highlights, 4 folders.
		v.findViewById(R.id.pen).setOnClickListener(view -> {
			setEditing(false);
			setTab(0, getView());
		});
		
		v.findViewById(R.id.bookmark).setOnClickListener(view -> {
			setEditing(false);
			setTab(1, getView());
		});
		
		v.findViewById(R.id.margin_note).setOnClickListener(view -> {
			setEditing(false);
			setTab(2, getView());
		});
		
		v.findViewById(R.id.highlight).setOnClickListener(view -> {
			setEditing(false);
			setTab(3, getView());
		});
		
		v.findViewById(R.id.folder).setOnClickListener(view -> {
			setEditing(false);
			setTab(4, getView());
		});
		
		// The colour filters store an index from 0 to 4 in hls_to_show; resetAdapter and the clear
		// handler add 1 to get the highlight colour, so blue (0) queries colour 1. The list is
		// rebuilt only when the choice changes.
		v.findViewById(R.id.blue_button).setOnClickListener(view -> {
			if (Prefs.intGet("hls_to_show") != 0) {
				Prefs.intSet("hls_to_show", 0);
				resetAdapter(false);
			}
		});
		
		v.findViewById(R.id.yellow_button).setOnClickListener(view -> {
			if (Prefs.intGet("hls_to_show") != 1) {
				Prefs.intSet("hls_to_show", 1);
				resetAdapter(false);
			}
		});
		
		v.findViewById(R.id.red_button).setOnClickListener(view -> {
			if (Prefs.intGet("hls_to_show") != 2) {
				Prefs.intSet("hls_to_show", 2);
				resetAdapter(false);
			}
		});
		
		v.findViewById(R.id.green_button).setOnClickListener(view -> {
			if (Prefs.intGet("hls_to_show") != 3) {
				Prefs.intSet("hls_to_show", 3);
				resetAdapter(false);
			}
		});
		
		btn_close = v.findViewById(R.id.btn_close);
		if (btn_close != null) {
			// Hidden in landscape; in portrait it acts like the Back key of the activity.
			btn_close.setVisibility(AppSingleton.isLandscape() ? View.GONE : View.VISIBLE);
			btn_close.setOnClickListener(view -> getActivity().onBackPressed());
		}
        
		// Marks the underline filter by underlining its whole label with a span from 0 to the text
		// length; it stores index 4, which queries colour 5.
		Button btn_underline = v.findViewById(R.id.underline_button);
        SpannableString spanButton = new SpannableString(btn_underline.getText());
        spanButton.setSpan(new UnderlineSpan(), 0, spanButton.length(), 0);
        btn_underline.setText(spanButton);
		btn_underline.setOnClickListener(e -> {
			if (Prefs.intGet("hls_to_show") != 4) {
				Prefs.intSet("hls_to_show", 4);
				resetAdapter(false);
			}
		});

		// A left-to-right fling asks the host to close the drawer; returning false leaves the
		// fling unconsumed by the detector.
		final GestureDetector detector = new GestureDetector(getActivity(),
	            new GestureDetector.SimpleOnGestureListener() {
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        	if (AppSingleton.isSwipeLeftToRight(e1, e2, velocityX)) {
	        		if (_listener != null) _listener.closeDrawer(true);
	        	}
	        	return false;
	        }
	    });

	    // Only tablets feed touches to the detector, but the listener returns true on every
	    // device, so touches reaching the drawer root stop there.
	    v.setOnTouchListener((view, motionEvent) -> {
            if (AppSingleton.isTablet()) detector.onTouchEvent(motionEvent);
            return true;
        });
		
		// The add button depends on the tab: notes (0) opens an empty note editor, folders (4)
		// first asks whether to add a folder or a note, and both send a user who still needs an
		// account to the login flow instead. The editor replaces whatever sits in noteContent,
		// slides in with pull_left, and commitAllowingStateLoss lets the commit run even after the
		// activity state was saved.
		btn_plus = v.findViewById(R.id.btn_plus);
		btn_plus.setOnClickListener(view -> {
			MainActivity act = (MainActivity)getActivity();
			// getActivity gives null once the fragment is detached, so nothing is done then.
			if (act == null) return;

			if (Prefs.intGet("content_tab") == 0) {
			    if (AppSingleton.needToCreateAccount()) {
			        act.onLogIn(false);
                } else {
                    FireBaseEvents.logEvent(act, "myContent", "notes-add-note", "");

                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
                    NoteEditFragment noteFragment = new NoteEditFragment();
                    noteFragment.setListener(MyContentFragment.this);
                    ft.replace(R.id.noteContent, noteFragment);
                    ft.commitAllowingStateLoss();
                }
			} else if (Prefs.intGet("content_tab") == 4) {
				// Button labels and listeners are paired by array position: the first opens
				// editFolder(null) for a new folder, the second opens a new note editor as the
				// notes tab does.
				AppSingleton.showMsgDialog(act, null,
						getString(R.string.new_folder_note),
						new String[] {getString(R.string.folder), getString(R.string.note)},
						new LanmeriaDialogOnClickListener[] {
                                dialog -> {
                                    dialog.dismiss();
                                    if (AppSingleton.needToCreateAccount()) {
                                        act.onLogIn(false);
                                    } else {
                                        FireBaseEvents.logEvent(getActivity(), "myContent", "folders-add-folder", "");
                                        editFolder(null);
                                    }
                                },
								dialog -> {
                                    dialog.dismiss();
                                    if (AppSingleton.needToCreateAccount()) {
                                        act.onLogIn(false);
                                    } else {
                                        FireBaseEvents.logEvent(act, "myContent", "folders-add-note", "");
                                        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                                        ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
                                        NoteEditFragment noteFragment = new NoteEditFragment();
                                        noteFragment.setListener(MyContentFragment.this);
                                        ft.replace(R.id.noteContent, noteFragment);
                                        ft.commitAllowingStateLoss();
                                    }

                                }
						});
			}
			
		});
		
		// Removes every highlight of the filtered colour in the current volume, but only after a
		// yes/no confirmation.
		btn_clear = (Button)v.findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(view ->
				AppSingleton.showMsgDialog(getActivity(),
						getString(R.string.clear_highlight),
						getString(R.string.clear_highlight_msg),
						new String[] {getString(R.string.yes), getString(R.string.no)},
						new LanmeriaDialogOnClickListener[] {
								dialogInterface -> {
                                    dialogInterface.dismiss();

									String color = "";
									// The colour is the stored filter plus 1, so the yellow filter
									// (1) removes colour 2 and logs highlights-yellow-clearAll
									// with the volume id; an index outside 0 to 4 leaves the
									// colour name at its initial value.
									int HL_COLOR = Prefs.intGet("hls_to_show") + 1;
									switch (HL_COLOR) {
										case 1: color = "blue"; break;
										case 2: color = "yellow"; break;
										case 3: color = "pink"; break;
										case 4: color = "green"; break;
										case 5: color = "underline"; break;

									}
									int volumeId = AppSingleton.getReference().volume.identifier;
									FireBaseEvents.logEvent(getActivity(), "myContent", "highlights-" + color + "-clearAll",
											volumeId + "");
                                    Highlights.remove(volumeId, HL_COLOR);
                                    resetAdapter(false);
                                },
								Dialog::dismiss}));

		
		// Toggles edit mode and pushes it into the current adapter, matched by exact class;
		// invalidateViews redraws the rows with the new state without rebuilding the adapter, and
		// setDoneButton then updates the edit label and the add and clear buttons.
		btn_edit = (Button)v.findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(view -> {
            setEditing(!_editing);
            if (getListAdapter().getClass() == StorageNodeAdapter.class) {
                StorageNodeAdapter sa = (StorageNodeAdapter)getListAdapter();
                sa.setEditing(_editing);
                getListView().invalidateViews();
            } else if (getListAdapter().getClass() == MarginNoteAdapter.class) {
                MarginNoteAdapter ma = (MarginNoteAdapter)getListAdapter();
                ma.setEditing(_editing);
                getListView().invalidateViews();
            } else if (getListAdapter().getClass() == HighlightAdapter.class) {
                HighlightAdapter ha = (HighlightAdapter)getListAdapter();
                ha.setEditing(_editing);
                getListView().invalidateViews();
            }
            setDoneButton();
        });
		
		// Moves one folder up: reads the current folder from folderid and stores its parent as the
		// new folderid, then shows the parent's title, or the My Content label with back hidden
		// when the parent is the root. It relies on folderid naming a stored folder, which show
		// enforces.
		ImageButton btn_back = (ImageButton)v.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(view -> {
			Folder f1 = (Folder)StorageNodes.nodeWithIdentifier(Prefs.longGet("folderid"));
			Prefs.longSet("folderid", f1.parentIdentifier);
			
			// When the fragment has no view only the header update is skipped; the pref still
			// changes and the list is rebuilt.
			View v1 = MyContentFragment.this.getView();
			if (v1 != null) {
				if (f1.parentIdentifier == Folder.FOLDERID_ROOT) {
					v1.findViewById(R.id.btn_back).setVisibility(View.GONE);
				    ((TextView)v1.findViewById(R.id.contentLabel)).setText(getString(R.string.mycontent));
				} else {
					Folder f2 = (Folder)StorageNodes.nodeWithIdentifier(f1.parentIdentifier);
					((TextView)v1.findViewById(R.id.contentLabel)).setText(f2.title);
				}
			}
			resetAdapter(false);
		});
		
		return v;
	}
	
	/**
	 * Only the yes button removes the folder and rebuilds the list at the same scroll position; no
	 * just closes the dialog.
	 */
	private void deleteFolder(final Folder folder) {
		AppSingleton.showMsgDialog(getActivity(), null,
                getString(R.string.delete_folder_msg),
                new String[] {getString(R.string.yes), getString(R.string.no)},
                new LanmeriaDialogOnClickListener[] {
                        dialog -> {
                            dialog.dismiss();
                            folder.remove();
                            FireBaseEvents.logEvent(getActivity(), "myContent", "folders-delete-folder", "");
                            resetAdapter(true);
                        },
                        Dialog::dismiss});
	}
	
	/**
	 * Dialog to rename a bookmark and move it to another folder. The spinner lists folders from
	 * getFolders(0L) and preselects the bookmark's current parent; if none matches, the spinner
	 * keeps its default selection.
	 */
	private void editBookmark(final Bookmark node) {
		final LanmeriaDialog dialog = new LanmeriaDialog(getActivity());
		dialog.setContentView(R.layout.bookmark_edit);
		
		Spinner pf = dialog.findViewById(R.id.parentFolders);
		Folder[] folders = AppSingleton.getFolders(0L, getActivity());
		pf.setAdapter(new ParentFolderAdapter(getActivity(), 0, folders));
		for (int i = 0; i < folders.length; i++) {
			if (folders[i].identifier == node.parentIdentifier) {
				pf.setSelection(i);
				break;
			}
		}

		final EditText bookmarkName = dialog.findViewById(R.id.bookmarkTitle);
		
		((TextView)dialog.findViewById(R.id.title)).setText(node.reference.toBookChapterVerseString());
		bookmarkName.setText(node.title);
		dialog.findViewById(R.id.btnOne).setOnClickListener(view -> dialog.dismiss());
		// Save closes the dialog first, then changes and saves the bookmark only when the trimmed
		// title is not empty; a blank title closes the dialog with nothing changed.
		dialog.findViewById(R.id.btnTwo).setOnClickListener(view -> {
			dialog.dismiss();
			if (bookmarkName.getText() != null &&
					bookmarkName.getText().toString().trim().length() > 0) {
				node.parentIdentifier = ((Folder)pf.getSelectedItem()).identifier;
				node.title = bookmarkName.getText().toString().trim();
				node.save();
				resetAdapter(true);
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Shared by the new-folder (f null) and edit-folder flows. The edited folder's identifier, or
	 * 0 for a new folder, goes to getFolders to build the parent list; the default parent is the
	 * folder being browsed for a new folder and the folder's own parent otherwise.
	 */
	private void editFolder(final Folder f) {
		final LanmeriaDialog dialog = new LanmeriaDialog(getActivity());
		dialog.setContentView(R.layout.folder_edit);
		
		Spinner pf = dialog.findViewById(R.id.parentFolders);
		Folder[] folders = AppSingleton.getFolders(f == null ? 0L : f.identifier, getActivity());
		pf.setAdapter(new ParentFolderAdapter(getActivity(), 0, folders));
		long parentIdentifier = f == null ? Prefs.longGet("folderid") : f.parentIdentifier;
		for (int i = 0; i < folders.length; i++) {
			if (folders[i].identifier == parentIdentifier) {
				pf.setSelection(i);
				break;
			}
		}
		
		final EditText folderName = dialog.findViewById(R.id.folderName);
		if (f != null) {
			((TextView)dialog.findViewById(R.id.title)).setText(getString(R.string.edit_folder));
			folderName.setText(f.title);
		} else {
			((TextView)dialog.findViewById(R.id.title)).setText(getString(R.string.new_folder));
		}
		
		dialog.findViewById(R.id.btnOne).setOnClickListener(view -> dialog.dismiss());
		dialog.findViewById(R.id.btnTwo).setOnClickListener(view -> {
			dialog.dismiss();
            // A local copy is needed because the lambda cannot reassign the captured f; a new
            // Folder is created only after the name proves non-blank, so cancelling or a blank
            // name creates nothing.
            Folder f1 = f;

			if (folderName.getText() != null &&
					folderName.getText().toString().trim().length() > 0) {
                if (f1 == null) f1 = new Folder();
				f1.parentIdentifier = ((Folder)pf.getSelectedItem()).identifier;
				f1.title = folderName.getText().toString().trim();
				f1.save();
                // Records, the first time any folder is saved here, that the user has created
                // data.
                if (!Prefs.boolGet("data_created")) {
                    Prefs.boolSet("data_created", true);
                }
				resetAdapter(true);
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Move-only dialog for rows that reach the MOVE item: the picked parent is saved as soon as
	 * the second button is pressed and the list is rebuilt keeping the scroll position.
	 */
	private void selectFolder(final StorageNode node) {
		final LanmeriaDialog dialog = new LanmeriaDialog(getActivity());
		dialog.setContentView(R.layout.folder_select);
		
		Spinner pf = dialog.findViewById(R.id.parentFolders);
		Folder[] folders = AppSingleton.getFolders(0L, getActivity());
		pf.setAdapter(new ParentFolderAdapter(getActivity(), 0, folders));
		for (int i = 0; i < folders.length; i++) {
			if (folders[i].identifier == node.parentIdentifier) {
				pf.setSelection(i);
				break;
			}
		}
		((Button)dialog.findViewById(R.id.btnOne)).setOnClickListener(view -> dialog.dismiss());
		((Button)dialog.findViewById(R.id.btnTwo)).setOnClickListener(view -> {
			node.parentIdentifier = ((Folder)pf.getSelectedItem()).identifier;
			node.save();
			resetAdapter(true);
			dialog.dismiss();
		});
		
		dialog.show();
	}

	/**
	 * Syncs the toolbar with _editing and the stored tab. Editing shows Done, hides add and shows
	 * clear only on highlights (3). Leaving edit mode shows add on notes and folders and hides it
	 * on bookmarks and margin notes; other tabs keep the add button as it was, and resetAdapter
	 * sets it again on rebuild.
	 */
	private void setDoneButton() {
		if (_editing) {
			btn_edit.setText(getString(R.string.done));
			btn_plus.setVisibility(View.INVISIBLE);
			if (Prefs.intGet("content_tab") == 3) btn_clear.setVisibility(View.VISIBLE);
			else btn_clear.setVisibility(View.GONE);
		} else {
			btn_edit.setText(getString(R.string.edit));
			btn_clear.setVisibility(View.GONE);
			switch (Prefs.intGet("content_tab")) {
				case 0: case 4: btn_plus.setVisibility(View.VISIBLE); break;
				case 1: case 2: btn_plus.setVisibility(View.INVISIBLE); break;
			}
		}
	}
	
	/**
	 * Dragging rows is allowed only in edit mode on the folders tab (4), the only tab where
	 * resetAdapter installs a drop listener; the list view is cast to DragNDropListView.
	 */
	private void setEditing(boolean status) {
		_editing = status;
		((DragNDropListView)getListView()).setDraggable(status && Prefs.intGet("content_tab") == 4);
	}
	
	/**
	 * Clears every tab selection and hides the colour bar, then selects the tab and sets header
	 * and back button. The tab is stored in content_tab before setDoneButton and resetAdapter
	 * because both read that pref. A null view, as before the view exists, does nothing.
	 */
	private void setTab(int tab, View view) {
		if (view == null) return;

		view.findViewById(R.id.pen).setSelected(false);
		view.findViewById(R.id.bookmark).setSelected(false);
		view.findViewById(R.id.margin_note).setSelected(false);
		view.findViewById(R.id.highlight).setSelected(false);
		view.findViewById(R.id.folder).setSelected(false);
		view.findViewById(R.id.hl_bar).setVisibility(View.GONE);
        TextView tv_contentLabel = view.findViewById(R.id.contentLabel);
		switch (tab) {
			case 0:
			    FireBaseEvents.logScreen(getActivity(), "myContent", "notes");
			    tv_contentLabel.setText(getString(R.string.notes));
				view.findViewById(R.id.pen).setSelected(true);
				view.findViewById(R.id.btn_back).setVisibility(View.GONE);
				btn_plus.setVisibility(View.VISIBLE);
			    break;
			case 1:
			    FireBaseEvents.logScreen(getActivity(), "myContent", "bookmarks");
			    tv_contentLabel.setText(getString(R.string.bookmarks));
				view.findViewById(R.id.bookmark).setSelected(true);
				view.findViewById(R.id.btn_back).setVisibility(View.GONE);
				btn_plus.setVisibility(View.INVISIBLE);
			    break;
			case 2:
			    FireBaseEvents.logScreen(getActivity(), "myContent", "marginNotes");
			    tv_contentLabel.setText(getString(R.string.margin_notes));
				view.findViewById(R.id.margin_note).setSelected(true);
				view.findViewById(R.id.btn_back).setVisibility(View.GONE);
				btn_plus.setVisibility(View.INVISIBLE);
			    break;
			case 3:
			    tv_contentLabel.setText(getString(R.string.highlights));
				view.findViewById(R.id.highlight).setSelected(true);
				view.findViewById(R.id.btn_back).setVisibility(View.GONE);
				btn_plus.setVisibility(View.INVISIBLE);
				view.findViewById(R.id.hl_bar).setVisibility(View.VISIBLE);
			    break;
			case 4:
			    FireBaseEvents.logScreen(getActivity(), "myContent", "folders");
				view.findViewById(R.id.folder).setSelected(true);
				btn_plus.setVisibility(View.VISIBLE);
				// On the folders tab a stored folderid of 1 gets no back button and the My Content
				// header; any other id shows back and that folder's title.
				if (Prefs.longGet("folderid") == 1) {
					view.findViewById(R.id.btn_back).setVisibility(View.GONE);
					tv_contentLabel.setText(getString(R.string.mycontent));
				} else {
					view.findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
					Folder f = (Folder)StorageNodes.nodeWithIdentifier(Prefs.longGet("folderid"));
					tv_contentLabel.setText(f.title);
				}
			    break;
		}
		
		Prefs.intSet("content_tab", tab);
		setDoneButton();
		resetAdapter(false);
	}
	
	/**
	 * Only marks the list stale; the rebuild happens on the next show.
	 */
	public void adapterNeedsReset() {
    	_adapterNeedsReset = true;
    }
	
	/**
	 * Delegates to the host; returns false while no ModeListener is set.
	 */
	@Override
	public boolean closeDrawer(boolean animate, boolean ignoreReferencedLists) {
		return _listener != null && _listener.closeDrawer(animate, ignoreReferencedLists);
	}
	
	/**
	 * Editor heights reported through setEditorViewHeight, one per orientation; 0 means none has
	 * been reported yet.
	 */
	private int editorViewHeightPortrait = 0;
	private int editorViewHeightLandscape = 0;
	
	/**
	 * Returns the stored height for the asked orientation, or 100 converted by getRealPixels when
	 * none has been stored.
	 */
	@Override
	public int getEditorViewHeight(boolean isLandscape) {
		int h;
		if (isLandscape) h = editorViewHeightLandscape;
		else h = editorViewHeightPortrait;

		return h == 0 ? AppSingleton.getRealPixels(100) : h;
	}

	/**
	 * Returns whatever fragment sits in noteContent, cast to NoteEditFragment, or null when none
	 * is there.
	 */
	public NoteEditFragment getNoteEditFragment() {
		return (NoteEditFragment)getChildFragmentManager().findFragmentById(R.id.noteContent);
	}
	
	/**
	 * Besides giving a width, refreshes the close button for the current orientation. With a
	 * NoteEditFragment open the width is the editor's, otherwise the small drawer width; isAdded
	 * guards use of the child fragment manager.
	 */
	public int getWidth() {
	    if (btn_close != null) btn_close.setVisibility(AppSingleton.isLandscape() ? View.GONE : View.VISIBLE);
        if (isAdded()) {
            Fragment f = getChildFragmentManager().findFragmentById(R.id.noteContent);
            if (f != null && f.getClass() == NoteEditFragment.class)
                return ((NoteEditFragment)f).getWidth();
        }
        return AppSingleton.getSmallDrawerWidth();
    }
	
	/**
	 * Passes hiding on to the fragment in noteContent, if any.
	 */
	@Override
	public void hide() {
		Fragment f = getChildFragmentManager().findFragmentById(R.id.noteContent);
		if (f != null) ((NoteEditFragment)f).hide();
	}
	
	/**
	 * False while no ModeListener is set; otherwise the host's contentTabOpen answer.
	 */
	@Override
	public boolean isContentDrawerOpen() {
		return _listener != null && _listener.contentTabOpen();
	}
	
	/**
	 * Animation is allowed unless an open note editor reports that it is bringing up the keyboard;
	 * with no editor, or before the fragment is attached, the answer is true.
	 */
	public boolean okToAnimate() {
        if (isAdded()) {
            Fragment f = getChildFragmentManager().findFragmentById(R.id.noteContent);
            if (f != null && f.getClass() == NoteEditFragment.class)
                return !((NoteEditFragment)f).bringingUpKeyboard();
        }
        return true;
    }
	
	/**
	 * Handles the ids added by onCreateContextMenu, telling the item type by the row's tag. Always
	 * returns true, marking the selection handled, even for CANCEL and unknown ids.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
		case DELETE:
			// Rows without a tag carry no item and are ignored.
			if (info.targetView.getTag() == null) break;

			if (info.targetView.getTag().getClass() == MarginNote.class) {
				// A margin note is deleted through the first open page showing the same book and
				// chapter, so that page handles the delete itself. With no such page, or no
				// ModeListener, the note is removed from the store directly.
				boolean removed = false;
				MarginNote mn = (MarginNote)info.targetView.getTag();
				if (_listener != null) {
					FireBaseEvents.logEvent(getActivity(), "myContent", "marginNotes-delete", mn.reference.volume.identifier + "-" + mn.reference.volume.getAbbreviation(mn.reference.book) + "-" + mn.reference.chapter + ":" + mn.reference.verse);
					Page[] pages = _listener.getPages();
					for (int i = 0; !removed && i < pages.length; i++)
						if (pages[i].getReference().compareBookChapter(mn.reference) == 0) {
							pages[i].deleteMarginNote(mn.identifier);
							removed = true;
						}
				}
				if (!removed) MarginNotes.remove(mn);
				
				resetAdapter(true);
			} else if (info.targetView.getTag().getClass() == Highlight.class) {
				Highlight hl = (Highlight) info.targetView.getTag();
				// The highlight leaves the store first; the current page, if any, then redraws
				// that verse, and the event is logged only in that case.
				Highlights.remove(hl);
				if (_listener != null) {
					Page page = _listener.getCurrentPage();
					if (page != null) {
						
						String color = "";
						switch (hl.color){
							case 1: color = "blue"; break;
							case 2: color = "yellow"; break;
							case 3: color = "pink"; break;
							case 4: color = "green"; break;
							case 5: color = "underline"; break;
						}
						FireBaseEvents.logEvent(getActivity(), "myContent", "highlights-" + color + "-delete",
								hl.reference.volume.identifier + "-" + hl.reference.volume.getAbbreviation(hl.reference.book) + "-" +
								hl.reference.chapter + ":" + hl.reference.verse);
						page.redrawHighlightForVerse(hl.reference.verse);
					}
				}
				
				resetAdapter(true);
			} else if (info.targetView.getTag().getClass() == Folder.class) {
				// Folders go through a confirmation dialog instead of being removed at once; that
				// dialog rebuilds the list.
				deleteFolder((Folder)info.targetView.getTag());
			} else if (info.targetView.getTag().getClass() == Bookmark.class) {

				// The log text takes the volume id and book abbreviation from the current reading
				// volume, and the event name depends on whether the delete came from the folders
				// tab or the bookmarks tab.
				Bookmark b = (Bookmark) info.targetView.getTag();
				Volume volume = AppSingleton.getReference().volume;
				if (Prefs.intGet("content_tab") == 4)
					FireBaseEvents.logEvent(getActivity(), "myContent", "folders-delete-bookmark", volume.identifier + "-" + volume.getAbbreviation(b.reference.book) + "-" +
							b.reference.chapter + ":" + b.reference.verse );
				else
					FireBaseEvents.logEvent(getActivity(), "myContent", "bookmarks-delete",  volume.identifier + "-" + volume.getAbbreviation(b.reference.book) + "-" +
						b.reference.chapter + ":" + b.reference.verse);

				StorageNodes.remove((StorageNode) info.targetView.getTag());
                resetAdapter(true);
            } else {
                // Any other tagged row is taken as a note and removed as a plain StorageNode.
                if (Prefs.intGet("content_tab") == 4) {
                    FireBaseEvents.logEvent(getActivity(), "myContent", "folders-delete-note", "");
                } else {
                    FireBaseEvents.logEvent(getActivity(), "myContent", "notes-delete-note", "");
                }

				StorageNodes.remove((StorageNode)info.targetView.getTag());
				resetAdapter(true);
			}
			break;
		case MOVE:
			// MOVE is offered only for the fallback row type in onCreateContextMenu; the folder
			// picker does the saving.
			selectFolder((StorageNode)info.targetView.getTag());
			break;
		case CANCEL:
			break;
		case RENAME_MOVE:
			// Rename and move is offered for folders and bookmarks only; other tags fall through
			// without action.
			if (info.targetView.getTag().getClass() == Folder.class) {
				editFolder((Folder)info.targetView.getTag());
			} else if (info.targetView.getTag().getClass() == Bookmark.class) {
				editBookmark((Bookmark)info.targetView.getTag());
			}
			break;
		default:
			break;
		}
		
		return true;
	}
	
	/**
	 * Builds items from the row's tag type. Margin notes and highlights get delete and cancel;
	 * folders get rename/move, delete and cancel only when their identifier is above
	 * FOLDERID_HISTORY; bookmarks get the same unless shown inside the history folder on the
	 * folders tab; any other tagged row gets move, delete and cancel. Untagged rows get no items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		if (info.targetView.getTag() == null) return;

		if (info.targetView.getTag().getClass() == MarginNote.class) {
			menu.add(0, DELETE, 0, R.string.ctx_menu_delete);
			menu.add(0, CANCEL, 0, R.string.ctx_menu_cancel);
		} else if (info.targetView.getTag().getClass() == Highlight.class) {
			menu.add(0, DELETE, 0, R.string.ctx_menu_delete);
			menu.add(0, CANCEL, 0, R.string.ctx_menu_cancel);
		} else if (info.targetView.getTag().getClass() == Folder.class) {
            if (((Folder)info.targetView.getTag()).identifier > Folder.FOLDERID_HISTORY) {
    			menu.add(0, RENAME_MOVE, 0, R.string.ctx_menu_rename_move);
    			menu.add(0, DELETE, 0, R.string.ctx_menu_delete);
    			menu.add(0, CANCEL, 0, R.string.ctx_menu_cancel);
            }
		} else if (info.targetView.getTag().getClass() == Bookmark.class) {
			if (Prefs.intGet("content_tab") == 4 && Prefs.longGet("folderid") == Folder.FOLDERID_HISTORY)
				return;
			menu.add(0, RENAME_MOVE, 0, R.string.ctx_menu_rename_move);
			menu.add(0, DELETE, 0, R.string.ctx_menu_delete);
			menu.add(0, CANCEL, 0, R.string.ctx_menu_cancel);
		} else {
			menu.add(0, MOVE, 0, R.string.ctx_menu_move);
			menu.add(0, DELETE, 0, R.string.ctx_menu_delete);
			menu.add(0, CANCEL, 0, R.string.ctx_menu_cancel);			
		}
	}
	
	/**
	 * Builds the drawer and applies the theme before returning it; when getActivity is null,
	 * repaint skips the parts that need the activity.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		_drawer = createDrawer(inflater);

		repaint(getActivity());
		
		return _drawer;
	}

	/**
	 * In edit mode a tap opens the same menu as a long press. Otherwise margin notes and
	 * highlights navigate to their verse, folders (type 0) open in place, bookmarks (type 1)
	 * navigate, and notes (type 2) open in the note editor. The navigation calls use _listener
	 * directly, so a ModeListener must be set before rows are tapped.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		if (v.getTag() == null) return;

		if (_editing) getActivity().openContextMenu(v);
		else {
			if (v.getTag().getClass() == MarginNote.class) {
				MarginNote mn = (MarginNote)v.getTag();
				// The reference's volume is replaced by the current reading volume before
				// navigating, and the note's identifier is stored in show_mn.
				mn.reference.volume = AppSingleton.getReference().volume;
				FireBaseEvents.logEvent(getActivity(), "myContent", "marginNotes-select", mn.reference.volume.identifier + "-" + mn.reference.volume.getAbbreviation(mn.reference.book) + "-" + mn.reference.chapter + ":" + mn.reference.verse);
				Prefs.longSet("show_mn", mn.identifier);
				_listener.navigateToFromDrawer(mn.reference, true);
			} else if (v.getTag().getClass() == Highlight.class) {
				Highlight hl = (Highlight) v.getTag();

                String color = "";
                switch (hl.color){
                    case 1: color = "blue"; break;
                    case 2: color = "yellow"; break;
					case 3: color = "pink"; break;
					case 4: color = "green"; break;
                    case 5: color = "underline"; break;
                }

				// As with margin notes, the current reading volume replaces the highlight's volume
				// before logging and navigating.
				hl.reference.volume = AppSingleton.getReference().volume;

				FireBaseEvents.logEvent(getActivity(), "myContent", "highlights-" + color + "-select",
						hl.reference.volume.identifier + "-" + hl.reference.volume.getAbbreviation(hl.reference.book) + "-" +
						hl.reference.chapter + ":" + hl.reference.verse);
				_listener.navigateToFromDrawer(hl.reference, true);
			} else {
				StorageNode node = (StorageNode)v.getTag();
				switch (node.type) {
					case 0:
						// Entering a folder stores its id as folderid, shows back, puts the
						// folder's title in the header and rebuilds the list from the top.
						getView().findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
						Prefs.longSet("folderid", node.identifier);
						Folder f = (Folder)StorageNodes.nodeWithIdentifier(Prefs.longGet("folderid"));
						((TextView)getView().findViewById(R.id.contentLabel)).setText(f.title);
						resetAdapter(false);
						break;
					case 1:
						Bookmark b = (Bookmark) node;
						Volume volume = AppSingleton.getReference().volume;
						if (Prefs.intGet("content_tab") == 4)
							FireBaseEvents.logEvent(getActivity(), "myContent", "folder-select-bookmark", volume.identifier + "-" + volume.getAbbreviation(b.reference.book) + "-" +
									b.reference.chapter + ":" + b.reference.verse );
						else
							FireBaseEvents.logEvent(getActivity(), "myContent", "bookmarks-select", volume.identifier + "-" + volume.getAbbreviation(b.reference.book) + "-" +
									b.reference.chapter + ":" + b.reference.verse);
						_listener.navigateToFromDrawer(b.reference, true);
						break;
					case 2:
					    if (Prefs.intGet("content_tab") == 4) {
                            FireBaseEvents.logEvent(getActivity(), "myContent", "folders-open-note", "");
                        } else {
                            FireBaseEvents.logEvent(getActivity(), "myContent", "notes-open-note", "");
                        }
					    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					    ft.setCustomAnimations(R.anim.pull_left, R.anim.hold);
					    NoteEditFragment noteFragment = new NoteEditFragment();
					    // Passing the node id opens the editor on that stored note; the add button
					    // instead calls setListener with only this fragment.
					    noteFragment.setListener(node.identifier, MyContentFragment.this);
					    ft.replace(R.id.noteContent, noteFragment);
					    ft.commitAllowingStateLoss();
					    break;
				}
			}
		}
	}
	
	/**
	 * Applies the theme. On tablets it copies the images of the activity's translation and My
	 * Content drawer buttons onto the drawer's own buttons. Night mode uses dark grey backgrounds
	 * and divider with white empty text, otherwise light colours with black text. A ColorDrawable
	 * has no intrinsic height, so each setDivider is followed by an explicit one-pixel height.
	 */
	public void repaint(FragmentActivity act) {
		if (AppSingleton.isTablet() && act != null) {
			Drawable c = ((ImageButton)act.findViewById(R.id.translationDrawerButton)).getDrawable();
			((ImageButton)_drawer.findViewById(R.id.lanmeriaButton)).setImageDrawable(c);
			c = ((ImageButton)act.findViewById(R.id.myContentDrawerButton)).getDrawable();
			((ImageButton)_drawer.findViewById(R.id.noteButton)).setImageDrawable(c);
		}
		
		ListView lv = (ListView)_drawer.findViewById(android.R.id.list);
		if (Prefs.boolGet("night_mode")) {
			lv.setDivider(new ColorDrawable(0xff777777));
			lv.setDividerHeight(AppSingleton.getRealPixels(1));
			_drawer.findViewById(R.id.listBackground).setBackgroundColor(0xff555555);
			_drawer.findViewById(R.id.tabBackground).setBackgroundColor(0xff333333);
			((TextView)_drawer.findViewById(android.R.id.empty)).setTextColor(Color.WHITE);
		} else {
			lv.setDivider(new ColorDrawable(0xffe7e6e2));
			lv.setDividerHeight(AppSingleton.getRealPixels(1));
			_drawer.findViewById(R.id.listBackground).setBackgroundColor(Color.WHITE);
			_drawer.findViewById(R.id.tabBackground).setBackgroundColor(0xffd7d7d7);
			((TextView)_drawer.findViewById(android.R.id.empty)).setTextColor(Color.BLACK);
		}
		lv.invalidateViews();
		
		if (btn_close != null && act != null)
			AppSingleton.setButtonColor(act.getResources(), btn_close,
                    R.drawable.close_drawer);
	}


	/**
	 * Rebuilds the adapter for the tab in content_tab, passing the current _editing state. With
	 * maintainPosition the first visible row and its top pixel offset are saved and later
	 * restored, so the user stays where they were; otherwise the list starts at the top or, for
	 * margin notes, near the current chapter. Returns early until the drawer and its list exist,
	 * leaving _adapterNeedsReset set.
	 */
	@Override
	public void resetAdapter(boolean maintainPosition) {
		if (_drawer == null) return;
		
		DragNDropListView lv = (DragNDropListView)_drawer.findViewById(android.R.id.list);
		if (lv == null) return;
		
		int position = 0;
		int offset = 0;
		if (maintainPosition) {
			position = lv.getFirstVisiblePosition();
			View v = lv.getChildAt(0);
			if (v != null) offset = v.getTop();
		}
		
		// Add and edit are made visible first and each tab hides what it does not use, so buttons
		// hidden by an earlier tab do not stay hidden.
		_drawer.findViewById(R.id.btn_plus).setVisibility(View.VISIBLE);
		_drawer.findViewById(R.id.btn_edit).setVisibility(View.VISIBLE);
		switch (Prefs.intGet("content_tab")) {
			case 0:
				// Notes are nodes of type 2 ordered by date; bookmarks below are type 1 ordered by
				// book, chapter and verse. Neither tab supports dropping.
				setListAdapter(new StorageNodeAdapter(getActivity(),
						StorageNodes.nodesOrderedByDateWithType(2), _editing, false));
				lv.setDropListener(null);
				break;
			case 1:
				_drawer.findViewById(R.id.btn_plus).setVisibility(View.INVISIBLE);
				setListAdapter(new StorageNodeAdapter(getActivity(),
						StorageNodes.nodesOrderedByBCVWithType(1), _editing, false));
				lv.setDropListener(null);
				break;
			case 2:
				_drawer.findViewById(R.id.btn_plus).setVisibility(View.INVISIBLE);
				// Margin notes come from the current reference's volume; with no reference the
				// adapter gets a null array and no scrolling happens.
				Reference ref = AppSingleton.getReference();
				MarginNote[] mns = null;
				int line = 0;
				if (ref != null) {
					mns = MarginNotes.nodesOrderedByBCV(ref.volume.identifier);
					// Book and chapter are packed as book*1000+chapter so one integer orders both,
					// which holds while chapters stay below 1000. With reference 40:5 (40005) and
					// notes at 40003, 40003, 41001, the loop stops at 41001 with line = 1, the
					// last note before chapter 5; a note in chapter 5 itself is chosen directly.
					int currentReference = ref.book * 1000 + ref.chapter;
					// if every note lies before the current chapter, scroll to the end
					line = mns.length;
					for (int i = 0; i < mns.length; i++) {
						int compare = mns[i].reference.book * 1000 + mns[i].reference.chapter;
						if (compare == currentReference) {
							line = i;
							break;
						} else if (compare > currentReference) {
							line = i - 1;
							break;
						}
					}
				}
				setListAdapter(new MarginNoteAdapter(getActivity(), mns, _editing));
				lv.setDropListener(null);
				// A line of 0 or less, including -1 when the first note is already past the
				// current chapter, leaves the list at the top.
				if (line > 0)
					lv.setSelection(line);
				break;
			case 3:
				_drawer.findViewById(R.id.btn_plus).setVisibility(View.INVISIBLE);
				// Highlights are filtered by the current volume and by the colour index plus 1.
				setListAdapter(new HighlightAdapter(getActivity(),
						Highlights.nodesOrderedByBCV(
								AppSingleton.getReference().volume.identifier,
								Prefs.intGet("hls_to_show") + 1),
						_editing));
				lv.setDropListener(null);
				break;
			case 4:
				// Inside the history folder neither adding nor editing is offered.
				if (Prefs.longGet("folderid") == Folder.FOLDERID_HISTORY) {
					_drawer.findViewById(R.id.btn_plus).setVisibility(View.INVISIBLE);
					_drawer.findViewById(R.id.btn_edit).setVisibility(View.INVISIBLE);
				}
				// Lists the current folder's children in sections titled with the bookmarks and
				// notes strings; the adapter is also the drop listener, so drags enabled in
				// setEditing reach it.
				StorageNodeAdapter sa = new StorageNodeAdapter(getActivity(),
						StorageNodes.nodeSectionsWithParent(
								Prefs.longGet("folderid"),
								getActivity().getString(R.string.bookmarks),
								getActivity().getString(R.string.notes)), _editing, true);
				setListAdapter(sa);
				lv.setDropListener(sa);
				break;
		}
		
		// Must follow setListAdapter so the saved row and offset apply to the adapter now set.
		if (maintainPosition) lv.setSelectionFromTop(position, offset);

		_adapterNeedsReset = false;
	}

	/**
	 * Forwards to the host when one is set.
	 */
	@Override
	public void setDrawerWidth(int width) {
		if (_listener != null) _listener.setDrawerWidth(width);
	}
	
	/**
	 * Stores the reported height for one orientation; getEditorViewHeight reads it back.
	 */
	@Override
	public void setEditorViewHeight(int height, boolean isLandscape) {
		if (isLandscape) editorViewHeightLandscape = height;
		else editorViewHeightPortrait = height;
	}
	
	public void setModeListener(ModeListener listener) {
		_listener = listener;
	}
	
	/**
	 * First makes folderid name a stored folder (type 0), falling back to the root. Then it builds
	 * the stored tab when no adapter exists yet, rebuilds in place when the list is marked stale,
	 * or else rebuilds margin notes and highlights from the top and the history folder in place.
	 */
	@Override
	public void show() {
		StorageNode node = StorageNodes.nodeWithIdentifier(Prefs.longGet("folderid"));
		if (node == null || node.type != 0)
			Prefs.longSet("folderid", Folder.FOLDERID_ROOT);
			
		if (getListAdapter() == null) {
			setTab(Prefs.intGet("content_tab"), getView());
		} else if (_adapterNeedsReset) {
			resetAdapter(true);
		} else {
            switch (Prefs.intGet("content_tab")) {
                case 2:
                case 3:
                    resetAdapter(false);
                    break;
                case 4:
                    if (Prefs.longGet("folderid") == Folder.FOLDERID_HISTORY)
                        resetAdapter(true);
                    break;
            }
		}
		
		// On tablets the branding button shows the study volume's first side-drawer tab. Its tag
		// holds the volume identifier the image was built for, so the drawable is rebuilt only
		// when the volume changes; no volume, or any exception while reading the side-drawer map
		// or its images, hides the button.
		if (AppSingleton.isTablet()) {
			Volume volume = AppSingleton.getStudyVolume();
			ImageButton btn = getView().findViewById(R.id.brandingButton);
			Object tag = btn.getTag();
			if (volume == null) {
				btn.setVisibility(View.INVISIBLE);
			} else if (tag == null || (Integer)tag != volume.identifier) {
				try {
					Map<String, Object> side = (Map<String, Object>)volume.arrayListForKey("studySideDrawers").get(0);
					
					btn.setImageDrawable(AppSingleton.getTabDrawable(getResources(),
							4,
							(int)getResources().getDimension(R.dimen.tablet_tab_w),
							(int)getResources().getDimension(R.dimen.tablet_tab_h),
							Color.parseColor((String)side.get("tabColor")),
							volume.getUIImage(getResources(), (String)side.get("buttonImageHighlighted")),
							volume.getUIImage(getResources(), (String)side.get("buttonImage"))));
					
					btn.setTag(volume.identifier);
					btn.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					btn.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		// Finally shows the fragment in noteContent, if any.
		Fragment f = getChildFragmentManager().findFragmentById(R.id.noteContent);
		if (f != null) ((NoteEditFragment)f).show();
	}
	
	/**
	 * Applies the font size to an open note editor at once and marks the list to be rebuilt on the
	 * next show.
	 */
	public void updateSettings() {
        if (getActivity() != null) {
            Fragment f = getChildFragmentManager().findFragmentById(R.id.noteContent);
            if (f != null && f.getClass() == NoteEditFragment.class)
                ((NoteEditFragment)f).setFontSize();
        }
        _adapterNeedsReset = true;
	}
}
