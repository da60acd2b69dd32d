package com.elvaren.livewallpaper.winterwonderland.free;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Preference row that adds a banner ad below its normal title and summary each time its view is
 * built.
 */
public class AdPreference extends Preference {
	
	   public AdPreference(Context context, AttributeSet attrs) {
	      super(context, attrs);
	   }

	   public AdPreference(Context context, AttributeSet attrs, int defStyle) {
	      super(context, attrs, defStyle);
	   }
	   
	   @Override
	   protected View onCreateView(ViewGroup parent) {
	      View layout = super.onCreateView(parent);

	  	  // Create the adView
	  	  AdView adView = new AdView(getContext());			
	  	  adView.setAdSize(AdSize.BANNER);			
	  	  adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");	
	  	  AdRequest adRequest = new AdRequest.Builder().build();
	      adView.loadAd(adRequest);
	      // The cast requires the default preference layout's root to be a LinearLayout, which
	      // throws otherwise; the ad becomes its last child, stacked under the title.
	      LinearLayout row = (LinearLayout) layout;
	      row.setOrientation(LinearLayout.VERTICAL);
	      row.addView(adView);
	      return layout;
	   }
}
