/*
 * Flips the frosty_screen flag in the shared settings file each time the frosty alarm broadcast
 * arrives. onReceive builds an AktivirajAlarmFrosty and calls toggleFrosty, which reads the flag
 * (false when absent) and commits its inverse.
 */
package com.elvaren.livewallpaper.winterwonderland.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;

public class AlarmReceiverFrosty extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		AktivirajAlarmFrosty aktuiranjeAlarma = new AktivirajAlarmFrosty();
		aktuiranjeAlarma.toggleFrosty(context);
	}
	
	public class AktivirajAlarmFrosty extends PreferenceActivity{
		
		private void toggleFrosty(Context context){
			SharedPreferences settings = context.getSharedPreferences("christmas_wallpaper_settings", MODE_PRIVATE);
			boolean curFrosty = settings.getBoolean("frosty_screen", false);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("frosty_screen", !curFrosty);
			edit.commit();
		}
	}
}
