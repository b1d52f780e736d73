/*
 * Checks the Drive clean-up started from settings: files in POPmemo's photo and audio folders that
 * no memo refers to are deleted, and referenced ones are kept. The test seeds one memo referring
 * to kept.jpg and one wav, uploads three photos and two recordings, opens RestoreCleanGDrive from
 * the clean_gdrive button, waits for the scan to show the button row, then starts the clean-up and
 * waits for the activity to finish. Expected: gone1.jpg, gone2.jpg and 20261111093000.wav are
 * removed.
 */
package com.peldalor.sync;

import static com.peldalor.sync.DriveFixture.idle;
import static com.peldalor.AppState.memo;
import static com.peldalor.sync.DriveFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.api.services.drive.model.File;
import com.peldalor.AppState;
import com.peldalor.nav.SettingsActivity;
import com.peldalor.popmemo.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class RestoreCleanGDriveTest {
    @Rule
    public final DriveFixture fx = new DriveFixture();

    @Test
    public void deletesDrivePhotosAndAudioNoMemoReferences() throws Exception {
        int folder = AppState.defaultFolder();
        memo("kept", "2026-12-10 09:30", folder, "\u3014img\u3015kept.jpg", "\u3014rec\u301520261210093000.wav");
        File root = fx.folder("POPmemo", null);
        File photo = fx.folder("photo", root);
        File audio = fx.folder("audio", root);
        // The bytes are irrelevant; only the file names are compared against the memo's
        // references.
        byte[] bytes = {1, 2, 3};
        for (String name : Arrays.asList("kept.jpg", "gone1.jpg", "gone2.jpg")) {
            fx.upload(fx.drive(), photo, name, "image/jpeg", bytes, "3");
        }
        for (String name : Arrays.asList("20261210093000.wav", "20261111093000.wav")) {
            fx.upload(fx.drive(), audio, name, "audio/wav", bytes, "3");
        }

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()).setup().get();
        idle(1000);
        settings.findViewById(R.id.clean_gdrive).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(RestoreCleanGDrive.class.getName(), started.getComponent().getClassName());

        RestoreCleanGDrive clean = Robolectric.buildActivity(RestoreCleanGDrive.class, started).setup().get();
        View start = clean.findViewById(R.id.positive);
        waitFor("the scan", () -> clean.findViewById(R.id.sync_button_layout).getVisibility() == View.VISIBLE);
        // Once the scan has finished, all three photos are still present: deletion waits for the
        // positive button.
        assertEquals(Arrays.asList("kept.jpg", "gone1.jpg", "gone2.jpg"), fx.childTitles(photo));
        start.performClick();
        waitFor("the clean-up", clean::isFinishing);

        assertEquals(Collections.singletonList("kept.jpg"), fx.childTitles(photo));
        assertEquals(Collections.singletonList("20261210093000.wav"), fx.childTitles(audio));
    }
}
