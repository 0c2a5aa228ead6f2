/*
 * Runs a screen with three donation buttons, each buying its own SKU through one IabHelper that is
 * created in onCreate and disposed in onDestroy. A successful purchase goes on to consumeAsync,
 * and only a successful consume shows the thanks dialog; any other failure shows an error dialog.
 * setWaitScreen swaps the scroll view for the wait view while a purchase is running, and a
 * callback or a launch exception swaps it back. Activity results are offered to the helper first.
 */
package com.elmevik.racing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.elmevik.vending.util.IabHelper;
import com.elmevik.vending.util.IabResult;
import com.elmevik.vending.util.Purchase;

/**
 * Donations through in-app billing, set up as About sets it up. A finished donation is consumed,
 * so that it can be given again.
 */
public class Donate
    extends Activity
    implements View.OnClickListener
{
    // SKUs for the three donations
    static final String SKU_DONATE1 = "donate1";
    static final String SKU_DONATE2 = "donate2";
    static final String SKU_DONATE3 = "donate3";

    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10002;

    // The helper object
    IabHelper mHelper;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            // On failure no consume follows, so the wait screen must be cleared here or it would
            // stay on.
            if (result.isFailure())
            {
                // A user cancel is not an error, so no dialog is shown.
                if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED)
                    complain("Error while purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            // The wait screen stays on here; mConsumeFinishedListener clears it once consumption
            // ends.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            if (result.isSuccess())
                alert(getString(R.string.donate_thanks));
            else
                complain("Error while consuming: " + result);
            // This runs after success and failure alike, ending the wait that onClick began.
            setWaitScreen(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donate);

        findViewById(R.id.buttonDonate1).setOnClickListener(this);
        findViewById(R.id.buttonDonate2).setOnClickListener(this);
        findViewById(R.id.buttonDonate3).setOnClickListener(this);

        mHelper = new IabHelper(this, About.base64EncodedPublicKey);
        try
        {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                public void onIabSetupFinished(IabResult result)
                {
                    // A failed setup is only reported and the buttons stay active; a later
                    // exception from launchPurchaseFlow is caught in onClick.
                    if (!result.isSuccess())
                        complain("Problem setting up in-app billing: " + result);
                }
            });
        } catch (IllegalStateException e)
        {
            Toast.makeText(this, R.string.upgrade_error_init, Toast.LENGTH_LONG).show();
        }
    }

    public void onClick(View button)
    {
        String sku;
        // Any button other than the first two buys SKU_DONATE3, so a new button needs its own
        // branch here.
        if (button.getId() == R.id.buttonDonate1)
            sku = SKU_DONATE1;
        else if (button.getId() == R.id.buttonDonate2)
            sku = SKU_DONATE2;
        else
            sku = SKU_DONATE3;
        try
        {
            // The wait screen is shown before the launch, so that the catch below can undo it if
            // the launch throws.
            setWaitScreen(true);
            mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener);
        } catch (Exception e)
        {
            Toast.makeText(this, R.string.upgrade_error_init, Toast.LENGTH_LONG).show();
            setWaitScreen(false);
        }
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

    void setWaitScreen(boolean set)
    {
        // The two views always have opposite states: one is VISIBLE and the other is GONE.
        findViewById(R.id.scrollView_donate).setVisibility(set ? View.GONE : View.VISIBLE);
        findViewById(R.id.screen_wait_donate).setVisibility(set ? View.VISIBLE : View.GONE);
    }

    /**
     * Only a result that the helper does not claim reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy()
    {
        // After dispose, the helper drops its pending callbacks, so none of them reaches this
        // destroyed activity.
        mHelper.dispose();
        super.onDestroy();
    }
}
