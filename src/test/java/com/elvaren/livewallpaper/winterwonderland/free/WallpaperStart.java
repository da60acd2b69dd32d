/*
 * Drives the wallpaper through its life under Robolectric, doing the part the live-wallpaper
 * picker and home screen would do. findWallpaper and createService locate and start the service,
 * and attach hands back an engine already drawing into the ImageReader kept in window. frames,
 * touch and doubleTap then feed that engine looper time and gestures. The test reads the
 * SnowEngine's fields directly to report flakes falling, page offsets, the settings launched by a
 * double tap, and frost cleared by a drag.
 */
package com.elvaren.livewallpaper.winterwonderland.free;

import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part that Android's live-wallpaper picker and home screen do, with
 * Robolectric as Android. Run it with: mvn -q test -Dtest=WallpaperStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperStart {
    /** The pixels of the last attached engine's window. */
    static ImageReader window;

    /** The picker's look-up: the service that answers the WallpaperService intent. */
    static ResolveInfo findWallpaper() {
        // Takes the first match, so get(0) throws IndexOutOfBoundsException if the manifest
        // declares no such service.
        return RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
    }

    static WallpaperService createService(ResolveInfo wallpaper) throws Exception {
        return Robolectric.buildService(Class.forName(wallpaper.serviceInfo.name).asSubclass(WallpaperService.class))
                .create().get();
    }

    /**
     * The system's attach: an engine from onCreateEngine, its wrapper (allocated, as this
     * android-all cannot build one), onCreate, then the wallpaper window's surface, laid out and shown.
     */
    static WallpaperService.Engine attach(WallpaperService service) throws Exception {
        WallpaperService.Engine engine = service.onCreateEngine();
        // The wrapper comes from Unsafe.allocateInstance, so no constructor runs and every field
        // keeps its default of null, zero or false.
        Field wrapper = WallpaperService.Engine.class.getDeclaredField("mIWallpaperEngine");
        wrapper.setAccessible(true);
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object instance = unsafe.getType().getMethod("allocateInstance", Class.class)
                .invoke(unsafe.get(null), wrapper.getType());
        wrapper.set(engine, instance);
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        // Flipped only after onCreate has run and before any surface callback arrives.
        Field drawingAllowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
        drawingAllowed.setAccessible(true);
        drawingAllowed.setBoolean(engine, true);
        DisplayMetrics screen = service.getResources().getDisplayMetrics();
        // The wallpaper window's surface: an ImageReader's, so frames land in real pixels.
        window = ImageReader.newInstance(screen.widthPixels, screen.heightPixels, PixelFormat.RGBA_8888, 2);
        // Surface.transferFrom moves the reader's native surface into the holder's Surface, so the
        // engine's canvas draws land in the reader.
        holder.getSurface().transferFrom(window.getSurface());
        // Sets the size that getSurfaceFrame reports to the full screen.
        holder.getSurfaceFrame().set(0, 0, screen.widthPixels, screen.heightPixels);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, screen.widthPixels, screen.heightPixels);
        // Comes last, so the engine is shown only once its surface exists and has its size.
        engine.onVisibilityChanged(true);
        return engine;
    }

    static void frames(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due in that span,
        // including drawing posted with a delay.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(WallpaperService.Engine engine, long downTime, int action, float x, float y) {
        // Each event is stamped with the current uptime, while downTime ties a gesture's events
        // together; metaState is 0.
        engine.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /**
     * Each tap is held for 50 ms, and the next press comes 100 ms after the release. Both halves
     * of a tap share that tap's downTime.
     */
    static void doubleTap(WallpaperService.Engine engine, float x, float y) {
        for (int tap = 0; tap < 2; tap++) {
            long down = SystemClock.uptimeMillis();
            touch(engine, down, MotionEvent.ACTION_DOWN, x, y);
            frames(50);
            touch(engine, down, MotionEvent.ACTION_UP, x, y);
            frames(100);
        }
    }

    static float meanFlakeY(ChristmasWallpaper.SnowEngine snow) {
        float sum = 0;
        // Holds the list's monitor while summing, but size() is read after the lock is released;
        // an empty list gives 0/0, which is NaN.
        synchronized (snow.flakes) {
            for (Snowflake f : snow.flakes) sum += f.y;
        }
        return sum / snow.flakes.size();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo wallpaper = findWallpaper();
        // Reads the wallpaper's meta-data, which is where getSettingsActivity comes from.
        WallpaperInfo info = new WallpaperInfo(app, wallpaper);
        System.out.println("wallpaper service: " + info.getServiceName() + ", settings: " + info.getSettingsActivity());

        WallpaperService service = createService(wallpaper);
        WallpaperService.Engine engine = attach(service);
        // This cast assumes that onCreateEngine returns a SnowEngine.
        ChristmasWallpaper.SnowEngine snow = (ChristmasWallpaper.SnowEngine) engine;
        System.out.println("engine: " + snow.flakes.size() + " flakes, " + snow.trees.size() + " trees, background "
                + snow.background.getWidth() + "x" + snow.background.getHeight() + ", screen "
                + snow.screenWidth + "x" + snow.screenHeight + ", frost " + (snow.frostyBitmap != null ? "on" : "off"));

        float before = meanFlakeY(snow);
        frames(500);
        System.out.println("flakes' mean y: " + before + " then, 500 ms of frames later, " + meanFlakeY(snow));

        int step = snow.screenWidth / 4;
        // An xOffsetStep of 0.5 means three pages at 0, 0.5 and 1, so 0.5 is the middle one. For a
        // 320-pixel-wide screen, step is 80 and xPixels is -80.
        engine.onOffsetsChanged(0.5f, 0f, 0.5f, 0f, -step, 0);
        System.out.println("swipe to the middle page: offsets " + snow.offsetX + "," + snow.offsetY);

        doubleTap(engine, 100, 100);
        // If nothing was started this is null, and the next line throws.
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("double tap started: " + started.getComponent().getClassName());

        // The started intent is passed in, and setup takes the activity through create, start and
        // resume.
        PreferenceActivity settings = Robolectric.buildActivity(
                Class.forName(info.getSettingsActivity()).asSubclass(PreferenceActivity.class), started).setup().get();
        Preference frost = settings.findPreference("key_frosty");
        frost.performClick(settings.getPreferenceScreen());
        System.out.println("settings: '" + frost.getTitle() + "' ticked; engine frost " + (snow.frostyBitmap != null ? "on" : "off"));

        float x = 60, y = 200;
        // Screen x becomes frost-bitmap x by subtracting offsetX. With an offsetX of -80, x=60
        // gives frostX=140.
        int frostX = (int) (x - snow.offsetX), frostY = (int) y;
        // Unsigned >>> 24 keeps the alpha byte, so 0xFF000000 gives 255 rather than -1. This
        // throws if frost stayed off and frostyBitmap is null.
        int alpha = snow.frostyBitmap.getPixel(frostX, frostY) >>> 24;
        long down = SystemClock.uptimeMillis();
        touch(engine, down, MotionEvent.ACTION_DOWN, x, y);
        touch(engine, down, MotionEvent.ACTION_MOVE, x, y);
        // 20 ms lets the move be handled and a frame be drawn before the pixel is read again.
        frames(20);
        System.out.println("drag at " + (int) x + "," + (int) y + ": frost alpha there " + alpha + " before, "
                + (snow.frostyBitmap.getPixel(frostX, frostY) >>> 24) + " after");
        touch(engine, down, MotionEvent.ACTION_UP, x, y);

        // Hides the engine, which the printout takes as frames stopping.
        engine.onVisibilityChanged(false);
        System.out.println("hidden: frames stopped");
    }
}
