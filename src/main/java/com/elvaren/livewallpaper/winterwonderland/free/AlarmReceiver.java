/*
 * Picks a random wallpaper whenever the alarm broadcast arrives. onReceive builds an
 * AktivirajAlarm, whose constructor fills three drawable tables (Christmas, winter, New Year),
 * then calls chooseRandomWallpaper. That method reads the rotation category from the shared
 * settings file and writes the chosen drawable id back into the same file as a string. Each
 * broadcast builds a fresh helper, so no state is kept between firings.
 */
package com.elvaren.livewallpaper.winterwonderland.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// The helper is an inner class, so it is created through this receiver instance. It is
		// constructed directly rather than started as an activity, and serves only to hold the
		// tables and the selection code.
		AktivirajAlarm aktuiranjeAlarma = new AktivirajAlarm();
		aktuiranjeAlarma.chooseRandomWallpaper(context);
	}
	
	public class AktivirajAlarm extends PreferenceActivity{
		
		/**
		 * Each count must equal the number of entries filled in the constructor. The draw picks an
		 * index in 0..count-1, so a larger count could reach a null entry and a smaller one would
		 * leave images unreachable.
		 */
		private static final int BROJ_CHRISTMAS_SLIKA = 17;
		private static final int BROJ_WINTER_SLIKA = 25;
		private static final int BROJ_NEW_YEAR_SLIKA = 16;
		
		private final Integer[] christmasWallpapers;
		private final Integer[] winterWallpapers;
		private final Integer[] newYearWallpapers;
				
		public AktivirajAlarm(){
			
			christmasWallpapers = new Integer[BROJ_CHRISTMAS_SLIKA];
			winterWallpapers = new Integer[BROJ_WINTER_SLIKA];
			newYearWallpapers = new Integer[BROJ_NEW_YEAR_SLIKA];
			
			  christmasWallpapers[0] = R.drawable.wp_chr_01;
			  christmasWallpapers[1] = R.drawable.wp_chr_02;
			  christmasWallpapers[2] = R.drawable.wp_chr_03_t;
			  christmasWallpapers[3] = R.drawable.wp_chr_04_t;
			  christmasWallpapers[4] = R.drawable.wp_chr_05_t;
			  christmasWallpapers[5] = R.drawable.wp_chr_06_t;
			  christmasWallpapers[6] = R.drawable.wp_chr_07_t;
			  christmasWallpapers[7] = R.drawable.wp_chr_08_t;
			  christmasWallpapers[8] = R.drawable.wp_chr_09_t;
			  christmasWallpapers[9] = R.drawable.wp_chr_10_t;
			  christmasWallpapers[10] = R.drawable.wp_chr_11_t;
			  christmasWallpapers[11] = R.drawable.wp_chr_12_t;
			  christmasWallpapers[12] = R.drawable.wp_chr_13_t;
			  christmasWallpapers[13] = R.drawable.wp_chr_14_t;
			  christmasWallpapers[14] = R.drawable.wp_chr_15_t;
			  christmasWallpapers[15] = R.drawable.wp_chr_16_t;
			  christmasWallpapers[16] = R.drawable.wp_chr_17_t;
			  			  
			  winterWallpapers[0] = R.drawable.wp_win_01;
			  winterWallpapers[1] = R.drawable.wp_win_02;
			  winterWallpapers[2] = R.drawable.wp_win_03_t;
			  winterWallpapers[3] = R.drawable.wp_win_04_t;
			  winterWallpapers[4] = R.drawable.wp_win_05_t;
			  winterWallpapers[5] = R.drawable.wp_win_06_t;
			  winterWallpapers[6] = R.drawable.wp_win_07_t;
			  winterWallpapers[7] = R.drawable.wp_win_08_t;
			  winterWallpapers[8] = R.drawable.wp_win_09_t;
			  winterWallpapers[9] = R.drawable.wp_win_10_t;
			  winterWallpapers[10] = R.drawable.wp_win_11_t;
			  winterWallpapers[11] = R.drawable.wp_win_12_t;
			  winterWallpapers[12] = R.drawable.wp_win_13_t;
			  winterWallpapers[13] = R.drawable.wp_win_14_t;
			  winterWallpapers[14] = R.drawable.wp_win_15_t;
			  winterWallpapers[15] = R.drawable.wp_win_16_t;
			  winterWallpapers[16] = R.drawable.wp_win_17_t;
			  winterWallpapers[17] = R.drawable.wp_win_18_t;
			  winterWallpapers[18] = R.drawable.wp_win_19_t;
			  winterWallpapers[19] = R.drawable.wp_win_20_t;
			  winterWallpapers[20] = R.drawable.wp_win_21_t;
			  winterWallpapers[21] = R.drawable.wp_win_22_t;
			  winterWallpapers[22] = R.drawable.wp_win_23_t;
			  winterWallpapers[23] = R.drawable.wp_win_24_t;
			  winterWallpapers[24] = R.drawable.wp_win_25_t;
				  
			  newYearWallpapers[0] = R.drawable.wp_ny_01;
			  newYearWallpapers[1] = R.drawable.wp_ny_02;
			  newYearWallpapers[2] = R.drawable.wp_ny_03_t;
			  newYearWallpapers[3] = R.drawable.wp_ny_04_t;
			  newYearWallpapers[4] = R.drawable.wp_ny_05_t;
			  newYearWallpapers[5] = R.drawable.wp_ny_06_t;
			  newYearWallpapers[6] = R.drawable.wp_ny_07_t;
			  newYearWallpapers[7] = R.drawable.wp_ny_08_t;
			  newYearWallpapers[8] = R.drawable.wp_ny_09_t;
			  newYearWallpapers[9] = R.drawable.wp_ny_10_t;
			  newYearWallpapers[10] = R.drawable.wp_ny_11_t;
			  newYearWallpapers[11] = R.drawable.wp_ny_12_t;
			  newYearWallpapers[12] = R.drawable.wp_ny_13_t;
			  newYearWallpapers[13] = R.drawable.wp_ny_14_t;
			  newYearWallpapers[14] = R.drawable.wp_ny_15_t;
			  newYearWallpapers[15] = R.drawable.wp_ny_16_t;
			
}
		/**
		 * Selects by the exact stored category string. The four checks are separate ifs and at
		 * most one can match. A value that matches none leaves idSlike at its initial 1, and that
		 * value is still written out.
		 */
		public void chooseRandomWallpaper(Context context) {
			int izbor=1;
			int idSlike=1;
			
			// This is the same file the settings screen binds its preferences to, so the category
			// chosen there is read here.
			SharedPreferences settings=context.getSharedPreferences("christmas_wallpaper_settings", MODE_PRIVATE);
			String changingCategory = settings.getString("key_changing_category", "Christmas");
			
			if (changingCategory.equals("Christmas")) {
				// Math.random() lies in [0,1), so for 17 images the product stays below 17 and the
				// cast gives 0..16. For example, 0.5 gives 8.5, which is index 8.
				izbor=(int)( Math.random() * BROJ_CHRISTMAS_SLIKA );
				if (izbor>=BROJ_CHRISTMAS_SLIKA) izbor=izbor-1;
				idSlike=christmasWallpapers[izbor];
			}
			if (changingCategory.equals("New Year")) {
				izbor=(int)( Math.random() * BROJ_NEW_YEAR_SLIKA );
				if (izbor>=BROJ_NEW_YEAR_SLIKA) izbor=izbor-1;
				idSlike=newYearWallpapers[izbor];
			}
			if (changingCategory.equals("Winter")) {
				izbor=(int)( Math.random() * BROJ_WINTER_SLIKA );
				if (izbor>=BROJ_WINTER_SLIKA) izbor=izbor-1;
				idSlike=winterWallpapers[izbor];
			}
			// The category is drawn first and the image second, so each category has a
			// one-in-three chance whatever its size. A given Christmas image has probability 1/3 ×
			// 1/17 and a given winter image 1/3 × 1/25.
			if (changingCategory.equals("Random")){  
				double randomBroj=Math.random();
			    // ceil(3r) maps (0,1/3] to 1, (1/3,2/3] to 2 and (2/3,1) to 3. For example, r=0.5
			    // gives ceil(1.5)=2, which is New Year. Only r=0 gives 0, which the next line
			    // lifts to 1.
			    int broj=(int)Math.ceil(3 * randomBroj);
			    if (broj<1) broj=1;
			    switch(broj){
			    case 1:
			    	izbor=(int)( Math.random() * BROJ_CHRISTMAS_SLIKA );
			    	if (izbor>=BROJ_CHRISTMAS_SLIKA) izbor=izbor-1;
			    	idSlike=christmasWallpapers[izbor];
			    	break;
			    case 2:
			    	izbor=(int)( Math.random() * BROJ_NEW_YEAR_SLIKA );
			    	if (izbor>=BROJ_NEW_YEAR_SLIKA) izbor=izbor-1;
			    	idSlike=newYearWallpapers[izbor];
			    	break;
			    case 3:
			    	izbor=(int)( Math.random() * BROJ_WINTER_SLIKA );
			    	if (izbor>=BROJ_WINTER_SLIKA) izbor=izbor-1;
			    	idSlike=winterWallpapers[izbor];
			    	break;
			    }
			    
			}
			
			SharedPreferences.Editor edit=settings.edit();
			// Stores the resource id as a decimal string, not the array index. commit writes
			// synchronously before onReceive returns.
			edit.putString("key_izbor_wallpapera", Integer.toString(idSlike));
			edit.commit();
		}
	}
}
