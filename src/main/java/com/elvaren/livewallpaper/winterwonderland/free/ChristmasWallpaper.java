/*
 * Animates a live wallpaper of falling sprites over a background image, with optional trees, a
 * frost layer that a dragging finger wipes away, page-swipe scrolling and accelerometer parallax.
 * The service gives each wallpaper instance its own SnowEngine. That engine reads every setting
 * from shared preferences, decodes its bitmaps and builds its flake and tree sets, and it repeats
 * all of this on any preference change. drawFrame locks the surface and paints background, trees,
 * flakes and frost in that order, advancing the flakes at most once per 20 ms, then reposts itself
 * through a Handler while visible. Scroll offsets, touch points and sensor deltas land in fields
 * that the next frame reads.
 */
package com.elvaren.livewallpaper.winterwonderland.free;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

//------------------------------------------------------------------------------------------------------------------------------
public class ChristmasWallpaper extends WallpaperService 
{
	private static final String TAG = "ChristmasWallpaper";
	/**
	 * Name of the private preferences file the engine loads in its constructor and listens to for
	 * changes.
	 */
	public static final String SHARED_PREFS_NAME = "christmas_wallpaper_settings";
	
//------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate() 
	{
		super.onCreate();
	}
//------------------------------------------------------------------------------------------------------------------------------
	@Override
	public Engine onCreateEngine() 
	{
		// Each call gives a new SnowEngine with its own bitmaps, sprite sets and listeners; the
		// service itself keeps no drawing state.
		return new SnowEngine();
	}
//------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
//------------------------------------------------------------------------------------------------------------------------------	

	class SnowEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener,SensorEventListener
	{
	//------------------------------------------------------------------------------------------------------------------------------
		private final Handler handler=new Handler();		
		private final Paint linePaint=new Paint();
		/**
		 * Posted through handler by drawFrame, so each run draws one frame and queues the next;
		 * removing this one Runnable from handler stops the whole loop.
		 */
		private final Runnable frameRunnable=new Runnable() 
		{
			@Override
			public void run() 
			{
				drawFrame();
			}
		};
		/**
		 * Walks and adds lock on the set object itself (addFlake, drawFlakes, updateFlakes), so an
		 * update and a draw never interleave over it.
		 */
		Set<Snowflake> flakes=new HashSet<Snowflake>();
		/**
		 * Tree sprites built by loadTrees; drawTrees and the adds in loadTrees lock on this set.
		 */
		Set<SpriteRect> trees=new HashSet<SpriteRect>();
		/**
		 * Starts as the white flake image; the constructor's full reload recycles it and
		 * loadFlakeBitmap then decodes the image chosen by flakeType.
		 */
		Bitmap flakeBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.snowflake_test_white);
		/**
		 * Decoded in loadPreferences and drawn first in every frame, under trees and flakes.
		 */
		public Bitmap background=null;
		/**
		 * Only the tree images needed by treeStyle are decoded, and loadTrees gives each sprite a
		 * kind whose image was decoded.
		 */
		public Bitmap tree1Bitmap=null;
		public Bitmap tree2Bitmap=null;
		public Bitmap tree3Bitmap=null;
		private final Paint flakePaint=new Paint();
		/**
		 * Its alpha, set from frostyStrength, decides how opaque the frost layer looks over the
		 * scene.
		 */
		private final Paint frostyPaint=new Paint(Paint.FILTER_BITMAP_FLAG);
		/**
		 * Configured in the constructor to clear soft-edged transparent holes in the frost bitmap.
		 */
		private final Paint frostyErasePaint=new Paint();
        private final Paint blackPaint=new Paint();
		/**
		 * Decode options by pixel format; all three turn off density scaling, so resources decode
		 * at their stored pixel size.
		 */
		private final BitmapFactory.Options argb8888Options=new BitmapFactory.Options();
		private final BitmapFactory.Options rgb565Options=new BitmapFactory.Options();
		private final BitmapFactory.Options argb4444Options=new BitmapFactory.Options();
		
	    /**
	     * Set by onVisibilityChanged and cleared in onSurfaceDestroyed; drawFrame queues the next
	     * frame only while it is true.
	     */
	    private boolean visible;
		int surfaceHeight;
		int totalWidth;
		/**
		 * Filled from the surface size in onSurfaceChanged; visibleWidth is the window width that
		 * drawTrees and drawFlakes use to skip off-screen sprites.
		 */
		int visibleWidth;

		int animationTime=1;
		private final RectF treeDest=new RectF();
		
		private final RectF flakeDest=new RectF();
		/**
		 * Pixel offsets from onOffsetsChanged; drawing adds them to destination rectangles, and
		 * culling treats -offsetX as the left edge of the visible window, which fits offsets of
		 * zero or below.
		 */
		int offsetX,offsetY;
		/**
		 * Set in initFlakes to the portrait width, doubled when swiping is on, so with swipe it
		 * spans two screens.
		 */
		int screenWidth;
		private int frostyX;
		int screenHeight;
		float touchX;
		/**
		 * Starts above the screen; loadFrosty and onTouchEvent put both coordinates back to -100
		 * when no drag is in progress.
		 */
		float touchY=-100;
		int frameCount=0;
		int frameOffset=0;
		int flakeCount;
		
		/**
		 * Settings kept as the strings stored in preferences and parsed with Integer.parseInt
		 * where used, so each must hold a decimal number.
		 */
		String snowDensity, snowSpeed,   windSpeed,	snowSize;
		boolean fixedFlakeSize;
		String treeCount;
		boolean showTrees;
		String treeSize, treeStyle, treePosition;
		boolean frostyEnabled;
		int frostyStrength;
		GestureDetector mGesture;
		
		private final Rect frostyRect=new Rect();
		// frostyCanvas: we use an additional canvas for frosty
		Canvas frostyCanvas;
		/**
		 * Frost texture scaled to the screen; holes erased into it stay from frame to frame,
		 * because the bitmap is only rebuilt in loadFrosty.
		 */
		Bitmap frostyBitmap;
		/**
		 * Radius in pixels of the wiped circle, from computeFrostyRadius.
		 */
		int frostyRadius;
		int frostyFingerSize;
		
