/*
 * Opens Preferences on each of its header screens and checks which settings stay locked until the
 * upgrade, that the day simulation switch enables its three time settings, and how the rate prompt
 * follows the run count. setUp clears the static preferences and the upgrade flag, and each test
 * sets that flag before it opens a screen, since a screen opened earlier keeps its state. The rate
 * tests write RUN_COUNT, open the activity and compare the latest dialog before and after to tell
 * whether a prompt came.
 */
package com.elmevik.racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings: header screens, their locked variants, and the rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		Preferences.mPrefs = null;
		About.mIsUpgrade = false;
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Opens Preferences on a screen, as its header does. */
	static PreferenceFragment open(Class<?> screen) {
		// EXTRA_SHOW_FRAGMENT opens the activity straight on that screen, whose fragment is then
		// the first one in the manager; AboutTest opens the cars screen this way too.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Preferences.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen.getName());
		Preferences activity = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	private static Preferences open() {
		// Opening without a screen counts as a run and may bring the rate prompt.
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	@Test
	public void headersOpenSixScreensLockedUntilTheUpgrade() throws Exception {
		List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
		open().onBuildHeaders(headers);
		assertEquals(6, headers.size());
		for (PreferenceActivity.Header header : headers)
			assertTrue(open(Class.forName(header.fragment)).getPreferenceScreen().getPreferenceCount() > 0);

		Class<?>[] locked = { Preferences.PreferencesBG.class, Preferences.PreferencesCars.class,
				Preferences.PreferencesPaceCar.class };
		String[] keys = { Preferences.BG2, Preferences.CAR1, Preferences.PACE_CAR };
		for (int i = 0; i < locked.length; i++)
			assertFalse(keys[i], open(locked[i]).findPreference(keys[i]).isEnabled());
		assertTrue(open(Preferences.PreferencesCars.class).findPreference(Preferences.CAR0).isEnabled());
		About.mIsUpgrade = true;
		for (int i = 0; i < locked.length; i++)
			assertTrue(keys[i], open(locked[i]).findPreference(keys[i]).isEnabled());
	}

	@Test
	public void daySimulationEnablesItsTimes() {
		About.mIsUpgrade = true;
		PreferenceFragment sky = open(Preferences.PreferencesBG.class);
		String[] times = { Preferences.SUNRISE_TIME, Preferences.SUNSET_TIME, Preferences.SUNRISESUNSET_DURATION };
		for (boolean on : new boolean[] { false, true, false }) {
			prefs.edit().putBoolean(Preferences.DAY_SIMULATION, on).commit();
			for (String key : times)
				assertEquals(key, on, sky.findPreference(key).isEnabled());
		}
	}

	/**
	 * Returns the prompt this opening showed, or null; a new dialog is told from an earlier one by
	 * identity, so an old prompt is never mistaken for a new one.
	 */
	private AlertDialog openAtCount(int runCount) {
		prefs.edit().putInt(Preferences.RUN_COUNT, runCount).commit();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		open();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == before ? null : dialog;
	}

	private static void press(AlertDialog dialog, int button) {
		// Button listeners may post work, so the looper is drained before the preferences are read
		// back.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ratePromptComesAtTheThresholdAndLaterRaisesIt() {
		assertEquals(null, openAtCount(13));
		assertEquals(14, prefs.getInt(Preferences.RUN_COUNT, 0));
		int[] thresholds = { 15, 45, 100, 100 };
		for (int i = 0; i < 3; i++) {
			AlertDialog dialog = openAtCount(thresholds[i]);
			assertEquals(AboutTest.string(R.string.rate_title), shadowOf(dialog).getTitle().toString());
			press(dialog, DialogInterface.BUTTON_NEUTRAL);
			assertEquals(thresholds[i + 1], prefs.getInt(Preferences.RATE_COUNT, 0));
		}
		// later at the cap: the next opening is quiet
		assertEquals(null, openAtCount(prefs.getInt(Preferences.RUN_COUNT, 0)));
		// "No" stops the prompt for good: an opening at 100 is quiet, and the count read back
		// after it is still 100.
		press(openAtCount(100), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(null, openAtCount(100));
		assertEquals(100, prefs.getInt(Preferences.RUN_COUNT, 0));
	}

	@Test
	public void rateOpensTheMarketAndEndsThePrompt() {
		// "Rate" starts the market page from the application, and afterwards even the first
		// threshold brings no prompt.
		AlertDialog dialog = openAtCount(15);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AboutTest.string(R.string.market), market.getDataString());
		assertSame(null, openAtCount(15));
	}
}
