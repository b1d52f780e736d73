/*
 * Tests InfoAboutActivity as reached from the settings about row. A local StorePageServer takes
 * the place of InfoAboutActivity.storePageUrl during each test, and tearDown puts the default back
 * and stops the server. openAbout clicks the row, builds the about screen from the captured intent
 * and polls until the latest-version text is filled. Play services presence is faked by installing
 * package info. The last test checks the feedback, rating and other-apps entries of the settings
 * screen.
 */
package com.peldalor.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.peldalor.dialog.CustomDialog;
import com.peldalor.dialog.SettingsInfoPermission;
import com.peldalor.popmemo.MainScreen;
import com.peldalor.popmemo.R;
import com.peldalor.stubs.StorePageServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoAboutActivityTest {

    /**
     * Read once when the class loads, before any test replaces the static field, so tearDown can
     * restore it.
     */
    private static final String DEFAULT_URL = InfoAboutActivity.storePageUrl;
    private StorePageServer store;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        // Resets shared app state, then starts the server and points the about screen's static URL
        // at it before the settings screen is built.
        MainScreen.reset();
        store = new StorePageServer();
        InfoAboutActivity.storePageUrl = store.getPageUrl();
        Application app = RuntimeEnvironment.getApplication();
        settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
    }

    @After
    public void tearDown() {
        InfoAboutActivity.storePageUrl = DEFAULT_URL;
        store.stop();
    }

    /**
     * Adds package info for com.google.android.gms to the shadow package manager. Without it the
     * about screen offers to install Play services instead of checking the version.
     */
    private static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    /** The store page with the listed version where the checker looks for it. */
    private void listVersion(String version) {
        // The version sits in a softwareVersion div with spaces around it, followed by twenty
        // filler divs.
        StringBuilder tail = new StringBuilder();
        for (int i = 0; i < 20; i++) tail.append("<div>more</div>");
        store.setPage("<html><body><div itemprop=\"softwareVersion\"> " + version + " </div>" + tail + "</body></html>");
    }

    /** Opens the about screen from the settings row and waits for the version check. */
    private InfoAboutActivity openAbout() {
        MainScreen.click(settings, R.id.info_about);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(InfoAboutActivity.class.getName(), intent.getComponent().getClassName());
        InfoAboutActivity about = Robolectric.buildActivity(InfoAboutActivity.class, intent).setup().get();
        TextView latest = about.findViewById(R.id.latest_version);
        // Waits at most 20 s. Each pass runs the main looper for 10 ms and yields, so other
        // threads get to run until the text appears.
        long end = System.nanoTime() + 20_000_000_000L;
        while (latest.getText().length() == 0) {
            assertTrue("no answer from the store page", System.nanoTime() < end);
            MainScreen.idle(10);
            Thread.yield();
        }
        return about;
    }

    @Test
    public void theVersionCheckReadsTheStorePage() {
        installPlayServices();
        listVersion("2.8.0");
        InfoAboutActivity about = openAbout();
        // update_08 is filled with 2.7.0, the version the app reports under test.
        assertEquals(about.getString(R.string.update_08, "2.7.0"),
                ((TextView) about.findViewById(R.id.current_version)).getText().toString());
        // 2.8.0 is newer than 2.7.0, so update_09 is shown.
        assertEquals(about.getString(R.string.update_09), ((TextView) about.findViewById(R.id.latest_version)).getText().toString());

        listVersion("2.10.0");
        about = openAbout();
        // 2.10.0 also counts as newer. That means the parts are compared as numbers: as plain
        // strings, "2.10.0" would sort before "2.7.0".
        assertEquals(about.getString(R.string.update_09), ((TextView) about.findViewById(R.id.latest_version)).getText().toString());

        listVersion("2.7.0");
        about = openAbout();
        // A listed version equal to the installed one shows update_07.
        assertEquals(about.getString(R.string.update_07), ((TextView) about.findViewById(R.id.latest_version)).getText().toString());

        // The store page, the licences and the permissions.
        about.findViewById(R.id.check_update).performClick();
        Intent page = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("market://details?id=com.peldalor.popmemo", page.getDataString());
        about.findViewById(R.id.open_license).performClick();
        Dialog licences = ShadowDialog.getLatestDialog();
        assertTrue(licences instanceof InfoAboutDialog && licences.isShowing());
        licences.dismiss();
        about.findViewById(R.id.info_permission).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SettingsInfoPermission);
    }

    @Test
    public void withoutPlayServicesItOffersToInstallThem() {
        listVersion("2.8.0");
        MainScreen.click(settings, R.id.info_about);
        InfoAboutActivity about = Robolectric.buildActivity(InfoAboutActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // Without Play services the screen shows a CustomDialog, and its positive button sends the
        // store app to the gms package.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof CustomDialog);
        offer.findViewById(R.id.positive).performClick();
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals("com.android.vending", install.getPackage());
        assertEquals("com.google.android.gms", install.getData().getQueryParameter("id"));
        // latest_version stays empty, so no version check ran.
        assertEquals("", ((TextView) about.findViewById(R.id.latest_version)).getText().toString());
    }

    @Test
    public void feedbackRatingAndOtherAppsAreOffered() {
        MainScreen.click(settings, R.id.info_feedback);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        // Feedback goes through a chooser for a message/rfc822 mail intent, and rating opens the
        // app's market page.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        assertEquals("message/rfc822", mail.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        MainScreen.click(settings, R.id.info_rating);
        assertEquals("market://details?id=com.peldalor.popmemo", shadowOf(settings).getNextStartedActivity().getDataString());
        // The settings toolbar menu shows InfoAppsDialog.
        MainScreen.click(settings, R.id.toolbar_menu);
        assertTrue(ShadowDialog.getLatestDialog() instanceof InfoAppsDialog);
    }
}
