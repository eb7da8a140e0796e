/*
 * Base screen for jumping to a Bible passage, either by typing a reference into searchBox or by
 * picking a translation in a dialog that hosts the library fragment. onGo parses the typed text
 * into a Reference, sets it to the chosen translation and hands it to the NavigationListener given
 * to setListener. The translation button opens the dialog through changeTranslation. The library
 * fragment reports the choice back through changeVolume, which updates the button, the book
 * suggestions and the listener. The dialog field is non-null only while that dialog is open, and
 * okToClose depends on it.
 */
package com.lanmeria.bible.navigation;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.library.LibraryFragment;
import com.lanmeria.bible.library.SelectBibleListener;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.widgets.LanmeriaDialog;

public class BaseNavigationFragment extends Fragment implements SelectBibleListener {

    protected AutoCompleteTextView searchBox;
    protected NavigationListener _listener;
    /**
     * This starts as the volume of the app's current reference and is replaced by changeVolume.
     */
    protected Volume translation = AppSingleton.getReference().volume;
    /**
     * This holds the translation's language when the dialog opened; changeVolume compares against
     * it to decide whether the book suggestions need rebuilding.
     */
    String currentLanguage = null;
    LanmeriaDialog dialog = null;


    @Override
    public void onDestroy() {
        FireBaseEvents.logScreen(getActivity());
        super.onDestroy();
    }

    //UI Stuff

    protected void resetHint() {
        // The hint is built from the current reference with its volume set to the chosen
        // translation, and the box is then emptied for new input.
        Reference newRef = Reference.referenceWithReference(AppSingleton.getReference());
        newRef.volume = translation;
        searchBox.setHint(newRef.toBookChapterString());
        searchBox.setText("");
    }

