/*
 * Binds a list of SettingsItem rows to a ListView. Items without a description get a plain header
 * layout, and the rest get a full row with an optional switch and reminder-time button, whose
 * state and times are read from Prefs on every bind. Tapping a time button calls setTime, which
 * records the item's preference key in currentTimerPrefString and opens a TimePickerDialog with
 * this adapter as listener. onTimeSet then reads that key to know which hour and minute to save,
 * switches the reminder on, redraws the list and reschedules the alarm, so setTime must run before
 * onTimeSet.
 */
package com.lanmeria.bible.settings;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.util.Prefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SettingsAdapter extends BaseAdapter implements TimePickerDialog.OnTimeSetListener {
    /**
     * Preference key of the reminder whose picker is open; setTime sets it and onTimeSet reads it,
     * and it stays null until the first picker is shown.
     */
    private String currentTimerPrefString = null;
    private Context context;
    /**
     * Captured from the first getView parent and used later to turn a clicked button back into a
     * list position.
     */
    private ListView lv = null;
    private List<SettingsItem> items;

    public SettingsAdapter(Context mcontext, List<SettingsItem> data) {
        this.context = mcontext;
        this.items = data;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Two view types keep recycled views from crossing between layouts: a null description gives
     * type 0 (header), anything else gives type 1 (full row).
     */
    @Override
    public int getItemViewType(int pos) {
        return (items.get(pos).description == null) ? 0 : 1;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = convertView;
        SettingsItem item = (SettingsItem) items.get(pos);

        // The parent is cast to ListView, and only the first one seen is kept.
        if (lv == null) {
            lv = (ListView) parent;
        }

        // A recycled convertView already has the layout for this position's view type, so
        // inflation happens only for new views.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (item.description == null) {
                v = vi.inflate(R.layout.settings_menu_title, parent, false);
                // An empty click listener makes the header row consume its own taps.
                v.setOnClickListener(v2 -> {
                });

                if (Prefs.boolGet("night_mode")) {
                    v.findViewById(R.id.divider).setBackgroundColor(0xFF808080);
                }
            } else {
                v = vi.inflate(R.layout.settings_menu, parent, false);
            }
        }

        TextView title = v.findViewById(R.id.title);
        title.setText(item.title);

        // Header rows stop after the title; the switch and time button exist only in the full row
        // layout.
        if (item.description != null) {
            TextView description = v.findViewById(R.id.description);
            description.setText(item.description);

            SwitchCompat cb = v.findViewById(R.id.checkbox);
            // The switch mirrors the boolean preference named by item.preference.
            if (item.checkbox) {
                cb.setVisibility(View.VISIBLE);
                cb.setChecked(Prefs.boolGet(item.preference));
            } else {
                cb.setVisibility(View.GONE);
            }

            Button btn = (AppCompatButton) v.findViewById(R.id.time);
            if (item.alarm) {
                btn.setVisibility(View.VISIBLE);

                // Each reminder key has its own stored hour and minute with a different default:
                // daily 10:00, dotd 9:00, votd 8:00, and any other key leaves 0:00. The same
                // defaults are repeated in setTime and must stay in step.
                Calendar time = Calendar.getInstance();
                int hour = 0, minute = 0;
                switch (item.preference) {
                    case "daily_on":
                        hour = Prefs.intGet("daily_hour", 10);
                        minute = Prefs.intGet("daily_minute", 0);
                        break;
                    case "dotd_on":
                        hour = Prefs.intGet("dotd_hour", 9);
                        minute = Prefs.intGet("dotd_minute", 0);
                        break;
                    case "votd_on":
                        hour = Prefs.intGet("votd_hour", 8);
                        minute = Prefs.intGet("votd_minute", 0);
                        break;
                }

                time.set(Calendar.HOUR_OF_DAY, hour);
                time.set(Calendar.MINUTE, minute);

                // Locale.US fixes the 12-hour pattern, so hour 9, minute 5 shows as 9:05 AM
                // whatever the device language.
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
                String hmTime = sdf.format(time.getTime());

                btn.setText(context.getResources().getString(R.string.reminder_time) + "  " + hmTime);

                // Blue text marks a reminder that is switched on, grey one that is off.
                if (Prefs.boolGet(item.preference)) {
                    btn.setTextColor(0xFF007AFF);
                    btn.setClickable(true);
                } else {
                    btn.setTextColor(0xFF808080);
                    btn.setClickable(false);
                }

                // The item is looked up from the row's list position at click time, not from the
                // pos of this bind.
                btn.setOnClickListener(v1 -> setTime(items.get(lv.getPositionForView(v1))));
            } else {
                btn.setVisibility(View.GONE);
            }
        }

        return v;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The label stays empty for a key outside the three reminders, and the event is still
        // logged with it.
        String label = "";
        switch (currentTimerPrefString) {
            case "daily_on":
                Prefs.intSet("daily_hour", hourOfDay);
                Prefs.intSet("daily_minute", minute);
                label = "change-reminder";
                break;
            case "dotd_on":
                Prefs.intSet("dotd_hour", hourOfDay);
                Prefs.intSet("dotd_minute", minute);
                label = "change-dotd";
                break;
            case "votd_on":
                Prefs.intSet("votd_hour", hourOfDay);
                Prefs.intSet("votd_minute", minute);
                label = "change-votd";
                break;
        }

        // Picking a time also switches the reminder on. The list is then redrawn so the button
        // turns blue and shows the new time, and the alarm for that key is rescheduled.
        Prefs.boolSet(currentTimerPrefString, true);
        notifyDataSetChanged();
        ReminderService.updateReminderAlarm(context, currentTimerPrefString);

        FireBaseEvents.logEvent(context, "settings", label, "on");
    }

    public void setTime(SettingsItem item) {
        // Non-alarm items and unknown preference keys return without opening a picker, leaving
        // onTimeSet uncalled.
        if (item.alarm) {
            currentTimerPrefString = item.preference;

            int hour = 0, minute = 0;
            switch (currentTimerPrefString) {
                case "daily_on":
                    hour = Prefs.intGet("daily_hour", 10);
                    minute = Prefs.intGet("daily_minute", 0);
                    break;
                case "dotd_on":
                    hour = Prefs.intGet("dotd_hour", 9);
                    minute = Prefs.intGet("dotd_minute", 0);
                    break;
                case "votd_on":
                    hour = Prefs.intGet("votd_hour", 8);
                    minute = Prefs.intGet("votd_minute", 0);
                    break;
                default:
                    return;
            }

            // The final false requests a 12-hour picker; the chosen time comes back through
            // onTimeSet.
            new TimePickerDialog(context, R.style.TimePickerTheme, this, hour, minute, false).show();
        }
    }
}
