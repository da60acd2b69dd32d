/*
 * Drives the wallpaper's settings screen the way a user would: clicking preferences, picking list
 * entries, returning activity results and firing scheduled alarms. Each test then checks the
 * shared preferences, toasts, started intents and alarm manager state that result. Every test
 * opens the screen with open(), which looks up the activity named in the wallpaper's metadata. The
 * click and choose helpers idle the main looper, so work the screen posts has run before any
 * assertion. Alarms are told apart by the receiver class in their pending intent, and firing them
 * runs the receivers against the same preference store the screen writes.
 */
package com.elvaren.livewallpaper.winterwonderland.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperInfo;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Robolectric gives each test a fresh application, so every test starts with an empty
     * preference store and no scheduled alarms.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store the screen and its receivers write to, under the wallpaper's own name; most
     * assertions read their results from here.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(ChristmasWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

    /** Opens the settings screen as the wallpaper picker does: the settingsActivity of res/xml/christmas. */
    private ChristmasWallpaperSettings open() throws Exception {
        // The activity class comes from the wallpaper's metadata rather than a literal, so the
        // tests fail if that metadata names another settings activity.
        WallpaperInfo info = new WallpaperInfo(app, WallpaperStart.findWallpaper());
        Intent intent = new Intent().setClassName(app, info.getSettingsActivity());
        // setup() runs the activity through create, start and resume, so the preference screen and
        // its listeners exist before the test clicks anything.
        return Robolectric.buildActivity(ChristmasWallpaperSettings.class, intent).setup().get();
    }

    private static void click(ChristmasWallpaperSettings settings, String key) {
        // performClick goes through the preference's normal click path, so a checkbox toggles and
        // stores its value and any click listener runs.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        // Without idling, work the click posts to the main looper would not have run when the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The user opens the list's dialog and picks the entry with that value. */
    private static void choose(ChristmasWallpaperSettings settings, String key, String value) {
        ListPreference list = (ListPreference) settings.findPreference(key);
        list.performClick(settings.getPreferenceScreen());
        // The list dialog's ListView holds one row per entry, in the same order as the entry
        // values.
        ListView items = ((AlertDialog) list.getDialog()).getListView();
        int index = list.findIndexOfValue(value);
        // The value's index in the entries is used as both the position and the id, so the
        // dialog's click listener treats it as a tap on that row.
        items.performItemClick(null, index, index);
        // The pick posts the dialog's dismissal to its decor view, which runs no posts here.
        list.getDialog().dismiss();
        ShadowLooper.idleMainLooper();
        // This fails if the value is not one of the list's entry values, or if the pick never
        // reached the preference.
        assertEquals(value, list.getValue());
    }

    private static ShadowAlarmManager alarms(Context context) {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the first scheduled alarm whose pending intent targets the given receiver class, or
     * null when none does; tests use the null to prove that an alarm was cancelled.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmFor(Context context, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms(context).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private static Intent nextStarted(Activity activity) {
        // Each call removes the intent it returns from the shadow's queue, so repeated calls walk
        // through the started activities in order.
        return shadowOf(activity).getNextStartedActivity();
    }

    // Opening the screen -------------------------------------------------------------------------

    @Test
    public void opensWithEveryPreferenceAndParallaxOffWithoutAccelerometer() throws Exception {
        ChristmasWallpaperSettings settings = open();
        for (String key : Arrays.asList("key_izbor_wallpapera", "key_wp_custom_selection", "key_wp_custom_selection_enabled",
                "key_wallpaper_changing", "key_changing_intervala", "key_changing_category", "key_snow_density",
                "key_snow_speed", "key_brzina_vjetra", "key_snow_size", "key_flake_fixsize", "key_flake_type",
                "key_show_tree", "key_tree_number", "key_tree_velicina_izbor", "key_izbor_tree", "key_pozicija_izbor",
                "key_frosty", "key_changing_frosty", "key_frosty_strength", "key_frosty_finger_size", "key_freeze_now",
                "key_parallax_enabled", "key_wallpaper_optimisation", "key_other_images_optimisation",
                "key_help_optimisation", "key_default_settings", "key_rate_it", "key_share_it", "key_help",
                "key_get_full_version")) {
            assertNotNull(key, settings.findPreference(key));
        }
        // Robolectric's sensor manager reports no accelerometer unless one is added, so this is
        // the case without the sensor.
        CheckBoxPreference parallax = (CheckBoxPreference) settings.findPreference("key_parallax_enabled");
        assertFalse(parallax.isChecked());
        assertFalse(parallax.isEnabled());
        assertEquals(app.getString(R.string.parallax_enabled_summary), parallax.getSummary());
        // The default passed here is true, so reading false proves the screen wrote false and did
        // not just leave the key unset.
        assertFalse(prefs.getBoolean("key_parallax_enabled", true));
    }

    @Test
    public void parallaxStaysOnWithAccelerometer() throws Exception {
        // The sensor has to be registered before open(), because the parallax checkbox is set up
        // when the screen is created.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        CheckBoxPreference parallax = (CheckBoxPreference) open().findPreference("key_parallax_enabled");
        assertTrue(parallax.isChecked());
        assertTrue(parallax.isEnabled());
        // With the sensor present, the explanatory summary shown in the no-sensor case is not set.
        assertNull(parallax.getSummary());
    }

    // Choosing a wallpaper -----------------------------------------------------------------------

    private WallpaperSelector selector() throws Exception {
        ChristmasWallpaperSettings settings = open();
        // Clicking the wallpaper choice starts WallpaperSelector; the selector is then built from
        // that same intent, so it sees whatever extras the screen sent.
        click(settings, "key_izbor_wallpapera");
        Intent intent = nextStarted(settings);
        assertEquals(WallpaperSelector.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WallpaperSelector.class, intent).setup().get();
    }

    private static void pick(WallpaperSelector selector, int grid, int position) {
        GridView view = selector.findViewById(grid);
        // The adapter's id for the position is passed as well, so an item click listener that
        // reads the id gets the real one.
        view.performItemClick(null, position, view.getAdapter().getItemId(position));
    }

    @Test
    public void chooseWallpaperStoresThePickAndCloses() throws Exception {
        WallpaperSelector selector = selector();
        pick(selector, R.id.winterView, 2);
        // Position 2 of the winter grid is its third picture, wp_win_03, and the pick is stored as
        // the decimal string of the drawable id.
        assertEquals(Integer.toString(R.drawable.wp_win_03), prefs.getString("key_izbor_wallpapera", null));
        assertEquals(app.getString(R.string.wallpaper_set_message), ShadowToast.getTextOfLatestToast());
        assertTrue(selector.isFinishing());
    }

    @Test
    public void eachTabHasItsWallpapersTheSeparatorAndFullVersionOnesBehindIt() throws Exception {
        // Each row gives the tab's grid, the drawable at position 0, the drawable just past the
        // separator and the grid's item count; the winter tab, for example, holds 26 items.
        int[][] tabs = {
                {R.id.christmasView, R.drawable.wp_chr_01, R.drawable.wp_chr_07_t, 18},
                {R.id.winterView, R.drawable.wp_win_01, R.drawable.wp_win_07_t, 26},
                {R.id.newYearView, R.drawable.wp_ny_01, R.drawable.wp_ny_07_t, 17}};
        WallpaperSelector selector = selector();
        android.widget.TabHost host = selector.findViewById(android.R.id.tabhost);
        String[] names = {"Christmas", "Winter", "New Year"};
        for (int t = 0; t < tabs.length; t++) {
            int[] tab = tabs[t];
            host.setCurrentTab(t);
            assertEquals(names[t], host.getCurrentTabTag());
            // Clearing preferences and toasts for each tab means the separator check below cannot
            // see a pick or toast left by the previous tab.
            prefs.edit().clear().commit();
            ShadowToast.reset();
            GridView view = selector.findViewById(tab[0]);
            assertEquals(tab[3], view.getAdapter().getCount());

            // Tapping the separator itself stores nothing and shows no toast.
            pick(selector, tab[0], WallpaperSelector.pozicijaSeparatora);
            assertFalse(prefs.contains("key_izbor_wallpapera"));
            assertEquals(0, ShadowToast.shownToastCount());

            pick(selector, tab[0], 0);
            assertEquals(Integer.toString(tab[1]), prefs.getString("key_izbor_wallpapera", null));
            assertEquals(app.getString(R.string.wallpaper_set_message), ShadowToast.getTextOfLatestToast());

            // The first item after the separator is a thumbnail (_t) drawable; it is still stored,
            // but with the full-version message instead of the usual one.
            pick(selector, tab[0], WallpaperSelector.pozicijaSeparatora + 1);
            assertEquals(Integer.toString(tab[2]), prefs.getString("key_izbor_wallpapera", null));
            assertEquals(app.getString(R.string.wallpaper_in_full_version_message), ShadowToast.getTextOfLatestToast());
        }
    }

    // Custom image -------------------------------------------------------------------------------

    /**
     * Stands for the gallery's media provider: one image row with its file path; for "gone" no
     * cursor, for "empty" no row, for "other" no path column.
     */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String id = uri.getLastPathSegment();
            if (id.equals("gone")) return null;
            // For "other" the cursor has only a title column, so the requested path column is
            // absent; otherwise its columns are whatever projection the caller asked for.
            MatrixCursor cursor = new MatrixCursor(id.equals("other") ? new String[] {"title"} : projection);
            // The single value is the path built from the URI's last segment, so an id of 42 gives
            // "/sdcard/DCIM/42.jpg".
            if (!id.equals("empty")) cursor.addRow(new Object[] {"/sdcard/DCIM/" + id + ".jpg"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void customImageAsksTheGalleryAndStoresThePath() throws Exception {
        // Registering Gallery under the media store's authority routes the screen's query for the
        // picked image URI to this provider.
        Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
        ChristmasWallpaperSettings settings = open();
        click(settings, "key_wp_custom_selection");
        Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());

        // A cancelled pick with no data must leave the stored path untouched, which here means
        // absent.
        shadowOf(settings).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.contains("picturePathResource"));

        Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42");
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals("/sdcard/DCIM/42.jpg", prefs.getString("picturePathResource", null));

        // A missing cursor, an empty cursor and a cursor without the path column must each keep
        // the path stored by the earlier good pick.
        for (String id : new String[] {"gone", "empty", "other"}) {
            image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
            assertEquals(id, "/sdcard/DCIM/42.jpg", prefs.getString("picturePathResource", null));
        }
    }

    // Wallpaper rotation -------------------------------------------------------------------------

    @Test
    public void rotationSchedulesAnAlarmThatStoresARandomWallpaper() throws Exception {
        ChristmasWallpaperSettings settings = open();
        // The category is chosen before rotation is switched on, so the alarm fired below draws
        // from the winter table.
        choose(settings, "key_changing_category", "Winter");
        click(settings, "key_wallpaper_changing");
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(settings, AlarmReceiver.class);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // The interval list was never touched, so the alarm uses the fifteen-minute default.
        assertEquals(ChristmasWallpaperSettings.INTERVAL_FIFTEEN_MINUTES, alarm.interval);

        // Firing the shadow alarm delivers its intent to AlarmReceiver, which stores a new
        // wallpaper id.
        alarms(settings).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        String stored = prefs.getString("key_izbor_wallpapera", null);
        // The stored id must belong to the winter table: wp_win_01, wp_win_02, then the thumbnails
        // up to wp_win_25_t.
        assertTrue(stored, table("win", 25).contains(Integer.parseInt(stored)));

        // A second click unchecks rotation, and the receiver's alarm must then be gone.
        click(settings, "key_wallpaper_changing");
        assertNull(alarmFor(settings, AlarmReceiver.class));
    }

    @Test
    public void intervalAndCategoryChangesRescheduleOnlyWhileRotationIsOn() throws Exception {
        ChristmasWallpaperSettings settings = open();
        // With rotation still off, changing the interval must not schedule anything.
        choose(settings, "key_changing_intervala", "INTERVAL_DAY");
        assertNull(alarmFor(settings, AlarmReceiver.class));

        click(settings, "key_wallpaper_changing");
        choose(settings, "key_changing_intervala", "INTERVAL_HALF_DAY");
        assertEquals(ChristmasWallpaperSettings.INTERVAL_HALF_DAY, alarmFor(settings, AlarmReceiver.class).interval);
        // Emptying the shadow's list means the next assertion can pass only if the category change
        // scheduled a fresh alarm, which keeps the half-day interval.
        alarms(settings).getScheduledAlarms().clear();
        choose(settings, "key_changing_category", "New Year");
        assertEquals(ChristmasWallpaperSettings.INTERVAL_HALF_DAY, alarmFor(settings, AlarmReceiver.class).interval);

        // The new screen reads rotation as stored on, so this click turns it off and cancels the
        // alarm; the interval and category changes after it must then schedule nothing.
        settings = open();
        click(settings, "key_wallpaper_changing");
        choose(settings, "key_changing_intervala", "INTERVAL_HOUR");
        choose(settings, "key_changing_category", "Winter");
        assertNull(alarmFor(settings, AlarmReceiver.class));
    }

    // Frost timer --------------------------------------------------------------------------------

    @Test
    public void frostTimerSchedulesAnAlarmThatFlipsTheFrostFlagAndBringsTheFrostBack() throws Exception {
        ChristmasWallpaperSettings settings = open();
        click(settings, "key_frosty");
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(settings, AlarmReceiverFrosty.class);
        // The frost timer defaults to an hourly interval.
        assertEquals(ChristmasWallpaperSettings.INTERVAL_HOUR, alarm.interval);

        // A running engine is needed so that the frost flag's effect on its bitmap can be
        // observed.
        ChristmasWallpaper.SnowEngine snow = (ChristmasWallpaper.SnowEngine) WallpaperStart.attach(
                WallpaperStart.createService(WallpaperStart.findWallpaper()));
        android.graphics.Bitmap frost = snow.frostyBitmap;
        alarms(settings).fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // The first firing sets frosty_screen and gives the engine a new, non-null frost bitmap.
        assertTrue(prefs.getBoolean("frosty_screen", false));
        assertNotSame(frost, snow.frostyBitmap);
        assertNotNull(snow.frostyBitmap);
        // The alarm is looked up again before the second firing, which turns frosty_screen back
        // off.
        alarms(settings).fireAlarm(alarmFor(settings, AlarmReceiverFrosty.class));
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean("frosty_screen", true));

        choose(settings, "key_changing_frosty", "INTERVAL_HALF_HOUR");
        // While the frost timer is on, changing its interval reschedules its alarm.
        assertEquals(ChristmasWallpaperSettings.INTERVAL_HALF_HOUR, alarmFor(settings, AlarmReceiverFrosty.class).interval);
        click(settings, "key_frosty");
        // Turning frost off cancels the alarm, and a later interval change must not bring it back.
        assertNull(alarmFor(settings, AlarmReceiverFrosty.class));
        choose(settings, "key_changing_frosty", "INTERVAL_DAY");
        assertNull(alarmFor(settings, AlarmReceiverFrosty.class));
    }

    @Test
    public void intervalNamesAndTheirFallback() throws Exception {
        ChristmasWallpaperSettings settings = open();
        click(settings, "key_frosty");
        String[] names = {"INTERVAL_FIFTEEN_MINUTES", "INTERVAL_HALF_HOUR", "INTERVAL_DAY", "INTERVAL_HALF_DAY"};
        // Fifteen minutes is 15 × 60 000 = 900 000 ms, half an hour is 1 800 000, a day is 86 400
        // 000 and half a day is 43 200 000.
        long[] millis = {900000L, 1800000L, 86400000L, 43200000L};
        for (int i = 0; i < names.length; i++) {
            choose(settings, "key_changing_frosty", names[i]);
            assertEquals(names[i], millis[i], alarmFor(settings, AlarmReceiverFrosty.class).interval);
        }
        // A stored name that the list does not offer falls back to fifteen minutes.
        prefs.edit().putString("key_changing_intervala", "INTERVAL_WEEK").commit();
        // Switching rotation on makes the screen read the stored interval name, which is not one
        // of the list's values.
        click(settings, "key_wallpaper_changing");
        assertEquals(900000L, alarmFor(settings, AlarmReceiver.class).interval);
    }

    // AlarmReceiver's tables ---------------------------------------------------------------------

    private static Set<Integer> ids(int... ids) {
        Set<Integer> set = new HashSet<>();
        for (int id : ids) set.add(id);
        return set;
    }

    /** A category's table: its first two full pictures, then thumbnails. */
    private static Set<Integer> table(String category, int count) throws Exception {
        Set<Integer> set = new HashSet<>();
        for (int i = 1; i <= count; i++) {
            // Names are built by reflection on R.drawable; table("win", 25) gives wp_win_01,
            // wp_win_02, wp_win_03_t up to wp_win_25_t, and any missing name throws and fails the
            // test.
            set.add(R.drawable.class.getField(String.format("wp_%s_%02d%s", category, i, i <= 2 ? "" : "_t")).getInt(null));
        }
        return set;
    }

    private Set<Integer> draws(String category, int times) {
        prefs.edit().putString("key_changing_category", category).commit();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < times; i++) {
            // The receiver is called directly, without the alarm manager, so each call is one draw
            // read from the store straight after.
            new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class));
            seen.add(Integer.parseInt(prefs.getString("key_izbor_wallpapera", null)));
        }
        return seen;
    }

    @Test
    public void alarmReceiverDrawsFromTheChosenCategoryTable() throws Exception {
        // Equality needs every entry drawn and nothing else; with 800 draws over 25 winter
        // entries, the chance of missing a given one is (24/25)^800, about e^-33.
        assertEquals(table("chr", 17), draws("Christmas", 600));
        assertEquals(table("win", 25), draws("Winter", 800));
        assertEquals(table("ny", 16), draws("New Year", 600));
        Set<Integer> all = new HashSet<>(table("chr", 17));
        all.addAll(table("win", 25));
        all.addAll(table("ny", 16));
        // The random category must draw from the union of all three tables: 17 + 25 + 16 = 58 ids
        // over 3000 draws.
        Set<Integer> random = draws("Random", 3000);
        assertTrue(all.containsAll(random));
        assertEquals(all, random);
        // A category that is not in the list stores the value 1.
        assertEquals(ids(1), draws("Spring", 1));
    }

    // Freeze now ---------------------------------------------------------------------------------

    @Test
    public void freezeNowFlipsItsFlagToastsAndBringsTheFrostBack() throws Exception {
        // Frost is switched on before the engine starts, so it already has a frost bitmap for the
        // freeze to replace.
        prefs.edit().putBoolean("key_frosty", true).commit();
        ChristmasWallpaper.SnowEngine snow = (ChristmasWallpaper.SnowEngine) WallpaperStart.attach(
                WallpaperStart.createService(WallpaperStart.findWallpaper()));
        ChristmasWallpaperSettings settings = open();
        android.graphics.Bitmap frost = snow.frostyBitmap;
        click(settings, "key_freeze_now");
        assertTrue(prefs.getBoolean("key_freeze_now", false));
        // Freezing gives the running engine a new frost bitmap and shows the freezing toast.
        assertNotSame(frost, snow.frostyBitmap);
        assertEquals(app.getString(R.string.window_is_freezing_message), ShadowToast.getTextOfLatestToast());
        // A second click clears the freeze flag again.
        click(settings, "key_freeze_now");
        assertFalse(prefs.getBoolean("key_freeze_now", true));
    }

    // Default settings ---------------------------------------------------------------------------

    @Test
    public void defaultSettingsOkClearsAllButItsFlagCancelsAlarmsAndCloses() throws Exception {
        ChristmasWallpaperSettings settings = open();
        click(settings, "key_wallpaper_changing");
        click(settings, "key_frosty");
        // The density is written straight to the store, so the dialog's answer can be checked
        // against it.
        prefs.edit().putString("key_snow_density", "5").commit();

        click(settings, "key_default_settings");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button keeps everything: the density, both alarms (rotation and frost) and
        // the open screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("5", prefs.getString("key_snow_density", null));
        assertEquals(2, alarms(settings).getScheduledAlarms().size());
        assertFalse(settings.isFinishing());

        click(settings, "key_default_settings");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button leaves only key_default_settings, set to true, cancels both alarms,
        // toasts and closes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, prefs.getAll().size());
        assertTrue(prefs.getBoolean("key_default_settings", false));
        assertTrue(alarms(settings).getScheduledAlarms().isEmpty());
        assertEquals(app.getString(R.string.alert_dialog_default_settings_confirmation), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isFinishing());
    }

    // Store pages and share ----------------------------------------------------------------------

    @Test
    public void rateFullVersionAndShareOpenTheirPages() throws Exception {
        ChristmasWallpaperSettings settings = open();
        click(settings, "key_rate_it");
        Intent rate = nextStarted(settings);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate page's URI ends with this app's package as its id.
        assertTrue(rate.getDataString().endsWith("id=" + app.getPackageName()));

        click(settings, "key_get_full_version");
        Intent full = nextStarted(settings);
        assertEquals(Intent.ACTION_VIEW, full.getAction());
        // The full-version page opens a different URI from the rate page.
        assertNotEquals(rate.getData(), full.getData());

        click(settings, "key_share_it");
        Intent chooser = nextStarted(settings);
        // Sharing is wrapped in a chooser; the real ACTION_SEND intent is the chooser's
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_subject_line), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(app.getString(R.string.share_message_body), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Help screens -------------------------------------------------------------------------------

    @Test
    public void helpOpensHelpScreenWhoseButtonOpensOptimisationHelp() throws Exception {
        ChristmasWallpaperSettings settings = open();
        click(settings, "key_help");
        Intent help = nextStarted(settings);
        assertEquals(HelpScreen.class.getName(), help.getComponent().getClassName());
        // The help screen is built from the started intent so that its button can be clicked for
        // real.
        HelpScreen screen = Robolectric.buildActivity(HelpScreen.class, help).setup().get();
        screen.findViewById(R.id.button_help_on_optimisation).performClick();
        Intent optimisation = nextStarted(screen);
        assertEquals(HelpOptimisationScreen.class.getName(), optimisation.getComponent().getClassName());
        // Building the optimisation help activity checks only that it sets up without throwing.
        Robolectric.buildActivity(HelpOptimisationScreen.class, optimisation).setup();

        // The settings entry opens the same optimisation help directly.
        click(settings, "key_help_optimisation");
        assertEquals(HelpOptimisationScreen.class.getName(), nextStarted(settings).getComponent().getClassName());
    }

    // Ad row -------------------------------------------------------------------------------------

    @Test
    public void adRowShowsTheBannerUnderItsTitle() throws Exception {
        ChristmasWallpaperSettings settings = open();
        ListView list = settings.getListView();
        Preference ad = null;
        // Walks the screen's flat adapter for the AdPreference row; if there are several, the last
        // one is used.
        for (int i = 0; i < settings.getPreferenceScreen().getRootAdapter().getCount(); i++) {
            Object item = settings.getPreferenceScreen().getRootAdapter().getItem(i);
            if (item instanceof AdPreference) ad = (Preference) item;
        }
        // With no view to recycle, getView inflates a fresh row for the list.
        ViewGroup row = (ViewGroup) ad.getView(null, list);
        // The row is measured exactly 320 wide with unbounded height and then laid out, so widths
        // and positions below are real values and not zero.
        row.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        row.layout(0, 0, 320, row.getMeasuredHeight());
        // The banner is expected to be the row's last child.
        View banner = row.getChildAt(row.getChildCount() - 1);
        android.widget.TextView title = row.findViewById(android.R.id.title);
        assertTrue(banner instanceof AdView);
        assertEquals(app.getString(R.string.free_app_title), title.getText().toString());
        assertTrue(title.getWidth() > 0);
        // The banner starts at or below the bottom of the title's container, so it sits under the
        // title.
        assertTrue(banner.getTop() >= ((View) title.getParent()).getBottom());
    }

    // Change count -------------------------------------------------------------------------------

    private int storedCount() throws Exception {
        // The count is the first byte of the app-private file; read() returns -1 if the file is
        // empty.
        try (FileInputStream in = app.openFileInput("winter_wonderland_settings")) {
            return in.read();
        }
    }

    @Test
    public void eachChangeInFrontAddsOneToTheStoredCount() throws Exception {
        // The controller is kept so the screen can be paused later; no intent is needed here.
        org.robolectric.android.controller.ActivityController<ChristmasWallpaperSettings> controller =
                Robolectric.buildActivity(ChristmasWallpaperSettings.class).setup();
        ChristmasWallpaperSettings settings = controller.get();
        click(settings, "key_show_tree");
        // Each change made through the front screen adds one to the count: the checkbox brings it
        // to 1, and the list pick to 2.
        assertEquals(1, storedCount());
        choose(settings, "key_tree_number", "3");
        assertEquals(2, storedCount());

        // Once paused, the screen no longer counts, so a direct store write leaves the count at 2.
        controller.pause();
        prefs.edit().putString("key_tree_number", "4").commit();
        assertEquals(2, storedCount());
    }
}