		/**
		 * elapsedRealtime stamps; drawFrame compares them to limit flake updates to one per 20 ms.
		 */
		private long frameStartTime=0;
		private long lastFrameTime=0;
		
		boolean swipeEnabled=true;
		boolean stretch=false;
		/**
		 * When true and running as a preview, drawFrosty uses the raw touch x instead of shifting
		 * it by the page offset.
		 */
		boolean previewFrostyCentered=true;
		boolean pendingRefresh=false;
		boolean wallpaperOptimised=false;
		boolean otherImagesOptimised=false;
		int preferenceChangeCount=0;
		
		private final Paint backgroundPaint=new Paint(Paint.FILTER_BITMAP_FLAG);
		
		boolean customWallpaperEnabled;
		String customImagePath= "";
		String flakeType;
		private final SharedPreferences prefs;
		
		//Accelerometer
		SensorManager sensorManager;
		Sensor accelerometer;
		private boolean hasAccelerometer;
		private long lastSensorTime=0;
		private float previousSensorX=0;
		private float previousSensorY=0;
		private float sensorX=0;
		private float sensorY=0;
		private float tiltX=0;
		private float tiltY=0;
		/**
		 * Scales both the per-sample tilt deltas applied to flakes and the sensor-based shift of
		 * trees in drawTrees.
		 */
		private float tiltFactor=0.75f;
		
		private boolean parallaxEnabled=true;

	//------------------------------------------------------------------------------------------------------------------------------
		SnowEngine() 
		{	
			super();
			
		    linePaint.setColor(Color.WHITE);
		    linePaint.setAntiAlias(true);
		    linePaint.setStrokeWidth(2f);
		    linePaint.setStrokeCap(Paint.Cap.ROUND);
		    linePaint.setStyle(Paint.Style.STROKE);
		    
		    frostyErasePaint.setAntiAlias(true);
		    frostyErasePaint.setFilterBitmap(true);
		    frostyErasePaint.setDither(true);
		    // SRC_OUT with a transparent colour leaves transparent pixels wherever the shape is
		    // drawn, and the blur mask feathers the edge over a 15-pixel radius, so each circle
		    // clears a soft hole.
		    frostyErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		    frostyErasePaint.setColor(Color.TRANSPARENT);
		    frostyErasePaint.setMaskFilter(new BlurMaskFilter(15,BlurMaskFilter.Blur.NORMAL));
		    
		    frostyPaint.setAlpha(frostyStrength);
		    frostyPaint.setAntiAlias(true);
		    frostyPaint.setFilterBitmap(true);
		    frostyPaint.setDither(true);
		    
		    blackPaint.setColor(Color.BLACK);
		    blackPaint.setStyle(Paint.Style.FILL);
		    
		    backgroundPaint.setAntiAlias(true);
		    backgroundPaint.setFilterBitmap(true);
		    backgroundPaint.setDither(true);
		    
		    argb8888Options.inPreferredConfig=Bitmap.Config.ARGB_8888;
		    argb8888Options.inDither=true;
		    argb8888Options.inScaled=false;
		    
		    rgb565Options.inPreferredConfig=Bitmap.Config.RGB_565;
		    rgb565Options.inDither=true;
		    rgb565Options.inScaled=false;
		    
		    argb4444Options.inPreferredConfig=Bitmap.Config.ARGB_4444;
		    argb4444Options.inDither=true;
		    argb4444Options.inScaled=false;
		
		    // Registering before the first load means later writes to this file trigger
		    // onSharedPreferenceChanged.
		    prefs = ChristmasWallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		    prefs.registerOnSharedPreferenceChangeListener(this);
		    // A null key runs the full reload once, so the engine has settings, bitmaps and flakes
		    // before its surface exists; initFlakes takes the screen size from WindowManager, not
		    // from a surface.
		    onSharedPreferenceChanged(prefs, null);		    
		}

	//------------------------------------------------------------------------------------------------------------------------------
		
		
		private void loadPreferences(SharedPreferences prefs)
		{
			// Reads every setting into fields and decodes the background; flakes, trees and frost
			// are rebuilt afterwards by onSharedPreferenceChanged.
			swipeEnabled=prefs.getBoolean("key_swipe_title", true);
			stretch=prefs.getBoolean("key_stretch", false);
			snowDensity=prefs.getString("key_snow_density", "3");
			snowSpeed=prefs.getString("key_snow_speed", "3");
			windSpeed=prefs.getString("key_brzina_vjetra", "3");
			snowSize=prefs.getString("key_snow_size", "3");
			fixedFlakeSize=prefs.getBoolean("key_flake_fixsize", false);

			// The old background is recycled before the new decode, so two full-size images are
			// not held at once.
			if(background!=null)
			{
				background.recycle();
				background=null;
				System.gc();
			}
			
			wallpaperOptimised=prefs.getBoolean("key_wallpaper_optimisation", false);
			otherImagesOptimised=prefs.getBoolean("key_other_images_optimisation", false);
			
		//Custom wallpaper
			customWallpaperEnabled=prefs.getBoolean("key_wp_custom_selection_enabled", false);
			customImagePath=prefs.getString("picturePathResource", "");
			// Only the unoptimised path honours a custom image; inSampleSize 4 decodes a 4000×3000
			// photo as 1000×750, one sixteenth of the pixels.
			if(!wallpaperOptimised)
			{
			if(customWallpaperEnabled&&!"".equals(customImagePath))
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				background=BitmapFactory.decodeFile(customImagePath,options);
			}
			if (background==null) // no custom image, or one that can no longer be read
			{
				// The built-in choice is stored as a resource id in string form and parsed back;
				// ARGB_8888 keeps full colour and alpha.
				background=BitmapFactory.decodeResource(getResources(),Integer.parseInt(prefs.getString("key_izbor_wallpapera", Integer.toString(R.drawable.wp_win_01))), argb8888Options);
			}
			}
			else
			{
				//Optimised background is decoded as RGB_565; the custom wallpaper is not used here
				background=BitmapFactory.decodeResource(getResources(),Integer.parseInt(prefs.getString("key_izbor_wallpapera", Integer.toString(R.drawable.wp_win_01))), rgb565Options);
			}
			treeCount=prefs.getString("key_tree_number", "1");
			showTrees=prefs.getBoolean("key_show_tree", false);
    	    treeSize=prefs.getString("key_tree_velicina_izbor", "3");
			treeStyle=prefs.getString("key_izbor_tree", "1");
			treePosition=prefs.getString("key_pozicija_izbor", "3");
			frostyEnabled=prefs.getBoolean("key_frosty", false);
			
