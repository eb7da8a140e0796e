/*
 * Shows the remove-ads card and tints its texts with the colours in the owning HomeFragment's
 * settings. It has two buttons: one opens the library and the other starts the no-ads purchase.
 * init must run before the view is created, because onCreateView and both click handlers read
 * home.
 */
package com.lanmeria.bible.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.lanmeria.bible.R;

public class HomeRemoveAdsFragment extends Fragment {
    HomeFragment home;

    public HomeRemoveAdsFragment init(HomeFragment home) {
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
        View v = inflater.inflate(R.layout.home_remove_ads, container, false);

        // Every title takes headerFontColor and every body text or number takes fontColor, so the
        // card follows night mode.
        v.setBackgroundColor(home.settings.cardBackgroundColor);
        ((TextView)v.findViewById(R.id.title1)).setTextColor( home.settings.headerFontColor );
        ((TextView)v.findViewById(R.id.text1)).setTextColor( home.settings.fontColor );
        ((TextView)v.findViewById(R.id.title2)).setTextColor( home.settings.headerFontColor );
        ((TextView)v.findViewById(R.id.title3)).setTextColor( home.settings.headerFontColor );
        ((TextView)v.findViewById(R.id.text2)).setTextColor( home.settings.fontColor );
        ((TextView)v.findViewById(R.id.text3)).setTextColor( home.settings.fontColor );
        ((TextView)v.findViewById(R.id.num1)).setTextColor( home.settings.fontColor );
        ((TextView)v.findViewById(R.id.num2)).setTextColor( home.settings.fontColor );

        AppCompatButton btn;
        btn = v.findViewById(R.id.btnGoto);
        btn.setOnClickListener((View view) -> {
            view = getView();
            // The action is posted on the fragment's root view after 250 ms. okToClose(false) is
            // called on home before it navigates to the library.
            view.postDelayed(() -> {
                home.okToClose(false);
                home.showLibrary(null);
            }, 250);
        });

        btn = v.findViewById(R.id.btnRemoveAds);
        btn.setOnClickListener((View view) -> {
            view = getView();
            // This uses the same delayed pattern as the library button, but it ends in the
            // purchase flow.
            view.postDelayed(() -> {
                home.okToClose(false);
                home.purchaseNoAds();
            }, 250);
        });
        return v;
    }
}
