/*
 * Settings screen for the wallpaper, bound to the christmas_wallpaper_settings file that both
 * alarm receivers also use. onCreate loads the preference layout and attaches listeners: some open
 * help screens, store pages or a share chooser. The rotation and frosty options schedule or cancel
 * repeating alarms delivered to AlarmReceiver and AlarmReceiverFrosty, and intervalMillis turns
 * stored interval names into periods. While the screen is in the foreground, each stored change
 * bumps a one-byte counter in a private file. A gallery pick stores the image's file path, and the
 * reset dialog clears the file and cancels both alarms.
 */
package com.elvaren.livewallpaper.winterwonderland.free;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ChristmasWallpaperSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	/**
	 * Alarm periods in milliseconds, computed as long: quarter hour 900000, half hour 1800000,
	 * hour 3600000, half day 43200000, day 86400000.
	 */
	public static final long INTERVAL_HOUR= 1000L * 60 * 60;
	public static final long INTERVAL_HALF_DAY = 1000L * 60 * 60 *12;
	public static final long INTERVAL_FIFTEEN_MINUTES = 1000L *60 *15 ;
	public static final long INTERVAL_DAY = 1000L * 60 * 60 * 24;
	public static final long INTERVAL_HALF_HOUR = 1000L *60 *30 ;
	
	/**
	 * Request code passed with the gallery pick and checked in onActivityResult to recognise its
	 * result.
	 */
	private static int pickImageRequestCode = 1;
	AlertDialog defaultSettingsDialog;
	
    /**
     * Scratch values for the change listeners. The previous value is read from storage and the new
     * one comes from the listener argument.
     */
    String previousInterval, newInterval;
    String previousCategory, newCategory;
    String previousFrostyInterval, newFrostyInterval;
    boolean wallpaperChanging = false;
    boolean settingsFlag = false;
    boolean enabledFlag = true;
         
    /**
     * In-memory copy of the change count. On each preference change it is set to the stored count
     * plus one and written back.
     */
    int changeCount=0;
    String settingsFileName = "winter_wonderland_settings";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// This must come before addPreferencesFromResource so the preferences in the layout read
		// and write this named file rather than the default one. The receivers open the same name.
		getPreferenceManager().setSharedPreferencesName("christmas_wallpaper_settings");
		addPreferencesFromResource(R.xml.christmas_settings);
					    						   
		// Read at onCreate and kept current by the rotation checkbox; the interval and category
		// listeners reschedule only while this is true.
		wallpaperChanging = getPreferenceManager().getSharedPreferences().getBoolean("key_wallpaper_changing", false);
				
		CheckBoxPreference parallaxEnabled = (CheckBoxPreference) findPreference("key_parallax_enabled");
		
		//detekcija senzora akcelerometra
		SensorManager mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

		   // Parallax needs an accelerometer. Without one the option is disabled and unchecked, so
		   // it cannot stay on.
		   if(mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null){
		    parallaxEnabled.setEnabled(true);
		    }
		    else{
		    parallaxEnabled.setEnabled(false); 
		    parallaxEnabled.setChecked(false);
		    parallaxEnabled.setSummary(R.string.parallax_enabled_summary);
		    }

		//dodavanje preferenca za odabir slike koju ce za podlogu
				Preference izborSlike = findPreference("key_izbor_wallpapera");
				izborSlike.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// Opens the built-in wallpaper picker screen; returning true marks the
						// click as handled.
						Intent intent = new Intent(getBaseContext(), WallpaperSelector.class);
						
			   		 	ChristmasWallpaperSettings.this.startActivity(intent);
			   		 	return true;
					}
				});	
			
				//dodavanje preferenca za rate
				Preference rate = findPreference("key_rate_it");
				rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// Opens this app's store page through whatever app handles the link.
						Intent intent = new Intent(Intent.ACTION_VIEW);
			   		 	intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.elvaren.livewallpaper.winterwonderland.free"));
			   		 	startActivity(intent);
			   		 	return true;
					}
				});
							
				//dodavanje preferenca za share
				Preference share_app = findPreference("key_share_it");
				share_app.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						// When the task is reset from the launcher, the share target is dropped
						// from it, so returning to the app shows this screen.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			   		 	intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject_line));
			   		 	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message_body));
			   		 	startActivity(Intent.createChooser(intent, getString(R.string.share_how_do_you_want)));  
			   		 	return true;
					}
				});
				
				Preference defSettings = findPreference("key_default_settings");
				defSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
			   		 	// The dialog is built on each click. It must be built before show, because
			   		 	// defaultSettingsDialog stays null until showDefaultSettingsDialog has
			   		 	// run.
			   		 	showDefaultSettingsDialog();
			   		 	defaultSettingsDialog.show();
			   		 	
			   		 	return true;
					}
				});
				
				Preference goProVerzija = findPreference("key_get_full_version");
				goProVerzija.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// Opens the store page of a different package from this one.
						Intent intent = new Intent(Intent.ACTION_VIEW);
			   		 	intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.elvaren.livewallpaper.christmas"));
			   		 	startActivity(intent);
			   		 	return true;
					}
				});	
					
					//implementacija menjanja pozadine preko alarm managera
					Preference promeniSliku = findPreference("key_wallpaper_changing");
					promeniSliku.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
														
							// A CheckBoxPreference stores its toggled value before the click
							// listener runs, so this reads the state the user just chose.
							boolean settingsFlag = getPreferenceManager().getSharedPreferences().getBoolean("key_wallpaper_changing", false);
							String wallpaperInterval = getPreferenceManager().getSharedPreferences().getString("key_changing_intervala", "INTERVAL_FIFTEEN_MINUTES");
							
							// Kept in step so the interval and category listeners know whether to
							// reschedule.
							wallpaperChanging = settingsFlag;
							if (settingsFlag) scheduleWallpaperChange(wallpaperInterval);
			   		 		
							else cancelWallpaperChange();
							
			   		 		return true;
						}
					});	
							
		//ako se promeni interval rotiranja slika, automatski pravimo novi alarm manager
					Preference intervalRotiranja = findPreference("key_changing_intervala");
					intervalRotiranja.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference pref, Object newValue) {
							
							// A change listener runs before the new value is saved, so storage
							// still holds the previous interval here. Returning true then lets the
							// new value be saved.
							previousInterval = pref.getSharedPreferences().getString("key_changing_intervala", "INTERVAL_FIFTEEN_MINUTES");
							newInterval = newValue.toString();
							
									// Reschedules only for a different value and only while
									// rotation is on.
									if (!newInterval.equals(previousInterval))
										if (wallpaperChanging)
										scheduleWallpaperChange(newInterval);
							return true;
						}
					});
					
					//ako se promeni kategorija wallpapera
					Preference kategorijaRotiranja = findPreference("key_changing_category");
					kategorijaRotiranja.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						
						@Override
						public boolean onPreferenceChange(Preference pref, Object newValue) {
							
							previousCategory = pref.getSharedPreferences().getString("key_changing_category", "Christmas");
							newCategory = newValue.toString();
							
							// AlarmReceiver reads the category each time it fires, so rescheduling
							// here only restarts the countdown with the stored interval. With a
							// half-hour interval, for example, the next change comes 1800000 ms
							// after this choice.
							if (!newCategory.equals(previousCategory))
								if (wallpaperChanging){
									String wallpaperInterval = getPreferenceManager().getSharedPreferences().getString("key_changing_intervala", "INTERVAL_FIFTEEN_MINUTES");
									scheduleWallpaperChange(wallpaperInterval);
								}
							return true;
						}
					});
					
					//implementacija frosted-screen efekta
					Preference frostyPreference = findPreference("key_frosty");
					frostyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
														
							// Reads the checkbox state that has just been stored. The frosty
							// interval defaults to one hour.
							boolean settingsFlag = getPreferenceManager().getSharedPreferences().getBoolean("key_frosty", false);
							String frostyInterval = getPreferenceManager().getSharedPreferences().getString("key_changing_frosty", "INTERVAL_HOUR");
														
							if (settingsFlag) 
								scheduleFrosty(frostyInterval);
							
							else cancelFrosty();
							
			   		 		return true;
						}
					});	
						
					//ako se promeni interval za frosted screen efekat
					Preference intervalFrosty = findPreference("key_changing_frosty");
					intervalFrosty.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference pref, Object newValue) {
							
							previousFrostyInterval = pref.getSharedPreferences().getString("key_changing_frosty", "INTERVAL_HOUR");
							newFrostyInterval = newValue.toString();
							
								// Reschedules only for a different interval and only while the
								// frosty flag is stored as on. The flag is read from storage each
								// time, not from a field.
								if (!newFrostyInterval.equals(previousFrostyInterval))
									if (pref.getSharedPreferences().getBoolean("key_frosty", false))
								scheduleFrosty(newFrostyInterval);
										
							return true;
						}
					});
						
					//ako izaberem da zamrznem prozor
					Preference freeze_window=findPreference("key_freeze_now");
					freeze_window.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							
							// Stores the inverse of the currently stored freeze flag and confirms
							// with a toast. The toast appears before commit, which then writes
							// synchronously.
							boolean opcijaFreeze=getPreferenceManager().getSharedPreferences().getBoolean("key_freeze_now", false);
							  
							SharedPreferences.Editor edit=getSharedPreferences("christmas_wallpaper_settings", MODE_PRIVATE).edit();
							edit.putBoolean("key_freeze_now", !opcijaFreeze);
							Toast.makeText(getApplicationContext(), R.string.window_is_freezing_message, Toast.LENGTH_SHORT).show();
							edit.commit();
			   		 		return true;
						}
					});	
					
					//ako izaberem da mi prikazemo help
				Preference help=findPreference("key_help_optimisation");
				help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getBaseContext(),HelpOptimisationScreen.class);
			   		 	ChristmasWallpaperSettings.this.startActivity(intent);
			   		 return true;
					}
				});	
				
				//ako izaberem help
				Preference help_btn=findPreference("key_help");
				help_btn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent=new Intent(getBaseContext(), HelpScreen.class);
						ChristmasWallpaperSettings.this.startActivity(intent);
						return true;
					}
				});
								
				//ako izaberem custom sliku
				Preference custom_wp=findPreference("key_wp_custom_selection");
				custom_wp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						  // Asks a gallery app for one image from external storage. The result
						  // returns to onActivityResult under pickImageRequestCode.
						  Intent intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					  	    startActivityForResult(intent, pickImageRequestCode);
						return true;
					}
				});
	}
	
	
		

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
	    }
	
	//funkcije sa kojima odredjujemo novi alarmManager za menjanje slike sa novim intervalom 
   	private void scheduleWallpaperChange(String interval) {
    	
   		// Both PendingIntents target the same receiver with request code 0, so the system treats
   		// them as one. Cancelling first removes any earlier alarm before the new one is set,
   		// leaving a single repeating alarm.
   		Intent zaObrisati=new Intent(super.getApplicationContext(), AlarmReceiver.class);
     	PendingIntent prosledjenNamera= PendingIntent.getBroadcast(super.getApplicationContext(), 0, zaObrisati, PendingIntent.FLAG_UPDATE_CURRENT);
     	 	
     	Intent intentAktiviranja=new Intent(super.getApplicationContext(), AlarmReceiver.class);
       	PendingIntent prosledjenaNamera= PendingIntent.getBroadcast(super.getApplicationContext(), 0, intentAktiviranja, PendingIntent.FLAG_UPDATE_CURRENT);    
 		
   		AlarmManager alarmManager=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
   		alarmManager.cancel(prosledjenNamera);
   		// Uses time since boot and wakes the device. The first delivery comes one interval from
   		// now and later ones roughly every interval, since the system may shift inexact repeats.
   		// For INTERVAL_HOUR, the first firing is at now + 3600000 ms.
   		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+intervalMillis(interval), intervalMillis(interval), prosledjenaNamera);
  	
    }
   	
   	private void cancelWallpaperChange() {
		
    	Intent zaObrisati=new Intent(super.getApplicationContext(), AlarmReceiver.class);
      	// Flags 0 still finds the scheduled PendingIntent, because matching goes by the intent and
      	// request code, not by flags.
      	PendingIntent prosledjenNamera= PendingIntent.getBroadcast(super.getApplicationContext(), 0, zaObrisati, 0);
      		       	    	
      	AlarmManager alarmManager=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
   		alarmManager.cancel(prosledjenNamera);  			
    }
   	
   	//funkcije sa kojima odredjujemo novi alarmManager za FROSTY efekt 
   	
   	private void scheduleFrosty(String interval) {
    	
   		// Same cancel-then-set pattern as scheduleWallpaperChange, aimed at AlarmReceiverFrosty,
   		// so at most one frosty alarm repeats.
   		Intent zaObrisati=new Intent(super.getApplicationContext(), AlarmReceiverFrosty.class);
     	PendingIntent prosledjenNamera= PendingIntent.getBroadcast(super.getApplicationContext(), 0, zaObrisati, 0);
     	
   		Intent intentAktiviranja=new Intent(super.getApplicationContext(), AlarmReceiverFrosty.class);
       	PendingIntent prosledjenaNamera= PendingIntent.getBroadcast(super.getApplicationContext(), 0, intentAktiviranja, 0);    
  
   		AlarmManager alarmManager=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
   		alarmManager.cancel(prosledjenNamera);
   		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+intervalMillis(interval), intervalMillis(interval), prosledjenaNamera);
 
    }
   	
   	/**
   	 * Returns milliseconds; any unrecognised name falls back to fifteen
   	 * minutes (900000 ms). A null name throws from equals.
   	 */
   	private long intervalMillis(String interval){
   		
   		long millis = INTERVAL_FIFTEEN_MINUTES;
   		
   		// Names are the stored values of the interval preferences; for example, INTERVAL_HALF_DAY
   		// gives 43200000.
   		if (interval.equals("INTERVAL_FIFTEEN_MINUTES"))
			 millis = INTERVAL_FIFTEEN_MINUTES;
		
		if (interval.equals("INTERVAL_HALF_HOUR"))
			 millis = INTERVAL_HALF_HOUR;
		
		if (interval.equals("INTERVAL_HOUR"))
			 millis = INTERVAL_HOUR;
		
		if (interval.equals("INTERVAL_HALF_DAY"))
			 millis = INTERVAL_HALF_DAY;
		
		if (interval.equals("INTERVAL_DAY"))
			 millis = INTERVAL_DAY;
		
   		return millis;
   	}
   	   	
   	private void cancelFrosty() {
		
    	Intent zaObrisati=new Intent(super.getApplicationContext(), AlarmReceiverFrosty.class);
      	PendingIntent prosledjenNamera= PendingIntent.getBroadcast(super.getApplicationContext(), 0, zaObrisati, 0);
      		       	    	
      	AlarmManager alarmManager=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
   		alarmManager.cancel(prosledjenNamera);  			
    }
   	
   	//funkcija za ocitavanje fajla u kom se cuva broj izmena podesavanja
   	private int readChangeCount(String settingsFileName){
   		// Reads a single byte. A missing file throws, which is caught and gives 0; an empty file
   		// makes read return -1.
   		int changeCount=0;
   		try{
   		FileInputStream file = openFileInput(settingsFileName);
   		changeCount=file.read();
   		file.close();}
   		
   		catch(Exception e){
   			e.printStackTrace();
   		}
   		return changeCount;		
   	}
   	   	
   	//dijalog za vracanje na default postavke
   	private void showDefaultSettingsDialog(){
        	
		// Only builds the dialog and stores it in defaultSettingsDialog; the caller shows it.
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
	    	builder.setTitle(R.string.alert_dialog_default_settings_title)
			.setMessage(R.string.alert_dialog_default_settings_message)
			.setPositiveButton(R.string.alert_dialog_ok, 
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) 
							{
								SharedPreferences prefs=getSharedPreferences("christmas_wallpaper_settings", MODE_PRIVATE);
					    		SharedPreferences.Editor edit=prefs.edit();
					    		// Clears every key in the file, including the rotation and frosty
					    		// flags, which is why both alarms are cancelled just after.
					    		// key_default_settings is then the only stored value.
					    		edit.clear();
					    		
					    		edit.putBoolean("key_default_settings", true);
					    		edit.commit();
								cancelWallpaperChange();
								cancelFrosty();
					    		Toast.makeText(getApplicationContext(), R.string.alert_dialog_default_settings_confirmation, Toast.LENGTH_SHORT).show();
					  	   		finish();
					  	   		
							}
						});
		    	
			builder.setNegativeButton(R.string.alert_dialog_cancel, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
			defaultSettingsDialog=builder.create();		
			
	    }
		
   //funkcija za snimanje broja izmena podesavanja u fajl  	
  	private void writeChangeCount(String settingsFileName){
  		
   		try{
   		FileOutputStream file=openFileOutput(settingsFileName, Context.MODE_PRIVATE);
   		// write(int) stores only the low 8 bits, so counts wrap past 255; 256 is stored as 0.
   		file.write(changeCount);
   		file.close();}
   		
   		catch(Exception e){
   			e.printStackTrace();
   		}
   			
   	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
	        // A read-increment-write on each change: no file gives 0+1 = 1, an empty file gives
	        // -1+1 = 0, and a stored 4 becomes 5.
	        changeCount=readChangeCount(settingsFileName)+1;
    		writeChangeCount(settingsFileName);
	    }

	@Override
	protected void onPause() {
	   // Registered in onResume and removed here, so changes are counted only while this screen is
	   // in the foreground.
	   getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	   super.onPause();
	}

	@Override
	protected void onResume() {
	 	getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    super.onResume();

	    if (changeCount>=10) {
	    }
	   
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only the gallery pick uses this request code. A cancelled pick or missing data leaves
	    // the settings untouched.
	    if(requestCode == pickImageRequestCode)
	    {
	        if(resultCode == RESULT_OK && data != null)
	        {
	        	Uri selectedImage = data.getData();
	        	// Asks the media provider for the DATA column, which holds the image's file path.
	        	String[] filePathColumn = {MediaStore.Images.Media.DATA};
	        	Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	        	// Without a cursor, a row or the path column there is no path, and nothing is stored.
	        	if (cursor == null) return;
	        	boolean hasRow = cursor.moveToFirst();

	        	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	        	// getColumnIndex gives -1 when the column is absent, so both the row and the index
	        	// are checked before reading.
	        	String picturePath = hasRow && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
	        	cursor.close(); 
	        	if (picturePath == null) return;
	        	SharedPreferences settings = getSharedPreferences("christmas_wallpaper_settings", MODE_PRIVATE);
	        	SharedPreferences.Editor edit = settings.edit();
	        	
	        	//dodavanje putanje slike u postavke
	        	edit.putString("picturePathResource", picturePath);
	        	edit.commit();
	        }

	    }
	}

}
