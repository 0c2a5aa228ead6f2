/*
 * Stand-in for the GLWallpaperService library, the wallpaper's GL host. It has no EGL and no GPU:
 * the renderer gets a GL10 that renders nothing, and a thread of its own calls onDrawFrame about
 * 60 times a second while the engine is visible, as the library's GL thread does.
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Engine callbacks pass to the Renderer under one lock, so setRenderer must be called before the
 * surface is created. Becoming visible in continuous mode starts a draw thread unless one is
 * already set, and that thread waits while the engine is hidden or has no surface. onDestroy
 * clears the thread field, wakes the thread so its loop ends, and joins it.
 */
public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);

		void onSurfaceChanged(GL10 gl, int width, int height);

		void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		private static final long FRAME_MS = 16;
		private final Object lock = new Object();
		private Renderer mRenderer;
		private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
		private GL10 mGL;
		private boolean mVisible;
		private boolean mHasSurface;
		private Thread mThread;
		private int mLastTexture;

		public void setRenderer(Renderer renderer) {
			mRenderer = renderer;
		}

		public void setRenderMode(int renderMode) {
			mRenderMode = renderMode;
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			synchronized (lock) {
				if (mGL == null)
					mGL = newGL();
				mRenderer.onSurfaceCreated(mGL, null);
				mHasSurface = true;
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			synchronized (lock) {
				mRenderer.onSurfaceChanged(mGL, width, height);
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			synchronized (lock) {
				mHasSurface = false;
			}
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			synchronized (lock) {
				mVisible = visible;
				if (visible && mThread == null && mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
					mThread = new Thread(this::drawLoop, "GLThread");
					mThread.start();
				}
				lock.notifyAll();
			}
		}

		@Override
		public void onDestroy() {
			Thread thread;
			synchronized (lock) {
				thread = mThread;
				mThread = null;
				lock.notifyAll();
			}
			if (thread != null) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			super.onDestroy();
		}

		private void drawLoop() {
			synchronized (lock) {
				while (mThread == Thread.currentThread()) {
					try {
						if (mVisible && mHasSurface) {
							mRenderer.onDrawFrame(mGL);
							lock.wait(FRAME_MS);
						} else {
							lock.wait();
						}
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}

		/** A GL10 that draws nothing; glGenTextures hands out distinct names. */
		private GL10 newGL() {
			return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
					(proxy, method, args) -> {
						if (method.getName().equals("glGenTextures")) {
							int[] names = (int[]) args[1];
							for (int i = 0; i < (Integer) args[0]; i++)
								names[(Integer) args[2] + i] = ++mLastTexture;
						}
						Class<?> type = method.getReturnType();
						if (type == int.class)
							return 0;
						if (type == boolean.class)
							return false;
						return null;
					});
		}
	}
}