			parallaxEnabled=prefs.getBoolean("key_parallax_enabled", true);
			// Alpha from 0 (invisible) to 255 (opaque); the default 170 is about two thirds
			// opaque.
			frostyStrength=Integer.parseInt(prefs.getString("key_frosty_strength","170"));
			frostyPaint.setAlpha(frostyStrength);
			// A choice from 1 to 5 read by computeFrostyRadius; other values behave like 3.
			frostyFingerSize=Integer.parseInt(prefs.getString("key_frosty_finger_size","3"));
			flakeType=prefs.getString("key_flake_type","1");

		}
		
	//------------------------------------------------------------------------------------------------------------------------------		
		private void drawFrosty(Canvas c)
		{
			// When swiping, the frost layer follows the offset and the touch point is shifted by it
			if (swipeEnabled)
			{
				frostyRect.set(offsetX, offsetY, screenWidth+offsetX, screenHeight+offsetY);
				// For example, touchX 200 with offsetX -540 gives frostyX 740, the matching column
				// of the two-screen-wide frost bitmap.
				frostyX=(int) (touchX-(double) offsetX);
			}
			else // without swiping the frost layer spans the screen once, so touch x is bitmap x
			{
				frostyRect.set(0, 0, screenWidth, screenHeight);
				frostyX=(int) touchX;
			}
			if (previewFrostyCentered && isPreview())
			{
				frostyX=(int) touchX;
			}
			// touchY is not shifted; the circle goes into frostyBitmap's own pixels, so a wiped
			// area stays clear in later frames.
			frostyCanvas.drawCircle(frostyX, touchY, frostyRadius, frostyErasePaint);
			// The whole frost bitmap is then stretched into frostyRect over everything drawn so
			// far, at frostyPaint's alpha.
			c.drawBitmap(frostyBitmap, null, frostyRect, frostyPaint);
		}
		
		private void drawBackground(Canvas c)
		{
			c.save();
			
			// The destination rectangle alone decides the mapping; the source is always the whole
			// bitmap, scaled to fit.
			Rect backgroundDest = new Rect();
			if (swipeEnabled)
					{
						if (hasAccelerometer&&parallaxEnabled)						
						{
							// screenWidth is already doubled when swiping, so the image spans two
							// screens and slides with the page; parallax adds twice the last
							// accepted sensor x, truncated first, so 3.7 becomes 3 and a 6-pixel
							// shift.
							backgroundDest.set(offsetX+(int)(previousSensorX)*2, offsetY, screenWidth+offsetX+(int)(previousSensorX)*2, screenHeight+offsetY);
						}
						else
						{
							backgroundDest.set(offsetX, offsetY, screenWidth+offsetX, screenHeight+offsetY);
						}
					}
					else if (stretch)
					{
						// Stretch squeezes the image into one screen width.
						backgroundDest.set(0, 0, screenWidth, screenHeight);
					}
					else
					{
						// Otherwise the image keeps a two-screen width, so only its left half is
						// on screen.
						backgroundDest.set(0, 0, screenWidth*2, screenHeight);
					}
			c.drawBitmap(background, null, backgroundDest, backgroundPaint);
			c.restore();
		}
	//------------------------------------------------------------------------------------------------------------------------------
		private void drawTrees(Canvas c)
		{
			c.save();
			synchronized (trees)
			{
				for (SpriteRect s:trees)
				{
					// The sprite's kind picks one of the three tree images, and unknown kinds fall
					// back to the first; the choice is left in the treeBitmap field.
					switch(s.kind)
	                {
	                case 1:
	                    {
	                    treeBitmap=tree1Bitmap;
	                    break;
	                    }
	                case 2:
	                    {
	                    treeBitmap=tree2Bitmap;                                               
	                    break;
	                    }
	                case 3:
	                    {
	                    treeBitmap=tree3Bitmap;                                               
	                    break;
	                    }
	                    default:
	                    {
	                    treeBitmap=tree1Bitmap;                                               
	                    break;
	                    }
	                }
					if (swipeEnabled)
					{
						// Trees entirely outside the visible window [−1.4·offsetX, −1.4·offsetX +
						// visibleWidth] are skipped, as they are drawn shifted by 1.4·offsetX.
						if ((s.x - s.width > (int) (-offsetX*1.4) + visibleWidth) || (s.x + s.width < (int) (-offsetX*1.4)))
							continue;
						
						// Trees move 1.4 times the page offset, faster than the background; with
						// parallax each also shifts by width/100 × sensor x × tiltFactor, so a
						// 300-pixel tree at sensor x 2 moves 3 × 2 × 0.75 = 4.5 pixels.
						if (hasAccelerometer&&parallaxEnabled)						
						treeDest.set(s.bounds.left + (int) (offsetX*1.4)+(s.width/100)* sensorX *tiltFactor,
								s.bounds.top + offsetY, s.bounds.right + (int) (offsetX*1.4)+(s.width/100)* sensorX *tiltFactor, 
								s.bounds.bottom + offsetY);
						else 
						treeDest.set(s.bounds.left + (int) (offsetX*1.4),
													s.bounds.top + offsetY, s.bounds.right + (int) (offsetX*1.4), 
													s.bounds.bottom + offsetY);
						c.drawBitmap(treeBitmap, null, treeDest, flakePaint);
					}
					else
					{
						// Without swiping, sprites are drawn at their stored bounds.
						c.drawBitmap(treeBitmap, null, s.bounds, flakePaint);
					}
				}
			}
			c.restore();
		}
		
	//------------------------------------------------------------------------------------------------------------------------------
		  private void loadFlakeBitmap()
		  {
			  // The previous image is recycled first, since this runs on every preference change.
			  if(flakeBitmap!=null)
				 {
					  flakeBitmap.recycle();
					  flakeBitmap=null;
					  System.gc();
				 }
			  
			  // flakeType picks one of seven drawables and any other number falls back to the
			  // white flake; a non-numeric string makes parseInt throw NumberFormatException.
			  switch(Integer.parseInt(flakeType))
			  {
			  case 1://Bijele snježinke
			  {
				  flakeBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.snowflake_test_white);
				  break;
			  }
			  case 2://Prirodne zvijezde (prozirne podloge)
			  {
				  flakeBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.snowflake_natural);
				  break;
			  }
			  case 3://Slatkiši
			  {
				  flakeBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.candy_cane);
				  break;
			  }
			  case 4://Darovi
			  {
				  flakeBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.present);
				  break;
			  }
			  case 5://Srca (prozirna podloga)
			  {
				  flakeBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.love_heart);
				  break;
			  }
			  case 6://Čizme
			  {
				  flakeBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.christmas_boot);
				  break;
			  }
			  case 7://Zvončići
			  {
				  flakeBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.christmas_bell_60);
				  break;
			  }
			  default:  //Bijele snježinke
			  {
				  flakeBitmap=BitmapFactory.decodeResource(getResources(),R.drawable.snowflake_test_white);
				  break;
			  }
			  
			  } 
		  }
		  /**
		   * Empties both sprite sets and recycles and nulls each bitmap it holds, so later loads
		   * see null and decode afresh; called on each preference change, on surface loss and on
		   * engine destroy.
		   */
		  private void releaseResources()
			{
				if (!flakes.isEmpty())
				{
					flakes.clear();
				}
		    
				if (!trees.isEmpty())
				{
					trees.clear();
				}
		    
				if (background != null)
				{
					background.recycle();
					background = null;
				}
				
				if (flakeBitmap != null)
				{
					flakeBitmap.recycle();
					flakeBitmap = null;
				}
				
				if (tree1Bitmap != null)
				{
					tree1Bitmap.recycle();
					tree1Bitmap = null;
				}
				
				if (tree2Bitmap != null)
				{
					tree2Bitmap.recycle();
					tree2Bitmap = null;
				}
				
				if (tree3Bitmap != null)
				{
					tree3Bitmap.recycle();
					tree3Bitmap = null;
				}
				
				if (treeBitmap != null)
				{
					treeBitmap.recycle();
					treeBitmap = null;
				}
				
				if (frostyBitmap != null)
				{
					frostyBitmap.recycle();
					frostyBitmap = null;
				}
				
				// The canvas wrapped the frost bitmap just recycled, so it is dropped too;
				// loadFrosty makes a new one.
				frostyCanvas = null;
				
				System.gc();
			}		
	    @SuppressLint("NewApi")
	    void drawFrame()
	    {
	        final SurfaceHolder holder=getSurfaceHolder();

	        // One timestamp per frame serves both the 20 ms update gate and the animation clock.
	        frameStartTime = SystemClock.elapsedRealtime();
	        
	        
	        Canvas c=null;
	        try
	        {
	            // lockCanvas can return null, for instance while no surface is ready; then nothing
	            // is drawn, but the next frame is still scheduled.
	            c=holder.lockCanvas();
	            if(c!=null)
	            {
	                synchronized (holder) //thread safe method like synchronized Runnable
	                {
	                	// Clear canvas before anything else is drawn, otherwise trees & other loads get duplicated.
	                    c.drawPaint(blackPaint);
	                    
	                    //Azuriranje svih elemenata
	                    drawBackground(c);
	                    if(showTrees)
	                        drawTrees(c);                    

	                  
	                    if(frameStartTime-lastFrameTime>=20) // update flakes at most every 20 ms
	                    {
	                        updateFlakes();
	                        // lastFrameTime moves only when flakes update, so frames closer than
	                        // 20 ms apart reuse the last positions, and flake speeds are per
	                        // update, not per frame.
	                        animationTime+=frameStartTime-lastFrameTime;
	                        lastFrameTime=frameStartTime;
	                    }


	                    drawFlakes(c);

	                    if (frostyEnabled)
	                    {
	                    	drawFrosty(c);
	                    }
	                    
	                    // Draw black over any overflow below and right of the screen
	                    c.drawRect(0, screenHeight, screenWidth+200, screenHeight+200, blackPaint);
	                    c.drawRect(screenWidth, 0, screenWidth+200, screenHeight+200, blackPaint);
	                }
	            }
	        }
	        finally
	        {
	            // Posting only a canvas that was locked keeps lock and unlock paired, even if
	            // drawing throws.
	            if(c!=null)
	                holder.unlockCanvasAndPost(c);
	        }

	        
	        // Removing any pending run first keeps one frame queued at a time, because drawFrame
	        // is also called directly from onOffsetsChanged, onSurfaceChanged and
	        // onVisibilityChanged.
	        handler.removeCallbacks(frameRunnable);
	        if (visible)
	        {
	            // The next frame is queued 10 ms after this one finishes, so the frame rate also
	            // depends on how long drawing takes.
	            handler.postDelayed(frameRunnable,10);
	        }
	    }
	    
    /**
     * Wraps the values in a Snowflake and adds it under the set's lock; initFlakes calls it once
     * per flake.
     */
    void addFlake(int x, int y, int size, int startingSpeed, int startingSpeedX) 
	{
	    Snowflake flake=new Snowflake(x, y, size, startingSpeed, startingSpeedX);        
	    synchronized(flakes)
	    {
	    flakes.add(flake);
	    }
	}
	
	void drawFlakes(Canvas c)
	{
	    c.save();
	    synchronized (flakes)
	    {
	    	for (Snowflake f:flakes)
	    	{
				if (swipeEnabled)
				{
					// Flakes outside the visible window are skipped; they move with exactly the
					// page offset.
					if ((f.x - f.size > (-offsetX) + visibleWidth) || (f.x + f.size < (-offsetX)))
						continue;
				    // Flakes shift by exactly the page offset, at the same rate as the background,
				    // while trees move 1.4 times as far.
				    flakeDest.set(f.bounds.left+offsetX, f.bounds.top + offsetY, f.bounds.right + offsetX, f.bounds.bottom + offsetY);
				    c.drawBitmap(flakeBitmap,null,flakeDest,flakePaint);
				}
				else
				{
				    c.drawBitmap(flakeBitmap,null,f.bounds,flakePaint);
				}
	    	}
	    }
	    c.restore();
    }

	    
	 void computeFrostyRadius()
	    {
		  double frostyFactor=1;
		  // Choices 1 to 5 map to factors 0.3, 0.6, 1.0, 1.3 and 1.6; other values use 1.0.
		  switch(frostyFingerSize)
		  {
		  case 1://Vrlo sitan prst
		  {
			  frostyFactor=0.3;
			  break;
		  }
		  case 2://Sitan prst
		  {
			  frostyFactor=0.6;
			  break;
		  }
		  case 3://Standardna velicina prsta
		  {
			  frostyFactor=1.0;
			  break;
		  }
		  case 4://Debeo prst
		  {
			  frostyFactor=1.3;
			  break;
		  }
		  case 5://Jako debeo prst
		  {
			  frostyFactor=1.6;
			  break;
		  }
		  default:
		  {
			  frostyFactor=1.0;
			  break;
		  }
		  }
	    // Area is divided as ints before the factor: a 2160×1920 swipe scene gives 4,147,200 /
	    // 16400 = 252, and factor 0.6 makes 151; without swipe, 1080×1920 gives 126 at factor 1.
	    frostyRadius=(int) (frostyFactor*((screenWidth*screenHeight)/16400));
	    }
	 
	 /**
	  * Rebuilds the frost layer at the current screen size, so it must run after initFlakes has
	  * set screenWidth and screenHeight.
	  */
	 void loadFrosty()
	    {
		 if(frostyBitmap!=null)
		 {
		 frostyBitmap.recycle();
		 frostyBitmap=null;
		 System.gc();
		 }
		//Frosty optimizacija ovisno o otherImagesOptimised
		 if(!otherImagesOptimised)
		 {
	     // Decoded, then scaled to screenWidth × screenHeight; with swipe that is two screens
	     // wide, matching the rectangle drawFrosty draws it into.
	     frostyBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.frosty_01_old_256, argb8888Options),screenWidth,screenHeight,true);//Nudimo argb8888 boju
		 }
		 else
		 {
		 // ARGB_4444 uses half the bytes per pixel of ARGB_8888, with coarser colour and alpha
		 // steps.
		 frostyBitmap=Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.frosty_01_old_256, argb4444Options),screenWidth,screenHeight,true);//Nudimo argb4444 boju	 
		 }
	     
	     // Touch is reset so the fresh layer is not wiped at a stale point before the next drag.
	     touchX=-100;
	     touchY=-100;
	     computeFrostyRadius();
	     frostyCanvas=new Canvas(frostyBitmap);
	     
	     frostyCanvas.drawBitmap(frostyBitmap, 0, 0, frostyPaint);
	    }
	 
	 /**
	  * Holds the tree image last picked by loadTrees or drawTrees; it points at one of the three
	  * tree fields.
	  */
	 public Bitmap treeBitmap;
	 /**
	  * Decodes the tree images for treeStyle and rebuilds the tree sprites along the bottom of the
	  * scene; it reads screenWidth and screenHeight, so it runs after initFlakes.
	  */
	 void loadTrees()
	    {
        	trees.clear();

        	if(tree1Bitmap!=null)
			 {
				  tree1Bitmap.recycle();
				  tree1Bitmap=null;
				  System.gc();
			 }
		    if(tree2Bitmap!=null)
			 {
				  tree2Bitmap.recycle();
				  tree2Bitmap=null;
				  System.gc();
			 }
		    if(tree3Bitmap!=null)
			 {
				  tree3Bitmap.recycle();
				  tree3Bitmap=null;
				  System.gc();
			 }
	        // Styles 1 to 3 decode only their own image; style 4 decodes all three so each tree
	        // can pick one at random.
	        int style=Integer.parseInt(treeStyle);

	        switch(style)
	        {
	        case 1://Jaka kupa
	            {
					if(!otherImagesOptimised)
					{
					tree1Bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.jelka_01,argb8888Options);//Pošalji argb8888
					}
					else
					{
					tree1Bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.jelka_01,argb4444Options);	//Pošalji argb4444	
					}
					break;//Vamo obavezno
	            }
	        case 2://Šilješ
	            {
					if(!otherImagesOptimised)
					{
					tree2Bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.jelka_02,argb8888Options);//Pošalji argb8888
					}
					else
					{
					tree2Bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.jelka_02,argb4444Options);	//Pošalji argb4444	
					}
					break;//Vamo obavezno
	            }
	        case 3://Božićna bundeva
	            {
					if(!otherImagesOptimised)
					{
					tree3Bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.jelka_03,argb8888Options);//Pošalji argb8888
					}
					else
					{
					tree3Bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.jelka_03,argb4444Options);	//Pošalji argb4444	
					}
	                break;//Vamo obavezno
	            }
	        case 4://Slučajno
	            {
					if(!otherImagesOptimised)
					{
					tree1Bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.jelka_01,argb8888Options);//Pošalji argb8888
					tree2Bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.jelka_02,argb8888Options);//Pošalji argb8888
					tree3Bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.jelka_03,argb8888Options);//Pošalji argb8888
					}
					else
					{
					tree1Bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.jelka_01,argb4444Options);	//Pošalji argb4444
					tree2Bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.jelka_02,argb4444Options);	//Pošalji argb4444	
					tree3Bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.jelka_03,argb4444Options);	//Pošalji argb4444				
					}
	                break;
	            }
	        }

	        int count=Integer.parseInt(treeCount);
			int position=Integer.parseInt(treePosition);
	        // treeSize 1 to 5 sets tree height as a share of screen height, from 0.2 to 0.9;
	        // choice 6 draws a fresh share for each tree below.
	        double treeFactor=0.5;

	        int size=Integer.parseInt(treeSize);
	        switch (size)
	        {
	            case 1:
	            {
	            	treeFactor=0.2;
	            	break;
	            }
	            case 2:
	            {
	            	treeFactor=0.35;
	            	break;
	            }
	            case 3:
	            {
	            	treeFactor=0.5;
	            	break;
	            }
	            case 4:
	            {
	            	treeFactor=0.7;
	            	break;
	            }
	            case 5:
	            {
	            	treeFactor=0.9;
	            	break;
	            }
	            case 6:
	            {
	            	treeFactor=0.5; // random factor per tree - calculated below
	            	break;
	            }
	            default:
	            {
	            	treeFactor=0.5;
	            	break;
	            }
	        }
	        
	        int kind=0;
	        
	        for(int c=0;c<count;c++)
	        {
	        	if (size == 6)
	        	{
	        		// Values below 0.3 gain 0.1 and values above 0.9 lose 0.1, so each share lies
	        		// between 0.1 and 0.9: 0.05 becomes 0.15 and 0.95 becomes 0.85.
	        		treeFactor = Math.random();
	        		if (treeFactor < 0.3) { treeFactor += 0.1; } else if (treeFactor > 0.9) { treeFactor -= 0.1; };
	        	}
	        	
	        	/////////// Treestyle Random  4---->
	        	kind=style;
	        	
	        	if(kind==4)
	        	{
	        		// ceil of a value in [0, 3) gives 1, 2 or 3; only an exact 0 from
	        		// Math.random() yields 0, which maps to 1.
	        		kind=(int) Math.ceil(Math.random()*3);
	        		if(kind==0)kind=1;
	        	}
	        	
	            switch(kind)
	            {
	            	 case 1:
	                 {
	                     treeBitmap=tree1Bitmap;
	                     break;
	                 }
	                 case 2:
	                 {
	                     treeBitmap=tree2Bitmap;                                               
	                     break;
	                 }
	                 case 3:
	                 {
	                     treeBitmap=tree3Bitmap;                                               
	                     break;
	                 }
	                 default:
	                 {
	                     treeBitmap=tree1Bitmap;                                               
	                     break;
	                 }
	            }
	            // Height is a share of the screen and width keeps the image's aspect ratio: at
	            // 1920 high and share 0.5 the tree is 960 high, and a 400×800 image becomes 480
	            // wide.
	            int newHeight=(int) (screenHeight*treeFactor);
	            int newWidth=(int) ((double) newHeight/treeBitmap.getHeight()*treeBitmap.getWidth());
	            
	            // Each tree gets an equal slot of the possibly doubled width, so 2160 and three
	            // trees give 720; it is computed inside the loop, so a count of 0 never divides.
	            int slotWidth=screenWidth/count;

	            int x=0;
				// Position 3 starts trees at slot edges (0, 720, 1440 in that example); position 1
				// centres one tree, or steps several by half a slot from newWidth left of centre;
				// position 2 puts one tree 0.8 of its width left of centre; other values space
				// trees 1.3 slots apart.
				switch(position)
				{
				case 1://Sredina ekrana
				{
		            if (count==1)
		            {
		                x=(screenWidth/2)-(newWidth/2);
		            }
		            else
		            {
						x=(int) (slotWidth*0.5)*c+((screenWidth/2)-newWidth);	
		            }
		            break;
				}
				case 2://Sredina rupe
				{
					if(count==1)
					{
						x=(screenWidth/2)-(int) (newWidth*0.8);
					}
					else
					{
					x=slotWidth*c;
					}
					break;
				}
				case 3://Lijevo gore
				{
					x=slotWidth*c;
					break;
				}
				default://Originalno raspoređivanje
				{
					x=(int) (slotWidth*1.3)*c;
					break;
				}
				}
	            int y=(screenHeight-newHeight)+10;// bottom-aligned, 10px below the lower edge
	            
	            
	            // SpriteRect takes x, y, height and then width, in that order; kind is kept so
	            // drawTrees picks the same image every frame.
	            SpriteRect tree=new SpriteRect(x, y, newHeight, newWidth, "Left",kind);
	            synchronized(trees)
	            {
	                trees.add(tree);
	            }
	        }   
	    }
	
	/**
	 * Measures the display, then fills flakes with three groups sized and timed from the snow
	 * settings; the screen size it sets here is also read by loadTrees, loadFrosty and the drawing
	 * code.
	 */
	@SuppressLint("NewApi")
	void initFlakes()
    {
        flakes.clear();

        //izmjerimo dimenzije ekrana i saznajmo u kakvu smo orijentaciju

          
          WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
          Display display = wm.getDefaultDisplay();
          
          final Point screenDimension = new Point();
          
         // getSize needs API 13 (HONEYCOMB_MR2); older releases use the deprecated getWidth and
         // getHeight instead.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
        	 
        	 display.getSize(screenDimension);
             screenWidth = screenDimension.x;
             screenHeight = screenDimension.y;    
        	 
         } else {
        	 
        	 
        	  screenWidth = display.getWidth();
              screenHeight = display.getHeight();	 
         }

          

          // Sizes are forced to portrait, with width the smaller side, so a landscape start gives
          // the same layout as portrait.
          if (screenWidth > screenHeight) {
          	int temp = screenWidth;
          	screenWidth = screenHeight;
          	screenHeight = temp;
          	
          }

        
        
        if (swipeEnabled)
        {
	        // With swipe the scene is two screens wide, and every later size in this method uses
	        // the doubled width.
	        screenWidth*=2;
        }

    
        
    // One flake per 4 pixels of width: 2160 gives 540.
    flakeCount =screenWidth/4;
    //Promjeni velicinu čestice ovisno o njenom tipu
        int maxFlake, minFlake;
        
        // Types 1 and 2 use the small size range and the others double it; at height 1920 that is
        // 19 to 56 pixels, or 38 to 112, each bound divided before doubling.
        if(Integer.parseInt(flakeType)<=2)//Prva dva tipa...
        {
        maxFlake=screenHeight/34;
        minFlake=screenHeight/100;
        }
        else
        {
        maxFlake=screenHeight/34*2;
        minFlake=screenHeight/100*2;
        }
        
        double flakeFactor=1.0;
        flakePaint.setAntiAlias(true);
        flakePaint.setFilterBitmap(true);
        

    
	    // Density scales the base count: from a base of 540, choices 1 to 5 give 180, 308, 540,
	    // 945 and 1620; other values keep the base.
	    switch(Integer.parseInt(snowDensity))
	    {
	        case 1:{
				flakeCount/=3;
	        break;
	    	}
	        case 2:{
	        	flakeCount=(int) (flakeCount/1.75);
	        	break;
	        }
	        case 3:{
	        	flakeCount =screenWidth/4;
	        	break;
	        }
	        case 4:
	        {
	        	flakeCount =(int) (flakeCount*1.75);
	        	break;
	        }
	        case 5:{
	        	flakeCount*=3;
	        	break;
	        }
	        default:{
	        	flakeCount =screenWidth/4;
	        	break;
	        }
	    }
	
	    // Choices 1 to 5 scale fall speed from 0.5 to 1.5 times.
	    switch(Integer.parseInt(snowSpeed))
	    {
	        case 1:
	        {
	            flakeFactor=0.5;
	            break;
	        }
	        case 2:
	        {
	            flakeFactor=0.75;
	            break;
	        }
	        case 3:
	        {
	            flakeFactor=1;
	            break;
	        }
	        case 4:
	        {
	            flakeFactor=1.25;
	            break;
	        }
	        case 5:
	        {
	            flakeFactor=1.5;
	            break;
	        }
	        default:
	        {
	            flakeFactor=1;
	            break;
	        }
	    }
	    
	    double xFlakeSpeed=0.4;
	    // Wind choices 1 to 5 set horizontal drift as a share of fall speed, from none up to 1.5
	    // times.
	    switch(Integer.parseInt(windSpeed))
	    {
	        case 1:
	        {
	            xFlakeSpeed=0.0;
	            break;
	        }
	        case 2:
	        {
	            xFlakeSpeed=0.25;
	            break;
	        }
	        case 3:
	        {
	            xFlakeSpeed=0.5;
	            break;
	        }
	        case 4:
	        {
	            xFlakeSpeed=1.0;
	            break;
	        }
	        case 5:
	        {
	            xFlakeSpeed=1.5;
	            break;
	        }
	        default:
	        {
	            xFlakeSpeed=0.5;
	            break;
	        }
	    }
	    
	    double sizeFactor=1;
	    // Choices 1 to 5 scale the largest flake size from 0.5 to 1.8 times.
	    switch(Integer.parseInt(snowSize))
	    {
	        case 1:
	        {
	            sizeFactor=0.5;
	            break;
	        }
	        case 2:
	        {
	            sizeFactor=0.75;
	            break;
	        }
	        case 3:
	        {
	            sizeFactor=1;
	            break;
	        }
	        case 4:
	        {
	            sizeFactor=1.35;
	            break;
	        }
	        case 5:
	        {
	            sizeFactor=1.8;
	            break;
	        }
	        default:
	        {
	            sizeFactor=1;
	            break;
	        }
	    }

        

        //dodaj pahulje            
        for (int c=0;c<flakeCount;c++)
        {  
            // Main group: x anywhere across the width and y up to one screen height above the top,
            // so flakes enter from above at staggered times.
            int x=(int) (Math.random()*screenWidth);
            int y=0-(int) (Math.random()*screenHeight);
            
            // Size is random up to maxFlake × sizeFactor, or exactly that with fixedFlakeSize, and
            // is then raised to minFlake if smaller.
            int size=(int) (Math.random()*maxFlake*sizeFactor);
            if (fixedFlakeSize)
            {
            	size= (int) (maxFlake*sizeFactor);
            }
            
            //set minimum size
            if(size<minFlake)size=minFlake;
            
            // size/3 is integer division before the speed factor: a 40-pixel flake at factor 1.25
            // gets 13 × 1.25 = 16, and types above 2 then halve it to 8; a speed under 5 gains
            // only 1, so 3 becomes 4.
            int flakeSpeed=(int) (size/3*flakeFactor);
            
            if(Integer.parseInt(flakeType) > 2) flakeSpeed = flakeSpeed/2;
            
            //set minimum speed
            if(flakeSpeed<5)flakeSpeed++;

            //random initial direction
            // The horizontal drift is a share of the fall speed with a random sign. For example,
            // 12 × 0.5 = 6, which becomes either +6 or −6.
            int driftSpeed=(int) (flakeSpeed*xFlakeSpeed);
            if (Math.random()<0.5)
            {
            	driftSpeed=0-driftSpeed;
            }

            addFlake(x, y, size, flakeSpeed, driftSpeed);                    
        }            
        //2. krug: left of the screen, moving right
        
        for (int c=0;c<flakeCount/4;c++)
        {
        	// Second group: a quarter as many, starting up to a quarter width left of the screen,
        	// at heights from one sixth above the top to five sixths down, drifting right.
        	int x=(int) (-Math.random()*screenWidth/4);
            int y=(int) (Math.random()*screenHeight - screenHeight/6);
            int size=(int) (Math.random()*maxFlake*sizeFactor);
            if (fixedFlakeSize)
            {
            	size= (int) (maxFlake*sizeFactor);
            }
            //set minimum size
            if(size<minFlake)size=minFlake;
            
            int flakeSpeed=(int) (size/3*flakeFactor);
            if(Integer.parseInt(flakeType) > 2) flakeSpeed = flakeSpeed/2;
            
            //set minimum speed
            if(flakeSpeed<5)flakeSpeed++;

            int driftSpeed=(int) (flakeSpeed*xFlakeSpeed);

            addFlake(x, y, size, flakeSpeed, driftSpeed);  
        }
        
        // right of the screen, moving left
        for (int c=0;c<flakeCount/4;c++)
        {
        	// Third group mirrors the second from the right edge, with drift negated so it moves
        	// left.
        	int x=(int) (Math.random()*screenWidth/4+screenWidth);
            int y=(int) (Math.random()*screenHeight - screenHeight/6);
            int size=(int) (Math.random()*maxFlake*sizeFactor);
            if (fixedFlakeSize)
            {
            	size= (int) (maxFlake*sizeFactor);
            }
            //set minimum size
            if(size<minFlake)size=minFlake;
            
            int flakeSpeed=(int) (size/3*flakeFactor);
            if(Integer.parseInt(flakeType) > 2) flakeSpeed = flakeSpeed/2;
            
            //set minimum speed
            if(flakeSpeed<5)flakeSpeed++;

            int driftSpeed=(int) (-flakeSpeed*xFlakeSpeed);

            addFlake(x, y, size, flakeSpeed, driftSpeed);  
        }
    }
	
