/*
 * Shows a three-tab screen (Christmas, Winter, New Year), each tab holding a grid of wallpaper
 * thumbnails, and saves the user's pick. Each grid has its own adapter holding two parallel
 * arrays: thumbnails is what the grid draws, and ids supplies the value returned by getItemId.
 * Tapping a tile writes that id as a decimal string under "key_izbor_wallpapera" in the private
 * "christmas_wallpaper_settings" preferences, shows a toast and finishes the activity. Index
 * pozicijaSeparatora in every array is a separator tile whose clicks are ignored; tiles after it
 * show a different toast but are still saved.
 */
package com.elvaren.livewallpaper.winterwonderland.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.Toast;

public class WallpaperSelector extends Activity {

    /**
     * Every thumbnails and ids array below puts wp_separator at index 6, so changing this value
     * means moving those entries too. The three click handlers ignore this index, show the set
     * message for lower indices and the full-version message for higher ones.
     */
    public static final int pozicijaSeparatora = 6;

    @Override
    protected void onDestroy() {
        // System.gc only asks the VM to collect; it runs before super.onDestroy so the request is
        // made while the activity is still alive.
        System.gc();
        super.onDestroy();
    }

    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("WallpaperSelector screen: ",
                "onCreate");
        // The layout must contain the tabhost, the three tab content ids and the three grid ids
        // used below, or findViewById returns null and the following calls throw.
        setContentView(R.layout.wallpaper_selector);

        final TabHost mTabHost = findViewById(android.R.id.tabhost);

        // A TabHost found with findViewById (rather than through a TabActivity) must have setup()
        // called before any addTab, or adding a tab fails.
        mTabHost.setup();

        // Tab for the first tab
        final TabHost.TabSpec spec1 = mTabHost.newTabSpec("Christmas");
        // The content is the id of a child view already inside the tab host's content frame, so no
        // view is inflated here.
        spec1.setContent(R.id.tabChristmas);
        spec1.setIndicator("Christmas", getResources().getDrawable(
                R.drawable.christmas_bell_30));

        // Tab for the second tab
        final TabHost.TabSpec spec2 = mTabHost.newTabSpec("Winter");
        spec2.setIndicator("Winter", getResources().getDrawable(
                R.drawable.ic_snowflake_test_white_30));
        spec2.setContent(R.id.tabWinter);

        // Tab for new year's eve wallpaper selection
        final TabHost.TabSpec spec3 = mTabHost.newTabSpec("New Year");
        spec3.setIndicator("New Year", getResources().getDrawable(
                R.drawable.ic_tab_new_year));
        spec3.setContent(R.id.tabNewYear);

        // Tabs appear in the order they are added, and the first one added becomes the selected
        // tab.
        mTabHost.addTab(spec1);
        mTabHost.addTab(spec2);
        mTabHost.addTab(spec3);

        GridView gridView1 = findViewById(R.id.christmasView);

        // Each click listener below casts parent.getAdapter() to the adapter class set here, so
        // the grid and adapter pairings must stay matched or the cast throws ClassCastException.
        gridView1.setAdapter(new ChristmasImageAdapter(this));

        GridView gridView2 = findViewById(R.id.winterView);

        gridView2.setAdapter(new WinterImageAdapter(this));

        GridView gridView3 = findViewById(R.id.newYearView);

        gridView3.setAdapter(new NewYearImageAdapter(this));

