/*
 * Callbacks through which navigation screens and the selection dialog reach their host, such as
 * navigating to a reference or closing the drawer.
 */
package com.lanmeria.bible.navigation;

import android.view.View;

import com.lanmeria.bible.model.Reference;

public interface NavigationListener {

    boolean closeNavDrawer(boolean result, boolean flag);
    
    void volumeChanged();
    
    public void navigateTo(Reference reference);
    
    public void showSettings();
    public void onClickNav(View view);

}