//------------------------------------------------------------------------------------------------------------------------------	    
      protected void updateFlakes()
	    {                  
			        //zbroji pozicije i provjeri granice
	            synchronized (flakes)
	            {
	            // With accelerometer parallax, flakes move by the last tilt delta through displace
	            // instead of update; either way, any flake that isBelow the screen height is
	            // passed to reset.
	            for (Snowflake f:flakes)
	            {
	            	if(hasAccelerometer&&parallaxEnabled)
	            	{
	            		f.displace(tiltX, tiltY);
	            	}
	            	else
	            	{
	             		f.update();
	            	}
	                if (f.isBelow(screenHeight))
	                {
	                        f.reset();
	                }


	            }
	            }
	        }
         
	/**
	 * Registered on create and whenever the wallpaper becomes visible, unregistered when hidden
	 * and on destroy.
	 */
	void registerSensor() {	sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL); }	
	void unregisterSensor() { sensorManager.unregisterListener(this); }
	
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
//------------------------------------------------------------------------------------------------------------------------------	
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) 
		{
			super.onCreate(surfaceHolder);
			// Touch events feed both the frost wipe and the double-tap detector in onTouchEvent.
			setTouchEventsEnabled(true);
			//detektor gestura
			mGesture = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener() 
			{
				@Override
				public boolean onDoubleTap(MotionEvent event) 
				{
					Intent intent = new Intent(getApplicationContext(), ChristmasWallpaperSettings.class);
					// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
					// service context, not from an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					return true;
				}
			});
			
			// Shown each time an engine is created, previews included.
			Toast.makeText(getApplicationContext(), R.string.double_tap_info, Toast.LENGTH_LONG).show();
			
			//Accelerometer sensor
			sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
			if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!=null)
			{				
				hasAccelerometer=true;
				accelerometer=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);	
				registerSensor();
			}
			else
			{				
				hasAccelerometer=false;
			}
			Log.d(TAG, "onCreate: Sensor exists: "+hasAccelerometer);
		}

		
