/*
 * Shows the help layout. helpOptimisationShow opens the optimisation help screen and takes a View,
 * the form a layout click handler needs.
 */
package com.elvaren.livewallpaper.winterwonderland.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class HelpScreen extends Activity {
	
	public void helpOptimisationShow(View v){
		Intent it = new Intent(getBaseContext(), HelpOptimisationScreen.class);
		startActivity(it);
		
	}
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.help_screen);
	                
	    }
}
