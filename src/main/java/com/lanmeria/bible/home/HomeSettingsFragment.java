/*
 * Shows the home screen's settings list: a notifications title with three reminder rows, then an
 * app-start title with one row, all rendered by SettingsAdapter. Row taps go to
 * SettingsActivity.listItemClick, which receives the list and the tapped position. init must
 * supply home before the view is built. Its settings pick the list background, and its title is
 * set on creation and whenever the fragment is shown again.
 */
package com.lanmeria.bible.home;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.settings.SettingsActivity;
import com.lanmeria.bible.settings.SettingsAdapter;
import com.lanmeria.bible.settings.SettingsItem;

import java.util.ArrayList;

public class HomeSettingsFragment extends Fragment {
    HomeFragment home;

    public HomeSettingsFragment() {
        // A screen event is logged each time an instance is constructed.
        FireBaseEvents.logScreen(getContext(), "settings-home", "show");
    }

    public HomeSettingsFragment init(HomeFragment home) {
        this.home = home;
        return this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_list_fragment, container, false);
        ListView lv = v.findViewById(R.id.listView);
        // The adapter view is cast back to ListView so that the shared click handler, which takes
        // a ListView, can be reused here.
        lv.setOnItemClickListener((AdapterView<?> adapterView, View view, int position, long id) -> {
            ListView listView = (ListView)adapterView;
            SettingsActivity.listItemClick(getContext(), listView, position);
        });

        lv.setDivider(null);
        // Night mode takes the card background colour, and day mode takes opaque white.
        if ( home.settings.nightMode ) {
            lv.setBackgroundColor(home.settings.cardBackgroundColor);
        }
        else {
            lv.setBackgroundColor(0xffffffff);
        }

        ArrayList<SettingsItem> items = new ArrayList<>();
        Resources res = getResources();
        // This row passes only a title string, unlike the rows below, which pass a key, a title, a
        // summary and flags.
        items.add( new SettingsItem(res.getString(R.string.menu_notifications)) );

        // Switch and time
        items.add( new SettingsItem("daily_on",
                res.getString(R.string.daily_reminder),
                res.getString(R.string.remind_time_summary), true, true) );

        items.add( new SettingsItem("votd_on",
                res.getString(R.string.pref_votd_button),
                res.getString(R.string.pref_votd_button_desc), true, true) );

        items.add( new SettingsItem("dotd_on",
                res.getString(R.string.pref_dotd_button),
                res.getString(R.string.pref_dotd_button_desc), true, true) );

        items.add( new SettingsItem(res.getString(R.string.app_start)) );

        items.add( new SettingsItem("show_home", res.getString(R.string.pref_showhome_title),
                res.getString(R.string.pref_showhome_desc), true) );

        lv.setAdapter( new SettingsAdapter(getContext(), items) );

        home.setTitle(R.string.menu_notifications);

        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if ( !hidden )
            home.setTitle(R.string.menu_notifications);
    }
}
