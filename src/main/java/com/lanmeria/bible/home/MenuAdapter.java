/*
 * Adapter for the home menu list that turns each MenuItem code into a row: an icon and label row,
 * or a horizontal rule for HR. HomeSettings supplies night-mode colors. Two view types keep rule
 * and row layouts from being recycled into each other.
 */
package com.lanmeria.bible.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    /**
     * MenuItem codes in display order; a code with no case below leaves the icon and label as the
     * inflated or recycled row had them.
     */
    private List<Integer> items;
    private Context context;
    private HomeSettings settings;

    public MenuAdapter(Context context, List<Integer> items, HomeSettings settings) {
        this.items = items;
        this.context = context;
        this.settings = settings;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Type 1 for HR and 0 for the rest, so a recycled view handed to getView always has the layout
     * that matches its item.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position) == MenuItem.HR ? 1 : 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int item = items.get(position);
        View currentView = view;
        // Inflation and night-mode colors on child views happen only for a new view; a recycled
        // one already carries them, since this adapter's settings do not change.
        if (currentView != null) {
        } else {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (item == MenuItem.HR) {
                currentView = mInflater.inflate(R.layout.home_menu_hr, parent, false);
                if (settings.nightMode) {
                    View hr = currentView.findViewById(R.id.rule);
                    hr.setBackgroundColor(settings.fontColor);
                }
            } else {
                currentView = mInflater.inflate(R.layout.home_menu, parent, false);
                if (settings.nightMode) {
                    ((AppCompatImageView)currentView.findViewById(R.id.icon)).setColorFilter(settings.buttonColor);
                    ((TextView)currentView.findViewById(R.id.label)).setTextColor(settings.fontColor);
                }
            }
        }
        // In night mode the row background is set on every bind, recycled or new.
        if (settings.nightMode) {
            currentView.setBackgroundColor(settings.cardBackgroundColor);
        }
        switch (item) {
            case MenuItem.HOME:
                ((AppCompatImageView) currentView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_home_black_24dp);
                ((TextView) currentView.findViewById(R.id.label)).setText(R.string.home);
                break;
            case MenuItem.SAVES:
                ((AppCompatImageView) currentView.findViewById(R.id.icon)).setImageResource(R.drawable.bookmark_saved_svg);
                ((TextView) currentView.findViewById(R.id.label)).setText(R.string.menu_saves);
                break;
            case MenuItem.BIBLE:
                ((AppCompatImageView) currentView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_book_black_24dp);
                ((TextView) currentView.findViewById(R.id.label)).setText(R.string.menu_bible);
                break;
            case MenuItem.HELP:
                ((AppCompatImageView) currentView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_help_black_24dp);
                ((TextView) currentView.findViewById(R.id.label)).setText(R.string.menu_help);
                if (settings.nightMode) {
                    ((AppCompatImageView)currentView.findViewById(R.id.outsideLink)).setColorFilter(settings.buttonColor);
                }
                break;
            case MenuItem.NOTIFICATIONS:
                ((AppCompatImageView) currentView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_settings_black_24dp);
                ((TextView) currentView.findViewById(R.id.label)).setText(R.string.menu_notifications);
                break;
            case MenuItem.REMOVE_ADS:
                ((AppCompatImageView) currentView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_do_not_disturb_on_black_24dp);
                ((TextView) currentView.findViewById(R.id.label)).setText(R.string.menu_noads);
                break;
            case MenuItem.BROWSE:
                ((AppCompatImageView) currentView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_store_black_24dp);
                ((TextView) currentView.findViewById(R.id.label)).setText(R.string.menu_browse);
                break;
            case MenuItem.DISMISS:
                // If setting the dismiss icon throws, the close drawable is used instead.
                try {
                    ((AppCompatImageView) currentView.findViewById(R.id.icon)).setImageResource(R.drawable.ic_dismiss_circle_black_24dp);
                } catch (Exception e) {
                    ((AppCompatImageView) currentView.findViewById(R.id.icon)).setImageResource(R.drawable.close);
                }
                ((TextView) currentView.findViewById(R.id.label)).setText(R.string.menu_dismiss);
                break;

            case MenuItem.HR:
                // A no-op click listener makes the rule clickable, so taps on it do nothing.
                currentView.setOnClickListener(v1 -> { });
                break;
        }

        // Only HELP shows the outside-link marker. Padding uses em, which is 7 passed through
        // getRealPixels: the first row gets 2em on top, the last 2em below, and others em on both
        // sides. Every row sets all four sides, so recycled rows never keep another position's
        // padding.
        if (item != MenuItem.HR) {
            currentView.findViewById(R.id.outsideLink).setVisibility(item == MenuItem.HELP ? View.VISIBLE : View.GONE);
            int em = AppSingleton.getRealPixels(7);
            if (position == 0) {
                currentView.setPadding(0, em * 2, 0, em);
            } else if (position == items.size() - 1) {
                currentView.setPadding(0, em, 0, em * 2);
            } else {
                currentView.setPadding(0, em, 0, em);
            }
        }
        return currentView;
    }
}
