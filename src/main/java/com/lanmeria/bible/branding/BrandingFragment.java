/*
 * Hosts a study volume's side drawer: a row of tab buttons built from the volume's
 * "studySideDrawers" settings, and a content frame holding one child fragment per tab kind (main,
 * intro, resources, notes). Each tab's "className" is mapped to a kind code in buttonClasses.
 * setTab swaps the visible child with a hide/show/add transaction and stores the chosen index in
 * preferences, keyed by volume ID. show() rebuilds the buttons only when the volume ID cached in a
 * view tag changes. getWidth and setCloseButton size the drawer and show or hide the close button
 * for the active tab. QuestionAdapter lists a question's HTML in a WebView, followed by its verse
 * references.
 */
package com.lanmeria.bible.branding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.StateSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.heatmap.Heatmap;
import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.LanmeriaFragment;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.studymode.ModeListener;
import com.lanmeria.bible.studymode.Page;
import com.lanmeria.bible.util.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrandingFragment extends LanmeriaFragment
{
    /**
     * Close button from the inflated layout; stays null until createDrawer runs or when the layout
     * has no such view.
     */
    private ImageButton btn_close;
    /**
     * Root view of the inflated drawer; null before onCreateView, which is why setTab and show
     * check it.
     */
    private View _drawer = null;
    /**
     * Callback into the hosting study mode; used to close the drawer, resize it, read the current
     * page and clear completion state.
     */
    ModeListener	_listener;
    /**
     * True until the first show(), which then forces setTab with init true so a child fragment
     * gets added even if the saved index hasn't changed.
     */
    private boolean setInitTab = true;
    /**
     * One-shot hand-off of the item passed to setTab(Tab, ResourceItem); getShowItem reads it and
     * resets it to null.
     */
    private ResourceItem showItem = null;
    /**
     * Visibility last chosen by setCloseButton; kept so createDrawer can apply it when
     * setCloseButton ran before the button existed.
     */
    private int closeVisibility = View.VISIBLE;
    /**
     * Settings map taken from the first entry of the study volume's "studySideDrawers" list when
     * the fragment is constructed; show() reloads it when the volume changes.
     */
    private Map<String, Object>	studySettings = (Map<String, Object>) AppSingleton.getStudyVolume().arrayListForKey("studySideDrawers").get(0);
    /**
     * Volume whose drawer is shown; also forms the preference key for the saved tab index.
     */
    int currentVolumeID = AppSingleton.getStudyVolume().identifier;
    private int tabColor;
    /**
     * Per-tab settings maps; button index a in the icon row corresponds to tabs.get(a).
     */
    private ArrayList<Map<String, Object>> tabs = (ArrayList<Map<String, Object>>)studySettings.get("subtabs");
    private ArrayList<Integer> buttonClasses = new ArrayList<>(); //mapping to tabs above - see setTab (0-main, 1-intro, 2-resources, 3-notes)

    /**
     * Fills buttonClasses from tabs at construction, so getWidth and setTab can map a tab index to
     * a kind before show() rebuilds the list. A tab with a null or unrecognized className adds no
     * entry, so later entries shift down one index.
     */
    public BrandingFragment()
    {
        super();
        if (tabs != null) {
            for (int q = 0; q < tabs.size(); q++) {
                String className = (String) tabs.get(q).get("className");
                if (className != null) {
                    if (className.compareTo("BrandingTabViewController") == 0) buttonClasses.add(0);
                    else if (className.compareTo("IntroductionTabViewController") == 0) buttonClasses.add(1);
                    else if (className.compareTo("DrawerResourcesViewController") == 0)
                        buttonClasses.add(2);
                    else if (className.compareTo("StudyNotesViewController") == 0 || className.compareTo("QuestionsViewController") == 0)
                        buttonClasses.add(3);
                }
            }
        }
    }

    /**
     * Forwards to the listener; does nothing if setModeListener hasn't been called.
     */
    void clearCompleted() { if (_listener != null) _listener.clearCompleted(); }

    /**
     * Returns the pending item and clears it, so the item is delivered once; a second call returns
     * null.
     */
    ResourceItem getShowItem() { ResourceItem r = this.showItem; this.showItem = null; return r; }

    int getTabColor() { return tabColor; }

    /**
     * Kinds of tab a caller can request; setTab(Tab, ResourceItem) matches each against tab class
     * names (StudyNotes covers both notes and questions tabs).
     */
    public static enum Tab { Main, Intro, Resources, StudyNotes }

    /**
     * Drawer width for the saved tab. The saved index is turned into a kind code through
     * buttonClasses; an index outside the list is used as the kind as it stands. Main and intro
     * (kinds 0 and 1) get the full display width. Resources (kind 2) gets full width when its HTML
     * child is added, or when it is the visible child and reports full screen. Everything else
     * gets the small drawer width.
     */
    public int getWidth()
    {
        int w = AppSingleton.getSmallDrawerWidth();
        int tab = getPrefsTab();
        // Example: saved index 1 with buttonClasses [0, 2, 3] gives kind 2, so the resources
        // checks run.
        if (tab >= 0 && buttonClasses != null && tab < buttonClasses.size()) {
            tab = buttonClasses.get(tab);
        }

        if (tab <= 1) {
            w = AppSingleton.getDisplayWidth();
        } else if (tab == 2) {
            // getFragment returns null when not added, but this guard also keeps the child manager
            // from being touched while detached.
            if (isAdded()) {
                BrandingResourcesFragment brandingFragment = (BrandingResourcesFragment) getFragment(BrandingResourcesFragment.class);
                Fragment htmlFragment = brandingFragment == null ? null : brandingFragment.getHTMLFragment();
                if (htmlFragment != null && htmlFragment.isAdded()) {
                    w = AppSingleton.getDisplayWidth();
                } else {
                    Fragment currFrag = getFragment(null);
                    if (currFrag != null && currFrag.getClass() == BrandingResourcesFragment.class) {
                        if (((BrandingResourcesFragment) currFrag).isFullScreen()) {
                            w = AppSingleton.getDisplayWidth();
                        }
                    }
                }
            }
        }
        // The close button's visibility depends on the width just chosen, so it is updated every
        // time the width is asked for.
        setCloseButton(w);
        return w;
    }

    /**
     * True while the study volume still matches the one the drawer was built for. Otherwise tells
     * Heatmap to stop tracking items of the old volume and returns false; currentVolumeID is left
     * unchanged.
     */
    public boolean isCurrent() {
        if (currentVolumeID == AppSingleton.getStudyVolume().identifier) return true;
        Heatmap.stoppedViewingAllItems(currentVolumeID);
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
	private void createDrawer(LayoutInflater inflater, ViewGroup container) {
        this._drawer = inflater.inflate(R.layout.branding_tabs,container,false);
        currentVolumeID = AppSingleton.getStudyVolume().identifier;

        final GestureDetector detector = new GestureDetector(BrandingFragment.this.getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
                if (AppSingleton.isSwipeLeftToRight(motionEvent, motionEvent2, v)) {
                    // _listener must be set before a fling can arrive, since there is no null
                    // check here.
                    _listener.closeDrawer(true);
                    return true;
                }
                return false;
            }
        });
        this._drawer.setOnTouchListener((v, event) -> {
            if (AppSingleton.isTablet()) {
                detector.onTouchEvent(event);
            }
            return true;
        });
        btn_close = _drawer.findViewById(R.id.btn_close);
        if (btn_close != null) {
            final Activity activity = getActivity();
            if (activity != null) {
                // The close button acts like the system back key, so the activity's back handling
                // decides what closing means.
                btn_close.setOnClickListener(view -> activity.onBackPressed());
                btn_close.setVisibility(closeVisibility);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.createDrawer(inflater, container);
		// Repaint right after inflation so button images and background colors match the current
		// theme before the view is returned.
		this.repaint(getActivity());
        return _drawer;
    }

    /**
     * With cls null, returns the first child that is not hidden, i.e. the visible tab. Otherwise
     * returns the first child whose class is exactly cls; subclasses do not match. Returns null
     * when the fragment is not added or nothing matches.
     */
    private Fragment getFragment(Class cls) {
        if (isAdded()) {
            List<Fragment> f = getChildFragmentManager().getFragments();
            for (int a = 0; a < f.size(); a++) {
                Fragment frag = f.get(a);
                if ((cls == null && !frag.isHidden()) || frag.getClass() == cls) {
                    return frag;
                }
            }
        }
        return null;
    }
    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // Looks up the focused view so the keyboard is dismissed against its window token; if
            // nothing has focus there is no keyboard to hide.
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                v.clearFocus();
            }
        }
    }

    public void setModeListener(ModeListener listener) {
        _listener = listener;
    }

    @Override
    public void show()
    {
        Volume volume = AppSingleton.getStudyVolume();
        if (volume == null) return;

        if (AppSingleton.isTablet()) {
            ImageButton brandingButton = (ImageButton) _drawer.findViewById(R.id.brandingButton);
            Object tag = brandingButton.getTag();
            // The tag holds the identifier of the volume the image was drawn for; a matching tag
            // means the image is current.
            if (tag == null || ((Integer) tag).intValue() != volume.identifier) {
                try {
                    brandingButton.setImageDrawable(AppSingleton.getTabDrawable(getResources(), 4, (int) getResources().getDimension(R.dimen.tablet_tab_w), (int) getResources().getDimension(R.dimen.tablet_tab_h), Color.parseColor((String) this.studySettings.get("tabColor")), volume.getUIImage(getResources(), (String) this.studySettings.get("buttonImageHighlighted")), volume.getUIImage(getResources(), (String) this.studySettings.get("buttonImage"))));
                    brandingButton.setTag(Integer.valueOf(volume.identifier));
                    brandingButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Any failure building the tab image (missing setting, bad color string,
                    // missing image) hides the button but keeps its space.
                    brandingButton.setVisibility(View.INVISIBLE);
                }
            }
        }
        if (_drawer!= null) {
            View brandingBackground = _drawer.findViewById(R.id.icons);
            Object tag = brandingBackground.getTag();
            try {
                if (tag == null || ((Integer) tag).intValue() != volume.identifier) {
                    // Reloads the settings for the new volume before reading tabColor; tabs is not
                    // reloaded here.
                    this.studySettings = (Map<String, Object>) (volume.arrayListForKey("studySideDrawers").get(0));
                    this.tabColor = Color.parseColor((String) this.studySettings.get("tabColor"));
                    brandingBackground.setBackgroundColor(this.tabColor);
                    brandingBackground.setTag(Integer.valueOf(volume.identifier));
                    _drawer.findViewById(R.id.left_background).setBackgroundColor(this.tabColor);
                    _drawer.findViewById(R.id.bottom_layout).setBackgroundColor(this.tabColor);
                    ((TextView) (_drawer.findViewById(R.id.brandingLabel))).setText(volume.name);
                    LinearLayout branding_icons = (LinearLayout) _drawer.findViewById(R.id.branding_icons);
                    branding_icons.removeAllViews();
                    // Cleared so the loop below rebuilds the index-to-kind mapping in step with
                    // the new buttons.
                    this.buttonClasses.clear();

                    // A single tab on a tablet needs no switcher, so the header shrinks to a thin
                    // colored strip and the icon row is removed from layout.
                    if (this.tabs.size() == 1 && AppSingleton.isTablet()) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) brandingBackground.getLayoutParams();
                        params.height = AppSingleton.getRealPixels(5);
                        brandingBackground.setLayoutParams(params);
                        branding_icons.setVisibility(View.GONE);
                    } else {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) brandingBackground.getLayoutParams();
                        params.height = AppSingleton.getRealPixels(AppSingleton.isTablet() ? 80 : 50);
                        brandingBackground.setLayoutParams(params);
                        branding_icons.setVisibility(View.VISIBLE);
                    }

                    // Button height in pixels; the spacers use it too, so the row is uniformly
                    // tall.
                    int w = AppSingleton.getRealPixels(AppSingleton.isTablet() ? 65 : 55);
                    {
                        // Leading spacer with weight 0.5, paired with the trailing one, splits the
                        // free width evenly and centers the buttons. setTab relies on these
                        // spacers being the first and last children.
                        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(0, w);
                        vlp.weight = 0.5f;
                        View spacer = new View(BrandingFragment.this.getActivity());
                        spacer.setLayoutParams(vlp);
                        branding_icons.addView(spacer, vlp);
                    }

                    for (int a = 0; a < tabs.size(); a++) {
                        Map<String, Object> m = tabs.get(a);
                        ImageButton btn = new ImageButton(BrandingFragment.this.getActivity());
                        StateListDrawable states = new StateListDrawable();
                        Drawable normal = volume.getUIImage(getResources(), (String)m.get("buttonImage"));
                        Drawable hl = volume.getUIImage(getResources(), (String)m.get("buttonImageHighlighted"));
                        // StateListDrawable picks the first matching state, so the wildcard must
                        // come last as the fallback; selected and pressed both show the
                        // highlighted image.
                        states.addState(new int[]{android.R.attr.state_selected}, hl); //selected
                        states.addState(new int[]{android.R.attr.state_pressed}, hl); //pressed
                        states.addState(StateSet.WILD_CARD, normal); //not pressed
                        btn.setImageDrawable(states);
                        // The tag holds the tab index, which the click listener passes to setTab.
                        btn.setTag(a);
                        btn.setBackgroundColor(Color.TRANSPARENT);
                        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        String className = (String)m.get("className");
                        if (className != null) {
                            if (className.compareTo("BrandingTabViewController") == 0) buttonClasses.add(0);
                            else if (className.compareTo("IntroductionTabViewController") == 0) buttonClasses.add(1);
                            else if (className.compareTo("DrawerResourcesViewController") == 0)
                                buttonClasses.add(2);
                            else if (className.compareTo("StudyNotesViewController") == 0 || className.compareTo("QuestionsViewController") == 0)
                                buttonClasses.add(3);
                        }
                        // Marks the saved tab's button as selected so it shows its highlighted
                        // image straight away.
                        if (getPrefsTab() == a) btn.setSelected(true);
                        else btn.setSelected(false);
                        btn.setOnClickListener(view -> setTab((int) view.getTag()));
                        LinearLayout.LayoutParams lp;
                        int hh = normal.getIntrinsicHeight();
                        int ww = normal.getIntrinsicWidth();
                        // On lower-density screens a landscape-shaped image gets an explicit width
                        // that keeps its aspect ratio at height w. Example: a 120x60 image with w
                        // 110 gives width 120*110/60 = 220. Otherwise the width wraps the content.
                        if (AppSingleton.getDisplayScale() < 2 && ww >= hh) {
                            lp = new LinearLayout.LayoutParams(ww * w / hh, w);
                        } else {
                            lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, w);
                        }
                        lp.gravity = Gravity.CENTER_VERTICAL;
                        lp.topMargin = AppSingleton.getRealPixels(3);
                        // Buttons after the first get a left gap only on dense screens (scale 3 or
                        // more, or tablets at scale 2 or more).
                        if (a > 0 && (AppSingleton.getDisplayScale() >= 3 || (AppSingleton.isTablet() && AppSingleton.getDisplayScale() >= 2))) {
                            lp.leftMargin = AppSingleton.getRealPixels(10);
                        }
                        branding_icons.addView(btn, lp);
                    }

                    {
                        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(0, w);
                        vlp.weight = 0.5f;
                        View spacer = new View(BrandingFragment.this.getActivity());
                        spacer.setLayoutParams(vlp);
                        branding_icons.addView(spacer, vlp);
                    }
                }
            } catch (Exception ex) {
                // Any failure while rebuilding logs the message and shows a toast; the icons tag
                // is set before the buttons are added, so a later show() for the same volume won't
                // retry.
                Log.d("Lanmeria", "Error creating branding tab icons - " + ex.getMessage());
                AppSingleton.toastMessage(getActivity(), getString(R.string.error_create_icons));
            }
            View brandingText = _drawer.findViewById(R.id.brandingLabelStream);
            if (brandingText != null) {
                // The streaming label appears only for remote volumes.
                brandingText.setVisibility(volume.isRemote() ? View.VISIBLE : View.GONE);
            }
        }
        if (setInitTab) {
            // Passing init true forces the child fragment to be added even when the saved index
            // equals the requested one.
            setTab(getPrefsTab(),true);
            setInitTab = false;
        }
        if (!isHidden()) {
            Fragment frag = getFragment(null);
            if (frag != null) {
                // A full-screen resources child takes the full display width directly. Any other
                // resources state goes through getWidth, which also updates the close button.
                if (frag.getClass() == BrandingResourcesFragment.class) {
                    if (((BrandingResourcesFragment)frag).isFullScreen()) {
                        setCloseButton(AppSingleton.getDisplayWidth());
                        _listener.setDrawerWidth(AppSingleton.getDisplayWidth());
                    } else _listener.setDrawerWidth(getWidth());
                } else if (frag.getClass() == BrandingNotesFragment.class) {
                        ((BrandingNotesFragment)frag).updateVerse();
                }
            }
        }
    }

    @Override
    public void hide() {
        // Dismisses the soft keyboard so it doesn't stay over the content after the drawer is
        // hidden.
        hideKeyboard();
    }

    /**
     * Passes the verse ID to the notes child if it exists; otherwise the call does nothing.
     */
    public void syncVerse(int id) {
        Fragment frag = getFragment(BrandingNotesFragment.class);
        if (frag != null) {
            ((BrandingNotesFragment) frag).updateVerse(id);
        }
    }

    /**
     * Opens the first tab whose className matches t and falls back to index 0 when none matches. r
     * is kept in showItem for the child to fetch later, and is also pushed to an existing
     * resources or notes child. The switch happens only when a visible child is already added.
     * Otherwise only the saved index changes, and the next show() (while setInitTab is still true)
     * or tab change picks it up.
     */
    public void setTab(Tab t,final ResourceItem r) {
        showItem = r;
        int a = 0;
        boolean found = false;
        try {
            for (; a < tabs.size(); a++) {
                Map<String, Object> m = tabs.get(a);
                String className = (String)m.get("className");
                if (className == null) continue;
                if ((className.compareTo("BrandingTabViewController") == 0 && t == Tab.Main)  ||
                        (className.compareTo("IntroductionTabViewController") == 0 && t == Tab.Intro) ||
                        (className.compareTo("DrawerResourcesViewController") == 0 && t == Tab.Resources) ||
                        ((className.compareTo("StudyNotesViewController") == 0 || className.compareTo("QuestionsViewController") ==0) && t == Tab.StudyNotes)) {
                    found = true;
                    break;
                }
            }
        } catch (Exception e) { Log.d("Lanmeria","Unable to determine tab to go to."); }
        // fall back to the first tab when no matching tab was found
        if (!found) a = 0;
        // Switching only when a visible child is added avoids starting a fragment transaction
        // before the drawer has content.
        Fragment frag = getFragment(null);
        if (frag != null && frag.isAdded()) {
            if (t == Tab.Resources) {
                frag = getFragment(BrandingResourcesFragment.class);
                if (frag != null) {
                    ((BrandingResourcesFragment) frag).showResource(r);
                }
            } else if (t == Tab.StudyNotes) {
                frag = getFragment(BrandingNotesFragment.class);
                if (frag != null) {
                    ((BrandingNotesFragment)frag).showResource(r.identifier);
                }
            }
            // Must run before setPrefsTab; setTab(int) compares against the saved index and would
            // skip the transaction if the index were already saved.
            setTab(a);
        }
        setPrefsTab(a);
    }

    /**
     * Adds a full-size question overlay to v, replacing any earlier one. The overlay starts
     * invisible and is revealed 250 ms later. Its click listener swallows taps so they don't reach
     * views underneath; the back view removes the overlay.
     */
    void showQuestion(final ViewGroup v, final ResourceItem item) {
        hideCurrentQuestion(v);
        Activity act = getActivity();
        if (act == null) return;
        final View vv = act.getLayoutInflater().inflate(R.layout.question,v,false);
        vv.setBackgroundColor(0xFF2F383D);
        vv.setVisibility(View.INVISIBLE);
        vv.setOnClickListener(view -> {
            //catch clicks so they don't propagate
        });
        v.addView(vv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View back = vv.findViewById(R.id.back);
        back.setOnClickListener((view) -> v.removeView(vv));
        final ListView list = (ListView)vv.findViewById(R.id.questionListView);
        list.setAdapter(new QuestionAdapter(item));
        list.setOnItemClickListener((adapterView, view, a, l) -> {
            QuestionAdapter adapter = (QuestionAdapter) list.getAdapter();
            // Position 0 is the WebView header with the question text; only reference rows below
            // it toggle.
            if (a == 0) return;
            Button b = (Button) view.findViewById(R.id.verseText);
            if (b.getVisibility() == View.GONE) {
                // The verse text and its click handler are set up on first expand only; the "v"
                // tag marks that this was done.
                if (b.getTag() == null) {
                    b.setTag("v");
                    // Rows are offset by one for the header, so row a shows adapter.xrefs.get(a -
                    // 1).
                    final Reference r = adapter.xrefs.get(a - 1);
                    b.setText(r.getBible().getVerse(r.book, r.chapter, r.verse));
                    // Tapping the expanded verse navigates the main view to that reference;
                    // assumes the host activity is MainActivity.
                    b.setOnClickListener(button2 -> ((MainActivity) getActivity()).navigateToFromDrawer(r, true));
                }
                b.setVisibility(View.VISIBLE);
            } else {
                b.setVisibility(View.GONE);
            }
        });
        _drawer.postDelayed(() -> vv.setVisibility(View.VISIBLE), 250);
    }
    /**
     * Removes the view with id questionFrame from viewGroup, if there is one.
     */
    private void hideCurrentQuestion(ViewGroup viewGroup) {
        View currentFrame = viewGroup.findViewById(R.id.questionFrame);
        if (currentFrame != null) {
            viewGroup.removeView(currentFrame);
        }
    }
    /**
     * Reloads the intro child and moves the notes child to r, for whichever of these exist. Does
     * nothing without a study volume.
     */
    public void navigateTo(Reference r) {
        Volume vol = AppSingleton.getStudyVolume();
        if (vol == null) return;
        Fragment frag = getFragment(BrandingIntroFragment.class);
        if (frag != null) {
            ((BrandingIntroFragment)frag).loadView();
        }
        frag = getFragment(BrandingNotesFragment.class);
        if (frag != null) {
            ((BrandingNotesFragment)frag).navigateTo(r);
        }
    }
    /**
     * Forwards completion state to the resources child; nothing happens if it hasn't been created.
     */
    public void setCompleted(int tab,boolean a) {
        Fragment frag = getFragment(BrandingResourcesFragment.class);
        if (frag != null) {
            ((BrandingResourcesFragment)frag).setComplete(tab,a);
        }
    }
    /**
     * Reapplies theme colors. On tablets it copies the current images of the activity's
     * translation and my-content drawer buttons onto the drawer's matching buttons. The content
     * frame background is black in night mode and white otherwise, with a fixed color for volume
     * 1013. Only the visible child is repainted; hidden children are skipped.
     */
    public void repaint(final Activity activity) {
        if (AppSingleton.isTablet() && activity != null && _drawer != null) {
            ImageButton imb = (ImageButton)activity.findViewById(R.id.translationDrawerButton);
            // Assumes the activity layout contains translationDrawerButton on tablets;
            // findViewById would return null otherwise.
            final Drawable dr1 = imb.getDrawable();
            imb = (ImageButton)_drawer.findViewById(R.id.lanmeriaButton);
            imb.setImageDrawable(dr1);
            imb = (ImageButton)activity.findViewById(R.id.myContentDrawerButton);
            final Drawable dr2 = imb.getDrawable();
            imb = (ImageButton)_drawer.findViewById(R.id.noteButton);
            imb.setImageDrawable(dr2);
        }
        if (activity != null) {
            Fragment frag = getFragment(null);
            if (frag != null) {
                // The frame color is set only when a visible child exists, matching setTab, which
                // sets it when switching.
                int color = Prefs.boolGet("night_mode") ? Color.BLACK : Color.WHITE;
                Volume vol = AppSingleton.getStudyVolume();
                if (vol != null && vol.identifier == 1013) {
                    color = Color.parseColor("#2f383d");
                }
                if (_drawer != null) {
                    _drawer.findViewById(R.id.brandingContentFrame).setBackgroundColor(color);
                }
                if (frag.getClass() == BrandingResourcesFragment.class) {
                    ((BrandingResourcesFragment) frag).repaint();
                } else if (frag.getClass() == BrandingNotesFragment.class) {
                    ((BrandingNotesFragment) frag).repaint();
                } else if (frag.getClass() == BrandingIntroFragment.class) {
                    ((BrandingIntroFragment) frag).repaint();
                } else if (frag.getClass() == BrandingMainFragment.class) {
                    ((BrandingMainFragment) frag).repaint();
                }
            }
            if (btn_close != null) {
                AppSingleton.setButtonColorReversed(activity.getResources(), btn_close, R.drawable.close_drawer);
            }
        }
    }

    /**
     * Rows for a question overlay: row 0 is a WebView with the question's title and HTML, rows 1
     * to n are its verse references.
     */
    class QuestionAdapter extends BaseAdapter
    {
        ResourceItem _question;
        /**
         * Created on the first getView for row 0 and reused afterwards, so the page loads only
         * once per adapter.
         */
        WebView _wv;
        /**
         * Sorted, distinct references: the question's own verse plus each book/chapter/verse link
         * in its HTML.
         */
        ArrayList<Reference> xrefs;
        QuestionAdapter(ResourceItem item) {
            this._question = item;
            xrefs = new ArrayList<>();
            // References are resolved in the volume of the current global reference; a null result
            // (unresolvable verse) is skipped.
            Reference r = Reference.referenceWithBookChapterVerseVolume(this._question.book, this._question.chapter,this._question.verse, AppSingleton.getReference().volume);
            if (r != null && !xrefs.contains(r)) xrefs.add(r);
            Pattern VERSEREF_REGEX;
            // Matches links of the form href="book/chapter/verse". Example: href="43/3/16" yields
            // book 43, chapter 3, verse 16.
            VERSEREF_REGEX = Pattern.compile("href=\"([0-9]+)/([0-9]+)/([0-9]+)");
            Matcher m = VERSEREF_REGEX.matcher(this._question.textData);
            while (m.find()) {
                int book = Integer.parseInt(m.group(1));
                int chap = Integer.parseInt(m.group(2));
                int verse = Integer.parseInt(m.group(3));
                r = Reference.referenceWithBookChapterVerseVolume(book,chap, verse,AppSingleton.getReference().volume);
                // contains relies on Reference equality, so a link repeating an already listed
                // verse is dropped.
                if (r != null && !xrefs.contains(r)) xrefs.add(r);
            }
            // Sorting uses Reference's natural order, so row order does not follow link order in
            // the text.
            Collections.sort(xrefs);
        }
        @Override
        public int getCount() { return 1+xrefs.size(); }
        @Override
        public Object getItem(int a) { return null; }
        @Override
        public long getItemId(int a) { return 0; }
        @Override
        public int getViewTypeCount() { return 2; }

        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public View getView(int position, View vw, ViewGroup parent) {
            // Returns null when the fragment is detached.
            final Activity act = getActivity();
            if (act == null) {
                Log.d("Lanmeria","Error getting view in BrandingFragment...");
                return null;
            }
            if (position == 0) {
                // Builds the page from the question title and text, with stylesheet and script
                // paths resolved against the volume's base URL and one script path taken from the
                // "biblejs" preference.
                String body = "<html><head><link rel=\"stylesheet\" href=\"answers-sm.css\"><script type=\"text/javascript\" src=\"answers.js\"></script><script type=\"text/javascript\" src=\"" + Prefs.stringGet("biblejs") + "\"></script></head><body style=\"background-color:#2f383d;color:white;\"><h1>"+_question.title+"</h1><div id=\"answer\">"+_question.textData+"</div><div id=\"scriptures\"></div></body></html>";
                if (_wv == null) {
                    _wv = new WebView(BrandingFragment.this.getActivity());
                    _wv.setTag("web");
                    _wv.getSettings().setJavaScriptEnabled(true);
                    // Exposes this adapter to page script as "JAVA", which is how setHeight below
                    // is reached.
                    _wv.addJavascriptInterface(this,"JAVA");
                    _wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Once the page has loaded, script reports the body's scroll height
                            // back through JAVA.setHeight so the row can grow to fit the content.
                            act.runOnUiThread(() -> _wv.loadUrl("javascript:JAVA.setHeight(document.body.scrollHeight)"));
                        }
                    });
                    _wv.loadDataWithBaseURL(AppSingleton.getStudyVolume().getBaseURL(), body, "text/html", "utf-8", null);
                }
                return _wv;
            } else {
                // A recycled view is reused only if it is a verse row; the WebView header carries
                // the tag "web" and is never reused as a verse row.
                if (vw == null || ((String) vw.getTag()).compareTo("verse") != 0) {
                    vw = act.getLayoutInflater().inflate(R.layout.qlv_verse, parent, false);
                    vw.setTag("verse");
                }
                ((TextView) vw.findViewById(R.id.reference)).setText(xrefs.get(position - 1).toBookChapterVerseString());
                // Each bind starts collapsed; the click listener in showQuestion expands it.
                vw.findViewById(R.id.verseText).setVisibility(View.GONE);
                return vw;
            }
        }
        /**
         * Called from page script, not on the UI thread, so layout changes are posted to the
         * WebView. The height is converted from the page's units to pixels with getRealPixels; a
         * non-numeric value is caught and logged.
         */
        @JavascriptInterface
        public void setHeight(final String height) {
            _wv.post(() -> {
                try {
                    ViewGroup.LayoutParams params = _wv.getLayoutParams();
                    params.height = AppSingleton.getRealPixels(Integer.parseInt(height));

                    _wv.setLayoutParams(params);
                    _wv.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.d("Lanmeria", "Unable to set height for questions");
                }
            });
        }
    }

    /**
     * The saved tab index is stored per volume under "brand_tab" plus the volume ID, so each
     * volume reopens on its own last tab.
     */
    private int getPrefsTab() {
        return Prefs.intGet("brand_tab" + currentVolumeID);
    }
    private void setPrefsTab(int a) {
        Prefs.intSet("brand_tab" + currentVolumeID, a);
    }
    /**
     * In landscape the close button is hidden unless the drawer fills the whole display width; in
     * portrait it is always shown. The value is kept in closeVisibility for a button created
     * later.
     */
    void setCloseButton(int width) {
        if (AppSingleton.isLandscape() && width != AppSingleton.getDisplayWidth()) {
            closeVisibility = View.GONE;
        } else { closeVisibility = View.VISIBLE; }
        if (btn_close != null) btn_close.setVisibility(closeVisibility);
    }
    /**
     * Core tab switch. The index is clamped to 0 when out of range, and the call stops with a
     * toast if no tab kinds are known. Button selection always updates. The child fragment is
     * swapped only on init or when the index differs from the saved one. The screen is logged for
     * analytics on every call that gets past those checks.
     */
    private void setTab(int a,boolean init)
    {
        if (_drawer == null) return;
        if (a < 0) {
            a = 0;
        }
        if (a >= buttonClasses.size()) a = 0;
        // Checked after clamping, so an empty list reaches this point with a = 0 and returns
        // before buttonClasses.get is called.
        if (buttonClasses.size() == 0) {
            AppSingleton.toastMessage(getActivity(),getString(R.string.error_accessing_studynotes));
            return;
        }
        LinearLayout ll = (LinearLayout)_drawer.findViewById(R.id.branding_icons);
        // Skips the first and last children, which are the spacers added in show(); child b is the
        // button for tab b - 1.
        for (int b=1;b<ll.getChildCount()-1;b++) {
            ll.getChildAt(b).setSelected(((b-1) == a) ? true : false);
        }
        if (init || a != getPrefsTab())
        {
            int color = Prefs.boolGet("night_mode") ? Color.BLACK : Color.WHITE;
            Volume vol = AppSingleton.getStudyVolume();
            // Returning here skips saving the index and logging, so the switch is effectively
            // ignored.
            if (vol == null) return;
            if (vol.identifier == 1013) {
                color = Color.parseColor("#2f383d");
            }
            _drawer.findViewById(R.id.brandingContentFrame).setBackgroundColor(color);
            Fragment frag = null;
            // Each kind reuses an existing child of that class or creates one, so a tab keeps its
            // state across switches.
            switch (buttonClasses.get(a)) {
                case 0:
                    frag = getFragment(BrandingMainFragment.class);
                    if (frag == null) {
                        frag = new BrandingMainFragment();
                    }
                    break;
                case 1:
                    frag = getFragment(BrandingIntroFragment.class);
                    if (frag == null) {
                        frag = new BrandingIntroFragment();
                    }
                    break;
                case 2:
                    frag = getFragment(BrandingResourcesFragment.class);
                    if (frag == null) {
                        frag = new BrandingResourcesFragment();
                    }
                    break;
                case 3:
                    frag = getFragment(BrandingNotesFragment.class);
                    if (frag == null) {
                        frag = new BrandingNotesFragment();
                        ((BrandingNotesFragment) frag).setBrandingFragment(this);
                    }
                    if (_listener != null) {
                        Page page = _listener.getCurrentPage();
                        if (page != null) {
                            // Before showing notes, the global reference is moved to the current
                            // page's verse so the notes open at what is being read.
                            AppSingleton.updateReference(page.getCurrentVerse(), 0);
                        }
                    }
                    break;
            }
            // Saved before the transaction, so a later setTab with the same index finds nothing to
            // change.
            setPrefsTab(a);
            if (frag != null) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                // Every child except the chosen one is passed to ft.hide. The chosen child goes to
                // ft.show if already added, or to ft.add in the content frame if not.
                for (Fragment f : getChildFragmentManager().getFragments()) {
                    if (f != frag) {
                        ft.hide(f);
                    }
                }
                if (frag.isAdded()) {
                    ft.show(frag);
                }
                else ft.add(R.id.brandingContentFrame, frag);
                // commit is asynchronous, so the chosen child is shown or added after this method
                // returns.
                ft.commit();
                // On init the caller (show) resizes the drawer itself after this returns, so only
                // user-driven switches resize here.
                if (!init && _listener != null) {
                    _listener.setDrawerWidth(getWidth());
                }
            }
        }
        // Runs even when nothing was swapped, so re-tapping the current tab logs the screen again.
        switch (buttonClasses.get(a)) {
            case 0:
                FireBaseEvents.logScreen(getActivity(), "branding", "overview");
                break;
            case 1:
                FireBaseEvents.logScreen(getActivity(), "branding", "bookIntro");
                break;
            case 2:
                FireBaseEvents.logScreen(getActivity(), "branding", "resources");
                break;
            case 3:
                FireBaseEvents.logScreen(getActivity(), "branding", "studyNotes");
                break;
        }
    }

    /**
     * Switch from a tab button click or external caller; init false means an unchanged index only
     * updates button selection and logging.
     */
    public void setTab(int which_tab) {
        setTab(which_tab,false);
    }
}
