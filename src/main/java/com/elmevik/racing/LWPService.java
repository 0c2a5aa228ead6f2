/*
 * Hosts the wallpaper. Each engine loads Preferences, listens for setting changes, creates an
 * LWPRenderer drawn continuously and feeds it horizontal scroll offsets. Offsets are smoothed by
 * averaging a seven-slot ring buffer, rerun on a Handler every 16 ms until the average settles.
 * Any setting change reloads all preferences into the renderer, and short taps go to
 * setTouchPoint.
 */
package com.elmevik.racing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class LWPService extends GLWallpaperService {

	public Context mContext = this;

	public static boolean rnd = false;
	
	@Override
	public WallpaperService.Engine onCreateEngine() {
		// Each engine gets its own LWPRenderer, but that class keeps most state, including its
		// cars and helicopters, in static fields shared by all engines.
		return new MyEngine(this);
	}

	class MyEngine extends GLWallpaperService.GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private SharedPreferences mPrefs;
		private Context mContext;
		LWPRenderer renderer;

		public MyEngine(Context context) {
			mContext = context;
			// Preferences.init runs before mPrefs is read and before the renderer is built, since
			// the renderer's constructor reads Preferences.
			Preferences.init(context);
			mPrefs = Preferences.mPrefs;
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			
			renderer = new LWPRenderer(mContext);
			setRenderer(renderer);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}
		
		@Override
		public void onDestroy() {
			renderer = null;
			// Removing the pending mComputeOffset keeps computeOffset from calling setOffset on
			// the now-null renderer.
			mHandler.removeCallbacks(mComputeOffset);
			if (mPrefs != null)
				mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			mOffsetNew = xOffset;
			computeOffset();
		}
		
		private float[] mOffsetTab = new float[7];
		private int mOffsetI = 0;
		private float mOffset = 0;
	    private float mOffsetNew = 0;
		private final Handler mHandler = new Handler();
		private final Runnable mComputeOffset = new Runnable() {
			public void run() {
				computeOffset();
			}
		};
	    
		/// smooths the offset as the average of the last offsets
		private void computeOffset() {
			// Ring buffer of 7 samples that starts at zero. The first offset of 1.0 averages to
			// about 0.143, and the average reaches the target only after seven updates, so the
			// last offset is fed in again every 16 ms until the average reaches it.
			mOffsetI = ++mOffsetI % mOffsetTab.length;
			mOffsetTab[mOffsetI] = mOffsetNew;

			// Smoothing stops once the newest sample is within 0.001 of the average; removing
			// before posting keeps at most one run queued.
			if (Math.abs(mOffsetTab[mOffsetI] - mOffset) > 0.001f) {
				float offset = 0;
				for (int i = 0; i < mOffsetTab.length; i++) {
					offset += mOffsetTab[i];
				}
				mOffset = offset / mOffsetTab.length;
				renderer.setOffset(mOffset);
				mHandler.removeCallbacks(mComputeOffset);
				mHandler.postDelayed(mComputeOffset, 16);
			}
		}

		private int mOrientation = Configuration.ORIENTATION_PORTRAIT;
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			int newOrientation = Configuration.ORIENTATION_PORTRAIT;
			// A square surface counts as portrait.
			if (width > height) {
				newOrientation = Configuration.ORIENTATION_LANDSCAPE;
			}
			if (newOrientation != mOrientation) {
				mOrientation = newOrientation;
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Any key resets mPrefMoveSensitive and reloads every setting, not only the changed
			// one; after onDestroy the null renderer only causes a log line.
			Preferences.mPrefMoveSensitive = false;
			if (renderer != null) {
				Preferences.init(mContext);
				renderer.init();
			} else {
				Log.e("LWP","LWPService: onSharedPreferenceChanged: null renderer");
			}
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mLastX = x;
				mLastY = y;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				float dX = Math.abs(mLastX - x);
				float dY = Math.abs(mLastY - y);
				// A tap counts only if the finger moved under 10 px on both axes between down and
				// up: (100,200) to (105,209) qualifies, (100,200) to (111,200) does not.
				if (dX < touchTolerance && dY < touchTolerance) {
					renderer.setTouchPoint(x, y);
				}
			}
			super.onTouchEvent(event);
		}
		private float mLastX = -100;
		private float mLastY = -100;
		private static final float touchTolerance = 10;
	}
}