        // Saves the tapped Christmas wallpaper and closes the screen; taps on the separator do
        // nothing and leave the screen open.
        gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(final AdapterView<?> parent,
                    final View v, final int position, final long id) {
                final SharedPreferences.Editor ed;

                final ChristmasImageAdapter adapter = (ChristmasImageAdapter) parent.getAdapter();

                if (position != pozicijaSeparatora) {
                    final SharedPreferences prefs = getSharedPreferences(
                            "christmas_wallpaper_settings", Context.MODE_PRIVATE);

                    ed = prefs.edit();
                    // The stored value is the drawable resource id from the ids array in decimal
                    // text, so whatever reads the key must parse it as a number. For example
                    // position 0 stores the id of wp_chr_01, while positions 7 and above store the
                    // thumbnail drawables listed in ids.
                    ed.putString("key_izbor_wallpapera", Long.toString(adapter.getItemId(position)));
                    // commit writes synchronously before finish() runs; its boolean result is not
                    // checked.
                    ed.commit();
                    // Only the toast differs between the two sides of the separator; the
                    // preference is written either way.
                    if (position < pozicijaSeparatora) {
                        Toast.makeText(getApplicationContext(),
                                R.string.wallpaper_set_message,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.wallpaper_in_full_version_message,
                                Toast.LENGTH_LONG).show();

                    }

                    finish();
                }
            }

        });

        // Same flow as the Christmas handler, writing the same file and key, so whichever tab was
        // tapped last decides the stored wallpaper.
        gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(final AdapterView<?> parent,
                    final View v, final int position, final long id) {
                final SharedPreferences.Editor ed;

                final WinterImageAdapter adapter = (WinterImageAdapter) parent.getAdapter();

                if (position != pozicijaSeparatora) {
                    final SharedPreferences prefs = getSharedPreferences(
                            "christmas_wallpaper_settings", Context.MODE_PRIVATE);

                    ed = prefs.edit();
                    ed.putString("key_izbor_wallpapera", Long.toString(adapter.getItemId(position)));
                    ed.commit();
                    if (position < pozicijaSeparatora) {
                        Toast.makeText(getApplicationContext(),
                                R.string.wallpaper_set_message,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.wallpaper_in_full_version_message,
                                Toast.LENGTH_LONG).show();

                    }

                    finish();
                }
            }

        });

        // Same flow again for the New Year grid and the same shared key.
        gridView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(final AdapterView<?> parent,
                    final View v, final int position, final long id) {
                final SharedPreferences.Editor ed;

                final NewYearImageAdapter adapter = (NewYearImageAdapter) parent.getAdapter();

                if (position != pozicijaSeparatora) {
                    final SharedPreferences prefs = getSharedPreferences(
                            "christmas_wallpaper_settings", Context.MODE_PRIVATE);

                    ed = prefs.edit();
                    ed.putString("key_izbor_wallpapera", Long.toString(adapter.getItemId(position)));
                    ed.commit();
                    if (position < pozicijaSeparatora) {
                        Toast.makeText(getApplicationContext(),
                                R.string.wallpaper_set_message,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                R.string.wallpaper_in_full_version_message,
                                Toast.LENGTH_LONG).show();

                    }

                    finish();
                }
            }

        });

    }

    /**
     * Only forwards to the superclass; no state is paused here.
     */
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only forwards to the superclass; the grids are built once in onCreate.
     */
    protected void onResume() {
        super.onResume();
    }

    /**
     * ImageAdapter that takes care of the imagery and layout for the user to select a christmas wallpaper.
     */
    public class ChristmasImageAdapter extends BaseAdapter {

        /**
         * Used only to construct new ImageView tiles in getView.
         */
        private final Context context;

        // references to our images (thumbnails and ids)
        private final Integer[] thumbnails = {
                R.drawable.wp_chr_01_t, R.drawable.wp_chr_02_t,
                R.drawable.wp_chr_03_t, R.drawable.wp_chr_04_t,
                R.drawable.wp_chr_05_t, R.drawable.wp_chr_06_t,
                R.drawable.wp_separator,
                R.drawable.wp_chr_07_t,
                R.drawable.wp_chr_08_t, R.drawable.wp_chr_09_t,
                R.drawable.wp_chr_10_t, R.drawable.wp_chr_11_t,
                R.drawable.wp_chr_12_t, R.drawable.wp_chr_13_t,
                R.drawable.wp_chr_14_t, R.drawable.wp_chr_15_t,
                R.drawable.wp_chr_16_t, R.drawable.wp_chr_17_t
        };

        /**
         * Parallel to thumbnails, both 18 entries long; index i here is the wallpaper saved for
         * tile i. getCount uses thumbnails.length, so if this array were shorter getItemId would
         * throw ArrayIndexOutOfBoundsException for the last tiles.
         */
        private final Integer[] ids = {
                R.drawable.wp_chr_01, R.drawable.wp_chr_02,
                R.drawable.wp_chr_03, R.drawable.wp_chr_04,
                R.drawable.wp_chr_05, R.drawable.wp_chr_06,
                R.drawable.wp_separator,
                R.drawable.wp_chr_07_t, R.drawable.wp_chr_08_t,
                R.drawable.wp_chr_09_t, R.drawable.wp_chr_10_t,
                R.drawable.wp_chr_11_t, R.drawable.wp_chr_12_t,
                R.drawable.wp_chr_13_t, R.drawable.wp_chr_14_t,
                R.drawable.wp_chr_15_t, R.drawable.wp_chr_16_t,
                R.drawable.wp_chr_17_t
        };

        public ChristmasImageAdapter(final Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            // The grid shows one tile per thumbnail, separator included, so the count here is 18.
            return thumbnails.length;
        }

        @Override
        public Object getItem(final int position) {
            // No item objects exist; the click handlers read getItemId instead.
            return null;
        }

        @Override
        public long getItemId(final int position) {
            // Returns the resource id widened to long; position 6 yields the separator drawable,
            // which the handlers never store.
            return ids[position].intValue();
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {

            // Logged at warn level on every tile bind, so it fires repeatedly while scrolling.
            Log.w("WallpaperSelector screen: ", "getView (create ChristmasImageAdapter)");

            ImageView imageView;

            // A non-null convertView is a tile this adapter built earlier, already sized and
            // padded, so only its image needs replacing.
            if (convertView == null) {  // if it's not recycled, initialize some attributes

                // Each tile is the full display width and aspect × width tall, which is
                // width²/height. A 480×800 portrait display gives aspect 0.6 and a 480×288 tile;
                // an 800×480 landscape display gives about 1.667 and roughly 800×1333.
                final int dispWidth = getWindowManager().getDefaultDisplay().getWidth();
                final int dispHeight = getWindowManager().getDefaultDisplay().getHeight();

                final float dispAspect = (float) dispWidth / dispHeight;
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(dispWidth,
                        (int) (dispAspect * dispWidth)));
                // CENTER_CROP scales the thumbnail to cover the tile and crops the overflow
                // instead of letterboxing.
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // The 8-pixel padding on each side shrinks the drawn image inside the tile but not
                // the tile size set above.
                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }

            // Set for both new and recycled tiles so a reused view never keeps the previous
            // position's picture.
            imageView.setImageResource(thumbnails[position]);

            return imageView;
        }

    }

    /**
     * ImageAdapter that takes care of the imagery and layout for the user to select a winter wallpaper.
     */
    public class WinterImageAdapter extends BaseAdapter {

        /**
         * Used only to build new tiles in getView.
         */
        private final Context context;

        // references to our images
        private final Integer[] thumbnails = {
                R.drawable.wp_win_01_t,
                R.drawable.wp_win_02_t, R.drawable.wp_win_03_t,
                R.drawable.wp_win_04_t, R.drawable.wp_win_05_t,
                R.drawable.wp_win_06_t,
                R.drawable.wp_separator,
                R.drawable.wp_win_07_t,
                R.drawable.wp_win_08_t, R.drawable.wp_win_09_t,
                R.drawable.wp_win_10_t, R.drawable.wp_win_11_t,
                R.drawable.wp_win_12_t, R.drawable.wp_win_13_t,
                R.drawable.wp_win_14_t, R.drawable.wp_win_15_t,
                R.drawable.wp_win_16_t, R.drawable.wp_win_17_t,
                R.drawable.wp_win_18_t, R.drawable.wp_win_19_t,
                R.drawable.wp_win_20_t, R.drawable.wp_win_21_t,
                R.drawable.wp_win_22_t, R.drawable.wp_win_23_t,
                R.drawable.wp_win_24_t, R.drawable.wp_win_25_t
        };

        /**
         * Parallel to the 26 winter thumbnails, separator at index 6; the two arrays must keep the
         * same order and length.
         */
        private final Integer[] ids = {
                R.drawable.wp_win_01, R.drawable.wp_win_02,
                R.drawable.wp_win_03, R.drawable.wp_win_04,
                R.drawable.wp_win_05, R.drawable.wp_win_06,
                R.drawable.wp_separator,
                R.drawable.wp_win_07_t, R.drawable.wp_win_08_t,
                R.drawable.wp_win_09_t, R.drawable.wp_win_10_t,
                R.drawable.wp_win_11_t, R.drawable.wp_win_12_t,
                R.drawable.wp_win_13_t, R.drawable.wp_win_14_t,
                R.drawable.wp_win_15_t, R.drawable.wp_win_16_t,
                R.drawable.wp_win_17_t, R.drawable.wp_win_18_t,
                R.drawable.wp_win_19_t, R.drawable.wp_win_20_t,
                R.drawable.wp_win_21_t, R.drawable.wp_win_22_t,
                R.drawable.wp_win_23_t, R.drawable.wp_win_24_t,
                R.drawable.wp_win_25_t
        };

        public WinterImageAdapter(final Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            // 26 tiles, so positions 0 to 25 reach getItemId and getView.
            return thumbnails.length;
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            // The value saved by the winter click handler, same scheme as the Christmas adapter.
            return ids[position].intValue();
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {

            Log.w("WallpaperSelector screen: ", "getView (create WinterImageAdapter)");

            ImageView imageView;

            // Sizing runs only for fresh tiles; recycled ones keep the layout params set when they
            // were created.
            if (convertView == null) {  // if it's not recycled, initialize some attributes

                final int dispWidth = getWindowManager().getDefaultDisplay().getWidth();
                final int dispHeight = getWindowManager().getDefaultDisplay().getHeight();

                // The float cast matters: integer division 480 / 800 would give 0 and make every
                // tile zero pixels tall.
                final float dispAspect = (float) dispWidth / dispHeight;
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(dispWidth,
                        (int) (dispAspect * dispWidth)));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                imageView.setPadding(8, 8, 8, 8);
            } else {
                imageView = (ImageView) convertView;
            }

            // position indexes thumbnails directly, so it must stay below getCount.
            imageView.setImageResource(thumbnails[position]);

            return imageView;
        }
    }

    /**
     * ImageAdapter that takes care of the imagery and layout for the user to select a new year's eve theme wallpaper.
     */
    public class NewYearImageAdapter extends BaseAdapter {

        /**
         * Used only to build new tiles in getView.
         */
        private final Context context;

        // references to our images
        private final Integer[] thumbnails = {
            R.drawable.wp_ny_01_t,
            R.drawable.wp_ny_02_t, R.drawable.wp_ny_03_t, R.drawable.wp_ny_04_t,
            R.drawable.wp_ny_05_t, R.drawable.wp_ny_06_t,
            R.drawable.wp_separator,
            R.drawable.wp_ny_07_t, R.drawable.wp_ny_08_t, R.drawable.wp_ny_09_t,
            R.drawable.wp_ny_10_t, R.drawable.wp_ny_11_t, R.drawable.wp_ny_12_t,
            R.drawable.wp_ny_13_t, R.drawable.wp_ny_14_t, R.drawable.wp_ny_15_t,
            R.drawable.wp_ny_16_t
        };

        /**
         * Parallel to the 17 New Year thumbnails, separator at index 6, entries 7 to 16 being
         * thumbnail drawables.
         */
        private final Integer[] ids = {
            R.drawable.wp_ny_01,
            R.drawable.wp_ny_02, R.drawable.wp_ny_03, R.drawable.wp_ny_04,
            R.drawable.wp_ny_05, R.drawable.wp_ny_06,
            R.drawable.wp_separator,
            R.drawable.wp_ny_07_t, R.drawable.wp_ny_08_t, R.drawable.wp_ny_09_t,
            R.drawable.wp_ny_10_t, R.drawable.wp_ny_11_t, R.drawable.wp_ny_12_t,
            R.drawable.wp_ny_13_t, R.drawable.wp_ny_14_t, R.drawable.wp_ny_15_t,
            R.drawable.wp_ny_16_t
        };

        public NewYearImageAdapter(final Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            // 17 tiles, positions 0 to 16.
            return thumbnails.length;
        }

        @Override
        public Object getItem(final int position) {
            return null;
        }

        @Override
        public long getItemId(final int position) {
            // The value saved by the New Year click handler.
            return ids[position].intValue();
        }

        @Override
        public View getView(final int position, View convertView,
                final ViewGroup parent) {

            Log.w("WallpaperSelector screen: ", "getView (create NewYearImageAdapter)");

            ImageView imageView;

            if (convertView == null) {  // if it's not recycled, initialize some attributes

                // Display size is read for every fresh tile, so after rotation new tiles use the
                // new dimensions while recycled ones keep their earlier size.
                final int dispWidth = getWindowManager().getDefaultDisplay().getWidth();
                final int dispHeight = getWindowManager().getDefaultDisplay().getHeight();

                final float dispAspect = (float) dispWidth / dispHeight;
                imageView = new ImageView(context);
                imageView.setLayoutParams(new GridView.LayoutParams(dispWidth,
                        (int) (dispAspect * dispWidth)));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                imageView.setPadding(8, 8, 8, 8);
            } else {
                // Reuse assumes the grid only hands back tiles this adapter created, which holds
                // because each grid has a single adapter.
                imageView = (ImageView) convertView;
            }

            // Rebinds the image on every call, new or recycled, as in the other adapters.
            imageView.setImageResource(thumbnails[position]);

            return imageView;
        }
    }

}
