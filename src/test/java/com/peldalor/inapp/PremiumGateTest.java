/*
 * Checks that the app lock entry in settings does nothing for a free user and opens LoginActivity
 * for a premium one, while the buy row shows only for the free user. The premium flag in
 * Utils.prefs is changed between two separately built SettingsActivity instances. Each instance is
 * checked against the flag as it stood when that instance was built.
 */
package com.peldalor.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.peldalor.AppState;
import com.peldalor.nav.SettingsActivity;
import com.peldalor.popmemo.LoginActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PremiumGateTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppState.reset();
    }

    @Test
    public void freeUserIsRefusedTheAppLockWhichPremiumOpens() {
        SettingsActivity free = settings();
        free.findViewById(R.id.login_pw).performClick();
        // For a free user the tap starts no activity at all.
        assertNull(shadowOf(free).getNextStartedActivity());
        assertEquals(View.VISIBLE, free.findViewById(R.id.buy_point_layout).getVisibility());

        // Turning the flag on only affects the SettingsActivity built next.
        Utils.prefs.edit().putBoolean(Utils.REMOVE_ADS, true).commit();
        SettingsActivity premium = settings();
        premium.findViewById(R.id.login_pw).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(premium).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Premium users no longer see the buy row.
        assertEquals(View.GONE, premium.findViewById(R.id.buy_point_layout).getVisibility());
    }

    /**
     * Builds and fully sets up a new SettingsActivity from the reset application.
     */
    private SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }
}
