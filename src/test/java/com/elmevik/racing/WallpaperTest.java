/*
 * Runs LWPService's engine on a 480x800 surface and checks the renderer through its static state:
 * textures loaded, offsets smoothed, preferences taken up while running, cars and backgrounds
 * chosen, pace-car lights, the helicopter's flight and the light of the day. Each test calls
 * start, which creates the engine hidden, then run, which shows it for real milliseconds; frames
 * advance only while it is shown, so values read after run hold still. setUp resets the static
 * preferences and upgrade flag, and tearDown destroys the engine, because LWPRenderer, Car, Cars,
 * Helicopters and Background keep their state in statics across tests.
 */
package com.elmevik.racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Time;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wallpaper as the wallpaper system drives LWPService, on the GL host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
	private SharedPreferences prefs;
	private LWPService.MyEngine engine;

	@Before
	public void setUp() {
		Preferences.mPrefs = null;
		About.mIsUpgrade = false;
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Destroying the engine stops its drawing before the next test starts another.
		if (engine != null)
			engine.onDestroy();
	}

	/** Creates the engine on a 480x800 surface, hidden. */
	private void start() {
		LWPService service = Robolectric.setupService(LWPService.class);
		engine = (LWPService.MyEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 480, 800);
	}

	/** Shows the wallpaper for ms of real time, then hides it, which waits for the last frame. */
	private void run(long ms) throws InterruptedException {
		engine.onVisibilityChanged(true);
		Thread.sleep(ms);
		engine.onVisibilityChanged(false);
	}

	private static Object field(Class<?> type, Object object, String name) throws Exception {
		// Reads a field that the code keeps private; object is null for a static field.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}

	@Test
	public void visibleEngineLoadsEveryTextureAndDrawsFrames() throws Exception {
		start();
		float phase = Car.ix[0];
		long lastFrame = LWPRenderer.mLastFrame;
		run(300);
		assertTrue(Car.ix[0] > phase);
		assertTrue(LWPRenderer.mLastFrame > lastFrame);

		assertTrue(Background.initialized);
		// Background.imgSize is the width kept in the first background's crop, here 1024.
		assertEquals(1024, Background.imgSize);
		assertEquals(1024, Track.imgSizeW);
		assertEquals(512, Smoke.imgSize);
		Set<Integer> names = new HashSet<Integer>();
		int count = 0;
		// Each Textures of the cars and the helicopters is walked, and every name must be nonzero.
		for (String drawable : new String[] { "mCars", "mHelicopters" })
			for (Textures textures : ((DrawableObject) field(LWPRenderer.class, null, drawable)).textures)
				for (int name : textures.mTextureName) {
					assertNotEquals(0, name);
					names.add(name);
					count++;
				}
		// seven cars, three flares, the pace car, two helicopter frames and its light
		assertEquals(14, count);
		// Equal counts mean no two textures share a name.
		assertEquals(count, names.size());
	}

	@Test
	public void offsetsAreSmoothedIntoTheRenderer() {
		start();
		// The x offset is set to 1, but the renderer moves only a seventh of the way at once; the
		// rest follows in steps on the main looper, and a second later it has reached 1.
		engine.onOffsetsChanged(1f, 0, 0.5f, 0, 320, 0);
		assertEquals(1f / 7, LWPRenderer.mOffset, 1e-4);
		// a page jump sends one offset only
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1f, LWPRenderer.mOffset, 1e-4);
	}

	@Test
	public void preferenceChangesReachTheRunningRenderer() throws Exception {
		start();
		run(100);
		// A CAR_SIZE of "2" is read by the running renderer as a car scale of 0.5.
		prefs.edit().putString(Preferences.CAR_SIZE, "2").commit();
		assertEquals(0.5f, Car.prefScale, 0);

		// With HELI off the helicopter is no longer moved, so its x is unchanged after 200 ms of
		// frames.
		prefs.edit().putBoolean(Preferences.HELI, false).commit();
		float x = Helicopters.mObjs[0].x;
		run(200);
		assertEquals(x, Helicopters.mObjs[0].x, 0);
	}

	@Test
	public void restartsTakeOnlyTheSelectedCars() throws Exception {
		// With only car3 selected and the pace car off, twenty restarts of every car give type 3
		// alone.
		SharedPreferences.Editor editor = prefs.edit();
		for (int i = 0; i < Cars.texCount; i++)
			editor.putBoolean("car" + i, i == 3);
		editor.putBoolean(Preferences.PACE_CAR, false).commit();
		start();
		Set<Object> types = new HashSet<Object>();
		for (int restart = 0; restart < 20; restart++)
			for (Car car : Cars.mObjs) {
				car.initData();
				types.add(field(Car.class, car, "carType"));
			}
		assertEquals(Set.of(3), types);

		// none selected: all of them
		prefs.edit().putBoolean("car3", false).commit();
		types.clear();
		for (int restart = 0; restart < 100; restart++)
			for (Car car : Cars.mObjs) {
				car.initData();
				types.add(field(Car.class, car, "carType"));
			}
		assertEquals(Cars.texCount, types.size());
	}

	@Test
	public void paceLapBlinksThePaceCarsLights() throws Exception {
		// With the pace car on and PACE_CAR_FREQ at "100", car 0 restarts until a pace lap begins,
		// then the other cars restart with it.
		prefs.edit().putBoolean(Preferences.PACE_CAR, true).putString(Preferences.PACE_CAR_FREQ, "100").commit();
		start();
		while (!Cars.paceCar)
			Cars.mObjs[0].initData();
		for (int i = 1; i < Cars.mCount; i++)
			Cars.mObjs[i].initData();
		Car.ix[0] = 0.5f;
		// The two pace lights must always be in opposite states, and after 300 ms more the first
		// one has turned over.
		Flare[] lights = (Flare[]) field(Car.class, null, "mFlarePace");
		Cars.mObjs[0].compute(100);
		boolean first = lights[0].ON;
		assertNotEquals(lights[0].ON, lights[1].ON);
		Cars.mObjs[0].compute(300);
		assertNotEquals(first, lights[0].ON);
		assertNotEquals(lights[0].ON, lights[1].ON);
	}

	@Test
	public void helicopterCrossesAtItsSpeedAndFitsTheScreen() throws Exception {
		start();
		Helicopter heli = Helicopters.mObjs[0];
		float[] rates = new float[2];
		String[] speeds = { "50", "200" };
		for (int i = 0; i < 2; i++) {
			prefs.edit().putString(Preferences.HELI_SPEED, speeds[i]).commit();
			// The helicopter is put mid-screen and run at HELI_SPEED 50, then 200; compute moves x
			// by side × speed × dT × mPrefHeliSpeed, so the rate per frame millisecond must be
			// positive and more than double at the higher setting, though each flight draws its
			// own speed.
			heli.x = 0.5f;
			long from = LWPRenderer.mLastFrame;
			run(300);
			rates[i] = Math.abs(heli.x - 0.5f) / (LWPRenderer.mLastFrame - from);
		}
		assertTrue(rates[0] > 0);
		assertTrue(rates[1] > 2 * rates[0]);

		// off the screen: a new flight starts off one side
		heli.x = 2;
		// At x 2 the next compute starts a new flight, so x is back just off one side: −margin, or
		// 1 + margin, with the margin the test bounds below 0.5.
		run(50);
		assertTrue(heli.x < 0 || (heli.x > 1 && heli.x < 1.5f));

		// y is heightPart × screen height with heightPart from 0.55 to 0.8, so 440 to 640 at
		// height 800, and after the surface shrinks to 400 it must be refitted to 220 to 320.
		assertTrue(heli.y > 400);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 480, 400);
		assertTrue(heli.y > 0 && heli.y < 400);
	}

	@Test
	public void skyChangesEveryCycleBetweenTheSelectedBackgrounds() throws Exception {
		// With BG_CYCLE at "1" and day simulation off, the background changes within 1500 ms.
		prefs.edit().putString(Preferences.BG_CYCLE, "1").putBoolean(Preferences.DAY_SIMULATION, false).commit();
		start();
		// not upgraded, bg0 and bg1 are selected
		assertEquals(2, Background.availBgCount);
		int bg = Background.current;
		run(1500);
		assertNotEquals(bg, Background.current);

		// Unticking BG0 leaves bg1 alone, which updateBg makes current at once; change then wraps
		// back to availBg[0], so bg1 stays through later cycles.
		prefs.edit().putBoolean(Preferences.BG0, false).commit();
		assertEquals(1, Background.current);
		run(1500);
		assertEquals(1, Background.current);
	}

	@Test
	public void daySimulationFollowsTheClock() throws Exception {
		// Sunrise at 6, sunset at 20 and a 60-minute ramp. The clock is set to 6:00, 12:00 and
		// 24:00 local time, and 24:00 rolls over to the next midnight. In animateDay 6:00 is 21600
		// s, mid-ramp: (21600 − 19800) / 3600 = 0.5, so dayLight = 0.15 + 0.85 × 0.5 = 0.575. Noon
		// gives 1, and midnight gives 0, so nightLight 0.15.
		prefs.edit().putBoolean(Preferences.DAY_SIMULATION, true).putString(Preferences.SUNRISE_TIME, "6")
				.putString(Preferences.SUNSET_TIME, "20").putString(Preferences.SUNRISESUNSET_DURATION, "60")
				.commit();
		start();
		float[] light = new float[3];
		int[] hours = { 6, 12, 24 };
		for (int i = 0; i < 3; i++) {
			Calendar day = Calendar.getInstance(TimeZone.getTimeZone(Time.getCurrentTimezone()));
			day.clear();
			day.set(1970, Calendar.JANUARY, 2, hours[i], 0, 0);
			SystemClock.setCurrentTimeMillis(day.getTimeInMillis());
			run(100);
			light[i] = Background.dayLight;
		}
		assertEquals(1f, light[1], 1e-4);
		assertTrue(light[2] < 0.2f);
		assertTrue(light[0] > light[2] && light[0] < light[1]);
	}
}
