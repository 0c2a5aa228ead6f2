/*
 * Prints what a user would meet: About's first dialog and the labels of its visible buttons, then
 * four reports of the running wallpaper, one a second. The engine is built by hand in the order
 * the wallpaper system calls it: created, surface created, surface sized, shown, and at the end
 * hidden and destroyed. The renderer is wrapped only to count frames, and every call goes on to
 * LWPRenderer unchanged.
 */
package com.elmevik.racing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app with Robolectric as its host: opens About, the launcher activity, and runs the
 * wallpaper on a 480x800 surface for a few seconds. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		About about = Robolectric.buildActivity(About.class).setup().get();
		// Dialogs posted during setup appear only once the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		System.out.println("About: dialog \"" + dialog.getTitle() + "\": " + dialog.getMessage());
		int[] buttons = { R.id.buttonPicker, R.id.buttonSettings, R.id.buttonUpgrade, R.id.buttonDonate,
				R.id.buttonWWW, R.id.buttonShare, R.id.text_promo, R.id.footer2, R.id.footer3 };
		for (int id : buttons) {
			View view = about.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				// Some entries are layouts whose first child holds the text, the rest are text
				// views themselves.
				TextView text = (TextView) (view instanceof ViewGroup ? ((ViewGroup) view).getChildAt(0) : view);
				System.out.println("About: [" + text.getText() + "]");
			}
		}

		LWPService service = Robolectric.setupService(LWPService.class);
		LWPService.MyEngine engine = (LWPService.MyEngine) service.onCreateEngine();
		final LWPRenderer renderer = engine.renderer;
		// A one-element array, so that the anonymous renderer can add to a count that the loop
		// below reads.
		final int[] frames = { 0 };
		engine.setRenderer(new GLWallpaperService.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				renderer.onSurfaceCreated(gl, config);
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
				renderer.onSurfaceChanged(gl, width, height);
			}

			public void onDrawFrame(GL10 gl) {
				frames[0]++;
				renderer.onDrawFrame(gl);
			}
		});
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 480, 800);
		engine.onVisibilityChanged(true);
		// Frames are drawn apart from this thread while it sleeps, so each report gives the lap
		// phases in Car.ix, the current background and the helicopter's x after one more real
		// second.
		for (int second = 1; second <= 4; second++) {
			Thread.sleep(1000);
			StringBuilder phases = new StringBuilder();
			for (float ix : Car.ix)
				phases.append(String.format(" %.2f", ix));
			System.out.println("Wallpaper: " + second + " s, " + frames[0] + " frames, lap phases" + phases
					+ ", background " + Background.current + ", helicopter at x "
					+ String.format("%.2f", Helicopters.mObjs[0].x));
		}
		// Hiding before destroying stops the drawing first, as the wallpaper system does.
		engine.onVisibilityChanged(false);
		engine.onDestroy();
	}
}
