/*
 * Checks that a change in the app, here an OK result from the tag screen, starts a Drive backup
 * that uploads a new popmemo file, trims the backup folder back to fifteen files by dropping the
 * oldest, stores matching SAVE_TIME and SYNC_TIME and clears the saved editor draft.
 */
package com.peldalor.sync;

import static com.peldalor.sync.DriveFixture.idle;
import static com.peldalor.sync.DriveFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.api.services.drive.model.File;
import com.peldalor.AppState;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.popmemo.R;
import com.peldalor.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    @Rule
    public final DriveFixture fx = new DriveFixture();

    @Test
    public void changeUploadsNewBackupKeepsNewestFifteenAndClearsDraft() throws Exception {
        AppState.defaultFolder();
        File backup = fx.folder("backup", fx.folder("POPmemo", null));
        // Days 10 to 24 give fifteen stamps, 20200110120000 to 20200124120000; the days stay two
        // digits, so every stamp has the same length.
        for (int day = 10; day < 25; day++) {
            String stamp = "202001" + day + "120000";
            fx.upload(fx.drive(), backup, "popmemo." + stamp, "", new byte[]{1}, stamp);
        }
        PopMemoActivity main = Robolectric.buildActivity(PopMemoActivity.class).setup().get();
        // A draft in the savedState prefs that a successful backup must clear.
        main.getSharedPreferences("savedState", Context.MODE_PRIVATE).edit().putString("html", "draft").commit();

        // A tag added on the tag screen counts as a change.
        idle(1000);
        main.findViewById(R.id.nav_add_tag).performClick();
        ShadowActivity.IntentForResult tagScreen = shadowOf(main).getNextStartedActivityForResult();
        // 102 is the tag screen's request code; an OK result with an empty intent is enough to
        // count as a change.
        assertEquals(102, tagScreen.requestCode);
        shadowOf(main).receiveResult(tagScreen.intent, Activity.RESULT_OK, new Intent());
        waitFor("the backup", () -> Utils.prefs.contains("SYNC_STATUS"));

        assertTrue(Utils.prefs.getBoolean("SYNC_STATUS", false));
        String stamp = Utils.prefs.getString("SAVE_TIME", "");
        assertEquals(stamp, Utils.prefs.getString("SYNC_TIME", ""));
        List<String> titles = fx.childTitles(backup);
        assertEquals(15, titles.size());
        assertTrue(titles.contains("popmemo." + stamp));
        // The upload makes sixteen files, one over fifteen, so only the oldest, 20200110, goes.
        assertTrue(!titles.contains("popmemo.20200110120000") && titles.contains("popmemo.20200111120000"));
        assertTrue(main.getSharedPreferences("savedState", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
