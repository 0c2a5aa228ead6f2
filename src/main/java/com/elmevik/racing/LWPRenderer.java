/*
 * Renders the racing live wallpaper with OpenGL ES 1.0 and keeps much of its shared state in
 * static fields. The constructor copies stored settings into Preferences and builds the cars and
 * helicopters. onSurfaceCreated loads textures for every layer, and onSurfaceChanged sets a
 * pixel-sized projection and the background scale. onDrawFrame then advances and draws every layer
 * using the milliseconds since the previous frame.
 */
package com.elmevik.racing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class LWPRenderer implements GLWallpaperService.Renderer {
    /**
     * Horizontal scroll position, multiplied by maxOffset in onDrawFrame to get a pixel shift.
     */
    public static float mOffset = 0.0f;
    public static int mWidth;
    public static int mHeight = 0;
    /** is screen in portrait (height > width) */
    public static boolean isPortrait;
    private static int lastHeightUsed = -1;
    /**
     * Reset in onSurfaceChanged, so the first dT after a resize is measured from the resize.
     */
    public static long mLastFrame = 0;
    public static float bgSize = 1; /// size of background
    public static float bgScale = 1; /// scaling of background
    public static float maxOffset;
    public static boolean justConnected = false;
    public static boolean connected = false;
	public static int lastSec = 0;
    private static Context mContext;
    private GL10 mGL = null;
    private long dT = 0;
    String msg = new String(); 
    private static Cars mCars;
    private static Helicopters mHelicopters;
    
    public LWPRenderer(Context context) {
    	mContext = context;
    	// init runs before Cars and Helicopters are built, so the Preferences fields are already
    	// filled when their constructors run.
    	init();
    	
        mCars = new Cars(mContext);
    	mHelicopters = new Helicopters(mContext);
    	
    	lastBGchange = System.currentTimeMillis();	
    }
    
    /**
     * Percentage settings are divided by 100 into factors, e.g. animation_speed 150 becomes 1.5.
     * All background and car flags are stored before Background.updateBg and Cars.updateCars run.
     */
    public void init(){
    	//////// preferences {
		setOverallSpeed(Preferences.getInt("animation_speed"));
		setBlur(Preferences.getBoolean("blur"));
		setFlare(Preferences.getBoolean("flare"));
		
		setZoomInShake(Preferences.getBoolean("zoomin_shake"));
		setZoomIn(Preferences.getBoolean("zoomin"));
		setZoomInFreq(Preferences.getInt("zoomin_freq"));

		setDaySimulation(Preferences.getBoolean("day_simulation"));
		setSunriseTime(Preferences.getInt("sunrise_time"));
		setSunsetTime(Preferences.getInt("sunset_time"));
		setSunriseSunsetDuration(Preferences.getInt("sunrisesunset_duration"));
		
		setBGCycle(Preferences.getInt("bg_cycle"));
		setBGDynamic(Preferences.getBoolean("bg_dynamic"));
		setBgI(Preferences.getBoolean("bg0"),0);
		setBgI(Preferences.getBoolean("bg1"),1);
		setBgI(Preferences.getBoolean("bg2"),2);
		setBgI(Preferences.getBoolean("bg3"),3);
		setBgI(Preferences.getBoolean("bg4"),4);
		setBgI(Preferences.getBoolean("bg5"),5);
		Background.updateBg();

		setTrackHeight(Preferences.getInt("track_height"));
		setHeli(Preferences.getBoolean("heli"));
		setHeliSize(Preferences.getInt("heli_size"));
		setHeliSpeed(Preferences.getInt("heli_speed"));
		
		setCarI(Preferences.getBoolean("car0"),0);
		setCarI(Preferences.getBoolean("car1"),1);
		setCarI(Preferences.getBoolean("car2"),2);
		setCarI(Preferences.getBoolean("car3"),3);
		setCarI(Preferences.getBoolean("car4"),4);
		setCarI(Preferences.getBoolean("car5"),5);
		setCarI(Preferences.getBoolean("car6"),6);
		Cars.updateCars();
		setCarSize(Preferences.getInt("car_size"));
		setPaceCar(Preferences.getBoolean("pace_car"));
		setPaceCarFreq(Preferences.getInt("pace_car_freq"));

		setDebug(Preferences.getBoolean("debug"));
		//////// } preferences
    }
    
    public void release() {
    }
    
    private void setPaceCar(boolean b) {
    	Preferences.mPrefPaceCar = b;
	}

    private void setPaceCarFreq(int mI) {
    	Preferences.mPrefPaceCarFreq = (float) mI / 100;
	}
    
    private void setHeli(boolean b) {
    	Preferences.mPrefHeli = b;
	}

    private void setHeliSize(int mI) {
    	Preferences.mPrefHeliSize =(float) mI / 100;
	}

    private void setHeliSpeed(int mI) {
    	Preferences.mPrefHeliSpeed = (float) mI / 100;
	}

    private void setTrackHeight(int mI) {
    	Preferences.mPrefTrackHeight = (float) mI / 100;
	}

    private void setZoomIn(boolean b) {
    	Preferences.mPrefZoomIn = b;
	}

    private void setZoomInShake(boolean b) {
    	Preferences.mPrefZoomInShake = b;
	}

    private void setZoomInFreq(int f) {
    	Preferences.mPrefZoomInFreq = (float) f / 100;
	}

    private void setDebug(boolean b) {
    	Preferences.mPrefDebug = b;
	}
    private void setCarSize(int mI) {
    	Preferences.mPrefCarSize = mI;
		Car.updateSize();
	}
    private void setCarI(boolean b, int I) {
    	Preferences.mPrefCar[I] = b;
	}
    
    public void setTouchPoint(float x, float y) {
    }
    /**
     * Field initializers run before the constructor body calls init, so setBGCycle replaces this
     * 15 s default.
     */
    private long durationBG = 15 * 1000;
    private void setBgI(boolean b, int I) {
    	Preferences.mPrefBg[I] = b;
	}
    private void setDaySimulation(boolean b) {
    	Preferences.mPrefDaySimulation = b;
	}
    private void setSunriseTime(int hour) {
    	Preferences.mPrefSunriseTime = hour;
	}
    private void setSunsetTime(int hour) {
    	Preferences.mPrefSunsetTime = hour;
	}
    private void setSunriseSunsetDuration(int length) {
    	Preferences.mPrefSunriseSunsetDuration = length;
	}
    private long lastBGchange = 0;
    private void setBGCycle(int mI) {
    	durationBG = mI * 1000;
	}
    private void setBGDynamic(boolean b) {
    	Preferences.mPrefBGDynamic = b;
	}
    private void setBlur(boolean b) {
    	Preferences.mPrefBlur = b;
	}
	private void setFlare(boolean b) {
    	Preferences.mPrefFlare = b;
	}
    
    private void setOverallSpeed(int mI) {
    	Preferences.mPrefSpeed = (float) mI / 100;
	}
    
	/**
	 * Reads through the static mContext, so a renderer must have been constructed first. The
	 * stream is closed in finally even if decoding throws, and BitmapFactory returns null for data
	 * it cannot decode.
	 */
	public static Bitmap loadBitmap(int resource) {
        Bitmap bitmap;
        
        
        InputStream is = mContext.getResources().openRawResource(resource);
        try {
            bitmap = BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch(IOException e) {
            	e.printStackTrace();
            }
        }
        return bitmap;
    }
	
	/// loads texture to position texType from resource with idx texture 
	public static void loadTexture(GL10 gl, Context context, Textures[] textures, int texType, int idx, int resource) {
		loadTexture(gl, context, textures[texType].mTextureName, textures[texType].mCrop, idx, resource);
	}
	
	/// loads texture to position idx
	public static void loadTexture(GL10 gl, Context context, int[] mTextureName, int[][] mCrop, int idx, int resource) {

 		/// creates texture position
		gl.glGenTextures(1, mTextureName, idx);
		// This glGetError call only runs when Java assertions are enabled.
		assert gl.glGetError() == GL10.GL_NO_ERROR;

		/// sets texture
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureName[idx]);
		
		/// sets texture scaling
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);                

		/// load bitmap
        Bitmap bitmap = LWPRenderer.loadBitmap(resource);
        
        /// check result
    	if (bitmap == null) {
    		// On failure the bound texture gets no image and mCrop keeps its old values;
    		// throwException only throws in debug mode.
    		Log.e("LWP", "Loading bitmap failed");
    		throwException("loadBitmap");
    	} else {
	        /// initializes texture data, viewport metrics
	    	mCrop[idx][0] = 0; // u
	    	// The crop starts at the bottom row with a negative height, so the image is read
	    	// bottom-up; a 256x128 bitmap gives {0, 128, 256, -128}.
	    	mCrop[idx][1] = bitmap.getHeight(); // v
	    	mCrop[idx][2] = bitmap.getWidth(); // width
	    	mCrop[idx][3] = -bitmap.getHeight(); // height

	        /// assigns bitmap to texture
	        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	        // Once texImage2D has uploaded the pixels, GL holds its own copy, which is why the
	        // bitmap can be recycled after this check.
	        checkGLErr(gl, "loadTexture");
	        
	        /// recycles bitmap from RAM
	        bitmap.recycle();
    	}

	}
	
    public void setOffset(float f) {
    	mOffset = f;
    }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Textures are reloaded only for a new GL context or while the background is not yet
			// initialized.
			if (mGL != gl || !Background.initialized) {
			
	        mGL = gl;
			gl.glClearColor(0,0,0,1);

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

			// counter-clockwise front faces
			gl.glFrontFace(GL10.GL_CCW);

			Background.init(gl, mContext);
			Smoke.init(gl, mContext);
			Track.init(gl, mContext);
			mCars.init(gl);
			mHelicopters.init(gl);
			
			checkGLErr(gl, "onSurfaceCreated");
		}
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mLastFrame = System.currentTimeMillis();
		// A zero height is raised to 1 so the viewport and projection keep a non-empty vertical
		// extent.
		if (height == 0) {
			height = 1;
		}
		gl.glViewport(0, 0, width, height);
		mWidth = width;
		mHeight = height;
		isPortrait = (float)mHeight / mWidth > 1;
        // The background spans the longer side. Portrait 1080x1920 gives bgSize 1920 and maxOffset
        // 840; landscape 1920x1080 gives bgSize 1920 and maxOffset 0.
        if (isPortrait)
        	bgSize = mHeight;
        else
        	bgSize = mWidth;

        maxOffset = Math.max(0, bgSize - mWidth);

        bgScale = bgSize / Background.imgSize;
		
		/// Setup projection
		gl.glShadeModel(GL10.GL_SMOOTH);//Enable Smooth Shading
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// One unit per pixel with the origin at the bottom left; onDrawFrame replaces this
		// projection while zooming.
		gl.glOrthof(0, mWidth, 0, mHeight, 0, 100);

		/// Setup The Modelview Matrix
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		checkGLErr(gl, "onSurfaceChanged");
		// adjustHeight runs only when the height differs from the last one used, as on the first
		// call, where lastHeightUsed is -1, or after a rotation.
		if (lastHeightUsed != mHeight) {
			mHelicopters.adjustHeight();
			lastHeightUsed = mHeight;
		}
	}
	
	private static boolean zoomIn = false;
	public static void startZoomIn() {
		zoomIn = true;
		if (Preferences.mPrefZoomInShake) {
			xshakeshift = Car.rnd.nextFloat() * (float)Math.PI;
			yshakeshift = Car.rnd.nextFloat() * (float)Math.PI;
		}
	}
	
	public static void stopZoomIn() {
		zoomIn = false;
	}
	
	static float xshakeshift = 0;
	static float yshakeshift = 0;
	static int xxx = 0;
	
	@Override
	public void onDrawFrame(GL10 gl) {
		
		long now = System.currentTimeMillis();
		dT = now - mLastFrame;
		mLastFrame = now;
		
		if (Preferences.mPrefZoomIn && zoomIn) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			float h = .5f;
			float minusPiHalf = -(float)(Math.PI/2);
			// Progress = Car.ix[0] − 0.5 becomes an angle. Below 0 it gives −π/2 (scale 1). From 0
			// to π/4 it ramps from −π/2 to π/2 (scale 1 to 2). It then holds π/2 until 3π/4 − 0.5,
			// follows 4·(progress + 0.5) − π/2 up to π, and gives −π/2 beyond that. Example:
			// Car.ix[0] = 0.7 gives angle 4·0.2 − 1.571 = −0.771 and scale ≈ 1.15.
			float zoomProgress = Car.ix[0] - h;
			if (zoomProgress < 0)
				zoomProgress = minusPiHalf;
			else if (zoomProgress < (float)(Math.PI / 4))
				zoomProgress = (4 * zoomProgress) + minusPiHalf;
			else if (zoomProgress < 3 * (float)Math.PI / 4 - h)
				zoomProgress = (float)(Math.PI/2);
			else if (zoomProgress < (float)Math.PI)
				zoomProgress = (4 * (zoomProgress + h)) + minusPiHalf;
			else
				zoomProgress = minusPiHalf;
			float scale = (float)(1.5 + .5 * Math.sin(zoomProgress)); 
			
			float xshake = 0;
			float yshake = 0;
			if (Preferences.mPrefZoomInShake) {
				// Shake grows with scale − 1, so it is 0 at scale 1 and at most 6 px at scale 2.
				xshake = 3 * (float)(1+Math.sin(3 * Car.ix[0] + 1)) * (scale-1);
				yshake = 3 * (float)(1+Math.sin(5 * Car.ix[0])) * (scale-1);
			}
			// Pans toward car 0's y as a fraction of maxY, both shifted by imgShiftYStart, over
			// 80% of the spare background width, minus the current scroll in pixels.
			float maxOffsetZoom = Math.max(0, bgSize - mWidth / 2.0f) * 0.8f;
			float xshift = maxOffsetZoom * (Cars.mObjs[0].y + Car.imgShiftYStart) / (Car.maxY + Car.imgShiftYStart) - mOffset * maxOffset;
			// Multiplying by scale − 1 keeps the pan at zero when not zoomed, leaving only the
			// shake.
			xshift = xshift * (scale - 1) + xshake;
			
			// Scale 2 shows half the width and height at twice the size.
			gl.glOrthof(xshift, xshift + mWidth / scale , yshake, yshake + mHeight / scale, 0, 100);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
		
		}
		
		
		if (Preferences.mPrefDaySimulation == false) {
			// Backgrounds cycle only when more than one is available and durationBG ms have passed
			// since the last change.
			if (Background.availBgCount > 1 && now - lastBGchange > durationBG) {
				lastBGchange = now;
				Background.change();
			}
			Background.draw(gl, dT);
		} else {
			int now2 = Util.getNowInSec();
			// The day animation advances only when Util.getNowInSec returns a new value, not on
			// every frame.
			if (lastSec != now2) {
				lastSec = now2;
				Background.animateDay(lastSec);
			}
			Background.drawDay(gl);
		}
		if (Preferences.mPrefBGDynamic) {
			Smoke.compute(dT);
			Smoke.draw(gl, dT);
		}
		if (Preferences.mPrefHeli) {
			mHelicopters.compute(dT);
			mHelicopters.draw(gl, mOffset, dT);
		}
		/// draws car in front with shift -5
		mCars.compute(dT);
		mCars.drawInFront(gl, mOffset, dT, -5, false);
		Track.draw(gl);
		mCars.drawInFront(gl, mOffset, dT, -5, true);
		checkGLErr(gl, "onDrawFrame");
		// Cleared at the end of every drawn frame, so a true value lasts at most until the next
		// frame finishes.
		justConnected = false;
	}
	
	/**
	 * A counter of −1 means not started. The first inc records the time; every 50 calls after that
	 * log frames per second, e.g. 50 frames in 1250 ms gives 40.
	 */
	class FPS {
    	private long mTime;
	    private int counter = -1;
	    private final static int interval = 50;
	    
	    public void inc() {
	        if (counter >= 0) {
	            counter++;
	            if (counter == interval) {
	                long elapsed  = SystemClock.elapsedRealtime() - mTime;
	                long fps = counter*1000 / elapsed;

	                Log.d("Timer", "FPS: " + fps);
	                counter = 0;
	                mTime = SystemClock.elapsedRealtime();
	            }
	        } else if (counter == -1) {
	            counter++;
	            mTime = SystemClock.elapsedRealtime();
	        }
	    }
	}

	/**
	 * Only in debug mode: glGetError returns one pending error flag, which is logged and rethrown
	 * as a RuntimeException naming msg.
	 */
	public static void checkGLErr(GL10 gl, String msg) {
		if (Preferences.mPrefDebug) {
			int error = gl.glGetError();
			if (error != 0) {
				String errorString = GLU.gluErrorString(error);
				Log.e("GL", "GL ERR: " + msg + " - " + errorString);
				throw new RuntimeException("Open GL Error (" + msg + ") " + errorString);
			}
		}
	}
	public static void throwException(String string) {
		if (Preferences.mPrefDebug)
			throw new RuntimeException("Error (" + string + ")");
	}
}
