/*
 * Lists the user's saved cards. Each Completed item's packed id is decoded into a year, a data
 * index and a card type. HomeTools rebuilds the card JSON on a background executor, and then a
 * CardAdapter fills the list. init must supply items and home before the view is created. The
 * title is set on creation and whenever the fragment is shown again.
 */
package com.lanmeria.bible.home;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Completed;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class HomeSavesFragment extends CardListFragment {
    HomeFragment home;
    Completed[] items;

    public HomeSavesFragment init(Completed[] items, HomeFragment home) {
        this.home = home;
        this.items = items;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home_list_fragment, null);
        // Assigning the inherited lv lets CardListFragment reapply the padding on configuration
        // changes.
        lv = v.findViewById(R.id.listView);

        lv.setDivider(null);
        if ( home.settings.nightMode ) {
            lv.setBackgroundColor(0xff101010);
        }
        else {
            lv.setBackgroundColor(0xfffafafa);
        }

        CreateCardsTask createCardsTask = new CreateCardsTask();
        // Cards are built off the main thread because building them may read data files from
        // storage or fetch them over HTTP.
        createCardsTask.executeOnExecutor(AppSingleton.getExecutor());

        home.setTitle(R.string.menu_saves);

        updatePadding( lv );

        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if ( !hidden )
            home.setTitle(R.string.menu_saves);
    }

    class CreateCardsTask extends AsyncTask<Void, Void, ArrayList<JSONObject>> {
        @Override
        protected ArrayList<JSONObject> doInBackground(Void... voids) {
            ArrayList<JSONObject> cards = new ArrayList<>();
            // One cache is shared by all items, so home.json and each data file are parsed once
            // per run rather than once per card.
            HashMap<String, JSONObject> map = new HashMap<>();

            for(Completed item : items) {
                int year = HomeTools.getCardYear((int) item.itemId);
                int dayOfYear = HomeTools.getCardDayOfYear((int) item.itemId);
                JSONObject card = HomeTools.createOTDCardWithIndex(year, dayOfYear, HomeTools.getCardTypeId((int) item.itemId), map);
                // Items whose card cannot be built come back as null and are dropped from the
                // list.
                if (card != null) cards.add(card);
            }

            return cards;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> cards) {
            // The view is looked up again because the fragment's view may be gone when the task
            // finishes. In that case the result is discarded.
            View view = getView();
            if ( view != null ) {
                ListView lv = view.findViewById(R.id.listView);
                if ( lv != null )
                    lv.setAdapter( new CardAdapter(getContext(), cards, home) );
            }
        }
    }
}
