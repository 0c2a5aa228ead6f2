/*
 * Runs the info screen, with buttons for the live wallpaper picker, settings, upgrade, donate, web
 * page, sharing and a promoted app, and works out whether the user owns the upgrade. onCreate
 * reads the AMAZON flag and preferences, then checkUpgradePrefs tries the pro package check, then
 * the stored "upgrade" preference, and only then starts in-app billing through IabHelper. The
 * billing listeners record the result in the static mIsUpgrade and in preferences, and swap the
 * upgrade and donate buttons. Purchase results come back through onActivityResult to mHelper. The
 * wait screen covers the content while billing work is pending, and onDestroy releases the helper
 * and the listener.
 */
package com.elmevik.racing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elmevik.vending.util.IabHelper;
import com.elmevik.vending.util.IabResult;
import com.elmevik.vending.util.Inventory;
import com.elmevik.vending.util.Purchase;

public class About
    extends Activity
    implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{

    public static final boolean TESTING = false;
    private static final boolean TESTING_FORCE_UPGRADE = false;
    /**
     * Set in onCreate by comparing the package name; while true, the promo and donate views are
     * hidden and checkPro treats the app as upgraded. Being static, it keeps the value set by the
     * most recent onCreate.
     */
    public static boolean AMAZON = false;
    
    // SKUs for our products: the premium upgrade
    private static final String UPGRADE = "upgrade";
    /**
     * Passed to launchPurchaseFlow; the same string is also the preference key for the stored
     * upgrade flag and the SKU looked up in the inventory.
     */
    private static final String SKU_UPGRADE = UPGRADE;

    /**
     * Handed to the IabHelper constructor in handleInAppUpgrade.
     */
    public static String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";

    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10001;

    // Preference key for hiding the promo
    static final String HIDE_PROMO = "hide_promo";
    /**
     * Static, so it can be read without an instance; set from checkPro, the stored preference, the
     * inventory query or a finished purchase.
     */
    public static boolean mIsUpgrade = false;
    /**
     * Cleared only by disableInappPurchases; nothing in this class sets it back to true.
     */
    public static boolean mIsUpgradePossible = true;
    SharedPreferences mPrefs;

    /**
     * Holds this activity from onCreate until onDestroy so the what's-new dialog's neutral button
     * can call visitUri.
     */
    private static Activity mActivity;
    /**
     * Preference key recording that the what's-new dialog was acknowledged for the current version
     * string.
     */
    static String version;

    /**
     * String resource id of the promo URI picked in onCreate; it is not assigned while AMAZON is
     * true, when the promo views are hidden.
     */
    private static int promo_id;

    // The helper object
    public static IabHelper mHelper;

    /**
     * Request code for the wallpaper picker; onActivityResult cancels the picker toast when a
     * result with this code returns.
     */
    private int REQUEST_CODE = 1;

    /**
     * Kept so the "pick wallpaper" toast can be cancelled once the picker returns or fails to
     * start.
     */
    private Toast t = null;

    /**
     * Set to true when a purchase flow starts, and back to false on user cancellation or in
     * checkUpgradePrefs.
     */
    private boolean worthChecking = false;

    // Current purchase
    private Purchase mPurchase = null;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        // On failure only an error dialog is shown and the wait screen is left as it is. On
        // success the owned state goes into mIsUpgrade; when owned it is also persisted, so later
        // starts skip billing, and the upgrade button is hidden while the donate button shows.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            // Is it a failure?
            if (result.isFailure())
            {
                complain("Failed to query inventory: " + result);
                return;
            }

            // Do we have a purchase?
            mIsUpgrade = inventory.hasPurchase(UPGRADE);

            if (mIsUpgrade)
            {
                upgradePrefs();
                setUpgradeDonateButton(View.GONE);
            } else
            {
                setUpgradeDonateButton(View.VISIBLE);
            }

            setWaitScreen(false);
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        // A user cancellation ends quietly, while other failures show an error dialog; both paths
        // restore the content view. A successful upgrade SKU is persisted and swaps the buttons.
        // Any other SKU leaves the wait screen showing until the window regains focus.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (result.isFailure())
            {
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
                {
                    worthChecking = false;
                } else
                {
                    complain("Error while purchasing: " + result);
                }

                setWaitScreen(false);
                return;
            }
            if (purchase.getSku().equals(UPGRADE))
            {
                // bought the premium upgrade!
                alert("Thank you for upgrading!");

                mIsUpgrade = true;
                upgradePrefs();
                setUpgradeDonateButton(View.GONE);
                setWaitScreen(false);
            }

        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        // A successful consume writes false to the upgrade preference, so the next
        // checkUpgradePrefs goes back to querying billing.
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            Log.e("LWP", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess())
            {
                // successfully consumed, so the upgrade flag is cleared
                Log.e("LWP", "Consumption successful. Provisioning.");
                alert("Consumed purchase");
                upgradePrefsConsume();
            } else
            {
                complain("Error while consuming: " + result);
            }
            setWaitScreen(false);
            Log.e("LWP", "End consumption flow.");
        }
    };

    /**
     * Hook for subclasses: returning false hides the picker button instead of wiring its click.
     */
    protected boolean showPicker()
    {
        return true;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);
        mActivity = this;

        // Must run before hidePromo, checkUpgradePrefs, whatsnew and the promo choice below, which
        // all read AMAZON.
        AMAZON = getPackageName().equalsIgnoreCase("com.elmevik.amazon.racingpro");

        RelativeLayout pickerButton = (RelativeLayout) findViewById(R.id.buttonPicker);
        if (showPicker())
            pickerButton.setOnClickListener(this);
        else
            pickerButton.setVisibility(View.GONE);

        findViewById(R.id.buttonSettings).setOnClickListener(this);
        findViewById(R.id.buttonUpgrade).setOnClickListener(this);
        findViewById(R.id.buttonDonate).setOnClickListener(this);
        findViewById(R.id.buttonWWW).setOnClickListener(this);
        findViewById(R.id.buttonShare).setOnClickListener(this);
        findViewById(R.id.footer2).setOnClickListener(this);
        findViewById(R.id.footer3).setOnClickListener(this);
        findViewById(R.id.text_promo).setOnClickListener(this);
        ImageView promo = (ImageView) findViewById(R.id.image_promo);
        promo.setOnClickListener(this);

        // mPrefs has to exist before hidePromo, checkUpgradePrefs and whatsnew read it.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        hidePromo(mPrefs);

        checkUpgradePrefs();
        whatsnew();
        // Registered after the first hidePromo call, so only later changes to HIDE_PROMO re-run it
        // through onSharedPreferenceChanged.
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        if (!AMAZON)
        {
            // nextInt(2) yields 0 or 1, so each promo is chosen about half the time.
            if (Util.rnd.nextInt(2) == 1)
            {
                promo_id = R.string.promo_nightsky;
                promo.setImageResource(R.drawable.promo_nightsky);
            }
            else
            {
                promo_id = R.string.promo_jetfighters;
                promo.setImageResource(R.drawable.promo_jet_fighters);
            }
        }

        if (AMAZON)
        {
            findViewById(R.id.buttonDonate).setVisibility(View.GONE);
        }
    }

    /**
     * Hides both promo views when AMAZON is set or HIDE_PROMO is true in the given preferences;
     * otherwise shows both. It is also called with the changed preferences from
     * onSharedPreferenceChanged.
     */
    void hidePromo(SharedPreferences prefs)
    {
        TextView t = (TextView) findViewById(R.id.text_promo);
        ImageView i = (ImageView) findViewById(R.id.image_promo);
        boolean hide = AMAZON || prefs.getBoolean(HIDE_PROMO, false);
        if (hide)
        {
            t.setVisibility(View.GONE);
            i.setVisibility(View.GONE);       
        }
        else
        {
            t.setVisibility(View.VISIBLE);
            i.setVisibility(View.VISIBLE);         
        }
    }

    /**
     * The key joins "first_run" and the ver resource; for example, ver "2.1" gives "first_run2.1".
     * Its default of true makes an unseen version show the dialog. Only the two buttons write
     * false, so a dialog closed any other way appears again on the next onCreate.
     */
    private void whatsnew()
    {
        // Show the what's new dialog once per version
	    version = "first_run" + getResources().getString(R.string.ver);
        boolean firstRun = mPrefs.getBoolean(version, true);
        if (firstRun)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setMessage(R.string.whatsnew_desc)
                    .setTitle(R.string.whatsnew_title);
            if (!AMAZON)
            {
                builder
                .setNeutralButton(R.string.visit_jetfighters,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                SharedPreferences.Editor editor = mPrefs.edit();
                                editor.putBoolean(version, false);
                                editor.commit();
                                visitUri(mActivity, R.string.promo_jetfighters, R.string.market_error);
                            }
                        });
            }
            builder
                    .setPositiveButton(R.string.rate_ok,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    SharedPreferences.Editor editor = mPrefs.edit();
                                    editor.putBoolean(version, false);
                                    editor.commit();
                                }
                            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The given visibility goes to the upgrade button and the donate button gets the opposite:
     * GONE gives donate VISIBLE, and any other value, VISIBLE or INVISIBLE, gives donate GONE.
     */
    private void setUpgradeDonateButton(int visibility)
    {
        int oppositeVisibility;
        if (visibility == View.GONE)
            oppositeVisibility = View.VISIBLE;
        else
            oppositeVisibility = View.GONE;
        setUpgradeDonateButtons(visibility, oppositeVisibility);
    }

    private void setUpgradeDonateButtons(int visibility, int oppositeVisibility)
    {
        RelativeLayout upgradeButton = (RelativeLayout) findViewById(R.id.buttonUpgrade);
        upgradeButton.setVisibility(visibility);
        RelativeLayout donateButton = (RelativeLayout) findViewById(R.id.buttonDonate);
        donateButton.setVisibility(oppositeVisibility);
    }

    /**
     * Returns true, after marking the user upgraded and hiding the upgrade button, when AMAZON is
     * set or the package name equals the pro package.
     */
    private boolean checkPro()
    {
        boolean result = false;
        if (AMAZON || getPackageName().equalsIgnoreCase("com.elmevik.racingpro"))
        {
            mIsUpgrade = true;
            setUpgradeDonateButton(View.GONE);
            setWaitScreen(false);
            result = true;
        }
        return result;
    }

    /**
     * Decides upgrade status in order: the pro package check, then the stored preference, and only
     * if both say no, a billing setup and inventory query.
     */
    private void checkUpgradePrefs()
    {
        worthChecking = false;

        // upgrade pref or not
        if (checkPro())
        {
            mIsUpgrade = true;
            setUpgradeDonateButton(View.GONE);
            setWaitScreen(false);
        } else
        {
            mIsUpgrade = mPrefs.getBoolean(UPGRADE,false);
            if (!mIsUpgrade)
            {
                handleInAppUpgrade();
            } else
            {
                setUpgradeDonateButton(View.GONE);
                setWaitScreen(false);
            }
        }
    }

    /**
     * Stores a new helper in the static mHelper and starts setup asynchronously; only a successful
     * setup leads to the inventory query. A false return from startSetup hides both purchase
     * buttons, and an IllegalStateException shows a toast instead.
     */
    private void handleInAppUpgrade()
    {
        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Initialize session with the in app billing service
        try
        {
            boolean result = mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(IabResult result)
                {
                    if (!result.isSuccess())
                    {
                        complain("Problem setting up in-app billing: " + result);
                        return;
                    }

                    // onDestroy may have disposed and nulled the helper before this callback
                    // arrives.
                    if (mHelper != null)
                    {
                        // IAB is set up; get an inventory of what we own
                        try
                        {
                            mHelper.queryInventoryAsync(mGotInventoryListener);
                        } catch (IllegalStateException e)
                        {
                            complain("Problem setting up in-app billing. Please try again later.");
                        }
                    }
                }
            });

            if (!result)
                disableInappPurchases();
        } catch (IllegalStateException e)
        {
            setWaitScreen(false);
            Toast.makeText(this, R.string.upgrade_error_init, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides both the upgrade and the donate buttons and records that no purchase can be made.
     */
    private void disableInappPurchases()
    {
        setUpgradeDonateButtons(View.GONE, View.GONE);
        setWaitScreen(false);
        mIsUpgradePossible = false;
    }

    void complain(String message)
    {
        alert("Error: " + message);
    }

    void alert(String message)
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * Swaps the scrolling content and the wait view: true shows only the wait view, false only the
     * content.
     */
    void setWaitScreen(boolean set)
    {
        findViewById(R.id.scrollView1).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE);
    }

    private void upgradePrefs()
    {
        SharedPreferences.Editor e = mPrefs.edit();
        e.putBoolean(UPGRADE, true);
        e.commit();
    }

    private void upgradePrefsConsume()
    {
        SharedPreferences.Editor e = mPrefs.edit();
        e.putBoolean(UPGRADE, false);
        e.commit();
    }

    /**
     * Dispatches on the clicked view's id; ids not listed here do nothing.
     */
    public void onClick(View button)
    {
        if (button.getId() == R.id.buttonPicker)
        {
            try
            {
                // Launch the Live Wallpaper picker
                t = Toast.makeText(this, R.string.pick_wallpaper, Toast.LENGTH_LONG);
                t.show();
                Intent intent = new Intent();
                intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                startActivityForResult(intent, REQUEST_CODE);
            } catch (Exception e)
            {
                if (t != null)
                    t.cancel();
                t = Toast.makeText(this, R.string.button_picker_error, Toast.LENGTH_LONG);
                t.show();
            }
        } else if (button.getId() == R.id.buttonSettings)
        {
            try
            {
                //  Launch the Preferences activity
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(this, com.elmevik.racing.Preferences.class);
                startActivity(intent);
            } catch (Exception e)
            {
                Toast.makeText(this, R.string.preferences_error, Toast.LENGTH_LONG).show();
            }
        } else if (button.getId() == R.id.buttonUpgrade)
        {
            //starts IAB
            if (mHelper == null)
            {
                complain("Problem setting up in-app billing. Please try again later.");
            } else
            {
                try
                {
                    // The wait screen goes up before the flow starts; the purchase listener or
                    // onWindowFocusChanged takes it down.
                    setWaitScreen(true);
                    worthChecking = true;
                    mHelper.launchPurchaseFlow(this, SKU_UPGRADE, RC_REQUEST, mPurchaseFinishedListener);
                } catch (Exception e)
                {
                    Toast.makeText(this, R.string.upgrade_error_init, Toast.LENGTH_LONG).show();
                    setWaitScreen(true);
                    checkUpgradePrefs();
                }
            }
        } else if (button.getId() == R.id.buttonDonate)
        {
            // Open the donate screen
            Intent i = new Intent(this, Donate.class);
            startActivity(i);
        } else if (button.getId() == R.id.buttonWWW)
        {
            // Visit the Android Market
            visitUri(this, R.string.market, R.string.market_error);
        } else if (button.getId() == R.id.buttonShare)
        {
            // Share
            ShareActivity.startChooser(this);
        } else if (button.getId() == R.id.footer2 || button.getId() == R.id.footer3)
        {
            // Visit our homepage
            visitUri(this, R.string.homepage, R.string.browser_error);
        } else if (button.getId() == R.id.text_promo || button.getId() == R.id.image_promo)
        {
            // Visit the promoted app
            visitUri(this, promo_id, R.string.market_error);
        }
    }

    /**
     * Reads the string resource as a URI and opens it with ACTION_VIEW; any exception, such as no
     * app to handle it, shows the error string as a toast.
     */
    static void visitUri(Activity activity, int uri, int error)
    {
        try
        {
            Uri url = Uri.parse(activity.getResources().getString(uri));
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            activity.startActivity(intent);
        } catch (Exception e)
        {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The billing helper gets the result first; only results it doesn't handle reach super and the
     * picker toast check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == REQUEST_CODE)
            {
                if (t != null)
                    t.cancel();
            }
        }
    }

    /**
     * Disposing and nulling the static helper makes the pending setup callback skip its query and
     * the upgrade button report an error. It also drops the preference listener and the static
     * activity reference.
     */
    @Override
    public void onDestroy()
    {
        if (mHelper != null)
        {
            mHelper.dispose();
        }
        mHelper = null;
        if (mPrefs != null)
        {
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        mPrefs = null;
        mActivity = null;
        super.onDestroy();
    }

    /**
     * Only HIDE_PROMO changes are acted on; all other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (key.equals(HIDE_PROMO))
            hidePromo(sharedPreferences);       
    }

    /**
     * Whenever the window regains focus, such as after the purchase UI closes, the wait screen is
     * removed whatever the purchase outcome.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            setWaitScreen(false);
        }
    }
}
