/*
 * Drives the four-digit keypad of the login screen in three uses: setting a new code from the main
 * screen's lock item, changing a code, and logging in when the fingerprint screen comes first. The
 * static type helper taps the digits and runs the delayed check, and each test reads the outcome
 * from whether the screen finishes and from its result intent.
 */
package com.peldalor.popmemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.peldalor.AppState;
import com.peldalor.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Indexed by digit, so '7' - '0' = 7 picks button7; type handles only the characters 0 to 9.
     */
    private static final int[] KEYS = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};

    @Before
    public void setUp() {
        AppState.reset();
        Utils.prefs.edit().putBoolean(Utils.REMOVE_ADS, true).commit();
    }

    /** Taps the code on the keypad and lets the screen check it (it waits 200 ms after the 4th digit). */
    public static void type(Activity login, String code) {
        for (char c : code.toCharArray()) login.findViewById(KEYS[c - '0']).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void newPasswordIsTypedTwiceAlikeAndTheMainListStoresIt() {
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class).setup().get();
        main.findViewById(R.id.nav_lock).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), ask.intent.getComponent().getClassName());
        // With no code stored, the lock item asks for a new one under request code 4003.
        assertEquals(4003, ask.requestCode);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, ask.intent).setup().get();
        type(login, "1234");
        type(login, "5678");
        // The mismatched second entry leaves the screen open and keeps 1234 as the first entry,
        // since the next 1234 alone completes it.
        assertFalse(login.isFinishing());
        type(login, "1234");
        assertTrue(login.isFinishing());
        Intent result = shadowOf(login).getResultIntent();
        assertEquals("1234", result.getStringExtra(LoginActivity.RESULT_PASSWORD));

        // The main screen, not LoginActivity, writes the code to preferences when it gets this
        // result.
        shadowOf(main).receiveResult(ask.intent, shadowOf(login).getResultCode(), result);
        assertEquals("1234", Utils.prefs.getString("RESULT_PASSWORD", ""));
    }

    @Test
    public void changingThePasswordChecksTheOldCodeFirst() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("password", "1234").putExtra("btn_mode", LoginActivity.MODE_CHANGE_PASSWORD);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

        // After the wrong old code 9999 the two 5678 entries do not finish the screen; only after
        // the right old code does a matching pair complete the change.
        type(login, "9999");
        type(login, "5678");
        type(login, "5678");
        assertFalse(login.isFinishing());

        type(login, "1234");
        type(login, "5678");
        type(login, "5678");
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("5678", shadowOf(login).getResultIntent().getStringExtra(LoginActivity.RESULT_PASSWORD));
    }

    @Test
    public void withNoFingerprintReaderTheFingerprintScreenIsTitledAndLeadsToThePinPad() {
        // loginMode 1 opens the fingerprint screen first, and the test runtime offers no
        // fingerprint reader.
        Utils.prefs.edit().putInt("loginMode", 1).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("password", "1234").putExtra("btn_mode", LoginActivity.MODE_LOGIN);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        TextView title = login.findViewById(R.id.login_title);
        assertEquals(login.getString(R.string.login_09), title.getText().toString());

        login.findViewById(R.id.login_action_02).performClick();
        // Two seconds let the switch to the keypad finish before its visibility and title are
        // checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, login.findViewById(R.id.passwordView).getVisibility());
        assertEquals(login.getString(R.string.login_07), title.getText().toString());
        type(login, "1234");
        assertTrue(login.isFinishing());
    }
}
