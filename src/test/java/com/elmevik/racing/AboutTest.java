/*
 * Drives About and Donate through Robolectric and checks what they show and start: the what's-new
 * dialog, the Upgrade and Donate buttons that trade places once the upgrade is owned, the intent
 * behind each link, and the outcome of each purchase and consumption. Preferences and About keep
 * their state in statics that outlive one activity, so setUp clears them and marks every item
 * unowned; a test then owns items only by calling IabHelper.setOwned itself. Outcomes are read
 * from the latest AlertDialog, so each check must follow the click that showed it.
 */
package com.elmevik.racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.elmevik.vending.util.IabHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** About, the launcher, with the billing stand-in answering unpaid unless a test owns an item. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		// Without these resets a test run after an upgrade would find About already upgraded, with
		// an old helper, and skip the billing it means to check.
		Preferences.mPrefs = null;
		About.mIsUpgrade = false;
		About.mHelper = null;
		// Every SKU that these tests buy starts unowned, the three donations as well as the
		// upgrade.
		for (String sku : new String[] { "upgrade", Donate.SKU_DONATE1, Donate.SKU_DONATE2, Donate.SKU_DONATE3 })
			IabHelper.setOwned(sku, false);
		// The default preferences, where the saved "upgrade" flag and HIDE_PROMO are read and
		// written.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void click(Activity activity, int id) {
		// The click runs its listener at once, but anything posted to the main looper, such as
		// billing callbacks and their dialogs, runs only when the looper idles, so it is drained
		// before any check.
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String latestMessage() {
		// When a click shows no dialog, an earlier one stays the latest, so checks compare an
		// exact text or a prefix that only the expected dialog has.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void opensNotUpgradedWithWhatsNewOncePerVersion() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.whatsnew_title), shadowOf(whatsNew).getTitle().toString());
		assertEquals(View.VISIBLE, visibility(about, R.id.buttonUpgrade));
		assertEquals(View.GONE, visibility(about, R.id.buttonDonate));
		assertEquals(View.VISIBLE, visibility(about, R.id.image_promo));
		// The dialog is closed before the buttons are tried.
		whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Each button is checked by the intent it started, taken in turn from the activity's
		// queue.
		click(about, R.id.buttonSettings);
		assertEquals(Preferences.class.getName(),
				shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		click(about, R.id.buttonPicker);
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(about).getNextStartedActivity().getAction());
		click(about, R.id.buttonWWW);
		assertEquals(string(R.string.market), shadowOf(about).getNextStartedActivity().getDataString());
		click(about, R.id.footer2);
		assertEquals(string(R.string.homepage), shadowOf(about).getNextStartedActivity().getDataString());
		click(about, R.id.image_promo);
		assertTrue(shadowOf(about).getNextStartedActivity().getDataString().contains("wallpaper"));

		// With nothing owned the upgrade ends in the purchase error, and no "upgrade" flag is
		// saved.
		click(about, R.id.buttonUpgrade);
		assertTrue(latestMessage().startsWith("Error: Error while purchasing"));
		assertFalse(prefs.getBoolean("upgrade", false));

		// again: no what's-new dialog, and hide_promo hides the promo
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// A second About must show no dialog, which holds when the latest dialog is still the one
		// kept above; HIDE_PROMO hides both the promo image and its text.
		prefs.edit().putBoolean(About.HIDE_PROMO, true).commit();
		about = Robolectric.buildActivity(About.class).setup().get();
		assertSame(latest, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.GONE, visibility(about, R.id.image_promo));
		assertEquals(View.GONE, visibility(about, R.id.text_promo));
	}

	@Test
	public void boughtUpgradeIsSavedAndSwapsUpgradeForDonate() {
		About about = Robolectric.buildActivity(About.class).setup().get();
		IabHelper.setOwned("upgrade", true);
		click(about, R.id.buttonUpgrade);
		assertEquals("Thank you for upgrading!", latestMessage());
		assertTrue(About.mIsUpgrade);
		assertTrue(prefs.getBoolean("upgrade", false));
		assertEquals(View.GONE, visibility(about, R.id.buttonUpgrade));
		assertEquals(View.VISIBLE, visibility(about, R.id.buttonDonate));
		assertTrue(PreferencesTest.open(Preferences.PreferencesCars.class).findPreference("car1").isEnabled());
	}

	@Test
	public void ownedUpgradeIsFoundAtStartAndASavedOneSkipsBilling() {
		IabHelper.setOwned("upgrade", true);
		About about = Robolectric.buildActivity(About.class).setup().get();
		assertTrue(About.mIsUpgrade);
		assertTrue(prefs.getBoolean("upgrade", false));
		assertEquals(View.VISIBLE, visibility(about, R.id.buttonDonate));

		// The item is now unowned and the statics cleared, so only the saved flag can make the
		// next About upgraded; mHelper staying null shows that it then starts no billing at all.
		IabHelper.setOwned("upgrade", false);
		About.mIsUpgrade = false;
		About.mHelper = null;
		about = Robolectric.buildActivity(About.class).setup().get();
		assertNull(About.mHelper);
		assertTrue(About.mIsUpgrade);
		assertEquals(View.GONE, visibility(about, R.id.buttonUpgrade));
	}

	@Test
	public void aboutSettingsHasNoPickerButton() {
		// AboutSettings hides the wallpaper picker but keeps the settings button.
		About about = Robolectric.buildActivity(AboutSettings.class).setup().get();
		assertEquals(View.GONE, visibility(about, R.id.buttonPicker));
		assertEquals(View.VISIBLE, visibility(about, R.id.buttonSettings));
	}

	@Test
	public void donationFailsUnpaidAndIsThankedAndConsumedWhenOwned() {
		// The upgrade is saved first, because Donate is hidden until then.
		prefs.edit().putBoolean("upgrade", true).commit();
		About about = Robolectric.buildActivity(About.class).setup().get();
		click(about, R.id.buttonDonate);
		Intent intent = shadowOf(about).getNextStartedActivity();
		assertEquals(Donate.class.getName(), intent.getComponent().getClassName());

		Donate donate = Robolectric.buildActivity(Donate.class, intent).setup().get();
		click(donate, R.id.buttonDonate1);
		assertTrue(latestMessage().startsWith("Error: Error while purchasing"));
		// A failed purchase turns the wait screen off again, so the donation buttons are back.
		assertEquals(View.VISIBLE, visibility(donate, R.id.scrollView_donate));

		// An owned donation is thanked; because Donate consumes it, the same donation is unowned
		// again and fails on the next click.
		IabHelper.setOwned(Donate.SKU_DONATE2, true);
		click(donate, R.id.buttonDonate2);
		assertEquals(string(R.string.donate_thanks), latestMessage());
		// consumed: not owned any more
		click(donate, R.id.buttonDonate2);
		assertTrue(latestMessage().startsWith("Error: Error while purchasing"));
	}

	@Test
	public void shareStartsAChooserWithTheText() {
		// The share button starts a chooser whose EXTRA_INTENT holds the ACTION_SEND with the page
		// address in its text.
		About about = Robolectric.buildActivity(About.class).setup().get();
		click(about, R.id.buttonShare);
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(string(R.string.racing_url)));
	}
}