//------------------------------------------------------------------------------------------------------------------------------		
	
	@Override
		public void onDestroy() 
		{
			super.onDestroy();
			// Frames stop before resources are released, so no queued frame draws with recycled
			// bitmaps.
			handler.removeCallbacks(frameRunnable);
			releaseResources();		
			unregisterSensor();
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
//------------------------------------------------------------------------------------------------------------------------------
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) 
		{
			// Offsets are stored before redrawing, so the immediate drawFrame uses the new scroll
			// position.
			offsetX=xPixelOffset;
			offsetY=yPixelOffset;
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			drawFrame();
		}
//------------------------------------------------------------------------------------------------------------------------------
		
		@Override
		public void onSensorChanged(SensorEvent event) 
		{
			 if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER)
			 {
				 long curTime=System.currentTimeMillis();
				 if(curTime-lastSensorTime>50) // update at most every 50 ms
				 {
					 lastSensorTime=curTime;
				     sensorX=event.values[0];
				     sensorY=event.values[1];
				     // Tilt is the change since the last accepted sample times tiltFactor, with
				     // the sign flipped: x going from 1.0 to 3.0 gives (1.0 − 3.0) × 0.75 × −1 =
				     // 1.5; it keeps that value until the next accepted sample.
				     tiltX=(previousSensorX-sensorX)*tiltFactor*-1;
				     tiltY=(previousSensorY-sensorY)*tiltFactor*-1;
				     previousSensorX=sensorX;
				     previousSensorY=sensorY;
				 }
			 }
		}	
