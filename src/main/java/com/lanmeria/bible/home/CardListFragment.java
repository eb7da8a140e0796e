/*
 * Base fragment for the home card lists. It centres its list by adding side padding once the
 * display is wider than a fixed maximum, and subclasses set lv.
 */
package com.lanmeria.bible.home;

import android.content.res.Configuration;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lanmeria.bible.main.MainActivity;
import com.lanmeria.bible.model.AppSingleton;

public abstract class CardListFragment extends Fragment {
    ListView lv = null;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //We had saved it as a global variable
        AppSingleton.setDisplayMetrics((MainActivity)getContext());
        // The display metrics must be refreshed first, because updatePadding reads the display
        // width from AppSingleton.
        updatePadding(lv);
    }

    public void updatePadding(View v) {
        if ( v != null ) {
            int  maxw = AppSingleton.getRealPixels( 500 );
            int displayWidth = AppSingleton.getDisplayWidth();
            if (displayWidth > maxw) {
                // Example: a display width of 1400 and a maxw of 1000 give 200 on each side.
                int pad = (displayWidth - maxw) / 2;
                v.setPadding(pad, 0, pad, 0);
            }
            else
                v.setPadding(0, 0, 0, 0);
            v.invalidate();
        }
    }
}
