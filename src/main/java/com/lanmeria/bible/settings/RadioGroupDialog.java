/*
 * Shows a single-choice list of fonts, building one radio button per entry. When OK is pressed, it
 * saves the tag of the checked button under "fontname".
 */
package com.lanmeria.bible.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.firebase.FireBaseEvents;
import com.lanmeria.bible.util.Prefs;
import com.lanmeria.bible.widgets.LanmeriaDialog;

public class RadioGroupDialog extends LanmeriaDialog
{
	RadioGroup mRadioGroup;
	RadioButton initialCheckedButton = null;
	String[] itemNames;
	String[] itemValues;
	Context mContext;
	
	public RadioGroupDialog(Context context, String[] itemNames, String[] itemValues) 
	{
		super(context);
		
		mContext = context;
		this.itemNames = itemNames;
		this.itemValues = itemValues;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.radiogroup_dialog);
		
		((TextView)findViewById(R.id.title)).setText("Font");
		
		mRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		
		// itemValues must have at least as many entries as itemNames, because each button's tag is
		// taken from the same index.
		for(int i = 0; i < itemNames.length; i++)
		{
			RadioButton rb = new RadioButton(mContext);
			rb.setText(itemNames[i]);
			rb.setTag(itemValues[i]);
			
			// The stored name is matched case-insensitively. The matching button starts checked
			// and is remembered so the listener can clear it later.
			if(Prefs.stringGet("fontname").equalsIgnoreCase(itemValues[i]))
			{
				rb.setChecked(true);
				initialCheckedButton = rb;
			}
			
			if(Prefs.boolGet("night_mode"))
				rb.setTextColor(0xFFFFFFFF);
				
			RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			
			mRadioGroup.addView(rb, rprms);
		}
		mRadioGroup.setOnCheckedChangeListener((group, id) -> {
			// On the first change after an initial selection, the remembered button is unchecked,
			// then the group is cleared and set to the new id. Nulling the field first stops the
			// nested callbacks from clearCheck and check from running this block again.
			if (initialCheckedButton != null) {
				initialCheckedButton.setChecked(false);
				initialCheckedButton = null;
				group.clearCheck();
				group.check(id);
			}
		});
		
		Button btnOk = (Button)findViewById(R.id.btnOK);
		btnOk.setOnClickListener(v -> {
            View rb = mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId());
            // With nothing checked, the preference is left unchanged and the dialog still closes.
            if(rb != null)
            {
                String fontNameValue = (String)rb.getTag();
                FireBaseEvents.logEvent(mContext, "settings", "changed-font", fontNameValue);
                Prefs.stringSet("fontname", fontNameValue);
            }
            dismiss();
        });
    }
	
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
	}
}