//------------------------------------------------------------------------------------------------------------------------------
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
		{
			preferenceChangeCount++;
			
			// Any key triggers a full rebuild, and the order matters: loadPreferences fills the
			// settings, initFlakes reads them and sets the screen size, and loadTrees and
			// loadFrosty then use that size.
			releaseResources();
			loadPreferences(sharedPreferences);
			initFlakes();
			
			// Reload bitmap of new flake type or it stays the same
			loadFlakeBitmap();
			
			// Trees and frost load only when enabled; releaseResources above has already cleared
			// the previous ones either way.
			if(showTrees) 
			{
				loadTrees();
			}
			
			if (frostyEnabled) 
			{
				loadFrosty();
			}
			
			System.gc();
			
		}

//------------------------------------------------------------------------------------------------------------------------------		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,int width, int height)
		{
			super.onSurfaceChanged(holder,format,width,height);
			surfaceHeight=height;
			
			// A preview counts as one screen width; the real wallpaper counts as two.
			if(isPreview()) 
				totalWidth=width; //samo za preview
			else totalWidth=width*2; //za stvarnu verziju
			
			// The surface width is the window used to skip off-screen flakes and trees.
			visibleWidth=width;
			
			drawFrame();
		}
//------------------------------------------------------------------------------------------------------------------------------
		@Override
		public void onSurfaceCreated(SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
			// onSurfaceDestroyed released every bitmap, so a surface made again loads them anew.
			if (flakeBitmap == null)
				onSharedPreferenceChanged(prefs, null);
		}
