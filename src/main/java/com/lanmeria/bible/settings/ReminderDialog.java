/*
 * Edits the daily reminder settings: an on/off switch and a time. Both are loaded from Prefs with
 * a default time of 10:00 and written back only when Done is pressed. Picking a time in the time
 * picker turns the switch on and refreshes the button label.
 */
package com.lanmeria.bible.settings;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TimePicker;

import com.lanmeria.bible.R;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialog;

public class ReminderDialog extends LanmeriaDialog implements TimePickerDialog.OnTimeSetListener
{
	private Button timeButton;
	private int hour;
	private int minute;

    public ReminderDialog(Context context)
	{
        super(context);

        setContentView(R.layout.reminder);

		hour = Prefs.intGet("daily_hour", 10);
		minute = Prefs.intGet("daily_minute", 0);

        timeButton = (Button)findViewById(R.id.btnTime);
        setTimeLabel();

		setChecked(Prefs.boolGet("daily_on"));

        timeButton.setOnClickListener(v -> {
            // The picker opens in 12-hour mode at the current hour and minute, and this dialog
            // receives its result in onTimeSet.
            TimePickerDialog uwe = new TimePickerDialog(new ContextThemeWrapper(context, R.style.LanmeriaAppTheme), R.style.TimePickerTheme, ReminderDialog.this, hour, minute, false);
            uwe.show();
        });

        Button btnDone = (Button)findViewById(R.id.btnDone);
        btnDone.setOnClickListener(v -> {
            dismiss();
            Prefs.boolSet("daily_on", isChecked());
            Prefs.intSet("daily_hour", hour);
            Prefs.intSet("daily_minute", minute);
        });

    }

    private boolean isChecked()
	{
        boolean checked = false;
        Switch aSwitch = (Switch)findViewById(R.id.enableSwitch);
        // If the layout has no switch, the reminder is reported as off.
        if(aSwitch != null)
            checked = aSwitch.isChecked();
        return checked;
    }

    private void setChecked(boolean checked)
	{
        Switch aSwitch = (Switch)findViewById(R.id.enableSwitch);
        if(aSwitch != null)
            aSwitch.setChecked(checked);
    }

    private void setTimeLabel()
    {
        boolean pm = false;
        if(hour >= 12) { pm= true; }

        String h = "";
        // Converts 24-hour time to a 12-hour label: 0:05 gives "12:05 AM", 12:30 gives "12:30 PM",
        // and 15:07 gives "3:07 PM".
        if(hour > 12) { h += hour - 12; }
        else if(hour == 0) { h += "" + "12"; }
        else { h += hour; }
        h += ":";

        if(minute < 10) { h += "0"; }
        h += minute;

        if(pm) { h += " PM"; }
        else { h+= " AM"; }
        timeButton.setText(h);
    }

	@Override
	public void onTimeSet(TimePicker view, int hour, int minute)
	{
		this.hour = hour;
		this.minute = minute;
        // Choosing a time turns the switch on, so Done then saves the reminder as enabled.
        setChecked(true);
		setTimeLabel();
	}
}
