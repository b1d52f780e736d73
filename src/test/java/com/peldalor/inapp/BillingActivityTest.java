/*
 * Checks the purchase path from settings when billing is unavailable in the test environment. The
 * premium price field shows the fallback text, a failure dialog appears, and going back leaves the
 * premium flag unset with no OK result.
 */
package com.peldalor.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.peldalor.AppState;
import com.peldalor.nav.SettingsActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    /**
     * Application returned by AppState.reset, used to build intents and read string resources.
     */
    private Application app;

    @Before
    public void setUp() {
        app = AppState.reset();
    }

    @Test
    public void buyingWithBillingUnavailableShowsTheFailureAndLeavesTheUserFree() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class))
                .setup().get();
        settings.findViewById(R.id.buy_point_layout).performClick();
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // Settings starts the billing screen for a result under request code 10000.
        assertEquals(10000, started.requestCode);
        BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, started.intent).setup().get();
        // Runs the queued billing outcome, so the price text and the failure dialog are in place
        // before they are read.
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.inapp_014),
                ((TextView) billing.findViewById(R.id.premium_price)).getText().toString());
        Dialog message = ShadowDialog.getLatestDialog();
        // The failure dialog's text must equal inapp_009 formatted with the argument 3.
        assertEquals(app.getString(R.string.inapp_009, 3),
                ((TextView) message.findViewById(R.id.dialog_content)).getText().toString());

        billing.getOnBackPressedDispatcher().onBackPressed();

        // The default is false, so this also passes when nothing was stored. The next line checks
        // the same state through Utils.isPremium.
        assertFalse(Utils.prefs.getBoolean(Utils.REMOVE_ADS, false));
        assertFalse(Utils.isPremium());
        assertNotEquals(Activity.RESULT_OK, shadowOf(billing).getResultCode());
    }
}
