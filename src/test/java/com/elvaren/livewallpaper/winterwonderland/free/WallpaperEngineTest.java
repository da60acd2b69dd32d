/*
 * Starts the live wallpaper's engine through WallpaperStart and checks what it loads and draws:
 * background, flakes, trees and frost. It also checks how it reacts to preference writes,
 * visibility, surface recreation, swipe offsets, touches, double taps and accelerometer events.
 * Each test commits a preference and asserts straight away, so the engine must reload during the
 * commit. Frame contents are checked in legacy graphics mode, where the shadow canvas records draw
 * calls as text; pixel checks use native graphics. The engine's fields, such as flakes, trees and
 * frostyBitmap, are read directly.
 */
package com.elvaren.livewallpaper.winterwonderland.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/** The engine as the system runs it, on a 320x470 screen (640 wide with the swipe). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEngineTest {
    /**
     * Robolectric gives each test a fresh application, so each engine starts from default
     * settings.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same store the settings screen writes to; a commit here stands in for a change made in
     * that screen.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(ChristmasWallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

    private static ChristmasWallpaper.SnowEngine start() throws Exception {
        // Creates the wallpaper service and attaches an engine, then casts it to SnowEngine so its
        // fields can be read.
        return (ChristmasWallpaper.SnowEngine) WallpaperStart.attach(
                WallpaperStart.createService(WallpaperStart.findWallpaper()));
    }

    private int color(int drawable) {
        Bitmap bitmap = BitmapFactory.decodeResource(app.getResources(), drawable);
        // The alpha byte is forced to 0xff, as in the matching engine checks, so an opaque or
        // RGB_565 copy still compares equal on colour alone.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) | 0xff000000;
    }

    /** What the frames drawn from now on put on the window (recorded in legacy graphics mode). */
    private static Canvas window(ChristmasWallpaper.SnowEngine snow) {
        // One lock and post gives the canvas the surface draws on; clearing its history leaves
        // only the frames drawn after this call in its description.
        Canvas canvas = snow.getSurfaceHolder().lockCanvas();
        snow.getSurfaceHolder().unlockCanvasAndPost(canvas);
        shadowOf(canvas).resetCanvasHistory();
        return canvas;
    }

    private static String drawn(Canvas canvas) {
        // Dropping the package resource prefix makes descriptions read like "wp_win_01 at
        // (-160,0)".
        return shadowOf(canvas).getDescription().replace("com.elvaren.livewallpaper.winterwonderland.free:drawable/", "");
    }

    private static Map<Snowflake, float[]> positions(ChristmasWallpaper.SnowEngine snow) {
        Map<Snowflake, float[]> at = new HashMap<>();
        // Snapshots each flake's x and y, keyed by the flake object, so the positions after later
        // frames can be compared one by one.
        for (Snowflake f : snow.flakes) at.put(f, new float[] {f.x, f.y});
        return at;
    }

    // Engine start -------------------------------------------------------------------------------

    @Test
    public void engineStartsWithTheDefaultSettings() throws Exception {
        ChristmasWallpaper.SnowEngine snow = start();
        // Defaults: wp_win_01 as background, 240 flakes, no trees, no frost bitmap, and the
        // double-tap hint toast.
        assertEquals(color(R.drawable.wp_win_01), snow.background.getPixel(5, 5) | 0xff000000);
        assertEquals(240, snow.flakes.size());
        assertTrue(snow.trees.isEmpty());
        assertNull(snow.frostyBitmap);
        assertEquals(app.getString(R.string.double_tap_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundFollowsTheChoiceTheCustomImageAndOptimisation() throws Exception {
        File picture = new File(app.getFilesDir(), "picked.png");
        // A blank 200×120 PNG in the files directory serves as the custom image.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ChristmasWallpaper.SnowEngine snow = start();
        // This write happens while the engine runs, so the background must change without a
        // restart.
        prefs.edit().putString("key_izbor_wallpapera", Integer.toString(R.drawable.wp_chr_02)).commit();
        assertEquals(color(R.drawable.wp_chr_02), snow.background.getPixel(5, 5) | 0xff000000);
        assertEquals(Bitmap.Config.ARGB_8888, snow.background.getConfig());

        prefs.edit().putBoolean("key_wp_custom_selection_enabled", true)
                .putString("picturePathResource", picture.getPath()).commit();
        // The 200×120 custom image loads at 50×30, a quarter of each side.
        assertEquals(50, snow.background.getWidth());
        assertEquals(30, snow.background.getHeight());
        assertTrue(picture.delete());
        // With the file deleted, any later change makes the engine fall back to the chosen
        // drawable, wp_chr_02.
        prefs.edit().putString("key_snow_size", "2").commit();
        assertEquals(color(R.drawable.wp_chr_02), snow.background.getPixel(5, 5) | 0xff000000);

        prefs.edit().putBoolean("key_wallpaper_optimisation", true).commit();
        // Optimisation reloads the background as RGB_565 and 90 pixels wide.
        assertEquals(Bitmap.Config.RGB_565, snow.background.getConfig());
        assertEquals(90, snow.background.getWidth());
    }

    // Frames -------------------------------------------------------------------------------------

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void framesDrawTheSceneAndMoveFlakesWhileVisibleOnly() throws Exception {
        // Trees and frost are on so that every layer appears in the frame.
        prefs.edit().putBoolean("key_show_tree", true).putBoolean("key_frosty", true).commit();
        ChristmasWallpaper.SnowEngine snow = start();
        Canvas canvas = window(snow);
        Map<Snowflake, float[]> before = positions(snow);
        WallpaperStart.frames(200);
        // Every flake's y must change over 200 frames while the wallpaper is visible.
        for (Snowflake f : snow.flakes) assertNotEquals(before.get(f)[1], f.y, 0f);
        String frames = drawn(canvas);
        int background = frames.indexOf("wp_win_01"), tree = frames.indexOf("jelka_01"),
                flake = frames.indexOf("snowflake_test_white"), frost = frames.indexOf("frosty_01_old_256");
        // The description order gives the drawing order: background, then tree, then flake, then
        // frost on top.
        assertTrue(frames, background >= 0 && background < tree && tree < flake && flake < frost);

        // Once hidden, 200 frames move no flake and draw nothing on the window.
        snow.onVisibilityChanged(false);
        canvas = window(snow);
        before = positions(snow);
        WallpaperStart.frames(200);
        for (Snowflake f : snow.flakes) assertEquals(before.get(f)[1], f.y, 0f);
        assertEquals("", drawn(canvas));
    }

    @Test
    public void aSurfaceMadeAgainGetsTheSceneBack() throws Exception {
        ChristmasWallpaper.SnowEngine snow = start();
        SurfaceHolder holder = snow.getSurfaceHolder();
        // Destroying and recreating the surface at 320×470, then showing it again, must bring back
        // the default background and all 240 flakes.
        snow.onSurfaceDestroyed(holder);
        snow.onSurfaceCreated(holder);
        snow.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 320, 470);
        snow.onVisibilityChanged(true);
        WallpaperStart.frames(100);
        assertEquals(color(R.drawable.wp_win_01), snow.background.getPixel(5, 5) | 0xff000000);
        assertEquals(240, snow.flakes.size());
    }

    // Home-screen swipe --------------------------------------------------------------------------

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void swipeShiftsBackgroundTreesAndFlakes() throws Exception {
        prefs.edit().putBoolean("key_show_tree", true).putString("key_pozicija_izbor", "1").commit();
        ChristmasWallpaper.SnowEngine snow = start();
        // Hiding stops the frame loop, so the description holds only what the offset change itself
        // draws, with one flake at x 200.
        snow.onVisibilityChanged(false);
        snow.flakes.clear();
        snow.addFlake(200, 100, 20, 5, 0);
        Canvas canvas = window(snow);
        // An xPixels of -160 shifts the scene half a page to the left.
        snow.onOffsetsChanged(0.5f, 0f, 0.5f, 0f, -160, 0);
        assertEquals(-160, snow.offsetX);
        String frame = drawn(canvas);
        assertTrue(frame, frame.contains("wp_win_01 at (-160,0)"));
        assertTrue(frame, frame.contains("jelka_01 at (8.0,245.0)"));
        // The flake at x 200 is drawn at 200 − 160 = 40, the same shift as the background.
        assertTrue(frame, frame.contains("snowflake_test_white at (40.0,"));
    }

    // Frost under the finger ---------------------------------------------------------------------

    private static void touch(ChristmasWallpaper.SnowEngine snow, int action, float x, float y) {
        // The current uptime is the event time, so successive touches follow each other in time.
        WallpaperStart.touch(snow, SystemClock.uptimeMillis(), action, x, y);
    }

    private static int frost(ChristmasWallpaper.SnowEngine snow, int x, int y) {
        // Returns the frost alpha at a point; 255 is full frost, and lower values show where it
        // has been cleared.
        return snow.frostyBitmap.getPixel(x, y) >>> 24;
    }

    @Test
    public void dragClearsTheFrostWhereTheFingerWent() throws Exception {
        prefs.edit().putBoolean("key_frosty", true).commit();
        ChristmasWallpaper.SnowEngine snow = start();
        touch(snow, MotionEvent.ACTION_DOWN, 60, 200);
        snow.drawFrame();
        // A press alone leaves the frost under the finger at full alpha.
        assertEquals(255, frost(snow, 60, 200));

        touch(snow, MotionEvent.ACTION_MOVE, 60, 200);
        snow.drawFrame();
        // Moving across the same point clears it to an alpha below 64.
        assertTrue(frost(snow, 60, 200) < 64);

        snow.onOffsetsChanged(0.5f, 0f, 0.5f, 0f, -160, 0);
        touch(snow, MotionEvent.ACTION_MOVE, 60, 300);
        snow.drawFrame();
        // With the page shifted by -160, screen x 60 is x 220 in the 640-wide frost bitmap, and
        // only that spot is cleared.
        assertTrue(frost(snow, 220, 300) < 64);
        assertEquals(255, frost(snow, 60, 300));
    }

    @Test
    public void withoutSwipeTheFrostClearsUnderTheFinger() throws Exception {
        // With swipe off, the frost is drawn by calling the private drawFrosty through reflection
        // onto a bitmap the size of the screen.
        prefs.edit().putBoolean("key_swipe_title", false).putBoolean("key_frosty", true).commit();
        ChristmasWallpaper.SnowEngine snow = start();
        touch(snow, MotionEvent.ACTION_MOVE, 60, 200);
        Bitmap screen = Bitmap.createBitmap(snow.screenWidth, snow.screenHeight, Bitmap.Config.ARGB_8888);
        Method drawFrosty = ChristmasWallpaper.SnowEngine.class.getDeclaredMethod("drawFrosty", Canvas.class);
        drawFrosty.setAccessible(true);
        drawFrosty.invoke(snow, new Canvas(screen));
        int under = screen.getPixel(60, 200) >>> 24, beside = screen.getPixel(120, 200) >>> 24;
        // The cleared spot under the finger must end up more transparent than the frost 60 pixels
        // beside it.
        assertTrue(under + " under the finger, " + beside + " beside it", under < beside);
    }

    // Double tap ---------------------------------------------------------------------------------

    @Test
    public void doubleTapOpensTheSettings() throws Exception {
        ChristmasWallpaper.SnowEngine snow = start();
        touch(snow, MotionEvent.ACTION_DOWN, 100, 100);
        touch(snow, MotionEvent.ACTION_UP, 100, 100);
        // A single tap followed by 400 frames starts nothing.
        WallpaperStart.frames(400);
        assertNull(shadowOf(app).getNextStartedActivity());

        WallpaperStart.doubleTap(snow, 100, 100);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ChristmasWallpaperSettings.class.getName(), started.getComponent().getClassName());
        // The settings are started from the wallpaper's non-activity context, which Android allows
        // only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // Tilt ---------------------------------------------------------------------------------------

    @Test
    public void tiltMovesFlakesWhenParallaxIsOn() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the engine starts, so the engine can register for it.
        shadowOf(sensors).addSensor(accelerometer);
        ChristmasWallpaper.SnowEngine snow = start();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {2f, 0f, 9.8f}).build());
        assertTrue(shadowOf(sensors).hasListener(snow));

        Map<Snowflake, float[]> before = positions(snow);
        snow.updateFlakes();
        for (Snowflake f : snow.flakes) {
            // A flake that has just gone back to its start has its x reset, so it is skipped.
            if (f.y == f.startY) continue;
            // With parallax on, x grows by the flake's drift plus 1.5 × (size / 4).
            assertEquals(before.get(f)[0] + f.driftSpeed + 1.5f * (f.size / 4), f.x, 0.001f);
        }

        // Turning parallax off leaves the drift alone as the change in x.
        prefs.edit().putBoolean("key_parallax_enabled", false).commit();
        before = positions(snow);
        snow.updateFlakes();
        for (Snowflake f : snow.flakes) {
            if (f.y == f.startY) continue;
            assertEquals(before.get(f)[0] + f.driftSpeed, f.x, 0.001f);
        }
    }

    // Settings changes reload the engine ---------------------------------------------------------

    @Test
    public void anySettingsChangeReloadsTheEngine() throws Exception {
        ChristmasWallpaper.SnowEngine snow = start();
        int loads = snow.preferenceChangeCount;
        prefs.edit().putString("key_snow_density", "1").commit();
        // Each committed change bumps preferenceChangeCount by exactly one, and density 1 reloads
        // to 79 flakes.
        assertEquals(loads + 1, snow.preferenceChangeCount);
        assertEquals(79, snow.flakes.size());
        prefs.edit().putString("key_flake_type", "3").commit();
        // Flake type 3 loads the candy cane bitmap.
        assertEquals(color(R.drawable.candy_cane), snow.flakeBitmap.getPixel(8, 8) | 0xff000000);
    }

    // Rules for flakes, trees and frost -----------------------------------------------------------

    @Test
    public void flakeCountFollowsDensity() throws Exception {
        ChristmasWallpaper.SnowEngine snow = start();
        // Flake counts for densities 1 to 5; the default of 240 is density 3.
        int[] counts = {79, 135, 240, 420, 720};
        for (int density = 1; density <= 5; density++) {
            prefs.edit().putString("key_snow_density", Integer.toString(density)).commit();
            assertEquals("density " + density, counts[density - 1], snow.flakes.size());
        }
    }

    /** size, speed, wind, type, fixed size; then the flakes' size, fall speed and drift. */
    @Test
    public void flakeSizeSpeedAndDriftFollowSizeSpeedWindAndType() throws Exception {
        ChristmasWallpaper.SnowEngine snow = start();
        // For example, the first row is size 3, speed 3, wind 3 and type 1, which gives every
        // flake size 13, fall speed 5 and a drift of magnitude 2.
        int[][] cases = {{3, 3, 3, 1, 13, 5, 2}, {5, 5, 5, 2, 23, 10, 15}, {1, 1, 4, 1, 6, 2, 2},
                {3, 3, 1, 3, 26, 5, 0}, {2, 4, 2, 7, 19, 4, 1}};
        for (int[] c : cases) {
            prefs.edit().putBoolean("key_flake_fixsize", true).putString("key_snow_size", "" + c[0])
                    .putString("key_snow_speed", "" + c[1]).putString("key_brzina_vjetra", "" + c[2])
                    .putString("key_flake_type", "" + c[3]).commit();
            for (Snowflake f : snow.flakes) {
                String at = Arrays.toString(c);
                assertEquals(at, c[4], f.size);
                assertEquals(at, c[5], f.fallSpeed);
                assertEquals(at, c[6], Math.abs(f.driftSpeed));
                // Flakes that start left of the screen never drift left, and those that start past
                // its right edge never drift right.
                if (f.startX < 0) assertTrue(at, f.driftSpeed >= 0);
                if (f.startX >= snow.screenWidth) assertTrue(at, f.driftSpeed <= 0);
            }
        }
        prefs.edit().putBoolean("key_flake_fixsize", false).putString("key_flake_type", "1").commit();
        // Without a fixed size, type 1 flakes vary between sizes 4 and 13.
        for (Snowflake f : snow.flakes) assertTrue(f.size >= 4 && f.size <= 13);
    }

    private static List<int[]> trees(ChristmasWallpaper.SnowEngine snow) {
        List<int[]> rects = new ArrayList<>();
        for (SpriteRect s : snow.trees) {
            // Each tree becomes left, top, width, height and kind, and the list is sorted by left.
            rects.add(new int[] {(int) s.bounds.left, (int) s.bounds.top, (int) s.bounds.width(), (int) s.bounds.height(), s.kind});
        }
        rects.sort((a, b) -> a[0] - b[0]);
        return rects;
    }

    private void treeSettings(String size, String style, String count, String position) {
        prefs.edit().putBoolean("key_show_tree", true).putString("key_tree_velicina_izbor", size)
                .putString("key_izbor_tree", style).putString("key_tree_number", count)
                .putString("key_pozicija_izbor", position).commit();
    }

    @Test
    public void treeRectanglesFollowSizeStyleCountAndPosition() throws Exception {
        ChristmasWallpaper.SnowEngine snow = start();
        int[] heights = {94, 164, 235, 329, 423};
        for (int size = 1; size <= 5; size++) {
            treeSettings("" + size, "1", "1", "3");
            int[] tree = trees(snow).get(0);
            int height = heights[size - 1];
            // Each tree sinks 10 pixels below the bottom and is 30/40 as wide as it is tall; size
            // 3, for example, is 235 high with top 470 − 235 + 10 = 245 and width 176.
            assertArrayEquals(new int[] {0, 470 - height + 10, (int) (height / 40.0 * 30), height, 1}, tree);
        }
        int[][] styles = {{2, 117}, {3, 235}};
        for (int[] style : styles) {
            treeSettings("3", "" + style[0], "1", "3");
            // At height 235, style 2 is 117 wide (20/40 of the height) and style 3 is 235 wide
            // (40/40).
            assertArrayEquals(new int[] {0, 245, style[1], 235, style[0]}, trees(snow).get(0));
        }
        // Size 6 with style 4 and five trees gives trees of mixed height and kind; each must keep
        // its kind's width ratio to within one pixel.
        treeSettings("6", "4", "5", "3");
        int[] widths = {0, 30, 20, 40};
        for (int[] tree : trees(snow)) {
            assertTrue(tree[3] >= 47 && tree[3] <= 423);
            assertEquals(tree[3] * widths[tree[4]] / 40, tree[2], 1);
        }
        // The left edges of three trees for each position setting; position 4 reaches 552, past
        // the 320-pixel screen into the swipe width.
        int[][] positions = {{1, 144, 250, 356}, {2, 0, 213, 426}, {3, 0, 213, 426}, {4, 0, 276, 552}};
        for (int[] position : positions) {
            treeSettings("3", "1", "3", "" + position[0]);
            List<int[]> three = trees(snow);
            for (int i = 0; i < 3; i++) assertEquals("position " + position[0], position[i + 1], three.get(i)[0]);
        }
        treeSettings("3", "1", "1", "1");
        // A single tree sits at x 232 with position 1 and at x 180 with position 2.
        assertEquals(232, trees(snow).get(0)[0]);
        treeSettings("3", "1", "1", "2");
        assertEquals(180, trees(snow).get(0)[0]);
        prefs.edit().putBoolean("key_show_tree", false).commit();
        assertTrue(snow.trees.isEmpty());
    }

    @Test
    public void frostRadiusFollowsFingerSize() throws Exception {
        ChristmasWallpaper.SnowEngine snow = start();
        int[] radii = {5, 10, 18, 23, 28};
        for (int finger = 1; finger <= 5; finger++) {
            prefs.edit().putBoolean("key_frosty", true).putString("key_frosty_finger_size", "" + finger).commit();
            // Finger sizes 1 to 5 give frost radii of 5, 10, 18, 23 and 28.
            assertEquals("finger " + finger, radii[finger - 1], snow.frostyRadius);
        }
        // The frost bitmap is 640×470: the full swipe width and the screen height.
        assertEquals(640, snow.frostyBitmap.getWidth());
        assertEquals(470, snow.frostyBitmap.getHeight());
    }

    @Test
    public void flakesBelowTheScreenGoBackToTheirStart() throws Exception {
        ChristmasWallpaper.SnowEngine snow = start();
        // Follows the lowest flake, which should be the first to leave the screen.
        Snowflake flake = Collections.max(snow.flakes, (a, b) -> Float.compare(a.y, b.y));
        boolean reset = false;
        for (int i = 0; i < 200 && !reset; i++) {
            snow.updateFlakes();
            assertTrue(flake.y < snow.screenHeight);
            // A flake counts as reset only after the first step, once both x and y are back at its
            // start; up to 200 steps are allowed, and y must never reach the screen height.
            reset = i > 0 && flake.y == flake.startY && flake.x == flake.startX;
        }
        assertTrue(reset);
    }
}
