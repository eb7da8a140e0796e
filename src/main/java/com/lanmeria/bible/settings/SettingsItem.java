/*
 * Holds the data for one settings row: a title alone makes a header, while the other constructors
 * add a description, the preference key backing a switch or reminder, and flags for showing each.
 */
package com.lanmeria.bible.settings;

public class SettingsItem {
    public String title;
    public String description;
    /**
     * Click action set only by the last constructor; SettingsAdapter does not read it.
     */
    public Runnable onItemClick;
    public boolean checkbox;
    public boolean alarm;
    public String preference;

    public SettingsItem(String title) {
        this.title = title;
    }

    public SettingsItem(String pref, String title, String description, boolean checkbox) {
        this.preference = pref;
        this.title = title;
        this.description = description;
        this.checkbox = checkbox;
    }

    public SettingsItem(String pref, String title, String description, boolean checkbox, boolean alarm) {
        this.preference = pref;
        this.title = title;
        this.description = description;
        this.checkbox = checkbox;
        this.alarm = alarm;
    }

    public SettingsItem(String title, String description, Runnable onItemClick) {
        this.title = title;
        this.description = description;
        this.onItemClick = onItemClick;
    }
}
