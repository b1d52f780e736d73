/*
 * Checks when the main screen starts a purchase check. The test counts receivers registered for
 * the billing purchases-updated broadcast after each start. Billing is unavailable here, so no
 * answer gets stored by the check itself. The test records a false answer by hand between the two
 * starts.
 */
package com.peldalor.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.peldalor.AppState;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryTest {

    /** Billing registers for this broadcast whenever a client starts connecting to the store. */
    private static final Intent PURCHASES_UPDATED = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
    /**
     * Application from AppState.reset, whose shadow reports the registered receivers.
     */
    private Application app;

    @Before
    public void setUp() {
        app = AppState.reset();
    }

    @Test
    public void purchaseCheckRunsAtStartOnlyWhileNoAnswerIsRecorded() {
        start();
        // The first start, with no stored answer, begins a billing connection, and that connection
        // registers one receiver.
        assertEquals(1, shadowOf(app).getReceiversForIntent(PURCHASES_UPDATED).size());
        // Billing is unavailable here, so there is no answer to record and the user stays free.
        assertFalse(Utils.prefs.contains(Utils.REMOVE_ADS));

        // Records an explicit "not premium" answer, so REMOVE_ADS now exists in prefs.
        Utils.prefs.edit().putBoolean(Utils.REMOVE_ADS, false).commit();
        start();
        // Still one receiver: the second start, with an answer recorded, added none beside the
        // first start's.
        assertEquals(1, shadowOf(app).getReceiversForIntent(PURCHASES_UPDATED).size());
        assertFalse(Utils.isPremium());
    }

    /**
     * Builds the main activity and runs the main looper, so startup work posted during creation
     * has run before anything is checked.
     */
    private void start() {
        Robolectric.buildActivity(PopMemoActivity.class, new Intent(app, PopMemoActivity.class)).setup();
        ShadowLooper.idleMainLooper();
    }
}
