/*
 * Serves both as the app's settings screen and as a static store that the rest of the app reads
 * settings through. init must run first, and sharePopup calls it on each creation of this screen.
 * It opens the default SharedPreferences once, fills two maps from preference key to the string
 * resource holding its default, and registers a listener. getInt and getBoolean pick the default
 * by About.mIsUpgrade and then read the stored value. The listener keeps the sunrise and sunset
 * entries of the open background section in step with the day-simulation switch. Each opening also
 * counts runs toward a rating prompt.
 */
package com.elmevik.racing;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Preferences extends PreferenceActivity {

	/**
	 * Set only by the first init call and used by getInt and getBoolean to read default strings
	 * from resources.
	 */
	private static Context ctx = null;

	// static access vars
	public static SharedPreferences mPrefs = null;

	/**
	 * The background section currently open, or null; the change listener reaches its entries
	 * through this field.
	 */
	private static PreferenceFragment preferencesBG = null;

	// cached preference values
	public static boolean mPrefMoveSensitive = true;
	
	public static float mPrefSpeed = -1;
	public static boolean mPrefBlur = false;
	public static boolean mPrefFlare = false;
	public static boolean mPrefDaySimulation = false;
	public static int mPrefSunriseTime = 0;
	public static int mPrefSunsetTime = 0;
	public static int mPrefSunriseSunsetDuration = 0;
	public static boolean mPrefBGDynamic = false;
	public static int mPrefBGNo = 0;
	public static int mPrefBGCycle = 0;
	/**
	 * One flag per background key BG0 to BG5 (six) and per car key CAR0 to CAR6 (seven).
	 */
	public static boolean mPrefBg[] = new boolean[6];
	public static boolean mPrefCar[] = new boolean[7];
	public static int mPrefCarSize = 0;
	public static boolean mPrefDebug = false;
	public static boolean mPrefZoomIn = true;
	public static boolean mPrefZoomInShake = true;
	public static float mPrefZoomInFreq = 0.5f;
	public static float mPrefTrackHeight = 0;
	public static boolean mPrefHeli = true;
	public static float mPrefHeliSpeed = 1.0f;
	public static float mPrefHeliSize = 1.0f;
	public static boolean mPrefPaceCar = true;
	public static float mPrefPaceCarFreq = 0.25f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Below API 11 there are no headers or fragments, so one whole-screen xml is loaded here;
		// from API 11 the headers and each fragment load their own sections instead.
		if (Build.VERSION.SDK_INT < 11) {
			if (About.mIsUpgrade)
				addPreferencesFromResource(R.xml.preferences);
			else
				addPreferencesFromResource(R.xml.preferences_dis);
		}

		// Also runs init, so opening this screen is enough to set up the static store.
		sharePopup();
	}

	@Override
	protected void onDestroy() {

		Preferences.mPrefs
				.registerOnSharedPreferenceChangeListener(changeListener);

		super.onDestroy();
	}

	public static void init(Context context) {
		// Repeated calls must pass the same context, and ctx and mPrefs are always set together.
		assert ctx == null || ctx.equals(context);
		assert ctx == null || mPrefs != null;

		// Only the first call does any work, so the maps and the listener are built and registered
		// once per process.
		if (mPrefs == null) {
			ctx = context;

			mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

			// result is not used
			mPrefs.getString(Preferences.ZOOMIN_FREQ, null);

			// Values are string resource ids, not values. defaultValuesDis lists only keys whose
			// default differs when About.mIsUpgrade is false, and getDef falls back to
			// defaultValues for the rest. For example, BG2 maps to default_bg_dis there, while BG0
			// uses default_bg in both modes.
			defaultValues = new HashMap<String, Integer>();
			defaultValuesDis = new HashMap<String, Integer>();

			defaultValues.put(ANIMATION_SPEED, R.string.default_animation_speed);
			defaultValues.put(BLUR, R.string.default_blur);
			defaultValues.put(FLARE, R.string.default_flare);
			defaultValues.put(ZOOMIN, R.string.default_zoomin);
			defaultValues.put(ZOOMIN_FREQ, R.string.default_zoomin_freq);
			defaultValues.put(ZOOMIN_SHAKE, R.string.default_zoomin_shake);
			defaultValues.put(DAY_SIMULATION, R.string.default_day_simulation);
			defaultValues.put(SUNRISE_TIME, R.string.default_sunrise_time);
			defaultValues.put(SUNSET_TIME, R.string.default_sunset_time);
			defaultValues.put(SUNRISESUNSET_DURATION,
					R.string.default_sunrisesunset_duration);
			defaultValues.put(BG_CYCLE, R.string.default_bg_cycle);
			defaultValues.put(BG_DYNAMIC, R.string.default_bg_dynamic);
			defaultValues.put(BG_NO, R.string.default_bg_no);
			defaultValues.put(BG0, R.string.default_bg);
			defaultValues.put(BG1, R.string.default_bg);
			defaultValues.put(BG2, R.string.default_bg);
			defaultValues.put(BG3, R.string.default_bg);
			defaultValues.put(BG4, R.string.default_bg);
			defaultValues.put(BG5, R.string.default_bg);
			defaultValues.put(TRACK_HEIGHT, R.string.default_track_height);
			defaultValues.put(CAR0, R.string.default_car);
			defaultValues.put(CAR1, R.string.default_car);
			defaultValues.put(CAR2, R.string.default_car);
			defaultValues.put(CAR3, R.string.default_car);
			defaultValues.put(CAR4, R.string.default_car);
			defaultValues.put(CAR5, R.string.default_car);
			defaultValues.put(CAR6, R.string.default_car);
			defaultValues.put(CAR_SIZE, R.string.default_car_size);
			defaultValues.put(DEBUG, R.string.default_debug);
			defaultValues.put(HELI, R.string.default_heli);
			defaultValues.put(HELI_SPEED, R.string.default_heli_speed);
			defaultValues.put(HELI_SIZE, R.string.default_heli_size);
			defaultValues.put(PACE_CAR, R.string.default_pace_car);
			defaultValues.put(PACE_CAR_FREQ, R.string.default_pace_car_freq);

			defaultValuesDis.put(BG_DYNAMIC, R.string.default_bg_dynamic_dis);
			defaultValuesDis
					.put(DAY_SIMULATION, R.string.default_day_simulation_dis);
			defaultValuesDis.put(BG2, R.string.default_bg_dis);
			defaultValuesDis.put(BG3, R.string.default_bg_dis);
			defaultValuesDis.put(BG4, R.string.default_bg_dis);
			defaultValuesDis.put(BG5, R.string.default_bg_dis);
			defaultValuesDis.put(CAR1, R.string.default_car_dis);
			defaultValuesDis.put(CAR2, R.string.default_car_dis);
			defaultValuesDis.put(CAR3, R.string.default_car_dis);
			defaultValuesDis.put(CAR4, R.string.default_car_dis);
			defaultValuesDis.put(CAR5, R.string.default_car_dis);
			defaultValuesDis.put(CAR6, R.string.default_car_dis);
			defaultValuesDis.put(PACE_CAR, R.string.default_pace_car_dis);

			// Reacts only to DAY_SIMULATION and ignores every other key; the new value, false if
			// absent, goes to the open background section or is logged when none is open.
			changeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				public void onSharedPreferenceChanged(SharedPreferences prefs,
						String key) {

					if (key.equalsIgnoreCase(DAY_SIMULATION)) {
						boolean dayEnabled = prefs.getBoolean(DAY_SIMULATION,
								false);

						if (preferencesBG != null)
							setEnabledDaySimulation(preferencesBG, dayEnabled);
						else
							Log.e("LWP", "null preferencesBG?");
					}
				}
			};
			mPrefs.registerOnSharedPreferenceChangeListener(changeListener);
		}
	}

	private static SharedPreferences.OnSharedPreferenceChangeListener changeListener;

	/**
	 * Turns the three sunrise and sunset entries on or off together. A missing entry is logged and
	 * skipped, so a section xml without it does not throw.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void setEnabledDaySimulation(
			PreferenceFragment preferencesBG, boolean value) {

		Preference p = preferencesBG.findPreference(SUNRISE_TIME);
		if (p != null)
			p.setEnabled(value);
		else
			Log.e("LWP", "null SUNRISE_TIME");

		p = preferencesBG.findPreference(SUNSET_TIME);
		if (p != null)
			p.setEnabled(value);
		else
			Log.e("LWP", "null SUNSET_TIME");

		p = preferencesBG.findPreference(SUNRISESUNSET_DURATION);
		if (p != null)
			p.setEnabled(value);
		else
			Log.e("LWP", "null SUNRISESUNSET_DURATION");
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PreferencesGeneral extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_general);
		}
	}

	/**
	 * Output slots of getDef, read by getInt and getBoolean right after the call, so the pair is
	 * static state shared between them.
	 */
	private static Integer defaultVal;
	private static Integer defaultValDis;
	private static Map<String, Integer> defaultValues;
	private static Map<String, Integer> defaultValuesDis;

	/**
	 * An unknown key leaves defaultVal null, which is logged. The assert only acts when assertions
	 * are enabled, so the caller's intValue() then throws NullPointerException. A key with no
	 * entry in defaultValuesDis reuses defaultVal for both modes.
	 */
	private static void getDef(String name) {
		defaultVal = defaultValues.get(name);
		defaultValDis = defaultValuesDis.get(name);
		if (defaultVal == null)
			Log.e("LWP", "default value for " + name + " not found");

		assert (defaultVal != null);
		if (defaultValDis == null)
			defaultValDis = defaultVal;
	}

	/**
	 * Needs init first, since getDef reads the maps built there.
	 */
	public static int getInt(String name) {
		getDef(name);

		return getInt(name, defaultVal.intValue(), defaultValDis.intValue());
	}

	/**
	 * The value is stored as a string. The stored text, or the chosen default resource text when
	 * the key is absent, is parsed, so text that is not a number throws NumberFormatException. A
	 * stored "3" returns 3.
	 */
	public static int getInt(String name, int defId, int defDisId) {
		assert (mPrefs != null);
		String def;

		if (About.mIsUpgrade)
			def = ctx.getResources().getString(defId);
		else
			def = ctx.getResources().getString(defDisId);
		if (def == null)
			Log.e("LWP", "unknow default for " + name + ", isUpgrade "
					+ About.mIsUpgrade);
		assert (def != null);

		return Integer.parseInt(mPrefs.getString(name, def));
	}

	public static boolean getBoolean(String name) {
		getDef(name);

		return getBoolean(name, defaultVal.intValue(), defaultValDis.intValue());
	}

	public static boolean getBoolean(String name, int defId, int defDisId) {
		assert (mPrefs != null);
		String defStr;

		if (About.mIsUpgrade)
			defStr = ctx.getResources().getString(defId);
		else
			defStr = ctx.getResources().getString(defDisId);

		if (defStr == null)
			Log.e("LWP", "[Pref] default for " + name + " not found");

		assert (defStr != null);
		// Boolean.parseBoolean yields true only for "true" in any letter case, and false for any
		// other text. A stored boolean takes precedence over this default.
		boolean def = Boolean.parseBoolean(defStr);

		return mPrefs.getBoolean(name, def);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PreferencesBG extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Kept in a static field, until this screen is destroyed, so the shared change
			// listener can reach this screen's entries.
			preferencesBG = this;

			// The non-upgrade xml is used whenever About.mIsUpgrade is false.
			if (About.mIsUpgrade)
				addPreferencesFromResource(R.xml.preferences_bg);
			else
				addPreferencesFromResource(R.xml.preferences_bg_dis);

			// The entries start in step with the stored switch, false if never set, and the
			// listener keeps them in step afterward.
			setEnabledDaySimulation(
					preferencesBG,
					mPrefs.getBoolean(Preferences.DAY_SIMULATION, false));
		}

		@Override
		public void onDestroy() {
			// Cleared only if this instance still holds the slot, so a newer instance registered
			// before this onDestroy keeps it.
			if (preferencesBG == this)
				preferencesBG = null;
			super.onDestroy();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PreferencesCars extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Like PreferencesBG and PreferencesPaceCar, it chooses its xml by About.mIsUpgrade.
			if (About.mIsUpgrade)
				addPreferencesFromResource(R.xml.preferences_cars);
			else
				addPreferencesFromResource(R.xml.preferences_cars_dis);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PreferencesHeli extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_heli);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PreferencesPaceCar extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (About.mIsUpgrade)
				addPreferencesFromResource(R.xml.preferences_pace_car);
			else
				addPreferencesFromResource(R.xml.preferences_pace_car_dis);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PreferencesOther extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_other);
		}
	}

	public static final String ANIMATION_SPEED = "animation_speed";
	public static final String BLUR = "blur";
	public static final String FLARE = "flare";
	public static final String ZOOMIN = "zoomin";
	public static final String ZOOMIN_FREQ = "zoomin_freq";
	public static final String ZOOMIN_SHAKE = "zoomin_shake";
	public static final String DAY_SIMULATION = "day_simulation";
	public static final String SUNRISE_TIME = "sunrise_time";
	public static final String SUNSET_TIME = "sunset_time";
	public static final String SUNRISESUNSET_DURATION = "sunrisesunset_duration";
	public static final String BG_CYCLE = "bg_cycle";
	public static final String BG_DYNAMIC = "bg_dynamic";
	public static final String BG_NO = "bg_no";
	public static final String BG0 = "bg0";
	public static final String BG1 = "bg1";
	public static final String BG2 = "bg2";
	public static final String BG3 = "bg3";
	public static final String BG4 = "bg4";
	public static final String BG5 = "bg5";
	public static final String CAR0 = "car0";
	public static final String CAR1 = "car1";
	public static final String CAR2 = "car2";
	public static final String CAR3 = "car3";
	public static final String CAR4 = "car4";
	public static final String CAR5 = "car5";
	public static final String CAR6 = "car6";
	public static final String CAR_SIZE = "car_size";
	public static final String DEBUG = "debug";
	public static final String TRACK_HEIGHT = "track_height";
	public static final String HELI = "heli";
	public static final String HELI_SPEED = "heli_speed";
	public static final String HELI_SIZE = "heli_size";
	public static final String PACE_CAR = "pace_car";
	public static final String PACE_CAR_FREQ = "pace_car_freq";
	public static final String RND_SEED = "rnd_seed";

	// not really "prefs" but stored as prefs
	static final String RUN_COUNT = "run_count";
	static final String RATE_COUNT = "rate_count";
	static final String RATE_NO = "rate_no";

	public static final String NONE = "None";

	// rate pop-up frequency
	final int RATE_COUNT_DEF = 15;
	final int RATE_COUNT_INC_FACTOR = 3;
	final int RATE_COUNT_MAX = 100;

	/**
	 * RATE_NO makes sharePopup return at once on every later opening, and both the rate and the no
	 * buttons set it. commit() writes synchronously.
	 */
	void stopBugging() {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mPrefs.edit();

		editor.putBoolean(RATE_NO, true);

		// Commit the edits!
		editor.commit();
	}

	void rateLater() {
		SharedPreferences mPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// With no RATE_COUNT stored yet, the current threshold is the default 15.
		int rateCount = mPrefs.getInt(RATE_COUNT, RATE_COUNT_DEF);

		SharedPreferences.Editor editor = mPrefs.edit();

		// Each "later" triples the threshold up to the cap: 15 becomes 45, then 100, and then
		// stays at 100, where the run count starts over so that the prompt waits 100 openings.
		rateCount *= RATE_COUNT_INC_FACTOR;
		rateCount = rateCount > RATE_COUNT_MAX ? RATE_COUNT_MAX : rateCount;

		editor.putInt(RATE_COUNT, rateCount);
		// A reset only happens when the capped threshold equals the current run count. Without it
		// the two stay equal, and the prompt would show again on the next opening.
		if (rateCount == mPrefs.getInt(RUN_COUNT, 0))
			editor.putInt(RUN_COUNT, 0);

		// Commit the edits!
		editor.commit();
	}

	/**
	 * The run count is compared for equality with the threshold. When they are equal the dialog
	 * shows and the count is not incremented, so leaving the dialog without a button brings it
	 * back on the next opening. Otherwise the count grows by one. On a fresh install the count
	 * goes from 0 to 15 over the first fifteen openings, and the prompt appears on the sixteenth.
	 */
	private void sharePopup() {

		init(this);

		boolean rateNo = mPrefs.getBoolean(RATE_NO, false);
		if (rateNo)
			return;

		int runCount = mPrefs.getInt(RUN_COUNT, 0);
		int rateCount = mPrefs.getInt(RATE_COUNT, RATE_COUNT_DEF);

		if (runCount == rateCount) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.rate_desc).setTitle(R.string.rate_title);

			builder.setPositiveButton(R.string.rate_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							stopBugging();
							// Marks the prompt done before leaving for the store page, whose
							// failure message comes from market_error.
							About.visitUri(Preferences.this, R.string.market,
									R.string.market_error);
						}
					});

			builder.setNegativeButton(R.string.rate_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							stopBugging();
							Log.d("LWP", "rate no");
						}
					});

			builder.setNeutralButton(R.string.rate_later,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							rateLater();
						}
					});

			AlertDialog dialog = builder.create();

			dialog.show();
		} else {
			runCount++;
			SharedPreferences.Editor editor = mPrefs.edit();

			editor.putInt(RUN_COUNT, runCount);

			// Commit the edits!
			editor.commit();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target) {

		// Supplies the section list used from API 11 on, where onCreate loads no xml itself.
		loadHeadersFromResource(R.xml.preferences_headers, target);
	}

	/**
	 * Reads from the given SharedPreferences instead of mPrefs, so it does not depend on init. A
	 * missing key and a stored "None" both take getDefault's value, 0; any other text goes through
	 * parseInt and throws if it is not a number.
	 */
	public static int getPrefInt(android.content.SharedPreferences prefs,
			String prefName) {

		String valueStr = prefs.getString(prefName, NONE);

		int value;

		if (valueStr.compareTo(NONE) == 0)
			value = getDefault(prefName);
		else
			value = Integer.parseInt(valueStr);

		return value;
	}

	private static int getDefault(String prefName) {

		return 0;
	}
}