    public boolean okToClose() {
        // While the translation dialog is open, the library fragment's own okToClose decides
        // whether closing is allowed; otherwise closing is always allowed.
        if (dialog != null) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            LibraryFragment lf = (LibraryFragment) fm.findFragmentById(R.id.libraryFragmentBibles);
            if (lf != null) {
                return lf.okToClose();
            }
        }
        return true;
    }

    public void setListener(NavigationListener listener) {
        _listener = listener;
    }

    protected void resetUI() {
        // Suggestions come from the selected translation's book names, so they are rebuilt when
        // the translation's language changes.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.book_suggest, translation.getBookNames());
        searchBox.setAdapter(adapter);
        resetHint();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btn = (Button) view.findViewById(R.id.btnTranslation);
        if (btn != null) {
            Reference ref = AppSingleton.getReference();
            if (ref != null && ref.volume != null) {
                btn.setText(ref.volume.abbreviation);
                // The click posts changeTranslation to the view's message queue, so the dialog
                // opens after the click callback has returned.
                btn.setOnClickListener(v -> {
                    if (v != null) {
                        v.post(new Runnable() {
                            public void run() {
                                changeTranslation();
                            }
                        });
                    }
                });
            } else {
                // Without a current reference that has a volume there is nothing to label the
                // button with, so the button is hidden.
                btn.setVisibility(View.GONE);
            }
        }
    }

    protected void onGo() {
        if (searchBox.getText().length() > 0) {
            try {
                // Dots are read as chapter-verse separators, so "John 3.16" is parsed as "John
                // 3:16".
                String tmp = searchBox.getText().toString().replace('.', ':');
                Reference ref = new Reference(tmp);
                // A book of -1 means the text matched no book.
                if (ref.book == -1) {
                    AppSingleton.toastMessage(getActivity(), "Not a valid reference");
                } else {
                    // If no translation has been chosen, this falls back to the current
                    // reference's volume.
                    if (translation == null)
                        ref.volume = AppSingleton.getReference().volume;
                    else
                        ref.volume = translation;
                    if (_listener != null)
                        _listener.navigateTo(ref);
                    else
                        AppSingleton.toastMessage(getActivity(), getString(R.string.error_nav_three_tap));
                }
            } catch (Exception ex) {
                // Text that makes the Reference constructor throw is reported in a dialog rather
                // than a toast.
                new AlertDialog.Builder(getActivity())
                        .setMessage("Sorry :( '" + searchBox.getText() + "' is not recoginized as a book chapter:verse reference.  To search for text in the Bible top the magnifying glass icon")
                        .setPositiveButton("Ok", (dialog, which) -> {
                        })
                        .show();
            }

        } else {
            // An empty box navigates to the current reference after setting its volume to the
            // chosen translation.
            if (translation != null) {
                Reference current = AppSingleton.getReference();
                current.volume = translation;
                _listener.navigateTo(current);
            }
        }

    }

    public void chooseNavigation(Context context) {
        // The context must implement NavigationListener, because it is cast to one here.
        NavSelectionDialog d = new NavSelectionDialog(context, (NavigationListener) context);
        d.show();
    }

    //Translation Stuff

    private void changeTranslation() {
        // This is saved before the dialog opens so that changeVolume can tell whether the language
        // changed.
        currentLanguage = translation.language;
        try {
            dialog = new LanmeriaDialog(getActivity());
            dialog.setContentView(R.layout.popup_choose_bible);
            dialog.setCanceledOnTouchOutside(true);
        } catch (Exception ex) {
            Log.d("Lanmeria", "Error changing translation: " + ex.getMessage());
            ex.printStackTrace();
            return;
        }

        ImageButton closeIcon = (ImageButton) dialog.findViewById(R.id.btn_close);
        closeIcon.setOnClickListener(v -> dialog.dismiss());

        // However the dialog closes, this clears the field and removes the product detail and
        // library fragments it hosted from the activity's fragment manager.
        dialog.setOnDismissListener(dialog -> {
            this.dialog = null;
            if (getActivity() == null)
                return;
            FragmentManager fm = getActivity().getSupportFragmentManager();

            Fragment fryouraccess = fm.findFragmentById(R.id.productDetailBibles);
            if (fryouraccess != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fryouraccess);
                ft.commit();
            }
            Fragment frlibrary = fm.findFragmentById(R.id.libraryFragmentBibles);
            if (frlibrary != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(frlibrary);
                ft.commit();
            }
        });

        dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> {

            // The back key is consumed on both press and release. The dialog closes only on
            // release and only if the library fragment agrees, so back does nothing when that
            // fragment is absent.
            if (i == KeyEvent.KEYCODE_BACK) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (getActivity() != null) {
                        Fragment lf = getActivity().getSupportFragmentManager().findFragmentById(R.id.libraryFragmentBibles);
                        if (lf != null) {
                            if (((LibraryFragment) lf).okToClose()) {
                                dialogInterface.dismiss();
                            }
                        }
                    }
                }
                return true;
            } else {
                return false;
            }
        });

        // Once the dialog is shown, the library fragment reports the selected Bible back to this
        // fragment through changeVolume.
        dialog.setOnShowListener(dialogInterface -> {
            LibraryFragment libFragment = (LibraryFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.libraryFragmentBibles);
            libFragment.setSelectBibleListener(BaseNavigationFragment.this);
        });
        dialog.show();
    }

    @Override
    public void changeVolume(Volume vol) {
        if (vol != null) {
            if (getView() != null) {
                Button btn = (Button) getView().findViewById(R.id.btnTranslation);
                if (btn != null) {
                    btn.setVisibility(View.VISIBLE);
                    btn.setText(vol.abbreviation);
                }
            }
            translation = vol;

            // Only a change of language rebuilds the book suggestions and hint; a translation in
            // the same language keeps them.
            if (!vol.language.equals(currentLanguage)) {
                resetUI();
            }
            _listener.volumeChanged();
        }
        // This dismisses even when vol is null, which runs the dismiss listener and clears the
        // dialog field.
        dialog.dismiss();
    }
}
