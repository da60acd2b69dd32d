/*
 * Shows the static optimisation help layout; HelpScreen and the settings screen open it.
 */
package com.elvaren.livewallpaper.winterwonderland.free;

import android.app.Activity;
import android.os.Bundle;

public class HelpOptimisationScreen extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_optimisation);
        
    }

}
