/*
 * Shows an about dialog whose layout is set in the constructor, then fills in the app's version
 * name from the package manager and the device id from AppSingleton.
 */
package com.lanmeria.bible.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.widgets.LanmeriaDialog;

public class AboutDialog extends LanmeriaDialog 
{

	public AboutDialog(Context context) 
	{
		super(context);
		
		setContentView(R.layout.settings_about);
		
		try
		{
			// If this lookup throws NameNotFoundException, neither text view is set and the
			// layout's own text stays.
			PackageInfo i = getContext().getPackageManager().getPackageInfo( getContext().getPackageName(), PackageManager.GET_META_DATA);
			
			TextView tv;
			tv = (TextView) findViewById(R.id.version_info);
			tv.setText("Version " + i.versionName);
			
			tv = (TextView) findViewById(R.id.deviceId);
			tv.setText(AppSingleton.getDeviceId());
		} 
		catch(PackageManager.NameNotFoundException e) {}
	}
}