//------------------------------------------------------------------------------------------------------------------------------
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) 
		{
	       super.onSurfaceDestroyed(holder);
	       // Frames stop and every bitmap is freed; onSurfaceCreated reloads them when a surface
	       // returns.
	       this.visible=false;
	       handler.removeCallbacks(frameRunnable);
		   releaseResources();
		}
//------------------------------------------------------------------------------------------------------------------------------
	
		@Override
		public void onTouchEvent(MotionEvent event) 
		{
			// Only a drag moves the wipe point; down, up and other actions put it at (-100, -100),
			// above and left of the screen.
			if(event.getAction()==MotionEvent.ACTION_MOVE)
			{
	    	    touchX=event.getX();
	    	    touchY=event.getY();
			}
			else
			{
				touchX=-100;
				touchY=-100;
			}
	    	
			// The event also goes to the gesture detector, which starts the
			// ChristmasWallpaperSettings activity on a double tap.
			super.onTouchEvent(event);
			mGesture.onTouchEvent(event);
		}
//------------------------------------------------------------------------------------------------------------------------------	
	    @Override
	    public void onVisibilityChanged(boolean visible)
	    {
	        this.visible=visible;
	        // Becoming visible restarts the frame loop through drawFrame and resumes sensor
	        // updates; hiding stops both.
	        if(visible)
	        {
	            drawFrame();
	            if(hasAccelerometer)
	            {
	            	registerSensor();  
	            }
	        }
	        else
	        {
	            handler.removeCallbacks(frameRunnable);
	            if(hasAccelerometer)
	            {
		            unregisterSensor();
	            }
	        }
	    }
		
	}
	
}
